/*
 * Runs a two-page registration flow. The first page sends the typed email to a token-signed check
 * URL, then either offers signing in with that email or opens the full form. The form styles its
 * captions, fields and spinners from the font-scale setting and fills the country spinner from a
 * built-in option list. Picking a country, a region and, for country id 2, a province chains
 * GeoItemsTask requests that fill the next spinner down. On submit, collectField turns every
 * tagged view in the form's scroll view into a POST field for RegisterTask, and server field
 * errors come back as a key-to-text map shown in the rows registered by addErrorView.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.ScreenUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;
import ru.talvovan.app_288000059642.utils.WebCompat;

/**
 * Registration screen with email entry.
 *
 */
public class RegisterUserActivity extends AppCompatActivity {

	
	/**
	 * Holds the email page. onCreate shows it and hides registrationScrollView, and showForm swaps
	 * the two.
	 */
	private ScrollView emailScrollView = null;
	/**
	 * Shown while the email is being typed. showEmailExists hides it and shows secondStepLayout
	 * when the server reports the email as already registered.
	 */
	private LinearLayout emailFirstStepLayout = null; 
	private TextView emailCaption = null;
	private EditText emailInputEditText = null;
	private Button nextButton = null;
	private LinearLayout secondStepLayout = null; 
	private TextView secondStepText = null;
	/**
	 * On the second step, saves the checked email as login info and closes the screen through
	 * storeEmailAndExit.
	 */
	private Button enterButton = null;
	/**
	 * On the second step, clears the email box and goes back to the first step without any
	 * request.
	 */
	private Button continueButton = null;
	
	// main fields layout
	private ScrollView registrationScrollView = null;
	private TextView emailText = null;
	private TextView passwordText = null;
	private TextView repeatPasswordText = null;
	private TextView lastNameText = null;
	private TextView firstNameText = null;
	private TextView patronymicText = null;
	private TextView genderText = null;
	private TextView countryText = null;
	private TextView regionText = null;
	private TextView provinceText = null;
	private TextView cityText = null;
	private TextView jobPhoneText = null;
	private TextView phoneText = null;
	private TextView birthdayText = null;
	/**
	 * Left-hand caption columns of the form rows. layoutFields calls setLayoutParams on every
	 * entry, so each id added in onCreate must exist in the layout.
	 */
	private ArrayList<LinearLayout> leftLayouts = new ArrayList<LinearLayout>();
	private Spinner genderSpinner = null;
	private Spinner countrySpinner = null;
	private Spinner regionSpinner = null;
	private Spinner regionPartSpinner = null;
	private Spinner citySpinner = null;
	/**
	 * Backing list of the gender adapter. collectField maps the caption Мужской to M, Женский to F
	 * and anything else, including the placeholder at index 0, to an empty value.
	 */
	private ArrayList<String> genderNames = new ArrayList<String>();
	/**
	 * Country captions in spinner order, and the list countryAdapter displays. The country maps
	 * are keyed by caption, so two countries with the same caption would share the id and phone
	 * code stored last.
	 */
	private ArrayList<String> countryNames = new ArrayList<String>();
	private HashMap<String, Integer> countryIds = new HashMap<String, Integer>();
	/**
	 * Maps a caption to the phone code as written in the option's data-code attribute, plus sign
	 * included; onCountrySelected strips the plus before writing the code into the phone fields.
	 */
	private HashMap<String, String> countryCodes = new HashMap<String, String>();
	/**
	 * These name lists are the same list objects handed to the ArrayAdapters. The fill methods
	 * therefore clear and refill them in place and then call notifyDataSetChanged, instead of
	 * building new adapters.
	 */
	private ArrayList<String> regionNames = new ArrayList<String>();
	/**
	 * Caption-to-id maps. getSelectedId looks the spinner's selected caption up here; id 0 marks
	 * an option whose value was empty in the server answer.
	 */
	private HashMap<String, Integer> regionIds = new HashMap<String, Integer>();
	private ArrayList<String> regionPartNames = new ArrayList<String>();
	private HashMap<String, Integer> regionPartIds = new HashMap<String, Integer>();
	private ArrayList<String> cityNames = new ArrayList<String>();
	private HashMap<String, Integer> cityIds = new HashMap<String, Integer>();
	private ArrayAdapter<String> countryAdapter = null;
	private ArrayAdapter<String> regionAdapter = null;
	private ArrayAdapter<String> regionPartAdapter = null;
	private ArrayAdapter<String> cityAdapter = null;
	/**
	 * Row visibility here matters beyond display. getSelectedId returns -1 for a row that is GONE,
	 * so a hidden country, region, province or city is not sent at all.
	 */
	private LinearLayout countryLayout = null;
	private LinearLayout regionLayout = null;
	private LinearLayout provinceLayout = null;
	private LinearLayout cityLayout = null;
	
	private TextView captionText = null;
	/**
	 * Must be ticked before RegisterTask starts, but only while it is visible; see
	 * isConfidenceUnchecked.
	 */
	private CheckBox confidenceCheckBox = null;
	private TextView passwordInfoText = null;
	private TextView emailInfoText = null;

	/**
	 * Small captions above the phone code and number fields. setFieldWidth sizes each one to its
	 * field's width plus the gap after the field.
	 */
	private TextView phoneCountryCaption = null;
	private TextView phoneOperatorCaption = null;
	private TextView phoneNumberCaption = null;
	private TextView jobPhoneCountryCaption = null;
	private TextView jobPhoneOperatorCaption = null;
	private TextView jobPhoneNumberCaption = null;
	private TextView jobPhoneAddCaption = null;
	private TextView birthdayInfoText = null;
	private CheckBox emailVisibleCheckBox = null;
	private CheckBox phoneVisibleCheckBox = null;
	
	// errors
	private ArrayList<String> errorTags = new ArrayList<String>();
	/**
	 * Server error keys map to the view that shows them, and errorTags keeps those keys in
	 * registration order. Several keys map to one view: for example, the four mobile phone keys
	 * share the phone error text, so their messages are appended to each other.
	 */
	private Map<String, View> errorViews = new HashMap<String, View>();
	
	// fields
	
	private EditText emailEditText = null;
	/**
	 * Its tag reg[password] makes collectField send the trimmed text. storeLoginPasswordAndExit
	 * reads it again after a successful registration to save the login.
	 */
	private EditText passwordEditText = null;
	private EditText repeatPasswordEditText = null;
	private EditText lastNameEditText = null;
	private EditText firstNameEditText = null;
	private EditText patronymicEditText = null;
	/**
	 * Filled from the selected country by setPhoneCountryCode, without the plus sign. It is
	 * emptied whenever hideRegionFields runs, as is the work phone country code.
	 */
	private EditText phoneCountryCodeEditText = null;
	private EditText phoneOperatorCodeEditText = null;
	private EditText phoneNumberEditText = null;
	private EditText jobPhoneCountryCodeEditText = null;
	private EditText jobPhoneOperatorCodeEditText = null;
	private EditText jobPhoneNumberEditText = null;
	private EditText jobPhoneAddEditText = null;
	/**
	 * Tagged BIRTHDAY_VALUE rather than with a POST key. collectField expands it into three
	 * reg[birth_*] fields, or drops it if the date does not parse.
	 */
	private EditText birthdayEditText = null;
	
	
	
	/////////////////////////////////////////////////////////////////////
	// progress popup
	private PopupWindow progressPopup = null;

	// text scale from font settings
	public float textScale = 0.0F;
	
	
	/**
	 * Applies color styles to button
	 * @param btn - button to set color styles
	 */
	private void styleButton(Button btn)
	{
		// Turns off the all-caps default, so button captions show as written.
		btn.setAllCaps(false);
		btn.setTextColor(Color.parseColor("#FFFFFF"));
		Drawable redDrw = DrawableUtils.getDrawable(this, R.drawable.dialog_btn_rounded);
		if(redDrw != null)
		{
			WebCompat.setBackgroundCompat(btn, redDrw);
			TextStyleUtils.applyTextScale(btn, this.textScale);
			// The background is copied through its constant state and mutated before it is
			// recolored. Drawables loaded from the same resource share that state, so calling
			// setColor on the original would also recolor other views that use dialog_btn_rounded.
			Drawable genDrw = btn.getBackground().getConstantState().newDrawable().mutate();

			// The cast requires dialog_btn_rounded to inflate as a GradientDrawable. Any other
			// drawable type throws ClassCastException here.
			GradientDrawable gradientBack = (GradientDrawable)genDrw;
			gradientBack.setColor(Color.parseColor("#00B955"));
			WebCompat.setBackgroundCompat(btn, genDrw);
		}
		// The 20dp side padding is applied even when the drawable could not be loaded, and
		// vertical padding is set to zero.
		int pad = TextStyleUtils.dpToPx(20f, this);
		btn.setPadding(pad, 0, pad, 0);
	}
	
	// email page
	
	/**
	 * Switches between the email input step and the "email already registered" step
	 * @param isReg - true if email exists on server
	 * @param siteName - site name where email is registered
	 */
	private void showEmailExists(boolean isReg, String siteName)
	{
		// Null checks let this run without the second-step views. With isReg false, only the
		// layouts are switched and the previous message text stays in place.
		if(emailFirstStepLayout != null)
			emailFirstStepLayout.setVisibility(isReg ? View.GONE : View.VISIBLE);
		if(secondStepLayout != null)
			secondStepLayout.setVisibility(isReg ? View.VISIBLE : View.GONE);
		if(isReg)
		{
			AppLogger.logInfo("RUA", "email exists");
			// user with that email already exists - offer login or password recovery
			String siteStr = "";
			// The site clause is added only for a non-empty name. CheckEmailTask blanks the name
			// when the server answers mobile or desktop, so those answers produce the message
			// without a site.
			if(siteName != null && siteName.length() > 0)
				siteStr = String.format(" на площадке %s", siteName);
			if(secondStepText != null)
				secondStepText.setText(String.format("Пользователь с таким E-mail уже зарегистрирован%s и Вы можете под ним войти в приложение или восстановить пароль, если его забыли. Также Вы можете зарегистрировать другой аккаунт с другим E-mail.", siteStr));
		}
	}

	/**
	 * Copies the entered email into the registration form (or clears it),
	 * hides the email step and shows the registration form
	 * @param fromLogin - true to leave the email field of the form empty
	 */
	private void showForm(boolean fromLogin)
	{
		// set the email to registration text
		if(emailEditText != null) 
			emailEditText.setText(fromLogin ? "" : StringUtils.safeTrim(emailInputEditText.getText().toString()));
		
		// switch scroll views
		emailScrollView.setVisibility(View.GONE);
		// Both scroll views are switched without null checks, so this must run after onCreate has
		// found them. CheckEmailTask reaches it when the email is not yet registered.
		registrationScrollView.setVisibility(View.VISIBLE);
		
	}

	// saves email into login info
	private void storeEmailAndExit()
	{
		// Any previously saved login is dropped first. Then the email typed on the first page is
		// saved with an empty password, and the remaining arguments are passed as true, 0 and
		// empty strings.
		BaseActivity.dropLastLoginInfo("RUA.storeEmailAndExit");
		BaseActivity.saveLoginInfo(true, StringUtils.safeTrim(textOf(emailInputEditText)), "", 0, "", "");
		AppLogger.logInfo("RUA", "email_store registration completed!");
		// The caller receives RESULT_OK with an empty Intent; the saved login info is the only
		// data handed back.
		setResult(RESULT_OK, new Intent());
		finish();
	}

	// saves email and password into new login
	private void storeLoginPasswordAndExit()
	{
		BaseActivity.dropLastLoginInfo("RUA.storeLoginPasswordAndExit");
		// Saves the email and password typed into the form, not the first-page email. Both are
		// trimmed, matching the trimmed values collectField sent to the server.
		BaseActivity.saveLoginInfo(true, StringUtils.safeTrim(textOf(emailEditText)), StringUtils.safeTrim(textOf(passwordEditText)), 0, "", "");
		AppLogger.logInfo("RUA", "login/pwd_store registration completed!");
		setResult(RESULT_OK, new Intent());
		finish();
	}



	/**
	 * gets top offset for view in descendant hierarchy 
	 * @param rootView - root view to stop at
	 * @param parentVP - view parent to search
	 * @param top - intermediate value
	 * @return - view offset relative to root view
	 */
	private int getViewOffset(ViewGroup rootView, ViewParent parentVP, View view, int top)
	{
		// Adds each ancestor's top until rootView is reached. For a view at top 30 in a row at top
		// 200 in the scroll child at top 0, the calls add 30, 200 and 0 and return 230, the y to
		// scroll to. Each parent is cast to ViewGroup, and a null parent ends the walk with the
		// sum so far.
		ViewGroup parent = (ViewGroup)parentVP;
		top += view.getTop();
		
		if(parent == null || parent.equals(rootView))
		{
			return top;
		}
		
		return getViewOffset(rootView, parent.getParent(), parent, top);
	}

	/**
	 * Gets the md5-hash for incoming string
	 * @param inStr - string to make hash
	 * @return - byte array of md5-hash
	 * @throws NoSuchAlgorithmException
	 */
	private byte[] md5Bytes(String inStr) throws NoSuchAlgorithmException 
	{
		// Hashes the bytes from StringUtils.toBytes with MD5. buildRegisterUrl uses this instance
		// method, while the static buildTokenParams calls SessionManager.md5Bytes instead.
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(StringUtils.toBytes(inStr));
		return md.digest();
	}

	/**
	 * Computes token string to add it as get params for API request
	 * @param inputStr - input string to check (usually user email)
	 * @param linkSecret - secret (used 2 times in the hashed string)
	 * @return - string "&token=&lt;value&gt;&time=&lt;value&gt;"
	 */
	public static String buildTokenParams(String inputStr, String linkSecret) {
		// If hashing throws, the builder stays empty and the URL goes out without token and time
		// parameters.
		StringBuilder res = new StringBuilder();

		try {
			int time = NClient.getElapsedSeconds();
			// The hashed text is app, the secret, the input, the secret again and the seconds
			// value, joined with no separators. The 16 digest bytes become 32 hex digits,
			// lowercased below. For time 1200 the result is &token= followed by those 32 digits,
			// then &time=1200, the same value that went into the hash.
			String checksum = StringUtils.Hex.encode(SessionManager.md5Bytes(String.format("%s%s%s%s%d", "app", linkSecret, inputStr, linkSecret, time)));
			res.append("&token=");
			res.append(checksum.toLowerCase());
			res.append("&time=");
			res.append(String.valueOf(time));
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			AppLogger.logErrorWithThrowable("WAUA", "getTokenForApp()", e);
		}
		return res.toString();
	}
	
	/**
	 * check email url
	 * @param email - email to check
	 * @param checkEmailLinkSecret - secret for the token
	 * @return - http url for email or null on error
	 */
	public static String buildEmailCheckUrl(String email, String checkEmailLinkSecret) {
		// Any exception, from the URL template, the encoding or the token, yields null. The Next
		// click handler reports null as a missing check link.
		String checkEmail = null;
		String url = null;

		try {
			// The email is percent-encoded as UTF-8 and appended straight onto the template, so
			// the template is expected to end where the email value goes. The token, however, is
			// hashed over the raw, unencoded email.
			checkEmail = TalvovanUrls.getEmailCheckUrl().replace("__APP_NAME__", GroupSeeder.getSanitizedHost()) + URLEncoder.encode(email, "utf8");
			url = checkEmail + buildTokenParams(email, checkEmailLinkSecret);
		} catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logErrorWithThrowable("RUA", "getUrlForEmailCheck error ", e);
			url = null;
		}

		return url;
	}

	/**
	 * Returns true if the visible confidence checkbox is not checked
	 * @return - true if user has to accept confidence terms
	 */
	public boolean isConfidenceUnchecked()
	{
		// ignore confidence setting if not visible
		if(confidenceCheckBox == null)
			return false;
		// A hidden or absent checkbox never blocks submission.
		if(confidenceCheckBox.getVisibility() != View.VISIBLE)
			return false;
		return !confidenceCheckBox.isChecked();
	}

	/**
	 * Builds registration url from the url template, filling in time, key and area
	 * @return - registration url
	 */
	public String buildRegisterUrl()
	{
		// An empty template skips signing and returns an empty string, which makes the register
		// click handler stop without sending a request.
		String u = TalvovanUrls.getRegisterUrl();
		if(u.length() > 0)
		{
			// Unix time in seconds. The same value fills __TIME__ and is appended to the fixed
			// prefix to form the hashed key.
			long time = System.currentTimeMillis() / 1000; 
			String key = "YOUR_REG_KEY_SECRET" + String.valueOf(time);
			String hash = null;
			
			// The hash is computed before any replacement, so if hashing throws, no placeholder is
			// filled. An exception from GroupSeeder leaves the later placeholders as they are, and
			// every exception is dropped here.
			try
			{
				hash = StringUtils.Hex.encode(md5Bytes(key)).toLowerCase();
				u = u.replace("__TIME__", String.valueOf(time));
				u = u.replace("__KEY__", String.valueOf(hash));
				u = u.replace("__AREA__", GroupSeeder.getArea());
				u = u.replace("__APP_NAME__", GroupSeeder.getSanitizedHost());
			}
			catch(Exception e)
			{
			}
		}
		return u;
	}

	/**
	 * Adds country to select combo box
	 * @param countryName - name to show as caption
	 * @param id - country id
	 * @param code - phone code of the country
	 */
	public void addCountry(String countryName, int id, String code)
	{
		// Appends in call order, so spinner positions match insertion order. For a repeated
		// caption, the map entries are overwritten by the last call.
		countryNames.add(countryName);
		countryIds.put(countryName, id);
		countryCodes.put(countryName, code);
	}

	/**
	 * Adds view related with error tag. It shows the error text for the field returned by server
	 * @param tag
	 * @param view
	 */
	public void addErrorView(String tag, View view)
	{
		// Empty tags and null views are ignored. An error TextView not found in the layout
		// therefore leaves its server key unmapped, and showServerErrors puts that key's message
		// into the toast instead.
		if(tag == null || tag.length() <= 0 || view == null)
			return;

		if(view instanceof TextView)
		{
			TextView tv = (TextView)view;

			// A view registered under several tags is styled again on each call, with the same
			// settings each time.
			styleTextView(tv);
			
			// change error format
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.parseColor("#ff0000"));
		}

		// Registration order is the error priority: showServerErrors scrolls to the matched key
		// with the smallest index here. The order of addErrorView calls in onCreate therefore
		// decides which row is scrolled to. A tag added twice is listed twice, and the map keeps
		// the last view.
		errorTags.add(tag);
		errorViews.put(tag, view);
	}

	/**
	 * Scrolls main registration fields holder scroll view to specified view position.
	 * @param view - view to scroll to
	 * @param errorMessage - message for user (toasted if not empty)
	 */
	public void scrollToView(final View view, final String errorMessage)
	{
		// Nothing is scrolled or toasted when the scroll view or the target view is null.
		if(registrationScrollView == null || view == null)
			return;

		// Posted rather than run at once, so the offset is measured when the queued Runnable runs,
		// after the caller, such as showServerErrors, has finished changing row visibility.
		registrationScrollView.post(new Runnable(){
			@Override
			public void run() {
				if(registrationScrollView != null && view != null)
				{
					// y is the view's top relative to the scroll view's content, summed by
					// getViewOffset. scrollTo(0, y) brings that top to the upper edge, limited by
					// the scroll range.
					int y = getViewOffset(registrationScrollView, view.getParent(), view, 0);
					registrationScrollView.scrollTo(0, y);
					// message user
					if(errorMessage != null && errorMessage.length() > 0)
					{
						Toast.makeText(RegisterUserActivity.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * Scroll to view related with first error
	 * @param startErrorIndex - error tag index
	 * @return - true if the error view was found
	 */
	public boolean scrollToFirstError(int startErrorIndex)
	{
		// Returns false for -1, which showServerErrors passes when no returned key matched a
		// registered tag, and for any index past the list.
		if(registrationScrollView == null)
			return false;

		if(startErrorIndex >= 0 && startErrorIndex < errorTags.size())
		{
			String tag = errorTags.get(startErrorIndex);
			View errorView = errorViews.get(tag);

			if(errorView != null)
			{
				ViewParent parent = errorView.getParent();
				// Scrolls to the parent row rather than the TextView itself, because setErrorText
				// shows or hides that parent. An error view whose parent is not a LinearLayout
				// counts as not found.
				if(parent instanceof LinearLayout)
				{
					ViewGroup errorGroup = (ViewGroup)parent;
					scrollToView(errorGroup, null);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Called from countrySpinner selection handler.
	 * Loads regions of selected country. Also sets phone country code (+7, +380 etc).
	 * @param pos - selected position in country list
	 */
	public void onCountrySelected(int pos)
	{
		// Each country change first hides region, province and city and clears both phone country
		// codes, so no lower level stays on screen while the new regions load.
		try
		{
			// don't show region if not selected country
			hideRegionFields();
			// Looks the country up by position in countryNames. An out-of-range position throws,
			// and the empty catch below ends the call.
			String key = countryNames.get(pos);
			if(key == null || key.length() <= 0)
				return;
			Integer id = countryIds.get(key);
			String code = countryCodes.get(key);
			// The phone fields get the code without its plus, so +380 becomes 380. An option whose
			// id is not positive, such as one whose value does not parse, keeps the codes cleared
			// and loads no regions.
			if(code != null)
				code = code.replace("+", "");
			if(id != null && id > 0)
			{
				setPhoneCountryCode(code);
				// The regions URL is the template with __COUNTRY_ID__ filled in. The task calls
				// fillRegions only if the answer reached parsing; otherwise the region row simply
				// stays hidden.
				String u = TalvovanUrls.getRegionsUrl().replace("__COUNTRY_ID__", String.valueOf(id));

				// getting regions
				GeoItemsTask task = new GeoItemsTask(u, new ItemsLoadedListener(){
					@Override
					public void onItemsLoaded(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int selPos)
					{
						fillRegions(itemNames, itemIds, selPos);
					}});

				// execute returns at once, and the spinner is filled later in onItemsLoaded. A
				// newer country choice can start another task while this one is still running.
				task.execute();
			}
		}
		catch(Exception e)
		{}
	}

	/**
	 * Province selection: loads cities of the selected province (only for country id 2)
	 */
	public void onProvinceSelected(int pos)
	{
		try
		{
			// The city row is hidden before any check, so when the chain stops early, no city list
			// from the previous province stays visible.
			hideCityLayout();
			// getRegionId returns -1 while the region row is hidden, which stops the chain here.
			int regionId = getRegionId();
			if(regionId <= 0)
				return;
			int countryId = getCountryId();
			// Provinces are loaded only in the country-2 branch of onRegionSelected. For other
			// countries, cities were already loaded by region, so nothing is done here.
			if(countryId != 2)
				return;
			String key = regionPartNames.get(pos);
			if(key == null || key.length() <= 0)
				return;
			Integer regionPartId = regionPartIds.get(key);
			if(regionPartId != null && regionPartId > 0)
			{
				// The cities URL needs both ids: __REGION_ID__ from the region spinner and
				// __REGION_PART_ID__ from the chosen province. A province with id 0, which comes
				// from an empty-value option, loads no cities.
				String u = TalvovanUrls.getCitiesUrl().replace("__REGION_ID__", String.valueOf(regionId));
				u = u.replace("__REGION_PART_ID__", String.valueOf(regionPartId));
				// getting city
				GeoItemsTask task = new GeoItemsTask(u, new ItemsLoadedListener(){
					@Override
					public void onItemsLoaded(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int selPos)
					{
						fillCities(itemNames, itemIds, selPos);
					}});

				task.execute();
			}
		}
		catch(Exception e)
		{}
	}

	/**
	 * Region selection.
	 * <br>For country id 2 loads provinces of the region.
	 * <br>Otherwise loads cities of the region
	 */
	public void onRegionSelected(int pos)
	{
		try
		{
			// Hides the province and city rows but, unlike hideRegionFields, leaves the phone
			// codes alone.
			hideProvinceAndCity();
			String key = regionNames.get(pos);
			if(key == null || key.length() <= 0)
				return;
			// countryId is -1 while the country row is hidden. Only a value of exactly 2 turns on
			// the province level.
			int countryId = getCountryId();
			Integer regionId = regionIds.get(key);
			if(regionId != null && regionId > 0)
			{
				// only Russia
				final boolean showProvinces = (countryId == 2) ? true : false;
				// getRegionChildrenUrl(true) yields the province URL and false yields the cities
				// URL; either way __REGION_ID__ is filled. The final flag is captured so that the
				// callback fills the same level that was requested.
				String u = TalvovanUrls.getRegionChildrenUrl(showProvinces).replace("__REGION_ID__", String.valueOf(regionId));

				// getting province or city
				GeoItemsTask task = new GeoItemsTask(u, new ItemsLoadedListener(){
					@Override
					public void onItemsLoaded(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int selPos)
					{
						if(showProvinces)
							fillRegionParts(itemNames, itemIds, selPos);
						else
							fillCities(itemNames, itemIds, selPos);
					}});

				task.execute();
			}
		}
		catch(Exception e)
		{}
	}

	/**
	 * Sets text style (typeface, text scale) and background to edit text
	 * @param editText - edit text component
	 */
	public void styleEditText(EditText editText)
	{
		// Null is ignored, so an edit text not found in the layout does not stop the styling calls
		// in onCreate.
		if(editText == null)
			return;
		
		TextStyleUtils.applyTypeface(editText, this);
		
		TextStyleUtils.applyTextScale(editText, this.textScale);
		
		// Padding is set after the background, so the 5dp left inset and zero elsewhere apply
		// whatever padding the background drawable carries.
		editText.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
		
		// make pad = 5
		int pad = TextStyleUtils.dpToPx(5f, this);
		int padl = pad;
		editText.setPadding(padl, 0, 0, 0);
	}

	/**
	 * Applies text style to checkbox (style from TextStyleUtils)
	 * @param checkBox - checkbox to apply the style
	 */
	public void styleCheckBox(CheckBox checkBox)
	{
		if(checkBox == null)
			return;
		
		// Uses the same typeface and full textScale as the form captions.
		TextStyleUtils.applyTypeface(checkBox, this);
		TextStyleUtils.applyTextScale(checkBox, this.textScale);
	}
	
	/**
	 * Applies text style to text view (style from TextStyleUtils)
	 * @param textView - text view to apply the style
	 */
	public void styleTextView(TextView textView)
	{
		styleTextViewScaled(textView, false);	
	}
	
	/**
	 * Applies text style to text view (style from TextStyleUtils)
	 * @param textView - text view to apply the style
	 * @param isSmallFont - true to make the font smaller
	 */
	public void styleTextViewScaled(TextView textView, boolean isSmallFont)
	{
		if(textView == null)
			return;
		
		TextStyleUtils.applyTypeface(textView, this);
		// The small variant uses 70% of the font scale: 1.2 becomes 0.84. onCreate uses it for
		// hint texts, phone sub-captions and the consent texts.
		TextStyleUtils.applyTextScale(textView, isSmallFont ? (textScale * 0.7f) : textScale);
	}

	/**
	 * Sets the width of edit text and its associated caption
	 * @param editText - edit text
	 * @param caption - caption
	 * @param numbersCount - number of digits the field must fit
	 * @param lastItem - true if no right margin is needed
	 */
	public void setFieldWidth(EditText editText, TextView caption, int numbersCount, boolean lastItem) 
	{	
		// Does nothing when either view is null or the count is negative. A count of 0 measures an
		// empty string and gives zero width.
		if(editText == null || caption == null)
			return;
		if(numbersCount < 0)
			return;

		// A fresh TextPaint carries only the field's text size, so the field's own typeface is not
		// part of the measurement.
		TextPaint text = new TextPaint();
		text.setTextSize(editText.getTextSize());

		StringBuilder str = new StringBuilder();
		final String nineStr = "9";
		// The sample text is numbersCount nines: 4 for the codes and 10 for the number. The field
		// thus becomes as wide as that many digits at its text size.
		for(int i = 0; i < numbersCount; i++)
			str.append(nineStr);

		float width = text.measureText(str.toString(), 0, str.length());
		int w = (int)width;
		// set width
		LinearLayout.LayoutParams erp = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
		int marginR = TextStyleUtils.dpToPx(5f, this);
		// Every field except the last one in a row gets a 5dp right margin, and its caption grows
		// by the same amount so the caption spans field plus gap. For example, a 120px field with
		// a 15px margin gets a 135px caption.
		if(!lastItem)
		{
			erp.rightMargin = marginR;
			w += marginR;
		}

		editText.setLayoutParams(erp);

		// set width for caption
		caption.setLayoutParams(new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Shows strError in an error TextView and its parent row, or clears both. Messages for tags
	 * that share one view are joined with CRLF, so two phone errors appear as two lines. An empty
	 * or null message clears the whole text and hides the row; showServerErrors calls clearErrors
	 * first so old lines do not carry over.
	 */
	public void setErrorText(View view, String strError)
	{
		if(view == null)
			return;

		// Views that are not TextViews are ignored entirely, including their row visibility.
		if(!(view instanceof TextView))
			return;

		TextView errorTextView = (TextView)view;

		ViewParent parent = view.getParent();

		boolean visible = (strError == null || strError.length() == 0) ? false : true;

		// if empty
		if(!visible)
		{
			errorTextView.setText("");
		}
		else
		{
			CharSequence oldText = errorTextView.getText();
			String oldStr = oldText.toString();

			// does old text exist?
			if(oldStr.length() > 0)
			{
				oldStr += "\r\n";
				oldStr += strError;
				errorTextView.setText(oldStr);
			}
			else
			{
				errorTextView.setText(strError);
			}
		}

		// Row visibility follows only this call: an empty message hides the row even if an earlier
		// tag had filled it.
		if(parent instanceof LinearLayout)
		{
			LinearLayout linear = (LinearLayout)parent;

			linear.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Show or hide progress popup dialog
	 * @param visible
	 */
	public void showProgress(final boolean visible)
	{
		// dispose old
		BaseActivity.dismissPopupIfShowing(progressPopup);
		// The old popup is dismissed and forgotten before anything else. With visible set to
		// false, this is all that happens.
		progressPopup = null;

		// No new popup is built for an activity that is finishing.
		if(isFinishing())
			return;

		if(visible)
		{
			// A full-screen popup with a translucent white backdrop, an animated icon and a
			// caption covers the form while a request runs. setOutsideTouchable(false) keeps
			// touches outside it from closing it.
			progressPopup = new PopupWindow(this);
			BaseActivity.getInflater(this);

			// fill popup view

			LinearLayout linear = new LinearLayout(this);
			linear.setOrientation(LinearLayout.VERTICAL);
			linear.setGravity(Gravity.CENTER);
			linear.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));

			// add logo
			ImageView imageView = new ImageView(this);
			float scale = 1.5f;
			// The icon is 1.5 times the standard icon size from DrawableUtils, so 48 by 48 becomes
			// 72 by 72.
			int w = (int)(DrawableUtils.getIconSize().width * scale);
			int h = (int)(DrawableUtils.getIconSize().height * scale);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(w, h));
			Drawable vmnDrawable = DrawableUtils.getDrawable("@drawable;vmg_preloader");
			// The preloader drawable is copied and mutated, so any change made through this image
			// view stays on its own copy.
			WebCompat.setBackgroundCompat(imageView, vmnDrawable.getConstantState().newDrawable().mutate());
			IconAnimator.registerTarget(444, imageView, true, "registerUserShowLoad", this);
			linear.addView(imageView);

			// create view with caption
			TextView textView = new TextView(this);
			Drawable back = DrawableUtils.getDrawable(this, R.drawable.rounded_bg_for_date_caption);
			if(back != null)
			{
				WebCompat.setBackgroundCompat(textView, back);
				// Same copy-then-recolor step as in styleButton, here setting the caption
				// background to #868BAB. It assumes rounded_bg_for_date_caption inflates as a
				// GradientDrawable.
				GradientDrawable gd2 = (GradientDrawable)((GradientDrawable)textView.getBackground()).getConstantState().newDrawable().mutate();
				gd2.setColor(Color.parseColor("#868BAB"));
				WebCompat.setBackgroundCompat(textView, gd2);
			}
			// The caption gets 15dp of padding left and right and 5dp top and bottom. Its wrapper
			// adds 25dp above it, below the icon.
			int pad5 = TextStyleUtils.dpToPx(5f, this);
			int horizontalPadding = pad5 * 3;
			textView.setPadding(horizontalPadding, pad5, horizontalPadding, pad5); 
			new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
			textView.setText("Отправка и проверка данных...");

			textView.setTextColor(Color.parseColor("#FFFFFF"));
			textView.setIncludeFontPadding(false);
			textView.setGravity(Gravity.CENTER);
			LinearLayout tl = new LinearLayout(this);
			tl.setOrientation(LinearLayout.VERTICAL);
			tl.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
			tl.setPadding(0, pad5 * 5, 0, 0);
			tl.addView(textView);
			linear.addView(tl);

			linear.invalidate();

			progressPopup.setContentView(linear);
			progressPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			progressPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			progressPopup.setOutsideTouchable(false);
			progressPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CCFFFFFF")));
			// Showing is deferred to the content view's message queue. The Runnable checks
			// progressPopup again, so a showProgress(false) that runs first leaves nothing shown.
			final ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
			if(view != null)
			{
				view.post(new Runnable(){
					@Override
					public void run() 
					{
						if(progressPopup != null && RegisterUserActivity.this != null)
						{
							View contentView = RegisterUserActivity.this.findViewById(android.R.id.content);
							if(contentView != null)
								progressPopup.showAtLocation(contentView, Gravity.NO_GRAVITY, 0, 0);
						}}});


			}
		}
	}

	/**
	 * Parses birthday string
	 * @param dateString - string to parse
	 * @param iWeights - result array from 3 elements (day, month, full year)
	 * @return - true if parsing results are correct
	 */
	public boolean parseBirthday(String dateString, ArrayList<Integer> iWeights)
	{
		// Blank input or a null result list returns false without touching the list. Otherwise the
		// list is cleared and stays empty on any later failure, since values are added only at the
		// end.
		if(dateString == null || dateString.trim().length() == 0 || iWeights == null)
			return false;
		iWeights.clear();
		
		// format is DD.MM.YY(YY)
		StringUtils.Tokenizer sp = new StringUtils.Tokenizer(dateString);

		// Reads three dot-separated tokens. Input with more parts fails the isAtEnd check below;
		// for example, 01.02.2000.5 is rejected.
		String dString = sp.nextToken(".");
		String mString = sp.nextToken(".");
		String yString = sp.nextToken(".");

		// check string elements
		if(dString.length() == 0 || mString.length() == 0 || yString.length() == 0 || !sp.isAtEnd())
			return false;

		// check if date is correct
		int d = StringUtils.parseInt(dString, -1);
		// The day must be 1 to 31 and the month 1 to 12. Text that does not parse becomes -1 and
		// fails.
		if(d <= 0 || d > 31)
			return false;

		int m = StringUtils.parseInt(mString, -1) ;
		if(m <= 0 || m > 12)
			return false;

		int y = StringUtils.parseInt(yString, -1);
		// Any year from 0 up is accepted, but a one-digit year needs a leading zero. 5.3.07 passes
		// as year 7 and is widened by fullYear, while 5.3.7 is rejected.
		if(y < 0)
			return false;

		// give error to short years with no 0 in beginning
		if(y < 10 && !yString.startsWith("0"))
			return false;

		// Results are stored as day, month, full year, and collectField reads them at indexes 0, 1
		// and 2.
		iWeights.add(Integer.valueOf(d));
		iWeights.add(Integer.valueOf(m));
		iWeights.add(Integer.valueOf(fullYear(y)));

		return true;
	}

	/**
	 * Adds field value to result server POST map
	 * @param view - view element with value (field value)
	 * @param key - key string (POST map key)
	 * @param resultMap - result POST map
	 */
	public void collectField(View view, String key, HashMap<String, String> resultMap)
	{
		// Nothing is added for a null argument. Every early return below likewise leaves the key
		// out of the POST, rather than sending an empty value.
		if(view == null || key == null || resultMap == null)
			return;

		String value = "";
		// The birthday key becomes three POST fields. For input 05.03.y, this branch puts
		// reg[birth_day]=5 and reg[birth_month]=3, and the full year from fullYear goes under
		// reg[birth_year] at the end. An unparsable date sends none of the three.
		if(key.equals("BIRTHDAY_VALUE") && view instanceof EditText)
		{
			String dateStr = textOf((EditText)view);
			ArrayList<Integer> w = new ArrayList<Integer>();
			// if string is incorrect then return - we'll not send it
			if(!parseBirthday(dateStr, w))
				return;
			resultMap.put("reg[birth_day]", String.valueOf(w.get(0)));
			resultMap.put("reg[birth_month]", String.valueOf(w.get(1)));
			value = String.valueOf(w.get(2));
			key = "reg[birth_year]";
		}
		else if(view instanceof CheckBox)
		{
			// do not add checkbox if not checked
			if(((CheckBox)view).isChecked())
				value = "on";
			else
				return;
		}
		else if(view instanceof EditText)
		{
			// Checked boxes were turned into on just above and unchecked ones skipped. An edit
			// text sends its trimmed text, and an empty or null text is sent as an empty value.
			value = StringUtils.safeTrim(StringUtils.valueOrDefault(textOf((EditText)view), ""));
		}
		else if(view instanceof Spinner)
		{
			// For spinners, value starts as null, so a spinner that matches none of the keys
			// below, or a gender spinner with no selection, is skipped.
			value = null;
			int id = -1;
			// Geo spinners are matched by a substring of their tag: reg[region_part] contains
			// [region_part] but not [region]. Each sends the id of its selected caption, and a
			// hidden row yields -1 and is skipped.
			if(key.contains("[country]"))
			{
				id = getCountryId();
			}
			else if(key.contains("[region]"))
			{
				// region in country
				id = getRegionId();
			}
			else if(key.contains("[region_part]"))
			{
				id = getRegionPartId();
			}
			else if(key.contains("[sity]"))
			{
				// city in region
				id = getCityId();
			}
			else if(key.contains("[sex]"))
			{
				// "[sex]" - "" (not selected), "M" (Мужской), "F" (Женский)
				String name = getSelectedText((Spinner)view);
				// Gender is sent by caption: Мужской as M, Женский as F, and the placeholder Не
				// выбрано as an empty value.
				if(name != null)
				{
					if(name.equals("Мужской"))
						value = "M";
					else if(name.equals("Женский"))
						value = "F";
					else
						value = "";
				}
			}

			// Ids of 1 and up are sent as text. Id 0, which GeoItemsTask gives to an empty-value
			// option, is sent as an empty value, so the key is present with no choice.
			if(id >= 0)
			{
				// 0 is sent as empty value
				value = (id != 0) ? String.valueOf(id) : "";
			}
			if(value == null)
				return;
			value = StringUtils.safeTrim(value);
		}
		else
		{
			// Tagged views of any other type, such as a plain TextView, add nothing.
			return;
		}

		// A key that appears twice overwrites the earlier value.
		resultMap.put(key, value);
	}

	/**
	 * Fills cities
	 * @param items - city names array
	 * @param itemIds - city name&lt;-&gt;id map
	 * @param pos - city position to select
	 */
	public void fillCities(ArrayList<String> items, HashMap<String, Integer> itemIds, int pos)
	{
		// An empty result hides the city row and then falls through to clear the city name list
		// and id map.
		if(items == null || items.size() == 0 || itemIds == null || itemIds.size() == 0)
		{
			hideCityLayout();
		}
		else if(cityAdapter != null)
		{
			// Refills the lists the adapter already holds, then notifies it so the spinner
			// redraws. A null adapter, before onCreate creates it, falls through to the clearing
			// below instead.
			cityNames.clear();
			cityNames.addAll(items);
			cityIds.clear();
			cityIds.putAll(itemIds);
			cityAdapter.notifyDataSetChanged();

			if(cityLayout != null)
				cityLayout.setVisibility(View.VISIBLE);

			// A city selection has no listener and no further level, so unlike regions and
			// provinces there is no same-position re-trigger here.
			if(pos >= 0 && citySpinner != null)
				citySpinner.setSelection(pos);

			return;
		}

		cityNames.clear();
		cityIds.clear();
	}

	/**
	 * Fills countries from the built-in option list.
	 * @return - index of selected country in new array
	 */
	public int fillCountries()
	{
		// curr stays 0, the first option, if no option carries a selected attribute.
		int curr = 0;
		countryIds.clear();
		countryNames.clear();
		countryCodes.clear();
		// Each option supplies the caption as its text, the id in value and the phone code in
		// data-code. The first option, with an empty value, is the prompt row.
		String inText = 
		"    \t\t\t<option value=\"\">Выберите страну</option>\n" +
    		    "    \t\t\t    \t\t\t    <option data-code=\"+7\" selected=\"\" value=\"2\">Россия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+380\" value=\"1\">Украина</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+375\" value=\"23\">Беларусь</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+7\" value=\"3\">Казахстан</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+61\" value=\"5\">Австралия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+43\" value=\"6\">Австрия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+994\" value=\"7\">Азербайджан</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+355\" value=\"8\">Албания</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+213\" value=\"9\">Алжир</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"10\">Американское Самоа</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1264\" value=\"11\">Ангилья</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+244\" value=\"12\">Ангола</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+376\" value=\"13\">Андорра</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1268\" value=\"14\">Антигуа и Барбуда</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+54\" value=\"15\">Аргентина</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+374\" value=\"16\">Армения</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+297\" value=\"17\">Аруба</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+93\" value=\"18\">Афганистан</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1242\" value=\"19\">Багамы</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+880\" value=\"20\">Бангладеш</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1246\" value=\"21\">Барбадос</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+973\" value=\"22\">Бахрейн</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+501\" value=\"24\">Белиз</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+32\" value=\"25\">Бельгия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+229\" value=\"26\">Бенин</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1441\" value=\"27\">Бермудские острова</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+359\" value=\"28\">Болгария</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+591\" value=\"29\">Боливия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+387\" value=\"30\">Босния и Герцеговина</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+267\" value=\"31\">Ботсвана</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+55\" value=\"32\">Бразилия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1284\" value=\"40\">Британские Виргинские острова</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+673\" value=\"33\">Бруней-Даруссалам</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+226\" value=\"34\">Буркина-Фасо</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+257\" value=\"35\">Бурунди</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+975\" value=\"36\">Бутан</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+678\" value=\"37\">Вануату</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"146\">Ватикан</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+44\" value=\"174\">Великобритания</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+36\" value=\"38\">Венгрия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+58\" value=\"39\">Венесуэла</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1340\" value=\"41\">Виргинские острова США</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+84\" value=\"42\">Вьетнам</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+241\" value=\"43\">Габон</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+509\" value=\"44\">Гаити</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+592\" value=\"45\">Гайана</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+220\" value=\"46\">Гамбия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+233\" value=\"47\">Гана</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+590\" value=\"48\">Гваделупа</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+502\" value=\"49\">Гватемала</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+224\" value=\"50\">Гвинея</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+245\" value=\"51\">Гвинея-Бисау</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+49\" value=\"52\">Германия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+350\" value=\"53\">Гибралтар</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+504\" value=\"54\">Гондурас</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+852\" value=\"55\">Гонконг</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1473\" value=\"56\">Гренада</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+299\" value=\"57\">Гренландия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+30\" value=\"58\">Греция</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+995\" value=\"59\">Грузия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1671\" value=\"60\">Гуам</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+45\" value=\"61\">Дания</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+243\" value=\"91\">Демократическая Республика Конго</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+253\" value=\"62\">Джибути</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1767\" value=\"63\">Доминика</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1829\" value=\"64\">Доминиканская Республика</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+20\" value=\"65\">Египет</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+260\" value=\"66\">Замбия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+263\" value=\"67\">Зимбабве</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"900\" value=\"224\">Зурумбия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+972\" value=\"68\">Израиль</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+91\" value=\"69\">Индия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+62\" value=\"70\">Индонезия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+962\" value=\"71\">Иордания</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+964\" value=\"72\">Ирак</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+98\" value=\"73\">Иран</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+353\" value=\"74\">Ирландия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+354\" value=\"75\">Исландия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+34\" value=\"76\">Испания</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"77\">Италия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+967\" value=\"78\">Йемен</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1345\" value=\"140\">Каймановы острова</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+855\" value=\"79\">Камбоджа</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+237\" value=\"80\">Камерун</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"81\">Канада</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+974\" value=\"82\">Катар</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+254\" value=\"83\">Кения</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+357\" value=\"84\">Кипр</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+996\" value=\"85\">Киргизия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+686\" value=\"86\">Кирибати</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+86\" value=\"87\">Китай (КНР)</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+57\" value=\"88\">Колумбия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+269\" value=\"89\">Коморы</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+242\" value=\"90\">Конго</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"92\">Косово</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+506\" value=\"93\">Коста-Рика</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+225\" value=\"94\">Кот д’Ивуар</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+53\" value=\"95\">Куба</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+965\" value=\"96\">Кувейт</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+856\" value=\"97\">Лаос</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+371\" value=\"98\">Латвия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+266\" value=\"99\">Лесото</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+231\" value=\"102\">Либерия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+961\" value=\"100\">Ливан</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+218\" value=\"101\">Ливия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+370\" value=\"104\">Литва</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+423\" value=\"103\">Лихтенштейн</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+352\" value=\"105\">Люксембург</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+230\" value=\"106\">Маврикий</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+222\" value=\"107\">Мавритания</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+261\" value=\"108\">Мадагаскар</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+853\" value=\"109\">Макао</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+265\" value=\"110\">Малави</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+60\" value=\"111\">Малайзия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+223\" value=\"112\">Мали</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+960\" value=\"113\">Мальдивы</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+356\" value=\"114\">Мальта</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+212\" value=\"115\">Марокко</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+596\" value=\"116\">Мартиника</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+692\" value=\"117\">Маршалловы острова</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+52\" value=\"118\">Мексика</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+691\" value=\"119\">Микронезия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+258\" value=\"120\">Мозамбик</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+373\" value=\"121\">Молдова</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+377\" value=\"122\">Монако</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+976\" value=\"123\">Монголия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1664\" value=\"124\">Монтсеррат</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+95\" value=\"125\">Мьянма</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+264\" value=\"126\">Намибия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+674\" value=\"127\">Науру</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+977\" value=\"128\">Непал</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+227\" value=\"129\">Нигер</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+234\" value=\"130\">Нигерия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+31\" value=\"131\">Нидерланды</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+505\" value=\"132\">Никарагуа</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+683\" value=\"133\">Ниуэ</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+64\" value=\"134\">Новая Зеландия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+687\" value=\"135\">Новая Каледония</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+47\" value=\"136\">Норвегия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+971\" value=\"137\">Объединенные Арабские Эмираты (ОАЭ)</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+968\" value=\"138\">Оман</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+672\" value=\"139\">Остров Норфолк</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+682\" value=\"141\">Острова Кука</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1649\" value=\"142\">Острова Тёркс и Кайкос</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+92\" value=\"143\">Пакистан</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+680\" value=\"144\">Палау</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+507\" value=\"145\">Панама</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+675\" value=\"147\">Папуа-Новая Гвинея</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+595\" value=\"148\">Парагвай</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+51\" value=\"149\">Перу</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+48\" value=\"150\">Польша</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+351\" value=\"151\">Португалия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1787\" value=\"152\">Пуэрто-Рико</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+389\" value=\"153\">Республика Македония</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+262\" value=\"154\">Реюньон</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+250\" value=\"155\">Руанда</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+40\" value=\"156\">Румыния</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"157\">Самоа</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+378\" value=\"158\">Сан-Марино</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+239\" value=\"159\">Сан-Томе и Принсипи</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+966\" value=\"160\">Саудовская Аравия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+268\" value=\"161\">Свазиленд</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+850\" value=\"162\">Северная Корея (КНДР)</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1670\" value=\"163\">Северные Марианские острова</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+248\" value=\"169\">Сейшелы</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+221\" value=\"164\">Сенегал</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1784\" value=\"165\">Сент-Винсент и Гренадины</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1869\" value=\"167\">Сент-Китс и Невис</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1758\" value=\"166\">Сент-Люсия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"168\">Сербия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+65\" value=\"170\">Сингапур</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+963\" value=\"171\">Сирия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+421\" value=\"172\">Словакия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+386\" value=\"173\">Словения</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+677\" value=\"175\">Соломоновы острова</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+252\" value=\"176\">Сомали</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+249\" value=\"177\">Судан</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+597\" value=\"178\">Суринам</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"4\">США</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+232\" value=\"179\">Сьерра-Леоне</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+992\" value=\"180\">Таджикистан</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+66\" value=\"181\">Таиланд</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+886\" value=\"183\">Тайвань (Китай)</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+255\" value=\"182\">Танзания</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+670\" value=\"184\">Тимор-Лесте</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+228\" value=\"185\">Того</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+690\" value=\"186\">Токелау</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+676\" value=\"187\">Тонга</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1868\" value=\"188\">Тринидад и Тобаго</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+688\" value=\"189\">Тувалу</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+216\" value=\"190\">Тунис</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+993\" value=\"191\">Туркмения</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+90\" value=\"192\">Турция</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+256\" value=\"193\">Уганда</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+998\" value=\"194\">Узбекистан</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+598\" value=\"195\">Уругвай</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+298\" value=\"196\">Фарерские острова</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+679\" value=\"197\">Фиджи</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+63\" value=\"198\">Филиппины</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+358\" value=\"199\">Финляндия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+500\" value=\"200\">Фолклендские (Мальвинские) острова</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+33\" value=\"201\">Франция</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+594\" value=\"202\">Французская Гвиана</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+689\" value=\"203\">Французская Полинезия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+385\" value=\"204\">Хорватия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+236\" value=\"205\">Центральноафриканская Республика (ЦАР)</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+235\" value=\"206\">Чад</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+382\" value=\"207\">Черногория</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+420\" value=\"208\">Чешская Республика</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+56\" value=\"209\">Чили</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+41\" value=\"210\">Швейцария</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+46\" value=\"211\">Швеция</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+94\" value=\"212\">Шри-Ланка</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+593\" value=\"213\">Эквадор</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+240\" value=\"214\">Экваториальная Гвинея</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+503\" value=\"215\">Эль-Сальвадор</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+291\" value=\"216\">Эритрея</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+372\" value=\"217\">Эстония</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+251\" value=\"218\">Эфиопия</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+27\" value=\"219\">Южная Африка (ЮАР)</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+82\" value=\"220\">Южная Корея</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+1876\" value=\"221\">Ямайка</option>\n" + 
    		    "    \t\t\t    \t\t\t    <option data-code=\"+81\" value=\"222\">Япония</option>";

		// Options are read in order, and each one becomes a spinner row, the prompt row included.
		TagParser parser = new TagParser(inText);
		int counter = 0;
		while(parser.next())
		{
			String code = parser.getAttribute("data-code", "");
			String idStr = parser.getAttribute("value", "");
			// Only presence matters, tested against the null default. If several options were
			// marked, the last one would win.
			String selected = parser.getAttribute("selected", null);
			String name = parser.getText();

			boolean exists = (selected != null) ? true : false;
			if(exists)
				curr = counter;
			// A value that does not parse becomes -1. getCountryId then gives -1 for that row, so
			// collectField skips it, and onCountrySelected loads nothing for an id that is not
			// positive.
			int id = StringUtils.parseInt(idStr, -1);
			addCountry(name, id, code);
			counter++;
		}

		return curr;
	}

	/**
	 * Sets phone prefix from country (+7 .. 7 and so on)
	 * @param countryCode - code to put into phone code edit texts
	 */
	public void setPhoneCountryCode(String countryCode)
	{
		// Null is written as an empty string. Both the mobile and the work phone country codes are
		// overwritten, even if the user typed something into them.
		String code = StringUtils.valueOrDefault(countryCode, "");
		if(phoneCountryCodeEditText != null)
			phoneCountryCodeEditText.setText(code);
		if(jobPhoneCountryCodeEditText != null)
			jobPhoneCountryCodeEditText.setText(code);
	}

	/**
	 * Fills regionParts (province)
	 * @param items - string array of regionParts (spinner items)
	 * @param itemIds - name&lt;-&gt;id map
	 * @param pos - position to select
	 */
	public void fillRegionParts(ArrayList<String> items, HashMap<String, Integer> itemIds, int pos)
	{
		// An empty result hides province and city. As with the other fill methods, an empty result
		// or a null adapter ends with the lists cleared.
		if(items == null || items.size() == 0 || itemIds == null || itemIds.size() == 0)
		{
			hideProvinceAndCity();
		}
		else if(regionPartAdapter != null)
		{
			regionPartNames.clear();
			regionPartNames.addAll(items);
			regionPartIds.clear();
			regionPartIds.putAll(itemIds);
			regionPartAdapter.notifyDataSetChanged();

			if(provinceLayout != null)
				provinceLayout.setVisibility(View.VISIBLE);

			if(pos >= 0 && regionPartSpinner != null)
			{
				// The old position is read first so that the code can call onProvinceSelected
				// itself when setSelection would report no change. Cities then load even if the
				// new province list selects the same index as before.
				int prev = regionPartSpinner.getSelectedItemPosition();
				regionPartSpinner.setSelection(pos);
				if(prev == pos)
				{
					// the same position doesn't fire the selection listener
					onProvinceSelected(pos);
				}
			}

			return;
		}

		regionPartNames.clear();
		regionPartIds.clear();
	}



	/**
	 * Fills regions into combo box.
	 * @param items - region names array
	 * @param itemIds - name&lt;-&gt;id map
	 * @param pos - selected region position in arrays
	 */
	public void fillRegions(ArrayList<String> items, HashMap<String, Integer> itemIds, int pos)
	{
		// Region lists come only from onCountrySelected. An empty answer hides region, province
		// and city through hideRegionFields.
		if(items == null || items.size() == 0 || itemIds == null || itemIds.size() == 0)
		{
			// don't show region if not for selected country
			hideRegionFields();
		}
		else if(regionAdapter != null)
		{
			regionNames.clear();
			regionNames.addAll(items);
			regionIds.clear();
			regionIds.putAll(itemIds);
			regionAdapter.notifyDataSetChanged();

			if(regionLayout != null)
				regionLayout.setVisibility(View.VISIBLE);

			if(pos >= 0 && regionSpinner != null)
			{
				int prev = regionSpinner.getSelectedItemPosition();
				// For example, if the previous country's list also had index 0 selected and the
				// new list selects 0 again, the listener would stay silent. The direct call keeps
				// the chain going.
				regionSpinner.setSelection(pos);
				if(prev == pos)
				{
					// the same position doesn't fire the selection listener
					onRegionSelected(pos);
				}
			}

			return;
		}

		regionNames.clear();
		regionIds.clear();
	}

	/**
	 * Shows server errors after registration request
	 * @param fieldErrors
	 */
	public void showServerErrors(HashMap<String, String> fieldErrors)
	{
		// Old errors are cleared even when the new map is empty, so a failed response with no
		// field errors leaves the form with no error rows.
		clearErrors();

		if(fieldErrors == null || fieldErrors.size() == 0)
			return;

		int firstIndex = -1;
		int errorsCount = 0;
		StringBuilder undefinedErrors = new StringBuilder();

		for(Map.Entry<String, String> entry : fieldErrors.entrySet())
		{
			if(entry == null)
				continue;

			String field = entry.getKey();
			String caption = entry.getValue();

			if(field == null || caption == null)
				continue;

			// indexOf finds the first registration of the key. Keys are bare field names such as
			// email or sity, not the reg[...] POST keys.
			int index = errorTags.indexOf(field);
			if(index >= 0)
			{
				// Tracks the smallest matched index, the error registered earliest in onCreate, so
				// the map's iteration order does not matter. With every error view present, errors
				// for sity (index 22) and email (index 0) scroll to email.
				if(firstIndex < 0 || index < firstIndex)
					firstIndex = index;
				setErrorText(errorViews.get(field), caption);
			}
			else
			{
				AppLogger.logInfo("RUA", String.format("!!!not found view for tag=\"%s\" caption=\"%s\"", field, caption));

				// Messages whose keys have no registered view are gathered into one text, one per
				// line. Empty messages are only logged.
				if(caption.length() > 0)
				{
					if(undefinedErrors.length() > 0)
						undefinedErrors.append("\r\n");

					undefinedErrors.append(caption);
					++errorsCount;
				}
			}
		}

		// The toast of unmatched messages appears only when no matched error was scrolled to. When
		// a field error is scrolled to, unmatched messages appear only in the log.
		if(!scrollToFirstError(firstIndex))
		{
			if(undefinedErrors.length() > 0 && errorsCount > 0)
			{
				// The title is singular or plural by count, so two unmatched messages give Ошибки
				// регистрации followed by both lines.
				String title = (errorsCount == 1) ? "Ошибка" : "Ошибки";
				String m = String.format("%s регистрации - %s", title, undefinedErrors.toString());

				Toast.makeText(this, m, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Safe collects all views with tag in view hierarchy  
	 * @param view - view to check it and its children on set tag
	 * @param resultList - result non null array list
	 */
	public void collectTaggedViews(View view, ArrayList<View> resultList)
	{
		// Walks depth-first with each parent before its children, so a tagged group is added along
		// with its tagged children in child order. addErrorView does not set tags, so error views
		// are collected only if they are tagged elsewhere.
		if(view == null || resultList == null)
			return;

		if(view.getTag() != null)
			resultList.add(view);

		if(view instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup)view;

			for(int i = 0; i < g.getChildCount(); i++)
				collectTaggedViews(g.getChildAt(i), resultList);
		}
	}

	/**
	 * 2-digits years converts to 4 digits (within the last 100 years)
	 * @param y - year
	 * @return - full year
	 */
	public int fullYear(int y)
	{
		// year already detailed
		if(y >= 100)
			return y;

		// Two-digit years are placed in the hundred-year window that ends in the current year. If
		// c is the current year's last two digits, a value up to c goes into this century and a
		// larger one into the previous century. With c = 40, 20 becomes this century's start plus
		// 20, and 60 becomes the previous century's start plus 60.
		int curr = Calendar.getInstance().get(Calendar.YEAR);

		// A current year below 100 leaves y unchanged.
		if(curr < 100)
			return y;

		// cent is the current year's last two digits, and rem is the first year of the current
		// century.
		int cent = curr % 100;
		int rem = curr - cent;

		if(y <= cent)
			y = rem + y;
		else
			y = rem - 100 + y;

		return y;
	}

	/**
	 * hides the keyboard
	 * @param token
	 */
	public void hideSoftKeyboard(View token)
	{
		// With no token, the focused view is used; if there is neither, nothing happens.
		if(token == null)
		{
			token = this.getCurrentFocus();
		}

		if(token != null)
		{
			BaseActivity.hideKeyboard(this, token);
		}
	}

	/**
	 * return city id
	 * @return - city id or -1 if error 
	 */
	public int getCityId()
	{
		return getSelectedId(cityLayout, citySpinner, cityNames,  cityIds);
	}

	/**
	 * return country id
	 * @return - country id or -1 if error 
	 */
	public int getCountryId()
	{
		return getSelectedId(countryLayout, countrySpinner, countryNames,  countryIds);
	}

	/**
	 * return region id
	 * @return - region id or -1 if error 
	 */
	public int getRegionId()
	{
		return getSelectedId(regionLayout, regionSpinner, regionNames,  regionIds);
	}

	/**
	 * return region part id
	 * @return - region part id or -1 if error 
	 */
	public int getRegionPartId()
	{
		return getSelectedId(provinceLayout, regionPartSpinner, regionPartNames,  regionPartIds);
	}

	/**
	 * return selected item id
	 * @param layout - layout visibility
	 * @param spinner - spinner component
	 * @param names - array of names
	 * @param ids - array of ids
	 * @return - selected item id or -1 if error 
	 */
	public int getSelectedId(LinearLayout layout, Spinner spinner, ArrayList<String> names,  HashMap<String, Integer> ids)
	{
		// -1 means the value is not sent. That happens when the row is hidden, the spinner is
		// null, the lists are empty, nothing is selected, or the selected caption is not in the
		// map. The caption is the lookup key, so two rows with the same caption both resolve to
		// the id stored last.
		if(layout == null || layout.getVisibility() == View.GONE)
			return -1;
		if(spinner == null)
			return -1;

		if(names.size() == 0 || ids.size() == 0)
			return -1;

		Object obj = spinner.getSelectedItem();

		if(obj == null)
			return -1;

		String key = obj.toString();

		Integer item = ids.get(key);

		if(item != null)
			return item.intValue();

		return -1;
	}

	/**
	 * return selected string
	 * @param sp - spinner component
	 * @return - selected string or null if error 
	 */
	public String getSelectedText(Spinner sp)
	{
		if(sp == null)
			return null;

		// Returns the selected caption as the adapter gives it, or null when nothing is selected.
		Object obj = sp.getSelectedItem();
		if(obj == null)
			return null;

		return obj.toString();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The left column width depends on the current display width, so it is recomputed, for
        // example after a rotation.
        layoutFields();
    }
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Most views found below are used without null checks, so the layout must contain each id.
		// The font scale is read before any styling call, because every styling method reads
		// textScale, which otherwise stays 0.
		setContentView(R.layout.activity_user_registration_layout);
		
        // set font scale first
        this.textScale = TextStyleUtils.getScaleForFontSize((int) FontSettingsController.getContactsUserNameSize());

		// Find the views by ID
		emailScrollView = (ScrollView) findViewById(R.id.registrationEmailScrollView);
		// Scrollbars stay visible instead of fading out, on both pages.
		emailScrollView.setScrollbarFadingEnabled(false);
		LinearLayout emailTotalLayout = (LinearLayout) findViewById(R.id.registrationEmailTotalLayout); 
		emailFirstStepLayout = (LinearLayout) findViewById(R.id.registrationEmailFirstStepLayout); 
		emailCaption = (TextView) findViewById(R.id.registrationEmailEnterCaption);
		emailInputEditText = (EditText) findViewById(R.id.registrationEmailEditText);
		LinearLayout emailNextBtnLayout = (LinearLayout) findViewById(R.id.registrationEmailNextBtnLayout); 
		nextButton = (Button) findViewById(R.id.registrationEmailNextBtn);
		secondStepLayout = (LinearLayout) findViewById(R.id.registrationEmailSecondStepLayout); 
		secondStepText = (TextView) findViewById(R.id.registrationEmailSecondStepText);
		LinearLayout secondStepBtnsLayout = (LinearLayout) findViewById(R.id.registrationEmailSecondStepBtnsLayout); 
		enterButton = (Button) findViewById(R.id.registrationEmailSecondStepBtnEnter);
		continueButton = (Button) findViewById(R.id.registrationEmailSecondStepBtnContinueRegistration);

		nextButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				// The text is trimmed, so input made only of whitespace counts as empty.
				String email = StringUtils.safeTrim(emailInputEditText.getEditableText().toString());
				if(email == null || email.length() == 0)
				{
					Toast.makeText(RegisterUserActivity.this, "Необходимо ввести email", Toast.LENGTH_LONG).show();
					return;
				}

				// token-signed server request for email checking
				String url = buildEmailCheckUrl(email, "YOUR_LINK_SECRET");
				if(url == null)
				{
					Toast.makeText(RegisterUserActivity.this, "Нет ссылки для проверки email", Toast.LENGTH_LONG).show();
					return;
				}
				new CheckEmailTask(RegisterUserActivity.this, url).execute();
			}

		});

		// no email exists
		this.showEmailExists(false, "");

		enterButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				// Leaves registration entirely, with only the email saved.
				storeEmailAndExit();
			}

		});


		// Lets the user choose another email: clears the box and returns to the first step without
		// any request.
		continueButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				// reset input email box content
				if(emailInputEditText != null)
					emailInputEditText.setText("");
				// back to email input step
				showEmailExists(false, "");
			}

		});

		// The Next, sign-in and continue buttons get the same green rounded style as the register
		// button below.
		styleButton(nextButton);
		styleButton(enterButton);
		styleButton(continueButton);

		// The email page uses applyDefaultStyle rather than textScale, and its caption and message
		// are forced to black.
		TextStyleUtils.applyTypeface(emailCaption, this);
		TextStyleUtils.applyDefaultStyle(emailCaption);
		emailCaption.setTextColor(Color.BLACK);
		TextStyleUtils.applyTypeface(emailInputEditText, this);
		TextStyleUtils.applyDefaultStyle(emailInputEditText);
		TextStyleUtils.applyTypeface(secondStepText, this);
		TextStyleUtils.applyDefaultStyle(secondStepText);
		secondStepText.setTextColor(Color.BLACK);
		// end email styles

		registrationScrollView = (ScrollView) findViewById(R.id.registrationScrollView);
		registrationScrollView.setScrollbarFadingEnabled(false);
		// set registration view hidden - show email input page
		emailScrollView.setVisibility(View.VISIBLE);
		registrationScrollView.setVisibility(View.GONE);
		emailText = (TextView) findViewById(R.id.registrationEmailText);
		passwordText = (TextView) findViewById(R.id.registrationPasswordText);
		repeatPasswordText = (TextView) findViewById(R.id.registrationRepeatPasswordText);
		lastNameText = (TextView) findViewById(R.id.registrationLastNameText);
		firstNameText = (TextView) findViewById(R.id.registrationFirstNameText);
		patronymicText = (TextView) findViewById(R.id.registrationPatronymicText);
		genderText = (TextView) findViewById(R.id.registrationGenderText);
		countryText = (TextView) findViewById(R.id.registrationCountryText);
		regionText = (TextView) findViewById(R.id.registrationRegionText);
		provinceText = (TextView) findViewById(R.id.registrationProvinceText);
		cityText = (TextView) findViewById(R.id.registrationCityText);
		jobPhoneText = (TextView) findViewById(R.id.registationJobPhoneText);
		phoneText = (TextView) findViewById(R.id.registrationPhoneText);
		birthdayText = (TextView) findViewById(R.id.registrationBirthdayText);
		captionText = (TextView) findViewById(R.id.registrationCaption);
		confidenceCheckBox = (CheckBox)findViewById(R.id.registrationConfidenceCheckBox);
		passwordInfoText = (TextView) findViewById(R.id.registrationPasswordInfoText);
		emailInfoText = (TextView) findViewById(R.id.registrationEmailInfoText);
		phoneCountryCaption = (TextView) findViewById(R.id.registrationPhoneCountryCaptionTxt);
		phoneOperatorCaption = (TextView) findViewById(R.id.registrationPhoneOperatorCaptionTxt);
		phoneNumberCaption = (TextView) findViewById(R.id.registrationPhoneNumberCaptionTxt);
		jobPhoneCountryCaption = (TextView) findViewById(R.id.registrationJobPhoneCountryCodeCaptionTxt);
		jobPhoneOperatorCaption = (TextView) findViewById(R.id.registrationJobPhoneOperatorCodeCaptionTxt);
		jobPhoneNumberCaption = (TextView) findViewById(R.id.registrationJobPhoneNumberCaptionTxt);
		jobPhoneAddCaption = (TextView) findViewById(R.id.registrationJobPhoneAddNumberCaptionTxt);
		birthdayInfoText = (TextView) findViewById(R.id.registrationBirthdayInfoText);

		// Form captions use the full font scale; the info texts and phone sub-captions below use
		// the 70% variant.
		styleTextView(emailText);
		styleTextView(passwordText);
		styleTextView(repeatPasswordText);
		styleTextView(lastNameText);
		styleTextView(firstNameText);
		styleTextView(patronymicText);
		styleTextView(genderText);
		styleTextView(countryText);
		styleTextView(regionText);
		styleTextView(provinceText);
		styleTextView(cityText);
		styleTextView(jobPhoneText);
		styleTextView(phoneText);
		styleTextView(birthdayText);
		styleTextView((TextView)findViewById(R.id.registrationJobPhoneCountryCodePlusTxt));
		styleTextView((TextView)findViewById(R.id.registrationJobPhonePlusCaptionTxt));
		styleTextView((TextView)findViewById(R.id.registrationPhoneCodePlusTxt));
		styleTextView((TextView)findViewById(R.id.registrationPhoneCodePlusTxtCaption));

		styleTextViewScaled(passwordInfoText, true);
		styleTextViewScaled(emailInfoText, true);
		styleTextViewScaled(birthdayInfoText, true);
		styleTextViewScaled(phoneCountryCaption, true);
		styleTextViewScaled(phoneOperatorCaption, true);
		styleTextViewScaled(phoneNumberCaption, true);
		styleTextViewScaled(jobPhoneCountryCaption, true);
		styleTextViewScaled(jobPhoneOperatorCaption, true);
		styleTextViewScaled(jobPhoneNumberCaption, true);
		styleTextViewScaled(jobPhoneAddCaption, true);

		emailVisibleCheckBox = (CheckBox)findViewById(R.id.registrationEmailVisibleCheckBox);
		// A view's tag is its POST key. collectFormData reads every tagged view in the form, and
		// collectField sends this box as on only while it is checked.
		emailVisibleCheckBox.setTag("reg[email_ispublic]");
		phoneVisibleCheckBox = (CheckBox)findViewById(R.id.registrationPhoneVisibleCheckBox);
		phoneVisibleCheckBox.setTag("reg[is_mobile_phone_visible]");

		styleCheckBox(emailVisibleCheckBox);
		styleCheckBox(phoneVisibleCheckBox);
		// register layouts
		LinearLayout emailLayout = (LinearLayout) findViewById(R.id.registrationEmailLayout);
		LinearLayout passwordLayout = (LinearLayout) findViewById(R.id.registrationPasswordLayout);
		LinearLayout repeatPasswordLayout = (LinearLayout) findViewById(R.id.registrationPasswordRepeatLayout);
		LinearLayout firstNameLayout = (LinearLayout) findViewById(R.id.registrationFirstNameLayout);
		LinearLayout lastNameLayout = (LinearLayout) findViewById(R.id.registrationLastNameLayout);
		LinearLayout patronymicLayout = (LinearLayout) findViewById(R.id.registrationPatronymicLayout);
		LinearLayout genderLayout = (LinearLayout) findViewById(R.id.registrationGenderLayout);
		LinearLayout phoneLayout = (LinearLayout) findViewById(R.id.registrationPhoneLayout);
		LinearLayout jobPhoneLayout = (LinearLayout) findViewById(R.id.registrationJobPhoneLayout);
		LinearLayout birthdayLayout = (LinearLayout) findViewById(R.id.registrationBirthdayLayout);

		// These four rows are kept in fields because their visibility gates the geo ids returned
		// by getSelectedId.
		countryLayout = (LinearLayout) findViewById(R.id.registrationCountryLayout);
		regionLayout = (LinearLayout) findViewById(R.id.registrationRegionLayout);
		provinceLayout = (LinearLayout) findViewById(R.id.registrationProvinceLayout);
		cityLayout = (LinearLayout) findViewById(R.id.registrationCityLayout);



		captionText.setLinkTextColor(Color.parseColor("#002880"));
		captionText.setText(Html.fromHtml("Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"https://portal.example/agreement\">пользовательского соглашения</a>"));
		styleTextViewScaled(captionText, true);
		TextStyleUtils.applyDefaultStyle(confidenceCheckBox);
		confidenceCheckBox.setLinkTextColor(Color.parseColor("#002880"));
		confidenceCheckBox.setText(Html.fromHtml(String.format("Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"%s\">конфиденциальности</a>", "https://vendor.example/privacy")));
		// Starts unticked and visible, so isConfidenceUnchecked blocks registration until the user
		// ticks it.
		confidenceCheckBox.setChecked(false);
		styleTextViewScaled(confidenceCheckBox, true);
		confidenceCheckBox.setVisibility(View.VISIBLE);
		// LinkMovementMethod makes the link inside the checkbox text respond to taps.
		confidenceCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

		passwordInfoText.setText("Пароль может содержать только латинские буквы, цифры, знак подчеркивания и дефис,его длина должна быть от 8 до 20 символов.");
		emailInfoText.setText("E-mail одновременно будет являться логином для входа. После регистрации вам придет проверочное письмо,необходимо будет пройти по ссылке в этом письме.");
		birthdayInfoText.setText("Дата рождения будет всегда скрыта от всех и будет использоваться для дополнительной проверки ответственных операций.");

		emailEditText = (EditText) findViewById(R.id.registrationEmailValue);
		// Each edit text's tag is its POST key in the reg[...] form. Server error keys use the
		// bare names, as registered through addErrorView below.
		emailEditText.setTag("reg[email]");
		passwordEditText = (EditText) findViewById(R.id.registrationPasswordlValue);
		passwordEditText.setTag("reg[password]");
		repeatPasswordEditText = (EditText) findViewById(R.id.registrationRepeatPasswordValue);
		repeatPasswordEditText.setTag("reg[password2]");
		firstNameEditText = (EditText) findViewById(R.id.registrationFirstNameValue);
		firstNameEditText.setTag("reg[name]");
		lastNameEditText = (EditText) findViewById(R.id.registrationLastNameValue);
		lastNameEditText.setTag("reg[familia]");
		patronymicEditText = (EditText) findViewById(R.id.registrationPatronymicValue);
		patronymicEditText.setTag("reg[otchestvo]");

		phoneCountryCodeEditText = (EditText) findViewById(R.id.registrationPhoneCountryCodeValue);
		phoneCountryCodeEditText.setTag("reg[mobile_phone_country]");
		phoneOperatorCodeEditText = (EditText) findViewById(R.id.registrationPhoneOperatorCodeValue);
		phoneOperatorCodeEditText.setTag("reg[mobile_phone_sity]");
		phoneNumberEditText = (EditText) findViewById(R.id.registrationPhoneNumberValue);
		phoneNumberEditText.setTag("reg[mobile_phone_phone]");
		birthdayEditText = (EditText) findViewById(R.id.registrationBirthdayValue);
		birthdayEditText.setTag("BIRTHDAY_VALUE");

		jobPhoneCountryCodeEditText = (EditText) findViewById(R.id.registrationJobPhoneCountryCodeValue);
		jobPhoneCountryCodeEditText.setTag("reg[work_phone_country]");
		jobPhoneOperatorCodeEditText = (EditText) findViewById(R.id.registrationJobPhoneOperatorCodeValue);
		jobPhoneOperatorCodeEditText.setTag("reg[work_phone_sity]");
		jobPhoneNumberEditText = (EditText) findViewById(R.id.registrationJobPhoneNumberValue);
		jobPhoneNumberEditText.setTag("reg[work_phone_phone]");
		jobPhoneAddEditText = (EditText) findViewById(R.id.registrationJobPhoneAddNumberValue);
		jobPhoneAddEditText.setTag("reg[work_phone_additional]");
		// add styles to edit text elements
		styleEditText(emailEditText);
		styleEditText(passwordEditText);
		styleEditText(repeatPasswordEditText);
		styleEditText(firstNameEditText);
		styleEditText(lastNameEditText);
		styleEditText(patronymicEditText);
		styleEditText(phoneCountryCodeEditText);
		styleEditText(phoneOperatorCodeEditText);
		styleEditText(phoneNumberEditText);
		styleEditText(jobPhoneCountryCodeEditText);
		styleEditText(jobPhoneOperatorCodeEditText);
		styleEditText(jobPhoneNumberEditText);
		styleEditText(jobPhoneAddEditText);
		styleEditText(birthdayEditText);

		// register error views
		addErrorView("email", (TextView) findViewById(R.id.registrationWrongEmailText));
		// The order of these calls is the scroll priority in showServerErrors. The phone and
		// birthday sub-keys each point at one shared view, so their messages stack there.
		addErrorView("password", (TextView) findViewById(R.id.registrationWrongPasswordText));
		addErrorView("password2", (TextView) findViewById(R.id.registrationWrongPasswordRepeatText));
		addErrorView("name", (TextView) findViewById(R.id.registrationWrongFirstNameText));
		addErrorView("familia", (TextView) findViewById(R.id.registrationWrongLastNameText));
		addErrorView("otchestvo", (TextView) findViewById(R.id.registrationWrongPatronymicText));
		addErrorView("mobile_phone_country", (TextView) findViewById(R.id.registrationWrongPhoneText));
		addErrorView("mobile_phone_sity", (TextView) findViewById(R.id.registrationWrongPhoneText));
		addErrorView("mobile_phone_phone", (TextView) findViewById(R.id.registrationWrongPhoneText));
		addErrorView("mobile_phone", (TextView) findViewById(R.id.registrationWrongPhoneText));
		addErrorView("birthday", (TextView) findViewById(R.id.registrationWrongBirthdayText));
		addErrorView("birth_day", (TextView) findViewById(R.id.registrationWrongBirthdayText));
		addErrorView("birth_month", (TextView) findViewById(R.id.registrationWrongBirthdayText));
		addErrorView("birth_year", (TextView) findViewById(R.id.registrationWrongBirthdayText));
		addErrorView("work_phone_country", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
		addErrorView("work_phone_sity", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
		addErrorView("work_phone_phone", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
		addErrorView("work_phone_additional", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
		addErrorView("sex", (TextView) findViewById(R.id.registrationWrongGenderText));
		addErrorView("country", (TextView) findViewById(R.id.registrationWrongCountryText));
		addErrorView("region", (TextView) findViewById(R.id.registrationWrongRegionText));
		addErrorView("region_part", (TextView) findViewById(R.id.registrationWrongProvinceText));
		addErrorView("sity", (TextView) findViewById(R.id.registrationWrongCityText));

		// job phone number fields
		setFieldWidth(jobPhoneCountryCodeEditText, jobPhoneCountryCaption, 4, false);
		// Country and operator codes fit 4 digits, the number 10 and the extension 4. Only the
		// last field in each row gets no right margin.
		setFieldWidth(jobPhoneOperatorCodeEditText, jobPhoneOperatorCaption, 4, false);
		setFieldWidth(jobPhoneNumberEditText, jobPhoneNumberCaption, 10, false);
		setFieldWidth(jobPhoneAddEditText, jobPhoneAddCaption,  4, true);

		// our phone number fields
		setFieldWidth(phoneCountryCodeEditText, phoneCountryCaption, 4, false);
		setFieldWidth(phoneOperatorCodeEditText, phoneOperatorCaption, 4, false);
		setFieldWidth(phoneNumberEditText, phoneNumberCaption, 10, true);


		// Left caption columns are collected for layoutFields, which runs at the end of onCreate
		// and again on each configuration change.
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailInfoLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationPasswordLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationPasswordInfoLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationRepeatPasswordLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationFirstNameLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationLastNameLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationPatronymicLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationGenderLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationCountryLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationRegionLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationProvinceLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationCityLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationJobPhoneLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationPhoneLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailPhoneVisibleLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationBirthdayLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationBirthdayInfoLeftLayout));

		// The register button repeats the styleButton steps inline: sentence case, a green copy of
		// the rounded background, and 20dp side padding.
		final Button regBtn = (Button) findViewById(R.id.registrationBtn);

		// Setting primary style
		regBtn.setAllCaps(false);
		regBtn.setTextColor(Color.parseColor("#FFFFFF"));
		Drawable redDrw = DrawableUtils.getDrawable(this, R.drawable.dialog_btn_rounded);
		if(redDrw != null)
		{
			WebCompat.setBackgroundCompat(regBtn, redDrw);
			TextStyleUtils.applyTextScale(regBtn, this.textScale);
			Drawable genDrw = regBtn.getBackground().getConstantState().newDrawable().mutate();

			GradientDrawable gradientBack = (GradientDrawable)genDrw;
			gradientBack.setColor(Color.parseColor("#00B955"));
			WebCompat.setBackgroundCompat(regBtn, genDrw);
		}
		int pad = TextStyleUtils.dpToPx(20f, this);
		regBtn.setPadding(pad, 0, pad, 0);

		// Set click for register button
		regBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// check confidence checkbox
				if(isConfidenceUnchecked())
				{
					String confidenceMsg = "Необходимо принять условия конфиденциальности!";
					Toast.makeText(RegisterUserActivity.this, confidenceMsg,  Toast.LENGTH_LONG).show();
					return;
				}

				// A blank URL from buildRegisterUrl means no register template exists, and the
				// click then does nothing at all.
				final String u = buildRegisterUrl();
				if(u == null || u.length() == 0)
				{
					// error - no register service available
					return;
				}

				// Fields are collected at click time from the current screen state, so hidden geo
				// rows and unticked boxes are left out.
				HashMap<String, String> fieldMap = collectFormData();

				// RegisterTask receives the map, and the password travels only in the POST body.
				// The task logs just the keys.
				RegisterTask task = new RegisterTask(RegisterUserActivity.this, u, fieldMap);
				task.execute();
			}

		});

		// Index 0 is the Не выбрано placeholder, which collectField sends as an empty sex value.
		this.genderNames.clear();
		this.genderNames.add("Не выбрано");
		this.genderNames.add("Мужской");
		this.genderNames.add("Женский");

		// Drop-down rows get a white background, 5dp vertical padding and the app typeface at
		// textScale. The closed spinner view gets the same styling minus the padding.
		ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, genderNames) {

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) 
			{
				View view = super.getDropDownView(position, convertView, parent);
				if(view == null)
					return convertView;

				final TextView tv = (TextView) view;
				view.setBackgroundColor(Color.WHITE);

				int pad = TextStyleUtils.dpToPx(5f, RegisterUserActivity.this);
				TextStyleUtils.applyTypeface(tv, RegisterUserActivity.this);
				tv.setPadding(0, pad, tv.getPaddingRight(), pad);


				TextStyleUtils.applyTextScale(tv, textScale);

				return view;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				View view = super.getView(position, convertView, parent);
				if(view == null)
					return convertView;

				final TextView tv = (TextView) view;
				view.setBackgroundColor(Color.WHITE);

				TextStyleUtils.applyTypeface(tv, RegisterUserActivity.this);


				TextStyleUtils.applyTextScale(tv, textScale);

				return view;
			}

		};

		genderSpinner = (Spinner) findViewById(R.id.registrationGenderSpinner);
		genderSpinner.setTag("reg[sex]");
		genderSpinner.setAdapter(genderAdapter);
		genderSpinner.setSelection(0); // set to Не выбрано

		// set listener for changes
		genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int pos, long id)
			{
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) 
			{

			}       

		});

		// fillCountries must run before the adapter is created over countryNames. curr is the
		// index of the option marked selected.
		int curr = fillCountries();

		// Region, province and city start hidden, and the phone codes empty, until a country
		// selection loads regions.
		hideRegionFields();


		countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countryNames) 
				{
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) 
			{
				View view = super.getDropDownView(position, convertView, parent);
				if(view == null)
					return convertView;

				final TextView tv = (TextView) view;
				view.setBackgroundColor(Color.WHITE);
				// Geo rows turn off ellipsizing and, in the drop-down, single-line mode, so long
				// names wrap instead of being cut.
				tv.setEllipsize(null);
				tv.setSingleLine(false);

				int pad = TextStyleUtils.dpToPx(5f, RegisterUserActivity.this);
				TextStyleUtils.applyTypeface(tv, RegisterUserActivity.this);
				tv.setPadding(0, pad, tv.getPaddingRight(), pad);


				TextStyleUtils.applyTextScale(tv, textScale);

				return view;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				View view = super.getView(position, convertView, parent);
				if(view == null)
					return convertView;

				final TextView tv = (TextView) view;
				view.setBackgroundColor(Color.WHITE);
				tv.setEllipsize(null);

				TextStyleUtils.applyTypeface(tv, RegisterUserActivity.this);


				TextStyleUtils.applyTextScale(tv, textScale);

				return view;
			}

			@Override
			public boolean isEnabled(int position) 
			{
				// Every row, the prompt row included, can be picked.
				return true;
			}
				};

				// The listener is attached before setSelection(curr), so the initial country
				// selection reaches onCountrySelected like a user choice.
				countrySpinner = (Spinner) findViewById(R.id.registrationCountrySpinner);
				countrySpinner.setTag("reg[country]");
				// set view adapter
				countrySpinner.setAdapter(countryAdapter);
				// set listener for changes
				countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view,
							int pos, long id)
					{
						if(pos >= 0)
							onCountrySelected(pos);
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) 
					{

					}       

				});

				// ensure correct select
				countrySpinner.setSelection(curr);

				// The region adapter is created after the country listener is set. fillRegions
				// falls back to clearing its lists while regionAdapter is still null.
				this.regionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regionNames) 
						{
					@Override
					public View getDropDownView(int position, View convertView, ViewGroup parent) 
					{
						View view = super.getDropDownView(position, convertView, parent);
						if(view == null)
							return convertView;

						final TextView tv = (TextView) view;
						view.setBackgroundColor(Color.WHITE);
						tv.setEllipsize(null);
						tv.setSingleLine(false);

						int pad = TextStyleUtils.dpToPx(5f, RegisterUserActivity.this);
						TextStyleUtils.applyTypeface(tv, RegisterUserActivity.this);
						tv.setPadding(0, pad, tv.getPaddingRight(), pad);

						TextStyleUtils.applyTextScale(tv, textScale);

						return view;
					}

					@Override
					public View getView(int position, View convertView, ViewGroup parent) 
					{
						View view = super.getView(position, convertView, parent);
						if(view == null)
							return convertView;

						final TextView tv = (TextView) view;
						view.setBackgroundColor(Color.WHITE);
						tv.setEllipsize(null);

						TextStyleUtils.applyTypeface(tv, RegisterUserActivity.this);

						TextStyleUtils.applyTextScale(tv, textScale);

						return view;
					}

					@Override
					public boolean isEnabled(int position) 
					{
						return true;
					}

						};
						regionSpinner = (Spinner) findViewById(R.id.registrationRegionSpinner);
						regionSpinner.setTag("reg[region]");
						// set view adapter
						regionSpinner.setAdapter(regionAdapter);

						// set listener for changes
						regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

							@Override
							public void onItemSelected(AdapterView<?> adapterView, View view,
									int pos, long id)
							{
								if(pos >= 0)
									onRegionSelected(pos);
							}

							@Override
							public void onNothingSelected(AdapterView<?> adapterView) 
							{

							}       

						});
						//-----------------------------------------------
						regionPartAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regionPartNames) 
								{
							@Override
							public View getDropDownView(int position, View convertView, ViewGroup parent) 
							{
								View view = super.getDropDownView(position, convertView, parent);
								if(view == null)
									return convertView;

								final TextView tv = (TextView) view;
								view.setBackgroundColor(Color.WHITE);
								tv.setEllipsize(null);
								tv.setSingleLine(false);

								int pad = TextStyleUtils.dpToPx(5f, RegisterUserActivity.this);
								TextStyleUtils.applyTypeface(tv, RegisterUserActivity.this);
								tv.setPadding(0, pad, tv.getPaddingRight(), pad);

								TextStyleUtils.applyTextScale(tv, textScale);

								return view;
							}

							@Override
							public View getView(int position, View convertView, ViewGroup parent) 
							{
								View view = super.getView(position, convertView, parent);
								if(view == null)
									return convertView;

								final TextView tv = (TextView) view;
								view.setBackgroundColor(Color.WHITE);
								tv.setEllipsize(null);

								TextStyleUtils.applyTypeface(tv, RegisterUserActivity.this);

								TextStyleUtils.applyTextScale(tv, textScale);

								return view;
							}

							@Override
							public boolean isEnabled(int position) 
							{
								return true;
							}

								};
								regionPartSpinner = (Spinner) findViewById(R.id.registrationProvinceSpinner);
								regionPartSpinner.setTag("reg[region_part]");
								// set view adapter
								regionPartSpinner.setAdapter(regionPartAdapter);

								// set listener for changes
								regionPartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

									@Override
									public void onItemSelected(AdapterView<?> adapterView, View view,
											int pos, long id)
									{
										if(pos >= 0)
											onProvinceSelected(pos);
									}

									@Override
									public void onNothingSelected(AdapterView<?> adapterView) 
									{

									}       

								});
								//-----------------------------------------------

								this.cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cityNames) 
										{
									@Override
									public View getDropDownView(int position, View convertView, ViewGroup parent) 
									{
										View view = super.getDropDownView(position, convertView, parent);
										if(view == null)
											return convertView;

										final TextView tv = (TextView) view;
										view.setBackgroundColor(Color.WHITE);
										tv.setEllipsize(null);
										tv.setSingleLine(false);

										int pad = TextStyleUtils.dpToPx(5f, RegisterUserActivity.this);
										TextStyleUtils.applyTypeface(tv, RegisterUserActivity.this);
										tv.setPadding(0, pad, tv.getPaddingRight(), pad);

										TextStyleUtils.applyTextScale(tv, textScale);

										return view;
									}

									@Override
									public View getView(int position, View convertView, ViewGroup parent) 
									{
										View view = super.getView(position, convertView, parent);
										if(view == null)
											return convertView;

										final TextView tv = (TextView) view;
										view.setBackgroundColor(Color.WHITE);
										tv.setEllipsize(null);

										TextStyleUtils.applyTypeface(tv, RegisterUserActivity.this);

										TextStyleUtils.applyTextScale(tv, textScale);

										return view;
									}

									@Override
									public boolean isEnabled(int position) 
									{
										return true;
									}

										};
										// The city spinner has no selection listener; its
										// selection is only read by collectField through
										// getCityId.
										citySpinner = (Spinner) findViewById(R.id.registrationCitySpinner);
										citySpinner.setTag("reg[sity]");

										// set view adapter
										citySpinner.setAdapter(cityAdapter);

										// Hides every registered error row, so the form opens
										// without error space.
										clearErrors();
										layoutFields();

										// Create the actionBar
										setupActionBar();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The up arrow closes the screen with no result set. Every item, handled or not, is
		// reported as consumed.
		if(item.getItemId() == android.R.id.home)
		{
			finish();
		}
		return true;
	}

	@Override
	public void onPause()
	{
		// The progress popup is dismissed whenever the activity is paused or stopped. A task that
		// finishes later calls showProgress(false) again only if isReady reports the activity
		// alive.
		showProgress(false);
		super.onPause();
	}

	@Override
	public void onStop()
	{
		showProgress(false);
		super.onStop();
	}

	/**
	 * Returns the text of edit text
	 * @param editText - edit text
	 * @return - text or null
	 */
	public String textOf(EditText editText)
	{
		// Returns null for a null view or null text; callers pass the result through StringUtils
		// helpers.
		if(editText == null)
			return null;

		Editable text = editText.getText();
		if(text == null)
			return null;

		return text.toString();
	}

	/**
	 * Collects values of all tagged views of the registration form
	 * @return - POST map
	 */
	public HashMap<String, String> collectFormData()
	{
		// If the form's scroll view is null, the map stays empty and RegisterTask posts no fields.
		HashMap<String, String> fieldMap = new HashMap<String, String>();
		ArrayList<View> views = new ArrayList<View>();
		if(registrationScrollView != null)
			collectTaggedViews(registrationScrollView, views);

		for(int i = 0; i < views.size(); i++)
		{
			View view = views.get(i);
			// getTag is non-null here, because collectTaggedViews only adds tagged views.
			collectField(view, view.getTag().toString(), fieldMap);
		}
		return fieldMap;
	}

	/**
	 * Clears and hides all error views
	 */
	public void clearErrors()
	{
		// A view shared by several tags is cleared once per tag, which gives the same result as
		// clearing it once.
		if(errorViews.size() == 0)
			return;

		for(View view : errorViews.values())
		{
			if(view == null)
				continue;

			if(view instanceof TextView)
				((TextView)view).setText("");

			ViewParent parent = view.getParent();
			if(parent != null && parent instanceof LinearLayout)
				((LinearLayout)parent).setVisibility(View.GONE);
		}
	}

	/**
	 * Hides only the city row. The list is kept, but getCityId returns -1 while the row is hidden.
	 */
	public void hideCityLayout()
	{
		if(cityLayout != null)
			cityLayout.setVisibility(View.GONE);
	}

	/**
	 * Hides the province and city rows but keeps their lists and the phone codes. getSelectedId
	 * then returns -1 for both, so neither is sent.
	 */
	public void hideProvinceAndCity()
	{
		if(provinceLayout != null)
			provinceLayout.setVisibility(View.GONE);
		if(cityLayout != null)
			cityLayout.setVisibility(View.GONE);
	}

	/**
	 * Hides region, province and city fields and clears phone country codes
	 */
	public void hideRegionFields()
	{
		if(regionLayout != null)
			regionLayout.setVisibility(View.GONE);
		if(provinceLayout != null)
			provinceLayout.setVisibility(View.GONE);
		if(cityLayout != null)
			cityLayout.setVisibility(View.GONE);
		// Clearing the phone codes here means each country change empties them before
		// onCountrySelected writes the new code.
		setPhoneCountryCode("");
	}

	/**
	 * Hides the keyboard for whichever view currently has focus.
	 */
	public void hideKeyboard()
	{
		hideSoftKeyboard(null);
	}

	/**
	 * Shows the up arrow and the title Регистрация with no elevation; onOptionsItemSelected
	 * handles the arrow.
	 */
	public void setupActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setElevation(0.0F);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle("Регистрация");
		}
	}

    /**
     * Sets the width of the left caption layouts to a third of the screen width
     */
    public void layoutFields() {
        // ScreenUtils gives the activity's display size. Each left column is a third of its width
        // minus 10dp: 1080px at 3x density gives 360 minus 30, which is 330px.
        Point size = ScreenUtils.getActivityDisplaySize(this);
        int LCWidth = size.x / 3;
        int pad5 = TextStyleUtils.dpToPx(5f, this);
        int width = LCWidth - 2 * pad5;
        // Each entry gets brand-new params, so any margins previously set on these columns are
        // dropped.
        for(int i = 0; i < leftLayouts.size(); i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            leftLayouts.get(i).setLayoutParams(lp);
        }
    }

    /**
	 * Checks on the backend whether the email is already registered
	 * <br>Shows the "email exists" step or opens the registration form
	 *
	 */
	public static class CheckEmailTask extends BaseAsyncTask
	{
		/**
		 * The activity to update. It is touched only after isReady confirms through
		 * BaseActivity.isActivityAlive that it is still alive.
		 */
		private RegisterUserActivity ua = null;// activity
		private String u = null;// url
		/**
		 * A non-empty e is shown as a toast. With e empty, result picks the second step (true) or
		 * the form (false).
		 */
		private String e = ""; // error
		private String site = ""; // site where email registered
		/**
		 * Set when the response names a site; it decides whether the values mobile and desktop are
		 * blanked.
		 */
		private boolean siteOnline = false;
		private String strResponse = null;
		private boolean result = false;

		public CheckEmailTask(RegisterUserActivity ua, String u)
		{
			this.ua = ua;//user activity
			this.u = u;//url
		}

		/**
		 * parse email response
		 *
		 * @param strResponse - response string
		 * @return true if the user exists
		 */
		private boolean parseEmailResponse(String strResponse) {
			// Returns false both for a reply with a non-empty error field and for one without a
			// user object. In those cases e stays empty and result false, so onPostExecute opens
			// the registration form. Only unparsable JSON sets e.
			try {
				JSONObject inst = new JSONObject(strResponse);
				String err = JsonUtils.optString(inst, "error", "");
				if (err.length() > 0) {
					return false;
				}

				// check user
				Object userInst = JsonUtils.optObject(inst, "user", null);
				if (userInst == null) {
					return false;
				}

				// A user object means the email is taken. The result flag, not this method's
				// return value, tells onPostExecute which step to show.
				result = true;
				e = "";
				site = JsonUtils.optString(inst, "site_online", ""); // site registration
				if (site.length() > 0)
					siteOnline = true;

			} catch (Exception ex) {
				AppLogger.logException(ex);
				e = "Ошибка - неправильный формат ответа";
				return false;
			}

			return true;
		}


		@Override
		public boolean isReady()
		{
			return BaseActivity.isActivityAlive(ua);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Nothing is requested if the activity is already gone.
			if(!isReady())
				return null;

			HttpURLConnection conn = null;

			try
			{
				URL url = new URL(u);
				conn = (HttpURLConnection) url.openConnection();
				UserAgentHelper.setUserAgent(conn);
				conn.setRequestMethod("GET");

				conn.setRequestProperty("charset", "utf-8");
				conn.setUseCaches(false);

				// Any status other than 200 puts the code into e, so the user sees it in a toast.
				int rc = conn.getResponseCode();
				if(rc != 200)
				{
					e = "Ошибка - неправильный код ответа = " + String.valueOf(rc);
					AppLogger.logWarning("RUA", "checkemail responseCode error=" + e + " url=" + u);
					AppLogger.logResponseHeaders(conn);
					return null;
				}

				// The body is kept in strResponse so that the warning below can log it if parsing
				// fails.
				strResponse = StringUtils.readStream(conn.getInputStream());

				// parse strResponse
				if(!parseEmailResponse(strResponse))
				{
					// error handling
					AppLogger.logWarning("RUA", String.format("checkemail Error wrong response - post url=%s e=%s resp=%s", u, e, StringUtils.valueOrDefault(strResponse, "(null)")));
					AppLogger.logResponseHeaders(conn);
					return null;
				}

				// check if site is mobile/desktop then clear it
				if(siteOnline && (site.toLowerCase().equals("mobile") || site.toLowerCase().equals("desktop")))
				{
					site = "";
				}

			}
			catch(IOException exIO)
			{
				// Network failures set e to a message built with NClient's network error text.
				// Exception types other than IOException are not caught here.
				AppLogger.logException(exIO);
				// error handling
				AppLogger.logErrorWithThrowable("RUA", String.format("Error checkemail - url=%s resp=%s", u, StringUtils.valueOrDefault(strResponse, "(null)")), exIO);
				e = "Ошибка" + NClient.getNetworkErrorMessage(" - не удалось сделать запрос на сервер");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Everything is skipped if the activity died during the request. Otherwise the popup
			// is removed first, then the keyboard, and then one of three outcomes follows.
			if(isReady())
			{
				// dismiss progress popup first
				ua.showProgress(false);

				// hide keyboard after get the answer
				ua.hideKeyboard();

				// show form or error message
				if(e.length() > 0)
				{
					Toast.makeText(ua, e, Toast.LENGTH_LONG).show();
				}
				else if(this.result)
				{
					// email already exists
					ua.showEmailExists(true, this.site);
				}
				else
				{
					// email not exists yet
					ua.showForm(false);
				}
			}
		}

		@Override
		protected void onPreExecute()
		{
			// Results are reset before the request, and the progress popup appears over the email
			// page.
			e = "";//error
			site = "";//site where email registered
			siteOnline = false;
			result = false;

			if(isReady())
				ua.showProgress(true);
		}
	}

	/**
	 * Registration subtask on server
	 * <br>On success stores the login and password and finishes the activity,
	 * otherwise shows the errors returned by server
	 */
	public static class RegisterTask extends BaseAsyncTask
	{
		private RegisterUserActivity ua = null;// activity
		private String u = null;// url
		private String e = ""; // error string
		private String paramsStr = ""; // request description for logs
		private boolean result = false; // response result
		/**
		 * POST fields from collectFormData. Keys are written as they are, and values are
		 * URL-encoded.
		 */
		private HashMap<String, String> params = null; // POST params
		/**
		 * Maps a server field key to its message. The map goes to showServerErrors when
		 * registration did not fully succeed.
		 */
		private HashMap<String, String> fieldErrors = new HashMap<String, String>();

		public RegisterTask(RegisterUserActivity ua, String u, HashMap<String, String> params)
		{
			this.ua = ua;//user activity
			this.u = u;//url
			this.params = params;//parameters
			// params must not be null, since keySet is called on it here in the constructor.
			paramsStr = params.keySet().toString();// only the keys, values may hold the password
		}

		/**
		 * parse registration response   
		 * @param strResponse - server json response string
		 * @return true if the response was parsed
		 */
		private boolean parseRegisterResponse(String strResponse)
		{
			// result and the field errors are reset, so a failed parse leaves both empty.
			result =  false;
			fieldErrors.clear();

			try
			{
				JSONObject inst = new JSONObject(strResponse);
				String res = JsonUtils.optString(inst, "result", "");
				// Success is a result field read as a string and equal to true in any letter case.
				// Anything else, including a missing field, makes the code read the errors object.
				if(res.toLowerCase().equals("true")) {
					result = true;
				} else {
					// parse errors for fields
					JSONObject errorsList = JsonUtils.optJsonObject(inst, "errors", null);
					if(errorsList != null) {
						// Each key of the errors object becomes a field error; values that
						// optString returns as null are skipped.
						Iterator<String> iter = errorsList.keys();
						while (iter.hasNext()) {
							String key = iter.next();
							if (key != null) {
								String errorItem = JsonUtils.optString(errorsList, key, null);
								if (errorItem != null) {
									fieldErrors.put(key, errorItem);
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				AppLogger.logException(e);
				// A parse failure makes doInBackground set e, so the user gets a format error
				// toast instead of field errors.
				return false;
			}

			return true;
		}


		@Override
		public boolean isReady()
		{
			return BaseActivity.isActivityAlive(ua);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			if(!isReady())
				return null;

			HttpURLConnection conn = null;
			String response = null;

			try
			{
				URL url = new URL(u);
				conn = (HttpURLConnection) url.openConnection();
				UserAgentHelper.setUserAgent(conn);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");

				StringBuilder cb = new StringBuilder();
				boolean firstStep = true;
				// Builds key=value pairs joined by &. For example, reg[country]=2 and reg[sex]=F
				// give reg[country]=2&reg[sex]=F, in the map's order. String.valueOf turns a null
				// value into the text null before encoding.
				for(Map.Entry<String, String> item : this.params.entrySet())
				{
					if(firstStep)
						firstStep = false;
					else
						cb.append("&");
					cb.append(item.getKey()).append("=").append(URLEncoder.encode(String.valueOf(item.getValue()), "UTF-8"));
				}


				// Content-Length is the length of the byte array actually written, not the
				// character count.
				byte[] postData = StringUtils.toBytes(cb.toString());
				final int postDataLength = postData.length;
				conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("charset", "utf-8");
				conn.setRequestProperty("Content-Length", Integer.toString( postDataLength));
				conn.setUseCaches(false);
				DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
				wr.write(postData);
				wr.flush();
				wr.close();

				// The status is kept only for the log; the body is read whatever the status is.
				// For error statuses, getInputStream throws an IOException, which lands in the
				// catch below.
				int rc = conn.getResponseCode();

				response = StringUtils.readStream(conn.getInputStream());

				// An empty body is a failure with its own message, and the status code goes into
				// the log.
				if(response == null || response.length() == 0)
				{
					e = "Не удалось получить ответ";

					AppLogger.logWarning("RUA", String.format("error no response, code=%s, url=%s, params=%s", rc, u, paramsStr));

					AppLogger.logResponseHeaders(conn);
					return null;
				}

				// parse response
				if(!parseRegisterResponse(response))
				{
					this.e = "Неправильный формат ответа";
					AppLogger.logWarning("RUA", String.format("error parsing response url=%s, params=%s, response=%s", u, paramsStr, response));
					AppLogger.logResponseHeaders(conn);
					return null;
				}
			}
			catch(IOException exIO)
			{
				AppLogger.logException(exIO);
				AppLogger.logErrorWithThrowable("RUA", String.format("exception sending register params url=%s params=%s", u, paramsStr), exIO);
				e = "Ошибка отправки" + NClient.getNetworkErrorMessage(" - не удалось сделать запрос на сервер");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if(isReady())
			{
				// dismiss progress popup first
				ua.showProgress(false);

				// With no transport or parse error, success needs both result true and no field
				// errors. Result true with errors still shows the errors, and result false with no
				// errors only clears the old error rows.
				if(e.length() == 0)
				{
					// registered without field errors - store login and exit, else show errors
					if(this.result && fieldErrors.size() == 0)
						ua.storeLoginPasswordAndExit();
					else
						ua.showServerErrors(fieldErrors);
				}
				else
				{
					Toast.makeText(ua, e, Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		protected void onPreExecute()
		{
			// Reset before sending; the popup then covers the form until onPostExecute removes it.
			e = "";
			fieldErrors.clear();
			this.result = false;
			if(isReady())
				ua.showProgress(true);
		}
	}

	/**
	 * Receives geographic items loaded by GeoItemsTask
	 */
	public static interface ItemsLoadedListener
	{
		/**
		 * Executes after GeoItemsTask
		 * @param itemNames - items names extracted from server response
		 * @param itemIds - item name&lt;-&gt;id extracted from server response
		 * @param selectedItem - index of the selected item or -1
		 * */
		void onItemsLoaded(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int selectedItem);
	}

	/**
	 * Loads regions, provinces or cities from backend
	 *
	 */
	public class GeoItemsTask extends BaseAsyncTask
	{
		/**
		 * A non-static inner class, so each task keeps a reference to the activity that created
		 * it. Unlike the other two tasks, it does not override isReady.
		 */
		private String u = null;// URL
		/**
		 * onPostExecute calls the listener only once flag is false, that is, once the response got
		 * as far as non-empty select content. Failures before that point leave the row as the
		 * caller hid it.
		 */
		private boolean flag = false;// true until the response is parsed
		private ArrayList<String> resultItemNames = new ArrayList<String>();// item names  
		private HashMap<String, Integer> resultItemIds = new HashMap<String, Integer>();// item ids
		/**
		 * The index in resultItemNames to select, or -1 for none. It is set by the first
		 * empty-value option and overridden by any option marked selected.
		 */
		private int resultSelectedItem = -1;
		private ItemsLoadedListener listener = null;// listener

		public GeoItemsTask(String u, ItemsLoadedListener listener)
		{
			this.u = u;
			this.listener = listener;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			HttpURLConnection c = null;
			String response = null;
			String items = null;

			try
			{
				URL url = new URL(u);
				c = (HttpURLConnection) url.openConnection();
				UserAgentHelper.setUserAgent(c);

				// no redirections
				c.setInstanceFollowRedirects( false );

				c.setRequestMethod("GET");
				c.setRequestProperty( "charset", "utf-8");
				c.setUseCaches(false);

				int rc = c.getResponseCode();

				if(rc != 200)
				{
					// error
					AppLogger.logWarning("RUA", String.format("getGeographicItemsTask responseCode error=%s url=%s", "Неправильный код ответа = " + String.valueOf(rc), u));
					AppLogger.logResponseHeaders(c);
					return null;
				}

				response = StringUtils.readStream(c.getInputStream());

				// An empty body is logged and ends the task with flag still true, so the listener
				// is not called.
				if(response.length() == 0)
				{
					AppLogger.logWarning("RUA", String.format("empty server response url=%s", u));
					return null;
				}

				//--------------------------------------

				items = TagParser.getTagContent(response, "select", "");

				// Only the content of the select element is parsed; if there is none, the listener
				// is never called.
				if(items.length() == 0)
					return null;

				// From here on the listener will run, even if an exception interrupts the loop;
				// the lists then hold the options read so far.
				flag = false;

				TagParser parser = new TagParser(items);
				int counter = 0;
				// Example: options with values empty, 12 and 15, the last marked selected, give
				// names in that order, ids 0, 12 and 15, and a selected index of 2. The
				// empty-value option had set index 0 first, and the marked option overrode it.
				while(parser.next())
				{
					String value = parser.getAttribute("value", null);
					boolean exists = parser.getAttribute("selected", null) != null ? true : false;
					String name = parser.getText();
					// options without value are skipped and not counted
					if(value == null)
						continue;

					// An empty value becomes id 0, which collectField sends as an empty field. The
					// first such option becomes the default selection.
					if(value.length() == 0)
					{
						value = "0";
						if(resultSelectedItem < 0)
							resultSelectedItem = counter;
					}

					Integer id = null;

					try
					{
						// A non-numeric value leaves id null, so the option is not added, though
						// counter still advances for it.
						id = Integer.parseInt(value);
					}
					catch(Exception e) {}

					if(id != null)
					{
						resultItemNames.add(name);
						// Names are the map keys, so a repeated name keeps the later id.
						resultItemIds.put(name, id);
						if(exists)
							resultSelectedItem = counter;
					}

					// count items
					counter++;
				}
			}
			catch(Exception e)
			{
				AppLogger.logException(e);
				AppLogger.logErrorWithThrowable("RUA", String.format("getGeographicItemsTask exception error=%s url=%s", "ошибка получения данных", u), e);
			}


			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) 
		{
			// Calls back only if parsing started. The callback fills the spinner and may start the
			// next level's task.
			if(!flag && listener != null)
			{
				listener.onItemsLoaded(resultItemNames, resultItemIds, resultSelectedItem);
			}
		}


		@Override
		protected void onPreExecute() 
		{
			// Marks the task as not yet parsed and empties the results before the request starts.
			flag = true;
			resultItemNames.clear();
			resultItemIds.clear();
			resultSelectedItem = -1;
		}

	}

}
