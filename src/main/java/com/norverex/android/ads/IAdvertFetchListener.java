/*
 * Callbacks through which a fetcher delivers a loaded ad or a failure code.
 */
package com.norverex.android.ads;

import android.view.View;

public interface IAdvertFetchListener {
	
	public void onAdvertFetchSuccesfull(View adView, NorverexAdvertData adData);
	
	public void onAdvertfetchFailed(int i);

}
