/*
 * Home tab that shows either a panel of links built by HomeScreenBuilder or a web page driven by
 * WebViewController. refreshHomepage picks the mode, on every resume, from the UnauthorizedContent
 * homepage config, otherwise from HomepageManager, otherwise shows neither, and records web mode
 * in webLoaded. That flag decides whether messages, back presses, activity results and log sending
 * go to the web controller or take the links-panel path. The root view is inflated and wired once
 * by initViews, then reused across view recreations, and the host activity is cast to
 * ContactsMainMenuActivity to invalidate the tab on create, start, resume and each reload.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.HomeScreenBuilder;
import ru.talvovan.app_288000059642.marks.WebViewController;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.HomepageManager;
import ru.talvovan.app_288000059642.utils.ImageCache;
import ru.talvovan.app_288000059642.utils.OwnWebView;
import ru.talvovan.app_288000059642.utils.UnauthorizedContent;

public class TalvovanHomepageFragment extends BaseFragment implements View.OnClickListener, Handler.Callback {

    /**
     * Tab key passed to invalidateTab; read from arguments or saved state in initViews and saved
     * under "tab_name".
     */
    private String tabName;
    private LinearLayout linksLayout; //макет для хранения панели кнопок (или ссылок)
    private LinearLayout webLayout; //макет с веб-страницей
    private boolean viewCreated = false;
    /**
     * True only while the web layout is the visible mode, as set at the end of refreshHomepage.
     */
    private boolean webLoaded = false;
    /**
     * Last URL applied by refreshHomepage; the start page is reloaded only when the new URL
     * differs from it.
     */
    private String lastUrl = "";
    private HomeScreenBuilder linksView;
    /**
     * Background image URL from the homepage config, matched against the string carried by message
     * 86 to know when its bitmap has arrived.
     */
    private String lastImageUrl = null;
    private WebViewController appController;
    public TalvovanHomepageFragment(){

    }

    public static String getTabId(){
        return "main:brandhomepage";
    }

    public static TalvovanHomepageFragment newInstance(String name){
        Bundle args = new Bundle();
        args.putString("tab_name", name);
        TalvovanHomepageFragment fragment = new TalvovanHomepageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Base handling runs first, so a consumed selection message never reaches the checks
        // below.
        if (super.handleMessage(msg)) return true;
        // Message 185 refreshes the page when auto-away is allowed but returns false, leaving it
        // unconsumed for other handlers.
        if (SessionManager.canAutoAway() && msg.what == 185) {
            TalvovanHomepageFragment.this.refreshHomepage();
            return false;
        }
        if (!webLoaded){
            if (msg.what == 86){
                if (linksView != null) linksView.showBanner(false);
                // In links mode message 86 hides the banner; only a string object equal to
                // lastImageUrl applies the cached bitmap as background and consumes the message.
                if (lastImageUrl != null && msg.obj != null) {
                    String idcl = (msg.obj instanceof String)? (String) msg.obj : null;
                    if (idcl!= null && idcl.equals(lastImageUrl)){

                        //показываем загруженное фоновое изображение
                        if (linksView != null){
                            Bitmap bmp = ImageCache.getBitmap(null, lastImageUrl);
                            linksView.setBackgroundBitmap(bmp);
                        }
                        return true;
                    }
                }
            }
        }else if (appController != null)
            return appController.handleMessage(msg);
        return false;
    }

    @Override
    public void onResume() {
        // super.onResume already restored saved state and registered the fragment before the tab
        // is invalidated and the page refreshed.
        super.onResume();
        ((ContactsMainMenuActivity)getActivity()).invalidateTab(tabName, "talvovan_homepage_resume");
        refreshHomepage();
        if (SessionManager.canAutoAway()){
            UnauthorizedContent.fetch(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity)getActivity()).invalidateTab(tabName, "talvovan_homepage_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public boolean canSendOwnLog(){
        // Only web mode can send the page report; otherwise a missing controller is logged and
        // false returned.
        if (webLoaded && appController != null) {
            return appController.sendHtmlReport();
        }else SessionManager.logNullContract("appUrlController", "brand.sendOwnLog");
        return false;
    }

    @Override
    public boolean consumeBackPress() {
        // In web mode the controller gets the first chance to handle back; otherwise the base
        // result of false is returned.
        if (!webLoaded || appController == null) SessionManager.logNullContract("appUrlController", "brand.handleBackPressed");
        else if (appController.handleBackPressed()) return true;
        return super.consumeBackPress();
    }

    @Override
    public String describe() {
        StringBuilder builder = new StringBuilder();
        if (webLoaded && appController != null) {
            builder.append(appController.describe());
        }
        // For example, in links mode this gives "TalvovanHomepageFragment>" with nothing after it.
        return String.format("TalvovanHomepageFragment>%s", builder.toString());
    }

    @Override
    public void saveStateExtra(Bundle outState) {
        if (outState == null) return;
        try{
            // A null tabName is stored as an empty string.
            BundleUtils.putString(outState, "tab_name", StringUtils.getStringOrDefault(tabName, ""));
        }catch (Exception ignored){

        }
    }

    @Override
    protected void restoreSavedState(Bundle savedInstanceState) {
        super.restoreSavedState(savedInstanceState);
        if (savedInstanceState == null) return;
        //восстановление
        BundleUtils.BundleValue outParam = BundleUtils.findString(savedInstanceState, "tab_name", tabName);
        // tabName changes only when the key is present in the bundle, with the current value
        // passed as the default.
        if (outParam != null && outParam.present) tabName = outParam.value;
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent out){
        super.onActivityResult(reqCode, resCode, out);
        // Results are forwarded only in web mode; otherwise the missing controller is logged and
        // the result dropped.
        if (!webLoaded || appController == null){
            SessionManager.logNullContract("appUrlController", "brand.onActivityResult");
            return;
        }
        if (appController.handleActivityResult(reqCode, resCode, out)) return;
    }

    @Override
    public String getLogTag() {
        // This id also becomes the key reported as the last shown screen through
        // BaseFragment.getActivityInfoForLast.
        return getTabId();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // First call inflates, caches and wires the view; later calls reuse it after detaching it
        // from its former parent.
        if (getContentView() == null) {
            View groupView = inflater.inflate(R.layout.fragment_talvovan_homepage, container, false);
                // Reset so initViews, which returns early once viewCreated is true, runs for the
                // fresh view.
                viewCreated = false;
                setContentView(groupView);
                initViews(groupView, bundle);
        } else {
            clearContentView();
        }
        return getContentView();
    }

    @SuppressWarnings("ConstantConditions")
    public void initViews(View rootView, Bundle savedInstanceState) {
        // Guards against wiring the same view twice; set true only after all binding has finished.
        if (viewCreated) return;
        if (rootView == null) return;
        // Saved state takes precedence over the fragment arguments for reading tab_name, which
        // defaults to "".
        Bundle args = getArgsOrDefault(savedInstanceState);
        if (args != null) {
            tabName = BundleUtils.getString(args, "tab_name", "");
        }
        linksLayout = (LinearLayout) rootView.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        webLayout = (LinearLayout) rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutSwipeRefreshLayout);
        OwnWebView webView = (OwnWebView) rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        ScrollView webErrorLayout =  (ScrollView) rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout);
        ImageView webErrorImg =  (ImageView) rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorImg);
        TextView webErrorCaptionTextView =  (TextView) rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorCaptionText);
        TextView webErrorTextView =  (TextView) rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorText);
        Button webBtnRetry =  (Button) rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry);
        Button webBtnNetSettings =  (Button) rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnNetSettings);
        Button webBtnSendLog =  (Button) rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnSendLog);
        ImageView progressImageView =  (ImageView) rootView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutProgressImageView);
        if (progressImageView != null) progressImageView.setVisibility(View.GONE);
        webErrorLayout.setVisibility(View.GONE);

        // The controller gets the "STARTPAGE" label, with its other arguments empty, null or false
        // as written, and is marked visible before its views are bound.
        appController = new WebViewController(
                "",
                "",
                    "STARTPAGE",
                    true,
                    false,
                    "",
                null,
                    null,
                null,
                    null,
                    null,
                null,
                false);
        appController.onVisibilityChanged(true);
        appController.bindViews(getMainActivity(),
                    webView,
                    webErrorLayout,
                    webErrorImg,
                    webErrorCaptionTextView,
                    webErrorTextView,
                    webBtnRetry,
                    webBtnNetSettings,
                    webBtnSendLog,
                    progressImageView,
                    swipe,
                false,
                this,
                null);
        // The links builder is bound to the links container, its scroll view, the inner menu
        // layout and the captions layout.
        linksView = new HomeScreenBuilder();
        LinearLayout linksMenu = (LinearLayout) rootView.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        ScrollView linksScroll = (ScrollView) rootView.findViewById(R.id.fragmentTalvovanHomepageLinksScrollView);
        LinearLayout linksMenuView = (LinearLayout) rootView.findViewById(R.id.fragmentTalvovanHomepageLinksInnerLayout);
        LinearLayout linksTitles = (LinearLayout) rootView.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);
        linksView.bind(getMainActivity(), linksMenu, linksScroll, linksMenuView, linksTitles);
        ((ContactsMainMenuActivity)getActivity()).invalidateTab(tabName, "talvovan_homepage_create");
        viewCreated = true;
    }

    public void refreshLinks(boolean isPortrait) {
        if (linksLayout == null || linksLayout.getVisibility() == View.GONE || linksView == null)
            return;
        // The banner is left unchanged while the builder's menuHeight is still 0.
        if (linksView.menuHeight == 0) return;
        linksView.showBanner(isPortrait);
    }

    private void refreshHomepage(){
        String url;
        String title = "Домашняя страница";
        boolean urls;
        boolean web;
        lastImageUrl = null;
        UnauthorizedContent.HomepageConfig homepage = UnauthorizedContent.getHomepage();
        int overrideType;
        String homepageUrl = null;
        // Priority: the homepage config's own type, image and URL; else type 0 for a links
        // homepage or 1 with the page's "app_url"; else -1.
        if (homepage != null) {
            overrideType = homepage.getType();
            lastImageUrl = homepage.getBgImage();
            homepageUrl = homepage.getUrl();
        } else if (HomepageManager.hasHomepage()) {
            // the signed-in user's own home page: its links, or the start page of its service
            overrideType = HomepageManager.isLinksType() ? 0 : 1;
            Element page = HomepageManager.getPage();
            homepageUrl = page != null ? page.getAttribute("app_url", "") : "";
        } else overrideType = -1;

        // Type 0 shows links; type 1 shows the web page, or links if its URL is empty; any other
        // type hides both layouts.
        switch (overrideType){
            case 0:
                url = "";
                title = "";
                urls = true;
                web = false;
                break;
            case 1:
                url = homepageUrl;
                // For example a HomepageManager page that is null gives url "", so type 1 falls
                // back to the links panel.
                if (url.length() > 0) {
                    urls = false;
                    web = true;
                } else {
                    urls = true;
                    web = false;
                }
                break;
            default:{
                url = "";
                title = "";
                urls = false;
                web = false;
                break;
            }
        }

        if (linksLayout != null) linksLayout.setVisibility(urls ? View.VISIBLE : View.GONE);
        if (webLayout != null) webLayout.setVisibility(web ? View.VISIBLE : View.GONE);
        if (urls){
            if (linksView != null){
                linksView.refreshMenu();
                // The background is set on every refresh, to null when there is no image URL, so
                // an earlier image does not remain.
                Bitmap bitmap = (lastImageUrl != null) ? ImageCache.getBitmap(null, lastImageUrl) : null;
                linksView.setBackgroundBitmap(bitmap);
            }
        }else if (web){
            appController.updateContent(url, "", title, null);
            // Content is updated on every refresh but reloaded only on a URL change; since links
            // or hidden mode store "", returning to the same web URL after them reloads it.
            if (!url.equals(lastUrl)) appController.loadStartPage(true);
        }
        lastUrl = url;
        // Set after the layouts switch so later callbacks route by the mode now shown.
        webLoaded = web;
        ((ContactsMainMenuActivity)getActivity()).invalidateTab(tabName, "talvovan_homepage_reload");
    }
}
