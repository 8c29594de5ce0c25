package com.norverex.core.controller;

/**
 * Receives the outcome of signing in and the end of the session, from MyAccountController.
 */
public interface MyLoginListener {

    public void loginSuccess();

    public void loginFailed(String aReason);

    public void loggedOut();

    /**
     * The same account signed in elsewhere and this session was closed.
     */
    public void ghosted();

    public void connectionLost();
}
