/*
 * Robolectric tests of what happens when a notification is tapped: the PendingIntent the app
 * builds is unwrapped with its shadow, and the activity it names is started directly. Each test
 * starts signed in as user 7 with no active network and with a fresh database instance. The tests
 * check which screen the app forwards to and that the forwarding activity finishes.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.utils.AppNotificationManager;
import ru.talvovan.app_288000059642.utils.PushNotifier;

@RunWith(RobolectricTestRunner.class)
public class NotificationResponseActivityTest {

    /**
     * Saving the session to preferences is what makes the app start as signed in; tearDown saves
     * an empty session to undo it.
     */
    static void logIn(int rvsId) {
        NClient.UserSession user = new NClient.UserSession();
        user.rvsId = rvsId;
        user.password = "secret";
        user.saveToPrefs();
    }

    @Before
    public void setUp() {
        // A fresh database instance per test keeps rows from other tests out of the start-up path.
        DbHelper.resetInstance();
        logIn(7);
        // offline, so the logged-in start does not try the app's servers
        Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @After
    public void tearDown() {
        // An empty UserSession saved over the stored one signs the user out for the next test.
        new NClient.UserSession().saveToPrefs();
        DbHelper.resetInstance();
    }

    @Test
    public void tappingAChatNotificationOpensTheChatWithTheSender() {
        // Worked example: the key formatKey(1, 2, 42) leads to the chat element "2:42", which is
        // checked below in bundle_param_element.
        PendingIntent tap = AppNotificationManager.createPendingIntent(1, AppNotificationManager.formatKey(1, 2, 42),
                RuntimeEnvironment.getApplication(), false, 0L);
        // The shadow gives back the intent wrapped in the PendingIntent, so the activity can be
        // built from exactly what the notification would send.
        Intent intent = Shadows.shadowOf(tap).getSavedIntent();

        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(OtherUserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2:42", started.getStringExtra("bundle_param_element"));
        // The main activity only forwards the tap and finishes, leaving OtherUserActivity in
        // front.
        assertTrue(main.isFinishing());

        // a notification summing up several senders names no chat: it opens the messages tab
        tap = AppNotificationManager.createPendingIntent(1, null, RuntimeEnvironment.getApplication(), false, 0L);
        main = Robolectric.buildActivity(ContactsMainMenuActivity.class, Shadows.shadowOf(tap).getSavedIntent()).setup().get();
        ShadowLooper.idleMainLooper();
        started = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ContactsMainMenuActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("messages_history_fragment_code", started.getStringExtra("start_tab_activity"));
    }

    @Test
    public void tappingALinkNotificationOpensTheLinkedScreen() {
        // The link notification is built with a URL and the string "news5"; the test checks only
        // where the tap leads.
        PendingIntent tap = PushNotifier.createContentIntent("https://m.portal.example/dialogs", "news5",
                RuntimeEnvironment.getApplication(), null);
        Intent intent = Shadows.shadowOf(tap).getSavedIntent();

        NotificationResponseActivity activity = Robolectric.buildActivity(NotificationResponseActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        // The response activity forwards the link to the main screen's messages tab and then
        // finishes.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ContactsMainMenuActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("messages_history_fragment_code", started.getStringExtra("start_tab_activity"));
        assertTrue(activity.isFinishing());
    }
}
