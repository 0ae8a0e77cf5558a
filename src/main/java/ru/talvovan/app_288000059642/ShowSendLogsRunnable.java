/*
 * Hides the send-report link and shows its spinner for the views held by a SendLogsClickListener.
 */
package ru.talvovan.app_288000059642;

class ShowSendLogsRunnable implements Runnable {
	final SendLogsClickListener clickListener;

	ShowSendLogsRunnable(SendLogsClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void run() {
		DialogActivity.setSendLogsVisibility(true, clickListener.sendLogs, clickListener.sendLogsImgLay);				   		 
	}
}
