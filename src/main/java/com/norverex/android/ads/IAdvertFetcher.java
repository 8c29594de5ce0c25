/*
 * Ad fetcher contract: init with a context and listener, request ads, then destroy.
 */
package com.norverex.android.ads;

import android.content.Context;

public interface IAdvertFetcher {
	
	public void init(Context activityContext, IAdvertFetchListener listener);
	
	public void destroy();
	
	public void requestNextAd(long timeoutMillis);

}
