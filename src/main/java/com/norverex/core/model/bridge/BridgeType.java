/*
 * Describes one bridged messaging service type: a numeric id, name, description, a capability
 * bitmask and avatar upload limits, all fixed at construction. The supports methods each test one
 * bit of the mask, and two of them return true when their bit is clear. Equality and hash code
 * depend only on the id. Two instances with the same id but different names or capabilities are
 * therefore equal and collide when used in hashed sets or as map keys.
 */
package com.norverex.core.model.bridge;

import com.norverex.core.constants.OnlineConstants;

public class BridgeType {
    /**
     * Public type ids, from 1 to 17. Nothing in this class checks that a constructed id is one of
     * them.
     */
    public static final int BRIDGE_TYPE_ID_WLM = 1;
    public static final int BRIDGE_TYPE_ID_YAHOO = 2;
    public static final int BRIDGE_TYPE_ID_AOL = 3;
    public static final int BRIDGE_TYPE_ID_GG = 4;
    public static final int BRIDGE_TYPE_ID_ICQ = 5;
    public static final int BRIDGE_TYPE_ID_XMPP = 6;
    public static final int BRIDGE_TYPE_ID_QQ = 7;
    public static final int BRIDGE_TYPE_ID_FACEBOOK = 8;
    public static final int BRIDGE_TYPE_ID_TWITTER = 9;
    public static final int BRIDGE_TYPE_ID_EMAIL = 10;
    public static final int BRIDGE_TYPE_ID_SKYPE = 11;
    public static final int BRIDGE_TYPE_ID_ICAL = 12;
    public static final int BRIDGE_TYPE_ID_GTALK = 13;
    public static final int BRIDGE_TYPE_ID_ORKUT = 14;
    public static final int BRIDGE_TYPE_ID_ICHAT = 15;
    public static final int BRIDGE_TYPE_ID_ODNOKLASSNIKI = 16;
    public static final int BRIDGE_TYPE_ID_VKONTAKTE = 17;

    /**
     * Capability flags, each a distinct power of two so they can be combined with bitwise OR in
     * the capabilities value; e.g. 1 | 4 = 5 means auto text plus history.
     */
    private static final int SERVICETYPE_CAP_ACCEPT_AUTOTEXT = 1;
    private static final int SERVICETYPE_CAP_UPDATE_ON_LOGON = 2;
    private static final int SERVICETYPE_CAP_HISTORY = 4;
    private static final int SERVICETYPE_CAP_NO_NICKNAME = 8;
    private static final int SERVICETYPE_CAP_NO_STATUSLINE = 16;
    private static final int SERVICETYPE_CAP_APPEND_ADVERTISING = 32;
    private static final int SERVICETYPE_CAP_IMAGES_HAVE_CAPTIONS = 64;
    private static final int SERVICETYPE_CAP_ON_OFF_ONLY = 128;

    private final int mId;
    private final int mCapabilities;
    private final String mName, mDescription, mAvatarMimeType;
    private final int mAvatarWidth, mAvatarHeight;

    /**
     * Statuses this type rejects in supportsStatus; while it is null, supportsStatus accepts every
     * status.
     */
    private OnlineConstants.OnlineStatus[] notSupported = null;

    /**
     * The parameter order puts height before width, while the fields and getters name width first.
     */
    public BridgeType(int id, String name, String desc, int capabilities, int avatarHeight, int avatarWidth, String avatarMime) {

        mId = id;
        mName = name;
        mDescription = desc;
        mCapabilities = capabilities;
        mAvatarWidth = avatarWidth;
        mAvatarHeight = avatarHeight;
        mAvatarMimeType = avatarMime;
    }

    public int getId() {
        return mId;
    }

    public int getCapabilities() {
        return mCapabilities;
    }

    public boolean supportsAutoText() {
        return (mCapabilities & SERVICETYPE_CAP_ACCEPT_AUTOTEXT) != 0;
    }

    public boolean supportsUpdateOnLogon() {
        return (mCapabilities & SERVICETYPE_CAP_UPDATE_ON_LOGON) != 0;
    }

    public boolean supportsHistory() {
        return (mCapabilities & SERVICETYPE_CAP_HISTORY) != 0;
    }

    /**
     * Inverted test: the bit marks the lack of the feature, so a mask of 8 makes this false and 0
     * makes it true.
     */
    public boolean supportsEditNickname() {
        return (mCapabilities & SERVICETYPE_CAP_NO_NICKNAME) == 0;
    }

    /**
     * Inverted like supportsEditNickname: bit 16 set means the status line cannot be edited.
     */
    public boolean supportsEditStatus() {
        return (mCapabilities & SERVICETYPE_CAP_NO_STATUSLINE) == 0;
    }

    public boolean supportsAppendAdvertising() {
        return (mCapabilities & SERVICETYPE_CAP_APPEND_ADVERTISING) != 0;
    }

    public boolean supportsImagesHaveCaptions() {
        return (mCapabilities & SERVICETYPE_CAP_IMAGES_HAVE_CAPTIONS) != 0;
    }

    public boolean supportsOnOffOnly() {
        return (mCapabilities & SERVICETYPE_CAP_ON_OFF_ONLY) != 0;
    }

    /**
     * Uploads count as supported only when a non-empty MIME type was given; width and height are
     * not consulted.
     */
    public boolean supportsAvatarUploads() {
        return mAvatarMimeType != null && mAvatarMimeType.length() > 0;
    }

    public int getAvatarUploadWidth() {
        return mAvatarWidth;
    }

    public int getAvatarUploadHeight() {
        return mAvatarHeight;
    }

    public String getAvatarUploadMimeType() {
        return mAvatarMimeType;
    }

    /**
     * Decided by name alone, case-insensitively, not by id or capability bits; a null name makes
     * this throw NullPointerException.
     */
    public boolean canAddContacts() {
        return !mName.equalsIgnoreCase("facebook");
    }

    /**
     * Linear scan comparing statuses by reference, so only the very same status objects listed in
     * notSupported are rejected.
     */
    public boolean supportsStatus(OnlineConstants.OnlineStatus status) {
        if (notSupported != null) {
            for (int i = 0; i < notSupported.length; i++) {
                if (notSupported[i] == status) {
                    return false;
                }
            }
        }
        return true;
    }

    public String getName(){
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only mId.
        return 31 + mId;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (this != obj) {
            if (!(obj != null && obj instanceof BridgeType)) {
                result = false;
            } else {
                BridgeType other = (BridgeType) obj;
                if (mId != other.mId) {
                    result = false;
                }
            }
        }
        return result;
    }
}
