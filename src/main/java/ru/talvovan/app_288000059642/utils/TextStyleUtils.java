/*
 * Holds static helpers for sizing and styling Android text views. Theme text-appearance sizes are
 * read and converted to sp, dp and px conversions rely on DrawableUtils densities or display
 * metrics, and StaticLayout measures how wrapped text fits a box. The applyTextStyle and
 * applyTypeface methods walk a view tree recursively, giving each text leaf a shared typeface
 * loaded lazily from assets, plus a dp size and tightened line spacing; most of the remaining
 * public methods are thin wrappers over these and setViewTextSize. Size constants are public
 * mutable statics read at call time.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.marks.FontSettingsController;

/**
 * Вспомогательный класс для работы со стилем текста, путём приведения основных настроек лэйаута и типографики с учётом стилевых различий
 * для назначения теста кнопкам, полям ввода, информационным текстам и т.д.
 */
public class TextStyleUtils {

    public static float unusedSize;
    public static float textSize9 = 9f;

    /**
     * Outcome of measureLines: how many lines fit, the bottom pixel of the last line that fits,
     * and whether any lines were cut off.
     */
    public static class LineFitResult {
        public int lineCount = 0;
        public int lastLineBottom = 0;
        public boolean truncated = false;
    }

    public static float textSizeLarge = 17f;
    public static float textSizeMedium = 17f;
    /**
     * Size in dp used when applyTextStyle receives -1, and the reference size for
     * getScaleForFontSize and applyTextScale.
     */
    public static float textSizeDefault = 18f;
    public static float textSize13 = 13f;

    /**
     * Extra line spacing in dp; applyTextStyle converts it to px and passes it to setLineSpacing,
     * so lines sit closer.
     */
    public static float lineSpacingNegative = -6f;
    public static float textSize16 = 16f;
    public static float lineSpacingSmall = -2f;
    public static float textSize18 = 18f;
    public static float textSize19 = 19f;
    // the size that the larger captions are multiples of
    public static float baseTextSize = 12f;
    /**
     * Cache for getTypeface, shared by every styled view; this class fills it once and never
     * clears it.
     */
    public static Typeface typeface = null;

    public static void setImageSize(final ImageView iv, final int width, final int height) {
        if (iv == null)
            return;
        final ViewGroup.LayoutParams lp = iv.getLayoutParams();
        // Views without layout params yet keep their size unchanged.
        if (lp == null)
            return;

        lp.height = height;
        lp.width = width;
        // Assigning the params back is what makes the view request a new layout with the changed
        // size.
        iv.setLayoutParams(lp);
    }

    public static void setMenuTextSize(final Menu menu, final Context context) {
        if (menu == null || menu.size() == 0)
            return;
        // AbsoluteSizeSpan takes pixels, so the medium theme size is converted as dp; if the theme
        // size can't be read it is 0.
        int textSize = (int) toPx(getMediumTextSize(), context);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            // Items without a title are skipped; others get their whole title wrapped in the size
            // span.
            if (mi.getTitle() == null)
                continue;
            SpannableString spanString = new SpannableString(mi.getTitle().toString());
            int l = spanString.length();
            spanString.setSpan(new AbsoluteSizeSpan(textSize), 0, l, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(spanString);
        }
    }

    public static void setViewTextSize(final View view, final float size) {
        if (view == null)
            return;

        // Sizes are set in dp, so the user's system font scale does not enlarge them; views that
        // are not text views are left alone.
        if (view instanceof TextView)
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        else if (view instanceof EditText)
            ((EditText) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        else if (view instanceof Button)
            ((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        else if (view instanceof RadioButton)
            ((RadioButton) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        else if (view instanceof CheckBox)
            ((CheckBox) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public static void setLargeTextSize(final View view) {
        setViewTextSize(view, getLargeTextSize());
    }


    public static void setMediumTextSize(final View view) {
        setViewTextSize(view, getMediumTextSize());
    }

    public static void setSmallTextSize(final View view) {
        setViewTextSize(view, getSmallTextSize());
    }

    public static void makeFocusable(final TextView edit) {
        edit.setFocusable(true);
        edit.setClickable(true);
    }


    public static int getIconSizePx(final Context context) {
        // Icon size is 1.5 times the message date size, in dp then px: a date size of 12 at
        // density 2 gives 18 dp, or 36 px. A null context yields 0.
        return context == null ? 0 : (int) toPx(FontSettingsController.getMessagesDateSize() * 1.5f, context);
    }

    public static Context getContextOrDefault(final Context context) {
        return context == null ? ApplicationCustom.getAppContext() : context;
    }

    public static float pxToDp(final float px, final Context context) {
        try {
            // Undoes the rounding added in dpToPx: at density 2, 20 px gives 9.75. If the density
            // lookup throws, px comes back unchanged.
            return (px - 0.5f) / DrawableUtils.getDensity();

        } catch (Exception ignored) {

        }

        return px;
    }


    public static Typeface getTypeface(final Context context) {
        if (TextStyleUtils.typeface == null) {
            // Loaded on the first call with the given context or, when that is null, the
            // application context.
            TextStyleUtils.typeface = Typeface.createFromAsset(getContextOrDefault(context).getAssets(), "fonts/OpenSans-Regular.ttf");
        }

        return TextStyleUtils.typeface;
    }

    public static int getTextSizeFromAttr(final int attrId, final int defaultValue) {

        try {
            TypedValue tv = new TypedValue();
            Context context = ApplicationCustom.getAppContext();
            Resources resources = context.getResources();
            // A null application context throws on the line above and ends in the catch, which
            // also returns defaultValue.
            if (context == null || resources == null)
                return defaultValue;

            Resources.Theme theme = context.getTheme();
            // Resolves the theme's text-appearance attribute to a style resource in tv.data, then
            // reads that style's textSize.
            theme.resolveAttribute(attrId, tv, true);
            TypedArray array = context.obtainStyledAttributes(tv.data, new int[]{android.R.attr.textSize});
            try {
                // A style without textSize yields -1 here, which converts to 0 or a small negative
                // size rather than defaultValue.
                int size = array.getDimensionPixelSize(0, -1);
                // Pixels become sp through the scaled density: 36 px at scaled density 2 returns
                // 18.
                return Math.round(pxToSp(size, context));
            } finally {
                array.recycle();
            }

        } catch (Exception ignored) {

        }

        return defaultValue;
    }

    public static int getLargeTextSize() {
        // Passes 0 as the fallback, so callers get 0 when the theme lookup fails.
        return getTextSizeFromAttr(android.R.attr.textAppearanceLarge, 0);
    }

    public static int getMediumTextSize() {
        return getTextSizeFromAttr(android.R.attr.textAppearanceMedium, 0);
    }

    public static int getMediumTextSizeOr(final int defaultValue) {
        return getTextSizeFromAttr(android.R.attr.textAppearanceMedium, defaultValue);
    }

    public static int getSmallTextSize() {
        return getTextSizeFromAttr(android.R.attr.textAppearanceSmall, 0);
    }

    public static int getSmallTextSizeOr(final int defaultValue) {
        return getTextSizeFromAttr(android.R.attr.textAppearanceSmall, defaultValue);
    }


    public static int measureTextWidth(final CharSequence text, final TextPaint textPaint) {
        // Width of the widest line with no wrapping, with the fraction dropped.
        return (int) StaticLayout.getDesiredWidth(text, textPaint);
    }

    public static int getWrappedLineCount(final CharSequence text, final TextPaint textPaint, final int availableWidth) {
        if (text == null || text.length() <= 0)
            return 0;
        // Wraps at availableWidth with no extra spacing and font padding included; the line count
        // reflects that wrapping.
        final StaticLayout st = new StaticLayout(text, textPaint, availableWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
        return st.getLineCount();
    }

    public static LineFitResult measureLines(final CharSequence text, final TextPaint textPaint, final int availableWidth, final int availableHeight) {
        final LineFitResult result = new LineFitResult();
        // A box with no height fits nothing and returns zero lines, not truncated.
        if (availableHeight <= 0)
            return result;

        if (text != null && text.length() > 0) {
            final StaticLayout st = new StaticLayout(text, textPaint, availableWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
            final int lineCount = st.getLineCount();
            // The first line is always counted, even if it is taller than availableHeight, because
            // the loop starts at the second line.
            int totalHeight = st.getLineBottom(0);

            for (int lineNum = 1; lineNum < lineCount; lineNum++) {
                int height = st.getLineBottom(lineNum);
                // With line bottoms 20, 40 and 60 and height 50, the third line fails here, giving
                // 2 lines, lastLineBottom 40 and truncated true.
                if (height > availableHeight) {
                    result.lineCount = lineNum;
                    result.lastLineBottom = totalHeight;
                    result.truncated = true;
                    return result;
                }
                totalHeight = height;
            }

            // Every line fits within the height.
            result.lineCount = lineCount;
            result.lastLineBottom = totalHeight;
            result.truncated = false;
        }

        // Null or empty text returns zero lines, not truncated.
        return result;
    }

    public static int getIconSize(final Context context) {
        try {
            // Unlike getIconSizePx, a null context falls back to the application context and any
            // error is logged and returns 0.
            return (int) toPx(FontSettingsController.getMessagesDateSize() * 1.5f, context);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return 0;
    }

    public static int dpToPx(final float dp, final Context context) {
        // Rounds to the nearest pixel using DrawableUtils density and ignores context: 3 dp at
        // density 1.5 gives 4.5 + 0.5, so 5 px.
        return (int) (dp * DrawableUtils.getDensity() + 0.5f);
    }

    public static float dipToPx(final float dip, final Context context) {
        // Uses the display metrics of the given or application context and keeps the fraction, so
        // results can differ from dpToPx.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getContextOrDefault(context).getResources().getDisplayMetrics());
    }

    public static float toPx(final float size, final Context context) {
        return dipToPx(size, context);
    }

    public static float pxToSp(final float px, final Context context) {
        try {
            // Scaled density includes the user's font scale, so the result is in sp; on failure px
            // is returned unchanged.
            return px / DrawableUtils.getScaledDensity();

        } catch (Exception ignored) {

        }

        return px;
    }

    public static void setDefaultPadding(final TextView textView, final Context context) {
        setPadding(textView, context, false);
    }


    public static void setPadding(final TextView textView, final Context context, final boolean additionalPadding) {
        if (textView == null)
            return;

        // The bottom padding is 1.5 times DrawableUtils.getDensity(), rounded to the nearest integer; the
        // other sides keep their current values.
        int padding = (int) (3f * DrawableUtils.getDensity() / 2f + 0.5f);
        // With additional padding the new amount is added to the current bottom padding instead of
        // replacing it: density 2 gives 3 px, or 13 px over an existing 10.
        if (additionalPadding)
            padding += textView.getPaddingBottom();

        textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), padding);
    }

    public static void applyTypeface(final View target, final Context context) {
        if (target == null)
            return;

        if (target instanceof ViewGroup) {
            final ViewGroup v = (ViewGroup) target;
            // Children are visited last to first; only text-view leaves are changed, never the
            // view groups themselves.
            for (int i = v.getChildCount() - 1; i >= 0; i--) {
                final View child = v.getChildAt(i);
                applyTypeface(child, context);
            }
        } else if (target instanceof TextView || target instanceof EditText || target instanceof Button || target instanceof CheckBox) {
            ((TextView)target).setTypeface(TextStyleUtils.getTypeface(context));
        }
    }


    public static void applyTypefaceAndSize(final View target, final Context context) {
        applyTextStyle(target, context, -1f);
    }

    public static void applyTextStyle(final View target, final Context context, float textSize) {
        // -1 is the sentinel for textSizeDefault, resolved before recursion so children get the
        // real size.
        if (textSize == -1f)
            textSize = textSizeDefault;

        if (target == null)
            return;

        // Recomputed at each level of the recursion: -6 dp at density 2 gives -12 px.
        final float lineSpacing = TextStyleUtils.toPx(lineSpacingNegative, context);

        if (target instanceof ViewGroup) {
            final ViewGroup v = (ViewGroup) target;
            for (int i = v.getChildCount() - 1; i >= 0; i--) {
                final View child = v.getChildAt(i);
                applyTextStyle(child, context, textSize);
            }
        } else if (target instanceof TextView || target instanceof EditText) {
            ((TextView)target).setTypeface(TextStyleUtils.getTypeface(context));
            // Every TextView subclass, buttons included, takes this branch and gets the font, a dp
            // size and the tightened spacing without fix.
            TextStyleUtils.setViewTextSize(target, textSize);
            TextStyleUtils.setDefaultLineSpacing(target, lineSpacing);
        } else if (target instanceof Button) {
            ((TextView)target).setTypeface(TextStyleUtils.getTypeface(context));
        }
    }

    public static void setDefaultLineSpacing(final View view, final float lineSpacing) {
        setLineSpacing(view, lineSpacing, false);
    }

    /**
     * Extra spacing is in pixels with the multiplier kept at 1.
     */
    public static void setLineSpacing(final View view, final float extra, final boolean fix) {
        if (view != null) {
            boolean isTextView = false;


            if (view instanceof TextView) {

                ((TextView) view).setLineSpacing(extra, 1.0f);
                isTextView = true;
            } else if (view instanceof EditText) {
                ((EditText) view).setLineSpacing(extra, 1.0f);
                isTextView = true;
            }

            if (isTextView) {
                // On API 20 and below, negative spacing replaces the bottom padding with its
                // magnitude: -12 px gives 12 px of bottom padding.
                if (extra < 0f && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), (int) Math.abs(extra));

                // With fix, negative spacing sets a top margin of half its magnitude, -12 giving 6
                // px, but only for RelativeLayout and LinearLayout params.
                if (fix && extra < 0f) {
                    boolean applyLayoutParams = false;
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        if (lp instanceof RelativeLayout.LayoutParams) {
                            ((RelativeLayout.LayoutParams) lp).topMargin = (int) Math.abs(extra * 0.5f);
                            applyLayoutParams = true;
                        } else if (lp instanceof LinearLayout.LayoutParams) {
                            ((LinearLayout.LayoutParams) lp).topMargin = (int) Math.abs(extra * 0.5f);
                            applyLayoutParams = true;
                        }
                    }

                    // Reassigning the params makes the new margin take effect.
                    if (applyLayoutParams)
                        view.setLayoutParams(lp);
                }
            }
        }
    }

    public static void applyFont(final View view) {
        applyTypeface(view, null);
    }

    public static void applyFont(final View view, final Context context) {
        applyTypeface(view, context);
    }

    public static void setTypeface(final View view, final Context context) {
        applyTypeface(view, context);
    }

    public static void setFont(final TextView view, final Typeface font) {
        if (view != null && font != null)
            view.setTypeface(font);
    }

    public static void setTextSize(final View view, final float size) {
        setViewTextSize(view, size);
    }

    public static void setTextSize(final View view, final Context context, final float size) {
        setViewTextSize(view, size);
    }

    /**
     * Unlike the other size setters, this one works in raw pixels.
     */
    public static void setTextSizePx(final TextView view, final float px) {
        if (view != null)
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    /**
     * The scale of a font size against the default text size: 18 gives 1, 27 gives 1.5.
     */
    public static float getScaleForFontSize(final int fontSize) {
        // Zero or negative sizes give a scale of 1.
        return fontSize <= 0 ? 1f : fontSize / textSizeDefault;
    }

    public static void applyTextScale(final View view, final float scale) {
        // Scale 1.5 gives 27 dp; zero or negative scales fall back to 18 dp.
        setViewTextSize(view, textSizeDefault * (scale > 0f ? scale : 1f));
    }

    /**
     * setViewTextSize works in dp, past the system font scale; this gives that scale back to a
     * size.
     */
    public static float toScaledSize(final int size) {
        // With a font scale of 1.3, a size of 10 becomes 13.
        return size * getContextOrDefault(null).getResources().getConfiguration().fontScale;
    }

    public static void applyTextSize(final View view) {
        setMediumTextSize(view);
    }

    public static void applyTextSize(final View view, final Context context) {
        setMediumTextSize(view);
    }

    public static void applyTextSize(final View view, final Context context, final float size) {
        setViewTextSize(view, size);
    }

    public static void applyTitleSize(final View view) {
        setLargeTextSize(view);
    }

    public static void applyDefaultStyle(final View view) {
        applyTypefaceAndSize(view, null);
    }

    public static void applyStyle(final View view) {
        applyTypefaceAndSize(view, null);
    }

    public static void applyStyle(final View view, final Context context) {
        applyTypefaceAndSize(view, context);
    }

    public static void styleText(final View view) {
        applyTypefaceAndSize(view, null);
    }

    public static void styleText(final View view, final Context context, final float size) {
        applyTextStyle(view, context, size);
    }

    public static void styleInput(final View view) {
        applyTypefaceAndSize(view, null);
    }

    public static void styleCheckBox(final View view, final Context context) {
        applyTypefaceAndSize(view, context);
    }

    public static void styleCaption(final View view, final Context context) {
        applyTypeface(view, context);
        // The font is applied through the whole tree, but the small size only to the given view,
        // so a view group gets no size change.
        setSmallTextSize(view);
    }

    public static void applyCaptionStyle(final View view) {
        styleCaption(view, null);
    }

    public static void applyActionBarStyle(final View view, final Context context) {
        // Same as the default style but with textSizeLarge, 17 dp.
        applyTextStyle(view, context, textSizeLarge);
    }

    public static void applyButtonStyle(final TextView button, final Context context, final boolean bold) {
        applyTypefaceAndSize(button, context);
        // Bold is derived from the asset font set just above, keeping that family.
        if (button != null && bold)
            button.setTypeface(button.getTypeface(), Typeface.BOLD);
    }

    // link color of the app's texts
    public static void applyLinkStyle(final TextView view) {
        if (view == null)
            return;
        applyTypefaceAndSize(view, null);
        view.setTextColor(Color.parseColor("#002880"));
        // Adds anti-aliasing while keeping the view's other paint flags.
        view.setPaintFlags(view.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
    }

    public static void applyTextColor(final TextView view, final Context context) {
        // The context is ignored; the color is always black.
        if (view != null)
            view.setTextColor(Color.BLACK);
    }
}
