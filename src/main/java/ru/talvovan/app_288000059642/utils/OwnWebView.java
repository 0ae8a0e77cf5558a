/*
 * Wraps a WebView so that its settings, link handling, page events and two request flows go
 * through one class. resetWebSettings installs the inner clients, which pass link loads through
 * overrideUrl and forward errors, progress and finished pages to the optional listeners. File
 * choosing and geolocation begin in the page, are carried out by the owning activity through an
 * activity result, a permission request or the location settings screen, and end when the activity
 * hands results back to handleActivityResult, handlePermissionResult or resolveGeolocation. Each
 * flow keeps one pending callback in a field and clears it before answering, so a request is
 * answered at most once.
 */
package ru.talvovan.app_288000059642.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.SessionManager;

/**
 * The app's WebView: adds the auth token to the site's own links, lets the owner take over links,
 * reports errors, progress and finished pages, and serves file choosing and geolocation requests
 * of the pages through the owning activity.
 */
public class OwnWebView extends WebView {

    /**
     * The owning activity must pass results with these codes back to the matching handle methods.
     */
    public static final int FILE_CHOOSER_REQUEST = 7301;
    public static final int LOCATION_PERMISSION_REQUEST = 7302;

    /**
     * Set by the owner; while null, file choosing is refused and geolocation is denied.
     */
    public BaseActivity activity;
    // set while the system location settings are open for a pending geolocation request
    public boolean settingsOpened = false;
    /**
     * True from a page's geolocation prompt until it is resolved or hidden.
     */
    public boolean locationPermissionPending = false;

    /**
     * When unset, isOurUrl falls back to UrlRoutes.isOwnUrl.
     */
    private UrlCheckerListener urlChecker;
    private UrlProcessedListener urlProcessed;
    private ErrorListener errorListener;
    private ProgressListener progressListener;
    private PageFinishedListener pageFinishedListener;
    /**
     * Off by default, so own links load as they are unless the owner turns it on.
     */
    private boolean needToAutoAddToken = false;

    /**
     * Only one file request and one geolocation request are held at a time; a new one replaces the
     * old.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private GeolocationPermissions.Callback geolocationCallback;
    private String geolocationOrigin;

    public interface UrlCheckerListener {
        // true for links of the app's own site, which get the auth token
        default boolean isOurUrl(String url) {
            // A listener that does not override this uses the same rule as the fallback in
            // isOurUrl.
            return UrlRoutes.isOwnUrl(url);
        }
    }

    public interface UrlProcessedListener {
        // true when the owner handled the link itself and the page must not open it
        boolean shouldHandleUrl(String url);
    }

    public interface ErrorListener {
        void onError(WebView view, String description, String failingUrl);
    }

    public interface ProgressListener {
        void onProgress(WebView view, int progress);
    }

    public interface PageFinishedListener {
        void onPageFinished(WebView view, String url);
    }

    public OwnWebView(Context context) {
        super(context);
    }

    public OwnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OwnWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOurUrlCheckerInterface(UrlCheckerListener listener) {
        this.urlChecker = listener;
    }

    public void setUrlProcessedInterface(UrlProcessedListener listener) {
        this.urlProcessed = listener;
    }

    public void setWebViewErrorInterface(ErrorListener listener) {
        this.errorListener = listener;
    }

    public void setWebViewProgressInterface(ProgressListener listener) {
        this.progressListener = listener;
    }

    public void setWebViewPageFinishedInterface(PageFinishedListener listener) {
        this.pageFinishedListener = listener;
    }

    public void setNeedToAutoAddToken(boolean need) {
        this.needToAutoAddToken = need;
    }

    private boolean isOurUrl(String url) {
        return urlChecker != null ? urlChecker.isOurUrl(url) : UrlRoutes.isOwnUrl(url);
    }

    /**
     * Adds the auth token to a link of the own site, with the templates filled in. Other links are
     * returned as they are, so the token never goes to a foreign site.
     */
    public String appendAuthToken(String url) {
        // Null, empty and foreign links come back unchanged.
        if (StringUtils.isEmpty(url) || !isOurUrl(url))
            return url;
        // The token is added first, then the templates in the result are filled in.
        return SessionManager.replaceTemplateTokens(TalvovanUrls.addAuthToken(url));
    }

    /**
     * Replaces any clients set earlier with this class's own; geolocation must be enabled for the
     * page prompt to reach onGeolocationPermissionsShowPrompt, and zoom works by pinch with no
     * on-screen buttons.
     */
    public void resetWebSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        setWebViewClient(new OwnWebViewClient());
        setWebChromeClient(new OwnChromeClient());
    }

    /**
     * Returning true keeps the WebView from loading the link itself; the owner's listener is asked
     * before the token rule.
     */
    private boolean overrideUrl(WebView view, String url) {
        if (urlProcessed != null && urlProcessed.shouldHandleUrl(url))
            return true;
        // an own link without the token is reloaded with it
        if (needToAutoAddToken && isOurUrl(url) && !StringUtils.containsParam(url, "auth_token")) {
            // Links that already carry auth_token fall through and load as they are.
            view.loadUrl(appendAuthToken(url));
            return true;
        }
        return false;
    }

    private class OwnWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both overloads share overrideUrl, so old and new WebView versions treat links alike.
            return overrideUrl(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return overrideUrl(view, request.getUrl().toString());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after the base handling; with no listener, nothing is reported.
            if (pageFinishedListener != null)
                pageFinishedListener.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older callback passes every error it gets, with no main-frame check.
            if (errorListener != null)
                errorListener.onError(view, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // only a failed page counts, not one of its images or scripts
            if (request.isForMainFrame() && errorListener != null)
                errorListener.onError(view, WebCompat.getErrorDescription(error, "Ошибка загрузки страницы"), request.getUrl().toString());
        }
    }

    private class OwnChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progressListener != null)
                progressListener.onProgress(view, newProgress);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // Returning false tells the WebView no chooser was shown.
            if (activity == null)
                return false;
            // An earlier unanswered request is answered with null, as cancelled, before the new
            // one replaces it.
            if (filePathCallback != null)
                filePathCallback.onReceiveValue(null);
            filePathCallback = callback;
            try {
                // The chosen files come back through the activity to handleActivityResult.
                activity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
            } catch (Exception e) {
                AppLogger.logException(e);
                // On failure the callback is dropped unanswered and false is returned, as if no
                // chooser had been shown.
                filePathCallback = null;
                return false;
            }
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // A new prompt replaces any unanswered one.
            geolocationOrigin = origin;
            geolocationCallback = callback;
            locationPermissionPending = true;
            if (activity == null) {
                resolveGeolocation(false, false);
            } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            } else {
                askLocationOrResolve();
            }
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            // The WebView withdrew the prompt, so the callback is dropped without an answer.
            geolocationCallback = null;
            locationPermissionPending = false;
        }
    }

    // with location off the settings are opened; the owner resolves the request on return
    private void askLocationOrResolve() {
        // Allowed only when location is on; with location off and no activity the request is
        // denied.
        if (isLocationEnabled() || activity == null) {
            resolveGeolocation(isLocationEnabled(), false);
            return;
        }
        // Set here and cleared in this class only when opening fails; the owner is expected to
        // resolve the request when the user returns.
        settingsOpened = true;
        try {
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception e) {
            AppLogger.logException(e);
            settingsOpened = false;
            resolveGeolocation(false, false);
        }
    }

    public boolean isLocationEnabled() {
        // Location counts as on when either the GPS or the network provider is enabled; with no
        // LocationManager it counts as off.
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null)
            return false;
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Every call in this class passes retain as false, so the WebView does not remember the answer
     * and the page asks again next time.
     */
    public void resolveGeolocation(boolean allow, boolean retain) {
        GeolocationPermissions.Callback callback = geolocationCallback;
        // Cleared before invoking, so a second call finds no callback and does nothing.
        geolocationCallback = null;
        locationPermissionPending = false;
        if (callback != null)
            callback.invoke(geolocationOrigin, allow, retain);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other codes return false so the activity can handle them itself.
        if (requestCode != FILE_CHOOSER_REQUEST)
            return false;
        ValueCallback<Uri[]> callback = filePathCallback;
        filePathCallback = null;
        if (callback != null)
            callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        return true;
    }

    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != LOCATION_PERMISSION_REQUEST)
            return false;
        // An empty result array, as from an interrupted request, counts as denied.
        boolean granted = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted)
            askLocationOrResolve();
        else
            resolveGeolocation(false, false);
        return true;
    }
}
