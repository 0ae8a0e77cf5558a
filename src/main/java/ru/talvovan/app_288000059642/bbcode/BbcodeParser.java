/*
 * Converts BBCode-style markup into Android spannable text and back. parseFull strips each
 * recognized bracketed tag from the text and records it as a Tag whose position indexes the
 * stripped text. It then pairs every opening tag with its closing tag through findClosingTag and
 * attaches style, color, size, URL and image spans over the enclosed ranges; createContentSpan
 * builds the image spans from base64 data URIs, drawable resources, cached bitmaps or loading
 * placeholders. toBbCode goes the other way, turning the tag span subclasses back into markers
 * that are sorted by position and inserted into the plain text. A lazily created singleton fills
 * the two static text sizes that convert between [size=] values and pixels; the remaining helpers
 * rewrite image URLs between size variants.
 */
package ru.talvovan.app_288000059642.bbcode;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.adapters.WebdavResAdapter;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.CenteredDrawableSpan;
import ru.talvovan.app_288000059642.utils.CenteredImageSpan;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.ImageCache;
import ru.talvovan.app_288000059642.utils.ScreenUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

/**
 * Everything is reached through static methods; the instance exists only so that getInstance runs
 * initSizes once.
 */
public class BbcodeParser {
	
	/**
	 * Defaults used until initSizes replaces them. This one holds the large text appearance size
	 * in dp, rounded; it is the unit that toDisplaySize and fromDisplaySize map to and from the
	 * value 10.
	 */
	private static int baseTextSizePx = 20;
	/**
	 * The same large text size converted back to pixels for the current display, so the ratio
	 * base/scaled converts pixels to dp.
	 */
	private static int scaledTextSizePx = 40;
	
	/**
	 * Created by getInstance on first use and never reset.
	 */
	private static BbcodeParser instance = null;

	
	/**
	 * The span subclasses mark spans that map to a tag: toBbCode only turns instances of these
	 * subclasses into tags and ignores plain platform spans of the same base type.
	 */
	public static class StyleTagSpan extends StyleSpan {
		
		public StyleTagSpan(int style) {
			super(style);
		}
		
	}
	
	public static class ForegroundColorTagSpan extends ForegroundColorSpan {
		
		public ForegroundColorTagSpan(int color) {
			super(color);
		}
		
	}
	
	public static class BackgroundColorTagSpan extends BackgroundColorSpan {
		
		public BackgroundColorTagSpan(int color) {
			super(color);
		}
		
	}
	
	public static class UnderlineTagSpan extends UnderlineSpan {
		
		public UnderlineTagSpan() {
			super();
		}
		
	}
	
	public static class StrikethroughTagSpan extends StrikethroughSpan {
		
		public StrikethroughTagSpan() {
			super();
		}
		
	}
	
	public static class AbsoluteSizeTagSpan extends AbsoluteSizeSpan {
		
		public AbsoluteSizeTagSpan(int size) {
			super(size);
		}
		
	}
	
	public static class RelativeSizeTagSpan extends RelativeSizeSpan {
		
		public RelativeSizeTagSpan(float proportion) {
			super(proportion);
		}
		
	}
	
	/**
	 * parseFull looks up spans of this class to attach URL spans over images and, in preview mode,
	 * to remove images together with their text.
	 */
	public static class ImageTagSpan extends ImageSpan {
		
		public ImageTagSpan(Drawable b, int verticalAlignment) {
			super(b, verticalAlignment);
		}
		
		public ImageTagSpan(Drawable b, String source) {
			super(b, source);
		}
		
	}
	
	public static class UrlTagSpan extends URLSpan {
		
		/**
		 * Set by parseFull on URL spans placed over an image; trimSpan copies it to the tail piece
		 * when it splits such a span.
		 */
		public boolean isImage = false;
		
		public UrlTagSpan(String url) {
			super(url);
		}
		
	}
	
	
	// Orders markers by position; at the same position closing markers come first.
	private static final class PositionComparator implements Comparator<TagMarker> {
	    
	    /**
	     * Nulls sort last. Markers sort by ascending position, and at equal positions a closing
	     * marker goes first, so text bold over 0..5 and italic over 5..9 becomes
	     * "[b]hello[/b][i]...[/i]" rather than opening the italic tag inside the bold one.
	     */
	    @Override
	    public int compare(TagMarker one, TagMarker other) {
	        if (one == null && other == null) {
	           return 0;
	        }
	        if (other == null) {
	            return -1;
	        }
	        if (one == null) {
	            return 1;
	        }
	
	        if (one.position == other.position) {
	        	if (one.closing == other.closing)
	        		return(0);
	        	else if (one.closing)
	        		return(-1);
	        	else
	        		return(1);
	        }
	        
	        // Positions are text offsets and never negative, so the subtraction cannot overflow.
	        return (one.position - other.position);
	    }
	    
	}
	
	
	/**
	 * One recognized tag. position is an offset into the text with all recognized tags removed,
	 * kind is the code that parseTag assigns, and value is the tag argument. alternateValue keeps
	 * the original argument because parseTag clears value for image tags.
	 */
	private static class Tag {
		
		public int position;
		public boolean closing;
		public int kind;
		public String value;
		public boolean resource;
		public String alternateValue;

		public Tag(int position, boolean closing, int kind, String value) {
			this.position = position;
			this.closing = closing;
			this.kind = kind;
			this.value = value;
			this.resource = false;
			this.alternateValue = value;
		}
		
	}
	
	
	/**
	 * A tag string that toBbCode inserts at position in the plain text.
	 */
	private static class TagMarker {
		
		public int position;
		public String text;
		public boolean closing;
		
		public TagMarker(int position, String text, boolean closing) {
			this.position = position;
			this.text = text;
			this.closing = closing;
		}
		
	}
	
	
	/**
	 * A half-open text range. Endpoints are ordered, so Range(7, 3) covers 3..7.
	 */
	public static class Range {
		
		int start;
		int end;
		
		public Range(int start, int end) {
			this.start = Math.min(start, end);
			this.end = Math.max(start, end);
		}
		
		/**
		 * Empty ranges are invalid; excludeRange drops them and ignores an empty strike.
		 */
		public boolean isValid() {
			return (this.end - this.start) > 0;
		}
		
	}
	
	
	/**
	 * Collected for each image tag during the span pass and turned into image spans afterwards,
	 * once it is known whether the text holds only images. url is the address to load, source the
	 * address recorded in the upload list, alt a data URI if the address is one, and local marks
	 * drawable resources.
	 */
	public static class ImageInfo {
	    int start;
	    int end;
	    String url;
	    String source;
	    String alt;
	    boolean local;
	}

	
	private BbcodeParser() {
		super();
	}
	
	
	public void initialize() {
		this.initSizes();
	}
	
	
	/**
	 * Maps the text between brackets to a Tag, or to null, which makes parseFull keep the
	 * bracketed text literally. Plain tags must match exactly and are case-sensitive. Closing tags
	 * carry the kind of their opener, and findClosingTag matches on kind alone, so the value
	 * stored for /size, /color, /bgcolor and /url is never compared.
	 */
	public static Tag parseTag(String tagContent, int tagPosition) {
		BbcodeParser parser = BbcodeParser.getInstance();
		
		if (tagContent.length() == 0) {
			return(null);
		}
		
		if (tagContent.equals("b")) {
			return(new Tag(tagPosition, false, 0, "b"));
		} else if (tagContent.equals("/b")) {
			return(new Tag(tagPosition, true, 0, "b"));
		} else if (tagContent.equals("u")) {
			return(new Tag(tagPosition, false, 2, "u"));
		} else if (tagContent.equals("/u")) {
			return(new Tag(tagPosition, true, 2, "u"));
		} else if (tagContent.equals("i")) {
			return(new Tag(tagPosition, false, 1, "i"));
		} else if (tagContent.equals("/i")) {
			return(new Tag(tagPosition, true, 1, "i"));
		} else if (tagContent.equals("s")) {
			return(new Tag(tagPosition, false, 3, "s"));
		} else if (tagContent.equals("/s")) {
			return(new Tag(tagPosition, true, 3, "s"));
		} else if (tagContent.startsWith("size=")) {
			// "size=14px" gives value "14" with kind 6, and "size=150%" gives "150" with kind 7.
			String size = tagContent.substring(5);
			int kind = 6;
			
			if (size.endsWith("%")) {
				size = size.replaceAll("%", "");
				kind = 7;
			} else {
				size = size.replaceAll("px", "");
			}
			
			return(new Tag(tagPosition, false, kind, size.trim()));
		} else if (tagContent.equals("/size")) {
			return(new Tag(tagPosition, true, 6, "/size"));
		} else if (tagContent.startsWith("color=")) {
			return(new Tag(tagPosition, false, 4, tagContent.substring(6)));
		} else if (tagContent.equals("/color")) {
			return(new Tag(tagPosition, true, 4, "/color"));
		} else if (tagContent.startsWith("bgcolor=")) {
			return(new Tag(tagPosition, false, 5, tagContent.substring(8)));
		} else if (tagContent.equals("/bgcolor")) {
			return(new Tag(tagPosition, true, 5, "/bgcolor"));
		} else if (tagContent.startsWith("url")) {
			int kind = -1;
			String value = null;
			if (tagContent.equals("url")) {
				kind = 10;
				value = "";
			} else if (tagContent.startsWith("url=")) {
				kind = 9;
				value = tagContent.substring(4);
			}
			
			if ((kind >= 0) && (value != null))
				return(new Tag(tagPosition, false, kind, value));
			else
				return(null);
		} else if (tagContent.startsWith("img")) {
			int kind = -1;
			String value = null;
			boolean resource = false;
			
			if (tagContent.equals("img")) {
				kind = 12;
				value = "";
				resource = false;
			} else if (tagContent.contains("src=")) {
				kind = 11;
				value = tagContent.substring(tagContent.indexOf("src=") + 4);
				// The "?res:" prefix marks a drawable resource, so src="?res:ext=pdf" stores
				// "ext=pdf" with resource set.
				if (value.startsWith("?res:")) {
					value = value.substring(5);
					resource = true;
				} else {
					resource = false;
				}
				value = value.replace("\"", "");
			}
			
			if ((kind >= 0) && (value != null)) {
				Tag tag = new Tag(tagPosition, false, kind, value);
				tag.resource = resource;
				// The address survives in alternateValue. Clearing value means the text insertion
				// pass in parseFull adds no visible text for image tags.
				tag.value = "";
				
				return(tag);
			}
			else
				return(null);
		} else if (tagContent.startsWith("/img")) {
			// Any tag starting with /img closes with kind 11, which findClosingTag accepts for
			// both image opener kinds.
			return(new Tag(tagPosition, true, 11, "/img"));
		} else if (tagContent.equals("/url")) {
			return(new Tag(tagPosition, true, 9, "/url"));
		} else if (tagContent.startsWith("code")) {
			// The code, attachments and attachment tags are removed from the text, but no case of
			// the span switch handles their kinds, so they add no styling.
			return(new Tag(tagPosition, false, 13, ""));
		} else if (tagContent.startsWith("/code")) {
			return(new Tag(tagPosition, true, 13, ""));
		} else if (tagContent.equals("attachments")) {
			return(new Tag(tagPosition, false, 14, ""));
		} else if (tagContent.equals("/attachments")) {
			return(new Tag(tagPosition, true, 14, ""));
		} else if (tagContent.equals("attachment")) {
			return(new Tag(tagPosition, false, 15, ""));
		} else if (tagContent.equals("/attachment")) {
			return(new Tag(tagPosition, true, 15, ""));
		}
		
		return(null);
	}
	
	
	/**
	 * Preview mode: simpleUrl makes parseFull remove every image span together with the text it
	 * covers. No preview box and no paint are given.
	 */
	public static SpannableString parsePreview(CharSequence content, HashSet<String> loadingImageUrls) {
		return(parseFull(content, loadingImageUrls, 0, 0, null, null, -1, null, false, true));
	}
	
	
	/**
	 * Same as parsePreview except that images keep their spans and get clickable URL spans over
	 * them.
	 */
	public static SpannableString parse(CharSequence content, HashSet<String> loadingImageUrls) {
		return(parseFull(content, loadingImageUrls, 0, 0, null, null, -1, null, false, false));
	}
	
	
	/**
	 * previewWidth and previewHeight, when both are positive, fit images into that box.
	 * uploadImageUrls collects the sources of images looked up in the cache. imgMiniatureUrl adds
	 * an indexed suffix to image addresses. A positive imgMiniatureMax shows that many images, a
	 * dots image for the next one and empty drawables after that. paint supplies the text size for
	 * resource icons and the descent used for image-only text.
	 */
	public static SpannableString parseFull(CharSequence content, HashSet<String> loadingImageUrls, int previewWidth, int previewHeight, ArrayList<String> uploadImageUrls, String imgMiniatureUrl, int imgMiniatureMax, TextPaint paint, boolean useTags, boolean simpleUrl) {
		String tagOpen = "[";
		String tagClose = "]";
		
		BbcodeParser parser = BbcodeParser.getInstance();
		String documentText = content.toString();
		StringBuilder builderText = new StringBuilder();
		List<Tag> tags = new ArrayList<Tag>();
		
		// tagFrom scans the source text. tagIndexOffset is the total length of tags removed so
		// far, so a tag's position in the stripped text is its source offset minus this offset.
		// For "a[b]c[/b]", [b] at 1 gets position 1 and [/b] at 5 gets 5 - 3 = 2, which gives "ac"
		// with bold over 1..2.
		int tagFrom = 0;
		int tagIndexOffset = 0;
		int imgIncludeCount = 0;
		int imgNum = 0;
		
		while (tagFrom < content.length()) {
			int tagOpenPos = documentText.indexOf(tagOpen, tagFrom);
			if (tagOpenPos < 0) {
				builderText.append(documentText.substring(tagFrom, content.length()));
				break;
			} else if (tagOpenPos > tagFrom) {
				builderText.append(documentText.substring(tagFrom, tagOpenPos));
			}
			
			int tagClosePos = documentText.indexOf(tagClose, tagOpenPos + 1);
			if (tagClosePos < 0) {
				// An unclosed bracket takes the rest of the text as tag content; tagFrom then
				// passes the end and the loop stops.
				tagClosePos = content.length();
			}
			
			String tagContent = documentText.substring(tagOpenPos + 1, tagClosePos);
			Tag parsedTag = parseTag(tagContent, tagOpenPos - tagIndexOffset);
			
			if (parsedTag == null) {
				// Unrecognized brackets are copied with their closing bracket; Math.min keeps an
				// unclosed bracket within the text.
				builderText.append(documentText.substring(tagOpenPos, Math.min(content.length(), tagClosePos + 1)));
			} else {
				tags.add(parsedTag);
				
				if ((parsedTag.kind == 12) || (parsedTag.kind == 11)) {
					++imgIncludeCount;
				}
				
				// The tag content plus its two brackets is now missing from the stripped text.
				tagIndexOffset += tagContent.length() + 2;
			}
			
			tagFrom = tagClosePos + 1;
		}
		
		// For [url=]/[img src=] tags whose closing tag sits at the same position, inserts the tag
		// value as visible text, so "[url=x][/url]" shows x as link text. All later tags are
		// shifted by the inserted length. Image tags have an empty value, so nothing is
		// inserted for them.
		int idx = 0;
		for (Tag tag : tags) {
			if (((tag.kind == 9) || (tag.kind == 11)) && (!tag.closing)) {
				// The pairing here is read-only; the span pass below calls findClosingTag again
				// and removes matched closers as it goes.
				int matchTagIdx = findClosingTag(idx, tags);
				if ((matchTagIdx >= 0) && (matchTagIdx < tags.size())) {
					Tag matchTag = tags.get(matchTagIdx);
					if (matchTag.position == tag.position) {
						builderText.insert(tag.position, tag.value);
						// The matching closing tag comes later in the list and is shifted too, so
						// "[url=x][/url]" becomes "x" with the opener at 0 and the closer at 1,
						// enclosing the inserted text.
						for (int i = idx + 1; i < tags.size(); i++) {
							tags.get(i).position += tag.value.length();
						}
					}
				} else if (tag.position == builderText.length()) {
					// An opener with no closing tag at the very end of the text also gets its
					// value appended.
					builderText.insert(tag.position, tag.value);
				}
			}
			
			++idx;
		}
		
		// From here on every tag position indexes documentText, which equals builderText.
		documentText = builderText.toString();
		
		int length = documentText.length();
		SpannableStringBuilder builderSpan = new SpannableStringBuilder(documentText);
		idx = 0;
		imgNum = 0;
		
		ArrayList<ImageInfo> imageList = new ArrayList<ImageInfo>();
		
		// Only openers are handled. The matched closer is removed from the list, so later openers
		// cannot pair with it and the loop never visits it. An opener without a closer spans to
		// the end of the text.
		for (idx = 0; idx < tags.size(); idx++) {
			Tag tag = tags.get(idx);
			
			if (!tag.closing) {
				int matchTagIdx = findClosingTag(idx, tags);
				Tag matchTag = null;
				int p1 = tags.get(idx).position;
				int p2 = length;
				
				if ((matchTagIdx > 0) && (matchTagIdx > idx)) {
					matchTag = tags.get(matchTagIdx);
					p2 = matchTag.position;
					// The removed closer lies after idx, so the current index stays valid.
					tags.remove(matchTagIdx);
				}
				
				Object span = null;
				
				switch (tag.kind) {
					case 0:	// b
					case 1:	// i
						// Kinds 0 and 1 share a case; the stored value "b" selects bold and
						// anything else italic.
						span = new StyleTagSpan(tag.value.equals("b") ? Typeface.BOLD : Typeface.ITALIC);
						break;
						
					case 2:	// u
						span = new UnderlineTagSpan();
						break;
					
					case 3:	// s
						span = new StrikethroughTagSpan();
						break;
						
					case 4:	// color
						span = new ForegroundColorTagSpan(parser.parseColor(tag.value));
						break;
						
					case 5:	// bgcolor
						span = new BackgroundColorTagSpan(parser.parseColor(tag.value));
						break;
						
					case 6:	// size px
						// The value counts in display units. With the default sizes of 20 and 40,
						// [size=10] becomes round(10 * 20 / 10) = 20 dp and then 20 * 40 / 20 = 40
						// px. Non-numeric or non-positive values add no span.
						int absSize = StringUtils.parseInt(tag.value, -1);
						if (absSize > 0) {
							span = new AbsoluteSizeTagSpan(parser.fromDisplaySize(absSize));
						}
						break;
						
					case 7:	// size %
						int perSize = StringUtils.parseInt(tag.value, -1);
						if (perSize > 0) {
							// A percentage becomes a proportion: 150 gives 1.5f.
							span = new RelativeSizeTagSpan(perSize / 100.0f);
						}
						break;
						
					case 9:	// url
                        // createUrlSpan returns null for an empty value, and then no span is set.
                        span = parser.createUrlSpan(tag.value);
                        break;
                        
					case 10: // url without value
                        if (p2 > p1) {
                            String siteUrl;
                        
                            // For "[url]site[/url]" the enclosed text "site" becomes both the link
                            // text and the target.
                            siteUrl = builderText.toString().substring(p1, p2);

                            span = parser.createUrlSpan(siteUrl);
                        }
                        break;
						
					case 11: // img tag
					{
						// The address comes from alternateValue because parseTag cleared value.
						String imgSrc = tag.alternateValue;
						String imgAlt = parser.extractDataUri(imgSrc);
	                    String byDefaultUrl = null;
	                    boolean imgIsResource = tag.resource;
						
						if (!imgIsResource) {
	                        if (imgMiniatureUrl != null) {
	                            // The suffix index counts only non-resource images, so resource
	                            // icons do not shift the numbering of later images.
	                            byDefaultUrl = imgSrc + ResourceUrls.indexedSuffix(imgMiniatureUrl, imgNum);
	                            SessionManager.logEvent("CLICKEDLINK", "BBCODE_IMG " + tag.value + " -> " + byDefaultUrl);
	                        }
						}
                        	
    					{
                            ImageInfo imageInfo = new ImageInfo();
                            
                            imageInfo.start = p1;
                            imageInfo.end = p2;
                            // Resource images load their resource name as is; remote ones prefer
                            // the suffixed address when one was built.
                            imageInfo.url = imgIsResource ? tag.alternateValue : (byDefaultUrl != null ? byDefaultUrl : imgSrc);
                            imageInfo.source = imgIsResource ? tag.alternateValue : imgSrc;
                            imageInfo.alt = imgAlt;
                            imageInfo.local = imgIsResource;
                            
                            imageList.add(imageInfo);
    					}
                    	
			            if (!imgIsResource) {
			            	++imgNum;
			            }
					}
					break;
                        
					case 12: // img tag without value
	                    if (p2 > p1) {
							String imgSrc;
							String imgAlt;
		                    String byDefaultUrl = null;
						
	                        // The enclosed text is both the address and the text that the image
	                        // span will cover.
	                        imgSrc = builderText.toString().substring(p1, p2);
	                        imgAlt = parser.extractDataUri(imgSrc);

	                        if (imgMiniatureUrl != null) {
	                            byDefaultUrl = imgSrc + ResourceUrls.indexedSuffix(imgMiniatureUrl, imgNum);
	                            SessionManager.logEvent("CLICKEDLINK", "BBCODE_IMG_WITHOUT_VALUE " + imgSrc + " -> " + byDefaultUrl);
	                        }
							
                            {
                                ImageInfo imageInfo = new ImageInfo();
                                
                                imageInfo.start = p1;
                                imageInfo.end = p2;
                                imageInfo.url = byDefaultUrl != null ? byDefaultUrl : imgSrc;
                                imageInfo.source = imgSrc;
                                imageInfo.alt = imgAlt;
                                imageInfo.local = false;
                                
                                imageList.add(imageInfo);
                            }
                            
                            ++imgNum;
	                    }
	                    break;

                    default:
                        break;
				}
				
				if (span != null) {
					builderSpan.setSpan(span, p1, p2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		
		boolean single;
		
		// Exactly one image means it is fitted to the whole preview box instead of being laid out
		// with spacing.
		if (imageList.size() == 1) {
			single = true;
		} else {
			single = false;
		}

        // Text ranges that remain after removing the image ranges
        ArrayList<Range> imgRange = new ArrayList<Range>();
        // The list starts with the whole text, and each image range is cut out of it, leaving the
        // text segments between images.
        imgRange.add(new Range(0, builderSpan.length()));
        
        for (int idx2 = 0; idx2 < imageList.size(); idx2++) {
            ImageInfo imageInfo = imageList.get(idx2);
            
            if (imageInfo != null) {
				imgRange = BbcodeParser.excludeRange(imgRange, new Range(imageInfo.start, imageInfo.end));
            }
        }
		
		boolean containsText = false;
		
		if ((imageList.size() > 0) && (imgRange.size() > 0)) {
			containsText = true;
		}
		
		if (containsText) {
			containsText = false;
			for (int i = 0; i < imgRange.size(); i++) {
				Range range = imgRange.get(i);
				// Only leftover text starting after offset 0 counts, so "hello[img]u[/img]" still
				// counts as only images. With no images at all, containsText stays false as well.
				if ((range != null) && range.isValid() && (range.start > 0)) {
					containsText = true;
					break;
				}
			}
		}
		
        boolean containsOnlyImages = !containsText;
        int adjustImageHeight = 0;
        
        if (containsOnlyImages && (paint != null)) {
        	// Half the font descent; the layout branch of createContentSpan grows the box height
        	// and vertical padding by it when the text holds only images.
        	adjustImageHeight = (int) Math.abs(paint.getFontMetrics().descent / 2);
        }
        
        int lineHeight = -1;
		
        for (int idx4 = 0; idx4 < imageList.size(); idx4++) {
            ImageInfo imageInfo = imageList.get(idx4);
            
            if (imageInfo != null) {
        		imgRange = BbcodeParser.excludeRange(imgRange, new Range(imageInfo.start, imageInfo.end));
                
                if (lineHeight == -1) {
                	// A 5 dp spacing unit, computed once and used for the alternating image
                	// offsets.
                	lineHeight = TextStyleUtils.dpToPx(5.0f, ApplicationCustom.getAppContext());
                }
                
        		int textSize = (paint != null) ? (int) paint.getTextSize() : 0;
    		
        		// idx4 is the index in the image list; createContentSpan uses it for the limit
        		// check and the alternating offsets.
        		builderSpan.setSpan(parser.createContentSpan(imageInfo.url, imageInfo.alt, imageInfo.local, loadingImageUrls, previewWidth, previewHeight, idx4, imgMiniatureMax, uploadImageUrls, imageInfo.source, single, containsOnlyImages, adjustImageHeight, useTags, lineHeight, textSize), imageInfo.start, imageInfo.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
		
		
		// Runs only when image tags were parsed, so text without images skips the span lookups.
		if (imgIncludeCount > 0) {
		    ImageTagSpan[] imageSpans = builderSpan.getSpans(0, builderSpan.length(), ImageTagSpan.class);
		    for (ImageSpan span : imageSpans) {
		        if (span == null) {
		            continue;
                }

		        // Image spans without a source are skipped and get no URL span.
		        String imgUrl = span.getSource();
		        
		        if (StringUtils.isEmpty(imgUrl))
                    continue;
				
	            SessionManager.logEvent("CLICKEDLINK", "BBCODE parse -> " + imgUrl);
		        
		        int p1 = builderSpan.getSpanStart(span);
		        int p2 = builderSpan.getSpanEnd(span);
		        
				String realImgUrl = null;
				
		        // The URL of a link that overlaps the image is kept, and the link is cut away from
		        // the image range so that the link and the image do not overlap. With several such
		        // links, the last one's URL wins.
		        UrlTagSpan[] urlTagSpans = builderSpan.getSpans(p1, p2, UrlTagSpan.class);
		        if ((urlTagSpans != null) && (urlTagSpans.length > 0)) {
		            for (UrlTagSpan urlTagSpan : urlTagSpans) {
		            	realImgUrl = urlTagSpan.getURL();
			            SessionManager.logEvent("CLICKEDLINK", "BBCODE parse -> realUrl " + realImgUrl);
		            	
			            builderSpan = trimSpan(builderSpan, urlTagSpan, p1, p2);
		            }
		        }
		        
		        if (realImgUrl != null) {
		        	// The link target travels inside the image address as "|under_url=...;";
		        	// createContentSpan cuts this suffix off before loading.
		        	imgUrl = imgUrl + String.format("|under_url=%s;", realImgUrl);
		        }
		        
		        if (!simpleUrl) {
			        SessionManager.logEvent("CLICKEDLINK", "BBCODE parse -> imgUrl " + imgUrl);

			        UrlTagSpan urlSpan = parser.createUrlSpan(imgUrl);
			        
			        urlSpan.isImage = true;
			        
			        builderSpan.setSpan(urlSpan, p1, p2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		        }
		    }
		    
		    // Each removal replaces text and shifts offsets, so the spans are queried again after
		    // every removal until none remain.
		    if (simpleUrl) {
		        ImageTagSpan[] imgSpans = builderSpan.getSpans(0, builderSpan.length(), ImageTagSpan.class);
		        while (imgSpans != null) {
			        if ((imgSpans.length > 0) && (imgSpans[0] != null)) {
			        	ImageTagSpan span = imgSpans[0];
			            int p1 = builderSpan.getSpanStart(span);
			            int p2 = builderSpan.getSpanEnd(span);
				        
			            builderSpan.removeSpan(span);
			            builderSpan.replace(p1, p2, "");
				        
				        imgSpans = builderSpan.getSpans(0, builderSpan.length(), ImageTagSpan.class);
			        } else {
			        	break;
			        }
		        }
		    }
		    
		    SessionManager.logEvent("CLICKEDLINK", "totalContent -> " + content);
		}
		
		
		StringUtils.normalizeSpannable(builderSpan);
		
		SpannableString resultString = SpannableString.valueOf(builderSpan);
		
		return(resultString);
	}
	
	
	/**
	 * Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and color names; null or
	 * unparsable strings give black.
	 */
	public static int parseColor(String colorString) {
		BbcodeParser parser = BbcodeParser.getInstance();
		int color = Color.parseColor("#000000");
		if (colorString != null) {
			try {
				color = Color.parseColor(colorString);
			} catch (Exception e) {
			}
		}
		return(color);
	}
	
	
	/**
	 * Returns the address with quotes removed only if it starts with "data:" and contains
	 * "base64," after position 0; any other or empty address gives null.
	 */
	public static String extractDataUri(String s) {
		if (StringUtils.isEmpty(s)) {
			return(null);
		}

		s = s.replace("\"", "");
        String imgAlt = null;
        if (s.startsWith("data:") && (s.indexOf("base64,") > 0)) {
            imgAlt = s;
        }
        
		return(imgAlt);
	}
	
	
	/**
	 * The image source is picked in order: a data URI in altUrl, then a drawable resource, then a
	 * remote address from the image cache. A data-URI failure or an exception on the remote path
	 * returns null.
	 */
	private static Object createContentSpan(String url, String altUrl, boolean isResource, HashSet<String> loadingImageUrls, int maxWidth, int maxHeight, int imgIndex, int imgCount, ArrayList<String> uploadImageUrls, String imgSource, boolean singleImage, boolean onlyImages, int adjustHeight, boolean bbcodeTags, int lineHeight, int textSize) {
		BbcodeParser parser = BbcodeParser.getInstance();
		Object foundSpan = null;
		
        if (altUrl != null) {
            try {
                Bitmap imageBitmap = parser.decodeBase64Image(altUrl);
                Drawable drawable = null;
                if (imageBitmap == null) {
                    drawable = DrawableUtils.getDrawable(altUrl, 24);
                } else {
                    drawable = new BitmapDrawable(DrawableUtils.getResources(), imageBitmap);
                }
                if (drawable != null) {
    				// mutate() on a fresh copy gives the drawable its own state, so setting bounds
    				// does not change other users of the same drawable.
    				drawable = drawable.getConstantState().newDrawable().mutate();
	                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
                foundSpan = new ImageTagSpan(drawable, 0);
            } catch(Exception e) {
                AppLogger.logError("BBCODE", "except getImgSpanFromString data:" + altUrl);
                return(null);
            }
        } else if (isResource) {
			Drawable drawable;

			// "ext=pdf" becomes ".pdf" and picks a file icon drawn as a textSize square. An
			// extension needs at least two characters: "ext=" and "ext=x" both give an empty
			// extension.
			if ((url != null) && (url.length() > 0) && url.startsWith("ext=")) {
				String fileExt;
				
				if (url.length() > 5) {
					fileExt = String.format(".%s", url.substring(4));
				} else {
					fileExt = "";
				}
                drawable = DrawableUtils.getDrawable(String.format("@drawable;%s", WebdavResAdapter.getFileIconName(fileExt)));
                if (drawable != null) {
					drawable = drawable.getConstantState().newDrawable().mutate();
	                drawable.setBounds(0, 0, textSize, textSize);
                }
                foundSpan = new CenteredImageSpan(drawable, false);
			} else {
	            // Other resource names are loaded at the text size and keep their intrinsic
	            // bounds.
	            drawable = DrawableUtils.getDrawable(url, textSize);
                if (drawable != null) {
					drawable = drawable.getConstantState().newDrawable().mutate();
	                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
                foundSpan = new ImageTagSpan(drawable, 0);
			}
		} else {
			String imageUrl = null;

            if ((url != null) && (url.length() > 0)) {
                // One leading and one trailing quote are dropped, then the "?res:" prefix, all
                // remaining quotes and the viewer and under_url suffixes, so
                // "\"h/a.jpg|under_url=l;\"" loads "h/a.jpg".
                String tmpVal = url;
                if (tmpVal.startsWith("\"") | tmpVal.startsWith("'"))
                    tmpVal = tmpVal.substring(1);
                if (tmpVal.endsWith("\"") | tmpVal.endsWith("'"))
                    tmpVal = tmpVal.substring(0, tmpVal.length() - 1);
                
				String resUrlPrefix = "?res:";
				String realUrl = tmpVal;
				String bimInfoPrefix = "||BimViewerInfo:";
				String underUrlPrefix = "|under_url=";
				
                if (realUrl.startsWith(resUrlPrefix))
					realUrl = realUrl.substring(resUrlPrefix.length());
                realUrl = realUrl.replace("\"", "");
				
				int bimInfoPrefixIdx = realUrl.indexOf(bimInfoPrefix);
				if (bimInfoPrefixIdx >= 0)
					realUrl = realUrl.substring(0, bimInfoPrefixIdx);
				
				int underUrlPrefixIdx = realUrl.indexOf(underUrlPrefix);
				if (underUrlPrefixIdx >= 0)
					realUrl = realUrl.substring(0, underUrlPrefixIdx);
				
				realUrl = realUrl.trim();
				
				imageUrl = realUrl;
			}
			
			// Use the smaller image variant unless the full image is already cached
			if (!ImageCache.isCached(null, imageUrl)) {
				// imageUrl may be null here; toMiniatureUrl returns null unchanged.
				imageUrl = BbcodeParser.toMiniatureUrl(imageUrl);
			}
			
			if (imageUrl != null) {
				SessionManager.logEvent("IMGMINI", StringUtils.valueOrDefault(imageUrl, "(null)"));
				
    			// With a limit of 3, images 0 to 2 load, image 3 shows the dots bitmap and later
    			// ones get a 1x1 empty drawable. A limit of 0 or less loads every image.
    			boolean limited = imgCount > 0;
    			boolean maxReached = false;
    			boolean overMax = false;
    			if (limited) {
    				maxReached = imgIndex < imgCount;
    				overMax = imgIndex == imgCount;
    			} else {
    				maxReached = true;
    				overMax = false;
    			}
    			
    			try {
		            Bitmap imgBitmap = null;
		            Drawable drawable;
                    
                    if (maxReached || overMax) {
                        if (overMax) {
                            imgBitmap = createDotsBitmap(maxHeight);
                        } else {
                            if ((uploadImageUrls != null) && (imgSource != null)) {
                                // Only sources whose bitmaps are actually requested are recorded.
                                uploadImageUrls.add(imgSource);
                            }
                            
                            imgBitmap = ImageCache.getBitmap(null, imageUrl);
                        }
                        
                        if (imgBitmap != null) {
                            drawable = null;
                            
    			            if ((maxWidth > 0) && (maxHeight > 0)) {
    			                Bitmap img;
    			                
    			                if (singleImage) {
    				                // A single image is fitted to the whole box.
    				                img = DrawableUtils.fitBitmap(imgBitmap, maxWidth, maxHeight);
                                } else if (limited) {
                                    // Limited layout: with maxHeight 200 the horizontal gap is 10
                                    // px and the vertical gap 20 px.
                                    int horizInterval = (int) (maxHeight * 0.05f);
                                    int vertInterval = horizInterval * 2;
                                    
                                    img = DrawableUtils.fitBitmapWithSpacing(imgBitmap, maxHeight, maxWidth, horizInterval, vertInterval);
                                } else {
                                    // Alternate the horizontal gap between neighbouring images
                                    int verticalOffset = lineHeight / 2;
                                    // With lineHeight 10, even indexes get left 0 and right 5 and
                                    // odd indexes get left 5 and right 0, with 5 px above and
                                    // below.
                                    int leftOffset = imgIndex % 2 == 0 ? 0 : lineHeight / 2;
                                    int rightOffset = imgIndex % 2 == 0 ? lineHeight / 2 : 0;
                                    int backColor = -1;
                                    boolean scaleToMax = true;

                                    if (onlyImages && (adjustHeight >= 0)) {
                                        // maxHeight is a parameter, so the enlarged box applies
                                        // only to this call.
                                        maxHeight += adjustHeight * 2;

                                        verticalOffset += adjustHeight;
                                    }

                                    img = DrawableUtils.placeBitmap(imgBitmap, maxWidth, maxHeight, leftOffset, rightOffset, verticalOffset, verticalOffset, backColor, scaleToMax);
    			                }
    		                    
    			                drawable = new BitmapDrawable(DrawableUtils.getResources(), img);
    			            } else {
    			                // Without a box, images are scaled to 140 dp for hosted images and
    			                // to 50 dp otherwise.
    			                imgBitmap = DrawableUtils.scaleBitmap(imgBitmap, TextStyleUtils.dpToPx(isHostedImage(imageUrl) ? 140 : 50, ApplicationCustom.getAppContext()), TextStyleUtils.dpToPx(isHostedImage(imageUrl) ? 140 : 50, ApplicationCustom.getAppContext()));
    			                
    			                drawable = new BitmapDrawable(DrawableUtils.getResources(), imgBitmap);
                            }
                        } else {
                            if (loadingImageUrls != null) {
                            	// A cache miss records the address in the caller's set, and a
                            	// loading image, scaled to the box if one is given, stands in.
                            	loadingImageUrls.add(imageUrl);
                            }
                            
                            drawable = DrawableUtils.getDrawable("@drawable;vmg_empty;vmg_ic_img_loading");
                            if ((maxWidth > 0) && (maxHeight > 0)) {
    		                    Bitmap img = DrawableUtils.toBitmap(drawable, "vmg_ic_img_loading", true);
    		                    img = DrawableUtils.scaleBitmap(img, maxWidth, maxHeight);
    		                    
    		                    drawable = new BitmapDrawable(DrawableUtils.getResources(), img);
                            }
                        }

                        if (drawable != null) {
		    				drawable = drawable.getConstantState().newDrawable().mutate();
			                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		                }

                        foundSpan = new CenteredDrawableSpan(drawable, url);
                    } else {
                        // Images past the dots position still get a span but draw only a 1x1 empty
                        // drawable.
                        drawable = DrawableUtils.createEmptyDrawable(1, 1);
	                    foundSpan = new CenteredDrawableSpan(drawable, url);
                    }
    			} catch(Exception e) {
    				AppLogger.logException(e);
    			}
            }
		}
		
		return(foundSpan);
	}
	
	
	/**
	 * Draws the dots drawable into a square ARGB bitmap whose side is iconHeight, or the
	 * drawable's intrinsic width when iconHeight is not positive.
	 */
	private static Bitmap createDotsBitmap(int iconHeight) {
		Bitmap iconDots = null;
		Drawable iconDotsDrawable = DrawableUtils.getDrawable("@drawable;vmg_dots_bottom");
		int iconDotsSize = iconHeight > 0 ? iconHeight : iconDotsDrawable.getIntrinsicWidth();
		
		iconDots = Bitmap.createBitmap(iconDotsSize, iconDotsSize, Bitmap.Config.ARGB_8888);
		Canvas iconCanvas = new Canvas(iconDots);
		
		Drawable backgroundDrawable = iconDotsDrawable.getConstantState().newDrawable().mutate();
		backgroundDrawable.setBounds(0, 0, iconDotsSize, iconDotsSize);

		backgroundDrawable.draw(iconCanvas);
		
		return(iconDots);
	}
	
	
	/**
	 * Drops one leading and one trailing quote, single or double, and trims. A null or empty input
	 * gives null instead of a span.
	 */
	public static UrlTagSpan createUrlSpan(String imgSource) {
		BbcodeParser parser = BbcodeParser.getInstance();
        UrlTagSpan urlSpan = null;
        
		String urlString = null;
		
        if ((imgSource != null) && (imgSource.length() > 0)) {
            String tmpVal = imgSource;
            if (tmpVal.startsWith("\"") | tmpVal.startsWith("'"))
                tmpVal = tmpVal.substring(1);
            if (tmpVal.endsWith("\"") | tmpVal.endsWith("'"))
                tmpVal = tmpVal.substring(0, tmpVal.length() - 1);
        	
        	urlString = tmpVal.trim();
        }
        
        if (urlString != null) {
            urlSpan = new UrlTagSpan(urlString);
        }
        
        return(urlSpan);
	}
	
	
	// Finds the index of the tag closing the opening tag at the given position, taking nesting into account.
	private static int findClosingTag(int position, List<Tag> tags) {
		if ((tags == null) || (tags.size() <= 0)) {
			return(-1);
		}
		
		if ((position < 0) || (position >= tags.size())) {
			return(-1);
		}
		
		Tag currentTag = tags.get(position);
		
		if (currentTag.closing) {
			return(-1);
		}
		
		int closeTagIdx = -1;
		int fitTagCount = 0;
		int closeTagCount = 0;
		
		// fitTagCount counts nested openers of the same group and closeTagCount the closers
		// already skipped for them. Size openers 6 and 7 close on 6, URL openers 9 and 10 on 9,
		// and image openers 11 and 12 on 11. For [b]x[b]y[/b]z[/b], the search from the first tag
		// counts the inner opener, skips the first closer and returns index 3.
		for (int i = position + 1; i < tags.size(); i++) {
			Tag tag = tags.get(i);
			boolean closesCurrentTag = false;
			boolean insertsRecursiveTag = false;
			
			if (tag.closing) {
				boolean matched = false;
				
				if ((currentTag.kind == 6) | (currentTag.kind == 7)) {
					if (tag.kind == 6) {
						matched = true;
					} else {
						matched = false;
					}
				} else if ((currentTag.kind == 10) | (currentTag.kind == 9)) {
					if (tag.kind == 9) {
						matched = true;
					} else {
						matched = false;
					}
				} else if ((currentTag.kind == 12) | (currentTag.kind == 11)) {
					if (tag.kind == 11) {
						matched = true;
					} else {
						matched = false;
					}
				} else {
					if (tag.kind == currentTag.kind) {
						matched = true;
					} else {
						matched = false;
					}
				}
				
				if (matched) {
					closesCurrentTag = true;
					insertsRecursiveTag = false;
				}
			} else {
				boolean matchedOpen = false;
				
				if ((currentTag.kind == 6) | (currentTag.kind == 7)) {
					if ((tag.kind == 6) | (tag.kind == 7)) {
						matchedOpen = true;
					} else {
						matchedOpen = false;
					}
				} else if (currentTag.kind == 9) {
					if ((tag.kind == 9) | (tag.kind == 10)) {
						matchedOpen = true;
					} else {
						matchedOpen = false;
					}
				} else if (currentTag.kind == 11) {
					if ((tag.kind == 11) | (tag.kind == 12)) {
						matchedOpen = true;
					} else {
						matchedOpen = false;
					}
				} else {
					if (tag.kind == currentTag.kind) {
						matchedOpen = true;
					} else {
						matchedOpen = false;
					}
				}
				
				if (matchedOpen) {
					closesCurrentTag = false;
					insertsRecursiveTag = true;
				}
			}
			
			if (closesCurrentTag) {
				if (fitTagCount == closeTagCount) {
					closeTagIdx = i;
					break;
				} else {
					++closeTagCount;
				}
			} else if (insertsRecursiveTag) {
				++fitTagCount;
			}
		}
		
		return(closeTagIdx);
	}
	
	
	/**
	 * Cuts newStart..newEnd out of a span and keeps the head and tail pieces. With a span over
	 * 0..10 and a cut of 4..6, the span stays on 0..4 and a copy goes on 6..10. A span lying
	 * entirely inside the cut is removed. Out-of-range input returns the builder untouched.
	 */
	public static SpannableStringBuilder trimSpan(SpannableStringBuilder builder, Object span, int newStart, int newEnd) {
		if ((newStart < 0) || (newEnd < 0)) {
			return(builder);
		}
		
		int start = builder.getSpanStart(span);
		int end = builder.getSpanEnd(span);
		
		if ((start < 0) || (end < 0)) {
			return(builder);
		}
		
		if ((newStart >= end) || (newEnd <= start)) {
			return(builder);
		}
		
		int trimAtBegin = newStart - start;
		int trimAtEnd = end - newEnd;
		
		builder.removeSpan(span);
		
		if ((trimAtBegin > 0) || (trimAtEnd > 0)) {
			if (trimAtBegin > 0) {
				builder.setSpan(span, start, newStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			if (trimAtEnd > 0) {
				Object tailSpan = span;
				// A span object can be attached to a text only once, so when the head keeps the
				// original, the tail needs a new URL span.
				if ((trimAtBegin > 0) && (span instanceof UrlTagSpan)) {
					tailSpan = new UrlTagSpan(((UrlTagSpan) span).getURL());
					((UrlTagSpan) tailSpan).isImage = ((UrlTagSpan) span).isImage;
				}
				builder.setSpan(tailSpan, newEnd, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}			
		}
		
		return(builder);	
	}
	
	
	/**
	 * Subtracts strike from each range: [0,10) minus [3,5) gives [0,3) and [5,10). Null or empty
	 * ranges are dropped. A null list, a null strike or an empty strike returns the input list
	 * itself.
	 */
	public static ArrayList<Range> excludeRange(ArrayList<Range> ranges, Range strike) {
		ArrayList<Range> result = new ArrayList<BbcodeParser.Range>();
		
		if ((ranges == null) || (strike == null) || !strike.isValid()) {
			return(ranges);
		}

		for (int i = 0, size = ranges.size(); i < size; i++) {
			try {
				Range range = ranges.get(i);
				if (range == null)
					continue;
				if (!range.isValid())
					continue;
				
				if ((strike.end <= range.start) || (strike.start >= range.end)) {
					result.add(range);
				} else {
					// The head survives only when the strike starts inside the range, and the tail
					// only when it ends inside it.
					boolean keepHead = strike.start >= range.start;
					boolean keepTail = strike.end <= range.end;
					
					int headLength = keepHead ? strike.start - range.start : 0;
					int tailLength = keepTail ? range.end - strike.end : 0;
					
					if (headLength > 0) {
						result.add(new Range(range.start, range.start + headLength));
					}
					
					if (tailLength > 0) {
						result.add(new Range(range.end - tailLength, range.end));
					}
				}
			} catch (Exception e) {
			}
		}
		
		return(result);
	}
	
	
	/**
	 * Decodes the bytes after "base64,". Base64.decode throws on malformed input, which is logged,
	 * and BitmapFactory returns null for bytes it cannot decode.
	 */
	public static Bitmap decodeBase64Image(String data) {
        if (StringUtils.isEmpty(data)) {
            return(null);
        }
        
        int start = data.indexOf("base64,");
        if (start < 0) {
            return(null);
        } else {
            start += "base64,".length();
        }
        
        try {
            byte[] alteredBytes = Base64.decode(data.substring(start), Base64.DEFAULT);
            Bitmap copyBitmap = BitmapFactory.decodeByteArray(alteredBytes, 0, alteredBytes.length);
            return(copyBitmap);
        } catch(Exception e) {
            AppLogger.logError("BBCODE", "except getBitmapFromBase64Data data:" + data);
        }
        
        return(null);
    }
	
	
	public static String toBbCode(Editable spanned) {
		BbcodeParser parser = BbcodeParser.getInstance();
		
		StringBuilder bbCode = new StringBuilder();
		if (spanned == null) {
			return(bbCode.toString());
		}
		
		
		bbCode.append(spanned.toString());
		
		List<TagMarker> markers = new ArrayList<BbcodeParser.TagMarker>();
		@SuppressWarnings("unused")
		List<TagMarker> sortedMarkers = new ArrayList<TagMarker>();
		int insertOffset = 0;
		
		int spanFrom = 0;
		int spanTo = spanned.length();
		Object spans[] = spanned.getSpans(spanFrom, spanTo, Object.class);
		if ((spans == null) || (spans.length <= 0)) {
			return(bbCode.toString());
		}

		for (Object span : spans) {
			if (span == null) {
				continue;
			}
			
			int begin = spanned.getSpanStart(span);
			int end = spanned.getSpanEnd(span);

			String tokenOpen = "";
			String tokenClose = "";
			
			boolean boldItalicToken = false;
			
			if (span instanceof StyleTagSpan) {
				int style = ((StyleTagSpan)span).getStyle();
				
				if (style == Typeface.BOLD) {
					tokenOpen = "[b]";
					tokenClose = "[/b]";
				} else if (style == Typeface.ITALIC) {
					tokenOpen = "[i]";
					tokenClose = "[/i]";
				} else if (style == Typeface.BOLD_ITALIC) {
					tokenOpen = "[b]";
					tokenClose = "[/b]";
					// Bold-italic produces a [b] pair here plus an [i] pair added below.
					boldItalicToken = true;
				}
			}
			else if (span instanceof UnderlineTagSpan) {
				tokenOpen = "[u]";
				tokenClose = "[/u]";
			}
			else if (span instanceof StrikethroughTagSpan) {
				tokenOpen = "[s]";
				tokenClose = "[/s]";
			}
			else if (span instanceof ForegroundColorTagSpan) {
				// The mask drops alpha, so 0xFFFF0000 becomes "#FF0000".
				int tagColor = ((ForegroundColorTagSpan)span).getForegroundColor() & 0xFFFFFF;
				
				tokenOpen = String.format("[color=%s]", String.format("#%06X", tagColor));
				tokenClose = "[/color]";
			}
			else if (span instanceof BackgroundColorTagSpan) {
				int tagColor = ((BackgroundColorTagSpan)span).getBackgroundColor() & 0xFFFFFF;
				
				tokenOpen = String.format("[bgcolor=%s]", String.format("#%06X", tagColor));
				tokenClose = "[/bgcolor]";
			}
			else if (span instanceof AbsoluteSizeTagSpan) {
				int absoluteSize = ((AbsoluteSizeTagSpan)span).getSize();
				
				// With the default sizes, 40 px gives round(40 * 20 / 40) = 20 dp and then
				// round(20 * 10 / 20) = 10, so "[size=10]", which fromDisplaySize turns back into
				// 40 px.
				tokenOpen = String.format("[size=%d]", parser.toDisplaySize(absoluteSize));
				tokenClose = "[/size]";
			}
			else if (span instanceof RelativeSizeTagSpan) {
				float relativeSize = ((RelativeSizeTagSpan)span).getSizeChange();
				
				// A proportion of 1.5f becomes "[size=150%]".
				tokenOpen = String.format("[size=%s]", ((int)(100 * relativeSize)) + "%");
				tokenClose = "[/size]";
			}
			else if (span instanceof UrlTagSpan) {
				URLSpan urlSpan = (URLSpan)span;
				String url = urlSpan.getURL();
				
				tokenOpen = String.format("[url=%s]", url);
				tokenClose = "[/url]";
			}

			
			if ((tokenOpen.length() > 0) && (tokenClose.length() > 0)) {
				markers.add(new TagMarker(begin, tokenOpen, false));
				markers.add(new TagMarker(end, tokenClose, true));
				
				if (boldItalicToken) {
					markers.add(new TagMarker(begin, "[i]", false));
					markers.add(new TagMarker(end, "[/i]", true));
				}
			}
		}

		// Collections.sort is stable, so markers with equal position and direction keep their
		// order in the list.
		Collections.sort(markers, new PositionComparator()); // sorted markers
		
		for (TagMarker marker : markers) {
			String sourceToken = marker.text;
			// Marker positions index the original text, so the running insertOffset moves each
			// insertion past the tags already inserted.
			bbCode.insert(insertOffset + marker.position, sourceToken);
			
			insertOffset += sourceToken.length();
		}
		
		return(bbCode.toString());
	}
	
	
	/**
	 * The first call creates the instance and runs initSizes, which fills the static sizes that
	 * the conversions use.
	 */
	public static BbcodeParser getInstance() {
		if (instance == null) {
			instance = new BbcodeParser();
			instance.initialize();
		}
		
		return(instance);
	}
	
	
	/**
	 * Returns the text left after tags are stripped, with all spans discarded; null gives "".
	 */
	public static String toPlainText(String content) {
		String text = "";
		
		BbcodeParser parser = BbcodeParser.getInstance();
	
		if (content != null) {
			text = BbcodeParser.parse(content, null).toString();
		}
		
		return(text);
	}
	
	
	/**
	 * Like toPlainText but in preview mode, so text covered by images is removed as well.
	 */
	public static String toPreviewText(String content) {
		String text = "";
		
		BbcodeParser parser = BbcodeParser.getInstance();
	
		if (content != null) {
			text = BbcodeParser.parsePreview(content, null).toString();
		}
		
		return(text);
	}
	
	
	/**
	 * Blank previews give a fixed placeholder, and other text is shortened by StringUtils.shorten
	 * with a fixed marker.
	 */
	public static String toPostPreview(String content) {
		String tmpStr = toPreviewText(content);

		if (tmpStr.trim().length() == 0) {
            return("*Новое сообщение*");
        }

		tmpStr = StringUtils.shorten(tmpStr, "<ещё>");
        
		return(tmpStr);
	}
	
	
	/**
	 * Looks case-insensitively for the last "_x3_", then "_x2_", then "_x1_". The "_x1_" marker,
	 * no marker or no later dot leaves the URL unchanged. Otherwise the marker up to the next dot
	 * is replaced by the upper-case marker plus "low": "pic_x2_medium.jpg" becomes
	 * "pic_X2_low.jpg".
	 */
	public static String toMiniatureUrl(String url) {
		try {
			if ((url == null) || (url.length() == 0)) {
				return(url);
			}

			String lowUrl = url.toLowerCase();
			int idx = -1;
			boolean high = false;
			boolean med = false;
			boolean ok = false;
			
			idx = BbcodeParser.lastIndexOfLower(lowUrl, "_x3_");
			if (idx >= 0) {
				high = true;
			} else {
				idx = BbcodeParser.lastIndexOfLower(lowUrl, "_x2_");
				if (idx >= 0) {
					med =true;
				} else {
					idx = BbcodeParser.lastIndexOfLower(lowUrl, "_x1_");
				}
			}
			
			if (idx < 0) {
				return(url);
			}
			
			int dotIdx = url.indexOf(".", idx);
			if (dotIdx < 0) {
				return(url);
			}
			
			if (high || med) {
				ok = true;
			} else {
				ok = false;
			}
			
			if (!ok) {
				return(url);
			}
			
			String x = "_X2_";
			if (high) {
				x = "_X3_";
			}
			
			String q = "low";

			
			url = String.format("%s%s%s%s", url.substring(0, idx), x, q, url.substring(dotIdx));
		} catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logError("BBCODE", "miniatureImgUrl err url=\"" + url + "\"");
		}
		
		return(url);
	}
	
	
	/**
	 * Same search as toMiniatureUrl, but it writes "high" after "_X3_" and "medium" after "_X2_":
	 * "pic_x3_low.png" becomes "pic_X3_high.png".
	 */
	public static String toPreviewUrlSimple(String url) {
		try {
			if ((url == null) || (url.length() == 0)) {
				return(url);
			}

			String lowUrl = url.toLowerCase();
			int idx = -1;
			boolean high = false;
			boolean med = false;
			boolean ok = false;
			
			idx = BbcodeParser.lastIndexOfLower(lowUrl, "_x3_");
			if (idx >= 0) {
				high = true;
			} else {
				idx = BbcodeParser.lastIndexOfLower(lowUrl, "_x2_");
				if (idx >= 0) {
					med =true;
				} else {
					idx = BbcodeParser.lastIndexOfLower(lowUrl, "_x1_");
				}
			}
			
			if (idx < 0) {
				return(url);
			}
			
			int dotIdx = url.indexOf(".", idx);
			if (dotIdx < 0) {
				return(url);
			}
			
			if (high || med) {
				ok = true;
			} else {
				ok = false;
			}
			
			if (!ok) {
				return(url);
			}
			
			String x = "_X2_";
			if (high) {
				x = "_X3_";
			}
			
			String q = "medium";
			if (high) {
				q = "high";
			} else {
				q = "medium";
			}

			
			url = url.substring(0, idx) + x + q + url.substring(dotIdx);
		} catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logError("BBCODE", "previewImgUrl err url=\"" + url + "\"");
		}
		
		return(url);
	}
	
	
	public static String toPreviewUrl(String url) {
		try {
			if ((url == null) || (url.length() == 0)) {
				return(url);
			}

			String lowUrl = url.toLowerCase();
			int idx = -1;
			boolean high = false;
			boolean med = false;
			boolean ok = false;
			
			idx = BbcodeParser.lastIndexOfLower(lowUrl, "_x3_");
			if (idx >= 0) {
				high = true;
			} else {
				idx = BbcodeParser.lastIndexOfLower(lowUrl, "_x2_");
				if (idx >= 0) {
					med =true;
				} else {
					idx = BbcodeParser.lastIndexOfLower(lowUrl, "_x1_");
				}
			}
			
			if (idx < 0) {
				return(url);
			}
			
			int dotIdx = url.indexOf(".", idx);
			if (dotIdx < 0) {
				return(url);
			}
			
			if (high || med) {
				ok = true;
			} else {
				ok = false;
			}
			
			if (!ok) {
				return(url);
			}
			
			String x = "_X2_";
			if (high) {
				x = "_X3_";
			}
			
			String q = "medium";
			if (high) {
				q = "high";
			} else {
				q = "medium";
			}

			// When ScreenUtils reports a size class below 1, the "medium" suffix is used even for
			// "_x3_" addresses.
			boolean dmRes = ScreenUtils.getScreenSizeClass() >= 1;
			if (dmRes) {
				url = url.substring(0, idx) + x + q + url.substring(dotIdx);
			} else {
				url = url.substring(0, idx) + x + "medium" + url.substring(dotIdx);
			}
		} catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logError("BBCODE", "previewImgUrl err url=\"" + url + "\"");
		}
		
		return(url);
	}
	
	
	/**
	 * Lowercases only find, so content must already be lower case; the callers pass lowUrl.
	 * Returns the last match, or -1 for no match or empty input.
	 */
	public static int lastIndexOfLower(String content, String find) {
		int idx = -1;
		
		if ((content == null) || (content.length() == 0)) {
			return(idx);
		}
		
		if ((find == null) || (find.length() == 0)) {
			return(idx);
		}

		find = find.toLowerCase();
		idx = content.indexOf(find);
		int lastIdx = idx;
		
		while (idx >= 0) {
			lastIdx = idx;
			idx = content.indexOf(find, idx+1);
		}
		
		return(lastIdx);
	}
	
	
	public static boolean isHostedImage(String url) {
		if ((url == null) || (url.length() == 0)) {
			return(false);
		}
		
		if (url.startsWith("localbuf://")) {
			return(true);
		}

		String lowUrl = url.toLowerCase();
		if (lowUrl.contains("examplecdn.")) {
			if (lowUrl.contains("_x3_") || lowUrl.contains("_x2_") || lowUrl.contains("_x1_")) {
				return(true);
			}
		}
		
		return(false);
	}
	
	
	/**
	 * Resolves the theme's large text appearance and reads its text size in pixels. The rounded dp
	 * value goes to baseTextSizePx and that dp converted back to pixels goes to scaledTextSizePx:
	 * at density 2, 44 px gives 22 and 44.
	 */
	private void initSizes() {
		TypedValue value = new TypedValue();
		Context context = ApplicationCustom.getAppContext();
    	Resources resources = context.getResources();
    	
    	if ((context == null) || (resources == null)) {
    		return;
    	}
    	
        context.getTheme().resolveAttribute(android.R.attr.textAppearanceLarge, value, true);
        int[] textSizeAttr = new int[]{ android.R.attr.textSize };
        int indexOfAttrTextSize = 0;
        TypedArray typedArray = context.obtainStyledAttributes(value.data, textSizeAttr);
        int textSize = -1;
        
        try {
            textSize = typedArray.getDimensionPixelSize(indexOfAttrTextSize, -1);
            
            textSize = Math.round(TextStyleUtils.pxToDp(textSize, context));
            baseTextSizePx = textSize;
            
            textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, resources.getDisplayMetrics());
            scaledTextSizePx = textSize;
        } finally {
            typedArray.recycle();
        }
	}
	
	
	public static int toDisplaySize(int textSize) {
		BbcodeParser parser = BbcodeParser.getInstance();
		// Converts pixels to dp with base/scaled, then scales so that the base size maps to 10.
		textSize = Math.round(((Math.round(textSize * (float) baseTextSizePx / scaledTextSizePx)) * 10.0f) / (float) baseTextSizePx);
		
		return(textSize);
	}
	
	
	public static int fromDisplaySize(int size) {
		BbcodeParser parser = BbcodeParser.getInstance();
		// Inverse of toDisplaySize: size * base / 10 gives dp, then scaled / base gives pixels.
		// With base 22 and scaled 44, a size of 10 gives 22 dp and then 44 px.
		size = Math.round(((Math.round(size * (float) baseTextSizePx / 10.0f)) * (float) scaledTextSizePx) / (float) baseTextSizePx);
		
		return(size);
	}
	
}
