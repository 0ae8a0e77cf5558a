package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.stub.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MaterialsTest {
    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        LauncherTest.freshProcess();
        ContactsTest.signedIn();
        portal = new PortalServer();
        portal.start();
        CommunitiesTest.portalUrls(portal, "url_for_post_material", "/news-create-tpl?user_guid=__USER_ID__&user_token=__USER_TOKEN__",
                "url_for_get_subjects_for_post_material", "/util/get.faces?with_child_groups=__CHILD_GROUPS__&with_events=__EVENTS__");
    }

    @After
    public void tearDown() {
        DbHelper.deleteFromDb("ELEMENTS", "EL_ID = ? AND EL_CAT_ID = ?", new String[]{"990411", "7"});
        portal.stop();
    }

    @Test
    public void materialIsPostedToTheChannel() throws Exception {
        Intent intent = new Intent().putExtra("ELEMENT_TO_POST_CAT_ID", 4).putExtra("ELEMENT_TO_POST_EL_ID", 77);
        AddTalvovanMaterialActivity activity = Robolectric.buildActivity(AddTalvovanMaterialActivity.class, intent).setup().get();
        EditText title = activity.findViewById(R.id.activityAddTalvovanMaterialTitleEditText);
        EditText body = activity.findViewById(R.id.activityAddTalvovanMaterialMessageEditText);

        // a material needs a title and a text before anything is sent
        activity.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        assertEquals("Надо ввести заголовок", ShadowToast.getTextOfLatestToast());
        title.setText("Spring fair");
        activity.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        assertEquals("Надо ввести текст материала", ShadowToast.getTextOfLatestToast());

        body.setText("Saturday\nat ten");
        portal.answer("/news-create-tpl", "{\"error_code\":7,\"error_text\":\"No rights to post\"}");
        activity.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        CommunitiesTest.waitFor(() -> "No rights to post".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        String sent = portal.requests.get(portal.requests.size() - 1);
        assertTrue(sent, sent.startsWith("/news-create-tpl?user_guid=" + ru.talvovan.app_288000059642.network.NClient.getRvsId() + "&user_token="));
        assertTrue(sent, sent.contains("name=\"title\"\r\n\r\nSpring fair\r\n"));
        assertTrue(sent, sent.contains("name=\"body\"\r\n\r\nSaturday\r\nat ten\r\n"));
        assertTrue(sent, sent.contains("name=\"object\"\r\n\r\n" + Element.buildTalvovanId(4, 77) + "\r\n"));
        assertTrue(sent, sent.contains("name=\"type\"\r\n\r\nnews\r\n"));
        // the authors to post as were asked for with the subjects URL
        assertTrue(portal.requests.toString(), portal.requests.get(0).startsWith("/util/get.faces?with_child_groups=0&with_events=0&"));

        portal.answer("/news-create-tpl", "{\"error_code\":0,\"talvovan_material_id\":501,"
                + "\"news_info\":\"{\\\"original_text\\\":\\\"Saturday\\\",\\\"original_creator_id\\\":\\\"5\\\",\\\"original_creation_date\\\":1700000000}\"}");
        activity.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        CommunitiesTest.waitFor(activity::isFinishing);
        assertEquals("Материал успешно добавлен", ShadowToast.getTextOfLatestToast());
        String stored = DbHelper.getOneString("SELECT MSG_CONTENT FROM FORUM_MESSAGES WHERE TALVOVAN_MATERIAL_ID=501 AND FORUM_ID=77 AND FORUM_CAT_ID=4", "");
        assertTrue(stored, stored.contains("Saturday"));
    }
}
