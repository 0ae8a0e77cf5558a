/*
 * Tests portal pages opened in the web activities, driving them with JSON answers as the page
 * would send them through the mobileAjax handler. Each test builds the activity from an intent
 * that carries the start URL and the token flag, then feeds answers in turn. An answer with an
 * error or missing fields shows a toast and leaves the screen open. A complete answer finishes the
 * activity and its result is checked in the catalog and the database.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.marks.WebViewController;

/** The portal pages that answer the app through the page's mobileAjax bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebPortalPagesTest {

    @Before
    public void setUp() throws Exception {
        LauncherTest.freshProcess();
        ContactsTest.signedIn();
    }

    /**
     * The answer goes to a fresh handler, then the main looper is idled so anything posted to the
     * main thread has run before the test reads the toast or the finishing state.
     */
    private static void pageAnswers(String json) {
        new WebViewController.MobileAjaxHandler(null).response(json);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void channelCreatedOnThePageIsStoredAndSubscribed() {
        Intent intent = new Intent().putExtra("web_app_start_url_param", "http://127.0.0.1:9/create")
                .putExtra("web_app_need_token_param", false);
        WebAddTalvovanOrgCommunityActivity web = Robolectric.buildActivity(WebAddTalvovanOrgCommunityActivity.class, intent).setup().get();

        pageAnswers("{\"error_text\":\"Name is taken\"}");
        assertEquals("Name is taken", ShadowToast.getTextOfLatestToast());
        // The element here has no content or date, so it is rejected with a toast and the screen
        // stays open.
        pageAnswers("{\"error_text\":\"\",\"element\":{\"minitel\":\"" + Element.buildTalvovanId(4, 950) + "\",\"name\":\"Garden\"}}");
        assertEquals("Неправильный формат ответа", ShadowToast.getTextOfLatestToast());
        assertFalse(web.isFinishing());

        // With content and date present, the element (id 950, catalog 4) is accepted: its
        // information attribute comes from the content's tag and its name goes into ELEMENTS.
        pageAnswers("{\"error_text\":\"\",\"element\":{\"minitel\":\"" + Element.buildTalvovanId(4, 950)
                + "\",\"name\":\"Garden\",\"content\":\"<information>Our garden</information>\",\"date\":\"1700000000\"}}");
        assertTrue(web.isFinishing());
        Element channel = Catalog.getElement(950, 4);
        assertTrue(ForumHistorySync.subscriptions.containsKey(channel));
        assertEquals("Our garden", channel.getAttribute("information", ""));
        assertEquals("Garden", DbHelper.getOneString("SELECT EL_NAME FROM ELEMENTS WHERE EL_ID=950 AND EL_CAT_ID=4", ""));
    }

    @Test
    public void materialPostedOnThePageJoinsTheChannelFeed() {
        // Loaded first so the "4:78" ids passed below name a channel the catalog already holds.
        Catalog.getElement(78, 4);
        Intent intent = new Intent().putExtra("web_app_start_url_param", "http://127.0.0.1:9/news/create")
                .putExtra("web_app_need_token_param", false).putExtra("web_app_element_ids_param", "4:78");
        WebAddEditTalvovanMaterialActivity web = Robolectric.buildActivity(WebAddEditTalvovanMaterialActivity.class, intent).setup().get();

        // A non-zero error_code is shown with the code itself in the toast.
        pageAnswers("{\"error_code\":3}");
        assertEquals("Неизвестная ошибка 3", ShadowToast.getTextOfLatestToast());
        assertFalse(web.isFinishing());

        // news_info is a JSON string nested inside the answer, hence the double escaping; its text
        // must end up in the message stored for material 502 in forum 78.
        pageAnswers("{\"error_code\":0,\"talvovan_material_id\":502,\"news_info\":\"{\\\"original_text\\\":\\\"Fair on Saturday\\\","
                + "\\\"original_creation_date\\\":1700000000}\"}");
        assertTrue(web.isFinishing());
        String stored = DbHelper.getOneString("SELECT MSG_CONTENT FROM FORUM_MESSAGES WHERE TALVOVAN_MATERIAL_ID=502 AND FORUM_ID=78 AND FORUM_CAT_ID=4", "");
        assertTrue(stored, stored.contains("Fair on Saturday"));
    }
}
