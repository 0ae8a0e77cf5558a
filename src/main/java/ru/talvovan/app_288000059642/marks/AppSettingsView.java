/*
 * Runs the app settings screen on widgets that the host activity creates and hands over. bind
 * stores the widgets and calls initViews, which styles them, wires listeners and then calls
 * loadPreferences to fill them from the "App_Settings_Prefs_File" preference store. Most controls
 * write their value back as soon as they change, and onBeforeBack writes everything once more.
 * Links to the web pages for user and element settings come from EditLinksTask, which
 * onVisibilityChanged starts and which reports back through EventBus code 167. The host must pass
 * that message to handleMessage, which stores the URLs in the static urlsByElement and turns the
 * two links on.
 */
package ru.talvovan.app_288000059642.marks;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.BlacklistActivity;
import ru.talvovan.app_288000059642.ContactsMainMenuActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.WebAppUrlActivity;
import ru.talvovan.app_288000059642.appinfo.ObjectStore.StoredObject;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.ActiveUser;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.AppNotificationManager;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.ComplaintUtils;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.EditSettingsUtils;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.HomepageManager;
import ru.talvovan.app_288000059642.utils.OrgNameFormatter;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.ReminderDialogs;
import ru.talvovan.app_288000059642.utils.ResourceIds;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;

/**
 * One instance is the click listener for most widgets on the screen, so onClick tells them apart
 * by view id. It is also the callback for both silent-mode time pickers, which share onTimeSet.
 */
public class AppSettingsView implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
    private BaseActivity activity;
    private LinearLayout container;
    private TextView mySettingsText;
    private TextView elementSettingsText;
    private Spinner startTabSpinner;
    private TextView startTabTitle;
    private LinearLayout homePageLayout;
    private CheckBox homePageCheckBox;
    private TextView homePageLabel;
    private CheckBox silentModeCheckBox;
    private TextView silentModeLabel;
    private TextView silentModeOffText;
    private TextView silentStartLabel;
    private TextView silentStartTime;
    private TextView silentEndLabel;
    private TextView silentEndTime;
    private TextView hintText;
    private Spinner reminderTimeSpinner;
    private ImageView reminderTimeIcon;
    private LinearLayout silentModeRow;
    private LinearLayout silentEndRow;
    private ImageView blacklistIcon;
    private ImageView accountIcon;
    private ImageView aboutIcon;
    private TextView accountLink;
    private TextView aboutLink;
    private TextView techLink;
    private ImageView startTabIcon;
    private LinearLayout startTabRow;
    private ScrollView scrollView;
    private Spinner profileSpinner;
    private ImageView profileIcon;
    private LinearLayout profileRow;
    private LinearLayout menuRow;
    private ImageView menuIcon;
    private TextView techIcon;
    /**
     * Full epoch milliseconds as toMillis returns them, but only the hour and minute are ever read
     * back, through toTimeOfDay and formatTime.
     */
    private long silentStartMillis;
    private long silentEndMillis;
    /**
     * Set by onClick just before a time picker opens, so that onTimeSet knows whether to change
     * the start or the end of silent mode.
     */
    private boolean editingSilentStart;
    /**
     * Fragment codes, not display titles. The start-tab adapter uses this exact list as its data,
     * so loadStartTabs changes it in place instead of replacing it.
     */
    private ArrayList<String> startTabNames = new ArrayList<>();
    private ArrayAdapter<String> startTabAdapter = null;

    /**
     * The about, tech and account entries hand their clicks to these callbacks from the
     * constructor, so the host decides what each one opens.
     */
    public interface AccountListener {
        void onAccountClick();
    }

    public interface TechListener {
        void onTechClick();
    }

    public interface AboutListener {
        void onAboutClick();
    }
    private AboutListener aboutListener;
    private TechListener techListener;
    private AccountListener accountListener;
    private ArrayList<String> profileNames = new ArrayList<>();
    private ArrayAdapter<String> profileAdapter = null;
    /**
     * Static, so edit URLs fetched earlier are shared by every instance and survive the screen
     * being rebuilt. initViews can then enable the links at once, before a new fetch finishes. A
     * key whose value is null or empty leaves its link disabled.
     */
    private static HashMap<Element, String> urlsByElement = new HashMap<Element, String>();
    /**
     * Non-null while a fetch is running. fetchEditLinks returns early in that case, and only
     * handleMessage clears it, once a non-null result map arrives.
     */
    private EditLinksTask editLinksTask = null;

    // Loads the settings edit links for the user and the current element in the background
    public static class EditLinksTask extends BaseAsyncTask {
        private Element userElement;
        private Element currentElement;
        private HashMap<Element, String> editUrls;

        /**
         * Either element may be null, and a null element is simply not queried in doInBackground.
         */
        public EditLinksTask(Element user_element, Element current_element) {
            userElement = user_element;
            currentElement = current_element;
            editUrls = new HashMap<Element, String>();
        }

        /**
         * Asks the server for one element's settings page. It builds the info URL, makes a GET
         * request without caches and expects HTTP 200 with a non-empty body. The parsed "result"
         * must equal "true" and "settings_href" must be non-empty. Every other outcome is logged
         * and gives null, as does an IOException, because rc is only assigned just before its own
         * return.
         */
        private String fetchEditUrl(Element option_element) {
            if (option_element == null) return null;
            String get_url = "";
            String rc = null;
            HttpURLConnection connection = null;
            try {
                get_url = EditSettingsUtils.buildItemUrl(option_element);
                // When EditSettingsUtils cannot build a URL for this element, no request is made
                // at all.
                if (StringUtils.isNullOrEmpty(get_url)) return null;
                connection = (HttpURLConnection)new URL(get_url).openConnection();
                UserAgentHelper.setUserAgent(connection);
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                int response_code = connection.getResponseCode();
                // Any status other than 200, for example 302 or 404, is treated as failure, and
                // the headers are logged to help with diagnosis.
                if (response_code != 200) {
                    AppLogger.logError("ASRC", String.format("error getting edit setting info response_code=%s url=%s", response_code, get_url));
                    AppLogger.logResponseHeaders(connection);
                    return null;
                }
                String json = StringUtils.readStream(connection.getInputStream());
                if (json.length() == 0) {
                    AppLogger.logError("ASRC", String.format("error getting edit setting info empty response, url=%s", get_url));
                    AppLogger.logResponseHeaders(connection);
                    return null;
                }
                HashMap<String, String> params = EditSettingsUtils.parseEditSettingsInfo(json);
                String result = params.get("result");
                // A missing or empty "result" means the reply could not be understood, which is
                // logged as an error. "false" is an expected refusal and is logged only as a
                // warning.
                if (result == null || result.length() == 0) {
                    AppLogger.logError("OUIF", String.format("error getting edit setting info - url=%s wrong json=%s", get_url, json));
                    return null;
                }
                if (!result.equals("true")) {
                    AppLogger.logWarning("ASRC", String.format("getting edit setting info result=false - url=%s json=%s", get_url, json));
                    return null;
                }
                // The value returned is exactly "settings_href". onClick later runs it through
                // EditSettingsUtils.getHideLeftSideUrl before opening it.
                rc = params.get("settings_href");
                if (!StringUtils.isNullOrEmpty(rc)) {
                    AppLogger.logInfo("ASRC", String.format("edit_url=%s - get_url=%s json=%s", StringUtils.orDefault(rc, "(empty)"), get_url, json));
                    return rc;
                } else {
                    AppLogger.logError("ASRC", String.format("getting edit setting info no href - url=%s json=%s", get_url, json));
                    return null;
                }
            } catch (IOException e) {
                AppLogger.logException(e);
                AppLogger.logErrorWithThrowable("ASRC", String.format("exception getting edit setting info url=%s", StringUtils.orDefault(get_url, "null")), e);
            } finally {
                // Runs on every return path, including the early returns inside try, so each
                // opened connection is released.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return rc;
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            if (userElement != null) {
                String url = fetchEditUrl(userElement);
                editUrls.put(userElement, url);
            }
            if (currentElement != null) {
                String url = fetchEditUrl(currentElement);
                editUrls.put(currentElement, url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            EventBus.post(167, 0, 0, editUrls);
        }
    }

    /**
     * Converts a timestamp to minutes since local midnight. For example, 23:30 gives 23 * 60 + 30
     * = 1410, and 08:00 gives 480.
     */
    public static int minutesOfDay(long millis) {
        TimeOfDay time = toTimeOfDay(millis);
        return time.hour * 60 + time.minute;
    }

    /**
     * The hour (0 to 23) and minute (0 to 59) read by toTimeOfDay from the default calendar.
     */
    private static class TimeOfDay {
        int hour;
        int minute;
    }

    /**
     * Only stores the activity and the listeners. No widget exists until bind runs. Any listener
     * may be null, and the matching open method then does nothing.
     */
    public AppSettingsView(BaseActivity activity, AboutListener aboutListener, TechListener techListener, AccountListener accountListener) {
        this.activity = activity;
        this.aboutListener = aboutListener;
        this.techListener = techListener;
        this.accountListener = accountListener;
    }

    /**
     * Must run only after bind has set every field, because it uses them without null checks,
     * apart from hintText and the reminder widgets. It finishes by calling loadPreferences, so
     * each widget has its listeners and adapter before a stored value is selected.
     */
    private void initViews()
    {
        silentModeRow.setVisibility(View.GONE);
        blacklistIcon.setVisibility(View.GONE);
        accountLink.setVisibility(View.GONE);
        silentEndRow.setVisibility(View.GONE);
        accountIcon.setVisibility(View.GONE);
        aboutLink.setVisibility(View.GONE);
        TextStyleUtils.setMediumTextSize(aboutLink);

        // Enabled links take the menu text color and disabled ones turn gray, so the two edit
        // links look inactive until a URL is known.
        ColorStateList colorStateList = createTextColors();
        mySettingsText.setOnClickListener(this);
        TextStyleUtils.setMediumTextSize(mySettingsText);
        SpannableString content = new SpannableString("Мои настройки");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        mySettingsText.setText(content);
        // The user's edit URL is keyed by NClient.getGroup(). The link carries the URL in its tag,
        // and onClick reads it from there.
        String url = urlsByElement.get(NClient.getGroup());
        mySettingsText.setTag(url);
        mySettingsText.setEnabled(!StringUtils.isNullOrEmpty(url));
        mySettingsText.setSingleLine(true);
        mySettingsText.setEllipsize(TextUtils.TruncateAt.END);
        mySettingsText.setTextColor(colorStateList);
        elementSettingsText.setOnClickListener(this);
        TextStyleUtils.setMediumTextSize(elementSettingsText);
        elementSettingsText.setSingleLine(true);
        elementSettingsText.setEllipsize(TextUtils.TruncateAt.END);
        elementSettingsText.setTextColor(colorStateList);

        // The element settings link appears only for org or community brands, and only when there
        // is a current element. Otherwise it keeps whatever visibility the layout gave it.
        if (GroupSeeder.isAnyOrgOrComBrand()) {
            Element element = getCurrentElement();
            if (element != null) {
                url = urlsByElement.get(element);
                elementSettingsText.setTag(url);
                elementSettingsText.setEnabled(!StringUtils.isNullOrEmpty(url));

                content = new SpannableString(buildEditTitle(element));
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                elementSettingsText.setText(content);
                elementSettingsText.setVisibility(View.VISIBLE);
            }
        } else {
            elementSettingsText.setVisibility(View.GONE);
        }

        blacklistIcon.setOnClickListener(this);
        aboutIcon.setOnClickListener(this);
        accountLink.setOnClickListener(this);
        TextStyleUtils.setMediumTextSize(accountLink);
        techLink.setOnClickListener(this);
        TextStyleUtils.setMediumTextSize(techLink);
        menuIcon.setOnClickListener(this);
        techIcon.setOnClickListener(this);
        TextStyleUtils.setMediumTextSize(techIcon);
        menuRow.setVisibility(ComplaintUtils.isBlacklistPresent() ? View.VISIBLE : View.GONE);

        // Stays false unless a branded icon is actually set, so the default about icon below
        // covers every failure, including exceptions.
        boolean setterSet = false;
        if (GroupSeeder.isTestBrand()) {
            try {
                final float logoWidthDp = 24;
                final int logoWidth = TextStyleUtils.dpToPx(logoWidthDp, activity);
                Drawable drawable = null;
                // A ready-made branded icon is used as it is. Only the fallback original icon is
                // cached and scaled into a square bitmap logoWidth pixels on each side.
                int id = ResourceIds.getDrawableId(activity, "vmg_branded_application_icon");
                if (id > 0) {
                    drawable = DrawableUtils.getDrawable("@drawable;vmg_empty;vmg_branded_application_icon");
                } else {
                    id = ResourceIds.getDrawableId(activity, "branded_application_icon_original");
                    if (id > 0) {
                        Drawable original = DrawableUtils.getDrawable("@drawable;branded_application_icon_original");
                        original = DrawableUtils.cacheDrawable(original, "branded_application_icon_original");
                        Bitmap bitmap = DrawableUtils.scaleDrawableToBitmap(original, logoWidth, logoWidth);
                        if (bitmap != null) {
                            drawable = new BitmapDrawable(DrawableUtils.getResources(), bitmap);
                        }
                    } else {
                        drawable = null;
                    }
                }
                if (drawable != null) {
                    // The view width adds the existing left padding to the logo width, so the
                    // padded image is not squeezed.
                    final int imageViewPadding = aboutIcon.getPaddingLeft();
                    final int width = logoWidth + imageViewPadding;
                    aboutIcon.setImageDrawable(drawable);
                    DrawableUtils.setViewSize(aboutIcon, width, logoWidth);
                    setterSet = true;
                }
            } catch (Exception e) {

            }
        }
        if (setterSet == false) {
            aboutIcon.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_main_menu_item_about"));
        }

        // Runs before startTabAdapter exists, so the notifyDataSetChanged call inside it is
        // skipped. loadPreferences selects the saved tab again once the adapter is attached.
        loadStartTabs();
        // The base text size for every spinner row and for the whole container, taken from the
        // contacts user-name font setting.
        float defaultTextSize = FontSettingsController.getContactsUserNameSize() * 1.0f;
        // Tapping the icon or the whole row opens the spinner's drop-down, as if the spinner
        // itself had been tapped.
        View.OnClickListener listenerOpenStartTab = new View.OnClickListener() {
            public void onClick(View v) {
                if (startTabSpinner != null) {
                    startTabSpinner.performClick();
                }
            }
        };
        startTabIcon.setOnClickListener(listenerOpenStartTab);
        startTabRow.setOnClickListener(listenerOpenStartTab);

        // The list holds fragment codes, so both row methods replace the default text with the
        // readable tab title for that position. They keep a transparent background, 10dp left
        // padding and 5dp top and bottom padding.
        startTabAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, startTabNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View rc = super.getDropDownView(position, convertView, parent);
                // If the base adapter gives no view, the recycled view is returned unchanged,
                // which skips the styling.
                if (rc == null) {
                    return convertView;
                }
                TextView textView = (TextView)rc;
                rc.setBackgroundColor(Color.TRANSPARENT);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setSingleLine(true);
                int padding = TextStyleUtils.dpToPx(5, activity);
                TextStyleUtils.applyTypeface(textView, activity);
                textView.setPadding(padding * 2, padding, textView.getPaddingRight(), padding);
                TextStyleUtils.setViewTextSize(textView, defaultTextSize);
                textView.setTextColor(Color.BLACK);
                // Checks the position so that a stale position after the list changes cannot
                // throw. That row then keeps the raw code as its text.
                if (position >= 0  && position < startTabNames.size()) {
                    String tabName = startTabNames.get(position);
                    textView.setText(ContactsMainMenuActivity.tabTitle(tabName));
                }
                return rc;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View rc = super.getView(position, convertView, parent);
                if (rc == null) {
                    return convertView;
                }
                TextView textView = (TextView)rc;
                rc.setBackgroundColor(Color.TRANSPARENT);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setSingleLine(true);
                TextStyleUtils.applyTypeface(textView, activity);
                TextStyleUtils.setViewTextSize(textView, defaultTextSize);
                int padding = TextStyleUtils.dpToPx(5, activity);
                textView.setPadding(padding * 2, padding, textView.getPaddingRight(), padding);
                textView.setTextColor(Color.BLACK);
                if (position >= 0  && position < startTabNames.size()) {
                    String tabName = startTabNames.get(position);
                    textView.setText(ContactsMainMenuActivity.tabTitle(tabName));
                }
                return textView;
            }

            @Override
            public boolean isEnabled(int pos) {
                return true;
            }
        };

        startTabSpinner.setAdapter(startTabAdapter);
        // Spinners also report selections made in code, so the setSelection calls in loadStartTabs
        // and loadPreferences save the start tab too, not just taps by the user.
        startTabSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveStartTab();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Applied after the spinners are set up. The labels below then get their own smaller size
        // and black color, which override it.
        TextStyleUtils.applyTextStyle(container, ApplicationCustom.getAppContext(), defaultTextSize);

        // The home-page row shows only when a homepage exists. The checkbox always starts
        // unchecked, and loadPreferences hides the row again at its end.
        final boolean isHomePageAvailable = HomepageManager.hasHomepage();
        homePageLayout.setVisibility(isHomePageAvailable ? View.VISIBLE : View.GONE);
        homePageLayout.setEnabled(isHomePageAvailable);
        homePageCheckBox.setChecked(false);
        homePageCheckBox.setOnClickListener(this);
        // Tapping the label acts as a tap on the checkbox.
        homePageLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (homePageCheckBox != null) {
                    homePageCheckBox.performClick();
                }
            }
        });
        View.OnClickListener listenerOpenProfile = new View.OnClickListener() {
            public void onClick(View v) {
                if (profileSpinner != null) {
                    profileSpinner.performClick();
                }
            }
        };
        profileIcon.setOnClickListener(listenerOpenProfile);
        profileRow.setOnClickListener(listenerOpenProfile);
        loadServicesPlaceholder();
        // Same row styling as the start-tab adapter, but each stored code is shown through
        // HomepageManager.getTypeName.
        profileAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, profileNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View rc = super.getDropDownView(position, convertView, parent);
                if (rc == null) {
                    return convertView;
                }
                TextView textView = (TextView)rc;
                rc.setBackgroundColor(Color.TRANSPARENT);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setSingleLine(true);
                int padding = TextStyleUtils.dpToPx(5, activity);
                TextStyleUtils.applyTypeface(textView, activity);
                textView.setPadding(padding * 2, padding, textView.getPaddingRight(), padding);
                TextStyleUtils.setViewTextSize(textView, defaultTextSize);
                textView.setTextColor(Color.BLACK);
                if (position >= 0  && position < profileNames.size()) {
                    String tabName = profileNames.get(position);
                    textView.setText(HomepageManager.getTypeName(tabName));
                }
                return rc;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View rc = super.getView(position, convertView, parent);
                if (rc == null) {
                    return convertView;
                }
                TextView textView = (TextView)rc;
                rc.setBackgroundColor(Color.TRANSPARENT);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setSingleLine(true);
                TextStyleUtils.applyTypeface(textView, activity);
                TextStyleUtils.setViewTextSize(textView, defaultTextSize);
                int padding = TextStyleUtils.dpToPx(5, activity);
                textView.setPadding(padding * 2, padding, textView.getPaddingRight(), padding);
                textView.setTextColor(Color.BLACK);
                if (position >= 0  && position < profileNames.size()) {
                    String tabName = profileNames.get(position);
                    textView.setText(HomepageManager.getTypeName(tabName));
                }
                return textView;
            }

            @Override
            public boolean isEnabled(int pos) {
                return true;
            }
        };

        profileSpinner.setAdapter(profileAdapter);
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onHomePageSelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Secondary labels use 90% of the base size, for example 18 becomes 16.2.
        float smallTextSize = defaultTextSize * 0.9f;
        scrollView.setScrollbarFadingEnabled(false);
        TextStyleUtils.applyTextStyle(startTabTitle, ApplicationCustom.getAppContext(), smallTextSize);
        startTabTitle.setTextColor(Color.BLACK);
        TextStyleUtils.applyTextStyle(homePageLabel, ApplicationCustom.getAppContext(), smallTextSize);
        homePageLabel.setTextColor(Color.BLACK);
        TextStyleUtils.applyTypeface(silentModeLabel, ApplicationCustom.getAppContext());
        TextStyleUtils.setMediumTextSize(silentModeLabel);
        silentModeLabel.setTextColor(Color.BLACK);
        silentModeLabel.setText("Режим тишины:");
        TextStyleUtils.applyTextStyle(silentModeOffText, ApplicationCustom.getAppContext(), smallTextSize);
        silentModeOffText.setTextColor(Color.BLACK);
        silentModeOffText.setText("отключение всех уведомлений");
        // Tapping the label fires the checkbox's own click, so the change is saved through
        // onClick.
        silentModeLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (silentModeCheckBox != null) {
                    silentModeCheckBox.performClick();
                }
            }
        });
        // Optional in the layout. The reminder icon and spinner below are null-checked for the
        // same reason.
        if (hintText != null) {
            TextStyleUtils.setMediumTextSize(hintText);
            hintText.setTextColor(Color.BLACK);
        }
        TextStyleUtils.applyTextStyle(silentStartLabel, ApplicationCustom.getAppContext(), smallTextSize);
        silentStartLabel.setTextColor(Color.BLACK);
        TextStyleUtils.applyTextStyle(silentStartTime, ApplicationCustom.getAppContext(), smallTextSize);
        // Underlining the time text marks it as tappable. Tapping it opens a time picker through
        // onClick.
        silentStartTime.setPaintFlags(silentStartTime.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextStyleUtils.applyTextStyle(silentEndLabel, ApplicationCustom.getAppContext(), smallTextSize);
        silentEndLabel.setTextColor(Color.BLACK);
        TextStyleUtils.applyTextStyle(silentEndTime, ApplicationCustom.getAppContext(), smallTextSize);
        silentEndTime.setPaintFlags(silentEndTime.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        if (reminderTimeIcon != null) {
            reminderTimeIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (reminderTimeSpinner != null) {
                        reminderTimeSpinner.performClick();
                    }
                }
            });
        }
        // Entry 2h is hh:00 and entry 2h+1 is hh:30, giving 48 entries. For example, 09:00 is
        // index 18 and 09:30 is index 19.
        if (reminderTimeSpinner != null) {
            // Half-hour steps over the whole day
            ArrayList<String> times = new ArrayList<String>();
            for (int i = 0; i < 24; i++) {
                times.add(String.format("%02d:%02d", i, 0));
                times.add(String.format("%02d:%02d", i, 30));
            }

            // Unlike the other spinners, rows have a white background and may wrap, because the
            // drop-down clears single-line mode. The text is the literal "HH:mm" string.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, times) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View rc = super.getDropDownView(position, convertView, parent);
                    if (rc == null) {
                        return convertView;
                    }
                    TextView textView = (TextView)rc;
                    rc.setBackgroundColor(Color.WHITE);
                    textView.setEllipsize(null);
                    textView.setSingleLine(false);
                    int padding = TextStyleUtils.dpToPx(5, activity);
                    TextStyleUtils.applyTypeface(textView, activity);
                    textView.setPadding(0, padding, textView.getPaddingRight(), padding);
                    TextStyleUtils.setViewTextSize(textView, defaultTextSize);
                    return rc;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View rc = super.getView(position, convertView, parent);
                    if (rc == null) {
                        return convertView;
                    }
                    TextView textView = (TextView)rc;
                    rc.setBackgroundColor(Color.WHITE);
                    textView.setEllipsize(null);
                    TextStyleUtils.applyTypeface(textView, activity);
                    TextStyleUtils.setViewTextSize(textView, defaultTextSize);
                    return textView;
                }

                @Override
                public boolean isEnabled(int pos) {
                    return true;
                }
            };
            reminderTimeSpinner.setAdapter(adapter);
            // Every selection, including the one made in code by loadPreferences, stores the hour
            // and minute at once.
            reminderTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    saveReminderTime();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // Comes last, so that spinner selections and checkbox states land on widgets whose
        // adapters and listeners are already in place.
        loadPreferences();
    }

    /**
     * Copies stored values into the widgets and pushes the stored silent-mode state into
     * AppNotificationManager. The checkbox is null-checked because the notification manager is
     * only updated when it exists.
     */
    private void loadPreferences() {
        if (silentModeCheckBox != null) {
            silentModeCheckBox.setChecked(PrefsCache.getBoolean("App_Settings_Prefs_File", "silent_mode", false, true));
            silentModeCheckBox.setOnClickListener(this);
        }
        if (startTabNames != null && startTabSpinner != null) {
            // A saved code missing from the current list, such as the start page when none is
            // available, falls back to the first entry.
            String tab = ContactsMainMenuActivity.resolveStartTab(PrefsCache.getString2("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", "contacts_fragment_code", true));
            int index = startTabNames.indexOf(tab);
            if (index < 0) {
                index = 0;
            }
            startTabSpinner.setSelection(index);
        }
        // A stored start time is read as a millisecond string. toMillis(23, 0), today at 23:00, is
        // the default given to parseMillisOr. The end time works the same way with 08:00.
        String time = PrefsCache.getString2("App_Settings_Prefs_File", "silent_mode_start", "", true);
        long calendarTimeValue = toMillis(23, 0);
        SessionManager.passThroughTime(calendarTimeValue);
        silentStartMillis = StringUtils.parseMillisOr(time, calendarTimeValue);
        SessionManager.passThroughLong(silentStartMillis);
        time = PrefsCache.getString2("App_Settings_Prefs_File", "silent_mode_end", "", true);
        calendarTimeValue = toMillis(8, 0);
        SessionManager.passThroughTime(calendarTimeValue);
        silentEndMillis = StringUtils.parseMillisOr(time, calendarTimeValue);
        SessionManager.passThroughLong(silentEndMillis);
        // Only hour and minute are shown, so a value stored on an earlier day still shows its time
        // of day, for example "23:00".
        if (silentStartTime != null) {
            silentStartTime.setText(formatTime(silentStartMillis));
        }
        if (silentEndTime != null) {
            silentEndTime.setText(formatTime(silentEndMillis));
        }
        if (silentStartTime != null) {
            silentStartTime.setOnClickListener(this);
        }
        if (silentEndTime != null) {
            silentEndTime.setOnClickListener(this);
        }
        // Tells the notification manager the stored state and hours even if the user changes
        // nothing.
        if (silentModeCheckBox != null) {
            AppNotificationManager.getInstance().setSilentMode(silentModeCheckBox.isChecked(), silentStartMillis, silentEndMillis);
        }
        if (reminderTimeSpinner != null) {
            // The default is 09:00 when nothing is stored. The selection is tried only for a
            // non-negative index, and any exception from setSelection is ignored.
            int h = PrefsCache.getInt("App_Settings_Prefs_File", "reminder_start_hour", 9, true);
            int m = PrefsCache.getInt("App_Settings_Prefs_File", "reminder_start_minute", 0, true);
            int idx = ReminderDialogs.timeToIndexRoundUp(h, m);
            if (idx >= 0) {
                try {
                    reminderTimeSpinner.setSelection(idx);
                } catch (Exception e) {}
            }
        }
        // Hides the home-page row whatever hasHomepage reported in initViews.
        if (homePageLayout != null) {
            homePageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Re-reads both URLs from urlsByElement and updates each link's tag and enabled state. The
     * element link is updated only while it is visible, so it stays hidden for brands that have no
     * element settings.
     */
    private void updateEditLinks() {
        String url = null;
        try {
            url = urlsByElement.get(NClient.getGroup());
        } catch (Exception e) {
        }
        Element element = getCurrentElement();
        String elementUrl = null;
        try {
            elementUrl = urlsByElement.get(element);
        } catch (Exception e) {
        }
        if (mySettingsText != null) {
            mySettingsText.setTag(url);
            mySettingsText.setEnabled(!StringUtils.isNullOrEmpty(url));
        }
        if (elementSettingsText != null && elementSettingsText.getVisibility() == View.VISIBLE){
            elementSettingsText.setTag(elementUrl);
            elementSettingsText.setEnabled(!StringUtils.isNullOrEmpty(elementUrl));
            SpannableString content = new SpannableString(buildEditTitle(element));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            elementSettingsText.setText(content);
        }
    }

    /**
     * Builds the list of start-tab codes: the start page only when it is available, then contacts,
     * message history, forums and services, so four or five entries.
     */
    private void loadStartTabs() {
        ArrayList<String> list = new ArrayList<>();
        if (ContactsMainMenuActivity.isStartPageAvailable()) {
            list.add("startpage_fragment_code");
        }
        list.add("contacts_fragment_code");
        list.add("messages_history_fragment_code");
        list.add("forums_fragment_code");
        list.add("services_fragment_code");
        startTabNames.clear();
        startTabNames.addAll(list);
        if (startTabAdapter != null) {
            startTabAdapter.notifyDataSetChanged();
        }

        // When the saved code is not in the list, the first entry is selected and saved at once,
        // so the stored value always names a tab the user can see.
        boolean changed = false;
        String saved = ContactsMainMenuActivity.resolveStartTab(PrefsCache.getString2("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", "contacts_fragment_code", true));
        int index = startTabNames.indexOf(saved);
        if (index < 0) {
            index = 0;
            changed = true;
        }
        startTabSpinner.setSelection(index);
        if (changed) {
            saveStartTab();
        }
    }

    private void loadServicesPlaceholder() {
    }

    /**
     * Writes silent mode, start tab and reminder time from the widgets' current state.
     */
    private void saveAll() {
        saveSilentMode();
        onSettingsChanged();
        saveStartTab();
        saveReminderTime();
        onHomePageSelected();
    }

    private void onSettingsChanged() {
    }

    private void onHomePageSelected() {
    }

    /**
     * Stores the checkbox state and both times, each as a decimal string of epoch millis, then
     * applies them to AppNotificationManager so the change takes effect without a restart.
     */
    private void saveSilentMode() {
        if (silentModeCheckBox != null) {
            PrefsCache.putBoolean("App_Settings_Prefs_File", "silent_mode", silentModeCheckBox.isChecked(), true);
            long value = silentStartMillis;
            SessionManager.passThroughTime(value);
            PrefsCache.putString("App_Settings_Prefs_File", "silent_mode_start", String.valueOf(value), true);
            value = silentEndMillis;
            SessionManager.passThroughTime(value);
            PrefsCache.putString("App_Settings_Prefs_File", "silent_mode_end", String.valueOf(value), true);
            AppNotificationManager.getInstance().setSilentMode(silentModeCheckBox.isChecked(), silentStartMillis, silentEndMillis);
        }
    }

    /**
     * Saves "contacts_fragment_code" when nothing valid is selected. For example, with five
     * entries an index of -1 or 5 falls back to contacts.
     */
    private void saveStartTab() {
        if (startTabSpinner != null && startTabNames != null) {
            String tab = "contacts_fragment_code";
            int index = startTabSpinner.getSelectedItemPosition();
            if (index >= 0 && index <= startTabNames.size() - 1) {
                tab = startTabNames.get(index);
            }
            PrefsCache.putString("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", tab, true);
        }
    }

    /**
     * The picked index is turned back into an hour and minute by ReminderDialogs.indexToTime.
     * Nothing is written unless the result is a real time of day.
     */
    private void saveReminderTime() {
        if (reminderTimeSpinner != null) {
            int idx = reminderTimeSpinner.getSelectedItemPosition();
            Point p = ReminderDialogs.indexToTime(idx);
            if (p != null && p.x >= 0 && p.x < 24 && p.y >= 0 && p.y < 60) {
                PrefsCache.putInt("App_Settings_Prefs_File", "reminder_start_hour", p.x, true);
                PrefsCache.putInt("App_Settings_Prefs_File", "reminder_start_minute", p.y, true);
            }
        }
    }

    /**
     * Called when the stored complaint object changes, to show or hide the blacklist row.
     */
    private void updateMenuVisibility() {
        if (menuRow != null) {
            menuRow.setVisibility(ComplaintUtils.isBlacklistPresent() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts at most one fetch at a time. A call made while a fetch is running is dropped, not
     * queued. Errors while starting the task are logged and do not reach the caller.
     */
    private void fetchEditLinks() {
        try {
            if (editLinksTask != null) {
                return;
            }
            Element current = NClient.getGroup();
            Element element = getCurrentElement();
            editLinksTask = new EditLinksTask(current, element);
            editLinksTask.execute();
        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logErrorWithThrowable("ASRC", "checkEditLinks except", e);
        }
    }

    /**
     * Builds the element link's title. A current element with a title and a non-company name gives
     * "Настройки" plus that name. Otherwise a brand-specific suffix is added, or nothing for other
     * brands.
     */
    private String buildEditTitle(Element element) {
        StringBuilder rc = new StringBuilder("Настройки");
        boolean elementAdded = false;
        if (element != null && !StringUtils.isNullOrEmpty(element.getTitle())) {
            OrgNameFormatter.NameResult encoded = OrgNameFormatter.getNameResult(element);
            if (!encoded.company) {
                rc.append(" ");
                rc.append(encoded.name);
                elementAdded = true;
            }
        }
        // Without an element name, the kind of the brand is named instead
        if (elementAdded == false) {
            if (GroupSeeder.isRvsOneOrg() || GroupSeeder.isOuterOrgBrand()) {
                rc.append(" организации");
            } else if (GroupSeeder.isComBrand() || GroupSeeder.isOuterComBrand()) {
                rc.append(" сообщества");
            }
        }
        return rc.toString();
    }

    /**
     * Takes messages forwarded from the host. It returns true only for code 167, the edit-link
     * result from EditLinksTask. Every other code, handled or not, returns false.
     */
    public boolean handleMessage(Message msg) {

        int msgWhat = msg.what;
        switch (msgWhat) {

            // Refreshes the edit links whenever this code arrives, whether or not the object
            // contains the homepage element.
            case 3: {
                Object object = msg.obj;
                if (object != null) {
                    Element page = HomepageManager.getPage();
                    if (Element.containsValue(object, page)) {
                        loadServicesPlaceholder();
                    }
                }
                updateEditLinks();
                break;
            }

            // Replaces the whole static map with the new result, so links for elements outside
            // this fetch are dropped. Clearing editLinksTask here lets fetchEditLinks start a new
            // fetch later.
            case 167: {
                HashMap<Element, String> result = (HashMap<Element, String>)msg.obj;
                if (result != null) {
                    urlsByElement = result;
                    updateEditLinks();
                    editLinksTask = null;
                }
                return true;
            }

            // Reacts only when the stored object is the complaint storage entry, the same one that
            // isBlacklistPresent checks.
            case 66: {
                Object object = msg.obj;
                if (object != null && object instanceof StoredObject) {
                    StoredObject info = (StoredObject)object;
                    if (info.getType() == ComplaintUtils.getStorageId()) {
                        updateMenuVisibility();
                    }
                }
                break;
            }

            default:
                return false;
        }

        return false;
    }

    /**
     * A null intent counts as handled. Otherwise the result counts only for request code 10 with
     * RESULT_OK and a chosen item of "base_activity_app_settings", which becomes "app_settings"
     * once the prefix is removed.
     */
    public boolean handleActivityResult(int requested, int resultCode, Intent data) {
        if (data == null) {
            return true;
        }
        boolean received = false;
        if (requested == 10) {
            if (resultCode == Activity.RESULT_OK) {
                String activityName = BundleUtils.getString(data, "chosen_item_fragment", "");
                if (activityName.startsWith("base_activity_")) {
                    activityName = activityName.replace("base_activity_", "");
                    if (activityName.equals("app_settings")) {
                        received = true;
                    }
                }
            }
        }
        return received;
    }

    /**
     * Each case either performs its action directly or prepares an intent and a log tag. A
     * prepared intent is opened once, after the switch.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        String tag = null;
        switch (view.getId()) {

            case R.id.appSettingsAboutImg:
            case R.id.appSettingsAboutText:
                openAbout();
                break;

            // The blacklist screen opens only while the blacklist is present. Otherwise the click
            // does nothing.
            case R.id.appSettingsBlackListImg:
            case R.id.appSettingsBlackListText:
                if (ComplaintUtils.isBlacklistPresent()) {
                    intent = new Intent(activity, BlacklistActivity.class);
                    tag = "appsettings:BLACKLIST";
                }
                break;

            case R.id.appSettingsTechImg:
            case R.id.appSettingsTechText:
                openTech();
                break;

            case R.id.appSettingsMyInformationCaption:
            case R.id.appSettingsAppElementSettingsLinkCaption: {
                // The user link and the element link share one path. The view id chooses the
                // TextView whose tag holds the URL and the element whose ids go into the intent.
                boolean useUserThings = view.getId() == R.id.appSettingsMyInformationCaption;
                TextView link = useUserThings ? mySettingsText : elementSettingsText;
                if (link == null) {
                    break;
                }
                String editUrl = EditSettingsUtils.getHideLeftSideUrl((String)link.getTag());
                Element element = useUserThings ? NClient.getGroup() : getCurrentElement();
                if (!StringUtils.isNullOrEmpty(editUrl)) {
                    intent = new Intent(activity, WebAppUrlActivity.class);
                    BundleUtils.putString(intent, "web_app_title_param", "Настройки");
                    BundleUtils.putString(intent, "web_app_start_url_param", editUrl);
                    BundleUtils.putString(intent, "web_app_tag_for_log_param", "WEBEDITSETTINGS");
                    BundleUtils.putString(intent, "web_app_own_urls_param", "");
                    BundleUtils.putBoolean(intent, "web_app_need_token_param", false);
                    BundleUtils.putBoolean(intent, "web_app_show_error_as_dialog_param", false);
                    BundleUtils.putString(intent, "web_app_back_is_arrow_param", "true");
                    if (element != null) {
                        // The element is identified as "type:id", so type 2 and id 15 give "2:15".
                        BundleUtils.putString(intent, "web_app_element_ids_param", String.format("%d:%d", element.getType(), element.getId()));
                        BundleUtils.putBoolean(intent, "web_app_element_captions_like_in_activity", true);
                        BundleUtils.putBoolean(intent, "web_app_element_status_like_in_activity", true);
                    }
                    tag = "asrc:edit_settings";
                } else {
                    AppLogger.logWarning("ASRC", String.format("click on %s - no url!", useUserThings ? "userSettings" : "elementSettings"));
                    if (BaseActivity.isActivityValid(activity)) {
                        Toast.makeText(activity, "Нет ссылки на редактирование настроек", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }

            case R.id.appSettingsAccountImg:
            case R.id.appSettingsAccountText:
                openAccount();
                break;

            case R.id.appSettingSilentModeCheckBox:
                saveSilentMode();
                break;

            // Opens a 24-hour picker set to the current start time. The flag set just before it
            // sends the answer to the start value in onTimeSet.
            case R.id.appSettingsSilentModeStart:
                editingSilentStart = true;
                TimeOfDay time = toTimeOfDay(silentStartMillis);
                TimePickerDialog timeListener = new TimePickerDialog(activity, android.R.style.Theme_Holo_Light_Panel, this, time.hour, time.minute, true);
                timeListener.show();
                break;

            case R.id.appSettingsSilentModeEnd:
                editingSilentStart = false;
                time = toTimeOfDay(silentEndMillis);
                timeListener = new TimePickerDialog(activity, android.R.style.Theme_Holo_Light_Panel, this, time.hour, time.minute, true);
                timeListener.show();
                break;

            case R.id.appSettingsHomePageCheckBox:
                onHomePageSelected();
                break;

        }
        if (intent != null) {
            BaseActivity.openActivityWithTag(activity, intent, tag);
        }
    }

    /**
     * Stores the picked time as today's date at that hour and minute, updates the matching label
     * and saves at once. For example, 22:15 shows "22:15" and is stored as millis.
     */
    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        TextView tv;
        long delta;
        if (editingSilentStart) {
            silentStartMillis = toMillis(hour, minute);
            delta = silentStartMillis;
            tv = silentStartTime;
        } else {
            silentEndMillis = toMillis(hour, minute);
            delta = silentEndMillis;
            tv = silentEndTime;
        }
        tv.setText(formatTime(delta));
        saveSilentMode();
    }

    /**
     * Maps the enabled state to the menu text color and the disabled state to gray #808080. The
     * first state entry that matches wins.
     */
    private ColorStateList createTextColors() {
        int colorEnabled = DrawableUtils.getColor(null, R.color.colorMainMenuItemText);
        int colorDisabled = Color.parseColor("#808080");
        return new ColorStateList(
            new int[][] { {android.R.attr.state_enabled }, {-android.R.attr.state_enabled } },
            new int[] { colorEnabled, colorDisabled }
        );
    }

    /**
     * The element whose settings the second link edits. A null value hides that link path in
     * initViews and skips the element ids in onClick.
     */
    private Element getCurrentElement() {
        return ActiveUser.getCurrentUser();
    }

    /**
     * Reads the hour and minute in the device's default time zone, the same zone toMillis and
     * formatTime use, so values go back and forth unchanged.
     */
    public static TimeOfDay toTimeOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        TimeOfDay rc = new TimeOfDay();
        rc.hour = calendar.get(Calendar.HOUR_OF_DAY);
        rc.minute = calendar.get(Calendar.MINUTE);
        return rc;
    }

    /**
     * Keeps today's date and sets the given hour and minute with seconds and millis at zero. For
     * example, (8, 0) gives today 08:00:00.000 local time.
     */
    public static long toMillis(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Formats as two-digit 24-hour "HH:mm" in the default time zone. For example, 8:05 in the
     * evening gives "20:05".
     */
    public static String formatTime(long millis) {
        Date date = new Date(millis);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(date);
    }

    /**
     * Must be called once, before any other instance method that touches widgets. After storing
     * the views it runs initViews, which styles everything and loads the saved values.
     */
    public void bind(LinearLayout container,
                     TextView mySettingsText,
                     TextView elementSettingsText,
                     Spinner startTabSpinner,
                     TextView startTabTitle,
                     LinearLayout homePageLayout,
                     CheckBox homePageCheckBox,
                     TextView homePageLabel,
                     CheckBox silentModeCheckBox,
                     TextView silentModeLabel,
                     TextView silentModeOffText,
                     TextView silentStartLabel,
                     TextView silentStartTime,
                     TextView silentEndLabel,
                     TextView silentEndTime,
                     TextView hintText,
                     Spinner reminderTimeSpinner,
                     ImageView reminderTimeIcon,
                     LinearLayout silentModeRow,
                     LinearLayout silentEndRow,
                     ImageView blacklistIcon,
                     ImageView accountIcon,
                     ImageView aboutIcon,
                     TextView accountLink,
                     TextView aboutLink,
                     TextView techLink,
                     ImageView startTabIcon,
                     LinearLayout startTabRow,
                     CheckBox canWriteOutside,
                     TextView canWriteOutsideLink,
                     ScrollView scrollView,
                     Spinner profileSpinner,
                     ImageView profileIcon,
                     LinearLayout profileRow,
                     LinearLayout menuRow,
                     ImageView menuIcon,
                     TextView techIcon) {
        this.container = container;
        this.mySettingsText = mySettingsText;
        this.elementSettingsText = elementSettingsText;
        this.startTabSpinner = startTabSpinner;
        this.startTabTitle = startTabTitle;
        this.homePageLayout = homePageLayout;
        this.homePageCheckBox = homePageCheckBox;
        this.homePageLabel = homePageLabel;
        this.silentModeCheckBox = silentModeCheckBox;
        this.silentModeLabel = silentModeLabel;
        this.silentModeOffText = silentModeOffText;
        this.silentStartLabel = silentStartLabel;
        this.silentStartTime = silentStartTime;
        this.silentEndLabel = silentEndLabel;
        this.silentEndTime = silentEndTime;
        this.hintText = hintText;
        this.reminderTimeSpinner = reminderTimeSpinner;
        this.reminderTimeIcon = reminderTimeIcon;
        this.silentModeRow = silentModeRow;
        this.silentEndRow = silentEndRow;
        this.blacklistIcon = blacklistIcon;
        this.accountIcon = accountIcon;
        this.aboutIcon = aboutIcon;
        this.accountLink = accountLink;
        this.aboutLink = aboutLink;
        this.techLink = techLink;
        this.startTabIcon = startTabIcon;
        this.startTabRow = startTabRow;
        this.scrollView = scrollView;
        this.profileSpinner = profileSpinner;
        this.profileIcon = profileIcon;
        this.profileRow = profileRow;
        this.menuRow = menuRow;
        this.menuIcon = menuIcon;
        this.techIcon = techIcon;
        initViews();
    }

    /**
     * The host should call this before leaving the screen so that every current value is written
     * back in one pass.
     */
    public void onBeforeBack() {
        saveAll();
    }

    /**
     * Starts a fetch of both edit URLs. The links update when handleMessage receives the result
     * under code 167.
     */
    public void onVisibilityChanged() {
        fetchEditLinks();
    }

    public void openAbout() {
        if (aboutListener != null) {
            aboutListener.onAboutClick();
        }
    }

    public void openTech() {
        if (techListener != null) {
            techListener.onTechClick();
        }
    }

    public void openAccount() {
        if (accountListener != null) {
            accountListener.onAccountClick();
        }
    }
}
