/*
 * Shows the help screen: a custom title when the activity runs standalone, three links that open
 * web pages, and the app's version name. One click listener serves all three links. It maps the
 * clicked view's id to a URL string resource and hands that URL to an ACTION_VIEW intent. Setup
 * runs inside a try block that rethrows OutOfMemoryError but logs and swallows every other
 * Throwable. A failed step therefore ends setup early without closing the activity.
 */
package com.norverex.android.gui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.norverex.android.R;
import com.norverex.core.Log;

public class HelpActivity extends ActivityBase {
    private static final String TAG = HelpActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // requestWindowFeature must come before setContentView, or Android throws. The custom
        // title layout can only be set after the content. A tab's embedded window takes no
        // custom title, so as a tab of SignInActivity the screen has none.
        if (!isChild()) {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }
        setContentView(R.layout.help_layout);
        if (!isChild()) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        }

        // findViewById may return null here, for instance when no custom title was installed, so
        // the text is set only if the view is found.
        TextView textView = (TextView) findViewById(R.id.title);
        if(textView != null) {
            textView.setText(R.string.help);
        }

        android.view.View.OnClickListener clickListerner = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final int id = v.getId();
                String url;
                // Each link id maps to one URL string resource. For example, tapping the faq view
                // loads default_url_faq and opens it in whatever app handles ACTION_VIEW for that
                // URI.
                switch(id) {
                    case R.id.forgot_password:
                        url = getString(R.string.default_url_forgot_password);
                        break;

                    case R.id.faq:
                        url = getString(R.string.default_url_faq);
                        break;

                    case R.id.forums:
                        url = getString(R.string.default_url_forums);
                        break;

                    default:
                        // An id with no mapping is logged and nothing is opened.
                        Log.e(TAG, "Unsupported view id: " + id);
                        return;
                }

                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                HelpActivity.this.startActivity(intent);
            }
        };

        // Listeners are attached in order. If a lookup returns null, the NullPointerException is
        // caught below, and the later links and the version line stay unset.
        try {
            TextView t = (TextView) findViewById(R.id.forgot_password);
            t.setOnClickListener(clickListerner);

            t = (TextView) findViewById(R.id.faq);
            t.setOnClickListener(clickListerner);

            t = (TextView) findViewById(R.id.forums);
            t.setOnClickListener(clickListerner);
            try {
                Context appContext = getApplicationContext();

                final String pkgName = appContext.getPackageName();
                final PackageManager pm = appContext.getPackageManager();
                // Reads this app's own package info so the screen can show "Version: " followed by
                // its versionName.
                final PackageInfo packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);

                TextView appVersionTextView = (TextView) findViewById(R.id.app_version_text);
                appVersionTextView.setText(getString(R.string.version) + ": " + packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "initialise", e);
                // The outer Throwable handler catches this exception, so a missing package only
                // produces log entries and never a crash.
                throw new IllegalArgumentException();
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "onCreate", e);
            throw e;
        } catch (Throwable t) {
            Log.e(TAG, "onCreate", t);
        }
    }

    @Override
    public int getNorverexActivityAccessFlags() {
        return 6;
    }
}
