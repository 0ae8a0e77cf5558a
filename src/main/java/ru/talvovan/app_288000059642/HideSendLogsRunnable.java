package ru.talvovan.app_288000059642;

/**
 * Finish action for the report dialog: brings the link back and hides the spinner.
 */
class HideSendLogsRunnable implements Runnable {
	final SendLogsClickListener slcl;

	HideSendLogsRunnable(SendLogsClickListener slcl) {
		this.slcl = slcl;
	}

	@Override
	public void run() {
		DialogActivity.setSendLogsVisibility(false, slcl.sendLogs, slcl.sendLogsImgLay);
	}
}
