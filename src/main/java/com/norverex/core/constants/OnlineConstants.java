package com.norverex.core.constants;

import com.norverex.core.util.ClassUtil;

import java.util.Vector;

/**
 * Online statuses. The server values are those sent as ONLINE-STATUS: 0 offline, 1 online,
 * 2 away, 3 invisible, 4 busy. CONNECTING is local to the client and never sent.
 */
public final class OnlineConstants {

    /**
     * Must stay declared before the status constants, because each OnlineStatus constructor adds
     * itself here during class initialisation.
     */
    private static final Vector all = new Vector();

    public static final OnlineStatus STATUS_OFFLINE = new OnlineStatus(0, "offline");

    public static final OnlineStatus STATUS_ONLINE = new OnlineStatus(1, "online");

    public static final OnlineStatus STATUS_AWAY = new OnlineStatus(2, "away");

    public static final OnlineStatus STATUS_INVISIBLE = new OnlineStatus(3, "invisible");

    public static final OnlineStatus STATUS_BUSY = new OnlineStatus(4, "busy");

    public static final OnlineStatus STATUS_CONNECTING = new OnlineStatus(5, "connecting");

    /**
     * Linear scan; returns the status with this server value, or null when none matches, such as
     * for -1 (not sent).
     */
    public static OnlineStatus get(int aServerValue) {
        OnlineStatus status = null;
        for (int i = 0; i < all.size(); i++) {
            status = (OnlineStatus) all.elementAt(i);
            if (status.getServerValue() == aServerValue) {
                break;
            } else {
                status = null;
            }
        }

        return status;
    }

    /**
     * Each instance registers itself in the lookup list when constructed, so any new instance
     * becomes visible to get().
     */
    public static final class OnlineStatus {
        private int mServerValue;
        private String mStatus;

        protected OnlineStatus(int serverValue, String status) {
            mServerValue = serverValue;
            mStatus = status;

            OnlineConstants.all.addElement(this);
        }

        public int getServerValue() {
            return mServerValue;
        }

        public String toString() {
            return mStatus;
        }

        /**
         * Uses the same fields as equals, so equal statuses always hash alike.
         */
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + mServerValue;
            if (mStatus != null) {
                result = prime * result + mStatus.hashCode();
            }
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if ((obj == null) || (obj.getClass() != this.getClass())) {
                return false;
            } else {
                OnlineStatus other = (OnlineStatus) obj;
                return (mServerValue == other.mServerValue) && (ClassUtil.areObjectsEqual(mStatus, other.mStatus));
            }
        }
    }
}
