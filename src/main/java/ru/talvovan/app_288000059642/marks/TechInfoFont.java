package ru.talvovan.app_288000059642.marks;

public class TechInfoFont {

    /** The text size (sp) that TechInfoPanel gives its words: the size of a contact's name. */
    public static float getTextSize() {
        return FontSettingsController.getContactsUserNameSize();
    }
}
