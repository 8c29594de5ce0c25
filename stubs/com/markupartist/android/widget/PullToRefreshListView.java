// Stand-in for PullToRefreshListView (markupartist android-pulltorefresh, a modified copy with
// setStrings and disableHeader): not served by any registry; plain stand-in.
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a text header at its top. Pulling the list down while it is at the top, past a
 * threshold, and releasing it, or tapping the header, starts a refresh: the OnRefreshListener is
 * called and the header shows the refreshing text until onRefreshComplete().
 */
public class PullToRefreshListView extends ListView {

    /** Called when a refresh starts. */
    public interface OnRefreshListener {
        void onRefresh();
    }

    private final TextView mHeader;
    private final float mPullThreshold;
    private OnRefreshListener mOnRefreshListener;
    /** String ids of the header text per state; 0 leaves the text as it is. */
    private int mTapText, mPullText, mReleaseText, mRefreshingText;
    private boolean mHeaderDisabled;
    private boolean mRefreshing;
    private boolean mPulling;
    private float mPullStartY;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = context.getResources().getDisplayMetrics().density;
        mPullThreshold = 60 * density;
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        final int padding = (int) (10 * density);
        mHeader.setPadding(padding, padding, padding, padding);
        mHeader.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!mRefreshing) {
                    refresh();
                }
            }
        });
        addHeaderView(mHeader);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    /** Sets the header texts (string ids) for: tap to refresh, pulling, release to refresh, refreshing. */
    public void setStrings(int tap, int pull, int release, int refreshing) {
        mTapText = tap;
        mPullText = pull;
        mReleaseText = release;
        mRefreshingText = refreshing;
        setHeaderText(mRefreshing ? mRefreshingText : mTapText);
    }

    /** Removes (true) or puts back (false) the header; without it the list cannot be refreshed. */
    public void disableHeader(boolean disable) {
        if (disable != mHeaderDisabled) {
            mHeaderDisabled = disable;
            mPulling = false;
            if (disable) {
                removeHeaderView(mHeader);
            }
            else {
                addHeaderView(mHeader);
            }
        }
    }

    /** Ends the refresh started by a pull or a tap on the header. */
    public void onRefreshComplete() {
        mRefreshing = false;
        setHeaderText(mTapText);
    }

    private void setHeaderText(int resId) {
        if (resId != 0) {
            mHeader.setText(resId);
        }
    }

    private void refresh() {
        mRefreshing = true;
        setHeaderText(mRefreshingText);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh();
        }
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!mHeaderDisabled && !mRefreshing) {
            final float pulled = ev.getY() - mPullStartY;
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPulling = isAtTop();
                mPullStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPulling) {
                    setHeaderText(pulled > mPullThreshold ? mReleaseText : pulled > 0 ? mPullText : mTapText);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mPulling) {
                    mPulling = false;
                    if (pulled > mPullThreshold) {
                        refresh();
                    }
                    else {
                        setHeaderText(mTapText);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                setHeaderText(mTapText);
                break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
