package com.norverex.android.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;

/**
 * Limits a field to a number of UTF-8 bytes rather than characters (e.g. Constants.MAX_BYTES_*).
 * Input that would go over the limit is cut to the longest leading part that fits.
 */
public class ByteLengthInputFilter implements InputFilter {

	private final int mMaxBytes;

	public ByteLengthInputFilter(int maxBytes) {
		mMaxBytes = maxBytes;
	}

	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Bytes left once the replaced range of dest is taken out.
		final int keep = mMaxBytes - utf8Length(dest.subSequence(0, dstart)) - utf8Length(dest.subSequence(dend, dest.length()));
		if (utf8Length(source.subSequence(start, end)) <= keep) {
			return null; // accept as is
		}
		int cut = start;
		int used = 0;
		while (cut < end) {
			// A surrogate pair is taken or dropped as a whole.
			final int next = Character.isHighSurrogate(source.charAt(cut)) && cut + 1 < end ? cut + 2 : cut + 1;
			final int bytes = utf8Length(source.subSequence(cut, next));
			if (used + bytes > keep) {
				break;
			}
			used += bytes;
			cut = next;
		}
		return source.subSequence(start, cut);
	}

	private static int utf8Length(CharSequence text) {
		try {
			return text.toString().getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			return text.length();
		}
	}
}
