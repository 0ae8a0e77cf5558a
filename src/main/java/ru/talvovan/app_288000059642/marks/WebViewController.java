/*
 * Drives a WebView screen together with its error panel, loading indicator, swipe-to-refresh and
 * header panel. The constructor only stores configuration. bindViews attaches the views and runs
 * initViews, which wires listeners and JavaScript bridges and can load the start URL. The bridge
 * objects only post EventBus codes 130 to 134, and handleMessage reacts to those same codes: it
 * toggles the AJAX loading flag, opens links, forwards strings to the interceptor and drives a
 * custom back stack. Load errors go through onWebViewError to showOfflineError, which hides the
 * WebView and starts a connectivity poll; that poll posts event 51, which handleMessage turns into
 * reloadPage. The methods share the loading flags, isOffline with pendingUrl, urlHistory with
 * backButtonOverridden, and clearHistoryOnLoad.
 */
package ru.talvovan.app_288000059642.marks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashSet;
import java.util.Stack;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DeepLinkRouter;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.OwnWebView;
import ru.talvovan.app_288000059642.utils.SendReportDialog;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;
import ru.talvovan.app_288000059642.utils.WebCompat;

/**
 * Контроллер WebView: загрузка стартовой страницы, панель ошибки сети,
 * индикатор загрузки, информационная панель и обработка сообщений.
 */
public class WebViewController implements View.OnClickListener {
    /**
     * Акцентный цвет, используемый в элементах WAUC.
     */
    public static final int ACCENT_COLOR = Color.parseColor("#57658a");

    /**
     * Ссылка на активность, управляющую навигацией.
     */
    private BaseActivity activity;
    /**
     * Компонент отображения веб-страницы.
     */
    private OwnWebView webView;
    /**
     * Контейнер с сообщением об ошибке
     */
    private ScrollView errorScroll;
    /**
     * Изображение ошибки.
     */
    private ImageView errorImage;
    /**
     * Заголовок модуля ошибки
     */
    private TextView errorTitle;
    /**
     * Текст ошибки
     */
    private TextView errorMessage;
    /**
     * Кнопка перезагрузки страницы
     */
    private Button retryButton;
    /**
     * Кнопка перехода в настройки сети
     */
    private Button networkSettingsButton;
    /**
     * Кнопка отправки технического отчёта.
     */
    private Button sendReportButton;
    /**
     * ImageView индикатора загрузки.
     */
    private ImageView loadingView;
    /**
     * Виджет, реализующий жест свайпа обновления.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Полезная нагрузка, передаваемая IconAnimator.
     */
    private Object payload;
    /**
     * Дополнительная кнопка (скрывается при инициализации).
     */
    private Button extraButton;

    /**
     * Флаг отсутствия сети.
     */
    private boolean isOffline = false;
    /**
     * Показывать всплывающее сообщение при ошибке загрузки.
     */
    private boolean showErrorToast = false;
    /**
     * URL, на котором произошла ошибка сети.
     */
    private String pendingUrl = null;
    /**
     * Флаг однократной инициализации индикатора загрузки.
     */
    private boolean loadingInitialized = false;
    /**
     * Отложенная проверка соединения по таймеру.
     */
    private Runnable connectivityCheck = null;

    /**
     * Флаг, указывающий, нужно ли автоматически добавлять токен авторизации в URL.
     */
    private boolean addTokenAutomatically = true;
    /**
     * Флаг признака идёт ли полноценная загрузка страницы.
     */
    private boolean pageLoading = false;
    /**
     * Флаг признака идёт AJAX-запрос.
     */
    private boolean ajaxLoading = false;
    /**
     * Внутренние отступы кнопок (в пикселях).
     */
    private int paddingPx = -1;
    /**
     * Последний вычисленный стартовый URL.
     */
    private String lastUrl = "";
    /**
     * Флаг переопределения кнопки "Назад".
     */
    private boolean backButtonOverridden = false;
    /**
     * История URL для навигации назад.
     */
    private Stack<String> urlHistory = new Stack<String>();
    /**
     * Очистить историю просмотра после загрузки страницы.
     */
    public boolean clearHistoryOnLoad = false;

    /**
     * Начальный URL для загрузки.
     */
    private String startUrl;
    /**
     * Текст для логирования.
     */
    private String logTag;
    /**
     * Текст нижнего колонтитула, отображаемый, когда отсутствует элемент для вывода.
     */
    private String footerText;
    /**
     * Идентификатор контента.
     */
    private String contentId;
    /**
     * Связанный элемент (при необходимости).
     */
    private Element adEntry;

    /**
     * Обработчик строк, полученных от mobileAjax.
     */
    private UrlInterceptor urlInterceptor;
    /**
     * Дополнительный поставщик иконки.
     */
    private IconProvider iconProvider;
    /**
     * Дополнительный поставщик заголовков; если не задан, заголовки скрываются.
     */
    private HeaderProvider headerProvider;

    /**
     * Флаг расширенной разметки шапки для связанного элемента.
     */
    private boolean useAdLayout;

    /**
     * Кнопка-иконка рядом с заголовком.
     */
    private ImageView iconView;
    /**
     * Дополнительная иконка.
     */
    private ImageView detailIcon;
    /**
     * Иконка внутри верхнего блока.
     */
    private ImageView thumbnailIcon;
    /**
     * Иконка логотипа.
     */
    private ImageView logoIcon;
    /**
     * Иконка ленты (ribbon).
     */
    private ImageView ribbonIcon;
    /**
     * Корневой контейнер информационной панели.
     */
    private LinearLayout infoPanel;
    /**
     * TextView с основным заголовком.
     */
    private TextView titleView;
    /**
     * TextView с подзаголовком.
     */
    private TextView subtitleView;
    /**
     * Текст нижнего колонтитула; показывается, когда нет связанного контента.
     */
    private TextView footerTitle;

    /**
     * Создаёт контроллер с заданными параметрами.
     *
     * @param startUrl       адрес стартовой страницы
     * @param userAgent      не используется
     * @param logTag         идентификатор для логов
     * @param addToken       нужно ли автоматически добавлять токен авторизации
     * @param showToastError нужно ли показывать всплывающее сообщение при ошибке
     * @param footerText     текст колонтитула при отсутствии элемента
     * @param contentId      id contentId
     * @param startUrlType   не используется
     * @param entry          связанный элемент, если таковой имеется
     * @param interceptor    обработчик строк от mobileAjax
     * @param iconProvider   поставщик иконки для заголовка
     * @param headerProvider поставщик текста заголовка и подзаголовка
     * @param ex2Layout      нужно ли использовать расширенную разметку шапки
     */
    public WebViewController(String startUrl, String userAgent, String logTag, boolean addToken,
                             boolean showToastError, String footerText, String contentId, String startUrlType,
                             Element entry, UrlInterceptor interceptor, IconProvider iconProvider,
                             HeaderProvider headerProvider, boolean ex2Layout) {
        // Only configuration is stored here and no view exists yet, so bindViews must run before
        // any method that touches webView, the error panel or the header views.
        this.startUrl = startUrl;
        this.logTag = logTag;
        this.addTokenAutomatically = addToken;
        this.showErrorToast = showToastError;
        this.footerText = footerText;
        this.contentId = contentId;
        this.adEntry = entry;
        if (adEntry != null) {
            // setUserFlags is applied to every non-null entry, here as well as in updateContent
            // and updateView; a null entry skips it.
            SessionManager.setUserFlags(adEntry);
        }
        this.urlInterceptor = interceptor;
        this.iconProvider = iconProvider;
        this.headerProvider = headerProvider;
        this.useAdLayout = ex2Layout;
    }

    // Dieser Callback wird ausgeführt, bevor der Rückwärtsknopf verarbeitet wird.
    private void onBeforeBack() {
    }

    /**
     * Запускает отложенную проверку соединения.
     */
    private void scheduleConnectivityCheck() {
        // Cancelling first removes any queued check from WakeLockJobQueue and nulls the field, so
        // the null check below always builds a fresh Runnable and at most one check is pending
        // after each call.
        cancelConnectivityCheck();
        if (connectivityCheck == null) {
            connectivityCheck = new Runnable() {
                @Override
                public void run() {
                    // Polling loop: while the network is down it re-queues itself; once the
                    // network is back it posts event 51, and handleMessage reloads only if
                    // isOffline is still set at that moment.
                    if (NClient.isNetworkAvailable()) {
                        AppLogger.logInfo(logTag, "send RM_CONNECTIVITY_CHANGED");
                        EventBus.post(51);
                    } else {
                        // The same Runnable instance is re-queued, so cancelConnectivityCheck can
                        // still remove it by reference.
                        WakeLockJobQueue.addDelayedJob(connectivityCheck, 10000);
                    }
                }
            };
        }
        // The first check runs after 5000 ms and later ones every 10000 ms. While offline, checks
        // therefore fall at about 5 s, 15 s, 25 s and so on after the error.
        WakeLockJobQueue.addDelayedJob(connectivityCheck, 5000);
    }

    /**
     * Отменяет отложенную проверку соединения.
     */
    private void cancelConnectivityCheck() {
        if (connectivityCheck == null) {
            return;
        }
        WakeLockJobQueue.removeJob(connectivityCheck);
        connectivityCheck = null;
    }

    /**
     * Возвращает итоговый URL для загрузки с учётом добавления токена.
     */
    private String resolveStartUrl() {
        // lastUrl first takes the raw start URL, so the finally block logs that value when token
        // handling is off or when a step below throws.
        lastUrl = startUrl;
        try {
            if (addTokenAutomatically) {
                // Template tokens are replaced in startUrl itself, so the stored start URL is
                // rewritten and later calls work on the already-replaced value.
                startUrl = SessionManager.replaceTemplateTokens(startUrl);
                // This step needs a bound webView. The token-bearing URL is both returned and
                // remembered in lastUrl, which sendHtmlReport later logs.
                String url = webView.appendAuthToken(startUrl);
                lastUrl = url;
                return url;
            }
            return lastUrl;
        } finally {
            // Runs on both return paths and on exceptions, logging whatever URL ended up in
            // lastUrl.
            AppLogger.logInfo(logTag, String.format("startUrl=%s", lastUrl));
        }
    }

    /**
     * Инициализирует элементы интерфейса, подписывает обработчики и запускает
     * загрузку стартовой страницы.
     */
    private void initViews(boolean needStart) {
        // Precondition: bindViews has set webView, swipeRefresh, errorScroll, errorImage, both
        // text views and all three buttons. Only loadingView and extraButton are null-checked
        // here.
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Pull-to-refresh takes one of two paths. If the error panel is showing it retries through
        // reloadPage, which loads pendingUrl; otherwise it stops and reloads the current page.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AppLogger.logInfo("WAUC", "refresh");
                if (webView == null) {
                    AppLogger.logError("WAUC", "refresh !noBrowser");
                } else {
                    // Posting defers the work to the WebView's queue, so the visibility and null
                    // checks run at that later moment rather than during the gesture callback.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (errorScroll != null && errorScroll.getVisibility() == View.VISIBLE) {
                                AppLogger.logInfo("WAUC", "refresh post reloadFromError");
                                reloadPage();
                            } else if (webView != null) {
                                AppLogger.logInfo("WAUC", "refresh post reload");
                                webView.stopLoading();
                                webView.reload();
                            } else {
                                AppLogger.logError("WAUC", "refresh post !noBrowser");
                            }
                            // The spinner is stopped after either branch, including when no
                            // WebView is bound.
                            swipeRefresh.setRefreshing(false);
                        }
                    });
                }
                // The gesture is disabled again after each refresh, matching the disabled state
                // set during setup.
                swipeRefresh.setEnabled(false);
            }
        });

        swipeRefresh.setEnabled(false);

        // The indicator starts hidden, so the comparison between current visibility and the wanted
        // state in updateLoadingIndicator begins from a known value.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        webView.activity = activity;
        webView.resetWebSettings();
        webView.setScrollbarFadingEnabled(false);
        webView.setOurUrlCheckerInterface(new OwnWebView.UrlCheckerListener() {
        });
        // Each URL the WebView reports is offered to DeepLinkRouter through shouldOverrideUrl, and
        // that boolean is handed back to the WebView unchanged.
        webView.setUrlProcessedInterface(new OwnWebView.UrlProcessedListener() {
            @Override
            public boolean shouldHandleUrl(String url) {
                return WebViewController.this.shouldOverrideUrl(url);
            }
        });
        // Load errors go to onWebViewError, which may show a toast and then calls
        // showOfflineError.
        webView.setWebViewErrorInterface(new OwnWebView.ErrorListener() {
            @Override
            public void onError(WebView view, String description, String failingUrl) {
                WebViewController.this.onWebViewError(view, description, failingUrl);
            }
        });
        webView.setWebViewProgressInterface(new OwnWebView.ProgressListener() {
            @Override
            public void onProgress(WebView view, int progress) {
                // Progress strictly between 0 and 100 counts as page loading: 35 sets pageLoading,
                // while 0 or 100 clears it. The indicator shows while either this flag or
                // ajaxLoading is set.
                pageLoading = progress > 0 && progress < 100;
                updateLoadingIndicator();
            }
        });
        webView.setNeedToAutoAddToken(addTokenAutomatically);
        // Four objects are exposed to page scripts under these names. Each one only posts an
        // EventBus code from 130 to 134, and handleMessage does the actual work for those codes.
        webView.addJavascriptInterface(new AjaxHandler(activity), "ajaxHandler");
        webView.addJavascriptInterface(new OpenPrHandler(activity), "openPrHandler");
        webView.addJavascriptInterface(new MobileAjaxHandler(activity), "mobileAjax");
        webView.addJavascriptInterface(new BackBtnAjaxHandler(activity), "backBtnAjax");
        webView.setWebViewPageFinishedInterface(new OwnWebView.PageFinishedListener() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Injektion der Handler-Funktionen
                view.loadUrl("javascript:$(document).ajaxStart(function (event, request, settings) { ajaxHandler.ajaxBegin(); });");
                // These hooks use the page's jQuery $: ajaxStart calls ajaxHandler.ajaxBegin and
                // ajaxComplete calls ajaxDone, which arrive as events 130 and 131 and drive
                // ajaxLoading. They are injected again after every finished page load.
                view.loadUrl("javascript:$(document).ajaxComplete(function (event, request, settings) { ajaxHandler.ajaxDone(); });");
                // Defines a page-level open_pr_link that opens the given link with window.open and
                // a _blank target.
                view.loadUrl("javascript:function open_pr_link(link) {\n" +
                        "          window.open(link, \"_blank\");\n" +
                        "      }");

                // Geplanter Verlauf loeschen
                if (clearHistoryOnLoad) {
                    // The flag is reset before clearing, so history is wiped only on the first
                    // finished load after loadStartPage(true); later navigations keep their
                    // history.
                    clearHistoryOnLoad = false;
                    if (view != null) {
                        // Verlauf loeschen
                        view.clearHistory();
                    }
                }
            }
        });
        if (extraButton != null) {
            extraButton.setVisibility(View.GONE);
        }
        // The error panel starts hidden; showOfflineError reveals it, and reloadPage and refresh
        // hide it again.
        errorScroll.setVisibility(View.GONE);
        // All panel texts and buttons use the messages font size from FontSettingsController.
        float size = FontSettingsController.getMessagesTextSize();
        // The error image is forced to a 150 dp square converted to pixels, for example 450 px at
        // a display density of 3.0, and FIT_XY stretches the drawable to fill it.
        int dp150 = TextStyleUtils.dpToPx(150.0F, activity);
        TextStyleUtils.setImageSize(errorImage, dp150, dp150);
        errorImage.setScaleType(ImageView.ScaleType.FIT_XY);
        errorImage.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_empty;vmg_no_internet"));

        int colorBlack = Color.parseColor("#000000"); // (0x000000)
        int colorWhite = Color.parseColor("#FFFFFF"); // (0xFFFFFF)

        TextStyleUtils.applyTextStyle(errorTitle, activity, size);
        errorTitle.setTypeface(errorTitle.getTypeface(), Typeface.BOLD);
        errorTitle.setTextColor(colorBlack);
        TextStyleUtils.applyTextStyle(errorMessage, activity, size);
        errorMessage.setTextColor(colorBlack);

        TextStyleUtils.applyTextStyle(retryButton, activity, size);
        retryButton.setTextColor(colorWhite);
        retryButton.setText("Повторить попытку");
        retryButton.setAllCaps(false);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadPage();
            }
        });

        TextStyleUtils.applyTextStyle(networkSettingsButton, activity, size);
        networkSettingsButton.setTextColor(colorWhite);
        networkSettingsButton.setText("Настройки сети");
        networkSettingsButton.setAllCaps(false);
        networkSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens the network settings screen through an explicit component name. Any
                    // exception thrown while building or starting the intent is swallowed, so the
                    // button then simply does nothing.
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.setClassName("com.android.phone", "com.android.phone.NetworkSetting");
                    BaseActivity.startActivitySafe(activity, intent, "wauc:webSettings");
                } catch (Exception e) {
                }
            }
        });

        TextStyleUtils.applyTextStyle(sendReportButton, activity, size);
        sendReportButton.setTextColor(Color.parseColor("#FFFFFF"));
        sendReportButton.setText("Отправить отчет");
        sendReportButton.setAllCaps(false);
        sendReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If getReportInfo throws, the report code falls back to "no_info>no_inet_dialog";
                // otherwise it is the report info followed by ">no_inet_dialog".
                String info = "no_info";
                try {
                    info = activity.getReportInfo();
                } catch (Exception e) {
                }
                String reportCode = String.format("%s>no_inet_dialog", info);
                SendReportDialog.showReportDialog(activity, reportCode, false);
            }
        });
        // The report button is hidden when the panel is set up.
        sendReportButton.setVisibility(View.GONE);

        // styleButton reads each button's current background and typeface, so it runs after
        // applyTextStyle and the text settings above.
        styleButton(retryButton);
        styleButton(networkSettingsButton);
        styleButton(sendReportButton);

        // With needStart false only the views are prepared, and the first load has to come from
        // loadStartPage or reloadPage.
        if (needStart) {
            // Startseite + Auth_Token
            String resolved = resolveStartUrl();
            webView.loadUrl(resolved);
        }
    }

    /**
     * Стилизация кнопок error-панели: акцентный цвет фона, жирный шрифт и отступы.
     *
     * @param button кнопка для стилизации (может быть null)
     */
    private void styleButton(Button button) {
        if (button == null) {
            return;
        }

        // Padding is computed once and cached; paddingPx starts at -1, so the first styled button
        // triggers the conversion of 35 dp. Only left and right padding change, top and bottom are
        // kept.
        if (paddingPx <= 0) {
            paddingPx = TextStyleUtils.dpToPx(35.0F, activity);
        }
        // The background is cloned from its constant state and mutated, so recolouring it does not
        // change other views that share the same drawable state. The cast requires the background
        // to be a GradientDrawable.
        Drawable drawable = button.getBackground().getConstantState().newDrawable().mutate();
        ((GradientDrawable) drawable).setColor(ACCENT_COLOR);
        WebCompat.setBackgroundCompat(button, drawable);
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setPadding(paddingPx, button.getPaddingTop(),
                paddingPx, button.getPaddingBottom());
    }

    /**
     * Обновляет информационную панель, отображая иконку, заголовок и логотип.
     */
    private void updateInfoPanel() {
        // Returns until bindFooterViews has supplied all seven header views; infoPanel alone may
        // stay null.
        if (iconView == null || detailIcon == null || thumbnailIcon == null
                || logoIcon == null || ribbonIcon == null || titleView == null
                || subtitleView == null) {
            return;
        }
        // Without an IconProvider, or when it returns null, the icon view becomes INVISIBLE rather
        // than GONE and so keeps its place in the layout.
        Drawable iconDrawable = iconProvider != null ? iconProvider.getIcon() : null;
        iconView.setImageDrawable(iconDrawable);
        // The measured icon width becomes the info panel's width below, unless the extended layout
        // replaces it.
        iconView.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int iconW = iconView.getMeasuredWidth();
        int iconH = iconView.getMeasuredHeight();
        iconView.setOnClickListener(this);
        iconView.setVisibility(iconDrawable != null ? View.VISIBLE : View.INVISIBLE);

        // The extended header needs both the flag and an entry. ElementTabs.layoutHeader arranges
        // the header images around the entry and returns a size whose x value replaces the panel
        // width.
        if (useAdLayout && adEntry != null) {
            Point layoutSize = ElementTabs.layoutHeader(
                    adEntry,
                    ribbonIcon,
                    detailIcon,
                    thumbnailIcon,
                    iconView,
                    logoIcon,
                    iconW,
                    iconH,
                    payload);
            iconW = layoutSize.x;
        }
        else {
            // Outside the extended layout every extra header image is hidden.
            ribbonIcon.setVisibility(View.GONE);
            detailIcon.setVisibility(View.GONE);
            thumbnailIcon.setVisibility(View.GONE);
            logoIcon.setVisibility(View.GONE);
            ribbonIcon.setVisibility(View.GONE);
        }
        String title = null;
        String subtitle = null;
        // Title and subtitle are shown only when non-null, so an empty string still leaves its
        // view visible. Without a HeaderProvider both views are hidden.
        if (headerProvider != null) {
            title = headerProvider.getTitle();
            subtitle = headerProvider.getSubtitle();
        }
        if (title != null) {
            titleView.setText(title);
            // Title clicks go to onClick, which opens the entry's details when content exists.
            titleView.setOnClickListener(this);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (subtitle != null) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        if (infoPanel != null) {
            // The panel is full height and exactly iconW wide; for example, a 48 px icon gives a
            // 48 px wide panel.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.width = iconW;
            infoPanel.setLayoutParams(lp);
            infoPanel.setOnClickListener(this);
        }
    }

    /**
     * Включает или скрывает индикатор загрузки в зависимости от текущих
     * флагов loading и ajaxLoading.
     */
    private void updateLoadingIndicator() {
        if (loadingView == null) {
            return;
        }
        // Returns early when visibility already matches the wanted state, so IconAnimator is only
        // touched on a change between shown and hidden.
        boolean visible = loadingView.getVisibility() == View.VISIBLE;
        boolean shouldShow = pageLoading || ajaxLoading;
        if (visible == shouldShow) {
            return;
        }

        // Every transition first registers id 444 with false; only when showing is it registered
        // again with true, so hiding leaves the false registration in place.
        IconAnimator.registerTarget(444, loadingView, false, "webAppLoading", payload);

        if (shouldShow) {
            // prepareLoadingImage runs once per controller, on the first time the indicator is
            // shown.
            if (!loadingInitialized) {
                BaseActivity.prepareLoadingImage(loadingView);
                loadingInitialized = true;
            }

            IconAnimator.registerTarget(444, loadingView, true, "webAppLoading", payload);
        }
        loadingView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Обрабатывает результат вызова startActivityForResult из WebView.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no WebView is bound; otherwise the WebView decides whether the result
        // belonged to it.
        return webView != null && webView.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Обрабатывает результат запроса разрешений, инициированный WebView.
     */
    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same pattern as handleActivityResult, applied to permission results.
        return webView != null && webView.handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Отправляет текущий HTML-код страницы в диалоге отчёта.
     */
    public boolean sendHtmlReport() {
        if (webView == null) {
            return false;
        }
        // The tag falls back to "(empty)" and is used both in the log lines and in the report
        // code.
        final String tag = StringUtils.orDefault(logTag, "(empty)");
        AppLogger.logError(tag, "startUrl=" + lastUrl);
        // evaluateJavascript exists only from API level 19 (KitKat); on older devices nothing is
        // sent and false is returned.
        if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            // The script returns the html element's innerHTML. The callback receives it as a
            // JSON-encoded string, logs it, and opens the report dialog with code
            // info>tag>WebAppOwnlog, for example "no_info>(empty)>WebAppOwnlog".
            webView.evaluateJavascript(
                    "(function() { " +
                            "return (document.getElementsByTagName(\"html\")[0].innerHTML); " +
                            "})();",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String html) {
                            AppLogger.logError(tag, "html=" + html);
                            String info;
                            try {
                                info = activity.getReportInfo();
                            } catch (Exception ex) {
                                info = "no_info";
                            }
                            final String reportCode = String.format(
                                    "%s>%s>WebAppOwnlog", info, tag);
                            SendReportDialog.showReportDialog(activity, reportCode, true);
                        }
                    });
            // True means only that the script was started; the dialog appears later, when the
            // callback runs.
            return true;
        }
        return false;
    }

    // Перезагрузка
    public void reloadPage() {
        // Stops the offline polling and clears isOffline before reloading, so an event 51 that
        // arrives late no longer triggers a second reload.
        cancelConnectivityCheck();
        isOffline = false;
        // pendingUrl is used once. A second reloadPage with no new error reloads the current page
        // instead of the failed URL.
        String url = pendingUrl;
        pendingUrl = null;
        if (errorScroll != null) {
            errorScroll.setVisibility(View.GONE);
        }
        if (webView != null) {
            // Loads the URL that failed, or reloads the current page when none is stored, and makes
            // the WebView visible again after showOfflineError hid it.
            if (url != null) {
                webView.loadUrl(url);
            } else {
                webView.reload();
            }
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Привязывает элементы нижнего колонтитула.
     */
    public void bindFooterViews(TextView footerTitle,
                                ImageView iconView,
                                ImageView detailIcon,
                                ImageView thumbnailIcon,
                                ImageView logoIcon,
                                ImageView ribbonIcon,
                                LinearLayout infoPanel,
                                LinearLayout topLeft,
                                LinearLayout topRight,
                                TextView titleView,
                                TextView subtitleView) {
        // Only references are stored; updateView, or an event handled in handleMessage, fills them
        // later through updateInfoPanel.
        this.footerTitle = footerTitle;
        this.iconView = iconView;
        this.detailIcon = detailIcon;
        this.thumbnailIcon = thumbnailIcon;
        this.logoIcon = logoIcon;
        this.ribbonIcon = ribbonIcon;
        this.infoPanel = infoPanel;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * Задаёт новые данные контента.
     */
    public void updateContent(String startUrl, String type, String footerText, Element entry) {
        // Nothing is reloaded or redrawn here. loadStartPage, updateView and describe read the new
        // values on their next call.
        this.startUrl = startUrl;
        this.footerText = footerText;
        this.adEntry = entry;
        if (adEntry != null) {
            SessionManager.setUserFlags(adEntry);
        }
    }

    /**
     * Позволяет подключить внешние компоненты и выполнить их настройку.
     */
    public void bindViews(BaseActivity activity,
                          OwnWebView webView,
                          ScrollView errorLayout,
                          ImageView img,
                          TextView errorTitle,
                          TextView errorMsg,
                          Button retryBtn,
                          Button netSettingBtn,
                          Button sendReportButton,
                          ImageView loadingView,
                          SwipeRefreshLayout swipe,
                          boolean startLoad,
                          Object payload,
                          Button extraButton) {
        // All views are stored before initViews runs, because initViews and resolveStartUrl
        // dereference them. startLoad is passed through as needStart.
        this.activity = activity;
        this.webView = webView;
        this.errorScroll = errorLayout;
        this.errorImage = img;
        this.errorTitle = errorTitle;
        this.errorMessage = errorMsg;
        this.retryButton = retryBtn;
        this.networkSettingsButton = netSettingBtn;
        this.sendReportButton = sendReportButton;
        this.loadingView = loadingView;
        this.swipeRefresh = swipe;
        this.payload = payload;
        this.extraButton = extraButton;
        initViews(startLoad);
    }

    /**
     * Отображает сообщение о проблемах с сетью, если интернет недоступен.
     */
    public void showOfflineError(String url) {
        // Does nothing before bindViews has supplied the error panel.
        if (errorScroll == null) {
            return;
        }
        // The panel appears only when the network is really unavailable. With a connection nothing
        // changes here apart from isOffline being reset to false.
        isOffline = !NClient.isNetworkAvailable();
        if (isOffline) {
            // The WebView is stopped, blanked and hidden; reloadPage is what makes it visible
            // again.
            webView.stopLoading();
            webView.clearView();
            webView.setVisibility(View.INVISIBLE);
            // Remembers the failed URL, so retry, pull-to-refresh or reconnection load it instead
            // of reloading whatever page is current.
            pendingUrl = url;
            scheduleConnectivityCheck();
            errorTitle.setText("Нет соединения с сервером!");
            errorMessage.setText("Пожалуйста, проверьте подключение к сети и повторите попытку.");
            // This panel hides the network settings button and leaves the retry button in view.
            networkSettingsButton.setVisibility(View.GONE);
            errorScroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Передаёт URL в DeepLinkRouter.
     * @param url проверяемый адрес
     * @return <code>true</code>, если URL обработан
     */
    public boolean shouldOverrideUrl(String url) {
        try {
            // A DeepLinkRouter result of 0 or more counts as handled. A negative result, or any
            // exception, makes this return false, and the exception is logged together with the
            // URL.
            return DeepLinkRouter.openUrl(url, activity, false) >= 0;
        } catch (Exception ex) {
            AppLogger.logException(ex);
            AppLogger.logErrorWithThrowable(logTag, String.format("!!! urlProcessed exception url=\"%s\"", StringUtils.orDefault(url, "(null)")), ex);
            return false;
        }
    }

    /**
     * Проверяет, относится ли код к действиям связанного элемента.
     */
    public boolean isActionCode(int code) {
        // Requires a bound entry. Codes 10026 to 10029 are the four actions labelled in
        // getActionLabel and carried out by handleActionCode.
        if (adEntry == null) {
            return false;
        }
        switch (code) {
            case 10026:
            case 10027:
            case 10028:
            case 10029:
                return true;
            default:
                return false;
        }
    }

    /**
     * Возвращает заголовок действия по идентификатору кода.
     */
    public String getActionLabel(int code) {
        // The labels do not depend on adEntry; any other code yields null.
        switch (code) {
            case 10026:
                return "Сообщения";
            case 10027:
                return "Канал";
            case 10028:
                return "Пометки";
            case 10029:
                return "Информация";
            default:
                return null;
        }
    }

    /**
     * Обрабатывает сообщения шины событий.
     */
    public boolean handleMessage(Message msg) {
        // Only cases that end in break, namely 130 and 131 with a matching marker, reach
        // updateLoadingIndicator and return true. Every other path returns directly without
        // touching the indicator.
        switch (msg.what) {
            // Any event 86 with a non-null payload redraws the footer or header panel through
            // updateView.
            case 86:
                if (msg.obj != null) {
                    updateView();
                }
                return false;
            case 3:
            case 9:
            // These events redraw only when Element.containsValue finds the bound entry in the
            // payload; without an entry they are ignored.
            case 10: {
                if (adEntry == null) return false;
                if (msg.obj != null) {
                    if (Element.containsValue(msg.obj, adEntry)) {
                        updateView();
                    }
                }
            }
            return false;

            // Posted by the connectivity check. The page reloads only if the panel is still in the
            // offline state and the network is up when the message is handled.
            case 51:
                if (isOffline && NClient.isNetworkAvailable()) {
                    reloadPage();
                }
                return false;

            case 64:
            case 65:
            case 67:
                // These events redraw only for the extended header layout with an entry.
                if (adEntry != null && useAdLayout) {
                    updateView();
                }
                return false;

            // The payload must equal the marker string that AjaxHandler posts; any other payload
            // leaves the event unhandled, and the indicator is not updated.
            case 130:
                // ajaxHandler.ajaxBegin
                if (msg.obj != null && msg.obj.equals("WebAppUrlAjaxHandler")) {
                    ajaxLoading = true;
                } else {
                    return false;
                }
                break;

            case 131:
                // ajaxHandler.ajaxDone
                if (msg.obj != null && msg.obj.equals("WebAppUrlAjaxHandler")) {
                    ajaxLoading = false;
                } else {
                    return false;
                }
                break;

            // Event 132 is posted by openPrHandler. The link goes through StringUtils.checkLink
            // and is then opened with an ACTION_VIEW intent; an exception from either step returns
            // false.
            case 132:
                // openPrHandler, Aufruf von open_pr_link
                if (msg.obj == null || !(msg.obj instanceof String)) {
                    return false;
                } else {
                    try {
                        String link = (String) msg.obj;
                        StringUtils.checkLink(link);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        BaseActivity.startActivitySafe(activity, intent, logTag + " jscript external_url=" + link);
                    } catch (Exception ex) {
                        return false;
                    }
                    return true;
                }

            case 133: {
                // mobileAjax
                if (msg.obj == null || !(msg.obj instanceof String)) {
                    return false;
                } else {
                    // The interceptor's answer becomes this method's return value; without an
                    // interceptor the string is dropped.
                    if (urlInterceptor != null) {
                        return this.urlInterceptor.handleUrl((String) msg.obj);
                    } else {
                        return false;
                    }
                }
            }

            // After the first backBtnAjax event, handleBackPressed uses the custom back logic for
            // the rest of this controller's life. A non-empty string is the target of the back
            // arrow, and an empty or missing one hides it.
            case 134: {
                // backBtnAjax
                backButtonOverridden = true;
                boolean isUrl = false;
                String url = null;
                if (msg.obj != null && msg.obj instanceof String) {
                    url = (String) msg.obj;
                    isUrl = url.length() > 0;
                }

                // The current history item is pushed onto urlHistory only when it differs from the
                // target, ignoring auth_token. For example, a target "/list" and a current
                // "/list?auth_token=x" compare equal, which hides the arrow and pushes nothing.
                WebBackForwardList history = webView.copyBackForwardList();
                if (history != null) {
                    final WebHistoryItem item = history.getCurrentItem();
                    if (item != null) {
                        String itemUrl = item.getOriginalUrl();
                        if (itemUrl != null) {
                            if (isUrl) {
                                HashSet<String> ignoreParams = new HashSet<String>();
                                ignoreParams.add("auth_token");
                                isUrl = !StringUtils.sameUrl(url, itemUrl, ignoreParams);
                                if (isUrl) {
                                    urlHistory.add(itemUrl);
                                }
                            }
                        }
                    }
                }

                ImageView restoreBackBtn = null;
                View.OnClickListener restoreBackListener = null;
                if (activity != null && activity.backButton != null) {
                    final String restoreUrl = url;
                    if (isUrl) {
                        restoreBackBtn = activity.backButton;
                        restoreBackBtn.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_ic_arrow_back"));
                        restoreBackListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // On tap the target first gets the token appended. urlHistory is
                                // then searched from the top for the same URL, again ignoring
                                // auth_token, and skipCount counts the entries passed over.
                                String nextUrl = webView.appendAuthToken(restoreUrl);
                                HashSet<String> ignoreParams = new HashSet<String>();
                                ignoreParams.add("auth_token");
                                int skipCount = 0;
                                boolean foundUrl = false;
                                for (int i = urlHistory.size() - 1; i >= 0; i--) {
                                    String histUrl = urlHistory.get(i);
                                    foundUrl = StringUtils.sameUrl(nextUrl, histUrl, ignoreParams);
                                    if (foundUrl) {
                                        // Bereits oben im Verlauf => nichts tun
                                        if (skipCount == 0) {
                                            return;
                                        }
                                        break;
                                    }
                                    skipCount++;
                                }
                                // A match found below the top pops skipCount+1 entries, meaning
                                // the match and everything above it. For stack [A,B,C] and target
                                // A, skipCount reaches 2 and three pops empty the stack. A match
                                // on the top returns earlier without loading.
                                if (foundUrl) {
                                    // den Stapel bis zum gefundenen Eintrag loeschen
                                    while (skipCount >= 0) {
                                        urlHistory.pop();
                                        skipCount--;
                                    }
                                }
                                // The target is loaded whether or not it was found; when it was
                                // not found the stack is left unchanged.
                                webView.loadUrl(nextUrl);
                            }
                        };
                    }
                }
                // Setzen/Ersetzen
                if (activity != null && activity.backButton != null) {
                    // The arrow is visible with the restore listener only when a distinct target
                    // exists; otherwise it is hidden and its listener is cleared.
                    activity.backButton.setVisibility(isUrl ? View.VISIBLE : View.GONE);
                    activity.backButton.setOnClickListener(isUrl ? restoreBackListener : null);
                }
            }
            // Returns false even after updating the back button and urlHistory.
            return false;

            default:
                return false;
        }
        updateLoadingIndicator();
        return true;
    }

    /**
     * Завершает отложенный запрос геолокации после возврата из настроек.
     */
    public void refreshWebView() {
        // Acts only after the WebView has flagged that settings were opened. Clearing the flag
        // means one return from settings resolves the request once.
        if (webView == null || !webView.settingsOpened) {
            return;
        }
        webView.settingsOpened = false;
        // Geolocation is granted only when a location request was pending and location is now
        // enabled; otherwise it is resolved as denied.
        boolean enabled = webView.locationPermissionPending && webView.isLocationEnabled();
        webView.resolveGeolocation(enabled, false);
    }

    // === ОШИБКИ ===
    public void onWebViewError(WebView view, String description, String failingUrl) {
        if (view == null) {
            return;
        }

        // Logs and toasts the description, with "<no_desc>" used for a blank one, followed by the
        // failing URL on a new line.
        if (showErrorToast) {
            String message = description;
            if (message == null || message.trim().length() == 0) {
                message = "<no_desc>";
            }
            AppLogger.logError(logTag, String.format(
                    "doOnWebViewError d=\"%s\" u=\"%s\"", message, StringUtils.orDefault(failingUrl, "<no_url>")));
            Toast.makeText(activity, message + "\r\n url=" + failingUrl, Toast.LENGTH_LONG).show();
        }

        // Runs whether or not a toast was shown; the panel itself appears only when the device is
        // offline.
        showOfflineError(failingUrl);
    }

    /**
     * Выполняет действие связанного элемента по его коду.
     * @param code код действия
     * @return false, если неизвестный тип кода
     */
    public boolean handleActionCode(int code) {
        // Each action first checks access. If checkAccess fails, true is returned, so the code
        // counts as consumed even though nothing is opened.
        if (adEntry == null) {
            return false;
        }
        switch (code) {
            case 10026:
                if (!BaseActivity.checkAccess(activity)) {
                    return true;
                } else {
                    // Messages require the entry to be a Contact; for other entry types the code
                    // is reported as not handled.
                    if (adEntry != null && adEntry instanceof Contact) {
                        BaseActivity.openMessages(activity, adEntry.getId());
                        return true;
                    } else {
                        return false;
                    }
                }
            case 10027:
                if (!BaseActivity.checkAccess(activity)) {
                    return true;
                } else {
                    BaseActivity.openChannel(activity, adEntry);
                    return true;
                }
            case 10028:
                if (!BaseActivity.checkAccess(activity)) {
                    return true;
                } else {
                    BaseActivity.openNotes(activity, adEntry, false);
                    return true;
                }
            case 10029:
                if (!BaseActivity.checkAccess(activity)) {
                    return true;
                } else {
                    BaseActivity.openDetails(activity, adEntry);
                    return true;
                }
            default:
                return false;
        }
    }

    /**
     * Обработчик нажатий на заголовке и в информационной панели.
     */
    @Override
    public void onClick(View v) {
        // Clicks on the title, the icon or the info panel open details only while the controller
        // has content.
        if (!hasContent()) {
            return;
        }

        if (v == null) {
            return;
        }
        if (v.equals(titleView) || v.equals(iconView) || v.equals(infoPanel)) {
            BaseActivity.openDetails(activity, adEntry);
        }
    }

    public boolean hasContent() {
        if (adEntry != null) {
            return true;
        }
        // Content exists when there is an entry or a non-empty contentId; a null or "" id without
        // an entry counts as none.
        return contentId != null && contentId.length() > 0;
    }

    // === Дополнительно ===
    /**
     * Возвращает текстовое описание состояния контроллера.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        // The two parts have no separator. For example, no start URL and an entry of type 2 with
        // id 15 gives "url=(null)ae=2:15".
        sb.append(String.format("url=%s", StringUtils.orDefault(startUrl, "(null)")));
        if (adEntry != null) {
            sb.append(String.format("ae=%d:%d", adEntry.getType(), adEntry.getId()));
        }
        return sb.toString();
    }

    /**
     * Обрабатывает нажатие системной кнопки «Назад».
     */
    public boolean handleBackPressed() {
        onBeforeBack();
        // Once a backBtnAjax event has arrived, back first clicks the visible arrow and then falls
        // back to urlHistory. It no longer uses WebView history.
        if (backButtonOverridden) {
            // Имитируем нажатие кнопки
            if (activity != null && activity.backButton != null && activity.backButton.getVisibility() == View.VISIBLE) {
                activity.backButton.performClick();
                return true;
            }

            // Pops the current entry, then pops the previous one and loads it: [A,B,C] loads B and
            // leaves [A]. With one or zero entries back is not handled.
            if (urlHistory.size() > 1) { // remove current one
                urlHistory.pop();
                String url = urlHistory.pop();
                webView.loadUrl(url);
                return true;
            }

            return false;
        }

        // While a load that will clear history is pending, WebView history is not used for back
        // navigation.
        if (clearHistoryOnLoad) {
            // Ожидание загрузки страницы
            return false;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Update footer or info panel for current content.
     */
    public void updateView() {
        // Without content, the footer gets footerText and a click handler that reloads the start
        // page, unless the activity blocks footer clicks. With content, the header panel is
        // redrawn instead.
        if (!hasContent()) {
            if (footerTitle != null) {
                if (footerText != null) {
                    footerTitle.setText(footerText);
                }
                if (activity == null || !activity.isFooterClickBlocked()) {
                    footerTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onFooterClick();
                        }
                    });
                }
            }
        } else {
            SessionManager.setUserFlags(adEntry);
            updateInfoPanel();
        }
    }

    /**
     * Footer titel click action
     */
    public void onFooterClick() {
        // Reloads the start page and keeps the browsing history.
        loadStartPage(false);
    }

    /**
     * Перезагрузка контента с процедурой авторизации.
     */
    public void loadStartPage(boolean clearHistoryOnLoad) {
        // Does nothing before bindViews has supplied a WebView.
        if (webView != null) {
            // Consumed by the next onPageFinished, which clears history once.
            this.clearHistoryOnLoad = clearHistoryOnLoad;

            // The start URL is resolved again on each call, so template tokens and the auth token
            // are applied fresh.
            String urlWithToken = resolveStartUrl();
            webView.loadUrl(urlWithToken);
        }
    }

    /**
     * Receives strings that page scripts send through the mobileAjax bridge as event 133; its
     * result becomes handleMessage's return value.
     */
    public interface UrlInterceptor {
        boolean handleUrl(String url);
    }

    /**
     * Supplies the header icon; returning null makes the icon view invisible.
     */
    public interface IconProvider {
        Drawable getIcon();
    }

    /**
     * Supplies the header title and subtitle; returning null for either hides the matching view.
     */
    public interface HeaderProvider {
        String getTitle();
        String getSubtitle();
    }

    // === Классы обработчиков ===
    public static class BackBtnAjaxHandler {
        public BackBtnAjaxHandler(Context ctx) {
        }

        @JavascriptInterface
        public void response(String result) {
            EventBus.post(134, 0, 0, result);
        }
    }

    public static class MobileAjaxHandler {
        public MobileAjaxHandler(Context ctx) {
        }

        /**
         * Exposed as mobileAjax; the string is posted as event 133 and forwarded to the
         * UrlInterceptor.
         */
        @JavascriptInterface
        public void response(String result) {
            EventBus.post(133, 0, 0, result);
        }
    }

    public static class OpenPrHandler {
        public OpenPrHandler(Context ctx) {

        }

        /**
         * Exposed as openPrHandler; the link is posted as event 132, which opens it with an
         * external view intent.
         */
        @JavascriptInterface
        public void openPrLink(String link) {
            EventBus.post(132, 0, 0, link);
        }
    }

    public static class AjaxHandler {
        public AjaxHandler(Context ctx) {
        }

        /**
         * Called by the injected jQuery ajaxStart hook; the marker string lets handleMessage
         * accept event 130.
         */
        @JavascriptInterface
        public void ajaxBegin() {
            EventBus.post(130, 0, 0, "WebAppUrlAjaxHandler");
        }

        /**
         * Called by the injected ajaxComplete hook; event 131 clears ajaxLoading.
         */
        @JavascriptInterface
        public void ajaxDone() {
            EventBus.post(131, 0, 0, "WebAppUrlAjaxHandler");
        }
    }
}
