/*
 * Holds one contact's extended profile as plain fields, set through setters and read through
 * getters. Strings, arrays, the home location, the opt-out flag and the UTC offset are stored
 * exactly as given. Every other int passes through orDefault on the way in, so each stored value
 * is either non-negative or its default. merge takes in a whole newer profile: it compares all
 * seventeen fields first, then overwrites them, and reports whether anything differed.
 */
package com.norverex.core.model.contact;

import com.norverex.core.constants.ExtendedProfileConstants;
import com.norverex.core.util.ClassUtil;

import java.util.Arrays;

/**
 * A contact's extended profile ("user_data.ext"). The numbers take the values of
 * ExtendedProfileConstants. A negative number given to a setter (the parser passes -1 for a field
 * the server did not send) leaves the field at its default.
 */
public class ContactExtendedProfile {

    private String mFirstName;
    private String mMiddleName;
    private String mSurname;
    private String mAbout;
    /**
     * Both arrays are kept and handed out by reference, so changing an element of a getter's
     * result changes this profile too.
     */
    private String[] mUrls;
    private String[] mTags;
    /**
     * Each of these ints starts at its constant default, the same value a negative argument to its
     * setter restores.
     */
    private int mSex = ExtendedProfileConstants.SEX_DEFAULT;
    private int mRelationshipStatus = ExtendedProfileConstants.REL_DEFAULT;
    private int mAfter = ExtendedProfileConstants.AFTER_DEFAULT;
    private int mDobDay = ExtendedProfileConstants.DOB_DAY_DEFAULT;
    private int mDobMonth = ExtendedProfileConstants.DOB_MONTH_DEFAULT;
    private int mDobYear = ExtendedProfileConstants.DOB_YEAR_DEFAULT;
    private int mDobFlag = ExtendedProfileConstants.DOB_PRIVACY_DEFAULT;
    private int mSpokenLanguage = ExtendedProfileConstants.SPOKEN_LANGUAGE_DEFAULT;
    /**
     * Starts at 0, and ExtendedProfileConstants has no default for it.
     */
    private int mUtcOffset = 0;
    private Location mHomeLocation;
    private boolean mSearchOptOut = false;

    /**
     * Any negative counts as not sent, not only -1: setSex(-5) stores SEX_DEFAULT, while setSex(0)
     * stores 0 even if 0 is not the default.
     */
    private static int orDefault(int aValue, int aDefault) {
        return aValue < 0 ? aDefault : aValue;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String aFirstName) {
        mFirstName = aFirstName;
    }

    public String getMiddleName() {
        return mMiddleName;
    }

    public void setMiddleName(String aMiddleName) {
        mMiddleName = aMiddleName;
    }

    public String getSurname() {
        return mSurname;
    }

    public void setSurname(String aSurname) {
        mSurname = aSurname;
    }

    public String getAbout() {
        return mAbout;
    }

    public void setAbout(String aAbout) {
        mAbout = aAbout;
    }

    public String[] getUrls() {
        return mUrls;
    }

    public void setUrls(String[] aUrls) {
        mUrls = aUrls;
    }

    public String[] getTags() {
        return mTags;
    }

    public void setTags(String[] aTags) {
        mTags = aTags;
    }

    public int getSex() {
        return mSex;
    }

    public void setSex(int aSex) {
        mSex = orDefault(aSex, ExtendedProfileConstants.SEX_DEFAULT);
    }

    public int getRelationshipStatus() {
        return mRelationshipStatus;
    }

    public void setRelationshipStatus(int aRelationshipStatus) {
        mRelationshipStatus = orDefault(aRelationshipStatus, ExtendedProfileConstants.REL_DEFAULT);
    }

    /**
     * @return the AFTER_* bits of what the contact is looking for.
     */
    public int getAfter() {
        return mAfter;
    }

    public void setAfter(int aAfter) {
        mAfter = orDefault(aAfter, ExtendedProfileConstants.AFTER_DEFAULT);
    }

    public int getDobDay() {
        return mDobDay;
    }

    public int getDobMonth() {
        return mDobMonth;
    }

    public int getDobYear() {
        return mDobYear;
    }

    /**
     * @param aMonth 1 to 12.
     */
    public void setDateOfBirth(int aDay, int aMonth, int aYear) {
        // Each part falls back on its own, so setDateOfBirth(12, -1, 1990) keeps day 12 and year
        // 1990 and sets only the month to DOB_MONTH_DEFAULT.
        mDobDay = orDefault(aDay, ExtendedProfileConstants.DOB_DAY_DEFAULT);
        mDobMonth = orDefault(aMonth, ExtendedProfileConstants.DOB_MONTH_DEFAULT);
        mDobYear = orDefault(aYear, ExtendedProfileConstants.DOB_YEAR_DEFAULT);
    }

    /**
     * @return one of the DOB_PRIVACY_* values.
     */
    public int getDateOfBirthFlag() {
        return mDobFlag;
    }

    public void setDateOfBirthFlag(int aDobFlag) {
        mDobFlag = orDefault(aDobFlag, ExtendedProfileConstants.DOB_PRIVACY_DEFAULT);
    }

    public int getSpokenLanguage() {
        return mSpokenLanguage;
    }

    public void setSpokenLanguage(int aSpokenLanguage) {
        mSpokenLanguage = orDefault(aSpokenLanguage, ExtendedProfileConstants.SPOKEN_LANGUAGE_DEFAULT);
    }

    /**
     * No orDefault here, so an offset of -60 is stored as -60 and not reset to 0.
     */
    public void setUtcOffset(int aUtcOffset) {
        mUtcOffset = aUtcOffset;
    }

    public Location getHomeLocation() {
        return mHomeLocation;
    }

    public void setHomeLocation(Location aHomeLocation) {
        mHomeLocation = aHomeLocation;
    }

    public boolean hasOptedOutOfSearch() {
        return mSearchOptOut;
    }

    public void setSearchOptOut(boolean aSearchOptOut) {
        mSearchOptOut = aSearchOptOut;
    }

    /**
     * Takes over every field of the source, which is always a whole profile: a field the source
     * lacks has been cleared.
     *
     * @return true if any field changed.
     */
    public boolean merge(ContactExtendedProfile aSource) {
        // Merging a profile into itself cannot change anything, so that case returns false at
        // once, as a null source does.
        if (aSource == null || aSource == this) {
            return false;
        }
        // Worked out before any field is copied, so it sees the old values. Arrays.equals compares
        // element by element, so two distinct arrays holding the same strings count as unchanged,
        // and two nulls count as equal. The || chain stops at the first difference, but the copy
        // below still runs in full.
        boolean modified = !ClassUtil.areObjectsEqual(mFirstName, aSource.mFirstName)
                || !ClassUtil.areObjectsEqual(mMiddleName, aSource.mMiddleName)
                || !ClassUtil.areObjectsEqual(mSurname, aSource.mSurname)
                || !ClassUtil.areObjectsEqual(mAbout, aSource.mAbout)
                || !Arrays.equals(mUrls, aSource.mUrls)
                || !Arrays.equals(mTags, aSource.mTags)
                || mSex != aSource.mSex
                || mRelationshipStatus != aSource.mRelationshipStatus
                || mAfter != aSource.mAfter
                || mDobDay != aSource.mDobDay
                || mDobMonth != aSource.mDobMonth
                || mDobYear != aSource.mDobYear
                || mDobFlag != aSource.mDobFlag
                || mSpokenLanguage != aSource.mSpokenLanguage
                || mUtcOffset != aSource.mUtcOffset
                || !ClassUtil.areObjectsEqual(mHomeLocation, aSource.mHomeLocation)
                || mSearchOptOut != aSource.mSearchOptOut;

        // Every field is overwritten, so nulls and defaults in the source clear this profile's
        // values. Afterwards the arrays and the Location object are shared with the source, not
        // copied, so changing an array element through either profile shows in both.
        mFirstName = aSource.mFirstName;
        mMiddleName = aSource.mMiddleName;
        mSurname = aSource.mSurname;
        mAbout = aSource.mAbout;
        mUrls = aSource.mUrls;
        mTags = aSource.mTags;
        mSex = aSource.mSex;
        mRelationshipStatus = aSource.mRelationshipStatus;
        mAfter = aSource.mAfter;
        mDobDay = aSource.mDobDay;
        mDobMonth = aSource.mDobMonth;
        mDobYear = aSource.mDobYear;
        mDobFlag = aSource.mDobFlag;
        mSpokenLanguage = aSource.mSpokenLanguage;
        mUtcOffset = aSource.mUtcOffset;
        mHomeLocation = aSource.mHomeLocation;
        mSearchOptOut = aSource.mSearchOptOut;
        return modified;
    }
}
