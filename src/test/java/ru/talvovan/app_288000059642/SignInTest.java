/*
 * Robolectric tests of sign-in, sign-out, the main menu and the user directory, run against a
 * local portal server that answers the app's login and directory hosts. setUp starts a fresh
 * process with one portal account, "anna", and routes the login host to the portal. It also swaps
 * NClient.serverPorts for a closed local port after saving the old map, so plain sign-in tests
 * connect nowhere. Tests that need a live client call signIn, which points the ports at a
 * MessagingServer instead. Sign-in runs on its own thread, so waitFor polls while draining the
 * main looper. tearDown closes screens, clears the session, restores the ports and unroutes both
 * hosts.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import ru.talvovan.app_288000059642.adapters.Row;
import ru.talvovan.app_288000059642.adapters.TreeNode;
import ru.talvovan.app_288000059642.appinfo.MainSubscr;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.stub.MessagingServer;
import ru.talvovan.app_288000059642.stub.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /** The host of the app's fixed sign-in URL (TalvovanUrls.loginUrl). */
    private static final String LOGIN_HOST = "adm.registry.example";
    /** The host of the app's fixed directory URL (TalvovanUrls.catalogInfoUrl). */
    private static final String DIRECTORY_HOST = "m.portal.example";

    /**
     * Rebuilt in setUp for each test and stopped in tearDown.
     */
    private PortalServer portal;
    /**
     * Created either by a test that preloads groups, elements or contacts, or by signIn when still
     * null. tearDown closes it only if set.
     */
    private MessagingServer messaging;
    /**
     * Copy of NClient.serverPorts taken in setUp and put back in tearDown. LinkedHashMap keeps the
     * original order of hosts when they are restored.
     */
    private final Map<String, Integer> servers = new LinkedHashMap<>();

    @Before
    public void setUp() throws Exception {
        LauncherTest.freshProcess();
        portal = new PortalServer();
        // group_minitel is the talvovan id of the organisation group gr_id names (1:17)
        portal.addAccount("anna", "Secret-1", 4242, 17, "287000000017", "sess-pw-9");
        portal.start();
        portal.route(LOGIN_HOST);
        // Once signed in the client connects to its servers: here a closed port on this machine.
        servers.putAll(NClient.serverPorts);
        NClient.serverPorts.clear();
        // Port 0 binds a free port, and try-with-resources closes the socket at once, so the port
        // stored in serverPorts has nothing listening on it.
        try (ServerSocket closed = new ServerSocket(0)) {
            NClient.serverPorts.put("127.0.0.1", closed.getLocalPort());
        }
    }

    @After
    public void tearDown() throws Exception {
        LauncherTest.closeScreens();
        MainMenuActivity.clearMainMenu("test");
        NClient.getInstance().setSession(null);
        NClient.serverPorts.clear();
        NClient.serverPorts.putAll(servers);
        PortalServer.unroute(LOGIN_HOST);
        PortalServer.unroute(DIRECTORY_HOST);
        portal.stop();
        if (messaging != null) {
            messaging.close();
        }
    }

    /**
     * Fills the latest dialog, which must be showing, and presses OK. The dialog is returned so
     * callers can tell when a different dialog replaces it.
     */
    private static Dialog typeIntoSignInDialog(String login, String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.webdavEnterCredentialsLoginText)).setText(login);
        ((EditText) dialog.findViewById(R.id.webdavEnterCredentialsPasswordText)).setText(password);
        dialog.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();
        return dialog;
    }

    /** The sign-in runs on a thread of its own and reports back through the main looper. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Gives up after 10000 ms. The condition is checked before each 20 ms sleep, so one
        // already true returns at once. Idling the main looper each round runs what the sign-in
        // thread posted.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void signInStoresTheSession() throws Exception {
        LauncherTest.startApp();
        // Typed with spaces and a capital letter; the test expects the login to be stored as
        // "anna".
        typeIntoSignInDialog(" Anna ", "Secret-1");
        // the last step of the sign-in restarts the client for the user
        waitFor(() -> SessionManager.serverFlag);

        assertEquals(4242, NClient.getSavedRvsId());
        assertEquals("sess-pw-9", NClient.getSavedPassword());
        assertTrue(NClient.registeredUserExists());
        NClient.UserSession saved = new NClient.UserSession();
        saved.loadFromPrefs(false);
        assertEquals("anna", saved.login);
        assertEquals(17, saved.getGroupId());
        assertEquals("287000000017", saved.getGroupMinitel());
        assertTrue(saved.needsRelogin());
    }

    @Test
    public void wrongPasswordIsRefusedAndAskedAgain() throws Exception {
        LauncherTest.startApp();
        // "secret-2" is not the account's password. The wait ends when a new dialog replaces the
        // first, meaning the app asked again.
        final Dialog first = typeIntoSignInDialog("anna", "secret-2");
        waitFor(() -> ShadowDialog.getLatestDialog() != first);

        // The toast must carry the client's text for error code -4, and no user id may be saved.
        assertEquals(NClient.getErrorText(-4), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, NClient.getSavedRvsId());
        assertFalse(NClient.registeredUserExists());
    }

    /** Signs anna in through the dialog; her client connects to the messaging stand-in. */
    private ContactsMainMenuActivity signIn() throws Exception {
        // Keeps a server a test has already filled with groups, elements or contacts; otherwise
        // makes one with an empty argument.
        messaging = messaging != null ? messaging : new MessagingServer("");
        portal.join(messaging);
        // Replaces the closed port from setUp, so the signed-in client connects to the messaging
        // server.
        NClient.serverPorts.clear();
        NClient.serverPorts.put("127.0.0.1", messaging.getPort());
        LauncherTest.startProviders();
        ContactsMainMenuActivity main = LauncherTest.startApp();
        typeIntoSignInDialog("anna", "Secret-1");
        // Both flags are needed: the client restarted for the user and the main screen built its
        // interface.
        waitFor(() -> SessionManager.serverFlag && main.userInterfaceStarted);
        return main;
    }

    @Test
    public void theOwnRowAndTheMenuHeaderShowTheAccountsName() throws Exception {
        // Gives user 4242 a display name on the portal. Group 0 of the contacts list is the user's
        // own card, so its one child and the menu header must both show that name.
        portal.addUser("4242", "Анна Петрова", null);
        ContactsMainMenuActivity main = signIn();
        ExpandableListView list = ContactsTest.tab(main, ContactListFragment.class).getView().findViewById(R.id.contactsListView);
        // the first group is the user's own card, his row under it
        waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1 && "Анна Петрова".equals(((TextView) list.getExpandableListAdapter()
                .getChildView(0, 0, false, null, list).findViewById(R.id.ContactsUserName)).getText().toString()));
        assertEquals("Анна Петрова", ((TextView) openMenu(main).findViewById(R.id.activityMainMenuUserName)).getText().toString());
    }

    @Test
    public void aSignedInUserWithAHomePageGetsTheHomePageTab() throws Exception {
        Map<String, String> page = new LinkedHashMap<>();
        page.put("home_type", "standard");
        // One link as JSON, whose caption "Shop" must appear once the tab is opened.
        page.put("urls", "[{\"caption\":\"Shop\",\"url\":\"https://shop.example/\"}]");
        portal.addHomepage("4242", page);
        ContactsMainMenuActivity main = signIn();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(ContactsTest.tab(main, TalvovanHomepageFragment.class));
        // opened, the tab shows the page's links
        main.selectTab("startpage_fragment_code", null, false, true, "test");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ChatTest.find(main.getWindow().getDecorView(), "Shop"));
    }

    /** The first view under view (itself included) that matches. */
    static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view of the main menu (or of a view group) whose tag is the entry with this key. */
    static View entry(View view, String key) {
        // Menu rows carry a TreeNode tag whose description is the entry key, for example
        // "app_settings".
        return find(view, v -> v.getTag() instanceof TreeNode && key.equals(((TreeNode) v.getTag()).description));
    }

    /** Opens the main menu by the action bar's button, as the user does. */
    static View openMenu(ContactsMainMenuActivity main) {
        // Runs one second of main-looper time, so posts delayed while the screen settles have run
        // before the button must be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View button = main.findViewById(R.id.contactsActionBarLayoutBtnBack);
        assertTrue(button.isShown());
        button.performClick();
        // Returns the menu dialog's decor view, so entries can be searched with find or entry.
        assertTrue(MainMenuActivity.menuDialog.isShowing());
        return MainMenuActivity.menuDialog.getWindow().getDecorView();
    }

    @Test
    public void signedInUserOpensMainMenuEntriesByItsButton() throws Exception {
        ContactsMainMenuActivity main = signIn();
        // the bar's other button, set while the tabs were laid out, shows its word
        assertTrue(main.findViewById(R.id.forumsActionBarAddText).getWidth() > 0);
        // Each pair is a menu entry key and the activity class its click must start. The menu is
        // opened again for every entry.
        String[][] entries = {{"app_settings", ApplicationSettingsActivity.class.getName()},
                {"talvovan_notifications", TalvovanNotificationsActivity.class.getName()},
                {"attention_on", AttentionOnActivity.class.getName()}};
        for (String[] entry : entries) {
            entry(openMenu(main), entry[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(entry[1], next.getComponent().getClassName());
        }
        assertFalse(main.isFinishing());
    }

    @Test
    public void theMenusOrganisationCommunityAndHeaderOpenTheirCards() throws Exception {
        // "sess-pw-9" matches the account's session password. Group 17 gets a name, element 2:4242
        // (anna's card) names community 31, and element 4:31 is that community.
        messaging = new MessagingServer("sess-pw-9");
        // anna's own card names her main community, and her organisation (group 17) as the portal holds it
        messaging.groups.put(17, "Рога и копыта");
        messaging.addElement(2, 4242, "anna", "<edit><main_community_id>31</main_community_id></edit>");
        messaging.addElement(4, 31, "Шахматы", "");
        ContactsMainMenuActivity main = signIn();
        // the menu lists them once her card has come from the server
        waitFor(() -> NClient.getGroup().getCurrentSection() != null && NClient.getGroup().getMainSection() != null);
        // Each row is a menu key and the element the started Intent must carry. A null key means a
        // click on the menu header, which opens the organisation 1:17. The other keys open a popup
        // list whose first item is clicked.
        String[][] rows = {{"main_menu_orgs", "1:17"}, {"main_menu_communities", "4:31"}, {null, "1:17"}};
        for (String[] row : rows) {
            View menu = openMenu(main);
            if (row[0] == null) {
                menu.findViewById(R.id.activityMainMenuHeaderLay).performClick();
            } else {
                entry(menu, row[0]).performClick();
                ExpandableListView list = (ExpandableListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
                list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertNotNull(row[1], next);
            assertEquals(row[1], next.getStringExtra("bundle_param_element"));
            // Cleared so the next round opens a freshly built menu.
            MainMenuActivity.clearMainMenu("test");
        }
    }

    @Test
    public void theDirectoryOfAContactGroupsMenuShowsTheUsersOrganisation() throws Exception {
        messaging = new MessagingServer("sess-pw-9");
        messaging.groups.put(17, "Рога и копыта");
        // Puts Olga (4243) in anna's contact group 1, so the contacts tab has that group's menu
        // button for openDirectory.
        messaging.addContact(4242, 1, 4243, "Olga");
        // The portal channel uses the minitel of group 17 and lists 4242 and 4243 as members;
        // routing the directory host sends the app's directory requests to the portal.
        portal.addChannel("287000000017", "Рога и копыта", "4242", "4243");
        portal.route(DIRECTORY_HOST);
        UsersCatalogActivity directory = openDirectory(signIn());

        ExpandableListView tree = directory.findViewById(R.id.usersCatalogAvailableUsersListView);
        waitFor(() -> tree.getExpandableListAdapter() != null && tree.getExpandableListAdapter().getGroupCount() > 0);
        assertNotNull(MainMenuTest.rowWithCaption(tree.getExpandableListAdapter().getGroupView(0, true, null, tree), "Рога и копыта"));
    }

    /** The directory that "Добавить в группу" of contact group 1's menu in the contacts tab opens. */
    private static UsersCatalogActivity openDirectory(ContactsMainMenuActivity main) throws Exception {
        // Matches the menu button of contact group 1 by its id and its Element tag. The loop
        // climbs from the caption's view to the nearest ancestor with a click listener, because
        // that ancestor handles the click.
        Predicate<View> groupMenu = v -> v.getId() == R.id.ContactsUserMenuImgBtnLayout && v.getTag() instanceof Element && ((Element) v.getTag()).getId() == 1;
        waitFor(() -> find(main.getWindow().getDecorView(), groupMenu) != null);
        find(main.getWindow().getDecorView(), groupMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View add = MainMenuTest.rowWithCaption(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Добавить в группу");
        while (!add.hasOnClickListeners()) {
            add = (View) add.getParent();
        }
        add.performClick();
        // The directory is built from the Intent the click started.
        return Robolectric.buildActivity(UsersCatalogActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theDirectoryOfAnOrganisationWithADepartmentShowsItsStructureAndFindsAPersonThere() throws Exception {
        messaging = new MessagingServer("sess-pw-9");
        messaging.addContact(4242, 1, 4243, "Olga");
        portal.addUser("4244", "Boris Orlov", null);
        portal.addChannel("287000000017", "Рога и копыта", "4242");
        // Department 901, "Цех", holds user 4244 (Boris Orlov), while the organisation lists only
        // 4242.
        portal.addDepartment("287000000017", 901, "Цех", "4244");
        portal.route(DIRECTORY_HOST);
        UsersCatalogActivity directory = openDirectory(signIn());
        EditText query = directory.findViewById(R.id.usersCatalogSearchText);
        // the first search asks for the organisation's structure: its list then shows the organisation, the department with its person
        query.setText("orlov");
        directory.findViewById(R.id.usersCatalogBtnSearch).performClick();
        ExpandableListView structure = directory.findViewById(R.id.usersCatalogAvailableUsersFromDBListView);
        // Two groups are expected: the organisation first and the department second, with Boris as
        // the department's first child.
        waitFor(() -> structure.isShown() && structure.getExpandableListAdapter().getGroupCount() == 2
                && MainMenuTest.rowWithCaption(structure.getExpandableListAdapter().getGroupView(0, true, null, structure), "Рога и копыта") != null);
        assertNotNull(MainMenuTest.rowWithCaption(structure.getExpandableListAdapter().getGroupView(1, true, null, structure), "Цех"));
        assertNotNull(MainMenuTest.rowWithCaption(structure.getExpandableListAdapter().getChildView(1, 0, false, null, structure), "Boris"));

        // searched again, he is found in the structure, not by the portal's search
        directory.findViewById(R.id.usersCatalogBtnSearch).performClick();
        ListView found = directory.findViewById(R.id.usersCatalogCurrentSearchListView);
        waitFor(() -> found.isShown() && found.getAdapter().getCount() == 1 && ((Row) found.getAdapter().getItem(0)).isCatalogItem);
        assertNotNull(MainMenuTest.rowWithCaption(found.getAdapter().getView(0, null, found), "Boris"));

        // a search that matches nobody says so
        query.setText("zzzz");
        directory.findViewById(R.id.usersCatalogBtnSearch).performClick();
        TextView nobody = directory.findViewById(R.id.usersCatalogNothingAvailableCaption);
        waitFor(() -> directory.findViewById(R.id.usersCatalogNothingAvailableLayout).isShown() && "Не найдено ни одного пользователя".equals(nobody.getText().toString()));
        assertTrue(nobody.isShown());
    }

    @Test
    public void theDirectoryOpenedAgainAfterItsStructureFailedToLoadShowsItOnce() throws Exception {
        messaging = new MessagingServer("sess-pw-9");
        messaging.addContact(4242, 1, 4243, "Olga");
        // Without a channel yet, the portal knows no organisation for minitel 287000000017.
        portal.addUser("4244", "Boris Orlov", null);
        portal.route(DIRECTORY_HOST);
        ContactsMainMenuActivity main = signIn();
        UsersCatalogActivity directory = openDirectory(main);
        // the portal does not know the organisation yet: the first search gets no structure, only the portal's search finds him
        ((EditText) directory.findViewById(R.id.usersCatalogSearchText)).setText("orlov");
        directory.findViewById(R.id.usersCatalogBtnSearch).performClick();
        ListView found = directory.findViewById(R.id.usersCatalogCurrentSearchListView);
        waitFor(() -> found.isShown() && found.getAdapter().getCount() == 1);
        // Added only after the first search, so the structure is there for the second directory.
        portal.addChannel("287000000017", "Рога и копыта", "4242");

        // opened again while the first is still open (both then show the structure), a search there gets it: the organisation lists its one person once
        directory = openDirectory(main);
        ((EditText) directory.findViewById(R.id.usersCatalogSearchText)).setText("orlov");
        directory.findViewById(R.id.usersCatalogBtnSearch).performClick();
        ExpandableListView structure = directory.findViewById(R.id.usersCatalogAvailableUsersFromDBListView);
        // One group with one child shows the person is not listed twice after the failed first
        // load.
        waitFor(() -> structure.isShown() && structure.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(1, structure.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void signOutOnThisDeviceAsksForSignInAgain() throws Exception {
        ContactsMainMenuActivity main = signIn();
        signOut(main);

        // Sign-out finishes the main screen and removes the stored user.
        assertTrue(main.isFinishing());
        assertFalse(NClient.registeredUserExists());
        final Dialog before = ShadowDialog.getLatestDialog();
        // Starting the activity that sign-out launched must show a new sign-in dialog.
        Robolectric.buildActivity(ContactsMainMenuActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.webdavEnterCredentialsLoginText));
        // not cancelable: back leaves it, Cancel asks again
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        // Cancel must replace the dialog with another showing one, so the user is asked again.
        dialog.findViewById(R.id.webdavEnterCredentialsBtnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void signingInAgainInOneProcessKeepsOneSetOfReceivers() throws Exception {
        // Olga gives the contacts tab a row to wait for, which shows the session has loaded before
        // receivers are counted.
        messaging = new MessagingServer("");
        messaging.addContact(4242, 1, 4243, "Olga");
        ContactsMainMenuActivity main = signIn();
        waitForContact(main, "Olga");
        // Counted after the first sign-in, then compared after signing out and in again in the
        // same process: the number must not grow.
        int receivers = receivers();
        signOut(main);
        ContactsMainMenuActivity again = LauncherTest.startApp();
        typeIntoSignInDialog("anna", "Secret-1");
        waitFor(() -> again.userInterfaceStarted);
        waitForContact(again, "Olga");
        // the session's one set, as a new process has: a second CatalogStore would stamp element rows the first's catalog never loads
        assertEquals(receivers, receivers());
    }

    /** Waits for the contacts tab to show a contact by this name. */
    private static void waitForContact(ContactsMainMenuActivity main, String name) throws Exception {
        // Scans every child of every group, rebuilding each row view, until one shows this exact
        // name.
        ExpandableListView list = ContactsTest.tab(main, ContactListFragment.class).getView().findViewById(R.id.contactsListView);
        waitFor(() -> {
            ExpandableListAdapter rows = list.getExpandableListAdapter();
            for (int g = 0; g < rows.getGroupCount(); g++)
                for (int c = 0; c < rows.getChildrenCount(g); c++)
                    if (name.equals(((TextView) rows.getChildView(g, c, false, null, list).findViewById(R.id.ContactsUserName)).getText().toString()))
                        return true;
            return false;
        });
    }

    /** The receivers registered with MainSubscr (each BufferReceiver registers itself when made). */
    private static int receivers() throws Exception {
        // Reads MainSubscr's private field "handlers" by reflection and returns the size of its
        // list.
        Field handlers = MainSubscr.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        return ((List<?>) handlers.get(MainSubscr.getInstance())).size();
    }

    /** Signs out on this device from the main menu's user entry, as the user does. */
    private static void signOut(ContactsMainMenuActivity main) {
        // The user entry opens a popup; its list is searched by item text.
        openMenu(main).findViewById(R.id.activityMainMenuUserLayout).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = listIn(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf compares each item's text, and every item with this text is clicked.
            if ("Выйти на этом устройстве".equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Same depth-first search as find, returning the first ListView or null.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
