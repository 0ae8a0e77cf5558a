/*
 * A text view that draws a short postfix (a text label, an image, or both) in the bottom-right
 * corner of its own measured area, and adjusts its measured size so the postfix has room. Setters
 * store postfix properties, clear the cached postfixSize and redraw unless a batch is open.
 * endBatch is the only caller of preparePaints, which rebuilds postfixPaint, the cached size and
 * the bitmaps, so drawing reflects new values only after a beginBatch/endBatch pair. onMeasure
 * uses layout line metrics to either widen the view, up to maxAvailableWidth, or add a row below
 * the text. onDraw then paints the label and either the static bitmap or a rotating spinner.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.adapters.MessageItem;
import ru.talvovan.app_288000059642.appinfo.MsgSubscr;
import ru.talvovan.app_288000059642.bbcode.BbcodeParser;
import ru.talvovan.app_288000059642.network.SessionManager;

public class TextViewWithPostfix extends AppCompatTextView {

    private CharSequence postfixText = null;
    private Drawable postfixDrawable = null;
    /**
     * Cached result of getPostfixSize. Only setPostfixSize fills it, and only when it is null.
     * Setters and a postfix-less onDraw clear it, and onMeasure skips every postfix adjustment
     * while it is null.
     */
    private Point postfixSize = null;
    /**
     * Both sizes must be above zero for the drawable to count as present; -1 marks "no drawable".
     */
    private int postfixDrawableWidth = -1;
    private int postfixDrawableHeight = -1;
    /**
     * Upper bound onMeasure may widen the view to; zero or negative disables widening.
     */
    private int maxAvailableWidth = -1;
    /**
     * When true the drawable sits to the left of the postfix text; otherwise it is the rightmost
     * element and the text sits to its left.
     */
    private boolean postfixDrawableFirst = false;
    private boolean postfixDrawableTint = false;
    private MessageItem msgItem;

    private TextPaint postfixPaint;
    private float postfixTextSize = 0f;
    /**
     * Parsed with BbcodeParser.parseColor each time preparePaints runs.
     */
    private String postfixTextColor = "#000000";

    /**
     * Nesting counter for beginBatch/endBatch; while above zero, invalidations are skipped.
     */
    private int batchDepth = 0;
    /**
     * A positive value reserves space for a button; onMeasure then always moves the postfix to its
     * own row.
     */
    private int moreBtnSize = 0;

    private Drawable spinnerDrawable = null;
    private boolean animateSpinner = false;

    /**
     * Filled by preparePaints from the postfix paint metrics and read by onDraw for placement.
     */
    private int postfixTextHeight = 0;
    private int postfixTextWidth = 0;
    /**
     * Half of (descent + ascent), normally negative; onDraw adds its absolute value so the label
     * is vertically centred. Example: ascent -20, descent 6 gives -7.
     */
    private int textBaselineOffset = 0;

    private TextPaint textPaint;
    private Bitmap spinnerBitmap;
    private Bitmap drawableBitmap;
    /**
     * Reused on every draw instead of being allocated per frame.
     */
    private Matrix spinnerMatrix = new Matrix();
    private Rect drawBounds = new Rect();

    public TextViewWithPostfix(Context context, AttributeSet set) {
        super(context, set);
    }

    /**
     * Returns the text of the first layout line, or an empty sequence before layout exists, and
     * logs it.
     */
    private CharSequence getFirstLine()
    {
        CharSequence firstLine;
        if(getLayout() != null )
        {
            int lineStart = getLayout().getLineStart(0);
            int lineEnd = getLayout().getLineEnd(0);
            firstLine = this.getText().subSequence(lineStart, lineEnd);
        }
        else
        {
            firstLine = "";
        }

        AppLogger.logError("FIRSTLINE", firstLine.toString() );

        return firstLine;
    }

    /**
     * -1 when there is no layout yet.
     */
    private int getFirstLineWidth() {
        Layout layout = getLayout();
        return layout != null ? (int)layout.getLineWidth(0) : -1;
    }

    /**
     * The getGlobal* methods delegate to the per-layout helpers below; onMeasure reads line
     * metrics only through them.
     */
    private int getGlobalLastLineBottom() {
        return getLastLineBottom();
    }

    private int getGlobalLastLineHeight() {
        return getLastLineHeight();
    }

    private int getGlobalLastLineWidth() {
        return getLastLineWidth();
    }

    private int getGlobalMaxLineWidth() {
        return getMaxLineWidth();
    }

    /**
     * getMaxLines needs Jelly Bean; 0 on older systems means clampLineCount applies no cap.
     */
    private int getGlobalMaxLinesCount() {
        if( SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN) )
        {
            return getMaxLines();
        }

        return 0;
    }

    private int getGlobalTotalLineCount() {
        return getTextLineCount();
    }

    /**
     * Bottom of the last visible line, after capping the line count at maxLines; -1 without a
     * layout.
     */
    private int getLastLineBottom() {
        int lastLineBottom = -1;
        Layout layout = getLayout();
        if (layout != null) {
            int lineCount = clampLineCount( layout.getLineCount() );
            lastLineBottom = layout.getLineBottom(lineCount - 1);
        }

        return lastLineBottom;
    }

    /**
     * Height of the last visible line is its bottom minus the previous line's bottom, or just its
     * bottom for a single line. Example: bottoms 40 and 80 give 40.
     */
    private int getLastLineHeight() {
        int lastLineHeight = -1;
        Layout layout = getLayout();
        if (layout != null) {
            int lineCount = clampLineCount( layout.getLineCount() );
            lastLineHeight = layout.getLineBottom(lineCount - 1);
            if (lineCount > 1)
                lastLineHeight -= layout.getLineBottom(lineCount - 2);
        }

        return lastLineHeight;
    }

    private int getLastLineWidth() {
        int lastLineWidth = -1;
        Layout layout = getLayout();
        if (layout != null) {
            int lineCount = clampLineCount( layout.getLineCount() );
            lastLineWidth = (int) layout.getLineWidth(lineCount - 1);
        }

        return lastLineWidth;
    }

    /**
     * Scans every layout line, not only the visible ones, and keeps the widest; -1 without a
     * layout.
     */
    private int getMaxLineWidth() {
        int globalMaxLineWidth = -1;
        Layout layout = getLayout();
        if (layout != null) {
            int lineCount = layout.getLineCount();
            for(int i = 0; i < lineCount; i++) {
                int width = (int) layout.getLineWidth(i);
                if(width > globalMaxLineWidth)
                    globalMaxLineWidth = width;
            }
        }

        return globalMaxLineWidth;
    }

    private int getTextLineCount() {
        Layout layout = getLayout();
        // Without a layout, -1 passes through clampLineCount unchanged because min(-1, maxLines)
        // is -1.
        return clampLineCount(layout != null ? layout.getLineCount() : -1);
    }

    /**
     * Inserts a CRLF three characters before the end of the first line when that line is longer
     * than three characters. Example: first line "Hello world " (12 chars) splits after "Hello
     * wor". Concatenation makes the result a plain String.
     */
    private CharSequence getTextWithNarrowFirstString() {
        CharSequence text = getText();
        Layout layout = getLayout();
        if (layout != null) {
            int start = layout.getLineStart(0);
            int end = layout.getLineEnd(0);
            if (end - start > 3) {
                end -= 3;
                CharSequence prepend = text.subSequence(start, end);
                CharSequence append = text.subSequence(end, text.length());
                text = prepend + "\r\n" + append;
            }
        }
        return text;
    }

    /**
     * A positive maxLines caps the count; zero or negative leaves it as is.
     */
    private int clampLineCount( int lineCount )
    {
        int maxLines = getGlobalMaxLinesCount();
        if( maxLines > 0 )
            lineCount = Math.min(lineCount, maxLines);

        return  lineCount;
    }

    /**
     * Postfix text counts here even when empty, whereas getPostfixSize and onDraw require a
     * non-empty label.
     */
    private boolean hasPostfix()
    {
        boolean hasPostfixText = postfixText != null;
        boolean hasPostfixDrawable = postfixDrawable != null && postfixDrawableWidth > 0 && postfixDrawableHeight > 0;

        return hasPostfixText || hasPostfixDrawable;
    }

    /**
     * Measures the label with the view's typeface at postfixTextSize, then builds the postfix
     * paint and bitmaps used by onDraw.
     */
    private void preparePaints() {
        setPostfixSize(getPostfixSize());

        int shortDim = TextStyleUtils.dpToPx(20f, ApplicationCustom.getAppContext());

        textPaint = getPaint();

        Rect rectN = new Rect();
        TextPaint textPaintN = new TextPaint();
        textPaintN.setTypeface(textPaint.getTypeface());
        textPaintN.setTextSize(postfixTextSize);

        this.postfixTextHeight = 0;
        this.postfixTextWidth = 0;
        if( postfixText != null )
        {
            this.postfixTextWidth = (int) textPaintN.measureText(postfixText, 0, postfixText.length());
            final String ttt = postfixText.toString();
            textPaintN.getTextBounds(ttt.toCharArray(), 0, postfixText.length(), rectN);
            // Height is the bounds height plus half of |ascent + descent|. Example: bounds 14,
            // ascent -18, descent 5 gives 14 + 6 = 20.
            this.postfixTextHeight = rectN.height() + (int) Math.abs((textPaintN.ascent() + textPaintN.descent()) / 2);
        }

        postfixPaint = new TextPaint();
        postfixPaint.setTextSize(postfixTextSize);
        postfixPaint.setTypeface(textPaint.getTypeface());
        postfixPaint.setColor(BbcodeParser.parseColor(postfixTextColor));

        textBaselineOffset = (int) ((postfixPaint.descent() + postfixPaint.ascent()) / 2);

        // The spinner bitmap is always requested tinted.
        spinnerBitmap = spinnerDrawable != null ? DrawableUtils.toBitmap(spinnerDrawable, "", true) : null;

        // When no drawable is set, the previous drawableBitmap is kept.
        if( postfixDrawable != null )
        {
            drawableBitmap = DrawableUtils.toBitmap(postfixDrawable, "", postfixDrawableTint);
        }
    }

    private void invalidateIfVisible()
    {
        if( batchDepth > 0 )
            return;

        invalidate();
    }

    /**
     * Fills the cache only when it is empty, so an existing size is never overwritten here.
     */
    private void setPostfixSize(Point size )
    {
        if( postfixSize == null )
        {
            postfixSize = size;
            if( batchDepth <= 0 )
                invalidate();
        }
    }

    /**
     * Calls nest; each must be matched by endBatch before paints are rebuilt.
     */
    public void beginBatch()
    {
        batchDepth++;
    }

    /**
     * Resets text, size, drawable and spinner; color, moreBtnSize and maxAvailableWidth stay.
     */
    public void clearPostfix() {
        postfixText = null;
        postfixTextSize = 0f;

        setPostfixDrawable(null, -1, -1, null, false );

        invalidateIfVisible();
    }

    /**
     * Width is a gap (0.4 of the width of "W", or 4.5dp if that rounds to zero), plus label width,
     * plus drawable width. Height is the larger of label height and drawable height. Example: "W"
     * 20px, label 40, drawable 24 gives 8 + 40 + 24 = 72.
     */
    public Point getPostfixSize() {
        int width = 0;
        int height = 0;

        Point size = new Point(0, 0);

        boolean hasPostfixText = postfixText != null && postfixText.length() > 0;
        boolean hasPostfixDrawable = postfixDrawable != null && postfixDrawableWidth > 0 && postfixDrawableHeight > 0;
        if( hasPostfixText )
        {
            Rect rectN = new Rect();
            TextPaint textPaintN = new TextPaint();
            textPaintN.setTextSize(postfixTextSize);

            int spaceWidth = (int) (textPaintN.measureText("W") * 0.4f);
            if (spaceWidth <= 0)
                spaceWidth = TextStyleUtils.dpToPx(4.5f, getContext());

            width += spaceWidth;

            width += (int) textPaintN.measureText(postfixText, 0, postfixText.length());
            final String ttt = postfixText.toString();
            textPaintN.getTextBounds(ttt.toCharArray(), 0, postfixText.length(), rectN);
            height += rectN.height() + (int) Math.abs((textPaintN.ascent() + textPaintN.descent()) / 2);
        }
        if( hasPostfixDrawable ) {
            width += postfixDrawableWidth;
            height = Math.max( height, postfixDrawableHeight );
        }

        size.x = width;
        size.y = height;

        return size;
    }

    /**
     * Closing the outermost level, or closing too many times, clamps the depth to 0, rebuilds
     * paints and the cached size, then redraws.
     */
    public void endBatch()
    {
        batchDepth--;
        if( batchDepth <= 0 )
        {
            batchDepth = 0;
            preparePaints();
            invalidateIfVisible();
        }
    }

    /**
     * The spinner runs when a spinner drawable exists and either animateSpinner is set or the
     * shared MsgSubscr.paused flag is true.
     */
    public boolean isSpinnerActive() {
        if( spinnerDrawable == null )
            return false;

        if( animateSpinner )
            return true;

        return MsgSubscr.paused;
    }

    /**
     * Shortcut with drawableFirst and drawableTint both false.
     */
    public void setPostfixDrawable(Drawable drawable, int width, int height, Drawable spinnerDrawable, boolean animateSpinner ) {
        setPostfixDrawableFull(drawable, width, height, spinnerDrawable, animateSpinner, false, false);
    }

    /**
     * width and height give the box the bitmap is drawn into; zero or negative values hide the
     * drawable.
     */
    public void setPostfixDrawableFull(Drawable drawable, int width, int height, Drawable spinnerDrawable, boolean animateSpinner, boolean drawableFirst, boolean drawableTint) {

        this.postfixDrawable = drawable;
        this.postfixDrawableWidth = width;
        this.postfixDrawableHeight = height;
        this.postfixDrawableFirst = drawableFirst;
        this.postfixDrawableTint = drawableTint;

        this.spinnerDrawable = spinnerDrawable;
        this.animateSpinner = animateSpinner;

        postfixSize = null;
        invalidateIfVisible();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Everything is anchored to the measured right edge and to a bottom band as tall as the
        // tallest postfix part.
        if( hasPostfix() ) {
            int textDrawHeight = this.getMeasuredHeight();
            int textDrawWidth = this.getMeasuredWidth();

            final boolean hasPostfixText = postfixText != null && postfixText.length() > 0;
            final boolean hasPostfixDrawable = postfixDrawable != null && postfixDrawableWidth > 0 && postfixDrawableHeight > 0;

            int textOffsetX = 0;

            int maxHeight = 0;
            int drawableHeight = 0;
            int drawableWidth = 0;

            // Вычисляем смещения и массу (высоту, ширину) для Drawable
            if( hasPostfixText ) {
                // textOffsetX is the distance from the right edge to the label's start. Example:
                // label 40 and drawable 24 drawn after it put the label at width - 64.
                textOffsetX += postfixTextWidth;
                maxHeight = postfixTextHeight;
            }

            if( hasPostfixDrawable ) {
                drawableHeight = postfixDrawableHeight;
                drawableWidth = postfixDrawableWidth;
                if( !postfixDrawableFirst )
                    textOffsetX += drawableWidth;

                maxHeight = Math.max(maxHeight, drawableHeight);
            }

            if( moreBtnSize > 0 ) {
                maxHeight = Math.max(maxHeight, moreBtnSize);
            }

            if( hasPostfixText ) {
                // The baseline sits at the band's centre plus |textBaselineOffset|. Example:
                // height 100, band 24, offset -7 gives 100 - 12 + 7 = 95.
                canvas.drawText(postfixText, 0, postfixText.length(), textDrawWidth - textOffsetX, (float) (textDrawHeight) - (float) (maxHeight * 0.5f) + Math.abs(textBaselineOffset), postfixPaint);
            }

            if( hasPostfixDrawable ) {

                // Top of the drawable box, centred in the bottom band. Example: 100 - 12 - 12 = 76
                // for a 24px drawable.
                int transY = (textDrawHeight) - (int) (maxHeight * 0.5f) - (int) (drawableHeight * 0.5f);

                boolean isSpinnerActive = isSpinnerActive();
                if( isSpinnerActive ) {

                    // One full turn every 2000 ms; at 500 ms into a cycle the angle is 90 degrees.
                    float angle = ((float) (System.currentTimeMillis() % 2000) / 2000) * 360f;
                    spinnerMatrix.reset();

                    // Rotates about the bitmap centre, then moves that centre to half a width left
                    // of the right edge.
                    spinnerMatrix.postTranslate(-drawableWidth * 0.5f, -drawableHeight * 0.5f);
                    spinnerMatrix.postRotate(angle);
                    spinnerMatrix.postTranslate(textDrawWidth - (int) (drawableWidth * 0.5f), transY + (int) (drawableHeight * 0.5f));


                    canvas.drawBitmap(spinnerBitmap, spinnerMatrix, textPaint);

                    invalidate(); // необходимо вызвать для постоянной анимации
                }
                else
                {
                    int bitmapWidth = 0;
                    int bitmapHeight = 0;
                    if( drawableBitmap != null )
                    {
                        bitmapWidth = drawableBitmap.getWidth();
                        bitmapHeight = drawableBitmap.getHeight();
                    }

                    // By default the box touches the right edge; drawableFirst places it left of
                    // the label.
                    int left = textDrawWidth - drawableWidth;
                    if( postfixDrawableFirst )
                     left = textDrawWidth - textOffsetX - drawableWidth;

                    int top = transY;
                    int right = left + drawableWidth;
                    int bottom = top + drawableHeight;

                    // A bitmap smaller than the box is drawn at its own size and centred (box 24,
                    // bitmap 16 gives dx 4). A larger one gives a negative offset, is ignored, and
                    // is scaled into the box.
                    int dx = (drawableWidth - bitmapWidth)/2;
                    int dy = (drawableHeight - bitmapHeight)/2;

                    if( dx > 0 ) {
                        left += dx;
                        right -= dx;
                    }

                    if( dy > 0 ) {
                        top += dy;
                        bottom -= dy;
                    }

                    drawBounds.set(left,top,right,bottom);
                    canvas.drawBitmap(drawableBitmap, null, drawBounds, textPaint);
                }
            }
        }
        else
            postfixSize = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Starts from the superclass size and changes it only when a postfix exists and its size
        // is cached.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int textDrawHeight = this.getMeasuredHeight();
        int textDrawWidth = this.getMeasuredWidth();

        if( hasPostfix() && postfixSize != null )
        {
            boolean needPostfixRelayout = false;
            // Single-pass block; each break ends the fit decision early.
            do{
                // TODO: пока исключаем из алгоритма кнопку more
                if( moreBtnSize > 0 ) {
                    needPostfixRelayout = true;
                    break;
                }

                final int totalLineCount = getGlobalTotalLineCount();
                final int lastLineWidth = getGlobalLastLineWidth();

                int requiredWidth = -1;

                // With several lines, the postfix must fit after the last line within the widest
                // line; otherwise it gets its own row.
                if( totalLineCount > 1 ) {
                    final int maxLineWidth = getGlobalMaxLineWidth();
                    if( maxLineWidth > 0 && lastLineWidth > 0 ) {
                        requiredWidth = lastLineWidth + postfixSize.x;
                            if (requiredWidth > maxLineWidth) {
                                needPostfixRelayout = true;
                                requiredWidth = -1;
                            }
                    }
                }
                else if( totalLineCount == 1 && lastLineWidth >= 0 ) {
                    requiredWidth = lastLineWidth + postfixSize.x;
                }

                if( requiredWidth > textDrawWidth ) {
                    if( maxAvailableWidth <= 0 )
                        break;

                    if( requiredWidth < maxAvailableWidth ) {
                        textDrawWidth = requiredWidth;
                        break;
                    }

                    // the postfix does not fit into the available width: move it to a new line
                    needPostfixRelayout = true;
                }
            }while(false);

            if( needPostfixRelayout ) {
                // New row: height becomes the last visible line's bottom plus the postfix or
                // button height (60 + 20 = 80). Without a layout bottom, the height grows by that
                // amount instead.
                int shiftTop = getGlobalLastLineBottom();
                int shiftHeight = postfixSize.y;

                if( moreBtnSize > 0 )
                    shiftHeight = Math.max(shiftHeight, moreBtnSize);

                if (shiftTop > 0)
                    textDrawHeight = shiftTop + shiftHeight;
                else
                    textDrawHeight += shiftHeight;

                int shiftWidth = postfixSize.x;

                // With a button, the row needs twice the postfix width plus the button.
                if( moreBtnSize > 0 )
                    shiftWidth = shiftWidth * 2 + moreBtnSize;

                if (shiftWidth > textDrawWidth) {
                    if (maxAvailableWidth > 0 && shiftWidth < maxAvailableWidth) {
                        textDrawWidth = shiftWidth;
                    }
                }
            }
            else
            {
                // Same row: the height grows only by how much taller the postfix is than the last
                // line (30 against 24 adds 6).
                int lastLineHeight = getGlobalLastLineHeight();
                int heightCorrection = postfixSize.y - lastLineHeight;
                if( heightCorrection > 0 )
                    textDrawHeight += heightCorrection;
            }
        }

        setMeasuredDimension(textDrawWidth, textDrawHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

    /**
     * Only the first item is kept; later calls are ignored.
     */
    public void setCorrespondingMsgItem(MessageItem msgItem) {
        if( this.msgItem == null ) {
            this.msgItem = msgItem;
            if( batchDepth <= 0 )
                invalidate();
        }
    }

    public void setMaxAvailableWidth(int width) {
        this.maxAvailableWidth = width;

        postfixSize = null;

        invalidateIfVisible();
    }

    /**
     * Unlike the other setters, this one keeps the cached postfix size.
     */
    public void setMoreBtnSize(int size) {
        this.moreBtnSize = size;

        invalidateIfVisible();
    }

    public void setPostfixText(CharSequence postfixText) {

        this.postfixText = postfixText;

        postfixSize = null;

        invalidateIfVisible();
    }

    public void setPostfixTextColor(String postfixTextColor) {

        this.postfixTextColor = postfixTextColor;

        postfixSize = null;

        invalidateIfVisible();
    }

    public void setPostfixTextSize(float postfixTextSize ) {

        this.postfixTextSize = postfixTextSize;

        postfixSize = null;

        invalidateIfVisible();
    }
}
