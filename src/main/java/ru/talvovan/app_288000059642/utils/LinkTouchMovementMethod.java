/*
 * Lets text views open URLSpan links on a short tap while keeping the default arrow-key and
 * selection behaviour for everything else. Down and up events are mapped to a text offset, and a
 * down over a link is consumed and timed. The matching up either opens the link through
 * LinkClickHandler or, after a long press, is consumed without opening. Link taps in the app's
 * key-listening edit fields outside view mode go to default handling so editing still works.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.database.DbHelper;

import java.lang.ref.WeakReference;

/**
 * MovementMethod, открывающий ссылки (URLSpan) по короткому нажатию.
 */

public class LinkTouchMovementMethod extends ArrowKeyMovementMethod {

    /**
     * One shared instance. Each getInstance call resets the press timer and replaces the weakly
     * held fallback activity; links open in the activity hosting the touched view when there is one.
     */
    private static LinkTouchMovementMethod instance;
    /**
     * Read once when the class loads.
     */
    private static long longPressTimeout = ViewConfiguration.getLongPressTimeout();

    /**
     * An instance field of the single shared object, so every view using it shares one press
     * timer.
     */
    private long lastDownTime = 0L;
    private static WeakReference<BaseActivity> activity = new WeakReference<>(null);

    /**
     * Walks the ContextWrapper chain until it reaches a BaseActivity and returns null when the
     * chain ends without one.
     */
    private static BaseActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof BaseActivity) {
                return (BaseActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static LinkTouchMovementMethod getInstance(BaseActivity act) {
        if (instance == null) {
            instance = new LinkTouchMovementMethod();
        }
        instance.lastDownTime = 0L;
        activity = new WeakReference<>(act);
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {

        boolean isEditText = false;
        EditTextWithKeyPrelistener editTextWithKeyPrelistener;

        if (textView != null) {
            if (textView instanceof EditTextWithKeyPrelistener) {
                isEditText = true;
                editTextWithKeyPrelistener = (EditTextWithKeyPrelistener) textView;
            }
            else {
                editTextWithKeyPrelistener = null;
            }
        }
        else {
            editTextWithKeyPrelistener = null;
        }

        int action = event.getAction();
        // Only down and up are handled here; moves and cancels go straight to the default method.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(textView, spannable, event);

        }
        else
        {
            if (action == MotionEvent.ACTION_DOWN) {

                lastDownTime = System.currentTimeMillis();
            }
            int x = (int) event.getX();

            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates. Example: a touch at x = 120 in a
            // view with 16 px left padding scrolled 30 px right gives 120 - 16 + 30 = 134.
            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();

            x += textView.getScrollX();
            y += textView.getScrollY();

            Layout layout = textView.getLayout();
            // Определяем смещение относительно всего текста (учитывая все строки)
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);

            URLSpan urlSpanExact = null;

            // The activity hosting the view takes priority; the weak fallback from getInstance is
            // used only when none is found, and it may already be cleared.
            BaseActivity act = findActivity(textView.getContext());
            if (act == null) {
                act = activity.get();
            }

            // Ищем URLSpan в точке касания
            URLSpan[] spans = spannable.getSpans(offset, offset, URLSpan.class);

            if (spans.length > 0) {
                if (action == MotionEvent.ACTION_UP) {
                    // A hold at least as long as the system long-press timeout opens nothing and
                    // consumes the up event.
                    if (System.currentTimeMillis() - lastDownTime >= longPressTimeout) {
                        // Длительное нажатие
                        if (editTextWithKeyPrelistener != null) {
                            editTextWithKeyPrelistener.finishTouch();
                        }
                        return true;
                    }
                    else if ((act != null)) {

                        // Edit fields not in view mode hand link taps to default handling, so the
                        // cursor moves instead of a link opening.
                        if (isEditText && !editTextWithKeyPrelistener.isViewMode()) {
                            editTextWithKeyPrelistener.finishTouch();
                            return super.onTouchEvent(textView, spannable, event);
                        }

                        for (URLSpan span : spans) {

                            int start = spannable.getSpanStart(span);
                            int end = spannable.getSpanEnd(span);
                            // Picks the first span whose range includes the offset at either end.
                            if (start <= offset && end >= offset) {
                                urlSpanExact = span;
                                break;
                            }
                        }

                        String url = (urlSpanExact != null) ? urlSpanExact.getURL() : null;

                        // Links that are neither app-prefixed nor recognised as the app's own go
                        // through DbHelper.rewriteRealtyUrl before opening.
                        if ((url != null) &&
                                (url.startsWith("TalvovanAppUrlPrefix") == false) &&
                                (UrlRoutes.isOwnUrl(url) == false)
                                ) {
                            url = DbHelper.rewriteRealtyUrl(url);
                        }

                        // With a non-null activity, openUrl reports false only for a null url, and
                        // then the event falls back to default handling.
                        if (LinkClickHandler.openUrl(url, act, null, -1, -1, false) == false) {
                            return super.onTouchEvent(textView, spannable, event);
                        }
                    }
                    else {
                        return super.onTouchEvent(textView, spannable, event);
                    }
                }

                return true; // Консумируем ACTION_DOWN, чтобы TextView НЕ выделял текст
            }
            else {

                // Outside a link, an up event still ends the custom field's touch before default
                // handling.
                if (action == MotionEvent.ACTION_UP) {

                    if (editTextWithKeyPrelistener != null) {
                        editTextWithKeyPrelistener.finishTouch();
                    }
                }
            }

            return super.onTouchEvent(textView, spannable, event);
        }
    }
}
