/*
 * Shows one other user's screen as a set of tabs: it reads the user id and start options from the
 * launch or saved bundle, builds one tab state per tab plus a map of string parameters, and hands
 * both to an ElementTabs controller that drives a ViewPager2 and a TabLayout before opening the
 * requested tab. Most queries from the base activity (option visibility, captions, unread counts,
 * search type, message handling) are answered by asking the controller for the active fragment and
 * branching on its class, with the superclass as fallback. The controller exists only after
 * onCreate has resolved the user, so methods check it for null and log a null-contract event
 * instead of failing. currentObject is looked up again from catalog type 2 in onCreate,
 * onNewIntent, onStart and onResume. Activity results, permission results and the location
 * settings check are routed to the current fragment or to helper utilities.
 */
package ru.talvovan.app_288000059642;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.app_288000059642.adapters.NumberedTabFragmentStateAdapter;
import ru.talvovan.app_288000059642.appinfo.ForumCache;
import ru.talvovan.app_288000059642.appinfo.ReadingModeCache;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.ElementTabs;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.OptionItem;
import ru.talvovan.app_288000059642.utils.PublicFileStorage;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.VerticalViewPager;
import ru.talvovan.app_288000059642.utils.WebDavUtils;

public class OtherUserActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The Contact found in catalog type 2 under userId. It is null when userId is not positive or
     * the catalog has no entry, and onCreate finishes the activity in that case.
     */
    private Contact currentObject = null;
    /**
     * Read from the bundle, or set in onCreate when the start tab is the messages caption and the
     * screen was not opened from default. When set, goBack opens ContactsMainMenuActivity on its
     * messages tab instead of finishing.
     */
    private boolean goBackToMessages = false;
    /**
     * Same as goBackToMessages but for the forum caption. goBack checks this flag first, so the
     * forums target wins if both flags are set.
     */
    private boolean goBackToForums = false;
    /**
     * Restored from the bundle and written back by saveState. When true, onCreate does not infer
     * either go-back flag from the start tab.
     */
    private boolean fromDefault = false;
    /**
     * When true, goBack only finishes, whatever the two go-back flags say.
     */
    private boolean goBackByDefault = false;
    /**
     * Read once in onCreate and passed unchanged to the ElementTabs constructor.
     */
    private String onePagerHistory = "";
    /**
     * Built at the end of onCreate, after the user is resolved. It stays null if onCreate finishes
     * early, which is why nearly every method checks it.
     */
    public ElementTabs userRepresentationController;
    /**
     * Filled lazily by the FragmentManagerProvider given to the controller, on its first get()
     * call.
     */
    FragmentManager fragmentManager = null;
    /**
     * Reported by isLocationPending and set back to false when the location settings cannot be
     * changed.
     */
    private boolean locationPending = false;
    /**
     * Id taken from a type-2 element pair. It is -1 until the bundle is read and 0 when the pair
     * has another type. Only positive values are used for catalog lookups.
     */
    public int userId;

    // Наблюдение - получение координат
    private FusedLocationProviderClient locationClient;
    /**
     * These fields work together in checkLocationSettings: the settings request is checked first,
     * and only on success is the location request registered with the callback.
     */
    private LocationRequest locationRequest;
    private SettingsClient settingsClient;
    private LocationSettingsRequest locationSettingsRequest;
    private LocationCallback locationCallback;

    /**
     * The annotation silences the lint warning about the missing permission for
     * requestLocationUpdates. The method makes no permission check of its own, so the location
     * permission has to be granted before it is called. Both listeners are bound to this activity,
     * so they run only while it is active.
     */
    @SuppressLint("MissingPermission")
    public void checkLocationSettings() {
        settingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        // Looper.myLooper() is the looper of the thread running this listener.
                        // Task listeners registered with an activity run on the main thread, so
                        // updates arrive there.
                        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The failure is read as an ApiException to get its status code. The
                        // switch acts on two codes and ignores every other code.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case CommonStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    // The user can fix the settings through a system dialog. Its
                                    // result comes back to onActivityResult with request code 1,
                                    // which this class leaves to the superclass.
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(OtherUserActivity.this, 1);
                                } catch (IntentSender.SendIntentException sie) {
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // No dialog can fix this case, so the user is told with a long
                                // toast and the pending flag is cleared. This is the last case, so
                                // the missing break has no effect.
                                String errorMessage = "Не удается получить доступ к геолокации, измените разрешения в Настройках";
                                Toast.makeText(OtherUserActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                locationPending = false;
                        }
                    }
                });
    }

    /**
     * Null-safe read that passes false as the default, so a null bundle or a missing key both give
     * false.
     */
    private boolean getBundleBoolean(Bundle bundle, String key) {
        boolean result = false;
        if (bundle != null) {
            result = BundleUtils.getBoolean(bundle, key, false);
        }
        return result;
    }

    /**
     * Null-safe read with -1 as the default. The -1 then flows into tab state fields and into
     * additionalParams as the string "-1".
     */
    private int getBundleInt(Bundle intent, String key) {
        int result = -1;
        if (intent != null) {
            result = BundleUtils.getInt(intent, key, -1);
        }
        return result;
    }

    /**
     * Null-safe read with an empty string as the default, so callers can test length() without a
     * null check.
     */
    private String getBundleString(Bundle intent, String key) {
        String result = "";
        if (intent != null) {
            result = BundleUtils.getString(intent, key, "");
        }
        return result;
    }

    /**
     * This screen supplies no default or display element through these overrides; both return
     * null.
     */
    @Override
    public Element getDefaultObject() {
        return null;
    }

    @Override
    public Element getDisplayObject() {
        return null;
    }

    /**
     * Delegates the pair formatting to the active fragment when it is a ChatFragment or a
     * ForumFragment. For any other fragment, or none, the result is null.
     */
    @Override
    public String getFragmentValue(SessionManager.IntPair pair) {
        String result = null;
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment instanceof ChatFragment) {
                result = ((ChatFragment) fragment).formatMessage(pair);
            } else if (fragment instanceof ForumFragment) {
                result = ((ForumFragment) fragment).formatMessage(pair);
            }
        }
        return result;
    }

    /**
     * True only when the active fragment is a ForumFragment, it has a selected forum, and
     * ForumCache reports more than zero unread messages for that forum. onCreate passes this check
     * to the controller as one of its FeatureChecks.
     */
    public boolean hasNewMarks() {
        boolean result = false;
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment instanceof ForumFragment) {
                ForumFragment pff = (ForumFragment) fragment;
                Element selectedForumElement = pff.getSelectedForum();
                if (selectedForumElement != null) {
                    int forumUnreadMsgs = ForumCache.getUnreadCountChecked(selectedForumElement, true);
                    if (forumUnreadMsgs > 0) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * True when the active fragment is a ForumFragment. This is the condition behind
     * getDisplayCount, isFeedOptionEnabled and a controller FeatureCheck.
     */
    public boolean isFeedShown() {
        boolean result = false;
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            result = (fragment instanceof ForumFragment);
        }
        return result;
    }

    /**
     * True when the active fragment is an OtherUserInfoFragment. The header click listener uses it
     * to avoid relaunching the info tab.
     */
    public boolean isInfoShown() {
        boolean result = false;
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            result = (fragment instanceof OtherUserInfoFragment);
        }
        return result;
    }

    /**
     * True when the active fragment is an OtherUserMarksFragment. getSearchType and the 10018 menu
     * tick depend on it.
     */
    public boolean isOptionsShown() {
        boolean result = false;
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            result = (fragment instanceof OtherUserMarksFragment);
        }
        return result;
    }

    /**
     * Starts from the base count and subtracts one when the feed tab is active and
     * ForumCache.newCounts shows unread items for this user, then clamps at zero. Example: base 3
     * with 5 unread gives 2; base 0 with 2 unread gives -1, which is clamped to 0.
     */
    @Override
    public int getDisplayCount() {
        int result = super.getDisplayCount();
        if (isFeedShown()) {
            if (currentObject != null && ForumCache.newCounts != null) {
                int unread = NetworkCodes.toIntOrDefault(ForumCache.newCounts.get(currentObject), 0);
                if (unread > 0) {
                    result--;
                }
                if (result < 0) {
                    result = 0;
                }
            }
        }
        return result;
    }

    /**
     * Subtracts this user's whole unread count while the chat is active, so the chat being read is
     * not counted twice. Example: base 7 with 4 unread gives 3; base 2 with 4 unread gives -2,
     * which is clamped to 0.
     */
    @Override
    public int getUnreadMessagesCount() {
        int result = super.getUnreadMessagesCount();
        if (isMessagesShown()) {
            if (currentObject != null && Contact.intValues != null) {
                int unread = NetworkCodes.toIntOrDefault(Contact.intValues.get(currentObject), 0);
                if (unread > 0) {
                    result -= unread;
                }
                if (result < 0) {
                    result = 0;
                }
            }
        }
        return result;
    }

    /**
     * True when the active fragment is a ChatFragment. The 10034 search option, the unread count
     * overrides and a controller FeatureCheck depend on it.
     */
    public boolean isMessagesShown() {
        boolean result = false;
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            result = (fragment instanceof ChatFragment);
        }
        return result;
    }

    /**
     * Uses the same condition and lookup as getUnreadMessagesCount but subtracts only 1, not the
     * unread amount. Example: base 3 with 4 unread gives 2; base 0 gives 0 after clamping.
     */
    @Override
    public int getUnreadForumCount() {
        int result = super.getUnreadForumCount();
        if (isMessagesShown()) {
            if (currentObject != null && Contact.intValues != null) {
                int unread = NetworkCodes.toIntOrDefault(Contact.intValues.get(currentObject), 0);
                if (unread > 0) {
                    result--;
                }
                if (result < 0) {
                    result = 0;
                }
            }
        }
        return result;
    }

    /**
     * Returns an empty string, and logs, when the controller has not been built.
     */
    @Override
    public String getObjectLink() {
        String result = "";
        if (userRepresentationController != null) {
            result = userRepresentationController.getObjectUrl();
        } else {
            SessionManager.logNullContract("userRepresentationController", "user.getCurrentObjectLink");
        }
        return result;
    }

    /**
     * The controller's active fragment, or null before the controller exists. Every isXShown check
     * then returns false.
     */
    public Fragment getCurrentFragment() {
        Fragment result = null;
        if (userRepresentationController != null) {
            result = userRepresentationController.getActiveFragment();
        }
        return result;
    }

    /**
     * While the feed is active, disables the option that targets this very user, meaning id equal
     * to userId with type 2, the type used for this user's element pair. Otherwise the option is
     * enabled.
     */
    @Override
    public boolean isFeedOptionEnabled(int optionId, int objectType) {
        boolean result = true;
        if (isFeedShown()) {
            result = !(optionId == userId && objectType == 2);
        }
        return result;
    }

    /**
     * Asks the controller for its current fragment with the given flag. In this class only
     * isMarksShown calls it, passing true.
     */
    public Fragment getFragment(boolean last) {
        Fragment fragment = null;
        if (userRepresentationController != null) {
            fragment = userRepresentationController.findCurrentFragment(last);
        }
        return fragment;
    }

    /**
     * Same rule as isFeedOptionEnabled, applied while the info tab is active.
     */
    @Override
    public boolean isInfoOptionEnabled(int optionId, int objectType) {
        boolean result = true;
        if (isInfoShown()) {
            result = !(optionId == userId && objectType == 2);
        }
        return result;
    }

    /**
     * Option 10034 takes its caption from the chat search string resource before the controller is
     * consulted. Otherwise the controller's title is used, and a null title, or a missing
     * controller, falls through to the superclass caption.
     */
    @Override
    public String getOptionCaption(int optionId) {
        String result = "";
        if (optionId == 10034) {
            return getString(R.string.action_chat_search);
        }
        if (userRepresentationController != null) {
            result = userRepresentationController.getActionTitle(optionId);
            if (result != null) {
                return result;
            }
        } else {
            SessionManager.logNullContract("userRepresentationController",
                    "user.getOptionCaptionById");
        }
        return super.getOptionCaption(optionId);
    }

    /**
     * Returns the active fragment cast to OtherUserMarksFragment, or null when another fragment,
     * or none, is active.
     */
    public OtherUserMarksFragment getOptionsFragment() {
        OtherUserMarksFragment result = null;
        Fragment fragment = getCurrentFragment();
        if (fragment != null && fragment instanceof OtherUserMarksFragment) {
            result = (OtherUserMarksFragment) fragment;
        }
        return result;
    }

    /**
     * For this user's own element (type 2), disables the option only when the marks fragment is
     * active and its current folder equals folderId. Example: the folder shown is 7, so folderId 7
     * is disabled and folderId 8 is enabled. Any other element, or a different active tab, stays
     * enabled.
     */
    @Override
    public boolean isOptionsOptionEnabled(int objectId, int objectType, int folderId) {
        boolean result = true;
        if (objectId == userId && objectType == 2) {
            OtherUserMarksFragment options = getOptionsFragment();
            if (options != null) {
                result = (options.getFolderId() != folderId);
            }
        }
        return result;
    }

    /**
     * Returns 3 while the marks fragment is active. Otherwise, or when the controller is missing
     * (logged), the superclass decides.
     */
    @Override
    public int getSearchType() {
        if (userRepresentationController != null) {
            if (isOptionsShown()) {
                return 3;
            }
        } else {
            SessionManager.logNullContract("userRepresentationController", "user.getGlobalSearchType");
        }
        return super.getSearchType();
    }

    /**
     * Unlike the feed and info checks, this compares only the id and not the type, and only while
     * the chat is active.
     */
    @Override
    public boolean isMessagesOptionEnabled(int optionId) {
        boolean result = true;
        if (isMessagesShown()) {
            result = !(userId == optionId);
        }
        return result;
    }

    public boolean isLocationPending() {
        return locationPending;
    }

    /**
     * Puts at most one option of each chain into the menu: the first visible one in the order
     * 10007, 10020, 10021, 10010, 10011, 10012, 10013, and separately in the order 10014 to 10019.
     * Example: 10007 hidden and 10020 visible makes 10020 true and every later option in that
     * chain false. 10022 is always true when visible, and unlisted ids give false.
     */
    public boolean isOptionVisibleForMenu(int optionId) {
        boolean result = false;
        if (!isOptionVisible(optionId)) {
            return false;
        }
        switch (optionId) {
            case 10007:
                result = true;
                break;
            case 10010:
                result = !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021);
                break;
            case 10011:
                result = !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021) && !isOptionVisible(10010);
                break;
            case 10012:
                result = !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021) && !isOptionVisible(10010) && !isOptionVisible(10011);
                break;
            case 10013:
                result = !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021) && !isOptionVisible(10010) && !isOptionVisible(10011) && !isOptionVisible(10012);
                break;
            case 10014:
                result = true;
                break;
            case 10015:
                result = !isOptionVisible(10014);
                break;
            case 10016:
                result = !isOptionVisible(10014) && !isOptionVisible(10015);
                break;
            case 10017:
                result = !isOptionVisible(10014) && !isOptionVisible(10015) && !isOptionVisible(10016);
                break;
            case 10018:
                result = !isOptionVisible(10014) && !isOptionVisible(10015) && !isOptionVisible(10016) && !isOptionVisible(10017);
                break;
            case 10019:
                result = !isOptionVisible(10014) && !isOptionVisible(10015) && !isOptionVisible(10016) && !isOptionVisible(10017) && !isOptionVisible(10018);
                break;
            case 10020:
                result = !isOptionVisible(10007);
                break;
            case 10021:
                result = !isOptionVisible(10007) && !isOptionVisible(10020);
                break;
            case 10022:
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void addMenuIds(ArrayList<Integer> result) {
        if (result == null) {
            return;
        }
        result.add(10022);
        result.add(10007);
        result.add(10020);
        result.add(10021);
        result.add(10010);
        result.add(10011);
        result.add(10012);
        result.add(10013);
        // the chat's own action: its search bar
        if (isMessagesShown()) {
            result.add(10034);
        }
    }

    /**
     * Forwarded to the controller's setFragmentSelected. Nothing happens when the controller is
     * missing.
     */
    @Override
    public void setPagerEnabled(boolean enabled) {
        if (userRepresentationController != null) {
            userRepresentationController.setFragmentSelected(enabled);
        }
    }

    /**
     * Acts only when the marks fragment is active, asking it to create a folder. It does nothing
     * on other tabs.
     */
    @Override
    public void refreshOptions() {
        Fragment fragment = getCurrentFragment();
        if (fragment != null && fragment instanceof OtherUserMarksFragment) {
            OtherUserMarksFragment options = (OtherUserMarksFragment) fragment;
            options.createFolder();
        }
    }

    /**
     * True when at least one later option in the same order is visible. Example: 10014 is true if
     * any of 10015 to 10019 is visible. The successors of 10007 here are only 10010 to 10013, not
     * 10020 and 10021. 10008 depends on 10009, and any other id gives false.
     */
    public boolean isContextOptionEnabled(int optionId) {
        boolean result = false;
        switch (optionId) {
            case 10007:
                result = isOptionVisible(10010) || isOptionVisible(10011) || isOptionVisible(10012) || isOptionVisible(10013);
                break;
            case 10008:
                result = isOptionVisible(10009);
                break;
            case 10010:
                result = isOptionVisible(10011) || isOptionVisible(10012) || isOptionVisible(10013);
                break;
            case 10011:
                result = isOptionVisible(10012) || isOptionVisible(10013);
                break;
            case 10012:
                result = isOptionVisible(10013);
                break;
            case 10014:
                result = isOptionVisible(10015) || isOptionVisible(10016) || isOptionVisible(10017) || isOptionVisible(10018) || isOptionVisible(10019);
                break;
            case 10015:
                result = isOptionVisible(10016) || isOptionVisible(10017) || isOptionVisible(10018) || isOptionVisible(10019);
                break;
            case 10016:
                result = isOptionVisible(10017) || isOptionVisible(10018) || isOptionVisible(10019);
                break;
            case 10017:
                result = isOptionVisible(10018) || isOptionVisible(10019);
                break;
            case 10018:
                result = isOptionVisible(10019);
                break;
        }
        return result;
    }

    /**
     * 10034 is visible exactly while the chat is active. For other ids an option is visible if
     * either the controller or the superclass enables it, and the superclass alone decides when
     * the controller is missing.
     */
    @Override
    public boolean isOptionVisible(int optionId) {
        boolean result = false;
        if (optionId == 10034) {
            return isMessagesShown();
        }
        if (userRepresentationController != null) {
            result = userRepresentationController.isActionEnabled(optionId);
            if (!result) {
                result = super.isOptionVisible(optionId);
            }
        } else {
            SessionManager.logNullContract("userRepresentationController",
                    "user.isOptionVisible");
            result = super.isOptionVisible(optionId);
        }
        return result;
    }

    /**
     * Matches only elements of type 2, the type used for this user's element pair, with this
     * user's id.
     */
    public boolean isUserElement(int type, int id) {
        boolean result = false;
        if (type == 2) {
            result = (userId == id);
        }
        return result;
    }

    /**
     * Tab items are ticked by which fragment is active. 10016 and 10017 both need a positive
     * userId and the public files fragment as the last fragment, and they split on whether userId
     * equals NClient.getRvsId(), so at most one of them is ticked. 10011 reads the reading-mode
     * cache for (2, userId). 10022 is always ticked, and other ids are not.
     */
    public boolean isMenuItemChecked(int optionId) {
        boolean result = false;
        switch (optionId) {
            case 10014:
                result = isMessagesShown();
                break;
            case 10015:
                result = isFeedShown();
                break;
            case 10016:
                result = (userId > 0) && (userId != NClient.getRvsId()) && isMarksShown();
                break;
            case 10017:
                result = (userId > 0) && (userId == NClient.getRvsId()) && isMarksShown();
                break;
            case 10018:
                result = isOptionsShown();
                break;
            case 10011:
                result = ReadingModeCache.isReadingModeOn(2, userId);
                break;
            case 10019:
                result = isInfoShown();
                break;
            case 10022:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Mirror of isContextOptionEnabled: an option is available when some option before it in its
     * chain is visible. Example: 10012 is true if any of 10011, 10010 or 10007 is visible. 10008
     * and 10009 look at 10007, 10020 and 10021 (10009 also at 10008). 10007, 10014 and 10022 are
     * not listed and give false.
     */
    public boolean isMenuItemAvailable(int optionId) {
        boolean result = false;
        switch (optionId) {
            case 10008:
                result = isOptionVisible(10007) || isOptionVisible(10020) || isOptionVisible(10021);
                break;

            case 10009:
                result = isOptionVisible(10007) || isOptionVisible(10020) || isOptionVisible(10021) || isOptionVisible(10008);
                break;

            case 10010:
                result = isOptionVisible(10007);
                break;

            case 10011:
                result = isOptionVisible(10010) || isOptionVisible(10007);
                break;

            case 10012:
                result = isOptionVisible(10011) || isOptionVisible(10010) || isOptionVisible(10007);
                break;

            case 10013:
                result = isOptionVisible(10012) || isOptionVisible(10011) || isOptionVisible(10010) || isOptionVisible(10007);
                break;

            case 10015:
                result = isOptionVisible(10014);
                break;

            case 10016:
                result = isOptionVisible(10015) || isOptionVisible(10014);
                break;

            case 10017:
                result = isOptionVisible(10016) || isOptionVisible(10015) || isOptionVisible(10014);
                break;

            case 10018:
                result = isOptionVisible(10017) || isOptionVisible(10016) || isOptionVisible(10015) || isOptionVisible(10014);
                break;

            case 10019:
                result = isOptionVisible(10018) || isOptionVisible(10017) || isOptionVisible(10016) || isOptionVisible(10015) || isOptionVisible(10014);
                break;

            case 10020:
                result = isOptionVisible(10007);
                break;

            case 10021:
                result = isOptionVisible(10007) || isOptionVisible(10020);
                break;
        }
        return result;
    }

    /**
     * Asks for the last fragment rather than the active one and tests for
     * OtherUserPublicFilesFragment. isMenuItemChecked uses it for 10016 and 10017.
     */
    public boolean isMarksShown() {
        boolean result = false;
        Fragment fragment = getFragment(true);
        if (fragment != null) {
            result = (fragment instanceof OtherUserPublicFilesFragment);
        }
        return result;
    }

    /**
     * Tab type 1 is the forum branch of refreshFragmentByType.
     */
    public boolean refreshMarksFragment() {
        return refreshFragmentByType(1);
    }

    /**
     * Returns true only when the active fragment matches the requested type: 1 with a
     * ForumFragment scrolls to the first unread message, 0 with a ChatFragment reloads the
     * messages. Any other pairing, no fragment, or an exception thrown by those calls gives false.
     */
    public boolean refreshFragmentByType(int tabToRefresh) {
        try {
            Fragment fragment = getCurrentFragment();
            if (fragment != null) {
                if ((tabToRefresh == 1) && (fragment instanceof ForumFragment)) {
                    ForumFragment pff = (ForumFragment) fragment;
                    pff.scrollToFirstUnreadMessage();
                    return true;
                } else if ((tabToRefresh == 0) && (fragment instanceof ChatFragment)) {
                    ChatFragment fragment1 = (ChatFragment) fragment;
                    fragment1.reloadMessages();
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Tab type 0 is the chat branch of refreshFragmentByType.
     */
    public boolean refreshMessagesFragment() {
        return refreshFragmentByType(0);
    }

    /**
     * While the controller's filter panel is showing, a press or release outside its search
     * rectangle closes the overlay and consumes the event, so the touched view never receives it.
     * The check uses raw screen coordinates, so the rectangle must be in screen coordinates too.
     * Move and other actions always pass through.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_UP) {
            if (userRepresentationController != null && userRepresentationController.isFilterPanelVisible()) {
                Rect outRect = userRepresentationController.getSearchRect();
                if (outRect != null && !outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    closeOverlay();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Opens the feed by its localized caption, with no extra parameters and with the first-launch
     * flag set to false.
     */
    public void switchToForumsTab() {
        if (userRepresentationController != null) {
            userRepresentationController.launchFragment(StringUtils.getStringRes(OtherUserActivity.this, R.string.action_forum_with_user), null, false);
        } else {
            SessionManager.logNullContract("userRepresentationController", "user.switchToForumsTab");
        }
    }

    /**
     * The superclass gets the first chance at the message. The controller sees it only if the
     * superclass declines, and false is returned when the controller is missing.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        if (userRepresentationController != null) {
            return userRepresentationController.handleMessage(msg);
        } else {
            SessionManager.logNullContract("userRepresentationController", "user.handleMessage");
        }
        return false;
    }

    /**
     * Opens the chat by its localized caption, with no extra parameters and with the first-launch
     * flag set to false.
     */
    public void switchToMessagesTab() {
        if (userRepresentationController != null) {
            userRepresentationController.launchFragment(StringUtils.getStringRes(OtherUserActivity.this, R.string.action_messages_with_user), null, false);
        } else {
            SessionManager.logNullContract("userRepresentationController", "user.switchToMessagesTab");
        }
    }

    /**
     * Finishes when goBackByDefault is set or neither go-back flag is set. Otherwise it starts
     * ContactsMainMenuActivity with its start tab resolved from an alias, checking forums before
     * messages, and this activity is not finished in that branch.
     */
    @Override
    public void goBack() {
        if (goBackByDefault || (!goBackToMessages && !goBackToForums)) {
            finish();
        } else {
            Intent intent = new Intent(OtherUserActivity.this, ContactsMainMenuActivity.class);
            String targetActivityAlias;
            if (goBackToForums) {
                targetActivityAlias = "forums_last_fragment";
                BundleUtils.putString(intent, "start_tab_activity",
                        ContactsMainMenuActivity.resolveTabAlias(targetActivityAlias));
            } else if (goBackToMessages) {
                targetActivityAlias = "messages_last_fragment";
                BundleUtils.putString(intent, "start_tab_activity",
                        ContactsMainMenuActivity.resolveTabAlias(targetActivityAlias));
            }
            // The intent carries FLAG_ACTIVITY_NEW_TASK, and the custom back transition is applied
            // right after the start.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseActivity.startActivityWithTag(OtherUserActivity.this, intent, "oua:onBackIconClick");
            overridePendingTransition(R.anim.back_icon_show, R.anim.back_icon_hide);
        }
    }

    /**
     * Writes first_launch_tag as false, so a recreated activity passes false as firstLaunch to
     * launchFragment in onCreate. It also stores the element pair, the from-default flag and both
     * go-back flags, and lets the controller add its own state. A null bundle is ignored, and any
     * exception from these writes is discarded.
     */
    @Override
    public void saveState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        try {
            BundleUtils.putBoolean(savedInstanceState, "first_launch_tag", false);
            BundleUtils.putBoolean(savedInstanceState, "from_default", fromDefault);
            BundleUtils.putString(savedInstanceState, "bundle_param_element",
                    Element.formatPair(2, userId));
            BundleUtils.putBoolean(savedInstanceState, "go_back_to_messages_tag", goBackToMessages);
            BundleUtils.putBoolean(savedInstanceState, "go_back_to_forums_tag", goBackToForums);
            if (userRepresentationController != null) {
                userRepresentationController.putElementState(savedInstanceState, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The controller's search panel is hidden before the base class closes the overlay.
     */
    @Override
    public void closeOverlay() {
        if (userRepresentationController != null) {
            userRepresentationController.showSearchPanel(null, false, null,
                    null);
        }
        super.closeOverlay();
    }

    /**
     * A visible overlay is closed first. Otherwise the controller gets the back press, and the
     * default back behaviour runs only when neither of them handled it.
     */
    @Override
    public void onBackPressed() {
        boolean processed = false;
        if (overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE) {
            closeOverlay();
            processed = true;
        } else if (userRepresentationController != null) {
            processed = userRepresentationController.goBack();
        }
        if (!processed) {
            super.onBackPressed();
        }
    }

    /**
     * Returns null for hidden options and leaves ids outside the listed set to the superclass. For
     * the listed ids the item is built from four separate checks: menu placement, tick,
     * availability and context enablement.
     */
    @Override
    public BaseActivity.ActionBarConfig createMenuItem(int optionId) {
        if (!isOptionVisible(optionId)) {
            return null;
        }
        switch (optionId) {
            case 10007:
            case 10010:
            case 10011:
            case 10012:
            case 10013:
            case 10014:
            case 10015:
            case 10016:
            case 10017:
            case 10018:
            case 10019:
            case 10020:
            case 10021:
            case 10022:
                break;

            default:
                return super.createMenuItem(optionId);
        }
        boolean visible = isOptionVisibleForMenu(optionId);
        boolean checked = isMenuItemChecked(optionId);
        boolean enabled = isMenuItemAvailable(optionId);
        boolean available = isContextOptionEnabled(optionId);
        // The tick icon is shown only for checked items. 10007, 10020 and 10021 then replace it
        // with their own icons, so those never show a tick.
        String checkUrl = checked ? "vmg_menu_tick" : null;
        if (optionId == 10007) {
            Contact user = this.currentObject;
            if (user != null) {
                // 10007 shows the delete icon when the contact is in a section and the plus icon
                // otherwise, and keeps the tick value when currentObject is null.
                checkUrl = user.isInSection() ? "vmg_context_menu_delete" : "vmg_plus_white";
            }
        } else if (optionId == 10020) {
            checkUrl = "vmg_context_menu_complaint";
        } else if (optionId == 10021) {
            checkUrl = "vmg_context_menu_black_list";
        }
        boolean hasSubmenu = false;
        ArrayList<OptionItem> submenuItems = null;
        // the "other options" item opens a submenu with the tab switches
        if (optionId == 10022) {
            // The submenu lists 10014 and 10015, then 10016 and 10017 only when visible, then
            // 10018 and 10019, each ticked from isMenuItemChecked.
            String item1check = isMenuItemChecked(10014) ? "vmg_menu_tick" : null;
            String item2check = isMenuItemChecked(10015) ? "vmg_menu_tick" : null;
            String item7check = isMenuItemChecked(10018) ? "vmg_menu_tick" : null;
            String item8check = isMenuItemChecked(10019) ? "vmg_menu_tick" : null;
            OptionItem item1 = new OptionItem(10014, false, false, true, item1check, null, false, true);
            OptionItem item2 = new OptionItem(10015, false, true, true, item2check, null, false, true);
            OptionItem item7 = new OptionItem(10018, false, true, true, item7check, null, false, true);
            OptionItem item8 = new OptionItem(10019, false, true, false, item8check, null, false, true);
            submenuItems = new ArrayList<OptionItem>();
            submenuItems.add(item1);
            submenuItems.add(item2);
            if (isOptionVisible(10016)) {
                String itemCheck = isMenuItemChecked(10016) ? "vmg_menu_tick" : null;
                OptionItem item = new OptionItem(10016, false, true, true, itemCheck, null, false, true);
                submenuItems.add(item);
            }
            if (isOptionVisible(10017)) {
                String itemCheck = isMenuItemChecked(10017) ? "vmg_menu_tick" : null;
                OptionItem item = new OptionItem(10017, false, true, true, itemCheck, null, false, true);
                submenuItems.add(item);
            }
            submenuItems.add(item7);
            submenuItems.add(item8);
            hasSubmenu = true;
        }
        // Only 10022 carries submenu items and hasSubmenu true; for every other listed id both are
        // null and false.
        return createMenuConfig(optionId, visible, enabled, available, checkUrl, submenuItems, false, false, hasSubmenu);
    }

    /**
     * Request 3113 with RESULT_OK reads a mark id and, when it is positive and the marks fragment
     * is active, filters that fragment by it. Every other result goes to the else branch, where
     * only request 118 is handled: it is passed to WebDavUtils with the public files fragment's
     * presenter, and only when that fragment is active. Example: request 3113 with a cancelled
     * result reaches the else branch, fails the 118 test and does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3113 && resultCode == RESULT_OK) {
            int rvsId = BundleUtils.getInt(data, "mark_edit_increment_id_param", -1);
            SessionManager.logEvent("MARKINCRID", "onActivityResult id=" + String.valueOf(rvsId));
            if (rvsId > 0) {
                Fragment fragment = getCurrentFragment();
                if (fragment != null && fragment instanceof OtherUserMarksFragment) {
                    OtherUserMarksFragment pff = (OtherUserMarksFragment) fragment;
                    pff.applyMarkFilter(rvsId);
                }
            }
        } else {
            if (requestCode == 118) {
                Fragment fragment = getCurrentFragment();
                if (fragment != null && fragment instanceof OtherUserPublicFilesFragment) {
                    OtherUserPublicFilesFragment uf = (OtherUserPublicFilesFragment) fragment;
                    WebDavUtils.handleActivityResult(requestCode, resultCode, data, uf.presenter);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Tab widths are recomputed after a configuration change, such as a rotation. The controller's
     * width provider reads the screen size on each call, so it sees the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (userRepresentationController != null) {
            userRepresentationController.updateTabWidths();
        } else {
            SessionManager.logNullContract("userRepresentationController", "user.onConfigurationChanged");
        }
    }

    /**
     * The order matters: the bundle is parsed, the user is resolved and the early exit is taken
     * before any view is wired. Then the pager index is computed, the controller is built,
     * setupPager is called, and the start tab is launched last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long startTime = SessionManager.logTiming("OUA.create>", 0L);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_user_pager);
        boolean firstLaunch = true;
        String t = "";
        String tabFragment = "";
        HashMap<Integer, NumberedTabFragmentStateAdapter.TabState> dataSource = null;
        ArrayList<String> titles = null;
        ArrayList<String> data = null;
        HashMap<String, String> additionalParams = new HashMap<String, String>();
        boolean forumEnabled = false;
        // Defaults for a missing bundle. userId -1 leaves currentObject null, so the activity
        // finishes below.
        userId = -1;
        goBackToMessages = false;
        goBackToForums = false;
        fromDefault = false;
        goBackByDefault = false;
        boolean publicFilesEnabled = PublicFileStorage.isEnabled();
        // When this returns null, every setting keeps its default and the null user finishes the
        // activity.
        Bundle intent = getIntentOrDefault(savedInstanceState);
        if (intent != null) {
            // The default is true. saveState writes false, which is how a restored instance is
            // told apart from a fresh launch.
            firstLaunch = BundleUtils.getBoolean(intent, "first_launch_tag", true);
            fromDefault = BundleUtils.getBoolean(intent, "from_default", false);
            goBackToMessages = BundleUtils.getBoolean(intent, "go_back_to_messages_tag", false);
            goBackToForums = BundleUtils.getBoolean(intent, "go_back_to_forums_tag", false);
            goBackByDefault = BundleUtils.getBoolean(intent, "GO_BACK_BY_DEFAULT_ONLY_TAG", false);
            onePagerHistory = BundleUtils.getString(intent, "ONE_ELEMENT_PAGER_HISTORY_TAG", "");
            int webDavUserPublicFilesMode = BundleUtils.getInt(intent, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);

            // A pair of type 2 and id 15 gives userId 15. A pair of any other type gives 0, which
            // skips the lookup and leads to finishing.
            SessionManager.IntPair pair = Element.parseElementString(BundleUtils.getString(intent, "bundle_param_element", ""));
            if (pair.x == 2) {
                userId = pair.y;
            } else {
                userId = 0;
            }
            // The element pair is forwarded to the tabs only for a positive id.
            if (userId > 0) {
                additionalParams.put("bundle_param_element", Element.formatPair(2, userId));
            }

            updateCurrentObject();
            // The feed tab exists only when the contact enables it. The same flag shifts the pager
            // indexes computed below.
            forumEnabled = (currentObject != null) ? currentObject.isFeedEnabled() : false;
            additionalParams.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(webDavUserPublicFilesMode));

            // The public files element is looked up only when both parts of the pair are positive.
            // Note the argument order: id first, then type. Otherwise element stays null and the
            // key is not added.
            SessionManager.IntPair pfpair = Element.parseElementString(BundleUtils.getString(intent, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
            Element element = null;
            if (pfpair != null && pfpair.x > 0 && pfpair.y > 0) {
                element = Catalog.getElement(pfpair.y, pfpair.x);
                additionalParams.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.toPairString(element));
            }

            tabFragment = BundleUtils.getString(intent, "user_activity", "");
            // The go-back target is inferred only for a non-default start with neither flag
            // already set, by comparing the start tab with the localized messages and forum
            // captions.
            if (!fromDefault) {
                if (!goBackToMessages && !goBackToForums) {
                    if (tabFragment.length() > 0) {
                        if (tabFragment.equals(StringUtils.getStringRes(OtherUserActivity.this, R.string.action_messages_with_user))) {
                            goBackToMessages = true;
                        } else if (tabFragment.equals(StringUtils.getStringRes(OtherUserActivity.this, R.string.action_forum_with_user))) {
                            goBackToForums = true;
                        }
                    }
                }
            }

            // Every tab state carries the same type-2 pair string for this user.
            String pairString = Element.formatPair(2, userId);
            // dataSource always gets all six states under the fixed keys 0 to 5. titles and data
            // list only the tabs that will be shown, so a dataSource key is not a position in the
            // pager.
            dataSource = new HashMap<Integer, NumberedTabFragmentStateAdapter.TabState>();
            titles = new ArrayList<String>();
            data = new ArrayList<String>();

            // The chat tab state stores its start options in general-purpose fields: caption holds
            // the start search string, enabled the scroll-to-typing flag, selected the
            // scroll-from-mark flag, and marginStart and marginEnd the type and id of the message
            // to scroll to.
            NumberedTabFragmentStateAdapter.TabState state = new NumberedTabFragmentStateAdapter.TabState(false, pairString,
                    tabFragment, "", "", -1, -1, -1, -1, -1, "");
            state.caption = BundleUtils.getString(intent, "messages_start_search_string", "");
            state.enabled = BundleUtils.getBoolean(intent, "need_to_scroll_type_msg", false);
            state.selected = BundleUtils.getBoolean(intent, "scroll_to_msg_from_mark", false);
            String msgPair = BundleUtils.getString(intent, "msg_to_scroll_to_on_start", "");
            if (msgPair.length() > 0) {
                additionalParams.put("msg_to_scroll_to_on_start", msgPair);
                Element.PositionKey key = Element.parseKey(msgPair);
                // The message key is copied only when its type or its id is positive.
                if (key.elementType > 0 || key.elementId > 0) {
                    state.marginStart = key.elementType;
                    state.marginEnd = key.elementId;
                }
            }
            // The same start values are also put into additionalParams as strings, because
            // launchFragment receives the map and not the tab states.
            additionalParams.put("scroll_to_msg_from_mark", String.valueOf(state.selected));
            state.tabName = "messages_tab";
            dataSource.put(0, state);
            titles.add("messages_tab");
            data.add("messages_tab");
            additionalParams.put("messages_start_search_string", state.caption);
            additionalParams.put("need_to_scroll_type_msg", String.valueOf(state.enabled));

            // The four forum positions are read with -1 as the default and passed as the
            // constructor's last four ints. The values written back below come from numberCount,
            // countLimit, firstIndex and lastIndex, under the same keys they were read from.
            int feedElementId = getBundleInt(intent, "forum_msg_ser_id");
            int feedElementSerId = getBundleInt(intent, "forum_msg_num_id");
            int feedElementNumId = getBundleInt(intent, "forum_msg_root_ser_id");
            int feedElementUserId = getBundleInt(intent, "forum_msg_root_num_id");
            String feedSearchString = getBundleString(intent, "forums_start_search_string");
            state = new NumberedTabFragmentStateAdapter.TabState(false, pairString,
                    tabFragment, "", "", -1, feedElementId, feedElementSerId, feedElementNumId, feedElementUserId, feedSearchString);
            state.tabName = "feed_tab";
            state.selected = getBundleBoolean(intent, "scroll_to_msg_from_corresponding_mark");

            dataSource.put(1, state);
            additionalParams.put("forum_msg_ser_id", String.valueOf(state.numberCount));
            additionalParams.put("forum_msg_num_id", String.valueOf(state.countLimit));
            additionalParams.put("forum_msg_root_ser_id", String.valueOf(state.firstIndex));
            additionalParams.put("forum_msg_root_num_id", String.valueOf(state.lastIndex));
            additionalParams.put("forums_start_search_string", state.label);
            // The feed state is always stored under key 1 in dataSource, but the feed only becomes
            // a pager tab when forumEnabled is true.
            if (forumEnabled) {
                titles.add("feed_tab");
                data.add("feed_tab");
            }

            // The public files state stores the folders mode in extraCount, the looked-up element
            // in chatInfo, and the start, current and top-parent addresses in iconUrl,
            // subtitleText and badgeText. Each of those strings may be null, because their default
            // is null.
            NumberedTabFragmentStateAdapter.TabState publicFilesState = new NumberedTabFragmentStateAdapter.TabState(false, pairString,
                    "", "", "", -1, -1, -1, -1, -1, "");
            publicFilesState.extraCount = webDavUserPublicFilesMode;
            publicFilesState.chatInfo = element;
            publicFilesState.iconUrl = BundleUtils.getString(intent, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            publicFilesState.subtitleText = BundleUtils.getString(intent, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            publicFilesState.badgeText = BundleUtils.getString(intent, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);

            // HashMap accepts null values, so missing addresses are forwarded as null entries.
            additionalParams.put("WEBDAV_USER_PUBLIC_FILES_START_URL", publicFilesState.iconUrl);
            additionalParams.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", publicFilesState.subtitleText);
            additionalParams.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", publicFilesState.badgeText);

            // The reminder pair, search string and folder id go through the constructor and are
            // read back from titleText, subtitleKey and tabId for the parameter map. The three
            // start mark ids are kept in tabWidth, tabHeight and tabGravity.
            String tryOpenMarkPair = getBundleString(intent, "marks_try_open_reminder");
            String tryOpenMarkSearchString = getBundleString(intent, "marks_search_string");
            int tryOpenMarkFolderId = getBundleInt(intent, "marks_folder_id");
            NumberedTabFragmentStateAdapter.TabState marksState = new NumberedTabFragmentStateAdapter.TabState(false, pairString,
                    tabFragment, tryOpenMarkPair, tryOpenMarkSearchString, tryOpenMarkFolderId, -1, -1, -1, -1, "");
            marksState.tabWidth = getBundleInt(intent, "start_mark_increment_id");
            marksState.tabHeight = getBundleInt(intent, "start_mark_ser_id");
            marksState.tabGravity = getBundleInt(intent, "start_mark_num_id");

            additionalParams.put("marks_try_open_reminder", marksState.titleText);
            additionalParams.put("marks_search_string", marksState.subtitleKey);
            additionalParams.put("marks_folder_id", String.valueOf(marksState.tabId));

            additionalParams.put("start_mark_increment_id", String.valueOf(marksState.tabWidth));
            additionalParams.put("start_mark_ser_id", String.valueOf(marksState.tabHeight));
            additionalParams.put("start_mark_num_id", String.valueOf(marksState.tabGravity));

            NumberedTabFragmentStateAdapter.TabState infoState = new NumberedTabFragmentStateAdapter.TabState(false, pairString,
                    tabFragment, "", "", -1, -1, -1, -1, -1, "");

            publicFilesState.tabName = "public_files_tab";
            dataSource.put(2, publicFilesState);
            // Like the feed, the public files state is always stored under key 2 but is shown only
            // when public file storage is enabled.
            if (publicFilesEnabled) {
                titles.add("public_files_tab");
                data.add("public_files_tab");
            }

            marksState.tabName = "marks_tab";
            dataSource.put(3, marksState);
            // Chat, marks, info and reminders are always shown, so the pager has between 4 and 6
            // tabs.
            titles.add("marks_tab");
            data.add("marks_tab");

            infoState.tabName = "info_tab";
            dataSource.put(4, infoState);
            titles.add("info_tab");
            data.add("info_tab");

            NumberedTabFragmentStateAdapter.TabState remindersState = new NumberedTabFragmentStateAdapter.TabState(false, pairString,
                    tabFragment, "", "", -1, -1, -1, -1, -1, "");
            remindersState.tabName = "reminders_tab";
            dataSource.put(5, remindersState);
            titles.add("reminders_tab");
            data.add("reminders_tab");
        }
        // Without a resolved contact, the bundle is logged and the activity finishes before the
        // controller is built. The controller stays null, which is the case every null check in
        // this class guards against.
        if (currentObject != null) {
            SessionManager.setUserFlags(currentObject);
            // The label passed to the controller has the form " e->type:id", for example "
            // e->2:15".
            t = String.format(" e->%d:%d", currentObject.getType(), currentObject.getId());
        } else {
            String msg = "!!!user==null!!! intent=" + BundleUtils.dump(intent);
            AppLogger.logError("OUA", msg);
            finish();
            return;
        }
        ViewPager2 viewPager2 = (ViewPager2) findViewById(R.id.activityOtherUserPagerViewPager);
        VerticalViewPager.configure(viewPager2);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.activityOtherUserPagerTabLayout);
        // The start index follows the shown tab order: chat, feed, public files, marks, info,
        // counting only the tabs that are present. Example: the marks caption with the feed
        // disabled and public files enabled gives 0 + 2 = 2. The feed caption with the feed
        // disabled, an empty caption, or any unmatched caption leaves -1.
        int activeFragmentIndex = -1;
        int messagesIndex = 0;
        if (tabFragment.equals(StringUtils.getStringRes(OtherUserActivity.this, R.string.action_messages_with_user))) {
            activeFragmentIndex = messagesIndex + 0;
        } else if (tabFragment.equals(StringUtils.getStringRes(OtherUserActivity.this, R.string.action_forum_with_user))) {
            if (forumEnabled) {
                activeFragmentIndex = messagesIndex + 1;
            }
        } else if (tabFragment.equals(StringUtils.getStringRes(OtherUserActivity.this, R.string.action_public_files_with_user))) {
            if (forumEnabled) {
                activeFragmentIndex = messagesIndex + 2;
            } else {
                activeFragmentIndex = messagesIndex + 1;
            }
        } else if (tabFragment.equals(StringUtils.getStringRes(OtherUserActivity.this, R.string.action_marks_with_user))) {
            if (forumEnabled) {
                if (publicFilesEnabled) {
                    activeFragmentIndex = messagesIndex + 3;
                } else {
                    activeFragmentIndex = messagesIndex + 2;
                }
            } else {
                if (publicFilesEnabled) {
                    activeFragmentIndex = messagesIndex + 2;
                } else {
                    activeFragmentIndex = messagesIndex + 1;
                }
            }
        } else if (tabFragment.equals(StringUtils.getStringRes(OtherUserActivity.this, R.string.action_other_user_info))) {
            if (forumEnabled) {
                if (publicFilesEnabled) {
                    activeFragmentIndex = messagesIndex + 4;
                } else {
                    activeFragmentIndex = messagesIndex + 3;
                }
            } else {
                if (publicFilesEnabled) {
                    activeFragmentIndex = messagesIndex + 3;
                } else {
                    activeFragmentIndex = messagesIndex + 2;
                }
            }
        }
        // These popup editor views belong to the chat message popup and are handed to the
        // controller with the tab data.
        LinearLayout popupLayout = (LinearLayout) findViewById(R.id.oneUserMessagePopupEditTextLayout);
        EditText popupEdit = (EditText) findViewById(R.id.oneUserMessagePopupEditText);
        LinearLayout popupBottomLayout = (LinearLayout) findViewById(R.id.oneUserMessagePopupEditTextBottomLayout);
        userRepresentationController = new ElementTabs(this, null, currentObject, t,
                R.id.otherUserFragmentContent, null, null,
                null, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button goes through goBack, so the go-back flags apply to the app bar
                // back button as well.
                if (view == null) {
                    return;
                }
                int id = view.getId();
                if (id == R.id.AppBarBackBtn) {
                    goBack();
                } else if (id == R.id.AppBarUserClickableLayout || id == R.id.AppBarUserLeftLayout
                        || id == R.id.AppBarUserName || id == R.id.AppBarUserRightLayout) {
                    // a tap on the header opens the user info tab
                    if (!isInfoShown()) {
                        userRepresentationController.launchFragment(StringUtils.getStringRes(OtherUserActivity.this,
                                R.string.action_other_user_info), null, false);
                    }
                }
            }
        }, new ElementTabs.FragmentManagerProvider() {
            @Override
            public FragmentManager get() {
                // The support FragmentManager is fetched once and cached in the field.
                if (fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }
                return fragmentManager;
            }
        }, new ElementTabs.WidthProvider() {
            @Override
            public int getWidth() {
                // Reads the screen width on each call, so widths computed after a rotation use the
                // new size.
                return getScreenSize().x;
            }
        }, new ElementTabs.FeatureCheck() {
            @Override
            public boolean check() {
                return isFeedShown();
            }
        }, new ElementTabs.TabFilter() {
            // Rejects tab type 1 while the contact has its feed disabled. It accepts every tab
            // when currentObject is null.
            @Override
            public boolean accepts(int tabType) {
                if (currentObject != null && tabType == 1) {
                    return currentObject.isFeedEnabled();
                }
                return true;
            }
        }, new ElementTabs.FeatureCheck() {
            @Override
            public boolean check() {
                return hasNewMarks();
            }
        }, new ElementTabs.FeatureCheck() {
            @Override
            public boolean check() {
                return isMessagesShown();
            }
        }, new ElementTabs.FeatureCheck() {
            @Override
            public boolean check() {
                return isOptionsShown();
            }
        }, new ElementTabs.FeatureCheck() {
            @Override
            public boolean check() {
                return isInfoShown();
            }
        }, this, viewPager2, tabLayout, activeFragmentIndex, dataSource, titles, data, onePagerHistory, publicFilesEnabled, forumEnabled, popupLayout, popupEdit, popupBottomLayout);
        // The pager is set up before the start tab is launched.
        userRepresentationController.setupPager(null, -1);
        // An empty start tab falls back to the chat caption.
        if (tabFragment == null || tabFragment.length() <= 0) {
            tabFragment = StringUtils.getStringRes(OtherUserActivity.this, R.string.action_messages_with_user);
            userRepresentationController.launchFragment(tabFragment, additionalParams, firstLaunch);
        } else {
            userRepresentationController.launchFragment(tabFragment, additionalParams, firstLaunch);
        }
        SessionManager.logTiming("OUA.create<", startTime);
    }

    /**
     * Reuses the existing controller: it switches the user only when the new pair has type 2,
     * collects the start options into a parameter map, and either scrolls the open chat or
     * launches the requested tab. A non-type-2 pair keeps the previous userId and contact.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            HashMap<String, String> additionalParams = new HashMap<String, String>();
            String tryOpenMarkPair = "";
            String tabFragment = "";
            boolean noScrollOnStart = false;
            boolean noScrollToTypegOnStart = false;

            if (intent != null) {
                BundleUtils.getBoolean(intent, "from_default", false);
                String pair = BundleUtils.getString(intent, "bundle_param_element", "");
                SessionManager.IntPair p = Element.parseElementString(pair);
                if (p.x == 2) {
                    userId = p.y;
                    updateCurrentObject();
                }

                tabFragment = BundleUtils.getString(intent, "user_activity", "");

                tryOpenMarkPair = BundleUtils.getString(intent, "marks_try_open_reminder", "");
                // When set, and the request targets the chat while a ChatFragment is active, the
                // chat is only scrolled to its start and no tab is launched.
                noScrollOnStart = BundleUtils.getBoolean(intent, "need_to_scroll_to_first_unread", false);
                noScrollToTypegOnStart = BundleUtils.getBoolean(intent, "need_to_scroll_type_msg", false);

                // The reminder key is always forwarded, as an empty string when absent. The
                // optional strings below are added only when non-empty.
                additionalParams.put("marks_try_open_reminder", tryOpenMarkPair);

                String messagesString = BundleUtils.getString(intent, "messages_start_search_string", "");
                if (messagesString.length() > 0) {
                    additionalParams.put("messages_start_search_string", messagesString);
                }
                if (noScrollToTypegOnStart) {
                    additionalParams.put("need_to_scroll_type_msg", String.valueOf(true));
                }
                String markSearchString = BundleUtils.getString(intent, "marks_search_string", "");
                if (markSearchString.length() > 0) {
                    additionalParams.put("marks_search_string", markSearchString);
                }
                String msgPair = BundleUtils.getString(intent, "msg_to_scroll_to_on_start", "");
                if (msgPair.length() > 0) {
                    additionalParams.put("msg_to_scroll_to_on_start", msgPair);
                }

                // These keys are copied from the intent into the parameter map through
                // BundleUtils.copyExtra.
                BundleUtils.copyExtra(intent, additionalParams, "bundle_param_element");
                BundleUtils.copyExtra(intent, additionalParams, "marks_folder_id");
                BundleUtils.copyExtra(intent, additionalParams, "forum_msg_ser_id");
                BundleUtils.copyExtra(intent, additionalParams, "forum_msg_num_id");
                BundleUtils.copyExtra(intent, additionalParams, "forum_msg_root_ser_id");
                BundleUtils.copyExtra(intent, additionalParams, "forum_msg_root_num_id");
                BundleUtils.copyExtra(intent, additionalParams, "forums_start_search_string");
            }

            boolean needToLaunch = true;
            if (noScrollOnStart) {
                if (tabFragment != null && tabFragment.length() > 0 && tabFragment.equals(StringUtils.getStringRes(OtherUserActivity.this, R.string.action_messages_with_user))) {
                    Fragment fragment = getCurrentFragment();
                    if (fragment != null) {
                        if (fragment instanceof ChatFragment) {
                            ChatFragment mf = (ChatFragment) fragment;
                            mf.scrollToStart();
                            needToLaunch = false;
                        }
                    }
                }
            }

            if (!needToLaunch) {
                return;
            }
            if (userRepresentationController != null) {
                if (tabFragment != null && tabFragment.length() > 0) {
                    // New intents always launch with the first-launch flag true. An empty tab name
                    // opens the chat.
                    userRepresentationController.launchFragment(tabFragment, additionalParams, true);
                } else {
                    userRepresentationController.launchFragment(StringUtils.getStringRes(OtherUserActivity.this, R.string.action_messages_with_user), additionalParams, true);
                }
            } else {
                SessionManager.logNullContract("userRepresentationController", "user.onNewIntent");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (userRepresentationController != null) {
            // The controller state is reset each time the activity pauses.
            userRepresentationController.resetState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (PublicFileStorage.isEnabled() && WebDavUtils.handlePermissionsResult(requestCode, permissions, grantResults, this)) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The catalog entry is cast to Contact, so catalog type 2 is expected to hold Contact objects.
     * A non-positive userId yields null without a lookup.
     */
    private void updateCurrentObject() {
        currentObject = (userId > 0) ? ((Contact) Catalog.getCatalog(2).get(userId)) : null;
    }

    @Override
    public void onResume() {
        long startTime = SessionManager.logTiming("OUA.resume>", 0L);
        // currentObject is refreshed before super.onResume and before the controller's onResume,
        // so both see the current catalog entry.
        updateCurrentObject();
        super.onResume();
        if (userRepresentationController != null) {
            userRepresentationController.onResume();
        }
        SessionManager.logTiming("OUA.end<", startTime);
    }

    @Override
    public void onStart() {
        long startTime = SessionManager.logTiming("OUA.start>", 0L);
        // currentObject is refreshed before super.onStart, and then the controller's onPause is
        // called.
        updateCurrentObject();
        super.onStart();
        if (userRepresentationController != null) {
            userRepresentationController.onPause();
        }
        SessionManager.logTiming("OUA.start<", startTime);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (userRepresentationController != null) {
            // onStop calls resetAllState, while onPause calls only resetState.
            userRepresentationController.resetAllState();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            // User input is reported to the active chat or forum fragment, with the same tag
            // string in both cases.
            if (fragment instanceof ChatFragment) {
                ((ChatFragment) fragment).notifyUserInteraction("onUserInteraction");
            } else if (fragment instanceof ForumFragment) {
                ((ForumFragment) fragment).markScreenAsVisible("onUserInteraction");
            }
        }
    }

    @Override
    public boolean onOptionClicked(int menuId) {
        boolean processed = false;
        // 10034 is always handled here, and the action bar is rebuilt only when a fragment action
        // actually ran. Other ids go to the controller first and then to the superclass.
        if (menuId == 10034) {
            if (performFragmentAction()) {
                invalidateActionBar();
            }
            return true;
        }
        if (userRepresentationController != null) {
            processed = userRepresentationController.onActionClick(menuId);
        } else {
            SessionManager.logNullContract("userRepresentationController", "user.processOptionClick");
        }
        if (!processed) {
            processed = super.onOptionClicked(menuId);
        }
        return processed;
    }

    /**
     * The chat runs its own action and the forum shows its loading indicator. The return value
     * tells onOptionClicked whether to rebuild the action bar, and it is false on other tabs.
     */
    @Override
    public boolean performFragmentAction() {
        boolean allowActionBarRefresh = false;
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment instanceof ChatFragment) {
                ChatFragment mf = (ChatFragment) fragment;
                mf.performAction();
                allowActionBarRefresh = true;
            } else if (fragment instanceof ForumFragment) {
                ForumFragment ff = (ForumFragment) fragment;
                ff.showLoadingIndicator();
                allowActionBarRefresh = true;
            }
        }
        return allowActionBarRefresh;
    }

    @Override
    public String getLogTag() {
        String result = "OtherUserActivity";
        Fragment fragment = getCurrentFragment();
        // The tag has the form OtherUserActivity>description, where the description comes from
        // BaseFragment.describeFragment for the active fragment, which may be null.
        result = String.format("%s>%s", result, BaseFragment.describeFragment(fragment));
        return result;
    }

    /**
     * Without a custom action bar, the plain title is replaced by an inflated user header whose
     * views are handed to the controller. refreshUI then runs on every call, and the container is
     * laid out and redrawn.
     */
    @Override
    public void updateActionBar() {
        super.updateActionBar();
        if (!hasCustomActionBar()) {
            if (actionBarTitle != null && actionBarContainer != null && actionBarLayout != null) {
                actionBarTitle.setVisibility(View.GONE);
                actionBarContainer.removeAllViews();
                LayoutInflater inflater = BaseActivity.getInflater(this);
                View view = inflater.inflate(R.layout.msg_form_action_bar_layout, null);
                ImageView photo = null;
                ImageView status = null;
                ImageView draftImg = null;
                ImageView alarmAnimation = null;
                ImageView typeAnimation = null;
                LinearLayout clickableLayout = null;
                LinearLayout leftLayout = null;
                LinearLayout rightLayout = null;
                clickableLayout = (LinearLayout) view.findViewById(R.id.AppBarUserClickableLayout);
                leftLayout = (LinearLayout) view.findViewById(R.id.AppBarUserLeftLayout);
                rightLayout = (LinearLayout) view.findViewById(R.id.AppBarUserRightLayout);

                ImageButton backButton = (ImageButton) view.findViewById(R.id.AppBarBackBtn);
                // The back button in the header is hidden.
                backButton.setVisibility(View.GONE);
                backButton.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_menu_dots_icon"));

                photo = (ImageView) view.findViewById(R.id.AppBarUserPhoto);
                status = (ImageView) view.findViewById(R.id.AppBarUserStatus);
                draftImg = (ImageView) view.findViewById(R.id.AppBarUserDraftImg);
                alarmAnimation = (ImageView) view.findViewById(R.id.AppBarUserAlarmAnimation);
                typeAnimation = (ImageView) view.findViewById(R.id.AppBarUserTypingAnimation);
                TextView nameTextView = (TextView) view.findViewById(R.id.AppBarUserName);
                TextStyleUtils.applyTypeface(nameTextView, OtherUserActivity.this);
                TextStyleUtils.setViewTextSize(nameTextView, FontSettingsController.getContactsUserNameSize());
                // Bold is applied after the app typeface, deriving from the current face so the
                // chosen family is kept.
                nameTextView.setTypeface(nameTextView.getTypeface(), Typeface.BOLD);
                // The controller is the header's click listener.
                nameTextView.setOnClickListener(userRepresentationController);

                TextView exStatusTextView = (TextView) view.findViewById(R.id.AppBarUserExStatus);
                TextStyleUtils.applyTypeface(exStatusTextView, OtherUserActivity.this);
                TextStyleUtils.setViewTextSize(exStatusTextView, FontSettingsController.getContactsOrgNameSize());

                // The same 5 dp padding is used on the action bar layout at both ends and at the
                // start of the container.
                int startPadding = TextStyleUtils.dpToPx(5f, OtherUserActivity.this);
                int endPadding = TextStyleUtils.dpToPx(5f, OtherUserActivity.this);
                actionBarLayout.setPadding(startPadding, 0, endPadding, 0);

                if (clickableLayout != null) {
                    clickableLayout.setOnClickListener(userRepresentationController);
                }
                if (leftLayout != null) {
                    leftLayout.setOnClickListener(userRepresentationController);
                }
                if (rightLayout != null) {
                    rightLayout.setOnClickListener(userRepresentationController);
                }
                actionBarContainer.addView(view);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(startPadding, 0, 0, 0);

                if (userRepresentationController != null) {
                    userRepresentationController.setHeaderViews(null, photo, status,
                            draftImg, alarmAnimation, typeAnimation,
                            clickableLayout, leftLayout, rightLayout,
                            nameTextView, exStatusTextView);

                    // The controller is marked ready only after it has the header views, and it
                    // refreshes right away so the header is filled in.
                    userRepresentationController.setReady(true);
                    userRepresentationController.refreshUI();
                } else {
                    SessionManager.logNullContract("userRepresentationController", "user.invalidateActionBarForActivity - init");
                }
            }
            setTitleVisible(true);
        }
        if (userRepresentationController != null) {
            userRepresentationController.refreshUI();
        } else {
            SessionManager.logNullContract("userRepresentationController", "user.invalidateActionBarForActivity - invalidate");
        }
        if (actionBarContainer != null) {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }
}
