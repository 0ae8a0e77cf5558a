package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.utils.ComplaintUtils;

@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    @Before
    public void setUp() throws Exception {
        LauncherTest.freshProcess();
        ComplaintUtils.initStorage();
        Catalog.getCatalog(2).createElement(9501, true).setContent2("Boris", "", 0);
        Catalog.getCatalog(2).createElement(9502, true).setContent2("Vera", "", 0);
    }

    @After
    public void tearDown() {
        ComplaintUtils.clearBlacklist();
        ComplaintUtils.reloadBlacklist();
    }

    @Test
    public void blacklistedUsersShownAndClearedAll() {
        ComplaintUtils.updateBlacklistUser(9501, true);
        ComplaintUtils.updateBlacklistUser(9502, true);
        ComplaintUtils.reloadBlacklist();

        BlacklistActivity screen = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.activityBlacklistUsersListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.activityBlacklistNoUsersTotalLayout).getVisibility());

        screen.findViewById(R.id.activityBlacklistMainClearListCaptionText).performClick();
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // what the stored object's update callback runs once the server has the change
        ComplaintUtils.reloadTask.run();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activityBlacklistNoUsersTotalLayout).getVisibility());
        assertFalse(ComplaintUtils.isBlacklisted(9501));
    }
}
