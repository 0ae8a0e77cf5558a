/*
 * Shows a list of strings as rows of one_reminder_value_item, both in the closed control (getView)
 * and in its dropdown (getDropDownView). Both routes go through bindValueView to fillValueView,
 * with a flag that tells them apart. The list is held directly, so getCount and getItem read it,
 * and a null list counts as empty. Padding depends on the route: the closed view and the last
 * dropdown row get 3dp above and below, while other dropdown rows get 3dp only above.
 */
package ru.talvovan.app_288000059642.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class ReminderValuesAdapter extends ArrayAdapter
{
	private final BaseActivity activity;

	private ArrayList<String> values;

	public ReminderValuesAdapter(final BaseActivity activity, final ArrayList<String> list)
	{
		super(activity, R.layout.one_reminder_value_item);
		this.activity = activity;
		this.values = list;
	}

	@Override
	public int getCount()
	{
		return this.values == null ? 0 : this.values.size();
	}

	public boolean isLastPosition(int position)
	{
		// With an empty list this compares against -1, so no position counts as last.
		return position == getCount() - 1;
	}

	@Override
	public Object getItem(int position)
	{
		return this.values == null ? null : this.values.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return bindValueView(position, convertView, parent, true);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return bindValueView(position, convertView, parent, false);
	}

	private View bindValueView(int position, View convertView, ViewGroup parent, boolean isView)
	{
		// A null item returns convertView unchanged, which may itself be null.
		final String s = (String)getItem(position);
		if (s != null)
		{
			convertView = fillValueView(this.activity, s, convertView, parent, isView, isLastPosition(position));
		}
		return convertView;
	}

	public static final class ViewHolder
	{
		TextView textView;

		LinearLayout layout;
	}

	public View fillValueView(BaseActivity ba, String value, View convertView, ViewGroup parent, boolean isView, boolean isLast)
	{
		View view = null;
		if (convertView == null)
		{
			view = BaseActivity.getInflater(ba).inflate(R.layout.one_reminder_value_item, parent, false);
		}
		else
		{
			view = convertView;
		}
		ViewHolder holder;
		if (convertView == null)
		{
			TextView textView = (TextView) view.findViewById(R.id.oneReminderValueText);
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.oneReminderValueLayout);
			holder = new ViewHolder();
			holder.textView = textView;
			holder.layout = layout;
			view.setTag(holder);
		}
		else
		{
			// The tag must be a ViewHolder set by this adapter; a view from any other adapter
			// fails this cast.
			holder = (ViewHolder) view.getTag();
		}

		if (view == null)
		{
			AppLogger.logError("getView", "!view null ReminderValuesAdapter.initView");
		}

		if ((value != null) && (holder.textView != null))
		{
			if (holder.layout != null)
			{
				// At density 2, 3dp is 6px: top padding is always 6px, and bottom padding is 6px
				// on the closed view and the last dropdown row, 0 otherwise.
				int px = TextStyleUtils.dpToPx((float)3, ba);
				int pd = isLast || isView ? px : 0;
				LinearLayout layout = holder.layout;
				layout.setPadding(layout.getPaddingLeft(), px, holder.layout.getPaddingRight(), pd);
			}

			TextStyleUtils.applyTypefaceAndSize(holder.textView, ba);
			holder.textView.setText(value);
		}
		return view;
	}
}
