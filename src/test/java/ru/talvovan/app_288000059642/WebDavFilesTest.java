package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.view.View;
import android.view.ViewGroup;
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
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.marks.DownloadedFilesPanel;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.stub.WebDavServer;
import ru.talvovan.app_288000059642.utils.ContextMenus;
import ru.talvovan.app_288000059642.utils.HomepageManager;
import ru.talvovan.app_288000059642.utils.PublicFileStorage;
import ru.talvovan.app_288000059642.utils.WebDavDatabase;
import ru.talvovan.app_288000059642.utils.WebDavUtils;

/** The public files screen against the stand-in WebDAV server, set up through the portal settings. */
@RunWith(RobolectricTestRunner.class)
public class WebDavFilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebDavServer server;

    /** Points the app at url as its WebDAV root, the way the portal's group settings do. */
    public static void useWebDavRoot(String url, String login, String password) {
        WebDavDatabase.createTables(); // as a login does (SessionManager.initUserArea)
        DbHelper.Params.putString("APP_HOMEPAGE_INFO_JSON", "{\"homepage_type\":1,\"minitel\":\"RV7000000042\"}");
        HomepageManager.homepageJson = null;
        HomepageManager.ensureLoaded();
        String content = "<RVS_SETTINGS_TYPE>TALVOVAN_SETTINGS_" + NClient.getGroupKeyForMode() + "</RVS_SETTINGS_TYPE>"
                + "<allow_root_folder>on</allow_root_folder><storage_type>webdav</storage_type>"
                + "<root_folder>" + url + "</root_folder><login>" + login + "</login><password>" + password + "</password>";
        DbHelper.execSql(SqlQueries.Elements.buildUpsert(900001, 7, "settings", content, 0, 0, 0));
        PublicFileStorage.loadSettings(false);
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        // the app keeps its download folder for the process; each test has its own files folder
        Field cached = WebDavUtils.class.getDeclaredField("cachedDownloadDir");
        cached.setAccessible(true);
        cached.set(null, null);
        File root = tmp.newFolder("root");
        new File(root, "docs").mkdir();
        Files.write(new File(root, "b.txt").toPath(), "bb".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        server = new WebDavServer(root, "ivan", "secret");
        server.start();
        useWebDavRoot(server.getRootUrl(), "ivan", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ArrayList<String> names(ListView list) {
        ArrayList<String> names = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            names.add(((EntryInfo) a.getItem(i)).path);
        return names;
    }

    @Test
    public void listsTheFolderAndUploadsAFile() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("WEBDAV_PUBLIC_FILES_START_URL", server.getRootUrl());
        intent.putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", 0);
        WebDavPublicFilesActivity activity = Robolectric.buildActivity(WebDavPublicFilesActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.webdavPublicFilesListView);
        waitFor(() -> names(list).size() > 1);
        assertEquals("[docs, a.txt, b.txt]", names(list).toString());

        File picked = tmp.newFile("notes report.txt");
        Files.write(picked.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        activity.onActivityResult(118, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File uploaded = new File(tmp.getRoot(), "root/notes report.txt");
        waitFor(() -> names(list).equals(Arrays.asList("docs", "a.txt", "b.txt", "notes report.txt")));
        assertEquals("hello", new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.UTF_8));
    }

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
        View row = list.getAdapter().getView(names(list).indexOf(name), null, list);
        row.findViewById(R.id.oneWebdavResMenuBtn).performClick();
        ShadowLooper.idleMainLooper();
        findText(ContextMenus.menuWindow.getContentView(), action).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void open(ListView list, String name) {
        View row = list.getAdapter().getView(names(list).indexOf(name), null, list);
        row.findViewById(R.id.oneWebdavResCaptionTextView).performClick();
    }

    @Test
    public void copiesMovesAndDeletesFromTheItemMenu() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("WEBDAV_PUBLIC_FILES_START_URL", server.getRootUrl());
        intent.putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", 0);
        WebDavPublicFilesActivity activity = Robolectric.buildActivity(WebDavPublicFilesActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.webdavPublicFilesListView);
        View pasteRow = activity.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        File root = new File(tmp.getRoot(), "root");
        waitFor(() -> names(list).size() == 3);

        tapMenu(list, "a.txt", activity.getString(R.string.action_webdav_item_copy_resource));
        open(list, "docs");
        waitFor(() -> names(list).isEmpty());
        pasteRow.findViewById(R.id.oneWebdavResActionTextView).performClick();
        waitFor(() -> names(list).equals(Arrays.asList("a.txt")));
        assertTrue(new File(root, "a.txt").exists());

        activity.onBackPressed();
        waitFor(() -> names(list).size() == 3);
        tapMenu(list, "b.txt", activity.getString(R.string.action_webdav_item_cut_resource));
        open(list, "docs");
        waitFor(() -> names(list).size() == 1);
        pasteRow.findViewById(R.id.oneWebdavResActionTextView).performClick();
        waitFor(() -> names(list).equals(Arrays.asList("a.txt", "b.txt")));
        assertFalse(new File(root, "b.txt").exists());

        tapMenu(list, "a.txt", "Удалить файл");
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        waitFor(() -> names(list).equals(Arrays.asList("b.txt")));
        assertFalse(new File(root, "docs/a.txt").exists());
    }

    @Test
    public void opensAFileByDownloadingItAndListsItAmongDownloads() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("WEBDAV_PUBLIC_FILES_START_URL", server.getRootUrl());
        intent.putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", 0);
        WebDavPublicFilesActivity activity = Robolectric.buildActivity(WebDavPublicFilesActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.webdavPublicFilesListView);
        waitFor(() -> names(list).size() == 3);
        File dir = WebDavUtils.getDownloadDir();
        ShadowStatFs.registerStats(dir, 1000, 500, 500);

        open(list, "b.txt");
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", view.getData().getScheme());
        String[] downloaded = dir.list();
        assertEquals(1, downloaded.length);
        assertTrue(downloaded[0].endsWith("_b.txt"));
        assertEquals("bb", new String(Files.readAllBytes(new File(dir, downloaded[0]).toPath()), StandardCharsets.UTF_8));

        WebDavDownloadedFilesActivity downloads = Robolectric.buildActivity(WebDavDownloadedFilesActivity.class).setup().get();
        ListAdapter dl = ((ListView) downloads.findViewById(R.id.webdavDownloadedFilesListView)).getAdapter();
        assertEquals(1, dl.getCount());
        DownloadedFilesPanel.FileEntry entry = (DownloadedFilesPanel.FileEntry) dl.getItem(0);
        assertEquals("b.txt", entry.baseName + entry.suffix);
    }

    @Test
    public void asksForCredentialsWhenTheStoredOnesAreRefused() throws Exception {
        useWebDavRoot(server.getRootUrl(), "ivan", "old");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("WEBDAV_PUBLIC_FILES_START_URL", server.getRootUrl());
        intent.putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", 0);
        WebDavPublicFilesActivity activity = Robolectric.buildActivity(WebDavPublicFilesActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.webdavPublicFilesListView);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        for (int k = 0; k < 100; k++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " D " + ShadowDialog.getLatestDialog());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(names(list).isEmpty());

        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.webdavEnterCredentialsLoginText)).setText("ivan");
        ((TextView) dialog.findViewById(R.id.webdavEnterCredentialsPasswordText)).setText("secret");
        dialog.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();
        System.out.println("CUSTOM " + PublicFileStorage.getCustomSettingsCount());
        Thread.sleep(500);
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            String st = Arrays.toString(t.getValue());
            System.out.println("THREAD " + t.getKey() + " " + st.replace(", ", "\n   "));
        }
        for (int k = 0; k < 100; k++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        System.out.println("TOAST2 " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " D " + ShadowDialog.getLatestDialog() + " " + ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> names(list).size() == 3);
    }
}
