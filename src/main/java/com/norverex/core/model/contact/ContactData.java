/*
 * Holds one contact's identity and presence: username, nickname, status message, online status,
 * state, device type, privileges, blocked and personal flags, and an optional extended profile.
 * Most fields use -1 or null to mean not known yet. merge copies only the known fields from
 * another record, so a partial update can be layered onto a full one without wiping data. Getters
 * map the unknown markers to defaults such as offline status or state 0. A cached uppercase
 * display name set by the nickname setters drives compareTo, while equals and hashCode rest on the
 * id and bridge.
 */
package com.norverex.core.model.contact;

import com.norverex.core.Log;
import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.constants.OnlineConstants.OnlineStatus;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.bridge.Bridge;
import com.norverex.core.model.group.GroupData;

public class ContactData extends Contactable {

    /**
     * Privilege bits, each a separate power of two, combined with OR in the value given to
     * setPriviliges; e.g. 0x00001000 | 0x00200000 gives 0x00201000.
     */
    public static final int PRIVILEGES_NONE = 0x00000000;
    public static final int PRIVILEGES_TRANSACT_USER = 0x00010000;
    public static final int PRIVILEGES_ALPHA_TESTER = 0x00000800;
    public static final int PRIVILEGES_PEST = 0x00040000;
    public static final int PRIVILEGES_STAFF = 0x00001000;
    public static final int PRIVILEGES_VALIDATED_EMAIL = 0x00080000;
    public static final int PRIVILEGES_PREMIUM_ACCOUNT_HOLDER = 0x00100000;
    public static final int PRIVILEGES_VIP = 0x00200000;

    /**
     * Uppercase display name read by compareTo. Only setNickName, setIdentity, merge (together
     * with the nickname) and the copy constructor set it, so setting just the username leaves it
     * as it was.
     */
    private String mCompareStringForSorting = null;
    private String mUsername = null;
    private String mNickname = null;
    private String mStatusMessageStr = null;

    /**
     * Unlike the -1 fields, 0 is the default here, and merge never copies this field.
     */
    private int mReputation = 0;

    // -1 marks a value that has not been set yet
    private int mDeviceType = -1;
    private int mState = -1;

    private ContactExtendedProfile mExtProfile = null;
    private OnlineStatus mOnlineStatus = null;

    // is it a personal contact?
    private int mPersonalContact = -1;

    /**
     * -1 means unknown. merge copies any value >= 0, and getPriviliges reports 0 while the value
     * is unknown.
     */
    private int mPrivileges = -1;
    /**
     * -1 unknown, 0 not blocked, 1 blocked; isBlockedSet tells unknown apart from not blocked.
     */
    private int mBlocked = -1;    

    public ContactData(long contactId, long bridgeId) {
        super(contactId, bridgeId);
    }

    /**
     * Bridge id -1 means no bridge; hashCode then hashes the contact id alone.
     */
    public ContactData(long contactId) {
        super(contactId, -1);
    }

    /**
     * merge copies only the known fields and adopts the source's extended profile object by
     * reference. The assignments below then copy every field again, unknown markers and
     * mReputation included, so the copy matches the source even where merge skipped a value.
     */
    public ContactData(ContactData aSource) {
        super(aSource.getId(), aSource.getBridgeId());
        merge(aSource);
        mCompareStringForSorting = aSource.mCompareStringForSorting;
        mNickname = aSource.mNickname;
        mStatusMessageStr = aSource.mStatusMessageStr;

        mDeviceType = aSource.mDeviceType;
        mState = aSource.mState;

        mUsername = aSource.mUsername;
        mReputation = aSource.mReputation;
        mOnlineStatus = aSource.mOnlineStatus;
        mPersonalContact = aSource.mPersonalContact;
        mPrivileges = aSource.mPrivileges;
        mBlocked = aSource.mBlocked;
    }

    @Override
    public boolean merge(Contactable aSource) {
        boolean bModified = false;

        // Parent fields are merged first, and their result seeds the modified flag.
        bModified = super.merge(aSource);
        // Merging with null or with itself changes nothing further here.
        if(aSource != null && this != aSource) {
            if(aSource instanceof ContactData) {
                ContactData cdCorrected = (ContactData)aSource;

                // A field is copied only when the source knows it, so bModified turns true even if
                // the copied value equals the current one.
                if(cdCorrected.mBlocked != -1) {
                    mBlocked = cdCorrected.mBlocked;
                    bModified = true;
                }
                // Uses >= 0 rather than != -1, so any negative value counts as unknown.
                if(cdCorrected.mPrivileges >= 0) {
                    mPrivileges = cdCorrected.mPrivileges;
                    bModified = true;
                }
                if(cdCorrected.mOnlineStatus != null) {
                    mOnlineStatus = cdCorrected.mOnlineStatus;
                    bModified = true;
                }
                if(cdCorrected.mUsername != null) {
                    mUsername = cdCorrected.mUsername;
                    bModified = true;
                }
                if(cdCorrected.mState != -1) {
                    mState = cdCorrected.mState;
                    bModified = true;
                }
                if(cdCorrected.mDeviceType != -1) {
                    mDeviceType = cdCorrected.mDeviceType;
                    bModified = true;
                }
                if(cdCorrected.mStatusMessageStr != null) {
                    mStatusMessageStr = cdCorrected.mStatusMessageStr;
                    bModified = true;
                }
                // The sort key travels with the nickname to keep the two consistent; a null
                // nickname in the source leaves both untouched.
                if(cdCorrected.mNickname != null) {
                    mNickname = cdCorrected.mNickname;
                    mCompareStringForSorting = cdCorrected.mCompareStringForSorting;
                    bModified = true;
                }
                if(cdCorrected.mPersonalContact != -1) {
                    mPersonalContact = cdCorrected.mPersonalContact;
                    bModified = true;
                }
                // With no profile of its own, this contact adopts the source's profile object by
                // reference. Otherwise the two profiles are merged, and the result counts as
                // modified only if that merge reports a change.
                if(mExtProfile == null) {
                    mExtProfile = cdCorrected.mExtProfile;
                    bModified |= (mExtProfile != null);
                }
                else if(cdCorrected.mExtProfile != null) {
                    bModified |= mExtProfile.merge(cdCorrected.mExtProfile);
                }
            }
        }
        return bModified;
    }

    public void setBlocked(boolean aBlocked) {
        mBlocked = (aBlocked ? 1 : 0);
    }

    /**
     * Only personal contacts can await acceptance, marked by bit 0 of the state; e.g. state 3
     * gives true and state 2 gives false. An unknown state reads as 0, hence false.
     */
    public boolean isAwaitingAcceptance() {
        return (isPersonalContact() ? ((getState() & 1) != 0) : false);
    }

    public boolean isBlocked() {
        return (mBlocked == 1);
    }

    public boolean isBlockedSet() {
        return mBlocked != -1;
    }

    public void setUsername(String aUsername) {
        mUsername = aUsername;
    }

    public String getUsername() {
        return mUsername;
    }

    /**
     * An unknown status reads as offline, so a fresh contact is not online; only these four
     * statuses count.
     */
    public boolean isOnline() {
        OnlineStatus onlineStatus = getOnlineStatus();
        return (onlineStatus == OnlineConstants.STATUS_ONLINE ||
            onlineStatus == OnlineConstants.STATUS_BUSY ||
            onlineStatus == OnlineConstants.STATUS_AWAY ||
            onlineStatus == OnlineConstants.STATUS_INVISIBLE);
    }

    public boolean isPersonalContact() {
        return (mPersonalContact == 1);
    }

    public String getNickname() {
        return mNickname;
    }

    public void setPersonalContact(boolean personalFlag) {
        mPersonalContact = (personalFlag ? 1 : 0);
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    /**
     * Tells whether the contact is a chat session group.
     * 
     * @return true or false
     */
    @Override
    public boolean isChatSessionGroup() {
        return false;
    }

    public void setState(int state) {
        mState = state;
    }

    @Override
    public int getState() {
        // The -1 marker is reported as 0, so callers cannot tell an unknown state from state 0.
        return (mState != -1 ? mState : 0);
    }

    public void setDeviceType(int deviceType) {
        mDeviceType = deviceType;
    }

    public void setExtendedProfile(ContactExtendedProfile extProfile) {
        mExtProfile = extProfile;
    }

    public ContactExtendedProfile getExtendedProfile() {
        return mExtProfile;
    }

    @Override
    public OnlineStatus getOnlineStatus() {
        return (mOnlineStatus == null ? OnlineConstants.STATUS_OFFLINE : mOnlineStatus);
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public void setOnlineStatus(OnlineStatus onlineStatus) {
        // Logs every change at verbose level together with this contact's full toString.
        Log.v("GroupActivityBase", "setOnlineStatus:"+ onlineStatus + " - " + this);
        mOnlineStatus = onlineStatus;
    }

    public void setStatusMessage(String status) {
        mStatusMessageStr = status;
    }

    /**
     * The sort key comes from getDisplayName, which falls back to the username or an id
     * placeholder, so even a null nickname yields a non-null key.
     */
    public void setNickName(String nickname) {
        mNickname = nickname;
        mCompareStringForSorting = getDisplayName().toUpperCase();
    }

    /**
     * A null or blank nickname and a null status are ignored. A non-null status message is stored
     * trimmed, even when it ends up empty.
     */
    public void setIdentity(String nickname, String statusMessage, OnlineStatus onlineStatus) {
        if(nickname != null) {
            nickname = nickname.trim();
            if(nickname.length() > 0) {
                mNickname = nickname;
                mCompareStringForSorting = getDisplayName().toUpperCase();
            }
        }
        if(statusMessage != null) {
            statusMessage = statusMessage.trim();
            if(statusMessage.length() >= 0) {
                mStatusMessageStr = statusMessage;
            }
        }
        if(onlineStatus != null) {
            mOnlineStatus = onlineStatus;
        }
    }

    /**
     * Prefers a non-empty nickname, then the username (even if empty), then the bridge display
     * name followed by <ID: n>, then <ID: n> alone. For example, no names, no bridge and id 42
     * give <ID: 42>.
     */
    @Override
    public String getDisplayName() {
        String strValue = null;

        if(mNickname != null && mNickname.length() > 0) {
            strValue = mNickname;
        }
        else if(mUsername != null) {
            strValue = mUsername;
        }
        else {
            if(getBridge() != null) {
                strValue = getBridge().getDisplayName();
                if(strValue != null) {
                    return(new StringBuilder(strValue).append("<ID: ").append(getId()).append(">").toString());
                }
            }
            return("<ID: " + getId() + ">");
        }

        return(strValue);
    }

    @Override
    public String getStatusString() {
        return mStatusMessageStr;
    }

    @Override
    public int compareTo(Contactable comp) {
        // This contact ranks after null and after any GroupData, so groups come first in ascending
        // order.
        if(comp == null || comp instanceof GroupData) {
            return(1);
        }

        // Precondition: comp must be a ContactData here, since any other Contactable fails the
        // cast.
        ContactData contactData = (ContactData)comp;

        // Offline contacts sort last: if exactly one side is STATUS_OFFLINE, that side ranks
        // higher. The raw fields are compared, so a null status is not treated as offline here,
        // unlike in getOnlineStatus.
        if(contactData.mOnlineStatus != mOnlineStatus && (contactData.mOnlineStatus == OnlineConstants.STATUS_OFFLINE || mOnlineStatus == OnlineConstants.STATUS_OFFLINE)) {
            return(contactData.mOnlineStatus == OnlineConstants.STATUS_OFFLINE ? -1 : 1);
        }

        String aName = this.mCompareStringForSorting;
        String bName = contactData.mCompareStringForSorting;
        // A missing sort key ranks first.
        if(aName == null && bName == null) {
            return(0);
        }
        else if(aName == null) {
            return(-1);
        }
        else if(bName == null) {
            return(1);
        }

        int aLength = aName.length();
        int bLength = bName.length();
        int minLen = Math.min(aLength, bLength);

        // Compares character codes of the uppercased keys. On a common prefix the shorter key
        // comes first, e.g. AL against ALICE gives 2 - 5 = -3.
        for (int i = 0; i < minLen; i++) {
            int result = aName.charAt(i) - bName.charAt(i);
            if (result != 0) {
                return (result);
            }
        }

        return(aLength - bLength);
    }

    @Override
    public String toString() {
        return(new StringBuilder(super.toString())
            .append(" [ID:")
            .append(getId())
            .append(",mNickname ")
            .append(mNickname)
            .append(", mUsername ")
            .append(mUsername)
            .append(", mOnlineStatus ")
            .append(mOnlineStatus)
            .append(", mState ")
            .append(mState)
            .append(", mDeviceType ")
            .append(mDeviceType)
            .append(", mPersonalContact ")
            .append(mPersonalContact)
            .append(", mBridge [")
            .append(getBridge())
            .append("], mExtProfile [")
            .append(mExtProfile)
            .append("]]").toString());
    }

    @Override
    public int hashCode() {
        int result;
        long installId = getId();
        long bridgeId = getBridgeId();
        // The 64-bit contact id is folded by XORing its halves. With a bridge, bridge id 2 and id
        // 5 give (31 + 2) * 31 + 5 = 1028; without one, id 5 gives 5 + 31 = 36.
        if(bridgeId != -1) {
            result = (31 + (int)bridgeId);
            result = result * 31 + (int)(installId ^ (installId >>> 32));
        }
        else {
            result = ((int)(installId ^ (installId >>> 32)) + 31);
        }
        return(result);
    }

    @Override
    public boolean equals(Object obj) {
        boolean bEquals = false;
        if(obj instanceof ContactData) {
            ContactData other = (ContactData)obj;
            // Equal when ids match and the bridges are the same object or equal, so two bridgeless
            // contacts with the same id are equal.
            if(getId() == other.getId()) { 
                Bridge thisBridge = getBridge();
                Bridge otherBridge = other.getBridge();
                bEquals = (thisBridge == otherBridge || (thisBridge != null && thisBridge.equals(otherBridge)));
            }
        }
        return(bEquals);
    }

    public int getPriviliges() {
        // An unknown or negative value reads as 0, i.e. PRIVILEGES_NONE.
        return(mPrivileges >= 0 ? mPrivileges : 0);
    }

    public int getReputation() {
        return (mReputation < 0 ? 0 : mReputation);
    }

    public void setReputation(int reputation) {
        mReputation = reputation;
    }

    /**
     * Returns this so calls can be chained.
     */
    public ContactData setPriviliges(int aPriviliges) {
        mPrivileges = aPriviliges;
        return(this);
    }
}
