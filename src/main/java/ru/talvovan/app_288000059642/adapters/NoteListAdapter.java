/*
 * Binds NoteItem rows: a color image built from the item's image tags, the note name, and an alarm
 * icon whose animation is handled by IconAnimator. Row views are reused through ViewHolder, so on
 * every bind the icon view is registered again, as an active target when the note has alarms or as
 * an inactive one otherwise, and the count that registerTarget returns decides what is drawn and
 * reset. getCount and getItem read the notes list directly rather than ArrayAdapter storage.
 */
package ru.talvovan.app_288000059642.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

@SuppressWarnings("unused")
public class NoteListAdapter extends ArrayAdapter
{
	static final class ViewHolder
	{
		TextView nameText;
		ImageView animationImage;
		ImageView colorImage;
	}
	
	private final BaseActivity context;
	/**
	 * Held by reference; the adapter sees later changes to the caller's list.
	 */
	private List<NoteItem> notes;
	
	
	public NoteListAdapter(BaseActivity context, List<NoteItem> notesList)
	{
		super(context, R.layout.one_note_layout);
		this.context = context;
		this.notes = notesList;
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}
	
	@Override
	public int getCount()
	{
		return notes.size();
	}
	
	@Override
	public Object getItem(int i)
	{
		return notes.get(i);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		NoteItem item = (NoteItem)getItem(position);
		
		if (item == null)
			return convertView;
		
		View rowView = convertView;
		ViewHolder holder;
		
		if (rowView == null)
		{
			rowView = BaseActivity.getInflater(context).inflate(R.layout.one_note_layout, null, true);
			TextView name = (TextView) rowView.findViewById(R.id.noteNameText);
			ImageView imageColor = (ImageView)rowView.findViewById(R.id.noteColorImage);
			ImageView animationAlarmImage = (ImageView)rowView.findViewById(R.id.noteAnimationImage);
			holder = new ViewHolder();
			holder.colorImage = imageColor;
			holder.nameText = name;
			holder.animationImage = animationAlarmImage;
			rowView.setTag(holder);
		}
		
		holder = (ViewHolder)rowView.getTag();
		// Set on every bind because a reused row still shows the previous note's image.
		holder.colorImage.setImageDrawable(DrawableUtils.getDrawable(item.imageTags()));
		
		TextView tevMsg = holder.nameText;

		TextStyleUtils.applyTypefaceAndSize(tevMsg, context);
		tevMsg.setText(item.noteName);
		
		// A layout without the animation image leaves this field null, and the whole alarm part is
		// then skipped.
		if (holder.animationImage != null)
		{
            boolean hasNoteAlarm = item != null && item.note != null && item.note.getAlarmCount(7) > 0;
            if (hasNoteAlarm)
            {
                // A negative count leaves the icon untouched, so it keeps whatever visibility the
                // reused row had.
                final int alarmsAnimationRefCount = IconAnimator.registerTarget(111, holder.animationImage, true, "noteInList", context);

                if (alarmsAnimationRefCount >= 0)
                {
                    // Only a positive count swaps in the "mark_alarm" drawable; at zero the view
                    // keeps its current drawable.
                    if (alarmsAnimationRefCount > 0)
                        holder.animationImage.setImageDrawable(DrawableUtils.getDrawable("mark_alarm"));

                    BaseActivity.prepareAnimatedIcon(holder.animationImage);
                    holder.animationImage.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // The view is registered as inactive so it stops being an active animation target
                // after the row is reused for a note without alarms.
                int refCountForProjectItem = IconAnimator.registerTarget(111, holder.animationImage, false, "noteInList", context);
                // At a count of zero the pivot and rotation go back to 0, so the icon is not left
                // rotated when the view is shown again.
                if (refCountForProjectItem == 0)
                {
                    holder.animationImage.setPivotX(0.0f);
                    holder.animationImage.setPivotY(0.0f);
                    holder.animationImage.setRotation(0.0f);
                }

                holder.animationImage.setVisibility(View.GONE);
            }
		}
		
		return rowView;
	}
	
}
