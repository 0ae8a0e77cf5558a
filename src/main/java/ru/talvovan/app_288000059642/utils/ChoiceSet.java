/*
 * Describes a set of answer buttons identified by integer codes -6 to 3. Each code carries a
 * label, and the set also holds an enabled flag, a text and a comment that isValid checks
 * together. The constructor fixes the codes and fills default labels from labelFor, setLabel
 * overrides single labels, and toMap returns code-to-label pairs in constructor order.
 * colorForCode is static and maps a code to a display color independently of any instance.
 */
package ru.talvovan.app_288000059642.utils;

import android.graphics.Color;

import java.util.HashMap;
import java.util.LinkedHashMap;

import ru.talvovan.app_288000059642.bbcode.StringUtils;

public class ChoiceSet {
    public String title;
    public String key;
    /**
     * Parallel to labels: labels[j] is the label of codes[j].
     */
    private int[] codes;
    private String[] labels;
    private boolean enabled;
    private String text;
    private String comment;

    public ChoiceSet(String title, String key, int... codes) {
        this.title = title;
        this.key = key;
        this.codes = codes;
        // Every label starts as labelFor's default for its code, so none is null after
        // construction.
        this.labels = new String[codes.length];
        for (int j = 0; j < codes.length; ++j) {
            this.labels[j] = this.labelFor(codes[j]);
        }
        this.enabled = false;
        this.text = null;
        this.comment = null;
    }

    /**
     * Codes -5 and -3 give #FC0000 and codes 0 to 3 give #00B955. Any code not listed, such as -2
     * or -4, falls back to #000000.
     */
    public static int colorForCode(int x) {
        String code = "#000000";
        switch (x) {
            case -6: {
                code = "#46627B";
                break;
            }
            case -1: {
                code = "#A9A9A9";
                break;
            }
            case -5:
            case -3: {
                code = "#FC0000";
                break;
            }
            case 0:
            case 1:
            case 2:
            case 3: {
                code = "#00B955";
                break;
            }
        }
        return Color.parseColor(code);
    }

    public HashMap<Integer, String> toMap() {
        // A LinkedHashMap keeps the constructor's code order. If a code is duplicated, the later
        // label replaces the earlier one but keeps the first position.
        HashMap<Integer, String> map = new LinkedHashMap<Integer, String>();
        for (int j = 0; j < this.codes.length; ++j) {
            map.put(this.codes[j], this.labels[j]);
        }
        return map;
    }

    public String labelFor(int c) {
        switch (c) {
            case 2: {
                return "Да";
            }
            case 0: {
                return "Ок";
            }
            case -3: {
                return "Нет";
            }
            case -5: {
                return "Нет для всех";
            }
            case 3: {
                return "Да для всех";
            }
            case -1: {
                return "Отмена";
            }
            case -6: {
                return "Позже";
            }
            case 1: {
                return "Повторить";
            }
            case -2: {
                return "Прервать";
            }
            case -4: {
                return "Игнорировать";
            }
        }
        // Codes outside -6 to 3 get a placeholder, for example 7 gives "unknown7".
        return String.format("%s%s", "unknown", c);
    }

    public String getComment() {
        return this.comment;
    }

    public String getText() {
        return this.text;
    }

    public boolean isValid() {
        // A new set is invalid because the constructor sets enabled false and text and comment
        // null. All three setters must be called, with non-empty strings, before this returns
        // true.
        return this.enabled && !StringUtils.isEmpty(this.text) && !StringUtils.isEmpty(this.comment);
    }

    public void setLabel(int c, String label) {
        // Changes only the first slot holding code c. A code not in the set is ignored.
        for (int j = 0; j < this.codes.length; ++j) {
            if (this.codes[j] == c) {
                this.labels[j] = label;
                break;
            }
        }
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public void setComment(String value) {
        this.comment = value;
    }

    public void setText(String value) {
        this.text = value;
    }

    /**
     * Reports which code was chosen from which set.
     */
    public interface OnChoiceListener {
        void onChoice(ChoiceSet choiceSet, int code);
    }


}
