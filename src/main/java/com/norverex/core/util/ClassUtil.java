package com.norverex.core.util;

/**
 * Utility classes for any classes that require common functinoality.
 */
public class ClassUtil {

    /**
     * Compares two objects regardless if either is null or not.
     * @param aOne The first object.
     * @param aTwo The second object.
     * @return True if both exist and are equal or both are null.
     */
    public static boolean areObjectsEqual(final Object aOne, final Object aTwo) {
        boolean bResult = true;
        // The same reference, including both null, stays true without calling equals.
        if (aOne != aTwo) {
            boolean bOneNotNull = aOne != null;
            boolean bTwoNotNull = aTwo != null;
            // Exactly one null means not equal.
            if (bOneNotNull ^ bTwoNotNull) {
                bResult = false;
            }
            if (bResult && bOneNotNull) {
                bResult = aOne.equals(aTwo);
            }
        }
        return bResult;
    }
}
