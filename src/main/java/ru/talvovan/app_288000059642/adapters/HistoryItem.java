package ru.talvovan.app_288000059642.adapters;

/**
 * One entry of a reminder/attention history list (RemindHistoryAdapter). kind 0 is an alarm,
 * kind 1 an attention mark of the given level; dimmed entries (removals) get gray icons.
 */
public class HistoryItem {
    public int kind;
    public String time;
    public String text;
    public int level;
    public boolean dimmed;

    public HistoryItem(int kind, String time, String text, int level, boolean dimmed) {
        this.kind = kind;
        this.time = time;
        this.text = text;
        this.level = level;
        this.dimmed = dimmed;
    }
}
