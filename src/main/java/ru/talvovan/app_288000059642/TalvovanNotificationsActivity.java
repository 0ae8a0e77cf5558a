/*
 * Hosts the notifications screen as a vertically configured ViewPager2 with a TabLayout, with all
 * content handled by a NotificationsRepresentationController. onCreate reads a notification type
 * and a pager history string from the bundle returned by resolveStateBundle, defaulting both to
 * empty. It then builds the controller with three callbacks: opening an element, lazily supplying
 * the support FragmentManager, and reporting the screen width. After the pager and tabs are bound
 * it sets the content view. Back presses, new intents, configuration changes, state saving and
 * unconsumed messages are passed on to the controller.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import ru.talvovan.app_288000059642.callbacks.ItemCallback;
import ru.talvovan.app_288000059642.marks.NotificationsRepresentationController;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.VerticalViewPager;

public class TalvovanNotificationsActivity extends BaseActivity  implements View.OnClickListener
{
    /**
     * Null until onCreate builds it; the methods below check for null before using it.
     */
    public NotificationsRepresentationController controller;
    /**
     * Filled on the first request from the fragment-manager provider and reused afterwards.
     */
    FragmentManager fragmentManager = null;

    private String notificationType = "";
    private String pagerHistory = "";

    //Дополнительные сообщения, не обрабатываемые в базовом классе
    @Override
    public boolean handleMessage(Message msg)
    {
        if( super.handleMessage(msg) )
            return true;

        if( controller != null )
            return controller.handleMessage(msg);
        else
        {
            SessionManager.logNullContract("talvovanNotificationsRepresentationController","handleMessage");
            return false;
        }
    }

    @Override
    @SuppressWarnings("SameReturnValue")
    public boolean processOptionClick( int p_Msg )
    {
        // Case 5 shares the default branch, so every id, 5 included, goes to the base class
        // unchanged.
        switch ( p_Msg )
        {
            case 5:
            default:
                return super.processOptionClick(p_Msg);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        View viewHost = getInflater(this).inflate(R.layout.activity_talvovan_notifications_pager, null);

        // Reset before reading, so a null bundle or a missing key leaves both values empty.
        notificationType = "";
        pagerHistory = "";

        Bundle bundle = resolveStateBundle(savedInstanceState);
        if (bundle != null )
        {
            // The type key is lowercase and the history key uppercase; saveInstanceData's fallback
            // writes this same lowercase type key, so the two must stay identical.
            notificationType = BundleUtils.getString(bundle, "talvovan_notification_type", "");
            pagerHistory = BundleUtils.getString(bundle, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", "");
        }

        //ViewPager и TabLayout
        ViewPager2 vp = viewHost.findViewById(R.id.talvovanNotificationsViewPager);
        // The pager is configured before the controller receives it in bindViews.
        VerticalViewPager.configure(vp);
        TabLayout tabLayout = viewHost.findViewById(R.id.talvovanNotificationsTabLayout);

        //------------------------------------
        //Создаём и активизируем RepresentationController
        //------------------------------------
        controller = new NotificationsRepresentationController(this, notificationType, pagerHistory, R.id.talvovanNotificationsContent, new ItemCallback()
        {
            @Override
            public void onItemAction(Element item, int n)
            {
                // The element and the integer are passed to openElement unchanged.
                openElement(item,n);
            }
        }, new NotificationsRepresentationController.ActivityFragmentManagerProvider()
        {
            @Override
            public FragmentManager getFragmentManager()
            {
                // The support fragment manager is fetched on the first call and cached in the
                // field.
                if (fragmentManager == null)
                    fragmentManager = getSupportFragmentManager();
                return fragmentManager;
            }
        }, new NotificationsRepresentationController.ScreenWidthProvider()
        {
            @Override
            public int getWidth()
            {
                // The x component is read on each call, so a width change after a configuration
                // change is reflected in the value returned.
                return getScreenSize().x;
            }
        });

        //******************************************************
        controller.bindViews(null, null, null, null, null, vp, tabLayout);
        // Called only after bindViews, so the controller already holds the pager and tabs; the
        // five null arguments leave its other view slots unbound.
        controller.notifyStateCallback();
        //******************************************************
        setContentView(viewHost);
    }

    @Override
    public void saveInstanceData(Bundle data)
    {
        // A null bundle means nothing is saved.
        if( data == null )
            return;

        // Any exception raised while writing is caught and ignored, so saving never throws to the
        // caller.
        try
        {
            // With a controller, it writes its own state; without one, only the type is stored
            // under the key onCreate reads, and the pager history is not saved.
            if (controller != null)
                controller.saveState(data);
            else
                BundleUtils.putString(data, "talvovan_notification_type", StringUtils.valueOrDefault(notificationType, ""));
        }
        catch( Exception ex )
        {
        }
    }

    @Override
    public void onBackPressed()
    {
        // The controller gets the back press first; default back handling runs only if it is
        // absent or returns false.
        if( controller == null || !controller.handleBackPress() )
            super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Intents delivered to the already running activity are forwarded so the controller can
        // react to them.
        if( controller != null )
            controller.onNewIntent(intent);
        else
            SessionManager.logNullContract("talvovanNotificationsRepresentationController","onNewIntent");
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Tab widths are recalculated after any configuration change, for example a rotation,
        // which the width provider then reports.
        if( controller != null )
            controller.invalidateTabsWidth();
        else
            SessionManager.logNullContract("talvovanNotificationsRepresentationController","onConfigurationChanged");

    }

    @Override
    public String getDebugInfo() {
        // The fragment tag, or no_info when there is no controller, is passed through
        // valueOrDefault with "(null)" as the fallback and appended after the
        // "TalvovanNotificationsActivity>" prefix.
        String fragment = (controller == null) ? "no_info" : controller.getCurrentFragmentTag();
        return String.format("TalvovanNotificationsActivity>%s", StringUtils.valueOrDefault(fragment, "(null)"));
    }

    @Override
    public void updateToolbar()
    {
        super.updateToolbar();

        // The title comes from a string resource and is set before refreshToolbar redraws the
        // toolbar.
        setToolbarTitle(StringUtils.getResourceString(this, R.string.action_talvovan_notifications_name));
        refreshToolbar();
    }
}
