/*
 * Checks the fields of a new account and returns the first broken rule as one of the int codes,
 * while registering itself always throws. setSecurityManager and the two result callbacks have
 * empty bodies, and the two hooks that NorverexController requires are filled with no-ops.
 */
package com.norverex.core.controller;

public class NewAccountControllerBase extends NorverexController {

	public void registerNewAccount(String userName, String userNickname,
			String userNumber, String userPassword, String userPasswordRetyped) {
		// Always throws, whatever the arguments; validate can still be used to check the input.
		throw new RuntimeException(
				"Registering new account is not supported, as the server guys fear for the security.");
	}

	public void setSecurityManager(com.norverex.core.security.SecurityManager security) {
	}

	public void registerNewAccountFailed() {
	}

	public void registerNewAccountSucceeded() {
	}

	public static final int NO_VALIDATION_ERRORS = 0;
	public static final int USERNAME_MISSING = 1;
	public static final int USERNAME_NOT_EMAIL = 2;
	public static final int PASSWORD_MISMATCH = 3;
	public static final int PASSWORD_TOO_SHORT = 4;

	protected NewAccountControllerBase() {
	}

	/**
	 * The checks run in a fixed order and stop at the first failure, so only one code comes back.
	 * The nickname and number are never checked.
	 */
	public int validate(String userName, String userNickname, String userNumber,
			String userPassword, String userPasswordRetyped) {
		if (userName == null || userName.length() < 1)
			return USERNAME_MISSING;
		if (userName.indexOf("@") < 1 || userName.indexOf("@") > userName.length() - 4)
			return USERNAME_NOT_EMAIL;
		if (userPassword == null || userPassword.length() < 6)
			return PASSWORD_TOO_SHORT;
		// userPassword is known to be non-null here because the length check above has already
		// returned on null.
		if (userPasswordRetyped == null || !userPassword.equals(userPasswordRetyped))
			return PASSWORD_MISMATCH;

		return NO_VALIDATION_ERRORS;
	}

	@Override
	void handleOutOfMemory() {
	}

	@Override
	void signedOut(boolean reconnectImminent) {
	}

}
