/*
 * Shows and edits one note, identified by the "note_id" intent extra. onCreate inflates the layout
 * and collects the text editor, the flag, reminder and cancel-alarm widgets, and two spinners. It
 * passes them all to a NoteEditor that owns loading, display and saving. The activity then
 * forwards lifecycle events to it: a reload on resume, a save on both pause and stop, and a scroll
 * on focus change. It adds one menu item that opens NoteArchiveActivity for the same note id, and
 * it derives its state key from that id.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.callbacks.ItemCallback;
import ru.talvovan.app_288000059642.marks.NoteEditor;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

/**
 * показ и правка заметки
 *
 */
public class OneNoteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until onCreate builds it. Each forwarding method checks for null and logs a null
     * contract under its own method name instead of throwing.
     */
    private NoteEditor representationController;
    /**
     * onCreate resets this to -1 before reading the intent, so a missing intent and a missing
     * extra both leave -1.
     */
    private int noteId = 0;

    /**
     * Builds the state key from the id alone, e.g. noteId 12 gives "note=12"; being static, it
     * needs no instance.
     */
    public static String noteKey(int noteId) {
        return String.format("note=%d", noteId);
    }

    @Override
    public String getStateKey() {
        // Two instances showing the same note yield equal keys.
        return noteKey(this.noteId);
    }

    @Override
    public void onBaseCommand(int which) {
        super.onBaseCommand(which);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Base handling wins. The editor sees only messages the base class did not consume, and
        // false is returned when there is no editor.
        if (super.handleMessage(msg)) {
            return true;
        } else if (this.representationController != null) {
            return this.representationController.handleMessage(msg);
        } else {
            SessionManager.logNullContract("noteRepresentationController", "handleMessage");
            return false;
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = BaseActivity.getInflater(this).inflate(R.layout.activity_one_note_view, null);
        // The content view must be set before the this.findViewById calls below. Those search the
        // activity's window rather than the inflated view, and before setContentView they would
        // return null.
        this.setContentView(view);

        Intent intent = this.getIntent();
        this.noteId = -1;

        if (intent != null) {
            this.noteId = BundleUtils.getInt(intent, "note_id", -1);
        }

        RelativeLayout noteTextPanel = (RelativeLayout) view.findViewById(R.id.oneNoteViewTextLayout);
        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.oneNoteActivityMainLayout);
        EditTextWithKeyPrelistener noteTextEditor = (EditTextWithKeyPrelistener) view.findViewById(R.id.oneNoteViewText);
        ScrollView noteTextScroll = (ScrollView) view.findViewById(R.id.oneNoteViewTextScroll);
        TextView contentTypeLabel = (TextView) view.findViewById(R.id.oneNoteContentTypeText);

        // These widgets are looked up through the activity, not the inflated view; once the view
        // is the content view, both reach the same hierarchy.
        LinearLayout flagLayout = (LinearLayout) this.findViewById(R.id.oneNoteActivityFlagLayout);
        ImageView flagImage = (ImageView) this.findViewById(R.id.oneNoteActivityFlagImage);
        TextView flagText = (TextView) this.findViewById(R.id.oneNoteActivityFlagText);
        ImageView flagDropdown = (ImageView) this.findViewById(R.id.oneNoteActivityFlagDropdown);

        LinearLayout reminderLayout = (LinearLayout) this.findViewById(R.id.oneNoteActivityReminderLayout);
        ImageView reminderImage = (ImageView) this.findViewById(R.id.oneNoteActivityReminderImage);
        TextView reminderText = (TextView) this.findViewById(R.id.oneNoteActivityReminderText);
        ImageView reminderDropdown = (ImageView) this.findViewById(R.id.oneNoteActivityReminderDropdown);

        LinearLayout cancelAlarmLayout = (LinearLayout) this.findViewById(R.id.oneNoteActivityCancelAlarmLay);
        ImageView cancelAlarmImage = (ImageView) this.findViewById(R.id.oneNoteActivityCancelAlarmImg);
        TextView cancelAlarmButton = (TextView) this.findViewById(R.id.oneNoteActivityCancelAlarmBtn);

        Spinner flagSpinner = (Spinner) view.findViewById(R.id.activityOneNoteFlagSpinner);
        Spinner timeSpinner = (Spinner) view.findViewById(R.id.activityOneNoteAlarmSpinner);

        // Here only the two date labels get medium text size.
        TextStyleUtils.setMediumTextSize(view.findViewById(R.id.oneNoteDateCreatedText));
        TextStyleUtils.setMediumTextSize(view.findViewById(R.id.oneNoteDateModifiedText));

        // The callback opens any non-null element the editor passes back, with 7 as the second
        // argument of openElement; the action code it receives is ignored.
        this.representationController = new NoteEditor(this, this.noteId,
                new ItemCallback() {
                    @Override
                    public void onItemAction(Element element, int action) {
                        if (element != null) {
                            OneNoteActivity.this.openElement(element, 7);
                        }
                    }
                });

        // Arguments are positional, and many share a type (several ImageViews, TextViews and
        // LinearLayouts, and two Spinners). Swapping two of them would compile without error, so
        // keep this order in step with bindViews.
        this.representationController.bindViews(noteTextEditor, noteTextScroll, mainLayout, contentTypeLabel
                , flagLayout, flagImage, flagText, flagDropdown, reminderLayout, reminderImage, reminderText
                , reminderDropdown, cancelAlarmLayout, cancelAlarmImage, cancelAlarmButton, noteTextPanel, timeSpinner
                , flagSpinner);

        // The listener is notified and reload(true) runs only after bindViews, so the editor
        // already holds its views when content is loaded.
        this.representationController.notifyListener();
        this.representationController.reload(true);
    }

    @Override
    public void addMenuItemIds(ArrayList<Integer> ids) {
        // The archive item is always enabled and takes its title from a string resource; other ids
        // fall through to the base class.
        ids.add(R.id.action_one_note_archive);
    }

    @Override
    public boolean isMenuItemEnabled(int optionId) {
        return optionId == R.id.action_one_note_archive || super.isMenuItemEnabled(optionId);
    }

    @Override
    public String getMenuItemTitle(int optionId) {
        if (optionId == R.id.action_one_note_archive) {
            return StringUtils.getString(this, R.string.action_one_note_archive);
        }
        return super.getMenuItemTitle(optionId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == R.id.action_one_note_archive) {

            // The archive screen gets the same "note_id" key this activity reads. The tag carries
            // the id as well, e.g. "ona:note_archive>12".
            Intent intent = new Intent(this, NoteArchiveActivity.class);
            BundleUtils.putInt(intent, "note_id", this.noteId);

            BaseActivity.startActivityWithTag(this, intent, "ona:note_archive>" + this.noteId);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.representationController != null) {
            // The note is saved on pause and again on stop, so a save already runs at the first of
            // the two callbacks.
            this.representationController.saveNote();
        } else {
            SessionManager.logNullContract("noteRepresentationController", "onPause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.representationController != null) {
            // Lets the editor refresh its content each time the screen returns to the foreground.
            this.representationController.reloadOnResume();
        } else {
            SessionManager.logNullContract("noteRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.representationController != null) {
            this.representationController.saveNote();
        } else {
            SessionManager.logNullContract("noteRepresentationController", "onStop");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.representationController != null) {
            // hasFocus is passed through, so the editor is called both on gaining and on losing
            // window focus.
            this.representationController.scrollToTop(hasFocus);
        } else {
            SessionManager.logNullContract("noteRepresentationController", "onWindowFocusChanged");
        }
    }

    @Override
    public String describe() {
        // For example, noteId 12 gives "OneNoteActivity>noteId=12".
        return String.format("OneNoteActivity>noteId=%d", this.noteId);
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        if (this.representationController != null) {
            // After the base action bar update, the editor's shareNote is called each time the bar
            // is refreshed.
            this.representationController.shareNote();
        } else {
            SessionManager.logNullContract("noteRepresentationController", "invalidateActionBarForActivity");
        }
    }
}
