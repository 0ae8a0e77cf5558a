/*
 * Shows a browser for the public WebDAV files tied to one catalog element, which is either a user
 * (type 2) or a group. The fragment works out the starting folder, breadcrumbs and tab title from
 * that element, then hands everything to a WebdavPanel that does the listing and navigation. State
 * arrives through the argument bundle built by newInstance, or through the saved bundle that
 * saveStateExtra writes, under the same keys. initViews reads it back when the view is first
 * inflated. Lifecycle, back-press, message and configuration events are forwarded to the presenter
 * only once it exists.
 */
package ru.talvovan.app_288000059642;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Stack;

import ru.talvovan.app_288000059642.adapters.NumberedTabFragmentStateAdapter;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.ActiveUser;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.marks.ElementTabs;
import ru.talvovan.app_288000059642.marks.WebdavPanel;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.PathUtils;
import ru.talvovan.app_288000059642.utils.PublicFileStorage;

public class OtherUserPublicFilesFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created only in initViews, so it stays null until the layout has been inflated once; every
     * callback below checks it before use.
     */
    public WebdavPanel presenter;
    /**
     * Parsed from the "bundle_param_element" argument in initViews and set to -1 before parsing; 2
     * selects the user-folder branches.
     */
    private int elementType;
    private int elementId;
    private boolean mViewInCreation = false;

    /**
     * Asks the presenter to clear its state while the fragment is paused; onResume then refreshes
     * it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.clearState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.refresh();
        }
    }

    /**
     * Detaches the presenter from its views when they are destroyed. The presenter object itself
     * is kept, so onCreateView can return the retained content view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.onDetach();
        }
    }

    @Override
    public void saveStateExtra(Bundle outState) {
        // There is nothing to write into when no bundle is supplied.
        if (outState == null) {
            return;
        }

        String topUrl = null;
        String currentUrl = null;
        String currentPath = null;
        Stack<String> pagesHistory = null;
        int folderMode = 0;
        int lastSourceId = -1;
        int lastSourceType = -1;
        // Without a presenter, the defaults above are saved, giving empty URLs, mode 0 and no
        // element info.
        if (presenter != null) {
            topUrl = presenter.rootUrl;
            currentUrl = presenter.currentUrl;
            currentPath = presenter.currentPath;
            pagesHistory = presenter.pathStack;
            folderMode = presenter.lastAction;
            lastSourceId = presenter.lastSourceId;
            lastSourceType = presenter.lastSourceType;
        }

        // Any exception while writing is swallowed, so a partial bundle may be left behind.
        try {
            String elementString = Element.formatPair(elementType, elementId);
            BundleUtils.putString(outState, "bundle_param_element", elementString);

            String pagesHistoryString = StringUtils.joinStack(pagesHistory);
            BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", pagesHistoryString);
            BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_START_URL", StringUtils.nullToDefault(topUrl, ""));
            BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", StringUtils.nullToDefault(currentUrl, ""));
            BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", StringUtils.nullToDefault(currentPath, ""));
            BundleUtils.putInt(outState, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", folderMode);

            // The last source is stored only when both its id and type are positive; initViews
            // does not read this key.
            if (lastSourceId > 0 && lastSourceType > 0) {
                String savedElementString = Element.formatPair(lastSourceType, lastSourceId);
                BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", savedElementString);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public String describe() {
        // Before initViews runs, both parts are the -1 defaults.
        return String.format("OtherUserPublicFilesFragment>%s", Element.formatPair(elementType, elementId));
    }

    @Override
    public boolean consumeBackPress() {
        // Returns false when there is no presenter, so the host handles the back press itself.
        return presenter != null && presenter.navigateBack();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The presenter gets the first chance at the message; the base class sees it only if the
        // presenter is missing or returns false.
        return (presenter != null && presenter.handleMessage(msg))
                || super.handleMessage(msg);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (presenter != null) {
            presenter.onLayoutChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The value returned here is passed back as the second argument of the matching call at
        // the end.
        long startTick = SessionManager.getLongStub("OUPFF.onCreateView>", 0);
        // The layout is inflated and initViews runs only the first time. Later calls clear and
        // return the same content view, so the existing presenter is kept.
        if (getContentView() == null) {
            View view = inflater.inflate(R.layout.activity_webdav_public_files_layout, container, false);
            mViewInCreation = false;
            setContentView(view);
            initViews(view, savedInstanceState);
        } else {
            clearContentView();
        }
        SessionManager.getLongStub("OUMF.onCreateView<", startTick);

        return getContentView();
    }

    /**
     * Silently does nothing until initViews has created the presenter.
     */
    public void forwardAction(int currentFolderMode, String currentPath, String shortPath, String fullPath, Element element) {
        if (presenter != null) {
            presenter.performAction(currentFolderMode, currentPath, shortPath, fullPath, element);
        }
    }

    /**
     * Builds the argument bundle from a tab state: the start URL comes from iconUrl, the current
     * URL from subtitleText and the top parent URL from badgeText. With a null tabState the
     * arguments are empty, and initViews falls back to element -1/-1.
     */
    public static OtherUserPublicFilesFragment newInstance(NumberedTabFragmentStateAdapter.TabState tabState, int folderMode) {
        Bundle newState = new Bundle();
        if (tabState != null) {
            newState.putString("bundle_param_element", tabState.elementString);
            // Stored as a String, while initViews reads this key with BundleUtils.getInt.
            newState.putString("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(folderMode));
            newState.putString("WEBDAV_USER_PUBLIC_FILES_START_URL", tabState.iconUrl);
            newState.putString("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", tabState.subtitleText);
            newState.putString("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", tabState.badgeText);
            if (tabState.chatInfo != null) {
                newState.putString("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.toPairString(tabState.chatInfo));
            }
        }
        OtherUserPublicFilesFragment fragment = new OtherUserPublicFilesFragment();
        fragment.setArguments(newState);

        return fragment;
    }

    public void initViews(View view, Bundle savedInstanceState) {
        // Only the view-creation flag and a missing view stop initialisation.
        if (mViewInCreation) {
            return;
        }

        if (view == null) {
            return;
        }

        elementId = -1;
        elementType = -1;
        boolean isUserFolders = false;
        String topUrl = null;
        String currentUrl = null;
        String currentPath = null;
        Stack<String> pagesHistory = null;
        int folderMode = 0;

        // Uses the saved bundle or the arguments, as chosen by getArgsOrDefault; with neither, the
        // element stays -1/-1 and every URL is derived below.
        Bundle mainBundle = getArgsOrDefault(savedInstanceState);
        if (mainBundle != null) {
            String elementString = BundleUtils.getString(mainBundle, "bundle_param_element", "");
            SessionManager.IntPair elementSubj = Element.parseElementString(elementString);
            elementType = elementSubj.x;
            isUserFolders = elementType == 2;
            elementId = elementSubj.y;
            topUrl = BundleUtils.getString(mainBundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            currentUrl = BundleUtils.getString(mainBundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            currentPath = BundleUtils.getString(mainBundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);

            String pagesHistoryString = BundleUtils.getString(mainBundle, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", null);
            pagesHistory = StringUtils.parseStack(pagesHistoryString);
            folderMode = BundleUtils.getInt(mainBundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);
        }

        // собственные файлы текущего пользователя
        if (isUserFolders && elementId == NClient.getRvsId()) {
            // Forces mode 1 whatever mode was passed in or saved.
            folderMode = 1;
        }

        // Returns null when public storage is off or unavailable, or when the element does not
        // qualify, so topUrl can remain null.
        ArrayList<String> newBreadCrumbs = buildBreadcrumbs(elementId, elementType, folderMode);
        if (topUrl == null) {
            // The last breadcrumb is the deepest folder, which is the element's own directory, so
            // browsing starts there.
            if (newBreadCrumbs != null && newBreadCrumbs.size() > 0) {
                topUrl = newBreadCrumbs.get(newBreadCrumbs.size() - 1);
            }
        }

        // Both fallbacks run after topUrl has been derived, so they copy the breadcrumb value or
        // null.
        if (currentUrl == null) {
            currentUrl = topUrl;
        }

        if (currentPath == null) {
            currentPath = topUrl;
        }

        String currentTabTitle = buildTitle(elementId, elementType, folderMode);

        // контейнеры для списка файлов
        LinearLayout itemsListLayout = view.findViewById(R.id.webdavPublicFilesListTotalLayout);
        LinearLayout itemsListViewLayout = view.findViewById(R.id.webdavPublicFilesListViewLayout);
        LinearLayout upFolderLayout = view.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout itemsListCopyMoveLayout = view.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        ListView itemsListView = view.findViewById(R.id.webdavPublicFilesListView);

        // контейнеры для информации об отсутствии файлов
        LinearLayout noItemsLayout = view.findViewById(R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout itemsNoItemsCaptionLayout = view.findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView itemsNoItemsCaptionTextView = view.findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
        TextView tabCaptionTextView = view.findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
        ImageView webdavMenuBtnView = view.findViewById(R.id.webdavPublicFilesMenuBtn);

        LinearLayout noFilesLayout = view.findViewById(R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout noFilesCaptionTextLayout = view.findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView noItemsFilesCaptionTextView = view.findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
        RelativeLayout uploadFileImgLayout = view.findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
        ImageView uploadFileImgView = view.findViewById(R.id.webdavPublicFilesUploadFileImg);

        // контейнер для прелоадера
        LinearLayout preloaderLayout = view.findViewById(R.id.webdavPublicFilesPreloaderLayout);
        ImageView preloaderImgView = view.findViewById(R.id.webdavPublicFilesPreloaderImageView);

        // All the state resolved above goes into the presenter's constructor. The views are bound
        // separately right after, in the argument order that bindViews expects.
        presenter = new WebdavPanel(getMainActivity(), currentTabTitle, topUrl, currentUrl, pagesHistory, currentPath,
                newBreadCrumbs, elementId, elementType, folderMode);
        presenter.bindViews(itemsListLayout, itemsListViewLayout, upFolderLayout, itemsListCopyMoveLayout, itemsListView,
                noItemsLayout, itemsNoItemsCaptionLayout, itemsNoItemsCaptionTextView,
                tabCaptionTextView, webdavMenuBtnView, noFilesLayout, noFilesCaptionTextLayout, noItemsFilesCaptionTextView,
                uploadFileImgLayout, uploadFileImgView, preloaderLayout, preloaderImgView);
    }

    /**
     * Builds one path entry per folder level, leading from the storage root down to the element's
     * directory. It returns null when storage is disabled, when there is no current root, or when
     * a non-user element is neither the current user nor a department that contains the user.
     */
    public static ArrayList<String> buildBreadcrumbs(int elementId, int elementType, int folderMode) {
        if (!PublicFileStorage.isEnabled()) {
            return null;
        }
        PublicFileStorage.StorageRoot storageRoot = PublicFileStorage.getCurrentRoot();
        if (storageRoot == null) {
            return null;
        }

        ArrayList<String> newBreadCrumbs2 = new ArrayList<>();
        PathUtils.FilePath breadCrumbsDir = new PathUtils.FilePath();

        breadCrumbsDir.setPath(storageRoot.getRootPath());

        boolean isUserFolders = elementType == 2;

        ArrayList<String> partsList = new ArrayList<>();

        String currentElementDir = null;

        if (isUserFolders) {
            partsList.add(PublicFileStorage.getUsersFolderName());
            int myUid = NClient.getRvsId();

            // One's own id, or mode 3, maps directly to a folder named by the element id.
            if (elementId == myUid || folderMode == 3) {
                currentElementDir = String.valueOf(elementId);
            } else {
                // общая папка двух пользователей: меньший id с суффиксом "c", внутри — больший id
                int floor;
                int ceil;
                // Example: with own id 7 and element 12, floor is 7 and ceil is 12, giving users
                // folder / "7c" / "12"; with element 5 it gives "5c" / "7". Both users therefore
                // resolve to the same shared path.
                if (myUid > elementId) {
                    floor = elementId;
                    ceil = myUid;
                } else {
                    floor = myUid;
                    ceil = elementId;
                }
                String communicationName = String.format("%dc", floor);
                partsList.add(communicationName);
                currentElementDir = String.format("%d", ceil);
            }
        } else {
            boolean isCurrentUser = ActiveUser.matchesCurrentUser(elementType, elementId);
            if (isCurrentUser) {
                // The current user's own entry uses the files folder name as the only segment
                // after the root.
                currentElementDir = PublicFileStorage.getFilesFolderName();
            } else {
                Element currentElement = Catalog.getElement(elementId, elementType);
                // A group must contain the current user as a descendant. Otherwise no breadcrumbs
                // are produced.
                boolean foundCurrentUser = currentElement.hasDescendant(ActiveUser.getCurrentUser(), false);
                if (foundCurrentUser) {
                    boolean isGroupDepartment = elementType == 10;
                    // A department is type 10, or any element whose "group_in_org_type" attribute
                    // matches "отдел" case-insensitively. Other groups containing the user still
                    // return null.
                    if (isGroupDepartment || currentElement.getAttribute("group_in_org_type", "").toLowerCase().equals("отдел")) {
                        partsList.add(PublicFileStorage.getDepartmentsFolderName());
                        currentElementDir = String.valueOf(elementId);
                    } else {
                        return null;
                    }

                } else {
                    return null;
                }
            }
        }

        partsList.add(currentElementDir);

        // Segments are appended one at a time, and the relative path is taken after each one.
        // Three parts therefore yield three entries, each one level deeper than the previous.
        for (int n = 0; n < partsList.size(); n++) {
            String part = partsList.get(n);
            breadCrumbsDir.addSegment(part);
            String partPath = breadCrumbsDir.getRelativePath(breadCrumbsDir);
            newBreadCrumbs2.add(partPath);
        }

        return newBreadCrumbs2;
    }

    /**
     * Builds the tab caption from the element and mode. Unlike buildBreadcrumbs, it produces a
     * title for every element, including ones with no folder.
     */
    public static String buildTitle(int elementId, int elementType, int folderMode) {
        String currentTabTitle;
        boolean isCurrentUser = false;
        boolean isUserFolders = elementType == 2;
        Element currentElement = null;
        String elementTitle = "";

        if (isUserFolders) {
            if (elementId == NClient.getRvsId()) {
                // The caption for the user's own folder takes precedence over folderMode.
                currentTabTitle = "Мои файлы";
            } else {
                elementTitle = ElementTabs.getElementTitle(Catalog.getElement(elementId, 2));
                // Mode 3 shows the other user's own files; any other mode is labelled as files
                // shared with that user.
                if (folderMode == 3) {
                    currentTabTitle = String.format("Файлы \"%s\"", elementTitle);
                } else {
                    currentTabTitle = String.format("Общие файлы с \"%s\"", elementTitle);
                }
            }
        } else {
            currentElement = Catalog.getElement(elementId, elementType);
            elementTitle = ElementTabs.getElementTitle(currentElement);
            isCurrentUser = ActiveUser.isCurrentUser(currentElement);
            // The qualifier includes its trailing space so that an empty qualifier leaves no gap.
            // Example: a type 10 element titled Sales gives Файлы отдела "Sales".
            String abstractTypeName = "отдела ";
            // When the element is the current user, the wording depends on the brand: the
            // community brands get "сообщества ", and all others get "организации ".
            if (isCurrentUser) {
                if (GroupSeeder.isCommunityBrand() || GroupSeeder.isOuterComBrand()) {
                    abstractTypeName = "сообщества ";
                } else {
                    abstractTypeName = "организации ";
                }
            } else if (elementType != 1) {
                // Elements other than type 1 keep "отдела " only when they are type 10 or carry
                // the department attribute. Otherwise the title becomes just Файлы "name".
                if (elementType != 10 && !currentElement.getAttribute("group_in_org_type", "").toLowerCase().equals("отдел")) {
                    abstractTypeName = "";
                }
            } else {
                // Type 1 is always labelled as an organisation.
                abstractTypeName = "организации ";
            }
            currentTabTitle = String.format("Файлы %s\"%s\"", abstractTypeName, elementTitle);
        }

        return currentTabTitle;
    }
}
