/*
 * Handles the tap on the update dialog's download text: it checks that UpdateChecker holds a
 * download URL, prepares an empty target file in the ImageCache cache directory, swaps the text
 * for an animated indicator and starts an UpdateChecker.DownloadApkTask. On success the task runs
 * a DownloadFinishedRunnable built around this listener, which reads the listener's
 * package-private view fields and passes them on to InstallClickListener. On failure an inline
 * runnable stops the animation and restores the text. Each early exit before the task starts shows
 * a long toast, while exceptions are only logged.
 */
package ru.talvovan.app_288000059642.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import ru.talvovan.app_288000059642.BaseActivity;

final class DownloadClickListener implements View.OnClickListener {
    /**
     * The view and activity fields are package-private so DownloadFinishedRunnable and
     * InstallClickListener can reach them through this listener, and the callbacks check each view
     * for null before using it.
     */
    final ScrollView finalScroll;
    final TextView finalText;
    final TextView downloadText;
    final ImageView downloadIndicator;
    final BaseActivity activity;


    DownloadClickListener(BaseActivity activity, TextView downloadText, ImageView downloadIndicator, ScrollView finalScroll, TextView finalText) {
        this.activity = activity;
        this.downloadText = downloadText;
        this.downloadIndicator = downloadIndicator;
        this.finalScroll = finalScroll;
        this.finalText = finalText;
    }

    /**
     * Compares canonical paths, so a name such as "../x.apk" under base /c resolves to /x.apk and
     * is rejected. The appended separator stops a sibling like /cache2/x from passing as inside
     * /cache.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    @Override
    public void onClick(View v) {
        final String msg;
        if (UpdateChecker.downloadUrl == null || UpdateChecker.downloadUrl.length() == 0) {
            msg = "Нет ссылки на обновление";
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
        else {
            File target = ImageCache.getCacheDir();
            if (target == null) {
                msg = "Нет доступа к папке";
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
            else {
                try {
                    // An absent or empty server file name falls back to "dload.apk".
                    final String fn = UpdateChecker.fileName == null || UpdateChecker.fileName.length() == 0 ?
                            "dload.apk" : UpdateChecker.fileName;
                    final File baseDir = target;
                    target = new File(baseDir, fn);
                    if (!isInsideDir(baseDir, target)) {
                        msg = "Не удалось создать файл";
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Deleting and recreating the file gives the task an empty file to write into,
                    // and any failure here stops before the views change.
                    if (target.exists()) {
                        if (!target.delete()) {
                            msg = "Не удалось удалить предыдущий файл";
                            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    if (!target.createNewFile()) {
                        msg = "Не удалось создать файл";
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    final File destFile = target;
                    downloadText.setVisibility(View.INVISIBLE);
                    downloadIndicator.setVisibility(View.VISIBLE);
                    // The animation is registered with the same id and tag that both completion
                    // paths unregister with false.
                    IconAnimator.registerTarget(444, downloadIndicator, true, "vp.load->show", activity);
                    final UpdateChecker.DownloadApkTask dat = new UpdateChecker.DownloadApkTask(
                            UpdateChecker.downloadUrl, destFile,
                            new DownloadFinishedRunnable(this, destFile),
                            new Runnable() {
                                // Failure callback: it undoes the view swap made above. The task
                                // has already shown its error toast if the activity is alive.
                                @Override
                                public void run() {
                                    try {
                                        if (downloadIndicator != null) {
                                            IconAnimator.registerTarget(444, downloadIndicator, false, "vp.load->show", activity);
                                            downloadIndicator.setVisibility(View.INVISIBLE);
                                        }
                                        if (downloadText != null) {
                                            downloadText.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    catch (Exception e) {
                                        AppLogger.logException(e);
                                    }
                                }
                            }, activity);
                    dat.execute();
                }
                catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        }
    }
}
