// Stand-in for Firebase Remote Config, which no registry serves: no config server is reached.
// The project's config on the server is a map here that publish fills (as the console does); a
// fetch brings what is published, activate makes it active, and getString answers from the active
// values, then the defaults the app sets, as the real client does.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    /** The config published on the server side; a null value removes the key. */
    private static final Map<String, String> published = new HashMap<>();

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet())
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        return Tasks.forResult(null);
    }

    /** What the project publishes for its apps, as from the console. */
    public static void publish(String key, String value) {
        synchronized (published) {
            if (value == null)
                published.remove(key);
            else
                published.put(key, value);
        }
    }

    /** Brings the published config; activate makes it active. */
    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        synchronized (published) {
            fetched.clear();
            fetched.putAll(published);
        }
        return Tasks.forResult(null);
    }

    /** Makes the last fetched config the active one; true when that changed it. */
    public synchronized Task<Boolean> activate() {
        boolean changed = !fetched.equals(active);
        active.clear();
        active.putAll(fetched);
        return Tasks.forResult(changed);
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key))
            return active.get(key);
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }
}
