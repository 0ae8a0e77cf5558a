/*
 * Settings screen: inflates its layout, looks up about three dozen views and passes them to an
 * AppSettingsView controller, which also gets three listeners for the About, tech info and account
 * rows. Those listeners call back into openAbout, openTechInfo and openPendingMarks, so starting
 * other screens stays in the activity and goes through BaseActivity's launchActivity and
 * openMarksScreen. Lifecycle and message events are passed on to the controller: activity results,
 * handler messages that BaseActivity declines, resume as a visibility change, and pause as the
 * pre-back hook. Every forward checks the controller for null, and all but the resume forward log
 * a missing controller through SessionManager.logNullContract.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.AppSettingsView;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.UrlRoutes;

public class ApplicationSettingsActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Created in onCreate and null before then, which is why every forward below checks it.
	 */
	private AppSettingsView controller;

	/**
	 * Static so the id is available without an instance; getScreenKey returns the same value.
	 */
	public static String getPageId(){
		return "main:settings";
	}

	@Override
	public String getClassTag(){ return "ApplicationSettingsActivity"; }

	@Override
	public String getScreenKey(){ return getPageId(); }

	@Override
	public String getPageUrl(){
		return UrlRoutes.getSettingsUrl();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the lookups below; without the layout, findViewById returns null for
		// every id.
		setContentView(R.layout.activity_application_settings);
		LinearLayout appSettingTotalLayout = (LinearLayout) findViewById(R.id.appSettingTotalLayout);
		TextView appSettingsMyInformationCaption = (TextView) findViewById(R.id.appSettingsMyInformationCaption);
		TextView appSettingsAppElementSettingsLinkCaption = (TextView) findViewById(R.id.appSettingsAppElementSettingsLinkCaption);
		Spinner appSettingsStartPageSpinner = (Spinner) findViewById(R.id.appSettingsStartPageSpinner);
		TextView appSettingsStartPageCaption = (TextView) findViewById(R.id.appSettingsStartPageCaption);
		LinearLayout appSettingsHomePageTotalLayout = (LinearLayout) findViewById(R.id.appSettingsHomePageTotalLayout);
		CheckBox appSettingsHomePageCheckBox = (CheckBox) findViewById(R.id.appSettingsHomePageCheckBox);
		TextView appSettingsHomePageCaption = (TextView) findViewById(R.id.appSettingsHomePageCaption);
		CheckBox appSettingSilentModeCheckBox = (CheckBox) findViewById(R.id.appSettingSilentModeCheckBox);
		TextView appSettingsSilentModeCaption = (TextView) findViewById(R.id.appSettingsSilentModeCaption);
		TextView appSettingsSilentModeTextAbout = (TextView) findViewById(R.id.appSettingsSilentModeTextAbout);
		TextView appSettingsSilentModeTextBefore = (TextView) findViewById(R.id.appSettingsSilentModeTextBefore);
		TextView appSettingsSilentModeStart = (TextView) findViewById(R.id.appSettingsSilentModeStart);
		TextView appSettingsSilentModeTextBetween = (TextView) findViewById(R.id.appSettingsSilentModeTextBetween);
		TextView appSettingsSilentModeEnd = (TextView) findViewById(R.id.appSettingsSilentModeEnd);
		TextView appSettingsStartTimeText = (TextView) findViewById(R.id.appSettingsStartTimeText);
		Spinner appSettingsStartTimeSpinner = (Spinner) findViewById(R.id.appSettingsStartTimeSpinner);
		ImageView appSettingsStartTimeSpinnerImg = (ImageView) findViewById(R.id.appSettingsStartTimeSpinnerImg);
		LinearLayout appSettingsAccountLayout = (LinearLayout) findViewById(R.id.appSettingsAccountLayout);
		LinearLayout appSettingsTechLayout = (LinearLayout) findViewById(R.id.appSettingsTechLayout);
		ImageView appSettingsAccountImg = (ImageView) findViewById(R.id.appSettingsAccountImg);
		ImageView appSettingsTechImg = (ImageView) findViewById(R.id.appSettingsTechImg);
		ImageView appSettingsAboutImg = (ImageView) findViewById(R.id.appSettingsAboutImg);
		TextView appSettingsAccountText = (TextView) findViewById(R.id.appSettingsAccountText);
		TextView appSettingsTechText = (TextView) findViewById(R.id.appSettingsTechText);
		TextView appSettingsAboutText = (TextView) findViewById(R.id.appSettingsAboutText);
		LinearLayout appSettingsBlackListLayout = (LinearLayout) findViewById(R.id.appSettingsBlackListLayout);
		ImageView appSettingsBlackListImg = (ImageView) findViewById(R.id.appSettingsBlackListImg);
		TextView appSettingsBlackListText = (TextView) findViewById(R.id.appSettingsBlackListText);
		ImageView appSettingsStartPageSpinnerImg = (ImageView) findViewById(R.id.appSettingsStartPageSpinnerImg);
		LinearLayout appSettingsStartPageSpinnerLayout = (LinearLayout) findViewById(R.id.appSettingsStartPageSpinnerLayout);
		CheckBox appSettingsShowReportDialogCheckBox = (CheckBox) findViewById(R.id.appSettingsShowReportDialogCheckBox);
		TextView appSettingsShowReportDialogText = (TextView) findViewById(R.id.appSettingsShowReportDialogText);
		ScrollView appSettingsScrollView = (ScrollView) findViewById(R.id.appSettingScrollView);
		Spinner appSettingsHomePageSpinner = (Spinner) findViewById(R.id.appSettingsHomePageSpinner);
		ImageView appSettingsHomePageSpinnerImg = (ImageView) findViewById(R.id.appSettingsHomePageSpinnerImg);
		LinearLayout appSettingsHomePageSpinnerLayout = (LinearLayout) findViewById(R.id.appSettingsHomePageSpinnerLayout);

		// Each listener only forwards to an activity method, so the controller never starts
		// another screen itself.
		controller = new AppSettingsView(this, new AppSettingsView.AboutListener() {
			@Override
			public void onAboutClick(){
				openAbout();
			}
		}, new AppSettingsView.TechListener() {
			@Override
			public void onTechClick(){
				openTechInfo();
			}
		}, new AppSettingsView.AccountListener() {
			@Override
			public void onAccountClick(){
				openPendingMarks();
			}
		});
		// The views are matched by position. Many adjacent parameters share a type (TextView,
		// ImageView, LinearLayout), so swapping two of them still compiles but wires the wrong
		// view.
		controller.bind(
			appSettingTotalLayout, appSettingsMyInformationCaption, appSettingsAppElementSettingsLinkCaption,
			appSettingsStartPageSpinner, appSettingsStartPageCaption,
			appSettingsHomePageTotalLayout, appSettingsHomePageCheckBox, appSettingsHomePageCaption,
			appSettingSilentModeCheckBox, appSettingsSilentModeCaption, appSettingsSilentModeTextAbout,
			appSettingsSilentModeTextBefore, appSettingsSilentModeStart, appSettingsSilentModeTextBetween,
			appSettingsSilentModeEnd, appSettingsStartTimeText, appSettingsStartTimeSpinner,
			appSettingsStartTimeSpinnerImg, appSettingsAccountLayout, appSettingsTechLayout,
			appSettingsAccountImg, appSettingsTechImg, appSettingsAboutImg,
			appSettingsAccountText, appSettingsTechText, appSettingsAboutText,
			appSettingsStartPageSpinnerImg,
			appSettingsStartPageSpinnerLayout, appSettingsShowReportDialogCheckBox, appSettingsShowReportDialogText,
			appSettingsScrollView, appSettingsHomePageSpinner, appSettingsHomePageSpinnerImg,
			appSettingsHomePageSpinnerLayout,
			appSettingsBlackListLayout, appSettingsBlackListImg, appSettingsBlackListText
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
			// Runs after BaseActivity has seen the result, so the controller gets every result
			// whatever its request code.
			if(controller != null) controller.handleActivityResult(requestCode, resultCode, intent);
			else SessionManager.logNullContract("applicationSettingsRepresentationController", "onActivityResult");
	}

	@Override
	public boolean handleMessage(Message msg) {
		// BaseActivity gets the first chance at the message; the controller is asked only when the
		// base returns false, and false is returned if there is no controller.
		if(super.handleMessage(msg)) return true;
		if(controller != null) return controller.handleMessage(msg);
		SessionManager.logNullContract("applicationSettingsRepresentationController", "handleMessage");
		return false;
	}
	@Override
	public void setupToolbar(){
		super.setupToolbar();
		// The title is set first and refreshActionBar then redraws the bar so it shows.
		setTitle(StringUtils.getString(ApplicationSettingsActivity.this, R.string.action_application_settings));
		refreshActionBar();
	}
	public void openAbout(){
		Intent intent = new Intent(this, AboutApplicationActivity.class);

		launchActivity(this, intent, "asa:about_act");
	}

	public void openTechInfo(){
		Intent intent = new Intent(this, TechInfoActivity.class);
		launchActivity(this, intent, "asa:tech_info");
	}
	/**
	 * Opens the marks screen for the id reported by NClient: with an id of 15 this calls
	 * openMarksScreen(this, 15, 2), while 0 or a negative id does nothing and gives no feedback.
	 */
	public void openPendingMarks(){
		int rvsId = NClient.getRvsId();
		if(rvsId > 0){
			openMarksScreen(this, rvsId, 2);
		}
	}
/**
 * onStart and onStop only defer to BaseActivity; the controller has no start or stop hooks here.
 */
@Override public void onStart() {
	super.onStart();
}
@Override public void onResume(){
	super.onResume();
	// Runs on every return to the screen, including after About or tech info is closed, so the
	// controller can refresh what it shows.
	if(controller != null){ controller.onVisibilityChanged(); }
}
@Override public void onPause(){
	// Called before super.onPause, so the controller's pre-back work runs while the activity is
	// still in the resumed state.
	if(controller != null){ controller.onBeforeBack(); }
		else SessionManager.logNullContract("applicationSettingsRepresentationController", "onPause");
	super.onPause();
}

@Override public void onStop(){
	super.onStop();
}

}
