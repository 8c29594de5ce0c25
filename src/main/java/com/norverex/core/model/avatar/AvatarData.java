package com.norverex.core.model.avatar;

/**
 * Immutable holder for one avatar image at one size. The image array is stored and returned as
 * given, not copied, so callers must not modify it.
 */
public class AvatarData {
    /**
     * Sizes of cached avatar images, in the same unit as getAvatarImageSize.
     */
    public static final int CACHED_SIZE_214 = 214;
    public static final int CACHED_SIZE_150 = 150;
    public static final int CACHED_SIZE_144 = 144;
    public static final int CACHED_SIZE_104 = 104;
    public static final int CACHED_SIZE_100 = 100;
    public static final int CACHED_SIZE_75  = 75;
    public static final int CACHED_SIZE_52 = 52;
    public static final int CACHED_SIZE_50 = 50;
    public static final int CACHED_SIZE_45 = 45;
    public static final int CACHED_SIZE_32= 32;
    
	private final long 	 mHashCode;
    private final String mIconChecksum;
	private final byte[] mAvatarImage;
    private final int   mAvatarImageSize;
	private final int   mBridgeId;
	
	public AvatarData(long aHashCode, String aIconChecksum, byte[] aAvatarData, int aAvatarImageSize, int aBridgeId) {
		mHashCode = aHashCode;
        mIconChecksum = aIconChecksum;
		mAvatarImage = aAvatarData;
        mAvatarImageSize = aAvatarImageSize;
		mBridgeId = aBridgeId;
	}

	public long getHashCode() {
		return mHashCode;
	}
    
	public String getIconChecksum() {
		return mIconChecksum;
	}
	
	public byte[] getAvatarImage() {
		return mAvatarImage;
	}
	
	/**
	 * Retrieves the size of the Avatar - e.g. for square Avatar images retrieves the width and height
	 * @return The size of the Avatar - e.g. for square Avatar images retrieves the width and height
     */
	public int getAvatarImageSize() {
    	return mAvatarImageSize;
    }

	/**
	 * Returns the ID of a bridge, identifying what originated the avatar/group.
	 *
	 * @return  bridge ID identifying what originated the avatar or controls the group
	 */
	public int getBridgeId() {
		return mBridgeId;
	}
}
