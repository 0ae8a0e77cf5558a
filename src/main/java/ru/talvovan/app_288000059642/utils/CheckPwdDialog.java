/*
 * Shows a modal code-entry dialog and reports the outcome through a ResultListener. show builds
 * and styles the dialog from a layout and wires three exits. The OK button asks the
 * PasswordValidator and closes only on result 2, reporting 0. The cancel button and any other
 * dismissal report 1. One static dialog is shared, so each show first dismisses the previous one;
 * the error row is shown for a rejected code and hidden on the next edit.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.marks.FontSettingsController;

public class CheckPwdDialog
{
	/**
	 * 0 keeps the dialog open with no error, 1 shows the wrong-code error and 2 accepts and
	 * closes; other values change nothing. It receives null if reading the field throws.
	 */
	public interface PasswordValidator
	{
		int validate(String pwd);
	}

	/**
	 * Receives 0 when the code was accepted and 1 for cancel or any other dismissal.
	 */
	public interface ResultListener
	{
		void onResult(int result);
	}

	/**
	 * The dialog currently shown, or null; shared by all calls to show.
	 */
	private static Dialog dialog;

	/**
	 * Changes nothing unless layout, text view and text are all non-null, which is why callers
	 * pass an empty string rather than null to hide the row.
	 */
	public static void setError(boolean isError, LinearLayout layout, TextView errorText, String text)
	{
		if (layout != null && errorText != null && text != null)
		{
			errorText.setText(text);
			layout.setVisibility(isError ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Set on each show from the font settings. Used for the caption and, through
	 * getSmallTextSizeOr, for the error and field text.
	 */
	private static float textSize;

	public static void show(final BaseActivity activity, final PasswordValidator validator, final ResultListener listener)
	{
		// Keeps at most one such dialog on screen.
		BaseActivity.dismissDialog(dialog);

		dialog = null;

		LayoutInflater inflater = BaseActivity.getInflater(activity);

		RelativeLayout contentView = (RelativeLayout) inflater.inflate(R.layout.check_pwd_dialog_layout, null);
		dialog = DialogFactory.createDialog(activity, contentView);
		// The button handlers clear the dismiss listener through this captured instance rather
		// than through the static field.
		final Dialog current = dialog;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		textSize = FontSettingsController.getContactsOrgNameSize();

		LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.checkPwdDialogTopPart);
		WebCompat.setBackgroundCompat(ll, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top));

		int padding = TextStyleUtils.dpToPx(15, activity);
		ll = (LinearLayout) contentView.findViewById(R.id.checkPwdDialogCaptionLayout);
		WebCompat.setBackgroundCompat(ll, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top_content));
		ll.setPadding(0, 0, 0, padding);

		padding = TextStyleUtils.dpToPx(10, activity);
		ll = (LinearLayout) contentView.findViewById(R.id.checkPwdDialogMiddlePart);
		WebCompat.setBackgroundCompat(ll, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom_content));
		ll.setPadding(padding, 0, padding, 0);

		ll = (LinearLayout) contentView.findViewById(R.id.checkPwdDialogBottomPart);
		WebCompat.setBackgroundCompat(ll, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom));

		TextView captionText = (TextView) contentView.findViewById(R.id.checkPwdDialogCaptionText);
		TextStyleUtils.applyTypeface(captionText, activity);
		TextStyleUtils.setViewTextSize(captionText, textSize);
		captionText.setText("Проверка");

		View actionText = contentView.findViewById(R.id.checkPwdDialogActionText);
		TextStyleUtils.setMediumTextSize(actionText);

		int errorTextSize = TextStyleUtils.getSmallTextSizeOr((int) textSize);

		final LinearLayout errorLayout = (LinearLayout) contentView.findViewById(R.id.checkPwdDialogErrorLayout);
		final TextView errorCaption = (TextView) contentView.findViewById(R.id.checkPwdDialogErrorCaption);
		TextStyleUtils.applyTypeface(errorCaption, activity);
		TextStyleUtils.setViewTextSize(errorCaption, errorTextSize);
		errorCaption.setText("Введите код");
		errorLayout.setVisibility(View.GONE);

		final EditText pwdEdit = (EditText) contentView.findViewById(R.id.checkPwdDialogPwdEdit);
		TextStyleUtils.applyTypeface(pwdEdit, activity);
		TextStyleUtils.setViewTextSize(pwdEdit, errorTextSize);

		// Any edit hides the error row again.
		pwdEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				setError(false, errorLayout, errorCaption, "");
			}
		});

		ImageButton btnOk = (ImageButton) contentView.findViewById(R.id.checkPwdDialogBtnOk);
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Without a validator the OK button does nothing.
				if (validator == null)
					return;

				String pwd = null;

				try
				{
					pwd = pwdEdit.getText().toString();
				}
				catch (Exception e)
				{

				}

				int result = validator.validate(pwd);
				boolean mayClose = false;

				// Values other than 0, 1 and 2 leave the error row and the dialog as they are.
				switch (result)
				{
				case 0:
					setError(false, errorLayout, errorCaption, "");
					break;

				case 1:
					setError(true, errorLayout, errorCaption, "Неправильный код");
					break;

				case 2:
					setError(false, errorLayout, errorCaption, "");
					mayClose = true;
					break;

				}

				if (mayClose)
				{
					if (listener != null)
						listener.onResult(0);
					BaseActivity.hideKeyboard(activity, pwdEdit);
					// The dismiss listener is removed first, so closing here does not also report
					// 1 after the 0 just sent.
					current.setOnDismissListener(null);
					BaseActivity.dismissDialog(dialog);
					dialog = null;
				}
			}
		});

		ImageButton btnCancel = (ImageButton) contentView.findViewById(R.id.checkPwdDialogBtnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setError(false, errorLayout, errorCaption, "");
				if (listener != null)
					listener.onResult(1);
				BaseActivity.hideKeyboard(activity, pwdEdit);
				// Same removal, so a cancel reports 1 only once.
				current.setOnDismissListener(null);
				BaseActivity.dismissDialog(dialog);
				dialog = null;
			}
		});

		// Any other dismissal reports 1 and hides the keyboard.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				if (listener != null)
					listener.onResult(1);
				BaseActivity.hideKeyboard(activity, pwdEdit);
				// Cleared only if the static field still refers to this dialog, so a dialog opened
				// by a later show is kept.
				if (dialog == dialogInterface)
					dialog = null;
			}
		});

		dialog.show();
		// Posted to the field's message queue, so the keyboard is requested only after show
		// returns.
		pwdEdit.post(new Runnable()
		{
			@Override
			public void run()
			{
				BaseActivity.showKeyboard(activity, pwdEdit);
			}
		});
	}
}
