/*
 * Logs each network connectivity broadcast and passes it on as an app event. getInstance creates
 * one receiver and registers it on the application context for the connectivity-change action.
 * onReceive then gathers the broadcast extras and the current active network into one debug line
 * and posts event 51 on EventBus.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.network.NClient;

public class ConnectivityReceiver extends BroadcastReceiver
{
    private static ConnectivityReceiver instance = null;

    /**
     * Only the first call creates and registers the receiver; later calls return the same object,
     * so it is never registered twice.
     */
    public static ConnectivityReceiver getInstance()
    {
        if (instance==null)
        {
            instance = new ConnectivityReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            ApplicationCustom.getAppContext().registerReceiver(instance, filter);
        }

        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Each extra is read inside its own try, so an extra that fails to read keeps its default
        // (false or null) and the rest are still logged.
        boolean noConnectivity = false;
        try { noConnectivity = intent.getBooleanExtra("noConnectivity", false); }
        catch (Exception e) { }

        String reasonText;
        NetworkInfo activeNwInfo = null;
        try
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm!=null) activeNwInfo = cm.getActiveNetworkInfo();
        } catch (Exception e) { }

        NetworkInfo dstNwInfo = null;
        try { dstNwInfo = (NetworkInfo) intent.getParcelableExtra("otherNetwork"); }
        catch (Exception e) { }

        try { reasonText = intent.getStringExtra("reason"); }
        catch (Exception e) { reasonText = null; }

        boolean nwUnavailable = false;
        try { nwUnavailable = intent.getBooleanExtra("isFailover", false); }
        catch (Exception e)
        {
        }

        // Absent values print as [none], e.g. "noConnectivity = true | ActiveNetworkInfo = [none]
        // | OtherNetworkInfo = [none] | reason = [none] | failOver = false", followed by the
        // client's idle time text.
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("noConnectivity = %s", String.valueOf(noConnectivity)));
        sb.append(" | ");
        sb.append(String.format("ActiveNetworkInfo = %s", activeNwInfo==null ? "[none]" : activeNwInfo.toString()));
        sb.append(" | ");
        sb.append(String.format("OtherNetworkInfo = %s", dstNwInfo==null ? "[none]" : dstNwInfo.toString()));
        sb.append(" | ");
        sb.append(String.format("reason = %s", reasonText==null ? "[none]" : reasonText));
        sb.append(" | ");
        sb.append(String.format("failOver = %s", String.valueOf(nwUnavailable)));
        sb.append(" | ");
        sb.append(NClient.getIdleTimeText());

        AppLogger.logDebug("NIR", String.format("onReceive(): %s", sb.toString()));

        AppLogger.logInfo("NIR", "send RM_CONNECTIVITY_CHANGED");
        EventBus.post(51);
    }
}
