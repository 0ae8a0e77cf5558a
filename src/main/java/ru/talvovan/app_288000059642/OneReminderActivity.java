/*
 * Sets, edits or deletes the reminder attached to one object, whose category id and id come from
 * the "objectCatID" and "objectID" intent extras. A ReminderEditor is given the caption, time,
 * date, default and note widgets and does the loading and saving. refresh reloads it for the
 * current object, updates the title and shows the delete button only when a reminder exists. Save
 * closes the screen only when the editor reports success, while delete always closes it. A message
 * with what 66 for the same reminder type triggers another refresh.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.ReminderEditor;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

/**
 * установка и правка напоминания
 */
public class OneReminderActivity extends BaseActivity implements View.OnClickListener {

    private TextView captionText;
    private TextView timeText;
    private TextView dateText;
    private EditText noteEditText;
    private TextView defaultText;

    private Button saveButton;
    private Button deleteButton;

    private ImageButton setTimeButton;
    private ImageButton setDateButton;
    private ImageButton setDefaultButton;

    /**
     * Created and initialized in onCreate before refresh. refresh uses it without a null check, so
     * it must not run earlier.
     */
    private ReminderEditor reminderController;

    /**
     * Both stay 0 when there is no intent or the extras are absent; load receives them as id
     * first, then category id.
     */
    private int objectId;
    private int objectCatId;

    /**
     * load runs first, so that updateActionBar and hasReminder both see data for the current
     * object.
     */
    private void refresh() {
        this.reminderController.load(this.objectId, this.objectCatId);

        this.updateActionBar();

        // Example: when hasReminder is false, the delete button becomes GONE, which removes it
        // from layout as well as hiding it.
        int v = (this.reminderController.hasReminder()) ? View.VISIBLE : View.GONE;
        this.deleteButton.setVisibility(v);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) return true;

        // обновляем напоминание
        if (msg.what == 66) {
            // Only updates for the reminder type that is currently loaded cause a reload. Every
            // path of this method returns false after the base check.
            if (msg.arg1 == this.reminderController.getReminderType()) {
                this.refresh();
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the save and delete buttons register this listener. When saveReminder returns
        // false, the screen stays open.
        boolean resultOK = false;
        switch (v.getId()) {
            case R.id.oneReminderBtnSave:
                if (this.reminderController.saveReminder()) {
                    resultOK = true;
                }
                break;
            case R.id.oneReminderBtnDelete:
                this.reminderController.clearReminder();
                resultOK = true;
                break;
        }

        if (resultOK) {
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);
        View view = inflater.inflate(R.layout.activity_one_reminder, null);

        this.captionText = (TextView) view.findViewById(R.id.oneReminderCaption);
        this.timeText = (TextView) view.findViewById(R.id.oneReminderTimeText);
        this.dateText = (TextView) view.findViewById(R.id.oneReminderDateText);
        this.noteEditText = (EditText) view.findViewById(R.id.oneReminderText);
        this.saveButton = (Button) view.findViewById(R.id.oneReminderBtnSave);
        this.deleteButton = (Button) view.findViewById(R.id.oneReminderBtnDelete);

        TextStyleUtils.setMediumTextSize(noteEditText);

        // The cast requires msg_bg_in to be a nine-patch drawable; any other drawable type would
        // throw ClassCastException here.
        NinePatchDrawable note_bg = (NinePatchDrawable) DrawableUtils.getDrawable(this, R.drawable.msg_bg_in);
        WebCompat.setBackgroundCompat(this.noteEditText, note_bg);

        this.setTimeButton = (ImageButton) view.findViewById(R.id.oneReminderSetTimeBtn);
        // The three button icons come from platform drawables, not app resources.
        this.setTimeButton.setImageDrawable(DrawableUtils.getDrawable(android.R.drawable.ic_menu_recent_history));

        this.setDateButton = (ImageButton) view.findViewById(R.id.oneReminderSetDateBtn);
        this.setDateButton.setImageDrawable(DrawableUtils.getDrawable(android.R.drawable.ic_menu_today));

        this.setDefaultButton = (ImageButton) view.findViewById(R.id.oneReminderSetDefaultBtn);
        this.setDefaultButton.setImageDrawable(DrawableUtils.getDrawable(android.R.drawable.ic_menu_more));

        this.defaultText = (TextView) view.findViewById(R.id.oneReminderSetDefault);

        TextStyleUtils.setMediumTextSize(this.captionText);
        TextStyleUtils.setMediumTextSize(this.defaultText);
        TextStyleUtils.setMediumTextSize(this.dateText);
        TextStyleUtils.setMediumTextSize(this.timeText);

        this.reminderController = new ReminderEditor(this);
        this.reminderController.init(this.captionText, this.timeText, this.setTimeButton, this.dateText, this.setDateButton, this.defaultText,
                this.setDefaultButton, this.noteEditText);

        this.objectId = 0;
        this.objectCatId = 0;

        Intent intent = this.getIntent();

        if (intent != null) {
            this.objectCatId = BundleUtils.getInt(intent, "objectCatID", 0);
            this.objectId = BundleUtils.getInt(intent, "objectID", 0);
        }

        // Only save and delete get click listeners here. The time, date and default buttons are
        // passed to the editor and are not wired in this class.
        this.saveButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);

        // refresh runs while the view is inflated but not yet set as content; it works through the
        // references found above.
        this.refresh();

        this.setContentView(view);
    }

    @Override
    public String describe() {
        // The element is printed as category:id.
        return String.format("OneReminderActivity>element=%d:%d", this.objectCatId, this.objectId);
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();

        // The title is a fixed string literal rather than a resource, and it is set again on every
        // action bar update.
        setTitleText("\u041d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u0435");
        refreshMenu();
    }
}
