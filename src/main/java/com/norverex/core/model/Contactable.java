package com.norverex.core.model;

import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.controller.BridgeController;
import com.norverex.core.model.bridge.Bridge;
import com.norverex.core.model.contact.Location;

/**
 * This class describes what an object has to provide in order to contact/display
 * the given object. This is the highest generic abstraction.  
 */
public abstract class Contactable {
    /** The username/group id taken from the current session. */
    private final long mId;

    /** 
	 * A bridge ID is only applicable to contacts that are not part of the 
	 * Norverex network but rather contacts from other networks.  This 
	 * variable is meant to tell us which network the contact came from.
	 *  
	 * If mBridgeId is set to -1, then this contact does not have an associated 
	 * bridge and should be treated as an ordinary Norverex contact. 
	 */
    private final long mBridgeId;

    /** 
	 * The location as provided by the Norverex server.
	 * In the ideal world the location is represented by like "Wales".
	 * However, some bridges provide not so perfect values, for example a bridged 
	 * contact sometimes has location of "iPhone".
     */
    private Location mLocation = null;

    /** Indicates whether or not the user would like to see our chat history. */
    private boolean mHistoryEnabled = false;

    /** The number of times the user has contacted you. */
    private int mNumUnreadMessages = -1;

    /**
     * Starts at -1 until setIconId or a merge supplies a value.
     */
    private int mIconId = -1;

    /** The number of relationships that this object has. */
    private int mRelationshipsCounter = -1;

    // Flags
    private final static int MODIFIED_FLAG_LOCATION = 1 << 0;
    private final static int MODIFIED_FLAG_HISTORY_ENABLED = 1 << 1;
    private final static int MODIFIED_FLAG_UNREAD_MESSAGES = 1 << 2;
    private final static int MODIFIED_FLAG_ICON_ID = 1 << 3;
    private final static int MODIFIED_FLAG_RELATION_COUNTER = 1 << 4;
    /**
     * Dirty bits, one per mergeable field. The setters set them, and merge reads them on the
     * source object. Merge clears only the receiving object's bits, so one source can be merged
     * into several objects.
     */
    private int mModifiedFlags = 0;

    /**
	 * Checks if a flag is set in mModifiedFlags
	 * @param aFlag The flag to check
	 * @return true if the flag is set else false
	 */
    private boolean isFlagSet(final int aFlag) {
        // Comparing with aFlag rather than non-zero would still work for a mask of several bits;
        // every current flag is a single bit.
        return (mModifiedFlags & aFlag) == aFlag;
    }

	/**
	 * Merges Contactable flag driven dirty field pointed to by the parameter  
	 * containing the new data for this object. So the actual data on this object 
	 * will be replaced with data pointed to by the param.
	 *
	 * @param aSource The new Contactable data that we are merging
	 * @return Returns true if at least one field was merged
	 */
	public boolean merge(final Contactable aSource) {
		boolean modified = false;
		// Merging null, or an object into itself, changes nothing and returns false.
		if ((aSource != null) && (this != aSource)) {
			// Only fields the source marked dirty are copied. Each setter flags this object only
			// when the value actually differs, except setLocation, which always flags.
			if (aSource.isFlagSet(MODIFIED_FLAG_ICON_ID)) {
                setIconId(aSource.mIconId);
			}
			
			if (aSource.isFlagSet(MODIFIED_FLAG_UNREAD_MESSAGES)) {
                setNumunreadMessages(aSource.mNumUnreadMessages);
			}

			if (aSource.isFlagSet(MODIFIED_FLAG_HISTORY_ENABLED)) {
                setHistory(aSource.mHistoryEnabled);
			}
			
			if (aSource.isFlagSet(MODIFIED_FLAG_LOCATION)) {
				setLocation(aSource.mLocation);
			}

			if (aSource.isFlagSet(MODIFIED_FLAG_RELATION_COUNTER)) {
                setNumberOfRelationships(aSource.mRelationshipsCounter);
			}
		
			// The result also counts changes this object had pending before the merge, and every
			// flag, including those, is cleared here. The flags must be read before they are
			// cleared.
			modified = mModifiedFlags != 0;
			mModifiedFlags = 0;
		}
		
		return modified;
	}

    /**
	 * Creates the Contactable object and sets the Norverex ID, Bridge ID
	 * @param aId the Norverex ID
     * @param bridgeId the Bridge ID
	 */
	protected Contactable(final long aId, long bridgeId) {
		mId = aId;
        mBridgeId = bridgeId;
    }

    /** @return The norverex ID of the contact or group. */
    public long getId() {
        return mId;
    }

	/**
	 * Retrieves the Bridge object
	 * @return The Bridge object or null if we don't have it cached 
	 */
    public Bridge getBridge() {
        // Unbridged contacts skip the controller lookup; a bridged one still gets null if its
        // bridge is not cached.
        return mBridgeId != Bridge.UNSPECIFIED_BRIDGE_ID ? BridgeController.getInstance().getBridge(getBridgeId()) : null;
	}

	/**
	 * Returns the Bridge Id
	 * @return the Bridge Id
	 */
    public long getBridgeId() {
        return mBridgeId;
    }

	/**
	 * A Contactable object is a Bridged contact if 
	 * Bridge ID is != -1
	 * @return true if it is a Bridged contact
	 */
    public boolean isBridgedContact() {
        return mBridgeId != Bridge.UNSPECIFIED_BRIDGE_ID;
    }

    /**
     * Compares this object to another Contactable.
     *
     * @param anObject The object to compare this object to.
     *
     * @return The result of the comparison.
     */
    public abstract int compareTo(final Contactable anObject);

    /** @return The string that can be used to display the user/groups name. */
    public abstract String getDisplayName();

    /** @return The current online status of that user. */
    public abstract OnlineConstants.OnlineStatus getOnlineStatus();

    /** @return The current state of the person. */
    public abstract int getState();

    /** @return The status message of the person. */
    public abstract String getStatusString();

    /** @return True if this is a chat session group. */
    public abstract boolean isChatSessionGroup();

    public abstract boolean isGroup();

    /**
     * Sets the total number of times that the user has attempted to contact you.
     *
     * @param numUnreadMessages The total number of messages that have been sent.
     */
    public void setNumunreadMessages(final int numUnreadMessages) {
		// A dirty bit is set only on a real change, so merging an equal value leaves this object
		// clean.
		if (mNumUnreadMessages != numUnreadMessages) {
			mNumUnreadMessages = numUnreadMessages;
			mModifiedFlags |= MODIFIED_FLAG_UNREAD_MESSAGES;
		}
    }
    
	/**
	 * Returns the number of unread messages
	 * @return The number of unread messages
	 */
	public int getNumUnreadMessages() {
		// -1 means unknown. Callers see 0 for it and for any other non-positive value.
		return mNumUnreadMessages > 0 ? mNumUnreadMessages : 0;
	}

    /**
     * Retrieves the number of relationship that this Contactable object has
     * @return The number of relationship that this Contactable object has
     */
    public int getNumberOfRelationships() {
        // Unlike getNumUnreadMessages, this returns the raw value, so the unknown value -1 reaches
        // callers.
        return mRelationshipsCounter;
    }

    /**
	 * Increments the relationship counter and returns the current value
	 * @return The relationship counter value
	 */
    public int incrementRelationships()
    {
        // Unknown (-1) counts as zero, so the first increment gives 1, not 0.
        if (mRelationshipsCounter < 0)
        {
            mRelationshipsCounter = 0;
        }
        
        mRelationshipsCounter++;
        mModifiedFlags |= MODIFIED_FLAG_RELATION_COUNTER;
        return mRelationshipsCounter;
    }
    
    /**
	 * Decrements the relationship counter and returns the current value
	 * @return The relationship counter value
	 */
    public int decrementRelationships()
    {
        // The count never goes below 0, and the unknown value -1 is left as it is. The dirty bit
        // is set only when the count changes.
        if (mRelationshipsCounter > 0)
        {
            mRelationshipsCounter--;
            mModifiedFlags |= MODIFIED_FLAG_RELATION_COUNTER;
        }
        
        return mRelationshipsCounter;
    }

    /** @param location The new location of the user. */
    public void setLocation(final Location location) {
		mLocation = location;
		// Flags even when the same location is set again, so a merge carrying a location always
		// reports a change.
		mModifiedFlags |= MODIFIED_FLAG_LOCATION;
	}

    /** @return The current location of the person (as displayed by criteria checkers).  */
	public Location getLocation() {
		return mLocation;
	}

    /**
     * Sets the number of relationships that this user is a part of.
     *
     * @param num The number of relationships that this user is a part of.
     */
    public void setNumberOfRelationships(final int num)
	{
		if (mRelationshipsCounter != num) {
			mRelationshipsCounter = num;
			mModifiedFlags |= MODIFIED_FLAG_RELATION_COUNTER;
		}
    }

    /** Indicates that we are enabling history for that contact. */
    public void enableHistory() {
        // History can be enabled only for Norverex contacts; bridged contacts keep their current
        // value. disableHistory applies to both kinds.
        if (!isBridgedContact()) {
            setHistory(true);
        }
    }

    private void setHistory(final boolean aValue) {
		if (mHistoryEnabled != aValue) {
			mHistoryEnabled = aValue;
			mModifiedFlags |= MODIFIED_FLAG_HISTORY_ENABLED;
		}
    }

    /** Indicates that we are disabling history for that contact. */
    public void disableHistory() {
        setHistory(false);
    }

    /** @return True iff the user has requested that his/her history be shown to you. */
    public boolean isHistoryEnabled() {
        return mHistoryEnabled;
    }

    public int getIconId() {
        return mIconId;
    }

    public void setIconId(final int iconId) {
		if (mIconId != iconId) {
	        mIconId = iconId;
			mModifiedFlags |= MODIFIED_FLAG_ICON_ID;
		}
    }

    /** Returns a string containing basic data about this Contactable. */
    @Override
    public String toString() {
        StringBuilder data = new StringBuilder();
        // Begins with Object's class-name@hash text unless a subclass overrides toString.
        data.append(super.toString());
        data.append(" [");
        data.append("relations:");
        data.append(mRelationshipsCounter);
        data.append(", ");
        data.append("unread messages:");
        data.append(mNumUnreadMessages);
        data.append(", ");
        data.append("history enabled:");
        data.append(mHistoryEnabled);
        data.append(", ");
        data.append("icon ID:");
        data.append(mIconId);
        data.append(", mLocation [");
        data.append(mLocation);
        data.append("]]");

        return data.toString();
    }
}
