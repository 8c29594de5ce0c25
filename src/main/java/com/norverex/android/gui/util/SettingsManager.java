/*
 * Wraps one SharedPreferences file: the constructor checks its arguments and opens the file once,
 * getters return the given default when a key is absent, and each setter opens its own editor for
 * one key and commits it before returning.
 */
package com.norverex.android.gui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.InvalidParameterException;

/**
 * Typed access to one private preference file. Every set is written at once.
 */
public class SettingsManager {

	private final SharedPreferences mPrefs;

	/**
	 * @throws InvalidParameterException when the context or the file name is missing
	 */
	public SettingsManager(final Context aContext, final String aPrefsName) throws InvalidParameterException {
		// TextUtils.isEmpty rejects both a null and an empty file name.
		if (aContext == null || TextUtils.isEmpty(aPrefsName)) {
			throw new InvalidParameterException("context and preference file name are required");
		}
		mPrefs = aContext.getSharedPreferences(aPrefsName, Context.MODE_PRIVATE);
	}

	public String getString(final String aKey, final String aDefault) {
		return mPrefs.getString(aKey, aDefault);
	}

	/**
	 * A null value removes the key.
	 */
	public void setString(final String aKey, final String aValue) {
		// commit() blocks until the file is written, so each set costs a disk write on the calling
		// thread.
		mPrefs.edit().putString(aKey, aValue).commit();
	}

	public int getInt(final String aKey, final int aDefault) {
		// A key stored under another type makes SharedPreferences throw ClassCastException rather
		// than return the default.
		return mPrefs.getInt(aKey, aDefault);
	}

	public void setInt(final String aKey, final int aValue) {
		mPrefs.edit().putInt(aKey, aValue).commit();
	}

	public long getLong(final String aKey, final long aDefault) {
		return mPrefs.getLong(aKey, aDefault);
	}

	public void setLong(final String aKey, final long aValue) {
		mPrefs.edit().putLong(aKey, aValue).commit();
	}

	public boolean getBoolean(final String aKey, final boolean aDefault) {
		return mPrefs.getBoolean(aKey, aDefault);
	}

	public void setBoolean(final String aKey, final boolean aValue) {
		mPrefs.edit().putBoolean(aKey, aValue).commit();
	}
}
