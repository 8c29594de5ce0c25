// Stand-in for the Mobclix Android SDK (advert service): not served by any registry; plain stand-in.
package com.mobclix.android.sdk;

/**
 * Receives the outcome of a MobclixAdView's advert requests.
 */
public interface MobclixAdViewListener {

    String keywords();

    String query();

    void onSuccessfulLoad(MobclixAdView view);

    void onFailedLoad(MobclixAdView view, int errorCode);

    void onAdClick(MobclixAdView view);

    boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode);

    void onCustomAdTouchThrough(MobclixAdView view, String url);
}
