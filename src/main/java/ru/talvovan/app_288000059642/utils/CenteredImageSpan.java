/*
 * Draws an inline drawable mostly above the text baseline without letting it change the line's
 * font metrics.
 */
package ru.talvovan.app_288000059642.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Drawable b, boolean z) {
        super(b);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        int transY = top;
        // Reduces to y minus 85% of the drawable height: a 40 px tall drawable on baseline y = 100
        // gets its top at 66, leaving 6 px below the baseline.
        transY += y - top - (int)(b.getBounds().height() * 0.85f);
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable b = getDrawable();
        Rect rect = b.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmTmp = paint.getFontMetricsInt();
            fm.ascent = fmTmp.ascent;
            fm.descent = fmTmp.descent;
            fm.top = fmTmp.top;
            fm.leading = fmTmp.leading;
            fm.bottom = fmTmp.bottom;
        }
        // Width is the right edge of the drawable bounds, so bounds must be set before the span is
        // measured.
        return rect.right;
    }
}
