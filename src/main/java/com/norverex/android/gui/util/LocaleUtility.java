package com.norverex.android.gui.util;

import android.content.res.Resources;

import com.norverex.android.R;
import com.norverex.core.constants.ExtendedProfileConstants;

import java.util.Locale;

/**
 * Maps the server's language ids to names and ISO 639 codes, and ISO country codes to country
 * names, from the string resources.
 */
public class LocaleUtility {

	/**
	 * A server language: its id and its name in the user's language.
	 */
	public static class Language {
		private final int mCode;
		private final String mName;

		Language(final int aCode, final String aName) {
			mCode = aCode;
			mName = aName;
		}

		/** The server language id. */
		public int getLanguageCode() {
			return mCode;
		}

		public String getLanguageName() {
			return mName;
		}
	}

	private static LocaleUtility sInstance = null;

	/**
	 * Server language id, ISO 639 code and name string. Where two ids share a code, the first is
	 * the one matched; an id may appear twice for a second code.
	 */
	private static final Object[][] LANGUAGES = {
		{ ExtendedProfileConstants.LANGUAGE_ENGLISH, "en", R.string.lang_1 },
		{ ExtendedProfileConstants.LANGUAGE_GERMAN, "de", R.string.lang_3 },
		{ ExtendedProfileConstants.LANGUAGE_SPANISH, "es", R.string.lang_4 },
		{ ExtendedProfileConstants.LANGUAGE_FRENCH, "fr", R.string.lang_6 },
		{ ExtendedProfileConstants.LANGUAGE_POLISH, "pl", R.string.lang_10 },
		{ ExtendedProfileConstants.LANGUAGE_CHINESE_SIMPLIFIED, "zh", R.string.lang_11 },
		{ ExtendedProfileConstants.LANGUAGE_RUSSIAN, "ru", R.string.lang_12 },
		{ ExtendedProfileConstants.LANGUAGE_ITALIAN, "it", R.string.lang_13 },
		{ ExtendedProfileConstants.LANGUAGE_ARABIC, "ar", R.string.lang_14 },
		{ ExtendedProfileConstants.LANGUAGE_PERSIAN_FARSI, "fa", R.string.lang_15 },
		{ ExtendedProfileConstants.LANGUAGE_GREEK, "el", R.string.lang_16 },
		{ ExtendedProfileConstants.LANGUAGE_PORTUGUESE, "pt", R.string.lang_17 },
		{ ExtendedProfileConstants.LANGUAGE_HINDI, "hi", R.string.lang_18 },
		{ ExtendedProfileConstants.LANGUAGE_JAPANESE, "ja", R.string.lang_19 },
		{ ExtendedProfileConstants.LANGUAGE_LATAM_SPANISH, "es", R.string.lang_20 },
		{ ExtendedProfileConstants.LANGUAGE_SLOVAK, "sk", R.string.lang_21 },
		{ ExtendedProfileConstants.LANGUAGE_CZECH, "cs", R.string.lang_22 },
		{ ExtendedProfileConstants.LANGUAGE_DANISH, "da", R.string.lang_24 },
		{ ExtendedProfileConstants.LANGUAGE_FINNISH, "fi", R.string.lang_25 },
		{ ExtendedProfileConstants.LANGUAGE_HUNGARIAN, "hu", R.string.lang_27 },
		{ ExtendedProfileConstants.LANGUAGE_BAHASA_INDONESIA, "id", R.string.lang_28 },
		{ ExtendedProfileConstants.LANGUAGE_MALAY, "ms", R.string.lang_29 },
		{ ExtendedProfileConstants.LANGUAGE_DUTCH, "nl", R.string.lang_30 },
		{ ExtendedProfileConstants.LANGUAGE_NORWEGIAN, "no", R.string.lang_31 },
		{ ExtendedProfileConstants.LANGUAGE_NORWEGIAN, "nb", R.string.lang_31 },
		{ ExtendedProfileConstants.LANGUAGE_SWEDISH, "sv", R.string.lang_32 },
		{ ExtendedProfileConstants.LANGUAGE_THAI, "th", R.string.lang_33 },
		{ ExtendedProfileConstants.LANGUAGE_TURKISH, "tr", R.string.lang_34 },
		{ ExtendedProfileConstants.LANGUAGE_VIETNAMESE, "vi", R.string.lang_35 },
		{ ExtendedProfileConstants.LANGUAGE_KOREAN, "ko", R.string.lang_36 },
		{ ExtendedProfileConstants.LANGUAGE_BRAZILIAN_PORTUGUESE, "pt", R.string.lang_37 },
		{ ExtendedProfileConstants.LANGUAGE_ESTONIAN, "et", R.string.lang_39 },
		{ ExtendedProfileConstants.LANGUAGE_KAZAKH, "kk", R.string.lang_41 },
		{ ExtendedProfileConstants.LANGUAGE_LATVIAN, "lv", R.string.lang_42 },
		{ ExtendedProfileConstants.LANGUAGE_LITHUANIAN, "lt", R.string.lang_43 },
		{ ExtendedProfileConstants.LANGUAGE_UKRAINIAN, "uk", R.string.lang_44 },
		{ ExtendedProfileConstants.LANGUAGE_BULGARIAN, "bg", R.string.lang_45 },
	};

	/** The latest resources given, so names follow a change of the user's language. */
	private Resources mResources;

	private LocaleUtility() {
	}

	public static synchronized LocaleUtility getInstance(final Resources aResources) {
		if (sInstance == null) {
			sInstance = new LocaleUtility();
		}
		sInstance.mResources = aResources;
		return sInstance;
	}

	/**
	 * @return the language with this server id, or null if the id is unknown
	 */
	public Language getLanguage(final int aServerLanguageId) {
		for (Object[] language : LANGUAGES) {
			if ((Integer) language[0] == aServerLanguageId) {
				return new Language(aServerLanguageId, mResources.getString((Integer) language[2]));
			}
		}
		return null;
	}

	/**
	 * @return the first language with this ISO 639 code, or null if none has it
	 */
	public Language matchLanguage(final String aIso639) {
		if (aIso639 != null) {
			// Locale gives old and new forms of a code (such as "in" and "id") the same spelling.
			final String code = new Locale(aIso639).getLanguage();
			for (Object[] language : LANGUAGES) {
				if (new Locale((String) language[1]).getLanguage().equals(code)) {
					return new Language((Integer) language[0], mResources.getString((Integer) language[2]));
				}
			}
		}
		return null;
	}

	/**
	 * @return the name string country_xx for the ISO country code, or null if there is none
	 */
	public String getCountryName(final String aIsoCountry) {
		if (aIsoCountry != null) {
			final String packageName = mResources.getResourcePackageName(R.string.lang_1);
			final int resId = mResources.getIdentifier("country_" + aIsoCountry.toLowerCase(Locale.ROOT), "string", packageName);
			if (resId != 0) {
				return mResources.getString(resId);
			}
		}
		return null;
	}
}
