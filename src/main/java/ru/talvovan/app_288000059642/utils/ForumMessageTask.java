/*
 * Sends a forum message to the server as a multipart/form-data POST on a background task and
 * reports how it went. onPreExecute starts a progress job and clears the error and the posted
 * message. doInBackground picks one of two endpoints and writes the subject, message text,
 * importance flag, an optional reply target and any image parts, then reads the JSON reply through
 * parseResponse. onPostExecute notifies ForumModule on success, posts a PostResult event in every
 * case and ends the job. errorMessage is the shared state: any failing step sets it, and it
 * staying null is what marks success.
 */
package ru.talvovan.app_288000059642.utils;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.TimeZone;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.bbcode.StringUtils;

public class ForumMessageTask extends BaseAsyncTask {

    /**
     * Payload of the completion event; errorText is null exactly when the post succeeded.
     */
    public static class PostResult {
        public Element forumPost;
        public String errorText;

        public PostResult(Element forumPost, String errorText) {
            this.forumPost = forumPost;
            this.errorText = errorText;
        }
    }

    /**
     * The compress format also chooses the part's MIME type and file extension, so only JPEG and
     * PNG attachments are ever uploaded.
     */
    public static class ImageAttachment {
        public Bitmap bitmap;
        public Bitmap.CompressFormat compressFormat;

        public ImageAttachment(Bitmap bitmap, Bitmap.CompressFormat compressFormat) {
            this.bitmap = bitmap;
            this.compressFormat = compressFormat;
        }
    }

    public Element forumPost;
    public String messageText;
    public String subject;
    public ArrayList<ImageAttachment> attachments;
    public boolean useAltEndpoint;
    public boolean useActionId;
    public boolean isImportant;
    public int parentId;
    public int serverId;
    public int msgNo;
    public String postUrl;
    public String errorMessage;
    /**
     * Filled from posted_message in a 200 reply and passed to ForumModule only when errorMessage
     * is still null.
     */
    private String postedMessage;

    public ForumMessageTask(Element forumPost, String messageText, boolean useAltEndpoint, boolean isImportant, boolean useActionId, int parentId, int serverId, int msgNo, ArrayList<ImageAttachment> attachments, LinkedHashMap<Uri, String> uriMap) {
        this.postedMessage = null;
        new JSONArray();
        new ArrayList();
        this.forumPost = forumPost;
        this.messageText = messageText;
        // The subject is read from the post title once, here, so a later title change does not
        // alter the request.
        this.subject = forumPost.getTitle();
        this.useAltEndpoint = useAltEndpoint;
        this.isImportant = isImportant;
        this.useActionId = useActionId;
        this.parentId = parentId;
        this.serverId = serverId;
        this.msgNo = msgNo;
        this.attachments = attachments;
    }

    // Multipart boundary: a fixed prefix followed by the current UTC time.
    private String buildBoundary() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mmddyyyyhhmmssSSS");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return String.format("%s%s", new Object[]{"RVSCenterForumsPostMessageTask", simpleDateFormat.format(new Date())});
    }

    @Override
    protected Void doInBackground(Void... voids) {
        HttpURLConnection httpURLConnection = null;
        try {
            String boundary = buildBoundary();
            String baseUrl;
            if (this.useAltEndpoint) {
                baseUrl = TalvovanUrls.getForumCommentPostUrl();
            } else {
                baseUrl = TalvovanUrls.getForumMessagePostUrl();
            }
            this.postUrl = baseUrl;
            // Template tokens are replaced before the connection opens, so both the request and
            // the logged URL use the resolved address.
            this.postUrl = SessionManager.replaceTemplateTokens(this.postUrl);
            httpURLConnection = (HttpURLConnection) new URL(this.postUrl).openConnection();
            UserAgentHelper.setUserAgent(httpURLConnection);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream toClient = new DataOutputStream(httpURLConnection.getOutputStream());
            MultipartWriter.writeBoundary(toClient, boundary);
            MultipartWriter.writeFormField(toClient, boundary, "subject", this.subject, false);
            // orDefault turns a null text into an empty string, and the UTF-8 bytes keep non-ASCII
            // text intact.
            MultipartWriter.writeByteField(toClient, boundary, "message", StringUtils.prepareText(String.format("%s", new Object[]{StringUtils.orDefault(this.messageText, "")})).getBytes("UTF-8"), true);
            MultipartWriter.writeFormField(toClient, boundary, "is_important", this.isImportant ? "1" : "0", true);
            if (this.useAltEndpoint) {
                // A reply target is sent only to the alternate endpoint, and a positive parentId
                // takes priority. Otherwise both serverId and msgNo must be non-negative: parentId
                // 0, serverId 3, msgNo 0 sends server_id=3 and msg_no=0, while either one negative
                // sends no target.
                if (this.parentId > 0) {
                    MultipartWriter.writeFormField(toClient, boundary, this.useActionId ? "action_id" : "parent_id", String.valueOf(this.parentId), true);
                } else if (this.serverId >= 0 && this.msgNo >= 0) {
                    MultipartWriter.writeFormField(toClient, boundary, "server_id", String.valueOf(this.serverId), true);
                    MultipartWriter.writeFormField(toClient, boundary, "msg_no", String.valueOf(this.msgNo), true);
                }
            }
            int i = 0;
            // The index both walks the list and names each file, so a PNG third in the list goes
            // out as image_for_upload_2.png. Null entries are skipped but still advance i, so
            // names keep list positions.
            while (this.attachments != null && this.attachments.size() > 0 && i < this.attachments.size()) {
                ImageAttachment imageAttachment = (ImageAttachment) this.attachments.get(i);
                if (imageAttachment != null) {
                    // Any exception while turning one bitmap into a stream or writing its part
                    // drops only that image; the loop continues with the next one.
                    try {
                        InputStream imageStream = ScreenUtils.bitmapToStream(imageAttachment.bitmap, imageAttachment.compressFormat);
                        if (imageStream != null) {
                            String mimeType = null;
                            String extension = null;
                            switch (imageAttachment.compressFormat) {
                                case JPEG:
                                    mimeType = "image/jpeg";
                                    extension = ".jpg";
                                    break;
                                case PNG:
                                    mimeType = "image/png";
                                    extension = ".png";
                                    break;
                            }
                            // A format other than JPEG or PNG leaves both values null, and that
                            // image is left out.
                            if (!(mimeType == null || extension == null)) {
                                MultipartWriter.writeStreamPart(toClient, boundary, String.format("Content-Disposition: form-data; name=\"image_file[]\"; filename=\"%s\"", new Object[]{String.format("image_for_upload_%d%s", new Object[]{Integer.valueOf(i), extension})}), mimeType, imageStream, true);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                i++;
            }
            MultipartWriter.writeCloseBoundary(toClient, boundary);
            // The closing boundary must be written before the response code is read, since reading
            // it completes the request.
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == 200) {
                HashMap<String, String> response = parseResponse(StringUtils.readStream(httpURLConnection.getInputStream()));
                // parseResponse may already have set errorMessage, so posted_message is used only
                // if the reply passed its checks.
                if (this.errorMessage == null) {
                    this.postedMessage = response.get("posted_message");
                    if (StringUtils.isEmpty(this.postedMessage)) {
                        this.errorMessage = "Нет данных о сообщении";
                    }
                }
            } else {
                // A non-200 status is treated as failure without reading the body; the status, URL
                // and response headers are logged.
                this.errorMessage = "Неправильный ответ от сервера";
                AppLogger.logInfo("FMPAT", String.format("response_code=%d url=%s error=%s", new Object[]{Integer.valueOf(responseCode), this.postUrl, this.errorMessage}));
                AppLogger.logResponseHeaders(httpURLConnection);
            }
        } catch (IOException e) {
            AppLogger.logException(e);
            AppLogger.logErrorWithThrowable("FMPAT", String.format("Error sending forum message - post url=%s", new Object[]{this.postUrl}), e);
            // An IOException from opening, writing or reading the connection ends up here; errors
            // from individual images were already caught above.
            this.errorMessage = NClient.getNetworkErrorMessage(" - не удалось сделать запрос на сервер");
        } finally {
            // Disconnecting in finally releases the connection on success, on error status and on
            // exception alike.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        boolean success = true;
        try {
            if (this.errorMessage != null) {
                success = false;
            }
            if (success) {
                ForumModule.onMessagePosted(this.forumPost, this.postedMessage);
            }
            // The event is posted on both success and failure; listeners tell them apart by
            // errorText.
            EventBus.post(160, 0, 0, new PostResult(this.forumPost, this.errorMessage));
        } finally {
            // Ending the job in finally matches the startJob in onPreExecute even if the
            // notification throws.
            JobWorker.endJob();
        }
    }

    public HashMap<String, String> parseResponse(String str) {
        HashMap<String, String> hashMap = new HashMap();
        try {
            JSONObject json = new JSONObject(str);
            String errorText = JsonUtils.optString(json, "error_text", "");
            // A non-empty error_text becomes the error, but the check below replaces it when
            // posted_message is missing.
            if (errorText.length() > 0) {
                this.errorMessage = errorText;
            }
            // posted_message must be present as a JSON object; only then is its string form stored
            // under the same key.
            if (JsonUtils.optObject(json, "posted_message", null) == null) {
                this.errorMessage = "Неправильный формат ответа";
            } else {
                hashMap.put("posted_message", JsonUtils.optString(json, "posted_message", ""));
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logErrorWithThrowable("CBCNA", "error parseResponse()=" + str, e);
            this.errorMessage = "Неправильный формат ответа";
        }
        return hashMap;
    }

    @Override
    protected void onPreExecute() {
        JobWorker.startJob("Отправка сообщения...");
        // Both fields are cleared before the background work, so the result reflects only this
        // run.
        this.errorMessage = null;
        this.postedMessage = null;
    }
}
