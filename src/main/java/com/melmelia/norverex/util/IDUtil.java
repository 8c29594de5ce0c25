package com.melmelia.norverex.util;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.group.GroupData;
import com.melmelia.norverex.security.math.BigInteger;

/**
 * Builds IDs that must not collide across groups, plain contacts and bridged contacts, by adding a
 * different high prefix to each kind.
 */
public class IDUtil {
	
	private static final String TAG = "IDUtil";
	
	/**
	 * These prefixes equal 3 << 60, 2 << 60 and 1 << 60. Changing one can make IDs of two kinds
	 * collide.
	 */
	protected static final long BRIDGE_ID_PREFIX = 3458764513820540928L;
	protected static final long GROUP_ID_PREFIX = 2305843009213693952L;
	protected static final long INDIVIDUAL_ID_PREFIX = 1152921504606846976L;
	
	/**
	 * Parse the ID returned by the server call, explicitly using Big
	 * Integer.
	 * 
	 * @param idAsStr the ID as a decimal string
	 * @return the parsed ID, or -1 if it could not be parsed
	 */
	public static long parseId ( String idAsStr ) {
		// -1 is returned for a null string and for a string that fails to parse.
		long id = -1;
		
		if ( idAsStr != null ) {
			try {
				BigInteger bi = new BigInteger(idAsStr);
				id = bi.longValue();
			} catch ( NumberFormatException nfe ) {
				Log.e(TAG, "Cannot parse ID", nfe);
			}			
		} else {
			Log.e(TAG, "Cannot parse ID :'" + idAsStr + "'." );
		}
		
		return id;
	}
	
	/**
	 * Method to return an id that is unique across both Groups and Contacts.
	 * 
	 * @param contactable the group or contact
	 * @return The unique ID, or -1 if the contactable is neither a group nor a contact
	 */
	public static long getUniqueId( Contactable contactable ) {
		long id;
		
		if ( contactable instanceof GroupData ) {
			GroupData data = (GroupData) contactable;
			id = GROUP_ID_PREFIX + data.getId();
		} else if ( contactable instanceof ContactData ) {
			ContactData data = (ContactData) contactable;
			if ( data.isBridgedContact() ) {
				// The bridge ID goes in the upper 32 bits. The name's hash and the prefix are
				// added on top of it.
				id = data.getBridgeId() << 32;
				
				String uniqueName = data.getUsername();
				// Falls back to the display name. If both names are null, hashCode throws a
				// NullPointerException.
				if ( uniqueName == null ) {
					uniqueName = data.getDisplayName();
				}
				
				// hashCode can be negative, so this addition can lower the upper bits as well as
				// fill the lower ones.
				id += uniqueName.hashCode() +  BRIDGE_ID_PREFIX; 
			} else {
				id = INDIVIDUAL_ID_PREFIX + data.getId();
			}
		} else {
			Log.w(TAG, "Error generating unique ID, Contactable not instance of ContactData || GroupData.");
			id = -1;
		}
		
		return id;
	}
}
