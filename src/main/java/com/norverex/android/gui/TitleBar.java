/*
 * Builds a horizontal title bar: a title TextView inflated from a layout takes the spare width,
 * and action views added later line up after it at their natural width and the bar's full height.
 * The static create methods build bare image or text buttons, while the add methods pass them
 * through addActionView, which gives every action the same 8dip padding and button background.
 */
package com.norverex.android.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norverex.android.R;
import com.norverex.android.gui.util.GuiUtility;

public class TitleBar extends LinearLayout {

    private TextView mTitleView;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public TitleBar(Context context) {
        super(context);
        initLayout(context);
    }

    private void initLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTitleView = (TextView) inflater.inflate(R.layout.titlebar_textview, null);
        // Width 0 with weight 1 makes the title take whatever width the action views leave over.
        addView(mTitleView, new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1));
    }

    public void setText(CharSequence text) {
        mTitleView.setText(text);
        // Marking the title selected is what lets a TextView with marquee ellipsizing scroll, if
        // the inflated layout asks for it.
        mTitleView.setSelected(true);
    }
    
    public void setText(int stringId) {
        setText(getResources().getString(stringId));
    }

    public static View createImageButton(Context context, int resId, OnClickListener l) {
        ImageView image = new ImageView(context);
        image.setMinimumWidth((int) context.getResources().getDimension(R.dimen.main_header_height));
        image.setImageResource(resId);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setClickable(true);
        image.setOnClickListener(l);
        return image;
    }

    public static View createTextButton(Context context, int resId, OnClickListener l) {
        TextView textView = new TextView(context);
        textView.setText(resId);
        textView.setTextColor(context.getResources().getColor(R.color.tab_text));
        textView.setGravity(Gravity.CENTER);
        textView.setClickable(true);
        textView.setOnClickListener(l);
        return textView;
    }

    public View addImageButton(int resId, OnClickListener l) {
        return addActionView(createImageButton(getContext(), resId, l));
    }

    public View addTextButton(int resId, OnClickListener l) {
        return addActionView(createTextButton(getContext(), resId, l));
    }

    public View addActionView(View v) {
        int padding = GuiUtility.getPixelFromDip(getResources(), 8);
        v.setPadding(padding, padding, padding, padding);
        v.setBackgroundResource(R.drawable.title_button_bg);
        // Actions are appended in call order, after the title and any earlier actions.
        addView(v, LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        return v;
    }

}
