/*
 * Lists downloaded file entries, one row per FileEntry from the caller's list. getView inflates or
 * reuses a row, stores a WebdavResViewHolder in the row's tag and hands it to the static bindView,
 * which is public and can be called with any holder from createHolder. bindView gives folders a
 * tinted background and a folder icon, and gives files a suffix-based icon on a circular badge. It
 * wires the item and menu listeners with the entry as the view tag and shows a status icon for
 * entries taken from the database. It also hides or shows the separator line under a row depending
 * on the next entry.
 */
package ru.talvovan.app_288000059642.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.marks.DownloadedFilesPanel.FileEntry;
import ru.talvovan.app_288000059642.marks.NotificationsRepresentationController.CircleBadgeDrawable;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

/**
 * The superclass is given no list, so its own storage stays empty; count and items are served from
 * the items field instead.
 */
public class DownloadedFilesAdapter extends ArrayAdapter
{
    //адаптер для показывания списка файлов

    private View.OnClickListener clickListener;
    private View.OnClickListener menuClickListener;
    private final BaseActivity activity;
    /**
     * Held by reference, not copied; the caller's list is what getCount and getItem read on every
     * call.
     */
    private List<FileEntry> items;
    /**
     * When true, a second line with the entry's baseName is shown under the caption.
     */
    private boolean showSource;

    public DownloadedFilesAdapter(BaseActivity activity_, List<FileEntry> items_, View.OnClickListener clickListener_, View.OnClickListener menuClickListener_, boolean showSource_) {
        super( activity_, R.layout.one_webdav_res_row_layout );
        activity = activity_;
        items = items_;
        clickListener = clickListener_;
        menuClickListener = menuClickListener_;
        showSource = showSource_;
    }


    @Override
    public boolean areAllItemsEnabled() {
        // Tells the ListView that not every row is enabled, so it asks isEnabled per position
        // rather than assuming all are.
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem( int position ) {
        return items.get( position );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {

        // Delegates to the list's get, so an out-of-range position throws.
        FileEntry fe = (FileEntry)getItem( position );

        // A null entry returns convertView untouched, with no binding. When no view is being
        // recycled, an unbound row is inflated instead.
        if ( fe == null ) {
            if ( convertView == null ) {
                convertView =  BaseActivity.getInflater( activity ).inflate( R.layout.one_webdav_res_row_layout, parent, false );
                convertView.setTag( createHolder( convertView ) );
            }
            return convertView;
        }

        WebdavResViewHolder holder;

        if ( convertView == null ) {

            convertView =  BaseActivity.getInflater( activity ).inflate( R.layout.one_webdav_res_row_layout, parent, false );
            holder = createHolder( convertView );
            convertView.setTag( holder );
        }
        else {
            // Every row this adapter inflates gets a holder tag in one of the two branches, so
            // reused rows can be cast back.
            holder = (WebdavResViewHolder) convertView.getTag();
        }

        // The count and the whole list are passed so bindView can inspect the following entry when
        // deciding on the bottom line.
        bindView( activity, fe, holder, position, getCount(), items, clickListener, menuClickListener, showSource );

        return convertView;
    }

    /**
     * Any field is null when the inflated layout lacks the matching id, since findViewById returns
     * null.
     */
    public static final class WebdavResViewHolder {
        ImageView       icon;
        TextView        caption;
        TextView        source;
        LinearLayout    captionLayout;
        RelativeLayout  statusLayout;
        ImageView       statusImage;
        RelativeLayout  menuButtonLayout;
        ImageView       menuButton;
        LinearLayout    totalLayout;
        LinearLayout    contentLayout;
        RelativeLayout  imageLayout;
        LinearLayout    bottomLineLayout;
        ImageView       bottomLineTopColor;
        ImageView       bottomLineBottomColor;

    }


    /**
     * Folders get a fixed tint that is applied to both contentLayout and totalLayout; files are
     * transparent so the parent background shows through.
     */
    public static int folderColor( boolean isDir ){

        //получение цвета в зависимости от типа файла
        if ( isDir) {
            return Color.parseColor( "#E1E7F2" );
        }
        else {
            return Color.TRANSPARENT;
        }
    }

    public static WebdavResViewHolder createHolder( View convertView )
    {
        // Null in gives null out, and bindView then returns without doing anything.
        if ( convertView == null ) return null;

        WebdavResViewHolder holder = new WebdavResViewHolder();
        holder.icon = convertView.findViewById( R.id.oneWebdavResImageView );
        holder.caption = convertView.findViewById( R.id.oneWebdavResCaptionTextView );
        holder.source = convertView.findViewById( R.id.oneWebdavResSourceTextView );

        holder.captionLayout = convertView.findViewById( R.id.oneWebdavResCaptionLayout );

        holder.statusLayout = convertView.findViewById( R.id.oneWebdavResStatusLayout );
        holder.statusImage = convertView.findViewById( R.id.oneWebdavResStatusImg );

        holder.menuButtonLayout = convertView.findViewById( R.id.oneWebdavResMenuBtnLayout );
        holder.menuButton = convertView.findViewById( R.id.oneWebdavResMenuBtn );

        holder.totalLayout = convertView.findViewById( R.id.oneWebdavResTotalLayout );
        holder.contentLayout = convertView.findViewById( R.id.oneWebdavResContentLayout );
        holder.imageLayout = convertView.findViewById( R.id.oneWebdavResImageRelativeLay );

        holder.bottomLineLayout = convertView.findViewById( R.id.oneWebdavResBottomLineLayout );
        holder.bottomLineTopColor = convertView.findViewById( R.id.oneWebdavResBottomLineTopColor );
        holder.bottomLineBottomColor = convertView.findViewById( R.id.oneWebdavResBottomLineBottomColor );

        return holder;
    }


    /**
     * fe must not be null, because its fields are read without a check; views are bound in a fixed
     * order: background, icon, caption, source, menu, status and bottom line.
     */
    public static void bindView( Context context, FileEntry fe, WebdavResViewHolder holder, int position, int itemsCount, List<FileEntry> items, View.OnClickListener clickListener, View.OnClickListener menuClickListener, boolean showSource )
    {
        if ( holder == null ) return;

        // An entry with no File is treated as a plain file.
        boolean isFolder = fe.file != null && fe.file.isDirectory();

        int backColor = folderColor( isFolder );

        if (holder.contentLayout != null ) holder.contentLayout.setBackgroundColor( backColor );

        if ( holder.captionLayout != null )
        {
            holder.captionLayout.setTag( fe );
            holder.captionLayout.setOnClickListener( clickListener );
        }

        // The configured icon size is used for both width and height of file icons.
        int imageRes_idx = DrawableUtils.getInstance().iconSize;

        if ( holder.icon != null && holder.imageLayout != null ) {

            if (isFolder){

                // Folders clear the foreground icon and draw the folder image as the image
                // layout's background instead.
                String mainResId = "$user_image;@drawable;vmg_empty_scale=1.0f;vmg_mark_folder_simple";
                holder.icon.setImageDrawable( null );
                Drawable backgroundDrawable = DrawableUtils.getDrawable( mainResId );
                WebCompat.setBackgroundCompat( holder.imageLayout, backgroundDrawable );
            }
            else {

                // File icons are looked up by the entry's suffix through
                // WebdavResAdapter.getFileIconName and drawn centered at the configured size.
                String resId = String.format("$user_image;@drawable;vmg_empty_scale=1.5f;%s", WebdavResAdapter.getFileIconName(fe.suffix) );
                DrawableUtils.setViewSize( holder.icon,
                                     imageRes_idx, // ширина
                                     imageRes_idx ); // высота

                holder.icon.setScaleType( ImageView.ScaleType.CENTER );
                Drawable iconDrawable = DrawableUtils.getDrawable( resId );
                holder.icon.setImageDrawable( iconDrawable );
                holder.icon.setVisibility(View.VISIBLE);

                // Circular badge drawn behind the file icon.
                CircleBadgeDrawable circleBackgroundDrawable = new CircleBadgeDrawable( "#E2E6F1" );
                WebCompat.setBackgroundCompat( holder.imageLayout, circleBackgroundDrawable );
            }
        }

        if ( holder.caption != null )
        {
            TextStyleUtils.applyTypeface( holder.caption, context);
            TextStyleUtils.setViewTextSize( holder.caption, FontSettingsController.getContactsUserNameSize() );
            holder.caption.setTextColor( Color.parseColor("#000000") );
            // Bold is applied on top of the typeface chosen by applyTypeface, so the order of
            // these calls matters.
            holder.caption.setTypeface( holder.caption.getTypeface(), Typeface.BOLD );
            holder.caption.setSingleLine( true );

            holder.caption.setTag(fe);
            holder.caption.setOnClickListener(clickListener);

            // Files are truncated in the middle so both ends of the name stay visible; folders are
            // cut at the end.
            holder.caption.setEllipsize( isFolder ? TextUtils.TruncateAt.END : TextUtils.TruncateAt.MIDDLE );

            // The caption shows the suffix field, with an empty string when it is null.
            holder.caption.setText( StringUtils.orDefault( fe.suffix, "" ) );
        }

        if ( holder.source != null)
        {
            // When hidden, the source line skips all styling and keeps its previous text and
            // listener.
            holder.source.setVisibility( showSource ? View.VISIBLE : View.GONE );

            if ( showSource )
            {
                TextStyleUtils.applyTypeface( holder.source, context);
                // Half the caption size, so the source line reads as secondary text.
                TextStyleUtils.setViewTextSize( holder.source, FontSettingsController.getContactsUserNameSize() * 0.5f );
                holder.source.setTextColor( Color.parseColor("#000000") );
                holder.source.setTypeface( holder.source.getTypeface(), Typeface.ITALIC );

                holder.source.setSingleLine( true );

                holder.source.setText( fe.baseName );

                holder.source.setTag( fe );
                holder.source.setOnClickListener( clickListener );
            }
        }

        if ( holder.menuButton != null )
        {
            // Shown for every entry even when menuClickListener is null, in which case the button
            // has no click handler.
            Drawable menuDrawable = DrawableUtils.getDrawable( "@drawable;vmg_message_menu" );

            holder.menuButton.setImageDrawable( menuDrawable );
            holder.menuButton.setTag( fe );
            holder.menuButton.setOnClickListener( menuClickListener );
            holder.menuButton.setVisibility( View.VISIBLE );
        }

        // The surrounding layout is only made clickable when a menu listener exists, widening the
        // touch area around the button.
        if ( menuClickListener != null )
        {
            holder.menuButtonLayout.setTag( fe );
            holder.menuButtonLayout.setOnClickListener( menuClickListener );
        }

        boolean animation = false;

        if ( holder.statusLayout!= null && holder.statusImage != null)
        {
            // Status applies only to entries from the database: pending shows the preloader and
            // animates, available shows the yes icon, and anything else shows the no icon.
            boolean available = fe.fromDatabase;

            if ( available )
            {

                String imageResId = "";

                if ( fe.isPending() )
                {
                    imageResId = "@drawable;vmg_preloader";

                    animation = true;
                }
                else
                if ( fe.isAvailable() )
                {
                    imageResId = "@drawable;vmg_yes";
                }
                else
                {
                    imageResId = "@drawable;vmg_no";
                }

                Drawable statusDrawable = DrawableUtils.getDrawable( imageResId );
                // A new mutated instance keeps this row's drawable state from being shared with
                // other views that use the same resource.
                statusDrawable = statusDrawable.getConstantState().newDrawable().mutate();
                holder.statusImage.setImageDrawable( statusDrawable );
            }
            else
            {
                holder.statusImage.setImageDrawable( null );
            }

            // Called on every bind, with animation true only for a pending entry.
            IconAnimator.registerTarget( 444, holder.statusImage, animation, "", context );

            if ( !animation )
            {
                // Rotation is reset around the centre when not animating; before the first layout
                // width and height are 0, so the pivot falls at the top-left corner.
                holder.statusImage.setPivotX( holder.statusImage.getWidth() * 0.5f );
                holder.statusImage.setPivotY( holder.statusImage.getHeight() * 0.5f );
                holder.statusImage.setRotation( 0 );
            }

            // Entries not from the database hide the whole status area.
            holder.statusLayout.setVisibility( available ? View.VISIBLE : View.GONE );
        }

        if ( holder.totalLayout != null )
        {
            TextStyleUtils.applyTypeface( holder.totalLayout, context );
            holder.totalLayout.setBackgroundColor( backColor );
        }

        if ( holder.bottomLineLayout != null )
        {
            boolean showBottomLine = true;
            // The last row never shows a separator.
            if ( position == itemsCount - 1) showBottomLine = false;

            if ( isFolder && showBottomLine && position < itemsCount - 1 )
            {
                FileEntry nextEntry = (FileEntry) items.get( position + 1 );
                if ( nextEntry != null && nextEntry.file != null )
                {
                    // After a folder the line shows only if the next entry is also a folder; e.g.
                    // [dirA, dirB, file1, file2] gives a line under dirA and file1, none under
                    // dirB or file2.
                    showBottomLine = nextEntry.file.isDirectory();
                }
            }

            int bottomLineLeftSpace = TextStyleUtils.dpToPx( 5.0f, context );

            holder.bottomLineLayout.setPadding( bottomLineLeftSpace, 0, 0, 0 );

            // INVISIBLE rather than GONE keeps the line's space, so rows keep the same height
            // whether or not it shows.
            holder.bottomLineLayout.setVisibility( showBottomLine ? View.VISIBLE : View.INVISIBLE );

            if ( showBottomLine )
            {
                // Folders and files use different separator colours so the folder block stands
                // apart from the files that follow it.
                if ( holder.bottomLineTopColor != null )    holder.bottomLineTopColor.setBackgroundColor( Color.parseColor( isFolder ? "#F3F4F7" : "#DEE5EB" ) );
                if ( holder.bottomLineBottomColor != null ) holder.bottomLineBottomColor.setBackgroundColor( Color.parseColor( isFolder ? "#F3F4F7" : "#D3D7DD" ) );
            }
        }
    }

}
