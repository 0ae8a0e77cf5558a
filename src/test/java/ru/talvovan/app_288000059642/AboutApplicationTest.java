package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;

import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.utils.RemoteConfigHelper;

@RunWith(RobolectricTestRunner.class)
public class AboutApplicationTest {

    private String buildBrand;

    @Before
    public void setUp() throws Exception {
        LauncherTest.freshProcess();
        buildBrand = (String) brandField().get(null);
    }

    @After
    public void tearDown() throws Exception {
        setBrand(buildBrand);
        HashMap<String, Object> defaults = new HashMap<>();
        RemoteConfigHelper.putVersionInfo(defaults);
        RemoteConfigHelper.getRemoteConfig().setDefaultsAsync(defaults);
    }

    private static Field brandField() throws Exception {
        Field field = GroupSeeder.class.getDeclaredField("brand");
        field.setAccessible(true);
        return field;
    }

    private static void setBrand(String brand) throws Exception {
        brandField().set(null, brand);
    }

    /** The version code the remote config carries for this app (the stand-in reaches no server). */
    private static void remoteVersion(String versionCode) {
        HashMap<String, Object> values = new HashMap<>();
        values.put(GroupSeeder.getBrandName(), "{\"versionCode\":\"" + versionCode + "\"}");
        RemoteConfigHelper.getRemoteConfig().setDefaultsAsync(values);
    }

    @Test
    public void aboutScreenShowsVersionAndOpensTechInfo() {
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
        setBrand("test");
        remoteVersion("304");
        AboutApplicationActivity about = Robolectric.buildActivity(AboutApplicationActivity.class).setup().get();
        View playMarket = about.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout);
        assertEquals(View.GONE, playMarket.getVisibility());

        remoteVersion("305");
        about.handleMessage(Message.obtain(null, 140));
        assertEquals(View.VISIBLE, playMarket.getVisibility());

        about.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketText).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(store.getDataString().endsWith("id=" + about.getPackageName()));
    }

    @Test
    public void validVersionIsOnlyAStrictlyNewerCode() {
        assertEquals("305", RemoteConfigHelper.getValidVersion("305"));
        assertNull(RemoteConfigHelper.getValidVersion("304"));
        assertNull(RemoteConfigHelper.getValidVersion("303"));
        assertNull(RemoteConfigHelper.getValidVersion("3o5"));
        // without a code given, the remote config's own is read: by default this version
        assertNull(RemoteConfigHelper.getValidVersion(null));
        remoteVersion("306");
        assertEquals("306", RemoteConfigHelper.getValidVersion(null));
    }
}
