package com.norverex.android.gui.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Message time stamps in the user's locale and 12/24 hour setting.
 */
public final class DateTimeUtil {

	private DateTimeUtil() {
	}

	/**
	 * A time from today shows only the time of day; an older one is preceded by its date.
	 */
	public static String produceLocalisedTimeStamp(final long aMillis, final Context aContext) {
		final Date date = new Date(aMillis);
		final String time = DateFormat.getTimeFormat(aContext).format(date);
		if (DateUtils.isToday(aMillis)) {
			return time;
		}
		return DateFormat.getDateFormat(aContext).format(date) + " " + time;
	}
}
