/*
 * Holds the data objects behind list rows and the creators that turn them into views. ItemData
 * identifies a row by an integer id. ContactableItemData adds a required Contactable plus
 * group-admin status, an owner flag and an invite message, and ContactItemData also keeps a group
 * membership entry. Creators carry a layout resource id and an ItemData. TextViewGroupItemCreator
 * fills one caption into an inflated or recycled view through setNewText, which writes only when
 * the text differs.
 */
package com.norverex.android.gui.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norverex.android.R;
import com.norverex.core.constants.GroupAdminConstants;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.group.GroupContactsCollection;
import com.norverex.core.util.ClassUtil;

/**
 * Item data and view creators for list entries.
 */
public class ListItem {

  static public class ItemData {
    /**
     * -1 means no id assigned; two unassigned items compare equal, because equality rests on the
     * id alone.
     */
    protected int iId = -1;

    public int getId() {
      return iId;
    }

    public void setId(int aId) {
      iId = aId;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      } else if ((obj == null) || !(obj instanceof ItemData)) {
        return false;
      }

      ItemData pOther = (ItemData) obj;

      // Any ItemData subclass with the same id matches here; ContactableItemData narrows this
      // further.
      return (iId == pOther.iId);

    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + iId;
      return result;
    }
  }

  static public class ContactableItemData extends ItemData {

    /**
     * Never null: the constructor rejects null and setContactable ignores it.
     */
    private Contactable mContact = null;
    private GroupAdminConstants.GroupAdminStatus mGroupAdminStatus = null;
    private boolean mIsGroupOwner = false;
    private String mInviteMessage = null;

    public ContactableItemData(Contactable aContact) {
      if (aContact == null) {
        throw new IllegalArgumentException();
      }
      mContact = aContact;
    }

    public Contactable getContactable() {
      return mContact;
    }

    public void setIsGroupOwner(boolean aIsOwner) {
      mIsGroupOwner = aIsOwner;
    }

    public boolean isGroupOwner() {
      return mIsGroupOwner;
    }

    public String getInviteMessage() {
      return mInviteMessage;
    }

    public void setInviteMessage(String aInviteMessage) {
      mInviteMessage = aInviteMessage;
    }

    public void setContactable(Contactable aContactable) {
      if (aContactable != null) {
        mContact = aContactable;
      }
    }

    public void setAdminStatus(GroupAdminConstants.GroupAdminStatus status) {
      mGroupAdminStatus = status;
    }

    public GroupAdminConstants.GroupAdminStatus getAdminStatus() {
      return mGroupAdminStatus;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      // Combines the id hash from ItemData with the contact's hash, matching equals, which
      // compares both.
      result = prime * result + ((mContact == null) ? 0 : mContact.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      // The id check in ItemData runs first and then the type check, so a plain ItemData with the
      // same id is still rejected here.
      if (!super.equals(obj))
        return false;
      if ((obj == null) || !(obj instanceof ContactableItemData)) {
        return false;
      }
      ContactableItemData other = (ContactableItemData) obj;
      // Contacts are compared through ClassUtil.areObjectsEqual rather than by reference.
      return ClassUtil.areObjectsEqual(mContact, other.mContact);
    }

  }

  static public class ContactItemData extends ContactableItemData {

    /**
     * Not part of equals or hashCode, and stored without a null check.
     */
    final GroupContactsCollection.GroupContact mGroupEntry;

    public ContactItemData(ContactData aContact, GroupContactsCollection.GroupContact aGroupEntry) {
      super(aContact);

      mGroupEntry = aGroupEntry;
    }

    public GroupContactsCollection.GroupContact getGroupEntry() {
      return mGroupEntry;
    }
  }

  static public class ItemCreatorPropertiesBase {
    /**
     * -1 until a subclass constructor sets the layout to inflate.
     */
    protected int iLayoutResId = -1;
    protected ItemData iItemData = null;

    public ItemData getItemData() {
      return iItemData;
    }

    public void setItemData(ItemData iItemData) {
      this.iItemData = iItemData;
    }
  }

  static public abstract class BaseItemCreator extends ItemCreatorPropertiesBase {

    public abstract View createView(ViewGroup aParent, View aConvertView);
  }

  static public abstract class BaseGroupItemCreator extends ItemCreatorPropertiesBase {

    public abstract View createView(ViewGroup aParent, View aConvertView, boolean abIsExpanded);
  }

  /**
   * Creates a single text only View list entry
   */
  static public class TextViewGroupItemCreator extends BaseGroupItemCreator {

    String iCaptionTxt = null;

    public TextViewGroupItemCreator(final int aLayoutResId) {
      iLayoutResId = aLayoutResId;
    }

    public void setCaption(String aCaption) {
      iCaptionTxt = aCaption;
    }

    @Override
    public View createView(ViewGroup aParent, View aConvertView, boolean abIsExpanded) {
      // A recycled row view is reused as it is; only a null one is inflated from iLayoutResId,
      // using the application context.
      View pLayout = aConvertView;

      // Without a parent nothing is inflated or filled, and aConvertView, possibly null, is
      // returned unchanged.
      if (aParent != null) {
        final Context pContext = aParent.getContext().getApplicationContext();
        if (pLayout == null) {
          pLayout = View.inflate(pContext, iLayoutResId, null);
        }

        // A layout without a TextListGroupItem view is returned without a caption.
        final View pViewById = pLayout.findViewById(R.id.TextListGroupItem);
        if (pViewById != null) {
          TextView pTextView = (TextView) pViewById;

          setNewText(pTextView, iCaptionTxt);
        }
      }
      return pLayout;
    }
  }

  /**
   * Updates the text in the view.
   * 
   * @param aDestView
   *          view
   * @param aSrc
   *          new text
   * @return true if changed
   */
  static private boolean setNewText(TextView aDestView, String aSrc) {

    String viewTxt = aDestView.getText().toString();

    boolean bHasTextChanged = false;

    // Comparing first skips setText when a recycled row already shows the caption. A null aSrc
    // always counts as a change, because equals(null) is false.
    if (viewTxt != null) {
      bHasTextChanged = !viewTxt.equals(aSrc);
    } else {
      bHasTextChanged = (aSrc != null);
    }

    if (bHasTextChanged) {
      aDestView.setText(aSrc);
    }

    return bHasTextChanged;
  }

}
