package com.melmelia.norverex.util;

import com.melmelia.norverex.Log;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class JSONUtil {
    private static final String TAG = "JSONUtil";
    
    /**
     * Parses the body of an HTTP response as JSON, adding the response
     * headers as extra string fields.
     * 
     * @param data Byte array that was returned from a URL connection.
     * @return data if one was found, else null.
     */
    public static JSONObject JSONFromBytes(byte[] data) {
        JSONObject jsonObj = null;
        String jsonString = null;
        
        try {
            // The data must be a whole HTTP response: status line, headers, a blank line, then a
            // JSON body.
            jsonString = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException eu) {
            jsonString = new String(data);
        }
        // Returns null when the text cannot be split, and parsing is then skipped.
        jsonString = easyHttpBodySplit(jsonString);
        if (jsonString != null) {
            //Attempt to parse as JSON.
            try {                
                jsonObj = new JSONObject(jsonString);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse JSON string.", e);
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "Failed to parse JSON string as number.", nfe);
            }
        }
        return jsonObj;
    }

    // Simple HTTP parsing: takes the body after the blank line and inserts
    // each header as a string field just before the closing bracket.
    private static String easyHttpBodySplit(String httpString) {
        try {
            Vector headers = easyHttpHeaderSplit(httpString);
            
            // Adding 3 and then 1 starts the body just after the 4-character "\r\n\r\n".
            int start = httpString.indexOf("\r\n\r\n") + 3;
            httpString = httpString.substring(start + 1, httpString.length());
            
            StringBuffer sb = new StringBuffer(httpString);
            // Each header is inserted two characters before the end. For a body such as "[{...}]",
            // that puts it inside the object, before "}]".
            for (int i = 0; i < headers.size(); i++) {
                sb.setLength(0);
                sb.append(httpString);
                String []keyPair = (String[])headers.elementAt(i);
                sb.insert(sb.length() - 2, ", \"" + keyPair[0]+"\" : "
                        + keyPair[1]);
                httpString = sb.toString();
            }
            // A body wrapped in one array has its outer brackets removed, so the single object
            // inside can be parsed.
            if (sb.charAt(0) == '['
                    && (sb.charAt(sb.length() - 1) == ']')) {
                sb.deleteCharAt(0);
                sb.deleteCharAt(sb.length() - 1);
            }
            httpString = sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get HTTP body from: \n" + httpString);
            httpString = null;
        }
        return httpString;
    }
    
    private static Vector easyHttpHeaderSplit(String httpString) {
        try {
            // The first line is the status line and is skipped.
            int firstNewLine = httpString.indexOf('\n') + 1;
            int headerEnd = httpString.indexOf("\r\n\r\n");
            String headers = httpString.substring(firstNewLine, headerEnd);
            Vector keyValuePairs = new Vector(2, 1);
            while (headers.length() != 0) {
               String []keyPair = new String[2];
               
               int keyEnd = headers.indexOf(": ");
               // Parsing stops at the first line without ": ". Any headers after it are dropped.
               if (keyEnd == -1) {
                   break;
               }
               keyPair[0] = headers.substring(0, keyEnd);
               
               int valueEnd = headers.indexOf("\r\n");
               if (valueEnd == -1) {
                   keyPair[1] = headers.substring(keyEnd + 2);
               } else {
                   keyPair[1] = headers.substring(keyEnd + 2, valueEnd); 
               }
               // Values are quoted as JSON strings, with quotes and backslashes escaped.
               // "Content-Type: text/plain" becomes ["Content-Type", "\"text/plain\""].
               keyPair[1] = JSONObject.quote(keyPair[1]);
               keyValuePairs.addElement(keyPair);
               
               if (valueEnd == -1) {
                    headers = "";
               } else {
                   headers = headers.substring(valueEnd + 2);
               }
            }
            return keyValuePairs;
        } catch (Exception e) {
            Log.e(TAG, "Couldn't parse HTTP headers.", e);
            return null;
        }
    }
}
