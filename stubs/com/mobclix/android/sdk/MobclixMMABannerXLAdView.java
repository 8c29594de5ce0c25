// Stand-in for the Mobclix Android SDK (advert service): not served by any registry; plain stand-in.
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The MMA XL banner variant of MobclixAdView.
 */
public class MobclixMMABannerXLAdView extends MobclixAdView {

    public MobclixMMABannerXLAdView(Context context) {
        super(context);
    }

    public MobclixMMABannerXLAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
