/*
 * Runs a three-screen flow for creating a community: a type chooser, a form and a done screen, and
 * switchScreen keeps only one of them visible at a time. Picking a type calls switchScreen(1,
 * code), which clears the form and, depending on the mode and the code, fills the parent spinner
 * from the session's parent links or from subscriptions. The OK action turns the form into a
 * string map with buildRequestParams and hands it, with any chosen logo, to CommunityUploadTask,
 * which posts a multipart request off the main thread. On success the task writes
 * currentCommunityId and currentCommunityName back and calls switchScreen(2), whose buttons open
 * the rename screen, the invite screen or the new group. Logo picking goes through a popup menu,
 * the camera or the gallery, the permission result and onActivityResult, which stores logoUri and
 * logoPath for the upload.
 */
package ru.talvovan.app_288000059642;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.CameraUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.ImagePickResult;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.LongPressMovementMethod;
import ru.talvovan.app_288000059642.utils.MultipartWriter;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.ScreenUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class CreateTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Request codes for started activities and for the permission request; onActivityResult and
     * onRequestPermissionsResult dispatch on these values, so each must stay distinct.
     * REQUEST_INNER_ORG_MAIN_GROUP is the code used when the rename screen is opened from the done
     * screen.
     */
    private static final int REQUEST_IMAGE_PICK = 50;
    private static final int PERMISSION_READ_EXTERNAL_STORAGE_CBCA = 20;
    private static final int REQUEST_IMAGE_CAM = 5556;
    private static final int REQUEST_INNER_ORG_MAIN_GROUP = 51;

    /**
     * Picker kinds returned by requestCodeToPicker; both are positive, so onActivityResult can
     * treat any value of zero or below as a cancelled or unknown result.
     */
    private static final int IMAGE_TYPE_GALLERY = 1;
    private static final int IMAGE_TYPE_CAMERA = 2;

    /**
     * Operation codes passed to switchScreen: CREATE_TYPE_ORG loads type-1 entries from the
     * session's parent links into the spinner, CREATE_TYPE_COM loads subscriptions, and
     * CREATE_TYPE_ANY loads nothing, so the parent row stays hidden. CREATE_TYPE_ORG is also the
     * getApiUrl code used for the create request.
     */
    private static final int CREATE_TYPE_ORG = 0;
    private static final int CREATE_TYPE_COM = 1;
    private static final int CREATE_TYPE_ANY = -1;

    private LinearLayout parentLayout, innerOrgLayout;
    private LinearLayout phoneLayout = null, emailLayout = null, siteLayout = null;

    private EditText nameEditText, descriptionEditText, phoneEditText, emailEditText, siteEditText;
    private TextView logoLoadText, okText, cancelText;
    private CheckBox closedCheckBox;
    private RadioButton freeRadio, confirmationRadio;
    private RadioGroup participantsRadioGroup;

    private ImageView logoPreviewImage;
    private LinearLayout logoPreviewLayout;
    private TextView logoDeleteText;

    // Экран создания канала и сообщества (форма)
    private ScrollView formScroll;

    private TextView parentTextView, innerOrgTitleTextView, nameTextView, descriptionTextView,
            phoneTextView, emailTextView, siteTextView, logoTextView, participantsTextView, participantsEmptyTextView;
    private TextView orgTypeText, communityTypeText, newTypeText;
    private LinearLayout orgTypeLayout, communityTypeLayout, newTypeLayout;

    private ScrollView chooseTypeScroll;

    private Spinner parentSpinner;
    private GroupSpinnerAdapter parentAdapter;

    /**
     * Cached spinner text size; -1 means not yet computed, and getSpinnerWidth fills it on first
     * use.
     */
    private float spinnerWidth = -1; // Размер текста спинера берётся от размера шрифта

    /**
     * This same list instance is handed to GroupSpinnerAdapter, so loadParentOptions refills it in
     * place with clear and addAll and then notifies the adapter; assigning a new list to this
     * field would leave the spinner showing the old one.
     */
    private ArrayList<Element> parentGroups = new ArrayList<>(); // Список папок в исходном акке и моих каналов в сетке
    /**
     * Form labels that share one style and, through updateLayoutWidths, one common width; a view
     * added here takes part in both the measuring and the resizing.
     */
    private ArrayList<TextView> textViews = new ArrayList<>(); // Список текстовых полей для стилизации

    /**
     * Both are set in onCreate from the same font setting and are used as text sizes, not pixel
     * widths; they are 0 before onCreate runs.
     */
    private float textSize = 0;
    private float screenWidth = 0;

    /**
     * Set together when a picked image decodes, and cleared together by the delete action and by
     * resetForm; the upload sends a logo only when both are non-null.
     */
    private String logoPath = null;
    private Uri logoUri = null;

    // Данные о созданном сообществе для экрана после сохранения
    public String currentCommunityName = "";
    /**
     * Public so that CommunityUploadTask can write the server result here before switchScreen(2)
     * reads it; -1 and an empty or null name mean nothing has been created, and switchScreen
     * resets both on screens 0 and 1.
     */
    public int currentCommunityId = -1;

    // Экран об успешном создании сообщества
    private ScrollView doneScroll;
    private Button doneEndButton;
    private TextView doneUrlText;
    private TextView doneChangeNameCaption;
    private Button doneChangeNameButton;
    private TextView doneInviteCaption;
    private Button doneInviteButton;

    /**
     * Finds and styles all three screens, wires the click listeners, then picks the first screen.
     * Styling comes before updateLayoutWidths so the labels are measured with their final font and
     * size.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_talvovan_community);

        // The value is a font size from the font settings, whatever the field name says; textSize
        // takes the same value, and both size the text below.
        screenWidth = FontSettingsController.getContactsUserNameSize();
        textSize = screenWidth * 1;

        chooseTypeScroll = (ScrollView) findViewById(R.id.talvovanCreateCommunityChooseTypeScrollView);

        formScroll = (ScrollView) findViewById(R.id.talvovanCreateCommunityScrollView);
        // Keeps the scroll bar visible, so a long form or done screen shows that more content lies
        // below.
        formScroll.setScrollbarFadingEnabled(false);

        doneScroll = (ScrollView) findViewById(R.id.bizonbizonCreateCommunityDoneScrollView);
        doneScroll.setScrollbarFadingEnabled(false);

        doneUrlText = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneUrlText);
        TextStyleUtils.setMediumTextSize(doneUrlText);

        doneChangeNameCaption = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneChangeNameCaption);
        TextStyleUtils.setMediumTextSize(doneChangeNameCaption);

        doneInviteCaption = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneInviteCaption);
        TextStyleUtils.setMediumTextSize(doneInviteCaption);

        doneChangeNameButton = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange);
        TextStyleUtils.setMediumTextSize(doneChangeNameButton);

        doneInviteButton = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite);
        TextStyleUtils.setMediumTextSize(doneInviteButton);

        doneEndButton = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnEnd);
        TextStyleUtils.setMediumTextSize(doneEndButton);

        doneChangeNameButton.setOnClickListener(this);
        doneInviteButton.setOnClickListener(this);
        doneEndButton.setOnClickListener(this);

        // Все 3 экрана изначально скрыты
        chooseTypeScroll.setVisibility(View.GONE);
        formScroll.setVisibility(View.GONE);
        doneScroll.setVisibility(View.GONE);

        // region Setup choose type screen

        orgTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityInOrgType);
        communityTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityInCommunityType);
        newTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityNewType);

        styleTypeLayout(orgTypeLayout);
        styleTypeLayout(communityTypeLayout);
        styleTypeLayout(newTypeLayout);

        orgTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityInOrgTypeText);
        TextStyleUtils.setMediumTextSize(orgTypeText);

        communityTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityInCommunityTypeText);
        TextStyleUtils.setMediumTextSize(communityTypeText);

        newTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityNewTypeText);
        TextStyleUtils.setMediumTextSize(newTypeText);

        orgTypeText.setOnClickListener(this);
        communityTypeText.setOnClickListener(this);
        newTypeText.setOnClickListener(this);

        // endregion

        // region Setup form screen

        parentLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityParentLayout);
        parentLayout.setVisibility(View.GONE);

        innerOrgLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityInnerOrgLayout);
        innerOrgLayout.setVisibility(View.GONE);

        phoneLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityPhoneLayout);
        emailLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityEmailLayout);
        siteLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunitSitelLayout);

        parentSpinner = (Spinner) findViewById(R.id.talvovanCreateCommunityParentSpinner);

        parentTextView = (TextView) findViewById(R.id.talvovanCreateCommunityParentTextView);
        TextStyleUtils.setMediumTextSize(parentTextView);

        innerOrgTitleTextView = (TextView) findViewById(R.id.talvovanCreateCommunityInnerOrgTitleTextView);
        TextStyleUtils.setMediumTextSize(innerOrgTitleTextView);

        nameTextView = (TextView) findViewById(R.id.talvovanCreateCommunityNameTextView);
        TextStyleUtils.setMediumTextSize(nameTextView);

        descriptionTextView = (TextView) findViewById(R.id.talvovanCreateCommunityDescriptionTextView);
        TextStyleUtils.setMediumTextSize(descriptionTextView);

        phoneTextView = (TextView) findViewById(R.id.talvovanCreateCommunityPhoneTextView);
        TextStyleUtils.setMediumTextSize(phoneTextView);

        emailTextView = (TextView) findViewById(R.id.talvovanCreateCommunityEmailTextView);
        TextStyleUtils.setMediumTextSize(emailTextView);

        siteTextView = (TextView) findViewById(R.id.talvovanCreateCommunitSiteTextView);
        TextStyleUtils.setMediumTextSize(siteTextView);

        logoTextView = (TextView) findViewById(R.id.talvovanCreateCommunityLogoTextView);
        participantsTextView = (TextView) findViewById(R.id.talvovanCreateCommunityParticipantsTextView);
        participantsEmptyTextView = (TextView) findViewById(R.id.talvovanCreateCommunityParticipantsEmptyTextView);

        innerOrgTitleTextView.setText(StringUtils.getResourceString(this, R.string.create_community_inner_org_description));

        textViews.add(parentTextView);
        textViews.add(nameTextView);
        textViews.add(descriptionTextView);
        textViews.add(phoneTextView);
        textViews.add(emailTextView);
        textViews.add(siteTextView);
        textViews.add(logoTextView);
        textViews.add(participantsTextView);
        textViews.add(participantsEmptyTextView);

        // Applies font and black colour to every shared label; any label that needs another colour
        // must be recoloured after this loop.
        for (int i = 0; i < textViews.size(); i++)
        {
            TextView textView = textViews.get(i);
            styleTextView(textView, textSize);
        }

        // The inner-organisation caption gets the same style but is not in textViews, so
        // updateLayoutWidths never forces its width.
        styleTextView(innerOrgTitleTextView, textSize);

        styleTextViewWithColor(orgTypeText, screenWidth, "#FFFFFF");
        styleTextViewWithColor(communityTypeText, screenWidth, "#FFFFFF");
        styleTextViewWithColor(newTypeText, screenWidth, "#FFFFFF");

        // красим подписи родителя и названия
        parentTextView.setTextColor(Color.parseColor("#20A648"));
        // These two captions turn green only because this runs after the styling loop, which would
        // otherwise leave them black.
        nameTextView.setTextColor(Color.parseColor("#20A648"));

        // endregion

        nameEditText = (EditText) findViewById(R.id.talvovanCreateCommunityNameEditText);
        descriptionEditText = (EditText) findViewById(R.id.talvovanCreateCommunityDescriptionEditText);
        phoneEditText = (EditText) findViewById(R.id.talvovanCreateCommunityPhoneEditText);
        emailEditText = (EditText) findViewById(R.id.talvovanCreateCommunityEmailEditText);
        siteEditText = (EditText) findViewById(R.id.talvovanCreateCommunitSiteEditText);

        // Input fields get the same font and size as their labels but stay outside textViews, so
        // their widths come from the layout.
        TextStyleUtils.applyTextStyle(nameEditText, this, textSize);
        TextStyleUtils.applyTextStyle(descriptionEditText, this, textSize);
        TextStyleUtils.applyTextStyle(phoneEditText, this, textSize);
        TextStyleUtils.applyTextStyle(emailEditText, this, textSize);
        TextStyleUtils.applyTextStyle(siteEditText, this, textSize);

        logoLoadText = (TextView) findViewById(R.id.talvovanCreateCommunityLogoLoadText);
        logoLoadText.setOnClickListener(this);

        styleTextView(logoLoadText, textSize);
        // styleTextView sets black text, so the white colour has to be applied after it.
        logoLoadText.setTextColor(Color.parseColor("#FFFFFF"));

        okText = (TextView) findViewById(R.id.talvovanCreateCommunityOkText);
        cancelText = (TextView) findViewById(R.id.talvovanCreateCommunityCancelText);

        // Fills the rounded background with the given colour and gives both buttons weight 1, so
        // OK and Cancel share the row.
        styleActionButton(okText, "#00B300");
        styleActionButton(cancelText, "#BFBFBF");

        okText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        logoPreviewLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout);
        logoPreviewImage = (ImageView) findViewById(R.id.talvovanCreateCommunityLogoPreviewImg);
        logoDeleteText = (TextView) findViewById(R.id.talvovanCreateCommunityLogoPreviewDeleteText);

        // The preview stays hidden until onActivityResult decodes a picked image.
        logoPreviewLayout.setVisibility(View.GONE);

        logoDeleteText.setOnClickListener(this);
        styleTextView(logoDeleteText, textSize);

        // region Setup participant section

        closedCheckBox = (CheckBox) findViewById(R.id.talvovanCreateCommunityParticipantsClosedCheckBox);
        // In single-organisation or inner-organisation mode the checkbox and the free-access radio
        // take the organisation wording; the confirmation radio keeps the layout's text in every
        // mode.
        closedCheckBox.setText(
                StringUtils.getResourceString(this, (GroupSeeder.isSingleOrgMode() || GroupSeeder.isInnerOrgMode()) ? R.string.create_community_inner_org_participants_caption : R.string.create_community_participants_caption));

        freeRadio = (RadioButton) findViewById(R.id.talvovanCreateCommunityParticipantsRBtnFree);
        freeRadio.setText(StringUtils.getResourceString(this, (GroupSeeder.isSingleOrgMode() || GroupSeeder.isInnerOrgMode()) ? R.string.create_community_inner_org_participants_free_caption : R.string.create_community_participants_free_caption));

        confirmationRadio = (RadioButton) findViewById(R.id.talvovanCreateCommunityParticipantsRBtnConfirmation);
        participantsRadioGroup = (RadioGroup) findViewById(R.id.talvovanCreateCommunityParticipantsRadioGroup);

        // Set before the listener is attached below, so the listener does not fire for this
        // initial state and all radios start enabled.
        closedCheckBox.setChecked(false);
        participantsRadioGroup.setEnabled(true);

        TextStyleUtils.setTypeface(closedCheckBox, this);
        TextStyleUtils.setViewTextSize(closedCheckBox, textSize);

        TextStyleUtils.setTypeface(freeRadio, this);
        TextStyleUtils.setViewTextSize(freeRadio, textSize);

        TextStyleUtils.setTypeface(confirmationRadio, this);
        TextStyleUtils.setViewTextSize(confirmationRadio, textSize);

        closedCheckBox.setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // A closed community has no access choice: checking the box disables every
                        // radio and forces confirmation, and buildRequestParams then sends
                        // closed_community=1 without free_access. Unchecking re-enables the radios
                        // but keeps confirmation selected.
                        setParticipantsEnabled(!isChecked);
                        if (isChecked && confirmationRadio != null)
                        {
                            confirmationRadio.setChecked(true);
                        }
                    }
                }
        );

        // endregion

        updateLayoutWidths();
        // Widths are computed only after every label has its font and size, since
        // computeMaxTextWidth measures them; applyStyles then styles the done screen.
        applyStyles();

        // Single-organisation mode skips the type chooser and opens the form directly; the
        // single-organisation branch of switchScreen ignores the operation code, so no parent list
        // is loaded.
        if (GroupSeeder.isSingleOrgMode())
        {
            switchScreen(1, CREATE_TYPE_ORG); // сразу открываем экран заполнения полей
        }
        else
        {
            switchScreen(0, CREATE_TYPE_ANY);
        }
    }

    @Override
    public void setupActionBar()
    {
        super.setupActionBar();
        // The base setup runs first; the title is then replaced and the bar refreshed so the new
        // title shows.
        setActionBarTitle("Создать новый канал");
        refreshActionBar();
    }

    // region methods

    public static class CommunityUploadTask extends BaseAsyncTask
    {
        /**
         * Posts the form fields and optional logo as multipart/form-data to apiUrl in
         * doInBackground, then in onPostExecute either moves the activity to the done screen or
         * shows errorMessage as a toast. Fields written in the background are read on the main
         * thread afterwards, and an empty errorMessage is the only success signal. The activity is
         * held directly, and isReady gates every use of it after the request.
         */
        private CreateTalvovanCommunityActivity activity;
        private String apiUrl, errorMessage = "", title = "";
        private Uri logoUri = null;

        /**
         * Results parsed from the server reply; onPreExecute resets them and errorMessage so each
         * run starts with no result.
         */
        private int createdId = -1;
        private String minitel = null;

        private String logoPath = null;
        /**
         * Multipart fields, one part per entry with a non-null key and value; buildRequestParams
         * builds them for the create action.
         */
        private HashMap<String, String> params = null;

        private String label = "";

        public CommunityUploadTask(CreateTalvovanCommunityActivity activity, String apiUrl, Uri logoUri, String logoPath,
                HashMap<String, String> params, String title, String label)
        {
            this.activity = activity;
            this.apiUrl = apiUrl;
            this.logoUri = logoUri;
            this.logoPath = logoPath;
            this.params = params;
            this.title = title;
            this.label = label;
        }

        @Override
        protected void onPreExecute()
        {
            errorMessage = "";
            createdId = -1;
            minitel = null;
        }

        @Override
        public boolean isReady()
        {
            // True while the activity is still alive; onPostExecute returns without touching the
            // UI otherwise, for example when the user left the screen during the upload.
            return isActivityAlive(activity);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // A named job is registered only when a title is given; JobWorker.endJob in the
            // finally block runs on every exit path.
            if (title != null && title.length() > 0)
            {
                JobWorker.startJob(title);
            }

            HttpURLConnection connection = null;
            DataOutputStream outputStream = null;

            try
            {
                URL url = new URL(apiUrl);
                // открываю соединение
                connection = (HttpURLConnection) url.openConnection();
                UserAgentHelper.setUserAgent(connection);

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                // The boundary joins a fixed prefix, a version string and the current time in
                // milliseconds, so successive requests use different separators; the same value
                // must go into the Content-Type header and into every MultipartWriter call.
                String boundary = String.format("----bimv%scbca%d", "1.0.304.0",
                        System.currentTimeMillis());

                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                outputStream = new DataOutputStream(connection.getOutputStream());

                // The connection and output stream are already open at this point; returning here
                // still passes through finally, which closes the stream, disconnects and ends the
                // job.
                if (this.params == null || this.params.size() <= 0)
                {
                    errorMessage = "Не задано ни одно из информационных полей";
                    return null;
                }

                // The opening boundary is written first; each later part is told through
                // addNewLine whether a line break must precede its own boundary.
                MultipartWriter.writeBoundary(outputStream, boundary);

                int countAddedData = 0;
                boolean hasPhoto = false;
                boolean addNewLine = false;

                // addNewLine is false only for the first part written and true for every part
                // after it, including the logo part below. Entries with a null key or value are
                // skipped and not counted. From this activity the map always holds is_company and
                // closed_community, so at least two parts are written.
                for (Map.Entry<String, String> entry : this.params.entrySet())
                {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    if (key == null || value == null)
                    {
                        continue;
                    }

                    MultipartWriter.writeByteField(outputStream, boundary, key, StringUtils.toBytes(value), addNewLine);

                    countAddedData++;

                    addNewLine = true;
                }

                // Stops before the logo and the closing boundary when every entry was skipped.
                if (countAddedData == 0)
                {
                    errorMessage = "Пустые значения в информационных полях - отмена отправки";
                    return null;
                }

                // если задан логотипчик
                if (logoUri != null && logoPath != null)
                {
                    // Logo failures are caught inside this block, so a bad image only drops the
                    // photo part and the request still goes out with the text fields.
                    try
                    {
                        ContentResolver contentResolver = activity.getContentResolver();
                        if (contentResolver != null)
                        {
                            InputStream inputStream = contentResolver.openInputStream(logoUri);
                            // добавляю логотип

                            String extension = "jpg";
                            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

                            // The format is chosen from the path text: a path containing png in
                            // any case is re-encoded as PNG named avatar.png, every other path as
                            // JPEG named avatar.jpg; for example a path ending in IMG.PNG gives
                            // avatar.png.
                            if (logoPath.toLowerCase().contains("png"))
                            {
                                extension = "png";
                                format = Bitmap.CompressFormat.PNG;
                            }

                            // Replaces the raw stream with a re-encoded copy scaled with 1600 as
                            // the size limit; a null result means no photo part is written and
                            // hasPhoto stays false.
                            inputStream = ScreenUtils.scaleBitmapToStream(inputStream, 1600, format);

                            if (inputStream != null)
                            {
                                String disposition = String
                                        .format("Content-Disposition: form-data; name=\"photo\"; filename=\"%s\"",
                                                String.format("avatar.%s", extension));

                                MultipartWriter.writeStreamPart(outputStream, boundary, disposition, logoPath,
                                        inputStream, addNewLine);

                                // Records that a photo was sent, so that a missing photo_id in the
                                // reply can be logged below.
                                hasPhoto = true;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        AppLogger.logException(e);
                        AppLogger.logError("CBCA",
                                "!!! error when adding logo to post request -> " + e.getMessage());
                    }
                }

                // close the post request
                MultipartWriter.writeCloseBoundary(outputStream, boundary);

                // Reading the response code completes the request; anything other than 200 is
                // reported as a connection error and logged together with the response headers.
                int response = connection.getResponseCode();

                if (response != HttpURLConnection.HTTP_OK)
                {
                    errorMessage = "Ошибка соединения с сервером";
                    AppLogger.logError("CBCA", String.format("error code=%d url=%s", response, apiUrl));
                    AppLogger.logResponseHeaders(connection);
                    return null;
                }

                // A null or empty body counts as a failure and is never passed to the JSON parser.
                String responseText = StringUtils.readStream(connection.getInputStream());

                if (responseText == null || responseText.length() == 0)
                {
                    errorMessage = "Не удалось получить ответ";
                    AppLogger.logError("CBCA", String.format("error %s, empty response, url=%s", label, apiUrl));
                    AppLogger.logResponseHeaders(connection);
                    return null;
                }

                // parseCreateResponse returns the error text plus id, minitel and photo_id as
                // strings; a non-empty error decides the outcome before any id is looked at.
                HashMap<String, String> parsed = parseCreateResponse(responseText);

                String error = parsed.get("error");

                if (error != null && error.length() > 0)
                {
                    errorMessage = translateError(error);
                    AppLogger.logError("CBCA",
                            String.format("error %s, url=%s, error in response=%s, response=%s", label, apiUrl, error, responseText));
                    return null;
                }

                String _id = parsed.get("id");
                String _minitel = parsed.get("minitel");
                String _photo_id = parsed.get("photo_id");

                // The id is converted with -1 as the fallback, so a missing or non-numeric id
                // gives createdId -1 and fails the check below.
                minitel = _minitel;
                createdId = StringUtils.parseInt(_id, -1);

                // A missing or non-positive photo_id is only logged; the creation still counts as
                // a success.
                if (hasPhoto)
                {
                    int photoId = StringUtils.parseInt(_photo_id, -1);
                    if (photoId <= 0)
                    {
                        AppLogger.logError("CBCA",
                                String.format("error %s, photo for id=%d < 0, not loaded, url=%s", label, createdId, apiUrl));
                    }
                }

                // Success needs a non-negative id and a non-empty minitel; switchScreen(2) applies
                // the same test again before it shows the done screen.
                if (createdId < 0 || minitel.length() <= 0)
                {
                    errorMessage = "Неизвестный формат ответа";
                    AppLogger.logError("CBCA",
                            String.format("error %s, url=%s, wrong response format=%s", label, apiUrl, responseText));
                    return null;
                }
            }
            catch (IOException ioe)
            {
                AppLogger.logException(ioe);
                AppLogger.logErrorWithThrowable("CBCA", String.format("exception sending %s url=%s", label, apiUrl), ioe);
                // The message is completed with whatever NClient.getStatusOrDefault returns for
                // the given default text.
                errorMessage = "Ошибка отправки" + NClient.getStatusOrDefault(
                        " - не удалось сделать запрос на сервер");
                return null;
            }
            finally
            {
                // Cleanup for every exit, including the early returns: the stream is closed first,
                // then the connection is released, then the job is ended.
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.close();
                    }
                    catch (IOException e)
                    {
                        AppLogger.logException(e);
                    }
                }
                if (connection != null)
                {
                    connection.disconnect();
                }
                JobWorker.endJob();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The activity is left alone if it is no longer alive.
            if (!isReady())
            {
                return;
            }

            // On success the result is written into the activity before switchScreen(2), since
            // that screen reads currentCommunityId and currentCommunityName.
            if (errorMessage.length() == 0)
            {
                activity.currentCommunityName = minitel;
                activity.currentCommunityId = createdId;
                activity.switchScreen(2, CREATE_TYPE_ANY);
            }
            else
            {
                // показываем
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

    }

    // чистим форму

    public void resetForm()
    {
        // Returns the form to its empty state: hides the parent row, clears every text field,
        // unchecks closed and selects free access, and drops any chosen logo with its preview.
        // switchScreen calls this each time screen 1 opens, so loadParentOptions runs after it and
        // may show the parent row again.
        if (parentLayout != null)
        {
            parentLayout.setVisibility(View.GONE);
        }

        if (nameEditText != null)
        {
            nameEditText.setText("");
        }

        if (descriptionEditText != null)
        {
            descriptionEditText.setText("");
        }

        if (phoneEditText != null)
        {
            phoneEditText.setText("");
        }

        if (emailEditText != null)
        {
            emailEditText.setText("");
        }

        if (siteEditText != null)
        {
            siteEditText.setText("");
        }

        // Unchecking the box fires its listener when it was checked, which re-enables the radios
        // before free access is selected.
        if (closedCheckBox != null) closedCheckBox.setChecked(false);
        if (freeRadio != null) freeRadio.setChecked(true);

        if (logoPreviewLayout != null)
        {
            logoPreviewLayout.setVisibility(View.GONE);
            if (logoPreviewImage != null)
            {
                logoPreviewImage.setImageDrawable(null);
            }
        }

        if (logoLoadText != null)
        {
            logoLoadText.setVisibility(View.VISIBLE);
        }

        logoPath = null;
        logoUri = null;
    }

    // список папок можно получить в зависимости от выбранного типа

    public void loadParentOptions(boolean isCommunity)
    {
        // Builds a fresh candidate list first and only then copies it into parentGroups, so the
        // spinner data changes in one step. Duplicates are removed through Element.equals via
        // contains, a linear scan per element.
        ArrayList<Element> parentGroupsNew = new ArrayList<>();

        if (isCommunity)
        {
            if (NClient.getSession() != null && NClient.getSession().getGroupRecord() != null)
            {
                // For CREATE_TYPE_ORG only type-1 entries from the session's parent links are
                // used, iterated over a snapshot; without a session or a group record the list
                // stays empty.
                for (Element element : NClient.getSession().getGroupRecord().getParentLinks().snapshot())
                {
                    if (element != null && element.getType() == 1)
                    {
                        if (!parentGroupsNew.contains(element))
                        {
                            parentGroupsNew.add(element);
                        }
                    }
                }
            }
        }
        else
        {
            if (ForumHistorySync.subscriptions != null)
            {
                // Subscription keys are copied into a new set before iterating, so the loop never
                // walks the shared map itself; because the copy is a HashSet, the spinner order
                // follows hash order, not any sort. Entries of type 1 and type 2 are excluded.
                HashSet<Element> subscriptions = new HashSet<>(ForumHistorySync.subscriptions.keySet());

                for (Element element : subscriptions)
                {
                    if (element == null || element.getType() == 1
                            || element.getType() == 2)
                    {
                        continue;
                    }

                    if (!parentGroupsNew.contains(element))
                    {
                        parentGroupsNew.add(element);
                    }
                }
            }
        }

        // делаем адаптер, если даже ещё не делали
        if (parentAdapter == null)
        {
            // The first call creates the adapter around parentGroups with the cached spinner text
            // size; later calls refill the same list and notify the existing adapter.
            parentGroups.clear();
            parentGroups.addAll(parentGroupsNew);

            parentAdapter = new GroupSpinnerAdapter(this, android.R.layout.simple_spinner_item, parentGroups,
                    getSpinnerWidth());

            parentSpinner.setAdapter(parentAdapter);
        }
        else
        {
            // если уже был, заполняем
            parentGroups.clear();
            parentGroups.addAll(parentGroupsNew);
            parentAdapter.notifyDataSetChanged();
        }

        // An empty list leaves the parent row hidden as resetForm left it, so getSelectedParentId
        // returns -1 and no parent_id is sent. Otherwise the row appears with the first entry
        // selected.
        if (parentGroups != null && parentGroups.size() > 0)
        {
            if (parentLayout != null)
            {
                parentLayout.setVisibility(View.VISIBLE);
            }
            if (parentSpinner != null) parentSpinner.setSelection(0);
        }
    }

    // получаем тип доступа

    public boolean isFreeAccess()
    {
        // Without the radio, access counts as not free, and buildRequestParams then sends
        // free_access=0 for an open community.
        if (freeRadio != null)
        {
            return freeRadio.isChecked();
        }
        return false;
    }

    public boolean isClosedCommunity()
    {
        if (closedCheckBox != null)
        {
            return closedCheckBox.isChecked();
        }
        return false;
    }

    // получаем код операции создания по id вьюшки

    public int typeFromViewId(int viewId)
    {
        // Maps the chooser views to operation codes; the new-type view and any other id fall
        // through to -1, which is CREATE_TYPE_ANY and loads no parent list.
        switch (viewId)
        {
            case R.id.talvovanCreateCommnunityInOrgTypeText:
                return 0;

            case R.id.talvovanCreateCommnunityInCommunityTypeText:
                return 1;
        }

        return -1;
    }

    public HashMap<String, String> buildRequestParams()
    {
        // Collects the form values into the multipart field map. A key is added only when its
        // value is non-null, so a missing view leaves its key out; whether a blank field is sent
        // as an empty value depends on what StringUtils.trimText returns.
        HashMap<String, String> params = new HashMap<>();

        putIfNotNull(params, "title", getTrimmedText(nameEditText));
        // title and full_name both carry the same trimmed name.
        putIfNotNull(params, "full_name", getTrimmedText(nameEditText));
        putIfNotNull(params, "description", getTrimmedText(descriptionEditText));

        // Phone, email and website are left out in single-organisation and inner-organisation
        // modes.
        if (!GroupSeeder.isSingleOrgMode() && !GroupSeeder.isInnerOrgMode())
        {
            putIfNotNull(params, "phones", getTrimmedText(phoneEditText));
            putIfNotNull(params, "emails", getTrimmedText(emailEditText));
            putIfNotNull(params, "website", getTrimmedText(siteEditText));
        }

        // is_company is always sent as 0 from this screen.
        putIfNotNull(params, "is_company", "0");

        // A negative id means no parent: the new-type path or an empty parent list gives -1 and
        // parent_id is omitted, while single-organisation or inner-organisation mode sends the
        // active user id.
        int parentId = getSelectedParentId();
        if (parentId >= 0)
        {
            putIfNotNull(params, "parent_id", String.valueOf(parentId));
        }

        // free_access is sent only when the closed box is unchecked; for example an open community
        // with free selected gives closed_community=0 and free_access=1, while a closed one gives
        // closed_community=1 alone.
        if (this.isClosedCommunity())
        {
            putIfNotNull(params, "closed_community", "1");
        }
        else
        {
            putIfNotNull(params, "closed_community", "0");
            putIfNotNull(params, "free_access", this.isFreeAccess() ? "1" : "0");
        }

        return params;
    }

    // получить родительскую папку или канал

    public int getSelectedParentId()
    {
        // In single-organisation or inner-organisation mode the parent is always the active user,
        // whatever the spinner shows.
        if (GroupSeeder.isSingleOrgMode() || GroupSeeder.isInnerOrgMode())
        {
            return NClient.getActiveUserId();
        }

        // The spinner only counts while its row is visible; a hidden row means the list was empty
        // or not loaded, so any leftover selection is ignored.
        if (parentLayout == null || parentLayout.getVisibility() != View.VISIBLE || parentSpinner == null || parentSpinner.getSelectedItem() == null)
        {
            return -1;
        }

        Element element = (Element) parentSpinner.getSelectedItem();
        if (element != null)
        {
            return element.getId();
        }

        return -1;
    }

    // обрезанный текст поля ввода или null

    public String getTrimmedText(EditText editText)
    {
        // Returns null for a missing view, a missing Editable or any exception, so putIfNotNull
        // drops the field.
        if (editText == null)
        {
            return null;
        }

        try
        {
            Editable editable = editText.getEditableText();
            if (editable == null)
            {
                return null;
            }

            return StringUtils.trimText(editable.toString());
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Maps an operation code to an endpoint: 0 create, 1 change unique name, 2 invite, anything
     * else null. This class only requests code 0, and a null or empty URL stops the OK action with
     * a toast.
     */
    public static String getApiUrl(int operationCode)
    {
        switch (operationCode)
        {
            case 0:
                return TalvovanUrls.getCreateCommunityUrl();
            case 1:
                return TalvovanUrls.getChangeUniqueNameUrl();
            case 2:
                return TalvovanUrls.getInviteUsersUrl();
        }

        return null;
    }

    public static String translateError(String commonError)
    {
        // Matches lowercase substrings, so JSON text from parseCreateResponse matches too: an
        // errors array holding Empty title lowercases to text containing empty title and yields
        // the missing-title message. Unrecognised text is logged and, like null or empty input,
        // gives the generic unknown-error message.
        if (commonError != null && commonError.length() != 0)
        {
            commonError = commonError.toLowerCase();

            if (commonError.contains("invalid user"))
            {
                return "Неверно задан пользователь";
            }

            if (commonError.contains("empty title"))
            {
                return "Не задано название";
            }

            if (commonError.contains("failed to create community or organization"))
            {
                return "Не удалось создать сообщество";
            }

            AppLogger.logError("CBCA", String.format("invalidateErrorText > %s", commonError));
        }

        return "Неизвестная ошибка";
    }

    public static HashMap<String, String> parseCreateResponse(String responseText)
    {
        // Turns the server JSON into a flat map: the error text under error, and id, minitel and
        // photo_id from the company object, or empty strings when that object is absent. If
        // parsing throws, the exception is logged and the map may be empty or partial, so callers
        // must handle missing keys.
        HashMap<String, String> result = new HashMap<>();

        try
        {
            JSONObject json = new JSONObject(responseText);

            // Accepts either an error key or an errors key, with error checked first.
            Object error = JsonUtils.optObject(json, "error", null);
            if (error == null)
            {
                error = JsonUtils.optObject(json, "errors", null);
            }

            String errorText = "";

            if (error != null)
            {
                if (error instanceof String)
                {
                    errorText = StringUtils.valueOrDefault((String) error, "");
                }
                else if (error instanceof JSONArray)
                {
                    // An empty array counts as no error; a non-empty array or any object is kept
                    // as its JSON text for translateError to search.
                    if (((JSONArray) error).length() > 0)
                    {
                        errorText = ((JSONArray) error).toString();
                    }
                }
                else if (error instanceof JSONObject)
                {
                    errorText = ((JSONObject) error).toString();
                }
            }

            // error is always stored once parsing gets here, as an empty string when absent, so
            // the caller's non-empty check decides success.
            result.put("error", errorText);

            JSONObject company = JsonUtils.optJsonObject(json, "company", null);
            if (company != null)
            {
                result.put("id", JsonUtils.optString(company, "id", ""));
                result.put("minitel", JsonUtils.optString(company, "minitel", ""));
                result.put("photo_id", JsonUtils.optString(company, "photo_id", ""));
            }
            else
            {
                result.put("id", "");
                result.put("minitel", "");
                result.put("photo_id", "");
            }
        }
        catch (Exception jsonEx)
        {
            AppLogger.logErrorWithThrowable("CBCA", "error parseResponse()=" + responseText, jsonEx);
        }

        return result;
    }

    // размер текста для спинера

    public float getSpinnerWidth()
    {
        // Computed once as 85 percent of the font setting and then cached; for example a setting
        // of 20 gives 17. The value is a text size passed to the adapter, whatever the name says.
        if (spinnerWidth < 0)
        {
            spinnerWidth = FontSettingsController.getContactsUserNameSize() * 0.85f;
        }

        return spinnerWidth;
    }

    // задаём ширину всех текстовых полей в зависимости от винемого максимума

    public void updateLayoutWidths()
    {
        // Labels may take at most 9/24 of the screen width, less 10dp padding on each side; for
        // example a 1080 px wide screen at density 3 gives 405 - 2 * 30 = 345 px.
        int maxWidth = getScreenSize().x * 9 / 24;
        int padding = TextStyleUtils.dpToPx(10f, this);
        int textWidth = maxWidth - padding * 2;

        // Every label gets the same width, the widest label's measured width capped at that limit,
        // so the labels share one column width.
        int targetWidth = computeMaxTextWidth(textWidth);

        for (int i = 0; i < textViews.size(); i++)
        {
            setViewWidth(textViews.get(i), targetWidth);
        }
    }

    // меряем текст заданной вьюшки

    public int measureTextWidth(TextView textView)
    {
        // Asks the view to measure itself and returns the measured width; a null view counts as 0.
        if (textView == null)
        {
            return 0;
        }

        textView.measure(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        return textView.getMeasuredWidth();
    }

    // вычисляем максимальное значение ширины всех зданных вьюшек сразу

    public int computeMaxTextWidth(int maxWidth)
    {
        // Returns the widest measured label, but stops and returns maxWidth as soon as any label
        // reaches it; for example widths 120, 410, 90 with limit 345 return 345 after the second
        // label. If nothing measures wider than 0, the limit itself is returned, so labels never
        // get width 0.
        int width;
        int result = 0;

        for (int i = 0; i < textViews.size(); i++)
        {
            TextView textView = textViews.get(i);

            width = measureTextWidth(textView);
            if (width > result)
            {
                result = width;
            }

            if (result >= maxWidth)
            {
                return maxWidth;
            }
        }

        if (result == 0)
        {
            result = maxWidth;
        }

        return result;
    }

    // определяем источник картинки по коду запроса

    public int requestCodeToPicker(int requestCode, int resultCode)
    {
        // A cancelled or failed result maps to -1 whatever the request code, so onActivityResult
        // ignores it.
        if (resultCode != RESULT_OK)
        {
            return -1;
        }

        switch (requestCode)
        {
            case REQUEST_IMAGE_PICK:
                return IMAGE_TYPE_GALLERY;

            case REQUEST_IMAGE_CAM:
                return IMAGE_TYPE_CAMERA;
        }

        return -1;
    }

    // стиль для плашки выбора типа

    public void styleTypeLayout(LinearLayout container)
    {
        if (container == null)
        {
            return;
        }

        try
        {
            // The background is copied through its constant state and mutated so recolouring does
            // not change other views sharing the same drawable; the cast requires a
            // GradientDrawable. A missing background or another drawable type throws, and the
            // catch keeps the layout's default look.
            Drawable bg = container.getBackground().getConstantState().newDrawable().mutate();
            int bgColor = DrawableUtils.getColor(this, R.color.colorPrimary);
            ((GradientDrawable) bg).setColor(bgColor);
            WebCompat.setBackgroundCompat(container, bg);

            // Only the top and bottom padding change; the horizontal padding from the layout is
            // kept.
            int padding = TextStyleUtils.dpToPx(11.5f, this);
            container.setPadding(container.getPaddingLeft(), padding, container.getPaddingRight(), padding);
        }
        catch (Exception e)
        {
            // оставляем стиль по умолчанию
        }
    }

    // стиль для кнопок создания и отмены

    public void styleActionButton(TextView textView, String color)
    {
        if (textView == null || color == null)
        {
            return;
        }

        // The text style comes first and also makes the text black; white is set at the end.
        styleTextView(textView, textSize);

        Drawable btnBackground = DrawableUtils.getDrawable(
                this,
                R.drawable.create_talvovan_community_btn_more_rounded
        );

        if (btnBackground != null)
        {
            WebCompat.setBackgroundCompat(textView, btnBackground);

            // The background just set is copied and mutated before recolouring, so the resource
            // drawable keeps its own colour for other users; the cast requires the resource to be
            // a GradientDrawable.
            Drawable bg = textView.getBackground().getConstantState().newDrawable().mutate();

            ((GradientDrawable) bg).setColor(Color.parseColor(color));

            WebCompat.setBackgroundCompat(textView, bg);
        }

        textView.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Weight 1 on wrap_content lets sibling buttons in a LinearLayout split the free space
        // equally.
        params.weight = 1;

        int padding = TextStyleUtils.dpToPx(10f, this);
        textView.setPadding(0, padding, 0, padding);

        textView.setLayoutParams(params);
        textView.setTextColor(Color.parseColor("#FFFFFF"));
    }

    public void styleButton(Button button, String color, boolean autoAlign, boolean elongate)
    {
        if (button == null || color == null)
        {
            return;
        }

        TextStyleUtils.setTypeface(button, this);
        TextStyleUtils.setViewTextSize(button, textSize);
        button.setAllCaps(false);

        // elongate selects the other rounded drawable and, below, a negative vertical padding in
        // pixels; autoAlign applies the same weight-1 layout that styleActionButton uses.
        Drawable btnBackground = DrawableUtils.getDrawable(
                this,
                !elongate ?
                        R.drawable.create_talvovan_community_btn_more_rounded
                        :
                        R.drawable.create_talvovan_community_btn_rounded
        );

        if (btnBackground != null)
        {
            WebCompat.setBackgroundCompat(button, btnBackground);

            Drawable bg = button.getBackground().getConstantState().newDrawable().mutate();

            ((GradientDrawable) bg).setColor(Color.parseColor(color));

            WebCompat.setBackgroundCompat(button, bg);
        }

        if (elongate)
        {
            button.setPadding(0, -30, 0, -30);
        }

        button.setGravity(Gravity.CENTER);

        if (autoAlign)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.weight = 1;

            button.setLayoutParams(params);
        }

        button.setTextColor(Color.parseColor("#FFFFFF"));
        button.setIncludeFontPadding(false);
    }

    // стиль текста: шрифт и чёрный цвет

    public void styleTextView(TextView textView, float size)
    {
        if (textView == null)
        {
            return;
        }

        // Black is set after applyTextStyle, so it replaces any colour that call sets;
        // styleTextViewWithColor relies on running after this.
        TextStyleUtils.applyTextStyle(textView, this, size);
        textView.setTextColor(Color.parseColor("#000000"));
    }

    // стиль текста с заданным цветом

    public void styleTextViewWithColor(TextView textView, float size, String color)
    {
        // Calls styleTextView first and then replaces its black; the colour string must be one
        // Color.parseColor accepts, such as #FFFFFF.
        styleTextView(textView, size);
        textView.setTextColor(Color.parseColor(color));
    }

    // вешаем на все радио состояние enabled

    public void setParticipantsEnabled(boolean enabled)
    {
        if (participantsRadioGroup == null)
        {
            return;
        }

        // Enables or disables each direct child rather than the group itself, since a ViewGroup's
        // enabled state does not carry over to its children.
        for (int i = 0; i < participantsRadioGroup.getChildCount(); i++)
        {
            View child = participantsRadioGroup.getChildAt(i);
            child.setEnabled(enabled);
        }
    }

    // все экранбы тут:

    public void switchScreen(int screenId, int operationCode)
    {
        // Screen 0 (the default case) shows the chooser, screen 1 the form and screen 2 the done
        // view; screens 0 and 1 end by hiding the done view below, while screen 2 returns before
        // that.
        int scrollVisibility = View.GONE;

        switch (screenId)
        {
            // Any id other than 1 or 2 shows the chooser and clears the created-community state.
            default:
                // главный экранб:
                currentCommunityName = null;
                currentCommunityId = -1;

                chooseTypeScroll.setVisibility(View.VISIBLE);
                formScroll.setVisibility(scrollVisibility);
                break;

            case 1:
                // экранб создания всего, чегобы:

                resetForm();

                // Single-organisation mode hides the parent row and the contact fields and shows
                // the explanation instead; the parent then comes from the active user in
                // getSelectedParentId.
                if (GroupSeeder.isSingleOrgMode())
                {
                    // скрываем контактные поля и показываем пояснение

                    if (parentLayout != null)
                    {
                        parentLayout.setVisibility(View.GONE);
                    }

                    if (innerOrgLayout != null)
                    {
                        innerOrgLayout.setVisibility(View.VISIBLE);
                    }

                    setContactFieldsVisible(false);
                }
                else
                {
                    if (innerOrgLayout != null)
                    {
                        innerOrgLayout.setVisibility(View.GONE);
                    }

                    setContactFieldsVisible(true);

                    // CREATE_TYPE_ANY matches neither branch, so the parent row stays hidden after
                    // resetForm.
                    if (operationCode == CREATE_TYPE_ORG)
                    {
                        loadParentOptions(true);
                    }
                    else if (operationCode == CREATE_TYPE_COM)
                    {
                        loadParentOptions(false);
                    }
                }

                // Opening the form always forgets an earlier result, so a later switchScreen(2)
                // only succeeds after a new upload writes these fields.
                currentCommunityName = null;
                currentCommunityId = -1;

                chooseTypeScroll.setVisibility(View.GONE);
                formScroll.setVisibility(View.VISIBLE);
                break;

            // Does nothing at all, not even hiding the other screens, unless the task has stored a
            // non-negative id and a non-empty name.
            case 2:
                // финишный экранб
                if (currentCommunityId < 0 || currentCommunityName == null || currentCommunityName.length() <= 0)
                {
                    return;
                }

                // showDoneScreen fills the texts before the done view is made visible.
                chooseTypeScroll.setVisibility(View.GONE);
                formScroll.setVisibility(View.GONE);

                showDoneScreen(currentCommunityName);
                doneScroll.setVisibility(View.VISIBLE);
                return;
        }

        doneScroll.setVisibility(View.GONE);
    }

    // финалочка

    public void showDoneScreen(String communityName)
    {
        // Ignores null or empty names. The name is stored again because onActivityResult calls
        // this with the renamed value, which then appears in both the link and the rename caption;
        // currentCommunityId stays unchanged.
        if (communityName == null || communityName.length() == 0)
        {
            return;
        }

        currentCommunityName = communityName;

        if (doneUrlText != null)
        {
            // Builds an underlined HTML link whose target and visible text both end with the
            // community name; Html.fromHtml renders it.
            String text = String.format(
                    "Сообщество и канал успешно созданы и доступны по адресу <u><a href=\"%s\">%s</a></u>"
                    ,
                    String.format("https://%s/%s", "community-portal.example", communityName),
                    String.format("%s/%s", "community-portal.example", currentCommunityName)
            );

            doneUrlText.setText(Html.fromHtml(text));
            // A TextView needs a movement method for its links to react to touches;
            // LongPressMovementMethod supplies one.
            doneUrlText.setMovementMethod(LongPressMovementMethod.create(this));
            doneUrlText.setLinkTextColor(Color.parseColor("#002880"));
            doneUrlText.setLinksClickable(true);
        }

        if (doneChangeNameCaption != null)
        {
            // The current name appears in bold inside the rename prompt.
            String text = String
                    .format("Вы можете вместо <b>%s</b> выбрать другое уникальное имя:", currentCommunityName);
            doneChangeNameCaption.setText(Html.fromHtml(text));
        }
    }

    // результат смены имени или выбора картинки

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The rename screen's result comes back under this code; a non-empty new_community_name
        // refreshes the done screen, and anything else, including a cancel, is ignored. This
        // returns before the picker handling.
        if (requestCode == REQUEST_INNER_ORG_MAIN_GROUP)
        {
            if (data != null && resultCode == RESULT_OK)
            {
                String newName = BundleUtils.getString(data, "new_community_name", "");

                if (newName.length() > 0)
                {
                    showDoneScreen(newName);
                }
            }

            return;
        }

        // Every other code is treated as an image result; cancels and unknown codes give -1 and
        // stop here.
        int pickerType = requestCodeToPicker(requestCode, resultCode);
        if (pickerType <= 0)
        {
            return;
        }

        // ImagePickResult fills the map with Uri keys and path values, and a negative code means
        // no image. Only the first entry is used, which is any one of them when several are
        // returned, since a HashMap has no order.
        HashMap<Object, String> images = new HashMap<>();
        int code = ImagePickResult
                .collectImageUris(this, images, data, pickerType == IMAGE_TYPE_CAMERA, REQUEST_IMAGE_CAM);

        if (code < 0)
        {
            Toast.makeText(CreateTalvovanCommunityActivity.this, "Не удалось получить изображение", Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Uri uri = (Uri) images.keySet().iterator().next();
        String path = images.get(uri);

        if (uri == null || path == null)
        {
            return;
        }

        try
        {
            // The image is decoded here only for the preview; the upload reopens logoUri later and
            // re-encodes it from there. The stream is closed in finally even when decoding throws.
            InputStream inputStream = getContentResolver().openInputStream(uri);
            Bitmap bitmap;
            try
            {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
            finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e)
                    {
                        AppLogger.logException(e);
                    }
                }
            }

            // масштабируем
            int maxSize = Math.max(DrawableUtils.getScreenSize().width, DrawableUtils.getScreenSize().height);

            // Downscales so the longer side fits the longer screen side, keeping the aspect ratio
            // in integer maths; for example a 4000x3000 photo on a 1080x2340 screen becomes
            // 2340x1755. Smaller images stay as decoded.
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            if (Math.max(w, h) > maxSize)
            {
                if (w > h)
                {
                    h = h * maxSize / w;
                    w = maxSize;
                }
                else
                {
                    w = w * maxSize / h;
                    h = maxSize;
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }

            // logoPath and logoUri are replaced only once a bitmap exists, so any exception above,
            // including one from an image that cannot be decoded, leaves the earlier logo and
            // preview in place.
            if (bitmap != null)
            {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);

                logoPath = path;
                logoUri = uri;

                if (logoLoadText != null)
                {
                    logoLoadText.setVisibility(View.GONE);
                }

                if (logoPreviewLayout != null)
                {
                    if (logoPreviewImage != null)
                    {
                        logoPreviewImage.setImageDrawable(bitmapDrawable);
                    }
                    logoPreviewLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception imgEx)
        {
            // картинку не показываем
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back from the form returns to the chooser, except in single-organisation mode, where no
        // chooser is used; from the chooser or the done screen the default back handling runs.
        if (formScroll.getVisibility() == View.VISIBLE && !GroupSeeder.isSingleOrgMode())
        {
            switchScreen(0, CREATE_TYPE_ANY);
            return;
        }

        super.onBackPressed();
    }

    // попросить разрешение, выбрать файл, кнопку нажали

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.talvovanCreateCommunityLogoLoadText:
                // передаю действие на меню

                PopupMenu actionPopupMenu = new PopupMenu(this, view, Gravity.TOP);

                // Reflection on the popup's mPopup field calls setForceShowIcon(true) so menu
                // icons are drawn; if the field is absent nothing happens, if the lookup or call
                // fails the exception is logged, and in both cases the menu still opens.
                try
                {
                    // принудительно показываем иконки в меню
                    for (Field field : actionPopupMenu.getClass().getDeclaredFields())
                    {
                        if ("mPopup".equals(field.getName()))
                        {
                            field.setAccessible(true);
                            Object menuPopup = field.get(actionPopupMenu);
                            Class<?> localActionMenuPopup = Class.forName(menuPopup.getClass().getName());
                            Method setForceShowIcon = localActionMenuPopup
                                    .getMethod("setForceShowIcon", new Class[] { boolean.class });
                            setForceShowIcon.invoke(menuPopup, true);
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    AppLogger.logException(e);
                }

                // The items come from the attach-file menu resource; only the camera and gallery
                // item ids are handled here.
                actionPopupMenu.getMenuInflater().inflate(R.menu.attach_file_messages_menu, actionPopupMenu.getMenu());
                TextStyleUtils.setMenuTextSize(actionPopupMenu.getMenu(), this);

                actionPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {

                    @Override
                    public boolean onMenuItemClick(MenuItem paramAnonymousMenuItem)
                    {
                        if (paramAnonymousMenuItem == null)
                        {
                            return true;
                        }
                        switch (paramAnonymousMenuItem.getItemId())
                        {
                            case R.id.action_camera_attach:
                                openCamera();
                                break;

                            case R.id.action_gallery_attach:
                                // The gallery path first checks READ_EXTERNAL_STORAGE, where 0
                                // means granted; without it a request is made under
                                // PERMISSION_READ_EXTERNAL_STORAGE_CBCA, and
                                // onRequestPermissionsResult opens the gallery once it is held.
                                if (SessionManager.isSdkAtLeast(16))
                                {
                                    if (ContextCompat.checkSelfPermission(CreateTalvovanCommunityActivity.this,
                                            "android.permission.READ_EXTERNAL_STORAGE") != 0)
                                    {
                                        AppLogger.logInfo("OUMF", "need get permissions");
                                        ActivityCompat.requestPermissions(CreateTalvovanCommunityActivity.this, new String[] {
                                                "android.permission.READ_EXTERNAL_STORAGE", },
                                                PERMISSION_READ_EXTERNAL_STORAGE_CBCA);
                                    }
                                    else
                                    {
                                        openGallery();
                                    }
                                }
                        }

                        return true;
                    }
                });

                actionPopupMenu.show();
                break;

            case R.id.talvovanCreateCommunityLogoPreviewDeleteText:
                // удаляем загруженный логотип

                if (logoPreviewLayout != null)
                {
                    logoPreviewLayout.setVisibility(View.GONE);

                    if (logoPreviewImage != null)
                    {
                        logoPreviewImage.setImageDrawable(null);
                    }
                }

                if (logoLoadText != null)
                {
                    logoLoadText.setVisibility(View.VISIBLE);
                }

                logoPath = null;
                logoUri = null;
                break;

            // создаём сообщество

            case R.id.talvovanCreateCommunityOkText:
                // Creation always uses the code-0 endpoint; the chosen type only changes which
                // parent list the form offered.
                String apiUrl = getApiUrl(CREATE_TYPE_ORG);
                if (apiUrl == null || apiUrl.length() == 0)
                {
                    Toast.makeText(this, "Нет ссылки для создания сообщества", Toast.LENGTH_LONG).show();
                    return;
                }

                // SessionManager fills the template tokens in the URL before the request is built.
                apiUrl = SessionManager.replaceTemplateTokens(apiUrl);
                HashMap<String, String> params = buildRequestParams();

                // logoUri and logoPath are read at click time, so changing the logo afterwards
                // does not affect the running upload. No field is validated before sending.
                new CommunityUploadTask(this, apiUrl, logoUri, logoPath, params,
                        "Создание сообщества",
                        "create community").execute();
                break;

            case R.id.talvovanCreateCommunityCancelText:
                finish();
                break;

            // кнопки экрана после создания:

            case R.id.bizonbizonCreateCommunityDoneBtnNameChange:
            {
                // The rename screen gets the current name and id and is started for a result under
                // REQUEST_INNER_ORG_MAIN_GROUP, which onActivityResult reads back as the new name.
                Intent intent = new Intent(this, ChangeTalvovanCommunityNameActivity.class);
                BundleUtils.putString(intent, "community_initial_name", currentCommunityName);
                BundleUtils.putInt(intent, "community_id", currentCommunityId);
                startActivityForResultSafe(this, intent, REQUEST_INNER_ORG_MAIN_GROUP, "cbca:bizonbizonCreateCommunityDoneBtnNameChange");
            }
            break;

            case R.id.bizonbizonCreateCommunityDoneBtnInvite:
            {
                Intent intent = new Intent(this, InviteUsersToTalvovanCommunityActivity.class);
                BundleUtils.putInt(intent, "community_id_param", currentCommunityId);
                startActivitySafe(this, intent, "cbca:btn_invite");
            }
            break;

            case R.id.bizonbizonCreateCommunityDoneBtnEnd:
            {
                // The created group is opened only for a positive id, and the activity finishes in
                // every case; 4, false and the empty string are passed to buildGroupIntent as they
                // stand.
                if (currentCommunityId > 0)
                {
                    Intent intent = buildGroupIntent(this, currentCommunityId, 4, false, "");

                    if (intent != null)
                    {
                        startActivitySafe(this, intent, "cbca:created>" + currentCommunityId);
                    }
                }
                finish();
            }
            break;

            // типы канала для создавать:

            case R.id.talvovanCreateCommnunityInCommunityTypeText:
            case R.id.talvovanCreateCommnunityInOrgTypeText:
            case R.id.talvovanCreateCommnunityNewTypeText:
                // All three type views share one path; typeFromViewId turns the view id into the
                // operation code, and the new-type view gives CREATE_TYPE_ANY.
                switchScreen(1, typeFromViewId(view.getId()));
                break;
        }
    }

    // открыть камеру:

    private void openCamera()
    {
        AppLogger.logInfo("CBCA", "before openCamera");

        // The camera writes into a file created ahead of time and handed over as EXTRA_OUTPUT;
        // each failure along the way is logged and shown as a toast instead of starting the
        // camera.
        File photoFile = CameraUtils.createRequestImageFile(REQUEST_IMAGE_CAM);

        if (photoFile == null)
        {
            AppLogger.logWarning("CBCA", "! openCamera failed - no file!");
            Toast.makeText(CreateTalvovanCommunityActivity.this, "Не удалось создать файл для изображения", Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Uri photoURI = CameraUtils.getFileUri(photoFile);

        if (photoURI == null)
        {
            AppLogger.logWarning("CBCA", "! openCamera failed - no uri for file!");
            Toast.makeText(CreateTalvovanCommunityActivity.this, "Не удалось создать получить ссылку для изображения",
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        boolean canOpen;

        // On API 30 and later, package visibility rules can make resolveActivity return null even
        // when a camera app exists, so the check is skipped there and a launch failure is caught
        // below.
        if (!SessionManager.isSdkAtLeast(30))
        {
            canOpen = intentCamera.resolveActivity(getPackageManager()) != null;
        }
        else
        {
            canOpen = true;
        }

        try
        {
            if (canOpen)
            {
                // The result returns under REQUEST_IMAGE_CAM, which requestCodeToPicker maps to
                // IMAGE_TYPE_CAMERA, so ImagePickResult is told it is a camera result.
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResultSafe(this, intentCamera, REQUEST_IMAGE_CAM, "cbca:openCamera");
            }
            else
            {
                AppLogger.logWarning("CBCA", "! openCamera failed !");
                Toast.makeText(CreateTalvovanCommunityActivity.this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
            }

        }
        catch (Exception e)
        {
            // камеру открыть не удалось
        }
    }

    // открыть галерею:

    private void openGallery()
    {
        AppLogger.logInfo("CBCA", "before openGallery");

        // Offers a chooser built on GET_CONTENT for any image, with an ACTION_PICK on the media
        // store added as an extra entry; the result returns under REQUEST_IMAGE_PICK.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        Intent intentPick = new Intent(Intent.ACTION_PICK);
        intentPick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        Intent chooserIntent = Intent.createChooser(intent, "Выбрать изображение");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intentPick });

        startActivityForResultSafe(this, chooserIntent, REQUEST_IMAGE_PICK, "cbca:openGallery");
    }

    // пересчитываем ширины при смене конфигурации

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // When the activity handles a configuration change such as rotation itself, the screen
        // width changes, so the label width limit is recomputed.
        updateLayoutWidths();
    }

    public void putIfNotNull(HashMap<String, String> params, String key, String value)
    {
        if (params == null)
        {
            return;
        }

        // Null keys and values are skipped silently, so optional fields can be passed straight
        // from getTrimmedText.
        if (key != null && value != null)
        {
            params.put(key, value);
        }
    }

    public void setViewWidth(TextView textView, int width)
    {
        if (textView == null)
        {
            return;
        }

        // Only views that already have layout params are resized; the width is in pixels.
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        if (layoutParams != null)
        {
            layoutParams.width = width;
            textView.setLayoutParams(layoutParams);
        }
    }

    public void setContactFieldsVisible(boolean isVisible)
    {
        if (phoneLayout != null)
        {
            phoneLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if (emailLayout != null)
        {
            emailLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if (siteLayout != null)
        {
            siteLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void applyStyles()
    {
        if (doneUrlText != null)
        {
            // Done-screen views are sized with screenWidth, the same font-setting value as
            // textSize.
            styleTextView(doneUrlText, screenWidth);
        }
        if (doneChangeNameCaption != null)
        {
            styleTextView(doneChangeNameCaption, screenWidth);
        }
        if (doneInviteCaption != null)
        {
            styleTextView(doneInviteCaption, screenWidth);
            doneInviteCaption.setText("Пригласите в сообщество и канал первых участников:");
        }

        if (doneChangeNameButton != null)
        {
            TextStyleUtils.applyTextStyle(doneChangeNameButton, this, screenWidth);
            doneChangeNameButton.setTextColor(Color.parseColor("#FFFFFF"));
            doneChangeNameButton.setText("Выбрать");
            doneChangeNameButton.setAllCaps(false);
        }
        if (doneInviteButton != null)
        {
            TextStyleUtils.applyTextStyle(doneInviteButton, this, screenWidth);
            doneInviteButton.setTextColor(Color.parseColor("#FFFFFF"));
            doneInviteButton.setText("Пригласить");
            doneInviteButton.setAllCaps(false);
        }
        if (doneEndButton != null)
        {
            TextStyleUtils.applyTextStyle(doneEndButton, this, screenWidth);

            // styleButton restyles the end button with the shared font and size and a green
            // background after applyTextStyle; the other two done buttons keep the backgrounds
            // from the layout.
            styleButton(doneEndButton, "#00B300", false, false);

            doneEndButton.setText("Завершить создание сообщества");
        }
    }

    // endregion

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Other request codes, and devices below API 16, go to the base handler.
        if (requestCode != PERMISSION_READ_EXTERNAL_STORAGE_CBCA || !SessionManager.isSdkAtLeast(16))
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // The permission state is read again rather than taken from grantResults, so the gallery
        // opens whenever the permission is held by now.
        boolean isGranted = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0;

        if (isGranted)
        {
            openGallery();
        }
        else
        {
            Toast.makeText(this, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
        }
    }

    // адаптер для спинера родителя:

    public static class GroupSpinnerAdapter extends ArrayAdapter
    {
        /**
         * Keeps its own text size and context; the list given to the constructor is the activity's
         * parentGroups, which ArrayAdapter keeps and displays by reference.
         */
        private float textSize = -1;
        private Context context;

        public GroupSpinnerAdapter(Context context, int textViewResourceId, ArrayList<Element> elements, float textSize)
        {
            super(context, textViewResourceId, elements);
            this.textSize = textSize;
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            Element element = (Element) (getItem(position));

            // A null item is not rendered; the recycled view is returned as it came.
            if (element == null)
            {
                return convertView;
            }

            if (convertView == null)
            {
                convertView = BaseActivity.getInflater(context).inflate(
                        android.R.layout.simple_spinner_item, parent, false);
            }

            TextView textView = (TextView) convertView;

            convertView.setBackgroundColor(Color.WHITE);

            // Drop-down rows wrap long titles over several lines rather than cutting them, with
            // 5dp vertical padding; getView for the closed spinner turns off ellipsizing but keeps
            // the default line mode.
            textView.setEllipsize(null);
            textView.setSingleLine(false);

            textView.setText(element.getTitle());

            int padding = TextStyleUtils.dpToPx(5, getContext());

            TextStyleUtils.setTypeface(textView, getContext());
            textView.setPadding(0, padding, textView.getPaddingRight(), padding);

            TextStyleUtils.setViewTextSize(textView, textSize);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Every row can be selected.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Element element = (Element) (getItem(position));

            if (element == null)
            {
                return convertView;
            }

            if (convertView == null)
            {
                convertView = BaseActivity.getInflater(context).inflate(
                        android.R.layout.simple_spinner_item, parent, false);
            }

            TextView textView = (TextView) convertView;

            textView.setText(element.getTitle());

            convertView.setBackgroundColor(Color.WHITE);

            textView.setEllipsize(null);

            TextStyleUtils.setTypeface(textView, getContext());
            TextStyleUtils.setViewTextSize(textView, textSize);

            return convertView;
        }
    }

    @Override
    public String getStateDescription()
    {
        // Summarises the created-community state for diagnostics, printing (null) when no name is
        // set.
        return String.format("CreateTalvovanCommunityActivity>currentCommunityId=%d;currentCommunityName=%s",
                currentCommunityId, StringUtils.valueOrDefault(currentCommunityName, "(null)"));
    }
}
