/*
 * Builds a name-entry popup with the same nine-patch frame as the move dialog and saves the
 * entered name through ContactsEditor. The OK, cancel and caption close views share one click
 * listener that tells OK apart by its view tag, checks the name and then closes the dialog. A
 * ShowFocusListener moves the cursor to the end and raises the keyboard shortly after the dialog
 * shows. The dismiss listener notifies the activity and runs the caller's runnable on every way
 * the dialog closes.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.ContactsEditor;
import ru.talvovan.app_288000059642.catalog.Element;

/**
 * Asks for a new name for groupElement and renames it through ContactsEditor, or, without a
 * groupElement, for the name of a new contacts group. Only one dialog is tracked at a time.
 */
public class CreateFolderDialog {

    /**
     * Held so that the next show or dismissDialog can close it. The button listener clears it
     * after dismissing.
     */
    static private Dialog dialog = null;

    public static void dismissDialog () {
        BaseActivity.dismissDialog(dialog);
        dialog = null;
    }

	public static void showCreateFolderDialog(final BaseActivity activity, final Element groupElement, final Runnable onDialogCloseRunnable) {

        // Runs before the null check, so even a call with a null activity closes the previous
        // dialog.
        dismissDialog();

		if (activity == null) {
			return;
		}
		final LayoutInflater layoutInflater = BaseActivity.getInflater(activity);

		final View layout = layoutInflater.inflate(R.layout.create_folder_popup_dialog_layout, null);

		dialog = DialogFactory.createDialog(activity, layout);
		// A touch outside closes the dialog without saving, and only the dismiss listener runs
		// then.
		dialog.setCanceledOnTouchOutside(true);

		Window window = dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


		LinearLayout layoutTop = (LinearLayout) layout.findViewById(R.id.folderPopupDialogTopLay);
		NinePatchDrawable drawableForTopImage = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top);
		WebCompat.setBackgroundCompat(layoutTop, drawableForTopImage);

		int px = TextStyleUtils.dpToPx(15, activity);
		LinearLayout layoutTopContent = (LinearLayout) layout.findViewById(R.id.folderPopupDialogCaptionLay);
		NinePatchDrawable drawableForTopContentImage = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top_content);
		WebCompat.setBackgroundCompat(layoutTopContent, drawableForTopContentImage);
		layoutTopContent.setPadding(0, 0, 0, px);

		TextView captionText = (TextView) layout.findViewById(R.id.folderPopupDialogCaptionText);
		TextStyleUtils.setMediumTextSize(captionText);
		captionText.setText("Введите имя группы");

		px = TextStyleUtils.dpToPx(10, activity);
		LinearLayout layoutMiddle = (LinearLayout) layout.findViewById(R.id.folderPopupDialogMiddleLay);
		NinePatchDrawable drawableForMiddleImage = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom_content);
		WebCompat.setBackgroundCompat(layoutMiddle, drawableForMiddleImage);
		layoutMiddle.setPadding(px, 0, px, 0);

		LinearLayout layoutBottom = (LinearLayout) layout.findViewById(R.id.folderPopupDialogBottomLay);
		NinePatchDrawable drawableForBottomImage = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom);
		WebCompat.setBackgroundCompat(layoutBottom, drawableForBottomImage);

		final EditText nameEnterField = (EditText) layout.findViewById(R.id.createFolderNameText);
		nameEnterField.setHint("Название группы контактов");
		nameEnterField.setBackgroundResource(android.R.drawable.editbox_background_normal);
		TextStyleUtils.setMediumTextSize(nameEnterField);

		// Prefilled with the group's title when one is given, and empty otherwise.
		nameEnterField.setText(groupElement != null ? groupElement.getTitle() : "");

		final ImageView okBtn = (ImageView) layout.findViewById(R.id.createFolderBtnOk);
		// Only a view tagged "ok" saves the name. Any other view closes the dialog without saving.
		okBtn.setTag("ok");
		final ImageView cancelBtn = (ImageView) layout.findViewById(R.id.createFolderBtnCancel);

		View.OnClickListener showChangesPopUpDialogListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == null) return;
				// cancelBtn and btnClose get no tag here, so getTag yields null and those views
				// take the close path.
				String tag = (String) v.getTag();
                boolean isOk = (tag != null && tag.equals("ok"));
                if (isOk) {
                    String name = nameEnterField.getText().toString();
                    // An empty name leaves the dialog open with a toast, so nothing is saved or
                    // closed.
                    if (StringUtils.isEmpty(name)) {
                        Toast.makeText(activity, "Имя не может быть пустым", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Both calls use the activity's session and pass null as their last argument.
                    if (groupElement == null)
                        ContactsEditor.addNewGroup(name, activity.getSession(), null);
                    else
                        ContactsEditor.renameContactsGroup(groupElement, name, activity.getSession(), null);
                }

                BaseActivity.hideKeyboard(activity, nameEnterField);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
			}
		};

		okBtn.setOnClickListener(showChangesPopUpDialogListener);
		cancelBtn.setOnClickListener(showChangesPopUpDialogListener);

		ImageButton btnClose = (ImageButton) layout.findViewById(R.id.folderPopupDialogCaptionBtnClose);
		btnClose.setOnClickListener(showChangesPopUpDialogListener);

        dialog.setOnShowListener(new ShowFocusListener(nameEnterField, activity));
        // Runs after every close, whether from the buttons, a touch outside or dismissDialog, so
        // the activity and onDialogCloseRunnable hear about it once per dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                activity.onDialogDismissed();
                if (onDialogCloseRunnable != null) {
                    onDialogCloseRunnable.run();
                }
            }
        });
        dialog.show();
	}
}
