package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000059642.appinfo.ForumCache;
import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class ForumsTest {

    /** A forum message record as the message stream delivers it. */
    static void receiveForumMessage(Element forum, int serId, int numId, int senderId, int date, String subject, String text) {
        PacketBuffer pb = new PacketBuffer();
        pb.writeBytes4(0, 0, 0, 23);
        pb.writeBytes(new byte[15]);
        pb.writeByte(0);
        pb.writeInts(forum.getId(), forum.getType(), 0, 0, 0, 0);
        pb.writeLengthPrefixedString(subject);
        pb.writeLengthPrefixedString(text);
        SessionManager.StatusInfo info = new SessionManager.StatusInfo();
        info.state = serId;
        info.count = numId;
        info.id = senderId;
        info.flags = date;
        ForumModule.instance.processShortBuf(info, new PacketBuffer(java.util.Arrays.copyOf(pb.getData(), pb.size())));
    }

    static <T> T tab(ContactsMainMenuActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** Title and new-message badge of each row the forum list shows. */
    static List<String> rows(ForumsFragment fragment) {
        ListView list = fragment.getView().findViewById(R.id.forumsListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView badge = row.findViewById(R.id.forumsListItemUnreadText);
            rows.add(((TextView) row.findViewById(R.id.forumsListItemTitle)).getText()
                    + (badge.getVisibility() == View.VISIBLE ? "(" + badge.getText() + ")" : ""));
        }
        return rows;
    }

    @Test
    public void aReceivedForumMessageShowsAsNewInTheForumsTab() throws Exception {
        ContactsMainMenuActivity activity = ContactsTest.signedIn();
        Element forum = Catalog.getCatalog(9).createElement(8101, true);
        forum.setContent2("News", "", 0);
        ForumHistorySync.setSubscribed(forum, true);

        receiveForumMessage(forum, 3, 77, 5002, (int) (System.currentTimeMillis() / 1000L), "Hi", "Hello all");
        ForumModule.instance.requestSync(0);
        for (int i = 0; i < 100 && ForumCache.getNewCount(forum) == 0; i++)
            Thread.sleep(50);
        ShadowLooper.idleMainLooper();

        assertEquals("[News(1)]", rows(tab(activity, ForumsFragment.class)).toString());
    }
}
