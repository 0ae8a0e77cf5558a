/*
 * Holds one notification's data and draws it into a recycled adapter view holder. The constructor
 * stores the raw payload. On first use, or after a reset, bind() turns the payload into cached
 * markup for its event type and then fills the text, quiz radio options, yes/no/ignore buttons or
 * a result line. Every tap handler reads a status, incrId and sid back from the tapped view's tag,
 * sends them through UcbSubscription.setMsgStatus and calls setStatus. A changed status clears the
 * cache, so the next bind rebuilds the content for the new status.
 */
package ru.talvovan.app_288000059642.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.appinfo.UcbSubscription;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.utils.CenteredImageSpan;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

/**
 * One notification row. The fields below the raw event fields form a lazily built render cache:
 * null strings and negative counts or sizes mean "not built yet", which isIncomplete checks.
 */
public class NotificationItem {
  public int objectId;
  public int incrId;
  public String eventType;
  public int importance;
  public int status;
  public int time;
  public String payload;
  /**
   * Status sent when the whole content area is tapped. It is read from the payload once at
   * construction, and 0 or less means the content area gets no tap handler.
   */
  public int leaveStatus;
  public boolean flagged;
  public boolean dismissed;
  public String sid;
  /**
   * Cached markup strings built in bind. The button and option strings use the same angle-bracket
   * tag format that TagParser reads back later in bind.
   */
  public String mainHtml;
  public String buttonsHtml;
  public String resultCaption;
  public String optionsHtml;
  public String actionLabel;
  public Spanned mainSpanned;
  public Spanned resultSpanned;
  public Spanned actionSpanned;
  /**
   * Number of quiz options; -1 means the cache has not been built, and 0 means the item has no
   * options.
   */
  public int optionCount;
  /**
   * Measured size of the time text, cached across binds; -1 means it has not been measured. reset
   * clears it.
   */
  public int cachedWidth;
  public int cachedHeight;

  public NotificationItem(int objectId, String payload, String eventType, int incrId, int status, int importance, int time, boolean flagged, String sid) {
    this.mainHtml = null;
    this.buttonsHtml = null;
    this.resultCaption = null;
    this.optionsHtml = null;
    this.actionLabel = "";
    this.mainSpanned = null;
    this.resultSpanned = null;
    this.actionSpanned = null;
    this.optionCount = -1;
    this.cachedWidth = -1;
    this.cachedHeight = -1;
    this.dismissed = false;
    this.sid = null;
    this.objectId = objectId;
    this.payload = payload;
    this.eventType = eventType;
    this.incrId = incrId;
    this.status = status;
    this.importance = importance;
    this.time = time;
    this.flagged = flagged;
    // The payload tag is absent for most items and then defaults to 0, which disables the content
    // tap handler in bind.
    this.leaveStatus = TagParser.getInt(payload, "onmouseleavestatus", 0);
    this.sid = sid;
  }

  /**
   * Chooses the nine-patch background. Status 0 wins over importance. Otherwise importance 6 or
   * more gives the important background. Importance 3 to 5 gives the need-answer background only
   * while status is 0 or 1; for example, importance 4 with status 2 falls back to the default.
   */
  private int pickIcon() {
    if (status == 0) {
      return R.drawable.talvovan_notification_new;
    }
    return isImportant() ? R.drawable.talvovan_notification_important_yellow : isNeedAnswer() && status <= 1 ? R.drawable.talvovan_notification_need_answer : R.drawable.talvovan_notification_default;
  }

  /**
   * Reads the height that makeButton stored in the layout params; a null button or missing params
   * counts as 0.
   */
  private int getButtonHeight(Button b) {
    LinearLayout.LayoutParams lp;
    return (b == null || (lp = (LinearLayout.LayoutParams)b.getLayoutParams()) == null) ? 0 : lp.height;
  }

  /**
   * The width includes the 5dp right margin that makeButton sets, so summing widths gives the real
   * row extent.
   */
  private int getButtonWidth(Button b, Context context) {
    LinearLayout.LayoutParams lp;
    return (b == null || (lp = (LinearLayout.LayoutParams)b.getLayoutParams()) == null) ? 0 : lp.width + TextStyleUtils.dpToPx(5, context);
  }

  /**
   * Reuses the holder's button when one is given. The tag records the status this button sends.
   * Kind picks the colour: 0 is blue, 1 green, 2 red, and 3 white with black text. The width fits
   * this caption and the height fits allCaptions, so buttons built with the same allCaptions share
   * one height.
   */
  private Button makeButton(Button b, int itemStatus, String caption, String allCaptions, final int kind, Context context) {
    if (b == null) {
      b = new Button(context);
    }
    b.setTag(String.format("<status>%d</status><lastIncrId>%d</lastIncrId><sid>%s</sid>", itemStatus, this.incrId, StringUtils.nullToDefault(this.sid, "")));
    b.setAllCaps(false);
    TextStyleUtils.applyTypeface(b, context);
    b.setText(caption);
    b.setTextColor(Color.parseColor("#FFFFFF"));
    b.setBackgroundDrawable(null);
    b.setBackgroundResource(R.drawable.rounded_button_background);
    // The resource background is copied and mutated before recolouring, so the colour change does
    // not leak into other buttons that use the same drawable resource.
    GradientDrawable layer0 = (GradientDrawable)((GradientDrawable)b.getBackground()).getConstantState().newDrawable().mutate();
    String color = "#007BBB";
    switch (kind) {
      case 1: {
        color = "#00B955";
        break;
      }
      case 2: {
        color = "#FC0000";
        break;
      }
      case 3: {
        color = "#FFFFFF";
        b.setTextColor(Color.parseColor("#000000"));
        break;
      }
    }
    layer0.setColor(Color.parseColor(color));
    WebCompat.setBackgroundCompat(b, layer0);
    b.setIncludeFontPadding(false);
    Rect orig = new Rect();
    // Measures the combined captions only to get a common text height; the width measured next
    // comes from this button's own caption.
    b.getPaint().getTextBounds(allCaptions, 0, allCaptions.length(), orig);
    Rect bounds = new Rect();
    b.getPaint().getTextBounds(b.getText().toString(), 0, b.getText().length(), bounds);
    int paddingH = TextStyleUtils.dpToPx(10, context);
    int paddingV = TextStyleUtils.dpToPx(10, context);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(bounds.width() + paddingH, orig.height() + paddingV);
    lp.setMargins(0, 0, TextStyleUtils.dpToPx(5, context), 0);
    b.setLayoutParams(lp);
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v != null) {
          String tag = v.getTag().toString();
          int status = TagParser.getInt(tag, "status", -1001);
          int lastIncrId = TagParser.getInt(tag, "lastIncrId", -1001);
          String sid = TagParser.getString(tag, "sid", null);
          // -1001 marks a missing tag value. An empty sid also stops the send, so items without a
          // sid ignore button taps.
          if (lastIncrId == -1001 || status == -1001 || sid == null || sid.length() <= 0) {
            return;
          }
          UcbSubscription.setMsgStatus(lastIncrId, status,"");
          NotificationItem.this.setStatus(status);
        }
      }
    });
    return b;
  }

  /**
   * Tapping an option rewrites the shared OK button's tag with that option's status. The OK button
   * then sends the chosen value. Until an option is chosen, it sends the btn_value that makeButton
   * put in its tag.
   */
  private RadioButton makeRadioButton(final int itemStatus, String caption, Context context, final Button okButton) {
    RadioButton rb = new RadioButton(context);
    rb.setTag(String.format("<status>%d</status>", itemStatus));
    rb.setAllCaps(false);
    TextStyleUtils.applyTypeface(rb, context);
    TextStyleUtils.setViewTextSize(rb, 15);
    rb.setText(caption);
    rb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v != null) {
          String tag = v.getTag().toString();
          int status = TagParser.getInt(tag, "status", -1001);
          if (status == -1001 || okButton == null) {
            return;
          }
          okButton.setTag(String.format("<status>%d</status><lastIncrId>%d</lastIncrId><sid>%s</sid>", status, NotificationItem.this.incrId, StringUtils.nullToDefault(NotificationItem.this.sid, "")));
        }
      }
    });
    return rb;
  }

  /**
   * True while any cached piece is missing. The constructor leaves mainHtml null, so a new item
   * always counts as incomplete.
   */
  public boolean isIncomplete() {
    return this.mainHtml == null || this.buttonsHtml == null || this.resultCaption == null || this.optionsHtml == null || this.actionLabel == null || this.optionCount < 0;
  }

  /**
   * Drops the whole render cache, including the measured time size. The next bind rebuilds
   * everything from the payload and the current status.
   */
  public void reset() {
    this.mainHtml = null;
    this.buttonsHtml = null;
    this.resultCaption = null;
    this.optionsHtml = null;
    this.actionLabel = null;
    this.optionCount = -1;
    this.mainSpanned = null;
    this.resultSpanned = null;
    this.actionSpanned = null;
    this.cachedWidth = -1;
    this.cachedHeight = -1;
  }

  /**
   * Formats the item's time into the given view using the user's date font size. A null view is
   * ignored, which lets bind pass optional holder views.
   */
  public void bindText(TextView defTimeText, Context context) {
    if (defTimeText == null) {
      return;
    }
    defTimeText.setText(StringUtils.formatDateTime(this.time, false, true));
    TextStyleUtils.applyTypeface(defTimeText, context);
    TextStyleUtils.setViewTextSize(defTimeText, FontSettingsController.getMessagesDateSize());
  }

  /**
   * Rebuilds the cache if needed, then chooses one of three mutually exclusive bottom sections.
   * These are quiz radios, pending yes/no/ignore buttons, or a result line with an optional change
   * link. maxContentWidth is the row's full width, before the padding set here is subtracted.
   */
  public void bind(Context context, NotificationAdapter.ViewHolder viewHolder, int maxContentWidth) {
      if (viewHolder == null || viewHolder.contentBox == null) {
        return;
      }
      LinearLayout contentView = viewHolder.contentBox;
      contentView.setOrientation(LinearLayout.VERTICAL);
      NinePatchDrawable bg = (NinePatchDrawable)DrawableUtils.getDrawable(context, pickIcon());
      WebCompat.setBackgroundCompat(contentView, bg);
      int px5 = TextStyleUtils.dpToPx(5, context);
      // Padding is 10dp left, 5dp top, 20dp right and 10dp bottom. The button layout below
      // subtracts the left and right values.
      contentView.setPadding(px5 * 2, px5, px5 * 4, px5 * 2);
    
  // The cached fields are first set to empty values, so each event type only fills what it needs.
  // An empty buttonsHtml or optionsHtml later means that section is hidden.
  if (isIncomplete()) {
      this.mainHtml = "";
      this.buttonsHtml = "";
      this.resultCaption = "";
      this.optionsHtml = "";
      this.actionLabel = "";
      this.optionCount = 0;
      this.mainSpanned = null;
      this.resultSpanned = null;
      switch (this.eventType) {
        case "EVENT_WORD": {
          this.mainHtml = "<HTML><BODY align=\"center\" face=\"Tahoma\" size=\"2\" color=\"#333\">" + TagParser.getString(this.payload, "word", "") + "</BODY></HTML>";
          break;
        }
        case "EVENT_HTMLTEXT": {
          this.mainHtml = "<HTML><BODY align=\"center\" face=\"Tahoma\" size=\"2\" color=\"#333\">" + TagParser.getString(this.payload, "HTMLTEXT", "") + "</BODY></HTML>";
          break;
        }
        case "EVENT_QUIZ": {
          // Quiz option i gets caption payload tag "rbi" and value i. For example, count 3
          // produces rb_1 to rb_3 with values 1, 2 and 3. A missing count gives 2 options, and the
          // OK button always carries value 2.
          this.mainHtml = "<HTML><HEAD><title>Опрос: </title></HEAD>" + TagParser.getString(this.payload, "qwest", "") + "</BODY></HTML>";
          this.optionCount = TagParser.getInt(this.payload, "count", 2);
          StringBuilder opts = new StringBuilder();
          for (int i = 1; i <= this.optionCount; ++i) {
            opts.append(String.format("<rb_%d_caption>%s</rb_%d_caption><rb_%d_value>%d</rb_%d_value>", i, TagParser.getString(this.payload, "rb" + String.valueOf(i), ""), i, i, i, i));
          }
          this.optionsHtml = opts.toString();
          this.buttonsHtml = String.format("<btn_caption>%s</btn_caption><btn_value>%d</btn_value>", TagParser.getString(this.payload, "button", ""), 2);
          break;
        }
        case "EVENT_DIALOG_YESNO": {
          this.mainHtml = "<HTML><BODY align=\"center\" face=\"Tahoma\" size=\"2\" color=\"#333\">" + TagParser.getString(this.payload, "DIALOGMSG", "") + "</BODY></HTML>";
          // The three answer values come from the nested initvalues block and default to 2, 3 and
          // -42. A status equal to one of them means the dialog was already answered, so only a
          // result caption is built. Any other status builds the three buttons.
          String init = TagParser.getString(this.payload, "initvalues", "");
          int valYes = TagParser.getInt(init, "RESULT_YES_VALUE", 2);
          int valNo = TagParser.getInt(init, "RESULT_NO_VALUE", 3);
          int valIgnore = TagParser.getInt(init, "RESULT_IGNORE_VALUE", -42);
          if (this.status == valYes) {
            this.resultCaption = TagParser.getString(this.payload, "RESULTYES", "");
          }
          else if (this.status == valNo) {
            this.resultCaption = TagParser.getString(this.payload, "RESULTNO", "");
          }
          else if (this.status == valIgnore) {
            // The ignored result also sets an action label, so a change link appears beside the
            // caption.
            this.resultCaption = "Вы проигнорировали  ";
            this.actionLabel = "Изменить";
          }
          else {
            String btnYes = TagParser.getString(this.payload, "BTNYES", "");
            String btnNo = TagParser.getString(this.payload, "BTNNO", "");
            String btnIgnore = "Игнорировать";
            this.buttonsHtml = String.format("<BTNYES_CAPTION>%s</BTNYES_CAPTION><BTNYES_VALUE>%d</BTNYES_VALUE><BTNNO_CAPTION>%s</BTNNO_CAPTION><BTNNO_VALUE>%d</BTNNO_VALUE><BTNIGNORE_CAPTION>%s</BTNIGNORE_CAPTION><BTNIGNORE_VALUE>%d</BTNIGNORE_VALUE>", btnYes, valYes, btnNo, valNo, btnIgnore, valIgnore);
          }
          break;
        }
        default: {
          // Unknown event types show the raw payload as HTML.
          this.mainHtml = this.payload;
          break;
        }
      }
      this.mainSpanned = Html.fromHtml(this.mainHtml);
      // The result and action spans are built only when there is a caption. The action span also
      // needs a non-empty label.
      if (this.resultCaption.length() > 0) {
        this.resultSpanned = Html.fromHtml("<i>" + this.resultCaption + "</i>");
        if (this.actionLabel.length() > 0) {
          this.actionSpanned = Html.fromHtml("<u><font color=\"#0000ff\">" + this.actionLabel + "</font></u>");
        }
      }
      // For important items, an icon is placed over the first of two leading spaces. Its side is
      // 1.1 times the message text size in pixels, for example 15.0f becomes a 16px square after
      // the float is truncated to int.
      if (this.isImportant()) {
        Drawable important = DrawableUtils.getDrawable("@drawable;vmg_forum_important_message");
        Drawable drawable = important.getConstantState().newDrawable().mutate();
        if (drawable != null) {
          float textSize = TextStyleUtils.toPx(FontSettingsController.getMessagesTextSize(), null) * 1.1f;
          int size = (int)textSize;
          drawable.setBounds(0, 0, size, size);
          SpannableStringBuilder sb = new SpannableStringBuilder("  ").append(this.mainSpanned);
          sb.setSpan(new CenteredImageSpan(drawable, false), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          this.mainSpanned = sb;
        }
      }
    }
   
  // The time text is measured only once per cache lifetime. Its size is needed both to fit the
  // buttons beside it and to centre it vertically.
  int timeTextW = 0;
  int timeTextHeight = 0;

  TextView defTimeText = viewHolder.defTimeText;
  if (defTimeText != null) {
    this.bindText(defTimeText, context);
    if (this.cachedWidth < 0 || this.cachedHeight < 0) {
      defTimeText.measure(-2, -2);
      this.cachedWidth = defTimeText.getMeasuredWidth();
      this.cachedHeight = defTimeText.getMeasuredHeight();
    }
    timeTextW = this.cachedWidth;
    timeTextHeight = this.cachedHeight;
  }
  TextView textMessage = viewHolder.notificationText;
  if (textMessage != null) {
    textMessage.setMovementMethod(LinkMovementMethod.getInstance());
    textMessage.setText(this.mainSpanned);
    textMessage.setLinkTextColor(Color.parseColor("#002880"));
    textMessage.setLinksClickable(true);
    textMessage.setTextColor(Color.parseColor("#000000"));
    TextStyleUtils.applyTypeface(textMessage, context);
    TextStyleUtils.setViewTextSize(textMessage, FontSettingsController.getMessagesTextSize());
    TextStyleUtils.setLineSpacing(textMessage, TextStyleUtils.toPx(FontSettingsController.getMessagesLineSpacingSize(), context), true);
  }
  LinearLayout resultLayout = viewHolder.resultLayout;
  LinearLayout buttonsCtn = viewHolder.buttonsLayout;
  LinearLayout buttonsRow = viewHolder.buttonsTimeLayout;
  TextView resultTextView = viewHolder.resultText;
  TextView resultCaption = viewHolder.resultChangeLink;
  RadioGroup radioGroup = viewHolder.radioButtons;
  boolean showResult = false;
  boolean showBtnBar = false;
  boolean showRadios = false;
  // Radios win when a quiz has options. Otherwise pending dialog buttons win, and the result line
  // is used only when neither applies.
  if (this.optionCount > 0 && this.optionsHtml.length() > 0 && this.buttonsHtml.length() > 0) {
    String btnCaption = TagParser.getString(this.buttonsHtml, "btn_caption", "OK");
    Button btnOk = this.makeButton(viewHolder.radioOkButton, TagParser.getInt(this.buttonsHtml, "btn_value", 2), btnCaption, btnCaption, 0, context);
    // The recycled group may still hold radios from an earlier item, so they are removed before
    // this item's options are inserted at indexes 0 to count-1.
    this.clearRadios(radioGroup);
    for (int i = 1; i <= this.optionCount; ++i) {
      String optText = TagParser.getString(this.optionsHtml, "rb_" + String.valueOf(i) + "_caption", "");
      int optValue = TagParser.getInt(this.optionsHtml, "rb_" + String.valueOf(i) + "_value", i);
      RadioButton rb = makeRadioButton(optValue, optText, context, btnOk);
      radioGroup.addView(rb, i - 1);
    }
    showRadios = true;
  }
  else if (this.buttonsHtml.length() > 0 && buttonsCtn != null && buttonsRow != null) {
    // The usable width is the full width minus the 10dp left and 20dp right padding. For example,
    // with px5 = 10 and a width of 700, contentWidth is 700 - 20 - 40 = 640.
    int contentWidth = maxContentWidth - px5 * 2 - px5 * 4;
    this.bindText(viewHolder.buttonsTimeText, context);
    String yesCaption = TagParser.getString(this.buttonsHtml, "BTNYES_CAPTION", "");
    String noCaption = TagParser.getString(this.buttonsHtml, "BTNNO_CAPTION", "");
    String ignoreCaption = TagParser.getString(this.buttonsHtml, "BTNIGNORE_CAPTION", "");
    String allCaptions = yesCaption + noCaption + ignoreCaption;
    // The width left beside the time text in the button row. The buttons stay on one line only
    // when their summed widths fit into it.
    int availableW = contentWidth - timeTextW;
    Button btnYes = this.makeButton(viewHolder.yesButton, TagParser.getInt(this.buttonsHtml, "BTNYES_VALUE", 2), yesCaption, allCaptions, 1, context);
    Button btnNo = this.makeButton(viewHolder.noButton, TagParser.getInt(this.buttonsHtml, "BTNNO_VALUE", 3), noCaption, allCaptions, 2, context);
    Button btnIgnore = this.makeButton(viewHolder.ignoreButton, TagParser.getInt(this.buttonsHtml, "BTNIGNORE_VALUE", -42), ignoreCaption, allCaptions, 3, context);
    int yesW = this.getButtonWidth(btnYes, context);
    int btnH = this.getButtonHeight(btnYes);
    int maxH = btnH > 0 ? btnH : 0;
    int noW = this.getButtonWidth(btnNo, context);
    maxH = this.maxHeight(maxH, btnNo);
    int ignoreW = this.getButtonWidth(btnIgnore, context);
    maxH = this.maxHeight(maxH, btnIgnore);
    int totalBtnW = yesW + noW + ignoreW;
    // Rows are simulated with margins only. A button that opens a new row gets a left margin of
    // minus the width used on the previous row and a top margin of the heights of the rows above.
    // Example with contentWidth 300 and widths 200, 150 and 120: yes gets (0, gap), no overflows
    // and opens a row at (-200, row1 + gap), and ignore follows at (0, …) with lineWidth 270.
    if (totalBtnW > availableW) {
      // The buttons do not fit beside the time text: wrap them into rows.
      ArrayList<Button> buttons = new ArrayList<Button>();
      buttons.add(btnYes);
      buttons.add(btnNo);
      buttons.add(btnIgnore);
      int gap = TextStyleUtils.dpToPx(5, context);
      int rowHeightSum = 0;
      int rowMaxH = 0;
      int lineWidth = 0;
      int lineStartX = 0;
      int w = 0;
      int i = 0;
      while (i < buttons.size()) {
        Button button = buttons.get(i);
        w = this.getButtonWidth(button, context);
        int h = this.getButtonHeight(button);
        if (h > rowMaxH) {
          rowMaxH = h;
        }
        if (lineWidth + w < contentWidth) {
          this.setViewMargins(button, lineWidth == 0 ? lineStartX : 0, rowHeightSum + gap);
          lineWidth += w;
        }
        else if (lineWidth == 0) {
          this.setViewMargins(button, lineStartX, rowHeightSum + gap);
          lineStartX = -w;
          rowHeightSum = rowHeightSum + rowMaxH + gap;
          rowMaxH = 0;
          lineWidth = 0;
        }
        else {
          // Start a new row and place the same button again.
          lineStartX = -lineWidth;
          rowHeightSum = rowHeightSum + rowMaxH + gap;
          rowMaxH = 0;
          lineWidth = 0;
          --i;
        }
        ++i;
      }
      // The time text is centred against the last row. If that row is empty or wider than the
      // space beside the time, the time moves one row lower. It is also shifted left by the last
      // button's width, kept in w.
      int timePadTop = rowHeightSum + gap + (rowMaxH - timeTextHeight) / 2;
      int timePadLeft = 0;
      if (lineWidth == 0 || lineWidth >= availableW) {
        timePadTop = timePadTop + gap + rowMaxH;
        timePadLeft = -w;
      }
      this.setViewMargins(buttonsRow, timePadLeft, timePadTop);
    }
    else {
      // Everything fits on one line: earlier wrap margins are cleared, and the time is centred
      // against the tallest button. For example, with a 40px button and 20px time text it gets a
      // top margin of 10.
      buttonsCtn.setPadding(0, TextStyleUtils.dpToPx(5, context), 0, 0);
      this.setViewMargins(btnYes, 0, 0);
      this.setViewMargins(btnNo, 0, 0);
      this.setViewMargins(btnIgnore, 0, 0);
      this.setViewMargins(buttonsRow, 0, (maxH - timeTextHeight) / 2);
    }
    showBtnBar = true;
  }
  else if (this.resultCaption.length() > 0) {
    showResult = true;
    if (resultLayout != null) {
      resultLayout.setOrientation(LinearLayout.HORIZONTAL);
      // The result block takes the remaining width through weight 1 and centres its caption and
      // link.
      LinearLayout.LayoutParams resLp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      resLp.weight = 1.0f;
      resultLayout.setLayoutParams(resLp);
      resultLayout.setGravity(Gravity.CENTER);
      if (resultTextView != null) {
        resultTextView.setText(this.resultSpanned);
      }
      if (resultCaption != null) {
        if (this.actionLabel.length() > 0) {
          resultCaption.setVisibility(View.VISIBLE);
          resultCaption.setText(this.actionSpanned);
          // The change link sends status 1. That matches none of the default answer values, so
          // after setStatus clears the cache, the next bind shows the dialog buttons again.
          resultCaption.setTag(String.format("<status>1</status><lastIncrId>%d</lastIncrId><sid>%s</sid>", this.incrId, this.sid));
          resultCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (v != null) {
                String tag = v.getTag().toString();
                int status = TagParser.getInt(tag, "status", -1001);
                int lastIncrId = TagParser.getInt(tag, "lastIncrId", -1001);
                String sid = TagParser.getString(tag, "sid", null);
                if (lastIncrId == -1001 || status == -1001 || sid == null) {
                  return;
                }
                UcbSubscription.setMsgStatus(lastIncrId, status,"");
                NotificationItem.this.setStatus(status);
              }
            }
          });
        }
        else {
          resultCaption.setVisibility(View.GONE);
        }
      }
    }
  }
  if (resultLayout != null) {
    resultLayout.setVisibility(showResult ? View.VISIBLE : View.GONE);
  }
  if (buttonsCtn != null) {
    buttonsCtn.setVisibility(showBtnBar ? View.VISIBLE : View.GONE);
  }
  LinearLayout bottomBar = viewHolder.defBottomLayout;
  if (bottomBar != null) {
    // The bottom bar is horizontal only when neither buttons nor radios are shown, so the time can
    // sit beside the result line.
    bottomBar.setOrientation(!showBtnBar && !showRadios ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
  }
  // The default time is hidden while the button bar is shown, because the bar shows its own time,
  // bound above.
  if (defTimeText != null) {
    defTimeText.setVisibility(!showBtnBar ? View.VISIBLE : View.GONE);
  }
  if (radioGroup != null) {
    radioGroup.setVisibility(showRadios ? View.VISIBLE : View.GONE);
  }
  // Descendants cannot take focus, so taps outside buttons and links reach the content area's own
  // handler.
  contentView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
  View.OnClickListener contentClick = null;
  // A positive leave status makes a tap anywhere on the content send that status. Otherwise the
  // tag is emptied and the handler set to null, which clears a handler left on a recycled view.
  int leaveVal = this.getLeaveStatus();
  if (leaveVal > 0) {
    contentView.setTag(String.format("<leavestatus>%d</leavestatus><lastIncrId>%d</lastIncrId><sid>%s</sid>", leaveVal, this.incrId, StringUtils.nullToDefault(this.sid, "")));
    contentClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v != null) {
          String tag = v.getTag().toString();
          int leaveVal = TagParser.getInt(tag, "leavestatus", -1);
          int lastIncrId = TagParser.getInt(tag, "lastIncrId", -1);
          String sid = TagParser.getString(tag, "sid", null);
          // -1 marks a missing tag value, and an empty sid also stops the send.
          if (lastIncrId < 0 || leaveVal < 0 || sid == null || sid.length() <= 0) {
            return;
          }
          UcbSubscription.setMsgStatus(lastIncrId, leaveVal,"");
          NotificationItem.this.setStatus(leaveVal);
        }
      }
    };
  }
  else {
    contentView.setTag((Object)"");
  }
  contentView.setOnClickListener((View.OnClickListener)contentClick);
  }

  public int getLeaveStatus() {
    return this.leaveStatus;
  }

  /**
   * Looks the object up in the main catalog and treats the entry as a Contact. An id of 0 or less
   * returns null without a lookup.
   */
  public Contact getObject() {
    if (this.objectId > 0) {
      return (Contact)Catalog.mainCatalog.get(this.objectId);
    }
    return null;
  }

  /**
   * Returns the larger of maxH and the button's layout height; a null button leaves maxH
   * unchanged.
   */
  public int maxHeight(int maxH, Button btn) {
    if (btn != null) {
      int h = this.getButtonHeight(btn);
      if (h > maxH) {
        maxH = h;
      }
    }
    return maxH;
  }

  /**
   * Importance 6 or above counts as important. isNeedAnswer covers 3 to 5, so the two ranges never
   * overlap, and values below 3 are neither.
   */
  public boolean isImportant() {
    return this.importance >= 6;
  }

  public boolean isNeedAnswer() {
    return this.importance >= 3 && this.importance < 6;
  }

  /**
   * Removes only RadioButton children and keeps any other children of the group. The index is not
   * advanced after a removal, because the next child shifts into that slot.
   */
  public void clearRadios(RadioGroup radioGroup) {
    if (radioGroup == null) {
      return;
    }
    int i = 0;
    while (radioGroup.getChildCount() > i) {
      if (radioGroup.getChildAt(i) instanceof RadioButton) {
        radioGroup.removeViewAt(i);
        continue;
      }
      ++i;
    }
  }

  /**
   * Replaces only the left and top margins and keeps the right and bottom ones, such as
   * makeButton's 5dp right margin. Any exception, for example from params that are not
   * LinearLayout params, leaves the view unchanged.
   */
  public void setViewMargins(View view, int x, int y) {
    if (view == null) {
      return;
    }
    try {
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
      if (layoutParams != null) {
        layoutParams.setMargins(x, y, layoutParams.rightMargin, layoutParams.bottomMargin);
        view.setLayoutParams(layoutParams);
      }
    }
    catch (Exception exception) {
    }
  }

  /**
   * Clears the cache only when the value actually changes. It does not redraw the view itself; the
   * rebuilt content appears at the next bind.
   */
  public void setStatus(int v) {
    if (this.status != v) {
      this.status =  v;
      this.reset();
    }
  }

  /**
   * Sends a status for this item without changing the local status or clearing the cache.
   */
  public void sendStatus(int statusId) {
    UcbSubscription.setMsgStatus(this.incrId, statusId, "");
  }
}
