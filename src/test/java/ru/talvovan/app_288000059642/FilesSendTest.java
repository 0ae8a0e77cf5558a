/*
 * Robolectric tests of FilesSendActivity, the screen that takes ACTION_SEND and
 * ACTION_SEND_MULTIPLE intents from other apps and sends their content to a chosen contact. Each
 * test first goes online against a local MessagingServer whose contact list holds one contact. It
 * then drives share(), which builds the activity, taps that contact's row and confirms the dialog,
 * and polls until the activity finishes before reading the stored message from the MSGS table. The
 * multi-file test also registers a content provider and per-URI input streams, and uses a
 * PortalServer as the upload target. It then checks the uploaded bytes, the files JSON added to
 * the message text, opening a file from the chat, and the refusal of an empty share.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.stub.MessagingServer;
import ru.talvovan.app_288000059642.stub.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class FilesSendTest {

    /**
     * Set only by onlineWithContact and closed in tearDown; it stays null for a test that never
     * went online, which is why tearDown checks it.
     */
    private MessagingServer server;

    @After
    public void tearDown() throws Exception {
        // Screens are closed before the session is cleared and the server is closed, so no open
        // activity is left running against a session or socket that no longer exists.
        LauncherTest.closeScreens();
        NClient.getInstance().setSession(null);
        if (server != null) server.close();
    }

    /** Signed in and online with the messaging stand-in, which gives the user a contact list holding the contact. */
    private ContactsMainMenuActivity onlineWithContact(int id, String name) throws Exception {
        // The contact's element is created and named before the contact list arrives, so the list
        // entry can resolve to a named element. For id 9301 and "Boris" the list text is
        // "[ID=7301;]Work\n9301=Boris\n".
        server = new MessagingServer("secret");
        ContactsMainMenuActivity main = ChatTest.online(server);
        Catalog.getCatalog(2).createElement(id, true).setContent(name, "", 0);
        ContactsTest.receiveContactList(server, "[ID=7301;]Work\n" + id + "=" + name + "\n", 7301, 1);
        return main;
    }

    /**
     * setup() runs the activity through create, start and resume, and the looper is idled so that
     * the contact list is bound before it is searched.
     */
    private static FilesSendActivity share(Intent intent, int contactId) {
        FilesSendActivity activity = Robolectric.buildActivity(FilesSendActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Takes the first ExpandableListView met in a depth-first walk of the window; if the
        // layout had none, the next line would throw a NullPointerException.
        ExpandableListView list = find(activity.getWindow().getDecorView(), ExpandableListView.class, null);
        ExpandableListAdapter ad = list.getExpandableListAdapter();
        // Each child view is built anew by getChildView with a null convertView, so the click
        // lands on a fresh view bound to that contact. If no child has the id, nothing is
        // selected, yet the share button below is still pressed.
        for (int g = 0; g < ad.getGroupCount(); g++)
            for (int c = 0; c < ad.getChildrenCount(g); c++)
                if (((Element) ad.getChild(g, c)).getId() == contactId)
                    ad.getChildView(g, c, true, null, list).findViewById(R.id.ContactsUserName).performClick();
        ShadowLooper.idleMainLooper();
        // Matched by its exact caption; if the button is missing, find returns null and the click
        // throws.
        find(activity.getWindow().getDecorView(), TextView.class, "Поделиться").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // code 2 is the confirming button
        dialog.findViewById(2).performClick();
        return activity;
    }

    /**
     * Depth-first, pre-order search: the view itself is tested before its children, and the first
     * match wins. When text is non-null the view is cast to TextView, so type must then be a
     * TextView subclass. Returns null when nothing matches.
     */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void textSharedFromAnotherAppGoesToTheChosenContact() throws Exception {
        // The contact id passed here must match the one passed to share below, or no contact gets
        // chosen.
        onlineWithContact(9301, "Boris");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "look at this");

        FilesSendActivity activity = share(intent, 9301);
        // The send runs asynchronously, so the activity finishes only after some idling.
        // waitFinishing gives up silently, and the following assertion is what reports a timeout.
        waitFinishing(activity);
        assertTrue(activity.isFinishing());
        // Takes the first MSGS row stored for the contact; moveToFirst fails the test when no
        // message was stored.
        Cursor c = DbHelper.queryRaw("SELECT MSG_CONTENT FROM MSGS WHERE MSG_USER_ID=9301");
        assertTrue(c.moveToFirst());
        assertEquals("look at this", c.getString(0));
        c.close();
    }

    /** What another app shares: files it gives out through its own provider. */
    public static class SharedFiles extends ContentProvider {
        /**
         * getType returns "text/plain" for every URI, and query, insert, delete and update do
         * nothing. The file bytes come from the streams that file() registers on the shadow
         * content resolver, not from this class.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static Uri file(String name, String text) {
        // The authority must match the one passed to Robolectric.setupContentProvider, so these
        // URIs resolve through the registered provider.
        Uri uri = Uri.parse("content://shared.files.test/" + name);
        // The supplier builds a new stream on every call, so the content can be opened and read
        // more than once.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return uri;
    }

    private static void waitFinishing(FilesSendActivity activity) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds. The main looper is idled each round so
        // that results posted from background work can run and finish the activity.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void filesSharedTogetherAreUploadedAndSentAsOneMessage() throws Exception {
        ContactsMainMenuActivity main = onlineWithContact(9302, "Anna");
        // Registered before the intent is built, so the content URIs below can be resolved when
        // the activity reads them.
        Robolectric.setupContentProvider(SharedFiles.class, "shared.files.test");
        PortalServer files = new PortalServer();
        files.start();
        try {
            // Points the upload URL setting at the local PortalServer; __USER_ID__ is a
            // placeholder in the path.
            CommunitiesTest.portalUrls(files, "url_for_send_files", "/upload?user_id=__USER_ID__");

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/plain");
            ArrayList<Uri> streams = new ArrayList<>();
            streams.add(file("plan.txt", "plan"));
            streams.add(file("notes.txt", "notes"));
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
            intent.putExtra(Intent.EXTRA_TEXT, "two files");

            // Both files are uploaded, and the shared text goes out together with their
            // description as a single message.
            FilesSendActivity activity = share(intent, 9302);
            waitFinishing(activity);
            assertTrue(activity.isFinishing());
            // uploads() is keyed by file name, and each value holds the bytes that reached the
            // server.
            assertEquals("plan", new String(files.uploads().get("plan.txt"), "UTF-8"));
            assertEquals("notes", new String(files.uploads().get("notes.txt"), "UTF-8"));
            String sent = DbHelper.getOneString("SELECT MSG_CONTENT FROM MSGS WHERE MSG_USER_ID=9302", "");
            // The message text is the shared text followed by "[files_json]" and a JSON object.
            // The startsWith check shows the shared text comes first.
            assertTrue(sent, sent.startsWith("two files[files_json]{\"files\":[{"));
            // The JSON escapes "/" as "\/", hence the doubled backslashes in the expected file
            // URL.
            assertTrue(sent, sent.contains("\"file_url\":\"http:\\/\\/127.0.0.1:" + files.getPort() + "\\/files\\/plan.txt\""));
            // in the chat, a tap on a file asks the file's info and opens the file
            main.openUserMessages(9302, true);
            // openUserMessages only records the intent it starts; the chat activity is built from
            // that intent so it runs with the same extras.
            OtherUserActivity chat = Robolectric.buildActivity(OtherUserActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
            ShadowLooper.idleMainLooper();
            ChatTest.find(chat.getWindow().getDecorView(), "plan.txt").performClick();
            // The tap first asks for the file's info, so the test polls until an activity is
            // started whose data is the file's URL on the PortalServer.
            CommunitiesTest.waitFor(() -> {
                Intent open = Shadows.shadowOf(chat).peekNextStartedActivity();
                return open != null && ("http://127.0.0.1:" + files.getPort() + "/files/plan.txt").equals(open.getDataString());
            });


            // a share that carries nothing is refused
            activity = share(new Intent(Intent.ACTION_SEND), 9302);
            // Even with nothing to send, share still picks the contact and presses the confirming
            // button; the refusal shows as a toast and the screen stays open.
            ShadowLooper.idleMainLooper();
            assertEquals("Нет данных для отправки", ShadowToast.getTextOfLatestToast());
            assertEquals(false, activity.isFinishing());
        } finally {
            // Runs in finally, so the PortalServer is stopped and the settings row is removed even
            // when an assertion above fails.
            files.stop();
            DbHelper.execSql("DELETE FROM ELEMENTS WHERE EL_ID=" + CommunitiesTest.SETTINGS_ID + " AND EL_CAT_ID=7");
        }
    }
}
