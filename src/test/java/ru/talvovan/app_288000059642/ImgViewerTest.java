/*
 * Checks the full-screen image viewer, which is fed by intent extras: a count, a start index, and
 * a URL and kind for each index. Test pictures are blank PNGs of known sizes written to the cache
 * dir, so a shown or shared bitmap is identified by its width and height alone. One test pages and
 * rotates the pictures, and one shares the current picture and reads the written copy back. The
 * last goes from a forum post with two pictures, served by a local file server, to the intent that
 * opens the viewer.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import ru.talvovan.app_288000059642.utils.RotatableImageView;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.stub.MessagingServer;
import ru.talvovan.app_288000059642.stub.PortalServer;
import ru.talvovan.app_288000059642.stub.WebDavServer;

@RunWith(RobolectricTestRunner.class)
public class ImgViewerTest {

    /**
     * Writes a blank ARGB_8888 bitmap of the given size as a PNG in the cache dir and returns its
     * file URI, the form a "uri" entry takes; reusing a name overwrites the file.
     */
    private static String picture(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    @Test
    public void picturesAreShownPagedAndRotated() throws Exception {
        // Of the three entries, entry 1 has the kind "clip" and is dropped. That leaves a.png
        // (30x10) and b.png (40x20), and the viewer is expected to stand on item 1, b.png,
        // labelled "2 / 2".
        Intent intent = new Intent().putExtra("img_count_param", 3).putExtra("img_index_param", 1)
                .putExtra("img_url_prefix_0", picture("a.png", 30, 10)).putExtra("img_url_type_0", "uri")
                .putExtra("img_url_prefix_1", "content://clips/7").putExtra("img_url_type_1", "clip")
                .putExtra("img_url_prefix_2", picture("b.png", 40, 20)).putExtra("img_url_type_2", "uri");
        ImgViewerActivity activity = Robolectric.buildActivity(ImgViewerActivity.class, intent).setup().visible().get();
        // Drains the main looper so the pager and its page label are filled before they are read.
        ShadowLooper.idleMainLooper();

        // an entry of an unknown kind is left out
        ViewPager pager = activity.findViewById(R.id.imagesViewLegacyPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 / 2", ((TextView) activity.findViewById(R.id.imgViewerPageIndex)).getText().toString());

        // Rotation acts on the current picture, the 40x20 one.
        activity.findViewById(R.id.imgViewerRotateImg).performClick();
        ShadowLooper.idleMainLooper();
        ImageView shown = null;
        // Several pages can be attached to the pager at once, so every view is searched. Only the
        // rotated b.png has a bitmap 20 wide, since a.png is 30 wide.
        for (View v : pagerViews(pager)) {
            if (v instanceof RotatableImageView && v.getVisibility() == View.VISIBLE
                    && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() == 20) {
                shown = (ImageView) v;
            }
        }
        assertTrue("the 40x20 picture is shown turned to 20x40", shown != null);
        // One rotation turns 40x20 into 20x40 and records an angle of 90.
        assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight());
        assertEquals(90, ((RotatableImageView) shown).getRotationAngle());

        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals("1 / 2", ((TextView) activity.findViewById(R.id.imgViewerPageIndex)).getText().toString());
        // Paging back to the first picture leaves the viewer open.
        assertFalse(activity.isFinishing());

        // with nothing to show the viewer closes
        assertTrue(Robolectric.buildActivity(ImgViewerActivity.class, new Intent().putExtra("img_count_param", 0)).setup().get().isFinishing());
    }

    @Test
    public void sharingSendsThePictureShown() throws Exception {
        // The two pictures differ in width, 30 and 40, so the shared file shows which one was
        // sent.
        Intent intent = new Intent().putExtra("img_count_param", 2).putExtra("img_index_param", 0)
                .putExtra("img_url_prefix_0", picture("c.png", 30, 10)).putExtra("img_url_type_0", "uri")
                .putExtra("img_url_prefix_1", picture("d.png", 40, 20)).putExtra("img_url_type_1", "uri");
        ImgViewerActivity activity = Robolectric.buildActivity(ImgViewerActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        assertEquals(30, sharedWidth(activity));

        ((ViewPager) activity.findViewById(R.id.imagesViewLegacyPager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(40, sharedWidth(activity));
    }

    /**
     * Taps share and takes the chooser the activity started. It then reads the stream URI from the
     * intent wrapped inside and decodes the file of that name under the pictures dir's
     * temporary_shared folder. The copy must already exist when the click returns, since it is
     * read straight after.
     */
    private static int sharedWidth(ImgViewerActivity activity) throws Exception {
        activity.findViewById(R.id.imgViewerShareImg).performClick();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        File shared = new File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "temporary_shared/" + stream.getLastPathSegment());
        return android.graphics.BitmapFactory.decodeFile(shared.getPath()).getWidth();
    }

    @Test
    public void anImageTappedInAForumPostOpensTheViewerOnItWithItsSiblings() throws Exception {
        // the post's pictures are served by a plain file server
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures");
        root.mkdirs();
        for (String name : new String[] {"a.png", "b.png"})
            try (FileOutputStream out = new FileOutputStream(new File(root, name))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        // Serves the files in root at its root URL, which the post's [img] tags name below.
        WebDavServer pictures = new WebDavServer(root, null, null);
        pictures.start();
        PortalServer portal = new PortalServer();
        portal.start();
        // State is reset after the servers start but before signing in to the messaging server.
        LauncherTest.freshProcess();
        try (MessagingServer server = new MessagingServer("secret")) {
            ContactsMainMenuActivity main = ChatTest.online(server);
            CommunitiesTest.portalUrls(portal, CommunitiesTest.ELEMENT_URLS);
            String a = pictures.getRootUrl() + "a.png", b = pictures.getRootUrl() + "b.png";
            // The channel is created, named and marked subscribed before the post arrives, with
            // the same catalog and element ids the forum intent opens below.
            Element channel = Catalog.getCatalog(4).createElement(17, true);
            channel.setContent("Fair", "", 0);
            ForumHistorySync.setSubscribed(channel, true);
            // The post carries both picture URLs in [img] tags inside one [attachment] block, a
            // before b.
            ForumsTest.receivePost(server, channel, 200, "Фото[attachment][img]" + a + "[/img][img]" + b + "[/img][/attachment]");
            OneElementActivity screen = Robolectric.buildActivity(OneElementActivity.class,
                    BaseActivity.createForumIntent(main, 17, 4, false, null)).setup().get();
            ListView list = ContactsTest.tab(screen, ForumFragment.class).getView().findViewById(R.id.forumMessagesList);

            // the row shown asks for its pictures; once they are loaded the screen shows them and the second one is tapped
            View shown = null;
            // Up to 500 rounds of 20 ms, about 10 s. Pictures load off the main thread, so each
            // round drains the looper and looks in the first row's attachments for the second
            // cell's first child, stopping once it is visible.
            for (int i = 0; i < 500 && (shown == null || shown.getVisibility() != View.VISIBLE); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
                ViewGroup cells = list.getChildCount() > 0 ? list.getChildAt(0).findViewById(R.id.oneForumMsgStandardContentAttachmentsLayout) : null;
                shown = cells != null && cells.getChildCount() > 1 ? ((ViewGroup) cells.getChildAt(1)).getChildAt(0) : null;
            }
            assertEquals(View.VISIBLE, shown.getVisibility());
            shown.performClick();
            Intent viewer = Shadows.shadowOf(screen).getNextStartedActivity();
            assertEquals(ImgViewerActivity.class.getName(), viewer.getComponent().getClassName());
            // The viewer gets both sibling pictures in post order, with index 1 for the tapped
            // second one.
            assertEquals(2, viewer.getIntExtra("img_count_param", -1));
            assertEquals(1, viewer.getIntExtra("img_index_param", -1));
            assertEquals(a, viewer.getStringExtra("img_url_prefix_0"));
            assertEquals(b, viewer.getStringExtra("img_url_prefix_1"));
        } finally {
            pictures.stop();
            portal.stop();
            // Clears the client's session so later tests do not start signed in.
            NClient.getInstance().setSession(null);
        }
    }

    /**
     * Breadth-first walk in which the list doubles as the queue: each ViewGroup's children are
     * appended as the index reaches it, so the result holds the root and every descendant.
     */
    private static java.util.List<View> pagerViews(View root) {
        java.util.List<View> all = new java.util.ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof android.view.ViewGroup) {
                android.view.ViewGroup g = (android.view.ViewGroup) all.get(i);
                for (int c = 0; c < g.getChildCount(); c++) {
                    all.add(g.getChildAt(c));
                }
            }
        }
        return all;
    }
}
