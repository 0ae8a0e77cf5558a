/*
 * Shows a browsable file list for one public WebDAV storage account, handing listing, navigation
 * and uploads to a WebdavPanel. onCreate reads the root URL, current URL, folder history and
 * account index from getStateOrExtras, turns both URLs into paths through PublicFileStorage, and
 * builds the panel from them. saveState writes the panel's current values back under the same
 * keys, so a recreated activity opens at the same folder with the same history. Back presses,
 * configuration changes, activity and permission results, and messages the base class does not
 * consume all go to the panel.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Stack;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.WebdavPanel;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.PublicFileStorage;
import ru.talvovan.app_288000059642.utils.WebDavUtils;

public class WebDavPublicFilesActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * Null until onCreate builds it; each method copies it into a local variable and checks that
     * for null before use.
     */
    private WebdavPanel filesController;

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets each message first; the panel sees only the messages the base class
        // does not consume.
        if (super.handleMessage(msg)) {
            return true;
        }
        WebdavPanel c = filesController;
        return c != null && c.handleMessage(msg);
    }

    /**
     * The account index is saved only once the panel reports loaded; otherwise -1 is saved, and
     * onCreate calls finish() for a negative index. Null URLs are saved as "", so all four keys
     * are written whenever the puts succeed. Any exception from a put is swallowed.
     */
    @Override
    public void saveState(Bundle state) {
        if (state == null) {
            return;
        }
        int webDavSettingIndex = -1;
        String startUrl = null;
        String currentUrl = null;
        Stack<String> pathStack = null;
        WebdavPanel c = filesController;
        if (c != null) {
            startUrl = c.rootUrl;
            currentUrl = c.currentUrl;
            pathStack = c.pathStack;
            if (c.loaded) {
                webDavSettingIndex = c.accountId;
            }
        }
        try {
            BundleUtils.putString(state, "WEBDAV_PUBLIC_FILES_START_URL", StringUtils.defaultIfNull(startUrl, ""));
            BundleUtils.putString(state, "WEBDAV_PUBLIC_FILES_CURRENT_URL", StringUtils.defaultIfNull(currentUrl, ""));
            // The history stack is turned into one string here, and onCreate turns it back into a
            // stack with stringToStack.
            BundleUtils.putString(state, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", StringUtils.stackToString(pathStack));
            BundleUtils.putInt(state, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", webDavSettingIndex);
        } catch (Exception ignored) {
        }
    }

    /**
     * Gives a one-line description of the activity, for example
     * "WebDavPublicFilesActivity>startUrl=(null);currentUrl=(null);" before the panel exists.
     */
    @Override
    public String describe() {
        String startUrl = null;
        String currentUrl = null;
        WebdavPanel c = filesController;
        if (c != null) {
            startUrl = c.rootUrl;
            currentUrl = c.currentUrl;
        }
        return String.format("WebDavPublicFilesActivity>startUrl=%s;currentUrl=%s;",
                StringUtils.defaultIfNull(startUrl, "(null)"), StringUtils.defaultIfNull(currentUrl, "(null)"));
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results go to WebDavUtils together with the panel only while public file storage is
        // enabled.
        if (PublicFileStorage.isEnabled()) {
            if (WebDavUtils.handleActivityResult(requestCode, resultCode, data, filesController)) {
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The panel gets the first chance to handle back, for example by going up one folder; if
        // it returns true, the activity stays open.
        WebdavPanel c = filesController;
        if (c != null) {
            if (c.navigateBack()) {
                return;
            }
        } else {
            // Without a panel the missing controller is logged, and back falls through to the
            // default behaviour.
            SessionManager.logNullContract("webDavPublicFilesController",
                    "webDavPublicFilesActivity.onBackPressed");
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WebdavPanel c = filesController;
        if (c != null) {
            // Lets the panel redo its layout once the new configuration has been applied by the
            // base class.
            c.onLayoutChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = createLayoutInflater(this);
        setContentView(inflater.inflate(R.layout.activity_webdav_public_files_layout, null));

        String startUrl = null;
        String currentUrl = null;
        Stack<String> pathStack = null;
        int webDavSettingIndex = -1;
        Bundle args = getStateOrExtras(savedInstanceState);
        if (args != null) {
            startUrl = BundleUtils.getString(args, "WEBDAV_PUBLIC_FILES_START_URL", null);
            // The current URL falls back to the start URL, so a launch that carries only a start
            // URL opens at the root folder.
            currentUrl = BundleUtils.getString(args, "WEBDAV_PUBLIC_FILES_CURRENT_URL", startUrl);
            // A missing history key gives "", which is what stringToStack receives.
            String pathsString = BundleUtils.getString(args, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", "");
            pathStack = StringUtils.stringToStack(pathsString);
            webDavSettingIndex = BundleUtils.getInt(args, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", -1);
        }

        // finish() is called here when public storage is disabled, when no account index is set,
        // or when the start URL does not resolve to a path.
        if (!PublicFileStorage.isEnabled()) {
            finish();
        }

        if (webDavSettingIndex < 0) {
            finish();
        }

        String startPath = PublicFileStorage.resolvePath(startUrl, webDavSettingIndex);
        if (startPath == null) {
            finish();
        }

        // Unlike the start path, a null current path is not checked here; it goes to the panel as
        // it is.
        String currentPath = PublicFileStorage.resolvePath(currentUrl, webDavSettingIndex);

        LinearLayout webdavPublicFilesListTotalLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListTotalLayout);
        LinearLayout webdavPublicFilesListViewLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewLayout);
        LinearLayout webdavPublicFilesListViewUpFolderLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout webdavPublicFilesListViewCopyMoveLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        ListView webdavPublicFilesListView = (ListView) findViewById(R.id.webdavPublicFilesListView);

        LinearLayout webdavPublicFilesNoItemsLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout webdavPublicFilesNoItemsCaptionLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView webdavPublicFilesNoItemsCaptionText = (TextView) findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
        TextView webdavPublicFilesCurrentTabCaptionText = (TextView) findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
        ImageView webdavPublicFilesMenuBtn = (ImageView) findViewById(R.id.webdavPublicFilesMenuBtn);
        LinearLayout webdavPublicFilesNoFilesLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout webdavPublicFilesNoFilesCaptionTextLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView webdavPublicFilesNoFilesCaptionText = (TextView) findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
        RelativeLayout webdavPublicFilesUploadFileImgLayout = (RelativeLayout) findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
        ImageView webdavPublicFilesUploadFileImg = (ImageView) findViewById(R.id.webdavPublicFilesUploadFileImg);
        LinearLayout webdavPublicFilesPreloaderLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesPreloaderLayout);
        ImageView webdavPublicFilesPreloaderImageView = (ImageView) findViewById(R.id.webdavPublicFilesPreloaderImageView);

        // The storage root path is passed as the panel's second constructor argument.
        String userId = PublicFileStorage.getRootPath();

        // The panel is built with the resolved paths and the restored history before it gets any
        // views.
        filesController = new WebdavPanel(
                this,
                userId,
                startPath,
                currentPath,
                pathStack,
                null,
                null,
                -1,
                -1,
                -1);
        // Argument order must match WebdavPanel.bindViews exactly. Neighbouring arguments often
        // share a type, so a swap compiles but wires a view to the wrong role.
        filesController.bindViews(
                webdavPublicFilesListTotalLayout,
                webdavPublicFilesListViewLayout,
                webdavPublicFilesListViewUpFolderLayout,
                webdavPublicFilesListViewCopyMoveLayout,
                webdavPublicFilesListView,
                webdavPublicFilesNoItemsLayout,
                webdavPublicFilesNoItemsCaptionLayout,
                webdavPublicFilesNoItemsCaptionText,
                webdavPublicFilesCurrentTabCaptionText,
                webdavPublicFilesMenuBtn,
                webdavPublicFilesNoFilesLayout,
                webdavPublicFilesNoFilesCaptionTextLayout,
                webdavPublicFilesNoFilesCaptionText,
                webdavPublicFilesUploadFileImgLayout,
                webdavPublicFilesUploadFileImg,
                webdavPublicFilesPreloaderLayout,
                webdavPublicFilesPreloaderImageView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebdavPanel c = filesController;
        if (c != null) {
            // Clears the panel's state each time the activity pauses; onResume then refreshes the
            // panel.
            c.clearState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // WebDavUtils handles the result only while public storage is enabled; a result it
        // consumes is not passed to the base class.
        if (PublicFileStorage.isEnabled()) {
            if (WebDavUtils.handlePermissionsResult(requestCode, permissions, grantResults, this)) {
                return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        WebdavPanel c = filesController;
        if (c != null) {
            c.refresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        WebdavPanel c = filesController;
        if (c != null) {
            c.onDetach();
        }
    }

    @Override
    public void setupTitle() {
        super.setupTitle();
        // The caption is set before refreshTitleBar so that the refreshed bar shows it.
        setCaption(StringUtils.getString(this,
                R.string.web_dav_public_files_caption));
        refreshTitleBar();
    }
}
