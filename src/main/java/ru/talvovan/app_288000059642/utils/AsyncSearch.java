/*
 * Runs a text search over stored messages in two steps, a local database scan and then a remote
 * HTTP query, and reports progress to an Android Handler. A SearchPhase is a Runnable run from
 * WakeLockJobQueue. Each run performs one step, and postProgress re-adds the job so that the next
 * run performs the other step. Local matches are appended straight to the shared results and
 * matchedIds. The remote step goes through mergeResults, which sorts and dedups the whole list
 * under the instance lock. ForumSearch and MessageSearch queue themselves on construction and
 * differ in table, columns and log tag; cancel stops further steps and messages.
 */
package ru.talvovan.app_288000059642.utils;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.QueryBuilder;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;

public abstract class AsyncSearch implements Runnable
{
	Handler handler;
	protected String query;
	/**
	 * Stays 0 while no step has failed. run sets -1 when the local step returns -1 and -2 when the
	 * remote step does, and any non-zero value stops postProgress from requeueing.
	 */
	public int status = 0;
	/**
	 * Filled by searchLocal directly and by mergeResults; the progress message carries this search
	 * as obj, so the receiver can read the list.
	 */
	public ArrayList<SessionManager.IntTriple> results = new ArrayList<>();
	public SessionManager.IntPair.PairSet matchedIds = new SessionManager.IntPair.PairSet();

	/**
	 * Static, so it counts constructions across all searches. postProgress sends the value current
	 * at posting time as arg1, not the number this instance got, so an older search posts the same
	 * number as the newest one.
	 */
	protected static int instanceCount;
	/**
	 * Volatile so that a cancel from another thread is seen by a scan loop already running; every
	 * step and row loop checks it for a value above zero.
	 */
	public volatile int cancelCount = 0;

	/**
	 * A step already running stops at its next cancelCount check and returns -1, and postProgress
	 * then posts nothing.
	 */
	public void cancel()
	{
		cancelCount++;
		WakeLockJobQueue.removeJob(this);

	}

	/**
	 * instanceCount grows by one per search created; status and both collections start empty.
	 */
	public AsyncSearch(String query, Handler handler)
	{
		instanceCount++;
		status = 0;
		this.query = query;
		this.handler = handler;
		matchedIds.clear();
		results.clear();
	}

	protected void postMessage(int msgId, int searchNo, int statusCode, Object searchEntry)
	{
		if (handler == null)
			return;

		Message m = new Message();
		m.what = msgId;
		m.arg1 = searchNo;
		m.arg2 = statusCode;
		m.obj = searchEntry;

		handler.sendMessage(m);
	}

	public static class SearchPhase extends AsyncSearch
	{
		/**
		 * Each flag is set before its step runs, so a step is never repeated even when it ends
		 * early or throws.
		 */
		public boolean localDone = false, remoteDone = false;

		public SearchPhase(String query, Handler handler)
		{
			super(query, handler);
			localDone = false;
			remoteDone = false;
		}

		protected int searchRemote()
		{
			throw new NullPointerException();
		}

		protected int searchLocal()
		{
			throw new NullPointerException();
		}

		/**
		 * If either argument is null, nothing is merged. The lock on the search keeps concurrent
		 * merges from interleaving their add, sort and dedup.
		 */
		protected void mergeResults(ArrayList<SessionManager.IntTriple> newResults, SessionManager.IntPair.PairSet newIds)
		{
			if (newResults == null || newIds == null)
				return;

			synchronized (this)
			{
				matchedIds.addAll(newIds);
				results.addAll(newResults);
				// Orders by weight, highest first, then by y, highest first, with null entries
				// last; e.g. (weight, y) pairs (5,1), (9,2), (9,7) sort as (9,7), (9,2), (5,1).
				Collections.sort(results, new Comparator<SessionManager.IntTriple>()
				{
					@Override
					public int compare(SessionManager.IntTriple a, SessionManager.IntTriple b)
					{
						if (a == null && b == null)
							return 0;
						else if (b == null)
							return -1;
						else if (a == null)
							return 1;
						else
						{
							int cmp = NetworkCodes.compareInts(a.weight, b.weight);
							if (cmp == 0)
								return -NetworkCodes.compareInts(a.y, b.y);
							else
								return -cmp;
						}
					}
				});

				// drop an entry equal to the one before it; after a removal the next entry is not compared
				SessionManager.IntTriple prev = null;
				// Equality comes from IntTriple.equals; e.g. three equal neighbours A, A, A leave
				// two entries, the first and the third.
				Iterator<SessionManager.IntTriple> it = results.iterator();
				while (it.hasNext())
				{
					SessionManager.IntTriple r = it.next();
					if (prev != null && prev.equals(r))
					{
						it.remove();
						prev = null;
					}
					else
						prev = r;
				}
			}
		}

		/**
		 * flag is 1 after the local step and 2 after the remote one. Requeueing happens only while
		 * status is 0 and a step remains, so after a failed local step the remote step never runs.
		 */
		protected void postProgress(int flag)
		{
			if (cancelCount > 0)
				return;

			// 15233: search progress message id
			postMessage(15233, instanceCount, flag, this);
			if (status == 0 && (!localDone || !remoteDone))
				WakeLockJobQueue.addJob(this);
		}

		@Override
		public void run()
		{
			// These exits post no message and do not requeue, so the search simply ends.
			if (cancelCount > 0)
				return;

			if (StringUtils.isNullOrEmpty(query))
				return;

			if (handler == null)
				return;

			// One step per run: the local one first, then the remote one on the later run queued
			// by postProgress.
			if (!localDone)
			{
				localDone = true;
				int localStatus = searchLocal();
				if (localStatus == -1)
					status = -1;
				// A return of 0 ends the search silently. -1 sets status to -1, and the progress
				// message still goes out but no requeue follows.
				if (localStatus == 0)
					return;
				postProgress(1);
			}
			else if (!remoteDone)
			{
				remoteDone = true;
				int remoteStatus = searchRemote();
				if (remoteStatus == -1)
					status = -2;
				// Same handling for the remote step; status -2 marks its failure. No requeue
				// follows here, since both flags are now set.
				if (remoteStatus == 0)
					return;
				postProgress(2);
			}
		}
	}

	public static class ForumSearch extends SearchPhase
	{
		private String url;
		protected Element forum;

		public ForumSearch(Element forum, String query, String url, Handler handler)
		{
			super(query, handler);
			this.forum = forum;
			this.url = url;
			// Creating the object is enough to start the search; the job queue later calls run.
			WakeLockJobQueue.addDelayedJob(this, 100);
		}

		@Override
		public int searchLocal()
		{
			// -1 for cancellation or a missing forum, query or handler; a finished scan returns 1
			// even when nothing matches.
			if (cancelCount > 0)
				return -1;

			if (forum == null || query == null || query.length() == 0 || handler == null)
				return -1;

			String lowerQuery = query.toLowerCase();

			// Selects messages of this forum and category with MSG_STATUS 0, newest modification
			// first.
			QueryBuilder builder = new QueryBuilder("FORUM_MESSAGES");
			builder.conditions.put("FORUM_ID", forum.getId());
			builder.conditions.put("FORUM_CAT_ID", forum.getType());
			builder.conditions.put("MSG_STATUS", 0);
			builder.orderBy("MSG_DATE_MOD DESC");

			Cursor c = null;

			try
			{
				c = DbHelper.queryRaw(builder.buildSelect("*"));

				if (c != null && c.getCount() > 0 && c.moveToFirst())
				{
					do
					{
						if (cancelCount > 0)
							return -1;

						boolean matches = false;

						// A row matches when column 14 or column 15 contains the lowercased query;
						// column 15 is read only if column 14 did not match.
						String s = c.getString(14);
						if (s != null && s.toLowerCase().contains(lowerQuery))
							matches = true;

						if (!matches)
						{
							s = c.getString(15);
							if (s != null && s.toLowerCase().contains(lowerQuery))
								matches = true;
						}

						if (matches)
						{
							// Matches go straight into results and matchedIds, without
							// mergeResults or the lock, so they keep the cursor's order until the
							// remote step re-sorts everything.
							int serverId = c.getInt(0);
							int msgNo = c.getInt(1);
							if (matchedIds == null)
								matchedIds = new SessionManager.IntPair.PairSet();
							matchedIds.putPair(serverId, msgNo);
							results.add(new SessionManager.IntTriple(serverId, msgNo, c.getInt(10)));
						}
					}
					while (c.moveToNext());
				}
			}
			finally
			{
				// Runs on every exit, including the cancellation return inside the row loop.
				if (c != null)
				{
					c.close();
				}
			}

			return 1;
		}

		@Override
		public int searchRemote()
		{
			// Returns -1 for cancellation, an empty URL, a non-200 status or a missing data array.
			// Any exception is only logged and still yields 1, so status stays 0.
			if (cancelCount > 0)
				return -1;

			if (url == null || url.length() == 0)
				return -1;

			// Declared outside the try so the exception log can include the body read so far; it
			// stays empty when the failure comes before reading.
			String response = "";
			try
			{
				URL server_url = new URL(url);
				HttpURLConnection con = (HttpURLConnection) server_url.openConnection();
				UserAgentHelper.setUserAgent(con);
				con.setRequestMethod("GET");
				con.setRequestProperty("charset", "utf-8");
				con.setUseCaches(false);

				int responseCode;
				if ((responseCode = con.getResponseCode()) != HttpURLConnection.HTTP_OK)
				{
					AppLogger.logError("FORUMSEARCH", String.format("responseCode error=%s ulr=%s", "Неправильный код ответа = " + String.valueOf(responseCode), url));
					AppLogger.logResponseHeaders(con);
					return -1;
				}

				response = StringUtils.readStream(con.getInputStream());

				ArrayList<SessionManager.IntTriple> result = new ArrayList<>();
				SessionManager.IntPair.PairSet msgIds = new SessionManager.IntPair.PairSet();

				JSONObject jsonObject = new JSONObject(response);

				// An empty or absent error field means success. With an error the lists stay
				// empty, yet mergeResults still runs and re-sorts the local results.
				String errorCode = JsonUtils.optString(jsonObject, "error", "");

				if (errorCode.length() == 0)
				{
					JSONArray jsonArray = JsonUtils.optJsonArray(jsonObject, "data", null);
					if (jsonArray != null)
					{
						for (int i = 0; i < jsonArray.length(); i++)
						{
							Object oo = jsonArray.get(i);
							if (oo instanceof JSONObject)
							{
								JSONObject data = (JSONObject) oo;
								// Absent fields default to -1. Entries missing any of the three
								// values or holding a negative one are skipped, as are elements
								// that are not objects.
								int serverId = JsonUtils.optInt(data, "serverid", -1);
								int msgNo = JsonUtils.optInt(data, "msgno", -1);
								int timeRecv = JsonUtils.optInt(data, "timerecv", -1);
								if (serverId < 0 || msgNo < 0 || timeRecv < 0)
									continue;
								result.add(new SessionManager.IntTriple(serverId, msgNo, timeRecv));
								msgIds.putPair(serverId, msgNo);
							}
						}

						if (result.size() == 0)
						{
							String msg = String.format("data is empty json url=%s json=%s", url, response);
							AppLogger.logInfo("FORUMSEARCH", msg);
						}
					}
					else
					{
						AppLogger.logError("FORUMSEARCH", String.format("no data in json url=%s json=%s", url, response));
						return -1;
					}
				}
				else
				{
					String msg = String.format("error in json=%s url=%s jsontext=%s", errorCode, url, response);
					AppLogger.logInfo("FORUMSEARCH", msg);
				}

				mergeResults(result, msgIds);
			}
			catch (Exception e)
			{
				AppLogger.logException(e);
				AppLogger.logErrorWithThrowable("FORUMSEARCH", String.format("except url=%s server_response=%s", url, response), e);
			}

			return 1;
		}
	}

	public static class MessageSearch extends SearchPhase
	{
		private String url;
		private int userId;

		public MessageSearch(int userId, String query, String url, Handler handler)
		{
			super(query, handler);
			this.userId = userId;
			this.url = url;
			WakeLockJobQueue.addDelayedJob(this, 10);
		}

		@Override
		public int searchLocal()
		{
			// Has no null check of its own; run already returns before this step when the query is
			// empty or the handler is null.
			String lowerQuery = query.toLowerCase();

			// Selects this user's rows with the MSG_SERSTATUS< condition set to 3, newest first.
			// Only column 6 is searched, and columns 0, 1 and 5 form the IntTriple.
			QueryBuilder builder = new QueryBuilder("MSGS");
			builder.conditions.put("MSG_USER_ID", userId);
			builder.conditions.put("MSG_SERSTATUS<", 3);
			builder.orderBy("MSG_DATE DESC");

			Cursor c = null;

			try
			{
				c = DbHelper.queryRaw(builder.buildSelect("*"));

				if (c != null && c.getCount() > 0 && c.moveToFirst())
				{
					do
					{
						// Here cancellation is noticed only inside the row loop, so a cancel made
						// before the scan still runs the query.
						if (cancelCount > 0)
							return -1;

						boolean matches = false;

						String s = c.getString(6);
						if (s != null && s.toLowerCase().contains(lowerQuery))
							matches = true;

						if (matches)
						{
							int serverId = c.getInt(0);
							int msgNo = c.getInt(1);
							if (matchedIds == null)
								matchedIds = new SessionManager.IntPair.PairSet();
							matchedIds.putPair(serverId, msgNo);
							results.add(new SessionManager.IntTriple(serverId, msgNo, c.getInt(5)));
						}
					}
					while (c.moveToNext());
				}
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}
			}

			return 1;
		}

		@Override
		public int searchRemote()
		{

			// Same request, parsing, return values and merge as ForumSearch.searchRemote, logged
			// under MSGSEARCH.
			if (cancelCount > 0)
				return -1;

			if (url == null || url.length() == 0)
				return -1;

			String response = "";
			try
			{
				URL server_url = new URL(url);
				HttpURLConnection con = (HttpURLConnection) server_url.openConnection();
				UserAgentHelper.setUserAgent(con);
				con.setRequestMethod("GET");
				con.setRequestProperty("charset", "utf-8");
				con.setUseCaches(false);

				int responseCode;
				if ((responseCode = con.getResponseCode()) != HttpURLConnection.HTTP_OK)
				{
					AppLogger.logError("MSGSEARCH", String.format("responseCode error=%s url=%s", "Неправильный код ответа = " + String.valueOf(responseCode), url));
					AppLogger.logResponseHeaders(con);
					return -1;
				}

				response = StringUtils.readStream(con.getInputStream());

				JSONObject jsonObject = new JSONObject(response);
				ArrayList<SessionManager.IntTriple> result = new ArrayList<>();
				SessionManager.IntPair.PairSet msgIds = new SessionManager.IntPair.PairSet();

				String errorCode = JsonUtils.optString(jsonObject, "error", "");

				if (errorCode.length() == 0)
				{
					JSONArray jsonArray = JsonUtils.optJsonArray(jsonObject, "data", null);
					if (jsonArray != null)
					{
						for (int i = 0; i < jsonArray.length(); i++)
						{
							Object oo = jsonArray.get(i);
							if (oo instanceof JSONObject)
							{
								JSONObject data = (JSONObject) oo;
								int serverId = JsonUtils.optInt(data, "serverid", -1);
								int msgNo = JsonUtils.optInt(data, "msgno", -1);
								int timeRecv = JsonUtils.optInt(data, "timerecv", -1);
								if (serverId < 0 || msgNo < 0 || timeRecv < 0)
									continue;
								result.add(new SessionManager.IntTriple(serverId, msgNo, timeRecv));
								msgIds.putPair(serverId, msgNo);
							}
						}

						if (result.size() == 0)
						{
							String msg = String.format("data is empty json url=%s json=%s", url, response);
							AppLogger.logInfo("MSGSEARCH", msg);
						}
					}
					else
					{
						AppLogger.logError("MSGSEARCH", String.format("no data in json url=%s json=%s", url, response));
						return -1;
					}
				}
				else
				{
					String msg = String.format("error in json=%s url=%s jsontext=%s", errorCode, url, response);
					AppLogger.logInfo("MSGSEARCH", msg);
				}

				mergeResults(result, msgIds);
			}
			catch (Exception e)
			{
				AppLogger.logException(e);
				AppLogger.logErrorWithThrowable("MSGSEARCH", String.format("except url=%s server_response=%s", url, response), e);
			}

			return 1;
		}
	}
}
