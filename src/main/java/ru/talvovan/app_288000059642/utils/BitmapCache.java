/*
 * Caches bitmaps as PNG bytes in a database table keyed by a session id and an object id.
 * storeBitmap compresses and scales an image before saving it, and loadBitmap decodes it and
 * compares the stored checksum with the caller's. Access-time updates are batched: markPending
 * adds keys to the shared pendingKeys map and schedules flushTask, which drains the map and
 * touches each entry. init creates the singleton once and deletes cached rows of other sizes.
 */
package ru.talvovan.app_288000059642.utils;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.concurrent.ConcurrentHashMap;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.SessionManager;

public class BitmapCache {

    /**
     * Default field values stand for a miss: no bitmap and not valid.
     */
    public static class CachedBitmap {
        
        public Bitmap bitmap = null;
        public boolean valid = false;
        
    }

    
    private static BitmapCache          instance = null;
    private static ConcurrentHashMap<SessionManager.IntPair, Integer> pendingKeys = 
        new ConcurrentHashMap<SessionManager.IntPair, Integer>();
    
    
    /**
     * The bitmap is returned even when the checksums differ, and valid reports whether they
     * matched. A null file_md5 is compared as an empty string after stripZeroChars, and a null
     * stored checksum always gives false. Negative ids or an empty query return the default miss.
     * Zero ids are accepted here, although storeBitmap rejects them.
     */
    public static CachedBitmap loadBitmap(int session_id, int object_id, String file_md5) {
        CachedBitmap res = new CachedBitmap();
        if ((session_id < 0) || (object_id < 0)) {
            return res;
        }
        SqlQueries.Query sqlstr = SqlQueries.EaCache.selectUrlAndRaw(session_id, object_id);
        if (sqlstr.length() == 0) {
            return res;
        }
        byte[] bytes;
        
        Cursor cur = null;
        try {
            cur = DbHelper.queryRaw(sqlstr);
            if ((cur != null) && (cur.getCount() > 0) && cur.moveToFirst()) {
                String md5 = cur.getString(0);
                bytes = cur.getBlob(1);
                res.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                res.valid = (md5 != null) ? md5.equals(DbHelper.stripZeroChars(StringUtils.valueOrDefault(file_md5, ""))) : false;
            }
        }
        finally {
            if (cur != null) {
                cur.close();
            }
        }
        return res;
    } //loadBitmap
    
    
    /**
     * Only the first call has any effect, so later calls with a different max_size do not run the
     * cleanup again.
     */
    public static void init(int max_size) {
        if (instance == null) {
            instance = new BitmapCache();
            SqlQueries.EaCache.deleteOtherSizes(max_size);
        }
    } //init
    
    
    
    
    /**
     * The shared map is rebuilt from a snapshot of its current keys plus the new pair, then
     * cleared and refilled. Every call schedules one more delayed flush.
     */
    public static void markPending(int session_id, int object_id) {
        if ((session_id < 0) || (object_id < 0)) {
            return;
        }
        HashMap<SessionManager.IntPair, Integer> map = new HashMap<SessionManager.IntPair, Integer>();
        
        SessionManager.IntPair pair; 
        for (Iterator iter = pendingKeys.keySet().iterator(); iter.hasNext();) {
            pair = (SessionManager.IntPair)iter.next();
            if (pair != null) {
                map.put(pair, pair.y);
            }
        }
        pair = new SessionManager.IntPair(session_id, object_id);
        map.put(pair, object_id);
        pendingKeys.clear();
        pendingKeys.putAll(map);
        
        
        WakeLockJobQueue.addDelayedJob(flushTask, 3000);
    } //markPending
    
    
    /**
     * The keys are copied and then cleared, so pairs marked while this loop runs wait for the next
     * flush. Extra scheduled runs find the map empty and return early.
     */
    public static Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            HashSet<SessionManager.IntPair> pairs = new HashSet<SessionManager.IntPair>();
            pairs.addAll(pendingKeys.keySet());
            pendingKeys.clear();
            
            if (pairs.size() == 0) {
                return;
            }
            int current_time = (int) (System.currentTimeMillis() / 1000);
            for (SessionManager.IntPair key : pairs) {
                if (key != null) {
                    SqlQueries.EaCache.touchAccessed(key.x, key.y, current_time);
                }
            }
        } //run
    };
    
    
    /**
     * Ids must be positive and both file and bitmap must be non-null. A failed compression or save
     * is silently skipped, leaving the cache without this entry.
     */
    public static void storeBitmap(int session_id, int object_id, String file, Bitmap bitmap) {
        if ((session_id <= 0) || (object_id <= 0)) {
            return;
        }
        if (file == null) {
            return;
        }
        if (bitmap == null) {
            return;
        }
        Bitmap.CompressFormat ft = Bitmap.CompressFormat.PNG;
        InputStream compressed_stream = null;
        
        try {
            compressed_stream = ScreenUtils.bitmapToStream(bitmap, ft);
        }
        catch (Exception ex) {
            //nothing
        }
        
        if (compressed_stream == null) {
            return;
        }
        
        // max_size is recorded with the row alongside the scaled bytes and their length. init
        // passes the same kind of size value to deleteOtherSizes.
        int max_size = DrawableUtils.getInstance().getMaxImageSize();
        compressed_stream = ScreenUtils.scaleBitmapToStream(compressed_stream, max_size, ft);
        
        PacketBuffer buf = new PacketBuffer();
        String format = "image/png";
        
        try {
            buf.readFrom(compressed_stream);
            buf.setPosition(0);
            int access_time = (int) (System.currentTimeMillis() / 1000);
            int raw_size = buf.size();
            
            SqlQueries.EaCache.save(session_id, object_id, file, buf.getBytes(), format, access_time, max_size, raw_size);
        }
        catch (Exception ex) {
            //nothing
        }
    } //storeBitmap

}
