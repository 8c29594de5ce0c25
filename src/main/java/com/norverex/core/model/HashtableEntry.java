/*
 * Immutable composite key built from a contact id, a bridge id and an optional username, usable as
 * a Hashtable key. The public constructors fill whichever parts are known and set the rest to
 * fixed defaults, so lookups only match when both sides were built the same way.
 */
package com.norverex.core.model;

import com.norverex.core.model.bridge.Bridge;
import com.norverex.core.util.ClassUtil;

public class HashtableEntry {
    private final long mContactId;
    private final long mBridgeId;
    private final String mUsername;

    public HashtableEntry(final long contactId) {
        // With no bridge given, the key uses Bridge.UNSPECIFIED_BRIDGE_ID, the value that marks an
        // ordinary non-bridged contact.
        this(contactId, null, Bridge.UNSPECIFIED_BRIDGE_ID);
    }

    public HashtableEntry(final long contactId, final long bridgeId) {
        this(contactId, null, bridgeId);
    }

    public HashtableEntry(final String username, final long bridgeId) {
        // A username-based key has no contact id, so -1 fills that slot.
        this(-1, username, bridgeId);
    }

    private HashtableEntry(final long contactId, final String username, final long bridgeId) {
        mContactId = contactId;
        mUsername = username;
        mBridgeId = bridgeId;
    }

    public long getId() {
        return mContactId;
    }

    public long getBridgeId() {
        return mBridgeId;
    }

    public String getUsername() { return mUsername; }

    /**
     * Folds each long into an int by XORing its high and low halves; the username only contributes
     * when non-null. For contact 5, bridge -1 and no username: the bridge gives 0, so result
     * becomes 31, then 31*31+5 = 966.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        result = prime * result + (int)(mBridgeId ^ (mBridgeId >>> 32));
        result = prime * result + (int)(mContactId ^ (mContactId >>> 32));
        if (mUsername != null) {
            result = prime * result + mUsername.hashCode();
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (!(obj instanceof HashtableEntry))) {
            return false;
        }

        HashtableEntry otherEntry = (HashtableEntry)obj;
        // All three parts must match, which keeps equal keys consistent with hashCode.
        return mBridgeId == otherEntry.mBridgeId && mContactId ==  otherEntry.mContactId && ClassUtil.areObjectsEqual(mUsername, otherEntry.mUsername);
    }
}
