/*
 * Keeps an in-memory copy of SharedPreferences values so repeated reads skip the preference files.
 * The static getters and setters all go through one lazily created instance. A read checks the map
 * under a key built from file name and key; on a miss it reads the file and remembers the result.
 * A write updates the map and commits to the file, unless the cached text already equals the new
 * value. Numbers are stored as their text and booleans as real booleans, and a user preference
 * lives in a file whose name is prefixed with the id from NClient.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.NClient;

public class PrefsCache {
	private static PrefsCache instance;
	/**
	 * Holds every value as text ("true"/"false" for booleans, String.valueOf text for numbers); a
	 * null from get means the key has not been cached yet.
	 */
	private HashMap<String, String> cache=new HashMap<String, String>();
	
	private PrefsCache() {
		super();
	}
	
	/**
	 * Empties only the map, not the files, so each later read goes back to SharedPreferences; does
	 * nothing before the first getInstance call.
	 */
	public static void clearCache() {
		if (instance==null) return;
		instance.cache.clear();
	}
	
	private boolean readBoolean(String sharedPreferencesName, String key, boolean defaultValue, boolean isUserPreference) {
		Context appContext=ApplicationCustom.getAppContext();
		SharedPreferences sp=appContext.getSharedPreferences(prefsName(sharedPreferencesName, isUserPreference), 0);
		try {
			// getBoolean throws when the key holds another type, and the fallback then reads it as
			// a string where any non-empty text counts as true, e.g. "0" gives true and "" gives
			// false.
			return sp.getBoolean(key, defaultValue);
		}
		catch(Exception ex) {
			String result=null;
			try {
				result=sp.getString(key, defaultValue ? "true" : "");
				return result.length()>0;
			}
			catch(Exception ex2) {
				// Reached when the value is neither boolean nor string, and returns the caller's
				// default.
				return defaultValue;
			}
		}
	}
	
	private String cacheKey(String sharedPreferencesName, String key, boolean isUserPreference) {
		// For example file "settings", key "k" and a user preference under id 42 give
		// "|42>settings|_|k|", so values kept for different ids never share a map entry.
		return String.format("|%s|_|%s|", prefsName(StringUtils.valueOrDefault(sharedPreferencesName, ""), isUserPreference), StringUtils.valueOrDefault(key, ""));
	}
	
	private String readString(String sharedPreferencesName, String key, String defaultValue, boolean isUserPreference) {
		String result=null;
		Context appContext=ApplicationCustom.getAppContext();
		SharedPreferences sp=appContext.getSharedPreferences(prefsName(sharedPreferencesName, isUserPreference), 0);
		result=sp.getString(key, defaultValue);
		return result;
	}
	
	public static PrefsCache getInstance() {
		if (instance==null) {
			instance=new PrefsCache();
		}
		return instance;
	}
	
	public static boolean getBoolean(String fileName, String key, boolean defaultValue, boolean isUserPreference) {
		return getInstance().getBooleanCached(fileName, key, defaultValue, isUserPreference);
	}
	
	public static float getFloat(String fileName, String key, float defaultValue, boolean isUserPreference) {
		return getInstance().getFloatCached(fileName, key, defaultValue, isUserPreference);
	}
	
	public static int getInt(String fileName, String key, int defaultValue, boolean isUserPreference) {
		return getInstance().getIntCached(fileName, key, defaultValue, isUserPreference);
	}

	public static long getLong(String fileName, String key, long defaultValue, boolean isUserPreference) {
		return getInstance().getLongCached(fileName, key, defaultValue, isUserPreference);
	}
	
	public static String getString2(String fileName, String key, String defaultValue, boolean isUserPreference) {
		return getInstance().getStringCached(fileName, key, defaultValue, isUserPreference);
	}

	public static String getString(String fileName, String key, String defaultValue, boolean isUserPreference) {
		return getString2(fileName, key, defaultValue, isUserPreference);
	}
	
	public static String prefsName(String sharedPreferencesName, boolean isUserPreference) {
		if (isUserPreference) {
			// The id is read on every call, so a new id sends later reads and writes to other
			// files and leaves the old ones in place.
			return String.valueOf(NClient.getRvsIdOrSaved())+">"+sharedPreferencesName;
		}
		else {
			return sharedPreferencesName;
		}
	}

	private void writeBoolean(String sharedPreferencesName, String key, boolean newValue, boolean isUserPreference) {
		Context appContext=ApplicationCustom.getAppContext();
		SharedPreferences sp=appContext.getSharedPreferences(prefsName(sharedPreferencesName, isUserPreference), 0);
		SharedPreferences.Editor editor=sp.edit();
		editor.putBoolean(key, newValue);
		// commit writes synchronously, so the value is stored when the method returns.
		editor.commit();
	}
	
	private void writeString(String sharedPreferencesName, String key, String newValue, boolean isUserPreference) {
		Context appContext=ApplicationCustom.getAppContext();
		SharedPreferences sp=appContext.getSharedPreferences(prefsName(sharedPreferencesName, isUserPreference), 0);
		SharedPreferences.Editor editor=sp.edit();
		if (!(newValue==null || newValue.length()==0)) {
			editor.putString(key, newValue);
		}
		else {
			// нет смысла хранить пустое значение
			editor.remove(key);
		}
		editor.commit();
	}
	
	public static void putBoolean(String fileName, String key, boolean newValue, boolean isUserPreference) {
		getInstance().putBooleanCached(fileName, key, newValue, isUserPreference);
	}
	
	public static void putFloat(String fileName, String key, float newValue, boolean isUserPreference) {
		getInstance().putFloatCached(fileName, key, newValue, isUserPreference);
	}
	
	public static void putInt(String fileName, String key, int newValue, boolean isUserPreference) {
		getInstance().putIntCached(fileName, key, newValue, isUserPreference);
	}

	public static void putLong(String fileName, String key, long newValue, boolean isUserPreference) {
		getInstance().putLongCached(fileName, key, newValue, isUserPreference);
	}
	
	public static void putString(String fileName, String key, String newValue, boolean isUserPreference) {
		getInstance().putStringCached(fileName, key, newValue, isUserPreference);
	}
	
	public void init() {
	}
	
	public boolean getBooleanCached(String fileName, String key, boolean defaultValue, boolean isUserPreference) {
		boolean result;
		String cachedResult=null;

		String cKey=cacheKey(fileName, key, isUserPreference);
		cachedResult=cache.get(cKey);
		// Booleans read from the file are cached as "true"/"false"; Boolean.valueOf turns any
		// other cached text into false.
		if (cachedResult==null) {
			result=readBoolean(fileName, key, defaultValue, isUserPreference);
			cache.put(cKey, String.valueOf(result));
		}
		else {
			result=Boolean.valueOf(cachedResult);
		}
		return result;
	}
	
	public float getFloatCached(String fileName, String key, float defaultValue, boolean isUserPreference) {
		// "" is passed as the read default so the cached text does not carry one caller's numeric
		// default; that default is handed to the parse step instead.
		String storedValue=getStringCached(fileName, key, "", isUserPreference);
		return StringUtils.parseFloat(storedValue, defaultValue);
	}

	public int getIntCached(String fileName, String key, int defaultValue, boolean isUserPreference) {
		String storedValue=getStringCached(fileName, key, "", isUserPreference);
		return StringUtils.parseInt(storedValue, defaultValue);
	}

	public long getLongCached(String fileName, String key, long defaultValue, boolean isUserPreference) {
		String storedValue=getStringCached(fileName, key, "", isUserPreference);
		return StringUtils.parseLong(storedValue, defaultValue);
	}
	
	public String getStringCached(String fileName, String key, String defaultValue, boolean isUserPreference) {
		String result;
		String cachedResult;
		
		String cKey=cacheKey(fileName, key, isUserPreference);
		cachedResult=cache.get(cKey);
		// The first read caches whatever the file returned, including the default for a missing
		// key, so a later call with another default gets the first call's value until clearCache
		// runs.
		if (cachedResult==null) {
			result=readString(fileName, key, StringUtils.valueOrDefault(defaultValue, ""), isUserPreference);
			cache.put(cKey, result);
		}
		else {
			result=cachedResult;
		}
		return result;
	}
	
	public void putBooleanCached(String fileName, String key, boolean newValue, boolean isUserPreference) {
		String cKey=cacheKey(fileName, key, isUserPreference);
		String cachedResult=cache.get(cKey);
		// Skips the disk write only when the cache already holds the same text; a key not yet read
		// or written in this process is always written.
		if (cachedResult!=null && cachedResult.equals(String.valueOf(newValue))) {
			return;
		}
		cache.put(cKey, String.valueOf(newValue));
		writeBoolean(fileName, key, newValue, isUserPreference);
	}
	
	public void putFloatCached(String fileName, String key, float newValue, boolean isUserPreference) {
		// A float such as 1.5f is stored as "1.5", the text getFloatCached parses back.
		String stringValue=String.valueOf(newValue);
		putStringCached(fileName, key, stringValue, isUserPreference);
	}

	public void putIntCached(String fileName, String key, int newValue, boolean isUserPreference) {
		String stringValue=String.valueOf(newValue);
		putStringCached(fileName, key, stringValue, isUserPreference);
	}

	public void putLongCached(String fileName, String key, long newValue, boolean isUserPreference) {
		String stringValue=String.valueOf(newValue);
		putStringCached(fileName, key, stringValue, isUserPreference);
	}

	public void putStringCached(String fileName, String key, String newValue, boolean isUserPreference) {
		String cKey=cacheKey(fileName, key, isUserPreference);
		String cachedResult=cache.get(cKey);
		if (cachedResult!=null && cachedResult.equals(newValue)) {
			return;
		}
		String newNv=StringUtils.valueOrDefault(newValue, "");
		// The map is updated before the commit so a read right after this call sees the new value
		// without touching the file; null is cached as "" to match the removal that writeString
		// performs.
		cache.put(cKey, newNv);
		writeString(fileName, key, newNv, isUserPreference);
	}
}
