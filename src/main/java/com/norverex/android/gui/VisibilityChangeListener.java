package com.norverex.android.gui;

/**
 * Told when the application's UI comes to the foreground or goes to the background.
 */
public interface VisibilityChangeListener {

	void onVisibilityChanged(boolean visible);
}
