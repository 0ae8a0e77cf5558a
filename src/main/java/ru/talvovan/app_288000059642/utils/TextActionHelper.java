/*
 * Turns an EditText into read-only text whose selection menu offers only the caller's actions.
 * setupEditText sets the text, attaches a TextWatcher that reverts every edit, and installs a
 * selection callback that replaces the system menu with one item per ActionItem. A chosen item
 * reports its action id and the selected text to the TextActionListener. The watcher is kept in
 * the view's tag so that a later call can remove it.
 */
package ru.talvovan.app_288000059642.utils;

import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.SessionManager;

public class TextActionHelper {

    public static class ActionItem {
        public int actionId;
        public String label;

        public ActionItem(int actionId) {
            this.actionId = actionId;
            // The label is resolved once, here; an id that getActionLabel does not know leaves the
            // label null.
            this.label = getActionLabel(actionId);
        }
    }

    public interface TextActionListener {
        void onAction(int actionId, String selectedText);
    }

    public static void setupEditText(final EditText editText, String text, final ArrayList<ActionItem> actionItems, final TextActionListener listener) {
        // Null or empty text leaves the view untouched, including any watcher and menus from an
        // earlier call.
        if (editText == null || text == null || text.length() == 0) {
            return;
        }
        // The old watcher must go before setText, otherwise it would treat the new text as an edit
        // and restore the old text.
        Object oldListener = editText.getTag();
        if (oldListener != null && (oldListener instanceof TextWatcher)) {
            editText.removeTextChangedListener((TextWatcher)oldListener);
        }
        editText.setText(text);
        editText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        // Откатывает любые правки, оставляя текст только для чтения
        final TextWatcher newListener = new TextWatcher() {
            // These hold the text and the changed span as they were just before the last user
            // edit. Snapshots are skipped while the watcher restores the text itself.
            private boolean mUpdating = false;
            private String mLastText = "";
            private int mSelStart = -1;
            private int mSelEnd = -1;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!mUpdating) {
                    mLastText = s.toString();
                    mSelStart = start;
                    mSelEnd = start + count;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The setText below fires this watcher again; the nested call sees mUpdating,
                // clears it and returns without restoring.
                if (mUpdating) {
                    mUpdating = false;
                    return;
                }
                mUpdating = true;
                editText.setText(mLastText);
                int len = mLastText != null ? mLastText.length() : -1;
                // The replaced span is selected again if it fits. Example: deleting b from abc
                // gives start 1 and count 1, so b at 1..2 is reselected; typing at 1 gives count 0
                // and only places the cursor there.
                if (mSelStart >= 0 && mSelStart <= len && mSelEnd >= 0 && mSelEnd <= len) {
                    editText.setSelection(mSelStart, mSelEnd);
                }
                mUpdating = false;
            }
        };
        // The watcher is added after the first setText, so that text is never reverted.
        editText.addTextChangedListener(newListener);
        editText.setTag(newListener);
        editText.setScrollbarFadingEnabled(false);
        final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
            private HashMap<Integer, Integer> mActionMap = new HashMap<>();
            private int groupId;

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                if (menu != null) {
                    int iNextItemId = 0;
                    // Every system item is removed, but the loop keeps the last item's group id
                    // and the largest item id, so new ids start above all removed ones.
                    while (menu.size() > 0) {
                        MenuItem item = menu.getItem(0);
                        if (item != null) {
                            groupId = item.getGroupId();
                            int itemId = item.getItemId();
                            if (itemId > iNextItemId) {
                                iNextItemId = itemId;
                            }
                            menu.removeItem(itemId);
                        }
                    }
                    if (actionItems != null && actionItems.size() > 0) {
                        ++groupId;
                        for (int i = 0; i < actionItems.size(); ++i) {
                            ActionItem actionItem = actionItems.get(i);
                            ++iNextItemId;
                            // Action 0 reuses android.R.id.copy; the counter still advances for
                            // it. Example: with a largest removed id of 50 and actions 0, 1, 2,
                            // the ids are copy, 52 and 53.
                            int visibleItemId = (actionItem.actionId != 0) ? iNextItemId : android.R.id.copy;
                            mActionMap.put(visibleItemId, actionItem.actionId);
                            // Only the first action shows directly in the bar; the rest go to
                            // overflow.
                            menu.add(groupId, visibleItemId, 0, actionItem.label).setShowAsAction(i == 0 ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                for (int i=0;i<menu.size();++i) {
                    MenuItem item = menu.getItem(i);
                    if (item != null) {
                        // Only ids added in onCreateActionMode are in mActionMap, so every other
                        // item is hidden.
                        item.setVisible(mActionMap.get(item.getItemId()) != null);
                    }
                }
                return true;
            }

            private boolean hasSelection() {
                return editText != null && editText.hasSelection();
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item != null) {
                    Integer actionObj = mActionMap.get(item.getItemId());
                    // Only a mapped item with a selection counts. The mode closes even if the
                    // selected text comes back empty, and the method returns false in every case.
                    if (actionObj != null && hasSelection()) {
                        String text = StringUtils.getSelectedText(editText);
                        if (text != null && text.length() > 0 && listener != null) {
                            listener.onAction(actionObj.intValue(), text);
                        }
                        mode.finish();
                    }
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        editText.setCustomSelectionActionModeCallback(actionModeCallback);
        // From M on, the caret menu shown without a selection is cut down to select all, in both
        // create and prepare.
        if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)) {
            editText.setCustomInsertionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    if (menu != null) {
                        for (int i=0;i<menu.size();++i) {
                            MenuItem item = menu.getItem(i);
                            if (item != null) {
                                item.setVisible(item.getItemId() == android.R.id.selectAll);
                            }
                        }
                    }
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    if (menu != null) {
                        for (int i=0;i<menu.size();++i) {
                            MenuItem item = menu.getItem(i);
                            if (item != null) {
                                item.setVisible(item.getItemId() == android.R.id.selectAll);
                            }
                        }
                    }
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });
        }
    }

    /**
     * Only ids 0, 1 and 2 get labels from string resources; any other id yields null.
     */
    public static String getActionLabel(int actionId) {
        int labelId = 0;
        switch (actionId) {
            case 0: labelId = R.string.action_message_copy_part; break;
            case 1: labelId = R.string.action_message_answer_msg_part; break;
            case 2: labelId = R.string.action_message_share_in_app_text_part; break;
            default: return null;
        }
        return StringUtils.getString(labelId);
    }

}
