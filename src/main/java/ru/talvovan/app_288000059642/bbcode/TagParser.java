package ru.talvovan.app_288000059642.bbcode;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the tagged records the server and the local stores use: a sequence of
 * "&lt;key&gt;value&lt;/key&gt;" entries, where a tag may carry attributes
 * ("&lt;option value=\"1\" selected&gt;text&lt;/option&gt;") or close itself ("&lt;item id=\"2\" /&gt;").
 * The instance walks the entries of one level one by one;
 * the static helpers pick single values out of such a record.
 */
public class TagParser {

    private final String content;
    private int pos = 0;

    private String tagName = null;
    private String tagAttributes = "";
    private String inner = "";

    public TagParser(String content) {
        this.content = content == null ? "" : content;
    }

    // --- walking the entries ---

    /** Start of the next opening tag from pos, or -1; closing tags, comments and declarations are passed. */
    private int findNextStart() {
        int i = pos;
        while (true) {
            i = content.indexOf('<', i);
            if (i < 0 || i + 1 >= content.length())
                return -1;
            char c = content.charAt(i + 1);
            if (c != '/' && c != '!' && c != '?')
                return i;
            i++;
        }
    }

    public boolean hasNext() {
        return findNextStart() >= 0;
    }

    public boolean hasNextTag() {
        return hasNext();
    }

    /**
     * Moves to the next entry: reads its name, attributes and inner content and passes over its
     * closing tag. Returns false when there is no further entry.
     */
    public boolean next() {
        int start = findNextStart();
        if (start < 0) {
            tagName = null;
            tagAttributes = "";
            inner = "";
            pos = content.length();
            return false;
        }
        int end = content.indexOf('>', start);
        if (end < 0) {
            pos = content.length();
            tagName = null;
            return false;
        }
        String head = content.substring(start + 1, end);
        boolean selfClosing = head.endsWith("/");
        if (selfClosing)
            head = head.substring(0, head.length() - 1);
        int nameEnd = 0;
        while (nameEnd < head.length() && !Character.isWhitespace(head.charAt(nameEnd)))
            nameEnd++;
        tagName = head.substring(0, nameEnd);
        tagAttributes = head.substring(nameEnd);
        if (selfClosing) {
            inner = "";
            pos = end + 1;
            return true;
        }
        String close = "</" + tagName + ">";
        int closeAt = findClose(tagName, end + 1);
        if (closeAt < 0) {
            inner = "";
            pos = end + 1;
        } else {
            inner = content.substring(end + 1, closeAt);
            pos = closeAt + close.length();
        }
        return true;
    }

    /** Index of the closing tag that matches an opening tag of name, counting nested ones of the same name. */
    private int findClose(String name, int from) {
        String open = "<" + name;
        String close = "</" + name + ">";
        int depth = 1;
        int i = from;
        while (true) {
            int c = content.indexOf(close, i);
            if (c < 0)
                return -1;
            int o = content.indexOf(open, i);
            while (o >= 0 && o < c) {
                int after = o + open.length();
                char ch = after < content.length() ? content.charAt(after) : '>';
                if (ch == '>' || Character.isWhitespace(ch)) {
                    int gt = content.indexOf('>', after);
                    if (gt > 0 && content.charAt(gt - 1) != '/')
                        depth++;
                }
                o = content.indexOf(open, after);
            }
            depth--;
            if (depth == 0)
                return c;
            i = c + close.length();
        }
    }

    /** Moves to the next entry and returns its tag name, null at the end. */
    public String nextTag() {
        return next() ? tagName : null;
    }

    public String nextName() {
        return nextTag();
    }

    public String nextKey() {
        return nextTag();
    }

    /** The value (inner text) of the entry read last. */
    public String nextValue() {
        return unescape(inner);
    }

    public String getText() {
        return unescape(inner);
    }

    /** The raw content between the opening and the closing tag of the entry read last. */
    public String getInnerContent() {
        return inner;
    }

    /**
     * An attribute of the entry read last: its value, "" for an attribute without value
     * ("selected"), def when the tag does not have it.
     */
    public String getAttribute(String name, String def) {
        String a = tagAttributes;
        int i = 0;
        while (i < a.length()) {
            while (i < a.length() && Character.isWhitespace(a.charAt(i)))
                i++;
            int ns = i;
            while (i < a.length() && a.charAt(i) != '=' && !Character.isWhitespace(a.charAt(i)))
                i++;
            String n = a.substring(ns, i);
            while (i < a.length() && Character.isWhitespace(a.charAt(i)))
                i++;
            String v = "";
            if (i < a.length() && a.charAt(i) == '=') {
                i++;
                while (i < a.length() && Character.isWhitespace(a.charAt(i)))
                    i++;
                if (i < a.length() && (a.charAt(i) == '"' || a.charAt(i) == '\'')) {
                    char q = a.charAt(i);
                    int e = a.indexOf(q, i + 1);
                    if (e < 0)
                        e = a.length();
                    v = a.substring(i + 1, e);
                    i = e + 1;
                } else {
                    int vs = i;
                    while (i < a.length() && !Character.isWhitespace(a.charAt(i)))
                        i++;
                    v = a.substring(vs, i);
                }
            }
            if (n.length() > 0 && n.equals(name))
                return unescape(v);
            if (n.length() == 0)
                i++;
        }
        return def;
    }

    public String getAttr(String name, String def) {
        return getAttribute(name, def);
    }

    /** All remaining entries as tag name to value. */
    public HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        while (next())
            map.put(tagName, unescape(inner));
        return map;
    }

    // --- static readers ---

    public static HashMap<String, String> parseMap(String content) {
        return new TagParser(content).toMap();
    }

    public static HashMap<String, String> parse(String content) {
        return parseMap(content);
    }

    public static HashMap<String, String> parseFields(String content) {
        return parseMap(content);
    }

    public static HashMap<String, String> parseStringMap(String content) {
        return parseMap(content);
    }

    public static HashMap<String, String> parseToMap(String content) {
        return parseMap(content);
    }

    public static HashMap<String, String> toStringMap(String content) {
        return parseMap(content);
    }

    public static HashMap<String, String> toMap(String content) {
        return parseMap(content);
    }

    /** The raw content of the first entry named tag, or def. */
    public static String extractValue(String content, String tag, String def) {
        if (content == null || tag == null)
            return def;
        TagParser p = new TagParser(content);
        int start = content.indexOf("<" + tag);
        while (start >= 0) {
            int after = start + tag.length() + 1;
            char c = after < content.length() ? content.charAt(after) : '\0';
            if (c == '>' || c == '/' || Character.isWhitespace(c)) {
                p.pos = start;
                if (p.next())
                    return p.inner;
                return def;
            }
            start = content.indexOf("<" + tag, after);
        }
        return def;
    }

    public static String extractSection(String content, String tag, String def) {
        return extractValue(content, tag, def);
    }

    public static String getTagContent(String content, String tag, String def) {
        return extractValue(content, tag, def);
    }

    /** The value of the first entry named tag (entities decoded), or def when it is missing or empty. */
    public static String getString(String content, String tag, String def) {
        String v = extractValue(content, tag, null);
        return v == null || v.length() == 0 ? def : unescape(v);
    }

    public static String getStringOr(String content, String tag, String def) {
        return getString(content, tag, def);
    }

    public static String getTagValue(String content, String tag, String def) {
        return getString(content, tag, def);
    }

    public static String getValue(String content, String tag, String def) {
        return getString(content, tag, def);
    }

    public static String getField(String content, String tag, String def) {
        return getString(content, tag, def);
    }

    public static int getInt(String content, String tag, int def) {
        return StringUtils.parseInt(getString(content, tag, null), def);
    }

    public static int getIntOr(String content, String tag, int def) {
        return getInt(content, tag, def);
    }

    /** The int between begin and end in s (as in ";idlefd=12;"), or def. */
    public static int extractInt(String s, String begin, String end, int def) {
        return StringUtils.parseInt(StringUtils.extractBetween(s, begin, end, null), def);
    }

    /** Puts s0 and s1 into fmt at "%1" and "%2" (or at the first two "%s"). */
    public static String format(String fmt, String s0, String s1) {
        String a = StringUtils.nullSafe(s0), b = StringUtils.nullSafe(s1);
        if (fmt == null)
            return "";
        if (fmt.contains("%1") || fmt.contains("%2"))
            return fmt.replace("%1", a).replace("%2", b);
        int i = fmt.indexOf("%s");
        if (i < 0)
            return fmt;
        String r = fmt.substring(0, i) + a;
        String rest = fmt.substring(i + 2);
        int j = rest.indexOf("%s");
        return j < 0 ? r + rest : r + rest.substring(0, j) + b + rest.substring(j + 2);
    }

    // --- writers ---

    public static void appendEntry(StringBuilder sb, String key, String value) {
        sb.append('<').append(key).append('>');
        sb.append(escape(value));
        sb.append("</").append(key).append('>');
    }

    public static void append(StringBuilder sb, String key, String value) {
        appendEntry(sb, key, value);
    }

    public static void appendString(StringBuilder sb, String key, String value) {
        appendEntry(sb, key, value);
    }

    public static void appendInt(StringBuilder sb, String key, int value) {
        appendEntry(sb, key, String.valueOf(value));
    }

    public static StringBuilder toRecord(Map<String, String> values) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet())
            appendEntry(sb, e.getKey(), e.getValue());
        return sb;
    }

    // --- entities ---

    public static String escape(String s) {
        if (s == null)
            return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static String unescape(String s) {
        if (s == null || s.indexOf('&') < 0)
            return s;
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
