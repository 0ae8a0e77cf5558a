/*
 * Robolectric tests of sign-up: the email check, the registration form and its server-side field
 * errors, sign-in with the new account, the company registration form, and the reply of the web
 * registration page. A PortalServer answers both REGISTRY_HOST and REG_HOST, and both routes are
 * removed in tearDown. checkEmail, submitForm and signIn wait on real network replies by sleeping
 * and idling the main looper in bounded loops. The other tests are built on those helpers, and
 * each helper starts from a fresh activity.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.marks.WebViewController;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.stub.MessagingServer;
import ru.talvovan.app_288000059642.stub.PortalServer;
import ru.talvovan.app_288000059642.utils.PrefsCache;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /** The host of the app's fixed email check URL (TalvovanUrls.getEmailCheckUrl). */
    private static final String REGISTRY_HOST = "adm.registry.example";
    /** The host of the regions and registration URLs, answered by the portal stand-in. */
    private static final String REG_HOST = "reg.portal.example";


    /**
     * Started in setUp and stopped in tearDown; every test reuses it.
     */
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
        // Removes the category 7 settings element that a signed-in test may have stored, so the
        // next test starts without it.
        DbHelper.deleteFromDb("ELEMENTS", "EL_ID = ? AND EL_CAT_ID = ?", new String[]{String.valueOf(CommunitiesTest.SETTINGS_ID), "7"});
        portal.stop();
    }

    /**
     * Returns once the email step is left, which means the first-step layout or the email scroll
     * view is no longer visible. The loop keeps waiting only while both are visible and fails
     * after 10 s.
     */
    private RegisterUserActivity checkEmail(String email) throws Exception {
        RegisterUserActivity register = Robolectric.buildActivity(RegisterUserActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.registrationEmailEditText)).setText(email);
        register.findViewById(R.id.registrationEmailNextBtn).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (register.findViewById(R.id.registrationEmailFirstStepLayout).getVisibility() == View.VISIBLE
                && register.findViewById(R.id.registrationEmailScrollView).getVisibility() == View.VISIBLE) {
            assertTrue("check timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A short pause and one more idle let the last reply's UI updates finish before callers
        // check the views.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return register;
    }

    @Test
    public void newEmailOpensRegistrationForm() throws Exception {
        portal.addAccount("anna@mail.example", "Secret-1", 5, 0, "", "s5");

        // The email is typed with spaces around it; the form shows it trimmed, so the new address
        // is known to be the trimmed one.
        RegisterUserActivity register = checkEmail(" new.user@mail.example ");

        assertEquals(View.GONE, register.findViewById(R.id.registrationEmailScrollView).getVisibility());
        assertEquals(View.VISIBLE, register.findViewById(R.id.registrationScrollView).getVisibility());
        assertEquals("new.user@mail.example", ((TextView) register.findViewById(R.id.registrationEmailValue)).getText().toString());
    }

    @Test
    public void knownEmailOffersSignInWithIt() throws Exception {
        // The account already exists, so the check leads to the second step that offers sign-in
        // instead of the form.
        portal.addAccount("anna@mail.example", "Secret-1", 5, 0, "", "s5");

        RegisterUserActivity register = checkEmail("anna@mail.example");

        assertEquals(View.VISIBLE, register.findViewById(R.id.registrationEmailSecondStepLayout).getVisibility());

        register.findViewById(R.id.registrationEmailSecondStepBtnEnter).performClick();
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // Clearing the cache forces the stored login to be read back from preferences, not from
        // memory.
        PrefsCache.clearCache();
        assertEquals("anna@mail.example", PrefsCache.getString("last_logged_user", "login", "", false));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Fills the form for a new email with matching passwords and ticks the consent box. It then
     * waits until the activity finishes (success) or the password error text is filled (a server
     * error), for at most 10 s.
     */
    private RegisterUserActivity submitForm(String password) throws Exception {
        RegisterUserActivity register = checkEmail("new.user@mail.example");
        type(register, R.id.registrationPasswordlValue, password);
        type(register, R.id.registrationRepeatPasswordValue, password);
        type(register, R.id.registrationFirstNameValue, "Анна");
        type(register, R.id.registrationLastNameValue, "Петрова");
        ((CheckBox) register.findViewById(R.id.registrationConfidenceCheckBox)).setChecked(true);
        register.findViewById(R.id.registrationBtn).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (!register.isFinishing() && ((TextView) register.findViewById(R.id.registrationWrongPasswordText)).getText().length() == 0) {
            assertTrue("register timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The extra 100 ms and idle give the result or the error time to reach the views.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return register;
    }

    @Test
    public void registrationFormSendsFieldsAndStoresLogin() throws Exception {
        RegisterUserActivity register = submitForm("Secret-1");

        // The portal stores the first name as "name" and the last name as "familia", so those are
        // the keys checked here.
        Map<String, String> account = portal.account("new.user@mail.example");
        assertEquals("Анна", account.get("name"));
        assertEquals("Петрова", account.get("familia"));
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        PrefsCache.clearCache();
        assertEquals("new.user@mail.example", PrefsCache.getString("last_logged_user", "login", "", false));

        // the new account signs in through the sign-in dialog; its client reaches the messaging server of the same side
        try (MessagingServer messaging = new MessagingServer("")) {
            signIn(messaging, "new.user@mail.example", "Secret-1");
            // The saved RVS id must equal the id the portal gave the new account, which shows the
            // client signed in as that account.
            assertEquals(Integer.parseInt(account.get("id")), NClient.getSavedRvsId());
            assertTrue(NClient.registeredUserExists());
        } finally {
            NClient.getInstance().setSession(null);
        }
    }

    @Test
    public void fieldErrorFromServerShownAtItsField() throws Exception {
        // "Sec1" is 4 characters, under the 6 the server requires, so the form stays open and no
        // account is made.
        RegisterUserActivity register = submitForm("Sec1");

        assertFalse(register.isFinishing());
        assertEquals(null, portal.account("new.user@mail.example"));
        TextView error = register.findViewById(R.id.registrationWrongPasswordText);
        assertEquals("Пароль должен быть не короче 6 символов", error.getText().toString());
        // The error is shown by making its parent visible, while the email error's parent stays
        // hidden.
        assertEquals(View.VISIBLE, ((View) error.getParent()).getVisibility());
        assertEquals(View.GONE, ((View) register.findViewById(R.id.registrationWrongEmailText).getParent()).getVisibility());
    }

    /** Signs in through the sign-in dialog; the client goes online with the messaging server of the portal's side. */
    private ContactsMainMenuActivity signIn(MessagingServer messaging, String login, String password) throws Exception {
        portal.join(messaging);
        NClient.serverPorts.clear();
        NClient.serverPorts.put("127.0.0.1", messaging.getPort());
        ContactsMainMenuActivity main = LauncherTest.startApp();
        // At start-up the latest dialog is the credentials dialog, which the login and password
        // are typed into.
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.webdavEnterCredentialsLoginText, login);
        type(dialog, R.id.webdavEnterCredentialsPasswordText, password);
        dialog.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();
        // The method returns only once SessionManager.serverFlag is set and the client is online.
        CommunitiesTest.waitFor(() -> SessionManager.serverFlag && NClient.isOnline());
        return main;
    }

    /** Picks the first place of the form's list once the portal's answer shows it. */
    private static void choose(Activity form, int listId) throws Exception {
        Spinner list = form.findViewById(listId);
        // Waits until the list is shown and has more than one entry, then picks position 1, the
        // first place the portal supplied.
        CommunitiesTest.waitFor(() -> list.isShown() && list.getCount() > 1);
        list.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void companyFormSendsFieldsAndShowsFieldError() throws Exception {
        portal.addAccount("anna@mail.example", "Secret-1", 5, 0, "", "s5");
        // Region 77 contains district 7701, which contains town 770101, so each list below has
        // exactly one place to pick.
        portal.addRegion(2, 77, "Московская область");
        portal.addRegionPart(77, 7701, "Одинцовский район");
        portal.addCity(77, 7701, 770101, "Одинцово");
        MessagingServer messaging = new MessagingServer("");
        // signed in, the user opens the form from the menu's organisations; the server's settings name where it is sent
        ContactsMainMenuActivity main = signIn(messaging, "anna@mail.example", "Secret-1");
        SignInTest.entry(SignInTest.openMenu(main), "main_menu_orgs").performClick();
        ExpandableListView orgs = (ExpandableListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The last row of the organisations list is the one for adding an organisation.
        int add = orgs.getCount() - 1;
        View row = orgs.getAdapter().getView(add, null, orgs);
        assertNotNull(MainMenuTest.rowWithCaption(row, "Добавить организацию"));
        // The click goes through the list's item handler with the row's own id, as a tap would.
        orgs.performItemClick(row, add, orgs.getItemIdAtPosition(add));
        RegisterCompanyActivity company = Robolectric.buildActivity(RegisterCompanyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(company.findViewById(R.id.talvovanRegisterCompanyNameEditText).isShown());
        assertEquals("ИНН", ((TextView) company.findViewById(R.id.talvovanRegisterCompanyInnTextView)).getText().toString());
        // the logo button's white word has a ground of its own to read on
        assertNotNull(company.findViewById(R.id.talvovanRegisterCompanyLogoLoadText).getBackground());
        // the region, then its district (Район) and town (Город), each list as the portal gives it
        choose(company, R.id.talvovanRegisterCompanyRegionSpinner);
        // Each choose call waits for its list to fill, so the district and the town are picked
        // only after the portal has answered for the level above.
        choose(company, R.id.talvovanRegisterCompanyProvinceSpinner);
        choose(company, R.id.talvovanRegisterCompanyCitySpinner);
        type(company, R.id.talvovanRegisterCompanyNameEditText, "Ромашка");
        // The portal rejects this INN, so no organisation is recorded and the INN field's error
        // text is filled.
        type(company, R.id.talvovanRegisterCompanyInnEditText, "7700000000");
        company.findViewById(R.id.talvovanRegisterCompanyOkText).performClick();
        long end = System.currentTimeMillis() + 10000;
        TextView error = company.findViewById(R.id.talvovanRegisterCompanyWrongInnText);
        // Polls for up to 10 s until the error text is set, sleeping 20 ms and idling the main
        // looper each round.
        while (error.getText().length() == 0) {
            assertTrue("company registration timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(null, portal.organisation("Ромашка"));
        assertEquals("Неправильный ИНН", error.getText().toString());
        assertTrue(error.isShown());
        assertFalse(company.findViewById(R.id.talvovanRegisterCompanyWrongNameText).isShown());
        // Clears the session and closes the messaging server by hand; this test has no
        // try-with-resources around them.
        NClient.getInstance().setSession(null);
        messaging.close();
    }

    @Test
    public void webRegistrationReplyStoresLoginAndPassword() {
        // The reply below is handed straight to the activity's bridge handler, so no page has to
        // load.
        WebRegisterUserActivity web = Robolectric.buildActivity(WebRegisterUserActivity.class).setup().get();

        // the page answers through the app's mobileAjax bridge
        new WebViewController.MobileAjaxHandler(web).response("{\"error_code\":0,\"error_text\":\"Неверный код\",\"data\":{}}");
        shadowOf(Looper.getMainLooper()).idle();
        // A reply whose data is empty is not taken as a finished registration, even though its
        // error_code is 0.
        assertFalse(web.isFinishing());

        new WebViewController.MobileAjaxHandler(web).response("{\"error_code\":0,\"data\":{\"email\":\"web.user@mail.example\",\"pwd\":\"Secret-2\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        // A reply whose data holds email and pwd finishes the activity with RESULT_OK and stores
        // both as the saved login and password.
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        PrefsCache.clearCache();
        assertEquals("web.user@mail.example", PrefsCache.getString("last_logged_user", "login", "", false));
        assertEquals("Secret-2", NClient.getSavedPassword());
    }
}
