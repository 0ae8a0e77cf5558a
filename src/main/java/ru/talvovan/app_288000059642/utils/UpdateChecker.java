package ru.talvovan.app_288000059642.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.SessionManager;

public class UpdateChecker {
    /**
     * Set only by VersionCheckTask.onPostExecute, and true when the last check ended with an empty
     * error message.
     */
    public static boolean infoLoaded = false;
    /**
     * Set when no app token or no info URL exists. Nothing in this class clears it, so every later
     * check returns early.
     */
    public static boolean checkFailed = false;
    /**
     * The five response fields are cleared by startVersionCheck and filled by parseResponse only
     * when the response status is true.
     */
    public static String latestVersion = null;
    public static String updateType = null;
    public static String downloadUrl = null;
    public static String fileName = null;
    public static long fileSize = 0;
    /**
     * Non-null while a check is running, and startVersionCheck refuses to start a second one
     * during that time.
     */
    private static VersionCheckTask currentCheckTask = null;

    // Stores the current hour as the time of the last successful check
    static void markCheckedToday() {
        saveLastCheckDate();
    }

    private static String getCurrentDate() {
        return formatDate(false);
    }

    /**
     * Calendar.MONTH is zero-based, so the third month is written as 2. With withHour the hour of
     * day is appended, e.g. ".14", so two stored values match only within the same clock hour.
     */
    private static String formatDate(boolean withHour) {
        Calendar now = Calendar.getInstance();
        final int year = now.get(Calendar.YEAR);
        final int month = now.get(Calendar.MONTH);
        final int day = now.get(Calendar.DAY_OF_MONTH);
        if (withHour) {
            final int hour = now.get(Calendar.HOUR_OF_DAY);
            return String.format("%d.%d.%d.%d", day, month, year, hour);
        } else {
            return String.format("%d.%d.%d", day, month, year);
        }
    }

    /**
     * The literal parses to four parts, so the three-part branch is skipped and the literal is
     * returned unchanged.
     */
    public static String getVersionName() {
        String ver = "1.0.304.0";
        ArrayList<Integer> ai = parseVersionParts(ver);
        if (ai != null && ai.size() > 0) {
            if (ai.size() == 3) {
                int updateNo = 304;
                ai.set(2, updateNo);
                StringBuilder sb = new StringBuilder("");
                for (int i = 0; i < ai.size(); i++) {
                    if (sb.length() > 0) {
                        sb.append(".");
                    }
                    sb.append(ai.get(i).intValue());
                }
                ver = sb.toString();
            }
        }
        ver = StringUtils.orDefault(ver, "");
        return ver;
    }

    /**
     * Returns null on empty input or on any part that is not an integer after trimSafe, so "1.a"
     * gives null while "2.3" gives [2, 3].
     */
    private static ArrayList<Integer> parseVersionParts(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        String[] parts = s.split("\\.");
        if (parts == null) {
            return null;
        }
        // split returns an empty array only for input made solely of dots, which parseInt then
        // rejects, so the result is null.
        if (parts.length == 0) {
            try {
                int value = Integer.parseInt(s);
                ArrayList<Integer> ai = new ArrayList<>();
                ai.add(Integer.valueOf(value));
                return ai;
            } catch (Exception e) {
            }
            return null;
        }
        ArrayList<Integer> ai = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            try {
                int part = Integer.parseInt(StringUtils.trimSafe(parts[i]));
                ai.add(part);
            } catch (Exception e) {
                return null;
            }
        }
        return ai;
    }

    /**
     * True only when GroupSeeder's app key is non-empty after trimSafe. Both the user-facing
     * checks and startVersionCheck depend on it.
     */
    public static boolean hasAppInfoToken() {
        String appToken = GroupSeeder.getAppKey();
        appToken = StringUtils.trimSafe(appToken);
        return appToken != null && appToken.length() > 0;
    }

    /**
     * @return -3 -- empty version, -2 -- unparsable version, -1 -- own version unparsable,
     * else the difference of the first differing version part
     */
    public static int compareVersion(String s) {
        if (s == null || s.length() == 0) {
            return -3;
        }
        ArrayList<Integer> appV = parseVersionParts(s);
        if (appV == null || appV.size() == 0) {
            return -2;
        }
        int checkIndex = 0;
        int checkVerMajor = 0;

        ArrayList<Integer> testV = parseVersionParts("1.0.304.0");
        if (testV == null || testV.size() == 0) {
            return -1;
        }

        // A single-part server version is compared with the last non-zero part of the own version.
        // For [1,0,304,0] the loop skips index 3 and stops at 304, so "305" gives 1 and "300"
        // gives -4.
        if (appV.size() == 1) {
            checkIndex = testV.size() - 1;
            while (checkIndex >= 0) {
                final Integer tm = testV.get(checkIndex);
                if (tm != null) {
                    checkVerMajor = tm.intValue();
                }
                if (checkVerMajor != 0) break;
                checkIndex--;
            }
            int appMajor = 0;
            {
                Integer am = appV.get(0);
                if (am != null) {
                    appMajor = am.intValue();
                }
            }
            return appMajor - checkVerMajor;
        }
        // Only a three-part own version has its third part set to 304, so the four-part literal
        // keeps its parts.
        if (testV.size() == 3) {
            final int updateNo = 304;
            testV.set(2, updateNo);
        }

        // Parts beyond the shorter list are ignored. Against [1,0,304,0], "1.0.305" returns 1 at
        // index 2, "1.0.304" returns 0 and "1.1" returns 1.
        final int minSz = Math.min(appV.size(), testV.size());
        Integer va = null, vt = null;

        int index = 0;
        while (index < minSz) {
            va = appV.get(index);
            vt = testV.get(index);
            if (va != null && vt != null) {
                if (va.intValue() != vt.intValue()) {
                    return va.intValue() - vt.intValue();
                }
            }
            index++;
        }
        return 0;
    }

    /**
     * Returns false if the user declined today or a check already succeeded this hour. Otherwise
     * it clears a stale cancel date as a side effect and returns true.
     */
    private static boolean shouldCheckNow() {
        final String cd = PrefsCache.getInstance().getStringCached("ver_options", "cancel_date", null, false);
        if (cd != null && cd.equals(getCurrentDate())) {
            return false;
        }
        String last_check = PrefsCache.getInstance().getStringCached("ver_options", "last_check_date", null, false);
        if (last_check != null && last_check.equals(formatDate(true))) {
            return false;
        }
        setCancelDate(true);
        return true;
    }

    /**
     * The gates run in order: live activity, app token, no permanent failure, not declined today.
     * After them the method either starts loading and returns, or, once the info is loaded, offers
     * the update.
     */
    public static void checkForUpdate(final BaseActivity activity) {
        if (!BaseActivity.isAlive(activity)) {
            return;
        }

        if (!hasAppInfoToken()) {
            return;
        }

        if (checkFailed) {
            return;
        }

        final String cd = PrefsCache.getInstance().getStringCached("ver_options", "cancel_date", null, false);
        if (cd != null && cd.equals(getCurrentDate())) {
            return;
        }


        // The first call only starts the check. A later call, made after infoLoaded is set,
        // reaches the comparison.
        if (!infoLoaded) {
            startVersionCheck();
            return;
        }

        // compare
        if (getVersionDifference() > 0 && !updateType.equals("normal")) {
            // A positive difference implies updateType is non-null, because getVersionDifference
            // returns -1 when it is null. The case-sensitive "normal" test means only other types
            // prompt here, and choice index 2 opens the update dialog.
            DialogActivity.showDialog(activity, new ChoiceSet("Новая версия", "Доступна новая версия приложения - установить?",
                            2, -6),
                    new ChoiceSet.OnChoiceListener() {
                        @Override
                        public void onChoice(ChoiceSet choiceSet, int idx) {
                            if (idx == 2) {
                                showUpdateDialog(activity);
                            }
                            else {
                                // Any other choice stores today as the cancel date, so
                                // checkForUpdate and shouldCheckNow stay quiet until the next day.
                                setCancelDate(false);
                            }
                        }
                    }, false);
        }
    }

    /**
     * Works like checkForUpdate without the cancel-date gate and the dialog. Before the info is
     * loaded it starts a check and answers false.
     */
    public static boolean isUpdateAvailable() {
        if (!hasAppInfoToken()) {
            return false;
        }

        if (checkFailed) {
            return false;
        }

        if (!infoLoaded) {
            startVersionCheck();
            return false;
        }

        return getVersionDifference() > 0;
    }

    /**
     *
     * @return -2 -- no appinfo token or check failed, -1 -- not loaded yet, else version difference
     */
    public static int getVersionDifference() {
        if (!hasAppInfoToken() || checkFailed) {
            return -2;
        }
        if (latestVersion == null || updateType == null || downloadUrl == null) {
            return -1;
        }
        int cmp = compareVersion(latestVersion);
        // Negative results, including the -3, -2 and -1 codes of compareVersion, are clamped to 0,
        // so an older or unparsable server version counts as no update.
        if (cmp < 0) {
            cmp = 0;
        }
        return cmp;
    }

    public static class VersionCheckTask extends BaseAsyncTask {
        /**
         * An empty message means success, and onPostExecute derives infoLoaded from it, so each
         * failure path sets a non-empty text.
         */
        private String errorMessage = "";
        private String url = null;

        public VersionCheckTask(String url) {
            this.url = url;
        }

        @Override
        protected Void doInBackground(Void... par) {
            if (url == null || url.length() == 0) {
                return null;
            }
            HttpURLConnection localHttpURLConnection = null;
            try {
                URL localURL = new URL(url);
                localHttpURLConnection = (HttpURLConnection) localURL.openConnection();


                UserAgentHelper.setUserAgent(localHttpURLConnection);

                localHttpURLConnection.setRequestMethod("GET");
                localHttpURLConnection.setRequestProperty("charset","utf-8");
                localHttpURLConnection.setUseCaches(false);
                // Any status other than 200 is a failure, and the body is not read.
                int serverResponseCode = localHttpURLConnection.getResponseCode();
                if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Неправильный ответ от сервера";
                    AppLogger.logError("VP", String.format("GetAppInfoVersionFromServerAsyncTask>responseCode not ok=%d url=%s", serverResponseCode, url));
                }
                else {
                    InputStream inputStream = localHttpURLConnection.getInputStream();
                    String resp;
                    try {
                        resp = StringUtils.readStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                    if (resp == null || resp.length() == 0) {
                        AppLogger.logError("VP", String.format("GetAppInfoVersionFromServerAsyncTask>no response, url=%s", url));
                        errorMessage = "Нет ответа от сервера";
                    }
                    else {
                        // Returning here skips the header logging below, which runs only for a
                        // non-200 status or an empty body.
                        parseResponse(resp);
                        return null;
                    }
                }

                AppLogger.logResponseHeaders(localHttpURLConnection);
            } catch (Exception e) {
                AppLogger.logException(e);
                AppLogger.logError("VP", String.format("GetAppInfoVersionFromServerAsyncTask doInBg except %s > %s", url, e.getMessage()));
                errorMessage = "Ошибка выполнения запроса версии";
            } finally {
                if (localHttpURLConnection != null) {
                    localHttpURLConnection.disconnect();
                }
            }
            return null;
        }

        /**
         * A true "status" copies the fields into the shared statics, and missing keys become null.
         * In that case errorMessage stays empty, so infoLoaded becomes true while
         * getVersionDifference still returns -1. A false status stores the server's "error" text,
         * or "(empty)", as the failure message.
         */
        private void parseResponse(String resp) {
            if (resp == null || resp.length() == 0) {
                return;
            }
            try {
                JSONObject jo = new JSONObject(resp);
                boolean status = JsonUtils.optBoolean(jo, "status", false);
                if (status) {
                    updateType = JsonUtils.optString(jo, "type", null);
                    latestVersion = JsonUtils.optString(jo, "version", null);
                    downloadUrl = JsonUtils.optString(jo, "file_url", null);
                    fileName = JsonUtils.optString(jo, "file_name", null);
                    fileSize = JsonUtils.optLong(jo, "file_size", (long)0);
                }
                else {
                    errorMessage = JsonUtils.optString(jo, "error", "(empty)");
                    AppLogger.logError("VP", String.format("status not true reason=\"%s\"", errorMessage));
                }
            }
            catch (Exception e) {
                // Invalid JSON also counts as a failure, and the raw response is included in the
                // log.
                errorMessage = "Ошибка разбора ответа";
                AppLogger.logError("VP", String.format("parse error c=\"%s" + "\" msg=%s", StringUtils.orDefault(resp, "(empty)"), e.getMessage()));
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            // Clearing the task first lets a later startVersionCheck run again. infoLoaded is
            // overwritten on every completion, and only a success records the hour.
            currentCheckTask = null;
            boolean infoLoad = errorMessage == null || errorMessage.length() == 0;
            infoLoaded = infoLoad;
            if (infoLoaded) {
                markCheckedToday();
            }
            // Event 189 is posted whatever the outcome.
            EventBus.post(189);
        }
    }

    public static void startVersionCheck() {
        // Order matters here: shouldCheckNow runs first and may clear the cancel date even when a
        // later gate returns.
        if (!shouldCheckNow()) {
            return;
        }

        if (checkFailed) {
            return;
        }

        if (currentCheckTask != null) {
            return;
        }

        // Clearing the fields before the request makes getVersionDifference return -1 until a
        // successful response fills them again.
        latestVersion = null;
        updateType = null;
        downloadUrl = null;
        fileName = null;
        fileSize = 0;
        infoLoaded = false;

        // A missing token or info URL marks the check as failed for good and still posts event
        // 189.
        if (!UpdateChecker.hasAppInfoToken()) {
            checkFailed = true;
            EventBus.post(189);
            return;
        }

        String fl = TalvovanUrls.appInfoUrl();
        if (fl == null || fl.length() == 0) {
            checkFailed = true;
            EventBus.post(189);
            return;
        }
        // The info URL carries two placeholders: the platform, always "android", and the trimmed
        // app key.
        fl = fl.replace("__PLATFORM__", "android");
        fl = fl.replace("__APP_INFO_TOKEN__", StringUtils.trimSafe(GroupSeeder.getAppKey()));

        currentCheckTask = new VersionCheckTask(fl);
        currentCheckTask.execute();
    }

    // clear == true removes the stored cancel date, otherwise today's date is stored
    private static void setCancelDate(boolean clear) {
        final PrefsCache pc = PrefsCache.getInstance();
        final String dateVal = clear ? null : UpdateChecker.getCurrentDate();
        pc.putStringCached("ver_options", "cancel_date", dateVal, false);
    }
    /**
     * Stores day, month, year and hour, so shouldCheckNow allows at most one successful check per
     * clock hour.
     */
    private static void saveLastCheckDate() {
        final PrefsCache pc = PrefsCache.getInstance();
        final String dateVal = formatDate(true);
        pc.putStringCached("ver_options", "last_check_date", dateVal, false);
    }

    /**
     * Downloads downloadUrl into targetFile. Afterwards it runs the failure callback if
     * errorMessage was set, or the success callback otherwise.
     */
    public static class DownloadApkTask extends BaseAsyncTask {
        private String downloadUrl = null;
        private File targetFile = null;
        private Runnable successCallback = null;
        private Runnable failureCallback = null;
        private BaseActivity activity = null;
        /**
         * null means success. Unlike in VersionCheckTask, an empty string here would count as an
         * error.
         */
        private String errorMessage = null;

        public DownloadApkTask(String dloadUrl, File destFile, Runnable okCb, Runnable errCb, BaseActivity ac) {
            downloadUrl = dloadUrl;
            targetFile = destFile;
            successCallback = okCb;
            failureCallback = errCb;
            activity = ac;
        }

        @Override
        protected Void doInBackground(Void... par) {
            try {
                URL localURL = new URL(downloadUrl);
                URLConnection conn = localURL.openConnection();
                conn.connect();
                // The size from the version response is preferred. If it is 0 the Content-Length
                // header is parsed, and a size that is still 0 aborts the download.
                long fileSize = UpdateChecker.fileSize;
                if (fileSize == 0) {
                    try {
                        fileSize = StringUtils.parseLong(conn.getHeaderField("content-length"), 0L);
                    }
                    catch (Exception e) {
                        AppLogger.logException(e);
                        AppLogger.logErrorWithThrowable("VP_TASK", "no content length!!!", e);
                        errorMessage = "Ошибка определения размера обновления";
                    }
                }
                if (fileSize == 0) {
                    errorMessage = "Ошибка определения размера обновления";
                    return null;
                }
                long freeSpace = SessionManager.getFileFreeBytes(ImageCache.getCacheDir());
                // Free space in the cache directory must reach twice the APK size plus 5 MiB, so a
                // 20 MiB file needs 45 MiB.
                if (freeSpace < (2L * fileSize + 5L * 1048576L)) {
                    errorMessage = "Недостаточно места для загрузки обновления";
                    AppLogger.logError("VP_TASK", String.format("fileSize = %d bytes - space for apk = %d bytes", fileSize, freeSpace));
                    return null;
                }

                // The body is read through a fresh stream opened on the same URL and copied into
                // targetFile, overwriting the empty file prepared by DownloadClickListener. Both
                // streams close on exit.
                try (InputStream input = localURL.openStream(); OutputStream output = new FileOutputStream(targetFile)) {
                    StringUtils.copyStream(input, output);
                }
            } catch (Exception e) {
                errorMessage = "Ошибка во время загрузки обновления";
                AppLogger.logException(e);
                AppLogger.logError("VP_TASK", String.format("dload error = %s", e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The do-while(false) runs once. The error toast appears only while the activity is
            // alive, but the failure callback runs regardless.
            do {
                if (errorMessage != null) {
                    if (BaseActivity.isAlive(activity)) {
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    Runnable crfl = failureCallback;
                    if (crfl != null) {
                        crfl.run();
                    }
                }
                else {
                    Runnable crfl = successCallback;
                    if (crfl != null) {
                        crfl.run();
                    }
                }
            } while (false);
        }
    }

    /**
     * Builds and shows the update dialog from R.layout.layout_check. Opening it clears the cancel
     * date, and cancelling it sets the date again.
     */
    public static void showUpdateDialog(final BaseActivity activity) {
        if (!BaseActivity.isAlive(activity)) {
            return;
        }
        setCancelDate(true);
        BaseActivity.setDialogTag(activity, "vd");

        final LayoutInflater inflater = BaseActivity.getInflater(activity);
        View view = inflater.inflate(R.layout.layout_check, null);

        Point displaySize = ScreenUtils.getActivityDisplaySize(activity);
        // The top image takes a third of the display height, e.g. 600 px on an 1800 px display.
        final int height = displaySize.y / 3;

        final Drawable srcDr = DrawableUtils.getDrawable(R.drawable.talvovan_about);
        // Working on a mutated copy of the drawable keeps changes from reaching other users of the
        // same constant state.
        final Drawable dr = (Drawable) srcDr.getConstantState().newDrawable().mutate();

        ImageView topImageView = (ImageView) view.findViewById(R.id.checkTopImg);
        topImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        topImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        topImageView.setImageDrawable(dr);

        TextView titleText = (TextView) view.findViewById(R.id.checkTopTitleText);
        TextView descText = (TextView) view.findViewById(R.id.checkDescText);
        TextView downloadText = (TextView) view.findViewById(R.id.checkDloadText);
        TextStyleUtils.applyFont(titleText, activity);
        TextStyleUtils.applyTitleSize(titleText);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
        titleText.setTextColor(Color.parseColor("#000000"));
        TextStyleUtils.applyFont(descText, activity);
        TextStyleUtils.applyTextSize(descText);
        descText.setTextColor(Color.parseColor("#000000"));
        TextStyleUtils.applyFont(downloadText, activity);
        TextStyleUtils.applyTextSize(downloadText);
        // Any type other than "normal", compared case-insensitively, switches the title and
        // description to the important-update wording.
        final boolean imp = UpdateChecker.updateType != null && !UpdateChecker.updateType.toLowerCase().equals("normal");
        final String descMsg = imp ? "В нем исправлены существенные ошибки." : "В нем исправлены ошибки и улучшена работа.";
        titleText.setText(imp ? "Установите важное обновление!" : "Обновите приложение");
        descText.setText(descMsg);

        TextView finalTitleText = (TextView) view.findViewById(R.id.checkFinalTitleText);
        TextView finalDesText = (TextView) view.findViewById(R.id.checkFinalDesText);
        TextView finalText = (TextView) view.findViewById(R.id.checkFinalText);
        TextStyleUtils.applyFont(finalTitleText, activity);
        TextStyleUtils.applyTitleSize(finalTitleText);
        finalTitleText.setTypeface(finalTitleText.getTypeface(), Typeface.BOLD);
        finalTitleText.setTextColor(Color.parseColor("#000000"));
        TextStyleUtils.applyFont(finalDesText, activity);
        TextStyleUtils.applyTextSize(finalDesText);
        finalDesText.setTextColor(Color.parseColor("#aaaaaa"));
        TextStyleUtils.applyFont(finalText, activity);
        TextStyleUtils.applyTextSize(finalText);
        finalText.setTextColor(Color.parseColor("#ffffff"));

        final ScrollView finalScroll = (ScrollView) view.findViewById(R.id.checkFinalSV);
        // The final section stays hidden until DownloadFinishedRunnable makes it visible after a
        // successful download.
        finalScroll.setVisibility(View.GONE);

        final ImageView downloadIndicator = (ImageView) view.findViewById(R.id.checkDloadIndicator);
        downloadIndicator.setVisibility(View.INVISIBLE);

        // The listener receives the views it swaps during the download and passes on to the
        // install step.
        final View.OnClickListener downloadListener = new DownloadClickListener(activity, downloadText, downloadIndicator, finalScroll, finalText);
        downloadText.setOnClickListener(downloadListener);

        view.invalidate();
        Dialog aboutDialog = DialogFactory.createDialog(activity, view);
        aboutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        aboutDialog.setCanceledOnTouchOutside(false);
        aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        aboutDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling stores today's date, so checkForUpdate stays silent for the rest of
                // the day.
                UpdateChecker.setCancelDate(false);
                BaseActivity.currentDialog = null;
            }
        });
        aboutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only this dialog is unset, so a newer dialog stored in currentDialog is kept.
                if (BaseActivity.currentDialog == dialog)
                    BaseActivity.currentDialog = null;
            }
        });
        aboutDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // A back key-up first hides a visible final section, which returns to the download
                // view and consumes the key. Otherwise returning false leaves the key to the
                // dialog's default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (finalScroll != null && finalScroll.getVisibility() == View.VISIBLE) {
                        finalScroll.setVisibility(View.GONE);
                        return true;
                    }
                }
                return false;
            }
        });

        BaseActivity.currentDialog = aboutDialog;
        aboutDialog.show();
    }
}
