package ru.talvovan.app_288000059642.catalog;

import ru.talvovan.app_288000059642.database.GroupSeeder;

/**
 * Organization handling of the element lists: in inner organization mode companies are listed
 * as organizations.
 */
public class OrgAccess {

    public static boolean isEnabled() {
        return GroupSeeder.isInnerOrgMode();
    }

    public static boolean isOrganization(Element element) {
        return element != null && element.isCompany();
    }
}
