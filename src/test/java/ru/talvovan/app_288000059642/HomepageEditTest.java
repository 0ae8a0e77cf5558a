package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomepageEditTest {

    @Test
    public void homepageSettingsAreCheckedBeforeLeaving() throws Exception {
        LauncherTest.freshProcess();
        ContactsTest.signedIn();
        ActivityEditAdminStartpage activity = Robolectric.buildActivity(ActivityEditAdminStartpage.class).setup().get();

        // an own start page needs its URL
        ((CheckBox) activity.findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox)).setChecked(true);
        activity.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton).performClick();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Введите URL домашней страницы", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ((EditText) activity.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit)).setText("https://home.example/");

        // a link needs both its caption and its address; an empty row is left alone
        activity.findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup links = activity.findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
        assertEquals(2, links.getChildCount());
        ((EditText) links.getChildAt(1).findViewById(R.id.startpageEditUrlUrlCaptionEdit)).setText("Shop");
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Введите значение ссылки", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) links.getChildAt(1).findViewById(R.id.startpageEditUrlUrlValueEdit)).setText("https://shop.example/");
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
