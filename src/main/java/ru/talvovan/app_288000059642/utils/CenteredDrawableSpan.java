package ru.talvovan.app_288000059642.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import ru.talvovan.app_288000059642.bbcode.BbcodeParser;

public class CenteredDrawableSpan extends BbcodeParser.ImageTagSpan {
    public CenteredDrawableSpan(Drawable drawable, String source) {
        super(drawable, source);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        canvas.save();
        // Example: bottom 100, drawable bottom 30, descent 5, ascent -20 gives 100 - 30 - 5 + (25
        // / 4 = 6) = 71, using integer division.
        int translateY = bottom - drawable.getBounds().bottom;
        translateY -= paint.getFontMetricsInt().descent; // Align the bottom of the image with the text baseline
        translateY += (paint.getFontMetricsInt().descent - paint.getFontMetricsInt().ascent) / 4; // Shift the image down by a quarter of the text height
        canvas.translate(x, translateY);

        drawable.draw(canvas);
        canvas.restore();
    }
}
