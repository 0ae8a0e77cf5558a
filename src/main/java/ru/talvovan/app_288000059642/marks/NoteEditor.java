/*
 * Backs a single-note screen: it shows the note text, switches it between read-only and editable
 * modes, and saves edits to the database. It also drives a flag selector and a reminder selector
 * and persists both in key/value stores. bindViews must be called after construction, because it
 * wires every view and ends with reload(true). reload then restores both selectors from their
 * stores and redraws the text. The host is expected to forward UI-handler messages to
 * handleMessage and lifecycle events to saveNote and reloadOnResume; those paths save typed text,
 * reload from storage or re-arm alarms.
 */
package ru.talvovan.app_288000059642.marks;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.ArrayList;
import java.util.HashSet;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.MarkFilterAdapter;
import ru.talvovan.app_288000059642.adapters.NoteItem;
import ru.talvovan.app_288000059642.adapters.SearchItem;
import ru.talvovan.app_288000059642.adapters.SpinnerItem;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.appinfo.NotesSyncer;
import ru.talvovan.app_288000059642.appinfo.ObjectStore;
import ru.talvovan.app_288000059642.callbacks.ItemCallback;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.bbcode.BbcodeParser;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetJob;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.LongPressMovementMethod;
import ru.talvovan.app_288000059642.utils.ReminderDialogs;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class NoteEditor implements View.OnClickListener {
	private BaseActivity activity;
	private Handler handler;
	private ItemCallback noteCallback;

	private int noteId = 0;
	/**
	 * Resolved lazily by ensureNote. It stays null while noteId is 0 or less, or while the catalog
	 * lookup finds nothing.
	 */
	private Element.ColorElement note = null;
	private PopupWindow popupWindow = null;
	private RelativeLayout rootLayout = null;
	/**
	 * Counts raw touch events on the flag spinner, so a single gesture can add several. It is
	 * reset to 0 once a selection is handled and on resume, which lets the listener ignore
	 * selections made by setSelection.
	 */
	private int spinnerTouchCount = 0;
	/**
	 * Passed to StringUtils.applyHighlights on every redraw. The shown code never adds a key, so
	 * it stays empty here.
	 */
	private HashSet<String> highlightKeys = new HashSet<>();
	private boolean scrolledToTop = false;
	/**
	 * Both stay -1 until a touch, a refresh with scrollToEnd or leaving edit mode sets them.
	 * clampOffset turns -1 into 0 before it is applied.
	 */
	private int selectionStart = -1;
	private int selectionEnd = -1;
	/**
	 * Text offset under the last ACTION_DOWN, or -1 once consumed by setEditable(false) or by
	 * entering edit mode.
	 */
	private int touchOffset = -1;
	/**
	 * Holds raw X, raw Y, the text view's scrollY and the text offset of the last ACTION_DOWN, all
	 * as floats. Slot 3 is read back as an int by the click listener; -1 means no touch yet.
	 */
	private float[] touchPosition = new float[] { -1f, -1f, 0f, -1f };
	/**
	 * Set at once by setEditing, while the matching view changes run later in posted runnables.
	 */
	private boolean editMode = false;

	private EditTextWithKeyPrelistener noteText;
	private ScrollView scrollView;
	private LinearLayout contentLayout;
	private TextView hintView;
	private LinearLayout flagLayout;
	private ImageView flagImage;
	private TextView flagText;
	private ImageView flagDropdown;
	private LinearLayout reminderLayout;
	private ImageView reminderImage;
	private TextView reminderText;
	private ImageView reminderDropdown;
	private LinearLayout alarmLayout;
	private ImageView alarmImage;
	private TextView cancelAlarmButton;
	private Spinner reminderSpinner;
	private Spinner flagSpinner;
	private ArrayList<SpinnerItem> flagItems;
	private ArrayList<SpinnerItem> reminderItems;
	private MarkFilterAdapter flagAdapter;
	private MarkFilterAdapter reminderAdapter;
	private ObjectStore.StoredObject flagStore;
	private ObjectStore.StoredObject reminderStore;

	// ── Init ────────────────────────────────────────────────────────────────────────

	public NoteEditor(BaseActivity activity, int noteId, ItemCallback listener) {
		this.activity = activity;
		this.noteId = noteId;
		handler = activity.getUiHandler();
		noteCallback = listener;
		// Only resolves the note. No view exists until bindViews runs setupViews.
		ensureNote();
	}

	private String getEditedText() {
		// Rebuilds the text to store by passing the editor content and the note's caption through
		// StringUtils.applyCaption.
		return StringUtils.applyCaption(noteText.getText().toString(), note.getCaption());
	}

	private String getPlainText() {
		// The plain form is what saveIfChanged compares against the stored text and writes as the
		// plain column.
		return StringUtils.toPlainText(noteText.getText());
	}

	private void setupViews() {
		// Both stores must be fetched before the final reload(true), because restoreSpinners and
		// the setters read them. Either may be null, and then nothing is persisted for that
		// selector.
		flagStore = ObjectStore.getObject(NetworkCodes.buildKey(3, 65));
		reminderStore = ObjectStore.getObject(NetworkCodes.buildKey(3, 67));

		int padding = TextStyleUtils.dpToPx(5f, activity);
		rootLayout.setPadding(padding, 0, padding - 5, padding);

		// Retries the lookup in case the note was not found when the constructor ran.
		ensureNote();

		TextStyleUtils.setMediumTextSize(noteText);
		// The text starts read-only. A tap is what switches it to edit mode, through the click
		// listener below.
		setEditable(noteText, false);
		WebCompat.setBackgroundCompat(noteText, null);
		scrollView.setSmoothScrollingEnabled(true);
		scrollView.setScrollbarFadingEnabled(false);

		noteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEditing()) return;
				// Relies on the touch listener having stored the ACTION_DOWN offset before the
				// click fires, so the cursor lands where the user tapped. For example, a tap on
				// character 12 makes both selection ends 12.
				int offset = (int) touchPosition[3];
				if (offset >= 0) {
					selectionStart = offset;
					selectionEnd = offset;
				}
				setEditing(true);
				noteText.requestFocus();
				BaseActivity.showSoftKeyboard(activity, noteText);
			}
		});

		// Returns false so the touch still reaches the view and can produce the click above.
		noteText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchPosition[0] = event.getRawX();
					touchPosition[1] = event.getRawY();
					touchPosition[2] = noteText.getScrollY();
					touchOffset = noteText.getOffsetForPosition(event.getX(), event.getY());
					touchPosition[3] = touchOffset;
				}
				return false;
			}
		});

		noteText.setOnKeyPreListener(new EditTextWithKeyPrelistener.KeyPreListener() {
			@Override
			public boolean onKeyPre(EditText view, int code, KeyEvent event) {
				// Back while typing leaves edit mode and is consumed, so it does not close the
				// screen.
				if (view != null && view == noteText && code == KeyEvent.KEYCODE_BACK) {
					setEditing(false);
					return true;
				}
				return false;
			}
		});

		noteText.addTextChangedListener(new TextWatcher() {
			private final ArrayList<ImageSpan> spans = new ArrayList<>();

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Runs only when existing characters are replaced or removed. It collects every
				// ImageSpan overlapping the range [start, start+count) so the whole image can be
				// dropped afterwards.
				if (count > 0) {
					int end = start + count;
					Editable text = noteText.getEditableText();
					for (ImageSpan span : text.getSpans(start, end, ImageSpan.class)) {
						int spanStart = text.getSpanStart(span);
						int spanEnd = text.getSpanEnd(span);
						if (spanStart < end && spanEnd > start) spans.add(span);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				Editable text = noteText.getEditableText();
				// Copied and cleared before the loop, so spans from one change are never handled
				// again on the next, including the nested change made by delete below.
				ArrayList<ImageSpan> pending = new ArrayList<>(spans);
				spans.clear();
				// Removes each collected span and deletes the full range it covers after the
				// change. No partial image text is left. Example: a span over 10..13 loses
				// character 12; it now covers 10..12, and 10..12 is deleted.
				for (ImageSpan span : pending) {
					int spanStart = text.getSpanStart(span);
					int spanEnd = text.getSpanEnd(span);
					text.removeSpan(span);
					if (spanStart != spanEnd) {
						text.delete(spanStart, spanEnd);
					}
				}

			}
		});

		TextStyleUtils.applyTextStyle(flagText, activity, TextStyleUtils.textSize9 * 1.5f);
        flagDropdown.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
		TextStyleUtils.applyTextStyle(reminderText, activity, TextStyleUtils.textSize9 * 1.5f);
        reminderDropdown.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));

        flagLayout.setVisibility(View.GONE);
		reminderLayout.setVisibility(View.GONE);
		alarmLayout.setVisibility(View.GONE);

		flagLayout.setOnClickListener(this);
		flagImage.setOnClickListener(this);
		flagText.setOnClickListener(this);
		flagDropdown.setOnClickListener(this);
		reminderLayout.setOnClickListener(this);
		reminderImage.setOnClickListener(this);
		reminderText.setOnClickListener(this);
		reminderDropdown.setOnClickListener(this);
		cancelAlarmButton.setOnClickListener(this);
		TextStyleUtils.setSmallTextSize(cancelAlarmButton);

		flagItems = new ArrayList<>();
		// Five items for values 0 to 4, built with MarkListView helpers. showFlagPopup offers the
		// same five values.
		for (int i = 0; i < 5; i++) {
			flagItems.add(new SpinnerItem(MarkListView.getColorName(i), MarkListView.getUserImageSpec(i, false), false, MarkListView.getUserImageSpec(i, false), false));
		}
		flagAdapter = new MarkFilterAdapter(activity, flagItems, activity);
		flagSpinner.setAdapter(flagAdapter);
		flagSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				spinnerTouchCount++;
				return false;
			}
		});
		flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// only react to selections made by the user's touch
				if (spinnerTouchCount <= 0) return;
				spinnerTouchCount = 0;
				// The position is used directly as the flag value, so a position maps one-to-one
				// onto the stored flag.
				setFlag(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		flagSpinner.setVisibility(View.VISIBLE);

		reminderItems = new ArrayList<>();
		// These three items only seed the adapter. setReminder clears the list and puts back a
		// single item on every call.
		reminderItems.add(new SpinnerItem("Не установлен", MarkListView.clockIcon(false, true), false, MarkListView.clockIcon(false, true), false));
		reminderItems.add(new SpinnerItem("Установлен", MarkListView.clockIcon(true, true), false, MarkListView.clockIcon(true, true), false));
		reminderItems.add(new SpinnerItem("Активен", MarkListView.clockIcon(true, true), true, MarkListView.clockIcon(true, true), true));
		reminderAdapter = new MarkFilterAdapter(activity, reminderItems, activity);
		reminderSpinner.setAdapter(reminderAdapter);
		reminderSpinner.setVisibility(View.VISIBLE);
		reminderSpinner.setClickable(false);
		// Always returns true, so the spinner never opens its own dropdown; the dialog opens once
		// per gesture, on ACTION_UP. Mode 0 sets the reminder time, mode 1 clears it, and any other
		// mode changes nothing.
		reminderSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					ReminderDialogs.showSimpleReminderDialog(activity, getReminderIndex(), null, false, new ReminderDialogs.ReminderCallback() {
						@Override
						public void onResult(int mode, int reminderTs, String text) {
							switch (mode) {
								case 0: setReminder(reminderTs); break;
								case 1: setReminder(-1); break;
							}
						}
					});
				}
				return true;
			}
		});

		// Both spinners get the taller of the two measured heights, so the flag and reminder rows
		// line up.
		Point flagSize = MarkFilterAdapter.measureMaxSize(flagItems, activity, true, activity);
		Point reminderSize = MarkFilterAdapter.measureMaxSize(reminderItems, activity, true, activity);
		int maxHeight = Math.max(flagSize.y, reminderSize.y);
		LinearLayout.LayoutParams flagParams = (LinearLayout.LayoutParams) flagSpinner.getLayoutParams();
		flagParams.height = maxHeight;
		flagSpinner.setLayoutParams(flagParams);
		LinearLayout.LayoutParams reminderParams = (LinearLayout.LayoutParams) reminderSpinner.getLayoutParams();
		reminderParams.height = maxHeight;
		reminderSpinner.setLayoutParams(reminderParams);

		// Restores the stored flag and reminder and draws the text, with the cursor placed at the
		// end.
		reload(true);
	}

	private void refreshContent(boolean scrollToEnd) {
		if (hintView != null) hintView.setVisibility(View.GONE);
		ensureNote();
		if (contentLayout != null && note != null) {
			String color = note.getColor();
			// An empty colour leaves the background unchanged. A non-empty one must be a format
			// Color.parseColor accepts, or it throws IllegalArgumentException.
			if (color.length() > 0) contentLayout.setBackgroundColor(Color.parseColor(color));
		}

		if (note != null) {
			noteText.setText(buildDisplayText(noteText));
			// Links are clickable only in read mode. In edit mode the movement method is removed
			// so taps position the cursor instead.
			if (!isEditing()) {
				noteText.setLinksClickable(true);
				noteText.setMovementMethod(LongPressMovementMethod.create(activity));
			} else {
				noteText.setLinksClickable(false);
				noteText.setMovementMethod(null);
			}
			noteText.setLinkTextColor(Color.parseColor("#002880"));
			// The value is only stored here. It is applied when setEditable(true) posts the
			// selection.
			if (scrollToEnd) selectionStart = selectionEnd = noteText.getText().length();
		} else {
			noteText.setText("Не задан id заметки");
		}
	}

	/**
	 * Stored reminder times are local time and are converted back to server time here. An empty or
	 * unparsable reminder gives 0 (inactive); a missing flag gives -1.
	 */
	private void restoreSpinners() {
		int reminderValue = -1;
		if (reminderStore != null) {
			String raw = reminderStore.getValueOr(String.valueOf(noteId), "");
			// For example, a stored "" parses to 0, and setReminder(0) shows no reminder. Note
			// that setReminder also writes the value back into the store.
			reminderValue = StringUtils.parseIntOr(raw, 0);
			if (reminderValue > 0) reminderValue = (int) SessionManager.toServerTime(reminderValue);
		}
		setReminder(reminderValue);

		int flagValue = -1;
		if (flagStore != null) {
			String raw = flagStore.getValueOr(String.valueOf(noteId), "");
			StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(raw);
			// Only the token before the first ';' holds the flag index.
			flagValue = StringUtils.parseIntOr(tokenizer.split(";"), -1);
		}
		// For example, raw "2;…" gives 2 and selects item 2, while an empty or non-numeric token
		// gives -1, which shows item 0 and stores "".
		setFlag(flagValue);
	}

	/**
	 * Writes the note only when the plain text differs from what is stored, and returns whether it
	 * wrote. Setting textFlags to 1 stops getNoteText from running BbcodeParser on the new
	 * text.
	 */
	private boolean saveIfChanged() {
		boolean changed = false;
		if (note != null) {
			String plainText = getPlainText();
			// Compares the stored text, read through getNoteText, with the editor's plain text.
			// Formatting-only changes that leave the plain text equal are not saved.
			changed = !getNoteText().equals(plainText);
			if (changed) {
				String editText = getEditedText();
				int noteId = note.getId();
				// seconds counted from 2010-01-01 UTC
				int timestamp = NClient.getElapsedSeconds() - 1262304000;
				// A note whose state is 13 is written with status 1; every other note is written
				// with status 3.
				int status = note.getState() == 13 ? 1 : 3;
				note.textFlags = 1;
				note.text = editText;
				// The archive call runs before the update statement and is skipped when the stored
				// text is empty.
				if (!getNoteText().isEmpty()) SqlQueries.NoteArchive.archiveNote(noteId, NClient.getElapsedSeconds());
				DbHelper.execSql(SqlQueries.Notes.buildUpdate(noteId, timestamp, status, 1, plainText.length(), editText, plainText));
			}
		}
		return changed;
	}

	private void setFlag(int value) {
		// Does nothing until bindViews has wired the spinner.
		if (flagSpinner == null) return;
		// A negative value shows item 0 but stores "" and tags "-1", so "no flag" is kept apart
		// from flag 0. Values above 4 are not range-checked here.
		int position = value >= 0 ? value : 0;
		String stored = value >= 0 ? String.valueOf(value) : "";
		flagSpinner.setTag(String.valueOf(value));
		flagSpinner.setSelection(position);
		if (flagStore != null) {
			// The write is wrapped in beginBatch and endBatch.
			flagStore.beginBatch();
			flagStore.putValue(String.valueOf(noteId), stored);
			flagStore.endBatch();
		}
	}

	/**
	 * Takes a server-time timestamp; 0 or less means no reminder. The list is rebuilt with a single
	 * item, the tag holds the timestamp or "0", and the store gets local time or an empty string.
	 */
	private void setReminder(int timestamp) {
		// Does nothing until bindViews has wired the spinner.
		if (reminderSpinner == null) return;
		boolean active = timestamp > 0;
		String stored = active ? String.valueOf(SessionManager.toLocalTime(timestamp)) : "";
		reminderItems.clear();
		if (!active) {
			reminderItems.add(new SpinnerItem("Не установлен", MarkListView.clockIcon(false, false), false, MarkListView.clockIcon(false, false), false));
		} else {
			reminderItems.add(new SpinnerItem(SearchItem.formatDate(timestamp, true), MarkListView.clockIcon(true, true), false, MarkListView.clockIcon(true, true), false));
		}
		if (reminderAdapter != null) reminderAdapter.notifyDataSetChanged();
		// For example, -1 tags "0" and stores "", while 1700 tags "1700" and stores
		// toLocalTime(1700).
		reminderSpinner.setTag(String.valueOf(timestamp > 0 ? timestamp : 0));
		if (reminderStore != null) {
			reminderStore.beginBatch();
			reminderStore.putValue(String.valueOf(noteId), stored);
			reminderStore.endBatch();
			// Saving the store posts no change event, so the alarms are re-armed here.
			WakeLockJobQueue.addDelayedJob(MarkManager.delayedSyncTask, 400);
		}
		// The alarm row appears only once the reminder time has been reached, i.e. the timestamp is at
		// or before the current second.
		updateAlarmRow(timestamp > 0 && timestamp <= (int) (System.currentTimeMillis() / 1000L));
	}

	private void updateAlarmRow(boolean visible) {
		if (alarmLayout == null || alarmImage == null) return;
		if (visible) {
			// A negative result leaves the icon untouched. A positive one also replaces the
			// drawable first, and zero keeps the current drawable.
			int registered = IconAnimator.registerTarget(111, alarmImage, true, "oneNoteAlarm", activity);
			if (registered >= 0) {
				if (registered > 0)
				alarmImage.setImageDrawable(DrawableUtils.getDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
				BaseActivity.animateIcon(alarmImage);
				alarmImage.setVisibility(View.VISIBLE);
			}
		} else {
			int registered = IconAnimator.registerTarget(111, alarmImage, false, "oneNoteAlarm", activity);
			// On a zero result, pivot and rotation are reset so the icon is not left rotated.
			if (registered == 0) {
				alarmImage.setPivotX(0.0f);
				alarmImage.setPivotY(0.0f);
				alarmImage.setRotation(0.0f);
			}
			alarmImage.setVisibility(View.GONE);
		}
		// The row follows the flag even when registerTarget returned a negative value.
		alarmLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void showFlagPopup(boolean show) {
		// Any popup already open is closed first, so at most one is shown. A call with show=false
		// only closes it.
		BaseActivity.dismissPopup(popupWindow);
		popupWindow = null;
		if (!show) return;
		if (flagImage == null) return;
		BaseActivity context = activity;
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addFlagItem(context, container, 0);
		addFlagItem(context, container, 1);
		addFlagItem(context, container, 2);
		addFlagItem(context, container, 3);
		addFlagItem(context, container, 4);
		int[] positions = new int[2];
		flagImage.getLocationOnScreen(positions);
		int x = positions[0];
		int y = positions[1];
		flagImage.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
		popupWindow = new PopupWindow(context);
		popupWindow.setContentView(container);
		popupWindow.setBackgroundDrawable(DrawableUtils.getDrawable(android.R.color.white));
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A touch outside the popup dismisses it.
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(flagImage);
	}

	/**
	 * Adds one row for value 0–4, matching the five flag spinner items. A tap sets the
	 * flag to that value, or 0 if the tag is missing, and closes the popup.
	 */
	private void addFlagItem(Context context, LinearLayout root, int value) {
		if (root == null || context == null) return;
		// Only the markFilterTotalLayout view of the inflated row is added to the container and
		// given the tag and click handler.
		View item = BaseActivity.getInflater(context).inflate(R.layout.mark_filter_item_layout, null, false);
		ImageView icon = item.findViewById(R.id.markFilterImg);
		ImageView animatedIcon = item.findViewById(R.id.markFilterAnimatedImg);
		TextView label = item.findViewById(R.id.markFilterText);
		LinearLayout layout = item.findViewById(R.id.markFilterTotalLayout);
		icon.setImageDrawable(DrawableUtils.getDrawable(MarkListView.getUserImageSpec(value, false)));
		animatedIcon.setVisibility(View.GONE);
		TextStyleUtils.applyTextStyle(label, context, TextStyleUtils.textSize9 * 1.5f);
		label.setText(MarkListView.getColorName(value));
		label.setPadding(0, 0, TextStyleUtils.dpToPx(5f, context), 0);
		layout.setTag(String.valueOf(value));
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tag = (String) v.getTag();
				int selected = 0;
				if (tag != null) selected = StringUtils.parseIntOr(tag, 0);
				setFlag(selected);
				showFlagPopup(false);
			}
		});
		root.addView(layout);
	}

	private int getReminderIndex() {
		// Falls back to 0 when the spinner is not wired or reports a negative position.
		int index = 0;
		if (reminderSpinner != null) {
			index = StringUtils.getSelectedPosition(reminderSpinner, 0);
		}
		return index >= 0 ? index : 0;
	}

	public String getNoteText() {
		// Reads the stored text for noteId each time, not the in-memory note.text.
		String text = NoteItem.queryNoteName(noteId);
		// Only text with textFlags 0 goes through BbcodeParser.
		if (note != null && note.textFlags == 0) {
			text = BbcodeParser.toPlainText(text);
		}
		return text;
	}

	public CharSequence buildDisplayText(TextView textView) {
		String text = getNoteText();
		// The view's current text size is passed so the highlighted spans match the text.
		return StringUtils.applyHighlights(text, textView.getTextSize(), highlightKeys);
	}

	/**
	 * Must be called once before any method that touches views. It ends with setupViews, which
	 * loads and draws the note.
	 */
	public void bindViews(EditTextWithKeyPrelistener noteText, ScrollView scrollView, LinearLayout contentLayout, TextView hintView, LinearLayout flagLayout, ImageView flagImage, TextView flagText, ImageView flagDropdown, LinearLayout reminderLayout, ImageView reminderImage, TextView reminderText, ImageView reminderDropdown, LinearLayout alarmLayout, ImageView alarmImage, TextView cancelAlarmButton, RelativeLayout rootLayout, Spinner reminderSpinner, Spinner flagSpinner) {
		this.noteText = noteText;
		this.scrollView = scrollView;
		this.contentLayout = contentLayout;
		this.hintView = hintView;
		this.flagLayout = flagLayout;
		this.flagImage = flagImage;
		this.flagText = flagText;
		this.flagDropdown = flagDropdown;
		this.reminderLayout = reminderLayout;
		this.reminderImage = reminderImage;
		this.reminderText = reminderText;
		this.reminderDropdown = reminderDropdown;
		this.alarmLayout = alarmLayout;
		this.alarmImage = alarmImage;
		this.cancelAlarmButton = cancelAlarmButton;
		this.rootLayout = rootLayout;
		this.reminderSpinner = reminderSpinner;
		this.flagSpinner = flagSpinner;
		setupViews();
	}

	public void ensureNote() {
		// A successful lookup is cached. A failed one is retried on each call, and a noteId of 0
		// or less is never looked up.
		if (note == null && noteId > 0) {
			note = (Element.ColorElement) Catalog.findElement(noteId, -10);
		}
	}

	public void reload(boolean resetCursor) {
		ensureNote();
		// finish() only requests closing, so the selectors and text are still restored and redrawn
		// below.
		if (note != null && note.isState1() && activity != null) {
			activity.finish();
		}
		restoreSpinners();
		refreshContent(resetCursor);
	}

	public int clampOffset(int offset) {
		// For example, with 20 characters, -3 gives 0, 25 gives 20 and 7 stays 7.
		if (offset < 0) return 0;
		int length = noteText.getText().toString().length();
		if (offset > length) return length;
		return offset;
	}

	public boolean isEditing() {
		return editMode;
	}

	public void setEditable(EditText view, boolean editable) {
		if (view == null) return;
		view.setCursorVisible(editable);
		view.setFocusable(editable);
		view.setFocusableInTouchMode(editable);
		view.setClickable(editable);
		// The selection is set in a posted runnable, after the view has applied its new editable
		// state. It always collapses to a single cursor at selectionStart.
		if (editable) {
			view.post(new Runnable() {
				@Override
				public void run() {
					if (view != null) {
						selectionStart = clampOffset(selectionStart);
						selectionEnd = selectionStart;
						view.setSelection(selectionStart, selectionEnd);
					}
				}
			});
		} else if (touchOffset >= 0) {
			selectionEnd = selectionStart = clampOffset(touchOffset);
			touchOffset = -1;
		}
	}

	public void flushSave() {
		boolean scheduled = saveIfChanged();
		// The notes are sent to the server only when saveIfChanged actually wrote to the database.
		if (scheduled) NotesSyncer.scheduleSendNotes();
	}

	public void setEditing(boolean editing) {
		if (noteText != null) {
			if (editing) {
				// Clearing touchOffset before setEditable(true) keeps the selection chosen by the
				// click listener or a refresh.
				noteText.post(new Runnable() {
					@Override
					public void run() {
						if (noteText == null) return;
						touchOffset = -1;
						noteText.setLinksClickable(false);
						noteText.setMovementMethod(null);
						noteText.setLinkTextColor(Color.parseColor("#002880"));
						noteText.setTextIsSelectable(true);
						setEditable(noteText, true);
						noteText.requestFocus();
						BaseActivity.showSoftKeyboard(activity, noteText);
					}
				});
			} else {
				noteText.post(new Runnable() {
					@Override
					public void run() {
						if (noteText == null) return;
						noteText.setLinksClickable(true);
						noteText.setMovementMethod(LongPressMovementMethod.create(activity));
						noteText.setLinkTextColor(Color.parseColor("#002880"));
						setEditable(noteText, false);
						noteText.setTextIsSelectable(false);
						activity.hideSoftKeyboard(noteText);
					}
				});
			}
		}
		// Set before the posted runnables run, so isEditing already reports the new mode while the
		// views still show the old one.
		editMode = editing;
	}

	// ── View.OnClickListener ─────────────────────────────────────────────────────

	@Override
    public void onClick(View view) {
		switch (view.getId()) {
			case R.id.oneNoteActivityCancelAlarmBtn:
				// The cancel button clears the reminder, which also hides the alarm row.
				setReminder(-1);
				break;
			case R.id.oneNoteActivityFlagImage:
			case R.id.oneNoteActivityFlagDropdown:
			case R.id.oneNoteActivityFlagLayout:
			case R.id.oneNoteActivityFlagText:
				showFlagPopup(true);
				break;
			case R.id.oneNoteActivityReminderImage:
			case R.id.oneNoteActivityReminderDropdown:
			case R.id.oneNoteActivityReminderLayout:
			case R.id.oneNoteActivityReminderText:
				ReminderDialogs.showSimpleReminderDialog(activity, getReminderIndex(), null, false, new ReminderDialogs.ReminderCallback() {
					@Override
					public void onResult(int mode, int reminderTs, String text) {
						switch (mode) {
							case 0: setReminder(reminderTs); break;
							case 1: setReminder(-1); break;
						}
					}
				});
				break;
		}
	}

	public void notifyListener() {
		// Passes the current note, which may still be null, with action -1.
		if (noteCallback != null) noteCallback.onItemAction(note, -1);
	}

	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			// Falls through to the arg1 check at the end of the method.
			case 3:
				break;
			case 15: {
				Object obj = msg.obj;
				// Only a job tied to this editor's UI handler gets a toast. Other jobs fall
				// through to the arg1 check.
				if ((obj instanceof NetJob) && ((NetJob) obj).getHandler() == handler) {
					NetJob job = (NetJob) msg.obj;
					Toast toast;
					if (job.errorCode == 0) {
						toast = Toast.makeText(activity, "заметка сохранена на сервере", Toast.LENGTH_SHORT);
					} else {
						toast = Toast.makeText(activity, "ошибка. " + job.getErrorText(), Toast.LENGTH_SHORT);
					}
					toast.show();
					return true;
				}
				break;
			}
			case 66:
				// The values 65 and 67 are the ones used to build the flag and reminder store keys
				// in setupViews.
				if (msg.arg1 == 65 || msg.arg1 == 66 || msg.arg1 == 67) {
					WakeLockJobQueue.addDelayedJob(MarkManager.delayedSyncTask, 400);
				}
				return false;
			case 67:
			case 68:
				// A reminder change reloads the note from the database: the typed text is saved
				// first, as on pause.
				saveNote();
				reload(false);
				return false;
			case 95:
				reload(false);
				return false;
			default:
				return false;
		}
		// Reached only from case 3 and from a case 15 message that was not handled. The -10
		// matches the value passed to Catalog.findElement in ensureNote.
		if (msg.arg1 == -10) WakeLockJobQueue.addDelayedJob(MarkManager.delayedSyncTask, 400);
		return false;
	}

	public void shareNote() {
		if (activity != null && note != null) {
			// Sets the title before asking the activity to share, and does nothing without a note.
			activity.setTitleText("Заметка");
			activity.shareActive();
		}
	}

	public void saveNote() {
		flushSave();
	}

	/**
	 * Clears stale spinner touches, so the selection applied during reload is not taken as a user
	 * choice.
	 */
	public void reloadOnResume() {
		spinnerTouchCount = 0;
		reload(true);
	}

	public void scrollToTop(boolean animate) {
		// Scrolls only once. scrolledToTop is set after the scroll runs, so later calls do
		// nothing, and a call with animate=false never scrolls.
		if (animate && !scrolledToTop) {
			BaseActivity.runWhenReady(activity, new Runnable() {
				@Override
				public void run() {
					if (noteText != null && scrollView != null) {
						// Posting to the text view delays the scroll until the view has processed
						// its pending updates.
						noteText.post(new Runnable() {
							@Override
							public void run() {
								if (scrollView != null) {
									scrollView.scrollTo(0, 0);
									scrolledToTop = true;
								}
							}
						});
					}
				}
			});
		}
	}

}
