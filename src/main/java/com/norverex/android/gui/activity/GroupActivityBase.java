/*
 * Builds and maintains an expandable contact list split into online, offline and blocked sections
 * for either the personal contact list or one group. createContactSections produces the first set
 * of sections from a contact vector, and ContactItemCreator fills each row from a
 * ContactableItemData, adding group admin and ownership details through
 * updateContactableItemDataAdminStatus. ContactsListener receives controller callbacks and posts
 * each change to the UI thread, where updateContact, removeContact and setContactableData edit the
 * adapter's sections in place before the adapter is notified. mGroupId, read from the intent in
 * onResume, decides whether admin data is looked up, and mAvatarUpdater is created in onResume and
 * cleaned up in onPause.
 */
package com.norverex.android.gui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.gui.ListImage;
import com.norverex.android.gui.list.ExpandableListAdapter;
import com.norverex.android.gui.list.ExpandableListAdapter.AdapterEntry;
import com.norverex.android.gui.list.ListItem;
import com.norverex.android.gui.list.ListItem.BaseItemCreator;
import com.norverex.android.gui.list.ListItem.ContactItemData;
import com.norverex.android.gui.list.ListItem.ContactableItemData;
import com.norverex.android.gui.list.ListItem.ItemData;
import com.norverex.android.gui.list.ListItem.TextViewGroupItemCreator;
import com.norverex.android.gui.util.ActivityAvatarUpdater;
import com.norverex.android.gui.util.ActivityAvatarUpdater.ViewSetter;
import com.norverex.android.gui.util.FlagHandler;
import com.norverex.android.gui.util.GuiUtility;
import com.norverex.android.util.Generic;
import com.norverex.core.constants.GroupAdminConstants;
import com.norverex.core.constants.GroupAdminConstants.GroupAdminStatus;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.controller.BridgeController;
import com.norverex.core.controller.ContactListController;
import com.norverex.core.controller.ContactListListener;
import com.norverex.core.controller.GroupController;
import com.norverex.core.controller.MessageController;
import com.norverex.core.controller.MessageListener;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.bridge.Bridge;
import com.norverex.core.model.bridge.BridgeType;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.contact.Location;
import com.norverex.core.model.group.GroupContactsCollection.GroupContact;
import com.norverex.core.model.group.GroupData;
import com.norverex.core.model.message.MessageData;
import com.norverex.core.util.TimeUtil;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Base class for activities showing contacts split into online, offline and
 * blocked sections, sharing the same list handling and context menus.
 */
public abstract class GroupActivityBase extends ExpandableListActivityBase {
	/**
	 * Row creator for one contact: it owns a ContactableItemData that must wrap a ContactData and
	 * turns it into a three-line row with tags for privileges and group admin status.
	 */
	class ContactItemCreator extends BaseItemCreator {
		private final String TAG = ContactItemCreator.class.getName();

		/**
		 * Cached child views of a row, stored as the row's tag so a recycled row can be refilled
		 * without calling findViewById again; ContactViewSetter also reads it.
		 */
		protected class ViewHolder {
			TextView mCaption;
			TextView mStatus;
			TextView mExtraInfo;
			ListImage mListImage;
			ImageView mRightIcon;
			ImageView mPremiumIcon;
			TextView mPrivilegesText;
			TextView mAdminText;
			TextView mSeparatorText;
		}


		/**
		 * Leaves the item data unset, so a caller must call setItemData before createView runs, or
		 * the casts there fail.
		 */
		protected ContactItemCreator() {

		}

		/**
		 * @param aContactData item data which must hold a ContactData
		 */
		public ContactItemCreator(ContactableItemData aContactData) {
			// Rejects null item data and any contactable that is not a ContactData, because
			// createView casts to ContactData without checking.
			if (aContactData == null) {
				throw new IllegalArgumentException();
			} else {
				Contactable contact = aContactData.getContactable();

				if (contact == null || contact instanceof ContactData == false) {
					throw new IllegalArgumentException();
				}
			}
			setItemData(aContactData);
		}


		@Override
		public View createView(ViewGroup aParent, View aConvertView) {

			// If the parent is null nothing is filled in and the convert view comes back as it was
			// passed.
			View view = aConvertView;

			ViewHolder viewsHolder;

			if (aParent == null) {
				Log.e(TAG, "Parent is null!!!");
			} else {
				// Every failure except OutOfMemoryError is logged and swallowed, so the caller may
				// get a row that is only partly updated.
				try {
					// Make sure we have what we think we have in the convertView
					if (view != null) {
						View tagView = view.findViewById(R.id.info_item_3lines_tag);

						// Not found - someone has passed not the same layout as we need
						if (tagView == null) {
							Log.d(TAG, "Unsupported layout. Will create my own.");
							view = null;
						}
					}

					Context pContext = getApplicationContext();

					// Need to create a new layout to store the views in
					if (view != null) {
						// We must have proper tag
						Object oTag = view.getTag();
						// A row is reused only if it holds the expected tag view and its tag is
						// exactly a ViewHolder; either check failing means a new row is inflated.
						if (oTag == null || oTag.getClass() != ViewHolder.class) {
							view = null;
						}
					}

					if (view == null) {
						// A fresh row is inflated with no parent and gets a new holder, so the
						// holder and the layout always match.
						view = ViewGroup.inflate(pContext, R.layout.info_item_3lines_tag, null);

						viewsHolder = new ViewHolder();
						viewsHolder.mCaption = (TextView) view.findViewById(R.id.TextFirstLine);
						viewsHolder.mStatus = (TextView) view.findViewById(R.id.TextSecondLine);
						viewsHolder.mExtraInfo = (TextView) view.findViewById(R.id.TextThirdLine);
						viewsHolder.mListImage = (ListImage) view.findViewById(R.id.list_image);
						viewsHolder.mAdminText = (TextView) view.findViewById(R.id.tag2);
						viewsHolder.mSeparatorText = (TextView) view.findViewById(R.id.tagSeparator);
						viewsHolder.mPrivilegesText = (TextView) view.findViewById(R.id.tag);

						view.setTag(viewsHolder);
					} else {
						viewsHolder = (ViewHolder) view.getTag();
					}

					// The casts depend on the constructor check; a creator built with the
					// no-argument constructor and given other data ends in the Throwable handler.
					ContactableItemData contactItemData = (ContactableItemData) getItemData();
					ContactData contact = (ContactData) contactItemData.getContactable();

					if (NorverexApplication.DEBUG_BUILD) {
						viewsHolder.mCaption.setText("[" + contact.getNumberOfRelationships() + "] " + contact.getDisplayName());
					} else {
						viewsHolder.mCaption.setText(contact.getDisplayName());
					}

					CharSequence extraInfoText = null;
					TextView extraInfoView = viewsHolder.mExtraInfo;
					// Bridged contacts show the bridge type name; the third line is hidden when
					// the bridge type is not supported, because extraInfoText stays null.
					if (contact.isBridgedContact()) {
						extraInfoView.setTextColor(getResources().getColor(R.color.light_grey));
						BridgeType bt = BridgeController.getInstance().getSupportedBridgeType(contact.getBridge().getBridgeTypeId());
						if (bt != null) {
							extraInfoText = getString(R.string.via) + " " + bt.getName();
						}
					} else {
						extraInfoView.setTextColor(getResources().getColor(R.color.light_grey));

						Location location = contact.getLocation();
						if (location != null) {
							if (contact.isOnline()) {
								extraInfoView.setTextColor(getResources().getColor(android.R.color.black));
							}
							// Elapsed time is split into whole days and leftover hours; for
							// example 30 hours gives days = 1 and hours = 30 - 24 = 6, so only the
							// day suffix is shown.
							long t = TimeUtil.calculateLocalTime((long) location.getTime() * 1000000L);

							long diff = System.currentTimeMillis() - t;
							int days = (int) (diff / 1000 / 60 / 60 / 24);
							int hours = (int) (diff / 1000 / 60 / 60) - (days * 24);

							String l = "[" + location.getCountry() + "] " + location.getName();
							if (location.isManual()) {
								l += "*";
							}
							// Days take precedence; hours are shown only when above one, so a
							// location less than two hours old gets no age suffix.
							if (days > 0) {
								l += " (" + String.format(getString(R.string.x_d_ago), days) + ")";
							} else if (hours > 1) {
								l += " (" + String.format(getString(R.string.x_h_ago), hours) + ")";
							}

							Drawable bmp = FlagHandler.getCountryBitmap(location.getCountry(), getResources());

							// The flag image, when one is found, replaces the first four
							// characters of the text, which start with the bracketed country.
							SpannableString ss = new SpannableString(l);
							if (bmp != null) {
								ImageSpan imageSpan = new ImageSpan(bmp, ImageSpan.ALIGN_BASELINE);
								// SPAN_INCLUSIVE_EXCLUSIVE lets text inserted at the start of the
								// span join the image span.
								ss.setSpan(imageSpan, 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							}
							extraInfoText = ss;
						} else {

							int deviceType = contact.getDeviceType();
							extraInfoText = getString(R.string.on) + " " + Generic.getDeviceName(pContext, deviceType);
						}
					}

					// Hiding the view when no text was built also clears text left in a recycled
					// row.
					if (extraInfoText == null) {
						extraInfoView.setVisibility(View.GONE);
					} else {
						extraInfoView.setText(extraInfoText);
						extraInfoView.setVisibility(View.VISIBLE);
					}

					String status = contact.getStatusString();

					// An unread count overrides the contact's own status text; otherwise an empty
					// status falls back to a string for the online state.
					int newMessagesNum = contact.getNumUnreadMessages();
					viewsHolder.mListImage.setContactable(pContext, contact, true, true);

					if (newMessagesNum == 0) {
						if (status == null || status.length() == 0) {

							int statusId = R.string.offline;

							// Invisible contacts keep the offline caption so their invisibility is
							// not revealed.
							if (OnlineConstants.STATUS_INVISIBLE.equals(contact.getOnlineStatus()) == false) // not for invisible
							{
								statusId = Generic.onlineStateToStrId(contact.getOnlineStatus());
							}
							status = GroupActivityBase.this.getString(statusId);
						}
					} else {
						status = String.format(GroupActivityBase.this.getString(R.string.x_new_messages), newMessagesNum);
					}

					// Avatars are only updated for contacts that are online, away or busy
					if (NorverexApplication.getInstance(pContext).isAvatarSupported()
							&& (contact.getOnlineStatus() == OnlineConstants.STATUS_ONLINE
							|| contact.getOnlineStatus() == OnlineConstants.STATUS_AWAY
							|| contact.getOnlineStatus() == OnlineConstants.STATUS_BUSY)) {
						// The row is queued for an avatar load; ContactViewSetter later fills its
						// image through the ViewHolder tag.
						GroupActivityBase.this.mAvatarUpdater.addContactViewPair(view, contact);
					}

					viewsHolder.mStatus.setText(status);

					{ // update privileges
					TextView privilegesView = viewsHolder.mPrivilegesText;
					int priviliges = contact.getPriviliges();

					// The bits are tested in a fixed order and the first match picks the label, so
					// a contact with several bits set shows only the first label; the last label
					// is shown only when the current account is staff or VIP.
					if ((priviliges & 0x1000) != 0) {
						privilegesView.setText(getString(R.string.staff));
						privilegesView.setTextColor(getResources().getColor(R.color.contact_privileges));
					} else if ((priviliges & 0x200000) != 0) {
						privilegesView.setText(getString(R.string.vip));
						privilegesView.setTextColor(getResources().getColor(R.color.contact_privileges));
					} else if ((priviliges & 0x40000) != 0
							&& (MyAccountController.getInstance().isStaff() || MyAccountController.getInstance().isVip())) {
						privilegesView.setText(getString(R.string.pest));
						privilegesView.setTextColor(getResources().getColor(R.color.contact_pesty_purple));
					} else {
						// clean up whatever might have been left behind by recycled views
						privilegesView.setText("");
					}
					// end of update privileges
					}
					{ // update admin status
					// Admin tags apply only to a real group; for the personal list or an unknown
					// group the admin view keeps whatever text it already had.
					if (GroupActivityBase.this.mGroupId != INVALID_GROUP_ID && GroupActivityBase.this.mGroupId != PERSONAL_GROUP_ID) {

						ContactableItemData data = (ContactableItemData) getItemData();

						TextView adminStatusView = viewsHolder.mAdminText;

						// Ownership is checked before admin status, so an owner always shows the
						// owner tag whatever admin status is stored.
						if (data.isGroupOwner()) {
							adminStatusView.setTextAppearance(GroupActivityBase.this, R.style.contact_admin_TextAppearance);
							adminStatusView.setText(GroupActivityBase.this.getString(R.string.owner));
						} else {
							GroupAdminStatus adminStatus = data.getAdminStatus();

							if (adminStatus == GroupAdminConstants.GROUP_ACTION_SILENCE_MEMBER) {
								adminStatusView.setTextAppearance(GroupActivityBase.this, R.style.contact_silenced_TextAppearance);
								adminStatusView.setText(GroupActivityBase.this.getString(R.string.silenced));
							} else if (adminStatus == GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER) {
								adminStatusView.setTextAppearance(GroupActivityBase.this, R.style.contact_mod_TextAppearance);
								adminStatusView.setText(GroupActivityBase.this.getString(R.string.mod));
							} else if (adminStatus == GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER) {
								adminStatusView.setTextAppearance(GroupActivityBase.this, R.style.contact_admin_TextAppearance);
								adminStatusView.setText(GroupActivityBase.this.getString(R.string.admin));
							} else if (adminStatus == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
								// A banned member shows the ban text in the silenced style.
								adminStatusView.setTextAppearance(GroupActivityBase.this, R.style.contact_silenced_TextAppearance); // deliberately set to
								// silenced
								adminStatusView.setText(GroupActivityBase.this.getString(R.string.ban)); // but show ban for the text
							} else {
								// An unknown or missing status clears the tag so a recycled row
								// shows nothing; only a null status is logged.
								adminStatusView.setText("");
								if (adminStatus == null) {
									Log.w(TAG, "No group admin status has been specified for the contact " + contact.toString() + " in the group:"
											+ GroupActivityBase.this.mGroupId);
								}
							}
						}
					}
					}
					{ // update separator
					TextView separatorView = viewsHolder.mSeparatorText;

					// The bar is shown only when both the admin tag and the privileges tag have
					// text.
					if (viewsHolder.mAdminText.length() == 0 || viewsHolder.mPrivilegesText.length() == 0) {
						separatorView.setText("");
					} else {
						separatorView.setText("|");
					}
					} // end update separator

				} catch (OutOfMemoryError e) {
					// Out-of-memory errors are logged and rethrown instead of being swallowed like
					// the other errors below.
					Log.e(TAG, "createView", e);
					throw e;
				} catch (Throwable e) {
					Log.e(TAG, "createView", e);
				}
			}

			return view;
		}
	}

	/**
	 * Orders contact creators: the group owner first, then by admin status inside a real group,
	 * then by display name without regard to case.
	 */
	protected class ContactItemCreatorNamesComparator implements Comparator<BaseItemCreator> {
		private final String TAG = ContactItemCreatorNamesComparator.class.getName();

		/**
		 * Any ClassCastException or NullPointerException is logged and turned into 0, so items
		 * that cannot be compared count as equal.
		 */
		public int compare(BaseItemCreator object1, BaseItemCreator object2) {
			int iResult = 0;

			try {
				Contactable contact1 = ((ContactableItemData) object1.getItemData()).getContactable();
				Contactable contact2 = ((ContactableItemData) object2.getItemData()).getContactable();

				// Check if one of the contacts is an owner of the group
				if (((ContactableItemData) object1.getItemData()).isGroupOwner()) {
					return -1;
				} else if (((ContactableItemData) object2.getItemData()).isGroupOwner()) {
					return 1;
				}

				// GroupAdminStatus.compare decides the order only when the two statuses differ;
				// equal statuses fall through to the name comparison.
				if (GroupActivityBase.this.mGroupId != INVALID_GROUP_ID && GroupActivityBase.this.mGroupId != PERSONAL_GROUP_ID) {
					GroupAdminStatus group1Status = ((ContactableItemData) object1.getItemData()).getAdminStatus();
					GroupAdminStatus group2Status = ((ContactableItemData) object2.getItemData()).getAdminStatus();

					iResult = GroupAdminStatus.compare(group1Status, group2Status);
					if (iResult != 0) {
						return iResult;
					}
				}

				// Names are lowercased before compareTo, so "alice" and "Alice" tie and sort by
				// character code after that.
				String display_name_1 = contact1.getDisplayName();
				if (display_name_1 != null) {
					display_name_1 = display_name_1.toLowerCase();
				}
				String display_name_2 = contact2.getDisplayName();
				if (display_name_2 != null) {
					display_name_2 = display_name_2.toLowerCase();
				}

				// A null display name sorts before any non-null name, and two null names tie.
				if (display_name_1 == null) {
					if (display_name_2 == null) {
						iResult = 0;
					} else {
						iResult = -1;
					}
				} else if (display_name_2 == null) {
					iResult = 1;
				} else {
					iResult = display_name_1.compareTo(display_name_2);
				}
			} catch (ClassCastException e) {
				Log.e(TAG, "compare: Class cast error", e);
			} catch (NullPointerException e) {
				Log.e(TAG, "compare: Null reference", e);
			}

			return iResult;
		}

	}

	
	/**
	 * Listens to contact-list and message events from the controllers, which may arrive off the UI
	 * thread, and posts each list change through runOnUiThread.
	 */
	protected class ContactsListener implements ContactListListener, MessageListener {

		/**
		 * This listener's own group id, separate from the activity's mGroupId; -1 means not
		 * started.
		 */
		protected long mGroupId = -1;

		/**
		 * A null group stands for the personal list, so it matches only when this listener was
		 * started with PERSONAL_GROUP_ID.
		 */
		protected boolean isOurGroup(GroupData aGroup) {
			if (aGroup != null) {
				return aGroup.getId() == mGroupId;
			}
			return mGroupId == PERSONAL_GROUP_ID;
		}

		/**
		 * Negative ids are ignored, and mGroupId is set only when the contact controller exists,
		 * so a missing controller leaves the listener matching nothing.
		 */
		public void start(long aGroupId) {
			Log.d(TAG, "contact listener started - groupId:" + aGroupId);

			if (aGroupId >= 0) {
				ContactListController controller = ContactListController.getInstance();

				if (controller != null) {
					controller.addContactListener(this);
					mGroupId = aGroupId;
				}

				MessageController pController = MessageController.getInstance();
				if (pController != null) {
					pController.addMessageListener(this);
				}
			}
		}

		/**
		 * Unregisters from both controllers and resets mGroupId to -1 so later callbacks no longer
		 * match.
		 */
		public void stop() {
			Log.d(TAG, "contact listener stopped");

			ContactListController controller = ContactListController.getInstance();

			if (controller != null) {
				controller.removeContactListener(this);
				mGroupId = -1;
			}

			MessageController pController = MessageController.getInstance();
			if (pController != null) {
				pController.removeMessageListener(this);
			}

		}

		/**
		 * The adapter is notified only if clearing actually removed items.
		 */
		public void allContactsRemoved() {
			Log.d(TAG, "allContactsRemoved");

			Runnable event = new Runnable() {
				public void run() {
					if (clearListView()) {
						notifyDataSetChanged();
					}
				}
			};

			runOnUiThread(event);
		}

		/**
		 * Removal runs on the UI thread, then empty sections are dropped and the counts in the
		 * captions are refreshed before the adapter is notified.
		 */
		public void contactRemoved(final ContactData contact, GroupData group) {
			Log.d(TAG, "contactRemoved - group:, contact:" + contact);

			if (isOurGroup(group) && contact != null) {
				Runnable event = new Runnable() {
					public void run() {
						if (removeContact(contact)) {
							removeEmptySections();
							updateSectionCaptions();
							notifyDataSetChanged();
						}
					}
				};

				runOnUiThread(event);
			}
		}

		@SuppressWarnings("unchecked")
		public void contactListUpdated(Vector contactDatas, GroupData group) {
			Log.d(TAG, "contactListUpdated - group:" + group + ", contacts:" + contactDatas.size());

			updateGroupContacts(contactDatas, group);
		}

		@SuppressWarnings("unchecked")
		protected void updateGroupContacts(final Vector contactDatas, GroupData group) {
			Log.d(TAG, "updateGroupContacts - group:" + group + ", contacts:" + contactDatas.size());

			// Updates for other groups, or with null or empty vectors, are dropped before anything
			// is posted to the UI thread.
			if (isOurGroup(group) && contactDatas != null && contactDatas.size() != 0) {
				Runnable event = new Runnable() {
					public void run() {
						boolean bUpdated = false;

						Iterator i = contactDatas.iterator();

						while (i.hasNext()) {
							ContactData contact = (ContactData) i.next();
							Log.d(TAG, "updateGroupContacts - " + contact);
							// Each contact is updated even after one reports a change, because the
							// results are ORed together rather than short-circuited.
							bUpdated |= updateContact(contact);
						}

						// Empty sections are removed after the batch because updateContact may
						// move a contact out of the last item of a section.
						if (bUpdated) {
							removeEmptySections();
							notifyDataSetChanged();
						}
					}
				};

				runOnUiThread(event);
			}

		}

		@SuppressWarnings("unchecked")
		public void contactsReceived(Vector contactDatas, GroupData group) {
			Log.d(TAG, "contactsReceived - group:" + group + ", contactsNum:" + contactDatas.size());

			updateGroupContacts(contactDatas, group);
		}

		public void invitingContactReceived(ContactData contact, String groupCaption) {
			//currently just ignore invite
		}

		public void endOfMessageStored() {
			// Currently not used
		}

		/**
		 * Only the message's target contact is refreshed; returning false leaves the message to
		 * the other listeners.
		 */
		public boolean messageReceived(int totalUnread, int contactUnread, MessageData message) {
			UpdateUnreadMessages(message.getTargetContact());
			return false;
		}

		public void messagesRead(int totalUnread, int contactUnread, Contactable fromContact) {
			UpdateUnreadMessages(fromContact);
		}

		/**
		 * Decides whether a contact or group belongs to this listener's list: a group matches by
		 * id, a contact in the personal list must be a personal contact, and in a group it must be
		 * known to the GroupController.
		 */
		protected boolean isContactableGroupMember(Contactable aContactable) {
			boolean isMember = false;

			if (aContactable == null) {
				isMember = false;
			} else if (aContactable.isGroup()) {
				isMember = isOurGroup((GroupData) aContactable);
			} else { // means this is a private when isOurGroup will be true or if it is group member
				ContactData contact = (ContactData) aContactable;

				if (isOurGroup(null)) {
					isMember = contact.isPersonalContact();
				} else {
					GroupController groupController = GroupController.getInstance();
					GroupContact groupContact = groupController.getGroupContact(mGroupId, contact.getBridgeId(), contact.getId());

					if (groupContact != null) {
						isMember = true;
					}
				}
			}

			return isMember;
		}

		/**
		 * Does nothing visible unless a subclass overrides setContactableData, since the base
		 * version returns false.
		 */
		protected void UpdateUnreadMessages(final Contactable aContact) {

			if (isContactableGroupMember(aContact)) {
				// Move data transfer to UI Thread
				Runnable action = new Runnable() {
					public void run() {
						if (setContactableData(aContact)) {
							notifyDataSetChanged();
						}
					}
				};

				runOnUiThread(action);
			}
		}

		/**
		 * A join is handled as a one-contact batch through the same path as received contacts.
		 */
		public void contactJoined(ContactData storedContact, GroupData storedGroup) {
			Vector<ContactData> singleContact = new Vector<ContactData>(1, 1);
			singleContact.add(storedContact);
			contactsReceived(singleContact, storedGroup);
		}
	}

	/**
	 * Puts avatar drawables loaded by ActivityAvatarUpdater into rows made by ContactItemCreator;
	 * both the cache-hit and the update paths go through setView.
	 */
	private class ContactViewSetter implements ViewSetter {

		public void setView(View convertView, Drawable drawable) {

			// The tag must be the ViewHolder set in createView; a row of any other kind would fail
			// this cast.
			ContactItemCreator.ViewHolder vh = (ContactItemCreator.ViewHolder) convertView.getTag();
			vh.mListImage.setImage(drawable, ScaleType.FIT_CENTER);

			convertView.invalidate();
		}

		public void setViewCacheHit(View convertView, Drawable drawable) {
			setView(convertView, drawable);
		}

		public void setViewAvatarUpdate(View convertView, Drawable drawable) {
			setView(convertView, drawable);
		}

	}

	/**
	 * -1 marks a group not yet known; 0 is the personal contact list, which has no group admin
	 * data.
	 */
	protected static final long INVALID_GROUP_ID = -1;
	protected static final long PERSONAL_GROUP_ID = 0;
	private static final String TAG = GroupActivityBase.class.getSimpleName();
	/**
	 * Section ids are also stored as the section header's item id and used as the suffix of the
	 * saved expand-state preference key.
	 */
	protected final int KSectionOnline = 1;
	protected final int KSectionOffline = 2;
	protected final int KSectionBlocked = 3;
	protected final int KChildTypeContact = 1;
	protected long mGroupId;
	protected GroupData mGroupData;
	protected ActivityAvatarUpdater mAvatarUpdater;
	/**
	 * Preference key prefix for section expand state; it is built from the runtime subclass name
	 * so each subclass keeps its own state.
	 */
	protected final String LIST_SETTINGS_PREFIX;


	public GroupActivityBase() {
		mGroupId = INVALID_GROUP_ID;
		// getClass() returns the concrete subclass here, e.g. a subclass named FooActivity gets
		// "FooActivity_list" and its offline section key "FooActivity_list2".
		LIST_SETTINGS_PREFIX = getClass().getSimpleName() + "_list";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only a positive GROUP_ID extra replaces mGroupId; a missing extra or a value of 0 or
		// below keeps the current id.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			if (extras.containsKey("GROUP_ID")) {
				long id = extras.getLong("GROUP_ID");

				if (id > 0) {
					mGroupId = id;
					mGroupData = GroupController.getInstance().getGroup(mGroupId);
				}
			}
		}

		// A new updater is created on every resume to pair with cleanUp in onPause, so rows must
		// not be created before onResume.
		mAvatarUpdater = new ActivityAvatarUpdater(this, new ContactViewSetter());
	}

	@Override
	protected void onPause() {
		super.onPause();

		mAvatarUpdater.cleanUp();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.d(TAG, "onContextItemSelected:" + item);
		boolean bResult = true;

		try {
			// The packed position from the context menu is split into section index and child
			// index to look up the contact.
			ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();

			long pos = info.packedPosition;
			int group = ExpandableListView.getPackedPositionGroup(pos);
			int child = ExpandableListView.getPackedPositionChild(pos);

			Contactable contact = getContactable(group, child);
			if (contact != null) {
				// GuiUtility handles the item first, and the base activity gets it only if
				// GuiUtility returns false; when no contact is found the method still returns
				// true.
				bResult = GuiUtility.handleMenuItemSelected(this, item, contact,null, mUiHandler);

				if (!bResult) {
					bResult = super.onContextItemSelected(item);
				}
			}
		} catch (NullPointerException e) {
			Log.e(TAG, "onContextItemSelected", e);
			// A missing menu info or a row that is not a child ends here and reports the item as
			// not handled.
			bResult = false;
		} catch (ClassCastException e) {
			Log.e(TAG, "onContextItemSelected", e);
			bResult = false;
		}

		return bResult;
	}

	/**
	 * Splits contacts into sorted online, offline and blocked sections; returns null for null or
	 * empty input, when every section is empty, or when building fails.
	 */
	protected ArrayList<AdapterEntry> createContactSections(Vector<ContactItemData> aContacts) {
		Log.d(TAG, "createContactSections - contactsNum:" + aContacts);

		if (aContacts == null || aContacts.size() == 0) {
			return null;
		}

		ArrayList<AdapterEntry> sections = null;

		ArrayList<BaseItemCreator> onlineContactCreators = new ArrayList<BaseItemCreator>();
		ArrayList<BaseItemCreator> offlineContactCreators = new ArrayList<BaseItemCreator>();
		ArrayList<BaseItemCreator> blockedContactCreators = new ArrayList<ListItem.BaseItemCreator>();

		Iterator<ContactItemData> i = aContacts.iterator();

		while (i.hasNext()) {
			ContactItemData itemData = i.next();
			ContactData contact = (ContactData) itemData.getContactable();

			boolean bOnline;

			// An online contact that is also blocked counts as offline here and then lands in the
			// blocked section.
			if (contact.isOnline() && contact.isBlocked() == false) {
				bOnline = true;
			} else {
				bOnline = false;
			}

			ContactableItemData itemDataCreator = new ContactableItemData(contact);
			itemDataCreator.setId(KChildTypeContact);

			// Admin status must be set before the section is chosen, because banned members are
			// kept out of the online section.
			updateContactableItemDataAdminStatus(contact, itemDataCreator);

			ContactItemCreator creator = new ContactItemCreator(itemDataCreator);

			// An online but banned member falls through to the offline section unless it is
			// blocked.
			if (bOnline && itemDataCreator.getAdminStatus() != GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
				Log.d(TAG, "added to online section");
				onlineContactCreators.add(creator);
			} else if (contact.isBlocked() == false) {
				Log.d(TAG, "added to offline section");
				offlineContactCreators.add(creator);
			} else {
				Log.d(TAG, "added to blocked section");
				blockedContactCreators.add(creator);
			}
		}

		// Only non-empty sections are created, in the fixed order online, offline, blocked.
		if (onlineContactCreators.size() != 0 || offlineContactCreators.size() != 0 || blockedContactCreators.size() != 0) {
			sections = new ArrayList<AdapterEntry>();
			AdapterEntry onlineSection = null, offlineSection = null;
			ContactItemCreatorNamesComparator bigComparator = new ContactItemCreatorNamesComparator();

			try {
				if (onlineContactCreators.size() != 0) {
					Collections.sort(onlineContactCreators, bigComparator);
					onlineSection = createSection(KSectionOnline, R.layout.list_items_layout, R.string.online, onlineContactCreators);
					sections.add(onlineSection);
				}

				if (offlineContactCreators.size() != 0) {
					Collections.sort(offlineContactCreators, bigComparator);
					offlineSection = createSection(KSectionOffline, R.layout.list_items_layout, R.string.offline, offlineContactCreators);
					sections.add(offlineSection);
				}

				if (blockedContactCreators.size() != 0) {
					Collections.sort(blockedContactCreators, bigComparator);
					offlineSection = createSection(KSectionBlocked, R.layout.list_items_layout, R.string.blocked, blockedContactCreators);
					sections.add(offlineSection);
				}
			} catch (OutOfMemoryError e) {
				// On failure the partial list is discarded so callers get null rather than a list
				// with some sections missing.
				sections.clear();
				sections = null;
				Log.e(TAG, "createContactSections", e);
				throw e;
			} catch (Throwable e) {
				sections.clear();
				sections = null;
				Log.e(TAG, "createContactSections", e);
			}
		}

		return sections;
	}

	/**
	 * Returns null instead of throwing when the positions are out of range or the row is not a
	 * contact row.
	 */
	protected Contactable getContactable(int aGroupPos, int aChildPos) {

		Contactable contact = null;
		try {
			ContactableItemData itemData = (ContactableItemData) ((BaseItemCreator) getAdapterGroups().get(aGroupPos).getChildren().get(aChildPos))
					.getItemData();
			contact = itemData.getContactable();
		} catch (Throwable e) {
			Log.e(TAG, "getContact error for groupPos:" + aGroupPos + " childPos:" + aChildPos, e);
		}
		return contact;
	}

	protected boolean clearListView() {
		Log.d(TAG, "clearListView");

		ExpandableListAdapter adapter = (ExpandableListAdapter) getExpandableListAdapter();

		boolean bResult = false;

		if (adapter != null) {
			// Returns true only when the adapter had items, so callers skip a needless notify on
			// an already empty list.
			bResult = adapter.isEmpty() ? false : true;

			if (bResult) {
				adapter.clear();

				// The adapter is set again after clearing so the list view picks up the emptied
				// data.
				setListAdapter(adapter);
			}
		}
		return bResult;
	}

	/**
	 * Replaces the contactable in the first child of the entry found for this id and contactable,
	 * then refreshes its admin data; returns false when nothing matched.
	 */
	protected boolean setContactableItemData(int aId, Contactable aContact) {
		boolean bResult = false;

		if (aContact != null) {
			try {
				ContactableItemData data = new ContactableItemData(aContact);
				data.setId(aId);
				AdapterEntry child = findChildCreator(data);

				if (child != null) {
					ItemData itemData = child.getChildren().get(0).getItemData();

					// Only item data of exactly ContactableItemData is updated; subclasses fail
					// this exact class check.
					if (itemData.getClass() == ContactableItemData.class) {
						((ContactableItemData) itemData).setContactable(aContact);
						updateContactableItemDataAdminStatus(aContact, (ContactableItemData) itemData);
						bResult = true;
					}
				}
			} catch (NullPointerException e) {
				Log.e(TAG, "setContactableItemData", e);
			}
		}
		return bResult;
	}

	/**
	 * Hook for unread-message updates; subclasses return true when they changed row data so the
	 * adapter gets notified.
	 */
	protected boolean setContactableData(Contactable aContactable) {
		return false;
	}

	/**
	 * Moves or adds one contact to the section it now belongs to and keeps that section sorted;
	 * returns false only for a null contact or missing sections.
	 */
	protected boolean updateContact(ContactData aContact) {
		AbstractList<AdapterEntry> sections = getAdapterGroups();
		if (aContact != null && sections != null) {
			ContactableItemData contactData = new ContactableItemData(aContact);
			contactData.setId(KChildTypeContact);
			
			updateContactableItemDataAdminStatus(aContact, contactData);
			// Section rules: blocked goes to blocked; otherwise an offline bridge, an offline
			// contact or a banned member goes to offline; anything else stays online.
			int contactSectionId = KSectionOnline;

			if (aContact.isBlocked() == false) {
				Bridge b = aContact.getBridge();

				if (b != null && b.isOffline() == true) {
					contactSectionId = KSectionOffline;
				} else if (aContact.isOnline() == false) {
					contactSectionId = KSectionOffline;
				}
				if (contactData.getAdminStatus() == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
					contactSectionId = KSectionOffline; //banned members are off line
				}
			} else {
				contactSectionId = KSectionBlocked;
			}

			ListIterator<BaseItemCreator> foundContactPlace = null;
			int foundContactSectionId = -1;
			AbstractList<BaseItemCreator> finderChildren = null;
			// First check if the contact exists as a child of a section
			// Run through the existing sections to find if the contact is located in one of them
			for (AdapterEntry entry : sections) {
				// When the loop breaks, finderChildren is left pointing at the section where the
				// contact was found, which the re-sort below relies on.
				finderChildren = entry.getChildren();
				if (finderChildren == null || finderChildren.size() == 0) {
					continue;
				}
				ListIterator<BaseItemCreator> iter = findCreatorIterator(finderChildren, contactData);
				// A match is signalled by an iterator that has a next element, and next() then
				// returns the matching creator.
				if (iter.hasNext()) {
					foundContactSectionId = entry.getGroup().getItemData().getId();
					foundContactPlace = iter;
					break;
				}
			}
			BaseItemCreator contactCreatorData;

			// We have the contact in one of the sections already
			if (foundContactPlace != null) {

				// The existing creator gets the fresh item data in both cases, so a contact that
				// moves keeps its creator object.
				contactCreatorData = foundContactPlace.next();
				contactCreatorData.setItemData(contactData);
				// Found in the correct section - update the itemData and return
				if (foundContactSectionId == contactSectionId) {
					if (finderChildren != null) {
						ContactItemCreatorNamesComparator comparator = new ContactItemCreatorNamesComparator();
						Collections.sort(finderChildren, comparator);
					}
					return true;
				}
				// Found in another section - remove it from there
				else {
					// Removing through the iterator takes the creator out of its old section; an
					// old section left empty is removed later by the caller.
					foundContactPlace.remove();
				}
			} else {
				// A new contact gets a new creator; its constructor already sets the item data, so
				// the following setItemData only sets the same data again.
				contactCreatorData = new ContactItemCreator(contactData);
				contactCreatorData.setItemData(contactData);
			}

			// Look for the section the contact belongs to
			AbstractList<BaseItemCreator> addContactChildren = findGroup(contactSectionId);
			int groupCaptionId;
			// Not found - have to create a new section
			if (addContactChildren == null) {

				// The caption defaults to online and switches only for the offline and blocked
				// ids.
				groupCaptionId = R.string.online;
				switch (contactSectionId) {
					case KSectionOffline:
						groupCaptionId = R.string.offline;
						break;
					case KSectionBlocked:
						groupCaptionId = R.string.blocked;
						break;
				}
				// Create a section for it
				AdapterEntry sectionToAdd = createSection(contactSectionId, R.layout.list_items_layout, groupCaptionId, null);
				addContactChildren = sectionToAdd.getChildren();
				
				// Expand or collapse the section based on the last stored section expand/collapse state of the list
				int insertPos = sections.size();
				sections.add(sectionToAdd);
				ExpandableListView listView = getExpandableListView();
				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				// The section is expanded when no state was saved for this section id, since the
				// default is true.
				if(prefs.getBoolean(LIST_SETTINGS_PREFIX + contactSectionId, true))
				{
					listView.expandGroup(insertPos);
					
				}
				else
				{
					listView.collapseGroup(insertPos);
				}

				// The base sortSections does nothing, so new sections stay at the end unless a
				// subclass reorders them.
				sortSections();
			}

			// The contact is appended and the whole section re-sorted, then the captions are
			// recounted since a section size changed.
			addContactChildren.add(contactCreatorData);

			ContactItemCreatorNamesComparator comparator = new ContactItemCreatorNamesComparator();
			Collections.sort(addContactChildren, comparator);
			updateSectionCaptions();
			return true;
		}
		return false;
	}
/**
 * When the list is constructed by group members, each member's data is fetched from the contacts list and provides his avatar and screen name, however
 * there are few additional prviliges that are not assigned to the contacts list and these are stored by the group controller for each group member.
 * These additional prviliges are:
 * 1.Extra prviliges for the managment and moderation of the group (ban,moderate etc);
 * 2.Whether the contact is the group owner
 * @param aContact
 * @param itemData
 */
	private void updateContactableItemDataAdminStatus(Contactable aContact,
			ContactableItemData itemData) {
		//Only group members have these addition prviliges as managed by the group controller
		if(aContact.isGroup() == false && mGroupId != INVALID_GROUP_ID && mGroupId != PERSONAL_GROUP_ID)
		{
			// The admin status is copied only when the group knows the contact; otherwise the item
			// keeps its current status until a later update.
			GroupController groupController = GroupController.getInstance();
			GroupContact groupContact = groupController.getGroupContact(mGroupId, -1L, aContact.getId());
			
			//If the group contact is null then this can mean that we in the process of updating the contacts, we will get the complete details soon
			if(groupContact != null)
			{
				itemData.setAdminStatus(groupContact.getAdminStatus());				
			}
			else
			{
				Log.w(TAG, "Contact wasn't found in group " + mGroupId + " for retrieving admin status.");
			}
			
			// Check if the contact is the owner of the group
			GroupData groupData = groupController.getGroup(mGroupId);
			// The owner flag is changed only when the group data is found, comparing the group's
			// owner id with the contact id.
			if(groupData != null)
			{
				if(groupData.getOwnerId() == aContact.getId())
				{
					itemData.setIsGroupOwner(true);
				}
				else
				{
					itemData.setIsGroupOwner(false);
				}
			}
				}
		
	}

	/**
	 * Builds a search key with the contact child type and removes the matching row; section
	 * cleanup and caption updates are left to the caller.
	 */
	protected boolean removeContact(ContactData aContact) {
		Log.d(TAG, "removeContact - " + aContact);

		boolean bResult = false;
		if (aContact != null) {
			ContactableItemData dataToSearch = new ContactableItemData(aContact);
			dataToSearch.setId(KChildTypeContact);
			bResult = removeContactable(dataToSearch);
		}
		return bResult;
	}

	/**
	 * Removes only the first matching row found across the sections and stops; returns false when
	 * nothing matched or the list is empty.
	 */
	protected boolean removeContactable(ContactableItemData aItemData) {
		Log.d(TAG, "removeContactable - " + aItemData);

		boolean bResult = false;
		AbstractList<AdapterEntry> sections = getAdapterGroups();

		if (aItemData != null && sections != null && sections.size() != 0) {
			AbstractList<BaseItemCreator> children = null;
			for (AdapterEntry entry : sections) {

				children = entry.getChildren();
				if (children != null && children.size() != 0) {
					ListIterator<BaseItemCreator> iter = findCreatorIterator(children, aItemData);
					if (iter.hasNext()) {
						// next() must come before remove() on a ListIterator, so the element is
						// advanced past before it is removed.
						iter.next();
						iter.remove();
						return true;
					}
				}
			}
		}
		return bResult;
	}

	@SuppressWarnings("unchecked")
	Vector<ContactItemData> getGroupContacts(GroupData aGroupData) {
		Log.d(TAG, "getGroupContacts - " + aGroupData);
		Vector<ContactItemData> result = null;

		if (aGroupData == null) {// means the view is for the personal contacts
			Vector<ContactData> privateContacts = ContactListController.getInstance().getPrivateContacts();

			if (privateContacts == null) {
				return null;
			}
			result = new Vector<ContactItemData>(privateContacts.size());

			Iterator<ContactData> i = privateContacts.iterator();

			while (i.hasNext()) {
				ContactData data = i.next();

				result.add(new ContactItemData(data, null));
			}

			// The vector returned by the controller is emptied once its contacts have been
			// wrapped.
			privateContacts.removeAllElements();
		} else {
			ContactListController contactController = ContactListController.getInstance();

			// Group members come from the GroupController and each one's contact details from the
			// contact list; members with no contact entry are logged and skipped, so the result
			// can be smaller than the group.
			Vector<GroupContact> gc = GroupController.getInstance().getGroupContacts(aGroupData.getId(), aGroupData.getBridgeId());

			int groupSize = (gc != null) ? gc.size() : 0;

			if (groupSize != 0) {
				result = new Vector<ContactItemData>(groupSize);

				Iterator<GroupContact> i = gc.iterator();

				while (i.hasNext()) {
					GroupContact groupContact = i.next();
					ContactData data = contactController.getContact(groupContact.getContactID());

					if (data == null) {
						Log.e(TAG, "getGroupContacts: Could not find contact data for group contact:" + groupContact.toString());
						continue;
					}

					ContactItemData contactItemData = new ContactItemData(data, groupContact);

					result.add(contactItemData);
				}
			}
		}
		return result;
	}

	/**
	 * Called after updateContact appends a new section; the base version keeps the order in which
	 * sections were added.
	 */
	protected void sortSections() {
		// Default implementation will not do anything - to be used by derived classes
	}

	/**
	 * Updates the section captions with the number of items in each section.
	 */
	protected void updateSectionCaptions() {

		AbstractList<AdapterEntry> listData = getAdapterGroups();
		AdapterEntry adapterEntry;
		String newCaption = null;

		// Each section header gets its base caption plus the child count, e.g. three offline
		// contacts give the offline caption followed by " (3)".
		for (int sectionPos = 0; sectionPos < listData.size(); ++sectionPos) {
			adapterEntry = listData.get(sectionPos);
			try {
				int id = adapterEntry.getGroup().getItemData().getId();

				int itemCount = adapterEntry.getChildren().size();
				TextViewGroupItemCreator headerData = (TextViewGroupItemCreator) adapterEntry.getGroup();
				newCaption = null;

				if (id == KSectionOnline) {
					newCaption = this.getString(R.string.online);
				} else if (id == KSectionOffline) {
					newCaption = this.getString(R.string.offline);
				} else if (id == KSectionBlocked) {
					newCaption = this.getString(R.string.blocked);
				}

				if (newCaption != null) {
					newCaption += (" (" + itemCount + ")");
					headerData.setCaption(newCaption);
				}
			} catch (Exception e) {
				// A header that is not a TextViewGroupItemCreator, or an entry with missing data,
				// is skipped so the other sections still get their captions.
				Log.w(TAG, "Error getting section ID.");
			}
		}
	}
}
