/*
 * Sizes and places the views of a list row: the vertical padding, an optional divider line above
 * the row, a large icon with a small status icon over it, and a bold one-line title that may sit
 * in a header block with views before and after it. Every bind variant ends in bindRowFull, which
 * first calls initDimens so the cached pixel sizes exist. applyCheckLayout reuses the same sizes
 * for the two icons alone, and all rows share the static fields.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.app_288000059642.marks.FontSettingsController;

/**
 * Общие утилиты разметки строк списков:
 * отступы, размеры иконок, заголовка и разделителя строки.
 */
public class ListItemLayout {

    /**
     * Each dimension starts at -1 to mark it as not yet computed; initDimens converts its dp value
     * to pixels once, and every later row reuses that pixel value.
     */
    public static int mStartMargin = -1;        // from start line
    public static int mInnerGap = -1;           // between icon and text
    public static int mIconSize = -1;           // main icon size
    public static int mIconInnerSize = -1;      // small overlay icon size
    public static int mBottomMargin = -1;       // overlay icon bottom margin
    public static int mEndPadding = -1;         // after text
    public static int mRowPadding = -1;         // row vertical padding
    public static int mDividerHeight = -1;

    /**
     * Строка без блока заголовка; верхний отступ принудительно не обнуляется.
     */
    public static void bindRow(LinearLayout dividerView, LinearLayout rowView,
            ImageView iconView, ImageView innerStatusView,
            TextView titleView,
            Context context, boolean needDivider, boolean compactTop,
            boolean compactBottom) {
        // Forwards with no header block, no views beside the title and noTopPadding false.
        bindRowWithCheckBox(dividerView, rowView, iconView, innerStatusView, titleView,
                null, null, null, context, needDivider, compactTop, compactBottom, false);
    }

    /**
     * Строка с уменьшенной вдвое малой иконкой, прижатой к левому отступу.
     * Параметр {@code noTopPadding} не используется.
     */
    public static void bindRowWithIndent(LinearLayout dividerView, LinearLayout rowView,
            ImageView iconView, ImageView innerStatusView,
            TextView titleView,
            Context context, boolean needDivider, boolean compactTop,
            boolean compactBottom, boolean noTopPadding) {
        // Forces sameIconLeftMargin and isSmallStatusIconCont to true, replaces noTopPadding with
        // false and passes no header views.
        bindRowFull(dividerView, rowView, iconView, innerStatusView, titleView,
                null, null, null, context, needDivider, compactTop, compactBottom,
                false, 0, true, true, null);
    }

    /**
     * Строка с блоком заголовка ({@code primaryLayout}) и иконками рядом с заголовком.
     */
    public static void bindRowWithCheckBox(LinearLayout dividerView, LinearLayout rowView,
            ImageView iconView, ImageView innerStatusView,
            TextView titleView,
            LinearLayout primaryLayout, ImageView beforeCheckBoxView, ImageView afterCheckBoxView,
            Context context, boolean needDivider, boolean compactTop,
            boolean compactBottom, boolean noTopPadding) {
        // Keeps the small icon full size and aligned to the big icon's end edge, with no status
        // check box.
        bindRowFull(dividerView, rowView, iconView, innerStatusView, titleView,
                primaryLayout, beforeCheckBoxView, afterCheckBoxView, context, needDivider, compactTop,
                compactBottom, noTopPadding, 0, false, false, null);
    }

    /**
     * То же, что {@link #bindRowWithCheckBox}, но с настройкой малой иконки.
     * Параметр {@code extraTextIndent} не используется.
     */
    public static void bindRowWithFlags(LinearLayout dividerView, LinearLayout rowView,
            ImageView iconView, ImageView innerStatusView,
            TextView titleView,
            LinearLayout primaryLayout, ImageView beforeCheckBoxView, ImageView afterCheckBoxView,
            Context context, boolean needDivider, boolean compactTop,
            boolean compactBottom, boolean noTopPadding,
            int extraTextIndent, boolean sameIconLeftMargin,
            boolean isSmallStatusIconCont) {
        // Passes 0 instead of extraTextIndent and null for the status check box, so only the two
        // icon flags can differ.
        bindRowFull(dividerView, rowView, iconView, innerStatusView, titleView,
                primaryLayout, beforeCheckBoxView, afterCheckBoxView, context, needDivider, compactTop,
                compactBottom, noTopPadding, 0, sameIconLeftMargin, isSmallStatusIconCont, null);
    }

    /**
     * Полная разметка строки списка.
     *
     * @param needDivider           показывать ли верхнюю тонкую линию-разделитель
     * @param compactTop            уменьшить верхний отступ строки вдвое
     * @param compactBottom         уменьшить нижний отступ строки вдвое
     * @param noTopPadding          обнулить верхний отступ строки
     * @param extraTextIndent       дополнительный отступ между иконкой и текстом
     * @param sameIconLeftMargin    малая иконка прижата к левому отступу, а не к правому краю большой
     * @param isSmallStatusIconCont уменьшить малую иконку вдвое
     */
    public static void bindRowFull(LinearLayout dividerView, LinearLayout rowView,
            ImageView iconView, ImageView innerStatusView,
            TextView titleView,
            LinearLayout primaryLayout, ImageView beforeCheckBoxView, ImageView afterCheckBoxView,
            Context context, boolean needDivider, boolean compactTop,
            boolean compactBottom, boolean noTopPadding,
            int extraTextIndent, boolean sameIconLeftMargin,
            boolean isSmallStatusIconCont,
            CheckBox statusCheckBox) {
        // Must run first, because every size below reads the static dimensions, and they stay -1
        // until initDimens fills them.
        initDimens(context);

        // Halving gives the remainder of an odd value to the top. Example: with mRowPadding 45 px,
        // halfPadding is 22, compactTop makes the top 23 and compactBottom makes the bottom 22.
        int bottomPadding = mRowPadding;
        int halfPadding = bottomPadding / 2;
        int topPadding = bottomPadding;
        if (compactTop) {
            topPadding = bottomPadding - halfPadding;
        }
        if (compactBottom) {
            bottomPadding = halfPadding;
        }

        // This is decided before the big icon is sized, because the big icon's left margin depends
        // on it.
        boolean withStatus = false;
        if (innerStatusView != null) {
            int size = mIconInnerSize;
            if (isSmallStatusIconCont) {
                size /= 2;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // The default left margin mStartMargin + mIconSize - mIconInnerSize lines the small
            // icon's right edge up with that of the big icon, which starts at mStartMargin. With
            // sameIconLeftMargin the small icon starts at mStartMargin instead.
            params.setMargins(sameIconLeftMargin ? mStartMargin : mStartMargin + mIconSize - mIconInnerSize, 0, 0, mBottomMargin);
            withStatus = innerStatusView.getVisibility() == View.VISIBLE;
            innerStatusView.setLayoutParams(params);
        }

        if (iconView != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mIconSize, mIconSize);
            int rightMargin = mInnerGap + extraTextIndent;
            int leftMargin = mStartMargin;
            if (withStatus) {
                // A visible status icon gives the big icon a negative left margin that pulls it
                // back toward the start. Example: mStartMargin 30, mInnerGap 15, mIconInnerSize 37
                // and no extra indent give -37 - 30 + 7 = -60.
                leftMargin = -mIconInnerSize - mStartMargin + rightMargin / 2;
            }
            params.setMargins(leftMargin, 0, rightMargin, 0);
            iconView.setLayoutParams(params);
        }

        if (titleView != null) {
            boolean withPrimary = false;
            // A visible view before the title wins over the status check box. Either one sets
            // withPrimary, gets mInnerGap padding and clears the title's own padding.
            if (beforeCheckBoxView != null && beforeCheckBoxView.getVisibility() == View.VISIBLE) {
                withPrimary = true;
                beforeCheckBoxView.setPadding(mInnerGap, 0, 0, 0);
                titleView.setPadding(0, 0, 0, 0);
            } else
            if (statusCheckBox != null && statusCheckBox.getVisibility() == View.VISIBLE) {
                withPrimary = true;
                statusCheckBox.setPadding(mInnerGap, 0, mInnerGap, 0);
                titleView.setPadding(0, 0, 0, 0);
            }
            // The header block fills the spare row width (weight 1) and carries the end padding
            // that would otherwise sit on the title.
            if (primaryLayout != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                params.weight = 1;
                // End padding goes to one place only: to a visible view after the title as
                // mInnerGap on both sides, otherwise to the block as mEndPadding when nothing
                // precedes the title.
                if (afterCheckBoxView != null && afterCheckBoxView.getVisibility() == View.VISIBLE) {
                    afterCheckBoxView.setPadding(mInnerGap, 0, mInnerGap, 0);
                } else
                if (!withPrimary) {
                    primaryLayout.setPadding(0, 0, mEndPadding, 0);
                } else {
                    primaryLayout.setPadding(0, 0, 0, 0);
                }
                primaryLayout.setLayoutParams(params);
                primaryLayout.setVisibility(View.VISIBLE);

                // When a view precedes the title, the title only wraps its text, so the header
                // block takes up the spare width.
                if (withPrimary) {
                    params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    params.weight = 0;
                    titleView.setLayoutParams(params);
                }
            } else {
                // Without a header block the title itself fills the row. It gets mEndPadding only
                // when no view is visible before or after it.
                if (afterCheckBoxView != null && afterCheckBoxView.getVisibility() == View.VISIBLE) {
                    afterCheckBoxView.setPadding(mInnerGap, 0, mInnerGap, 0);
                } else
                if (!withPrimary) {
                    titleView.setPadding(0, 0, mEndPadding, 0);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                params.weight = 1;
                titleView.setLayoutParams(params);
            }
            titleView.setTextColor(Color.parseColor("#FFFFFF"));
            // Order matters: applyTypefaceAndSize sets the base font, setTypeface adds bold to
            // that font, and the FontSettingsController size is applied last.
            TextStyleUtils.applyTypefaceAndSize(titleView, context);
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
            TextStyleUtils.setViewTextSize(titleView, FontSettingsController.getContactsUserNameSize());
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        }

        // A shown divider takes the top spacing as its bottom margin, so the row gets no top
        // padding and the gap is not doubled.
        boolean zeroTopPadding = false;
        if (dividerView != null) {
            if (needDivider) {
                zeroTopPadding = true;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mDividerHeight));
                params.setMargins(0, 0, 0, topPadding);
                dividerView.setBackgroundColor(Color.parseColor("#9ba8bf"));
                dividerView.setLayoutParams(params);
            }
            // The divider's size and colour are set only when it is shown. A null dividerView
            // means needDivider does not change the padding.
            dividerView.setVisibility(needDivider ? View.VISIBLE : View.GONE);
        }

        if (noTopPadding) {
            zeroTopPadding = true;
        }

        if (rowView != null) {
            rowView.setPadding(0, zeroTopPadding ? 0 : topPadding, 0, bottomPadding);
        }
    }

    /**
     * A size is computed only while its field is negative, so the first context passed in fixes
     * the pixel values for all later calls.
     */
    public static void initDimens(Context context) {
        if (mStartMargin < 0) mStartMargin = TextStyleUtils.dpToPx(10, context);
        if (mInnerGap < 0) mInnerGap = TextStyleUtils.dpToPx(5, context);
        if (mIconSize < 0) mIconSize = TextStyleUtils.dpToPx(20, context);
        if (mIconInnerSize < 0) mIconInnerSize = TextStyleUtils.dpToPx(12.5f, context);
        if (mBottomMargin < 0) mBottomMargin = TextStyleUtils.dpToPx(2.1f, context);
        if (mEndPadding < 0) mEndPadding = TextStyleUtils.dpToPx(25, context);
        if (mRowPadding < 0) mRowPadding = TextStyleUtils.dpToPx(15, context);
        if (mDividerHeight < 0) mDividerHeight = TextStyleUtils.dpToPx(1, context);
    }

    /**
     * Размечает только большую иконку и малую иконку поверх неё.
     */
    public static void applyCheckLayout(Context context, ImageView ivIcon, ImageView ivIconCont, boolean isSmallStatusIconCont) {
        initDimens(context);
        int size;
        boolean containsIconCont = false;
        if (ivIconCont != null) {
            size = mIconInnerSize;
            // A halved small icon has its own placement: a left margin of three quarters of
            // mIconInnerSize and a doubled bottom margin. Example: mIconInnerSize 37 gives an icon
            // 18 px wide with a left margin of 27.
            if (isSmallStatusIconCont) {
                size /= 2;
            }
            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(size, size);
            mParams.setMargins(isSmallStatusIconCont ? mIconInnerSize * 3 / 4 : mStartMargin + mIconSize - mIconInnerSize, 0, 0, isSmallStatusIconCont ? 2 * mBottomMargin : mBottomMargin);
            containsIconCont = ivIconCont.getVisibility() == View.VISIBLE;
            ivIconCont.setLayoutParams(mParams);
        }
        if (ivIcon != null) {
            size = mIconSize;
            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(size, size);
            int marginEnd = mInnerGap;
            // The big icon is pulled back only behind a visible small icon. Example: with
            // mStartMargin 30 and mIconInnerSize 37, the compact case gives -30 + 9 = -21 px.
            if (containsIconCont) {
                if (!isSmallStatusIconCont) {
                    mParams.setMargins(-mIconInnerSize - mStartMargin + marginEnd / 2, 0, marginEnd, 0);
                } else {
                    mParams.setMargins(-mStartMargin + mIconInnerSize / 4, 0, marginEnd, 0);
                }
            } else {
                mParams.setMargins(mStartMargin, 0, marginEnd, 0);
            }
            ivIcon.setLayoutParams(mParams);
        }
    }

}
