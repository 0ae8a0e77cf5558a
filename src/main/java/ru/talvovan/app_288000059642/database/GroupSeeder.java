/*
 * Holds the build settings in static fields. loadCustomInfo fills brand, mode and the names from
 * string resources, and loadRestrictions fills the rights list; each is* predicate then compares
 * brand or mode with one fixed string. configFlag, derived from brandTitle, gates getBrandTitle,
 * getRootGroup and isBrandedWithGroup. initDB, run once the database is writable, creates
 * FlagStorage.instance and rebuilds activeGroups from the current and root groups, so
 * loadCustomInfo must run before it for the root group to be found.
 */
package ru.talvovan.app_288000059642.database;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.utils.AppLogger;

/**
 * Brand switches and identity of this build. The build's brand, its mode (which kind of
 * organisation or community it serves) and its names come from the gs_* strings of the
 * resources (res/values/database_strings.xml), read once by loadCustomInfo at app start.
 */
public class GroupSeeder {

    /**
     * Tag of every log entry written here.
     */
    private static final String TAG = "GROUPSEEDER";

    /** Brand code of the build, e.g. "default", "dev", "alpha", "doska". */
    private static String brand = "default";
    /** Audience mode of the build, e.g. "open_community", "rvs_one_org", "outer_com". */
    private static String mode = "";
    /**
     * These stay empty until loadCustomInfo finds a resource with the matching gs_ name; a missing
     * resource keeps the value the field already holds.
     */
    private static String brandName = "";
    private static String brandedTitle = "";
    private static String appName = "";
    private static String appUrl = "";
    private static String updateUrl = "";
    private static String appKey = "";
    private static String area = "";
    private static String host = "";
    /** Rights and needs the build grants or restricts: edit, super, user_id, user_id_push. */
    private static List<String> restrictions = Arrays.asList(new String[0]);

    /** Minitel key of the brand's root element; empty when the build has none. */
    public static String brandTitle = "";
    /** True when the build names its own root element (brandTitle). */
    public static boolean configFlag = false;
    /** Groups the current user works in, refreshed by initDB. */
    public static HashSet<Element> activeGroups = new HashSet<Element>();

    /**
     * The resource is looked up by name at run time, so a build may leave out any gs_ string: a
     * null context or a zero id (not found) gives def, and a found value is trimmed.
     */
    private static String readString(Context context, String name, String def) {
        if (context == null)
            return def;
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? def : context.getString(id).trim();
    }

    public static void loadCustomInfo(Context context) {
        // Passing the field's own value as the default means a later call changes only what its
        // context defines. Lower-casing with Locale.ROOT keeps the predicate comparisons
        // independent of the device language.
        brand = readString(context, "gs_brand", brand).toLowerCase(Locale.ROOT);
        mode = readString(context, "gs_mode", mode).toLowerCase(Locale.ROOT);
        brandName = readString(context, "gs_brand_name", brandName);
        brandTitle = readString(context, "gs_brand_title", brandTitle);
        brandedTitle = readString(context, "gs_branded_title", brandedTitle);
        appName = readString(context, "gs_app_name", appName);
        appUrl = readString(context, "gs_app_url", appUrl);
        updateUrl = readString(context, "gs_update_url", updateUrl);
        appKey = readString(context, "gs_app_key", appKey);
        area = readString(context, "gs_area", area);
        host = readString(context, "gs_host", host);
        // A gs_brand_title that is empty or only whitespace turns configFlag off, and with it the
        // root-group lookup.
        configFlag = brandTitle.length() > 0;
        AppLogger.logInfo(TAG, String.format("brand=%s mode=%s root=%s", brand, mode, brandTitle));
    }

    public static void loadRestrictions(Context context) {
        String r = readString(context, "gs_rights", "");
        // Split on commas, dropping the whitespace around them, so "edit , super" gives edit and
        // super; an empty or missing resource gives an empty list, and every rights check then
        // returns false.
        restrictions = r.length() == 0 ? Arrays.asList(new String[0]) : Arrays.asList(r.split("\\s*,\\s*"));
    }

    /** Opens the database for the current user and refreshes the active groups. */
    public static void initDB(Context context, String reason) {
        AppLogger.logInfo(TAG, "initDB " + reason);
        // Without a context or a writable database nothing changes, and FlagStorage.instance and
        // activeGroups keep their previous values.
        if (context == null || DbHelper.getWritableDb() == null)
            return;
        FlagStorage.instance = new FlagStorage();
        // The new set is filled outside the lock and swapped in under it, so code that locks on
        // activeGroups never sees it half-filled. A null group or root is left out, so the set
        // holds zero, one or two elements, and one when both are equal.
        HashSet<Element> groups = new HashSet<Element>();
        // At app start the client does not exist yet; the user's group is known after login.
        Element group = NClient.getInstance() != null ? getCurrentGroup() : null;
        if (group != null)
            groups.add(group);
        Element root = getRootGroup();
        if (root != null)
            groups.add(root);
        synchronized (activeGroups) {
            activeGroups.clear();
            activeGroups.addAll(groups);
        }
    }

    // --- identity ---

    public static String getBrandName() { return brandName; }
    /** The brand's root key; null when the build has none, which callers test for. */
    public static String getBrandTitle() { return configFlag ? brandTitle : null; }
    public static String getBrandedTitle() { return brandedTitle; }
    public static String getAppName() { return appName; }
    public static String getAppUrl() { return appUrl; }
    public static String getUpdateUrl() { return updateUrl; }
    public static String getAppKey() { return appKey; }
    public static String getArea() { return area; }
    public static String getDisplayBrand() { return brandName; }

    /** The brand code for file names of a branded build, "" otherwise. */
    public static String getBrandCode() {
        // Example: brand "doska" gives "doska", while "dev" gives "".
        return isBranded() ? brand : "";
    }

    public static String getBrandSlug() {
        return getBrandCode();
    }

    /** Version key of the brand's app, as in "DOSKA_VERSION". */
    public static String getBrandedAppTag() {
        // Unlike getBrandCode this skips the isBranded test, so the default build gives
        // "DEFAULT_VERSION".
        return brand.toUpperCase(Locale.ROOT) + "_VERSION";
    }

    /** The host name as a template value: letters, digits, '-' and '_' only. */
    public static String getSanitizedHost() {
        // Example: "a-b.c_d" becomes "a-bc_d", since the dot is dropped.
        return host.replaceAll("[^A-Za-z0-9_\\-]", "");
    }

    /** Host and version of this build, as shown in the about panel. */
    public static String buildHostName() {
        String version = "";
        // If reading the package info fails, the error is logged and version stays empty. The trim
        // then removes the space left by the format, so the result is just the host.
        try {
            Context c = ApplicationCustom.getAppContext();
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // Example: versionName "2.1" and versionCode 57 give "2.1 (57)".
            version = String.format(Locale.ROOT, "%s (%d)", info.versionName, info.versionCode);
        } catch (Exception e) {
            AppLogger.logWarning(TAG, "buildHostName: " + e);
        }
        return String.format("%s %s", getSanitizedHost(), version).trim();
    }

    // --- groups and rights ---

    public static Element getCurrentGroup() {
        return NClient.getCurrentGroup();
    }

    /** The brand's root element, null when the build has none. */
    public static Element getRootGroup() {
        // The element is looked up by key on every call; the result is not stored.
        return configFlag ? Catalog.findElementByKey(brandTitle) : null;
    }

    public static Element getDoskaGroup() {
        return getRootGroup();
    }

    public static boolean hasGroupKey() {
        // A null or empty group key counts as none.
        String key = NClient.getGroupKey();
        return key != null && key.length() > 0;
    }

    /**
     * Exact, case-sensitive matches against the list from loadRestrictions; before that runs the
     * list is empty and all four return false.
     */
    public static boolean hasEditRights() { return restrictions.contains("edit"); }
    public static boolean hasSuperUserRights() { return restrictions.contains("super"); }
    public static boolean requiresUserId() { return restrictions.contains("user_id"); }
    public static boolean requiresUserIdForPush() { return restrictions.contains("user_id_push"); }

    // --- brands ---

    public static boolean isAlphaBrand() { return brand.equals("alpha"); }
    /**
     * Each compares the lower-cased brand with a different string, so at most one of these is true
     * at a time; before loadCustomInfo the brand is "default".
     */
    public static boolean isBetaBrand() { return brand.equals("beta"); }
    public static boolean isGammaBrand() { return brand.equals("gamma"); }
    public static boolean isDeltaBrand() { return brand.equals("delta"); }
    public static boolean isEpsilonBrand() { return brand.equals("epsilon"); }
    public static boolean isZetaBrand() { return brand.equals("zeta"); }
    public static boolean isEtaBrand() { return brand.equals("eta"); }
    public static boolean isThetaBrand() { return brand.equals("theta"); }
    public static boolean isIotaBrand() { return brand.equals("iota"); }
    public static boolean isKappaBrand() { return brand.equals("kappa"); }
    public static boolean isLambdaBrand() { return brand.equals("lambda"); }
    public static boolean isCompromBrand() { return brand.equals("comprom"); }
    public static boolean isDolgiBrand() { return brand.equals("dolgi"); }
    public static boolean isDoskaBrand() { return brand.equals("doska"); }
    public static boolean isGruzyBrand() { return brand.equals("gruzy"); }
    public static boolean isMetaltorgBrand() { return brand.equals("metaltorg"); }
    public static boolean isPdoBrand() { return brand.equals("pdo"); }
    public static boolean isRulomBrand() { return brand.equals("rulom"); }
    public static boolean isSaharpromBrand() { return brand.equals("saharprom"); }
    public static boolean isSkladyBrand() { return brand.equals("sklady"); }
    public static boolean isTehoborudBrand() { return brand.equals("tehoborud"); }
    public static boolean isZernoTraderBrand() { return brand.equals("zernotrader"); }
    public static boolean isRgBrand() { return brand.equals("rg"); }
    public static boolean isDevBrand() { return brand.equals("dev"); }
    public static boolean isTestBrand() { return brand.equals("test"); }
    public static boolean isDefaultBrand() { return brand.equals("default"); }
    public static boolean isDefaultTestBrand() { return brand.equals("default_test"); }
    public static boolean isScrapMetalPlatform() { return brand.equals("scrap_metal"); }
    public static boolean isGrainPlatform() { return brand.equals("grain"); }
    public static boolean isProcurementPlatform() { return brand.equals("procurement"); }
    public static boolean isSugarPlatform() { return brand.equals("sugar"); }
    public static boolean isGrainBoardAgency() { return brand.equals("grain_board"); }
    public static boolean isMetalAgency() { return brand.equals("metal_agency"); }
    public static boolean isDebtCommunicator() { return brand.equals("debt"); }
    public static boolean isCargoPlatform() { return brand.equals("cargo"); }
    public static boolean isWarehouseServices() { return brand.equals("warehouse"); }
    public static boolean isIndustrialEquipment() { return brand.equals("industrial"); }
    public static boolean isRealEstate() { return brand.equals("real_estate"); }

    /** Any build other than the plain default, dev and test ones. */
    public static boolean isBranded() {
        // Example: "default_test" is not branded but "alpha" is, and so is any brand string that
        // no predicate names.
        return !isDefaultBrand() && !isDevBrand() && !isTestBrand() && !isDefaultTestBrand();
    }

    public static boolean isBrandedBuild() { return isBranded(); }
    /**
     * Unlike isBranded, dev and test builds count as known here.
     */
    public static boolean isKnownBrand() { return brand.length() > 0 && !isDefaultBrand(); }
    /**
     * Needs both a branded build and a root key from gs_brand_title.
     */
    public static boolean isBrandedWithGroup() { return isBranded() && configFlag; }
    public static boolean isDefaultApp() { return isDefaultBrand(); }
    public static boolean isClientConfigured() { return isDevBrand(); }

    // --- modes ---

    public static boolean isRvsOneOrg() { return mode.equals("rvs_one_org"); }
    /**
     * Exact matches against the lower-cased mode; with no gs_mode resource the mode is "" and each
     * of these returns false.
     */
    public static boolean isRvsTwoOrg() { return mode.equals("rvs_two_org"); }
    public static boolean isRvsMultiOrg() { return mode.equals("rvs_multi_org"); }
    public static boolean isRvsOrg() { return mode.equals("rvs_org"); }
    public static boolean isRvsCommunity() { return mode.equals("rvs_community"); }
    public static boolean isOrgBrand() { return mode.equals("org"); }
    public static boolean isComBrand() { return mode.equals("com"); }
    public static boolean isOuterOrgBrand() { return mode.equals("outer_org"); }
    public static boolean isOuterComBrand() { return mode.equals("outer_com"); }
    public static boolean isInnerComBrand() { return mode.equals("inner_com"); }
    public static boolean isOrganizationsBrand() { return mode.equals("organizations"); }
    public static boolean isCommunitiesBrand() { return mode.equals("communities"); }
    public static boolean isCommunity() { return mode.equals("community"); }
    public static boolean isPublicCommunity() { return mode.equals("public_community"); }
    public static boolean isSectionMode() { return mode.equals("section"); }
    public static boolean isSingleOrgMode() { return mode.equals("single_org"); }
    public static boolean isInnerOrgMode() { return mode.equals("inner_org"); }
    public static boolean isUserFirstMode() { return mode.equals("user_first"); }
    public static boolean isGroupBased() { return mode.equals("group_based"); }
    public static boolean isUserBased() { return mode.equals("user_based"); }
    public static boolean isForClients() { return mode.equals("for_clients"); }
    public static boolean isForEmployees() { return mode.equals("for_employees"); }
    public static boolean isClosedCommunity() { return mode.equals("closed_community"); }
    public static boolean isOpenCommunity() { return mode.equals("open_community"); }
    public static boolean isOtherOrg() { return mode.equals("other_org"); }
    public static boolean isEditionBuild() { return mode.equals("edition"); }
    public static boolean isSpecialBrand() { return mode.equals("special"); }
    public static boolean isDarkAccentBrand() { return mode.equals("dark_accent"); }

    /**
     * A prefix test, so it is true for any mode starting with rvs_, including rvs_community and
     * ones with no predicate of their own; isRvsOrgBrand instead lists four exact modes and leaves
     * rvs_community out.
     */
    public static boolean isRvsBrand() { return mode.startsWith("rvs_"); }
    public static boolean isRvsMode() { return isRvsBrand(); }
    public static boolean isRvsOrgBrand() { return isRvsOrg() || isRvsOneOrg() || isRvsTwoOrg() || isRvsMultiOrg(); }
    /**
     * True for two modes: single_org and rvs_one_org.
     */
    public static boolean isSingleOrganization() { return isSingleOrgMode() || isRvsOneOrg(); }
    public static boolean isCommunityApp() { return isCommunity() || isPublicCommunity() || isRvsCommunity(); }
    /**
     * isCommunityBrand and isCommunityVariant share only the "com" mode.
     */
    public static boolean isCommunityBrand() { return isCommunitiesBrand() || isComBrand(); }
    public static boolean isCommunityVariant() { return isComBrand() || isInnerComBrand() || isOuterComBrand(); }

    /**
     * True for five modes: org, com, outer_org, outer_com and inner_com. ActiveUser.isCurrentUser
     * returns false outside them.
     */
    public static boolean isAnyOrgOrComBrand() {
        return isOrgBrand() || isComBrand() || isOuterOrgBrand() || isOuterComBrand() || isInnerComBrand();
    }
}
