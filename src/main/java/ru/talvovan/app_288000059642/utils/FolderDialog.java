/*
 * Shows three variants of one name-entry dialog built from the same layout: creating a folder with
 * a duplicate-name check, creating an element inside a group, and renaming with validation
 * supplied by the caller. Each show method first closes the dialog held in the static
 * currentDialog, stores the new one there and styles the panels with nine-patch backgrounds. Each
 * wires its OK and cancel image views to one click listener, which tells them apart by the "ok"
 * tag set on the OK view. Once the dialog appears, a ShowFocus listener posts a 300 ms delayed
 * call that opens the keyboard for the name field. The dismiss listeners notify the activity
 * through onDialogDismissed.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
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

import java.util.Set;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.appinfo.MarkManager;

/**
 * Диалоги создания/переименования папок и группы.
 */
public class FolderDialog {
    
    /**
     * Receives the entered name after showCreateFolder's empty and duplicate checks pass. The name
     * keeps the case the user typed.
     */
    public interface ConfirmCallback {
        public void onConfirm(String name);
    }
    
    /**
     * showRenameFolderDialog uses this interface twice: as the validator, where true lets the
     * dialog close, and as the confirm callback, whose boolean result is ignored.
     */
    public interface ValidatorCallback {
        public boolean validate(String name);
    }
    
    /**
     * Holds the one dialog this class has open. Each show method closes the old dialog and then
     * replaces this reference with its own.
     */
    private static Dialog currentDialog;
    
    /**
     * The show methods call this first to close any earlier dialog, and the click handlers call it
     * to close their own dialog.
     */
    public static void dismissCurrent() {
        BaseActivity.dismissDialog(currentDialog);
        currentDialog = null;
    }
    
    // =====================================================================
    // Create dialog — диалог создания папки
    // =====================================================================
    
    public static void showCreateFolder(final BaseActivity activity, final Set<String> existingNames, final ConfirmCallback confirmCallback, final Runnable dismissCallback) {
        // The previous dialog is closed before the activity null check, so a null activity still
        // closes it.
        dismissCurrent();
        
        if (activity == null) {
            return;
        }
        
        LayoutInflater inflater = BaseActivity.getInflater(activity);
        View dialogView = inflater.inflate(R.layout.create_folder_popup_dialog_layout, null);
        
        Dialog dialog = DialogFactory.createDialog(activity, dialogView);
        // Stored before the click listener is built, so that dismissCurrent in the listener closes
        // this dialog.
        currentDialog = dialog;
        // An outside touch closes the dialog without calling confirmCallback; only the dismiss
        // listener runs.
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        /* top -> login_top.9 */
        {
            LinearLayout topLayout = (LinearLayout) dialogView.findViewById(R.id.folderPopupDialogTopLay);
            NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top);
            WebCompat.setBackgroundCompat(topLayout, ninePatchDrawable);
        }
        
        /* caption -> login_top_content.9 */
        int bottomPadding = TextStyleUtils.dpToPx(15.0f, activity);
        {
            LinearLayout capLayout = (LinearLayout) dialogView.findViewById(R.id.folderPopupDialogCaptionLay);
            NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top_content);
            WebCompat.setBackgroundCompat(capLayout, ninePatchDrawable);
            // Padding is set after the nine-patch background, which could otherwise replace it.
            // Only bottom space stays under the caption.
            capLayout.setPadding(0, 0, 0, bottomPadding);
        }
        
        /* diag caption text */
        {
            TextView textView = (TextView) dialogView.findViewById(R.id.folderPopupDialogCaptionText);
            TextStyleUtils.setMediumTextSize(textView);
        }
        
        /* middle -> login_bottom_content.9 */
        int padding = TextStyleUtils.dpToPx(10.0f, activity);
        {
            LinearLayout midLayout = (LinearLayout) dialogView.findViewById(R.id.folderPopupDialogMiddleLay);
            NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom_content);
            WebCompat.setBackgroundCompat(midLayout, ninePatchDrawable);
            // Horizontal padding only, again applied after the background.
            midLayout.setPadding(padding, 0, padding, 0);
        }
        
        /* bottom -> login_bottom.9 */
        {
            LinearLayout botLayout = (LinearLayout) dialogView.findViewById(R.id.folderPopupDialogBottomLay);
            NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom);
            WebCompat.setBackgroundCompat(botLayout, ninePatchDrawable);
        }
        
        /* edit text name field */
        final EditText nameText = (EditText) dialogView.findViewById(R.id.createFolderNameText);
        {
            // The platform's standard edit box drawable is used as the field background.
            nameText.setBackgroundResource(android.R.drawable.editbox_background_normal);
            TextStyleUtils.setMediumTextSize(nameText);
        }
        
        /* btn ok */
        ImageView btnOk = (ImageView) dialogView.findViewById(R.id.createFolderBtnOk);
        // This tag marks the view as OK for the shared click listener. Any view whose tag is not
        // "ok" only closes the dialog.
        btnOk.setTag("ok");
        
        /* btn cancel */
        ImageView btnCancel = (ImageView) dialogView.findViewById(R.id.createFolderBtnCancel);
        
        /* click listeners */
        View.OnClickListener closeListener = new View.OnClickListener() {
            public void onClick(View view) {
                // A null view would fail at getTag, so it is ignored.
                if (view == null) {
                    return;
                }
                // The cast requires any tag on these views to be a String.
                String tag = (String) view.getTag();
                if (tag != null && tag.equals("ok")) {
                    String name = nameText.getText().toString();
                    // When the name is judged empty, a toast is shown and the method returns
                    // before dismissCurrent, so the dialog stays open for another try.
                    if (StringUtils.isEmpty(name)) {
                        Toast.makeText(activity, "Имя не может быть пустым", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (existingNames != null) {
                        // Only the typed name is lowercased, so existingNames must hold lowercase
                        // entries for the check to ignore case. For example, typing "Docs" is
                        // rejected when the set contains "docs", but not when it contains only
                        // "Docs". A null set skips the check.
                        String lowerName = name.toLowerCase();
                        if (existingNames.contains(lowerName)) {
                            Toast.makeText(activity, "Это имя уже занято", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // confirmCallback runs while this dialog is still current. After it returns,
                    // the keyboard is hidden and dismissCurrent closes whatever currentDialog
                    // holds at that point.
                    if (confirmCallback != null) {
                        confirmCallback.onConfirm(name);
                    }
                }
                // Cancel comes straight here. OK comes here only after both checks pass.
                BaseActivity.hideKeyboard(activity, nameText);
                dismissCurrent();
            }
        };
        
        btnOk.setOnClickListener(closeListener);
        // Cancel has no tag set here, so the shared listener takes its close-only path.
        btnCancel.setOnClickListener(closeListener);
        
        /* показать клавиатуру через 300мс после появления диалога */
        dialog.setOnShowListener(new ShowFocusOnDialog(nameText, activity));
        
        // Runs on every close, whether by OK, cancel or an outside touch, so dismissCallback also
        // fires when no folder was confirmed.
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                activity.onDialogDismissed();
                if (dismissCallback != null) {
                    dismissCallback.run();
                }
            }
        });
        
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
    
    // =====================================================================
    // Create folder for group — создание папки/группы внутри элемента
    // =====================================================================
    
    public static void showCreateFolderForGroup(final BaseActivity activity, final Element group, final Runnable contentChangedCallback) {
        // Returns after dismissCurrent when activity or group is null, so the old dialog is closed
        // and no new one appears.
        dismissCurrent();
        
        if (activity == null || group == null) {
            return;
        }
        
        LayoutInflater inflater = BaseActivity.getInflater(activity);
        View dialogView = inflater.inflate(R.layout.create_folder_popup_dialog_layout, null);
        
        Dialog dialog = DialogFactory.createDialog(activity, dialogView);
        currentDialog = dialog;
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        /* top -> login_top.9 */
        {
            LinearLayout topLayout = (LinearLayout) dialogView.findViewById(R.id.folderPopupDialogTopLay);
            NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top);
            WebCompat.setBackgroundCompat(topLayout, ninePatchDrawable);
        }
        
        /* caption -> login_top_content.9 */
        int bottomPadding = TextStyleUtils.dpToPx(15.0f, activity);
        {
            LinearLayout capLayout = (LinearLayout) dialogView.findViewById(R.id.folderPopupDialogCaptionLay);
            NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top_content);
            WebCompat.setBackgroundCompat(capLayout, ninePatchDrawable);
            capLayout.setPadding(0, 0, 0, bottomPadding);
        }
        
        /* diag caption text */
        {
            TextView textView = (TextView) dialogView.findViewById(R.id.folderPopupDialogCaptionText);
            TextStyleUtils.setMediumTextSize(textView);
        }
        
        /* middle -> login_bottom_content.9 */
        int padding = TextStyleUtils.dpToPx(10.0f, activity);
        {
            LinearLayout midLayout = (LinearLayout) dialogView.findViewById(R.id.folderPopupDialogMiddleLay);
            NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom_content);
            WebCompat.setBackgroundCompat(midLayout, ninePatchDrawable);
            midLayout.setPadding(padding, 0, padding, 0);
        }
        
        /* bottom -> login_bottom.9 */
        {
            LinearLayout botLayout = (LinearLayout) dialogView.findViewById(R.id.folderPopupDialogBottomLay);
            NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom);
            WebCompat.setBackgroundCompat(botLayout, ninePatchDrawable);
        }
        
        /* edit text name field */
        final EditText nameText = (EditText) dialogView.findViewById(R.id.createFolderNameText);
        {
            nameText.setBackgroundResource(android.R.drawable.editbox_background_normal);
            TextStyleUtils.setMediumTextSize(nameText);
        }
        
        /* btn ok */
        ImageView btnOk = (ImageView) dialogView.findViewById(R.id.createFolderBtnOk);
        // Same "ok" marker as in showCreateFolder. The cancel view and the close button are not
        // tagged here.
        btnOk.setTag("ok");
        
        /* btn cancel */
        ImageView btnCancel = (ImageView) dialogView.findViewById(R.id.createFolderBtnCancel);
        
        /* btn close */
        ImageButton btnClose = (ImageButton) dialogView.findViewById(R.id.folderPopupDialogCaptionBtnClose);
        
        /* click listeners */
        View.OnClickListener clickListener = new View.OnClickListener() {
            // One listener serves OK, cancel and the caption's close button. Only the view tagged
            // "ok" creates anything.
            public void onClick(View view) {
                if (view == null) {
                    return;
                }
                String tag = (String) view.getTag();
                if (tag != null && tag.equals("ok")) {
                    String name = nameText.getText().toString();
                    // An empty name keeps the dialog open and creates nothing.
                    if (StringUtils.isEmpty(name)) {
                        Toast.makeText(activity, "Имя не может быть пустым", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only emptiness is checked before the name and the group are passed to
                    // MarkManager.createElement.
                    MarkManager.createElement(name, group);
                }
                BaseActivity.hideKeyboard(activity, nameText);
                dismissCurrent();
            }
        };
        
        btnOk.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);
        // The close button shares the listener. Since it is not tagged here, it takes the
        // close-only path.
        btnClose.setOnClickListener(clickListener);
        
        /* показать клавиатуру через 300мс после появления диалога */
        dialog.setOnShowListener(new ShowFocusAfterDelay(nameText, activity));
        
        // contentChangedCallback runs after the activity is notified, on every dismiss, including
        // cancel, close and outside touch.
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                activity.onDialogDismissed();
                if (contentChangedCallback != null) {
                    contentChangedCallback.run();
                }
            }
        });
        
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
    
    // =====================================================================
    // Rename folder/element dialog
    // =====================================================================

    public static void showRenameFolderDialog(final BaseActivity activity, final String title, final String currentName, final ValidatorCallback validator, final ValidatorCallback confirmCallback) {
        // Closes any earlier dialog before the null check, as the other show methods do.
        dismissCurrent();
        
        if (activity == null) {
            return;
        }
        
        LayoutInflater inflater = BaseActivity.getInflater(activity);
        View dialogView = inflater.inflate(R.layout.create_folder_popup_dialog_layout, null);
        
        Dialog dialog = DialogFactory.createDialog(activity, dialogView);
        currentDialog = dialog;
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        /* top -> login_top.9 */
        {
            LinearLayout topLayout = (LinearLayout) dialogView.findViewById(R.id.folderPopupDialogTopLay);
            NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top);
            WebCompat.setBackgroundCompat(topLayout, ninePatchDrawable);
        }
        
        /* caption -> login_top_content.9 */
        int bottomPadding = TextStyleUtils.dpToPx(15.0f, activity);
        {
            LinearLayout capLayout = (LinearLayout) dialogView.findViewById(R.id.folderPopupDialogCaptionLay);
            NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top_content);
            WebCompat.setBackgroundCompat(capLayout, ninePatchDrawable);
            capLayout.setPadding(0, 0, 0, bottomPadding);
        }
        
        /* diag caption text */
        {
            TextView textView = (TextView) dialogView.findViewById(R.id.folderPopupDialogCaptionText);
            TextStyleUtils.setMediumTextSize(textView);
            // The caller's title replaces the caption text from the layout.
            textView.setText(title);
        }
        
        /* middle -> login_bottom_content.9 */
        int padding = TextStyleUtils.dpToPx(10.0f, activity);
        {
            LinearLayout midLayout = (LinearLayout) dialogView.findViewById(R.id.folderPopupDialogMiddleLay);
            NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom_content);
            WebCompat.setBackgroundCompat(midLayout, ninePatchDrawable);
            midLayout.setPadding(padding, 0, padding, 0);
        }
        
        /* bottom -> login_bottom.9 */
        {
            LinearLayout botLayout = (LinearLayout) dialogView.findViewById(R.id.folderPopupDialogBottomLay);
            NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom);
            WebCompat.setBackgroundCompat(botLayout, ninePatchDrawable);
        }
        
        /* edit text name field */
        final EditText nameText = (EditText) dialogView.findViewById(R.id.createFolderNameText);
        {
            nameText.setBackgroundResource(android.R.drawable.editbox_background_normal);
            TextStyleUtils.setMediumTextSize(nameText);
            // The field is prefilled with the current name, so OK without edits sends that same
            // name to the validator.
            nameText.setText(currentName);
        }
        
        /* btn ok */
        ImageView btnOk = (ImageView) dialogView.findViewById(R.id.createFolderBtnOk);
        btnOk.setTag("ok");
        
        /* btn cancel */
        ImageView btnCancel = (ImageView) dialogView.findViewById(R.id.createFolderBtnCancel);
        
        /* click listeners */
        View.OnClickListener closeListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (view == null) {
                    return;
                }
                String tag = (String) view.getTag();
                if (tag != null && tag.equals("ok")) {
                    String name = nameText.getText().toString();
                    // With no validator, OK does nothing and the dialog stays open. A false result
                    // also keeps it open, and this code shows no message for it.
                    if (validator != null && validator.validate(name)) {
                        BaseActivity.hideKeyboard(activity, nameText);
                        // The dialog is closed before confirmCallback runs, so a dialog that the
                        // callback shows becomes currentDialog and is not closed here.
                        dismissCurrent();
                        if (confirmCallback != null) {
                            // The boolean this returns is ignored.
                            confirmCallback.validate(name);
                        }
                    }
                } else {
                    // Cancel, or any view not tagged "ok", closes the dialog without calling
                    // either callback.
                    BaseActivity.hideKeyboard(activity, nameText);
                    dismissCurrent();
                }
            }
        };
        
        btnOk.setOnClickListener(closeListener);
        btnCancel.setOnClickListener(closeListener);
        
        /* показать клавиатуру через 300мс после появления диалога */
        dialog.setOnShowListener(new ShowFocusOnRename(nameText, activity));
        
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Notifies the activity on every close. If confirmCallback opened another
                // FolderDialog, currentDialog already points to that dialog, and the test below
                // keeps that reference.
                activity.onDialogDismissed();
                // Clears the reference directly instead of through dismissCurrent, only while it
                // still points to this dialog.
                if (currentDialog == dialog) {
                    currentDialog = null;
                }
            }
        });
        
        // The transparent window background lets the nine-patch panels form the visible shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
}
