package ru.talvovan.app_288000059642;

/**
 * Start action for the report dialog: hides the link and shows the spinner.
 */
class ShowSendLogsRunnable implements Runnable {
	final SendLogsClickListener slcl;

	ShowSendLogsRunnable(SendLogsClickListener slcl) {
		this.slcl = slcl;
	}

	@Override
	public void run() {
		DialogActivity.setSendLogsVisibility(true, slcl.sendLogs, slcl.sendLogsImgLay);				   		 
	}
}
