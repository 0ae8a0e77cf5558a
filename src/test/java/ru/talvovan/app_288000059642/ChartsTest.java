/*
 * Checks that the charts list screen loads the HTML from its intent extra into its WebView. It
 * reads what Robolectric's WebView shadow recorded from the last loadDataWithBaseURL call.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    @Test
    public void theChartsListShowsTheHtmlItIsGiven() {
        String html = "<html><body><a href=\"chart://1\">Sales</a></body></html>";
        ChartsListActivity charts = Robolectric.buildActivity(ChartsListActivity.class,
                new Intent().putExtra("CHARTS_LIST_HTML_TAG", html)).setup().get();

        WebView web = charts.findViewById(R.id.activityChartsListWebView);
        // Both the data and the MIME type must match; the base URL is not checked.
        assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);
    }
}
