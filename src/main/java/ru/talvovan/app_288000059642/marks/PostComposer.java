/*
 * Composes a forum post in one of three modes, new, edit or reply, and sends it through
 * ForumModule.sendForumMessage. For edit and reply, the constructor loads the stored message row
 * via loadSettings. bind must then be called with the views: setupViews pre-fills them and wires
 * the send button, and applyMode then adjusts the header and subject for the mode. A send click
 * runs validate and then submitPost, which joins the subject, the body, an attachment block and a
 * files block. handleMessage reacts to network results and image-loaded messages; attachUrls,
 * keyed by attachment container views, is shared between building, removing, refreshing and
 * serializing attachments.
 */
package ru.talvovan.app_288000059642.marks;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NetJob;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.FlowLayout;
import ru.talvovan.app_288000059642.utils.ImageCache;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class PostComposer {
	private BaseActivity activity;
	private PostListener listener;
	private int mode;
	// 0 new, 1 edit, 2 reply
	private int sectionId;
	private int itemId;
	/**
	 * Filled from the catalog only when both sectionId and itemId are non-negative; while it is
	 * null, getTitle leaves out the quoted caption.
	 */
	private Element topic;
	/**
	 * In edit mode kind and subKind key the database lookup in loadSettings and are passed as the
	 * last two identifiers to sendForumMessage.
	 */
	private int kind;
	private int subKind;
	private int ownerFlag;
	private int extraFlag;
	/**
	 * Overwritten from the stored row for edit and reply; if priority and ownerGroup both end up
	 * zero, the constructor substitutes kind and subKind.
	 */
	private int priority;
	private int ownerGroup;
	private Handler handler;
	private EditText bodyInput;
	private EditText subjectInput;
	private CheckBox subscribeBox;
	private TextView sendButton;
	private ScrollView attachScroll;
	private FlowLayout attachFlow;
	private String subject;
	private String body;
	/**
	 * Column 14 of the stored row; in edit mode it pre-fills the subject field.
	 */
	private String rawText;
	/**
	 * Column 15 of the stored row after JsonUtils.MessageData parsing; setupViews splits it into
	 * body text, attachment block and files block.
	 */
	private String attachMarkup;
	private String attachBlock;
	private String filesBlock;
	private boolean subscribed;
	/**
	 * Snapshot of the body text taken at the end of setupViews; in reply mode validate rejects a
	 * body equal to it after trimming.
	 */
	private String lastBody;
	private int authorId;
	/**
	 * Loaded from column 9 and formatted into the reply header by applyMode.
	 */
	private int stateCode;
	/**
	 * Maps each attachment container to its link URL, or to "" when the image had no [url=]
	 * wrapper.
	 */
	private HashMap<LinearLayout, String> attachUrls;
	private TextView headerView;

	public PostComposer(BaseActivity activity, PostListener listener, int mode, int sectionId, int itemId, int kind,
			int subKind, int ownerFlag, int extraFlag, int priority, int ownerGroup) {
		this.topic = null;
		this.mode = -1;
		this.sectionId = -2;
		this.itemId = -1;
		this.kind = 0;
		this.subKind = 0;
		this.ownerFlag = 0;
		this.extraFlag = 0;
		this.priority = 0;
		this.ownerGroup = 0;
		this.attachUrls = new HashMap<LinearLayout, String>();
		this.rawText = "";
		this.attachMarkup = "";
		this.attachBlock = "";
		this.filesBlock = "";
		this.lastBody = "";
		this.subscribed = false;
		this.activity = activity;
		this.handler = activity.getMessageHandler();
		this.listener = listener;
		this.mode = mode;
		this.sectionId = sectionId;
		this.itemId = itemId;
		this.kind = kind;
		this.subKind = subKind;
		this.ownerFlag = ownerFlag;
		this.extraFlag = extraFlag;
		this.priority = priority;
		this.ownerGroup = ownerGroup;
		if (sectionId >= 0 && itemId >= 0) {
			this.topic = Catalog.getElement(sectionId, itemId);
		}
		// Mode 0 loads nothing, so the identifiers passed in stay as they are.
		switch (mode) {
		case 1: {
			loadSettings(this.kind, this.subKind);
			if (this.priority == 0 && this.ownerGroup == 0) {
				this.priority = this.kind;
				this.ownerGroup = this.subKind;
				break;
			}
			break;
		}
		case 2: {
			loadSettings(this.kind, this.subKind);
			if (this.priority == 0 && this.ownerGroup == 0) {
				this.priority = this.kind;
				this.ownerGroup = this.subKind;
				break;
			}
			break;
		}
		}
	}

	/**
	 * Splits the text on [img]...[/img] pairs and adds one attachment view per image, returning
	 * how many views were added. The map is cleared first, so a null text leaves no attachments
	 * and returns 0. images and urls are only ever added together, which keeps them index-aligned
	 * for the loop below.
	 */
	private int addImageAttachments(String text) {
		this.attachUrls.clear();
		if (text == null) {
			return 0;
		}
		List<String> urls = new ArrayList<String>();
		List<String> images = new ArrayList<String>();
		if (text.length() > 0) {
			final StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(text);
			while (true) {
				// The text read before each [img] is where StringUtils.extractBetween looks for a
				// [url=...] link to pair with that image.
				final String before = tokenizer.readUntil("[img]");
				if (tokenizer.atEnd()) {
					break;
				}
				String url = "";
				if (before.length() > 0) {
					url = StringUtils.extractBetween(before, "[url=", "]", "");
				}
				final String image = tokenizer.readUntil("[/img]");
				// An empty image segment is skipped before anything is added, so no URL without an
				// image enters the lists.
				if (image.length() <= 0) {
					continue;
				}
				images.add(image);
				urls.add(url);
			}
		}
		int count = 0;
		if (images.size() > 0) {
			for (int i = 0; i < images.size(); ++i) {
				if (this.addAttachmentView(images.get(i), urls.get(i))) {
					++count;
				}
			}
		}
		return count;
	}

	/**
	 * Builds a horizontal container tagged with the image URL. It holds a spinner when the bitmap
	 * is not cached yet, the thumbnail and a delete button. Returns false without adding anything
	 * when the activity is no longer alive.
	 */
	private boolean addAttachmentView(final String imageUrl, final String linkUrl) {
		if (!BaseActivity.isActivityAlive(this.activity)) {
			return false;
		}
		final int maxSize = Math.max(DrawableUtils.getScreenSize().width, DrawableUtils.getScreenSize().height);
		final int pad = TextStyleUtils.dpToPx(10.0f, this.activity);
		final LinearLayout container = new LinearLayout(this.activity);
		container.setLayoutParams(new LinearLayout.LayoutParams(-2,
				maxSize + 2 * pad));
		container.setTag(imageUrl);
		container.setOrientation(0);
		container.setGravity(16);
		container.setPadding(pad, pad, pad, pad);
		Bitmap bitmap = ImageCache.getBitmap(null, imageUrl);
		if (bitmap != null) {
			final int h = bitmap.getHeight();
			final int w = bitmap.getWidth();
			// Fits the longer side to maxSize and keeps the aspect ratio. Example: with maxSize
			// 1920, a 4000x3000 bitmap becomes 1920x1440, and a 3000x3000 one becomes 1920x1920
			// through the integer formulas.
			if (Math.max(h, w) > maxSize) {
				final int newWidth = (w > h) ? maxSize : (w * maxSize / h);
				final int newHeight = (h > w) ? maxSize : (h * maxSize / w);
				bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
			}
		}
		final ImageView thumb = new ImageView(this.activity);
		boolean hasImage = false;
		if (bitmap != null) {
			thumb.setImageDrawable(new BitmapDrawable(this.activity.getResources(), bitmap));
			hasImage = true;
		} else {
			thumb.setVisibility(android.view.View.GONE);
		}
		final ImageView deleteButton = new ImageView(this.activity);
		deleteButton.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_talvovan_delete_email"));
		deleteButton.setPadding(pad, 0, 0, 0);
		// The button's tag is the container so the click can remove it. A non-null tag also tells
		// refreshThumb to keep this icon and not replace it with the loaded bitmap.
		deleteButton.setTag(container);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				if (view != null) {
					PostComposer.this.removeAttachment((LinearLayout) view.getTag());
				}
			}
		});
		// 0 is VISIBLE and 8 is GONE; the button stays hidden until refreshThumb shows it.
		deleteButton.setVisibility(hasImage ? 0 : 8);
		if (!hasImage) {
			// placeholder spinner until the image is loaded
			final ProgressBar progress = new ProgressBar(this.activity);
			progress.setLayoutParams(new LinearLayout.LayoutParams(-2,
					-2));
			container.addView(progress);
		}
		container.addView(thumb);
		container.addView(deleteButton);
		this.attachUrls.put(container, linkUrl);
		this.attachFlow.addView(container);
		return true;
	}

	/**
	 * Reads the inputs, lets StringUtils.splitSubjectBody normalize subject and body, and appends
	 * the attachment block and then the files block. The files block goes last so that setupViews
	 * can find [/files_json] at the end of the text on a later edit. Returns false only for an
	 * unknown mode.
	 */
	private boolean submitPost() throws UnsupportedEncodingException {
		this.subject = "";
		if (this.isSubjectVisible()) {
			this.subject = this.subjectInput.getText().toString();
		}
		this.body = this.bodyInput.getText().toString();
		final StringUtils.TextPair pair = StringUtils.splitSubjectBody(this.subject, this.body);
		this.subject = pair.first;
		this.body = pair.second;
		this.readSubscribe();
		String text = this.buildAttachmentBlock();
		if (text != null && text.length() > 0) {
			this.body += text;
		}
		text = this.getFilesBlock();
		if (text != null && text.length() > 0) {
			this.body += text;
		}
		// Only edit mode passes kind and subKind as the target message; new and reply pass 0 and
		// 0.
		switch (this.mode) {
		default: {
			return false;
		}
		case 0: {
			ForumModule.sendForumMessage(this.topic, this.subject, this.body, this.priority, this.ownerGroup,
					this.ownerFlag, this.extraFlag, 0, 0, this.subscribed, this.authorId);
			return true;
		}
		case 1: {
			ForumModule.sendForumMessage(this.topic, this.subject, this.body, this.priority, this.ownerGroup,
					this.ownerFlag, this.extraFlag, this.kind, this.subKind, this.subscribed, this.authorId);
			return true;
		}
		case 2: {
			ForumModule.sendForumMessage(this.topic, this.subject, this.body, this.priority, this.ownerGroup,
					this.ownerFlag, this.extraFlag, 0, 0, this.subscribed, this.authorId);
			return true;
		}
		}
	}

	/**
	 * Copies fields by fixed column index from the rows that match kind and subKind. If there are
	 * several rows, the last one's values win. With no row, the fields keep their current values.
	 */
	private void loadSettings(final int kind, final int subKind) {
		Cursor cursor = null;
		try {
			cursor = DbHelper.queryRaw(SqlQueries.ForumMessages.selectByMessage(kind, subKind));
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					this.priority = cursor.getInt(4);
					this.ownerGroup = cursor.getInt(5);
					this.ownerFlag = cursor.getInt(6);
					this.extraFlag = cursor.getInt(7);
					this.authorId = cursor.getInt(8);
					this.stateCode = cursor.getInt(9);
					this.subscribed = (cursor.getInt(12) > 0);
					this.rawText = cursor.getString(14);
					this.attachMarkup = cursor.getString(15);
					final JsonUtils.MessageData md = new JsonUtils.MessageData();
					// The parsed message text replaces the raw column value in attachMarkup.
					md.parse(this.authorId, 2, this.attachMarkup);
					this.attachMarkup = md.getMessage();
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * In edit mode it rebuilds the block from the containers still shown, so removed attachments
	 * drop out. Example: children A with link L and B without a link give
	 * "[attachment][url=L][img]A[/img][/url][img]B[/img][/attachment]". Other modes return
	 * attachBlock, which only the edit branch of setupViews fills, so it stays "" there.
	 */
	private String buildAttachmentBlock() {
		switch (this.mode) {
		case 1: {
			// A hidden or missing scroll view means there are no attachments, and the result is
			// "".
			if (this.attachScroll != null && this.attachScroll.getVisibility() == 0) {
				final StringBuilder sb = new StringBuilder("");
				int count = 0;
				for (int i = 0; i < this.attachFlow.getChildCount(); ++i) {
					final View view = this.attachFlow.getChildAt(i);
					if (view != null && view instanceof LinearLayout) {
						final String tag = (String) view.getTag();
						if (tag != null) {
							final String url = this.attachUrls.get(view);
							boolean urlWritten = false;
							if (url != null && url.length() > 0) {
								sb.append(String.format("[url=%s]", url));
								urlWritten = true;
							}
							sb.append(String.format("[img]%s[/img]", tag));
							if (urlWritten) {
								sb.append("[/url]");
							}
							++count;
						}
					}
				}
				if (count > 0) {
					return String.format("[attachment]%s[/attachment]", sb.toString());
				}
			}
			return "";
		}
		default: {
			return this.attachBlock;
		}
		}
	}

	private String getFilesBlock() {
		return this.filesBlock;
	}

	private boolean isSubjectVisible() {
		return this.subjectInput.getVisibility() == 0 && this.subjectInput.isEnabled();
	}

	/**
	 * Applies the checks in order and stops at the first failure. The first failure's text is
	 * shown as a long toast. Length limits count untrimmed characters: 255 for the subject and
	 * 16000 for the body.
	 */
	private boolean validate() {
		boolean isValid = true;
		String msg = "";
		final String text = this.bodyInput.getText().toString();
		final String subjText = this.subjectInput.getText().toString();
		// A reply whose body is unchanged from the pre-filled text is rejected like an empty one.
		if (this.mode != 2 || !text.trim().equals(this.lastBody.trim())) {
			isValid = true;
		} else {
			msg = "Укажите текст сообщения";
			isValid = false;
		}
		// Checked for the case where the subject is hidden or disabled, as in reply mode, so the
		// body alone must carry text.
		if (isValid && !this.isSubjectVisible() && text.trim().length() == 0) {
			msg = "Укажите текст сообщения";
			isValid = false;
		}
		if (isValid && subjText.trim().length() == 0 && text.trim().length() == 0) {
			msg = "Необходимо заполнить тему или тело сообщения";
			isValid = false;
		}
		if (isValid && subjText.length() > 255) {
			msg = String.format("Тема сообщения не может превышать\r\n%d символов.", 255);
			isValid = false;
		}
		if (isValid && text.length() > 16000) {
			msg = String.format("Текст сообщения не может превышать\r\n%d символов.", 16000);
			isValid = false;
		}
		if (msg.length() > 0) {
			Toast.makeText(this.activity, msg, 1).show();
		}
		return isValid;
	}

	private void setupViews() {
		TextStyleUtils.setMediumTextSize(this.headerView);
		final NinePatchDrawable drawable = (NinePatchDrawable) DrawableUtils.getDrawable(this.activity,
				R.drawable.msg_bg_in);
		WebCompat.setBackgroundCompat(this.bodyInput, drawable);
		this.bodyInput.setMovementMethod(new ScrollingMovementMethod());
		final Drawable rounded = DrawableUtils.getDrawable(this.activity,
				R.drawable.create_talvovan_community_btn_more_rounded);
		if (rounded != null) {
			// mutate gives the button its own drawable state, so recoloring it does not change
			// other users of the same resource; the cast below expects the resource to be a
			// GradientDrawable.
			final Drawable newBg = rounded.getConstantState().newDrawable().mutate();
			WebCompat.setBackgroundCompat(this.sendButton, newBg);
			final Drawable bg = this.sendButton.getBackground().getConstantState().newDrawable().mutate();
			((GradientDrawable) bg).setColor(Color.parseColor("#00B300"));
			WebCompat.setBackgroundCompat(this.sendButton, bg);
		}
		this.sendButton.setText("Записать");
		this.sendButton.setTextColor(Color.parseColor("#FFFFFF"));
		final int pad = TextStyleUtils.dpToPx(5.0f, this.activity);
		this.sendButton.setPadding(4 * pad, pad, 4 * pad, pad);
		// The button is disabled during submitPost and re-enabled in finally. When submitPost
		// returns true, notifyDone runs here at once; handleMessage also calls it when its own
		// network job reports success.
		this.sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				if (!PostComposer.this.validate()) {
					return;
				}
				PostComposer.this.sendButton.setEnabled(false);
				try {
					if (!PostComposer.this.submitPost()) {
						Toast.makeText(PostComposer.this.activity, "не удалось отправить объявление",
								1).show();
					} else {
						PostComposer.this.notifyDone();
					}
				} catch (UnsupportedEncodingException ex) {
					Toast.makeText(PostComposer.this.activity, "Кодировка UTF8 не поддерживается",
							1).show();
				} finally {
					PostComposer.this.sendButton.setEnabled(true);
				}
			}
		});
		// While the box is GONE, readSubscribe ignores its checked state and submitPost sends
		// subscribed as false.
		this.subscribeBox.setVisibility(8);
		this.subscribeBox.setChecked(false);
		this.subscribeBox.setChecked(this.subscribed);
		String strAttachments = null;
		switch (this.mode) {
		case 1: {
			this.subjectInput.setText(this.rawText);
			String msg = this.attachMarkup;
			// Cuts a trailing files block off the body and keeps it for resending; 12 and 13 are
			// the lengths of the opening and closing tags. Example: "hi[files_json]X[/files_json]"
			// leaves body "hi" and filesBlock "[files_json]X[/files_json]".
			if (msg.endsWith("[/files_json]")) {
				final int filesPos = msg.lastIndexOf("[files_json]");
				if (filesPos >= 0) {
					msg = msg.substring(0, filesPos);
					final String filesList = this.attachMarkup.substring(filesPos + 12,
							this.attachMarkup.length() - 13);
					this.filesBlock = String.format("%s%s%s", "[files_json]", filesList, "[/files_json]");
				}
			}
			// Removes the first [attachment]...[/attachment] section from the displayed body,
			// keeping it in attachBlock and its inner markup for the thumbnails.
			StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(msg);
			final String head = tokenizer.readUntil("[attachment]");
			if (!tokenizer.atEnd()) {
				final String attachments = tokenizer.readUntil("[/attachment]");
				this.attachBlock = "[attachment]" + attachments + "[/attachment]";
				strAttachments = attachments;
				msg = head + tokenizer.remaining();
			}
			this.bodyInput.setText(msg);
			break;
		}
		}
		// Outside edit mode strAttachments is null, so addImageAttachments clears the map, returns
		// 0 and the scroll view is hidden.
		if (this.attachScroll != null) {
			if (this.attachFlow != null) {
				this.attachFlow.removeAllViews();
			}
			final int cnt = this.addImageAttachments(strAttachments);
			this.attachScroll.setVisibility((cnt > 0) ? 0 : 8);
		}
		this.lastBody = this.bodyInput.getText().toString();
	}

	private void readSubscribe() {
		this.subscribed = false;
		if (this.subscribeBox.getVisibility() == 0) {
			this.subscribed = this.subscribeBox.isChecked();
		}
	}

	/**
	 * Must run after setupViews because it only changes the state of views already filled. It
	 * needs authorId and stateCode from loadSettings for the reply header.
	 */
	private void applyMode() {
		switch (this.mode) {
		case 0: {
			break;
		}
		case 1: {
			// An edited message with a non-zero ownerFlag or extraFlag gets a disabled header and
			// subject.
			if (this.ownerFlag == 0 && this.extraFlag == 0) {
				break;
			}
			if (this.headerView != null) {
				this.headerView.setEnabled(false);
			}
			if (this.subjectInput != null) {
				this.subjectInput.setEnabled(false);
				break;
			}
			break;
		}
		case 2: {
			final String caption = StringUtils.formatState(this.stateCode);
			final String title = String.format("Ответ на сообщение от %s %s",
					((Contact) Catalog.getElement(this.authorId, 2)).getCaption(), caption);
			if (this.headerView != null) {
				this.headerView.setText(title);
			}
			if (this.subjectInput != null) {
				// Hiding the subject makes isSubjectVisible false, so submitPost sends an empty
				// subject and validate requires body text.
				this.subjectInput.setVisibility(8);
				break;
			}
			break;
		}
		}
	}

	/**
	 * Applies a newly loaded bitmap only when the container's tag equals the URL. It scales the
	 * bitmap as addAttachmentView does. ImageViews with a null tag, which is the thumbnail,
	 * receive the bitmap. Every ImageView is made visible, and other views, which is the spinner,
	 * are hidden.
	 */
	private void refreshThumb(final LinearLayout container, final String imgUrl) {
		if (container == null) {
			return;
		}
		if (imgUrl == null) {
			return;
		}
		final Object tag = container.getTag();
		if (tag == null) {
			return;
		}
		if (!(tag instanceof String)) {
			return;
		}
		final String strTag = (String) tag;
		if (!strTag.equals(imgUrl)) {
			return;
		}
		final Bitmap bitmap = ImageCache.getBitmap(null, imgUrl);
		if (bitmap == null) {
			return;
		}
		final int h = bitmap.getHeight();
		final int w = bitmap.getWidth();
		final int maxSize = Math.max(DrawableUtils.getScreenSize().width, DrawableUtils.getScreenSize().height);
		Bitmap dstBitmap = bitmap;
		if (Math.max(h, w) > maxSize) {
			final int newWidth = (w > h) ? maxSize : (w * maxSize / h);
			final int newHeight = (h > w) ? maxSize : (h * maxSize / w);
			dstBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		}
		final BitmapDrawable drawableBitmap = new BitmapDrawable(this.activity.getResources(), dstBitmap);
		for (int i = 0; i < container.getChildCount(); ++i) {
			final View view = container.getChildAt(i);
			if (view != null) {
				if (view instanceof ImageView) {
					final ImageView imageView = (ImageView) view;
					boolean needImage = false;
					if (view.getTag() == null) {
						needImage = true;
					}
					if (needImage) {
						imageView.setImageDrawable(drawableBitmap);
					}
					view.setVisibility(0);
				} else {
					view.setVisibility(8);
				}
			}
		}
	}

	/**
	 * Every container tagged with this URL is refreshed, so the same image attached twice updates
	 * in both places.
	 */
	private void refreshThumbs(final String imgUrl) {
		if (imgUrl == null) {
			return;
		}
		if (this.attachUrls == null) {
			return;
		}
		if (this.attachUrls.size() == 0) {
			return;
		}
		for (final Map.Entry<LinearLayout, String> entry : this.attachUrls.entrySet()) {
			if (entry != null) {
				if (entry.getKey() != null) {
					final LinearLayout ll = entry.getKey();
					if (ll != null) {
						final String llTag = (String) ll.getTag();
						if (llTag != null && llTag.equals(imgUrl)) {
							this.refreshThumb(ll, imgUrl);
						}
					}
				}
			}
		}
	}

	/**
	 * Removing the entry from both the map and the flow layout keeps it out of the next
	 * buildAttachmentBlock; any exception is only logged.
	 */
	private void removeAttachment(final LinearLayout view) {
		if (view == null) {
			return;
		}
		try {
			this.attachUrls.remove(view);
			if (this.attachFlow != null) {
				this.attachFlow.removeView(view);
			}
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	public void notifyDone() {
		if (listener != null) {
			listener.onComplete();
		}
	}

	/**
	 * Returns true only for a NetJob message that belongs to this composer's handler; every other
	 * message gets false.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Message code 86 carries an image URL as a String and triggers a thumbnail refresh.
		case 86: {
			final Object obj = msg.obj;
			if (obj != null && obj instanceof String) {
				this.refreshThumbs((String) obj);
				return false;
			}
			return false;
		}
		case 15: {
			final Object obj = msg.obj;
			if (obj instanceof NetJob) {
				final NetJob job = (NetJob) msg.obj;
				if (job.getHandler() != this.handler) {
					final Object obj2 = msg.obj;
					if (obj2 != null && obj2 instanceof String) {
						this.refreshThumbs((String) obj2);
					}
					return false;
				}
				// errorCode 0 means the job succeeded and notifyDone runs; any other code shows
				// the job's error text and re-enables the send button.
				if (job.errorCode == 0) {
					Toast.makeText(activity, "объявление отправлено", 0).show();
					notifyDone();
				} else {
					Toast.makeText(this.activity, "ошибка. " + job.getErrorText(), 0)
							.show();
					this.sendButton.setEnabled(true);
				}
				return true;
			}
			final Object obj2 = msg.obj;
			if (obj2 != null && obj2 instanceof String) {
				this.refreshThumbs((String) obj2);
				return false;
			}
			return false;
		}
		}
		return false;
	}

	/**
	 * Example: mode 2 with a topic captioned News gives "Ответ в \"News\""; an unknown mode
	 * contributes no leading word.
	 */
	public String getTitle() {
		final StringBuilder sb = new StringBuilder();
		switch (this.mode) {
		case 0: {
			sb.append("Новое");
			break;
		}
		case 1: {
			sb.append("Изменить");
			break;
		}
		case 2: {
			sb.append("Ответ");
			break;
		}
		}
		if (this.topic != null) {
			sb.append(String.format(" в \"%s\"", this.topic.getCaption()));
		}
		return sb.toString();
	}

	/**
	 * Must be called before the composer is used, because the other methods dereference these
	 * views. setupViews runs before applyMode because applyMode then disables or hides the fields
	 * that setupViews has just filled.
	 */
	public void bind(CheckBox subscribeCheckBox, TextView headerView, EditText subjectInput, EditText bodyInput,
			ScrollView scrollView, FlowLayout flowLayout, TextView sendButton) {
		this.subscribeBox = subscribeCheckBox;
		this.headerView = headerView;
		this.subjectInput = subjectInput;
		this.bodyInput = bodyInput;
		this.attachScroll = scrollView;
		this.attachFlow = flowLayout;
		this.sendButton = sendButton;
		setupViews();
		applyMode();
	}

	/**
	 * Receives onComplete from notifyDone after a send succeeds.
	 */
	public interface PostListener {
		void onComplete();
	}
}
