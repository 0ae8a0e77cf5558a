package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.talvovan.app_288000059642.appinfo.ForumCache;
import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.appinfo.MainSubscr;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.ReplyHandler;
import ru.talvovan.app_288000059642.network.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class ForumsTest {

    /** A forum message record as the message stream delivers it. */
    static void receiveForumMessage(Element forum, int serId, int numId, int senderId, int date, String subject, String text) {
        PacketBuffer pb = new PacketBuffer();
        pb.writeBytes4(0, 0, 0, 23);
        pb.writeBytes(new byte[15]);
        pb.writeByte(0);
        pb.writeInts(forum.getId(), forum.getType(), 0, 0, 0, 0);
        pb.writeLengthPrefixedString(subject);
        pb.writeLengthPrefixedString(text);
        SessionManager.StatusInfo info = new SessionManager.StatusInfo();
        info.state = serId;
        info.count = numId;
        info.id = senderId;
        info.flags = date;
        ForumModule.instance.processShortBuf(info, new PacketBuffer(java.util.Arrays.copyOf(pb.getData(), pb.size())));
    }

    /** Title and new-message badge of each row the forum list shows. */
    static List<String> rows(ForumsFragment fragment) {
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

    @Test
    public void aReceivedForumMessageShowsAsNewInTheForumsTabAndOnTheForumScreen() throws Exception {
        ContactsMainMenuActivity activity = ContactsTest.signedIn();
        Element forum = Catalog.getCatalog(9).createElement(8101, true);
        forum.setContent2("News", "", 0);
        ForumHistorySync.setSubscribed(forum, true);

        receiveForumMessage(forum, 3, 77, 5002, (int) (System.currentTimeMillis() / 1000L), "Hi", "Hello all");
        ForumModule.instance.requestSync(0);
        for (int i = 0; i < 100 && ForumCache.getNewCount(forum) == 0; i++)
            Thread.sleep(50);
        ShadowLooper.idleMainLooper();

        assertEquals("[News(1)]", rows(ContactsTest.tab(activity, ForumsFragment.class)).toString());

        // A tap on the row opens the forum screen, which shows the message.
        activity.selectTab("forums_fragment_code", null, false, true, "test");
        ShadowLooper.idleMainLooper();
        ListView list = ContactsTest.tab(activity, ForumsFragment.class).getView().findViewById(R.id.forumsListView);
        list.getChildAt(0).findViewById(R.id.forumsListItemTitle).performClick();
        OneElementActivity screen = Robolectric.buildActivity(OneElementActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ListView messages = ContactsTest.tab(screen, ForumFragment.class).getView().findViewById(R.id.forumMessagesList);
        View message = messages.getAdapter().getView(0, null, messages);
        assertTrue(((TextView) message.findViewById(R.id.oneForumMsgStandardContentTextView)).getText().toString().contains("Hello all"));
    }

    /** Taps the item of the menu shown last. */
    private static void clickMenuItem(String caption) {
        ShadowLooper.idleMainLooper();
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ArrayList<View> found = new ArrayList<>();
        menu.getContentView().findViewsWithText(found, caption, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aForumMovedInTheCustomOrderKeepsItsPlaceWhenTheListIsRebuilt() {
        ContactsMainMenuActivity activity = ContactsTest.signedIn();
        ForumsFragment forums = ContactsTest.tab(activity, ForumsFragment.class);
        String[] titles = {"Alpha", "Beta", "Gamma", "Delta"};
        Element[] forum = new Element[titles.length];
        for (int i = 0; i < titles.length; i++) {
            forum[i] = Catalog.getCatalog(9).createElement(8201 + i, true);
            forum[i].setContent2(titles[i], "", 0);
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
        Element last = (Element) list.getAdapter().getItem(2);
        forums.showForumMenu(forums.findForumMenuButton(last), last, false, null, false);
        clickMenuItem(activity.getString(R.string.action_forum_move_in_list));
        clickMenuItem(activity.getString(R.string.action_move_item_to_list_start));
        List<String> moved = Arrays.asList(before.get(2), before.get(0), before.get(1));
        assertEquals(moved, rows(forums));

        // A newly subscribed forum rebuilds the list: the user's order stays, the new one goes last.
        ForumHistorySync.setSubscribed(forum[3], true);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(moved.get(0), moved.get(1), moved.get(2), "Delta"), rows(forums));
    }

    @Test
    public void theForumListPutsPinnedForumsThenForumsWithNewMessagesThenTheLatestFirst() throws Exception {
        ContactsMainMenuActivity activity = ContactsTest.signedIn();
        ForumsFragment forums = ContactsTest.tab(activity, ForumsFragment.class);
        forums.setCustomSorting(false);
        String[] titles = {"Older", "Newer", "Unread", "Pinned"};
        Element[] forum = new Element[titles.length];
        int now = (int) (System.currentTimeMillis() / 1000L);
        for (int i = 0; i < titles.length; i++) {
            forum[i] = Catalog.getCatalog(9).createElement(8301 + i, true);
            forum[i].setContent2(titles[i], "", 0);
            ForumHistorySync.setSubscribed(forum[i], true);
            if (i < 3)
                receiveForumMessage(forum[i], 4, 301 + i, 5002, now - 300 + 100 * (i % 2), "", "text " + i);
        }
        // The user reads two of them and pins the forum without messages, both from the forum menu.
        ForumModule.markAllRead(Arrays.asList(forum[0], forum[1]));
        ForumCache.storePinned(forum[3], true);
        ForumModule.instance.requestSync(0);
        for (int i = 0; i < 100 && ForumCache.getNewCount(forum[2]) == 0; i++)
            Thread.sleep(50);
        ShadowLooper.idleMainLooper();

        assertEquals("[Pinned, Unread(1), Newer, Older]", rows(forums).toString());
    }

    @Test
    public void aForumPushIsBufferedForTheForumStoreNotTheChat() {
        ContactsTest.signedIn();
        int forumPush = NetworkCodes.combine(4, 555);
        ReplyHandler job = new ReplyHandler(false);
        job.getBuffer3().setAll(forumPush, 0, 0, 5002, 1, 0);
        job.getBuffer().writeBytes4(0, 0, 0, 23);

        MainSubscr.onRcvData(job);

        assertEquals(forumPush, DbHelper.getOneInt("SELECT RB_TYPE FROM RBUFF ORDER BY rowid DESC LIMIT 1", 0));
    }
}
