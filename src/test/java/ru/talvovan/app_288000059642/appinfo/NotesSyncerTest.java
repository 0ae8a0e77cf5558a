/*
 * Checks note syncing against a local MessagingServer, reusing MsgSubscrTest's startUserArea,
 * connectTo and waitFor. setUp opens the user area and starts a NotesSyncer before each test, and
 * closeScreens shuts the activities afterwards. One test follows a server note into the NOTES
 * table and the note catalog, then into the archive once another device deletes it. The other
 * creates and edits a note through the notes screens and follows it to the server and back.
 */
package ru.talvovan.app_288000059642.appinfo;

import static org.junit.Assert.*;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ru.talvovan.app_288000059642.LauncherTest;
import ru.talvovan.app_288000059642.NotesActivity;
import ru.talvovan.app_288000059642.OneNoteActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.stub.MessagingServer;

@RunWith(RobolectricTestRunner.class)
public class NotesSyncerTest {

    /**
     * Held only for start; the tests themselves call the static reloadNotes.
     */
    private NotesSyncer syncer;

    @After
    public void closeScreens() throws Exception {
        LauncherTest.closeScreens();
    }

    @Before
    public void setUp() {
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
        syncer = new NotesSyncer();
        // start must succeed, or no note from the server is stored.
        assertTrue(syncer.start());
    }

    @Test(timeout = 120000)
    public void serverNotesAreListedAndDeletedOnesArchived() throws Exception {
        MsgSubscrTest.startUserArea();
        try (MessagingServer server = new MessagingServer("secret")) {
            // Note 77 of user 100 with a title and a body; the NOTES row is keyed by NT_ID 77.
            server.addNote(100, 77, "Plan", "step one");
            MsgSubscrTest.connectTo(server);
            try {
                MsgSubscrTest.waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM NOTES WHERE NT_ID=77", 0) == 1);
                // Rebuilds the note elements from the NOTES table, so that element 77 can be found
                // in catalog -10.
                NotesSyncer.reloadNotes();
                Element.ColorElement note = (Element.ColorElement) Catalog.findElement(77, -10);
                assertEquals("Plan", note.text);
                // the server counts a note's date from 2010; the app keeps it as a time of its own
                assertEquals(System.currentTimeMillis() / 1000L, DbHelper.getOneInt("SELECT NT_DATEMOD FROM NOTES WHERE NT_ID=77", 0), 60.0);

                // deleted on another device
                server.deleteNote(100, 77);
                MsgSubscrTest.waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM NOTES WHERE NT_ID=77", -1) == 0);
                // The archive query selects every column; replacing "*" narrows it to the note's
                // content.
                assertEquals("step one", DbHelper.getOneString(
                        SqlQueries.NoteArchive.selectByNoteId(77).replace("*", "NT_CONTENT"), ""));
                NotesSyncer.reloadNotes();
                // The same element object changes state after the reload, since the note is now
                // only in the archive.
                assertTrue(note.isState1());
                assertNull(server.failure);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void aNoteMadeOnTheNotesScreenIsSentAndMarkedSent() throws Exception {
        MsgSubscrTest.startUserArea();
        try (MessagingServer server = new MessagingServer("secret")) {
            MsgSubscrTest.connectTo(server);
            try {
                MsgSubscrTest.waitFor(NClient::isOnline);
                NotesActivity desk = Robolectric.buildActivity(NotesActivity.class).setup().get();
                // a long press on an empty cell offers the colours of a new note; the note opens
                desk.getWindow().getDecorView().findViewWithTag("sector=0;row=0;column=0;").performLongClick();
                // The popup is shown only once the main looper has run its pending work.
                ShadowLooper.idleMainLooper();
                // The popup item tagged "1" picks a colour, and the notes screen then starts the
                // note screen.
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag("1").performClick();
                // The note screen is built from the intent that the notes screen started, so it
                // gets the new note's extras.
                ActivityController<OneNoteActivity> note = Robolectric.buildActivity(OneNoteActivity.class,
                        Shadows.shadowOf(desk).getNextStartedActivity()).setup();
                // typed and left: the note is saved and sent
                ((EditText) note.get().findViewById(R.id.oneNoteViewText)).setText("Plan");
                // Pausing the screen is what saves and sends the note.
                note.pause();
                // the note is marked sent: by the server's reply to the send or by the notes stream that
                // brings it back, whichever comes first (they come on different threads)
                MsgSubscrTest.waitFor(() -> DbHelper.getOneInt("SELECT NT_STATE FROM NOTES", 0) == 2);
                // changed and left again: the server changes that note
                note.resume();
                ((EditText) note.get().findViewById(R.id.oneNoteViewText)).setText("Plan B");
                note.pause();
                MsgSubscrTest.waitFor(() -> server.items(100, MessagingServer.NOTES).get(0).text.contains("Plan B"));
                // The edit changed the existing server note rather than adding a second one.
                assertEquals(1, server.items(100, MessagingServer.NOTES).size());
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }
}
