/*
 * Shows a list of services, either app items from AppInfo or AvatarUser entries from
 * UnauthorizedContent depending on SessionManager.canAutoAway(), with an empty-state panel and a
 * button for adding a service. The items list is filled by loadServices and shown by a
 * ServiceListAdapter that is built once in setupViews. The adapter's callbacks launch a service,
 * move it, remove it or open its element page. Lifecycle callbacks and handled messages reload the
 * list or only redraw it. The tab name travels through the fragment arguments and the saved state
 * under the same "tab_name" key.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import ru.talvovan.app_288000059642.appinfo.AppInfo;
import ru.talvovan.app_288000059642.adapters.ServiceListAdapter;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.AvatarUser;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.FollowUtils;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UnauthorizedContent;

public class ServicesFragment extends BaseFragment implements Handler.Callback, View.OnClickListener {
    private ListView listView;
    private RelativeLayout noServicesLayout;
    private ServiceListAdapter adapter;

    private String tabName;
    /**
     * The same list object is handed to the ServiceListAdapter in setupViews, so every update
     * clears and refills it in place and never assigns a new list.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Guards setupViews so the adapter and listeners are built only once per inflated view;
     * onCreateView resets it before inflating a fresh layout.
     */
    private boolean viewCreated = false;

    /**
     * Assumes the host activity is a ContactsMainMenuActivity; any other host fails the cast with
     * a ClassCastException.
     */
    private void openAddService() {
        ContactsMainMenuActivity act = (ContactsMainMenuActivity) getActivity();
        act.openAddApplication();
    }

    /**
     * Builds the new contents in a separate list inside a Runnable handed to
     * BaseActivity.postToUi, then swaps them into items in one step. Pass false when no adapter
     * exists yet, as in setupViews; the adapter is null-checked here anyway.
     */
    private void loadServices(boolean refreshAdapter) {
        final boolean _refreshAdapter = refreshAdapter;
        BaseActivity.postToUi(this, new Runnable() {
            @Override
            public void run() {
                List<Object> newItems = new ArrayList<>();
                // When canAutoAway() is true the list holds only the AvatarUser services from
                // UnauthorizedContent, unsorted. Otherwise it holds AppInfo.AppItem entries, which
                // are ordered and sorted.
                if (SessionManager.canAutoAway()) {
                    ArrayList<AvatarUser> unauthServices = UnauthorizedContent.getServices();
                    if (unauthServices != null) {
                        newItems.addAll(unauthServices);
                    }
                } else {
                    HashSet<Object> appItems = AppInfo.getAppList();
                    if (appItems != null && appItems.size() > 0) {
                        for (Object o : appItems) {
                            // Null entries and entries that are not AppInfo.AppItem are skipped.
                            // Nameless items are logged as "type:id" but still kept.
                            if (o == null) {
                                continue;
                            }
                            if (o instanceof AppInfo.AppItem) {
                                AppInfo.AppItem i = (AppInfo.AppItem) o;
                                if (i.name == null || i.name.length() == 0) {
                                    AppLogger.logError("Services", String.format("no name of app for %d:%d", i.elementType, i.elementId));
                                }
                                newItems.add(i);
                                AppLogger.logInfo("Services", "added app -> " + i.toString());
                            }
                        }
                    }

                    // sort
                    AppInfo.applyOrder(newItems);
                    // Collections.sort is stable, so items the comparator calls equal keep the
                    // order that applyOrder left them in.
                    Collections.sort(newItems, new ServiceComparator());
                }
                items.clear();
                items.addAll(newItems);
                // Runs before the adapter is notified, so the list/empty panel toggle matches the
                // new contents even when no adapter exists yet.
                updateEmptyState();
                if (_refreshAdapter) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    public static String getTabKey() {
        return "main:services";
    }

    private void updateEmptyState() {
        // Treats both a null and an empty list as having no services. In that case the empty panel
        // is shown and the list hidden; otherwise the reverse.
        boolean hasServices = items != null && items.size() > 0;
        if(noServicesLayout != null) {
            noServicesLayout.setVisibility(hasServices ? View.GONE : View.VISIBLE);
        }
        if(listView != null) {
            listView.setVisibility(hasServices ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the tab name under "tab_name", the key that setupViews reads through getArgsOrDefault
     * and that saveStateExtra writes.
     */
    public static ServicesFragment newInstance(String tabName) {
        ServicesFragment f = new ServicesFragment();

        Bundle args = new Bundle();
        args.putString("tab_name", tabName);
        f.setArguments(args);

        return f;
    }

    /**
     * Does nothing on a second call or on a null view. After this runs, listView, noServicesLayout
     * and adapter are set and viewCreated is true.
     */
    public void setupViews(View view, Bundle savedInstanceState) {
        if(viewCreated) {
            return;
        }
        if(view == null) {
            return;
        }

        Bundle args = getArgsOrDefault(savedInstanceState);
        // An absent tab name becomes "" rather than null.
        if (args != null) tabName = BundleUtils.getString(args, "tab_name", "");
        listView = (ListView) view.findViewById(R.id.servicesView);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        listView.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewUtils.styleListView(listView, getMainActivity(), true);

        noServicesLayout = (RelativeLayout) view.findViewById(R.id.noServicesLayout);
        LinearLayout servicesNoServicesCaptionViewLayout = (LinearLayout) view.findViewById(R.id.servicesNoServicesCaptionViewLayout);
        TextView servicesNoServicesCaptionView = (TextView) view.findViewById(R.id.servicesNoServicesCaptionView);
        TextStyleUtils.applyTypeface(servicesNoServicesCaptionView, getMainActivity());
        float messageTextSizeSp = FontSettingsController.getMessagesTextSize();
        TextStyleUtils.setViewTextSize(servicesNoServicesCaptionView, messageTextSizeSp);
        servicesNoServicesCaptionView.setIncludeFontPadding(false);
        TextStyleUtils.setDefaultPadding(servicesNoServicesCaptionView, getMainActivity());
        {
            // Padding on every side equals the caption's text size in pixels, so it follows the
            // font setting. For example, a 42px text size gives 42px of padding all round.
            int paddingPx = (int) servicesNoServicesCaptionView.getTextSize();
            servicesNoServicesCaptionViewLayout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            servicesNoServicesCaptionViewLayout.setBackground(null);
        }

        LinearLayout servicesNoServicesAddServiceLayout = (LinearLayout) view.findViewById(R.id.servicesNoServicesAddServiceLayout);
        TextView servicesNoServicesAddServiceText = (TextView) view.findViewById(R.id.servicesNoServicesAddServiceText);
        TextStyleUtils.applyTypeface(servicesNoServicesAddServiceText, getMainActivity());
        TextStyleUtils.setViewTextSize(servicesNoServicesAddServiceText, messageTextSizeSp);
        servicesNoServicesAddServiceText.setIncludeFontPadding(false);
        {
            // Half the text size is used vertically and the full size horizontally. For example, a
            // 42px text size gives 21px top and bottom and 42px left and right.
            int paddingPx = (int) (servicesNoServicesAddServiceText.getTextSize() * 0.5f);
            servicesNoServicesAddServiceLayout.setPadding(paddingPx * 2, paddingPx, paddingPx * 2, paddingPx);
            View.OnClickListener openAddServiceListener = new View.OnClickListener() {
                public void onClick(View v) {
                    openAddService();
                }
            };
            // The listener goes on both the layout and its text, so a tap on either opens the
            // add-service screen.
            servicesNoServicesAddServiceLayout.setOnClickListener(openAddServiceListener);
            servicesNoServicesAddServiceText.setOnClickListener(openAddServiceListener);
        }
        // Starts hidden; updateEmptyState decides visibility once loadServices has filled the
        // list.
        noServicesLayout.setVisibility(View.GONE);

        // Called before the adapter exists, hence no refresh. The adapter below is given the same
        // items list that this load fills.
        loadServices(false);
        adapter = new ServiceListAdapter(getMainActivity(), items,
                new View.OnClickListener() {
                    public void onClick(View view) {
                        Object tag = view.getTag();
                        if(tag == null) {
                            return;
                        }
                        String startUrl = "";
                        String appName = "";
                        String elementIds = "";
                        String ownUrls = "";
                        String msg;
                        BaseActivity.Payload payload = null;
                        // Click on a row whose tag is the item. For an AppItem, a payload wins and
                        // is executed directly with no screen opened. Otherwise a non-empty url
                        // opens WebAppUrlActivity. A missing url shows a long toast and logs an
                        // error.
                        if (tag instanceof AppInfo.AppItem) {
                            AppInfo.AppItem item = (AppInfo.AppItem) tag;
                            payload = item.payload;
                            if (payload != null) {
                                // execute in place
                                payload.execute(getMainActivity());
                                return;
                            }
                            appName = item.name;
                            startUrl = item.url;
                            ownUrls = item.ownUrls;
                            // The element ids go as "type:id", so elementType 5 and elementId 12
                            // give "5:12".
                            elementIds = String.format("%d:%d", item.elementType, item.elementId);
                            if (startUrl != null && startUrl.length() > 0) {
                                Intent intent = new Intent(getMainActivity(), WebAppUrlActivity.class);
                                BundleUtils.putString(intent, "web_app_title_param", StringUtils.orDefault(appName, ""));
                                BundleUtils.putString(intent, "web_app_start_url_param", StringUtils.orDefault(startUrl, ""));
                                BundleUtils.putString(intent, "web_app_own_urls_param", StringUtils.orDefault(ownUrls, ""));
                                BundleUtils.putString(intent, "web_app_element_ids_param", StringUtils.orDefault(elementIds, ""));
                                BaseActivity.startActivityFromFragment(ServicesFragment.this, intent, "sf:start_app");
                                return;
                            }
                            msg = String.format("Не задана стартовая ссылка для сервиса (%d:%d)", item.elementType, item.elementId);
                            Toast.makeText(getMainActivity(), msg, Toast.LENGTH_LONG).show();
                            AppLogger.logError("Services", "! no startUrl for " + item.toString());
                        }
                        else if (tag instanceof AvatarUser) {
                            AvatarUser item = (AvatarUser) tag;
                            appName = item.getStatusText();
                            startUrl = item.getDisplayName();
                            elementIds = String.format("%d:%d", item.getType(), item.getSubtype());
                            if (startUrl != null && startUrl.length() > 0) {
                                Intent intent = new Intent(getMainActivity(), WebAppUrlActivity.class);
                                BundleUtils.putString(intent, "web_app_title_param", StringUtils.orDefault(appName, ""));
                                BundleUtils.putString(intent, "web_app_start_url_param", StringUtils.orDefault(startUrl, ""));
                                BundleUtils.putString(intent, "web_app_own_urls_param", StringUtils.orDefault("", ""));
                                BundleUtils.putString(intent, "web_app_element_ids_param", StringUtils.orDefault(elementIds, ""));
                                BaseActivity.startActivityFromFragment(ServicesFragment.this, intent, "sf:start_app");
                                return;
                            }
                            msg = String.format("Не задана стартовая ссылка для сервиса (%d:%d)", item.getType(), item.getSubtype());
                            Toast.makeText(getMainActivity(), msg, Toast.LENGTH_LONG).show();
                            AppLogger.logError("Services", "! no startUrl for " + item.toString());
                        }
                    }
                },
                new ServiceListAdapter.MoveListener() {
                    // dir 0 moves the item one place up and any other value moves it one place
                    // down. Nothing happens when canAutoAway() is true, when the item is not in
                    // the list, or when the target falls off either end.
                    public void onMove(final AppInfo.AppItem item, int dir) {
                        if (SessionManager.canAutoAway()) {
                            return;
                        }
                        if (items == null || item == null) {
                            return;
                        }
                        int i = items.indexOf(item);
                        if (i >= 0) {
                            if (dir == 0) {
                                i--;
                            } else {
                                i++;
                            }
                        }
                        ArrayList<Object> reordered = new ArrayList<Object>();
                        reordered.addAll(items);
                        if (i >= 0 && i < reordered.size()) {
                            boolean needAdd = false;
                            // When the target is the last index, removing the item first shrinks
                            // the list. The item is then appended instead of inserted at an index
                            // that no longer exists. For example, in [A,B,C] moving B down gives
                            // target 2, removal leaves [A,C] and the result is [A,C,B]. Moving B
                            // up gives target 0 and [B,A,C].
                            if (i == reordered.size() - 1) {
                                needAdd = true;
                            }
                            reordered.remove(item);
                            if (needAdd) {
                                reordered.add(item);
                            } else {
                                reordered.add(i, item);
                            }
                            // The new order is saved before the list on screen changes. The swap
                            // into items is then posted to listView, and it is skipped when the
                            // list view or the adapter is missing.
                            AppInfo.saveOrder(reordered);
                            if (listView != null && adapter != null) {
                                listView.post(new Runnable() {
                                    public void run() {
                                        items.clear();
                                        items.addAll(reordered);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }
                },
                new ServiceListAdapter.RemoveListener() {
                    // Only dir 0 opens the confirmation dialog; other values are ignored. In the
                    // dialog, choice index 2 confirms the removal and any other index leaves the
                    // list as it is.
                    public void onRemove(final AppInfo.AppItem item, int dir) {
                        if (SessionManager.canAutoAway()) {
                            return;
                        }
                        if (item == null) {
                            return;
                        }
                        if (dir == 0) {
                            ChoiceSet choice = null;
                            BaseActivity activity = null;
                            ChoiceSet.OnChoiceListener onChoiceListener = null;
                            // Items with elementType -3 are only marked used through AppInfo and
                            // dropped locally. If the list view or the adapter is missing, neither
                            // step happens.
                            if (item.elementType == -3) {
                                choice = new ChoiceSet("Сервисы", "Удалить сервис?", 2, -1);
                                activity = getMainActivity();
                                onChoiceListener = new ChoiceSet.OnChoiceListener() {
                                    public void onChoice(ChoiceSet choice, int idx) {
                                        if (idx != 2 || listView == null || adapter == null) return;
                                        listView.post(new Runnable() {
                                            public void run() {
                                                AppInfo.markUsed(item);
                                                items.remove(item);
                                                adapter.notifyDataSetChanged();
                                                updateEmptyState();
                                            }
                                        });
                                    }
                                };
                            } else {
                                choice = new ChoiceSet("Сервисы", "Удалить сервис?", 2, -1);
                                activity = getMainActivity();
                                onChoiceListener = new ChoiceSet.OnChoiceListener() {
                                    public void onChoice(ChoiceSet choice, int idx) {
                                        if (idx != 2) return;
                                        // Other items are looked up in the Catalog by id and type,
                                        // dropped from the list, and then unfollowed through
                                        // FollowUtils. The unfollow runs even when there is no
                                        // view to update.
                                        Element element = Catalog.getElement(item.elementId, item.elementType);
                                        if (listView != null && adapter != null) {
                                            listView.post(new Runnable() {
                                                public void run() {
                                                    items.remove(item);
                                                    adapter.notifyDataSetChanged();
                                                    updateEmptyState();
                                                }
                                            });
                                        }
                                        FollowUtils.setFollow(element, getMainActivity(), false, "Сервисы", true);
                                    }
                                };
                            }
                            DialogActivity.showDialog(activity, choice, onChoiceListener, false);
                        }
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the element page for the tapped row's tag. A negative id or type,
                        // including an item with elementType -3 or a tag of some other type, left
                        // at -1, opens nothing.
                        if(view == null) {
                            return;
                        }
                        Object image = view.getTag();
                        if(image == null) {
                            return;
                        }
                        int elementId = -1;
                        int elementType = -1;
                        if(image instanceof AppInfo.AppItem) {
                            elementId = ((AppInfo.AppItem) image).elementId;
                            elementType = ((AppInfo.AppItem) image).elementType;
                        }
                        else if (image instanceof AvatarUser) {
                            elementId = ((AvatarUser) image).getSubtype();
                            elementType = ((AvatarUser) image).getType();
                        }
                        if(elementId < 0 || elementType < 0) {
                            return;
                        }
                        BaseActivity.openElementPage(getMainActivity(), elementId, elementType);
                    }
                },
                this
        );
        listView.setDivider(null);
        listView.setAdapter(adapter);

        ((ContactsMainMenuActivity) getActivity()).invalidateTab(tabName, "services_create");
        viewCreated = true;
    }

    /**
     * Redraws the rows without reloading the data, for changes that do not alter which items are
     * listed.
     */
    public void refreshAdapter() {
        BaseActivity.postToUi(getMainActivity(), new Runnable() {
            @Override
            public void run() {
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reloads with a redraw each time the fragment resumes. When canAutoAway() is true it also
     * starts UnauthorizedContent.fetch(true), so the AvatarUser list can be refreshed later by a
     * handled message.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((ContactsMainMenuActivity) getActivity()).invalidateTab(tabName, "services_resume");
        loadServices(true);
        if (SessionManager.canAutoAway()) {
            // auto update content
            UnauthorizedContent.fetch(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity) getActivity()).invalidateTab(tabName, "services_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void saveStateExtra(Bundle outState) {
        if(outState == null) {
            return;
        }
        try {
            BundleUtils.putString(outState, "tab_name", StringUtils.orDefault(tabName, ""));
        }
        catch (Exception x) {
        }
    }

    @Override
    protected void restoreSavedState(Bundle savedInstanceState) {
        super.restoreSavedState(savedInstanceState);
        if(savedInstanceState == null) {
            return;
        }
        BundleUtils.BundleValue bv = null;
        // Passes the current tabName as the default and overwrites it only when the bundle
        // actually holds the key.
        bv = BundleUtils.findString(savedInstanceState, "tab_name", tabName);
        if(bv != null && bv.present) {
            tabName = bv.value;
        }
    }

    @Override
    public String getLogTag() {
        // The log tag is the same "main:services" key that getTabKey returns.
        return ServicesFragment.getTabKey();
    }

    @Override
    public String describe() {
        return "ServicesFragment";
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages handled by the base class stop here. Unmatched codes fall through, and false is
        // returned either way, so other handlers still see messages this one acts on.
        if (super.handleMessage(msg)) return true;

        switch (msg.what) {
            case 66:
                // Code 66 reloads only when arg1 is NetworkCodes.SYNC_COMPLETE or 333. Codes 64,
                // 65, 67 and 86 only redraw the rows. Code 185 reloads only when canAutoAway() is
                // true.
                if (msg.arg1 == NetworkCodes.SYNC_COMPLETE || msg.arg1 == 333){
                    loadServices(true);
                }
                break;
            case 3:
                loadServices(true);
                break;
            case 64:
            case 65:
            case 67:
            case 86:
                refreshAdapter();
                break;
            case 185:
                if (SessionManager.canAutoAway()) {
                    loadServices(true);
                }
                break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inner call's result is passed as the second argument of the outer call, and the
        // outer result is discarded.
        SessionManager.getLongStub("SF.onActivityCreated<", SessionManager.getLongStub("SF.onActivityCreated>", 0L));
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates and sets up the layout only the first time. Later calls run clearContentView
        // and return the view kept from before, so setupViews is not repeated for it.
        if(getContentView() == null) {
            View view = inflater.inflate(R.layout.fragment_services_list, container, false);
            viewCreated = false;
            setContentView(view);
            setupViews(view, savedInstanceState);
        }
        else {
            clearContentView();
        }
        return getContentView();
    }

    /**
     * Puts nulls last. It orders two AppItems by descending order, then by ascending rank, then by
     * name ignoring case. Any pair involving another type compares as equal.
     */
    public static final class ServiceComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            if (lhs == null && rhs == null) {
                return 0;
            }
            if (rhs == null) {
                return -1;
            }
            if (lhs == null) {
                return 1;
            }
            if(lhs instanceof AppInfo.AppItem && rhs instanceof AppInfo.AppItem) {
                AppInfo.AppItem lhsi = (AppInfo.AppItem) lhs;
                AppInfo.AppItem rhsi = (AppInfo.AppItem) rhs;
                int res = 0;
                // A higher order sorts first, so order 3 comes before order 1. Rank works the
                // other way: with equal order, rank 1 comes before rank 2.
                res = lhsi.order - rhsi.order;
                if(res != 0) {
                    return -res;
                }
                res = lhsi.rank - rhsi.rank;
                if(res != 0) {
                    return res;
                }
                res = lhsi.getName().compareToIgnoreCase(rhsi.getName());
                return res;
            }
            // Non-AppItem pairs compare as equal, so the stable sort leaves them where they were.
            return 0;
        }
    }
}
