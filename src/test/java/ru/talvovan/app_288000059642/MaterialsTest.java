/*
 * End-to-end test of posting a material to a forum channel and opening its edit page. setUp starts
 * a MessagingServer with the shared secret, brings the client online through it, joins a
 * PortalServer with the material URL templates, and adds a portal account whose id and password
 * match the client's session, so both servers act as one side. The test goes through the forums
 * tab menu, the add-material form's validation, a refused and then an accepted post, the check
 * that the server's copy merges into the local row, and finally the channel screen's edit entry.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.stub.MessagingServer;
import ru.talvovan.app_288000059642.stub.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MaterialsTest {
    private PortalServer portal;
    /**
     * Created in setUp with the password "secret", which the portal account below reuses so that
     * the portal and messaging server accept the same user.
     */
    private MessagingServer server;
    private ContactsMainMenuActivity main;

    @Before
    public void setUp() throws Exception {
        LauncherTest.freshProcess();
        server = new MessagingServer("secret");
        main = ChatTest.online(server);
        portal = ForumsTest.joinPortal("url_for_post_material", "/news-create-tpl?user_guid=__USER_ID__&user_token=__USER_TOKEN__",
                "url_for_get_subjects_for_post_material", "/util/get.faces?with_child_groups=__CHILD_GROUPS__&with_events=__EVENTS__");
        // one server side: the portal hands the materials to the messaging server
        portal.addAccount("user" + NClient.getRvsId(), "secret", NClient.getRvsId(), 0, "", "secret");
        portal.join(server);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the client session first, so nothing tries to use it while the servers shut down.
        NClient.getInstance().setSession(null);
        // Deletes element 990411 in category 7 so that row does not carry into the next test.
        DbHelper.deleteFromDb("ELEMENTS", "EL_ID = ? AND EL_CAT_ID = ?", new String[]{"990411", "7"});
        portal.stop();
        server.close();
    }

    /**
     * The 120 s limit bounds the several waitFor calls on network replies from both servers.
     */
    @Test(timeout = 120000)
    public void materialIsPostedToTheChannelAndEditedFromItsMenu() throws Exception {
        // the channel's menu in the forums tab opens the form
        Element forum = Catalog.getCatalog(4).createElement(77, true);
        forum.setContent("Fair", "", 0);
        ForumHistorySync.setSubscribed(forum, true);
        main.selectTab("forums_fragment_code", null, false, true, "test");
        ShadowLooper.idleMainLooper();
        ForumsTest.tapForumMenu(ContactsTest.tab(main, ForumsFragment.class), forum);
        ForumsTest.clickMenuItem("Добавить материал");
        AddTalvovanMaterialActivity activity = Robolectric.buildActivity(AddTalvovanMaterialActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        EditText title = activity.findViewById(R.id.activityAddTalvovanMaterialTitleEditText);
        EditText body = activity.findViewById(R.id.activityAddTalvovanMaterialMessageEditText);
        // the bar names the channel; with no photo its delete control stays hidden
        assertTrue(activity.findViewById(R.id.AppBarUserExStatus).isShown());
        assertEquals("в канал Fair", ((TextView) activity.findViewById(R.id.AppBarUserExStatus)).getText().toString());
        assertFalse(activity.findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewDeleteImage).isShown());

        // a material needs a title and a text before anything is sent
        activity.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        assertEquals("Надо ввести заголовок", ShadowToast.getTextOfLatestToast());
        title.setText("Spring fair");
        activity.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        assertEquals("Надо ввести текст материала", ShadowToast.getTextOfLatestToast());

        body.setText("Saturday\nat ten");
        // someone who is not in the channel may not post to it
        String channel = Element.buildTalvovanId(4, 77);
        String me = String.valueOf(NClient.getRvsId());
        // The channel is registered with no members, so the portal refuses the post, the form
        // stays open and no material is recorded.
        portal.addChannel(channel, "Fair", "5");
        activity.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        CommunitiesTest.waitFor(() -> "Нет прав на публикацию".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertTrue(portal.materials().isEmpty());

        // The same channel is registered again with the current user as a member, so the next post
        // is accepted.
        portal.addChannel(channel, "Fair", "5", me);
        activity.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        CommunitiesTest.waitFor(activity::isFinishing);
        assertEquals("Материал успешно добавлен", ShadowToast.getTextOfLatestToast());
        // Index 0 is the first material the portal recorded; the refused attempt above recorded
        // none.
        Map<String, String> posted = portal.materials().get(0);
        assertEquals("Spring fair", posted.get("title"));
        assertEquals(me, posted.get("author"));
        assertEquals("news", posted.get("type"));
        // The local copy is matched by the material id the portal assigned, to show the client
        // stored the post under that id.
        String stored = DbHelper.getOneString("SELECT MSG_CONTENT FROM FORUM_MESSAGES WHERE TALVOVAN_MATERIAL_ID="
                + posted.get("talvovan_material_id") + " AND FORUM_ID=77 AND FORUM_CAT_ID=4", "");
        assertTrue(stored, stored.contains("Saturday"));
        // the server's copy comes through the messaging server: the one row takes its ids, with the title
        CommunitiesTest.waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE FORUM_ID=77 AND FORUM_CAT_ID=4", 0) == 1
                && DbHelper.getOneInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE MSG_SERID>0 AND MSG_CONTENT LIKE '%Spring fair%' AND TALVOVAN_MATERIAL_ID="
                + posted.get("talvovan_material_id"), 0) == 1);

        // its menu on the channel's screen opens the portal's page that edits it
        OneElementActivity screen = ForumPostTest.openForumScreen(main);
        // The edit entry sits in the message's own menu image on the channel screen's
        // ForumFragment.
        ContactsTest.tab(screen, ForumFragment.class).getView().findViewById(R.id.oneForumMsgContentMenuImg).performClick();
        ForumsTest.clickMenuItem("Редактировать");
        Intent edit = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(WebAddEditTalvovanMaterialActivity.class.getName(), edit.getComponent().getClassName());
        // The edit page is a web activity whose start URL carries the material id, so it opens on
        // this material.
        assertTrue(edit.getStringExtra("web_app_start_url_param").contains(posted.get("talvovan_material_id")));
    }
}
