/*
 * Robolectric tests that drive the community screens: creating a community, changing its unique
 * name and inviting users. They run against a PortalServer listening on a loopback port. setUp
 * resets the process, signs in a new user through ContactsTest.signedIn, starts the portal, and
 * stores a settings element whose XML maps the portal's URL keys to that port. tearDown deletes
 * that element and stops the portal. Each test clicks views, then polls with waitFor until
 * background replies reach the screen, and checks both the views and what the portal recorded.
 * ContactsTest reuses portalUrls and waitFor.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.stub.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class CommunitiesTest {
    /**
     * EL_ID of the settings row that portalUrls writes. tearDown deletes by this id together with
     * category 7, so both values must match what portalUrls puts.
     */
    static final int SETTINGS_ID = 990411;
    private PortalServer portal;

    /** What the screens of an element ask the portal: its edit-settings link, a channel's view rights, the public content. */
    static final String[] ELEMENT_URLS = {"url_for_edit_settings", "/user/can_manage-ctl?item_id=__ITEM_ID__&item_type=__ITEM_TYPE__",
            "talvovan_url_for_check_view_rights_for_feed", "/user/can_view-ctl/?response_format=json&channel=__CHANNEL_MINITEL__",
            "talvovan_url_for_get_unauthorized_content", "/apps/get-default-content?minitel=__CONTENT_MINITEL__"};

    /** The portal URLs of the settings point at a stand-in on this machine. */
    static void portalUrls(PortalServer portal, String... keysAndPaths) {
        StringBuilder content = new StringBuilder("<RVS_SETTINGS_TYPE>REALTY_URLS</RVS_SETTINGS_TYPE>");
        for (int i = 0; i < keysAndPaths.length; i += 2) {
            content.append('<').append(keysAndPaths[i]).append(">http://127.0.0.1:").append(portal.getPort())
                    .append(keysAndPaths[i + 1]).append("</").append(keysAndPaths[i]).append('>');
        }
        ContentValues setting = new ContentValues();
        setting.put("EL_ID", SETTINGS_ID);
        setting.put("EL_CAT_ID", 7);
        setting.put("EL_NAME", "REALTY_URLS");
        // Every "&" in the built text becomes "&amp;", so query strings such as "?a=1&b=2" stay
        // well-formed inside the XML. The tags and host part contain no "&", so only the paths
        // change.
        setting.put("EL_CONTENT", content.toString().replace("&", "&amp;"));
        setting.put("EL_DATE", 1);
        setting.put("EL_STATE", 0);
        // The test fails at once if the insert reports no row id above zero, instead of failing
        // later on a missing URL.
        assertTrue(DbHelper.insertReplaceToDb("ELEMENTS", null, setting) > 0);
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls for up to 10 s. Each false round sleeps 20 ms and then runs the main looper's
        // pending tasks, so results posted from background threads reach the views. A condition
        // that is already true returns without waiting. An exception from the callable ends the
        // wait and propagates.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Before
    public void setUp() throws Exception {
        // The process is reset before sign-in, and the portal is started before portalUrls,
        // because portalUrls reads the port the started server listens on.
        LauncherTest.freshProcess();
        ContactsTest.signedIn();
        portal = new PortalServer();
        portal.start();
        portalUrls(portal, "talvovan_create_community", "/org/add?user_id=__USER_ID__",
                "talvovan_change_community_unique_name", "/org/set-unique-name?for=__COMMUNITY_ID__&name=__NAME__",
                "talvovan_invite_users_to_community", "/org/invite?user_id=__USER_ID__");
    }

    @After
    public void tearDown() {
        // Removes only the row portalUrls inserted, matched by id and category as strings.
        DbHelper.deleteFromDb("ELEMENTS", "EL_ID = ? AND EL_CAT_ID = ?", new String[]{String.valueOf(SETTINGS_ID), "7"});
        portal.stop();
    }

    @Test
    public void createdCommunityIsSentAndShownWithItsAddress() throws Exception {
        // setup() takes the activity through create, start and resume, so its views can be clicked
        // right away.
        CreateTalvovanCommunityActivity activity = Robolectric.buildActivity(CreateTalvovanCommunityActivity.class).setup().get();
        activity.findViewById(R.id.talvovanCreateCommnunityNewTypeText).performClick();
        ((EditText) activity.findViewById(R.id.talvovanCreateCommunityNameEditText)).setText("  Сад у дома ");
        ((EditText) activity.findViewById(R.id.talvovanCreateCommunityDescriptionEditText)).setText("Grow");
        // a logo picked from the gallery goes along as a picture part
        java.io.File logo = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(logo)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery result arrives with request code 50 and a file Uri. The preview layout
        // turning visible confirms the activity took the picture as its logo.
        activity.onActivityResult(50, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(logo)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout).getVisibility());
        activity.findViewById(R.id.talvovanCreateCommunityOkText).performClick();
        // Sending happens off the main thread, so the test polls until the done screen shows.
        waitFor(() -> activity.findViewById(R.id.bizonbizonCreateCommunityDoneScrollView).getVisibility() == View.VISIBLE);

        // The name was typed with spaces around it and is looked up trimmed. The lookup succeeding
        // shows the app trims the name before it sends it.
        java.util.Map<String, String> made = portal.organisation("Сад у дома");
        assertEquals(String.valueOf(NClient.getRvsId()), made.get("owner"));
        assertEquals("Grow", made.get("description"));
        assertEquals("0", made.get("closed_community"));
        assertEquals("1", made.get("free_access"));
        assertTrue(made.toString(), Integer.parseInt(made.get("photo_id")) > 0);
        // The id the portal assigned must be the one the activity keeps for the rename and invite
        // steps below.
        assertEquals(Integer.parseInt(made.get("id")), activity.currentCommunityId);
        assertTrue(((TextView) activity.findViewById(R.id.bizonbizonCreateCommunityDoneUrlText)).getText().toString()
                .contains("/" + made.get("minitel")));

        // from the done screen the community is renamed, and the new name is shown
        activity.findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange).performClick();
        // getNextStartedActivity takes the intent off the queue, so the invite check below sees
        // the next one.
        Intent rename = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ChangeTalvovanCommunityNameActivity.class.getName(), rename.getComponent().getClassName());
        assertEquals(activity.currentCommunityId, rename.getIntExtra("community_id", -1));
        assertEquals(made.get("minitel"), rename.getStringExtra("community_initial_name"));
        // Request code 51 delivers the rename screen's result as if it had returned. The done
        // screen's address must switch to the new name.
        activity.onActivityResult(51, android.app.Activity.RESULT_OK, new Intent().putExtra("new_community_name", "my-garden"));
        assertTrue(((TextView) activity.findViewById(R.id.bizonbizonCreateCommunityDoneUrlText)).getText().toString()
                .contains("/my-garden"));
        activity.findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite).performClick();
        // The invite screen receives the same community id under its own extra name.
        assertEquals(activity.currentCommunityId, org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getIntExtra("community_id_param", -1));

        // a closed community asks for confirmation and sends no free access
        activity.switchScreen(1, -1);
        ((android.widget.CheckBox) activity.findViewById(R.id.talvovanCreateCommunityParticipantsClosedCheckBox)).setChecked(true);
        // switchScreen(1, -1) brings back the form. buildRequestParams is called directly, so
        // nothing is sent for this check.
        assertEquals("1", activity.buildRequestParams().get("closed_community"));
        assertEquals(null, activity.buildRequestParams().get("free_access"));

        // the server's refusal is shown in the user's words, and the form stays
        ((EditText) activity.findViewById(R.id.talvovanCreateCommunityNameEditText)).setText("   ");
        // A name of spaces only is sent. The test then waits for the refusal toast and checks that
        // the form is still shown.
        activity.findViewById(R.id.talvovanCreateCommunityOkText).performClick();
        waitFor(() -> "Не задано название".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.talvovanCreateCommunityScrollView).getVisibility());
    }

    @Test
    public void communityGetsANewUniqueName() throws Exception {
        // addOrganisation returns the new id as a string. This community is owned by the signed-in
        // user.
        String id = portal.addOrganisation("Сад", false, String.valueOf(NClient.getRvsId()));
        // A second community owned by user "5" provides an address that is already taken.
        String taken = portal.organisation(portal.addOrganisation("Огород", false, "5")).get("minitel");
        Intent intent = new Intent().putExtra("community_id", Integer.parseInt(id)).putExtra("community_initial_name", portal.organisation(id).get("minitel"));
        ChangeTalvovanCommunityNameActivity activity = Robolectric.buildActivity(ChangeTalvovanCommunityNameActivity.class, intent).setup().get();
        EditText name = activity.findViewById(R.id.talvovanChangeCommunityNameEditText);
        Button change = activity.findViewById(R.id.talvovanChangeCommunityNameBtnChange);

        // an empty name is refused before anything is sent
        name.setText("   ");
        change.performClick();
        // Read right after the click without waiting: the empty-name refusal is decided on the
        // main thread before any request.
        assertEquals("Введите корректное имя", ShadowToast.getTextOfLatestToast());

        name.setText(taken);
        change.performClick();
        // A taken name is reported on the button's own text, not in a toast.
        waitFor(() -> "Уникальное имя уже занято".equals(change.getText().toString()));

        name.setText("my-garden");
        change.performClick();
        // newName is set only once the server has accepted the name.
        waitFor(() -> "my-garden".equals(activity.newName));
        assertEquals("Имя сообщества успешно изменено!", ShadowToast.getTextOfLatestToast());
        // Going back sets the result intent that the creating screen reads as its rename result.
        activity.onBackPressed();
        Intent result = org.robolectric.Shadows.shadowOf(activity).getResultIntent();
        assertEquals("my-garden", result.getStringExtra("new_community_name"));
        assertEquals("my-garden", portal.organisation(id).get("unique_name"));
    }

    /** The send result the invite list shows beside a user, or null while it shows none. */
    private static String shownResult(android.widget.ListView list, int position) {
        // A null convertView makes the adapter build a fresh row on each call, so the row reflects
        // the adapter's current data.
        TextView result = list.getAdapter().getView(position, null, list).findViewById(R.id.inviteTalvovanUserResult);
        return result.getVisibility() == View.VISIBLE ? result.getText().toString() : null;
    }

    @Test
    public void invitedUsersAreSentAndMarked() throws Exception {
        String id = portal.addOrganisation("Сад", false, String.valueOf(NClient.getRvsId()));
        Intent intent = new Intent().putExtra("community_id_param", Integer.parseInt(id));
        InviteUsersToTalvovanCommunityActivity activity = Robolectric.buildActivity(InviteUsersToTalvovanCommunityActivity.class, intent).setup().get();
        EditText input = activity.findViewById(R.id.talvovanInviteUsersUserInfo);

        // nobody to invite yet
        activity.findViewById(R.id.talvovanInviteUsersBtnSend).performClick();
        // With an empty list the send is refused locally.
        assertEquals("Не хватает параметров", ShadowToast.getTextOfLatestToast());

        portal.addUser("4243", "Boris", null);
        // Four entries give three rows. The two e-mails differ only by surrounding spaces, so
        // after trimming the second adds nothing. "4242" is unknown to the portal, while "4243"
        // was added just above.
        for (String user : new String[]{" ann@mail.example ", "4242", "ann@mail.example", "4243"}) {
            input.setText(user);
            activity.findViewById(R.id.talvovanInviteUsersBtnAdd).performClick();
        }
        // Runs queued main-thread work so the list adapter reflects the added rows before they are
        // counted.
        ShadowLooper.idleMainLooper();
        android.widget.ListView list = activity.findViewById(R.id.talvovanInviteUsersListView);
        assertEquals(3, list.getAdapter().getCount());

        // an e-mail and a known user are invited, an unknown id is refused
        activity.findViewById(R.id.talvovanInviteUsersBtnSend).performClick();
        // Only row 0 is awaited; rows 1 and 2 are then read at once.
        waitFor(() -> shownResult(list, 0) != null);
        assertEquals("отправлено", shownResult(list, 0));
        assertEquals("не отправлено", shownResult(list, 1));
        assertEquals("отправлено", shownResult(list, 2));
        // The portal records only the accepted entries, in the order they were sent: the e-mail
        // and the known user id.
        assertEquals("[ann@mail.example, 4243]", portal.invited(id).toString());
    }
}
