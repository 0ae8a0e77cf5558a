/*
 * Drives a three-tab notifications screen, which shows one page of notification messages per tab
 * and a count badge on each tab. The constructor restores the chosen tab and the page-back
 * history, then bindViews receives the views and runs setupTabs. setupTabs builds one of three tab
 * UIs: a ViewPager2 with a TabLayout, a TabStrip, or a TabHost. It then opens the chosen tab
 * through launchFragment. Badge counts come from UcbMessages, either directly in updateCounts or
 * through a TabCountsRefresher that posts a TabCounts event, which handleMessage feeds back into
 * updateCounts. handleBackPress walks the page history, and saveState writes the tab name and
 * history under the same keys that onNewIntent and the constructor's caller read.
 */
package ru.talvovan.app_288000059642.marks;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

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
import ru.talvovan.app_288000059642.NotificationsTabFragment;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.callbacks.ItemCallback;
import ru.talvovan.app_288000059642.callbacks.SectionFactory;
import ru.talvovan.app_288000059642.database.SqlQueries.UcbMessages;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.SwipeScrollView;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class NotificationsRepresentationController {
    /**
     * Serialized page history as received by the constructor; StringUtils.parseIntStack turns it
     * into pageHistory, and saveState writes the counterpart string back out.
     */
    private String historyString;
    private ActivityFragmentManagerProvider activityFragmentManagerProvider;
    private ScreenWidthProvider screenWidthProvider;
    /**
     * Set just before invalidateTab calls TabHost.setCurrentTabByTag, so the tab-change listener
     * swallows that one event instead of relaunching the fragment; the listener clears it again.
     */
    private boolean ignoreTabChange;
    /**
     * The three cached badge counts start at -1, so the first updateCounts call with counts of
     * zero or more differs on every tab and redraws all three badges.
     */
    private int firstCount;
    private int secondCount;
    private int thirdCount;
    /**
     * Reset to -1 by onTabSelected and only logged; no shown code reads it for scrolling.
     */
    private int indexToScroll;
    private BaseActivity activity;
    private TabCountsRefresher countsRefresher;
    private String tabName;
    /**
     * When true, onPageSelected pushes the page being left onto pageHistory. handleBackPress sets
     * it to false so the page change it causes is not recorded, and onPageSelected then restores
     * it to true.
     */
    private boolean pageChangeHandled;
    /**
     * Index of the page shown before the next onPageSelected, so the callback can push the page
     * being left before it overwrites this value.
     */
    private int currentPageIndex = -1;
    /**
     * Stack of previously shown page indices; its bottom entry is the starting page.
     */
    private Stack<Integer> pageHistory;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    FragmentManager fragmentManager;
    private  ru.talvovan.app_288000059642.adapters.NotificationTabsAdapter pagerAdapter;

    private int selectedTabIndex;
    /**
     * Id of the view that holds the fragment in the FragmentManager path; launchFragment adds into
     * it and getCurrentFragment looks it up.
     */
    private int containerId;
    private TabHost tabHost;
    private HorizontalScrollView tabScrollView;
    private LinearLayout tabContainer;
    /**
     * Together with useViewPager, this chooses the tab UI: useViewPager wins first, then
     * useTabsController selects TabStrip, otherwise TabHost. Both flags are set to true in the
     * constructor and never reassigned in this class.
     */
    private boolean useTabsController;
    private TabStrip tabsController;
    private LinearLayout legacyContainer;
    private HorizontalScrollView legacyScrollView;

    private boolean useViewPager;

    /**
     * Supplies the FragmentManager lazily; ensureFragmentManager asks it only while
     * fragmentManager is still null.
     */
    public interface ActivityFragmentManagerProvider {
        FragmentManager getFragmentManager();
    }

    /**
     * Optional source of the width used when tab widths are spread across the screen;
     * getScreenWidth falls back to the activity's display size when it is absent.
     */
    public interface ScreenWidthProvider {
        int getWidth();
    }

    private ItemCallback stateCallback;
    private ArrayList<String> tabNames;

    /**
     * Immutable-by-convention carrier of the three badge counts, sent as the event object that
     * handleMessage unpacks under code 200.
     */
    public class TabCounts {
        public int firstCount;
        public int secondCount;
        public int thirdCount;

        public TabCounts(int frstCount, int scndCount, int thrdCount) {
            this.firstCount = 0;
            this.secondCount = 0;
            this.thirdCount = 0;
            this.firstCount = frstCount;
            this.secondCount = scndCount;
            this.thirdCount = thrdCount;
        }
    }

    /**
     * Runnable queued on WakeLockJobQueue. It counts messages for each tab on the worker side and
     * hands the result back as a posted event instead of touching views, and handleMessage then
     * applies the counts on the receiving side.
     */
    public class TabCountsRefresher implements Runnable {
        public int firstCount;
        public int secondCount;
        public int thirdCount;

        public void run() {
            this.firstCount = UcbMessages.countNotDeleted();
            this.secondCount = UcbMessages.countHighPriority();
            this.thirdCount = UcbMessages.countMidPriority();
            // Code 200 is the same code handleMessage matches to call updateCounts with
            // refreshCounts false, so the database is not queried a second time.
            EventBus.post(200, 0, 0, new TabCounts(this.firstCount, this.secondCount, this.thirdCount));
        }
    }

    /**
     * Filled circle drawn at the centre of its bounds. It is used as the badge background behind a
     * tab's count text.
     */
    public static class CircleBadgeDrawable extends Drawable {
        private int color;
        private final Paint paint;
        private int radius;

        public CircleBadgeDrawable(String colorString) {
            this.radius = 0;
            this.color = Color.parseColor("#000000");
            // Flag 1 is Paint.ANTI_ALIAS_FLAG, so the circle edge is smoothed.
            this.paint = new Paint(1);
            this.color = Color.parseColor(colorString);
            this.paint.setColor(this.color);
        }

        public CircleBadgeDrawable(int colorInt) {
            this.radius = 0;
            this.color = Color.parseColor("#000000");
            this.paint = new Paint(1);
            this.color = colorInt;
            this.paint.setColor(colorInt);
        }

        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Radius is only set in onBoundsChange, so before any bounds are assigned it is 0 and
            // nothing visible is drawn.
            canvas.drawCircle((float) bounds.centerX(), (float) bounds.centerY(), (float) this.radius, this.paint);
        }

        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // Half of the shorter side keeps the circle inside the bounds; for 40 by 30 bounds the
            // radius is 30 / 2 = 15.
            this.radius = Math.min(bounds.width(), bounds.height()) / 2;
        }

        public void setAlpha(int alpha) {
            this.paint.setAlpha(alpha);
        }

        public void setColorFilter(ColorFilter cf) {
            this.paint.setColorFilter(cf);
        }

        public int getOpacity() {
            // -3 is PixelFormat.TRANSLUCENT, which is correct because the corners outside the
            // circle stay transparent.
            return -3;
        }
    }

    /**
     * Filled circle with an optional ring drawn on top. The ring is skipped when the stroke width
     * is 0.
     */
    public static class BorderedCircleDrawable extends Drawable {
        private int fillColor;
        private final Paint fillPaint;
        private int radius;
        private int strokeColor;
        private final Paint strokePaint;
        private int strokeWidth;

        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.drawCircle((float) bounds.centerX(), (float) bounds.centerY(), (float) this.radius, this.fillPaint);
            if (this.strokeWidth > 0) {
                // A stroke is centred on its path, so pulling the radius in by half the width
                // keeps the ring inside the bounds. With radius 20 and stroke 4, the path radius
                // is 18 and the ring spans 16 to 20.
                canvas.drawCircle(((float) bounds.centerX()), ((float) bounds.centerY()), ((float) this.radius) - (((float) this.strokeWidth) * 0.5f), this.strokePaint);
            }
        }

        public int getOpacity() {
            return -3;
        }

        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            this.radius = Math.min(bounds.width(), bounds.height()) / 2;
        }

        public void setAlpha(int alpha) {
            this.fillPaint.setAlpha(alpha);
            this.strokePaint.setAlpha(alpha);
        }

        public void setColorFilter(ColorFilter cf) {
            this.fillPaint.setColorFilter(cf);
            this.strokePaint.setColorFilter(cf);
        }

        /**
         * The second argument becomes the ring colour, and the stroke paint is switched to STROKE
         * style so that only the outline is painted.
         */
        public BorderedCircleDrawable(int fillColorInt, int foregroundColor, int strokeWidthPx) {
            this.fillColor = Color.parseColor("#000000");
            this.strokeColor = Color.parseColor("#000000");
            this.strokeWidth = 0;
            this.radius = 0;
            this.fillPaint = new Paint(1);
            this.strokePaint = new Paint(1);
            this.fillColor = fillColorInt;
            this.strokeColor = foregroundColor;
            this.strokeWidth = strokeWidthPx;
            this.fillPaint.setColor(fillColorInt);
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setColor(foregroundColor);
            this.strokePaint.setStrokeWidth((float) strokeWidthPx);
        }
    }

    /**
     * Only resolves state here; no views exist yet, and bindViews must be called afterwards to
     * build the tabs. stateString is the history string that saveState produced. An unknown or
     * null tab name falls back to index 0 and the first tab name, so selectedTabIndex is always 0
     * to 2.
     */
    public NotificationsRepresentationController(BaseActivity baseActivity, String name, String stateString, int rootHolderControlID, ItemCallback callback, ActivityFragmentManagerProvider activityFragmentManagerProvider, ScreenWidthProvider screenWidthProvider) {
        this.selectedTabIndex = -1;
        this.historyString = "";
        this.tabName = "";
        this.useTabsController = true;
        this.legacyContainer = null;
        this.legacyScrollView = null;
        this.useViewPager = true;
        this.tabNames = new ArrayList<>();
        this.countsRefresher = null;
        this.fragmentManager = null;
        this.ignoreTabChange = false;
        this.indexToScroll = -1;
        this.firstCount = -1;
        this.secondCount = -1;
        this.thirdCount = -1;
        this.activity = baseActivity;
        this.tabName = name;
        this.historyString = stateString;
        this.containerId = rootHolderControlID;
        this.stateCallback = callback;
        this.activityFragmentManagerProvider = activityFragmentManagerProvider;
        this.screenWidthProvider = screenWidthProvider;
        this.selectedTabIndex = getTabIndex(this.tabName);
        if (this.selectedTabIndex < 0) {
            this.selectedTabIndex = 0;
            this.tabName = "Все";
        }
        // May yield null or an empty stack; setupTabs then seeds the history with the starting
        // page.
        this.pageHistory = StringUtils.parseIntStack(this.historyString);
    }

    /**
     * Builds the tab UI chosen by the mode flags and finishes by opening the tab held in tabName.
     * The order of tabNames must match getTabIndex, because positions, badge indices and fragment
     * modes are all the same numbers.
     */
    private void setupTabs() {
        this.tabNames.clear();
        this.tabNames.add(0, "Все");
        this.tabNames.add(1, "Важные");
        this.tabNames.add(2, "Нужен ответ");
        
        // The ViewPager branch does nothing unless both viewPager and tabLayout were bound. Even
        // so, the final launchFragment still runs, and it then takes the FragmentManager path
        // because pagerAdapter is null.
        if (this.useViewPager) {
            if (this.viewPager != null && this.tabLayout != null) {
                this.pagerAdapter = new ru.talvovan.app_288000059642.adapters.NotificationTabsAdapter(this.activity.getSupportFragmentManager(), this.activity.getLifecycle(), this.activity, this.tabNames);
                this.viewPager.setAdapter(this.pagerAdapter);
                // A limit of tabNames.size() - 1 keeps every other page alive, so all three
                // fragments stay created and getExistingFragment can find them.
                this.viewPager.setOffscreenPageLimit(this.tabNames.size() - 1);

                // Подключаем TabLayoutMediator
                new TabLayoutMediator(this.tabLayout, this.viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        // Вид вкладок задаётся ниже через setCustomView
                    }
                }).attach();

                this.currentPageIndex = this.selectedTabIndex;
                // The position is set before the page-change callback is registered, so this
                // initial jump is neither recorded in pageHistory nor triggers
                // refreshCurrentFragment.
                this.viewPager.setCurrentItem(this.selectedTabIndex, false);
                // The starting page is pushed only when no history was restored. It becomes the
                // floor that handleBackPress never pops below.
                if (this.pageHistory == null || this.pageHistory.size() == 0) {
                    this.pageHistory = new Stack<>();
                    this.pageHistory.push(Integer.valueOf(this.selectedTabIndex));
                }
                this.viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        // Trace: history [0], on page 0, user moves to page 1. The flag is true,
                        // so 0 is pushed, giving [0, 0], and currentPageIndex becomes 1. A back
                        // press then pops 0 and, with the flag false, the revisit is not pushed.
                        if (NotificationsRepresentationController.this.pageChangeHandled) {
                            NotificationsRepresentationController.this.pageHistory.push(Integer.valueOf(NotificationsRepresentationController.this.currentPageIndex));
                        } else {
                            NotificationsRepresentationController.this.pageChangeHandled = true;
                        }
                        NotificationsRepresentationController.this.currentPageIndex = position;
                        NotificationsRepresentationController.this.invalidateTabTextColors(position);
                        
                        // Принудительно обновляем текущий фрагмент после смены вкладки
                        NotificationsRepresentationController.this.refreshCurrentFragment();
                        
                        super.onPageSelected(position);
                    }
                });
                // Enables recording only after setup, so later user page changes are pushed onto
                // the history.
                this.pageChangeHandled = true;

                android.widget.LinearLayout.LayoutParams tabLayoutParams = (android.widget.LinearLayout.LayoutParams) this.tabLayout.getLayoutParams();
                // The cast requires the TabLayout's parent to be a LinearLayout; any other parent
                // makes getLayoutParams return a different class and this line throws
                // ClassCastException.
                tabLayoutParams.height = measureBadgeDiameter();
                this.tabLayout.setLayoutParams(tabLayoutParams);

                // Устанавливаем кастомизированные вкладки для каждого таба
                for (int i = 0; i < this.tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = this.tabLayout.getTabAt(i);
                    View tabView = this.pagerAdapter.createTabView(i);
                    tab.setCustomView(tabView);
                }

                // Пустой обработчик выбора вкладок
                this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    public void onTabSelected(TabLayout.Tab tab) {
                        // Не используем - цвета обновляются при смене страницы
                    }
                    
                    public void onTabUnselected(TabLayout.Tab tab) {
                        // Не используем
                    }
                    
                    public void onTabReselected(TabLayout.Tab tab) {
                        // Не используем
                    }
                });

                invalidateTabTextColors(this.selectedTabIndex);
                // Passing true makes updateCounts query UcbMessages itself; the zeros are ignored.
                updateCounts(0, 0, 0, true);
            }
        } else if (this.useTabsController) {
            if (this.legacyContainer != null) {
                this.legacyContainer.setVisibility(View.VISIBLE);
            }
            if (this.legacyScrollView != null) {
                this.legacyScrollView.setVisibility(View.VISIBLE);
            }

            this.tabsController = new TabStrip();
            int backgroundColor = DrawableUtils.getColor(this.activity, R.color.colorTransparent);
            int tabHighlightColor = DrawableUtils.getColor(this.activity, R.color.colorPrimaryDark);
            // The strip is laid out inside legacyContainer and legacyScrollView, which are made
            // visible above so the strip can be measured.
            this.tabsController.setup("talvovan_notification_tabs", this.activity, this.legacyContainer, this.legacyScrollView, 0, backgroundColor, tabHighlightColor);

            View.OnClickListener tabClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) {
                        return;
                    }
                    // Each tab view carries its tab name as a tag, which onTabSelected resolves
                    // back to an index through getTabIndex.
                    String tabName = (String) v.getTag();
                    if (tabName == null) {
                        return;
                    }
                    NotificationsRepresentationController.this.onTabSelected(tabName);
                }
            };

            SectionFactory sectionFactory = new SectionFactory() {
                @Override
                public LinearLayout createSection(String tabName, boolean counterEnabled) {
                    int index = NotificationsRepresentationController.getTabIndex(tabName);
                    View indicatorView = BaseActivity.getInflater(NotificationsRepresentationController.this.activity).inflate(R.layout.talvovan_notification_tab_layout, null);
                    TextView tabCaption = (TextView) indicatorView.findViewById(R.id.talvovanNotificationTabCaption);
                    if (tabCaption != null) {
                        TextStyleUtils.applyTypeface(tabCaption, NotificationsRepresentationController.this.activity);
                        TextStyleUtils.setViewTextSize(tabCaption, FontSettingsController.getMessagesTextSize() * 5.0f / 6.0f);
                        tabCaption.setText(tabName);
                        tabCaption.setTextColor(Color.parseColor("#ffffff"));
                    }
                    RelativeLayout circleLayout = (RelativeLayout) indicatorView.findViewById(R.id.talvovanNotificationCircleLayout);
                    if (circleLayout != null) {
                        tabCaption.setPadding(0, 0, TextStyleUtils.dpToPx(5.0f, NotificationsRepresentationController.this.activity), 0);
                        TextView tabCount = (TextView) indicatorView.findViewById(R.id.talvovanNotificationTabCount);
                        if (tabCount != null) {
                            TextStyleUtils.applyTypeface(tabCount, NotificationsRepresentationController.this.activity);
                            TextStyleUtils.setViewTextSize(tabCount, FontSettingsController.getMessagesTextSize() * 5.0f / 6.0f);
                            tabCount.setTextColor(Color.parseColor("#46647e"));
                            // The text index + 10 gives the badge two digits (10, 11 or 12) so
                            // adjustCircleLayout can size the circle. The first updateCounts call
                            // then writes the real count or hides the circle when the count is 0.
                            tabCount.setText(String.valueOf(index + 10));
                            BaseActivity.adjustCircleLayout(circleLayout, tabCount);
                            WebCompat.setBackgroundCompat(circleLayout, new CircleBadgeDrawable(NotificationsRepresentationController.getBadgeColor(index)));
                        }
                    }
                    // Views are inflated even when the activity is no longer active, but null is
                    // returned then, so the strip gets no section for that tab.
                    if (!BaseActivity.isActive(NotificationsRepresentationController.this.activity)) {
                        return null;
                    }
                    LinearLayout wrapper = new LinearLayout(NotificationsRepresentationController.this.activity);
                    wrapper.addView(indicatorView);
                    return wrapper;
                }
            };

            for (String name : this.tabNames) {
                this.tabsController.addTab(name, tabClickListener, sectionFactory);
            }

            updateCounts(0, 0, 0, true);
            this.tabsController.layoutTabs();
            this.tabsController.select(0);
        } else {
            if (this.tabHost != null) {
                // TabHost.setup must run before any addTab call; with no TabHost the branch only
                // logs and skips tab creation.
                this.tabHost.setup();
            } else {
                AppLogger.logWarning("BNA", "TalvovanNotificationsActivity.onCreate 1 init tabhost !!! no tab host !!!");
            }
            if (!BaseActivity.isActive(this.activity)) {
                return;
            }
            LayoutInflater inflater = BaseActivity.getInflater(this.activity);
            if (this.tabHost != null) {
                this.tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);
                this.tabHost.getTabWidget().setMeasureWithLargestChildEnabled(false);
                for (String tabName : this.tabNames) {
                    int tabIndex = getTabIndex(tabName);
                    TabHost.TabSpec tabSpec = this.tabHost.newTabSpec(tabName);
                    View indicatorView = inflater.inflate(R.layout.talvovan_notification_tab_layout, null);
                    TextView tabCaption = (TextView) indicatorView.findViewById(R.id.talvovanNotificationTabCaption);
                    if (tabCaption != null) {
                        TextStyleUtils.applyTypeface(tabCaption, this.activity);
                        TextStyleUtils.setViewTextSize(tabCaption, FontSettingsController.getMessagesTextSize() * 5.0f / 6.0f);
                        tabCaption.setText(tabName);
                        tabCaption.setTextColor(Color.parseColor("#ffffff"));
                    }
                    RelativeLayout circleLayout = (RelativeLayout) indicatorView.findViewById(R.id.talvovanNotificationCircleLayout);
                    if (circleLayout != null) {
                        tabCaption.setPadding(0, 0, TextStyleUtils.dpToPx(5.0f, this.activity), 0);
                        TextView tabCount = (TextView) indicatorView.findViewById(R.id.talvovanNotificationTabCount);
                        if (tabCount != null) {
                            TextStyleUtils.applyTypeface(tabCount, this.activity);
                            TextStyleUtils.setViewTextSize(tabCount, FontSettingsController.getMessagesTextSize() * 5.0f / 6.0f);
                            tabCount.setTextColor(Color.parseColor("#46647e"));
                            tabCount.setText(String.valueOf(tabIndex + 10));
                            BaseActivity.adjustCircleLayout(circleLayout, tabCount);
                            WebCompat.setBackgroundCompat(circleLayout, new CircleBadgeDrawable(getBadgeColor(tabIndex)));
                        }
                    }
                    tabSpec.setIndicator(indicatorView);
                    // Every tab shares the framework's tabcontent id as its content, because the
                    // actual page is a fragment placed into containerId by launchFragment.
                    tabSpec.setContent(android.R.id.tabcontent);
                    this.tabHost.addTab(tabSpec);
                    
                    int tabCount = this.tabHost.getTabWidget().getTabCount();
                    // The tab just added is the last child of the TabWidget, so the tab count
                    // minus one locates it for the background change.
                    View tabView = this.tabHost.getTabWidget().getChildAt(tabCount - 1);
                    if (tabView != null) {
                        tabView.setBackgroundResource(R.drawable.notification_tab_background);
                    }
                }
                this.tabContainer.setVisibility(View.VISIBLE);
                updateCounts(0, 0, 0, true);
                this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    public void onTabChanged(String tabId) {
                        // Only user-driven changes reach onTabSelected; a change started by
                        // invalidateTab is skipped once, and the flag is cleared.
                        if (!NotificationsRepresentationController.this.ignoreTabChange) {
                            NotificationsRepresentationController.this.onTabSelected(tabId);
                        } else {
                            NotificationsRepresentationController.this.ignoreTabChange = false;
                        }
                    }
                });
            } else {
                AppLogger.logWarning("BNA", "TalvovanNotificationsActivity.onCreate 2 set tabs !!! no tab host !!!");
            }
        }
        launchFragment(this.tabName, -1, null, true);
    }

    /**
     * Must be called exactly once after construction, because setupTabs clears tabNames but adds a
     * new page-change callback, tab listener and tabs each time. Any view argument may be null,
     * and the matching branch in setupTabs then skips or logs.
     */
    public void bindViews(TabHost hostTabs, HorizontalScrollView scrollTabs, LinearLayout tabContainer, LinearLayout legacyTabsContainer, HorizontalScrollView legacyTabsScrollView, ViewPager2 pagerView, TabLayout tabLayoutView) {
        this.tabHost = hostTabs;
        this.tabScrollView = scrollTabs;
        this.tabContainer = tabContainer;
        this.legacyContainer = legacyTabsContainer;
        this.legacyScrollView = legacyTabsScrollView;
        this.viewPager = pagerView;
        this.tabLayout = tabLayoutView;
        setupTabs();
    }

    /**
     * Inverse of getTabNameByIndex. A null name or any other string returns -1, which callers
     * treat as "no such tab" and usually replace with the first tab.
     */
    public static int getTabIndex(String tabName) {
        if (tabName != null) {
            switch (tabName) {
                case "Все":
                    return 0;
                case "Важные":
                    return 1;
                case "Нужен ответ":
                    return 2;
            }
        }
        return -1;
    }

    public static String getTabNameByIndex(int tabIndex) {
        switch (tabIndex) {
            case 0:
                return "Все";
            case 1:
                return "Важные";
            case 2:
                return "Нужен ответ";
            default:
                return null;
        }
    }

    public static String getBadgeColor(int index) {
        // Maps badge index 0, 1 and 2 to their own colour strings; any other index yields
        // "#000000".
        return index != 0 ? index != 1 ? index != 2 ? "#000000" : "#def1ff" : "#fefe00" : "#ddfcd1";
    }

    /**
     * In ViewPager mode, the fragment comes from the adapter for the visible page. A missing page
     * or a fragment of another type is caught as an exception and returns null. In the other
     * modes, the fragment comes from whatever currently sits in containerId.
     */
    public Fragment getCurrentFragment() {
        if (this.useViewPager && this.viewPager != null && this.pagerAdapter != null) {
            try {
                int currentPageIndex = this.viewPager.getCurrentItem();
                return (NotificationsTabFragment) this.pagerAdapter.getExistingFragment(currentPageIndex);
            } catch (Exception e) {
                return null;
            }
        }
        ensureFragmentManager();
        if (this.fragmentManager != null) {
            return this.fragmentManager.findFragmentById(this.containerId);
        }
        return null;
    }

    public String getCurrentFragmentTag() {
        return BaseFragment.describeFragment(getCurrentFragment());
    }

    public void ensureFragmentManager() {
        if (this.fragmentManager == null && this.activityFragmentManagerProvider != null) {
            this.fragmentManager = this.activityFragmentManagerProvider.getFragmentManager();
        }
    }

    /**
     * Created once and reused, so the same Runnable instance is queued by handleMessage and
     * onNewIntent; each run overwrites its three count fields.
     */
    private TabCountsRefresher getCountsRefresher() {
        if (this.countsRefresher == null) {
            this.countsRefresher = new TabCountsRefresher();
        }
        return this.countsRefresher;
    }

    // Высота под круглый счётчик с текстом "99+"
    private int measureBadgeDiameter() {
        // Returns 0 when the activity is inactive, which collapses the TabLayout height set in
        // setupTabs.
        if (!BaseActivity.isActive(this.activity)) {
            return 0;
        }
        TextView measureView = new TextView(this.activity);
        try {
            TextStyleUtils.applyTypeface(measureView, this.activity);
            TextStyleUtils.setViewTextSize(measureView, FontSettingsController.getMessagesTextSize() * 5.0f / 6.0f);
            measureView.setText("99+");
            measureView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int measuredHeight = measureView.getMeasuredHeight();
            int measuredWidth = measureView.getMeasuredWidth();
            // The circle must enclose the text's bounding box, so its diameter is the box diagonal
            // rounded up to an even number. For a 30 by 40 box, sqrt(900 + 1600) = 50, half is 25,
            // plus 1 gives 26, doubled gives 52.
            return ((int) (Math.sqrt(measuredHeight * measuredHeight + measuredWidth * measuredWidth) * 0.5d) + 1) * 2;
        } catch (Throwable th) {
            throw th;
        }
    }

    // Диаметр круга берётся по диагонали текста счётчика
    private void resizeCircleLayout(RelativeLayout circleLayout, TextView counterTextView) {
        // Applies the same diagonal rule as measureBadgeDiameter to a live counter, so the badge
        // grows or shrinks with the count text.
        if (circleLayout != null && counterTextView != null) {
            ViewGroup.LayoutParams layoutParams = circleLayout.getLayoutParams();
            counterTextView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int measuredHeight = counterTextView.getMeasuredHeight();
            int measuredWidth = counterTextView.getMeasuredWidth();
            int diameter = ((int) (Math.sqrt(measuredHeight * measuredHeight + measuredWidth * measuredWidth) * 0.5d) + 1) * 2;
            layoutParams.width = diameter;
            layoutParams.height = diameter;
            circleLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Updates one tab's badge. A count above 0 shows the circle with formatted text and a 5 dp gap
     * before it, and a count of 0 or below hides it. An empty formatted string also hides it.
     * Passing false for the last argument leaves width recalculation to the caller, as
     * updateCounts does.
     */
    private void updateTabCounter(int tabIndex, int count, boolean bNeedInvalidateTabs) {
        View tabView = getTabView(tabIndex);
        if (tabView != null) {
            int i;
            TextView tabCount = (TextView) tabView.findViewById(R.id.talvovanNotificationTabCount);
            TextView tabCaption = (TextView) tabView.findViewById(R.id.talvovanNotificationTabCaption);
            RelativeLayout circleLayout = (RelativeLayout) tabView.findViewById(R.id.talvovanNotificationCircleLayout);
            if (tabCount != null && tabCaption != null && circleLayout != null) {
                if (count > 0) {
                    i = 1;
                } else {
                    i = 0;
                }
                circleLayout.setVisibility(i != 0 ? View.VISIBLE : View.GONE);
                if (i != 0) {
                    String strCount = StringUtils.formatCount(count);
                    tabCount.setText(strCount);
                    if (strCount.length() != 0) {
                        resizeCircleLayout(circleLayout, tabCount);
                        tabCaption.setPadding(0, 0, TextStyleUtils.dpToPx(5.0f, this.activity), 0);
                    } else {
                        circleLayout.setVisibility(View.GONE);
                        tabCaption.setPadding(0, 0, 0, 0);
                    }
                } else {
                    tabCaption.setPadding(0, 0, 0, 0);
                }
                // Widths are only re-spread outside ViewPager mode, where the tab sizes are
                // managed by this class rather than by TabLayout.
                if (!this.useViewPager && bNeedInvalidateTabs) {
                    invalidateTabsWidth();
                }
            }
        }
    }

    /**
     * Repaints captions so the selected index gets "#46647e" and every other tab gets "#ffffff".
     * An index of -1 therefore paints all of them in the unselected colour.
     */
    private void invalidateTabTextColors(int selectedTabIndex) {
        if (this.useViewPager) {
            for (int i = 0; i < this.tabLayout.getTabCount(); i++) {
                boolean isChosen = i == selectedTabIndex;
                TabLayout.Tab tab = this.tabLayout.getTabAt(i);
                View tabView = tab.getCustomView();
                if (tabView != null) {
                    TextView tabCaption = (TextView) tabView.findViewById(R.id.talvovanNotificationTabCaption);
                    if (tabCaption != null) {
                        tabCaption.setTextColor(Color.parseColor(isChosen ? "#46647e" : "#ffffff"));
                    }
                }
            }
        } else if (this.tabHost != null) {
            // The tab count comes from the strip when useTabsController is set, yet the branch is
            // only entered when tabHost is bound; tabsController must be non-null on that path.
            int tabCount = this.useTabsController ? this.tabsController.getTabCount() : this.tabHost.getTabWidget().getChildCount();
            for (int i = 0; i < tabCount; i++) {
                boolean isChosen = i == selectedTabIndex;
                View tabView = getTabView(i);
                if (tabView != null) {
                    TextView tabCaption = (TextView) tabView.findViewById(R.id.talvovanNotificationTabCaption);
                    if (tabCaption != null) {
                        tabCaption.setTextColor(Color.parseColor(isChosen ? "#46647e" : "#ffffff"));
                    }
                }
            }
        } else {
            AppLogger.logWarning("BNA", "TalvovanNotificationsActivity.invalidateTabTextColor !!! no tab host !!!");
        }
    }

    /**
     * Called back by a fragment's text listener with a tab name, possibly followed by a number. It
     * switches the visible tab only when the current tag is not a prefix of that name, and then
     * recolours captions by getTabIndex of the name. Without a bound TabHost it only logs.
     */
    public void invalidateTab(String tabName) {
        if (this.tabHost != null) {
            String currentTabName = this.useTabsController ? this.tabsController.getSelectedTag() : this.tabHost.getCurrentTabTag();
            currentTabName = StringUtils.valueOrDefault(currentTabName, "");
            if (tabName != null && !tabName.startsWith(currentTabName)) {
                String matchedTab = findMatchingTab(tabName);
                if (matchedTab.length() > 0) {
                    if (this.useTabsController) {
                        this.tabsController.selectTag(matchedTab);
                    } else {
                        // Marks the next TabHost change as self-caused so the listener does not
                        // launch the fragment a second time.
                        this.ignoreTabChange = true;
                        this.tabHost.setCurrentTabByTag(matchedTab);
                    }
                }
            }
            invalidateTabTextColors(getTabIndex(tabName));
            return;
        }
        AppLogger.logWarning("BNRC", String.format("TalvovanNotificationsRepresentationController.invalidateTab name=%s !!! no tab host !!!", StringUtils.valueOrDefault(tabName, "(null)")));
    }

    /**
     * Returns the first tab name that equals the input, or that prefixes it with a remainder
     * StringUtils.parseInt reads as 0 or more (fallback -1). For example, the second tab's name
     * followed by "2" resolves to that tab's name. Null, empty or unmatched input gives "".
     */
    private String findMatchingTab(String tabName) {
        if (tabName != null) {
            if (tabName.length() > 0) {
                for (int index = 0; index < this.tabNames.size(); index++) {
                    String currentTabName = this.tabNames.get(index);
                    boolean isMen = tabName.equals(currentTabName);
                    if (!isMen && tabName.startsWith(currentTabName)) {
                        if (StringUtils.parseInt(tabName.substring(currentTabName.length()), -1) >= 0) {
                            isMen = true;
                        }
                    }
                    if (isMen) {
                        return currentTabName;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Returns the view that holds a tab's caption and badge in whichever UI is active. Lookup
     * failures and out-of-range indices in the TabLayout and TabHost paths are turned into null
     * rather than thrown.
     */
    private View getTabView(int index) {
        if (this.useViewPager) {
            if (this.tabLayout != null) {
                try {
                    TabLayout.Tab tab = this.tabLayout.getTabAt(index);
                    if (tab != null) {
                        return tab.getCustomView();
                    }
                } catch (Exception e) {
                }
            }
            return null;
        } else if (this.useTabsController) {
            return this.tabsController == null ? null : this.tabsController.getTabView(index);
        } else {
            if (this.tabHost == null) {
                return null;
            }
            try {
                return this.tabHost.getTabWidget().getChildAt(index);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Recalculates tab widths. ViewPager mode only invalidates the TabLayout, TabStrip mode relays
     * out the strip, and TabHost mode measures each tab and spreads the screen width across them
     * as layout weights.
     */
    public void invalidateTabsWidth() {
        if (this.useViewPager) {
            if (this.tabLayout != null) {
                this.tabLayout.invalidate();
            }
        } else {
            AppLogger.logInfo("BNRC", ">tabs:biznot");
            String TAG;
            String message;
            if (this.useTabsController) {
                TAG = "BNRC";
                if (this.tabsController != null) {
                    this.tabsController.layoutTabs();
                    return;
                }
                message = "bizonnotificationtabs invalidateTabsWidth !!! no tabsController !!!";
            } else if (this.tabHost != null) {
                ArrayList<Integer> widths = new ArrayList<>();
                int maxIndex = this.tabNames.size();
                int maxWidth = 0;
                int totalWidth = 0;
                for (int index = 0; index < maxIndex; index++) {
                    android.widget.LinearLayout.LayoutParams layoutParams;
                    View tabView = this.tabHost.getTabWidget().getChildAt(index);
                    int tabWidth = 0;
                    if (tabView != null) {
                        layoutParams = (android.widget.LinearLayout.LayoutParams) tabView.getLayoutParams();
                        tabView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        tabWidth = tabView.getMeasuredWidth();
                        if (tabWidth > maxWidth) {
                            maxWidth = tabWidth;
                        }
                        totalWidth += tabWidth;
                    }
                    AppLogger.logInfo("BNRC", String.format(">tabs:biznot %d need %d", index, tabWidth));
                    widths.add(tabWidth);
                }
                AppLogger.logInfo("BNRC", String.format(">tabs:biznot max -> %d", maxWidth));
                int screenWidth = getScreenWidth();
                AppLogger.logInfo("BNRC", String.format(">tabs:biznot screen - %d", screenWidth));
                AppLogger.logInfo("BNRC", String.format(">tabs:biznot total - %d", totalWidth));
                // When the measured tabs together are wider than the screen, their natural widths
                // are kept and the scroll view wraps them so they can scroll; otherwise the tabs
                // are stretched to fill the screen.
                boolean scroll = totalWidth > screenWidth;
                this.tabScrollView.setScrollbarFadingEnabled(!scroll);
                if (totalWidth > 0 && screenWidth > 0 && !scroll) {
                    float avWidth = (float) screenWidth / (float) maxIndex;
                    AppLogger.logInfo("BNRC", String.format(">tabs:biznot avwidth -> %d", (int) avWidth));
                    // If an equal share fits the widest tab, all tabs get the same width.
                    // Otherwise each tab is scaled in proportion. With screen 1080 and widths 400,
                    // 300 and 250 (total 950), the share of 360 is below 400, so the widths become
                    // 454, 341 and 284, a total of 1079.
                    boolean bSetAllSame = avWidth >= ((float) maxWidth);
                    int newTotalWidth = 0;
                    for (int index2 = 0; index2 < maxIndex; index2++) {
                        int newWidth = (int) (bSetAllSame ? avWidth : (((float) widths.get(index2).intValue()) * ((float) screenWidth)) / ((float) totalWidth));
                        newTotalWidth += newWidth;
                        widths.set(index2, Integer.valueOf(newWidth));
                    }
                    // Truncation loses up to one pixel per tab. The remainder is spread evenly,
                    // and any leftover goes one pixel at a time to the first tabs. In the example
                    // above, the free space is 1, the even share is 0 and the leftover is 1, so
                    // the first tab becomes 455.
                    int freeSpace = screenWidth - newTotalWidth;
                    if (freeSpace > 0) {
                        int add = (int) (((float) freeSpace) / ((float) maxIndex));
                        int l = freeSpace - (add * maxIndex);
                        AppLogger.logInfo("BNRC", String.format(">tabs:biznot left sp=%d one=%d l=%d", freeSpace, add, l));
                        for (int index3 = 0; index3 < maxIndex; index3++) {
                            int w = widths.get(index3).intValue() + add;
                            if (l > 0) {
                                w++;
                                l--;
                            }
                            AppLogger.logInfo("BNRC", String.format(">tabs:biznot %d w -> %d", index3, w));
                            widths.set(index3, Integer.valueOf(w));
                        }
                    }
                }
                int totWidth = 0;
                for (int index4 = 0; index4 < maxIndex; index4++) {
                    View v = this.tabHost.getTabWidget().getChildAt(index4);
                    if (v != null) {
                        android.widget.LinearLayout.LayoutParams vLayoutParams = (android.widget.LinearLayout.LayoutParams) v.getLayoutParams();
                        int w2 = widths.get(index4).intValue();
                        // The pixel widths are used as weights, and setting weightSum to their
                        // total makes each tab's share equal to its computed width over the full
                        // row.
                        vLayoutParams.weight = w2;
                        totWidth += w2;
                        AppLogger.logInfo("BNRC", String.format(">tabs:biznot %d w f -> %d", index4, w2));
                        v.setLayoutParams(vLayoutParams);
                    }
                }
                this.tabHost.getTabWidget().setWeightSum((float) totWidth);
                ViewGroup.LayoutParams scrLayoutParams = this.tabScrollView.getLayoutParams();
                // A fixed width only applies when the tabs fit; in scroll mode the container must
                // wrap its content or the HorizontalScrollView would have nothing to scroll.
                scrLayoutParams.width = scroll ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
                this.tabScrollView.setLayoutParams(scrLayoutParams);
                return;
            } else {
                TAG = "BNA";
                message = "TalvovanNotificationsActivity.invalidateTabsWidth !!! no tab host !!!";
            }
            AppLogger.logWarning(TAG, message);
        }
    }

    private int getScreenWidth() {
        if (this.screenWidthProvider != null) {
            return this.screenWidthProvider.getWidth();
        }
        return this.activity.getDisplaySize().x;
    }

    /**
     * Shows the tab named by tabTitle. The method is synchronized, so launches from tab clicks,
     * swipes and intents cannot interleave. messageId is not read. bResort only affects the
     * back-stack entry name in the FragmentManager path.
     */
    public synchronized void launchFragment(String tabTitle, int messageId, HashMap<String, String> extraData, boolean bResort) {
        int mode = getTabIndex(tabTitle);
        // In ViewPager mode an unknown title does nothing. Otherwise the mode and extras are
        // stored as the fragment's saved state before the page is shown without animation;
        // createFragment is used only when the adapter has not yet produced that page.
        if (this.useViewPager && this.viewPager != null && this.pagerAdapter != null) {
            if (mode >= 0) {
                Bundle fragmentBundle = new Bundle();
                BundleUtils.putInt(fragmentBundle, "mode_id", mode);
                if (extraData != null) {
                    for (Map.Entry<String, String> e : extraData.entrySet()) {
                        BundleUtils.putString(fragmentBundle, e.getKey(), e.getValue());
                    }
                }
                BaseFragment f = (BaseFragment) this.pagerAdapter.getExistingFragment(mode);
                if (f == null) {
                    f = (BaseFragment) this.pagerAdapter.createFragment(mode);
                }
                if (f != null) {
                    f.setSavedState(fragmentBundle);
                }
                this.viewPager.setCurrentItem(mode, false);
            }
        } else {
            try {
                ensureFragmentManager();
                if (this.fragmentManager == null) {
                    AppLogger.logWarning("BNRC", "launchFragment no fragmentManager!");
                    return;
                }
                // The fragment now in the container is detached, not removed, so it can be
                // attached again later when its tab is reopened by tag.
                Fragment placeholder = this.fragmentManager.findFragmentById(this.containerId);
                boolean bFragmentCreated = (placeholder == null || !(placeholder instanceof Fragment)) ? false : true;
                Fragment fragment = this.fragmentManager.findFragmentByTag(tabTitle);
                boolean bAlreadyCreated = fragment != null;
                if (!bAlreadyCreated) {
                    // A null tabTitle makes this string switch throw NullPointerException, which
                    // the catch below logs. An unrecognised title leaves fragment null, and no
                    // transaction is made.
                    switch (tabTitle) {
                        case "Все":
                        case "Важные":
                            fragment = new NotificationsTabFragment();
                            break;
                        case "Нужен ответ":
                            fragment = new NotificationsTabFragment();
                            break;
                    }
                }
                if (fragment != null) {
                    if (fragment instanceof BaseFragment) {
                        ((BaseFragment) fragment).setTextListener(new BaseFragment.TextListener() {
                            public void accept(String tabTitle) {
                                NotificationsRepresentationController.this.invalidateTab(tabTitle);
                            }
                        });
                        ((BaseFragment) fragment).setCloseListener(new BaseFragment.Action() {
                            public void run() {
                            }
                        });
                    }
                    ((NotificationsTabFragment) fragment).setSwipeCallback(new SwipeScrollView.SwipeActionListener() {
                        public void onSwipeUp() {
                        }

                        public void onSwipeLeft() {
                            NotificationsRepresentationController.this.onSwipeScroll(1);
                        }

                        public void onSwipeRight() {
                            NotificationsRepresentationController.this.onSwipeScroll(-1);
                        }

                        public void onSwipeDown() {
                        }
                    });
                }
                if (fragment != null) {
                    Bundle modeBundle = new Bundle();
                    BundleUtils.putInt(modeBundle, "mode_id", mode);
                    if (extraData != null) {
                        for (Map.Entry<String, String> e2 : extraData.entrySet()) {
                            BundleUtils.putString(modeBundle, e2.getKey(), e2.getValue());
                        }
                    }
                    // setArguments is also applied to a fragment found by tag; the framework
                    // rejects new arguments for an already added fragment whose state was saved,
                    // and the catch block then logs that exception.
                    fragment.setArguments(modeBundle);
                }
                if (fragment != null) {
                    FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
                    if (bFragmentCreated) {
                        fragmentTransaction.detach(placeholder);
                    }
                    if (!bAlreadyCreated) {
                        fragmentTransaction.add(this.containerId, (fragment), tabTitle);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    } else {
                        fragmentTransaction.attach(fragment);
                    }
                    // Each launch adds a back-stack entry, and executePendingTransactions runs the
                    // transaction immediately so getCurrentFragment sees the new fragment right
                    // away.
                    fragmentTransaction.addToBackStack(BaseActivity.getBackStackName(tabTitle, bResort));
                    fragmentTransaction.commit();
                    this.fragmentManager.executePendingTransactions();
                }
            } catch (Exception e) {
                AppLogger.logException(e);
                AppLogger.logWarning("BNA", "launchFragment exception " + e.getMessage());
            }
        }
    }

    /**
     * Maps the current fragment's mode and swipe direction to a neighbour tab, stopping at both
     * ends: from mode 1, -1 goes to tab 0 and +1 goes to tab 2. Mode 0 ignores -1 and mode 2
     * ignores +1. Any other mode or no current fragment does nothing.
     */
    public void onSwipeScroll(int direction) {
        final NotificationsTabFragment currentFragment = (NotificationsTabFragment) getCurrentFragment();
        if (currentFragment != null) {
            String tabName = null;
            switch (currentFragment.getMode()) {
                case 0:
                    if (direction < 0) {
                        return;
                    }
                    tabName = getTabNameByIndex(1);
                    break;
                case 1:
                    if (direction < 0) {
                        tabName = getTabNameByIndex(0);
                    } else {
                        tabName = getTabNameByIndex(2);
                    }
                    break;
                case 2:
                    if (direction >= 0) {
                        return;
                    }
                    tabName = getTabNameByIndex(1);
                    break;
            }
            if (tabName != null) {
                final String fTabName = tabName;
                // The launch is posted to the UI thread because swipe callbacks may arrive off it
                // and fragment transactions and view changes must run there.
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        NotificationsRepresentationController.this.launchFragment(fTabName, -1, null, false);
                    }
                });
            }
        }
    }

    /**
     * Entry point for TabStrip clicks and user TabHost changes; it resets indexToScroll and opens
     * the tab without the bResort flag.
     */
    public void onTabSelected(String tabId) {
        this.indexToScroll = -1;
        launchFragment(tabId, -1, null, false);
        AppLogger.logInfo("BNA", String.format("notifications for tabId=\"%s\" indexToScroll=%d", tabId, Integer.valueOf(this.indexToScroll)));
    }

    /**
     * With refreshCounts true, the passed counts are replaced by fresh UcbMessages queries on the
     * calling thread. Only tabs whose count changed are redrawn, and the widths are recalculated
     * once at the end if any changed, rather than once per tab.
     */
    public void updateCounts(int firstCount_, int secondCount_, int thirdCount_, boolean refreshCounts) {
        if (refreshCounts) {
            firstCount_ = UcbMessages.countNotDeleted();
            secondCount_ = UcbMessages.countHighPriority();
            thirdCount_ = UcbMessages.countMidPriority();
        }
        boolean refresh = false;
        if (this.firstCount != firstCount_) {
            this.firstCount = firstCount_;
            updateTabCounter(0, firstCount_, false);
            refresh = true;
        }
        if (this.secondCount != secondCount_) {
            this.secondCount = secondCount_;
            updateTabCounter(1, secondCount_, false);
            refresh = true;
        }
        if (this.thirdCount != thirdCount_) {
            this.thirdCount = thirdCount_;
            updateTabCounter(2, thirdCount_, false);
            refresh = true;
        }
        if (refresh) {
            invalidateTabsWidth();
        }
    }

    /**
     * Message code 200 applies the counts carried by a TabCounts object. Codes 78, 79 and 80 queue
     * the counts refresher after a delay of 200, so a burst of such messages ends in refreshed
     * badges. Every path returns false.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 200:
                if (msg.obj != null && (msg.obj instanceof TabCounts)) {
                    TabCounts counts = (TabCounts) msg.obj;
                    updateCounts(counts.firstCount, counts.secondCount, counts.thirdCount, false);
                }
                break;
            case 78:
            case 79:
            case 80:
                WakeLockJobQueue.addDelayedJob(getCountsRefresher(), 200);
                break;
        }
        return false;
    }

    /**
     * Returns true only when a page was popped and shown, so the caller can let normal back
     * handling run otherwise. The bottom history entry is never popped because the size must
     * exceed 1. Any exception is swallowed and reported as not handled.
     */
    public boolean handleBackPress() {
        try {
            if (this.useViewPager) {
                if (this.pageHistory != null && this.pageHistory.size() > 1) {
                    if (this.viewPager == null) {
                        return false;
                    }
                    // Clearing the flag before setCurrentItem stops onPageSelected from pushing
                    // the page being left, so going back shrinks the history instead of growing
                    // it.
                    this.pageChangeHandled = false;
                    Integer idx_ = pageHistory.pop();
                    if (idx_ == null) {
                        this.pageChangeHandled = true;
                        return false;
                    }
                    int idx = idx_;
                    viewPager.setCurrentItem(idx, true);
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Reads the tab name stored under the key saveState also uses. A missing or unknown value
     * opens the first tab, and the counts refresher is queued with no delay.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            String tabTitle = BundleUtils.getString(intent, "talvovan_notification_type", "");
            int tabIndex = getTabIndex(tabTitle);
            launchFragment(tabIndex < 0 ? "Все" : tabTitle, -1, null, false);
            WakeLockJobQueue.addJob(getCountsRefresher());
        }
    }

    /**
     * Runs on every page selection, so the newly shown page reloads its content through
     * onSessionReady even when its fragment was kept alive offscreen.
     */
    public void refreshCurrentFragment() {
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null && currentFragment instanceof NotificationsTabFragment) {
            ((NotificationsTabFragment) currentFragment).onSessionReady();
        }
    }

    public void notifyStateCallback() {
        if (this.stateCallback != null) {
            this.stateCallback.onItemAction(null, 4);
        }
    }

    /**
     * Stores the visible tab by name and the page history as a string, matching the keys read by
     * onNewIntent and the history string passed to the constructor. ViewPager mode reads viewPager
     * directly, so it must be bound by then. A negative mode falls back to tab 0.
     */
    public void saveState(Bundle outState) {
        int mode;
        if (this.useViewPager) {
            mode = this.viewPager.getCurrentItem();
        } else {
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment != null && currentFragment instanceof NotificationsTabFragment) {
                mode = ((NotificationsTabFragment) currentFragment).getMode();
            } else {
                mode = 0;
            }
        }
        if (mode < 0) {
            mode = 0;
        }
        BundleUtils.putString(outState, "talvovan_notification_type", StringUtils.valueOrDefault(getTabNameByIndex(mode), ""));
        BundleUtils.putString(outState, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", StringUtils.stackToString(this.pageHistory));
    }
}
