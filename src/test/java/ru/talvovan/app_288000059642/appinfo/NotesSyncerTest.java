package ru.talvovan.app_288000059642.appinfo;

import static org.junit.Assert.*;

import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NetJob;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.stub.MessagingServer;

@RunWith(RobolectricTestRunner.class)
public class NotesSyncerTest {

    private NotesSyncer syncer;

    @Before
    public void setUp() {
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
        syncer = new NotesSyncer();
        assertTrue(syncer.start());
    }

    @Test(timeout = 120000)
    public void serverNotesAreListedAndDeletedOnesArchived() throws Exception {
        MsgSubscrTest.startUserArea();
        try (MessagingServer server = new MessagingServer("secret")) {
            server.addNote(100, 77, "Plan", "step one");
            MsgSubscrTest.connectTo(server);
            try {
                MsgSubscrTest.waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM NOTES WHERE NT_ID=77", 0) == 1);
                NotesSyncer.reloadNotes();
                Element.ColorElement note = (Element.ColorElement) Catalog.findElement(77, -10);
                assertEquals("Plan", note.text);
                // the server counts a note's date from 2010; the app keeps it as a time of its own
                assertEquals(System.currentTimeMillis() / 1000L, DbHelper.getOneInt("SELECT NT_DATEMOD FROM NOTES WHERE NT_ID=77", 0), 60);

                // deleted on another device
                server.deleteNote(100, 77);
                MsgSubscrTest.waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM NOTES WHERE NT_ID=77", -1) == 0);
                assertEquals("step one", DbHelper.getOneString(
                        SqlQueries.NoteArchive.selectByNoteId(77).replace("*", "NT_CONTENT"), ""));
                NotesSyncer.reloadNotes();
                assertTrue(note.isState1());
                assertNull(server.failure);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test
    public void confirmedNotesAreMarkedSent() {
        int id = NotesSyncer.createNote(1, 0, 0, 0, 0);
        long sendStamp = 5000;
        // the state a note holds while its send is in flight
        DbHelper.execSql(SqlQueries.Notes.updateState(id, sendStamp));
        NetJob.JobGroup group = new NetJob.JobGroup();
        group.tag = 8;
        group.timestamp = sendStamp;
        Message msg = Message.obtain(null, 15, group);
        assertTrue(syncer.handleMessage(msg));
        assertEquals(2, DbHelper.getOneInt("SELECT NT_STATE FROM NOTES WHERE NT_ID=" + id, -1));
    }
}
