/*
 * Integer codes for why a connection ended: a reconnect, a logout, being ghosted, a failed logon
 * or a connection timeout.
 */
package com.norverex.core.constants;

public final class DisconnectReasonConstants {

    public static final int DISCONNECT_REASON_RECONNECT = 0;

    public static final int DISCONNECT_REASON_LOGOUT = 1;

    public static final int DISCONNECT_REASON_GHOSTED = 2;

    public static final int DISCONNECT_REASON_LOGON_FAILED = 3;

    public static final int DISCONNECT_REASON_CONNECTION_TIMEOUT = 4;

}
