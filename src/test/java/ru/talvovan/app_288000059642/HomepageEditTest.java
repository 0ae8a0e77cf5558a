/*
 * Drives the admin start-page editor through back presses to check its validation. Each missing
 * field keeps the screen open with a toast. A complete form brings up a save prompt, and its
 * accept button sends the page to the stub portal. Setup resets process state, signs in and points
 * the edit URL setting at the portal, all before the activity is built. The final assertions read
 * back what the portal stored under this user's id.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.stub.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class HomepageEditTest {
    /**
     * The stub portal for this test; tearDown stops it when set, so a failing assertion does not
     * leave its server running.
     */
    private PortalServer portal;

    @After
    public void tearDown() {
        if (portal != null) {
            portal.stop();
        }
    }

    @Test
    public void homepageSettingsAreCheckedBeforeLeaving() throws Exception {
        LauncherTest.freshProcess();
        ContactsTest.signedIn();
        portal = new PortalServer();
        portal.start();
        CommunitiesTest.portalUrls(portal, "url_for_change_homepage", "/com/application/");
        // The screen is built only after the URL setting points at the stub portal.
        ActivityEditAdminStartpage activity = Robolectric.buildActivity(ActivityEditAdminStartpage.class).setup().get();

        // an own start page needs its URL
        ((CheckBox) activity.findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox)).setChecked(true);
        // With an own start page checked and the URL type chosen but its field empty, back must
        // fail validation.
        activity.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton).performClick();
        activity.onBackPressed();
        // Toasts go through the main looper, so it is drained before the latest toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Введите URL домашней страницы", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ((EditText) activity.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit)).setText("https://home.example/");

        // a link needs both its caption and its address; an empty row is left alone
        activity.findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup links = activity.findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
        // One tap leaves two rows, so index 1 is the row just added; the other stays empty and is
        // expected to pass validation.
        assertEquals(2, links.getChildCount());
        ((EditText) links.getChildAt(1).findViewById(R.id.startpageEditUrlUrlCaptionEdit)).setText("Shop");
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // A caption without its address fails, and the screen again stays open.
        assertEquals("Введите значение ссылки", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) links.getChildAt(1).findViewById(R.id.startpageEditUrlUrlValueEdit)).setText("https://shop.example/");
        ((EditText) activity.findViewById(R.id.activityEditAdminStartpageEditPageNameEdit)).setText("Our home");
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // With every field valid the screen still stays open, because back now asks whether to
        // save.
        assertFalse(activity.isFinishing());

        // asked whether to save, the admin saves: the page goes to the portal, which keeps it
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        // The save completes asynchronously, so the test polls until the screen finishes instead
        // of asserting at once.
        CommunitiesTest.waitFor(activity::isFinishing);
        // The portal keeps pages keyed by NClient.getRvsId() as a string.
        Map<String, String> page = portal.homepage(String.valueOf(NClient.getRvsId()));
        // Stored values are trimmed before comparing, so whitespace around them does not matter.
        assertEquals("Our home", page.get("title").trim());
        assertEquals("url", page.get("home_type").trim());
        assertEquals("https://home.example/", page.get("home").trim());
        // Links are stored as JSON with slashes escaped as \/, so the pair is searched for as that
        // exact text; the whole field is the failure message.
        assertTrue(page.get("urls"), page.get("urls").contains("{\"caption\":\"Shop\",\"url\":\"https:\\/\\/shop.example\\/\"}"));
    }
}
