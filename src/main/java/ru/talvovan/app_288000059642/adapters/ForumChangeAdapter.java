/*
 * Shows the edit history of one forum message as list rows, one ForumMsgItem per row. getView
 * reuses row views through ViewHolder, then fills a red caption from buildCaption, a "Тема:"
 * subject line and a body text formatted against the selectedItems state inherited from
 * SelectionAdapter. The showLastDivider flag is read only while a row is bound, so it affects rows
 * drawn after it is set.
 */
package ru.talvovan.app_288000059642.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class ForumChangeAdapter extends SelectionAdapter
{
	static final class ViewHolder
	{
        LinearLayout layout;
		TextView captionText;
		TextView subjectText;
		TextView messageText;
	}

    /**
     * When true, the last row shows the current-message caption layout.
     */
    public boolean showLastDivider = false;

	/**
	 * Held by reference, so getCount and getItem follow any later change to the caller's list.
	 */
	private List<ForumMsgItem> changes;
	private final Activity context;
	
	
	public ForumChangeAdapter(Activity context, List<ForumMsgItem> changeList)
	{
        super(context, R.layout.one_forum_msg_change_history_layout);
		this.context = context;
		this.changes = changeList;
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}
	
	@Override
	public int getCount()
	{
		return changes.size();
	}
	
	@Override
	public Object getItem(int i)
	{
		return changes.get(i);
	}

    /**
     * The row's number in the history and the version's author (the user the item names; the
     * item's elementId is its forum). The author is looked up only for a positive id; for such
     * an id the lookup must resolve, because its caption is read directly.
     */
    private String buildCaption(ForumMsgItem item, int index)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(StringUtils.formatMessageCaption(index));
        // The author id is taken from userId; zero or a negative id skips the lookup, and the
        // caption is then the formatted row number alone.
        int elementId = item.userId;
        if (elementId > 0)
        {
            Element e = (Contact) Catalog.getElement(elementId, 2);
            sb.append(" ");
            sb.append(e.getTitle());
        }
        return sb.toString();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        ForumMsgItem item = (ForumMsgItem) getItem(position);

        if (item == null)
            return convertView;

        // Example: with five rows and the flag on, only position 4 shows the caption layout; every
        // other row hides it with GONE, so it takes no space.
        boolean isLast = (showLastDivider && position == getCount() - 1);

        View rowView = convertView;
        ViewHolder holder;

        if (rowView == null)
        {
            rowView = BaseActivity.getInflater(context).inflate(R.layout.one_forum_msg_change_history_layout, null, true);

            LinearLayout layout = (LinearLayout) rowView.findViewById(R.id.oneForumMsgChangeCurrMsgCaption);

            TextView captionText = (TextView) rowView.findViewById(R.id.oneForumMsgChangeCaption);
            TextView subjectText = (TextView) rowView.findViewById(R.id.oneForumMsgChangeSubject);
            TextView messageText = (TextView) rowView.findViewById(R.id.oneForumMsgChangeText);

            holder = new ViewHolder();
            holder.layout = layout;
            holder.captionText = captionText;
            holder.subjectText = subjectText;
            holder.messageText = messageText;

            rowView.setTag(holder);
        }

        // Read back after the branch so new and reused rows are filled the same way; a reused row
        // still carries the visibility and text of its previous item until they are set below.
        holder = (ViewHolder) rowView.getTag();

        LinearLayout layout = holder.layout;
        layout.setVisibility(isLast ? View.VISIBLE : View.GONE);

        TextStyleUtils.applyTypefaceAndSize(holder.captionText, context);
        holder.captionText.setTextColor(Color.parseColor("#FF0000"));
        holder.captionText.setText(buildCaption(item, position));

        // Example: an empty subject gives "Тема:", a subject "Отчёт" gives "Тема: Отчёт".
        String prefix = "Тема:";
        if (item.subject.length() > 0)
            prefix = prefix + " " + item.subject;

        TextView tev = holder.subjectText;
        TextStyleUtils.applyTypefaceAndSize(tev, context);
        TextStyleUtils.applyTypefaceAndSize(holder.messageText, context);

        tev.setText(prefix);
        TextView tevMsg = holder.messageText;

        // The body is formatted using the view's current text size, so the typeface and size must
        // be applied first, as the line above does.
        tevMsg.setText(StringUtils.formatMessageText(item.bodyText, tevMsg.getTextSize(), selectedItems, 0, null));

        return rowView;
	}
		
}
