/*
 * Shows a short text in a banner view and hides it again after five seconds. show fills and styles
 * the text view, records when it was shown and schedules hideRunnable. hideRunnable calls show
 * with empty text, which cancels the pending job and hides the banner. The visibility change
 * itself is posted to the container's message queue. container, textView and activity must all be
 * assigned before show does anything.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import ru.talvovan.app_288000059642.marks.FontSettingsController;

public class MessageBanner
{
    public int displayDuration;
    public View.OnClickListener clickListener;
    public RelativeLayout container = null;
    public TextView textView = null;
    public Activity activity = null;
    private long lastShownTime;
    private Runnable hideRunnable = null;

    /**
     * The hide job reuses show with an empty string, so hiding follows the same path as any other
     * empty call.
     */
    public MessageBanner()
    {   hideRunnable = new Runnable()
    {   @Override
        public void run() {
            show("", MessageBanner.this);
        }
    };

    }

    private long currentTime()	{
        final Calendar calendar = Calendar.getInstance();
        return calendar.getTimeInMillis();
    }

    private static MessageBanner instance;

    public static MessageBanner getInstance()
    {   return instance;
    }

    public static void show(String text, MessageBanner banner)
    {
        // A null banner falls back to the shared instance; if that is also null, or any required
        // field is unset, the call does nothing.
        if ( null == banner )
            banner = getInstance();
        if ( banner != null && banner.container != null && banner.textView != null && banner.activity != null )
        {
            boolean visible = text != null && text.length() > 0;
            if (visible)	{
                TextStyleUtils.applyTypeface(banner.textView, banner.activity);
                float fontSize = FontSettingsController.getMessagesTextSize();
                TextStyleUtils.setViewTextSize(banner.textView, fontSize);	// we do it everytime show is called
                banner.textView.setText(text);
                TextStyleUtils.setDefaultPadding(banner.textView, banner.activity);
                banner.lastShownTime = banner.currentTime();
                // Each non-empty call schedules hideRunnable 5000 ms later, so a banner shown at
                // t=0 disappears at about t=5000 ms.
                WakeLockJobQueue.addDelayedJob(banner.hideRunnable, 5000);
            }
            else
                WakeLockJobQueue.removeJob(banner.hideRunnable);

            final MessageBanner bannerRef = banner;
            final boolean visibleFlag = visible;
            // Visibility is changed through container.post so it runs on the view's thread; the
            // public view fields are checked again when the job actually runs.
            banner.container.post(new Runnable()	{	@Override
            public void run() {
                if ( null == bannerRef || bannerRef.container == null || bannerRef.textView == null )
                    return;
                final int GONE = View.GONE;
                final int VISIBLE = View.VISIBLE;
                bannerRef.container.setVisibility(visibleFlag ? VISIBLE : GONE);
                bannerRef.textView.setVisibility(visibleFlag ? VISIBLE : GONE);
            }	} );
        }
    }
}
