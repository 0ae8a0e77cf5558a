/*
 * Drives the push-to-notification path under Robolectric. Each push goes to a fresh
 * PushFcmListenerService, and the outcome is read from the shadow NotificationManager. Receipts
 * queued for the server are read back as WorkManager work that never runs. Setup resets the static
 * state AppNotificationManager and PrefsCache keep between tests, installs a WorkManager whose
 * executor drops work, and logs in user 7. Since handling is asynchronous, checks wait through
 * await, while the token workers and the boot job are run by hand.
 */
package ru.talvovan.app_288000059642.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import ru.talvovan.app_288000059642.ContactsMainMenuActivity;
import ru.talvovan.app_288000059642.ContactsTest;
import ru.talvovan.app_288000059642.LauncherTest;
import ru.talvovan.app_288000059642.PushTokenTest;
import ru.talvovan.app_288000059642.NotificationResponseActivity;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Context context;
    private ShadowNotificationManager notifications;
    private WorkManagerImpl workManager;
    /**
     * Each chatPush takes the next num id from here, starting at 100, so no two pushes in a test
     * share one.
     */
    private int nextId = 100;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the manager keeps the first context it was given; each test runs in a new application
        Field managerContext = AppNotificationManager.class.getDeclaredField("context");
        managerContext.setAccessible(true);
        // The field is static, so null is passed as the target; clearing it lets the next use
        // store this test's context.
        managerContext.set(null, null);
        // the preferences of earlier tests (e.g. the last acknowledged event date) are still cached
        PrefsCache.clearCache();
        // screens of earlier tests left open still hold their notifications back
        AppNotificationManager.postponedElements.clear();
        AppNotificationManager.postponedEvents.clear();
        notifications = Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // enqueued work is kept but never run: the workers would talk to Firebase and the token server
        Configuration config = new Configuration.Builder().setExecutor(r -> { }).setTaskExecutor(new SynchronousExecutor()).build();
        workManager = new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true);
        // setDelegate makes WorkManager.getInstance hand this manager to the code under test.
        WorkManagerImpl.setDelegate(workManager);
        // User 7 is the recipient the filtering test treats as the current user.
        logIn(7);
        DbHelper.resetInstance();
    }

    @After
    public void tearDown() throws Exception {
        LauncherTest.closeScreens();
        // Silent mode is switched off after every test, so a failure inside
        // silentHoursHoldTheNotificationBack cannot leave later tests silenced.
        AppNotificationManager.getInstance().setSilentMode(false, 0, 0);
        WorkManagerImpl.setDelegate(null);
        // Saving an empty session logs user 7 out before the next test.
        new NClient.UserSession().saveToPrefs();
        DbHelper.resetInstance();
    }

    /**
     * Stores a session with the given id and a fixed password; being static and package-private,
     * it can also be called from other tests in the package.
     */
    static void logIn(int rvsId) {
        NClient.UserSession user = new NClient.UserSession();
        user.rvsId = rvsId;
        user.password = "secret";
        user.saveToPrefs();
    }

    /**
     * Calls check every 25 ms, up to 200 times (about 5 s), and returns its first value that is
     * neither null nor Boolean.FALSE. On timeout it returns null, so assertNotNull(await(...))
     * fails. A boolean check therefore passes only once it turns true, and an object check once
     * the object appears.
     */
    static <T> T await(Callable<T> check) throws Exception {
        for (int i = 0; i < 200; i++) {
            T value = check.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(25);
        }
        return null;
    }

    private void receive(RemoteMessage message) {
        // Builds and creates a new service for every push and calls onMessageReceived on the test
        // thread; the tests wait for its effects with await.
        Robolectric.buildService(PushFcmListenerService.class).create().get().onMessageReceived(message);
    }

    private RemoteMessage.Builder chatPush(String id, int sender, String name, String text) {
        // A chat message from server 11 with msgtype 4 and action notify, and timerecv as the
        // current time in seconds. Callers can still override any field with addData before
        // build().
        return new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .setMessageId(id)
                .addData("message_id", id)
                .addData("msgtype", "4")
                .addData("action", "notify")
                .addData("serid", "11")
                .addData("numid", String.valueOf(nextId++))
                .addData("senderid", String.valueOf(sender))
                .addData("sendername", name)
                .addData("timerecv", String.valueOf(System.currentTimeMillis() / 1000))
                .addData("message", text);
    }

    /**
     * Fails, with the channel id as the message, when a notification names a channel that was
     * never created; on Android 8 and later such a notification is not shown.
     */
    private void assertChannelExists(Notification n) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(n.getChannelId(), nm.getNotificationChannel(n.getChannelId()));
    }

    private String text(Notification n, String key) {
        CharSequence s = n == null ? null : n.extras.getCharSequence(key);
        return s == null ? null : s.toString();
    }

    /**
     * Each answered push appears as one enqueued work item tagged with SenderAnswerForPushWorker's
     * class name. Its input carries the push's message id under original_message_id.
     */
    private List<String> answeredIds() {
        WorkDatabase db = workManager.getWorkDatabase();
        List<String> ids = new ArrayList<>();
        for (String work : db.workTagDao().getWorkSpecIdsWithTag(SenderAnswerForPushWorker.class.getName()))
            ids.add(db.workSpecDao().getWorkSpec(work).input.getString("original_message_id"));
        return ids;
    }

    @Test
    public void chatMessagePushPostsNotificationThatOpensTheChat() throws Exception {
        // the messages page of the main screen holds chat notifications back only while it is started
        ContactsTest.signedInScreen().pause().stop();
        receive(chatPush("m1", 42, "Ivan", "Hello there").build());

        // Chat notifications are posted with no tag and id 1, the slot the grouping tests also
        // read.
        Notification n = await(() -> notifications.getNotification(null, 1));
        assertNotNull(n);
        assertEquals("Сообщение от Ivan", text(n, Notification.EXTRA_TITLE));
        assertEquals("Hello there", text(n, Notification.EXTRA_TEXT));
        assertChannelExists(n);
        Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ContactsMainMenuActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("npa_start_obj_type", -1));
        // The tap carries the sender id 42 inside npa_start_notification, along with the chat
        // object type 1.
        assertEquals("1:2:42", tap.getStringExtra("npa_start_notification"));
        // the server gets its receipt once the message is stored
        assertNotNull(await(() -> answeredIds().contains("m1")));
    }

    @Test
    public void dismissingTheNotificationAcknowledgesWhatItShowed() throws Exception {
        // The two pushes carry timerecv values one second apart, so the second is strictly newer
        // than the dismissed one.
        long now = System.currentTimeMillis() / 1000;
        receive(chatPush("d1", 91, "Vera", "first").addData("timerecv", String.valueOf(now)).build());
        Notification n = await(() -> notifications.getNotification(null, 1));
        assertNotNull(n);

        assertEquals(NotificationResponseReceiver.class.getName(), Shadows.shadowOf(n.deleteIntent).getSavedIntent().getComponent().getClassName());
        // Sending the delete intent stands in for the user swiping the notification away. Idling
        // the main looper delivers it to NotificationResponseReceiver.
        n.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertNotNull(await(() -> notifications.getNotification(null, 1) == null));

        // the next message is shown alone, the dismissed one is not counted again
        receive(chatPush("d2", 91, "Vera", "second").addData("timerecv", String.valueOf(now + 1)).build());
        n = await(() -> notifications.getNotification(null, 1));
        assertNotNull(n);
        // If the dismissed message were still counted, two messages from Vera would give the
        // grouped text instead of this single message.
        assertEquals("Сообщение от Vera", text(n, Notification.EXTRA_TITLE));
        assertEquals("second", text(n, Notification.EXTRA_TEXT));
    }

    @Test
    public void messagesAreGroupedPerSenderAndCounted() throws Exception {
        receive(chatPush("g1", 51, "Olga", "one").build());
        receive(chatPush("g2", 51, "Olga", "two").build());
        // Two messages from one sender turn slot 1 into a summary naming that sender, titled
        // "Переписка".
        assertNotNull(await(() -> "Новые сообщения от Olga".equals(text(notifications.getNotification(null, 1), Notification.EXTRA_TEXT))));
        assertEquals("Переписка", text(notifications.getNotification(null, 1), Notification.EXTRA_TITLE));

        receive(chatPush("g3", 52, "Petr", "three").build());
        assertNotNull(await(() -> "Новые сообщения от пользователей".equals(text(notifications.getNotification(null, 1), Notification.EXTRA_TEXT))));
        // All three messages count toward the badge, yet only one notification is posted.
        assertEquals(3, AppNotificationManager.getBadgeCount());
        assertEquals(1, notifications.size());
    }

    @Test
    public void messagesOfTheOpenChatAreNotNotified() throws Exception {
        // what a chat screen does while it shows the messages of user 97
        AppNotificationManager.postponeElementNotification(Catalog.getElement(97, 2), 1);
        // The push from 97 is dropped because its element is postponed, while the push from 98
        // shows normally. setUp clears the postponed set so this entry does not leak into other
        // tests.
        receive(chatPush("o1", 97, "Open", "read in the chat").build());
        receive(chatPush("o2", 98, "Other", "elsewhere").build());

        Notification n = await(() -> notifications.getNotification(null, 1));
        assertNotNull(n);
        assertEquals("Сообщение от Other", text(n, Notification.EXTRA_TITLE));
        assertEquals("elsewhere", text(n, Notification.EXTRA_TEXT));
    }

    @Test
    public void readReceiptPushRemovesTheNotification() throws Exception {
        RemoteMessage chat = chatPush("r1", 61, "Anna", "ping").build();
        receive(chat);
        assertNotNull(await(() -> notifications.getNotification(null, 1)));

        // A msgtype 1542 push with the same server and num id as the chat message must remove that
        // notification and its count.
        receive(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("message_id", "r2")
                .addData("msgtype", "1542")
                .addData("action", "notify")
                .addData("serid", "11")
                .addData("numid", chat.getData().get("numid"))
                .build());
        assertNotNull(await(() -> notifications.getNotification(null, 1) == null));
        assertEquals(0, AppNotificationManager.getBadgeCount());
    }

    @Test
    public void pushesForAnotherUserOrWithoutIdsAreIgnored() throws Exception {
        // Only x4 passes. x1 names recipient 8 while user 7 is logged in, x2 has an empty numid,
        // and x3 has action ping with no chat fields.
        receive(chatPush("x1", 71, "Wrong", "for someone else").addData("recipientid", "8").build());
        receive(chatPush("x2", 71, "Wrong", "no ids").addData("numid", "").build());
        receive(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message_id", "x3").addData("action", "ping").build());
        // the pushes are handled one after another, so once this one shows, the ones above are done
        receive(chatPush("x4", 72, "Right", "for me").addData("recipientid", "7").build());

        Notification n = await(() -> notifications.getNotification(null, 1));
        assertNotNull(n);
        assertEquals("Сообщение от Right", text(n, Notification.EXTRA_TITLE));
        assertEquals(1, AppNotificationManager.getBadgeCount());
        // an unknown push is still answered; a rejected one is not
        assertNotNull(await(() -> answeredIds().contains("x3") && answeredIds().contains("x4")));
        // This is checked once without waiting, because x4's receipt above shows the earlier
        // pushes were already handled.
        assertTrue(!answeredIds().contains("x1") && !answeredIds().contains("x2"));
    }

    @Test
    public void unreadSummaryPushShowsTheServerTextUntilEverythingIsRead() throws Exception {
        // The unread summary is keyed by the tag from UserMessagePush with id 0, separate from the
        // chat slot, which has no tag and id 1.
        String key = UserMessagePush.getUnreadMessagesKey();
        receive(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("message_id", "s1")
                .addData("notificationTagValue", key)
                .addData("notificationTitleValue", "3 new messages")
                .addData("notificationBodyValue", "From Ivan and Olga")
                .addData("own_url", "https://portal.example/messages")
                .build());
        Notification n = await(() -> notifications.getNotification(key, 0));
        assertNotNull(n);
        assertEquals("3 new messages", text(n, Notification.EXTRA_TITLE));
        assertEquals("From Ivan and Olga", text(n, Notification.EXTRA_TEXT));
        assertChannelExists(n);
        Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ContactsMainMenuActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://portal.example/messages", tap.getStringExtra("own_url"));

        // A later push with the same tag and everythingRead TRUE takes the summary away.
        receive(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("message_id", "s2")
                .addData("notificationTagValue", key)
                .addData("everythingRead", "TRUE")
                .build());
        assertNotNull(await(() -> notifications.getNotification(key, 0) == null));
    }

    @Test
    public void urlPushPostsNotificationThatOpensTheLink() throws Exception {
        receive(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("message_id", "u1")
                .addData("action", "notify")
                .addData("url_to", "https://portal.example/news/5")
                .addData("title", "News")
                .addData("message", "A new article")
                .addData("unique_notification_tag", "news5")
                .build());
        // A url push uses its unique_notification_tag as the tag with id 1, so each such
        // notification gets its own slot.
        Notification n = await(() -> notifications.getNotification("news5", 1));
        assertNotNull(n);
        assertEquals("News", text(n, Notification.EXTRA_TITLE));
        assertEquals("A new article", text(n, Notification.EXTRA_TEXT));
        assertChannelExists(n);
        Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotificationResponseActivity.class.getName(), tap.getComponent().getClassName());
        // The tap carries obj type 1013 and the url itself as npa_start_notification, for
        // NotificationResponseActivity to open.
        assertEquals(1013, tap.getIntExtra("npa_start_obj_type", -1));
        assertEquals("https://portal.example/news/5", tap.getStringExtra("npa_start_notification"));
    }

    @Test
    public void removeNotifyPushTakesTheUrlNotificationAway() throws Exception {
        receive(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("message_id", "n1")
                .addData("action", "notify")
                .addData("url_to", "https://portal.example/news/6")
                .addData("title", "News")
                .addData("message", "An article")
                .addData("unique_notification_tag", "news6")
                .build());
        assertNotNull(await(() -> notifications.getNotification("news6", 1)));

        // remove_notify names the same url and tag as the notification it removes.
        receive(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("message_id", "n2")
                .addData("action", "remove_notify")
                .addData("url_to", "https://portal.example/news/6")
                .addData("unique_notification_tag", "news6")
                .build());
        assertNotNull(await(() -> answeredIds().contains("n2")));
        // This is checked without waiting: by the time n2's receipt is queued, the notification is
        // expected to be gone.
        assertNull(notifications.getNotification("news6", 1));
    }

    @Test
    public void aForumMessagePushIsShownOnlyOnce() throws Exception {
        // The builder is reused. Each addData for message_id replaces the previous push's value,
        // while serid, numid and the forum ids stay the same.
        RemoteMessage.Builder forumPush = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("action", "notify")
                .addData("url_to", "https://portal.example/forum/77")
                .addData("title", "Forum")
                .addData("message", "A new post")
                .addData("unique_notification_tag", "forum77")
                .addData("serid", "5").addData("numid", "6")
                .addData("forum_cat_id", "9").addData("forum_el_id", "77");
        receive(forumPush.addData("message_id", "f1").build());
        assertNotNull(await(() -> notifications.getNotification("forum77", 1)));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // f2 repeats f1's serid 5, numid 6 and forum ids, so it must not be shown again, even
        // though f1's notification was cleared.
        receive(forumPush.addData("message_id", "f2").build());
        // f3 changes serid and tag, so it is a different message and is shown. Because pushes are
        // handled in order, its appearance means f2 was handled as well.
        receive(forumPush.addData("message_id", "f3").addData("serid", "8").addData("unique_notification_tag", "forum77b").build());
        assertNotNull(await(() -> notifications.getNotification("forum77b", 1)));
        assertNull(notifications.getNotification("forum77", 1));
        // Every push is answered, the suppressed duplicate included.
        assertNotNull(await(() -> answeredIds().containsAll(java.util.Arrays.asList("f1", "f2", "f3"))));
    }

    @Test
    public void silentHoursHoldTheNotificationBack() throws Exception {
        long now = System.currentTimeMillis();
        AppNotificationManager.getInstance().setSilentMode(true, now, now);   // same minute: silent all day
        receive(chatPush("q1", 95, "Ivan", "at night").build());
        // After the receipt arrives, a further 500 ms gives any late notification time to appear
        // before asserting there is none.
        assertNotNull(await(() -> answeredIds().contains("q1")));
        Thread.sleep(500);
        assertNull(notifications.getNotification(null, 1));
        // The held message still counts toward the badge.
        assertEquals(1, AppNotificationManager.getBadgeCount());

        AppNotificationManager.getInstance().setSilentMode(false, now, now);
        receive(chatPush("q2", 96, "Olga", "in the morning").build());
        // Once silent mode ends, the next push shows the several-users summary, so Ivan's held
        // message is counted together with Olga's.
        assertNotNull(await(() -> "Новые сообщения от пользователей".equals(text(notifications.getNotification(null, 1), Notification.EXTRA_TEXT))));
    }

    private WorkerParameters workerParameters(Data input) {
        // Parameters built by hand: a random id, the given input, no tags, run attempt count 1, an
        // executor that runs each task inline, and the manager's task executor.
        return new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(), new WorkerParameters.RuntimeExtras(),
                1, r -> r.run(), workManager.getWorkTaskExecutor(), null, null, null);
    }

    @Test
    public void tokenWorkersStopAfterALoginRejection() throws Exception {
        // a new token: the app queues its registration and the periodic update
        LauncherTest.startProviders();
        PushTokenTest.hostHandsInToken("tok-9");
        Robolectric.buildService(PushFcmListenerService.class).create().get().onNewToken("tok-9");
        // The main looper is idled on each poll so anything onNewToken posted there can run and
        // enqueue UpdateTokenWorker's unique work.
        assertNotNull(await(() -> {
            ShadowLooper.idleMainLooper();
            return !workManager.getWorkInfosForUniqueWork(UpdateTokenWorker.getWorkTag()).get().isEmpty();
        }));
        // With USER_AUTH_FAILED_BY_SERVER set, both workers below are expected to finish with
        // success without registering anything.
        DbHelper.params.putBoolean("USER_AUTH_FAILED_BY_SERVER", true);

        // The periodic worker reports success but leaves its own unique work cancelled, which the
        // next lines read.
        assertEquals(ListenableWorker.Result.success(), new UpdateTokenWorker(context, workerParameters(Data.EMPTY)).doWork());
        WorkInfo periodic = workManager.getWorkInfosForUniqueWork(UpdateTokenWorker.getWorkTag()).get().get(0);
        assertEquals(WorkInfo.State.CANCELLED, periodic.getState());
        // the registration queued before the rejection is dropped without asking the server
        WorkDatabase db = workManager.getWorkDatabase();
        // Takes the input of the registration queued by onNewToken, found by its unique name, so
        // that exact request is the one run.
        Data register = db.workSpecDao().getWorkSpec(db.workNameDao().getWorkSpecIdsWithName(ServerRequestTokenWorker.getRequestTag()).get(0)).input;
        assertEquals(ListenableWorker.Result.success(), new ServerRequestTokenWorker(context, workerParameters(register)).doWork());
        // No token is recorded as registered.
        assertEquals("", PushTokenHelper.getLastRegisteredToken());
    }

    @Test
    public void afterARebootTheRemindersAreArmedAgain() throws Exception {
        // Android starts the app's providers (Firebase among them) before it hands the app BOOT_COMPLETED
        LauncherTest.startProviders();
        SessionManager.getInstance().initUserArea(context);
        // One hour ahead, in seconds.
        long remind = System.currentTimeMillis() / 1000L + 3600;
        MarkManager.createMark(Catalog.getElement(5, 2), "after reboot", 0, (int) remind, null, "", false, null, null, null);
        // a reboot drops every alarm
        AlarmManager am = context.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(am).getScheduledAlarms())
            am.cancel(alarm.operation);

        // The receiver is expected to queue exactly one job, which is checked next. onHandleWork
        // is then called directly in place of the system.
        new DeviceBootCompletedReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // the system runs the queued boot job
        assertEquals(1, context.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        Robolectric.buildService(DeviceBootJobService.class).create().get().onHandleWork(new Intent());
        // The alarm must fall within 2000 ms of remind × 1000, which allows for the milliseconds
        // dropped when remind was rounded down to seconds.
        assertEquals(remind * 1000L, Shadows.shadowOf(am).getNextScheduledAlarm().triggerAtTime, 2000.0);
    }
}
