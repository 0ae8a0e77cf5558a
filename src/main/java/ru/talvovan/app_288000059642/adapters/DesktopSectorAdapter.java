/*
 * Feeds a RecyclerView, typically a ViewPager2, with desktop sectors, each page being a fixed grid
 * of 4 rows by 4 note cells. onCreateViewHolder builds the grid once per holder and records the
 * rows and the 16 cells in flat lists in row-major order. onBindViewHolder walks cells in that
 * same order to fill them from the sector's slots, then gives every row the height of the tallest
 * one. A tap resolves the note id stored in the caption through SectorNoteProvider and hands it to
 * NoteSelectListener. A long press parses the string tag written during binding and hands it to
 * SectorNoteClickListener.
 */
package ru.talvovan.app_288000059642.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.NotesView.NoteSelectListener;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class DesktopSectorAdapter extends RecyclerView.Adapter
{
    /**
     * Adapter-owned list that item count and positions index into; the constructor and refresh
     * copy references into it, so edits to the caller's list only show up after refresh.
     */
    List<NoteGridBuilder.Sector> sectors;

    /**
     * Used for inflation, dp conversion, typefaces and the icon animator; whether it is alive
     * decides if a real grid or an empty placeholder page is built.
     */
    BaseActivity                activity;
    private SectorNoteClickListener clickListener;
    private SectorNoteProvider    noteProvider;

    private NoteSelectListener noteSelectListener;

    //-------------------------------------------------------------------------------------------------

    public DesktopSectorAdapter( List<NoteGridBuilder.Sector> sectors_, BaseActivity act, SectorNoteClickListener _clickListener, SectorNoteProvider _noteProvider, NoteSelectListener _noteSelectListener )
    {
        // A null sectors_ makes addAll throw, so callers must pass at least an empty list.
        sectors = new ArrayList<>();

        sectors.addAll( sectors_ );

        activity = act;

        clickListener = _clickListener;
        noteProvider = _noteProvider;
        noteSelectListener = _noteSelectListener;
    }

    //-------------------------------------------------------------------------------------------------

    public interface SectorNoteProvider
    {
        /**
         * Receives the note id parsed from a cell's tag, not a grid position; may return null,
         * which is then passed on unchanged.
         */
        NoteItem getNote( int noteId );
    }

    //-------------------------------------------------------------------------------------------------

    public interface SectorNoteClickListener
    {
        /**
         * noteItem is null when the long-pressed cell is empty, so implementations must handle a
         * null note.
         */
        void onNoteClick( View noteView, NoteItem noteItem );
    }

    //-------------------------------------------------------------------------------------------------

    private NoteItem noteAt( int i )
    {
        // Without a provider every lookup yields null, so listeners still fire but with no note.
        return noteProvider != null ? noteProvider.getNote( i ) : null;
    }

    //-------------------------------------------------------------------------------------------------

    private void dispatchClick( View v, NoteItem n )
    {
        // Events are dropped silently when no listener was given.
        if ( clickListener != null ) clickListener.onNoteClick( v, n );
    }

    //-------------------------------------------------------------------------------------------------

    private void dispatchSelect( NoteItem n )
    {
        // Same rule as dispatchClick: no listener means the selection is ignored.
        if ( noteSelectListener != null ) noteSelectListener.onNoteSelected(n);
    }

    //-------------------------------------------------------------------------------------------------

    @Override
    public int getItemCount()
    {
        return sectors.size();
    }

    //-------------------------------------------------------------------------------------------------

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        // When the activity is no longer alive, an empty holder without a grid is created.
        // ViewPager2 requires every page to be match_parent in both directions.
        if ( !BaseActivity.isAlive( activity ) )
        {
            View empty = new View( parent.getContext() );

            empty.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

            // This placeholder holder has no cells, which makes onBindViewHolder return before
            // touching it.
            return new SectorViewHolder( empty );
        }

        LayoutInflater inflater = BaseActivity.getInflater( activity );

        View sector = inflater.inflate( R.layout.one_desktop_sector_layout, parent, false );

        SectorViewHolder holder = new SectorViewHolder( sector );

        LinearLayout parentLayout = sector.findViewById( R.id.noteDesktopSectorMainLayout );

        // Gap of 10dp placed above every row except the first.
        int distanceY = TextStyleUtils.dpToPx( 10f, activity );

        for ( int i = 0; i < 4; i++ )   //rows
        {
            // The row is inflated against parentLayout to get matching layout params but not
            // attached; it is added explicitly after its cells are built.
            View row = inflater.inflate( R.layout.one_desktop_row_layout, parentLayout, false );

            LinearLayout rl = row.findViewById( R.id.noteDesktopRowLayout );

            //padding сверху у rl
            int distance = (i == 0) ? 0 : distanceY;    //растояние (сверху) между строками )

            // Adds to the layout's own top padding rather than replacing it; e.g. XML padding 4px
            // and 10dp at density 2 gives 4 + 20 = 24px, while row 0 keeps 4px.
            int top = rl.getPaddingTop() + distance;

            rl.setPadding( rl.getPaddingLeft(), top, rl.getPaddingRight(), rl.getPaddingBottom() );

            //---------------------------------------------------------------------------------------------------

            for ( int j = 0; j < 4; j++ )
            {
                View note = inflater.inflate( R.layout.one_note_for_sector_layout, rl, false );

                // Если note — это container (LinearLayout), найди внутренний элемент и обнови его
                LinearLayout mainView = note.findViewById( R.id.sectorNoteMainLayout );

                // -2 is WRAP_CONTENT; building params from a plain ViewGroup.LayoutParams keeps
                // only width and height, so any weight or margins from the XML are dropped.
                ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams( new ViewGroup.LayoutParams( -2, -2 ) );

                mainView.setLayoutParams( lp );


                // Добавляем уже сконфигурированный item в строку
                rl.addView( note );
                // Cells are appended row by row, so cell (row, col) sits at index row * 4 + col;
                // e.g. row 2, column 1 is index 9, the order the bind loop's counter relies on.
                holder.cellViews.add( note );
            }

            parentLayout.addView( row );
            // Kept so equalizeRowHeights can measure and resize the rows after each bind.
            holder.rowViews.add( row );
        }

        return holder;
    }

    //-------------------------------------------------------------------------------------------------

    private void equalizeRowHeights( ArrayList<View> rows )
    {
        // Measures each row unconstrained, keeps the largest height and then pins every row to it;
        // e.g. heights 120, 150, 130, 150 all become 150.
        int maxH = 0;

        if ( rows != null )
        {
            for ( int r = 0; r < rows.size( ); r++ )
            {
                View row = rows.get( r );

                // UNSPECIFIED specs give each row its natural height, independent of the page
                // size.
                row.measure( View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ), View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ) );

                int h = row.getMeasuredHeight();

                if ( h > maxH ) maxH = h;
            }

        }

        // maxH stays 0 for a null or empty list or when every row measures 0, and then the rows
        // keep their current params.
        if ( maxH > 0 )
        {
            for ( int r = 0; r < rows.size( ); r++ )
            {
                View row = rows.get( r );

                // Fresh params replace whatever the row had, so widths return to wrap_content on
                // every bind.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );

                lp.height = maxH;

                row.setLayoutParams( lp );
            }
        }
    }


    //-------------------------------------------------------------------------------------------------

    /**
     * Заполнение строк.
     * Сектор рабочего стола разделён на 4 строки по 4 заметки.
     */

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder rvHolder, int position )
    {
        // Guards against foreign holders, an empty list and stale positions; each case leaves the
        // page unbound.
        if ( rvHolder == null || !( rvHolder instanceof SectorViewHolder ) ) return;

        if ( sectors == null || sectors.size() == 0 ) return;

        if ( position < 0 || position >= sectors.size() ) return;

        SectorViewHolder holder = (SectorViewHolder)rvHolder;

        // Only the dead-activity placeholder has no cells; skipping it avoids indexing into an
        // empty list.
        if ( holder.cellViews.isEmpty() ) return;

        NoteGridBuilder.Sector sector = sectors.get( position );

        int noteIdx = 0;

        for( int row = 0; row < 4; row++ )
        {
            // One Cell per row, each with a slots array read by column; cells needs at least four
            // entries and each slots array at least four, otherwise indexing throws.
            NoteGridBuilder.Cell cell = sector.cells[ row ];

            for( int col = 0; col < 4; col++ )
            {
                View note = holder.cellViews.get( noteIdx++ );

                NoteItem nt = (NoteItem)cell.slots[ col ];

                // Default tag for an empty cell, e.g. "sector=3;row=1;column=2;"; the long-press
                // handler sees the "sector" prefix and reports a null note.
                String noteTag = String.format( "sector=%d;row=%d;column=%d;", sector.index, row, col );

                ImageView img = note.findViewById( R.id.sectorNoteImage );
                ImageView anim = note.findViewById( R.id.sectorNoteAnimation );

                TextView caption = note.findViewById( R.id.sectorNoteName );

                if ( nt != null )
                {
                    // An occupied cell replaces the tag with e.g. "note_id=42;", which the
                    // long-press handler parses back to 42.
                    noteTag = String.format( "note_id=%d;", nt.noteId );

                    if ( nt.note != null )
                    {
                        // Alarm count 7 (expiry passed) above zero turns the alarm animation on; otherwise it is
                        // turned off and hidden.
                        boolean isAlarm = nt.note.getAlarmCount( 7 ) > 0;

                        if ( isAlarm )
                        {
                            // A negative status leaves the animation view untouched, a positive
                            // one also loads the alarm drawable, and zero or positive prepares and
                            // shows the view.
                            int animatorTargetStatus = IconAnimator.registerTarget( 111, anim, true, "oldNotes", activity );

                            if ( animatorTargetStatus >= 0 )
                            {
                                if ( animatorTargetStatus > 0 )
                                {
                                    anim.setImageDrawable( DrawableUtils.getDrawable( "@drawable;vmg_alarm" ) );
                                }

                                BaseActivity.prepareAnimation( anim );
                                anim.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            int animatorTargetStatus = IconAnimator.registerTarget( 111, anim, false, "oldNotes", activity );

                            // Recycled cells may still carry a previous rotation, so pivot and
                            // rotation are put back to zero before the view is hidden.
                            if ( animatorTargetStatus == 0 ) //сброс анимации
                            {
                                anim.setPivotX( 0f );
                                anim.setPivotY( 0f );

                                anim.setRotation( 0 );
                            }

                            anim.setVisibility( View.GONE );
                        }
                    }

                    img.setImageDrawable( DrawableUtils.getDrawable( nt.imageTags() ) );

                    caption.setText( nt.noteName );
                    caption.setTypeface( TextStyleUtils.getTypeface( activity ) );
                    TextStyleUtils.applyTextStyle( caption, activity, TextStyleUtils.dpToPx( 5f, activity ) );

                    // The id travels in the caption's tag, so the tap handler reads it from the
                    // clicked cell instead of capturing nt.
                    caption.setTag( nt.noteId );

                    note.setOnClickListener(
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick( View view )
                                {
                                    TextView tv = view.findViewById( R.id.sectorNoteName );

                                    // A missing or non-integer tag yields -1, and negative ids
                                    // never dispatch.
                                    int noteId = StringUtils.getIntTag( tv, -1 );

                                    if ( noteId >= 0 ) dispatchSelect( noteAt( noteId ) );
                                }
                            }
                    );
                }
                else
                {
                    // Empty cells clear image, animation, caption and tap handler so a recycled
                    // cell shows none of its previous note.
                    img.setImageDrawable( null );

                    int animatorTargetStatus = IconAnimator.registerTarget( 111, anim, false, "oldNotes", activity );

                    if ( animatorTargetStatus == 0 ) //сброс анимации
                    {
                        anim.setPivotX( 0f );
                        anim.setPivotY( 0f );

                        anim.setRotation( 0 );
                    }

                    anim.setVisibility( View.GONE );

                    caption.setText( "" );

                    note.setOnClickListener( null );
                }

                // Set after both branches, so every cell carries either a sector/row/column tag or
                // a note_id tag.
                note.setTag( noteTag );

                // Installed on every cell, empty or not; returning true in every case marks the
                // long press as consumed.
                note.setOnLongClickListener(
                        new View.OnLongClickListener()
                        {
                            @Override
                            public boolean onLongClick( View view )
                            {
                                if ( view == null ) return true;

                                String tag = (String) view.getTag();

                                if ( tag == null ) return true;

                                if ( tag.startsWith( "sector" ) )
                                {
                                    dispatchClick( view, null );
                                }
                                else
                                if ( tag.startsWith( "note_id" ) )
                                {
                                    // Takes the text before the first ";" and strips the prefix:
                                    // "note_id=42;" gives "note_id=42", then "42", then 42;
                                    // unparseable text becomes -1 and is ignored.
                                    StringUtils.Tokenizer tk = new StringUtils.Tokenizer( tag );
                                    String noteIdStr = tk.nextToken( ";" ).replace( "note_id=", "" );

                                    int noteId = StringUtils.parseInt( noteIdStr, -1 );

                                    if ( noteId >= 0 ) dispatchClick( view, noteAt( noteId ) );
                                }

                                return true;
                            }
                        }
                );
            }
        }

        // Runs after all 16 cells are filled, because row heights depend on the caption text just
        // set.
        equalizeRowHeights( holder.rowViews );
    }

    //-------------------------------------------------------------------------------------------------

    public void refresh(List<NoteGridBuilder.Sector> list, ViewPager2 pager )
    {
        // Takes the sectors of the list handed in and rebinds every sector from them.
        sectors.clear();

        // Passing null makes addAll throw after the old sectors were already cleared.
        sectors.addAll( list );

        notifyDataSetChanged();
    }

    //-------------------------------------------------------------------------------------------------

    public static class SectorViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Four row views and sixteen cell views in row-major order; both stay empty in the
         * dead-activity placeholder.
         */
        public ArrayList<View> rowViews;
        public ArrayList<View> cellViews;

        public SectorViewHolder( View itemView )
        {
            super( itemView );

            rowViews  = new ArrayList<View>();
            cellViews = new ArrayList<View>();
        }
    }
}
