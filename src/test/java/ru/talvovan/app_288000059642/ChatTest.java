package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.database.DbHelper;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void aMessageTypedInTheChatIsStoredAndShown() throws Exception {
        ContactsMainMenuActivity main = ContactsTest.signedIn();
        Catalog.getCatalog(2).createElement(300, true).setContent2("Друг", "", 0);
        main.openUserMessages(300, true);
        OtherUserActivity screen = Robolectric.buildActivity(OtherUserActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ChatFragment chat = ContactsTest.tab(screen, ChatFragment.class);
        View page = chat.getView();
        ((EditText) page.findViewById(R.id.chatMessageInput)).setText("Привет");
        page.findViewById(R.id.chatSendButton).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("", ((EditText) page.findViewById(R.id.chatMessageInput)).getText().toString());
        assertEquals(1, DbHelper.getOneInt("SELECT COUNT(*) FROM MSGS WHERE MSG_USER_ID=300 AND MSG_DIRECTION=2", 0));
        ArrayList<View> shown = new ArrayList<>();
        page.findViewsWithText(shown, "Привет", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(shown.size() > 0);
    }
}
