package com.norverex.android.gui.activity;

/**
 * Implemented by activities whose BaseUiHandler decides where they may be shown.
 */
public interface NorverexActivityInterface {

	/**
	 * Access bit mask: 2 = allowed while offline, 4 = allowed while online.
	 */
	int getNorverexActivityAccessFlags();
}
