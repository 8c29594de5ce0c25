/*
 * Draws a contact or group picture with two small badges: a new-message badge at bottom left and
 * an online-status badge at top right. The picture fills the layout on a white background, and
 * each badge is a square 20 dp wide. setContactable fills all three images from a Contactable. The
 * other setters take drawable resource ids, and an id of 0 or below clears that image.
 */
package com.norverex.android.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.norverex.android.R;
import com.norverex.android.gui.factory.ImageFactory;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.contact.ContactData;

public class ListImage extends RelativeLayout {

	private ImageView mIcon;
	private ImageView mLeftOverlay;
	private ImageView mRightOverlay;

	public ListImage(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}

	public ListImage(final Context context) {
		super(context);
		initLayout(context);
	}

	public ListImage(final Context context, final AttributeSet attrs, final int defStyle){
		super(context, attrs, defStyle);
		initLayout(context);
	}

	private void initLayout(Context aContext) {
		// Converts 20 dp to pixels, rounding to nearest. At density 1.5 this gives 20 × 1.5 + 0.5
		// = 30.5, which becomes 30 px.
		final float SCALE = this.getContext().getResources().getDisplayMetrics().density;
		final int valuePixels = (int) (20 * SCALE + 0.5f);
		
		mIcon = new ImageView(aContext);
		mIcon.setBackgroundColor(Color.WHITE);
		mIcon.setScaleType(ScaleType.CENTER_INSIDE);
		// The icon is added first and the badges after it, so the badges draw on top.
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lp.addRule(CENTER_IN_PARENT);
		addView(mIcon, lp);

		mLeftOverlay = new ImageView(aContext);
		mLeftOverlay.setScaleType(ScaleType.CENTER_INSIDE);
		lp = new LayoutParams(valuePixels, valuePixels);
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		addView(mLeftOverlay, lp);

		mRightOverlay = new ImageView(aContext);
		mRightOverlay.setScaleType(ScaleType.CENTER_INSIDE);
		lp = new LayoutParams(valuePixels, valuePixels);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.addRule(ALIGN_PARENT_TOP);
		addView(mRightOverlay, lp);
	}

	public void setContactable(final Context aContext, Contactable aContactable, boolean aShowNewMessage, boolean aShowOnlineStatus) {		
		final int contactableResId = ImageFactory.getContactableDrawableId(aContactable);

		// Restores the white background and CENTER_INSIDE scaling, which setIconBackgroundColor or
		// the setImage overloads with ScaleType may have changed.
		mIcon.setBackgroundColor(Color.WHITE);
		mIcon.setScaleType(ScaleType.CENTER_INSIDE);
		mIcon.setImageResource(contactableResId);

		// The badge shows only when the unread count is above 0. When the badge is not wanted, its
		// image is cleared but its visibility is left as it was.
		if (aShowNewMessage) {
			mLeftOverlay.setImageResource(R.drawable.new_message);
			final int messageCounter = aContactable.getNumUnreadMessages();
			showLeftOverlayImage(messageCounter > 0);
		} else {
			mLeftOverlay.setImageDrawable(null);
		}

		// Show online status
		if (aShowOnlineStatus) {
			// Groups get no status badge. Every non-group must be a ContactData, or the cast
			// throws.
			if (!aContactable.isGroup()) {
				final ContactData contactData = (ContactData) aContactable;
				final int onlineStatusResId = ImageFactory.getOnlineStatusDrawableId(contactData.getOnlineStatus());

				// A negative id means the status has no icon.
				if (onlineStatusResId < 0) {
					mRightOverlay.setImageDrawable(null);
				} else {
					mRightOverlay.setImageResource(onlineStatusResId);
				}
			} else {
				mRightOverlay.setImageDrawable(null);
			}
		} else {
			mRightOverlay.setImageDrawable(null);
		}
	}

	public void showLeftOverlayImage(final boolean aVisibility) {
		mLeftOverlay.setVisibility(aVisibility ? View.VISIBLE : View.GONE);
	}

	public void showRightOverlayImage(final boolean aVisibility) {
		mRightOverlay.setVisibility(aVisibility ? View.VISIBLE : View.GONE);
	}

	/**
	 * The background resource applies to the whole layout, not to the icon.
	 */
	public void set(int aIcon, int aLeftOverlay, int aRightOverlay, int aBackground) {
		setImage(aIcon);
		setLeftOverlayImage(aLeftOverlay);
		setRightOverlayImage(aRightOverlay);
		setBackgroundResource(aBackground);
	}

	/**
	 * Ids of 0 or below clear the badge instead of being passed to setImageResource.
	 */
	public void setLeftOverlayImage(int aResource) {
		if (aResource > 0) {
			mLeftOverlay.setImageResource(aResource);
		} else {
			mLeftOverlay.setImageDrawable(null);
		}
	}

	public void setRightOverlayImage(int aResource) {
		if (aResource > 0) {
			mRightOverlay.setImageResource(aResource);
		} else {
			mRightOverlay.setImageDrawable(null);
		}
	}

	public void setImage(int aResource) {
		if (aResource > 0) {
			mIcon.setImageResource(aResource);
		} else {
			mIcon.setImageDrawable(null);
		}
	}
	
	public void setImage(Drawable drawable, ScaleType type) {
	    mIcon.setScaleType(type);
        mIcon.setImageDrawable(drawable);
	}

	/**
	 * The scale type is set first, so it applies to the new image. An id of 0 or below still
	 * clears the icon.
	 */
	public void setImage(int aResource, ScaleType type) {
		mIcon.setScaleType(type);
		setImage(aResource);
	}

	public void setIconBackgroundColor(int aColor) {
		mIcon.setBackgroundColor(aColor);
	}
}
