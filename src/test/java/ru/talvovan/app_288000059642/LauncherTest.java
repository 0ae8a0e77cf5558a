/*
 * Tests app start as a user sees it and supplies process-reset helpers that other tests call.
 * freshProcess clears the statics, stores, bus handlers and queued jobs that Robolectric carries
 * between tests, and every test here runs it first. startApp builds the launcher activity, follows
 * any restart it asks for and waits for the public-content fetch to end. Branded tests set a build
 * string naming a root key and point the URL settings at the stub portal before startApp. What the
 * portal serves for that key then decides between a sign-in dialog and public tabs. tearDown
 * restores the real build strings and stops the portal.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import ru.talvovan.app_288000059642.adapters.ForumMsgItem;
import ru.talvovan.app_288000059642.appinfo.MainSubscr;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.stub.PortalServer;
import ru.talvovan.app_288000059642.utils.CredentialsDialog;
import ru.talvovan.app_288000059642.utils.DedupExecutor;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.HomepageManager;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.UnauthorizedContent;
import ru.talvovan.app_288000059642.utils.UserCatalogUtils;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Set only by brandedBuildWithPortal; tearDown stops it when present.
     */
    private PortalServer portal;

    /** Robolectric keeps static state and the database between tests: start as a new install would. */
    public static void freshProcess() throws Exception {
        // Jobs are ended first, since one still running could touch the statics and database reset
        // after it.
        endJobs();
        DbHelper.resetInstance();
        HomepageManager.homepageJson = null;
        SessionManager.restartSession();
        // a new process has no receivers yet: the next session makes and registers its one set
        for (String store : new String[]{"dataStore", "cacheStore", "prefsStore"})
            setStatic(SessionManager.class, store, null);
        // MainSubscr's handlers list is private, so it is read by reflection from the singleton
        // and emptied.
        Field receivers = MainSubscr.class.getDeclaredField("handlers");
        receivers.setAccessible(true);
        ((List<?>) receivers.get(MainSubscr.getInstance())).clear();
        SessionManager.serverFlag = false;
        PrefsCache.clearCache();
        // UnauthorizedContent's fields are put back to their start values before reset() runs on
        // them.
        setStatic(UnauthorizedContent.class, "unavailable", false);
        setStatic(UnauthorizedContent.class, "minitelContent", null);
        setStatic(UnauthorizedContent.class, "lastFetchTime", 0L);
        setStatic(UnauthorizedContent.class, "loading", false);
        setStatic(UnauthorizedContent.class, "fetchTask", null);
        UnauthorizedContent.reset();
        // a new process has loaded no directory structure yet
        UserCatalogUtils.structure = null;
        // A new NClient replaces the singleton, so no session or client state of the earlier test
        // is kept.
        setStatic(NClient.class, "instance", new NClient("main instance"));
        // the marks' stores that MarkManager read from the earlier test's database
        for (String store : new String[]{"settingsStore", "favoritesStore", "marksStore"})
            setStatic(MarkManager.class, store, null);
        // the screens of earlier tests, never destroyed, would still get the app's events
        Field handlers = EventBus.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(null)).clear();
        // Any credentials dialog an earlier test left open is dismissed.
        CredentialsDialog.dismissDialog();
        // Work posted by these resets runs now rather than inside the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new process runs none of the old one's jobs: those queued are dropped, and those in hand end before its statics are reset. */
    private static void endJobs() throws Exception {
        // The private static job list is read by reflection and cleared under its own lock, the
        // one the job thread synchronizes on.
        Field queued = WakeLockJobQueue.class.getDeclaredField("taskQueue");
        queued.setAccessible(true);
        List<?> jobs = (List<?>) queued.get(null);
        // Gives old jobs up to 10 s to finish; each round clears both queues again so nothing new
        // starts meanwhile.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            synchronized (jobs) {
                jobs.clear();
            }
            DedupExecutor.getInstance().getQueue().clear();
            // the job thread is idle when it waits in its own loop, with no job's frame above it
            StackTraceElement[] at = WakeLockJobQueue.getInstance() == null ? new StackTraceElement[0] : WakeLockJobQueue.getInstance().getStackTrace();
            // Leading frames in Object, such as a wait, are skipped, so the first frame left is
            // the code that called the wait.
            int frame = 0;
            while (frame < at.length && at[frame].getClassName().equals(Object.class.getName()))
                frame++;
            // Idle means that frame is WakeLockJobQueue's own method ending in "run", not a job
            // called from it, and the executor has no active task.
            if ((at.length == 0 || at[frame].getClassName().equals(WakeLockJobQueue.class.getName()) && at[frame].getMethodName().endsWith("run"))
                    && DedupExecutor.getInstance().getActiveCount() == 0)
                return;
            assertTrue("the old process's jobs did not end", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Main-looper work is run each round so that jobs which pass through the main thread
            // can finish.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Destroys the screens still on the app's event bus, so that no job that ends after the test posts to them. */
    public static void closeScreens() throws Exception {
        // The bus's keys are Handlers whose private mCallback is the registered object; those that
        // are Activities are screens and get destroyed. The keys are copied to an array first,
        // since destroying a screen can change the map.
        Field handlers = EventBus.class.getDeclaredField("handlers"), callback = Handler.class.getDeclaredField("mCallback");
        handlers.setAccessible(true);
        callback.setAccessible(true);
        for (Object handler : ((Map<?, ?>) handlers.get(null)).keySet().toArray())
            if (callback.get(handler) instanceof Activity)
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy((Activity) callback.get(handler));
    }

    /**
     * Sets a private static field by reflection; the value must fit the field's type, for example
     * 0L for a long.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Android creates the manifest's content providers when the process starts, Robolectric does not:
     * this starts Firebase (FirebaseApp with the app's options) and WorkManager, as they would. Once per
     * test JVM: both keep the first start.
     */
    public static void startProviders() {
        // the app's own process is named after its package, as Android names it: WorkManager runs work only there
        Application app = RuntimeEnvironment.getApplication();
        // Both the app's info and Robolectric's shadow are set, so either lookup of the process
        // name gives the package name.
        app.getApplicationInfo().processName = app.getPackageName();
        ShadowApplication.setProcessName(app.getPackageName());
        // The authorities used here must equal those in the manifest for the providers to start as
        // they would on a device.
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "ru.talvovan.app_288000059642.firebaseinitprovider");
        Robolectric.setupContentProvider(InitializationProvider.class,
                "ru.talvovan.app_288000059642.androidx-startup");
    }

    /** GroupSeeder reads the build's gs_* strings at app start; this gives it those of another build. */
    static void loadBuild(String name, String value) {
        Context app = RuntimeEnvironment.getApplication();
        // getIdentifier gives 0 for an unknown name, and then no string is replaced.
        int id = app.getResources().getIdentifier(name, "string", app.getPackageName());
        // Built on the app's own assets, metrics and configuration, so every other string still
        // comes from the real resources. Only getString(int) is overridden, so a lookup made
        // another way sees the real value.
        Resources build = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public String getString(int resId) {
                return resId == id ? value : super.getString(resId);
            }
        };
        // GroupSeeder reads through this wrapper; tearDown passes the real application to undo it.
        GroupSeeder.loadCustomInfo(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return build;
            }
        });
    }

    /** Starts the launcher screen; when it reboots, starts the screen it asked for, as Android would. */
    static ContactsMainMenuActivity startApp() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<ContactsMainMenuActivity> controller = start(intent);
        // A launcher that finishes at once has asked for a restart. Its next started intent is
        // built fresh once the old controller is torn down, and more than 3 such rounds fail as a
        // loop.
        for (int reboots = 0; controller.get().isFinishing(); reboots++) {
            assertTrue("reboot loop", reboots < 3);
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            assertNotNull(next);
            controller.pause().stop().destroy();
            controller = start(next);
        }
        return controller.get();
    }

    private static ActivityController<ContactsMainMenuActivity> start(Intent intent) throws Exception {
        // setup() runs the activity through create, start and resume.
        ActivityController<ContactsMainMenuActivity> controller = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup();
        // the public content is fetched on a thread of its own
        long end = System.currentTimeMillis() + 10000;
        do {
            assertTrue("fetch timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (UnauthorizedContent.isFetching());
        return controller;
    }

    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    @After
    public void tearDown() {
        GroupSeeder.loadCustomInfo(RuntimeEnvironment.getApplication());
        // The database outlives tests, so the element with CommunitiesTest.SETTINGS_ID in catalog
        // 7 is deleted to keep a row written here out of the next test.
        DbHelper.deleteFromDb("ELEMENTS", "EL_ID = ? AND EL_CAT_ID = ?", new String[]{String.valueOf(CommunitiesTest.SETTINGS_ID), "7"});
        if (portal != null) {
            portal.stop();
        }
    }

    /**
     * The latest dialog is taken as the sign-in one only if it shows both the login and password
     * fields while the screen stays open.
     */
    private static void assertSignInDialogShown(ContactsMainMenuActivity activity) {
        assertFalse(activity.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.webdavEnterCredentialsLoginText));
        assertNotNull(dialog.findViewById(R.id.webdavEnterCredentialsPasswordText));
    }

    /** A build that names a root key (gs_brand_title) whose public content the portal stand-in serves. */
    private void brandedBuildWithPortal() throws Exception {
        portal = new PortalServer();
        portal.start();
        // Points the public-content and feed URL settings at the stub portal.
        CommunitiesTest.portalUrls(portal, "talvovan_url_for_get_unauthorized_content", "/apps/get-default-content?minitel=__CONTENT_MINITEL__",
                "talvovan_url_for_get_feed_messages", "/__FEED_MINITEL__/get-feed");
        // "1-500" is the root key that the portal entries added by each test are registered under.
        loadBuild("gs_brand_title", "1-500");
    }

    @Test
    public void freshStartShowsSignInDialog() throws Exception {
        assertSignInDialogShown(startApp());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Idling lets the dialog lay out, so the button sizes below are measured.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.webdavEnterCredentialsBtnOk, R.id.webdavEnterCredentialsBtnCancel}) {
            View button = dialog.findViewById(id);
            // Each button must be shown with a nonzero width and height, that is, laid out on
            // screen.
            assertTrue(button.isShown());
            assertTrue(button.getWidth() > 0 && button.getHeight() > 0);
        }
        TextView caption = dialog.findViewById(R.id.webdavEnterCredentialsDialogCaptionText);
        assertFalse(caption.getText().toString().isEmpty());
    }

    @Test
    public void brandedStartShowsPublicContentAndHomePageWithoutSignIn() throws Exception {
        brandedBuildWithPortal();
        portal.addPublicService("1-500", "1-9", "Weather");
        portal.addPublicHomepage("1-500", "Расписание", "https://city.example/timetable");

        ContactsMainMenuActivity activity = startApp();

        assertFalse(activity.isFinishing());
        // No dialog at all: public content makes sign-in unneeded.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(UnauthorizedContent.hasServices());
        assertTrue(activity.userInterfaceStarted);
        // the build's public home page is its tab
        assertNotNull(ContactsTest.tab(activity, TalvovanHomepageFragment.class));
        assertEquals("https://city.example/timetable", UnauthorizedContent.getHomepage().getLinks().get(0).url);
    }

    @Test
    public void backFromAPublicTabReturnsOnceAndThenLeaves() throws Exception {
        brandedBuildWithPortal();
        portal.addPublicService("1-500", "1-9", "Weather");
        portal.addPublicHomepage("1-500", "Расписание", "https://city.example/timetable");

        ContactsMainMenuActivity activity = startApp();
        activity.selectTab("services_fragment_code", null, false, true, "test");
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // A single back returns to the start page tab.
        assertEquals("startpage_fragment_code", activity.currentTabCode());
        // the tab left by back is not history: the next back leaves the screen
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPublicChannelOpensWithoutSignInAndShowsItsPosts() throws Exception {
        brandedBuildWithPortal();
        // The channel's id is built from catalog 4 and element 42; the same id is used to list it
        // and to file its post.
        String channel = Element.buildTalvovanId(4, 42);
        portal.addPublicChannel("1-500", channel, "City news");
        portal.addPost(channel, "7", "Fair", "The fair opens on Sunday");

        ContactsMainMenuActivity activity = startApp();
        activity.selectTab("forums_fragment_code", null, false, true, "test");
        shadowOf(Looper.getMainLooper()).idle();
        // The forums tab lists exactly the one public channel, by its name.
        assertEquals("[City news]", ForumsTest.rows(ContactsTest.tab(activity, ForumsFragment.class)).toString());
        ListView forums = ContactsTest.tab(activity, ForumsFragment.class).getView().findViewById(R.id.forumsListView);
        forums.getChildAt(0).findViewById(R.id.forumsListItemTitle).performClick();
        // The click only records the intent; the channel screen is built from it here, since
        // Robolectric does not start activities itself.
        OneElementActivity screen = Robolectric.buildActivity(OneElementActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView posts = ContactsTest.tab(screen, ForumFragment.class).getView().findViewById(R.id.forumMessagesList);
        CommunitiesTest.waitFor(() -> posts.getAdapter().getCount() > 0);
        assertEquals("City news", ((TextView) screen.findViewById(R.id.AppBarUserName)).getText().toString());

        // The first post's view is taken straight from the adapter, so its text is read without a
        // layout pass.
        View post = posts.getAdapter().getView(0, null, posts);
        assertTrue(((TextView) post.findViewById(R.id.oneForumMsgStandardContentTextView)).getText().toString().contains("The fair opens on Sunday"));
    }

    @Test
    public void aPublicChannelWhosePostsCannotBeFetchedSaysSo() throws Exception {
        brandedBuildWithPortal();
        portal.addPublicChannel("1-500", Element.buildTalvovanId(4, 42), "City news");

        ContactsMainMenuActivity activity = startApp();
        // the channel's posts are asked where the portal serves nothing
        CommunitiesTest.portalUrls(portal, "talvovan_url_for_get_unauthorized_content", "/apps/get-default-content?minitel=__CONTENT_MINITEL__",
                "talvovan_url_for_get_feed_messages", "/__FEED_MINITEL__/gone");
        activity.selectTab("forums_fragment_code", null, false, true, "test");
        shadowOf(Looper.getMainLooper()).idle();
        ListView forums = ContactsTest.tab(activity, ForumsFragment.class).getView().findViewById(R.id.forumsListView);
        forums.getChildAt(0).findViewById(R.id.forumsListItemTitle).performClick();
        Robolectric.buildActivity(OneElementActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        CommunitiesTest.waitFor(() -> "Ошибка выполнения запроса на сервер".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scrollingUpAPublicChannelLoadsItsOlderPosts() throws Exception {
        brandedBuildWithPortal();
        String channel = Element.buildTalvovanId(4, 42);
        portal.addPublicChannel("1-500", channel, "City news");
        // 45 posts in one channel, numbered 1 to 45 in the order they were added.
        for (int i = 1; i <= 45; i++)
            portal.addPost(channel, "7", "", "post " + i);

        ContactsMainMenuActivity activity = startApp();
        ListView posts = ContactsTest.tab(ForumPostTest.openForumScreen(activity), ForumFragment.class).getView()
                .findViewById(R.id.forumMessagesList);
        CommunitiesTest.waitFor(() -> posts.getAdapter().getCount() > 0);

        // the latest 20 come first; at the top of the list the 10 before them follow
        posts.setSelection(0);
        // The first page of 20 (posts 26 to 45) plus 10 older ones gives 30, so the top post is 45
        // - 30 + 1 = 16.
        CommunitiesTest.waitFor(() -> posts.getAdapter().getCount() == 30);
        assertEquals("post 16", ((ForumMsgItem) posts.getAdapter().getItem(0)).bodyText);
        // posted in one second with those asked before, the next older ones follow to the first
        posts.setSelection(0);
        // The remaining 15 follow, for 45 in all, with post 1 at the top.
        CommunitiesTest.waitFor(() -> posts.getAdapter().getCount() == 45);
        assertEquals("post 1", ((ForumMsgItem) posts.getAdapter().getItem(0)).bodyText);
    }

    @Test
    public void brandedStartWithNothingPublicShowsSignInDialog() throws Exception {
        brandedBuildWithPortal();

        // The portal serves nothing for the key, so start falls back to the sign-in dialog.
        assertSignInDialogShown(startApp());
    }
}
