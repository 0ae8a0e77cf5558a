package ru.talvovan.app_288000059642.utils;

import android.webkit.WebSettings;

import java.net.HttpURLConnection;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.SessionManager;

public class UserAgentHelper {
    /**
     * Устанавливает User-Agent в HTTP соединение и добавляет к нему суффикс " TalvovanClient".
     * <p>
     * Если заголовок User-Agent пуст, используется System.getProperty("http.agent"),
     * а если и он пуст и SDK >= 17 - WebSettings.getDefaultUserAgent().
     * </p>
     *
     * @param connection HTTP соединение, в которое нужно установить User-Agent.
     *                  Если null, функция возвращается без действий.
     */
    public static void setUserAgent(HttpURLConnection connection) {

        if (connection == null) {
            return;
        }
        String userAgent = connection.getRequestProperty("User-Agent");

        // If reading either source throws, the next source is tried instead.
        if (StringUtils.isNullOrEmpty(userAgent)) {

            userAgent = null;

            try {
                userAgent = System.getProperty("http.agent");
            }
            catch(Exception e) {
            }
        }

        if (StringUtils.isNullOrEmpty(userAgent)) {

            if (SessionManager.isSdkAtLeast(17)) {

                userAgent = null;

                try {
                    userAgent = WebSettings.getDefaultUserAgent(ApplicationCustom.getAppContext());
                }
                catch(Exception e) {
                }
            }
        }

        // If all sources are empty, the header ends up as " TalvovanClient", with a leading space.
        userAgent = StringUtils.defaultIfNull(userAgent, "");
        // The suffix is appended on every call, even if an existing header already ends with it.
        userAgent += " TalvovanClient";

        connection.setRequestProperty("User-Agent", userAgent);
    }
}
