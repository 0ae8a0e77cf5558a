/*
 * Reports local notification status changes to the server. loadNotifications reads the rows to
 * send and builds a JSON object mapping uuid to status, together with the set of row ids it
 * covers. send posts notificationsJson as one multipart field and turns the HTTP and JSON outcome
 * into errorCode. The parent send runs afterwards on every path.
 */
package ru.talvovan.app_288000059642.network;

import android.database.Cursor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.MultipartWriter;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;

public class NotificationSender extends NetJob {
	
    /**
     * The result of loadNotifications: json holds the payload and ids the local row ids it was
     * built from. ids stays null until the first addId, and repeated ids are kept once.
     */
    public static class NotificationBatch {
    	public HashSet<Integer> ids = null;
    	public String json = null;
    	public void addId(int id) 
    	{
    		if(ids == null) ids = new HashSet<Integer>();
    		ids.add(id);
    	}
    }
    
    public String notificationsJson = null;
    
	private static HashMap<Integer, String> statusNames = null;
	
	/**
	 * Fills the shared status-name map only once; later calls find it non-null and do nothing.
	 */
	private static void initStatusNames()
	{
		if(statusNames == null) {
			statusNames = new HashMap<Integer, String>();
			statusNames.put(2, "accept");
			statusNames.put(3, "decline");
			statusNames.put(-42, "ignore");
			statusNames.put(1, "read");
		}
	}

	/**
	 * Returns 0 when the JSON has a true "status" and -500 when status is false or absent, logging
	 * any "errors" object as a warning. Returns -400 when the text cannot be parsed.
	 */
	private int parseResponse(String json)
    {
    	try
        {
    		JSONObject jsonRoot = JsonUtils.parseJsonObject(json);

            boolean status = JsonUtils.optBoolean(jsonRoot, "status", false);
    		if( !status )
    		{
    			try
    			{
    				JSONObject errors = JsonUtils.optJsonObject(jsonRoot, "errors", null);
	            	if(errors != null) AppLogger.logWarning("NJSUSTB", errors.toString());
    			} catch (Exception e) { 
        			AppLogger.logError("NJSUSTB", String.format("except parseResponse %s", json));
        		}
        		return -500;
    		}
    		
        } catch (Exception e) { 
			AppLogger.logError("NJSUSTB", String.format("except parseResponse %s", json)); 
    		return -400;
        }
    	
    	return 0;
    }

	
	public static NotificationBatch loadNotifications()
	{
        NotificationSender.NotificationBatch batch = new NotificationSender.NotificationBatch();
		initStatusNames();
	    SqlQueries.Query sql;
	    Cursor cursor = null;
	    StringBuilder json = new StringBuilder();
	    int cnt = 0;
	    
	    try
	    {
		    sql = SqlQueries.UcbMessages.selectSending();
		    cursor = DbHelper.queryRaw(sql);
		    if(cursor != null && cursor.getCount() > 0) {
		        if(cursor.moveToFirst()) {
		        	do {
			        	int rowId = cursor.getInt(0);
			        	String uuid = cursor.getString(3);
			        	int status = cursor.getInt(5);
			        	
			        	// Rows with uuid "a" and status 2, then uuid "b" and status 1, build
			        	// {"a":2,"b":1}; the closing brace is appended after the loop.
			        	json.append(cnt == 0 ? "{" : ",");
			        	json.append(String.format("\"%s\":%d", uuid, status));
			        	batch.addId(rowId);
			        	cnt++;
		        	} while(cursor.moveToNext());
		        }
		    }
	    }
	    finally
	    {
	    	if(cursor != null) cursor.close();
	    }
	    
	    // No rows gives null rather than an empty batch, so callers must check for null.
	    if(cnt == 0) return null;
	 
	    batch.json = json.append("}").toString();
	    return batch;
	}

	
	@Override
	public void send(NClient agent) throws IOException, InterruptedException, NetworkException {
		try
		{
	        // A null or empty payload sends nothing and leaves errorCode untouched, yet the outer
	        // finally still calls the parent send.
	        if(notificationsJson == null || notificationsJson.length() == 0) return;
		    
		    String url = SessionManager.replaceTemplateTokens(TalvovanUrls.changeNotificationStateUrl());
		    // errorCode meanings: -100 means no URL, -200 a reply other than 200, -300 an empty
		    // body and -900 any exception while sending. Otherwise parseResponse sets the code.
		    if(StringUtils.isEmptyString(url)) { errorCode = -100; return; }
		    
	        HttpURLConnection c = null;
	        try {
	            c = (HttpURLConnection) new URL(url).openConnection();
	            UserAgentHelper.setUserAgent(c);
	            c.setDoOutput(true);
	            c.setInstanceFollowRedirects(false);
	    		c.setRequestMethod("POST");
	            c.setUseCaches(false);
	            
	    		String boundary = String.format("----bimv%snjsustb%d", "1.0.304.0", System.currentTimeMillis());
	            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	            DataOutputStream os = new DataOutputStream(c.getOutputStream());
	            try {
	            MultipartWriter.writeBoundary(os,boundary);
	    	    MultipartWriter.writeFormField(os, boundary, "notifications", notificationsJson, false);
	    	    MultipartWriter.writeCloseBoundary(os, boundary);
	            } finally {
	            	// The stream is closed even if writing a part throws, and before the response
	            	// is read.
	            	os.close();
	            }
	            
	            int response = c.getResponseCode();
	            if (response != HttpURLConnection.HTTP_OK) {
	            	  errorCode = -200;
	                  AppLogger.logError("NJSUSTB", String.format("error code=%d url=%s", response, url));
	                  AppLogger.logResponseHeaders(c);
	                  return;
	            }
				
				String json = StringUtils.readStream(c.getInputStream());
				if(json == null || json.length() == 0) {
					errorCode = -300;
					AppLogger.logError("NJSUSTB", String.format("error url=%s empty json", url));
					return;
				}
				errorCode = parseResponse(json);

	    	} catch (Exception e) {
	    		// Exceptions are not rethrown; they become -900 and the connection is still
	    		// disconnected below.
	    		errorCode = -900;
	    		AppLogger.logErrorWithThrowable("NJSUSTB", String.format("except sending json to %s", url), e);
	    	} finally {
	    		if(c != null) c.disconnect();
	    	}
		}
		finally
		{
			// Runs on every exit, including early returns and caught failures, so the parent send
			// always runs after errorCode is settled.
			super.send(agent);
		}		
	}
	
}
