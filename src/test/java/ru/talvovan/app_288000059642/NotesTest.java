package ru.talvovan.app_288000059642;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import ru.talvovan.app_288000059642.appinfo.NotesSyncer;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
    }

    @Test
    public void newNoteIsEditedAndListed() {
        int id = NotesSyncer.createNote(1, 0, 0, 0, 0);
        assertTrue(id > 0);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneNoteActivity.class);
        intent.putExtra("note_id", id);
        ActivityController<OneNoteActivity> controller = Robolectric.buildActivity(OneNoteActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        EditText text = controller.get().findViewById(R.id.oneNoteViewText);
        // a new note has a name for the list and no text yet
        assertEquals("", text.getText().toString());

        text.setText("Shopping list");
        controller.pause();
        assertEquals("Shopping list", DbHelper.getOneString(
                "SELECT NT_CONTENT FROM NOTES WHERE NT_ID=" + id, ""));

        NotesSyncer.reloadNotes();
        Element.ColorElement note = (Element.ColorElement) Catalog.findElement(id, -10);
        assertEquals("Shopping list", note.text);
    }
}
