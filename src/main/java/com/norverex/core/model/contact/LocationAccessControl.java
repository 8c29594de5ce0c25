package com.norverex.core.model.contact;

/**
 * Who may see the account holder's location, as the bit flags of "user_acl.loc": 2 contacts,
 * 4 group co-members, 8 everyone.
 */
public class LocationAccessControl {

    private static final int ALLOW_CONTACTS = 2;
    private static final int ALLOW_GROUPS = 4;
    private static final int ALLOW_EVERYONE = 8;

    private final int mFlags;

    public LocationAccessControl(int aFlags) {
        mFlags = aFlags;
    }

    public LocationAccessControl(boolean aAllowContacts, boolean aAllowGroups, boolean aAllowEveryone) {
        mFlags = (aAllowContacts ? ALLOW_CONTACTS : 0) | (aAllowGroups ? ALLOW_GROUPS : 0)
                | (aAllowEveryone ? ALLOW_EVERYONE : 0);
    }
}
