/*
 * Holds one search entry, which is either a catalog category or a peer-based item, and derives its
 * display data: date, category path, reminder text, formatted body, background colour and a
 * composite status icon. Most derived values branch the same way. Hidden items come first.
 * Category items (hasCategory) are looked up through Catalog.getElement(categoryId, 13) and
 * Element's static maps, and the rest go to MarkManager by peerId and peerType. clockState and
 * isFavorite feed iconDrawable, and buildText passes screen size and markup to
 * StringUtils.formatMarkup.
 */
package ru.talvovan.app_288000059642.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;

import java.text.SimpleDateFormat;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.CenteredImageSpan;
import ru.talvovan.app_288000059642.utils.DrawableUtils;

public class SearchItem {
    public int badge;
    public Element category;
    public int id;
    public String text;
    public int status;
    /**
     * Unix time in seconds; a positive value means a reminder is set.
     */
    public int deadline;
    public int fallbackTime;
    /**
     * Seconds since the epoch, shown by dateText; displayTime uses fallbackTime instead when this
     * is not positive.
     */
    public int time;
    public int categoryId;
    /**
     * Serves as the leaf id for the category path and as the identity of hidden items in equals.
     */
    public int categoryLevel;
    public boolean hasCategory;
    public boolean isHidden;
    public String searchText;
    public int nextOffset;
    public int peerId;
    public int peerType;
    /**
     * When true, backgroundColor returns transparent regardless of category.
     */
    public boolean isLoadMore;
    public int sortOrder;

    // The badge argument is accepted but not stored.
    public SearchItem(Element category, int id, String text, int status,
                      int deadline, int badge, int fallbackTime, int time, int categoryId, int categoryLevel,
                      boolean hasCategory, boolean isHidden, int peerId, int peerType
    ) {
        this.category = category;
        this.id = id;
        this.text = text;
        this.status = status;
        this.deadline = deadline;
        this.fallbackTime = fallbackTime;
        this.time = time;
        this.categoryId = categoryId;
        this.categoryLevel = categoryLevel;
        this.hasCategory = hasCategory;
        this.isHidden = isHidden;
        // searchText, nextOffset, isLoadMore and sortOrder are not parameters; they start empty,
        // zero or false.
        this.searchText = "";
        this.nextOffset = 0;
        this.peerId = peerId;
        this.peerType = peerType;
        this.isLoadMore = false;
        this.sortOrder = 0;
    }

    /**
     * Identity depends on the item kind. Category items match on categoryId alone and hidden items
     * on categoryLevel. Other items match on equal id or on the same peerId and peerType pair, so
     * two plain items with ids 7 and 9 but the same peer are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || SearchItem.class != obj.getClass()) {
            return false;
        }
        SearchItem searchItem = (SearchItem) obj;
        if (this.hasCategory != searchItem.hasCategory) {
            return false;
        }
        if (this.hasCategory) {
            return this.categoryId == searchItem.categoryId;
        }
        // Reached only when neither side has a category, so isHidden decides identity here only
        // for non-category items.
        boolean hidden = this.isHidden;
        if (hidden != searchItem.isHidden) {
            return false;
        }
        if (hidden) {
            return this.categoryLevel == searchItem.categoryLevel;
        }
        if (this.id == searchItem.id) {
            return true;
        }
        return this.peerId == searchItem.peerId && this.peerType == searchItem.peerType;
    }

    /**
     * Hidden items never count. Category items count only when categoryId is positive and their
     * element is in Element.hiddenElements, and other items ask MarkManager for a pending mark on
     * their peer.
     */
    public boolean isFavorite() {
        if (this.isHidden) {
            return false;
        }
        return this.hasCategory
                ? this.categoryId > 0
                        ? Element.hiddenElements.contains((Element.ChildElement) Catalog.getElement(this.categoryId, 13))
                        : false
                : MarkManager.hasPendingMark(this.peerId, this.peerType);
    }

    /**
     * deadline is compared in seconds against the clock in milliseconds divided by 1000, so
     * deadline 1000 with a current time of 1000500 ms is due. Zero or negative deadlines are never
     * due.
     */
    private boolean isReminderDue() {
        int i = this.deadline;
        return i > 0 && ((long) i) <= System.currentTimeMillis() / 1000;
    }

    /**
     * A reminder exists with a positive deadline or a non-empty mark period; a null period is
     * treated as empty.
     */
    private boolean hasReminder() {
        return this.deadline > 0 || StringUtils.orDefault(MarkManager.getMarkPeriod(this.peerId, this.peerType), "").length() > 0;
    }

    public static String formatDate(int timestamp, boolean showTime) {
        // timestamp is in seconds, and multiplying by the long 1000L keeps the millisecond value
        // from overflowing int (1,700,000,000 × 1000 would). SimpleDateFormat uses its default
        // locale and time zone.
        return new SimpleDateFormat("dd.MM.yy HH:mm").format(timestamp * 1000L);
    }

    /**
     * Builds titles joined by " / ", ending with the leaf's title. From the leaf element, each
     * step takes getFirstChild and prepends its title, stopping when there is none or once node's
     * title was prepended. A chain leaf → A → node gives "node / A / leaf", and if node is never
     * met the walk runs to the end of the chain. With leafId zero or less only node's title is
     * used, and a null node yields an empty string.
     */
    public static String categoryPath(Element node, int leafId) {
        if (node == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        if (leafId <= 0) {
            builder.append(MarkListAdapter.getMarkTitle(node));
        } else {
            Element element = (Element.ChildElement) Catalog.getElement(leafId, 13);
            builder.append(MarkListAdapter.getMarkTitle(element));
            while (true) {
                Element element2 = element.getFirstChild();
                if (element2 == null) {
                    break;
                }
                builder
                        .insert(0, " / ")
                        .insert(0, MarkListAdapter.getMarkTitle(element2));
                if (element2.equals(node)) {
                    break;
                }
                element = element2;
            }
        }
        return builder.toString();
    }

    /**
     * Codes 1 to 5 each pick one attention drawable on an empty base; any other code returns null.
     */
    public static Drawable attentionIcon(int i) {
        String out;
        if (i == 1) {
            out = "vmg_atton_blue";
        } else if (i == 2) {
            out = "vmg_atton_black";
        } else if (i == 3) {
            out = "vmg_atton_yellow";
        } else {
            out = i == 4 ? "vmg_atton_red" : i == 5 ? "vmg_atton_green" : null;
        }

        if (out == null) {
            return null;
        }
        return DrawableUtils.getDrawable(
                String.format("$user_image;@drawable;vmg_empty_scale=4f;%s", out)
        );
    }

    /**
     * A negative status gives null; any other value gives the same clock drawable.
     */
    public static Drawable clockIcon(int status) {
        String str = null;

        if (status >= 0) {
            str = String.format(
                    "$user_image;@drawable;vmg_empty_scale=4f;vmg_clock_color"
            );
        }

        if (str == null) {
            return null;
        }

        return DrawableUtils.getDrawable(str);
    }

    /**
     * Same rule as clockIcon, with the alarm drawable.
     */
    public static Drawable alarmIcon(int status) {
        String str = null;

        if (status >= 0) {
            str = String.format(
                    "$user_image;@drawable;vmg_empty_scale=4f;vmg_alarm"
            );
        }

        if (str == null) {
            return null;
        }

        return DrawableUtils.getDrawable(str);
    }

    public String dateText() { return formatDate(this.time, false); }

    /**
     * categoryLevel serves as the leaf id, so a value of zero or less shows only the category's
     * own title.
     */
    public String categoryPathText() { return categoryPath(this.category, this.categoryLevel); }

    /**
     * A positive deadline is shown as a date. Otherwise a mark period alone yields one fixed
     * label, and no reminder at all yields another.
     */
    public String reminderText() {
        return hasReminder() ? this.deadline > 0 ? formatDate(this.deadline, true) : "Периодическое напоминание" : "Не установлен";
    }

    /**
     * Returns -1 for no clock. Category items report their element's entry in
     * Element.pendingCounts, or -1 when categoryId is not positive or no entry exists. Other items
     * give 1 once the reminder is due and 0 while it is pending. iconDrawable draws a coloured
     * clock for 0, a grey one for -1 and none for 1 or more.
     */
    public int clockState() {
        int status;
        if (this.isHidden) {
            return -1;
        }
        if (this.hasCategory) {
            status = -1;
            if (this.categoryId > 0) {
                Integer pending = Element.pendingCounts.get(
                        (Element.ChildElement) Catalog.getElement(this.categoryId, 13)
                );
                if (pending != null) {
                    status = pending;
                }
            }
        }  else {
            if (!hasReminder()) {
                return -1;
            }
            status = isReminderDue() ? 1 : 0;
        }
        return status;
    }

    /**
     * Plain items use time, or fallbackTime when time is 0 or less. Hidden category items give 0,
     * and other category items give MarkManager.computeMaxDepth of their element.
     */
    public int displayTime() {
        if (!this.hasCategory) {
            int i = this.time;
            return i <= 0 ? this.fallbackTime : i;
        } else if (this.isHidden) {
            return 0;
        } else {
            return MarkManager.computeMaxDepth(
                    (Element.ChildElement) Catalog.getElement(this.categoryId, 13)
            );
        }
    }

    // Turns leading blank tokens into single spaces, followed by the first non-blank token.
    public static String trimLeadingSpaces(String text) {
        // null and empty strings are returned unchanged.
        if (text == null || text.length() == 0) {
            return text;
        }
        StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(text);
        String token = tokens.nextToken();
        StringBuilder sb = new StringBuilder();
        while (!tokens.isAtEnd() && StringUtils.trim(token).length() == 0) {
            sb.append(" ");
            token = tokens.nextToken();
        }
        // If every token read was blank, the result holds spaces only.
        if (StringUtils.trim(token).length() > 0) {
            sb.append(token);
        }
        return sb.toString();
    }

    /**
     * Returns styled body text, or an empty string for null or empty text. Items flagged by
     * MarkManager.isUserMessageMark get a bold "> " prefix in markup. Text opening with an
     * [attachments] block is split into the block and the rest. When that block is non-empty, a
     * picture icon span is placed on one padding space before the rest.
     */
    public CharSequence buildText(
            float lightIconSize, float textSize, TextPaint paint)
    {
        if (this.text == null || this.text.length() == 0) {
            return "";
        }

        int pieces = (int)(1.0f * DrawableUtils.getScreenSize().width);
        int height = (int)(1.0f * DrawableUtils.getScreenSize().height);
        boolean showMessagePrefix = MarkManager.isUserMessageMark(this.peerId, this.peerType);

        if (this.text.startsWith("[attachments]")) {
            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(this.text);
            tokenizer.readUntil("[attachments]");
            // attachments holds the text between the tags; rest is what follows the closing tag,
            // with leading blank tokens trimmed.
            String attachments = tokenizer.readUntil("[/attachments]");
            String rest = trimLeadingSpaces(tokenizer.remaining());
            // With an empty block, rest is formatted as in the normal path, or returned
            // unformatted when no prefix is needed.
            if (attachments.length() <= 0) {
                return
                        showMessagePrefix
                        ? (SpannableStringBuilder) StringUtils.formatMarkup(
                                String.format("[b]>[/b] %s", rest),
                                textSize, null, pieces,
                                height, null, null,
                                3, paint, false
                        )
                        : rest;
            }
            // The icon span covers one character, at position 2 after the rendered prefix or at 0
            // without it. The padding spaces keep that position on a space rather than on the
            // text.
            int spanStart = showMessagePrefix ? 2 : 0;
            SpannableStringBuilder textBuilder = (SpannableStringBuilder) StringUtils.formatMarkup(
                    String.format("%s%s", showMessagePrefix ? "[b]>[/b]   " : "  ", rest),
                    textSize, null, pieces, height,
                    null, null, 3, paint, false
            );
            // mutate gives this copy its own state, so setBounds does not change other users of
            // the same drawable.
            Drawable paperclip = DrawableUtils.getDrawable("@drawable;vmg_picture").getConstantState().newDrawable().mutate();
            // Without a drawable, control falls through to the normal path below.
            if (paperclip != null) {
                int size = (int) lightIconSize;
                // The icon is a square of lightIconSize pixels truncated to int, so 24.7 becomes
                // 24.
                paperclip.setBounds(0, 0, size, size);
                textBuilder.setSpan(new CenteredImageSpan(paperclip, false), spanStart, spanStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return textBuilder;
            }
        }
        String trimmedText = trimLeadingSpaces(this.text);
        return (SpannableStringBuilder) StringUtils.formatMarkup(
                showMessagePrefix ? String.format("[b]>[/b] %s", trimmedText) : trimmedText,
                textSize, null, pieces, height, null,
                null, 3, paint, false
        );
    }

    /**
     * Builds one composite descriptor string for DrawableUtils.getDrawable. It holds an empty
     * base, then a flag at top left, a star at top right and, when clockState calls for one, a
     * clock at bottom left. Hidden category items get only the empty base.
     */
    public Drawable iconDrawable() {
        String detect_keyword;

        String str;
        Integer zero_offset = 0;
        // Printed with %s, so the Float 1.28f appears as "1.28", giving "scaleXY=1.28f|2.0f".
        Float scale_x = Float.valueOf(1.28f);
        Float scale_y = Float.valueOf(2.0f);
        boolean categoryItem = this.hasCategory;
        if (categoryItem && this.isHidden) {
            detect_keyword = String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|%sf", scale_x, scale_y);
        }
        else {
            // Category items with a positive categoryId use their element's Element.totalCounts
            // entry, or 0 when it is missing; all others use status.
            int attentionStatus = this.status;
            if (categoryItem && this.categoryId > 0) {
                Integer total = Element.totalCounts.get(
                        (Element.ChildElement) Catalog.getElement(this.categoryId, 13)
                );
                if (total != null) {
                    attentionStatus = total.intValue();
                }
                else {
                    attentionStatus = 0;
                }
            }
            String flagIconKey =
                    categoryItem
                            ? "vmg_flag_outline_white"
                            : "vmg_tabs_flag";
            // Codes 1 to 5 replace the default flag with the same attention drawables as
            // attentionIcon. Other codes keep the outline flag for category items and the tab flag
            // otherwise.
            if (attentionStatus != 1) {
                if (attentionStatus != 2) {
                    if (attentionStatus != 3) {
                        if (attentionStatus != 4) {
                            if (attentionStatus == 5) {
                                flagIconKey =
                                        "vmg_atton_green";
                            }
                        } else {
                            flagIconKey =
                                    "vmg_atton_red";
                        }
                    } else {
                        flagIconKey =
                                "vmg_atton_yellow";
                    }
                } else {
                    flagIconKey =
                            "vmg_atton_black";
                }
            } else {
                flagIconKey =
                        "vmg_atton_blue";
            }
            int clockState = clockState();
            String clockKey = null;
            // clockState -1 gives the grey clock and 0 the coloured one; 1 or more leaves clockKey
            // null, so no clock layer is added.
            if (clockState < 1) {
                clockKey =
                        clockState == 0
                                ? ";vmg_clock_color"
                                : ";vmg_clock_gray";
            }
            // A favourite star keeps the plain name with an empty suffix; a non-favourite one gets
            // "_all_white".
            boolean isFavorite = isFavorite();
            str = "";
            if (this.hasCategory) {
                String z_scale_params = String.format("_scaleXY=%sf|%sf;", scale_x, scale_y);

                detect_keyword = "$user_image;@drawable;vmg_empty" + z_scale_params;

                // Category layers use separate X and Y scales and percentage offsets; %d%% prints
                // the integer followed by a percent sign, as in "offsetx=30%".
                String scale_svg_params = String.format(
                        "%s*scaleXY=%sf|%sf*ALIGN=TL|offsetx=%d%%|offsety=5%%;",
                        flagIconKey, Float.valueOf(2.3650002f), Float.valueOf(1.6649601f), Integer.valueOf(30)
                );

                detect_keyword = detect_keyword + scale_svg_params + String.format(
                        "vmg_favorites_star%s*scaleXY=%sf|%sf*ALIGN=TR|offsetx=%d%%|offsety=5%%;",
                        isFavorite ? str : "_all_white",
                        Float.valueOf(2.635286f), Float.valueOf(1.8552413f), Integer.valueOf(-35)
                );

                if (clockKey != null) {
                    detect_keyword = detect_keyword + String.format("%s*scaleXY=%sf|%sf%s", clockKey, Float.valueOf(2.2620952f), Float.valueOf(1.5925151f), "*ALIGN=BL|offsetx=80%|offsety=5%;");
                }
            } else {
                // Plain items use uniform scales and zero offsets for flag and star.
                detect_keyword = "$user_image;@drawable;vmg_empty" + "_scale=1.5f;";
                detect_keyword =
                        detect_keyword
                                + String.format("%s*scale=1.75f*ALIGN=TL|offsetx=%d%%|offsety=5%%;",
                                flagIconKey, zero_offset);
                detect_keyword =
                        detect_keyword
                                + (
                                String.format(
                                        "vmg_favorites_star%s*scale=1.95f*ALIGN=TR|offsetx=%d%%|offsety=5%%;",
                                        isFavorite ? str : "_all_white", zero_offset)
                        );

                if (clockKey != null) {
                    detect_keyword =
                            detect_keyword +
                                    (
                                            String.format("%s*scale=1.75f%s",
                                                    clockKey,
                                                    "*ALIGN=BL|offsetx=50%|offsety=0%;"
                                            )
                                    );
                }
            }
        }

        return DrawableUtils.getDrawable(detect_keyword);
    }

    /**
     * 0 (transparent) for load-more or non-category items. Hidden category items use colorPrimary,
     * and the others a fixed color.
     */
    public int backgroundColor() {
        if (this.isLoadMore || !this.hasCategory) {
            return 0;
        }
        return this.isHidden ? DrawableUtils.getColor(ApplicationCustom.getAppContext(), R.color.colorPrimary) : Color.parseColor("#E1E7F2");
    }
}
