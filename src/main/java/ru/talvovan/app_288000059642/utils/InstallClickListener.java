/*
 * Starts installation of the downloaded APK when the final text is tapped. The file is made
 * world-readable, turned into a content URI by SessionManager.getUriForFile and wrapped in an
 * install intent that is launched through BaseActivity.startActivitySafely. Any exception is
 * logged and reported with a short toast.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.network.SessionManager;

class InstallClickListener implements View.OnClickListener {
    final DownloadFinishedRunnable finishedRunnable;

    InstallClickListener(DownloadFinishedRunnable fRunnable) {
        this.finishedRunnable = fRunnable;
    }

    @Override
    public void onClick(View view) {
        try {
            // Passing ownerOnly false grants read permission to everyone, not only to the app's
            // own user.
            finishedRunnable.apkFile.setReadable(true, false);
            Uri contentUri = SessionManager.getUriForFile(finishedRunnable.apkFile, finishedRunnable.clickListener.activity);
            Intent installIntent = new Intent();
            // From Android N the intent uses ACTION_INSTALL_PACKAGE with the bare URI, while older
            // versions use ACTION_VIEW with a MIME type resolved through the content resolver.
            boolean fromFN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
            if (fromFN) {
                installIntent.setAction(Intent.ACTION_INSTALL_PACKAGE);
                installIntent.setData(contentUri);
            }
            else {
                installIntent.setAction(Intent.ACTION_VIEW);
                String mimeType = CameraUtils.resolveMimeType(contentUri, finishedRunnable.clickListener.activity.getContentResolver(), null);
                installIntent.setDataAndType(contentUri, mimeType);
            }
            // The read-grant flag lets the receiving installer open the content URI, and NEW_TASK
            // starts it in a new task.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseActivity activity = finishedRunnable.clickListener.activity;
            if (activity != null) {
                BaseActivity.startActivitySafely(activity, installIntent, "updater:install>" + contentUri);
            }
        }
        catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logErrorWithThrowable("VP", "! exception while installing apk", e);
            Toast.makeText(finishedRunnable.clickListener.activity,
                    "Не удалось установить обновление",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
