package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherStarts() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<ContactsMainMenuActivity> controller =
                Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        System.out.println("DIALOG=" + ShadowDialog.getLatestDialog());
        System.out.println("FINISHING=" + controller.get().isFinishing());
        System.out.println("NEXT=" + Shadows.shadowOf(controller.get()).getNextStartedActivity());
        assertNotNull(controller.get());
    }
}
