/*
 * Builds and runs a modal dialog that lets the user put a contact into an existing contact group,
 * picked from a spinner, or into a new group whose name is typed in, then reports the choice
 * through GroupSelectListener. Groups are read from the catalog into a static list, sorted, and
 * given a leading null slot, so spinner positions match list indices. The static fields hold the
 * single open dialog and a selection-skip flag that the listeners share. Each call to
 * showAddToGroupDialog dismisses any earlier dialog before building a new one.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.ElementRegistry;
import ru.talvovan.app_288000059642.marks.FontSettingsController;

public class ContactGroupDialog {
    /**
     * Lets the spinner listener ignore the first selection callback after the dialog is built, so
     * that the initial programmatic selection does not switch the radio buttons or disable the
     * name field. It is reset to false on every show.
     */
    private static boolean skipNextSelection = false;
    /**
     * Shared between loadGroups, the index lookups and the OK handler. Index 0 is always null
     * after loadGroups, so a spinner position maps straight to groups.get(position).
     */
    private static ArrayList<Element.ContainerElement> groups = new ArrayList<Element.ContainerElement>();
    /**
     * Holds at most one open dialog. Every show dismisses the previous one first, and the dismiss
     * listener clears it only if it still refers to that same dialog.
     */
    private static Dialog dialog = null;
    private static float textSize = 0.0F;

    /**
     * Rebuilds groups from every element in the catalog returned by getCatalog(-1). It keeps
     * non-null elements for which both isState1 and isState11 are false, and casts each one to
     * ContainerElement.
     */
    public static void loadGroups()
    {
        // Clearing first means repeated calls do not pile up duplicates from earlier dialogs.
        groups.clear();

        ElementRegistry catalog = Catalog.getCatalog(-1);
        ArrayList<Element> allElements = new ArrayList<Element>();
        catalog.addAllTo(allElements);

        Iterator<Element> iterator = allElements.iterator();
        if (iterator != null)
        while (iterator.hasNext()) {
            Element item = iterator.next();

            if ((item != null) && (!item.isState1()) && (!item.isState11())) {
                // The element with id 1 always gets a fixed caption, whatever caption the catalog
                // gives it.
                if (item.getId() == 1) item.setCaption("Прочие контакты");

                groups.add((Element.ContainerElement) item);
            }
        }

        // Sorting comes before the null is inserted, so the comparator never sees null and the
        // placeholder stays at position 0.
        Collections.sort(groups, Element.levelComparator());
        groups.add(0, null);
    }

    /**
     * Returns the first index whose group has contact as its mainParent, or whose caption equals
     * the contact's caption. A null contact or an empty list gives 0, and no match gives -1.
     * Example: for groups [null, A, B] where B's caption equals the contact's caption, the loop
     * skips the null at 0, fails on A and returns 2.
     */
    public static int indexOfContact(Element contact)
    {
        int index = 0;

        if (contact == null) return 0;

        if (groups.size() == 0) return 0;

        // From here a miss yields -1, while the early returns above yield 0. Callers must treat 0
        // and -1 differently: 0 is the placeholder row, -1 means not found.
        index = -1;
        for (int i = 0; i < groups.size(); ++i)
        {
            Element item = groups.get(i);

            if (item != null) {
                if (item instanceof Element.ContainerElement) {
                    Element.ContainerElement group = (Element.ContainerElement) item;
                    Element mainParent = group.mainParent;

                    if (((mainParent != null) && (mainParent.equals(contact))) ||
                        (group.getCaption().equals(contact.getCaption()))
                    ) {
                        return i;
                    }
                }
            }
        }

        return index;
    }

    /**
     * Same contract as indexOfContact, except that it matches on the exact caption text: 0 for a
     * null name or empty list, -1 when nothing matches, otherwise the first matching index.
     */
    public static int indexOfGroupName(String groupName)
    {
        int index = 0;

        if (groupName == null) return 0;

        if (groups.size() == 0) return 0;

        index = -1;
        for (int i = 0 ; i < groups.size(); ++i)
        {
            Element item = groups.get(i);

            if (item != null) {
                if (item instanceof Element.ContainerElement) {
                    if (((Element.ContainerElement) item).getCaption().equals(groupName))
                    {
                        index = i;
                        break;
                    }
                }
            }
        }

        return index;
    }

    /**
     * Measures the spinner row at its natural size and gives the same height to the name field and
     * both radio buttons, so the two choice rows line up. Nothing changes if any argument is null.
     */
    public static void matchRowHeights(LinearLayout linearLayout, EditText editText1, RadioButton radioButton1,
                                        RadioButton radioButton2)
    {
        if ((linearLayout == null) || (editText1 == null) || (radioButton1 == null) || (radioButton2 == null))
            return;

        // UNSPECIFIED with size 0 puts no limit on the layout, so the measured height is the
        // height its content wants.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        linearLayout.measure(w, h);
        int measuredHeight = linearLayout.getMeasuredHeight();

        radioButton2.setHeight(measuredHeight);
        radioButton1.setHeight(measuredHeight);
        editText1.setHeight(measuredHeight);
    }

    /**
     * Only toggles cursor, focus and clickability. The view stays enabled, so it still receives
     * touches, and the touch listener set up in showAddToGroupDialog relies on that to switch it
     * back on.
     */
    public static void setEditTextEnabled(EditText editText, boolean enabled)
    {
        if (editText == null) return;

        if (enabled)
        {
            editText.setCursorVisible(true);
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setClickable(true);
        }
        else
        {
            editText.setCursorVisible(false);
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.setClickable(false);
        }
    }

    /**
     * Dismisses any earlier dialog, inflates and styles the layout, and fills the spinner from
     * loadGroups. It wires the OK, cancel and close buttons, picks the initial group or prefilled
     * name, then shows the dialog. displayMode 0 is the add mode and any other value is the move
     * mode. In add mode, typing an existing group name is rejected.
     */
    public static void showAddToGroupDialog(final BaseActivity baseActivity, final int displayCaption,
                                            final Element userObject, final Element paractions,
                                            final GroupSelectListener groupSelectedListener, final int displayMode)
    {
        BaseActivity.dismissDialog(dialog);
        dialog = null;
        skipNextSelection = false;

        RelativeLayout dialogLayout = (RelativeLayout) BaseActivity.getInflater(baseActivity)
                .inflate(R.layout.add_to_contacts_dialog_layout, null);
        dialog = DialogFactory.createDialog(baseActivity, dialogLayout);

        // Called right after the dialog is created and before it is shown; window features have to
        // be requested before content is shown.
        dialog.requestWindowFeature(1);
        // A color value of zero has zero alpha, so the window background is fully transparent and
        // only the nine-patch backgrounds set below are visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        LinearLayout captionLayout;
        LinearLayout middleLayout;
        TextView textViewTitle;

        // Stored in the static field. The caption uses this size, and the smaller size derived
        // from it is used for the error text, the name field and the spinner rows.
        textSize =  FontSettingsController.getContactsOrgNameSize();
        int smallTextSize = TextStyleUtils.getSmallTextSizeOr((int)textSize);

        NinePatchDrawable topBackground = (NinePatchDrawable) DrawableUtils.getDrawable(baseActivity, R.mipmap.login_top);
        LinearLayout dialogTopLayout = (LinearLayout)dialogLayout.findViewById(R.id.addToContactsDialogTopPart);
        WebCompat.setBackgroundCompat(dialogTopLayout, topBackground);

        final int captionPadding = TextStyleUtils.dpToPx(15.0F, baseActivity);
        NinePatchDrawable captionBackground = (NinePatchDrawable) DrawableUtils.getDrawable(baseActivity, R.mipmap.login_top_content);
        captionLayout = (LinearLayout)dialogLayout.findViewById(R.id.addToContactsDialogCaptionLayout);
        WebCompat.setBackgroundCompat(captionLayout, captionBackground);
        captionLayout.setPadding(0, 0, 0, captionPadding);

        NinePatchDrawable middleBackground = (NinePatchDrawable) DrawableUtils.getDrawable(baseActivity, R.mipmap.login_bottom_content);
        middleLayout = (LinearLayout)dialogLayout.findViewById(R.id.addToContactsDialogMiddlePart);
        WebCompat.setBackgroundCompat(middleLayout, middleBackground);
        final int sidePadding = TextStyleUtils.dpToPx(10.0F, baseActivity);
        middleLayout.setPadding(sidePadding, 0, sidePadding, 0);

        NinePatchDrawable bottomBackground = (NinePatchDrawable)DrawableUtils.getDrawable(baseActivity,
                R.mipmap.login_bottom);
        LinearLayout bottomLayout = (LinearLayout)dialogLayout.findViewById(R.id.addToContactsDialogBottomPart);
        WebCompat.setBackgroundCompat(bottomLayout, bottomBackground);

        textViewTitle = (TextView)dialogLayout.findViewById(R.id.addToContactsDialogCaptionText);
        TextStyleUtils.applyTypeface(textViewTitle, baseActivity);
        TextStyleUtils.setViewTextSize(textViewTitle, textSize);
        textViewTitle.setText((displayMode != 0 ? "Переместить в группу контактов" : "Добавить в группу контактов"));

        // Must run before the name list below is built, because spinner positions are matched to
        // groups indices by building arrayGroupNames in the same order.
        loadGroups();

        final ArrayList<String> arrayGroupNames = new ArrayList<String>();
        for (int i = 0; i < groups.size(); ++i)
        {
            Element.ContainerElement conteinerElement = groups.get(i);
            // The null placeholder at index 0 becomes an empty string; getView replaces it with
            // the hint text when it is displayed.
            arrayGroupNames.add(((conteinerElement != null) ? conteinerElement.getCaption() : ""));
        }

        boolean isEnabledSpinner = false;
        // loadGroups always inserts the null entry, so this branch runs only if groups comes back
        // empty.
        if (groups.size() == 0)
        {
            arrayGroupNames.add("Выберите группу");
            isEnabledSpinner = true;
        }

        final LinearLayout linearLayout = (LinearLayout) dialogLayout.findViewById(R.id.addToContactsDialogErrorLayout);
        final TextView textViewError = (TextView) dialogLayout.findViewById(R.id.addToContactsDialogErrorCaption);
        TextStyleUtils.applyTypeface(textViewError, baseActivity);
        TextStyleUtils.setViewTextSize(textViewError, smallTextSize);

        // The error row starts hidden; showMessage shows or hides it later.
        linearLayout.setVisibility(View.GONE);

        final int spacing = TextStyleUtils.dpToPx(5.0F, baseActivity);

        ArrayAdapter<String> groupAdapter = new ArrayAdapter<String>(baseActivity, android.R.layout.simple_spinner_item, arrayGroupNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                boolean isFirstItem = (position == 0);

                if (isFirstItem) {
                    // Первый элемент (подсказка) в выпадающем списке скрыт
                    TextView placeholder = new TextView(getContext());

                    placeholder.setVisibility(View.GONE);
                    placeholder.setHeight(0);
                    placeholder.setVisibility(View.GONE);
                    return placeholder;
                } else {
                    // Passing null instead of convertView makes the adapter inflate a fresh row. A
                    // recycled view could be the hidden zero-height placeholder returned for
                    // position 0, and reusing it would leave a real row invisible.
                    View dropdownView = super.getDropDownView(position, null, parent);
                    TextView textView = (TextView) dropdownView;

                    dropdownView.setBackgroundColor(0xFFFFFFFF);
                    TextStyleUtils.applyTypeface(textView, baseActivity);
                    textView.setPadding(spacing, spacing, textView.getPaddingRight(), spacing);
                    TextStyleUtils.setViewTextSize(textView, smallTextSize);
                    return dropdownView;
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Unlike the drop-down, getView never returns the placeholder, so recycling
                // convertView is fine here.
                View rowView = super.getView(position, convertView, parent);

                if (rowView == null)
                return convertView;
                else
                {
                    boolean isEmpty = (position == 0);
                    TextView textView = ((TextView) rowView);

                    rowView.setBackgroundColor(0xFFFFFFFF);
                    TextStyleUtils.applyTypeface(textView, baseActivity);
                    textView.setPadding(spacing, spacing, textView.getPaddingRight(), spacing);
                    TextStyleUtils.setViewTextSize(textView, smallTextSize);

                    // Position 0 is the collapsed spinner's hint. It gets fixed hint text and a
                    // dimmed color, while real groups are drawn in black.
                    if (isEmpty) textView.setText("Выберите группу");

                    textView.setTextColor(Color.parseColor(isEmpty ? "#60000000" : "#000000"));
                    return textView;
                }
            }
        };

        final RadioButton fromListRadioButton = (RadioButton) dialogLayout.findViewById(R.id.addToContactsDialogRbFromList);
        final RadioButton otherRadioButton = (RadioButton) dialogLayout.findViewById(R.id.addToContactsDialogRbOther);

        final EditText groupNameEdit = (EditText) dialogLayout.findViewById(R.id.addToContactsDialogGroupNameEdit);
        TextStyleUtils.applyTypeface(groupNameEdit, baseActivity);
        TextStyleUtils.setViewTextSize(groupNameEdit, smallTextSize);

        // Touching the name field selects the "other" option and re-enables the field after the
        // spinner listener disabled it. Returning false lets normal touch handling go on, so focus
        // and the cursor still work.
        groupNameEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if ((otherRadioButton != null) && (!otherRadioButton.isChecked())) {
                    showMessage(false, linearLayout, textViewError, "");
                    otherRadioButton.setChecked(true);
                }
                setEditTextEnabled(groupNameEdit, true);
                return false;
            }
        });
        groupNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((otherRadioButton != null) && (!otherRadioButton.isChecked()))
                {
                    showMessage(false, linearLayout, textViewError, "");
                    otherRadioButton.setChecked(true);
                }
                setEditTextEnabled(groupNameEdit, true);
            }
        });
        // Any edit to the name hides the current error message.
        groupNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                showMessage(false, linearLayout, textViewError, "");
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
        });

        final LinearLayout spinnerLayout = (LinearLayout)dialogLayout.findViewById(R.id.addToContactsDialogSpinnerLayout);
        final Spinner spinner = (Spinner)dialogLayout.findViewById(R.id.addToContactsDialogGroupSpinner);

        spinner.setAdapter(groupAdapter);

        // Lets a tap on the drop-down arrow image or on the whole spinner row open the spinner as
        // if it were tapped itself.
        View.OnClickListener openSpinnerListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (spinner != null) spinner.performClick();
            }
        };

        ImageView imageView = (ImageView)dialogLayout.findViewById(R.id.addToContactsDialogGroupSpinnerDropdownImage);
        if (imageView != null) imageView.setOnClickListener(openSpinnerListener);

        if (spinnerLayout != null) spinnerLayout.setOnClickListener(openSpinnerListener);

        ((ImageButton)dialogLayout.findViewById(R.id.addToContactsDialogBtnOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Element.ContainerElement containerElement = null;
                String groupName = null;

                // With the list option chosen, position 0 (the hint) or any position that maps to
                // a null entry counts as "nothing chosen" and shows an error instead of closing.
                if ((fromListRadioButton != null) && (fromListRadioButton.isChecked()))
                {
                    int selPosition = spinner.getSelectedItemPosition();

                    if (selPosition <= 0)
                    {
                        containerElement = null;
                    }
                    else
                    {
                        containerElement = groups.get(selPosition);
                    }

                    if (containerElement == null)
                    {
                        showMessage(true, linearLayout, textViewError, "Необходимо выбрать группу");
                        return;
                    }
                }
                else if ((otherRadioButton != null) && (otherRadioButton.isChecked()))
                {
                    // With the "other" option chosen, an empty typed name is rejected with an
                    // error. If neither radio button is checked, both values stay null and the
                    // checks below pass.
                    groupName = (groupNameEdit != null ? groupNameEdit.getText().toString() : null);

                    if (StringUtils.isEmpty(groupName))
                    {
                        showMessage(true, linearLayout, textViewError, "Необходимо ввести название группы");
                        return;
                    }
                }

                // Only in add mode is a typed name compared against the names shown in the
                // spinner, so a new group cannot reuse an existing caption.
                if ((displayMode == 0) && (groupName != null) && (groupName.length() > 0) && (arrayGroupNames.contains(groupName)))
                {
                    showMessage(true, linearLayout, textViewError, "Это название уже занято");
                    return;
                }

                // displayCaption is passed to hasChildOfId as an id. If the chosen group already
                // has a child with it, the dialog stays open with an error.
                if ((containerElement != null) && (containerElement.hasChildOfId(displayCaption)))
                {
                    showMessage(true, linearLayout, textViewError, "Пользователь уже в группе");
                    return;
                }

                // In move mode, result 1 is reported when the target is paractions itself, matched
                // either by element equality or by its caption equal to the typed name. Every
                // other confirmed choice reports 0.
                boolean needsUpdate = ((displayMode == 1) && (paractions != null) && ((paractions.equals(containerElement)) ||
                    (paractions.getCaption().equals(groupName))));

                if (groupSelectedListener != null) {
                    groupSelectedListener.onGroupSelected(needsUpdate ? 1 : 0, containerElement, groupName);
                }

                if (groupNameEdit != null) BaseActivity.hideKeyboard(baseActivity, groupNameEdit);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });

        // A size of 1 means only the null placeholder is present, so there is nothing to pick and
        // the list option and spinner are disabled.
        if (groups.size() <= 1)
        {
            fromListRadioButton.setEnabled(false);
            spinner.setEnabled(false);
        }

        // Shared by the Cancel button and the caption's close button. It reports result 1 with no
        // container and no name, then hides the keyboard and closes the dialog.
        View.OnClickListener cancelListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (groupSelectedListener != null) {
                    groupSelectedListener.onGroupSelected(1, null, null);
                }

                if (groupNameEdit != null) BaseActivity.hideKeyboard(baseActivity, groupNameEdit);

                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };

        ((ImageButton)dialogLayout.findViewById(R.id.addToContactsDialogBtnCancel)).setOnClickListener(cancelListener);
        ((ImageButton)dialogLayout.findViewById(R.id.addToContactsDialogCaptionBtnClose)).setOnClickListener(cancelListener);

        // Works out which group to preselect. In add mode it first looks for paractions. Otherwise
        // it uses userObject when displayCaption is non-negative. As a last resort it uses the
        // group named "Мои контакты".
        int displayedCaptionItem = -1;
        boolean groupFound = false;
        String displayedCaption;

        // если displayMode == 0
        if (displayMode == 0)
        // то ищем paractions в списке групп
        if ((paractions != null) && ((displayedCaptionItem = indexOfContact(paractions)) >= 0))
        {
            groupFound = true;
        }

        // если вышеописанный поиск не дал результата
        if ((!groupFound) && (displayCaption >= 0) && (userObject != null))
        {
            // ищется группа, соответствующая userObject
            displayedCaption = userObject.getCaption();
            // Example: in move mode with displayCaption 5 and a userObject whose caption matches
            // groups index 3, the item is 3 and the caption is kept. If no group matches, the item
            // is -1 but the caption stays non-null, so the fallback below is skipped and that
            // caption is later offered as a new name.
            displayedCaptionItem = indexOfContact(userObject);
        }
        else
        {
            // Also reached when paractions was found. displayedCaptionItem is then already 0 or
            // more, so the fallback below still does not run.
            displayedCaption = null;
        }

        // если поиск не дал результата
        if ((displayedCaptionItem < 0) && (displayedCaption == null))
        {
            // то ищется группа "Мои контакты"
            displayedCaptionItem = indexOfGroupName("Мои контакты");
            displayedCaption = "Мои контакты";
        }

        // если список групп был пуст
        if (isEnabledSpinner)
        {
            // то выбирается первый (фиктивный) элемент списка
            spinner.setSelection(0);
        }
        else
        {
            // иначе: displayedCaptionItem - вычисленное выше значение
            spinner.setSelection(displayedCaptionItem);
            spinner.setSelection(1);
        }

        // The listener is attached after the setSelection calls above. The skip flag makes it
        // ignore the first callback it receives, so only later picks check the list option, hide
        // the keyboard and disable the name field.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id)
            {
                // если флаг skipNextSelection равен false
                if (!skipNextSelection)
                {
                    // то устанавливается в true и ничего не происходит
                    skipNextSelection = true;
                }
                else
                {
                    // скрыть сообщение об ошибке
                    showMessage(false, linearLayout, textViewError, "");

                    // Any real pick switches to the list option and turns the name field read-only
                    // until the user touches it again.
                    if (position >= 0)
                    {
                        // отметить переключатель выбора группы из списка
                        if ((fromListRadioButton != null) && (!fromListRadioButton.isChecked()))
                        {
                            showMessage(false, linearLayout, textViewError, "");
                            fromListRadioButton.setChecked(true);
                        }

                        // скрыть клавиатуру и отключить поле ввода названия
                        if (groupNameEdit != null)
                        {
                            BaseActivity.hideKeyboard(baseActivity, groupNameEdit);
                            setEditTextEnabled(groupNameEdit, false);
                        }
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                showMessage(false, linearLayout, textViewError, "");
            }
        });

        // если displayedCaptionItem > 0
        if (displayedCaptionItem > 0)
        {
            // то обращаемся к fromListRadioButton...
            fromListRadioButton.post(new Runnable() {
                @Override
                public void run() {
                    if (fromListRadioButton != null) fromListRadioButton.setChecked(true);
                    if (spinner != null) spinner.requestFocus();
                }
            });
        }
        else
        {
            // если название задано и такой группы ещё нет
            if ((displayedCaption != null) && (!arrayGroupNames.contains(displayedCaption)))
            {
                // то groupNameEdit получает значение displayedCaption
                groupNameEdit.setText(displayedCaption);
            }
            else
            {
                // иначе groupNameEdit получает значение "Мои контакты"
                groupNameEdit.setText("Мои контакты");
            }

            // курсор в конец текста
            groupNameEdit.setSelection(groupNameEdit.getText().length());

            // setChecked для otherRadioButton
            (otherRadioButton).post(new Runnable()
            {
                @Override
                public void run()
                {
                    otherRadioButton.setChecked(true);
                }
            });
        }

        // Runs on every dismissal of this dialog. It reports (1, null, null), hides the keyboard
        // and clears the static reference. The equality check keeps it from clearing a newer
        // dialog that replaced this one.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                                    {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface)
                                        {
                                            if (groupSelectedListener != null)
                                                groupSelectedListener.onGroupSelected(1, null, null);

                                            if (groupNameEdit != null)
                                                BaseActivity.hideKeyboard(baseActivity, groupNameEdit);

                                            if (dialog == dialogInterface)
                                                dialog = null;
                                        }
                                    }
        );

        // Done after the views are styled, so the measured height reflects the final fonts and
        // padding.
        matchRowHeights(spinnerLayout, groupNameEdit, fromListRadioButton, otherRadioButton);

        if (!isEnabledSpinner)
        {
            // Selection is set once more just before showing, so the spinner opens on the computed
            // item.
            spinner.setSelection(displayedCaptionItem);
        }

        dialog.show();
    }

    /**
     * Sets the message text and shows or hides its container. Hiding passes an empty string, which
     * also clears the old text. Nothing happens if any argument is null.
     */
    public static void showMessage(boolean show, LinearLayout messageContainer, TextView messageTextView, String msg) {
        if ((messageContainer == null) || (messageTextView == null) || (msg == null)) return;

        messageTextView.setText(msg);
        messageContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Cancel, close and dismiss all report result 1 with both values null. OK reports 0 or 1 with
     * the chosen container, or with the typed name; only one of them is normally set.
     */
    public interface GroupSelectListener {
        void onGroupSelected(int result, Element.ContainerElement container, String newGroupName);
    }
}
