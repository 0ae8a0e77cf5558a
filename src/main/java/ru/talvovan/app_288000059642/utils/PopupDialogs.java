/*
 * Shows one HTML text popup at a time at a vertical position the caller gives. The static
 * currentDialog links showPopup and dismissPopup, so each new popup first closes the previous one,
 * and dismissPopup can close it from anywhere.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Dialog;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.marks.FontSettingsController;

public class PopupDialogs {

    private static Dialog currentDialog;

    public static void showPopup(BaseActivity activity, String textHtml, int y)
    {
        // Dismissal runs before the argument checks, so a call with null or empty text still
        // closes any open popup.
        dismissPopup();
        if (activity == null || textHtml == null || textHtml.length() == 0)
            return;

        // Сам диалог
        LayoutInflater inflater = BaseActivity.getInflater(activity);
        final View v = inflater.inflate(R.layout.repost_popup_dialog_layout, null);
        currentDialog = DialogFactory.createStyledDialog(activity, R.style.MenuDialogTheme, v);
        currentDialog.setCanceledOnTouchOutside(true); // Закрытие при нажатии извне

        // Диалог без заголовка
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final LinearLayout lla = (LinearLayout)v.findViewById(R.id.repostPopupDialogLayout);
        TextView tv = (TextView)v.findViewById(R.id.repostPopupDialogTextView);
        TextStyleUtils.applyTypeface(tv, activity);
        // Устанавливаем текст
        TextStyleUtils.setViewTextSize(tv, FontSettingsController.getMessagesTextSize());
        tv.setText(Html.fromHtml(textHtml));

        // Положение окна
        Window window = currentDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // x and width together leave a 10dp gap on each side: with a 1080px window, no left offset
        // and 10dp = 30px, x is 30 and width is 1080-30-30 = 1020.
        wlp.gravity = Gravity.TOP|Gravity.LEFT ;
        int dpUnit = TextStyleUtils.dpToPx(10, activity);
        wlp.x = DrawableUtils.getDisplayInfo().leftOffset + dpUnit;
        // y is used as given, as a pixel offset from the top of the window, not from any view.
        wlp.y = y;
        wlp.width = activity.getWindowSize().x - wlp.x - dpUnit;
        window.setAttributes(wlp);
        // Без затемнения фона
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        currentDialog.show();
    } // showPopup()

    public static void dismissPopup() {
        // Clearing the field after dismissal keeps a later call from acting on a dialog that is
        // already gone.
        BaseActivity.dismissDialog(currentDialog);
        currentDialog = null;
    }
} // class PopupDialogs
