/*
 * Each callback carries the new state: manual mode comes with the chosen country and an area text,
 * automatic mode with nothing. Access control and the account holder's own location arrive as
 * separate events.
 */
package com.norverex.core.controller;

import com.norverex.core.location.IsoCountry;
import com.norverex.core.model.contact.Location;
import com.norverex.core.model.contact.LocationAccessControl;

/**
 * Receives changes of the account holder's location service from MyAccountController.
 */
public interface MyLocationServiceListener {

    public void autoLocationServiceStarted();

    public void manualLocationServiceStarted(IsoCountry aCountry, String aArea);

    public void locationServiceDisabled();

    public void accessControlReceived(LocationAccessControl aAccessControl);

    public void myLocationReceived(Location aLocation);
}
