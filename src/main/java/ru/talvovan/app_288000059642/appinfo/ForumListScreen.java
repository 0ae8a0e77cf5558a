/*
 * A receiver that extends BufferReceiver for base type 9 and message type 104, adding
 * forum-specific steps to the inherited receive cycle. Before subscribing, it checks whether any
 * stored forum message has a begin date, and then either requests history sync or marks all
 * history received. Short messages and dispatch also go to ForumModule.instance when it exists.
 * Database processing runs inside a transaction on ForumModule.db. Reaching status 4 resends
 * stored outgoing forum messages. extraParam gives the base class a begin date: the stored
 * maximum, or a fallback two days back, raised to ForumMessageSync's minimum.
 */
package ru.talvovan.app_288000059642.appinfo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries.ForumMessages;
import ru.talvovan.app_288000059642.network.JobSender;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.ProtocolMessage;
import ru.talvovan.app_288000059642.network.SessionManager.StatusInfo;

public class ForumListScreen extends BufferReceiver {
	
	public ForumListScreen() {
		baseType = 9;
		msgType = 104;
	}
	
	/**
	 * True only when the max MSG_DATE_BEG query returns a positive value; the default of 0 makes
	 * an empty result count as "no begin date".
	 */
	private boolean hasMessageDateBegin() {
		int cntBegDate = DbHelper.getOneInt(
											ForumMessages
											.selectByCategoryMax(
														"MSG_DATE_BEG", 
														true),
											0);
		if (cntBegDate > 0)
			return true;
		
		return false;
	}
	
	@Override
	public boolean start() {
		ForumHistorySync.load();
		return super.start();
	}
	
	@Override
	protected void onShortMsg(StatusInfo statusInfo, PacketBuffer data)
			throws IOException {
		// Base handling runs first. The module is reached through its static instance, which may
		// be null, so the forward is skipped rather than failing.
		super.onShortMsg(statusInfo, data);
		
		ForumModule fm = ForumModule.instance;
		if (fm != null)
			fm.onShortMsg(statusInfo, data);
	}
	
	@Override
	protected boolean subscribe(int baseType, int msgType) {
		// With a stored begin date, history requests are synced; without one, all history is
		// marked received instead. Either way this happens before the inherited subscription.
		if (hasMessageDateBegin())
			ForumHistorySync.syncHistoryRequests();
		else
			ForumHistorySync.markAllReceived();
		
		return super.subscribe(baseType, msgType);
	}
	
	@Override
	protected void dispatch() {
		super.dispatch();
		
		ForumModule fm = ForumModule.instance;
		if (fm != null)
			fm.dispatch();
	}
	
	@Override
	protected boolean processFromDb() {
		// endTransaction sits in finally, so the transaction ends even when processing throws.
		// The transaction holds the database connection, so it runs under DbHelper's lock: a thread
		// inside a DbHelper method would otherwise wait for the connection while this one waits for it.
		synchronized (DbHelper.class) {
		ForumModule.db.beginTransaction();
		try {
			return super.processFromDb();
		}
		finally {
			ForumModule.db.endTransaction();
		}
		}
	}
	
	@Override
	protected void onStatusChanged() {
		super.onStatusChanged();
		
		// Status 4 triggers a resend of jobs stored for msgType (104), passing the module and a
		// description key.
		if (getStatus() == 4) {
			JobSender.resendStored(msgType, ForumModule.instance, "DESCRIPTION_SEND_NEW_FORUM_MESSAGE");
		}
	}

	@Override
	protected int extraParam(int nextPageNumber) {
		// The query's second argument is false only when nextPageNumber is 103, so that page
		// selects its maximum differently from every other page.
		int cntBegDate = DbHelper.getOneInt(
				ForumMessages
				.selectByCategoryMax(
						"MSG_DATE_BEG", 
						nextPageNumber != 103),
				0);
		
		// Fallback example: a current time of 1,000,000,000 s minus 172,800 s (two days) gives
		// 999,827,200. If getMinActualDate returns a larger value, that value is used instead.
		if (cntBegDate <= 0) {
			int date = (int) (System.currentTimeMillis() / 1000);
			date -= TimeUnit.DAYS.toSeconds(2);
			
			int minDate = ForumMessageSync.getMinActualDate();
			if (date < minDate)
				date = minDate;
			
			cntBegDate = date;
		}
		
		return cntBegDate;
	}
	
	@Override
	protected int countStored(ProtocolMessage omsg) {
		// Always reports zero stored messages for this receiver.
		return 0;
	}
	
}
