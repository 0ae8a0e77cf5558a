/*
 * Robolectric tests of the app's main menu dialog: choosing registration from it, redrawing it
 * after a list change, its header when nobody is signed in, and running it as its own activity.
 * Each test starts from LauncherTest.freshProcess, and tearDown clears the static
 * MainMenuActivity.menuDialog, reloads the custom info and deletes the settings element row, so no
 * test sees another's menu or settings. Only tests that call brandedBuildWithPublicContent start a
 * PortalServer. That server must be running and its URL registered before the build is loaded.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.stub.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Set only by brandedBuildWithPublicContent, so it stays null in tests that never call it;
     * tearDown relies on that null.
     */
    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        LauncherTest.freshProcess();
    }

    @After
    public void tearDown() {
        // menuDialog is static, so a dialog left open here would still be visible to the next test
        // in the same process.
        MainMenuActivity.clearMainMenu("test");
        GroupSeeder.loadCustomInfo(RuntimeEnvironment.getApplication());
        // Removes the category 7 element with id CommunitiesTest.SETTINGS_ID, so settings written
        // during a test do not carry into the next one.
        DbHelper.deleteFromDb("ELEMENTS", "EL_ID = ? AND EL_CAT_ID = ?", new String[]{String.valueOf(CommunitiesTest.SETTINGS_ID), "7"});
        if (portal != null) {
            portal.stop();
        }
    }

    /** A branded build whose public content (served by the stand-in) opens the app without sign-in. */
    private void brandedBuildWithPublicContent() throws Exception {
        // Order matters: the server is started and given its public service before portalUrls
        // points the unauthorized-content URL at it, and only then is the build loaded.
        portal = new PortalServer();
        portal.start();
        portal.addPublicService("1-500", "1-9", "Weather");
        CommunitiesTest.portalUrls(portal, "talvovan_url_for_get_unauthorized_content", "/apps/get-default-content?minitel=__CONTENT_MINITEL__");
        LauncherTest.loadBuild("gs_brand_title", "1-500");
    }

    static View rowWithCaption(View view, String caption) {
        // Matches the first view that SignInTest.find accepts: a TextView whose whole text equals
        // caption exactly. It returns the caption view itself, not the clickable row around it.
        return SignInTest.find(view, v -> v instanceof TextView && caption.equals(((TextView) v).getText().toString()));
    }

    @Test
    public void registrationChosenInMenuOpensRegistrationAndTheMenuCloses() throws Exception {
        brandedBuildWithPublicContent();
        ContactsMainMenuActivity main = LauncherTest.startApp();

        main.onHomeClicked();
        assertNotNull(MainMenuActivity.menuDialog);
        assertTrue(MainMenuActivity.menuDialog.isShowing());
        View caption = rowWithCaption(MainMenuActivity.menuDialog.getWindow().getDecorView(), "Регистрация");
        assertNotNull(caption);
        View row = caption;
        // The caption TextView has no click listener of its own, so the loop climbs parents until
        // it reaches the row that handles the tap.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Idling the main looper runs the work posted by the click, so the started intent is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(RegisterUserActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric draws no frames: the menu's slide-out ends as the platform ends it after its last frame
        Method ended = View.class.getDeclaredMethod("onAnimationEnd");
        ended.setAccessible(true);
        ended.invoke(MainMenuActivity.menuDialog.findViewById(R.id.activityMainMenuHeader).getParent());
        assertNull(MainMenuActivity.menuDialog);
    }

    @Test
    public void anEntryOpensItsListAgainAfterTheMenuWasRefreshed() throws Exception {
        ContactsMainMenuActivity main = ContactsTest.signedIn();
        // Opens the organisations entry, which shows its list as a PopupWindow; the shadow
        // application keeps the most recent one.
        SignInTest.entry(SignInTest.openMenu(main), "main_menu_orgs").performClick();
        android.widget.PopupWindow first = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(first.isShowing());

        // a change of what the menu lists closes the open list and redraws the rows
        ru.talvovan.app_288000059642.utils.EventBus.post(3, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());

        // The rows were redrawn, so the entry is looked up again in the dialog's current decor
        // view rather than reused from before.
        SignInTest.entry(MainMenuActivity.menuDialog.getWindow().getDecorView(), "main_menu_orgs").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.PopupWindow second = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A reference comparison confirms that a new popup was opened, not the closed one shown
        // again.
        assertTrue(second != first && second.isShowing());
    }

    @Test
    public void signedOutMenuHeaderShowsNoUserNameOrArrow() throws Exception {
        brandedBuildWithPublicContent();
        LauncherTest.startApp().onHomeClicked();
        // nobody is signed in: the user row is hidden with the name and arrow in it
        View menu = MainMenuActivity.menuDialog.getWindow().getDecorView();
        assertFalse(menu.findViewById(R.id.activityMainMenuUserName).isShown());
        assertFalse(menu.findViewById(R.id.activityMainMenuDropDown).isShown());
    }

    @Test
    public void menuActivityCancelledGivesEmptyChoice() {
        // setup() runs create, start and resume, and the activity shows the static menu dialog as
        // it starts.
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = controller.get();
        assertTrue(MainMenuActivity.menuDialog.isShowing());

        MainMenuActivity.menuDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        // Cancelling still finishes with RESULT_OK; the empty string in chosen_item_fragment is
        // what marks that no entry was chosen.
        assertEquals("", shadowOf(menu).getResultIntent().getStringExtra("chosen_item_fragment"));
    }
}
