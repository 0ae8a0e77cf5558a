/*
 * Serves images by URI from three places: a database table of locally stored attachments, a bitmap
 * cache keyed by a (type, number) pair, or files in a cache directory, and downloads anything
 * missing in the background. getBitmap is the entry point. Localbuf URIs are decoded from the
 * SendAttachments table. Key objects of four recognised types go through BitmapCache, and every
 * other key is read from a file named by cacheFileName. On a miss the URI and its key object go
 * into pendingRequests, and scheduleDownloads queues one shared Runnable that downloads each
 * entry, records failures in failedKeys and posts an event. init must run first so that cacheDir
 * is set.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;

import androidx.core.util.Pair;

import java.util.concurrent.ConcurrentHashMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.AvatarUser;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.SessionManager;

public class ImageCache {

    /**
     * Maps each URI waiting for download to its key object. A null key is stored as the string
     * "url_obj" because ConcurrentHashMap rejects null values, and a second request for the same
     * URI replaces the earlier key.
     */
    private static ConcurrentHashMap<String, Object> pendingRequests = new ConcurrentHashMap();
    /**
     * Created on first use by downloadTask() and reused for every scheduled run.
     */
    private static Runnable downloadTask;
    private static ImageCache instance;
    private static File cacheDir;
    /**
     * Keys whose download failed: the key object itself, or the URI when the key was null or
     * "url_obj". Nothing here removes entries, so getBitmap keeps returning null for them without
     * retrying.
     */
    public static HashSet<Object> failedKeys;
    private static String TAG = "IMGLoader";

    /**
     * Remembers views that asked for a URI whose bitmap was not yet available, so they can be
     * collected when it arrives. Views are held by SoftReference so the list does not keep them
     * alive.
     */
    public static class AttachedViewCache {
        private ArrayList<Pair<SoftReference<View>, String>> views =
                new ArrayList<Pair<SoftReference<View>, String>>();

        private static AttachedViewCache instance;

        public static void init() {
            if(instance == null)
                instance = new AttachedViewCache();
        }

        /**
         * Returns null until init has been called.
         */
        public static AttachedViewCache getInstance() {
            return instance;
        }

        /**
         * Passes no key object, so non-localbuf URIs take the cache-file route in getBitmap. On a
         * null result (miss, pending download or known failure) the view is registered, and
         * repeated calls add repeated entries.
         */
        public Bitmap getBitmapOrRegister(View v, String uri) {
            Bitmap bmp = ImageCache.getBitmap(null, uri);
            if(bmp == null) {
                views.add(new Pair<>(new SoftReference<>(v), uri));
            }

            return bmp;
        }

        /**
         * Removes every entry for uri, including those whose view was already collected, and
         * returns only the live views. Returns null rather than an empty list when none are live.
         */
        public ArrayList<View> takeViews(String uri) {

            ArrayList<View> rv = null;
            Iterator<Pair<SoftReference<View>, String>> it = views.iterator();
            while(it.hasNext()) {
                Pair<SoftReference<View>, String> p = it.next();
                if(p.second.equals(uri)) {
                    if(p.first != null && p.first.get() != null) {
                        View v = p.first.get();
                        if(rv == null)
                            rv = new ArrayList<>();

                        rv.add(v);
                    }

                    // Removal happens whether or not the view survived, so cleared references do
                    // not pile up in the list.
                    it.remove();
                }
            }

            return rv;
        }
    }

    /**
     * Chooses cacheDir. Prefers a "BIMList" directory on mounted external storage, proves it
     * writable by creating, writing and deleting a test file, and falls back to the app's internal
     * cache directory on any failure.
     */
    private ImageCache(Context context) {
        cacheDir = null;

        boolean sdState = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdState) {
            try {
                cacheDir = new File(Environment.getExternalStorageDirectory(), "BIMList");
                // An existing directory skips mkdirs; a failed mkdirs means the card is unusable.
                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                    // cannot write to card
                    cacheDir = null;

                }
                else {

                    {
                        // write test
                        File file = new File(cacheDir, "test.txt");
                        // A leftover test file is deleted first so createNewFile starts from an
                        // empty file.
                        if(file.exists())
                            file.delete();

                        file.createNewFile();
                        OutputStream os = new FileOutputStream(file);
                        os.write(new byte[]{1, 2, 3});
                        os.close();
                        file.delete();
                    }
                }
            }
            catch(Exception ex) {
                // Any exception during the write test, such as a permission error, sends us to the
                // internal-cache fallback below.
                cacheDir = null;
            }
        }

        if(cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
    }

    /**
     * Only the first call builds the instance; later calls and their contexts are ignored, so
     * cacheDir stays as first chosen.
     */
    public static void init(Context context) {
        if (instance == null)
            instance = new ImageCache(context);
    }

    /**
     * Returns null when the file cannot be opened or read (the exception is logged) or when
     * BitmapFactory cannot decode it.
     */
    private static Bitmap decodeFile(File f) {
        try
        {
        try (FileInputStream in = new FileInputStream(f))
        {
            return BitmapFactory.decodeStream(in, null, null);
        }
        } catch (IOException e)
        {
          AppLogger.logException(e);
        }

        return null;
    }

    /**
     * Looks up the key object when there is one and the URI otherwise, the same split markFailed
     * uses when adding. Object keys match through their own equals and hashCode.
     */
    public static synchronized boolean isFailed(Object bo, String uri) {
        if(failedKeys == null)
            return false;

        if(bo != null)
            return failedKeys.contains(bo);
        else
            return failedKeys.contains(uri);
    }

    /**
     * Checks only the file route: a missing or zero-length file counts as not cached. Downloads
     * for the four BitmapCache key types leave their file empty, so this returns false for them.
     */
    public static boolean isCached(Object bo, String uri) {
        String fname = cacheFileName(bo, uri);
        File f = new File(cacheDir, fname);

        return (f.exists() && f.length() > 0);
    }

    /**
     * Localbuf URIs are handled before the failure check, so they are never marked failed or
     * downloaded.
     */
    public static Bitmap getBitmap(Object bo, String uri) {
        if(isLocalBuf(uri)) {
            return loadAttachment(uri);
        }

        if(isFailed(bo, uri))
            return null;

        Bitmap rv = null;
        boolean needDownload = true;
        boolean isElement = false;
        int type = -1;
        int number = -1;
        // Element, AvatarUser, CatalogNode and IntPair keys each yield a (type, number) pair and
        // use BitmapCache. Any other key, including null or a String, uses a file.
        if(bo != null && bo instanceof Element) {
            isElement = true;
            type = ((Element)bo).getType();
            number = ((Element)bo).getId();
        } else
        if(bo != null && bo instanceof AvatarUser) {
            isElement = true;
            type = ((AvatarUser)bo).getType();
            number = ((AvatarUser)bo).getSubtype();
        } else
        if(bo != null && bo instanceof UserCatalogUtils.CatalogNode) {
            isElement = true;
            type = ((UserCatalogUtils.CatalogNode)bo).getType();
            number = ((UserCatalogUtils.CatalogNode)bo).getSubtype();
        } else
        if(bo != null && bo instanceof SessionManager.IntPair) {
            isElement = true;
            type = ((SessionManager.IntPair)bo).x;
            number = ((SessionManager.IntPair)bo).y;
        }

        // try load from BitmapCache
        if(isElement) {
            // A cached entry that is not valid still returns its bitmap but schedules a fresh
            // download. markPending is only called when a bitmap was actually found.
            BitmapCache.CachedBitmap cb = BitmapCache.loadBitmap(type, number, uri);
            if(cb != null) {
                rv = cb.bitmap;
                needDownload = !cb.valid;
                if(rv != null)
                    BitmapCache.markPending(type, number);
            }
        } else {
            // The file name depends on both the key and the URI. A file that exists but fails to
            // decode returns null with needDownload false, so it is not fetched again here.
            String fname = cacheFileName(bo, uri);
            File f = new File(cacheDir, fname);
            if(!f.exists() || f.length() == 0) {
                needDownload = true;
            }
            else {
                rv = decodeFile(f);
                needDownload = false;
            }
        }

        if(needDownload) {
            // The placeholder is needed because the map rejects null values; the download task
            // maps it back to the URI.
            if(bo == null)
                bo = "url_obj";
            pendingRequests.put(uri, bo);
            // Every miss schedules another run, even if the URI was already pending.
            scheduleDownloads();
        }

        return rv;
    }

    public static String buildLocalBufUrl(String mimeType, int type, int a, int b, int number,
                                          String fileName, long seq) {
        fileName = StringUtils.orDefault(fileName, "image/jpeg").replaceAll("/", ".");
        return String.format("%s%s.c%de%d.%d.%d.%s.%d/",
                "localbuf://", mimeType, type, a, b, number, fileName, seq);
    }

    /**
     * Fetches the row whose URL matches and decodes the blob in column 2. The cursor is closed in
     * finally on every path. The not-found log runs only when no row came back; a blob that fails
     * to decode returns null silently.
     */
    public static Bitmap loadAttachment(String uri) {
        String sql = SqlQueries.SendAttachments.buildSelectByUrl(uri);
        Cursor cur = null;
        try {
            cur = DbHelper.queryRaw(sql);
            if(cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                byte[] buf = cur.getBlob(2);
                return BitmapFactory.decodeByteArray(buf, 0, buf.length);
            }
        }
        finally {
            if(cur != null)
                cur.close();
        }

        AppLogger.logError(TAG, "ATTACH NOT FOUND " + uri);
        return null;
    }

    /**
     * A String key is returned as is, so a null key and "url_obj" both give "url_obj". An Element
     * gives "element_<type>_<id>", for example "element_5_7". Any other object gives its class's
     * simple name, so all AvatarUser, CatalogNode or IntPair keys share one name.
     */
    public static String keyOf(Object bo) {
        String fname;
        if(bo instanceof String)
            fname = (String)bo;
       else
        if(bo instanceof Element)
            fname = String.format("element_%d_%d",
                    ((Element)bo).getType(),
                    ((Element)bo).getId());
        else
            if(bo == null)
                fname = "url_obj";
            else
                fname = bo.getClass().getSimpleName();

        return fname;
    }

    /**
     * Appends a name-based UUID of the URI's bytes with its dashes removed, which is 32 hex
     * digits, so a key of "url_obj" gives "url_obj." followed by those digits. The same URI always
     * maps to the same name.
     */
    public static String cacheFileName(Object bo, String uri) {
        String fname = keyOf(bo);
        String uuid = UUID.nameUUIDFromBytes(uri.getBytes()).toString();
        uuid = uuid.replace("-", "");

        return fname + "." + uuid;
    }

    /**
     * Uses the current time in milliseconds as the sequence and tries again while that key already
     * exists in the table, so two stores in the same millisecond get different keys. The returned
     * key can later be passed to getBitmap.
     */
    public static String storeWithTime(String mimeType, int threadId, int a, int b, int number,
                                     String fileName, byte[] image) {
        fileName = StringUtils.orDefault(fileName, "image/jpeg");
        String localKey;
        do {
            localKey = buildLocalBufUrl(mimeType, threadId, a, b, number, fileName, System.currentTimeMillis());
        } while(SqlQueries.SendAttachments.existsLocalKey(localKey));

        SqlQueries.SendAttachments.insert(localKey, mimeType, b, fileName, image);
        return localKey;
    }

    /**
     * Same as storeWithTime, but each attempt draws a fresh sequence from
     * SessionManager.nextSequence instead of the clock.
     */
    public static String storeWithId(String mimeType, int threadId, int a, int b, int number,
                                      String fileName, byte[] image) {

        fileName = StringUtils.orDefault(fileName, "image/jpeg");
        String localKey;
        do {
            long seq = SessionManager.nextSequence();
            localKey = buildLocalBufUrl(mimeType, threadId, a, b, number, fileName, seq);
        } while(SqlQueries.SendAttachments.existsLocalKey(localKey));

        SqlQueries.SendAttachments.insert(localKey, mimeType, b, fileName, image);

        return localKey;
    }

    /**
     * Null-safe, so a null URI is simply not a local buffer.
     */
    public static boolean isLocalBuf(String uri) {
        return uri != null && uri.startsWith("localbuf://");
    }

    private static Runnable downloadTask() {
        if(downloadTask == null) {
            downloadTask = new Runnable() {

                // Takes the class lock, the same one isFailed uses through its synchronized
                // modifier, so the lazily created set is shared consistently.
                private void markFailed(Object bo, String uri) {
                    synchronized (ImageCache.class) {
                        if(failedKeys == null)
                            failedKeys = new HashSet<>();

                        if(bo == null || "url_obj".equals(bo))
                            failedKeys.add(uri);
                        else
                            failedKeys.add(bo);
                    }
                }

                // Deletes every file in cacheDir whose name starts with keyOf(bo), clearing
                // earlier downloads for that key before the new file is created. Null and
                // "url_obj" keys are skipped, so URL-only cache files are never removed here. For
                // keys named by class, the prefix matches every file of that class.
                private void deleteOldFiles(Object bo) {
                    if(bo == null)
                        return;
                    if("url_obj".equals(bo))
                        return;

                    final String prefix = keyOf(bo);
                    File[] dirFiles = cacheDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname != null && pathname.getName() != null &&
                                    pathname.getName().startsWith(prefix);
                        }
                    });

                    if(dirFiles != null) {
                        for(File fp : dirFiles) {
                            fp.delete();
                        }
                    }
                }

                // The iterator over the ConcurrentHashMap is weakly consistent, so entries added
                // during a run may or may not be seen; one that is missed stays pending for a
                // later scheduled run.
                @Override
                public void run() {
                    Iterator<Map.Entry<String, Object>> iter = pendingRequests.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, Object> entry = iter.next();
                        String uri = entry.getKey();
                        Object bo = entry.getValue();

                        // build file name to load to
                        String fname = cacheFileName(bo, uri);

                        try {
                            // clean-up old files
                            deleteOldFiles(bo);

                            // create new file
                            File fImage = new File(cacheDir, fname);
                            // The file is created before connecting, so it exists, and stays
                            // empty, even when the download later fails.
                            fImage.createNewFile();

                            // connect to URL
                            HttpURLConnection conn =
                                    (HttpURLConnection) new URL(uri).openConnection();
                            UserAgentHelper.setUserAgent(conn);

                            // setup redirect handling
                            int status = conn.getResponseCode();
                            boolean redirect = false;
                            if (status != HttpURLConnection.HTTP_OK) {
                                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                                        || status == HttpURLConnection.HTTP_MOVED_PERM
                                        || status == HttpURLConnection.HTTP_SEE_OTHER)
                                    redirect = true;
                            }

                            boolean attachHeader = false;
                            // Counts redirect responses. Trace: the first redirect sets 1, and
                            // each further redirect response adds 1. The 7th one sets attachHeader
                            // and breaks, so at most 6 redirect targets are opened.
                            int redirectCount = redirect ? 1 : 0;
                            while (redirect) {

                                // get redirect url from "location" header field
                                String newUrl = conn.getHeaderField("Location");

                                // get the cookie if needed
                                String cookies = conn.getHeaderField("Set-Cookie");

                                // open the new connection again
                                conn = (HttpURLConnection) new URL(newUrl).openConnection();
                                UserAgentHelper.setUserAgent(conn);
                                if (cookies != null)
                                    conn.setRequestProperty("Cookie", cookies);

                                status = conn.getResponseCode();
                                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                                        || status == HttpURLConnection.HTTP_MOVED_PERM
                                        || status == HttpURLConnection.HTTP_SEE_OTHER)
                                    redirect = true;
                                else
                                    redirect = false;

                                if (redirect) {
                                    ++redirectCount;
                                    if (redirectCount > 6)
                                        attachHeader = true;

                                    if (attachHeader)
                                        break;
                                }
                            }

                            // Too many redirects: the key is marked failed and removed, and no
                            // event is posted.
                            if (attachHeader) {
                                markFailed(bo, uri);
                                pendingRequests.remove(uri, entry.getValue());
                                continue;
                            }

                            // Keys of the four BitmapCache types are buffered in memory for
                            // decoding, and everything else streams into fImage.
                            boolean storeBitmaps = bo != null && (bo instanceof Element
                                    || bo instanceof AvatarUser
                                    || bo instanceof UserCatalogUtils.CatalogNode
                                    || bo instanceof SessionManager.IntPair);
                            boolean storeFiles = !storeBitmaps;

                            // For a non-redirect error status, getInputStream throws, and the
                            // catch below marks the key failed.
                            InputStream is = new BufferedInputStream(conn.getInputStream());
                            byte[] buf = new byte[1024];


                            int bytesRead = -1;

                            PacketBuffer pb = new PacketBuffer();
                            OutputStream fOut = null;
                            try {
                                if (storeFiles) {
                                    fOut = new FileOutputStream(fImage);
                                }

                                while ((bytesRead = is.read(buf)) != -1) {
                                    if (storeBitmaps)
                                        pb.writeBytesRange(buf, 0, bytesRead);
                                    else
                                    {
                                        if (storeFiles)
                                            fOut.write(buf, 0, bytesRead);
                                    }
                                }

                                if (storeFiles) {
                                    fOut.flush();
                                }
                            } finally {
                                // The nested finally closes the input stream even if closing the
                                // file throws.
                                try {
                                    if (fOut != null)
                                        fOut.close();
                                } finally {
                                    is.close();
                                }
                            }

                            // URL-only keys become the URI string, so the event and the
                            // AvatarCache call below receive the URI.
                            if(bo == null || "url_obj".equals(bo)) {
                                bo = uri;
                            }

                            //post uri loaded
                            if(bo != null) {
                                int type = -1;
                                int number = -1;
                                if(bo instanceof Element) {
                                    type = ((Element)bo).getType();
                                    number =((Element)bo).getId();
                                } else
                                if(bo instanceof AvatarUser) {
                                    type = ((AvatarUser)bo).getType();
                                    number = ((AvatarUser)bo).getSubtype();
                                } else
                                if(bo instanceof UserCatalogUtils.CatalogNode) {
                                    type = ((UserCatalogUtils.CatalogNode)bo).getType();
                                    number = ((UserCatalogUtils.CatalogNode)bo).getSubtype();
                                } else
                                if(bo instanceof SessionManager.IntPair)
                                {
                                    type = ((SessionManager.IntPair)bo).x;
                                    number = ((SessionManager.IntPair)bo).y;
                                }

                                // Only the four recognised key types set type or number, so this
                                // decodes the in-memory bytes just for them. storeBitmap is called
                                // even when decoding returned null.
                                if(type >= 0 || number >= 0) {
                                    pb.setPosition(0);
                                    Bitmap bmp = BitmapFactory.decodeByteArray(pb.getBytes(),
                                            0, pb.size());

                                    BitmapCache.storeBitmap(type, number, uri, bmp);
                                }

                                // After storing, an Element refreshes its avatar, and a URI string
                                // is removed from AvatarCache.
                                if(bo instanceof Element) {
                                    Element elem = (Element)bo;
                                    Element.refreshAvatar(elem);
                                } else
                                if(bo instanceof String) {
                                    AvatarCache.removeAvatarFromCache((String)bo);
                                }
                            }

                            // notify listeners that the image has been loaded
                            EventBus.post(86, 0, 0, bo);
                        } catch (Exception ex) {
                            // Any exception from the connection, the file or decoding is logged
                            // with the URI and marks the key failed; the entry is still removed
                            // below.
                            AppLogger.logWarning(TAG, String.format("broken>%s", StringUtils.orDefault(uri, "")));
                            markFailed(bo, uri);
                        }


                        // Removes the entry only if it still maps to the same key object, so a
                        // newer request for this URI with a different key, added during the
                        // download, stays pending.
                        pendingRequests.remove(uri, entry.getValue());
                    }
                }
            };
        }

        return downloadTask;
    }

    public static void scheduleDownloads() {
        // Queues the shared task with a delay of 500. Several calls queue several runs, and a
        // later run simply finds fewer or no pending entries.
        WakeLockJobQueue.addDelayedJob(downloadTask(), 500);
    }

    public static File getCacheDir() {
        // Returns null until init has run, even though the static cacheDir field might not be
        // null.
        if(instance == null)
            return null;
        return cacheDir;
    }
}
