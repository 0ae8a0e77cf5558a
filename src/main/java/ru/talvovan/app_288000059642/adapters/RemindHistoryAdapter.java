/*
 * Shows a list of HistoryItem entries as rows with an icon, a time and a text. getCount and
 * getItem read the list passed to the constructor by reference, not the ArrayAdapter's own
 * storage. getView inflates a row once and keeps its views in a holder stored in the row's tag. On
 * every bind it picks the icon from the item's kind, dimmed flag and level.
 */
package ru.talvovan.app_288000059642.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.utils.AttentionPanel;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class RemindHistoryAdapter extends ArrayAdapter<Object>
{
    /**
     * Views of one history row, found once at inflation and kept in the row's tag.
     */
    public static final class HistoryViewHolder {
        ImageView actionImage;
        TextView actionTime;
        TextView actionText;
    }
    
    private List<HistoryItem> items;
    private final Activity activity;
    
    
    public RemindHistoryAdapter(Activity context, List<HistoryItem> _items)
    {
        super(context, R.layout.remind_atton_history_item_layout);
        activity = context;
        items = _items;
    }
    
    @Override
    public boolean areAllItemsEnabled()
    {
        // Tells the list that some rows may be disabled; whether a given row is enabled is left to
        // the inherited isEnabled.
        return false;
    }
    
    @Override
    public int getCount()
    {
        return items.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return items.get(position);        
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        HistoryViewHolder holder;
               
        HistoryItem historyItem = (HistoryItem) getItem(position);
        // A null entry leaves the recycled view as it came, without binding it.
        if (historyItem == null)
            return view;
        
        if (view == null) {
            view = BaseActivity.getInflater(activity).inflate(R.layout.remind_atton_history_item_layout, parent, false);
            holder = new HistoryViewHolder();
            holder.actionImage = (ImageView) view.findViewById(R.id.remAttonHistActionImg);
            holder.actionTime = (TextView) view.findViewById(R.id.remAttonHistActionTime);
            holder.actionText = (TextView) view.findViewById(R.id.remAttonHistActionText);            
            // The common layout gets the msg_bg_in nine-patch background only at inflation;
            // recycled rows keep it.
            NinePatchDrawable drawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.drawable.msg_bg_in);
            WebCompat.setBackgroundCompat((LinearLayout) view.findViewById(R.id.remAttonHistCommonLayoyut), drawable);
            view.setTag(holder);
        } else holder = (HistoryViewHolder) view.getTag();
        
        boolean grayIcons = historyItem.dimmed;
        
        int type = historyItem.kind;
        String iconName = "";
        // kind 1 is an attention mark, kind 0 an alarm
        switch(type) {
            // A dimmed item uses a gray drawable; otherwise kind 1 asks AttentionPanel for a
            // drawable by the item's level.
            case 1:
                if (grayIcons) 
                    iconName = "@drawable;vmg_atton_gray";
                else 
                    iconName = AttentionPanel.getAttentionDrawable(historyItem.level);                
                break;
            case 0:
                if (grayIcons)
                    iconName = "@drawable;vmg_alarm_gray";
                else
                    iconName = "@drawable;vmg_alarm";                
                break;
            // Any other kind keeps the empty name, which hides the icon below.
            default:
                break;
        }        
        
        if (iconName.length() > 0) {
            holder.actionImage.setVisibility(View.VISIBLE);
            Drawable drawable = DrawableUtils.getDrawable(iconName);
            // The icon is sized to three quarters of the standard icon width, with its height
            // scaled by the drawable's own shape: a standard width of 48 gives 36, and a drawable
            // 20 high and 40 wide gets height 36*20/40 = 18, truncated by integer division.
            int intrisicHeight = drawable.getIntrinsicHeight();
            int intrisicSign = drawable.getIntrinsicWidth();
            int drawSignWidth = (int) (DrawableUtils.getIconSize().width * 0.75f);
            int drawSignHeight = drawSignWidth * intrisicHeight / intrisicSign;
            TextStyleUtils.setImageSize(holder.actionImage, drawSignWidth, drawSignHeight);
            holder.actionImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.actionImage.setImageDrawable(drawable);
        }
        else
            holder.actionImage.setVisibility(View.GONE);
        
        // Typeface and size are set again on every bind, not only when the row is inflated.
        TextStyleUtils.applyTypefaceAndSize(holder.actionTime, activity);
        TextStyleUtils.applyTypefaceAndSize(holder.actionText, activity);
        
        holder.actionTime.setText(historyItem.time);
        holder.actionText.setText(historyItem.text);
        
        return view;
    }
}
