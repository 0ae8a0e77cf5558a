/*
 * Hosts the home-page settings editor, with HomepageEditController doing the editing work.
 * onCreate looks up every caption, edit field, checkbox, radio button, spinner and button in the
 * editor layout. It passes them, along with the activity, to the controller. System callbacks are
 * then relayed to that controller: messages and permission results, activity results without the
 * base class, resume as onReset, configuration changes as onStart, the back icon as onConfirmExit,
 * and the hardware back key through canLeave. Every relay calls SessionManager.logNullContract
 * instead when the controller is missing. updateActionBar replaces the standard title with a
 * custom two-line bar inflated from msg_form_action_bar_layout.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewParent;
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

import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.marks.HomepageEditController;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class ActivityEditAdminStartpage extends BaseActivity implements View.OnClickListener {
    /**
     * Created in onCreate and null until then; every relay below checks it before use.
     */
    private HomepageEditController representationController;

    /**
     * Static so this page's key can be named without an instance; getPageKey returns it.
     */
    public static String getPageId() {
        return "main:editadminstartpage";
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets each message first; the controller sees only unhandled ones, and its
        // answer is returned.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (this.representationController != null) {
            return this.representationController.handleMessage(msg);
        }
        SessionManager.logNullContract("editAdminStartpageController", "editadminstartpage.handleMessage");
        return false;
    }

    @Override
    public void onBackIconClick() {
        // The back icon does not navigate by itself here; whether and how the screen closes is
        // left to the controller's onConfirmExit. With no controller, tapping it only logs.
        if (this.representationController != null) {
            this.representationController.onConfirmExit();
        } else {
            SessionManager.logNullContract("editAdminStartpageController", "onBackIconClick");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is not called, so the base class never sees results for this screen; they all go
        // to the controller.
        if (this.representationController != null) {
            this.representationController.onActivityResult(requestCode, resultCode, data);
        } else {
            SessionManager.logNullContract("editAdminStartpageController", "editadminstartpage.onActivityResult");
        }
    }

    @Override
    public void onBackPressed() {
        if (this.representationController != null) {
            // A true from canLeave consumes the press: the method returns before
            // super.onBackPressed and the screen stays open. A false answer, or a missing
            // controller, falls through to the inherited back handling.
            if (this.representationController.canLeave()) {
                return;
            }
        } else {
            SessionManager.logNullContract("editAdminStartpageController", "editadminstartpage.handleBackPressed");
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change re-runs the controller's onStart, not onCreate, so the views
        // bound once in onCreate stay bound. Android calls this method only for changes the
        // activity is declared to handle itself.
        if (this.representationController != null) {
            this.representationController.onStart();
        } else {
            SessionManager.logNullContract("editAdminStartpageController", "editadminstartpage.onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_admin_startpage);
        // Every view is looked up by id in activity_edit_admin_startpage with no null checks, so
        // the controller receives whatever findViewById returns.
        ScrollView activityEditAdminStartpageScrollView = (ScrollView) findViewById(R.id.activityEditAdminStartpageScrollView);
        LinearLayout activityEditAdminStartpageTotalLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageTotalLayout);
        LinearLayout activityEditAdminStartpageEditLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditLayout);
        ImageView activityEditAdminStartpageEditAppIconImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditAppIconImg);
        TextView activityEditAdminStartpageEditInfoCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditInfoCaptionText);
        LinearLayout activityEditAdminStartpageEditInfoLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditInfoLayout);
        EditText activityEditAdminStartpageEditInfoEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditInfoEdit);
        LinearLayout activityEditAdminStartpageEditPageNameLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditPageNameLayout);
        TextView activityEditAdminStartpageEditPageNameCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditPageNameCaptionText);
        LinearLayout activityEditAdminStartpageEditPageNameEditLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditPageNameEditLayout);
        EditText activityEditAdminStartpageEditPageNameEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);
        LinearLayout activityEditAdminStartpageEditAvailableLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditAvailableLayout);
        CheckBox activityEditAdminStartpageEditAvailableForAndroidCheckBox = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditAvailableForAndroidCheckBox);
        CheckBox activityEditAdminStartpageEditAvailableForIOSCheckBox = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditAvailableForIOSCheckBox);
        CheckBox activityEditAdminStartpageEditUseHomePageCheckBox = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox);
        LinearLayout activityEditAdminStartpageEditHomepageType = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageType);
        TextView activityEditAdminStartpageEditHomepageTypeCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeCaptionText);
        RadioGroup activityEditAdminStartpageEditHomepageTypeRadioGroup = (RadioGroup) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeRadioGroup);
        RadioButton activityEditAdminStartpageEditHomepageTypeStandardRadioButton = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeStandardRadioButton);
        RadioButton activityEditAdminStartpageEditHomepageTypeUrlRadioButton = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton);
        LinearLayout activityEditAdminStartpageEditHomepageTypeUrlLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlLayout);
        TextView activityEditAdminStartpageEditHomepageTypeUrlCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlCaption);
        LinearLayout activityEditAdminStartpageEditHomepageTypeUrlEditLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEditLayout);
        EditText activityEditAdminStartpageEditHomepageTypeUrlEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit);
        RadioButton activityEditAdminStartpageEditHomepageTypeApplicationRadioButton = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationRadioButton);
        LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationLayout);
        TextView activityEditAdminStartpageEditHomepageTypeApplicationCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationCaption);
        LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout);
        Spinner activityEditAdminStartpageEditHomepageTypeApplicationSpinner = (Spinner) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);
        ImageView activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg);
        LinearLayout activityEditAdminStartpageEditStartTab = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditStartTab);
        TextView activityEditAdminStartpageEditStartTabCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditStartTabCaptionText);
        LinearLayout activityEditAdminStartpageEditStartTabSpinnerLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerLayout);
        Spinner activityEditAdminStartpageEditStartTabSpinner = (Spinner) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner);
        ImageView activityEditAdminStartpageEditStartTabSpinnerImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerImg);
        LinearLayout activityEditAdminStartpageEditBackgroundImageLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageLayout);
        TextView activityEditAdminStartpageEditBackgroundImageCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCaptionText);
        LinearLayout activityEditAdminStartpageEditBackgroundImageBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnLayout);
        TextView activityEditAdminStartpageEditBackgroundImageBtnText = (TextView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnText);
        LinearLayout activityEditAdminStartpageEditBackgroundImageCancelBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnLayout);
        ImageView activityEditAdminStartpageEditBackgroundImageCancelBtnImage = (ImageView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnImage);
        LinearLayout activityEditAdminStartpageEditFontColorLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditFontColorLayout);
        TextView activityEditAdminStartpageEditFontColorCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditFontColorCaptionText);
        LinearLayout activityEditAdminStartpageEditFontColorBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout);
        TextView activityEditAdminStartpageEditFontColorBtnText = (TextView) findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText);
        LinearLayout activityEditAdminStartpageEditLinksLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
        LinearLayout activityEditAdminStartpageAddLinkLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageAddLinkLayout);
        LinearLayout activityEditAdminStartpageAddLinkBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout);
        TextView activityEditAdminStartpageAddLinkBtnText = (TextView) findViewById(R.id.activityEditAdminStartpageAddLinkBtnText);
        // The controller is built without arguments and gets the activity as the first bindViews
        // argument. All the remaining views are positional, and many share a type (LinearLayout,
        // TextView), so a swapped pair would compile but bind the wrong view.
        this.representationController = new HomepageEditController();
        this.representationController.bindViews(this, activityEditAdminStartpageScrollView, activityEditAdminStartpageTotalLayout, activityEditAdminStartpageEditLayout, activityEditAdminStartpageEditAppIconImg, activityEditAdminStartpageEditInfoCaptionText, activityEditAdminStartpageEditInfoLayout, activityEditAdminStartpageEditInfoEdit, activityEditAdminStartpageEditPageNameLayout, activityEditAdminStartpageEditPageNameCaptionText, activityEditAdminStartpageEditPageNameEditLayout, activityEditAdminStartpageEditPageNameEdit, activityEditAdminStartpageEditAvailableLayout, activityEditAdminStartpageEditAvailableForAndroidCheckBox, activityEditAdminStartpageEditAvailableForIOSCheckBox, activityEditAdminStartpageEditUseHomePageCheckBox, activityEditAdminStartpageEditHomepageType, activityEditAdminStartpageEditHomepageTypeCaptionText, activityEditAdminStartpageEditHomepageTypeRadioGroup, activityEditAdminStartpageEditHomepageTypeStandardRadioButton, activityEditAdminStartpageEditHomepageTypeUrlRadioButton, activityEditAdminStartpageEditHomepageTypeUrlLayout, activityEditAdminStartpageEditHomepageTypeUrlCaption, activityEditAdminStartpageEditHomepageTypeUrlEditLayout, activityEditAdminStartpageEditHomepageTypeUrlEdit, activityEditAdminStartpageEditHomepageTypeApplicationRadioButton, activityEditAdminStartpageEditHomepageTypeApplicationLayout, activityEditAdminStartpageEditHomepageTypeApplicationCaption, activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout, activityEditAdminStartpageEditHomepageTypeApplicationSpinner, activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg, activityEditAdminStartpageEditStartTab, activityEditAdminStartpageEditStartTabCaptionText, activityEditAdminStartpageEditStartTabSpinnerLayout, activityEditAdminStartpageEditStartTabSpinner, activityEditAdminStartpageEditStartTabSpinnerImg, activityEditAdminStartpageEditBackgroundImageLayout, activityEditAdminStartpageEditBackgroundImageCaptionText, activityEditAdminStartpageEditBackgroundImageBtnLayout, activityEditAdminStartpageEditBackgroundImageBtnText, activityEditAdminStartpageEditBackgroundImageCancelBtnLayout, activityEditAdminStartpageEditBackgroundImageCancelBtnImage, activityEditAdminStartpageEditFontColorLayout, activityEditAdminStartpageEditFontColorCaptionText, activityEditAdminStartpageEditFontColorBtnLayout, activityEditAdminStartpageEditFontColorBtnText, activityEditAdminStartpageEditLinksLayout, activityEditAdminStartpageAddLinkLayout, activityEditAdminStartpageAddLinkBtnLayout, activityEditAdminStartpageAddLinkBtnText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (this.representationController != null) {
            // Permission results skip the base class and go straight to the controller, which is
            // expected to match its own request codes.
            this.representationController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            SessionManager.logNullContract("editAdminStartpageController", "editadminstartpage.onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.representationController != null) {
            // Each resume calls the controller's onReset, after the base class's onResume has run.
            this.representationController.onReset();
        } else {
            SessionManager.logNullContract("editAdminStartpageController", "editadminstartpage.onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public String getActivityName() {
        return "ActivityEditAdminStartpage";
    }

    @Override
    public String getPageKey() {
        return getPageId();
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        // The bar is rebuilt only when no custom title is set. If any of the three container views
        // is null, the rebuild is skipped, but the custom bar is still switched on below.
        if (!hasCustomTitle()) {
            if (this.titleView != null && this.actionBarContainer != null && actionBarContent != null) {
                // 8 is View.GONE. The standard title is hidden and the container emptied first, so
                // repeated calls replace the custom bar rather than stacking copies of it.
                this.titleView.setVisibility(8);
                this.actionBarContainer.removeAllViews();
                View customView = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
                ImageButton menuBtn = (ImageButton) customView.findViewById(R.id.AppBarBackBtn);
                // The back button is hidden yet still given the menu-dots drawable, so showing it
                // later needs only a visibility change.
                menuBtn.setVisibility(8);
                menuBtn.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
                ImageView userImage = (ImageView) customView.findViewById(R.id.AppBarUserPhoto);
                if (userImage != null) {
                    // The photo's parent is hidden rather than the photo itself, so its whole
                    // frame collapses; the instanceof check skips any parent that is not a View.
                    ViewParent container = userImage.getParent();
                    if (container != null && (container instanceof View)) {
                        ((View) container).setVisibility(8);
                    }
                }
                TextView textView = (TextView) customView.findViewById(R.id.AppBarUserName);
                // The name view is used without a null check, so the inflated layout must contain
                // AppBarUserName. It gets the app typeface, then the contacts user-name size from
                // FontSettingsController, then style 1 (Typeface.BOLD) on top of that typeface,
                // and a fixed Russian caption.
                TextStyleUtils.applyTypeface(textView, this);
                TextStyleUtils.setViewTextSize(textView, FontSettingsController.getContactsUserNameSize());
                textView.setTypeface(textView.getTypeface(), 1);
                textView.setText("Настройки");
                // AppBarUserExStatus must also exist in the layout; it takes the app typeface, the
                // contacts organisation-name size and a fixed Russian subtitle.
                TextView userStatus = (TextView) customView.findViewById(R.id.AppBarUserExStatus);
                TextStyleUtils.applyTypeface(userStatus, this);
                TextStyleUtils.setViewTextSize(userStatus, FontSettingsController.getContactsOrgNameSize());
                // gap and padding both hold 5dp in pixels, so the content gets equal left and
                // right insets. The container's left padding, gap * 2, comes to 10dp.
                int gap = TextStyleUtils.dpToPx(5.0F, this);
                int padding = TextStyleUtils.dpToPx(5.0F, this);
                userStatus.setText("Домашняя страница");
                actionBarContent.setPadding(gap, 0, padding, 0);
                this.actionBarContainer.addView(customView);
                this.actionBarContainer.setVisibility(0);
                // 16 is Gravity.CENTER_VERTICAL, which centres the custom bar vertically inside
                // the container.
                this.actionBarContainer.setGravity(16);
                this.actionBarContainer.setPadding(gap * 2, 0, 0, 0);
            }
            // Runs whenever there is no custom title, even when the rebuild above was skipped
            // because a view was null.
            setCustomBarEnabled(true);
        }
        // Relayout and redraw are requested on every call, so a freshly rebuilt bar is measured
        // and drawn at once.
        if (this.actionBarContainer != null) {
            this.actionBarContainer.requestLayout();
            this.actionBarContainer.invalidate();
        }
    }
}
