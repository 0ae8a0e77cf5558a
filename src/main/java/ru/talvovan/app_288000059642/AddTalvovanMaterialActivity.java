/*
 * Opens a form for composing a material tied to one catalog element, which it finds from two
 * integer extras on the launching intent. If no element is found, it shows a toast and closes.
 * Otherwise it inflates the layout and looks up every form view. It gives the text-bearing views a
 * medium text size and passes all the views, in one fixed order, to a MaterialComposer that drives
 * the form. The activity keeps only that composer and forwards handler messages, permission
 * results and activity results to it. invalidateActionBar builds a custom action bar, binds its
 * views to the same composer and asks it to refresh for the element.
 */
package ru.talvovan.app_288000059642;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.marks.MaterialComposer;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

/**
 * Extends BaseActivity and overrides its message handling, log tag and action bar hooks. The base
 * class owns the action bar fields used in invalidateActionBar.
 */
public class AddTalvovanMaterialActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until onCreate gets past the element check, and assigned only there. Every forwarding
     * method below tests it first; when it is null they log through SessionManager.logNullContract
     * and skip the call.
     */
    private MaterialComposer representationController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The element stays null unless a valid pair of ids is read from the intent below.
        Element el = null;
        Intent intent = getIntent();
        if (intent != null) {
            // Both ids default to -1 when the extra is absent. The lookup runs only when both ids
            // are strictly positive. For example, catId 3 with elId 0 skips Catalog.getElement,
            // and so does any missing extra.
            int catId = BundleUtils.getInt(intent, "ELEMENT_TO_POST_CAT_ID", -1);
            int elId = BundleUtils.getInt(intent, "ELEMENT_TO_POST_EL_ID", -1);
            if (catId > 0 && elId > 0) {
                el = Catalog.getElement(elId, catId);
            }
        }

        // Reached when the intent is null, either id is not positive, or the lookup gave null.
        // Returning before setContentView means no views are inflated and no composer is created,
        // so representationController stays null for the rest of this instance's life.
        if (el == null) {
            Toast.makeText(this, "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0437\u0430\u0434\u0430\u0442\u044c \u043a\u0430\u043d\u0430\u043b", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Must come before every findViewById below, or each lookup would return null and the
        // casts and text size calls would fail.
        setContentView(R.layout.activity_add_talvovan_material);

        // Each form section below follows the same pattern: an outer layout, a caption layout, a
        // caption text, and the input with its own wrapper layout. Only captions, inputs, check
        // boxes, radio buttons and button labels get setMediumTextSize. Pure layouts and image
        // views are left as inflated.
        ScrollView scrollView = (ScrollView)findViewById(R.id.activityAddTalvovanMaterialScrollView);

        LinearLayout totalLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialTotalLayout);

        LinearLayout typeLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialTypeLayout);
        LinearLayout typeCaptionLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialTypeCaptionLayout);
        TextView typeCaptionTextView = (TextView)findViewById(R.id.activityAddTalvovanMaterialTypeCaptionTextView);
        TextStyleUtils.setMediumTextSize(typeCaptionTextView);
        // The material type is picked from a radio group with three buttons. Each button is sized
        // separately, because the call on the group does not reach its children.
        RadioGroup typeRadioGroup = (RadioGroup) findViewById(R.id.activityAddTalvovanMaterialTypeRadioGroup);
        RadioButton typeRadioButtonNews = (RadioButton)findViewById(R.id.activityAddTalvovanMaterialTypeNews);
        TextStyleUtils.setMediumTextSize(typeRadioButtonNews);
        RadioButton typeRadioButtonPressRelease = (RadioButton)findViewById(R.id.activityAddTalvovanMaterialTypePressRelease);
        TextStyleUtils.setMediumTextSize(typeRadioButtonPressRelease);
        RadioButton typeRadioButtonArticle = (RadioButton)findViewById(R.id.activityAddTalvovanMaterialTypeArticle);
        TextStyleUtils.setMediumTextSize(typeRadioButtonArticle);

        LinearLayout titleLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialTitleLayout);
        LinearLayout titleCaptionLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialTitleCaptionLayout);
        TextView titleCaptionTextView = (TextView)findViewById(R.id.activityAddTalvovanMaterialTitleCaptionTextView);
        TextStyleUtils.setMediumTextSize(titleCaptionTextView);
        LinearLayout titleEditTextLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialTitleEditTextLayout);
        EditText titleEditText = (EditText)findViewById(R.id.activityAddTalvovanMaterialTitleEditText);
        TextStyleUtils.setMediumTextSize(titleEditText);

        LinearLayout customOptionsTotalLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialCustomOptionsTotalLayout);
        LinearLayout customOptionsCaptionLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialCustomOptionsCaptionLayout);
        LinearLayout customOptionsLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialCustomOptionsLayout);
        LinearLayout customOptionTopCheckBoxLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout);
        // The top option check box has a separate hint text view, sized the same way.
        CheckBox customOptionTopCheckBox = (CheckBox)findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBox);
        TextStyleUtils.setMediumTextSize(customOptionTopCheckBox);
        TextView customOptionTopHintTextView = (TextView)findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopHintText);
        TextStyleUtils.setMediumTextSize(customOptionTopHintTextView);

        LinearLayout customOptionVisibilityCheckBoxLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout);
        CheckBox customOptionVisibilityCheckBox = (CheckBox)findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBox);
        TextStyleUtils.setMediumTextSize(customOptionVisibilityCheckBox);

        LinearLayout authorLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAuthorLayout);
        LinearLayout authorCaptionLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionLayout);
        TextView authorCaptionTextView = (TextView)findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionTextView);
        TextStyleUtils.setMediumTextSize(authorCaptionTextView);
        LinearLayout authorSpinnerOuterLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerOuterLayout);
        LinearLayout authorSpinnerInnerLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerInnerLayout);
        // The author spinner and the image beside it get no text size call here.
        Spinner authorSpinner = (Spinner)findViewById(R.id.activityAddTalvovanMaterialAuthorSpinner);
        ImageView authorSpinnerImageView = (ImageView)findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerImg);

        LinearLayout mainPhotoLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialMainPhotoLayout);
        LinearLayout mainPhotoCaptionLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionLayout);
        TextView mainPhotoCaptionTextView = (TextView)findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionTextView);
        TextStyleUtils.setMediumTextSize(mainPhotoCaptionTextView);
        LinearLayout mainPhotoBtnLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialMainPhotoBtnLayout);
        // The add-main-photo control is a layout acting as a button, with its label in a separate
        // TextView.
        LinearLayout addMainPhotoBtnLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout);
        TextView addMainPhotoBtnTextView = (TextView)findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayoutText);
        TextStyleUtils.setMediumTextSize(addMainPhotoBtnTextView);
        LinearLayout mainPhotoPreviewLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewLayout);
        LinearLayout mainPhotoPreviewCaptionLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout);
        LinearLayout mainPhotoPreviewImageLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageLayout);
        // The preview image and its delete image are handed to the composer without any styling
        // here.
        ImageView mainPhotoPreviewImageView = (ImageView)findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageView);
        ImageView mainPhotoPreviewDeleteImageView = (ImageView)findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewDeleteImage);

        LinearLayout messageLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialMessageLayout);
        LinearLayout messageCaptionLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialMessageCaptionLayout);
        TextView messageCaptionTextView = (TextView)findViewById(R.id.activityAddTalvovanMaterialMessageCaptionTextView);
        TextStyleUtils.setMediumTextSize(messageCaptionTextView);
        LinearLayout messageEditTextLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialMessageEditTextLayout);
        EditText messageEditText = (EditText)findViewById(R.id.activityAddTalvovanMaterialMessageEditText);
        TextStyleUtils.setMediumTextSize(messageEditText);

        LinearLayout clearTagsLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialClearTagsLayout);
        LinearLayout clearTagsCaptionLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialClearTagsCaptionLayout);
        LinearLayout clearTagsCheckBoxLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBoxLayout);
        CheckBox clearTagsCheckBox = (CheckBox)findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBox);
        TextStyleUtils.setMediumTextSize(clearTagsCheckBox);

        LinearLayout sourceLinkLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialSourceLinkLayout);
        LinearLayout sourceLinkCaptionLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionLayout);
        TextView sourceLinkCaptionTextView = (TextView)findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionTextView);
        TextStyleUtils.setMediumTextSize(sourceLinkCaptionTextView);
        LinearLayout sourceLinkEditTextLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditTextLayout);
        EditText sourceLinkEditText = (EditText)findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditText);
        TextStyleUtils.setMediumTextSize(sourceLinkEditText);

        LinearLayout sourceNameLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialSourceNameLayout);
        LinearLayout sourceNameCaptionLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionLayout);
        TextView sourceNameCaptionTextView = (TextView)findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionTextView);
        TextStyleUtils.setMediumTextSize(sourceNameCaptionTextView);
        LinearLayout sourceNameEditTextLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialSourceNameEditTextLayout);
        EditText sourceNameEditText = (EditText)findViewById(R.id.activityAddTalvovanMaterialSourceNameEditText);
        TextStyleUtils.setMediumTextSize(sourceNameEditText);

        LinearLayout closeCommentsLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialCloseCommentsLayout);
        LinearLayout closeCommentsCaptionLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCaptionLayout);
        LinearLayout closeCommentsCheckBoxLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBoxLayout);
        CheckBox closeCommentsCheckBox = (CheckBox)findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBox);
        TextStyleUtils.setMediumTextSize(closeCommentsCheckBox);

        LinearLayout postTimeLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialPostTimeLayout);
        LinearLayout postTimeCaptionLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionLayout);
        TextView postTimeCaptionTextView = (TextView)findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionTextView);
        TextStyleUtils.setMediumTextSize(postTimeCaptionTextView);
        LinearLayout postTimeValuesLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesLayout);
        // Date and time are two separate text views inside one layout, next to an image view for
        // removing the chosen time.
        LinearLayout postTimeVDateTimelayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialPostTimeDateTimeValuesLayout);
        TextView postTimeDateTextView = (TextView)findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesDateTextView);
        TextStyleUtils.setMediumTextSize(postTimeDateTextView);
        TextView postTimeTimenTextView = (TextView)findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeTextView);
        TextStyleUtils.setMediumTextSize(postTimeTimenTextView);
        ImageView postTimeRemoveImageView = (ImageView)findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesRemoveImageView);
        LinearLayout postTimeHintLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialPostTimeHintLayout);
        LinearLayout postTimeHintCaptionLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialPostTimeHintCaptionLayout);
        LinearLayout postTimeHintValueLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialPostTimeHintValueLayout);
        // The post time hint sits in its own nested layouts, apart from the date and time values.
        TextView postTimeHintTextView = (TextView)findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeHintText);
        TextStyleUtils.setMediumTextSize(postTimeHintTextView);

        LinearLayout attachmentsLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAttachmentsLayout);
        LinearLayout attachmentsCaptionLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionLayout);
        TextView attachmentsCaptionTextView = (TextView)findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionTextView);
        TextStyleUtils.setMediumTextSize(attachmentsCaptionTextView);
        LinearLayout attachmentsBtnLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAttachmentsBtnLayout);
        LinearLayout addAttachmentsBtnLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayout);
        TextView addAttachmentsBtnTextView = (TextView)findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayoutText);
        TextStyleUtils.setMediumTextSize(addAttachmentsBtnTextView);
        // Only the container for attachment names is looked up; the composer receives it and
        // decides what goes inside.
        LinearLayout attachmentsNamesLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAttachmentsNamesLayout);

        // The create button layout has no label view looked up, unlike the add button below.
        LinearLayout createBtnLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialCreateBtnLayout);

        LinearLayout addBtnLayout = (LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout);
        TextView addBtnTextView = (TextView)findViewById(R.id.activityAddTalvovanMaterialAddBtnLayoutText);
        TextStyleUtils.setMediumTextSize(addBtnTextView);

        // The composer receives the activity, the resolved element, and a listener for permission
        // requests. When the composer calls onPermissionRequested, its request code goes unchanged
        // into ActivityCompat.requestPermissions for READ_EXTERNAL_STORAGE. The user's answer then
        // arrives in onRequestPermissionsResult with the same code, and that method routes it back
        // to the composer.
        representationController = new MaterialComposer(this, el, new MaterialComposer.PermissionListener() {
            @Override
            public void onPermissionRequested(int requestCode) {
                ActivityCompat.requestPermissions(
                        AddTalvovanMaterialActivity.this,
                        new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE },
                        requestCode
                );
            }
        });

        // The arguments are positional and must match bindViews' parameter order exactly. Many of
        // them share a type (LinearLayout, TextView, CheckBox), so swapping two would still
        // compile but bind the wrong view to a section. This runs only after the composer exists,
        // at the very end of onCreate.
        representationController.bindViews(scrollView, totalLayout, typeLayout, typeCaptionLayout, typeCaptionTextView, typeRadioGroup, typeRadioButtonNews, typeRadioButtonPressRelease, typeRadioButtonArticle,
                titleLayout, titleCaptionLayout, titleCaptionTextView, titleEditTextLayout, titleEditText,
                customOptionsTotalLayout, customOptionsCaptionLayout, customOptionsLayout, customOptionTopCheckBoxLayout, customOptionTopCheckBox, customOptionTopHintTextView,
                customOptionVisibilityCheckBoxLayout, customOptionVisibilityCheckBox,
                authorLayout, authorCaptionLayout, authorCaptionTextView, authorSpinnerOuterLayout, authorSpinnerInnerLayout, authorSpinner, authorSpinnerImageView,
                mainPhotoLayout, mainPhotoCaptionLayout, mainPhotoCaptionTextView, mainPhotoBtnLayout, addMainPhotoBtnLayout, addMainPhotoBtnTextView,
                mainPhotoPreviewLayout, mainPhotoPreviewCaptionLayout, mainPhotoPreviewImageLayout, mainPhotoPreviewImageView, mainPhotoPreviewDeleteImageView,
                messageLayout, messageCaptionLayout, messageCaptionTextView, messageEditTextLayout, messageEditText,
                clearTagsLayout, clearTagsCaptionLayout, clearTagsCheckBoxLayout, clearTagsCheckBox,
                sourceLinkLayout, sourceLinkCaptionLayout, sourceLinkCaptionTextView, sourceLinkEditTextLayout, sourceLinkEditText,
                sourceNameLayout, sourceNameCaptionLayout, sourceNameCaptionTextView, sourceNameEditTextLayout, sourceNameEditText,
                closeCommentsLayout, closeCommentsCaptionLayout, closeCommentsCheckBoxLayout, closeCommentsCheckBox,
                postTimeLayout, postTimeCaptionLayout, postTimeCaptionTextView, postTimeValuesLayout, postTimeVDateTimelayout, postTimeDateTextView, postTimeTimenTextView, postTimeRemoveImageView,
                postTimeHintLayout, postTimeHintCaptionLayout, postTimeHintValueLayout, postTimeHintTextView,
                attachmentsLayout, attachmentsCaptionLayout, attachmentsCaptionTextView, attachmentsBtnLayout, addAttachmentsBtnLayout, addAttachmentsBtnTextView, attachmentsNamesLayout,
                createBtnLayout,
                addBtnLayout, addBtnTextView);
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * The base class gets the message first, and a true result from it ends handling. Otherwise
     * the composer's answer is returned as is.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) return true;
        if (representationController != null) return representationController.handleMessage(msg);
        // Reached only when onCreate finished early without an element. The message is logged and
        // reported as unhandled.
        SessionManager.logNullContract("addTalvovanMaterialRepresentationController", "AddTalvovanMaterialActivity.handleMessage");
        return false;
    }

    //region activity life
    @Override
    public void onStart() {

        // Only delegates to the base class; the composer gets no start callback from here.
        super.onStart();
    }

    /**
     * The base implementation is not called. Every result, whatever its request code, goes to the
     * composer, including answers to requests made through the PermissionListener in onCreate.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions,
            int[] grantResults) {

        if (representationController != null) {
            representationController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // A permission result after an early finish in onCreate only gets logged.
            SessionManager.logNullContract("addTalvovanMaterialRepresentationController", "onRequestPermissionsResult");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees the result first. Nothing here filters by request code; every result
        // goes on to the composer unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        if (representationController != null) {
            representationController.onActivityResult(requestCode, resultCode, data);
        } else {
            // Logged, not thrown, when no composer was created.
            SessionManager.logNullContract("addTalvovanMaterialRepresentationController", "onActivityResult");
        }
    }

    @Override
    public void onResume() {
        // Only delegates to the base class; the composer gets no resume callback from here.
        super.onResume();
    }
    //endregion

    @Override
    public String getLogTag() {
        // Before the composer exists the tag reads "AddTalvovanMaterialActivity>no_info". After that,
        // the suffix is whatever describeElement returns.
        return String.format("AddTalvovanMaterialActivity>%s", (representationController != null) ? representationController.describeElement() : "no_info");
    }

    /**
     * The base class refreshes the bar first. A custom bar is built only when the bar is not the
     * default one and all three base fields are non-null. The composer's onElementChanged runs at
     * the end of every call, so on the custom-bar path it runs twice: once after binding and once
     * below.
     */
    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        if (!isDefaultActionBar()) {
            if ((actionBarTitle != null) && (actionBarCustomLayout != null) && (actionBarLayout != null)) {

                // Clearing the custom layout before adding the new view means repeated calls
                // replace the bar's content instead of stacking copies of the inflated layout.
                actionBarTitle.setVisibility(View.GONE);
                actionBarCustomLayout.removeAllViews();

                LayoutInflater inflater = BaseActivity.getInflater(this);
                // With a null parent, the root's layout_ attributes are not turned into layout
                // params; the parent given by addView below supplies the defaults.
                View acOpt = inflater.inflate(R.layout.msg_form_action_bar_layout, null);

                LinearLayout clickableLayout = (LinearLayout)acOpt.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout leftLayout = (LinearLayout)acOpt.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout rightLayout = (LinearLayout)acOpt.findViewById(R.id.AppBarUserRightLayout);

                // The back button is hidden in this form's bar.
                ImageButton ib1 = (ImageButton) acOpt.findViewById(R.id.AppBarBackBtn);
                ib1.setVisibility(View.GONE);

                // DrawableUtils resolves the drawable from a string reference, not from an R id.
                ib1.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_menu_dots_icon"));

                // These four image views are only looked up here and then handed to the composer.
                ImageView userPhoto = (ImageView) acOpt.findViewById(R.id.AppBarUserPhoto);
                ImageView userStatus = (ImageView) acOpt.findViewById(R.id.AppBarUserStatus);
                ImageView userAlarmAnimation = (ImageView) acOpt.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView userTypingAnimation = (ImageView) acOpt.findViewById(R.id.AppBarUserTypingAnimation);

                // applyTypeface must come before the bold call, because setTypeface(getTypeface(),
                // BOLD) derives bold from whatever typeface is current. Clearing the click
                // listener leaves the name without a click handler.
                TextView userName = (TextView) acOpt.findViewById(R.id.AppBarUserName);
                TextStyleUtils.applyTypeface(userName, this);
                TextStyleUtils.setViewTextSize(userName, FontSettingsController.getContactsUserNameSize());
                userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
                userName.setOnClickListener(null);

                // The status label uses the contacts organisation name size, which is separate
                // from the user name size above.
                TextView userExStatusLbl = (TextView) acOpt.findViewById(R.id.AppBarUserExStatus);
                TextStyleUtils.applyTypeface(userExStatusLbl, this);
                TextStyleUtils.setViewTextSize(userExStatusLbl, FontSettingsController.getContactsOrgNameSize());

                // 5 dp on each side is converted to pixels for the current screen density. The
                // same left value is reused for the custom layout's padding further down.
                int paddingLeftPx = TextStyleUtils.dpToPx(5, this);
                int paddingRightPx = TextStyleUtils.dpToPx(5, this);
                actionBarLayout.setPadding(paddingLeftPx, 0, paddingRightPx, 0);
                // отступы влево-вправо

                if (leftLayout != null) {
                    // Both side layouts are null-checked, lose their click listeners and are
                    // hidden. They are still passed to the composer afterwards, possibly as null.
                    leftLayout.setOnClickListener(null);
                    leftLayout.setVisibility(View.GONE);
                }

                if (rightLayout != null) {
                    rightLayout.setOnClickListener(null);
                    rightLayout.setVisibility(View.GONE);
                }

                // The custom layout is made visible and centred vertically, with padding on the
                // left only.
                actionBarCustomLayout.addView(acOpt);
                actionBarCustomLayout.setVisibility(View.VISIBLE);
                actionBarCustomLayout.setGravity(Gravity.CENTER_VERTICAL);
                actionBarCustomLayout.setPadding(paddingLeftPx, 0, 0, 0);

                if (representationController != null) {
                    // Views are bound before refresh-on-change is turned on and before the first
                    // onElementChanged, so the composer already holds them when it first updates
                    // the bar. The first argument is passed as null.
                    representationController.bindAttachmentViews(null, userPhoto, userStatus, userAlarmAnimation, userTypingAnimation, clickableLayout, leftLayout, rightLayout, userName, userExStatusLbl);
                    representationController.setRefreshOnChange(true);

                    representationController.onElementChanged();
                } else {
                    // Without a composer, the custom bar stays built but nothing fills in its
                    // views.
                    SessionManager.logNullContract("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - init");
                }
            }

            // Marked initialised whenever the bar is not the default one, even when the null check
            // above skipped building the custom view.
            setActionBarInitialized(true);
        }

        if (representationController != null) {
            // Runs on every call, whether the bar is the default one or a custom one.
            representationController.onElementChanged();
        } else {
            SessionManager.logNullContract("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - invalidate");
        }
        if (actionBarCustomLayout != null) {
            // requestLayout picks up size changes from the new content, and invalidate forces it
            // to be redrawn.
            actionBarCustomLayout.requestLayout();
            actionBarCustomLayout.invalidate();
        }
    }

}
