package com.norverex.android.gui.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.norverex.android.R;
import com.norverex.android.gui.BaseUiHandler;
import com.norverex.android.gui.activity.AddContactActivity;
import com.norverex.android.gui.activity.ContactMapActivity;
import com.norverex.android.gui.activity.ContactProfileActivity;
import com.norverex.android.gui.activity.EditProfileActivity;
import com.norverex.android.gui.activity.chat.ChatActivity;
import com.norverex.android.gui.factory.DialogFactory;
import com.norverex.android.notification.Notifier;
import com.norverex.android.util.Generic;
import com.norverex.core.constants.GroupAdminConstants;
import com.norverex.core.controller.ContactListController;
import com.norverex.core.controller.GroupController;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.contact.Location;
import com.norverex.core.model.group.GroupContactsCollection;
import com.norverex.core.model.group.GroupData;
import com.norverex.core.util.IDUtil;

import java.util.LinkedList;

/**
 * Shared building and handling of contactable context menus, so every screen shows and reacts to
 * the same items.
 */
public class GuiUtility {
    
    private final static String TAG = GuiUtility.class.getSimpleName();

    /**
     * Inflate the context menu resource file. Hide/show menu items depending on the contactable passed in.
     * 
     * @param activity to inflate the resource file from.
     * @param menu the context menu to inflate into.
     * @param contactable to base the menu items on. Null contactables will be skipped.
     * @param chatGroup the current chat group (if inflating from the chat activity.)
     * @param additionalHiddenItems optional array of menu item id's that should be hidden from the menu.
     */
    public static void buildContextMenu(Activity activity, ContextMenu menu, Contactable contactable, GroupData chatGroup, int[] additionalHiddenItems) {
        // A null contactable is only logged. Nothing is inflated and no header is set, so the menu
        // stays empty.
        if(contactable == null) {
            Log.e(TAG, "buildContextMenu - contactable is null");
        } else {
            // From here on, items are only switched on, except for the hidden list at the end. Any
            // item not made visible below keeps the visibility it was inflated with.
            activity.getMenuInflater().inflate(R.menu.context_menu_contactable, menu);
            menu.setHeaderTitle(contactable.getDisplayName());
            
            // The basic 'contact' menu items that can be applied to either groups or people
            final MenuItem miAdd = menu.findItem(R.id.menu_contact_add);
            final MenuItem miBlock = menu.findItem(R.id.menu_contact_block);
            final MenuItem miUnblock = menu.findItem(R.id.menu_contact_unblock);
            final MenuItem miDelete = menu.findItem(R.id.menu_contact_delete);
            final MenuItem miGroupJoin = menu.findItem(R.id.menu_join_group);
            final MenuItem miGroupLeave = menu.findItem(R.id.menu_leave_group);
            final MenuItem miToggleMute = menu.findItem(R.id.menu_toggle_mute);
            final MenuItem miChat = menu.findItem(R.id.menu_chat);
            final MenuItem miLocation = menu.findItem(R.id.menu_contact_location);
            final MenuItem miProperties = menu.findItem(R.id.menu_contact_properties);
            
            // Membership is decided by whether GroupController holds a group under this id. A null
            // lookup means not joined, so only Join is offered.
            if(contactable.isGroup()) {
                GroupData group = (GroupController.getInstance().getGroup(contactable.getId()));
                // if we have joined this group, show the leave and mute options
                // else, show the join option
                boolean showJoinGroup = group == null;
                if(showJoinGroup) {
                    miGroupJoin.setVisible(true);
                } else {
                    miChat.setVisible(true);
                    miToggleMute.setVisible(true);
                    miGroupLeave.setVisible(true);
                }
            } else {
                // Check if it's me
                final ContactData modelContactable = MyAccountController.getInstance().getContactData();
                // When the contactable equals the account's own contact data, none of the chat,
                // add, block or delete items are shown.
                final boolean isMe = contactable.equals((modelContactable));
                // Every non-group contactable is assumed to be ContactData; any other type throws
                // ClassCastException here.
                final ContactData contactData = (ContactData)contactable;

                // Don't show the chat/group options if it is myself
                if(!isMe) {
                    // Check if it's a personal contact.
                    if(contactData.isPersonalContact()) {
                        miChat.setVisible(true); // since we are already on a personal contact, chat is ALWAYS possible
                        // A bridged personal contact gets only Chat. Block, unblock and delete all
                        // stay hidden.
                        if(!contactData.isBridgedContact()) {
                            // Can't block a bridged contact
                            if(contactData.isBlocked()) {
                                // Can't block if they are already blocked - need to show the "Unblock" menu item
                                miUnblock.setVisible(true);
                            } else {
                                // Not currently blocked - we can block them
                                miBlock.setVisible(true);
                            }
                            // We can only delete personal contacts
                            miDelete.setVisible(true);
                        }
                    } else {
                        // Not also a personal contact - allow "add" option.
                        miChat.setVisible(true);
                        // A contact that is not a personal contact can be chatted with and added,
                        // but not blocked or deleted.
                        miAdd.setVisible(true);
                        // A contact whose invitation awaits our answer can be accepted or declined.
                        if((contactData.getState() & 1) != 0) {
                            menu.setGroupVisible(R.id.context_menu_awaiting_contact_menu_group, true);
                        }
                    }
                }
            }
            
            // Only display contact admin menu if we are in a chat and this contactable is not a group
            if(chatGroup != null && !contactable.isGroup()) {
                ContactData contact = (ContactData)contactable;
                // The allowed actions depend on both this contact and the current chat group. A
                // null or empty result leaves the whole admin group hidden.
                LinkedList<GroupAdminConstants.GroupAdminStatus> actions = Generic.getAllowedAdminActions(contact, chatGroup);
                
                // Only display group contact menu if any admin actions are allowed
                if(actions != null && actions.size() > 0) {
                    menu.setGroupVisible(R.id.context_menu_admin_group, true);
                    
                    // Set the group contact admin status
                    GroupContactsCollection.GroupContact gcThem = chatGroup != null ? 
                            (GroupController.getInstance().getGroupContact(chatGroup.getId(), chatGroup.getBridgeId(), contactable.getId())) :
                                null;
                    
                    // gcThem is this contact's membership record in the chat group. When it is
                    // null, the shown admin items keep their inflated checkable state.
                    for(GroupAdminConstants.GroupAdminStatus status : actions) {
                        int menuItemId;
                        if (status == GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER) {
                            menuItemId = R.id.menu_group_contact_admin;
                        } else if (status == GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER) {
                            menuItemId = R.id.menu_group_contact_mod;
                        } else if (status == GroupAdminConstants.GROUP_ACTION_SILENCE_MEMBER) {
                            menuItemId = R.id.menu_group_contact_silence;
                        } else if (status == GroupAdminConstants.GROUP_ACTION_KICK_MEMBER) {
                            menuItemId = R.id.menu_group_contact_kick;
                        } else if (status == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
                            menuItemId = R.id.menu_group_contact_ban;
                        } else {
                            // Statuses without a matching menu item are skipped rather than
                            // failing.
                            continue;
                        }
                        
                        // This option is in the list of permissions available for the current user / contact
                        // in the current group, so make the menu item visible
                        menu.findItem(menuItemId).setVisible(true);
                        
                        // Check the menu item if the user holds that group power
                        if (gcThem != null) {
                            // Every shown admin item is set one way or the other, so only the
                            // action equal to the contact's current admin status carries a check.
                            if (status == gcThem.getAdminStatus()) {
                                menu.findItem(menuItemId).setCheckable(true);
                                menu.findItem(menuItemId).setChecked(true);
                            } else {
                                menu.findItem(menuItemId).setCheckable(false);
                                menu.findItem(menuItemId).setChecked(false);
                            }
                        }
                    }
                }
            }
            
            // Check if static location is available
            Location location = contactable.getLocation();
            // A location object alone is not enough; it must carry geographic coordinates.
            if (location != null && location.hasGeographicCoordinates()) {
                miLocation.setVisible(true);
            }
            
            // Show the contact properties for all contactables
            miProperties.setVisible(true);
            
            // Hide any menu items that have been passed in
            if(additionalHiddenItems != null) {
                // Runs last so it overrides anything made visible above. Ids not present in this
                // menu come back null and are ignored.
                for(int i : additionalHiddenItems) {
                    final MenuItem mi = menu.findItem(i);
                    if(mi != null && mi.isVisible()) {
                        mi.setVisible(false);
                    }
                }
            }
        }
    }


    /**
     * A single place for all context menus to be handled
     * @param context          UI Context passed in
     * @param item          item that was selected
     * @param contactable      Contactable object associated with this menu item
     * @param chatGroup          Current group
     * @param uiHandler          Custom UI Handler to show and dismiss dialogs
     */
    public static boolean handleMenuItemSelected(final Context context, MenuItem item, final Contactable contactable, final GroupData chatGroup, final BaseUiHandler uiHandler) {
        
        // Returns true when the item was handled here. Returns false for unknown ids and for
        // copy-text when the menu info is not from an AdapterView. Edit profile always returns
        // false, so the caller can act on it as well.
        final GroupController groupController = GroupController.getInstance();
        Log.d(TAG, "handleMenuItemSelected - itemID:"+item.getItemId()+", contactable:"+contactable+", chatGroup:"+chatGroup);
        
        // Several cases check for null or the wrong contactable type and then do nothing, yet
        // still return true.
        switch(item.getItemId()) {
        
        // Common context menu items for contactables
        case R.id.menu_contact_properties:{
            ContactProfileActivity.startActivity(context, contactable);
            break;
        }
        case R.id.menu_contact_add:{
        	AddContactActivity.startActivity(context, contactable);
            break;
        }
        case R.id.menu_accept_contact:
        case R.id.menu_decline_contact:{
            if(contactable instanceof ContactData)
                ContactListController.getInstance().confirmInviteRequest((ContactData)contactable, item.getItemId() == R.id.menu_accept_contact);
            break;
        }
        case R.id.menu_chat:{
        	if(contactable!=null)
        		ChatActivity.startActivity(context, contactable);
            break;
        }
        case R.id.menu_contact_block:{
            if(contactable!=null&&contactable instanceof ContactData)
            	ContactListController.getInstance().blockContact(contactable.getId());
            break;
        }
        case R.id.menu_contact_unblock:{
            if(contactable!=null&&contactable instanceof ContactData)
            	ContactListController.getInstance().unblockContact(contactable.getId());
            break;
        }
        case R.id.menu_contact_delete:{
        	if(contactable!=null&&contactable instanceof ContactData) {
        		final ContactData data = (ContactData)contactable;
                // The contact is deleted only from the dialog's confirm button. No listener is
                // passed for the other button, so dismissing the dialog deletes nothing.
                Dialog dialogue = DialogFactory.createAlert(context, R.string.warning, R.string.contact_delete_confirm, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ContactListController controller = ContactListController.getInstance();
                        if(controller != null) {
                            controller.deletePersonalContact(data);
                        }
                    }}, null);
                // The dialog goes through uiHandler, which owns showing and dismissing it.
                uiHandler.showCustomDialogue(dialogue);
        	}
            break;
        }
        case R.id.menu_contact_location:{
            if(contactable != null) {
            	ContactMapActivity.startActivity(context, contactable);
            }
            break;
        }
        case R.id.menu_toggle_mute:{
            // Mute state is keyed by IDUtil's unique id for the group, not by the plain
            // contactable id.
            if(contactable!=null&&contactable.isGroup())
            	Notifier.toggleMuted(context, IDUtil.getUniqueId(contactable));
            break;
        }
        case R.id.menu_join_group:{
        	Dialog dialogue;
        	// A null or non-group contactable still opens the join dialog, only without a group
        	// name filled in.
        	if (contactable instanceof GroupData) {
        		final GroupData group = (GroupData) contactable;
        		dialogue = DialogFactory.createJoinGroupDialog(context, true, false, group.getGroupName());
        	}
        	else {
        		dialogue = DialogFactory.createJoinGroupDialog(context, true, false, null);
        	}
        	uiHandler.showCustomDialogue(dialogue);
        	break;
        }
        case R.id.menu_leave_group:{
            if(contactable!=null&&contactable.isGroup()) {
                DialogInterface.OnClickListener leaveGroupListener = new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses the confirmation before leaving. The cast relies on isGroup()
                        // having been true, as checked above.
                        uiHandler.dismissCustomDialogue();
                        GroupController.getInstance().leaveGroup((GroupData)contactable);
                    }};
                GroupData group = GroupController.getInstance().getGroup(contactable.getId());
                // The confirmation is shown only while GroupController still holds the group;
                // otherwise the item does nothing.
                if(group != null) {
                    Dialog dialogue = DialogFactory.createAlert(context, R.string.warning, R.string.group_leave_confirm, leaveGroupListener, null);
                    uiHandler.showCustomDialogue(dialogue);
                }
            }
            break;
        }
        
        // Contact Admin context menu items
        case R.id.menu_group_contact_admin:{
            // The admin cases cast without checks. buildContextMenu shows these items only for a
            // non-group contactable inside a chat group, so on that path contactable is
            // ContactData and chatGroup is set.
            groupController.setUserAdminStatus(GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER, (ContactData)contactable, chatGroup);
            break;
        }
        case R.id.menu_group_contact_mod:{
            groupController.setUserAdminStatus(GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER, (ContactData)contactable, chatGroup);
            break;
        }
        case R.id.menu_group_contact_silence:{
            groupController.setUserAdminStatus(GroupAdminConstants.GROUP_ACTION_SILENCE_MEMBER, (ContactData)contactable, chatGroup);
            break;
        }
        case R.id.menu_group_contact_kick:{
            groupController.setUserAdminStatus(GroupAdminConstants.GROUP_ACTION_KICK_MEMBER, (ContactData)contactable, chatGroup);
            break;
        }
        case R.id.menu_group_contact_ban:{
            groupController.setUserAdminStatus(GroupAdminConstants.GROUP_ACTION_BAN_MEMBER, (ContactData)contactable, chatGroup);
            break;
        }
        
        // Chat message context menu items
        case R.id.menu_copy_text:{
            // get the message view that was long clicked from the menu info
            AdapterView.AdapterContextMenuInfo menuInfo;
            try {
                 // The menu info is an AdapterContextMenuInfo only when the menu came from an
                 // AdapterView. Otherwise the cast fails and the item is reported as unhandled.
                 menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            } catch (ClassCastException e) {
                Log.e("bad menuInfo", e.toString());
                return false;
            }
            View v = menuInfo.targetView;
            if(v != null) {
                // The long-pressed row must contain a TextView with id message. Only its text is
                // copied, not the whole row.
                TextView tv = (TextView)v.findViewById(R.id.message);
                ClipboardManager clipBoard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                String message = tv.getText().toString();
                Log.d(TAG, "Copied '" + message + "' to the clipboard.");
                clipBoard.setText(message);
                Toast toast = Toast.makeText(context, R.string.toast_clipboard_text_copy, Toast.LENGTH_SHORT);
                toast.show();
            }
            break;
        }
        
        //Options menu items
        case R.id.menu_edit_profile:{
        	// Opens the profile editor only when the contactable is the user's own contact data.
        	if(MyAccountController.getInstance().getContactData().equals(contactable))	
            	context.startActivity(new Intent(context, EditProfileActivity.class));
        	// reported as not handled so the caller may process it too
        	Log.w(TAG, "this menuitem was not handled here:"+item);
        	return false;
        }
        
        case R.id.menu_create_group:{
        	Dialog dialogue;
        	// Same dialog as Join but with the first flag false. A GroupData contactable prefills
        	// its name.
        	if (contactable instanceof GroupData) {
        		final GroupData group = (GroupData) contactable;
        		dialogue = DialogFactory.createJoinGroupDialog(context, false, false, group.getGroupName());
        	} else {
        		dialogue = DialogFactory.createJoinGroupDialog(context, false, false, null);
        	}
        	uiHandler.showCustomDialogue(dialogue);
            break;
        }
        
        default: {
            Log.w(TAG, "this menuitem was not handled here:"+item);
            return false;
        }
        }
        return true;
    }

    /**
     * Density-independent pixels to screen pixels, rounded to the nearest pixel.
     */
    public static int getPixelFromDip(final Resources res, final int dip) {
        return (int) (dip * res.getDisplayMetrics().density + 0.5f);
    }
}
