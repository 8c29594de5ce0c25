/*
 * Fixed set of six field-type constants, each identified by a one-letter code, with valueOf
 * turning a code string back into its shared instance. The private constructor means only these
 * instances exist, so they can be compared by reference.
 */
package com.norverex.core.model.bridge;

import com.norverex.core.Log;

public final class BridgeFieldType {
	private static final String TAG = "BridgeFieldType";

	public static final BridgeFieldType STRING = new BridgeFieldType("s");
	public static final BridgeFieldType PASSWORD = new BridgeFieldType("p");
	public static final BridgeFieldType DROP_DOWN_LIST = new BridgeFieldType("l");
	public static final BridgeFieldType CHECKBOX = new BridgeFieldType("c");
	public static final BridgeFieldType RADIO_BUTTON = new BridgeFieldType("r");
	public static final BridgeFieldType HEADER = new BridgeFieldType("h");

	private final String name;

	private BridgeFieldType(String name) {
		this.name = name;
	}

	public  String getName() {
		return name;
	}
	
	/**
	 * Trims the input before matching, so " p " yields PASSWORD; a null input throws
	 * NullPointerException at trim.
	 */
	public static BridgeFieldType valueOf(String bridgeFieldType) {
		BridgeFieldType result = null;
		String trimmedField = bridgeFieldType.trim();
		if (trimmedField.equalsIgnoreCase(STRING.getName())) {
			result = STRING;
		} else if (trimmedField.equalsIgnoreCase(PASSWORD.getName())) {
			result = PASSWORD;
		} else if (trimmedField.equalsIgnoreCase(DROP_DOWN_LIST.getName())) {
			result = DROP_DOWN_LIST;
		} else if (trimmedField.equals(CHECKBOX.getName())) {
			result = CHECKBOX;
		} else if (trimmedField.equals(RADIO_BUTTON.getName())) {
			result = RADIO_BUTTON;
		} else if (trimmedField.equals(HEADER.getName())) {
			result = HEADER;
		} else {
			// Unknown codes are logged and null is returned, so callers must handle a null type.
			Log.e(TAG, "valueOf: Unable to parse unknown value for BridgeFieldType: '" + trimmedField + "'.");
		}
			
		return result;
	}
}
