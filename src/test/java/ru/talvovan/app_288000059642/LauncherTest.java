package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.CredentialsDialog;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.UnauthorizedContent;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Robolectric keeps static state between tests: clear the session state a new process starts without. */
    static void freshProcess() throws Exception {
        SessionManager.restartSession();
        SessionManager.serverFlag = false;
        PrefsCache.clearCache();
        setStatic(UnauthorizedContent.class, "unavailable", false);
        setStatic(UnauthorizedContent.class, "minitelContent", null);
        setStatic(UnauthorizedContent.class, "lastFetchTime", 0L);
        setStatic(NClient.class, "instance", new NClient("main instance"));
        // the screens of earlier tests, never destroyed, would still get the app's events
        Field handlers = EventBus.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(null)).clear();
        CredentialsDialog.dismissDialog();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts the launcher screen; when it reboots, starts the screen it asked for, as Android would. */
    static ContactsMainMenuActivity startApp() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ContactsMainMenuActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int reboots = 0; activity.isFinishing(); reboots++) {
            assertTrue("reboot loop", reboots < 3);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertNotNull(next);
            activity = Robolectric.buildActivity(ContactsMainMenuActivity.class, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        freshProcess();
    }

    @Test
    public void freshStartShowsSignInDialog() {
        ContactsMainMenuActivity activity = startApp();

        assertFalse(activity.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.webdavEnterCredentialsLoginText));
        assertNotNull(dialog.findViewById(R.id.webdavEnterCredentialsPasswordText));
    }
}
