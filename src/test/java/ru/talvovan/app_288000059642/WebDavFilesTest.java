/*
 * Tests the WebDAV public files screens against a local WebDAV server that serves a temporary
 * folder. setUp fills that folder with a subfolder and two files, then starts the server with a
 * login and password. useWebDavRoot writes group settings that point the app at the server, and a
 * portal is started for the portal URLs. Tests drive the screens by tapping rows, popup menus and
 * dialogs, then poll with waitFor until the list or the folder on disk shows the result. Static
 * app state is shared across tests in the process: the download folder, the home page JSON, the
 * settings element and the last context menu window. setUp and tearDown reset it so one test does
 * not see another's. Every activity started through start() is recorded so tearDown can destroy
 * it.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import ru.talvovan.app_288000059642.adapters.EntryInfo;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.marks.DownloadedFilesPanel;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.stub.PortalServer;
import ru.talvovan.app_288000059642.stub.WebDavServer;
import ru.talvovan.app_288000059642.utils.ContextMenus;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.HomepageManager;
import ru.talvovan.app_288000059642.utils.LinkClickHandler;
import ru.talvovan.app_288000059642.utils.PublicFileStorage;
import ru.talvovan.app_288000059642.utils.WebDavDatabase;
import ru.talvovan.app_288000059642.utils.WebDavUtils;

/** The public files screen against the stand-in WebDAV server, set up through the portal settings. */
@RunWith(RobolectricTestRunner.class)
public class WebDavFilesTest {

    /**
     * Gives every test a fresh folder that JUnit deletes afterwards; the server's root lives under
     * it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A new server per test, serving the folder made in setUp.
     */
    private WebDavServer server;
    /** The portal stand-in for what the screens ask the portal (public content, edit-settings link). */
    private final PortalServer portal = new PortalServer();

    /** Points the app at url as its WebDAV root, the way the portal's group settings do. */
    private static void useWebDavRoot(String url, String login, String password) {
        WebDavDatabase.createTables(); // as a login does (SessionManager.initUserArea)
        // the settings are found under the group key, which comes from the home page element
        DbHelper.Params.putString("APP_HOMEPAGE_INFO_JSON", "{\"homepage_type\":1,\"minitel\":\"RV7000000042\"}");
        // Cleared first so ensureLoaded reads the JSON just written instead of keeping one loaded
        // earlier.
        HomepageManager.homepageJson = null;
        HomepageManager.ensureLoaded();
        // The settings type embeds the group key for the current mode, so this element is the one
        // the app finds for its group.
        String content = "<RVS_SETTINGS_TYPE>TALVOVAN_SETTINGS_" + NClient.getGroupKeyForMode() + "</RVS_SETTINGS_TYPE>"
                + "<allow_root_folder>on</allow_root_folder><storage_type>webdav</storage_type>"
                + "<root_folder>" + url + "</root_folder><login>" + login + "</login><password>" + password + "</password>";
        // EL_ID 900001 is the same id tearDown deletes, so the two must stay in step.
        DbHelper.execSql(SqlQueries.Elements.buildUpsert(900001, 7, "settings", content, 0, 0, 0));
        // Reloads the public storage settings from the element just written.
        PublicFileStorage.loadSettings(false);
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper between checks. The final assert
     * makes a timeout fail the test instead of returning quietly.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        forgetDownloadDir();
        // b.txt is written before a.txt, yet the lists expect docs, a.txt, b.txt, so the screen
        // orders folders first and then names, not by creation.
        File root = tmp.newFolder("root");
        new File(root, "docs").mkdir();
        Files.write(new File(root, "b.txt").toPath(), "bb".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        // The server accepts only this login and password; tests that set a different password are
        // refused.
        server = new WebDavServer(root, "ivan", "secret");
        server.start();
        // Uses the same credentials as the server, so listing succeeds without a prompt.
        useWebDavRoot(server.getRootUrl(), "ivan", "secret");
        portal.start();
        CommunitiesTest.portalUrls(portal, CommunitiesTest.ELEMENT_URLS);
    }

    /** The app keeps its download folder for the process; each test has its own files folder. */
    private static void forgetDownloadDir() throws Exception {
        // The field is private static, so reflection with a null receiver clears it, and the next
        // getDownloadDir call works out the folder again.
        Field cached = WebDavUtils.class.getDeclaredField("cachedDownloadDir");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    /**
     * Every controller started through start() is kept so tearDown can pause, stop and destroy it
     * in order.
     */
    private final ArrayList<ActivityController<?>> started = new ArrayList<>();

    private <T extends Activity> T start(ActivityController<T> controller) {
        started.add(controller);
        return controller.setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Activities go down before the servers stop, so no screen is left talking to a closed
        // port.
        for (ActivityController<?> c : started)
            c.pause().stop().destroy();
        LauncherTest.closeScreens();
        server.stop();
        portal.stop();
        // no portal settings are left behind for the other tests in this process
        DbHelper.Params.putString("APP_HOMEPAGE_INFO_JSON", "");
        DbHelper.getWritableDb().delete("ELEMENTS", "EL_ID = ?", new String[] {"900001"});
        HomepageManager.homepageJson = null;
        HomepageManager.parseJson();
        PublicFileStorage.loadSettings(false);
        forgetDownloadDir();
    }

    /** The screen as a tapped folder link opens it (WebDavUtils.showResourceMenu). */
    private WebDavPublicFilesActivity openScreen() {
        // The screen opens on the server's root URL using settings entry 0, the one useWebDavRoot
        // writes.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("WEBDAV_PUBLIC_FILES_START_URL", server.getRootUrl());
        intent.putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", 0);
        return start(Robolectric.buildActivity(WebDavPublicFilesActivity.class, intent));
    }

    /** The names the list shows. */
    private static ArrayList<String> names(ListView list) {
        // A null adapter yields an empty list, so waitFor can poll before the screen has set its
        // adapter.
        ArrayList<String> names = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            names.add(((EntryInfo) a.getItem(i)).name);
        return names;
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose text equals the
     * given text, or null when none matches.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Taps a row's menu button, then the menu item. */
    private static void tapMenu(ListView list, String name, String action) {
        // Builds the row fresh from the adapter at the name's position; the name must be listed,
        // or the position is -1.
        View row = list.getAdapter().getView(names(list).indexOf(name), null, list);
        row.findViewById(R.id.oneWebdavResMenuBtn).performClick();
        // The menu opens through the main looper and is left in ContextMenus.menuWindow, where the
        // item is then looked up.
        ShadowLooper.idleMainLooper();
        tap(ContextMenus.menuWindow.getContentView(), action);
    }

    private static void open(ListView list, String name) {
        View row = list.getAdapter().getView(names(list).indexOf(name), null, list);
        row.findViewById(R.id.oneWebdavResCaptionTextView).performClick();
    }

    /** Taps the view showing text, or the nearest parent that takes taps. */
    private static void tap(View root, String text) {
        // The text must be somewhere in the tree and some ancestor must take clicks, since the
        // loop climbs parents until it finds a click listener.
        View v = findText(root, text);
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types a name into the name dialog (new folder, rename) and confirms. */
    private static void answer(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.createFolderNameText)).setText(text);
        dialog.findViewById(R.id.createFolderBtnOk).performClick();
    }

    @Test
    public void listsTheFolderAndUploadsAFile() throws Exception {
        WebDavPublicFilesActivity activity = openScreen();
        ListView list = activity.findViewById(R.id.webdavPublicFilesListView);
        // Folders come first, then files by name, as the expected order shows.
        waitFor(() -> names(list).equals(Arrays.asList("docs", "a.txt", "b.txt")));
        assertFalse(activity.findViewById(R.id.webdavPublicFilesNoItemsCaptionText).isShown());
        // a row holds its icon, name and menu button side by side, one icon high
        assertTrue(list.getChildAt(1).getHeight() < 2 * DrawableUtils.getInstance().iconSize);

        File picked = tmp.newFile("notes report.txt");
        Files.write(picked.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // as the file picker started by the upload button answers (WebDavUtils.openFileBrowser)
        activity.onActivityResult(118, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File uploaded = new File(tmp.getRoot(), "root/notes report.txt");
        // The new name sorts after b.txt, so it is listed last.
        waitFor(() -> names(list).equals(Arrays.asList("docs", "a.txt", "b.txt", "notes report.txt")));
        assertEquals("hello", new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void copiesMovesAndDeletesFromTheItemMenu() throws Exception {
        WebDavPublicFilesActivity activity = openScreen();
        ListView list = activity.findViewById(R.id.webdavPublicFilesListView);
        View pasteRow = activity.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        File root = new File(tmp.getRoot(), "root");
        waitFor(() -> names(list).size() == 3);

        // Copy marks a.txt; after docs opens, the paste row's action puts it there.
        tapMenu(list, "a.txt", activity.getString(R.string.action_webdav_item_copy_resource));
        open(list, "docs");
        waitFor(() -> names(list).isEmpty());
        pasteRow.findViewById(R.id.oneWebdavResActionTextView).performClick();
        waitFor(() -> names(list).equals(Arrays.asList("a.txt")));
        // After a copy, the original stays in the root.
        assertTrue(new File(root, "a.txt").exists());

        // Back returns to the root listing, where b.txt is then cut.
        activity.onBackPressed();
        waitFor(() -> names(list).size() == 3);
        tapMenu(list, "b.txt", activity.getString(R.string.action_webdav_item_cut_resource));
        open(list, "docs");
        waitFor(() -> names(list).size() == 1);
        pasteRow.findViewById(R.id.oneWebdavResActionTextView).performClick();
        waitFor(() -> names(list).equals(Arrays.asList("a.txt", "b.txt")));
        // After a cut and paste, the original is gone from the root.
        assertFalse(new File(root, "b.txt").exists());

        // a.txt here is the copy inside docs, since the list is still showing that folder.
        tapMenu(list, "a.txt", "Удалить файл");
        // Confirms the delete dialog through its view with id 2.
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        waitFor(() -> names(list).equals(Arrays.asList("b.txt")));
        assertFalse(new File(root, "docs/a.txt").exists());
    }

    @Test
    public void opensAFileByDownloadingItAndListsItAmongDownloads() throws Exception {
        WebDavPublicFilesActivity activity = openScreen();
        ListView list = activity.findViewById(R.id.webdavPublicFilesListView);
        waitFor(() -> names(list).size() == 3);
        File dir = WebDavUtils.getDownloadDir();
        // Registers free-space figures for the download folder so the download is allowed to
        // start.
        ShadowStatFs.registerStats(dir, 1000, 500, 500);

        open(list, "b.txt");
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        // The started activity wraps the view intent in EXTRA_INTENT, and that inner intent must
        // carry a content URI rather than a file path.
        Intent view = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", view.getData().getScheme());
        String[] downloaded = dir.list();
        assertEquals(1, downloaded.length);
        // The stored name is a prefix, an underscore and the original name; the downloads screen
        // splits it back into baseName and suffix.
        assertTrue(downloaded[0].endsWith("_b.txt"));
        assertEquals("bb", new String(Files.readAllBytes(new File(dir, downloaded[0]).toPath()), StandardCharsets.UTF_8));

        WebDavDownloadedFilesActivity downloads = start(Robolectric.buildActivity(WebDavDownloadedFilesActivity.class));
        ListAdapter dl = ((ListView) downloads.findViewById(R.id.webdavDownloadedFilesListView)).getAdapter();
        assertEquals(1, dl.getCount());
        DownloadedFilesPanel.FileEntry entry = (DownloadedFilesPanel.FileEntry) dl.getItem(0);
        assertEquals("b.txt", entry.baseName + entry.suffix);

        // Deleting all downloads clears both the list and the folder on disk.
        downloads.findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        waitFor(() -> dl.getCount() == 0);
        assertEquals(0, dir.list().length);
    }

    @Test
    public void aDownloadStillRunningIsListedAsRunning() throws Exception {
        String url = server.getRootUrl() + "b.txt";
        // The task is built but never executed, so it is still registered as running when the
        // downloads screen reads it.
        WebDavUtils.DownloadFileTask task = new WebDavUtils.DownloadFileTask(url,
                new File(WebDavUtils.getDownloadDir(), "7_b.txt"), 0, "7", "", "b.txt", null, true);
        DownloadedFilesPanel.addDownload(url, task);
        try {
            WebDavDownloadedFilesActivity downloads = start(Robolectric.buildActivity(WebDavDownloadedFilesActivity.class));
            ListAdapter dl = ((ListView) downloads.findViewById(R.id.webdavDownloadedFilesListView)).getAdapter();
            waitFor(() -> dl.getCount() == 1);
            // in progress, neither shown nor stored as failed
            assertEquals(0, ((DownloadedFilesPanel.FileEntry) dl.getItem(0)).status);
        } finally {
            // Unregisters the task even if the assert fails, so later tests do not list it.
            DownloadedFilesPanel.removeDownload(url, task, false, true);
        }
    }

    @Test
    public void aFailedDownloadIsNotRecordedAsTheCurrentCopy() throws Exception {
        // the file went from the server after it was listed; an older copy is still on the device
        String url = server.getRootUrl() + "gone.txt";
        File local = new File(WebDavUtils.getDownloadDir(), "7_gone.txt");
        Files.write(local.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        String modified = "Tue, 15 Dec 2026 10:00:00 GMT";
        // The file is not on the server, so this download fails while an older local copy of the
        // same name is present.
        WebDavUtils.DownloadFileTask task = new WebDavUtils.DownloadFileTask(url, local, 0, "7", modified, "gone.txt", null, false);
        task.execute();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // so Открыть downloads it again rather than opening the old copy
        assertTrue(WebDavDatabase.queryFileInfo("gone.txt", url, modified).changed);
    }

    @Test
    public void asksForCredentialsWhenTheStoredOnesAreRefused() throws Exception {
        // Replaces setUp's settings with a password the server refuses.
        useWebDavRoot(server.getRootUrl(), "ivan", "old");
        WebDavPublicFilesActivity activity = openScreen();
        ListView list = activity.findViewById(R.id.webdavPublicFilesListView);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Nothing is listed while the credentials dialog is up.
        assertTrue(names(list).isEmpty());

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.webdavEnterCredentialsLoginText)).setText("ivan");
        ((TextView) dialog.findViewById(R.id.webdavEnterCredentialsPasswordText)).setText("secret");
        // Once the right password is entered, the same screen lists the root's three entries.
        dialog.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();
        waitFor(() -> names(list).size() == 3);
    }

    @Test
    public void uploadOnAUsersFilesTabOpensThePickerOnceStorageIsAllowed() throws Exception {
        ContactsMainMenuActivity main = ContactsTest.signedIn();
        // Settings and portal URLs are set again after signing in, which happens after setUp wrote
        // them.
        useWebDavRoot(server.getRootUrl(), "ivan", "secret");
        CommunitiesTest.portalUrls(portal, CommunitiesTest.ELEMENT_URLS);
        // Element 17 in catalog 2 is the user whose files tab is opened next.
        Catalog.getCatalog(2).createElement(17, true).setContent("Lena", "", 0);
        BaseActivity.openFiles(main, 17, 2, 3, null, null);
        OtherUserActivity card = start(Robolectric.buildActivity(OtherUserActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()));
        ShadowLooper.idleMainLooper();
        ContactsTest.tab(card, OtherUserPublicFilesFragment.class).getView()
                .findViewById(R.id.webdavPublicFilesUploadFileImg).performClick();
        String storage = Manifest.permission.READ_EXTERNAL_STORAGE;
        // Upload first asks for read storage permission instead of opening the picker.
        assertEquals(storage, Shadows.shadowOf(card).getLastRequestedPermission().requestedPermissions[0]);

        // the user allows it, and the system answers the request
        Shadows.shadowOf(card.getApplication()).grantPermissions(storage);
        card.onRequestPermissionsResult(Shadows.shadowOf(card).getLastRequestedPermission().requestCode,
                new String[] {storage}, new int[] {0});
        // Once permission is granted, the file picker is started with request code 118, the code
        // the first test answers.
        assertEquals(118, Shadows.shadowOf(card).getNextStartedActivityForResult().requestCode);
        NClient.getInstance().setSession(null);
    }

    @Test
    public void createsAFolderAndRenamesAFile() throws Exception {
        WebDavPublicFilesActivity activity = openScreen();
        ListView list = activity.findViewById(R.id.webdavPublicFilesListView);
        waitFor(() -> names(list).size() == 3);

        activity.findViewById(R.id.webdavPublicFilesMenuBtn).performClick();
        ShadowLooper.idleMainLooper();
        // Create folder is offered in the screen menu's popup, taken here as the latest popup
        // window.
        tap(Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), activity.getString(R.string.action_webdav_create_folder));
        answer("new one");
        // The new folder sorts among the folders ahead of the files.
        waitFor(() -> names(list).equals(Arrays.asList("docs", "new one", "a.txt", "b.txt")));
        assertTrue(new File(tmp.getRoot(), "root/new one").isDirectory());

        tapMenu(list, "a.txt", activity.getString(R.string.action_webdav_item_rename));
        answer("c d.txt");
        // The renamed file, with a space in its name, sorts after b.txt.
        waitFor(() -> names(list).equals(Arrays.asList("docs", "new one", "b.txt", "c d.txt")));
        assertTrue(new File(tmp.getRoot(), "root/c d.txt").isFile());
    }

    @Test
    public void showsAColleaguesFoldersCreatingTheSharedOne() throws Exception {
        File root = new File(tmp.getRoot(), "root");
        // Files already in Users/17 are what the fragment lists before the shared folder exists.
        new File(root, "Users/17").mkdirs();
        Files.write(new File(root, "Users/17/y.txt").toPath(), "y".getBytes(StandardCharsets.UTF_8));
        Bundle args = new Bundle();
        // The fragment's element and folder mode are passed in the same argument keys the app
        // uses.
        args.putString("bundle_param_element", "2:17");
        args.putString("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", "3");
        OtherUserPublicFilesFragment fragment = new OtherUserPublicFilesFragment();
        fragment.setArguments(args);
        WebDavDownloadedFilesActivity host = start(Robolectric.buildActivity(WebDavDownloadedFilesActivity.class));
        // commitNow attaches the fragment at once, so its view and list can be read on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = fragment.getView().findViewById(R.id.webdavPublicFilesListView);
        waitFor(() -> names(list).equals(Arrays.asList("y.txt")));

        // the folder shared with the signed-in user is made on first use: Users/<lower id>c/<higher id>
        int me = NClient.getRvsId();
        // With the signed-in id 5, for example, the path is Users/5c/17: the lower id takes the c
        // suffix and the higher id is the subfolder.
        File shared = new File(root, "Users/" + Math.min(me, 17) + "c/" + Math.max(me, 17));
        fragment.forwardAction(2, null, null, null, null);
        waitFor(shared::isDirectory);
        // The shared folder is new, so the list switches to an empty listing.
        waitFor(() -> names(list).isEmpty());
    }

    @Test
    public void aFolderLinkIsReadWhenTheStorageIsOnlyAnAlternateRoot() throws Exception {
        // the group settings name the WebDAV storage only as an alternate root, with no main root folder
        String content = "<RVS_SETTINGS_TYPE>TALVOVAN_SETTINGS_" + NClient.getGroupKeyForMode() + "</RVS_SETTINGS_TYPE>"
                + "<allow_root_folder>on</allow_root_folder><alter_name_count>1</alter_name_count>"
                + "<alter_name_0>" + server.getRootUrl() + "</alter_name_0><alter_storage_type_0>webdav</alter_storage_type_0>"
                + "<alter_login_0>ivan</alter_login_0><alter_password_0>secret</alter_password_0>";
        DbHelper.execSql(SqlQueries.Elements.buildUpsert(900001, 7, "settings", content, 0, 0, 0));
        // Loads settings that name the server only as alternate root 0, with no main root_folder.
        PublicFileStorage.loadSettings(false);
        assertTrue(PublicFileStorage.isEnabled());
        // no public storage place is found for the link, so it opens as a plain WebDAV folder
        assertEquals(null, PublicFileStorage.parseFileUrl(server.getRootUrl() + "docs/"));
    }

    @Test
    public void aFolderLinkOffersToOpenTheFilesScreen() throws Exception {
        // a link tapped in any screen of the app, here the downloads screen, while the stored password is refused
        useWebDavRoot(server.getRootUrl(), "ivan", "old");
        WebDavDownloadedFilesActivity screen = start(Robolectric.buildActivity(WebDavDownloadedFilesActivity.class));
        String link = server.getRootUrl() + "docs/";
        // Cleared so the wait below sees the menu opened by this click, not one left from earlier.
        ContextMenus.menuWindow = null;
        LinkClickHandler.handleClick(link, screen, screen.findViewById(R.id.webdavDownloadedFilesListView), 0, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.webdavEnterCredentialsLoginText)).setText("ivan");
        ((TextView) dialog.findViewById(R.id.webdavEnterCredentialsPasswordText)).setText("secret");
        dialog.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();

        // asked once: the menu follows, and no second dialog
        waitFor(() -> ContextMenus.menuWindow != null);
        // The menu follows the first dialog, and the latest dialog is still that one, so the
        // credentials were asked only once.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        tap(ContextMenus.menuWindow.getContentView(), "Открыть");

        Intent started = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(WebDavPublicFilesActivity.class.getName(), started.getComponent().getClassName());
        // The files screen starts on the tapped link, using settings entry 0.
        assertEquals(link, started.getStringExtra("WEBDAV_PUBLIC_FILES_START_URL"));
        assertEquals(0, started.getIntExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", -1));
    }
}
