package ru.talvovan.app_288000059642.utils;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import ru.talvovan.app_288000059642.ApplicationSettingsActivity;
import ru.talvovan.app_288000059642.GlobalSearchActivity;
import ru.talvovan.app_288000059642.appinfo.MainSubscr;
import ru.talvovan.app_288000059642.network.SessionManager;
import org.robolectric.RuntimeEnvironment;
import ru.talvovan.app_288000059642.OtherUserActivity;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkRouterTest {

    @Test
    public void linksOpenTheScreenTheyName() {
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
        MainSubscr.onUserChanged();
        GlobalSearchActivity activity = Robolectric.buildActivity(GlobalSearchActivity.class).setup().get();
        System.out.println("finishing2=" + activity.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(activity);
        while (shadow.getNextStartedActivity() != null) ; // what the start itself opened
        org.robolectric.shadows.ShadowLog.stream = System.out;

        assertEquals(1, DeepLinkRouter.openUrl("https://m.portal.example/settings", activity));
        Intent started = shadow.getNextStartedActivity();
        System.out.println(started);
        assertEquals(ApplicationSettingsActivity.class.getName(), started.getComponent().getClassName());

        // 281... is a user id (type 2, id 123): its info page opens in the user screen.
        assertEquals(2, DeepLinkRouter.openUrl("https://m.portal.example/281000000123/info", activity));
        started = shadow.getNextStartedActivity();
        System.out.println(started + " " + started.getExtras());
        assertEquals(OtherUserActivity.class.getName(), started.getComponent().getClassName());

        assertEquals(4, DeepLinkRouter.openUrl("https://example.org/page", activity));
        started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/page", started.getDataString());
    }
}
