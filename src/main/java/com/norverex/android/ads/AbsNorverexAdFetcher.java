/*
 * Fetches ads in a loop on a background HandlerThread. init builds the ad API URL from account,
 * device and chat details and creates the worker handler, and start then posts the first fetch
 * message. Before each request, the worker checks the message count and the time since the last
 * ad, using subclass hooks; requestNextAd then does a blocking HTTP GET and parses the JSON on the
 * UI handler. Parsed ad data goes back to the worker through onAdViewLoaded, where banner images
 * are cached locally before the listener is told and the next fetch is scheduled. The volatile
 * mStopped flag is checked at every stage, so stop() ends the loop by dropping messages rather
 * than removing them.
 */
package com.norverex.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

import com.norverex.android.R;
import com.norverex.android.provider.FileProvider;
import com.norverex.android.util.DeviceIdHelper;
import com.norverex.core.Log;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.model.Contactable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsNorverexAdFetcher implements IAdvertFetcher {

	private static final String TAG = "NorverexAdFetcher";
	
	/**
	 * Message codes handled by the worker handler; msg.obj carries either a View or a
	 * NorverexAdvertData.
	 */
	private static final int MSG_WHAT_FETCH_ADVERT = 100;
	private static final int MSG_WHAT_ADVERT_LOADED = 200;
	private static final int MSG_WHAT_ADVERT_FAILED = 300;
	
	/**
	 * Delays in milliseconds: immediate on start, 10 s after a fetch or a skipped check, 30 s
	 * after a failure.
	 */
	private static long SHORT_DELAY = 0;
	private static long MEDIUM_DELAY = 10000;
	private static long LONG_DELAY = 30000;
	
	public static final String AD_PROVIDER_ID_ADDMIRED = "1";
	public static final String AD_PROVIDER_ID_ADMOB = "2";
	public static final String AD_PROVIDER_ID_NORVEREX = "3";
	public static final String AD_PROVIDER_ID_MOBCLIX = "4";
	
	private static final String AD_TYPE_SDK = "sdk";
	private static final String AD_TYPE_BANNER = "banner";
	private static final String AD_TYPE_TEXT = "text";
	
	private static final String AD_PARAM_AD_VERSION = "1.01";
	private static final String AD_PARAM_DEVICE_ID_ANDROID = "8";
	private static final String AD_PARAM_DESTINATION_GROUP = "GROUP";
	private static final String AD_PARAM_DESTINATION_PRIVATE = "PRIVATE";
	private static final String AD_PARAM_DESTINATION_BRIDGE = "BRIDGE";
	private static final String AD_PARAM_PLACEMENT_DYNAMIC = "CHAT_DYNAMIC";
	
	private static final int MIN_MESSAGES_BETWEEN_ADS = 10;
	private static final int DEFAULT_DESIRED_MESSAGES_BETWEEN_ADS = 20;
	private static final int DEFAULT_MAX_TIME_SECS_BETWEEN_ADS = 30;
	
	/**
	 * Both thresholds start at the defaults and are overwritten from each successful JSON
	 * response.
	 */
	private int mDesiredMessagesBetweenAds = DEFAULT_DESIRED_MESSAGES_BETWEEN_ADS;
	private long mMaxTimeMillisBetweenAds = DEFAULT_MAX_TIME_SECS_BETWEEN_ADS * 1000;
	
	private HandlerThread mHandlerThread;
	private Handler mWorkerHandler;
	private Handler mUiHandler;
	private Context mContext;
	private IAdvertFetchListener mListener;
	/**
	 * Volatile because it is written by start/stop callers and read on both the worker and UI
	 * threads; it starts true, so nothing runs until start().
	 */
	private volatile boolean mStopped = true;
	private Contactable mChatContactable;
	
	private String mAdvertApiUrl;
	
	public AbsNorverexAdFetcher(Contactable chatContactable) {
		mChatContactable = chatContactable;
	}
	
	public int getDesiredMessagesBetweenAds() {
		return mDesiredMessagesBetweenAds;
	}
	
	/**
	 * A return of -1 means no ad has been shown yet, which makes the worker fetch without any
	 * spacing checks.
	 */
	public abstract int getLastAdViewPosition();
	
	public abstract long getLastAdViewTimeMillis();
	
	public abstract int getNumOfTotalMessages();
	
	/**
	 * Hands a loaded ad to the worker thread as MSG_WHAT_ADVERT_LOADED, preferring the View when
	 * both are set; the ad is dropped once stopped or destroyed.
	 */
	private void onAdViewLoaded(View adView, NorverexAdvertData adData) {
		
		Log.d(TAG, "onAdViewLoaded - adView:" + adView + ", adData:" + adData);
		
		if (mStopped || mWorkerHandler == null) {
			return;
		}
		
		if (adView != null)
			mWorkerHandler.obtainMessage(MSG_WHAT_ADVERT_LOADED, adView).sendToTarget();
		else 
			mWorkerHandler.obtainMessage(MSG_WHAT_ADVERT_LOADED, adData).sendToTarget();
	}
	
	/**
	 * Becomes a no-op after stop() or destroy(), and that is what ends the fetch loop, since every
	 * handler path reschedules through here.
	 */
	private void scheduleNextAdFetch( long delayMillis, String reason) {
		
		Log.d(TAG, "scheduleNextAdFetch - reason:" + reason);
		
		if (mStopped || mWorkerHandler == null) {
			return;
		}
		
		mWorkerHandler.sendEmptyMessageDelayed(MSG_WHAT_FETCH_ADVERT, delayMillis);
	}
	
	private String decodeUrl(String url) {
		
		return url.replaceAll("\\/", "/");
	}
	
	/**
	 * Prefixes the last path segment with the full URL's hash code, e.g. ".../a/b.png" gives
	 * "<hash>_b.png", so images with the same file name under different paths get distinct cache
	 * names; the hash may be negative.
	 */
	private String makeFilename(String url) {
		
		final String result = (url.hashCode() + "_" + url.substring(url.lastIndexOf('/')+1));
		
		return result;
	}
	
	private File getCacheFile(String url) throws FileNotFoundException {
        	
    	return new File(FileProvider.getAdvertFileDirectory(mContext), makeFilename(url));
    }

    /**
     * Runs on the worker thread. If any step fails, the image URL is left untouched and the
     * listener receives the remote URL instead of a content URI.
     */
    private void saveImageFromWeb(NorverexAdvertData adData) {
    	
    	String src = adData.getImageUrl();
    	
		Log.v(TAG, "saveImageFromWeb - src:" + src);
		
		if (src == null) {
			return;
		}
        
    	HttpClient httpclient = new DefaultHttpClient();
    	InputStream is = null;
    	FileOutputStream fos = null;
		try {
			HttpGet req = new HttpGet(adData.getImageUrl());
			HttpResponse resp = httpclient.execute(req);
			is = resp.getEntity().getContent();
			
			File localFile = getCacheFile(adData.getImageUrl()); 
			fos = new FileOutputStream(localFile); 
			
			byte[] buf = new byte[1024]; 
			int len; 
			
			while((len=is.read(buf))!=-1) 
			    fos.write(buf, 0, len);
			is.close(); 
			fos.flush();
			fos.close();

			// The URL is replaced only after the whole body has been written, so a partial
			// download never becomes the ad's image.
			String contentUri = FileProvider.getAdvertFileUri(makeFilename(adData.getImageUrl()), mContext).toString();
			Log.d(TAG, "contentUri:" + contentUri);
			adData.setImageUrl(contentUri);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.w(TAG, e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.w(TAG, e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, e.toString());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			httpclient.getConnectionManager().shutdown();
		}
		
		
	}
	
    /**
     * Routes SDK-fetcher results into the same path as the fetcher's own ads: a success goes
     * through onAdViewLoaded, and a failure backs off 30 s.
     */
    private IAdvertFetchListener mMobclixAdFetchListener = new IAdvertFetchListener() {
    	
    	public void onAdvertfetchFailed(int i) {
			Log.w(TAG, "mobclix fetch failed - error:" + i);
			scheduleNextAdFetch(LONG_DELAY, "mobclix adFetchFailed - error:" + i);
		}

		public void onAdvertFetchSuccesfull(View adView, NorverexAdvertData adData) {
			onAdViewLoaded(adView, adData);
		}
	};

	private IAdvertFetcher mMobclixAdFetcher = new MobclixAdFetcher();
	
	/**
	 * Appends every pair, including the first, as "&key=value" with the value URL-encoded as
	 * UTF-8, e.g. width=320 adds "&width=320"; pairs come out in HashMap order, not insertion
	 * order.
	 */
	private String buildAdsApiUrl(String base, Map<String, String> params) {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(base);
		
		Set<String> keys = params.keySet();
		for (String key : keys) {
			try {
				sb.append("&" + key + "=" + URLEncoder.encode(params.get(key), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				sb.append("&" + key + "=" + URLEncoder.encode(params.get(key)));
				e.printStackTrace();
			}
		}
		
		return sb.toString();
	}
	
	@Override
	public void init(Context activityContext, IAdvertFetchListener listener) {
		// Must run before start(), which needs the worker handler; the context is kept for
		// resolving the cache directory and content URIs.
		mContext = activityContext;
		
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("user_id", String.valueOf(MyAccountController.getInstance().getId()));
		params.put("device_id", AD_PARAM_DEVICE_ID_ANDROID);
		params.put("IMEI", DeviceIdHelper.getTelephonyDeviceId());
		params.put("UDID", DeviceIdHelper.getAndroidId());
		params.put("ad_version", AD_PARAM_AD_VERSION);
		
		// The destination is sent only when there is a chat contact; the bridged test comes first,
		// so a bridged group is sent as BRIDGE.
		if (mChatContactable != null) {
			if (mChatContactable.isBridgedContact()) {
				params.put("destination", AD_PARAM_DESTINATION_BRIDGE);
			} else if (mChatContactable.isGroup()) {
				params.put("destination", AD_PARAM_DESTINATION_GROUP);
			} else {
				params.put("destination", AD_PARAM_DESTINATION_PRIVATE);
			}
		}
		
		params.put("placement", AD_PARAM_PLACEMENT_DYNAMIC);
		
		params.put("height", "50");
		params.put("width", "320");

		mAdvertApiUrl = buildAdsApiUrl(activityContext.getString(R.string.advert_api_url), params);
		
		Log.v(TAG, "advertApiUrl:" + mAdvertApiUrl);
		
		mMobclixAdFetcher.init(activityContext, mMobclixAdFetchListener);
		
		mListener = listener;
		
		mHandlerThread = new HandlerThread("AdvertFetchThread", 1);
		mHandlerThread.start();
		
		// Bound to the looper of the thread calling init, so init must run on a looper thread;
		// parsed responses are posted here.
		mUiHandler = new Handler();
		
		mWorkerHandler = new Handler(mHandlerThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {

				NorverexAdvertData adData = null;
				View adView = null;
				
				if (msg.obj instanceof NorverexAdvertData) {
					adData = (NorverexAdvertData)msg.obj;
				} else if (msg.obj instanceof View) {
					adView = (View)msg.obj;
				}
				
				// A stopped fetcher consumes the message without rescheduling, which stops the
				// loop; start() clears the queue and posts a fresh fetch.
				if (mStopped) {
					super.handleMessage(msg);
					return;
				}
				
				switch (msg.what) {
				
				case MSG_WHAT_FETCH_ADVERT:
					if (getLastAdViewPosition() == -1) {
						 
						 requestNextAd(-1);
					} else {
						int count = getNumOfTotalMessages();
						int lastAdViewPosition = getLastAdViewPosition();
						// Distance is the number of messages after the last ad, e.g. 25 messages
						// with the last ad at position 12 gives 25-1-12 = 12.
						int distance = lastAdViewPosition >= 0 ? (count - 1 - lastAdViewPosition) : count;
					
						// A distance below 10 always waits. With 10 to 19 messages, the fetch
						// waits until the time limit passes (30 s by default); at 20 or more it
						// fetches at once.
						if (distance < MIN_MESSAGES_BETWEEN_ADS) {
							scheduleNextAdFetch(MEDIUM_DELAY, "fetch skipped - less than min messages between ads - distance:" + distance);
							break; 
						}
						
						long timeElapsed = System.currentTimeMillis() - getLastAdViewTimeMillis();
						if (timeElapsed < mMaxTimeMillisBetweenAds && distance < mDesiredMessagesBetweenAds) {
							scheduleNextAdFetch(MEDIUM_DELAY, "fetch skipped - not yet desired condition - distance:" + distance + ", elapsed:" + timeElapsed);
							break;
						}
						
						requestNextAd(-1);
					}
					break;
					
				case MSG_WHAT_ADVERT_LOADED:
					
					// Banner images are downloaded here on the worker thread before the callback,
					// so the listener is called on the worker thread, not the UI thread.
					if (mListener != null && (adView != null || adData != null)) {
						if (adView != null) {
							mListener.onAdvertFetchSuccesfull(adView, adData);						
						} else if (adData != null) {
							if (adData.getImageUrl() != null) {
								saveImageFromWeb(adData);	// locally saves image and sets uri to content uri
							}
							
							mListener.onAdvertFetchSuccesfull(adView, adData);						
						}
					}
					// Rescheduled even when there is no listener, so the loop keeps running.
					scheduleNextAdFetch(MEDIUM_DELAY, "fetch successful");
					break;
					
				case MSG_WHAT_ADVERT_FAILED:
					scheduleNextAdFetch(LONG_DELAY, "fetch failed");
					break;
				}
				
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Only acts if init ran; it quits the worker looper, discarding pending messages, and nulls
	 * the handler so later scheduling calls do nothing.
	 */
	@Override
	public void destroy() {

		if (mContext != null) {
			mMobclixAdFetcher.destroy();
		
			mWorkerHandler.getLooper().quit();
			mWorkerHandler = null;
		}
	}
	
	/**
	 * Clearing the queue first stops a stop/start cycle from leaving a second delayed fetch
	 * running alongside the new one.
	 */
	public void start() {
		
		Log.d(TAG, "start");
		
		if (!mStopped) {
			Log.w(TAG, "start() invoked but already started");
			return;
		}
		
		if (mWorkerHandler != null) {
			mWorkerHandler.removeCallbacksAndMessages(null);
		}
		mStopped = false;
		
		scheduleNextAdFetch(SHORT_DELAY, "start");
	}
	
	/**
	 * Only sets the flag; queued messages still arrive but are discarded by handleMessage and the
	 * stopped checks.
	 */
	public void stop() {
		Log.d(TAG, "stop");
		
		if (mStopped) {
			Log.w(TAG, "stop() invoked but already stopped");
			return;
		}
		
		mStopped = true;
	}
	
	/**
	 * Called from the worker handler and blocks it for the whole network round trip. If the
	 * request fails, jsonString stays null and the JSONObject constructor below throws.
	 */
	@Override
	public void requestNextAd(long timeoutMillis) {
		
		Log.d(TAG, "requestNextAd - timeout:" + timeoutMillis);

		String jsonString = null;
		HttpClient httpclient = new DefaultHttpClient();
    	HttpGet httpget = new HttpGet(); 
		
    	BufferedReader in = null;
    	try {
    		httpget.setURI(new URI(mAdvertApiUrl));
    		HttpResponse response = httpclient.execute(httpget);
    		in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
    		StringBuffer sb = new StringBuffer("");
    		String l = "";
    		// Lines are rejoined with the platform separator; JSON parsing ignores the added
    		// whitespace.
    		String nl = System.getProperty("line.separator");
    		while ((l = in.readLine()) !=null){
    			sb.append(l + nl);
    		}
    		jsonString = sb.toString();    		
    		in.close();
    	} catch (URISyntaxException e) {
    		e.printStackTrace();
    	} catch (ClientProtocolException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		if (in != null) {
    			try {
    				in.close();
    			} catch(IOException e) {
    				e.printStackTrace();
    			}
    		}
    		httpclient.getConnectionManager().shutdown();
    	}
		
		Log.d(TAG, "JSON RESULT:" + jsonString);
		
		// Checked after the blocking request, because stop() may have been called while it was in
		// flight.
		if (mStopped) {
			Log.w(TAG, "cancel json parsing - stopped already");
			return;
		}
		
		try {
			final JSONObject json = new JSONObject(jsonString);
			
			mUiHandler.post(new Runnable() {
				
				public void run() {

					boolean success = false;
					View adView = null;
					NorverexAdvertData adData = null;
					if (json != null) {
						try {
							// A response with "success" false leaves adData null and leads to the
							// 30 s back-off below.
							if (json.getBoolean("success")) {
								String adType = json.getString("type");
								String providerId = json.getString("provider_id");
								
								mDesiredMessagesBetweenAds = json.optInt("desired_num_messages_between_ads", DEFAULT_DESIRED_MESSAGES_BETWEEN_ADS);
								// The server sends seconds, e.g. 45 becomes 45000 ms.
								mMaxTimeMillisBetweenAds = json.optInt("max_time_between_ads", DEFAULT_MAX_TIME_SECS_BETWEEN_ADS) * 1000;
										
								Log.v(TAG, "type:" + adType + ", provider_id:" + providerId + ", desired_num_messages_between_ads:" + mDesiredMessagesBetweenAds + ", max_time_between_ads:" + mMaxTimeMillisBetweenAds);
								
								if (AD_TYPE_SDK.equalsIgnoreCase(adType)) {
									// The SDK fetcher gets a 40 s timeout; returning here skips
									// the back-off, since the SDK listener reschedules from its
									// own callbacks.
									mMobclixAdFetcher.requestNextAd(40000);
									return;
								} else if (AD_TYPE_BANNER.equalsIgnoreCase(adType)){
									String clickUrl = decodeUrl(json.getString("url"));
									JSONObject banner = json.getJSONObject("banner");
									JSONObject value = banner.getJSONObject("value");
									String imageUrl = decodeUrl(value.getString("img"));
									String sWidth = value.getString("width");
									String sHeight =value.getString("height");											
                                    // Non-numeric sizes throw NumberFormatException, which is
                                    // caught below and ends in the 30 s back-off.
                                    int width = Integer.parseInt(sWidth);
                                    int height = Integer.parseInt(sHeight);

									adData = NorverexAdvertData.createImageAd(clickUrl, imageUrl, width, height);
									
								} else if (AD_TYPE_TEXT.equalsIgnoreCase(adType)){

									String clickUrl = decodeUrl(json.getString("url"));											
									String text = json.getString("text");											
									adData = NorverexAdvertData.createTextAd(clickUrl, text);
								} else {
									Log.w(TAG, "Unsupported adType:" + adType);
								}
							}
						} catch (JSONException e) {
							Log.e(TAG, e.toString());
							e.printStackTrace();
						} catch (NumberFormatException e) {
							Log.e(TAG, e.toString());
							e.printStackTrace();
						}
					}
			
					// Unsupported types, JSON errors and size errors all leave adData null and
					// fall through to the back-off.
					if (success || adData != null) {
						onAdViewLoaded(adView, adData);
					} else {
						scheduleNextAdFetch(LONG_DELAY, "json parsing failed");
					}
					
				}
			});
			
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			
			scheduleNextAdFetch(LONG_DELAY, "json parsing failed:" + e);
			return;
		}
	}
}
