/*
 * Connects the app's screens to WebDAV shares. It turns activity and permission results into
 * uploads, builds and runs background tasks that list, upload, download, create, delete, rename,
 * copy and move remote resources, and turns their outcomes into toasts, context menus,
 * notifications and file viewers. Each task does its client call in doInBackground and then posts,
 * through EventBus event 157, either a WebDavResult or its WebDavTaskParams; the params go out
 * when every stored login failed authorization. handleResult accepts both kinds, shows the outcome
 * or asks for credentials, and rebuilds the same task through createTask. Link downloads go to a
 * cached app folder tracked in WebDavDatabase, while the explicit Download item writes a uniquely
 * named copy to the public Downloads folder.
 */
package ru.talvovan.app_288000059642.utils;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.WebDavPublicFilesActivity;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.marks.DownloadedFilesPanel;
import ru.talvovan.app_288000059642.marks.WebdavPanel;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.SessionManager;

/**
 * Утилиты для операций с общими ресурсами WebDAV
 */

public class WebDavUtils {

    /**
     * Filled lazily by getDownloadDir, the only method that assigns it. It stays null as long as
     * creation keeps throwing, so each later call tries again. Once set, the same File is returned
     * even if the folder is later removed, which is why callers still check exists().
     */
    private static File cachedDownloadDir;

    // Возвращает true, если результат относится к выбору файла для загрузки
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data, WebdavPanel modulePanel) {
        // getActivityResultType returns 1 only for RESULT_OK with request code 118, the code
        // openFileBrowser starts its chooser with. Every other combination, including a cancelled
        // pick, returns false at once, so the caller can pass the result to other handlers.
        int what = getActivityResultType(requestCode, resultCode);
        boolean bRet = false;
        if(what <= 0) {
            return false;
        }
        AppLogger.logWarning("WDC", "doOnActivityResult");
        // A single pick arrives in getData(). A multi-select arrives as ClipData instead, so the
        // else branch collects every clip item's URI.
        if(what == 1) {
            ArrayList<Uri> uriList = new ArrayList<>();
            if(data != null && data.getData() != null) {
                try {
                    Uri uri = data.getData();
                    if(uri != null) {
                        uriList.add(uri);
                    }
                } catch (Exception ex) {
                    AppLogger.logException(ex);
                    AppLogger.logError("WEBDAVC", "doOnActivityResult>getData");
                }
            }
            else {
                // This branch is also reached when data itself is null. The getClipData call then
                // throws, the catch logs it, and the list stays empty, which leads to the no-Uri
                // warning below rather than a crash.
                ClipData clipData = null;
                try {
                    if(SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                        clipData = data.getClipData();
                    }
                    if(clipData != null) {
                        for(int i = 0; i < clipData.getItemCount(); i++) {
                            uriList.add(clipData.getItemAt(i).getUri());
                        }
                    }
                } catch (Exception ex) {
                    AppLogger.logException(ex);
                    AppLogger.logError("WEBDAVC", "doOnActivityResult>getClipData");
                }
            }
            // Only the first URI is uploaded, even when several items were selected. With a null
            // panel the pick is logged and consumed without any upload.
            if(uriList.size() > 0) {
                Uri uri = uriList.get(0);
                AppLogger.logWarning("WDC", "doOnActivityResult > " + uri.toString());
                if(modulePanel != null) {
                    modulePanel.uploadFile(uri);
                }
            }
            else {
                AppLogger.logWarning("WDC", "doOnActivityResult ! no Uri");
            }
            // The result counts as handled whenever it was a file pick, including the no-Uri and
            // null-panel cases, so the caller does not pass it on.
            bRet = true;
        }
        return bRet;
    }

    /**
     * Consumes only request code 24, the code checkAttachmentPermission asks with. It re-reads the
     * READ_EXTERNAL_STORAGE state through ContextCompat instead of reading grantResults. When the
     * permission is granted (0 is PackageManager.PERMISSION_GRANTED) it opens the file browser;
     * otherwise it shows a toast. A null activity returns false before the code is looked at.
     * Below Jelly Bean, code 24 is still reported as handled but nothing else happens.
     */
    public static boolean handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults, BaseActivity activity) {
        AppLogger.logInfo("WEBDAVC", "onRequestPermissionsResult");
        boolean bRet = false;
        if(activity == null) {
            return false;
        }
        if (requestCode == 24) {
            AppLogger.logInfo("WEBDAVC", "ownRequestCodeForAttachments ok");
            boolean bSdkOk = SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN);
            bRet = true;
            if (bSdkOk) {
                int p = ContextCompat.checkSelfPermission(DrawableUtils.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                if(p == 0) {
                    openFileBrowser(activity);
                } else {
                    AppLogger.logInfo("WEBDAVC", "onRequestPermissionsResult ! permission attachments denied !");
                    Toast.makeText(activity, "Не удалось выбрать файл - нет прав для чтения с карты", Toast.LENGTH_LONG).show();
                }
            }
        }
        return bRet;
    }

    /**
     * Acts on the first entry of a resolved link. A folder opens in a storage screen, or gets an
     * Open/Copy link menu when anchored. A file opens from the local cache or is downloaded, and
     * an anchored file gets a four-item menu. The method returns false only for a null result or
     * activity. Every other path returns true, error toasts included, so the caller treats the
     * result as handled. pathProvider supplies the key a started download reports back under; it
     * may be null.
     */
    public static boolean showResourceMenu(WebDavResult webdavResult, BaseActivity activity, PathProvider pathProvider) {
        if(webdavResult == null) {
            return false;
        }
        if(activity == null) {
            return false;
        }
        ArrayList<WebDavClient.ResourceInfo> resourceInfoList = webdavResult.resourceList;
        // An empty or null list means the link resolved to nothing usable. This is reported with a
        // toast and still counts as handled.
        if (resourceInfoList == null || resourceInfoList.size() == 0) {
            Toast.makeText(activity, "Не удалось получить информацию об общем ресурсе", Toast.LENGTH_LONG).show();
            return true;
        }
        // GetUrlInfoFromClickTask stores exactly one entry, the first one the server returned, so
        // index 0 is the resource the link points to.
        WebDavClient.ResourceInfo resource = resourceInfoList.get(0);
        if(resource.isDirectory()) {
            // Without an anchor the folder opens at once. A URL that
            // PublicFileStorage.parseFileUrl maps to a known storage opens in that storage. Any
            // other URL starts WebDavPublicFilesActivity with the link and the root index it was
            // resolved against.
            if(!webdavResult.isAnchored) {
                PublicFileStorage.FileLocation location = PublicFileStorage.parseFileUrl(webdavResult.path);
                if (location != null && null != location.getStorage()) {
                    BaseActivity.openPublicStorage(
                            activity,
                            location.getStorage(),
                            location.getType(),
                            location.getUrl(),
                            location.getRelativePath()
                    );
                } else {
                    Intent intent = new Intent(activity, WebDavPublicFilesActivity.class);
                    BundleUtils.putString(intent, "WEBDAV_PUBLIC_FILES_START_URL", webdavResult.path);
                    BundleUtils.putInt(intent, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", webdavResult.dirIndex);
                    BaseActivity.startActivitySafely(activity, intent, "wdc:open_dir_link");
                }
                return true;
            }
            if (null == webdavResult.anchorView) { // меню не к чему привязать
                return true;
            }
            // Anchored folders get a two-item menu. The Open item repeats the unanchored branch
            // above, but parses the path only when it is clicked.
            ArrayList<ContextMenus.MenuEntry> menuItems = new ArrayList<>();
            {
                menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty", "Открыть", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PublicFileStorage.FileLocation location = PublicFileStorage.parseFileUrl(webdavResult.path);
                        if (location != null && null != location.getStorage()) {
                            BaseActivity.openPublicStorage(
                                    activity,
                                    location.getStorage(),
                                    location.getType(),
                                    location.getUrl(),
                                    location.getRelativePath()
                            );
                        } else {
                            Intent intent = new Intent(activity, WebDavPublicFilesActivity.class);
                            BundleUtils.putString(intent, "WEBDAV_PUBLIC_FILES_START_URL", webdavResult.path);
                            BundleUtils.putInt(intent, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", webdavResult.dirIndex);
                            BaseActivity.startActivitySafely(activity, intent, "wdc:open_dir_link");
                        }
                    }
                }));
                menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_copy_html", "Копировать ссылку", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // copyToClipboard reports failure as a negative value, so zero and above
                        // count as success. The three copy-link items in this file use the same
                        // test and differ only in the clip label and message.
                        int result = StringUtils.copyToClipboard(activity, webdavResult.path, "webdav_folder_link");
                        boolean bOk = result >= 0;
                        String sText = bOk ? "Ссылка на папку скопирована в буфер обмена" : "Не удалось скопировать ссылку в буфер обмена";
                        Toast.makeText(activity, sText, Toast.LENGTH_LONG).show();
                    }
                }));
            }
            // The touch point is passed as the attach coordinates, but the positioner below places
            // the menu at the anchor coordinates stored in the result. Those values are captured
            // into finals so the anonymous classes can read them after this method returns.
            Point point = activity.getTouchPoint();
            final int x = point.x;
            final int y = point.y;
            final int anchorX = webdavResult.anchorX;
            final int anchorY = webdavResult.anchorY;
            ContextMenus.showMenuPositioned(menuItems, activity, webdavResult.anchorView, x, y, 0, 0, false, new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The listener fires on any dismissal of the popup, whether an item was chosen
                    // or the menu was closed.
                    EventBus.post(184);
                }
            }, new ContextMenus.MenuPositioner() {
                @Override
                public ContextMenus.MenuLocation position(View view, int attachedAtX, int attachedAtY, int screenWidth, int screenHeight) {

                    // Keeps the menu on screen. Each coordinate keeps the anchor value unless
                    // adding the extent passed as attachedAtX or attachedAtY would cross that
                    // edge, in which case the menu is pulled back to end at the edge. Example:
                    // anchorX 900, attachedAtX 300, screenWidth 1080 gives 1200 > 1080, so x
                    // becomes 1080 - 300 = 780. With anchorY 400, attachedAtY 500 and screenHeight
                    // 1920, 900 fits, so y stays 400.
                    final int attachedLeft = anchorX;
                    final int attachedTop = anchorY;
                    int x = attachedLeft;
                    if (attachedLeft + attachedAtX > screenWidth) {
                        x = screenWidth - attachedAtX;
                    }
                    int y = attachedTop;
                    if (attachedTop + attachedAtY > screenHeight) {
                        y = screenHeight - attachedAtY;
                    }

                    ContextMenus.MenuLocation location = new ContextMenus.MenuLocation();
                    location.gravity = 0;
                    location.offsetX = x;
                    location.offsetY = y;
                    return location;
                }
            });
            return true;
        }
        // A file with an anchor view has its open logic wrapped in a listener. It can then run
        // right away for unanchored results, or later from the menu's Open item.
        if (null != webdavResult.anchorView) {
            View.OnClickListener openListListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sFile = WebDavUtils.getDisplayName(resource);
                    if (null == sFile) {
                        Toast.makeText(activity, "Ошибка при определении имени файла", Toast.LENGTH_LONG).show();
                        AppLogger.logError("WEBDAVC", String.format("getDisplayNameForResource error for res %s", resource.getHref()));
                        return;
                    }
                    // The cache lookup uses display name, href and last-modified stamp. Non-silent
                    // downloads, such as the one this listener starts, call
                    // WebDavDatabase.saveFileRecord with href, prefix and last-modified stamp when
                    // they succeed; the silent Download item never does. A null FileInfo means the
                    // lookup itself failed, not that the file is absent.
                    WebDavDatabase.FileInfo fileInfo = WebDavDatabase.queryFileInfo(sFile, resource.getHref(), resource.getLastModified());
                    if (null == fileInfo) {
                        Toast.makeText(activity, "Ошибка при проверке файла", Toast.LENGTH_LONG).show();
                        AppLogger.logError("WEBDAVC", String.format("needToReplaceDownloadedFile error for file=\"%s\" res=\"%s\"", sFile, resource.getHref()));
                        return;
                    }
                    File downloadDir = getDownloadDir();
                    if (null == downloadDir || !downloadDir.exists()) {
                        Toast.makeText(activity, "Не найден путь для хранения ресурса", Toast.LENGTH_LONG).show();
                        AppLogger.logError("WEBDAVC", "no WebDavDownloadDir");
                        return;
                    }
                    // уже скачанный и неизмененный файл открывается сразу
                    if (fileInfo.exists && !fileInfo.changed) {
                        // The stored file name is joined to the cache folder from getDownloadDir.
                        // The viewer gets read permission on the content URI that
                        // CameraUtils.getFileUri builds.
                        File downloadFile = new File(downloadDir, fileInfo.fileName);
                        Intent intent = new Intent(Intent.ACTION_VIEW, CameraUtils.getFileUri(downloadFile));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        BaseActivity.startActivitySafely(activity, intent, "wdc:open_downloaded_file");
                        return;
                    }
                    // A size of 0 is read as unknown, so a remote file that really is empty cannot
                    // be fetched this way either.
                    long fileSize = resource.getSize();
                    if (0 == fileSize) {
                        Toast.makeText(activity, "Ошибка при получении размера ресурса", Toast.LENGTH_LONG).show();
                        AppLogger.logError("WEBDAVC", String.format("unknown size of res %s", resource.toString()));
                        return;
                    }
                    long freeSpace = SessionManager.getFileFreeBytes(downloadDir);
                    // Zero free bytes is likewise read as a failed measurement of the folder, not
                    // as a full disk.
                    if (0 == freeSpace) {
                        Toast.makeText(activity, "Ошибка при определении свободного места", Toast.LENGTH_LONG).show();
                        AppLogger.logError("WEBDAVC", String.format("unknown size of res %s", downloadDir.toString()));
                        return;
                    }
                    // Equal sizes are refused as well. With 10000 free bytes and a 10000-byte
                    // file, 10000 <= 10000 holds and the download is rejected, so at least one
                    // spare byte is required.
                    if (freeSpace <= fileSize) {
                        Toast.makeText(activity, "Недостаточно места для сохранения ресурса", Toast.LENGTH_LONG).show();
                        return;
                    }
                    File downloadFile = new File(downloadDir, fileInfo.fileName);
                    // fileInfo.fileName comes from the database. The canonical-path check rejects
                    // a name such as ../x, which would put the file outside the cache folder,
                    // before anything is written.
                    if (!isInsideDir(downloadDir, downloadFile)) {
                        Toast.makeText(activity, "Не удалось опрелить имя ресурса", Toast.LENGTH_LONG).show();
                        AppLogger.logError("WEBDAVC", String.format("invalid file name for res %s", resource.getHref()));
                        return;
                    }
                    // The provider's path becomes the download's rootPath. DownloadFileTask uses
                    // it as its JobWorker key and copies it into the result's notificationText.
                    // handleResult supplies the activity's task tag here, so the finished download
                    // passes that activity's isOwnTaskTag check.
                    String parentPath = null;
                    if(null != pathProvider) {
                        parentPath = pathProvider.getPath();
                    }
                    WebDavUtils.startDownload(resource, downloadFile, fileInfo.prefix, webdavResult.dirIndex, sFile, parentPath, false);
                }
            };
            // Unanchored results run the open logic directly. The listener never reads its View
            // argument, so passing null is acceptable.
            if(!webdavResult.isAnchored) {
                openListListener.onClick(null);
                return true;
            }
            ArrayList<ContextMenus.MenuEntry> menuItems = new ArrayList<>();
            {
                menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty", "Открыть", openListListener));
                menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_copy_html", "Копировать ссылку", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int result = StringUtils.copyToClipboard(activity, webdavResult.path, "webdav_file_link");
                        boolean bOk = result >= 0;
                        String sText = bOk ? "Ссылка на файл скопирована в буфер обмена" : "Не удалось скопировать ссылку в буфер обмена";
                        Toast.makeText(activity, sText, Toast.LENGTH_LONG).show();
                    }
                }));
                menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty", "Скачать", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The Download item requires exactly one non-null resource. Otherwise it
                        // shows the same nothing-to-download toast and starts nothing.
                        ArrayList<WebDavClient.ResourceInfo> resourceList = webdavResult.resourceList;
                        if (resourceList == null || resourceList.size() != 1) {
                            Toast.makeText(activity, "Нет ресурсов для скачивания", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if(null == webdavResult.resourceList.get(0)) {
                            Toast.makeText(activity, "Нет ресурсов для скачивания", Toast.LENGTH_LONG).show();
                            return;
                        }
                        String sFile = WebDavUtils.getDisplayName(resource);
                        // Unlike the open path, this copy goes to the public Downloads folder, in
                        // a subfolder named after GroupSeeder.getDisplayBrand(), and not to the
                        // app's cache folder.
                        File downloadPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + GroupSeeder.getDisplayBrand() + File.separator);
                        if (!downloadPath.exists()) {
                            // mkdirs reports failure only through its return value, which is
                            // ignored. Existence is therefore checked a second time before going
                            // on.
                            downloadPath.mkdirs();
                        }
                        if (!downloadPath.exists()) {
                            Toast.makeText(activity, "Не найден путь для сохранения ресурса", Toast.LENGTH_LONG).show();
                            AppLogger.logError("WEBDAVC", "no download dir");
                            return;
                        }
                        // An existing file is never overwritten: getUniqueFileName picks a
                        // Копия-prefixed name instead. A null or empty outcome stops the download
                        // with a naming toast.
                        String dstFileName = WebDavUtils.getUniqueFileName(downloadPath, sFile);
                        if(null == dstFileName  || dstFileName.length() == 0) {
                            Toast.makeText(activity, "Не удалось опрелить имя ресурса", Toast.LENGTH_LONG).show();
                            return;
                        }
                        long fileSize = resource.getSize();
                        if (0 == fileSize) {
                            Toast.makeText(activity, "Ошибка при получении размера ресурса", Toast.LENGTH_LONG).show();
                            AppLogger.logError("WEBDAVC", String.format("unknown size of res %s", resource.toString()));
                            return;
                        }
                        long freeSpace = SessionManager.getFileFreeBytes(downloadPath);
                        if (0 == freeSpace) {
                            Toast.makeText(activity, "Ошибка при определении свободного места", Toast.LENGTH_LONG).show();
                            AppLogger.logError("WEBDAVC", String.format("unknown size of res %s", downloadPath.toString()));
                            return;
                        }
                        if (freeSpace <= fileSize) {
                            Toast.makeText(activity, "Недостаточно места для сохранения ресурса", Toast.LENGTH_LONG).show();
                            return;
                        }
                        File webDavToDownloadFile = new File(downloadPath, dstFileName);
                        if (!isInsideDir(downloadPath, webDavToDownloadFile)) {
                            Toast.makeText(activity, "Не удалось опрелить имя ресурса", Toast.LENGTH_LONG).show();
                            AppLogger.logError("WEBDAVC", String.format("invalid file name for res %s", resource.getHref()));
                            return;
                        }
                        String parentPath = null;
                        if(null != pathProvider) {
                            parentPath = pathProvider.getPath();
                        }
                        // An empty prefix and silent set to true mean the finished download skips
                        // saveFileRecord, so this public copy is not tracked in WebDavDatabase.
                        // Its completion event also carries 1 as the silent flag.
                        WebDavUtils.startDownload(resource, webDavToDownloadFile, "", webdavResult.dirIndex, sFile, parentPath, true);
                    }
                }));
                menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_open", "Открыть папку", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String realUrl = webdavResult.path;
                        PathUtils.FilePath path = new PathUtils.FilePath();
                        path.setPath(realUrl);
                        LinkClickHandler.openUrl(path.joinWith(path), activity, null, -1, -1, false);
                    }
                }));
            }
            Point point = activity.getTouchPoint();
            final int x = point.x;
            final int y = point.y;
            final int anchorX = webdavResult.anchorX;
            final int anchorY = webdavResult.anchorY;
            // Same dismiss event and the same edge clamping as the folder menu above, applied to
            // the four file items.
            ContextMenus.showMenuPositioned(menuItems, activity, webdavResult.anchorView, x, y, 0, 0, false, new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    EventBus.post(184);
                }
            }, new ContextMenus.MenuPositioner() {
                @Override
                public ContextMenus.MenuLocation position(View view, int attachedAtX, int attachedAtY, int screenWidth, int screenHeight) {

                    final int attachedLeft = anchorX;
                    final int attachedTop = anchorY;
                    int x = attachedLeft;
                    if (attachedLeft + attachedAtX > screenWidth) {
                        x = screenWidth - attachedAtX;
                    }
                    int y = attachedTop;
                    if (attachedTop + attachedAtY > screenHeight) {
                        y = screenHeight - attachedAtY;
                    }

                    ContextMenus.MenuLocation location = new ContextMenus.MenuLocation();
                    location.gravity = 0;
                    location.offsetX = x;
                    location.offsetY = y;
                    return location;
                }
            });

            return true;
        }
        // без якоря файл открывается или скачивается сразу
        String sFile = WebDavUtils.getDisplayName(resource);
        if (null == sFile) {
            Toast.makeText(activity, "Ошибка при определении имени файла", Toast.LENGTH_LONG).show();
            AppLogger.logError("WEBDAVC", String.format("getDisplayNameForResource error for res %s", resource.getHref()));
            return true;
        }
        // This block repeats openListListener step by step for results with no anchor view at all,
        // except that each failure returns true instead of returning from onClick. A change to the
        // cache-or-download rules has to be made in both places.
        WebDavDatabase.FileInfo fileInfo = WebDavDatabase.queryFileInfo(sFile, resource.getHref(), resource.getLastModified());
        if (null == fileInfo) {
            Toast.makeText(activity, "Ошибка при проверке файла", Toast.LENGTH_LONG).show();
            AppLogger.logError("WEBDAVC", String.format("needToReplaceDownloadedFile error for file=\"%s\" res=\"%s\"", sFile, resource.getHref()));
            return true;
        }
        File downloadDir = getDownloadDir();
        if (null == downloadDir || !downloadDir.exists()) {
            Toast.makeText(activity, "Не найден путь для хранения ресурса", Toast.LENGTH_LONG).show();
            AppLogger.logError("WEBDAVC", "no WebDavDownloadDir");
            return true;
        }
        if (fileInfo.exists && !fileInfo.changed) {
            File downloadFile = new File(downloadDir, fileInfo.fileName);
            Intent intent = new Intent(Intent.ACTION_VIEW, CameraUtils.getFileUri(downloadFile));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            BaseActivity.startActivitySafely(activity, intent, "wdc:open_downloaded_file");
            return true;
        }
        long fileSize = resource.getSize();
        if (0 == fileSize) {
            Toast.makeText(activity, "Ошибка при получении размера ресурса", Toast.LENGTH_LONG).show();
            AppLogger.logError("WEBDAVC", String.format("unknown size of res %s", resource.toString()));
            return true;
        }
        long freeSpace = SessionManager.getFileFreeBytes(downloadDir);
        if (0 == freeSpace) {
            Toast.makeText(activity, "Ошибка при определении свободного места", Toast.LENGTH_LONG).show();
            AppLogger.logError("WEBDAVC", String.format("unknown size of res %s", downloadDir.toString()));
            return true;
        }
        if (freeSpace <= fileSize) {
            Toast.makeText(activity, "Недостаточно места для сохранения ресурса", Toast.LENGTH_LONG).show();
            return true;
        }
        File downloadFile = new File(downloadDir, fileInfo.fileName);
        if (!isInsideDir(downloadDir, downloadFile)) {
            Toast.makeText(activity, "Не удалось опрелить имя ресурса", Toast.LENGTH_LONG).show();
            AppLogger.logError("WEBDAVC", String.format("invalid file name for res %s", resource.getHref()));
            return true;
        }
        String parentPath = null;
        if(null != pathProvider) {
            parentPath = pathProvider.getPath();
        }
        // The same non-silent cache download as in the listener, keyed by the provider's path and
        // recorded in WebDavDatabase on success.
        WebDavUtils.startDownload(resource, downloadFile, fileInfo.prefix, webdavResult.dirIndex, sFile, parentPath, false);
        return true;
    }

    /**
     * Shows the outcome of a finished download. resourceTitle holds the notification tag of the
     * DownloadFileTask, so its notification is removed first. An existing local file is either
     * announced with a toast or opened through a chooser with read permission granted, depending
     * on isChooseAppEnabled. A null or missing file gives the save-failed toast. Only null
     * arguments return false.
     */
    public static boolean openDownloadedResult(WebDavResult webdavResult, BaseActivity activity, boolean isChooseAppEnabled) {
        if(webdavResult == null) {
            return false;
        }
        if(activity == null) {
            return false;
        }
        AppNotificationManager.cancelNotificationByTag(webdavResult.resourceTitle);
        if(null != webdavResult.localFile && webdavResult.localFile.exists()) {
            if(!isChooseAppEnabled) {
                String sText = "Загрузка файла завершена";
                Toast.makeText(activity, sText, Toast.LENGTH_LONG).show();
                return true;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, CameraUtils.getFileUri(webdavResult.localFile));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            BaseActivity.startActivitySafely(activity, Intent.createChooser(intent, "Открыть с помощью"), "wdc:open_downloaded_file");
            return true;
        }
        String sText = "Не удалось сохранить файл на устройство";
        Toast.makeText(activity, sText, Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Asks only for READ_EXTERNAL_STORAGE. handlePermissionsResult acts on the reply only when
     * requestCode is 24, the value checkAttachmentPermission uses.
     */
    public static void requestStoragePermission(int requestCode, BaseActivity activity) {
        ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, requestCode);
    }

    /**
     * Starting point for picking a file to upload. If the read permission is already granted, the
     * chooser opens at once. If not, permission is requested with code 24, and
     * handlePermissionsResult opens the chooser after the reply. Below Jelly Bean nothing happens
     * at all.
     */
    public static void checkAttachmentPermission(BaseActivity activity) {
        if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            int p = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if( p != 0) {
                AppLogger.logInfo("WEBDAVC", "need get permissions attachment");
                requestStoragePermission(24, activity);
                return;
            }
            openFileBrowser(activity);
        }
    }

    /**
     * Always builds the client from root 0. The tasks below call this for their main attempt, so
     * each operation first goes through root 0's login and password before any fallback login is
     * tried.
     */
    public static WebDavClient getWebDavClient() {
        return getWebDavClientByIndex(0);
    }

    /**
     * Builds a client from the root stored at indexFrom, with that root's path, login and
     * password. It returns null when no root exists there or when construction throws; the
     * exception is logged.
     */
    public static WebDavClient getWebDavClientByIndex(int indexFrom) {
        try {
            PublicFileStorage.StorageRoot webDavSetting = PublicFileStorage.getWebdavRootAt(indexFrom);
            if(null == webDavSetting) {
                return null;
            }
            return new WebDavClient(webDavSetting.getRootPath(), webDavSetting.getLogin(), webDavSetting.getPassword());
        } catch (Exception ex) {
            AppLogger.logException(ex);
            AppLogger.logErrorWithThrowable("WEBDAVC", "getWebDavClient failed", ex);
        }
        return null;
    }

    /**
     * A null rootPath returns null without an attempt. A null login or password is replaced with
     * an empty string through StringUtils.valueOrDefault. The fallback loops use this with the
     * current client's root URL and each custom setting's credentials.
     */
    public static WebDavClient createWebDavClient(final String rootPath, final String login, final String password) {
        if(rootPath == null) {
            return null;
        }
        try {
            return new WebDavClient(rootPath, StringUtils.valueOrDefault(login, ""), StringUtils.valueOrDefault(password, ""));
        } catch (Exception ex) {
            AppLogger.logException(ex);
            AppLogger.logErrorWithThrowable("WEBDAVC", "getWebDavClient failed", ex);
        }
        return null;
    }

    /**
     * Returns the name field of the ResourceInfo, or null for a null argument. The catch turns any
     * failure while reading the field into null, which callers report as a naming error.
     */
    public static String getDisplayName(WebDavClient.ResourceInfo info) {
        if(null == info) {
            return null;
        }
        String sDisplayName = null;
        try {
            sDisplayName = info.name;
        }
        catch (Exception ex) {
            sDisplayName = null;
        }
        return sDisplayName;
    }

    public static String getFileNameFromUri(Uri uri) {
        String result = null;
        try {
            if (uri.getScheme().equals("content")) {
                Cursor cursor = ApplicationCustom.getAppContext().getContentResolver().query(uri, null, null, null, null);
                if(cursor != null) {
                    try {
                        if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                            result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        }
                    } finally {
                        // The finally block closes the cursor even when reading the column throws,
                        // so the provider's cursor is released on every path.
                        cursor.close();
                    }
                }
            }
            if (result == null) {
                result = uri.getPath();
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        }
        catch (Exception ex) {
            AppLogger.logException(ex);
            String sUri = "(null)";
            if(uri != null) {
                sUri = uri.toString();
            }
            AppLogger.logError("WEBDAVC", String.format("getFileNameFromUri>%s", sUri));
        }
        return result;
    }

    /**
     * Rebuilds a task from the params a task posted after every stored login failed authorization.
     * Each case reverses the field mapping in that task's constructor. For downloads, titleText is
     * the prefix, localName the last-modified stamp and url the display name; for uploads, url is
     * the file name and mimeType the title text. topContext becomes the tag the new task reports
     * with. A null argument or an operation type with no case gives null, which handleResult
     * skips.
     */
    public static BaseAsyncTask createTask(WebDavUtils.WebDavTaskParams task, String topContext) {
        if(null == task) {
            return null;
        }
        switch(task.operationType) {
            case 0: {
                // The tag travels as titleText, as in executeGetDirInfo.
                WebDavUtils.GetUrlInfoFromClickTask clickTask = new WebDavUtils.GetUrlInfoFromClickTask(task.path, task.index, task.view, task.anchorX, task.anchorY, task.isShown);
                clickTask.titleText = topContext;
                return clickTask;
            }
            case 1:
                // GetDirInfoTask params get their index only in onPostExecute, just before
                // posting. The index passed here is therefore the root the failed run stopped at.
                return new WebDavUtils.GetDirInfoTask(task.path, task.name, task.index, topContext);
            case 3:
                return new WebDavUtils.UploadFileTask(task.path, task.uri, task.index, task.url, task.mimeType, topContext);
            case 4:
                return new WebDavUtils.CreateDirectoryTask(task.path, task.index, topContext);
            case 5:
                return new WebDavUtils.DownloadFileTask(task.path, task.localFile, task.index, task.titleText, task.localName, task.url, topContext, task.isSilent);
            case 6:
                return new WebDavUtils.GetMultiDirInfoTask(task.paths, task.index, topContext);
            case 7:
                // For delete, params.mimeType and isPending feed back into the constructor's
                // mimeType and isFlag, so the retried task holds the same JobWorker key fallback.
                return new WebDavUtils.DeleteResourceTask(task.path, task.index, task.mimeType, task.isPending, topContext);
            case 8:
                return new WebDavUtils.RenameResourceTask(task.path, task.destPath, task.index, topContext);
            case 9:
                return new WebDavUtils.CopyResourceTask(task.path, task.destPath, task.index, topContext);
            case 10:
                return new WebDavUtils.MoveResourceTask(task.path, task.destPath, task.index, topContext);
            default:
                return null;
        }
    }

    /**
     * Returns 1 for a successful file pick, meaning RESULT_OK with request code 118 from
     * openFileBrowser. It returns -1 for every other case, including a cancelled or failed pick of
     * the same request.
     */
    public static int getActivityResultType(int requestCode, int resultCode) {
        if (resultCode != Activity.RESULT_OK) {
            return -1;
        }
        if (requestCode == 118) {
            return 1;
        }
        return -1;
    }

    /**
     * Starts resolving a link without a root index; the task tries every root anyway.
     * notificationContent becomes its JobWorker key and the tag that handleResult checks.
     */
    public static void executeGetUrlInfo(String sUrl, String notificationContent, View contextMenuView, int pointX, int pointY, boolean showMenu) {
        GetUrlInfoFromClickTask task = new GetUrlInfoFromClickTask(sUrl, notificationContent, contextMenuView, pointX, pointY, showMenu);
        task.execute();
    }

    /**
     * legacyIndex only seeds dirIndex and the params copy. doInBackground overwrites dirIndex with
     * whichever root answers, so the final result reports the root actually used.
     */
    public static void executeGetDirInfo(String sUrl, int legacyIndex, String notificationContent, View contextMenuView, int pointX, int pointY, boolean showMenu) {
        GetUrlInfoFromClickTask task = new GetUrlInfoFromClickTask(sUrl, legacyIndex, contextMenuView, pointX, pointY, showMenu);
        task.titleText = notificationContent;
        task.execute();
    }

    /**
     * Returns the app-specific external Downloads/webdav folder, creating it on first use and
     * caching the File. Callers still check exists(), because mkdirs may fail quietly and the
     * cached File is returned anyway.
     */
    public static File getDownloadDir() {
        if (cachedDownloadDir == null) {
            Context context = ApplicationCustom.getAppContext();
            try {
                File rootFile = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File webdavDownloadDir = new File(rootFile, "webdav");
                if(!webdavDownloadDir.exists()) {
                    webdavDownloadDir.mkdirs();
                }
                cachedDownloadDir = webdavDownloadDir;
            } catch (Exception ex) {
                AppLogger.logException(ex);
                AppLogger.logError("WEBDAVC", "getWebDavDownloadDir");
            }
        }
        return cachedDownloadDir;
    }

    /**
     * Turns a task result code into a user message. Codes with no case fall through to the generic
     * text with the number appended. These include -2 (used when the server sent its own text) and
     * the -20 to -24 codes of delete, rename, copy and move; for example -22 gives the generic
     * message ending in код -22. handleResult calls this only when the result carries no errorText
     * of its own.
     */
    public static String getErrorText(int resultCode) {

        String sRet;

        switch(resultCode) {

            case -19:
                sRet = "Нет стартовой папки";
                break;

            case -18:
                sRet = "Не заданы пути к папке";
                break;

            case -17:
                sRet = "Ошибка при скачивании файла";
                break;

            case -16:
                sRet = "Не удалось получить данные файла для скачивания";
                break;

            case -15:
                sRet = "Неправильный путь к файлу для скачивания";
                break;

            case -14:
                sRet = "Не задан путь к ресурсу для скачивания";
                break;

            case -13:
                sRet = "Не удалось создать папку в общих ресурсах";
                break;

            case -12:
                sRet = "Не удалось загрузить файл в общие ресурсы";
                break;

            case -11:
                sRet = "Ошибка - не удалось подготовить данные из файла для загрузки";
                break;

            case -10:
                sRet = "Ошибка - не удалось получить данные из файла для загрузки";
                break;

            case -9:
                sRet = "Ошибка - не определен тип файла для загрузки";
                break;

            case -8:
                sRet = "Ошибка - не выбран файл для загрузки";
                break;

            case -7:
                sRet = "Ошибка - ресурс не является папкой";
                break;

            case -6:
                sRet = "Не удалось получить информацию о ресурсе";
                break;

            case -5:
                sRet = "Ошибка получения информации о ресурсе";
                break;

            case -4:
                sRet = "Ошибка авторизации общих ресурсов";
                break;

            case -3:
                sRet = "Неправильная ссылка на общие ресурсы";
                break;

            case -1:
                sRet = "Нет информации по общим файлам";
                break;

            default:
                sRet = String.format("Ошибка работы с общими ресурсами - код %d", resultCode);
                break;
        }

        return sRet;
    }

    /**
     * Opens a system chooser over ACTION_GET_CONTENT for any openable MIME type, using request
     * code 118, so the pick returns through handleActivityResult. If the chooser cannot be
     * started, the failure is logged and a toast is shown.
     */
    private static void openFileBrowser(BaseActivity activity) {
        if(activity == null) {
            return;
        }
        AppLogger.logInfo("WEBDAVC", "before openFileBrowser");
        Intent l_v_Intent = new Intent(Intent.ACTION_GET_CONTENT);
        l_v_Intent.addCategory(Intent.CATEGORY_OPENABLE);
        l_v_Intent.setType("*/*");
        boolean bOk = BaseActivity.startActivityForResultSafely(activity, Intent.createChooser(l_v_Intent, "Выбрать файл"), 118, "webdav:openFileBrowser_act");
        if(!bOk) {
            AppLogger.logWarning("WEBDAVC", "webdav:openFileBrowser_act dialog failed!");
            Toast.makeText(activity, "Не удалось открыть диалог для выбора файла", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links, and requires the file to lie
     * strictly below dir. A separator is appended first, so /data/webdav2/x does not pass for
     * /data/webdav, and dir itself fails too. For dir /data/webdav and name ../x the canonical
     * file is /data/x, so the result is false. An IOException during canonicalization counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException ex) {
            AppLogger.logException(ex);
            return false;
        }
    }

    /**
     * Returns fileName unchanged if no such file exists. Otherwise it tries Копия <name>, and then
     * Копия (n) <name> counting n up from 1. With report.pdf and Копия report.pdf both present,
     * the result is Копия (1) report.pdf. The do/while(false) exists only so that break can skip
     * the later tries. The numbered loop has no upper bound and stops at the first free name.
     */
    public static String getUniqueFileName(File localPath, String fileName) {
        String sRet = fileName;
        do {
            File file = new File(localPath, fileName);
            if (!file.exists()) {
                break;
            }
            fileName = String.format("Копия %s", sRet);
            file = new File(localPath, fileName);
            if (!file.exists()) {
                sRet = fileName;
                break;
            }
            int nNum = 1;
            while (true) {
                fileName = String.format("Копия (%d) %s", nNum, sRet);
                file = new File(localPath, fileName);

                if (!file.exists()) {
                    sRet = fileName;
                    break;
                }

                ++nNum;
            }
        } while(false);
        return sRet;
    }

    /**
     * Central handler for task outcomes. It takes only a WebDavResult or a WebDavTaskParams whose
     * tag (notificationText or notifyId) passes the activity's isOwnTaskTag check, and returns
     * false for anything else. Params mean a task used up the stored logins, so a credentials
     * dialog is shown and the task is rebuilt under the activity's tag. A failed result gets an
     * Open/Copy link menu when anchored, or an error toast. A successful link lookup (type 0) goes
     * to showResourceMenu and a finished download (type 5) to openDownloadedResult.
     */
    public static boolean handleResult(Object obj, BaseActivity activity, int code) {
        if(activity == null) {
            return false;
        }
        if((obj == null) || (!(obj instanceof WebDavResult) && !(obj instanceof WebDavTaskParams))) {
            return false;
        }
        boolean bIsParams = obj instanceof WebDavTaskParams;
        String sTag = bIsParams ? ((WebDavTaskParams) obj).notifyId : ((WebDavResult) obj).notificationText;
        // Objects whose tag the activity does not recognise return false untouched, so the caller
        // can offer them elsewhere.
        if(!activity.isOwnTaskTag(sTag)) {
            return false;
        }
        // ошибка авторизации: запросить учетные данные и перезапустить задачу
        if(bIsParams) {
            final WebDavTaskParams webdavParams = (WebDavTaskParams) obj;
            CredentialsDialog.showDialog(activity, new CredentialsDialog.CredentialsCallback() {
                @Override
                public void onCredentialsResult(int result, String login, String password)
                {
                    // A result of 0 is read as confirmation. An empty login or password drops the
                    // retry without any message. The fallback loops read only login and password
                    // from custom settings and pair them with the current client's root URL, so
                    // the empty root path given here does not affect them.
                    if(result == 0 && !StringUtils.isNullOrEmpty(login) && !StringUtils.isNullOrEmpty(password)) {
                        PublicFileStorage.addCustomSetting(new PublicFileStorage.StorageRoot("", "webdav", login, password));
                        BaseAsyncTask task = WebDavUtils.createTask(webdavParams, activity.getTaskTag());
                        if(null != task) {
                            task.execute();
                        }
                    }
                }
            });
            return true;
        }

        WebDavResult webDavResult = (WebDavResult) obj;
        int resultCode = webDavResult.resultCode;
        if(resultCode != 0) {
            // A failed lookup from an anchored click still offers the raw link, to open through
            // LinkClickHandler or to copy, in place of an error toast.
            if (webDavResult.isAnchored && null != webDavResult.anchorView) {
                ArrayList<ContextMenus.MenuEntry> menuItems = new ArrayList<>();
                {
                    menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty", "Открыть", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LinkClickHandler.openUrl(webDavResult.path, activity, null, -1, -1, false);
                        }
                    }));
                    menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_copy_html", "Копировать ссылку", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            int result = StringUtils.copyToClipboard(activity, webDavResult.path, "wrong_webdav_url");
                            boolean bOk = result >= 0;
                            String sText = bOk ? "Ссылка скопирована в буфер обмена" : "Не удалось скопировать ссылку в буфер обмена";

                            Toast.makeText(activity, sText, Toast.LENGTH_LONG).show();
                        }
                    }));
                }
                Point point = activity.getTouchPoint();
                final int x = point.x;
                final int y = point.y;
                final int anchorX = webDavResult.anchorX;
                final int anchorY = webDavResult.anchorY;
                ContextMenus.showMenuPositioned(menuItems, activity, webDavResult.anchorView, x, y, 0, 0, false, new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        EventBus.post(184);
                    }
                }, new ContextMenus.MenuPositioner() {
                    @Override
                    public ContextMenus.MenuLocation position(View view, int attachedAtX, int attachedAtY, int screenWidth, int screenHeight) {

                        final int attachedLeft = anchorX;
                        final int attachedTop = anchorY;
                        int x = attachedLeft;
                        if (attachedLeft + attachedAtX > screenWidth) {
                            x = screenWidth - attachedAtX;
                        }
                        int y = attachedTop;
                        if (attachedTop + attachedAtY > screenHeight) {
                            y = screenHeight - attachedAtY;
                        }

                        ContextMenus.MenuLocation location = new ContextMenus.MenuLocation();
                        location.gravity = 0;
                        location.offsetX = x;
                        location.offsetY = y;
                        return location;
                    }
                });

                return true;
            }
            // The server's own message, stored by the task with code -2, takes priority over the
            // generic text for the code.
            String errorText = webDavResult.errorText;
            if(null == errorText) {
                errorText = getErrorText(resultCode);
            }
            AppLogger.logError("WEBDAVC", String.format("operation error: code=%d text=\"%s\" url=\"%s\"", webDavResult.resultCode, errorText, StringUtils.valueOrDefault(webDavResult.path, "(null)")));
            Toast.makeText(activity, errorText, Toast.LENGTH_LONG).show();
        }
        else {
            // Successful results of any type other than 0 and 5, such as uploads, deletes or
            // folder listings, are not handled here and fall through to return false.
            if(webDavResult.type == 0) {
                return showResourceMenu(webDavResult, activity, new PathProvider() {
                    @Override
                    public String getPath() {
                        return activity.getTaskTag();
                    }
                });
            }
            if(webDavResult.type == 5) {
                // A code of 0 turns on the open-with chooser. Any other code only shows a
                // completion toast for an existing file.
                return openDownloadedResult(webDavResult, activity, code == 0);
            }
        }
        return false;
    }

    /**
     * Builds and runs a DownloadFileTask from the resource's href and last-modified stamp. Nothing
     * happens when resource or file is null. The index becomes the task's root index, which is
     * used for getRemoteBaseUrl and kept in the retry params.
     */
    public static void startDownload(WebDavClient.ResourceInfo resource, File file, String prefix, int oneBasedIndex, String sFile, String rootPath, boolean silent) {
        if(null != resource && null != file) {
            WebDavUtils.DownloadFileTask task = new WebDavUtils.DownloadFileTask(resource.getHref(), file, oneBasedIndex, prefix, resource.getLastModified(), sFile, rootPath, silent);
            task.execute();
        }
    }

    /**
     * Callback that showResourceMenu reads once, when a download starts, to get the key the
     * download reports under.
     */
    public interface PathProvider {
        public String getPath();
    }

    /**
     * Streams one remote file to localFile in the background. onPreExecute registers a JobWorker
     * key or job, shows an indeterminate notification and adds a DownloadedFilesPanel entry.
     * onPostExecute undoes these, records non-silent successes in WebDavDatabase, turns the
     * notification into a done or failed message, and posts a type-5 WebDavResult. If every login
     * failed, it posts the retry params instead. Cancellation removes the notification and the
     * panel entry.
     */
    public static class DownloadFileTask extends BaseAsyncTask {

        private String href;
        private File localFile;

        private int dirIndex;
        private String prefix;
        private String lastModified;

        private String fileName;
        private String rootPath;

        /**
         * Generated in onPreExecute. It keys the progress notification and is handed on as
         * resourceTitle, so openDownloadedResult can cancel that notification.
         */
        private String notificationTag;

        private NotificationCompat.Builder notificationBuilder = null;

        private int resultCode;
        private String errorText;

        /**
         * Copy of the constructor arguments for createTask. It is posted in place of a result when
         * usedFallbackRoot is still true after doInBackground.
         */
        private WebDavTaskParams params = null;
        /**
         * True only while every login tried for the current call failed authorization. A success
         * resets it, and so does an exception, so exceptions are reported as errors and do not
         * trigger a credentials prompt.
         */
        private boolean usedFallbackRoot = false;
        private boolean silent = false;

        public DownloadFileTask(String url, File dstFile, int indexProtocolProfile, String contractNumber, String lastModified, String googleDisplayText, String sRootPath, boolean silent) {
            this.href = url;
            this.localFile = dstFile;

            this.dirIndex = indexProtocolProfile;
            this.prefix = contractNumber;
            this.lastModified = lastModified;

            this.fileName = googleDisplayText;
            this.rootPath = sRootPath;

            this.silent = silent;

            // createTask case 5 reverses this mapping: titleText carries the prefix, localName the
            // last-modified stamp and url the display name. notifyId and the final index are
            // filled in just before posting.
            this.params = new WebDavTaskParams();
            this.params.operationType = 5;
            this.params.path = this.href;
            this.params.localFile = this.localFile;
            this.params.index = this.dirIndex;
            this.params.titleText = this.prefix;
            this.params.localName = this.lastModified;
            this.params.url = this.fileName;
            this.params.isSilent = this.silent;
        }

        private void cancelNotification() {
            AppNotificationManager.cancelNotificationByTag(notificationTag);
        }

        @Override
        protected Void doInBackground(Void... params) {
            do {
                // The do/while(false) lets each check break to the shared return. resultCode keeps
                // the value set by the first failure.
                if(!PublicFileStorage.isEnabled()) {
                    resultCode = -1;
                    break;
                }
                if(href == null) {
                    resultCode = -14;
                    break;
                }
                // The href is resolved against this task's root index. A null result means the
                // link cannot be mapped to that root, reported as -15.
                String cookedUrl = PublicFileStorage.resolvePath(this.href, this.dirIndex);
                if (null == cookedUrl) {
                    AppLogger.logError("WEBDAVC", String.format("WebdavDownloadFileTask: initial=%s -> null", StringUtils.valueOrDefault(this.href, "(null)")));
                    resultCode = -15;
                    break;
                }

                OutputStream output = null;
                InputStream inputStream = null;
                try {
                    // The main attempt goes through root 0's client. On an auth failure each
                    // stored custom login is tried against the same root URL until one succeeds.
                    // If none does, the stream is usually null and -16 is set, but onPostExecute
                    // still posts the retry params, because usedFallbackRoot stays true.
                    WebDavClient resolvedWebDavClient = WebDavUtils.getWebDavClient();
                    if (null == resolvedWebDavClient) {
                        resultCode = -4;
                        // Returning from inside the try still runs the finally block; both streams
                        // are null at this point, so it closes nothing.
                        return null;
                    }
                    inputStream = resolvedWebDavClient.getFileInputStream(cookedUrl);
                    if(resolvedWebDavClient.hasAuthFailure()) {
                        usedFallbackRoot = true;
                        for (int j = 0; j < PublicFileStorage.getCustomSettingsCount(); j++) {
                            PublicFileStorage.StorageRoot customWebDavSetting = PublicFileStorage.getCustomSetting(j);
                            if(null == customWebDavSetting) {
                                continue;
                            }
                            resolvedWebDavClient = WebDavUtils.createWebDavClient(resolvedWebDavClient.getRootUrl(), customWebDavSetting.getLogin(), customWebDavSetting.getPassword());
                            inputStream = resolvedWebDavClient.getFileInputStream(cookedUrl);
                            if (!resolvedWebDavClient.hasAuthFailure()) {
                                usedFallbackRoot = false;
                                break;
                            }
                        }
                    }
                    if(inputStream == null) {
                        resultCode = -16;
                        break;
                    }
                    inputStream.available();
                    // FileOutputStream creates or truncates localFile, so a file already at that
                    // path is replaced by the new content.
                    output = new FileOutputStream(this.localFile);
                    byte[] data = new byte[1024];
                    int count;
                    // Copies in 1024-byte chunks until read returns -1. A zero-length read simply
                    // loops again.
                    while ((count = inputStream.read(data)) > -1) {
                        output.write(data, 0, count);
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                    AppLogger.logError("WEBDAVC", String.format("WebdavDownloadFileTask>%s (initial=%s)", StringUtils.valueOrDefault(cookedUrl, "(null)"), StringUtils.valueOrDefault(href, "(null)")));
                    resultCode = -17;
                    usedFallbackRoot = false;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            // ошибка закрытия не влияет на результат
                        }
                    }
                    if (output != null) {
                        try {
                            output.flush();
                            output.close();
                        } catch (Exception e) {
                            // ошибка закрытия не влияет на результат
                        }
                    }
                }
            } while(false);
            return null;
        }

        public String getFileName() {
            return this.fileName;
        }

        /**
         * Absolute path of the destination, or an empty string when no destination was given.
         * DownloadedFilesPanel can read it for its entry.
         */
        public String getLocalPath() {
            String sRet = "";
            File file = this.localFile;
            if (null != file) {
                sRet = file.getAbsolutePath();
            }
            return sRet;
        }

        /**
         * Root path stored at the task's root index, or empty when there is none. It is saved with
         * the file record on a non-silent success.
         */
        public String getRemoteBaseUrl() {
            String sRet = "";
            PublicFileStorage.StorageRoot info = PublicFileStorage.getWebdavRootAt(this.dirIndex);
            if(null != info) {
                sRet = info.getRootPath();
            }
            return sRet;
        }

        @Override
        protected void onCancelled(Void result) {
            cancelNotification();
            DownloadedFilesPanel.removeDownload(href, this, false, false);
        }

        @Override
        protected void onPostExecute(Void result) {

            // Releases exactly what onPreExecute registered: the rootPath key, or the generic job
            // when there is no key. This runs before any branch, so the busy state also ends for
            // the retry path.
            if(rootPath != null) {
                JobWorker.removeActiveKey(rootPath);
            } else {
                JobWorker.endJob();
            }

            // Auth fallback. The notification and panel entry are removed, and the params go out
            // tagged with rootPath, so the activity that owns the tag prompts for credentials and
            // createTask restarts the same download.
            if(usedFallbackRoot) {
                cancelNotification();
                DownloadedFilesPanel.removeDownload(href, this, false, true);
                this.params.index = this.dirIndex;
                this.params.notifyId = this.rootPath;
                EventBus.post(157, 0, 0, this.params);
                return;
            }

            // The result carries rootPath as its tag, notificationTag as resourceTitle and the
            // destination file for openDownloadedResult.
            WebDavResult webDavResult = new WebDavResult(this.href, 5, this.resultCode, null, this.errorText, this.dirIndex);
            webDavResult.notificationText = this.rootPath;
            webDavResult.resourceTitle = notificationTag;
            webDavResult.localFile = this.localFile;

            boolean bSuccess = false;
            // Success needs both a zero code and no error text. This task never assigns errorText
            // after onPreExecute clears it, so the code decides.
            if(resultCode == 0 && this.errorText == null) {
                bSuccess = true;
            }

            // Only non-silent downloads are recorded. These are the ones showResourceMenu sends to
            // the cache folder from getDownloadDir; the silent public copies leave no record.
            if (bSuccess && !silent) {
                String sRootUrl = getRemoteBaseUrl();
                WebDavDatabase.saveFileRecord(this.href, this.prefix, this.lastModified, sRootUrl);
            }
            try {
                Context context = ApplicationCustom.getAppContext();
                if (notificationBuilder != null) {
                    if(bSuccess && this.localFile != null && this.localFile.exists()) {
                        // нажатие на уведомление открывает скачанный файл
                        Intent intent = new Intent(Intent.ACTION_VIEW, CameraUtils.getFileUri(this.localFile));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Android 12 and later require every PendingIntent to declare mutability,
                        // hence FLAG_IMMUTABLE. FLAG_UPDATE_CURRENT updates an existing matching
                        // PendingIntent instead of creating a new one.
                        PendingIntent in = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        notificationBuilder.setContentText(String.format("Файл \"%s\" скачан", fileName));
                        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                        notificationBuilder.setProgress(0, 0, false);
                        notificationBuilder.setContentIntent(in);
                    }
                    else {
                        notificationBuilder.setContentText(String.format("Не удалось скачать файл \"%s\"", fileName));
                        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                        notificationBuilder.setProgress(0, 0, false);
                    }
                    // 1 is NotificationCompat.VISIBILITY_PUBLIC, so the whole notification shows
                    // on the lock screen.
                    notificationBuilder.setVisibility(1);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Notifying again with the same tag and id 0 replaces the progress
                    // notification rather than adding a second one.
                    notificationManager.notify(notificationTag, 0, notificationBuilder.build());
                }
            }
            catch (Exception e) {
                // уведомление необязательно
            }
            // The panel entry is removed with the success flag, after the notification update,
            // whose failures are ignored.
            DownloadedFilesPanel.removeDownload(href, this, bSuccess, false);
            // The third argument is 1 for silent downloads and 0 otherwise. The result object goes
            // out whether the download succeeded or not.
            EventBus.post(157, 0, silent ? 1 : 0, webDavResult);
        }

        @Override
        protected void onCancelled() {
            cancelNotification();
            DownloadedFilesPanel.removeDownload(href, this, false, false);
        }

        /**
         * Runs on the UI thread before doInBackground. It resets the result state, registers the
         * busy state that onPostExecute releases, then shows an indeterminate progress
         * notification and adds the panel entry.
         */
        @Override
        protected void onPreExecute() {
            resultCode = 0;
            errorText = null;

            if(rootPath != null) {
                JobWorker.addActiveKey(rootPath);
            } else {
                JobWorker.startJob("Скачивание файла...");
            }

            try {
                // A new tag for each download lets several downloads keep separate notifications.
                notificationTag = TransferIdGenerator.generateName(true);
                Context context = ApplicationCustom.getAppContext();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // From Android 8.0 on, a notification needs a channel; the id comes from
                    // NotificationChannels.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notificationBuilder = new NotificationCompat.Builder(context, NotificationChannels.getChannelId(2000, false));
                    } else {
                        notificationBuilder = new NotificationCompat.Builder(context);
                    }
                    // An empty intent gives the progress notification a content intent that does
                    // nothing. On success onPostExecute replaces it with the view intent.
                    Intent notificationIntent = new Intent();
                    PendingIntent in = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // 2 is NotificationCompat.PRIORITY_MAX. setProgress(0, 0, true) shows an
                    // indeterminate bar until onPostExecute clears it.
                    notificationBuilder.setPriority(2);
                    notificationBuilder.setProgress(0, 0, true);
                    notificationBuilder.setContentTitle("Загрузка");
                    notificationBuilder.setContentText(String.format("Скачивание файла \"%s\"", fileName));
                    notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                    notificationBuilder.setContentIntent(in);
                    notificationBuilder.setGroup("NOTIFICATION_GROUP_WEBDAV_DOWNLOADS");
                    notificationBuilder.setAutoCancel(true);
                    notificationBuilder.setVisibility(1);
                    notificationManager.notify(notificationTag, 0, notificationBuilder.build());
                }
            }
            catch (Exception e) {
                // уведомление необязательно
            }

            // The panel entry is keyed by href and this task. Every exit path removes it:
            // onPostExecute on both branches and both onCancelled overloads.
            DownloadedFilesPanel.addDownload(href, this);
        }
    }

    /**
     * Creates one remote folder with the same auth fallback as the other tasks, then posts a
     * type-4 WebDavResult or the retry params. A server error message becomes code -2 with that
     * text; an exception becomes -13. It registers no JobWorker key, notification or panel entry.
     */
    public static class CreateDirectoryTask extends BaseAsyncTask {
        private int resultCode;
        private String errorText;

        private WebDavTaskParams params = null;
        private boolean usedFallbackRoot = false;

        private String path;
        private int index;
        private String notificationText;

        public CreateDirectoryTask(String path, int index, String notificationText) {
            this.path = path;
            this.index = index;
            this.notificationText = notificationText;

            this.params = new WebDavTaskParams();
            this.params.operationType = 4;
            this.params.path = this.path;
            this.params.index = this.index;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(!PublicFileStorage.isEnabled()) {
                resultCode = -1;
                return null;
            }
            try {
                WebDavClient resolvedWebDavClient = WebDavUtils.getWebDavClient();
                if (null == resolvedWebDavClient) {
                    resultCode = -4;
                    return null;
                }
                // The main attempt uses root 0's client. On an auth failure each custom login is
                // tried against the same root URL, and the client that answered last supplies the
                // error message checked below.
                resolvedWebDavClient.createDirectory(path);
                if(resolvedWebDavClient.hasAuthFailure()) {
                    usedFallbackRoot = true;
                    for (int j = 0; j < PublicFileStorage.getCustomSettingsCount(); j++) {
                        PublicFileStorage.StorageRoot customWebDavSetting = PublicFileStorage.getCustomSetting(j);
                        if(null == customWebDavSetting) {
                            continue;
                        }
                        resolvedWebDavClient = WebDavUtils.createWebDavClient(resolvedWebDavClient.getRootUrl(), customWebDavSetting.getLogin(), customWebDavSetting.getPassword());
                        resolvedWebDavClient.createDirectory(path);
                        if (!resolvedWebDavClient.hasAuthFailure()) {
                            usedFallbackRoot = false;
                            break;
                        }
                    }
                }
                String errorText = resolvedWebDavClient.getErrorMessage();
                if (errorText != null) {
                    resultCode = -2;
                    this.errorText = errorText;
                    return null;
                }
            } catch (Exception e) {
                AppLogger.logException(e);
                AppLogger.logError("WEBDAVC", String.format("WebdavCreateDirectoryTask>%s", StringUtils.valueOrDefault(this.path, "(null)")));
                resultCode = -13;
                usedFallbackRoot = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            Object saveResult = null;
            // Params go out only when every login failed. Otherwise a type-4 result carries the
            // code and any server text, tagged with notificationText for handleResult.
            if(usedFallbackRoot) {
                saveResult = params;
                params.index = index;
                params.notifyId = this.notificationText;
            }
            else {
                WebDavResult webDavResult = new WebDavResult(this.path, 4, this.resultCode, null, this.errorText, this.index);
                webDavResult.notificationText = notificationText;
                saveResult = webDavResult;
            }
            EventBus.post(157, 0, 0, saveResult);
        }

        @Override
        protected void onPreExecute() {
            resultCode = 0;
            errorText = null;
        }
    }

    /**
     * Deletes a remote resource through deleteDirectory. For its whole run it holds a JobWorker
     * key: the tag, or mimeType when the tag is null. Codes are -20 for a null path, -2 for a
     * server message and -21 for an exception. The result carries isFlag through to WebDavResult,
     * and createTask maps params.mimeType and isPending back into the constructor.
     */
    public static class DeleteResourceTask extends BaseAsyncTask {
        private int resultCode;
        private String errorText;

        private WebDavTaskParams params = null;
        private boolean usedFallbackRoot = false;

        private String path;
        private int index;
        private String mimeType;
        private boolean isFlag;
        private String notificationText;

        public DeleteResourceTask(String path, int index, String mimeType, boolean isFlag, String notificationText) {
            this.path = path;
            this.index = index;
            this.mimeType = mimeType;
            this.isFlag = isFlag;
            this.notificationText = notificationText;

            this.params = new WebDavTaskParams();
            this.params.operationType = 7;
            this.params.path = this.path;
            this.params.index = this.index;
            this.params.mimeType = this.mimeType;
            this.params.isPending = this.isFlag;
        }

        @Override
        protected Void doInBackground(Void... params) {
            do {
                if(!PublicFileStorage.isEnabled()) {
                    resultCode = -1;
                    break;
                }
                // A null path is rejected before any client is built, so no request is sent.
                if(path == null) {
                    resultCode = -20;
                    break;
                }
                try {
                    WebDavClient resolvedWebDavClient = WebDavUtils.getWebDavClient();
                    if (null == resolvedWebDavClient) {
                        resultCode = -4;
                        return null;
                    }
                    resolvedWebDavClient.deleteDirectory(path);
                    if(resolvedWebDavClient.hasAuthFailure()) {
                        usedFallbackRoot = true;
                        for (int j = 0; j < PublicFileStorage.getCustomSettingsCount(); j++) {
                            PublicFileStorage.StorageRoot customWebDavSetting = PublicFileStorage.getCustomSetting(j);
                            if(null == customWebDavSetting) {
                                continue;
                            }
                            resolvedWebDavClient = WebDavUtils.createWebDavClient(resolvedWebDavClient.getRootUrl(), customWebDavSetting.getLogin(), customWebDavSetting.getPassword());
                            resolvedWebDavClient.deleteDirectory(path);
                            if (!resolvedWebDavClient.hasAuthFailure()) {
                                usedFallbackRoot = false;
                                break;
                            }
                        }
                    }
                    String errorText = resolvedWebDavClient.getErrorMessage();
                    if (errorText != null) {
                        resultCode = -2;
                        this.errorText = errorText;
                        return null;
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                    AppLogger.logError("WEBDAVC", String.format("WebdavDeleteResourceTask>%s", "webDavClient.delete"));
                    resultCode = -21;
                    usedFallbackRoot = false;
                }
            } while(false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Released before reporting, with the same null-tag fallback to mimeType as
            // onPreExecute, so the add and remove calls always use the same key.
            JobWorker.removeActiveKey(notificationText != null ? notificationText : mimeType);

            AppLogger.logWarning("WEBDAVC", String.format("WebdavDeleteResourceTask>%s errorText=%s", StringUtils.valueOrDefault(path, "(null)"), StringUtils.valueOrDefault(errorText, "no_error")));

            Object saveResult = null;
            if(usedFallbackRoot) {
                saveResult = params;
                params.index = index;
                params.notifyId = this.notificationText;
            }
            else {
                // The ten-argument constructor is used so isFlag reaches the result; there is no
                // anchor, so the view is null and the coordinates are -1.
                WebDavResult webDavResult = new WebDavResult(this.path, 7, this.resultCode, null, this.errorText, this.index, this.isFlag, null, -1, -1);
                webDavResult.notificationText = this.notificationText;
                saveResult = webDavResult;
            }
            EventBus.post(157, 0, 0, saveResult);
        }

        @Override
        protected void onPreExecute() {
            resultCode = 0;
            errorText = null;

            JobWorker.addActiveKey(notificationText != null ? notificationText : mimeType);
        }
    }

    /**
     * Moves path to destPath with the shared auth fallback. It reports code -2 with the server
     * message or -24 on an exception, as a type-10 result, or posts its params for a credentials
     * retry through createTask case 10.
     */
    public static class MoveResourceTask extends BaseAsyncTask {
        private int resultCode;
        private String errorText;

        private WebDavTaskParams params = null;
        private boolean usedFallbackRoot = false;

        private String path;
        private String destPath;
        private int index;
        private String notificationText;

        public MoveResourceTask(String path, String destPath, int index, String notificationText) {
            this.path = path;
            this.destPath = destPath;

            this.index = index;
            this.notificationText = notificationText;

            this.params = new WebDavTaskParams();
            this.params.operationType = 10;
            this.params.path = this.path;
            this.params.destPath = this.destPath;
            this.params.index = this.index;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(!PublicFileStorage.isEnabled()) {
                resultCode = -1;
                return null;
            }
            try {
                WebDavClient resolvedWebDavClient = WebDavUtils.getWebDavClient();
                if (null == resolvedWebDavClient) {
                    resultCode = -4;
                    return null;
                }
                // Each retry repeats the same move with the next custom login. After a partial
                // success the server may already have moved the resource before a later call
                // fails, so the error message reflects only the last attempt.
                resolvedWebDavClient.moveResource(path, destPath);
                if(resolvedWebDavClient.hasAuthFailure()) {
                    usedFallbackRoot = true;
                    for (int j = 0; j < PublicFileStorage.getCustomSettingsCount(); j++) {
                        PublicFileStorage.StorageRoot customWebDavSetting = PublicFileStorage.getCustomSetting(j);
                        if(null == customWebDavSetting) {
                            continue;
                        }
                        resolvedWebDavClient = WebDavUtils.createWebDavClient(resolvedWebDavClient.getRootUrl(), customWebDavSetting.getLogin(), customWebDavSetting.getPassword());
                        resolvedWebDavClient.moveResource(path, destPath);
                        if (!resolvedWebDavClient.hasAuthFailure()) {
                            usedFallbackRoot = false;
                            break;
                        }
                    }
                }
                String errorText = resolvedWebDavClient.getErrorMessage();
                if (errorText != null) {
                    resultCode = -2;
                    this.errorText = errorText;
                    return null;
                }
            } catch (Exception e) {
                AppLogger.logException(e);
                AppLogger.logError("WEBDAVC", String.format("WebdavMoveResourceTask> \"%s\" -> \"%s\"", StringUtils.valueOrDefault(path, "(null)"), StringUtils.valueOrDefault(destPath, "(null)")));
                resultCode = -24;
                usedFallbackRoot = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            Object saveResult = null;
            if(usedFallbackRoot) {
                saveResult = params;
                params.index = index;
                params.notifyId = this.notificationText;
            }
            else {
                WebDavResult webDavResult = new WebDavResult(this.path, 10, this.resultCode, null, this.errorText, this.index);
                webDavResult.notificationText = this.notificationText;
                saveResult = webDavResult;
            }
            EventBus.post(157, 0, 0, saveResult);
        }

        @Override
        protected void onPreExecute() {
            resultCode = 0;
            errorText = null;
        }
    }

    /**
     * Copies path to destPath with the shared auth fallback. It reports -2 with the server message
     * or -23 on an exception, as a type-9 result, or posts its params for createTask case 9.
     */
    public static class CopyResourceTask extends BaseAsyncTask {
        private int resultCode;
        private String errorText;

        private WebDavTaskParams params = null;
        private boolean usedFallbackRoot = false;

        private String path;
        private String destPath;
        private int index;
        private String notificationText;

        public CopyResourceTask(String path, String destPath, int index, String notificationText) {
            this.path = path;
            this.destPath = destPath;

            this.index = index;
            this.notificationText = notificationText;

            this.params = new WebDavTaskParams();
            this.params.operationType = 9;
            this.params.path = this.path;
            this.params.destPath = this.destPath;
            this.params.index = this.index;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(!PublicFileStorage.isEnabled()) {
                resultCode = -1;
                return null;
            }
            try {
                WebDavClient resolvedWebDavClient = WebDavUtils.getWebDavClient();
                if (null == resolvedWebDavClient) {
                    resultCode = -4;
                    return null;
                }
                resolvedWebDavClient.copyResource(path, destPath);
                if(resolvedWebDavClient.hasAuthFailure()) {
                    usedFallbackRoot = true;
                    for (int j = 0; j < PublicFileStorage.getCustomSettingsCount(); j++) {
                        PublicFileStorage.StorageRoot customWebDavSetting = PublicFileStorage.getCustomSetting(j);
                        if(null == customWebDavSetting) {
                            continue;
                        }
                        resolvedWebDavClient = WebDavUtils.createWebDavClient(resolvedWebDavClient.getRootUrl(), customWebDavSetting.getLogin(), customWebDavSetting.getPassword());
                        resolvedWebDavClient.copyResource(path, destPath);
                        if (!resolvedWebDavClient.hasAuthFailure()) {
                            usedFallbackRoot = false;
                            break;
                        }
                    }
                }
                String errorText = resolvedWebDavClient.getErrorMessage();
                if (errorText != null) {
                    resultCode = -2;
                    this.errorText = errorText;
                    return null;
                }
            } catch (Exception e) {
                AppLogger.logException(e);
                AppLogger.logError("WEBDAVC", String.format("WebdavCopyResourceTask> \"%s\" -> \"%s\"", StringUtils.valueOrDefault(path, "(null)"), StringUtils.valueOrDefault(destPath, "(null)")));
                resultCode = -23;
                usedFallbackRoot = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            Object saveResult = null;
            if(usedFallbackRoot) {
                saveResult = params;
                params.index = index;
                params.notifyId = this.notificationText;
            }
            else {
                WebDavResult webDavResult = new WebDavResult(this.path, 9, this.resultCode, null, this.errorText, this.index);
                webDavResult.notificationText = this.notificationText;
                saveResult = webDavResult;
            }
            EventBus.post(157, 0, 0, saveResult);
        }

        @Override
        protected void onPreExecute() {
            resultCode = 0;
            errorText = null;
        }
    }

    /**
     * Renames path to destPath with the shared auth fallback. It reports -2 with the server
     * message or -22 on an exception, as a type-8 result, or posts its params for createTask case
     * 8.
     */
    public static class RenameResourceTask extends BaseAsyncTask {
        private int resultCode;
        private String errorText;

        private WebDavTaskParams params = null;
        private boolean usedFallbackRoot = false;

        private String path;
        private String destPath;
        private int index;
        private String notificationText;

        public RenameResourceTask(String path, String destPath, int index, String notificationText) {
            this.path = path;
            this.destPath = destPath;

            this.index = index;
            this.notificationText = notificationText;

            this.params = new WebDavTaskParams();
            this.params.operationType = 8;
            this.params.path = this.path;
            this.params.destPath = this.destPath;
            this.params.index = this.index;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(!PublicFileStorage.isEnabled()) {
                resultCode = -1;
                return null;
            }
            try {
                WebDavClient resolvedWebDavClient = WebDavUtils.getWebDavClient();
                if (null == resolvedWebDavClient) {
                    resultCode = -4;
                    return null;
                }
                resolvedWebDavClient.renameResource(path, destPath);
                if(resolvedWebDavClient.hasAuthFailure()) {
                    usedFallbackRoot = true;
                    for (int j = 0; j < PublicFileStorage.getCustomSettingsCount(); j++) {
                        PublicFileStorage.StorageRoot customWebDavSetting = PublicFileStorage.getCustomSetting(j);
                        if(null == customWebDavSetting) {
                            continue;
                        }
                        resolvedWebDavClient = WebDavUtils.createWebDavClient(resolvedWebDavClient.getRootUrl(), customWebDavSetting.getLogin(), customWebDavSetting.getPassword());
                        resolvedWebDavClient.renameResource(path, destPath);
                        if (!resolvedWebDavClient.hasAuthFailure()) {
                            usedFallbackRoot = false;
                            break;
                        }
                    }
                }
                String errorText = resolvedWebDavClient.getErrorMessage();
                if (errorText != null) {
                    resultCode = -2;
                    this.errorText = errorText;
                    return null;
                }
            } catch (Exception e) {
                AppLogger.logException(e);
                AppLogger.logError("WEBDAVC", String.format("WebdavRenameResourceTask> \"%s\" -> \"%s\"", StringUtils.valueOrDefault(path, "(null)"), StringUtils.valueOrDefault(destPath, "(null)")));
                resultCode = -22;
                usedFallbackRoot = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            Object saveResult = null;
            if(usedFallbackRoot) {
                saveResult = params;
                params.notifyId = this.notificationText;
                params.index = index;
            }
            else {
                WebDavResult webDavResult = new WebDavResult(this.path, 8, this.resultCode, null, this.errorText, this.index);
                webDavResult.notificationText = this.notificationText;
                saveResult = webDavResult;
            }
            EventBus.post(157, 0, 0, saveResult);
        }

        @Override
        protected void onPreExecute() {
            resultCode = 0;
            errorText = null;
        }
    }

    /**
     * Uploads a picked content URI. The content is read completely into a PacketBuffer and then
     * sent to path with the MIME type from the content resolver, so the whole file sits in memory
     * during the request. Like DownloadFileTask, it holds a JobWorker key, a progress notification
     * and a panel entry, and it posts a type-3 result or its params. createTask case 3 reverses
     * the mapping: url is the file name and mimeType the title text.
     */
    public static class UploadFileTask extends BaseAsyncTask {
        private int resultCode;
        private String errorText;
        private String notificationTag;
        private NotificationCompat.Builder notificationBuilder = null;
        private WebDavTaskParams params = null;
        private boolean usedFallbackRoot = false;

        private String path;
        private Uri localUri;
        private int index;
        private String fileName;
        private String titleText;
        private String notificationText;

        public UploadFileTask(String path, Uri uri, int index, String fileName, String titleText, String notificationText) {
            this.path = path;
            this.localUri = uri;
            this.index = index;
            this.fileName = fileName;
            this.titleText = titleText;
            this.notificationText = notificationText;

            this.params = new WebDavTaskParams();
            this.params.operationType = 3;
            this.params.path = this.path;
            this.params.uri = this.localUri;
            this.params.index = this.index;
            this.params.url = this.fileName;
            this.params.mimeType = this.titleText;
        }

        private void cancelNotification() {
            AppNotificationManager.cancelNotificationByTag(notificationTag);
        }

        @Override
        protected Void doInBackground(Void... params) {
            do {
                if(!PublicFileStorage.isEnabled()) {
                    resultCode = -1;
                    break;
                }
                // A null URI gives -8 before anything is opened.
                if(localUri == null) {
                    resultCode = -8;
                    break;
                }
                String mimeType = null;
                try {
                    // A null MIME type is passed on as is; only an exception from the resolver
                    // gives -9.
                    mimeType = ApplicationCustom.getAppContext().getContentResolver().getType(localUri);
                } catch (Exception ex) {
                    AppLogger.logException(ex);
                    AppLogger.logError("WEBDAVC", String.format("WebdavUploadFileTask>%s", "mimeType"));
                    resultCode = -9;
                    break;
                }
                PacketBuffer packetBuffer = new PacketBuffer();
                InputStream inputStream = null;
                try {
                    inputStream = ApplicationCustom.getAppContext().getContentResolver().openInputStream(localUri);
                    if (inputStream != null) {
                        packetBuffer.readFrom(inputStream);
                        packetBuffer.setPosition(0);
                    }
                } catch (Exception ex) {
                    AppLogger.logException(ex);
                    AppLogger.logError("WEBDAVC", String.format("WebdavUploadFileTask>%s", "fileInputStreamOpen"));
                    resultCode = -10;
                    if(inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception closeEx) {
                            AppLogger.logException(closeEx);
                        }
                    }
                    break;
                }
                // The stream is closed before the network call, so the file handle is not held
                // open during the upload; close errors are only logged.
                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ex) {
                        AppLogger.logException(ex);
                        AppLogger.logError("WEBDAVC", String.format("WebdavUploadFileTask>%s", "fileInputStreamClose"));
                    }
                }
                try {
                    WebDavClient resolvedWebDavClient = WebDavUtils.getWebDavClient();
                    if (null == resolvedWebDavClient) {
                        resultCode = -4;
                        return null;
                    }
                    // The buffered bytes are read once and sent again for each fallback login, so
                    // retries do not reopen the URI.
                    resolvedWebDavClient.uploadFile(path, mimeType, packetBuffer.getBytes());
                    if(resolvedWebDavClient.hasAuthFailure()) {
                        usedFallbackRoot = true;
                        for (int j = 0; j < PublicFileStorage.getCustomSettingsCount(); j++) {
                            PublicFileStorage.StorageRoot customWebDavSetting = PublicFileStorage.getCustomSetting(j);
                            if(null == customWebDavSetting) {
                                continue;
                            }
                            resolvedWebDavClient = WebDavUtils.createWebDavClient(resolvedWebDavClient.getRootUrl(), customWebDavSetting.getLogin(), customWebDavSetting.getPassword());
                            resolvedWebDavClient.uploadFile(path, mimeType, packetBuffer.getBytes());
                            if (!resolvedWebDavClient.hasAuthFailure()) {
                                usedFallbackRoot = false;
                                break;
                            }
                        }
                    }
                    String errorText = resolvedWebDavClient.getErrorMessage();
                    if (errorText != null) {
                        resultCode = -2;
                        this.errorText = errorText;
                        return null;
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                    AppLogger.logError("WEBDAVC", String.format("WebdavUploadFileTask>%s", "webDavClient.put"));
                    resultCode = -12;
                    usedFallbackRoot = false;
                }
            } while(false);
            return null;
        }

        public String getResourceName() {
            return this.path;
        }

        public String getFileName() {
            return this.fileName;
        }

        public String getLocalPath() {
            String sRet = "";
            Uri uri = this.localUri;
            if (null != uri) {
                sRet = uri.getPath();
            }
            return sRet;
        }

        public String getRemoteBaseUrl() {
            String sRet = "";
            PublicFileStorage.StorageRoot info = PublicFileStorage.getWebdavRootAt(this.index);
            if(null != info) {
                sRet = info.getRootPath();
            }
            return sRet;
        }

        @Override
        protected void onCancelled(Void result) {
            cancelNotification();
            DownloadedFilesPanel.removeUpload(this, false, false);
        }

        @Override
        protected void onPostExecute(Void result) {

            // Released first, with the same null-tag fallback to titleText used when the key was
            // added.
            JobWorker.removeActiveKey(notificationText != null ? notificationText : titleText);

            AppLogger.logWarning("WEBDAVC", String.format("WebdavUploadFileTask>%s errorText=%s", StringUtils.valueOrDefault(path, "(null)"), StringUtils.valueOrDefault(errorText, "no_error")));

            Object saveResult = null;
            // Auth fallback: the notification and panel entry are removed before the params are
            // posted, so a retried upload starts with fresh ones.
            if(usedFallbackRoot) {
                cancelNotification();
                DownloadedFilesPanel.removeUpload(this, false, true);
                saveResult = params;
                params.index = index;
                params.notifyId = this.notificationText;
            }
            else {
                WebDavResult webDavResult = new WebDavResult(this.path, 3, this.resultCode, null, this.errorText, this.index);
                webDavResult.notificationText = this.notificationText;
                webDavResult.resourceTitle = notificationTag;
                saveResult = webDavResult;

                boolean bSuccess = false;
                if(resultCode == 0 && this.errorText == null) {
                    bSuccess = true;
                }
                try {
                    Context context = ApplicationCustom.getAppContext();
                    if (notificationBuilder != null) {

                        // The done and failed notifications differ only in their text; both clear
                        // the progress bar.
                        if(bSuccess) {
                            notificationBuilder.setContentText(String.format("Файл \"%s\" загружен", fileName));
                            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
                            notificationBuilder.setProgress(0, 0, false);
                        }
                        else {
                            notificationBuilder.setContentText(String.format("Не удалось загрузить файл \"%s\"", fileName));
                            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
                            notificationBuilder.setProgress(0, 0, false);
                        }
                        notificationBuilder.setVisibility(1);

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(notificationTag, 0, notificationBuilder.build());
                    }
                }
                catch (Exception e) {
                    // уведомление необязательно
                }

                // Only the non-fallback branch updates the panel with the success flag, because
                // the fallback branch has already removed the entry.
                DownloadedFilesPanel.removeUpload(this, bSuccess, false);
            }
            EventBus.post(157, 0, 0, saveResult);
        }

        @Override
        protected void onCancelled() {
            cancelNotification();
            DownloadedFilesPanel.removeUpload(this, false, false);
        }

        @Override
        protected void onPreExecute() {
            resultCode = 0;
            errorText = null;

            // The key is the tag, or titleText when the tag is null, matching the release in
            // onPostExecute.
            JobWorker.addActiveKey(notificationText != null ? notificationText : titleText);

            try {
                notificationTag = TransferIdGenerator.generateName(false);
                Context context = ApplicationCustom.getAppContext();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Uploads use their own channel id and their own notification group,
                        // separate from downloads.
                        notificationBuilder = new NotificationCompat.Builder(context, NotificationChannels.getChannelId(2100, false));
                    }
                    else {
                        notificationBuilder = new NotificationCompat.Builder(context);
                    }
                    Intent notificationIntent = new Intent();
                    PendingIntent in = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    notificationBuilder.setPriority(2);
                    notificationBuilder.setProgress(0, 0, true);
                    notificationBuilder.setContentTitle("Загрузка");
                    notificationBuilder.setContentText(String.format("Загрузка файла \"%s\"", fileName));
                    notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_upload);
                    notificationBuilder.setContentIntent(in);
                    notificationBuilder.setGroup("NOTIFICATION_GROUP_WEBDAV_UPLOADS");
                    notificationBuilder.setAutoCancel(true);
                    notificationBuilder.setVisibility(1);
                    notificationManager.notify(notificationTag, 0, notificationBuilder.build());
                }
            }
            catch (Exception e) {
                // уведомление необязательно
            }

            DownloadedFilesPanel.addUpload(this);
        }
    }

    /**
     * Lists a chain of folders. The first path is searched for across all roots. The root that
     * answers is then used for every later path, and each missing or empty later folder is created
     * and listed again. resources ends up holding the listing of the last path. The task posts a
     * type-6 result, or its params for a credentials retry.
     */
    public static class GetMultiDirInfoTask extends BaseAsyncTask {
        private int resultCode;
        private String errorText;
        private ArrayList<WebDavClient.ResourceInfo> resources;
        private ArrayList<String> paths = null;
        private int index = -1;
        private WebDavTaskParams params = null;
        private boolean usedFallbackRoot = false;
        private String titleText;

        public GetMultiDirInfoTask(ArrayList<String> paths, int index, String titleText) {
            this.paths = paths;
            this.index = index;
            this.titleText = titleText;
            this.params = new WebDavTaskParams();
            this.params.operationType = 6;
            this.params.paths = new ArrayList<>();
            this.params.paths.addAll(paths);
            this.params.index = index;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(!PublicFileStorage.isEnabled()) {
                resultCode = -1;
                return null;
            }
            // A null or empty path list gives -18 before any network call.
            if(null == this.paths || this.paths.size() == 0) {
                resultCode = -18;
                return null;
            }
            // первый путь ищется по всем корням, остальные - в найденном корне
            String parentPath = this.paths.get(0);
            int count = PublicFileStorage.getWebdavRootCount();
            String cookedUrl = null;
            boolean bIsReady = false;
            // Roots are tried in order. A path that cannot be resolved at the last root ends with
            // -7. Server errors and exceptions at earlier roots move on to the next root.
            for (int i = 0; i < count; i++) {
                cookedUrl = PublicFileStorage.resolvePath(parentPath, i);
                if(null == cookedUrl) {
                    if(i == count - 1) {
                        AppLogger.logError("WEBDAVC", String.format("WebdavGetDirInfoTask: initial=%s -> null", StringUtils.valueOrDefault(parentPath, "(null)")));
                        resultCode = -7;
                        return null;
                    }
                    continue;
                }
                try {
                    // Every attempt goes through root 0's client, while cookedUrl is resolved for
                    // root i. The custom-login fallback reuses the root URL of the client that
                    // failed.
                    WebDavClient resolvedWebDavClient = WebDavUtils.getWebDavClient();
                    if (null == resolvedWebDavClient) {
                        resultCode = -4;
                        return null;
                    }
                    WebDavClient.DirectoryListing directoryListing = resolvedWebDavClient.listDirectory(cookedUrl);
                    if(resolvedWebDavClient.hasAuthFailure()) {
                        usedFallbackRoot = true;
                        for (int j = 0; j < PublicFileStorage.getCustomSettingsCount(); j++) {
                            PublicFileStorage.StorageRoot customWebDavSetting = PublicFileStorage.getCustomSetting(j);
                            if(null == customWebDavSetting) {
                                continue;
                            }
                            resolvedWebDavClient = WebDavUtils.createWebDavClient(resolvedWebDavClient.getRootUrl(), customWebDavSetting.getLogin(), customWebDavSetting.getPassword());
                            directoryListing = resolvedWebDavClient.listDirectory(cookedUrl);
                            if (!resolvedWebDavClient.hasAuthFailure()) {
                                usedFallbackRoot = false;
                                break;
                            }
                        }
                    }
                    String errorText = resolvedWebDavClient.getErrorMessage();
                    if (errorText != null) {
                        if (i == count - 1) {
                            resultCode = -2;
                            this.errorText = errorText;
                            return null;
                        }
                        continue;
                    }
                    // The first root whose listing has entries wins, and its index is used for all
                    // remaining paths.
                    if (directoryListing != null && directoryListing.entries != null && directoryListing.entries.size() > 0) {
                        resources = new ArrayList<>();
                        resources.addAll(directoryListing.entries);
                        index = i;
                        usedFallbackRoot = false;
                        bIsReady = true;
                        break;
                    }
                    // A -6 at the last root does not survive: the loop ends with bIsReady still
                    // false, so it is replaced by -19 below. An exception at the last root leaves
                    // -5, and that is replaced by -19 in the same way.
                    if (i == count - 1) {
                        resultCode = -6;
                        break;
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                    AppLogger.logError("WEBDAVC", String.format("WebdavGetDirInfoTask>%s (initial=%s)", StringUtils.valueOrDefault(cookedUrl, "(null)"), StringUtils.valueOrDefault(cookedUrl, "(null)")));
                    resultCode = -5;
                    usedFallbackRoot = false;
                }
            }
            if(!bIsReady) {
                resultCode = -19;
                return null;
            }
            // Later paths are resolved against the root that was found. Any exception in this
            // phase gives -13 and stops processing, leaving the later paths unhandled.
            for (int i = 1; i < this.paths.size(); i++) {
                try {
                    String dirUrl = PublicFileStorage.resolvePath(this.paths.get(i), index);
                    WebDavClient resolvedWebDavClient = WebDavUtils.getWebDavClient();
                    if (null == resolvedWebDavClient) {
                        resultCode = -4;
                        return null;
                    }
                    WebDavClient.DirectoryListing directoryListing = resolvedWebDavClient.listDirectory(dirUrl);
                    if(resolvedWebDavClient.hasAuthFailure()) {
                        usedFallbackRoot = true;
                        for (int j = 0; j < PublicFileStorage.getCustomSettingsCount(); j++) {
                            PublicFileStorage.StorageRoot customWebDavSetting = PublicFileStorage.getCustomSetting(j);
                            if(null == customWebDavSetting) {
                                continue;
                            }
                            resolvedWebDavClient = WebDavUtils.createWebDavClient(resolvedWebDavClient.getRootUrl(), customWebDavSetting.getLogin(), customWebDavSetting.getPassword());
                            directoryListing = resolvedWebDavClient.listDirectory(dirUrl);
                            if (!resolvedWebDavClient.hasAuthFailure()) {
                                usedFallbackRoot = false;
                                break;
                            }
                        }
                    }
                    // отсутствующая папка создается
                    if (resolvedWebDavClient.getErrorMessage() != null || directoryListing == null || directoryListing.entries == null || directoryListing.entries.size() == 0) {
                        // A listing error or an empty listing is treated as a missing folder. The
                        // create call has its own auth fallback, and an error message after it
                        // gives -13 with that text.
                        resolvedWebDavClient.createDirectory(dirUrl);
                        if(resolvedWebDavClient.hasAuthFailure()) {
                            usedFallbackRoot = true;
                            for (int j = 0; j < PublicFileStorage.getCustomSettingsCount(); j++) {
                                PublicFileStorage.StorageRoot customWebDavSetting = PublicFileStorage.getCustomSetting(j);
                                if(null == customWebDavSetting) {
                                    continue;
                                }
                                resolvedWebDavClient = WebDavUtils.createWebDavClient(resolvedWebDavClient.getRootUrl(), customWebDavSetting.getLogin(), customWebDavSetting.getPassword());
                                resolvedWebDavClient.createDirectory(dirUrl);
                                if (!resolvedWebDavClient.hasAuthFailure()) {
                                    usedFallbackRoot = false;
                                    break;
                                }
                            }
                        }
                        String errorText = resolvedWebDavClient.getErrorMessage();
                        if (errorText != null) {
                            resultCode = -13;
                            this.errorText = errorText;
                            usedFallbackRoot = false;
                            return null;
                        }
                    }
                    // Listing again confirms that the folder now exists. An error here gives -2
                    // with the server text; an empty listing gives -6 and stops at this path.
                    WebDavClient.DirectoryListing createdListing = resolvedWebDavClient.listDirectory(dirUrl);
                    if(resolvedWebDavClient.hasAuthFailure()) {
                        usedFallbackRoot = true;
                        for (int j = 0; j < PublicFileStorage.getCustomSettingsCount(); j++) {
                            PublicFileStorage.StorageRoot customWebDavSetting = PublicFileStorage.getCustomSetting(j);
                            if(null == customWebDavSetting) {
                                continue;
                            }
                            resolvedWebDavClient = WebDavUtils.createWebDavClient(resolvedWebDavClient.getRootUrl(), customWebDavSetting.getLogin(), customWebDavSetting.getPassword());
                            createdListing = resolvedWebDavClient.listDirectory(dirUrl);
                            if (!resolvedWebDavClient.hasAuthFailure()) {
                                usedFallbackRoot = false;
                                break;
                            }
                        }
                    }
                    String errorText = resolvedWebDavClient.getErrorMessage();
                    if (errorText != null) {
                        resultCode = -2;
                        this.errorText = errorText;
                        usedFallbackRoot = false;
                        return null;
                    }
                    // Success replaces resources with this path's entries, so only the last
                    // folder's listing is reported.
                    if (createdListing != null && createdListing.entries != null && createdListing.entries.size() > 0) {
                        resources = new ArrayList<>();
                        resources.addAll(createdListing.entries);
                        usedFallbackRoot = false;
                        continue;
                    }
                    resultCode = -6;
                    return null;
                }
                catch (Exception ex) {
                    AppLogger.logException(ex);
                    AppLogger.logError("WEBDAVC", String.format("WebdavGetDirInfoTask>%s (initial=%s)", StringUtils.valueOrDefault(cookedUrl, "(null)"), StringUtils.valueOrDefault(parentPath, "(null)")));
                    resultCode = -13;
                    usedFallbackRoot = false;
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Releases the titleText key, or the generic job when there is no tag, mirroring
            // onPreExecute.
            if (null != titleText) {
                JobWorker.removeActiveKey(titleText);
            } else {
                JobWorker.endJob();
            }

            Object saveResult = null;
            if(usedFallbackRoot) {
                saveResult = params;
                params.index = index;
                params.notifyId = this.titleText;
            }
            else {
                String path = "";
                // The result path is the last path requested, or the first one on -19, so the
                // message names the folder that could not be found. For paths [A, B, C], -19
                // reports A and any other outcome reports C.
                boolean bHasPath = this.paths != null && this.paths.size() > 0;
                if(bHasPath) {
                    path = this.paths.get(this.paths.size() - 1);
                }
                if(resultCode == -19 && bHasPath) {
                    path = this.paths.get(0);
                }
                WebDavResult webDavResult = new WebDavResult(path, 6, this.resultCode, resources, this.errorText, this.index);
                webDavResult.notificationText = this.titleText;
                saveResult = webDavResult;
            }
            EventBus.post(157, 0, 0, saveResult);
        }

        @Override
        protected void onPreExecute() {
            if (null != titleText) {
                JobWorker.addActiveKey(titleText);
            } else {
                JobWorker.startJob("Получение данных...");
            }
            resultCode = 0;
            errorText = null;
        }
    }

    /**
     * Lists one folder, trying each root until one returns entries. It then stores that root's
     * index and reports it with the entries and with name as the dialog title. A server error or
     * exception at a root moves on to the next root. At the last root, a server error gives -2
     * with its text, an exception leaves -5 and an empty listing gives -6.
     */
    public static class GetDirInfoTask extends BaseAsyncTask {
        private int resultCode;
        private String errorText;
        private ArrayList<WebDavClient.ResourceInfo> resources;
        private String path = null;
        private String name = null;
        private int index = -1;
        private WebDavTaskParams params = null;
        private boolean usedFallbackRoot = false;
        private String notificationText;

        public GetDirInfoTask(String path, String name, int index, String notificationText) {
            this.path = path;
            this.name = name;
            this.index = index;
            this.notificationText = notificationText;
            this.params = new WebDavTaskParams();
            // The constructor leaves params.index at -1; onPostExecute sets it to the last root
            // tried before posting the params.
            this.params.operationType = 1;
            this.params.path = path;
            this.params.name = name;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(!PublicFileStorage.isEnabled()) {
                resultCode = -1;
                return null;
            }
            int count = PublicFileStorage.getWebdavRootCount();
            for (int i = 0; i < count; i++) {
                String cookedUrl = PublicFileStorage.resolvePath(this.path, i);
                if(null == cookedUrl) {
                    if(i == count - 1) {
                        AppLogger.logError("WEBDAVC", String.format("WebdavGetDirInfoTask: initial=%s -> null", StringUtils.valueOrDefault(this.path, "(null)")));
                        resultCode = -7;
                        return null;
                    }
                    continue;
                }
                try {
                    WebDavClient resolvedWebDavClient = WebDavUtils.getWebDavClient();
                    if (null == resolvedWebDavClient) {
                        resultCode = -4;
                        return null;
                    }
                    // The listing goes through root 0's client, with the URL resolved for root i.
                    // The custom-login fallback keeps the failing client's root URL.
                    WebDavClient.DirectoryListing directoryListing = resolvedWebDavClient.listDirectory(cookedUrl);
                    if(resolvedWebDavClient.hasAuthFailure()) {
                        usedFallbackRoot = true;
                        for (int j = 0; j < PublicFileStorage.getCustomSettingsCount(); j++) {
                            PublicFileStorage.StorageRoot customWebDavSetting = PublicFileStorage.getCustomSetting(j);
                            if(null == customWebDavSetting) {
                                continue;
                            }
                            resolvedWebDavClient = WebDavUtils.createWebDavClient(resolvedWebDavClient.getRootUrl(), customWebDavSetting.getLogin(), customWebDavSetting.getPassword());
                            directoryListing = resolvedWebDavClient.listDirectory(cookedUrl);
                            if (!resolvedWebDavClient.hasAuthFailure()) {
                                usedFallbackRoot = false;
                                break;
                            }
                        }
                    }
                    String sErrorText = resolvedWebDavClient.getErrorMessage();
                    if (sErrorText != null) {
                        if (i == count - 1) {
                            resultCode = -2;
                            errorText = sErrorText;
                            return null;
                        }
                        continue;
                    }
                    // Success stores the entries and the root index; it returns straight away, so
                    // later roots are not tried.
                    if (directoryListing != null && directoryListing.entries != null && directoryListing.entries.size() > 0) {
                        resources = new ArrayList<>();
                        resources.addAll(directoryListing.entries);
                        this.index = i;
                        usedFallbackRoot = false;
                        return null;
                    }
                    if (i == count - 1) {
                        resultCode = -6;
                        return null;
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                    AppLogger.logError("WEBDAVC", String.format("WebdavGetDirInfoTask>%s (initial=%s)", StringUtils.valueOrDefault(cookedUrl, "(null)"), StringUtils.valueOrDefault(this.path, "(null)")));
                    resultCode = -5;
                    usedFallbackRoot = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (null != notificationText) {
                JobWorker.removeActiveKey(notificationText);
            } else {
                JobWorker.endJob();
            }

            Object saveResult = null;
            if(usedFallbackRoot) {
                saveResult = params;
                params.notifyId = notificationText;
                params.index = index;
            }
            else {
                WebDavResult webDavResult = new WebDavResult(this.path, 1, this.resultCode, resources, this.errorText, this.index);
                webDavResult.notificationText = this.notificationText;
                // name travels to the result as dialogTitle for whoever shows the listing.
                webDavResult.dialogTitle = name;
                saveResult = webDavResult;
            }
            EventBus.post(157, 0, 0, saveResult);
        }

        @Override
        protected void onPreExecute() {
            if (null != notificationText) {
                JobWorker.addActiveKey(notificationText);
            } else {
                JobWorker.startJob("Получение данных...");
            }
            resultCode = 0;
            errorText = null;
        }
    }

    /**
     * Resolves a clicked link to one ResourceInfo. It tries each root with that root's own client
     * from getWebDavClientByIndex(i), keeps only the first entry, and fixes dirIndex from the
     * first root that answers. isSilent holds the isAnchored flag and ends up in
     * WebDavResult.isAnchored, where showResourceMenu uses it to decide whether to show a menu.
     */
    public static class GetUrlInfoFromClickTask extends BaseAsyncTask {
        private int resultCode;
        private ArrayList<WebDavClient.ResourceInfo> resources;
        private String errorText = null;
        private int dirIndex = -1;
        private WebDavTaskParams params = null;
        private boolean usedFallbackRoot = false;
        private View anchorView = null;
        private int anchorX = -1;
        private int anchorY = -1;
        private boolean isSilent = false;
        private String path;
        private String titleText;

        public GetUrlInfoFromClickTask(String path, int index, View anchorView, int anchorX, int anchorY, boolean isAnchored) {
            this.path = path;
            this.dirIndex = index;
            this.anchorView = anchorView;
            this.anchorX = anchorX;
            this.anchorY = anchorY;

            this.params = new WebDavTaskParams();
            this.params.operationType = 0;
            this.params.path = path;
            this.params.index = index;
            this.params.view = anchorView;
            this.params.isShown = isAnchored;
            // Despite its name, isSilent stores isAnchored; the constructor argument is not a
            // notification switch.
            this.isSilent = isAnchored;
        }

        public GetUrlInfoFromClickTask(String path, String titleText, View anchorView, int anchorX, int anchorY, boolean isAnchored) {
            this.path = path;
            // This form starts with no root index and keeps the tag in titleText. Its params keep
            // the anchor coordinates but leave the index at -1.
            this.dirIndex = -1;
            this.titleText = titleText;
            this.anchorView = anchorView;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
            this.isSilent = isAnchored;

            this.params = new WebDavTaskParams();
            this.params.operationType = 0;
            this.params.path = path;
            this.params.view = anchorView;
            this.params.anchorX = anchorX;
            this.params.anchorY = anchorY;
            this.params.isShown = isAnchored;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(!PublicFileStorage.isEnabled()) {
                resultCode = -1;
                return null;
            }
            String cookedUrl = null;
            try {
                int count = PublicFileStorage.getWebdavRootCount();
                for (int i = 0; i < count; i++) {
                    cookedUrl = PublicFileStorage.resolvePath(this.path, i);
                    // A path that cannot be resolved at the last root gives -3, even when earlier
                    // roots resolved it but answered with errors.
                    if (null == cookedUrl && i == count - 1) {
                        AppLogger.logError("WEBDAVC", String.format("WebdavGetUrlInfoFromClickTask: initial=%s -> null", StringUtils.valueOrDefault(this.path, "(null)")));
                        resultCode = -3;
                        return null;
                    }
                    if (null == cookedUrl) {
                        continue;
                    }
                    // Unlike the other tasks, each root here is queried with its own credentials
                    // before the custom-login fallback.
                    WebDavClient webDavClient = WebDavUtils.getWebDavClientByIndex(i);
                    if (null == webDavClient) {
                        resultCode = -4;
                        return null;
                    }
                    WebDavClient.DirectoryListing directoryListing = webDavClient.getResourceInfo(cookedUrl);
                    if(webDavClient.hasAuthFailure()) {
                        usedFallbackRoot = true;
                        for (int j = 0; j < PublicFileStorage.getCustomSettingsCount(); j++) {
                            PublicFileStorage.StorageRoot customWebDavSetting = PublicFileStorage.getCustomSetting(j);
                            if(null == customWebDavSetting) {
                                continue;
                            }
                            webDavClient = WebDavUtils.createWebDavClient(webDavClient.getRootUrl(), customWebDavSetting.getLogin(), customWebDavSetting.getPassword());
                            directoryListing = webDavClient.getResourceInfo(cookedUrl);
                            if (!webDavClient.hasAuthFailure()) {
                                usedFallbackRoot = false;
                                break;
                            }
                        }
                    }
                    String sErrorText = webDavClient.getErrorMessage();
                    if (sErrorText != null) {
                        if (i == count - 1) {
                            resultCode = -2;
                            errorText = sErrorText;
                            return null;
                        }
                        continue;
                    }
                    if (directoryListing != null && directoryListing.entries != null && directoryListing.entries.size() > 0) {
                        resources = new ArrayList<>();
                        resources.add(directoryListing.entries.get(0));
                        this.dirIndex = i;
                        usedFallbackRoot = false;
                        return null;
                    }
                    // An empty answer at the last root gives -6. Empty answers at earlier roots
                    // just move on to the next root.
                    if (i == count - 1) {
                        resultCode = -6;
                    }
                }
            } catch (Exception e) {
                // One exception ends the whole loop with -5; later roots are not tried.
                usedFallbackRoot = false;
                AppLogger.logException(e);
                AppLogger.logError("WEBDAVC", String.format("WebdavGetUrlInfoFromClickTask>%s, (initial=%s)", StringUtils.valueOrDefault(cookedUrl, "(null)"), StringUtils.valueOrDefault(this.path, "(null)")));
                resultCode = -5;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (null != titleText) {
                JobWorker.removeActiveKey(titleText);
            } else {
                JobWorker.endJob();
            }

            Object saveResult = null;
            if(usedFallbackRoot) {
                saveResult = params;
                params.notifyId = titleText;
                params.index = dirIndex;
            }
            else {
                // The anchor view and coordinates are handed on, so showResourceMenu and
                // handleResult can place their menus next to the clicked link.
                WebDavResult webDavResult = new WebDavResult(this.path, 0, resultCode, resources, errorText, dirIndex, false, this.anchorView, this.anchorX, this.anchorY);
                webDavResult.notificationText = titleText;
                webDavResult.isAnchored = isSilent;
                saveResult = webDavResult;
            }
            EventBus.post(157, 0, 0, saveResult);
        }

        @Override
        protected void onPreExecute() {
            if (null != titleText) {
                JobWorker.addActiveKey(titleText);
            } else {
                JobWorker.startJob("Проверка ссылки...");
            }
            resultCode = 0;
            errorText = null;
            resources = null;
        }
    }

    /**
     * Outcome object that every task posts. type matches the task's operation type: 0 link info, 1
     * folder, 3 upload, 4 new folder, 5 download, 6 folder chain, 7 delete, 8 rename, 9 copy, 10
     * move. resultCode is 0 or one of the negative codes set by the tasks. notificationText
     * carries the tag that handleResult checks with isOwnTaskTag.
     */
    public static class WebDavResult {
        public String notificationText;
        public String dialogTitle = null;
        /**
         * Notification tag for downloads and uploads. openDownloadedResult cancels the
         * notification it names.
         */
        public String resourceTitle = null;
        public View anchorView = null;
        public int anchorX = -1;
        public int anchorY = -1;
        /**
         * Set only by GetUrlInfoFromClickTask. It decides whether showResourceMenu and
         * handleResult show a menu or act at once.
         */
        public boolean isAnchored = false;
        public String path;
        public int type;
        public int resultCode;
        /**
         * One entry for link lookups, a whole listing for folder tasks, and null for tasks that
         * only report a status.
         */
        public ArrayList<WebDavClient.ResourceInfo> resourceList;
        public Uri uri;
        /**
         * Set only by DownloadFileTask; openDownloadedResult checks that it exists before offering
         * to open it.
         */
        public File localFile;
        public String errorText;
        public int dirIndex;
        /**
         * Carries the delete task's isFlag; the other tasks leave it false.
         */
        public boolean isFlag;

        public WebDavResult(String path, int type, int resultCode, ArrayList<WebDavClient.ResourceInfo> resourceList, String errorText, int dirIndex) {
            this(path, type, resultCode, resourceList, errorText, dirIndex, false, null, -1, -1);
        }

        public WebDavResult(String path, int type, int resultCode, ArrayList<WebDavClient.ResourceInfo> resourceList, String errorText, int dirIndex, boolean isFlag, View anchorView, int anchorX, int anchorY) {
            this.path = path;
            this.type = type;
            this.resultCode = resultCode;
            this.resourceList = resourceList;
            // uri and localFile always start null here; the posting task fills any of them
            // afterwards.
            this.uri = null;
            this.localFile = null;
            this.errorText = errorText;
            this.dirIndex = dirIndex;
            this.isFlag = isFlag;
            this.anchorView = anchorView;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }

    // параметры задачи для повторного запуска после ввода учетных данных
    public static class WebDavTaskParams {
        /**
         * Selects the createTask case that rebuilds the task; the default -1 makes createTask
         * return null.
         */
        public int operationType = -1;
        public String path = null;
        public String name = null;
        public int index = -1;
        public Uri uri = null;
        /**
         * For uploads it holds the title text, and for deletes the fallback JobWorker key, as
         * createTask reads it.
         */
        public String mimeType = null;
        public File localFile = null;
        public String titleText = null;
        /**
         * Download tasks keep the last-modified stamp here.
         */
        public String localName = null;
        public ArrayList<String> paths = null;
        /**
         * Holds the delete task's isFlag for the rebuilt task.
         */
        public boolean isPending = false;
        public String destPath = null;
        /**
         * Download display name or upload file name, depending on operationType.
         */
        public String url = null;
        /**
         * Tag handleResult checks with isOwnTaskTag. Each task sets it in onPostExecute just
         * before posting the params.
         */
        public String notifyId = null;
        public View view = null;
        public int anchorX = -1;
        public int anchorY = -1;
        public boolean isSilent = false;
        /**
         * Link-lookup tasks store isAnchored here, and createTask case 0 passes it back to the
         * constructor.
         */
        public boolean isShown = false;
    }
}
