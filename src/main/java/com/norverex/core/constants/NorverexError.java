package com.norverex.core.constants;

/**
 * An error to report to the user. Type 0 is a processor error carrying only a value (-100 means
 * disconnected); type 1 is a command error: the server answered request kind "what" with a
 * non-success status.
 */
public final class NorverexError {

    private final int mType;
    private final int mWhat;
    private final int mValue;

    private NorverexError(int type, int what, int value) {
        mType = type;
        mWhat = what;
        mValue = value;
    }

    public static NorverexError newError(int value) {
        return new NorverexError(0, -1, value);
    }

    public static NorverexError newServerResponse(int what, int status) {
        return new NorverexError(1, what, status);
    }

    public int getType() {
        return mType;
    }

    public int getWhat() {
        return mWhat;
    }

    public int getValue() {
        return mValue;
    }
}
