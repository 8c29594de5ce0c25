/*
 * Immutable record tying one avatar image's bytes to its hash code, icon checksum, size value and
 * bridge id, with int constants for cached sizes. The constructor keeps the image array reference
 * it is given and the getter returns that same array, so changes a caller makes to it show through
 * every holder.
 */
package com.melmelia.norverex.model.avatar;

public class AvatarData
{
    public static final int CACHED_SIZE_32 = 32;
    public static final int CACHED_SIZE_45 = 45;
    public static final int CACHED_SIZE_52 = 52;
    public static final int CACHED_SIZE_50 = 50;    
    public static final int CACHED_SIZE_75 = 75;
    public static final int CACHED_SIZE_100 = 100;
    public static final int CACHED_SIZE_104 = 104;
    public static final int CACHED_SIZE_144 = 144;    
    public static final int CACHED_SIZE_150 = 150;
    public static final int CACHED_SIZE_214 = 214;
    
    private final long mHashCode;
    private final String mIconChecksum;
    private final byte[] mAvatarImage;
    private final int mAvatarImageSize;
    private final int mBridgeId;
    
    /**
     * Each value is stored exactly as passed; nothing checks aAvatarSize against the array's
     * length.
     */
    public AvatarData( long aHashCode, String aIconChecksum, byte[] aAvatarImage, int aAvatarSize, int aBridgeId )
    {
        mHashCode = aHashCode;
        mIconChecksum = aIconChecksum;
        mAvatarImage = aAvatarImage;
        mAvatarImageSize = aAvatarSize;
        mBridgeId = aBridgeId; 
    }
    
    
    public long getHashCode()
    {
        return mHashCode;
    }


    public String getIconChecksum()
    {
        return mIconChecksum;
    }

    public byte[] getAvatarImage()
    {
        return mAvatarImage;
    }

    public int getAvatarImageSize()
    {
        return mAvatarImageSize;
    }

    public int getBridgeId()
    {
        return mBridgeId;
    }        
}
