/*
 * Shows a web page in this activity, optionally tied to a catalog element, and hands most
 * behaviour to a WebViewController. onCreate fills the settings from defaults and the start
 * bundle. It builds icon and header providers that read the element fields when called, then
 * creates the controller and binds the layout views to it. Option clicks, back presses, messages,
 * activity results and permission results go to the controller first and reach BaseActivity only
 * when it declines. saveState writes under the same keys onCreate reads, and four option ids form
 * an ordered chain whose states derive from their visibility alone.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.ElementRegistry;
import ru.talvovan.app_288000059642.marks.ElementTabs;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.marks.WebViewController;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AvatarCache;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.OrgNameFormatter;
import ru.talvovan.app_288000059642.utils.OwnWebView;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class WebAppUrlActivity extends BaseActivity implements View.OnClickListener
{
	private String title;
	private String startUrl;
	private String logTag;
	private String ownUrls;
	/**
	 * Defaults differ by path: false when there is no start bundle, but true when a bundle exists
	 * without this key.
	 */
	private boolean needToken;
	private boolean showErrorAsDialog;

	private String elementName;
	private String elementAvatarUrl;
	private Element element;
	private boolean backIsArrow;
	/**
	 * Copied into the inherited registerUserActivity at the end of bundle parsing in onCreate.
	 */
	private boolean registerUser;

	// Заголовок и статус в шапке берутся из ElementTabs, как в активности элемента.
	private boolean elementCaptionsLikeInActivity;
	private boolean elementStatusLikeInActivity;

	/**
	 * Null until onCreate builds it; every delegating method checks it and reports a null through
	 * SessionManager.logNullContract instead of failing.
	 */
	private WebViewController controller;

	public static String buildElementKey(int type, int id)
	{
		// For example, type 2 and id 7 give "app_url_activity:elem=2:7".
		return String.format("app_url_activity:elem=%d:%d", type, id);
	}

	public static String elementKeyOf(Element element)
	{
		// A null element yields the key with -1:-1, so all element-less instances share one key.
		int type = element != null ? element.getType() : -1;
		int id = element != null ? element.getId() : -1;
		return buildElementKey(type, id);
	}

	private boolean shouldUseElementName()
	{
		return false;
	}

	public boolean isOptionSupported(int optionId)
	{
		// Only option 10026 depends on the element; it is supported only for a Contact, and every
		// other id is always supported.
		if(optionId != 10026){
			return true;
		}
		return element != null && (element instanceof Contact);
	}

	public boolean isCurrentElement(int type, int id)
	{
		// With no element nothing matches, not even type -1 and id -1.
		if(element == null){
			return false;
		}
		return element.getType() == type && element.getId() == id;
	}

	public Element getElement()
	{
		return element;
	}

	/**
	 * Провайдер аватара шапки: аватар элемента, иначе — по сохранённому url аватара.
	 */
	public WebViewController.IconProvider createAvatarProvider()
	{
		return new WebViewController.IconProvider()
		{
			@Override
			public Drawable getIcon()
			{
				// The element field is read at call time, so the provider sees the element as it
				// is when the header is drawn. Its own avatar wins, and the cached drawable for
				// the saved url is the fallback.
				Drawable dr = (element != null) ? Element.getAvatarDrawable(element) : null;
				return (dr == null) ? AvatarCache.getAvatarDrawable(elementAvatarUrl) : dr;
			}
		};
	}

	/**
	 * Провайдер заголовка шапки.
	 */
	public WebViewController.HeaderProvider createCaptionProvider(boolean useElementTabsTexts)
	{
		if (useElementTabsTexts) {
			return new WebViewController.HeaderProvider()
			{
				@Override
				public String getTitle()
				{
					// Title and status come from ElementTabs. The status is read from the object
					// getStatus returns for the current element.
					return ElementTabs.getElementTitle(element);
				}

				@Override
				public String getSubtitle()
				{
					return ElementTabs.getStatus(element).statusText;
				}
			};
		}
		return new WebViewController.HeaderProvider()
		{
			@Override
			public String getTitle()
			{
				// Because shouldUseElementName returns false, an element's title is its short name
				// from OrgNameFormatter. Without an element, the passed-in elementName is shown,
				// which may be null.
				return (element != null) ? (shouldUseElementName() ? element.getTitle() : OrgNameFormatter.getShortName(element)) : elementName;
			}

			@Override
			public String getSubtitle()
			{
				return null;
			}
		};
	}

	/**
	 * Разбирает строку вида {@code TYPE:ID} в элемент из каталога.
	 */
	public Element parseElement(String value) {
		// Accepts the "type:id" text that saveState writes for the element.
		if (value == null || value.length() == 0) {
			return null;
		}
		final StringUtils.Tokenizer tw = new StringUtils.Tokenizer(value);
		// Reads the number before ':' with 0 as the fallback. A type of zero or below, or one with
		// no catalog, ends the parse.
		int type = tw.nextInt(':', 0);
		if (type <= 0) {
			return null;
		}
		ElementRegistry cat = Catalog.findCatalog(type);
		if (cat == null) {
			return null;
		}
		// Example: "3:15" gives type 3, looks up catalog 3, then id 15 and returns cat.get(15).
		// "3:x" gives id 0 and returns null.
		int id = StringUtils.parseInt(tw.remaining(), 0);
		if (id <= 0) {
			return null;
		}
		return cat.get(id);
	}

	public boolean isOptionActive(int optionId) {
		// Only the first visible id of 10026, 10027, 10028 and 10029 is active. For example, with
		// 10027 and 10028 visible, 10027 is active and 10028 is not.
		if (!isOptionVisible(optionId)) {
			return false;
		}
		switch (optionId) {
			case 10026:
				return true;
			case 10027:
				return !isOptionVisible(10026);
			case 10028:
				return
					!isOptionVisible(10026)
					&& !isOptionVisible(10027);
			case 10029:
				return
					!isOptionVisible(10026)
					&& !isOptionVisible(10027)
					&& !isOptionVisible(10028);
		}
		return false;
	}

	public boolean isOptionHidden(int optionId) {
		// An option is hidden when any later option in the chain is visible. With 10027 and 10028
		// visible, both 10026 and 10027 are hidden, so the active one can also be hidden.
		switch (optionId) {
			case 10026:
				return
					isOptionVisible(10027)
					|| isOptionVisible(10028)
					|| isOptionVisible(10029);
			case 10027:
				return
					isOptionVisible(10028)
					|| isOptionVisible(10029);
			case 10028:
				return isOptionVisible(10029);
		}
		return false;
	}

	public boolean isOptionLocked(int optionId) {
		// An option is locked when an earlier one is visible. 10026 is never locked.
		switch (optionId) {
			case 10027:
				return isOptionVisible(10026);
			case 10028:
				return
					isOptionVisible(10026)
					|| isOptionVisible(10027);
			case 10029:
				return
					isOptionVisible(10026)
					|| isOptionVisible(10027)
					|| !isOptionVisible(10028);
		}
		return false;
	}

	@Override
	public boolean isOptionVisible(int optionId)
	{
		if(controller != null){
			// A true answer from the controller wins. False is not final, because BaseActivity may
			// still report the id as visible.
			boolean res = controller.isActionCode(optionId);
			if(res == false){
				return super.isOptionVisible(optionId);
			}
			return res;
		}
		SessionManager.logNullContract("appUrlController", "webappurlactivity.isOptionVisible");
		return super.isOptionVisible(optionId);
	}

	@Override
	public String getOptionCaption(int optionId)
	{
		if(controller != null){
			String res = controller.getActionLabel(optionId);
			// A null label means the controller has no caption for this id, so the base caption is
			// used.
			if(res != null){
				return res;
			}
		}else{
			SessionManager.logNullContract("appUrlController", "webappurlactivity.getOptionCaptionById");
		}
		return super.getOptionCaption(optionId);
	}

	@Override
	public boolean processOptionClick(int optionId)
	{
		boolean processed = false;
		if(controller != null){
			processed = controller.handleActionCode(optionId);
		}else{
			SessionManager.logNullContract("appUrlController", "webappurlactivity.processOptionClick");
		}
		// The base class gets the click only when the controller did not handle it or is missing.
		if(processed == false){
			processed = super.processOptionClick(optionId);
		}
		return processed;
	}

	@Override
	public void addOptionIds(ArrayList<Integer> res)
	{
		// A null list is ignored. The ids are added in chain order.
		if(res == null){
			return;
		}

		res.add(10026);
		res.add(10027);
		res.add(10028);
		res.add(10029);
	}

	@Override
	public BaseActivity.ActionBarConfig createOptionConfig(int optionId)
	{
		switch(optionId){
			case 10026:
			case 10027:
			case 10028:
			case 10029:
				// The four flags come from the chain rules above; every other id falls through to
				// BaseActivity.
				boolean isActive = isOptionActive(optionId);
				boolean isLocked = isOptionLocked(optionId);
				boolean isHidden = isOptionHidden(optionId);
				boolean isSuported = isOptionSupported(optionId);
				return buildOptionConfig(optionId, isActive, isLocked, isHidden, null, null, false, false, false, isSuported);
		}
		return super.createOptionConfig(optionId);
	}

	@Override
	public String getNavigationIcon()
	{
		// The arrow is used when the start bundle asked for it; otherwise the close icon is shown.
		if (backIsArrow) {
			return "@drawable;vmg_ic_arrow_back";
		}
		return "@drawable;vmg_app_close";
	}

	@Override
	public void onBackPressed()
	{
		if(controller != null){
			// The controller can consume the back press; only when it returns false does the
			// activity's normal back handling run.
			if(controller.handleBackPressed() == true){
				return;
			}
		}else{
			SessionManager.logNullContract("appUrlController", "webAct.onBackPressed");
		}
		super.onBackPressed();
	}

	@Override
	public String getElementKey()
	{
		return elementKeyOf(element);
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// BaseActivity sees each message first; the controller gets only those the base did not
		// handle.
		if(super.handleMessage(msg)){
			return true;
		}
		if(controller != null){
			return controller.handleMessage(msg);
		}
		SessionManager.logNullContract("appUrlController", "webAct.handleMessage");
		return false;
	}

	@Override
	public void saveState(Bundle bundle)
	{
		if(bundle == null){
			return;
		}
		// Any exception from a put stops the remaining writes and is swallowed, so the bundle may
		// be partly filled.
		try{
			// Null strings are saved as empty strings, and onCreate reads those back as empty
			// rather than null.
			BundleUtils.putString(bundle, "web_app_title_param", StringUtils.valueOrDefault(title, ""));
			BundleUtils.putString(bundle, "web_app_start_url_param", StringUtils.valueOrDefault(startUrl, ""));
			BundleUtils.putString(bundle, "web_app_tag_for_log_param", StringUtils.valueOrDefault(logTag, ""));
			BundleUtils.putString(bundle, "web_app_own_urls_param", StringUtils.valueOrDefault(ownUrls, ""));
			BundleUtils.putBoolean(bundle, "web_app_need_token_param", needToken);
			BundleUtils.putBoolean(bundle, "web_app_show_error_as_dialog_param", showErrorAsDialog);
			BundleUtils.putString(bundle, "web_app_element_name_param", StringUtils.valueOrDefault(elementName, ""));
			BundleUtils.putString(bundle, "web_app_element_avatar_url_param", StringUtils.valueOrDefault(elementAvatarUrl, ""));
			// The element is saved as "type:id", the form parseElement reads. With no element the
			// key is absent, and onCreate then parses null and keeps no element.
			if(element != null){
				BundleUtils.putString(bundle, "web_app_element_ids_param", String.format("%d:%d", element.getType(), element.getId()));
			}
			BundleUtils.putBoolean(bundle, "web_app_back_is_arrow_param", backIsArrow);
			BundleUtils.putBoolean(bundle, "web_app_register_user_param", registerUser);
			BundleUtils.putBoolean(bundle, "web_app_element_captions_like_in_activity", elementCaptionsLikeInActivity);
			BundleUtils.putBoolean(bundle, "web_app_element_status_like_in_activity", elementStatusLikeInActivity);
		}catch(Exception e){
		}
	}

	@Override
	public String describe()
	{
		// Null fields print as "(null)" so the summary always has the same set of fields.
		String elemDesc = (element != null)
			? String.format("element=%d:%d", element.getType(), element.getId())
			: "no_element";
		return String.format(
			"WebAppUrlActivity>appTitle=%s;startUrl=%s;needToken=%s;needShowErrorDialog=%s;"
				+ "appElementName=%s;appElementAvatarUrl=%s;element=%s;backIconClose=%s;"
				+ "registerUserActivity=%s;element_captions_like_in_activity=%s;element_status_like_in_activity=%s;",
			StringUtils.valueOrDefault(title, "(null)"),
			StringUtils.valueOrDefault(startUrl, "(null)"),
			String.valueOf(needToken),
			String.valueOf(showErrorAsDialog),
			StringUtils.valueOrDefault(elementName, "(null)"),
			StringUtils.valueOrDefault(elementAvatarUrl, "(null)"),
			elemDesc,
			String.valueOf(backIsArrow),
			String.valueOf(registerUser),
			String.valueOf(elementCaptionsLikeInActivity),
			String.valueOf(elementStatusLikeInActivity));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LayoutInflater layoutInflater = BaseActivity.getInflater(this);
		View view = layoutInflater.inflate(R.layout.activity_web_app_url, null);
		setContentView(view);

		// These defaults stay in force when getStartParams returns no bundle. Each field is reset
		// before parsing so nothing carries over.
		title = "Яндекс";
		startUrl = "https://www.yandex.ru";
		logTag = "WebApp";
		ownUrls = "";
		needToken = false;
		showErrorAsDialog = false;
		elementName = null;
		elementAvatarUrl = null;
		element = null;
		backIsArrow = false;
		registerUser = false;
		elementCaptionsLikeInActivity = false;
		elementStatusLikeInActivity = false;

		Bundle bundle = getStartParams(savedInstanceState);
		if(bundle != null){
			title = BundleUtils.getString(bundle, "web_app_title_param", title);
			startUrl = BundleUtils.getString(bundle, "web_app_start_url_param", startUrl);
			logTag = BundleUtils.getString(bundle, "web_app_tag_for_log_param", logTag);
			// Unlike title and startUrl, a missing own-urls entry falls back to an empty string
			// rather than the current value.
			ownUrls = BundleUtils.getString(bundle, "web_app_own_urls_param", "");
			needToken = BundleUtils.getBoolean(bundle, "web_app_need_token_param", true);
			showErrorAsDialog = BundleUtils.getBoolean(bundle, "web_app_show_error_as_dialog_param", false);
			elementName = BundleUtils.getString(bundle, "web_app_element_name_param", null);
			elementAvatarUrl = BundleUtils.getString(bundle, "web_app_element_avatar_url_param", null);
			String elementId = BundleUtils.getString(bundle, "web_app_element_ids_param", null);
			backIsArrow = BundleUtils.getBoolean(bundle, "web_app_back_is_arrow_param", false);
			elementCaptionsLikeInActivity = BundleUtils.getBoolean(bundle, "web_app_element_captions_like_in_activity", false);
			elementStatusLikeInActivity = BundleUtils.getBoolean(bundle, "web_app_element_status_like_in_activity", false);
			// The element resolves only when the id text parses and the catalog holds it. Its
			// caption is then filled only if still pending, and the avatar url from the bundle is
			// applied.
			element = parseElement(elementId);
			if(element != null){
				element.setCaptionIfPending(elementName);
				element.setAvatarUrl(elementAvatarUrl);
			}
			registerUser = BundleUtils.getBoolean(bundle, "web_app_register_user_param", false);
		}
		// Set after parsing so the inherited flag reflects the bundle value, or false without a
		// bundle.
		registerUserActivity = registerUser;

		ProgressBar proBar = (ProgressBar) findViewById(R.id.webAppUrlLoadingProgressBar);
		if(proBar != null){
			proBar.setVisibility(View.GONE);
		}
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.webAppUrlSwipeRefreshLayout);
		ImageView icon = (ImageView) findViewById(R.id.webAppUrlProgressImageView);
		// The progress image and error layout start hidden. The controller receives both views and
		// decides when to show them.
		icon.setVisibility(View.GONE);
		Button btnRefresh = (Button) findViewById(R.id.webAppUrlBtnReload);
		OwnWebView webView = (OwnWebView) findViewById(R.id.webAppUrlWebView);
		ScrollView errorLayout = (ScrollView) findViewById(R.id.webAppUrlWebErrorLayout);
		ImageView webErrorImg = (ImageView) findViewById(R.id.webAppUrlWebErrorImg);
		TextView webErrorText = (TextView) findViewById(R.id.webAppUrlWebErrorCaptionText);
		TextView webErrorTextCluster = (TextView) findViewById(R.id.webAppUrlWebErrorText);
		Button webErrorBtnRetry = (Button) findViewById(R.id.webAppUrlWebBtnRetry);
		Button webErrorBtnSettings = (Button) findViewById(R.id.webAppUrlWebBtnNetSettings);
		Button webErrorBtnSendLog = (Button) findViewById(R.id.webAppUrlWebBtnSendLog);
		errorLayout.setVisibility(View.GONE);

		// The three providers are created before the controller because its constructor takes
		// them. The title provider is null here.
		WebViewController.UrlInterceptor titleProvider = createTitleProvider();
		WebViewController.IconProvider avatarProvider = createAvatarProvider();
		WebViewController.HeaderProvider captionProvider = createCaptionProvider(elementCaptionsLikeInActivity);
		// All parsed settings plus the element go to the controller in one call, so later changes
		// to these fields do not reach it through this constructor.
		controller = new WebViewController(startUrl, ownUrls, logTag, needToken, showErrorAsDialog, title,
			elementName, elementAvatarUrl, element, titleProvider, avatarProvider, captionProvider, elementStatusLikeInActivity);
		controller.bindViews(this, webView, errorLayout, webErrorImg, webErrorText, webErrorTextCluster, webErrorBtnRetry, webErrorBtnSettings, webErrorBtnSendLog, icon, swipeRefreshLayout, false, this, btnRefresh);
		// Called right after binding, while the controller has just received its views.
		controller.onFooterClick();
	}

	public WebViewController.UrlInterceptor createTitleProvider()
	{
		// Returns null, so onCreate passes no URL interceptor to the controller.
		return null;
	}

	@Override
	public void refreshActionBar()
	{
		super.refreshActionBar();
		// The custom header is built only once; after setActionBarReady(true), later calls skip to
		// updateView.
		if(isActionBarReady() == false){
			TextView appBarTitle = null;
			ImageView iconUserPhoto = null;
			ImageView iconUserStatus = null;
			ImageView iconUserDraftMsg = null;
			ImageView iconUserAlarm = null;
			ImageView iconUserTypingMsg = null;
			TextView textUserLastMessage = null;
			// The element panel replaces the plain title only when the controller has content and
			// all three action bar views exist. Otherwise the header views stay null.
			if((isElementAvailable() == true)
			&& (actionBarTitle != null)
			&& (actionBarCustomLayout != null)
			&& (actionBarLayout != null)){
				actionBarTitle.setVisibility(View.GONE);
				actionBarCustomLayout.removeAllViews();
				View elementPanel;
				LayoutInflater inflater = BaseActivity.getInflater(this);
				elementPanel = inflater.inflate(R.layout.msg_form_action_bar_layout, null);
				LinearLayout userLayoutClickable = (LinearLayout) elementPanel.findViewById(R.id.AppBarUserClickableLayout);
				LinearLayout userLayoutLeft = (LinearLayout) elementPanel.findViewById(R.id.AppBarUserLeftLayout);
				LinearLayout userLayoutRight = (LinearLayout) elementPanel.findViewById(R.id.AppBarUserRightLayout);
				ImageButton btnBack = (ImageButton) elementPanel.findViewById(R.id.AppBarBackBtn);
				// The panel's own back button and typing animation are hidden, leaving navigation
				// to the action bar icon.
				btnBack.setVisibility(View.GONE);
				iconUserPhoto = (ImageView) elementPanel.findViewById(R.id.AppBarUserPhoto);
				iconUserStatus = (ImageView) elementPanel.findViewById(R.id.AppBarUserStatus);
				iconUserDraftMsg = (ImageView) elementPanel.findViewById(R.id.AppBarUserDraftImg);
				iconUserAlarm = (ImageView) elementPanel.findViewById(R.id.AppBarUserAlarmAnimation);
				iconUserTypingMsg = (ImageView) elementPanel.findViewById(R.id.AppBarUserTypingAnimation);
				iconUserTypingMsg.setVisibility(View.GONE);
				appBarTitle = (TextView) elementPanel.findViewById(R.id.AppBarUserName);
				TextStyleUtils.applyTypeface(appBarTitle, this);
				TextStyleUtils.setViewTextSize(appBarTitle, FontSettingsController.getContactsUserNameSize());
				Typeface tf = appBarTitle.getTypeface();
				appBarTitle.setTypeface(tf, Typeface.BOLD);
				// Taps on the name and on both side layouts go to the controller as its click
				// listener.
				appBarTitle.setOnClickListener(controller);
				textUserLastMessage = (TextView) elementPanel.findViewById(R.id.AppBarUserExStatus);
				TextStyleUtils.applyTypeface(textUserLastMessage, this);
				TextStyleUtils.setViewTextSize(textUserLastMessage, FontSettingsController.getContactsOrgNameSize());
				int border = TextStyleUtils.dpToPx(5f, this);
				actionBarLayout.setPadding(border, 0, border, 0);
				if(userLayoutLeft != null){
					userLayoutLeft.setOnClickListener(controller);
				}
				if(userLayoutRight != null){
					userLayoutRight.setOnClickListener(controller);
				}
				actionBarCustomLayout.addView(elementPanel);
				actionBarCustomLayout.setVisibility(View.VISIBLE);
				actionBarCustomLayout.setGravity(Gravity.CENTER_VERTICAL);
				actionBarCustomLayout.setPadding(border, 0, 0, 0);
			}
			if(controller != null){
				// Binding runs even when no panel was built, passing nulls for the missing views
				// so the controller still receives the plain title.
				controller.bindFooterViews(actionBarTitle, iconUserPhoto, iconUserStatus, iconUserDraftMsg, iconUserAlarm, iconUserTypingMsg, null, null, null, appBarTitle, textUserLastMessage);
			}else{
				SessionManager.logNullContract("appUrlController", "webAct.invalidateActionBarForActivity - init");
			}
			setActionBarReady(true);
		}
		if(controller != null){
			// Runs on every refresh, so the header reflects current controller state after the
			// first build.
			controller.updateView();
		}else{
			SessionManager.logNullContract("appUrlController", "webAct.invalidateActionBarForActivity - invalidate");
		}
		if(actionBarCustomLayout != null){
			// The layout is re-measured and redrawn after the panel was added or the texts
			// changed.
			actionBarCustomLayout.requestLayout();
			actionBarCustomLayout.invalidate();
		}
	}

	public boolean isElementAvailable()
	{
		if(controller != null){
			// True only when the controller reports content; without a controller the element
			// panel is never built.
			return controller.hasContent();
		}

		SessionManager.logNullContract("appUrlController", "webAct.elementAvailable");
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The base class handles the result first, then the controller sees it.
		if(controller != null){
			controller.handleActivityResult(requestCode, resultCode, data);
		}else{
			SessionManager.logNullContract("appUrlController", "webAct.onActivityResult");
		}
	}

	@Override
	public void onClick(View v)
	{
	}

	@Override
	public boolean canSendLog()
	{
		if(controller != null){
			// Whether a log can be sent depends on the controller producing its HTML report.
			return controller.sendHtmlReport();
		}
		SessionManager.logNullContract("appUrlController", "webAct.ownSendLog");
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(controller != null){
			// Permission results reach the controller after the base class has processed them.
			controller.handlePermissionResult(requestCode, permissions, grantResults);
		}else{
			SessionManager.logNullContract("appUrlController", "webAct.onRequestPermissionsResult");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(controller != null){
			// The web view is refreshed on every resume; nothing runs when onCreate has not set
			// the controller.
			controller.refreshWebView();
		}
	}
}
