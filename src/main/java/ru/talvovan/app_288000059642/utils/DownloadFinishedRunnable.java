/*
 * Success callback for the DownloadApkTask created by DownloadClickListener: if the downloaded
 * file exists, it stops the indicator animation, restores the download text, reveals the final
 * scroll view and makes the final text start installation through an InstallClickListener that
 * reads this runnable's file and listener.
 */
package ru.talvovan.app_288000059642.utils;

import android.view.View;
import android.widget.Toast;

import java.io.File;

class DownloadFinishedRunnable implements Runnable {
    final File apkFile;
    final DownloadClickListener clickListener;

    DownloadFinishedRunnable(DownloadClickListener clickListener,
                                            File destFile) {
        this.clickListener = clickListener;
        this.apkFile = destFile;
    }

    @Override
    public void run() {
        try {
            // Only the file's existence is checked. If the file is missing, a toast is shown and
            // no view is changed.
            if (!apkFile.exists()) {
                Toast.makeText(clickListener.activity, "Не удалось скачать обновление", Toast.LENGTH_LONG).show();
                return;
            }
            if (clickListener.downloadIndicator != null) {
                IconAnimator.registerTarget(444, clickListener.downloadIndicator, false, "vp.load->show", clickListener.activity);
                clickListener.downloadIndicator.setVisibility(View.INVISIBLE);
            }
            if (clickListener.downloadText != null) {
                clickListener.downloadText.setVisibility(View.VISIBLE);
            }
            if (clickListener.finalScroll != null) {
                clickListener.finalScroll.setVisibility(View.VISIBLE);
            }
            if (clickListener.finalText != null) {
                clickListener.finalText.setOnClickListener(new InstallClickListener(this));
            }
        }
        catch (Exception e) {
            AppLogger.logException(e);
        }
    }
}
