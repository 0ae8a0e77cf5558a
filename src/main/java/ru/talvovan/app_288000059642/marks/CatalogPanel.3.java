package ru.talvovan.app_288000059642.marks;

import android.database.Cursor;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.adapters.ContactListAdapter;
import ru.talvovan.app_288000059642.adapters.ContactListAdapter2;
import ru.talvovan.app_288000059642.adapters.ContactsExpandableAdapter;
import ru.talvovan.app_288000059642.adapters.HistoryChunk;
import ru.talvovan.app_288000059642.adapters.UserCatalogExpandableAdapter;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.ContactsEditor;
import ru.talvovan.app_288000059642.catalog.CurrentUser2;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.ElementRegistry;
import ru.talvovan.app_288000059642.catalog.UserNode;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.UserCatalogUtils;

public class CatalogPanel implements View.OnClickListener {
	/**
	 * Selects which restore path runs. When true it uses the catalog or contacts adapter; when
	 * false it uses the user-node adapter.
	 */
	private static boolean enabled = true;

	public interface CatalogMarker {}

	private LinearLayout headerLayout = null;

	private LinearLayout adaptersContainer;

	private TextView statusText = null;

	private ExpandableListView contactsList = null;
	private ExpandableListView groupList = null;

	private ImageView arrowView = null;

	private ContactListAdapter2 searchAdapter = null;

	private BaseActivity activity;

	private boolean isLoading = false;

	private ArrayList<UserNode> groups = new ArrayList<>();
	private ContactsExpandableAdapter userAdapter = null;

	private ArrayList<UserCatalogUtils.CatalogNode> groupItems = new ArrayList<>();
	private UserCatalogExpandableAdapter groupAdapter = null;
	private ContactListAdapter contactAdapter = null;

	private static SoftReference<RequestJob> cachedPageB = null;
	private Element currentUser = null;

	private Element lastOrg = null;

	// Gathers contacts under one node for the given group element
	private void collapseIntoGroup(HashSet<UserNode> nodes, Element groupField) {
		if (groupField == null) {
			return;
		}

		// Nodes whose user is a Contact move under a new node for groupField. Nodes with a null
		// user, and non-contact nodes with no children, are dropped. Non-contact nodes with
		// children stay at the top level. The new node is added even if it got no children; a null
		// or empty set is left unchanged.
		if (nodes != null && nodes.size() != 0) {
			UserNode cnode = UserNode.createChild(null, groupField);
			Iterator<UserNode> it = nodes.iterator();
			while (it.hasNext()) {
				UserNode n = it.next();
				boolean remove = n == null;
				if (n != null) {
					Element u = n.getUser();
					if (u != null) {
						if (u instanceof Contact) {
							cnode.addChild(n);
							remove = true;
						} else if (n.childCount() == 0) {
							remove = true;
						}
					} else {
						remove = true;
					}
				}
				if (remove) {
					it.remove();
				}
			}
			nodes.add(cnode);
		}
	}

	public static boolean canEditCatalog() {
		return isSuperUser() || GroupSeeder.hasEditRights();
	}

	public static boolean isSuperUser() {
		return GroupSeeder.hasSuperUserRights();
	}

	private boolean canManageCatalog() {
		return GroupSeeder.hasEditRights() || GroupSeeder.hasSuperUserRights();
	}

	private boolean updateListVisibility() {
		int status = UserCatalogUtils.loadStructure();
		// A non-negative status from loadStructure means catalogs exist. Exactly one of the two
		// lists is shown.
		boolean hasCatalogs = status >= 0;

		if (this.groupList != null) {
			this.groupList.setVisibility(hasCatalogs ? View.VISIBLE : View.GONE);
		}
		if (this.contactsList != null) {
			this.contactsList.setVisibility(hasCatalogs ? View.GONE : View.VISIBLE);
		}
		if (hasCatalogs) {
			// The node list is built on the calling thread. Only the swap into groupItems runs on
			// the UI thread, under the groupItems lock.
			final ArrayList<UserCatalogUtils.CatalogNode> nodes = UserCatalogUtils.buildNodeList();
			BaseActivity.runOnUi(this.activity, new Runnable() {
				@Override
				public void run() {
					synchronized (groupItems) {
						groupItems.clear();
						groupItems.addAll(nodes);
						if (groupAdapter != null) {
							groupAdapter.notifyDataSetChanged();
						}

						CatalogPanel.this.restoreCollapsedGroups();
					}
				}
			});
		}
		return hasCatalogs;
	}

	private ArrayList<UserNode> reloadOwnCatalog(HashSet<Element> catalog2) {
		final ArrayList<UserNode> result = new ArrayList<>();
		try {
			if (NClient.getCurrentUser() == null) {
				AppLogger.logError("UCRC", "reloadOwnCatalog: !!!no current user!!!");
				return result;
			}
			boolean canEdit = canEditCatalog();
			boolean hasElements = catalog2 != null;
			int count;
			Element orgElement;
			if (canEdit) {
				boolean needId10, needId11, needId500, needShowPremium;
				// Only superusers choose the filters. Other editors always get all four enabled.
				if (isSuperUser()) {
					needId10 = isFilterChecked(0);
					needId11 = isFilterChecked(1);
					needId500 = isFilterChecked(2);
					needShowPremium = isFilterChecked(3);
				} else {
					needId10 = true;
					needId11 = true;
					needId500 = true;
					needShowPremium = true;
				}

				orgElement = CurrentUser2.getCurrentUser();
				if (orgElement != null) {
					if (orgElement.isPending()) {
						// While the org element is still pending, this panel is queued on the
						// worker and an empty result is returned; the finally block still
						// publishes that empty list to the UI.
						JobWorker.enqueue(this);
						EventBus.post(18, 1, 0, null);
						return result;
					}
					JobWorker.removeTask(this);
					// Reports whether worker jobs are still pending after this panel's task was
					// removed.
					EventBus.post(18, JobWorker.pending ? 1 : 0, 0, null);
					ArrayList<Element> catalogList = new ArrayList<>();
					HashSet<Element> coll = new HashSet<>();
					// Collecting into a set first removes duplicate section members before app
					// elements are filtered out.
					collectSectionMembers(orgElement, coll);
					catalogList.addAll(coll);

					if (catalogList.size() > 0) {
						Iterator<Element> it = catalogList.iterator();
						while (it.hasNext()) {
							Element el = it.next();
							if (el != null) {
								if (Element.isAppElement(el)) {
									it.remove();
								}
							}
						}
					}

					HashSet<Element> elements = new HashSet<>();
					ElementRegistry catEl = Catalog.getCatalog(2);
					if (hasElements) {
						elements.addAll(catalog2);
					} else {
						catEl.addAllTo(elements);
					}

					Iterator<Element> it = elements.iterator();
					while (it.hasNext()) {
						Element el = it.next();
						// With an explicit set, only null and state1 elements are dropped. Without
						// one, elements must also be direct children of orgElement.
						boolean rejected = el == null || el.isState1();
						if (!rejected && !hasElements) {
							rejected = !orgElement.containsChild(el);
						}
						if (rejected) {
							it.remove();
						}
					}

					count = elements.size();

					HashSet<Element> orphanedElements = new HashSet<>();
					collectFiredMembers(orgElement, orphanedElements);
					if (orphanedElements.size() > 0) {
						// Fired members count toward the total only when no explicit set was
						// passed, so they can keep the history fallback from running.
						if (!hasElements) {
							count += orphanedElements.size();
						}
					}

					// If no element survives filtering, the result stays empty even when section
					// members exist.
					if (elements.size() > 0) {
						HashSet<Element> elementsSet = new HashSet<>();
						elementsSet.addAll(elements);

						if (catalogList.size() > 0) {
							removeHiddenOrgs(catalogList);
							filterListByType(catalogList, orgElement, needId10, needId11, needId500);
						}
						elementsSet.addAll(catalogList);

						if (!hasElements) {
							if (needShowPremium) {
								elementsSet.addAll(orphanedElements);
							} else {
								elementsSet.removeAll(orphanedElements);
							}
						}

						// The org is taken out of the tree input because collapseIntoGroup uses it
						// as the parent node for the gathered contacts.
						elementsSet.remove(orgElement);

						HashSet<UserNode> nodeSet = UserNode.buildTrees(elementsSet);
						collapseIntoGroup(nodeSet, orgElement);
						// Top-level contact nodes were already moved into the org node, so this
						// removes only leftovers that have no children or no user.
						removeInvalidEntries(nodeSet);
						result.addAll(nodeSet);
					}
				} else {
					AppLogger.logError("UCRC", "reloadOwnCatalog: no inner org element");
					count = 0;
				}
			} else {
				Element mainOrg = NClient.getCurrentUser().getMainOrg();
				if (mainOrg != null && mainOrg != Contact.unknownOrganization) {

					ArrayList<Element> catElements = new ArrayList<>();
					Catalog.getCatalog(2).addAllTo(catElements);
					ArrayList<Element> groupMembers2 = null;
					for (int i = 0; i < catElements.size(); i++) {
						Element el = catElements.get(i);
						if (el != null && !el.isState1()) {
							if (el instanceof Contact) {
								if (mainOrg.containsChild(el)) {
									if (groupMembers2 == null) {
										groupMembers2 = new ArrayList<>();
									}
									groupMembers2.add(el);
								}
							}
						}
					}

					Iterator<Element> it = mainOrg.getChildLinks().getItems().iterator();
					ArrayList<Element> groupMembers = null;
					while (it.hasNext()) {
						Element el = it.next();
						if (el != null && !el.isState1() && el.getType() == 10) {
							if (groupMembers == null) {
								groupMembers = new ArrayList<>();
							}
							groupMembers.add(el);
						}
					}

					// Type 10 children of the main org are included only when the main org has at
					// least one contact in catalog 2.
					if (groupMembers2 != null && groupMembers2.size() > 0) {
						HashSet<Element> elements = new HashSet<>();
						elements.addAll(groupMembers2);

						if (groupMembers != null && groupMembers.size() > 0) {
							elements.addAll(groupMembers);
						}

						count = elements.size();

						result.addAll(UserNode.buildTrees(elements));
					} else {
						count = 0;
					}
				} else {
					AppLogger.logInfo("UCRC", "reloadOwnCatalog: no main org");
					count = 0;
				}
				orgElement = null;
			}

			// Fallback to users found in message history, used when nothing was counted and either
			// the user cannot edit or no explicit element set was passed. The own RVS id is
			// skipped.
			if (count == 0 && (!canEdit || !hasElements)) {
				AppLogger.logInfo("UCRC", "reloadOwnCatalog: get users with messages");
				Cursor cursor = null;
				try {
					cursor = DbHelper.queryRaw(SqlQueries.Msgs.selectDistinctUsers());
					if (cursor != null && cursor.getCount() > 0
							&& cursor.moveToFirst()) {
						do {
							int id = cursor.getInt(0);
							if (id != NClient.getRvsId()) {
								Element el = Catalog.getElement(id, 2);
								result.add(UserNode.createChild(null, el));
							}
						} while (cursor.moveToNext());
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			// For non-editors orgElement is null here, so no element is forced first.
			ItemOrder order = new ItemOrder();
			if (canEditCatalog()) {
				order.first = orgElement;
				order.sortByOrgType = true;
			}
			Collections.sort(result, order);
		} finally {
			// The list is published on every exit path, errors included
			BaseActivity.runOnUi(this.activity, new Runnable() {
				@Override
				public void run() {
					// groups is only rewritten on the UI thread, so the adapter never sees it
					// half-filled.
					groups.clear();
					groups.addAll(result);
					if (userAdapter != null) {
						userAdapter.notifyDataSetChanged();
						restoreCollapsedGroups();
					}
				}
			});
		}
		return result;
	}

	/**
	 * Removes null and state1 elements in place and returns how many were removed. A null list
	 * gives 0.
	 */
	public static int removeHiddenOrgs(List<Element> list) {
		if (list == null) {
			return 0;
		}
		Iterator<Element> it = list.iterator();
		int counter = 0;
		while (it.hasNext()) {
			Element el = it.next();
			if (el == null || el.isState1()) {
				it.remove();
				counter++;
			}
		}
		return counter;
	}

	private void removeInvalidEntries(HashSet<UserNode> nodeSet) {
		if (nodeSet == null || nodeSet.size() == 0) {
			return;
		}

		Iterator<UserNode> it = nodeSet.iterator();
		while (it.hasNext()) {
			UserNode n = it.next();

			boolean m = n == null || n.childCount() == 0;
			if (!m) {
				// n is non-null here, so this only tests for a missing user.
				m = (n == null ? null : n.getUser()) == null;
			}

			if (m) {
				it.remove();
			}
		}
	}

	/**
	 * Always returns true. The dialog appears only for a positive uid that is not the own RVS id
	 * and belongs to a group. The request is sent only for choice 2 while online. The job is held
	 * softly, so the collector may clear it.
	 */
	private boolean confirmRemoveContact(final int uid) {
		if (uid <= 0) {
			return true;
		}
		if (uid != NClient.getRvsId() && Contact.hasMemberInGroup(uid)) {
			ChoiceSet cs = new ChoiceSet("Справочник", "Удалить пользователя из контактов?", 2, -1);
			DialogActivity.showDialog(activity, cs, new ChoiceSet.OnChoiceListener() {
				@Override
				public void onChoice(ChoiceSet cs, int choice) {
					if (choice == 2) {
						if (NClient.isOnline()) {
							RequestJob job = ContactsEditor.removeUserFromContacts(uid, activity.getRequestListener(), null);
							if (job != null) {
								cachedPageB = new SoftReference<>(job);
							}
						} else {
							if (BaseActivity.isAlive(activity)) {
								Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
								AppLogger.logWarning("UCRC", "remove user from contacts from menuitem nclient not online");
							}
						}
					}
				}
			}, false);
		}
		return true;
	}

	/**
	 * Always returns true. The dialog appears only for a section contact other than the own RVS
	 * id.
	 */
	private boolean confirmRemoveContactItem(final Contact user) {
		if (user == null) {
			return true;
		}
		if (user.getId() != NClient.getRvsId()) {
			if (user.isInSection()) {
				ChoiceSet cs = new ChoiceSet("Справочник", "Удалить пользователя из контактов?", 2, -1);
				DialogActivity.showDialog(activity, cs, new ChoiceSet.OnChoiceListener() {
					@Override
					public void onChoice(ChoiceSet cs, int choice) {
						if (choice == 2) {
							if (NClient.isOnline()) {
								RequestJob job = ContactsEditor.removeUserObjectFromContacts(user, activity.getRequestListener(), null);
								if (job != null) {
									cachedPageB = new SoftReference<>(job);
								}
							} else {
								if (BaseActivity.isAlive(activity)) {
									Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
									AppLogger.logWarning("UCRC", "remove user from contacts from menuitem nclient not online");
								}
							}
						}
					}
				}, false);
			}
		}
		return true;
	}

	private void restoreCollapsedGroups() {
		if (enabled) {
			// The catalog list counts as active only while it is visible; otherwise the contacts
			// list is restored.
			boolean isDesktop = this.groupList != null && this.groupList.getVisibility() == View.VISIBLE;
			ExpandableListView activeList = isDesktop ? this.groupList : this.contactsList;
			BaseExpandableListAdapter activeAdapter = isDesktop ? this.groupAdapter : this.contactAdapter;
			if (activeList != null && activeAdapter != null) {
				if (activeList.getVisibility() != View.VISIBLE) {
					return;
				}

				String collapsedList = PrefsCache.getString2("INI_SECTION_USER_CATALOG", "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE", "", true);
				int cnt = activeAdapter.getGroupCount();

				SessionManager.logEvent("UCRC", "restore:collapsed>count=" + cnt);

				for (int i = 0; i < cnt; i++) {
					Object g = activeAdapter.getGroup(i);
					String key = null;
					if (isDesktop) {
						UserCatalogUtils.CatalogNode x = (UserCatalogUtils.CatalogNode) g;
						key = x != null ? x.key : null;
					} else {
						HistoryChunk n = (HistoryChunk) g;
						key = n != null ? n.getPeerId() : null;
					}
					if (key == null) {
						continue;
					}
					boolean expand = true;
					// An empty stored string leaves every group expanded.
					if (collapsedList.length() > 0) {
						// A group is collapsed only when its entry is stored as false. For
						// example, key "abc" is collapsed when the string contains "|abc=false|".
						expand = !collapsedList.contains(String.format("|%s=%s|", key, String.valueOf(false)));
					}
					if (expand) {
						SessionManager.logEvent("UCRC", "restore:expand>group_" + (i));
						activeList.expandGroup(i);
					} else {
						SessionManager.logEvent("UCRC", "restore:collapse>group_" + (i));
						activeList.collapseGroup(i);
					}
				}
				return;
			}
		} else {
			if (this.contactsList != null && this.userAdapter != null) {
				if (this.contactsList.getVisibility() != View.VISIBLE) {
					return;
				}

				String collapsedList = PrefsCache.getString2("INI_SECTION_USER_CATALOG", "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE", "", true);
				int cnt = userAdapter.getGroupCount();

				SessionManager.logEvent("UCRC", "restore:collapsed>count=" + cnt);

				for (int i = 0; i < cnt; i++) {
					UserNode n = (UserNode) userAdapter.getGroup(i);
					Element user = n == null ? null : n.getUser();
					if (user == null) {
						continue;
					}
					boolean expand = true;
					if (collapsedList.length() > 0) {
						// Groups are keyed by user id here. For example, id 42 is collapsed when
						// the string contains "|42=false|".
						expand = !collapsedList.contains(String.format("|%d=%s|", Integer.valueOf(user.getId()), String.valueOf(false)));
					}
					if (expand) {
						SessionManager.logEvent("UCRC", "restore:expand>group_" + (i));
						contactsList.expandGroup(i);
					} else {
						SessionManager.logEvent("UCRC", "restore:collapse>group_" + (i));
						contactsList.collapseGroup(i);
					}
				}
				return;
			}
		}
		// Reached when the list or adapter for the selected path is null.
		SessionManager.logEvent("UCRC", "restore:!!!no lv or adapter");
	}
}
