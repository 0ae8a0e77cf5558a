/*
 * Builds an outgoing chat message and reports it on the EventBus with event 182. Locally attached
 * images are stored in ImageCache and added as BBCode image tags before the message text. If there
 * are files to upload, UploadTask sends them one by one as multipart POSTs in the background and
 * appends a files_json tag to the same SendResult before posting it. If any upload fails, the
 * files already uploaded are deleted through their delete URLs. onPreExecute starts a JobWorker
 * job and onPostExecute ends it.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.TimeZone;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries.SendAttachments;
import ru.talvovan.app_288000059642.appinfo.MsgSubscr;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.SessionManager;

/**
 * Отпрака сообщений - собственно прикрепление файлов, входящие в сообщение
 */
public class AttachmentSender {

    /**
     * SendResult.code is set to one of these two values, and isSuccess compares against
     * successCode.
     */
    public static int successCode=0;
    public static int failureCode=-1;

    /**
     * Вначале отсылаем аттачи - если надо. Помещаем пока в буфера, а как всё готово - посылаем
     */
    public static void send(
            int chatId,
            final String content,
            final String tag,
            final LinkedHashMap<Object,String> attachments,
            final LinkedHashMap<Uri,String> attachmentsToUpload,
            final Context context)
    {
        // получаем целевые аттачи
        // сначала проверим - это аттачи с локальных
        String lastErrMessage=null;
        // Counts images actually stored; it is used only to set SendResult.attached.
        int attachedImgCnt=0;
        // Image tags are appended while the loop runs and the plain text only afterwards, so the
        // images always come before the text.
        BbCodeBuilder bbcodeBuilder= BbCodeBuilder.newDefaultBuilder();
        // Stays true unless an UploadTask takes over posting the result.
        boolean sendNow=true;
        try {
            if (attachments != null && attachments.size() > 0) {
                // One id is taken per call and the same fileId is passed to storeWithId for every
                // attachment in this call.
                int fileId = MsgSubscr.instance.nextIncrementId();
                ContentResolver contentResolver = null;
                for (Map.Entry<Object, String> item : attachments.entrySet()) {
                    Object obj = item.getKey();
                    // Null keys are skipped without setting an error.
                    if (obj == null) {
                        continue;
                    }
                    // The resolver is fetched once, on the first non-null key.
                    if (contentResolver == null) {
                        contentResolver = context.getContentResolver();
                    }
                    if (obj instanceof String && ((String) obj).startsWith("localbuf://")) {
                        // картинка из локального хранилища
                        String query = SendAttachments.buildSelectByUrl((String) obj);
                        Cursor cursor = null;
                        try {
                            cursor = DbHelper.queryRaw(query);
                            // With no matching row nothing is added and no error is set, so the
                            // attachment is silently dropped.
                            if (cursor != null && cursor.getCount() > 0) {
                                if (cursor.moveToFirst()) {
                                    // Column 2 of the row returned by buildSelectByUrl holds the
                                    // image bytes.
                                    byte[] fileContent = cursor.getBlob(2);
                                    final String localUrl = ImageCache.storeWithId("MSGS",
                                            2,
                                            chatId,
                                            fileId,  // special file id
                                            0,
                                            item.getValue(), // ext
                                            fileContent);
                                    // After the bytes are cached, the SQL built from the same
                                    // localbuf key is executed.
                                    String q = SendAttachments.selectByLocalKey((String) obj);
                                    DbHelper.execSql(q);
                                    // tag
                                    bbcodeBuilder.appendImage(localUrl, localUrl);
                                    attachedImgCnt++;
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        // Skips the Uri branch for this key.
                        continue;
                    }
                    if (obj instanceof Uri) {
                        // подключаем к буферу за счёт bbcode
                        // аккуратно с обработкой и не уронить по OutOfMemory
                        Uri currUri = (Uri) obj;
                        // Starts as "" so the outer catch can still log a value if it fails before
                        // the mime value is read.
                        String curValue = "";
                        InputStream fileStream = null;
                        try {
                            // качаем в изнутренний буффер
                            fileStream = contentResolver.openInputStream(currUri);
                            // получаем extention
                            String curExt = item.getValue(); // mime-type
                            if (curExt != null) {
                                curExt = curExt.replace("image/", "");
                            } else {
                                curExt = "";
                            }
                            // A null value, or the bare "image/", ends up empty and falls back to
                            // "jpg".
                            if (curExt.length() == 0)
                                curExt = "jpg";
                            Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;
                            // Only an extension containing "png" selects PNG. Every other value,
                            // such as "jpeg" or "gif", is recompressed as JPEG.
                            if ( curExt.toLowerCase().contains( "png" ) ) {
                                fmt = Bitmap.CompressFormat.PNG;
                            }
                            // storeWithId receives the raw mime value; curExt is used only to pick
                            // the format and in the log message.
                            curValue = item.getValue();
                            // уменьшим, если очень большой, и переконвертим
                            InputStream scaledStream = ScreenUtils.scaleBitmapToStream(fileStream, 1600, fmt);
                            PacketBuffer buf = new PacketBuffer();
                            try {
                                buf.readFrom(scaledStream);
                                // Rewinds the buffer before its bytes are handed to the cache.
                                buf.setPosition(0);
                                final String localUrl = ImageCache.storeWithId("MSGS",
                                        2,
                                        chatId,
                                        fileId,
                                        0,
                                        curValue, // ext
                                        buf.getBytes());
                                // помещаем в буфер ред.
                                bbcodeBuilder.appendImage(localUrl, localUrl);
                                attachedImgCnt++;
                            } catch (Exception e) {
                                AppLogger.logException( e );
                                AppLogger.logError("OUMF", String.format("getattachments except getting localUrl currUri=%s ext=%s content=%s",
                                        (currUri == null ? "(null)" : currUri.getPath()),
                                        curExt,
                                        StringUtils.defaultIfNull(curValue, "(null)")));
                                lastErrMessage = "Ошибка отправки - не прикрепилось изображение";
                            } finally {
                                // Errors on close are swallowed so they cannot replace the
                                // original error.
                                if (scaledStream != null) try { scaledStream.close(); } catch (Exception e) { }
                            }
                        } catch (Exception e) {
                            AppLogger.logException( e );
                            AppLogger.logError("OUMF", String.format("getattachments except processing image obj=%s content=%s",
                                    (obj == null ? "(null)" : obj.toString()),
                                    StringUtils.defaultIfNull(curValue, "(null)")));
                            lastErrMessage = "Ошибка отправки - не сформировалось сообщение";
                        } finally {
                            // The source stream is closed even if scaling or caching throws.
                            if (fileStream != null) try { fileStream.close(); } catch (Exception e) { }
                        }
                    }
                }
            }
            // The user's text goes after every image tag.
            bbcodeBuilder.appendPlain(content);
            // результат
            final SendResult sendRes = new SendResult();
            // Any attachment error fails the whole send: the message becomes only the last error
            // text and no upload is started.
            boolean success = (lastErrMessage == null);
            sendRes.code = (success ? successCode : failureCode);
            sendRes.chatId = chatId;
            sendRes.tag = tag;
            sendRes.attached = (attachedImgCnt > 0);
            if (!success) {
                sendRes.message = lastErrMessage; // only error message
            } else {
                // all is success, but need upload
                sendRes.message = bbcodeBuilder.build();
                // start uploading
                if (attachmentsToUpload != null && attachmentsToUpload.size() != 0) {
                    sendNow = false;
                    final UploadTask upTask = new UploadTask(attachmentsToUpload, context, sendRes);
                    upTask.execute();
                }
            }
            // all is success, send message
            if (sendNow) {
                // Without uploads, the result is posted at once from the calling thread.
                EventBus.post(182, 0, 0, sendRes);
            }
        } catch (Throwable e) {
            throw e;
        }
    }
    /**
     * Payload of event 182. message holds either the built BBCode (plus a files_json tag if files
     * were uploaded) or an error text.
     */
    public static class SendResult {
        public int code=0;
        public int chatId=0;
        public String tag;
        public String message;
        public boolean attached;
        public int retryCode=-1;

        /**
         * Compares against the current value of the static successCode.
         */
        public boolean isSuccess() {
            return code == successCode;
        }
    }

    /**
     * Uploads files in the order of the map, stopping at the first failure, and completes the
     * SendResult it was given.
     */
    public static class UploadTask extends BaseAsyncTask {
        LinkedHashMap<Uri,String> attachments;
        /**
         * A non-null, non-empty value marks the whole task as failed. The last failure sets it.
         */
        String errorMessage=null;
        Context context;
        SendResult result;
        /**
         * One JSON descriptor per file the server accepted, built in parseResponse.
         */
        JSONArray uploadedFiles;
        // список файлов, которые пришли для удаления, если что-то пошло не так ...
        // результаты для отправки на сервер добавления сообщения
        ArrayList<String> deleteUrls;
        int uploadCount;

        /**
         * result is the SendResult from send; this task changes it and posts it later.
         */
        public UploadTask(LinkedHashMap<Uri,String> attachments, Context context, SendResult result)
        {
            uploadedFiles = new JSONArray();
            deleteUrls = new ArrayList<String>();
            uploadCount=0;
            this.attachments = attachments;
            this.context = context;
            this.result = result;
        }

        /**
         * Загружает файл на сервер; при ошибке заполняет errorMessage
         */
        private boolean uploadFile(final Uri uri, final String ext, final ContentResolver resolver) {
            // A missing uri, value or resolver fails at once, so doInBackground stops and rolls
            // back.
            if (uri==null || ext==null || resolver==null) {
                errorMessage="Недостаточно параметров для загрузки файла";
                return false;
            }

            // Falls back to "" when no mime type is resolved.
            final String mime = CameraUtils.resolveMimeType(uri, resolver, "");
            final String url = SessionManager.replaceTemplateTokens( TalvovanUrls.getUploadFileUrl() );
            // The boundary passed to MultipartWriter must match the one in the Content-Type header
            // below.
            final String boundary = createBoundary();

            HttpURLConnection connection = null;
            InputStream fileStream = null;
            try{
                AppLogger.logError( "FILEUPLOADTEST", "start >>>");
                connection = (HttpURLConnection)new URL(url).openConnection();
                UserAgentHelper.setUserAgent( connection ); // для всех запросов

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary="+boundary);

                // Getting the output stream connects; the first boundary is written before the
                // file is opened.
                final DataOutputStream request = new DataOutputStream(connection.getOutputStream());
                // пишем начальное значение
                MultipartWriter.writeBoundary(request, boundary);

                fileStream = resolver.openInputStream( uri );
                // filename
                String encodedFileName = ext;
                try {
                    encodedFileName = URLEncoder.encode( ext, "utf-8");
                } catch (Exception e) {  }
                MultipartWriter.writeStreamPart(request, boundary, String.format("Content-Disposition: form-data; name=\"file\"; filename=\"%s\"", encodedFileName), mime, fileStream, false);
                MultipartWriter.writeCloseBoundary(request, boundary);
                // The body must be complete and closed before getResponseCode sends the request
                // and reads the reply.
                request.close();

                int status = connection.getResponseCode();
                // Only exactly 200 counts as success; any other status, including other 2xx codes,
                // fails the upload.
                if (status != 200) {
                    errorMessage="Неправильный ответ от сервера";
                    AppLogger.logError("SMTUWVAH", String.format("response_code=%d url=%s", status, url));
                    AppLogger.logResponseHeaders( connection );
                    return false;
                }
                AppLogger.logError( "FILEUPLOADTEST", "<<< finish");
                String response = StringUtils.readStream(connection.getInputStream() );
                // The result depends on parseResponse, which also records the descriptor and the
                // delete URL.
                return parseResponse(response);
            } catch (Exception e) {
                // Any I/O or other exception is turned into an error message that includes the
                // file value.
                errorMessage=String.format("Ошибка загрузки файла \"%s\"", ext);
                AppLogger.logException(e);
                AppLogger.logErrorWithThrowable("SMTUWVAH", String.format("exception while uploading file %s",ext), e);
            } finally {
                if (fileStream != null) try { fileStream.close(); } catch (Exception e) { }
                // Runs on every path, including the early return after a non-200 status.
                if (connection != null) connection.disconnect();
            }
            return false;
        }

        private static String createBoundary() {
            // Fixed prefix plus UTC time in SimpleDateFormat terms: minutes, day, two-digit year,
            // 12-hour hour, minutes, seconds and milliseconds, giving 15 digits that change each
            // millisecond.
            SimpleDateFormat dtf = new SimpleDateFormat("mmddyyhhmmssSSS");
            dtf.setTimeZone( TimeZone.getTimeZone("UTC"));
            StringBuilder sb = new StringBuilder();
            sb.append("----bimuploadfile")
                    .append(String.format("%s", dtf.format( new Date() )));
            return sb.toString();
        }

        /**
         * Sends a GET to each recorded delete URL, after adding the auth token and replacing
         * template tokens. Failures are ignored so rollback goes on with the rest.
         */
        private void deleteUploaded() {
            String url;
            for (int i=0; i<deleteUrls.size(); i++) {
                url = deleteUrls.get(i);
                if (url != null) {
                    try {
                        url = TalvovanUrls.addAuthToken(url);
                        url=SessionManager.replaceTemplateTokens(url);
                        HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
                        UserAgentHelper.setUserAgent( conn ); // для всех запросов
                        conn.setRequestMethod("GET");
                        conn.setRequestProperty( "charset", "utf-8");
                        conn.setUseCaches(false);
                        // Reading the response code makes the request actually go out; the value
                        // is not used.
                        conn.getResponseCode();
                    } catch (Exception e) { }
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared so that only failures from this run count.
            errorMessage=null;
            ContentResolver contentResolver = null;
            // Depends on send passing only a non-null, non-empty map.
            for (Map.Entry<Uri,String> item : attachments.entrySet() ) {
                if (contentResolver == null) {
                    contentResolver = context.getContentResolver();
                }
                // Every false return from uploadFile sets a non-empty errorMessage, which
                // onPostExecute reads as failure.
                if (!uploadFile( item.getKey(), item.getValue(), contentResolver )) {
                    // удаляем уже загруженные
                    deleteUploaded();
                    break;
                }
            }
            // all uploaded finish
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Ends the job from onPreExecute before the result is changed and posted.
            JobWorker.endJob();
            // On failure the built BBCode is replaced by the error text, and any descriptors
            // already collected are dropped.
            if (errorMessage!=null && errorMessage.length()>0) {
                this.result.code = failureCode;
                this.result.message = errorMessage;
            } else {
                // подключаем файлы > вставляем тэг
                String filesJson="";
                // The result is wrapped as {"files":[...]}. If building it throws, filesJson stays
                // empty and no tag is added.
                if (uploadedFiles.length()>0) {
                    // [files_json]%s[/files_json]
                    JSONObject finalObject = new JSONObject();
                    try {
                        finalObject.put("files", uploadedFiles);
                        filesJson=finalObject.toString();
                    } catch (Exception e) {}
                }

                if (filesJson.length()>0) {
                    // The tag is appended after the images and text, for example text followed by
                    // [files_json]{"files":[...]}[/files_json].
                    String filesTag = String.format("[files_json]%s[/files_json]", filesJson);
                    this.result.message = String.format("%s%s", this.result.message, filesTag);
                }

            }
            // принимаем
            EventBus.post(182, 0, 0, this.result);
        }

        /**
         * Структура ответа:
         * {
         *     "status": "success",
         *     "name": ...,
         *     "size": ...,
         *     "info_url": ...,
         *     "direct_url": ...,
         *     "delete_url": ...
         * }
         */
        public boolean parseResponse(final String response ) {
            Map<String,String> fmap = new HashMap<String,String>();
            try {
                // A body that is not JSON throws and ends in the "wrong format" error below.
                JSONObject obj = new JSONObject( response );
                // status is compared case-insensitively; if it is missing, "" goes to the error
                // branch.
                if (JsonUtils.optString(obj,"status", "").toLowerCase().equals("success")) {
                    // валидная загрузка на сервер ...
                    // разбираем ответ
                    String name = JsonUtils.optString(obj,"name", null);
                    if (name==null || name.length()==0) {
                        errorMessage = "Неправильный формат ответа";
                        return false;
                    }
                    // The server name is normalized, turned into a file name, and later used to
                    // get the extension.
                    String fileName = StringUtils.toFileName(StringUtils.normalizeName(name));
                    int size = JsonUtils.optInt(obj,"size", 0);
                    // A missing, zero or negative size counts as a malformed reply.
                    if (size<=0) {
                        errorMessage = "Неправильный формат ответа";
                        return false;
                    }
                    String infoUrl = JsonUtils.optString(obj,"info_url", null);
                    if (infoUrl==null || infoUrl.length()==0) {
                        errorMessage = "Неправильный формат ответа";
                        return false;
                    }
                    String directUrl = JsonUtils.optString(obj,"direct_url", null);
                    if (directUrl==null || directUrl.length()==0) {
                        errorMessage = "Неправильный формат ответа";
                        return false;
                    }
                    String deleteUrl = JsonUtils.optString(obj,"delete_url", null);
                    if (deleteUrl==null || deleteUrl.length() ==0) {
                        errorMessage = "Неправильный формат ответа";
                        return false;
                    }
                    // Added only after every field has passed the checks, so rollback touches only
                    // fully accepted uploads.
                    deleteUrls.add( deleteUrl ); // если все удачно - тут и останется

                    // добавляем результат
                    String fileExt = StringUtils.getFileExtension(fileName);
                    // вернуть распаршеный результат
                    JSONObject jsonItem = new JSONObject();
                    // Descriptor with the keys expected inside the files_json tag.
                    jsonItem.put("file_url", directUrl);
                    jsonItem.put("file_info_url", infoUrl);
                    jsonItem.put("file_name", fileName);
                    jsonItem.put("file_ext", fileExt);
                    jsonItem.put("file_size", size);
                    jsonItem.put("file_delete", deleteUrl);
                    this.uploadedFiles.put(jsonItem);
                    uploadCount++;
                    return true;
                } else {
                    // Uses the server's errorText when it is present.
                    errorMessage = JsonUtils.optString(obj,"errorText","Не удалось загрузить файл");
                    // A null or empty errorText still gives a non-empty message, so the failure
                    // cannot be missed.
                    if (errorMessage == null || errorMessage.length() == 0) errorMessage = "Не удалось загрузить файл";
                    return false;
                }
            } catch (Exception e) {
                AppLogger.logException(e);
                AppLogger.logErrorWithThrowable("CBCNA", "error parseResponse()="+response, e);
                errorMessage = "Неправильный формат ответа";
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            // Label for the job: "Загрузка" plus "файла" for one file or "файлов" for more.
            String confirm = "Загрузка";
            if (attachments!=null && attachments.size()>0 )
            {
                confirm = String.format("%s %s", confirm,attachments.size()==1 ? "файла" : "файлов");
            }
            JobWorker.startJob(confirm);
        }
    }
}
