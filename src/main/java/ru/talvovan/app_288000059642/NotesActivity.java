/*
 * Hosts the notes list screen and hands nearly all view work to a NotesView created in onCreate.
 * onCreate inflates the layout and restores the tab name. It wires listeners that route note
 * selection to openNoteItem or openNote and element actions to handleElementAction, then binds the
 * screen's views to NotesView. Messages, configuration changes and resume are forwarded to that
 * NotesView, and a null contract is logged when it is absent. A selected note opens in
 * OneNoteActivity by id or, for reference notes, as a URL in an external viewer.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import ru.talvovan.app_288000059642.adapters.NoteItem;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.callbacks.ItemCallback;
import ru.talvovan.app_288000059642.callbacks.PointProvider;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.NotesView;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.VerticalViewPager;

public class NotesActivity extends BaseActivity implements Handler.Callback, View.OnClickListener {

	/**
	 * Assigned once in onCreate. Before that it is null, and the forwarding methods log instead of
	 * calling it.
	 */
	private NotesView representation = null;
	/**
	 * Restored from saved data under "tab_name" and written back by saveState. It stays null when
	 * nothing was restored.
	 */
	private String tabName;

	/**
	 * Constant tab id, also returned by getTabId.
	 */
	public static String allNotesTabId() {
		return "all_notes";
	}

	/**
	 * A null item does nothing. Formats that NoteItem.isEditable rejects produce a long toast
	 * naming the format. Non-reference notes open by id. For reference notes, the note name is
	 * taken as a URL, prepared, validated and sent as ACTION_VIEW. Any exception on that path is
	 * logged and reported in a toast with the unprocessed name.
	 */
	private void openNoteItem(NoteItem item) {
		if (item != null) {
			Toast msg = null;
			String errTxt;

			if (!NoteItem.isEditable(item.contentType, item.noteColor)) {
				errTxt = "Формат " + NoteItem.describeFormat(item.contentType) + " не поддерживается";
				msg = Toast.makeText(this, errTxt, Toast.LENGTH_LONG);
			} else {
				if (!NoteItem.isReference(item.contentType, item.noteColor))
					openNote(item.noteId);
				else {
					try {
						 String url = NoteItem.queryNoteName(item.noteId);
						 url = StringUtils.prepareUrl(url);
						 StringUtils.validateUrl(url);
						 Intent startBrowser = new Intent(Intent.ACTION_VIEW);
						 startBrowser.setData(Uri.parse(url));
						 launchActivity(this, startBrowser, "na:note_url>" + url);
					} catch (Exception e) {
						AppLogger.logException(e);
						errTxt = "Не удалось открыть ссылку \"" + NoteItem.queryNoteName(item.noteId) + "\"";
						msg = Toast.makeText(this, errTxt, Toast.LENGTH_LONG);
					};
				}
			}
			// At most one toast is built per call; the paths that open a screen leave msg null.
			if (msg != null) msg.show();
		}
	}

	/**
	 * Negative ids are ignored. The id travels to OneNoteActivity under "note_id".
	 */
	public void openNote(int iNoteId) {
		if (iNoteId >= 0) {
			Intent intent = new Intent(this, ru.talvovan.app_288000059642.OneNoteActivity.class);
			BundleUtils.putInt(intent, "note_id", iNoteId);
			launchActivity(this, intent, "na:showOneNote>" + iNoteId);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The base class gets the first chance; otherwise the result comes from NotesView.
		if (super.handleMessage(msg))
			return true;

		if (representation != null)
			return representation.handleMessage(msg);

		SessionManager.logNullContract("oldNotesRepresentationController", "handleMessage");
		return false;
	}

	@Override
	public void closeActivity() {
		finish();
	}

	@Override
	public void saveState(Bundle iData) {
		if (iData == null)
			return;
		try {
			// Any exception from the bundle write is swallowed, so saving never interrupts the
			// caller.
			BundleUtils.putString(iData, "tab_name", StringUtils.valueOrDefault(tabName, ""));
		} catch (Exception e) {}
	}

	@Override
	public void onClick(View view) {}

	@Override
	public void onConfigurationChanged(Configuration iNewConfig) {
		super.onConfigurationChanged(iNewConfig);

		if (representation != null) {
			representation.onConfigurationChanged(iNewConfig);
		} else {
			SessionManager.logNullContract("oldNotesRepresentationController", "onConfigurationChanged");
		}
	}

	@Override
	protected void onCreate(Bundle iSavedInstanceState) {
		super.onCreate(iSavedInstanceState);

		LayoutInflater inflater = getInflater(this);
		View rootLayout = inflater.inflate(R.layout.activity_noteslist, null);
		setContentView(rootLayout);

		Bundle restoredData = getRestoredData(iSavedInstanceState);
		if (restoredData != null) {
			tabName = BundleUtils.getString(restoredData, "tab_name", "");
		}

		// Calls getDisplaySize on each request, so NotesView gets the current size after a
		// rotation rather than a copy taken at creation.
		PointProvider screenSize = new PointProvider() {
			@Override
			public Point getScreenSize() {
				return getDisplaySize();
			}
		};
		NotesView.NoteSelectListener noteSelectListener = new NotesView.NoteSelectListener() {
			@Override
			public void onNoteSelected(NoteItem iItem) {
				openNoteItem(iItem);
			}
		};
		NotesView.NoteIndexListener noteIndexListener = new NotesView.NoteIndexListener() {
			@Override
			public void onNoteIndex(int noteIndex) {
				openNote(noteIndex);
			}
		};
		// Element actions from NotesView go to the base class's handleElementAction together with
		// their message code.
		ItemCallback callback = new ItemCallback() {
			@Override
			public void onItemAction(Element e, int message) {
				handleElementAction(e, message);
			}
		};

		// Listeners are passed at construction, and the views are attached afterwards through
		// bindViews.
		representation = new NotesView(this, screenSize, noteSelectListener, noteIndexListener, callback);

		HorizontalScrollView desktopsTabsScroll = (HorizontalScrollView)rootLayout.findViewById(R.id.horizontalScrollViewForNoteDesktopTabs);
		TabHost tabHost = (TabHost)rootLayout.findViewById(R.id.notesTabHost);
		LinearLayout desktopsTabsLayout = (LinearLayout)rootLayout.findViewById(R.id.noteDesktopsTabsLayout);
		HorizontalScrollView tabsScroll = (HorizontalScrollView)rootLayout.findViewById(R.id.noteDesktopsTabsScrollView);
		ListView desktopListView = (ListView) rootLayout.findViewById(R.id.notesDesktopListView);
		LinearLayout desktopLayout = (LinearLayout) rootLayout.findViewById(R.id.notesDesktopLayout);
		LinearLayout desktopDotsLayout = (LinearLayout) rootLayout.findViewById(R.id.notesDesktopDotsLayout);

		ViewPager2 sectorsPager = rootLayout.findViewById(R.id.sectorsViewPager);
		// The pager is configured before bindViews hands it to NotesView.
		VerticalViewPager.configure(sectorsPager);

		representation.bindViews(tabHost, desktopsTabsLayout, tabsScroll, desktopListView, desktopsTabsScroll, sectorsPager, desktopLayout, desktopDotsLayout);
	}


	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes NotesView each time the screen returns to the foreground.
		if (representation != null) representation.refresh();
		else {
			SessionManager.logNullContract("oldNotesRepresentationController", "onResume");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public String getTabId() {
		return allNotesTabId();
	}

	@Override
	public String getTag() {
		return "NotesActivity";
	}

	@Override
	public void refreshTitle() {
		super.refreshTitle();
		// Title comes from a string resource and is pushed to the header by updateHeader.
		setHeaderTitle(StringUtils.getString(this, R.string.action_notes_name));
		updateHeader();
	}

}
