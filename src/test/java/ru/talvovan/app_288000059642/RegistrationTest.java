package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.talvovan.app_288000059642.stub.PortalServer;
import ru.talvovan.app_288000059642.utils.PrefsCache;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /** The host of the app's fixed email check URL (TalvovanUrls.getEmailCheckUrl). */
    private static final String REGISTRY_HOST = "adm.registry.example";
    /** The host of the countries, regions and registration URLs: answered 404 here. */
    private static final String REG_HOST = "reg.portal.example";

    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        LauncherTest.freshProcess();
        portal = new PortalServer();
        portal.start();
        portal.route(REGISTRY_HOST);
        portal.route(REG_HOST);
    }

    @After
    public void tearDown() {
        PortalServer.unroute(REGISTRY_HOST);
        PortalServer.unroute(REG_HOST);
        portal.stop();
    }

    private RegisterUserActivity checkEmail(String email) throws Exception {
        RegisterUserActivity register = Robolectric.buildActivity(RegisterUserActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.registrationEmailEditText)).setText(email);
        register.findViewById(R.id.registrationEmailNextBtn).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (emailCheck() == null || register.findViewById(R.id.registrationEmailFirstStepLayout).getVisibility() == View.VISIBLE
                && register.findViewById(R.id.registrationEmailScrollView).getVisibility() == View.VISIBLE) {
            assertTrue("check timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return register;
    }

    private String emailCheck() {
        for (String request : portal.requests) {
            if (request.contains("module=checkuser")) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void newEmailOpensRegistrationForm() throws Exception {
        portal.answer("checkuser", "{}");

        RegisterUserActivity register = checkEmail(" new.user@mail.example ");

        assertTrue(emailCheck(), emailCheck().contains("&email=new.user%40mail.example&"));
        assertEquals(View.GONE, register.findViewById(R.id.registrationEmailScrollView).getVisibility());
        assertEquals(View.VISIBLE, register.findViewById(R.id.registrationScrollView).getVisibility());
        assertEquals("new.user@mail.example", ((TextView) register.findViewById(R.id.registrationEmailValue)).getText().toString());
    }

    @Test
    public void knownEmailOffersSignInWithIt() throws Exception {
        portal.answer("checkuser", "{\"user\":{\"id\":5},\"site_online\":\"Market\"}");

        RegisterUserActivity register = checkEmail("anna@mail.example");

        assertEquals(View.VISIBLE, register.findViewById(R.id.registrationEmailSecondStepLayout).getVisibility());
        String text = ((TextView) register.findViewById(R.id.registrationEmailSecondStepText)).getText().toString();
        assertTrue(text, text.contains("уже зарегистрирован на площадке Market"));

        register.findViewById(R.id.registrationEmailSecondStepBtnEnter).performClick();
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        PrefsCache.clearCache();
        assertEquals("anna@mail.example", PrefsCache.getString("last_logged_user", "login", "", false));
    }
}
