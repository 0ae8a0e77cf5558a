/*
 * Shows one catalog element in a tabbed screen. onCreate reads a start bundle, loads the element
 * from its category's catalog, and builds per-tab start states plus a flat string map of start
 * parameters. It hands both to an ElementTabs controller, together with views and callbacks into
 * this activity. After that, most activity hooks (menu options, back handling, messages, touch,
 * configuration and activity results) are passed to that controller or to the fragment it reports
 * as active, and instanceof checks decide which kind of fragment is showing. The category id,
 * element id, loaded element and controller are the state every method shares; the ids start at -1
 * and the controller stays null until initFromBundle succeeds, so most methods check for null and
 * log a contract note instead.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.app_288000059642.adapters.NumberedTabFragmentStateAdapter;
import ru.talvovan.app_288000059642.appinfo.ForumCache;
import ru.talvovan.app_288000059642.appinfo.ReadingModeCache;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.ElementRegistry;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.ElementTabs;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.OptionItem;
import ru.talvovan.app_288000059642.utils.PublicFileStorage;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.VerticalViewPager;
import ru.talvovan.app_288000059642.utils.WebDavUtils;

public class OneElementActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Built once in initFromBundle and null until then, or for good when the start bundle yields
     * no loadable element. That is why nearly every method below checks it and calls
     * logNullContract when it is missing.
     */
    public ElementTabs           elementRepresentationController;
    /**
     * Category and element ids are -1 until parsed from the bundle; isValidElement needs both to
     * be zero or more, so -1 marks an absent or unparsed value.
     */
    private int                 elementId = -1;
    private int                 categoryId = -1;

    /**
     * Null until the controller first asks for a fragment manager through the provider built in
     * initFromBundle.
     */
    FragmentManager             fragmentManager = null;

    /**
     * Built as one_element=<category>:<element>; for example, category 1 and element 42 give
     * one_element=1:42. It is passed to ElementTabs as the element tag.
     */
    private String              elementTag = "";

    /**
     * Set by loadElement. It stays null when the ids are invalid or the catalog returns nothing,
     * and that null makes initFromBundle close the activity.
     */
    private Element             element = null;

    /**
     * Becomes true only at the end of a successful initFromBundle, so later calls return at once
     * and the controller is never built twice.
     */
    private boolean initialized = false;

    /**
     * Clears the element before the lookup so an invalid id pair leaves null rather than an
     * earlier element. The lookup takes the registry for categoryId and loads elementId from it.
     */
    private void loadElement() {
        element = null;
        if (isValidElement()) {
            ElementRegistry catalog = Catalog.getCatalog(categoryId);
            element = catalog.load(elementId);
        }
    }

    /**
     * These three readers share one rule: a null bundle gives the same default that is otherwise
     * passed to BundleUtils, namely false, -1 or an empty string. The -1 default later decides
     * which forum start values are forwarded.
     */
    private boolean readBooleanParam(Bundle bundle, String key) {
        if (bundle != null) {
            return BundleUtils.getBoolean(bundle, key, false);
        }
        return false;
    }

    private int readIntParam(Bundle bundle, String key) {
        if (bundle != null) {
            return BundleUtils.getInt(bundle, key, -1);
        }
        return -1;
    }

    private String readStringParam(Bundle bundle, String key) {
        if (bundle != null) {
            return BundleUtils.getString(bundle, key, "");
        }
        return "";
    }

    /**
     * Runs from onCreate. It parses the element key and loads the element. For non-foreign
     * categories it builds four tab states keyed 0 to 3 (messages, public files, marks, info), the
     * ordered and available tab lists, and startParams, the string map the first fragment
     * receives. It then builds ElementTabs, launches the start fragment and fills the action bar.
     * With no bundle or no element it logs and finishes the activity.
     */
    private void initFromBundle(Bundle bundle) {
        if (initialized) {
            return;
        }
        boolean firstLaunch = true;
        elementId = -1;
        categoryId = -1;
        HashMap<String, String> startParams = new HashMap<>();
        String oneElementStartFragment = null;
        boolean currentElementHasEnabledFeed = false;
        boolean isPublicFilesAvailable = false;
        // These stay null, and cachedTabsString stays empty, for a null bundle or the foreign
        // category; ElementTabs then receives nulls for them.
        HashMap<Integer, NumberedTabFragmentStateAdapter.TabState> tabsStates = null;
        ArrayList<String> orderedTabsList = null;
        ArrayList<String> availableTabsList = null;
        String cachedTabsString = "";
        if (bundle != null) {
            // The key defaults to true. saveInstanceState writes false under it, so a bundle
            // produced there launches the first fragment with firstLaunch false.
            firstLaunch = BundleUtils.getBoolean(bundle, "one_element_first_launch", true);
            // x of the parsed pair is taken as the category and y as the element. The pair is
            // written back with Element.formatKey for startParams and for each tab state.
            SessionManager.IntPair elp = Element.parseElementString(BundleUtils.getString(bundle, "bundle_param_element", ""));
            categoryId = elp.x;
            elementId = elp.y;
            oneElementStartFragment = BundleUtils.getString(bundle, "one_element_start_fragment", "");
            if (isValidElement())
                loadElement();
            // category 2 is the foreign catalog
            boolean is_foreign = (categoryId == 2);
            currentElementHasEnabledFeed = element != null && element.isFeedEnabled();
            // The public files tab is offered only when public file storage is on and BaseActivity
            // accepts this element and category pair.
            isPublicFilesAvailable = PublicFileStorage.isEnabled() && BaseActivity.supportsPublicFiles(elementId, categoryId);

            BundleUtils.copyExtra(bundle, startParams, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE");
            startParams.put("bundle_param_element", Element.formatKey(categoryId, elementId));

            // здесь передаётся ссылка на элемент, для которого нужно установить папку открытия WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE
            SessionManager.IntPair otherUserNPF_User_Element = Element.parseElementString(BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
            // The other-user element key is forwarded only when parsing gave a pair whose two
            // parts are both positive; a null result or a zero part leaves the key out of
            // startParams.
            if (otherUserNPF_User_Element != null && otherUserNPF_User_Element.x > 0 && otherUserNPF_User_Element.y > 0) {
                final String otherUserNFP_User_Element_key = Element.formatKey(otherUserNPF_User_Element.x, otherUserNPF_User_Element.y);
                startParams.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", otherUserNFP_User_Element_key);
            }
            final String newElKeyStr = Element.formatKey(categoryId, elementId);

            // Foreign elements get no tab states here; getTabIndexByTitle keeps separate positions
            // for them.
            if (!is_foreign) {
                tabsStates = new HashMap<>();
                orderedTabsList = new ArrayList<>();
                availableTabsList = new ArrayList<>();

                // Each forum start value uses -1 as its default, which the pair checks below treat
                // as not set.
                int startMarkSerId_forum = readIntParam(bundle, "forum_msg_ser_id");
                int startMarkNumId_forum = readIntParam(bundle, "forum_msg_num_id");
                int startMarkRootSerId_forum = readIntParam(bundle, "forum_msg_root_ser_id");
                int startMarkRootNumId_forum = readIntParam(bundle, "forum_msg_root_num_id");
                String initialOtherUserOEAForumSearchString = readStringParam(bundle, "forums_start_search_string");
                // This state is stored at key 0. Its selected flag comes from
                // scroll_to_msg_from_corresponding_mark and is also forwarded as a string.
                NumberedTabFragmentStateAdapter.TabState messagesTabState = new NumberedTabFragmentStateAdapter.TabState(false, newElKeyStr, oneElementStartFragment, "", "", -1, startMarkSerId_forum, startMarkNumId_forum, startMarkRootSerId_forum, startMarkRootNumId_forum, initialOtherUserOEAForumSearchString);
                messagesTabState.tabName = "feed_tab";
                messagesTabState.selected = readBooleanParam(bundle, "scroll_to_msg_from_corresponding_mark");

                // Forum start ids are forwarded in pairs, and only when both members of a pair are
                // zero or more. For example, numberCount 12 with countLimit -1 forwards neither
                // forum_msg_ser_id nor forum_msg_num_id.
                if (messagesTabState.numberCount >= 0 && messagesTabState.countLimit >= 0) {
                    startParams.put("forum_msg_ser_id", String.valueOf(messagesTabState.numberCount));
                    startParams.put("forum_msg_num_id", String.valueOf(messagesTabState.countLimit));
                }
                if (messagesTabState.firstIndex >= 0 && messagesTabState.lastIndex >= 0) {
                    startParams.put("forum_msg_root_ser_id", String.valueOf(messagesTabState.firstIndex));
                    startParams.put("forum_msg_root_num_id", String.valueOf(messagesTabState.lastIndex));
                }
                if (messagesTabState.label != null) {
                    startParams.put("forums_start_search_string", String.valueOf(messagesTabState.label));
                }
                // startParams holds only strings, so booleans travel as "true" or "false" and ints
                // as decimal text, for example -1 as "-1".
                startParams.put("from_default", String.valueOf(BundleUtils.getBoolean(bundle, "from_default", false)));
                startParams.put("scroll_to_msg_from_corresponding_mark", String.valueOf(messagesTabState.selected));

                tabsStates.put(0, messagesTabState);
                // messages_tab always leads the ordered list. feed_tab follows only when the
                // loaded element has its feed enabled, and only feed_tab is added to the available
                // list here.
                orderedTabsList.add("messages_tab");

                if (currentElementHasEnabledFeed) {
                    orderedTabsList.add("feed_tab");
                    availableTabsList.add("feed_tab");
                }

                // Marks tab state: the reminder to open, a search string and a folder id, read
                // with the same empty-string and -1 defaults.
                String initialOtherUserOEAGrabItem = readStringParam(bundle, "marks_try_open_reminder");
                String initialOtherUserOEAMarksSearchString = readStringParam(bundle, "marks_search_string");
                int initialOtherUserOEAMarksCatId = readIntParam(bundle, "marks_folder_id");
                NumberedTabFragmentStateAdapter.TabState marksTabState = new NumberedTabFragmentStateAdapter.TabState(false, newElKeyStr, oneElementStartFragment, initialOtherUserOEAGrabItem, initialOtherUserOEAMarksSearchString, initialOtherUserOEAMarksCatId, -1, -1, -1, -1, "");
                // The three start mark ids are kept in the marks state's tabWidth, tabHeight and
                // tabGravity fields and copied back to startParams under their bundle keys below.
                marksTabState.tabWidth = readIntParam(bundle, "start_mark_increment_id");
                marksTabState.tabHeight = readIntParam(bundle, "start_mark_ser_id");
                marksTabState.tabGravity = readIntParam(bundle, "start_mark_num_id");

                // Unlike the forum ids, the marks values are always put, so an absent folder id
                // arrives as "-1" and an absent reminder as an empty string.
                startParams.put("marks_try_open_reminder", marksTabState.titleText);
                startParams.put("marks_search_string", marksTabState.subtitleKey);
                startParams.put("marks_folder_id", String.valueOf(marksTabState.tabId));
                startParams.put("start_mark_increment_id", String.valueOf(marksTabState.tabWidth));
                startParams.put("start_mark_ser_id", String.valueOf(marksTabState.tabHeight));
                startParams.put("start_mark_num_id", String.valueOf(marksTabState.tabGravity));

                // Public files state: extraCount is set to 1, and the three WebDAV URLs are read
                // with a null default.
                NumberedTabFragmentStateAdapter.TabState publicFileTabState = new NumberedTabFragmentStateAdapter.TabState(false, newElKeyStr, "", "", "", -1, -1, -1, -1, -1, "");
                publicFileTabState.extraCount = 1;
                publicFileTabState.iconUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
                publicFileTabState.subtitleText = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
                publicFileTabState.badgeText = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);

                // These URLs may be null; HashMap accepts null values, so the keys are still
                // present, mapped to null.
                startParams.put("WEBDAV_USER_PUBLIC_FILES_START_URL", publicFileTabState.iconUrl);
                startParams.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", publicFileTabState.subtitleText);
                startParams.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", publicFileTabState.badgeText);

                NumberedTabFragmentStateAdapter.TabState infoTabState = new NumberedTabFragmentStateAdapter.TabState(false, newElKeyStr, oneElementStartFragment, "", "", -1, -1, -1, -1, -1, "");

                // Saved pager history, passed to ElementTabs unchanged.
                cachedTabsString = BundleUtils.getString(bundle, "ONE_ELEMENT_PAGER_HISTORY_TAG", "");

                // The public files state is stored at key 1 whether or not the tab is offered;
                // only the two lists depend on isPublicFilesAvailable.
                publicFileTabState.tabName = "public_files_tab";
                tabsStates.put(1, publicFileTabState);
                if (isPublicFilesAvailable) {
                    orderedTabsList.add("public_files_tab");
                    availableTabsList.add("public_files_tab");
                }

                // The marks tab is always in the ordered list but joins the available list only
                // when SessionManager does not report marks as hidden.
                marksTabState.tabName = "marks_tab";
                tabsStates.put(2, marksTabState);
                orderedTabsList.add("marks_tab");
                if (!SessionManager.isMarksHidden()) {
                    availableTabsList.add("marks_tab");
                }

                // The info tab is stored at key 3 and is always in both lists. For example, a
                // non-foreign element with feed on, public files off and marks hidden gives
                // ordered [messages_tab, feed_tab, marks_tab, info_tab] and available [feed_tab,
                // info_tab].
                String INFO_TAG = "info_tab";
                infoTabState.tabName = INFO_TAG;
                tabsStates.put(3, infoTabState);
                orderedTabsList.add(INFO_TAG);
                availableTabsList.add(INFO_TAG);

            }
        }

        // finish() does not leave this method. With invalid ids loadElement never ran, so element
        // stays null and control ends in the null branch at the bottom.
        if (!isValidElement()) {
            AppLogger.logError("OEA", String.format("not valid start el/cat_id el_id=%s cat_id=%d => close activity", String.valueOf(elementId), categoryId));
            finish();
        }
        if (element != null) {
            // Publishes the loaded element to SessionManager before any fragment is launched.
            SessionManager.setCurrentElement(element);
            elementTag = String.format("one_element=%d:%d", categoryId, elementId);
            // These view lookups work only because onCreate has already set
            // activity_one_element_pager as the content view.
            final ViewPager2 mViewPager = findViewById(R.id.activityOneElementPagerViewPager);
            VerticalViewPager.configure(mViewPager);
            final TabLayout mViewPagerTabLayout = findViewById(R.id.activityOneElementPagerTabLayout);
            LinearLayout open_app_layout = findViewById(R.id.activityOneElementPagerOpenAppLayout);
            TextView open_app_caption = findViewById(R.id.activityOneElementPagerOpenAppCaption);

            LinearLayout popupEditTextLayout = findViewById(R.id.oneElementPopupEditTextLayout);
            EditText popupEditText = findViewById(R.id.oneElementPopupEditText);
            LinearLayout popupBottomLayout = findViewById(R.id.oneElementPopupEditTextBottomLayout);

            final Element finalElement = element;
            final String finalElementTag = elementTag;
            // A click on the user name or any of the three user layouts opens the element info
            // fragment, unless that fragment is already active. The back button runs goBack. Other
            // ids and a null view are ignored.
            View.OnClickListener appBarUserNameOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view != null) {
                        switch (view.getId()) {
                            case R.id.AppBarUserName:
                            case R.id.AppBarUserLeftLayout:
                            case R.id.AppBarUserRightLayout:
                            case R.id.AppBarUserClickableLayout:
                                if (OneElementActivity.this.isInfoFragment())
                                    return;
                                elementRepresentationController.launchFragment(StringUtils.getString(OneElementActivity.this, R.string.action_element_info), null, false);
                                break;
                            case R.id.AppBarBackBtn:
                                goBack();
                                break;
                        }
                    }
                }
            };

            // The support fragment manager is fetched on first request and cached in fragmentManager
            // for later calls.
            ElementTabs.FragmentManagerProvider fragmentManagerProvider = new ElementTabs.FragmentManagerProvider() {
                @Override
                public FragmentManager get() {
                    if (fragmentManager == null) {
                        fragmentManager = getSupportFragmentManager();
                    }
                    return fragmentManager;
                }
            };

            // Reads the width from the current screen size on each call, so when
            // onConfigurationChanged asks for updateTabWidths the new width is used.
            ElementTabs.WidthProvider elementIncomingWidthProvider = new ElementTabs.WidthProvider() {
                @Override
                public int getWidth() {
                    return getScreenSize().x;
                }
            };
            // The feature checks are callbacks, not snapshots: each call looks again at the
            // controller's active fragment through the is...Fragment methods of this activity.
            ElementTabs.FeatureCheck elementMessagesIsVisible = new ElementTabs.FeatureCheck() {
                @Override
                public boolean check() {
                    return isMessagesFragment();
                }
            };
            // Tab id 0 is accepted only while the current element has its feed enabled; every
            // other id passes. It reads the field element at call time, not finalElement.
            ElementTabs.TabFilter elementIncomingTabFilter = new ElementTabs.TabFilter() {
                @Override
                public boolean accepts(int tabId) {
                    if (element != null && tabId == 0)
                        return element.isFeedEnabled();

                    return true;
                }
            };

            ElementTabs.FeatureCheck elementMessagesSelectionExists = new ElementTabs.FeatureCheck() {
                @Override
                public boolean check() {
                    return hasCheckedItems();
                }
            };

            ElementTabs.FeatureCheck elementAttachmentsVisible = new ElementTabs.FeatureCheck() {
                @Override
                public boolean check() {
                    return isFilesFragment();
                }
            };

            ElementTabs.FeatureCheck elementMarksVisible = new ElementTabs.FeatureCheck() {
                @Override
                public boolean check() {
                    return isMarksFragment();
                }
            };

            ElementTabs.FeatureCheck elementInfoVisible = new ElementTabs.FeatureCheck() {
                @Override
                public boolean check() {
                    return isInfoFragment();
                }
            };

            // Starting tab position from the start fragment title. For example, the non-foreign
            // info title maps to 3, the same key the info state was stored under; an empty title
            // maps to 0.
            int tabPositionRowId = getTabIndexByTitle(oneElementStartFragment);

            elementRepresentationController = new ElementTabs(
                    this,
                    null,
                    finalElement,
                    finalElementTag,
                    R.id.oneElementFragmentContent,
                    null,
                    null,
                    open_app_layout,
                    open_app_caption,
                    appBarUserNameOnClickListener,
                    fragmentManagerProvider,
                    elementIncomingWidthProvider,
                    elementMessagesIsVisible,
                    elementIncomingTabFilter,
                    elementMessagesSelectionExists,
                    elementAttachmentsVisible,
                    elementMarksVisible,
                    elementInfoVisible,
                    this,
                    mViewPager,
                    mViewPagerTabLayout,
                    tabPositionRowId,
                    tabsStates,
                    orderedTabsList,
                    availableTabsList,
                    cachedTabsString,
                    isPublicFilesAvailable,
                    currentElementHasEnabledFeed,
                    popupEditTextLayout,
                    popupEditText,
                    popupBottomLayout);
            // The pager is set up and refreshed before the first fragment is launched. startParams
            // go only with this first launch.
            elementRepresentationController.setupPager(null, -1);
            elementRepresentationController.refreshUI();
            // A missing or empty start fragment name falls back to the element info title.
            if (oneElementStartFragment != null && oneElementStartFragment.length() > 0) {
                elementRepresentationController.launchFragment(oneElementStartFragment, startParams, firstLaunch);
            } else {
                elementRepresentationController.launchFragment(StringUtils.getString(this, R.string.action_element_info), startParams, firstLaunch);
            }
            // The action bar is filled only now, because invalidateActionBar wires header clicks
            // to the controller and gives it the header views. initialized is set last, so it
            // stays false on every path that finishes the activity.
            invalidateActionBar();
            initialized = true;
            return;
        }
        // Reached for a null bundle, invalid ids, or a catalog that returned no element; the whole
        // bundle is dumped to the log before closing.
        AppLogger.logError("OEA", "!!!element==null!!! bundle=" + BundleUtils.dump(bundle));
        finish();
    }

    @Override
    public String getCurrentObjectLink() {
        if (elementRepresentationController != null) {
            return elementRepresentationController.getObjectUrl();
        }
        SessionManager.logNullContract("elementRepresentationController", "element.getCurrentObjectLink");
        return "";
    }

    @Override
    public int getGlobalSearchType() {
        if (elementRepresentationController != null) {
            boolean isMarks = isMarksFragment();
            if (isMarks)
                return 3;
        } else {
            SessionManager.logNullContract("elementRepresentationController", "element.getGlobalSearchType");
        }
        return super.getGlobalSearchType();
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * True only when the active fragment is a ForumFragment and ForumCache counts at least one
     * checked item for that fragment's element. ElementTabs asks this through
     * elementMessagesSelectionExists.
     */
    public boolean hasCheckedItems() {
        if (elementRepresentationController != null) {
            Fragment fragment = elementRepresentationController.getActiveFragment();
            if (fragment != null && fragment instanceof ForumFragment) {
                Element element = ((ForumFragment) fragment).getElement();
                if (element != null) {
                    int count = ForumCache.getCheckedCount(element, true);
                    return count > 0 ? true : false;
                }
            }
        }
        return false;
    }

    /**
     * Like the other is...Fragment tests below, this answers false before the controller exists or
     * while it has no active fragment; otherwise it checks the active fragment's class.
     */
    public boolean isMessagesFragment() {
        if (elementRepresentationController != null) {
            Fragment fragment = elementRepresentationController.getActiveFragment();
            if (fragment != null) {
                return fragment instanceof ForumFragment;
            }
        }
        return false;
    }

    public boolean isInfoFragment() {
        if (elementRepresentationController != null) {
            Fragment fragment = elementRepresentationController.getActiveFragment();
            if (fragment != null) {
                return fragment instanceof OneElementInfoFragment;
            }
        }
        return false;
    }

    public boolean isMarksFragment() {
        if (elementRepresentationController != null) {
            Fragment fragment = elementRepresentationController.getActiveFragment();
            if (fragment != null) {
                return fragment instanceof OneElementMarksFragment;
            }
        }
        return false;
    }

    @Override
    public String getCaptionForElement(SessionManager.IntPair elKey) {
        if (elementRepresentationController != null) {
            Fragment fragment = elementRepresentationController.getActiveFragment();
            if (fragment != null && fragment instanceof ForumFragment) {
                return ((ForumFragment) fragment).getCaptionForElement(elKey);
            }
        }
        return null;
    }

    /**
     * Tests for OneElementMessagesFragment. Option 10027, canLeaveFilesTab and the files submenu
     * tick all depend on this test.
     */
    public boolean isFilesFragment() {
        if (elementRepresentationController != null) {
            Fragment fragment = elementRepresentationController.getActiveFragment();
            if (fragment != null) {
                return fragment instanceof OneElementMessagesFragment;
            }
        }
        return false;
    }

    /**
     * Tests for OtherUserPublicFilesFragment. Option 10029 and activity results with request code
     * 118 depend on it.
     */
    public boolean isAttachmentFragment() {
        if (elementRepresentationController != null) {
            Fragment fragment = elementRepresentationController.getActiveFragment();
            if (fragment != null) {
                return fragment instanceof OtherUserPublicFilesFragment;
            }
        }
        return false;
    }

    /**
     * Both ids must be zero or more; the -1 defaults therefore fail this check.
     */
    public boolean isValidElement() {
        return categoryId >= 0 && elementId >= 0;
    }

    /**
     * Returns the active fragment only when it is a OneElementMarksFragment, and null otherwise.
     */
    public OneElementMarksFragment getMarksFragment() {
        if (elementRepresentationController != null) {
            Fragment fragment = elementRepresentationController.getActiveFragment();
            if (fragment != null && fragment instanceof OneElementMarksFragment) {
                return (OneElementMarksFragment) fragment;
            }
        }
        return null;
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        if (!isActionBarLocked()) {
            if (actionBarTitle != null && actionBarCustomLayout != null && actionBarContainer != null) {
                actionBarTitle.setVisibility(View.GONE);
                // Removing the old views first means repeated calls replace the header instead of
                // stacking copies.
                actionBarCustomLayout.removeAllViews();
                LayoutInflater inflater = BaseActivity.getInflater(OneElementActivity.this);
                View customTitleView = inflater.inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout appBarUserClickableLayout = customTitleView.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout leftLayout = customTitleView.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout rightLayout = customTitleView.findViewById(R.id.AppBarUserRightLayout);
                ImageButton backBtn = customTitleView.findViewById(R.id.AppBarBackBtn);
                // The back button, draft image and typing animation are hidden here, and the left
                // and right layouts below. Photo, status and alarm views are left as inflated for
                // the controller to manage.
                backBtn.setVisibility(View.GONE);
                ImageView userPhoto = customTitleView.findViewById(R.id.AppBarUserPhoto);
                ImageView userStatus = customTitleView.findViewById(R.id.AppBarUserStatus);
                ImageView userDraftImg = customTitleView.findViewById(R.id.AppBarUserDraftImg);
                ImageView userAlarmAnimation = customTitleView.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView userTypingAnimation = customTitleView.findViewById(R.id.AppBarUserTypingAnimation);
                userDraftImg.setVisibility(View.GONE);
                userTypingAnimation.setVisibility(View.GONE);
                TextView userNameTextView = customTitleView.findViewById(R.id.AppBarUserName);
                TextStyleUtils.applyFont(userNameTextView, OneElementActivity.this);
                TextStyleUtils.setTextSize(userNameTextView, FontSettingsController.getContactsUserNameSize());
                userNameTextView.setTypeface(userNameTextView.getTypeface(), Typeface.BOLD);
                // Header clicks go to the controller, which is therefore a View.OnClickListener.
                // If the controller were null, the listener would simply be cleared.
                userNameTextView.setOnClickListener(elementRepresentationController);
                TextView userExStatusTextView = customTitleView.findViewById(R.id.AppBarUserExStatus);
                TextStyleUtils.applyFont(userExStatusTextView, OneElementActivity.this);
                TextStyleUtils.setTextSize(userExStatusTextView, FontSettingsController.getContactsOrgNameSize());

                // Both container paddings are 5 dp converted to pixels by dpToPx; the custom
                // layout gets the same value on its left side only.
                int def_margin = TextStyleUtils.dpToPx(5.0F, OneElementActivity.this);
                int margin_right = TextStyleUtils.dpToPx(5.0F, OneElementActivity.this);
                actionBarContainer.setPadding(def_margin, 0, margin_right, 0);
                if (appBarUserClickableLayout != null) {
                    appBarUserClickableLayout.setOnClickListener(elementRepresentationController);

                }
                if (leftLayout != null) {
                    leftLayout.setOnClickListener(elementRepresentationController);
                    leftLayout.setVisibility(View.GONE);
                }
                if (rightLayout != null) {
                    rightLayout.setOnClickListener(elementRepresentationController);
                    rightLayout.setVisibility(View.GONE);
                }
                actionBarCustomLayout.addView(customTitleView);
                actionBarCustomLayout.setVisibility(View.VISIBLE);
                actionBarCustomLayout.setGravity(Gravity.CENTER_VERTICAL);
                actionBarCustomLayout.setPadding(def_margin, 0, 0, 0);
                if (elementRepresentationController != null) {
                    // The header views are handed over before setReady(true), so the refresh that
                    // follows can already draw into them.
                    elementRepresentationController.setHeaderViews(null, userPhoto, userStatus, userDraftImg, userAlarmAnimation, userTypingAnimation, appBarUserClickableLayout, leftLayout, rightLayout, userNameTextView, userExStatusTextView);
                    elementRepresentationController.setReady(true);
                    elementRepresentationController.refreshUI();
                } else {
                    SessionManager.logNullContract("elementRepresentationController", "element.invalidateActionBarForActivity - init");
                }
            }
            // Runs only when the bar is not locked, whether or not the header was rebuilt.
            setCustomActionBarShown(true);
        }
        // Runs on every call, even when the bar is locked. On the unlocked path with views
        // present, the controller is therefore refreshed twice.
        if (elementRepresentationController != null) {
            elementRepresentationController.refreshUI();
        } else {
            SessionManager.logNullContract("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
        }
        if (actionBarCustomLayout != null) {
            actionBarCustomLayout.requestLayout();
            actionBarCustomLayout.invalidate();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long t1 = SessionManager.profileTime("OEA.create>", 0L);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_element_pager);
        Bundle bundle = getStartBundle(savedInstanceState);
        initFromBundle(bundle);
        SessionManager.profileTime("OEA.create<", t1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            HashMap<String, String> updatedParams = new HashMap<>();
            SessionManager.IntPair elp = Element.parseElementString(BundleUtils.getString(intent, "bundle_param_element", ""));
            int newCatId = elp.x;
            int newElId = elp.y;
            String oneElementStartFragment = BundleUtils.getString(intent, "one_element_start_fragment", "");

            // The reminder key is always put, even when empty; the search string only when it is
            // non-empty.
            String marks_try_open_reminder = BundleUtils.getString(intent, "marks_try_open_reminder", "");
            updatedParams.put("marks_try_open_reminder", marks_try_open_reminder);
            String search_string = BundleUtils.getString(intent, "marks_search_string", "");
            if (search_string.length() > 0) {
                updatedParams.put("marks_search_string", search_string);
            }
            BundleUtils.copyExtra(intent, updatedParams, "bundle_param_element");
            BundleUtils.copyExtra(intent, updatedParams, "marks_folder_id");

            BundleUtils.copyExtra(intent, updatedParams, "forum_msg_ser_id");
            BundleUtils.copyExtra(intent, updatedParams, "forum_msg_num_id");
            BundleUtils.copyExtra(intent, updatedParams, "forum_msg_root_ser_id");
            BundleUtils.copyExtra(intent, updatedParams, "forum_msg_root_num_id");
            BundleUtils.copyExtra(intent, updatedParams, "forums_start_search_string");

            // Without a controller, for example when initFromBundle closed the activity, the
            // intent is only logged.
            if (elementRepresentationController != null) {
                if (oneElementStartFragment != null && oneElementStartFragment.length() > 0) {
                    elementRepresentationController.launchFragment(oneElementStartFragment, updatedParams, true);
                } else {
                    elementRepresentationController.launchFragment(StringUtils.getString(this, R.string.action_element_info), updatedParams, true);
                }
            } else {
                SessionManager.logNullContract("elementRepresentationController", "element.onNewIntent");
            }
        }
    }

    /**
     * Maps a fragment title to a tab position. Null, empty or unmatched titles give 0. Titles are
     * compared with localized strings, so the same title can map differently in the foreign
     * category.
     */
    public int getTabIndexByTitle(String title) {
        if (title != null && title.length() != 0) {

            // category 2 is the foreign catalog
            boolean is_foreign = (categoryId == 2);
            // Foreign positions: messages and reminders both map to 0, forum to 1, marks to 3 and
            // info to 4. No title maps to 2.
            if (is_foreign) {
                if (title.equals(StringUtils.getString(this, R.string.action_messages_with_user))) {
                    return 0;
                } else if (title.equals(StringUtils.getString(this, R.string.action_forum_with_user))) {
                    return 1;
                } else if (title.equals(StringUtils.getString(this, R.string.action_marks_with_user))) {
                    return 3;
                } else if (title.equals(StringUtils.getString(this, R.string.action_other_user_info))) {
                    return 4;
                } else if (title.equals(StringUtils.getString(this, R.string.action_reminders_with_user))) {
                    return 0;
                }
            } else {
                // Non-foreign positions: forums and messages both map to 0, marks to 2 and info to
                // 3. These match the keys of the tab states built in initFromBundle.
                if (title.equals(StringUtils.getString(this, R.string.action_element_forums))) {
                    return 0;
                } else if (title.equals(StringUtils.getString(this, R.string.action_element_marks))) {
                    return 2;
                } else if (title.equals(StringUtils.getString(this, R.string.action_element_info))) {
                    return 3;
                } else if (title.equals(StringUtils.getString(this, R.string.action_element_messages))) {
                    return 0;
                }
            }
        }
        return 0;
    }

    @Override
    public boolean canLeaveElement(int elId, int catId) {
        if (!isMessagesFragment()) {
            return true;
        } else {
            return !(elId == elementId && catId == categoryId);
        }
    }

    @Override
    public boolean canLeaveInfoElement(int elId, int catId) {
        if (!isInfoFragment()) {
            return true;
        } else {
            boolean res = !(elId == elementId && catId == categoryId);
            return res;
        }
    }

    @Override
    public boolean canLeaveFilesTab(int elId) {
        if (!isFilesFragment()) {
            return true;
        } else {
            return !(elementId == elId && categoryId == 2);
        }
    }

    @Override
    public int getOptionCount() {
        int count = super.getOptionCount();
        if (isMessagesFragment()) {
            if (element != null) {
                HashMap<Element, Integer> forumNewMsgsMap = ForumCache.newMessagesCount;
                if (forumNewMsgsMap != null) {
                    Integer newCount = forumNewMsgsMap.get(element);
                    newCount = NetworkCodes.valueOrDefault(newCount, 0);
                    if (newCount > 0) count--;
                    if (count < 0) count = 0;
                }
            }
        }
        return count;
    }

    @Override
    public String getOptionCaption(int optionId) {
        if (elementRepresentationController != null) {
            String msg = elementRepresentationController.getActionTitle(optionId);
            if (msg != null)
                return msg;
        } else {
            SessionManager.logNullContract("elementRepresentationController", "element.getOptionCaptionById");
        }

        return super.getOptionCaption(optionId);
    }

    @Override
    public void collectOptions(ArrayList<Integer> out_options) {
        if (out_options == null)
            return;
        out_options.add(10033);
        out_options.add(10023);
        out_options.add(10024);
        out_options.add(10025);
        out_options.add(10026);
    }

    /**
     * True when both ids match the ones this activity was started with.
     */
    public boolean isSameElement(int catId, int elId) {
        return categoryId == catId && elementId == elId;
    }

    @Override
    public boolean isMarkOptionAvailable(int elId, int catId, int OptionIdToCheck) {
        if (elId == elementId && catId == categoryId) {
            // переход между вкладками для одного элемента
            OneElementMarksFragment frg = getMarksFragment();
            if (frg == null)
                return true;

            int visibleOID = frg.getFolderId();
            return visibleOID != OptionIdToCheck;
        } else {
            return true;
        }
    }

    public boolean isSameElementId(int cat_id, int el_id) {
        return categoryId == cat_id && elementId == el_id;
    }

    @Override
    public void updateControllerMode(boolean enabled) {
        if (elementRepresentationController != null) {
            elementRepresentationController.setFragmentSelected(enabled);
        }
    }

    /**
     * An option must be visible first. Inside the chains 10023, 10025, 10026 and 10027 to 10031, a
     * member is enabled only when no earlier member of its chain is visible. For example, with
     * 10025 and 10026 visible but not 10023, 10025 is enabled and 10026 is not. Ids not listed,
     * such as 10024, give false.
     */
    public boolean isOptionEnabled(int oId) {
        boolean baseEnabled = isOptionVisible(oId);
        if (!baseEnabled)
            return false;

        switch (oId) {
            case 10023:
                return true;
            case 10025:
                return !isOptionVisible(10023);
            case 10026:
                return !isOptionVisible(10023) && !isOptionVisible(10025);
            case 10027:
                return true;
            case 10028:
                return !isOptionVisible(10027);
            case 10029:
                return !isOptionVisible(10027) && !isOptionVisible(10028);
            case 10030:
                return !isOptionVisible(10027) && !isOptionVisible(10028) && !isOptionVisible(10029);
            case 10031:
                return !isOptionVisible(10027) && !isOptionVisible(10028) && !isOptionVisible(10029) && !isOptionVisible(10030);
            case 10032:
            case 10033:
                return true;
        }
        return false;
    }

    /**
     * The mirror of isOptionEnabled, without the visibility gate: an option is disabled when any
     * earlier member of its chain is visible. For example, 10030 is disabled whenever 10027, 10028
     * or 10029 is visible.
     */
    public boolean isOptionDisabled(int oId) {
        switch (oId) {
            case 10025:
                return isOptionVisible(10023);
            case 10026:
                return isOptionVisible(10025) || isOptionVisible(10023);
            case 10028:
                return isOptionVisible(10027);
            case 10029:
                return isOptionVisible(10028) || isOptionVisible(10027);
            case 10030:
                return isOptionVisible(10029) || isOptionVisible(10028) || isOptionVisible(10027);
            case 10031:
                return isOptionVisible(10030) || isOptionVisible(10029) || isOptionVisible(10028) || isOptionVisible(10027);
        }
        return false;
    }

    /**
     * An option counts as checked when any later member of its chain is visible. For example,
     * 10023 is checked when 10025 or 10026 is visible, and the last members, 10026 and 10031, are
     * never checked.
     */
    public boolean isOptionChecked(int oId) {
        switch (oId) {
            case 10023:
                return isOptionVisible(10025) || isOptionVisible(10026);
            case 10025:
                return isOptionVisible(10026);
            case 10027:
                return isOptionVisible(10028) || isOptionVisible(10029) || isOptionVisible(10030) || isOptionVisible(10031);
            case 10028:
                return isOptionVisible(10029) || isOptionVisible(10030) || isOptionVisible(10031);
            case 10029:
                return isOptionVisible(10030) || isOptionVisible(10031);
            case 10030:
                return isOptionVisible(10031);
        }
        return false;
    }

    /**
     * 10024 reflects reading mode for this element, and 10033 is always selected. 10027 to 10031
     * each follow one fragment test: files, messages, attachment, marks and info.
     */
    public boolean isOptionSelected(int oId) {
        switch (oId) {
            case 10024:
                return ReadingModeCache.isReadingModeOn(categoryId, elementId);
            case 10033:
                return true;
            case 10027:
                return isFilesFragment();
            case 10028:
                return isMessagesFragment();
            case 10029:
                return isAttachmentFragment();
            case 10030:
                return isMarksFragment();
            case 10031:
                return isInfoFragment();
        }
        return false;
    }

    @Override
    public boolean processOptionClick(int commandId) {
        boolean processed;
        if (elementRepresentationController != null) {
            processed = elementRepresentationController.onActionClick(commandId);
        } else {
            SessionManager.logNullContract("elementRepresentationController", "element.processOptionClick");
            processed = false;
        }
        if (!processed)
            processed = super.processOptionClick(commandId);
        return processed;
    }

    @Override
    public boolean handleBackPressed() {
        if (elementRepresentationController != null) {
            Fragment fragment = elementRepresentationController.getActiveFragment();
            if (fragment != null) {
                if (fragment instanceof ForumFragment) {
                    ((ForumFragment) fragment).handleBackAction();
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        if (elementRepresentationController != null) {
            return elementRepresentationController.handleMessage(msg);
        }
        SessionManager.logNullContract("elementRepresentationController", "element.handleMessage");
        return false;
    }

    @Override
    public String getLogTag() {
        String frname = elementRepresentationController != null ? BaseFragment.describeFragment(elementRepresentationController.getActiveFragment()) : "???";
        return String.format("OneElementActivity>%s", frname);
    }

    @Override
    public Element getCurrentElement() {
        return null;
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        if (outState == null)
            return;
        try {
            BundleUtils.putBoolean(outState, "one_element_first_launch", false);
            BundleUtils.putString(outState, "bundle_param_element", Element.formatKey(categoryId, elementId));

            if (elementRepresentationController != null) {
                elementRepresentationController.putElementState(outState, false);
            }
        } catch (Exception exc) {

        }
    }

    @Override
    public boolean isOptionVisible(int oId) {
        if (elementRepresentationController != null) {
            boolean b = elementRepresentationController.isActionEnabled(oId);
            if (!b) {
                return super.isOptionVisible(oId);
            }
            return b;
        }
        SessionManager.logNullContract("elementRepresentationController", "element.isOptionVisible");
        return super.isOptionVisible(oId);
    }

    /**
     * Action 1 through tryFragmentAction: true only when the active fragment is a ForumFragment
     * and opening the editor did not throw.
     */
    public boolean tryOpenMessageEditor() {
        return tryFragmentAction(1);
    }

    /**
     * Any other action code, a missing controller or fragment, or an exception gives false.
     */
    public boolean tryFragmentAction(int action_code) {
        try {

            if (elementRepresentationController != null) {
                Fragment fragment = elementRepresentationController.getActiveFragment();
                if (fragment != null) {
                    // action 1 opens the message editor
                    if (action_code == 1) {
                        if (fragment instanceof ForumFragment) {
                            ((ForumFragment) fragment).openMessageEditor();
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public void resetFragmentState() {
        if (elementRepresentationController != null) {
            Fragment fragment = elementRepresentationController.getActiveFragment();
            if (fragment != null) {
                if (fragment instanceof OneElementMarksFragment) {
                    OneElementMarksFragment marksFragment = (OneElementMarksFragment) fragment;
                    marksFragment.showCreateFolderDialog();
                }
            }
        }
    }

    /**
     * Launches by the forums title, which getTabIndexByTitle maps to position 0 for non-foreign
     * elements; no start parameters are passed.
     */
    public void switchToForumsTab() {
        if (elementRepresentationController != null) {
            elementRepresentationController.launchFragment(StringUtils.getString(this, R.string.action_element_forums), null, false);
        } else {
            SessionManager.logNullContract("elementRepresentationController", "element.switchToForumsTab");
        }
    }


    @Override
    public void onBackPressed() {
        if (popupLayout != null && popupLayout.getVisibility() == View.VISIBLE) {
            dismissPopups();
        } else {
            boolean was_handled = elementRepresentationController != null ? elementRepresentationController.goBack() : false;
            if (!was_handled) {
                super.onBackPressed();
            }
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP: {
                if (elementRepresentationController != null && elementRepresentationController.isFilterPanelVisible()) {
                    final Rect dismissRect = elementRepresentationController.getSearchRect();
                    if (dismissRect != null) {
                        if (!dismissRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                            dismissPopups();
                            return true;
                        }
                    }
                }
            }
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void dismissPopups() {


        if (elementRepresentationController != null) {
            elementRepresentationController.showSearchPanel(null, false, null, null);
        }

        super.dismissPopups();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (elementRepresentationController != null) {
            elementRepresentationController.updateTabWidths();
        } else {
            SessionManager.logNullContract("elementRepresentationController", "element.onConfigurationChanged");
        }
    }


    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (elementRepresentationController != null) {
            Fragment fragment = elementRepresentationController.getActiveFragment();
            if (fragment != null && fragment instanceof ForumFragment) {
                ((ForumFragment) fragment).onUserInteraction("onUserInteraction");
            }
        }
    }

    @Override
    public void onResume() {
        long tooLate;
        tooLate = SessionManager.profileTime("OEA.resume>", 0L);
        super.onResume();
        SessionManager.profileTime("OEA.resume<", tooLate);
    }

    @Override
    public BaseActivity.ActionBarConfig buildMenu(int group_id) {
        switch (group_id) {
            case 10023:
            case 10024:
            case 10025:
            case 10026:
            case 10027:
            case 10028:
            case 10029:
            case 10030:
            case 10031:
            case 10033: {
                boolean include_on_start_menu = isOptionEnabled(group_id);

                boolean selected = isOptionSelected(group_id);
                boolean disabled = isOptionDisabled(group_id);
                boolean checked = isOptionChecked(group_id);

                ArrayList<OptionItem> extra_options = null;
                String m_c = selected ? "vmg_menu_tick" : null;
                boolean needs_submenu = false;


                // Option 10033 becomes a submenu of the fragment options. Each item is ticked when
                // its fragment is active, in the order files, chat, an optional attachment item,
                // marks, info.
                if (group_id == 10033) {
                    String m_c_files = isOptionSelected(10027) ? "vmg_menu_tick" : null;
                    String m_c_messages = isOptionSelected(10028) ? "vmg_menu_tick" : null;
                    String m_c_marks = isOptionSelected(10030) ? "vmg_menu_tick" : null;
                    String m_c_info = isOptionSelected(10031) ? "vmg_menu_tick" : null;

                    OptionItem files_item = new OptionItem(10027, false, false, true, m_c_files, null, false, false);
                    OptionItem chat_item = new OptionItem(10028, false, true, true, m_c_messages, null, false, true);
                    OptionItem marks_item = new OptionItem(10030, false, true, true, m_c_marks, null, false, true);
                    OptionItem info_item = new OptionItem(10031, false, true, false, m_c_info, null, false, true);

                    extra_options = new ArrayList<>();
                    extra_options.add(files_item);
                    extra_options.add(chat_item);

                    // The attachment item, 10029, is added only when BaseActivity supports public
                    // files for this element, and it sits between chat and marks.
                    if (BaseActivity.supportsPublicFiles(elementId, categoryId)) {
                        String m_c_attach = isOptionSelected(10029) ? "vmg_menu_tick" : null;
                        extra_options.add(new OptionItem(10029, false, true, true, m_c_attach, null, false, true));
                    }
                    extra_options.add(marks_item);
                    extra_options.add(info_item);

                    needs_submenu = true;
                }
                ActionBarConfig config = createMenuConfig(group_id, include_on_start_menu, disabled, checked, m_c, extra_options, false, false, needs_submenu);
                return config;
            }
        }
        return super.buildMenu(group_id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 3113 && resultCode == RESULT_OK) {
            int increment_id = BundleUtils.getInt(data, "mark_edit_increment_id_param", -1);
            SessionManager.logEvent("MARKINCRID", "onActivityResult id=" + String.valueOf(increment_id));
            // Only a positive increment id is acted on; a missing value arrives as -1 and is just
            // logged.
            if (increment_id > 0) {
                if (elementRepresentationController != null) {
                    Fragment frg = elementRepresentationController.getActiveFragment();
                    if (frg != null) {
                        if (frg instanceof OneElementMarksFragment) {
                            ((OneElementMarksFragment) frg).changeFiltersForMarkToBeVisible(increment_id);
                        }
                    }
                }
            }
        } else if (requestCode == 118) {
            if (elementRepresentationController != null) {
                Fragment frg = elementRepresentationController.getActiveFragment();
                if (frg != null) {
                    if (frg instanceof OtherUserPublicFilesFragment) {
                        WebDavUtils.handleActivityResult(requestCode, resultCode, data, ((OtherUserPublicFilesFragment) frg).presenter);
                    }
                }
            }
        }
    }
}
