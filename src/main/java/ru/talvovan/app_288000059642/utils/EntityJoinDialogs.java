/*
 * Shows a modal dialog in which the user confirms joining or leaving an entity, with an optional
 * checkbox for a channel subscription. One dialog at a time is tracked in a static field, and each
 * show call first dismisses the previous one. The dialog is built from an inflated layout whose
 * parts get nine-patch backgrounds and styled text. The OK button reports the chosen subscription
 * state to the listener, while cancel and close only dismiss. Errors raised while building the
 * dialog are logged rather than thrown to the caller.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.FontSettingsController;

public class EntityJoinDialogs {
    /**
     * Receives the subscription state the user confirmed with OK; it is not called on cancel or
     * close.
     */
    public interface JoinActionListener {
        void onChoice(boolean subscribed);
    }

    /**
     * Shared across calls: it is set on each show and cleared on dismiss, so every button handler
     * acts on the most recent dialog.
     */
    private static Dialog dialog = null;
    private static float dialogWidth = 0;

    /**
     * The reference is cleared after dismissing, so the next show call starts with no tracked
     * dialog.
     */
    public static void dismissDialog() {
        BaseActivity.dismissSafely(dialog);
        dialog = null;
    }

    public static void showJoinActionDialog(final AppCompatActivity context, String typeTitle, boolean isJoinAction, final boolean isSubscribed, final JoinActionListener listener) {
        try {
            // An earlier dialog is closed before the arguments are checked, so even a rejected
            // call leaves no old dialog open.
            dismissDialog();
            if (context == null || StringUtils.isBlank(typeTitle)) {
                AppLogger.logError("BEJOINACTION", "showTalvovanEntityJoinActionDialog no context or bad user");
                return;
            }

            LayoutInflater inflater = BaseActivity.getInflater(context);
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.talvovan_entity_join_action_dialog_layout, null);
            dialog = DialogFactory.createDialog(context, layout);
            // The title feature has to be requested before the dialog is shown; the layout's own
            // caption row takes the place of the system title.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Despite its name, this holds a scaled font size derived from the contacts user name
            // setting; below it is used as the text size for the type title and the checkbox.
            dialogWidth = TextStyleUtils.toScaledSize((int) FontSettingsController.getContactsUserNameSize());

            LinearLayout topLayout = (LinearLayout)layout.findViewById(R.id.talvovanEntityJoinActionDialogTopPart);
            NinePatchDrawable npd = (NinePatchDrawable)DrawableUtils.getDrawable(context, R.mipmap.login_top);
            WebCompat.setBackgroundCompat(topLayout, npd);

            int captionPadding = TextStyleUtils.dpToPx(15,context);
            LinearLayout topContentLayout = (LinearLayout)layout.findViewById(R.id.talvovanEntityJoinActionDialogCaptionLayout);
            WebCompat.setBackgroundCompat(topContentLayout, (NinePatchDrawable)DrawableUtils.getDrawable(context, R.mipmap.login_top_content));
            topContentLayout.setPadding(0,0,0,captionPadding);

            int midPadding = TextStyleUtils.dpToPx(10,context);
            LinearLayout centerContentLayout = (LinearLayout)layout.findViewById(R.id.talvovanEntityJoinActionDialogMiddlePart);
            WebCompat.setBackgroundCompat(centerContentLayout, (NinePatchDrawable)DrawableUtils.getDrawable(context, R.mipmap.login_bottom_content));
            centerContentLayout.setPadding(midPadding,0,midPadding,0);

            LinearLayout bottomLayout = (LinearLayout)layout.findViewById(R.id.talvovanEntityJoinActionDialogBottomPart);
            WebCompat.setBackgroundCompat(bottomLayout, (NinePatchDrawable)DrawableUtils.getDrawable(context, R.mipmap.login_bottom));

            TextView captionView = layout.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText);
            TextStyleUtils.styleCaption(captionView, context);
            captionView.setSingleLine(true);
            captionView.setEllipsize(TextUtils.TruncateAt.END);
            captionView.setText(isJoinAction ? "Вступить" : "Покинуть");

            TextView typeTitleView = layout.findViewById(R.id.talvovanEntityJoinActionDialogTypeCaptionText);
            TextStyleUtils.styleText(typeTitleView, context, dialogWidth);
            typeTitleView.setText(typeTitle);

            // The checkbox is visible only when the action would change the subscription, that is
            // when joining while unsubscribed or leaving while subscribed, which means
            // isJoinAction differs from isSubscribed.
            boolean isShowSubscriptionCheckbox = isJoinAction && !isSubscribed || !isJoinAction && isSubscribed;
            LinearLayout subscriptionLayout = layout.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout);
            subscriptionLayout.setVisibility(isShowSubscriptionCheckbox ? View.VISIBLE : View.GONE);
            CheckBox subscriptionCheckBox = layout.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);
            TextStyleUtils.styleCheckBox(subscriptionCheckBox, context);
            TextStyleUtils.setTextSize(subscriptionCheckBox, dialogWidth);
            subscriptionCheckBox.setText(isJoinAction ? "Подписаться на канал" : "Оставить подписку на канал");
            // The checkbox starts at the current state, so when it is hidden, OK reports
            // isSubscribed unchanged.
            subscriptionCheckBox.setChecked(isSubscribed);

            ImageButton btnOk = (ImageButton) layout.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is notified before the dialog is dismissed; without a listener,
                    // OK only dismisses.
                    if (listener != null) {
                        boolean subscribed = isSubscribed;
                        if (subscriptionCheckBox != null) {
                            subscribed = subscriptionCheckBox.isChecked();
                        }
                        listener.onChoice(subscribed);
                    }
                    dismissDialog();
                }
            });
            View.OnClickListener onDismiss = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialog();
                }
            };
            ImageButton btnCancel = layout.findViewById(R.id.talvovanEntityJoinActionDialogBtnCancel);
            btnCancel.setOnClickListener(onDismiss);
            ImageButton btnClose = layout.findViewById(R.id.talvovanEntityJoinActionDialogCaptionBtnClose);
            btnClose.setOnClickListener(onDismiss);

            // A transparent window background lets the nine-patch parts define the visible shape;
            // the window spans the full width and wraps its content in height.
            Window dialogWindow = dialog.getWindow();
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.show();
        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logError("BEJOINACTION", "showTalvovanEntityJoinActionDialog exception");
        }
    }
}
