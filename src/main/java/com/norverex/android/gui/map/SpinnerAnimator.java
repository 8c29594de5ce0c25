/*
 * Animates a loading spinner by cycling through eight copies of one bitmap, rotated in 45-degree
 * steps, and asking the parent view to redraw on each handler tick. start() and stop() toggle a
 * synchronized flag, and run() checks it before rescheduling itself every 150 ms. The draw methods
 * paint the current frame centred on a given point.
 */
package com.norverex.android.gui.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;

public class SpinnerAnimator implements Runnable {
	private final Bitmap[] mSpinnerSet;

	private int mSpinnerIndex;

	private final View mParentView;
	private boolean mStarted = false;
	private final Handler mHandler;

	public SpinnerAnimator(View parentView, Bitmap spinner, Handler handler) {
		mHandler = handler;
		mParentView = parentView;

		Matrix rotateMatrix = new Matrix();

		// The frames are built once, each rotated about the bitmap's centre; for angles such as 45
		// the rotated bitmap can be larger than the source, which is why drawing centres each
		// frame on its own size.
		mSpinnerSet = new Bitmap[8];
		mSpinnerSet[0] = spinner;
		mSpinnerSet[1] = rotateBitmap(spinner, rotateMatrix, 45);
		mSpinnerSet[2] = rotateBitmap(spinner, rotateMatrix, 90);
		mSpinnerSet[3] = rotateBitmap(spinner, rotateMatrix, 135);
		mSpinnerSet[4] = rotateBitmap(spinner, rotateMatrix, 180);
		mSpinnerSet[5] = rotateBitmap(spinner, rotateMatrix, 225);
		mSpinnerSet[6] = rotateBitmap(spinner, rotateMatrix, 270);
		mSpinnerSet[7] = rotateBitmap(spinner, rotateMatrix, 315);
	}

	private Bitmap rotateBitmap(Bitmap source, Matrix rotateMatrix, float angle) {
		rotateMatrix.setRotate(angle, source.getWidth() / 2,
				source.getHeight() / 2);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), rotateMatrix, true);
	}

	public synchronized boolean isStarted() {
		return mStarted;
	}

	public synchronized void start() {
		if (mStarted == false) {
			mStarted = true;

			// Removing any queued run before posting keeps a single animation loop on the handler.
			mHandler.removeCallbacks(this);
			mHandler.post(this);
		}
	}

	public synchronized void stop() {
		if (mStarted) {
			mStarted = false;
			mHandler.removeCallbacks(this);

			// One more redraw is requested so the view repaints once the animation has stopped.
			mParentView.postInvalidate();
		}
	}

	public Bitmap getBitmap() {
		return mSpinnerSet[mSpinnerIndex];
	}

	public void draw(Canvas c, Point point) {
		Bitmap spinner = getBitmap();
		c.drawBitmap(spinner, point.x - spinner.getWidth() / 2, point.y
				- spinner.getHeight() / 2, null);
	}

	public void draw(Canvas c, float x, float y) {
		Bitmap spinner = getBitmap();
		c.drawBitmap(spinner, x - spinner.getWidth() / 2, y
				- spinner.getHeight() / 2, null);
	}

	public void drawAtTopRight(Canvas c, float padding) {
		// Places the spinner's centre half a frame-0 width plus padding in from the right edge,
		// and half a frame-0 height plus padding down from the top.
		draw(c, c.getWidth() - mSpinnerSet[0].getWidth() / 2 - padding,
				mSpinnerSet[0].getHeight() / 2 + padding);
	}

	@Override
	public void run() {
		// The index wraps from 7 back to 0, so the frames repeat every 8 ticks.
		if (++mSpinnerIndex > 7)
			mSpinnerIndex = 0;

		mParentView.postInvalidate();

		// The loop reschedules only while started, and stop() also removes any pending run.
		if (isStarted()) {
			mHandler.postDelayed(this, 150);
		}
	}
}
