package ru.talvovan.app_288000059642;

import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.catalog.Element;

/**
 * Subscription state of an element's channel as the channel menus show it.
 */
public class ChannelSubscription {

    /** True while the user is not subscribed to the element's channel, so it can subscribe. */
    public static boolean canSubscribe(Element element) {
        // the subscriptions themselves: hasAccess lets every open feed in while the list is empty
        ForumHistorySync.ensureLoaded();
        return element != null && !ForumHistorySync.subscriptions.containsKey(element);
    }
}
