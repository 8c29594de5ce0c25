package com.norverex.core.model.group;

import com.norverex.core.constants.OnlineConstants;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.bridge.Bridge;

import java.util.Vector;

/**
 * The class stores all the group data (information) about the group. It extends
 * Contactable allowing the data stored in an object of this type to be
 * displayed in a view.
 */
public class GroupData extends Contactable {

  /**
   * The group name. If a group is not from a bridge group, the bridge id of
   * this object must be set to -1.
   */
  private String mName;

  /** The ID of the group owner. */
  private long mOwnerId = -1;

  /** The group description. */
  private String mDescription = null;

  /** The number of members in the group. */
  private int mMemberCount = -1;

  /** The premium flag that indicates if this group is a premium group. */
  private Boolean mIsPremium = null;

  /** The adult flag that indicates if this group is an adult group. */
  private Boolean mIsAdult = null;

  /** The mature flag for the group. */
  private Boolean mIsMature = null;

	/** The is subscribed flag used to indicate that the group is subscribed to. */
	private Boolean mIsSubscribed = null;

  /** The language id of the group. */
  private int mLanguageId = -1;

  /** The long description for the group. */
  private String mLongDescription = null;

	/** The first tag of the group. */
	private String mTag1 = null;

	/** The second tag of the group. */
	private String mTag2 = null;

	/** The third tag of the group. */
	private String mTag3 = null;

	/** The fourth tag of the group. */
	private String mTag4 = null;

  /** The fifth tag of the group. */
  private String mTag5 = null;

  /** The category which the group falls under. */
  private Integer mCategory1 = new Integer(-1);

  /** The category which the group falls under. */
  private Integer mCategory2 = new Integer(-1);

  /** The category which the group falls under. */
  private Integer mCategory3 = new Integer(-1);

  /** The category which the group falls under. */
  private Integer mCategory4 = new Integer(-1);

  /** The category which the group falls under. */
  private Integer mCategory5 = new Integer(-1);

  public GroupData(long groupId, String aGroupName) {
    // By default the bridge ID remains unassigned
    super(groupId, -1);
    // A bridge ID of -1 marks a group that is not from a bridge. isChatSessionGroup and hashCode
    // treat any bridge ID of 0 or less as no bridge.
    mName = aGroupName;
  }

  public GroupData(long groupId, String aGroupName, long bridgeId) {
    super(groupId, bridgeId);
    mName = aGroupName;
  }

  public GroupData(GroupData aSource) {
    super(aSource.getId(), aSource.getBridgeId());
    // Only fields the source has set are copied by merge, so unset ones keep this object's
    // defaults. A null source throws NullPointerException at the getId call above.
    merge(aSource);
  }

  @Override
  public boolean isBridgedContact() {
    return false;
  }

  @Override
  public boolean isChatSessionGroup() {
    // Any positive bridge ID counts; the default -1 never does.
    return (getBridgeId() > 0);
  }

  @Override
  public boolean isGroup() {
    return true;
  }

  @Override
  public int getState() {
    return 0;
  }

  @Override
  public String getStatusString() {
    return null;
  }

  @Override
  public OnlineConstants.OnlineStatus getOnlineStatus() {
    return OnlineConstants.STATUS_ONLINE;
  }

  @Override
  public String getDisplayName() {
    // Never returns null, so views can use the result without a check.
    return (mName == null) ? "" : mName;
  }

  @Override
  public int compareTo(Contactable one) {
    if (this == one) {
      return 0;
    }
    if (one != null && one.isGroup()) {
      return getDisplayName().compareToIgnoreCase(one.getDisplayName());
    }
    return -1;
  }

  /**
   * Gets the ID of the owner of this group.
   * 
   * @return The owner ID of this group.
   */
  public long getOwnerId() {
    return this.mOwnerId;
  }

  /**
   * Gets the language ID of this group.
   * 
   * @return The ID of the language assigned to this group.
   */
  public int getLanguageId() {
    return this.mLanguageId;
  }

  /**
   * Gets the number of people contained in the group, as last stored.
   * 
   * @return the size of the group; -1 if this information is unknown.
   */
  public int getMemberCount() {
    return this.mMemberCount;
  }

  /**
   * Gets the short description of the group.
   * 
   * @return The group's description.
   */
  public String getGroupDescription() {
    return mDescription;
  }

  /**
	 * Gets the name of the group.
	 * 
	 * @return The group's name.
	 */
  public String getGroupName() {
    return mName;
  }

  /**
	 * Gets the categories under which the group has been tagged.
	 * 
	 * @return a Vector of categories. This Vector contains only the specified
	 *         categories; unspecified categories will be filtered off the
	 *         result.
   */
  public Vector getCategories() {
    Vector categories = new Vector();
		// Both null and -1, the initial value, count as unset and are left out. The result keeps
		// category-number order.
		if (null != mCategory1 && mCategory1.intValue() != -1) {
			categories.addElement(mCategory1);
    }
		if (null != mCategory2 && mCategory2.intValue() != -1) {
			categories.addElement(mCategory2);
    }
		if (null != mCategory3 && mCategory3.intValue() != -1) {
			categories.addElement(mCategory3);
    }
		if (null != mCategory4 && mCategory4.intValue() != -1) {
			categories.addElement(mCategory4);
    }
		if (null != mCategory5 && mCategory5.intValue() != -1) {
			categories.addElement(mCategory5);
    }

    return categories;
  }

  /**
	 * Gets the tags under which the group has been tagged.
	 * 
	 * @return a Vector of tags. This Vector contains only the specified tags;
	 *         unspecified tags will be filtered off the result.
   */
  public Vector getTags() {
    Vector tags = new Vector();

		// Only null counts as unset; tags are stored as given, without trimming.
		if (null != mTag1) {
      tags.addElement(mTag1);
    }
		if (null != mTag2) {
      tags.addElement(mTag2);
    }
		if (null != mTag3) {
      tags.addElement(mTag3);
    }
		if (null != mTag4) {
      tags.addElement(mTag4);
    }
    if (null != mTag5) {
      tags.addElement(mTag5);
    }

    return tags;
  }

  /**
	 * Gets the long description which has been assigned to the group.
	 * 
	 * @return the long description of the group; if this group has no long
	 *         description, the returned value is <code>null</code>.
   */
  public String getLongDescription() {
		return mLongDescription;
  }

  /**
   * Gets the short description assigned to the group.
   * 
   * @return the short description assigned to the group.
   * @see #getGroupDescription()
   */
  public String getDescription() {
    return getGroupDescription();
  }

  /**
	 * Indicates whether the group has been defined as an adult group or not.
	 * 
	 * @return <code>true</code> if this group has been defined as an adult
	 *         group; otherwise false.
   */
  public boolean isAdult() {
    // An unset flag reads as false here and in isMature and isPremium.
    return (mIsAdult == null) ? false : mIsAdult.booleanValue();
  }

  /**
	 * Gets the mature flag for the group.
	 * 
	 * @return <code>true</code> if this group has been defined as a mature
	 *         group; otherwise false.
   */
  public boolean isMature() {
    return (mIsMature == null) ? false : mIsMature.booleanValue();
  }

  /**
	 * Indicates whether this group is a premium group or not.
	 * 
	 * @return <code>true</code> if this group has been defined as a premium
	 *         group; otherwise false.
   */
  public boolean isPremium() {
    return (mIsPremium == null) ? false : mIsPremium.booleanValue();
  }

	/**
	 * Indicates whether the user should automatically receive the group
	 * messages.
	 * 
	 * @return <code>true</code> if the group is subscribed to or the flag is
	 *         unknown; otherwise false.
	 */
	public boolean isSubscribed() {
		// Unlike the other flags, an unknown subscription reads as true.
		return (mIsSubscribed == null) ? true : mIsSubscribed.booleanValue();
	}

  /**
	 * Gets the number of members in the group.
	 * 
	 * @return the member count, or 0 if it is unknown or not positive.
   */
  public int getCount() {
    // Clamps the -1 "unknown" value and any negative count to 0; use getMemberCount to tell
    // unknown apart from empty.
    return (mMemberCount > 0) ? mMemberCount : 0;
  }

  /**
   * Compares this <code>GroupData</code> object with an object and indicates
   * whether they are equal. The comparison is based on the group ID, the
   * bridge, and the names of the groups.
   * 
   * @param obj
   *          The object with which to compare to.
   * 
   * @return A boolean value that is true if this GroupData and the object are
   *         the same, otherwise false.
   */
  @Override
  public boolean equals(Object obj) {
    boolean bEquals = false;
    if (obj instanceof GroupData) {
      GroupData otherGroup = (GroupData) obj;
      // Only groups with equal IDs go on to compare names, null-safe, and then the bridges
      // returned by getBridge.
      if (getId() == otherGroup.getId()) {
        bEquals = (mName == otherGroup.mName)
            || (null != mName && mName.equals(otherGroup.mName));
        if (bEquals) {
          Bridge bridge = getBridge();
          Bridge bridgeOther = otherGroup.getBridge();
          bEquals = (bridge == bridgeOther)
              || (null != bridge && bridge.equals(bridgeOther));
        }
      }
    }

    return bEquals;
  }

  /**
   * Computes the hash code for the group from its ID, its name and its
   * bridge ID if applicable.
   * 
   * @return A hash code for the group.
   */
  @Override
  public int hashCode() {
    long id = getId();
    long bridgeId = getBridgeId();

    // Folds the 64-bit ID into 32 bits, then adds the bridge ID and name only when set. For ID 7,
    // bridge ID 3 and no name: 31 + 7 = 38, then 31 * 38 + 3 = 1181. With bridge ID -1 it stays
    // 38.
    int hashCode = 31
        + ((int) (id ^ (id >>> 32)));

    // Bridge IDs of 0 or less leave the hash unchanged, so such groups hash the same as unbridged
    // ones.
    if (bridgeId > 0) {
      hashCode = 31 * hashCode + ((int) (bridgeId ^ (bridgeId >>> 32)));
    }
    if (mName != null) {
      hashCode = 31 * hashCode + mName.hashCode();
    }

    return hashCode;
  }

  /**
   * Gets a string representation of this object.
   * 
   * @return A string representation of this object.
   */
  @Override
  public String toString() {
    String result = "Group ID:" + getId();
    result += " ** Name:" + mName;
    if (mDescription != null) {
      result += " ** S Desc:" + mDescription;
    }
    return result + " ** Base: (" + super.toString() + ")";
  }

  /**
	 * Merges the non-null values of the specified source contactable into
	 * the current object. The source object should refer to the same contact
	 * from which the object is to get information from. This source is mainly
	 * used as a mechanism to update the data of a group.
	 * 
	 * @param aSource
	 *          The source contactable object from which the data is gathered.
	 * 
	 * @return true if any data was modified, otherwise false.
   */
  @Override
  public boolean merge(Contactable aSource) {
    boolean bModified = super.merge(aSource);

    // The base class merge above runs for every source. The group fields below are copied only
    // from a different GroupData.
    if (aSource != null && this != aSource && (aSource instanceof GroupData)) {
      GroupData source = (GroupData) aSource;
      // Each field is copied only when the source has it set, so a null string or flag never
      // erases a value here. A change is reported whenever the source has a field set, even if the
      // value is the same.
      if (source.mName != null) {
        mName = source.mName;
        bModified = true;
      }
      if (source.mDescription != null) {
        mDescription = source.mDescription;
        bModified = true;
      }

      // A count, language ID or owner ID of -1 or less means unknown and is skipped.
      if (source.mMemberCount > -1) {
        mMemberCount = source.mMemberCount;
        bModified = true;
      }
      if (source.mLanguageId > -1) {
        mLanguageId = source.mLanguageId;
        bModified = true;
      }
      if (source.mOwnerId > -1) {
        mOwnerId = source.mOwnerId;
        bModified = true;
      }
      if (source.mLongDescription != null) {
        mLongDescription = source.mLongDescription;
        bModified = true;
      }
      if (source.mIsAdult != null) {
        mIsAdult = source.mIsAdult;
        bModified = true;
      }
      if (source.mIsPremium != null) {
        mIsPremium = source.mIsPremium;
        bModified = true;
      }
      if (source.mIsMature != null) {
        mIsMature = source.mIsMature;
        bModified = true;
      }
      if (source.mIsSubscribed != null) {
        mIsSubscribed = source.mIsSubscribed;
        bModified = true;
			}

			if (null != source.mTag1) {
        mTag1 = source.mTag1;
        bModified = true;
      }
			if (null != source.mTag2) {
        mTag2 = source.mTag2;
        bModified = true;
      }
			if (null != source.mTag3) {
        mTag3 = source.mTag3;
        bModified = true;
      }
			if (null != source.mTag4) {
        mTag4 = source.mTag4;
        bModified = true;
      }
			if (null != source.mTag5) {
        mTag5 = source.mTag5;
        bModified = true;
      }
			// Categories start as Integer -1 rather than null. Both null and -1 count as unset and
			// are not copied.
			if (null != source.mCategory1 && source.mCategory1.intValue() != -1) {
        mCategory1 = source.mCategory1;
        bModified = true;
      }
			if (null != source.mCategory2 && source.mCategory2.intValue() != -1) {
        mCategory2 = source.mCategory2;
        bModified = true;
      }
			if (null != source.mCategory3 && source.mCategory3.intValue() != -1) {
        mCategory3 = source.mCategory3;
        bModified = true;
      }
			if (null != source.mCategory4 && source.mCategory4.intValue() != -1) {
        mCategory4 = source.mCategory4;
        bModified = true;
      }
			if (null != source.mCategory5 && source.mCategory5.intValue() != -1) {
        mCategory5 = source.mCategory5;
        bModified = true;
      }
    } // update the object only if not the same as source.

    return bModified;
  }

  public void setCount(int aCount) {
    // setCount and setMemberCount write the same field; -1 marks the count as unknown.
    this.mMemberCount = aCount;
  }

  public void setMemberCount(int aSource) {
    this.mMemberCount = aSource;
  }

  public void setOwnerId(long aSource) {
  	mOwnerId = aSource;
  }

  public void setLanguageId(int aSource) {
  	mLanguageId = aSource;
  }

  public GroupData setGroupDescription(String aSource) {
    // Descriptions are trimmed on the way in; null is stored as null.
    this.mDescription = (aSource != null) ? aSource.trim() : (aSource);
    return this;
  }

  public void setLongDescription(String aSource) {
    this.mLongDescription = (aSource != null) ? aSource.trim() : (aSource);
  }

  public void setDescription(String aSource) {
    this.mDescription = (aSource != null) ? aSource.trim() : (aSource);
  }

  /**
   * Null means unknown: isAdult then reads false, and merge does not copy it.
   */
  public void setIsAdult(Boolean aSource) {
    this.mIsAdult = aSource;
  }

  public void setIsMature(Boolean aSource) {
    this.mIsMature = aSource;
  }

  public void setIsPremium(Boolean aSource) {
  	mIsPremium = aSource;
  }

	public void setIsSubscribed(Boolean aSource) {
		// Null means unknown, which isSubscribed reports as true.
		mIsSubscribed = aSource;
	}

  /**
	 * Assigns an ID to category 1
	 * 
	 * @param aSource
	 *          the category id which resolves to a string representation of the
	 *          category.
   */
  public void setCategory1(Integer aSource) {
    // Passing -1 or null makes getCategories leave this category out.
    mCategory1 = aSource;
  }

  /**
	 * Assigns an ID to category 2
	 * 
	 * @param aSource
	 *          the category id which resolves to a string representation of the
	 *          category.
   */
  public void setCategory2(Integer aSource) {
    mCategory2 = aSource;
  }

  /**
	 * Assigns an ID to category 3
	 * 
	 * @param aSource
	 *          the category id which resolves to a string representation of the
	 *          category.
   */
  public void setCategory3(Integer aSource) {
    mCategory3 = aSource;
  }

  /**
	 * Assigns an ID to category 4
	 * 
	 * @param aSource
	 *          the category id which resolves to a string representation of the
	 *          category.
   */
  public void setCategory4(Integer aSource) {
    mCategory4 = aSource;
  }

  /**
	 * Assigns an ID to category 5
	 * 
	 * @param aSource
	 *          the category id which resolves to a string representation of the
	 *          category.
   */
  public void setCategory5(Integer aSource) {
    mCategory5 = aSource;
  }

  public void setTag1(String aSource) {
    mTag1 = aSource;
  }

  public void setTag2(String aSource) {
    mTag2 = aSource;
  }

  public void setTag3(String aSource) {
    mTag3 = aSource;
  }

  public void setTag4(String aSource) {
    mTag4 = aSource;
  }

  public void setTag5(String aSource) {
    mTag5 = aSource;
  }
}
