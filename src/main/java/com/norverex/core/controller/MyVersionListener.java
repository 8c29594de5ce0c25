package com.norverex.core.controller;

/**
 * Told by MyAccountController when the server offers a newer client version.
 */
public interface MyVersionListener {

    public void newVersionAvailable(String aVersion, String aUrl, String aDescription, boolean aIsMandatory);
}
