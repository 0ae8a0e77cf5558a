/*
 * Tests the technical-info screen: sending a log report and a screenshot report to a portal,
 * splitting the warnings log once it is taken for sending, clearing saved settings, and the
 * code-protected font test with its update button. Every test begins from
 * LauncherTest.freshProcess. The tests that need a portal create one in the field, and tearDown
 * stops it and removes the logs-host route. Work the screens hand off is finished by idling the
 * main looper, or the background handler's looper for log writes. Network results are polled with
 * a ten-second deadline.
 */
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
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.stub.PortalServer;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BackgroundHandler;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.StorageUtils;
import ru.talvovan.app_288000059642.utils.UpdateTask;

@RunWith(RobolectricTestRunner.class)
public class TechInfoTest {
    /** The host of the app's default logs URL (TalvovanUrls.getLogsUrl). */
    private static final String LOGS_HOST = "adm.registry.example";

    /**
     * Only set by the tests that need a portal; it is null in every other test, which is why
     * tearDown checks for null.
     */
    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        LauncherTest.freshProcess();
    }

    @After
    public void tearDown() {
        if (portal != null) {
            // The route is removed before the server stops, so the logs host does not keep
            // pointing at a closed port.
            PortalServer.unroute(LOGS_HOST);
            portal.stop();
        }
    }

    private static TechInfoActivity start() {
        return Robolectric.buildActivity(TechInfoActivity.class).setup().get();
    }

    @Test
    public void sendLogsUploadsReportWithUserText() throws Exception {
        portal = new PortalServer();
        portal.start();
        // Sends requests for the logs host to this portal, where each upload appears in
        // userLogs().
        portal.route(LOGS_HOST);
        TechInfoActivity tech = start();

        tech.findViewById(R.id.activityTechInfoSendLog).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.sendReportDialogEditText)).setText("menu froze");
        // the buttons sit in the dialog's middle part, on its background
        assertNotNull(dialog.findViewById(R.id.sendReportDialogMiddlePart).findViewById(R.id.sendReportDialogBtnOk));
        dialog.findViewById(R.id.sendReportDialogBtnOk).performClick();

        // The report is multipart: the asserts check for a caller field, the origin marker, the
        // typed text and a zip part. A plain log report must carry no screenshot.
        String request = sent(1);
        assertTrue(request, request.contains("name=\"caller\""));
        assertTrue(request, request.contains("user_report>origin=tech_info_activity"));
        assertTrue(request, request.contains("menu froze"));
        assertTrue(request, request.contains("application/zip"));
        assertFalse(request, request.contains("screen.png"));

        // the screenshot's report carries a picture of the screen
        tech.findViewById(R.id.activityTechInfoSendScreenshot).performClick();
        // The second report goes through the same dialog; only the screenshot button adds
        // screen.png.
        ShadowDialog.getLatestDialog().findViewById(R.id.sendReportDialogBtnOk).performClick();
        assertTrue(sent(2).contains("screen.png"));
    }

    /** Waits for the n-th report the portal takes, and the toast: that report. */
    private String sent(int n) throws InterruptedException {
        // Polls every 20 ms for up to 10 s, idling the main looper so the success toast posted
        // there can appear. The loop ends only when at least n reports have arrived and the latest
        // toast is the success text.
        long end = System.currentTimeMillis() + 10000;
        while (portal.userLogs().size() < n || !"Отчет отправлен".equals(ShadowToast.getTextOfLatestToast())) {
            assertTrue("send timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly n reports are required, so an extra upload from the same tap fails the test.
        assertEquals(n, portal.userLogs().size());
        return portal.userLogs().get(n - 1);
    }

    @Test
    public void warningsAfterTheLogIsTakenForSendingGoToANewLiveLog() throws Exception {
        // a new process has no log file open yet
        Field handlers = AppLogger.class.getDeclaredField("fileHandlers");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(null)).clear();
        // Log writes run on the background handler's looper, so that looper is idled after each
        // write instead of the main one.
        Looper worker = BackgroundHandler.getHandler().getLooper();
        AppLogger.writeWarningsLog("before the send");
        shadowOf(worker).idle();
        // One warnings log is listed after the first write, and the next write must then show up
        // in the live file under cache/logs.
        assertEquals(1, AppLogger.getWarningsLogs().size());

        AppLogger.writeWarningsLog("after the send");
        shadowOf(worker).idle();
        File live = new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "logs"), "warnings_log.txt");
        assertTrue(live.exists());
        assertTrue(new String(Files.readAllBytes(live.toPath()), StandardCharsets.UTF_8).contains("after the send"));
    }

    @Test
    public void clearIniForgetsSavedPassword() {
        // Stores a saved password so the clear can be seen to remove it.
        PrefsCache.putString("last_logged_user", "spwd", "sess-pw-9", false);
        TechInfoActivity tech = start();

        tech.findViewById(R.id.activityTechInfoClearIni).performClick();
        // Confirms the dialog through its view with id 2; the toast that follows shows the clear
        // ran.
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ini очищен", ShadowToast.getTextOfLatestToast());
        // Drops the cached preferences so the saved password is read again after the clear rather
        // than served from the cache.
        PrefsCache.clearCache();
        assertEquals("", NClient.getSavedPassword());
    }

    @Test
    public void fontTestNeedsTheCode() {
        TechInfoActivity tech = start();
        View fontTest = tech.findViewById(R.id.activityTechInfoFontTest);
        // The font-test button starts hidden but still reacts to a click, which is how the code
        // dialog is reached here.
        assertEquals(View.GONE, fontTest.getVisibility());

        fontTest.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // the error line sits in the error part, which shows only after a wrong code
        assertFalse(dialog.findViewById(R.id.checkPwdDialogErrorCaption).isShown());
        EditText code = dialog.findViewById(R.id.checkPwdDialogPwdEdit);
        code.setText("wrong");
        dialog.findViewById(R.id.checkPwdDialogBtnOk).performClick();
        // A wrong code keeps the dialog open, shows the error part and starts no activity.
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.checkPwdDialogErrorLayout).getVisibility());
        assertNull(shadowOf(tech).getNextStartedActivity());

        // The accepted code is the brand name from GroupSeeder followed by a fixed suffix.
        code.setText(GroupSeeder.getBrandName() + "304");
        dialog.findViewById(R.id.checkPwdDialogBtnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(tech).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(FontTestActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void fontTestUpdateButtonFetchesTheNewVersion() throws Exception {
        portal = new PortalServer();
        portal.start();
        // The portal serves these bytes at /files/app.apk, the URL written into the version
        // element below.
        portal.uploads().put("app.apk", "new build".getBytes(StandardCharsets.UTF_8));
        // the settings element of this build's version names a newer one and where it is
        ContentValues version = new ContentValues();
        // The element is keyed by this build's version key and names a build number one above the
        // current one, so the update button appears.
        version.put("EL_ID", 900002);
        version.put("EL_CAT_ID", 7);
        version.put("EL_NAME", UpdateTask.getVersionKey());
        version.put("EL_CONTENT", "<RVS_SETTINGS_TYPE>" + UpdateTask.getVersionKey() + "</RVS_SETTINGS_TYPE><now_ver>"
                + (UpdateTask.getBuildNumber() + 1) + "</now_ver><url>http://127.0.0.1:" + portal.getPort() + "/files/app.apk</url>");
        version.put("EL_DATE", 1);
        version.put("EL_STATE", 0);
        // Insert-or-replace, so a row left with the same EL_ID does not make the insert fail.
        DbHelper.insertReplaceToDb("ELEMENTS", null, version);
        // room for the download and its install
        ShadowStatFs.registerStats(StorageUtils.getCacheDir(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);

        FontTestActivity fonts = Robolectric.buildActivity(FontTestActivity.class).setup().get();
        assertEquals(View.VISIBLE, fonts.findViewById(R.id.activityFontTestUpdateLayout).getVisibility());
        fonts.findViewById(R.id.activityFontTestUpdate).performClick();
        // the tap downloads the new version
        File[] apks = {};
        long end = System.currentTimeMillis() + 10000;
        // Waits until an .apk file exists in the cache directory and the update task has finished,
        // so the file is complete before it is read.
        while (apks.length == 0 || UpdateTask.isUpdating()) {
            assertTrue("no update fetched", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            apks = StorageUtils.getCacheDir().listFiles((dir, name) -> name.endsWith(".apk"));
        }
        assertEquals("new build", new String(Files.readAllBytes(apks[0].toPath()), StandardCharsets.UTF_8));
        // and handed to the system to install
        Intent install = shadowOf(fonts).getNextStartedActivity();
        assertNotNull(install);
        assertTrue(install.getDataString(), install.getDataString().endsWith("/" + apks[0].getName()));
    }
}
