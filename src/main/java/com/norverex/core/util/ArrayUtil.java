package com.norverex.core.util;

/** Utility fucntions to use across the application. */
public class ArrayUtil {
    
    /**
     * Checks if a string is in an array (case sensitive)
     * @param arg
     * @param arr
     * @return true if string is in array
     */
    public static boolean inArray(final String arg, final String[] arr) {
        return inArray(arg, arr, true);
    }

    /**
     * Checks if a string is in an array.
     * @param arg The String to look for
     * @param arr The array to search
     * @param isCaseSensitive True when the search is case sensitive
     * @return True when found, else false.
     */
    public static boolean inArray(final String arg, final String[] arr, final boolean isCaseSensitive) {
        // A null arg throws NullPointerException unless arr is empty, and a null arr always
        // throws; null entries in arr never match.
        if (isCaseSensitive) {
            for (String currentItem : arr) {
                if (arg.equals(currentItem)) {
                    return true;
                }
            }
        } else { // #begin case insensitive check.
            for (String currentItem : arr) {
                if (arg.equalsIgnoreCase(currentItem)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the objects offset within an array.
     * @param aObjects
     * @param aObject
     * @return The offset or -1 if not found.
     */
    public static int getObjectOffset(final Object[] aObjects, final Object aObject) {
        // A null array gives -1.
        if (aObjects != null) {
            for (int index = 0; index < aObjects.length; index++) {
                // Matches by identity, not equals(), so an equal but distinct object is not found;
                // the first match wins.
                if (aObjects[index] == aObject) {
                    return index;
                }
            }
        }
        return -1;
    }
}
