/*
 * Keeps up to 75 decoded avatar drawables in a vector ordered from most to least recently used.
 * addToQuickCache decodes the avatar bytes and inserts the result at the front, evicting the last
 * entry when the vector is full. queryQuickCache looks an entry up by hash code and moves any hit
 * to the front, so the entry at the end is always the one used least recently.
 */
package com.norverex.android.storage;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.norverex.core.controller.AvatarQuickCacheHandler;
import com.norverex.core.model.avatar.AvatarData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Avatar quick cache handler implementation keeping Android drawables in a most-recently-used list.
 *
 */
public class BitmapAvatarCacheHandler implements AvatarQuickCacheHandler {
    public class QuickCacheHolder {
        public Object mAvatarImage;
        public long mHashCode;
    }

    /**
     * Maximum number of avatars kept in the quick cache.
     */
    private static final int QUICK_CACHE_SIZE = 75;

    /**
     * Quick cache records, most recently used first.
     */
    private Vector<QuickCacheHolder> mCacheVector;

    /**
     * Number of records added to the quick cache.
     */
    private int mQuickCachePosition;

    /**
     * Constructor.
     *
     */
    public BitmapAvatarCacheHandler() {
        mQuickCachePosition = 0;
        mCacheVector = new Vector<QuickCacheHolder>(QUICK_CACHE_SIZE);
    }

    @Override
    public Object queryQuickCache(final long aHashCode) {
        Object result = null;

        for (int i = 0; i < mCacheVector.size(); i++) {
            QuickCacheHolder aHolder = mCacheVector.elementAt(i);

            if (aHolder.mHashCode == aHashCode) {
                // A hit is moved to index 0 so that eviction, which removes the last index, spares
                // recently used avatars.
                mCacheVector.remove(aHolder);
                mCacheVector.insertElementAt(aHolder, 0);
                result = aHolder.mAvatarImage;
                break;
            }
        }

        return result;
    }

    @Override
    public void addToQuickCache(final AvatarData aAvatarData) {
        // With 75 entries, index 74 is removed before inserting, so the size stays at 75.
        if (mCacheVector.size() > QUICK_CACHE_SIZE - 1) {
            mCacheVector.remove(QUICK_CACHE_SIZE - 1);
        }

        QuickCacheHolder aHolder = new QuickCacheHolder();
        InputStream biStream = new ByteArrayInputStream(aAvatarData.getAvatarImage());
        Drawable d = BitmapDrawable.createFromStream(biStream , "");

        aHolder.mHashCode = aAvatarData.getHashCode();
        aHolder.mAvatarImage = d;
        mCacheVector.insertElementAt(aHolder, 0);
        // Counts every addition, evictions included, so it can exceed the cache size.
        mQuickCachePosition++;
    }

}
