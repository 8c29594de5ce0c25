/*
 * Callbacks that deliver the account's own data: its contact details, its credit balance and its
 * location access control settings.
 */
package com.melmelia.norverex.integration;

import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.contact.LocationAccessControl;

public interface PersonalAccountListener {

	void pesonalContactDataReceived(ContactData data);
	void personalCreditBalanceReceived(int balance);
	void personalAccessControlReceived(LocationAccessControl lac);

}
