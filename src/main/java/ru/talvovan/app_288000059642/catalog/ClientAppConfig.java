/*
 * Holds process-wide client settings in static fields and builds keys from them; the account
 * getters return the stored name and id only when GroupSeeder.isDevBrand() is true, otherwise an
 * empty string.
 */
package ru.talvovan.app_288000059642.catalog;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.GroupSeeder;

public class ClientAppConfig {
    /**
     * A null appCode counts as empty, so the key is then just the bare prefix.
     */
    public static String clientKeyLower() {
        return "clientapp" + StringUtils.orDefault(ClientAppConfig.appCode, "");
    }

    public static String clientKeyUpper() {
        return "CLIENTAPP" + StringUtils.orDefault(ClientAppConfig.appCode, "");
    }


    public static String getAccountName() {
        if (GroupSeeder.isDevBrand()) {
            return ClientAppConfig.accountName;
        }
        else {
            return "";
        }
    }

    public static String getAccountId() {
        if (GroupSeeder.isDevBrand()) {
            return ClientAppConfig.accountId;
        }
        else {
            return "";
        }
    }


    public static String appCode = "";
    public static String accountName = "";
    public static String accountId = "";
}
