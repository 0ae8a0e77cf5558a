package ru.talvovan.app_288000059642;

/**
 * Final with only a private constructor, so it is never instantiated or subclassed.
 */
public final class UtilHolder {

    private UtilHolder() {
        // Utility class - no instances
    }
}
