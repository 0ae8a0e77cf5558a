/*
 * Tests for writing forum posts and replies, both in OneForumMessageActivity and from the input
 * line of an open forum thread. newPostIsSentToTheForum stays offline, so the packet waits in
 * NClient's private job queue; the test reads it by reflection and finds the ids written before
 * the body by scanning the serialized bytes. The other tests go online against a MessagingServer
 * and check the posts the server recorded for forum 17, then what the app shows or stores once the
 * server sends them back. fairChannel and openForumScreen are shared helpers that ForumsTest uses
 * as well.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ru.talvovan.app_288000059642.adapters.ForumMsgItem;
import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetJob;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.stub.MessagingServer;
import ru.talvovan.app_288000059642.stub.PortalServer;

/** Writing a forum post or a reply (PostComposer on OneForumMessageActivity). */
@RunWith(RobolectricTestRunner.class)
public class ForumPostTest {

    /** The forum packet the client queued last (the user is offline, so it waits in the queue). */
    private static byte[] lastQueuedPost() throws Exception {
        // Reads the private field by name, so renaming jobQueue breaks this with
        // NoSuchFieldException. The last job is taken, so the queue must not be empty, and a
        // RequestJob is expected for serialize.
        Field f = NClient.class.getDeclaredField("jobQueue");
        f.setAccessible(true);
        List<?> queue = (List<?>) f.get(NClient.getInstance());
        NetJob job = (NetJob) queue.get(queue.size() - 1);
        assertEquals("DESCRIPTION_SEND_NEW_FORUM_MESSAGE", job.description);
        return ((RequestJob) job).serialize();
    }

    /** The six ints written before the subject and the body: forum id and type, root ids, parent ids. */
    private static int[] idsBefore(byte[] packet, String body) {
        // Both the packet and the body's UTF-8 bytes are decoded as ISO-8859-1, one char per byte,
        // so indexOf gives the byte offset of the body inside the packet.
        int at = new String(packet, StandardCharsets.ISO_8859_1).indexOf(new String(body.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
        assertTrue("body not in the packet", at > 0);
        ByteBuffer b = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        // Tries each possible subject byte length while the six ints and the subject's length int
        // still fit before the body. If no candidate matches, it reports that no subject was
        // found.
        for (int subject = 0; at - 7 - subject - 28 >= 0; subject++) {
            // each text is written after its length and a UTF-8 byte order mark
            int textStart = at - 3 - 4;
            // The body's length counts the 3 mark bytes. For "В субботу в десять" that is 33 + 3 =
            // 36. The subject's length int must equal the gap to it: "Ярмарка" is 14 bytes + 3 =
            // 17.
            if (b.getInt(textStart) == body.getBytes(StandardCharsets.UTF_8).length + 3 && b.getInt(textStart - subject - 4) == subject) {
                int[] ids = new int[6];
                // The six ints sit just before the subject's length int. With the 17-byte subject
                // above, they run from textStart - 45 in steps of 4.
                for (int k = 0; k < 6; k++) ids[k] = b.getInt(textStart - subject - 4 - 24 + 4 * k);
                return ids;
            }
        }
        throw new AssertionError("no subject before the body");
    }

    private static OneForumMessageActivity open(Intent intent) {
        // setup() drives the activity through create, start, resume and visible.
        return Robolectric.buildActivity(OneForumMessageActivity.class, intent).setup().get();
    }

    @Test
    public void newPostIsSentToTheForum() throws Exception {
        // The test runs signed in but not online, so the saved post stays queued in NClient where
        // lastQueuedPost can read it.
        LauncherTest.freshProcess();
        ContactsMainMenuActivity main = ContactsTest.signedIn();
        PortalServer portal = ForumsTest.joinPortal();
        // the channel's menu in the forums tab opens the editor
        Element channel = fairChannel();
        main.selectTab("forums_fragment_code", null, false, true, "test");
        ShadowLooper.idleMainLooper();
        try {
            ForumsTest.tapForumMenu(ContactsTest.tab(main, ForumsFragment.class), channel);
            ForumsTest.clickMenuItem("Новое сообщение");
            OneForumMessageActivity activity = open(Shadows.shadowOf(main).getNextStartedActivity());
            TextView save = activity.findViewById(R.id.oneForumMessageSaveBtnTxt);

            // An empty subject together with an empty body is refused with a toast, and the editor
            // stays open.
            save.performClick();
            assertEquals("Необходимо заполнить тему или тело сообщения", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());

            ((EditText) activity.findViewById(R.id.oneForumMessageSubjectValue)).setText("Ярмарка");
            ((EditText) activity.findViewById(R.id.oneForumMessageText)).setText("В субботу в десять");
            save.performClick();
            assertTrue(activity.isFinishing());
            byte[] packet = lastQueuedPost();
            int[] ids = idsBefore(packet, "В субботу в десять");
            // 17 and 4 are the id and catalog number of fairChannel's element, which the editor
            // was opened for.
            assertEquals(17, ids[0]);
            assertEquals(4, ids[1]);
            // The subject is checked only by a substring search over the packet decoded as UTF-8,
            // not by its position.
            assertTrue(new String(packet, StandardCharsets.UTF_8).contains("Ярмарка"));
        } finally {
            portal.stop();
        }
    }

    /** The channel 4:17 "Fair" the user follows. */
    static Element fairChannel() {
        // Element 17 in catalog 4, marked as subscribed so that it appears in the forums tab.
        Element channel = Catalog.getCatalog(4).createElement(17, true);
        channel.setContent("Fair", "", 0);
        ForumHistorySync.setSubscribed(channel, true);
        return channel;
    }

    /** Taps the first forum of the forums tab: its screen (OneElementActivity) with the forum's posts. */
    static OneElementActivity openForumScreen(ContactsMainMenuActivity activity) throws Exception {
        // Selecting the tab and idling the looper lets the forum list get bound before its first
        // row is read.
        activity.selectTab("forums_fragment_code", null, false, true, "test");
        ShadowLooper.idleMainLooper();
        ListView forums = ContactsTest.tab(activity, ForumsFragment.class).getView().findViewById(R.id.forumsListView);
        // getChildAt(0) is the first row attached to the ListView; with no forum shown it is null
        // and the call throws.
        forums.getChildAt(0).findViewById(R.id.forumsListItemTitle).performClick();
        OneElementActivity screen = Robolectric.buildActivity(OneElementActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        // the posts are read on a background task
        ListView posts = ContactsTest.tab(screen, ForumFragment.class).getView().findViewById(R.id.forumMessagesList);
        // Polls until the post list has at least one attached row.
        CommunitiesTest.waitFor(() -> posts.getChildCount() > 0);
        return screen;
    }

    @Test(timeout = 120000)
    public void aReplyFromTheListGoesIntoItsParentsThread() throws Exception {
        LauncherTest.freshProcess();
        try (MessagingServer server = new MessagingServer("secret")) {
            ContactsMainMenuActivity activity = ChatTest.online(server);
            try {
                Element channel = fairChannel();
                // The post from user 5002 carries a JSON text with a news_info object;
                // server.posts(17) then holds it as the first post of forum 17.
                ForumsTest.receivePost(server, channel, 5002, "{\"message\":\"Fair\",\"talvovan_material_id\":\"901\",\"news_info\":"
                        + "{\"original_title\":\"Spring fair\",\"original_text\":\"Saturday\",\"original_talvovan_url\":\"http://portal.example/901\"}}");
                MessagingServer.Message post = server.posts(17).get(0);
                OneElementActivity screen = openForumScreen(activity);
                View forum = ContactsTest.tab(screen, ForumFragment.class).getView();

                // "Ответить" in the post's menu opens the input line for a reply to it
                forum.findViewById(R.id.oneForumMsgContentMenuImg).performClick();
                ForumsTest.clickMenuItem("Ответить");
                ((EditText) forum.findViewById(R.id.forumMessageInput)).setText("Приду");
                forum.findViewById(R.id.forumSendButton).performClick();
                // The reply is sent asynchronously, so the test waits until the server holds two
                // posts for forum 17.
                CommunitiesTest.waitFor(() -> server.posts(17).size() == 2);
                MessagingServer.Message reply = server.posts(17).get(1);
                assertEquals("Приду", reply.text);
                // A reply to a top-level post has that post as both its root and its parent;
                // joining the two ids into one string shows both at once if they differ.
                assertEquals(post.serId + ":" + post.numId, reply.rootSerId + ":" + reply.rootNumId);
                assertEquals(post.serId + ":" + post.numId, reply.parentSerId + ":" + reply.parentNumId);
                // the server sends it back and the open thread shows it
                ListView thread = forum.findViewById(R.id.forumMessagesList);
                // The row is built with getView to look for the text, since the attached rows may
                // not have been laid out yet.
                CommunitiesTest.waitFor(() -> thread.getAdapter().getCount() == 2
                        && ChatTest.find(thread.getAdapter().getView(1, null, thread), "Приду") != null);
                // nothing answers the reply: it says no "Есть ответы"; its thread button opens the thread, without another post
                View row = thread.getAdapter().getView(1, null, thread);
                assertEquals(View.GONE, row.findViewById(R.id.oneForumMsgContentAnswerView).getVisibility());
                // A post on another topic is received first, so the thread screen's count of 2
                // shows that it lists only the reply's thread.
                ForumsTest.receivePost(server, channel, 5003, "Другая тема");
                row.findViewById(R.id.oneForumMsgContentImgTalvovanLink).performClick();
                OneElementActivity threadScreen = Robolectric.buildActivity(OneElementActivity.class,
                        Shadows.shadowOf(screen).getNextStartedActivity()).setup().get();
                ListView posts = ContactsTest.tab(threadScreen, ForumFragment.class).getView().findViewById(R.id.forumMessagesList);
                CommunitiesTest.waitFor(() -> posts.getChildCount() > 0);
                assertEquals(2, posts.getAdapter().getCount());
                assertEquals("Приду", ((ForumMsgItem) posts.getAdapter().getItem(1)).bodyText);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void anEditedPostShowsItsNewTextAndItsHistoryTheEarlierOne() throws Exception {
        LauncherTest.freshProcess();
        try (MessagingServer server = new MessagingServer("secret")) {
            ContactsMainMenuActivity activity = ChatTest.online(server);
            try {
                Element channel = fairChannel();
                // Names the user's own id "Анна", which the history captions show. The post comes
                // from the user's own id, so the menu offers editing.
                Catalog.getCatalog(2).createElement(NClient.getRvsId(), true).setContent("Анна", "", 0);
                ForumsTest.receivePost(server, channel, NClient.getRvsId(), "В субботу");
                OneElementActivity screen = openForumScreen(activity);

                // the author's own post offers to edit it and its history
                ListView messages = ContactsTest.tab(screen, ForumFragment.class).getView().findViewById(R.id.forumMessagesList);
                messages.findViewById(R.id.oneForumMsgContentMenuImg).performClick();
                ForumsTest.clickMenuItem("Редактировать");
                OneForumMessageActivity edit = open(Shadows.shadowOf(screen).getNextStartedActivity());
                ((EditText) edit.findViewById(R.id.oneForumMessageText)).setText("В воскресенье");
                edit.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
                // the server sends the change back: the open thread shows the new text in place of the old
                CommunitiesTest.waitFor(() -> ChatTest.find(messages.getAdapter().getView(0, null, messages), "В воскресенье") != null);
                // A count of 1 shows that the edited text replaced the old row instead of being
                // added as a new one.
                assertEquals(1, messages.getAdapter().getCount());

                messages.findViewById(R.id.oneForumMsgContentMenuImg).performClick();
                ForumsTest.clickMenuItem("История изменений");
                ForumOneMsgChangesActivity history = Robolectric.buildActivity(ForumOneMsgChangesActivity.class,
                        Shadows.shadowOf(screen).getNextStartedActivity()).setup().get();
                ShadowLooper.idleMainLooper();
                ListView changes = history.findViewById(R.id.forumMsgChangesListView);
                // The history lists the earlier text first and the current one after it.
                assertEquals(2, changes.getAdapter().getCount());
                assertEquals("В субботу", ((ForumMsgItem) changes.getAdapter().getItem(0)).bodyText);
                assertEquals("В воскресенье", ((ForumMsgItem) changes.getAdapter().getItem(1)).bodyText);
                // each version is numbered in turn and names its author
                for (int i = 0; i < 2; i++)
                    assertEquals("Сообщение " + (i + 1) + " Анна", ((TextView) changes.getAdapter().getView(i, null, changes)
                            .findViewById(R.id.oneForumMsgChangeCaption)).getText().toString());
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void replyGoesUnderTheMessageAnswered() throws Exception {
        LauncherTest.freshProcess();
        try (MessagingServer server = new MessagingServer("secret")) {
            ChatTest.online(server);
            try {
                Element channel = Catalog.getCatalog(4).createElement(17, true);
                ForumHistorySync.setSubscribed(channel, true);
                ForumsTest.receivePost(server, channel, 200, "В субботу");
                MessagingServer.Message post = server.posts(17).get(0);
                // The extras name the element as "catalog:id" ("4:17") and give the server ids of
                // the post being answered.
                OneForumMessageActivity activity = open(new Intent().putExtra("forum_action_type", 2).putExtra("bundle_param_element", "4:17")
                        .putExtra("forum_msg_ser_id", post.serId).putExtra("forum_msg_num_id", post.numId));

                // a reply has no subject of its own and needs a text
                assertEquals(View.GONE, activity.findViewById(R.id.oneForumMessageSubjectValue).getVisibility());
                TextView save = activity.findViewById(R.id.oneForumMessageSaveBtnTxt);
                save.performClick();
                // With no text, a reply is refused with a toast and the editor stays open.
                assertEquals("Укажите текст сообщения", ShadowToast.getTextOfLatestToast());

                ((EditText) activity.findViewById(R.id.oneForumMessageText)).setText("Приду");
                save.performClick();
                assertTrue(activity.isFinishing());
                CommunitiesTest.waitFor(() -> server.posts(17).size() == 2);
                MessagingServer.Message reply = server.posts(17).get(1);
                assertEquals("Приду", reply.text);
                assertEquals(4, reply.forumCat);
                assertEquals(post.serId, reply.rootSerId);
                assertEquals(post.numId, reply.rootNumId);
                assertEquals(post.serId, reply.parentSerId);
                assertEquals(post.numId, reply.parentNumId);
                // the server sends the reply back to its poster: the app keeps it under the server's ids
                CommunitiesTest.waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE MSG_SERID=? AND MSG_NUMID=? AND PARENT_NUMID=?",
                        0, String.valueOf(reply.serId), String.valueOf(reply.numId), String.valueOf(post.numId)) == 1);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }
}
