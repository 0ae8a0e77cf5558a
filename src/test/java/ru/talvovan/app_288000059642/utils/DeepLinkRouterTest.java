/*
 * Opens a GlobalSearchActivity under Robolectric and feeds links to DeepLinkRouter.openUrl and
 * LinkClickHandler.openUrl. Through the activity's shadow it checks which screen or outside intent
 * each link starts. The result codes of openUrl are checked as they come: 1 for the settings link,
 * 2 for portal object links and 4 for an outside site. Setup drains the intents the screen started
 * by itself, so started() sees only what a link opened. Teardown closes the screens before the
 * next test.
 */
package ru.talvovan.app_288000059642.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.talvovan.app_288000059642.ApplicationSettingsActivity;
import ru.talvovan.app_288000059642.GlobalSearchActivity;
import ru.talvovan.app_288000059642.LauncherTest;
import ru.talvovan.app_288000059642.OneElementActivity;
import ru.talvovan.app_288000059642.OtherUserActivity;
import ru.talvovan.app_288000059642.appinfo.MainSubscr;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkRouterTest {

    private GlobalSearchActivity activity;
    private ShadowActivity shadow;

    @After
    public void closeScreens() throws Exception {
        LauncherTest.closeScreens();
    }

    @Before
    public void openScreen() {
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
        MainSubscr.onUserChanged();
        activity = Robolectric.buildActivity(GlobalSearchActivity.class).setup().get();
        shadow = Shadows.shadowOf(activity);
        while (shadow.getNextStartedActivity() != null) ; // what the start itself opened
    }

    /**
     * Pops the next started intent, so each call consumes one; null means nothing more was
     * started.
     */
    private String started() {
        Intent intent = shadow.getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void linksOpenTheScreenTheyName() {
        assertEquals(1, DeepLinkRouter.openUrl("https://m.portal.example/settings", activity));
        assertEquals(ApplicationSettingsActivity.class.getName(), started());

        // The link the app builds for a user's info page (281... is a user, type 2, id 123)
        // opens the user screen.
        String userInfo = UrlRoutes.buildObjectUrl(Catalog.getElement(123, 2), "info");
        assertEquals("https://m.portal.example/281000000123/info", userInfo);
        assertEquals(2, DeepLinkRouter.openUrl(userInfo, activity));
        // peek leaves the intent queued, so started() below still sees this same intent.
        Intent intent = shadow.peekNextStartedActivity();
        // The extra holds type:id, here 2:123 for the user element built above.
        assertEquals("2:123", intent.getStringExtra("bundle_param_element"));
        assertEquals(OtherUserActivity.class.getName(), started());

        // 288... is a group (type 4, id 45); its feed opens in the element screen.
        assertEquals(2, DeepLinkRouter.openUrl("https://m.portal.example/288000000045/feed", activity));
        assertEquals(OneElementActivity.class.getName(), started());

        // A host outside the portal is handed to the system as ACTION_VIEW with the URL unchanged.
        assertEquals(4, DeepLinkRouter.openUrl("https://example.org/page", activity));
        intent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/page", intent.getDataString());
    }

    @Test
    public void aLinkWithAQueryOpensTheScreenItNames() {
        // The query string does not change the route; the path alone selects the element screen.
        assertEquals(2, DeepLinkRouter.openUrl("https://m.portal.example/288000000045/feed?from=push", activity));
        assertEquals(OneElementActivity.class.getName(), started());
    }

    @Test
    public void aClosedFeedOpensNothingAndSaysWhy() {
        // Stores group 46 with feed_enabled 0, so its feed is known to be closed before the link
        // is followed.
        DbHelper.execSql(SqlQueries.Elements.buildUpsert(46, 4, "G", "<feed_enabled>0</feed_enabled>", 1, 0, 1));
        // The router still returns 2, but it starts no screen and shows a toast instead.
        assertEquals(2, DeepLinkRouter.openUrl("https://m.portal.example/288000000046/feed", activity));
        assertNull(started());
        assertEquals("Канал не доступен", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatLinkClicksRouteByKind() {
        // A mailto link goes out as ACTION_SENDTO with the address intact.
        LinkClickHandler.openUrl("mailto:a@example.org", activity, null, -1, -1, false);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:a@example.org", intent.getDataString());

        LinkClickHandler.openUrl("https://m.portal.example/settings", activity, null, -1, -1, false);
        assertEquals(ApplicationSettingsActivity.class.getName(), started());

        LinkClickHandler.openUrl("example.org/x", activity, null, -1, -1, false);
        intent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/x", intent.getDataString());
    }
}
