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
        // someone who is not in the channel may not post to it
        String channel = Element.buildTalvovanId(4, 77);
        String me = String.valueOf(ru.talvovan.app_288000059642.network.NClient.getRvsId());
        portal.addChannel(channel, "Fair", "5");
        activity.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        CommunitiesTest.waitFor(() -> "Нет прав на публикацию".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertTrue(portal.materials().isEmpty());

        portal.addChannel(channel, "Fair", "5", me);
        activity.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        CommunitiesTest.waitFor(activity::isFinishing);
        assertEquals("Материал успешно добавлен", ShadowToast.getTextOfLatestToast());
        java.util.Map<String, String> posted = portal.materials().get(0);
        assertEquals("Spring fair", posted.get("title"));
        assertEquals(me, posted.get("author"));
        assertEquals("news", posted.get("type"));
        String stored = DbHelper.getOneString("SELECT MSG_CONTENT FROM FORUM_MESSAGES WHERE TALVOVAN_MATERIAL_ID="
                + posted.get("talvovan_material_id") + " AND FORUM_ID=77 AND FORUM_CAT_ID=4", "");
        assertTrue(stored, stored.contains("Saturday"));
    }

    @Test
    public void aMaterialIsPostedFromTheChannelMenu() throws Exception {
        ContactsMainMenuActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        portal.stop();
        portal = ForumsTest.joinPortal("url_for_post_material", "/news-create-tpl?user_guid=__USER_ID__&user_token=__USER_TOKEN__",
                "url_for_get_subjects_for_post_material", "/util/get.faces?with_child_groups=__CHILD_GROUPS__&with_events=__EVENTS__");
        portal.addChannel(Element.buildTalvovanId(4, 78), "Fair", "5", String.valueOf(ru.talvovan.app_288000059642.network.NClient.getRvsId()));
        Element channel = ru.talvovan.app_288000059642.catalog.Catalog.getCatalog(4).createElement(78, true);
        channel.setContent2("Fair", "", 0);
        ru.talvovan.app_288000059642.appinfo.ForumHistorySync.setSubscribed(channel, true);
        activity.selectTab("forums_fragment_code", null, false, true, "test");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        ForumsTest.tapForumMenu(ContactsTest.tab(activity, ForumsFragment.class), channel);
        ForumsTest.clickMenuItem("Добавить материал");
        AddTalvovanMaterialActivity form = Robolectric.buildActivity(AddTalvovanMaterialActivity.class,
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.activityAddTalvovanMaterialTitleEditText)).setText("Spring fair");
        ((EditText) form.findViewById(R.id.activityAddTalvovanMaterialMessageEditText)).setText("Saturday");
        form.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        CommunitiesTest.waitFor(form::isFinishing);
        assertEquals("Spring fair", portal.materials().get(0).get("title"));
    }
}
