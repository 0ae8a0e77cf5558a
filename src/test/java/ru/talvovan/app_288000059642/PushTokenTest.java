/*
 * End-to-end test of push token registration. A token is placed in the Firebase messaging store
 * through reflection and onNewToken is called on the app's listener service, and then the test
 * waits until the PortalServer has recorded that token for the session's user. setUp routes
 * REGISTRY_HOST to the local portal and tearDown unroutes it and clears the session, so later
 * tests reach neither.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.stub.PortalServer;
import ru.talvovan.app_288000059642.utils.PushFcmListenerService;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    /** The host of the app's fixed token registration URL (TalvovanUrls.getTokenUrlFormat). */
    private static final String REGISTRY_HOST = "adm.registry.example";

    /**
     * Created and started in setUp and stopped in tearDown.
     */
    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        LauncherTest.freshProcess();
        // The app's providers are started before any service runs, so the listener service finds
        // them ready.
        LauncherTest.startProviders();
        portal = new PortalServer();
        portal.start();
        // Requests to REGISTRY_HOST go to this local server; the route is static, which is why
        // tearDown removes it.
        portal.route(REGISTRY_HOST);
    }

    @After
    public void tearDown() {
        NClient.getInstance().setSession(null);
        PortalServer.unroute(REGISTRY_HOST);
        portal.stop();
    }

    /**
     * What Play services does before it calls onNewToken: Firebase messaging keeps the new token in
     * its store (for the sender of values/firebase_options.xml), where getToken() then finds it.
     */
    public static void hostHandsInToken(String token) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Store class and its members are not public API, so they are reached through
        // reflection with setAccessible.
        Class<?> store = Class.forName("com.google.firebase.messaging.Store");
        Constructor<?> create = store.getConstructor(Context.class);
        create.setAccessible(true);
        Method save = store.getMethod("saveToken", String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        // The entry is saved with the installed versionCode; a store entry saved under a different
        // app version would not be found by getToken().
        String appVersion = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        // The token is stored under the sender id from the gcm_defaultSenderId string resource,
        // the same one the app's Firebase setup reads.
        save.invoke(create.newInstance(app), "", app.getString(R.string.gcm_defaultSenderId), token, appVersion);
    }

    @Test
    public void newTokenIsRegisteredAtThePortalByTheWorker() throws Exception {
        NClient.UserSession session = new NClient.UserSession();
        // The portal records tokens under the session's RVS id, which is why the loop below asks
        // for "4242".
        session.rvsId = 4242;
        session.password = "sess-pw-9";
        NClient.getInstance().setSession(session);

        // the device is online: its network is connected and validated, which the worker waits for
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Without the INTERNET and VALIDATED capabilities on the active network, the worker's
        // network constraint is not met and it never runs.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);

        // The token goes into the store first, so the getToken() that follows onNewToken finds the
        // same value.
        hostHandsInToken("fcm-token-1");
        Robolectric.buildService(PushFcmListenerService.class).create().get().onNewToken("fcm-token-1");

        // the token is fetched, then ServerRequestTokenWorker runs on WorkManager's threads
        long end = System.currentTimeMillis() + 10000;
        while (!"fcm-token-1".equals(portal.token("4242"))) {
            assertTrue("token not registered", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
