/*
 * Drives the settings and font screens through Robolectric and checks that their choices outlive
 * the screen. Each test changes values through the views, then clears PrefsCache and reloads or
 * resets the reader, so each assertion sees what was stored rather than what sits in memory. setUp
 * prepares the user area and registers the portal URLs against a started local PortalServer before
 * any screen opens. tearDown stops that server and resets the caches and silent mode the tests
 * touch, because these statics live on across tests in the same process.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.stub.PortalServer;
import ru.talvovan.app_288000059642.utils.AppNotificationManager;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.ReminderDialogs;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /** The portal stand-in that the settings screen asks for the user's edit-settings link. */
    private final PortalServer portal = new PortalServer();

    @Before
    public void setUp() throws Exception {
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
        portal.start();
        CommunitiesTest.portalUrls(portal, CommunitiesTest.ELEMENT_URLS);
    }

    @After
    public void tearDown() throws Exception {
        LauncherTest.closeScreens();
        portal.stop();
        // the settings caches outlive a test in this process
        PrefsCache.clearCache();
        FontSettingsController.resetSavedSizes();
        // Silent mode is switched off with zero hours, so the next test's notification manager
        // does not start muted.
        AppNotificationManager.getInstance().setSilentMode(false, 0, 0);
    }

    /**
     * Opens the time picker behind viewId, sets it to the hour and minute of at, and confirms with
     * the positive button. It then drains the main looper so the activity's listener has stored
     * the choice before the next step. The click must show a TimePickerDialog as the latest
     * dialog, or the cast fails.
     */
    private static void pickTime(ApplicationSettingsActivity activity, int viewId, Calendar at) {
        activity.findViewById(viewId).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void silentModeSetOnTheSettingsScreenMutesNotificationsInItsHours() {
        ActivityController<ApplicationSettingsActivity> controller =
                Robolectric.buildActivity(ApplicationSettingsActivity.class).setup();
        ApplicationSettingsActivity activity = controller.get();

        activity.findViewById(R.id.appSettingSilentModeCheckBox).performClick();
        // The silent window runs from one hour before now to one hour after, so the current time
        // falls inside it when loadSettings reads it back.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.HOUR_OF_DAY, -1);
        Calendar to = Calendar.getInstance();
        to.add(Calendar.HOUR_OF_DAY, 1);
        pickTime(activity, R.id.appSettingsSilentModeStart, from);
        pickTime(activity, R.id.appSettingsSilentModeEnd, to);
        // the reminder dialogs start at the hour chosen here: index 21 is 10:30
        ((Spinner) activity.findViewById(R.id.appSettingsStartTimeSpinner)).setSelection(21);
        ShadowLooper.idleMainLooper();
        // The activity is fully destroyed before anything is read back, as when a user leaves the
        // screen.
        controller.pause().stop().destroy();

        // what the notification manager reads when the app starts again
        PrefsCache.clearCache();
        // Silent mode is reset in memory first, so a status of 0 afterwards can come only from
        // loadSettings reading the stored hours.
        AppNotificationManager.getInstance().setSilentMode(false, 0, 0);
        AppNotificationManager.getInstance().loadSettings();
        assertEquals("inside the silent hours", 0, AppNotificationManager.getSilentModeStatus());
        assertEquals(10, ReminderDialogs.getDefaultStartHour());
        assertEquals(30, ReminderDialogs.getDefaultStartMinute());

        // the screen shows what was stored; unchecking turns silent mode off
        activity = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
        assertTrue(((android.widget.CheckBox) activity.findViewById(R.id.appSettingSilentModeCheckBox)).isChecked());
        assertEquals(21, ((Spinner) activity.findViewById(R.id.appSettingsStartTimeSpinner)).getSelectedItemPosition());
        // Clicking the ticked box unticks it. The test expects the manager to report -1 at once,
        // with no reload.
        activity.findViewById(R.id.appSettingSilentModeCheckBox).performClick();
        assertEquals(-1, AppNotificationManager.getSilentModeStatus());
    }

    @Test
    public void theBarNamesTheSettingsScreenInWhite() {
        // Checks both the caption set on the base action bar title and that it is drawn in
        // Color.WHITE.
        TextView title = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get().findViewById(R.id.baseActionBarTitle);
        assertEquals("Настройки", title.getText().toString());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
    }

    @Test
    public void fontSizeRaisedAndSavedIsUsedByTheContactList() {
        // The size is read before the screen opens, so the test holds for whatever default the
        // controller starts from.
        float before = FontSettingsController.getContactsUserNameSize();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FontAdjustmentActivity.class);
        intent.putExtra(FontAdjustmentActivity.FONT_ADJUSTMENT_TYPE, FontAdjustmentActivity.FONT_ADJ_TYPE_CONTACTS);
        // The extra selects the contacts variant of the font screen, which owns the increment
        // button and value field used below.
        FontAdjustmentActivity activity = Robolectric.buildActivity(FontAdjustmentActivity.class, intent).setup().get();

        activity.findViewById(R.id.fontAdjustContactUserSizeIncBtn).performClick();
        activity.findViewById(R.id.fontAdjustContactUserSizeIncBtn).performClick();
        // Two clicks must add two, and the field shows the float as String.valueOf prints it: a
        // start of 14.0 must read "16.0".
        assertEquals(String.valueOf(before + 2), ((EditText) activity.findViewById(R.id.fontAdjustContactUserSizeValue)).getText().toString());
        ((Button) activity.findViewById(R.id.fontAdjustContactSave)).performClick();
        // Saving finishes the activity.
        assertTrue(activity.isFinishing());

        // read back from the stored settings, as after a restart
        PrefsCache.clearCache();
        // With both caches emptied, the getter has to read the saved size back from storage.
        FontSettingsController.resetSavedSizes();
        assertEquals(before + 2, FontSettingsController.getContactsUserNameSize(), 0.001f);
    }
}
