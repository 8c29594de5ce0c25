/*
 * Turns error events from the core ErrorMessageController into text and hands it to the owning
 * foreground service for display. start registers this object as a listener and stop removes it,
 * so events reach the service only between the two calls. getErrorDescription describes error
 * objects by looking up localized strings for the error's what and value fields through two switch
 * tables. Exceptions and server messages get a fixed prefix instead.
 */
package com.norverex.android.error;

import android.content.Context;

import com.norverex.android.R;
import com.norverex.android.service.AbsForegroundService;
import com.norverex.core.constants.NorverexError;
import com.norverex.core.controller.ErrorMessageController;
import com.norverex.core.controller.ErrorMessageListener;

public class ErrorReporter implements ErrorMessageListener {

	
	/**
	 * Used both as the Context for string lookups and as the display target.
	 */
	private final AbsForegroundService mService;
	public ErrorReporter(final AbsForegroundService service) {
		mService = service;
	}
	
	public void start() {
		ErrorMessageController.registerListener(this);
	}
	
	public void stop() {
		ErrorMessageController.unregisterListener(this);
	}
	
	@Override
	public void errorOccured(final NorverexError error) {	
		showErrorMessage(getErrorDescription(mService, error));
	}

	@Override
	public void errorOccured(final Throwable t) {
		// A null exception message appears as the text null, because StringBuilder appends a null
		// string that way.
		showErrorMessage(new StringBuilder("Exception:\n").append(t.getMessage()).toString());
		
	}

	@Override
	public void errorOccured(final String serverSideMessage) {
		showErrorMessage(new StringBuilder("Server message:\n").append(serverSideMessage).toString());
	}
	
	private void showErrorMessage(final String errorMessage) {
		mService.showErrorMessage(errorMessage);
	}
	
	public static String getErrorDescription(final Context context, final NorverexError error) {
		// Returned unchanged for any type other than 0 or 1, and for type 0 with a value other
		// than -100.
		String desc = "Internal error";
		switch (error.getType()) {
		case 0:
			// Processor error; -100 means disconnected
			if (error.getValue() == -100) {
				desc = context.getString(R.string.error_disconnected);
			}
		break;
	  
		// For example, what 2 and value 5 give the what_2 text, a colon, the code_5 text and a
		// full stop. An unmapped value shows UNKNOWN ERROR in the second part.
		case 1:
			// Command error
			desc = new StringBuilder(getErrorTypeString(context,  error.getWhat())).append(": ").append(getErrorString(context, error.getValue())).append(".").toString();
		break;
	 
		}
		return desc;
	}
	
	private static String getErrorString(final Context context, int value) {
		final int id = getErrorMessageId(context, value);
		// Resource ids are positive, so the -1 that getErrorMessageId returns for an unmapped code
		// selects the fallback text.
		return id > 0 ? context.getString(id) : "UNKNOWN ERROR";
	}
	
	/**
	 * Returns the id of the localized error message for a specified error code,
	 * or -1 if there is none.
	 */
	public static int getErrorMessageId(final Context context, final int errorCode) {
		int id = -1;
		// Codes 28 and 30 share the session_expired message. Codes below 0 or above 33 have no
		// case and return -1.
		switch (errorCode) {
		case 0: 
			id = R.string.code_0;
			break;
		case 1:
			id = R.string.code_1;
			break;
		case 2:
			id = R.string.code_2;
			break;
		case 3: 
			id = R.string.code_3;
			break;
		case 4: 
			id = R.string.code_4;
			break;
		case 5: 
			id = R.string.code_5;
			break;
		case 6: 
			id = R.string.code_6;
			break;
		case 7: 
			id = R.string.code_7;
			break;
		case 8: 
			id = R.string.code_8;
			break;
		case 9: 
			id = R.string.code_9;
			break;
		case 10: 
			id = R.string.code_10;
			break;
		case 11: 
			id = R.string.code_11;
			break;
		case 12: 
			id = R.string.code_12;
			break;
		case 13: 
			id = R.string.code_13;
			break;
		case 14: 
			id = R.string.code_14;
			break;
		case 15: 
			id = R.string.code_15;
			break;
		case 16:
			id = R.string.code_16;
			break;
		case 17:
			id = R.string.code_17;
			break;
		case 18: 
			id = R.string.code_18;
			break;
		case 19:
			id = R.string.code_19;
			break;
		case 20:
			id = R.string.code_20;
			break;
		case 21:
			id = R.string.code_21;
			break;
		case 22: 
			id = R.string.code_22;
			break;
		case 23: 
			id = R.string.code_23;
			break;
		case 24: 
			id = R.string.code_24;
			break;
		case 25: 
			id = R.string.code_25;
			break;
		case 26: 
			id = R.string.code_26;
			break;
		case 27: 
			id = R.string.code_27;
			break;
		case 28: 
			id = R.string.session_expired;
			break;
		case 29: 
			id = R.string.ghosted;
			break;
		case 30:
			id = R.string.session_expired;
			break;
		case 31:
			id = R.string.code_31;
			break;
		case 32: 
			id = R.string.code_32;
			break;
		case 33: 
			id = R.string.code_33;
			break;

		}
		return id;
	}
	
	private static String getErrorTypeString(final Context context, final int what) {
		int id;
		// Unlike getErrorMessageId, an unknown what returns a fixed English string directly
		// instead of an id.
		switch (what) {
		case 0: id = R.string.what_0;
		break;
  
		case 1: id = R.string.what_1;
		break;
		case 2: id = R.string.what_2;
		break;
		case 3: id = R.string.what_3;
		break;
		case 4: id = R.string.what_4;
		break;
		case 5: id = R.string.what_5;
		break;
		case 6: id = R.string.what_6;
		break;
		case 7: id = R.string.what_7;
		break;
		case 8: id = R.string.what_8;
		break;
		case 9: id = R.string.what_9;
		break;
		case 10: id = R.string.what_10;
		break;
		case 11: id = R.string.what_11;
		break;
		case 12: id = R.string.what_12;
		break;
		case 13: id = R.string.what_13;
		break;
		case 14: id = R.string.what_14;
		break;
		case 15: id = R.string.what_15;
		break;
		case 16: id = R.string.what_16;
		break;
		case 17: id = R.string.what_17;
		break;
		case 18: id = R.string.what_18;
		break;
		case 19: id = R.string.what_19;
		break;
		case 20: id = R.string.what_20;
		break;
		case 21: id = R.string.what_21;
		break;
		case 22: id = R.string.what_22;
		break;
		case 23: id = R.string.what_23;
		break;
		case 24: id = R.string.what_24;
		break;
		case 25: id = R.string.what_25;
		break;
		default: return "UNKNOWN ERROR TYPE";
		}
		// Only reached after one of the cases 0 to 25 has set id.
		return context.getString(id);
	}
}
