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
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class NotesSyncerTest {

    private NotesSyncer syncer;
    private SessionManager.StatusInfo info = new SessionManager.StatusInfo();

    @Before
    public void setUp() {
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
        syncer = new NotesSyncer();
        assertTrue(syncer.start());
        info.setAll(0, 0, 0, 0, (int) (System.currentTimeMillis() / 1000L), 0);
    }

    private void receive(int qt, int id, String name, String text) throws Exception {
        PacketBuffer buf = new PacketBuffer();
        buf.writeBytes4(1, 1, 0, qt);
        buf.writeInt(id);
        if (qt != 124) {
            buf.writeInt(500);
            buf.writeLengthPrefixedString(name);
            buf.writeByte(1);
            buf.writeLengthPrefixedString(text);
        }
        buf.setPosition(0);
        syncer.onShortMsg(info, buf);
    }

    @Test
    public void serverNotesAreListedAndDeletedOnesArchived() throws Exception {
        // a second login replaces the catalogs the notes list reads
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
        receive(122, 77, "Plan", "step one");
        NotesSyncer.reloadNotes();
        Element.ColorElement note = (Element.ColorElement) Catalog.findElement(77, -10);
        assertEquals("Plan", note.text);
        assertEquals(1262304500, DbHelper.getOneInt("SELECT NT_DATEMOD FROM NOTES WHERE NT_ID=77", 0));

        receive(124, 77, null, null);
        assertEquals(0, DbHelper.getOneInt("SELECT COUNT(*) FROM NOTES WHERE NT_ID=77", -1));
        assertEquals("step one", DbHelper.getOneString(
                SqlQueries.NoteArchive.selectByNoteId(77).replace("*", "NT_CONTENT"), ""));
        NotesSyncer.reloadNotes();
        assertTrue(note.isState1());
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
