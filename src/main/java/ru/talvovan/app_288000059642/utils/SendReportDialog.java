/*
 * Shows a modal dialog in which the user can add a note before the app's logs are sent as a report
 * or screenshot report. The dialog is held in one static field, so each new show first dismisses
 * the previous one, and every close path clears the field. The OK handler builds a text block from
 * the origin and the user's note. It passes that block to AppLogger.sendLogsWithOptions along with
 * the silent flag and the success and error callbacks. Cancel and close only hide the keyboard and
 * dismiss the dialog.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.FontSettingsController;

public class SendReportDialog {
    /**
     * Holds the dialog currently open, or null. It is shared by every call and by all of the click
     * handlers.
     */
    private static Dialog dialog = null;
    /**
     * Recomputed on each show from the medium text size setting and passed to the note field's
     * styling.
     */
    public static float dialogWidth;

    /**
     * Any exception while building or showing the dialog is logged rather than thrown.
     */
    public static void showSendReportDialog(final androidx.appcompat.app.AppCompatActivity activity, final String origin, final String reportName, final boolean isSilent, final Runnable onSuccess, final Runnable onError) {
        try {
            // The old dialog is dismissed before the null check, so even a call without an
            // activity closes an earlier dialog.
            BaseActivity.dismissDialog(dialog);
            dialog = null;
            if (activity == null) {
                AppLogger.logError("SRFUD", "showDialogForSendReportFromUser no context");
                return;
            }

            View inflatedView = BaseActivity.getInflater(activity).inflate(R.layout.send_report_dialog_layout, null);

            RelativeLayout dialogLayout = (RelativeLayout) inflatedView;
            dialog = DialogFactory.createDialog(activity, dialogLayout);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialogWidth = TextStyleUtils.getMediumTextSizeOr((int) FontSettingsController.getContactsOrgNameSize());

            // Each of the four blocks (top, caption, middle, bottom) gets its own nine-patch
            // background; the casts need these resources to load as NinePatchDrawable.
            LinearLayout blockLayout = (LinearLayout) dialogLayout.findViewById(R.id.sendReportDialogTopPart);
            WebCompat.setBackgroundCompat(blockLayout, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top));

            blockLayout = (LinearLayout) dialogLayout.findViewById(R.id.sendReportDialogCaptionLayout);
            WebCompat.setBackgroundCompat(blockLayout, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top_content));
            int padding = TextStyleUtils.dpToPx(15.0f, activity);
            blockLayout.setPadding(0, 0, 0, padding);

            blockLayout = (LinearLayout) dialogLayout.findViewById(R.id.sendReportDialogMiddlePart);
            WebCompat.setBackgroundCompat(blockLayout, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom_content));
            padding = TextStyleUtils.dpToPx(10.0f, activity);
            blockLayout.setPadding(padding, 0, padding, 0);

            blockLayout = (LinearLayout) dialogLayout.findViewById(R.id.sendReportDialogBottomPart);
            WebCompat.setBackgroundCompat(blockLayout, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom));


            String reportTitleStr = reportName;
            // A null or empty reportName falls back to the default name, which is used in both the
            // caption and the hint.
            if (StringUtils.isEmpty(reportTitleStr)) {
                reportTitleStr = "отчета";
            }

            TextView captionView = (TextView) dialogLayout.findViewById(R.id.sendReportDialogCaptionText);
            final TextView sendReportDialogCaptionText = captionView;
            TextStyleUtils.applyTypefaceAndSize(sendReportDialogCaptionText, activity);
            sendReportDialogCaptionText.setText(String.format("Отправка %s", reportTitleStr));

            final TextView sendReportDialogTextInfo = (TextView) dialogLayout.findViewById(R.id.sendReportDialogTextInfo);
            TextStyleUtils.setMediumTextSize(sendReportDialogTextInfo);
            // The info line starts hidden, and nothing in this method makes it visible.
            sendReportDialogTextInfo.setVisibility(View.GONE);

            final EditText editTextView = (EditText) dialogLayout.findViewById(R.id.sendReportDialogEditText);
            final EditText sendReportDialogEditText = editTextView;
            TextStyleUtils.applyTextStyle(sendReportDialogEditText, activity, dialogWidth);
            // The note field is styled, its background cleared and its text reset before the
            // message bubble background is applied.
            WebCompat.setBackgroundCompat(sendReportDialogEditText, null);

            sendReportDialogEditText.setText("");
            WebCompat.setBackgroundCompat(sendReportDialogEditText, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.drawable.msg_bg_in));

            sendReportDialogEditText.setHint(String.format("Опишите, пожалуйста, причину отправки %s для разработчиков (необязательно)", reportTitleStr));


            ImageButton okButton = (ImageButton) dialogLayout.findViewById(R.id.sendReportDialogBtnOk);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Example: origin "menu" and note "abc" give
                    // "\r\nuser_report>origin=menu\r\nuser_report>user_text=\r\nabc\r\n". A null
                    // origin prints "(null)" and a null note prints "(empty)".
                    StringBuilder sb = new StringBuilder();
                    sb.append("\r\n");

                    sb.append("user_report");
                    sb.append(">");
                    sb.append("origin");
                    sb.append("=");
                    sb.append(StringUtils.valueOrDefault(origin, "(null)"));

                    String userText = null;
                    try {
                        userText = sendReportDialogEditText != null ? sendReportDialogEditText.getText().toString() : null;
                        if (userText != null) {
                            // Normalization runs before the length check, so the limit applies to
                            // the normalized text. A 1500-character note becomes "(cut first
                            // 1000)>>" followed by its first 1000 characters.
                            userText = StringUtils.normalizeText(userText);
                            if (userText.length() > 1000) {
                                userText = "(cut first 1000)" + ">>" + userText.substring(0, 1000);
                            }
                        }
                    } catch (Exception e2) {
                    }


                    sb.append("\r\n");
                    sb.append("user_report");
                    sb.append(">");
                    sb.append("user_text");
                    sb.append("=");
                    sb.append("\r\n");
                    sb.append(StringUtils.valueOrDefault(userText, "(empty)"));
                    sb.append("\r\n");

                    // The log key is "report," followed by AppLogger's config names. The built
                    // text goes in as the last argument, and the success and error callbacks are
                    // handed to sendLogsWithOptions.
                    String logKey = String.format("report,%s", AppLogger.getConfigNames());
                    AppLogger.sendLogsWithOptions(activity, logKey, "report", isSilent, 0, onSuccess, onError, sb.toString());
                    // The dialog closes right after the send call returns. The static field is
                    // then cleared so the next show starts fresh.
                    BaseActivity.hideKeyboard(activity, sendReportDialogEditText);
                    BaseActivity.dismissDialog(dialog);
                    dialog = null;
                }
            });

            // Cancel and the caption close button share this listener, and neither sends anything.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseActivity.hideKeyboard(activity, sendReportDialogEditText);
                    BaseActivity.dismissDialog(dialog);
                    dialog = null;
                }
            };

            ImageButton cancelButton = (ImageButton) dialogLayout.findViewById(R.id.sendReportDialogBtnCancel);
            cancelButton.setOnClickListener(onClickListener);
            ImageButton closeButton = (ImageButton) dialogLayout.findViewById(R.id.sendReportDialogCaptionBtnClose);
            closeButton.setOnClickListener(onClickListener);

            // A transparent window background leaves only the nine-patch blocks visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        } catch (Exception ex) {
            AppLogger.logException(ex);
            AppLogger.logError("SRFUD", "showDialogForSendReportFromUser exception");
        }
    }

    /**
     * Both shortcuts pass a fixed report name and no callbacks.
     */
    public static void showReportDialog(androidx.appcompat.app.AppCompatActivity activity, String origin, boolean isSilent) {
        showSendReportDialog(activity, origin, "отчета", isSilent, null, null);
    }

    public static void showScreenshotDialog(androidx.appcompat.app.AppCompatActivity activity, String origin, boolean isSilent) {
        showSendReportDialog(activity, origin, "снимка экрана", isSilent, null, null);
    }
}
