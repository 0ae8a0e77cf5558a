package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.talvovan.app_288000059642.adapters.SearchItem;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.network.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {

    private Element contact;

    @Before
    public void setUp() {
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
        MarkManager.getInstance().start();
        DbHelper.execSql("DELETE FROM MARKS");
        contact = Catalog.getElement(5, 2);
    }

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
        MarkManager.createMark(contact, "buy MILK", 0, 0, null, "", false, null, null, null);
        MarkManager.createMark(contact, "bread", 0, 0, null, "", false, null, null, null);
        MarkManager.createMark(contact, "milk shake", 0, 0, null, "", false, null, null, null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GlobalSearchActivity.class);
        intent.putExtra("global_search_type", 3);
        GlobalSearchActivity activity = Robolectric.buildActivity(GlobalSearchActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        GlobalSearchFragment marks = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof GlobalSearchFragment && ((GlobalSearchFragment) f).searchType == 3)
                marks = (GlobalSearchFragment) f;

        ((EditText) marks.getView().findViewById(R.id.fragmentGlobalSearchSearchText)).setText("Milk");
        marks.getView().findViewById(R.id.fragmentGlobalSearchBtnSearch).performClick();

        List<String> shown = shownMarks(marks.getView().findViewById(R.id.fragmentGlobalSearchCurrentSearchListView));
        shown.sort(null);
        assertEquals("[buy MILK, milk shake]", shown.toString());
    }
}
