/*
 * Builds and shows a styled confirmation dialog with three choice buttons and a close button, and
 * reports the user's pick as an int to a ChoiceCallback. The static currentDialog holds the dialog
 * now on screen. Each call of showCopyMoveConfirmation first closes the previous dialog through
 * dismissCurrent, and each button handler closes the dialog before calling back. Cancel (-1) is
 * reported by the cancel button, by the close button and by the dialog's own cancel event. The
 * panels get nine-patch backgrounds, and the buttons get tinted copies of their layout
 * backgrounds.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;

/**
 * Диалоги копирования/перемещения с подтверждением: "Все равно выполнить",
 * "Изменить название" и "Отмена".
 */
public class CopyMoveDialog {

    /** Коллбэк выбора в диалоге копирования/перемещения с подтверждением */
    public interface ChoiceCallback {
        /** @param choice 0 = "Все равно выполнить", 1 = "Изменить название", -1 = "Отмена" */
        public void onChoice(int choice);
    }

    /**
     * Tracks one confirmation dialog at a time. It is set in showCopyMoveConfirmation and cleared
     * by dismissCurrent, which the buttons and the dismiss listener call. It is separate from
     * FolderDialog's field, so showing one kind of dialog does not close the other.
     */
    private static Dialog currentDialog;

    /**
     * Clears the reference after dismissing, so a second call passes null to
     * BaseActivity.dismissDialog.
     */
    public static void dismissCurrent() {
        BaseActivity.dismissDialog(currentDialog);
        currentDialog = null;
    }

    /**
     * Диалог копирования/перемещения с подтверждением:
     * "Все равно выполнить" / "Изменить название" / "Отмена".
     * @param activity контекст
     * @param caption заголовок диалога
     * @param info текст информационного сообщения
     * @param choiceCallback коллбэк выбора
     */
    public static void showCopyMoveConfirmation(final BaseActivity activity, String caption, String info, final ChoiceCallback choiceCallback) {
        // The previous dialog is closed even when activity is null and the method then returns
        // without showing anything.
        dismissCurrent();

        if (activity == null) {
            return;
        }

        // The view is inflated with no parent, so the dialog's window hosts it directly.
        LayoutInflater inflater = BaseActivity.getInflater(activity);
        View dialogView = inflater.inflate(R.layout.copy_move_confirmation_dialog_layout, null);

        Dialog dialog = DialogFactory.createDialog(activity, dialogView);
        // Stored before any listener is attached, so the dismiss listener below compares against
        // and clears this exact instance.
        currentDialog = dialog;
        dialog.setCanceledOnTouchOutside(true);
        // An outside touch or a cancel event ends the dialog without a button handler, so this
        // listener is what reports -1 on those paths.
        dialog.setOnCancelListener(new Dialog.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                if (choiceCallback != null) {
                    choiceCallback.onChoice(-1);
                }
            }
        });
        // Removes the window title bar so that only the inflated caption panel shows a title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        /* top -> login_top.9 */
        {
            // Each of the four panels gets its own nine-patch from the mipmap resources. The cast
            // assumes DrawableUtils.getDrawable returns a NinePatchDrawable for these ids.
            LinearLayout topLayout = (LinearLayout) dialogView.findViewById(R.id.copyMoveConfirmationDialogTopLay);
            NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top);
            WebCompat.setBackgroundCompat(topLayout, ninePatchDrawable);
        }

        /* caption -> login_top_content.9 */
        int bottomPadding = TextStyleUtils.dpToPx(15.0f, activity);
        {
            LinearLayout capLayout = (LinearLayout) dialogView.findViewById(R.id.copyMoveConfirmationDialogCaptionLay);
            NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top_content);
            WebCompat.setBackgroundCompat(capLayout, ninePatchDrawable);
            // Padding is set after the background because a nine-patch background can replace the
            // view's padding. Only bottom space is kept, and left, top and right are reset to 0.
            capLayout.setPadding(0, 0, 0, bottomPadding);
        }

        /* diag caption text */
        {
            TextView textView = (TextView) dialogView.findViewById(R.id.copyMoveConfirmationDialogCaptionText);
            textView.setText(caption);
            TextStyleUtils.setMediumTextSize(textView);
        }

        /* info text */
        {
            TextView textView = (TextView) dialogView.findViewById(R.id.copyMoveConfirmationInfoText);
            textView.setText(info);
            TextStyleUtils.setMediumTextSize(textView);
        }

        /* middle -> login_bottom_content.9 */
        int padding = TextStyleUtils.dpToPx(10.0f, activity);
        {
            LinearLayout midLayout = (LinearLayout) dialogView.findViewById(R.id.copyMoveConfirmationMiddleLay);
            NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom_content);
            WebCompat.setBackgroundCompat(midLayout, ninePatchDrawable);
            // Horizontal padding only, applied after the background for the same reason as the
            // caption panel.
            midLayout.setPadding(padding, 0, padding, 0);
        }

        /* bottom -> login_bottom.9 */
        {
            LinearLayout botLayout = (LinearLayout) dialogView.findViewById(R.id.copyMoveConfirmationDialogBottomLay);
            NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom);
            WebCompat.setBackgroundCompat(botLayout, ninePatchDrawable);
        }

        /* "Всё равно выполнить" кнопка — красная */
        int buttonPadding = TextStyleUtils.dpToPx(11.5f, activity);
        {
            // Each of the three buttons uses the same buttonPadding value, computed once above.
            LinearLayout doAnywayLayout = (LinearLayout) dialogView.findViewById(R.id.copyMoveConfirmationDoAnywayLayout);
            // The layout's background is copied through its constant state and mutated, so the
            // color set below stays on this button instead of recoloring other views that load the
            // same background resource. The cast that follows needs this background to be a
            // GradientDrawable, and getBackground must not be null.
            Drawable drawable = doAnywayLayout.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) drawable).setColor(Color.parseColor("#FC0000"));
            WebCompat.setBackgroundCompat(doAnywayLayout, drawable);
            // Only vertical padding is kept, applied after the background has been replaced.
            doAnywayLayout.setPadding(0, buttonPadding, 0, buttonPadding);

            TextView doAnywayText = (TextView) dialogView.findViewById(R.id.copyMoveConfirmationDoAnywayText);
            TextStyleUtils.setMediumTextSize(doAnywayText);

            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View view) {
                    // This dialog is closed before the callback runs, so a dialog that the
                    // callback opens stays showing.
                    dismissCurrent();
                    if (choiceCallback != null) {
                        choiceCallback.onChoice(0);
                    }
                }
            };

            // The same listener is set on the text as well, so a tap that the text view takes for
            // itself gives the same choice as a tap on the layout.
            doAnywayLayout.setOnClickListener(listener);
            doAnywayText.setOnClickListener(listener);
        }

        /* "Изменить название" кнопка — зеленая */
        {
            LinearLayout changeNameLayout = (LinearLayout) dialogView.findViewById(R.id.copyMoveConfirmationChangeNameLayout);
            Drawable drawable = changeNameLayout.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) drawable).setColor(Color.parseColor("#00B955"));
            WebCompat.setBackgroundCompat(changeNameLayout, drawable);
            changeNameLayout.setPadding(0, buttonPadding, 0, buttonPadding);

            TextView changeNameText = (TextView) dialogView.findViewById(R.id.copyMoveConfirmationChangeNameText);
            TextStyleUtils.setMediumTextSize(changeNameText);

            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View view) {
                    // Same order as the do-anyway button: close first, then report 1.
                    dismissCurrent();
                    if (choiceCallback != null) {
                        choiceCallback.onChoice(1);
                    }
                }
            };

            changeNameLayout.setOnClickListener(listener);
            changeNameText.setOnClickListener(listener);
        }

        /* "Отмена" кнопка — серая */
        {
            LinearLayout cancelLayout = (LinearLayout) dialogView.findViewById(R.id.copyMoveConfirmationCancelLayout);
            Drawable drawable = cancelLayout.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) drawable).setColor(Color.parseColor("#A9A9A9"));
            WebCompat.setBackgroundCompat(cancelLayout, drawable);
            cancelLayout.setPadding(0, buttonPadding, 0, buttonPadding);

            TextView cancelText = (TextView) dialogView.findViewById(R.id.copyMoveConfirmationCancelText);
            TextStyleUtils.setMediumTextSize(cancelText);

            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View view) {
                    // Reports the same -1 as the close button and the cancel event, so the
                    // callback cannot tell these three apart.
                    dismissCurrent();
                    if (choiceCallback != null) {
                        choiceCallback.onChoice(-1);
                    }
                }
            };

            cancelLayout.setOnClickListener(listener);
            cancelText.setOnClickListener(listener);
        }

        /* btnClose */
        {
            ImageButton btnClose = (ImageButton) dialogView.findViewById(R.id.copyMoveConfirmationDialogCaptionBtnClose);
            // The caption's close button also closes first and then reports -1.
            btnClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dismissCurrent();
                    if (choiceCallback != null) {
                        choiceCallback.onChoice(-1);
                    }
                }
            });
        }

        /* dialog listeners */
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // After a button handler has run, currentDialog is either null or a newer dialog
                // opened by the callback, so this test fails and nothing else is closed. It passes
                // when the dialog ends some other way, such as by cancel, and then the static
                // reference is cleared.
                if (dialog == currentDialog) {
                    dismissCurrent();
                }
            }
        });

        // With a transparent window background, the nine-patch panels alone form the visible shape
        // and the default dialog background does not show behind them.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

}
