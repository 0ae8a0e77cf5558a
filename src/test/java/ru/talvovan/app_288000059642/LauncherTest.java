package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.stub.PortalServer;
import ru.talvovan.app_288000059642.utils.CredentialsDialog;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.HomepageManager;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.UnauthorizedContent;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private static final int SETTINGS_ID = 990001;

    private PortalServer portal;

    /** Robolectric keeps static state and the database between tests: start as a new install would. */
    static void freshProcess() throws Exception {
        DbHelper.resetInstance();
        HomepageManager.homepageJson = null;
        SessionManager.restartSession();
        SessionManager.serverFlag = false;
        PrefsCache.clearCache();
        setStatic(UnauthorizedContent.class, "unavailable", false);
        setStatic(UnauthorizedContent.class, "minitelContent", null);
        setStatic(UnauthorizedContent.class, "lastFetchTime", 0L);
        setStatic(UnauthorizedContent.class, "loading", false);
        setStatic(UnauthorizedContent.class, "fetchTask", null);
        UnauthorizedContent.reset();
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
    static ContactsMainMenuActivity startApp() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<ContactsMainMenuActivity> controller = start(intent);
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
        GroupSeeder.configFlag = false;
        GroupSeeder.brandTitle = "";
        DbHelper.deleteFromDb("ELEMENTS", "EL_ID = ? AND EL_CAT_ID = ?", new String[]{String.valueOf(SETTINGS_ID), "7"});
        if (portal != null) {
            portal.stop();
        }
    }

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
        ContentValues setting = new ContentValues();
        setting.put("EL_ID", SETTINGS_ID);
        setting.put("EL_CAT_ID", 7);
        setting.put("EL_NAME", "REALTY_URLS");
        setting.put("EL_CONTENT", "<RVS_SETTINGS_TYPE>REALTY_URLS</RVS_SETTINGS_TYPE><talvovan_url_for_get_unauthorized_content>http://127.0.0.1:"
                + portal.getPort() + "/apps/get-default-content?minitel=__CONTENT_MINITEL__</talvovan_url_for_get_unauthorized_content>");
        setting.put("EL_DATE", 1);
        setting.put("EL_STATE", 0);
        assertTrue(DbHelper.insertReplaceToDb("ELEMENTS", null, setting) > 0);
        GroupSeeder.brandTitle = "1-500";
        GroupSeeder.configFlag = true;
    }

    @Test
    public void freshStartShowsSignInDialog() throws Exception {
        assertSignInDialogShown(startApp());
    }

    @Test
    public void brandedStartShowsPublicContentWithoutSignIn() throws Exception {
        brandedBuildWithPortal();
        portal.addPublicService("1-500", "1-9", "Weather");

        ContactsMainMenuActivity activity = startApp();

        assertFalse(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(UnauthorizedContent.hasServices());
        assertTrue(activity.userInterfaceStarted);
    }

    @Test
    public void brandedStartListsPublicChannelsInTheForumsTab() throws Exception {
        brandedBuildWithPortal();
        portal.addPublicChannel("1-500", Element.buildTalvovanId(4, 42), "City news");

        ContactsMainMenuActivity activity = startApp();
        activity.selectTab("forums_fragment_code", null, false, true, "test");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[City news]", ForumsTest.rows(ContactsTest.tab(activity, ForumsFragment.class)).toString());
    }

    @Test
    public void brandedStartWithNothingPublicShowsSignInDialog() throws Exception {
        brandedBuildWithPortal();

        assertSignInDialogShown(startApp());
    }
}
