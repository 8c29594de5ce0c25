/*
 * Shows a single profile screen for a contact, a group or the signed-in user, and lets the user
 * replace their own avatar. onCreate picks the contactable from the intent's URI, from its extras
 * or, failing both, from the account, and builds the header views and the list adapter. onResume
 * starts observers, an avatar request and (for groups) a discovery search. Every callback funnels
 * into contactableUpdate, which rebuilds the header text and the list of ProfilePart rows on the
 * UI thread. onPause detaches the same observers, so the observers are only attached while the
 * screen is in the foreground.
 */
package com.norverex.android.gui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.gui.factory.DialogFactory;
import com.norverex.android.gui.factory.ImageFactory;
import com.norverex.android.gui.util.GuiUtility;
import com.norverex.android.gui.util.LocaleUtility;
import com.norverex.android.storage.ContactableCache;
import com.norverex.android.util.Generic;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.controller.AvatarController;
import com.norverex.core.controller.AvatarListener;
import com.norverex.core.controller.BridgeController;
import com.norverex.core.controller.ContactListController;
import com.norverex.core.controller.DiscoveryController;
import com.norverex.core.controller.DiscoveryControllerBase;
import com.norverex.core.controller.GroupController;
import com.norverex.core.controller.GroupListener;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.ContactableObserver;
import com.norverex.core.model.bridge.Bridge;
import com.norverex.core.model.bridge.BridgeType;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.contact.ContactExtendedProfile;
import com.norverex.core.model.contact.Location;
import com.norverex.core.model.group.GroupData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Date;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the avatar, contactable, group and discovery callback target for the profile it shows.
 * Callbacks are matched against mContactable by id and then marshalled onto the UI thread before
 * any view is touched.
 */
public class ContactProfileActivity
        extends ActivityBase
        implements AvatarListener, ContactableObserver, GroupListener, DiscoveryControllerBase.DiscoveryListener {
    private static final String TAG = ContactProfileActivity.class.getSimpleName();
    // Dialog IDs
    private static final int DIALOG_UPLOADING_AVATAR = 0;
    /**
     * The passed and failed dialog ids are shown by onActivityResult after a picked photo is
     * processed; onCreateDialog builds each one from its id.
     */
    private static final int DIALOG_UPLOADING_PASSED = 1;
    private static final int DIALOG_UPLOADING_FAILED = 2;
    /**
     * Request code for the image chooser started from the avatar click listener; onActivityResult
     * reacts to it only together with RESULT_OK.
     */
    protected static final int PHOTO_SELECTING_REQUEST_CODE = 0;
    /**
     * Requested avatar size, passed to AvatarController.getAvatar on every matching contactable
     * update.
     */
    private static final int AVATAR_SIZE = 150;

    /**
     * The profile being shown: a ContactData when isGroup() is false, otherwise a GroupData.
     * onCreate sets it, and onDiscoveryResults may replace it. The rendering code casts on
     * isGroup(), so the two must stay consistent.
     */
    private Contactable mContactable;
    /**
     * Set only when onCreate falls back to the account's own contact data. It hides the title,
     * selects the own-profile menu and makes menu actions use fresh account data.
     */
    private boolean mOwnProfile = false;

    TextView mTitle;
    TextView mDisplayName;
    TextView mOnlineStatus;
    ImageView mStatusIcon;
    TextView mStatusMessage;
    TextView mDeviceName;
    ImageView mDeviceIcon;
    ImageView mPremiumIcon;
    /**
     * Holds the rows under the header. onCreate seeds it, and contactableUpdate clears and refills
     * it.
     */
    private ProfileAdapter mAdapter;
    private ImageView mAvatarView;

    @Override
    public int getNorverexActivityAccessFlags() {
        return 4;
    }

    /**
     * Routes to the group or contact variant using isGroup(). A non-group is cast to ContactData
     * so its bridge id can be sent along. A null contactable only logs a warning, and nothing is
     * started.
     */
    public static void startActivity(Context context, Contactable contactable) {
        if (contactable != null) {
            if (contactable.isGroup()) {
                startActivityForGroup(context, contactable.getId());
            } else {
                ContactData contact = (ContactData) contactable;
                startActivityForContact(context, contact.getBridgeId(), contact.getId());
            }
        } else {
            Log.w(TAG, "startActivity - contactable is null");
        }
    }

    /**
     * onCreate uses these ids only when both BRIDGE_ID and CONTACT_ID are present. With only one
     * of them it falls back to the user's own profile.
     */
    public static void startActivityForContact(Context context, long bridgeId, long contactId) {
        Intent intent = new Intent(context, ContactProfileActivity.class);
        intent.putExtra("BRIDGE_ID", bridgeId);
        intent.putExtra("CONTACT_ID", contactId);
        context.startActivity(intent);
    }

    /**
     * onCreate reads GROUP_ID only when the contact keys are absent.
     */
    public static void startActivityForGroup(Context context, long groupId) {
        Intent intent = new Intent(context, ContactProfileActivity.class);
        intent.putExtra("GROUP_ID", groupId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A data URI takes priority over extras. Its last path segment becomes the name of a
        // temporary group with id -1. That id later suppresses observer registration and the
        // identifier row, and it triggers a discovery search by name in onResume.
        Uri data = getIntent().getData();
        if (data != null) {
            String groupName = data.getLastPathSegment();
            mContactable = new GroupData(-1L, groupName);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("BRIDGE_ID") && extras.containsKey("CONTACT_ID")) {
                    long bridgeId = extras.getLong("BRIDGE_ID");
                    long contactId = extras.getLong("CONTACT_ID");
                    // The live contact list is tried first, with the cache only as fallback. If
                    // both miss, mContactable stays null and the own-profile fallback below
                    // applies.
                    mContactable = ContactListController.getInstance().getContact(contactId, bridgeId);
                    if (mContactable == null) {
                        mContactable = ContactableCache.getInstance().findContact(contactId);
                    }
                } else if (extras.containsKey("GROUP_ID")) {
                    long groupId = extras.getLong("GROUP_ID");
                    mContactable = GroupController.getInstance().getGroup(groupId);
                    if (mContactable == null) {
                        mContactable = ContactableCache.getInstance().findGroup(groupId);
                    }
                }
            }

            // This fallback also runs when there were no extras at all. If the account has no
            // contact data either, mContactable is still null and the activity finishes below.
            if (mContactable == null) {
                // No valid id's passed in so fallback to our own ContactData
                Log.w(TAG, "Started without contactable in extras. Using own.");
                mContactable = MyAccountController.getInstance().getContactData();
                mOwnProfile = true; // Indicate that we're showing ourselves (and not a contact!)
            }
        }

        if (mContactable != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View propertiesLayout = inflater.inflate(R.layout.contact_profile, null);

            // Find all of the interesting views.
            mAvatarView = (ImageView) propertiesLayout.findViewById(R.id.Avatar);
            mDisplayName = (TextView) propertiesLayout.findViewById(R.id.DisplayName);
            mStatusMessage = (TextView) propertiesLayout.findViewById(R.id.StatusMsg);
            mDeviceName = (TextView) propertiesLayout.findViewById(R.id.Device);
            mOnlineStatus = (TextView) propertiesLayout.findViewById(R.id.OnlineStatus);
            mDeviceIcon = (ImageView) propertiesLayout.findViewById(R.id.DeviceIcon);
            mStatusIcon = (ImageView) propertiesLayout.findViewById(R.id.StatusIcon);
            mPremiumIcon = (ImageView) propertiesLayout.findViewById(R.id.PremiumIcon);

            // The avatar becomes editable whenever the shown id equals the account id, whether the
            // screen was opened for self explicitly or through the fallback. Tapping it opens a
            // system chooser for any image type.
            if (mContactable.getId() == MyAccountController.getInstance().getId()) {
                TextView editAvatarText = (TextView) propertiesLayout.findViewById(R.id.editAvatar);
                editAvatarText.setVisibility(View.VISIBLE);
                mAvatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, null), PHOTO_SELECTING_REQUEST_CODE);
                    }
                });
            }

            // The adapter is attached before any rows exist. Rows added later become visible once
            // notifyDataSetChanged is called or the list is first laid out.
            ListView listViewProfile = (ListView) propertiesLayout.findViewById(R.id.ListViewProfile);
            mAdapter = new ProfileAdapter();
            listViewProfile.setAdapter(mAdapter);

            mTitle = (TextView) propertiesLayout.findViewById(android.R.id.title);
            if (mOwnProfile) {
                mTitle.setVisibility(View.GONE);
            }

            // Marking these text views selected lets them scroll as a marquee when their layout
            // uses marquee ellipsizing. Without selection, such text stays static and truncated.
            mStatusMessage.setSelected(true);
            mDisplayName.setSelected(true);
            mDeviceName.setSelected(true);
            mOnlineStatus.setSelected(true);

            // These initial rows give a first view before contactableUpdate runs in onResume. That
            // method clears and refills the same adapter, so nothing here is shown twice.
            if (!mContactable.isGroup()) {
                ContactData contactData = (ContactData) mContactable;

                // Set the device type icons and names based on the state of bridging.
                if (!mContactable.isBridgedContact()) {
                    setNorverexDeviceAttributes(mDeviceName, mDeviceIcon, contactData.getDeviceType());
                    ProfilePart idPart = new ProfilePart(getString(R.string.identifier), String.valueOf(mContactable.getId()));
                    mAdapter.addItem(idPart);
                } else {
                    setBridgeServiceAttributes(mDeviceName, mDeviceIcon, contactData.getBridge());

                    if (contactData.getUsername() != null) {
                        ProfilePart part = new ProfilePart(getString(R.string.username), contactData.getUsername());
                        mAdapter.addItem(part);
                    }
                }
            }

            // The layout is installed only when a contactable was found. Otherwise the activity
            // finishes without content, and onResume must not rely on these views in that case.
            setContentView(propertiesLayout);
        } else {
            finish();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called each time the menu is about to show, so the menu is cleared and re-inflated to
        // reflect the current personal, blocked and joined state. For a contact the menu is
        // inflated in full, and one item of each pair is removed. For example, a personal,
        // unblocked contact keeps delete and block but loses add and unblock.
        menu.clear();
        // Create menu:
        MenuInflater inflater = getMenuInflater();
        if (inflater == null) {
            return false;
        } else if (mOwnProfile) {
            inflater.inflate(R.menu.menu_contactable_own_profile, menu);
            return true;
        } else {
            if (mContactable != null) {
                if (!mContactable.isGroup()) {
                    ContactData contact = (ContactData) mContactable;
                    ContactData me = MyAccountController.getInstance().getContactData();
                    // A contact equal to the account gets no menu items but still returns true, so
                    // an empty menu is prepared rather than none.
                    boolean isMe = (me != null) && me.equals(contact);
                    if (!isMe) {
                        inflater.inflate(R.menu.menu_contactable_contact_profile, menu);
                        if (contact.isPersonalContact()) {
                            menu.removeItem(R.id.menu_contact_add);
                        } else {
                            menu.removeItem(R.id.menu_contact_delete);
                        }
                        if (contact.isBlocked()) {
                            menu.removeItem(R.id.menu_contact_block);
                        } else {
                            menu.removeItem(R.id.menu_contact_unblock);
                        }
                    }
                    return true;
                } else if (mContactable.isGroup()) {
                    // The group counts as joined when GroupController knows its id. Joined groups
                    // lose the join item, and unknown ones lose the leave item.
                    GroupData group = GroupController.getInstance().getGroup(mContactable.getId());
                    inflater.inflate(R.menu.menu_contactable_group_profile, menu);
                    if (group != null) {
                        menu.removeItem(R.id.menu_join_group);
                    } else {
                        menu.removeItem(R.id.menu_leave_group);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Contactable contactable = mContactable;
        if (mOwnProfile) {
            contactable = MyAccountController.getInstance().getContactData();
        }
        boolean result = GuiUtility.handleMenuItemSelected(this, item, contactable, null, mUiHandler);

        if (!result) {
            result = super.onMenuItemSelected(featureId, item);
        }

        return result;
    }

    /**
     * Register the listener on resume.
     */
    @Override
    protected void onResume() {
        // Shows the default drawable for this contactable, centered, as a placeholder. Avatar
        // callbacks later swap in the real image with FIT_CENTER.
        mAvatarView.setImageResource(ImageFactory.getContactableDrawableId(mContactable));
        mAvatarView.setScaleType(ImageView.ScaleType.CENTER);
        // Renders immediately from the data already in hand, before any observer or request below
        // can deliver fresher data.
        contactableUpdate(mContactable);

        if (!mContactable.isGroup()) {
            ContactData contactData = (ContactData) mContactable;
            ContactListController.getInstance().addContactObserver(contactData, this);

            if (!mContactable.isBridgedContact()) {
                ContactData me = MyAccountController.getInstance().getContactData();
                // Avoid requesting our own extended profile
                if ((me == null) || (mContactable.getId() != me.getId()) || (contactData.getBridgeId() != -1)) {
                    ContactListController.getInstance().requestExtendedProfile(mContactable.getId());
                }
            }
        } else {
            // A temporary group (id -1) gets no observers because GroupController has nothing to
            // track under that id. The discovery search below still runs for every group, and its
            // result arrives in onDiscoveryResults.
            if (mContactable.getId() != -1) {
                GroupData groupData = (GroupData) mContactable;
                GroupController groupController = GroupController.getInstance();
                groupController.addGroupObserver(groupData.getId(), this);
                groupController.addGroupListener(this);
            }
            DiscoveryController.getInstance().searchGroup(mContactable.getDisplayName(), this);
        }

        super.onResume();
    }

    /**
     * Remove the listener on pause.
     */
    @Override
    protected void onPause() {

        // Mirrors onResume: the contact observer, or the group observer and listener, are removed
        // so no callbacks reach the paused screen.
        if (!mContactable.isGroup()) {
            ContactData contactData = (ContactData) mContactable;
            ContactListController.getInstance().removeContactObserver(contactData, this);
        } else {
            GroupData groupData = (GroupData) mContactable;
            GroupController.getInstance().removeGroupObserver(groupData.getId(), this);
            GroupController.getInstance().removeGroupListener(this);
        }

        super.onPause();
    }

    /**
     * Produces text like the localized "via" followed by a space and the bridge type's name. The
     * type id is read from the current contactable's own bridge.
     */
    private void setBridgeServiceAttributes(TextView deviceName, ImageView deviceIcon, Bridge bridge) {
        // Look up the bridge name via the bridge type of the contact's bridge.
        BridgeType bridgeType = BridgeController.getInstance()
                .getSupportedBridgeType(((ContactData) mContactable).getBridge().getBridgeTypeId());
        deviceName.setText(getString(R.string.via) + " " + bridgeType.getName());
    }

    /**
     * Maps the numeric device type to a localized string resource; any unlisted value falls back
     * to the app name. The result is then prefixed with the "on" string and a space. For example,
     * type 7 picks R.string.android and ends as that "on" text, a space, then that string.
     */
    private void setNorverexDeviceAttributes(TextView deviceName, ImageView deviceIcon, int deviceType) {
        if (deviceType == 2) {
            deviceName.setText(R.string.pc);
        } else if (deviceType == 4) {
            deviceName.setText(R.string.mac);
        } else if (deviceType == 3) {
            deviceName.setText(R.string.mobile);
        } else if (deviceType == 5) {
            deviceName.setText(R.string.iphone);
        } else if (deviceType == 1) {
            deviceName.setText(R.string.bot);
        } else if (deviceType == 6) {
            deviceName.setText(R.string.ipad);
        } else if (deviceType == 7) {
            deviceName.setText(R.string.android);
        } else {
            deviceName.setText(R.string.app_name);
        }
        deviceName.setText(getString(R.string.on) + " " + deviceName.getText());
    }

    /**
     * Invisible is deliberately shown as offline. Only away and busy get a presence icon; online,
     * offline and invisible clear it. Any status not listed leaves both views as they were.
     */
    private void setStatusAttributes(TextView text, ImageView icon, OnlineConstants.OnlineStatus onlineStatus) {
        if (onlineStatus == OnlineConstants.STATUS_ONLINE) {
            text.setText(R.string.online);
            icon.setBackgroundDrawable(null);
        } else if (onlineStatus == OnlineConstants.STATUS_AWAY) {
            text.setText(R.string.away);
            icon.setBackgroundResource(R.drawable.presence_away);
        } else if (onlineStatus == OnlineConstants.STATUS_BUSY) {
            text.setText(R.string.busy);
            icon.setBackgroundResource(R.drawable.presence_busy);
        } else if (onlineStatus == OnlineConstants.STATUS_OFFLINE) {
            text.setText(R.string.offline);
            icon.setBackgroundDrawable(null);
        } else if (onlineStatus == OnlineConstants.STATUS_INVISIBLE) {
            text.setText(R.string.offline);
            icon.setBackgroundDrawable(null);
        }
    }

    /************************************************************************************
     * AvatarListener
     ************************************************************************************/
    @Override
    public void onAvatarUpdate(final byte[] avatarData, long contactId, String bridgeUsername, long bridgeId, boolean isGroup) {
        // Null or empty data is ignored, so the placeholder or a cached image stays. The bitmap is
        // decoded on the calling thread, and only the view update is posted to the UI thread.
        Log.d(TAG, "Received avatar data from controller.");
        if ((avatarData != null) && (avatarData.length != 0)) {
            ByteArrayInputStream bais = new ByteArrayInputStream(avatarData);
            final BitmapDrawable avatarBitmap = new BitmapDrawable(bais);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAvatarView.setImageDrawable(avatarBitmap);
                    mAvatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    mAvatarView.invalidate();
                }
            });
        }
    }

    /************************************************************************************
     * ContactableObserver
     ************************************************************************************/
    @Override
    public void contactableUpdate(final Contactable contactable) {
        // Updates for any other id are ignored. Both the avatar request and the redraw below use
        // mContactable rather than the argument, except where the argument is cast for
        // contact-only or group-only data.
        if (contactable.getId() == this.mContactable.getId()) {
            // Grab the avatar bytes for this contactable
            if (NorverexApplication.getInstance(this).isAvatarSupported() ||
                    (mContactable == MyAccountController.getInstance().getContactData())) {
                AvatarController.getInstance().getAvatar(mContactable, AVATAR_SIZE, this);
            }
            // All view work runs on the UI thread, so this method can be called from controller
            // threads and from onResume alike.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Update common attributes
                    mDisplayName.setText(ContactProfileActivity.this.mContactable.getDisplayName());

                    if (!ContactProfileActivity.this.mContactable.isGroup()) {
                        ContactData contactData = (ContactData) contactable;

                        // The device line set here is replaced below by
                        // setNorverexDeviceAttributes or setBridgeServiceAttributes on every path.
                        mTitle.setText(R.string.contact_profile);
                        mDeviceName.setText(getString(R.string.on) + contactData.getDeviceType());
                        setStatusAttributes(mOnlineStatus, mStatusIcon, ContactProfileActivity.this.mContactable.getOnlineStatus());

                        // An empty or missing status falls back to an italic "no status message"
                        // line spanning the whole text.
                        if (ContactProfileActivity.this.mContactable.getStatusString() != null && ContactProfileActivity.this.mContactable.getStatusString().length() != 0) {
                            mStatusMessage.setText(ContactProfileActivity.this.mContactable.getStatusString());
                        } else {
                            SpannableString status = new SpannableString(getString(R.string.no_status_message));
                            status.setSpan(new StyleSpan(Typeface.ITALIC), 0, status.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mStatusMessage.setText(status);
                        }

                        if (!ContactProfileActivity.this.mContactable.isBridgedContact()) {
                            // Process Norverex contact profile
                            ContactExtendedProfile profile = contactData.getExtendedProfile();
                            setNorverexDeviceAttributes(mDeviceName, mDeviceIcon, contactData.getDeviceType());

                            // Without an extended profile the adapter is left untouched, so the
                            // rows seeded in onCreate stay visible until a profile arrives through
                            // this observer.
                            if (profile != null) {
                                mAdapter.clear();

                                ProfilePart idPart = new ProfilePart(getString(R.string.identifier), String.valueOf(ContactProfileActivity.this.mContactable.getId()));
                                mAdapter.addItem(idPart);

                                // Joins first, middle and surname with single spaces, skipping
                                // null parts. For example, only a first name and a surname give
                                // "first surname", and all three null add no name row.
                                String name = null;
                                if (profile.getFirstName() != null) {
                                    name = profile.getFirstName();
                                }
                                if (profile.getMiddleName() != null) {
                                    if (name != null) {
                                        name += " ";
                                        name += profile.getMiddleName();
                                    } else {
                                        name = profile.getMiddleName();
                                    }
                                }
                                if (profile.getSurname() != null) {
                                    if (name != null) {
                                        name += " ";
                                        name += profile.getSurname();
                                    } else {
                                        name = profile.getSurname();
                                    }
                                }
                                if (name != null) {
                                    ProfilePart part = new ProfilePart(getString(R.string.name), name);
                                    mAdapter.addItem(part);
                                }

                                String sex = null;
                                // Only codes 1 and 2 map to a gender string. Any other value adds
                                // no row.
                                switch (profile.getSex()) {
                                    case 1:
                                        sex = getString(R.string.male);
                                        break;
                                    case 2:
                                        sex = getString(R.string.female);
                                        break;
                                }
                                if (sex != null) {
                                    ProfilePart part = new ProfilePart(getString(R.string.gender), sex);
                                    mAdapter.addItem(part);
                                }

                                String relStatus = null;
                                // Codes 1 to 6 each map to a status string. Any other value,
                                // including 0, adds no row.
                                switch (profile.getRelationshipStatus()) {
                                    case 1:
                                        relStatus = getString(R.string.single);
                                        break;
                                    case 2:
                                        relStatus = getString(R.string.in_relationship);
                                        break;
                                    case 3:
                                        relStatus = getString(R.string.engaged);
                                        break;
                                    case 4:
                                        relStatus = getString(R.string.married);
                                        break;
                                    case 5:
                                        relStatus = getString(R.string.its_complicated);
                                        break;
                                    case 6:
                                        relStatus = getString(R.string.in_open_relationship);
                                        break;
                                }
                                if (relStatus != null) {
                                    ProfilePart part = new ProfilePart(getString(R.string.relationship_status), relStatus);
                                    mAdapter.addItem(part);
                                }

                                // Each set bit adds a line, in a fixed order: 2, 1, 8, then 4. For
                                // example, a value of 6 (bits 2 and 4) yields the dating string, a
                                // newline, then the relationship string. A value of 0 adds no row.
                                String after = null;
                                if ((profile.getAfter() & 2) > 0) {
                                    after = getString(R.string.dating);
                                }
                                if ((profile.getAfter() & 1) > 0) {
                                    if (after != null) {
                                        after += "\n";
                                        after += getString(R.string.friendship);
                                    } else {
                                        after = getString(R.string.friendship);
                                    }
                                }
                                if ((profile.getAfter() & 8) > 0) {
                                    if (after != null) {
                                        after += "\n";
                                        after += getString(R.string.networking);
                                    } else {
                                        after = getString(R.string.networking);
                                    }
                                }
                                if ((profile.getAfter() & 4) > 0) {
                                    if (after != null) {
                                        after += "\n";
                                        after += getString(R.string.relationship);
                                    } else {
                                        after = getString(R.string.relationship);
                                    }
                                }
                                if (after != null) {
                                    ProfilePart part = new ProfilePart(getString(R.string.looking_for), after);
                                    mAdapter.addItem(part);
                                }

                                // Skip showing the combined DoB/age if it isn't actually known
                                if ((profile.getDobDay() != -2) &&
                                        (profile.getDobMonth() != -2) && (profile.getDobYear() != -2)) {
                                    // The deprecated Date constructor takes the year minus 1900
                                    // and a zero-based month, which is why 1900 and 1 are
                                    // subtracted from the profile values.
                                    Date dobDate = new Date(profile.getDobYear() - 1900, profile.getDobMonth() - 1, profile.getDobDay());
                                    int dobFlag = profile.getDateOfBirthFlag();

                                    // Flag bit 2 suppresses the date row entirely. Bit 1 switches
                                    // it to day and month only, with no year. With neither bit
                                    // set, the full date is shown in the locale's short date
                                    // format.
                                    if ((dobFlag & 2) <= 0) {
                                        String dob = null;
                                        if ((dobFlag & 1) > 0) {
                                            char[] dateFormat = DateFormat.getDateFormatOrder(getApplicationContext());

                                            // If Date is first in the format, then we need DDMM. Otherwise MMDD.
                                            // Note: multiple elements could exist, so stop on first hit.
                                            // Note: If neither is found, will default to DD/MM.
                                            boolean monthFirst = false;
                                            // The first 'd' or 'M' in the locale's order decides
                                            // the layout. For example, an order of M, d, y sets
                                            // monthFirst, so day 5 of month 9 becomes "09" + sep +
                                            // "05".
                                            for (int i = 0; i < dateFormat.length; i++) {
                                                if ((dateFormat[i] == 'd') || (dateFormat[i] == 'D')) {
                                                    monthFirst = false;
                                                    break;
                                                } else if ((dateFormat[i] == 'm') || (dateFormat[i] == 'M')) {
                                                    monthFirst = true;
                                                    break;
                                                }
                                            }

                                            String separator = getDateSeparator();
                                            if (separator == null) {
                                                separator = "/";
                                            }
                                            // getDate and getMonth come from the same deprecated
                                            // Date API. The month is zero-based, hence the +1, and
                                            // single digits are padded to two.
                                            String date = String.valueOf(dobDate.getDate());
                                            String month = String.valueOf(dobDate.getMonth() + 1);
                                            if (date.length() == 1) {
                                                date = "0" + date;
                                            }
                                            if (month.length() == 1) {
                                                month = "0" + month;
                                            }
                                            if (monthFirst) {
                                                dob = month + separator + date;
                                            } else {
                                                dob = date + separator + month;
                                            }
                                        } else {
                                            dob = DateFormat.getDateFormat(getApplicationContext()).format(dobDate);
                                        }

                                        if (dob != null) {
                                            ProfilePart part = new ProfilePart(getString(R.string.dob), dob);
                                            mAdapter.addItem(part);
                                        }
                                    }

                                    // If there is a date of birth, then is there an age to show?
                                    if ((dobFlag & 1) <= 0) {
                                        // The elapsed time since birth is turned into a Date
                                        // counted from the Unix epoch. Its getYear() is years
                                        // since 1900, so subtracting 70 gives whole years elapsed.
                                        // For example, a span of just over 30 years gives a
                                        // getYear of 100, and 100 - 70 = 30.
                                        long ageMillis = System.currentTimeMillis() - dobDate.getTime();
                                        int realAge = (new Date(ageMillis)).getYear() - 70;   // Account for unix.epoch
                                        ProfilePart part = new ProfilePart(getString(R.string.age), String.valueOf(realAge));
                                        mAdapter.addItem(part);
                                    }
                                }

                                if ((profile.getAbout() != null) && (profile.getAbout().length() != 0)) {
                                    ProfilePart part = new ProfilePart(getString(R.string.about_me), profile.getAbout());
                                    mAdapter.addItem(part);
                                }

                                int langId = profile.getSpokenLanguage();
                                // -2 marks an unset language. An id that LocaleUtility cannot
                                // resolve also adds no row.
                                if (langId != -2) {
                                    LocaleUtility.Language language = LocaleUtility.getInstance(getResources()).getLanguage(langId);
                                    if (language != null) {
                                        ProfilePart langPart = new ProfilePart(getString(R.string.language), language.getLanguageName());
                                        mAdapter.addItem(langPart);
                                    }
                                }

                                Location loc = profile.getHomeLocation();
                                if (loc != null) {
                                    String country = loc.getCountry();
                                    String area = loc.getArea();
                                    double lon = loc.getLon();
                                    double lat = loc.getLat();

                                    String hometown = "";
                                    // Empty area and country strings are normalised to null so the
                                    // joins below treat them like absent values.
                                    if ((area != null) && (area.length() == 0)) {
                                        area = null;
                                    }
                                    if ((country != null) && (country.length() == 0)) {
                                        country = null;
                                    }

                                    // Builds "area, country". The comma is added first, and the
                                    // area is prepended only if both parts exist. The country code
                                    // is shown by its localized name when LocaleUtility knows it,
                                    // or as the raw code otherwise. For example, area only gives
                                    // just the area, and country only gives just its name.
                                    if ((country != null) && (area != null)) {
                                        hometown += ", ";
                                    }
                                    if (area != null) {
                                        hometown = area + hometown;
                                    }
                                    if (country != null) {
                                        LocaleUtility locUtil = LocaleUtility.getInstance(getResources());
                                        String countryName = locUtil.getCountryName(country);
                                        if (countryName != null) {
                                            hometown += countryName;
                                        } else {
                                            hometown += country;
                                        }
                                    }

                                    // Display lon/lat only if it exists and if the area is null.
                                    // Otherwise don't show it (avoids cluttering screen).
                                    if ((lon != 1000) && (lat != 1000) && (area == null)) {
                                        if (hometown != "") {
                                            hometown += "  ";
                                        }
                                        // Round it off to 3 decimal places.
                                        lon = ((int) (lon * 1000)) / 1000.0;
                                        lat = ((int) (lat * 1000)) / 1000.0;
                                        hometown += "(Lon: " + lon + ", Lat: " + lat + ")";
                                    }

                                    if (hometown != "") {
                                        ProfilePart part = new ProfilePart(getString(R.string.hometown), hometown);
                                        mAdapter.addItem(part);
                                    }
                                }

                                String tagLine = null;
                                String[] tags = profile.getTags();
                                if (tags != null) {
                                    // Only the first tag is checked for emptiness. Once it is
                                    // non-empty, every tag (empty ones included) is joined with
                                    // newlines.
                                    if ((tags.length != 0) && (tags[0].length() != 0)) {
                                        // Display only if the first tag isn't empty.
                                        for (int i = 0; i < tags.length; i++) {
                                            if (tagLine == null) {
                                                tagLine = "";
                                            } else {
                                                tagLine += "\n";
                                            }
                                            tagLine += tags[i];
                                        }
                                    }
                                    if (tagLine != null) {
                                        ProfilePart part = new ProfilePart(getString(R.string.tags), tagLine);
                                        mAdapter.addItem(part);
                                    }
                                }

                                String urlLine = null;
                                String[] urls = profile.getUrls();
                                if (urls != null) {
                                    // The same rule as for tags applies: the first URL gates the
                                    // row, and all URLs are then joined one per line. The adapter
                                    // later linkifies web URLs in this content.
                                    if ((urls.length != 0) && (urls[0].length() != 0)) {
                                        // Display only if the first url isn't empty.
                                        for (int i = 0; i < urls.length; i++) {
                                            if (urlLine == null) {
                                                urlLine = "";
                                            } else {
                                                urlLine += "\n";
                                            }
                                            urlLine += urls[i];
                                        }
                                    }
                                    if (urlLine != null) {
                                        ProfilePart part = new ProfilePart(getString(R.string.websites), urlLine);
                                        mAdapter.addItem(part);
                                    }
                                }

                                // The adapter does not notify on its own, so this call is what
                                // makes the rebuilt rows visible.
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // Process bridged contact profile
                            setBridgeServiceAttributes(mDeviceName, mDeviceIcon, contactData.getBridge());

                            // Bridged contacts show only a username row. The list is cleared first
                            // so earlier rows do not linger.
                            mAdapter.clear();
                            if (contactData.getUsername() != null) {
                                ProfilePart part = new ProfilePart(getString(R.string.username), contactData.getUsername());
                                mAdapter.addItem(part);
                            }
                        }
                    } else if (contactable.isGroup()) {
                        GroupData group = (GroupData) contactable;

                        // The header fields are reused for group data: the status line holds the
                        // description, the device line holds the language, and the online status
                        // line holds the member count.
                        mTitle.setText(R.string.group_profile);

                        GroupData groupData = (GroupData) ContactProfileActivity.this.mContactable;
                        if ((groupData.getDescription() != null) && groupData.getDescription().length() != 0) {
                            mStatusMessage.setText(groupData.getDescription());
                        } else {
                            mStatusMessage.setText(getString(R.string.group_chat));
                        }

                        LocaleUtility localeUtil = LocaleUtility.getInstance(getResources());
                        LocaleUtility.Language lang = localeUtil.getLanguage(groupData.getLanguageId());
                        if (lang != null) {
                            mDeviceName.setText(lang.getLanguageName());
                        } else {
                            mDeviceName.setText(getString(R.string.lang_not_set));
                        }

                        // Set member count
                        if (groupData.getMemberCount() < 0) {
                            mOnlineStatus.setText("");
                        } else {
                            mOnlineStatus.setText(String.format(getString(R.string.x_members), groupData.getMemberCount()));
                        }

                        // Set premium content indicator
                        if (groupData.isPremium()) {
                            mPremiumIcon.setBackgroundResource(R.drawable.prem_on);
                        } else {
                            mPremiumIcon.setBackgroundDrawable(null);
                        }

                        mAdapter.clear();

                        // If it's a temporary group, do not display id
                        if (ContactProfileActivity.this.mContactable.getId() != -1) {
                            ProfilePart idPart = new ProfilePart(getString(R.string.identifier), String.valueOf(group.getId()));
                            mAdapter.addItem(idPart);
                        }

                        String longDesc = group.getLongDescription();
                        if (longDesc != null) {
                            ProfilePart part = new ProfilePart(getString(R.string.description), longDesc);
                            mAdapter.addItem(part);
                        }

                        // Category ids that Generic cannot name are skipped, and the rest are
                        // joined one per line. If none resolve, no row is added.
                        Vector<Integer> categories = group.getCategories();
                        if ((categories != null) && (categories.size() > 0)) {
                            String categoriesString = "";
                            for (int i = 0; i < categories.size(); i++) {
                                int categoryId = categories.elementAt(i);
                                String categoryName = Generic.getCategoryName(categoryId, getResources());
                                if (categoryName != null) {
                                    if (categoriesString.length() > 0) {
                                        categoriesString += "\n";
                                    }
                                    categoriesString += categoryName;
                                }
                            }
                            if ((categoriesString != null) && (categoriesString.length() > 0)) {
                                ProfilePart part = new ProfilePart(getString(R.string.categories), String.valueOf(categoriesString));
                                mAdapter.addItem(part);
                            }
                        }

                        // Debug builds add extra raw rows whose headers start with "-". The owner
                        // and icon rows appear only when their ids are not -1.
                        if (NorverexApplication.DEBUG_BUILD) {
                            Location loc = group.getLocation();
                            if ((loc != null) && (loc.hasGeographicCoordinates())) {
                                String location = loc.getLat() + ", " + loc.getLon();
                                ProfilePart part = new ProfilePart("-Coords", location);
                                mAdapter.addItem(part);
                            }

                            long owner = group.getOwnerId();
                            if (owner != -1) {
                                ProfilePart part = new ProfilePart("-Owner", String.valueOf(owner));
                                mAdapter.addItem(part);
                            }

                            long icon = group.getIconId();
                            if (icon != -1) {
                                ProfilePart part = new ProfilePart("-Icon", String.valueOf(icon));
                                mAdapter.addItem(part);
                            }

                            boolean adult = group.isAdult();
                            ProfilePart part = new ProfilePart("-Adult", String.valueOf(adult));
                            mAdapter.addItem(part);

                            boolean mature = group.isMature();
                            ProfilePart part1 = new ProfilePart("-Mature", String.valueOf(mature));
                            mAdapter.addItem(part1);

                            Vector<String> tags = group.getTags();
                            if ((tags != null) && (tags.size() > 0)) {
                                String tagString = "";
                                for (int i = 0; i < tags.size(); i++) {
                                    // Separate the tags with new lines.
                                    if (i > 0) {
                                        tagString += "\n";
                                    }
                                    tagString += tags.elementAt(i).toString();
                                }
                                ProfilePart part2 = new ProfilePart("-Tags", String.valueOf(tagString));
                                mAdapter.addItem(part2);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                    // Links are re-applied after every update because setText above replaces the
                    // status text. Group links are then added on top of the standard web, email,
                    // phone and map links.
                    Linkify.addLinks(mStatusMessage, Linkify.ALL);
                    Generic.addGroupLinks(mStatusMessage, getApplicationContext());
                }
            });
        }
    }

    public String getDateSeparator() {
        // Formats the current date in the locale's short format and returns the first character
        // that is not a letter, digit or underscore. For example, digits split by dots give ".".
        // If none is found it returns null, and the caller then uses "/".
        String dateString = DateFormat.getDateFormat(getApplicationContext()).format(new java.util.Date());
        Pattern pattern = Pattern.compile("[^\\w]");
        Matcher matcher = pattern.matcher(dateString);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return null;
    }

    @Override
    public void onAvatarCacheHit(final Object avatar, long userId, String bridgeUsername, long bridgeId, boolean isGroup) {
        // The cached avatar is cast to Drawable and applied on the UI thread. A null avatar leaves
        // the current image.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (avatar != null) {
                    Log.w(TAG, "Cache hit");
                    mAvatarView.setImageDrawable((Drawable) avatar);
                    mAvatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    mAvatarView.invalidate();
                }
            }
        });
    }

    /************************************************************************************
     * GroupListener
     ************************************************************************************/
    @Override
    public void groupUpdated(GroupData aGroup) {
    }

    @Override
    public void groupReceived(GroupData group) {
        // Not required
    }

    @Override
    public void groupRemoved(GroupData group) {
        // Not required
    }

    @Override
    public void groupSubscribeFailed(String groupName, int statusCode) {

    }

    @Override
    public void allGroupsRemoved() {
        // Do nothing
    }

    @Override
    public void protectedGroupJoined(final String groupName) {
        // Shows the join-group dialog for the named group on the UI thread through the shared UI
        // handler.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = DialogFactory.createJoinGroupDialog(ContactProfileActivity.this, true, true, groupName);
                mUiHandler.showCustomDialogue(dialog);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the photo request is handled. A result without a URI shows
        // no dialog at all.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PHOTO_SELECTING_REQUEST_CODE: {
                    Uri uri = null;
                    if (data != null) {
                        uri = data.getData();
                    }

                    if (uri != null) {
                        // A real file path from Generic is preferred. Otherwise the URI's own path
                        // is used as a file path, which only works when the URI points to a file.
                        String filePath = Generic.getRealPathFromURI(uri, this);
                        // Fall back to the URI path if no real path was found
                        File file = null;
                        if (filePath != null) {
                            file = new File(filePath);
                        } else {
                            Log.w(TAG, "Attempting to use URI path '" + uri.getPath() + "' as file path.");
                            file = new File(uri.getPath());
                        }

                        boolean passed = false;
                        if (file != null) {
                            // The image is loaded through ImageFactory with 300 x 300 passed as
                            // the size. It is then compressed to JPEG at quality 75 and handed to
                            // AvatarController. The passed dialog reflects only that this hand-off
                            // happened, and a null bitmap leads to the failed dialog.
                            Bitmap scaledImage = ImageFactory.getBitmapImage(file, 300, 300);
                            if (scaledImage != null) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                scaledImage.compress(Bitmap.CompressFormat.JPEG, 75, baos);
                                AvatarController.getInstance().setPersonalAvatar(baos.toByteArray());
                                passed = true;
                            }
                        }
                        if (passed) {
                            showDialog(DIALOG_UPLOADING_PASSED);
                        } else {
                            showDialog(DIALOG_UPLOADING_FAILED);
                        }
                    }
                    break;
                }
            }

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
            case DIALOG_UPLOADING_AVATAR: {
                builder.setTitle(R.string.Uploading);
                builder.setMessage(getString(R.string.Uploading) + " ... ");
                builder.setCancelable(false);
                dialog = builder.create();
                break;
            }
            case DIALOG_UPLOADING_PASSED: {
                builder.setTitle(R.string.avatar_upload);
                builder.setMessage(R.string.avatar_upload_complete);
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_UPLOADING_FAILED: {
                builder.setTitle(R.string.avatar_upload);
                builder.setMessage(R.string.avatar_upload_failed);
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /************************************************************************************
     * DiscoveryListener
     ************************************************************************************/

    @Override
    public void onDiscoveryResults(Vector results, int matches) {
        // Only the first result is used. It replaces mContactable, and because contactableUpdate
        // is then called with mContactable itself, the id check always passes and the group is
        // re-rendered. An empty result leaves the temporary group as it is.
        if (results.size() > 0) {
            mContactable = (Contactable) results.elementAt(0);
            contactableUpdate(mContactable);
        }
    }

    /************************************************************************************
     * Private Class
     ************************************************************************************/
    /**
     * A container describing a section of a profile.
     */
    private class ProfilePart {
        private final String mHeader;
        private final String mContent;

        public ProfilePart(String header, String content) {
            super();
            mHeader = header;
            mContent = content;
        }

        public String getHeader() {
            return mHeader != null ? mHeader : "";
        }

        public String getContent() {
            return mContent != null ? mContent : "";
        }
    }

    /**
     * An adapter for the contact profile list.
     */
    private class ProfileAdapter extends BaseAdapter {
        private final LinkedList<ProfilePart> mList;

        public ProfileAdapter() {
            super();
            mList = new LinkedList<ProfilePart>();
        }


        /**
         * Clears all ProfileParts from the list
         */
        public void clear() {
            mList.clear();
        }


        /**
         * Adds the specified ProfilePart to the adapter
         * @param part the part to add
         */
        public void addItem(ProfilePart part) {
            mList.add(part);
        }


        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return mList.size();
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across a clear and refill.
            return position;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused when offered and inflated only otherwise. Both text
            // views are rewritten every time, so no stale text survives recycling.
            View vi = convertView;
            if (vi == null) {
                vi = getLayoutInflater().inflate(R.layout.profile_list_part, null);
            }
            TextView header = (TextView) vi.findViewById(R.id.profile_list_part_header);
            TextView content = (TextView) vi.findViewById(R.id.profile_list_part_content);
            header.setText(mList.get(position).getHeader());
            content.setText(mList.get(position).getContent());
            // Only web URLs and group links are linkified in row content, so the websites row
            // becomes clickable.
            Linkify.addLinks(content, Linkify.WEB_URLS);
            Generic.addGroupLinks(content, getApplicationContext());
            return vi;
        }
    }
}
