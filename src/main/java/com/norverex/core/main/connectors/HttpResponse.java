package com.norverex.core.main.connectors;

import java.util.Hashtable;

/**
 * An HTTP response: status line, headers and raw body. Header names are matched case-insensitively.
 */
public class HttpResponse {

    private String mHttpVersion;
    private int mStatusCode = -1;
    private String mMessage;
    private final Hashtable mHeaders = new Hashtable();
    private byte[] mBody;

    public void setHttpVersion(String aHttpVersion) {
        mHttpVersion = aHttpVersion;
    }

    public void setStatusCode(int aStatusCode) {
        mStatusCode = aStatusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setMessage(String aMessage) {
        mMessage = aMessage;
    }

    /**
     * A header set again replaces the earlier value.
     */
    public void setHeader(String aName, String aValue) {
        if (aName != null && aValue != null) {
            mHeaders.put(aName.toLowerCase(), aValue);
        }
    }

    /**
     * @return the header value, or null if absent.
     */
    public String getHeader(String aName) {
        return (String) mHeaders.get(aName.toLowerCase());
    }

    public void setBody(byte[] aBody) {
        mBody = aBody;
    }

    public byte[] getBody() {
        return mBody;
    }
}
