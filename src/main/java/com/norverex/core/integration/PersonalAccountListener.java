/*
 * Callbacks delivering personal account data: a credit balance, contact data and a location access
 * control object.
 */
package com.norverex.core.integration;

import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.contact.LocationAccessControl;

public interface PersonalAccountListener {
	public void personalCreditBalanceReceived (int credits);
	public void pesonalContactDataReceived (ContactData contact);
	public void personalAccessControlReceived (LocationAccessControl lac);
}
