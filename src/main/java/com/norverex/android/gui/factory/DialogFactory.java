/*
 * Builds the app's modal dialogs: a yes/no alert and a popup for joining or creating a group. The
 * id-based createAlert resolves both strings and hands off to the String overload, which does the
 * building. The group popup uses one layout for both join and create and filters what can be typed
 * into its fields. On OK it passes the trimmed name, plus the password for a protected group, to
 * the GroupController singleton. Each method returns a created but unshown Dialog, so callers have
 * to call show() themselves.
 */
package com.norverex.android.gui.factory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;

import com.norverex.android.R;
import com.norverex.android.util.ByteLengthInputFilter;
import com.norverex.core.controller.GroupController;

public class DialogFactory {

    public static Dialog createAlert(Context aContext, 
                                     int aTitleId, int aMessageId, 
                                     DialogInterface.OnClickListener aPostive, DialogInterface.OnClickListener aNegative) {
      return createAlert(aContext, aContext.getString(aTitleId), aContext.getString(aMessageId), aPostive, aNegative);
    }
    
    public static Dialog createAlert(Context aContext, 
                                     String aTitle, String aMessage, 
                                     DialogInterface.OnClickListener aPositive, DialogInterface.OnClickListener aNegative) {
      
      AlertDialog.Builder builder = new AlertDialog.Builder(aContext);
      builder.setTitle(aTitle);
      builder.setMessage(aMessage);
      // Not cancelable, so a back press or a touch outside does not dismiss it; the dialog closes
      // only through its yes or no button.
      builder.setCancelable(false);
      builder.setPositiveButton(aContext.getText(R.string.yes), aPositive);
      builder.setNegativeButton(aContext.getText(R.string.no), aNegative);
      builder.setIcon(android.R.drawable.ic_dialog_alert);
      return builder.create();
    }  
    
    /**
     * Creates a Join / Create Group Popup Dialog
     */
    public static Dialog createJoinGroupDialog(Context context, final boolean join, final boolean passwordProtected, String groupName) {

      final AlertDialog.Builder builder = new AlertDialog.Builder(context);
      int titleID;
      // A join for a protected group gets its own title. Create ignores passwordProtected for the
      // title, but the field setup below still honours it.
      if (join) {
        titleID = passwordProtected ? R.string.group_password_protected : R.string.join_group;
      } else {
        titleID = R.string.create_group;
      }
      

      final View joinGroupView = View.inflate(context, R.layout.popup_join_create_group, null);

      final EditText groupNameEditor = (EditText)joinGroupView.findViewById(R.id.group_name);
      final EditText groupPasswordEditor = (EditText)joinGroupView.findViewById(R.id.group_password);

      // For a protected group the name is fixed to the one passed in, and the user only types the
      // password, which goes through a ByteLengthInputFilter given 20.
      if (passwordProtected) {
        groupPasswordEditor.setVisibility(View.VISIBLE);
        groupPasswordEditor.setFilters(new InputFilter[]{new ByteLengthInputFilter(20)});
        groupNameEditor.setEnabled(false);
      }
      

      // Name limit handed to ByteLengthInputFilter; it sits after the character filter in the
      // array below, so it receives text with the removed characters already gone.
      final InputFilter groupNameLengthFilter = new ByteLengthInputFilter(50); 
      // Strips out [ ] and characters in the unicode private use area;
      // the result is lowercased whenever something was removed.
      final InputFilter groupNameCharFilter = new InputFilter() {
          @Override
          public CharSequence filter(CharSequence source,
                  int start,
                  int end,
                  Spanned dest,
                  int dstart,
                  int dend) {
              
              // Returning null tells the EditText to accept the source as typed, while a returned
              // string replaces the inserted range. Example: pasting "A[b" (start 0, end 3)
              // deletes '[' at i=1, steps i back to 0 and shrinks end to 2, then keeps 'b', giving
              // "ab".
              boolean keepOriginal = true;
              StringBuilder sb = new StringBuilder(source);
              for (int i = start; i < end; i++) {
                char currentChar = sb.charAt(i);
                int intChar = (int)currentChar;
                if ( currentChar == '[' || currentChar == ']' 
                  || intChar >= 0xE000 && intChar <= 0xF8FF) {
                  sb.deleteCharAt(i);
                  keepOriginal = false;
                  if (sb.length() > 0) {
                      i--;
                  }
                  // Deleting shifts the later characters left, so end is clamped to the shorter
                  // buffer to keep charAt inside the remaining text.
                  end = (end > sb.length() ? sb.length() : end);
                }
              }
              return keepOriginal ? null : sb.toString().toLowerCase();
          }
      };
      groupNameEditor.setFilters(new InputFilter[] { groupNameCharFilter, groupNameLengthFilter });
      
      // Set after the filters are installed, so a prefilled name is also stripped and
      // length-limited.
      if (groupName != null) {
        groupNameEditor.setText(groupName.trim());
      }
      
      builder
      .setTitle(titleID)
      .setPositiveButton(context.getText(R.string.ok), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          // Fields are read only when OK is pressed. Which GroupController call runs depends on
          // the join and passwordProtected flags fixed when the dialog was built.
          if (join) {
            if (passwordProtected) {
              GroupController.getInstance().subscribeToProtectedGroup(
                  groupNameEditor.getEditableText().toString().trim(), 
                  groupPasswordEditor.getEditableText().toString().trim());
            } else {
              GroupController.getInstance().subscribeToGroup(groupNameEditor.getEditableText().toString().trim());
            }
          } else {
            GroupController.getInstance().createGroup(groupNameEditor.getEditableText().toString().trim());
          }
        }
      })
      .setNegativeButton(context.getText(R.string.cancel), null)
      .setView(joinGroupView);

      return builder.create();

    }   
    
}
