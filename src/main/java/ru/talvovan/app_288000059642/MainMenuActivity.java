/*
 * Builds and runs the app's slide-in main menu, either as a dialog laid over another activity
 * (showMenuDialog) or as this activity's own dialog (onCreate). rebuildItems turns the session
 * state (signed in or not, current group, organizations, communities, update status) into a tree
 * of TreeNode rows numbered with sequential ids, recording each id's menu key in static maps.
 * createItemView turns rows into views, and onItemClick resolves a clicked id to its key: it opens
 * nested popups for expandable rows, expands rows in place, or hands the key to a
 * TagClickListener. The header is sized from the measured rows and user row and laid out around a
 * group or brand logo by layoutHeader. All views, rows and maps are static and shared by every
 * caller, so one menu exists at a time and clearMainMenu must reset them before another can be
 * built. A background request asks whether subgroups may be added, stores the answer in
 * preferences and posts event 181, whose handler rebuilds the rows.
 */
package ru.talvovan.app_288000059642;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.adapters.ItemHolder;
import ru.talvovan.app_288000059642.adapters.MenuRowHolder;
import ru.talvovan.app_288000059642.adapters.MainMenuAdapter;
import ru.talvovan.app_288000059642.adapters.TreeNode;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.ActiveUser;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.UserNode;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.DialogFactory;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.ImageCache;
import ru.talvovan.app_288000059642.utils.LinearLayoutAnimEnd;
import ru.talvovan.app_288000059642.utils.ListItemLayout;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.ResourceIds;
import ru.talvovan.app_288000059642.utils.SwipeScrollView;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UnauthorizedContent;
import ru.talvovan.app_288000059642.utils.UpdateChecker;
import ru.talvovan.app_288000059642.utils.UpdateTask;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;
import ru.talvovan.app_288000059642.utils.ViewState;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class MainMenuActivity extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener
{

    /**
     * Turns fling gestures on a view into swipe callbacks. A horizontal fling counts when its
     * distance exceeds minDistanceX and its speed exceeds minVelocity. An upward fling needs
     * minDistanceY and minVelocity and, when a list is attached, the list must have been at its
     * end both when the touch began and when the fling ends. Downward flings and slow or short
     * moves are never reported.
     */
    public static class SwipeGestureListener implements GestureDetector.OnGestureListener, View.OnTouchListener
    {
        /**
         * Thresholds in pixels for distance and in pixels per second for speed, compared against
         * absolute values in onFling.
         */
        private int minDistanceX;
        private int minDistanceY;
        private int minVelocity;
        private MainMenuActivity.SwipeListener swipeListener;
        private ExpandableListView listView;
        /**
         * Copy of the latest down event, used when onFling receives a null first event; the old
         * copy is recycled before each replacement, so at most one copy is held.
         */
        protected MotionEvent lastDown = null;
        /**
         * Whether the list was scrolled to its end when the current touch began. An upward swipe
         * needs this and the end state at fling time, so a fling that only scrolls the list down
         * to its end does not also close the menu.
         */
        private boolean wasAtBottom = false;
        GestureDetector detector;

        /**
         * Chains to the two-argument constructor with a null detector, so a new GestureDetector
         * reporting to this object is created, then stores the thresholds. expandableListView may
         * be null; then upward flings are not gated by any scroll position.
         */
        public SwipeGestureListener(Context context, int minDistanceX, int minDistanceY, int minVelocity, MainMenuActivity.SwipeListener swipeListener, ExpandableListView expandableListView)
        {
            this(context, null);
            this.minDistanceX = minDistanceX;
            this.minDistanceY = minDistanceY;
            this.minVelocity = minVelocity;
            this.swipeListener = swipeListener;
            this.listView = expandableListView;
        }

        /**
         * Uses the given detector or, when it is null, builds one that reports to this listener.
         * Called on its own, it leaves every threshold at 0 and the swipe listener null, so flings
         * are still classified but only logged.
         */
        public SwipeGestureListener(Context context, GestureDetector gestureDetector)
        {
            this.detector = gestureDetector == null ? new GestureDetector(context, this) : gestureDetector;
        }

        /**
         * Logs the swipe and forwards it to the listener when one is set; the right and up
         * variants below follow the same pattern.
         */
        private void onSwipeLeft()
        {
            SessionManager.logEvent("MMA", "swipeLeft <<<");
            MainMenuActivity.SwipeListener swipeListener = this.swipeListener;
            if(swipeListener != null)
            {
                swipeListener.onSwipeLeft();
            }
        }

        private void onSwipeRight()
        {
            SessionManager.logEvent("MMA", "swipeRight >>>");
            MainMenuActivity.SwipeListener swipeListener = this.swipeListener;
            if(swipeListener != null)
            {
                swipeListener.onSwipeRight();
            }
        }

        private void onSwipeUp()
        {
            SessionManager.logEvent("MMA", "swipeUp ^^^");
            MainMenuActivity.SwipeListener swipeListener = this.swipeListener;
            if(swipeListener != null)
            {
                swipeListener.onSwipeUp();
            }
        }

        /**
         * Keeps a private copy of the down event, because the framework reuses the event objects
         * it passes in, and samples the list's scroll state for the upward-swipe rule. Returning
         * false leaves the down event unconsumed by the detector.
         */
        @Override
        public boolean onDown(MotionEvent motionEvent)
        {
            if(this.lastDown != null)
            {
                this.lastDown.recycle();
            }
            this.lastDown = MotionEvent.obtain(motionEvent);
            this.wasAtBottom = MainMenuActivity.isListAtBottom(this.listView);
            return false;
        }

        /**
         * Classifies the fling by the larger of the raw horizontal and vertical displacements,
         * measured as start minus end, so a positive deltaX means leftward and a positive deltaY
         * means upward motion; ties count as horizontal. Example: start (300, 500), end (100, 480)
         * gives deltaX 200 and deltaY 20; with minDistanceX 50, minVelocity 400 and velocityX -900
         * it reports a left swipe. Returns true only when a swipe is reported.
         */
        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY)
        {
            // When no first event is supplied, the stored down copy stands in for it, but only if
            // it belongs to the same gesture, checked by matching down times.
            if(motionEvent == null && this.lastDown != null && motionEvent2 != null
                    && this.lastDown.getDownTime() == motionEvent2.getDownTime())
            {
                motionEvent = this.lastDown;
            }
            if(motionEvent != null && motionEvent2 != null)
            {
                float deltaX = motionEvent.getRawX() - motionEvent2.getRawX();
                float deltaY = motionEvent.getRawY() - motionEvent2.getRawY();
                if(Math.abs(deltaX) < Math.abs(deltaY))
                {
                    if(Math.abs(deltaY) > this.minDistanceY && Math.abs(velocityY) > this.minVelocity && deltaY > 0.0f)
                    {
                        // swipe up closes the menu only when the list is scrolled to its end
                        ExpandableListView expandableListView = this.listView;
                        if(expandableListView != null && (!this.wasAtBottom || !MainMenuActivity.isListAtBottom(expandableListView)))
                        {
                            return false;
                        }
                        onSwipeUp();
                        return true;
                    }
                }
                else if(Math.abs(deltaX) > this.minDistanceX && Math.abs(velocityX) > this.minVelocity)
                {
                    if(deltaX > 0.0f)
                    {
                        onSwipeLeft();
                    }
                    else
                    {
                        onSwipeRight();
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Long presses, scrolls, show-press and single taps are ignored; the false results leave
         * them to the view.
         */
        @Override
        public void onLongPress(MotionEvent motionEvent)
        {
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX,
                                float distanceY)
        {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent)
        {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent)
        {
            return false;
        }

        /**
         * Feeds every touch event to the detector and returns whatever it reports as handled;
         * since only onFling here can return true, the event counts as consumed only when a swipe
         * was reported.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            return this.detector.onTouchEvent(motionEvent);
        }
    }

    /**
     * Receives the menu key of a clicked row that neither opens a popup nor expands in place, as
     * looked up in keyByItemId for that row's id.
     */
    public interface TagClickListener
    {
        void onTagClick(String tag);
    }

    /**
     * Menu model filled by rebuildItems: rootItems holds the top rows in display order, topItems a
     * copy of them used for views and width measuring, and allItems the top rows plus the child
     * rows of the organization, community and group lists, for lookups by id.
     */
    private static List<TreeNode> topItems = new ArrayList<>();
    private static List<TreeNode> rootItems = new ArrayList<>();
    private static List<TreeNode> allItems = new ArrayList<>();
    /**
     * Menu key stored for each clickable row id; a click reports this key, not the row's own
     * fields. expandableIds marks ids whose click opens a popup of children, and defaultExpandKeys
     * marks ids that expand in place on their first click.
     */
    private static HashMap<Long, String> keyByItemId = new HashMap<>();
    private static HashSet<Long> expandableIds = new HashSet<>();
    private static HashMap<Long, String> defaultExpandKeys = new HashMap<>();

    /**
     * With expanded true it returns the node's indented flag, otherwise its expanded flag; a null
     * node counts as visible. createItemView passes the node's own expanded flag, so an expanded
     * row shows its arrow only when indented and a collapsed row never does.
     */
    public static boolean isItemVisible(TreeNode item, boolean expanded) {
        if (item == null) {
            return true;
        }
        return expanded ? item.indented : item.expanded;
    }

    /**
     * Callbacks from SwipeGestureListener; onSwipeUp fires only under the list-at-end rule
     * described there.
     */
    public interface SwipeListener {
        void onSwipeUp();

        void onSwipeLeft();

        void onSwipeRight();
    }

    /**
     * Orders elements by title, with mainGroup, when set, placed before everything else, and null
     * elements after non-null ones. Every use in this class passes null for mainGroup, so only the
     * title order and the null rule apply there.
     */
    public static final class GroupNameComparator implements Comparator<Element> {
        Element mainGroup;

        public GroupNameComparator(Element element) {
            this.mainGroup = element;
        }

        @Override
        public int compare(Element element, Element element2) {
            if (element == null && element2 == null) {
                return 0;
            }
            Element element3 = this.mainGroup;
            if (element3 != null) {
                if (element.equals(element3)) {
                    return -1;
                }
                if (element2.equals(this.mainGroup)) {
                    return 1;
                }
            }
            if (element2 == null) {
                return -1;
            }
            if (element == null) {
                return 1;
            }
            return element.getTitle().compareTo(element2.getTitle());
        }
    }

    /**
     * Orders tree nodes by their element's title; null nodes and nodes without an element sort
     * last, and two such nodes compare equal.
     */
    public static final class NodeNameComparator implements Comparator<UserNode> {
        @Override
        public int compare(UserNode node, UserNode node2) {
            if (node == null && node2 == null) {
                return 0;
            }
            if (node2 == null) {
                return -1;
            }
            if (node == null) {
                return 1;
            }
            Element element = node.getUser();
            Element element2 = node2.getUser();
            if (element == null && element2 == null) {
                return 0;
            }
            if (element2 == null) {
                return -1;
            }
            if (element == null) {
                return 1;
            }
            return element.getTitle().compareTo(element2.getTitle());
        }
    }

    /**
     * Icon targets registered for animation, grouped by animation id (333 and 111 in this class)
     * and handed to BaseActivity.notifyObserver with each registration; clearMainMenu unregisters
     * every group from IconAnimator.
     */
    private static HashMap<Integer, HashSet<Object>> animatedTargets = new HashMap<>();
    /**
     * Views and state of the current menu, shared statically with every caller. clearMainMenu
     * nulls all of them, and showMenuDialog refuses to build while menuView or menuDialog is still
     * set.
     */
    public static Dialog menuDialog;
    /**
     * The running activity form, set in onCreate and cleared on close or destroy; closeActivity
     * does nothing without it.
     */
    private static MainMenuActivity instance;
    private static View menuView;
    private static ImageView userImage;
    private static ImageView dropDownImage;
    private static ImageView brandIconImage;
    private static TextView userNameView;
    private static ExpandableListView itemsList = null;
    private static LinearLayout itemsLayout = null;
    private static LinearLayout headerLayout = null;
    private static RelativeLayout headerLay = null;
    private static LinearLayout logoLayout = null;
    private static ImageView logoImage = null;
    private static LinearLayout userLayout = null;
    private static SwipeScrollView itemsScroll = null;
    private static BitmapDrawable logoDrawable = null;
    private static BitmapDrawable brandDrawable = null;
    private static MainMenuAdapter adapter = null;
    private static Animation currentAnimation = null;
    /**
     * Receives event-bus messages while a dialog menu is shown; clearMainMenu removes it from
     * EventBus.
     */
    private static Handler handler = null;
    /**
     * Stack of open submenu popups, newest last; onItemClick pushes, dismissPopupAt pops the
     * newest, and dismissAllPopups closes all without emptying the list.
     */
    private static ArrayList<PopupWindow> popupWindows = new ArrayList<>();
    /**
     * headerWidth is the widest of the top rows and the user row in pixels and caps the header
     * width in layoutHeader; -1 until computed. minWidth is set to -1 by every rebuild, which acts
     * as no minimum. headerHeight is the user row height from measureHeader, subtracted when
     * sizing the brand icon.
     */
    private static int headerWidth = -1;
    private static int minWidth = -1;
    private static int headerHeight = -1;
    /**
     * Next row id; each new row takes the current value and then increments it, so ids are unique
     * within one rebuild and start again at 0 after rebuildItems or clearMainMenu.
     */
    private static long nextItemId = 0L;
    /**
     * logoOffset is the avatar width plus its margins; layoutHeader shifts a narrowed logo right
     * by this minus 5 px so it clears the avatar. nameVerticalPad is half the gap between the user
     * row height and the name height.
     */
    private static int logoOffset = 0;
    private static int nameVerticalPad = 0;

    /**
     * Accepts an element unless it is null, in state1, has is_legacy set to true, or its
     * group_in_org_type, compared in lower case, is one of the three unit types that
     * getGroupChildren sorts into separate lists. The community lists use it so only the remaining
     * kinds of group appear there.
     */
    public static boolean isAllowedGroup(Element element) {
        if (element == null || element.isState1()) {
            return false;
        }
        if (element.getAttribute("is_legacy", "").toLowerCase().equals("true")) {
            return false;
        }
        String lowerCase = element.getAttribute("group_in_org_type", "").toLowerCase();
        return (lowerCase.equals("отдел") || lowerCase.equals("филиал") || lowerCase.equals("склад")) ? false : true;
    }

    /**
     * Tears down the whole menu: closes popups and the dialog, detaches the event handler, drops
     * every view and drawable, unregisters animated icons and starts a fresh model with ids from
     * 0. It runs from cancel, animation end, sign-out, activity close and destroy, so it may run
     * more than once for one menu.
     */
    public static void clearMainMenu(String tag) {
        AppLogger.logInfo("MMA", "clearAll < " + StringUtils.nullToDefault(tag, "(null)"));

        dismissAllPopups();
        BaseActivity.dismissDialog(menuDialog);
        if (handler != null) {
            EventBus.removeHandler(handler);
        }
        handler = null;
        menuDialog = null;
        popupWindows.clear();
        menuView = null;
        userImage = null;
        dropDownImage = null;
        brandIconImage = null;
        userNameView = null;
        itemsList = null;
        itemsLayout = null;
        headerLayout = null;
        headerLay = null;
        logoLayout = null;
        logoImage = null;
        itemsScroll = null;
        userLayout = null;
        logoDrawable = null;
        brandDrawable = null;

        // Each group is unregistered from IconAnimator under its animation id before being
        // emptied, all while holding the map's monitor.
        if(animatedTargets != null && animatedTargets.size() > 0)
        {
            synchronized(animatedTargets)
            {
                for (Map.Entry<Integer, HashSet<Object>> entry : animatedTargets.entrySet())
                {
                    HashSet<Object> value = entry.getValue();
                    IconAnimator.removeTargets(entry.getKey(), value, "clearMainMenu");
                    if(value != null)
                    {
                        value.clear();
                    }
                }
                animatedTargets.clear();
            }
        }
        adapter = null;

        currentAnimation = null;

        // New collections replace the old ones instead of clearing them, so a list already handed
        // out, such as the one an adapter was built with, keeps its contents.
        topItems = new ArrayList<>();
        rootItems = new ArrayList<>();
        keyByItemId = new HashMap<Long, String>();
        expandableIds = new HashSet<Long>();
        defaultExpandKeys = new HashMap<Long, String>();
        nextItemId = 0;
    }

    /**
     * Closes popups from the newest down to the oldest but leaves the list untouched; callers that
     * need it empty clear it afterwards, as the event handler and clearMainMenu do.
     */
    public static void dismissAllPopups() {
        for (int size = popupWindows.size() - 1; size >= 0; size--) {
            BaseActivity.dismissPopup(popupWindows.get(size));
        }
    }


    /**
     * Ends the activity form with RESULT_OK and the chosen fragment code (empty for none) under
     * chosen_item_fragment, then clears the shared menu. instance is nulled first, so a repeated
     * call does nothing.
     */
    private static void closeActivity(String chosenFragment) {
        if (instance == null) {
            return;
        }
        Intent intent = new Intent();
        BundleUtils.putString(intent, "chosen_item_fragment", StringUtils.nullToDefault(chosenFragment, ""));
        instance.setResult(RESULT_OK, intent);
        instance.finish();
        instance = null;
        clearMainMenu("closeMainMenu");
    }

    /**
     * Slides the menu out to the left; closeMenuDialog with toTop true slides it up instead.
     */
    public static void closeMenu(String tag) {
        closeMenuDialog(false, tag);
    }

    /**
     * Starts the hide animation and leaves the teardown to the animation's end. A call while
     * currentAnimation is set returns early, so several swipes in a row start only one animation;
     * only clearMainMenu resets currentAnimation.
     */
    public static void closeMenuDialog(boolean toTop, String tag) {
        String logTag = "MMA";
        AppLogger.logInfo(logTag, "closeMenuDialog < " + StringUtils.nullToDefault(tag, "(null)"));
        if (currentAnimation != null) {
            SessionManager.logEvent(logTag, "closeMenuDialog animationExists from " + tag);
            return;
        }

        SessionManager.logEvent(logTag, "closeMenuDialog " + (toTop ? "^^^" : "<<<"));

        if (menuDialog != null) {
            // Dimming is removed first, so the screen behind shows at full brightness while the
            // menu slides away.
            menuDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            currentAnimation = AnimationUtils.loadAnimation(menuDialog.getContext(), toTop ? R.anim.bottom_to_top_hide : R.anim.right_to_left_hide);
            // Keeps the last, hidden frame after the animation ends, so the menu does not flash
            // back into place before the teardown.
            currentAnimation.setFillAfter(true);

            // The teardown runs from the view's animation-end callback, so the dialog is dismissed
            // only once the slide has finished.
            if (menuView instanceof LinearLayoutAnimEnd) {
                ((LinearLayoutAnimEnd) menuView).setAnimationEndInterface(new LinearLayoutAnimEnd.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        SessionManager.logEvent("MMA", "doOnAnimationEnd");
                        MainMenuActivity.clearMainMenu("animationEnd");
                    }
                });
            }
            menuView.startAnimation(currentAnimation);
        }
    }

    /**
     * Returns false when no more than level popups are open, meaning the click belongs to this
     * level and should be handled; otherwise it closes the newest popup, whatever its depth, and
     * returns true so the click does nothing else. Example: with two popups open, two clicks on a
     * top row each close one popup, and the third is handled.
     */
    public static boolean dismissPopupAt(int level) {
        if (level >= popupWindows.size()) {
            return false;
        }
        BaseActivity.dismissPopup(popupWindows.remove(popupWindows.size() - 1));
        return true;
    }

    /**
     * Builds the slide-in menu as a dialog over baseActivity. Only one menu exists at a time: a
     * call while menuView or menuDialog is set only logs a warning. onClickListener receives
     * header and brand-icon clicks, with the header tag on the clicked view. currentFragmentCode is the current
     * fragment code, used to mark the current entry.
     */
    public static void showMenuDialog(final BaseActivity baseActivity, final View.OnClickListener onClickListener, String currentFragmentCode, MainMenuActivity.TagClickListener tagClickListener) {
        String logTag = "MMA";
        if (baseActivity == null) {
            AppLogger.logWarning(logTag, "createMainMenuDialogForActivity act=null");
        } else if (menuView != null || menuDialog != null) {
            AppLogger.logWarning(logTag, "createMainMenuDialogForActivity mainView=null || dlg");
        } else {
            menuView = BaseActivity.getInflater(baseActivity).inflate(R.layout.activity_main_menu, null);
            // Pixel sizes from dp: the avatar is a square of 20 dp plus the 10 dp padding minus 5
            // px, so at density 2 it is 40 + 20 - 5 = 55 px, with an 8 dp (16 px) right margin.
            int smallPadding = TextStyleUtils.dpToPx(10.0f, baseActivity);
            int imageMargin = TextStyleUtils.dpToPx(8.0f, baseActivity);
            int imageSize = TextStyleUtils.dpToPx(20.0f, baseActivity) + smallPadding - 5;
            headerLayout = menuView.findViewById(R.id.activityMainMenuHeader);

            // The signed-in user's own contact, looked up in the catalog by the user id with kind
            // 2; it is used below without a null check, so it must exist when the menu is built.
            Contact contact = (Contact) Catalog.getElement(NClient.getRvsId(), 2);

            userLayout = menuView.findViewById(R.id.activityMainMenuUserLayout);
            if (userLayout != null) {
                // The user row is hidden when canAutoAway holds, the same state in which
                // rebuildItems builds the signed-out list.
                userLayout.setVisibility(SessionManager.canAutoAway() ? View.GONE : View.VISIBLE);
            }

            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(imageSize, imageSize);
            layoutParams2.setMargins(5, 0, imageMargin, 0);

            userImage = menuView.findViewById(R.id.activityMainMenuUserImage);
            userImage.setImageDrawable(contact.buildAvatarResult(null, false, true, String.format("@drawable;vmg_empty_scale=%sf", String.valueOf(1.7f))).drawable);
            userImage.setLayoutParams(layoutParams2);

            // With the sizes above at density 2 this is 55 + 5 + 16 = 76 px.
            logoOffset = imageSize + 5 + imageMargin;

            Element group = GroupSeeder.getCurrentGroup();

            // With a current group the header tag names that group's info entry, otherwise the
            // about entry; the tag is set on the header and the brand icon so onClickListener can
            // read it from the clicked view.
            String markEntity = group != null ? String.format("main_menu_element_info_%s", group.getUid()) : null;

            final String headerTag = markEntity == null ? "base_activity_app_about" : markEntity;
            headerLay = menuView.findViewById(R.id.activityMainMenuHeaderLay);

            headerLay.setTag(headerTag);
            headerLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While a popup is open, a header click only closes the newest popup.
                    if (!MainMenuActivity.dismissPopupAt(0)) {
                        onClickListener.onClick(view);
                    }
                }
            });

            // Shared by the user row, the name and the arrow: opens the account menu anchored at
            // the arrow, with the change-user entry hidden, unless the click only closes a popup.
            View.OnClickListener userClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!MainMenuActivity.dismissPopupAt(0) && MainMenuActivity.dropDownImage != null) {
                        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(baseActivity, R.style.MainMenuPopupStyle);
                        // Gravity 5 is Gravity.RIGHT, aligning the popup menu to the anchor's
                        // right edge.
                        PopupMenu popupMenu = new PopupMenu(contextThemeWrapper, MainMenuActivity.dropDownImage, 5);
                        popupMenu.getMenuInflater().inflate(R.menu.main_menu_user_dropdown_menu, popupMenu.getMenu());

                        Menu menu = popupMenu.getMenu();
                        MenuItem findItem = menu.findItem(R.id.main_menu_user_change_user);
                        if (findItem != null) {
                            findItem.setVisible(false);
                        }
                        TextStyleUtils.setMenuTextSize(menu, baseActivity);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (menuItem != null) {
                                    switch (menuItem.getItemId()) {
                                        // Both sign-out entries fall through to the shared
                                        // teardown below the switch; any other entry returns from
                                        // the default branch without it.
                                        case R.id.main_menu_user_exit_all_devices:
                                            AppLogger.logWarning("MMA", "main_menu_user_exit_all_devices");
                                            BaseActivity.performLogout(5, false, null);
                                            break;
                                        case R.id.main_menu_user_exit_this_device:
                                            AppLogger.logWarning("MMA", "main_menu_user_exit_this_device");
                                            BaseActivity.trackAction("main_menu_user_exit_this_device");
                                            SessionManager.onUserAuthFailed(true);
                                            break;
                                        default:
                                            return true;
                                    }
                                    // Both sign-out entries end here: the menu closes and the app starts
                                    // again, whose session start asks for sign-in.
                                    MainMenuActivity.clearMainMenu("main_menu_user_exit");
                                    BaseActivity.finishAndReboot(baseActivity, false, "main_menu_user_exit");
                                }
                                return true;
                            }
                        });
                        popupMenu.show();
                    }
                }
            };

            dropDownImage = menuView.findViewById(R.id.activityMainMenuDropDown);

            userNameView = menuView.findViewById(R.id.activityMainMenuUserName);
            userNameView.setTextColor(Color.parseColor("#FFFFFF"));
            TextStyleUtils.applyFont(userNameView, baseActivity);
            userNameView.setText(contact.getTitle());
            userNameView.setTypeface(userNameView.getTypeface(), Typeface.BOLD);
            userNameView.setIncludeFontPadding(false);
            userNameView.setSingleLine(true);

            TextStyleUtils.setViewTextSize(userNameView, FontSettingsController.getContactsUserNameSize());

            logoLayout = menuView.findViewById(R.id.activityMainMenuLogoLayout);
            logoImage = menuView.findViewById(R.id.activityMainMenuLogoImage);

            // The brand icon shows only for a known brand; for the test brand it also needs a
            // drawable named branded_application_icon_original, checked by a positive resource id,
            // and otherwise the app_brand_logo drawable is used.
            boolean showBrand = GroupSeeder.isKnownBrand();
            brandIconImage = menuView.findViewById(R.id.activityMainMenuBrandIconImage);
            if (brandIconImage != null) {
                if (showBrand) {
                    String brandResource;

                    if (GroupSeeder.isTestBrand()) {
                        showBrand = ResourceIds.getDrawableId(baseActivity, "branded_application_icon_original") > 0;
                        brandResource = "branded_application_icon_original";
                    } else {
                        brandResource = "app_brand_logo";
                    }
                    if (showBrand) {
                        // The cast expects a bitmap drawable, whose bitmap size layoutHeader reads
                        // when fitting the icon.
                        brandDrawable = (BitmapDrawable) DrawableUtils.getDrawable("drawable", brandResource);
                        brandIconImage.setImageDrawable(brandDrawable);
                    }
                }
                brandIconImage.setVisibility(showBrand ? View.VISIBLE : View.GONE);
                brandIconImage.setTag(headerTag);
                brandIconImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!MainMenuActivity.dismissPopupAt(0)) {
                            onClickListener.onClick(view);
                        }
                    }
                });
            }

            logoDrawable = createLogoDrawable(baseActivity);

            userLayout.setOnClickListener(userClickListener);
            userNameView.setOnClickListener(userClickListener);
            dropDownImage.setOnClickListener(userClickListener);

            int headerPadding = TextStyleUtils.dpToPx(25.0f, baseActivity);
            // Menu key of the current fragment; the row whose key equals it gets the tick, and an
            // empty key ticks nothing.
            final String selectedKey = fragmentCodeToKey(currentFragmentCode);

            itemsScroll = menuView.findViewById(R.id.activityMainMenuItemsScrollView);
            itemsScroll.setScrollbarFadingEnabled(false);

            // Swipe thresholds scale with density so they stay at 400 dp per second and 25 dp: at
            // density 2.0 the speed threshold is 800 px/s and the distance 50 px.
            float displayDensity = DrawableUtils.getDensity();
            int velocity = (int) (400.0f * displayDensity);
            int distance = (int) (25.0f * displayDensity);

            itemsScroll.setLongClickable(true);
            // The scroll area closes the menu on left and upward swipes; right and downward swipes
            // are ignored.
            itemsScroll.enableSwipe(displayDensity, velocity, distance, new SwipeScrollView.SwipeActionListener() {
                @Override
                public void onSwipeUp() {
                    closeMenuDialog(true, "swipeup sv");
                }

                @Override
                public void onSwipeLeft() {
                    closeMenu("swipeleft sv");
                }

                @Override
                public void onSwipeRight() {
                }

                @Override
                public void onSwipeDown() {
                }
            });

            itemsLayout = menuView.findViewById(R.id.activityMainMenuItemsLayout);

            // computeHeaderWidth also builds the rows, and since itemsLayout is already set it
            // fills that layout with their views; the header is measured afterwards and the larger
            // width wins, so the header covers both the rows and the user row.
            headerWidth = computeHeaderWidth(baseActivity, selectedKey);
            Point measureHeader = measureHeader(baseActivity, headerPadding);

            ListItemLayout.initDimens(baseActivity);

            // Bottom padding of the user row is half the row padding minus nameVerticalPad, which
            // measureHeader has just set. Example: row padding 24 with a 40 px user row and a 30
            // px name gives 12 - 5 = 7 px.
            int bottomPadding = (ListItemLayout.mRowPadding / 2) - nameVerticalPad;
            if (userLayout != null) {
                userLayout.setPadding(userLayout.getPaddingLeft(), userLayout.getPaddingTop(), userLayout.getPaddingRight(), bottomPadding);
            }

            int measuredWidth = measureHeader.x;
            headerHeight = measureHeader.y;

            if (measuredWidth > headerWidth) {
                headerWidth = measuredWidth;
            }
            layoutHeader(baseActivity);

            WebCompat.setBackgroundCompat(logoImage, logoDrawable);

            // The expandable list stays hidden in the dialog form; rows live as plain views in
            // itemsLayout inside the scroll view.
            itemsList = menuView.findViewById(R.id.activityMainMenuItems);
            itemsList.setVisibility(View.GONE);

            itemsScroll.setVisibility(View.VISIBLE);

            // Keeps the header consuming touch events in its own handler, because the swipe
            // listener returns false for the down event and a view that does not consume the down
            // receives no later events of that gesture.
            headerLay.setLongClickable(true);
            // Same thresholds as the scroll view; no list is passed, so an upward swipe on the
            // header always qualifies.
            View.OnTouchListener swipeGestureListener = new SwipeGestureListener(baseActivity, distance, distance, velocity, new SwipeListener() {
                @Override
                public void onSwipeUp() {
                    closeMenuDialog(true, "swipeup header");
                }

                @Override
                public void onSwipeLeft() {
                    closeMenu("swipeleft header");
                }

                @Override
                public void onSwipeRight() {
                }
            }, null);

            headerLay.setOnTouchListener(swipeGestureListener);

            // Messages 3, 60, 80 and 181 close all popups and rebuild the rows from the stored
            // can-add flag, then refresh the header; message 86 only refreshes the header; any
            // other code is left alone. Only 181 is reported as handled.
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // 181 is posted when the "can add group" check has finished
                    boolean handled = message.what == 181;
                    switch (message.what) {
                        case 3:
                        case 60:
                        case 80:
                        case 181:
                            // Popups are closed before the rows change because their lists hold
                            // children of the old rows; the list is then emptied, since
                            // dismissAllPopups leaves it filled.
                            dismissAllPopups();
                            popupWindows.clear();
                            rebuildItems(baseActivity, selectedKey, true, loadCanAddFlag());
                            break;
                        case 86:
                            break;
                        default:
                            return handled;
                    }
                    refreshHeader(baseActivity);
                    return handled;
                }
            });
            EventBus.addHandler(handler, menuView);

            Element group2 = GroupSeeder.getCurrentGroup();

            // Starts the server check for adding subgroups to the current group: the URL's entity
            // placeholder is replaced by the group's numeric id before the session tokens are
            // filled in. The answer is stored by the task and comes back here as message 181.
            if (group2 != null) {
                new CanAddGroupTask(SessionManager.replaceTemplateTokens(TalvovanUrls.canMakeSubgroupsUrl().replace("__ENTITY_ID__", String.valueOf(group2.getId())))).execute(new Void[0]);
            }

            // Dialog without a title bar (window feature 1 is FEATURE_NO_TITLE), pinned to the
            // top-left corner with the menu slide animation.
            menuDialog = DialogFactory.createStyledDialog(baseActivity, R.style.MenuDialogTheme, menuView);
            menuDialog.setCanceledOnTouchOutside(true);
            menuDialog.requestWindowFeature(1);
            Window window = menuDialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.windowAnimations = R.style.MainMenuAnimation;
            attributes.gravity = Gravity.LEFT | Gravity.TOP;
            attributes.x = 0;
            attributes.y = 0;

            window.setAttributes(attributes);

            // Cancelling by the back key or a touch outside tears the menu down at once, without
            // the hide animation.
            menuDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    clearMainMenu("cancel");
                }
            });
            menuDialog.show();
        }
    }

    /**
     * Inflates one row for a node and sets its caption, icons, badge, tick and arrow from the
     * node's flags and the current counters; ListItemLayout.bindRowFull then applies spacing and
     * dividers from isMore, isSection and isDisabled. Returns null for a null node or activity.
     * The row's click goes to onItemClick with the node's timestamp field, which holds the row id
     * that findItem matches, and BaseActivity.defaultTagListener.
     */
    public static View createItemView(final TreeNode item, final BaseActivity baseActivity) {
        if (item == null || baseActivity == null) {
            return null;
        }
        View rowView = BaseActivity.getInflater(baseActivity).inflate(R.layout.mainmenu_item_layout, null, false);
        MainMenuAdapter.ViewHolder viewHolder = new MainMenuAdapter.ViewHolder();

        TextView captionView = rowView.findViewById(R.id.mainMenuItemCaption);
        ImageView iconView = rowView.findViewById(R.id.mainMenuItemIcon);
        ImageView alarmIconView = rowView.findViewById(R.id.mainMenuItemAlarmIcon);
        ImageView checkImageView = rowView.findViewById(R.id.mainMenuItemCheckImg);
        LinearLayout dummyCaptionLayout = rowView.findViewById(R.id.mainMenuItemDummyCaptionLayout);
        LinearLayout mainLayout = rowView.findViewById(R.id.mainMenuItemMainLayout);
        LinearLayout dividerLayout = rowView.findViewById(R.id.mainMenuItemDividerLayout);
        LinearLayout bottomDividerLayout = rowView.findViewById(R.id.mainMenuItemBottomDividerLayout);
        RelativeLayout newEventsLayout = rowView.findViewById(R.id.mainMenuItemNewEventsLayout);
        TextView newEventsTextView = rowView.findViewById(R.id.mainMenuItemNewEventsText);
        ImageView dropdownImageView = rowView.findViewById(R.id.mainMenuItemDropdownImage);
        viewHolder.dividerLayout = dividerLayout;
        viewHolder.bottomDividerLayout = bottomDividerLayout;
        viewHolder.mainLayout = mainLayout;
        viewHolder.caption = captionView;
        viewHolder.iconImage = iconView;
        viewHolder.checkImage = checkImageView;
        viewHolder.dummyCaptionLayout = dummyCaptionLayout;
        viewHolder.alarmIcon = alarmIconView;
        viewHolder.newEventsLayout = newEventsLayout;
        viewHolder.newEventsText = newEventsTextView;
        viewHolder.dropdownImage = dropdownImageView;


        if (mainLayout != null) {
            mainLayout.setTag(item);
        }
        if (viewHolder.notificationState == null) {
            viewHolder.notificationState = new ViewState();
        }

        // Animation state for the notification icon, keyed by the node's description, which
        // carries the row key: the checks below compare it with the keys of the notifications,
        // marks and update rows.
        viewHolder.notificationState.tag = item.description;
        viewHolder.notificationState.host = baseActivity;
        viewHolder.notificationState.view = viewHolder.iconImage;
        boolean isNotifications = item.description != null && item.description.equals("talvovan_notifications");
        boolean isMyMarks = item.description != null && item.description.equals("my_attention_on");
        boolean isMarks = item.description != null && item.description.equals("attention_on");
        boolean isNewVersion = item.description != null && item.description.equals("MMA.MAIN_MENU_NEW_VERSION_ITEM");

        // Badge setup: the update row gets a MenuRowHolder so the whole row can animate, other
        // rows an ItemHolder for the new-events badge. hasEvents is true for the notifications row
        // with a non-zero count, for the two marks rows with a non-zero count, and for the update
        // row when getUpdateStatus is 0 or more.
        if (viewHolder.newEventsLayout != null && viewHolder.newEventsText != null) {
            boolean versionItem;
            boolean hasEvents;
            if (isNewVersion) {
                if (viewHolder.versionHolder == null) {
                    viewHolder.versionHolder = new MenuRowHolder();
                }

                viewHolder.versionHolder.container = viewHolder.mainLayout;
                viewHolder.versionHolder.icon = viewHolder.iconImage;
                viewHolder.versionHolder.title = viewHolder.caption;
                viewHolder.versionHolder.key = item.description;
            } else {
                if (viewHolder.newEventsState == null) {
                    viewHolder.newEventsState = new ItemHolder();
                }
                viewHolder.newEventsState.layout = viewHolder.newEventsLayout;
                viewHolder.newEventsState.label = viewHolder.newEventsText;
                viewHolder.newEventsState.text = item.description;
                viewHolder.newEventsState.payload = baseActivity;
            }
            if (isNotifications) {
                hasEvents = baseActivity.getNotificationCount() > 0;
                versionItem = false;
            } else if (isMyMarks || isMarks) {
                hasEvents = (isMyMarks ? Element.getCountD() : Element.getCountC()) > 0;
                versionItem = false;
            } else if (isNewVersion) {
                versionItem = true;
                hasEvents = UpdateTask.getUpdateStatus() >= 0;
            } else {
                versionItem = false;
                hasEvents = false;
            }
            // A pending update highlights the caption and animates the row; without one the row is
            // hidden entirely.
            if (versionItem) {
                if (hasEvents) {
                    viewHolder.caption.setTextColor(BaseActivity.selectedTextColor);
                    IconAnimator.registerTarget(333, viewHolder.versionHolder, true, "mainMenuItem", null);
                    BaseActivity.notifyObserver(333, viewHolder.versionHolder, true, animatedTargets);
                } else {
                    IconAnimator.registerTarget(333, viewHolder.versionHolder, false, "mainMenuItem", null);
                    BaseActivity.notifyObserver(333, viewHolder.versionHolder, false, animatedTargets);
                    viewHolder.mainLayout.setVisibility(View.GONE);
                }
            } else if (hasEvents) {
                TextStyleUtils.applyTypeface(viewHolder.newEventsText, baseActivity);
                viewHolder.newEventsText.setIncludeFontPadding(false);

                // In this branch versionItem is false, so the factor is 5: at a user-name size of
                // 18 the badge text size is 5 * 18 / 6 = 15.
                float textSize = (versionItem ? 3.5f : 5.0f) *
                        FontSettingsController.getContactsUserNameSize() / 6.0f;
                TextStyleUtils.setViewTextSize(viewHolder.newEventsText, textSize);

                TextStyleUtils.setDefaultPadding(viewHolder.newEventsText, baseActivity);

                IconAnimator.registerTarget(333, viewHolder.newEventsState, true, "mainMenuItem", null);
                BaseActivity.notifyObserver(333, viewHolder.newEventsState, true, animatedTargets);
            } else {
                IconAnimator.registerTarget(333, viewHolder.newEventsState, false, "mainMenuItem", null);
                BaseActivity.notifyObserver(333, viewHolder.newEventsState, false, animatedTargets);
                viewHolder.newEventsLayout.setVisibility(View.GONE);
            }
        }
        if (viewHolder.checkImage != null) {
            if (item.selected) {
                viewHolder.checkImage.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_empty_scale=2f;vmg_menu_tick"));
            }
            viewHolder.checkImage.setVisibility(item.selected ? View.VISIBLE : View.GONE);
        }

        // The node's title holds its icon spec; an empty one falls back to the scaled empty
        // placeholder and leaves the icon invisible. The notifications row animates its normal
        // icon when notifications are pending and shows a yellow warning icon, without animation,
        // when it has notifications but none pending.
        if (viewHolder.iconImage != null && viewHolder.alarmIcon != null) {
            boolean hasIcon = item.title != null && item.title.length() > 0;
            String iconSpec = hasIcon ? item.title : "@drawable;vmg_empty_scale=2f";
            boolean setDefaultIcon;
            if (isNotifications) {
                if (baseActivity.getNotificationCount() > 0) {
                    if (BaseActivity.getPendingNotificationCount() > 0) {
                        viewHolder.iconImage.setImageDrawable(DrawableUtils.getDrawable(iconSpec));
                        IconAnimator.registerTarget(333, viewHolder.notificationState, true, "mainMenuItemTalvovanNotif", null);
                        BaseActivity.notifyObserver(333, viewHolder.notificationState, true, animatedTargets);
                    } else {
                        IconAnimator.registerTarget(333, viewHolder.notificationState, false, "mainMenuItemTalvovanNotif", null);
                        BaseActivity.notifyObserver(333, viewHolder.notificationState, false, animatedTargets);
                        viewHolder.iconImage.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_menu_warning_yellow_scale=2f"));
                    }
                    setDefaultIcon = false;
                } else {
                    // With no notifications, any animation on the state stored in the icon's tag
                    // is stopped.
                    ViewState tag = (ViewState) viewHolder.iconImage.getTag();
                    if (tag != null) {
                        IconAnimator.registerTarget(333, tag, false, "mainMenuItemTalvovanNotif", null);
                        BaseActivity.notifyObserver(333, tag, false, animatedTargets);
                    }
                    setDefaultIcon = true;
                }
                viewHolder.iconImage.setVisibility(View.VISIBLE);
            } else {
                IconAnimator.registerTarget(333, viewHolder.notificationState, false, "mainMenuItem", null);
                BaseActivity.notifyObserver(333, viewHolder.notificationState, false, animatedTargets);
                setDefaultIcon = true;
            }

            // A marks row with a non-zero count shows the flag icon, with a green overlay placed
            // at the bottom left for the user's own marks, and an alarm badge that becomes visible
            // only when registerTarget with id 111 returns 0 or more.
            boolean dropAlarm;
            if ((isMyMarks || isMarks) && (isMyMarks ? Element.getCountD() : Element.getCountC()) > 0) {
                String markSpec = "@drawable;vmg_empty_scale=2f;vmg_flag_icon_without_clock";
                if (isMyMarks) {
                    markSpec = String.format("$user_image;%s%s", "@drawable;vmg_empty_scale=2f;vmg_flag_icon_without_clock", ";vmg_green_mark_my*scaleXY=1.87f|1.87f*ALIGN=BL|offsetx=25%|offsety=-10%");
                }
                viewHolder.alarmIcon.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_alarm_scale=2f"));

                if (IconAnimator.registerTarget(111, viewHolder.alarmIcon, true, "mainMenuItemMarks", null) >= 0) {
                    BaseActivity.notifyObserver(111, viewHolder.alarmIcon, true, animatedTargets);
                    viewHolder.alarmIcon.setVisibility(View.VISIBLE);
                }

                viewHolder.iconImage.setImageDrawable(DrawableUtils.getDrawable(markSpec));
                dropAlarm = false;
                setDefaultIcon = false;
            } else {
                dropAlarm = true;
            }
            // Every other row stops any alarm animation, resetting pivot and rotation only when
            // registerTarget returns exactly 0, and always hides the alarm badge.
            if (dropAlarm) {
                if (IconAnimator.registerTarget(111, viewHolder.alarmIcon, false, "mainMenuItemDropAlarms", null) == 0) {
                    BaseActivity.notifyObserver(111, viewHolder.alarmIcon, false, animatedTargets);
                    viewHolder.alarmIcon.setPivotX(0.0f);
                    viewHolder.alarmIcon.setPivotY(0.0f);
                    viewHolder.alarmIcon.setRotation(0.0f);
                }
                viewHolder.alarmIcon.setVisibility(View.GONE);
            }

            if (setDefaultIcon) {
                viewHolder.iconImage.setImageDrawable(DrawableUtils.getDrawable(iconSpec));
                viewHolder.iconImage.setVisibility(hasIcon ? View.VISIBLE : View.INVISIBLE);
            }
        }


        // The arrow shows only for an expanded, indented row with a children list, as worked out
        // in isItemVisible.
        boolean showArrow = item.children != null && isItemVisible(item, item.expanded);
        if (viewHolder.caption != null) {
            String caption = item.getName();
            viewHolder.caption.setText(caption);
        }

        if (viewHolder.bottomDividerLayout != null) {
            viewHolder.bottomDividerLayout.setVisibility(View.GONE);
        }
        boolean expanded = item.expanded;
        if (viewHolder.dropdownImage != null) {
            if (showArrow) {
                // A new, mutated copy of the arrow drawable is used, so changes to this copy do
                // not reach other drawables sharing its constant state.
                Drawable newDrawable = DrawableUtils.getDrawable("@drawable;vmg_online_status_down").getConstantState().newDrawable().mutate();
                viewHolder.dropdownImage.setImageDrawable(newDrawable);

                // Measured up front so the pivot can sit at the arrow's centre before layout; the
                // arrow points down when collapsed and is turned 180 degrees when expanded.
                viewHolder.dropdownImage.measure(-2, -2);

                viewHolder.dropdownImage.setPivotX(((float) viewHolder.dropdownImage.getMeasuredWidth()) * 0.5f);
                viewHolder.dropdownImage.setPivotY(((float) viewHolder.dropdownImage.getMeasuredHeight()) * 0.5f);
                viewHolder.dropdownImage.setRotation(expanded ? 180.0f : 0.0f);
            }
            viewHolder.dropdownImage.setVisibility(showArrow ? View.VISIBLE : View.GONE);
        }
        if (viewHolder.dummyCaptionLayout != null) {
            viewHolder.dummyCaptionLayout.setVisibility(View.GONE);
        }
        // Only a selected row passes its dummy caption and tick views, so the tick layout applies
        // to the checked entry alone.
        ListItemLayout.bindRowFull(viewHolder.dividerLayout, viewHolder.mainLayout, viewHolder.iconImage, viewHolder.alarmIcon, viewHolder.caption, item.selected ? viewHolder.dummyCaptionLayout : null, item.selected ? viewHolder.checkImage : null, viewHolder.dropdownImage, baseActivity, item.isMore, item.isSection, item.isDisabled, false, TextStyleUtils.dpToPx(3.0f, baseActivity), false, false, null);

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row's parent is passed because onItemClick uses it both to place a popup and
                // to find the row's index in itemsLayout for in-place expansion; position -1 marks
                // a click from a plain row view.
                onItemClick((LinearLayout) mainLayout.getParent(), mainLayout, item.timestamp, -1, BaseActivity.defaultTagListener, baseActivity);
            }
        });
        mainLayout.setLongClickable(true);

        return rowView;
    }

    /**
     * Handles a click on row id itemId. The node is looked up in the tree, then in the flat list;
     * a click while deeper popups are open only closes one. Otherwise the id's stored key decides:
     * an expandable id opens a popup listing its children, a default-expand id whose node is
     * collapsed is replaced in place by its children, and anything else goes to onTagClick.
     * Returns false only when the id has no key or there is no listener, leaving the list's own
     * group handling to run.
     */
    public static boolean onItemClick(View parentView, View itemView, long itemId, int position, final TagClickListener onTagClick, final BaseActivity baseActivity) {
        String logMessage;
        TreeNode item = findItem(itemId);
        if (item == null) {
            item = findRootItem(itemId);
        }
        if (item == null) {
            logMessage = "clickedMenuItem=null! id = " + itemId;
        } else {
            int level = item.getDepth();
            if (!dismissPopupAt(level)) {
                String tag = null;
                if (keyByItemId != null) {
                    tag = keyByItemId.get(itemId);
                }
                if (tag != null && onTagClick != null) {
                    if (expandableIds != null && expandableIds.contains(itemId)) {
                        ArrayList<TreeNode> childrenOf = childrenOf(itemId);
                        if (childrenOf != null && childrenOf.size() != 0) {
                            int totalHeight = 0;
                            int count = 0;
                            int popupWidth = -1;
                            // The popup is as wide as its widest child and as tall as the sum of
                            // child heights, each measured at that child's own width. Example:
                            // children 200 and 260 px wide and 60 and 90 px tall give width 260,
                            // height 150 + 2 = 152 and an average of 76 per row.
                            for (int i = 0; i < childrenOf.size(); i++) {
                                int itemWidth = measureItemWidth(childrenOf.get(i), baseActivity);
                                if (itemWidth > popupWidth) {
                                    popupWidth = itemWidth;
                                }
                                totalHeight += measureItemHeight(childrenOf.get(i), baseActivity, itemWidth);
                                count++;
                            }
                            int popupHeight = totalHeight + 2;
                            int averageHeight = count > 0 ? popupHeight / count : 0;
                            // Vertical positions below are taken relative to the menu's top on
                            // screen.
                            int menuTop = getViewY(menuView);

                            int[] itemLocation = new int[2];
                            itemView.getLocationOnScreen(itemLocation);
                            int[] listLocation = new int[2];
                            parentView.getLocationOnScreen(listLocation);
                            // The popup starts 15 dp further in for each level: at density 2 a
                            // level-0 click places it at 30 px and a level-1 click at 60 px. Its
                            // width is cut so it ends before 90% of the screen width.
                            int popupX = TextStyleUtils.dpToPx(15.0f, baseActivity) * (level + 1);
                            Point displaySize = baseActivity.getDisplaySize();
                            float maxRight = ((float) displaySize.x) * 0.9f;
                            if (popupX + popupWidth >= maxRight) {
                                popupWidth = (int) (maxRight - popupX);
                            }
                            int margin = TextStyleUtils.dpToPx(5.0f, baseActivity);
                            // The popup top follows the middle of the clicked row, but never lies
                            // above the top of the list that holds the row.
                            int itemY = itemLocation[1] - menuTop;
                            int popupY = listLocation[1] - menuTop;
                            TreeNode clickedItem = findItem(itemId);
                            if (clickedItem != null) {
                                itemY += measureItemHeight(clickedItem, baseActivity, -1) / 2;
                            }
                            int displayHeight = displaySize.y;
                            if (itemY >= popupY) {
                                popupY = itemY;
                            }
                            boolean fixedHeight;
                            if (popupY + popupHeight + menuTop + margin > displayHeight) {
                                // the popup does not fit below the item: show it above or shrink it
                                int spaceBelow = displayHeight - margin - popupY - menuTop;
                                // If the popup fits above that point it moves up by its own
                                // height; if there is more room above than below, compared in
                                // whole average rows, it fills the space from the top; otherwise
                                // it shrinks to the space below. Example: display 1000, menuTop 0,
                                // margin 10, popupY 700, height 400: 700 + 400 + 10 exceeds 1000,
                                // and 400 fits above 700, so the popup moves to 300 with a fixed
                                // height of 400.
                                if (popupHeight <= popupY) {
                                    popupY -= popupHeight;
                                    fixedHeight = true;
                                } else if (averageHeight > 0 ? popupY / averageHeight > spaceBelow / averageHeight + 1 : popupY > spaceBelow) {
                                    popupHeight = popupY;
                                    fixedHeight = true;
                                    popupY = 0;
                                } else {
                                    popupY = displayHeight - spaceBelow - margin - menuTop;
                                    popupHeight = spaceBelow;
                                    fixedHeight = true;
                                }
                            } else {
                                fixedHeight = false;
                            }
                            // Each popup joins popupWindows before it is shown, so dismissPopupAt
                            // counts it for clicks that follow.
                            PopupWindow popupWindow = new PopupWindow(baseActivity);
                            popupWindows.add(popupWindow);
                            ExpandableListView expandableListView = new ExpandableListView(baseActivity);
                            expandableListView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
                            expandableListView.setPadding(1, 1, 1, 1);
                            expandableListView.setScrollbarFadingEnabled(false);
                            expandableListView.setGroupIndicator(null);
                            expandableListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                            expandableListView.setDividerHeight(0);
                            // Clicks inside the popup come back to onItemClick with the popup's
                            // list as parent and the adapter's id for the row, so deeper children
                            // open further popups.
                            expandableListView.setAdapter(new MainMenuAdapter(baseActivity, childrenOf, null, null, null, null));
                            expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                @Override
                                public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                                    return onItemClick(expandableListView, view, id, groupPosition, onTagClick, baseActivity);
                                }
                            });
                            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                                @Override
                                public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                                    return onItemClick(expandableListView, view, id, groupPosition, onTagClick, baseActivity);
                                }
                            });
                            popupWindow.setContentView(expandableListView);
                            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#A3A6B7")));
                            popupWindow.setWidth(popupWidth);
                            if (fixedHeight) {
                                popupWindow.setHeight(popupHeight);
                            } else {
                                popupWindow.setHeight(-2);
                            }

                            // Shown without focus and without closing on outside touches, so taps
                            // on the menu still reach its rows and the popup closes only through
                            // dismissPopupAt or teardown; update() applies the flags set after
                            // showing.
                            popupWindow.showAtLocation(menuView, 0, popupX, popupY);
                            popupWindow.setOutsideTouchable(false);
                            popupWindow.setFocusable(false);
                            popupWindow.setClippingEnabled(false);
                            popupWindow.update();
                            return true;
                        }
                        // An expandable id without children still counts as handled, so no key is
                        // reported.
                        AppLogger.logInfo("MAINCLICK", "noSubItems!");
                        return true;
                    }
                    // A default-expand id expands in place while its node is collapsed; once
                    // expanded, the click reports the key stored for that id in defaultExpandKeys.
                    boolean needExpand;
                    if (defaultExpandKeys != null && defaultExpandKeys.get(itemId) != null) {
                        if (!item.expanded) {
                            needExpand = true;
                        } else {
                            tag = defaultExpandKeys.get(itemId);
                            needExpand = false;
                        }
                    } else {
                        needExpand = false;
                    }
                    if (needExpand) {
                        // replace the item in place by its children
                        AppLogger.logInfo("MAINCLICK", "needDefaultExpand");
                        // The item leaves the root list, the flat list and both key maps, so its
                        // id no longer resolves there. parentView must be the row's direct child of
                        // itemsLayout. The children's rows are inserted at that position in order,
                        // so they appear where the item was.
                        rootItems.remove(item);
                        allItems.remove(item);
                        keyByItemId.remove(Long.valueOf(item.timestamp));
                        defaultExpandKeys.remove(Long.valueOf(item.timestamp));

                        int index = itemsLayout.indexOfChild(parentView);
                        itemsLayout.removeViewAt(index);

                        DrawableUtils.getDensity();

                        for (int i = 0; i < item.children.size(); i++) {
                            View createItemView = createItemView(item.children.get(i), baseActivity);
                            if (createItemView != null) {
                                itemsLayout.addView(createItemView, index);
                            }
                            index++;
                        }
                    } else {
                        AppLogger.logInfo("MAINCLICK", "processTagClickInterface tag>" + tag);
                        onTagClick.onTagClick(tag);
                    }
                    return true;
                }
                AppLogger.logInfo("MAINCLICK", "tag null or no interface!");
                return false;
            }
            logMessage = "dismissPopup!";
        }
        AppLogger.logInfo("MAINCLICK", logMessage);
        return true;
    }

    /**
     * Rebuilds the rows from the stored can-add flag, then returns the widest top row, or minWidth
     * when that is larger.
     */
    public static int computeHeaderWidth(BaseActivity baseActivity, String selectedKey) {
        boolean loadCanAddFlag = loadCanAddFlag();
        rebuildItems(baseActivity, selectedKey, false, loadCanAddFlag);
        int maxWidth = 0;
        for (int i = 0; i < topItems.size(); i++) {
            int measureItemWidth = measureItemWidth(topItems.get(i), baseActivity);
            if (measureItemWidth > maxWidth) {
                maxWidth = measureItemWidth;
            }
        }
        if (minWidth > maxWidth) {
            return minWidth;
        }
        return maxWidth;
    }

    /**
     * Preference key for one element's can-add flag, its position string followed by _can_add;
     * empty for null, which the callers treat as no key and skip.
     */
    public static String canAddKey(Element element) {
        if (element == null) {
            return "";
        }
        return String.format("%s_can_add", element.toPosString());
    }

    /**
     * Width is 38 dp for the avatar, plus the dropdown with its padding and 5 dp, plus the name.
     * Height is the tallest of 20 dp, the dropdown and the name. padding is added once to each
     * when something was measured.
     */
    public static Point measureHeader(BaseActivity baseActivity, int padding) {
        Point point = new Point(0, 0);
        int height = 0;
        if (userImage != null) {
            point.x += TextStyleUtils.dpToPx(38.0f, baseActivity);
            int dpToPx = TextStyleUtils.dpToPx(20.0f, baseActivity);
            if (dpToPx > 0) {
                height = dpToPx;
            }
        }
        if (dropDownImage != null) {
            dropDownImage.measure(-2, -2);
            point.x += (dropDownImage.getMeasuredWidth() + dropDownImage.getPaddingLeft()) + dropDownImage.getPaddingRight();
            point.x += TextStyleUtils.dpToPx(5.0f, baseActivity);
            int measuredHeight = dropDownImage.getMeasuredHeight();
            if (measuredHeight > height) {
                height = measuredHeight;
            }
        }
        int nameHeight = 0;
        if (userNameView != null) {
            userNameView.measure(-2, -2);
            point.x += userNameView.getMeasuredWidth();
            nameHeight = userNameView.getMeasuredHeight();
            if (nameHeight > height) {
                height = nameHeight;
            }
        }
        // Example at density 2: avatar 76 px wide and 40 px high, arrow 24 px with no padding plus
        // a 10 px gap, name 200 x 30 and padding 50 give width 76 + 34 + 200 + 50 = 360, height 40
        // + 50 = 90, and nameVerticalPad (40 - 30) / 2 = 5.
        if (height > 0) {
            nameVerticalPad = (height - nameHeight) / 2;
            height += padding;
        }
        int width = point.x;
        if (width > 0) {
            point.x = width + padding;
        }
        point.y = height;
        return point;
    }

    /**
     * Reads backgroundDimAmount from the theme; the result is -1 when the attribute is absent, and
     * 0.6 is kept only when reading throws, which is logged.
     */
    private float getDimAmount() {
        float dimAmount = 0.6f;
        try {
            TypedValue typedValue = new TypedValue();
            int[] attrs = new int[]{android.R.attr.backgroundDimAmount};
            TypedArray typedArray = obtainStyledAttributes(typedValue.data, attrs);
            dimAmount = typedArray.getFloat(0, -1.0f);
            typedArray.recycle();
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return dimAmount;
    }

    /**
     * Lists element first, then its children, in the order departments-style units, then plain
     * groups as sorted below. Candidates come from the friends cache when useFriends holds and
     * element is the current user, otherwise from the elements parsed out of its subgroups
     * attribute. Returns null only for a null element, and otherwise always holds at least the
     * element.
     */
    public static ArrayList<Element> getGroupChildren(Element element, boolean includeOrgUnits, boolean useFriends) {
        if (element == null) {
            return null;
        }
        ArrayList<Element> children = new ArrayList<>();
        children.add(element);
        LinkedHashSet candidateSet = new LinkedHashSet();
        if (useFriends) {
            if (ActiveUser.isCurrentUser(element) && ActiveUser.friendsCache != null) {
                candidateSet.addAll(ActiveUser.friendsCache.snapshot());
            }
        } else {
            String subgroups = StringUtils.nullToDefault(element.getAttribute("talvovan_subgroups", ""), "");
            ArrayList<Element> subgroupElements = new ArrayList<>();
            if (subgroups.length() > 0) {
                Catalog.parseElementsWithDefault(subgroupElements, subgroups, 4);
            }
            if (subgroupElements.size() > 0) {
                candidateSet.addAll(subgroupElements);
            }
        }
        // The element already leads the list, so it is removed from the candidates; the linked set
        // also drops duplicate candidates while keeping their first order.
        candidateSet.remove(element);
        if (candidateSet.size() > 0) {
            ArrayList<Element> departments = new ArrayList<>();
            ArrayList<Element> branches = new ArrayList<>();
            ArrayList<Element> warehouses = new ArrayList<>();
            ArrayList<Element> groups = new ArrayList<>();
            ArrayList candidates = new ArrayList(candidateSet);
            for (int i = 0; i < candidates.size(); i++) {
                Element candidate = (Element) candidates.get(i);
                // Null, state1, state11 and legacy candidates are dropped. Plain groups are always
                // kept; the three unit types only when includeOrgUnits holds; any other type is
                // dropped.
                if (candidate != null && !candidate.isState1() && !candidate.isState11()
                        && !candidate.getAttribute("is_legacy", "").toLowerCase().equals("true")) {
                    String type = candidate.getAttribute("group_in_org_type", "").toLowerCase();
                    if (type.equals("группа")) {
                        groups.add(candidate);
                    } else if (includeOrgUnits) {
                        if (type.equals("отдел")) {
                            departments.add(candidate);
                        } else if (type.equals("филиал")) {
                            branches.add(candidate);
                        } else if (type.equals("склад")) {
                            warehouses.add(candidate);
                        }
                    }
                }
            }
            // Each bucket is sorted by title, and the buckets are appended in a fixed order: the
            // three unit types, then plain groups.
            Collections.sort(departments, new GroupNameComparator(null));
            Collections.sort(branches, new GroupNameComparator(null));
            Collections.sort(warehouses, new GroupNameComparator(null));
            Collections.sort(groups, new GroupNameComparator(null));
            children.addAll(departments);
            children.addAll(branches);
            children.addAll(warehouses);
            children.addAll(groups);
        }
        return children;
    }

    /**
     * Picks the header logo. Unless the app is branded with a group and one is current, it returns
     * a fixed drawable chosen by brand. Otherwise it uses the group's avatar bitmap from the image
     * cache, or, when none is cached, a display-wide square filled with the primary colour passed
     * with a brand-specific icon to DrawableUtils.withFallback. It also hands the group, or null,
     * to SessionManager.setUserFlags.
     */
    public static BitmapDrawable createLogoDrawable(BaseActivity baseActivity) {
        boolean isBrandedWithGroup = GroupSeeder.isBrandedWithGroup();
        String logoName = "app_about";
        if (GroupSeeder.isDefaultTestBrand() || GroupSeeder.isDevBrand()) {
            logoName = "app_brand_logo";
        }
        Bitmap bitmap = null;
        Element element = isBrandedWithGroup ? GroupSeeder.getCurrentGroup() : null;
        SessionManager.setUserFlags(element);
        if (!isBrandedWithGroup || element == null) {
            return (BitmapDrawable) DrawableUtils.getDrawable("drawable", logoName);
        }
        String logoUrl = element.getAvatarSource();
        if (logoUrl != null) {
            bitmap = ImageCache.getBitmap(null, logoUrl);
        }
        if (bitmap == null) {
            // no group logo: draw the default icon on the primary color
            String iconName = GroupSeeder.isRvsOneOrg() || GroupSeeder.isRgBrand() || GroupSeeder.isDefaultBrand() ? ";vmg_app_main" : GroupSeeder.isOuterOrgBrand() ? ";vmg_organization" : ";vmg_community";
            Drawable drawableFromSpec = DrawableUtils.getDrawable("@drawable;vmg_empty" + iconName);
            int displayWidth = baseActivity.getDisplaySize().x;
            // A square bitmap as wide as the display: at 1080 px that is 1080 x 1080 ARGB_8888,
            // about 4.7 MB.
            Bitmap createBitmap = Bitmap.createBitmap(displayWidth, displayWidth, Bitmap.Config.ARGB_8888);
            new Canvas(createBitmap).drawColor(DrawableUtils.getColor(null, R.color.colorPrimary));
            BitmapDrawable bitmapDrawable = new BitmapDrawable(DrawableUtils.getResources(), createBitmap);
            return (BitmapDrawable) DrawableUtils.withFallback(bitmapDrawable, drawableFromSpec, "header", "temp");
        }
        return new BitmapDrawable(DrawableUtils.getResources(), bitmap);
    }

    /**
     * Factories over the TreeNode constructors; the final long becomes the row id that findItem
     * matches. Callers pass nextItemId and increment it right after.
     */
    public static TreeNode newMenuItem(String caption, String icon, String key, boolean isMore, boolean isSection, boolean isDisabled, long id) {
        return new TreeNode(caption, icon, key, isMore, isSection, isDisabled, id);
    }

    public static TreeNode newMenuItemWithFlag(String caption, String icon, String key, boolean isMore, boolean isSection, boolean isDisabled, boolean selected, long id) {
        return new TreeNode(caption, icon, key, isMore, isSection, isDisabled, null, null, false, false, false, selected, id);
    }

    public static TreeNode newGroupMenuItem(String caption, String icon, String key, boolean isMore, boolean isSection, boolean isDisabled, boolean selected, long id, Element element) {
        return new TreeNode(caption, icon, key, isMore, isSection, isDisabled, null, null, false, false, false, selected, id, element);
    }

    /**
     * Depth-first search by id: each top row, then its whole subtree, before the next top row.
     * Returns null when rootItems is empty or nothing matches.
     */
    public static TreeNode findItem(long itemId) {
        if (rootItems != null && rootItems.size() != 0) {
            for (int i = 0; i < rootItems.size(); i++) {
                TreeNode node = rootItems.get(i);
                if (node != null && node.timestamp == itemId) {
                    return node;
                }
                TreeNode findChildItem = findChildItem(itemId, node);
                if (findChildItem != null) {
                    return findChildItem;
                }
            }
        }
        return null;
    }

    /**
     * Recursive part of findItem: checks each child, then that child's subtree, in order; null for
     * a node without children.
     */
    public static TreeNode findChildItem(long itemId, TreeNode node) {
        if (node == null || node.children == null || node.children.size() == 0) {
            return null;
        }
        for (int i = 0; i < node.children.size(); i++) {
            TreeNode child = node.children.get(i);
            if (child != null && child.timestamp == itemId) {
                return child;
            }
            TreeNode findChildItem = findChildItem(itemId, child);
            if (findChildItem != null) {
                return findChildItem;
            }
        }
        return null;
    }

    /**
     * Linear search of allItems without descending into children, used when findItem finds nothing
     * in the tree.
     */
    public static TreeNode findRootItem(long itemId) {
        if (allItems == null || allItems.size() == 0) {
            return null;
        }
        for (int i = 0; i < allItems.size(); i++) {
            TreeNode node = allItems.get(i);
            if (node != null && node.timestamp == itemId) {
                return node;
            }
        }
        return null;
    }

    /**
     * Builds a row for a community tree node and its subtree. A node none of whose children has an
     * element becomes a leaf row keyed to the element's info entry. Any other node becomes a group
     * row whose children are an info row for the element itself followed by rows for its child
     * nodes, sorted by title and built recursively. Returns null for a node without an element.
     */
    public static TreeNode buildItem(UserNode userNode) {
        if (userNode == null || userNode.getUser() == null) {
            return null;
        }
        int childCount = userNode.childCount();
        Element element = userNode.getUser();
        // The id is taken before any children are built, so a parent's id is lower than its
        // descendants'; its key is recorded at the end.
        long id = nextItemId;
        boolean expandable = false;
        boolean isLeaf = childCount == 0;
        if (!isLeaf) {
            // a node is a leaf when none of its children has an element
            boolean hasElementChild = false;
            Iterator<UserNode> it = userNode.getChildren().iterator();
            while (it.hasNext()) {
                UserNode child = it.next();
                if (child != null && child.getUser() != null) {
                    hasElementChild = true;
                    break;
                }
            }
            isLeaf = !hasElementChild;
        }
        String format;
        TreeNode newMenuItem;
        if (isLeaf) {
            format = String.format("main_menu_element_info_%s", element.getUid());
            String icon = !isInnerArea(element) ? "" : "vmg_inner_entity";
            newMenuItem = newGroupMenuItem(element.getTitle(), menuIconSpec(icon), format, false, true, true, false, nextItemId, element);
            nextItemId++;
        } else {
            format = String.format("main_menu_group_for_element_%s", element.getUid());
            String icon = isInnerArea(element) ? "vmg_inner_entity" : "";
            newMenuItem = newGroupMenuItem(element.getTitle(), menuIconSpec(icon), format, false, true, true, false, nextItemId, element);
            nextItemId++;
            ArrayList<TreeNode> children = new ArrayList<>();
            String infoKey = String.format("main_menu_element_info_%s", element.getUid());
            TreeNode infoItem = newGroupMenuItem(element.getTitle(), menuIconSpec(icon), infoKey, false, true, true, false, nextItemId, element);
            keyByItemId.put(nextItemId, infoKey);
            nextItemId++;
            children.add(infoItem);
            ArrayList<UserNode> sortedNodes = sortedNodes(userNode.getChildren());
            int size = sortedNodes.size();
            for (int i = 0; i < size; i++) {
                TreeNode childItem = buildItem(sortedNodes.get(i));
                if (childItem != null) {
                    children.add(childItem);
                }
            }
            // Within one group every row after the first starts a section, and every row but the
            // last gets isDisabled, as linkSiblings does. Example: the info row plus two children
            // get isSection false, true, true and isDisabled true, true, false.
            int count = children.size();
            for (int i = 0; i < count; i++) {
                TreeNode node = children.get(i);
                node.isSection = i > 0;
                node.isDisabled = i < count - 1;
            }
            // The children always include the info row here, so every group row ends up
            // expandable.
            expandable = children.size() > 0;
            if (expandable) {
                newMenuItem.setChildren(children);
                newMenuItem.indented = true;
                newMenuItem.expanded = true;
            }
        }
        // Expandable ids open a popup of these children when clicked in onItemClick.
        keyByItemId.put(id, format);
        if (expandable) {
            expandableIds.add(id);
        }
        return newMenuItem;
    }

    /**
     * Estimates a row's height without inflating it: the caption laid out in bold (style 1) at the
     * user-name size within width, or within the row's measured width when width is 0 or less, at
     * least the icon size, plus padding. A section row's top padding is the row padding minus half
     * of it, a disabled row's bottom padding is half, and an isMore row adds the divider height.
     * Example: text 40, icon 48, row padding 25, section and disabled: 48 + 13 + 12 = 73.
     */
    public static int measureItemHeight(TreeNode node, BaseActivity baseActivity, int width) {
        int textHeight = 0;
        if (node == null) {
            return 0;
        }
        ListItemLayout.initDimens(baseActivity);
        int iconSize = ListItemLayout.mIconSize;
        String caption = node.getName();
        if (caption != null && caption.length() > 0) {
            TextPaint textPaint = new TextPaint();
            textPaint.setTypeface(Typeface.create(TextStyleUtils.getTypeface(baseActivity), 1));
            textPaint.setTextSize(TextStyleUtils.toPx(FontSettingsController.getContactsUserNameSize(), baseActivity));
            int layoutWidth = width <= 0 ? measureItemWidth(node, baseActivity) : width;
            textHeight = new StaticLayout(caption, textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true).getHeight();
        }
        int contentHeight = Math.max(textHeight, iconSize);
        int rowPadding = ListItemLayout.mRowPadding;
        int halfPadding = rowPadding / 2;
        int topPadding = node.isSection ? rowPadding - halfPadding : rowPadding;
        int bottomPadding = node.isDisabled ? halfPadding : rowPadding;
        return contentHeight + (node.isMore ? topPadding + ListItemLayout.mDividerHeight : topPadding) + bottomPadding;
    }

    /**
     * Width in pixels: 35 dp plus, for a non-empty caption, its bold width at the medium text size
     * and 25 dp more; half an icon width is added for an expanded row with children, and another
     * half for a pinned or selected row. Example at density 2 with a 200 px caption and 48 px
     * icons: 70 + 200 + 50 = 320, or 344 when selected.
     */
    public static int measureItemWidth(TreeNode node, BaseActivity baseActivity) {
        if (node == null) {
            return 0;
        }
        int width = TextStyleUtils.dpToPx(35.0f, baseActivity);
        String caption = node.getName();
        if (caption != null && caption.length() > 0) {
            TextPaint textPaint = new TextPaint();
            textPaint.setTypeface(Typeface.create(TextStyleUtils.getTypeface(baseActivity), 1));
            textPaint.setTextSize(TextStyleUtils.toPx(TextStyleUtils.getMediumTextSize(), baseActivity));
            width = (width + ((int) textPaint.measureText(caption, 0, caption.length()))) + TextStyleUtils.dpToPx(25.0f, baseActivity);
        }
        if (node.children != null && node.expanded) {
            width += DrawableUtils.getIconSize().width / 2;
        }
        return node.pinned || node.selected ? width + (DrawableUtils.getIconSize().width / 2) : width;
    }

    public static String menuIconSpec(String iconName) {
        return String.format("@drawable;vmg_empty_scale=2f;%s", iconName);
    }

    /**
     * Copies the set into a list sorted by title; a null or empty set gives an empty list, never
     * null.
     */
    public static ArrayList<UserNode> sortedNodes(HashSet<UserNode> nodes) {
        ArrayList<UserNode> sorted = new ArrayList<>();
        if (nodes == null || nodes.size() == 0) {
            return sorted;
        }
        sorted.addAll(nodes);
        Collections.sort(sorted, new NodeNameComparator());
        return sorted;
    }

    /**
     * Maps a fragment code to the menu key of its row so that row gets the tick; an unknown code
     * gives an empty key, which matches no row, and null stays null.
     */
    public static String fragmentCodeToKey(String fragmentCode) {
        if (fragmentCode == null) {
            return null;
        }
        switch (fragmentCode) {
            case "startpage_fragment_code":
                return "main_menu_brandhome";
            case "forums_fragment_code":
                return "main_menu_forums";
            case "contacts_fragment_code":
                return "main_menu_contacts";
            case "services_fragment_code":
                return "main_menu_services";
            case "messages_history_fragment_code":
                return "main_menu_messages";
            case "all_marks_fragment_code":
                return "main_menu_all_marks";
            default:
                return "";
        }
    }

    /**
     * Screen y of the view's top edge; 0 for null.
     */
    public static int getViewY(View view) {
        if (view == null) {
            return 0;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    /**
     * Children of the row found by findItem, returned as the node's own list; null when the id is
     * unknown.
     */
    public static ArrayList<TreeNode> childrenOf(long itemId) {
        TreeNode findItem = findItem(itemId);
        if (findItem == null) {
            return null;
        }
        return findItem.children;
    }

    /**
     * The stored can-add answer for the current group; false when no user id is set, when no group
     * key can be made, or when nothing is stored. The value is written by saveCanAddFlag when
     * CanAddGroupTask finishes, so a menu's first build uses whatever was stored before.
     */
    public static boolean loadCanAddFlag() {
        if (NClient.getRvsId() <= 0) {
            return false;
        }
        String canAddKey = canAddKey(GroupSeeder.getCurrentGroup());
        if (StringUtils.isBlank(canAddKey)) {
            return false;
        }
        return PrefsCache.getBoolean("MAIN_MENU_PARAMS_INI_SECTION", canAddKey, false, true);
    }

    /**
     * Turns a menu key into the fragment code the host opens: known section keys map to contacts
     * fragment codes, main_menu_tasks is returned unchanged, and any other key is prefixed with
     * base_activity_. Null stays null. onTagClicked uses the same table, except that
     * main_menu_tasks gives an empty code there.
     */
    public static String mapTagToFragment(String tag, BaseActivity baseActivity) {
        if (tag != null) {
            switch (tag) {
                case "main_menu_all_marks":
                    tag = "contacts_main_menuall_marks_fragment_code";
                    break;
                case "main_menu_services":
                    tag = "contacts_main_menuservices_fragment_code";
                    break;
                case "main_menu_tasks":
                    break;
                case "main_menu_contacts":
                    tag = "contacts_main_menucontacts_fragment_code";
                    break;
                case "main_menu_messages":
                    tag = "contacts_main_menumessages_history_fragment_code";
                    break;
                case "main_menu_forums":
                    tag = "contacts_main_menuforums_fragment_code";
                    break;
                case "main_menu_brandhome":
                    tag = "contacts_main_menustartpage_fragment_code";
                    break;
                default:
                    tag = "base_activity_" + tag;
                    break;
            }
        }
        return tag;
    }

    /**
     * Sizes the header, logo and brand icon. The header is 90% of the display wide, capped by
     * headerWidth; the logo must fit 10 px less than that wide and 5 px less than a quarter of the
     * display high, keeping its aspect ratio, and shifts right of the avatar when scaling leaves
     * room. Logs and returns when a logo view, the logo drawable or the activity is missing.
     */
    public static void layoutHeader(BaseActivity baseActivity2) {
        if (logoLayout == null || logoImage == null || brandIconImage == null || logoDrawable == null || baseActivity2 == null) {
            AppLogger.logError("MMAIIH", "!!! hl|hd|a is null");
            return;
        }
        String logTag = "MMAIIH";
        Point displaySize = baseActivity2.getDisplaySize();
        float displayX = (float) displaySize.x;
        float displayY = (float) displaySize.y;
        AppLogger.logInfo(logTag, String.format("display x=%s y=%s", String.valueOf(displayX), String.valueOf(displayY)));
        float width = (float) logoDrawable.getBitmap().getWidth();
        float height = (float) logoDrawable.getBitmap().getHeight();
        AppLogger.logInfo(logTag, String.format("pic x=%s y=%s", String.valueOf(width), String.valueOf(height)));
        float maxWidth = (float) ((int) (displayX * 0.9f));
        if (headerWidth > 0) {
            maxWidth = Math.min(maxWidth, (float) headerWidth);
        }
        float maxHeight = (float) ((int) (displayY * 0.25f));
        float imageWidth = maxWidth - 10;
        float limitHeight = maxHeight - 5;
        int leftOffset;
        if (width > 0.0f && height > 0.0f) {
            // fit the logo into the header, leaving room for the user row when scaled down
            boolean scaledDown;
            // Example: display 1080 x 1920 and headerWidth 600 give maxWidth 600, imageWidth 590
            // and limitHeight 475. A 1000 x 1000 logo becomes 475 x 475 and is flagged as scaled;
            // it fits the width, so it moves right by logoOffset - 5 (71 for an offset of 76), and
            // as 475 + 71 is below 590 the image width becomes 475.
            if (height > limitHeight) {
                width = width * limitHeight / height;
                height = limitHeight;
                scaledDown = true;
            } else {
                scaledDown = false;
            }
            // A logo still wider than the space takes the full width, its height scaled by
            // imageWidth / width, and sits flush left.
            if (width > imageWidth) {
                height = height * imageWidth / width;
                leftOffset = 0;
            } else if (scaledDown) {
                leftOffset = logoOffset - 5;
                float offset = leftOffset;
                if (width + offset >= imageWidth) {
                    imageWidth -= offset;
                    height = height * imageWidth / width;
                } else {
                    imageWidth = width;
                }
            } else {
                // An unscaled logo is stretched to the full width when its height then stays
                // within the limit; otherwise it is held at the limit height and, as in the scaled
                // case, moved right of the avatar, narrowing further if the shift would overrun
                // the width.
                float fitHeight = imageWidth * height / width;
                if (!(fitHeight <= limitHeight)) {
                    float fitWidth = width * limitHeight / height;
                    leftOffset = logoOffset - 5;
                    float offset = leftOffset;
                    if (fitWidth + offset >= imageWidth) {
                        imageWidth -= offset;
                        limitHeight = limitHeight * imageWidth / fitWidth;
                    } else {
                        imageWidth = fitWidth;
                    }
                    height = limitHeight;
                } else {
                    height = fitHeight;
                    leftOffset = 0;
                }
            }
        } else {
            // A logo without size collapses the image to 0 x 0.
            height = 0.0f;
            imageWidth = 0.0f;
            leftOffset = 0;
        }
        AppLogger.logInfo(logTag, String.format("max x=%s y=%s", String.valueOf(maxWidth), String.valueOf(maxHeight)));
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) headerLay.getLayoutParams();
        layoutParams.width = (int) maxWidth;
        AppLogger.logInfo(logTag, String.format("final w=%s h=%s", String.valueOf(layoutParams.width), String.valueOf(layoutParams.height)));
        // For a brand other than test or dev with a visible brand icon, the icon fits within two
        // thirds of the logo width and four fifths of the logo height minus the user row, or 30%
        // of the logo height when that is not positive, and is right-aligned to the logo through
        // its left margin. Example: logo 475 x 475 at offset 71, headerHeight 90, icon 300 x 100:
        // limits 316 and 290 leave it at 300 x 100 with margin 71 + 475 - 300 = 246.
        if (!GroupSeeder.isTestBrand() && !GroupSeeder.isDevBrand() && brandDrawable != null) {
            if (brandIconImage != null && brandIconImage.getVisibility() == View.VISIBLE) {
                float width2 = (float) brandDrawable.getBitmap().getWidth();
                float height2 = (float) brandDrawable.getBitmap().getHeight();
                SessionManager.logEvent("BRAND", String.format("orig w=%f h=%f", Float.valueOf(width2), Float.valueOf(height2)));
                float maxBrandWidth = 2.0f * imageWidth / 3.0f;
                float maxBrandHeight = 4.0f * height / 5.0f - headerHeight;
                if (maxBrandHeight <= 0.0f) {
                    maxBrandHeight = height * 0.3f;
                }
                if (width2 > maxBrandWidth) {
                    height2 = height2 * maxBrandWidth / width2;
                    width2 = maxBrandWidth;
                }
                if (height2 > maxBrandHeight) {
                    width2 = width2 * maxBrandHeight / height2;
                } else {
                    maxBrandHeight = height2;
                }
                SessionManager.logEvent("BRAND", String.format("final w=%f h=%f", Float.valueOf(width2), Float.valueOf(maxBrandHeight)));
                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) brandIconImage.getLayoutParams();
                layoutParams2.width = (int) width2;
                layoutParams2.height = (int) maxBrandHeight;
                layoutParams2.setMargins((int) (leftOffset + imageWidth - width2), 0, 0, 0);
                brandIconImage.setLayoutParams(layoutParams2);
            }
        }
        headerLay.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) logoImage.getLayoutParams();
        layoutParams3.width = (int) imageWidth;
        layoutParams3.height = (int) height;
        AppLogger.logInfo(logTag, String.format("img w=%s h=%s loffset=%d", String.valueOf(layoutParams3.width), String.valueOf(layoutParams3.height), Integer.valueOf(leftOffset)));
        layoutParams3.setMargins(leftOffset, 0, 0, 0);
        logoImage.setLayoutParams(layoutParams3);
        logoImage.requestLayout();
    }

    /**
     * Marks every non-null row after the first as a section start and every non-null row but the
     * last with isDisabled; null entries are skipped without breaking the chain. Rows added after
     * the call, such as placeholder and add rows, keep their creation flags.
     */
    public static void linkSiblings(ArrayList<TreeNode> arrayList) {
        if (arrayList != null && arrayList.size() != 0) {
            int size = arrayList.size();
            TreeNode previous = null;
            for (int i = 0; i < size; i++) {
                TreeNode node = arrayList.get(i);
                if (node != null) {
                    node.isSection = previous != null;
                    if (previous != null) {
                        previous.isDisabled = true;
                    }
                    previous = node;
                }
            }
            if (previous != null) {
                previous.isDisabled = false;
            }
        }
    }

    /**
     * True only when the is_inner_area attribute reads true in any case; false for null.
     */
    public static boolean isInnerArea(Element element) {
        if (element == null) {
            return false;
        }
        return element.getAttribute("is_inner_area", "").toLowerCase().equals("true");
    }

    /**
     * True when the list has no adapter, no items or no child views yet, or when the last item is
     * on screen with its bottom inside the list's height; false for a null list. Example: 10 items
     * with positions 4 to 9 visible pass the first test, and child 10 - 1 - 4 = 5 is the last
     * item's view.
     */
    public static boolean isListAtBottom(ExpandableListView expandableListView) {
        if (expandableListView == null) {
            return false;
        }
        ListAdapter adapter = expandableListView.getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return true;
        }
        if (expandableListView.getChildCount() == 0) {
            return true;
        }
        boolean atBottom = false;
        int count = adapter.getCount();
        int firstVisiblePosition = expandableListView.getFirstVisiblePosition();
        if (((expandableListView.getLastVisiblePosition() - firstVisiblePosition) + 1) + firstVisiblePosition >= count) {
            View childAt = expandableListView.getChildAt((count - 1) - firstVisiblePosition);
            if (childAt != null && childAt.getBottom() <= expandableListView.getHeight()) {
                atBottom = true;
            }
        }
        return atBottom;
    }

    /**
     * Recomputes headerWidth and headerHeight from the current rows and user row without
     * rebuilding, with the same 25 dp padding as showMenuDialog, and resets the user row's bottom
     * padding the same way.
     */
    public static void recalcWidths(BaseActivity baseActivity) {
        int width = 0;
        for (int i = 0; i < topItems.size(); i++) {
            int measureItemWidth = measureItemWidth(topItems.get(i), baseActivity);
            if (measureItemWidth > width) {
                width = measureItemWidth;
            }
        }
        if (minWidth > width) {
            width = minWidth;
        }
        headerWidth = width;
        Point measureHeader = measureHeader(baseActivity, TextStyleUtils.dpToPx(25.0f, baseActivity));

        ListItemLayout.initDimens(baseActivity);
        int bottomPadding = (ListItemLayout.mRowPadding / 2) - nameVerticalPad;
        if (userLayout != null) {
            userLayout.setPadding(userLayout.getPaddingLeft(), userLayout.getPaddingTop(), userLayout.getPaddingRight(), bottomPadding);
        }
        width = measureHeader.x;
        headerHeight = measureHeader.y;
        if (width > headerWidth) {
            headerWidth = width;
        }
    }

    /**
     * Rebuilds the whole menu model from the session: clears rows and id maps, restarts ids at 0,
     * adds the rows for the signed-out or signed-in state, copies them into allItems and topItems
     * and, when itemsLayout exists, replaces its views with one view per top row. selectedKey
     * ticks the row whose key equals it, and canAdd adds an add row to the current group's list.
     */
    public static void rebuildItems(BaseActivity baseActivity, String selectedKey, boolean z, boolean canAdd) {
        rootItems.clear();
        allItems.clear();
        keyByItemId.clear();
        expandableIds.clear();
        defaultExpandKeys.clear();
        nextItemId = 0;
        minWidth = -1;
        if (SessionManager.canAutoAway()) {
            // not signed in: sign in, registration and public sections
            boolean hasUpdate = UpdateTask.getUpdateStatus() > 0 || UpdateChecker.isUpdateAvailable();
            if (hasUpdate) {
                TreeNode newVersionItem = newMenuItemWithFlag("Новая версия приложения", menuIconSpec("vmg_upgrade_yellow"), "MMA.MAIN_MENU_NEW_VERSION_ITEM", true, false, false, false, nextItemId);
                keyByItemId.put(nextItemId, "MMA.MAIN_MENU_NEW_VERSION_ITEM");
                nextItemId++;
                rootItems.add(newVersionItem);
            }
            rootItems.add(newMenuItem("Войти", menuIconSpec(""), "show_auth_dialog", hasUpdate, false, true, nextItemId));
            keyByItemId.put(nextItemId, "show_auth_dialog");
            nextItemId++;
            rootItems.add(newMenuItem("Регистрация", menuIconSpec(""), "go_to_register", false, true, false, nextItemId));
            keyByItemId.put(nextItemId, "go_to_register");
            nextItemId++;

            // The public sections are listed only when at least two of start page, channels and
            // services exist. Their isMore and isSection flags chain them: forums opens a new
            // block when there is no start page and continues the block otherwise.
            int count = ContactsMainMenuActivity.isStartPageAvailable() ? 1 : 0;
            if (UnauthorizedContent.hasChannels()) {
                count++;
            }
            if (UnauthorizedContent.hasServices()) {
                count++;
            }
            if (count > 1) {
                boolean hasStartPage;
                if (ContactsMainMenuActivity.isStartPageAvailable()) {
                    TreeNode startPageItem = newMenuItemWithFlag(ContactsMainMenuActivity.startPageTitle(), menuIconSpec("vmg_main_menu_item_brandhome_inverted"), "main_menu_brandhome", true, false, true, "main_menu_brandhome".equals(selectedKey), nextItemId);
                    keyByItemId.put(nextItemId, "main_menu_brandhome");
                    rootItems.add(startPageItem);
                    nextItemId++;
                    hasStartPage = true;
                } else {
                    hasStartPage = false;
                }
                if (UnauthorizedContent.hasChannels()) {
                    TreeNode forumsItem = newMenuItemWithFlag(StringUtils.getString(baseActivity, R.string.action_forums_name), menuIconSpec("vmg_main_menu_item_forums_inverted"), "main_menu_forums", !hasStartPage, hasStartPage, true, "main_menu_forums".equals(selectedKey), nextItemId);
                    keyByItemId.put(nextItemId, "main_menu_forums");
                    rootItems.add(forumsItem);
                    nextItemId++;
                }
                if (UnauthorizedContent.hasServices()) {
                    TreeNode servicesItem = newMenuItemWithFlag(StringUtils.getString(baseActivity, R.string.action_services_name), menuIconSpec("vmg_main_menu_item_apps_inverted"), "main_menu_services", false, true, true, "main_menu_services".equals(selectedKey), nextItemId);
                    keyByItemId.put(nextItemId, "main_menu_services");
                    rootItems.add(servicesItem);
                    nextItemId++;
                }
            }
        } else {
            boolean hasUpdate;
            if (UpdateTask.getUpdateStatus() > 0 || UpdateChecker.isUpdateAvailable()) {
                TreeNode newVersionItem = newMenuItemWithFlag("Новая версия приложения", menuIconSpec("vmg_upgrade_yellow"), "MMA.MAIN_MENU_NEW_VERSION_ITEM", true, false, false, false, nextItemId);
                keyByItemId.put(nextItemId, "MMA.MAIN_MENU_NEW_VERSION_ITEM");
                nextItemId++;
                rootItems.add(newVersionItem);
                hasUpdate = true;
            } else {
                hasUpdate = false;
            }

            Contact contact = NClient.getGroup();
            Element group = GroupSeeder.getCurrentGroup();
            String elementKeyPrefix = "main_menu_element_info_";

            // Without a current group the menu shows two expandable lists: organizations (main one
            // first, the rest by title) and communities (main one first, the rest as title-sorted
            // trees). Each list gets a placeholder row when empty and ends with an add row.
            if (group == null) {
                TreeNode orgsItem = newMenuItemWithFlag("Мои организации", menuIconSpec("vmg_organization"), "main_menu_orgs", true, false, true, false, nextItemId);
                keyByItemId.put(nextItemId, "main_menu_orgs");
                expandableIds.add(nextItemId);
                nextItemId++;
                ArrayList<TreeNode> orgItems = new ArrayList<>();
                int orgCount;
                if (contact != null) {
                    Element mainOrg = contact.getCurrentSection();
                    if (mainOrg != null) {
                        orgItems.add(newGroupMenuItem(mainOrg.getTitle(), menuIconSpec(isInnerArea(mainOrg) ? "vmg_inner_entity" : ""), elementKeyPrefix + mainOrg.getUid(), false, true, true, false, nextItemId, mainOrg));
                        keyByItemId.put(nextItemId, elementKeyPrefix + mainOrg.getUid());
                        nextItemId++;
                        orgCount = 1;
                    } else {
                        orgCount = 0;
                    }
                    // This is the set stored in Contact.innerOrgsByUser, so removing the
                    // main organization changes it there as well.
                    Map<Element, HashSet<Element>> organizations = Contact.innerOrgsByUser;
                    if (organizations != null) {
                        HashSet<Element> userOrgs = organizations.get(contact);
                        if (userOrgs != null && userOrgs.size() > 0) {
                            if (mainOrg != null) {
                                userOrgs.remove(mainOrg);
                            }
                            ArrayList<Element> sortedOrgs = new ArrayList<>();
                            sortedOrgs.addAll(userOrgs);
                            Collections.sort(sortedOrgs, new GroupNameComparator(null));
                            for (int i = 0; i < sortedOrgs.size(); i++) {
                                Element otherOrg = sortedOrgs.get(i);
                                if (otherOrg != null) {
                                    orgItems.add(newGroupMenuItem(otherOrg.getTitle(), menuIconSpec(isInnerArea(otherOrg) ? "vmg_inner_entity" : ""), elementKeyPrefix + otherOrg.getUid(), false, true, true, false, nextItemId, otherOrg));
                                    keyByItemId.put(nextItemId, elementKeyPrefix + otherOrg.getUid());
                                    nextItemId++;
                                    orgCount++;
                                }
                            }
                        }
                    }
                } else {
                    orgCount = 0;
                }
                // linkSiblings runs before the placeholder and add rows are appended, so those
                // rows keep their own creation flags.
                linkSiblings(orgItems);
                if (orgCount == 0) {
                    orgItems.add(newMenuItemWithFlag("Нет организаций", menuIconSpec(""), "main_menu_element_info_noel", false, false, false, false, nextItemId));
                    keyByItemId.put(nextItemId, "main_menu_element_info_noel");
                    nextItemId++;
                }
                orgItems.add(newMenuItemWithFlag("Добавить организацию", menuIconSpec("vmg_plus_white"), "main_menu_orgs_add_org", true, false, false, false, nextItemId));
                keyByItemId.put(nextItemId, "main_menu_orgs_add_org");
                nextItemId++;
                orgsItem.setChildren(orgItems);
                orgsItem.indented = true;
                orgsItem.expanded = true;
                rootItems.add(orgsItem);
                allItems.addAll(orgItems);

                TreeNode communitiesItem = newMenuItemWithFlag("Сообщества", menuIconSpec("vmg_community"), "main_menu_communities", false, true, false, false, nextItemId);
                keyByItemId.put(nextItemId, "main_menu_communities");
                expandableIds.add(nextItemId);
                nextItemId++;
                ArrayList<TreeNode> communityItems = new ArrayList<>();
                int communityCount;
                if (contact != null) {
                    Element mainCommunity = contact.getMainSection();
                    if (mainCommunity != null && isAllowedGroup(mainCommunity)) {
                        communityItems.add(newGroupMenuItem(mainCommunity.getTitle(), menuIconSpec(isInnerArea(mainCommunity) ? "vmg_inner_entity" : ""), elementKeyPrefix + mainCommunity.getUid(), false, true, true, false, nextItemId, mainCommunity));
                        keyByItemId.put(nextItemId, elementKeyPrefix + mainCommunity.getUid());
                        nextItemId++;
                        communityCount = 1;
                    } else {
                        communityCount = 0;
                    }
                    // Communities are copied before filtering, so the stored set stays as it is;
                    // the copy loses the main community and every group that isAllowedGroup
                    // rejects.
                    HashSet<Element> communities = (HashSet<Element>) Contact.communitiesByUser.get(contact);
                    HashSet<Element> filtered = new HashSet<>();
                    if (communities != null) {
                        filtered.addAll(communities);
                    }
                    if (filtered.size() > 0) {
                        if (mainCommunity != null) {
                            filtered.remove(mainCommunity);
                        }
                        Iterator<Element> iterator = filtered.iterator();
                        while (iterator.hasNext()) {
                            if (!isAllowedGroup(iterator.next())) {
                                iterator.remove();
                            }
                        }
                        // The remaining communities are turned into UserNode roots, sorted by
                        // title, and each root becomes a row, possibly with nested children,
                        // through buildItem.
                        ArrayList<UserNode> nodes = sortedNodes(UserNode.buildTrees(filtered));
                        int size = nodes.size();
                        for (int i = 0; i < size; i++) {
                            TreeNode communityItem = buildItem(nodes.get(i));
                            if (communityItem != null) {
                                communityItems.add(communityItem);
                                communityCount++;
                            }
                        }
                    }
                } else {
                    communityCount = 0;
                }
                linkSiblings(communityItems);
                if (communityCount == 0) {
                    communityItems.add(newMenuItemWithFlag("Нет сообществ", menuIconSpec(""), "main_menu_element_info_noel", false, false, false, false, nextItemId));
                    keyByItemId.put(nextItemId, "main_menu_element_info_noel");
                    nextItemId++;
                }
                communityItems.add(newMenuItemWithFlag("Добавить сообщество", menuIconSpec("vmg_plus_white"), "main_menu_communities_add_community", true, false, false, false, nextItemId));
                keyByItemId.put(nextItemId, "main_menu_communities_add_community");
                nextItemId++;
                communitiesItem.setChildren(communityItems);
                communitiesItem.indented = true;
                communitiesItem.expanded = true;
                rootItems.add(communitiesItem);
                allItems.addAll(communityItems);
            } else {
                // With a current group: company mode, for organization brands or a company group,
                // also lists unit subgroups and uses the organization icon. When isRvsBrand holds,
                // children come from the friends cache and the organization and community lists
                // below are skipped.
                boolean isCompanyBrand = GroupSeeder.isRvsOneOrg() || GroupSeeder.isOuterOrgBrand() || group.isCompany();
                boolean isRvsBrand = GroupSeeder.isRvsBrand();
                ArrayList<Element> groupChildren = getGroupChildren(group, isCompanyBrand, isRvsBrand);
                String groupIcon = isCompanyBrand ? "vmg_organization" : "vmg_community";

                TreeNode groupItem;
                // getGroupChildren always includes the group itself, so a size of 1 means no
                // children: without add permission the group becomes a plain row for its info
                // entry; otherwise it becomes an expandable row listing itself, its children and,
                // with canAdd, an add row.
                if (!canAdd && groupChildren.size() == 1) {
                    String key = String.format("main_menu_element_info_%s", group.getUid());
                    // The first block's flags depend on whether an update row sits above it.
                    groupItem = newMenuItemWithFlag(group.getTitle(), menuIconSpec(groupIcon), key, hasUpdate, !hasUpdate, false, false, nextItemId);
                    keyByItemId.put(nextItemId, key);
                    nextItemId++;
                } else {
                    groupItem = newMenuItemWithFlag(group.getTitle(), menuIconSpec(groupIcon), "main_menu_app_item", hasUpdate, !hasUpdate, false, false, nextItemId);
                    keyByItemId.put(nextItemId, "main_menu_main_app_element");
                    expandableIds.add(nextItemId);
                    nextItemId++;

                    ArrayList<TreeNode> childItems = new ArrayList<>();
                    for (int i = 0; i < groupChildren.size(); i++) {
                        Element child = groupChildren.get(i);
                        if (child != null) {
                            String childIcon = isInnerArea(child) ? "vmg_inner_entity" : "";
                            String childKey = elementKeyPrefix + child.getUid();
                            TreeNode childItem = newMenuItemWithFlag(child.getTitle(), menuIconSpec(childIcon), childKey, false, false, false, false, nextItemId);
                            keyByItemId.put(nextItemId, childKey);
                            childItems.add(childItem);
                            nextItemId++;
                        }
                    }
                    linkSiblings(childItems);
                    if (canAdd) {
                        String addCaption = isCompanyBrand ? "Добавить отдел" : "Добавить группу";
                        String addKey = isCompanyBrand ? "main_menu_element_org_add_community" : "main_menu_element_community_add_community";
                        childItems.add(newMenuItemWithFlag(addCaption, menuIconSpec("vmg_plus_white"), addKey, true, false, false, false, nextItemId));
                        keyByItemId.put(nextItemId, addKey);
                        nextItemId++;
                    }
                    groupItem.setChildren(childItems);
                    groupItem.indented = true;
                    groupItem.expanded = true;
                    allItems.addAll(childItems);
                }
                rootItems.add(groupItem);

                if (!isRvsBrand) {
                    ArrayList<Element> organizations = new ArrayList<>();
                    Element firstOrg;
                    if (isCompanyBrand) {
                        if (contact != null) {
                            Map<Element, HashSet<Element>> orgMap = Contact.innerOrgsByUser;
                            if (orgMap != null) {
                                HashSet<Element> hashSet = orgMap.get(contact);
                                if (hashSet != null) {
                                    Element mainOrg = contact.getCurrentSection();
                                    if (mainOrg != null) {
                                        // In company mode the current group becomes the first
                                        // organization, the main organization joins the rest, and
                                        // the group is removed so it is not listed twice. These
                                        // edits also change the set stored in
                                        // Contact.innerOrgsByUser.
                                        hashSet.add(mainOrg);
                                    }
                                    if (group != null) {
                                        hashSet.remove(group);
                                    }
                                    organizations.addAll(hashSet);
                                }
                            }
                        }
                        // In company mode the current group leads the organization list.
                        firstOrg = group;
                    } else if (contact != null) {
                        firstOrg = contact.getCurrentSection();
                        Map<Element, HashSet<Element>> orgMap = Contact.innerOrgsByUser;
                        if (orgMap != null) {
                            HashSet<Element> hashSet = orgMap.get(contact);
                            if (hashSet != null) {
                                if (firstOrg != null) {
                                    hashSet.remove(firstOrg);
                                }
                                organizations.addAll(hashSet);
                            }
                        }
                    } else {
                        firstOrg = null;
                    }

                    // Organizations list: the leading organization, then the rest by title, or a
                    // placeholder when there are none, followed by the add row.
                    TreeNode orgsItem = newMenuItemWithFlag("Мои организации", menuIconSpec("vmg_organization"), "main_menu_orgs", false, false, false, false, nextItemId);
                    keyByItemId.put(nextItemId, "main_menu_orgs");
                    expandableIds.add(nextItemId);
                    nextItemId++;
                    ArrayList<TreeNode> orgItems = new ArrayList<>();
                    int orgCount;
                    if (firstOrg == null && organizations.size() <= 0) {
                        orgCount = 0;
                    } else {
                        Collections.sort(organizations, new GroupNameComparator(null));
                        if (firstOrg != null) {
                            organizations.add(0, firstOrg);
                        }
                        orgCount = 0;
                        for (int i = 0; i < organizations.size(); i++) {
                            Element org = organizations.get(i);
                            if (org != null) {
                                String orgIcon = isInnerArea(org) ? "vmg_inner_entity" : "";
                                orgItems.add(newGroupMenuItem(org.getTitle(), menuIconSpec(orgIcon), elementKeyPrefix + org.getUid(), false, false, false, false, nextItemId, org));
                                keyByItemId.put(nextItemId, elementKeyPrefix + org.getUid());
                                nextItemId++;
                                orgCount++;
                            }
                        }
                    }
                    if (orgCount == 0) {
                        orgItems.add(newMenuItemWithFlag("Нет организаций", menuIconSpec(""), "main_menu_element_info_noel", false, false, false, false, nextItemId));
                        keyByItemId.put(nextItemId, "main_menu_element_info_noel");
                        nextItemId++;
                    }
                    linkSiblings(orgItems);
                    orgItems.add(newMenuItemWithFlag("Добавить организацию", menuIconSpec("vmg_plus_white"), "main_menu_orgs_add_org", true, false, false, false, nextItemId));
                    keyByItemId.put(nextItemId, "main_menu_orgs_add_org");
                    nextItemId++;
                    orgsItem.setChildren(orgItems);
                    orgsItem.indented = true;
                    orgsItem.expanded = true;
                    allItems.addAll(orgItems);
                    rootItems.add(orgsItem);

                    ArrayList<Element> communities = new ArrayList<>();
                    // in community mode the current group itself is listed first
                    Element firstCommunity = group;
                    // In company mode the main community leads and the others follow without it;
                    // in community mode the main community joins the others and the current group,
                    // which leads, is removed. Both work on a copy, so the stored set stays as it
                    // is.
                    if (isCompanyBrand) {
                        if (contact != null) {
                            firstCommunity = contact.getMainSection();
                            HashSet<Element> hashSet = (HashSet<Element>) Contact.communitiesByUser.get(contact);
                            HashSet<Element> hashSet2 = new HashSet<>();
                            if (hashSet != null) {
                                hashSet2.addAll(hashSet);
                            }
                            if (hashSet2.size() > 0) {
                                if (firstCommunity != null) {
                                    hashSet2.remove(firstCommunity);
                                }
                                communities.addAll(hashSet2);
                            }
                        } else {
                            firstCommunity = null;
                        }
                    } else if (contact != null) {
                        Element mainCommunity = contact.getMainSection();
                        HashSet<Element> hashSet = (HashSet<Element>) Contact.communitiesByUser.get(contact);
                        HashSet<Element> hashSet2 = new HashSet<>();
                        if (hashSet != null) {
                            hashSet2.addAll(hashSet);
                        }
                        if (hashSet2.size() > 0) {
                            if (mainCommunity != null) {
                                hashSet2.add(mainCommunity);
                            }
                            if (group != null) {
                                hashSet2.remove(group);
                            }
                            communities.addAll(hashSet2);
                        }
                    }
                    // Only the following communities are filtered; the leading one is not checked
                    // by isAllowedGroup.
                    if (communities.size() > 0) {
                        Iterator<Element> iterator = communities.iterator();
                        while (iterator.hasNext()) {
                            if (!isAllowedGroup(iterator.next())) {
                                iterator.remove();
                            }
                        }
                    }

                    TreeNode communitiesItem = newMenuItemWithFlag("Мои сообщества", menuIconSpec("vmg_community"), "main_menu_communities", false, false, false, false, nextItemId);
                    keyByItemId.put(nextItemId, "main_menu_communities");
                    expandableIds.add(nextItemId);
                    nextItemId++;
                    ArrayList<TreeNode> communityItems = new ArrayList<>();
                    int communityCount;
                    if (firstCommunity == null && communities.size() <= 0) {
                        communityCount = 0;
                    } else {
                        // The leading community is wrapped with UserNode.createChild with no
                        // parent and placed before the sorted trees.
                        ArrayList<UserNode> nodes = sortedNodes(UserNode.buildTrees(communities));
                        if (firstCommunity != null) {
                            nodes.add(0, UserNode.createChild(null, firstCommunity));
                        }
                        int size = nodes.size();
                        communityCount = 0;
                        for (int i = 0; i < size; i++) {
                            TreeNode communityItem = buildItem(nodes.get(i));
                            if (communityItem != null) {
                                communityItems.add(communityItem);
                                communityCount++;
                            }
                        }
                    }
                    if (communityCount == 0) {
                        communityItems.add(newMenuItemWithFlag("Нет сообществ", menuIconSpec(""), "main_menu_element_info_noel", false, false, false, false, nextItemId));
                        keyByItemId.put(nextItemId, "main_menu_element_info_noel");
                        nextItemId++;
                    }
                    linkSiblings(communityItems);
                    communityItems.add(newMenuItemWithFlag("Добавить сообщество", menuIconSpec("vmg_plus_white"), "main_menu_communities_add_community", true, false, false, false, nextItemId));
                    keyByItemId.put(nextItemId, "main_menu_communities_add_community");
                    nextItemId++;
                    communitiesItem.setChildren(communityItems);
                    communitiesItem.indented = true;
                    communitiesItem.expanded = true;
                    rootItems.add(communitiesItem);
                    allItems.addAll(communityItems);
                    // Final block flags: the group row keeps its full bottom padding, the
                    // organizations row opens a block with a divider and reduced bottom padding,
                    // and the communities row follows it as a section with full bottom padding.
                    if (groupItem != null) {
                        groupItem.isDisabled = false;
                    }
                    if (orgsItem != null) {
                        orgsItem.isMore = true;
                        orgsItem.isSection = false;
                        orgsItem.isDisabled = communitiesItem != null;
                    }
                    if (communitiesItem != null) {
                        communitiesItem.isMore = groupItem != null && orgsItem == null;
                        communitiesItem.isSection = orgsItem != null;
                        communitiesItem.isDisabled = false;
                    }
                }
            }
            // Fixed entries follow for every signed-in user. The checked flag is true only for the
            // entry whose key equals selectedKey.
            rootItems.add(newMenuItem(StringUtils.getString(baseActivity, R.string.action_talvovan_notifications_name), menuIconSpec("vmg_main_menu_item_alert_inverted"), "talvovan_notifications", true, false, false, nextItemId));
            keyByItemId.put(nextItemId, "talvovan_notifications");
            nextItemId++;
            boolean hasStartPage;
            if (ContactsMainMenuActivity.isStartPageAvailable()) {
                TreeNode startPageItem = newMenuItemWithFlag(ContactsMainMenuActivity.startPageTitle(), menuIconSpec("vmg_main_menu_item_brandhome_inverted"), "main_menu_brandhome", true, false, true, "main_menu_brandhome".equals(selectedKey), nextItemId);
                keyByItemId.put(nextItemId, "main_menu_brandhome");
                rootItems.add(startPageItem);
                nextItemId++;
                hasStartPage = true;
            } else {
                hasStartPage = false;
            }
            // Contacts opens a new block when there is no start page and continues the block
            // otherwise, the same chaining as forums in the signed-out list.
            String string = StringUtils.getString(baseActivity, R.string.action_contacts_name);
            TreeNode item = newMenuItemWithFlag(string, menuIconSpec("vmg_main_menu_item_contact_inverted"), "main_menu_contacts", !hasStartPage, hasStartPage, true, "main_menu_contacts".equals(selectedKey), nextItemId);
            keyByItemId.put(nextItemId, "main_menu_contacts");
            rootItems.add(item);
            nextItemId++;
            string = StringUtils.getString(baseActivity, R.string.action_messages_history_name);
            item = newMenuItemWithFlag(string, menuIconSpec("vmg_main_menu_item_messages_inverted"), "main_menu_messages", false, true, true, "main_menu_messages".equals(selectedKey), nextItemId);
            keyByItemId.put(nextItemId, "main_menu_messages");
            rootItems.add(item);
            nextItemId++;
            string = StringUtils.getString(baseActivity, R.string.action_forums_name);
            item = newMenuItemWithFlag(string, menuIconSpec("vmg_main_menu_item_forums_inverted"), "main_menu_forums", false, true, true, "main_menu_forums".equals(selectedKey), nextItemId);
            keyByItemId.put(nextItemId, "main_menu_forums");
            rootItems.add(item);
            nextItemId++;
            string = StringUtils.getString(baseActivity, R.string.action_services_name);
            item = newMenuItemWithFlag(string, menuIconSpec("vmg_main_menu_item_apps_inverted"), "main_menu_services", false, true, true, "main_menu_services".equals(selectedKey), nextItemId);
            keyByItemId.put(nextItemId, "main_menu_services");
            rootItems.add(item);
            nextItemId++;
            string = StringUtils.getString(baseActivity, R.string.action_element_marks);
            item = newMenuItemWithFlag(string, menuIconSpec("vmg_main_menu_item_marks_group"), "main_menu_all_marks", false, true, false, "main_menu_all_marks".equals(selectedKey), nextItemId);
            keyByItemId.put(nextItemId, "main_menu_all_marks");
            rootItems.add(item);
            nextItemId++;
            item = newMenuItemWithFlag(StringUtils.getString(baseActivity, R.string.action_attention_on_name), menuIconSpec("vmg_main_menu_item_marks_inverted"), "attention_on", false, true, false, "attention_on".equals(selectedKey), nextItemId);
            keyByItemId.put(nextItemId, "attention_on");
            rootItems.add(item);
            nextItemId++;

            rootItems.add(newMenuItem(StringUtils.getString(baseActivity, R.string.action_application_settings), menuIconSpec("vmg_main_menu_item_settings_inverted"), "app_settings", true, false, true, nextItemId));
            keyByItemId.put(nextItemId, "app_settings");
            nextItemId++;

            // The catalog entry appears only when the app is branded with a group.
            if (GroupSeeder.isBrandedWithGroup()) {
                rootItems.add(newMenuItem(StringUtils.getString(baseActivity, R.string.action_catalog), menuIconSpec("vmg_com_app_icon_inverted"), "app_catalogue", false, true, true, nextItemId));
                keyByItemId.put(nextItemId, "app_catalogue");
                nextItemId++;
            }
            rootItems.add(newMenuItem(StringUtils.getString(baseActivity, R.string.action_global_search_name), menuIconSpec("vmg_main_menu_item_search_inverted"), "global_search", false, true, false, nextItemId));
            keyByItemId.put(nextItemId, "global_search");
            nextItemId++;
        }

        // The top rows are added after any section children, so findRootItem reaches both.
        allItems.addAll(rootItems);

        // topItems is refilled in place rather than replaced, so anything holding this list, such
        // as the adapter built in onCreate, sees the new rows.
        synchronized (topItems) {
            topItems.clear();
            topItems.addAll(rootItems);
        }

        // Row views are rebuilt only when itemsLayout is set, which is the dialog form; the
        // activity form shows rows through its adapter.
        if (itemsLayout != null) {
            itemsLayout.removeAllViews();
            for (int i = 0; i < topItems.size(); i++) {
                View createItemView = createItemView(topItems.get(i), baseActivity);
                if (createItemView != null) {
                    itemsLayout.addView(createItemView);
                }
            }
        }
    }

    /**
     * Reloads the avatar and name from the user's contact, which must be present, then recomputes
     * the header sizes.
     */
    public static void refreshUser(BaseActivity baseActivity) {
        Contact contact = NClient.getGroup();
        if (userImage != null) {
            userImage.setImageDrawable(contact.buildAvatarResult(null, false, true).drawable);
        }
        if (userNameView != null) {
            userNameView.setText(contact.getTitle());
        }
        recalcWidths(baseActivity);
    }

    /**
     * Recreates the logo drawable first because layoutHeader sizes the header from its bitmap,
     * then the user row and widths, then lays out the header and sets the new logo as background.
     */
    public static void refreshHeader(BaseActivity baseActivity) {
        logoDrawable = createLogoDrawable(baseActivity);
        refreshUser(baseActivity);
        layoutHeader(baseActivity);
        if (logoImage != null) {
            WebCompat.setBackgroundCompat(logoImage, logoDrawable);
        }
    }

    /**
     * Stores the answer under the current group's key; with no group there is no key and nothing
     * is stored.
     */
    public static void saveCanAddFlag(boolean canAdd) {
        String canAddKey = canAddKey(GroupSeeder.getCurrentGroup());
        if (!StringUtils.isBlank(canAddKey)) {
            PrefsCache.putBoolean("MAIN_MENU_PARAMS_INI_SECTION", canAddKey, canAdd, true);
        }
    }

    /**
     * Closes the activity with the fragment code for a clicked key; the organizations header key
     * returns without closing. The mapping matches mapTagToFragment, except that main_menu_tasks
     * and an empty key give an empty code. tag must be non-null, since it is compared before the
     * empty check.
     */
    private static void onTagClicked(String tag) {
        boolean hasTag = tag != null && tag.length() > 0;
        if (tag.equals("main_menu_orgs")) {
            return;
        }
        String toFragment;
        if (hasTag) {
            switch (tag) {
                case "main_menu_all_marks":
                    toFragment = "contacts_main_menuall_marks_fragment_code";
                    break;
                case "main_menu_services":
                    toFragment = "contacts_main_menuservices_fragment_code";
                    break;
                case "main_menu_tasks":
                    toFragment = "";
                    break;
                case "main_menu_contacts":
                    toFragment = "contacts_main_menucontacts_fragment_code";
                    break;
                case "main_menu_messages":
                    toFragment = "contacts_main_menumessages_history_fragment_code";
                    break;
                case "main_menu_forums":
                    toFragment = "contacts_main_menuforums_fragment_code";
                    break;
                case "main_menu_brandhome":
                    toFragment = "contacts_main_menustartpage_fragment_code";
                    break;
                default:
                    toFragment = "base_activity_" + tag;
                    break;
            }
        } else {
            toFragment = "";
        }
        closeActivity(toFragment);
    }

    /**
     * Cancelling the activity's dialog finishes the activity with an empty fragment code.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        closeActivity("");
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Refits the header after a configuration change, since its sizes come from the display size.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        layoutHeader(this);
    }

    /**
     * Activity form of the menu: a dimmed window with the menu dialog on top, rows shown through
     * an ExpandableListView adapter, and the fixed about drawable as header background. A click on
     * an adapter row reads the key from the clicked view's tag and closes the activity with its
     * fragment code.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        instance = this;
        setTitle("");
        // The dim amount is set before FLAG_DIM_BEHIND is added, so the dimming starts at the
        // theme's value.
        getWindow().getAttributes().dimAmount = getDimAmount();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        menuView = BaseActivity.getInflater(this).inflate(R.layout.activity_main_menu, null);
        headerLayout = menuView.findViewById(R.id.activityMainMenuHeader);

        Contact contact = NClient.getGroup();
        dropDownImage = menuView.findViewById(R.id.activityMainMenuDropDown);

        userImage = menuView.findViewById(R.id.activityMainMenuUserImage);
        userImage.setImageDrawable(contact.buildAvatarResult(null, false, true).drawable);
        userNameView = menuView.findViewById(R.id.activityMainMenuUserName);
        TextStyleUtils.applyFont(userNameView, this);
        TextStyleUtils.applyDefaultStyle(userNameView);
        userNameView.setTextColor(Color.parseColor("#FFFFFF"));
        userNameView.setText(contact.getTitle());
        userNameView.setIncludeFontPadding(false);
        logoDrawable = (BitmapDrawable) DrawableUtils.getDrawable("drawable", "app_about");
        WebCompat.setBackgroundCompat(headerLayout, logoDrawable);
        int headerPadding = TextStyleUtils.dpToPx(20.0f, this);
        // onCreate does not set itemsLayout, so this rebuild makes the model without row views,
        // and no row is ticked because the selected key is empty.
        headerWidth = computeHeaderWidth(this, "");
        Point measureHeader = measureHeader(this, headerPadding);
        int measuredWidth = measureHeader.x;
        headerHeight = measureHeader.y;
        if (measuredWidth > headerWidth) {
            headerWidth = measuredWidth;
        }
        layoutHeader(this);

        // The adapter is built on the current topItems list, which later rebuilds refill in place.
        adapter = new MainMenuAdapter(this, topItems, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null) {
                    onTagClicked(view.getTag().toString());
                }
            }
        }, null, null, null);
        itemsList = menuView.findViewById(R.id.activityMainMenuItems);
        itemsList.setGroupIndicator(null);
        itemsList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        itemsList.setDividerHeight(0);
        itemsList.setScrollbarFadingEnabled(false);
        itemsList.setAdapter(adapter);

        menuDialog = DialogFactory.createStyledDialog(this, R.style.MenuDialogTheme, menuView);
        menuDialog.setCanceledOnTouchOutside(true);
        menuDialog.requestWindowFeature(1);
        Window window = menuDialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Gravity 51 is LEFT | TOP (3 | 48), the same top-left corner the dialog form uses.
        attributes.gravity = 51;
        attributes.x = 0;
        attributes.y = 0;
        window.setAttributes(attributes);
        // This activity's onCancel handles cancelling, which closes the activity and so clears the
        // menu.
        menuDialog.setOnCancelListener(this);
        menuDialog.show();
    }

    /**
     * instance is cleared before the teardown, so closeActivity cannot act on a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        instance = null;
        clearMainMenu("destroy");
        super.onDestroy();
    }

    /**
     * Asks the server in the background whether subgroups may be added to the current group: a GET
     * whose JSON result field becomes the answer. Any failure, whether a blank URL, a non-200
     * status, an empty or unparsable body or an exception, leaves the answer false.
     */
    public static class CanAddGroupTask extends BaseAsyncTask {
        public String url;
        private boolean canAddGroup;

        public CanAddGroupTask(String url) {
            this.url = url;
            this.canAddGroup = false;
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            HttpURLConnection httpURLConnection = null;
            try {
                if (StringUtils.isBlank(this.url)) {
                    return null;
                }
                httpURLConnection = (HttpURLConnection) new URL(this.url).openConnection();
                UserAgentHelper.setUserAgent(httpURLConnection);
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setUseCaches(false);
                int responseCode = httpURLConnection.getResponseCode();
                // Non-200 answers are logged together with the response headers.
                if (responseCode != 200) {
                    AppLogger.logError("MMA", String.format("error checking can add group to main element response_code=%s url=%s", Integer.valueOf(responseCode), this.url));
                    AppLogger.logResponseHeaders(httpURLConnection);
                    return null;
                }
                String readStream = StringUtils.readStream(httpURLConnection.getInputStream());
                if (readStream.length() == 0) {
                    AppLogger.logError("MMA", String.format("error checking can add group to main element empty response, url=%s", this.url));
                    AppLogger.logResponseHeaders(httpURLConnection);
                    return null;
                }
                try {
                    // Reads result with false as the default when it is not set.
                    this.canAddGroup = JsonUtils.optBoolean(new JSONObject(readStream), "result", false);
                } catch (JSONException e) {
                    AppLogger.logErrorWithThrowable("MMA", "checking can add group to main element info parseResponse()=" + readStream, e);
                }
            } catch (Exception ignored) {
            } finally {
                // The connection is released on every path, including the early returns.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voidR) {
            MainMenuActivity.saveCanAddFlag(this.canAddGroup);
            EventBus.post(181, 0, 0, null);
        }
    }
}
