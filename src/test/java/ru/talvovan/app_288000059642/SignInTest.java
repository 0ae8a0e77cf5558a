package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.stub.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /** The host of the app's fixed sign-in URL (TalvovanUrls.loginUrl). */
    private static final String LOGIN_HOST = "adm.registry.example";

    private PortalServer portal;
    private final Map<String, Integer> servers = new LinkedHashMap<>();

    @Before
    public void setUp() throws Exception {
        LauncherTest.freshProcess();
        portal = new PortalServer();
        portal.addAccount("anna", "Secret-1", 4242, 17, "1-77", "sess-pw-9");
        portal.start();
        portal.route(LOGIN_HOST);
        // Once signed in the client connects to its servers: here a closed port on this machine.
        servers.putAll(NClient.serverPorts);
        NClient.serverPorts.clear();
        try (ServerSocket closed = new ServerSocket(0)) {
            NClient.serverPorts.put("127.0.0.1", closed.getLocalPort());
        }
    }

    @After
    public void tearDown() {
        NClient.getInstance().setSession(null);
        NClient.serverPorts.clear();
        NClient.serverPorts.putAll(servers);
        PortalServer.unroute(LOGIN_HOST);
        portal.stop();
    }

    private static Dialog typeIntoSignInDialog(String login, String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.webdavEnterCredentialsLoginText)).setText(login);
        ((EditText) dialog.findViewById(R.id.webdavEnterCredentialsPasswordText)).setText(password);
        dialog.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();
        return dialog;
    }

    /** The sign-in runs on a thread of its own and reports back through the main looper. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void signInStoresTheSession() throws Exception {
        LauncherTest.startApp();
        typeIntoSignInDialog(" Anna ", "Secret-1");
        // the last step of the sign-in restarts the client for the user
        waitFor(() -> SessionManager.serverFlag);

        assertEquals(4242, NClient.getSavedRvsId());
        assertEquals("sess-pw-9", NClient.getSavedPassword());
        assertTrue(NClient.registeredUserExists());
        NClient.UserSession saved = new NClient.UserSession();
        saved.loadFromPrefs(false);
        assertEquals("anna", saved.login);
        assertEquals(17, saved.getGroupId());
        assertEquals("1-77", saved.getGroupMinitel());
        assertTrue(saved.needsRelogin());
    }

    @Test
    public void wrongPasswordIsRefusedAndAskedAgain() throws Exception {
        LauncherTest.startApp();
        final Dialog first = typeIntoSignInDialog("anna", "secret-2");
        waitFor(() -> ShadowDialog.getLatestDialog() != first);

        assertEquals(NClient.getErrorText(-4), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, NClient.getSavedRvsId());
        assertFalse(NClient.registeredUserExists());
    }
}
