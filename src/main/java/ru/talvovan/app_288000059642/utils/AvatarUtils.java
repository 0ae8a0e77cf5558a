/*
 * Picks one avatar URL out of a map of "avatar..." entries and resolves an avatar drawable for an
 * element. parseAvatars scans the entries once, sorting each key suffix into a category, then
 * applies a fixed priority to choose the URL. getAvatarDrawable prefers a cached bitmap and falls
 * back to a drawable built from the element's avatar string.
 */
package ru.talvovan.app_288000059642.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;

public class AvatarUtils {

    /**
     * The url field is set from the second constructor argument, urlForServer; the first argument
     * is not stored.
     */
    public static class AvatarUrls {
        public AvatarUrls(String url, String urlForServer) {
            this.url = urlForServer;
        }

        public String url;
    }

    public static AvatarUrls parseAvatars(HashMap<String, String> extra) {
        try
        {
            String aOriginal = null, aFull = null, aLast = null, aMini = null;
            int aMax = -1, aMin = -1;
            for(Map.Entry<String, String> e : extra.entrySet())
            {
                String key = e.getKey();
                String val = e.getValue();

                val = StringUtils.normalize(val);

                // Only keys that start with "avatar" and whose normalized value is non-empty
                // count; the text after that prefix decides the category.
                if (key != null && key.startsWith("avatar") && !StringUtils.isEmpty(val)) {
                    String t = key.substring("avatar".length());
                    final int n = StringUtils.parseInt(t, -1);

                    // A numeric suffix such as the one in "avatar10" only raises the highest
                    // number seen; it is never used as the URL directly.
                    if (n > 0) {
                        if (aMax < n)
                            aMax = n;
                        if (aMin < 0 || aMin > n)
                            aMin = n;
                        continue;
                    }

                    // Suffixes are tested with contains in this order, so a suffix holding both
                    // "full" and "mini" counts as full; the bare key "avatar" is kept as aLast.
                    final String ll = t;
                    if (ll.contains("original")) {
                        aOriginal = val;
                    } else if (ll.contains("full")) {
                        aFull = val;
                    } else if (ll.contains("mini")) {
                        aMini = val;
                    } else if (ll.length() == 0) {
                        aLast = val;
                    }
                }
            }

            String url = null;

            // Priority is original, then full, then bare "avatar"; if none of them is present, url
            // stays null.
            if (aOriginal != null)
                url = aOriginal;
            else if (aFull != null)
                url = aFull;
            else if (aLast != null)
                url = aLast;

            // When numbered keys exist, the mini value is replaced by the raw, unnormalized value
            // of the highest one; for keys avatar2 and avatar10, aMax is 10 and "avatar10" is
            // looked up.
            if (aMax > 0) {
                aMini = extra.get(String.format("%s%d", "avatar", aMax));
            }

            return new AvatarUrls(aMini, url);
        } catch (Exception ex) {
            return null;
        }
    }

    public static Drawable getAvatarDrawable(String avatarString, Element object)
    {
        Bitmap b = null;
        // The cache is queried only for a non-empty string; on an empty string or a cache miss,
        // object must be non-null for the fallback.
        if (avatarString != null && avatarString.length() > 0)
            b = ImageCache.getBitmap(null, avatarString);
        Drawable avatar = null;
        if(b != null)
            avatar = new BitmapDrawable(DrawableUtils.getResources(), b);
        else
            avatar = DrawableUtils.getDrawable(object.buildAvatarString(true));
        return avatar;
    }
}
