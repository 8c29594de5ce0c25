/*
 * Defines integer codes for extended profile fields: sex, date-of-birth privacy, the kinds of
 * contact a user is after, relationship status, birth date, search opt-out, spoken language and
 * UTC offset. Most groups are plain enumerations with a default member, while the AFTER_ codes are
 * bit flags meant to be combined. Defaults differ by group (0, -2 or -100), so compare against the
 * group's own default constant rather than assuming zero.
 */
package com.norverex.core.constants;

public final class ExtendedProfileConstants {

    /**
     * Sex codes run 0 to 2, with 0 meaning no choice rather than either named value.
     */
    public static final int SEX_DEFAULT = 0;

    public static final int SEX_MALE = 1;

    public static final int SEX_FEMALE = 2;

    /**
     * Privacy levels are single codes, not flags, so only one of 0, 1 or 2 applies at a time.
     */
    public static final int DOB_PRIVACY_DEFAULT = 0;

    public static final int DOB_PRIVACY_HIDE_AGE = 1;

    public static final int DOB_PRIVACY_HIDE_DOB = 2;

    /**
     * Among the AFTER_ bit flags the default 0 is the empty mask, so mask & AFTER_FRIENDSHIP gives
     * 0 for an unset profile.
     */
    public static final int AFTER_DEFAULT = 0;

    public static final int AFTER_FRIENDSHIP = 1;

    public static final int AFTER_DATING = 2;

    /**
     * AFTER_* values are single bits, so several can be OR'd into one mask, e.g. DATING |
     * NETWORKING = 10.
     */
    public static final int AFTER_RELATIONSHIP = 4;

    public static final int AFTER_NETWORKING = 8;

    /**
     * Relationship codes count up from 0 to 6 and hold one choice each, unlike the AFTER_ flags; 3
     * means engaged, not SINGLE | IN_RELATIONSHIP.
     */
    public static final int REL_DEFAULT = 0;

    public static final int REL_SINGLE = 1;

    public static final int REL_IN_RELATIONSHIP = 2;

    public static final int REL_ENGAGED = 3;

    public static final int REL_MARRIED = 4;

    public static final int REL_ITS_COMPLICATED = 5;

    public static final int REL_IN_OPEN_RELATIONSHIP = 6;

    /**
     * The date-of-birth fields share the default -2, which lies outside every valid day, month or
     * year.
     */
    public static final int DOB_YEAR_DEFAULT = -2;

    public static final int DOB_MONTH_DEFAULT = -2;

    public static final int DOB_DAY_DEFAULT = -2;

    public static final int SEARCH_RESULTS_OPT_OUT_DEFAULT = 0;

    /**
     * The spoken-language default -2 matches no language code, so it cannot be mistaken for a real
     * language.
     */
    public static final int SPOKEN_LANGUAGE_DEFAULT = -2;

    /**
     * Language codes have gaps (no 2, 5 or 7) and are not listed in numeric order, so check
     * against these names rather than a range.
     */
    public static final int LANGUAGE_ENGLISH = 1;

    public static final int LANGUAGE_GERMAN = 3;

    public static final int LANGUAGE_SPANISH = 4;

    public static final int LANGUAGE_FRENCH = 6;

    public static final int LANGUAGE_CHINESE_SIMPLIFIED = 11;

    public static final int LANGUAGE_POLISH = 10;

    public static final int LANGUAGE_RUSSIAN = 12;

    public static final int LANGUAGE_ITALIAN = 13;

    public static final int LANGUAGE_ARABIC = 14;

    public static final int LANGUAGE_PERSIAN_FARSI = 15;

    public static final int LANGUAGE_GREEK = 16;

    public static final int LANGUAGE_PORTUGUESE = 17;

    public static final int LANGUAGE_HINDI = 18;

    public static final int LANGUAGE_JAPANESE = 19;

    public static final int LANGUAGE_LATAM_SPANISH = 20;

    public static final int LANGUAGE_SLOVAK = 21;

    public static final int LANGUAGE_CZECH = 22;

    public static final int LANGUAGE_DANISH = 24;

    public static final int LANGUAGE_FINNISH = 25;

    public static final int LANGUAGE_HUNGARIAN = 27;

    public static final int LANGUAGE_BAHASA_INDONESIA = 28;

    public static final int LANGUAGE_MALAY = 29;

    public static final int LANGUAGE_DUTCH = 30;

    public static final int LANGUAGE_NORWEGIAN = 31;

    public static final int LANGUAGE_SWEDISH = 32;

    public static final int LANGUAGE_THAI = 33;

    public static final int LANGUAGE_TURKISH = 34;

    public static final int LANGUAGE_VIETNAMESE = 35;

    public static final int LANGUAGE_KOREAN = 36;

    public static final int LANGUAGE_BRAZILIAN_PORTUGUESE = 37;

    public static final int LANGUAGE_ESTONIAN = 39;

    public static final int LANGUAGE_KAZAKH = 41;

    public static final int LANGUAGE_LATVIAN = 42;

    public static final int LANGUAGE_LITHUANIAN = 43;

    public static final int LANGUAGE_UKRAINIAN = 44;

    public static final int LANGUAGE_BULGARIAN = 45;

    /**
     * One above the highest code (BULGARIAN = 45), so a loop ending with "< LANGUAGE_END" covers
     * every language code.
     */
    public static final int LANGUAGE_END = 46;

    /**
     * The UTC offset default, -100, differs from the -2 used by the date and language fields, so
     * test it only against this constant.
     */
    public static final int UTC_OFFSET_DEFAULT = -100;

}
