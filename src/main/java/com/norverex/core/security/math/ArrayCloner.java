package com.norverex.core.security.math;

/**
 * Class to handle cloning of typed Arrays.  Wrapper for System.arraycopy, or else we
 * end up with tons of casting all over the place.
 */
public class ArrayCloner {
    
    /**
     * Clone array, QUICK.
     * @param that The array to clone
     * @return The cloned array
     */
    public static int[] clone(final int[] that) {
        // Copies every element into a new array of the same length; a null array throws
        // NullPointerException.
        final int[] clone = new int[that.length];
        System.arraycopy(that, 0, clone, 0, clone.length);
        return clone;
    }
}
