package ru.talvovan.app_288000059642.network;

import android.database.Cursor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.MultipartWriter;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;

public class AttachmentSender extends RequestJob {
	private String body = null;
    /**
     * Set by uploadImage to the HTTP status of the latest upload. It is reset to 0 before each
     * lookup and each upload, so it stays 0 when no request was made.
     */
    public int responseCode = 0;
	public String errorMessage = "";
	public String errorDetail = "";
	
	public static boolean isLocalBuf(int type, String text) {
		if(text == null) return false;
		if( (type == 4) || (type == MarkManager.getOwnerId()) )
		{
			return text.contains("localbuf://");
		}
		return false;
		
	}
	
	/**
	 * True for the content of a mark (owner type) that holds local attachment references, which
	 * must be uploaded before the mark is sent.
	 */
	public static boolean isMarkContent(int ownerId, String text) {
		return ownerId == MarkManager.getOwnerId() && text != null && text.contains("localbuf://");
	}

	public AttachmentSender() { super(); }
	public AttachmentSender(int type, int subcategory) {
		super(type, subcategory);
	}
	
	// Uploads every "localbuf://<key>/" reference in the body and replaces it with the server URL
	private int replaceLocalBufs()
	{
		if(body == null) return 0;
		HashMap<String, String> refs = new HashMap<String, String>();
		String uploadUrl = SessionManager.replaceTemplateTokens(TalvovanUrls.sendFilesUrl());
		int cnt = 0;
		StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(body);
		while(!tokenizer.isAtEnd()) {
			tokenizer.nextToken("localbuf://");
			// When no further marker is found, the scan ends here without counting anything.
			if(tokenizer.isAtEnd()) break;
			String ref = tokenizer.nextToken("/");
			if(ref == null || ref.isEmpty()) continue;
			ref = "localbuf://" + ref + "/";
			
			// cnt counts every occurrence, so a key that appears twice counts 2 and is looked up
			// twice, while refs keeps one entry per key.
			cnt++;
			String localRef = ref;
			String newRef = loadAttachment(localRef, uploadUrl);

			if(StringUtils.isEmptyString(newRef))
			{
				// The first failed upload aborts the whole pass and leaves the body unchanged.
				// Returning 0 stops send from rewriting the buffer, and errorCode stops it from
				// sending the job.
				errorCode = -19;
	    		return 0;
			}
			
			refs.put(localRef, newRef);
		}
		
		// Replacement happens only after all uploads succeed. Both the key and the value are
		// taken literally.
		for(Map.Entry<String, String> e : refs.entrySet())
		{
			body = body.replace(e.getKey(), e.getValue());
			// For each distinct replaced key, a SendAttachments statement is built from that key,
			// logged and then executed against the database.
			String sql = SqlQueries.SendAttachments.selectByLocalKey(e.getKey());
			AppLogger.logError("SENDATTACH", sql);
		    DbHelper.execSql(sql);
		}
		return cnt;
	}
	
	private void readBody()
	{
		if(getType() == 4)
		{
			// For type 4 the layout is an int length at offset 1, then a 24-byte block, then the
			// text. The text length is therefore length minus 24: a stored 124 gives a 100-long
			// string.
			readBuffer.setPosition(1);
			int length = readBuffer.readInt();
			readBuffer.skip(24);
			body = readBuffer.readStringOfLength(length - 24);
		}else if(getType() == MarkManager.getOwnerId()) {
			// For the mark owner type the body is the string read at offset 63.
			readBuffer.setPosition(63);
			body = readBuffer.readString(true);
		}		
	}

	private void writeBody()
	{
		if(getType() == 4)
		{
			// Writes at the same offsets that readBody reads from. The mark is taken at the length
			// field at offset 1, the same 24-byte block is skipped, and rollbackLength is applied
			// once the new text is written.
			readBuffer.setPosition(1);
			readBuffer.mark();
			readBuffer.skip(24);
			readBuffer.writeUtf8String(body);
			readBuffer.rollbackLength();
		}else if(getType() == MarkManager.getOwnerId()) {
			// The text goes back under tag 63, the place readBody reads it from for this type.
			readBuffer.writeTagged(63, body);
			readBuffer.finishLength();
		}
	}

	/**
	 * Returns the server URL for one local key, or null. A non-empty URL in column 1 comes from an
	 * earlier upload and is returned without any request; otherwise the blob in column 2 is
	 * uploaded with the content type in column 3.
	 */
	private String loadAttachment(String link, String uploadUrl)
    {
    	String newRef = null;
    	
    	responseCode = 0;
    	errorMessage = "";
    	errorDetail = "";
    	
		String sql = SqlQueries.SendAttachments.buildSelectByUrl(link);
    	Cursor attCursor = null;
    	
    	try
    	{
    		attCursor = DbHelper.queryRaw(sql);
		    if(attCursor != null && attCursor.getCount() > 0 && attCursor.moveToFirst()) {
	    		String attUrl = attCursor.getString(1); 
	    		String attContentType = null; 
	    		byte[] attData = null;

	    		if(!StringUtils.isEmptyString(attUrl)) {
	    			newRef = attUrl; 
    			} else {
    				attData = attCursor.getBlob(2);
    				attContentType = attCursor.getString(3);
            		newRef = uploadImage(uploadUrl, attContentType, attData);
            	    String error = errorMessage;
            	    
            		if(StringUtils.isEmptyString(newRef)) {
			    		// On failure the stored reason prefers the HTTP response message, then
			    		// uploadImage's detail text, then a fixed unknown-error text, so the
			    		// record never gets an empty reason.
			    		if(StringUtils.isEmptyString(error)) error = errorDetail;
			    		if(StringUtils.isEmptyString(error)) error = "Неизвестная ошибка";
            		}
        		    
        		    // The outcome and the HTTP code are written back after every upload attempt,
        		    // whether it succeeded or failed.
        		    SqlQueries.SendAttachments.updateResponse(link, newRef, responseCode, error);
            	}
		    } else {
		    	// A key with no database row returns null, which replaceLocalBufs treats as a
		    	// failed upload.
		    	errorDetail = "изображение отсутствует в базе";
	    		AppLogger.logError("SEND_ATTACH", errorDetail + " " + link);
		    }
    	}
    	finally
    	{
    		if(attCursor != null) attCursor.close();
    	}
		
		return newRef;
	}
	
	
	private String uploadImage(String uploadUrl, String contentType, byte[] attData)
	{
		String newRef = null;
	    responseCode = 0;
	    String imgExt = "";
	    errorMessage = "";
	    errorDetail = "";
		
		HttpURLConnection c = null;
		try
		{
	        c = (HttpURLConnection) new URL(uploadUrl).openConnection();
	        UserAgentHelper.setUserAgent(c);
	        c.setDoOutput(true);
	        // Redirects are not followed, so a 3xx reply counts as a failed upload below.
	        c.setInstanceFollowRedirects(false);
			c.setRequestMethod("POST");
	        c.setUseCaches(false);
	        
			String boundary = String.format("----bimv%safdtre%d", "1.0.304.0", System.currentTimeMillis());
	        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	        DataOutputStream os = new DataOutputStream(c.getOutputStream());
	        MultipartWriter.writeBoundary(os, boundary);
	        ApplicationCustom.getAppContext().getContentResolver();
	        
	        if(contentType != null) {
	        	// The extension is the content type minus "image/": "image/png" gives "png", while
	        	// a null type or "image/" alone falls back to "jpg".
	        	imgExt = contentType.replace("image/", "");
	        }
	       	if(imgExt.length() == 0) imgExt = "jpg"; 
	       	
	        String header = String.format("Content-Disposition: form-data; name=\"file0\"; filename=\"%s\"",String.format("photo_0.%s", imgExt));
    	    MultipartWriter.writeBinaryPart(os, boundary, header, contentType, attData, false);
    	    MultipartWriter.writeCloseBoundary(os, boundary);
    	    os.close();
	        
	        responseCode = c.getResponseCode();
	        // Any status other than 200 returns here with errorMessage and errorDetail set.
	        // Returning inside the try skips the generic detail that is set after the catch
	        // blocks.
	        if (responseCode != HttpURLConnection.HTTP_OK) {
	        	errorMessage = c.getResponseMessage();
	        	errorDetail = String.format("неправильный код ответа = %d", responseCode);
	            AppLogger.logError("SEND_ATTACH", String.format("sending images error url=%s error=%s response=%s", uploadUrl, errorMessage, responseCode));
	            AppLogger.logResponseHeaders(c);
	        	return null;
	        }
	        
	    	String json = StringUtils.readStream(c.getInputStream());
	    	HashMap<String, String> params = new HashMap<String, String>();
	    	JSONObject jsonOut = new JSONObject(json);
	    	JsonUtils.flattenJson(null, jsonOut, params);
	        // Success needs both status 0 and a non-empty "files[0].full" value in the flattened
	        // JSON; that value becomes the new reference.
	        int errCode = JsonUtils.getIntParam(params, "status");
	        String fullUrl = JsonUtils.getStringParam(params, "files[0].full", null);
	        if((errCode == 0) && !StringUtils.isEmptyString(fullUrl)) {
	        	newRef = fullUrl;
	        } else {
	        	StringBuilder errorsSb = new StringBuilder();
	        	// The error text joins the values of every flattened key containing "error", in
	        	// HashMap order, which is unspecified.
	        	for(Map.Entry<String, String> i : params.entrySet())
	        	{
	        		if(i.getKey().contains("error")) {
	        			if(errorsSb.length() > 0) errorsSb.append(", ");
	        			errorsSb.append(i.getValue());
	        		}
	        	}
	        	String errorText = errorsSb.toString();
	        	if(StringUtils.isEmptyString(errorText)) errorText = "Неизвестная ошибка";
	            AppLogger.logError("SEND_ATTACH", String.format("sending images error = %s url=%s", errorText, uploadUrl));
	            AppLogger.logError("SEND_ATTACH", String.format("sending images response with error = %s", json));
	            // This return leaves errorMessage and errorDetail empty, so loadAttachment records
	            // the fixed unknown-error text.
	            return null;
	        }

		} catch (IOException e) {
		    AppLogger.logException(e);
			AppLogger.logErrorWithThrowable("SEND_ATTACH", String.format("sending images ioexception post urlimg=%s", uploadUrl), e);
		} catch (Exception e) {
		    AppLogger.logException(e);
		    AppLogger.logErrorWithThrowable("SEND_ATTACH", String.format("exception sending post urlimg=%s", uploadUrl), e);
	    } finally {
	    	if(c != null) c.disconnect();
	    }

    	// Only a caught exception reaches this point with newRef still null.
    	if(newRef == null) {
    		errorDetail = "ошибка при отправке изображений на сервер";
    	}

		return newRef;
	}

	
	public String getBody() { return body; }
	
	@Override
	public void send(NClient client) throws IOException, InterruptedException, NetworkException {
    	int cnt = 0;
        readBuffer.rollbackLength();
		readBody();
		cnt = replaceLocalBufs();
		// The buffer is rewritten only when at least one marker was replaced. With no markers the
		// original bytes are sent unchanged.
		if(cnt > 0) writeBody();
	    // After a failed upload errorCode is -19, so nothing is sent. Otherwise position 0 rewinds
	    // the buffer past the reads and writes above.
	    if(errorCode == 0)
	    {
	        readBuffer.setPosition(0);
	        super.send(client);
	    }
    }

	@Override
	public void writeParams(HashMap<String, String> m) {
		super.writeParams(m);
		// Adds job_mode=attachments after the parent's entries, replacing any job_mode the parent
		// put.
		m.put("job_mode", "attachments");
	}
	
}
