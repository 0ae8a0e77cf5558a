/*
 * Drives a settings form that edits a home page element and sends it to the server. bindViews
 * stores the widgets and runs setupViews, which styles them and wires their handlers; it must run
 * before any other public method. The form state lives in the widgets plus a few shared fields:
 * textColor, backgroundDrawable, previewDrawable and loadedKey. BackgroundLoadTask reads those
 * fields to pick the scroll view's background. A save runs validateForm, then collectParams, then
 * a confirmation dialog, then SaveHomepageTask, which uploads any picked image before posting the
 * fields as multipart form data.
 */
package ru.talvovan.app_288000059642.marks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.HomePage;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.CameraUtils;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.ColorPicker;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.ImageCache;
import ru.talvovan.app_288000059642.utils.ImagePickResult;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.ResourceIds;
import ru.talvovan.app_288000059642.utils.ScreenUtils;
import ru.talvovan.app_288000059642.utils.ScrollUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class HomepageEditController {
    /**
     * Tag for this class's log calls; some calls in SaveHomepageTask pass the same text as a
     * literal instead of this constant.
     */
    public static final String LOG_TAG = "EditAdmSPContr";
    /**
     * Request code that the attach popup passes to requestPermissions for storage reading, and
     * that onRequestPermissionsResult matches; the two uses must stay equal.
     */
    public static final int PERMISSION_ANDROID_CONTACTS_CODE = 21;
    /**
     * Shared starting colour for labels and the reset target for the edit fields; textColor is
     * initialised from it, so changing it changes both the first paint and the initial saved
     * colour.
     */
    public static int defaultTextColor = Color.parseColor("#000000");
    /**
     * Source value that resultToSource returns for request code 12; onActivityResult turns
     * multi-select on when collecting URIs for this source.
     */
    final int PICKER_ATTACH_GALLERY = 2;
    private BaseActivity activity;
    private ScrollView scrollView = null;
    private ImageView logoImage = null;
    private TextView titleText = null;
    private EditText nameEdit = null;
    private TextView subtitleText = null;
    private EditText urlEdit = null;
    private CheckBox showTitleCheck = null;
    private CheckBox showLogoCheck = null;
    private CheckBox customServiceCheck = null;
    private LinearLayout serviceLayout = null;
    private TextView serviceText = null;
    private RadioButton homeRadio = null;
    private RadioButton customUrlRadio = null;
    private LinearLayout customUrlLayout = null;
    private TextView customUrlText = null;
    private EditText customUrlEdit = null;
    private RadioButton serviceRadio = null;
    private LinearLayout serviceSectionLayout = null;
    private TextView serviceSpinnerText = null;
    private Spinner serviceSpinner = null;
    private ImageView serviceDropImage = null;
    private TextView startPageText = null;
    private Spinner startPageSpinner = null;
    private ImageView startPageDropImage = null;
    TextView startPageLabel = null;
    LinearLayout attachButtonLayout = null;
    TextView attachButtonText = null;
    LinearLayout backgroundLayout = null;
    ImageView backgroundClearButton = null;
    private LinearLayout colorPickerLayout = null;
    private TextView colorPickerText = null;
    private TextView colorValueText = null;
    private LinearLayout urlsLayout = null;
    private LinearLayout addUrlLayout = null;
    private LinearLayout addUrlButtonLayout = null;
    private TextView addUrlButtonText = null;
    /**
     * Set at the end of a full resetForm pass; once true, resetForm returns at once, so the form
     * is reset at most once per controller.
     */
    private boolean saving = false;
    /**
     * Key used both to look up a cached background bitmap in BackgroundLoadTask and to match the
     * String carried by message 86 in handleMessage.
     */
    private String loadedKey = null;
    /**
     * Colour chosen in the picker; applyTextColor paints the labels with it and collectParams
     * sends its RGB part as text_color.
     */
    private int textColor = defaultTextColor;
    /**
     * Backing list of the service spinner's adapter; it is always refilled in place with clear and
     * addAll, so the adapter keeps wrapping the same list object.
     */
    private ArrayList<Element> services = new ArrayList<Element>();
    private ArrayList<String> startPageNames = new ArrayList<String>();
    /**
     * Kept so reloadServices can call notifyDataSetChanged after refilling services.
     */
    private ArrayAdapter servicesAdapter = null;
    /**
     * Image the user picked; collectParams puts it into the save params, and while it is set
     * message 86 does not reload the background.
     */
    private BitmapDrawable backgroundDrawable = null;
    /**
     * Last drawable BackgroundLoadTask applied; the task reuses it when it is set, so callers
     * clear it before loadBackground whenever the background must be resolved again.
     */
    private Drawable previewDrawable = null;
    /**
     * While true, the radio, checkbox and drop-image click handlers return early; resetForm holds
     * it true while it changes widget states.
     */
    private boolean busy = false;
    /**
     * True for the length of a send; SaveHomepageTask sets and clears it, and saveSettings refuses
     * to start a second save while it is set.
     */
    private boolean saveInProgress = false;
    /**
     * Height of a link row's caption field, -1 until the first row is measured; later rows reuse
     * it, so only the first row is measured.
     */
    private int urlRowHeight = -1;

    /**
     * Checks three rules in order and stops at the first failure, showing a toast and scrolling to
     * the view at fault. A custom URL home needs a non-empty URL, a service home needs a spinner
     * position inside services, and each link row must have both fields filled or both empty.
     * collectParams relies on the second rule before it indexes services, so validation must come
     * first.
     */
    private boolean validateForm() {
        final Runnable r;
        // The check applies only when the custom-home checkbox and the URL radio are both on; the
        // toast goes through BaseActivity.runOnActivity and false is returned without waiting for
        // it.
        if (this.customServiceCheck != null && this.customServiceCheck.isChecked() && (this.customUrlRadio != null) && this.customUrlRadio.isChecked() && (this.customUrlEdit != null) && StringUtils.isEmpty(this.customUrlEdit.getText().toString())) {
            r = new Runnable() {
                public void run() {
                    Toast.makeText(HomepageEditController.this.activity, "Введите URL домашней страницы", Toast.LENGTH_LONG).show();
                    ScrollUtils.scrollToView(HomepageEditController.this.scrollView, HomepageEditController.this.customUrlRadio);
                }
            };
            BaseActivity.runOnActivity(this.activity, r);
            return false;
        }

        int index;
        // Example: with 3 services, positions 0 to 2 pass and -1 fails; with an empty list the
        // upper bound is -1, so even position 0 fails. index is assigned only when the earlier
        // checks in the chain hold.
        if (this.customServiceCheck != null && this.customServiceCheck.isChecked() && (this.serviceRadio != null) && this.serviceRadio.isChecked() && (this.serviceSpinner != null) && ((index = this.serviceSpinner.getSelectedItemPosition()) < 0 || index > services.size() - 1)) {
            r = new Runnable() {
                public void run() {
                    Toast.makeText(HomepageEditController.this.activity, "Выберите стартовый сервис", Toast.LENGTH_LONG).show();
                    ScrollUtils.scrollToView(HomepageEditController.this.scrollView, HomepageEditController.this.serviceRadio);
                }
            };
            BaseActivity.runOnActivity(this.activity, r);
            return false;
        }

        // Without a links container there are no rows to check, so the form counts as valid.
        if (this.urlsLayout == null) {
            return true;
        }
        for (int i = 0; i < this.urlsLayout.getChildCount(); ++i) {
            View vrow = this.urlsLayout.getChildAt(i);
            if (vrow == null) continue;
            boolean captionEmpty = false;
            final EditText actionCaptionEdit = vrow.findViewById(R.id.startpageEditUrlUrlCaptionEdit);
            if (actionCaptionEdit != null) {
                captionEmpty = StringUtils.isEmpty(actionCaptionEdit.getText().toString());
            }
            boolean actionEmpty = false;
            final EditText actionUrlEdit = vrow.findViewById(R.id.startpageEditUrlUrlValueEdit);
            if (actionUrlEdit != null) {
                actionEmpty = StringUtils.isEmpty(actionUrlEdit.getText().toString());
            }
            // Rows with both fields empty or both filled pass; only a half-filled row fails. Empty
            // rows are later dropped by collectParams.
            if (captionEmpty == actionEmpty) continue;
            String errorMessage = "";
            EditText focusEdit = null;
            // Exactly one field is empty at this point, so the message names that field; the
            // scroll target is the whole row rather than the field.
            if (captionEmpty) {
                errorMessage = "Введите название ссылки";
                focusEdit = actionCaptionEdit;
            } else if (actionEmpty) {
                errorMessage = "Введите значение ссылки";
                focusEdit = actionUrlEdit;
            }
            // Copied into finals so the Runnable can use the row and the message after this loop
            // iteration has ended.
            final View row = vrow;
            final String text = errorMessage;
            r = new Runnable() {
                public void run() {
                    Toast.makeText(HomepageEditController.this.activity, text, Toast.LENGTH_LONG).show();
                    ScrollUtils.scrollToView(HomepageEditController.this.scrollView, row);
                }
            };
            BaseActivity.runOnActivity(this.activity, r);
            return false;
        }
        return true;
    }

    /**
     * The form as the fields of the home page element (HomePage): texts, availability, the own
     * home page (home_type standard, url or app, and home), the start tab, the text colour, the
     * picked background and the filled link rows as a JSON list.
     */
    private HashMap<String, Object> collectParams() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // title is read from urlEdit and description from nameEdit; the two availability
        // checkboxes go as the strings "1" or "0".
        params.put("title", (this.urlEdit != null) ? this.urlEdit.getText().toString() : "");
        params.put("description", (this.nameEdit != null) ? this.nameEdit.getText().toString() : "");
        params.put("is_available_for_android", (this.showTitleCheck != null) && this.showTitleCheck.isChecked() ? "1" : "0");
        params.put("is_available_for_ios", (this.showLogoCheck != null) && this.showLogoCheck.isChecked() ? "1" : "0");
        // Both values stay empty when the custom-home checkbox is off. When it is on, standard is
        // the fallback, url carries the typed URL, and app carries the selected service's
        // getTalvovanId value.
        String homeType = "";
        String home = "";
        if (isCustomServiceChecked()) {
            homeType = "standard";
            if ((this.customUrlRadio != null) && this.customUrlRadio.isChecked()) {
                homeType = "url";
                home = this.customUrlEdit.getText().toString();
            } else if ((this.serviceRadio != null) && this.serviceRadio.isChecked() && (this.serviceSpinner != null)) {
                homeType = "app";
                // Valid only because validateForm has already confirmed that the selected position
                // lies inside services.
                home = this.services.get(this.serviceSpinner.getSelectedItemPosition()).getTalvovanId();
            }
        }
        params.put("home_type", homeType);
        params.put("home", home);
        if (this.startPageSpinner != null) {
            // The start tab is sent as its spinner index in text, for example "2" for the third
            // name in startPageNames.
            params.put("start", String.valueOf(this.startPageSpinner.getSelectedItemPosition()));
        }
        // Masking drops the alpha byte and formats six uppercase hex digits: 0xFF336699 becomes
        // "#336699", and opaque black becomes "#000000".
        params.put("text_color", String.format("#%06X", this.textColor & 0xFFFFFF));
        if (this.backgroundDrawable != null) {
            // Stored as the drawable itself, not as text; SaveHomepageTask uploads it and sends
            // the returned file URL under this name instead.
            params.put("userBackgroundImage", this.backgroundDrawable);
        }
        JSONArray urls = new JSONArray();
        for (int i = 0; (this.urlsLayout != null) && (i < this.urlsLayout.getChildCount()); ++i) {
            View vrow = this.urlsLayout.getChildAt(i);
            EditText captionEdit = vrow.findViewById(R.id.startpageEditUrlUrlCaptionEdit);
            EditText urlValueEdit = vrow.findViewById(R.id.startpageEditUrlUrlValueEdit);
            String caption = (captionEdit != null) ? captionEdit.getText().toString() : "";
            String value = (urlValueEdit != null) ? urlValueEdit.getText().toString() : "";
            // empty rows are left out, as validateForm lets them pass
            if (!StringUtils.isEmpty(caption) && !StringUtils.isEmpty(value)) {
                try {
                    urls.put(new JSONObject().put("caption", caption).put("url", value));
                } catch (JSONException ex) {
                    AppLogger.logException(ex);
                }
            }
        }
        // Sent as a JSON text such as [{"caption":"A","url":"B"}]; with no filled rows it is an
        // empty JSON array.
        params.put("urls", urls.toString());
        return params;
    }

    /**
     * Collects the apps linked to the element returned by Catalog.findElementByKey, and only for the test
     * brand. Otherwise the list is empty, which keeps serviceRadio hidden and makes every spinner
     * position fail validation. The order follows a HashSet and is not stable.
     */
    private ArrayList<Element> loadServices() {
        ArrayList<Element> result = new ArrayList<Element>();
        if (GroupSeeder.isTestBrand()) {
            Element topMenu = Catalog.findElementByKey("");
            if (topMenu != null && Element.appLinks != null) {
                HashSet<Element> elemSet = Element.appLinks.get(topMenu);
                if (elemSet != null) {
                    result.addAll(elemSet);
                }
            }
        }
        return result;
    }

    /**
     * Null-safe checkbox read shared by collectParams, the start-page adapter's isEnabled and
     * updateServiceVisibility.
     */
    private boolean isCustomServiceChecked() {
        if (this.customServiceCheck != null) {
            return this.customServiceCheck.isChecked();
        }
        return false;
    }

    /**
     * Runs once from bindViews after all fields are stored. It sets the starting check and
     * visibility states, fills services and the five start-page names, builds both spinner
     * adapters, and attaches handlers for the attach popup, the background clear button, the
     * colour picker and adding link rows. startPageNames is appended to rather than cleared, so
     * each call adds the five names again.
     */
    private void setupViews() {
        if (this.scrollView != null) {
            this.scrollView.setScrollbarFadingEnabled(false);
        }
        if (this.logoImage != null) {
            // The logo target is 150 dp converted to pixels; the branded branch below may shrink
            // it to the source image's own size.
            int size = TextStyleUtils.dpToPx(150.0f, this.activity);
            Drawable imgDrawable = null;
            boolean success = false;

            // Only the test brand tries branded icons: the vmg_branded_application_icon resource
            // first, otherwise branded_application_icon_original scaled to a square.
            if (GroupSeeder.isTestBrand()) {
                try {
                    if (ResourceIds.getDrawableId(this.activity, "vmg_branded_application_icon") > 0) {
                        imgDrawable = DrawableUtils.getDrawable("@drawable;vmg_empty;vmg_branded_application_icon");
                    }
                    else if (ResourceIds.getDrawableId(this.activity, "branded_application_icon_original") > 0) {
                        Drawable drwFile = DrawableUtils.getDrawable("@drawable;branded_application_icon_original");
                        Bitmap bitmap = DrawableUtils.toBitmap(drwFile, "branded_application_icon_original", false);
                        if (bitmap != null) {
                            // a source image smaller than the default size keeps its own size
                            int scaledSize = size;
                            // Example with a 150 px target: a 100x80 source is smaller on both
                            // sides, so it becomes 100x100 and size drops to 100; a 200x80 source
                            // is scaled to 150x150. FIT_XY below stretches the image to that
                            // square.
                            if ((bitmap.getWidth() < size) && (bitmap.getHeight() < size)) {
                                scaledSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
                            }
                            Bitmap newBmp = DrawableUtils.scaleBitmap(bitmap, scaledSize, scaledSize);
                            if (newBmp != null) {
                                imgDrawable = new BitmapDrawable(DrawableUtils.getResources(), newBmp);
                                size = scaledSize;
                            }
                        }
                    }

                    if (imgDrawable != null)
                    {
                        this.logoImage.setImageDrawable(imgDrawable);
                        success = true;
                    }
                } catch (Exception ex) {
                    // falls back to the default icon below
                }
            }
            TextStyleUtils.setImageSize(this.logoImage, size, size);
            // A missing resource, a null bitmap or any exception leaves success false, so the
            // default about icon is shown at the computed size.
            if (!success) {
                this.logoImage.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_empty;vmg_main_menu_item_about"));
            }
            this.logoImage.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        // Radio clicks only re-evaluate which of the URL and service sections is visible.
        OnClickListener radioListener = new OnClickListener() {
            public void onClick(View v) {
                if (HomepageEditController.this.busy) {
                    return;
                }
                if (v == null) {
                    return;
                }
                HomepageEditController.this.updateRadioVisibility();
            }
        };
        // Checkbox clicks show or hide the service area and may move the start page off position
        // 0.
        final OnClickListener checkListener = new OnClickListener() {
            public void onClick(View v) {
                if (HomepageEditController.this.busy) {
                    return;
                }
                if (v == null) {
                    return;
                }
                HomepageEditController.this.updateServiceVisibility();
            }
        };
        if (this.titleText != null) {
            TextStyleUtils.applyTypefaceAndSize(this.titleText, this.activity);
            this.titleText.setTextColor(defaultTextColor);
        }
        if (this.nameEdit != null) {
            TextStyleUtils.applyTypefaceAndSize(this.nameEdit, this.activity);
            this.nameEdit.setBackground(null);
        }
        if (this.subtitleText != null) {
            TextStyleUtils.applyTypefaceAndSize(this.subtitleText, this.activity);
            this.subtitleText.setTextColor(defaultTextColor);
        }
        if (this.urlEdit != null) {
            TextStyleUtils.applyTypefaceAndSize(this.urlEdit, this.activity);
            this.urlEdit.setBackground(null);
        }

        // All three checkboxes start unchecked; setChecked does not fire the OnClickListener
        // attached below, so no handler runs here.
        if (this.showTitleCheck != null) {
            this.showTitleCheck.setChecked(false);
            TextStyleUtils.applyTypefaceAndSize(this.showTitleCheck, this.activity);
            this.showTitleCheck.setTextColor(defaultTextColor);
        }
        if (this.showLogoCheck != null) {
            this.showLogoCheck.setChecked(false);
            TextStyleUtils.applyTypefaceAndSize(this.showLogoCheck, this.activity);
            this.showLogoCheck.setTextColor(defaultTextColor);
        }
        if (this.customServiceCheck != null) {
            this.customServiceCheck.setChecked(false);
            TextStyleUtils.applyTypefaceAndSize(this.customServiceCheck, this.activity);
            this.customServiceCheck.setTextColor(defaultTextColor);
            this.customServiceCheck.setOnClickListener(checkListener);
        }
        if (this.serviceText != null) {
            TextStyleUtils.applyTypefaceAndSize(this.serviceText, this.activity);
            this.serviceText.setTextColor(defaultTextColor);
        }
        if (this.homeRadio != null) {
            TextStyleUtils.applyTypefaceAndSize(this.homeRadio, this.activity);
            this.homeRadio.setTextColor(defaultTextColor);
            this.homeRadio.setOnClickListener(radioListener);
        }
        if (this.customUrlRadio != null) {
            TextStyleUtils.applyTypefaceAndSize(this.customUrlRadio, this.activity);
            this.customUrlRadio.setTextColor(defaultTextColor);
            this.customUrlRadio.setOnClickListener(radioListener);
        }
        // The URL and service sections start hidden; updateRadioVisibility shows them once their
        // radio is checked.
        if (this.customUrlLayout != null) {
            this.customUrlLayout.setVisibility(View.GONE);
        }
        if (this.customUrlText != null) {
            TextStyleUtils.applyTypefaceAndSize(this.customUrlText, this.activity);
            this.customUrlText.setTextColor(defaultTextColor);
        }
        if (this.customUrlEdit != null) {
            TextStyleUtils.applyTypefaceAndSize(this.customUrlEdit, this.activity);
            this.customUrlEdit.setBackground(null);
        }
        if (this.serviceRadio != null) {
            // Hidden until updateServiceVisibility finds at least one service.
            this.serviceRadio.setVisibility(View.GONE);
            TextStyleUtils.applyTypefaceAndSize(this.serviceRadio, this.activity);
            this.serviceRadio.setTextColor(defaultTextColor);
            this.serviceRadio.setOnClickListener(radioListener);
        }
        if (this.serviceSectionLayout != null) {
            this.serviceSectionLayout.setVisibility(View.GONE);
        }
        if (this.serviceSpinnerText != null) {
            TextStyleUtils.applyTypefaceAndSize(this.serviceSpinnerText, this.activity);
            this.serviceSpinnerText.setTextColor(defaultTextColor);
        }
        // Spinner rows in both adapters use the contacts user-name size from
        // FontSettingsController, read once here.
        final float textSize = FontSettingsController.getContactsUserNameSize() * 1.0f;

        // Filled in place so the adapter built next wraps the same list that reloadServices later
        // refreshes.
        this.services.clear();
        this.services.addAll(loadServices());

        if (this.serviceSpinner != null) {
            // Both view overrides restyle the row: transparent background, one ellipsized line,
            // black text, and padding of two spacings on the left and one on the top and bottom,
            // where a spacing is 5 dp. At density 2 that is 20 px left and 10 px top and bottom.
            // The row text is set from the Element's getTitle.
            this.servicesAdapter = new ArrayAdapter<Element>(this.activity, android.R.layout.simple_spinner_item, this.services) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    // If the base class returns no view, the recycled view is handed back
                    // unchanged.
                    if (v == null) {
                        return convertView;
                    }
                    TextView textView = (TextView) v;
                    v.setBackgroundColor(0);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setSingleLine(true);
                    int spacing = TextStyleUtils.dpToPx(5.0f, HomepageEditController.this.activity);
                    TextStyleUtils.applyTypeface(textView, HomepageEditController.this.activity);
                    textView.setPadding(spacing * 2, spacing, textView.getPaddingRight(), spacing);
                    TextStyleUtils.setViewTextSize(textView, textSize);
                    textView.setTextColor(Color.BLACK);
                    if (position >= 0 && position < HomepageEditController.this.services.size()) {
                        Element element = (Element) HomepageEditController.this.services.get(position);
                        textView.setText(element.getTitle());
                    }
                    return v;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    if (v == null) {
                        return convertView;
                    }
                    TextView textView = (TextView) v;
                    v.setBackgroundColor(0);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setSingleLine(true);
                    TextStyleUtils.applyTypeface(textView, HomepageEditController.this.activity);
                    TextStyleUtils.setViewTextSize(textView, textSize);
                    int spacing = TextStyleUtils.dpToPx(5.0f, HomepageEditController.this.activity);
                    textView.setPadding(spacing * 2, spacing, textView.getPaddingRight(), spacing);
                    textView.setTextColor(Color.BLACK);
                    if (position >= 0 && position < HomepageEditController.this.services.size()) {
                        Element element = (Element) HomepageEditController.this.services.get(position);
                        textView.setText(element.getTitle());
                    }
                    return textView;
                }

                @Override
                public boolean isEnabled(int position) {
                    // Every service entry can be chosen; only the start-page adapter disables an
                    // entry.
                    return true;
                }
            };
            this.serviceSpinner.setAdapter(this.servicesAdapter);
            // Position 0 is selected even when the list is empty; validateForm rejects that case
            // for a service home.
            this.serviceSpinner.setSelection(0);
        }
        if (this.serviceDropImage != null) {
            this.serviceDropImage.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (HomepageEditController.this.busy) {
                        return;
                    }
                    if (HomepageEditController.this.serviceSpinner != null) {
                        HomepageEditController.this.serviceSpinner.performClick();
                    }
                }
            });
        }
        if (this.startPageText != null) {
            TextStyleUtils.applyTypefaceAndSize(this.startPageText, this.activity);
            this.startPageText.setTextColor(defaultTextColor);
        }
        // The index of each name is what collectParams sends as start, so the order of these five
        // entries is part of the saved data.
        this.startPageNames.add("Домашняя страница");
        this.startPageNames.add("Контакты");
        this.startPageNames.add("Переписка");
        this.startPageNames.add("Каналы");
        this.startPageNames.add("Сервисы");
        if (this.startPageSpinner != null) {
            ArrayAdapter adapter = new ArrayAdapter<String>(this.activity, android.R.layout.simple_spinner_item, this.startPageNames) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    if (v == null) {
                        return convertView;
                    }
                    TextView textView = (TextView) v;
                    v.setBackgroundColor(0);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setSingleLine(true);
                    int spacing = TextStyleUtils.dpToPx(5.0f, HomepageEditController.this.activity);
                    TextStyleUtils.applyTypeface(textView, HomepageEditController.this.activity);
                    textView.setPadding(spacing * 2, spacing, textView.getPaddingRight(), spacing);
                    TextStyleUtils.setViewTextSize(textView, textSize);

                    // The entry that isEnabled rejects is drawn grey in the dropdown; the others
                    // are black.
                    boolean enabled = this.isEnabled(position);
                    textView.setTextColor(enabled? Color.BLACK: Color.GRAY);
                    if ((position >= 0) && (position < HomepageEditController.this.startPageNames.size())) {
                        textView.setText(HomepageEditController.this.startPageNames.get(position));
                    }
                    return v;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    if (v == null) {
                        return convertView;
                    }
                    TextView textView = (TextView) v;
                    v.setBackgroundColor(0);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setSingleLine(true);
                    TextStyleUtils.applyTypeface(textView, HomepageEditController.this.activity);
                    TextStyleUtils.setViewTextSize(textView, textSize);
                    int spacing = TextStyleUtils.dpToPx(5.0f, HomepageEditController.this.activity);
                    textView.setPadding(spacing * 2, spacing, textView.getPaddingRight(), spacing);
                    textView.setTextColor(Color.BLACK);
                    if ((position >= 0) && (position < HomepageEditController.this.startPageNames.size())) {
                        textView.setText(HomepageEditController.this.startPageNames.get(position));
                    }
                    return textView;
                }

                @Override
                public boolean isEnabled(int position) {
                    // The home page tab can be chosen only while a custom home is set;
                    // updateServiceVisibility moves the selection to 1 when it is not.
                    if (position == 0) {
                        return HomepageEditController.this.isCustomServiceChecked();
                    }
                    return true;
                }
            };
            this.startPageSpinner.setAdapter(adapter);
            // Starts at position 0 even though that entry is disabled while the checkbox is off;
            // resetForm and updateServiceVisibility move it to 1.
            this.startPageSpinner.setSelection(0);
        }
        if (this.startPageDropImage != null) {
            this.startPageDropImage.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (HomepageEditController.this.busy) {
                        return;
                    }
                    if (HomepageEditController.this.startPageSpinner != null) {
                        HomepageEditController.this.startPageSpinner.performClick();
                    }
                }
            });
        }
        if (this.urlsLayout != null) {
            // Link rows are cleared here; resetForm adds the first empty row.
            this.urlsLayout.removeAllViews();
        }
        if (this.startPageLabel != null) {
            TextStyleUtils.applyTypefaceAndSize(this.startPageLabel, this.activity);
            this.startPageLabel.setTextColor(defaultTextColor);
        }
        if ((this.attachButtonLayout != null) && (this.attachButtonText != null)) {
            TextStyleUtils.applyTypefaceAndSize(this.attachButtonText, this.activity);
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is anchored to the clicked view, which is either the attach layout
                    // or its text.
                    PopupMenu popup = new PopupMenu(HomepageEditController.this.activity, v, 80);
                    // force the popup to show menu item icons
                    try {
                        // Finds the private mPopup field by name and calls its
                        // setForceShowIcon(true) through reflection. If any step throws, the error
                        // is logged and the menu still opens, only without forced icons.
                        Field[] fields = popup.getClass().getDeclaredFields();
                        for (Field field : fields) {
                            if ("mPopup".equals(field.getName())) {
                                field.setAccessible(true);
                                Object menuPopupHelper = field.get(popup);
                                Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                        .getClass().getName());
                                Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon",
                                        boolean.class);
                                setForceIcons.invoke(menuPopupHelper, true);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.logException(e);
                    }
                    popup.getMenuInflater()
                            .inflate(R.menu.attach_file_messages_menu,
                                    popup.getMenu());
                    // Menu text size is applied after inflation so it reaches every inflated item.
                    TextStyleUtils.setMenuTextSize(popup.getMenu(), HomepageEditController.this.activity);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item != null) {
                                switch (item.getItemId()) {
                                    case R.id.action_camera_attach: {
                                        HomepageEditController.this.openCamera();
                                        break;
                                    }
                                    case R.id.action_gallery_attach: {
                                        // On SDK 16 and above the storage permission is checked
                                        // first, where 0 is PERMISSION_GRANTED. Without the grant
                                        // it is requested with PERMISSION_ANDROID_CONTACTS_CODE,
                                        // and onRequestPermissionsResult opens the gallery once
                                        // granted. Below SDK 16 this item opens nothing.
                                        if (SessionManager.isSdkAtLeast(16)) {
                                            int result = ContextCompat.checkSelfPermission(HomepageEditController.this.activity, "android.permission.READ_EXTERNAL_STORAGE");
                                            if (result != 0) {
                                                AppLogger.logInfo(HomepageEditController.LOG_TAG, "need get permissions");
                                                ActivityCompat.requestPermissions(HomepageEditController.this.activity,
                                                        new String[]{ "android.permission.READ_EXTERNAL_STORAGE" },
                                                        PERMISSION_ANDROID_CONTACTS_CODE);
                                            } else {
                                                HomepageEditController.this.openGallery();
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            // The click is reported as consumed for every item, including ids this
                            // switch does not handle.
                            return true;
                        }
                    });
                    popup.show();
                }
            };
            this.attachButtonLayout.setOnClickListener(listener);
            this.attachButtonText.setOnClickListener(listener);
        }
        if ((this.backgroundLayout != null) && (this.backgroundClearButton != null))
        {
            // The preview row starts hidden; updateBackgroundVisibility shows it once an image has
            // been picked.
            this.backgroundLayout.setVisibility(View.GONE);
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing both drawables makes the next BackgroundLoadTask fall back to the
                    // cached or default background instead of reusing the old preview.
                    HomepageEditController.this.backgroundDrawable = null;
                    HomepageEditController.this.previewDrawable = null;
                    HomepageEditController.this.updateBackgroundVisibility();
                    HomepageEditController.this.loadBackground();
                }
            };
            this.backgroundClearButton.setOnClickListener(listener);
        }
        if ((this.colorPickerLayout != null) && (this.colorPickerText != null))
        {
            TextStyleUtils.applyTypefaceAndSize(this.colorPickerText, this.activity);
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HomepageEditController.this.colorValueText != null)
                    {
                        // The picker opens on colorValueText's current colour, which
                        // applyTextColor keeps equal to textColor.
                        int colorToShow = HomepageEditController.this.colorValueText.getCurrentTextColor();
                        ColorPicker.showColorPicker(HomepageEditController.this.activity, colorToShow,
                                new ColorPicker.ColorSelectListener()
                                {
                                    @Override
                                    public void onColorSelected(int result, int selectedColor)
                                    {
                                        // Only result 0 applies the colour; any other result
                                        // leaves textColor and the labels unchanged.
                                        if (result == 0)
                                        {
                                            HomepageEditController.this.textColor = selectedColor;
                                            HomepageEditController.this.applyTextColor();
                                        }
                                    }
                                });
                    }
                }
            };
            this.colorPickerLayout.setOnClickListener(listener);
            this.colorPickerText.setOnClickListener(listener);
        }
        if ((this.colorValueText != null))
        {
            TextStyleUtils.applyTypefaceAndSize(this.colorValueText, this.activity);
            this.colorValueText.setTextColor(defaultTextColor);
        }
        if ((this.addUrlButtonLayout != null) && (this.addUrlButtonText != null))
        {
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adds an empty row through the same path as loaded rows, then scrolls to
                    // addUrlLayout.
                    HomepageEditController.this.addUrlRow(null, true);
                    ScrollUtils.scrollToView(
                            HomepageEditController.this.scrollView,
                            HomepageEditController.this.addUrlLayout);
                }
            };
            this.addUrlButtonLayout.setOnClickListener(listener);
            TextStyleUtils.setMediumTextSize(this.addUrlButtonText);
            this.addUrlButtonText.setOnClickListener(listener);
        }
    }

    private void finishActivity() {
        if (this.activity != null) {
            this.activity.finish();
        }
    }

    /**
     * Refreshes services after message 3 and keeps the user's choice. The selected Element is
     * remembered before the reload and looked up again with indexOf, which compares by equals. If
     * the Element is gone, or nothing was selected, position 0 is chosen. The list swap, the
     * adapter notification and the selection run in one Runnable, so the adapter is told right
     * after its list changes.
     */
    private void reloadServices() {
        Element prevSelectedService = null;
        if (this.serviceSpinner != null) {
            int selectPos = this.serviceSpinner.getSelectedItemPosition();
            if (selectPos >= 0 && selectPos < this.services.size()) {
                prevSelectedService = this.services.get(selectPos);
            }
        }
        // Loaded before the Runnable, so only the list swap and selection are passed to
        // runOnActivity.
        final ArrayList<Element> loaded = loadServices();

        final Element previous = prevSelectedService;
        BaseActivity.runOnActivity(this.activity, new Runnable() {
            public void run() {
                HomepageEditController.this.services.clear();
                HomepageEditController.this.services.addAll(loaded);
                if (HomepageEditController.this.servicesAdapter != null) {
                    HomepageEditController.this.servicesAdapter.notifyDataSetChanged();
                }
                HomepageEditController.this.updateRadioVisibility();
                int index = -1;
                if (previous != null) {
                    index = HomepageEditController.this.services.indexOf(previous);
                }
                if (index < 0) {
                    index = 0;
                }
                if (HomepageEditController.this.serviceSpinner != null) {
                    HomepageEditController.this.serviceSpinner.setSelection(index);
                }
            }
        });
    }

    /**
     * Shows the service area only while the custom-home checkbox is on, and serviceRadio only when
     * services has entries. Start page 0 is disabled without a custom home, so an unchecked box
     * with the spinner on 0 moves it to 1. That keeps the saved start tab off an entry that the
     * adapter shows as disabled.
     */
    private void updateServiceVisibility() {
        boolean customServiceVisible = isCustomServiceChecked();
        if (this.serviceLayout != null) {
            this.serviceLayout.setVisibility(customServiceVisible ? View.VISIBLE : View.GONE);
        }
        if (this.serviceRadio != null) {
            this.serviceRadio.setVisibility((this.services.size() > 0) ? View.VISIBLE : View.GONE);
        }
        if ((this.startPageSpinner != null) && !customServiceVisible) {
            int position = this.startPageSpinner.getSelectedItemPosition();
            if (position == 0) {
                this.startPageSpinner.setSelection(1);
            }
        }
    }

    /**
     * Paints each label, checkbox and radio with textColor, including colorValueText, whose colour
     * the picker reads back as its starting value. The edit fields nameEdit, urlEdit and
     * customUrlEdit keep their own colours.
     */
    private void applyTextColor() {
        if (this.titleText != null) {
            this.titleText.setTextColor(this.textColor);
        }
        if (this.subtitleText != null) {
            this.subtitleText.setTextColor(this.textColor);
        }
        if (this.showTitleCheck != null) {
            this.showTitleCheck.setTextColor(this.textColor);
        }
        if (this.showTitleCheck != null) {
            this.showTitleCheck.setTextColor(this.textColor);
        }
        if (this.showLogoCheck != null) {
            this.showLogoCheck.setTextColor(this.textColor);
        }
        if (this.customServiceCheck != null) {
            this.customServiceCheck.setTextColor(this.textColor);
        }
        if (this.serviceText != null) {
            this.serviceText.setTextColor(this.textColor);
        }
        if (this.homeRadio != null) {
            this.homeRadio.setTextColor(this.textColor);
        }
        if (this.customUrlRadio != null) {
            this.customUrlRadio.setTextColor(this.textColor);
        }
        if (this.customUrlText != null) {
            this.customUrlText.setTextColor(this.textColor);
        }
        if (this.serviceRadio != null) {
            this.serviceRadio.setTextColor(this.textColor);
        }
        if (this.serviceSpinnerText != null) {
            this.serviceSpinnerText.setTextColor(this.textColor);
        }
        if (this.startPageText != null) {
            this.startPageText.setTextColor(this.textColor);
        }
        if (this.startPageLabel != null) {
            this.startPageLabel.setTextColor(this.textColor);
        }
        if (this.colorValueText != null) {
            this.colorValueText.setTextColor(this.textColor);
        }
    }

    /**
     * The preview row follows backgroundDrawable only, so a background shown from the cache or the
     * default resource does not make it visible.
     */
    private void updateBackgroundVisibility() {
        if (this.backgroundLayout != null) {
            this.backgroundLayout.setVisibility((this.backgroundDrawable != null) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The URL section follows customUrlRadio alone. The service section also needs a non-empty
     * services list, so a checked serviceRadio with no services keeps it hidden.
     */
    private void updateRadioVisibility() {
        boolean customUrlSelected = false;
        if (this.customUrlRadio != null) {
            customUrlSelected = this.customUrlRadio.isChecked();
        }
        boolean serviceSelected = false;
        if (this.serviceRadio != null) {
            if ((this.services.size() > 0) && this.serviceRadio.isChecked()) {
                serviceSelected = true;
            }
        }
        if (this.customUrlLayout != null) {
            this.customUrlLayout.setVisibility(customUrlSelected ? View.VISIBLE : View.GONE);
        }
        if (this.serviceSectionLayout != null) {
            this.serviceSectionLayout.setVisibility(serviceSelected ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each call starts a new task; callers clear previewDrawable first when the background must be
     * resolved again rather than reapplied.
     */
    private void loadBackground() {
        BackgroundLoadTask task = new BackgroundLoadTask(this);
        task.execute();
    }

    /**
     * Puts the form into its empty state. It clears the checkboxes and edits, hides the background
     * row, repaints the labels, reloads the background, leaves one empty link row and selects
     * start page 1. busy stays true throughout and is released in finally even if a step throws.
     * saving is set only after a full pass, so a throw lets a later call run the reset again.
     */
    private void resetForm() {
        if (this.saving) {
            return;
        }

        this.busy = true;
        try {
            // BackgroundLoadTask and handleMessage both read this key after the reset.
            this.loadedKey = "";
            if (this.showTitleCheck != null) {
                this.showTitleCheck.setChecked(false);
            }
            if (this.showLogoCheck != null) {
                this.showLogoCheck.setChecked(false);
            }
            if (this.customServiceCheck != null) {
                this.customServiceCheck.setChecked(false);
            }
            if (this.customServiceCheck != null) {
                this.customServiceCheck.setChecked(false);
            }
            // Recomputed after the checkboxes change, and again below once the link rows are
            // rebuilt.
            updateRadioVisibility();
            if (this.nameEdit != null) {
                this.nameEdit.setTextColor(defaultTextColor);
                this.nameEdit.setText(Html.fromHtml(""));
            }
            if (this.urlEdit != null) {
                this.urlEdit.setTextColor(defaultTextColor);
                this.urlEdit.setText("");
            }

            if (this.backgroundLayout != null) {
                this.backgroundLayout.setVisibility(View.GONE);
            }
            applyTextColor();

            // Started before the rows are rebuilt; the task only touches the scroll view's
            // background and previewDrawable.
            loadBackground();
            if (this.urlsLayout != null) {
                this.urlsLayout.removeAllViews();
            }
            addUrlRow(null, true);

            updateRadioVisibility();

            if (this.startPageSpinner != null) {
                // Start page 1 because position 0 is disabled while the custom-home checkbox is
                // off.
                this.startPageSpinner.setSelection(1);
            }
            updateServiceVisibility();
            this.saving = true;
        } finally {
            this.busy = false;
        }
    }

    /**
     * Inflates a link row, fills it, tags its up, down and delete buttons with the row, and
     * appends it to urlsLayout. It returns false without adding a row when neither an item nor a
     * new row is asked for, when there is no container, or when the activity is not active. A null
     * item with bNewUrl true gives an empty row.
     */
    private boolean addUrlRow(HomePage.UrlItem urlItem, boolean bNewUrl) {
        if ((urlItem == null) && !bNewUrl) {
            return false;
        }
        if (this.urlsLayout == null) {
            return false;
        }
        if (!BaseActivity.isActive(this.activity)) {
            return false;
        }
        LayoutInflater inflater = BaseActivity.layoutInflater(this.activity);
        View vrow = inflater.inflate(R.layout.startpage_edit_url_layout, null);
        String urlCaption = "";
        String urlValue = "";
        if (urlItem != null) {
            urlCaption = StringUtils.orDefault(urlItem.caption, "");
            urlValue = StringUtils.orDefault(urlItem.url, "");
        }
        // The first row measures its caption field and caches the height; later rows reuse
        // urlRowHeight, so every row's buttons get the same square size.
        int heightEditText = HomepageEditController.fillUrlRow(this.activity, vrow, urlCaption, urlValue, urlRowHeight);
        if (heightEditText > 0) {
            this.urlRowHeight = heightEditText;
        }
        ImageView actionBtnUp = vrow.findViewById(R.id.startpageEditUrlBtnUp);
        if (actionBtnUp != null) {
            // Each button carries its row as its tag, so moveUrlView can find the row's current
            // index, which changes as rows move.
            actionBtnUp.setTag(vrow);
            actionBtnUp.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (v != null) {
                        // Direction 0 moves the row up, 1 moves it down, and -1 deletes it after a
                        // confirmation.
                        HomepageEditController.this.moveUrlView(v, 0);
                    }
                }
            });
        }
        ImageView actionBtnDown = vrow.findViewById(R.id.startpageEditUrlBtnDown);
        if (actionBtnDown != null) {
            actionBtnDown.setTag(vrow);
            actionBtnDown.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (v != null) {
                        HomepageEditController.this.moveUrlView(v, 1);
                    }
                }
            });
        }
        ImageView actionBtnDelete = vrow.findViewById(R.id.startpageEditUrlBtnDelete);
        if (actionBtnDelete != null) {
            actionBtnDelete.setTag(vrow);
            actionBtnDelete.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (v != null) {
                        HomepageEditController.this.moveUrlView(v, -1);
                    }
                }
            });
        }
        this.urlsLayout.addView(vrow);
        return true;
    }

    /**
     * Moves or deletes the row stored in the button's tag. Up and down remove the row and add it
     * again one index away, and ignore moves past either end. Delete asks first and removes the
     * row only for choice 2. Paths that reach neither a move nor a delete log the message
     * collected along the way.
     */
    private void moveUrlView(View actionBtnView, int direction) {
        String errorMessage = "";
        if (this.urlsLayout == null) {
            errorMessage = "moveUrlView ! no urls layout";
        } else if (actionBtnView == null) {
            errorMessage = "moveUrlView ! no btnView";
        } else {
            Object obj = actionBtnView.getTag();
            if ((obj == null) || !(obj instanceof View)) {
                errorMessage = "moveUrlView ! wrong tag";
            } else {
                final View tagView = (View) obj;
                if (direction == -1) {
                    final ChoiceSet delChoiceSet = new ChoiceSet("Стартовая страница", "Удалить ссылку?", 2, -3);
                    DialogActivity.showDialog(this.activity, delChoiceSet,
                            new ChoiceSet.OnChoiceListener() {
                                @Override
                                public void onChoice(ChoiceSet set, int choice) {
                                    if (choice == 2) {
                                        // The row's index is read again when the user answers,
                                        // since rows may have moved while the dialog was open.
                                        int pos = HomepageEditController.this.urlsLayout.indexOfChild(tagView);
                                        if (pos >= 0) {
                                            HomepageEditController.this.urlsLayout.removeView(tagView);
                                            if (HomepageEditController.this.addUrlLayout != null) {
                                                // Focus moves to addUrlLayout once the row is
                                                // removed.
                                                HomepageEditController.this.addUrlLayout.requestFocus();
                                            }
                                        } else {
                                            AppLogger.logWarning(LOG_TAG, "moveUrlView ! no delete child");
                                        }
                                    }
                                }
                            }, false);
                    return;
                }
                else if ((direction == 0) || (direction == 1)) {
                    int pos = this.urlsLayout.indexOfChild(tagView);
                    if (pos >= 0) {
                        // Example with 3 rows: up at index 2 moves the row to 1; up at 0 would
                        // give -1 and down at 2 would give 3, so both return without a change or a
                        // log.
                        int newPos = pos + ((direction == 0) ? -1 : 1);
                        if ((newPos < 0) || (newPos >= this.urlsLayout.getChildCount())) {
                            return;
                        }
                        this.urlsLayout.removeView(tagView);
                        this.urlsLayout.addView(tagView, newPos);
                        return;
                    } else {
                        errorMessage = "moveUrlView ! no child to move";
                    }
                } else {
                    errorMessage = "moveUrlView ! wrong direction = " + direction;
                }
            }
        }
        AppLogger.logWarning(LOG_TAG, errorMessage);
    }

    /**
     * Styles a row's two edit fields, sets their text, and sizes the three buttons as squares of
     * the caption field's height. When urlHeight is negative, the caption field is measured and
     * that height returned; otherwise urlHeight is used and returned as passed. A null row gives
     * -1. A row without a caption field returns urlHeight unchanged, so -1 leaves the buttons at
     * their layout size.
     */
    public static int fillUrlRow(BaseActivity activity, View vrow, String urlCaption, String urlValue, int urlHeight) {
        if (vrow == null) {
            return -1;
        }
        EditText actionCaptionEdit = vrow.findViewById(R.id.startpageEditUrlUrlCaptionEdit);
        int heightEditText = urlHeight;
        if (actionCaptionEdit != null) {
            TextStyleUtils.applyTypefaceAndSize(actionCaptionEdit, activity);
            actionCaptionEdit.setBackground(null);
            // Only an unmeasured height triggers measuring, which is how addUrlRow limits
            // measuring to the first row.
            if (heightEditText < 0) {
                actionCaptionEdit.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                heightEditText = actionCaptionEdit.getMeasuredHeight();
            }
            actionCaptionEdit.setText(urlCaption);
        }
        EditText actionUrlEdit = vrow.findViewById(R.id.startpageEditUrlUrlValueEdit);
        if (actionUrlEdit != null) {
            TextStyleUtils.applyTypefaceAndSize(actionUrlEdit, activity);
            actionUrlEdit.setBackground(null);
            actionUrlEdit.setText(urlValue);
        }
        if (heightEditText > 0) {
            ImageView actionBtnUp = vrow.findViewById(R.id.startpageEditUrlBtnUp);
            ImageView actionBtnDown = vrow.findViewById(R.id.startpageEditUrlBtnDown);
            ImageView actionBtnDelete = vrow.findViewById(R.id.startpageEditUrlBtnDelete);
            if (actionBtnUp != null) {
                DrawableUtils.setViewSize(actionBtnUp, heightEditText, heightEditText);
            }
            if (actionBtnDown != null) {
                DrawableUtils.setViewSize(actionBtnDown, heightEditText, heightEditText);
            }
            if (actionBtnDelete != null) {
                DrawableUtils.setViewSize(actionBtnDelete, heightEditText, heightEditText);
            }
        }
        return heightEditText;
    }

    /**
     * Request code 115 is the one that resultToSource maps to source 1.
     */
    private void openGallery() {
        CameraUtils.openGalleryActivityWithFlag(this.activity, 115, LOG_TAG, false);
    }

    /**
     * CameraUtils sets the request code here; onActivityResult acts only on codes 115 and 12.
     */
    private void openCamera() {
        CameraUtils.openCameraActivity(activity, LOG_TAG, "Настройка");
    }

    /**
     * Resolves the scroll view's background from the owner's fields and applies it. onPreExecute
     * opens a JobWorker job, doInBackground prepares the drawable, and onPostExecute sets it and
     * stores it as previewDrawable. The job is ended in finally, so it closes even when the
     * owner's activity is no longer active.
     */
    public static class BackgroundLoadTask extends BaseAsyncTask {
        private HomepageEditController owner = null;
        private Drawable bgDrawable = null;

        public BackgroundLoadTask(HomepageEditController owner) {
            this.owner = owner;
        }

        @Override
        public boolean isReady() {
            // Checked at both ends of the work: when BaseActivity.isActive is false, nothing is
            // prepared or applied.
            return (this.owner != null) && BaseActivity.isActive(this.owner.activity);
        }

        /**
         * Takes the first source available: the previous preview, used as it is without resizing;
         * the picked image; a cached bitmap for loadedKey; then the app_bg resource. Any source
         * other than the preview is resized to a square of the longer display side, so a 1080x2340
         * display gives 2340x2340.
         */
        private void prepareBackground() {
            this.bgDrawable = this.owner.previewDrawable;
            if (this.bgDrawable == null) {
                Drawable drawable = this.owner.backgroundDrawable;
                if (drawable == null) {
                    if (this.owner.loadedKey != null) {
                        Bitmap bitmap = ImageCache.getBitmap(null, this.owner.loadedKey);
                        if (bitmap != null) {
                            drawable = new BitmapDrawable(this.owner.activity.getResources(), bitmap);
                        }
                    }
                    if (drawable == null) {
                        drawable = DrawableUtils.getDrawable(this.owner.activity, R.drawable.app_bg);
                    }
                }
                Point point = ScreenUtils.getActivityDisplaySize(this.owner.activity);
                int maxSize = Math.max(point.x, point.y);
                this.bgDrawable = DrawableUtils.resizeDrawable(drawable, maxSize, maxSize);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!this.isReady()) {
                return null;
            }
            prepareBackground();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (!this.isReady()) {
                    return;
                }
                if (this.owner.scrollView != null) {
                    WebCompat.setBackgroundCompat(this.owner.scrollView, this.bgDrawable);
                }
                // Stored so the next run reuses it unless a caller clears previewDrawable first.
                this.owner.previewDrawable = this.bgDrawable;
            } finally {
                JobWorker.endJob();
            }
        }

        @Override
        protected void onPreExecute() {
            JobWorker.startJobWithCallback("Загрузка фона", null);
            this.bgDrawable = null;
        }
    }

    /**
     * Sends the collected form. onPreExecute marks the owner as saving and resets the error and
     * the uploaded URL. doInBackground uploads the background image if the params hold one, then
     * posts each string param plus the user and session ids as multipart form data. onPostExecute
     * clears the flag, ends the job, and then either finishes the activity or offers a retry. A
     * null errorMessage at the end means success.
     */
    public static class SaveHomepageTask extends BaseAsyncTask {

        private HomepageEditController owner = null;
        private HashMap<String, Object> paramsMap = null;
        private boolean finishOnSuccess = false;
        private String errorMessage = null;
        private String uploadedFileUrl = null;

        public SaveHomepageTask(HomepageEditController owner, HashMap<String, Object> paramsMap, boolean finishOnSuccess) {
            this.owner = owner;
            this.paramsMap = paramsMap;
            this.finishOnSuccess = finishOnSuccess;
        }

        /**
         * Returns the generic unknown-error text for any input; the server's error text reaches
         * only the log written by the caller.
         */
        private String unknownErrorText(String error) {
            if ((error == null) || (error.length() == 0)) {
                return "Неизвестная ошибка";
            }
            return "Неизвестная ошибка";
        }

        /**
         * Only checks that the reply parses as a JSON object. A parse failure yields an error
         * entry; a valid object yields an empty map, which the caller reads as success.
         */
        private HashMap<String, String> parseResponse(String response) {
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                JSONObject jsonObject = new JSONObject(response);
            } catch (JSONException ex) {
                AppLogger.logErrorWithThrowable(LOG_TAG, "subscribe error parseResponse()=" + response, ex);
                params.put("error", "Неправильный формат ответа");
                return params;
            }
            return params;
        }

        @Override
        public boolean isReady() {
            return (this.owner != null) && BaseActivity.isActive(this.owner.activity);
        }

        /**
         * Returns true and does nothing when no image was picked. Otherwise it converts the
         * drawable to JPEG and posts it as one multipart file part. On a 200 reply with status 0
         * and a non-empty files[0].full, that URL is kept in uploadedFileUrl for the main request.
         * Every failure sets errorMessage and returns false, which stops doInBackground before the
         * form is sent.
         */
        private boolean uploadBackgroundImage() {
            if (!this.paramsMap.containsKey("userBackgroundImage")) {
                return true;
            }
            Object imgParam = this.paramsMap.get("userBackgroundImage");
            // The image entry must be a BitmapDrawable, which is what collectParams puts there;
            // anything else fails with a format message.
            if (!(imgParam instanceof BitmapDrawable)) {
                this.errorMessage = "Неправильный формат фонового изображения";
                return false;
            }
            BitmapDrawable bgImg = (BitmapDrawable) imgParam;
            Bitmap bitmap = bgImg.getBitmap();
            if (bitmap == null) {
                this.errorMessage = "Ошибка преобразования фонового изображения";
                return false;
            }
            byte[] byteArray = null;
            try {
                int maxImageSize = 1600;
                int imgHeight = bitmap.getHeight();
                int imgWidth = bitmap.getWidth();
                // The longer side is capped at 1600 and the aspect ratio kept: 3200x1800 becomes
                // 1600x900, and 1000x2000 becomes 800x1600. Images within the cap are sent at
                // their own size.
                if (Math.max(imgHeight, imgWidth) > maxImageSize) {
                    int newWidth = maxImageSize;
                    int newHeight = maxImageSize;
                    if (imgWidth > imgHeight) {
                        newHeight = (imgHeight * maxImageSize) / imgWidth;
                    }
                    else {
                        newWidth = (imgWidth * maxImageSize) / imgHeight;
                    }
                    Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                    bitmap = newBitmap;
                }
                ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
                // Quality 100; JPEG keeps no transparency, so any alpha in the picked image is
                // lost.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamOut);
                byteArray = streamOut.toByteArray();
            } catch (Exception ex) {
                AppLogger.logException(ex);
                AppLogger.logErrorWithThrowable(LOG_TAG, "exception while scaling img", ex);
                this.errorMessage = "Ошибка преобразования изображения";
                return false;
            }
            String format = "jpg";
            String urlStr = SessionManager.replaceTemplateTokens(TalvovanUrls.sendFilesUrl());
            String contentTypeStr = "image/jpeg";
            // Without an upload address the image cannot be sent, so the whole save stops here
            // with a message.
            if (StringUtils.isEmpty(urlStr)) {
                this.errorMessage = "Нет ссылки для отправки изображения";
                return false;
            }
            try {
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                UserAgentHelper.setUserAgent(conn);
                conn.setDoOutput(true);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                // The boundary includes the current time in milliseconds, so it differs between
                // requests.
                final String boundary = String.format("----bimv%sbgdtre%d", "1.0.304.0", System.currentTimeMillis());

                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

                // The body is a single part: the opening boundary, headers naming field file0 with
                // file name bg_image_0.jpg and type image/jpeg, a blank line, the bytes, then the
                // closing boundary with trailing dashes.
                outputStream.writeBytes(String.format("--%s\r\n", boundary));
                outputStream.writeBytes(String.format("Content-Disposition: form-data; name=\"file0\"; filename=\"%s\"\r\n", String.format("bg_image_0.%s", format)));
                outputStream.writeBytes(String.format("Content-Type: %s\r\n\r\n", contentTypeStr));
                outputStream.write(byteArray);

                outputStream.writeBytes(String.format("\r\n--%s--\r\n", boundary));

                outputStream.flush();
                outputStream.close();

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    String response = StringUtils.readText(conn.getInputStream());
                    HashMap<String, String> params = new HashMap<String, String>();
                    JSONObject jsonResponse = new JSONObject(response);
                    // The reply is flattened into params and read by path keys such as status and
                    // files[0].full.
                    JsonUtils.flattenJson(null, jsonResponse, params);
                    int status = JsonUtils.getIntParam(params, "status");
                    String fileUrl = JsonUtils.getStringParam(params, "files[0].full", null);
                    // On failure, each flattened value whose key contains error is joined with ",
                    // ", so two such entries give "a, b"; with none, a fixed message is used. The
                    // join order follows HashMap iteration.
                    if ((status != 0) || StringUtils.isNullOrEmpty(fileUrl)) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            if (entry.getKey().contains("error")) {
                                if (stringBuilder.length() > 0) {
                                    stringBuilder.append(", ");
                                }
                                stringBuilder.append(entry.getValue());
                            }
                        }
                        String errorStr = stringBuilder.toString();
                        if (StringUtils.isNullOrEmpty(errorStr)) {
                            errorStr = "Неправильный формат ответа при отправке изображения";
                        }
                        AppLogger.logError("EditAdmSPContr", String.format("sending bg image error = %s url=%s", errorStr, urlStr));
                        AppLogger.logError("EditAdmSPContr", String.format("sending bg image response with error = %s", response));
                        this.errorMessage = errorStr;
                        return false;
                    }
                    this.uploadedFileUrl = fileUrl;
                    return true;
                } else {
                    String httpMessage = conn.getResponseMessage();
                    // A non-200 code becomes a message that carries the code, such as 502; the
                    // HTTP reason text and the headers go only to the log.
                    this.errorMessage = String.format("Неправильный код ответа при отправке изображения - %d", responseCode);
                    AppLogger.logError("EditAdmSPContr", String.format("sending bg image error url=%s error=%s response=%s", urlStr, httpMessage, responseCode));
                    AppLogger.logResponseHeaders(conn);
                    return false;
                }
            } catch (JSONException ex) {
                AppLogger.logException(ex);
                AppLogger.logErrorWithThrowable("EditAdmSPContr", String.format("json exception sending bg image post urlimg=%s", urlStr), ex);
                this.errorMessage = "Ошибка при отправке изображения на сервер";
            } catch (IOException ex) {
                AppLogger.logException(ex);
                AppLogger.logErrorWithThrowable("EditAdmSPContr", String.format("sending bg image ioexception post urlimg=%s", urlStr), ex);
                this.errorMessage = "Ошибка при отправке изображения на сервер";
            } catch (Exception ex) {
                AppLogger.logException(ex);
                AppLogger.logErrorWithThrowable("EditAdmSPContr", String.format("sending bg image exception post urlimg=%s", urlStr), ex);
                this.errorMessage = "Ошибка при отправке изображения на сервер";
            }
            return false;
        }

        @Override
        protected Void doInBackground(Void... args) {
            if (!this.isReady()) {
                return null;
            }

            if (!this.uploadBackgroundImage()) {
                return null;
            }
            String url = TalvovanUrls.changeHomepageUrl();
            if (StringUtils.isEmpty(url)) {
                this.errorMessage = "Нет ссылки для отправки данных";
                return null;
            }
            try {
                URL server = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) server.openConnection();
                UserAgentHelper.setUserAgent(conn);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);
                long boundaryValue = System.currentTimeMillis();
                final String boundary = String.format("----bimv%seasc%d", "1.0.304.0", boundaryValue);

                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                // bStart keeps a separator from being written before the first part. The opening
                // boundary is written once, each later part starts with CRLF and the boundary, and
                // the body ends with CRLF, the boundary and two dashes. With fields a and b the
                // body reads: --B, a's headers and value, CRLF --B, b's headers and value, CRLF
                // --B--.
                boolean bStart = true;
                int paramsCount = 0;
                if ((this.paramsMap != null) && (this.paramsMap.size() > 0)) {
                    outputStream.writeBytes(String.format("--%s\r\n", boundary));
                    HashMap<String, String> params = new HashMap<String, String>();
                    for (Map.Entry<String, Object> entry : this.paramsMap.entrySet()) {
                        String paramName = entry.getKey();
                        Object objValue = entry.getValue();
                        String paramValue = null;
                        if (paramName != null) {
                            // The image entry is replaced by the uploaded file URL, or dropped if
                            // no URL is set. Other non-String values and null values are dropped.
                            if (paramName.equals("userBackgroundImage")) {
                                paramValue = this.uploadedFileUrl;
                            }
                            else
                            if ((objValue != null) && (objValue instanceof String)) {
                                paramValue = (String) objValue;
                            }
                            if (paramValue != null) {
                                params.put(paramName, paramValue);
                            }
                        }
                    }
                    // Added after the form values, so these two overwrite any form entry of the
                    // same name.
                    params.put("user_id", String.valueOf(NClient.getRvsId()));
                    params.put("session_id", String.valueOf(NClient.getInstance().getWebSessionId()));

                    // Parts are written in HashMap iteration order, not in the order the form
                    // collected them.
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        String paramName = entry.getKey();
                        String paramValue = entry.getValue();
                        if ((paramName == null) || (paramValue == null)) {
                            continue;
                        }
                        if (!bStart) {
                            outputStream.writeBytes(String.format("\r\n--%s\r\n", boundary));
                        }
                        bStart = false;
                        // Each part has only a Content-Disposition header with the field name; the
                        // value bytes come from StringUtils.toBytes.
                        outputStream.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", paramName));
                        byte[] buff = StringUtils.toBytes(paramValue);
                        outputStream.write(buff, 0, buff.length);
                        ++paramsCount;
                    }
                    // An empty string map with only null values would end here; the ids added
                    // above normally give at least two parts.
                    if (paramsCount == 0) {
                        this.errorMessage = "Пустые значения данных";
                        return null;
                    }
                } else {
                    this.errorMessage = "Нет данных";
                    return null;
                }
                outputStream.writeBytes(String.format("\r\n--%s--\r\n", boundary));

                outputStream.flush();
                outputStream.close();

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    String response = StringUtils.readText(conn.getInputStream());
                    // An empty 200 reply counts as a failure; a non-empty one is a success unless
                    // parseResponse reports an error.
                    if ((response == null) || (response.length() == 0)) {
                        this.errorMessage = "Не удалось получить ответ";
                        AppLogger.logError(LOG_TAG, String.format("error change homepage params, empty response, url=%s", url));
                        AppLogger.logResponseHeaders(conn);
                        return null;
                    }
                    HashMap<String, String> result = parseResponse(response);
                    String error = result.get("error");
                    if ((error != null) && (error.length() > 0)) {
                        this.errorMessage = unknownErrorText(error);
                        AppLogger.logError(LOG_TAG, String.format("error change homepage params, url=%s, error in response=%s, response=%s", url, error, response));
                        return null;
                    } else {
                        // Success leaves errorMessage null, which onPostExecute reads as done.
                        return null;
                    }
                } else {
                    this.errorMessage = "Ошибка соединения с сервером";
                    AppLogger.logError(LOG_TAG, String.format("error change homepage params code=%d url=%s", responseCode, url));
                    AppLogger.logResponseHeaders(conn);
                    return null;
                }
            } catch (IOException ex) {
                AppLogger.logException(ex);
                AppLogger.logErrorWithThrowable(LOG_TAG, String.format("ioexception change homepageparams url=%s", url), ex);
                // The text from NClient.getStatusOrDefault, or the given default, is appended to
                // the base message.
                this.errorMessage = "Ошибка отправки" + NClient.getStatusOrDefault(" - не удалось сделать запрос на сервер");
            } catch (Exception ex) {
                AppLogger.logException(ex);
                AppLogger.logErrorWithThrowable(LOG_TAG, String.format("exception change homepageparams url=%s", url), ex);
                this.errorMessage = "Ошибка отправки данных";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The flag is cleared and the job ended before the readiness check, so both happen
            // even when the activity is gone.
            this.owner.saveInProgress = false;
            JobWorker.endJob();
            if (!this.isReady()) {
                return;
            }
            if (StringUtils.isEmpty(this.errorMessage)) {
                if (this.finishOnSuccess) {
                    this.owner.finishActivity();
                }
                return;
            }
            final ChoiceSet choice;
            // Choice 2 starts a new task with the same params and finish flag, which uploads the
            // image again because onPreExecute clears uploadedFileUrl. Choice -3 finishes the
            // activity and drops the data. Any other choice does nothing here and leaves the form
            // open.
            choice = new ChoiceSet("Настройка", String.format("При отправке данных произошла ошибка:\r\n%s\r\nПовторить попытку? (в случае отказа данные будут утеряны)", this.errorMessage), 2, -3);
            DialogActivity.showDialog(this.owner.activity, choice, new ChoiceSet.OnChoiceListener() {
                @Override
                public void onChoice(ChoiceSet set, int choice) {
                    switch (choice) {
                        case 2: {
                            (new SaveHomepageTask(SaveHomepageTask.this.owner, SaveHomepageTask.this.paramsMap, SaveHomepageTask.this.finishOnSuccess)).execute();
                            break;
                        }
                        case -3: {
                            SaveHomepageTask.this.owner.finishActivity();
                            break;
                        }
                    }
                }
            }, true);
        }

        @Override
        protected void onPreExecute() {
            JobWorker.startJobWithCallback("Отправка данных", null);
            // Set before the work starts, so saveSettings refuses a second save from this point.
            this.owner.saveInProgress = true;
            this.errorMessage = null;
            this.uploadedFileUrl = null;
        }
    }

    /**
     * Handles only the storage request from the attach popup. It reads the permission again
     * instead of trusting grantResults, opens the gallery when granted, and shows a toast
     * otherwise. Below SDK 16 it does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.logInfo(LOG_TAG, "onRequestPermissionsResult");
        switch (requestCode) {
            case PERMISSION_ANDROID_CONTACTS_CODE: {
                AppLogger.logInfo(LOG_TAG, "onRequestPermissionsResult code is ok");
                if (SessionManager.isSdkAtLeast(16)) {
                    int result = ContextCompat.checkSelfPermission(this.activity, "android.permission.READ_EXTERNAL_STORAGE");
                    if (result == 0) {
                        this.openGallery();
                    } else {
                        AppLogger.logWarning(LOG_TAG, "onRequestPermissionsResult ! permission denied !");
                        Toast.makeText(this.activity, "Нет прав для чтения с карты", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
        }
    }

    /**
     * Stores the views that the controller uses, then runs setupViews. Several container
     * parameters, such as headerLayout, siteRadioGroup and the spinner layouts, are accepted but
     * not kept.
     */
    public void bindViews(BaseActivity activity_, ScrollView scrollView_, LinearLayout layout_, LinearLayout headerLayout,
                          ImageView logoImage_,
                          TextView titleText_, LinearLayout checkCaptionLayout, EditText nameEdit_,
                          LinearLayout checkValueLayout, TextView subtitleText_, LinearLayout urlCaptionLayout,
                          EditText urlEdit_,
                          LinearLayout showTitleLayout, CheckBox showTitleCheck_,
                          CheckBox showLogoCheck_, CheckBox customServiceCheck_, LinearLayout serviceLayout_,
                          TextView serviceText_, RadioGroup siteRadioGroup, RadioButton homeRadio_,
                          RadioButton customUrlRadio_, LinearLayout customUrlLayout_, TextView customUrlText_,
                          LinearLayout customUrlEditLayout, EditText customUrlEdit_, RadioButton serviceRadio_,
                          LinearLayout serviceSectionLayout_, TextView serviceSpinnerText_,
                          LinearLayout serviceSpinnerLayout, Spinner serviceSpinner_,
                          ImageView serviceDropImage_,
                          LinearLayout startPageLayout, TextView startPageText_,
                          LinearLayout startPageSpinnerLayout, Spinner startPageSpinner_,
                          ImageView startPageDropImage_, LinearLayout urlActionLayout, TextView startPageLabel_,
                          LinearLayout attachButtonLayout_, TextView attachButtonText_,
                          LinearLayout backgroundLayout_, ImageView backgroundClearButton_,
                          LinearLayout colorValueContainer, TextView colorValueText_,
                          LinearLayout colorPickerLayout_, TextView colorPickerText_,
                          LinearLayout urlsLayout_, LinearLayout addUrlLayout_,
                          LinearLayout addUrlButtonLayout_, TextView addUrlButtonText_) {
        this.activity = activity_;
        this.scrollView = scrollView_;
        this.logoImage = logoImage_;
        this.titleText = titleText_;
        this.nameEdit = nameEdit_;
        this.subtitleText = subtitleText_;
        this.urlEdit = urlEdit_;
        this.showTitleCheck = showTitleCheck_;
        this.showLogoCheck = showLogoCheck_;
        this.customServiceCheck = customServiceCheck_;
        this.serviceLayout = serviceLayout_;
        this.serviceText = serviceText_;
        this.homeRadio = homeRadio_;
        this.customUrlRadio = customUrlRadio_;
        this.customUrlLayout = customUrlLayout_;
        this.customUrlText = customUrlText_;
        this.customUrlEdit = customUrlEdit_;
        this.serviceRadio = serviceRadio_;
        this.serviceSectionLayout = serviceSectionLayout_;
        this.serviceSpinnerText = serviceSpinnerText_;
        this.serviceSpinner = serviceSpinner_;
        this.serviceDropImage = serviceDropImage_;
        this.startPageText = startPageText_;
        this.startPageSpinner = startPageSpinner_;
        this.startPageDropImage = startPageDropImage_;
        this.startPageLabel = startPageLabel_;
        this.attachButtonLayout = attachButtonLayout_;
        this.attachButtonText = attachButtonText_;
        this.backgroundLayout = backgroundLayout_;
        this.backgroundClearButton = backgroundClearButton_;
        this.colorValueText = colorValueText_;
        this.colorPickerLayout = colorPickerLayout_;
        this.colorPickerText = colorPickerText_;
        this.urlsLayout = urlsLayout_;
        this.addUrlLayout = addUrlLayout_;
        this.addUrlButtonLayout = addUrlButtonLayout_;
        this.addUrlButtonText = addUrlButtonText_;
        // setupViews reads every field assigned above, so it must stay last.
        setupViews();
    }

    /**
     * Entry point for saving. It refuses while a send is running, validates the form, collects the
     * params and asks for confirmation. Choice 2 sends with finishOnSuccess set, -3 leaves without
     * saving, and -1 or any other choice keeps the user on the page. It returns false whenever a
     * refusal, a failed check or the dialog decides the outcome.
     */
    public boolean saveSettings() {
        if (this.saveInProgress) {
            Toast.makeText(this.activity, "Идет отправка данных", Toast.LENGTH_LONG).show();
            return false;
        }

        if (!validateForm()) {
            return false;
        }

        final HashMap<String, Object> inputData = this.collectParams();
        if ((inputData == null) || (inputData.size() == 0)) {
            return true;
        }
        DialogActivity.showDialog(this.activity,
                new ChoiceSet("Настройка", "Вы собираетесь покинуть страницу настроек.\r\nСохранить изменения?", 2, -3, -1),
                new ChoiceSet.OnChoiceListener() {
                    @Override
                    public void onChoice(ChoiceSet set, int choice) {
                        switch (choice) {
                            case 2: {
                                (new SaveHomepageTask(HomepageEditController.this, inputData, true)).execute();
                                break;
                            }
                            case -3: {
                                HomepageEditController.this.finishActivity();
                                break;
                            }
                        }
                    }
                }, false);
        return false;
    }

    /**
     * Message 86 carries a key. When the key equals loadedKey and no picked image overrides the
     * background, the preview is dropped and the background reloaded, which picks up the cached
     * bitmap for that key. Message 3 reloads services. The message is never reported as consumed.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 86: {
                if (msg.obj instanceof String) {
                    String sessionKey = (String) msg.obj;
                    if (sessionKey.equals(this.loadedKey) && (this.backgroundDrawable == null)) {
                        this.previewDrawable = null;
                        this.loadBackground();
                    }
                }
                break;
            }
            case 3: {
                this.reloadServices();
                break;
            }
        }
        return false;
    }

    /**
     * Maps an activity result to a picker source: results other than RESULT_OK give -1, request
     * 115 from openGallery gives 1, request 12 gives PICKER_ATTACH_GALLERY, and any other code
     * gives -1. onActivityResult goes on only for positive values.
     */
    public int resultToSource(int requestCode, int resultCode) {
        if (resultCode != Activity.RESULT_OK)
        {
            return -1;
        }
        switch (requestCode)
        {
            case 115:
                return 1;
            case 12: {
                return PICKER_ATTACH_GALLERY;
            }
        }
        return -1;
    }

    /**
     * Makes the first picked image the form's background. Multi-select is on when collecting URIs
     * for source 2, but only the first map entry is used. An error text from ImagePickResult, or a
     * missing URI or type, produces a toast. Otherwise the stream is decoded, and the preview is
     * cleared and the background reloaded whether or not decoding worked.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int res = resultToSource(requestCode, resultCode);
        if (res <= 0)
        {
            return;
        }

        LinkedHashMap<Object, String> fileUids = new LinkedHashMap<Object, String>();
        boolean bMultiple = (res == PICKER_ATTACH_GALLERY);
        int imageRequestCode = 12;
        int pickResult = ImagePickResult.collectImageUris(this.activity, fileUids, data, bMultiple, imageRequestCode);
        String error = ImagePickResult.errorMessageFor(pickResult);

        Uri actualUri = null;
        String typeName = null;
        if (error.length() == 0) {
            Iterator<Map.Entry<Object, String>> it = fileUids.entrySet().iterator();
            if (it.hasNext()) {
                Map.Entry<Object, String> entry = it.next();
                actualUri = (Uri) entry.getKey();
                typeName = entry.getValue();
            }
            if ((actualUri == null) || (typeName == null)) {
                error = "Не удалось получить изображение";
            }
        }

        if (error.length() > 0) {
            Toast.makeText(this.activity, error, Toast.LENGTH_LONG).show();
        }
        else {
            try {
                Bitmap bmp;
                // try-with-resources closes the stream even when decoding throws; the catch below
                // then only logs the failure.
                try (InputStream in = this.activity.getContentResolver().openInputStream(actualUri)) {
                    bmp = BitmapFactory.decodeStream(in);
                }
                // A null bitmap leaves backgroundDrawable at its previous value, so an earlier
                // pick stays in place.
                if (bmp != null) {
                    this.backgroundDrawable = new BitmapDrawable(this.activity.getResources(), bmp);
                }
            } catch (Exception ex) {
                AppLogger.logException(ex);
                AppLogger.logError(LOG_TAG, String.format("error when loading bgdrawable, uri=%s, type=%s", (actualUri == null)? "(null)": actualUri.toString(), StringUtils.orDefault(typeName, "(null)")));
            }
            // Clearing previewDrawable forces BackgroundLoadTask to take the new image instead of
            // reapplying the old preview.
            this.previewDrawable = null;
            this.loadBackground();
            this.updateBackgroundVisibility();
        }
    }

    /**
     * Each call runs the full save flow, including validation toasts and the confirmation dialog,
     * and reports the opposite of saveSettings.
     */
    public boolean canLeave()
    {
        return !saveSettings();
    }

    /**
     * Finishes directly only when saveSettings returns true; otherwise the dialog choices or a
     * successful SaveHomepageTask decide whether the activity finishes.
     */
    public void onConfirmExit()
    {
        if (saveSettings()) {
            finishActivity();
        }
    }

    public void onStart()
    {
    }

    /**
     * Delegates to resetForm, which acts only until its first complete pass.
     */
    public void onReset()
    {
        this.resetForm();
    }
}
