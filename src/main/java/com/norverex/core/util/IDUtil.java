package com.norverex.core.util;

import com.norverex.core.Log;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.group.GroupData;
import com.norverex.core.security.math.BigInteger;

/**
 * Utility functions used by the application related to IDs.
 * 
 *
 */
public class IDUtil {
    
    /**
     * Logging tag
     */
    private static final String TAG = "IDUtil";
    
    /** second 2^60 to prepend to a group ID. */
    protected static final long GROUP_ID_PREFIX = (long)1 << 61;
    
    /** third 2^60 to prepend to an individual ID. */
    protected static final long INDIVIDUAL_ID_PREFIX = (long)1 << 60;
    
    /** fourth 2^60 to prepend to a BRIDGE contact's ID. */
    protected static final long BRIDGE_ID_PREFIX = (long)3 << 60;
    
    /**
     * Parse the IDstring and if the parsing is successful return a long
     * @param idAsStr - the ID as a string to parse
     * @return long - the parsed ID or a -1 if the parsing was not successful
     */
    public static long parseId(final String idAsStr) {
        // -1 marks both null and unparsable input, so it cannot be told apart from a parsed "-1".
        long id = -1;
        if (idAsStr != null) {
            try {
                final BigInteger bi = new BigInteger(idAsStr);
                id = bi.longValue();
            } catch (NumberFormatException e) {
                Log.e(TAG, "Cannot parse ID", e);
            }
        } else {
            Log.e(TAG, "Cannot parse ID :'" + idAsStr + "'.");
        }
        return id;
    }
    
    /**
     * Generates a unique ID for a Contactable
     * @param aEntity
     * @return <ul>
     * <li> A ContactData object with bridge details: 
     * <p> ID = 11x, where x is the ID of the contact unique to their bridge.
     * </p></li>
     * <li> A ContactData without bridge details: 
     * <p> ID = 10x, where x is the users norverex ID.
     * </p></li>
     * <li> A GroupData object:
     * <p> ID = 1x, where x is the groups Norverex ID.
     * </p></li>
     * </ul>
     */
    public static long getUniqueId(Contactable aEntity) {
        long result = -1;
        if (aEntity instanceof GroupData) {
            // Group IDs add 2^61 and individual IDs add 2^60; for example, individual ID 42
            // becomes 1152921504606847018.
            result = GROUP_ID_PREFIX + ((GroupData)aEntity).getId();
        } else if (aEntity instanceof ContactData) {
            ContactData aContact = (ContactData)aEntity;
            if (aContact.isBridgedContact()) {
                // The bridge ID fills the upper 32 bits and the name hash the lower ones; a
                // negative hashCode subtracts from the upper part. BRIDGE_ID_PREFIX (3 * 2^60) is
                // added last.
                result = ((long)aContact.getBridgeId()) << 32;
                String uniqueName = aContact.getUsername();
                if (uniqueName == null) {
                    // Falls back to the display name; if both are null, hashCode throws
                    // NullPointerException.
                    uniqueName =  aContact.getDisplayName();
                }
                result += uniqueName.hashCode();
                result += BRIDGE_ID_PREFIX;
            } else {
                result = INDIVIDUAL_ID_PREFIX + aContact.getId();
            }
        } else {
            // Any other Contactable yields -1.
            Log.w(TAG, "Error generating unique ID, Contactable not instance of ContactData || GroupData.");
        }
        return result;
    }
    
}
