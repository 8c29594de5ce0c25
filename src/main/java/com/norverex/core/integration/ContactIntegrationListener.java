/*
 * Callbacks that deliver received contact details and incoming contact invitations to an
 * implementing listener.
 */
package com.norverex.core.integration;

import com.norverex.core.model.contact.ContactData;

import java.util.Vector;

public interface ContactIntegrationListener {
	public void contactDetailsReceived (Vector contacts);
	public void contactInvitationReceived (ContactData contact, String message);
}
