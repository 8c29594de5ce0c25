/*
 * Wraps a MotionEvent and forwards action and coordinate reads to it unchanged. Instances come
 * only from wrap(), since the constructor is private.
 */
package com.norverex.android.gui.motion;

import android.view.MotionEvent;

/**
 * Pointer access to a touch event, including the multitouch pointers.
 */
public class MotionEventWrapper {

	private final MotionEvent mEvent;

	private MotionEventWrapper(final MotionEvent aEvent) {
		mEvent = aEvent;
	}

	public static MotionEventWrapper wrap(final MotionEvent aEvent) {
		return new MotionEventWrapper(aEvent);
	}

	public int getAction() {
		return mEvent.getAction();
	}

	public float getX() {
		return mEvent.getX();
	}

	public float getY() {
		return mEvent.getY();
	}

	/**
	 * The pointer index is passed to MotionEvent as given.
	 */
	public float getX(final int aPointerIndex) {
		return mEvent.getX(aPointerIndex);
	}

	public float getY(final int aPointerIndex) {
		return mEvent.getY(aPointerIndex);
	}
}
