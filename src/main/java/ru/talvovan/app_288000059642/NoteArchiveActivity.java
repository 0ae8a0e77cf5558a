/*
 * Shows the archived revisions of one note as a list whose items can be expanded. onCreate
 * restores the note id from saved data and builds the current note from the catalog. It then
 * attaches an adapter over the shared items list and calls loadItems, which reads that note's rows
 * from the database and swaps them into items on the UI thread. An update message about the same
 * note refreshes the title and reloads the list. saveState writes the note id back under the key
 * that onCreate reads.
 */
package ru.talvovan.app_288000059642;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000059642.adapters.NoteArchiveAdapter;
import ru.talvovan.app_288000059642.adapters.NoteArchiveItem;
import ru.talvovan.app_288000059642.adapters.NoteItem;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class NoteArchiveActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Note being viewed, or null when no non-negative id was restored. It feeds the tag, the title
	 * and the message filter.
	 */
	private NoteItem currentNote = null;

	private NoteArchiveAdapter notesAdapter = null;
	/**
	 * Backing list shared with the adapter. Its contents are only replaced inside the runnable
	 * that loadItems posts to the UI thread.
	 */
	private List<NoteArchiveItem> items = new ArrayList<NoteArchiveItem>();

	private int noteId;

	@Override
	public String getTag() {
		String fNote = currentNote != null ? currentNote.describe() : "no_info"; 
		return String.format("NoteArchiveActivity>%s", fNote);
	}

	/**
	 * Builds one item per row from cursor columns 1, 6 and 8. The finally block closes the cursor
	 * even if a read throws. The list swap and notifyDataSetChanged are posted together, so the
	 * adapter never sees a half-filled list.
	 */
	private void loadItems() {
		final ArrayList<NoteArchiveItem> archived = new ArrayList<NoteArchiveItem>();

		String SQL = SqlQueries.NoteArchive.selectByNoteId(noteId);
		Cursor cursor	= null;
		try {

			cursor = DbHelper.queryRaw(SQL);

			// A null or empty result leaves archived empty, so the posted runnable clears the
			// list.
			if ((cursor != null) && (cursor.getCount() > 0)) {
				if (cursor.moveToFirst()) {
					do {
						archived.add(new NoteArchiveItem(cursor.getInt(1), cursor.getString(6), cursor.getString(8)));
					} while (cursor.moveToNext());
				}
			}
		} finally {
			if (cursor != null) cursor.close();
		}

		postToUi(this, new Runnable() {
			@Override
			public void run() {
				NoteArchiveActivity.this.items.clear();
				NoteArchiveActivity.this.items.addAll(archived);
				if (NoteArchiveActivity.this.notesAdapter != null) NoteArchiveActivity.this.notesAdapter.notifyDataSetChanged();
			}
		});

	}

	@Override
	protected void onCreate(Bundle iSavedInstanceState) {

		super.onCreate(iSavedInstanceState);

		LayoutInflater inflater = getInflater(this);
		View rootLayout = inflater.inflate(R.layout.activity_note_archive, null);
		setContentView(rootLayout);

		// -1 stands for no note: buildNote then returns null and refreshTitle sets no title.
		noteId = -1;

		Bundle restoredData = getRestoredData(iSavedInstanceState);
		if (restoredData != null) {
			noteId = BundleUtils.getInt(restoredData, "note_id", -1);
		}

		currentNote = buildNote(noteId);

		// Handles clicks on an item's icon; the icon's grandparent view holds the content layout.
		// If the content is visible, the icon becomes the "_right" variant and the content is
		// hidden; otherwise it becomes "_down" and is shown. The icon is sized to half the
		// standard icon size, e.g. 48x48 gives 24x24.
		notesAdapter = new NoteArchiveAdapter(this, items, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view instanceof ImageView) {
					View parent = (View)view.getParent();
					if (parent != null) parent = (View)parent.getParent();
					if (parent != null) {
						LinearLayout layout = parent.findViewById(R.id.noteArchiveItemContentLayout);
						if (layout != null) {

							int visibility = layout.getVisibility();
							boolean isVisible = (visibility == View.VISIBLE);
							StringBuilder iconRef = new StringBuilder("@drawable;vmg_contact_group");
							iconRef.append(isVisible ? "_right" : "_down");
							final int imgW = (int)(DrawableUtils.getIconSize().width * 0.5F);
							final int imgH = (int)(DrawableUtils.getIconSize().height * 0.5F);
							ImageView imageView = (ImageView)view;
							TextStyleUtils.setImageSize(imageView, imgW, imgH);
							final Drawable drawable = DrawableUtils.getDrawable(iconRef.toString());
							imageView.setImageDrawable(drawable);

							// toggle the item content
							layout.setVisibility(isVisible ? View.GONE : View.VISIBLE);
						}
					}
				}
			}
		});

		((ListView) rootLayout.findViewById(R.id.noteArchiveListView)).setAdapter(notesAdapter);

		loadItems();
	}

	      /**
	       * Returns null for negative ids. Otherwise it looks the element up in the catalog with
	       * -10 as the second argument and copies its color index, text and text flags.
	       */
	      public NoteItem buildNote(int iNoteId) {
	         NoteItem result = null;
	         if (iNoteId >= 0) {
	        	 Element.ColorElement note = (Element.ColorElement) Catalog.getElement(iNoteId, -10);
	          	 result = new NoteItem(noteId, note.colorIndex, note.text, note.textFlags);
	         }
	         return result;
	      }

	@Override
	public boolean handleMessage(Message msg) {
		// After the base handler declines, only message 3 with arg1 -10 and an obj that
		// Element.containsValue matches to the current note triggers a title refresh and a reload.
		// The method returns false either way.
		if (super.handleMessage(msg)) return true;

		switch (msg.what) {
			case 3 : {
				if (msg.arg1 != -10) break;
				final NoteItem cn = currentNote;
				if ((cn == null) || (cn.note == null)) break;
				final Object oid = msg.obj;
				if ((oid == null) || (!Element.containsValue(oid, cn.note))) break;

				refreshTitle();
				loadItems();
				break;
			}
		}

		return false;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void saveState(Bundle iData) {
		if (iData == null) return;
		try {
			// Same key that onCreate reads back. Any exception from the bundle write is swallowed,
			// so saving never throws.
			BundleUtils.putInt(iData, "note_id", noteId);
		} catch (Exception e) {};
	}

	@Override
	public void refreshTitle() {
		super.refreshTitle();
		// The heading text plus the note name is passed to StringUtils.shorten with the marker
		// "<~>" and limit 20.
		if (currentNote != null) setHeaderTitle(StringUtils.shorten("История изменений "+currentNote.noteName, "<~>", 20));
		updateHeader();
	}

}
