/*
 * Shows the blacklist screen: it inflates activity_blacklist, hands seven of its views to a
 * UserListPanel, and forwards messages and the resume, start, pause and stop events to that panel.
 * Messages go to the base class first and reach the panel only if the base class does not consume
 * them. Wherever the panel is absent, the call is logged through SessionManager.logNullContract
 * and nothing else happens. The toolbar title is fixed text.
 */
package ru.talvovan.app_288000059642;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ru.talvovan.app_288000059642.marks.UserListPanel;
import ru.talvovan.app_288000059642.network.SessionManager;

//Черный список пользователей

@SuppressWarnings("Convert2Diamond")
public class BlacklistActivity  extends BaseActivity  implements View.OnClickListener
{
    /**
     * Set once in onCreate; every forwarding method below checks it for null and logs instead of
     * calling it.
     */
    private UserListPanel controller;

    //Дополнительные сообщения, не обрабатываемые в базовом классе
    @Override
    public boolean handleMessage(Message msg)
    {
        // The base class decides first; when it returns true the message is treated as consumed
        // and the panel never sees it.
        if( super.handleMessage(msg) )
            return true;

        if( controller != null )
            return controller.handleMessage(msg);
        else
        {
            SessionManager.logNullContract("blacklistRepresentationController", "handleMessage");
            // Without a panel the message is reported to the caller as unhandled.
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Inflated with no parent and then set as the content view, so every findViewById below
        // searches this one hierarchy.
        View viewHost = getInflater(this).inflate(R.layout.activity_blacklist, null);

        setContentView(viewHost);

        LinearLayout activityBlacklistMainLayout =  viewHost.findViewById(R.id.activityBlacklistMainLayout);
        LinearLayout activityBlacklistMainClearListLayout = viewHost.findViewById(R.id.activityBlacklistMainClearListLayout);
        TextView activityBlacklistMainClearListCaptionText = viewHost.findViewById(R.id.activityBlacklistMainClearListCaptionText);
        ListView activityBlacklistUsersListView = viewHost.findViewById(R.id.activityBlacklistUsersListView);
        LinearLayout activityBlacklistNoUsersTotalLayout = viewHost.findViewById(R.id.activityBlacklistNoUsersTotalLayout);
        LinearLayout activityBlacklistNoUsersCaptionLayout = viewHost.findViewById(R.id.activityBlacklistNoUsersCaptionLayout);
        TextView activityBlacklistNoUsersCaptionText = viewHost.findViewById(R.id.activityBlacklistNoUsersCaptionText);


        // bindViews takes the views by position, so this argument order must match the order of
        // the panel's parameters.
        controller = new UserListPanel(this);
        controller.bindViews(activityBlacklistMainLayout,
                activityBlacklistMainClearListLayout,
                activityBlacklistMainClearListCaptionText,
                activityBlacklistUsersListView,
                activityBlacklistNoUsersTotalLayout,
                activityBlacklistNoUsersCaptionLayout,
                activityBlacklistNoUsersCaptionText
        );
    }

    /**
     * Nothing is written to the bundle, so no blacklist state survives recreation of the activity.
     */
    @Override
    public void saveInstanceData(Bundle data)
    {
    }


    @Override
    public void onClick(View view)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The list is reloaded on every resume, not only when the activity is created.
        if( controller != null )
            controller.refresh();
        else
            SessionManager.logNullContract("blacklistRepresentationController", "onResume");
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if( controller != null )
            controller.onStart();
        else
            SessionManager.logNullContract("blacklistRepresentationController", "onStart");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if( controller != null )
            controller.onPause();
        else
            SessionManager.logNullContract("blacklistRepresentationController", "onPause");
    }


    @Override
    public void onStop()
    {
        super.onStop();
        if( controller != null )
            controller.onStop();
        else
            SessionManager.logNullContract("blacklistRepresentationController", "onStop");
    }

    @Override
    public String getDebugInfo()
    {
        return "BlacklistActivity";
    }

    @Override
    public void updateToolbar()
    {
        super.updateToolbar();
        // The title is set before refreshToolbar so that the redraw shows it.
        setToolbarTitle("Черный список");
        refreshToolbar();
    }

}
