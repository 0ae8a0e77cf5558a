/*
 * Marks list screen that builds a MarksFragment controller, hands it the views of the marks layout
 * and then passes on nearly every lifecycle event. onCreate reads an optional
 * "marks_try_open_reminder" boolean from the launching intent, looks up the views and gives the
 * controller an ItemCallback that routes element actions to BaseActivity's onElementAction. The
 * later hooks pass on new intents, start (filter panel height), resume (refreshView), pause, stop
 * (cancelSearch), activity results and handler messages. Each of these hooks logs through
 * SessionManager.logNullContract when the controller is missing. setLoading is the one forward
 * that skips the call without logging.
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
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.callbacks.ItemCallback;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.MarksFragment;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.BundleUtils;

public class AttentionOnActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Built in onCreate; every hook checks it for null because callers such as setLoading may run
	 * before then.
	 */
	private MarksFragment controller;

	/**
	 * Static page id, also returned by getScreenKey.
	 */
	public static String getPageId(){
		return "all_marks";
	}

	@Override
	public String getClassTag(){ return "AttentionOnActivity"; }

	@Override
	public String getScreenKey(){ return getPageId(); }

	@Override
	public int getNavigationItem(){ return 3; }

	@Override
	public void setLoading(boolean loading) {
		if(controller != null) controller.setLoadingVisible(loading);
	}

	@Override
	public void onClick(View v) {
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_user_marks_fragment_layout);

		Intent intent = getIntent();
		// Stays false when there is no intent or the extra is absent, since BundleUtils.getBoolean
		// is given false as the default.
		boolean tryOpenReminder = false;
		if(intent != null){
			tryOpenReminder = BundleUtils.getBoolean(intent, "marks_try_open_reminder", false);
		}
		// Local names and layout ids differ here (oneElementMarksFragmentMainLayout holds
		// otherUserMarksBaseLayout, otherUserMarksSearchLayoutNoMarks holds
		// otherUserMarksNoMarksTotalLayout). Follow the ids when changing the layout, and the
		// positions when changing bindViews.
		LinearLayout oneElementMarksFragmentMainLayout = (LinearLayout) findViewById(R.id.otherUserMarksBaseLayout);
		LinearLayout otherUserMarksListViewLayout = (LinearLayout) findViewById(R.id.otherUserMarksListViewLayout);
		ListView oneElementMarksFragmentListView = (ListView) findViewById(R.id.otherUserMarksListView);
		ScrollView otherUserMarksNoMarksScrollView = (ScrollView) findViewById(R.id.otherUserMarksNoMarksScrollView);
		LinearLayout otherUserMarksNoMarksReminderLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksReminderLayout);
		TextView otherUserMarksNoMarksReminderMessage = (TextView) findViewById(R.id.otherUserMarksNoMarksReminderMessage);
		TextView otherUserMarksNoMarksReminderButtonHide = (TextView) findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
		TextView otherUserMarksNoMarksCaptionText = (TextView) findViewById(R.id.otherUserMarksNoMarksCaptionText);
		TextView otherUserMarksNoMarksCaptionTextInvisible = (TextView) findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
		LinearLayout otherUserMarksNoMarksCaptionAddMarkLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
		LinearLayout otherUserMarksSearchLayoutNoMarks = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksTotalLayout);
		LinearLayout otherUserMarksNoMarksDummyBottomLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
		LinearLayout otherUserMarksFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksFilterLayout);
		ImageView otherUserMarksAddMarkImg = (ImageView) findViewById(R.id.otherUserMarksAddMarkImg);
		LinearLayout otherUserMarksSendMarkPanel = (LinearLayout) findViewById(R.id.otherUserMarksSendMarkPanel);
		LinearLayout otherUserMarksColorFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksColorFilterLayout);
		Spinner otherUserMarksColorFilter = (Spinner) findViewById(R.id.otherUserMarksColorFilter);
		ImageView otherUserMarksColorFilterImage = (ImageView) findViewById(R.id.otherUserMarksColorFilterImage);
		LinearLayout otherUserMarksReminderFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksReminderFilterLayout);
		Spinner otherUserMarksReminderFilter = (Spinner) findViewById(R.id.otherUserMarksReminderFilter);
		ImageView otherUserMarksReminderFilterImage = (ImageView) findViewById(R.id.otherUserMarksReminderFilterImage);
		LinearLayout otherUserMarksSearchLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchLayout);
		LinearLayout otherUserMarksSearchNavigationLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchNavigationLayout);
		LinearLayout otherUserMarksSearchCloseLay = (LinearLayout) findViewById(R.id.otherUserMarksSearchCloseLay);
		ImageView otherUserMarksSearchClose = (ImageView) findViewById(R.id.otherUserMarksSearchClose);
		LinearLayout otherUserMarksSearchEditLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchEditLayout);
		EditText otherUserMarksSearchText = (EditText) findViewById(R.id.otherUserMarksSearchText);
		ImageView otherUserMarksSearchBtn = (ImageView) findViewById(R.id.otherUserMarksSearchBtn);
		ImageView otherUserMarksSearchProgress = (ImageView) findViewById(R.id.otherUserMarksSearchProgress);
		ImageView otherUserMarksSearchBtnDefault = (ImageView) findViewById(R.id.otherUserMarksSearchBtnDefault);
		LinearLayout otherUserMarksSearchBtnLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchBtnLay);
		ImageView otherUserMarksSearchBtnFromFilters = (ImageView) findViewById(R.id.otherUserMarksSearchBtnFromFilters);
		ImageView otherUserMarksSearchNavigationPrevBtn = (ImageView) findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
		ImageView otherUserMarksSearchNavigationNextBtn = (ImageView) findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
		TextView otherUserMarksSearchNavigationText = (TextView) findViewById(R.id.otherUserMarksSearchNavigationText);
		LinearLayout oneElementMarksFragmentPreloaderLayout = (LinearLayout) findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
		ImageView otherUserMarksPreloaderImageView = (ImageView) findViewById(R.id.oneElementMarksFragmentPreloaderImageView);
		// Hidden before binding, so the controller receives the search button already gone. The
		// null check covers a layout without this id.
		if(otherUserMarksSearchBtn != null) otherUserMarksSearchBtn.setVisibility(View.GONE);

		// The reminder flag is given only at construction; an intent delivered later reaches the
		// screen through onNewIntent instead.
		controller = new MarksFragment(this, new ItemCallback() {
			@Override
			public void onItemAction(Element element, int action) {
				onElementAction(element, action);
			}
		}, tryOpenReminder); // Параметр включения напоминания
		// Positional binding like the settings screen: the lone null after
		// otherUserMarksAddMarkImg fills a parameter this screen has no view for, and removing it
		// would shift every later view into the wrong slot.
		controller.bindViews(
			oneElementMarksFragmentMainLayout, otherUserMarksListViewLayout,
			oneElementMarksFragmentListView, otherUserMarksNoMarksScrollView, otherUserMarksNoMarksReminderLayout,
			otherUserMarksNoMarksReminderMessage, otherUserMarksNoMarksReminderButtonHide, otherUserMarksNoMarksCaptionText,
			otherUserMarksNoMarksCaptionTextInvisible,
			otherUserMarksNoMarksCaptionAddMarkLayout, otherUserMarksSearchLayoutNoMarks, otherUserMarksNoMarksDummyBottomLayout,
			otherUserMarksFilterLayout, otherUserMarksAddMarkImg,
			null,
			otherUserMarksSendMarkPanel, otherUserMarksSearchLayout,
			otherUserMarksSearchNavigationLayout, otherUserMarksSearchCloseLay,
			otherUserMarksSearchClose, otherUserMarksSearchEditLayout,
			otherUserMarksSearchText, otherUserMarksSearchBtn, otherUserMarksSearchProgress,
			otherUserMarksSearchBtnDefault, otherUserMarksSearchNavigationPrevBtn, otherUserMarksSearchNavigationNextBtn,
			otherUserMarksSearchNavigationText,
			otherUserMarksColorFilterLayout, otherUserMarksColorFilter, otherUserMarksColorFilterImage,
			otherUserMarksSearchBtnLayout, otherUserMarksSearchBtnFromFilters,
			otherUserMarksReminderFilterLayout, otherUserMarksReminderFilter, otherUserMarksReminderFilterImage,
			oneElementMarksFragmentPreloaderLayout, otherUserMarksPreloaderImageView
		);
	}
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
			// Used when an existing instance receives a new intent instead of being recreated;
			// onCreate does not run again, so the new extras reach the controller only through
			// this call.
			if(controller != null) controller.onNewIntent(intent);
			else SessionManager.logNullContract("attentionOnRepresentationController", "onNewIntent");
	}

	@Override
	public void onStart() {
		super.onStart();
			// Runs each time the screen becomes visible, so the filter panel height is recomputed
			// after returning from another screen.
			if(controller != null) controller.updateFilterPanelHeight();
			else SessionManager.logNullContract("attentionOnRepresentationController", "onStart");
	}
	@Override
	public void onResume(){
		super.onResume();
			// Runs on every resume, so marks changed on another screen show up when the user comes
			// back.
			if(controller != null) controller.refreshView();
				else SessionManager.logNullContract("attentionOnRepresentationController", "onResume");
	}
	@Override
	public void onPause(){
		// Unlike the settings screen, super.onPause runs first and the controller's pause handling
		// runs after it.
		super.onPause();
			if(controller != null) controller.onPause();
			else SessionManager.logNullContract("attentionOnRepresentationController", "onPause");
	}

	@Override
	public void onStop(){
		super.onStop();
			// Any running search is cancelled once the screen is no longer visible, so it does not
			// keep running in the background.
			if(controller != null) controller.cancelSearch(false);
			else SessionManager.logNullContract("attentionOnRepresentationController", "onStop");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
			if(controller != null) controller.onActivityResult(requestCode, resultCode, intent);
				else SessionManager.logNullContract("attentionOnRepresentationController", "onActivityResult");
	}

	@Override
	public boolean handleMessage(Message msg){
		// BaseActivity handles the message first; the controller sees it only if the base returns
		// false, and false is returned when no controller exists.
		if(super.handleMessage(msg)) return true;
			if(controller != null) return controller.handleMessage(msg);
			else SessionManager.logNullContract("attentionOnRepresentationController", "handleMessage");
		return false;
	}
	@Override
	public void setupToolbar(){
		super.setupToolbar();
		// Sets the title from the string resource, then refreshes the action bar so the new title
		// is drawn.
		setTitle(StringUtils.getString(AttentionOnActivity.this, R.string.action_attention_on_name));
		refreshActionBar();
	}
}
