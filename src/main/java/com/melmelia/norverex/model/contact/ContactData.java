/*
 * Holds one contact, optionally tied to a bridge, where -1 or null in a field means "not known
 * yet". merge copies only known fields from another ContactData, so a partial update fills in a
 * record without erasing what it already has. The copy constructor runs merge and then copies
 * every field. Identity is the contact id plus the bridge, through equals and hashCode. compareTo
 * puts offline contacts after the others and then orders by an upper-cased sort key that
 * setNickName builds.
 */
package com.melmelia.norverex.model.contact;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.group.GroupData;
import com.melmelia.norverex.util.ClassUtil;

public class ContactData extends Contactable
{
    /**
     * Bit flags for the privilege mask returned by getPriviliges; test one with &, for example
     * (getPriviliges() & PRIVILEGES_STAFF) != 0.
     */
    public final static int PRIVILEGES_NONE = 0;
    public final static int PRIVILEGES_TRANSACT_USER = 0x00010000;
    public final static int PRIVILEGES_ALPHA_TESTER = 0x00000800;
    public final static int PRIVILEGES_STAFF = 0x00001000;
    public final static int PRIVILEGES_PEST = 0x00040000;
    public final static int PRIVILEGES_PREMIUM_ACCOUNT_HOLDER = 0x00100000;
    public final static int PRIVILEGES_VALIDATED_EMAIL = 0x00080000;
    public final static int PRIVILEGES_VIP = 0x00200000;

    /**
     * Upper-cased display name used by compareTo. Only setNickName builds it, and merge copies it
     * together with the nickname; setUsername leaves it alone, so it stays null until a nickname
     * is set.
     */
    private String mCompareStringForSorting = null;
    private String mUsername = null;
    private String mNickname = null;
    private String mStatusMessageStr = null;
    /**
     * -1 marks an unset id-like or numeric field. merge skips a source field still at -1 or null,
     * and getState, getPriviliges and getReputation read unset as 0.
     */
    private long mContactId = -1;
    private int mReputation = 0;
    private int mDeviceType = -1;
    private int mState = -1;
    private ContactExtendedProfile mExtProfile = null;
    private OnlineConstants.OnlineStatus mOnlineStatus = null;
    /**
     * mPersonalContact and mBlocked hold three states: -1 unset, 0 false, 1 true.
     */
    private int mPersonalContact = -1;
    private long mNewContactId = -1;    
    private int mPrivileges = -1;
    private int mBlocked = -1;

    /**
     * Final, so a contact's bridge can't change after construction; the single-argument
     * constructor leaves it null for an unbridged contact.
     */
    private final Bridge mBridge;

    public ContactData( long aContactId, Bridge aBridge )
    {
        this.mContactId = aContactId;
        this.mBridge = aBridge;
    }

    /**
     * merge runs first to take the base fields and the extended profile. The direct assignments
     * after it also copy unknown (-1 or null) values.
     */
    public ContactData( ContactData aSource )
    {
        // Checked before merge so a null source fails with a clear message rather than partway
        // through copying.
        if( aSource == null )
        {
            throw new IllegalArgumentException( "ContactData: The argument can not be null" );
        }

        merge( aSource );
        
        this.mCompareStringForSorting = aSource.mCompareStringForSorting;
        this.mNickname = aSource.mNickname;
        this.mStatusMessageStr = aSource.mStatusMessageStr;
        this.mContactId = aSource.mContactId;
        this.mDeviceType = aSource.mDeviceType;
        this.mState = aSource.mState;
        this.mBridge = aSource.mBridge;

        this.mUsername = aSource.mUsername;
        this.mReputation = aSource.mReputation;
        setOnlineStatus( aSource.mOnlineStatus );
        this.mPersonalContact = aSource.mPersonalContact;
        this.mNewContactId = aSource.mNewContactId;
        this.mPrivileges = aSource.mPrivileges;
        this.mBlocked = aSource.mBlocked;
    }

    public ContactData( long aContactId )
    {
        this( aContactId, null );
    }
    
    /**
     * Returns true if any field was taken from the source. The base class merges its own part
     * first; the fields below are handled only for a different, non-null ContactData source. Known
     * values here survive unknown ones in the source: a source with state 2 and a null nickname
     * sets mState to 2, keeps the current nickname and returns true.
     */
    public boolean merge( Contactable aSource )
    {
        boolean bModified = super.merge( aSource );
        if( aSource == null || this == aSource || !( aSource instanceof ContactData ) )
        {
            return bModified;
        }

        ContactData source = (ContactData) aSource;
        
        if( source.mBlocked != -1 )
        {
            this.mBlocked = source.mBlocked;
            bModified = true;
        }        
        
        // Uses >= 0 rather than != -1, so any negative privilege value counts as unknown.
        if( source.mPrivileges >= 0 )
        {
            this.mPrivileges = source.mPrivileges;
            bModified = true;
        }        
        

        if( source.mNewContactId != -1 )
        {
            this.mNewContactId = source.mNewContactId;
            bModified = true;
        }             
        
        if( source.mOnlineStatus != null )
        {
            setOnlineStatus( source.mOnlineStatus );
            bModified = true;
        }
        
        if( source.mUsername != null )
        {
            this.mUsername = source.mUsername;
            bModified = true;
        }          

        if( source.mState != -1 )
        {
            this.mState = source.mState;
            bModified = true;
        }
        
        if( source.mDeviceType != -1 )
        {
            this.mDeviceType = source.mDeviceType;
            bModified = true;
        }        

        if( source.mStatusMessageStr != null )
        {
            this.mStatusMessageStr = source.mStatusMessageStr;
            bModified = true;
        }
        
        // Nickname and sort key are copied as a pair so that compareTo follows the new nickname.
        if( source.mNickname != null )
        {
            this.mNickname = source.mNickname;
            this.mCompareStringForSorting = source.mCompareStringForSorting;            
            bModified = true;
        }    
        
        if( source.mPersonalContact != -1 )
        {
            this.mPersonalContact = source.mPersonalContact;
            bModified = true;
        }
        
        
        
        // With no profile here, the source's profile object is adopted by reference and both
        // contacts then share it; otherwise the source's profile is merged into this contact's own
        // instance.
        if( this.mExtProfile == null )
        {
            this.mExtProfile = source.mExtProfile;
            bModified |= this.mExtProfile != null;
        }
        else if( source.mExtProfile != null )
        {            
           bModified |= this.mExtProfile.merge(source.mExtProfile);  
        }    
        
        //NOTE - reputation is not merged
                        
        return bModified;
    }


    
    /**
     * After any call isBlockedSet is true; no method here returns the field to -1.
     */
    public void setBlocked( boolean aBlocked )
    {
        mBlocked = aBlocked ? 1 : 0;
    }

    
    
    /**
     * Returns false both when unset and when 0; isBlockedSet tells the two apart.
     */
    public boolean isBlocked()
    {
        return mBlocked == 1;
    }
    
    public boolean isBlockedSet()
    {
        return mBlocked != -1;
    }    

    public void setUsername( String aUsername )
    {
        mUsername = aUsername;
    }

    public String getUsername()
    {
        return mUsername;
    }
    
    /**
     * Reads through getOnlineStatus, so an unset status counts as offline; only the four listed
     * statuses count as online.
     */
    public boolean isOnline()
    {
        OnlineConstants.OnlineStatus status = getOnlineStatus();
        
        if( status == OnlineConstants.STATUS_ONLINE || status ==OnlineConstants.STATUS_BUSY 
             || status ==OnlineConstants.STATUS_AWAY || status ==OnlineConstants.STATUS_INVISIBLE )
        {
          return true;  
        }
        else
        {
            return false;    
        }
    }

    public boolean isPersonalContact()
    {
        return mPersonalContact == 1;
    }

    public String getNickname()
    {
        return this.mNickname;
    }

    public void setPersonalContact( boolean aPersonalContactFlag )
    {
        mPersonalContact = aPersonalContactFlag ? 1 : 0;
    }

    public void setContactId( long aContactId )
    {
        this.mContactId = aContactId;
    }

    @Override
    public boolean isBridgedContact()
    {
        // A bridge whose id is -1 counts as no bridge, the same -1 that getBridgeId returns when
        // mBridge is null.
        return mBridge != null && ( mBridge.getId() != -1 );
    }

    public long getId()
    {
        return mContactId;
    }

    public long getBridgeId()
    {
        if( mBridge != null )
        {
            return mBridge.getId();
        }
        return -1;
    }

    public Bridge getBridge()
    {
        return mBridge;
    }
    
    @Override
    public boolean isGroup()
    {
        return false;
    }

    public void setState( int aState )
    {
        this.mState = aState;
    }

    public int getState()
    {
        // Unset reads as 0, but the stored -1 remains, so merge still treats the state as unknown.
        return mState != -1 ? mState : 0 ;
    }
    
    public void setDeviceType( int aDeviceType )
    {
        this.mDeviceType = aDeviceType;
    }

    public void setExtendedProfile( ContactExtendedProfile aExtProfile )
    {
        this.mExtProfile = aExtProfile;
    }


    public ContactExtendedProfile getExtendedProfile()
    {
        return mExtProfile;
    }

    public OnlineConstants.OnlineStatus getOnlineStatus()
    {
        // A null field reads as STATUS_OFFLINE but stays null. compareTo reads the raw field, so
        // there a null status and STATUS_OFFLINE differ: the STATUS_OFFLINE contact sorts after
        // the null one.
        return mOnlineStatus == null ? OnlineConstants.STATUS_OFFLINE : mOnlineStatus;
    }
    
    public int getDeviceType()
    {
        return mDeviceType;
    }
    
    public void setOnlineStatus( OnlineConstants.OnlineStatus onlineStatus )
    {
        // Runs on every set, including those from merge and the copy constructor, and
        // concatenating this builds the full toString for each message.
        Log.v("GroupActivityBase", "setOnlineStatus:" + onlineStatus + " - " + this);
        this.mOnlineStatus = onlineStatus;
    }

    public void setStatusMessage( String aStatus )
    {
        this.mStatusMessageStr = aStatus;
    }

    public void setNickName( String aNick )
    {
        this.mNickname = aNick;
        // The key is built after the nickname is assigned, through getDisplayName: "bob" gives
        // "BOB", and an empty nickname falls back to the upper-cased username or the ID text.
        this.mCompareStringForSorting = getDisplayName().toUpperCase();
    }

    /**
     * A null or blank nickname keeps the current one. A non-null status message is stored trimmed,
     * even when that leaves it empty. A null online status keeps the current one.
     */
    public void setIdentity( String aNick, String aStatusMessage, OnlineConstants.OnlineStatus aOnlineStatus )
    {
        if( aNick != null )
        {
            String nickTrimed = aNick.trim();
            if( nickTrimed.length() > 0 )
            {
                setNickName( nickTrimed );
            }
        }
        if( aStatusMessage != null )
        {
            String statusTrimed = aStatusMessage.trim();
            if( statusTrimed.length() >= 0 )
            {
                this.mStatusMessageStr = statusTrimed;
            }
        }
        if( aOnlineStatus != null )
        {
            setOnlineStatus( aOnlineStatus );
        }
    }

    public boolean isChatSessionGroup()
    {
        return false;
    }

    /**
     * Tries a non-empty nickname, then the username even if empty, then the bridge's display name
     * with an ID tag, then the ID tag alone; with no names, bridge name "Net" and id 42 the result
     * is "Net<ID: 42>".
     */
    public String getDisplayName()
    {
        String strValue = null;
        if( mNickname != null && mNickname.length() > 0 )
        {
            strValue = mNickname;
        }
        else if( mUsername != null )
        {
            strValue = mUsername;
        }
        else if( mBridge != null && ( ( strValue = mBridge.getDisplayName() ) != null ) )
        {
            return strValue + "<ID: " + mContactId + ">";
        }
        else
        {
            // No name known, fall back to the ID
            return "<ID: " + mContactId + ">";
        }

        return strValue;
    }

    public String getStatusString()
    {
        return mStatusMessageStr;
    }

    /**
     * A null argument or a GroupData returns 1, placing this contact after it. Any other
     * Contactable is cast to ContactData, so another type throws ClassCastException.
     */
    public int compareTo( Contactable anOtherContactable )
    {        
        if( anOtherContactable == null )
        {
            return 1;
        }

        if( anOtherContactable instanceof GroupData )
        {
            return 1;
        }

        ContactData comp = (ContactData) anOtherContactable;

        // SORT CONTACTS BY OFF/ON LINE
        {
            // different status == online vs offline something will be offline.
            if( comp.mOnlineStatus != mOnlineStatus && ( comp.mOnlineStatus == OnlineConstants.STATUS_OFFLINE 
                                              || mOnlineStatus == OnlineConstants.STATUS_OFFLINE ) )
            {
                return comp.mOnlineStatus == OnlineConstants.STATUS_OFFLINE ? -1 : 1;
            }
        }

        // SORT BY NICK NAME...
        {
            // Compares the upper-cased keys character by character and returns the first character
            // difference, then the length difference: "BOB" against "AMY" gives 1, and "ANN"
            // against "ANNA" gives -1. A null key sorts before a non-null one.
            String aName = this.mCompareStringForSorting;
            String bName = comp.mCompareStringForSorting;

            if( aName == null && bName == null )
            {
                return 0;
            }
            else if( aName == null )
            {
                return -1;
            }
            else if( bName != null )
            {
                // Put the shortest length in i
                int aLength = aName.length();
                int bLength = bName.length();
                int i = ( ( aLength <= bLength ) ? aLength : bLength );

                for( int k = 0; k < i; k++ )
                {
                    int diff = aName.charAt( k ) - bName.charAt( k );
                    if( diff != 0 )
                    {
                        return diff;
                    }
                }
                return aLength - bLength;
            }
            else
            {
                return 1; // other has to be first
            }
        }
    }

    public String toString()
    {
        return super.toString()
                + ( " [ID:" + mContactId
                        + ",mNickname " + mNickname
                        + ", mUsername " + mUsername
                        + ", mOnlineStatus " + mOnlineStatus                      
                        + ", mState "+mState
                        + ", mDeviceType "+mDeviceType                        
                        + ", mPersonalContact " + mPersonalContact                       
                        + ", mBridge [" + mBridge + "]"  
                        + ", mExtProfile [" + mExtProfile + "]"  
                        + "]" );
    }

    
    /**
     * Mixes in the bridge hash when a bridge is set, then the id
     * folded to 32 bits.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        if( mBridge != null )
        {
            result = prime * result + mBridge.hashCode();

            // Bridged contacts are hashed by id, as equals compares id and bridge
            result = prime * result + ( (int) ( mContactId ^ ( mContactId >>> 32 ) ) );
        }
        else
        {
            // This is a normal case
            result = prime * result + ( (int) ( mContactId ^ ( mContactId >>> 32 ) ) );
        }

        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null || !( obj instanceof ContactData ) )
        {
            return false;
        }
        final ContactData other = (ContactData) obj;

        // A Contact is identified by a contact ID and the bridge it uses
        // If there is no bridge, the contactID is sufficient
        boolean value = mContactId == other.mContactId;
        return value && ClassUtil.areObjectsEqual( mBridge, other.mBridge );
    }
    
   
    public int getPriviliges()
    {
        //assume no privileges unless explicitly told so.
        return mPrivileges >= 0 ? mPrivileges : 0;
    }

    public int getReputation()
    {
        // Negative values read as 0. Reputation is not touched by merge.
        return mReputation < 0 ? 0 :mReputation;
    }   
    
    public void setReputation(int value)
    {
        mReputation = value;
    }
    
    /**
     * Returns this so calls can be chained; a negative value reads as 0 in getPriviliges and is
     * skipped by merge.
     */
    public ContactData setPriviliges( int  aPriviliges )
    {
        mPrivileges = aPriviliges;
        
        return this;
    }           
}
