package com.norverex.core.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Simple Weak reference class for Application specific uses.
 * 
 * 
 */
public class SimpleWeakReference extends WeakReference {
    
    /**
     * The referent's hash, kept so that it stays the same once the referent is collected.
     */
    private final int mHashCode;

    /**
     * Create a new WeakReference that refers to the given object.
     * @param reffered The object to refer to.
     */
    public SimpleWeakReference(final Object reffered) {
        this(reffered, null);
    }

    /**
     * Create a new WeakReference that refers to the given object and is put on the queue once
     * the object is collected.
     */
    public SimpleWeakReference(final Object reffered, final ReferenceQueue queue) {
        super(reffered, queue);
        mHashCode = (reffered != null) ? reffered.hashCode() : 0;
    }
    
    @Override
    public boolean equals(final Object that) {
        boolean equal = false;
        if ((that != null) && (that instanceof SimpleWeakReference)) {
            final SimpleWeakReference thatRef = (SimpleWeakReference) that;
            // Two cleared references both hold null and compare equal.
            if (thatRef.get() == this.get()) { // Same reference.
                equal = true;
            } else { // Weak references are different but hold the same object.
                final Object thatObject = thatRef.get();
                final Object thisObject = this.get();
                if ((thatObject != null) && thatObject.equals(thisObject)) {
                    equal = true;
                }
            }
        }
        return equal;
    }
    
    @Override
    public int hashCode() {
        // The hash taken at creation, so a hashed table still finds the entry once the referent
        // is collected.
        return mHashCode;
    }
}
