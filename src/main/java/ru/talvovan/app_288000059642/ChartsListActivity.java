/*
 * Shows a ready-made HTML chart list, passed in through the launching intent, in an OwnWebView.
 * onCreate reads the HTML and a last server date from the intent extras, styles an error text
 * view, configures the web view and loads the HTML directly. saveState writes both values back
 * under the same keys the intent uses.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.LongPressMovementMethod;
import ru.talvovan.app_288000059642.utils.OwnWebView;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class ChartsListActivity extends BaseActivity implements View.OnClickListener
{

    private OwnWebView webView;

    private String chartsHtml = "";
    /**
     * Read from the intent and saved with the state, but not otherwise used by this class.
     */
    private int lastServerDate = 0;
    private TextView errorTextView;

    /**
     * Any failure while writing the bundle is swallowed, so saving state cannot crash the
     * activity.
     */
    @Override
    public void saveState(Bundle savedInstanceState) {
        if (savedInstanceState == null){
            return;
        }
        try {
            BundleUtils.putString(savedInstanceState, "CHARTS_LIST_HTML_TAG", chartsHtml);
            BundleUtils.putInt(savedInstanceState, "CHARTS_LIST_LAST_SERVER_DATE_TAG", lastServerDate);
        }
        catch (Exception exc){
            // ignored
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater vi = getInflater(this);
        View root = vi.inflate(R.layout.activity_charts_list, null);
        setContentView(root);

        Intent intent = getIntent();
        // Defaults keep the page empty and the date 0 when there is no intent or an extra is
        // missing.
        chartsHtml = "";
        lastServerDate = 0;
        if (intent != null){
            chartsHtml = BundleUtils.getString(intent, "CHARTS_LIST_HTML_TAG", "");
            lastServerDate = BundleUtils.getInt(intent, "CHARTS_LIST_LAST_SERVER_DATE_TAG", 0);
        }

        webView = (OwnWebView) findViewById(R.id.activityChartsListWebView);

        ScrollView errorScrollView = (ScrollView) findViewById(R.id.activityChartsListErrorScrollView);
        errorTextView = (TextView) findViewById(R.id.activityChartsListErrorTextView);
        // Links in the error text use a long-press movement method and a fixed link colour.
        errorTextView.setMovementMethod(LongPressMovementMethod.create(this));
        errorTextView.setLinkTextColor(Color.parseColor("#002880"));
        float fontScale = FontSettingsController.getContactsUserNameSize();
        TextStyleUtils.applyTypeface(errorTextView, this);
        TextStyleUtils.setViewTextSize(errorTextView, fontScale);

        webView.activity = this;
        webView.resetWebSettings();
        webView.setScrollbarFadingEnabled(false);

        webView.setOurUrlCheckerInterface(new OwnWebView.UrlCheckerListener() {
        });

        webView.setUrlProcessedInterface(new OwnWebView.UrlProcessedListener() {
            @Override
            public boolean shouldHandleUrl(String url) {
                return false;
            }
        });
        webView.setNeedToAutoAddToken(true);
        // The HTML is loaded from memory with no base URL, so it does not come from a server
        // address.
        webView.loadDataWithBaseURL(null, chartsHtml, "text/html", "utf-8", null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public String getLogTag() {
        return "ChartsListActivity";
    }
}
