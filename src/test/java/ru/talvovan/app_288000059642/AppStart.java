/*
 * Runs the whole app once in Robolectric against local portal, messaging and WebDAV servers, to
 * look at a screen rather than to check anything. It seeds the portal with a region, district and
 * town. When a login property is given, it also adds an account with a group, two contacts, a post
 * and a channel. It then writes the server list into the ELEMENTS table, starts the app, fills the
 * sign-in dialog and idles the main looper until the session is up. A second settings row points
 * the user's files at the WebDAV server. Finally, the visible window is printed as a view tree and
 * drawn to a PNG in the temp directory.
 */
package ru.talvovan.app_288000059642;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.stub.MessagingServer;
import ru.talvovan.app_288000059642.stub.PortalServer;
import ru.talvovan.app_288000059642.stub.WebDavServer;

/**
 * Starts the app as Android does, in Robolectric, against the stand-ins of stubs/ on this machine:
 * {@code mvn test -Dtest=AppStart [-Dlogin=anna -Dpassword=secret]}. Prints the shown screen's view
 * tree and saves a PNG of it. Not a test: the plain test command does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {
    /** The portal hosts the app names; the stand-in answers for them (PortalServer.route). */
    private static final String[] HOSTS = {"adm.registry.example", "portal.example", "m.portal.example",
            "www.portal.example", "reg.portal.example", "app.portal.example", "files.example"};

    @Test
    public void start() throws Exception {
        // Both properties are optional. Without login, the account seeding and the sign-in dialog
        // are skipped, and password is only used together with a login.
        String login = System.getProperty("login"), password = System.getProperty("password");
        PortalServer portal = new PortalServer();
        // The nanoTime suffix gives each run its own session string, which the messaging server
        // and the seeded account share.
        String session = "session-" + Long.toHexString(System.nanoTime());
        MessagingServer messaging = new MessagingServer(session);
        portal.join(messaging);
        if (login != null) {
            // group_minitel is the talvovan id of the organisation group gr_id names (1:17)
            portal.addAccount(login, password, 4242, 17, "287000000017", session);
            messaging.groups.put(17, "Organisation");
            // Both contacts are attached to account 4242 and are also registered as portal users
            // under the same ids, given as strings.
            messaging.addContact(4242, 1, 4243, "Olga");
            messaging.addContact(4242, 1, 4244, "Ivan");
            portal.addUser("4243", "Olga", null);
            portal.addUser("4244", "Ivan", null);
            // Olga has a channel: her feed (catalog 2) holds a post
            messaging.post(2, 4243, 4243, "Hello from Olga");
            portal.addChannel("287000000017", "Organisation", "4242", "4243", "4244");
        }
        // the places the registration forms offer: a region, its district and a town there
        portal.addRegion(2, 77, "Московская область");
        portal.addRegionPart(77, 7701, "Одинцовский район");
        portal.addCity(77, 7701, 770101, "Одинцово");
        // The portal starts only after all seeding, and each host is routed to it afterwards.
        portal.start();
        for (String host : HOSTS)
            portal.route(host);
        // The WebDAV root is a fresh temporary directory, served with the same login and password
        // that the group settings row below carries.
        File dav = Files.createTempDirectory("dav").toFile();
        WebDavServer files = new WebDavServer(dav, "dav", "dav-secret");
        files.start();

        setting(1, "RVS_SERVERS", "<code>RVS_SERVERS</code><Count>1</Count><name_1>127.0.0.1</name_1><port_1>"
                + messaging.getPort() + "</port_1>");
        NClient.updateServers();
        LauncherTest.startProviders();
        ContactsMainMenuActivity main = LauncherTest.startApp();
        if (login != null) {
            // The latest dialog is taken to be the credentials dialog the start shows; login and
            // password go into its fields before OK is clicked.
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.webdavEnterCredentialsLoginText)).setText(login);
            ((EditText) dialog.findViewById(R.id.webdavEnterCredentialsPasswordText)).setText(password);
            dialog.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();
            // Idles the main looper every 20 ms for up to 20 seconds. It stops early once the
            // session manager's server flag is set and the main activity reports its interface
            // started. Reaching the time limit is not an error, and the run goes on.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                    && !(SessionManager.serverFlag && main.userInterfaceStarted); Thread.sleep(20))
                shadowOf(Looper.getMainLooper()).idle();
        }
        // the portal's group settings name the WebDAV root of the user's files
        setting(900001, "TALVOVAN_SETTINGS_" + NClient.getGroupKeyForMode(), "<RVS_SETTINGS_TYPE>TALVOVAN_SETTINGS_"
                + NClient.getGroupKeyForMode() + "</RVS_SETTINGS_TYPE><allow_root_folder>on</allow_root_folder>"
                + "<storage_type>webdav</storage_type><root_folder>" + files.getRootUrl()
                + "</root_folder><login>dav</login><password>dav-secret</password>");
        // About two seconds of 20 ms sleeps with the looper idled between them, so the settings
        // row and any started work can take effect before the capture.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // A dialog still showing is what the user would see, so its window is captured; otherwise
        // the main activity's window is.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : main.getWindow().getDecorView();
        print(root, "");
        // Bitmap.createBitmap rejects a width or height of zero, so a root that was never laid out
        // still yields a 1×1 picture.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File(System.getProperty("java.io.tmpdir"), "app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument has no effect on PNG, which is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png.getAbsolutePath());
        files.stop();
        portal.stop();
        messaging.close();
    }

    private static void setting(int id, String name, String content) {
        ContentValues setting = new ContentValues();
        setting.put("EL_ID", id);
        setting.put("EL_CAT_ID", 7);
        setting.put("EL_NAME", name);
        setting.put("EL_CONTENT", content);
        setting.put("EL_DATE", 1);
        setting.put("EL_STATE", 0);
        DbHelper.insertReplaceToDb("ELEMENTS", null, setting);
    }

    /**
     * Prints one line per visible view, indented two spaces per level: class name, resource entry
     * name and, for a TextView, its text in quotes. A view that is not VISIBLE is skipped with its
     * whole subtree. View.NO_ID prints no name, and an id without a resource entry prints as its
     * number.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = "";
        try {
            id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            id = String.valueOf(view.getId());
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
