package ru.talvovan.app_288000059642.store;

import ru.talvovan.app_288000059642.catalog.ActiveUser;
import ru.talvovan.app_288000059642.database.GroupSeeder;

/**
 * What the current user may see and change in the user catalog: sections exist in section mode,
 * the organization catalog in inner organization mode, and a company account may edit both.
 */
public class AccessRights {

    public static boolean hasSectionAccess() {
        return GroupSeeder.isSectionMode();
    }

    public static boolean hasSectionEditAccess() {
        return GroupSeeder.isSectionMode() && ActiveUser.isCompany();
    }

    public static boolean hasCatalogAccess() {
        return GroupSeeder.isInnerOrgMode();
    }

    public static boolean hasCatalogEditAccess() {
        return GroupSeeder.isInnerOrgMode() && ActiveUser.isCompany();
    }
}
