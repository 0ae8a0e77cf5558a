/*
 * Runs the main tabbed screen: a ViewPager2 of fragments, each page named by a tab code string,
 * with a TabLayout of custom tab views, an action bar add button and per-tab menu items. onCreate,
 * a later handler message or onResume calls loadUserInterface. It picks the start tab from the
 * stored preference, the homepage config and the extras, in that order of override, lets setupTabs
 * build the tab list from whether unauthorized content is present, and then jumps to that tab.
 * tabCodes is the shared map from pager positions to codes, read by every tab check, badge lookup
 * and selectTab. Each page selection pushes the page being left onto tabHistory and onBackPressed
 * pops it, while historyArmed keeps jumps the code makes itself out of the history. Badges and the
 * marks icon are redrawn from handler messages through refreshTabCounts, which posts its work to
 * the UI thread.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import ru.talvovan.app_288000059642.adapters.ItemHolder;
import ru.talvovan.app_288000059642.adapters.TabsFragmentAdapter;
import ru.talvovan.app_288000059642.appinfo.FlagsConfig;
import ru.talvovan.app_288000059642.appinfo.ForumCache;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.FlagStorage;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.marks.NotificationsRepresentationController;
import ru.talvovan.app_288000059642.marks.MarkListView;
import ru.talvovan.app_288000059642.marks.MarksListScreen;
import ru.talvovan.app_288000059642.marks.TabStrip;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.VerticalViewPager;
import ru.talvovan.app_288000059642.utils.UnauthorizedContent;
import ru.talvovan.app_288000059642.utils.UpdateTask;
import ru.talvovan.app_288000059642.utils.LoadTimer;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.UpdateChecker;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.UrlRoutes;
import ru.talvovan.app_288000059642.utils.DeepLinkRouter;
import ru.talvovan.app_288000059642.utils.HomepageManager;

/**
 * Serves as the click listener for both the login label and the action bar menu button, but
 * onClick only acts on the menu button's id.
 */
public class ContactsMainMenuActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * These intent and bundle keys are shared by onNewIntent, loadUserInterface, buildTabArgs and
     * selectTab. A value is copied into startArgs only when non-empty, and buildTabArgs turns it
     * into a true flag only when it is exactly the text "true".
     */
    private static final String NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY = "NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY";
    private static final String NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS = "NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS";
    /**
     * loadUserInterface copies this key into startArgs only when its value is "true"; selectTab
     * then asks MarksListScreen to reload.
     */
    private static final String NEED_TO_SHOW_ACTIVE_REMINDERS = "NEED_TO_SHOW_ACTIVE_REMINDERS";

    /**
     * Maps a tab code to its caption. Null, empty or unknown codes give "", and resolveStartTab
     * treats any non-empty result as proof that the value is already a known code. The start page
     * is the one tab that takes its caption from startPageTitle instead of a string resource.
     */
    public static String tabTitle(String fragmentCode) {
        if ((fragmentCode == null) || (fragmentCode.length() == 0)) {
            return "";
        }

        int resId;
        switch (fragmentCode) {
            case "startpage_fragment_code":
                return startPageTitle();
            case "forums_fragment_code":
                resId = R.string.action_forums_name;
                break;
            case "contacts_fragment_code":
                resId = R.string.action_contacts_name;
                break;
            case "services_fragment_code":
                resId = R.string.action_services_name;
                break;
            case "messages_history_fragment_code":
                resId = R.string.action_messages_history_name;
                break;
            case "all_marks_fragment_code":
                resId = R.string.action_attention_on_name;
                break;
            default:
                return "";
        }
        return StringUtils.getAppString(resId);
    }

    /**
     * Read only by getTabsHeight, and only when useCustomHeader is false.
     */
    private TabHost tabHost;

    /**
     * While true, getTabsHeight and setupTabs use headerView instead of tabHost.
     */
    private boolean useCustomHeader = true;

    /**
     * Every use checks this for null before calling it.
     */
    private TabStrip headerView = null;

    /**
     * Bundle key for tabHistory stored as text. saveTabState writes it, and onNewIntent and
     * loadUserInterface read it into tabPageHistory.
     */
    private static final String TAB_PAGE_HISTORY_TAG = "TAB_PAGE_HISTORY_TAG";
    /**
     * Text form of the history, parsed by StringUtils.parseIntStack in loadUserInterface; an empty
     * string yields a fresh empty stack.
     */
    private String tabPageHistory = "";

    /**
     * Pager positions left behind, newest on top. onPageSelected pushes, onBackPressed pops and
     * loadUserInterface replaces the whole stack. The entries index tabCodes, so setupTabs prunes
     * the stack when the tab list gets shorter.
     */
    private Stack<Integer> tabHistory;
    /**
     * false - the next page selection is not pushed into the tab history
     */
    private boolean historyArmed;
    /**
     * Holds the last value passed to onPageScrollStateChanged, which ViewPager2 reports as a
     * scroll state rather than a page index.
     */
    private int currentTabPosition;
    /**
     * Position of the page selected last, -1 until loadUserInterface sets it. onPageSelected
     * pushes this old value before overwriting it, so the history records the page being left.
     */
    private int selectedTabIndex = -1;

    /**
     * The login and user layouts are looked up in initViews, and loadUserInterface swaps their
     * visibility.
     */
    private LinearLayout userLayout = null;
    private LinearLayout loginLayout = null;
    /**
     * Cached by layoutLoginImage so the bitmap is loaded and set on the image view only once.
     */
    private BitmapDrawable aboutBitmap = null;
    private ImageView loginImage = null;
    private TextView loginLabel = null;
    /**
     * Set at the end of a full setupTabs build. While it is true, setupTabs only re-lays out the
     * header. Callers clear it together with userInterfaceStarted to force a rebuild.
     */
    public boolean userInterfaceLoaded = false;

    /**
     * tabsInitialized is set at the end of loadUserInterface, and onResume uses it to choose
     * between refreshing the built tabs and the unauthorized-content path.
     */
    private TabLayout tabLayout;
    private boolean tabsInitialized = false;
    /**
     * The start page availability onResume saw last, so the header is changed only when that
     * availability flips.
     */
    private boolean lastStartPageAvailable = false;

    /**
     * Badge holder and views of the contacts tab. updateContactsBadge looks the views up lazily
     * from the tab's custom view, and setupTabs nulls them when it recreates the tab views.
     */
    private ItemHolder contactsTab = null;
    private static final String TAB_CONTACTS_TAG = "CMMA.TAB_CONTACTS_TAG";
    private RelativeLayout contactsTabLayout = null;
    private TextView contactsTabCount = null;

    /**
     * Badge holder and views of the messages tab, filled the same way by updateMessagesBadge.
     */
    private ItemHolder messagesTab = null;
    private static final String TAB_MESSAGES_HISTORY_TAG = "CMMA.TAB_MESSAGES_HISTORY_TAG";
    private RelativeLayout messagesTabLayout = null;
    private TextView messagesTabCount = null;

    /**
     * Badge holder and views of the forums tab, filled the same way by updateForumsBadge.
     */
    private ItemHolder forumsTab = null;
    private static final String TAB_FORUMS_TAG = "CMMA.TAB_FORUMS_TAG";
    private RelativeLayout forumsTabLayout = null;
    private TextView forumsTabCount = null;

    private ViewPager2 pager;

    /**
     * Kept so that a later full build can unregister the previous callback before adding its own.
     */
    private ViewPager2.OnPageChangeCallback pageChangeCallback;

    private TabsFragmentAdapter tabsAdapter;

    /**
     * Tab codes in pager order: the index of a code here is its page position. setupTabs rebuilds
     * the list, and every isXxxTabSelected check, selectTab and the badge lookups depend on it.
     */
    private ArrayList<String> tabCodes = new ArrayList<>();

    /**
     * Created by refreshActionBar; updateActionBarAdd then switches their icon, text and click
     * handler to match the selected tab.
     */
    private View actionBarAddView = null;
    private ImageView actionBarAddIcon = null;
    private TextView actionBarPlusText = null;
    private TextView actionBarAddText = null;
    private LinearLayout actionBarAddForumLayout = null;

    /**
     * если true - значит лэйаут юзера загружен
     */
    public boolean userInterfaceStarted = false;
    /**
     * для отслеживания изменения авторизован/не авторизован
     */
    private boolean lastAuthorized = false;

    /**
     * Sets the content view, so it must run after super.onCreate and before anything touches the
     * pager or the tab layout. The pager and tabLayout are looked up again on every call. The
     * login and user views are looked up only while still null, so earlier references survive a
     * repeat call. The login label gets this activity as click listener and starts hidden.
     */
    private void initViews() {
        setContentView(R.layout.activity_contacts_main_menu_pager);
        // Assigns pager and hands the same view to VerticalViewPager.configure in one step.
        VerticalViewPager.configure(pager = (ViewPager2) findViewById(R.id.contactsMainMenuPagerViewPager));
        tabLayout = (TabLayout) findViewById(R.id.contactsMainMenuPagerTabLayout);
        if (userLayout == null) {
            userLayout = (LinearLayout) findViewById(R.id.contactsMainMenuPagerUserLayout);
        }
        if (loginLayout == null) {
            loginLayout = (LinearLayout) findViewById(R.id.contactsMainMenuPagerLoginLayout);
        }
        if (loginImage == null) {
            loginImage = (ImageView) findViewById(R.id.contactsMainMenuPagerLoginImage);
        }
        if (loginLabel == null) {
            loginLabel = (TextView) findViewById(R.id.contactsMainMenuPagerLoginLabel);
        }
        loginLabel.setOnClickListener(this);
        TextStyleUtils.applyStyle(loginLabel);
        loginLabel.setVisibility(View.GONE);
    }

    /**
     * Returns the custom view setupTabs put on the tab at this position, or null when tabLayout is
     * missing. For a position without a tab, getTabAt gives null, and the exception from calling
     * getCustomView on it is also turned into null.
     */
    private View getTabView(int position) {
        TabLayout layout = tabLayout;
        if (layout != null) {
            try {
                return layout.getTabAt(position).getCustomView();
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Writes only a fixed marker to the log.
     */
    private void logTabs() {
        AppLogger.logInfo(logTag, ">tabs:cmma");
    }

    /**
     * Re-sizes the login image for the new display size. When the start page is on screen and its
     * fragment is the homepage fragment, that fragment reloads its links through
     * refreshLinks(true).
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        logTabs();
        layoutLoginImage();

        if (isStartPageSelected()) {
            Fragment current = getCurrentFragment();
            if (current instanceof TalvovanHomepageFragment) {
                TalvovanHomepageFragment talvovanHomepageFragment = (TalvovanHomepageFragment) current;
                talvovanHomepageFragment.refreshLinks(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The base class sees each message first, and a true result ends handling there. The remaining
     * codes redraw badges with different refreshTabCounts flags, in the order messages, forums,
     * contacts, update icons, or rebuild the tabs. Only code 185 returns true.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (super.handleMessage(message)) {
            return true;
        }
        switch (message.what) {
            case 12:
                // Clearing both flags makes loadUserInterface run in full again; otherwise it
                // returns at once once the interface has started.
                if (lastAuthorized) {
                    userInterfaceStarted = false;
                    userInterfaceLoaded = false;
                }
                loadUserInterface(null);
                break;
            case 56:
                // Only the messages badge is redrawn.
                refreshTabCounts(true, false, false, false);
                break;
            case 80:
                onContentChanged("cmma.ucb_changed");
                // Only the contacts badge is redrawn, after the content-change handling that also
                // redraws all badges and the marks icon.
                refreshTabCounts(false, false, true, false);
                break;
            case 60:
                refreshTabCounts(false, false, true, false);
                break;
            case 70:
                refreshTabCounts(false, false, true, false);
                updateAllMarksIcon();
                break;
            case 99:
                refreshTabCounts(false, true, false, false);
                break;
            case 185: {
                // the user interface is reloaded when the available unauthorized content has changed
                boolean needReload = !userInterfaceStarted;
                boolean unauthorizedMode = UnauthorizedContent.hasUnauthorizedContent();
                // The checks run in order and stop at the first reason to reload: the interface
                // never started, lastAuthorized no longer matches whether unauthorized content
                // exists, the tabs are not built, or any of the homepage, forums or services tabs
                // does not match the current content. Example: tabCodes contains
                // forums_fragment_code but hasChannels() is now false, so changes becomes 1 and
                // the interface reloads.
                if (!needReload) {
                    needReload = lastAuthorized != unauthorizedMode;
                    if (!needReload) {
                        needReload = !userInterfaceLoaded;
                        if (!needReload) {
                            int changes = 0;
                            if (tabCodes.contains("startpage_fragment_code") != UnauthorizedContent.hasHomepage()) {
                                changes++;
                            }
                            if (tabCodes.contains("forums_fragment_code") != UnauthorizedContent.hasChannels()) {
                                changes++;
                            }
                            if (tabCodes.contains("services_fragment_code") != UnauthorizedContent.hasServices()) {
                                changes++;
                            }
                            needReload = changes > 0;
                        }
                    }
                }
                if (needReload) {
                    // With unauthorized content, both flags are reset so that loadUserInterface
                    // rebuilds the tab list. Without it, the activity is finished and restarted
                    // through finishAndReboot.
                    if (unauthorizedMode) {
                        lastAuthorized = true;
                        userInterfaceStarted = false;
                        userInterfaceLoaded = false;
                        loadUserInterface(null);
                    } else {
                        finishAndReboot(this, false, "RM_UNAUTH_RESULT_RECEIVED no unauth content");
                    }
                }
                return true;
            }
            case 189:
                updateNewVersionIcon("virr");
                break;
            case 64:
            case 67:
                updateAllMarksIcon();
                break;
            case 65:
                onContentChanged("cmma.reminders_changed");
                break;
            case 66:
                // Only a forums update result redraws the forums badge; any other arg1 is ignored.
                if (message.arg1 == NetworkCodes.FORUMS_UPDATE) {
                    refreshTabCounts(false, true, false, false);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The order matters here. The load timer starts before super.onCreate, the common area is set
     * up before initViews, and the tabs are built before the intent is read, because deep links
     * and notification handling may select tabs. With neither a registered user nor unauthorized
     * content, nothing is loaded; onResume or message 185 builds the interface later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the intent is cleared once it has been processed
        boolean resetIntent = false;

        LoadTimer.startContactsTimer();

        super.onCreate(savedInstanceState);

        // initCommonAreaOnce is called on every create; going by its name it does its work once.
        SessionManager.getInstance().initCommonAreaOnce(this);

        initViews();

        if (NClient.registeredUserExists() || UnauthorizedContent.hasUnauthorizedContent()) {
            loadUserInterface(savedInstanceState);

            Intent intent = getIntent();

            // A deep link is followed only on a fresh start, not after recreation from saved
            // state. Its early return leaves the intent in place.
            if (savedInstanceState == null) {
                String ownUrl = BundleUtils.getString(intent, "own_url", null);
                if (ownUrl != null) {
                    StringUtils.registerUrl(ownUrl);
                    DeepLinkRouter.openUrl(ownUrl, this);
                    return;
                }
            }

            // When the notification intent is processed and leaves a result that is not postponed,
            // the activity closes instead of staying on the tabs.
            if (NotificationResponseActivity.processIntent(getIntent(), this)) {
                AppLogger.logInfo("PINTENT", "onCreate processIntent last=" + StringUtils.orDefault(NotificationResponseActivity.getLastProcessed(), "(null)"));
                if (NotificationResponseActivity.getLastProcessed() != null) {
                    if (!NotificationResponseActivity.isPostponed()) {
                        finish();
                        return;
                    }
                }
            }

            resetIntent = true;
        }

        // Swapping in an empty intent stops later getIntent calls, such as the launcher check in
        // shouldFinishDuplicateLaunch, from seeing the original extras, action and category again.
        if (resetIntent) setIntent(new Intent());
    }

    /**
     * A deep link takes priority. Otherwise a notification intent is tried, and only when that is
     * not handled is the start tab read from the intent, with the stored preference as fallback.
     * The finally block clears the intent on every path, including the early return.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            String ownUrl = BundleUtils.getString(intent, "own_url", null);
            if (ownUrl != null) {
                StringUtils.registerUrl(ownUrl);
                DeepLinkRouter.openUrl(ownUrl, this);
                return;
            }
            if (intent != null) {
                if (!NotificationResponseActivity.processIntent(intent, this)) {
                    HashMap<String, String> startArgs = new HashMap<>();

                    String defaultStartActivity = PrefsCache.getString2("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", "", true);
                    String startActivity = BundleUtils.getString(intent, "start_tab_activity", defaultStartActivity);
                    // This only stores the text; the stack itself is rebuilt from it only by
                    // loadUserInterface.
                    tabPageHistory = BundleUtils.getString(intent, TAB_PAGE_HISTORY_TAG, "");

                    String tmp = BundleUtils.getString(intent, NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY, null);
                    if ((tmp != null) && (tmp.length() > 0))
                        startArgs.put(NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY, tmp);

                    tmp = BundleUtils.getString(intent, NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS, null);
                    if ((tmp != null) && (tmp.length() > 0))
                        startArgs.put(NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS, tmp);

                    // Turns a legacy caption or an unknown value into a real tab code before the
                    // lookup.
                    startActivity = resolveStartTab(startActivity);

                    // A tab last invalidated with this same code through invalidateTab is not
                    // selected again.
                    if (!startActivity.equals(pendingTabCode)) {
                        selectTab(startActivity, startArgs, false, false, "onNewIntent");
                    }
                }
                else {
                    SessionManager.logEvent("PINTENT", "onNewIntent processIntent");
                }
            }
        }
        finally {
            setIntent(new Intent());
        }
    }

    public void openSearch(boolean isSearch){
        openSearchOrCatalog(isSearch, null);
    }
    /**
     * The global search screen opens only for a search on the default or test brand; every other
     * call opens the users catalog. A given element is passed as type, colon and id, so type 3
     * with id 42 becomes "3:42".
     */
    public void openSearchOrCatalog(boolean isSearch, Element element){
        if( isSearch && ( GroupSeeder.isDefaultBrand() || ( GroupSeeder.isTestBrand()))) {
            Intent intent = new Intent(this, GlobalSearchActivity.class);
            // Search type 0 is used here, while openMessagesSearch passes 1 to the same screen.
            BundleUtils.putInt(intent, "global_search_type", 0);

            BundleUtils.putString(intent, "global_checkbox_string", "1;0;0;");

            if (element != null)
                BundleUtils.putString(intent, "GLOBAL_SEARCH_DEFAULT_ELEMENT", String.format("%d%s%d", element.getType(), ':', element.getId()));

            BaseActivity.startActivitySafe(this, intent, "cmma:startUsersCatalogActivity");
        }
        else {
            Intent intent = new Intent(this, UsersCatalogActivity.class);

            if (element != null)
                BundleUtils.putString(intent, "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", String.format("%d%s%d", element.getType(), ':', element.getId()));
            BaseActivity.startActivitySafe(this, intent, "cmma:startUsersCatalogActivity");
        }
    }

    //marks
    public void openMyMarks() {
        BaseActivity.openMarks(this, NClient.getGroup(), false);
    }

    //messages
    public void openMessagesSearch(){
        Intent intent = new Intent(this, GlobalSearchActivity.class);
        BundleUtils.putInt(intent, "global_search_type", 1);
        BaseActivity.startActivitySafe(this,intent,"cmma:startUserMessagesSearchActivity");
    }

    //forums
    public void openCreateCommunity(){
        BaseActivity.startActivitySafe(this,new Intent(this,ManageForumsActivity.class), "cmma:startCreateTalvovanCommunityActivity");
    }

    //services
    public void openAddApplication() {
        BaseActivity.startActivitySafe(this, new Intent(this, AddApplicationActivity.class), "cmma:startAddApplicationActivity");
    }

    /**
     * True only when this activity is not the task root yet was started from the launcher with
     * ACTION_MAIN, so the task already had a root activity before this launch. onResume then
     * finishes this activity.
     */
    private boolean shouldFinishDuplicateLaunch() {
        if (!isTaskRoot()
                && getIntent() != null
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)
                )
        {
            AppLogger.logWarning("CMMAOnResume", "! second launch detected !");
            return true;
        }

        AppLogger.logVerbose("CMMAOnResume", "standard launch");
        return false;
    }

    /**
     * Once the tabs are built, each resume runs setupTabs again (after a build it only re-lays out
     * the header), shows or hides the start page in the header when its availability changed, and
     * refreshes the title. Before that, once unauthorized content is neither being fetched nor due
     * for a fetch, it either builds the interface from that content or restarts the app. The timer
     * started in onCreate stops at the end.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (shouldFinishDuplicateLaunch()) {
            finish();
        }

        if (tabsInitialized) {
            AppLogger.logInfo("CMMA", "onResume>initTabs");

            Bundle extras = getStartExtras(null);
            setupTabs(extras);

            boolean startPageAvailable = isStartPageAvailable();
            if (startPageAvailable != lastStartPageAvailable) {
                if (userInterfaceLoaded && headerView != null)
                    headerView.setTabVisible("startpage_fragment_code", startPageAvailable);
                lastStartPageAvailable = startPageAvailable;
            }

            updateTitle();
        } else if (!UnauthorizedContent.isFetching() && !UnauthorizedContent.shouldFetch()) {
            if (UnauthorizedContent.hasUnauthorizedContent()) {
                lastAuthorized = true;
                userInterfaceStarted = false;
                userInterfaceLoaded = false;
                loadUserInterface(null);
            } else {
                finishAndReboot(this, false, "RM_UNAUTH_RESULT_RECEIVED no unauth content");
            }
        }

        LoadTimer.stopContactsTimer();
    }

    /**
     * The checks run in a fixed order and the first match wins. The messages test looks at the
     * current fragment's type, while the others compare pager positions. Any other tab falls back
     * to the base class.
     */
    @Override
    public int getActiveTabType()
    {
        if (isMessagesTabSelected()) return 1;
        if (isForumsTabSelected()) return 2;
        if (isAllMarksTabSelected()) return 3;
        if (isServicesTabSelected()) return -10;
        return super.getActiveTabType();
    }

    /**
     * Static lookup table read by resolveTabAlias.
     */
    private static HashMap<String, String> tabCodeAliases = new HashMap<String, String>();

    /**
     * Looks the stored code up in the alias map. A null or unmapped code gives the contacts tab
     * code.
     */
    public static String resolveTabAlias(String storedCode) {
        if (storedCode != null) {
            String mapped = tabCodeAliases.get(storedCode);
            if (mapped != null) return mapped;
        }
        return "contacts_fragment_code";
    }

    /**
     * A value tabTitle already recognises is returned unchanged. Otherwise the value is compared
     * with each localized tab caption, so a preference saved as a caption still maps to a code;
     * for example, the forums caption gives forums_fragment_code. Anything else falls back to
     * contacts for org, com or default brands, or else to the start page when available, or else
     * to services. An empty string skips all comparisons and gets that fallback.
     */
    public static String resolveStartTab(String defaultStartActivity) {
        if (tabTitle(defaultStartActivity).length() > 0) return defaultStartActivity;

        boolean isOrgBrandEtc = GroupSeeder.isAnyOrgOrComBrand() || GroupSeeder.isDefaultBrand();
        String defaultVal = isOrgBrandEtc ? "contacts_fragment_code" :
                (isStartPageAvailable() ? "startpage_fragment_code" : "services_fragment_code");

        boolean isAlias = false;
        String code = null;
        if (defaultStartActivity != null) {
            if (defaultStartActivity.length() > 0) {
                if (defaultStartActivity.equals(StringUtils.getAppString(R.string.action_brandpage_name))) {
                    isAlias = true;
                    code = "startpage_fragment_code";
                } else if (defaultStartActivity.equals(StringUtils.getAppString(R.string.action_contacts_name))) {
                    isAlias = true;
                    code = "contacts_fragment_code";
                } else if (defaultStartActivity.equals(StringUtils.getAppString(R.string.action_messages_history_name))) {
                    isAlias = true;
                    code = "messages_history_fragment_code";
                } else if (defaultStartActivity.equals(StringUtils.getAppString(R.string.action_forums_name))) {
                    isAlias = true;
                    code = "forums_fragment_code";
                } else if (defaultStartActivity.equals(StringUtils.getAppString(R.string.action_services_name))) {
                    isAlias = true;
                    code = "services_fragment_code";
                } else if (defaultStartActivity.equals(StringUtils.getAppString(R.string.action_attention_on_name))) {
                    isAlias = true;
                    code = "all_marks_fragment_code";
                }
            }
        }

        // isAlias and a non-null code are always set together. The preference is rewritten only
        // when it still holds exactly this caption, so the next call takes the first branch; a
        // caption that came from an intent extra leaves a different stored value alone.
        if (isAlias) {
            if (code != null) {

                String key = "ini_contacts_main_menu_start_tab_name";

                String storedValue = PrefsCache.getString2("App_Settings_Prefs_File", key, "", true);

                if (storedValue.equals(defaultStartActivity)) {
                    PrefsCache.putString("App_Settings_Prefs_File", key, code, true);
                }
            }
        }

        return (code != null) ? code : defaultVal;
    }

    /**
     * This method and the two after it open the same user screen and differ only in the localized
     * screen name passed as user_activity. A userId of zero or below does nothing.
     */
    public void openUserMessages(int userId, boolean isSkipImport)
    {
        if (userId > 0)
        {
            Intent intent = new Intent(this, OtherUserActivity.class);
            BundleUtils.putString(intent, "bundle_param_element", Element.formatPair(2, userId));
            BundleUtils.putBoolean(intent, "from_default", isSkipImport);
            BundleUtils.putString(intent, "user_activity", StringUtils.getLocalizedString(this, R.string.action_messages_with_user));
            startActivitySafe(this, intent, "cmma:user_msgs>"+userId);
        }
    }

    public void openUserInfo(int userId, boolean isSkipImport)
    {
        if (userId > 0)
        {
            Intent intent = new Intent(this,OtherUserActivity.class);
            BundleUtils.putString(intent, "bundle_param_element", Element.formatPair(2, userId));
            BundleUtils.putBoolean(intent, "from_default", isSkipImport);
            BundleUtils.putString(intent, "user_activity", StringUtils.getLocalizedString(this, R.string.action_other_user_info));
            startActivitySafe(this,intent,"cmma:user_info>"+userId);
        }
    }

    public void openUserMarks(int userId, boolean isSkipImport)
    {
        if (userId > 0)
        {
            Intent intent = new Intent(this,OtherUserActivity.class);
            BundleUtils.putString(intent, "bundle_param_element", Element.formatPair(2, userId));
            BundleUtils.putBoolean(intent, "from_default", isSkipImport);
            BundleUtils.putString(intent, "user_activity", StringUtils.getLocalizedString(this, R.string.action_marks_with_user));
            startActivitySafe(this,intent,"cmma:user_marks>"+userId);
        }
    }

    /**
     * Element ids below -1 and negative types are ignored, and nothing starts when
     * createForumIntent returns null.
     */
    public void openForum(int elementId, int typeId, boolean brandSwitch)
    {
        if (elementId >= -1 && typeId >= 0) {
            Intent intent = BaseActivity.createForumIntent(this, elementId, typeId, brandSwitch, "");
            if (intent != null) {
                startActivitySafe(this, intent, String.format("cmma:forum>%d:%d",typeId, elementId));
            }
        }
    }

    /**
     * Needs both inherited views to be present. The holder is created on demand and registered
     * with IconAnimator as an active target while an update is available. With no update it is
     * deregistered, dropped and its layout hidden, so the next call starts with a fresh holder.
     */
    @Override
    public void updateNewVersionIcon(String text) {
        RelativeLayout imageLayout = updateImageLayout;
        if (imageLayout != null) {
            TextView countText = updateCountText;
            if (countText != null) {

                if (newVersionIcon == null) newVersionIcon = new ItemHolder();
                ItemHolder icon = newVersionIcon;
                icon.layout = imageLayout;
                icon.label = countText;
                icon.text = "CMMA.NEW_VERSION_ICON_TAG";
                icon.payload = this;

                // An update counts as available when UpdateTask reports a status of zero or more,
                // or when UpdateChecker says so.
                boolean updateAvailable = (UpdateTask.getUpdateStatus() >= 0) || UpdateChecker.isUpdateAvailable();
                updateCountText.setText("");
                if (updateAvailable) {
                    IconAnimator.registerTarget(333, newVersionIcon, true, "newVersionMainMenuIcon", this);
                } else {
                    IconAnimator.registerTarget(333, newVersionIcon, false, "newVersionMainMenuIcon", this);
                    newVersionIcon = null;
                    updateImageLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * After the base handling, the contacts list fragment, when it is on screen, refreshes its
     * notifications.
     */
    @Override
    public void refreshFragmentOnHide() {
        super.refreshFragmentOnHide();
        Fragment currentFragment = this.getCurrentFragment();
        if (currentFragment != null) {
            if (currentFragment instanceof ContactListFragment) {
                ContactListFragment contactListFragment = (ContactListFragment)currentFragment;
                contactListFragment.updateTalvovanNotifications();
            }
        }
    }

    /**
     * 1 - scroll the forums to the first unread, 0 - scroll the messages history to the first unread
     */
    public boolean dispatchFragmentAction(int fragmentActionCode) {
        try {
            Fragment current = getCurrentFragment();
            if (current != null) {
                if ((fragmentActionCode == 1) && (current instanceof ForumsFragment)) {
                    ((ForumsFragment) current).scrollToFirstUnread();
                    return true;
                } else if ((fragmentActionCode == 0) && (current instanceof MessagesHistoryFragment)) {
                    ((MessagesHistoryFragment) current).scrollToFirstUnread();
                    return true;
                }
            }
        } catch (Exception ex) {
            // the action is simply not performed
        }

        return false;
    }

    public boolean scrollMessagesToFirstUnread() {
        return dispatchFragmentAction(0);
    }

    public boolean scrollForumsToFirstUnread() {
        return dispatchFragmentAction(1);
    }

    /**
     * The first matching tab wins. With no match, for example the all-marks tab, the result is
     * null.
     */
    @Override
    public String getHelpPage() {
        if (isContactsTabSelected()) return UrlRoutes.getContactsUrl();
        if (isMessagesTabSelected()) return UrlRoutes.getDialogsUrl();
        if (isForumsTabSelected()) return UrlRoutes.getFeedsUrl();
        if (isServicesTabSelected()) return UrlRoutes.getAppsUrl();
        if (isStartPageSelected()) return UrlRoutes.getHomeUrl();

        return null;
    }

    @Override
    public boolean isTabbedLayout() {
        return true;
    }

    /**
     * Writes the keys that loadUserInterface and onNewIntent read back: first_launch_tag as false,
     * the selected tab code (null when no check matches) and tabHistory as text. Any exception is
     * swallowed and the bundle may then be left partly filled.
     */
    @Override
    public void saveTabState(Bundle extras) {
        if (extras == null) return;
        try {
            BundleUtils.putBoolean(extras, "first_launch_tag", false);
            String value = null;
            if (isStartPageSelected()) value = "startpage_fragment_code";
            else if (isContactsTabSelected()) value = "contacts_fragment_code";
            else if (isMessagesTabSelected()) value = "messages_history_fragment_code";
            else if (isForumsTabSelected()) value = "forums_fragment_code";
            else if (isServicesTabSelected()) value = "services_fragment_code";
            else if (isAllMarksTabSelected()) value = "all_marks_fragment_code";
            BundleUtils.putString(extras, "start_tab_activity", value);
            // stackToString here pairs with parseIntStack in loadUserInterface.
            value = StringUtils.stackToString(tabHistory);
            BundleUtils.putString(extras, TAB_PAGE_HISTORY_TAG, value);
        } catch (Exception ex) {
            // the state is not saved
        }
    }

    public boolean isForumsFragment() {
        Fragment current = this.getCurrentFragment();
        return (current != null) && (current instanceof ForumsFragment);
    }

    public boolean isContactsOrMessagesFragment() {
        Fragment current = this.getCurrentFragment();
        return (current != null) && ((current instanceof ContactListFragment) || (current instanceof MessagesHistoryFragment));
    }

    /**
     * The last code passed to invalidateTab, empty at start. onNewIntent skips selecting a tab
     * equal to it.
     */
    private String pendingTabCode = "";

    /**
     * An empty code is replaced by the code of the tab on screen, and stays empty if no check
     * matches. The action bar is rebuilt in every case.
     */
    public void invalidateTab(String code, String caller) {
        AppLogger.logInfo("CMMA", String.format("invalidateTabByFragment \"%s\" reason=\"%s\"", StringUtils.orDefault(code, "!null_fragment!"), StringUtils.orDefault(caller, "!null_reason!")));
        if (StringUtils.isEmpty(code)) {
            if (isContactsTabSelected()) code = "contacts_fragment_code";
            else if (isMessagesTabSelected()) code = "messages_history_fragment_code";
            else if (isForumsTabSelected()) code = "forums_fragment_code";
            else if (isServicesTabSelected()) code = "services_fragment_code";
            else if (isStartPageSelected()) code = "startpage_fragment_code";
            else if (isAllMarksTabSelected()) code = "all_marks_fragment_code";
        }
        pendingTabCode = code;
        refreshActionBar();
    }

    /**
     * Uses the HomepageManager caption when a homepage exists, else a fixed title, so tabTitle for
     * the start page depends on the current homepage state.
     */
    public static String startPageTitle() {
        if (HomepageManager.hasHomepage()) return HomepageManager.getCaption();
        return "Домашняя страница";
    }

    /**
     * Builds the start state of one tab. Forums, messages history and all marks each get a single
     * flag, true only when the matching extra is exactly "true", so "1" or "yes" stay false. Other
     * codes and null inputs give null, and setupTabs stores that null as it is.
     */
    private TabsFragmentAdapter.TabState buildTabArgs(String tabCode, Bundle extras) {
        if ((tabCode == null) || (extras == null)) return null;
        TabsFragmentAdapter.TabState state = null;
        switch (tabCode) {
            case "forums_fragment_code":
                state = new TabsFragmentAdapter.TabState();
                state.forumsFlag = BundleUtils.getString(extras, NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS, "").equals(String.valueOf(true));
                break;
            case "messages_history_fragment_code":
                state = new TabsFragmentAdapter.TabState();
                state.historyFlag = BundleUtils.getString(extras, NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY, "").equals(String.valueOf(true));
                break;
            case "all_marks_fragment_code":
                state = new TabsFragmentAdapter.TabState();
                // The marks tab keeps its reminders flag in the contactsFlag field of the state.
                state.contactsFlag = BundleUtils.getString(extras, NEED_TO_SHOW_ACTIVE_REMINDERS, "").equals(String.valueOf(true));
                break;
            default:
                break;
        }
        return state;
    }

    /**
     * After the first full build, later calls only re-lay out the header while userInterfaceLoaded
     * stays true. A full build recreates tabCodes, the adapter, the tab mediator, the page
     * callback and the tab views, and resets the cached badge views. userInterfaceLoaded is set
     * even when the pager or tabLayout is missing.
     */
    private void setupTabs(final Bundle extras) {
        if (userInterfaceLoaded) {
            if (useCustomHeader && headerView != null) {
                headerView.layoutTabs();
            }
            return;
        }

        if ( (pager != null) && (tabLayout != null) ) {

            // The old size is kept so that a shorter rebuilt list can be detected further down.
            int oldTabCount = tabCodes.size();
            tabCodes.clear();
            int tabCount = 0;

            final HashMap<String, TabsFragmentAdapter.TabState> tabStates = new HashMap<>();

            // When present, the start page is always added first, at position 0.
            if (isStartPageAvailable()) {
                tabCodes.add("startpage_fragment_code");
                tabCount++;
            }

            // In unauthorized mode, only channels and services can follow, in that order.
            // Otherwise the five fixed tabs follow, so a homepage plus a signed-in user gives six
            // tabs at positions 0 to 5.
            if (UnauthorizedContent.hasUnauthorizedContent()) {
                if (UnauthorizedContent.hasChannels()) {
                    tabCodes.add("forums_fragment_code");
                    tabStates.put("forums_fragment_code", buildTabArgs("forums_fragment_code", extras));
                    tabCount++;
                }
                if (UnauthorizedContent.hasServices()) {
                    tabCodes.add("services_fragment_code");
                    tabCount++;
                }
            } else {

                tabCodes.add("contacts_fragment_code");
                tabCodes.add("messages_history_fragment_code");
                tabCodes.add("forums_fragment_code");
                tabCodes.add("services_fragment_code");
                tabCodes.add("all_marks_fragment_code");
                tabCount += 5;

                tabStates.put("messages_history_fragment_code", buildTabArgs("messages_history_fragment_code", extras));
                tabStates.put("forums_fragment_code", buildTabArgs("forums_fragment_code", extras));
                tabStates.put("all_marks_fragment_code", buildTabArgs("all_marks_fragment_code", extras));
            }

            // The strip is hidden with one tab or none; for example, unauthorized content with
            // only a homepage shows a single page and no strip.
            tabLayout.setVisibility((tabCount > 1) ? View.VISIBLE : View.GONE);

            tabsAdapter = new TabsFragmentAdapter(getSupportFragmentManager(), getLifecycle(), this, tabCodes, tabStates);
            pager.setAdapter(tabsAdapter);
            // Keeps every page created instead of recycled off screen. With six tabs the limit is
            // 5; a single tab gets 1, as ViewPager2 takes no 0.
            pager.setOffscreenPageLimit(Math.max(1, tabCodes.size() - 1));

            // attach fills tabLayout with one tab per adapter page. The empty configuration leaves
            // the tabs blank until the loop below sets their custom views.
            new TabLayoutMediator(tabLayout, pager,
                    new TabLayoutMediator.TabConfigurationStrategy() {
                        @Override
                        public void onConfigureTab(TabLayout.Tab tab, int position) {
                        }
                    }
            ).attach();

            // The callback of an earlier full build is replaced, so one callback stays registered.
            if (pageChangeCallback != null) pager.unregisterOnPageChangeCallback(pageChangeCallback);
            pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrollStateChanged(int position) {
                    super.onPageScrollStateChanged(position);
                    currentTabPosition = position;
                }

                @Override
                public void onPageSelected(int position) {
                    // While armed, the page being left is pushed. A disarmed selection, caused by
                    // loadUserInterface or onBackPressed, is not recorded and re-arms the flag.
                    // Example: on tab 1 the user picks tab 3, so 1 is pushed and selectedTabIndex
                    // becomes 3; Back pops 1, and the move to 1 pushes nothing.
                    if (historyArmed) {
                        tabHistory.push(selectedTabIndex);
                    }
                    else
                        historyArmed = true;
                    selectedTabIndex = position;
                    // The add button and title follow every selection through this call.
                    refreshActionBar();
                }
            };
            pager.registerOnPageChangeCallback(pageChangeCallback);
            historyArmed = true;

            // Each tab gets the indicator view built by the adapter for its position; getTabView
            // and the badge updates read these views later.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                tabLayout.getTabAt(i).setCustomView(tabsAdapter.createTabIndicator(i));
            }
            // Badge views are looked up again from the new tab views.
            contactsTabLayout = null;
            contactsTabCount = null;
            messagesTabLayout = null;
            messagesTabCount = null;
            forumsTabLayout = null;
            forumsTabCount = null;

            // When the rebuilt list is shorter, every 0 entry is removed from the history. For
            // example [0, 2, 0, 1] becomes [2, 1]. lastIndexOf(0) boxes 0 to an Integer, and
            // remove(pos) removes by index because pos is an int.
            if ( (oldTabCount > 0) && (tabCodes.size() < oldTabCount) ) {
                if (tabHistory != null) {
                    int pos = 0;
                    while ((pos = tabHistory.lastIndexOf(0)) >= 0) {
                        tabHistory.remove(pos);
                    }
                    if (pager.getCurrentItem() == 0) pager.setCurrentItem(0);
                }
            }

        }

        userInterfaceLoaded = true;
    }

    /**
     * Runs on every page selection and from invalidateTab. The menu button is wired once, detected
     * through hasOnClickListeners. The add view is inflated and installed when hasCustomActionBar
     * is false, followed by setCustomActionBar(true). The title and add button are updated on
     * every call.
     */
    @Override
    public void refreshActionBar() {
        super.refreshActionBar();
        // The main menu button of the action bar; onClick opens the menu.
        ImageView menuButton = actionBarLayout != null ? (ImageView) actionBarLayout.findViewById(R.id.contactsActionBarLayoutBtnBack) : null;
        if (menuButton != null && !menuButton.hasOnClickListeners()) {
            menuButton.setImageDrawable(DrawableUtils.getDrawable(getMenuIcon()));
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(this);
        }
        if (!hasCustomActionBar()) {
            if (actionBarActions != null) {
                // Old views are removed first so a rebuild leaves exactly one add view in the
                // container.
                actionBarActions.removeAllViews();
                actionBarActions.setGravity(Gravity.CENTER_VERTICAL);

                // The cast requires the actions container to sit in a RelativeLayout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)actionBarActions.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                actionBarActions.setLayoutParams(params);

                this.actionBarAddView = BaseActivity.getInflater(this).inflate(R.layout.forums_action_bar_add_layout, null);

                actionBarAddIcon = this.actionBarAddView.findViewById(R.id.forumsActionBarImageView);
                actionBarPlusText = this.actionBarAddView.findViewById(R.id.forumsActionBarPlusText);
                actionBarAddText = this.actionBarAddView.findViewById(R.id.forumsActionBarAddText);
                if (actionBarPlusText != null) {
                    TextStyleUtils.applyActionBarStyle(actionBarPlusText, this);
                    actionBarPlusText.setText("");
                    actionBarPlusText.setVisibility(View.INVISIBLE);
                }
                if (actionBarAddText != null) {
                    TextStyleUtils.applyActionBarStyle(actionBarAddText, this);
                }

                actionBarAddForumLayout = this.actionBarAddView.findViewById(R.id.forumsActionBarAddForumLayout);
                // The padding is read before the background changes because setting a background
                // can replace a view's padding with the drawable's; it is put back below.
                int pl = actionBarAddForumLayout.getPaddingLeft();
                int pt = actionBarAddForumLayout.getPaddingTop();
                int pr = actionBarAddForumLayout.getPaddingRight();
                int pb = actionBarAddForumLayout.getPaddingBottom();

                GradientDrawable background = ((GradientDrawable) actionBarAddForumLayout.getBackground());

                // newDrawable().mutate() gives this view its own copy, so setColor does not also
                // recolor other views sharing the same background resource.
                GradientDrawable modifiedDrawable = (GradientDrawable) background.getConstantState().newDrawable().mutate();

                modifiedDrawable.setColor(Color.parseColor("#ECEBF9"));
                WebCompat.setBackgroundCompat(actionBarAddForumLayout, modifiedDrawable);

                // A 5dp left offset; at a density of 3.0 that is 15 pixels.
                int addActionOffsetLeft = (int) TextStyleUtils.dpToPx(5.0F, this);
                actionBarAddView.setPadding(addActionOffsetLeft, 0, 0, 0);
                actionBarAddForumLayout.setPadding(pl, pt, pr, pb);

                actionBarActions.addView(actionBarAddView);
                actionBarActions.setGravity(Gravity.CENTER_VERTICAL);
            }
            setCustomActionBar(true);
        }
        updateTitle();
        updateActionBarAdd();

        if (actionBarActions != null) {
            // refreshActionBar also runs inside a layout pass (a tab selected while the pager lays
            // out), which drops the requests made then: the changed icon and text ask after it.
            actionBarActions.post(new Runnable() {
                @Override
                public void run() {
                    if (actionBarAddIcon != null) actionBarAddIcon.requestLayout();
                    if (actionBarAddText != null) actionBarAddText.requestLayout();
                }
            });
            actionBarActions.invalidate();
        }
    }

    /**
     * The title follows the pager position through tabCodes, and canAutoAway replaces it with a
     * fixed string. With no pager or an empty tab list, the code is "" and tabTitle returns "".
     */
    public void updateTitle() {
        String code = "";
        if ( (pager != null) && (tabCodes.size() > 0) ) {
            int pos = pager.getCurrentItem();
            code = tabCodes.get(pos);
        }
        String title = SessionManager.canAutoAway() ? "Войти" : tabTitle(code);

        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hidden with canAutoAway and on the start page, since only the five other tabs match. On the
     * default or test brand, and on the messages tab, the button shows the search icon and text.
     * On contacts or marks otherwise the icon is hidden, and on the rest it shows the plus icon.
     */
    private void updateActionBarAdd() {
        if (actionBarActions == null) return;
        if (SessionManager.canAutoAway()) {
            actionBarActions.setVisibility(View.GONE);
            return;
        }
        final boolean contacts = isContactsTabSelected();
        final boolean messages = isMessagesTabSelected();
        final boolean forums = isForumsTabSelected();
        final boolean services = isServicesTabSelected();
        final boolean marks = isAllMarksTabSelected();
        if (!contacts && !messages && !forums && !services && !marks) {
            actionBarActions.setVisibility(View.GONE);
            return;
        }
        if (actionBarAddForumLayout != null) {
            boolean search = GroupSeeder.isDefaultBrand() || GroupSeeder.isTestBrand() || messages;
            ImageView icon = actionBarAddIcon;
            if (icon != null) {
                boolean showIcon = true;
                if (search) {
                    icon.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_add_btn_search"));
                } else if (contacts || marks) {
                    showIcon = false;
                } else {
                    icon.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_plus_blue"));
                }
                actionBarAddIcon.setVisibility(showIcon ? View.VISIBLE : View.GONE);
            }
            TextView addText = actionBarAddText;
            if (addText != null) {
                addText.setText(search ? "Поиск"
                        : contacts ? "Справочник"
                        : marks ? "Мои пометки"
                        : "Добавить");
            }
            // The listener captures this call's tab flags. It matches the selected tab only
            // because refreshActionBar, and with it this method, runs on every page selection.
            actionBarAddForumLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (forums) {
                        openCreateCommunity();
                    } else if (services) {
                        openAddApplication();
                    } else if (contacts) {
                        openSearch(true);
                    } else if (messages) {
                        openMessagesSearch();
                    } else if (marks) {
                        openMyMarks();
                    }
                }
            });
        }
        actionBarActions.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a layered spec string for DrawableUtils.getDrawable, with layers separated by ';': a
     * base image, a checkmark, a star, a clock while no reminder is active, and a flag. The star
     * uses its enabled variant when Element.hiddenElements is not empty. Without a marks tab or
     * its indicator view, nothing happens.
     */
    private void updateAllMarksIcon() {
        int pos = tabCodes.indexOf("all_marks_fragment_code");
        View tab = (pos < 0) ? null : getTabView(pos);
        if (tab == null) return;
        ImageView indicatorImage = tab.findViewById(R.id.tabWithNumberIndicatorImg);
        if (indicatorImage == null) return;
        ImageView alarmImage = tab.findViewById(R.id.tabWithNumberAlarmImg);

        StringBuilder iconSpec = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|%sf", 0.512F, 0.8F));
        iconSpec.append(";");
        iconSpec.append(String.format("@drawable;vmg_marks_checkmark*scaleXY=%sf|%sf*ALIGN=BR", 1.55F, 0.99200004F));
        boolean hasFavorites = Element.hiddenElements.size() > 0;
        iconSpec.append(";");
        iconSpec.append(String.format("@drawable;vmg_marks_favorite_star%s*scaleXY=%sf|%sf*ALIGN=TL|offsetx=110%%|offsety=-12%%",
                hasFavorites ? "_enabled" : "", 3.2F, 2.048F));
        boolean hasReminders = Element.getCountA() > 0;
        // Active reminders need getCountA() above zero and getCountC() above zero; in that case
        // the clock layer is left out of the spec.
        boolean hasActiveReminders = hasReminders && Element.getCountC() > 0;
        // active reminders are shown by the separate animated clock image
        if (!hasActiveReminders) {
            String clockName = hasReminders ? "vmg_clock_color" : "vmg_clock_empty";
            iconSpec.append(";");
            iconSpec.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=BL|offsetx=10%%|offsety=-5%%", clockName, 3.0F, 1.92F));
        }
        // With flags disabled, or no current flag, the generic tab flag image is used.
        int flagId = FlagsConfig.isFlagsEnabled() ? FlagStorage.instance.getCurrentFlag() : 0;
        String flagSpec = "@drawable;" + (flagId > 0 ? MarkListView.getFlagDrawableName(flagId, false) : "vmg_tabs_flag")
                + String.format("*scaleXY=%sf|%sf*ALIGN=TL|offsetx=30%%", 4.0F, 2.5600002F);
        iconSpec.append(";").append(flagSpec);

        if (alarmImage != null) {
            if (hasActiveReminders) {
                float screenWidth = DrawableUtils.getScreenWidth(this);
                float screenHeight = DrawableUtils.getScreenHeight(this);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) alarmImage.getLayoutParams();
                // The margins scale with the screen: a width of 1080 gives a 27-pixel left margin
                // and a height of 1920 a 24-pixel bottom margin.
                layoutParams.setMargins((int) (screenWidth * 10.0F / 400.0F), 0, 0, (int) (screenHeight * 5.0F / 400.0F));
                alarmImage.setLayoutParams(layoutParams);
                alarmImage.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_clock_color_scale=3.0f"));
                // The alarm image becomes visible only when registerTarget returns zero or more.
                if (IconAnimator.registerTarget(111, alarmImage, true, "allMarksAlarmsIcon", this) >= 0) {
                    alarmImage.setVisibility(View.VISIBLE);
                }
            } else {
                // Pivot and rotation are reset only when deregistration returns 0; the image is
                // hidden either way.
                if (IconAnimator.registerTarget(111, alarmImage, false, "allMarksAlarmsIcon", this) == 0) {
                    alarmImage.setPivotX(0.0F);
                    alarmImage.setPivotY(0.0F);
                    alarmImage.setRotation(0.0F);
                }
                alarmImage.setVisibility(View.GONE);
            }
        }
        // Half the icon size is divided by the same 0.512 and 0.8 factors as the base layer's
        // scaleXY. For a width of 100, (int) 50 / 0.512 is 97.66, stored as 97.
        TextStyleUtils.setImageSize(indicatorImage,
                (int) ((int) (DrawableUtils.getIconSize().width * 0.5F) / 0.512F),
                (int) ((int) (DrawableUtils.getIconSize().height * 0.5F) / 0.8F));
        indicatorImage.setScaleType(ImageView.ScaleType.FIT_XY);
        indicatorImage.setImageDrawable(DrawableUtils.getDrawable(iconSpec.toString()));
    }

    /**
     * Works only while the login layout is visible. It fits the about image into the display width
     * and half the display height, keeping its aspect ratio. Example: a 1080x1920 display and a
     * 1200x800 bitmap give a height limit of 960; the height scales to 800*1080/1200 = 720, so the
     * result is 1080x720. A 500x300 bitmap fits both limits, is not scaled, and both sizes become
     * WRAP_CONTENT.
     */
    private void layoutLoginImage() {
        if (loginLayout.getVisibility() == View.VISIBLE) {
            if (aboutBitmap == null) {
                aboutBitmap = (BitmapDrawable) DrawableUtils.getDrawable("drawable", "app_about");
                loginImage.setImageDrawable(aboutBitmap);
            }
            Point displaySize = getDisplaySize();
            int width = displaySize.x;
            int displayHeight = displaySize.y;
            int bitmapWidth = aboutBitmap.getBitmap().getWidth();
            int bitmapHeight = aboutBitmap.getBitmap().getHeight();
            int height = (int) (displayHeight * 0.5F);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) loginImage.getLayoutParams();
            boolean scaledByWidth = false;
            boolean scaled = true;
            if (bitmapWidth > width) {
                bitmapHeight = bitmapHeight * width / bitmapWidth;
                scaledByWidth = true;
            } else {
                width = bitmapWidth;
            }
            if (bitmapHeight > height) {
                // When the height is also too big, the width shrinks by the same ratio, and height
                // keeps the limit value.
                width = width * height / bitmapHeight;
            } else {
                height = bitmapHeight;
                scaled = scaledByWidth;
            }
            if (scaled) {
                layoutParams.width = width;
            } else {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            layoutParams.height = height;
            loginImage.setLayoutParams(layoutParams);
        }
    }

    /**
     * Registers the six ids that isMenuItemEnabled, canShowMenuItem, getMenuItemTitle,
     * createMenuItem and onMenuItemSelected handle in this class.
     */
    @Override
    public void addMenuItemIds(ArrayList<Integer> menuItemIds) {
        if (menuItemIds == null) return;
        menuItemIds.add(10001);
        menuItemIds.add(10002);
        menuItemIds.add(10003);
        menuItemIds.add(10004);
        menuItemIds.add(10005);
        menuItemIds.add(10006);
    }

    /**
     * The badge views are looked up only while both are null, and the method returns if the
     * messages tab does not exist. The holder is refilled on each call. refreshTabCounts always
     * passes isMail as true, so a positive count sets the formatted text and registers the holder
     * as an active IconAnimator target, while zero clears the text and hides the badge.
     */
    private void updateMessagesBadge(int count, boolean isMail) {
        if ( (messagesTabLayout == null) && (messagesTabCount == null) ) {
            int pos = tabCodes.indexOf("messages_history_fragment_code");
            View tab = (pos < 0) ? null : getTabView(pos);
            if (tab == null) return;
            messagesTabLayout = tab.findViewById(R.id.tabWithNumberRelativeLayout);
            messagesTabCount = tab.findViewById(R.id.tabWithNumberCountText);
        }

        if (messagesTab == null) {
            messagesTab = new ItemHolder();
        }
        messagesTab.layout = messagesTabLayout;
        messagesTab.label = messagesTabCount;
        messagesTab.text = TAB_MESSAGES_HISTORY_TAG;
        messagesTab.payload = this;

        if (!isMail) {
            IconAnimator.registerTarget(333, messagesTab, false, "tabMessages", this);
            messagesTabLayout.setVisibility(View.GONE);
            return;
        }

        if (count > 0) {

            // An empty formatted count counts as nothing to show and hides the badge.
            String basicValue = StringUtils.formatCount(count);

            messagesTabCount.setText(basicValue);
            if (basicValue.length() > 0) {

                if (isMail) {
                    IconAnimator.registerTarget(333, messagesTab, true, "tabMessages", this);
                }
                else {
                    IconAnimator.registerTarget(333, messagesTab, false, "tabMessages", this);
                    messagesTabCount.setTextColor(badgeTextColor);
                    WebCompat.setBackgroundCompat(messagesTabLayout, new NotificationsRepresentationController.CircleBadgeDrawable(badgeColor));
                    styleBadge(messagesTabLayout, messagesTabCount);
                    messagesTabLayout.setVisibility(View.VISIBLE);
                }
            }
            else {
                IconAnimator.registerTarget(333, messagesTab, false, "tabMessages", this);
                messagesTabLayout.setVisibility(View.GONE);
            }
        } else {
            IconAnimator.registerTarget(333, messagesTab, false, "tabMessages", this);
            messagesTabLayout.setVisibility(View.GONE);
            messagesTabCount.setText("");
        }
    }

    /**
     * With a positive count, isMail true registers the holder as an active animated target. isMail
     * false instead draws a static circle badge in badgeColor, styles it and shows it. A zero
     * count hides the badge and clears its text. refreshTabCounts passes true only when it is
     * showing the important-forums count.
     */
    private void updateForumsBadge(int count, boolean isMail) {
        if ( (forumsTabLayout == null) && (forumsTabCount == null) ) {
            int pos = tabCodes.indexOf("forums_fragment_code");
            View tab = (pos < 0) ? null : getTabView(pos);
            if (tab == null) return;
            forumsTabLayout = tab.findViewById(R.id.tabWithNumberRelativeLayout);
            forumsTabCount = tab.findViewById(R.id.tabWithNumberCountText);
        }

        if (forumsTab == null) {
            forumsTab = new ItemHolder();
        }

        forumsTab.layout = forumsTabLayout;
        forumsTab.label = forumsTabCount;
        forumsTab.text = TAB_FORUMS_TAG;
        forumsTab.payload = this;

        if (count > 0) {
            String basicValue = StringUtils.formatCount(count);

            forumsTabCount.setText(basicValue);
            if (basicValue.length() > 0) {

                if (isMail) {
                    IconAnimator.registerTarget(333, forumsTab, true, "tabForums", this);
                }
                else {
                    IconAnimator.registerTarget(333, forumsTab, false, "tabForums", this);
                    forumsTabCount.setTextColor(badgeTextColor);
                    WebCompat.setBackgroundCompat(forumsTabLayout, new NotificationsRepresentationController.CircleBadgeDrawable(badgeColor));
                    styleBadge(forumsTabLayout, forumsTabCount);
                    forumsTabLayout.setVisibility(View.VISIBLE);
                }
            }
            else {
                IconAnimator.registerTarget(333, forumsTab, false, "tabForums", this);
                forumsTabLayout.setVisibility(View.GONE);
            }
        } else {
            IconAnimator.registerTarget(333, forumsTab, false, "tabForums", this);
            forumsTabLayout.setVisibility(View.GONE);
            forumsTabCount.setText("");
        }
    }

    /**
     * refreshTabCounts always calls this with (0, false), which deregisters the holder and hides
     * the badge at the isMail check. Unlike the other two badges, no payload is set on this
     * holder.
     */
    private void updateContactsBadge(int count, boolean isMail) {
        if ( (contactsTabLayout == null) && (contactsTabCount == null) ) {
            int pos = tabCodes.indexOf("contacts_fragment_code");
            View tab = (pos < 0) ? null : getTabView(pos);
            if (tab == null) return;
            contactsTabLayout = tab.findViewById(R.id.tabWithNumberRelativeLayout);
            contactsTabCount = tab.findViewById(R.id.tabWithNumberCountText);
        }

        if (contactsTab == null) {
            contactsTab = new ItemHolder();
        }
        contactsTab.layout = contactsTabLayout;
        contactsTab.label = contactsTabCount;
        contactsTab.text = TAB_CONTACTS_TAG;

        if (!isMail) {
            IconAnimator.registerTarget(333, contactsTab, false, "tabContacts", this);
            contactsTabLayout.setVisibility(View.GONE);
            return;
        }

        if (count > 0) {
            String basicValue = StringUtils.formatCount(count);

            contactsTabCount.setText(basicValue);
            if (basicValue.length() > 0) {

                if (isMail) {
                    IconAnimator.registerTarget(333, contactsTab, true, "tabContacts", this);
                }
                else {
                    IconAnimator.registerTarget(333, contactsTab, false, "tabContacts", this);
                    contactsTabCount.setTextColor(badgeTextColor);
                    WebCompat.setBackgroundCompat(contactsTabLayout, new NotificationsRepresentationController.CircleBadgeDrawable(badgeColor));
                    styleBadge(contactsTabLayout, contactsTabCount);
                    contactsTabLayout.setVisibility(View.VISIBLE);
                }
            }
            else {
                IconAnimator.registerTarget(333, contactsTab, false, "tabContacts", this);
                contactsTabLayout.setVisibility(View.GONE);
            }
        } else {
            contactsTabLayout.setVisibility(View.GONE);
            IconAnimator.registerTarget(333, contactsTab, false, "tabContacts", this);
            contactsTabCount.setText("");
        }
    }

    /**
     * With canAutoAway, the home button opens the main menu dialog. Otherwise it acts only on the
     * start page, opening the homepage element when one exists.
     */
    @Override
    public void onHomeClicked() {
        if (SessionManager.canAutoAway()) {
            MainMenuActivity.showMenuDialog(this, getMainMenuItems(), currentTabCode(), getMainMenuListener());
            return;
        }
        if (isStartPageSelected()) {
            Element startPage = HomepageManager.getPage();
            if (startPage != null) {
                openElement(this, startPage);
            }
        }
    }

    /**
     * After the base handling, every badge and the marks icon are redrawn.
     */
    @Override
    public void onContentChanged(String caller) {
        super.onContentChanged(caller);
        refreshAllTabCounts();
        updateAllMarksIcon();
    }

    /**
     * Each item acts only on its own tab, and every handled id returns true even when its tab was
     * not selected. Item 5 shows the overlay before passing on to the base class.
     */
    @Override
    public boolean onMenuItemSelected(int id) {
        switch (id) {

            case 5:
                if (overlayLayout != null) {
                    overlayLayout.setVisibility(View.VISIBLE);
                }
                return super.onMenuItemSelected(id);
            case 10001:
                if (isContactsTabSelected()) openSearch(false);
                return true;
            case 10003:
                if (isForumsTabSelected()) openCreateCommunity();
                return true;
            case 10004:
                if (isForumsTabSelected() && (getUnreadForumsCount() > 0)) {
                    // Items are marked read only when they have an entry in the new-message map
                    // (the counts that enable this item) and canMarkRead allows it. With none,
                    // markAllRead receives null.
                    synchronized (ForumCache.newCounts) {
                        ArrayList<Element> ids = null;
                        HashMap<Element, Integer> unreadCounts = ForumCache.newCounts;
                        if (unreadCounts != null)
                            synchronized (unreadCounts) {
                                for (Map.Entry<Element, Integer> pair : unreadCounts.entrySet()) {
                                    Element element = pair.getKey();
                                    Integer unreadCount = pair.getValue();

                                    if ((element != null) && (unreadCount != null) && ForumCache.canMarkRead(element))
                                    {
                                        if (ids == null) ids = new ArrayList<Element>();
                                        ids.add(element);
                                    }
                                }
                            }

                        ForumModule.markAllRead(ids);
                    }
                }
                return true;
            case 10005:
                if (isForumsTabSelected()) {
                    // The forums fragment is fetched by its tab index, not as the current page.
                    BaseFragment fragment = (BaseFragment) tabsAdapter.getFragment(tabCodes.indexOf("forums_fragment_code"));
                    if (fragment != null) {
                        if (fragment instanceof ForumsFragment) {
                            ForumsFragment forumsFragment = (ForumsFragment) fragment;
                            if (forumsFragment != null) {
                                forumsFragment.setCustomSorting(!forumsFragment.isCustomSorting());
                            }
                        }
                    }
                }
                return true;
            case 10006:
                if (isServicesTabSelected()) openAddApplication();
                return true;
            default:
                return super.onMenuItemSelected(id);
        }
    }

    /**
     * True when unauthorized content includes a homepage, when HomepageManager has a homepage, or
     * else when HomepageManager reports the homepage as enabled.
     */
    public static boolean isStartPageAvailable() {
        return ((UnauthorizedContent.hasUnauthorizedContent() && UnauthorizedContent.hasHomepage())) || (HomepageManager.hasHomepage() ? true : HomepageManager.isEnabled());
    }

    public boolean isStartPageSelected() {
        // For a missing tab, indexOf gives -1, which never equals a pager position, so the check
        // is false.
        return (pager != null) && (pager.getCurrentItem() == tabCodes.indexOf("startpage_fragment_code"));
    }

    public boolean isContactsTabSelected() {
        return (pager != null) && (pager.getCurrentItem() == tabCodes.indexOf("contacts_fragment_code"));
    }

    /**
     * Unlike the other checks, this one tests the type of the current fragment instead of the
     * pager position.
     */
    public boolean isMessagesTabSelected() {
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            return (fragment instanceof MessagesHistoryFragment);
        } else {
            return false;
        }
    }

    public boolean isForumsTabSelected() {
        return (pager != null) && (pager.getCurrentItem() == tabCodes.indexOf("forums_fragment_code"));
    }

    public boolean isServicesTabSelected() {
        return (pager != null) && (pager.getCurrentItem() == tabCodes.indexOf("services_fragment_code"));
    }

    public boolean isAllMarksTabSelected() {
        return (pager != null) && (pager.getCurrentItem() == tabCodes.indexOf("all_marks_fragment_code"));
    }

    /**
     * The first match wins and "" means no match; the result marks the current entry in the main
     * menu dialog.
     */
    public String currentTabCode() {
        if (isContactsTabSelected()) return "contacts_fragment_code";
        else if (isMessagesTabSelected()) return "messages_history_fragment_code";
        else if (isForumsTabSelected()) return "forums_fragment_code";
        else if (isServicesTabSelected()) return "services_fragment_code";
        else if (isStartPageSelected()) return "startpage_fragment_code";
        else if (isAllMarksTabSelected()) return "all_marks_fragment_code";
        return "";
    }

    /**
     * Each item is enabled only on its tab, 10004 also needs unread forums, and 10002 is never
     * enabled.
     */
    @Override
    public boolean isMenuItemEnabled(int menuItemId) {
        switch (menuItemId) {

            case 10001:
                return isContactsTabSelected();
            case 10002:
                return false;

            case 10003:
                return isForumsTabSelected();
            case 10004:
                return isForumsTabSelected() && (getUnreadForumsCount() > 0);
            case 10005:
                return isForumsTabSelected();
            case 10006:
                return isServicesTabSelected();
            default:
                return super.isMenuItemEnabled(menuItemId);
        }
    }

    /**
     * An item is shown only when it is enabled and no lower id is enabled, so only the first
     * enabled item shows. Example: on the forums tab with unread items, 10003, 10004 and 10005 are
     * enabled, and only 10003 is shown.
     */
    public boolean canShowMenuItem(int menuItemId) {
        if (!isMenuItemEnabled(menuItemId)) return false;

        switch (menuItemId) {

            case 10001:
                return true;
            case 10002:
                return !canShowMenuItem(10001);

            case 10003:
                return !isMenuItemEnabled(10001)
                        && !isMenuItemEnabled(10002);
            case 10004:
                return !isMenuItemEnabled(10001)
                        && !isMenuItemEnabled(10002)
                        && !isMenuItemEnabled(10003);
            case 10005:
                return !isMenuItemEnabled(10001)
                        && !isMenuItemEnabled(10002)
                        && !isMenuItemEnabled(10003)
                        && !isMenuItemEnabled(10004);
            case 10006:
                return !isMenuItemEnabled(10001)
                        && !isMenuItemEnabled(10002)
                        && !isMenuItemEnabled(10003)
                        && !isMenuItemEnabled(10004)
                        && !isMenuItemEnabled(10005);
            default:
                return false;
        }
    }

    /**
     * True when any id below the given one is enabled; createMenuItem passes this to
     * buildMenuItem.
     */
    public boolean hasVisibleItemsBefore(int calledMenuItemId) {
        switch (calledMenuItemId) {
            case 10002:
                return isMenuItemEnabled(10001);
            case 10003:
                return isMenuItemEnabled(10001)
                        || isMenuItemEnabled(10002);
            case 10004:
                return isMenuItemEnabled(10001)
                        || isMenuItemEnabled(10002)
                        || isMenuItemEnabled(10003);
            case 10005:
                return isMenuItemEnabled(10001)
                        || isMenuItemEnabled(10002)
                        || isMenuItemEnabled(10003)
                        || isMenuItemEnabled(10004);
            case 10006:
                return isMenuItemEnabled(10001)
                        || isMenuItemEnabled(10002)
                        || isMenuItemEnabled(10003)
                        || isMenuItemEnabled(10004)
                        || isMenuItemEnabled(10005);
            default:
                return false;
        }
    }

    /**
     * True when any id above the given one is enabled; 10006 and unknown ids give false.
     */
    public boolean hasVisibleItemsAfter(int calledMenuItemId) {
        switch (calledMenuItemId) {
            case 10001:
                return isMenuItemEnabled(10002)
                        || isMenuItemEnabled(10003)
                        || isMenuItemEnabled(10004)
                        || isMenuItemEnabled(10005)
                        || isMenuItemEnabled(10006);
            case 10002:
                return isMenuItemEnabled(10003)
                        || isMenuItemEnabled(10004)
                        || isMenuItemEnabled(10005)
                        || isMenuItemEnabled(10006);
            case 10003:
                return isMenuItemEnabled(10004)
                        || isMenuItemEnabled(10005)
                        || isMenuItemEnabled(10006);
            case 10004:
                return isMenuItemEnabled(10005)
                        || isMenuItemEnabled(10006);
            case 10005:
                return isMenuItemEnabled(10006);
            default:
                return false;
        }
    }

    @Override
    public String getMenuItemTitle(int id) {
        switch (id) {

            case 10001:
                return "Добавить в контакты";
            case 10002:
                return "Добавить группу контактов";

            case 10003:
                return "Добавить канал";
            case 10004:
                return "Пометить все прочтенным";

            case 10005:
                return "Сортировка по времени";

            case 10006:
                return "Добавить сервис";
            default:
                return super.getMenuItemTitle(id);
        }
    }

    public boolean isTabsInitialized() {
        return tabsInitialized;
    }

    /**
     * Height of whichever tab header is in use, or 0 when that view does not exist.
     */
    public int getTabsHeight() {
        if (useCustomHeader) {
            TabStrip header = headerView;
            if (header != null) {
                return header.getHeight();
            }
        } else {
            TabHost host = tabHost;
            if (host != null) {
                return host.getTabWidget().getHeight();
            }
        }
        return 0;
    }

    public void refreshAllTabCounts() {
        refreshTabCounts(true, true, true, false);
    }

    /**
     * The work is posted through runOnUi, so it may be called from handler code. The messages
     * badge shows the unread count. The contacts badge is always hidden.
     */
    public void refreshTabCounts(boolean refreshMessages, boolean refreshForums, boolean refreshContacts, boolean refreshAllMarks) {
        final boolean tabMessages = refreshMessages;
        final boolean tabForums = refreshForums;
        final boolean tabContacts = refreshContacts;

        BaseActivity.runOnUi(ContactsMainMenuActivity.this, new Runnable() {
            @Override
            public void run() {
                if (tabMessages) {
                    int unreadMessagesCount = ContactsMainMenuActivity.this.getUnreadMessagesCount();
                    AppLogger.logInfo("TABNUMBER", "usermessages -> " + String.valueOf(unreadMessagesCount));
                    ContactsMainMenuActivity.this.updateMessagesBadge(unreadMessagesCount, true);
                }

                if (tabForums) {
                    int forumsBadgeCount = ContactsMainMenuActivity.this.getUnreadForumsCount();

                    int importantForumsCount = ContactsMainMenuActivity.this.getImportantForumsCount();
                    // The important count replaces the total when it is positive: 7 unread with 2
                    // important shows an animated 2, while 7 with 0 important shows a static 7.
                    boolean countHighPriority = (importantForumsCount > 0);
                    if (countHighPriority) forumsBadgeCount = importantForumsCount;

                    AppLogger.logInfo("TABNUMBER", "forummessages -> " + String.valueOf(forumsBadgeCount) + " important=" + String.valueOf(countHighPriority));
                    ContactsMainMenuActivity.this.updateForumsBadge(forumsBadgeCount, countHighPriority);
                }

                if (tabContacts) {
                    ContactsMainMenuActivity.this.updateContactsBadge(0, false);
                }
            }
        });

    }

    /**
     * All six ids share one builder. 10004 gets no icon, 10005 gets a tick only while
     * isForumsTabClosable is true, and the rest get a white plus. Visibility and neighbour flags
     * come from canShowMenuItem and the before and after checks.
     */
    @Override
    public BaseActivity.ActionBarConfig createMenuItem(int id) {
        switch (id) {

            case 10001:
            case 10002:
            case 10003:
            case 10004:
            case 10005:
            case 10006: {
                String faName = null;
                if (id != 10004) {
                    if (id == 10005) {
                        if (isForumsTabClosable()) faName = "vmg_menu_tick";
                    } else {
                        faName = "vmg_plus_white";
                    }
                }
                return buildMenuItem(id, this.canShowMenuItem(id), this.hasVisibleItemsBefore(id), this.hasVisibleItemsAfter(id), faName, null, false, false, false);
            }
            default:
                return super.createMenuItem(id);
        }
    }

    /**
     * True when the forums tab is not selected or has no fragment. Otherwise it is the inverse of
     * the custom sorting flag, and the cast assumes the current fragment on that tab is a
     * ForumsFragment.
     */
    private boolean isForumsTabClosable() {
        if (isForumsTabSelected()) {
            Fragment fragment = this.getCurrentFragment();
            if (fragment != null) {
                ForumsFragment forumsFragment = (ForumsFragment) fragment;
                return !forumsFragment.isCustomSorting();
            }
        }
        return true;
    }

    /**
     * Only the homepage fragment can consume Back; consumeBackPress decides.
     */
    @Override
    public boolean canFragmentGoBack() {
        Fragment fragment = getCurrentFragment();
        if (fragment != null && fragment instanceof TalvovanHomepageFragment) {
            return ((TalvovanHomepageFragment) fragment).consumeBackPress();
        }
        return false;
    }

    @Override
    public String getMenuIcon() {
        return "@drawable;vmg_menu_white";
    }

    @Override
    public String getScreenDescription() {
        return String.format("ContactsMainMenuActivity>%s", BaseFragment.describeFragment(getCurrentFragment()));
    }

    /**
     * Null when the pager or adapter is missing or the adapter lookup throws.
     */
    public Fragment getCurrentFragment() {
        final ViewPager2 pager = this.pager;
        if ( (pager != null) && (tabsAdapter != null) ) {
            try {
                return tabsAdapter.getFragment(pager.getCurrentItem());
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Only request 10 with RESULT_OK is handled. A chosen item starting with contacts_main_menu
     * has that prefix removed, so contacts_main_menu followed by forums_fragment_code selects the
     * forums tab.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && requestCode == 10 && resultCode == RESULT_OK) {
            String chosenItem = BundleUtils.getString(data, "chosen_item_fragment", "");
            if (chosenItem.length() > 0 && chosenItem.startsWith("contacts_main_menu")) {
                String reason = chosenItem + "_click";
                selectTab(chosenItem.replace("contacts_main_menu", ""), null, false, true, reason);
            }
        }
    }

    /**
     * With a non-empty history, Back returns to the last page left. With an empty history, or no
     * pager, the default handling runs.
     */
    @Override
    public void onBackPressed() {
        Stack<Integer> history = tabHistory;
        if (history != null && history.size() != 0) {
            if (pager == null) {
                super.onBackPressed();
                return;
            }
            // Disarmed so that the move back is not pushed again; onPageSelected re-arms the flag.
            historyArmed = false;
            try {
                Integer previousTab = tabHistory.pop();
                if (previousTab != null) {
                    pager.setCurrentItem(previousTab, true);
                    return;
                }
                // A null entry re-arms the flag and falls through to the default back handling.
                historyArmed = true;
            } catch (Exception ex) {
                // falls back to the default back handling
            }
            super.onBackPressed();
            return;
        }
        super.onBackPressed();
    }

    /**
     * The menu opens only after loadUserInterface has started the interface; before that, the
     * click is only logged.
     */
    @Override
    public void onClick(View view) {
        if (view != null && view.getId() == R.id.contactsActionBarLayoutBtnBack) {
            if (userInterfaceStarted) {
                MainMenuActivity.showMenuDialog(this, getMainMenuItems(), currentTabCode(), getMainMenuListener());
            } else {
                AppLogger.logWarning("CMMA", "MainMenuActivity.createMainMenuDialogForActivity not loadedUserInteface");
            }
        }
    }

    /**
     * Codes that are not in tabCodes are ignored. The argument bundle holds the tab name, the
     * homepage element for the start page, and every startArgs entry. Any tab state built from it
     * is stored in the adapter before the pager jumps, without animation, to the tab.
     */
    public synchronized void selectTab(String tabCode, HashMap<String, String> startArgs, boolean animate, boolean fromUser, String reason) {
        if (pager != null && tabsAdapter != null) {
            int index = tabCodes.indexOf(tabCode);
            if (index >= 0) {
                Bundle args = new Bundle();
                BundleUtils.putString(args, "tab_name", tabCode);
                if (tabCode.equals("startpage_fragment_code") && HomepageManager.hasHomepage()) {
                    Element element = HomepageManager.getPage();
                    if (element != null) {
                        int elementId = element.getId();
                        BundleUtils.putString(args, "bundle_param_element", Element.formatPair(element.getType(), elementId));
                    }
                }
                if (startArgs != null) {
                    for (Map.Entry<String, String> entry : startArgs.entrySet()) {
                        BundleUtils.putString(args, entry.getKey(), entry.getValue());
                    }
                }
                BaseFragment fragment = (BaseFragment) tabsAdapter.getFragment(index);
                // buildTabArgs reads the same keys, so a startArgs value of "true" becomes the
                // tab's flag.
                TabsFragmentAdapter.TabState state = buildTabArgs(tabCode, args);
                if (state != null) {
                    tabsAdapter.putTabState(tabCode, state);
                }
                if (tabCode.equals("all_marks_fragment_code")
                        && BundleUtils.getString(args, NEED_TO_SHOW_ACTIVE_REMINDERS, "").equals(String.valueOf(true))) {
                    MarksListScreen.setReloadPending(true);
                }
                pager.setCurrentItem(index, false);
            }
        }
    }

    /**
     * Лэйаут "давай авторизуемся" становится невидимым, лэйаут табов становится видимым
     */
    public void loadUserInterface(Bundle extras) {
        // Runs once per start; callers clear userInterfaceStarted and userInterfaceLoaded to
        // rebuild. The start tab comes from the stored preference, then a homepage config start
        // page, then extras from getStartExtras, each overriding the one before.
        if (userInterfaceStarted) return;
        clearSavedState();
        userInterfaceStarted = true;

        if (loginLayout != null) loginLayout.setVisibility(View.GONE);
        if (userLayout != null) userLayout.setVisibility(View.VISIBLE);

        AppLogger.logInfo("CMMA", "loadUserInterface>initTabs");

        HashMap<String, String> startArgs = new HashMap<>();

        String startActivity = PrefsCache.getString2("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", "", true);
        if (UnauthorizedContent.hasHomepage()) {
            UnauthorizedContent.HomepageConfig config = UnauthorizedContent.getHomepage();
            // An answer without start_page keeps the stored tab.
            if (config != null && config.getStartPage() != null) {
                startActivity = config.getStartPage();
            }
        }

        extras = getStartExtras(extras);
        if (extras != null) {
            BundleUtils.getBoolean(extras, "first_launch_tag", true);
            startActivity = BundleUtils.getString(extras, "start_tab_activity", startActivity);
            BundleUtils.getString(extras, "start_tab_activity", startActivity);
            tabPageHistory = BundleUtils.getString(extras, TAB_PAGE_HISTORY_TAG, "");

            String tmp = BundleUtils.getString(extras, NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY, null);
            if ((tmp != null) && (tmp.length() > 0))
                startArgs.put(NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY, tmp);

            tmp = BundleUtils.getString(extras, NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS, null);
            if ((tmp != null) && (tmp.length() > 0))
                startArgs.put(NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS, tmp);

            tmp = BundleUtils.getString(extras, NEED_TO_SHOW_ACTIVE_REMINDERS, null);
            // Unlike the two scroll keys above, this key is copied only when its value is exactly
            // "true".
            if ((tmp != null) && (tmp.equals(String.valueOf(true))))
                startArgs.put(NEED_TO_SHOW_ACTIVE_REMINDERS, tmp);
        }

        String startTabCode = resolveStartTab(startActivity);
        // A literal start page code falls back to contacts when the start page is not available.
        if ( (startTabCode != null) && startActivity.equals("startpage_fragment_code") && !isStartPageAvailable() ) startTabCode = "contacts_fragment_code";

        setupTabs(extras);
        setTabsVisible(true);

        // -1 when the start tab is not among the tabs just built.
        int pos = tabCodes.indexOf(startTabCode);

        // The history comes back from its saved text; a null or empty result gives a fresh stack.
        Stack<Integer> history = StringUtils.parseIntStack(tabPageHistory);
        tabHistory = history;
        if((history == null) || (! (history.size() > 0))) {
            tabHistory = new Stack<Integer>();
        }
        // The first jump is disarmed so it is not recorded, and selectedTabIndex is set first so
        // the next user selection pushes the start position.
        historyArmed = false;
        selectedTabIndex = pos;

        pager.setCurrentItem(pos, false);

        tabsInitialized = true;
    }

}
