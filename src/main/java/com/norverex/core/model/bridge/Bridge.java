/*
 * Holds one external network bridge: its id, type id, account names, status, error text, domain
 * and deletion mark. Partial updates arrive as Bridge objects whose unset fields stay null or -1,
 * and merge copies only the set ones into a longer-lived instance. Identity for hashing and
 * equality rests on the id and type id only.
 */
package com.norverex.core.model.bridge;

import com.norverex.core.constants.OnlineConstants;

public class Bridge {
    /**
     * Shared marker for "no bridge", also used by Contactable and HashtableEntry.
     */
    public static final long UNSPECIFIED_BRIDGE_ID = -1;

    private final long mId;
    private String mUserName;
    private String mErrorMessage;
    private String mNickName;
    private OnlineConstants.OnlineStatus mOnlineStatus;
    private String mStatusMessage;
    /**
     * Three-state value: -1 unknown, 0 disabled, 1 enabled; merge treats -1 as "not provided".
     */
    private int mEnabled = -1;
    private int mBridgeTypeId = -1;
    private boolean mMarkedDelete;
    private String mDomain;

    public Bridge(final long id) {
        mId = id;
    }

    /**
     * Copies every field except mMarkedDelete, which stays false in the new object; a null source
     * throws IllegalArgumentException.
     */
    public Bridge(final Bridge aBridge) {
        if (null == aBridge) {
            throw new IllegalArgumentException("The aBridge argument cannot be null.");
        }

        mBridgeTypeId = aBridge.mBridgeTypeId;
        mUserName = aBridge.mUserName;
        mNickName = aBridge.mNickName;
        mStatusMessage = aBridge.mStatusMessage;
        mErrorMessage = aBridge.mErrorMessage;
        mEnabled = aBridge.mEnabled;
        mId = aBridge.mId;
        mOnlineStatus = aBridge.mOnlineStatus;
        mDomain = aBridge.mDomain;
    }

    /**
     * Prefers the nickname and falls back to the username, which may itself be null.
     */
    public String getDisplayName() {
        return (mNickName != null) ? mNickName : mUserName;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public long getId() {
        return mId;
    }

    public String getNickname() {
        return mNickName;
    }

    /**
     * A never-set status is reported as STATUS_OFFLINE, matching isOffline.
     */
    public OnlineConstants.OnlineStatus getStatus() {
        return (mOnlineStatus == null) ? OnlineConstants.STATUS_OFFLINE : mOnlineStatus;
    }

	/**
	 * A null message is ignored, so the status message cannot be cleared through this setter.
	 */
	public void setStatusMessage(final String aStatusMessage) {
        if (aStatusMessage != null) {
	        mStatusMessage = aStatusMessage;
        }
	}

    public String getStatusMessage() {
    	return mStatusMessage;
    }

	public String getUsername() {
        return mUserName;
    }

    public boolean isEnabled() {
        return mEnabled == 1;
    }

    public boolean isOffline() {
        return ((mOnlineStatus == null) || (mOnlineStatus == OnlineConstants.STATUS_OFFLINE));
    }

    /**
     * Exact complement of isOffline, so every state yields exactly one of the two.
     */
    public boolean isOnline() {
        return ((mOnlineStatus != null) && (mOnlineStatus != OnlineConstants.STATUS_OFFLINE));
    }

    /**
     * Copies each source field that is non-null or not -1 and reports true if any was copied, even
     * when the value was already the same. Online status and the delete mark are never merged. A
     * fresh new Bridge(id) source has every field unset and returns false; a source with only a
     * nickname changes just mNickName and returns true.
     */
    public boolean merge(final Bridge aSource) {
        boolean modified = false;

        if ((aSource != null) && (this != aSource)) {
            if (aSource.mUserName != null) {
                mUserName = aSource.mUserName;
                modified = true;
            }

            if (aSource.mNickName != null) {
                mNickName = aSource.mNickName;
                modified = true;
            }

            if (aSource.mStatusMessage != null) {
                mStatusMessage = aSource.mStatusMessage;
                modified = true;
            }

            if (aSource.mEnabled != -1) {
                mEnabled = aSource.mEnabled;
                modified = true;
            }

            if (aSource.mDomain != null) {
                mDomain = aSource.mDomain;
                modified = true;
            }

            if (aSource.mErrorMessage != null) {
                mErrorMessage = aSource.mErrorMessage;
                modified = true;
            }

            if (aSource.mBridgeTypeId != -1) {
                mBridgeTypeId = aSource.mBridgeTypeId;
                modified = true;
            }
        }

        return modified;
    }

    /**
     * Indicates that there is an error with this bridge.
     */
    public void setErrorMessage(final String reason) {
        mErrorMessage = reason;
    }

    public void setStatus(OnlineConstants.OnlineStatus state) {
        mOnlineStatus = state;
    }

    public String toString() {
    	return "Bridge type" + mBridgeTypeId + " username:" + mUserName + " bridge ID:" + mId + " domain:" + mDomain;
    }

    public void setUsername(final String username) {
        mUserName = username;
    }

    /**
     * Like setStatusMessage, null is ignored, unlike setUsername, which accepts null.
     */
    public void setNickname(final String nickname) {
        if (nickname != null) {
            mNickName = nickname;
        }
    }

    public void setEnabled(final boolean enabled) {
        mEnabled = enabled ? 1 : 0;
    }

    public int getBridgeTypeId() {
        return mBridgeTypeId;
    }

    public void setBridgeTypeId(final int bridgeTypeId) {
        mBridgeTypeId = bridgeTypeId;
    }

    public void setDomain(final String domain) {
        mDomain = domain;
    }

    public String getDomain() {
        return mDomain;
    }

    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;
        result = prime * result + (int)(mBridgeTypeId ^ (mBridgeTypeId >>> 32));
        result = prime * result + (int)(mId ^ (mId >>> 32));

        return result;
    }

    /**
     * Two bridges are equal when id and type id match; names, status and other fields are ignored.
     */
    @Override
    public boolean equals(final Object anObject) {
        if (this == anObject) {
            return true;
        }

        if ((anObject == null) || (!(anObject instanceof Bridge))) {
            return false;
        }

        final Bridge otherBridge = (Bridge)anObject;
        return (mId == otherBridge.mId) && (mBridgeTypeId == otherBridge.mBridgeTypeId);
    }

    public boolean isMarkedDelete() {
        return mMarkedDelete;
    }

    public void setMarkDelete(final boolean markDelete) {
        this.mMarkedDelete = markDelete;
    }
}
