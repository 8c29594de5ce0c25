/*
 * Integer states of the connection handshake, from uninitialized through connecting, signing in
 * and syncing contacts, groups and messages to finished, plus reconnecting, signing out and
 * ghosted.
 */
package com.norverex.core.constants;

public interface HandshakeConstants {

    public static final int HANDSHAKE_UNINITIALIZED = -1;

    public static final int HANDSHAKE_CONNECTING = 0;

    public static final int HANDSHAKE_SIGNING_IN = 1;

    public static final int HANDSHAKE_SYNCHRONIZING_CONTACTS = 2;

    public static final int HANDSHAKE_SYNCHRONIZING_GROUPS = 3;

    public static final int HANDSHAKE_SYNCHRONIZING_MESSAGES = 4;

    public static final int HANDSHAKE_FINISHED = 5;
    
    public static final int REESTABLISHING_CONNECTION = 6;

    public static final int HANDSHAKE_SIGNING_OUT = 7;

    public static final int GHOSTED = 8;
}
