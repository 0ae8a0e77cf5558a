/*
 * Lets callers read and write Bundle and Intent extras without null checks. The Intent overloads
 * unwrap the extras through extras() and hand them to the Bundle versions, so both paths share one
 * set of conversion rules. The find methods add a presence flag to a plain read, letting a caller
 * tell a stored value that equals the default from a missing key.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * Null-safe reading and writing of Bundle and Intent extras. A getter returns its default when
 * the holder or the key is missing; a String getter gives the text form of a value of another
 * type.
 */
public class BundleUtils
{
    /** A value looked up in a bundle, with whether the key was there at all. */
    public static class BundleValue
    {
        /**
         * True only when the bundle holds the key, even if its value is null or unparsable; the
         * typed fields then hold the looked-up or default value.
         */
        public boolean present;
        public String value;
        public int intValue;
        public boolean booleanValue;
    }

    // ---- Bundle ----

    public static String getString(Bundle bundle, String key, String def)
    {
        if (bundle == null || key == null || !bundle.containsKey(key)) return def;
        Object o = bundle.get(key);
        // A key stored with a null value still returns def; any other object becomes its toString
        // text, e.g. Integer 5 gives "5".
        return o == null ? def : String.valueOf(o);
    }

    public static int getInt(Bundle bundle, String key, int def)
    {
        if (bundle == null || key == null || !bundle.containsKey(key)) return def;
        Object o = bundle.get(key);
        // Any Number is narrowed with intValue, so a Double 2.9 yields 2 and a Long beyond the int
        // range wraps.
        if (o instanceof Number) return ((Number) o).intValue();
        if (o instanceof String) {
            try {
                // The text is trimmed before parsing, so " 42 " gives 42, while "4.2" or "" fails
                // and falls back to def.
                return Integer.parseInt(((String) o).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean def)
    {
        if (bundle == null || key == null || !bundle.containsKey(key)) return def;
        Object o = bundle.get(key);
        if (o instanceof Boolean) return (Boolean) o;
        // Any string other than "true" (case ignored) reads as false, not as def; values of other
        // types give def.
        if (o instanceof String) return Boolean.parseBoolean((String) o);
        return def;
    }

    public static void putString(Bundle bundle, String key, String value)
    {
        if (bundle != null) bundle.putString(key, value);
    }

    public static void putInt(Bundle bundle, String key, int value)
    {
        if (bundle != null) bundle.putInt(key, value);
    }

    public static void putBoolean(Bundle bundle, String key, boolean value)
    {
        if (bundle != null) bundle.putBoolean(key, value);
    }

    public static BundleValue findString(Bundle bundle, String key, String def)
    {
        BundleValue v = new BundleValue();
        v.present = bundle != null && key != null && bundle.containsKey(key);
        v.value = getString(bundle, key, def);
        return v;
    }

    public static BundleValue findInt(Bundle bundle, String key, int def)
    {
        BundleValue v = new BundleValue();
        v.present = bundle != null && key != null && bundle.containsKey(key);
        // value carries the text of the resolved int, so a missing key yields the default's text,
        // e.g. def 7 gives "7".
        v.intValue = getInt(bundle, key, def);
        v.value = String.valueOf(v.intValue);
        return v;
    }

    public static BundleValue findBoolean(Bundle bundle, String key, boolean def)
    {
        BundleValue v = new BundleValue();
        v.present = bundle != null && key != null && bundle.containsKey(key);
        v.booleanValue = getBoolean(bundle, key, def);
        v.value = String.valueOf(v.booleanValue);
        return v;
    }

    /** Puts the key's value, as text, into the map when the bundle holds it. */
    public static void copyExtra(Bundle bundle, Map<String, String> params, String key)
    {
        if (params == null || bundle == null || key == null || !bundle.containsKey(key)) return;
        // The default "" is used only when the stored value is null, so such a key is still
        // copied, as an empty string.
        params.put(key, getString(bundle, key, ""));
    }

    /** "{key=value, ...}" for logs; "(null)" for no bundle. */
    public static String dump(Bundle bundle)
    {
        if (bundle == null) return "(null)";
        StringBuilder sb = new StringBuilder("{");
        for (String key : bundle.keySet())
        {
            // sb starts as "{", so a length over 1 means an entry is already written and needs a
            // separator before the next one.
            if (sb.length() > 1) sb.append(", ");
            sb.append(key).append('=').append(String.valueOf(bundle.get(key)));
        }
        return sb.append('}').toString();
    }

    // ---- Intent extras ----

    private static Bundle extras(Intent intent)
    {
        // getExtras gives null when no extras were set; the Bundle methods treat that like a
        // missing key.
        return intent == null ? null : intent.getExtras();
    }

    public static String getString(Intent intent, String key, String def)
    {
        return getString(extras(intent), key, def);
    }

    public static int getInt(Intent intent, String key, int def)
    {
        return getInt(extras(intent), key, def);
    }

    public static boolean getBoolean(Intent intent, String key, boolean def)
    {
        return getBoolean(extras(intent), key, def);
    }

    public static void putString(Intent intent, String key, String value)
    {
        if (intent != null) intent.putExtra(key, value);
    }

    public static void putInt(Intent intent, String key, int value)
    {
        if (intent != null) intent.putExtra(key, value);
    }

    public static void putLong(Intent intent, String key, long value)
    {
        if (intent != null) intent.putExtra(key, value);
    }

    public static void putBoolean(Intent intent, String key, boolean value)
    {
        if (intent != null) intent.putExtra(key, value);
    }

    public static void copyExtra(Intent intent, Map<String, String> params, String key)
    {
        copyExtra(extras(intent), params, key);
    }

    /** The intent's action, data and extras for logs. */
    public static String dump(Intent intent)
    {
        if (intent == null) return "(null)";
        return "action=" + intent.getAction() + " data=" + intent.getDataString() + " extras=" + dump(intent.getExtras());
    }
}
