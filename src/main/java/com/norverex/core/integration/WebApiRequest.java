package com.norverex.core.integration;

import com.norverex.core.Log;
import com.norverex.core.integration.jswitch.JSwitchConnection;
import com.norverex.core.main.connectors.HttpConnector;
import com.norverex.core.main.connectors.HttpResponse;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class allows external interaction to the site API.  Requests are made either with an http connector
 * or with the JSwitch connection.
 */
public class WebApiRequest {
    
    /** The logging tag for this class */
    private static final String TAG = "WebApiRequest";
    
    private static final String HOST = "www.chatservice.example";
    
    /** The path to the api. */
    private static final String PATH = "/c/api.php?format=json&";
    
    /** The port of the web service */
    private static final int PORT = 80;
    
    /** The jswitch connection */
    private static JSwitchConnection mJswitch;
    
    /** The api action to submit. */
    private String mAction;
    
    /** The parameters that get send with an action. */    
    private StringBuffer mParameters;
   
    /** The JSON object created from the response of the action */    
    private JSONObject mResponse;
    
    /** Http Connection */
    private final HttpConnector mConnector;
    
    /**
     * Creates a request
     */
    public WebApiRequest() {
        this(null);
    }
    
    /**
     * Create a request
     * @param connector http connector
     */
    public WebApiRequest(final HttpConnector connector) {
        mConnector = connector;
    }
    
    /**
     * Set the action for the request.
     * 
     * @param action the api action to submit.
     */
    public void setAction(String action) {
        mAction = action;
    }
    
    /**
     * Add a parameter to the request.
     * 
     * @param key the key for the parameter
     * @param value the value for the parameter
     */
    public void addParameter(String key, String value) {
        if (mParameters == null) {
            mParameters = new StringBuffer();
        }
        if (mParameters.length() > 0) {
            mParameters.append("&");
        }
        mParameters.append(key);
        mParameters.append("=");
        mParameters.append(value);
    }
    
    /**
     * Clears the parameters
     */
    public void clearParameters() {
        mParameters = null;
    }
    
    /**
     * Submits the request to the server. If http connector is set, it uses that, otherwise uses jswitch connection.
     */
    public void submit() {
        if (mConnector != null) {
            submitWithConnector(); 
        }
        else {
            submitWithUrlQuery();
        }
    }

    /**
     * Submits the request to the server with the jswitch connection.
     */
    private void submitWithUrlQuery() {
        mResponse = null;
    	String fullParams = "action=" + mAction + (mParameters == null ? "" : "&" + mParameters);
        Object lock = new Object();
        CustomResponseListener listener = new CustomResponseListener(lock);
        mJswitch.sendUrlQuery("api", fullParams, null, null, listener);
        if (listener.getData() != null) {
            String response = new String(listener.getData());
            int bodyStart = response.indexOf("\r\n\r\n");
            if (bodyStart > 0) {
                response = response.substring(bodyStart + 4);
                if (response.startsWith("[")) {
                    response = response.substring(1);
                }
                if (response.endsWith("]")){
                    response = response.substring(0, response.length() - 1);
                }
                try {
					mResponse = new JSONObject(response);
				} catch (JSONException e) {
					Log.e(TAG, "submit: Unknown response", e);
				}
            }
        }
    }

    /**
     * Submits the request to the server with the http connector.
     */
    private void submitWithConnector() {
    	mResponse = null;
		String fullPath = PATH + "action=" + mAction + (mParameters == null ? "" : "&" + mParameters);
    	HttpResponse response = null; 
    	try {
			mConnector.open(HOST, fullPath, PORT);
			response = mConnector.getHttpResponseData();
		} catch (IOException e) {
			return;
		} finally {
			mConnector.close();
		}
        if (response.getBody() != null && response.getBody().length != 0) {
            String responseStr = new String(response.getBody());
            if (responseStr.startsWith("[")) {
            	responseStr = responseStr.substring(1);
            }
            if (responseStr.endsWith("]")){
            	responseStr = responseStr.substring(0, responseStr.length() - 1);
            }
            try {
				mResponse = new JSONObject(responseStr);
			} catch (JSONException e) {
				Log.e(TAG, "submit: Unknown response", e);
			}
        }
    }
    
    /**
     * Returns true when the response is a success.
     * 
     * @return true if the response was successful, otherwise false.
     */
    public boolean successful() {
    	try {
			return !mResponse.getString("name").equals("error");
		} catch (JSONException e) {
			return true;
		} catch (NullPointerException e) { // no response was received
			return false;
		}
    }
    
    /**
     * Returns the error message when the request was unsuccessful.
     * 
     * @return the error message.
     */
    public String getMessage() {
    	try {
			return mResponse.getJSONObject("value").getString("message");
		} catch (JSONException e) {
			return null; // simply return null
		} catch (NullPointerException e) { // no response was received
			return null; // simply return null
		}
    }
    
    /**
     * Returns the error code when the request was unsuccessful.
     * 
     * @return the error code.
     */
    public int getErrorCode() {
    	try {
			return mResponse.getJSONObject("value").getInt("code");
		} catch (JSONException e) {
			return 0; // return 0
		} catch (NullPointerException e) { // no response was received
			return -1;
		}
    }
    
    /**
     * Returns the Json response
     * @return The json response
     */
    public JSONObject getJsonResponse() {
    	return mResponse;
    }
    
    /**
     * A static method to bind a jswitch connection
     * @param jswitch the jswitch connection.
     */
    public static void setJswitch(JSwitchConnection jswitch) {
        mJswitch = jswitch;
    }

}
