/*
 * Drives a reminder editing screen for one catalog object. load or loadFromEpoch fills the shared
 * selectedDateTime and the note text. The date and time pickers and the preset menu then change
 * that selection, and saveReminder writes it to a StoredObject chosen by the object's category.
 * init must run first, since it binds the views and fills presetLabels, which both the preset menu
 * and labelToEpoch index. Stored times pass through SessionManager.toLocalTime on save and
 * toServerTime on load, and the note text passes through encodeText and decodeText.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.appinfo.ObjectStore;
import ru.talvovan.app_288000059642.appinfo.ObjectStore.StoredObject;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;

/**
 * One instance serves as click, date-set and time-set listener, so the views and both picker
 * fragments all route their results back here.
 */
public class ReminderEditor implements View.OnClickListener, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener
{
    private BaseActivity host;
    private TextView titleView;
    private TextView timeView;
    private ImageButton timeButton;
    private EditText messageEdit;

    private TextView dateView;
    private ImageButton dateButton;
    private TextView reminderView;
    private ImageButton reminderButton;

    /**
     * objectId and categoryId stay -1 until load. updateHeader adds the target description only
     * when both are non-negative, and the storage keys are built from objectId as a string.
     */
    private int objectId;
    private int categoryId;
    private String noteText;

    /**
     * Static, so every ReminderEditor reads and writes the same selection and it stays set between
     * screens; month is 0-based, as in Calendar and DatePickerDialog.
     */
    private static DateTime selectedDateTime = new DateTime();
    /**
     * Filled by init. Its order must match the index cases in labelToEpoch, because both the menu
     * position and indexOf select the preset by index.
     */
    private static List<String> presetLabels = new ArrayList();

    /**
     * Cache for getStorage, tagged with the reminder type it was fetched for; -1 means nothing has
     * been fetched yet.
     */
    private StoredObject cachedStorage = null;
    private int cachedStorageType = -1;

    public ReminderEditor(BaseActivity activity)
    {
        host = activity;
        objectId = -1;
        categoryId = -1;
        noteText = "";
    }

    private void attachClickListener(View view)
    {
        if (view != null)
            view.setOnClickListener(this);
    }

    private void updateHeader()
    {
        // hasReminder reads the store on every call, so the title tells whether a reminder is
        // already saved for this object.
        String caption = hasReminder() ? "Изменение напоминания" : "Напоминание";
        StringBuilder builder = new StringBuilder(caption);

        if (categoryId >= 0 && objectId >= 0)
        {
            String description;

            switch (categoryId)
            {
                case 2:
                    Contact contact = (Contact) Catalog.getElement(objectId, 2);
                    description = "пользователю " + "\"" + contact.getCaption() + "\"";
                    break;
                case -10:
                    Element.ColorElement note = (Element.ColorElement) Catalog.getElement(objectId, -10);
                    description = "заметке " + "\"" + note.getCaption() + "\"";
                    break;
                // Any other category gets a generic caption with the raw ids; for example,
                // objectId 7 and categoryId 5 give "объекту с ID=7, CAT_ID=5".
                default:
                    description = String.format("объекту с ID=%d, CAT_ID=%d", objectId, categoryId);
                    break;
            }

            builder.append(String.format(" к %s", description));
        }

        setTextSafe(titleView, builder.toString());
        // The message field is refreshed here too, so updateHeader must run after noteText is set,
        // as load and loadFromEpoch do.
        setTextSafe(messageEdit, noteText);
    }

    private void setTextSafe(TextView view, String message)
    {
        if (view != null)
        {
            view.setText(message);
        }
    }

    private void showReminderMenu(Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Напомнить");
        builder.setNegativeButton("Отмена", null);
        // Starts with nothing checked (-1). Picking an entry converts its label into a time and
        // saves it at once through updateDisplay(3).
        builder.setSingleChoiceItems(new ArrayAdapter(activity, android.R.layout.select_dialog_singlechoice, presetLabels), -1, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dlg, int id)
            {
                // Only a real list position triggers the save; the dialog is dismissed either way,
                // and an exception from dismiss is ignored.
                if (id >= 0)
                {
                    selectedDateTime = fromEpoch(labelToEpoch(presetLabels.get(id)));
                    updateDisplay(3);
                }

                try
                {
                    dlg.dismiss();
                }
                catch (Exception e)
                {

                }
            }
        });

        builder.show();
    }

    /**
     * Converts seconds since the epoch into local date fields through Calendar; seconds are
     * dropped, so the result always falls on a whole minute.
     */
    private DateTime fromEpoch(long epochSeconds)
    {
        DateTime dateTime = new DateTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epochSeconds * 1000L);
        dateTime.year = calendar.get(Calendar.YEAR);
        dateTime.month = calendar.get(Calendar.MONTH);
        dateTime.day = calendar.get(Calendar.DAY_OF_MONTH);
        dateTime.hour = calendar.get(Calendar.HOUR_OF_DAY);
        dateTime.minute = calendar.get(Calendar.MINUTE);
        return dateTime;
    }

    /**
     * Turns a preset label into epoch seconds by its position in presetLabels. A label not in the
     * list returns the current time with its seconds kept.
     */
    private static int labelToEpoch(String label)
    {
        Calendar calendar = Calendar.getInstance();
        int result = (int) (System.currentTimeMillis() / 1000);
        int idx = presetLabels.indexOf(label);

        if (idx >= 0)
        {
            // day-based presets are moved to 06:00 of the target day
            boolean needTime = true;

            // Indices 0 to 6 add minutes and keep the current clock time, while 7 to 13 add days
            // or a month and then get the 06:00 setting below. For example, at 14:37 index 3 gives
            // 16:37:00 today, index 6 gives 14:37:00 tomorrow and index 7 gives 06:00:00 tomorrow.
            switch (idx)
            {
                case 0:
                    calendar.add(Calendar.MINUTE, 15); //15m
                    needTime = false;
                    break;
                case 1:
                    calendar.add(Calendar.MINUTE, 30); //30m
                    needTime = false;
                    break;
                case 2:
                    calendar.add(Calendar.MINUTE, 60);
                    needTime = false;
                    break;
                case 3:
                    calendar.add(Calendar.MINUTE, 120);
                    needTime = false;
                    break;
                case 4:
                    calendar.add(Calendar.MINUTE, 180);
                    needTime = false;
                    break;
                case 5:
                    calendar.add(Calendar.MINUTE, 360);
                    needTime = false;
                    break;
                case 6:
                    calendar.add(Calendar.MINUTE, 1440);
                    needTime = false;
                    break;
                case 7:
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    break;
                case 8:
                    calendar.add(Calendar.DAY_OF_YEAR, 2);
                    break;
                case 9:
                    calendar.add(Calendar.DAY_OF_YEAR, 3);
                    break;
                case 10:
                    calendar.add(Calendar.DAY_OF_YEAR, 5);
                    break;
                case 11:
                    calendar.add(Calendar.DAY_OF_YEAR, 7);
                    break;
                case 12:
                    calendar.add(Calendar.DAY_OF_YEAR, 14);
                    break;
                case 13:
                    calendar.add(Calendar.MONTH, 1);
                    break;
                // An index past 13 keeps the current time and only zeroes the seconds and
                // milliseconds.
                default:
                    needTime = false;
                    break;
            }

            if (needTime)
            {
                calendar.set(Calendar.HOUR_OF_DAY, 6);
                calendar.set(Calendar.MINUTE, 0);
            }

            // Zeroing the seconds makes every preset land on a whole minute, the same granularity
            // getEpochSeconds produces.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            result = (int) (calendar.getTimeInMillis() / 1000);
        }

        return result;
    }

    /**
     * Resolved once per reminder type and then reused. It stays null, and is looked up again next
     * time, while getReminderType returns -1.
     */
    private StoredObject getStorage(int categoryId)
    {
        // The store is chosen by the reminder type derived from the current categoryId, so a
        // category change made by load selects a different store.
        int appId = getReminderType();

        // A type change drops the old cached store; a type of 0 or below leaves it null, so
        // callers see no store.
        if (cachedStorage == null || cachedStorageType != appId)
        {
            cachedStorage = null;
            cachedStorageType = appId;

            if (appId > 0)
                cachedStorage = ObjectStore.getObject(NetworkCodes.buildObjectKey(3, appId));
        }

        return cachedStorage;
    }

    private Reminder loadReminder(int objectId, int categoryId)
    {
        Reminder reminder = null;
        StoredObject obj = getStorage(categoryId);

        if (obj != null)
        {
            // The time is stored as text under the object id and parsed with 0 as the fallback. It
            // is passed through SessionManager.toServerTime, while saveReminder writes it with
            // toLocalTime, and only a positive result counts as a reminder.
            long epochSeconds = SessionManager.toServerTime(StringUtils.parseLongOr(obj.getValueOr(String.valueOf(objectId), ""), 0L));

            if (epochSeconds > 0)
            {
                reminder = new Reminder();
                reminder.epochSeconds = epochSeconds;
                // The note is kept under "xmsg" plus the object id; saveReminder writes it with
                // encodeText and this reads it back with decodeText.
                String value = obj.getValueOr("xmsg" + String.valueOf(objectId), "");
                reminder.text = StringUtils.decodeText(value);
            }
        }

        return reminder;
    }

    /**
     * Mode -1 clears both labels, 0 refreshes only the date, 1 only the time, and any other value
     * both. Mode 3 also saves and closes the host activity when the save succeeds, which is how a
     * preset choice finishes the screen.
     */
    private void updateDisplay(int mode)
    {
        // Computed once from selectedDateTime, so both labels show the same moment.
        int epochSeconds = getEpochSeconds();

        switch (mode)
        {
            case -1:
                setTextSafe(dateView, "");
                setTextSafe(timeView, "");
                break;
            case 0:
                setTextSafe(dateView, "Дата: " + formatDate(epochSeconds));
                break;
            case 1:
                setTextSafe(timeView, "Время: " + formatTime(epochSeconds));
                break;
            default:
                setTextSafe(dateView, "Дата: " + formatDate(epochSeconds));
                setTextSafe(timeView, "Время: " + formatTime(epochSeconds));

                if (mode == 3)
                {
                    if (saveReminder())
                        host.finish();
                }

                break;
        }
    }

    private void setTime(int hour, int minute)
    {
        setDateTime(-1, -1, -1, hour, minute);
    }

    private void setDate(int year, int month, int day)
    {
        setDateTime(year, month, day, -1, -1);
    }

    /**
     * A negative value in a group means that group stays unchanged, which is how setTime and
     * setDate each update one half only.
     */
    private void setDateTime(int year, int month, int day, int hour, int minute)
    {
        if (year >= 0 && month >= 0 && day >= 0)
        {
            selectedDateTime.year = year;
            selectedDateTime.month = month;
            selectedDateTime.day = day;
        }

        if (hour >= 0 && minute >= 0)
        {
            selectedDateTime.hour = hour;
            selectedDateTime.minute = minute;
        }
    }

    /**
     * Clicking any of the seven views opens a picker or the preset menu through onClick; null
     * views are skipped.
     */
    private void bindViews()
    {
        attachClickListener(titleView);
        attachClickListener(timeView);
        attachClickListener(timeButton);
        attachClickListener(dateView);
        attachClickListener(dateButton);
        attachClickListener(reminderView);
        attachClickListener(reminderButton);

        if (messageEdit != null)
        {
            NinePatchDrawable drawable = (NinePatchDrawable) DrawableUtils.getDrawable(host, R.drawable.msg_bg_in);
            WebCompat.setBackgroundCompat(messageEdit, drawable);
        }
    }

    /**
     * Removes both keys that saveReminder writes inside one batch; if the category has no store,
     * it only shows a toast.
     */
    public void clearReminder()
    {
        StoredObject store = getStorage(categoryId);

        if (store != null)
        {
            store.beginBatch();
            store.clearKey(String.valueOf(objectId), "");
            store.clearKey("xmsg" + String.valueOf(objectId), "");
            store.endBatch();
        }
        else
            Toast.makeText(host, "Объект не задан cat_id=" + String.valueOf(categoryId), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the moment from the shared fields on a fresh Calendar. Calendar is lenient by
     * default, so a minute of 62 set by load rolls over; for example, 14:62 becomes 15:02.
     */
    public int getEpochSeconds()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, selectedDateTime.year);
        calendar.set(Calendar.MONTH, selectedDateTime.month);
        calendar.set(Calendar.DAY_OF_MONTH, selectedDateTime.day);
        calendar.set(Calendar.HOUR_OF_DAY, selectedDateTime.hour);
        calendar.set(Calendar.MINUTE, selectedDateTime.minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    public String formatDate(int epochSeconds)
    {
        String fmt = "dd.MM.yyyy";
        // Multiplying by 1000L widens to long before the product, so large second counts do not
        // overflow int; the format uses the default time zone.
        return new SimpleDateFormat(fmt).format(epochSeconds * 1000L);
    }

    public String formatTime(int epochSeconds)
    {
        String fmt = "HH:mm";
        return new SimpleDateFormat(fmt).format(epochSeconds * 1000L);
    }

    /**
     * Maps category 2 to 36 and -10 to 67. The -1 returned for any other category makes getStorage
     * return null, so saving and clearing only show a toast.
     */
    public int getReminderType()
    {
        switch (categoryId)
        {
            case 2:
                return 36;
            case -10:
                return 67;
            default:
                return -1;
        }
    }

    public String getNoteText()
    {
        return messageEdit != null ? messageEdit.getText().toString() : "";
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            if (v == dateView || v == dateButton)
            {
                // The picker is seeded with the current selection and calls back into onDateSet on
                // this editor.
                DialogFragment newFragment = new ReminderEditor.DatePickerFragment();
                ((DatePickerFragment) newFragment).setListener(this);
                ((DatePickerFragment) newFragment).year = selectedDateTime.year;
                ((DatePickerFragment) newFragment).month = selectedDateTime.month;
                ((DatePickerFragment) newFragment).day = selectedDateTime.day;
                newFragment.show(host.getSupportFragmentManager(), "datePicker");
            }
            else if (v == timeView || v == timeButton)
            {
                // The time picker is seeded the same way and reports through onTimeSet.
                DialogFragment newFragment = new ReminderEditor.TimePickerFragment();
                ((TimePickerFragment) newFragment).setListener(this);
                ((TimePickerFragment) newFragment).hour = selectedDateTime.hour;
                ((TimePickerFragment) newFragment).minute = selectedDateTime.minute;
                newFragment.show(host.getSupportFragmentManager(), "timePicker");
            }
            else if (v == reminderView || v == reminderButton)
            {
                showReminderMenu(host);
            }
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day)
    {
        // Only the date label is refreshed; nothing is saved until saveReminder is called.
        this.setDate(year, month, day);
        updateDisplay(0);
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute)
    {
        this.setTime(hour, minute);
        updateDisplay(1);
    }

    /**
     * Must run before load or loadFromEpoch, since those write into the views given here; any of
     * them may be null, because each use checks for it.
     */
    public void init(TextView titleView, TextView timeView, ImageButton timeButton, TextView dateView, ImageButton dateButton, TextView reminderView, ImageButton reminderButton, EditText messageEdit)
    {
        this.titleView = titleView;
        this.timeView = timeView;
        this.timeButton = timeButton;
        this.dateView = dateView;
        this.dateButton = dateButton;
        this.reminderView = reminderView;
        this.reminderButton = reminderButton;
        this.messageEdit = messageEdit;

        // The shared list is cleared first, so calling init again does not duplicate the entries.
        presetLabels.clear();
        presetLabels.add("Через 15 минут");
        presetLabels.add("Через 30 минут");
        presetLabels.add("Через 1 час");
        presetLabels.add("Через 2 часа");
        presetLabels.add("Через 3 часа");
        presetLabels.add("Через 6 часов");
        presetLabels.add("Через 24 часа");
        presetLabels.add("Завтра");
        presetLabels.add("Послезавтра");
        presetLabels.add("Через 3 дня");
        presetLabels.add("Через 5 дней");
        presetLabels.add("Через неделю");
        presetLabels.add("Через 2 недели");
        presetLabels.add("Через 1 месяц");

        bindViews();
    }

    public boolean isInFuture()
    {
        // Requires the chosen minute to be more than 60 s away. For example, at 10:00:30 a choice
        // of 10:01 is only 30 s ahead and fails, while 10:02 passes.
        return (getEpochSeconds() * 1000L) > (System.currentTimeMillis() + (1000 * 60));
    }

    public boolean hasReminder()
    {
        return loadReminder(objectId, categoryId) != null;
    }

    /**
     * Returns true only when a store exists and the time is more than a minute ahead; on failure
     * it shows a toast and writes nothing.
     */
    public boolean saveReminder()
    {
        boolean result = false;
        StoredObject store = getStorage(categoryId);

        if (store != null)
        {
            result = true;

            if (!isInFuture())
            {
                result = false;
                Toast.makeText(host, "До момента напоминания должно быть не меньше минуты", Toast.LENGTH_LONG).show();
                return result;
            }

            store.beginBatch();
            // The time and the note go in one batch, under the same keys that loadReminder and
            // clearReminder use.
            store.putValue(String.valueOf(objectId), String.valueOf(SessionManager.toLocalTime(getEpochSeconds())));
            store.putValue("xmsg" + String.valueOf(objectId), StringUtils.encodeText(getNoteText()));
            store.endBatch();
        }
        else
            Toast.makeText(host, "Объект не задан cat_id=" + String.valueOf(categoryId), Toast.LENGTH_LONG).show();

        return result;
    }

    public void load(int obj_id, int cat_id)
    {
        // noteText is reset so that, when nothing is stored, the previous object's note does not
        // carry over.
        objectId = obj_id;
        categoryId = cat_id;
        noteText = "";
        Reminder reminder = loadReminder(obj_id, cat_id);

        if (reminder != null)
        {
            selectedDateTime = fromEpoch(reminder.epochSeconds);
            noteText = reminder.text;
        }
        else
        {
            // Without a stored reminder, the selection defaults to the current time plus five
            // minutes.
            Calendar calendar = Calendar.getInstance();
            selectedDateTime.year = calendar.get(Calendar.YEAR);
            selectedDateTime.month = calendar.get(Calendar.MONTH);
            selectedDateTime.day = calendar.get(Calendar.DAY_OF_MONTH);
            selectedDateTime.hour = calendar.get(Calendar.HOUR_OF_DAY);
            selectedDateTime.minute = calendar.get(Calendar.MINUTE) + 5;
        }

        // Mode 2 shows both labels without saving, and updateHeader then fills the title and the
        // message.
        updateDisplay(2);
        updateHeader();
    }

    public void loadFromEpoch(long epoch, String text)
    {
        // Unlike load, this keeps objectId and categoryId, so saving still targets the object
        // loaded last.
        noteText = text;

        // A non-positive epoch falls back to now plus five minutes, as in load.
        if (epoch > 0)
        {
            selectedDateTime = fromEpoch(epoch);
        }
        else
        {
            Calendar calendar = Calendar.getInstance();
            selectedDateTime.year = calendar.get(Calendar.YEAR);
            selectedDateTime.month = calendar.get(Calendar.MONTH);
            selectedDateTime.day = calendar.get(Calendar.DAY_OF_MONTH);
            selectedDateTime.hour = calendar.get(Calendar.HOUR_OF_DAY);
            selectedDateTime.minute = calendar.get(Calendar.MINUTE) + 5;
        }

        updateDisplay(2);
        updateHeader();
    }

    /**
     * month uses Calendar's 0-based numbering, and hour runs from 0 to 23.
     */
    public static class DateTime
    {
        public int year;
        public int month;
        public int day;
        public int hour;
        public int minute;
    }

    /**
     * epochSeconds holds the value after toServerTime, and text holds the decoded note.
     */
    public static class Reminder
    {
        public long epochSeconds;
        public String text;
    }

    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
    {
        private DatePickerDialog.OnDateSetListener listener;

        public int year;
        public int month;
        public int day;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Opens on the year, month and day set before show, and reports the choice back to
            // this fragment.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void setListener(DatePickerDialog.OnDateSetListener listener)
        {
            this.listener = listener;
        }

        /**
         * Forwards to the listener set by setListener; if none is set, the choice is dropped.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            if (listener != null)
                listener.onDateSet(view, year, month, day);
        }
    }

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
    {
        private TimePickerDialog.OnTimeSetListener listener;

        public int hour;
        public int minute;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // The final true shows a 24-hour clock.
            return new TimePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Panel, this, hour, minute, true);
        }

        public void setListener(TimePickerDialog.OnTimeSetListener listener)
        {
            this.listener = listener;
        }

        /**
         * Forwards to the listener set by setListener; if none is set, the choice is dropped.
         */
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute)
        {
            if (listener != null)
                listener.onTimeSet(view, hour, minute);
        }
    }

}
