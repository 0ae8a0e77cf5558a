/*
 * Hosts the screen for adding a channel and leaves nearly all of its behavior to a
 * ManageForumsScreen controller. onCreate inflates the layout, looks up every view and hands them
 * to the controller through bindViews after constructing it. Refresh-state changes and handler
 * messages that the base activity does not consume are forwarded to the controller. The
 * controller's add callback opens a web activity on a token-substituted new-channel URL. The click
 * listener required by the interface does nothing, because the views are wired inside the
 * controller.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ru.talvovan.app_288000059642.marks.ManageForumsScreen;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class ManageForumsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Created in onCreate; before that, forwarded calls are skipped or logged.
	 */
	private ManageForumsScreen controller;

	@Override
	public void onRefreshStateChanged(boolean refreshing) {
		// Lets the controller show or hide its own loading state as the base activity's refresh
		// state changes.
		if (controller != null) controller.setLoading(refreshing);
	}

	@Override
    public boolean handleMessage(Message message) {
        // The base activity gets the first chance; the controller sees only messages the base did
        // not consume.
        if (super.handleMessage(message)) {
			return true;
		}
        if (controller != null) {
			return controller.handleMessage(message);
		} else {
			// A message arriving without a controller is logged and reported as unhandled.
			SessionManager.logNullContract("manageForumsRepresentationController", "handleMessage");
		}
        return false;
    }
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		View bodyView;
        // Inflated without a parent so that the root view can be passed to setContentView; the
        // lookups below on bodyView and on the activity search the same tree.
        bodyView = BaseActivity.getInflater(this).inflate(R.layout.activity_manage_forums,null);
        setContentView(bodyView);
		LinearLayout addBtnLayout = (LinearLayout) findViewById(R.id.manageForumsAddBtnLayout);
		TextView addBtnPlusText = (TextView) findViewById(R.id.manageForumsAddBtnPlusText);
		TextView addBtnCaptionText = (TextView) findViewById(R.id.manageForumsAddBtnCaptionText);
		ListView availableForumsListView = (ListView) findViewById(R.id.manageForumsAvailableForumsListView);
		ListView currentSearchListView = (ListView) findViewById(R.id.manageForumsCurrentSearchListView);
		LinearLayout nothingAvailableLayout = (LinearLayout) bodyView.findViewById(R.id.manageForumsNothingAvailableLayout);
		LinearLayout nothingAvailableCaptionLayout = (LinearLayout) bodyView.findViewById(R.id.manageForumsNothingAvailableCaptionLayout);
		TextView nothingAvailableCaption = (TextView) bodyView.findViewById(R.id.manageForumsNothingAvailableCaption);
		LinearLayout btnSearch = (LinearLayout) bodyView.findViewById(R.id.manageForumsBtnSearch);
		ImageView imgSearch = (ImageView) bodyView.findViewById(R.id.manageForumsImgSearch);
		EditText searchText = (EditText) bodyView.findViewById(R.id.manageForumsSearchText);
		ImageView searchTextClearImage = (ImageView) bodyView.findViewById(R.id.manageForumsSearchTextClearImage);
		LinearLayout preloaderLayout = (LinearLayout) bodyView.findViewById(R.id.manageForumsActivityPreloaderLayout);
		ImageView preloaderImageView = (ImageView) bodyView.findViewById(R.id.manageForumsActivityPreloaderImageView);

		TextStyleUtils.applyFont(addBtnPlusText);
		TextStyleUtils.applyFont(addBtnCaptionText);
		TextStyleUtils.applyFont(nothingAvailableCaption);
		TextStyleUtils.applyFont(searchText);

		// The add callback builds the start URL, replaces its template tokens through
		// SessionManager, and opens WebAddTalvovanOrgCommunityActivity with extras for the title,
		// log tag, back arrow and error handling.
		controller = new ManageForumsScreen(this, new ManageForumsScreen.AddClickListener() {
            @Override
            public void onAddClick() {
                String currentUrl = TalvovanUrls.createNewChannelUrl();
                currentUrl = SessionManager.replaceTemplateTokens(currentUrl);
                Intent wintent = new Intent(ManageForumsActivity.this,WebAddTalvovanOrgCommunityActivity.class);
                BundleUtils.putString(wintent, "web_app_title_param", "Создать новый канал");
                BundleUtils.putString(wintent, "web_app_start_url_param", currentUrl);
                BundleUtils.putString(wintent, "web_app_tag_for_log_param", "WEBNEWCHANNEL");
                BundleUtils.putString(wintent, "web_app_own_urls_param", "");
                BundleUtils.putBoolean(wintent, "web_app_need_token_param", false);
                BundleUtils.putBoolean(wintent, "web_app_show_error_as_dialog_param", false);
                BundleUtils.putString(wintent, "web_app_back_is_arrow_param", "true");
                // The last argument is a tag that identifies this launch.
                BaseActivity.startActivitySafely(ManageForumsActivity.this, wintent, "mfa:onAddNewClick>createNewChannel");
            }
        });
		// Must follow construction, since the controller works only through the views passed here.
		controller.bindViews(addBtnLayout, addBtnPlusText, addBtnCaptionText, availableForumsListView, currentSearchListView,
				searchText, searchTextClearImage, nothingAvailableLayout, nothingAvailableCaption,
				nothingAvailableCaptionLayout, btnSearch, imgSearch, preloaderLayout, preloaderImageView);
    }
    
	@Override
	public String getLogName() {
		return "ManageForumsActivity";
	}

    @Override
	public void setupToolbar() {
		super.setupToolbar();
		setToolbarTitle("Добавить канал");
		refreshToolbar();
	}

	@Override
	public void onClick(View v) {
	}
}
