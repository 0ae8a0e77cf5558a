/*
 * Shows each drawable resource name as an image with the name as its caption. Each image is sized
 * at scalePercent of its intrinsic size. adjustScale changes the shared percentage and rebinds
 * every visible row.
 */
package ru.talvovan.app_288000059642.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DrawableUtils;

public class DemoImageAdapter extends BaseAdapter {
	Context context;

	private List<String> items = new ArrayList<String>();

	public float scalePercent = 100;


	public DemoImageAdapter(Context context, List<String> items) {
		this.context = context;
		// The names are copied into this adapter's own list, so later changes to the caller's list
		// do not affect it.
		this.items.addAll(items);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public String getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Changes that would bring the scale to zero or below are ignored: at 100, an add of -100 is
	 * dropped, while -90 leaves 10.
	 */
	public void adjustScale(float add) {
		if (scalePercent + add > 0) {
			scalePercent += add;
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view == null){
			LayoutInflater inflater = BaseActivity.getInflater(context);
			view = inflater.inflate(R.layout.vmg_demo_layout, null);
		}
		if(view == null)
			AppLogger.logError("getView", "!view null VMGDemoAdapter");
		String item = items.get(position);
		ImageView imageView = (ImageView)view.findViewById(R.id.vmgImageView);
		// The string is resolved as a drawable name in the app's own package.
		int imageResource = context.getResources().getIdentifier(item, "drawable", context.getPackageName());
		Drawable image = DrawableUtils.getDrawable(context, imageResource);
		if(image != null) {
			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			// The size is the intrinsic size times percent / 100, truncated to an int; a 48 px
			// image at 150 becomes 72 px.
			params.width = (int)(image.getIntrinsicWidth() * scalePercent /100);
			params.height = (int)(image.getIntrinsicHeight() * scalePercent /100);
			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageDrawable(image);
		} else {
			// Clearing the drawable keeps a recycled view from showing the previous item's image.
			imageView.setImageDrawable(null);
		}
		TextView tv = (TextView)view.findViewById(R.id.vmgImageFileName);
		if(tv != null)
			tv.setText(item);
		return view;
	}
}
