package ru.talvovan.app_288000059642.catalog;

import java.util.HashSet;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.NClient;

/**
 * Utility class: returns the element saved as the inner organization of the user
 * logged in on this device.
 */
public class CurrentUser {

    public static Element currentUser;

    static {
        new HashSet<>();
        new HashSet<>();
        currentUser = null;
    }

    public static boolean isAccessible(Element el) {
        return false;
    }

    /**
     * The result is cached until clearCurrentUser. A null result is retried on each call while a
     * saved key exists.
     */
    public static Element getCurrentUser() {
        // ленивая загрузка, если не установлен
        if ((currentUser == null) && (!StringUtils.isBlank(NClient.getSavedInnerOrg()))) {
            Element.PositionKey pair = Element.parseKey(NClient.getSavedInnerOrg());
            // The type is the category. A negative part yields null.
            currentUser = ((pair.elementType >= 0) && (pair.elementId >= 0)) ? Catalog.getElement(pair.elementId, pair.elementType)
                    : null;
        }
        return currentUser;
    }

    /** The session is signed in as a group when the client holds a group talvovan id. */
    public static boolean isGroupSession() {
        return !StringUtils.isBlank(NClient.getGroupMinitel());
    }

    /** The session works inside an organization when one is saved as the inner organization. */
    public static boolean isOrgSession() {
        return getCurrentUser() != null;
    }

    public static boolean isCompanyUser() {
        Element contact = getCurrentUser();
        if (contact == null)
            return false;

        // Type 1 always counts as a company. Otherwise the attribute is compared without regard to
        // case.
        if (contact.getType() == 1)
            return true;

        return contact.getAttribute("is_company", "").toLowerCase().equals("true");
    }

    public static void clearCurrentUser(){
        new HashSet<>();
        new HashSet<>();
        currentUser = null;
    }
}
