/*
 * Lists EntryInfo entries as rows with an icon, a bold name, an optional date and size line, a
 * menu button and a divider line. getView inflates or reuses a row, builds a ViewHolder with
 * createViewHolder and hands it to the static bindView, which can be called the same way for
 * holders made outside this adapter. bindView treats rows where isHiddenOrReadOnly is true as
 * folders and rows where isReadOnly is true as the go-up folder; these flags choose the icon, the
 * colors, the menu button and whether the divider is drawn. Two listeners are used:
 * itemClickListener gets the entry when a row area is tapped, and clickListener is attached to the
 * menu views, which carry the entry in their tag.
 */
package ru.talvovan.app_288000059642.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.marks.NotificationsRepresentationController;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

/**
 * Row adapter for EntryInfo items. It reads from its own items list, not from ArrayAdapter
 * storage, so getCount and getItem are overridden and the super constructor gets no data.
 */
@SuppressWarnings("unused")
public class WebdavResAdapter extends ArrayAdapter
{

    private final BaseActivity context;
    private List<EntryInfo> items;
    /**
     * Attached to the menu button and its layout; it finds the entry through the clicked view's
     * tag.
     */
    private View.OnClickListener clickListener;
    private ItemClickListener itemClickListener;
    /**
     * Passed to bindView; the date and size line is shown only while this is true.
     */
    private boolean selectionMode;

    public interface ItemClickListener
    {
        void onItemClick(EntryInfo ei);
    }

    /**
     * Both listeners may be null: a null itemClickListener makes row taps do nothing, and a null
     * clickListener leaves the menu layout without a listener.
     */
    public WebdavResAdapter(BaseActivity context, List<EntryInfo> items, ItemClickListener itemClickListener, View.OnClickListener clickListener, boolean selectionMode)
    {
        super(context, R.layout.one_webdav_res_row_layout);
        this.context = context;
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.clickListener = clickListener;
        this.selectionMode = selectionMode;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }


    public void setSelectionMode(boolean selectionMode)
    {
        // The list is redrawn only when the mode changes, since bindView reads it for every row.
        if (selectionMode != this.selectionMode)
        {
            this.selectionMode = selectionMode;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int i)
    {
        return items.get(i);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        EntryInfo item = (EntryInfo) getItem(position);
        if (item == null)
            return convertView;

        View rowView = convertView;

        if (rowView == null)
        {
            // Inflated against the parent without attaching, so the row gets layout params from
            // the list.
            rowView = BaseActivity.getInflater(context).inflate(R.layout.one_webdav_res_row_layout, parent, false);
            ViewHolder holder = createViewHolder(rowView);
            rowView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        // The whole list and the count are passed so bindView can look at the next entry when it
        // decides on the divider.
        bindView(context, item, holder, position, getCount(), items, itemClickListener, clickListener, selectionMode);

        return rowView;
    }

    public static final class ViewHolder
    {
        LinearLayout totalLayout;
        ImageView imageView;
        ImageView menuBtn;
        RelativeLayout menuBtnLayout;
        TextView captionText;
        LinearLayout contentLayout;
        RelativeLayout imageLayout;
        ImageView bottomLineTopColor;
        ImageView bottomLineBottomColor;
        LinearLayout bottomLineLayout;
        LinearLayout dateSizeLayout;
        TextView dateText;
        TextView sizeText;
    }

    /**
     * Picks an icon tag from the text after the last dot, lowercased. Examples: "Report.DOCX"
     * gives "vmg_public_file_word", "a.png" gives "vmg_file_icon_png", and "notes", "archive." or
     * an unknown extension give "vmg_notes_file". The dot is searched in the whole path, so
     * "dir.v1/file" gives the extension "v1/file" and falls back to the default tag.
     */
    public static String getFileIconName(String path)
    {
        if (path == null || path.length() == 0)
            return "vmg_notes_file";

        int ind = path.lastIndexOf(".");
        if (ind < 0 || ind == path.length()-1)
            return "vmg_notes_file";

        String ext = path.substring(ind+1);
        ext = ext.toLowerCase();
        if (ext.length() == 0)
            return "vmg_notes_file";

        // Default for extensions not listed below.
        String tag = "vmg_notes_file";

        switch (ext)
        {
            case "doc":
            case "docx":
            case "docm":
            case "dotm":
            case "dotx":
            case "dot":
                tag = "vmg_public_file_word";
                break;
            case "xls":
            case "xlsx":
            case "xlsm":
            case "xlsb":
            case "xltm":
            case "xltx":
            case "xlt":
            case "xlam":
            case "xlw":
            case "xlr":
                tag = "vmg_public_file_excel";
                break;
            case "ppt":
            case "pptx":
            case "ppsx":
            case "ppsm":
            case "potx":
            case "potm":
            case "ppam":
            case "pptm":
            case "pot":
            case "pps":
            case "ppa":
                tag = "vmg_public_file_powerpoint";
                break;
            case "7z":
            case "torrent":
            case "ai":
            case "hd":
            case "aac":
            case "ac3":
            case "aiff":
            case "apk":
            case "avi":
            case "bmp":
            case "caf":
            case "cdr":
            case "css":
            case "divx":
            case "eps":
            case "exe":
            case "fla":
            case "flv":
            case "fon":
            case "gif":
            case "html":
            case "jar":
            case "jpg":
            case "jpeg":
            case "mid":
            case "midi":
            case "mkv":
            case "mp3":
            case "mp4":
            case "mpeg":
            case "mov":
            case "otf":
            case "pdf":
            case "png":
            case "psd":
            case "rar":
            case "raw":
            case "rmvb":
            case "rtf":
            case "spx":
            case "svg":
            case "tif":
            case "tiff":
            case "ttf":
            case "txt":
            case "wav":
            case "wma":
            case "wmf":
            case "wmv":
            case "xml":
            case "zip":
                // Every extension in this group maps to a tag built from its own name, e.g. "mp3"
                // gives "vmg_file_icon_mp3".
                tag = String.format("vmg_file_icon_%s", ext);
                break;
        }

        return tag;
    }

    /**
     * Fills one row's views from item in a fixed order: background, icon, date and size, caption,
     * menu, whole-row layout, divider. Most parts are skipped when their view is null, so layouts
     * without some ids still bind, but menuBtnLayout is always used.
     */
    public static void bindView(final Context context, final EntryInfo item, ViewHolder holder, int position, int itemCount, List<EntryInfo> items, final ItemClickListener itemClickListener, View.OnClickListener clickListener, boolean selectionMode)
    {
        if (holder == null)
            return;

        final EntryInfo ei = item;

        // One listener for the row areas (content, date and size, caption, whole row); each tap
        // passes this row's entry to itemClickListener.
        final View.OnClickListener cl = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(ei);
            }
        };


        // Computed once and applied to both the content layout and the whole-row layout so they
        // match.
        int contentLayoutColor = getRowBackgroundColor(item);

        if (holder.contentLayout != null)
        {
            LinearLayout ll = holder.contentLayout;
            ll.setOnClickListener(cl);
            ll.setBackgroundColor(contentLayoutColor);
        }

        boolean itemIsDir = item.isHiddenOrReadOnly();
        boolean itemIsGoUpDir = item.isReadOnly();

        if (holder.imageView != null && holder.imageLayout != null)
        {
            int imgLayEdge = DrawableUtils.getInstance().iconSize;

            LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) (holder.imageLayout.getLayoutParams());

            // Margins and padding are cleared first because reused rows keep the params set for
            // their previous entry.
            rlp.leftMargin = 0;
            rlp.rightMargin = 0;
            holder.imageLayout.setPadding(0, 0, 0, 0);

            // Folder rows draw the folder picture as the layout background and hide the image
            // view; file rows draw the file icon in the image view over a circular badge.
            if (itemIsDir)
            {
                String backgTag = "$user_image;@drawable;vmg_empty_scale=1.3f;";
                if (itemIsGoUpDir)
                    backgTag += "vmg_public_files_folder_up";
                else
                    backgTag += "vmg_public_files_folder";
                holder.imageView.setImageDrawable(null);
                holder.imageView.setVisibility(View.GONE);

                WebCompat.setBackgroundCompat(holder.imageLayout, DrawableUtils.getDrawable(backgTag));

                // Отожмем на сколько надо паддинг и выставим новый...
                holder.imageLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // The layout's own width is measured without limits and the difference from the
                // icon size is split between the margins. Example: iconSize 48 and a measured 40
                // give delta 8, margins 4 and 4; a measured 53 gives delta -5, left 2, right 3.
                int delta = imgLayEdge - holder.imageLayout.getMeasuredWidth();
                int left = Math.abs(delta/2);
                int right = Math.abs(delta) - left;
                rlp.leftMargin = left;
                rlp.rightMargin = right;

            }
            else
            {
                String fgTag = String.format("$user_image;@drawable;vmg_empty_scale=1.5f;%s", getFileIconName(item.name));

                // A fixed square of iconSize with a centered image keeps file icons the same size
                // as the folder pictures.
                DrawableUtils.setViewSize(holder.imageView, imgLayEdge, imgLayEdge);
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER);

                holder.imageView.setImageDrawable(DrawableUtils.getDrawable(fgTag));
                holder.imageView.setVisibility(View.VISIBLE);

                NotificationsRepresentationController.CircleBadgeDrawable background = new NotificationsRepresentationController.CircleBadgeDrawable("#E2E6F1");
                WebCompat.setBackgroundCompat(holder.imageLayout, background);

            }

            // Written back on every bind, since the margins were changed on the params object.
            holder.imageLayout.setLayoutParams(rlp);
        }

        boolean dateSizeVisible = false;
        if (holder.dateSizeLayout != null)
        {
            dateSizeVisible = true;
            // Shown only in selection mode, for non-folder rows, and when both text views exist.
            if (!selectionMode || item.isHiddenOrReadOnly() || holder.dateText == null || holder.sizeText == null)
                dateSizeVisible = false;

            if (dateSizeVisible)
            {
                float msgDateSize = FontSettingsController.getMessagesDateSize();
                TextStyleUtils.applyTypeface(holder.dateText, context);
                TextStyleUtils.setViewTextSize(holder.dateText, msgDateSize);

                holder.dateText.setSingleLine(true);
                holder.dateText.setText(StringUtils.formatDate(item.lastModified));

                TextStyleUtils.applyTypeface(holder.sizeText, context);
                TextStyleUtils.setViewTextSize(holder.sizeText, msgDateSize);

                holder.sizeText.setSingleLine(true);
                holder.sizeText.setText(item.sizeLabel);
            }

            LinearLayout dateSL = holder.dateSizeLayout;
            holder.dateSizeLayout.setVisibility(dateSizeVisible ? View.VISIBLE : View.GONE);
            // The entry is kept in the tag so code holding only the view can find its entry.
            dateSL.setTag(ei);
            dateSL.setOnClickListener(cl);
        }


        if (holder.captionText != null)
        {
            TextView tv = holder.captionText;
            TextStyleUtils.applyTypeface(tv, context);
            TextStyleUtils.setViewTextSize(tv, FontSettingsController.getContactsUserNameSize());

            // The go-up row gets white text, which stands out against the primary-color background
            // chosen in getRowBackgroundColor.
            int color = itemIsGoUpDir ? Color.parseColor("#FFFFFF") : Color.parseColor("#000000");
            tv.setTextColor(color);

            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            tv.setSingleLine(true);
            // Folder names are cut at the end; file names are cut in the middle so the end of the
            // name, where the extension is, stays visible.
            tv.setEllipsize(itemIsDir ? TextUtils.TruncateAt.END : TextUtils.TruncateAt.MIDDLE);

            tv.setText(StringUtils.getFileName(item.name, ""));

            tv.setTag(ei);
            tv.setOnClickListener(cl);
        }

        // The go-up row never gets the menu icon or its tag.
        if (holder.menuBtn != null && !itemIsGoUpDir)
        {
            ImageView iv = holder.menuBtn;
            iv.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_message_menu"));
            iv.setTag(ei);
            iv.setOnClickListener(clickListener);
        }

        if (clickListener != null)
        {
            RelativeLayout rl = holder.menuBtnLayout;
            rl.setTag(ei);
            rl.setOnClickListener(clickListener);
        }

        // INVISIBLE rather than GONE keeps the space of the menu on the go-up row so its caption
        // lines up with other rows.
        holder.menuBtnLayout.setVisibility(itemIsGoUpDir ? View.INVISIBLE : View.VISIBLE);

        if (holder.totalLayout != null)
        {
            LinearLayout totalLl = holder.totalLayout;
            TextStyleUtils.applyTypeface(totalLl, context);
            totalLl.setOnClickListener(cl);
            totalLl.setBackgroundColor(contentLayoutColor);
        }

        if (holder.bottomLineLayout != null)
        {
            // No divider under the go-up row or under the last row. A folder row keeps its divider
            // only when the next row is also a folder, so there is none between the last folder
            // and the first file.
            boolean needShowBottomLine = (!itemIsGoUpDir && position != itemCount-1);

            if (itemIsDir && needShowBottomLine && position < itemCount - 1)
            {
                EntryInfo nextItem = items.get(position + 1);
                if (nextItem != null)
                    needShowBottomLine = nextItem.isHiddenOrReadOnly();
            }

            int padding = TextStyleUtils.dpToPx(5.0f, context);
            holder.bottomLineLayout.setPadding(padding, 0, 0, 0);
            // INVISIBLE keeps the divider's height, so rows stay the same height with or without
            // it.
            holder.bottomLineLayout.setVisibility(needShowBottomLine ? View.VISIBLE : View.INVISIBLE);

            if (needShowBottomLine)
            {
                // Folder rows use one lighter color for both lines; file rows use two different
                // shades.
                if (holder.bottomLineTopColor != null)
                    holder.bottomLineTopColor.setBackgroundColor(Color.parseColor(itemIsDir ? "#F3F4F7" : "#DEE5EB"));

                if (holder.bottomLineBottomColor != null)
                    holder.bottomLineBottomColor.setBackgroundColor(Color.parseColor(itemIsDir ? "#F3F4F7" : "#D3D7DD"));
            }
        }
    }

    /**
     * Looks up every row view by id; an id missing from the layout leaves its field null. A null
     * view gives a null holder, which bindView ignores.
     */
    public static ViewHolder createViewHolder(View v)
    {
        if (v == null)
            return null;

        ViewHolder holder = new ViewHolder();
        holder.imageView = (ImageView) v.findViewById(R.id.oneWebdavResImageView);
        holder.captionText = (TextView) v.findViewById(R.id.oneWebdavResCaptionTextView);
        holder.menuBtnLayout = (RelativeLayout) v.findViewById(R.id.oneWebdavResMenuBtnLayout);
        holder.menuBtn = (ImageView) v.findViewById(R.id.oneWebdavResMenuBtn);
        holder.totalLayout = (LinearLayout) v.findViewById(R.id.oneWebdavResTotalLayout);
        holder.contentLayout = (LinearLayout) v.findViewById(R.id.oneWebdavResContentLayout);
        holder.imageLayout = (RelativeLayout) v.findViewById(R.id.oneWebdavResImageRelativeLay);
        holder.bottomLineLayout = (LinearLayout) v.findViewById(R.id.oneWebdavResBottomLineLayout);
        holder.bottomLineTopColor = (ImageView) v.findViewById(R.id.oneWebdavResBottomLineTopColor);
        holder.bottomLineBottomColor = (ImageView) v.findViewById(R.id.oneWebdavResBottomLineBottomColor);

        holder.dateSizeLayout = (LinearLayout) v.findViewById(R.id.oneWebdavResDateSizeLayout);
        holder.dateText = (TextView) v.findViewById(R.id.oneWebdavResDateTextView);
        holder.sizeText = (TextView) v.findViewById(R.id.oneWebdavResSizeTextView);

        return holder;
    }

    /**
     * Null gives transparent. The go-up row gets the app's primary color, other folder rows a
     * light blue-grey, and file rows stay transparent.
     */
    public static int getRowBackgroundColor(EntryInfo item)
    {
        if (item == null)
            return Color.TRANSPARENT;

        return item.isHiddenOrReadOnly() ? (item.isReadOnly() ? DrawableUtils.getColor(ApplicationCustom.getAppContext(), R.color.colorPrimary) : Color.parseColor("#E1E7F2")) : Color.TRANSPARENT;
    }

}
