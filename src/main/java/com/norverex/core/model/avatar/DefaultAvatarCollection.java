package com.norverex.core.model.avatar;

import com.norverex.core.model.HashtableEntry;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * In-memory cache that holds only weak references. An avatar can be collected once nothing else
 * holds it, and getAvatar then returns null.
 */
public class DefaultAvatarCollection implements AvatarCollection {
    protected Hashtable mAvatars = new Hashtable();    // This is a collection of avatars, which may or may not currently be in memory

    public AvatarData getAvatar(long aHashCode) {
        Long cacheId = new Long(aHashCode);
        // Lookup and dereference happen under the same lock that updateAvatar and removeAvatar
        // take. Subclasses that touch mAvatars should lock it too.
        synchronized (mAvatars) {
            WeakReference ref = (WeakReference)mAvatars.get(cacheId);
            if (ref == null) {
                for (Enumeration e = mAvatars.elements(); e.hasMoreElements();) {
                    AvatarData avatar = (AvatarData)((WeakReference)e.nextElement()).get();
                    if (avatar != null && avatar.getHashCode() == aHashCode) {
                        return avatar;
                    }
                }
                return null;
            }
            return (AvatarData)ref.get();
        }
    }

    public void removeAll() {
        synchronized (mAvatars) {
            mAvatars.clear();
        }
    }

    /**
     * aAvatar must not be null; updateAvatar, by contrast, ignores null.
     */
    public void removeAvatar(AvatarData aAvatar) {
		HashtableEntry cacheId = new HashtableEntry(aAvatar.getHashCode(), aAvatar.getAvatarImageSize());
        synchronized (mAvatars) {
			mAvatars.remove(cacheId);
        }
    }

    public void updateAvatar(AvatarData aAvatar) {
		if (aAvatar != null) {
			WeakReference avatarRef = new WeakReference(aAvatar);
	
			synchronized (mAvatars) {
				HashtableEntry cacheId = new HashtableEntry(aAvatar.getHashCode(), aAvatar.getAvatarImageSize());
				mAvatars.put(cacheId, avatarRef);
			}
		}
    }

    /**
     * This implementation tracks no checksums and has no storage directory.
     */
    public String getCurrentChecksum(long aHashCode) {
        return null;
    }
    
    /**
     * Retrieves the path to the directory where the Avatar collection should store its images
     * @return The path to the directory where the Avatar collection should store its images
     */
    public String getStoragePath() {
        return null;
    }
}
