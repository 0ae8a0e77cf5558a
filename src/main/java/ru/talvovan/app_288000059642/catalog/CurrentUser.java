package ru.talvovan.app_288000059642.catalog;

import java.util.HashSet;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;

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
            SessionManager.IntPair pair = Element.parseKey(NClient.getSavedInnerOrg());
            // Component x is the category and y the id. A negative part yields null.
            currentUser = ((pair.x >= 0) && (pair.y >= 0)) ? Catalog.getElement(pair.y, pair.x)
                    : null;
        }
        return currentUser;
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
