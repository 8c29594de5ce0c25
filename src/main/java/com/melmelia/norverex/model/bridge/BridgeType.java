/*
 * Describes one bridge type by id, name, description, a capability bit mask and avatar upload
 * settings. Each feature query tests one bit of the mask. Two of the bits are read inverted.
 * Avatar support is inferred from the mime type alone. supportsStatus rejects only statuses found
 * in its notSupported list. Equality and hash code depend on mId alone, so two instances with the
 * same id are interchangeable as keys.
 */
package com.melmelia.norverex.model.bridge;

import com.melmelia.norverex.constants.OnlineConstants;

public class BridgeType
{
    public static final int BRIDGE_TYPE_ID_WLM = 1;
    public static final int BRIDGE_TYPE_ID_YAHOO = 2;
    public static final int BRIDGE_TYPE_ID_AOL = 3;
    public static final int BRIDGE_TYPE_ID_GG = 4;
    public static final int BRIDGE_TYPE_ID_ICQ = 5;
    public static final int BRIDGE_TYPE_ID_XMPP = 6;
    public static final int BRIDGE_TYPE_ID_QQ = 7;
    public static final int BRIDGE_TYPE_ID_FACEBOOK = 8;
    public static final int BRIDGE_TYPE_ID_TWITTER = 9;
    public static final int BRIDGE_TYPE_ID_EMAIL = 10;
    public static final int BRIDGE_TYPE_ID_SKYPE = 11;
    public static final int BRIDGE_TYPE_ID_ICAL = 12;
    public static final int BRIDGE_TYPE_ID_GTALK = 13;
    public static final int BRIDGE_TYPE_ID_ORKUT = 14;
    public static final int BRIDGE_TYPE_ID_ICHAT = 15;
    public static final int BRIDGE_TYPE_ID_ODNOKLASSNIKI = 16;
    public static final int BRIDGE_TYPE_ID_VKONTAKTE = 17;

    /**
     * One bit per flag, so several can be ORed into the mask passed to the constructor; for
     * example 0x05 turns on autotext and history and nothing else.
     */
    private static final int SERVICETYPE_CAP_ACCEPT_AUTOTEXT = 0x01;
    private static final int SERVICETYPE_CAP_UPDATE_ON_LOGON = 0x02;
    private static final int SERVICETYPE_CAP_HISTORY = 0x04;
    private static final int SERVICETYPE_CAP_NO_NICKNAME = 0x08;
    private static final int SERVICETYPE_CAP_NO_STATUSLINE = 0x10;
    private static final int SERVICETYPE_CAP_APPEND_ADVERTISING = 0x20;
    private static final int SERVICETYPE_CAP_IMAGES_HAVE_CAPTIONS = 0x40;
    private static final int SERVICETYPE_CAP_ON_OFF_ONLY = 0x80;
    
    
    private OnlineConstants.OnlineStatus[] notSupported = null;    

    private final int mId;
    private final String mName;
    private final String mDescription;
    private final int mAvatarWidth;
    private final int mAvatarHeight;
    private final String mAvatarMimeType;
    
    private final int mCapabilities;

    /**
     * Height comes before width in the parameters, while the fields are assigned width first;
     * callers must pass the height as the fifth argument.
     */
    public BridgeType( int aId, String aName, String aDescription, int aCapabilities, int aAvatarHeight, int aAvatarWidth, String aAvatarMimeType)
    {
        mId = aId;
        mName = aName;
        mDescription = aDescription;
        mCapabilities = aCapabilities;

        mAvatarWidth = aAvatarWidth;
        mAvatarHeight = aAvatarHeight;
        mAvatarMimeType = aAvatarMimeType;
    }

    public int getId()
    {
        return mId;
    }

    public int getCapabilities()
    {
        return mCapabilities;
    }

    public boolean supportsAutoText()
    {
        return (mCapabilities & SERVICETYPE_CAP_ACCEPT_AUTOTEXT) != 0;
    }

    public boolean supportsUpdateOnLogon()
    {
        return (mCapabilities & SERVICETYPE_CAP_UPDATE_ON_LOGON) != 0;
    }

    public boolean supportsHistory()
    {
        return (mCapabilities & SERVICETYPE_CAP_HISTORY) != 0;
    }

    /**
     * NO_NICKNAME and NO_STATUSLINE mark a missing feature, so these two methods return true when
     * the bit is clear; a mask of 0x08 makes supportsEditNickname false while supportsEditStatus
     * stays true.
     */
    public boolean supportsEditNickname()
    {
        return (mCapabilities & SERVICETYPE_CAP_NO_NICKNAME) == 0;
    }

    public boolean supportsEditStatus()
    {
        return (mCapabilities & SERVICETYPE_CAP_NO_STATUSLINE) == 0;
    }

    public boolean supportsAppendAdvertising()
    {
        return (mCapabilities & SERVICETYPE_CAP_APPEND_ADVERTISING) != 0;
    }

    public boolean supportsImagesHaveCaptions()
    {
        return (mCapabilities & SERVICETYPE_CAP_IMAGES_HAVE_CAPTIONS) != 0;
    }

    public boolean supportsOnOffOnly()
    {
        return (mCapabilities & SERVICETYPE_CAP_ON_OFF_ONLY) != 0;
    }

    /**
     * Width and height play no part here; a null or empty mime type alone means no uploads.
     */
    public boolean supportsAvatarUploads()
    {
        return mAvatarMimeType != null && mAvatarMimeType.length() > 0;
    }

    public int getAvatarUploadWidth()
    {
        return mAvatarWidth;
    }

    public int getAvatarUploadHeight()
    {
        return mAvatarHeight;
    }

    public String getAvatarUploadMimeType()
    {
        return mAvatarMimeType;
    }
    
    /**
     * Decided by the name, compared ignoring case, not by the id or the capability bits; only that
     * one name gives false.
     */
    public boolean canAddContacts()
    {
        if( mName.equalsIgnoreCase("facebook") )
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Linear scan comparing by reference; returns false only when aStatus is in the list, and
     * every status passes while the list is null.
     */
    public boolean supportsStatus( OnlineConstants.OnlineStatus aStatus )
    {
        if( notSupported != null )
        {
            for( int i=0; i < notSupported.length; i++ )
            {
                if( notSupported[i] == aStatus )
                {
                    return false;
                }
            }
            return true;
        }
        else
        {
            return true;
        }
    }    

    public String getName()
    {
        return mName;
    }
    
    public String getDescription()
    {
        return mDescription;
    }    
    
    @Override
    public int hashCode()
    {
        // Uses mId alone, matching equals; for id 6 the result is 31 * 1 + 6 = 37.
        final int prime = 31;
        int result = 1;
        result = prime * result + mId;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if( this == obj)
        {
            return true;
        }
        // Any BridgeType, including a subclass instance, with the same mId counts as equal; name,
        // description, capabilities and avatar settings are ignored.
        if( obj == null || !(obj instanceof BridgeType ) )
        {
            return false;
        }
        final BridgeType other = (BridgeType) obj;
        if( mId != other.mId)
        {
            return false;
        }
        return true;
    }
}
