/*
 * Turns presence states into display labels and image descriptor strings. States come either as
 * string codes or as integers, and statusCode converts the integers into those string codes. The
 * label and icon methods each switch on the string codes. Label wording follows the gender of the
 * current NClient group when one exists.
 */
package ru.talvovan.app_288000059642.adapters;

import ru.talvovan.app_288000059642.network.NClient;

public class PresenceText {
    /**
     * Uses the feminine wording only when NClient has a group and that group reports isFemale;
     * with no group the masculine forms are used.
     */
    public static String statusLabel(String status) {
        return statusLabelFor(status, NClient.getGroup() != null && NClient.getGroup().isFemale());
    }

    public static String statusLabelFor(String info, boolean isFemale) {
        // Default label, returned for null, "offline" and any unrecognised code.
        String g = "Не в сети";
        if (info != null) {
            switch (info)
            {
                case "online":
                {
                    g = "В сети";
                    break;
                }
                case "na":
                {
                    g = isFemale ? "Отошла" : "Отошел";
                    break;
                }
                case "dnd":
                {
                    g = "Не беспокоить";
                    break;
                }
                case "away":
                {
                    g = isFemale ? "Неактивна" : "Неактивен";
                    break;
                }
                case "offline_all":
                {
                    g = "Не в сети везде";
                    break;
                }
                case "offline":
                default:
                {
                    break;
                }
            }
        }
        return g;
    }

    /**
     * Goes through statusCode, so 3 becomes "na" and gets the group-gendered label; unknown
     * integers read as online.
     */
    public static String statusLabelById(int info) {
        return statusLabel(statusCode(info));
    }

    /**
     * info must not be null, since it is compared with equals. positive_suffix adds "_scale=2f"
     * right after the first drawable name. The offline result also gets it, but the result for an
     * unknown state does not.
     */
    public static String statusIconUrl(String info, boolean positive_suffix) {
        String certainPostfix = positive_suffix ? ("_scale=2f") : "";
        StringBuilder baseResolveUrlBuilder =
                new StringBuilder("$user_image;@drawable"+ ";vmg_linestatus_online" + certainPostfix);
        // Offline returns its own single-name descriptor instead of the online base.
        if (info.equals("offline")) {
            return "$user_image;@drawable;vmg_linestatus_offline" + certainPostfix;
        }
        if (info.equals("away")) {
            baseResolveUrlBuilder.append(";").append("vmg_linestatus_away*scale=1.5f*ALIGN=BR");
        }
        else if (!info.equals("na")) {
            if (info.equals("dnd")) {
                baseResolveUrlBuilder.append(";").append("vmg_linestatus_dnd*scale=1.5f*ALIGN=BR");
            }
            else if (!info.equals("offline_all")) {
                // Any code outside the six known ones returns the unknown descriptor alone;
                // "online" keeps just the base.
                if (!info.equals("online")) {
                    return "$user_image;@drawable;vmg_linestatus_unknown";
                }
            }
            else {
                // offline_all keeps the online base and appends the unknown overlay, with no scale
                // or alignment.
                baseResolveUrlBuilder.append(";").append("vmg_linestatus_unknown");
            }
        }
        else {
            baseResolveUrlBuilder.append(";").append("vmg_linestatus_na*scale=1.5f*ALIGN=BR");
        }
        return baseResolveUrlBuilder.toString();
    }

    public static String statusIconUrlById(int info, boolean positive_suffix) {
        return statusIconUrl(statusCode(info), positive_suffix);
    }

    /**
     * 1 maps to offline, 2 to away, 3 to na, 4 to dnd and 5 to offline_all; every other value,
     * including 0 and negatives, maps to online.
     */
    public static String statusCode(int status) {
        if (status != 1) {
            if (status != 2) {
                if (status != 3) {
                    if (status != 4) {
                        return status != 5 ? "online" : "offline_all";
                    } else {
                        return "dnd";
                    }
                } else {
                    return "na";
                }
            } else {
                return "away";
            }
        }
        else {
            return "offline";
        }
    }
}
