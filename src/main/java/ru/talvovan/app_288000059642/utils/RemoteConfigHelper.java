/*
 * Wraps a lazily created Firebase Remote Config singleton to learn whether a newer app build is
 * published. The defaults registered on creation map the brand-name key to a JSON string carrying
 * this build's version code 304, so until a fetch activates server values the reported code is
 * never newer. fetchRemoteConfig pulls and activates values and posts the outcome on EventBus.
 * fetchVersionCode reads the brand entry's versionCode, and getValidVersion returns it only when
 * it exceeds 304.
 */
package ru.talvovan.app_288000059642.utils;

import java.util.HashMap;

import org.json.JSONObject;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.GroupSeeder;

public class RemoteConfigHelper {

    private static FirebaseRemoteConfig remoteConfig;

    // returns the version code if it is newer than the current one, otherwise null
    public static String getValidVersion(String versionCode)
    {
        if(versionCode == null)
            versionCode = fetchVersionCode();

        // A missing or unparseable code becomes -1, so it is never reported as newer; "305" is
        // returned, while "304" gives null.
        int newVersion = StringUtils.parseIntOrDefault(versionCode, -1);
        int compareToVersion = 304;

        if(newVersion > compareToVersion)
            return versionCode;

        return null;
    }

    public static void putVersionInfo(HashMap<String, Object> hash)
    {
        if(hash == null)
            return;

        String itemName = GroupSeeder.getBrandName();

        // The JSON is assembled by hand; none of these literal values contains characters that
        // would need escaping.
        String itemValue = "{" +
                String.format("\"%s\":\"%s\"", "versionCode", String.valueOf(304)) +
                "," +
                String.format("\"%s\":\"%s\"", "versionName", "1.0.304.0") +
                "," +
                String.format("\"%s\":\"%s\"", "versionDesc", "") +
                "}";

        hash.put(itemName, itemValue);
    }

    public static FirebaseRemoteConfig getRemoteConfig()
    {
        try
        {
            // The instance is created once per process; the settings and defaults calls return
            // Tasks that are not awaited here.
            if (remoteConfig == null)
            {
                remoteConfig = FirebaseRemoteConfig.getInstance();

                remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder().build());

                HashMap<String, Object> defaults = new HashMap<String, Object>();
                RemoteConfigHelper.putVersionInfo(defaults);
                remoteConfig.setDefaultsAsync(defaults);
            }
        }
        catch (Exception e){
            AppLogger.logException(e);
            AppLogger.logError("FRCM", "getFirebaseRemoteConfig except=" + e.getMessage());
        }

        return remoteConfig;
    }

    public static void fetchRemoteConfig()
    {
        try
        {
            FirebaseRemoteConfig remoteConfig = getRemoteConfig();

            if (remoteConfig == null)
                return;

            // on success the fetched values are applied; the result is posted either way
            remoteConfig.fetch(0L).addOnCompleteListener(new OnCompleteListener<Void>()
            {
                @Override
                public void onComplete(Task<Void> task)
                {
                    boolean success = task.isSuccessful() ? true : false;

                    if(success)
                        RemoteConfigHelper.remoteConfig.activate();

                    EventBus.post(140, 0, success ? 1 : 0, null);
                }
            });
        }
        catch (Exception e)
        {
            AppLogger.logException(e);
            AppLogger.logError("FRCM", "getRemoteConfigParamsFromServer except=" + e.getMessage());
        }
    }

    public static String fetchVersionCode()
    {
        String versionCode = null;

        try
        {

            FirebaseRemoteConfig remoteConfig = getRemoteConfig();

            if (remoteConfig == null)
                return null;

            // The brand name is the key putVersionInfo used for the default JSON, so this one
            // lookup finds either the default or the activated server value.
            String area = remoteConfig.getString(GroupSeeder.getBrandName());

            if(area != null)
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(area);
                    versionCode = JsonUtils.optString(jsonObj, "versionCode", null);
                }
                catch (Exception e)
                {
                    AppLogger.logException(e);
                    AppLogger.logError("FRCM", String.format("checkNewVersion area=\"%s\" except=%s", area, e.getMessage()));
                    versionCode = null;
                }
            }
        }
        catch (Exception e){

            AppLogger.logException(e);
            AppLogger.logError("FRCM", "checkNewVersion except=" + e.getMessage());
        }

        return versionCode;
    }
}
