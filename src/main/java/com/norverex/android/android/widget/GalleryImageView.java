/*
 * An ImageView that hands each size change, after the base class has handled it, to every
 * registered ImageGalleryActivity.SizeChangedListener in the order they were added.
 */
package com.norverex.android.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norverex.android.gui.activity.ImageGalleryActivity;

import java.util.ArrayList;

/**
 * ImageView that tells its listeners when its size changes, so an image can be fitted once the
 * view is measured.
 */
public class GalleryImageView extends ImageView {

	private final ArrayList<ImageGalleryActivity.SizeChangedListener> mSizeChangedListeners =
			new ArrayList<ImageGalleryActivity.SizeChangedListener>();

	public GalleryImageView(final Context context) {
		super(context);
	}

	public GalleryImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addSizeChangedListener(final ImageGalleryActivity.SizeChangedListener aListener) {
		mSizeChangedListeners.add(aListener);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Listeners run after super.onSizeChanged, so the view already reports its new size; a
		// listener added twice is called twice, since the list keeps duplicates.
		for (ImageGalleryActivity.SizeChangedListener listener : mSizeChangedListeners) {
			listener.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
