package com.norverex.core.controller;

import com.norverex.core.model.avatar.AvatarData;

/**
 * A fast in-memory avatar cache that the platform provides, keyed by the avatar hash code.
 */
public interface AvatarQuickCacheHandler {

    /**
     * @return the cached avatar for the hash code, or null on a miss.
     */
    public Object queryQuickCache(long aHashCode);

    public void addToQuickCache(AvatarData aAvatar);
}
