/*
 * Shows one catalog element's info card: parent-group and settings or catalog header rows, then
 * avatar, contact and related-element rows. onResume paints rows from ElementInfoCache, and
 * loadInfo starts an InfoLoader that fetches an edit-settings link, builds ListItemData from the
 * element's EL_CONTENT map, makes row views in onPostExecute, refills the cache and posts a
 * LoadResult as code 172. handleMessage takes only a result titled with getTagString() and swaps
 * in its rows and view maps. Other messages trigger reloads; the actualizer requests unknown data
 * in modes 10, 11 and 12. Loaders share the static stopRequests flag and stop early while it is
 * positive.
 */
package ru.talvovan.app_288000059642;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.talvovan.app_288000059642.adapters.ListItemData;
import ru.talvovan.app_288000059642.adapters.NotificationViewHelper;
import ru.talvovan.app_288000059642.adapters.NumberedTabFragmentStateAdapter;
import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.ActiveUser;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.OrgAccess;
import ru.talvovan.app_288000059642.catalog.UnknownRequests;
import ru.talvovan.app_288000059642.catalog.UserNode;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.AvatarUtils;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.EditSettingsUtils;
import ru.talvovan.app_288000059642.utils.ElementInfoCache;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.ExpandableTextHelper;
import ru.talvovan.app_288000059642.utils.FollowUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.KeyRegistry;
import ru.talvovan.app_288000059642.utils.LinkClickHandler;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.LongPressMovementMethod;
import ru.talvovan.app_288000059642.utils.OrgNameFormatter;
import ru.talvovan.app_288000059642.utils.OwnWebView;
import ru.talvovan.app_288000059642.utils.RowBuilder;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UrlRoutes;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class OneElementInfoFragment extends BaseFragment implements Handler.Callback, View.OnClickListener {

    /**
     * Scale value spliced into the placeholder drawable spec when a downloaded avatar is set on a
     * list-row image in handleMessage code 86. It is static, so every instance of the fragment
     * uses the same value.
     */
    private static String avatarEmptyScale = "1.2f";

    // non-zero value asks running loaders to stop
    private static volatile int stopRequests;

    /**
     * Channel button and its row under the large avatar, taken from the last build. The avatar tap
     * listeners and postImageRefresh pass both to NotificationViewHelper.layoutImage, so the
     * button is placed again whenever the image changes size.
     */
    private TextView actionCaption;
    private LinearLayout actionLayout;

    /**
     * Element whose card is shown, parsed from bundle_param_element in bindViews or
     * restoreSavedState. It can be null, and most methods test for that before reading its type or
     * id.
     */
    private Element element;

    /**
     * contentLayout is the one container for every card row; showCachedInfo and the code 172
     * branch of handleMessage empty it and refill it, while bindViews makes the scroll view around
     * it visible.
     */
    private ScrollView infoScrollView;
    private LinearLayout contentLayout;

    /**
     * Live-status block: scroll view, layout, text and expand button that ExpandableTextHelper
     * drives from refreshLiveStatus. bindViews hides the layout until that helper decides what to
     * show.
     */
    private ScrollView liveStatusScrollView;
    private LinearLayout liveStatusLayout;
    private TextView liveStatusText;
    private RelativeLayout liveStatusButtonLayout;
    private ImageView liveStatusButtonImage;

    /**
     * Preloader row and its animated image, hidden in bindViews and toggled by showLoading.
     */
    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;

    /**
     * Status editor row, text field and send button. bindViews hides the row and the field, and
     * each refreshLiveStatus render hides the row again.
     */
    private LinearLayout liveStatusEditLayout;
    private EditText liveStatusEditText;
    private ImageButton liveStatusSendButton;

    /**
     * Install-service row and its caption, shown by updateAddToContactsButton only for app
     * elements; taps on either go to onClick.
     */
    private LinearLayout addToContactsLayout;
    private TextView addToContactsCaption;

    /**
     * Edit settings row from the layout file. bindViews styles it and keeps it hidden; the
     * settings button that appears in the card comes from createCatalogLayout instead.
     */
    private LinearLayout editSettingsLayout;

    /**
     * Items behind the rows now on screen, replaced as a whole from the cache in showCachedInfo or
     * from an accepted LoadResult.
     */
    private ArrayList<ListItemData> infoItems = new ArrayList<>();

    /**
     * Set by needsElementActualize when a mode 10 request went out and cleared by the actualizer
     * once all stages are done. loadInfo passes it to InfoLoader, where it becomes the actualizing
     * flag that turns list sections into spinner rows and adds a progress row.
     */
    private boolean needsActualize = false;

    /**
     * Built lazily by getActualizer and kept, so every submission goes through the same task and
     * reports to the same onReady callback.
     */
    private UnknownRequests.UnknownRequestTask actualizer = null;

    /**
     * Count of rows built in list sections and the elements shown there. handleMessage code 3
     * reloads for a changed type 1 or 4 element only when this count is positive and the element
     * is in the list.
     */
    private int groupItemCount = 0;
    private ArrayList<Element> additionalElements = new ArrayList<>();

    /**
     * Avatar size chosen by the user: each avatar tap flips it, the next build lays the avatar out
     * large when true, and postImageRefresh re-lays it out only while true.
     */
    private boolean imagesExpanded = false;

    /**
     * cachedVersion is the element's stored operation increment at the last good load, compared by
     * reloadIfNeeded. actualizedVersion is read when a mode 10 request is submitted, and the mode
     * 10 callback compares the current value with it.
     */
    private int cachedVersion = -1;
    private int actualizedVersion = -1;

    /**
     * Row text sizes in sp and the icon column width; they stay zero until bindViews calls
     * updateTextSizes and updateLayoutWidth.
     */
    private float primaryTextSize = 0.0F;
    private float secondaryTextSize = 0.0F;
    private int itemWidth = 0;

    /**
     * Holds loadedOk of the last accepted LoadResult; onResume uses it to choose the
     * version-checked reloadIfNeeded over a full load.
     */
    private boolean needsReload = false;

    /**
     * Whether the details web view is expanded. The toggle listeners set it, loadInfo passes it to
     * InfoLoader as compactMode, and LoadResult.detailsVisible brings the same value back.
     */
    private boolean detailsVisible = false;

    /**
     * Row image views keyed by element, the first map for index 11 sections and the second for
     * index 12. handleMessage code 86 removes an entry when that element's avatar arrives and sets
     * the new drawable, so a view is updated once per build.
     */
    private HashMap<Element, ImageView> avatarViewsByElement = new HashMap<>();
    private HashMap<Element, ImageView> secondaryAvatarViews = new HashMap<>();

    /**
     * The avatar image and its row from the last build, re-laid out by postImageRefresh and by the
     * avatar tap listeners.
     */
    private ImageView largeImageView = null;
    private LinearLayout largeImageLayout = null;

    /**
     * Starts true and is set true again in onStop. The status expand button flips it, and each
     * render replaces it with the state ExpandableTextHelper reports, forcing true for text that
     * fits on one line.
     */
    private boolean liveStatusExpanded = true;

    /**
     * elementLink is the element's max-avatar tag from the last load, matched against downloaded
     * links in handleMessage code 86; settingsLink is the edit settings URL that openSettingsPage
     * opens.
     */
    private String elementLink = null;
    private String settingsLink = null;

    /**
     * Guards bindViews so the views are looked up once per inflated content view; onCreateView
     * clears it right before binding a new one.
     */
    private boolean viewBound = false;

    /**
     * The running loader; while it is non-null, loadInfo does nothing. It is cleared when its
     * result is accepted and also in onPause and onStop, so the next resume can start a fresh
     * load.
     */
    private InfoLoader loadTask = null;

    // views collected while building rows from the cached info
    private int builtGroupItemCount = 0;
    /**
     * Filled by buildItemLayout from the avatar row while showCachedInfo walks the cached items,
     * then copied into the live fields once all rows exist.
     */
    private ImageView builtLargeImageView = null;
    private LinearLayout builtLargeImageLayout = null;
    private TextView builtActionCaption = null;
    private LinearLayout builtActionLayout = null;

    /**
     * Created on the first call of postImageRefresh or refreshLiveStatus and reused by later
     * posts; both read the fragment's fields when they run, so one instance serves every refresh.
     */
    public Runnable imageRefreshTask = null;
    public Runnable liveStatusRefreshTask = null;

    /**
     * Opens the edit settings page for settingsLink in WebAppUrlActivity. When EditSettingsUtils
     * turns the link into a blank URL, the tapped row is hidden and nothing opens, so a button
     * without a target disappears after its first tap.
     */
    private void openSettingsPage(LinearLayout layout) {
        String editSettingsUrl = EditSettingsUtils.getHideLeftSideUrl(settingsLink);
        if (StringUtils.isBlank(editSettingsUrl)) {
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
            return;
        }
        // The extras set the screen title, start URL and log tag, give no own URLs, ask for no
        // token, show errors inline rather than as a dialog and draw the back button as an arrow.
        Intent intent = new Intent(getMainActivity(), WebAppUrlActivity.class);
        BundleUtils.putString(intent, "web_app_title_param", "Настройки");
        BundleUtils.putString(intent, "web_app_start_url_param", editSettingsUrl);
        BundleUtils.putString(intent, "web_app_tag_for_log_param", "WEBEDITELEM");
        BundleUtils.putString(intent, "web_app_own_urls_param", "");
        BundleUtils.putBoolean(intent, "web_app_need_token_param", false);
        BundleUtils.putBoolean(intent, "web_app_show_error_as_dialog_param", false);
        BundleUtils.putString(intent, "web_app_back_is_arrow_param", "true");

        // With an element the extras add its type:id pair, e.g. 2:15 for type 2 and id 15, and ask
        // the web screen to show the element's captions and status as the activity does.
        Element el = element;
        if (el != null) {
            BundleUtils.putString(intent, "web_app_element_ids_param",
                    String.format("%d:%d", Integer.valueOf(el.getType()), Integer.valueOf(element.getId())));
            BundleUtils.putBoolean(intent, "web_app_element_captions_like_in_activity", true);
            BundleUtils.putBoolean(intent, "web_app_element_status_like_in_activity", true);
        }

        BaseActivity.startActivitySafely(getMainActivity(), intent, "oeif:edit_settings");
    }

    private void setupContext(Context context) {
    }

    /**
     * Builds the tappable header naming el's parent group, or returns null when the activity is
     * gone, el is null or el is the current group. The target is the first element parsed from
     * parentGroups with default 4, else el.getLastChild(); with neither there is no row. The text
     * shows el's own full name, and a tap on text or row opens the forum of the target.
     */
    private static LinearLayout createParentGroupLayout(String parentGroups, Element el, final BaseActivity context) {
        if (!BaseActivity.isActivityAlive(context)) {
            return null;
        }
        if (el != null && !el.equals(GroupSeeder.getCurrentGroup())) {
            ArrayList<Element> candidates;
            Element found;
            // candidates is assigned inside the condition: the parse runs only for a non-empty
            // string, and its result must be positive and the list non-empty for the first entry
            // to count.
            if (parentGroups != null && parentGroups.length() > 0
                    && Catalog.parseElementsWithDefault(candidates = new ArrayList<>(), parentGroups, 4) > 0
                    && candidates.size() > 0) {
                found = candidates.get(0);
            } else {
                found = null;
            }
            // Fallback when parentGroups is empty or yields nothing: the last child of el becomes
            // the target.
            if (found == null && el != null) {
                found = el.getLastChild();
            }
            if (found == null) {
                return null;
            }
            // fiveDp holds 5 dp in pixels; the row padding is twice that on every side.
            int fiveDp = TextStyleUtils.dpToPx(5.0F, context);
            // The row fills the width, centres its content and gets 10 dp padding on every side
            // over a fixed tint.
            LinearLayout parentLayout = new LinearLayout(context);
            parentLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            parentLayout.setOrientation(LinearLayout.HORIZONTAL);
            parentLayout.setGravity(Gravity.CENTER);
            int padding = fiveDp * 2;
            parentLayout.setPadding(padding, padding, padding, padding);
            parentLayout.setBackgroundColor(Color.parseColor("#D7E2F2"));

            TextView parentText = new TextView(context);
            TextStyleUtils.applyTypeface(parentText, context);
            TextStyleUtils.setViewTextSize(parentText, FontSettingsController.getContactsUserNameSize());
            parentText.setTypeface(parentText.getTypeface(), Typeface.BOLD);
            parentText.setTextColor(Color.parseColor("#4F588F"));
            parentText.setSingleLine(true);
            parentText.setEllipsize(TextUtils.TruncateAt.END);
            // A single bold line, cut with an ellipsis at the end when the name is longer than the
            // row.
            parentText.setText(OrgNameFormatter.getFullName(el));
            parentLayout.addView(parentText);

            // Copied to a final local so the anonymous listener can capture it; text and row share
            // one listener, so either tap opens the same forum.
            final Element target = found;
            View.OnClickListener parentListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Element targetElement = target;
                    if (targetElement != null) {
                        BaseActivity.showForumForElement(context, targetElement);
                    }
                }
            };
            parentText.setOnClickListener(parentListener);
            parentLayout.setOnClickListener(parentListener);
            return parentLayout;
        }
        return null;
    }

    /**
     * Builds the settings and catalog button row, or null. hasSettings means the settings URL is
     * non-blank; a state.mode of 0 or 1 from getCatalogState means a catalog button applies.
     * Neither gives null; settings alone give one centred Настройки button; catalog alone gives
     * one centred Справочник button; both give two buttons spread by three weighted spacers.
     */
    private static LinearLayout createCatalogLayout(String settings, final Element el, final BaseActivity activity,
            final View.OnClickListener settingsListener) {
        if (!BaseActivity.isActivityAlive(activity)) {
            return null;
        }
        // The same transform openSettingsPage applies, so a settings button is offered only when
        // that page would open.
        boolean hasSettings = !StringUtils.isBlank(EditSettingsUtils.getHideLeftSideUrl(settings));
        final CatalogState state = getCatalogState(el);
        if (!hasSettings && state.mode < 0) {
            return null;
        }
        // Worked cases: settings with mode 1 give hasCatalog true and catalogMode false, so
        // Настройки plus a second catalog button; no settings with mode 0 give catalogMode true,
        // so a single button that opens the catalog.
        boolean hasCatalog = hasSettings && state.mode >= 0;
        final boolean catalogMode = state.mode >= 0 && !hasCatalog;

        int fiveDp = TextStyleUtils.dpToPx(5.0F, activity);
        final LinearLayout layout = new LinearLayout(activity);
        layout.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(0, fiveDp * 2, 0, fiveDp);

        TextView layoutCaption = new TextView(activity);
        Drawable res = DrawableUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
        if (res != null) {
            // The constant state is copied and mutated so recolouring this caption leaves other
            // users of the shared drawable as they are; a second copy of the set background is
            // then cast to GradientDrawable, tinted by catalogMode and set again.
            WebCompat.setBackgroundCompat(layoutCaption, res.getConstantState().newDrawable().mutate());
            Drawable background = layoutCaption.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) background).setColor(Color.parseColor(catalogMode ? "#65799E" : "#FFA247"));
            WebCompat.setBackgroundCompat(layoutCaption, background);
        }
        TextStyleUtils.applyTypeface(layoutCaption, activity);
        layoutCaption.setTextColor(Color.parseColor("#FFFFFF"));
        TextStyleUtils.setViewTextSize(layoutCaption, FontSettingsController.getContactsUserNameSize());
        layoutCaption.setTypeface(layoutCaption.getTypeface(), Typeface.BOLD);
        // Buttons get 20 dp padding at the sides and 5 dp above and below; the row itself has 10
        // dp on top and 5 dp below.
        int horizontalPadding = fiveDp * 4;
        layoutCaption.setPadding(horizontalPadding, fiveDp, horizontalPadding, fiveDp);
        layoutCaption.setSingleLine(true);
        String catalogText = "Справочник";

        // With both buttons, the weighted spacers left, between and right share the spare width
        // equally, so the buttons sit evenly across the row.
        if (hasCatalog) {
            layout.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout leftSpacer = new LinearLayout(activity);
            leftSpacer.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams leftSpacerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            leftSpacerParams.weight = 1.0F;
            leftSpacer.setLayoutParams(leftSpacerParams);

            LinearLayout middleSpacer = new LinearLayout(activity);
            middleSpacer.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams middleSpacerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            middleSpacerParams.weight = 1.0F;
            middleSpacer.setLayoutParams(middleSpacerParams);

            LinearLayout rightSpacer = new LinearLayout(activity);
            rightSpacer.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rightSpacerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rightSpacerParams.weight = 1.0F;
            rightSpacer.setLayoutParams(rightSpacerParams);

            TextView catalogCaption = new TextView(activity);
            Drawable catalogDrawable = DrawableUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
            if (catalogDrawable != null) {
                WebCompat.setBackgroundCompat(catalogCaption, catalogDrawable.getConstantState().newDrawable().mutate());
                Drawable catalogBackground = catalogCaption.getBackground().getConstantState().newDrawable().mutate();
                ((GradientDrawable) catalogBackground).setColor(Color.parseColor("#65799E"));
                WebCompat.setBackgroundCompat(catalogCaption, catalogBackground);
            }
            TextStyleUtils.applyTypeface(catalogCaption, activity);
            catalogCaption.setTextColor(Color.parseColor("#FFFFFF"));
            TextStyleUtils.setViewTextSize(catalogCaption, FontSettingsController.getContactsUserNameSize());
            catalogCaption.setTypeface(catalogCaption.getTypeface(), Typeface.BOLD);
            catalogCaption.setPadding(horizontalPadding, fiveDp, horizontalPadding, fiveDp);
            catalogCaption.setSingleLine(true);
            catalogCaption.setText("Справочник");
            catalogCaption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, UsersCatalogActivity.class);
                    // Mode 1 opens the catalog scrolled to this element with state.count groups
                    // shown at start; mode 0 opens it with no extras.
                    if (state.mode > 0) {
                        BundleUtils.putString(intent, "USER_CATALOG_INITIAL_ELEMENT_TO_SCROLL_TO",
                                Element.toPairString(el));
                        BundleUtils.putInt(intent, "USER_CATALOG_NUMBER_OF_GROUPS_TO_SHOW_ON_START",
                                state.count);
                    }
                    BaseActivity.startActivitySafely(activity, intent, "oeif_main_elem>CATALOG");
                }
            });

            layout.addView(leftSpacer);
            layout.addView(layoutCaption);
            layout.addView(middleSpacer);
            layout.addView(catalogCaption);
            layout.addView(rightSpacer);
        } else {
            layout.setGravity(Gravity.CENTER);
            layout.addView(layoutCaption);
        }
        // The first caption reads Справочник only in catalogMode; when a separate catalog button
        // exists it reads Настройки.
        layoutCaption.setText(!catalogMode ? "Настройки" : catalogText);

        // In catalogMode a tap opens the catalog just as the second button does; otherwise it
        // forwards the whole row to settingsListener, whose openSettingsPage may hide that row.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (catalogMode) {
                    Intent intent = new Intent(activity, UsersCatalogActivity.class);
                    if (state.mode > 0) {
                        BundleUtils.putString(intent, "USER_CATALOG_INITIAL_ELEMENT_TO_SCROLL_TO",
                                Element.toPairString(el));
                        BundleUtils.putInt(intent, "USER_CATALOG_NUMBER_OF_GROUPS_TO_SHOW_ON_START",
                                state.count);
                    }
                    BaseActivity.startActivitySafely(activity, intent, "oeif_main_elem>CATALOG");
                } else {
                    View.OnClickListener moreListener = settingsListener;
                    if (moreListener != null) {
                        moreListener.onClick(layout);
                    }
                }
            }
        };
        layoutCaption.setOnClickListener(listener);
        // With two buttons only the captions are clickable, so a tap on the gaps between them does
        // nothing; with one button the whole row reacts.
        if (!hasCatalog) {
            layout.setOnClickListener(listener);
        }
        return layout;
    }

    /**
     * True only under isRvsOneOrg, for a non-null type 4 element whose group_in_org_type
     * attribute, lower-cased, equals отдел; an absent attribute reads as empty and fails the test.
     */
    public static boolean isDepartment(Element el) {
        if (!GroupSeeder.isRvsOneOrg()) {
            return false;
        }
        if (el == null) {
            return false;
        }
        if (el.getType() != 4) {
            return false;
        }
        return el.getAttribute("group_in_org_type", "").toLowerCase().equals("отдел");
    }

    /**
     * Paints the card from the ElementInfoCache entry so it is filled before the loader reports.
     * It builds header and item rows with listeners bound to this fragment, gathers views into the
     * built fields and local maps, and only after every row exists copies them into the live
     * fields and replaces the content. With no entry or no items it changes nothing.
     */
    private void showCachedInfo() {
        ElementInfoCache.ExpandableInfoGroup cached = ElementInfoCache.getGroupInfo(element);
        if (cached == null) {
            return;
        }
        ArrayList<ListItemData> cachedItems = cached.items;
        if (cachedItems != null && cachedItems.size() != 0) {
            ArrayList<LinearLayout> rows = new ArrayList<>();
            // Reset before the walk because buildItemLayout writes the avatar row's views into
            // these fields as it meets that item.
            builtGroupItemCount = 0;
            builtLargeImageView = null;
            builtLargeImageLayout = null;
            builtActionCaption = null;
            builtActionLayout = null;
            // These listeners do the same as the ones loadInfo gives InfoLoader, so cached and
            // loaded rows react alike to taps.
            View.OnClickListener settingsListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view != null && view instanceof LinearLayout) {
                        OneElementInfoFragment.this.openSettingsPage((LinearLayout) view);
                    }
                }
            };
            View.OnClickListener forumsListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view != null) {
                        try {
                            // A user's card opens his feed tab; any other failure is swallowed and
                            // the tap does nothing.
                            Element tag = (Element) view.getTag();
                            // Inside another user's screen the channel button switches tabs;
                            // otherwise the forums fragment is launched through OneElementActivity
                            // with the tagged element as its bundle parameter.
                            if (OneElementInfoFragment.this.getActivity() instanceof OtherUserActivity) {
                                ((OtherUserActivity) OneElementInfoFragment.this.getActivity()).switchToForumsTab();
                            } else if (tag != null) {
                                HashMap<String, String> params = new HashMap<>();
                                params.put("bundle_param_element", Element.toPairString(tag));
                                ((OneElementActivity) OneElementInfoFragment.this.getActivity()).elementRepresentationController
                                        .launchFragment(StringUtils.getFragmentString(OneElementInfoFragment.this,
                                        R.string.action_element_forums), params, false);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            };
            View.OnClickListener imageListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view != null) {
                        Object tag = view.getTag();
                        // The avatar tag holds a large= flag: a tag containing large=false, or a
                        // null tag, asks layoutImage for the large layout, and any other tag asks
                        // for the small one.
                        boolean showLarge = (tag != null ? tag.toString() : "large=false").contains("large=false");
                        NotificationViewHelper.layoutImage((ImageView) view, largeImageLayout, actionCaption,
                                actionLayout, showLarge, getMainActivity(), itemWidth, element.isFeedEnabled());
                        // Remembered so the next build and postImageRefresh use the size the user
                        // picked.
                        imagesExpanded = !imagesExpanded;
                    }
                }
            };
            View.OnClickListener elementClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view == null) {
                        return;
                    }
                    Object tag = view.getTag();
                    if (!(tag instanceof Element)) {
                        return;
                    }
                    Element refElement = (Element) tag;
                    int elementType = refElement.getType();
                    int elementId = refElement.getId();
                    // showInfoForElementIds takes the id before the type, the reverse of the
                    // type:id pairs used elsewhere in this class.
                    BaseActivity.showInfoForElementIds(getMainActivity(), elementId, elementType);
                }
            };
            View.OnClickListener webViewToggleListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view != null) {
                        Object tag = view.getTag();
                        // The toggle button's tag is the details layout, whose own tag is the web
                        // view; the HTML waits in the web view's tag until it is first shown.
                        if (tag != null && tag instanceof LinearLayout) {
                            Object taggedView = ((LinearLayout) tag).getTag();
                            if (taggedView != null && taggedView instanceof OwnWebView) {
                                WebView webView = (OwnWebView) taggedView;
                                boolean makeVisible = webView.getVisibility() != View.VISIBLE;
                                if (makeVisible) {
                                    Object pendingHtml = webView.getTag();
                                    if (pendingHtml != null && pendingHtml instanceof String) {
                                        // Content is loaded on first show only: the tag is cleared
                                        // afterwards, so later taps just flip visibility.
                                        webView.loadDataWithBaseURL(null, (String) pendingHtml, "text/html", "utf-8", null);
                                        webView.setTag(null);
                                    }
                                }
                                webView.setVisibility(makeVisible ? View.VISIBLE : View.GONE);
                                detailsVisible = makeVisible;
                            }
                        }
                    }
                }
            };
            // Screen size feeds the text rows' width for their seven-line test.
            Point screenSize = getScreenSize();
            HashMap<Element, ImageView> avatarViews = new HashMap<>();
            ArrayList<Element> groupedElements = new ArrayList<>();
            HashMap<Element, ImageView> secondaryViews = new HashMap<>();
            HashMap<LinearLayout, String> layoutTags = new HashMap<>();
            // Row order on screen: parent group header, catalog or settings header, then the items
            // in cached order, which the loader already sorted by priority.
            LinearLayout parentLayout = createParentGroupLayout(cached.parentGroupAsStr, element, getMainActivity());
            if (parentLayout != null) {
                rows.add(parentLayout);
            }
            LinearLayout catalogLayout = createCatalogLayout(cached.editSettingsUrl, element, getMainActivity(),
                    settingsListener);
            if (catalogLayout != null) {
                rows.add(catalogLayout);
            }
            for (int i = 0; i < cachedItems.size(); i++) {
                ListItemData item = cachedItems.get(i);
                // A null item is skipped; a list item whose index is neither 11 nor 12 still
                // yields an empty row.
                if (item != null) {
                    rows.add(buildItemLayout(item, forumsListener, imageListener, screenSize, avatarViews,
                            elementClickListener, groupedElements, secondaryViews, webViewToggleListener, layoutTags));
                }
            }
            // The fields are swapped together after all rows are built, so they describe a single
            // build.
            infoItems.clear();
            infoItems.addAll(cachedItems);
            avatarViewsByElement.clear();
            avatarViewsByElement.putAll(avatarViews);
            secondaryAvatarViews.clear();
            secondaryAvatarViews.putAll(secondaryViews);
            largeImageView = builtLargeImageView;
            actionLayout = builtActionLayout;
            actionCaption = builtActionCaption;
            largeImageLayout = builtLargeImageLayout;
            this.groupItemCount = builtGroupItemCount;
            this.additionalElements.clear();
            this.additionalElements.addAll(groupedElements);
            settingsLink = cached.editSettingsUrl;
            // Before bindViews contentLayout is null; then only the fields change and nothing is
            // drawn.
            LinearLayout layout = contentLayout;
            if (layout != null) {
                layout.removeAllViews();
                for (int i = 0; i < rows.size(); i++) {
                    contentLayout.addView(rows.get(i));
                }
            }
        }
    }

    private String getLiveStatusText() {
        return null;
    }

    /**
     * Elements listed in talvovan_apps, parsed with default 4. The set is empty when the field is
     * missing or empty.
     */
    public static LinkedHashSet<Element> getTalvovanAppsElements(Element el, HashMap<String, String> paramsFromCursor) {
        // A LinkedHashSet keeps the parse order and drops repeats, so a service listed twice gives
        // one entry in the Сервисы section.
        LinkedHashSet<Element> children = new LinkedHashSet<>();
        String talvovanAppsStr = StringUtils.orDefault(paramsFromCursor.get("talvovan_apps"), "");
        ArrayList<Element> talvovanApps = new ArrayList<>();
        if (talvovanAppsStr.length() > 0) {
            Catalog.parseElementsWithDefault(talvovanApps, talvovanAppsStr, 4);
        }
        if (talvovanApps.size() > 0) {
            children.addAll(talvovanApps);
        }
        return children;
    }

    /**
     * For the current user under isRvsOneOrg or isRvsOrg, the children are the friends snapshot;
     * otherwise they come from talvovan_subgroups. The LinkedHashSet drops repeats and keeps
     * first-seen order.
     */
    public static LinkedHashSet<Element> getSubgroupElements(Element el, HashMap<String, String> paramsFromCursor) {
        LinkedHashSet<Element> children = new LinkedHashSet<>();
        boolean useFriends;
        // By precedence this reads (neither isRvsOneOrg nor isRvsOrg) or not the current user;
        // friends are used only when one of the two holds and el is the current user.
        if (!GroupSeeder.isRvsOneOrg() && !GroupSeeder.isRvsOrg() || !ActiveUser.isCurrentUser(el)) {
            useFriends = false;
        } else {
            useFriends = true;
            // A null friendsCache leaves the set empty for the current user; talvovan_subgroups is
            // then not read at all.
            KeyRegistry friendsKeys = ActiveUser.friendsCache;
            if (friendsKeys != null) {
                children.addAll(friendsKeys.snapshot());
            }
        }
        if (!useFriends) {
            String subgroupsStr = StringUtils.orDefault(paramsFromCursor.get("talvovan_subgroups"), "");
            ArrayList<Element> subgroupElements = new ArrayList<>();
            if (subgroupsStr.length() > 0) {
                Catalog.parseElementsWithDefault(subgroupElements, subgroupsStr, 4);
            }
            if (subgroupElements.size() > 0) {
                children.addAll(subgroupElements);
            }
        }
        // the current user is not listed among its own friends
        if ((GroupSeeder.isRvsOneOrg() || GroupSeeder.isRvsOrg()) && ActiveUser.isCurrentUser(el)) {
            children.remove(el);
        }
        return children;
    }

    /**
     * Parses mobile_apps the way getTalvovanAppsElements parses talvovan_apps; an absent or empty
     * field gives an empty set, and repeats collapse in first-seen order.
     */
    public static LinkedHashSet<Element> getMobileAppElements(Element el, HashMap<String, String> paramsFromCursor) {
        LinkedHashSet<Element> children = new LinkedHashSet<>();
        String mobileAppsStr = StringUtils.orDefault(paramsFromCursor.get("mobile_apps"), "");
        ArrayList<Element> mobileApps = new ArrayList<>();
        if (mobileAppsStr.length() > 0) {
            Catalog.parseElementsWithDefault(mobileApps, mobileAppsStr, 4);
        }
        if (mobileApps.size() > 0) {
            children.addAll(mobileApps);
        }
        return children;
    }

    /**
     * Order: type 2 child links of a department, then the current user (for any other element,
     * under the two RVS org modes), then talvovan_parent_group. A repeat keeps its first position.
     */
    public static LinkedHashSet<Element> getParentElements(Element el, HashMap<String, String> paramsFromCursor) {
        LinkedHashSet<Element> parents = new LinkedHashSet<>();
        if (isDepartment(el) && el != null) {
            // Child links are snapshotted into a set so the walk sees a fixed view with each child
            // once.
            LinkedHashSet<Element> childrenOfOrg = new LinkedHashSet<>();
            childrenOfOrg.addAll(el.getChildLinks().snapshot());
            for (Element item : childrenOfOrg) {
                if (item != null && item.getType() == 2) {
                    parents.add(item);
                }
            }
        }
        // Example: under isRvsOrg, a group card lists the current user as a parent, and
        // buildInfoItems later files that entry by its type.
        if ((GroupSeeder.isRvsOneOrg() || GroupSeeder.isRvsOrg()) && !ActiveUser.isCurrentUser(el)) {
            Element curUser = ActiveUser.getCurrentUser();
            if (curUser != null) {
                parents.add(curUser);
            }
        }
        // Parsed with default 4 like the other fields; entries added above keep their earlier
        // place.
        String parentsStr = StringUtils.orDefault(paramsFromCursor.get("talvovan_parent_group"), "");
        ArrayList<Element> parentElements = new ArrayList<>();
        if (parentsStr.length() > 0) {
            Catalog.parseElementsWithDefault(parentElements, parentsStr, 4);
        }
        if (parentElements.size() > 0) {
            parents.addAll(parentElements);
        }
        return parents;
    }

    /**
     * Example: type 2 and id 15 give 2:15=info; getLogTag returns this key for the card's element.
     */
    public static String formatElementInfoKey(int elementType, int elementId) {
        return String.format("%d:%d=info", Integer.valueOf(elementType), Integer.valueOf(elementId));
    }

    /**
     * Shorthand for buildItemMapWithCopy without copy text.
     */
    public static HashMap<String, String> buildItemMap(String iconResName, String caption, String value,
            String urlValue, boolean isText, int priority, boolean isAvatar, ArrayList<Element> listTreeItem,
            boolean actualizing, String googleMapInfo) {
        return buildItemMapWithCopy(iconResName, caption, value, urlValue, isText, priority, isAvatar, listTreeItem,
                actualizing, googleMapInfo, null);
    }

    /**
     * Shorthand for buildItemMapFull without second-line copy text.
     */
    public static HashMap<String, String> buildItemMapWithCopy(String iconResName, String caption, String value,
            String urlValue, boolean isText, int priority, boolean isAvatar, ArrayList<Element> listTreeItem,
            boolean actualizing, String googleMapInfo, String copyText) {
        return buildItemMapFull(iconResName, caption, value, urlValue, isText, priority, isAvatar, listTreeItem,
                actualizing, googleMapInfo, copyText, null);
    }

    /**
     * Packs one info row into the string map ListItemData reads. Flags are stored only when true,
     * so an absent key means false; optional strings are stored only when they hold non-space
     * text. A non-empty list adds a count and item_list_tree_tag of type:id pairs joined by
     * semicolons, e.g. elements 4:7 and 2:15 give 4:7;2:15 with count 2.
     */
    public static HashMap<String, String> buildItemMapFull(String iconResName, String caption, String value,
            String urlValue, boolean isText, int priority, boolean isAvatar, ArrayList<Element> listTreeItem,
            boolean actualizing, String googleMapInfo, String copyText, String copyText2) {
        HashMap<String, String> item = new HashMap<>();
        item.put("icon_res_name_tag", iconResName);
        item.put("item_caption_tag", caption);
        item.put("item_value_tag", value);
        item.put("item_url_value_tag", urlValue);
        if (isText) {
            item.put("item_is_text_tag", "true");
        }
        // Priority is stored as text and later decides order through InfoItemComparator:
        // buildInfoItems uses -100 for the avatar row, -1 for the progress row and 0 and up for
        // the rest.
        item.put("item_priority_tag", String.valueOf(priority));
        if (isAvatar) {
            item.put("item_is_avatar_tag", "true");
        }
        if (listTreeItem != null && listTreeItem.size() > 0) {
            item.put("item_is_list_tag", "true");
            int count = listTreeItem.size();
            item.put("item_list_count_tag", String.valueOf(count));
            StringBuilder tree = new StringBuilder();
            for (int i = 0; i < count; i++) {
                Element treeElement = listTreeItem.get(i);
                // A null entry adds only a separator when one is due, so the list 4:7, null is
                // written as 4:7 followed by a semicolon, and null, 4:7 as plain 4:7, both with
                // count 2.
                if (tree.length() > 0) {
                    tree.append(";");
                }
                if (treeElement != null) {
                    tree.append(String.format("%d:%d", Integer.valueOf(treeElement.getType()),
                            Integer.valueOf(treeElement.getId())));
                }
            }
            item.put("item_list_tree_tag", tree.toString());
        }
        if (actualizing) {
            item.put("item_actualizing_tag", "true");
        }
        // Map-info HTML and both copy texts are stored only when they contain more than spaces.
        if (googleMapInfo != null && googleMapInfo.trim().length() > 0) {
            item.put("item_google_map_info_html_tag", googleMapInfo);
        }
        if (copyText != null && copyText.trim().length() > 0) {
            item.put("item_copy_text_tag", copyText);
        }
        if (copyText2 != null && copyText2.trim().length() > 0) {
            item.put("item_second_line_copy_text_tag", copyText2);
        }
        return item;
    }

    /**
     * Builds one row for a cached item in four shapes tried in order: avatar, plain text, list of
     * related elements, or icon with HTML value and caption. It follows InfoLoader.buildItemViews
     * but writes into the built fields and the passed maps; unlike that method it adds the channel
     * button in guest mode too and does not turn actualizing items into spinner rows. Returns null
     * only for a null item.
     */
    private LinearLayout buildItemLayout(ListItemData item, View.OnClickListener forumsListener,
            View.OnClickListener imageListener, Point screenSize, HashMap<Element, ImageView> avatarViews,
            View.OnClickListener elementClickListener, ArrayList<Element> groupedElements,
            HashMap<Element, ImageView> secondaryViews, View.OnClickListener webViewToggleListener,
            HashMap<LinearLayout, String> layoutTags) {
        ImageView iconView = null;
        if (item != null) {
            final BaseActivity activity = getMainActivity();
            // 5 dp in pixels; every padding in the row is a multiple of it.
            final int fiveDp = TextStyleUtils.dpToPx(5.0F, activity);
            LinearLayout layout = new LinearLayout(activity);
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(0, fiveDp, fiveDp, fiveDp);
            layout.setLayoutParams(linearParams);
            // The avatar row needs the element; with element null the row stays empty but is still
            // returned.
            if (item.isAvatar()) {
                if (element != null) {
                    LinearLayout bottomLayout = new LinearLayout(activity);
                    bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                    bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
                    bottomLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    bottomLayout.setVisibility(View.GONE);
                    bottomLayout.setPadding(0, 0, fiveDp * 4, 0);
                    item.getUrlValue();
                    TextView addCaption = new TextView(activity);
                    TextStyleUtils.applyTypeface(addCaption, activity);
                    Drawable drawable = DrawableUtils.getDrawable("@drawable;create_talvovan_community_btn_rounded");
                    WebCompat.setBackgroundCompat(addCaption, drawable);
                    GradientDrawable background = (GradientDrawable) addCaption.getBackground();
                    // The background is replaced by a mutated copy tinted for the channel button,
                    // so the shared rounded drawable keeps its colour.
                    GradientDrawable tinted = (GradientDrawable) drawable.getConstantState().newDrawable().mutate();
                    tinted.setColor(Color.parseColor("#65799E"));
                    WebCompat.setBackgroundCompat(addCaption, tinted);
                    addCaption.setTextColor(Color.parseColor("#FFFFFF"));
                    addCaption.setText("  Канал  ");
                    TextStyleUtils.setViewTextSize(addCaption, FontSettingsController.getContactsUserNameSize());
                    int dpMed = fiveDp * 2;
                    addCaption.setPadding(dpMed, fiveDp, dpMed, fiveDp);
                    // The tag hands the element to the forums listener, which opens its channel.
                    addCaption.setTag(element);
                    addCaption.setOnClickListener(forumsListener);
                    bottomLayout.addView(addCaption);
                    ImageView avatar = new ImageView(activity);
                    avatar.setScaleType(ImageView.ScaleType.FIT_XY);
                    // The current imagesExpanded decides the first layout, so a rebuilt card keeps
                    // the size the user chose.
                    boolean largeImage = this.imagesExpanded;
                    builtLargeImageView = avatar;
                    builtActionCaption = addCaption;
                    builtActionLayout = bottomLayout;
                    builtLargeImageLayout = layout;
                    Drawable avatarDrawable = AvatarUtils.getAvatarDrawable(elementLink, element);
                    // With no drawable the size recorded in the tag is 0 by 0.
                    int avatarWidth;
                    int avatarHeight;
                    if (avatarDrawable != null) {
                        avatarWidth = avatarDrawable.getIntrinsicWidth();
                        avatarHeight = avatarDrawable.getIntrinsicHeight();
                    } else {
                        avatarWidth = 0;
                        avatarHeight = 0;
                    }
                    // buildImageTag stores the size and the large flag in the tag that the image
                    // listener later tests for large=false.
                    avatar.setTag(NotificationViewHelper.buildImageTag(avatarWidth, avatarHeight, -1, largeImage));
                    NotificationViewHelper.layoutImage(avatar, layout, addCaption, bottomLayout, largeImage, activity,
                            this.itemWidth, element.isFeedEnabled());
                    // The drawable is set after layoutImage has sized the view.
                    avatar.setImageDrawable(avatarDrawable);
                    avatar.setOnClickListener(imageListener);
                    layout.addView(avatar);
                    layout.addView(bottomLayout);
                    layout.setGravity(Gravity.CENTER_VERTICAL);
                }
            } else if (item.isText()) {
                String iconResName = item.getIconResName();
                int paddingLength = this.itemWidth;
                boolean hasIcon;
                if (iconResName != null && iconResName.length() > 0) {
                    iconView = new ImageView(activity);
                    Drawable drawable = DrawableUtils.getDrawable(iconResName);
                    DrawableUtils.toBitmap(drawable, "", false).getWidth();
                    iconView.setImageDrawable(drawable);
                    iconView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int iconViewWidth = iconView.getMeasuredWidth();
                    int width = this.itemWidth;
                    // Centres the icon in an itemWidth column: half the spare width becomes the
                    // row's left padding and the rest the icon's right padding. Example: itemWidth
                    // 120 and a 48 px icon give 36 and 36; a 47 px icon gives 36 and 37.
                    paddingLength = (width - iconViewWidth) / 2;
                    iconView.setPadding(0, 0, width - iconViewWidth - paddingLength, 0);
                    hasIcon = true;
                } else {
                    hasIcon = false;
                }
                final TextView resultText = new TextView(activity);
                TextStyleUtils.applyTypeface(resultText, activity);
                final String resultValue = item.getValue();
                resultText.setTextColor(Color.BLACK);
                resultText.setText(resultValue);
                // Long press copies the raw value, not the displayed text, and confirms with a
                // toast.
                resultText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        StringUtils.copyToClipboard(activity, resultValue, "elem_info_item");
                        Toast.makeText(activity, "Скопировано в буфер обмена", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
                resultText.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                int rightPadding = fiveDp * 2;
                layout.setPadding(paddingLength, fiveDp, rightPadding, fiveDp);
                // Example: screen width 1080, itemWidth 120 and fiveDp 10 leave 940 px for the
                // text; more than 7 lines starts collapsed.
                int maxLen = screenSize.x - this.itemWidth - rightPadding;
                // Measured with the text view's own paint before layout, so the decision is made
                // while the row is built.
                boolean largeValue = TextStyleUtils.getWrappedLineCount(resultValue, resultText.getPaint(), maxLen) > 7;
                if (largeValue) {
                    resultText.setMinLines(1);
                    resultText.setMaxLines(7);
                } else {
                    resultText.setMinLines(0);
                    resultText.setMaxLines(Integer.MAX_VALUE);
                }
                // With an icon, icon and text share an inner horizontal layout so the text starts
                // right after the icon column.
                if (hasIcon) {
                    LinearLayout innerLayout = new LinearLayout(activity);
                    innerLayout.setOrientation(LinearLayout.HORIZONTAL);
                    innerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    innerLayout.addView(iconView);
                    innerLayout.addView(resultText);
                    layout.addView(innerLayout);
                } else {
                    layout.addView(resultText);
                }
                // Long values get a toggle below the text; the row turns vertical so the toggle
                // sits under it, centred.
                if (largeValue) {
                    layout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout layoutExpand = new LinearLayout(activity);
                    LinearLayout.LayoutParams layoutExpandParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutExpand.setGravity(Gravity.CENTER_HORIZONTAL);
                    layoutExpand.setLayoutParams(layoutExpandParams);
                    LinearLayout expButtons = new LinearLayout(activity);
                    expButtons.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    expButtons.setOrientation(LinearLayout.HORIZONTAL);
                    expButtons.setGravity(Gravity.CENTER_VERTICAL);
                    final ImageView expandIcon = new ImageView(activity);
                    expandIcon.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_empty_scale=1.5f;vmg_info_down"));
                    // The icon's tag holds the state: hidden means collapsed to seven lines,
                    // visible means fully open.
                    expandIcon.setTag("hidden");
                    expButtons.addView(expandIcon);
                    expButtons.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (resultText != null && expandIcon != null) {
                                String tag = StringUtils.orDefault((String) expandIcon.getTag(), "");
                                // A tap in the hidden state opens to all lines and flips the tag
                                // to visible; a tap in the visible state goes back to at most
                                // seven lines with one minimum line.
                                boolean open = tag.equals("hidden");
                                if (expandIcon != null) {
                                    expandIcon.setImageDrawable(DrawableUtils.getDrawable(open
                                            ? "@drawable;vmg_empty_scale=1.5f;vmg_info_up"
                                            : "@drawable;vmg_empty_scale=1.5f;vmg_info_down"));
                                    expandIcon.setTag(open ? "visible" : "hidden");
                                }
                                if (open) {
                                    resultText.setMinLines(0);
                                    resultText.setMaxLines(Integer.MAX_VALUE);
                                } else {
                                    resultText.setMinLines(1);
                                    resultText.setMaxLines(7);
                                }
                            }
                        }
                    });
                    layoutExpand.addView(expButtons);
                    layout.addView(layoutExpand);
                }
            } else if (item.isList()) {
                int itemType = item.index;
                if (itemType == 11 || itemType == 12) {
                    boolean selected = item.selected;
                    String caption = item.getValue();
                    // An empty caption is passed to RowBuilder as null.
                    if (caption != null && caption.length() == 0) {
                        caption = null;
                    }
                    Element groupItemElement = item.getTreeItem();
                    if (groupItemElement != null) {
                        HashSet<UserNode> groupNodes = item.getTreeGroups();
                        ArrayList<UserNode> groupedUsers = new ArrayList<>();
                        boolean foundMainElement = false;
                        // The node for the tree item moves to the front; if no node holds it, a
                        // new child node with no parent is put there, so the list starts with that
                        // element.
                        for (UserNode node : groupNodes) {
                            if (groupItemElement.equals(node.getUser())) {
                                groupedUsers.add(0, node);
                                foundMainElement = true;
                                continue;
                            }
                            groupedUsers.add(node);
                        }
                        if (!foundMainElement) {
                            groupedUsers.add(0, UserNode.createChild(null, groupItemElement));
                        }
                        layout.setOrientation(LinearLayout.VERTICAL);
                        Set<Element> shownElements;
                        // Index 11 sections register their images in avatarViews and index 12
                        // sections in secondaryViews, the two maps that code 86 updates on avatar
                        // downloads.
                        if (item.index == 11) {
                            layout.setOrientation(LinearLayout.VERTICAL);
                            // buildRowsWithHeader returns a count that is added to
                            // builtGroupItemCount; its cancel check stops it once stopRequests is
                            // positive.
                            builtGroupItemCount += RowBuilder.buildRowsWithHeader(layout, activity, groupedUsers, avatarViews,
                                    primaryTextSize, secondaryTextSize, this.itemWidth, elementClickListener, 3, caption,
                                    new RowBuilder.CancelCheck() {
                                        @Override
                                        public boolean isCancelled() {
                                            return OneElementInfoFragment.stopRequests > 0;
                                        }
                                    }, selected);
                            // The map grows across items, so its key set also holds elements from
                            // earlier sections, and groupedElements can receive an element more
                            // than once.
                            shownElements = avatarViews.keySet();
                        } else {
                            builtGroupItemCount += RowBuilder.buildRowsWithHeader(layout, activity, groupedUsers, secondaryViews,
                                    primaryTextSize, secondaryTextSize, this.itemWidth, elementClickListener, 3, caption,
                                    new RowBuilder.CancelCheck() {
                                        @Override
                                        public boolean isCancelled() {
                                            return OneElementInfoFragment.stopRequests > 0;
                                        }
                                    }, selected);
                            shownElements = secondaryViews.keySet();
                        }
                        groupedElements.addAll(shownElements);
                    }
                }
            } else {
                ImageView icon = new ImageView(activity);
                String iconResName = item.getIconResName();
                int iconWidth;
                if (iconResName != null && iconResName.length() > 0) {
                    icon.setImageDrawable(DrawableUtils.getDrawable(iconResName));
                    icon.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    iconWidth = icon.getMeasuredWidth();
                } else {
                    iconWidth = 0;
                }
                int width = this.itemWidth;
                // Same centring as the text row; with no icon the whole column is padding, e.g.
                // itemWidth 120 gives 60 on the left and 60 to the right of the empty icon.
                int iconViewPadding = (width - iconWidth) / 2;
                icon.setPadding(0, 0, width - iconWidth - iconViewPadding, 0);
                LinearLayout valueLayout = new LinearLayout(activity);
                valueLayout.setOrientation(LinearLayout.VERTICAL);
                valueLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                TextView resultValue = new TextView(activity);
                TextStyleUtils.applyTypeface(resultValue, activity);
                resultValue.setTextColor(Color.BLACK);
                TextStyleUtils.setViewTextSize(resultValue, primaryTextSize);
                // Values are HTML, turned into spans so links can be found and opened on a press.
                final Spannable htmlValue = NotificationViewHelper.htmlToSpannable(item.getValue());
                resultValue.setText(htmlValue);
                resultValue.setMovementMethod(LongPressMovementMethod.createWithListener(activity,
                        new LongPressMovementMethod.PressListener() {
                    // Maps the touch to a character: subtract the total left and top padding, add
                    // the scroll, find the line for y and the offset for x, then collect URL spans
                    // covering that offset.
                    @Override
                    public void onPressEvent(LongPressMovementMethod.PressState pressState, boolean longPress) {
                        // A null press state means no usable press, and nothing happens.
                        if (pressState != null) {
                            float rawX = pressState.rawX;
                            float rawY = pressState.rawY;
                            Rect viewGlobalRect = new Rect();
                            pressState.view.getGlobalVisibleRect(viewGlobalRect);
                            int clickX = (int) rawX;
                            int clickY = (int) rawY;
                            float localX = pressState.localX;
                            int localY = (int) pressState.localY;
                            // The integer x is used for the span hit test and the exact x for the
                            // offset lookup.
                            int touchedX = (int) localX - pressState.view.getTotalPaddingLeft();
                            int touchedY = localY - pressState.view.getTotalPaddingTop();
                            float touchedXExact = localX - pressState.view.getTotalPaddingLeft() * 1.0F;
                            int scrolledX = touchedX + pressState.view.getScrollX();
                            int scrolledY = touchedY + pressState.view.getScrollY();
                            float scrolledXExact = touchedXExact + pressState.view.getScrollX() * 1.0F;
                            Layout textLayout = pressState.view.getLayout();
                            int offset = textLayout.getOffsetForHorizontal(textLayout.getLineForVertical(scrolledY),
                                    scrolledXExact);
                            // With no link span at the offset the press is ignored, short or long;
                            // copying the value then goes through the caption's long press or the
                            // copy button.
                            URLSpan[] spans = pressState.text.getSpans(offset, offset, URLSpan.class);
                            if (spans.length != 0) {
                                // One covering span counts as a hit at once; with several, the
                                // touch x must fall between the span's drawn start and end.
                                boolean several = spans.length > 1;
                                URLSpan found = null;
                                for (int i = 0; i < spans.length; i++) {
                                    URLSpan span = spans[i];
                                    int spanStart = pressState.text.getSpanStart(span);
                                    if (spanStart <= offset) {
                                        int spanEnd = pressState.text.getSpanEnd(span);
                                        if (spanEnd >= offset) {
                                            boolean hit;
                                            if (several) {
                                                double startX = textLayout.getPrimaryHorizontal(spanStart);
                                                double endX = textLayout.getPrimaryHorizontal(spanEnd);
                                                // Example: a span drawn from x 40 to x 160 is hit by
                                                // x 100 and missed by x 170.
                                                if (!(endX <= 0.0) && !(endX < startX)) {
                                                    double x = scrolledX;
                                                    hit = x >= startX && x < endX;
                                                } else {
                                                    // the line wraps, so only the start edge counts
                                                    hit = !(scrolledX < startX);
                                                }
                                            } else {
                                                hit = true;
                                            }
                                            if (hit) {
                                                found = span;
                                                break;
                                            }
                                        }
                                    }
                                }
                                String foundLink;
                                // found stays null when spans cover the offset but none passed the
                                // position test.
                                if (found != null) {
                                    String url = found.getURL();
                                    // Links with TalvovanAppUrlPrefix and own URLs pass unchanged;
                                    // all others go through DbHelper.rewriteRealtyUrl.
                                    foundLink = url != null && !url.startsWith("TalvovanAppUrlPrefix")
                                            && !UrlRoutes.isOwnUrl(url) ? DbHelper.rewriteRealtyUrl(url) : url;
                                } else {
                                    foundLink = null;
                                }
                                // A short press opens the link, which may be null, at the touch
                                // point; a long press copies the whole value text instead.
                                if (!longPress) {
                                    LinkClickHandler.openUrl(foundLink, activity, pressState.view, clickX, clickY, false);
                                    return;
                                }
                                StringUtils.copyToClipboard(activity, htmlValue.toString(), "first_line_copy");
                                Toast.makeText(activity, "Скопировано в буфер обмена", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                }));
                // Links take the text colour, so only the press behaviour marks them.
                resultValue.setLinkTextColor(resultValue.getCurrentTextColor());
                String secondLineCopyText = item.getSecondLineCopyText();
                // The caption's long press copies the second-line copy text when present, else the
                // value's plain text; the name row uses this to copy its short link.
                String clipboardText = secondLineCopyText == null ? htmlValue.toString() : secondLineCopyText;
                TextView resultCaption = new TextView(activity);
                TextStyleUtils.applyTypeface(resultCaption, activity);
                resultCaption.setTextColor(Color.BLACK);
                TextStyleUtils.setViewTextSize(resultCaption, secondaryTextSize);
                resultCaption.setMovementMethod(LongPressMovementMethod.create(activity));
                resultCaption.setText(NotificationViewHelper.htmlToSpannable(item.getCaption()));
                resultCaption.setLinkTextColor(resultCaption.getCurrentTextColor());
                final String copiableText = clipboardText;
                resultCaption.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        StringUtils.copyToClipboard(activity, copiableText, "second_line_copy");
                        Toast.makeText(activity, "Скопировано в буфер обмена", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
                item.getGoogleMapInfo();
                // buildInfoItems sets copy text only for e-mail rows and the name row, so only
                // those get a copy button.
                final String copiableValue = item.getCopyText();
                RelativeLayout buttonWithAction;
                // Value, button and caption go into one RelativeLayout so the button can be pinned
                // to the value's right edge.
                if (copiableValue != null) {
                    buttonWithAction = new RelativeLayout(activity);
                    buttonWithAction.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    buttonWithAction.setGravity(Gravity.LEFT);
                    final ImageView buttonCopy = new ImageView(activity);
                    buttonCopy.setId(SessionManager.generateViewIdCompat());
                    buttonCopy.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_action_copy"));
                    buttonCopy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StringUtils.copyToClipboard(activity, copiableValue, "first_line_copy");
                            Toast.makeText(activity, "Скопировано в буфер обмена", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // The value needs an id because the button and the caption are placed relative
                    // to it.
                    int id = SessionManager.generateViewIdCompat();
                    resultValue.setId(id);
                    buttonCopy.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int copyButtonWidth = buttonCopy.getMeasuredWidth();
                    buttonCopy.setPadding(0, 0, fiveDp, 0);
                    // Right padding reserves room for the button: 10 dp plus its measured width,
                    // e.g. fiveDp 10 and a 48 px button give 68 px, so the text does not run under
                    // the button.
                    resultValue.setPadding(0, 0, fiveDp * 2 + copyButtonWidth, 0);
                    buttonWithAction.addView(resultValue);
                    buttonWithAction.addView(buttonCopy);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    resultValue.setLayoutParams(params);
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // ALIGN_RIGHT with the value puts the button at the value's right edge, inside
                    // that reserved padding.
                    params2.addRule(RelativeLayout.ALIGN_RIGHT, id);
                    buttonCopy.setLayoutParams(params2);
                    RelativeLayout.LayoutParams secondCaptionParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The caption goes below the value inside the same container.
                    secondCaptionParams.addRule(RelativeLayout.BELOW, resultValue.getId());
                    resultCaption.setLayoutParams(secondCaptionParams);
                    buttonWithAction.addView(resultCaption);
                    // Final copy so the posted runnable can reach the container.
                    final RelativeLayout buttonWithActionFinal = buttonWithAction;
                    // enlarge the touch area of the copy button
                    buttonWithAction.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs after layout, when the hit rectangle is known. It grows by
                            // fiveDp * 5 to the right and downward.
                            Rect bounds = new Rect();
                            buttonCopy.getHitRect(bounds);
                            bounds.right += fiveDp * 5;
                            bounds.bottom += fiveDp * 5;
                            TouchDelegate touchDelegate = new TouchDelegate(bounds, buttonCopy);
                            buttonWithActionFinal.setTouchDelegate(touchDelegate);
                        }
                    });
                } else {
                    buttonWithAction = null;
                }
                // With a copy button the container holds all three views; otherwise value and
                // caption stack directly in the column.
                if (buttonWithAction != null) {
                    valueLayout.addView(buttonWithAction);
                } else {
                    valueLayout.addView(resultValue);
                    valueLayout.addView(resultCaption);
                }
                layout.addView(icon);
                layout.addView(valueLayout);
                layout.setPadding(iconViewPadding, fiveDp, fiveDp * 2, fiveDp);
            }
            // measure(0, 0) asks for an unspecified size in both directions, giving the row a
            // measured size before it is attached.
            layout.measure(0, 0);
            return layout;
        }
        return null;
    }

    /**
     * Re-lays out the large avatar after the view tree settles, for example after a configuration
     * change. The posted runnable goes through runIfAlive and does nothing unless the image is
     * expanded and a large view exists; without contentLayout nothing is posted.
     */
    private void postImageRefresh() {
        if (imageRefreshTask == null) {
            imageRefreshTask = new Runnable() {
                @Override
                public void run() {
                    if (!imagesExpanded) {
                        return;
                    }
                    if (largeImageView == null) {
                        return;
                    }
                    NotificationViewHelper.layoutImage(largeImageView, largeImageLayout, actionCaption, actionLayout,
                            true, getMainActivity(), itemWidth, element.isFeedEnabled());
                }
            };
        }
        LinearLayout layout = contentLayout;
        if (layout != null) {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.runIfAlive(OneElementInfoFragment.this, imageRefreshTask);
                }
            });
        }
    }

    /**
     * Posts a render of the live-status block. ExpandableTextHelper fits the text into the screen
     * width and half its height with 10 dp spacing, and its button flips liveStatusExpanded and
     * renders again. Nothing is posted before bindViews sets liveStatusLayout.
     */
    private void refreshLiveStatus() {
        if (liveStatusRefreshTask == null) {
            liveStatusRefreshTask = new Runnable() {
                @Override
                public void run() {
                    if (liveStatusEditLayout != null) {
                        liveStatusEditLayout.setVisibility(View.GONE);
                    }
                    String liveStatus = getLiveStatusText();
                    int tenDp = TextStyleUtils.dpToPx(10.0F, OneElementInfoFragment.this.getActivity());
                    Point screenSize = getScreenSize();
                    int boundsWidth = screenSize.x;
                    // Example: a 1080 by 1920 screen gives bounds of 1080 by 960.
                    int boundsHeight = screenSize.y / 2;
                    SpannableStringBuilder parsed = liveStatus != null ? new SpannableStringBuilder(liveStatus) : null;
                    ExpandableTextHelper.ExpandState expState = ExpandableTextHelper.applyExpandableText(
                            liveStatusScrollView, liveStatusLayout, liveStatusText, liveStatusButtonLayout,
                            liveStatusButtonImage, parsed, true, boundsWidth, boundsHeight, tenDp, liveStatusExpanded,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    liveStatusExpanded = !liveStatusExpanded;
                                    refreshLiveStatus();
                                }
                            });
                    // The helper's answer replaces the requested state, and text that fits on one
                    // line counts as expanded, so the next tap starts from true.
                    liveStatusExpanded = expState.expanded;
                    if (expState.singleLine) {
                        liveStatusExpanded = true;
                    }
                }
            };
        }
        LinearLayout layout = liveStatusLayout;
        if (layout != null) {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.runIfAlive(OneElementInfoFragment.this, liveStatusRefreshTask);
                }
            });
        }
    }

    /**
     * mode -1 means no catalog button: null element, no current group, or the element not among
     * the later children. mode 0 means the element is the current group. mode 1 means it sits at
     * index 1 or higher in the group's children, with count the children minus one; e.g. five
     * children and the element at index 2 give mode 1 and count 4. Index 0 counts as not found.
     */
    private static CatalogState getCatalogState(Element el) {
        CatalogState state = new CatalogState(-1, 0);
        if (el == null) {
            return state;
        }
        Element currentGroup = GroupSeeder.getCurrentGroup();
        if (currentGroup == null) {
            return state;
        }
        if (el.equals(currentGroup)) {
            state.mode = 0;
            return state;
        }
        // The second argument is true under isRvsOneOrg or isOuterOrgBrand or for a company group;
        // the third follows isRvsBrand.
        ArrayList<Element> elements = MainMenuActivity.getGroupChildren(currentGroup,
                GroupSeeder.isRvsOneOrg() || GroupSeeder.isOuterOrgBrand() || currentGroup.isCompany(),
                GroupSeeder.isRvsBrand());
        if (elements != null && elements.size() != 0 && elements.indexOf(el) > 0) {
            state.mode = 1;
            state.count = elements.size() - 1;
        }
        return state;
    }

    /**
     * Only the tab's element string is kept; a null tab gives empty arguments, and bindViews then
     * parses an empty string.
     */
    public static OneElementInfoFragment newInstance(NumberedTabFragmentStateAdapter.TabState tabState) {
        Bundle args = new Bundle();
        if (tabState != null) {
            args.putString("bundle_param_element", tabState.elementString);
        }
        OneElementInfoFragment fragment = new OneElementInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The reason is not read; loadInfo alone decides whether a load starts.
     */
    public void requestReload(String who) {
        loadInfo();
    }

    /**
     * Example: cachedVersion 5 and stored increment 6 start a load and set cachedVersion to 6 at
     * once, so a second call before the load ends does nothing.
     */
    public void reloadIfNeeded() {
        int version = getElementVersion();
        if (version > cachedVersion) {
            cachedVersion = version;
            requestReload("reloadInfoIfNeeded");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the handle lets onResume start a new load even while the old one runs; a late
        // result is still taken by its tag match in handleMessage.
        loadTask = null;
    }

    /**
     * Order matters: status render, cached rows for an immediate picture, then the load decision.
     * needsElementActualize runs first and may submit a mode 10 request; only after a good earlier
     * load with nothing to actualize is the version check used, otherwise a full load starts.
     */
    @Override
    public void onResume() {
        super.onResume();
        notifyTextListener(getTag());
        refreshLiveStatus();
        showCachedInfo();
        boolean needsUpdate = needsElementActualize();
        if (needsReload && !needsUpdate) {
            reloadIfNeeded();
        } else {
            requestReload("onStart");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        notifyTextListener(getTag());
    }

    @Override
    public void onStop() {
        super.onStop();
        // The next visible status starts expanded; loadTask is dropped as on pause.
        liveStatusExpanded = true;
        loadTask = null;
    }

    /**
     * Stores the element's pair string under the argument key, so restoreSavedState and bindViews
     * read it back; an exception is ignored and leaves the element out.
     */
    @Override
    public void saveStateExtra(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        try {
            Element el = element;
            if (el != null) {
                BundleUtils.putString(bundle, "bundle_param_element", Element.toPairString(el));
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void restoreSavedState(Bundle bundle) {
        super.restoreSavedState(bundle);
        if (bundle == null) {
            return;
        }
        Element el = element;
        BundleUtils.BundleValue value = BundleUtils.findString(bundle, "bundle_param_element",
                el != null ? Element.toPairString(el) : "");
        // The element is replaced only when the key is present in the bundle; otherwise the
        // current one stays.
        if (value != null && value.present) {
            element = Catalog.parseElement(value.value);
        }
    }

    /**
     * Empty without an element; otherwise the type:id=info key built by formatElementInfoKey.
     */
    @Override
    public String getLogTag() {
        Element el = element;
        if (el == null) {
            return "";
        }
        return formatElementInfoKey(el.getType(), element.getId());
    }

    /**
     * Starts one InfoLoader with a snapshot of the fragment's state and listeners bound to this
     * fragment, and returns at once while one is tracked. Arguments in order: element, actualize
     * flag, avatar size, icon column width, avatar tap, channel tap, text sizes, details state,
     * details toggle, element tap, tag, screen size, settings tap, activity. The result arrives as
     * code 172 and is matched by getTagString().
     */
    public void loadInfo() {
        // a load is already running
        if (loadTask != null) {
            return;
        }
        (loadTask = new InfoLoader(element, needsActualize, imagesExpanded, itemWidth, new View.OnClickListener() {
            // Resizes the avatar exactly as the listener in showCachedInfo does.
            @Override
            public void onClick(View v) {
                if (v != null) {
                    Object tag = v.getTag();
                    boolean showLarge = (tag != null ? tag.toString() : "large=false").contains("large=false");
                    NotificationViewHelper.layoutImage((ImageView) v, largeImageLayout, actionCaption, actionLayout,
                            showLarge, getMainActivity(), itemWidth, element.isFeedEnabled());
                    imagesExpanded = !imagesExpanded;
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null) {
                    try {
                        Element el = (Element) view.getTag();
                        // a user's card opens his feed tab
                        if (OneElementInfoFragment.this.getActivity() instanceof OtherUserActivity) {
                            ((OtherUserActivity) OneElementInfoFragment.this.getActivity()).switchToForumsTab();
                        } else if (el != null) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("bundle_param_element", Element.toPairString(el));
                            ((OneElementActivity) OneElementInfoFragment.this.getActivity()).elementRepresentationController
                                    .launchFragment(StringUtils.getFragmentString(OneElementInfoFragment.this,
                                    R.string.action_element_forums), params, false);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }, primaryTextSize, secondaryTextSize, detailsVisible, new View.OnClickListener() {
            // Details toggle, the same as in showCachedInfo.
            @Override
            public void onClick(View view) {
                if (view != null) {
                    Object tag = view.getTag();
                    if (tag != null && tag instanceof LinearLayout) {
                        Object taggedView = ((LinearLayout) tag).getTag();
                        if (taggedView != null && taggedView instanceof OwnWebView) {
                            WebView webView = (OwnWebView) taggedView;
                            boolean makeVisible = webView.getVisibility() != View.VISIBLE;
                            if (makeVisible) {
                                // load the content before showing it
                                Object pendingHtml = webView.getTag();
                                if (pendingHtml != null && pendingHtml instanceof String) {
                                    webView.loadDataWithBaseURL(null, (String) pendingHtml, "text/html", "utf-8", null);
                                    webView.setTag(null);
                                }
                            }
                            webView.setVisibility(makeVisible ? View.VISIBLE : View.GONE);
                            detailsVisible = makeVisible;
                        }
                    }
                }
            }
        }, new View.OnClickListener() {
            // Element tap opens that element's info screen.
            @Override
            public void onClick(View v) {
                if (v == null) {
                    return;
                }
                Object tag = v.getTag();
                if (!(tag instanceof Element)) {
                    return;
                }
                Element refElement = (Element) tag;
                int elementType = refElement.getType();
                int elementId = refElement.getId();
                BaseActivity.showInfoForElementIds(getMainActivity(), elementId, elementType);
            }
        }, getTagString(), getScreenSize(), new View.OnClickListener() {
            // Settings tap; only a LinearLayout is passed on, so openSettingsPage can hide it.
            @Override
            public void onClick(View v) {
                if (v != null && v instanceof LinearLayout) {
                    openSettingsPage((LinearLayout) v);
                }
            }
        }, getMainActivity())).execute(new Void[0]);
    }

    /**
     * Example: type 2 and id 15 give OneElementInfoFragment>element=2:15; no element gives
     * OneElementInfoFragment>no_info.
     */
    @Override
    public String describe() {
        Element el = element;
        return String.format("OneElementInfoFragment>%s",
                el != null ? String.format("element=%d:%d", Integer.valueOf(el.getType()), Integer.valueOf(element.getId()))
                : "no_info");
    }

    /**
     * Builds the actualizer once. In onReady, batchSize is the mode that finished and done the
     * elements fetched. Mode 10 continues only if this element is in done; it then tries parents
     * (11) and children (12), and a submitted stage ends the callback until that stage reports.
     * When nothing is left to request, needsActualize is cleared and the card reloads with the new
     * data.
     */
    public UnknownRequests.UnknownRequestTask getActualizer() {
        if (actualizer == null) {
            actualizer = new UnknownRequests.UnknownRequestTask() {
                @Override
                protected void onReady() {
                    String elPosStr = OneElementInfoFragment.this.element.toPosString();
                    AppLogger.logInfo("ACTUAL", String.format("doActualized done element %s mode=%s", elPosStr,
                            String.valueOf(batchSize)));
                    AppLogger.logInfo("ACTUAL", String.format("doActualized done element %s done list size=%s",
                            elPosStr, String.valueOf(done.size())));
                    switch (batchSize) {
                        case 10: {
                            // changed feeds only the log line; the decision rests on checkDone.
                            boolean checkDone = done.contains(OneElementInfoFragment.this.element);
                            boolean changed = checkDone
                                    && OneElementInfoFragment.this.getElementVersion()
                                    > OneElementInfoFragment.this.actualizedVersion;
                            AppLogger.logInfo("ACTUAL", String.format("doActualized done element result=%s changed=%s",
                                    String.valueOf(checkDone), String.valueOf(changed)));
                            if (checkDone) {
                                // needsParentsActualize submits a mode 11 request when a parent is
                                // unknown; true means the reload waits for that stage's callback.
                                if (OneElementInfoFragment.this.needsParentsActualize()) {
                                    AppLogger.logInfo("ACTUAL", "after element: need to actualize parents");
                                    return;
                                }
                                // Children come next; a submitted mode 12 request defers the
                                // reload the same way.
                                if (OneElementInfoFragment.this.needsChildrenActualize()) {
                                    AppLogger.logInfo("ACTUAL", "after element: need to actualize children");
                                    return;
                                }
                                AppLogger.logInfo("ACTUAL", "after user: everything is actualized");
                                OneElementInfoFragment.this.needsActualize = false;
                                OneElementInfoFragment.this.requestReload("elementActualized");
                            }
                            return;
                        }
                        // Parents finished, so only children can still be unknown.
                        case 11: {
                            if (OneElementInfoFragment.this.needsChildrenActualize()) {
                                AppLogger.logInfo("ACTUAL", "after parents: need to actualize children");
                                return;
                            }
                            AppLogger.logInfo("ACTUAL", "after parents: everything is actualized");
                            OneElementInfoFragment.this.needsActualize = false;
                            OneElementInfoFragment.this.requestReload("MODE_REQUEST_ELEMENT_PARENTS");
                            return;
                        }
                        // Children are the last stage, so the card reloads.
                        case 12: {
                            AppLogger.logInfo("ACTUAL", "after children: everything is actualized");
                            OneElementInfoFragment.this.needsActualize = false;
                            OneElementInfoFragment.this.requestReload("MODE_REQUEST_ELEMENT_CHILDREN");
                            return;
                        }
                        // Other modes are ignored.
                        default:
                            return;
                    }
                }
            };
        }
        return actualizer;
    }

    /**
     * Reads the element's stored EL_CONTENT and parses it into a key/value map. A null element
     * gives an empty map, and an exception is logged and also gives an empty map.
     */
    public HashMap<String, String> getElementInfoParams() {
        HashMap<String, String> paramsFromCursor = new HashMap<>();
        try {
            Element el = element;
            if (el != null) {
                paramsFromCursor = TagParser.parseMap(DbHelper.getOneString(
                        SqlQueries.Elements.filterById(el.getId(), element.getType()).buildSelect("EL_CONTENT"),
                        "null"));
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
        return paramsFromCursor;
    }

    /**
     * Handles EventBus messages: code 3 for catalog changes, 66 for session changes, 86 for
     * completed downloads, 151 for a request naming an element and 172 for loader results.
     * Branches that fall through end in requestReload with their reason. Every path returns false
     * except an accepted loader result.
     */
    @Override
    public boolean handleMessage(Message message) {
        int what = message.what;
        String reason;
        if (what == 3) {
            Element el = element;
            // A change of this element's type reloads only when obj is this element or contains
            // it.
            if (el != null && message.arg1 == el.getType()) {
                Object obj = message.obj;
                if (obj == null || !Element.equalsOrContains(obj, element)) {
                    return false;
                }
                reason = "RM_CATALOG_CHANGED";
            } else {
                // Otherwise only changes of type 1 or 4 count, and only when list sections were
                // built and show the changed element.
                int arg1 = message.arg1;
                if (arg1 != 1 && arg1 != 4 || groupItemCount <= 0
                        || !Element.containsValue(additionalElements, message.obj)) {
                    return false;
                }
                reason = "additionalElements";
            }
        } else if (what == 66) {
            // Only two arg1 values matter; they refresh the install button and call
            // notifyTextListener without a reload.
            int arg1 = message.arg1;
            if (arg1 != NetworkCodes.SESSION_CHANGED && arg1 != 333) {
                return false;
            }
            updateAddToContactsButton();
            notifyTextListener(getTag());
            return false;
        } else if (what == 86) {
            Object obj = message.obj;
            if (obj == null) {
                return false;
            }
            // An Element object: each row view still mapped to it gets the drawable from
            // getAvatarForSource.
            if (obj instanceof Element) {
                boolean avatarFound;
                // Removing the entry means a later download message for the same element no longer
                // finds that view.
                ImageView avatarView = avatarViewsByElement.remove((Element) obj);
                if (avatarView != null) {
                    avatarView.setImageDrawable(((Element) message.obj)
                            .getAvatarForSource(null, "@drawable;vmg_empty_scale=" + avatarEmptyScale).drawable);
                    avatarFound = true;
                } else {
                    avatarFound = false;
                }
                ImageView secondaryView = secondaryAvatarViews.remove((Element) message.obj);
                if (secondaryView != null) {
                    secondaryView.setImageDrawable(((Element) message.obj)
                            .getAvatarForSource(null, "@drawable;vmg_empty_scale=" + avatarEmptyScale).drawable);
                    avatarFound = true;
                }
                // With no row view for it, a download of the card's own element reloads the card;
                // any other element stops here.
                if (avatarFound || !((Element) message.obj).equals(element)) {
                    return false;
                }
                reason = "RM_DOWNLOAD_COMPLETE:!avatarFound";
            } else {
                // A String is a downloaded link; it reloads only when it equals the card's
                // max-avatar tag.
                if (!(obj instanceof String) || element == null) {
                    return false;
                }
                String link = (String) obj;
                String currentLink = elementLink;
                if (currentLink == null || !link.equals(currentLink)) {
                    return false;
                }
                reason = "RM_DOWNLOAD_COMPLETE:maxAvatar";
            }
        } else if (what == 151) {
            // Code 151 loads again only for this card's element; the result then arrives as code
            // 172.
            Element el = element;
            if (el != null) {
                Object obj = message.obj;
                if (obj != null && obj.equals(el)) {
                    loadInfo();
                    return false;
                }
            }
            return false;
        } else if (what == 172) {
            Object obj = message.obj;
            if (obj != null && obj instanceof InfoLoader.LoadResult) {
                InfoLoader.LoadResult result = (InfoLoader.LoadResult) obj;
                // getTagString() was passed to the loader as its logTag, so results from another
                // fragment's loader are ignored.
                if (getTagString().equals(result.title)) {
                    // needsReload takes loadedOk, and only a run that did not stop early updates
                    // cachedVersion.
                    if (needsReload = result.loadedOk) {
                        cachedVersion = getElementVersion();
                    }
                    // The fragment's collections receive copies of the result's entries; the views
                    // inside are the loader's own.
                    infoItems.clear();
                    infoItems.addAll(result.infoItems);
                    avatarViewsByElement.clear();
                    avatarViewsByElement.putAll(result.avatarViews);
                    secondaryAvatarViews.clear();
                    secondaryAvatarViews.putAll(result.secondaryAvatarViews);
                    largeImageView = result.largeImage;
                    actionLayout = result.actionLayout;
                    actionCaption = result.actionCaption;
                    largeImageLayout = result.largeImageLayout;
                    detailsVisible = result.detailsVisible;
                    groupItemCount = result.groupCount;
                    additionalElements.clear();
                    additionalElements.addAll(result.groupedElements);
                    elementLink = result.elementLink;
                    settingsLink = result.settingsHref;
                    // Loader rows replace the cached ones; null rows are skipped.
                    LinearLayout layout = contentLayout;
                    if (layout != null) {
                        layout.removeAllViews();
                        for (int i = 0; i < result.rowLayouts.size(); i++) {
                            LinearLayout row = result.rowLayouts.get(i);
                            if (row != null) {
                                contentLayout.addView(row);
                            }
                        }
                    }
                    // Install button, live status and the text listener follow the new data.
                    updateAddToContactsButton();
                    refreshLiveStatus();
                    notifyTextListener(getTag());
                    // Clearing loadTask lets the next loadInfo start.
                    loadTask = null;
                    // true marks the message as consumed; a result with another title falls
                    // through to false.
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
        requestReload(reason);
        return false;
    }

    /**
     * The stored operation increment for the element, or -1 without one; reloadIfNeeded and the
     * mode 10 callback compare it with the saved values.
     */
    public int getElementVersion() {
        Element el = element;
        if (el == null) {
            return -1;
        }
        return SqlQueries.Elements.selectOperationIncrement(el.getId(), element.getType());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SessionManager.getLongStub("OEIF.onActivityCreated<",
                SessionManager.getLongStub("OEIF.onActivityCreated>", 0L));
    }

    /**
     * Looks up and styles the inflated layout's views once, reading the element from the arguments
     * or saved state via getArgsOrDefault. The list view is styled but hidden; rows go into
     * contentLayout. If the activity is no longer alive, binding stops after the live-status views
     * and viewBound stays false.
     */
    public void bindViews(View v, Bundle savedInstanceState) {
        if (viewBound) {
            return;
        }
        if (v == null) {
            return;
        }
        // Cleared first so an absent argument leaves no element from a previous binding.
        element = null;
        Bundle args = getArgsOrDefault(savedInstanceState);
        if (args != null) {
            element = Catalog.parseElement(BundleUtils.getString(args, "bundle_param_element", ""));
        }
        ListView listView = (ListView) v.findViewById(R.id.otherUserInfoListView);
        if (listView != null) {
            ListViewUtils.styleListView(listView, getMainActivity(), true);
            listView.setVisibility(View.GONE);
        }
        liveStatusScrollView = (ScrollView) v.findViewById(R.id.userInfoLiveStatusScrollView);
        liveStatusLayout = (LinearLayout) v.findViewById(R.id.userInfoLiveStatusLayout);
        TextStyleUtils.setMediumTextSize(liveStatusText = (TextView) v.findViewById(R.id.userInfoLiveStatusText));
        liveStatusButtonLayout = (RelativeLayout) v.findViewById(R.id.userInfoLiveStatusBtnLayout);
        liveStatusButtonImage = (ImageView) v.findViewById(R.id.userInfoLiveStatusBtnImg);
        BaseActivity activity = getMainActivity();
        // Everything below needs a live activity for sizes and typefaces.
        if (!BaseActivity.isActivityAlive(activity)) {
            return;
        }
        liveStatusEditLayout = (LinearLayout) v.findViewById(R.id.otherUserLiveStatusEditLayout);
        WebCompat.setBackgroundCompat(
                liveStatusEditText = (EditText) v.findViewById(R.id.otherUserLiveStatusEditText),
                new ColorDrawable(Color.TRANSPARENT));
        TextStyleUtils.setMediumTextSize(liveStatusEditText);
        (liveStatusSendButton = (ImageButton) v.findViewById(R.id.otherUserLiveStatusBtnSend))
                .setBackgroundColor(Color.TRANSPARENT);
        liveStatusSendButton.setImageDrawable(
                DrawableUtils.getDrawable("$user_image;@drawable;vmg_empty_scale=1.25f;vmg_send"));
        liveStatusSendButton.setOnClickListener(this);
        // The status views start hidden until refreshLiveStatus renders.
        if (liveStatusLayout != null) {
            liveStatusLayout.setVisibility(View.GONE);
        }
        if (liveStatusEditText != null) {
            liveStatusEditText.setVisibility(View.GONE);
        }
        if (liveStatusEditLayout != null) {
            liveStatusEditLayout.setVisibility(View.GONE);
        }
        preloaderLayout = (LinearLayout) v.findViewById(R.id.oneElementInfoFragmentPreloaderLayout);
        preloaderImage = (ImageView) v.findViewById(R.id.oneElementInfoFragmentPreloaderImageView);
        preloaderLayout.setVisibility(View.GONE);
        BaseActivity.setPreloaderImage(preloaderImage);

        // The install caption gets a tinted copy of the rounded drawable, bold text and 20 dp side
        // padding; row and caption both route taps to onClick.
        addToContactsLayout = (LinearLayout) v.findViewById(R.id.otherUserInfoAddToContactsLayout);
        addToContactsCaption = (TextView) v.findViewById(R.id.otherUserInfoAddToContactsCaption);
        Drawable roundedButton = DrawableUtils.getDrawable(getContext(), R.drawable.create_talvovan_community_btn_more_rounded);
        if (roundedButton != null) {
            Drawable freshBackground = roundedButton.getConstantState().newDrawable().mutate();
            WebCompat.setBackgroundCompat(addToContactsCaption, freshBackground);
            Drawable background = addToContactsCaption.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) background).setColor(Color.parseColor("#00B300"));
            WebCompat.setBackgroundCompat(addToContactsCaption, background);
        }
        int fiveDp = TextStyleUtils.dpToPx(5.0F, activity);
        TextStyleUtils.applyTypeface(addToContactsCaption, activity);
        addToContactsCaption.setTextColor(Color.parseColor("#FFFFFF"));
        TextStyleUtils.setViewTextSize(addToContactsCaption, FontSettingsController.getContactsUserNameSize());
        addToContactsCaption.setTypeface(addToContactsCaption.getTypeface(), Typeface.BOLD);
        addToContactsLayout.setPadding(0, fiveDp, 0, fiveDp);
        addToContactsLayout.setBackgroundColor(Color.parseColor("#e7f2f6"));
        int horizontalPadding = fiveDp * 4;
        addToContactsCaption.setPadding(horizontalPadding, fiveDp, horizontalPadding, fiveDp);
        addToContactsCaption.setOnClickListener(this);
        addToContactsLayout.setOnClickListener(this);

        // Styled like the install button with its own tint, but kept hidden.
        editSettingsLayout = (LinearLayout) v.findViewById(R.id.otherUserInfoEditSettingsLayout);
        TextView editSettingsCaption = (TextView) v.findViewById(R.id.otherUserInfoEditSettingsCaption);
        Drawable res = DrawableUtils.getDrawable(getContext(), R.drawable.create_talvovan_community_btn_more_rounded);
        if (res != null) {
            WebCompat.setBackgroundCompat(editSettingsCaption, res.getConstantState().newDrawable().mutate());
            Drawable background = editSettingsCaption.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) background).setColor(Color.parseColor("#FFA247"));
            WebCompat.setBackgroundCompat(editSettingsCaption, background);
        }
        TextStyleUtils.applyTypeface(editSettingsCaption, activity);
        editSettingsCaption.setTextColor(Color.parseColor("#FFFFFF"));
        TextStyleUtils.setViewTextSize(editSettingsCaption, FontSettingsController.getContactsUserNameSize());
        editSettingsCaption.setTypeface(editSettingsCaption.getTypeface(), Typeface.BOLD);
        editSettingsLayout.setBackgroundColor(Color.parseColor("#e7f2f6"));
        editSettingsLayout.setPadding(0, fiveDp, 0, fiveDp);
        editSettingsCaption.setPadding(horizontalPadding, fiveDp, horizontalPadding, fiveDp);
        editSettingsLayout.setVisibility(View.GONE);
        editSettingsCaption.setOnClickListener(this);
        editSettingsLayout.setOnClickListener(this);

        infoScrollView = (ScrollView) v.findViewById(R.id.otherUserInfoScrollView);
        contentLayout = (LinearLayout) v.findViewById(R.id.otherUserInfoContent);
        if (infoScrollView != null) {
            infoScrollView.setVisibility(View.VISIBLE);
        }
        // Sizes and column width must be set before any row is built; the install button is then
        // shown if it applies.
        updateTextSizes();
        updateLayoutWidth();
        updateAddToContactsButton();
        viewBound = true;
    }

    /**
     * Handles the install row. A non-app element hides the row. For an app element that
     * ForumHistorySync reports as available, the web app opens with name, start URL and own URLs
     * from EL_CONTENT, falling back to the element's attributes; without a start URL a toast shows
     * and an error is logged. Otherwise openElementDialog runs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.otherUserInfoAddToContactsCaption:
            case R.id.otherUserInfoAddToContactsLayout:
                if (!Element.isAppElement(element)) {
                    if (addToContactsLayout != null) {
                        addToContactsLayout.setVisibility(View.GONE);
                    }
                    return;
                }
                if (ForumHistorySync.isAvailable(element)) {
                    HashMap<String, String> params = TagParser.parseMap(DbHelper.getOneString(
                            SqlQueries.Elements.filterById(element.getId(), element.getType()).buildSelect("EL_CONTENT"),
                            "null"));
                    String appName = StringUtils.orDefault(params.get("app_name"), element.getAttribute("app_name", ""));
                    String startUrl = StringUtils.normalizeUrl(
                            StringUtils.orDefault(params.get("app_url"), element.getAttribute("app_url", "")));
                    String ownUrls = StringUtils.orDefault(params.get("app_ownurls"),
                            element.getAttribute("app_ownurls", ""));
                    String elementIds = String.format("%d:%d", Integer.valueOf(element.getType()),
                            Integer.valueOf(element.getId()));
                    // Both null and empty count as no start URL.
                    if (startUrl != null && startUrl.length() > 0) {
                        Intent intent = new Intent(getMainActivity(), WebAppUrlActivity.class);
                        BundleUtils.putString(intent, "web_app_title_param", appName);
                        BundleUtils.putString(intent, "web_app_start_url_param", startUrl);
                        BundleUtils.putString(intent, "web_app_own_urls_param", ownUrls);
                        BundleUtils.putString(intent, "web_app_element_ids_param", elementIds);
                        BaseActivity.startFragmentActivitySafely(this, intent, "oeif:launch_app");
                        break;
                    }
                    // Example toast: Не задана стартовая ссылка для сервиса (5:42) for type 5 and
                    // id 42.
                    Toast.makeText(getMainActivity(),
                            String.format("Не задана стартовая ссылка для сервиса (%d:%d)",
                            Integer.valueOf(element.getType()), Integer.valueOf(element.getId())),
                            Toast.LENGTH_LONG).show();
                    AppLogger.logError("Services", "! no startUrl for " + element.toString());
                    break;
                }
                openElementDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Screen size changes, so the large avatar and the status bounds are worked out again.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        postImageRefresh();
        refreshLiveStatus();
    }

    /**
     * Width of the icon column that every row uses for its paddings and for the avatar layout.
     */
    public void updateLayoutWidth() {
        itemWidth = RowBuilder.getEmptyScaleWidth(getMainActivity());
    }

    /**
     * Starts from 90% and 70% of the contacts user name size, e.g. 18 gives 16.2 and 12.6, then
     * tries the theme's medium and small text appearance sizes, converted to sp and rounded. An
     * exception keeps whatever was set before it.
     */
    public void updateTextSizes() {
        Context context = ApplicationCustom.getAppContext();
        Resources resources = context.getResources();
        primaryTextSize = FontSettingsController.getContactsUserNameSize() * 0.9F;
        secondaryTextSize = FontSettingsController.getContactsUserNameSize() * 0.7F;
        if (context != null && resources != null) {
            try {
                // read the system text sizes of the medium and small appearances
                TypedValue mediumValue = new TypedValue();
                TypedValue smallValue = new TypedValue();
                // resolveAttribute yields the style of each appearance; obtainStyledAttributes
                // then reads textSize from that style.
                context.getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, mediumValue, true);
                context.getTheme().resolveAttribute(android.R.attr.textAppearanceSmall, smallValue, true);
                int[] textSizeAttr = {android.R.attr.textSize};
                TypedArray ta = context.obtainStyledAttributes(mediumValue.data, textSizeAttr);
                try {
                    TypedArray taSmall = context.obtainStyledAttributes(smallValue.data, textSizeAttr);
                    try {
                        primaryTextSize = Math.round(TextStyleUtils.pxToSp(ta.getDimensionPixelSize(0, -1), context));
                        secondaryTextSize = Math.round(TextStyleUtils.pxToSp(taSmall.getDimensionPixelSize(0, -1), context));
                    } finally {
                        // TypedArrays are recycled in finally blocks, the small one first.
                        taSmall.recycle();
                    }
                } finally {
                    ta.recycle();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Follows the element through FollowUtils with the flag true.
     */
    public void openElementDialog() {
        FollowUtils.setFollow(element, getMainActivity(), true, null, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContext(getMainActivity());
    }

    /**
     * Shows the install button only for an app element that ForumHistorySync does not report as
     * available, refreshing its background, text and padding each time; otherwise hides the row.
     * Does nothing until both views are bound.
     */
    public void updateAddToContactsButton() {
        if (this.addToContactsLayout != null && this.addToContactsCaption != null) {
            if (Element.isAppElement(element) && !ForumHistorySync.isAvailable(element)) {
                int color = Color.parseColor("#00B300");
                Drawable res = DrawableUtils.getDrawable(getContext(),
                        R.drawable.create_talvovan_community_btn_more_rounded);
                if (res != null) {
                    Drawable copy = res.getConstantState().newDrawable().mutate();
                    WebCompat.setBackgroundCompat(addToContactsCaption, copy);
                    Drawable background = addToContactsCaption.getBackground().getConstantState().newDrawable().mutate();
                    ((GradientDrawable) background).setColor(color);
                    WebCompat.setBackgroundCompat(addToContactsCaption, background);
                }
                addToContactsCaption.setText("Установить сервис");
                int fiveDp = TextStyleUtils.dpToPx(5.0F, getMainActivity());
                int horizontalPadding = fiveDp * 4;
                addToContactsCaption.setPadding(horizontalPadding, fiveDp, horizontalPadding, fiveDp);
                addToContactsLayout.setVisibility(View.VISIBLE);
            } else {
                addToContactsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts or stops the preloader animation under key 444 in IconAnimator and shows or hides its
     * row; needs both the row and the image bound.
     */
    @Override
    public void showLoading(boolean show) {
        if (preloaderLayout != null) {
            ImageView image = this.preloaderImage;
            if (image != null) {
                if (show) {
                    IconAnimator.registerTarget(444, image, true, "oeif.load->show", this);
                } else {
                    IconAnimator.registerTarget(444, image, false, "oeif.load->hide", this);
                }
                preloaderLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Inflates and binds when no content view is held; otherwise clearContentView runs and the
     * held view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getContentView() == null) {
            View view = inflater.inflate(R.layout.fragment_other_user_info, container, false);
            viewBound = false;
            setContentView(view);
            bindViews(view, savedInstanceState);
        } else {
            clearContentView();
        }
        return getContentView();
    }

    /**
     * Submits a mode 10 request for the element alone when UnknownRequests counts it unknown. The
     * flag is reset at the start, so a known element clears it; the result, also kept in
     * needsActualize, is true only for a positive submit result.
     */
    public boolean needsElementActualize() {
        UnknownRequests.UnknownRequestTask actualizer = getActualizer();
        boolean needActualize = false;
        needsActualize = false;
        if (actualizer != null) {
            ArrayList<Element> els = new ArrayList<>();
            els.add(element);
            // Read before submitting so the callback compares against the state at request time.
            actualizedVersion = getElementVersion();
            if (UnknownRequests.countUnknown(els) != 0) {
                int reqRes = actualizer.submit(els, 10);
                AppLogger.logInfo("OEIF", "doActualized needToActualizeElement res=" + String.valueOf(reqRes));
                if (reqRes > 0) {
                    needActualize = true;
                }
            }
            needsActualize = needActualize;
            return needsActualize;
        }
        return false;
    }

    /**
     * Submits subgroups, talvovan apps and mobile apps together as mode 12 when any of them is
     * unknown. true means a request went out.
     */
    public boolean needsChildrenActualize() {
        UnknownRequests.UnknownRequestTask actualizer = getActualizer();
        boolean needActualize = false;
        if (actualizer != null) {
            HashMap<String, String> paramsFromCursor = getElementInfoParams();
            LinkedHashSet<Element> children = getSubgroupElements(element, paramsFromCursor);
            // Union of the three sources: an element listed in more than one is submitted once.
            children.addAll(getTalvovanAppsElements(element, paramsFromCursor));
            children.addAll(getMobileAppElements(element, paramsFromCursor));
            if (UnknownRequests.countUnknown(children) == 0) {
                return false;
            }
            int reqRes = actualizer.submit(children, 12);
            AppLogger.logInfo("OEIF", "doActualized needToActualizeElementChildren res=" + String.valueOf(reqRes));
            if (reqRes > 0) {
                needActualize = true;
            }
        }
        return needActualize;
    }

    /**
     * Submits the parents from getParentElements as mode 11 when any is unknown; true only for a
     * positive submit result, false when all are known.
     */
    public boolean needsParentsActualize() {
        UnknownRequests.UnknownRequestTask actualizer = getActualizer();
        boolean needActualize = false;
        if (actualizer != null) {
            LinkedHashSet<Element> parents = getParentElements(element, getElementInfoParams());
            if (UnknownRequests.countUnknown(parents) == 0) {
                return false;
            }
            int reqRes = actualizer.submit(parents, 11);
            AppLogger.logInfo("OEIF", "doActualized needToActualizeElementParents res=" + String.valueOf(reqRes));
            if (reqRes > 0) {
                needActualize = true;
            }
        }
        return needActualize;
    }

    /**
     * Loader for one element's card. The constructor takes a snapshot of fragment state and
     * listeners; onPreExecute clears stopRequests, doInBackground fetches the settings link and
     * builds the items, and onPostExecute makes the views on the activity, caches the items and
     * posts a LoadResult. Its fields collect the views that the result hands to the fragment.
     */
    public static class InfoLoader extends BaseAsyncTask {
        /**
         * Avatar row parts captured during buildItemViews; they become the result's large image,
         * channel row, channel caption and image layout.
         */
        private ImageView avatarView;
        private LinearLayout layoutView;
        private TextView captionView;
        private LinearLayout pendingLayout;
        /**
         * Items, view maps and rows of this run; resetState clears them all.
         */
        private ArrayList<ListItemData> infoItems = new ArrayList<>();
        private HashMap<Element, ImageView> avatarViewsByElement = new HashMap<>();
        private HashMap<Element, ImageView> secondaryAvatarViews = new HashMap<>();
        private ArrayList<LinearLayout> rowLayouts = new ArrayList<>();
        /**
         * Max-avatar tag set by buildInfoItems and read when the avatar drawable is chosen.
         */
        private String elementLink = null;
        /**
         * Sum of RowBuilder counts over list sections, returned as groupCount.
         */
        private int groupItemCount = 0;
        private ArrayList<Element> groupedElements = new ArrayList<>();
        private HashMap<LinearLayout, String> layoutTags = new HashMap<>();
        /**
         * Settings link from loadEditSettings, or null.
         */
        private String settingsHref = null;
        private String parentGroups = null;
        /**
         * The fragment's tag string, used as the JobWorker waiting key and as the result title.
         */
        private String logTag = "";
        private BaseActivity context = null;
        /**
         * Screen size, used for the text rows' width.
         */
        private Point sz = null;
        /**
         * Settings button listener; loadInfo passes one that calls openSettingsPage.
         */
        private View.OnClickListener dummySettingsMoreListener = null;
        private Element element;
        /**
         * Receives the fragment's needsActualize and serves as the actualizing flag in
         * buildInfoItems.
         */
        private boolean showEditLinks;
        /**
         * Initial avatar size from the fragment's imagesExpanded.
         */
        private boolean largeImages;
        /**
         * The icon column width.
         */
        private int itemPadding;
        private View.OnClickListener imageClickListener;
        private View.OnClickListener linkClickListener;
        private float primaryTextSize;
        private float secondaryTextSize;
        /**
         * Details visibility, passed through unchanged to the result.
         */
        private boolean compactMode;
        private View.OnClickListener expandClickListener;
        private View.OnClickListener itemClickListener;

        /**
         * Stores the arguments; nothing is read or built until execute.
         */
        public InfoLoader(Element element, boolean showEditLinks, boolean largeImages, int itemPartWidth,
                View.OnClickListener imageClickListener, View.OnClickListener linkClickListener,
                float primaryTextSize, float secondaryTextSize, boolean compactMode,
                View.OnClickListener expandClickListener, View.OnClickListener itemClickListener, String logTag,
                Point sz, View.OnClickListener dummyClickListener, BaseActivity context) {
            this.element = element;
            this.showEditLinks = showEditLinks;
            this.largeImages = largeImages;
            this.itemPadding = itemPartWidth;
            this.imageClickListener = imageClickListener;
            this.linkClickListener = linkClickListener;
            this.primaryTextSize = primaryTextSize;
            this.secondaryTextSize = secondaryTextSize;
            this.compactMode = compactMode;
            this.expandClickListener = expandClickListener;
            this.itemClickListener = itemClickListener;
            this.logTag = logTag;
            this.sz = sz;
            this.dummySettingsMoreListener = dummyClickListener;
            this.context = context;
        }

        /**
         * Adds a link row for each non-empty messenger or social field in a fixed order; some
         * values become app URLs through StringUtils helpers, the rest are used as given. Each
         * row's priority is the list size at insertion, so these rows keep this order after
         * sorting. A stop request ends it between fields.
         */
        private void addMessengerItems(String iconPrefix, List<ListItemData> infoItems, HashMap<String, String> hashmap) {
            if (infoItems == null || hashmap == null || hashmap.size() == 0) {
                return;
            }
            String whatsapp = hashmap.get("whatsapp");
            if (whatsapp != null && whatsapp.length() > 0) {
                infoItems.add(new ListItemData(buildItemMap(iconPrefix + "vmg_ic_whatsapp", "",
                        StringUtils.linkOf("WhatsApp", StringUtils.toWhatsappUrl(whatsapp)), "", false,
                        infoItems.size(), false, null, false, null)));
            }
            if (stopRequests > 0) {
                return;
            }
            String viber = hashmap.get("viber");
            if (viber != null && viber.length() > 0) {
                infoItems.add(new ListItemData(buildItemMap(iconPrefix + "vmg_ic_viber", "",
                        StringUtils.linkOf("Viber", StringUtils.toViberUrl(viber)), "", false,
                        infoItems.size(), false, null, false, null)));
            }
            if (stopRequests > 0) {
                return;
            }
            String telegram = hashmap.get("telegram");
            if (telegram != null && telegram.length() > 0) {
                infoItems.add(new ListItemData(buildItemMap(iconPrefix + "vmg_ic_telegram", "",
                        StringUtils.linkOf("Telegram", StringUtils.toTelegramUrl(telegram)), "", false,
                        infoItems.size(), false, null, false, null)));
            }
            if (stopRequests > 0) {
                return;
            }
            String zoom = hashmap.get("zoom");
            if (zoom != null && zoom.length() > 0) {
                infoItems.add(new ListItemData(buildItemMap(iconPrefix + "vmg_ic_zoom", "",
                        StringUtils.linkOf("Zoom", zoom), "", false, infoItems.size(), false, null, false, null)));
            }
            if (stopRequests > 0) {
                return;
            }
            String skype = hashmap.get("skype");
            if (skype != null && skype.length() > 0) {
                infoItems.add(new ListItemData(buildItemMap(iconPrefix + "vmg_ic_skype", "",
                        StringUtils.linkOf("Skype", StringUtils.toSkypeUrl(skype)), "", false,
                        infoItems.size(), false, null, false, null)));
            }
            if (stopRequests > 0) {
                return;
            }
            String vk = hashmap.get("vk");
            if (vk != null && vk.length() > 0) {
                infoItems.add(new ListItemData(buildItemMap(iconPrefix + "vmg_ic_vk", "",
                        StringUtils.linkOf("ВКонтакте", vk), "", false, infoItems.size(), false, null, false, null)));
            }
            if (stopRequests > 0) {
                return;
            }
            String facebook = hashmap.get("facebook");
            if (facebook != null && facebook.length() > 0) {
                infoItems.add(new ListItemData(buildItemMap(iconPrefix + "vmg_ic_facebook", "",
                        StringUtils.linkOf("Facebook", facebook), "", false, infoItems.size(), false, null, false,
                        null)));
            }
            if (stopRequests > 0) {
                return;
            }
            String instagram = hashmap.get("instagram");
            if (instagram != null && instagram.length() > 0) {
                infoItems.add(new ListItemData(buildItemMap(iconPrefix + "vmg_ic_instagram", "",
                        StringUtils.linkOf("Instagram", instagram), "", false, infoItems.size(), false, null, false,
                        null)));
            }
            if (stopRequests > 0) {
                return;
            }
        }

        /**
         * Drops everything collected; onPostExecute calls it after a stop request, so that result
         * and the cache entry written next carry no items.
         */
        private void resetState() {
            avatarViewsByElement.clear();
            secondaryAvatarViews.clear();
            layoutTags.clear();
            rowLayouts.clear();
            infoItems.clear();
            pendingLayout = null;
            captionView = null;
            avatarView = null;
            layoutView = null;
            elementLink = null;
            settingsHref = null;
            parentGroups = null;
            groupItemCount = 0;
            groupedElements.clear();
        }

        /**
         * Turns items into rows in rowLayouts, on the activity since onPostExecute calls it. Both
         * avatar maps are cleared first, and actualizing items become spinner rows. It stops
         * quietly once stopRequests is positive or the activity is gone, keeping the rows already
         * built.
         */
        private void buildItemViews(ArrayList<ListItemData> items, View.OnClickListener clickListener) {
            if (stopRequests > 0) {
                return;
            }
            HashMap<Element, ImageView> avatarViews = avatarViewsByElement;
            if (avatarViews != null) {
                avatarViews.clear();
            }
            if (stopRequests > 0) {
                return;
            }
            HashMap<Element, ImageView> secondaryViews = secondaryAvatarViews;
            if (secondaryViews != null) {
                secondaryViews.clear();
            }
            if (stopRequests > 0) {
                return;
            }
            // A finished activity means no views can be made.
            if (!isReady()) {
                return;
            }
            if (items != null && items.size() > 0) {
                // 5 dp in pixels for this run.
                final int fiveDp = TextStyleUtils.dpToPx(5.0F, context);
                for (int i = 0; i < items.size(); i++) {
                    if (stopRequests > 0) {
                        return;
                    }
                    ListItemData item = items.get(i);
                    if (item != null) {
                        if (stopRequests > 0) {
                            return;
                        }
                        final BaseActivity activity = context;
                        if (!BaseActivity.isActivityAlive(activity)) {
                            return;
                        }
                        LinearLayout layout = new LinearLayout(activity);
                        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layout.setOrientation(LinearLayout.HORIZONTAL);
                        layout.setPadding(0, fiveDp, fiveDp, fiveDp);
                        layout.setLayoutParams(linearParams);
                        // Actualizing items, including list sections built while data is fetched,
                        // show a spinner indented by the icon column instead of content.
                        if (item.isActualizing()) {
                            ProgressBar progress = new ProgressBar(activity);
                            layout.setPadding(itemPadding, fiveDp, fiveDp * 2, fiveDp);
                            layout.addView(progress);
                        } else {
                            ImageView iconView = null;
                            if (item.isAvatar()) {
                                if (stopRequests > 0) {
                                    return;
                                }
                                if (element != null) {
                                    TextView addCaption;
                                    LinearLayout bottomLayout;
                                    // In guest mode no channel button or row is made; the null
                                    // views flow into layoutImage and into the result.
                                    if (!SessionManager.isGuestMode()) {
                                        bottomLayout = new LinearLayout(activity);
                                        bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                                        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
                                        bottomLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                        bottomLayout.setVisibility(View.GONE);
                                        bottomLayout.setPadding(0, 0, fiveDp * 4, 0);
                                        item.getUrlValue();
                                        addCaption = new TextView(activity);
                                        TextStyleUtils.applyTypeface(addCaption, activity);
                                        Drawable drawable = DrawableUtils.getDrawable(
                                                "@drawable;create_talvovan_community_btn_rounded");
                                        WebCompat.setBackgroundCompat(addCaption, drawable);
                                        GradientDrawable background = (GradientDrawable) addCaption.getBackground();
                                        GradientDrawable tinted = (GradientDrawable) drawable.getConstantState()
                                                .newDrawable().mutate();
                                        tinted.setColor(Color.parseColor("#65799E"));
                                        WebCompat.setBackgroundCompat(addCaption, tinted);
                                        addCaption.setTextColor(Color.parseColor("#FFFFFF"));
                                        addCaption.setText("  Канал  ");
                                        TextStyleUtils.setViewTextSize(addCaption,
                                                FontSettingsController.getContactsUserNameSize());
                                        int dpMed = fiveDp * 2;
                                        addCaption.setPadding(dpMed, fiveDp, dpMed, fiveDp);
                                        addCaption.setTag(element);
                                        addCaption.setOnClickListener(linkClickListener);
                                        bottomLayout.addView(addCaption);
                                    } else {
                                        bottomLayout = null;
                                        addCaption = null;
                                    }
                                    ImageView avatar = new ImageView(activity);
                                    avatar.setScaleType(ImageView.ScaleType.FIT_XY);
                                    boolean largeImage = largeImages;
                                    // These become the result's large image, caption, channel row
                                    // and image layout, replacing any from an earlier avatar item.
                                    this.avatarView = avatar;
                                    this.captionView = addCaption;
                                    this.pendingLayout = bottomLayout;
                                    this.layoutView = layout;
                                    Drawable avatarDrawable = AvatarUtils.getAvatarDrawable(elementLink, element);
                                    int avatarWidth;
                                    int avatarHeight;
                                    if (avatarDrawable != null) {
                                        avatarWidth = avatarDrawable.getIntrinsicWidth();
                                        avatarHeight = avatarDrawable.getIntrinsicHeight();
                                    } else {
                                        avatarWidth = 0;
                                        avatarHeight = 0;
                                    }
                                    // The large flag comes from the fragment's imagesExpanded at
                                    // load start.
                                    avatar.setTag(NotificationViewHelper.buildImageTag(avatarWidth, avatarHeight, -1,
                                            largeImage));
                                    NotificationViewHelper.layoutImage(avatar, layout, addCaption, bottomLayout,
                                            largeImage, activity, itemPadding, element.isFeedEnabled());
                                    avatar.setImageDrawable(avatarDrawable);
                                    avatar.setOnClickListener(imageClickListener);
                                    layout.addView(avatar);
                                    // pendingLayout was just set to bottomLayout, so this adds the
                                    // row outside guest mode.
                                    if (pendingLayout != null) {
                                        layout.addView(bottomLayout);
                                    }
                                    layout.setGravity(Gravity.CENTER_VERTICAL);
                                }
                            } else if (item.isText()) {
                                if (stopRequests > 0) {
                                    return;
                                }
                                // Text row, the same shape as in the cached build.
                                String iconResName = item.getIconResName();
                                int paddingLength = itemPadding;
                                boolean hasIcon;
                                if (iconResName != null && iconResName.length() > 0) {
                                    iconView = new ImageView(activity);
                                    Drawable drawable = DrawableUtils.getDrawable(iconResName);
                                    DrawableUtils.toBitmap(drawable, "", false).getWidth();
                                    iconView.setImageDrawable(drawable);
                                    iconView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                    int iconViewWidth = iconView.getMeasuredWidth();
                                    int width = itemPadding;
                                    // Example: itemPadding 120 and a 40 px icon give 40 px on each
                                    // side of the icon.
                                    paddingLength = (width - iconViewWidth) / 2;
                                    iconView.setPadding(0, 0, width - iconViewWidth - paddingLength, 0);
                                    hasIcon = true;
                                } else {
                                    hasIcon = false;
                                }
                                final TextView resultText = new TextView(activity);
                                TextStyleUtils.applyTypeface(resultText, activity);
                                final String textValue = item.getValue();
                                resultText.setTextColor(Color.BLACK);
                                resultText.setText(textValue);
                                // Long press copies the raw value through the loader's activity.
                                resultText.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        StringUtils.copyToClipboard(InfoLoader.this.context, textValue,
                                                "item_text_copy");
                                        Toast.makeText(InfoLoader.this.context, "Скопировано в буфер обмена",
                                                Toast.LENGTH_SHORT).show();
                                        return true;
                                    }
                                });
                                resultText.setLayoutParams(new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                int rightPadding = fiveDp * 2;
                                layout.setPadding(paddingLength, fiveDp, rightPadding, fiveDp);
                                // Width available to the text. Example: sz.x 1080, itemPadding 120
                                // and fiveDp 10 give 1080 - 120 - 20 = 940 px.
                                int maxLen = sz.x - itemPadding - rightPadding;
                                // Above seven wrapped lines the text starts collapsed with a
                                // toggle.
                                boolean largeValue = TextStyleUtils.getWrappedLineCount(textValue, resultText.getPaint(),
                                        maxLen) > 7;
                                if (largeValue) {
                                    resultText.setMinLines(1);
                                    resultText.setMaxLines(7);
                                } else {
                                    resultText.setMinLines(0);
                                    resultText.setMaxLines(Integer.MAX_VALUE);
                                }
                                // Icon and text share an inner row so the text follows the icon
                                // column.
                                if (hasIcon) {
                                    LinearLayout innerLayout = new LinearLayout(activity);
                                    innerLayout.setOrientation(LinearLayout.HORIZONTAL);
                                    innerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    innerLayout.addView(iconView);
                                    innerLayout.addView(resultText);
                                    layout.addView(innerLayout);
                                } else {
                                    layout.addView(resultText);
                                }
                                // Toggle row below long text.
                                if (largeValue) {
                                    layout.setOrientation(LinearLayout.VERTICAL);
                                    LinearLayout layoutExpand = new LinearLayout(activity);
                                    LinearLayout.LayoutParams layoutExpandParams = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layoutExpand.setGravity(Gravity.CENTER_HORIZONTAL);
                                    layoutExpand.setLayoutParams(layoutExpandParams);
                                    LinearLayout expButtons = new LinearLayout(activity);
                                    expButtons.setLayoutParams(new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    expButtons.setOrientation(LinearLayout.HORIZONTAL);
                                    expButtons.setGravity(Gravity.CENTER_VERTICAL);
                                    final ImageView expandIcon = new ImageView(activity);
                                    expandIcon.setImageDrawable(DrawableUtils.getDrawable(
                                            "@drawable;vmg_empty_scale=1.5f;vmg_info_down"));
                                    // Collapsed to start, and the tag records that.
                                    expandIcon.setTag("hidden");
                                    expButtons.addView(expandIcon);
                                    expButtons.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (resultText != null && expandIcon != null) {
                                                String tag = StringUtils.orDefault((String) expandIcon.getTag(), "");
                                                // hidden means the tap opens; icon and tag switch in
                                                // step with the line limits.
                                                boolean open = tag.equals("hidden");
                                                if (expandIcon != null) {
                                                    expandIcon.setImageDrawable(DrawableUtils.getDrawable(open
                                                            ? "@drawable;vmg_empty_scale=1.5f;vmg_info_up"
                                                            : "@drawable;vmg_empty_scale=1.5f;vmg_info_down"));
                                                    expandIcon.setTag(open ? "visible" : "hidden");
                                                }
                                                if (open) {
                                                    resultText.setMinLines(0);
                                                    resultText.setMaxLines(Integer.MAX_VALUE);
                                                } else {
                                                    resultText.setMinLines(1);
                                                    resultText.setMaxLines(7);
                                                }
                                            }
                                        }
                                    });
                                    layoutExpand.addView(expButtons);
                                    layout.addView(layoutExpand);
                                }
                            } else if (item.isList()) {
                                if (stopRequests > 0) {
                                    return;
                                }
                                // Only sections marked 11 or 12 by buildInfoItems produce rows;
                                // others stay empty.
                                int itemType = item.index;
                                if (itemType == 11 || itemType == 12) {
                                    boolean selected = item.selected;
                                    String caption = item.getValue();
                                    if (caption != null && caption.length() == 0) {
                                        caption = null;
                                    }
                                    // Section rows start with the tree item's node, created when
                                    // no node matches.
                                    Element groupItemElement = item.getTreeItem();
                                    if (groupItemElement != null) {
                                        HashSet<UserNode> groupNodes = item.getTreeGroups();
                                        ArrayList<UserNode> groupedUsers = new ArrayList<>();
                                        boolean foundMainElement = false;
                                        for (UserNode node : groupNodes) {
                                            if (groupItemElement.equals(node.getUser())) {
                                                groupedUsers.add(0, node);
                                                foundMainElement = true;
                                                continue;
                                            }
                                            groupedUsers.add(node);
                                        }
                                        if (!foundMainElement) {
                                            groupedUsers.add(0, UserNode.createChild(null, groupItemElement));
                                        }
                                        layout.setOrientation(LinearLayout.VERTICAL);
                                        // Parent sections fill avatarViewsByElement and child
                                        // sections secondaryAvatarViews, the maps the result
                                        // returns for avatar updates.
                                        if (item.index == 11) {
                                            layout.setOrientation(LinearLayout.VERTICAL);
                                            groupItemCount += RowBuilder.buildRowsWithHeader(layout, activity, groupedUsers,
                                                    avatarViewsByElement, primaryTextSize, secondaryTextSize,
                                                    itemPadding, itemClickListener, 3, caption,
                                                    new RowBuilder.CancelCheck() {
                                                        @Override
                                                        public boolean isCancelled() {
                                                            return OneElementInfoFragment.stopRequests > 0;
                                                        }
                                                    }, selected);
                                            // The whole key set is added, so elements of earlier
                                            // sections can repeat in groupedElements.
                                            groupedElements.addAll(avatarViewsByElement.keySet());
                                        } else {
                                            groupItemCount += RowBuilder.buildRowsWithHeader(layout, activity, groupedUsers,
                                                    secondaryAvatarViews, primaryTextSize, secondaryTextSize,
                                                    itemPadding, itemClickListener, 3, caption,
                                                    new RowBuilder.CancelCheck() {
                                                        @Override
                                                        public boolean isCancelled() {
                                                            return OneElementInfoFragment.stopRequests > 0;
                                                        }
                                                    }, selected);
                                            groupedElements.addAll(secondaryAvatarViews.keySet());
                                        }
                                    }
                                }
                            } else {
                                if (stopRequests > 0) {
                                    return;
                                }
                                // Default row with icon column, HTML value and caption.
                                ImageView icon = new ImageView(activity);
                                String iconResName = item.getIconResName();
                                int iconWidth;
                                if (iconResName != null && iconResName.length() > 0) {
                                    icon.setImageDrawable(DrawableUtils.getDrawable(iconResName));
                                    icon.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                    iconWidth = icon.getMeasuredWidth();
                                } else {
                                    iconWidth = 0;
                                }
                                // Example: itemPadding 120 and a 50 px icon give 35 px left of the
                                // icon and 35 px after it.
                                int width = itemPadding;
                                int iconViewPadding = (width - iconWidth) / 2;
                                icon.setPadding(0, 0, width - iconWidth - iconViewPadding, 0);
                                LinearLayout valueLayout = new LinearLayout(activity);
                                valueLayout.setOrientation(LinearLayout.VERTICAL);
                                // Here the value column wraps its content without weight, unlike
                                // the cached build, where it takes the rest of the row.
                                valueLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                TextView resultValue = new TextView(activity);
                                TextStyleUtils.applyTypeface(resultValue, activity);
                                resultValue.setTextColor(Color.BLACK);
                                TextStyleUtils.setViewTextSize(resultValue, primaryTextSize);
                                // HTML value; its spans drive the press handler.
                                final Spannable htmlValue = NotificationViewHelper.htmlToSpannable(item.getValue());
                                resultValue.setText(htmlValue);
                                resultValue.setMovementMethod(LongPressMovementMethod.createWithListener(activity,
                                        new LongPressMovementMethod.PressListener() {
                                    // Finds the link under the touch as the cached row does:
                                    // padding removed, scroll added, line and offset looked up.
                                    @Override
                                    public void onPressEvent(LongPressMovementMethod.PressState pressState,
                                            boolean longPress) {
                                        if (pressState != null) {
                                            float rawX = pressState.rawX;
                                            float rawY = pressState.rawY;
                                            Rect viewGlobalRect = new Rect();
                                            pressState.view.getGlobalVisibleRect(viewGlobalRect);
                                            int clickX = (int) rawX;
                                            int clickY = (int) rawY;
                                            float localX = pressState.localX;
                                            int localY = (int) pressState.localY;
                                            int touchedX = (int) localX - pressState.view.getTotalPaddingLeft();
                                            int touchedY = localY - pressState.view.getTotalPaddingTop();
                                            float touchedXExact = localX - pressState.view.getTotalPaddingLeft() * 1.0F;
                                            int scrolledX = touchedX + pressState.view.getScrollX();
                                            int scrolledY = touchedY + pressState.view.getScrollY();
                                            float scrolledXExact = touchedXExact + pressState.view.getScrollX() * 1.0F;
                                            // getLayout is read at press time, when the text view
                                            // has been laid out.
                                            Layout textLayout = pressState.view.getLayout();
                                            int offset = textLayout.getOffsetForHorizontal(
                                                    textLayout.getLineForVertical(scrolledY), scrolledXExact);
                                            URLSpan[] spans = pressState.text.getSpans(offset, offset, URLSpan.class);
                                            if (spans.length != 0) {
                                                // With one covering span no position test is needed.
                                                boolean several = spans.length > 1;
                                                URLSpan found = null;
                                                for (int index = 0; index < spans.length; index++) {
                                                    URLSpan span = spans[index];
                                                    int spanStart = pressState.text.getSpanStart(span);
                                                    if (spanStart <= offset) {
                                                        int spanEnd = pressState.text.getSpanEnd(span);
                                                        if (spanEnd >= offset) {
                                                            boolean hit;
                                                            if (several) {
                                                                double startX = textLayout.getPrimaryHorizontal(spanStart);
                                                                double endX = textLayout.getPrimaryHorizontal(spanEnd);
                                                                // An end x at or before zero, or left of the start,
                                                                // fails this test and falls to the start-edge check.
                                                                if (!(endX <= 0.0) && !(endX < startX)) {
                                                                    double x = scrolledX;
                                                                    hit = x >= startX && x < endX;
                                                                } else {
                                                                    // the line wraps, so only the start edge counts
                                                                    hit = !(scrolledX < startX);
                                                                }
                                                            } else {
                                                                hit = true;
                                                            }
                                                            if (hit) {
                                                                found = span;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                String foundLink;
                                                if (found != null) {
                                                    String url = found.getURL();
                                                    // Links starting with TalvovanAppUrlPrefix and own URLs
                                                    // are passed on unchanged; all others go through
                                                    // DbHelper.rewriteRealtyUrl.
                                                    foundLink = url != null && !url.startsWith("TalvovanAppUrlPrefix")
                                                            && !UrlRoutes.isOwnUrl(url)
                                                            ? DbHelper.rewriteRealtyUrl(url) : url;
                                                } else {
                                                    foundLink = null;
                                                }
                                                // Short press opens the link at the touch point.
                                                if (!longPress) {
                                                    LinkClickHandler.openUrl(foundLink, activity, pressState.view,
                                                            clickX, clickY, false);
                                                    return;
                                                }
                                                // Long press copies the whole value text, not only
                                                // the link.
                                                StringUtils.copyToClipboard(activity, htmlValue.toString(),
                                                        "first_line_copy");
                                                Toast.makeText(activity, "Скопировано в буфер обмена",
                                                        Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                        }
                                    }
                                }));
                                resultValue.setLinkTextColor(resultValue.getCurrentTextColor());
                                // Caption long press copies the second-line copy text when set,
                                // else the value text.
                                String clipboardText = item.getSecondLineCopyText();
                                if (clipboardText == null) {
                                    clipboardText = htmlValue.toString();
                                }
                                TextView resultCaption = new TextView(activity);
                                TextStyleUtils.applyTypeface(resultCaption, activity);
                                resultCaption.setTextColor(Color.BLACK);
                                TextStyleUtils.setViewTextSize(resultCaption, secondaryTextSize);
                                resultCaption.setMovementMethod(LongPressMovementMethod.create(activity));
                                resultCaption.setText(NotificationViewHelper.htmlToSpannable(item.getCaption()));
                                resultCaption.setLinkTextColor(resultCaption.getCurrentTextColor());
                                final String copiableText = clipboardText;
                                resultCaption.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        StringUtils.copyToClipboard(activity, copiableText, "second_line_copy");
                                        Toast.makeText(activity, "Скопировано в буфер обмена",
                                                Toast.LENGTH_SHORT).show();
                                        return true;
                                    }
                                });
                                item.getGoogleMapInfo();
                                final String copiableValue = item.getCopyText();
                                RelativeLayout buttonWithAction;
                                // Rows with copy text get a copy button pinned to the value's
                                // right edge.
                                if (copiableValue != null) {
                                    buttonWithAction = new RelativeLayout(activity);
                                    buttonWithAction.setLayoutParams(new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT));
                                    buttonWithAction.setGravity(Gravity.LEFT);
                                    final ImageView buttonCopy = new ImageView(activity);
                                    buttonCopy.setId(SessionManager.generateViewIdCompat());
                                    buttonCopy.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_action_copy"));
                                    buttonCopy.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            StringUtils.copyToClipboard(activity, copiableValue, "first_line_copy");
                                            Toast.makeText(activity, "Скопировано в буфер обмена",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    // The id lets the button and caption be placed relative to the
                                    // value.
                                    int id = SessionManager.generateViewIdCompat();
                                    resultValue.setId(id);
                                    buttonCopy.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                    int copyButtonWidth = buttonCopy.getMeasuredWidth();
                                    buttonCopy.setPadding(0, 0, fiveDp, 0);
                                    // Example: fiveDp 10 and a 48 px button reserve 68 px on the
                                    // value's right.
                                    resultValue.setPadding(0, 0, fiveDp * 2 + copyButtonWidth, 0);
                                    buttonWithAction.addView(resultValue);
                                    buttonWithAction.addView(buttonCopy);
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                                    resultValue.setLayoutParams(params);
                                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // The button aligns with the value's right edge, inside the
                                    // reserved space.
                                    params2.addRule(RelativeLayout.ALIGN_RIGHT, id);
                                    buttonCopy.setLayoutParams(params2);
                                    RelativeLayout.LayoutParams secondCaptionParams = new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // The caption sits below the value.
                                    secondCaptionParams.addRule(RelativeLayout.BELOW, resultValue.getId());
                                    resultCaption.setLayoutParams(secondCaptionParams);
                                    buttonWithAction.addView(resultCaption);
                                    final RelativeLayout buttonWithActionFinal = buttonWithAction;
                                    // enlarge the touch area of the copy button
                                    buttonWithAction.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Posted because the hit rectangle is known only after
                                            // layout. The area grows by fiveDp * 5 to the right and
                                            // downward, 50 px with fiveDp 10. A parent holds one
                                            // TouchDelegate, so only this button is enlarged.
                                            Rect bounds = new Rect();
                                            buttonCopy.getHitRect(bounds);
                                            bounds.right += fiveDp * 5;
                                            bounds.bottom += fiveDp * 5;
                                            TouchDelegate touchDelegate = new TouchDelegate(bounds, buttonCopy);
                                            buttonWithActionFinal.setTouchDelegate(touchDelegate);
                                        }
                                    });
                                } else {
                                    buttonWithAction = null;
                                }
                                // With a copy button the container goes into the column; otherwise
                                // value and caption stack directly.
                                if (buttonWithAction != null) {
                                    valueLayout.addView(buttonWithAction);
                                } else {
                                    valueLayout.addView(resultValue);
                                    valueLayout.addView(resultCaption);
                                }
                                layout.addView(icon);
                                layout.addView(valueLayout);
                                // The row's left padding is the icon's share of the column.
                                layout.setPadding(iconViewPadding, fiveDp, fiveDp * 2, fiveDp);
                            }
                        }
                        // Checked after the shape is built: a stop request drops this row and the
                        // rest.
                        if (stopRequests > 0) {
                            return;
                        }
                        // measure(0, 0) gives the row an unspecified-size measurement before it is
                        // attached.
                        layout.measure(0, 0);
                        if (stopRequests > 0) {
                            return;
                        }
                        // Only rows finished without a stop request reach the result.
                        rowLayouts.add(layout);
                        if (stopRequests > 0) {
                            return;
                        }
                    }
                }
            }
        }

        /**
         * Asks the server whether the element has an edit settings page. Guests and elements
         * without a request URL skip it. A GET without caches must answer 200 with a non-empty
         * body whose result is true and settings_href non-blank; only then does settingsHref hold
         * the link. Other outcomes leave it null, most with a log entry, and finally disconnects.
         */
        private void loadEditSettings() {
            // Cleared first so a failure cannot leave a link from an earlier call.
            settingsHref = null;
            if (SessionManager.isGuestMode()) {
                return;
            }
            String getUrl = null;
            HttpURLConnection urlConnection = null;
            try {
                // A blank request URL means there is nothing to ask.
                getUrl = EditSettingsUtils.buildItemUrl(element);
                if (StringUtils.isBlank(getUrl)) {
                    return;
                }
                urlConnection = (HttpURLConnection) new URL(getUrl).openConnection();
                UserAgentHelper.setUserAgent(urlConnection);
                urlConnection.setRequestMethod("GET");
                // Caches are off, so each load sees the server's current answer.
                urlConnection.setUseCaches(false);
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    AppLogger.logError("OEIF", String.format("error getting edit setting info response_code=%s url=%s",
                            Integer.valueOf(responseCode), getUrl));
                    AppLogger.logResponseHeaders(urlConnection);
                    return;
                }
                String responseText = StringUtils.readStream(urlConnection.getInputStream());
                if (responseText.length() == 0) {
                    AppLogger.logError("OEIF",
                            String.format("error getting edit setting info empty response, url=%s", getUrl));
                    AppLogger.logResponseHeaders(urlConnection);
                    return;
                }
                // Parsed into a string map; result and settings_href are the keys read.
                HashMap<String, String> parsed = EditSettingsUtils.parseEditSettingsInfo(responseText);
                String result = parsed.get("result");
                if (result == null || result.length() == 0) {
                    AppLogger.logError("OEIF", String.format("error getting edit setting info - url=%s wrong json=%s",
                            getUrl, responseText));
                    return;
                }
                // A result other than true means no settings page and is not logged.
                if (!result.equals("true")) {
                    return;
                }
                // Assigned inside the condition; a blank link is reset to null and logged.
                if (StringUtils.isBlank(settingsHref = parsed.get("settings_href"))) {
                    settingsHref = null;
                    AppLogger.logError("OEIF", String.format("getting edit setting info no href - url=%s json=%s",
                            getUrl, responseText));
                    return;
                }
                AppLogger.logInfo("OEIF", String.format("edit_url=%s - get_url=%s json=%s",
                        StringUtils.orDefault(settingsHref, "(empty)"), getUrl, responseText));
            } catch (IOException ex) {
                // I/O failures are logged twice, once bare and once with the URL.
                AppLogger.logException(ex);
                AppLogger.logErrorWithThrowable("OEIF", String.format("exception getting edit setting info url=%s",
                        StringUtils.orDefault(getUrl, "null")), ex);
            } finally {
                // Disconnect runs on every path, including the early returns.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        /**
         * Builds the element's item list from its stored EL_CONTENT map. Order of addition: name
         * row with short link, type 1 or type 4 fields, information text, parent sections (index
         * 11), child sections (index 12), services, mobile apps, the avatar row, and a progress
         * row while actualizing; then it sorts by priority. Each stopRequests check can end it
         * with a partial list.
         */
        private void buildInfoItems(Element element, List<ListItemData> items, boolean actualizing) {
            if (items != null && element != null) {
                if (stopRequests > 0) {
                    return;
                }
                // The list is cleared here, so a stop before this point keeps what was in it.
                items.clear();
                // Kept so a later download of this link reloads the card, and used to pick the
                // avatar drawable.
                elementLink = element.getMaxAvatarTag();
                int elementId = element.getId();
                int elementType = element.getType();
                HashMap<String, String> paramsFromCursor = TagParser.parseMap(DbHelper.getOneString(
                        SqlQueries.Elements.filterById(elementId, elementType).buildSelect("EL_CONTENT"), "null"));
                String displayName = OrgNameFormatter.getDisplayName(this.element);
                // The system id becomes the last part of the short link.
                String systemIdParam = paramsFromCursor.get("talvovan_system_id");
                // A missing or blank talvovan_system_id falls back to Element.formatKey(type,
                // id).
                String systemId = systemIdParam == null || systemIdParam.trim().length() == 0
                        ? Element.formatKey(elementType, elementId) : systemIdParam;
                // copyLink is BB-code linking the object's info URL with the display name. The
                // name row shows the short link as its caption; the copy button copies copyLink
                // and the caption's long press copies the short link.
                String copyLink = String.format("[url=%s]%s[/url]", UrlRoutes.buildObjectUrl(this.element, "info"),
                        displayName);
                // Example: talvovan_system_id "12345" outside the brand case gives
                // "m.messenger.example/12345". In the brand case, replaceAll reads $ and backslash
                // in NClient.getGroupMinitel() as replacement syntax.
                String shortLink = String.format("%s%s", GroupSeeder.isRvsBrand()
                        ? "__INNER_MINITEL__.i.messenger.example/".replaceAll("__INNER_MINITEL__",
                        NClient.getGroupMinitel())
                        : "m.messenger.example/", systemId);
                // No display name means no name row.
                if (displayName != null && displayName.length() > 0) {
                    items.add(new ListItemData(buildItemMapFull("@drawable;vmg_info_talvovan", shortLink, displayName, "",
                            false, 0, false, null, false, null, copyLink, shortLink)));
                }
                if (stopRequests > 0) {
                    return;
                }
                // the own company of the current user is shown like an organisation
                if (GroupSeeder.isRvsOneOrg() && element.equals(ActiveUser.getCurrentUser())
                        && ActiveUser.isCompany()) {
                    // Only the local type changes, and the avatar row's key built later also uses
                    // it, so that key then carries type 1.
                    elementType = 1;
                }
                // Type 1 fields: ИНН, КПП, three addresses, phone through the tel:__text__
                // template, fax, e-mail through mailto:__text__, messenger links and website.
                if (elementType == 1) {
                    String inn = paramsFromCursor.get("inn");
                    if (inn != null && inn.length() > 0) {
                        items.add(new ListItemData(buildItemMap("@drawable;vmg_info_region", "ИНН", inn, "", false,
                                items.size(), false, null, false, null)));
                    }
                    if (stopRequests > 0) {
                        return;
                    }
                    String kpp = paramsFromCursor.get("kpp");
                    if (kpp != null && kpp.length() > 0) {
                        items.add(new ListItemData(buildItemMap("@drawable;vmg_info_region", "КПП", kpp, "", false,
                                items.size(), false, null, false, null)));
                    }
                    if (stopRequests > 0) {
                        return;
                    }
                    String postAddress = paramsFromCursor.get("post_address");
                    if (postAddress != null && postAddress.length() > 0) {
                        items.add(new ListItemData(buildItemMap("@drawable;vmg_info_region", "Почтовый адрес",
                                postAddress, "", false, items.size(), false, null, false, null)));
                    }
                    if (stopRequests > 0) {
                        return;
                    }
                    String legalAddress = paramsFromCursor.get("legal_address");
                    if (legalAddress != null && legalAddress.length() > 0) {
                        items.add(new ListItemData(buildItemMap("@drawable;vmg_info_region", "Юридический адрес",
                                legalAddress, "", false, items.size(), false, null, false, null)));
                    }
                    if (stopRequests > 0) {
                        return;
                    }
                    String actualAddress = paramsFromCursor.get("actual_address");
                    if (actualAddress != null && actualAddress.length() > 0) {
                        items.add(new ListItemData(buildItemMap("@drawable;vmg_info_region", "Местонахождение",
                                actualAddress, "", false, items.size(), false, null, false, null)));
                    }
                    if (stopRequests > 0) {
                        return;
                    }
                    String phone = paramsFromCursor.get("phone");
                    if (phone != null && phone.length() > 0) {
                        items.add(new ListItemData(buildItemMap("@drawable;vmg_info_phone", "Телефон",
                                StringUtils.applyTemplate(phone, "tel:__text__", false), "", false, items.size(),
                                false, null, false, null)));
                    }
                    if (stopRequests > 0) {
                        return;
                    }
                    String fax = paramsFromCursor.get("fax");
                    if (fax != null && fax.length() > 0) {
                        items.add(new ListItemData(buildItemMap("@drawable;vmg_info_fax", "Факс",
                                StringUtils.applyTemplate(fax, "__text__", true), "", false, items.size(), false, null,
                                false, null)));
                    }
                    if (stopRequests > 0) {
                        return;
                    }
                    // Copy text is the raw address, so the copy button gives it without the mailto
                    // template.
                    String email = paramsFromCursor.get("email");
                    if (email != null && email.length() > 0) {
                        items.add(new ListItemData(buildItemMapWithCopy("@drawable;vmg_info_email", "E-mail",
                                StringUtils.applyTemplate(email, "mailto:__text__", false), "", false, items.size(),
                                false, null, false, null, email)));
                    }
                    if (stopRequests > 0) {
                        return;
                    }
                    // Messenger and social rows go after e-mail and before the site.
                    addMessengerItems("@drawable;", items, paramsFromCursor);
                    if (stopRequests > 0) {
                        return;
                    }
                    String website = paramsFromCursor.get("website");
                    if (website != null && website.length() > 0) {
                        items.add(new ListItemData(buildItemMap("@drawable;vmg_info_web", "Сайт",
                                StringUtils.applyTemplate(website, "__text__", false), "", false, items.size(), false,
                                null, false, null)));
                    }
                    if (stopRequests > 0) {
                        return;
                    }
                } else if (elementType == 4) {
                    // Type 4 fields: phone labelled Рабочий, fax, e-mail, messengers, site read
                    // from site rather than website, and one address.
                    String phone = paramsFromCursor.get("phone");
                    if (phone != null && phone.length() > 0) {
                        items.add(new ListItemData(buildItemMap("@drawable;vmg_info_phone", "Рабочий",
                                StringUtils.applyTemplate(phone, "tel:__text__", false), "", false, items.size(),
                                false, null, false, null)));
                    }
                    if (stopRequests > 0) {
                        return;
                    }
                    String fax = paramsFromCursor.get("fax");
                    if (fax != null && fax.length() > 0) {
                        items.add(new ListItemData(buildItemMap("@drawable;vmg_info_fax", "Факс",
                                StringUtils.applyTemplate(fax, "__text__", true), "", false, items.size(), false, null,
                                false, null)));
                    }
                    if (stopRequests > 0) {
                        return;
                    }
                    String email = paramsFromCursor.get("email");
                    if (email != null && email.length() > 0) {
                        items.add(new ListItemData(buildItemMapWithCopy("@drawable;vmg_info_email", "E-mail",
                                StringUtils.applyTemplate(email, "mailto:__text__", false), "", false, items.size(),
                                false, null, false, null, email)));
                    }
                    if (stopRequests > 0) {
                        return;
                    }
                    addMessengerItems("@drawable;", items, paramsFromCursor);
                    if (stopRequests > 0) {
                        return;
                    }
                    String site = paramsFromCursor.get("site");
                    if (site != null && site.length() > 0) {
                        items.add(new ListItemData(buildItemMap("@drawable;vmg_info_web", "Сайт",
                                StringUtils.applyTemplate(site, "__text__", false), "", false, items.size(), false,
                                null, false, null)));
                    }
                    if (stopRequests > 0) {
                        return;
                    }
                    String address = paramsFromCursor.get("address");
                    if (address != null && address.length() > 0) {
                        items.add(new ListItemData(buildItemMap("@drawable;vmg_info_region", "Местонахождение",
                                address, "", false, items.size(), false, null, false, null)));
                    }
                    if (stopRequests > 0) {
                        return;
                    }
                }
                // The information text is added for every type, with an empty caption.
                String information = paramsFromCursor.get("information");
                if (information != null && information.length() > 0) {
                    String iconName = String.format("$user_image;%svmg_empty_scale=2.25f;vmg_info_info", "@drawable;");
                    items.add(new ListItemData(buildItemMap(iconName, "", information, "", false, items.size(), false,
                            null, false, null)));
                }
                if (stopRequests > 0) {
                    return;
                }
                // Parents are filed by type: app elements are skipped; type 1, or organisation
                // elements while OrgAccess is enabled, go to organisations; type 4 to communities;
                // type 2 to employees only for a department; other types are dropped.
                boolean department = isDepartment(this.element);
                LinkedHashSet<Element> parents = getParentElements(this.element, paramsFromCursor);
                if (parents != null && parents.size() > 0) {
                    ArrayList<Element> parentList = new ArrayList<>(parents);
                    ArrayList<Element> employees = new ArrayList<>();
                    ArrayList<Element> organizations = new ArrayList<>();
                    ArrayList<Element> communities = new ArrayList<>();
                    for (int i = 0; i < parentList.size(); i++) {
                        Element parent = parentList.get(i);
                        if (parent != null && !Element.isAppElement(parent)) {
                            if (parent.getType() != 1
                                    && (!OrgAccess.isOrganization(parent) || !OrgAccess.isEnabled())) {
                                if (parent.getType() == 4) {
                                    communities.add(parent);
                                } else if (parent.getType() == 2 && department) {
                                    employees.add(parent);
                                }
                            } else {
                                organizations.add(parent);
                            }
                        }
                    }
                    // A department shows Сотрудники, marked selected, and no Организации; other
                    // elements show Организации; Сообщества shows for either.
                    if (employees.size() > 0 && department) {
                        ListItemData item = new ListItemData(buildItemMap("", "", "Сотрудники", "", false,
                                items.size(), false, employees, actualizing, null));
                        // index 11 makes the row builders treat it as a parent section and put its
                        // images in the first avatar map.
                        item.index = 11;
                        item.selected = true;
                        items.add(item);
                    }
                    if (organizations.size() > 0 && !department) {
                        ListItemData item = new ListItemData(buildItemMap("", "", "Организации", "", false,
                                items.size(), false, organizations, actualizing, null));
                        item.index = 11;
                        items.add(item);
                    }
                    if (communities.size() > 0) {
                        ListItemData item = new ListItemData(buildItemMap("", "", "Сообщества", "", false,
                                items.size(), false, communities, actualizing, null));
                        item.index = 11;
                        items.add(item);
                    }
                }
                if (stopRequests > 0) {
                    return;
                }
                // Subgroups are split into four sections by the lower-cased group_in_org_type; app
                // elements and other types are dropped.
                LinkedHashSet<Element> subgroups = getSubgroupElements(this.element, paramsFromCursor);
                if (subgroups != null && subgroups.size() > 0) {
                    ArrayList<Element> subgroupList = new ArrayList<>(subgroups);
                    int size = subgroupList.size();
                    ArrayList<Element> departments = new ArrayList<>();
                    ArrayList<Element> branches = new ArrayList<>();
                    ArrayList<Element> warehouses = new ArrayList<>();
                    ArrayList<Element> groups = new ArrayList<>();
                    // typedCount counts subgroups that matched a section, for the warning below.
                    int typedCount = 0;
                    for (int i = 0; i < subgroupList.size(); i++) {
                        Element subgroup = subgroupList.get(i);
                        if (subgroup != null && !Element.isAppElement(subgroup)) {
                            // Example: Филиал lower-cases to филиал and goes to branches.
                            String orgType = subgroup.getAttribute("group_in_org_type", "").toLowerCase();
                            if (orgType.equals("отдел")) {
                                departments.add(subgroup);
                                typedCount++;
                            } else if (orgType.equals("филиал")) {
                                branches.add(subgroup);
                                typedCount++;
                            } else if (orgType.equals("склад")) {
                                warehouses.add(subgroup);
                                typedCount++;
                            } else if (orgType.equals("группа")) {
                                groups.add(subgroup);
                                typedCount++;
                            }
                        }
                        if (stopRequests > 0) {
                            return;
                        }
                    }
                    // Logged when subgroups exist but none had a known type, so none of them is
                    // shown.
                    if (size > 0 && typedCount == 0) {
                        AppLogger.logWarning("OEIF", String.format("%d:%d ! innerorg no communities with right types",
                                Integer.valueOf(elementType), Integer.valueOf(elementId)));
                    }
                    // Section order is departments, branches, warehouses, groups, each only when
                    // non-empty.
                    if (departments.size() > 0) {
                        ListItemData item = new ListItemData(buildItemMap("", "", "Отделы", "", false, items.size(),
                                false, departments, actualizing, null));
                        item.index = 12;
                        items.add(item);
                    }
                    if (branches.size() > 0) {
                        ListItemData item = new ListItemData(buildItemMap("", "", "Филиалы", "", false, items.size(),
                                false, branches, actualizing, null));
                        item.index = 12;
                        items.add(item);
                    }
                    if (warehouses.size() > 0) {
                        ListItemData item = new ListItemData(buildItemMap("", "", "Склады", "", false, items.size(),
                                false, warehouses, actualizing, null));
                        item.index = 12;
                        items.add(item);
                    }
                    if (groups.size() > 0) {
                        ListItemData item = new ListItemData(buildItemMap("", "", "Группы", "", false, items.size(),
                                false, groups, actualizing, null));
                        item.index = 12;
                        items.add(item);
                    }
                }
                if (stopRequests > 0) {
                    return;
                }
                // Services and mobile apps become one section each, also index 12.
                LinkedHashSet<Element> talvovanApps = getTalvovanAppsElements(this.element, paramsFromCursor);
                if (talvovanApps != null && talvovanApps.size() > 0) {
                    ArrayList<Element> talvovanAppList = new ArrayList<>();
                    talvovanAppList.addAll(talvovanApps);
                    ListItemData item = new ListItemData(buildItemMap("", "", "Сервисы", "", false, items.size(),
                            false, talvovanAppList, actualizing, null));
                    item.index = 12;
                    items.add(item);
                }
                if (stopRequests > 0) {
                    return;
                }
                LinkedHashSet<Element> mobileApps = getMobileAppElements(this.element, paramsFromCursor);
                if (mobileApps != null && mobileApps.size() > 0) {
                    ArrayList<Element> mobileAppList = new ArrayList<>();
                    mobileAppList.addAll(mobileApps);
                    ListItemData item = new ListItemData(buildItemMap("", "", "Мобильные приложения", "", false,
                            items.size(), false, mobileAppList, actualizing, null));
                    item.index = 12;
                    items.add(item);
                }
                if (stopRequests > 0) {
                    return;
                }
                // The avatar row carries type:id as its URL value with priority -100, so it sorts
                // first.
                String elementKey = String.format("%d:%d", Integer.valueOf(elementType), Integer.valueOf(elementId));
                items.add(new ListItemData(buildItemMap("", "", "", StringUtils.orDefault(elementKey, ""), false, -100,
                        true, null, false, null)));
                // The progress row gets priority -1, so it sorts right after the avatar row.
                if (actualizing) {
                    items.add(new ListItemData(buildItemMap("", "", "", "", false, -1, false, null, true, null)));
                }
                if (stopRequests > 0) {
                    return;
                }
                // Worked order: avatar -100, progress -1, name 0, then other rows 1, 2 and on in
                // insertion order, since each took the list size when added.
                Collections.sort(items, new InfoItemComparator());
                if (stopRequests > 0) {
                    return;
                }
            }
        }

        /**
         * The loader counts as ready while its activity is alive.
         */
        @Override
        public boolean isReady() {
            return BaseActivity.isActivityAlive(context);
        }

        /**
         * Network step first, then the item build; a stop request or a dead activity skips the
         * rest. No value is returned; onPostExecute reads the fields.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (stopRequests > 0) {
                return null;
            }
            if (!isReady()) {
                return null;
            }
            loadEditSettings();
            if (stopRequests > 0) {
                return null;
            }
            // showEditLinks carries the actualize flag into buildInfoItems.
            buildInfoItems(element, infoItems, showEditLinks);
            if (stopRequests > 0) {
                return null;
            }
            return null;
        }

        /**
         * Assembles the result: header rows for the parent group, from the element's
         * talvovan_parent_group attribute, and for settings or catalog, then the cache entry, then
         * item rows. loadedOk is true only if no stop was requested by the end. finally releases
         * the waiting key and posts code 172 even if building threw; the result is then null and
         * handleMessage ignores it.
         */
        @Override
        protected void onPostExecute(Void result) {
            LoadResult loadResult = null;
            try {
                if (stopRequests > 0) {
                    resetState();
                }
                // Cleared again because the header rows must come before the item rows.
                rowLayouts.clear();
                Element el = this.element;
                LinearLayout parentLayout = createParentGroupLayout(
                        el != null ? el.getAttribute("talvovan_parent_group", "") : null, this.element, context);
                if (parentLayout != null) {
                    rowLayouts.add(parentLayout);
                }
                LinearLayout catalogLayout = createCatalogLayout(settingsHref, this.element, context,
                        dummySettingsMoreListener);
                if (catalogLayout != null) {
                    rowLayouts.add(catalogLayout);
                }
                // Cached before the rows are built, so the next showCachedInfo repaints from these
                // items and this settings link.
                ElementInfoCache.setGroupInfo(this.element,
                        new ElementInfoCache.ExpandableInfoGroup(infoItems, settingsHref, parentGroups));
                buildItemViews(infoItems, null);
                // Checked after building, so a stop during the build marks the result as not
                // loaded.
                boolean done = stopRequests <= 0;
                loadResult = new LoadResult(logTag, done, infoItems, avatarViewsByElement, secondaryAvatarViews,
                        avatarView, pendingLayout, captionView, layoutView, compactMode, groupItemCount,
                        groupedElements, elementLink, settingsHref, rowLayouts);
            } finally {
                // The waiting key added in onPreExecute is removed on every path.
                JobWorker.removeWaitingKey(logTag);
                // Posted even when loadResult is null.
                EventBus.post(172, 0, 0, loadResult);
            }
        }

        /**
         * Clears stopRequests for every loader at once, since it is static, and registers logTag
         * with JobWorker until onPostExecute removes it.
         */
        @Override
        protected void onPreExecute() {
            stopRequests = 0;
            JobWorker.addWaitingKey(logTag);
        }

        /**
         * Carrier posted through EventBus. title is the tag handleMessage matches; the lists and
         * maps are the loader's own instances, which handleMessage copies into the fragment's
         * collections.
         */
        public static class LoadResult {
            public String title = null;
            public ArrayList<ListItemData> infoItems = new ArrayList<>();
            public HashMap<Element, ImageView> avatarViews = new HashMap<>();
            public HashMap<Element, ImageView> secondaryAvatarViews = new HashMap<>();
            public int groupCount = 0;
            public ArrayList<Element> groupedElements = new ArrayList<>();
            public String elementLink = null;
            public String settingsHref = null;
            public ArrayList<LinearLayout> rowLayouts = new ArrayList<>();
            /**
             * False when a stop was requested by the end of onPostExecute.
             */
            public boolean loadedOk;
            public ImageView largeImage;
            public LinearLayout actionLayout;
            public TextView actionCaption;
            public LinearLayout largeImageLayout;
            /**
             * The details state the loader was started with.
             */
            public boolean detailsVisible;

            public LoadResult(String title, boolean loadedOk, ArrayList<ListItemData> infoItems,
                    HashMap<Element, ImageView> avatarViews, HashMap<Element, ImageView> secondaryAvatarViews,
                    ImageView largeImage, LinearLayout actionLayout, TextView actionCaption,
                    LinearLayout largeImageLayout, boolean detailsVisible, int groupCount,
                    ArrayList<Element> groupedElements, String elementLink, String settingsHref,
                    ArrayList<LinearLayout> rowLayouts) {
                this.title = title;
                this.loadedOk = loadedOk;
                this.infoItems = infoItems;
                this.avatarViews = avatarViews;
                this.secondaryAvatarViews = secondaryAvatarViews;
                this.largeImage = largeImage;
                this.actionLayout = actionLayout;
                this.actionCaption = actionCaption;
                this.largeImageLayout = largeImageLayout;
                this.detailsVisible = detailsVisible;
                this.groupCount = groupCount;
                this.groupedElements = groupedElements;
                this.elementLink = elementLink;
                this.settingsHref = settingsHref;
                this.rowLayouts = rowLayouts;
            }
        }
    }

    /**
     * Orders items by ascending priority with nulls last. Example: priorities 3, -100, 0 and -1
     * sort as -100, -1, 0, 3; Collections.sort keeps equal priorities in their order.
     */
    public static final class InfoItemComparator implements Comparator<ListItemData> {
        @Override
        public int compare(ListItemData item1, ListItemData item2) {
            if (item1 == null && item2 == null) {
                return 0;
            }
            if (item2 == null) {
                return -1;
            }
            if (item1 == null) {
                return 1;
            }
            return item1.getPriority() - item2.getPriority();
        }
    }

    /**
     * Result of getCatalogState: mode -1, 0 or 1, and in mode 1 the number of groups the catalog
     * shows at start.
     */
    private static class CatalogState {
        public int mode;
        public int count;

        public CatalogState(int mode, int count) {
            this.mode = mode;
            this.count = count;
        }
    }
}
