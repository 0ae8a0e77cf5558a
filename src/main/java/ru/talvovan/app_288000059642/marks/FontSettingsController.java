/*
 * Runs a font-size editor for one of three screens chosen by mode (0 contacts, 1 messages, 2
 * marks), using preview views, number fields and plus/minus buttons. bind stores the views and
 * calls bindValues, which loads saved sizes through the lazy static getters, copies them into
 * edited values, fills the fields and attaches one text watcher per field. A plus/minus click
 * moves an edited value by 1 and rewrites its field, and that field's watcher reparses the text
 * and resizes the preview. saveSizes copies edited into saved values and writes them to
 * PrefsCache, after which the OnCloseListener is called.
 */
package ru.talvovan.app_288000059642.marks;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;
import ru.talvovan.app_288000059642.utils.PrefsCache;

/**
 * Serves as the click listener for every button it wires: onClick matches close and cancel by
 * reference and all other buttons by view id, so the same instance handles both plus/minus and
 * dialog-level buttons.
 */
public class FontSettingsController
  implements View.OnClickListener
{
  /**
   * Edited values hold the number being worked on in the open editor; each mode's apply method
   * resets them from their saved twins, and the static storage means every instance and every mode
   * share them.
   */
  private static float contactsGroupNameSizeEdited = -1.0F;

  private static float contactsOrgNameSizeEdited = -1.0F;
  private static float contactsUserNameSizeEdited = -1.0F;
  /**
   * Saved values cache what PrefsCache holds; -1 means not loaded yet, so the matching getter
   * reads preferences on its next call and stores the result here.
   */
  private static float groupNameSizeSaved = -1.0F;
  /**
   * Each suppressed flag belongs to one field's text watcher: while it is true, the watcher clears
   * it and ignores one text change, leaving the edited value and the preview as they were.
   */
  private static boolean groupSizeSuppressed;
  private static float marksLineSpacingEdited = -1.0F;
  /**
   * Line spacing is tracked with a loaded flag instead of the -1 sentinel, so any stored value, a
   * negative one included, is cached after the first read.
   */
  private static boolean marksLineSpacingLoaded = false;
  private static float marksLineSpacingSaved = -1.0F;
  private static boolean marksLineSpacingSuppressed;

  private static float marksTextSizeEdited = -1.0F;
  private static float marksTextSizeSaved = -1.0F;

  private static boolean marksTextSuppressed;
  private static float messagesDateSizeEdited = -1.0F;
  private static float messagesDateSizeSaved = -1.0F;
  private static boolean messagesDateSuppressed;

  private static float messagesLineSpacingEdited = -1.0F;
  private static boolean messagesLineSpacingLoaded = false;
  private static float messagesLineSpacingSaved = -1.0F;

  private static boolean messagesLineSpacingSuppressed;
  private static float messagesTextSizeEdited = -1.0F;
  private static float messagesTextSizeSaved = -1.0F;
  private static boolean messagesTextSuppressed;
  private static float orgNameSizeSaved = -1.0F;
  private static boolean orgSizeSuppressed;
  private static float userNameSizeSaved = -1.0F;
  private static boolean userSizeSuppressed;
  private ImageView arrowImage=null;
  /**
   * 0 selects contacts, 1 messages and 2 marks; any other value binds no views, saves nothing and
   * makes hasChanges report false.
   */
  private int mode = 0;

  /**
   * Called when the editor should close; may be null, which notifyListener tolerates.
   */
  private OnCloseListener listener;

  public FontSettingsController(ru.talvovan.app_288000059642.BaseActivity host, int mode, OnCloseListener listener)
  {
    this.host = host;
    this.mode = mode;
    this.listener = listener;
  }

  /**
   * Compares, with exact float equality, each edited value of the current mode against its saved
   * one. Edits move in whole steps from the saved value, so 16 raised to 17 and lowered back
   * compares equal again and counts as unchanged.
   */
  private boolean hasChanges()
  {
    switch (this.mode)
    {
    case 0:
      if ((contactsOrgNameSizeEdited == orgNameSizeSaved) && (contactsUserNameSizeEdited == userNameSizeSaved) && (contactsGroupNameSizeEdited == groupNameSizeSaved))
          return false;
      return true;
    case 1:
      if ((messagesDateSizeEdited == messagesDateSizeSaved) && (messagesTextSizeEdited == messagesTextSizeSaved) && (messagesLineSpacingEdited == messagesLineSpacingSaved))
          return false;
      return true;
    case 2:
      if ((marksTextSizeEdited == marksTextSizeSaved) && (marksLineSpacingEdited == marksLineSpacingSaved))
          return false;
      return true;
    }
    return false;
  }

  private void notifyListener()
  {
    if (this.listener != null)
      this.listener.onClosed();
  }

  /**
   * Clears every saved cache and both loaded flags so the next getter calls reread PrefsCache.
   * Edited values stay as they are, so until bind runs again hasChanges compares them against -1
   * and reports a change.
   */
  public static void resetSavedSizes()
  {
    userNameSizeSaved = -1.0F;
    orgNameSizeSaved = -1.0F;
    groupNameSizeSaved = -1.0F;
    messagesTextSizeSaved = -1.0F;
    messagesDateSizeSaved = -1.0F;
    messagesLineSpacingSaved = -1.0F;
    messagesLineSpacingLoaded = false;
    marksTextSizeSaved = -1.0F;
    marksLineSpacingSaved = -1.0F;
    marksLineSpacingLoaded = false;
  }

  private void applyContactsTexts() {
    // Each getter runs before its saved field is copied into the edited one, because the getter is
    // what replaces the -1 sentinel with a real value; reversing the order would seed the fields
    // with -1.
    TextStyleUtils.applyTypeface(this.contactsBlock, this.host);
    TextStyleUtils.setViewTextSize(this.contactUserNameView, getContactsUserNameSize());
    contactsUserNameSizeEdited = userNameSizeSaved;
    TextStyleUtils.setViewTextSize(this.contactOrgNameView, getContactsOrgNameSize());
    contactsOrgNameSizeEdited = orgNameSizeSaved;
    TextStyleUtils.setViewTextSize(this.contactGroupNameView, getContactsGroupNameSize());
    this.arrowImage.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
    contactsGroupNameSizeEdited = groupNameSizeSaved;

    this.userSizeDecButton.setOnClickListener(this);
    this.userSizeIncButton.setOnClickListener(this);
    this.userSizeEdit.setText(String.valueOf(contactsUserNameSizeEdited));
    // The watcher reparses the whole field after every change, whether typed or written by a
    // plus/minus click, and pushes the result straight to the preview.
    this.userSizeEdit.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable s)
      {
        if (FontSettingsController.userSizeSuppressed) {
          FontSettingsController.userSizeSuppressed = false;
          return;
        }
        // parseFloatOr is given -1 as its fallback; any result of zero or below becomes 1, so a
        // field holding "0" or "-3" previews at size 1 while the field text itself stays
        // unchanged.
        contactsUserNameSizeEdited = ru.talvovan.app_288000059642.bbcode.StringUtils.parseFloatOr(s.toString(), -1.0F);
        if (contactsUserNameSizeEdited <= 0) {
          contactsUserNameSizeEdited = 1;
        }
        TextStyleUtils.setViewTextSize(contactUserNameView, contactsUserNameSizeEdited);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }
    });

    this.orgSizeDecButton.setOnClickListener(this);
    this.orgSizeIncButton.setOnClickListener(this);
    // The org field follows the same pattern as the user-name field: seeded from the saved size,
    // reparsed on change, clamped to at least 1 and shown on the org preview line.
    this.orgSizeEdit.setText(String.valueOf(contactsOrgNameSizeEdited));
    this.orgSizeEdit.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable s)
      {
        if (FontSettingsController.orgSizeSuppressed) {
          FontSettingsController.orgSizeSuppressed = false;
          return;
        }
        contactsOrgNameSizeEdited = ru.talvovan.app_288000059642.bbcode.StringUtils.parseFloatOr(s.toString(), -1.0F);
        if (contactsOrgNameSizeEdited <= 0) {
          contactsOrgNameSizeEdited = 1;
        }
        TextStyleUtils.setViewTextSize(contactOrgNameView, contactsOrgNameSizeEdited);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }
    });
    this.groupSizeDecButton.setOnClickListener(this);
    this.groupSizeIncButton.setOnClickListener(this);
    // The group field works the same way and drives the group preview line.
    this.groupSizeEdit.setText(String.valueOf(contactsGroupNameSizeEdited));
    this.groupSizeEdit.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable s)
      {
        if (FontSettingsController.groupSizeSuppressed) {
          FontSettingsController.groupSizeSuppressed = false;
          return;
        }
        contactsGroupNameSizeEdited = ru.talvovan.app_288000059642.bbcode.StringUtils.parseFloatOr(s.toString(), -1.0F);
        if (contactsGroupNameSizeEdited <= 0) {
          contactsGroupNameSizeEdited = 1;
        }
        TextStyleUtils.setViewTextSize(contactGroupNameView, contactsGroupNameSizeEdited);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }
    });
  }

  /**
   * Sets up the marks preview: the msg_bg_in nine-patch on previewBlock, the stored text size, and
   * the stored line spacing converted by toPx before being applied, then seeds the edited values
   * and both fields.
   */
  private void applyMarksTexts() {
    TextStyleUtils.applyTypeface(this.previewHeaderBlock, this.host);
    // The cast requires this resource to load as a NinePatchDrawable; any other drawable type
    // throws ClassCastException here.
    NinePatchDrawable background = (NinePatchDrawable)DrawableUtils.getDrawable(this.host, R.drawable.msg_bg_in);
    WebCompat.setBackgroundCompat(this.previewBlock, background);
    TextStyleUtils.setViewTextSize(this.previewText, getMarksTextSize());
    float f = TextStyleUtils.toPx(getMarksLineSpacingSize(), this.host);
    TextStyleUtils.setDefaultLineSpacing(this.previewText, f);

    // Copied after both getters above, so the edited values start from loaded numbers rather than
    // the -1 sentinel.
    marksTextSizeEdited = marksTextSizeSaved;
    marksLineSpacingEdited = marksLineSpacingSaved;

    this.textDecButton.setOnClickListener(this);
    this.textIncButton.setOnClickListener(this);
    this.marksTextEdit.setText(String.valueOf(marksTextSizeEdited));
    this.marksTextEdit.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable s)
      {
        if (FontSettingsController.marksTextSuppressed) {
          FontSettingsController.marksTextSuppressed = false;
          return;
        }
        marksTextSizeEdited = ru.talvovan.app_288000059642.bbcode.StringUtils.parseFloatOr(s.toString(), -1.0F);
        if (marksTextSizeEdited <= 0) {
          marksTextSizeEdited = 1;
        }
        TextStyleUtils.setViewTextSize(previewText, marksTextSizeEdited);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }
    });

    this.lineSpacingDecButton.setOnClickListener(this);
    this.lineSpacingIncButton.setOnClickListener(this);
    this.marksLineSpacingEdit.setText(String.valueOf(marksLineSpacingEdited));
    this.marksLineSpacingEdit.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable s)
      {
        if (FontSettingsController.marksLineSpacingSuppressed) {
          FontSettingsController.marksLineSpacingSuppressed = false;
          return;
        }
        // Unlike the size watchers, line spacing is not clamped: a result of -1 or below zero is
        // passed through toPx and applied as is, and minus clicks can also take it below zero.
        marksLineSpacingEdited = ru.talvovan.app_288000059642.bbcode.StringUtils.parseFloatOr(s.toString(), -1.0F);
        float f = TextStyleUtils.toPx(marksLineSpacingEdited, host);
        TextStyleUtils.setDefaultLineSpacing(previewText, f);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }
    });
  }

  /**
   * Sets up the messages preview: the msg_bg_out background on the same previewBlock used by marks
   * mode, the stored text and date sizes, and the stored line spacing converted by toPx.
   */
  private void applyMessagesTexts() {
    TextStyleUtils.applyTypeface(messagesBlock, host);
    NinePatchDrawable background = (NinePatchDrawable)DrawableUtils.getDrawable(this.host, R.drawable.msg_bg_out);
    WebCompat.setBackgroundCompat(previewBlock, background);
    TextStyleUtils.setViewTextSize(this.messagesTextView, getMessagesTextSize());
    float f = TextStyleUtils.toPx(getMessagesLineSpacingSize(), host);
    TextStyleUtils.setDefaultLineSpacing(this.messagesTextView, f);
    TextStyleUtils.setViewTextSize(this.messagesDateView, getMessagesDateSize());

    // All three getters above have run, so the saved fields hold loaded numbers before they become
    // the starting edited values.
    messagesTextSizeEdited = messagesTextSizeSaved;
    messagesDateSizeEdited = messagesDateSizeSaved;
    messagesLineSpacingEdited = messagesLineSpacingSaved;

    // textDec/textInc and the line spacing buttons are shared with marks mode; onClick tells the
    // modes apart by the ids of the pressed views, not by the current mode.
    this.textDecButton.setOnClickListener(this);
    this.textIncButton.setOnClickListener(this);
    this.messagesTextEdit.setText(String.valueOf(messagesTextSizeEdited));
    this.messagesTextEdit.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable s)
      {
        if (FontSettingsController.messagesTextSuppressed) {
          FontSettingsController.messagesTextSuppressed = false;
          return;
        }
        messagesTextSizeEdited = ru.talvovan.app_288000059642.bbcode.StringUtils.parseFloatOr(s.toString(), -1.0F);
        if (messagesTextSizeEdited <= 0) {
          messagesTextSizeEdited = 1;
        }
        TextStyleUtils.setViewTextSize(messagesTextView, messagesTextSizeEdited);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }
    });

    this.dateDecButton.setOnClickListener(this);
    this.dateIncButton.setOnClickListener(this);
    this.messagesDateEdit.setText(String.valueOf(messagesDateSizeEdited));
    this.messagesDateEdit.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable s)
      {
        if (FontSettingsController.messagesDateSuppressed) {
          FontSettingsController.messagesDateSuppressed = false;
          return;
        }
        messagesDateSizeEdited = ru.talvovan.app_288000059642.bbcode.StringUtils.parseFloatOr(s.toString(), -1.0F);
        if (messagesDateSizeEdited <= 0) {
          messagesDateSizeEdited = 1;
        }
        TextStyleUtils.setViewTextSize(messagesDateView, messagesDateSizeEdited);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }
    });

    this.lineSpacingDecButton.setOnClickListener(this);
    this.lineSpacingIncButton.setOnClickListener(this);
    this.messagesLineSpacingEdit.setText(String.valueOf(messagesLineSpacingEdited));
    this.messagesLineSpacingEdit.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable s)
      {
        if (FontSettingsController.messagesLineSpacingSuppressed) {
          FontSettingsController.messagesLineSpacingSuppressed = false;
          return;
        }
        // Same unclamped handling as the marks line spacing watcher: the parsed number, -1
        // included, is converted with toPx and applied to the message preview.
        messagesLineSpacingEdited = ru.talvovan.app_288000059642.bbcode.StringUtils.parseFloatOr(s.toString(), -1.0F);
        float f = TextStyleUtils.toPx(messagesLineSpacingEdited, host);
        TextStyleUtils.setDefaultLineSpacing(messagesTextView, f);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }
    });
  }

  /**
   * Each call reruns the mode's apply method, resetting edited values to the saved ones and
   * rewriting the fields; refresh relies on this to drop unsaved edits.
   */
  private void bindValues()
  {
    switch (this.mode)
    {
    case 0:
      applyContactsTexts();
      break;
    case 1:
      applyMessagesTexts();
      break;
    case 2:
      applyMarksTexts();

    }

    // Wired in every mode, including unknown ones, as long as a close button was bound.
    if(closeButton!=null)
      this.closeButton.setOnClickListener(this);
  }

  /**
   * Lazily loads the group name size, passing TextStyleUtils.textSizeLarge as the default. A
   * stored value below zero is never cached, because the < 0 test sends each later call back to
   * PrefsCache.
   */
  public static float getContactsGroupNameSize()
  {
    if (groupNameSizeSaved < 0.0F)
      groupNameSizeSaved = PrefsCache.getFloat("font_settings", "contacts_group_name_size", TextStyleUtils.textSizeLarge, true);
    return groupNameSizeSaved;
  }

  /**
   * Same lazy pattern for the org name size, with textSize16 as the default.
   */
  public static float getContactsOrgNameSize()
  {
    if (orgNameSizeSaved < 0.0F)
      orgNameSizeSaved = PrefsCache.getFloat("font_settings", "contacts_org_name_size", TextStyleUtils.textSize16, true);
    return orgNameSizeSaved;
  }

  /**
   * Same lazy pattern for the user name size, with textSize19 as the default.
   */
  public static float getContactsUserNameSize()
  {
    if (userNameSizeSaved < 0.0F)
      userNameSizeSaved = PrefsCache.getFloat("font_settings", "contacts_user_name_size", TextStyleUtils.textSize19, true);
    return userNameSizeSaved;
  }

  /**
   * Reads preferences once per loaded flag reset, with unusedSize as the default; after that it
   * returns the cached value, even a negative one.
   */
  public static float getMarksLineSpacingSize()
  {
    float f = marksLineSpacingSaved;
    if (!marksLineSpacingLoaded)
    {
      f = PrefsCache.getFloat("font_settings", "marks_linespacing_size", TextStyleUtils.unusedSize, true);
      marksLineSpacingSaved = f;
      marksLineSpacingLoaded = true;
    }
    return f;
  }

  /**
   * Lazy marks text size with textSize18 as the default; until it is loaded the field holds -1,
   * which the < 0 test catches.
   */
  public static float getMarksTextSize()
  {
    float f = marksTextSizeSaved;
    if (f < 0.0F)
    {
      f = PrefsCache.getFloat("font_settings", "marks_text_size", TextStyleUtils.textSize18, true);
      marksTextSizeSaved = f;
    }
    return f;
  }

  /**
   * Lazy message date size with textSize13 as the default.
   */
  public static float getMessagesDateSize()
  {
    float f = messagesDateSizeSaved;
    if (f < 0.0F)
    {
      f = PrefsCache.getFloat("font_settings", "messages_date_size", TextStyleUtils.textSize13, true);
      messagesDateSizeSaved = f;
    }
    return f;
  }

  /**
   * Loaded-flag pattern for message line spacing, with lineSpacingSmall as the default.
   */
  public static float getMessagesLineSpacingSize()
  {
    float f = messagesLineSpacingSaved;
    if (!messagesLineSpacingLoaded)
    {
      f = PrefsCache.getFloat("font_settings", "messages_linespacing_size", TextStyleUtils.lineSpacingSmall, true);
      messagesLineSpacingSaved = f;
      messagesLineSpacingLoaded = true;
    }
    return f;
  }

  /**
   * Lazy message text size with textSizeMedium as the default.
   */
  public static float getMessagesTextSize()
  {
    float f = messagesTextSizeSaved;
    if (f < 0.0F)
    {
      f = PrefsCache.getFloat("font_settings", "messages_text_size", TextStyleUtils.textSizeMedium, true);
      messagesTextSizeSaved = f;
    }
    return f;
  }

  /**
   * Builds eight lines, each "label = value SP" followed by CR LF; a saved user size of 16 appears
   * as "user name size = 16.0 SP". Every value passes through its getter, so calling this also
   * loads any size not read yet.
   */
  public static String describeSizes()
  {
    return String.format("%s%s%s%s%s%s%s%s", new Object[] { String.format("user name size = %s SP \r\n", new Object[] { String.valueOf(getContactsUserNameSize()) }), String.format("org name size = %s SP \r\n", new Object[] { String.valueOf(getContactsOrgNameSize()) }), String.format("group name size = %s SP \r\n", new Object[] { String.valueOf(getContactsGroupNameSize()) }), String.format("msg text size = %s SP \r\n", new Object[] { String.valueOf(getMessagesTextSize()) }), String.format("msg date size = %s SP \r\n", new Object[] { String.valueOf(getMessagesDateSize()) }), String.format("msg line spacing = %s SP \r\n", new Object[] { String.valueOf(getMessagesLineSpacingSize()) }), String.format("marks text size = %s SP \r\n", new Object[] { String.valueOf(getMarksTextSize()) }), String.format("marks line spacing = %s SP \r\n", new Object[] { String.valueOf(getMarksLineSpacingSize()) }) });
  }

  /**
   * Commits only the current mode's edited values: each is copied into its saved field and written
   * to PrefsCache, while the other modes' values are left alone. Edited values are stored as they
   * stand, so a value clamped by a watcher is saved as 1 even if the field shows 0.0.
   */
  private void saveSizes()
  {
    switch (this.mode)
    {
    case 0:
      userNameSizeSaved = contactsUserNameSizeEdited;
      orgNameSizeSaved = contactsOrgNameSizeEdited;
      groupNameSizeSaved = contactsGroupNameSizeEdited;

      PrefsCache.putFloat("font_settings", "contacts_user_name_size", userNameSizeSaved, true);
      PrefsCache.putFloat("font_settings", "contacts_org_name_size", orgNameSizeSaved, true);
      PrefsCache.putFloat("font_settings", "contacts_group_name_size", groupNameSizeSaved, true);
      break;
    case 1:
      messagesTextSizeSaved = messagesTextSizeEdited;
      messagesDateSizeSaved = messagesDateSizeEdited;
      messagesLineSpacingSaved = messagesLineSpacingEdited;

      PrefsCache.putFloat("font_settings", "messages_text_size", messagesTextSizeSaved, true);
      PrefsCache.putFloat("font_settings", "messages_date_size", messagesDateSizeSaved, true);
      PrefsCache.putFloat("font_settings", "messages_linespacing_size", messagesLineSpacingSaved, true);
      break;
    case 2:
      marksTextSizeSaved = marksTextSizeEdited;
      marksLineSpacingSaved = marksLineSpacingEdited;

      PrefsCache.putFloat("font_settings", "marks_text_size", marksTextSizeSaved, true);
      PrefsCache.putFloat("font_settings", "marks_linespacing_size", marksLineSpacingSaved, true);
    }
  }

  /**
   * Reverts the current mode's edited values to the saved ones and rewrites the fields and
   * previews; bind must have run first, since this path uses the stored views.
   */
  public void refresh()
  {
    bindValues();
  }

  /**
   * Returns a Russian title for the mode: text in contacts, in correspondence or in marks, and
   * "Font" for any other mode.
   */
  public String getTitle()
  {
    switch (this.mode)
    {
    case 0:
      return "Текст в контактах";
    case 1:
      return "Текст в переписке";
    case 2:
      return "Текст в пометках";
    }
    return "Шрифт";
  }

  /**
   * View fields stay null until bind. The apply methods use the views of their own mode without
   * null checks, so bind must receive every view that mode needs; onClick checks only the edit
   * fields.
   */
  private LinearLayout contactsBlock = null;
  private TextView   contactUserNameView = null;
  private TextView   contactOrgNameView = null;
  private TextView   contactGroupNameView = null;

  private Button      userSizeDecButton = null;
  private Button      userSizeIncButton = null;
  private Button      orgSizeDecButton = null;
  private Button      orgSizeIncButton = null;
    private Button      groupSizeDecButton = null;
    private Button      groupSizeIncButton = null;


  private LinearLayout messagesBlock = null;
  private LinearLayout previewBlock = null;
  private TextView     messagesTextView = null;
  private TextView     messagesDateView = null;

  private Button       textDecButton = null;
    private Button       textIncButton = null;
    private Button       dateDecButton = null;
    private Button       dateIncButton = null;
    private Button       lineSpacingDecButton = null;
    private Button       lineSpacingIncButton = null;

  private LinearLayout previewHeaderBlock = null;
  private TextView     previewText = null;

    private Button        closeButton = null;
    private Button        cancelButton = null;

    private EditText     userSizeEdit = null;
    private EditText     orgSizeEdit = null;
    private EditText     groupSizeEdit = null;

    private EditText     messagesTextEdit = null;
    private EditText     messagesDateEdit = null;
    private EditText     messagesLineSpacingEdit = null;

    private EditText  marksTextEdit= null;
	private EditText  marksLineSpacingEdit= null;

  private ru.talvovan.app_288000059642.BaseActivity host;

  /**
   * Stores all views for every mode, even those the current mode never uses, and then applies the
   * values, so this must run before refresh, onClick or confirmClose can work with views.
   */
  public void bind(LinearLayout contactsBlock,
                   TextView contactUserNameView, TextView contactOrgNameView,
                   TextView contactGroupNameView, ImageView arrowImage,
                   Button userSizeDecButton, Button userSizeIncButton,
                   Button orgSizeDecButton, Button orgSizeIncButton,
                   Button groupSizeDecButton, Button groupSizeIncButton,
                   LinearLayout messagesBlock, LinearLayout previewBlock,
                   TextView messagesTextView, TextView messagesDateView,
                   Button textDecButton, Button textIncButton,
                   Button dateDecButton, Button dateIncButton,
                   Button lineSpacingDecButton, Button lineSpacingIncButton,
                   LinearLayout previewHeaderBlock, TextView previewText,
    Button closeButton, Button cancelButton,
    EditText userSizeEdit, EditText orgSizeEdit, EditText groupSizeEdit,
    EditText messagesTextEdit, EditText messagesDateEdit, EditText messagesLineSpacingEdit,
    EditText marksTextEdit, EditText marksLineSpacingEdit)
  {
    this.contactsBlock = contactsBlock;
    this.contactUserNameView = contactUserNameView;
    this.contactOrgNameView = contactOrgNameView;
    this.contactGroupNameView = contactGroupNameView;
    this.arrowImage = arrowImage;

    this.userSizeDecButton = userSizeDecButton;
    this.userSizeIncButton = userSizeIncButton;
    this.orgSizeDecButton = orgSizeDecButton;
    this.orgSizeIncButton = orgSizeIncButton;
    this.groupSizeDecButton = groupSizeDecButton;
    this.groupSizeIncButton = groupSizeIncButton;

    this.messagesBlock = messagesBlock;
    this.previewBlock = previewBlock;
    this.messagesTextView = messagesTextView;
    this.messagesDateView = messagesDateView;

    this.textDecButton = textDecButton;
    this.textIncButton = textIncButton;
    this.dateDecButton = dateDecButton;
    this.dateIncButton = dateIncButton;
    this.lineSpacingDecButton = lineSpacingDecButton;
    this.lineSpacingIncButton = lineSpacingIncButton;

    this.previewHeaderBlock = previewHeaderBlock;
    this.previewText = previewText;

    this.closeButton = closeButton;
    this.cancelButton = cancelButton;

    this.userSizeEdit = userSizeEdit;
    this.orgSizeEdit = orgSizeEdit;
    this.groupSizeEdit = groupSizeEdit;

    this.messagesTextEdit = messagesTextEdit;
    this.messagesDateEdit = messagesDateEdit;
    this.messagesLineSpacingEdit = messagesLineSpacingEdit;

    this.marksTextEdit = marksTextEdit;
    this.marksLineSpacingEdit = marksLineSpacingEdit;

    bindValues();
  }

  /**
   * Если есть несохранённые изменения — показать диалог «Сохранить?».
   * @return true если есть несохранённые изменения, false — закрываем сразу.
   */
  public boolean confirmClose()
  {
    // With unsaved changes and an inactive host, it returns true without showing a dialog or
    // calling the listener, so the caller is left waiting for a callback that never arrives from
    // this call.
    if (hasChanges())
    {
      if (!ru.talvovan.app_288000059642.BaseActivity.isActive(this.host))
        return true;
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.host);
      builder.setMessage("Сохранить изменения шрифта?");
      // "Yes" saves before notifying, so the listener sees the new saved values; it also clears
      // the dismiss listener so the dismissal that follows a button press does not call the
      // listener a second time.
      builder.setPositiveButton("Да", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          saveSizes();
          ((Dialog)dialog).setOnDismissListener(null);
          notifyListener();
        }
      });
      // "No" notifies without saving; the edited values stay in their static fields until the next
      // bind resets them.
      builder.setNegativeButton("Нет", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          ((Dialog)dialog).setOnDismissListener(null);
          notifyListener();
        }
      });
      Dialog dialog = builder.create();
      // Covers closing the dialog any other way, such as back or a touch outside: the listener is
      // called and nothing is saved.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        public void onDismiss(DialogInterface dialogInterface)
        {
          notifyListener();
        }
      });
      dialog.show();
      // True here means the dialog is showing and the close will finish through the listener.
      return true;
    }
    return false;
  }

@Override
public void onClick(View v)
  {
	// A null view is ignored before any comparison.
	if(v==null)
	  return;
	
    // Close saves the current mode and notifies at once, with no confirmation dialog.
    if (v == this.closeButton)
    {
	  saveSizes();
      notifyListener();
    }
	else if (v == this.cancelButton)
	{
	  // Cancel only reverts the values; the listener is not called and the editor stays open.
	  refresh();
	}
	else
	{
      // Each case moves its edited value by 1 and writes it back, and the field's watcher then
      // does the parsing and preview update. For example, 1.0 in the field: minus sets 0.0 and
      // writes "0.0", and the watcher raises the edited value to 1 while the field still shows
      // 0.0.
      switch (v.getId())
      {
      case R.id.fontAdjustContactUserSizeDecBtn:
	    if(userSizeEdit!=null)
        {
          contactsUserNameSizeEdited -= 1;
          userSizeEdit.setText(String.valueOf(contactsUserNameSizeEdited));
		}
        return;
      case R.id.fontAdjustContactUserSizeIncBtn:
		if(userSizeEdit!=null)
        {
          contactsUserNameSizeEdited += 1;
          userSizeEdit.setText(String.valueOf(contactsUserNameSizeEdited));
		}
        return;
      case R.id.fontAdjustContactOrgSizeDecBtn:
	    if(orgSizeEdit!=null)
        {
          contactsOrgNameSizeEdited -= 1;
          orgSizeEdit.setText(String.valueOf(contactsOrgNameSizeEdited));
		}
        return;
      case R.id.fontAdjustContactOrgSizeIncBtn:
		if(orgSizeEdit!=null)
        {
          contactsOrgNameSizeEdited += 1;
          orgSizeEdit.setText(String.valueOf(contactsOrgNameSizeEdited));
		}
        return;
      case R.id.fontAdjustContactGroupSizeDecBtn:
        if(groupSizeEdit!=null)
        {
          contactsGroupNameSizeEdited -= 1;
          groupSizeEdit.setText(String.valueOf(contactsGroupNameSizeEdited));
		}
        return;
        case R.id.fontAdjustContactGroupSizeIncBtn:
            if(groupSizeEdit!=null)
            {
                contactsGroupNameSizeEdited += 1;
                groupSizeEdit.setText(String.valueOf(contactsGroupNameSizeEdited));
            }
            return;

      // Message cases share the pattern; these ids may also belong to views bound for other modes,
      // since matching is by id only.
      case R.id.fontAdjustMessagesTextSizeDecBtn:
	    if(messagesTextEdit!=null)
        {
          messagesTextSizeEdited -= 1;
          messagesTextEdit.setText(String.valueOf(messagesTextSizeEdited));
		}
        return;
      case R.id.fontAdjustMessagesTextSizeIncBtn:
		if(messagesTextEdit!=null)
        {
          messagesTextSizeEdited += 1;
          messagesTextEdit.setText(String.valueOf(messagesTextSizeEdited));
		}
        return;
      case R.id.fontAdjustMessagesDateSizeDecBtn:
	    if(messagesDateEdit!=null)
        {
          messagesDateSizeEdited -= 1;
          messagesDateEdit.setText(String.valueOf(messagesDateSizeEdited));
		}
        return;
      case R.id.fontAdjustMessagesDateSizeIncBtn:
		if(messagesDateEdit!=null)
        {
          messagesDateSizeEdited += 1;
          messagesDateEdit.setText(String.valueOf(messagesDateSizeEdited));
		}
        return;
      case R.id.fontAdjustMessagesLineSpacingSizeDecBtn:
	    if(messagesLineSpacingEdit!=null)
        {
          messagesLineSpacingEdited -= 1;
          messagesLineSpacingEdit.setText(String.valueOf(messagesLineSpacingEdited));
		}
        return;
      case R.id.fontAdjustMessagesLineSpacingSizeIncBtn:
		if(messagesLineSpacingEdit!=null)
        {
          messagesLineSpacingEdited += 1;
          messagesLineSpacingEdit.setText(String.valueOf(messagesLineSpacingEdited));
		}
        return;

		/// marks	
      case R.id.fontAdjustMarksTextSizeDecBtn:
	    if(marksTextEdit!=null)
        {
          marksTextSizeEdited -= 1;
          marksTextEdit.setText(String.valueOf(marksTextSizeEdited));
		}
        return;
      case R.id.fontAdjustMarksTextSizeIncBtn:
		if(marksTextEdit!=null)
        {
          marksTextSizeEdited += 1;
          marksTextEdit.setText(String.valueOf(marksTextSizeEdited));
		}
        return;
      case R.id.fontAdjustMarksLineSpacingSizeDecBtn:
	    if(marksLineSpacingEdit!=null)
        {
          marksLineSpacingEdited -= 1;
          marksLineSpacingEdit.setText(String.valueOf(marksLineSpacingEdited));
		}
        return;
      case R.id.fontAdjustMarksLineSpacingSizeIncBtn:
		if(marksLineSpacingEdit!=null)
        {
          marksLineSpacingEdited += 1;
          marksLineSpacingEdit.setText(String.valueOf(marksLineSpacingEdited));
		}
		default:
      }
	}
  }

  /**
   * Single callback for the end of editing: after close, after either dialog button, or after the
   * confirmation dialog is dismissed.
   */
  public static abstract interface OnCloseListener
  {
    public abstract void onClosed();
  }
	
}
