package com.norverex.core.main.connectors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A plain HTTP/1.1 client for one request at a time: open a page, optionally set request headers,
 * then GET or POST it and read the whole response.
 */
public class HttpConnector {

    private HttpURLConnection mConnection;

    public HttpConnector(String aHost, String aPage, int aPort) throws IOException {
        open(aHost, aPage, aPort);
    }

    /**
     * Prepares a request to http://host:port/path, dropping any earlier one. Nothing is sent until
     * getHttpResponseData.
     */
    public void open(String aHost, String aPath, int aPort) throws IOException {
        close();
        mConnection = (HttpURLConnection) new URL("http", aHost, aPort, aPath).openConnection();
        mConnection.setUseCaches(false);
        mConnection.setInstanceFollowRedirects(false);
    }

    /**
     * Sets a request header; only takes effect before the request is sent.
     */
    public void setHeader(String aKey, String aValue) throws IOException {
        mConnection.setRequestProperty(aKey, aValue);
    }

    /**
     * Sends a GET and reads the response.
     */
    public HttpResponse getHttpResponseData() throws IOException {
        return readResponse();
    }

    /**
     * Sends the data as the body of a POST and reads the response.
     */
    public HttpResponse getHttpResponseData(byte[] aPostData) throws IOException {
        mConnection.setRequestMethod("POST");
        mConnection.setDoOutput(true);
        mConnection.setFixedLengthStreamingMode(aPostData.length);
        OutputStream out = mConnection.getOutputStream();
        try {
            out.write(aPostData);
        } finally {
            out.close();
        }
        return readResponse();
    }

    public void close() {
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }

    /**
     * Error statuses are returned as responses too, with the error body.
     */
    private HttpResponse readResponse() throws IOException {
        HttpResponse response = new HttpResponse();
        int statusCode = mConnection.getResponseCode();
        response.setStatusCode(statusCode);
        response.setMessage(mConnection.getResponseMessage());

        // Field 0 is the status line, e.g. "HTTP/1.1 200 OK".
        String statusLine = mConnection.getHeaderField(0);
        if (statusLine != null && statusLine.startsWith("HTTP/") && statusLine.indexOf(' ') > 5) {
            response.setHttpVersion(statusLine.substring(5, statusLine.indexOf(' ')));
        }
        for (int i = 1; mConnection.getHeaderFieldKey(i) != null; i++) {
            response.setHeader(mConnection.getHeaderFieldKey(i), mConnection.getHeaderField(i));
        }

        InputStream in = (statusCode >= 400) ? mConnection.getErrorStream() : mConnection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] block = new byte[1024];
                int read;
                while ((read = in.read(block)) != -1) {
                    body.write(block, 0, read);
                }
            } finally {
                in.close();
            }
        }
        response.setBody(body.toByteArray());
        return response;
    }
}
