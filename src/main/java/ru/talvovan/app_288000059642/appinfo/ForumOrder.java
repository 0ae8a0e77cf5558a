package ru.talvovan.app_288000059642.appinfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.talvovan.app_288000059642.adapters.ForumsListAdapter;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NetworkCodes;

/**
 * The user's own order of the forum list, kept in the server object 337 as "type:id" keys with
 * the position as value.
 */
public class ForumOrder {

    private static ObjectStore.StoredObject settings = null;

    private static ObjectStore.StoredObject getSettings() {
        if (settings == null)
            settings = ObjectStore.getObject(NetworkCodes.combine(3, 337));
        return settings;
    }

    /** A new user area reads the object again and subscribes it. */
    public static void resetSettings() {
        settings = null;
        ObjectStore.queueType(337);
    }

    /** The forum list holds its forums wrapped for the adapter. */
    private static Object unwrap(Object item) {
        return item instanceof ForumsListAdapter.ItemWrapper ? ((ForumsListAdapter.ItemWrapper) item).item : item;
    }

    /** Forums without a stored position go last. */
    private static int positionOf(Object item) {
        item = unwrap(item);
        if (!(item instanceof Element))
            return Integer.MAX_VALUE;
        String key = Element.toPairString((Element) item);
        return key == null ? Integer.MAX_VALUE : getSettings().getInt(key, Integer.MAX_VALUE);
    }

    public static void saveOrder(List<Object> items) {
        ObjectStore.StoredObject st = getSettings();
        st.beginBatch();
        try {
            int pos = 0;
            for (Object entry : items) {
                Object item = unwrap(entry);
                if (!(item instanceof Element))
                    continue;
                String key = Element.toPairString((Element) item);
                if (key != null)
                    st.putValue(key, String.valueOf(pos++));
            }
        } finally {
            st.endBatch();
        }
    }

    public static void sortByOrder(List<Object> items) {
        Collections.sort(items, new OrderComparator());
    }

    private static boolean isPinned(Object item) {
        item = unwrap(item);
        return item instanceof Element && ForumCache.isPinned((Element) item);
    }

    /** Pinned forums stay first, as in the default order; then the stored positions. */
    public static class OrderComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            boolean p1 = isPinned(o1);
            if (p1 != isPinned(o2))
                return p1 ? -1 : 1;
            return Integer.compare(positionOf(o1), positionOf(o2));
        }
    }
}
