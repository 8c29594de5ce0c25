/*
 * Wraps a Mobclix banner view as an advert fetcher that reports one outcome per request.
 * requestNextAd starts a one-shot Timer and asks the banner for an ad. The Timer firing or a load
 * callback, whichever first claims mTimer under this object's lock, informs the listener, and any
 * later one finds it null and stays silent. init must come before requestNextAd, whose inflation
 * uses the stored context, and destroy stops the timer and any pending ad.
 */
package com.norverex.android.ads;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.norverex.android.R;

import java.util.Timer;
import java.util.TimerTask;

public class MobclixAdFetcher implements IAdvertFetcher, MobclixAdViewListener {
    
    private static final String TAG = "MobclixAdFetcher";

    private Context mContext;
    private IAdvertFetchListener mListener;
    private MobclixMMABannerXLAdView mMobclixAdView;
    private FrameLayout mAdContainer;
    private Timer mTimer;
    /**
     * Set by the first successful load and never cleared, so a later failed load still hands back
     * the container holding the earlier ad.
     */
    private boolean mIsLoaded;

    public MobclixAdFetcher() {
    }
    
    @Override
    public void init(Context activityContext, IAdvertFetchListener l) {
        mContext = activityContext;
        mListener = l;
    }
    
    @Override
    public void destroy() {
        cancelTimer();
        if (mMobclixAdView != null) {
            mMobclixAdView.cancelAd();
            mMobclixAdView = null;
        }
    }
    @Override
    public void requestNextAd(long timeout) {
        Log.d(TAG, "requestNextAd - timeout:" + timeout);
        
        // The container and banner are inflated once and reused by later requests; the banner gets
        // setRefreshTime(-1L) and pause() before this object is registered for its callbacks.
        if (mMobclixAdView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mAdContainer = (FrameLayout) inflater.inflate(R.layout.mobclix_banner, null);
            mMobclixAdView = (MobclixMMABannerXLAdView) mAdContainer.findViewById(R.id.mobclix_banner_view);
            mMobclixAdView.setRefreshTime(-1L);
            mMobclixAdView.pause();
            mMobclixAdView.addMobclixAdViewListener(this);
        }
        
        mTimer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's thread, so the failure call below reaches the listener
                // off the UI thread; a null mTimer here means a load callback already reported.
                synchronized(MobclixAdFetcher.this) {
                    if (mTimer == null) return;
                    mTimer.cancel();
                    mTimer = null;
                }
                try {
                    mMobclixAdView.cancelAd();
                } catch (Exception e) {
                    // Ignore it and continue as normal
                }
                // -1 marks a timeout, unlike onFailedLoad, which passes on the Mobclix error code.
                if (mListener != null) mListener.onAdvertfetchFailed(-1);
            }
        };
        mTimer.schedule(tt, timeout);
        
        mMobclixAdView.getAd();
    }
    
    @Override
    public boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode) {
        Log.d(TAG, "onOpenAllocationLoad - openAllocationCode:" + openAllocationCode + ", view:" + view);
        return false;
    }

    @Override
    public String keywords() {
        return null;
    }

    @Override
    public String query() {
        return null;
    }

    @Override
    public void onAdClick(MobclixAdView v) {
        Log.d(TAG, "onAdClick - " + v);
    }

    @Override
    public synchronized void onSuccessfulLoad(MobclixAdView view) {
        Log.d(TAG, "onSuccessfulLoad - view:" + view);
        if (mListener != null) {
            // A null timer means the timeout already reported failure, so a late ad is ignored.
            if (mTimer != null) {
                cancelTimer();
                mIsLoaded = true;
                mListener.onAdvertFetchSuccesfull(mAdContainer, null);
            }
        }
    }
    
    private synchronized void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public synchronized void onFailedLoad(MobclixAdView view, int errorCode) {
        Log.d(TAG, "onFailedLoad - view:" + view + ", error:" + errorCode);
        
        if (mListener != null) {
            if (mTimer != null) {
                cancelTimer();
                if (mIsLoaded) {
                    mListener.onAdvertFetchSuccesfull(mAdContainer, null);
                } else {
                    mListener.onAdvertfetchFailed(errorCode);
                }
            }
        }
    }

    @Override
    public void onCustomAdTouchThrough(MobclixAdView view, String url) {
    }

}
