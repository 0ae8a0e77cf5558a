/*
 * Binds NoteArchiveItem entries into list rows, caching view lookups in a NoteViewHolder stored as
 * the view's tag. Every bind resets the bubble background, fonts, date, name and text lines,
 * collapses the content area, and attaches the caller's drop-button listener. This full reset
 * means a recycled row never keeps the previous note's state.
 */
package ru.talvovan.app_288000059642.adapters;

import android.app.Activity;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class NoteArchiveAdapter extends ArrayAdapter{

	private List<NoteArchiveItem> notes;
	private final Activity activity;
	private View.OnClickListener clickListener;

	public NoteArchiveAdapter(Activity activity, List<NoteArchiveItem> items, View.OnClickListener dropBtnClick) {
		// Only the layout id goes to the base class; getCount and getItem are overridden to read
		// notes.
		super(activity, R.layout.note_archive_item_layout);

		this.activity = activity;
		this.clickListener = dropBtnClick;
		this.notes = items;
	}

	public static final class NoteViewHolder{
		TextView dateText;
		TextView captionText;
		TextView bodyText;
		ImageView dropButton;
		LinearLayout contentLayout;
		LinearLayout mainLayout;
	}

	/**
	 * A null or empty value shows the hint instead, for example "Имя: <не задано>"; a null field
	 * is skipped.
	 */
	private void bindField(TextView field, String caption, String value, String hint){
		if (field != null)
			field.setText(value == null || value.length() == 0 ? caption + ": " + hint : caption + ": " + value);
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		return notes.get(position);
	}

	@Override
	public boolean areAllItemsEnabled() 
	{
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		NoteViewHolder mclViewHolder;
		LayoutInflater inflater;
		NoteArchiveItem obj = (NoteArchiveItem) getItem(position);

		// A null entry gets convertView back unchanged.
		if (obj == null) {
			return convertView;
		}

		if (convertView == null){
			inflater = BaseActivity.getInflater(activity);

			convertView = inflater.inflate(R.layout.note_archive_item_layout, parent, false);

			TextView dateField = (TextView) convertView.findViewById(R.id.noteArchiveItemDate);
			TextView captionField = (TextView) convertView.findViewById(R.id.noteArchiveItemCaption);

			TextView textField = (TextView) convertView.findViewById(R.id.noteArchiveItemText);
			ImageView dropButton = (ImageView) convertView.findViewById(R.id.noteArchiveItemDropBtn);
			LinearLayout contentLayout = (LinearLayout) convertView.findViewById(R.id.noteArchiveItemContentLayout);
			LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.noteArchiveItemMainLayout);

			mclViewHolder = new NoteViewHolder();
			mclViewHolder.dateText = dateField;
			mclViewHolder.captionText = captionField;
			mclViewHolder.bodyText = textField;
			mclViewHolder.dropButton = dropButton;
			mclViewHolder.contentLayout = contentLayout;
			mclViewHolder.mainLayout = mainLayout;
			convertView.setTag(mclViewHolder);
		}
		else{
			mclViewHolder = (NoteViewHolder) convertView.getTag();
		}

		// The drawable is cast to NinePatchDrawable, so the resource must be a nine-patch or a
		// ClassCastException is thrown. It is fetched again on every bind.
		NinePatchDrawable drawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.drawable.msg_bg_in);

		WebCompat.setBackgroundCompat(mclViewHolder.mainLayout, drawable);

		TextStyleUtils.applyTypefaceAndSize(mclViewHolder.dateText, activity);
		TextStyleUtils.applyTypefaceAndSize(mclViewHolder.captionText, activity);
		TextStyleUtils.applyTypefaceAndSize(mclViewHolder.bodyText, activity);

		mclViewHolder.dateText.setText(obj.getDateText());

		mclViewHolder.dropButton.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));

		bindField(mclViewHolder.captionText, "Имя", obj.name ,"<не задано>");

		bindField(mclViewHolder.bodyText, "Текст", obj.text, "<не задан>");

		// The content area is collapsed on every bind, so a recycled row never shows the previous
		// note expanded.
		mclViewHolder.contentLayout.setVisibility(View.GONE);

		// The listener receives the drop button itself; no row tag is set here, so the listener
		// has to find its note some other way.
		if (clickListener != null)
			mclViewHolder.dropButton.setOnClickListener(clickListener);

		return convertView;
	}

}
