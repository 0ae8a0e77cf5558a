/*
 * Bounds checks for a list of the given size: an index counts only inside 0..size-1, so size 0 or
 * a negative index makes every check false.
 */
package ru.talvovan.app_288000059642.utils;

public class IndexUtils {

    public static boolean isValidIndex(int index, int size) {
        return index >= 0 && size > 0 && index < size;
    }

    public static boolean isBeforeLastIndex(int index, int size) {
        return isBeforeLast(index, size);
    }
    /**
     * With size 5, indices 0 to 3 pass and 4 fails; isAfterFirst mirrors this, passing 1 to 4.
     */
    public static boolean isBeforeLast(int index, int size) {
        if (!isValidIndex(index, size))
            return false;
        return (index < (size - 1));
    } // isBeforeLast()

    public static boolean isAfterFirstIndex(int index, int size) {
        return isAfterFirst(index, size);
    }

    public static boolean isAfterFirst(int index, int size) {
        if (!isValidIndex(index, size))
            return false;
        return (index > 0);
    } // isAfterFirst()

} // class IndexUtils
