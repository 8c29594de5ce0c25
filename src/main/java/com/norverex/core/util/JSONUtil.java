package com.norverex.core.util;

import com.norverex.core.Log;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility class for working with JSON data.
 * 
 * 
 */
public class JSONUtil {
    
    /**
     * Logging tag.
     */
    private static final String TAG = "JSONUtil";
    
    /**
     * Get a JSONObject from byte array
     * @param data the byte array to create the JSONObject from
     * @return the JSONObject created or null if there was a failure.
     */
    public static JSONObject JSONFromBytes(final byte[] data) {
        String jsonString;
        JSONObject jsonObj = null;
        
        try {
            // Falls back to the platform default charset if UTF-8 is not supported.
            jsonString = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            jsonString = new String(data);
        }
        // Expects a full HTTP response (status line, headers, a blank line, then a JSON body) and
        // gives null on any failure.
        jsonString = easyHttpBodySplit(jsonString, true);
        if (jsonString != null) {
            try {
                jsonObj = new JSONObject(jsonString);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse JSON string.", e);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Failed to parse JSON string as number.", e);
            }
        }
        return jsonObj;
    }
    
    /**
     * Same as JSONFromBytes, but keeps the outer brackets and parses a JSONArray; returns null on
     * failure.
     */
    public static JSONArray JSONArrayFromBytes(final byte[] data) {
        String jsonString;
        JSONArray jsonArray = null;

        try {
            jsonString = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            jsonString = new String(data);
        }
        
        jsonString = easyHttpBodySplit(jsonString, false);
        if (jsonString != null) {
            try {
                jsonArray = new JSONArray(jsonString);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse JSON string.", e);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Failed to parse JSON string as number.", e);
            }
        }
        return jsonArray;
    }
    
    /**
     * Retrieve the body from an HTTP string.
     * This method uses only the string content and a vector constructed by
     * splitting the header; each header is inserted into the body JSON.
     * @param httpString the http string to retrive the body from
     * @return the body retrieved or null if failed
     */
    private static String easyHttpBodySplit(String httpString, final boolean removeArray) {
        try {
            int bodyStart;
            Vector headers = easyHttpHeaderSplit(httpString);
            // The body starts after the four-character blank-line separator.
            bodyStart = httpString.indexOf("\r\n\r\n");
            final int bodyEnd = httpString.length();
            httpString = httpString.substring(bodyStart + 4, bodyEnd);
            
            final StringBuffer sb = new StringBuffer(httpString);
            
            String[] keyPair;
            for (int i = 0; i < headers.size(); ++i) {
                // The buffer is rebuilt from httpString on each pass, so every header adds to the
                // result of the previous one.
                sb.setLength(0);
                sb.append(httpString);
                // Each header goes in two characters before the end; for example, body [{"a":1}]
                // with "Server: x" becomes [{"a":1, "Server" : "x"}].
                keyPair = (String[])headers.elementAt(i);
                
                // Insert this header into the response JSON.
                sb.insert(sb.length() - 2, ", \"" + keyPair[0] + "\" : " + keyPair[1]);
                httpString = sb.toString();
            }
            
            /* Remove array brackets since we grab values out of response JSON using only keys. */
            if (removeArray && (sb.charAt(0) == '[') && (sb.charAt(sb.length() - 1) == ']')) {
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
            }
            
            httpString = sb.toString();
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to get HTTP body from: \n" + httpString);
            // Any exception, including a null header vector from easyHttpHeaderSplit, makes the
            // result null.
            httpString = null;
        }
        return httpString;
    }
    
    /**
     * Splits the headers of a HTTP response into a Vector of key, value pairs.
     * @param httpString the HTTP response string.
     * @return the vector created or null if creation fails.
     */
    private static Vector easyHttpHeaderSplit(final String httpString) {
        Vector keyValuePairs = null;
        try {
            // Skips the status line up to the first newline; the headers end at the blank line.
            int headerStart = httpString.indexOf('\n') + 1;
            int headerEnd = httpString.indexOf("\r\n\r\n");
            String headers = httpString.substring(headerStart, headerEnd);
            
            String[] keyPair;
            keyValuePairs = new Vector(2, 1);
            while (headers.length() != 0) {
                keyPair = new String[2];
                
                // When no ": " remains, parsing stops and the rest is dropped.
                headerEnd = headers.indexOf(": ");
                if (headerEnd == -1) {
                    break;
                }
                keyPair[0] = headers.substring(0, headerEnd);
                
                headerStart = headers.indexOf("\r\n");
                if (headerStart == -1) {
                    // The last header has no trailing CRLF and takes the rest of the text.
                    keyPair[1] = headers.substring(headerEnd + 2);
                } else {
                    keyPair[1] = headers.substring(headerEnd + 2, headerStart);
                }
                
                // Values are wrapped in quotes with quotes, backslashes and control characters
                // escaped, so the JSON parses.
                keyPair[1] = JSONObject.quote(keyPair[1]);
                keyValuePairs.addElement(keyPair);
                
                if (headerStart == -1) {
                    headers = "";
                } else {
                    headers = headers.substring(headerStart + 2);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Couldn't parse HTTP headers.", e);
            keyValuePairs = null;
        }
        return keyValuePairs;
    }
}
