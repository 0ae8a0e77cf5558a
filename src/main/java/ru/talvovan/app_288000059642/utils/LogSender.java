/*
 * Gathers log files, and with it a picture of the screen, into one zip, posts it as a multipart
 * form and deletes the sent files only after an HTTP 200. LogSendTask works in three steps:
 * onPreExecute takes the screenshot and shows the progress dialog, doInBackground collects paths
 * from AppLogger, writes the zip under the cache dir and uploads it, and onPostExecute closes the
 * dialog, shows a toast for the dialog kind and runs one callback. The screenshot bytes and the
 * sent flag carry the state from one step to the next. The zip itself is deleted whatever the
 * upload result.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.bbcode.StringUtils;

/**
 * Packs the app's logs into one zip in cache/logs and posts it to the logs URL.
 */
public class LogSender
{
    /** Kind 0: logs sent from a dialog. */
    public static final int KIND_DIALOG = 0;
    /** Kind 1: logs sent quietly. */
    public static final int KIND_QUIET = 1;
    /** Kind 3: a crash report sent quietly, with the stored crash files. */
    public static final int KIND_REPORT = 3;

    /**
     * With an activity, shows the message in a progress dialog while it runs and, with screenShot,
     * adds a picture of the activity's window to the zip. onSuccess or onFail runs on the UI
     * thread afterwards. The logs and the warnings log that were sent are deleted on success; a
     * crash report also deletes the crash files it carried.
     */
    public static class LogSendTask extends BaseAsyncTask
    {
        /**
         * Weak, so a pending send does not hold a closed activity; any step may find it null.
         */
        private final WeakReference<AppCompatActivity> activityRef;
        private final String caller;
        private final boolean screenShot;
        private final int kind;
        /**
         * Only written to the info log line; it does not change what is sent.
         */
        private final int refreshLayout;
        private final String message;
        private final Runnable onSuccess;
        private final Runnable onFail;
        /**
         * Passed to prepareLogsFile and, when not empty, also sent as its own form field.
         */
        private final String comment;

        /**
         * Made only when a message is given; onPostExecute closes it.
         */
        private ProgressDialog progress = null;
        private byte[] screenPng = null;
        /**
         * Written by doInBackground and read by onPostExecute to choose the toast and the
         * callback.
         */
        private boolean sent = false;

        public LogSendTask(AppCompatActivity activity, String caller, boolean screenShot, int kind, int refreshLayout, String message)
        {
            // Short form without callbacks or comment.
            this(activity, caller, screenShot, kind, refreshLayout, message, null, null, null);
        }

        public LogSendTask(AppCompatActivity activity, String caller, boolean screenShot, int kind, int refreshLayout,
                           String message, Runnable onSuccess, Runnable onFail, String comment)
        {
            this.activityRef = new WeakReference<>(activity);
            this.caller = StringUtils.orDefault(caller, "");
            this.screenShot = screenShot;
            this.kind = kind;
            this.refreshLayout = refreshLayout;
            this.message = message;
            this.onSuccess = onSuccess;
            this.onFail = onFail;
            this.comment = comment;
        }

        @Override
        protected void onPreExecute()
        {
            AppCompatActivity activity = activityRef.get();
            // With no live activity there is no screenshot and no dialog, but the background send
            // still runs.
            if (activity == null || activity.isFinishing()) return;
            // Taken before the dialog is shown, so the dialog does not appear in the picture.
            if (screenShot) screenPng = captureWindow(activity);
            // A null or empty message makes the send silent, with no dialog.
            if (!StringUtils.isEmpty(message))
            {
                progress = new ProgressDialog(activity);
                progress.setMessage(message);
                progress.setCancelable(false);
                progress.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            Context context = ApplicationCustom.getAppContext();
            // The same timestamp goes to the logs file and to the zip name, so the two can be
            // matched.
            long ts = System.currentTimeMillis();
            ArrayList<String> files = new ArrayList<>();
            ArrayList<String> crashFiles = new ArrayList<>();
            String warnings = null;
            if (kind == KIND_REPORT)
            {
                // Kept in their own list so that, after success, only these crash files are
                // deleted, not the data file.
                crashFiles = AppLogger.listCrashFiles();
                files.addAll(crashFiles);
            }
            // The activity may be null here; an empty result adds no file.
            String logs = AppLogger.prepareLogsFile(activityRef.get(), ts, comment);
            if (!StringUtils.isEmpty(logs)) files.add(logs);
            if (kind != KIND_REPORT)
            {
                // Crash reports skip the warnings log; null means there is nothing to send.
                warnings = AppLogger.prepareLogToSend("warnings_log.txt", "warnings_log_to_send.txt");
                if (warnings != null) files.add(warnings);
            }
            String data = AppLogger.findDataFile();
            // The data file is added for every kind but never deleted here.
            if (data != null) files.add(data);

            File zip = new File(new File(context.getCacheDir(), "logs"), AppLogger.buildZipName("logs_", ts));
            try
            {
                writeZip(zip, files, screenPng);
                // The upload starts only after the zip is fully written; an exception in either
                // step is logged and counts as not sent.
                sent = upload(zip);
            }
            catch (Exception ex)
            {
                AppLogger.logErrorWithThrowable("LOGSENDER", "send failed caller=" + caller, ex);
                sent = false;
            }
            AppLogger.logInfo("LOGSENDER", String.format("caller=%s kind=%d refresh=%d files=%d sent=%s",
                    caller, kind, refreshLayout, files.size(), String.valueOf(sent)));
            // The zip goes in every case, so a later send builds a new one from the files that are
            // left.
            zip.delete();
            // Files are removed only after a confirmed send, so a failed send keeps them for the
            // next attempt.
            if (sent)
            {
                if (!StringUtils.isEmpty(logs)) new File(logs).delete();
                if (warnings != null) new File(warnings).delete();
                for (String f : crashFiles) new File(f).delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (progress != null)
            {
                // Closing may throw if the activity's window is already gone, so the error is
                // swallowed.
                try {
                    progress.dismiss();
                } catch (Exception ignored) {
                }
                progress = null;
            }
            AppCompatActivity activity = activityRef.get();
            // Only the dialog kind shows a toast; quiet sends and crash reports never do.
            if (kind == KIND_DIALOG && activity != null && !activity.isFinishing())
            {
                Toast.makeText(activity, sent ? "Отчет отправлен" : "Не удалось отправить отчет", Toast.LENGTH_SHORT).show();
            }
            // Exactly one callback runs, even when the activity is gone.
            Runnable after = sent ? onSuccess : onFail;
            if (after != null) after.run();
        }

        /**
         * Draws the window's root view into a bitmap of its own size and encodes it as PNG; a
         * 1080×1920 view needs 1080·1920·4 = 8,294,400 bytes before compression, hence the
         * OutOfMemoryError catch. It returns null when the view is not yet laid out or drawing
         * fails.
         */
        private static byte[] captureWindow(AppCompatActivity activity)
        {
            try
            {
                View root = activity.getWindow().getDecorView().getRootView();
                if (root.getWidth() <= 0 || root.getHeight() <= 0) return null;
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                return out.toByteArray();
            }
            catch (Exception | OutOfMemoryError e)
            {
                AppLogger.logError("LOGSENDER", "screenshot failed " + e);
                return null;
            }
        }

        private static void writeZip(File zip, ArrayList<String> files, byte[] screenPng) throws Exception
        {
            // Creates cache/logs on first use.
            zip.getParentFile().mkdirs();
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
            try
            {
                byte[] buf = new byte[8192];
                for (String path : files)
                {
                    File f = new File(path);
                    // A path that no longer exists is skipped rather than failing the whole zip.
                    if (!f.exists()) continue;
                    // Entries are named by file name alone, so two paths with the same name make
                    // putNextEntry throw and the send fail.
                    out.putNextEntry(new ZipEntry(f.getName()));
                    InputStream in = new FileInputStream(f);
                    try {
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    } finally {
                        in.close();
                    }
                    out.closeEntry();
                }
                // The screenshot is always the last entry, named screen.png.
                if (screenPng != null)
                {
                    out.putNextEntry(new ZipEntry("screen.png"));
                    out.write(screenPng);
                    out.closeEntry();
                }
            }
            finally
            {
                // Closing writes the zip's central directory, without which the file cannot be
                // read.
                out.close();
            }
        }

        private boolean upload(File zip) throws Exception
        {
            // The boundary only has to be absent from the body; the current time makes a collision
            // unlikely.
            String boundary = "----logs" + System.currentTimeMillis();
            HttpURLConnection conn = (HttpURLConnection) new URL(TalvovanUrls.getLogsUrl()).openConnection();
            UserAgentHelper.setUserAgent(conn);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // Every part below must use this same boundary string.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try {
            OutputStream os = conn.getOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            // Parts go in a fixed order: caller, area with version, an optional UTF-8 comment, the
            // zip as the logs file, then the closing boundary.
            MultipartWriter.writeFormField(dos, boundary, "caller", caller, true);
            MultipartWriter.writeFormField(dos, boundary, "area", AppLogger.getAreaAndVersion(), true);
            if (!StringUtils.isEmpty(comment)) MultipartWriter.writeByteField(dos, boundary, "comment", comment.getBytes("UTF-8"), true);
            InputStream in = new FileInputStream(zip);
            try {
                MultipartWriter.writeStreamPart(dos, boundary,
                        String.format("Content-Disposition: form-data; name=\"logs\"; filename=\"%s\"", zip.getName()),
                        "application/zip", in, true);
            } finally {
                in.close();
            }
            MultipartWriter.writeCloseBoundary(dos, boundary);
            // Reading the code finishes the request; any other code than 200 logs the response
            // headers and counts as failure.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) AppLogger.logResponseHeaders(conn);
            return code == HttpURLConnection.HTTP_OK;
            } finally {
                // Frees the connection whether the upload worked or threw.
                conn.disconnect();
            }
        }
    }
}
