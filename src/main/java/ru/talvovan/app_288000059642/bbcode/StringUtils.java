package ru.talvovan.app_288000059642.bbcode;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;

/**
 * String helpers shared by the whole app: null and default handling, number parsing, date
 * formatting, URL and path helpers, stream reading, bbcode rendering shortcuts and the
 * {@link Tokenizer} used to read the app's "key=value;" style records.
 */
public class StringUtils {

    /** Separates the items written by appendItem and read back by Tokenizer.nextToken()/readValue(). */
    public static final char separator = '\n';

    /** Characters that end a token read by Tokenizer.nextToken() without a delimiter (names may hold spaces). */
    private static final String TOKEN_DELIMITERS = "\n\r/\\";

    /** Default length of text shortened by shorten(String, String). */
    private static final int SHORTEN_LENGTH = 100;

    private static final String SEND_LOG_URL = "TalvovanAppUrlPrefix:send_log";

    // --- null and default handling ---

    public static String orDefault(String s, String def) {
        return s != null ? s : def;
    }

    public static String valueOrDefault(String s, String def) {
        return orDefault(s, def);
    }

    public static String defaultIfNull(String s, String def) {
        return orDefault(s, def);
    }

    public static String nonNullOr(String s, String def) {
        return orDefault(s, def);
    }

    public static String nullToDefault(String s, String def) {
        return orDefault(s, def);
    }

    public static String stringOrDefault(String s, String def) {
        return orDefault(s, def);
    }

    public static String ifNull(String s, String def) {
        return orDefault(s, def);
    }

    public static String nvl(String s, String def) {
        return orDefault(s, def);
    }

    public static String getOrDefault(String s, String def) {
        return orDefault(s, def);
    }

    public static String getStringOrDefault(String s, String def) {
        return orDefault(s, def);
    }

    public static String valueOr(String s, String def) {
        return orDefault(s, def);
    }

    /** The text for a log line: the value itself, or def when there is none. */
    public static String describe(String s, String def) {
        return orDefault(s, def);
    }

    public static String nullSafe(String s) {
        return orDefault(s, "");
    }

    public static String defaultIfEmpty(String s, String def) {
        return isEmpty(s) ? def : s;
    }

    public static String defaultIfBlank(String s, String def) {
        return isBlank(s) ? def : s;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isEmptyString(String s) {
        return isEmpty(s);
    }

    public static boolean isNullEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equalsSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsNullable(String a, String b) {
        return equalsSafe(a, b);
    }

    public static boolean safeEquals(String a, String b) {
        return equalsSafe(a, b);
    }

    public static boolean objectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Compares two texts, taking null as the empty text. */
    public static boolean isSameText(String a, String b) {
        return nullSafe(a).equals(nullSafe(b));
    }

    // --- characters, trimming, shortening ---

    public static char firstChar(String s) {
        return isEmpty(s) ? '\0' : s.charAt(0);
    }

    public static char lastChar(String s) {
        return isEmpty(s) ? '\0' : s.charAt(s.length() - 1);
    }

    public static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    public static String safeTrim(String s) {
        return trim(s);
    }

    public static String trimSafe(String s) {
        return trim(s);
    }

    public static String trimText(String s) {
        return trim(s);
    }

    public static String truncate(String s, int maxLength) {
        if (s == null || s.length() <= maxLength)
            return s;
        return s.substring(0, maxLength);
    }

    public static String shorten(String s, String marker) {
        return shorten(s, marker, SHORTEN_LENGTH);
    }

    /** Cuts s to maxLength characters and appends marker when anything was cut. */
    public static String shorten(String s, String marker, int maxLength) {
        if (s == null || s.length() <= maxLength)
            return s;
        return s.substring(0, maxLength) + marker;
    }

    public static String lineSeparator() {
        return "\r\n";
    }

    public static String getTitleSeparator() {
        return " \u2014 ";
    }

    /** Appends one item and the item separator, so that Tokenizer.readValue() reads it back. */
    public static void appendItem(StringBuilder sb, String item) {
        sb.append(item);
        sb.append(separator);
    }

    /** Index of tag in values, or def when tag is not among them. */
    public static int indexOf(String tag, int def, String[] values) {
        if (tag == null || values == null)
            return def;
        for (int i = 0; i < values.length; i++) {
            if (tag.equals(values[i]))
                return i;
        }
        return def;
    }

    /** Java hashCode of the string, kept stable across runs (unlike identity hashes). */
    public static int stableHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++)
            h = 31 * h + s.charAt(i);
        return h;
    }

    // --- number parsing ---

    public static int parseInt(String s) {
        return parseInt(s, 0);
    }

    public static int parseInt(String s, int def) {
        if (s == null)
            return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int parseIntOr(String s, int def) {
        return parseInt(s, def);
    }

    public static int parseIntOrDefault(String s, int def) {
        return parseInt(s, def);
    }

    public static int parseIntDefault(String s, int def) {
        return parseInt(s, def);
    }

    public static int toInt(String s, int def) {
        return parseInt(s, def);
    }

    public static int toIntOr(String s, int def) {
        return parseInt(s, def);
    }

    public static int intOrDefault(String s, int def) {
        return parseInt(s, def);
    }

    public static int parseIntValue(String s) {
        return parseInt(s, 0);
    }

    /** Date values are unix seconds; an unparsable value gives def. */
    public static int parseDateValue(String s, int def) {
        return parseInt(s, def);
    }

    public static long parseLong(String s) {
        return parseLong(s, 0L);
    }

    public static long parseLong(String s, long def) {
        if (s == null)
            return def;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long parseLongOr(String s, long def) {
        return parseLong(s, def);
    }

    public static long parseLongOrDefault(String s, long def) {
        return parseLong(s, def);
    }

    public static long toLong(String s, long def) {
        return parseLong(s, def);
    }

    public static long parseMillisOr(String s, long def) {
        return parseLong(s, def);
    }

    public static float parseFloat(String s, float def) {
        if (s == null)
            return def;
        try {
            return Float.parseFloat(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static float parseFloatOr(String s, float def) {
        return parseFloat(s, def);
    }

    /** "1"/"true" give true, "0"/"false" give false, anything else def. */
    public static boolean parseBoolean(String s, boolean def) {
        if (s == null)
            return def;
        String v = s.trim();
        if (v.equals("1") || v.equalsIgnoreCase("true"))
            return true;
        if (v.equals("0") || v.equalsIgnoreCase("false"))
            return false;
        return def;
    }

    /** Reads the int between the first begin and the following end in s. */
    public static int parseIntBetween(String s, String begin, String end, int def) {
        String v = extractBetween(s, begin, end, null);
        return parseInt(v, def);
    }

    /** Reads "x:y"; a missing or unparsable part is -1. */
    public static SessionManager.IntPair parseIntPair(String s) {
        Tokenizer t = new Tokenizer(s);
        int x = t.readIntUntil(':', -1);
        int y = parseInt(t.rest(), -1);
        return new SessionManager.IntPair(x, y);
    }

    /** Parses "key=value;key=value" into a map. */
    public static Map<String, String> parseParams(String s) {
        HashMap<String, String> res = new HashMap<String, String>();
        Tokenizer t = new Tokenizer(s);
        while (!t.isEnd()) {
            String item = t.nextToken(';');
            int eq = item.indexOf('=');
            if (eq > 0)
                res.put(item.substring(0, eq), item.substring(eq + 1));
        }
        return res;
    }

    // --- stacks kept as strings (page histories) ---

    public static String stackToString(Stack<?> stack) {
        StringBuilder sb = new StringBuilder();
        if (stack != null) {
            for (Object o : stack) {
                if (sb.length() > 0)
                    sb.append(';');
                sb.append(o);
            }
        }
        return sb.toString();
    }

    public static String formatIntStack(Stack<Integer> stack) {
        return stackToString(stack);
    }

    public static String serializeStack(Stack<Integer> stack) {
        return stackToString(stack);
    }

    public static String joinStack(Stack<String> stack) {
        return stackToString(stack);
    }

    public static Stack<Integer> parseIntStack(String s) {
        Stack<Integer> stack = new Stack<Integer>();
        Tokenizer t = new Tokenizer(s);
        while (!t.isEnd()) {
            String item = t.nextToken(';');
            if (item.length() > 0)
                stack.push(parseInt(item, 0));
        }
        return stack;
    }

    public static Stack<String> parseStack(String s) {
        Stack<String> stack = new Stack<String>();
        Tokenizer t = new Tokenizer(s);
        while (!t.isEnd()) {
            String item = t.nextToken(';');
            if (item.length() > 0)
                stack.push(item);
        }
        return stack;
    }

    public static Stack<String> stringToStack(String s) {
        return parseStack(s);
    }

    // --- substrings ---

    /** The text between the first begin and the following end, or def when either is missing. */
    public static String extractBetween(String s, String begin, String end, String def) {
        if (s == null)
            return def;
        int b = s.indexOf(begin);
        if (b < 0)
            return def;
        b += begin.length();
        int e = s.indexOf(end, b);
        if (e < 0)
            return def;
        return s.substring(b, e);
    }

    public static String extractValue(String s, String begin, String end, String def) {
        return extractBetween(s, begin, end, def);
    }

    public static String substringBetween(String s, String begin, String end, String def) {
        return extractBetween(s, begin, end, def);
    }

    /** The subject goes first; a missing subject is taken from the first line of the body. */
    public static TextPair splitSubjectBody(String subject, String body) {
        String b = nullSafe(body);
        if (!isBlank(subject))
            return new TextPair(subject, b);
        int nl = b.indexOf('\n');
        if (nl < 0)
            return new TextPair("", b);
        return new TextPair(b.substring(0, nl).trim(), b.substring(nl + 1));
    }

    /**
     * A note's name as its editor saves it: the text typed, which holds the whole note. The
     * caption is the name stored so far, which the text replaces.
     */
    public static String applyCaption(String text, String caption) {
        return nullSafe(text);
    }

    // --- encodings ---

    public static byte[] toBytes(String s) {
        return nullSafe(s).getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] toUtf8Bytes(String s) {
        return toBytes(s);
    }

    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(nullSafe(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public static String decodeUrl(String s) {
        if (s == null)
            return null;
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Encodes one path segment: spaces become %20, not '+'. '%' of an already encoded segment and
     * the ':', '/', '\' of a path prefix (as "http://host:port") stay as they are.
     */
    public static String encodeUrlSegment(String s) {
        return Uri.encode(nullSafe(s), "%:/\\");
    }

    public static String decodeUrlSegment(String s) {
        return decodeUrl(nullSafe(s).replace("+", "%2B"));
    }

    public static String decodePath(String s) {
        return decodeUrlSegment(s);
    }

    /** Multipart form values are sent as UTF-8 text with unified line ends. */
    public static String encodeValue(String s) {
        return nullSafe(s).replace("\r\n", "\n").replace("\n", "\r\n");
    }

    public static String prepareText(String s) {
        return encodeValue(s);
    }

    public static String prepareValue(String s) {
        return trim(s);
    }

    /** Escapes ';' and '\' so that a value can stand in a ';'-separated record. */
    public static String escapeValue(String s) {
        return nullSafe(s).replace("\\", "\\\\").replace(";", "\\s");
    }

    /** Undoes escapeValue and the usual \n, \r, \t escapes. */
    public static String unescape(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                switch (n) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 's': sb.append(';'); break;
                    default: sb.append(n); break;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Text kept in a one-line store value: line ends and separators escaped. */
    public static String encodeText(String s) {
        return escapeValue(s).replace("\r", "\\r").replace("\n", "\\n");
    }

    public static String decodeText(String s) {
        return unescape(s);
    }

    /** Decodes the HTML entities used in bbcode tag attributes. */
    public static String unescapeAttr(String s) {
        if (s == null)
            return null;
        return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }

    /** Removes characters that push texts may carry but a notification cannot show. */
    public static String sanitize(String s) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= ' ' || c == '\n' || c == '\t')
                sb.append(c);
        }
        return sb.toString().trim();
    }

    /** Replaces the characters a file system does not allow in a name with '_'. */
    public static String sanitizeFileName(String s) {
        return nullSafe(s).replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }

    /** Trims and unifies line ends to "\n". */
    public static String normalizeText(String s) {
        return nullSafe(s).replace("\r\n", "\n").replace('\r', '\n').trim();
    }

    public static String normalize(String s) {
        return trim(s);
    }

    /** Logins are compared without case and surrounding spaces. */
    public static String normalizeLogin(String s) {
        return trim(s).toLowerCase(Locale.ROOT);
    }

    /** Folder name shown to the user: the last segment, decoded, without trailing separator. */
    public static String formatName(String s) {
        String n = nullSafe(s);
        while (n.endsWith("/") || n.endsWith("\\"))
            n = n.substring(0, n.length() - 1);
        int i = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        return decodePath(i >= 0 ? n.substring(i + 1) : n);
    }

    /** A file name without its folder part and surrounding spaces. */
    public static String normalizeName(String s) {
        String n = trim(s).replace('\\', '/');
        int i = n.lastIndexOf('/');
        return i >= 0 ? n.substring(i + 1) : n;
    }

    /** A name usable as a file name: forbidden characters replaced, "file" when empty. */
    public static String toFileName(String s) {
        String n = sanitizeFileName(s);
        return n.length() > 0 ? n : "file";
    }

    public static String normalizePath(String s) {
        String p = nullSafe(s).replace('\\', '/');
        while (p.contains("//"))
            p = p.replace("//", "/");
        return p;
    }

    /** A folder path always ends with '/'. */
    public static String toFolderPath(String s) {
        String p = nullSafe(s);
        return p.endsWith("/") ? p : p + "/";
    }

    public static String getFileName(String path, String def) {
        if (isEmpty(path))
            return def;
        String n = formatName(path);
        return n.length() > 0 ? n : def;
    }

    public static String getFileExtension(String fileName) {
        if (fileName == null)
            return "";
        int dot = fileName.lastIndexOf('.');
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return dot > slash ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    public static boolean isDriveLetter(char c, boolean upperOnly) {
        return (c >= 'A' && c <= 'Z') || (!upperOnly && c >= 'a' && c <= 'z');
    }

    // --- urls ---

    /** Adds "https://" to a url without scheme and trims it. */
    public static String normalizeUrl(String url) {
        String u = trim(url);
        if (u.length() > 0 && !u.contains("://") && !u.startsWith("mailto:") && !u.startsWith("tel:"))
            u = "https://" + u;
        return u;
    }

    public static String prepareUrl(String url) {
        return normalizeUrl(url);
    }

    /** Throws when url cannot be opened by the system (no scheme or host). */
    public static void validateUrl(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || (uri.getHost() == null && !"mailto".equals(uri.getScheme()) && !"tel".equals(uri.getScheme())))
            throw new IllegalArgumentException("bad url: " + url);
    }

    public static void checkLink(String link) {
        validateUrl(link);
    }

    public static int indexOfQuery(String url) {
        return url == null ? -1 : url.indexOf('?');
    }

    public static boolean containsParam(String url, String name) {
        int q = indexOfQuery(url);
        if (q < 0)
            return false;
        String query = url.substring(q + 1);
        for (String p : query.split("&")) {
            if (p.equals(name) || p.startsWith(name + "="))
                return true;
        }
        return false;
    }

    /** Appends name=value to the url's query (encoded). */
    public static String appendParam(String url, String name, String value) {
        String u = nullSafe(url);
        return String.format("%s%s%s=%s", u, indexOfQuery(u) >= 0 ? "&" : "?", name, urlEncode(value));
    }

    public static String addUrlParam(String url, String name, String value) {
        return appendParam(url, name, value);
    }

    public static String addUrlParameter(String url, String name, String value) {
        return appendParam(url, name, value);
    }

    public static String appendUrlParam(String url, String name, String value) {
        return appendParam(url, name, value);
    }

    /** Adds name=value only when the url has no such parameter yet. */
    public static String addParam(String url, String name, String value) {
        return containsParam(url, name) ? url : appendParam(url, name, value);
    }

    /** Sets name=value: an existing parameter of that name is replaced, else it is appended. */
    public static String setQueryParam(String url, String name, String value) {
        String u = nullSafe(url);
        int q = indexOfQuery(u);
        if (q < 0)
            return appendParam(u, name, value);
        StringBuilder sb = new StringBuilder(u.substring(0, q));
        boolean found = false;
        char sep = '?';
        for (String p : u.substring(q + 1).split("&")) {
            if (p.length() == 0)
                continue;
            sb.append(sep);
            sep = '&';
            if (p.equals(name) || p.startsWith(name + "=")) {
                sb.append(name).append('=').append(urlEncode(value));
                found = true;
            } else {
                sb.append(p);
            }
        }
        if (!found)
            sb.append(sep).append(name).append('=').append(urlEncode(value));
        return sb.toString();
    }

    public static String replaceParam(String url, String name, String value) {
        return setQueryParam(url, name, value);
    }

    /** Compares two urls, leaving out the query parameters named in ignoreParams. */
    public static boolean sameUrl(String a, String b, HashSet<String> ignoreParams) {
        if (a == null || b == null)
            return a == b;
        return stripParams(a, ignoreParams).equals(stripParams(b, ignoreParams));
    }

    private static String stripParams(String url, Set<String> ignoreParams) {
        int q = indexOfQuery(url);
        if (q < 0 || ignoreParams == null)
            return url;
        StringBuilder sb = new StringBuilder(url.substring(0, q));
        char sep = '?';
        for (String p : url.substring(q + 1).split("&")) {
            int eq = p.indexOf('=');
            String name = eq >= 0 ? p.substring(0, eq) : p;
            if (p.length() == 0 || ignoreParams.contains(name))
                continue;
            sb.append(sep).append(p);
            sep = '&';
        }
        return sb.toString();
    }

    /**
     * An info value, shown as html: the text linked to template with the text (without spaces) put
     * at "__text__"; with plain, the filled template alone.
     */
    public static String applyTemplate(String text, String template, boolean plain) {
        String t = nullSafe(text);
        if (plain)
            return template.replace("__text__", t);
        return String.format("<a href=\"%s\">%s</a>", template.replace("__text__", t.replace(" ", "")), t);
    }

    /** A "[url=link]caption[/url]" bbcode link. */
    public static String linkOf(String caption, String url) {
        return String.format("[url=%s]%s[/url]", url, caption);
    }

    private static String stripPhone(String s) {
        return nullSafe(s).replaceAll("[^0-9+]", "");
    }

    public static String toWhatsappUrl(String phone) {
        return "https://wa.me/" + stripPhone(phone).replace("+", "");
    }

    public static String toViberUrl(String phone) {
        return "viber://chat?number=" + urlEncode(stripPhone(phone));
    }

    public static String toTelegramUrl(String name) {
        String n = trim(name);
        return "https://t.me/" + (n.startsWith("@") ? n.substring(1) : n);
    }

    public static String toSkypeUrl(String name) {
        return "skype:" + trim(name) + "?chat";
    }

    /** A link to a user's minitel: "@" followed by digits. */
    public static boolean isMinitelLink(String url) {
        return url != null && url.matches("@\\d+");
    }

    /** A link to a unique name: "@" followed by a name of letters, digits, '_', '.' or '-'. */
    public static boolean isUniqueNameLink(String url) {
        return url != null && url.matches("@[\\p{L}\\p{N}_.\\-]+");
    }

    public static String getSendLogUrl() {
        return SEND_LOG_URL;
    }

    public static void logUrl(String url) {
        AppLogger.logWarning("URL", "open " + orDefault(url, "(null)"));
    }

    /** Notes in the log a url the app was started or asked to open. */
    public static void registerUrl(String url) {
        logUrl(url);
    }

    public static void rememberUrl(String url) {
        registerUrl(url);
    }

    // --- streams ---

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String readAll(InputStream in) throws IOException {
        return readStream(in);
    }

    public static String readFully(InputStream in) throws IOException {
        return readStream(in);
    }

    public static String readStreamToString(InputStream in) throws IOException {
        return readStream(in);
    }

    public static String readText(InputStream in) throws IOException {
        return readStream(in);
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
        } finally {
            in.close();
        }
    }

    // --- dates and numbers for display (dates are unix seconds) ---

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String formatDate(int seconds) {
        return formatDate(seconds, false);
    }

    public static String formatDate(int seconds, boolean withTime) {
        return format(withTime ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy", seconds * 1000L);
    }

    /** Formats a WebDAV date (RFC 1123 or ISO 8601); null when it cannot be read. */
    public static String formatDate(String date) {
        if (isBlank(date))
            return null;
        String[] patterns = {"EEE, dd MMM yyyy HH:mm:ss zzz", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
        for (String p : patterns) {
            try {
                Date d = new SimpleDateFormat(p, Locale.US).parse(date.trim());
                return format("dd.MM.yyyy HH:mm", d.getTime());
            } catch (ParseException | IllegalArgumentException e) {
                // the next pattern may fit
            }
        }
        return null;
    }

    public static String formatDateTime(int seconds) {
        return formatDateTime((long) seconds);
    }

    public static String formatDateTime(long seconds) {
        return format("dd.MM.yyyy HH:mm", seconds * 1000L);
    }

    public static String formatDateTime(int seconds, boolean withSeconds, boolean withYear) {
        return format((withYear ? "dd.MM.yyyy " : "dd.MM ") + (withSeconds ? "HH:mm:ss" : "HH:mm"), seconds * 1000L);
    }

    public static String formatTime(int seconds) {
        return formatTime((long) seconds);
    }

    public static String formatTime(long seconds) {
        return format("HH:mm", seconds * 1000L);
    }

    public static String formatTime(int seconds, boolean withSeconds, boolean withDate) {
        return formatTime((long) seconds, withSeconds, withDate);
    }

    public static String formatTime(long seconds, boolean withSeconds, boolean withDate) {
        return format((withDate ? "dd.MM.yyyy " : "") + (withSeconds ? "HH:mm:ss" : "HH:mm"), seconds * 1000L);
    }

    /** Time of seconds; the date is added when it is another day than reference. */
    public static String formatTime(int seconds, int reference) {
        String day = format("yyyyMMdd", seconds * 1000L);
        boolean sameDay = day.equals(format("yyyyMMdd", reference * 1000L));
        return format(sameDay ? "HH:mm" : "dd.MM.yyyy HH:mm", seconds * 1000L);
    }

    /** Log time stamp of a time in milliseconds. */
    public static String formatTimestamp(long millis) {
        return format("yyyy-MM-dd HH:mm:ss.SSS", millis);
    }

    /** Post time, followed by the edit time when the post was edited later. */
    public static String formatTimestamp(int time, int editTime) {
        String s = formatDateTime(time);
        if (editTime > time)
            s = String.format("%s (изм. %s)", s, formatDateTime(editTime));
        return s;
    }

    public static String formatNumber(int seconds) {
        return formatDateTime(seconds);
    }

    public static String formatState(int seconds) {
        return formatDateTime(seconds);
    }

    public static String formatDay(int seconds) {
        return format("dd.MM.yyyy", seconds * 1000L);
    }

    public static String formatDayHeader(int seconds) {
        return format("d MMMM yyyy, EEEE", seconds * 1000L);
    }

    public static String formatDuration(int seconds) {
        int h = seconds / 3600, m = (seconds / 60) % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s) : String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    /** Badge text: empty for no items, "99+" above 99. */
    public static String formatCount(int count) {
        if (count <= 0)
            return "";
        return count > 99 ? "99+" : String.valueOf(count);
    }

    public static String formatSize(long bytes) {
        if (bytes < 1024)
            return bytes + " Б";
        if (bytes < 1024 * 1024)
            return String.format(Locale.getDefault(), "%.1f КБ", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024)
            return String.format(Locale.getDefault(), "%.1f МБ", bytes / (1024.0 * 1024));
        return String.format(Locale.getDefault(), "%.1f ГБ", bytes / (1024.0 * 1024 * 1024));
    }

    public static String formatKind(long size) {
        return formatSize(size);
    }

    public static String formatMessageCaption(int index) {
        return String.format(Locale.getDefault(), "Сообщение %d", index + 1);
    }

    /** Names the bbcode bits of a message for the log. */
    public static String typeName(int bits) {
        return "bb=0x" + Integer.toHexString(bits);
    }

    /** "key=value" for a log line; a null value shows as "(null)". */
    public static String formatValue(String value, String key) {
        return String.format("%s=%s", key, orDefault(value, "(null)"));
    }

    // --- resources and views ---

    public static String getString(int resId) {
        return ApplicationCustom.getAppContext().getString(resId);
    }

    public static String getString(Context context, int resId) {
        return ApplicationCustom.resolveContext(context).getString(resId);
    }

    public static String getResString(int resId) {
        return getString(resId);
    }

    public static String getAppString(int resId) {
        return getString(resId);
    }

    public static String getResourceString(Context context, int resId) {
        return getString(context, resId);
    }

    public static String getStringRes(Context context, int resId) {
        return getString(context, resId);
    }

    public static String getLocalizedString(Context context, int resId) {
        return getString(context, resId);
    }

    public static String loadString(Context context, int resId) {
        return getString(context, resId);
    }

    public static String getResText(Context context, int resId) {
        return getString(context, resId);
    }

    public static String getStringWithContext(Context context, int resId) {
        return getString(context, resId);
    }

    public static String getFragmentString(Fragment fragment, int resId) {
        return getString(fragment.getContext(), resId);
    }

    /** Puts text on the clipboard; 0 when done, -1 when there is no clipboard. */
    public static int copyToClipboard(Context context, String text, String label) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null)
            return -1;
        cm.setPrimaryClip(ClipData.newPlainText(label, text));
        return 0;
    }

    /** The view's tag as an int (Integer or numeric String), or def. */
    public static int getIntTag(View v, int def) {
        Object tag = v == null ? null : v.getTag();
        if (tag instanceof Integer)
            return (Integer) tag;
        if (tag instanceof String)
            return parseInt((String) tag, def);
        return def;
    }

    public static int getTagInt(View v, int def) {
        return getIntTag(v, def);
    }

    public static int getTagIndex(View v, int def) {
        return getIntTag(v, def);
    }

    public static int getSelectedPosition(Spinner spinner, int def) {
        int p = spinner == null ? -1 : spinner.getSelectedItemPosition();
        return p < 0 ? def : p;
    }

    /** The selected part of the text, or the whole text when nothing is selected. */
    public static String getSelectedText(EditText edit) {
        String text = edit.getText().toString();
        int a = Math.min(edit.getSelectionStart(), edit.getSelectionEnd());
        int b = Math.max(edit.getSelectionStart(), edit.getSelectionEnd());
        if (a < 0 || a == b)
            return text;
        return text.substring(a, b);
    }

    // --- bbcode and spans ---

    private static TextPaint paintOf(float textSize, TextPaint paint) {
        if (paint != null)
            return paint;
        TextPaint p = new TextPaint();
        p.setTextSize(textSize);
        return p;
    }

    /** Renders bbcode; the result is a SpannableStringBuilder. */
    public static CharSequence buildSpannable(String text, float textSize, HashSet<String> loadingImageUrls,
            int previewWidth, int previewHeight, List<String> uploadImageUrls, String imgMiniatureUrl,
            int imgMiniatureMax, TextPaint paint, boolean useTags) {
        ArrayList<String> uploads = uploadImageUrls == null ? null
                : (uploadImageUrls instanceof ArrayList ? (ArrayList<String>) uploadImageUrls : new ArrayList<String>(uploadImageUrls));
        SpannableString s = BbcodeParser.parseFull(nullSafe(text), loadingImageUrls, previewWidth, previewHeight,
                uploads, imgMiniatureUrl, imgMiniatureMax, paintOf(textSize, paint), useTags, false);
        if (uploads != null && uploads != uploadImageUrls) {
            uploadImageUrls.clear();
            uploadImageUrls.addAll(uploads);
        }
        return new SpannableStringBuilder(s);
    }

    public static CharSequence formatMarkup(String text, float textSize, HashSet<String> loadingImageUrls,
            int previewWidth, int previewHeight, List<String> uploadImageUrls, String imgMiniatureUrl,
            int imgMiniatureMax, TextPaint paint, boolean useTags) {
        return buildSpannable(text, textSize, loadingImageUrls, previewWidth, previewHeight, uploadImageUrls,
                imgMiniatureUrl, imgMiniatureMax, paint, useTags);
    }

    public static CharSequence parseBbcode(String text, float textSize, HashSet<String> loadingImageUrls,
            int previewWidth, int previewHeight, List<String> uploadImageUrls, String imgMiniatureUrl,
            int imgMiniatureMax, TextPaint paint, boolean useTags) {
        return buildSpannable(text, textSize, loadingImageUrls, previewWidth, previewHeight, uploadImageUrls,
                imgMiniatureUrl, imgMiniatureMax, paint, useTags);
    }

    public static CharSequence parseMarkup(String text, float textSize, HashSet<String> loadingImageUrls,
            int previewWidth, int previewHeight, List<String> uploadImageUrls, String imgMiniatureUrl,
            int imgMiniatureMax, TextPaint paint, boolean useTags) {
        return buildSpannable(text, textSize, loadingImageUrls, previewWidth, previewHeight, uploadImageUrls,
                imgMiniatureUrl, imgMiniatureMax, paint, useTags);
    }

    /** Renders bbcode with images up to width, collecting image urls into uploadImageUrls. */
    public static CharSequence renderBbcode(CharSequence text, float textSize, HashSet<String> loadingImageUrls,
            int width, ArrayList<String> uploadImageUrls) {
        return buildSpannable(text == null ? "" : text.toString(), textSize, loadingImageUrls, width, 0,
                uploadImageUrls, null, -1, null, false);
    }

    public static CharSequence formatMessageText(String text, float textSize, HashSet<String> loadingImageUrls,
            int width, ArrayList<String> uploadImageUrls) {
        return renderBbcode(text, textSize, loadingImageUrls, width, uploadImageUrls);
    }

    public static CharSequence applyMarkup(String text, float textSize, HashSet<String> loadingImageUrls) {
        return renderBbcode(text, textSize, loadingImageUrls, 0, null);
    }

    public static CharSequence toStyledText(String text, float textSize, HashSet<String> loadingImageUrls) {
        return renderBbcode(text, textSize, loadingImageUrls, 0, null);
    }

    /** Renders the text and marks each occurrence of the given keys. */
    public static CharSequence applyHighlights(String text, float textSize, HashSet<String> keys) {
        SpannableStringBuilder sb = new SpannableStringBuilder(renderBbcode(text, textSize, null, 0, null));
        if (keys != null) {
            String lower = sb.toString().toLowerCase();
            for (String key : keys) {
                if (isEmpty(key))
                    continue;
                String k = key.toLowerCase();
                for (int i = lower.indexOf(k); i >= 0; i = lower.indexOf(k, i + k.length()))
                    sb.setSpan(new BackgroundColorSpan(0xFFFFFF00), i, i + k.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }

    /** Marks the web, mail and phone links in the editable text; with clear, old links go first. */
    public static void applyLinks(Editable text, boolean clear) {
        if (text == null)
            return;
        if (clear) {
            for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class))
                text.removeSpan(span);
        }
        Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
    }

    public static String toPlainText(CharSequence text) {
        return text == null ? "" : BbcodeParser.toPlainText(text.toString());
    }

    /** Drops trailing line ends and spaces of a rendered text. */
    public static void normalizeSpannable(SpannableStringBuilder sb) {
        int end = sb.length();
        while (end > 0 && Character.isWhitespace(sb.charAt(end - 1)))
            end--;
        if (end < sb.length())
            sb.delete(end, sb.length());
    }

    /** A pair of texts, such as a subject and a body. */
    public static class TextPair {
        public final String first;
        public final String second;

        public TextPair(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    /** Hex digits of byte data. */
    public static class Hex {
        private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

        public static void appendHex(StringBuilder sb, byte[] data, int offset, int length) {
            for (int i = offset; i < offset + length; i++) {
                sb.append(DIGITS[(data[i] >> 4) & 0x0F]);
                sb.append(DIGITS[data[i] & 0x0F]);
            }
        }

        public static String encode(byte[] data) {
            StringBuilder sb = new StringBuilder(data.length * 2);
            appendHex(sb, data, 0, data.length);
            return sb.toString();
        }
    }

    /** Digests and their hex forms, plus hex dumps for the packet log. */
    public static class Hashing {

        public static String toHex(byte[] data) {
            return Hex.encode(data);
        }

        /** Hex of length bytes from offset; stops at the end of data. */
        public static String toHex(byte[] data, int offset, int length) {
            StringBuilder sb = new StringBuilder();
            Hex.appendHex(sb, data, offset, Math.max(0, Math.min(length, data.length - offset)));
            return sb.toString();
        }

        public static byte[] toBytes(String s) {
            return StringUtils.toBytes(s);
        }

        public static String hash(byte[] data) {
            return toHex(data);
        }

        /** MD5 of the UTF-8 text, in hex. */
        public static String hash(String s) {
            try {
                return toHex(MessageDigest.getInstance("MD5").digest(toBytes(s)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** HMAC-MD5 of s under key, in lower-case hex. */
        public static String keyedHash(String s, String key) {
            try {
                Mac mac = Mac.getInstance("HmacMD5");
                mac.init(new SecretKeySpec(toBytes(key), "HmacMD5"));
                return toHex(mac.doFinal(toBytes(s))).toLowerCase(Locale.ROOT);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Hex of at most maxBytes bytes, with "..." when the data is longer. */
        public static void appendBytes(StringBuilder sb, byte[] data, int offset, int length, int maxBytes) {
            Hex.appendHex(sb, data, offset, Math.min(length, maxBytes));
            if (length > maxBytes)
                sb.append("...");
        }

        /** Hex bytes separated by spaces, at most maxBytes of them, with "..." when cut. */
        public static void appendHexDump(StringBuilder sb, byte[] data, int offset, int length, int maxBytes) {
            int n = Math.min(length, maxBytes);
            for (int i = 0; i < n; i++) {
                if (i > 0)
                    sb.append(' ');
                Hex.appendHex(sb, data, offset + i, 1);
            }
            if (length > maxBytes)
                sb.append(" ...");
        }
    }

    /**
     * Reads a string piece by piece. pos is the read position; it becomes -1 once a delimiter
     * was looked for and not found (the rest was returned), which ends the input.
     */
    public static class Tokenizer {
        private final String text;
        public int pos;

        public Tokenizer(String text) {
            this.text = text == null ? "" : text;
            this.pos = 0;
        }

        // end of input

        public boolean isEnd() {
            return pos < 0 || pos >= text.length();
        }

        public boolean atEnd() {
            return isEnd();
        }

        public boolean isAtEnd() {
            return isEnd();
        }

        public boolean isExhausted() {
            return isEnd();
        }

        public boolean isFinished() {
            return isEnd();
        }

        public boolean isEmpty() {
            return isEnd();
        }

        /** The text not read yet; the read position stays. */
        public String remaining() {
            return isEnd() ? "" : text.substring(pos);
        }

        // single characters

        /** The character at the read position, '\0' at the end. */
        public char peek() {
            return isEnd() ? '\0' : text.charAt(pos);
        }

        public char peekChar() {
            return peek();
        }

        public char current() {
            return peek();
        }

        public void skip(int count) {
            if (pos >= 0)
                pos = Math.min(pos + count, text.length());
        }

        public void skipPrefix(String prefix) {
            if (pos >= 0 && text.startsWith(prefix, pos))
                pos += prefix.length();
        }

        /**
         * Looks for what from the read position. Returns the index of its start (or of the
         * character after it, with after), -1 when missing; with move the read position goes there.
         */
        public int find(String what, boolean move, boolean after) {
            if (pos < 0)
                return -1;
            int i = text.indexOf(what, pos);
            if (i < 0)
                return -1;
            int p = after ? i + what.length() : i;
            if (move)
                pos = p;
            return p;
        }

        // strings

        /** The text up to delim (delim is passed over); the rest, and the end, when delim is missing. */
        public String readUntil(String delim) {
            if (isEnd()) {
                pos = -1;
                return "";
            }
            int i = text.indexOf(delim, pos);
            String s;
            if (i < 0) {
                s = text.substring(pos);
                pos = -1;
            } else {
                s = text.substring(pos, i);
                pos = i + delim.length();
            }
            return s;
        }

        public String readUntil(char delim) {
            return readUntil(String.valueOf(delim));
        }

        public String readUntilChar(char delim) {
            return readUntil(delim);
        }

        public String readStringBefore(String delim) {
            return readUntil(delim);
        }

        public String nextToken(String delim) {
            return readUntil(delim);
        }

        public String nextToken(char delim) {
            return readUntil(delim);
        }

        public String next(String delim) {
            return readUntil(delim);
        }

        public String nextField(String delim) {
            return readUntil(delim);
        }

        public String nextUntil(String delim) {
            return readUntil(delim);
        }

        public String nextUntil(char delim) {
            return readUntil(delim);
        }

        /** The first piece up to delim. */
        public String split(String delim) {
            return readUntil(delim);
        }

        public void skipPast(String delim) {
            readUntil(delim);
        }

        public void skipPast(char delim) {
            readUntil(delim);
        }

        /** The next token, ended by a line end or a path separator. */
        public String nextToken() {
            if (isEnd()) {
                pos = -1;
                return "";
            }
            int i = pos;
            while (i < text.length() && TOKEN_DELIMITERS.indexOf(text.charAt(i)) < 0)
                i++;
            String s = text.substring(pos, i);
            pos = i < text.length() ? i + 1 : -1;
            return s;
        }

        /** The next item written by appendItem: up to the separator, without a trailing '\r'. */
        public String readValue() {
            String s = readUntil(separator);
            return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
        }

        /** Everything not read yet; the input ends. */
        public String rest() {
            String s = remaining();
            pos = -1;
            return s;
        }

        public String remainder() {
            return rest();
        }

        /** The text with the first occurrence of tag and everything after it removed. */
        public String stripTag(String tag) {
            return readUntil(tag);
        }

        // numbers

        /** Reads a number (with optional '-') at the read position; def when there is none. */
        public int readInt(int def) {
            if (isEnd())
                return def;
            int i = pos;
            if (i < text.length() && text.charAt(i) == '-')
                i++;
            while (i < text.length() && Character.isDigit(text.charAt(i)))
                i++;
            String s = text.substring(pos, i);
            pos = i;
            return parseInt(s, def);
        }

        public int nextInt(int def) {
            return readInt(def);
        }

        /** The rest of the input read as a number. */
        public int readRemainingInt(int def) {
            return parseInt(rest(), def);
        }

        /** Reads the text up to delim (passing it) as a number. */
        public int readIntUntil(String delim, int def) {
            return parseInt(readUntil(delim), def);
        }

        public int readIntUntil(char delim, int def) {
            return parseInt(readUntil(delim), def);
        }

        public int readInt(char delim, int def) {
            return readIntUntil(delim, def);
        }

        public int nextInt(char delim, int def) {
            return readIntUntil(delim, def);
        }

        public int nextInt(String delim, int def) {
            return readIntUntil(delim, def);
        }

        public int nextIntUntil(char delim, int def) {
            return readIntUntil(delim, def);
        }

        public int indexOfChar(char delim, int def) {
            return readIntUntil(delim, def);
        }

        public int readIntBefore(char delim, int def) {
            return readIntUntil(delim, def);
        }

        public int readIntBeforeText(String delim, int def) {
            return readIntUntil(delim, def);
        }
    }
}
