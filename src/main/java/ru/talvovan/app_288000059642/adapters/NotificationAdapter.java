/*
 * Renders a list of notification items, each row showing the sender's avatar and bold short name,
 * the item's own content bound into the shared ViewHolder, and, for flagged items, a date header.
 * The width left for content is worked out per row from the public availableWidth, minus the
 * avatar width measured once and cached in photoWidth, and is passed with the holder to the item's
 * bind method. Avatar and name clicks go to the single listener supplied by the caller, which gets
 * the contact through the view's tag.
 */
package ru.talvovan.app_288000059642.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.OrgNameFormatter;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class NotificationAdapter extends ArrayAdapter {
	private final Activity activity;
	private List<NotificationItem> items;
	private View.OnClickListener clickListener;
	/**
	 * Pixel width of a row, set by the owner; getView subtracts the avatar and gaps from a local
	 * copy, so binding never changes this field.
	 */
	public int availableWidth = 0;
	/**
	 * -1 until the first row with an avatar view is measured; after that the same width is reused
	 * for every row.
	 */
	public int photoWidth = -1;

	public NotificationAdapter(Activity activity, List<NotificationItem> items, View.OnClickListener clickListener) {
		super(activity, R.layout.one_talvovan_notification_layout);
		this.activity = activity;
		this.items = items;
		this.photoWidth = -1;
		this.clickListener = clickListener;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	@Override
	public int getCount() {
		return items.size(); 
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		NotificationItem e = (NotificationItem) getItem(position);
		// A null item returns the recycled view unchanged.
		if (e == null) return convertView;
		ViewHolder holder;
		// Inflation and lookups happen only for a fresh row; any holder field may be null when the
		// layout lacks that id.
		if (convertView == null) {
			convertView = BaseActivity.getInflater(activity).inflate(R.layout.one_talvovan_notification_layout, parent, false);
			holder = new ViewHolder();
			holder.userPhoto = (ImageView) convertView.findViewById(R.id.talvovanNotificationUserPhoto);
			holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.talvovanNotificationContentLayout);			
			holder.dateLayout = (LinearLayout) convertView.findViewById(R.id.talvovanNotificationDateLayout);
			holder.dateText = (TextView) convertView.findViewById(R.id.talvovanNotificationDateText);
			holder.idText = (TextView) convertView.findViewById(R.id.talvovanNotificationIdText);

			holder.contentBox = (LinearLayout) convertView.findViewById(R.id.talvovanNotificationContent);
			holder.senderName = (TextView) convertView.findViewById(R.id.talvovanNotificationContentSenderName);
			holder.notificationText = (TextView) convertView.findViewById(R.id.talvovanNotificationContentNotificationText);

			holder.defBottomLayout = (LinearLayout) convertView.findViewById(R.id.talvovanNotificationContentDefBottomLayout);
			holder.defTimeText = (TextView) convertView.findViewById(R.id.talvovanNotificationContentDefTimeText);				

			holder.resultLayout = (LinearLayout) convertView.findViewById(R.id.talvovanNotificationContentNotificationResultLayout);
			holder.resultText = (TextView) convertView.findViewById(R.id.talvovanNotificationContentNotificationResultText);
			holder.resultChangeLink = (TextView) convertView.findViewById(R.id.talvovanNotificationContentNotificationResultChangeLink);
		
			holder.radioButtons = (RadioGroup) convertView.findViewById(R.id.talvovanNotificationContentRadioButtons);
			holder.radioOkButton = (Button) convertView.findViewById(R.id.talvovanNotificationContentRadioButtonsOkBtn);

			holder.buttonsLayout = (LinearLayout) convertView.findViewById(R.id.talvovanNotificationContentButtonsLayout);
			holder.buttonsTimeLayout = (LinearLayout) convertView.findViewById(R.id.talvovanNotificationContentButtonsTimeLayout);
			holder.buttonsTimeText = (TextView) convertView.findViewById(R.id.talvovanNotificationContentButtonsTimeText);
			holder.yesButton = (Button) convertView.findViewById(R.id.talvovanNotificationContentButtonYes);
			holder.noButton = (Button) convertView.findViewById(R.id.talvovanNotificationContentButtonNo);
			holder.ignoreButton = (Button) convertView.findViewById(R.id.talvovanNotificationContentButtonIgnore);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		int availableWidth = this.availableWidth;

		ImageView img = holder.userPhoto;
		if (img != null) {
			Drawable icon = null;
			Contact u = e.getObject();
			if (u != null) {
				icon = Element.getAvatarDrawable(u);
				img.setTag(u);
				img.setOnClickListener(clickListener);
			} else {
				// Clearing tag and listener matters for recycled rows, which would otherwise still
				// point at the previous row's contact.
				img.setTag(null);
				img.setOnClickListener(null);
			}
			// Falls back to a named drawable when there is no contact or it has no avatar.
			if (icon == null) icon = DrawableUtils.getDrawable("empty_source");
			img.setImageDrawable(icon);
			if (photoWidth < 0) {
				img.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				photoWidth = img.getMeasuredWidth();
			}
			// The avatar width plus four 5dp gaps is taken off the row width: with a 1080px row, a
			// 120px avatar and 5dp as 10px, 1080 minus 160 leaves 920px.
			availableWidth -= photoWidth + TextStyleUtils.dpToPx(5.0f, activity) * 4;
		}
		TextView textView = holder.senderName;
		if (textView != null) {
			Contact u = e.getObject();
			if (u != null) {
				// The helper's typeface is applied first and then reapplied in bold, so the name
				// is bold on top of whatever typeface the helper sets.
				TextStyleUtils.applyTypeface(textView, null);
				Typeface tf = holder.senderName.getTypeface();
				holder.senderName.setTypeface(tf, Typeface.BOLD);
				TextStyleUtils.setViewTextSize(textView, FontSettingsController.getMessagesTextSize());
				textView.setTextColor(Color.parseColor("#000000"));
				textView.setText(OrgNameFormatter.getShortName(u));
				textView.setTag(u);
				textView.setOnClickListener(clickListener);
			} else {
				textView.setTag(null);
				textView.setOnClickListener(null);
			}
			// The name line is hidden entirely when there is no contact.
			textView.setVisibility(u != null ? View.VISIBLE : View.GONE);
		}
		LinearLayout cl = holder.contentLayout;
		if (cl != null) {
			int paddingTop = 5;
			// Flagged items show a date header instead, so their content loses the 5dp top gap.
			if (e.flagged)
				paddingTop = 0;
			int paddingLeft = TextStyleUtils.dpToPx(0f, activity), paddingRight = TextStyleUtils.dpToPx(5, activity), paddingBottom = TextStyleUtils.dpToPx(0f, activity);
			paddingTop = TextStyleUtils.dpToPx(paddingTop, activity);
			// The item fills the holder's content views itself, given the width left after 0dp
			// left and 5dp right padding, so 920px becomes 910px when 5dp is 10px.
			e.bind(activity, holder, availableWidth - paddingLeft - paddingRight);
			cl.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			cl.setBackgroundColor(Color.TRANSPARENT);
		}
		if (e.flagged) {
			TextStyleUtils.applyTypeface(holder.dateText, activity);
			float fontSize = FontSettingsController.getMessagesTextSize();
			TextStyleUtils.setViewTextSize(holder.dateText, fontSize);
			holder.dateText.setText(StringUtils.formatDate(e.time, true));
			TextStyleUtils.setDefaultPadding(holder.dateText, activity);
		}
		// Set on every bind, so a recycled row from a flagged item does not keep a stale header.
		holder.dateLayout.setVisibility(e.flagged ? View.VISIBLE : View.GONE);
		if (holder.idText != null) {
			holder.idText.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Child views found once per inflated row; getView itself touches only some of them and leaves
	 * the rest to the item's bind method.
	 */
	public final static class ViewHolder {
		ImageView userPhoto;
		LinearLayout contentLayout;
		LinearLayout dateLayout;
			TextView dateText;
			TextView idText;
		LinearLayout contentBox;
			TextView senderName;
			TextView notificationText;
		LinearLayout defBottomLayout;
			TextView defTimeText;
		LinearLayout resultLayout;
			TextView resultText;
			TextView resultChangeLink;
		RadioGroup radioButtons;
			Button radioOkButton;
		LinearLayout buttonsLayout;
		LinearLayout buttonsTimeLayout;
			TextView buttonsTimeText;
			Button yesButton;
			Button noButton;
			Button ignoreButton;
	}
}
