/*
 * Keeps a shared set of the elements the session can reach, rebuilt by refreshAccessible and read
 * by contains. For a brand session the root is the current user, and the pending and friends
 * caches are added to it. Otherwise the root is the group element in category 1. The root's child
 * links are always included. Both methods lock on the set itself.
 */
package ru.talvovan.app_288000059642.catalog;

import java.util.HashSet;

import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;

public class AccessibleContacts {
    public static HashSet<Element> accessibleSet = new HashSet<>();

    public static boolean contains(Element el) {
        if (el == null) return false;
        synchronized(accessibleSet) {
            return accessibleSet.contains(el);
        }
    }

    public static void refreshAccessible() {
        // Builds into a local set first, so the shared set is locked only for the clear-and-fill
        // swap and readers never see it half built.
        HashSet<Element> res = new HashSet<>();
        boolean isBrand = GroupSeeder.isRvsBrand();
        Element _root = null;
        if (isBrand) {
            _root = ActiveUser.getCurrentUser();
        } else {
            int grId = NClient.getGroupId();
            _root = (grId > 0) ? Catalog.getElement(grId, 1) : null;
        }

        if (_root != null) {
            res.add(_root);
            res.addAll(_root.getChildLinks().snapshot());
        }

        if (isBrand) {
            res.addAll(ActiveUser.pendingCache.snapshot());
            res.addAll(ActiveUser.friendsCache.snapshot());
        }

        synchronized(accessibleSet) {
            accessibleSet.clear();
            accessibleSet.addAll(res);
        }
    }
}
