package ru.talvovan.app_288000059642.storage;

import ru.talvovan.app_288000059642.database.GroupSeeder;

/**
 * Partner (white label) builds: a single organization of its own, or an organization brand.
 */
public class PartnerSettings {

    public static boolean isPartnerTheme() {
        return GroupSeeder.isRvsOneOrg();
    }

    public static boolean isProviderTheme() {
        return GroupSeeder.isRvsOrgBrand();
    }
}
