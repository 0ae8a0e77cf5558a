/*
 * Robolectric tests of the global search screen: a marks search over the local database, its
 * nothing-found page, a user search against a stub portal server with paging, failure and query
 * history, and a tab strip that shares the screen width by each tab's own width. Before each test,
 * setUp opens the user area, starts MarkManager, empties the MARKS table and fetches the element
 * that marks are created on; after each test the open screens are closed. Results appear after the
 * search click returns, so the helpers and waits repeatedly idle the main looper and sleep until
 * the expected rows show or a try limit runs out.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.talvovan.app_288000059642.adapters.Row;
import ru.talvovan.app_288000059642.adapters.SearchItem;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.marks.TabStrip;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.stub.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {

    /**
     * Element fetched fresh in setUp with Catalog.getElement(5, 2); both marks tests create their
     * marks on it.
     */
    private Element contact;

    @After
    public void closeScreens() throws Exception {
        // Runs after every test, passed or failed, so activities started by one test do not remain
        // for the next.
        LauncherTest.closeScreens();
    }

    @Before
    public void setUp() {
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
        MarkManager.getInstance().start();
        // With the table emptied, the result lists asserted below hold only the marks the test
        // itself created.
        DbHelper.execSql("DELETE FROM MARKS");
        contact = Catalog.getElement(5, 2);
    }

    /**
     * Returns the first fragment whose searchType equals the type asked for; if none is found, the
     * AssertionError fails the test and its message names the missing type.
     */
    private static GlobalSearchFragment tab(GlobalSearchActivity activity, int type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof GlobalSearchFragment && ((GlobalSearchFragment) f).searchType == type)
                return (GlobalSearchFragment) f;
        throw new AssertionError("no tab " + type);
    }

    /**
     * Polls at most 50 times, about 2.5 s in all, and returns the text of every item as soon as
     * the adapter has at least one; if it never fills, the list comes back empty and the caller's
     * assertion fails.
     */
    private static List<String> shownMarks(ListView list) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            ListAdapter a = list.getAdapter();
            if (a != null && a.getCount() > 0) {
                for (int p = 0; p < a.getCount(); p++)
                    texts.add(((SearchItem) a.getItem(p)).text);
                return texts;
            }
            Thread.sleep(50);
        }
        return texts;
    }

    @Test
    public void marksTabFindsTheMarksThatHoldTheTypedText() throws Exception {
        // The returned id is used later to set this mark's date and to read its saved text back.
        int buy = MarkManager.createMark(contact, "buy MILK", 0, 0, null, "", false, null, null, null);
        MarkManager.createMark(contact, "bread", 0, 0, null, "", false, null, null, null);
        int shake = MarkManager.createMark(contact, "milk shake", 0, 0, null, "", false, null, null, null);
        // the list goes newest first
        DbHelper.execSql("UPDATE MARKS SET MRK_DATEMOD=1000 WHERE MRK_INCREMENT_ID=" + buy);
        // With dates 1000 and 2000, "milk shake" is newer than "buy MILK", which fixes the
        // expected order "[milk shake, buy MILK]".
        DbHelper.execSql("UPDATE MARKS SET MRK_DATEMOD=2000 WHERE MRK_INCREMENT_ID=" + shake);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GlobalSearchActivity.class);
        // Type 3 opens the marks tab, the same value that tab(activity, 3) looks up.
        intent.putExtra("global_search_type", 3);
        GlobalSearchActivity activity = Robolectric.buildActivity(GlobalSearchActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        View page = tab(activity, 3).getView();
        ListView list = page.findViewById(R.id.fragmentGlobalSearchCurrentSearchListView);
        ((EditText) page.findViewById(R.id.fragmentGlobalSearchSearchText)).setText("bread");
        page.findViewById(R.id.fragmentGlobalSearchBtnSearch).performClick();
        // Of the three marks only "bread" holds the text.
        assertEquals("[bread]", shownMarks(list).toString());

        ((EditText) page.findViewById(R.id.fragmentGlobalSearchSearchText)).setText("Milk");
        page.findViewById(R.id.fragmentGlobalSearchBtnSearch).performClick();
        // shownMarks returns as soon as the list is non-empty, which could still be the single row
        // from the "bread" search, so this waits until both matches are listed.
        CommunitiesTest.waitFor(() -> shownMarks(list).size() == 2);
        // "Milk" matched "buy MILK" and "milk shake" but not "bread", so the match ignores case.
        assertEquals("[milk shake, buy MILK]", shownMarks(list).toString());

        // a found mark opens in the mark editor, and what is saved there changes that mark
        list.getAdapter().getView(1, null, list).findViewById(R.id.oneMarkTextView).performClick();
        // Row 1 is the older match, "buy MILK", which is why the saved text is read back by the id
        // in buy.
        Intent edit = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MarkEditActivity.class.getName(), edit.getComponent().getClassName());
        // The activity is built from the recorded intent, since Robolectric only records an
        // activity start and does not create the activity.
        MarkEditActivity editor = Robolectric.buildActivity(MarkEditActivity.class, edit).setup().get();
        // the editor searches the mark for the text it was found by
        assertEquals("Milk", ((EditText) editor.findViewById(R.id.markEditSearchText)).getText().toString());
        ((EditText) editor.findViewById(R.id.activityMarkEditMarkText)).setText("buy milk and eggs");
        editor.findViewById(R.id.activityMarkEditBtnSave).performClick();
        assertEquals("buy milk and eggs", DbHelper.getOneString(
                "SELECT MRK_TEXT FROM MARKS WHERE MRK_INCREMENT_ID=" + buy, ""));
    }

    @Test
    public void aMarksSearchWithNoMatchShowsItsPageAndSaysNothingFound() throws Exception {
        MarkManager.createMark(contact, "bread", 0, 0, null, "", false, null, null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GlobalSearchActivity.class);
        intent.putExtra("global_search_type", 3);
        // visible() attaches the activity to a window, so views are laid out and the page height
        // checked below is measured.
        GlobalSearchActivity activity = Robolectric.buildActivity(GlobalSearchActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View page = tab(activity, 3).getView();
        // the tabs take icon room only, so the page under them has height
        assertTrue(page.getHeight() > 0);
        // the bar's title reads on the dark bar
        assertEquals(0xFFFFFFFF, ((TextView) activity.findViewById(R.id.AppBarGlobalSearchName)).getCurrentTextColor());
        ((EditText) page.findViewById(R.id.fragmentGlobalSearchSearchText)).setText("milk");
        // No mark holds "milk" here; only "bread" was created.
        page.findViewById(R.id.fragmentGlobalSearchBtnSearch).performClick();
        View nothing = page.findViewById(R.id.fragmentGlobalSearchCurrentSearchNothingFoundLayout);
        // Waits at most 100 rounds of 50 ms for the nothing-found layout to become visible.
        for (int i = 0; i < 100 && nothing.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, nothing.getVisibility());
        assertEquals("Ничего не найдено", ((TextView) page.findViewById(R.id.fragmentGlobalSearchCurrentSearchNothingFoundCaption)).getText().toString());
    }

    /**
     * Waits until the adapter holds at least count rows or 100 tries pass, then maps each row to
     * its caption, or to "more" for a load-more row; on timeout it returns whatever rows are
     * there.
     */
    private static List<String> shownRows(ListView list, int count) throws InterruptedException {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 100 && list.getAdapter().getCount() < count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            Row row = (Row) list.getAdapter().getItem(p);
            rows.add(row.isMore ? "more" : row.caption);
        }
        return rows;
    }

    @Test
    public void usersFoundOnTheServerOpenAndMoreLoadsTheNextPage() throws Exception {
        PortalServer server = new PortalServer();
        server.start();
        // The finally block stops the server and removes the settings row even when an assertion
        // fails.
        try {
            // Points the "solrsearch" portal URL at the stub server's registry path.
            CommunitiesTest.portalUrls(server, "solrsearch", "/registry/?module=solrsearch");
            // 31 people match "an", one more than a page holds; Oleg does not
            server.addUser("123", "Anna", "anna@mail.example");
            server.addUser("124", "Oleg", null);
            for (int i = 1; i <= 30; i++)
                server.addUser(String.valueOf(200 + i), "Ivan " + i, null);

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), GlobalSearchActivity.class);
            intent.putExtra("global_search_type", 0);
            GlobalSearchActivity activity = Robolectric.buildActivity(GlobalSearchActivity.class, intent).setup().get();
            ShadowLooper.idleMainLooper();
            View page = tab(activity, 0).getView();
            ((EditText) page.findViewById(R.id.fragmentGlobalSearchSearchText)).setText("an");
            page.findViewById(R.id.fragmentGlobalSearchBtnSearch).performClick();
            ListView list = page.findViewById(R.id.fragmentGlobalSearchCurrentSearchListView);
            // A page of 30 people plus one "more" row gives 31 rows: Anna, then Ivan 1 to Ivan 29,
            // with Ivan 30 left for the next page.
            List<String> rows = shownRows(list, 31);
            assertEquals(31, rows.size());
            assertEquals("[Anna, Ivan 1]", rows.subList(0, 2).toString());
            assertEquals("[Ivan 29, more]", rows.subList(29, 31).toString());

            // a found user opens his card
            list.getAdapter().getView(0, null, list).findViewById(R.id.globalSearchItemResultLayout).performClick();
            Intent card = Shadows.shadowOf(activity).getNextStartedActivity();
            // The card is opened for Anna, whose id 123 was given to the server.
            assertEquals("2:123", card.getStringExtra("bundle_param_element"));

            // a "more" whose page fails says so and can be tapped again
            CommunitiesTest.portalUrls(server, "solrsearch", "/gone");
            list.getAdapter().getView(30, null, list).findViewById(R.id.globalSearchItemMoreCaption).performClick();
            // The failure is reported by a toast; the URL is then restored so the retry below can
            // succeed.
            CommunitiesTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            CommunitiesTest.portalUrls(server, "solrsearch", "/registry/?module=solrsearch");

            // "more" asks for the next page after the rows shown and adds it below them
            list.getAdapter().getView(30, null, list).findViewById(R.id.globalSearchItemMoreCaption).performClick();
            // Waits until row 30 is no longer the "more" row, that is, until the next page has
            // replaced it.
            for (int i = 0; i < 100 && ((Row) list.getAdapter().getItem(30)).isMore; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            // the last page is all there is: no "more" below it
            rows = shownRows(list, 31);
            // Ivan 30 takes the place of "more" at row 30, and no further "more" row follows.
            assertEquals("[Ivan 29, Ivan 30]", rows.subList(29, rows.size()).toString());

            // cleared, the field shows the words searched before; a tap on one searches it again
            ((EditText) page.findViewById(R.id.fragmentGlobalSearchSearchText)).setText("");
            // Idling lets the change of text take effect, so the history list is shown.
            ShadowLooper.idleMainLooper();
            ListView history = page.findViewById(R.id.fragmentGlobalSearchLastQueriesListView);
            // Row 0 is the history header and row 1 is the earlier query "an", which is the row
            // tapped next.
            assertEquals("[История поисковых запросов:, an]", shownRows(history, 2).toString());
            history.getAdapter().getView(1, null, history).findViewById(R.id.globalSearchItemHistoryLayout).performClick();
            // Waits for the repeated search to refill the list to its 31 rows.
            for (int i = 0; i < 100 && list.getAdapter().getCount() != 31; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("[Anna, Ivan 1]", shownRows(list, 31).subList(0, 2).toString());

            // a word no one matches says nothing is found instead of leaving the last results
            ((EditText) page.findViewById(R.id.fragmentGlobalSearchSearchText)).setText("zz");
            page.findViewById(R.id.fragmentGlobalSearchBtnSearch).performClick();
            View nothing = page.findViewById(R.id.fragmentGlobalSearchCurrentSearchNothingFoundLayout);
            CommunitiesTest.waitFor(() -> nothing.getVisibility() == View.VISIBLE);
            // The results list is hidden, so the earlier rows for "an" are no longer shown.
            assertEquals(View.GONE, list.getVisibility());
        } finally {
            server.stop();
            // Removes the ELEMENTS row with EL_ID CommunitiesTest.SETTINGS_ID in catalog 7.
            DbHelper.execSql("DELETE FROM ELEMENTS WHERE EL_ID=" + CommunitiesTest.SETTINGS_ID + " AND EL_CAT_ID=7");
        }
    }

    @Test
    public void aTabStripSetUpForProportionalWidthsSharesTheScreenByTheTabsOwnWidths() {
        GlobalSearchActivity activity = Robolectric.buildActivity(GlobalSearchActivity.class).setup().get();
        TabStrip strip = new TabStrip();
        strip.setup("test_tabs", activity, new LinearLayout(activity), null, 2, 0, 0);
        // tabs of 100 and 300 px, together wider than the screen
        for (int width : new int[] {100, 300})
            strip.addTab("tab " + width, v -> { }, (caption, separatorAbove) -> {
                LinearLayout tab = new LinearLayout(activity);
                tab.setMinimumWidth(width);
                return tab;
            });
        // Tab widths are assigned here, after both tabs are added.
        strip.layoutTabs();
        int screen = activity.getScreenSize().x;
        int first = strip.getTabView(0).getLayoutParams().width;
        int second = strip.getTabView(1).getLayoutParams().width;
        // The two widths add up to exactly the screen width, even though 100 + 300 px is wider
        // than the screen.
        assertEquals(screen, first + second);
        // Widths keep the tabs' 1:3 ratio; on a 480 px screen, for example, they would be 120 and
        // 360. The 0.05 tolerance leaves room for whole-pixel rounding.
        assertEquals(3.0, second / (double) first, 0.05);
    }
}
