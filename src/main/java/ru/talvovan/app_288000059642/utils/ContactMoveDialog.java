/*
 * Shows a single modal dialog that offers two actions for a contact, delete or move, and reports
 * the choice through ResultCallback. Each showMoveDialog call first closes the previous dialog and
 * rebuilds the static groups list from catalog -1 through loadGroups. The group captions feed a
 * spinner whose position 0 is a hint that cannot be picked. The findGroupIndex helpers choose
 * which spinner item is preselected, or fall back to a name typed into the edit box when no list
 * group matches. All state lives in static fields, so only one dialog exists at a time, and a
 * shared flag keeps the dismiss listener from sending a second result after a button has already
 * sent one.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.ElementRegistry;

public class ContactMoveDialog {

    /**
     * group is set only when a list group is chosen, and customGroupName only when a name is
     * typed. Delete and cancel pass both as null, but a -1 from the OK button can still carry the
     * chosen group or name.
     */
    public interface ResultCallback {
        // position: -1 - отмена или группа не меняется, 0 - удалить, 1 - перемещение
        void onResult(int position, Element.ContainerElement group, String customGroupName);
    }

    /**
     * Reset for each new dialog and set by the first onItemSelected call, so that first call,
     * which comes from the programmatic selection, is ignored.
     */
    private static boolean spinnerInitialized = false;
    /**
     * Sorted groups that the spinner adapter mirrors. When the list is non-empty, index 0 holds
     * null for the hint, so spinner positions equal list indexes and real groups start at 1.
     */
    private static ArrayList<Element.ContainerElement> groups = new ArrayList<Element.ContainerElement>();
    /**
     * The dialog currently open. showMoveDialog dismisses it before building a new one, and the
     * close paths set it back to null.
     */
    private static Dialog dialog = null;

    /**
     * Keeps every element of catalog -1 that is non-null and for which neither isState11 nor
     * isState1 is true. Each kept element is cast to Element.ContainerElement, so an element of
     * any other kind would throw here. The element with id 1 has its caption replaced in place
     * through setCaption.
     */
    public static void loadGroups () {

        // Cleared first because the list is static and every dialog reuses it.
        groups.clear();

        ElementRegistry catalog = Catalog.getCatalog(-1);

        ArrayList<Element> catalogElements = new ArrayList<Element>();
        catalog.addAllTo(catalogElements);

        int i = 0;
        if (catalogElements != null) {
            for (Iterator<Element> it = catalogElements.iterator(); it.hasNext(); ) {
                Element el = it.next();
                if (el != null && !el.isState11() && !el.isState1()) {
                    if (el.getId() == 1) {
                        el.setCaption("Прочие контакты");
                    }
                    groups.add((Element.ContainerElement) el);
                    i++;
                }
            }
        }

        // Sorting runs before the null placeholder is inserted, so the comparator only sees real
        // groups.
        Collections.sort(groups, Element.levelComparator());

        // i counts the kept elements. With none, groups stays empty and gets no placeholder, and
        // showMoveDialog detects that case by size 0.
        if (i > 0) {
            groups.add(0, null); // Для "Выберите группу"
        }
    }

    /**
     * Returns 0 for a null element or an empty list, -1 when nothing matches, and otherwise the
     * first index whose group has element as mainParent or the same caption. Example: with groups
     * [null, A, B] and B captioned like element, the result is 2.
     */
    public static int findGroupIndex (Element element) {
        if (element == null) return 0; // Игнорируем

        if (groups.size() == 0) {
            return 0;
        }

        int res = -1;
        for (int i = 0; i < groups.size(); i++) {
            Element group = groups.get(i);
            // Skips the null placeholder at index 0, so a match in a non-empty list is never 0.
            if (group == null || !(group instanceof Element.ContainerElement)) {
                continue;
            }
            Element groupElement = ((Element.ContainerElement)group).mainParent;
            if ((groupElement != null && groupElement.equals(element)) || ((Element.ContainerElement)group).getCaption().equals(element.getCaption())) {
                res = i;
                break;
            }
        }
        return res;
    }

    /**
     * Same contract as findGroupIndex, but only captions are compared: 0 for a null name or an
     * empty list, -1 when no caption matches.
     */
    public static int findGroupIndexByName (String name) {
        if (name == null) return 0; // Игнорируем

        if (groups.size() == 0) {
            return 0;
        }

        int res = -1;
        for (int i = 0; i < groups.size(); i++) {
            Element group = groups.get(i);
            if (group == null || !(group instanceof Element.ContainerElement)) {
                continue;
            }
            if (((Element.ContainerElement)group).getCaption().equals(name)) {
                res = i;
                break;
            }
        }
        return res;
    }

    /**
     * Measures spinnerLayout without size limits and gives both radio buttons and the edit box
     * that height, so the list row and the typed-name row line up. Does nothing if any view is
     * null.
     */
    public static void matchHeights (LinearLayout spinnerLayout, EditText edit, RadioButton rbFromList, RadioButton rbOther) {
        if (spinnerLayout != null && edit != null && rbFromList != null && rbOther != null) {
            spinnerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int spinnerLayoutHeight = spinnerLayout.getMeasuredHeight();
            rbOther.setHeight(spinnerLayoutHeight);
            rbFromList.setHeight(spinnerLayoutHeight);
            edit.setHeight(spinnerLayoutHeight);
        }
    }

    /**
     * Locks or unlocks typing. It is unlocked by a touch or click on the edit box and locked when
     * a spinner item is picked.
     */
    public static void setEditEnabled (EditText edit, boolean enable) {
        if (edit == null) return;
        edit.setCursorVisible(enable);
        edit.setFocusable(enable);
        edit.setFocusableInTouchMode(enable);
        edit.setClickable(enable);
    }

    /**
     * Read from FontSettingsController on every show. It sizes the caption directly and, through
     * getSmallTextSizeOr, the smaller text inside the dialog.
     */
    static private float textSize;

    /**
     * Builds and shows the dialog. elementId is the child id looked up with hasChildOfId in the
     * chosen group. element is a fallback source for the preselected group or the typed name.
     * currentElement is compared against the final choice, and choosing it again yields -1.
     */
    public static void showMoveDialog (final BaseActivity activity, final int elementId, final Element element, final Element currentElement, final ResultCallback callback) {

        // Closing the previous dialog fires its dismiss listener, which reports -1 to that
        // dialog's callback if it had not yet sent a result.
        BaseActivity.dismissDialog(dialog);

        dialog = null;
        spinnerInitialized = false;

        LayoutInflater layoutInflater = BaseActivity.getInflater(activity);

        RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.move_from_contacts_dialog_layout, null);

        dialog = DialogFactory.createDialog(activity, layout);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        textSize = FontSettingsController.getContactsOrgNameSize();
        final int subDialogTextSize = TextStyleUtils.getSmallTextSizeOr((int)textSize);

        LinearLayout layoutTopPart = (LinearLayout) layout.findViewById(R.id.moveFromContactsDialogTopPart);
        NinePatchDrawable drawable = (NinePatchDrawable) DrawableUtils.getDrawable (activity, R.mipmap.login_top);
        WebCompat.setBackgroundCompat(layoutTopPart, drawable);

        int px = TextStyleUtils.dpToPx(15, activity);
        LinearLayout layoutCaption = (LinearLayout)layout.findViewById(R.id.moveFromContactsDialogCaptionLayout);
        NinePatchDrawable drawableForTopImage = (NinePatchDrawable) DrawableUtils.getDrawable (activity, R.mipmap.login_top_content);
        WebCompat.setBackgroundCompat(layoutCaption, drawableForTopImage);
        layoutCaption.setPadding(0, 0, 0, px);

        px = TextStyleUtils.dpToPx(10, activity);
        LinearLayout layoutMiddle = (LinearLayout) layout.findViewById(R.id.moveFromContactsDialogMiddlePart);
        NinePatchDrawable drawableForMiddleImage = (NinePatchDrawable) DrawableUtils.getDrawable (activity, R.mipmap.login_bottom_content);
        WebCompat.setBackgroundCompat(layoutMiddle, drawableForMiddleImage);
        layoutMiddle.setPadding(px, 0, px, 0);

        LinearLayout layoutBottom = (LinearLayout) layout.findViewById(R.id.moveFromContactsDialogBottomPart);
        NinePatchDrawable drawableForBottomImage = (NinePatchDrawable) DrawableUtils.getDrawable (activity, R.mipmap.login_bottom);
        WebCompat.setBackgroundCompat(layoutBottom, drawableForBottomImage);

        TextView dialogCaptionText = (TextView) layout.findViewById(R.id.moveFromContactsDialogCaptionText);
        TextStyleUtils.applyTypeface(dialogCaptionText, activity);
        TextStyleUtils.setViewTextSize (dialogCaptionText, textSize);

        // Must run before the names are built, since groupNames mirrors groups index for index.
        loadGroups();

        ArrayList<String> groupNames = new ArrayList<String>();
        for (int i=0; i<groups.size(); i++) {
            Element group = groups.get(i);
            // The null placeholder gets an empty name, and getView draws the hint text over it.
            String name = "";
            if (group != null) {
                name = group.getCaption();
            }
            groupNames.add(name);
        }

        boolean notSelectedItem = false; // Групп нет, в списке только подсказка
        // With no groups, the hint is the only spinner entry. No position maps to a real group, so
        // OK with the list source shows a toast.
        if (groups.size() == 0) {
            groupNames.add("Выберите группу");
            notSelectedItem = true;
        }

        final int padding = TextStyleUtils.dpToPx(5, activity);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, groupNames) {
            // Position 0 becomes an empty, zero-height GONE view, so the hint never shows in the
            // open list and cannot be picked there. Other rows pass null instead of convertView,
            // so the hidden view is never recycled into a real row.
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                boolean isEnableItem = (position == 0);
                if (isEnableItem == true) {
                    TextView tv = new TextView(getContext());
                    view = tv;
                    tv.setVisibility(View.GONE);
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    view = super.getDropDownView(position, null, parent);
                    TextView textView = (TextView) view;
                    view.setBackgroundColor(Color.WHITE);
                    TextStyleUtils.applyTypeface(textView, activity);

                    textView.setPadding(padding, padding, textView.getPaddingRight(), padding);

                    TextStyleUtils.setViewTextSize (textView, subDialogTextSize);
                }
                return view;
            }

            // In the closed spinner, position 0 shows the dimmed hint text and every other
            // position shows its caption in black.
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view == null) return convertView;
                TextView textView = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                TextStyleUtils.applyTypeface(textView, activity);

                textView.setPadding(padding, padding, textView.getPaddingRight(), padding);

                TextStyleUtils.setViewTextSize (textView, subDialogTextSize);

                boolean isNotEnabledItem = (position == 0);

                String color = (isNotEnabledItem ? "#60000000" : "#000000");

                if (isNotEnabledItem) {
                    textView.setText("Выберите группу");
                }
                textView.setTextColor(Color.parseColor(color)); // Цвет шрифта
                return textView;
            }
        };

        // Hidden at start because delete is checked by default. The click listeners of both action
        // buttons show it only while delete is unchecked.
        final LinearLayout chooseGroupLayout = (LinearLayout) layout.findViewById(R.id.moveFromContactsDialogChooseGroupLayout);
        chooseGroupLayout.setVisibility(View.GONE);

        final RadioButton otherRb = (RadioButton) layout.findViewById(R.id.moveFromContactsDialogRbOther);
        otherRb.setText(StringUtils.getString(activity, R.string.add_to_contacts_dialog_new_group_chooser_caption));
        final RadioButton fromListRb = (RadioButton) layout.findViewById(R.id.moveFromContactsDialogRbFromList);

        final RadioButton actionDeleteRb = (RadioButton) layout.findViewById(R.id.moveFromContactsDialogActionDeleteRb);
        actionDeleteRb.setChecked(true);
        final RadioButton actionToOtherGroupRb = (RadioButton) layout.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb);
        actionDeleteRb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = actionDeleteRb != null && actionDeleteRb.isChecked();
                chooseGroupLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
        actionToOtherGroupRb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = actionDeleteRb != null && actionDeleteRb.isChecked();
                chooseGroupLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });

        final EditText edit = (EditText)(layout.findViewById(R.id.moveFromContactsDialogGroupNameEdit));
        TextStyleUtils.applyTypeface(edit, activity);
        TextStyleUtils.setViewTextSize (edit, subDialogTextSize);
        // Touching the edit box switches to the typed-name source and unlocks typing. Returning
        // false lets the touch continue to the EditText's normal handling, so it still takes
        // focus.
        edit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (otherRb != null && !otherRb.isChecked()) {
                    // Check the radio button when interacting with group name edit
                    otherRb.setChecked(true);
                }
                // Enable the editor
                setEditEnabled(edit, true);
                return false;
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enable the editor
                setEditEnabled(edit, true);
            }
        });

        // A one-element array so the anonymous listeners can set it. It tells the dismiss listener
        // that a result has already gone out.
        final boolean[] resultSent = {false};

        // Shared by the cancel button and the caption close button. It reports -1 and then
        // dismisses, and the dismiss listener sends nothing more because resultSent is set.
        View.OnClickListener closeBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onResult(-1, null, null); // Просто отменяем, ничего не делаем
                    resultSent[0] = true;
                }
                if (edit != null) {
                    BaseActivity.hideKeyboard(activity, edit);
                }
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };

        ImageButton btnCancel = (ImageButton) layout.findViewById(R.id.moveFromContactsDialogBtnCancel);
        btnCancel.setOnClickListener(closeBtnListener);

        ImageButton btnCloseInCaption = (ImageButton) layout.findViewById(R.id.moveFromContactsDialogCaptionBtnClose);
        btnCloseInCaption.setOnClickListener(closeBtnListener);

        final LinearLayout spinnerLayout = (LinearLayout) layout.findViewById(R.id.moveFromContactsDialogSpinnerLayout);

        final Spinner spinner = (Spinner) layout.findViewById(R.id.moveFromContactsDialogGroupSpinner);
        spinner.setAdapter(adapter);

        // Taps on the arrow image or on the area around the spinner open its list.
        View.OnClickListener moveFromViewListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spinner != null) {
                    spinner.performClick();
                }
            }
        };

        ImageView imageView = (ImageView)(layout.findViewById(R.id.moveFromContactsDialogGroupSpinnerDropdownImage));
        if (imageView != null) {
            imageView.setOnClickListener(moveFromViewListener);
        }
        if (spinnerLayout != null) {
            spinnerLayout.setOnClickListener(moveFromViewListener);
        }

        // Picks the preselected index and the default typed name. Example: if currentElement is
        // not in the list the index is -1, and an element captioned X then gives newGroupName X
        // and findGroupIndex(element). If that is -1 too, the third step is skipped because
        // newGroupName is set, so the edit box shows X. The lookup of Мои контакты by name happens
        // only when element cannot be used.
        boolean hasCurrentElement = false;
        int currentGroupIndex = -1;
        String newGroupName = null;

        if (currentElement != null) {
            currentGroupIndex = findGroupIndex(currentElement);
            hasCurrentElement = (currentGroupIndex >= 0); // Только если достанется из списка групп
        }
        // When currentElement is given and groups is empty, findGroupIndex returns 0, which counts
        // as found, so this step and the next are skipped.
        if (hasCurrentElement == false && elementId >= 0 && element != null) {
            newGroupName = element.getCaption();
            currentGroupIndex = findGroupIndex(element);
        }
        if (currentGroupIndex < 0 && newGroupName == null) {
            newGroupName = "Мои контакты";
            currentGroupIndex = findGroupIndexByName(newGroupName);
        }

        // When groups exist, the spinner is set to currentGroupIndex and then to 1, and the last
        // setSelection before show sets currentGroupIndex again. With no groups it stays on the
        // hint at 0.
        int groupIndex = 0;
        if (notSelectedItem == false) {
            spinner.setSelection(currentGroupIndex);
            groupIndex = 1;
        }
        spinner.setSelection(groupIndex);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (spinnerInitialized == false) {
                    spinnerInitialized = true;
                    return;
                }

                // A user pick switches to the list source, hides the keyboard and locks the edit
                // box.
                if (pos >= 0) {
                    if (fromListRb != null && !fromListRb.isChecked()) {
                        fromListRb.setChecked(true);
                    }
                    if (edit != null) {
                        BaseActivity.hideKeyboard(activity, edit);
                        setEditEnabled(edit, false);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });

        boolean hasNoSelectedGroup = (currentGroupIndex <= 0); // Не присвоен "Выберите группу" и не отрицательная. Здесь критично сравнение с нулём!!

        // A real list group (index 1 or more) checks the list radio button and focuses the
        // spinner. Both steps are posted, so they run after this method returns.
        if (hasNoSelectedGroup == false) {
            fromListRb.post(new Runnable() {
                @Override
                public void run() {
                    if (fromListRb != null) {
                        fromListRb.setChecked(true);
                    }
                    if (spinner != null) {
                        spinner.requestFocus();
                    }
                }
            });
        } else {
            // Otherwise the typed-name source is used. newGroupName fills the box unless it
            // already names a list entry, in which case Мои контакты is used. The cursor is then
            // moved to the end.
            if (newGroupName != null && groupNames.contains(newGroupName) == false) {
                edit.setText(newGroupName);
            } else {
                edit.setText("Мои контакты");
            }
            edit.setSelection(edit.getText().length());

            otherRb.post(new Runnable() {
                @Override
                public void run() {
                    otherRb.setChecked(true);
                }
            });
        }

        ImageButton btnOk = (ImageButton) layout.findViewById(R.id.moveFromContactsDialogBtnOk);
        // Each failed check shows a toast and returns with the dialog still open, so no result is
        // sent and the user can correct the choice.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Element.ContainerElement group = null;
                String newName = null;
                // Delete reports 0 to a callback, if any, then falls through to the close code.
                boolean isDelete = actionDeleteRb.isChecked();
                if (isDelete) {
                    if (callback != null) {
                        callback.onResult(0, null, null);
                        resultSent[0] = true;
                    }
                } else {
                    // When neither action is checked, nothing is reported here, and the dismiss
                    // listener later sends -1.
                    boolean isActionToOther = actionToOtherGroupRb.isChecked();
                    if (isActionToOther) {
                        if (fromListRb != null && fromListRb.isChecked() == true) { // Выбрана группа из списка
                            int position = spinner.getSelectedItemPosition();
                            // Position 0 is the hint, so only positions from 1 up map to a group.
                            group = (position > 0) ? groups.get(position) : null;
                            if (group == null) {
                                Toast.makeText(activity, "Необходимо выбрать группу", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else if (otherRb != null && otherRb.isChecked() == true) {
                            newName = edit != null ? edit.getText().toString() : null;
                            boolean isEmptyName = StringUtils.isEmpty(newName);
                            if (isEmptyName) {
                                Toast.makeText(activity, "Необходимо ввести название группы", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // Only a typed name can fail here, since newName stays null for list
                        // picks. It is compared with every spinner entry, so with no groups,
                        // typing the hint text Выберите группу is rejected too.
                        boolean alreadyHasName = (newName != null && groupNames.contains(newName) == true);
                        if (alreadyHasName) {
                            Toast.makeText(activity, "Это название уже занято", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // A move from the list is refused when that group already has a child with
                        // elementId.
                        boolean alreadyInTheGroup = group != null && group.hasChildOfId(elementId);
                        if (alreadyInTheGroup) {
                            Toast.makeText(activity, "Пользователь уже в группе", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Если новая или она не равна текущей
                        boolean ok = !(currentElement != null && (currentElement.equals(group) || currentElement.getCaption().equals(newName)));

                        // ok is false when currentElement equals the chosen group or its caption
                        // equals the typed name, and the callback then gets -1 with the group or
                        // name still passed. If neither source button was checked, group and
                        // newName are both passed as null.
                        if (callback != null) {
                            int result = ok ? 1 : -1;
                            callback.onResult(result, group, newName);
                            resultSent[0] = true;
                        }
                    }
                }

                // Shared close path for delete and move. The dismiss listener fires afterwards but
                // sends nothing when a callback already got a result.
                if (edit != null) {
                    BaseActivity.hideKeyboard(activity, edit);
                }
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });

        // Runs on every dismissal. It reports -1 only when no other result was reported, and
        // clears the reference only while it still points to this dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (callback != null && !resultSent[0]) {
                    callback.onResult(-1, null, null);
                }
                if (edit != null) {
                    BaseActivity.hideKeyboard(activity, edit);
                }
                if (dialog == dialogInterface) {
                    dialog = null;
                }
            }
        });

        // Runs after all texts and sizes are set, so the measured height reflects the final text
        // size.
        ContactMoveDialog.matchHeights(spinnerLayout, edit, fromListRb, otherRb);

        if (notSelectedItem == false) {
            // Set again last so the spinner opens on currentGroupIndex.
            spinner.setSelection(currentGroupIndex);
        }

        dialog.show();
    }
}
