/*
 * Puts the send-report link back in place of the spinner for the views held by a
 * SendLogsClickListener.
 */
package ru.talvovan.app_288000059642;

class HideSendLogsRunnable implements Runnable {
	final SendLogsClickListener clickListener;

	HideSendLogsRunnable(SendLogsClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void run() {
		DialogActivity.setSendLogsVisibility(false, clickListener.sendLogs, clickListener.sendLogsImgLay);
	}
}
