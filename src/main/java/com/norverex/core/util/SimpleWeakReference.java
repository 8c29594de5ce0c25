package com.norverex.core.util;

import java.lang.ref.WeakReference;

/**
 * Simple Weak reference class for Application specific uses.
 * 
 * 
 */
public class SimpleWeakReference extends WeakReference {
    
    /**
     * Create a new WeakReference that refers to the given object.
     * @param reffered The object to refer to.
     */
    public SimpleWeakReference(final Object reffered) {
        super(reffered);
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
        // Once the referent is collected the hash becomes 0, so a hashed table may no longer find
        // the entry.
        return (this.get() != null) ? this.get().hashCode() : 0;
    }
}
