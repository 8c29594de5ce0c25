package com.norverex.core.controller;

/**
 * Observer of avatar requests made through AvatarController.getAvatar. Norverex contacts and groups
 * come with their id, a null username and bridge id -1; bridged contacts with contact id -1, their
 * username and bridge id.
 */
public interface AvatarListener {

    /**
     * The avatar was fetched or read from the collection; it may be null when none exists.
     */
    public void onAvatarUpdate(byte[] aAvatar, long aContactId, String aUsername, long aBridgeId, boolean aIsGroup);

    /**
     * The avatar was found in the quick cache, in the form the AvatarQuickCacheHandler keeps.
     */
    public void onAvatarCacheHit(Object aCachedAvatar, long aContactId, String aUsername, long aBridgeId, boolean aIsGroup);
}
