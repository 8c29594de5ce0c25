/*
 * Maps integer group-action codes to shared GroupAdminStatus instances and ranks them. Each status
 * constructor appends itself to one static list, so get finds a status by its server value, and
 * compare orders statuses with admin first, moderator next and ban last.
 */
package com.norverex.core.constants;

import com.norverex.core.util.ClassUtil;

import java.util.Vector;

public final class GroupAdminConstants {

    public static final int GROUP_ACTION_RESET = 0;

    public static final int GROUP_ACTION_ADMIN = 1;

    public static final int GROUP_ACTION_MOD = 2;

    /**
     * The action values other than reset are distinct powers of two.
     */
    public static final int GROUP_ACTION_BAN = 4;

    public static final int GROUP_ACTION_SILENCE = 8;

    public static final int GROUP_ACTION_KICK = 16;

    /**
     * Leave and join have no GroupAdminStatus, so get returns null for them.
     */
    public static final int GROUP_ACTION_LEAVE = -1;

    public static final int GROUP_ACTION_JOIN = -2;

    /**
     * This must stay declared above the status constants, because static fields initialize in text
     * order and each constructor adds to this list.
     */
    private static final Vector all = new Vector(); 

    public static final GroupAdminStatus GROUP_ACTION_NORMAL_MEMBER = new GroupAdminStatus(GROUP_ACTION_RESET , "normal" );

    public static final GroupAdminStatus GROUP_ACTION_ADMIN_MEMBER = new GroupAdminStatus(GROUP_ACTION_ADMIN , "admin" );
    
    public static final GroupAdminStatus GROUP_ACTION_MODERATE_MEMBER = new GroupAdminStatus(GROUP_ACTION_MOD , "mod" );
    
    public static final GroupAdminStatus GROUP_ACTION_BAN_MEMBER = new GroupAdminStatus(GROUP_ACTION_BAN , "ban" );
    
    public static final GroupAdminStatus GROUP_ACTION_SILENCE_MEMBER = new GroupAdminStatus(GROUP_ACTION_SILENCE , "silence" );
    
    public static final GroupAdminStatus GROUP_ACTION_KICK_MEMBER = new GroupAdminStatus(GROUP_ACTION_KICK , "kick" );
    
    /**
     * Scans the registered statuses in creation order and returns the first whose value matches,
     * so get(8) gives silence and get(-2) gives null.
     */
    public static GroupAdminStatus get(int aServerValue) {
	GroupAdminStatus admin = null;
	for (int i = 0; i < all.size(); i++) {
	    admin = (GroupAdminStatus) all.elementAt(i);
	    if (admin.getServerValue() == aServerValue) {
		break;
	    } else {
		// Clearing this keeps the last inspected status from being returned when nothing matches.
		admin = null;
	    }
	}

	return admin;
    }
    
    public static final class GroupAdminStatus {
	private int mServerValue;
	private String mStatus;

	protected GroupAdminStatus(int serverValue, String status) {
	    mServerValue = serverValue;
	    mStatus = status;

	    GroupAdminConstants.all.addElement(this);
	}
	
	public int getServerValue() {
	    return mServerValue;
	}

	public String toString() {
	    return mStatus;
	}
	
	/**
	 * Uses both fields, the same as equals; a null name adds nothing.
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
		GroupAdminStatus other = (GroupAdminStatus)obj;
		return (mServerValue == other.mServerValue) && (ClassUtil.areObjectsEqual(mStatus, other.mStatus));
	    }
	}
	
	/**
	 * A negative result means status1 ranks higher. Null sorts after everything, and any other
	 * unequal pair, such as silence and kick, gives 0.
	 */
	public static int compare(GroupAdminStatus status1,  GroupAdminStatus status2) {

	    int ret = 0;

	    if (status1 == null) {
	    	if (status2 == null) {
	    	    ret = 0;
	    	} else {
	    	    ret = 1;
	    	}
	    } else if (status2 == null) {
		ret = -1;
	    } else if (status1.equals(status2)) {
		ret = 0;
	    } else if (status1 == GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER) {
		ret = -1;
	    } else if (status2 == GroupAdminConstants.GROUP_ACTION_ADMIN_MEMBER) {
	    	ret = 1;
	    } else if (status1 == GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER) {
	    	ret = -1;
	    } else if (status2 == GroupAdminConstants.GROUP_ACTION_MODERATE_MEMBER) {
	    	ret = 1;
	    } else if (status1 == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
	    	ret = 1;
	    } else if (status2 == GroupAdminConstants.GROUP_ACTION_BAN_MEMBER) {
	    	ret = -1;
	    }

	    return ret;
	}

    } //end class 

}
