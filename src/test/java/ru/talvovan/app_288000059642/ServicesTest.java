/*
 * Robolectric tests of the services screens, run against a local messaging server and, in the
 * second test, a local portal server. Each test starts a fresh process. It goes online through
 * online(), which puts service element 4:977 on the messaging server, subscribes the user to a
 * chosen element and waits for both to reach the app. The tests then check that the service is
 * listed, or can be found and added, and that opening it starts WebAppUrlActivity with the
 * expected extras. tearDown deletes the element rows the tests store locally and stops any portal
 * server, while each test clears the client session in its finally block.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.stub.MessagingServer;
import ru.talvovan.app_288000059642.stub.PortalServer;
import ru.talvovan.app_288000059642.utils.DrawableUtils;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Set only by aFoundServiceIsAddedAndOpens, so it stays null for the other test and tearDown
     * checks it before stopping.
     */
    private PortalServer portal;

    @After
    public void tearDown() {
        // Rows are matched by both element id and catalog id, element 990411 of catalog 7 and
        // element 977 of catalog 4, so a later test in the same JVM does not find them already
        // stored.
        DbHelper.deleteFromDb("ELEMENTS", "EL_ID = ? AND EL_CAT_ID = ?", new String[]{"990411", "7"});
        DbHelper.deleteFromDb("ELEMENTS", "EL_ID = ? AND EL_CAT_ID = ?", new String[]{"977", "4"});
        if (portal != null) {
            portal.stop();
        }
    }

    /**
     * Asks the adapter for a fresh view with no recycled one, so a row can be read even before the
     * ListView has laid out its children.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Online with the messaging stand-in, which holds the service 4:977; the user follows the element given; waits for the app to have both. */
    private static ContactsMainMenuActivity online(MessagingServer server, String serviceContent, int followed) throws Exception {
        server.addElement(4, 977, "Weather club", serviceContent);
        ContactsMainMenuActivity activity = ChatTest.online(server);
        // The user id is read only after ChatTest.online has connected, and the subscription is
        // made with role "member" in catalog 4.
        server.subscribe(NClient.getRvsId(), 4, followed, "member");
        // Waits for two things: ForumHistorySync must hold the followed element, 977 in the first
        // test and 78 in the second, and ELEMENTS must hold exactly one row for 977/4, so the
        // service is stored locally whether or not the user follows it.
        CommunitiesTest.waitFor(() -> ForumHistorySync.subscriptions.containsKey(Catalog.getElement(followed, 4))
                && DbHelper.getOneInt("SELECT COUNT(*) FROM ELEMENTS WHERE EL_ID=? AND EL_CAT_ID=?", 0, "977", "4") == 1);
        return activity;
    }

    /**
     * 120000 ms, so the test fails after two minutes instead of hanging on a server that never
     * answers.
     */
    @Test(timeout = 120000)
    public void subscribedServiceIsListedAndOpens() throws Exception {
        LauncherTest.freshProcess();
        try (MessagingServer server = new MessagingServer("secret")) {
            // Following 977 itself makes the service the user's own; is_app 1 marks the element as
            // a service, and app_name and app_url give its shown name and start URL.
            ContactsMainMenuActivity activity = online(server, "<information>Weather club</information><is_app>1</is_app><app_name>Weather</app_name><app_url>https://weather.example/today</app_url>", 977);
            ServicesFragment services = ServicesFragment.newInstance("Сервисы");
            // commitNow followed by idling the main looper makes sure the fragment's view and its
            // list adapter exist before the list is read.
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, services).commitNow();
            ShadowLooper.idleMainLooper();
            ListView list = services.getView().findViewById(R.id.servicesView);
            // Exactly one row is expected, since 977 is the only element the user follows.
            assertEquals(1, list.getAdapter().getCount());
            View row = row(list, 0);
            // The name comes from app_name ("Weather"), while the description must contain the
            // information text "Weather club".
            assertEquals("Weather", ((TextView) row.findViewById(R.id.serviceItemNameText)).getText().toString());
            String description = ((TextView) row.findViewById(R.id.serviceItemDescriptionText)).getText().toString();
            assertTrue(description, description.contains("Weather club"));

            // A click on the row's main layout starts WebAppUrlActivity with the app_url as start
            // URL and the ids in "catalog:element" form, here "4:977".
            row.findViewById(R.id.serviceItemMainLayout).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebAppUrlActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("https://weather.example/today", started.getStringExtra("web_app_start_url_param"));
            assertEquals("4:977", started.getStringExtra("web_app_element_ids_param"));
        } finally {
            // Runs even when an assertion fails, so the next test does not start with this user's
            // session.
            NClient.getInstance().setSession(null);
        }
    }

    @Test(timeout = 120000)
    public void aFoundServiceIsAddedAndOpens() throws Exception {
        LauncherTest.freshProcess();
        try (MessagingServer server = new MessagingServer("secret")) {
            // the user follows another channel, so the service is not his yet
            online(server, "<is_app>1</is_app><app_name>Weather</app_name><app_url>https://weather.example/today</app_url>", 78);
            portal = new PortalServer();
            portal.start();
            // Points the app's solrsearch and talvovan_add_app URLs at the portal; the add-app
            // template keeps its __SUBJECT_ID__, __FOLLOW_VALUE__, __USER_ID__ and __SESSION_ID__
            // placeholders for the app to fill in.
            CommunitiesTest.portalUrls(portal, "solrsearch", "/registry/?module=solrsearch", "talvovan_add_app",
                    "/webchat/common_api/app/subject_id/__SUBJECT_ID__?follow=__FOLLOW_VALUE__&user_id=__USER_ID__&session_id=__SESSION_ID__");
            // i runs from 0 to 30, giving 31 services, 4:5000 to 4:5030, named "Погода 0" to
            // "Погода 30", all matching the search below.
            for (int i = 0; i < 31; i++) {
                portal.addService("4:" + (5000 + i), "Погода " + i, "Tools");
            }
            portal.addService("4:977", "Weather", "Tools");
            AddApplicationActivity activity = Robolectric.buildActivity(AddApplicationActivity.class).setup().visible().get();
            ListView found = activity.findViewById(R.id.addApplicationCurrentSearchListView);
            EditText search = activity.findViewById(R.id.addApplicationSearchText);

            // more services than a page holds: the page and the "Ещё" row
            search.setText("погода");
            activity.findViewById(R.id.addApplicationBtnSearch).performClick();
            CommunitiesTest.waitFor(() -> found.getVisibility() == View.VISIBLE && found.getAdapter().getCount() > 0);
            // 31 matches give 31 rows: 30 results and the "Ещё" row at index 30. "Weather" does
            // not match "погода".
            assertEquals(31, found.getAdapter().getCount());
            assertEquals("Ещё", ((TextView) row(found, 30).findViewById(R.id.applicationItemMoreText)).getText().toString());

            // a word no service matches says so instead of leaving the last results
            search.setText("снег");
            activity.findViewById(R.id.addApplicationBtnSearch).performClick();
            View nothing = activity.findViewById(R.id.addApplicationNothingAvailableLayout);
            CommunitiesTest.waitFor(() -> nothing.getVisibility() == View.VISIBLE);
            assertEquals(0, found.getAdapter().getCount());
            assertEquals("Не найдено ни одного сервиса",
                    ((TextView) activity.findViewById(R.id.addApplicationNothingAvailableCaption)).getText().toString());

            search.setText("weather");
            activity.findViewById(R.id.addApplicationBtnSearch).performClick();
            // Also waits for one laid-out child, because the tap below needs the row's real
            // position in the window.
            CommunitiesTest.waitFor(() -> found.getAdapter().getCount() == 1 && found.getChildCount() == 1);
            // the user taps the found service where its name shows
            TextView name = found.getChildAt(0).findViewById(R.id.applicationItemName);
            assertEquals("Weather", name.getText().toString());
            // The tap goes through the decor view as a down event and an up event 5 px inside the
            // name's top-left corner, so it follows the touch path a finger takes instead of
            // performItemClick.
            int[] at = new int[2];
            name.getLocationInWindow(at);
            View window = activity.getWindow().getDecorView();
            window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
            CommunitiesTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            // The tap first registers the service with the portal for this user's id, then opens
            // it.
            assertTrue(portal.services(String.valueOf(NClient.getRvsId())).contains("977"));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebAppUrlActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("4:977", started.getStringExtra("web_app_element_ids_param"));

            // the web app bar shows its close icon and the service title
            WebAppUrlActivity web = Robolectric.buildActivity(WebAppUrlActivity.class, started).setup().get();
            ShadowLooper.idleMainLooper();
            ImageView back = web.findViewById(R.id.baseActionBarBackBtn);
            // assertSame requires the bar's image to be the very object DrawableUtils returns for
            // this name, not merely an equal drawable.
            assertSame(DrawableUtils.getDrawable("@drawable;vmg_app_close"), back.getDrawable());
            TextView title = web.findViewById(R.id.AppBarUserName);
            assertTrue(title.isShown());
            // This content has no information tag, so "Weather club" here is the element name
            // given to addElement.
            assertEquals("Weather club", title.getText().toString());
        } finally {
            NClient.getInstance().setSession(null);
        }
    }
}
