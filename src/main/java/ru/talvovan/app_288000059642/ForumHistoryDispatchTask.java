package ru.talvovan.app_288000059642;

import android.os.Message;

class ForumHistoryDispatchTask implements Runnable {

	final Message msg;
	final ForumHistoryTask outer;

	ForumHistoryDispatchTask(ForumHistoryTask forumHistoryTask, Message msg) {
		this.outer = forumHistoryTask;
		this.msg = msg;
	}

	@Override
	public void run() {
		// Passes the message unchanged to the forum's handler on whichever thread runs this task.
		outer.forum.handleMessage(msg);
	}
}
