// Stand-in for the Mobclix Android SDK (advert service): not served by any registry; plain stand-in.
// It loads no advert: every request is answered with onFailedLoad(view, -1).
package com.mobclix.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * An advert banner view. Each getAd()/getNextAd() tells the listeners, on the view's handler,
 * that no advert could be loaded.
 */
public class MobclixAdView extends RelativeLayout {

    private final ArrayList<MobclixAdViewListener> mListeners = new ArrayList<MobclixAdViewListener>();
    private final Handler mHandler;

    private final Runnable mReportNoAd = new Runnable() {
        public void run() {
            for (MobclixAdViewListener l : new ArrayList<MobclixAdViewListener>(mListeners)) {
                l.onFailedLoad(MobclixAdView.this, -1);
            }
        }
    };

    public MobclixAdView(Context context) {
        this(context, null);
    }

    public MobclixAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler(context.getMainLooper());
    }

    public void addMobclixAdViewListener(MobclixAdViewListener listener) {
        mListeners.add(listener);
    }

    /** No advert is ever shown, so there is nothing to refresh. */
    public void setRefreshTime(long refreshTime) {
    }

    /** No advert is ever shown, so there is nothing to pause. */
    public void pause() {
    }

    public void getAd() {
        mHandler.post(mReportNoAd);
    }

    public void getNextAd(String arg) {
        mHandler.post(mReportNoAd);
    }

    /** Drops a request whose answer has not been delivered yet. */
    public void cancelAd() {
        mHandler.removeCallbacks(mReportNoAd);
    }
}
