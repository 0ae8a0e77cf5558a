package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.bbcode.StringUtils;

/**
 * Local storage of the app: its cache folder and the attachments kept until a message is sent.
 */
public class StorageUtils {

    /**
     * The app's own cache folder (shared through the file provider's cache path), or null without
     * a context.
     */
    public static File getCacheDir() {
        Context context = ApplicationCustom.getAppContext();
        if (context == null)
            return null;
        return context.getCacheDir();
    }

    /**
     * Puts a locally stored attachment file into the attachment store and returns its
     * localbuf:// link for the message text; ImageCache resolves such links. Parts: the store
     * kind (e.g. "MARKS"), element, chat, time stamp and index of the attachment, and its MIME
     * type. Null when the file can't be read.
     */
    public static String buildAttachmentLink(String kind, int elementId, int chatId, int timestamp, int index,
                                             String mimeType, String localUrl) {
        if (StringUtils.isEmpty(localUrl))
            return null;
        String path = localUrl.startsWith("file:") ? Uri.parse(localUrl).getPath() : localUrl;
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return ImageCache.storeWithId(kind, elementId, chatId, timestamp, index, mimeType, out.toByteArray());
        } catch (Exception e) {
            AppLogger.logErrorWithThrowable("STORAGE", "attachment not stored: " + localUrl, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
