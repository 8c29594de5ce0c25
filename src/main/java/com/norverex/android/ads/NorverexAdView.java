/*
 * Shows one advert inside a list row as a WebView, built either from an image URL or from plain
 * text, and turns a finished touch on it into an item click on the owning ListView. bindAdData
 * stores the list, row position and ad data that the touch handler and getViewIntent later read,
 * so it must be called before either does anything.
 */
package com.norverex.android.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.norverex.android.gui.util.GuiUtility;
import com.norverex.core.Log;

public class NorverexAdView extends WebView {
    private static final String TAG = "NorverexAdView";
    
    private ListView mListView;
    private int mListViewPosition;
    private NorverexAdvertData mAdData;

    public NorverexAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    public NorverexAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public NorverexAdView(Context context) {
        super(context);
        initLayout();
    }
    
    private void initLayout() {
        setFocusable(false);
        setClickable(false);
        
        // ACTION_UP is consumed and reported as a click, ACTION_CANCEL is consumed without one,
        // and every other action returns false so the WebView still handles it; a down followed by
        // an up thus gives one item click.
        setOnTouchListener(new OnTouchListener() {            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                case MotionEvent.ACTION_UP:
                    sendClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    return true;
                }
                return false;
            }
            
            private void sendClick() {
                if (mListView != null) {
                    // The ad view itself is passed as the clicked view with id 0, so the list's
                    // item click listener sees this row's position.
                    mListView.performItemClick(NorverexAdView.this, mListViewPosition, 0L);
                }
            }
        });
    }
    
    public void bindAdData(ListView listView, int position, NorverexAdvertData adData) {
        Log.d(TAG, "bindAdData - adData:" + adData + ", position:" + position);
        
        mListView = listView;
        mListViewPosition = position;
        mAdData = adData;
        
        String imageUrl = adData != null ? adData.getImageUrl() : null;

        if (adData != null) {
            String html = null;
            if (imageUrl != null) {
                Log.v(TAG, "imageUrl:" + imageUrl);

                // Only image ads are resized, to the ad's width and height converted from dip to
                // pixels; getLayoutParams is used directly, so the view must already carry layout
                // params.
                ViewGroup.LayoutParams lp = getLayoutParams();
                lp.width = GuiUtility.getPixelFromDip(getResources(), adData.getWidth());
                lp.height = GuiUtility.getPixelFromDip(getResources(), adData.getHeight());
                setLayoutParams(lp);

                // The URL and the text are HTML-escaped before being placed inside the markup.
                html = "<html><body style='margin:0;padding:0'><img src='" + TextUtils.htmlEncode(imageUrl)
                        + "'></body></html>";
            } else {
                if (adData.getText() != null) {
                    html = "<html><body style='margin:0;padding:5'><center><h3>"
                            + TextUtils.htmlEncode(adData.getText()) + "</h3></center></body></html>";
                }
            }
            loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }
    
    public Intent getViewIntent() {
        if (mAdData != null) {
            try {
                // Any exception while building the intent is logged and null is returned, as it is
                // when no ad was bound.
                return new Intent(Intent.ACTION_VIEW, Uri.parse(mAdData.getClickUrl()));
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        return null;
    }
}
