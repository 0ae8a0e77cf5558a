/*
 * Drives the tab bar and pages of a card that shows one Element, either a Contact (type 2) or
 * another element. It works in one of three ways: a ViewPager2 with a TabLayout when pagerMode is
 * set, a TabStrip when useTabsController is set, or a plain TabHost that swaps fragments in a
 * container. Tab labels map to page keys such as "messages_tab", "feed_tab", "public_files_tab",
 * "marks_tab" and "info_tab". tabKeys lists every tab shown and pageKeys the pages the pager
 * holds, so a tab without a page is dimmed and not clickable. launchFragment turns a label into a
 * page or fragment switch, setupPager builds the tabs, and refreshUI redraws the header, the tab
 * badges and the feed page once setHeaderViews and setReady(true) have run. The owning activity
 * forwards handler messages, menu codes and back presses, and back presses walk a stack of visited
 * page indexes.
 */
package ru.talvovan.app_288000059642.marks;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.BaseFragment;
import ru.talvovan.app_288000059642.ChannelSubscription;
import ru.talvovan.app_288000059642.ChatFragment;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.ForumFragment;
import ru.talvovan.app_288000059642.OneElementActivity;
import ru.talvovan.app_288000059642.OneElementInfoFragment;
import ru.talvovan.app_288000059642.OneElementMarksFragment;
import ru.talvovan.app_288000059642.OneElementMessagesFragment;
import ru.talvovan.app_288000059642.OtherUserActivity;
import ru.talvovan.app_288000059642.OtherUserInfoFragment;
import ru.talvovan.app_288000059642.OtherUserMarksFragment;
import ru.talvovan.app_288000059642.OtherUserPublicFilesFragment;
import ru.talvovan.app_288000059642.OtherUserReminderFragment;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.ItemHolder;
import ru.talvovan.app_288000059642.adapters.MenuAdapter;
import ru.talvovan.app_288000059642.adapters.NumberedTabFragmentStateAdapter;
import ru.talvovan.app_288000059642.appinfo.ForumCache;
import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.appinfo.ReadingModeCache;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.ContactsEditor;
import ru.talvovan.app_288000059642.catalog.ActiveUser;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.ComplaintUtils;
import ru.talvovan.app_288000059642.utils.ContactGroupDialog;
import ru.talvovan.app_288000059642.utils.ContactMoveDialog;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.FollowUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.OrgNameFormatter;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.PublicFileStorage;
import ru.talvovan.app_288000059642.utils.TextActionHelper;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UrlRoutes;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;
import ru.talvovan.app_288000059642.utils.WebCompat;
import ru.talvovan.app_288000059642.callbacks.SectionFactory;

/**
 * Implements View.OnClickListener only to pass clicks on to the clickListener given to the
 * constructor. One instance holds the tab, page, badge, popup and refresh state for a single
 * element's card.
 */
public class ElementTabs implements View.OnClickListener {

    private static final String LOG_TAG = "OERC";

    /**
     * Supplies the FragmentManager for the TabHost and TabStrip paths. getFragmentManager asks it
     * only while the cached fragmentManager is still null.
     */
    public interface FragmentManagerProvider {
        FragmentManager get();
    }

    /**
     * Gives updateTabWidths the width the tabs must fill, in place of the activity's screen width.
     */
    public interface WidthProvider {
        int getWidth();
    }

    /**
     * Answers whether a page is selected or an action applies when no page keys exist. In pager
     * mode the is...Selected methods ignore these checks and read the pager. canMarkAllRead
     * consults markAllCheck in every mode and returns false without it.
     */
    public interface FeatureCheck {
        boolean check();
    }

    /**
     * Decides whether a page-switch code is offered in isActionEnabled. Without a filter,
     * checkFilter answers false, so those options are hidden.
     */
    public interface TabFilter {
        boolean accepts(int code);
    }

    private BaseActivity activity;
    private TabHost tabHost;
    private Element element;
    /**
     * Appended to a tab label to form the fragment tag in the TabHost path. findTabKey strips it
     * again when a fragment reports its tag back through selectTab.
     */
    private String tagSuffix;
    /**
     * View that receives the TabHost-path fragments through FragmentTransaction.add.
     */
    private int containerId;
    private LinearLayout tabsContainer;
    private HorizontalScrollView tabsScroll;
    private LinearLayout actionContainer;
    private TextView actionButton;
    private View.OnClickListener clickListener;
    /**
     * Chooses the TabStrip over the plain TabHost when pagerMode is off. selectTab,
     * updateTabWidths and getTabView also branch on it.
     */
    private boolean useTabsController = true;
    /**
     * Created by setupPager in the TabStrip branch and null before that, which is why callers test
     * it.
     */
    private TabStrip tabsController;

    /**
     * Cached by getFragmentManager. findCurrentFragment also fills it on demand.
     */
    FragmentManager fragmentManager = null;
    /**
     * Pager index last reported by onPageSelected or set by launchFragment. The next page change
     * pushes it onto pageHistory.
     */
    private int currentPage = -1;

    /**
     * Labels in the order the TabHost or TabStrip tabs were added. An index here equals the tab's
     * child index, which getTabView and the badge methods use, and findTabKey searches these
     * labels.
     */
    private ArrayList<String> tabTitles = new ArrayList<String>();

    /**
     * Set by selectTab just before a programmatic TabHost switch. The change listener then skips
     * one launchFragment call and clears the flag.
     */
    private boolean ignoreTabChange = false;
    /**
     * refreshUI returns at once until setReady(true) is called.
     */
    private boolean ready = false;
    /**
     * Makes updateActionButton style the action button and attach its listener only on the first
     * call.
     */
    private boolean actionsBound = false;

    private FragmentManagerProvider fragmentManagerProvider = null;
    private WidthProvider widthProvider = null;
    private FeatureCheck feedCheck = null;
    private TabFilter tabFilter = null;
    private FeatureCheck markAllCheck = null;
    private FeatureCheck messagesCheck = null;
    private FeatureCheck marksCheck = null;
    private FeatureCheck infoCheck = null;

    private ViewPager2 pager;
    private TabLayout tabLayout;
    private NumberedTabFragmentStateAdapter tabAdapter;
    /**
     * Indexes of pages left behind, newest on top. goBack pops it and putElementState serializes
     * it.
     */
    private Stack<Integer> pageHistory;
    /**
     * When false, the next onPageSelected does not push the old page and only re-arms the flag.
     * launchFragment and goBack clear it so that their own switches are not recorded.
     */
    private boolean recordHistory;
    /**
     * Passed as the owner of each IconAnimator registration for the header and badge icons.
     */
    private Object owner;
    private HashMap<Integer, NumberedTabFragmentStateAdapter.TabState> pageStates;
    /**
     * Keys of every tab shown in the TabLayout, in display order. It is the caller's list by
     * reference, and refreshUI may insert "feed_tab" into it.
     */
    private ArrayList<String> tabKeys;
    /**
     * Keys of the pages the adapter holds, in tabKeys order. Pager positions index into it, and
     * launchFragment and refreshUI edit it in place, so the caller's list changes too.
     */
    private ArrayList<String> pageKeys;
    /**
     * Selects the ViewPager2 path. With it false, setupPager and launchFragment use the TabStrip
     * or TabHost together with fragment transactions.
     */
    private boolean pagerMode = true;
    /**
     * Serialized page stack that StringUtils.parseIntStack reads when the adapter is first
     * created.
     */
    private String historyKey = "";
    private boolean publicFilesEnabled = false;
    private boolean feedEnabled = false;
    /**
     * The public files chooser currently shown. It is dismissed before a new one is built and set
     * back to null by its dismiss listener.
     */
    private PopupWindow popup = null;
    /**
     * Last folder mode applied by setPublicFilesMode, or -1 before any. It is the default mode
     * when the public files page is opened again.
     */
    private int userFoldersMode = -1;
    /**
     * Element whose files the public files page last showed. It is reused when the tab is reopened
     * without an explicit element.
     */
    private Element publicFilesElement = null;
    private LinearLayout filterPanel;
    private EditText searchField;
    private LinearLayout searchContainer;
    /**
     * State of the status refresh run by scheduleRefresh: the queued runnable, whether it may
     * post, whether a job is queued, and the idle minutes that job was queued for.
     */
    Runnable refreshTask = null;
    boolean refreshEnabled = true;
    boolean refreshPending = false;
    int refreshIdleMinutes = 0;

    /**
     * Only stores its arguments and touches no views. setHeaderViews, setupPager and
     * setReady(true) must follow before refreshUI and the badge methods have anything to work on.
     * The list and map arguments are kept by reference, so edits made here are visible to the
     * caller.
     */
    public ElementTabs(BaseActivity activity,
                       TabHost tabHost,
                       Element element,
                       String tagSuffix,
                       int containerId,
                       LinearLayout tabsContainer,
                       HorizontalScrollView tabsScroll,
                       LinearLayout actionContainer,
                       TextView actionButton,
                       View.OnClickListener clickListener,
                       FragmentManagerProvider fragmentManagerProvider,
                       WidthProvider widthProvider,
                       FeatureCheck feedCheck,
                       TabFilter tabFilter,
                       FeatureCheck markAllCheck,
                       FeatureCheck messagesCheck,
                       FeatureCheck marksCheck,
                       FeatureCheck infoCheck,
                       Object ownerObj, ViewPager2 pager, TabLayout pagerTabs, int oede_activity_type, HashMap<Integer, NumberedTabFragmentStateAdapter.TabState> pageStates, ArrayList<String> tabKeys, ArrayList<String> pageKeys, String historyKey, boolean publicFilesTabEnabled, boolean feedEnabled, LinearLayout filterPanel, EditText searchField, LinearLayout searchContainer) {
        this.activity = activity;
        this.tabHost = tabHost;
        this.element = element;
        this.tagSuffix = tagSuffix;
        this.containerId = containerId;
        this.tabsContainer = tabsContainer;
        this.tabsScroll = tabsScroll;
        this.actionContainer = actionContainer;
        this.actionButton = actionButton;
        this.clickListener = clickListener;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.widthProvider = widthProvider;
        this.feedCheck = feedCheck;
        this.tabFilter = tabFilter;
        this.markAllCheck = markAllCheck;
        this.messagesCheck = messagesCheck;
        this.marksCheck = marksCheck;
        this.infoCheck = infoCheck;
        ready = false;
        this.owner = ownerObj;
        this.pager = pager;
        this.tabLayout = pagerTabs;
        this.pageStates = pageStates;
        this.tabKeys = tabKeys;
        this.pageKeys = pageKeys;
        this.historyKey = historyKey;
        this.publicFilesEnabled = publicFilesTabEnabled;
        this.feedEnabled = feedEnabled;
        this.filterPanel = filterPanel;
        this.searchField = searchField;
        this.searchContainer = searchContainer;
    }

    /**
     * Header views supplied by setHeaderViews. updateHeader returns early while any of them other
     * than headerContainer is null.
     */
    private ImageView avatarFrame;
    private ImageView avatarImage;
    private ImageView avatarBadge;
    private ImageView alarmIcon;
    private ImageView typingIcon;
    private LinearLayout headerContainer;
    private TextView titleView;
    private TextView subtitleView;

    private void addIconTab(String string, String drawableString) {
        addTab(string, drawableString, true);
    }

    /**
     * Tests the type code 2. layoutHeader, getStatus and hasStatusFlag cast to Contact after it
     * returns true.
     */
    public static boolean isUserType(Element element) {
        if (element == null) return false;
        return (element.getType() == 2);
    }

    /**
     * Adds one icon-only TabHost tab. The drawable is a mutated copy of the cached one, so this
     * tab's image can change without touching other users of the same drawable.
     */
    private void addTab(String string, String drawableString, boolean enabled) {
        TabHost.TabSpec tabSpec;
        View customTabView;
        ImageView imageView;
        View textView;
        Drawable drawable;
        int index;
        if (tabHost != null) {
            tabSpec = tabHost.newTabSpec(string);
            drawable = DrawableUtils.getDrawable(drawableString).getConstantState().newDrawable().mutate();
            customTabView = BaseActivity.inflaterOf(activity).inflate(R.layout.custom_tab_indicator, null, false);
            textView = customTabView.findViewById(R.id.tabIndicatorText);
            if(textView != null) textView.setVisibility(View.GONE);//skip text in tabs
            imageView = (ImageView) customTabView.findViewById(R.id.tabIndicatorImg);
            // The icon takes half the standard icon size in each direction.
            TextStyleUtils.setImageSize(imageView,
                    (int) (DrawableUtils.getIconSize().width * 0.5f),
                    (int) (DrawableUtils.getIconSize().height * 0.5f));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // enabled only sets the icon opacity to 1.0 or 0.3. The tab view itself is enabled
            // either way, so a dimmed tab can still be selected.
            imageView.setAlpha(enabled?1.0f:0.3f);
            imageView.setImageDrawable(drawable);
            tabSpec.setIndicator(customTabView);
            tabSpec.setContent(android.R.id.tabcontent);
            tabHost.addTab(tabSpec);
            // The label is appended right after addTab, so its index in tabTitles equals the new
            // child's index in the tab widget.
            tabTitles.add(string);
            index = tabHost.getTabWidget().getTabCount() - 1;
            tabHost.getTabWidget().getChildAt(index).setBackgroundResource(R.drawable.tab_background);
            tabHost.getTabWidget().getChildAt(index).setEnabled(true);
        } else {
            AppLogger.logError(LOG_TAG, tagSuffix + "addTab !!! no tab host !!!");
        }
    }

    /**
     * Fills the avatar, typing badge, alarm and typing icons of a header and returns the size the
     * header needs. It is static so it can serve any header, and updateHeader calls it with the
     * frame's measured size. The alarm and typing icons are registered with IconAnimator under ids
     * 111 and 222, keyed by owner.
     */
    public static Point layoutHeader(Element element, ImageView typingIcon, ImageView avatarImage, ImageView avatarBadge, ImageView avatarFrame, ImageView alarmIcon, int w, int h, Object owner) {
        boolean isUser = isUserType(element);
        if (!isUser) typingIcon.setVisibility(View.GONE);
        boolean isTyping = isUser && ((Contact) element).isTyping();
        Object avatarIcons;
        // Users get their extended status icon set and other elements their own icon string.
        // Either one becomes a layered drawable through toString() and DrawableUtils.getDrawable.
        if (isUser) {
            avatarIcons = ((Contact) element).getStatusIconsExtended();
        } else {
            avatarIcons = element.buildIconString();
        }
        Drawable avatarImageDrawable = DrawableUtils.getDrawable(avatarIcons.toString());
        avatarImage.setImageDrawable(avatarImageDrawable);
        avatarImage.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The draft overlay follows isTyping, while the pencil animation further down follows
        // isTypingFlag. The two are read separately and need not agree.
        if (isTyping) {
            avatarBadge.setImageDrawable(DrawableUtils.getDrawable("$user_image;@drawable;vmg_empty;vmg_draft_subimage"));
            avatarBadge.setVisibility(View.VISIBLE);
        } else {
            avatarBadge.setVisibility(View.GONE);
        }

        // The result is the larger of the incoming size and the avatar's measured size in each
        // direction. Example: a frame measured at 48x48 and an avatar at 56x40 give w = 56 and h =
        // 48.
        int fh = avatarImage.getMeasuredHeight();
        int fw = avatarImage.getMeasuredWidth();
        if (fh > h) h = fh;
        if (fw > w) w = fw;
        // A zero in either dimension skips resizing, so the views are never set to a zero size.
        if (h * w != 0) {
            DrawableUtils.setViewSize(avatarFrame, w, h);
            DrawableUtils.setViewSize(avatarImage, w, h);
            DrawableUtils.setViewSize(avatarBadge, w, h);
        }

        avatarImage.setVisibility(View.VISIBLE);
        // The same getAlarmCount(3) value drives the clock on the marks tab, so the header and the
        // marks tab agree on whether alarms exist.
        boolean startAlarm = element.getAlarmCount(3) > 0;
        if (startAlarm) {
            // The registration result steers the icon. A negative value leaves it untouched, zero
            // starts the animation on the image already set, and a positive value first loads the
            // alarm image at a third of the icon size.
            int aa = IconAnimator.registerTarget(111, alarmIcon, true, "oneElementAppBarAlarm", owner);
            if (aa >= 0) {
                if (aa > 0) {
                    alarmIcon.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_alarm"));
                    int height = (int) DrawableUtils.getIconSize(0.33333334f, false);
                    int width = (int) DrawableUtils.getIconSize(0.33333334f, true);
                    if (height * width != 0)
                        DrawableUtils.setViewSize(alarmIcon, width, height);
                }
                BaseActivity.startAlarmAnimation(alarmIcon);
                alarmIcon.setVisibility(View.VISIBLE);
            }
        } else {
            // When there are no alarms and unregistering returns zero, pivot and rotation are
            // reset, so the next animation starts from an upright icon.
            int animationRV = IconAnimator.registerTarget(111, alarmIcon, false, "oneElementAppBarAlarm", owner);
            if (animationRV == 0) {
                alarmIcon.setPivotX(0.0f);
                alarmIcon.setPivotY(0.0f);
                alarmIcon.setRotation(0.0f);
            }
            alarmIcon.setVisibility(View.GONE);
        }

        boolean startTyping = isUser && ((Contact) element).isTypingFlag();
        if (startTyping) {
            // Only a positive result loads, sizes and shows the pencil. Zero or a negative result
            // leaves the icon's visibility as it was.
            int ti = IconAnimator.registerTarget(222, typingIcon, true, "oneElementAppBarTyping", owner);
            if (ti > 0) {
                typingIcon.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_pencil"));
                int height = (int) DrawableUtils.getIconSize(0.33333334f, false);
                int width = (int) DrawableUtils.getIconSize(0.33333334f, true);
                if (height * width != 0)
                    DrawableUtils.setViewSize(typingIcon, width, height);
                typingIcon.setVisibility(View.VISIBLE);
            }
        } else {
            // Unregistering with a zero result clears the horizontal offset left by the typing
            // animation before the icon is hidden.
            int it = IconAnimator.registerTarget(222, typingIcon, false, "oneElementAppBarTyping", owner);
            if (it == 0) {
                typingIcon.setTranslationX(0.0f);
            }
            typingIcon.setVisibility(View.GONE);
        }

        return new Point(w, h);
    }

    /**
     * Uses instanceof Contact, whereas isUserType checks the type code 2. The action paths call
     * this one before casting.
     */
    private boolean isUserElement(){
        if (element == null) return false;
        return element instanceof Contact;
    }

    /**
     * Returns false when no filter was given, which hides every option routed through here.
     */
    private boolean checkFilter(int action){
        if(tabFilter != null) return tabFilter.accepts(action);
        return false;
    }

    private void emptyHook(){

    }

    /**
     * Keeps the header's status line current for an online user. One runnable posts code 9 with
     * the element on EventBus, and it is queued on WakeLockJobQueue for the time
     * computeRefreshTimes returns. updateHeader calls this on every header update with
     * hasStatusFlag() and the status idle minutes. A false flag removes the queued job and drops
     * the runnable, so the next enable builds a fresh one.
     */
    private void scheduleRefresh(boolean enabled, int idleMinutes) {
        refreshEnabled = enabled;
        if (enabled) {
            if (refreshTask == null) {
                refreshPending = false;
                refreshTask = new Runnable() {
                    @Override
                    public void run() {
                        // The flag is read when the job runs, so a job that fires after
                        // refreshEnabled was cleared posts nothing.
                        if (!refreshEnabled) return;
                        if (element != null) {
                            // The runnable does not queue itself again. Clearing refreshPending
                            // lets the next scheduleRefresh call queue a new job even when
                            // idleMinutes has not changed.
                            refreshPending = false;
                            EventBus.post(9, 0, 1, element);
                        }
                    }
                };
            }
            // A zero idleMinutes keeps the runnable and the enabled flag but schedules nothing.
            if (idleMinutes == 0) return;
            // The job is re-added only when none is pending or the idleMinutes value changed. Repeated
            // header updates with the same value do not pile up jobs.
            if (!refreshPending||idleMinutes!=refreshIdleMinutes) {
                // x is the current time and y the due time, both in epoch seconds.
                // addJobAtInterval receives the due time before the current time.
                Point iv = computeRefreshTimes(idleMinutes);
                int now = iv.x;
                int next = iv.y;
                refreshPending = true;
                refreshIdleMinutes = idleMinutes;
                WakeLockJobQueue.addJobAtInterval(refreshTask, next, now);
            }
        } else {
            // Disabling removes any queued job first, so a stale runnable cannot fire after the
            // reset.
            if(refreshTask!=null) WakeLockJobQueue.removeJob(refreshTask);
            refreshTask = null;
            refreshPending = false;
            refreshIdleMinutes = 0;
        }
    }

    /**
     * For a user whose status is missing or unknown while NClient reports offline, this returns an
     * empty StatusInfo, so the header shows no status text. A known status, or an unknown one
     * while online, comes from the Contact itself. Other elements show their full name from
     * OrgNameFormatter as the status line.
     */
    public static Contact.StatusInfo getStatus(Element element) {
        if (element == null) return new Contact.StatusInfo("", 0);
        if (isUserType(element)) {
            Contact contact = (Contact) element;
            if(contact.status == null||contact.status.isUnknown()) {
                if(!NClient.isOnline()) return new Contact.StatusInfo("", 0);
            }
            return contact.getStatusInfo();
        } else {
            return new Contact.StatusInfo(OrgNameFormatter.getFullName(element), 0);
        }
    }

    /**
     * Users show their title and other elements the short name from OrgNameFormatter. A null
     * element gives an empty title.
     */
    public static String getElementTitle(Element element) {
        if (element == null) return "";
        return isUserType(element) ? element.getTitle() : OrgNameFormatter.getShortName(element);
    }

    /**
     * A widthProvider takes priority over the activity's screen size.
     */
    private int getScreenWidth() {
        if(widthProvider != null) return widthProvider.getWidth();
        return activity.getScreenSize().x;
    }

    /**
     * Returns a Point of (now, due) in epoch seconds. The due time lies one second after the next
     * moment whose second-of-minute equals min mod 60, so it is 2 to 61 seconds ahead. When the
     * target second equals the current one, a full minute is added: now = 1020 and min = 60 give
     * curSecond 0, dueSecond 0, ns 60 and due 1081. A min of zero or less gives due = now + 1.
     */
    private Point computeRefreshTimes(int min) {
        int now = (int) (System.currentTimeMillis() / 1000);
        int delay = 1;
        if (min <= 0) return new Point(now, now + delay);
        // curSecond is the second within the current minute, not a minute count. Example: now =
        // 1000 gives 40; min = 5 gives ns = 5 - 40 + 60 = 25, so the result is (1000, 1026). With
        // min = 50, ns = 10 and the result is (1000, 1011).
        int curSecond = now % 60;
        int dueSecond = min % 60;
        int ns;
        if (dueSecond > curSecond) {
            ns = dueSecond - curSecond;
        } else {
            ns = dueSecond - curSecond + 60;
        }
        int interval = delay + ns;
        return new Point(now, now + interval);
    }

    /**
     * Builds one entry of the public files chooser, or null when the mode does not apply. The mode
     * is passed as the node's second constructor value, which the chooser's listener reads back as
     * depth and turns into a folder mode. extra holds the element whose files the entry opens: the
     * user, a section, ActiveUser's current element, or the NClient.getGroup() contact.
     */
    public static MenuAdapter.MenuNode buildFilesMenuItem(int mode, Contact user) {
        Element element = user;//any subclass of Element
        String item = "";
        int sharedIcon = 0;
        switch (mode) {
            case 0://общие файлы с пользователем
                // Modes 0 to 2 need a user whose id differs from NClient.getRvsId(); for that user
                // they return null.
                if (user == null) return null;
                if (user.getId() == NClient.getRvsId()) return null;
                item = String.format("Общие файлы с \"%s\"", ElementTabs.getElementTitle(user));
                sharedIcon = 1;
                break;
            case 1://файлы пользователя
                if (user == null) return null;
                if (user.getId() == NClient.getRvsId()) return null;
                item = String.format("Файлы \"%s\"", ElementTabs.getElementTitle(user));
                break;
            case 2://файлы отдела пользователя
                if (user == null) return null;
                if (user.getId() == NClient.getRvsId()) return null;
                // The entry points at the user's mainSection rather than the user, and only when
                // BaseActivity.isGroupKind accepts it. Otherwise the label stays empty and null is
                // returned.
                element = user.mainSection;
                if (element != null && BaseActivity.isGroupKind(element.getId(), element.getType())) {
                    item = String.format("Файлы отдела \"%s\"", element.getTitle());
                } else {
                    element = null;
                }
                break;
            case 3://файлы моего отдела
                {
                    // The user argument is replaced by NClient.getGroup(), so modes 3 and 5 give
                    // the same entry whatever user is passed in.
                    user = NClient.getGroup();
                    if (user != null) {
                        element = user.mainSection;
                        if (element != null && BaseActivity.isGroupKind(element.getId(), element.getType())) {
                            item = String.format("Файлы отдела \"%s\"", element.getTitle());
                        } else {
                            element = null;
                        }
                    } else {
                        element = null;
                    }
                }
                break;
            case 4://файлы моей организации/сообщества
                {
                    // Mode 4 ignores the user and labels ActiveUser's current element. The
                    // GroupSeeder brand flags choose between two wordings.
                    element = ActiveUser.getCurrentUser();
                    if (element != null) {
                        item = String.format("Файлы %s \"%s\"", GroupSeeder.isOrgBrand()||GroupSeeder.isOuterComBrand()?"сообщества":"организации", element.getTitle());
                    } else {
                        element = null;
                    }
                }
                break;
            case 5://мои файлы
                {
                    user = NClient.getGroup();
                    if (user != null) {
                        element = user;
                        item = "Мои файлы";
                        sharedIcon = 0;
                    } else {
                        element = null;
                    }
                }
                break;
        }
        // An empty label covers every rejected case, including a mode outside 0 to 5, which
        // matches no case.
        if (item.length() == 0) return null;
        // Only mode 0 sets sharedIcon, so only it gets the shared-files icon.
        String imageSpec = String.format("%s%s", "$user_image;@drawable;vmg_empty_scale=2f;", sharedIcon != 0 ? "vmg_public_files_common_icon_yellow" : "vmg_public_files_icon_yellow");
        MenuAdapter.MenuNode menuItem = new MenuAdapter.MenuNode(item, mode, false, imageSpec);
        // The chooser hands extra to the public files page as its element. It also compares extra
        // to drop a duplicate section entry.
        menuItem.extra = element;
        return menuItem;
    }

    /**
     * Builds the layered drawable spec for the marks tab icon. Layers are separated by ';', and
     * each one carries its scale, alignment and offsets after '*'. The layers are a narrowed empty
     * base, a checkmark at the bottom right, a star (the enabled variant when fav is set), an
     * optional clock at the bottom left and a flag at the top left.
     */
    public static String buildBadgeSpec(boolean fav, int alarms, int flag) {
        // The base layer is 0.64 wide, and %s prints the float quotient as "0.64".
        // invalidateMarksTab divides the image width by the same 0.64, so the drawn icon keeps its
        // normal width.
        StringBuilder spec = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|%sf",64.f/100f,1.0f));
        spec.append(";");
        spec.append(String.format("@drawable;vmg_marks_checkmark*scaleXY=%sf|%sf*ALIGN=BR", 155.f/100f, 124.f/125f));
        {
            String name = String.format("vmg_marks_favorite_star%s", fav ? "_enabled" : "");
            // %% in the format yields a literal percent sign in the offset values.
            String iconSpec = String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=TL|offsetx=110%%|offsety=-12%%", name, 32.f/10.f, 2.048f);
            spec.append(";");
            spec.append(iconSpec);
        }
        // A positive alarms value leaves the clock out of the spec, because invalidateMarksTab
        // then shows a separate animated clock view. Zero gives the colored clock, and a negative
        // count, which the caller passes for a null element, gives the empty clock.
        boolean hasAlarms = alarms >= 0;
        if (alarms <= 0) {
            String name = hasAlarms ? "vmg_clock_color" : "vmg_clock_empty";
            String iconSpec = String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=BL|offsetx=10%%|offsety=-5%%", name, 375.f/125.f, 6.0f/3.125f);
            spec.append(";");
            spec.append(iconSpec);
        }
        {
            // A positive flag, which invalidateMarksTab fills from the element's unread count,
            // takes its drawable name from MarkListView. Zero or less uses the plain tab flag.
            String name = (flag > 0) ? MarkListView.getFlagDrawableName(flag, false) : "vmg_tabs_flag";
            String iconSpec = "@drawable;" + name + String.format("*scaleXY=%sf|%sf*ALIGN=TL|offsetx=30%%", 4.0f, 8.0f / 3.125f);
            spec.append(";");
            spec.append(iconSpec);
        }
        return spec.toString();
    }

    /**
     * Adds a built item to the container and returns its measured width, so the caller can size
     * the popup to the widest entry. A return of 0 means nothing was added.
     */
    public static int addMenuItemView(Context context, LinearLayout menuContainer, MenuAdapter.MenuNode item, View.OnClickListener clickListener) {
        if (menuContainer == null || item == null) return 0;
        LinearLayout itemView = MenuAdapter.buildSimpleItem(context, item, clickListener);
        if (itemView == null) return 0;
        menuContainer.addView(itemView);
        itemView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        return itemView.getMeasuredWidth();
    }

    /**
     * Delegates to Element.isAppElement. The service-specific titles, follow action, info badge
     * and action button all depend on it.
     */
    public boolean hasServiceType() {
        return element == null ? false : Element.isAppElement(element);
    }

    /**
     * Tells the options menu whether a code applies to this element and the shown page. Most codes
     * come in pairs that answer alike, such as 10010 and 10023 or 10022 and 10033. 10007, 10016,
     * 10017, 10020, 10021 and 10029 have no partner. Page-switch codes ask the tab filter, content
     * actions check the selected page, and user-only codes exclude the element whose id equals
     * NClient.getRvsId().
     */
    public boolean isActionEnabled(int what) {
        switch (what) {
            case 10007:
                // 10007 applies only to a user other than NClient.getRvsId(), and only while the
                // messages or info page is shown.
                if(!isUserElement()) return false;
                if(element == null||element.getId()==NClient.getRvsId()) return false;
                return (isMessagesTabSelected() || isInfoTabSelected());
            case 10010:
            case 10023:
                return isFeedSelected();
            case 10011:
            case 10024:
                return isFeedSelected();
            case 10012:
            case 10025:
                return canMarkAllRead();
            case 10013:
            case 10026:
                return isMarksTabSelected();
            case 10014://messages
            case 10027:
                return checkFilter(what);
            case 10015://feed
            case 10028:
                // the tab filter takes the feed page's index: 1 after a user's messages, 0 for other elements
                return checkFilter(isUserElement() ? 1 : 0);
            case 10016:
                // 10016 and 10017 split the public files option by whether the element's id equals
                // NClient.getRvsId(). Both also require the public files tab to be enabled.
                if (isUserElement() && element.getId() != NClient.getRvsId()) return publicFilesEnabled;
                return false;
            case 10017:
                if (isUserElement() && element.getId() == NClient.getRvsId()) return publicFilesEnabled;
                return false;
            case 10018:
            case 10030:
                return checkFilter(what);
            case 10019:
            case 10031:
                return checkFilter(what);
            case 10020:
                if (!isUserElement()) return false;
                if (element == null) return false;
                return element.getId() != NClient.getRvsId();
            case 10021:
                if (!isUserElement()) return false;
                if (element == null) return false;
                return element.getId() != NClient.getRvsId();
            case 10022:
            case 10033:
                // 10022 and 10033 are always offered. getActionTitle gives them the name of the
                // page being shown.
                return true;
            case 10029:
                {
                    // 10029 needs a non-null element that BaseActivity.isGroupKind accepts by id
                    // and type.
                    if(element == null) return false;
                    return BaseActivity.isGroupKind(element.getId(), element.getType());
                }
            default:
                break;
        }
        return false;
    }

    /**
     * Opens the page or fragment for a tab label. In pager mode the label selects a page key. A
     * page not yet in pageKeys is inserted and the pager rebuilt, the page's start state is built
     * from the element pair plus parameters, and the pager jumps to it. Otherwise a fragment
     * tagged label + tagSuffix is found or created and swapped into containerId through a
     * back-stack transaction. The method is synchronized, so two launches on this instance cannot
     * interleave.
     */
    public synchronized void launchFragment(String tabName, HashMap<String, String> parameters, boolean updateState) {
        boolean isUser;
        if (element == null) {
            AppLogger.logError(LOG_TAG, tagSuffix + "launchFragment !!!element==null!!!");
            return;
        }
        isUser = isUserType(element);
        int id = element.getId();
        int type = element.getType();
        if (pagerMode) {
            int pageIndex;
            String pageKey = null;

            // The label is compared with the user or element string resources, so callers pass the
            // resource text itself, not a page key.
            if (isUser) {
                String chatBtn = StringUtils.getString(activity, R.string.action_messages_with_user);
                String forumBtn = StringUtils.getString(activity, R.string.action_forum_with_user);
                String publicFiles = StringUtils.getString(activity, R.string.action_public_files_with_user);
                String marksBtn = StringUtils.getString(activity, R.string.action_marks_with_user);
                String aboutBtn = StringUtils.getString(activity, R.string.action_other_user_info);
                if (tabName.equals(chatBtn)) {
                    pageKey = "messages_tab";
                } else if (tabName.equals(forumBtn)) {
                    // The feed label maps to a page only while feedEnabled is set. With the feed
                    // off it reaches the null check below and nothing happens.
                    if (feedEnabled) {
                        pageKey = "feed_tab";
                    }
                } else if (tabName.equals(publicFiles)) {
                    pageKey = "public_files_tab";
                } else if (tabName.equals(marksBtn)) {
                    pageKey = "marks_tab";
                } else if (tabName.equals(aboutBtn)) {
                    pageKey = "info_tab";
                }
            } else {
                String appFilesBtn = StringUtils.getString(activity, R.string.action_element_forums);
                String publicFiles = StringUtils.getString(activity, R.string.action_element_public_files);
                String marksBtn = StringUtils.getString(activity, R.string.action_element_marks);
                String appInfoBtn = StringUtils.getString(activity, R.string.action_element_info);
                String messagesBtn = StringUtils.getString(activity, R.string.action_element_messages);
                if (tabName.equals(messagesBtn)) {
                    pageKey = "messages_tab";
                } else if (tabName.equals(appFilesBtn)) {
                    if (feedEnabled) {
                        pageKey = "feed_tab";
                    }
                } else if (tabName.equals(publicFiles)) {
                    pageKey = "public_files_tab";
                } else if (tabName.equals(marksBtn)) {
                    pageKey = "marks_tab";
                } else if (tabName.equals(appInfoBtn)) {
                    pageKey = "info_tab";
                }
            }
            // Any label without a page key returns without change, including reminders.
            if (pageKey == null) return;
            // The element messages page is not a start page: its first launch adds it in tab order.
            if (pageKeys != null && !pageKeys.contains(pageKey) && tabKeys != null && tabKeys.contains(pageKey)) {
                // at counts the pages that precede the key in tab order. Example: tabKeys
                // [messages, feed, marks, info] with pageKeys [feed, marks, info] and key messages
                // break at once with at = 0. Key marks with pageKeys [messages, info] counts
                // messages and skips feed, giving at = 1.
                int at = 0;
                for (String key : tabKeys) {
                    if (pageKey.equals(key)) break;
                    if (pageKeys.contains(key)) at++;
                }
                pageKeys.add(at, pageKey);
                // Cached fragments are dropped because the insertion shifts every later page
                // position.
                if (tabAdapter != null) tabAdapter.clearFragments();
                setupPager(pageKeys, at);
            }
            if (pager != null && tabAdapter != null) {
                // The element pair goes in first and parameters are copied after it, so a
                // caller-supplied bundle_param_element replaces it.
                Bundle fragmentArgs = new Bundle();
                BundleUtils.putString(fragmentArgs, "bundle_param_element", Element.formatPair(type, id));
                if (parameters != null) {
                    for (Map.Entry<String, String> entry : parameters.entrySet()) {
                        BundleUtils.putString(fragmentArgs, entry.getKey(), entry.getValue());
                    }
                }
                NumberedTabFragmentStateAdapter.TabState page = buildPageState(pageKey, fragmentArgs);
                int folderMode = -1;
                Element chatWith = null;
                // The folder mode comes first from the WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE
                // parameter, then from the last userFoldersMode. The default is 7 when the element
                // is the user with id NClient.getRvsId(), 2 for other users and 1 for non-user
                // elements.
                if (publicFilesEnabled && pageKey.equals("public_files_tab")) {
                    int defaultFolderMode = element != null && element.getType() == 2 && element.getId() == NClient.getRvsId()
                            ? 7 : 2;
                    folderMode = isUser ? defaultFolderMode : 1;

                    int requestedMode = BundleUtils.getInt(fragmentArgs, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", -1);
                    if(requestedMode >= 0){
                        folderMode = requestedMode;
                    }else if(userFoldersMode >= 0) folderMode = userFoldersMode;
                    // The files owner comes from the ELEMENT_INFO pair when both parts are
                    // positive. Failing that it is publicFilesElement, and then the card's
                    // element.
                    SessionManager.IntPair oei = Element.parseElementString(BundleUtils.getString(fragmentArgs, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
                    if(oei.x > 0 && oei.y > 0) {
                        chatWith = Catalog.findElement(oei.y, oei.x);
                    }
                    // Falling back to publicFilesElement keeps the source last chosen when the tab
                    // is reopened without an explicit element.
                    if(chatWith == null) chatWith = publicFilesElement != null ? publicFilesElement : element;

                    if(page != null) {
                        page.extraCount = folderMode;
                        page.chatInfo = chatWith;
                    }

                    // The tab icon and the remembered mode and element are updated before the page
                    // is shown, so the next plain tab click reuses them.
                    setPublicFilesMode(folderMode);
                    publicFilesElement = chatWith;
                }
                // The index is read after any insertion above, so it matches the rebuilt pager.
                pageIndex = pageKeys.indexOf(pageKey);
                // A cached fragment is updated in place through forwardAction when it is a public
                // files page. Otherwise the adapter gets the page state first, so createFragment
                // builds the fragment from it.
                BaseFragment fragment = (BaseFragment) tabAdapter.getCachedFragment(pageIndex);
                if (fragment == null) {
                    if(tabAdapter != null) tabAdapter.setFragmentInfo(page);
                    fragment = (BaseFragment) tabAdapter.createFragment(pageIndex);
                }else {
                    if(fragment instanceof OtherUserPublicFilesFragment){
                        ((OtherUserPublicFilesFragment)fragment).forwardAction(folderMode, page.iconUrl, page.subtitleText, page.badgeText, chatWith);
                    }
                }
                // New and cached fragments alike receive the full argument bundle as saved state.
                if (fragment != null) {
                    fragment.setSavedState(fragmentArgs);
                }
                // With updateState the target index is stored and recording is paused, so
                // onPageSelected does not push this jump. Without it the previous page is pushed
                // and a back press returns to it.
                if (updateState) {
                    recordHistory = false;
                    currentPage = pageIndex;
                }
                // false switches pages without the scroll animation.
                pager.setCurrentItem(pageIndex, false);
            }
            return;
        }
        // TabHost and TabStrip path: fragments share containerId and are told apart by the tag
        // label + tagSuffix.
        try {
            fragmentManager = getFragmentManager();
            if (fragmentManager == null) {
                AppLogger.logError(LOG_TAG, tagSuffix + "launchFragment !!!fragmentManager==null!!!");
                return;
            }
            String tag = tabName + tagSuffix;
            Fragment lastFragment = fragmentManager.findFragmentById(containerId);
            boolean lastIsFragment = lastFragment != null ? lastFragment instanceof Fragment : false;
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            boolean exists = fragment != null;
            // Only a fragment not found by its tag is created. A label that matches no known
            // resource leaves fragment null, and nothing is committed.
            if (!exists) {
                if (isUser) {
                    if (tabName.equals(StringUtils.getString(activity, R.string.action_messages_with_user))) {
                        fragment = new ChatFragment();
                    } else if (tabName.equals(StringUtils.getString(activity, R.string.action_forum_with_user))) {
                        fragment = new ForumFragment();
                    } else if (tabName.equals(StringUtils.getString(activity, R.string.action_other_user_info))) {
                        fragment = new OtherUserInfoFragment();
                    } else if (tabName.equals(StringUtils.getString(activity, R.string.action_reminders_with_user))) {
                        fragment = new OtherUserReminderFragment();
                    } else if (tabName.equals(StringUtils.getString(activity, R.string.action_marks_with_user))) {
                        fragment = new OtherUserMarksFragment();
                    } else if (tabName.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                        fragment = new OtherUserPublicFilesFragment();
                    }
                } else {
                    if (tabName.equals(StringUtils.getString(activity, R.string.action_element_forums))) {
                        fragment = new ForumFragment();
                    } else if (tabName.equals(StringUtils.getString(activity, R.string.action_element_public_files))) {
                        fragment = new OtherUserPublicFilesFragment();
                    } else if (tabName.equals(StringUtils.getString(activity, R.string.action_element_marks))) {
                        fragment = new OneElementMarksFragment();
                    } else if (tabName.equals(StringUtils.getString(activity, R.string.action_element_info))) {
                        fragment = new OneElementInfoFragment();
                    } else if (tabName.equals(StringUtils.getString(activity, R.string.action_element_messages))) {
                        fragment = new OneElementMessagesFragment();
                    }
                }
            }
            if (fragment != null) {
                Bundle fragmentArgs = new Bundle();
                BundleUtils.putString(fragmentArgs, "bundle_param_element", Element.formatPair(type, id));
                if (parameters != null) {
                    for (Map.Entry<String, String> entry : parameters.entrySet()) {
                        BundleUtils.putString(fragmentArgs, entry.getKey(), entry.getValue());
                    }
                }
                fragment.setArguments(fragmentArgs);
            }
            if (fragment != null && fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).setTextListener(new BaseFragment.TextListener() {
                    @Override
                    public void accept(String string) {
                        selectTab(string);
                    }
                });
                ((BaseFragment) fragment).setCloseListener(new BaseFragment.Action() {
                    @Override
                    public void run() {
                        refreshUI();
                    }
                });
            }
            if (fragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // The fragment currently in the container is detached first, so only the chosen
                // fragment stays attached there.
                if (lastIsFragment) {
                    transaction.detach(lastFragment);
                }
                // A fragment found by tag is re-attached, and a new one is added with the open
                // transition. Both join the back stack under a name built from the tag and
                // updateState.
                if (exists) {
                    transaction.attach(fragment);
                } else {
                    transaction.add(containerId, fragment, tag);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }
                transaction.addToBackStack(BaseActivity.fragmentTransitionTag(tag, updateState));
                transaction.commit();//asynchronous operation
                fragmentManager.executePendingTransactions();//execute pending transactions synchronously
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logError(LOG_TAG, "launchFragment exception " + e.getMessage());
        }
    }

    /**
     * Returns the menu title for a code, or null to hide the option, with the same code pairs as
     * isActionEnabled. A null element gives null for every code.
     */
    public String getActionTitle(int what) {
        if (element == null) return null;
        String removeContact = "Удалить из контактов";
        String title = null;
        switch (what) {
            case 10007:
                if (isUserElement()) {
                    // The title flips with isInSection. 10008 and 10009 have titles only for
                    // contacts already in a section.
                    return !((Contact) element).isInSection() ? "Добавить в контакты" : removeContact;
                }
                break;
            case 10008:
                if (isUserElement()) {
                    return ((Contact) element).isInSection() ? "Удалить из контактов" : null;
                }
                break;
            case 10009:
                if (isUserElement()) {
                    return ((Contact) element).isInSection() ? "Добавить в другую группу" : null;
                }
                break;
            case 10010:
            case 10023:
                // Service elements switch between two titles by ForumHistorySync.isAvailable;
                // other elements switch by ChannelSubscription.canSubscribe.
                if (hasServiceType()) {
                    return ForumHistorySync.isAvailable(element) ? "Удалить сервис" : "Добавить сервис";
                }
                return ChannelSubscription.canSubscribe(element) ? "Подписаться на канал" : "Отписаться от канала";
            case 10011:
            case 10024:
                return "Отслеживать прочтение";
            case 10012:
            case 10025:
                return "Пометить все прочитанным";
            case 10013:
            case 10026:
                return "Создать папку пометок";
            case 10014:
            case 10027:
                return "Сообщения";
            case 10015:
            case 10028:
                return "Канал";
            case 10016:
                if (isUserElement() && element.getId() != NClient.getRvsId()) {
                    return "Общие файлы с пользователем";
                }
                break;
            case 10017:
                if (isUserElement() && element.getId() == NClient.getRvsId()) {
                    return "Мои файлы";
                }
                break;
            case 10018:
            case 10030:
                return "Пометки";
            case 10019:
            case 10031:
                return "Информация";
            case 10020:
                if (isUserElement() && element.getId() != NClient.getRvsId()) {
                    return "Пожаловаться";
                }
                break;
            case 10021:
                if (isUserElement() && element.getId() != NClient.getRvsId()) {
                    // The title flips with ComplaintUtils.isBlacklisted for the user's id.
                    return ComplaintUtils.isBlacklisted(element.getId()) ? "Убрать из черного списка" : "Добавить в черный список";
                }
                break;
            case 10022:
            case 10033:
                // Names the page being shown, checked in this order. The public files branch
                // returns directly for groups, and a public files page of an element that is
                // neither a user nor a group gives null.
                if (isMessagesTabSelected()) {
                    title = "Сообщения";
                } else if (isFeedSelected()) {
                    title = "Канал";
                } else if (isMarksTabSelected()) {
                    title = "Пометки";
                } else if (isPublicFilesTabSelected()) {
                    if (isUserElement()) {
                        if (element.getId() == NClient.getRvsId()) {
                            title = "Мои файлы";
                        } else {
                            title = "Общие файлы с пользователем";
                        }
                    } else if (element != null && BaseActivity.isGroupKind(element.getId(), element.getType())) {
                        // The current user's own element gets one of two wordings chosen by the
                        // GroupSeeder brand flags, and any other group gets the section wording.
                        if (ActiveUser.isCurrentUser(element)) {
                            if (!GroupSeeder.isOrgBrand() && !GroupSeeder.isOuterComBrand()) {
                                return "Файлы организации";
                            }
                            return "Файлы сообщества";
                        }
                        return "Файлы отдела";
                    }
                } else if (isInfoTabSelected()) {
                    title = "Информация";
                } else if ("reminders_tab".equals(getCurrentPageKey())) {
                    title = "Напоминания";
                }
                return title;
            case 10029:
                // Same group wording as the public files branch of 10022, but available regardless
                // of the shown page.
                if (element != null && BaseActivity.isGroupKind(element.getId(), element.getType())) {
                    if (ActiveUser.isCurrentUser(element)) {
                        if (!GroupSeeder.isOuterComBrand() && !GroupSeeder.isOrgBrand()) {
                            return "Файлы организации";
                        }
                        return "Файлы сообщества";
                    }
                    return "Файлы отдела";
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Redraws the header and every tab badge, then brings the feed page in line with
     * element.isFeedEnabled(). When that flag flips, "feed_tab" is removed from pageKeys or
     * inserted at index 1 for users and 0 otherwise. The selected index is then adjusted and
     * setupPager rebuilds the tabs and pages.
     */
    public void refreshUI() {
        if (!ready) return;
        SessionManager.setUserFlags(element);
        updateHeader(owner);
        invalidateMessagesTab();
        invalidateForumTab();
        emptyHook();
        invalidateMarksTab();
        invalidateInfoTab();
        // The earlier value is kept to detect a flip, since feedEnabled also gates the forum badge
        // and the feed checks.
        boolean hadFeed = feedEnabled;
        feedEnabled = element.isFeedEnabled();
        if (feedEnabled != hadFeed) {
            int index = pager.getCurrentItem();
            boolean isUser = isUserElement();
            int feedIndex = isUser ? 1 : 0;
            String oldKey = pageKeys.get(index);
            boolean isFeed = oldKey != null? oldKey.equals("feed_tab"):false;
            pageKeys.remove("feed_tab");
            if (!feedEnabled) {
                if (!isFeed) {
                    // When the feed goes away, the index drops by one unless the feed itself was
                    // shown, which sends the pager to page 0.
                    index -= 1;
                } else {
                    index = 0;
                }
            } else {
                pageKeys.add(feedIndex, "feed_tab");
                // A feed unknown when the card opened was left out of the tabs too: its tab comes with its page.
                if (!tabKeys.contains("feed_tab")) tabKeys.add(feedIndex, "feed_tab");
                // Pages at or after the feed's slot move one place right. Example: pages
                // [messages, marks, info] showing marks at 1 become [messages, feed, marks, info]
                // showing marks at 2.
                if (index >= feedIndex) {
                    index += 1;
                }
            }
            setupPager(pageKeys, index);
        }
    }

    /**
     * Stores the header views that updateHeader fills. Until this runs, updateHeader returns
     * without doing anything.
     */
    public void setHeaderViews(LinearLayout rootLayout, ImageView avatarFrame, ImageView avatarImage, ImageView avatarBadge, ImageView alarmIcon, ImageView typingIcon, LinearLayout headerContainer, LinearLayout firstLayout, LinearLayout secondLayout, TextView titleView, TextView subtitleView) {
        this.avatarFrame = avatarFrame;
        this.avatarImage = avatarImage;
        this.avatarBadge = avatarBadge;
        this.alarmIcon = alarmIcon;
        this.typingIcon = typingIcon;
        this.headerContainer = headerContainer;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

    /**
     * Measures the avatar frame, lets layoutHeader enlarge that size, sets the title and status
     * lines, and keeps the status refresh in step with the user's online flag and idle minutes. It
     * ends by widening headerContainer to the final width.
     */
    public void updateHeader(Object owner) {
        if (avatarFrame == null || avatarImage == null ||
                avatarBadge == null || alarmIcon == null ||
                typingIcon == null || titleView == null ||
                subtitleView == null) return;
        if (element == null) return;
        // The frame shows the element's avatar drawable and is measured unconstrained. That size
        // is the starting point for layoutHeader.
        Drawable oldDrawable = Element.getAvatarDrawable(element);
        avatarFrame.setImageDrawable(oldDrawable);
        avatarFrame.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int h = avatarFrame.getMeasuredHeight();
        int w = avatarFrame.getMeasuredWidth();
        Point bs = layoutHeader(element, typingIcon, avatarImage, avatarBadge, avatarFrame, alarmIcon, w, h, owner);
        w = bs.x;
        h = bs.y;
        String info = getElementTitle(element);

        titleView.setText(info);
        Contact.StatusInfo statusInfo = getStatus(element);
        String status = statusInfo.statusText;
        // hasStatusFlag() is false for non-users and for users not online, which stops and clears
        // any queued refresh.
        scheduleRefresh(hasStatusFlag(), statusInfo.idleMinutes);
        subtitleView.setText(status);
        if(headerContainer != null) {
            // Fresh RelativeLayout parameters replace the old ones, keeping the full height and
            // fixing the width to the header size.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params.width = w;
            headerContainer.setLayoutParams(params);
        }
    }

    //Forum

    private ItemHolder forumBadge = null;
    /**
     * Badge views of the feed tab, resolved from its custom view and kept between calls.
     */
    private RelativeLayout forumTabLayout = null;
    private TextView forumCountView = null;

    /**
     * Shows the feed's unread count on the feed tab's badge. The tab view is found by key position
     * in tabKeys in pager mode, or by label in tabTitles otherwise. A disabled feed leaves the
     * badge untouched.
     */
    public void invalidateForumTab() {
        if(!feedEnabled) return;
        View customView = null;
        if(pagerMode){
            if(tabLayout != null){
                // A missing key gives -1, for which getTabAt returns null, and the method then
                // only logs.
                int pos = tabKeys.indexOf("feed_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(pos);
                if (tab != null) customView = tab.getCustomView();
            }
        }else {
            if (tabHost != null) {
                String text = isUserType(element) ? activity.getResources().getString(R.string.action_forum_with_user) : activity.getResources().getString(R.string.action_element_forums);
                int index = tabTitles.indexOf(text);
                customView = getTabView(index);
            }
        }
        if (customView != null) {
            // The badge views are resolved again whenever the tab's custom view has changed, and
            // reused otherwise.
            if (forumTabLayout == null || forumTabLayout != customView.findViewById(R.id.tabWithNumberRelativeLayout)) {
                forumTabLayout = (RelativeLayout) customView.findViewById(R.id.tabWithNumberRelativeLayout);
                forumCountView = (TextView) customView.findViewById(R.id.tabWithNumberCountText);
            }
            // The same ItemHolder is reused across calls, so IconAnimator always receives one
            // target object for this badge.
            if (forumBadge == null) forumBadge = new ItemHolder();
            forumBadge.layout = forumTabLayout;
            forumBadge.label = forumCountView;
            forumBadge.text = "OERC.ELEMENT_TAB_FORUM_TAG";
            forumBadge.payload = element;

            // The badge number is the unread count from ForumCache, while the choice between
            // animated and static depends on whether the checked count is positive.
            int unreadCount = ForumCache.getUnreadCountChecked(element, true);
            boolean hasNew = ForumCache.getCheckedCount(element, true) > 0;
            boolean noText = unreadCount <= 0;
            if (noText) {// no text
                if (forumTabLayout != null) forumTabLayout.setVisibility(View.GONE);
                IconAnimator.registerTarget(333, forumBadge, false, "oneElementForumsTab", owner);
                if (forumCountView != null) forumCountView.setText("");
            } else {
                String countText = StringUtils.formatCount(unreadCount);
                // StringUtils.formatCount may yield an empty text for a positive count; the badge
                // is then hidden as if there were no count.
                if(countText.length() == 0){
                    IconAnimator.registerTarget(333, forumBadge, false, "oneElementForumsTab", owner);
                    if (forumTabLayout != null) forumTabLayout.setVisibility(View.GONE);
                    return;
                }
                if (forumCountView != null) forumCountView.setText(countText);
                // With new items the badge is handed to IconAnimator and its visibility is left to
                // the animation. Otherwise it is drawn once as an accent-colored circle and shown.
                if (hasNew) {
                    IconAnimator.registerTarget(333, forumBadge, true, "oneElementForumsTab", owner);
                } else {
                    IconAnimator.registerTarget(333, forumBadge, false, "oneElementForumsTab", owner);
                    int color = BaseActivity.accentColor;
                    forumCountView.setTextColor(BaseActivity.accentTextColor);
                    WebCompat.setBackgroundCompat(forumTabLayout, new NotificationsRepresentationController.CircleBadgeDrawable(color));
                    BaseActivity.tintViews(forumTabLayout, forumCountView);
                    if (forumTabLayout != null) forumTabLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            AppLogger.logError(LOG_TAG, "invalidateForumTab !!! no tab host !!!");
        }
    }

    /**
     * Redraws the marks tab icon from buildBadgeSpec using the element's favorite state, alarm
     * count and unread count. The separate animated clock view is shown only when the alarm count
     * is positive.
     */
    public void invalidateMarksTab() {
        View customView = null;
        if(pagerMode){
            if(tabLayout != null){
                int pos = tabKeys.indexOf("marks_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(pos);
                if (tab != null) customView = tab.getCustomView();
            }
        }else {
            if (tabHost != null) {
                String text = isUserType(element) ? activity.getResources().getString(R.string.action_marks_with_user) : activity.getResources().getString(R.string.action_element_marks);
                int marksIndex = tabTitles.indexOf(text);
                customView = getTabView(marksIndex);
            } else {
                AppLogger.logError(LOG_TAG, "invalidateMarksTab !!! no tab host !!!");
            }
        }
        if (customView != null) {
            ImageView tabIndicatorImg = (ImageView) customView.findViewById(R.id.tabWithNumberIndicatorImg);
            if (tabIndicatorImg != null) {
                // Favorite state is looked up by the element's id key in Element.favoriteIds.
                boolean fav = element != null?Element.favoriteIds.contains(element.toIdKey()):false;
                // A null element passes -1 alarms, which gives the empty clock in the spec and
                // hides the animated one.
                int alarms = element != null?element.getAlarmCount(3):-1;
                int flag = element != null?element.getUnreadCount():0;
                String spec = buildBadgeSpec(fav, alarms, flag);
                boolean hasReminders = alarms > 0;
                ImageView alarmImg = (ImageView) customView.findViewById(R.id.tabWithNumberAlarmImg);
                if (alarmImg != null) {
                    if (hasReminders) {
                        float screenX = DrawableUtils.getScreenWidth(activity);
                        float screenY = DrawableUtils.getScreenHeight(activity);
                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) alarmImg.getLayoutParams();
                        // Margins scale with the screen: 10/400 of its width on the left and 5/400
                        // of its height at the bottom. Example: a 1080 px wide screen gives a 27
                        // px left margin.
                        float offsetX = screenX * 10.0f / 400.0f;
                        float offsetY = screenY * 5.0f / 400.0f;
                        p.setMargins((int) offsetX, 0, 0, (int) offsetY);
                        alarmImg.setLayoutParams(p);
                        alarmImg.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_clock_color_scale=4.0f"));

                        // Registered with the activity as owner, unlike the header icons, which
                        // use the owner field.
                        int aa = IconAnimator.registerTarget(111, alarmImg, true, "allMarksAlarmsIcon", activity);
                        if (aa >= 0) {
                            alarmImg.setVisibility(View.VISIBLE);
                        }
                    } else {
                        int aa = IconAnimator.registerTarget(111, alarmImg, false, "allMarksAlarmsIcon", activity);
                        if (aa == 0) {
                            alarmImg.setPivotX(0.0f);
                            alarmImg.setPivotY(0.0f);
                            alarmImg.setRotation(0.0f);
                        }
                        alarmImg.setVisibility(View.GONE);
                    }
                }

                // The width is divided by the 0.64 base-layer scale from buildBadgeSpec. Example:
                // a 96 px icon gives a half width of 48 and an image width of 75, while the height
                // stays at 48.
                TextStyleUtils.setImageSize(tabIndicatorImg,
                        (int) ((int) (DrawableUtils.getIconSize().width * 0.5f) / (64.f/100.f)),
                        (int) ((int) (DrawableUtils.getIconSize().height * 0.5f) / (100.f/100.f)));
                tabIndicatorImg.setScaleType(ImageView.ScaleType.FIT_XY);
                tabIndicatorImg.setImageDrawable(DrawableUtils.getDrawable(spec));
            }
        }
    }

    private TextView messagesCountView = null;
    private ItemHolder messagesBadge = null;
    private RelativeLayout messagesTabLayout = null;

    /**
     * Shows the message count on the messages tab badge, for user elements only.
     */
    public void invalidateMessagesTab() {
        if(!isUserType(element)) return;
        View customView = null;
        if(pagerMode){
            if(tabLayout != null){
                int pos = tabKeys.indexOf("messages_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(pos);
                if (tab != null) customView = tab.getCustomView();
            }
        }else {
            if (tabHost != null) {
                String text = activity.getResources().getString(R.string.action_messages_with_user);
                int index = tabTitles.indexOf(text);
                customView = getTabView(index);
            } else {
                AppLogger.logError(LOG_TAG, "invalidateMessagesTab !!! no tab host !!!");
            }
        }
        if (customView != null) {
            // The badge views are looked up again only when the tab's custom view has changed
            // since the last call.
            if(messagesTabLayout == null || messagesTabLayout != customView.findViewById(R.id.tabWithNumberRelativeLayout)) {
                messagesTabLayout = (RelativeLayout) customView.findViewById(R.id.tabWithNumberRelativeLayout);
                messagesCountView = (TextView) customView.findViewById(R.id.tabWithNumberCountText);
            }
            if(messagesBadge == null) messagesBadge = new ItemHolder();
            messagesBadge.layout = messagesTabLayout;
            messagesBadge.label = messagesCountView;
            messagesBadge.text = "OERC.ELEMENT_TAB_MESSAGES_TAG";
            messagesBadge.payload = element;
            // element.getCount(1) supplies the number shown. Zero or less hides the badge and
            // stops its animation.
            int messagesCount = element.getCount(1);
            if (messagesCount <= 0) {// text is empty
                if(messagesTabLayout != null) messagesTabLayout.setVisibility(View.GONE);
                IconAnimator.registerTarget(333, messagesBadge, false, "oneElementMessagesTab", owner);
                if(messagesCountView != null) messagesCountView.setText("");
            } else {
                String countText = StringUtils.formatCount(messagesCount);
                if(messagesCountView != null) messagesCountView.setText(countText);
                if (countText.length() == 0) {// text is empty
                    IconAnimator.registerTarget(333, messagesBadge, false, "oneElementMessagesTab", owner);
                    if(messagesTabLayout != null) messagesTabLayout.setVisibility(View.GONE);
                } else {
                    // Unlike the feed badge, a non-empty messages badge is handed to the animation
                    // in every case.
                    IconAnimator.registerTarget(333, messagesBadge, true, "oneElementMessagesTab", owner);
                }
            }
        }
    }

    /**
     * Decides which handler messages concern this element and answers them with refreshUI. It
     * always returns false. Codes 56, 99, 64, 65 and 67 refresh unconditionally, and 9 and 63
     * refresh only for users.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
                if (element == null) return false;
                // Code 3 for the element's own type refreshes at once. Any other type refreshes
                // only when msg.obj contains the element.
                if (msg.arg1 != element.getType()) {
                    Object o = msg.obj;
                    if (o == null || !Element.containsValue(o, element)) return false;
                }
                break;
            case 9:
                if (!isUserType(element)) return false;
                break;
            case 56:
            case 99:
            case 64:
            case 65:
            case 67:
                break;
            case 86:
                {
                    Object o = msg.obj;
                    // Code 86 refreshes only when msg.obj equals this element.
                    if (o == null || !o.equals(element)) return false;
                }
                break;
            case 63:
                if (!isUserType(element)) return false;
                break;
            case 66:
                // Code 66 for users refreshes on FORUMS_UPDATE or STATUS_CHANGED. For other
                // elements it reacts to SERVICE_STATE_CHANGED or 333, and also updates the action
                // button, whose visibility depends on the service state.
                if (isUserType(element)) {
                    if (msg.arg1 != NetworkCodes.FORUMS_UPDATE && msg.arg1 != NetworkCodes.STATUS_CHANGED) return false;
                    break;
                }
                if (msg.arg1 != NetworkCodes.SERVICE_STATE_CHANGED && msg.arg1 != 333) return false;
                refreshUI();
                updateActionButton();
                return false;
            default:
                return false;
        }
        refreshUI();
        return false;
    }

    public boolean isFilterPanelVisible() {
        if (filterPanel == null || filterPanel.getVisibility() != View.VISIBLE) return false;
        return true;
    }

    /**
     * Performs the menu action for a code. It returns true for every code it recognizes, even when
     * a precondition stops the action, so those presses are consumed without effect. It returns
     * false for unknown codes, for a null element, and for 10020 and 10021 on non-user elements.
     */
    public boolean onActionClick(int optionCode) {
        if (element == null) return false;
        switch (optionCode) {
            case 5:
                return true;
            case 10007:
                // Contact edits need a connection, a user element and a live activity; without
                // them the press is consumed and nothing happens.
                if (!NClient.isOnline()) return true;
                if (!isUserElement()) return true;
                if (!BaseActivity.isActivityAlive(activity)) return true;
                // A contact already in a section gets the move dialog. Result 0 removes the
                // contact, and result 1 moves it to the chosen section or, when none is chosen, to
                // a group named by the entered title.
                if(((Contact) element).isInSection()){
                    ContactMoveDialog.showMoveDialog(activity, element.getId(), ((Contact) element).mainSection, ((Contact) element).findSectionForUser(), new ContactMoveDialog.ResultCallback() {
                        @Override
                        public void onResult(int what, Element.ContainerElement targetSection, String targetSectionTitle) {
                            if(what == 0) {
                                ContactsEditor.removeUserFromGroup(element, ((Contact) element).findSectionForUser(), activity.getUiHandler(), null);
                            }else if(what == 1) {
                                if(targetSection != null){
                                    ContactsEditor.moveUserToOtherGroup(element,((Contact) element).findSectionForUser(), targetSection, activity.getUiHandler(), null);
                                }else {
                                    if(targetSectionTitle != null && targetSectionTitle.length() > 0){
                                        ContactsEditor.moveUserBetweenGroups(element, null, targetSectionTitle, activity.getUiHandler(), null);
                                    }
                                }
                            }
                        }
                    });
                }else{
                    // Other contacts get the add dialog. Only result 0 acts, and the connection is
                    // checked again when the choice is made.
                    ContactGroupDialog.showAddToGroupDialog(activity, element.getId(), ((Contact) element).mainSection, null, new ContactGroupDialog.GroupSelectListener() {
                        @Override
                        public void onGroupSelected(int what, Element.ContainerElement targetSection, String targetSectionTitle) {
                            if(what != 0) return;
                            if (!NClient.isOnline()) return;
                            if(targetSection != null) {
                                ContactsEditor.addUserObjectToGroup(element, targetSection, activity.getUiHandler(), null);
                            }else{
                                if(targetSectionTitle != null && targetSectionTitle.length() > 0){
                                    ContactsEditor.addUserObjectToNewGroup(element, targetSectionTitle, activity.getUiHandler(), null);
                                }
                            }
                        }
                    }, 0);
                }
                return true;
            case 10010:
            case 10023:
                if (hasServiceType()) {
                    // Service elements toggle following: follow is requested exactly when
                    // ForumHistorySync reports the element unavailable.
                    boolean follow = !ForumHistorySync.isAvailable(element);
                    FollowUtils.setFollow(element, activity, follow, null, false);
                } else {
                    boolean subscribe = ChannelSubscription.canSubscribe(element);
                    FollowUtils.subscribeWithCallback(element, activity, null, subscribe, "Оформление подписки", null, false);
                }
                return true;
            case 10011:
            case 10024:
                {
                    if(!isFeedSelected()) return true;
                    // Only enabling the read tracking asks for confirmation first, and only while
                    // the element_settings preference show_complex_scheme_dialog is true. In that
                    // case the mode changes in the dialog callback, when value 2 is chosen.
                    final boolean enable = !ReadingModeCache.isReadingMode(element);
                    if (enable && PrefsCache.getBoolean("element_settings", "show_complex_scheme_dialog", true, true)) {
                        ChoiceSet choice = new ChoiceSet("Канал", "При включении отслеживания прочтения сообщений будет помечаться как прочтенное каждое отдельное сообщение, но при этом возможно замедление работы устройства.", 2, -1);
                        choice.setLabel(2, "Включить");
                        choice.setLabel(-1, "Отменить");
                        choice.setEnabled(true);
                        choice.setComment("element_settings");
                        choice.setText("show_complex_scheme_dialog");
                        DialogActivity.showDialog(activity, choice, new ChoiceSet.OnChoiceListener() {
                            @Override
                            public void onChoice(ChoiceSet set2, int value) {
                                if (value == 2) {
                                    ReadingModeCache.setReadingMode(element, enable);
                                }
                            }
                        }, false);
                        return true;
                    }
                    ReadingModeCache.setReadingMode(element, enable);
                }
                return true;
            case 10012:
            case 10025:
                // Marking all as read works only while the feed page is shown.
                if (!isFeedSelected()) return true;
                ForumModule.markAllRead(element);
                return true;
            case 10013:
            case 10026:
                if (!isMarksTabSelected()) return true;
                if (BaseActivity.isActivityAlive(activity)) {
                    activity.refreshMarks();
                }
                return true;
            case 10014:
            case 10027:
                {
                    // The page-switch codes do nothing when their page is already shown; otherwise
                    // they launch it by its label without recording state.
                    if (isMessagesTabSelected()) return true;
                    if (!BaseActivity.isActivityAlive(activity)) return true;
                    String messagesBtn = StringUtils.getString(activity, isUserType(element) ? R.string.action_messages_with_user : R.string.action_element_messages);
                    launchFragment(messagesBtn, null, false);
                }
                return true;
            case 10015:
            case 10028:
                {
                    if (isFeedSelected()) return true;
                    if (!BaseActivity.isActivityAlive(activity)) return true;
                    String feedBtn = StringUtils.getString(activity, isUserType(element) ? R.string.action_forum_with_user : R.string.action_element_forums);
                    launchFragment(feedBtn, null, false);
                }
                return true;
            case 10016:
            case 10017:
                {
                    if (optionCode == 10017 && element != null) {
                        element.getId();
                        NClient.getRvsId();
                    }
                    if (!isUserElement()) return true;
                    if (!BaseActivity.isActivityAlive(activity)) return true;
                    // Public files are not opened while an OtherUserActivity is showing marks, nor
                    // while the tab is disabled.
                    if (activity instanceof OtherUserActivity && ((OtherUserActivity) activity).isMarksShown()) return true;
                    if (!publicFilesEnabled) return true;
                    launchFragment(StringUtils.getString(activity, R.string.action_public_files_with_user), new HashMap<String, String>(), false);
                }
                return true;
            case 10018:
            case 10030:
                {
                    if (isMarksTabSelected()) return true;
                    if (!BaseActivity.isActivityAlive(activity)) return true;
                    String marksBtn = StringUtils.getString(activity, isUserType(element) ? R.string.action_marks_with_user : R.string.action_element_marks);
                    launchFragment(marksBtn, null, false);
                }
                return true;
            case 10019:
            case 10031:
                {
                    if (isInfoTabSelected()) return true;
                    if (!BaseActivity.isActivityAlive(activity)) return true;
                    String infoBtn = StringUtils.getString(activity, isUserType(element) ? R.string.action_other_user_info : R.string.action_element_info);
                    launchFragment(infoBtn, null, false);
                }
                return true;
            case 10020:
                if (isUserElement()) {
                    ComplaintUtils.showComplaintDialog(activity, element, true, null, "ms_user");
                    return true;
                }
                return false;
            case 10021:
                if (isUserElement()) {
                    // blacklistState 0 asks to add the user and 1 asks to remove them. Any other
                    // state leaves request null, so no dialog appears and nothing changes.
                    final int user = element.getId();
                    int bl = ComplaintUtils.blacklistState(user);
                    boolean apply;
                    String request = null;
                    if (bl == 0) {
                        apply = true;
                        request = "Добавить пользователя в черный список?";
                    } else if (bl == 1) {
                        apply = false;
                        request = "Убрать пользователя из черного списка?";
                    } else {
                        apply = true;
                    }
                    if(request != null){
                        final boolean resultApply = apply;
                        DialogActivity.showDialog(activity, new ChoiceSet("Пользователь", request, 2, -3), new ChoiceSet.OnChoiceListener() {
                            @Override
                            public void onChoice(ChoiceSet set, int value) {
                                if(value == 2){
                                    // The list is updated only when value 2 is chosen in the
                                    // dialog.
                                    ComplaintUtils.updateBlacklistUser(user, resultApply);
                                }
                            }
                        }, false);
                    }
                    return true;
                }
                return false;
            case 10029:
                {
                    if (!isUserElement()) {
                        if (element != null) {
                            if(!BaseActivity.isGroupKind(element.getId(), element.getType())) return true;
                            if(!BaseActivity.isActivityAlive(activity)) return true;
                            // Group files are not opened while a OneElementActivity shows its
                            // attachment fragment.
                            if(activity instanceof OneElementActivity && ((OneElementActivity) activity).isAttachmentFragment()) return true;
                            launchFragment(StringUtils.getString(activity, R.string.action_element_public_files), new HashMap<String, String>(), false);
                        }
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Redraws the info tab icon: the info glyph on a narrowed base, with extra marks. Users get a
     * live marker when hasLiveMessage is true and a green plus when isInSection is false. Service
     * elements that ForumHistorySync reports unavailable also get the green plus.
     */
    private void invalidateInfoTab() {
        View customView = null;
        if(pagerMode){
            if(tabLayout != null){
                int pos = tabKeys.indexOf("info_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(pos);
                if (tab != null) customView = tab.getCustomView();
            }
        }else {
            if (tabHost != null) {
                String text = isUserType(element) ? activity.getResources().getString(R.string.action_other_user_info) : activity.getResources().getString(R.string.action_element_info);
                int infoIndex = tabTitles.indexOf(text);
                customView = getTabView(infoIndex);
            } else {
                AppLogger.logError(LOG_TAG, "invalidateInfoTab !!! no tab host !!!");
            }
        }
        if (customView != null) {
            RelativeLayout layout = (RelativeLayout) customView.findViewById(R.id.tabWithNumberLayout);
            if (layout != null) {
                ImageView tabIndicatorImg = (ImageView) customView.findViewById(R.id.tabWithNumberIndicatorImg);
                int pd = TextStyleUtils.dpToPx(5.0f, activity);
                int h = DrawableUtils.getIconSize().height;
                if(tabIndicatorImg != null) {
                    float sw = 1.32f, sh = 1.1f;
                    String tail = String.format("scaleXY=%sf|%sf", String.valueOf(sw), String.valueOf(sh));
                    StringBuilder sb = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|1f;vmg_new_info*%s", String.valueOf(50.f/60.f), tail));
                    if(isUserType(element)){
                        if(element != null){
                            if(((Contact)element).hasLiveMessage()) {
                                sb.append(";");
                                sb.append(String.format("vmg_live*scaleXY=%sf|2f*ALIGN=TR", String.valueOf(2.4f)));
                            }
                            if(!((Contact)element).isInSection()) {
                                sb.append(";");
                                sb.append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4f)));
                            }
                        }
                    }else if(Element.isAppElement(element) && !ForumHistorySync.isAvailable(element)){
                        sb.append(";");
                        sb.append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4f)));
                    }
                    // The image is 1.2 times half the icon width and half its height. Example: a
                    // 96 px icon gives a 57 x 48 image.
                    TextStyleUtils.setImageSize(tabIndicatorImg,
                            (int) (DrawableUtils.getIconSize().width * 0.5f * 1.2f),
                            (int) (DrawableUtils.getIconSize().height * 0.5f * 1.0f));
                    tabIndicatorImg.setScaleType(ImageView.ScaleType.FIT_XY);
                    tabIndicatorImg.setImageDrawable(DrawableUtils.getDrawable(sb.toString()));
                }
            }
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * A disabled feed reports false in both modes, before any page or check is consulted.
     */
    public boolean isFeedSelected() {
        if(!feedEnabled) return false;
        if (pagerMode) {
            if (pager == null || pageKeys == null) return false;
            String pageKey = getCurrentPageKey();
            return "feed_tab".equals(pageKey);
        }
        if (feedCheck != null) return feedCheck.check();
        return false;
    }

    public boolean isMarksTabSelected() {
        if (pagerMode) {
            if (pager == null || pageKeys == null) return false;
            String pageKey = getCurrentPageKey();
            return "marks_tab".equals(pageKey);
        }
        if (marksCheck != null) return marksCheck.check();
        return false;
    }

    public boolean isPublicFilesTabSelected() {
        if (pagerMode) {
            if (pager == null || pageKeys == null) return false;
            if(!publicFilesEnabled) return false;
            String pageKey = getCurrentPageKey();
            return "public_files_tab".equals(pageKey);
        }
        if (infoCheck != null) return infoCheck.check();
        return false;
    }

    public boolean isInfoTabSelected() {
        if (pagerMode) {
            if (pager == null || pageKeys == null) return false;
            String pageKey = getCurrentPageKey();
            return "info_tab".equals(pageKey);
        }
        if (infoCheck != null) return infoCheck.check();
        return false;
    }

    /**
     * In pager mode only a user element can count as having its messages page selected.
     */
    public boolean isMessagesTabSelected() {
        if (pagerMode) {
            if (pager == null || pageKeys == null) return false;
            if(!isUserElement()) return false;
            String pageKey = getCurrentPageKey();
            return "messages_tab".equals(pageKey);
        }
        if (messagesCheck != null) return messagesCheck.check();
        return false;
    }

    public boolean canMarkAllRead() {
        if (markAllCheck != null) return markAllCheck.check();
        return false;
    }

    /**
     * On the first call it restyles actionButton with a green copy of the rounded button drawable,
     * white bold text and padding, hides the container, and makes button and container open the
     * element options. Every call then shows the container only for service elements that
     * ForumHistorySync reports available.
     */
    public void updateActionButton() {
        if (!actionsBound) {
            if (actionContainer != null && actionButton != null) {
                Drawable oldDrawable = DrawableUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
                if (oldDrawable != null) {
                    // Both drawable copies are mutated so that recoloring does not change the
                    // shared cached drawable.
                    oldDrawable = oldDrawable.getConstantState().newDrawable().mutate();
                    WebCompat.setBackgroundCompat(actionButton, oldDrawable);

                    Drawable newDrawable = actionButton.getBackground().getConstantState().newDrawable().mutate();
                    int green = Color.parseColor("#00B300");
                    ((GradientDrawable) newDrawable).setColor(green);
                    WebCompat.setBackgroundCompat(actionButton, newDrawable);
                }
                int padding = TextStyleUtils.dpToPx(5.0f, activity);
                TextStyleUtils.applyTypeface(actionButton, activity);
                actionButton.setTextColor(Color.parseColor("#FFFFFF"));
                TextStyleUtils.setViewTextSize(actionButton, FontSettingsController.getContactsUserNameSize());
                actionButton.setTypeface(actionButton.getTypeface(), Typeface.BOLD);
                actionButton.setPadding(padding * 4, padding, padding * 4, padding);

                actionContainer.setVisibility(View.GONE);

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (BaseActivity.isActivityAlive(activity)) {
                            BaseActivity.openElementOptions(element, activity);
                        }
                    }
                };
                actionButton.setOnClickListener(listener);
                actionContainer.setOnClickListener(listener);
            }
            actionsBound = true;
        }
        if (actionContainer != null) {
            boolean service = hasServiceType();
            // Non-service elements always end with a hidden container.
            boolean visible = service ? ForumHistorySync.isAvailable(element) : service;
            actionContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (clickListener != null) clickListener.onClick(view);
    }

    /**
     * Maps a name to the stored title it equals, or to the title it starts with when the rest is
     * exactly tagSuffix. It returns "" when nothing matches. Example: with tagSuffix "_x",
     * "Info_x" resolves to "Info" but "Info_y" does not. Titles are tried in order and the first
     * match wins.
     */
    private String findTabKey(String name) {
        String found = "";
        if (name == null || name.length() <= 0) return found;
        for (int i = 0, size = tabTitles.size(); i < size; i++) {
            String title = tabTitles.get(i);
            boolean ok = name.equals(title);
            if (ok) return title;
            if (name.startsWith(title)) {
                String newSuffix = name.substring(title.length());
                if (newSuffix.equals(tagSuffix)) return title;
            }
        }
        return found;
    }

    /**
     * Switches the tabs to the one named by a label or a fragment tag. Fragments created by
     * launchFragment call this through their text listener, which is why findTabKey accepts label
     * + tagSuffix.
     */
    public void selectTab(String name) {
        String cc = null;
        if (tabHost != null) {
            cc = useTabsController ? tabsController.getSelectedTag() : tabHost.getCurrentTabTag();
            cc = StringUtils.nullToDefault(cc, "");
            // A name that starts with the current tag belongs to the tab already shown, so nothing
            // is switched. A null name does nothing either.
            boolean ok = name != null ? !name.startsWith(cc) : false;
            if (ok) {
                String oc = findTabKey(name);
                boolean has = oc.length() > 0;
                if (has) {
                    if (useTabsController) {
                        if (tabsController != null) {
                            tabsController.selectTag(oc);
                        }
                    } else {
                        // The flag makes the TabHost change listener skip relaunching the fragment
                        // that is already being shown.
                        ignoreTabChange = true;
                        tabHost.setCurrentTabByTag(oc);
                    }
                }
            }
        } else {
            AppLogger.logError(LOG_TAG, String.format("invalidateTab name=%s !!! no tab host !!!", StringUtils.nullToDefault(name, "(null)")));
        }
    }

    /**
     * For the TabHost, measures each tab's natural width and turns the widths into layout weights
     * that fill the screen. The TabStrip path delegates to tabsController.layoutTabs instead.
     * Example of the equal case: a 1000 px screen and tabs of 200, 300 and 100 give a pitch of
     * 333.3, which is above the widest 300, so each tab gets 333. The leftover pass then raises
     * every tab to 334.
     */
    public void updateTabWidths() {
        int totalTabs, tabWidth, totalWidth, screenWidth, boundWidth;
        ArrayList<Integer> widths;
        View view;
        AppLogger.logInfo(LOG_TAG, ">tabs:elem");
        if (useTabsController) {
            if (tabsController != null) {
                tabsController.layoutTabs();
            } else {
                AppLogger.logError(LOG_TAG, tagSuffix + "invalidateTabsWidth !!! no tabsController !!!");
            }
            return;
        }
        if (tabHost == null) {
            AppLogger.logError(LOG_TAG, tagSuffix + "invalidateTabsWidth !!! no tab host !!!");
            return;
        }
        widths = new ArrayList<>();
        totalTabs = tabHost.getTabWidget().getTabCount();
        totalWidth = 0;
        boundWidth = 0;
        for (int i = 0; i < totalTabs; i++) {
            tabWidth = 0;
            view = tabHost.getTabWidget().getChildAt(i);
            if (view != null) {
                view.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tabWidth = view.getMeasuredWidth();
                if (tabWidth > boundWidth) boundWidth = tabWidth;
                totalWidth += tabWidth;
            }
            AppLogger.logInfo(LOG_TAG, String.format(">tabs:elem %d need %d", i, tabWidth));
            widths.add(tabWidth);
        }
        screenWidth = getScreenWidth();
        AppLogger.logInfo(LOG_TAG, String.format(">tabs:elem max -> %d", boundWidth));
        AppLogger.logInfo(LOG_TAG, String.format(">tabs:elem screen - %d", screenWidth));
        AppLogger.logInfo(LOG_TAG, String.format(">tabs:elem total - %d", totalWidth));
        // When the measured total already equals the screen width, or nothing was measured, the
        // measured widths are used unchanged as weights.
        if (screenWidth != totalWidth&&totalWidth > 0) {
            float pitch = (float) screenWidth / (float) totalTabs;
            AppLogger.logInfo(LOG_TAG, String.format(">tabs:elem avwidth -> %d", (int) pitch));
            // tabs wider than the average share get proportional widths, otherwise equal widths
            boolean proportional = pitch < boundWidth;
            // Example of the proportional case: a 600 px screen and tabs of 100, 400 and 200
            // (total 700, widest 400) give a pitch of 200, which is below 400. The widths become
            // 85, 342 and 171 by truncated proportion.
            int realWidth = 0;
            for (int i = 0; i < totalTabs; i++) {
                int oldWidth = widths.get(i);
                float frW = (float) oldWidth * (float) screenWidth / (float) totalWidth;
                int newWidth = proportional ? (int) frW : (int) pitch;
                realWidth += newWidth;
                widths.set(i, newWidth);
            }
            // Truncation loses pixels. left adds back the shortfall plus one per gap, giving dp to
            // each tab and one more to each of the first l tabs. Continuing the proportional
            // example: left = 600 - 598 + 2 = 4, dp = 1 and l = 1, giving 87, 343 and 172.
            int left = screenWidth - realWidth + (totalTabs - 1);
            if(left > 0){
                float fq = (float)left / (float)totalTabs;
                int dp = (int)fq;
                int l = left-dp*totalTabs;
                AppLogger.logInfo(LOG_TAG, String.format(">tabs:elem left sp=%d one=%d l=%d", left, dp, l));
                for (int i = 0; i < totalTabs; i++) {
                    int newWidth = widths.get(i) + dp;
                    if(l > 0){
                        newWidth++;
                        l--;
                    }
                    AppLogger.logInfo(LOG_TAG, String.format(">tabs:elem %d w -> %d", i, newWidth));
                    widths.set(i, newWidth);
                }
            }
        }
        // The widths become layout weights and their sum becomes the weight sum, so the tabs
        // divide the widget in those proportions.
        int f = 0;
        for (int i = 0; i < totalTabs; i++) {
            view = tabHost.getTabWidget().getChildAt(i);
            if (view != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
                int aw = widths.get(i);
                params.weight = aw;
                f += aw;
                AppLogger.logInfo(LOG_TAG, String.format(">tabs:elem %d w f -> %d", i, aw));
                view.setLayoutParams(params);
            }
        }
        tabHost.getTabWidget().setWeightSum(f);
    }

    /**
     * Returns the tab view at an index taken from tabTitles. An index of -1 from a missing label
     * yields null, and any exception is swallowed into null.
     */
    private View getTabView(int what) {
        if (useTabsController) {
            if (tabsController == null) return null;
            return tabsController.getTabView(what);
        }
        if (tabHost == null) return null;
        View view = null;
        try {
            view = tabHost.getTabWidget().getChildAt(what);
        } catch (Exception e) {
        }
        return view;
    }

    /**
     * True only for a user that isOnlineNow reports online. updateHeader feeds it to
     * scheduleRefresh.
     */
    public boolean hasStatusFlag() {
        if(element != null && isUserType(element)) return ((Contact)element).isOnlineNow();
        return false;
    }

    /**
     * Tells the newly selected page's fragment that the session is ready, on each page change.
     */
    private void refreshCurrentFragment(){
        Fragment currentFragment = getActiveFragment();
        if (currentFragment != null && currentFragment instanceof BaseFragment) {
            ((BaseFragment) currentFragment).onSessionReady();
        }
    }

    /**
     * Colors each tab's custom view: the tab whose key equals the selected page's key gets
     * colorTabSelected, and every other tab, including tabs without a page, gets colorPrimary. Tab
     * index i is matched to tabKeys.get(i), which holds because setupPager adds the tabs in
     * tabKeys order.
     */
    private void updateTabColors(){
        if(pager == null|| tabLayout == null) return;
        int count = tabLayout.getTabCount();
        int selectedPosition = pager.getCurrentItem();
        String selectedKey = pageKeys.get(selectedPosition);
        for(int i=0;i<count;i++){
            String tabKey = tabKeys.get(i);
            boolean sel = tabKey.equals(selectedKey);
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if(tab != null){
                View view = tab.getCustomView();
                if(view != null){
                    boolean allowed = pageKeys.contains(tabKey);
                    int color = R.color.colorPrimary;
                    if(allowed) {
                        color = sel ? R.color.colorTabSelected : R.color.colorPrimary;
                    }
                    view.setBackgroundColor(DrawableUtils.getColor(activity, color));
                }
            }
        }
    }

    /**
     * Turns launch parameters into the adapter's TabState for one page key. It returns null for a
     * null element or key, an unknown key, or a feed or public files key whose feature is off.
     * Every page stores the element pair and its key as tabName.
     */
    public NumberedTabFragmentStateAdapter.TabState buildPageState(String tabKey, Bundle parameters) {
        String elementPair;
        NumberedTabFragmentStateAdapter.TabState page;
        if (element == null || tabKey == null) return null;
        elementPair = Element.toPairString(element);
        page = null;
        boolean isUser = element instanceof Contact;
        boolean isMessagesSelected = tabKey.equals("messages_tab");
        boolean isFeedSelected = feedEnabled ? tabKey.equals("feed_tab") : false;
        boolean isPublicFilesSelected = publicFilesEnabled ? tabKey.equals("public_files_tab") : false;
        boolean isMarksSelected = tabKey.equals("marks_tab");
        boolean isInfoSelected = tabKey.equals("info_tab");
        if(isMessagesSelected){
            page = new NumberedTabFragmentStateAdapter.TabState();
            page.elementString = elementPair;
            page.caption = BundleUtils.getString(parameters, "messages_start_search_string", "");
            page.enabled = BundleUtils.getBoolean(parameters, "need_to_scroll_type_msg", false);
            String value = BundleUtils.getString(parameters, "msg_to_scroll_to_on_start", "");
            // A scroll target is stored only when its type or id is positive.
            Element.PositionKey position = Element.parseKey(value);
            if (position.elementType > 0||position.elementId>0) {
                page.marginStart = position.elementType;
                page.marginEnd = position.elementId;
            }
            page.selected = BundleUtils.getBoolean(parameters, "scroll_to_msg_from_mark", false);
            page.tabName = "messages_tab";
        }
        else if(isFeedSelected){
            page = new NumberedTabFragmentStateAdapter.TabState();
            page.elementString = elementPair;
            // The forum position goes into generic fields: numberCount and countLimit hold the
            // message's serial and numeric ids, and firstIndex and lastIndex hold those of its
            // root message.
            page.numberCount = BundleUtils.getInt(parameters, "forum_msg_ser_id", -1);
            page.countLimit = BundleUtils.getInt(parameters, "forum_msg_num_id", -1);
            page.firstIndex = BundleUtils.getInt(parameters, "forum_msg_root_ser_id", -1);
            page.lastIndex = BundleUtils.getInt(parameters, "forum_msg_root_num_id", -1);
            page.label = BundleUtils.getString(parameters, "forums_start_search_string", "");
            page.selected = BundleUtils.getBoolean(parameters, "scroll_to_msg_from_corresponding_mark", false);
            page.tabName = "feed_tab";
        }
        else if(isMarksSelected){
            page = new NumberedTabFragmentStateAdapter.TabState();
            page.elementString = elementPair;
            page.titleText = BundleUtils.getString(parameters, "marks_try_open_reminder", "");
            page.subtitleKey = BundleUtils.getString(parameters, "marks_search_string", "");
            // tabId holds the marks folder, and tabWidth, tabHeight and tabGravity hold the
            // start_mark_* ids.
            page.tabId = BundleUtils.getInt(parameters, "marks_folder_id", -1);
            page.tabWidth = BundleUtils.getInt(parameters, "start_mark_increment_id", -1);
            page.tabHeight = BundleUtils.getInt(parameters, "start_mark_ser_id", -1);
            page.tabGravity = BundleUtils.getInt(parameters, "start_mark_num_id", -1);
            page.tabName = "marks_tab";
        }
        else if(isInfoSelected){
            page = new NumberedTabFragmentStateAdapter.TabState();
            page.elementString = elementPair;
            page.tabName = "info_tab";
        }
        else if(isPublicFilesSelected){
            page = new NumberedTabFragmentStateAdapter.TabState();
            page.elementString = elementPair;
            // The folder mode defaults to 1 here. For the public files page, launchFragment then
            // overwrites extraCount with the mode it has chosen.
            page.extraCount = BundleUtils.getInt(parameters, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 1);
            if(isUser){
                String info = BundleUtils.getString(parameters, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null);
                SessionManager.IntPair oei = Element.parseElementString(info);
                Element chatWith = null;
                // The files owner is resolved only for users, and only when both parts of the
                // parsed pair are positive.
                if(oei != null && oei.x > 0 && oei.y > 0) {
                    chatWith = Catalog.getElement(oei.y, oei.x);
                }
                page.chatInfo = chatWith;
            }
            page.iconUrl = BundleUtils.getString(parameters, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            page.subtitleText = BundleUtils.getString(parameters, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            page.badgeText = BundleUtils.getString(parameters, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            page.tabName = "public_files_tab";
        }
        return page;
    }

    /**
     * Builds the tab UI for the active mode. In pager mode the first call creates the adapter, the
     * mediator, the listeners, the page history and the tabs. Later calls are deferred with
     * runWhenAttached: they pass new page names to the existing adapter, rebuild the tabs, drop
     * cached fragments and select selectedIndex. The TabStrip and TabHost branches add one tab per
     * label in a fixed order.
     */
    public void setupPager(final ArrayList<String> pageNames, final int selectedIndex) {
        if(pagerMode){
            if(pager != null && tabLayout != null){
                if(tabAdapter == null) {
                    tabAdapter = new NumberedTabFragmentStateAdapter(
                            activity.getSupportFragmentManager(), activity.getLifecycle(), activity,
                            isUserElement(),
                            publicFilesEnabled,
                            feedEnabled,
                            !SessionManager.canAutoAway(),
                            pageStates,
                            pageKeys
                    );
                    pager.setAdapter(tabAdapter);
                    // The mediator links tab and page selection. Its configuration does nothing
                    // because the tabs receive custom views further down.
                    new TabLayoutMediator(tabLayout, pager, new TabLayoutMediator.TabConfigurationStrategy() {
                        @Override
                        public void onConfigureTab(TabLayout.Tab tab, int i) {
                        }
                    }).attach();
                    // Every selection event, including a reselection, recolors all tabs.
                    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            updateTabColors();
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {
                            updateTabColors();
                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {
                            updateTabColors();
                        }
                    });

                    // The page history is restored from historyKey, and a null or empty result
                    // starts a new stack.
                    pageHistory = StringUtils.parseIntStack(historyKey);
                    if(pageHistory == null || pageHistory.size() == 0) pageHistory = new Stack<Integer>();
                    pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                        @Override
                        public void onPageSelected(int position) {
                            // Each recorded page change pushes the previous page. A change made
                            // while recordHistory is false is not recorded and only re-arms the
                            // flag.
                            if (recordHistory) {
                                pageHistory.push(currentPage);
                            }else{
                                recordHistory = true;
                            }
                            currentPage = position;
                            refreshCurrentFragment();
                            updateTabColors();
                        }
                    });
                    // Set the offscreen page limit
                    int pageLimit = pageKeys.size()-1;
                    // Keeping every other page loaded offscreen preserves each page's state while
                    // switching. Example: four pages give a limit of 3.
                    if(pageNames != null){
                        pageLimit = pageNames.size()-1;
                    }
                    pager.setOffscreenPageLimit(pageLimit);
                    recordHistory = true;
                    // For non-user elements every tab gets weight 1 further down, so the tabs
                    // share the width equally.
                    boolean forceNoScroll = !isUserElement();

                    tabLayout.removeAllTabs();
                    if(tabKeys != null && tabKeys.size() > 0) {
                        boolean isOtherUser = false;
                        for (int i = 0, size = tabKeys.size(); i < size; i++) {
                            TabLayout.Tab tab = tabLayout.newTab();
                            if(element != null && element instanceof Contact && element.getId() != NClient.getRvsId()) {
                                isOtherUser = true;
                            }
                            String name = tabKeys.get(i);
                            // A tab whose key has no page is drawn disabled, and setupTabClick
                            // gives it no click handling.
                            boolean enabled = name == null ? false : pageKeys.contains(name);
                            tab.setCustomView(tabAdapter.createMeasuredTab(name, isOtherUser, enabled));
                            setupTabClick(name, tab);
                            tabLayout.addTab(tab);
                        }
                    }
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                    // The bar's height is the tallest tab the adapter has measured.
                    params.height = tabAdapter.maxTabHeight;
                    tabLayout.setLayoutParams(params);
                    if (forceNoScroll) {
                        for (int i = 0; i < tabLayout.getTabCount(); i++) {
                            // Child 0 of the TabLayout is its tab strip, whose children are the
                            // tab views.
                            LinearLayout lin = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i);
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lin.getLayoutParams();
                            lp.weight = 1.0f;
                            lin.setLayoutParams(lp);
                        }
                    }
                }else{
                    // Rebuilding waits until the activity is attached, because it touches the
                    // adapter and the tab views.
                    BaseActivity.runWhenAttached(activity, new Runnable() {
                        @Override
                        public void run() {
                            tabAdapter.setFeedEnabled(feedEnabled);
                            tabAdapter.setTabNames(pageNames);
                            tabAdapter.refresh();
                            // Set the offscreen page limit
                            int pageLimit = pageKeys.size()-1;
                            if(pageNames != null){
                                pageLimit = pageNames.size()-1;
                            }
                            pager.setOffscreenPageLimit(pageLimit);
                            recordHistory = true;
                            boolean forceNoScroll = !isUserElement();
                            tabLayout.removeAllTabs();
                            if(tabKeys != null && tabKeys.size() > 0) {
                                boolean isOtherUser = false;
                                for (int i = 0; i < tabKeys.size(); i++) {
                                    TabLayout.Tab tab = tabLayout.newTab();
                                    if(element != null && element instanceof Contact && element.getId() != NClient.getRvsId()) {
                                        isOtherUser = true;
                                    }
                                    String name = tabKeys.get(i);
                                    boolean enabled;
                                    if(name == null) {
                                        enabled = false;
                                    }else{
                                        // When new page names are given, they decide which tabs
                                        // are enabled instead of pageKeys.
                                        enabled = pageNames == null?pageKeys.contains(name):pageNames.contains(name);
                                    }
                                    tab.setCustomView(tabAdapter.createMeasuredTab(name, isOtherUser, enabled));
                                    setupTabClick(name, tab);
                                    tabLayout.addTab(tab);
                                }
                            }
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                            params.height = tabAdapter.maxTabHeight;
                            tabLayout.setLayoutParams(params);
                            if (forceNoScroll) {
                                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                                    LinearLayout lin = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i);
                                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lin.getLayoutParams();
                                    lp.weight = 1.0f;
                                    lin.setLayoutParams(lp);
                                }
                            }
                            // Cached fragments are dropped because positions may have shifted;
                            // then selectedIndex is shown.
                            tabAdapter.clearFragments();
                            pager.setCurrentItem(selectedIndex);
                        }
                    });
                }
            }
        }else if (useTabsController) {
            if (tabsContainer != null) {
                tabsContainer.setVisibility(View.VISIBLE);
            }
            if (tabsScroll != null) {
                tabsScroll.setVisibility(View.VISIBLE);
            }
            // A new TabStrip is created on each call in this branch and replaces any earlier one.
            tabsController = new TabStrip();
            int selected = DrawableUtils.getColor(activity, R.color.colorTabSelected);
            int unselected = DrawableUtils.getColor(activity, R.color.colorPrimary);
            tabsController.setup(StringUtils.nullToDefault(tagSuffix, "?") + "_tabs", activity, tabsContainer, tabsScroll, 1, selected, unselected);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) return;
                    final String tab = (String) v.getTag();
                    if (tab == null) return;
                    // Every label except user public files, and also user public files while
                    // PublicFileStorage is disabled, simply launches its fragment. For user public
                    // files the listener builds a source menu instead.
                    if (!PublicFileStorage.isEnabled() || !tab.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                        launchFragment(tab, null, false);
                        return;
                    }
                    Contact user = null;
                    if (isUserElement()) user = (Contact) element;
                    int userId = user != null ? user.getId() : -1;
                    boolean hasUser = user != null;
                    boolean isSelf = hasUser && userId == NClient.getRvsId();
                    if (!hasUser) return;
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, R.style.MainMenuPopupStyle);
                    PopupMenu popupMenu = new PopupMenu(wrapper, v, Gravity.END);
                    popupMenu.getMenuInflater().inflate(R.menu.webdav_public_files_top_menu, popupMenu.getMenu());
                    Menu menu = popupMenu.getMenu();
                    MenuItem uploadItem = menu.findItem(R.id.action_webdav_upload_file);
                    // Upload, folder creation and download items are hidden, leaving only
                    // file-source items.
                    if (uploadItem != null) uploadItem.setVisible(false);
                    MenuItem createFolderItem = menu.findItem(R.id.action_webdav_create_folder);
                    if (createFolderItem != null) createFolderItem.setVisible(false);
                    MenuItem downloadsItem = menu.findItem(R.id.action_webdav_show_all_downloads);
                    if (downloadsItem != null) downloadsItem.setVisible(false);
                    MenuItem commonFilesItem = menu.findItem(R.id.action_webdav_files_with_user);
                    if (commonFilesItem != null && !isSelf) {
                        commonFilesItem.setTitle(String.format("Общие файлы с \"%s\"", getElementTitle(Catalog.findElement(userId, 2))));
                    }
                    MenuItem userFilesItem = menu.findItem(R.id.action_webdav_user_files);
                    if (userFilesItem != null) {
                        boolean visible = !isSelf;
                        if (visible) {
                            userFilesItem.setTitle(String.format("Файлы \"%s\"", getElementTitle(Catalog.findElement(userId, 2))));
                        }
                        userFilesItem.setVisible(visible);
                    }
                    MenuItem userSectionItem = menu.findItem(R.id.action_webdav_files_of_user_main_section);
                    if (userSectionItem != null) {
                        Contact userContact = (Contact) Catalog.findElement(userId, 2);
                        Element section;
                        boolean visible;
                        if (userContact != null && (section = userContact.mainSection) != null && BaseActivity.isGroupKind(section.getId(), section.getType())) {
                            userSectionItem.setTitle(String.format("Файлы отдела \"%s\"", section.getTitle()));
                            visible = true;
                        } else {
                            visible = false;
                        }
                        userSectionItem.setVisible(visible);
                    }
                    MenuItem mySectionItem = menu.findItem(R.id.action_webdav_files_of_my_user_main_section);
                    if (mySectionItem != null) {
                        Contact myUser = NClient.getGroup();
                        Element section;
                        boolean visible;
                        if (myUser != null && (section = myUser.mainSection) != null && BaseActivity.isGroupKind(section.getId(), section.getType())) {
                            mySectionItem.setTitle(String.format("Файлы отдела \"%s\"", section.getTitle()));
                            visible = true;
                        } else {
                            visible = false;
                        }
                        mySectionItem.setVisible(visible);
                    }
                    MenuItem rootItem = menu.findItem(R.id.action_webdav_files_of_root_element);
                    if (rootItem != null) {
                        Element root = ActiveUser.getCurrentUser();
                        boolean visible;
                        if (root != null) {
                            rootItem.setTitle(String.format("Файлы %s \"%s\"", !GroupSeeder.isOrgBrand() && !GroupSeeder.isOuterComBrand() ? "организации" : "сообщества", root.getTitle()));
                            visible = true;
                        } else {
                            visible = false;
                        }
                        rootItem.setVisible(visible);
                    }
                    MenuItem myFilesItem = menu.findItem(R.id.action_webdav_files_of_my_user);
                    if (myFilesItem != null) {
                        boolean visible = false;
                        if (NClient.getGroup() != null) {
                            myFilesItem.setTitle("Мои файлы");
                            visible = true;
                        }
                        myFilesItem.setVisible(visible);
                    }
                    TextStyleUtils.setMenuTextSize(menu, activity);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem clicked) {
                            if (clicked != null) {
                                int itemId = clicked.getItemId();
                                int mode;
                                // Only the shared-files and user-files items act, as modes 2 and
                                // 3. Any other visible item closes the menu with no effect.
                                if (itemId == R.id.action_webdav_files_with_user) {
                                    mode = 2;
                                } else if (itemId == R.id.action_webdav_user_files) {
                                    mode = 3;
                                } else {
                                    mode = -1;
                                }
                                if (mode < 0) return true;
                                // When the public files page is already shown, the mode goes to
                                // its fragment instead of relaunching it.
                                if (isPublicFilesTabSelected()) {
                                    BaseFragment fragment = (BaseFragment) getActiveFragment();
                                    if (fragment != null && fragment instanceof OtherUserPublicFilesFragment) {
                                        ((OtherUserPublicFilesFragment) fragment).forwardAction(mode, null, null, null, null);
                                        return true;
                                    }
                                }
                                HashMap<String, String> userInfo = new HashMap<>();
                                userInfo.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
                                launchFragment(tab, userInfo, false);
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            };

            // Builds a TabStrip tab view. The icon is chosen by label, drawn at half the icon size
            // and dimmed to 0.3 alpha when the tab is disabled. The number badge sits right of the
            // icon, aligned to its top, and stays hidden until a count arrives.
            SectionFactory factory = new SectionFactory() {
                @Override
                public LinearLayout createSection(String tabKey, boolean enabled) {
                    if(tabKey == null) return null;
                    if(!BaseActivity.isActivityAlive(activity)) return null;
                    String icon = null;
                    if (tabKey.equals(StringUtils.getString(activity, R.string.action_messages_with_user))) {
                        icon = "vmg_new_messages";
                    } else if (tabKey.equals(StringUtils.getString(activity, R.string.action_forum_with_user))) {
                        icon = "vmg_forums_white";
                    } else if (tabKey.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                        icon = isUserElement()?"vmg_public_files_common_icon_yellow_for_tab":"vmg_public_files_icon_yellow_for_tab";
                    } else if (tabKey.equals(StringUtils.getString(activity, R.string.action_marks_with_user))) {
                        icon = "vmg_flag_important";
                    } else if (tabKey.equals(StringUtils.getString(activity, R.string.action_other_user_info))) {
                        icon = "vmg_tabs_info";
                    } else if (tabKey.equals(StringUtils.getString(activity, R.string.action_element_messages))) {
                        icon = "vmg_new_messages";
                    } else if (tabKey.equals(StringUtils.getString(activity, R.string.action_element_forums))) {
                        icon = "vmg_forums_white";
                    } else if (tabKey.equals(StringUtils.getString(activity, R.string.action_element_public_files))) {
                        icon = "vmg_public_files_icon_yellow_for_tab";
                    } else if (tabKey.equals(StringUtils.getString(activity, R.string.action_element_marks))) {
                        icon = "vmg_flag_important";
                    } else if (tabKey.equals(StringUtils.getString(activity, R.string.action_element_info))) {
                        icon = "vmg_tabs_info";
                    }
                    Drawable drawableProperty = DrawableUtils.getDrawable(String.format("@drawable;vmg_empty;%s", StringUtils.nullToDefault(icon,""))).getConstantState().newDrawable().mutate();
                    // 30/8 dp, that is 3.75 dp, of padding above and below the icon.
                    int gap = TextStyleUtils.dpToPx(30.0f/8.f,activity);
                    View customTabView = BaseActivity.inflaterOf(activity).inflate(R.layout.tab_indicator_with_number, null, false);
                    RelativeLayout layout1 = (RelativeLayout) customTabView.findViewById(R.id.tabWithNumberLayout);
                    layout1.setPadding(0, gap, 0, gap);
                    ImageView imageView = (ImageView) customTabView.findViewById(R.id.tabWithNumberIndicatorImg);
                    TextStyleUtils.setImageSize(imageView,
                            (int) (DrawableUtils.getIconSize().width * 0.5f),
                            (int) (DrawableUtils.getIconSize().height * 0.5f));
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setAlpha(enabled ? 1.0f : 0.3f);
                    imageView.setImageDrawable(drawableProperty);
                    layout1 = (RelativeLayout) customTabView.findViewById(R.id.tabWithNumberRelativeLayout);
                    TextView textView = (TextView) customTabView.findViewById(R.id.tabWithNumberCountText);
                    TextStyleUtils.applyTypeface(textView,activity);
                    textView.setIncludeFontPadding(false);
                    // Badge text is 17/24 of the contacts name text size.
                    TextStyleUtils.setViewTextSize(textView, FontSettingsController.getContactsUserNameSize() * 17.0f/24.0f);
                    TextStyleUtils.setDefaultPadding(textView, activity);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, 0);
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.tabWithNumberIndicatorImg);
                    params.addRule(RelativeLayout.ALIGN_TOP, R.id.tabWithNumberIndicatorImg);
                    layout1.setLayoutParams(params);
                    layout1.setVisibility(View.GONE);
                    LinearLayout result = new LinearLayout(activity);
                    result.addView(customTabView);
                    return result;
                }
            };
            String text;
            // Each tab is registered with the strip and its label appended to tabTitles in step,
            // so the two indexes match. The info tab is added last, after the branch.
            if (isUserType(element)) {
                text = StringUtils.getString(activity, R.string.action_messages_with_user);
                tabsController.addTab(text, listener, factory);
                tabTitles.add(text);

                text = StringUtils.getString(activity, R.string.action_forum_with_user);
                tabsController.addTab(text, listener, factory);
                tabTitles.add(text);
                if(publicFilesEnabled) {
                    text = StringUtils.getString(activity, R.string.action_public_files_with_user);
                    tabsController.addTab(text, listener, factory);
                    tabTitles.add(text);
                }
                text = StringUtils.getString(activity, R.string.action_marks_with_user);
                tabsController.addTab(text, listener, factory);
                tabTitles.add(text);
                text = StringUtils.getString(activity, R.string.action_other_user_info);
            } else {
                text = StringUtils.getString(activity, R.string.action_element_messages);
                tabsController.insertTab(text, listener, factory, true, false);
                tabTitles.add(text);

                text = StringUtils.getString(activity, R.string.action_element_forums);
                tabsController.addTab(text, listener, factory);
                tabTitles.add(text);

                if (publicFilesEnabled) {
                    text = StringUtils.getString(activity, R.string.action_element_public_files);
                    tabsController.addTab(text, listener, factory);
                    tabTitles.add(text);
                }

                text = StringUtils.getString(activity, R.string.action_element_marks);
                tabsController.addTab(text, listener, factory);
                tabTitles.add(text);

                text = StringUtils.getString(activity, R.string.action_element_info);
            }
            tabsController.addTab(text, listener, factory);
            tabTitles.add(text);
            tabsController.layoutTabs();
            // The first tab is selected once all tabs are laid out.
            tabsController.select(0);
        } else {
            if (tabsContainer != null) {
                tabsContainer.setVisibility(View.GONE);
            }
            if (tabsScroll != null) {
                tabsScroll.setVisibility(View.GONE);
            }
            if (tabHost != null) {
                // TabHost.setup() must run before tabs are added when the host is not inside a
                // TabActivity.
                tabHost.setup();
                tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);
                String text;
                if (isUserType(element)) {
                    text = StringUtils.getString(activity, R.string.action_messages_with_user);
                    addIconTab(text, "@drawable;vmg_empty;vmg_new_messages");
                    text = StringUtils.getString(activity, R.string.action_forum_with_user);
                    addIconTab(text, "@drawable;vmg_empty;vmg_forums_white");
                    text = StringUtils.getString(activity, R.string.action_marks_with_user);
                    addIconTab(text, "@drawable;vmg_empty;vmg_flag_important");
                    text = StringUtils.getString(activity, R.string.action_other_user_info);
                } else {
                    text = StringUtils.getString(activity, R.string.action_element_messages);
                    // The element messages tab is added dimmed, but it still accepts selection.
                    addTab(text, "@drawable;vmg_empty;vmg_new_messages", false);
                    text = StringUtils.getString(activity, R.string.action_element_forums);
                    addIconTab(text, "@drawable;vmg_empty;vmg_forums_white");
                    text = StringUtils.getString(activity, R.string.action_element_marks);
                    addIconTab(text, "@drawable;vmg_empty;vmg_flag_important");
                    text = StringUtils.getString(activity, R.string.action_element_info);
                }
                addIconTab(text, "@drawable;vmg_empty;vmg_tabs_info");
                // The widths are balanced once all tabs exist.
                updateTabWidths();
                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabId) {
                        // A change made by selectTab is swallowed once; any other change launches
                        // the fragment for the new tab.
                        if (!ignoreTabChange) {
                            launchFragment(tabId, null, false);
                        } else {
                            ignoreTabChange = false;
                        }
                    }
                });
            } else {
                AppLogger.logError(LOG_TAG, tagSuffix + "initTabs !!! no tab host !!!");
            }
        }
    }

    /**
     * Wires the click on one pager tab. Tabs without a page get no listener. Ordinary tabs move
     * the pager to the page's position, looked up at click time because pageKeys can change. The
     * user's public files tab opens the page, or, when the page is already shown, a popup of file
     * sources built by buildFilesMenuItem.
     */
    private void setupTabClick(final String name, TabLayout.Tab tab) {
        final View customTabView = tab.getCustomView();
        if(customTabView == null) return;
        if(name == null || pageKeys == null || !pageKeys.contains(name)){
            customTabView.setOnClickListener(null);
            return;
        }
        boolean customFile = publicFilesEnabled && isUserElement() && name != null ? name.equals("public_files_tab") : false;
        if(!customFile) {
            customTabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An index lost since wiring makes the click do nothing, and pager errors are
                    // swallowed.
                    int pos= pageKeys.indexOf(name);
                    if(pos < 0) return;
                    try {
                        pager.setCurrentItem(pos);
                    } catch (Exception e) {
                    }
                }
            });
            return;
        }
        customTabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                if (!PublicFileStorage.isEnabled()) return;
                final String tab = StringUtils.getString(activity, R.string.action_public_files_with_user);
                Contact user = null;
                if (isUserElement()) user = (Contact) element;
                boolean hasUser = user != null;
                boolean isSelf = hasUser && user.getId() == NClient.getRvsId();
                String currentKey = getCurrentPageKey();
                // From another page the click opens public files straight away with the remembered
                // mode and element. The chooser appears only when the page is already showing.
                if(pager != null && currentKey != null && !currentKey.equals("public_files_tab")){
                    HashMap<String, String> userInfo = new HashMap<>();
                    int mode = userFoldersMode;
                    // Without a remembered mode, the user with id NClient.getRvsId() defaults to
                    // mode 7 and others to mode 2, as in launchFragment.
                    if (mode < 0) mode = isSelf ? 7 : 2;
                    Element chatWith = publicFilesElement!=null?publicFilesElement:element;
                    String info = Element.toPairString(chatWith);
                    userInfo.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
                    userInfo.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", info);
                    setPublicFilesMode(mode);
                    publicFilesElement = chatWith;
                    launchFragment(tab, userInfo, false);
                    return;
                }
                if(!hasUser) return;
                // Any earlier chooser is dismissed, so at most one is open at a time.
                BaseActivity.dismissSafely(popup);
                popup = null;

                ScrollView scrollView = new ScrollView(activity);
                scrollView.setScrollbarFadingEnabled(false);
                scrollView.setFillViewport(true);
                LinearLayout container = new LinearLayout(activity);
                container.setOrientation(LinearLayout.VERTICAL);
                View.OnClickListener optionListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view != null) {
                            Object tag = view.getTag();
                            if (tag != null && tag instanceof MenuAdapter.MenuNode) {
                                int mode = -1;
                                MenuAdapter.MenuNode item = (MenuAdapter.MenuNode) tag;
                                Element config = item.extra;
                                // depth is the mode given to buildFilesMenuItem, and the folder
                                // mode is depth + 2. Entry 0 opens mode 2 and entry 5 opens mode
                                // 7.
                                switch (item.depth) {
                                    case 0:
                                        mode = 2;
                                        break;
                                    case 1:
                                        mode = 3;
                                        break;
                                    case 2:
                                        mode = 4;
                                        break;
                                    case 3:
                                        mode = 5;
                                        break;
                                    case 4:
                                        mode = 6;
                                        break;
                                    case 5:
                                        mode = 7;
                                        break;
                                }
                                if (mode >= 0) {
                                    HashMap<String, String> userInfo = new HashMap<>();
                                    userInfo.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
                                    if (config != null) {
                                        userInfo.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.toPairString(config));
                                    }
                                    setPublicFilesMode(mode);
                                    // The chosen entry's element becomes the remembered source,
                                    // even when it is null.
                                    publicFilesElement = config;

                                    launchFragment(tab, userInfo, false);
                                }
                            }
                        }
                        // The popup closes after any entry click, acted upon or not.
                        popup.dismiss();
                    }
                };
                int w = 0, rw = 0;
                boolean myFilesAdded;
                Element config = null;
                MenuAdapter.MenuNode myFilesItem;
                // the own files entry goes first for the current user
                if (isSelf && (myFilesItem = buildFilesMenuItem(5, user)) != null) {
                    // Entry widths are tracked so the popup can be as wide as its widest entry.
                    w = addMenuItemView(activity, container, myFilesItem, optionListener);
                    if (w <= 0) w = 0;
                    myFilesAdded = true;
                } else {
                    w = 0;
                    myFilesAdded = false;
                }
                {
                    MenuAdapter.MenuNode item = buildFilesMenuItem(0, user);
                    if (item != null) {
                        rw = addMenuItemView(activity, container, item, optionListener);
                        if (rw > w) w = rw;
                    }
                }
                {
                    MenuAdapter.MenuNode item = buildFilesMenuItem(1, user);
                    if (item != null) {
                        rw = addMenuItemView(activity, container, item, optionListener);
                        if (rw > w) w = rw;
                    }
                }
                {
                    MenuAdapter.MenuNode item = buildFilesMenuItem(2, user);
                    if (item != null) {
                        config = item.extra;
                        rw = addMenuItemView(activity, container, item, optionListener);
                        if (rw > w) w = rw;
                    }
                }
                {
                    MenuAdapter.MenuNode item = buildFilesMenuItem(3, user);
                    // The mode-3 section entry is dropped when it resolves to the same section as
                    // the mode-2 entry. This happens, for example, when the shown user and the
                    // NClient.getGroup() contact share one section.
                    if (item != null && (config == null || !config.equals(item.extra))) {
                        rw = addMenuItemView(activity, container, item, optionListener);
                        if (rw > w) w = rw;
                    }
                }
                {
                    MenuAdapter.MenuNode item = buildFilesMenuItem(4, user);
                    if (item != null) {
                        rw = addMenuItemView(activity, container, item, optionListener);
                        if (rw > w) w = rw;
                    }
                }
                // When the own-files entry did not go first, it goes last if NClient.getGroup() is
                // available.
                if (!myFilesAdded) {
                    MenuAdapter.MenuNode item = buildFilesMenuItem(5, user);
                    if (item != null) {
                        rw = addMenuItemView(activity, container, item, optionListener);
                        if (rw > w) w = rw;
                    }
                }
                // Scroll view, list and popup all take the widest entry's width. With no entries
                // the popup falls back to WRAP_CONTENT.
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT));
                container.setLayoutParams(new LinearLayoutCompat.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT));
                scrollView.addView(container);
                popup = new PopupWindow(activity);
                popup.setContentView(scrollView);
                popup.setBackgroundDrawable(DrawableUtils.getDrawable(activity, R.color.colorPrimary));
                popup.setWidth(w > 0 ? w : LinearLayout.LayoutParams.WRAP_CONTENT);
                popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                popup.setFocusable(true);
                // With clipping off, the popup may extend past the screen edges.
                popup.setClippingEnabled(false);
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popup = null;
                    }
                });
                scrollView.forceLayout();
                Rect rc = new Rect();
                customTabView.getGlobalVisibleRect(rc);
                // The popup opens below the tab, right-aligned with the tab's right edge and
                // clamped at 0. Example: a tab ending at x 700 and y 180 with a 500 px popup gives
                // x 200 and y 180.
                int offsetY = rc.bottom;
                int x = rc.right - w;
                if (x < 0) x = 0;
                popup.showAtLocation(customTabView, Gravity.TOP | Gravity.LEFT, x, offsetY);
            }
        });
    }

    /**
     * Asks the provider only while no manager is cached. Without a provider it stays null.
     */
    public FragmentManager getFragmentManager(){
        if(fragmentManager == null) {
            if(fragmentManagerProvider != null) fragmentManager = fragmentManagerProvider.get();
        }
        return fragmentManager;
    }

    /**
     * Remembers the folder mode and swaps the public files tab icon: modes 0 and 2 use the
     * shared-files icon and all others the plain one. The tab index is 2 for a Contact and 1
     * otherwise, one less when the feed is off. userFoldersMode changes only when the icon view is
     * found, and errors such as a missing tab are swallowed.
     */
    public void setPublicFilesMode(int mode) {
        if (!publicFilesEnabled) return;
        try {
            int index = element instanceof Contact?2:1;
            if(!feedEnabled) index--;
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            View view = tab.getCustomView();
            if(view != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.tabWithNumberIndicatorImg);
                if (imageView != null) {
                    boolean iconToUser = mode == 0 || mode == 2;
                    userFoldersMode = mode;
                    imageView.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_empty;"+StringUtils.nullToDefault(iconToUser ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab","")).getConstantState().newDrawable().mutate());
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Returns the filter panel's on-screen rectangle, or null while the panel is hidden.
     */
    public Rect getSearchRect() {
        if(!isFilterPanelVisible()) return null;
        Rect rect = new Rect();
        filterPanel.getGlobalVisibleRect(rect);
        return rect;
    }

    /**
     * Lets the current fragment consume the back press first. In pager mode it then pops the last
     * page index and moves there with animation, with recording paused so the move is not pushed
     * again. It returns false when nothing was done, leaving the press to the caller.
     */
    public boolean goBack() {
        if(isPageBusy()) return true;
        if(pagerMode){
            if(pageHistory == null || pageHistory.size() == 0) return false;
            if(pager == null) return false;
            recordHistory = false;
            try {
                // A negative popped index, such as the initial currentPage of -1 if it was pushed,
                // re-arms recording and returns false. An exception is swallowed the same way.
                Integer index = pageHistory.pop();
                if (index != null && index >= 0) {
                    pager.setCurrentItem(index, true);
                    return true;
                }else{
                    recordHistory = true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    public boolean isPageBusy() {
        // Only the public files and the two marks fragments can claim the back press, through
        // consumeBackPress.
        BaseFragment fragment = (BaseFragment) findCurrentFragment(true);
        if (fragment == null) return false;
        if (fragment instanceof OtherUserPublicFilesFragment) {
            return ((OtherUserPublicFilesFragment) fragment).consumeBackPress();
        }
        if (fragment instanceof OneElementMarksFragment) {
            return ((OneElementMarksFragment) fragment).consumeBackPress();
        }
        if (fragment instanceof OtherUserMarksFragment) {
            return ((OtherUserMarksFragment) fragment).consumeBackPress();
        }
        return false;
    }

    /**
     * Shows the filter panel with the search field only when initialValue is non-empty and enabled
     * is true. Any other call hides the panel and the dim layer, and that includes the listener's
     * own call on a click on the panel or the field's parent.
     */
    public void showSearchPanel(String initialValue, boolean enabled, ArrayList<TextActionHelper.ActionItem> actions, TextActionHelper.TextActionListener textActionListener) {
        if (!BaseActivity.isActivityAlive(activity)) return;
        if (this.searchField == null || this.filterPanel == null) {
            return;
        }
        boolean visible = initialValue != null ? initialValue.length() > 0 : false;
        if (visible) visible = enabled;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchPanel(null, false, null, null);
            }
        };
        filterPanel.setOnClickListener(listener);
        ((View) searchField.getParent()).setOnClickListener(listener);
        if (visible) {
            if (activity.dimLayout != null)
                activity.dimLayout.setVisibility(View.VISIBLE);
            TextActionHelper.setupEditText(searchField, initialValue, actions, textActionListener);
            if (searchContainer != null) {
                // The search container takes the full width and the activity's sheet height.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.getSheetHeight());
                searchContainer.setLayoutParams(p);
                searchContainer.setOnClickListener(listener);
            }
            filterPanel.setVisibility(View.VISIBLE);
        } else {
            if (activity.dimLayout != null)
                activity.dimLayout.setVisibility(View.GONE);
            filterPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Both lifecycle hooks only refresh; refreshUI still returns at once until setReady(true).
     */
    public void onResume() {
        refreshUI();
    }

    public void onPause() {
        refreshUI();
    }

    /**
     * Delegates to resetAllState, which stops the status refresh, deselects the chat or feed
     * fragment and hides the search panel.
     */
    public void resetState() {
        resetAllState();
    }

    public void resetAllState() {
        scheduleRefresh(false, 0);
        setFragmentSelected(false);
        showSearchPanel(null, false, null, null);
    }

    /**
     * Saves the shown tab's label under one of two keys, chosen by noScroll. Only when a
     * ForumFragment is current does it also save the forum position and, in pager mode, the
     * serialized page history.
     */
    public void putElementState(Bundle bundle, boolean noScroll) {
        if (bundle == null) return;
        BundleUtils.putString(bundle, noScroll ? "user_activity" : "one_element_start_fragment", StringUtils.nullToDefault(getCurrentTabKey(),""));
        Fragment currentFragment = getActiveFragment();
        if (currentFragment != null && currentFragment instanceof ForumFragment) {
            ForumFragment other = (ForumFragment) currentFragment;
            if (other != null) {
                BundleUtils.putString(bundle, "bundle_param_element", Element.formatPair(other.getElementType(), other.getElementId()));
                BundleUtils.putInt(bundle, "forum_msg_ser_id", other.getMessageSerialId());
                BundleUtils.putInt(bundle, "forum_msg_num_id", other.getMessageNumericId());
                BundleUtils.putInt(bundle, "forum_msg_root_ser_id", other.getRootSerialId());
                BundleUtils.putInt(bundle, "forum_msg_root_num_id", other.getRootNumericId());
            }
            if (pagerMode) {
                BundleUtils.putString(bundle, noScroll ? "USER_PAGER_HISTORY_TAG" : "ONE_ELEMENT_PAGER_HISTORY_TAG", StringUtils.serializeStack(pageHistory));
            }
        }
    }

    /**
     * Tells the chat fragment, for users on the messages page, or otherwise the feed fragment,
     * whether it is selected. Other pages are left alone.
     */
    public void setFragmentSelected(boolean selected) {
        if (isUserElement() && isMessagesTabSelected()) {
            Fragment currentFragment = getActiveFragment();
            if (currentFragment != null && currentFragment instanceof ChatFragment) {
                ((ChatFragment) currentFragment).onSelected(selected);
            }
            return;
        }
        if (isFeedSelected()) {
            Fragment currentFragment = getActiveFragment();
            if (currentFragment != null && currentFragment instanceof ForumFragment) {
                ((ForumFragment) currentFragment).onSelected(selected);
            }
        }
    }

    public Fragment getActiveFragment() {
        return findCurrentFragment(true);
    }

    /**
     * In pager mode this returns the cached fragment at the current position, or asks the adapter
     * to create one. Creation happens when nothing is cached or when alwaysPagerElseCurrent is
     * false, and failures return null. The other modes look up the oneElementFragmentContent
     * container.
     */
    public Fragment findCurrentFragment(boolean alwaysPagerElseCurrent) {
        if(pagerMode && pager != null && tabAdapter != null){
            try{
                BaseFragment fragment = null;
                if(alwaysPagerElseCurrent) fragment = (BaseFragment) tabAdapter.getCachedFragment(pager.getCurrentItem());
                if(fragment == null) {
                    fragment = (BaseFragment) tabAdapter.createFragment(pager.getCurrentItem());
                }
                return fragment;
            }catch (Exception e){
                return null;
            }
        }
        if (fragmentManager == null) fragmentManager = getFragmentManager();
        return fragmentManager.findFragmentById(R.id.oneElementFragmentContent);
    }

    /**
     * Returns the label of the shown page for the messages, feed, marks and info pages, and null
     * for public files, reminders or an unknown page. putElementState saves this label.
     */
    public String getCurrentTabKey() {
        boolean fromName = isUserType(this.element);
        if(activity == null) return null;
        if (isMessagesTabSelected()) {
            return StringUtils.getString(activity, (fromName ? R.string.action_messages_with_user : R.string.action_element_messages));
        }
        if (isFeedSelected()) {
            return StringUtils.getString(activity, (fromName ? R.string.action_forum_with_user : R.string.action_element_forums));
        }
        if (isMarksTabSelected()) {
            return StringUtils.getString(activity, (fromName ? R.string.action_marks_with_user : R.string.action_element_marks));
        }
        if (isInfoTabSelected()) {
            return StringUtils.getString(activity, (fromName ? R.string.action_other_user_info : R.string.action_element_info));
        }
        return null;
    }

    /**
     * Builds an object URL for the user's dialog, the feed or the info page, and returns null for
     * every other page.
     */
    public String getObjectUrl(){
        if(element == null) return null;
        String objectUrl;
        if(isMessagesTabSelected() && isUserElement() ){
            objectUrl = UrlRoutes.buildObjectUrl(element, "dialog");
        }
        else if(isFeedSelected()){
            objectUrl = UrlRoutes.buildObjectUrl(element, "feed");
        }
        else if(isInfoTabSelected()){
            objectUrl = UrlRoutes.buildObjectUrl(element, "info");
        }
        else {
            return null;
        }
        return objectUrl;
    }

    /**
     * Returns null when the pager position is outside pageKeys or when pager or pageKeys is
     * missing.
     */
    public String getCurrentPageKey(){
        if(pager != null && pageKeys != null) {
            int pos = pager.getCurrentItem();
            if (pos >= 0 && pos < pageKeys.size()) {
                return pageKeys.get(pos);
            }
        }
        return null;
    }
}
