/*
 * Shows a screen for adjusting font sizes for contacts, messages or marks, chosen by an int extra
 * in the launching Intent. onCreate reads that type, inflates the matching layout, and looks up
 * only that layout's views. It then hands every view slot to FontSettingsController.bind, leaving
 * the other types' slots null. After that, the lifecycle callbacks pass work to the same
 * controller: onStart refreshes it, the back key asks it whether to close, and the action bar
 * takes its title from it. The controller exists only after onCreate, so each later callback
 * checks it for null and reports a missing one through SessionManager.logNullContract.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class FontAdjustmentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key whose value picks the screen variant; the three constants below are its
     * expected values.
     */
    public static final String FONT_ADJUSTMENT_TYPE = "font_adjustment_type";
    public static final int FONT_ADJ_TYPE_CONTACTS = 0;
    public static final int FONT_ADJ_TYPE_MESSAGES = 1;
    public static final int FONT_ADJ_TYPE_MARKS = 2;


    /**
     * Inflated content view; every findViewById in onCreate searches under this root.
     */
    private View rootView = null;

    /**
     * Created in onCreate and null before then, which is why onStart, onBackPressed and
     * invalidateActionBar test it before use.
     */
    private FontSettingsController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Contacts is the starting value when there is no Intent, and it is also the fallback
        // passed to BundleUtils.getInt.
        int type = FONT_ADJ_TYPE_CONTACTS;

        Intent i = getIntent();
        if(i != null)
            type = BundleUtils.getInt(i, FONT_ADJUSTMENT_TYPE, FONT_ADJ_TYPE_CONTACTS);

        LayoutInflater li = getInflater(this);

        rootView = li.inflate(layoutForType(type), null);
        setContentView(rootView);

        // The controller calls this listener when it decides the screen should close, and the
        // activity then finishes itself.
        controller = new FontSettingsController(this, type, new FontSettingsController.OnCloseListener() {
            @Override
            public void onClosed() {
                finish();
            }
        });

        // contacts setup
        LinearLayout contactsMainLayout = null;
        TextView contactUserName = null;
        TextView contactOrgName = null;
        TextView contactGroupName = null;
        ImageView contactGroupImage = null;
        Button btnContactUserSizeDec = null;
        Button btnContactUserSizeInc = null;
        Button btnContactOrgSizeDec = null;
        Button btnContactOrgSizeInc = null;
        Button btnContactGroupSizeDec = null;
        Button btnContactGroupSizeInc = null;

        // messages setup
        LinearLayout messagesMainLayout = null;
        LinearLayout messagesMsgLayout = null;
        TextView messagesTextView = null;
        TextView messagesDateView = null;
        Button messagesBtnTextSizeDec = null;
        Button messagesBtnTextSizeInc = null;
        Button messagesBtnDateSizeDec = null;
        Button messagesBtnDateSizeInc = null;
        Button messagesBtnLineSpacingDec = null;
        Button messagesBtnLineSpacingInc = null;

        // marks setup
        LinearLayout marksMainLayout = null;
        TextView marksTextView = null;

        EditText userSizeValue = null; // contacts
        EditText orgSizeValue = null; // contacts
        EditText groupSizeValue = null; // contacts

        // edditing controls for messages & marks
        EditText messagesTextSizeValue = null;
        EditText dateSizeValue = null;
        EditText lineSpacingValue = null;
        EditText marksTextSizeValue = null;
        EditText marksLineSpacingValue = null;

        Button btnSave = null;

        // Only the case for the chosen type fills its variables, so bind receives nulls for the
        // controls of the other two types. An unknown type, such as 5, still gets the contacts
        // layout from layoutForType, but no case matches it, so every view slot passed to bind is
        // null.
        switch( type ) {
            case FONT_ADJ_TYPE_CONTACTS:
                // Caption labels are enlarged here, before bind, and the activity does not keep
                // references to them.
                TextStyleUtils.setLargeTextSize( rootView.findViewById( R.id.fontAdjustContactGroupSizeCaption ) );
                TextStyleUtils.setLargeTextSize( rootView.findViewById( R.id.fontAdjustContactUserSizeCaption ) );
                TextStyleUtils.setLargeTextSize( rootView.findViewById( R.id.fontAdjustContactOrgSizeCaption ) );

                contactsMainLayout = (LinearLayout) rootView.findViewById( R.id.fontAdjustContactsMainLayout );
                contactUserName = (TextView) rootView.findViewById( R.id.fontAdjustContactUserName );
                contactOrgName = (TextView) rootView.findViewById( R.id.fontAdjustContactOrgName );
                contactGroupName = (TextView) rootView.findViewById( R.id.fontAdjustContactGroupName );
                contactGroupImage = (ImageView) rootView.findViewById( R.id.fontAdjustContactGroupImg );

                btnContactUserSizeDec = (Button) rootView.findViewById( R.id.fontAdjustContactUserSizeDecBtn );
                btnContactUserSizeInc = (Button) rootView.findViewById( R.id.fontAdjustContactUserSizeIncBtn );
                userSizeValue = (EditText) rootView.findViewById( R.id.fontAdjustContactUserSizeValue );

                btnContactOrgSizeDec = (Button) rootView.findViewById( R.id.fontAdjustContactOrgSizeDecBtn );
                btnContactOrgSizeInc = (Button) rootView.findViewById( R.id.fontAdjustContactOrgSizeIncBtn );
                orgSizeValue = (EditText) rootView.findViewById( R.id.fontAdjustContactOrgSizeValue );

                btnContactGroupSizeDec = (Button) rootView.findViewById( R.id.fontAdjustContactGroupSizeDecBtn );
                btnContactGroupSizeInc = (Button) rootView.findViewById( R.id.fontAdjustContactGroupSizeIncBtn );
                groupSizeValue = (EditText) rootView.findViewById( R.id.fontAdjustContactGroupSizeValue );

                btnSave = (Button) rootView.findViewById( R.id.fontAdjustContactSave );

                break;
            case FONT_ADJ_TYPE_MESSAGES:
                TextStyleUtils.setLargeTextSize( rootView.findViewById( R.id.fontAdjustMessagesTextSizeCaption ) );
                TextStyleUtils.setLargeTextSize( rootView.findViewById( R.id.fontAdjustMessagesDateSizeCaption ) );
                TextStyleUtils.setLargeTextSize( rootView.findViewById( R.id.fontAdjustMessagesLineSpacingCaption ) );

                messagesMainLayout = (LinearLayout) rootView.findViewById( R.id.fontAdjustMessagesMainLayout );
                messagesMsgLayout = (LinearLayout) rootView.findViewById( R.id.fontAdjustMessagesMsgLayout );
                messagesTextView = (TextView) rootView.findViewById( R.id.fontAdjustMessagesText );
                // The sample message text is set to medium size right after lookup, so it has a
                // known size before the controller receives it.
                TextStyleUtils.setMediumTextSize( messagesTextView );
                messagesDateView = (TextView) rootView.findViewById( R.id.fontAdjustMessagesDate );
                messagesBtnTextSizeDec = (Button) rootView.findViewById( R.id.fontAdjustMessagesTextSizeDecBtn );
                messagesBtnTextSizeInc = (Button) rootView.findViewById( R.id.fontAdjustMessagesTextSizeIncBtn );
                messagesTextSizeValue = (EditText) rootView.findViewById( R.id.fontAdjustMessagesTextSizeValue );
                messagesBtnDateSizeDec = (Button) rootView.findViewById( R.id.fontAdjustMessagesDateSizeDecBtn );
                messagesBtnDateSizeInc = (Button) rootView.findViewById( R.id.fontAdjustMessagesDateSizeIncBtn );
                dateSizeValue = (EditText) rootView.findViewById( R.id.fontAdjustMessagesDateSizeValue );
                messagesBtnLineSpacingDec = (Button) rootView.findViewById( R.id.fontAdjustMessagesLineSpacingSizeDecBtn );
                messagesBtnLineSpacingInc = (Button) rootView.findViewById( R.id.fontAdjustMessagesLineSpacingSizeIncBtn );
                lineSpacingValue = (EditText) rootView.findViewById( R.id.fontAdjustMessagesLineSpacingSizeValue );
                btnSave = (Button) rootView.findViewById( R.id.fontAdjustMessagesSave );

                break;
            case FONT_ADJ_TYPE_MARKS:
                TextStyleUtils.setLargeTextSize( rootView.findViewById( R.id.marksTextSizeCaptionText ) );
                TextStyleUtils.setLargeTextSize( rootView.findViewById( R.id.marksLineSpacingCaptionText ) );

                marksMainLayout = (LinearLayout) rootView.findViewById( R.id.fontAdjustMarksMainLayout );
                marksTextView = (TextView) rootView.findViewById( R.id.fontAdjustMarksText );
                // The marks layout reuses the messages variables for its sample container and its
                // text-size and line-spacing buttons, so bind gets these marks controls in the
                // messages slots. The date-size buttons and the date view stay null for marks.
                messagesMsgLayout = (LinearLayout) rootView.findViewById( R.id.fontAdjustMarksMsgLayout );

                messagesBtnTextSizeDec = (Button) rootView.findViewById( R.id.fontAdjustMarksTextSizeDecBtn );
                messagesBtnTextSizeInc = (Button) rootView.findViewById( R.id.fontAdjustMarksTextSizeIncBtn );
                // Marks keeps its own value fields instead of sharing the messages ones, so the
                // messages value slots stay null for this type.
                marksTextSizeValue = (EditText) rootView.findViewById( R.id.fontAdjustMarksTextSizeValue );

                messagesBtnLineSpacingDec = (Button) rootView.findViewById( R.id.fontAdjustMarksLineSpacingSizeDecBtn );
                messagesBtnLineSpacingInc = (Button) rootView.findViewById( R.id.fontAdjustMarksLineSpacingSizeIncBtn );
                marksLineSpacingValue = (EditText) rootView.findViewById( R.id.fontAdjustMarksLineSpacingSizeValue );

                btnSave = (Button) rootView.findViewById( R.id.fontAdjustMarksSave );
                break;
        }

        // The arguments are positional, so their order must match the parameter order of
        // FontSettingsController.bind. The slot right after btnSave always receives null.
        controller.bind(
                contactsMainLayout,
                contactUserName,
                contactOrgName,
                contactGroupName,
                contactGroupImage,
                btnContactUserSizeDec,
                btnContactUserSizeInc,
                btnContactOrgSizeDec,
                btnContactOrgSizeInc,
                btnContactGroupSizeDec,
                btnContactGroupSizeInc,

                // messages setup
                messagesMainLayout,
                messagesMsgLayout,
                messagesTextView,
                messagesDateView,
                messagesBtnTextSizeDec,
                messagesBtnTextSizeInc,
                messagesBtnDateSizeDec,
                messagesBtnDateSizeInc,
                messagesBtnLineSpacingDec,
                messagesBtnLineSpacingInc,

                // marks setup
                marksMainLayout,
                marksTextView,

                btnSave, // common save button

                null,
                userSizeValue, // contacts
                orgSizeValue, // contacts
                groupSizeValue, // contacts

                // edditing controls for messages & marks
                messagesTextSizeValue,
                dateSizeValue,
                lineSpacingValue,
                marksTextSizeValue,
                marksLineSpacingValue
                );
    }

    /**
     * Maps the type to a layout resource: 1 gives the messages layout, 2 gives the marks layout,
     * and any other value, including 0, gives the contacts layout.
     */
    private int layoutForType(int type) {
        return type == FONT_ADJ_TYPE_MESSAGES ?
                R.layout.font_adjustment_messages : type == FONT_ADJ_TYPE_MARKS ?
                R.layout.font_adjustment_marks : R.layout.font_adjustment_contacts;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onStart() {
        // Runs each time the activity becomes visible, after onCreate has built the controller, so
        // the controller refreshes again when the user returns to the screen.
        super.onStart();

        if (controller != null) {
            controller.refresh();
        } else {
            SessionManager.logNullContract("fontAdjustmentRepresentationController", "onStart");
        }
    }

    @Override
    public void onBackPressed() {
        if (controller != null) {
            // A true result from confirmClose means the controller has taken over the back press,
            // so the default handling is skipped and the activity stays open. A false result falls
            // through to the default back behaviour.
            if(controller.confirmClose() ) return;
        } else {
            SessionManager.logNullContract("fontAdjustmentRepresentationController", "onBackPressed");
        }
        // Reached when the controller is missing or declines the back press, so the standard back
        // action runs.
        super.onBackPressed();
    }

    @Override
    public String getActivityName() {
        // Fixed name string returned to BaseActivity in place of one derived from the class.
        return "FontAdjustmentActivity";
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();

        // Falls back to an empty title when the controller is missing, so setActionBarTitle never
        // receives a value left over from earlier.
        String title = "";

        if(controller != null) title = controller.getTitle();
        else SessionManager.logNullContract("fontAdjustmentRepresentationController", "invalidateActionBarForActivity");

        setActionBarTitle(title);

        // Called after the title is set so that the action bar shows the new title.
        updateActionBar();
    }
}
