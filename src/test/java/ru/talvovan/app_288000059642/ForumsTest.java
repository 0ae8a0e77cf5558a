/*
 * Robolectric tests of the forums tab and the forum screens. They cover new-message badges,
 * loading older posts, marks, reminders, joining, leaving and unsubscribing from channels, list
 * ordering, search, and how forum pushes are buffered. Online tests open a MessagingServer in
 * try-with-resources, go online with ChatTest.online, and clear NClient's session in finally.
 * Tests that need portal URLs start a PortalServer through joinPortal and stop it in finally.
 * Because posts are stored and loads finish asynchronously, the tests poll the database or the
 * views through CommunitiesTest.waitFor or sleep loops instead of idling once. rows, receivePost,
 * joinPortal, tapForumMenu and clickMenuItem are also used by ForumPostTest.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.talvovan.app_288000059642.adapters.ForumMsgItem;
import ru.talvovan.app_288000059642.appinfo.ForumCache;
import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.appinfo.MainSubscr;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.ReplyHandler;
import ru.talvovan.app_288000059642.stub.MessagingServer;
import ru.talvovan.app_288000059642.stub.PortalServer;
import ru.talvovan.app_288000059642.utils.AsyncSearch;

@RunWith(RobolectricTestRunner.class)
public class ForumsTest {

    /** Title and new-message badge of each row the forum list shows. */
    static List<String> rows(ForumsFragment fragment) {
        // Each row is built with getView and a null convertView, not read from the attached
        // children, so rows that are scrolled off also count. A visible badge is appended in
        // parentheses, as in "News(1)".
        ListView list = fragment.getView().findViewById(R.id.forumsListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView badge = row.findViewById(R.id.forumsListItemUnreadText);
            rows.add(((TextView) row.findViewById(R.id.forumsListItemTitle)).getText()
                    + (badge.getVisibility() == View.VISIBLE ? "(" + badge.getText() + ")" : ""));
        }
        return rows;
    }

    /** Another user posts to the forum through the messaging stand-in; waits for the app to store the post. */
    static void receivePost(MessagingServer server, Element forum, int from, String text) throws Exception {
        // server.post returns the message with its server and number ids. The wait ends when
        // exactly one stored row has these ids in this forum, not when the post is shown.
        MessagingServer.Message post = server.post(forum.getType(), forum.getId(), from, text);
        CommunitiesTest.waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE FORUM_ID=? AND MSG_SERID=? AND MSG_NUMID=?",
                0, String.valueOf(forum.getId()), String.valueOf(post.serId), String.valueOf(post.numId)) == 1);
    }

    /** A forum named News that the user is subscribed to. */
    private static Element news(int id) {
        // Catalog 9, named "News" and subscribed, so it is listed in the forums tab.
        Element forum = Catalog.getCatalog(9).createElement(id, true);
        forum.setContent("News", "", 0);
        ForumHistorySync.setSubscribed(forum, true);
        return forum;
    }

    @Test(timeout = 120000)
    public void aReceivedForumMessageShowsAsNewInTheForumsTabAndOnTheForumScreen() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            ContactsMainMenuActivity activity = ChatTest.online(server);
            try {
                Element forum = news(8101);

                receivePost(server, forum, 5002, "Hello all");
                // Asks for a forum sync, then polls up to 100 × 50 ms until the forum counts a new
                // message. The looper is idled afterwards so the tab rebinds before rows is read.
                ForumModule.instance.requestSync(0);
                for (int i = 0; i < 100 && ForumCache.getNewCount(forum) == 0; i++)
                    Thread.sleep(50);
                ShadowLooper.idleMainLooper();

                // The list's toString joins the rows, so a single subscribed forum with one new
                // post reads "[News(1)]".
                assertEquals("[News(1)]", rows(ContactsTest.tab(activity, ForumsFragment.class)).toString());

                // A tap on the row opens the forum screen, which names the forum in its bar and shows the message.
                OneElementActivity screen = ForumPostTest.openForumScreen(activity);
                assertTrue(ChatTest.find(screen.findViewById(R.id.baseActionBarCustomLayout), "News").isShown());
                ListView messages = ContactsTest.tab(screen, ForumFragment.class).getView().findViewById(R.id.forumMessagesList);
                View message = messages.getAdapter().getView(0, null, messages);
                assertTrue(((TextView) message.findViewById(R.id.oneForumMsgStandardContentTextView)).getText().toString().contains("Hello all"));
                // a short post shows no "Ещё": its button sits in the more row the post hides
                assertFalse(messages.getChildAt(0).findViewById(R.id.oneForumMsgStandardContentMsgMoreImg).isShown());
                // a post that answers none quotes none
                assertFalse(messages.getChildAt(0).findViewById(R.id.oneForumMsgContentQuoteView).isShown());

                // read on the screen, back on the forums tab it no longer counts as new
                CommunitiesTest.waitFor(() -> ForumCache.getNewCount(forum) == 0);
                // Finishing the screen returns to the tab, which must no longer show a badge.
                screen.finish();
                assertEquals("[News]", rows(ContactsTest.tab(activity, ForumsFragment.class)).toString());
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void scrollingUpAForumLoadsItsOlderPostsFromTheServer() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            ContactsMainMenuActivity activity = ChatTest.online(server);
            // the portal's view check, asked before the history
            PortalServer portal = joinPortal();
            try {
                Element forum = news(8102);
                for (int i = 1; i < 45; i++)
                    server.post(8102, 5002, "post " + i);
                receivePost(server, forum, 5002, "post 45");
                // the device holds only the latest 15 posts; the older ones are at the server
                DbHelper.getWritableDb().execSQL("DELETE FROM FORUM_MESSAGES WHERE FORUM_ID=8102 AND MSG_NUMID<?",
                        new Object[]{server.posts(8102).get(30).numId});
                // written a minute apart, so the older ones are older than those shown (not the same second)
                for (int i = 0; i < 30; i++)
                    server.posts(8102).get(i).date -= 60 * (30 - i);
                // Posts 1–44 were posted straight through the server, and waiting for post 45
                // means all are stored. Deleting the number ids below that of post 31 (index 30)
                // leaves the latest 15. Moving post index i back by 60 × (30 − i) seconds (index 0
                // by 1800 s, index 29 by 60 s) puts them a minute apart and before post 31.
                ListView messages = ContactsTest.tab(ForumPostTest.openForumScreen(activity), ForumFragment.class).getView()
                        .findViewById(R.id.forumMessagesList);

                // the user scrolls up to the top again while older pages come in (the history may be stored in parts)
                CommunitiesTest.waitFor(() -> {
                    // Scrolling to the top is repeated on each poll, since every loaded page can
                    // push the top row down again, and a further page is asked for only at the
                    // top.
                    messages.setSelection(0);
                    return messages.getAdapter().getCount() == 45;
                });
                // The first adapter item being "post 1" shows that the oldest page arrived and
                // sits first.
                assertEquals("post 1", ((ForumMsgItem) messages.getAdapter().getItem(0)).bodyText);
            } finally {
                NClient.getInstance().setSession(null);
                portal.stop();
            }
        }
    }

    @Test(timeout = 120000)
    public void aForumOlderThanTheStreamsSpanAsksForItsPostsAndScrollingUpBringsThemAll() throws Exception {
        // the forum screens of earlier tests would take this test's events too
        LauncherTest.freshProcess();
        try (MessagingServer server = new MessagingServer("secret")) {
            // 60 posts four days old, a minute apart: older than the span the stream brings
            for (int i = 1; i <= 60; i++)
                server.post(8105, 5002, "post " + i).date -= 4 * 86400 - 60 * i;
            // Each post i is moved back by 4 days minus 60 × i seconds: post 1 by 345540 s and
            // post 60 by 342000 s. They are all about four days old and increase by a minute each.
            ContactsMainMenuActivity activity = ChatTest.online(server);
            PortalServer portal = joinPortal();
            try {
                news(8105);
                // the screen, opened empty, asks for the last 40; at the top, for the 20 before them
                ListView messages = ContactsTest.tab(ForumPostTest.openForumScreen(activity), ForumFragment.class).getView()
                        .findViewById(R.id.forumMessagesList);
                // With the list opened empty, loading the 60 posts needs the first request plus at
                // least one further one from the top, so the selection is reset on each poll.
                CommunitiesTest.waitFor(() -> {
                    messages.setSelection(0);
                    return messages.getAdapter().getCount() == 60;
                });
                assertEquals("post 1", ((ForumMsgItem) messages.getAdapter().getItem(0)).bodyText);
            } finally {
                NClient.getInstance().setSession(null);
                portal.stop();
            }
        }
    }

    @Test(timeout = 120000)
    public void anOpenForumShowsItsStoredPostsAndAPostPushedWhileItTakesALoad() throws Exception {
        LauncherTest.freshProcess();
        try (MessagingServer server = new MessagingServer("secret")) {
            ContactsMainMenuActivity activity = ChatTest.online(server);
            try {
                Element forum = news(8106);
                for (int i = 1; i < 40; i++)
                    server.post(8106, 5002, "post " + i);
                receivePost(server, forum, 5002, "post 40");
                ForumFragment feed = ContactsTest.tab(ForumPostTest.openForumScreen(activity), ForumFragment.class);
                ListView messages = feed.getView().findViewById(R.id.forumMessagesList);
                CommunitiesTest.waitFor(() -> messages.getAdapter().getCount() == 40);

                // post 41 stored, not yet shown: the screen takes it with a load whose done step runs within
                // its handleMessage; post 42, pushed there, is loaded meanwhile and shown too
                server.post(8106, 5002, "post 41");
                // Waits up to 500 × 20 ms for post 41 to be stored before reloadChanges runs, so
                // the load has a new post to take.
                for (int i = 0; i < 500 && DbHelper.getOneInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE FORUM_ID=8106", 0) < 41; i++)
                    Thread.sleep(20);
                // The callback runs during that load's done step and receives post 42 there. Its
                // checked exceptions are wrapped in AssertionError because the lambda cannot throw
                // them.
                feed.reloadChanges(() -> {
                    try {
                        receivePost(server, forum, 5002, "post 42");
                        CommunitiesTest.waitFor(() -> shows(messages, "post 42"));
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                });
                // 42 rows mean neither post 41 nor the post pushed during the load was lost or
                // shown twice.
                CommunitiesTest.waitFor(() -> messages.getAdapter().getCount() == 42);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void aForumsStreamAndHistoryBringTheSpanTheyAsk() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            // 41 posts at the server: the first three days old, the others a day old
            for (int i = 1; i <= 41; i++)
                server.post(8104, 5002, "post " + i).date -= i == 1 ? 3 * 86400 : 86400;
            // Post 1 is moved back three days and posts 2–41 one day, all before going online.
            ChatTest.online(server);
            try {
                news(8104);
                // the stream brings the last two days, the forum's history the last 40 before now: not the first post
                CommunitiesTest.waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE FORUM_ID=8104", 0) == 40);
                // Only the three-day-old post is missing: 40 of 41 stored and none with "post 1".
                assertEquals(0, DbHelper.getOneInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE MSG_CONTENT='post 1'", -1));
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    /** Whether a row of the list shows this text. */
    private static boolean shows(ListView list, String text) {
        // Builds each row with getView and searches it for the text, so rows not attached to the
        // list are checked too.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (ChatTest.find(list.getAdapter().getView(i, null, list), text) != null)
                return true;
        return false;
    }

    @Test(timeout = 120000)
    public void aMarkAddedOnAForumsMarksTabShowsThereAndReachesTheServer() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            ContactsMainMenuActivity activity = ChatTest.online(server);
            try {
                Element forum = news(8103);
                receivePost(server, forum, 5002, "Hello all");
                // The first mark is created before the screen opens; the server must hold it
                // before the test goes on.
                MarkManager.createMark(forum, "old mark", 0, 0, null, "", false, null, null, null);
                CommunitiesTest.waitFor(() -> server.items(NClient.getRvsId(), MessagingServer.MARKS).size() == 1);
                OneElementActivity screen = ForumPostTest.openForumScreen(activity);
                View page = ContactsTest.showTab(screen, R.id.activityOneElementPagerTabLayout, OneElementMarksFragment.class).getView();
                ListView marks = page.findViewById(R.id.otherUserMarksListView);
                // The marks tab loads asynchronously, so the test waits until the old mark is
                // shown before adding one.
                CommunitiesTest.waitFor(() -> shows(marks, "old mark"));

                View add = page.findViewById(R.id.otherUserMarksAddMarkImg);
                assertTrue(add.isShown());
                add.performClick();
                ((EditText) page.findViewById(R.id.otherUserMarksMarkText)).setText("new mark");
                page.findViewById(R.id.otherUserMarksBtnSend).performClick();
                // the open list takes the new row, without the screen being opened again
                CommunitiesTest.waitFor(() -> shows(marks, "new mark"));
                // The new mark must reach the server as well as the open list.
                CommunitiesTest.waitFor(() -> server.items(NClient.getRvsId(), MessagingServer.MARKS).stream().anyMatch(m -> m.text.contains("new mark")));
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void theReminderPanelOfAChannelsMarksTabOpensItsDueMark() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            ChatTest.online(server);
            PortalServer portal = joinPortal();
            try {
                Element channel = ForumPostTest.fairChannel();
                // The mark's time is set 60 seconds in the past, so it is already due when the tab
                // opens.
                MarkManager.createMark(channel, "call back", 0, (int) (System.currentTimeMillis() / 1000) - 60, null, "", false, null, null, null);
                // The screen is built directly from an element intent for id 17 in catalog 4,
                // without going through the forums tab.
                OneElementActivity screen = Robolectric.buildActivity(OneElementActivity.class, BaseActivity.createElementIntent(
                        RuntimeEnvironment.getApplication(), 17, 4, R.string.action_other_user_info, R.string.action_element_info)).setup().get();
                View page = ContactsTest.showTab(screen, R.id.activityOneElementPagerTabLayout, OneElementMarksFragment.class).getView();
                View panel = page.findViewById(R.id.otherUserMarksAlarmsLayout);
                CommunitiesTest.waitFor(panel::isShown);

                // its one due mark opens in the editor, for the channel
                panel.performClick();
                // The tap starts MarkEditActivity with the element as "4:17" and the mark's text.
                Intent edit = Shadows.shadowOf(screen).getNextStartedActivity();
                assertEquals(MarkEditActivity.class.getName(), edit.getComponent().getClassName());
                assertEquals("4:17", edit.getStringExtra("bundle_param_element"));
                assertEquals("call back", edit.getStringExtra("mark_text"));
            } finally {
                portal.stop();
                NClient.getInstance().setSession(null);
            }
        }
    }

    /** The portal stand-in, answering the join actions of a channel and joins and leaves, and what an element's screens ask. */
    static PortalServer joinPortal(String... moreKeysAndPaths) throws Exception {
        // Entries are flattened key, path, key, path: the two join URLs, then
        // CommunitiesTest.ELEMENT_URLS, then extra pairs given in the same order. __MINITEL__,
        // __USER_ID__ and the other upper-case words are placeholders in the paths.
        PortalServer portal = new PortalServer();
        portal.start();
        List<String> urls = new ArrayList<>(Arrays.asList("talvovan_entity_join_actions_url", "/feed/getJoinActions/__MINITEL__?user_id=__USER_ID__",
                "join_talvovan_entity_url", "/feed/joinAction/__MINITEL__?join=__JOIN_VALUE__&subscribe=__SUBSCRIBE_VALUE__&user_id=__USER_ID__"));
        urls.addAll(Arrays.asList(CommunitiesTest.ELEMENT_URLS));
        urls.addAll(Arrays.asList(moreKeysAndPaths));
        CommunitiesTest.portalUrls(portal, urls.toArray(new String[0]));
        return portal;
    }

    /** Taps the forum's menu button; the menu shows once the portal said which join action it offers. */
    static void tapForumMenu(ForumsFragment forums, Element forum) throws Exception {
        // The popup shown before the tap is recorded, so the wait does not accept a menu left from
        // an earlier tap.
        PopupWindow before = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        forums.findForumMenuButton(forum).performClick();
        CommunitiesTest.waitFor(() -> {
            PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return menu != null && menu != before && menu.isShowing();
        });
    }

    @After
    public void closeScreens() throws Exception {
        // Runs after each test to close the screens it opened.
        LauncherTest.closeScreens();
    }

    @Test
    public void aChannelIsJoinedAndLeftFromItsMenuAsThePortalOffers() throws Exception {
        ContactsMainMenuActivity activity = ContactsTest.signedIn();
        PortalServer portal = joinPortal();
        try {
            Element channel = Catalog.getCatalog(4).createElement(8401, true);
            channel.setContent("Fair", "", 0);
            ForumHistorySync.setSubscribed(channel, true);
            // The channel is added on the portal under its talvovan id, so the join action can
            // find it there.
            portal.addChannel(channel.getTalvovanId(), "Fair", "5");
            activity.selectTab("forums_fragment_code", null, false, true, "test");
            ShadowLooper.idleMainLooper();
            ForumsFragment forums = ContactsTest.tab(activity, ForumsFragment.class);
            String me = String.valueOf(NClient.getRvsId());

            tapForumMenu(forums, channel);
            clickMenuItem("Вступить");
            // subscribed already, the join offers no subscription
            assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox).isShown());
            ShadowDialog.getLatestDialog().findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
            CommunitiesTest.waitFor(() -> "Вступление прошло успешно".equals(ShadowToast.getTextOfLatestToast()));
            // Membership is checked on the portal after the success toast, which shows the join
            // request completed.
            assertTrue(portal.members(channel.getTalvovanId()).contains(me));

            // a member is offered to leave; he leaves keeping the subscription, as the dialog offers
            tapForumMenu(forums, channel);
            clickMenuItem("Покинуть");
            ShadowDialog.getLatestDialog().findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
            CommunitiesTest.waitFor(() -> "Выход прошел успешно".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(portal.members(channel.getTalvovanId()).contains(me));
            // Leaving removes the membership but keeps the subscription.
            assertTrue(portal.subscribers(channel.getTalvovanId()).contains(me));
        } finally {
            portal.stop();
        }
    }

    @Test(timeout = 120000)
    public void aChannelTheServerListsIsUnsubscribedFromItsMenu() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            ContactsMainMenuActivity activity = ChatTest.online(server);
            int me = NClient.getRvsId();
            PortalServer portal = joinPortal("talvovan_subscribe_community",
                    "/webchat/common_api/follow/subject_id/__SUBJECT_ID__/type/__TYPE__?follow=__FOLLOW_VALUE__&user_id=__USER_ID__");
            // The portal account is keyed "user" plus the user's id, so portal calls made for this
            // user match it.
            portal.addAccount("user" + me, "secret", me, 0, "", "secret");
            portal.join(server);
            try {
                Element channel = Catalog.getCatalog(4).createElement(8601, true);
                channel.setContent("Fair", "", 0);
                server.subscribe(me, 4, 8601, "member");
                // Waits until the subscription sent by the server has given the user access to the
                // channel, before the tab is opened.
                CommunitiesTest.waitFor(() -> ForumHistorySync.hasAccess(channel));
                activity.selectTab("forums_fragment_code", null, false, true, "test");
                ShadowLooper.idleMainLooper();
                ForumsFragment forums = ContactsTest.tab(activity, ForumsFragment.class);
                // The channel is listed only after the server's subscription, so the list is
                // polled until it shows exactly "Fair".
                CommunitiesTest.waitFor(() -> rows(forums).equals(Arrays.asList("Fair")));

                tapForumMenu(forums, channel);
                clickMenuItem("Отписаться от канала");
                ShadowDialog.getLatestDialog().findViewById(2).performClick();
                CommunitiesTest.waitFor(() -> rows(forums).isEmpty());
                // The server's subscriptions object must no longer hold an entry for "4:8601".
                assertFalse(server.object(me, MessagingServer.SUBSCRIPTIONS).contains("4:8601="));
            } finally {
                portal.stop();
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test
    public void theMessagesOptionOpensTheElementsMessagesPage() throws Exception {
        ContactsTest.signedIn();
        PortalServer portal = joinPortal();
        try {
            Catalog.getCatalog(4).createElement(8501, true).setContent("Fair", "", 0);
            OneElementActivity screen = Robolectric.buildActivity(OneElementActivity.class, BaseActivity.createElementIntent(
                    RuntimeEnvironment.getApplication(), 8501, 4, R.string.action_other_user_info, R.string.action_element_info)).setup().get();
            ShadowLooper.idleMainLooper();

            // the options menu's page switcher offers "Сообщения"
            RoboMenu menu = new RoboMenu(screen);
            // A RoboMenu stands in for the menu Android would pass, so the menu can be built and
            // its items selected directly.
            screen.onCreateOptionsMenu(menu);
            // If item 10033 or its submenu were missing, this line would throw a
            // NullPointerException.
            SubMenu pages = menu.findItem(10033).getSubMenu();
            // Every item titled "Сообщения" is selected; if there is none, nothing is selected and
            // the assertion below fails.
            for (int i = 0; i < pages.size(); i++)
                if ("Сообщения".equals(pages.getItem(i).getTitle().toString()))
                    screen.onOptionsItemSelected(pages.getItem(i));
            ShadowLooper.idleMainLooper();

            // isFilesFragment: the page shown is the element's OneElementMessagesFragment
            assertTrue(screen.isFilesFragment());
        } finally {
            portal.stop();
        }
    }

    /** Taps the item of the menu shown last. */
    static void clickMenuItem(String caption) {
        // Idling first lets the menu or submenu from the previous tap be shown before it is
        // searched.
        ShadowLooper.idleMainLooper();
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the caption, ignoring case, and the
        // first match is clicked. With no match, get(0) throws.
        menu.getContentView().findViewsWithText(found, caption, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // Idling afterwards runs the item's action before the caller checks its effect.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aForumMovedInTheCustomOrderKeepsItsPlaceWhenTheListIsRebuilt() {
        ContactsMainMenuActivity activity = ContactsTest.signedIn();
        ForumsFragment forums = ContactsTest.tab(activity, ForumsFragment.class);
        // Only the first three forums are subscribed, so the list starts with three rows; Delta is
        // subscribed later to force a rebuild.
        String[] titles = {"Alpha", "Beta", "Gamma", "Delta"};
        Element[] forum = new Element[titles.length];
        for (int i = 0; i < titles.length; i++) {
            forum[i] = Catalog.getCatalog(9).createElement(8201 + i, true);
            forum[i].setContent(titles[i], "", 0);
            if (i < 3)
                ForumHistorySync.setSubscribed(forum[i], true);
        }
        activity.selectTab("forums_fragment_code", null, false, true, "test");
        forums.setCustomSorting(true);
        ShadowLooper.idleMainLooper();
        List<String> before = rows(forums);
        assertEquals(before.toString(), 3, before.size());

        // The user moves the last forum to the top through its menu.
        ListView list = forums.getView().findViewById(R.id.forumsListView);
        // Index 2 is the last of the three rows in their current order.
        Element last = (Element) list.getAdapter().getItem(2);
        forums.showForumMenu(forums.findForumMenuButton(last), last, false, null, false);
        clickMenuItem(activity.getString(R.string.action_forum_move_in_list));
        clickMenuItem(activity.getString(R.string.action_move_item_to_list_start));
        // Moving row 2 to the start gives the order 2, 0, 1.
        List<String> moved = Arrays.asList(before.get(2), before.get(0), before.get(1));
        assertEquals(moved, rows(forums));

        // A newly subscribed forum rebuilds the list: the user's order stays, the new one goes last.
        ForumHistorySync.setSubscribed(forum[3], true);
        // Subscribing Delta makes the list rebuild; the custom order must stay, with the new forum
        // at the end.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(moved.get(0), moved.get(1), moved.get(2), "Delta"), rows(forums));
    }

    @Test(timeout = 120000)
    public void theForumListPutsPinnedForumsThenForumsWithNewMessagesThenTheLatestFirst() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            ContactsMainMenuActivity activity = ChatTest.online(server);
            try {
                ForumsFragment forums = ContactsTest.tab(activity, ForumsFragment.class);
                // Custom sorting is turned off so the default order applies: pinned first, then
                // forums with new messages, then the latest post first.
                forums.setCustomSorting(false);
                String[] titles = {"Older", "Newer", "Unread", "Pinned"};
                Element[] forum = new Element[titles.length];
                for (int i = 0; i < titles.length; i++) {
                    forum[i] = Catalog.getCatalog(9).createElement(8301 + i, true);
                    forum[i].setContent(titles[i], "", 0);
                    ForumHistorySync.setSubscribed(forum[i], true);
                    if (i < 3)
                        receivePost(server, forum[i], 5002, "text " + i);
                    // Sleeping 1.1 s after the first post makes Older's post at least one second
                    // older than the next ones, since dates are whole seconds.
                    if (i == 0)
                        Thread.sleep(1100);   // the server dates posts in seconds
                }
                // The user reads two of them and pins the forum without messages, both from the forum menu.
                ForumModule.markAllRead(Arrays.asList(forum[0], forum[1]));
                // Forum 3 has no posts, so only pinning can put it first.
                ForumCache.storePinned(forum[3], true);
                ForumModule.instance.requestSync(0);
                // Waits until the unread forum counts its new post, so its badge and place are
                // settled before rows is read.
                for (int i = 0; i < 100 && ForumCache.getNewCount(forum[2]) == 0; i++)
                    Thread.sleep(50);
                ShadowLooper.idleMainLooper();

                // Pinned comes first, then the forum with a new message, then the read forums with
                // the latest post first: Newer before Older.
                assertEquals("[Pinned, Unread(1), Newer, Older]", rows(forums).toString());
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test
    public void aForumSearchFindsAPostThatHasNoSubjectByItsText() throws Exception {
        ContactsTest.signedIn();
        Element forum = news(7001);
        ContentValues post = new ContentValues();
        // The row is written with a MSG_CONTENT and no subject, so the search has to match the
        // text. "Fair" finds "fair" in it, so the match also ignores case.
        post.put("MSG_SERID", 5002);
        post.put("MSG_NUMID", 1);
        post.put("FORUM_ID", forum.getId());
        post.put("FORUM_CAT_ID", forum.getType());
        post.put("MSG_STATUS", 0);
        post.put("MSG_DATE_MOD", 1000);
        post.put("MSG_CONTENT", "The fair opens on Sunday");
        DbHelper.insertReplaceToDb("FORUM_MESSAGES", null, post);

        List<Message> progress = new ArrayList<>();
        // Each progress message is copied with Message.obtain, since the Handler recycles the
        // original after it is dispatched.
        Handler handler = new Handler(Looper.getMainLooper(), m -> progress.add(Message.obtain(m)));
        AsyncSearch.ForumSearch search = new AsyncSearch.ForumSearch(forum, "Fair", null, handler);
        // The search runs in the background and reports through the handler, so the test waits for
        // the first report.
        CommunitiesTest.waitFor(() -> !progress.isEmpty());
        assertEquals(1, progress.get(0).arg2);
        assertEquals(1, search.results.size());
        assertEquals(1, search.results.get(0).y);
    }

    @Test
    public void aForumPushIsBufferedForTheForumStoreNotTheChat() {
        ContactsTest.signedIn();
        // The type is built with NetworkCodes.combine and must be the type found in the buffer
        // table afterwards.
        int forumPush = NetworkCodes.combine(4, 555);
        ReplyHandler job = new ReplyHandler(false);
        job.getStatusInfo().setAll(forumPush, 0, 0, 5002, 1, 0);
        job.getBuffer().writeBytes4(0, 0, 0, 23);

        MainSubscr.onRcvData(job);

        // The newest RBUFF row must carry the forum push's type; that row is where MainSubscr
        // buffered it.
        assertEquals(forumPush, DbHelper.getOneInt("SELECT RB_TYPE FROM RBUFF ORDER BY rowid DESC LIMIT 1", 0));
    }
}
