/*
 * Registers or unregisters the device's push token with the app server. doWork reads the register
 * flag, the tokens and the boot flag from its input data, then calls the static
 * makeRequestToServer. That method builds the URL from TalvovanUrls' format, POSTs a JSON body,
 * and on HTTP 200 updates the stored last-registered token and last-success time. An HTTP 412
 * flags a wrong app id instead. Each request attempt writes one result line that includes the URL
 * with its auth token masked.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.database.GroupSeeder;

public class ServerRequestTokenWorker extends Worker {

    public ServerRequestTokenWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * Returns a fixed tag made of the package name plus ".serverrequesttokenworkerrequest".
     */
    public static String getRequestTag() {
        return String.format("%s.serverrequesttokenworkerrequest", "ru.talvovan.app_288000059642");
    }

    /**
     * Returns true if registration is skipped because of a failed auth, or if the server answers
     * 200; every other path returns false.
     */
    public static boolean makeRequestToServer(boolean registerToken, String token, String lastToken, boolean on_device_boot, String senderId) {
        SessionManager.logEvent("TOKENTEST", String.format("ServerRequestTokenWorker.makeRequestToServer register=%s token=%s last=%s boot=%s senderId=%s",
                String.valueOf(registerToken),
                StringUtils.orDefault(token, "empty"),
                StringUtils.orDefault(lastToken, "empty"),
                String.valueOf(on_device_boot),
                StringUtils.orDefault(senderId, "empty")));
        // Registering while the server reports a failed auth counts as done, without any request
        // or result log.
        if (registerToken && SessionManager.isAuthFailedByServer()) {
            return true;
        }
        boolean res = false;
        String mess = "ok";
        String url = "";
        // url as it is written to the logs, without the auth token
        String logUrl = "";
        // Registration sends token with expires 86400; unregistration sends lastToken in the token
        // field with expires 0. Both send lastToken again as lasttoken and senderId as
        // project_number.
        String post_data = String.format("{\r\n" +
                        "\"action\": \"REGISTER\",\r\n" +
                        "\"token\": \"%s\",\r\n" +
                        "\"expires\": \"%d\",\r\n" +
                        "\"device\": \"%s\",\r\n" +
                        "\"app_version\": \"%d\",\r\n" +
                        "\"lasttoken\": \"%s\",\r\n" +
                        "\"bootcomplete\": \"%s\",\r\n" +
                        "\"project_number\": \"%s\"\r\n" +
                        "}",
                ((registerToken) ? token : lastToken),
                (registerToken) ? 86400 : 0,
                SessionManager.getEncodedModel(),
                SessionManager.getAppVersionCode(),
                lastToken,
                String.valueOf(on_device_boot),
                senderId
        );
        try {

            if (registerToken) {
                // Registering with a null or empty token returns false before any URL is built, so
                // the result line reads "no_token url=" with an empty url.
                if (token == null || token.length() == 0) {
                    AppLogger.logWarning("WORKER", "ServerRequestTokenWorker.makeRequestToServer !!! no token");
                    mess = "no_token";
                    return false;
                }

                AppLogger.logInfo("WORKER", "ServerRequestTokenWorker.makeRequestToServer token -> " + token);
            }

            int rvsId = NClient.getRvsIdOrSaved();
            String requestUrl = TalvovanUrls.getTokenUrlFormat();
            // The URL format gets rvsId and the web session id, plus the active user id as a third
            // argument when GroupSeeder requires a user id for either purpose.
            if (!GroupSeeder.requiresUserId() && !GroupSeeder.requiresUserIdForPush()) {
                url = String.format(requestUrl, rvsId, NClient.getInstance().getWebSessionId());
            } else {
                int activeUserId = NClient.getActiveUserId();
                url = String.format(requestUrl, rvsId, NClient.getInstance().getWebSessionId(), activeUserId);
            }
            // The mask is applied before the real token is substituted, so only url carries the
            // credential; the app name goes into both.
            logUrl = url.replace("__AUTH_TOKEN__", "***");
            url = url.replace("__AUTH_TOKEN__", SessionManager.buildAuthToken(rvsId, NClient.getPasswordOrSaved()));
            String appName = GroupSeeder.getSanitizedHost();
            url = url.replace("__APP_NAME__", appName);
            logUrl = logUrl.replace("__APP_NAME__", appName);
            SessionManager.initSslProvider();

            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                UserAgentHelper.setUserAgent(urlConnection);
                urlConnection.setDoOutput(true);
                // Redirects are not followed, so a 3xx answer is handled as a wrong response code.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setUseCaches(false);
                try (DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                    wr.writeBytes(post_data);
                    wr.flush();
                    wr.close();
                }

                int response_code = urlConnection.getResponseCode();
                // Any code other than 200, including other 2xx codes, leaves res false and records
                // wrong_code=N.
                if (response_code != HttpURLConnection.HTTP_OK) {
                    AppLogger.logError("WORKER", String.format("ServerRequestTokenWorker.makeRequestToServer wrong response_code=%d url=%s", response_code, logUrl));
                    AppLogger.logResponseHeaders(urlConnection);
                    if (response_code == 412) { // precondition test failed
                        AppLogger.logError("WORKER", "ServerRequestTokenWorker.makeRequestToServer wrong appId from json!!! url=" + logUrl);
                        // Marks the app id as wrong; a later successful registration clears the
                        // flag through onAppIdWrong(false).
                        SessionManager.onAppIdWrong(true);
                    }
                    mess = String.format("wrong_code=%d", response_code);

                } else {
                    // The response body is read fully and discarded; only the status code decides
                    // the outcome.
                    StringUtils.readFully(urlConnection.getInputStream());
                    if (registerToken) {
                        PushTokenHelper.saveLastRegisteredToken(token);
                        SessionManager.onAppIdWrong(false);
                        mess += ">registered";
                    } else {
                        mess += ">unregistered";
                    }
                    res = true;
                    // A registration stores the current time, and an unregistration resets the
                    // last success time to 0.
                    PushTokenHelper.setLastSuccessTime((registerToken) ? System.currentTimeMillis() : 0);
                    AppLogger.logInfo("WORKER", String.format("%s token ok", registerToken ? "register" : "unregister"));
                }

            } catch (Exception ex) {
                mess = "exception " + ex.getMessage();
                AppLogger.logException(ex);
                AppLogger.logError("WORKER", "ServerRequestTokenWorker.makeRequestToServer exception url=" + logUrl);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        } catch (Throwable ignored) {
            // any other failure only ends up in the result log below
        } finally {
            // This runs on every path after the auth check, including the early return for a
            // missing token, so each attempt leaves exactly one result line.
            String res_s = String.format("%s url=%s", mess, logUrl);
            AppLogger.writeServiceLog("makeRequestToServer result=" + res_s);
            AppLogger.logInfo("WORKER", "ServerRequestTokenWorker.makeRequestToServer result=" + res_s);
        }
        return res;
    }

    @Override
    public Result doWork() {
        SessionManager.logEvent("TOKENTEST", "ServerRequestTokenWorker.doWork");
        boolean res = false;
        try {
            Data globalData = getInputData();
            if (globalData != null) {
                boolean registerToken = globalData.getBoolean("register_token", false);
                String token = globalData.getString("token");
                String lastToken = globalData.getString("last_token");
                boolean on_device_boot = globalData.getBoolean("on_device_boot", false);
                // The value sent to the server as project_number comes from
                // PushTokenHelper.getFcmToken.
                String senderId = PushTokenHelper.getFcmToken();
                // Repeats the check made in makeRequestToServer, so a skipped registration also
                // ends as success here.
                if (registerToken && SessionManager.isAuthFailedByServer()) {
                    res = true;
                } else {
                    res = makeRequestToServer(registerToken, token, lastToken, on_device_boot, senderId);
                }
            }

        } catch (Exception ignored) {
        }
        AppLogger.writeServiceLog(String.format("requestWorker res=%s <<", String.valueOf(res)));
        // Failure is final, because WorkManager does not retry after Result.failure.
        return res ? Result.success() : Result.failure();
    }
}
