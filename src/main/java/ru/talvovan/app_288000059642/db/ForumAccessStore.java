package ru.talvovan.app_288000059642.db;

import java.util.Map;

import ru.talvovan.app_288000059642.appinfo.ObjectStore;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NetworkCodes;

/**
 * The local copy of the forum subscriptions (object store NetworkCodes.FORUMS_STORE of base 3),
 * used while the server list of subscriptions has not arrived.
 */
public class ForumAccessStore {

    /**
     * The stored subscriptions as ForumHistorySync reads them: one "id=status;date=N;" line per
     * forum, or null when nothing is stored.
     */
    public static String getSerializedSubscriptions() {
        ObjectStore.StoredObject store = ObjectStore.getObject(NetworkCodes.code(3, NetworkCodes.FORUMS_STORE));
        if (store == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : store.getAll().entrySet()) {
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /** Without any subscription a forum is open when its feed is public. */
    public static boolean isAllowed(Element el) {
        return el != null && el.isFeedEnabled();
    }
}
