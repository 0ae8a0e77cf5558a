/*
 * Robolectric tests of the About screen, checking the version text, the tech info link and the
 * Google Play upgrade offer. The offer depends on the version code published in the remote config.
 * Each test starts with a fresh process, and tearDown reloads the custom info and publishes null
 * for the brand, so brand settings and remote versions don't carry over.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talvovan.app_288000059642.database.GroupSeeder;

@RunWith(RobolectricTestRunner.class)
public class AboutApplicationTest {

    @Before
    public void setUp() throws Exception {
        LauncherTest.freshProcess();
    }

    @After
    public void tearDown() {
        GroupSeeder.loadCustomInfo(RuntimeEnvironment.getApplication());
        FirebaseRemoteConfig.publish(GroupSeeder.getBrandName(), null);
    }

    /** The version code the project publishes in its remote config for this app. */
    private static void remoteVersion(String versionCode) {
        // The version code is sent as a JSON string value.
        FirebaseRemoteConfig.publish(GroupSeeder.getBrandName(), "{\"versionCode\":\"" + versionCode + "\"}");
    }

    /** Opens the About screen; it fetches the remote config and checks again when that arrives. */
    private static AboutApplicationActivity openAbout() {
        AboutApplicationActivity about = Robolectric.buildActivity(AboutApplicationActivity.class).setup().get();
        // Runs the pending main looper work, so the remote config result is handled before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        return about;
    }

    @Test
    public void aboutScreenShowsVersionAndOpensTechInfo() {
        // The looper is not idled here, so the checks see the screen as setup left it.
        AboutApplicationActivity about = Robolectric.buildActivity(AboutApplicationActivity.class).setup().get();

        TextView version = about.findViewById(R.id.aboutAppInfoVersion);
        assertEquals(GroupSeeder.buildHostName(), version.getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.aboutAppInfoName)).getText().length() > 0);

        about.findViewById(R.id.aboutAppInfoTechText).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(TechInfoActivity.class.getName(), next.getComponent().getClassName());
        // the default build offers no upgrade
        assertEquals(View.GONE, about.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.aboutAppInfoUpgradeLayout).getVisibility());
    }

    @Test
    public void newerRemoteVersionOffersGooglePlay() throws Exception {
        // Switches to a build with a brand before any remote version is published.
        LauncherTest.loadBuild("gs_brand", "test");
        remoteVersion("304");
        // Code 304 shows no offer, while 305 shows it.
        assertEquals(View.GONE, openAbout().findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout).getVisibility());

        remoteVersion("305");
        AboutApplicationActivity about = openAbout();
        assertEquals(View.VISIBLE, about.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout).getVisibility());

        about.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketText).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertNotNull(store);
        // The offer opens a VIEW intent that is limited to the Play Store package and whose link
        // ends with this app's package id.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(store.getDataString().endsWith("id=" + about.getPackageName()));
    }
}
