/*
 * Shows chat statistics for one group. onCreate reads the group id from the intent and builds the
 * view tree, and the first onResume fetches the stats on a background thread, then fills the views
 * on the UI thread. Two WebViews each load a small page whose only content is a chart image, one a
 * bar chart of the line trend and one a pie of text, photo and voice message counts, and each
 * hides its own spinner when its page finishes. Without a group id the activity logs an error and
 * finishes at once.
 */
package com.norverex.android.gui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norverex.android.R;
import com.norverex.core.controller.DiscoveryController;
import com.norverex.core.controller.DiscoveryControllerBase;

/**
 *
 * Displays group statistics and trends for a specified group using
 * an embedded web control and injecting html for the required graphs
 * using google's chart APIs.
 *
 */
public class GroupStatsActivity extends ActivityBase {

    private static final String TAG = GroupStatsActivity.class.getSimpleName();

    /**
     * -1 means no group id was read, in which case onCreate finishes the activity.
     */
    private long mGroupId = -1;

    /**
     * Page template shared by both charts; String.format replaces its single %s with a chart image
     * URL.
     */
    private String mChart =
            "<!DOCTYPE HTML><HTML><HEAD>"
            + "<TITLE>Stats</TITLE>"
            + "<style type='text/css'>body {text-align:center;} div {text-align:center;}</style>"
            + "<meta http-equiv='Content-Type' name='viewport' content='text/html; charset=UTF-8; target-densitydpi=device-dpi'></HEAD>"
            + "<div><img src='%s' alt='Chart' /></div></BODY></HTML>";

    private LinearLayout mMainView = null;

    private TextView mTextViewNoStats = null;
    private ProgressBar mProgressBarMain = null;
    private WebView mChartWebView = null;
    private ProgressBar mChartWebViewProgress = null;
    private TextView mTextViewMessages = null;
    private TextView mTextViewWords = null;
    private TextView mTextViewWordsPerMessage = null;

    private WebView mMessageTypeWebView = null;
    private ProgressBar mMessageTypeWebViewProgress = null;

    private TextView mTextViewQuestions = null;
    private TextView mTextViewActions = null;
    private TextView mTextViewEmoticons = null;
    private TextView mTextViewHappyFaces = null;
    private TextView mTextViewSadFaces = null;
    private TextView mTextViewSwears = null;

    /**
     * Makes the stats request happen once per activity instance rather than on every resume.
     */
    private boolean mFirstRun = true;


    @Override
    public int getNorverexActivityAccessFlags() {
        return 4;
    }

    /**
     * The group id travels as the GROUP_ID long extra, the same key onCreate reads back.
     */
    public static void startActivity(Context context, long groupId) {
        Intent intent = new Intent(context, GroupStatsActivity.class);
        intent.putExtra("GROUP_ID", groupId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mGroupId = extras.getLong("GROUP_ID");
        }
        if (mGroupId != -1) {
            LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The views are looked up in the inflated tree before it becomes the content view; the
            // stats callback in onResume later writes to these fields.
            View propertiesLayout = layoutInflater.inflate(R.layout.group_stats_overview, null);
            mMainView = (LinearLayout) propertiesLayout.findViewById(R.id.stats_overview);
            mTextViewNoStats = (TextView) propertiesLayout.findViewById(R.id.text_view_no_stats);
            mProgressBarMain = (ProgressBar) propertiesLayout.findViewById(R.id.progressBarMainPage);
            mChartWebView = (WebView) propertiesLayout.findViewById(R.id.webViewTrendBar);
            mChartWebViewProgress = (ProgressBar) propertiesLayout.findViewById(R.id.progressBarTrendBar);
            mTextViewWordsPerMessage = (TextView) propertiesLayout.findViewById(R.id.text_view_average_wpls);
            mTextViewWords = (TextView) propertiesLayout.findViewById(R.id.text_view_num_words);
            mTextViewMessages = (TextView) propertiesLayout.findViewById(R.id.text_view_num_lines);
            mMessageTypeWebView = (WebView) propertiesLayout.findViewById(R.id.WebViewMessagePie);
            mMessageTypeWebViewProgress = (ProgressBar) propertiesLayout.findViewById(R.id.progressBarMessagePie);
            mTextViewQuestions = (TextView) propertiesLayout.findViewById(R.id.text_view_num_questions);
            mTextViewActions = (TextView) propertiesLayout.findViewById(R.id.text_view_num_actions);
            mTextViewEmoticons = (TextView) propertiesLayout.findViewById(R.id.text_view_num_emotes);
            mTextViewHappyFaces = (TextView) propertiesLayout.findViewById(R.id.text_view_num_happy);
            mTextViewSadFaces = (TextView) propertiesLayout.findViewById(R.id.text_view_num_sad);
            mTextViewSwears = (TextView) propertiesLayout.findViewById(R.id.text_view_num_swear);

            // Each chart WebView has its own client, so each spinner disappears only when its own
            // page has finished loading.
            mChartWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mChartWebViewProgress.setVisibility(View.GONE);
                        }
                    });
                }
            });

            mMessageTypeWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMessageTypeWebViewProgress.setVisibility(View.GONE);
                        }
                    });
                }
            });

            setContentView(propertiesLayout);
        } else {
            com.norverex.core.Log.e(TAG, "No group ID specified.");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFirstRun) {
            mFirstRun = false;
            // async call to get the stats
            new Thread() {
                @Override
                public void run() {
                    final DiscoveryControllerBase.GroupStats stats = DiscoveryController.getInstance().requestGroupStats(mGroupId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // populate the data
                            if (stats != null) {
                                DisplayMetrics metrics = getResources().getDisplayMetrics();

                                // 250 by 90 units are scaled by the screen's physical dpi over 160
                                // to get pixel sizes; with xdpi 320 the chart is 500 pixels wide,
                                // with xdpi 160 it stays 250.
                                float wdp = 250 * (metrics.xdpi / 160.0f);
                                float hdp = 90 * (metrics.ydpi / 160.0f);

                                String trend = null;
                                int maxBar = -1;
                                // The chart width is split into twice one more than the number of
                                // bars, and the same value is used for both bar width and gap in
                                // chbh; for example 250 pixels and 4 bars give 250 / 10 = 25.
                                int width = (int) (wdp / (((double) stats.mNumLineTrend.length + 1) * 2));
                                // The trend array is walked from last element to first, so the
                                // chart data lists it reversed while the largest value is tracked;
                                // {5, 3, 8} gives trend 8,3,5 and maxBar 8.
                                for (int i = (stats.mNumLineTrend.length - 1); i >= 0; i--) {
                                    if (stats.mNumLineTrend[i] > maxBar) {
                                        maxBar = stats.mNumLineTrend[i];
                                    }
                                    if (trend != null) {
                                        trend += ",";
                                    } else {
                                        trend = "";
                                    }
                                    trend += stats.mNumLineTrend[i];
                                }

                                // The x axis runs from -(length - 1) to 0, so 4 entries label it
                                // -3 to 0, the y axis runs from 0 to maxBar, and chds=a has the
                                // chart scale the data itself.
                                String trendChartUrl = "http://chart.apis.google.com/chart"
                                        + "?cht=bvs"
                                        + "&chs=" + (int) wdp + "x" + (int) hdp
                                        + "&chxt=x,y"
                                        + "&chxr=0,-" + (stats.mNumLineTrend.length - 1) + ",0|1,0," + maxBar
                                        + "&chds=a"
                                        + "&chma=0,0,13,0"
                                        + "&chd=t:" + trend
                                        + "&chbh=" + width + "," + width;

                                // The three slices follow the order of the chco colours and chdl
                                // legend labels: text, then photo, then voice counts.
                                String messagePieUrl = "http://chart.apis.google.com/chart"
                                        + "?chs=" + (int) wdp + "x" + (int) hdp
                                        + "&cht=pc"
                                        + "&chco=E0E0E0|94A4BE|7B4D87"
                                        + "&chdl=" + getString(R.string.text) + "|" + getString(R.string.photo) + "|" + getString(R.string.voice)
                                        + "&chdlp=b"
                                        + "&chma=5,5,5,30"
                                        + "&chds=a"
                                        + "&chd=t:" + stats.mNumOfText + "," + stats.mNumOfImage + "," + stats.mNumOfVoice;

                                // Each chart URL is placed into the shared template and loaded as
                                // that WebView's page.
                                mChartWebView.loadDataWithBaseURL("http://fake", String.format(mChart, trendChartUrl), null, null, null);
                                mMessageTypeWebView.loadDataWithBaseURL("http://fake", String.format(mChart, messagePieUrl), null, null, null);

                                try {
                                    // The ratio's string is cut to two digits after the point only
                                    // when more than three characters follow it: 2.34567 gives
                                    // index 1 + 3 = 4, which is under 7 - 1, so it becomes 2.34,
                                    // while 2.5 and 2.345 stay as they are. A
                                    // NumberFormatException in this block shows ? instead.
                                    float wpmFloat = ((Integer) Integer.valueOf(stats.mNumOfWords)).floatValue() / ((Integer) Integer.valueOf(stats.mNumOfMessages)).floatValue();
                                    String wpm = String.valueOf(wpmFloat);
                                    int index = wpm.indexOf('.') + 3;//number of characters to show after point
                                    if (index < (wpm.length() - 1)) {
                                        wpm = wpm.substring(0, index);
                                    }
                                    mTextViewWordsPerMessage.setText(wpm);
                                } catch (NumberFormatException err) {
                                    mTextViewWordsPerMessage.setText("?");
                                }

                                mTextViewWords.setText(stats.mNumOfWords);
                                mTextViewMessages.setText(stats.mNumOfMessages);
                                mTextViewActions.setText(stats.mNumOfAction);
                                mTextViewQuestions.setText(stats.mNumOfQuestion);
                                mTextViewEmoticons.setText(stats.mNumOfEmote);
                                mTextViewHappyFaces.setText(stats.mNumOfHappy);
                                mTextViewSadFaces.setText(stats.mNumOfSad);
                                mTextViewSwears.setText(stats.mNumOfSwear);
                                mMainView.setVisibility(View.VISIBLE);
                            } else {
                                // display no stats message.
                                mTextViewNoStats.setVisibility(View.VISIBLE);
                            }

                            // Hidden after either branch; INVISIBLE keeps the spinner's space in
                            // the layout, unlike the GONE used for the chart spinners.
                            mProgressBarMain.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }.start();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
