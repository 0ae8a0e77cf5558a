/*
 * Routes taps on links in app text. handleClick decides between opening a link at once and showing
 * a two-item popup (open, copy) placed at the touch point, and it works out beforehand which
 * address the copy item should put on the clipboard; both paths end in openUrl. openUrlInternal
 * tries, in order, the send-log action, info links, image viewer links, app, repost and
 * local-buffer prefixes, mailto, tel, and minitel or unique-name lookups, then WebDAV paths, then
 * in-app deep links, and finally hands the link to an external viewer. Its flag argument skips
 * every step except the WebDAV one.
 */
package ru.talvovan.app_288000059642.utils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.URLEncoder;
import java.util.ArrayList;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.ImgViewerActivity;
import ru.talvovan.app_288000059642.bbcode.BbcodeParser;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.ResourceUrls;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.SessionManager;

/**
 * Обработчик кликов по URL-ссылкам для приложения
 */
public class LinkClickHandler {
    /**
     * Returns true on every path, including when view, activity or url is null, in which case
     * nothing happens; x and y are forwarded to WebDAV requests and used by the popup positioner.
     */
    public static boolean handleClick(final String url, final BaseActivity activity, final View view, final int x, final int y) {
        // Starts as the raw url and is replaced only when a more specific address is found for the
        // copy item.
        String copyUrl = url;
        if ((view != null) && (activity != null) && (url != null)) {
            // Проверка на WebDAV
            if (PublicFileStorage.isEnabled()) {
                PublicFileStorage.PathMatch match = PublicFileStorage.matchPath(url);
                // A negative index means the path matched no single configured storage, so all
                // settings are queried; otherwise the path is resolved against that storage and
                // its directory info is fetched. If resolving returns null, handling continues
                // with the link rules below.
                if (match.matched) {
                    String path = match.path;
                    int webdavIndex = match.webdavIndex;
                    if (webdavIndex < 0) {
                        AppLogger.logInfo("UCPC", String.format("click webdav =\"%s\" check all settings", path));
                        WebDavUtils.executeGetUrlInfo(path, activity.getTaskTag(), view, x, y, true);
                        return true;
                    }
                    String fullUrl = PublicFileStorage.resolveUrl(path, webdavIndex);
                    if (fullUrl != null) {
                        AppLogger.logInfo("UCPC", String.format("click webdav =\"%s\" setting index=%d", fullUrl, Integer.valueOf(match.webdavIndex)));
                        WebDavUtils.executeGetDirInfo(fullUrl, match.webdavIndex, activity.getTaskTag(), view, x, y, true);
                        return true;
                    }
                }
            }
            // resolved - для ссылки найден адрес для копирования, showMenu - показывать контекстное меню
            boolean resolved;
            boolean showMenu;
            // The send-log link never shows a menu and is opened directly.
            if (url.equals(StringUtils.getSendLogUrl())) {
                resolved = true;
                showMenu = false;
            } else {
                resolved = false;
                showMenu = true;
            }
            if (!resolved) {
                // For info links the address extracted by InfoUrlHelper is what gets copied; an
                // empty result is ignored.
                String infoUrl = InfoUrlHelper.parseInfoUrl(url);
                if (infoUrl != null && infoUrl.length() > 0) {
                    resolved = true;
                    copyUrl = infoUrl;
                }
            }
            if (!resolved) {
                // Image links copy the stored address img_url_<index> from the activity's image
                // info for the owner, or the fallback URL when the activity has no info for that
                // owner; a missing key copies the empty string.
                String imageRef = ResourceUrls.getImageRef(url);
                if (imageRef != null) {
                    SessionManager.IntPair userCodes = ResourceUrls.getOwnerCodes(imageRef);
                    int dbId = ResourceUrls.getImageIndex(imageRef);
                    String imageInfo = activity.getImageInfo(userCodes);
                    if (imageInfo != null) {
                        copyUrl = TagParser.getString(imageInfo, "img_url_" + String.valueOf(dbId), "");
                    } else {
                        copyUrl = ResourceUrls.getFallbackUrl(url);
                    }
                    resolved = true;
                }
            }
            if (!resolved) {
                // Last lookup: a URL stored for this link, when one exists.
                String dbUrl = BaseActivity.findStoredUrl(url);
                if (dbUrl != null) {
                    copyUrl = dbUrl;
                    resolved = true;
                }
            }
            // Repost and local-buffer links open directly without a menu, overriding whatever the
            // lookups above decided.
            if (url.startsWith("TalvovanRepostPrefix")) {
                resolved = true;
                showMenu = false;
            }
            if (url.startsWith("localbuf://")) {
                resolved = true;
                showMenu = false;
            }
            if (!(url.startsWith("mailto:") || url.startsWith("tel:")) && !resolved) {
                copyUrl = url;
            }
            // Без меню - сразу открываем ссылку
            if (!showMenu) {
                openUrl(url, activity, null, -1, -1, false);
                return true;
            }
            // Контекстное меню: открыть или скопировать ссылку
            final String urlToCopy = copyUrl;
            ArrayList<ContextMenus.MenuEntry> menuItems = new ArrayList<>();
            menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty", "Открыть", new View.OnClickListener() {
                @Override
                public void onClick(View widget) {
                    openUrl(url, activity, null, -1, -1, false);
                }
            }));
            menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_copy_html", "Копировать ссылку", new View.OnClickListener() {
                @Override
                public void onClick(View widget) {
                    // A negative value from copyToClipboard counts as failure.
                    boolean success = StringUtils.copyToClipboard(activity, urlToCopy, "some_url") >= 0;
                    String message = success ? "Ссылка скопирована в буфер обмена" : "Не удалось скопировать ссылку в буфер обмена";
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            }));
            // Despite its name, screenSize holds the activity's last touch point.
            Point screenSize = activity.getLastTouchPoint();
            ContextMenus.showMenuPositioned(menuItems, activity, view, screenSize.x, screenSize.y, 0, 0, false, new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Event code 184 is posted each time the popup is dismissed, whether or not an
                    // item was chosen.
                    EventBus.post(184);
                }
            }, new ContextMenus.MenuPositioner() {
                @Override
                public ContextMenus.MenuLocation position(View anchor, int contentWidth, int contentHeight, int screenWidth, int screenHeight) {
                    // Keeps the popup on screen by shifting it left or up by its overflow.
                    // Example: x = 900, contentWidth = 300, screenWidth = 1080 gives left = 1080 -
                    // 300 = 780. Offsets are not clamped at zero, so content wider than the screen
                    // gets a negative offset.
                    int left = x;
                    int top = y;
                    if (left + contentWidth > screenWidth) {
                        left = screenWidth - contentWidth;
                    }
                    if (top + contentHeight > screenHeight) {
                        top = screenHeight - contentHeight;
                    }
                    ContextMenus.MenuLocation location = new ContextMenus.MenuLocation();
                    location.gravity = 0;
                    location.offsetX = left;
                    location.offsetY = top;
                    return location;
                }
            });
        }
        return true;
    }

    /**
     * Plain entry point with no preview URL.
     */
    public static boolean openUrl(String url, BaseActivity activity, View view, int x, int y, boolean flag) {
        return openUrlInternal(url, activity, view, x, y, flag, null);
    }

    /**
     * Returns false only when activity or url is null; every other path returns true, whether or
     * not anything was opened.
     */
    public static boolean openUrlInternal(String url, final BaseActivity activity, View view, int x, int y, boolean flag, String previewUrl) {
        // Валидация входных параметров
        if ((activity == null) || (url == null)) {
            StringBuilder errorMsg = new StringBuilder("");
            if (activity == null) {
                errorMsg.append("act=null ");
            }
            if (url == null) {
                errorMsg.append("url=null ");
            }
            AppLogger.logWarning("UCPC", String.format("! no click, reason > %s", errorMsg.toString().trim()));
            return false;
        }
        // With flag set, this and every link-type check up to the WebDAV block are skipped.
        if (!flag && url.equals(StringUtils.getSendLogUrl())) {
            activity.handleInnerAction("defSendLogInnerUrl");
            return true;
        }
        SessionManager.logEvent("UCPC", String.format("clicked -> %s", url));
        // Информационная ссылка, обработанная отдельно
        if (!flag && InfoUrlHelper.fetchFileInfo(url)) {
            return true;
        }
        if (!flag) {
            // Обработка URL изображений
            String httpUrl = ResourceUrls.getImageRef(url);
            // Image links open the built-in viewer with every image of the owner's set and the
            // tapped index; without image info for the owner, the url is swapped for its fallback
            // and the remaining rules run on that address.
            if (httpUrl != null) {
                SessionManager.IntPair userCodes = ResourceUrls.getOwnerCodes(httpUrl);
                int dbId = ResourceUrls.getImageIndex(httpUrl);
                String imageInfo = activity.getImageInfo(userCodes);
                if (imageInfo != null) {
                    int imageCount = TagParser.getInt(imageInfo, "img_count", -1);
                    Intent intent = new Intent(activity, ImgViewerActivity.class);
                    BundleUtils.putInt(intent, "img_count_param", imageCount);
                    BundleUtils.putInt(intent, "img_index_param", dbId);
                    // Each image passes its address and its type, which defaults to "url" when
                    // none is stored; a missing img_count gives -1 and the loop adds nothing.
                    for (int i = 0; i < imageCount; i++) {
                        BundleUtils.putString(intent, "img_url_prefix_" + String.valueOf(i), TagParser.getString(imageInfo, "img_url_" + String.valueOf(i), ""));
                        String imageUrlType = TagParser.getString(imageInfo, "img_url_type_" + String.valueOf(i), "url");
                        BundleUtils.putString(intent, "img_url_type_" + String.valueOf(i), imageUrlType);
                    }
                    BaseActivity.startActivityLogged(activity, intent, String.format("%s:imgView -> %s", "UCPC", url));
                    return true;
                }
                url = ResourceUrls.getFallbackUrl(url);
            }
            // Обработка специальных префиксов
            if (url.startsWith("TalvovanAppUrlPrefix")) {
                BaseActivity.openAppUrl(url, activity);
                return true;
            } else if (url.startsWith("TalvovanRepostPrefix")) {
                // Expected shape is TalvovanRepostPrefix:user:message->repost:timestamp, so
                // "TalvovanRepostPrefix:7:42->5:1000" yields user 7, message 42, repost 5 and
                // timestamp 1000. Each read falls back to -1, and any negative field means nothing
                // opens while the tap still counts as handled.
                StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(url);
                tokenizer.skipPrefix("TalvovanRepostPrefix:");
                int userId = tokenizer.readIntUntil(":", -1);
                int messageId = tokenizer.readIntUntil("->", -1);
                int repostId = tokenizer.readIntUntil(":", -1);
                int timestamp = tokenizer.readRemainingInt(-1);
                if (userId >= 0 && messageId >= 0 && repostId >= 0 && timestamp >= 0) {
                    Intent intent = BaseActivity.buildRepostIntent(activity, messageId, userId, false, "", repostId, timestamp);
                    if (intent != null) {
                        BaseActivity.startActivityLogged(activity, intent, String.format("%s:repost_url -> %s", "UCPC", url));
                    }
                }
                return true;
            } else if (url.startsWith("TalvovanRepostForumInfoPrefix")) {
                StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(url);
                tokenizer.skipPrefix("TalvovanRepostForumInfoPrefix:");
                // The type comes before the id in the url, while openRepostForumInfo takes the id
                // first.
                int repostType = tokenizer.readIntUntil(":", -1);
                int repostId = tokenizer.readRemainingInt(-1);
                BaseActivity.openRepostForumInfo(activity, repostId, repostType);
                return true;
            } else if (url.startsWith("localbuf://")) {
                return true;
            } else {
                // Обработка mailto
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse(url));
                    BaseActivity.startActivityLogged(activity, intent, String.format("%s:mailto -> %s", "UCPC", url));
                    return true;
                } else if (url.startsWith("tel:")) {
                    AppLogger.logInfo("UCPC", String.format("click link phone =\"%s\"", url));
                    // Without CALL_PHONE permission the number is kept on the activity and
                    // permission is requested with code 121; no call is placed on this tap.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        activity.pendingPhoneUrl = url;
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 121);
                        return true;
                    }
                    Intent intent = new Intent("android.intent.action.CALL");
                    intent.setData(Uri.parse(url));
                    BaseActivity.startActivityLogged(activity, intent, String.format("%s:phone_link -> %s", "UCPC", url));
                    return true;
                } else {
                    // Ссылка на minitel или на уникальное имя
                    boolean isRelay = StringUtils.isMinitelLink(url);
                    // The unique-name test runs only when the url is not a minitel link, so
                    // minitel wins if both would match.
                    boolean isTalvovanUniqname = !isRelay && StringUtils.isUniqueNameLink(url);
                    if (isRelay || isTalvovanUniqname) {
                        // Drops the first character of the url, then URL-encodes the rest as UTF-8
                        // into the query parameter for its kind.
                        String elementName = url.substring(1);
                        String queryParam = "";
                        try {
                            if (isRelay) {
                                queryParam = "&minitel=" + URLEncoder.encode(elementName, "utf8");
                            } else {
                                queryParam = "&talvovan_uniqname=" + URLEncoder.encode(elementName, "utf8");
                            }
                        } catch (Exception e) {
                            AppLogger.logException(e);
                            AppLogger.logError("UCPC", "talvovan id error for " + url);
                        }
                        // An encoding failure leaves queryParam empty, so no lookup runs and an
                        // error is logged; the tap is still reported as handled.
                        if (queryParam.length() > 0) {
                            new ElementLookupTask(activity, queryParam).execute(new Void[0]);
                        } else {
                            AppLogger.logError("UCPC", "url postfix empty for " + url);
                        }
                        return true;
                    }
                }
            }
        }
        // Повторная проверка WebDAV
        if (PublicFileStorage.isEnabled()) {
            PublicFileStorage.PathMatch match = PublicFileStorage.matchPath(url);
            if (match.matched) {
                String path = match.path;
                int webdavIndex = match.webdavIndex;
                if (webdavIndex < 0) {
                    AppLogger.logInfo("UCPC", String.format("click webdav =\"%s\" check all settings", path));
                    WebDavUtils.executeGetUrlInfo(path, activity.getTaskTag(), view, x, y, flag);
                    return true;
                }
                String fullUrl = PublicFileStorage.resolveUrl(path, webdavIndex);
                if (fullUrl != null) {
                    AppLogger.logInfo("UCPC", String.format("click webdav =\"%s\" setting index=%d", fullUrl, Integer.valueOf(match.webdavIndex)));
                    WebDavUtils.executeGetDirInfo(fullUrl, match.webdavIndex, activity.getTaskTag(), view, x, y, flag);
                    return true;
                }
            }
        }
        // Внешняя ссылка, если её не обработали внутри приложения
        if (!flag) {
            // The url is remembered and offered to the in-app deep-link router; only a negative
            // result sends it, normalized and converted to a preview URL, to an external
            // ACTION_VIEW activity.
            StringUtils.rememberUrl(url);
            if (DeepLinkRouter.processUrlAsInnerLink(url, activity, true, previewUrl) < 0) {
                url = BbcodeParser.toPreviewUrl(StringUtils.normalizeUrl(url));
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                BaseActivity.startActivityLogged(activity, intent, String.format("%s:external_url -> %s", "UCPC", url));
            }
        }
        return true;
    }
}
