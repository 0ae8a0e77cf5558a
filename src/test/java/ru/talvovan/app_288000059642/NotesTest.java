/*
 * Robolectric tests of the notes feature: the single-note editor OneNoteActivity, its version
 * history NoteArchiveActivity, and the NotesActivity board of cells. Notes are created with
 * NotesSyncer.createNote. The editor writes the text to the NOTES table's NT_CONTENT when it
 * pauses, and NotesSyncer.reloadNotes then refreshes the catalog element found with
 * Catalog.findElement(id, -10). setUp only prepares the user area and there is no tearDown, so
 * notes made by one test stay in the database for later ones. The board tests choose cells with
 * that in mind.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.talvovan.app_288000059642.appinfo.NotesSyncer;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.network.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    @Before
    public void setUp() {
        // The user area has to be ready before NotesSyncer or any note activity touches the
        // database.
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
    }

    @Test
    public void newNoteIsEditedAndListed() {
        // The returned id is the new note's NT_ID and is passed to the editor through the
        // "note_id" extra.
        int id = NotesSyncer.createNote(1, 0, 0, 0, 0);
        assertTrue(id > 0);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneNoteActivity.class);
        intent.putExtra("note_id", id);
        // setup() takes the activity through create, start, resume and visible; the idle
        // afterwards lets any work it posted run.
        ActivityController<OneNoteActivity> controller = Robolectric.buildActivity(OneNoteActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        EditText text = controller.get().findViewById(R.id.oneNoteViewText);
        // a new note has a name for the list and no text yet
        assertEquals("", text.getText().toString());

        text.setText("Shopping list");
        // Pausing is what saves the note; the NT_CONTENT query checks the stored text directly.
        controller.pause();
        assertEquals("Shopping list", DbHelper.getOneString(
                "SELECT NT_CONTENT FROM NOTES WHERE NT_ID=" + id, ""));

        // The catalog keeps its own copy, so it shows the new text only after reloadNotes.
        NotesSyncer.reloadNotes();
        Element.ColorElement note = (Element.ColorElement) Catalog.findElement(id, -10);
        assertEquals("Shopping list", note.text);

        // written over, the note is named by its new text alone
        controller.resume();
        text.setText("Milk, bread");
        // Destroying the activity goes through pause first, so the second text is saved before the
        // catalog is reloaded.
        controller.pause().stop().destroy();
        NotesSyncer.reloadNotes();
        assertEquals("Milk, bread", ((Element.ColorElement) Catalog.findElement(id, -10)).text);
    }

    @Test
    public void backspaceIntoAnImageTakesTheWholeImageAway() {
        int id = NotesSyncer.createNote(1, 0, 0, 0, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneNoteActivity.class);
        intent.putExtra("note_id", id);
        ActivityController<OneNoteActivity> controller = Robolectric.buildActivity(OneNoteActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        EditText text = controller.get().findViewById(R.id.oneNoteViewText);
        // Worked example: in "Photo [img] end" the span covers indices 6 to 11, which is "[img]".
        // Deleting index 10 removes only "]", yet the rest of the span goes as well, leaving
        // "Photo " + " end" = "Photo  end" with two spaces.
        text.setText("Photo [img] end");
        android.text.Editable editable = text.getText();
        editable.setSpan(new android.text.style.ImageSpan(new android.graphics.drawable.ColorDrawable(0xFFFF0000)), 6, 11,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // a backspace on the image's last character removes the rest of it too
        editable.delete(10, 11);
        assertEquals("Photo  end", text.getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void reminderChosenForANoteSetsTheAlarm() throws Exception {
        int id = NotesSyncer.createNote(1, 0, 0, 0, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneNoteActivity.class);
        intent.putExtra("note_id", id);
        ActivityController<OneNoteActivity> controller = Robolectric.buildActivity(OneNoteActivity.class, intent).setup();
        OneNoteActivity activity = controller.get();
        // Exact alarms are allowed before the reminder is chosen, so the shadow AlarmManager can
        // schedule one.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        EditText text = activity.findViewById(R.id.oneNoteViewText);
        text.setText("step two");

        activity.findViewById(R.id.oneNoteActivityReminderLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // the dialog offers five minutes from now; OK takes it
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.MINUTE, 5);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        // Pressing OK without changing anything accepts the dialog's default time.
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        ShadowLooper.idleMainLooper();

        // the alarms are re-armed from the app's background job queue
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Polls up to 50 times with 100 ms of looper time plus a 100 ms sleep each, about 5 to 10
        // s in all, because the alarm is set from a background job rather than on the main thread.
        for (int i = 0; i < 50 && alarms.peekNextScheduledAlarm() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertEquals(expected.getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime, 61000.0);
        // the note reloaded on the reminder change keeps the typed text, saved
        ShadowLooper.idleMainLooper();
        // The note reloads after the reminder change, so both the field and the database must
        // still hold the text typed before OK.
        assertEquals("step two", text.getText().toString());
        assertEquals("step two", DbHelper.getOneString("SELECT NT_CONTENT FROM NOTES WHERE NT_ID=" + id, ""));
        controller.pause().stop().destroy();
    }

    @Test
    public void noteHistoryListsTheEarlierVersion() {
        int id = NotesSyncer.createNote(1, 0, 0, 0, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneNoteActivity.class);
        intent.putExtra("note_id", id);
        ActivityController<OneNoteActivity> controller = Robolectric.buildActivity(OneNoteActivity.class, intent).setup();
        EditText text = controller.get().findViewById(R.id.oneNoteViewText);
        text.setText("first draft");
        // The first pause saves "first draft"; the second one below saves over it, and that moves
        // the first into the history.
        controller.pause();
        // written over: the earlier version is kept in the history
        controller.resume();
        text.setText("second draft");
        controller.pause();

        // The history entry is checked by its title in the options menu the shadow holds, then
        // selected directly.
        MenuItem history = Shadows.shadowOf(controller.get()).getOptionsMenu().findItem(R.id.action_one_note_archive);
        assertEquals("История изменений", history.getTitle().toString());
        controller.get().onOptionsItemSelected(history);
        // The archive is built from the intent the editor started, so it opens on this note's
        // history.
        ActivityController<NoteArchiveActivity> archived = Robolectric.buildActivity(NoteArchiveActivity.class,
                Shadows.shadowOf(controller.get()).getNextStartedActivity()).setup();
        NoteArchiveActivity archive = archived.get();
        ShadowLooper.idleMainLooper();
        ListView list = archive.findViewById(R.id.noteArchiveListView);
        List<String> versions = new ArrayList<>();
        // Each row is drawn with a null convertView and read from its noteArchiveItemText view.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            versions.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.noteArchiveItemText)).getText().toString());
        // the new note's placeholder was never saved, so it is no version
        assertEquals(List.of("Текст: first draft"), versions);
        archived.pause().stop().destroy();
        controller.stop().destroy();
    }

    /** The notes board, open on the desktop that the session's notes syncer makes. */
    private static ActivityController<NotesActivity> board() {
        // start() must return true before the board opens, or the board would have no desktop to
        // show.
        assertTrue(new NotesSyncer().start());
        ActivityController<NotesActivity> board = Robolectric.buildActivity(NotesActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return board;
    }

    /** A long press on the board's empty cell of this tag offers the colours of a new note; choosing one opens the note. */
    private static Intent newNote(ActivityController<NotesActivity> board, String cell, String colour) {
        // Cells are found by tags in the form "sector=S;row=R;column=C;", and a long press on an
        // empty one opens the colour popup.
        board.get().getWindow().getDecorView().findViewWithTag(cell).performLongClick();
        ShadowLooper.idleMainLooper();
        // Colour choices in the popup are tagged with their number as text, and tapping one starts
        // the note editor.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag(colour).performClick();
        return Shadows.shadowOf(board.get()).getNextStartedActivity();
    }

    @Test
    public void boardShowsANoteMadeAndChangedWhileItIsOpen() {
        ActivityController<NotesActivity> board = board();
        View desk = board.get().getWindow().getDecorView();
        // an empty cell: the other tests' notes take the first ones
        Intent opened = newNote(board, "sector=0;row=3;column=3;", "1");
        ActivityController<OneNoteActivity> note = Robolectric.buildActivity(OneNoteActivity.class, opened);
        for (String typed : new String[]{"Plan", "Plan B"}) {
            // The board is paused before the note is set up, as it would be while another activity
            // is open in front of it.
            board.pause();
            note.setup();
            ((EditText) note.get().findViewById(R.id.oneNoteViewText)).setText(typed);
            // Destroying the note saves what was typed before the board resumes.
            note.pause().stop().destroy();
            // back on the board: the note's cell shows what was typed
            board.resume();
            ShadowLooper.idleMainLooper();
            // A filled cell is tagged "note_id=<id>;" with the id taken from the started intent;
            // -1 is the fallback if the extra is missing.
            View cell = desk.findViewWithTag("note_id=" + opened.getIntExtra("note_id", -1) + ";");
            assertEquals(typed, ((TextView) cell.findViewById(R.id.sectorNoteName)).getText().toString());
            // A destroyed controller cannot be set up again, so each round builds a new one from
            // the same intent.
            note = Robolectric.buildActivity(OneNoteActivity.class, opened);
        }
        board.pause().stop().destroy();
    }

    @Test
    public void boardShowsANoteInTheColumnItWasMadeIn() {
        ActivityController<NotesActivity> board = board();
        View desk = board.get().getWindow().getDecorView();
        int id = newNote(board, "sector=0;row=1;column=1;", "2").getIntExtra("note_id", -1);
        // Pausing and resuming the board makes it redraw, so the new note's cell exists before it
        // is looked up.
        board.pause().resume();
        ShadowLooper.idleMainLooper();
        // the board's four columns share its width: the note is a quarter wide, in the second one
        View pager = desk.findViewById(R.id.sectorsViewPager), cell = desk.findViewWithTag("note_id=" + id + ";");
        int[] pagerAt = new int[2], cellAt = new int[2];
        pager.getLocationInWindow(pagerAt);
        cell.getLocationInWindow(cellAt);
        // Worked example: with a pager 800 px wide, each of the four columns is 200 px, so the
        // note in column 1 (the second one, counting from 0) is 200 wide and starts 200 px right
        // of the pager. Integer division is used on both sides.
        assertEquals(pager.getWidth() / 4, cell.getWidth());
        assertEquals(pagerAt[0] + pager.getWidth() / 4, cellAt[0]);
        // the four pages' dots stand side by side
        ViewGroup dots = desk.findViewById(R.id.notesDesktopDotsLayout);
        // A later dot with a greater left edge shows the dots are laid out in a row, not stacked
        // on top of each other.
        assertTrue(dots.getChildAt(1).getLeft() > dots.getChildAt(0).getLeft());
        board.pause().stop().destroy();
    }
}
