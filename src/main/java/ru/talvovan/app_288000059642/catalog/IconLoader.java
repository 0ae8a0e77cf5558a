/*
 * Caches drawables in one static map, locking on that map, under keys made of a letter for the
 * flag plus the element's position string. getAvatar reads the map and builds the picture on a
 * miss; cacheAvatar drops the entry and then calls getAvatar to rebuild it; reload runs
 * cacheAvatar over a collection.
 */
package ru.talvovan.app_288000059642.catalog;

import android.graphics.drawable.Drawable;

import java.util.Collection;
import java.util.HashMap;

import ru.talvovan.app_288000059642.utils.DrawableUtils;

/**
 * Drawables of catalog elements other than contacts (see AvatarUtils for those). True picks the
 * element's own picture, kept once loaded; false the drawable of its type.
 */
public class IconLoader {

    private static final HashMap<String, Drawable> cache = new HashMap<>();

    /**
     * The "p" or "t" prefix keeps an element's photo and type picture apart in the shared map.
     */
    private static String keyOf(Element e, boolean photo) {
        return (photo ? "p" : "t") + e.toPosString();
    }

    public static Drawable getAvatar(Element element, boolean photo) {
        if (element == null)
            return null;
        String key = keyOf(element, photo);
        // The lock is released while the picture is built, so two threads may build the same one;
        // the later put wins.
        synchronized (cache) {
            Drawable d = cache.get(key);
            if (d != null)
                return d;
        }
        Drawable d;
        boolean keep;
        if (photo) {
            Element.AvatarResult r = element.getAvatarFor(null);
            d = r.drawable;
            keep = r.loaded;
        } else {
            // The type picture comes from the element's avatar string built with true.
            d = DrawableUtils.getDrawable(element.buildAvatarString(true));
            keep = true;
        }
        if (keep && d != null) {
            synchronized (cache) {
                cache.put(key, d);
            }
        }
        return d;
    }

    public static void cacheAvatar(Element element, boolean photo) {
        if (element == null)
            return;
        synchronized (cache) {
            cache.remove(keyOf(element, photo));
        }
        getAvatar(element, photo);
    }

    public static void reload(Collection<Element> elements, boolean photo) {
        if (elements == null)
            return;
        for (Element e : elements) {
            // Null entries and contacts are skipped.
            if (e != null && !(e instanceof Contact))
                cacheAvatar(e, photo);
        }
    }
}
