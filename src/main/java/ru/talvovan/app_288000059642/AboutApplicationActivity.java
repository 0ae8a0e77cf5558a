/*
 * Shows the about-application screen: onCreate finds the name, icon, description, version,
 * upgrade, store-upgrade and technical-info views and hands them to an AboutAppPanel, which does
 * the screen's work from then on. The activity keeps that one panel and forwards handler messages,
 * activity results and resume events to it. Each forwarder calls SessionManager.logNullContract
 * instead when the panel is missing. The panel reports element actions back through
 * onElementAction, and its onBack callback opens the technical-info screen. onCreate has to run
 * first, because every forwarder relies on the panel it creates.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.talvovan.app_288000059642.marks.AboutAppPanel;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.callbacks.ItemCallback;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.SessionManager;

public class AboutApplicationActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Assigned once in onCreate and null before that; each forwarder checks it and logs rather
     * than calling through.
     */
    private AboutAppPanel representationController;

    /**
     * Static so other code can name this page without an instance; getPageKey returns the same
     * value.
     */
    public static String getPageId() {
        return "about_application";
    }

    /** The key this screen reports as the last shown one (its log tag). */
    public static String getLastInfoKey() {
        return "AboutApplicationActivity";
    }

    /**
     * Starts TechInfoActivity through the shared BaseActivity helper, tagged with the fixed key
     * aaa:tech_info; the panel's onBack callback is what reaches this.
     */
    public void openTechInfo() {
        BaseActivity.startActivityForPage(this, new Intent(this, TechInfoActivity.class), "aaa:tech_info");
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class sees each message first; the panel gets only what the base leaves
        // unhandled, and the panel's answer becomes the result.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (this.representationController != null) {
            return this.representationController.handleMessage(msg);
        }
        SessionManager.logNullContract("aboutApplicationRepresentationController", "handleMessage");
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class always sees the result before the panel does, whether or not a panel
        // exists.
        super.onActivityResult(requestCode, resultCode, data);
        if (this.representationController != null) {
            if (this.representationController.handleActivityResult(requestCode, resultCode, data)) {
                return;
            }
        } else {
            SessionManager.logNullContract("aboutApplicationRepresentationController", "onActivityResult");
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_application);
        TextView aboutAppName = (TextView) findViewById(R.id.aboutAppInfoName);
        ImageView aboutAppIcon = (ImageView) findViewById(R.id.aboutAppIcon);
        TextView aboutAppDesc = (TextView) findViewById(R.id.aboutAppInfoDesc);
        TextView aboutAppVersion = (TextView) findViewById(R.id.aboutAppInfoVersion);
        ImageView aboutAppUpgradeImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradeImg);
        TextView aboutAppUpgradeText = (TextView) findViewById(R.id.aboutAppInfoUpgradeText);
        LinearLayout aboutAppUpgradeLayout = (LinearLayout) findViewById(R.id.aboutAppInfoUpgradeLayout);
        ImageView aboutAppInfoUpgradePlayMarketIconImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradePlayMarketIconImg);
        ImageView aboutAppUpgradeFromPlayMarketImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketImg);
        TextView aboutAppUpgradeFromPlayMarketText = (TextView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketText);
        LinearLayout aboutAppUpgradeFromPlayMarketLayout = (LinearLayout) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout);
        ScrollView aboutAppScrollView = (ScrollView) findViewById(R.id.aboutAppScrollView);
        ImageView aboutAppInfoTechImg = (ImageView) findViewById(R.id.aboutAppInfoTechImg);
        LinearLayout aboutAppInfoTechLayout = (LinearLayout) findViewById(R.id.aboutAppInfoTechLayout);
        // 0 is View.VISIBLE, so the technical-info row is forced on before binding; the null check
        // lets a layout without that row still load.
        if (aboutAppInfoTechLayout != null) {
            aboutAppInfoTechLayout.setVisibility(0);
        }
        TextView aboutAppInfoTechText = (TextView) findViewById(R.id.aboutAppInfoTechText);
        // Element actions from the panel go to the inherited onElementAction, and the panel's
        // onBack callback opens the technical-info screen rather than closing this one.
        this.representationController = new AboutAppPanel(this, new ItemCallback() {
            @Override
            public void onItemAction(Element element, int action) {
                AboutApplicationActivity.this.onElementAction(element, action);
            }
        }, new AboutAppPanel.Callback() {
            @Override
            public void onBack() {
                AboutApplicationActivity.this.openTechInfo();
            }
        });
        // All fourteen views are positional, so they must follow bindViews' parameter order; the
        // tech image and text come right after the version view, ahead of the upgrade views.
        this.representationController.bindViews(aboutAppName, aboutAppIcon, aboutAppDesc, aboutAppVersion, aboutAppInfoTechImg, aboutAppInfoTechText, aboutAppUpgradeLayout, aboutAppScrollView, aboutAppUpgradeImg, aboutAppUpgradeText, aboutAppInfoUpgradePlayMarketIconImg, aboutAppUpgradeFromPlayMarketImg, aboutAppUpgradeFromPlayMarketText, aboutAppUpgradeFromPlayMarketLayout);
        // dismiss and then refresh run only after bindViews has given the panel its views.
        this.representationController.dismiss();
        this.representationController.refresh();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The panel's onResume runs after the base class's onResume on every return to this
        // screen.
        if (this.representationController != null) {
            this.representationController.onResume();
        } else {
            SessionManager.logNullContract("aboutApplicationRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public String getActivityName() {
        return "AboutApplicationActivity";
    }

    @Override
    public String getPageKey() {
        return getPageId();
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        // The title comes from a localized string resource, and refreshActionBar then applies it.
        setActionBarTitle(StringUtils.getLocalizedString(this, R.string.action_about_application));
        refreshActionBar();
    }
}
