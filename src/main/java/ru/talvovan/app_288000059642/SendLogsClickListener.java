/*
 * Handles a tap on the dialog's send-report link by building a report string and opening
 * SendReportDialog for it. The string joins the activity's debug info with the dialog's logged
 * text, and the two runnables handed over switch the held link and spinner views between their
 * visible states through DialogActivity.setSendLogsVisibility.
 */
package ru.talvovan.app_288000059642;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.SendReportDialog;

final class SendLogsClickListener implements View.OnClickListener {
	   final AppCompatActivity activity;
	   final String logText;
	   final TextView sendLogs;
	   final RelativeLayout sendLogsImgLay;
	   
	   SendLogsClickListener(final AppCompatActivity activity, final String logText, final TextView sendLogs, final RelativeLayout sendLogsImgLay){
		   this.activity = activity;
		   this.logText = logText;
		   this.sendLogs = sendLogs;
		   this.sendLogsImgLay = sendLogsImgLay;
	   }
	   
	  @Override		   
	  public void onClick(View view) {
		String debugInfo = "no_info";
		// Any exception while reading debug info is swallowed, so the report still goes out with
		// "no_info" in its place.
		try {
			debugInfo = (activity != null) ? (((BaseActivity)activity).getDebugInfo()) : activity.toString();
		} catch (Exception ex) {}				    			 
		// Gives "<debug info>>error_dlg:<log text>", with "(null)" standing in for missing log
		// text.
		final String logInfo = String.format("%s>error_dlg:%s", 
				                      debugInfo, 
				                      StringUtils.orDefault(logText, "(null)")
				                      );				    
		
		SendReportDialog.showSendReportDialog(activity, logInfo, "отчета", false,
				new ShowSendLogsRunnable(SendLogsClickListener.this),  
				new HideSendLogsRunnable(SendLogsClickListener.this)
		);				    	 		  
	}		   
}
