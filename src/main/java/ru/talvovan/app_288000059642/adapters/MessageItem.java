/*
 * Holds one message's data alongside cached rendering results, layout sizes and read-state flags.
 * setState derives the error flag, unread flag and icon from the state code, while setText and
 * setPage drop cached rendering when their input changes. markRead passes through canMarkRead,
 * isNotFinished and a fragment-wide check before switching the state to 2, storing the read and
 * posting an event. getDisplayText replaces a trailing [files_json] block with attachment names
 * and feeds both getPlainText and getPreviewText.
 */
package ru.talvovan.app_288000059642.adapters;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.Objects;

import ru.talvovan.app_288000059642.ChatFragment;
import ru.talvovan.app_288000059642.bbcode.BbcodeParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.appinfo.MsgSubscr;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;

public class MessageItem {
	/**
	 * Fields are package-private; of them, getDisplayText reads only fileName.
	 */
	public static class Attachment {
		int fileSize = 0;
		String fileName;
		String infoUrl;
		String fileUrl;
	}

	public int topicId;
	public int messageId;
	public int userId;
	public int state;
	public int textId; // dateused
	public boolean outgoing; // outgoing
	public boolean hidden;
	public boolean flagged;
	public boolean unread;
	public String text;
	public String iconName;
	public boolean hasError;
	public long readTime;
	public int imageCount;
	public ArrayList<String> imageUrls;
	public boolean contentLoaded;
	public boolean contentShown;
	public int page;
	public ArrayList<Attachment> attachments;
	public boolean attachmentsParsed;
	public Element topic;

	public MessageItem(int topid, int msgid, int msgpage, int user,
					   boolean outgoing, boolean hidden, boolean flagged,
					   int date, String text, int state, boolean readable) {
		super();

		this.topicId = topid;
		this.messageId = msgid;
		this.page = msgpage;
		this.userId = user;
		this.outgoing = outgoing;
		this.hidden = hidden;
		this.flagged = flagged;
		this.textId = date;
		this.text = text;
		setState(state); // calculates error, unread and icon
		this.readable = readable;

		renderedText = null;
		renderedQuote = null;
		quoteKey = null;
		quoteSender = null;
		quoteTime = -1;
		width = -1;
		singleLineWidth = -1;
		attachmentsWidth = -1;
		collapsed = false;
		expanded = false;
		// readableNow starts true, so isReadableNow depends only on readable until something
		// clears it.
		readableNow = true;
		hiddenIcon = false;
		hasImages = false;
		imageCount = 0;
		imageUrls = null;
		markReadBlocked = false;
		readTime = 0;
		contentLoaded = false;
		contentShown = false;
		initialMsgDate = 0;
		attachments = null;
		attachmentsParsed = false;
		topic = null;
	}

	/**
	 * Caches are dropped only when the page really changes. This clears lineCount but leaves
	 * imageCount as it is.
	 */
	public void setPage(int msgpage) {
		// The argument is compared with and stored in width, not page, so a repeated call with the
		// same value keeps every cache.
		if (msgpage != width) {
			width = msgpage;
			lineCount = -1;
			singleLineWidth = -1;
			attachmentsWidth = -1;
			renderedText = null;
			renderedQuote = null;
			quoteKey = null;
			quoteSender = null;
			quoteTime = -1;
			attachments = null;
			attachmentsParsed = false;
			imageUrls = null;
			hasImages = false;
		}
	}

	/**
	 * Equal text, including both null, keeps every cache. A new text also clears imageCount but
	 * not lineCount.
	 */
	public void setText(String text) {
		if (Objects.equals(this.text, text))
			return;
		this.text = text;
		renderedText = null;
		renderedQuote = null;
		quoteKey = null;
		quoteSender = null;
		quoteTime = -1;
		imageUrls = null;
		attachments = null;
		attachmentsParsed = false;
		hasImages = false;
		imageCount = 0;
	}

	public void setState(int state) {
		this.state = state;
		// Example: state -1 gives hasError, unread false and icon index 0; state 0 gives
		// "vmg_stasuses1" with unread true; state 2 gives "vmg_stasuses3" with unread false.
		hasError = (state < 0);
		if (hasError) {
			unread = false;
			iconName = "@drawable;vmg_stasuses0";
		} else {
			// The icon index is state plus one, leaving index 0 for error states.
			String name = "vmg_stasuses" + String.valueOf(state + 1);
			iconName = "@drawable;" + name;
			unread = (state < 2);
		}
	}

	public SpannableStringBuilder renderedText;
	public SpannableStringBuilder renderedQuote;
	public SessionManager.IntPair quoteKey;
	public Element quoteSender;
	public int quoteTime;
	public int width;
	public int singleLineWidth;
	public int attachmentsWidth;
	public boolean collapsed;
	public boolean expanded;

	public boolean readable;
	public boolean readableNow;
	public boolean hiddenIcon;

	public boolean hasImages;

	public int lineCount;
	public int initialMsgDate;
	public boolean markReadBlocked;
	public boolean bodyHidden;
	public boolean highlighted;

	public boolean isAvailable() {
		// True for messages whose userId equals NClient.getRvsId(), or for outgoing ones whose
		// state is below 2.
		return this.userId == NClient
				.getRvsId() || (this.outgoing && this.state < 2);
	}

	public boolean isUnsent() {
		return (imageCount == 0 && !isLocked());
	}

	public boolean isEditable() {
		// State 3 blocks editing first, then any attachment; when hasImages is set, only an
		// imageCount of zero or less still allows it.
		if (state == 3)
			return false;
		if (attachments != null && attachments.size() > 0)
			return false;
		if (!hasImages)
			return true;
		return (imageCount <= 0);
	}

	public boolean markRead() {
		// Each guard returns false before any side effect, so a refused call leaves state,
		// readTime and stored reads unchanged.
		if (!canMarkRead())
			return false;
		if (isNotFinished())
			return false;
		if (!ChatFragment.isMarkReadAllowed())
			return false;
		setState(2); // read
		// The timestamp lets isInReadWindow report this change for the next 1500 ms.
		readTime = System.currentTimeMillis();
		MsgSubscr
				.storeUserReadMessages(this.userId, this.textId);
		AppLogger.logInfo("MItem",
				String.format("u%d-%d:%d read->true", userId, topicId, messageId));
		SessionManager.IntPair topicMessage = new SessionManager.IntPair(topicId, messageId);
		EventBus.post(162, 2, userId, topicMessage); // NOTIFY
		return true;
	}

	public String getDateText(boolean dateOnly) {
		if (dateOnly)
			return StringUtils.formatDate(textId, true);
		return StringUtils.formatDateTime(textId, false,
				true);
	}

	public int getFileCount() {
		return (attachments != null) ? attachments.size() : 0;
	}

	public String getDisplayText() {
		if (text == null)
			return "";
		if (attachments != null && attachments.size() > 0) {
			// lastIndexOf keeps only text before the final marker, and everything from it onward
			// is replaced by names. Example: "hi[files_json]..." with attachments a and b gives
			// "hi\r\na\r\nb"; with the marker at index 0 it gives "a\r\nb".
			int i = text.lastIndexOf("[files_json]");
			if (i >= 0) {
				StringBuilder sb = new StringBuilder();
				boolean prompt = false;
				if (i > 0) {
					sb.append(text.substring(0, i));
					prompt = true;
				}
				for (int j = 0; j < attachments.size(); j++) {
					if (j == 0 && prompt) {
						sb.append("\r\n");
						prompt = false;
					} else if (j > 0) {
						sb.append("\r\n");
					}
					Attachment att = attachments.get(j);
					sb.append(att.fileName);
				}
				return sb.toString();
			}
		}
		return text;
	}

	public String getIconName() {
		if (isHiddenIcon()) {
			return "@drawable;vmg_no";
		}
		return iconName;
	}

	public String getSummary() {
		return String.format("%d:%d u%d", topicId, messageId, userId);
	}

	public String getSenderLabel() {
		String text = StringUtils
				.formatTime(textId);
		if (outgoing) {
			text += " сообщение для ";
		} else {
			text += " сообщение от ";
		}
		// The element is looked up with type 2 and cast to Contact before its title is appended.
		Contact ce = (Contact) Catalog.getElement(this.userId,
				2);
		text += ce.getTitle();
		return text;
	}

	public String getPlainText() {
		return BbcodeParser.toPreviewText(getDisplayText());
	}

	public String getPreviewText() {
		SpannableString sStr = BbcodeParser.parse(getDisplayText(), null);
		int len = sStr.length();
		// The parsed text is cut to 100 characters before image spans are turned back into [img]
		// tags, so the returned string can be longer than 100.
		int mlen = Integer.min(100, len);
		SpannableStringBuilder ssb = new SpannableStringBuilder(sStr.subSequence(0, mlen));
		ImageSpan[] imgSpanArr = ssb.getSpans(0, mlen, ImageSpan.class);
		if (imgSpanArr == null || imgSpanArr.length == 0) {
			return ssb.toString();
		}
		StringBuilder textBuilder = new StringBuilder();
		int prev = 0;
		for (ImageSpan imgspan : imgSpanArr) {
			int start = ssb.getSpanStart(imgspan);
			int end = ssb.getSpanEnd(imgspan);
			textBuilder.append(ssb.subSequence(prev, start));
			String url = imgspan.getSource();
			if (!StringUtils.isEmpty(url)) {
				textBuilder.append(String.format("[img]%s[/img]", url));
			}
			prev = end;
			// Stops converting further spans once 100 characters are built; the text after the
			// last handled span, up to mlen, is still appended below.
			if (textBuilder.toString().length() >= 100)
				break;
		}
		int rest = mlen - prev;
		if (rest > 0) {
			textBuilder.append(ssb.subSequence(prev, prev + rest));
		}
		return textBuilder.toString();
	}

	public boolean isError() {
		// Only -1 counts here, while hasError in setState covers every negative state.
		return state == -1;
	}

	public boolean isReadable() {
		return readable;
	}

	public boolean isReadableNow() {
		if (!readable)
			return false;
		return readableNow;
	}

	public boolean isUnread() {
		// Requires readable to be false, so canMarkRead and markRead refuse any message flagged
		// readable.
		return (isUnreadState() && !isReadable());
	}

	public boolean isHiddenIcon() {
		return hiddenIcon;
	}

	public boolean isLocked() {
		// Locked only when the topic is a Contact and initialMsgDate is positive; isUnsent
		// requires this to be false.
		return topic != null && topic instanceof Contact && initialMsgDate > 0;
	}

	public boolean isUnreadState() {
		return (outgoing ? false : unread);
	}

	public boolean canMarkRead() {
		if (markReadBlocked)
			return false;
		if (!isUnread())
			return false;
		return true;
	}

	public boolean isNotFinished() {
		// markRead proceeds only once both contentLoaded and contentShown are true.
		return (!contentLoaded) || (!contentShown);
	}

	public boolean isInReadWindow() {
		if (readTime == 0)
			return false;
		// Example: read at time t, a call at t+1000 returns true; at t+2000 it returns false and
		// resets readTime to 0, so later calls fail at the first check.
		boolean ok = ((System.currentTimeMillis() - readTime) < 1500);
		if (!ok)
			readTime = 0;
		return ok;
	}

}
