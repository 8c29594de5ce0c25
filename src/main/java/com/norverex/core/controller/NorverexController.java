/*
 * Abstract base that holds a switch-facing client set through setJswitch and a package-visible
 * list of sign-out listeners; subclasses supply out-of-memory and sign-out handling.
 */
package com.norverex.core.controller;

import com.norverex.core.integration.jswitch.interfaces.SwitchFacingClient;

import java.util.Vector;

public abstract class NorverexController {

	private final Vector signOutListeners = new Vector();
	protected SwitchFacingClient jswitch;

	public NorverexController() {
		// Each controller adds itself as the first entry of its own sign-out listener list.
		signOutListeners.addElement(this);
	}

	Vector getSignOutListeners() {
		return signOutListeners;
	}

	abstract void handleOutOfMemory();

	abstract void signedOut(boolean reconnectImminent);

	public void setJswitch(SwitchFacingClient jswitch) {
		this.jswitch = jswitch;
	}

}
