package ru.talvovan.app_288000059642.catalog;

import android.graphics.drawable.Drawable;

import java.util.Collection;
import java.util.HashMap;

import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.DrawableUtils;

/**
 * Drawables of users, cached per contact. The flag picks the picture: true the avatar photo,
 * false the status icon built from Contact.getStatusIcons(). A photo is kept only once its image
 * has loaded, so a missing download is tried again on the next call.
 */
public class AvatarUtils {

    public interface AvatarSource {
        Element.AvatarResult resolve();
    }

    private static final HashMap<String, Drawable> cache = new HashMap<>();
    private static final HashMap<String, String> statusSpecs = new HashMap<>();

    private static String keyOf(Element e, boolean photo) {
        return (photo ? "p" : "s") + e.toPosString();
    }

    public static Drawable getAvatar(Contact contact, boolean photo) {
        if (contact == null)
            return null;
        String key = keyOf(contact, photo);
        synchronized (cache) {
            Drawable d = cache.get(key);
            if (d != null)
                return d;
        }
        Drawable d;
        boolean keep;
        if (photo) {
            Element.AvatarResult r = contact.getAvatarFor(null);
            d = r.drawable;
            keep = r.loaded;
        } else {
            String spec = contact.getStatusIcons();
            d = DrawableUtils.getDrawable(spec);
            keep = true;
            synchronized (cache) {
                statusSpecs.put(key, spec);
            }
        }
        if (keep && d != null) {
            synchronized (cache) {
                cache.put(key, d);
            }
        }
        return d;
    }

    public static Drawable getAvatar(AvatarUser user) {
        if (user == null)
            return null;
        final AvatarUser u = user;
        return load(new SessionManager.IntPair(u.getType(), u.getSubtype()), new AvatarSource() {
            @Override
            public Element.AvatarResult resolve() {
                return u.loadAvatar();
            }
        });
    }

    /** Drawables of catalog users that are not contacts, keyed by type and id. */
    public static Drawable load(SessionManager.IntPair key, AvatarSource source) {
        String k = "u" + key.x + ":" + key.y;
        synchronized (cache) {
            Drawable d = cache.get(k);
            if (d != null)
                return d;
        }
        Element.AvatarResult r = source.resolve();
        if (r == null)
            return null;
        if (r.loaded && r.drawable != null) {
            synchronized (cache) {
                cache.put(k, r.drawable);
            }
        }
        return r.drawable;
    }

    public static void invalidate(Contact contact, boolean photo) {
        if (contact == null)
            return;
        synchronized (cache) {
            cache.remove(keyOf(contact, photo));
        }
    }

    /** Drops the cached picture and builds it again at once. */
    public static void cacheAvatar(Contact contact, boolean photo) {
        invalidate(contact, photo);
        getAvatar(contact, photo);
    }

    /** Returns true when the picture changed; the stale one is dropped then. */
    public static boolean updateCache(Contact contact, boolean photo) {
        if (contact == null)
            return false;
        if (photo) {
            cacheAvatar(contact, true);
            return true;
        }
        String key = keyOf(contact, false);
        String spec = contact.getStatusIcons();
        synchronized (cache) {
            if (spec.equals(statusSpecs.get(key)) && cache.containsKey(key))
                return false;
            cache.remove(key);
        }
        return true;
    }

    /** Builds the pictures of the given users (contacts or user ids) ahead of their display. */
    public static void preloadAvatars(Collection<?> users, boolean photo) {
        if (users == null)
            return;
        for (Object u : users.toArray()) {
            Element e = u instanceof Integer ? Catalog.getElement((Integer) u, 2) : u instanceof Element ? (Element) u : null;
            if (e instanceof Contact)
                cacheAvatar((Contact) e, photo);
        }
    }

    public static void refresh(Collection<Element> elements, boolean photo) {
        if (elements == null)
            return;
        for (Element e : elements) {
            if (e instanceof Contact)
                cacheAvatar((Contact) e, photo);
        }
    }
}
