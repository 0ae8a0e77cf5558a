/*
 * Static helpers for notification views: sizing an attached image from dimensions stored in its
 * tag, turning HTML into styled text whose links are drawn without underline, and formatting that
 * image tag. layoutImage reads the tag, picks a size for either a full-width plain image or a
 * bounded thumbnail, then writes the tag back with the same three values plus the plain flag, so
 * it can run again on the same view.
 */
package ru.talvovan.app_288000059642.adapters;

import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class NotificationViewHelper extends ArrayAdapter {
	public static void layoutImage(ImageView img, final LinearLayout imgLayout, final TextView imgTextView, LinearLayout imgLayout2, boolean plain, BaseActivity activity, int leftPadding, boolean addLayout2) {
		if (img == null || imgLayout == null) return;
		img.setPadding(0, 0, 0, 0);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) img.getLayoutParams();
		if (lp == null)
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The tag holds aow, aoh and diw fields separated by ';'; only those three are read, so
		// the large field added by buildImageTag is ignored on later calls. Absent sizes become 0
		// and an absent diw becomes -1.
		String tag = (String) img.getTag();
		float imageWidth = 0, imageHeight = 0;
		int imageDiw = -1;
		if (tag != null) {
			StringUtils.Tokenizer t = new StringUtils.Tokenizer(tag);
			String aow = t.nextToken(";").replaceAll("aow=", ""),
					aoh = t.nextToken(";").replaceAll("aoh=", ""),
					diw = t.nextToken(";").replaceAll("diw=", "");
			imageWidth = StringUtils.parseInt(aow, 0);
			imageHeight = StringUtils.parseInt(aoh, 0);
			imageDiw = StringUtils.parseInt(diw, -1);
		}
		int tH, tW;
		float dpVert = 5, dpHor = 10;
		int vertPadding = TextStyleUtils.dpToPx(dpVert, activity);
		float w = activity.getScreenSize().x;
		// Plain images span the screen width with height scaled to keep the ratio, so a 400x300
		// image on a 1080px screen becomes 1080x810; without known sizes width is -1 and height
		// -2, the LayoutParams values for match parent and wrap content.
		if (plain) {
			tW = -1;
			tH = -2;
			imgLayout.setPadding(0, 0, 0, vertPadding);
			if (imageHeight > 0 && imageWidth > 0) {
				float imageRatio = w / imageWidth; 
				tH = (int) (imageHeight * imageRatio);
				tW = (int) w;
				lp.height = tH;
				lp.width = tW;
			} else {
				lp.height = tH;
				lp.width = tW;
			}
		} else {
			imgLayout.setPadding(leftPadding, vertPadding, TextStyleUtils.dpToPx(dpHor, activity), vertPadding);
			// The thumbnail box is twice the icon size tall and twice that wide, so a 40px icon
			// size gives a 160x80 box.
			int imgMaxSide = DrawableUtils.getInstance().iconSize * 2;
			tW = imgMaxSide * 2;
			tH = imgMaxSide;
			int availableWidth = (int) w;
			if (imageWidth > 0 && imageHeight > 0) {
				// Images smaller than the box in both directions keep their own size; otherwise
				// the height is fitted first, and if the width then reaches the box width it is
				// fitted instead. For 300x600 the ratio 80/600 gives 40x80; for 800x200 the width
				// would be 320, so it becomes 160x40.
				if (imageHeight < tH && imageWidth < tW) {
					tH = (int) imageHeight;
					tW = (int) imageWidth;
				} else {
					float imageRatio = (float) tH / imageHeight; 
					float ratioTW = imageRatio * imageWidth;
					if (ratioTW < tW) {
						tW = (int) ratioTW;
					} else {
						float maxRatio = (float) tW / imageWidth;
						tH = (int) (maxRatio * imageHeight);
					}
				}
			}
			if (imgLayout2 != null) {
				availableWidth -= leftPadding + TextStyleUtils.dpToPx(15.0f, activity); //вычитаем общие отступы 
				imgLayout2.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); //измеряем вторую строку
				availableWidth -= imgLayout2.getMeasuredWidth(); //вычитаем вторую строку
				// When a second row shares the line, the image is shrunk to the width left over,
				// keeping its current ratio.
				if (tW > availableWidth) {
					float imageRatio = (float) tH / tW;
					tH = (int) (imageRatio * availableWidth);
					tW = availableWidth;
				}
			}
			lp.height = tH;
			lp.width = tW;
		}
		lp.setMargins(0, 0, 0, 0);
		img.setLayoutParams(lp);
		img.setTag(NotificationViewHelper.buildImageTag((int) imageWidth, (int) imageHeight, imageDiw, plain));
		// The second layout is shown only for non-plain images whose text view carries an Element
		// tag, while the text view itself follows addLayout2.
		int vis = View.GONE;
		if (!plain) {
			Element from = imgTextView != null ? (Element) imgTextView.getTag() : null;
			if (from != null)
				vis = View.VISIBLE;
		}
		if (imgTextView != null)
			imgTextView.setVisibility(!addLayout2 ? View.GONE : View.VISIBLE);
		if (imgLayout2 != null)
			imgLayout2.setVisibility(vis);		
	}

	protected NotificationViewHelper() {
		super(null, 0);
	}
	
	// Links are kept without underline
	public static Spannable htmlToSpannable(String html) {
		if (html == null)
			return (Spannable) Html.fromHtml("");
		Spannable sp = (Spannable) Html.fromHtml(html);
		// Each link gets an extra span over the same range whose draw state turns underlining off;
		// a null input yields empty text.
		for (URLSpan urlSpan : sp.getSpans(0, sp.length(), URLSpan.class)) {
		    sp.setSpan(new UnderlineSpan() {
		        @Override
		        public void updateDrawState(TextPaint tp) {
		            tp.setUnderlineText(false);
		        }
		    }, sp.getSpanStart(urlSpan), sp.getSpanEnd(urlSpan), 0);
		}
		return sp;
	}

	public static String buildImageTag(int imageWidth, int imageHeight, int imageDiw, boolean isLarge) {
		// aow, aoh and diw stay first and in this order so that layoutImage can read the tag back.
		return String.format("aow=%d;aoh=%d;diw=%d;large=%s", imageWidth, imageHeight, imageDiw, isLarge ? "true" : "false");
	}
	
}
