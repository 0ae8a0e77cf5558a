package ru.talvovan.app_288000059642;

/**
 * Keys of the values kept in the settings stores.
 */
public final class SettingsKeys {

    private SettingsKeys() {
    }

    /**
     * Builds "type:id=feed", the key of an element's saved feed order, in the same form as the
     * other per-element keys ("type:id=info", "type:id=messages"). For example, (2, 345) gives
     * "2:345=feed".
     */
    public static String feedKey(int elementType, int elementId) {
        return String.format("%d:%d=feed", elementType, elementId);
    }
}
