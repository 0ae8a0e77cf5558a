/*
 * Base for the app's fragments that ties lifecycle callbacks to host-activity bookkeeping and
 * soft-keyboard detection. On start and resume it reports itself as the last shown screen, marks
 * itself visible to a BaseActivity host and registers pending EventBus tasks; pause and stop undo
 * these unless keepActive is set. A global-layout listener on the view from onViewCreated compares
 * root and content heights to raise onKeyboardShown and onKeyboardHidden. Subclasses plug in
 * through no-op hooks for state save and restore, selection, back press and keyboard changes.
 */
package ru.talvovan.app_288000059642;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.AppNotificationManager;
import ru.talvovan.app_288000059642.utils.AutoAway;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.ScreenUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class BaseFragment extends Fragment implements Handler.Callback {

    private View contentView;  //вью содержимого фрагмента
    /**
     * Set in onPause so the following onStop skips a second hideKeyboard, then cleared there.
     */
    private boolean skipStop;
    /**
     * Observer sets per integer key, built lazily by updateObserver and handed to
     * BaseActivity.clearObservers and dropped on every pause, so registrations last one resume
     * cycle.
     */
    private HashMap<Integer, HashSet<Object>> observers;
    /**
     * Token and runnable pairs registered with EventBus on resume and removed on pause by
     * runPendingTasks.
     */
    private ArrayList<Pair<Integer, Runnable>> pendingRunnables;
    /**
     * Weakly held view that getContentView returns, separate from contentView, which is the strong
     * view from onViewCreated that the keyboard listener measures.
     */
    private WeakReference<View> contentViewRef;
    private BaseFragment.Action closeListener;
    private Set<AppNotificationManager.NotificationEntry> subscriptions; //связанные с фрагментом нотификации элементов
    private Set<AppNotificationManager.NotificationEventKey> pendingSubscriptions;  //события с плановой датой
    private TextListener textListener;
    protected boolean keepActive = false;//не отключать активность фрагмента при остановке
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public boolean keyboardShown;
    private static final int keyboardMargin = 200;  //dp, разница высот, начиная с которой считаем, что показана клавиатура
    /**
     * One-shot state from setSavedState, passed to restoreSavedState on the next resume and then
     * cleared.
     */
    private Bundle savedState;
    /**
     * When false, neither onStart nor onResume reports this fragment to
     * NotificationResponseActivity.
     */
    public boolean notifyOnResume = true;
    public boolean notifyFlag = true;

    private void clearSavedState() {
        savedState = null;
    }

    public void notifyClosed(){
        if (closeListener !=null) closeListener.run();
    }

    public void onSessionReady(){

    }

    public void notifyTextListener(String s){
        if (textListener!=null) textListener.accept(s);
    }

    public interface TextListener{
        void accept(String s);
    }

    /**
     * Null gives "fragment_is_null", a BaseFragment gives its describe() text and any other
     * fragment its toString().
     */
    public static String describeFragment(Fragment frag) {
        if (frag == null) return "fragment_is_null";
        else if (frag instanceof BaseFragment)
            return ((BaseFragment) frag).describe();
        else return frag.toString();
    }

    private void setLayoutListenerEnabled(boolean enabled) {
        // The listener is built once and reused so that the same instance is later passed to the
        // remove call.
        if (layoutListener==null){
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (contentView == null) {
                        AppLogger.logWarning("BasFrag", "OnGlobalLayoutListener contentView=null error");
                        return;
                    }
                    // Root height minus content height; for example 1920 minus 1100 gives 820,
                    // which counts as a keyboard only if it exceeds the pixel value dpToPx returns
                    // for keyboardMargin.
                    int heightDiff = contentView.getRootView().getHeight() - contentView.getHeight();
                    if (heightDiff > TextStyleUtils.dpToPx(keyboardMargin, ApplicationCustom.getAppContext())) { // if more than 200 dp, it's probably a keyboard...
                        // The flag makes each hook fire once per change rather than on every
                        // layout pass.
                        if (!keyboardShown){
                            onKeyboardShown(heightDiff);
                            keyboardShown = true;
                        }
                    }
                    else {
                        if (keyboardShown) {
                            onKeyboardHidden(heightDiff);
                            keyboardShown = false;
                        }

                    }
                }
            };
        }
        // Nothing is attached or detached until onViewCreated has set contentView.
        if (contentView!=null && layoutListener!=null) {
            if (enabled) contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            else{
                // API 16 and newer use removeOnGlobalLayoutListener, older levels the earlier
                // removeGlobalOnLayoutListener name.
                if (SessionManager.isSdkAtLeast(16))
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                else contentView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }

    public void onKeyboardShown(int heightDiff) {

    }

    public void onKeyboardHidden(int heightDiff) {

    }

    //обработчики событий жизненного цикла
    @Override
    public void onPause() {
        AppLogger.logVerbose("EVENT", "onPause:" + this);
        // keepActive keeps the fragment marked visible to the host while paused.
        if (!keepActive) setActive(false);
        runPendingTasks(false);
        BaseActivity.clearObservers(observers, "bf.onpause");
        observers = null;
        hideKeyboard();
        skipStop = true;//клавиатура уже спрятана, в onStop повторно не прячем
        JobWorker.removeWaitingKey(getTagString());
        onSelected(false);
        keyboardShown = false;
        // The keyboard listener is detached while paused and reattached in onResume.
        setLayoutListenerEnabled(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        AppLogger.logVerbose("EVENT", "onResume:" + this);
        super.onResume();
        // Restore runs after super.onResume and before setActive, so subclasses see their state
        // before being marked active.
        restoreSavedState(savedState);
        clearSavedState();
        if (notifyOnResume) NotificationResponseActivity.setLastInfo(getActivityInfoForLast(), notifyFlag);
        AutoAway.onAwake();
        setActive(true);
        runPendingTasks(true);
        setLayoutListenerEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            AppLogger.logInfo("BF", String.format("%s>save_state", toString()));
            // Exceptions from a subclass's saveStateExtra are swallowed so saving the instance
            // state cannot fail.
            saveStateExtra(outState);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onStart() {
        AppLogger.logVerbose("EVENT", "onStart:" + this);
        super.onStart();
        if (notifyOnResume) NotificationResponseActivity.setLastInfo(getActivityInfoForLast(), notifyFlag);
        AutoAway.onAwake();
        // Each subscription passes to postponeElementNotification on start and to
        // activateElementNotification on stop, so both calls stay paired per entry; null entries
        // are skipped.
        if (subscriptions!=null) for (AppNotificationManager.NotificationEntry e: subscriptions){
            if (e != null) AppNotificationManager.postponeElementNotification(e.element, e.type);
        }
        if (pendingSubscriptions!=null) for (AppNotificationManager.NotificationEventKey e: pendingSubscriptions){
            if (e != null) AppNotificationManager.postponeEventNotification(e.getEventKey(),e.type,e.date);
        }
        setActive(true);
    }

    @Override
    public void onStop() {
        AppLogger.logVerbose("EVENT", "onStop:" + this);
        if (!keepActive) setActive(false);
        if (subscriptions!=null) for (AppNotificationManager.NotificationEntry e: subscriptions){
            if (e != null) AppNotificationManager.activateElementNotification(e.element, e.type, -1);
        }
        if (pendingSubscriptions!=null) for (AppNotificationManager.NotificationEventKey e: pendingSubscriptions){
            if (e != null) AppNotificationManager.activateEventNotification(e.getEventKey(),e.type,e.date);
        }
        // After onPause the keyboard is already hidden, so only a stop without a preceding pause
        // hides it here.
        if (skipStop) skipStop = false;
        else {
            hideKeyboard();
        }
        keyboardShown = false;
        setLayoutListenerEnabled(false);
        super.onStop();
    }

    @SuppressWarnings("unused")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Must be stored before enabling the listener, which does nothing while contentView is
        // null.
        contentView = view;
        super.onViewCreated(view, savedInstanceState);
        setLayoutListenerEnabled(true);
    }

    /**
     * Adds to the set walked in onStart and onStop; the entry holds the element and type with zero
     * and -1 as its remaining arguments.
     */
    protected void addSubscription(Element element, int notifyType) {
        if (subscriptions == null) subscriptions = new HashSet<>();
        AppNotificationManager.NotificationEntry e = new AppNotificationManager.NotificationEntry(
                element, notifyType, 0L, -1);
        subscriptions.add(e);
    }

    public boolean loadStateExtra(Bundle extra){
        return false;
    }

    public void saveStateExtra(Bundle extra){

    }

    protected void restoreSavedState(Bundle savedState){

    }

    public String getLogTag(){
        return getClass().getSimpleName();
    }

    /** The image list (img_url_N, img_count) of the item codes names, if this screen shows it; else null. */
    public String getImageInfo(SessionManager.IntPair codes){
        return null;
    }

    /** The key reported as the last shown screen; the log tag unless a fragment names another. */
    public String getActivityInfoForLast(){
        return getLogTag();
    }

    public Point getScreenSize(){
        try {
            // Any exception from the display lookup is logged and yields a 0 by 0 point instead.
            return ScreenUtils.getActivityDisplaySize(getActivity());
        }catch (Exception ex){
            AppLogger.logException(ex);
            return new Point(0,0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // loadStateExtra runs only when a saved bundle exists, not on a first creation.
        if (savedInstanceState != null) {
            AppLogger.logInfo("BF", String.format("%s>load_state", toString()));
            loadStateExtra(savedInstanceState);
        }
    }

    public String describe(){
        return toString();
    }

    public Handler getMainHandler() {
        if (getActivity() instanceof BaseActivity)
            return ((BaseActivity) getActivity()).getHandler();
        return null;
    }

    public String getTagString(){
        return toString();
    }

    /**
     * Returns null when getActivity() gives null or an activity that is not a BaseActivity.
     */
    public BaseActivity getMainActivity(){
        FragmentActivity act = getActivity();
        if (act == null) return null;
        if (act instanceof  BaseActivity) return (BaseActivity)act;
        return null;
    }

    /**
     * A non-null saved state wins; otherwise the bundle from getArguments() is used.
     */
    public Bundle getArgsOrDefault(Bundle state){
        // For example, after recreation the saved bundle is read; on a first start with null state
        // the fragment arguments are read.
        return state == null ? getArguments() : state;
    }

    public View getContentView(){
        // Returns null both before setContentView and once the weak reference has been cleared.
        return (contentViewRef == null) ? null : contentViewRef.get();
    }

    public boolean consumeBackPress(){
        return false;
    }

    /** Shows or hides the host activity's loading indicator. */
    public void showLoading(boolean show){
        BaseActivity activity = getMainActivity();
        if (activity != null) activity.setLoadingVisible(show);
    }

    public void hideKeyboard() {
        Activity activity = getActivity();
        if (activity==null) return;
        // Check if no view has focus:
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A null object deselects this fragment but returns false so other callbacks still see the
        // message; a string object equal to getTagString selects when arg2 is 0 and deselects
        // otherwise, and consumes the message.
        if (msg.what == 20){
            if (msg.obj == null) {
                onSelected(false);
                return false;
            }
            if (!(msg.obj instanceof String)) return false;
            if (!((String)msg.obj).equals(getTagString())) return false;
            onSelected(msg.arg2 == 0);
            return true;
        }
        return false;
    }

    //убирает корневую вью фрагмента из прежнего родителя
    public void clearContentView() {
        try {
            View view = getContentView();
            if (view == null) return;
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) parent.removeView(view);
        } catch (Exception ex) {
            AppLogger.logException(ex);
            AppLogger.logWarning("BFRAGM", String.format("%s invalidateTotalView e=%s", toString(), ex.getMessage()));
        }
    }

    public void setCloseListener(Action listener){
        closeListener = listener;
    }

    public void setTextListener(TextListener listener){
        textListener = listener;
    }

    public void setSavedState(Bundle state){
        savedState = state;
    }

    public void setContentView(View view){
        contentViewRef = new WeakReference<>(view);
    }

    public void onSelected(boolean selected) {

    }

    public void setActive(boolean active) {
        // Without a BaseActivity host visibility is not reported.
        if (getActivity() instanceof BaseActivity){
            ((BaseActivity)getActivity()).setFragmentVisible(this, active);
        }
    }

    public interface Action{
        void run();
    }

    public void updateObserver(int key, Object value, boolean add) {
        // Null values are ignored; the key's set is created when absent and stored back after the
        // add or remove.
        if (value == null) return;
        if (observers == null) observers = new HashMap<>();
        HashSet<Object> actual = observers.get(key);
        if (actual == null) actual = new HashSet<>();
        synchronized (observers){
            if (add) actual.add(value); else actual.remove(value);
            observers.put(key, actual);
        }

    }

    public void runPendingTasks(boolean run) {
        // Null pairs are skipped; run true registers each pair with EventBus, false removes it.
        if (pendingRunnables == null || pendingRunnables.size() == 0) return;
        Iterator<Pair<Integer, Runnable>> iterator = pendingRunnables.iterator();
        if (iterator == null) return;
        Pair<Integer, Runnable> item;
        Integer token;
        Runnable handler;
        while (iterator.hasNext()) {
            item = iterator.next();
            if (item == null) continue;
            token = item.first;
            handler = item.second;
            if (run) EventBus.addPending(token, handler);
            else EventBus.removePending(token, handler);
        }
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // освобождаем ссылки на вью фрагмента
    @Override
    public void onDestroy() {
        // Both view references are dropped so a destroyed fragment no longer holds its view.
        contentViewRef = null;
        contentView = null;
        super.onDestroy();
    }
}
