package com.norverex.android.util;

import com.norverex.core.Log;

/**
 * Plugged into the core Log by NorverexApplication; forwards each line that passes the core's
 * level gates to android.util.Log.
 */
public class Logger implements Log.Logger {

	public void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}

	public void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	/**
	 * The throwable may be null.
	 */
	public void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
