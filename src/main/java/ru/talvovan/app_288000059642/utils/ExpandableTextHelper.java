/*
 * Lays out a block of text that may be collapsible inside a scroll view. One static call sets the
 * line limits, ellipsis, scroll bar, paddings and expand button, then reports the resulting state.
 * When multiline handling is on, the text is first wrapped against the available width to choose
 * between a single line with no button and a collapsible layout. Expanded text is measured again
 * against the given height, and the scroll view takes the measured height. The caller keeps the
 * returned ExpandState and can pass a toggled flag back on the next call.
 */
package ru.talvovan.app_288000059642.utils;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.talvovan.app_288000059642.network.SessionManager;

public class ExpandableTextHelper {

	/**
	 * Result of applyExpandableText: expanded is true only for multiline text that wraps past one
	 * line and was laid out expanded, and singleLine is set only when the wrapped text fits on one
	 * line.
	 */
	public static class ExpandState {
		public boolean expanded = false;
		public boolean singleLine = false;
	}
	// применяет к textView, информацию из text
	public static ExpandState applyExpandableText(ScrollView textViewScroll, LinearLayout textLayout, TextView textView, RelativeLayout expandLayout, ImageView btnExpand, SpannableStringBuilder text, boolean hasMult, int textViewWidth, int textViewHeight, int horPaddingRight, boolean expand, View.OnClickListener expandClickListener) {
		ExpandState expState = new ExpandState();
		// With any view missing, nothing is changed and the default state, with both flags false,
		// is returned.
		if (textViewScroll == null || textLayout == null || textView == null || expandLayout == null || btnExpand == null) return expState;
		// Null or empty text skips all layout work; only textLayout is hidden at the end.
		boolean hasContent = (text != null && text.length() > 0);
		SessionManager.logEvent("LIVESTATUSTEST", String.format("w=%d h=%d expand=%s", textViewWidth, textViewHeight, expand));
		if (hasContent) {
			// The scroll view keeps wrap-content height unless the expanded branch below measures
			// a concrete height.
			int textHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
			if (hasMult) {
				// Width left for text, for example 400 wide with left padding 16 and right padding
				// 24 leaves 360 pixels.
				int widthAv = textViewWidth - textLayout.getPaddingLeft() - horPaddingRight;
				int lineCount = TextStyleUtils.getWrappedLineCount(text, textView.getPaint(), widthAv);
				// Text that wraps to one line needs no button: the right padding moves onto
				// textLayout and the text view loses its own right padding.
				if (lineCount == 1) {
					SessionManager.logEvent("LIVESTATUSTEST", "only one line");
					textView.setMinLines(0);
					textView.setMaxLines(1);
					textView.setEllipsize(null);
					expandLayout.setVisibility(View.GONE);
					textView.setVerticalScrollBarEnabled(false);
					textLayout.setPadding(textLayout.getPaddingLeft(), textLayout.getPaddingTop(), horPaddingRight, textLayout.getPaddingBottom());
					textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), 0, textView.getPaddingBottom());
					expState.expanded = false;
					expState.singleLine = true;
				} else {
					expState.expanded = expand;
					String expIcon = expand ? "@drawable;vmg_info_up" : "@drawable;vmg_info_down";
					btnExpand.setImageDrawable(DrawableUtils.getDrawable(expIcon));
					// Measured here so its width can be subtracted from the text width when the
					// text is expanded.
					btnExpand.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// Collapsed text shows one line ending in an ellipsis, while expanded text has
					// no line limit.
					int maxLines = 1;
					if (expand) {
						maxLines = Integer.MAX_VALUE;
						// Continuing the example, 360 minus a 40-pixel button leaves 320 for
						// measuring; the height left is textViewHeight less the text view's
						// vertical padding.
						int heightAv = textViewHeight - textView.getPaddingTop() - textView.getPaddingBottom();
						widthAv = widthAv - btnExpand.getMeasuredWidth();
						TextStyleUtils.LineFitResult lineCountRes = TextStyleUtils.measureLines(text, textView.getPaint(), widthAv, heightAv);
						int localLineCount = lineCountRes.lineCount;
						int totalLinesHeight = lineCountRes.lastLineBottom;
						// Overflow is flagged when the measured lines end below the available
						// height or measureLines reports truncation.
						boolean totalLinesHeightIsMore = (totalLinesHeight > heightAv || lineCountRes.truncated);
						SessionManager.logEvent("LIVESTATUSTEST", String.format("lineCountRes lineCount=%d totalHeight=%d totalLinesHeightIsMore=%s", localLineCount, lineCountRes.lastLineBottom, lineCountRes.truncated));
						// A non-positive measured bottom falls back to wrap-content; otherwise the
						// height is the last line's bottom plus the top and bottom padding, e.g.
						// 180 + 8 + 8 = 196.
						if (totalLinesHeight <= 0) {
							textHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
							totalLinesHeightIsMore = false;
						} else {
							textHeight = totalLinesHeight + textView.getPaddingTop() + textView.getPaddingBottom();
						}
						SessionManager.logEvent("LIVESTATUSTEST", String.format("heightForScrollView=%d needToShowScrollBars=%s", textHeight, totalLinesHeightIsMore));
					}
					// In the collapsible layout both right paddings are cleared.
					textLayout.setPadding(textLayout.getPaddingLeft(), textLayout.getPaddingTop(), 0, textLayout.getPaddingBottom());
					textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), 0, textView.getPaddingBottom());
					textView.setMinLines(0);
					textView.setMaxLines(maxLines);
					textView.setEllipsize(expand ? null : TextUtils.TruncateAt.END);
					textView.setVerticalScrollBarEnabled(expand);
					// The caller's listener handles the toggle and is set again on each call.
					btnExpand.setOnClickListener(expandClickListener);
					expandLayout.setVisibility(View.VISIBLE);
				}
			} else {
				if (expand) {
					textView.setMinLines(0);
					textView.setMaxLines(Integer.MAX_VALUE);
					textView.setEllipsize(null);
				} else {
					textView.setMinLines(0);
					textView.setMaxLines(Integer.MAX_VALUE);
					textView.setEllipsize(null);
				}
				// Without multiline handling the text is shown in full, with no button and no
				// scroll bar, and is reported as collapsed.
				expandLayout.setVisibility(View.GONE);
				textView.setVerticalScrollBarEnabled(false);
				textView.setVerticalScrollBarEnabled(false);
				textLayout.setPadding(textLayout.getPaddingLeft(), textLayout.getPaddingTop(), horPaddingRight, textLayout.getPaddingBottom());
				textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), 0, textView.getPaddingBottom());
				expState.expanded = false;
			}
			textView.setText(text);
			// Assigning the layout params back is what makes the scroll view take the new height.
			ViewGroup.LayoutParams params = textViewScroll.getLayoutParams();
			params.height = textHeight;
			textViewScroll.setLayoutParams(params);
		}
		// textLayout is hidden whenever there is no text and shown otherwise.
		int visibility = hasContent ? View.VISIBLE : View.GONE;
		textLayout.setVisibility(visibility);
		return expState;
	}

}
