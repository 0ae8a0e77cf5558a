/*
 * Drives an about-application screen. It fills views supplied by the caller with an icon, a title,
 * an edition subtitle and the GroupSeeder.buildHostName text, styles them, and shows or hides two
 * update buttons. The owner must call bindViews first, because it stores the views and runs
 * setupViews once, and every other method reads those fields. Button visibility is recomputed by
 * updateUpgradeVisibility from GroupSeeder, RemoteConfigHelper and UpdateTask state, plus two
 * flags that only message 166 sets. A click either goes back through the close callback, starts an
 * in-app update after a confirmation dialog, or opens the Google Play details page.
 */
package ru.talvovan.app_288000059642.marks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.callbacks.ItemCallback;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.catalog.ClientAppConfig;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.RemoteConfigHelper;
import ru.talvovan.app_288000059642.utils.ResourceIds;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UpdateTask;

public class AboutAppPanel implements View.OnClickListener {
    private BaseActivity activity;
    private ItemCallback listener;
    /**
     * Invoked by notifyBack when the tech icon or tech text is clicked; when it is null those
     * clicks do nothing.
     */
    private Callback closeCallback;
    private TextView titleText;
    private ImageView iconView;
    private TextView versionText;
    private TextView buildText;
    private ImageView techIcon;
    private TextView techText;
    private LinearLayout upgradeLayout;
    private ImageView upgradeIcon;
    private TextView upgradeText;
    private LinearLayout playMarketLayout;
    private ImageView playMarketIcon;
    private TextView playMarketText;
    private android.widget.ScrollView scrollView;
    /**
     * Both flags are set only by message 166 for this app's own package. Once both are true, the
     * store-button checks skip the remote version-code lookup.
     */
    private boolean fromPlayMarket = false;
    private boolean updateReceived = false;

    public AboutAppPanel(BaseActivity activity, ItemCallback listener, Callback closeCallback){
        this.activity = activity;
        this.listener = listener;
        this.closeCallback = closeCallback;
    }

    public interface Callback{
        void onBack();
    }

    /**
     * Stores the views and then configures them straight away. Every stored view is dereferenced
     * during setupViews without a null check, so each must be non-null.
     */
    public void bindViews(TextView titleTextView, ImageView iconImageView, TextView versionTextView, TextView buildTextView,
            ImageView techIconView, TextView techTextView,
            LinearLayout upgradeLayoutView, android.widget.ScrollView scrollViewRef,
            ImageView upgradeIconView, TextView upgradeTextView,
            ImageView extraIconView,
            ImageView playMarketIconView, TextView playMarketTextView,
            LinearLayout playMarketLayoutView){
        this.titleText = titleTextView;
        this.iconView = iconImageView;
        this.versionText = versionTextView;
        this.buildText = buildTextView;
        this.techIcon = techIconView;
        this.techText = techTextView;
        this.upgradeLayout = upgradeLayoutView;
        this.scrollView = scrollViewRef;
        this.upgradeIcon = upgradeIconView;
        this.upgradeText = upgradeTextView;
        this.playMarketIcon = playMarketIconView;
        this.playMarketText = playMarketTextView;
        this.playMarketLayout = playMarketLayoutView;
        setupViews();
    }

    /**
     * Passes allowCheck true, so a remote config fetch may start; message 140 uses the same
     * recompute with false instead.
     */
    public void refresh(){
        updateUpgradeVisibility(true);
    }

    private void setupViews(){
        scrollView.setScrollbarFadingEnabled(false);
        // All clickable parts share this listener, and onClick dispatches them by view id.
        techIcon.setOnClickListener(this);
        techText.setOnClickListener(this);
        upgradeLayout.setOnClickListener(this);
        playMarketIcon.setOnClickListener(this);
        playMarketText.setOnClickListener(this);
        playMarketLayout.setOnClickListener(this);
        upgradeIcon.setOnClickListener(this);
        upgradeText.setOnClickListener(this);
        TextStyleUtils.applyLinkStyle(upgradeText);
        upgradeText.setPaintFlags(upgradeText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The default icon edge is 150 dp converted to pixels. It is reduced only for a small
        // legacy branded bitmap below.
        int tileSize = TextStyleUtils.dpToPx(150, ApplicationCustom.getAppContext());
        boolean drawn = false;
        boolean isBranded = GroupSeeder.isBranded();
         if (isBranded) {
             try {
                 // A positive resource id means the resource exists. The
                 // vmg_branded_application_icon resource is preferred; otherwise
                 // branded_application_icon_original is rasterised and scaled.
                 int hasTile = ResourceIds.getDrawableId(activity, "vmg_branded_application_icon");
                 Drawable tileDrawable = null;
                 if (hasTile > 0) {
                     tileDrawable = DrawableUtils.getDrawable("@drawable;vmg_empty;vmg_branded_application_icon");
                 } else {
                     int hasOld = ResourceIds.getDrawableId(activity, "branded_application_icon_original");
                     if (hasOld > 0) {
                         Drawable orig = DrawableUtils.getDrawable("@drawable;branded_application_icon_original");
                         Bitmap bmp = DrawableUtils.toBitmap(orig, "branded_application_icon_original", false);
                         if (bmp != null) {
                             int targetW = tileSize;
                             int targetH = tileSize;
                             // Example: with a 450 px tile, a 96x64 bitmap has both sides smaller,
                             // so the target becomes 96x96. A 96x500 bitmap is scaled to the full
                             // 450x450.
                             if (bmp.getWidth() < tileSize && bmp.getHeight() < tileSize) {
                                 // Маленькую иконку не увеличиваем до размера плитки
                                 targetW = targetH = Math.max(bmp.getWidth(), bmp.getHeight());
                             }
                             bmp = DrawableUtils.scaleBitmap(bmp, targetW, targetH);
                             if (bmp != null) {
                                 tileDrawable = new BitmapDrawable(DrawableUtils.getResources(), bmp);
                                 // Keeps the possibly reduced edge, so the setImageSize call below
                                 // sizes the view to match the bitmap.
                                 tileSize = targetW;
                             }
                         }
                     }
                 }
                 // Any exception in this block leaves drawn false, so the default about icon is
                 // shown instead.
                 if (tileDrawable != null) {
                     iconView.setImageDrawable(tileDrawable);
                     drawn = true;
                 }
             } catch (Exception ignored) {}
         }
        // The view is sized in every case, including when the fallback icon is used.
        TextStyleUtils.setImageSize(iconView, tileSize, tileSize);
        if (!drawn) {
            iconView.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_empty;vmg_main_menu_item_about"));
        }
        // FIT_XY stretches the drawable to fill the explicitly sized square view.
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);

        int buttonPadding = TextStyleUtils.dpToPx(5, ApplicationCustom.getAppContext());
        // Horizontal padding is twice the vertical padding: 5 dp at top and bottom, 10 dp at the
        // sides.
        int buttonPaddingL = buttonPadding * 2;
        // The background must be a GradientDrawable, or this cast throws. Mutating a fresh copy
        // from the constant state keeps the grey colour from reaching other views that share the
        // same drawable.
        GradientDrawable gd = (GradientDrawable) upgradeLayout.getBackground();
        GradientDrawable gdNew = (GradientDrawable) gd.getConstantState().newDrawable().mutate();
        gdNew.setColor(Color.LTGRAY);
        upgradeLayout.setBackgroundDrawable(gdNew);
        upgradeLayout.setPadding(buttonPaddingL, buttonPadding, buttonPaddingL, buttonPadding);
        
        GradientDrawable gdPlayMarket = (GradientDrawable) playMarketLayout.getBackground();
        GradientDrawable gdPlayMarketNew = (GradientDrawable) gdPlayMarket.getConstantState().newDrawable().mutate();
        gdPlayMarketNew.setColor(Color.LTGRAY);
        playMarketLayout.setBackgroundDrawable(gdPlayMarketNew);
        playMarketLayout.setPadding(buttonPaddingL, buttonPadding, buttonPaddingL, buttonPadding);

        // The title uses 1.2 times the contacts user-name size, the version and build lines use
        // 1.0 times, and the tech and store links use 0.75 of the title size, which is 0.9 times.
        // Example: a base of 20 gives 24, 20 and 18.
        float headerSize = (FontSettingsController.getContactsUserNameSize() * 1.2F);
        float sz = FontSettingsController.getContactsUserNameSize() * 1.0F;
        if (titleText != null) {
            titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        styleText(titleText, headerSize, true);
        styleText(versionText, sz, true);
        styleText(buildText, sz, true);
        styleText(techText, headerSize * 0.75f, false);
        styleText(playMarketText, headerSize * 0.75f, false);
         // Title precedence: a non-empty custom app URL wins. Otherwise the first matching
         // GroupSeeder check picks a fixed name, and two-part names are joined by the title
         // separator. If no check matches, the default name set here stays.
         String appCopy = StringUtils.getTitleSeparator();
         String name = String.format("Коммуникатор%sДеловая Сеть",appCopy);
         String customAppUrl = GroupSeeder.getAppUrl();
         if (customAppUrl != null && customAppUrl.length() > 0) {
             name = customAppUrl;
         } else if (GroupSeeder.isScrapMetalPlatform())
             name = String.format("Торговая площадка%sТоргМет",appCopy);
         else if (GroupSeeder.isGrainPlatform())
             name = String.format("Торговая площадка%sАгроплощадка.example",appCopy);
         else if (GroupSeeder.isProcurementPlatform())
             name = String.format("Торговая площадка%sПримерТорг.example",appCopy);
         else if (GroupSeeder.isSugarPlatform())
             name = String.format("Торговая площадка%sСладснаб.example",appCopy);
         else if (GroupSeeder.isGrainBoardAgency())
             name = String.format("Информагенство%sПолевой Вестник",appCopy);
         else if (GroupSeeder.isMetalAgency())
             name = String.format("Информагенство%sСталь-Инфо.example",appCopy);
         else if (GroupSeeder.isDebtCommunicator())
             name = String.format("Коммуникатор%sКредит Контроль",appCopy);
         else if (GroupSeeder.isCargoPlatform())
             name = String.format("Торговая площадка%sПеревозки Плюс",appCopy);
         else if (GroupSeeder.isWarehouseServices())
             name = String.format("Складские услуги:%sсклады, хранилища, элеваторы",appCopy);
         else if (GroupSeeder.isIndustrialEquipment())
             name = String.format("Промышленное оборудование,%sинструменты, спецтехника",appCopy);
         else if (GroupSeeder.isRealEstate())
             name = String.format("Продажа и покупка%sпромышленной, складской, торговой недвижимости, земли и предприятий",appCopy);
         else if (GroupSeeder.isBranded())
             name = GroupSeeder.getBrandedTitle();
         else if (GroupSeeder.isClientConfigured())
             name = ClientAppConfig.getAccountName();
         else if (GroupSeeder.isForEmployees())
             name = "Корпоративный Коммуникатор для сотрудников";
         else if (GroupSeeder.isForClients())
             name = "Корпоративный Коммуникатор для клиентов";
         else if (GroupSeeder.isClosedCommunity())
             name = "Коммуникатор Деловая Сеть для закрытых сообществ";
         else if (GroupSeeder.isOpenCommunity())
             name = "Коммуникатор Деловая Сеть для сообществ";
         titleText.setText(name);
         titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
         // The subtitle follows a similar order: a non-empty custom name, then the default app,
         // then edition builds formatted with the platform name, then the client account id.
         String appName = "Приложение для Андроид";
         String customName = GroupSeeder.getAppName();
         if (customName != null && customName.length() > 0) {
             appName = customName;
         } else if (GroupSeeder.isDefaultApp()) {
            appName = "Клиентская версия для Android";
        } else if (GroupSeeder.isEditionBuild())
        {
            String platformName = "Android";

            // If no audience check matches, the format is the plain default subtitle. It has no
            // placeholder, so String.format returns it unchanged.
            String format = appName;
            if (GroupSeeder.isForEmployees())
                format = "Корпоративная версия для %s";
            else if (GroupSeeder.isForClients())
                format = "Клиентская версия для %s";
            else if (GroupSeeder.isClosedCommunity())
                format = "%s версия для закрытых сообществ";
            else if (GroupSeeder.isOpenCommunity())
                format = "%s версия для открытых сообществ";
            appName = String.format(format, platformName);
        } else if (GroupSeeder.isClientConfigured()) {
            appName = ClientAppConfig.getAccountId();
        }
         versionText.setText(appName);
         buildText.setText(GroupSeeder.buildHostName());
        // A long press copies the line's current text, so a value refreshed by message 3 is what
        // gets copied.
        buildText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                StringUtils.copyToClipboard(activity, buildText.getText().toString(), "app_ver_copy");
                Toast.makeText(activity, "Скопировано в буфер обмена", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
         // The first visibility pass runs only after every view has been configured.
         refresh();

    }

    /**
     * Tolerates a null view. The tech and store links pass false, so their text colour is left as
     * it was.
     */
    private void styleText(TextView tv, float sz, boolean black) {
        if (tv == null) {
            return;
        }
        tv.setIncludeFontPadding(false);
        if (black) {
            tv.setTextColor(Color.BLACK);
        }
        TextStyleUtils.setTextSize(tv, ApplicationCustom.getAppContext(), sz);
    }

    /**
     * Returns false for every message code, whether or not it was handled here.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
                // Code 3 always rewrites the build text, and it recomputes button visibility only
                // when arg1 is 7.
                if (msg.arg1 == 7)
                    refresh();
                if (buildText != null) {
                    buildText.setText(GroupSeeder.buildHostName());
                }
                break;
            case 166: {
                Object obj = msg.obj;
                // Code 166 applies only when obj is a String equal to this app's package name;
                // arg2 equal to 1 sets fromPlayMarket. Other packages, non-string payloads and
                // exceptions are ignored.
                if ((obj != null) && (obj instanceof String)) {
                    try {
                        String packageName = (String)obj;
                        if (packageName.equals(this.activity.getPackageName())){
                            this.updateReceived = true;
                            this.fromPlayMarket = (msg.arg2 == 1);
                            refresh();
                        }
                    } catch (Exception err) {
                    }
                }
            }
            break;
            case 140:
                // Code 140 recomputes visibility without starting a remote config fetch.
                updateUpgradeVisibility(false);
                break;
        }
        return false;
    }

    /**
     * Returns true only for request 10 with RESULT_OK, and then only when data is null or the
     * chosen id is this screen. Example: base_activity_app_about loses its prefix and matches
     * app_about; base_activity_settings does not, and a missing id defaults to an empty string and
     * gives false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10){
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return true;
                }
                String id = BundleUtils.getString(data, "chosen_item_fragment", "");
                if (id.startsWith("base_activity_")) {
                    id = id.replace("base_activity_", "");
                    if (id.equals("app_about")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void onResume() {
        refresh();
    }

    public void notifyBack() {
        if (closeCallback != null) {
            closeCallback.onBack();
        }
    }

    /**
     * A non-empty update URL always hides the store button. The in-app upgrade button is shown
     * only when that URL is present and the UpdateTask status is zero or more.
     */
    public void updateUpgradeVisibility(boolean allowCheck) {
        boolean isDefaultApp = GroupSeeder.isDefaultApp();
        boolean isOurApp = !isDefaultApp && !GroupSeeder.isBranded();
        String appUrl = GroupSeeder.getUpdateUrl();
        boolean upgradePlayMarket = (appUrl != null && appUrl.length() > 0);
        if (upgradePlayMarket) {
            // При заданном адресе обновления кнопку Google Play скрываем
            playMarketLayout.setVisibility(View.GONE);
        } else if (isOurApp) {
            // Without an update URL, only builds that are neither default nor branded touch the
            // store button. It qualifies after a received store update or a fetched version code;
            // if neither holds, its visibility is left unchanged.
            boolean placeUpgrade = false;
            String versionFromMarket = null;
            if (isOurApp) {
                these:
                {
                    if (updateReceived && fromPlayMarket) {
                        placeUpgrade = true;
                        break these;
                    }
                    versionFromMarket = RemoteConfigHelper.fetchVersionCode();
                    placeUpgrade = (versionFromMarket != null);
                }
            }
            if (placeUpgrade) {
                // The fetch runs only on allowCheck, but the valid-version check below runs either
                // way and decides visibility.
                if (allowCheck) RemoteConfigHelper.fetchRemoteConfig();
                // versionFromMarket is still null when the received-update shortcut was taken, so
                // getValidVersion is then called with null.
                String configVersionName = RemoteConfigHelper.getValidVersion(versionFromMarket);
                boolean canUpgradeFromPlayMarket = (configVersionName != null && configVersionName.length() > 0);
                if (playMarketLayout != null) {
                    playMarketLayout.setVisibility(canUpgradeFromPlayMarket ? View.VISIBLE : View.GONE);
                }
            }
        }
        if (upgradeLayout != null) {
            // Example: with the URL set and status 0 the button shows; with status -1, or with no
            // URL, it is hidden.
            boolean canUpgrade = (appUrl != null && appUrl.length() > 0) && UpdateTask.getUpdateStatus() >= 0;
            upgradeLayout.setVisibility(canUpgrade ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id){
            case R.id.aboutAppInfoTechImg:
            case R.id.aboutAppInfoTechText:
                notifyBack();
                break;
            case R.id.aboutAppInfoUpgradeImg:
            case R.id.aboutAppInfoUpgradeText:
            case R.id.aboutAppInfoUpgradeLayout:
                // Repeats the URL and status checks from updateUpgradeVisibility. If they no
                // longer hold, the button is hidden instead of acting.
                String appUrl = GroupSeeder.getUpdateUrl();
                boolean upgradePlayMarket = (appUrl != null && appUrl.length() > 0);
                if ((upgradePlayMarket) && (UpdateTask.getUpdateStatus() >= 0)) {
                    // While an update is running, the click is consumed and no dialog is shown.
                    if (!UpdateTask.isUpdating()) {
                        final ChoiceSet choice =
                                new ChoiceSet("Обновление",
                                        "Появилась новая версия приложения. Установить?",
                                        2,
                                        -1);
                        DialogActivity.showDialog(
                                activity,
                                choice,
                                new ChoiceSet.OnChoiceListener() {
                                    @Override
                                    public void onChoice(ChoiceSet cs, int button) {
                                        // Only button 2 of the choice dialog starts the update;
                                        // any other button does nothing here.
                                        if (button == 2) {
                                            startUpdate();
                                        }
                                    }
                                },
                                false);
                    }
                    break;
                }
                if (upgradeLayout != null) {
                    upgradeLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.aboutAppInfoUpgradeFromPlayMarketImg:
            case R.id.aboutAppInfoUpgradeFromPlayMarketText:
            case R.id.aboutAppInfoUpgradeFromPlayMarketLayout:
            case R.id.aboutAppInfoUpgradePlayMarketIconImg:
                {
                    // Repeats the store checks from updateUpgradeVisibility: the received-update
                    // flags or a fetched version code, then a non-empty valid version, before
                    // opening the store. If neither source applies, the button is hidden. A failed
                    // valid-version check leaves it visible and does nothing.
                    boolean canUpgradeFromPlayMarket = false;
                    String configVersionName = null;
                    if (updateReceived && fromPlayMarket) {
                        canUpgradeFromPlayMarket = true;
                    } else {
                        configVersionName = RemoteConfigHelper.fetchVersionCode();
                        canUpgradeFromPlayMarket = (configVersionName != null);
                    }
                    if (canUpgradeFromPlayMarket) {
                        configVersionName = RemoteConfigHelper.getValidVersion(configVersionName);
                        canUpgradeFromPlayMarket = (configVersionName != null && configVersionName.length() > 0);
                        if (canUpgradeFromPlayMarket) {
                            openPlayStore();
                        }
                        break;
                    }
                    if (playMarketLayout != null) {
                        playMarketLayout.setVisibility(View.GONE);
                    }
                    break;
                }
        }
    }

    private void startUpdate(){
        // Prevents a second UpdateTask from starting while one is running. The activity is set as
        // the task context before execute.
        if (UpdateTask.isUpdating()) {
            return;
        }
        if (!UpdateTask.isUpdating()){
            UpdateTask.setContext(activity);
            new UpdateTask().execute();
        }
    }

    private void openPlayStore() {
        try {
            // Targets the details page for this package and pins the intent to the store app. Both
            // a false return from tryStartActivity and an exception show the same failure toast;
            // only the exception is also logged.
            final String targetURL = String.format("https://play.google.com/store/apps/details?id=%s",
                    activity.getPackageName());
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(targetURL));
            i.setPackage("com.android.vending");
            if (!BaseActivity.tryStartActivity(activity, i, "aarc:google_play=" + targetURL)) {
                Toast.makeText(activity,"Не удалось перейти в Google Play",Toast.LENGTH_LONG).show();
            }
        } catch (Exception err) {
            AppLogger.logException(err);
            Toast.makeText(activity,"Не удалось перейти в Google Play",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Forwards action code 5 with a null element to the item callback; nothing happens when
     * listener is null.
     */
    public void dismiss() {
        if (listener != null) {
            listener.onItemAction(null, 5);
        }
    }
}
