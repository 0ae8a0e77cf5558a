/*
 * Shows a modal dialog that asks for a login and password and reports the outcome through a
 * callback. One static reference holds the dialog now on screen: showing a new dialog first closes
 * the old one, the buttons clear the reference, and the dismiss listener checks it to tell a
 * button close from a close by back or a touch outside. OK checks both fields before it reports
 * result 0 with the values. Cancel, back and a touch outside report result 1 with nulls. The login
 * field gets focus and the keyboard shortly after the dialog appears.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;

public class CredentialsDialog
{
    /**
     * Result 0 means OK was pressed with both fields filled; result 1 means the dialog was
     * cancelled, and login and password are then null.
     */
    public interface CredentialsCallback
    {
        void onCredentialsResult(int result, String login, String password);
    }

    /**
     * The dialog shown last that has not been closed by its buttons or by dismissDialog, or null.
     */
    static private Dialog currentDialog = null;

    /**
     * Opens the keyboard on the given field 300 ms after the dialog is shown, posting the request
     * on the field itself.
     */
    static final class ShowFocusListener implements DialogInterface.OnShowListener
    {
        final EditText editText;
        final BaseActivity activity;

        ShowFocusListener(EditText editText, BaseActivity activity)
        {
            this.editText = editText;
            this.activity = activity;
        }

        public void onShow(DialogInterface paramDialogInterface)
        {
            editText.postDelayed(new FocusEditTextRunnable(this), 300L);
        }

        class FocusEditTextRunnable implements Runnable
        {
            final ShowFocusListener outer;

            FocusEditTextRunnable(ShowFocusListener outer) {
                this.outer = outer;
            }

            public void run()
            {
                BaseActivity.showKeyboard(outer.activity, outer.editText);
            }
        }
    }

    /**
     * Closes the tracked dialog, if there is one, and forgets it; showDialog calls this first, so
     * only one credentials dialog is tracked at a time.
     */
    static public void dismissDialog()
    {
        BaseActivity.dismissSafely(currentDialog);
        currentDialog = null;
    }

    /**
     * Shows a cancelable dialog, so back and a touch outside close it and report result 1.
     */
    static public void showDialog(final BaseActivity activity,
                                  final CredentialsCallback callback)
    {
        showDialog(activity, true, callback);
    }

    /**
     * A dialog that is not cancelable closes neither on back nor on a touch outside, only by its
     * buttons.
     */
    static public void showDialog(final BaseActivity activity, final boolean cancelable,
                                  final CredentialsCallback callback)
    {
        // The previous dialog closes even when the activity is null and nothing new is shown.
        dismissDialog();

        if (activity==null) return;
        final LayoutInflater layoutInflater = BaseActivity.getInflater(activity);

        final View view = layoutInflater.inflate(R.layout.webdav_enter_credentials_dialog_layout,
                null);

        final Dialog dialog = DialogFactory.createDialog(activity, view);
        // The dialog is tracked before its listeners are set, because both the click and dismiss
        // listeners compare against this reference.
        currentDialog = dialog;

        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WebCompat.setBackgroundCompat(
                (LinearLayout) view.findViewById(R.id.webdavEnterCredentialsDialogTopLay),
                (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top));

        int padding;
        // 15 dp of bottom padding under the caption; the middle block later gets 10 dp on each
        // side.
        padding = TextStyleUtils.dpToPx(15, activity);
        LinearLayout captionLayout = (LinearLayout) view.findViewById(R.id.webdavEnterCredentialsDialogCaptionLay);
        WebCompat.setBackgroundCompat(captionLayout,
                (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top_content));
        captionLayout.setPadding(0, 0, 0, padding);

        TextStyleUtils.setMediumTextSize(
                (TextView) view.findViewById(R.id.webdavEnterCredentialsDialogCaptionText));

        final EditText loginText;
        loginText = (EditText) view.findViewById(R.id.webdavEnterCredentialsLoginText);
        loginText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        TextStyleUtils.setMediumTextSize(loginText);

        final EditText passwordText;
        passwordText = (EditText) view.findViewById(R.id.webdavEnterCredentialsPasswordText);
        passwordText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        TextStyleUtils.setMediumTextSize(passwordText);

        padding = TextStyleUtils.dpToPx(10, activity);
        LinearLayout middleLay = (LinearLayout) view.findViewById(R.id.webdavEnterCredentialsDialogMiddleLay);
        WebCompat.setBackgroundCompat(middleLay,
                (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        middleLay.setPadding(padding, 0, padding, 0);

        WebCompat.setBackgroundCompat(
                (LinearLayout) view.findViewById(R.id.webdavEnterCredentialsDialogBottomLay),
                (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom));

        final ImageView btnOK = (ImageView) view.findViewById(R.id.webdavEnterCredentialsBtnOk);
        // The tag marks OK for the shared click listener; Cancel has no tag, so a click on it
        // takes the result-1 path.
        btnOK.setTag("ok");

        final ImageView btnCancel = (ImageView) view.findViewById(R.id.webdavEnterCredentialsBtnCancel);

        final View.OnClickListener onClickListener = new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (view==null) return;

                String tag = (String) view.getTag();

                String login = null;
                String password = null;
                // The result starts as a cancel, and only OK with both fields filled turns it into
                // 0.
                int result = 1;

                if ((tag!=null) && (tag.equals("ok")))
                {
                    login = loginText.getText().toString();
                    // An empty login shows a toast and returns before the callback, so the dialog
                    // stays open for another try; the password is checked the same way after it.
                    if (StringUtils.isNullOrEmpty(login))
                    {
                        Toast.makeText(activity, "Логин не может быть пустым",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    password = passwordText.getText().toString();
                    if (StringUtils.isNullOrEmpty(password))
                    {
                        Toast.makeText(activity, "Пароль не может быть пустым",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    result = 0;
                }

                if (callback!=null)
                {
                    // The callback runs before the keyboard is hidden and the dialog is closed.
                    callback.onCredentialsResult(result, login, password);
                }

                BaseActivity.hideKeyboard(activity, loginText);
                BaseActivity.hideKeyboard(activity, passwordText);
                // The callback may have shown the next dialog already: only this one closes.
                BaseActivity.dismissSafely(dialog);
                if (currentDialog == dialog)
                {
                    currentDialog = null;
                }
            }
        };
        btnOK.setOnClickListener(onClickListener);
        btnCancel.setOnClickListener(onClickListener);

        dialog.setOnShowListener(new CredentialsDialog.ShowFocusListener(loginText, activity));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface paramDialogInterface)
            {
                // The activity is told of every close, whatever caused it.
                activity.onDialogDismissed();

                // Still the current dialog only when it closed by back or a touch outside: the
                // buttons and a newer dialog have cleared or replaced the static reference.
                if (currentDialog != dialog)
                {
                    return;
                }
                currentDialog = null;

                if (callback!=null)
                {
                    // A close by back or a touch outside counts as a cancel.
                    callback.onCredentialsResult(1, null, null);
                }
            }
        });

        // Clears the default window background, which leaves the nine-patch layouts as the only
        // backdrop.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }
}
