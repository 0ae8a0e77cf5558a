package ru.talvovan.app_288000059642.marks;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.UserNode;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.utils.UserCatalogUtils;
import ru.talvovan.app_288000059642.adapters.ContactListAdapter;
import ru.talvovan.app_288000059642.adapters.Notice;
import ru.talvovan.app_288000059642.adapters.HistoryChunk;
import ru.talvovan.app_288000059642.adapters.UserCatalogExpandableAdapter;
import ru.talvovan.app_288000059642.adapters.ContactsExpandableAdapter;
import ru.talvovan.app_288000059642.adapters.ContactListAdapter2;

public class CatalogPanel implements View.OnClickListener {
	private BaseActivity activity;
	private LinearLayout headerLayout;

	private LinearLayout contactsView = null;
	private TextView statusText = null;

	private ExpandableListView contactsList = null;
	private ExpandableListView groupList = null;

	private ListView listView = null;
	private ImageView filterButton = null;
	private EditText searchField = null;
	private ImageView clearButton = null;

	private LinearLayout actionLayout = null;
	private ImageView arrowView = null;
	private HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();

	private ArrayList<ru.talvovan.app_288000059642.adapters.Row> allItems = new ArrayList<ru.talvovan.app_288000059642.adapters.Row>();
	private ContactListAdapter2 searchAdapter = null;
	private HashSet<Element> searchResultKeys = null;
	private boolean isLoading = false;

	private ArrayList<UserNode> groups = new ArrayList<UserNode>();
	private ContactsExpandableAdapter userAdapter = null;
	private ArrayList<UserCatalogUtils.CatalogNode> groupItems = new ArrayList<UserCatalogUtils.CatalogNode>();
	private UserCatalogExpandableAdapter groupAdapter = null;
	/**
	 * Static fields are initialized before any instance, so this reads the current value of
	 * enabled, which is declared true. If enabled is false when a panel is built, groupRows stays
	 * null and must be null-checked.
	 */
	private ArrayList<HistoryChunk> groupRows = CatalogPanel.enabled ? new ArrayList<HistoryChunk>() : null;

	private ContactListAdapter contactAdapter = null;

	private HashMap<String, Drawable> drawableCache2 = new HashMap<String, Drawable>();

	private HashSet<String> addedUserIds = new HashSet<String>();

	private Element currentUser = null;
	private Element lastOrg = null;

	public static class CatalogLoadResult {
		public String query;
		public String error;
		public String key;
		public String title;
		public int position;
		public int index;
		public boolean expanded;
		public ArrayList<HistoryChunk> items = null;
		public ArrayList<Notice> members = null;

		public CatalogLoadResult(String error, String key, String title, ArrayList<HistoryChunk> items, ArrayList<Notice> members, int position, String query) {
			this.error = error;
			this.key = key;
			this.title = title;
			this.items = items;
			this.members = members;
			this.position = position;
			this.query = query;
			// The constructor takes no index or expanded value. They start as -1 and false, and a
			// caller must set them afterwards.
			this.index = -1;
			this.expanded = false;
		}
	}

	private static boolean enabled = true;

	private int selectedPosition = -1;
	private HashSet<String> checkedKeys = new HashSet<String>();

	int activeLoads = 0;

	private MembersTask contactsTask = null;
	private ReloadTask groupsTask = null;

	/**
	 * These static soft references are shared by every panel and may be cleared by the garbage
	 * collector under memory pressure, so get() can return null at any time.
	 */
	private static SoftReference<RequestJob> cachedRequest;
	private static SoftReference<RequestJob> cachedPageB;
	private static SoftReference<RequestJob> cachedPageC;
	private static SoftReference<RequestJob> cachedPageD;
	public interface CatalogMarker {}
	private boolean initialized;
	private HorizontalScrollView checkBoxScroll;
	private LinearLayout checkBoxContainer;
	private LinearLayout rootLayout;
	private HashMap<Integer, CheckBox> checkBoxes;
	private ImageView arrowIcon;

	/**
	 * Only the given values are stored here. The marker argument is ignored, and the views and
	 * adapters stay null.
	 */
	public CatalogPanel(BaseActivity activity, CatalogMarker marker, Element currentUser, Element lastOrg, int selectedPosition) {
		this.activity = activity;
		this.currentUser = currentUser;
		this.lastOrg = lastOrg;
		this.selectedPosition = selectedPosition;
	}

	// Collects the keys of entries of type 2 that have a positive count.
	private static HashSet<String> collectSelectedKeys(HistoryChunk members) {
		// A null or empty input gives an empty set, never null. Duplicate keys collapse into one
		// entry.
		HashSet<String> result = new HashSet<String>();
		if (members != null) {
			if (members.size() == 0) return result;
			Iterator<Notice> i = members.iterator();
			while (i.hasNext()) {
				Notice item = i.next();
				// Null entries are skipped. An entry whose count is zero or negative is left out
				// even when its type matches.
				if (item != null && item.getType() == 2 && item.getCount() > 0) {
					result.add(item.getKey());
				}
			}
		}
		return result;
	}
}
