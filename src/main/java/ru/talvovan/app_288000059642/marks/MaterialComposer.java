/*
 * Builds and submits a form for adding a material (title, body, type, subject, flags, source,
 * optional publish time, main photo and attached files) to the element passed to the constructor.
 * The host first calls bindViews, which styles the form through resetForm and starts a
 * SubjectLoader to fill the subject spinner; bindAttachmentViews supplies the header views that
 * setPhotoPreview fills. Picking images and files goes from a click through a permission check,
 * the PermissionListener and onRequestPermissionsResult, to a picker whose result reaches
 * onActivityResult, which fills mainPhotoUri/mainPhotoType or the parallel
 * attachmentUris/attachmentNames lists. On submit, validateAndCollect turns the inputs into
 * formFields, and a MaterialSender posts those fields and files as multipart data from a
 * background thread, then finishes the activity on success. The host must forward
 * onRequestPermissionsResult, onActivityResult and handleMessage for these paths to work.
 */
package ru.talvovan.app_288000059642.marks;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.CameraUtils;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.MultipartWriter;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.ReminderDialogs;
import ru.talvovan.app_288000059642.utils.ReminderEditor;
import ru.talvovan.app_288000059642.utils.ScreenUtils;
import ru.talvovan.app_288000059642.utils.ScrollUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;
import ru.talvovan.app_288000059642.utils.WebCompat;

/**
 * Holds the views, the chosen files and the collected form fields. The two nested tasks read
 * formFields, mainPhotoUri, mainPhotoType, attachmentUris and attachmentNames directly through
 * their owner reference, so a change to these while a MaterialSender is running affects what it
 * sends.
 */
public class MaterialComposer {

    /**
     * Posts the collected form as multipart/form-data to the material URL. onPreExecute builds the
     * URL and opens a cancellable job, doInBackground writes the fields and files and checks the
     * reply, and onPostExecute reports the outcome. Failures detected by the code end in
     * errorMessage, which onPostExecute shows as a toast.
     */
    public static class MaterialSender extends BaseAsyncTask {
        @Override
        public boolean isReady() {
            // Checked on entry to doInBackground and to onPostExecute, so a task whose activity
            // has died by then makes no request and shows nothing.
            return owner != null && BaseActivity.isActivityAlive(owner.activity);
        }

        private String logTag = "ABMPOSTTASK";
        /**
         * Incremented by the JobWorker cancel callback registered in onPreExecute and read by
         * doInBackground between steps. volatile makes that increment, done on another thread,
         * visible to the background loop. Any value above zero means cancelled.
         */
        private volatile int cancelCount = 0;
        /**
         * Filled in onPreExecute with the placeholders already substituted; the request and every
         * log line use this value.
         */
        private String requestUrl = "";
        /**
         * Null or empty after doInBackground means success; any text is shown to the user by
         * onPostExecute.
         */
        private String errorMessage = null;

        private MaterialComposer owner = null;

        @Override
        protected Void doInBackground(Void... voids) {
            if (!isReady())
                return null;

            // Cancellation is checked here and again before each costly step (each field, each
            // attachment, before reading the status and before reading the body). A cancel
            // therefore takes effect at the next checkpoint rather than aborting a write in
            // progress.
            if (cancelCount > 0)
                return null;

            try {

                URL url = new URL(requestUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                UserAgentHelper.setUserAgent(connection);

                connection.setDoOutput(true);
                connection.setRequestMethod( "POST" );
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                String boundary = String.format("----bimv%sabmrc%d", "1.0.304.0", System.currentTimeMillis());

                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                DataOutputStream request = new DataOutputStream(connection.getOutputStream());

                // writeBoundary opens the body. started then records whether any part has been
                // written yet; it is passed to each later MultipartWriter call and becomes true
                // after the first field or file that is actually written.
                MultipartWriter.writeBoundary(request, boundary);
                boolean started = false;

                for (Map.Entry<String, String> entry : owner.formFields.entrySet()) {
                    if (cancelCount > 0)
                        return null;

                    String fieldName = entry.getKey();
                    String fieldValue = entry.getValue();

                    // Entries with a null key or a null value are skipped without writing
                    // anything, so started stays unchanged for them.
                    if ((fieldName == null) || (fieldValue == null))
                        continue;

                    // Each value goes through StringUtils.encodeValue and is then written as UTF-8
                    // bytes; the field name is written as given.
                    fieldValue = StringUtils.encodeValue(fieldValue);

                    MultipartWriter.writeByteField(request, boundary, fieldName, StringUtils.toUtf8Bytes(fieldValue), started);
                    started = true;
                }

                if (cancelCount > 0)
                    return null;

                Uri photoUri = null;
                String photoType = null;

                ContentResolver resolver = owner.activity.getContentResolver();

                // The main photo, when set, is sent under part name photo with the base file name
                // main_photo. Here scale=true re-encodes the image and adds the extension, and
                // keepName=false keeps that fixed name.
                photoUri = owner.mainPhotoUri;
                photoType = owner.mainPhotoType;

                if (appendFilePart(photoUri, photoType, "photo" , "main_photo", boundary, resolver, request, true, false, started)) {
                    started = true;
                }

                // attachmentUris and attachmentNames are parallel lists, kept in step by
                // addAttachments and by the remove handler in addAttachmentRow. Entry i of
                // attachmentNames holds the MIME type resolved for entry i of attachmentUris and
                // is passed as photoType.
                int count = owner.attachmentUris.size();
                int index = 0;
                while (index < count) {
                    if (cancelCount > 0)
                        return null;

                    photoUri = owner.attachmentUris.get(index);
                    photoType = owner.attachmentNames.get(index);

                    // Attachments are sent unscaled under the array-style part name attachments[].
                    // The placeholder name attach_file_<index> is replaced inside appendFilePart
                    // by the file name from the Uri path when that lookup succeeds.
                    if (appendFilePart(photoUri, photoType, "attachments[]", "attach_file_" + index, boundary, resolver, request, false, true, started)) {
                        started = true;
                    }
                    ++index;
                }

                // The closing boundary is written even when no field or file part was written.
                MultipartWriter.writeCloseBoundary(request, boundary);

                if (cancelCount > 0)
                    return null;

                // getResponseCode completes the request and waits for the reply. Any status other
                // than 200, including other 2xx codes, is treated as a connection error, and the
                // body is not read.
                int status = connection.getResponseCode();

                if (status != 200) {
                    errorMessage = "Ошибка соединения с сервером";
                    AppLogger.logError(logTag, String.format("error code=%d url=%s", status, requestUrl));
                    AppLogger.logResponseHeaders(connection);
                    return null;
                }

                if (cancelCount > 0)
                    return null;

                // An empty or null body counts as a failure even with status 200.
                String response = StringUtils.readStream(connection.getInputStream());

                if ((response == null) || (response.length() == 0)) {
                    errorMessage = "Не удалось получить ответ";
                    AppLogger.logError(logTag, String.format("error, empty response, url=%s", requestUrl));
                    AppLogger.logResponseHeaders(connection);
                    return null;
                }

                if (cancelCount > 0)
                    return null;

                // parseResponse returns an empty map on success and a map with an error entry
                // otherwise. On success it has already stored the new message through ForumModule
                // before this line sees the result.
                String responseError = parseResponse(response).get("error");

                if ((responseError != null) && (responseError.length() > 0)) {
                    errorMessage = responseError;
                    AppLogger.logError(logTag, String.format("error url=%s, error in response=%s, response=%s", requestUrl, responseError, response));
                    return null;
                }
            } catch (IOException ex) {
                AppLogger.logException(ex);
                AppLogger.logErrorWithThrowable(logTag, String.format("exception sending material url=%s", requestUrl), ex);
                // Only IOException is caught here. The message joins a fixed prefix with
                // NClient.getStatusOrDefault, which receives a fallback suffix to use.
                String statusMessage = NClient.getStatusOrDefault(" - не удалось сделать запрос на сервер");
                errorMessage = "Ошибка отправки" + statusMessage;
            }
            // The outcome is carried by errorMessage and cancelCount, not by the return value.
            return null;
        }

        /**
         * Writes one file part and returns true only when a part was written. Any null argument, a
         * failed open or an exception returns false, so the caller leaves started unchanged. scale
         * re-encodes the image through ScreenUtils.scaleBitmapToStream and appends an extension to
         * photoName. keepName replaces photoName with the last segment of the Uri path.
         */
        private boolean appendFilePart(Uri photoUri, String photoType, String photoCode, String photoName, String boundary, ContentResolver resolver, DataOutputStream request, boolean scale, boolean keepName, boolean started) {
            if (request == null)
                return false;

            if (photoUri == null)
                return false;

            if (photoType == null) {
                return false;
            }

            if (photoCode == null)
                return false;

            if (photoName == null)
                return false;

            if (boundary == null)
                return false;

            if (resolver == null)
                return false;

            try {
                InputStream stream = null;
                Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;
                String extension = "jpg";

                // When scale is false, this raw stream from the content resolver is the one sent;
                // when scale is true, it is replaced by the re-encoded stream.
                stream = resolver.openInputStream(photoUri);

                if (scale) {
                    // PNG is kept only when the MIME type mentions png. Every other type is
                    // re-encoded as JPEG with a .jpg extension and sent as image/jpeg.
                    if (photoType.toLowerCase().contains("png")) {
                        fmt = Bitmap.CompressFormat.PNG;
                        extension = "png";
                    }

                    // The constant 1600 is passed to ScreenUtils.scaleBitmapToStream together with
                    // the chosen format, and the returned stream replaces the original one.
                    stream = ScreenUtils.scaleBitmapToStream(stream, 1600, fmt);
                    // Example: a main photo of type image/png becomes main_photo.png, while
                    // image/jpeg, image/webp or any other type becomes main_photo.jpg.
                    photoName = photoName + "." + extension;
                }

                // If the Uri has no path or the lookup throws, the error is only logged and the
                // placeholder name passed by the caller is kept.
                if (keepName)
                {
                    try {
                        File file = new File(photoUri.getPath());
                        photoName = file.getName();
                    } catch (Exception ex)
                    {
                        AppLogger.logException(ex);
                        AppLogger.logError(logTag, "!!! error when getting name from uri -> " + ex.getMessage());
                    }
                }

                // A null stream from the resolver or from the scaler writes nothing and falls
                // through to return false.
                if (stream != null) {
                    String dispPart = String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"", photoCode, photoName);
                    // Content type, traced: scaled JPEG output is sent as image/jpeg; a scaled PNG
                    // keeps its original type, such as image/png; unscaled attachments send the
                    // stored MIME type, which is an empty string when resolveMimeType fell back to
                    // its default.
                    MultipartWriter.writeStreamPart(request, boundary, dispPart, scale && fmt == Bitmap.CompressFormat.JPEG ? "image/jpeg" : photoType, stream, started);
                    return true;
                }
            } catch (Exception ex) {
                AppLogger.logException(ex);
                AppLogger.logError(logTag, String.format("!!! error when adding logo to post request -> %s", ex.getMessage()));
            }
            return false;
        }

        /**
         * Interprets the server JSON and, on success, records the new material locally. The
         * returned map is empty on success and otherwise holds one error entry with a user
         * message. The checks run in order: error_code present, error_code zero,
         * talvovan_material_id not negative, news_info non-empty. The first check that fails
         * decides the message.
         */
        public HashMap<String, String> parseResponse(String response)
        {
            HashMap<String, String> attribs = new HashMap<String, String>();
            try {
                JSONObject resp = new JSONObject(response);
                // -12345 is only the default passed to JsonUtils.optInt; a reply that yields it
                // for error_code is treated as malformed.
                int code = JsonUtils.optInt(resp, "error_code", -12345);
                if (code == -12345) {
                    AppLogger.logError(logTag, "no error_code parseResponse()=" + response);
                    String errorString = "Неправильный формат ответа";
                    attribs.put("error", errorString);
                    return attribs;
                }

                // A non-zero code uses the server's error_text. If that text is empty, the message
                // becomes the unknown-error prefix plus the code, so code 7 gives a text ending in
                // 7.
                if (code != 0) {
                    String codeText = JsonUtils.optString(resp, "error_text", "");
                    if (codeText.length() == 0)
                        codeText = "Неизвестная ошибка " +String.valueOf(code);
                    attribs.put("error", codeText);
                    return attribs;
                }

                // Zero is accepted as an id. Only a missing field (default -1) or a negative value
                // is rejected.
                int materialId = JsonUtils.optInt(resp, "talvovan_material_id", -1);

                if (materialId < 0) {
                    AppLogger.logError(logTag, "no talvovan_material_id parseResponse()=" + response);
                    String errorString = "Неправильный формат ответа";
                    attribs.put("error", errorString);
                    return attribs;
                }

                String msgInfoText = JsonUtils.optString(resp, "news_info", "");
                if (msgInfoText.length() == 0) {
                    AppLogger.logError(logTag, "no msg_info parseResponse()=" + response);
                    String errorString = "Неправильный формат ответа";
                    attribs.put("error", errorString);
                    return attribs;
                }

                // news_info is read as a string and then parsed as a JSON object of its own. An
                // invalid JSON string throws here and lands in the catch below as a parse error.
                JSONObject msgInfo = new JSONObject(msgInfoText);

                String originalMessage = JsonUtils.optString(msgInfo, "original_text", "");
                String creatorId = JsonUtils.optString(msgInfo, "original_creator_id", "");
                String creatorName = JsonUtils.optString(msgInfo, "original_creator_name", "");
                // original_creation_date defaults to 0 when absent and is passed below for both
                // time arguments.
                int postTime = JsonUtils.optInt(msgInfo, "original_creation_date", 0);

                SessionManager.logEvent("FORUMMSG", String.valueOf(materialId));
                SessionManager.logEvent("FORUMMSG", msgInfoText);

                // Builds the record handed to ForumModule: the id under talvovan_material_id, the
                // original text as message, the creator id and name as id and name, and a freshly
                // parsed copy of news_info as a nested object.
                JSONObject msgInfo2 = new JSONObject("{}");
                msgInfo2.put("talvovan_material_id", materialId);
                msgInfo2.put("message", originalMessage);
                msgInfo2.put("id", creatorId);
                msgInfo2.put("name", creatorName);
                msgInfo2.put("news_info", new JSONObject(msgInfoText));

                // owner.element is the element the composer was created for. postTime fills both
                // time parameters, and materialId is passed last.
                ForumModule.addMaterialMessage(owner.element, msgInfo2.toString(), postTime, postTime, materialId);
            } catch (Exception ex) {
                // Any exception, whether JSON or otherwise, is reported to the user as a single
                // parse-error entry.
                AppLogger.logException(ex);
                AppLogger.logErrorWithThrowable(logTag, "error parseResponse()=" + response, ex);
                String errorString = "Ошибка разбора ответа";
                attribs.put("error", errorString);
            }

            return attribs;
        }

        /**
         * Keeps the composer whose fields, files and activity the task reads; isReady treats a
         * null owner as not ready.
         */
        public MaterialSender(MaterialComposer owner) {
            super();
            this.owner = owner;
        }

        @Override
        protected void onPreExecute() {
            // The URL is built here on the UI thread with substituteUserTokens, so the time
            // embedded in the token is the moment the task starts.
            requestUrl = owner.substituteUserTokens(TalvovanUrls.postMaterialUrl()) ;
            cancelCount = 0;
            errorMessage = null;

            // Shows a progress job whose cancel action only increments cancelCount. The running
            // request is not interrupted by it; doInBackground notices the flag at its next
            // checkpoint. JobWorker.endJob in onPostExecute closes this job.
            JobWorker.startJobWithCallback("Отправка данных...", new Runnable() {
                @Override
                public void run() {
                    cancelCount += 1;
                }
            });

            AppLogger.logInfo(logTag, toString() + " onPreExecute");
        }

        /**
         * Outcomes in order: a dead activity shows nothing; a cancel shows the cancelled toast
         * even if the request had completed; no error shows the success toast and finishes the
         * activity; otherwise the stored error is shown. The finally block ends the job on every
         * one of these paths, including the early returns.
         */
        @Override
        protected void onPostExecute(Void voids) {
            try {
                if (!isReady()) {
                    return;
                }

                if (cancelCount > 0) {
                    String message = "Действие отменено пользователем";
                    Toast.makeText(owner.activity, message, Toast.LENGTH_LONG).show();
                    return;
                }

                if ((errorMessage == null) || (errorMessage.length() <= 0)) {
                    String message = "Материал успешно добавлен";
                    Toast.makeText(owner.activity, message, Toast.LENGTH_LONG).show();
                    owner.activity.finish();
                } else {
                    Toast.makeText(owner.activity, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
            finally {
                JobWorker.endJob();
            }
        }
    }

    /**
     * Fetches, through a GET request, the list of subjects the user may post as, and hands it to
     * owner.loadSubjects. When parsing succeeds, the list starts with the user's own element,
     * followed by optional header rows with null elements, each followed by its members.
     */
    public static class SubjectLoader extends BaseAsyncTask {
        @Override
        public boolean isReady() {
            return owner != null && BaseActivity.isActivityAlive(owner.activity);
        }

        private String logTag = "ABMSUBJTASK";
        private int cancelCount = 0;
        private String requestUrl = "";
        private String errorMessage = null;

        private MaterialComposer owner = null;

        /**
         * Same checkpoints and error handling as MaterialSender.doInBackground, but with no
         * request body. parseResponse fills the subjects field as a side effect.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            if (!isReady())
                return null;

            if (cancelCount > 0)
                return null;

            try {

                URL url = new URL(requestUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                UserAgentHelper.setUserAgent(connection);

                connection.setDoOutput(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                if (cancelCount > 0)
                    return null;

                int status = connection.getResponseCode();

                if (status != 200) {
                    errorMessage = "Ошибка соединения с сервером";
                    AppLogger.logError(logTag, String.format("error code=%d url=%s", status, requestUrl));
                    AppLogger.logResponseHeaders(connection);
                    return null;
                }

                if (cancelCount > 0)
                    return null;

                String response = StringUtils.readStream(connection.getInputStream());

                if ((response == null) || (response.length() == 0)) {
                    errorMessage = "Не удалось получить ответ";
                    AppLogger.logError(logTag, String.format("error, empty response, url=%s", requestUrl));
                    AppLogger.logResponseHeaders(connection);
                    return null;
                }

                if (cancelCount > 0)
                    return null;

                HashMap<String, String> result = parseResponse(response);
                String responseError = result.get("error");

                if ((responseError != null) && (responseError.length() > 0)) {
                    errorMessage = responseError;
                    AppLogger.logError(logTag, String.format("error url=%s, error in response=%s, response=%s", requestUrl, responseError, response));
                    return null;
                }
            } catch (IOException ex) {
                AppLogger.logException(ex);
                AppLogger.logErrorWithThrowable(logTag, String.format("exception sending material url=%s", requestUrl), ex);
                String statusMessage = NClient.getStatusOrDefault(" - не удалось сделать запрос на сервер");
                errorMessage = "Ошибка отправки" + statusMessage;
            }
            return null;
        }

        /**
         * Filled only by parseResponse on the background thread, read in onPostExecute, and
         * cleared in onPreExecute.
         */
        private ArrayList<SubjectItem> subjects = new  ArrayList<SubjectItem>();

        /**
         * Turns a JSON array of objects with minitel and full_title into items, skipping entries
         * whose parsed ids are not both positive. A null or empty array gives an empty list. An
         * exception, such as a non-object entry, stops the loop and returns the items gathered so
         * far.
         */
        public ArrayList<SubjectItem> parseSubjects(JSONArray response)
        {
            ArrayList<SubjectItem> subjects = new ArrayList<SubjectItem>();
            try {
                if ((response != null) && (response.length() > 0)) {
                    for (int i = 0; i < response.length(); ++i) {
                        JSONObject obj = (JSONObject)response.get(i);
                        String minitel = JsonUtils.optString(obj, "minitel", "");
                        String name = JsonUtils.optString(obj, "full_title", "");
                        // Element.parseTalvovanId splits the minitel string into x and y, used
                        // here as the object id and the type id for Catalog.getElement.
                        SessionManager.IntPair attribs = Element.parseTalvovanId(minitel);
                        int objId = attribs.x;
                        int typeId = attribs.y;
                        if ((objId > 0) && (typeId > 0)) {
                            SubjectItem item = new SubjectItem(Catalog.getElement(typeId, objId), name);
                            subjects.add(item);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
            }

            return subjects;
        }

        /**
         * Requires a user object. The own element comes from NClient.getGroup or, failing that,
         * from the user's minitel. Companies and communities are optional: an absent or
         * unparseable array just omits that section. Returns an empty map on success, otherwise
         * one error entry.
         */
        public HashMap<String, String> parseResponse(String response)
        {
            HashMap<String, String> attribs = new HashMap<String, String>();
            try {
                JSONObject resp = new JSONObject(response);
                JSONObject user = JsonUtils.optJsonObject(resp, "user", null);
                if (user == null) {
                    AppLogger.logError(logTag, "no user parseResponse()=" + response);
                    String errorString = "Неправильный формат ответа";
                    attribs.put("error", errorString);
                    return attribs;
                }

                Element ownEl = NClient.getGroup();

                if (ownEl == null) {
                    SessionManager.IntPair pair = Element.parseTalvovanId(JsonUtils.optString(user, "minitel", ""));
                    int organ = pair.x;
                    int type = pair.y;
                    if ((organ > 0) && (type > 0)) {
                        ownEl = Catalog.getElement(type, organ);
                    }
                }

                if (ownEl == null) {
                    AppLogger.logError(logTag, "no ownuser parseResponse()=" + response);
                    String errorString = "Неправильный формат ответа";
                    attribs.put("error", errorString);
                    return attribs;
                }

                // The own entry carries a fixed label, so getLabel shows that text instead of the
                // element title.
                subjects.add(new SubjectItem(ownEl, "От себя"));

                ArrayList<SubjectItem> companies = null;
                try {
                    JSONArray resultCompany = JsonUtils.optJsonArray(resp, "company", null);
                    companies = parseSubjects(resultCompany);
                }
                catch (Exception e)
                {}


                if ((companies != null) && (companies.size() > 0)) {
                    // A header row with a null element and a section label. The spinner adapter
                    // draws it in bold italic on grey and reports it as disabled, so it cannot be
                    // chosen. It is added only when the section has at least one item.
                    subjects.add(new SubjectItem((Element)null, "Организации"));
                    int index = 0;

                    while (index < companies.size()) {
                        subjects.add(companies.get(index));
                        ++index;
                    }
                }

                ArrayList<SubjectItem> communities = null;

                try {
                    JSONArray resultCommunity = JsonUtils.optJsonArray(resp, "community", null);
                    communities = parseSubjects(resultCommunity);
                }
                catch (Exception e)
                {}

                // Example: two companies and one community give six rows: own, header, company,
                // company, header, community. With no communities, the list ends after the
                // companies.
                if ((communities != null) && (communities.size() > 0)) {
                    subjects.add(new SubjectItem((Element)null, "Сообщества"));
                    int index = 0;
                    while (index < communities.size()) {
                        subjects.add(communities.get(index));
                        ++index;
                    }
                }

            } catch (Exception ex) {
                AppLogger.logException(ex);
                AppLogger.logErrorWithThrowable(logTag, "error parseResponse()=" + response, ex);
                String errorString = "Ошибка разбора ответа";
                attribs.put("error", errorString);
            }

            return attribs;
        }

        public SubjectLoader(MaterialComposer owner) {
            super();
            this.owner = owner;
        }

        @Override
        protected void onPreExecute() {
            // Uses substituteTemplate with both flags false, so __CHILD_GROUPS__ and __EVENTS__
            // become 0 and the time, session and token placeholders become zeros. Clearing
            // subjects here keeps a new run from appending to an old list.
            requestUrl = owner.substituteTemplate(TalvovanUrls.getSubjectsForPostMaterialUrl(), false, false) ;
            subjects.clear();
            cancelCount = 0;
            errorMessage = null;

            AppLogger.logInfo(logTag, toString() + " onPreExecute");
        }

        /**
         * Errors and cancellation are silent here. The spinner then keeps whatever loadOwnSubjects
         * put in it, which is the own entry when a group was available.
         */
        @Override
        protected void onPostExecute(Void voids) {
            if (!isReady()) {
                return;
            }

            if (cancelCount > 0) {
                return;
            }

            if ((errorMessage == null) || (errorMessage.length() <= 0)) {
                owner.loadSubjects(subjects);
            }
        }
    }

    /**
     * Notified with request code 22 when the main-photo picker needs storage read permission, and
     * with 23 when the attachment picker does. onRequestPermissionsResult acts on exactly these
     * two codes and re-checks the permission.
     */
    public static interface PermissionListener
    {
        void onPermissionRequested(int code);
    }

    /**
     * One spinner row. element is the posting identity whose id becomes the subject field, or null
     * for a section header. label, when not null, replaces the displayed text.
     */
    public static class SubjectItem
    {
        public Element element = null;
        public String label = null;

        public SubjectItem(Element e, String l)
        {
            element = e;
            label = l;
        }

        /**
         * The label wins over the element. Without a label, the element is refreshed through
         * SessionManager before its title is read. A row with neither shows an empty string.
         */
        public String getLabel()
        {
            if (label != null)
                return label;

            if (hasElement())
            {
                SessionManager.refreshElement(element);
                return element.getTitle();
            }

            return "";
        }

        public boolean hasElement()
        {
            return (element != null);
        }
    }

    /**
     * Used for views, toasts, dialogs, pickers and the content resolver; MaterialSender finishes
     * it after a successful post.
     */
    private BaseActivity activity = null;
    /**
     * The element the material is added to. Its id is sent as the object field, so
     * validateAndCollect needs it to be non-null.
     */
    private Element element = null;
    private ImageView photoPreviewSmall;
    private ImageView photoPreviewLarge;
    private ImageView photoPlaceholderIcon;
    private ImageView addPhotoIcon;
    private LinearLayout addMaterialRow;
    private TextView addMaterialLabel;
    private TextView channelLabel;

    /**
     * Stores the header views used by setPhotoPreview. This must run before setPhotoPreview, which
     * returns without doing anything while any of the six views it needs is null.
     */
    public void bindAttachmentViews(LinearLayout attachmentFrameRow, ImageView photoPreviewSmall, ImageView photoPreviewLarge, ImageView photoPlaceholderIcon, ImageView addPhotoIcon, LinearLayout addMaterialRow, LinearLayout photoRow, LinearLayout attachButtonRow, TextView addMaterialLabel, TextView channelLabel){
        this.photoPreviewSmall = photoPreviewSmall;
        this.photoPreviewLarge = photoPreviewLarge;
        this.photoPlaceholderIcon = photoPlaceholderIcon;
        this.addPhotoIcon = addPhotoIcon;
        this.addMaterialRow = addMaterialRow;
        this.addMaterialLabel = addMaterialLabel;
        this.channelLabel = channelLabel;
    }

    private PermissionListener listener = null;

    /**
     * Stores the activity, target element and listener; views are attached later by bindViews and
     * bindAttachmentViews.
     */
    public MaterialComposer(BaseActivity activity, Element element, PermissionListener listener)
    {
        this.activity = activity;
        this.element = element;
        this.listener = listener;
    }

    /**
     * Set only after setMainPhoto has decoded and shown a preview; cleared by the remove-image
     * dialog and by resetForm. mainPhotoType is the MIME type resolved with image/jpeg as the
     * fallback.
     */
    private Uri mainPhotoUri = null;
    private String mainPhotoType = null;
    /**
     * True after setDateTime and false after clearDateTime. The date and time fields are sent,
     * taken from defaultDateTime, only when it is true.
     */
    private boolean dateChosen = false;
    /**
     * Parallel lists: index i of attachmentNames holds the MIME type of attachmentUris index i.
     * The rows in attachmentsContainer follow the same order, because removal uses one index for
     * all three.
     */
    private ArrayList<Uri> attachmentUris = new ArrayList<Uri>();
    private ArrayList<String> attachmentNames = new ArrayList<String>();

    /**
     * Static, so every composer in the process shares the picked date and time. setDateTime
     * overwrites all five fields and currentTimestamp reads them. The month is stored zero-based,
     * as Calendar.MONTH returns it, which matches the Calendar.set call that reads it back.
     */
    private static ReminderEditor.DateTime defaultDateTime = new ReminderEditor.DateTime();
    private ArrayList<SubjectItem> subjects = new ArrayList<SubjectItem>();
    private ArrayAdapter<SubjectItem> subjectAdapter = null;

    /**
     * Rebuilt from scratch by each validateAndCollect call and read by MaterialSender on its
     * background thread. The values are plain strings that are encoded when written.
     */
    private HashMap<String, String> formFields = new HashMap<String, String>();

    /**
     * Converts defaultDateTime to Unix seconds in the local time zone. Calendar.set with five
     * values leaves the seconds and milliseconds of the current moment in place, so the result
     * carries the present second within the chosen minute.
     */
    private int currentTimestamp()
    {
        Calendar cal = Calendar.getInstance();

        cal.set(defaultDateTime.year, defaultDateTime.month, defaultDateTime.day, defaultDateTime.hour, defaultDateTime.minute);

        return (int) (cal.getTimeInMillis() / 1000);
    }

    private int maxOf(int value1, int value2)
    {
        if (value2 > value1)
        {
            return value2;
        }
        return value1;
    }

    /**
     * Checks the required inputs and fills formFields. On the first failure it shows a toast,
     * scrolls to the offending row and returns false; every check runs before any put, so
     * formFields is then empty. Order of checks: title, body, then the publish time when
     * dateChosen is set.
     */
    private boolean validateAndCollect()
    {
        formFields.clear();

        String value = null;

        // Whitespace-only text counts as missing, but non-blank text is stored as typed, including
        // leading and trailing spaces.
        value = textOrNull(titleInput);
        if ((value == null) || (value.length() == 0))
        {
            String errorMessage = "Надо ввести заголовок";
            showError(errorMessage, titleRow);
            return false;
        }

        String title = value;
        value = null;

        value = textOrNull(bodyInput);

        if ((value == null) || (value.length() == 0))
        {
            String errorMessage = "Надо ввести текст материала";
            showError(errorMessage, bodyRow);
            return false;
        }

        String body = value;
        value = null;
        if (dateChosen)
        {
            long currentSeconds = currentTimestamp();
            long nowSeconds = System.currentTimeMillis() / 1000;

            // Only strictly future times pass. Traced: picking the current minute gives a
            // timestamp in that minute carrying the present second, computed just before
            // nowSeconds, so it is not greater and is rejected. Picking the next minute passes.
            if (currentSeconds <= nowSeconds)
            {
                String errorMessage = "Момент публикации не может быть в прошлом";
                showError(errorMessage, dateRow);
                return false;
            }
            // Date and time are sent as separate yyyy-MM-dd and HH:mm strings in the device's
            // local time zone.
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern("yyyy-MM-dd");

            String date = sdf.format(currentSeconds * 1000);
            sdf.applyPattern("HH:mm");
            String time = sdf.format(currentSeconds * 1000);

            formFields.put("date", date);
            formFields.put("time", time);
        }
        formFields.put("title", title);
        formFields.put("body", body);

        // The subject comes from the spinner's selected row. A header row or an empty spinner adds
        // no subject field.
        if (subjectSpinner != null) {
            SubjectItem selectedSubject = (SubjectItem) subjectSpinner.getSelectedItem();

            if (selectedSubject != null) {
                Element nominalElement = selectedSubject.element;
                if (nominalElement != null) {
                    formFields.put("subject", nominalElement.getTalvovanId());
                }
            }
        }
        // The target element's id is sent as object with every valid form.
        formFields.put("object", element.getTalvovanId());

        // Each checked box adds its field with value 1; an unchecked box adds nothing rather than
        // 0.
        if ((cbTop != null) && (cbTop.isChecked()))
        {
            formFields.put("top", "1");
        }

        if ((cbPrivate != null) && (cbPrivate.isChecked()))
        {
            formFields.put("private", "1");
        }

        if ((cbCleanTags != null) && (cbCleanTags.isChecked()))
        {
            formFields.put("clean_tags", "1");
        }

        if ((cbCommentsClosed != null) && (cbCommentsClosed.isChecked()))
        {
            formFields.put("comments_closed", "1");
        }

        // The optional source fields are sent only when not blank.
        value = textOrNull(sourceUrlInput);

        if (value != null)
        {
            formFields.put("source_url", value);
        }

        value = textOrNull(sourceNameInput);
        if (value != null)
        {
            formFields.put("source_name", value);
        }
        // The type defaults to news. Otherwise it follows the first checked button in the order
        // news, press, article; resetForm checks news at start.
        value = "news";

        if ((rbNews != null) && (rbNews.isChecked()))
        {
            value = "news";
        } else {
            if ((rbPress != null) && (rbPress.isChecked()))
            {
                value = "press";
            } else {
                if ((rbArticle != null) && (rbArticle.isChecked()))
                {
                    value = "article";
                }
            }
        }

        formFields.put("type", value);

        // submit=1 is added to every valid form.
        formFields.put("submit", "1");

        return true;
    }

    /**
     * Returns null for a missing view, null text, or text that StringUtils.isBlank treats as
     * blank; otherwise returns the text unchanged.
     */
    private String textOrNull(EditText edit)
    {
        if (edit == null)
        {
            return null;
        }

        if ((edit.getText() == null) || (StringUtils.isBlank(edit.getText().toString())))
        {
            return null;
        }

        return edit.getText().toString();
    }

    /**
     * Uses the explicit layout width when one is set. MATCH_PARENT and WRAP_CONTENT are negative
     * constants, so for them, or for missing params, the view is measured and its measured width
     * returned. A null view gives 0.
     */
    private int getViewWidth(TextView view)
    {
        int originalWidth;

        if (view == null)
            return 0;

        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null)
        {
            originalWidth = params.width;
        } else
        {
            originalWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        int newWidth = originalWidth;

        if (newWidth < 0) {
            view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            newWidth = view.getMeasuredWidth();
        }

        return newWidth;
    }

    /**
     * Called from bindViews. It clears the chosen files, computes textScale, styles and aligns
     * every label column, resets the date, starts subject loading, builds the subject spinner and
     * wires the click handlers. textScale must be set before any styling call, because every style
     * helper reads it.
     */
    private void resetForm()
    {
        mainPhotoUri = null;
        mainPhotoType = null;
        attachmentUris.clear();
        attachmentNames.clear();
        // Example: if getMediumTextSizeOr returns 20, textScale is 15, and labels styled with
        // needShowMedium get 10.5.
        float originalTextSize = FontSettingsController.getContactsOrgNameSize();
        float newTextSize = TextStyleUtils.getMediumTextSizeOr((int)originalTextSize);
        newTextSize = newTextSize * 0.75f;
        textScale = newTextSize;

        // label columns all get the width of the widest label
        int maxWidth = 0;
        // Each measured width feeds maxOf. A null label returns -1 from styleTextView and an
        // unmeasured one returns 0, so neither raises the maximum. Example: widths 120, 200 and
        // 150 give 200 for every label column.
        int viewWidth = styleTextView(typeLabel, true, false, true, true);
        maxWidth = maxOf(maxWidth, viewWidth);

        viewWidth = styleTextView(titleLabel, true, false, true, true);
        maxWidth = maxOf(maxWidth, viewWidth);

        styleTextView(topHint, false, true, true, false);

        viewWidth = styleTextView(subjectLabel, false, false, true, true);
        maxWidth = maxOf(maxWidth, viewWidth);

        viewWidth = styleTextView(photoSectionLabel, false, false, true, true);
        maxWidth = maxOf(maxWidth, viewWidth);

        viewWidth = styleTextView(photoLabel, false, false, false, true);
        maxWidth = maxOf(maxWidth, viewWidth);

        viewWidth = styleTextView(bodyLabel, true, false, true, true);
        maxWidth = maxOf(maxWidth, viewWidth);

        viewWidth = styleTextView(sourceUrlLabel, false, false, true, true);
        maxWidth = maxOf(maxWidth, viewWidth);

        viewWidth = styleTextView(sourceNameLabel, false, false, true, true);
        maxWidth = maxOf(maxWidth, viewWidth);

        viewWidth = styleTextView(dateLabel, false, false, true, true);
        maxWidth = maxOf(maxWidth, viewWidth);

        styleTextView(hintLabel, false, true, true, false);

        viewWidth = styleTextView(attachmentsLabel, false, false, true, false);
        maxWidth = maxOf(maxWidth, viewWidth);

        styleTextView(addFileLabel, false, false, false, false);

        styleTextView(submitLabel, false, false, false, false);
        styleEditText(titleInput);
        styleEditText(bodyInput);
        styleEditText(sourceUrlInput);
        styleEditText(sourceNameInput);
        styleTextView(dateView, false, false, true, false);
        styleTextView(timeView, false, false, true, false);

        // Every column in this list gets the fixed width maxWidth, so the labels line up. Each
        // entry must be non-null, because setRowWidths sets params on it directly.
        ArrayList<LinearLayout> rowsWithMaxWidth = new ArrayList<LinearLayout>();
        rowsWithMaxWidth.add(typeLabelColumn);
        rowsWithMaxWidth.add(titleLabelColumn);
        rowsWithMaxWidth.add(topLabelColumn);
        rowsWithMaxWidth.add(subjectLabelColumn);
        rowsWithMaxWidth.add(photoSectionLabelColumn);
        rowsWithMaxWidth.add(mainPhotoLabelColumn);
        rowsWithMaxWidth.add(bodyLabelColumn);
        rowsWithMaxWidth.add(cleanTagsLabelColumn);
        rowsWithMaxWidth.add(sourceUrlLabelColumn);
        rowsWithMaxWidth.add(sourceNameLabelColumn);
        rowsWithMaxWidth.add(sourceNameLabelColumn);
        rowsWithMaxWidth.add(commentsLabelColumn);
        rowsWithMaxWidth.add(dateLabelColumn);
        rowsWithMaxWidth.add(hintLabelColumn);
        rowsWithMaxWidth.add(attachmentsLabelColumn);
        setRowWidths(maxWidth, rowsWithMaxWidth);

        // Rows here keep their side and top padding and get a 5 dp bottom padding.
        ArrayList<LinearLayout> rowsWithPadding = new ArrayList<LinearLayout>();

        rowsWithPadding.add(typeRow);
        rowsWithPadding.add(titleRow);
        rowsWithPadding.add(topRow);
        rowsWithPadding.add(topCheckRow);
        rowsWithPadding.add(subjectRow);
        rowsWithPadding.add(photoSectionRow);
        rowsWithPadding.add(mainPhotoContainer);
        rowsWithPadding.add(bodyRow);
        rowsWithPadding.add(cleanTagsRow);
        rowsWithPadding.add(sourceUrlRow);
        rowsWithPadding.add(sourceNameRow);
        rowsWithPadding.add(commentsRow);
        rowsWithPadding.add(dateRow);
        rowsWithPadding.add(dateValueRow);
        rowsWithPadding.add(hintRow);
        rowsWithPadding.add(attachmentsRow);
        setRowPaddings(rowsWithPadding);

        setRadioStyle(rbNews);
        setRadioStyle(rbPress);
        setRadioStyle(rbArticle);

        styleCheckBox(cbTop);
        styleCheckBox(cbPrivate);
        styleCheckBox(cbCleanTags);
        styleCheckBox(cbCommentsClosed);

        // setDateTime(0) stores the current moment in defaultDateTime, and clearDateTime then
        // empties the labels and resets dateChosen. The picker therefore starts at now, while no
        // time is sent unless the user picks one.
        setDateTime(0);
        clearDateTime();

        // Runs before the adapter is built. It puts the own entry into subjects at once, and the
        // adapter below wraps that same list, so the spinner shows the entry while the loader
        // runs.
        loadOwnSubjects();

        if (clearDate != null)
        {
            clearDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearDateTime();
                }
            });
        }

        if ((subjectSpinner != null) && (subjectArrow != null))
        {
            subjectArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (subjectSpinner != null)
                        subjectSpinner.performClick();
                }
            });
            // The adapter is backed by the subjects field itself. loadSubjects replaces the list
            // contents and calls notifyDataSetChanged rather than creating a new adapter.
            subjectAdapter = new ArrayAdapter<SubjectItem>(activity, android.R.layout.simple_spinner_item, subjects){

                @Override
                public boolean isEnabled(int position) {
                    // Header rows with a null element, and positions outside the list, are
                    // disabled.
                    SubjectItem i = getSubjectItem(position);
                    if (i!= null)
                    {
                        return i.hasElement();
                    }
                    return false;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    // Drop-down styling: element rows are white with a normal typeface, header
                    // rows are grey with bold italic, and all rows use textScale.
                    View result = super.getDropDownView(position, convertView, parent);

                    if (result == null)
                        return convertView;

                    SubjectItem i = getSubjectItem(position);
                    TextView v = (TextView)result;
                    if (v != null)
                    {
                        int px_5 = TextStyleUtils.dpToPx(5, activity);
                        TextStyleUtils.applyTypeface(v, activity);
                        TextStyleUtils.setViewTextSize(v, textScale);
                        if (i != null) {
                            if (i.hasElement()) {
                                v.setBackgroundColor(Color.WHITE);
                                // Rows after the first are indented three times as far. If
                                // dpToPx(5) gives 10 px, row 0 gets 10 px and later element rows
                                // get 30 px of left padding, so section members sit under their
                                // header.
                                int leftMargin = px_5;
                                if (position > 0)
                                {
                                    leftMargin = px_5 * 3;
                                }
                                v.setTypeface(TextStyleUtils.getTypeface(activity), Typeface.NORMAL);
                                v.setPadding(leftMargin, px_5, px_5, px_5);
                            } else
                            {
                                v.setBackgroundColor(Color.parseColor("#f0f0f0"));
                                v.setTypeface(TextStyleUtils.getTypeface(activity), Typeface.ITALIC|Typeface.BOLD);
                                v.setPadding(px_5, px_5, px_5, px_5);
                            }

                            v.setText(i.getLabel());

                        } else
                        {
                            v.setBackgroundColor(Color.WHITE);
                            v.setText("");
                        }
                    }

                    return result;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The closed spinner shows the selected row's label on white with uniform
                    // padding, whether that row is a header or an element row.
                    View result = super.getView(position, convertView, parent);

                    if (result == null)
                        return convertView;

                    SubjectItem i = getSubjectItem(position);
                    TextView v = (TextView)result;
                    int px_5 = TextStyleUtils.dpToPx(5, activity);
                    if (v != null)
                    {
                        v.setBackgroundColor(Color.WHITE);
                        TextStyleUtils.applyTypeface(v, activity);
                        TextStyleUtils.setViewTextSize(v, textScale);
                        if (i != null) {
                            v.setText(i.getLabel());
                        } else
                        {
                            v.setText("");
                        }
                        v.setPadding(px_5, px_5, px_5, px_5);
                    }

                    return v;
                }
            };
            subjectSpinner.setAdapter(subjectAdapter);
            // Selects the own entry at index 0.
            subjectSpinner.setSelection(0);
        }

        if (rbNews != null)
        {
            rbNews.setChecked(true);
        }

        styleSubmitButton();

        // Both the row and its label start the main-photo flow, which first checks storage read
        // permission.
        if ((photoRow != null) && (photoLabel != null)) {
            View.OnClickListener onClickLogoListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    requestMainPhotoPermission();
                }
            };

            photoRow.setOnClickListener(onClickLogoListener);
            photoLabel.setOnClickListener(onClickLogoListener);
        }

        if ((addFileRow != null) && (addFileLabel != null)) {
            View.OnClickListener onClickAttachListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    requestAttachmentPermission();
                }
            };

            addFileRow.setOnClickListener(onClickAttachListener);
            addFileLabel.setOnClickListener(onClickAttachListener);
        }

        // Asks for confirmation. Only choice 2 clears the stored Uri and type and hides the
        // preview, so the next send has no photo part.
        if (btnRemoveImage != null)
        {
            btnRemoveImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final ChoiceSet choiceSet = new ChoiceSet("Добавление материала", "Убрать главное фото?", 2, -1);

                    DialogActivity.showDialog(activity, choiceSet, new ChoiceSet.OnChoiceListener() {
                        @Override
                        public void onChoice(ChoiceSet choiceSet, int which) {
                            if (which == 2)
                            {
                                mainPhotoType = null;
                                mainPhotoUri = null;
                                if (mainPhotoContainer != null)
                                    mainPhotoContainer.setVisibility(View.GONE);
                                if (mainPhotoImage != null)
                                    mainPhotoImage.setImageDrawable(null);
                            }
                        }
                    }, false);

                }
            });
        }

        onLayoutReady();
    }

    /**
     * Base text size for all styled views, set in resetForm; the adapter also reads it later,
     * whenever rows are drawn.
     */
    private float textScale = 0f;

    private void setRadioStyle(RadioButton view)
    {
        if (view == null)
        {
            return;
        }

        TextStyleUtils.applyTypeface(view, activity);
        TextStyleUtils.setViewTextSize(view, textScale);
    }

    private void styleCheckBox(CheckBox cb)
    {
        if (cb == null)
            return;

        TextStyleUtils.applyTypeface(cb, activity);
        TextStyleUtils.setViewTextSize(cb, textScale);
    }

    private void styleEditText(EditText text)
    {
        if (text == null)
            return;
        TextStyleUtils.applyTypeface(text, activity);
        TextStyleUtils.setViewTextSize(text, textScale);
        int px5 = TextStyleUtils.dpToPx(5, activity);

        text.setPadding(px5, px5, 0, px5);
    }

    /**
     * Applies the typeface and textScale (times 0.7 when needShowMedium). When colorful is set,
     * the text turns green for needShowBig and black otherwise; without colorful, the color is
     * left alone. Returns -1 for a null view, the measured width when needCalcWidth is set, and 0
     * otherwise.
     */
    private int styleTextView(TextView view, boolean needShowBig, boolean needShowMedium, boolean colorful, boolean needCalcWidth)
    {
        int width = 0;

        if (view == null)
            return -1;

        TextStyleUtils.applyTypeface(view, activity);
        float realScale = textScale;

        if (needShowMedium)
        {
            realScale = realScale * 0.7f;
        }
        TextStyleUtils.setViewTextSize(view, realScale);

        if (colorful) {
            if (needShowBig) {
                view.setTextColor(Color.parseColor("#20A648"));
            } else {
                view.setTextColor(Color.parseColor("#000000"));
            }
        }

        if (needCalcWidth)
        {
            view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            width = view.getMeasuredWidth();
        }

        return width;
    }

    /**
     * Replaces each row's layout params with new LinearLayout params of the given width and
     * WRAP_CONTENT height, dropping any margins or weight the row had.
     */
    private void setRowWidths(int maxWidth, ArrayList<LinearLayout> rows)
    {
        if ((rows == null) || (rows.size() == 0))
            return;

        int index = 0;

        while (index < rows.size())
        {
            LinearLayout row = rows.get(index);
            LinearLayout.LayoutParams originalLayout = new LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(originalLayout);
            ++index;
        }
    }

    /**
     * Recolors a copy of the button background green and wires both the button and its label to
     * submitMaterial. The background must be a GradientDrawable with a constant state;
     * newDrawable().mutate() keeps other views that share the same drawable resource from changing
     * color.
     */
    private void styleSubmitButton()
    {
        if ((submitButton != null) && (submitLabel != null))
        {
            Drawable drawable = submitButton.getBackground();
            drawable = drawable.getConstantState().newDrawable().mutate();
            ((GradientDrawable)drawable).setColor(Color.parseColor("#20A648"));
            int px10 = TextStyleUtils.dpToPx(10, activity);
            WebCompat.setBackgroundCompat(submitButton, drawable);

            submitButton.setPadding(px10 * 2, px10, px10 * 2, px10);

            View.OnClickListener actionListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    submitMaterial();
                }
            };

            submitButton.setOnClickListener(actionListener);
            submitLabel.setOnClickListener(actionListener);
        }
    }

    private void onLayoutReady()
    {
    }

    private void setRowPaddings(ArrayList<LinearLayout> rows)
    {
        if ((rows == null) || (rows.size() == 0))
            return;

        int px5 = TextStyleUtils.dpToPx(5, activity);
        int index = 0;

        while (index < rows.size())
        {
            LinearLayout row = rows.get(index);
            row.setPadding(row.getPaddingLeft(), row.getPaddingTop(), row.getPaddingRight(), px5);
            ++index;
        }
    }

    /**
     * On SDK 16 or later, opens the file picker directly when storage read permission is held;
     * otherwise asks the listener with code 23 and waits for onRequestPermissionsResult. Below
     * that level the click does nothing.
     */
    private void requestAttachmentPermission()
    {
        if (SessionManager.isSdkAtLeast(16))
        {
            if (ContextCompat.checkSelfPermission(DrawableUtils.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                AppLogger.logInfo("ABMRC", "need get permissions attachment");
                notifyPermissionRequest(23);
            } else
            {
                openFileBrowser();
            }
        }
    }

    /**
     * Same flow as the attachment path, but with code 22, ending in openCamera.
     */
    private void requestMainPhotoPermission()
    {
        if (SessionManager.isSdkAtLeast(16))
        {
            if (ContextCompat.checkSelfPermission(DrawableUtils.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                AppLogger.logInfo("ABMRC", "need get permissions main photo");
                notifyPermissionRequest(22);
            } else
            {
                openCamera();
            }
        }
    }

    private void notifyPermissionRequest(int code)
    {
        if (listener != null)
            listener.onPermissionRequested(code);
    }

    /**
     * Validation runs on the UI thread and fills formFields before the task starts. A failed
     * validation shows its own message and starts no request.
     */
    private void submitMaterial()
    {
        if (!validateAndCollect())
            return;

        MaterialSender sender = new MaterialSender(this);
        sender.execute(new Void[0]);
    }

    /**
     * Bounds-checked lookup used by the adapter; an out-of-range position gives null instead of
     * throwing.
     */
    private SubjectItem getSubjectItem(int position)
    {
        if ((position < 0) || (position > subjects.size() - 1))
            return null;

        return subjects.get(position);
    }

    /**
     * Opens a chooser for any openable content with request code 117, which resultToSource maps to
     * the attachment path. Multiple selection is requested on SDK 18 and later. If no activity can
     * be started, a toast is shown.
     */
    private void openFileBrowser() {
        if (activity == null)
            return;

        AppLogger.logInfo("ABMRC", "before openFileBrowser");

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        if (SessionManager.isSdkAtLeast(18)) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent chooser = Intent.createChooser(intent, "Прикрепить файл");

        boolean started = BaseActivity.tryStartActivityForResult(activity, chooser, 117, "abmrc:openFileBrowser_act");
        if (!started) {
            String message = "Не удалось открыть диалог для выбора файлов";
            AppLogger.logWarning("ABMRC", "abmrc:openFileBrowser_act dialog failed!");
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Calls CameraUtils.openGalleryActivity with request code 116, which resultToSource maps to
     * the main-photo path.
     */
    private void openCamera()
    {
        CameraUtils.openGalleryActivity(activity, 116, "ABMRC");
    }

    /**
     * Replaces the spinner list with the loaded items, or with just the own entry when the load
     * produced none. If there is no own group either, the list is left untouched. The swap and the
     * new selection are posted to the UI thread together.
     */
    private void loadSubjects(ArrayList<SubjectItem> subjectItems)
    {
        SubjectItem selected = null;
        if (subjectSpinner != null) {
            selected = (SubjectItem) subjectSpinner.getSelectedItem();
        }
        final ArrayList<SubjectItem> finalSubjects = new ArrayList<SubjectItem>();
        if ((subjectItems == null) || (subjectItems.size() == 0)) {
            Element v = NClient.getGroup();
            if (v == null)
                return;
            finalSubjects.add(new SubjectItem(v, "От себя"));

        }
        else
            finalSubjects.addAll(subjectItems);
        // The index is looked up in the current list before replacement and reused in the new one.
        // SubjectItem does not override equals, so the lookup matches by identity; a missing item
        // gives -1, which falls back to 0 below.
        final int pos;
        if (selected == null)
            pos = -1;
        else
            pos = subjects.indexOf(selected);

        BaseActivity.postToUiThread(activity, new Runnable() {
            @Override
            public void run() {
                subjects.clear();
                subjects.addAll(finalSubjects);
                if (subjectAdapter != null)
                    subjectAdapter.notifyDataSetChanged();
                if (subjectSpinner != null) {
                    int newPos = pos;

                    if (newPos < 0)
                        newPos = 0;
                    subjectSpinner.setSelection(newPos);
                }
            }
        });

    }

    /**
     * Seeds subjects with the own entry and starts a SubjectLoader. When NClient.getGroup gives no
     * group, the list is left empty and no load is started.
     */
    private void loadOwnSubjects()
    {
        ArrayList<SubjectItem> finalSubjects = subjects;
        finalSubjects.clear();

        Element v = NClient.getGroup();

        if (v == null)
            return;

        finalSubjects.add(new SubjectItem(v, "От себя"));

        SubjectLoader loader = new SubjectLoader(this);
        loader.execute(new Void[0]);
    }

    private ScrollView scrollView = null;
    private LinearLayout typeRow = null;
    private LinearLayout typeLabelColumn = null;
    private TextView typeLabel = null;
    private RadioButton rbNews = null;
    private RadioButton rbPress = null;
    private RadioButton rbArticle = null;
    private LinearLayout titleRow = null;
    private LinearLayout titleLabelColumn = null;
    private TextView titleLabel = null;
    private EditText titleInput = null;
    private LinearLayout topRow = null;
    private LinearLayout topLabelColumn = null;
    private LinearLayout topCheckRow = null;
    private CheckBox cbTop = null;
    private TextView topHint = null;
    private CheckBox cbPrivate = null;
    private LinearLayout subjectRow = null;
    private LinearLayout subjectLabelColumn = null;
    private TextView subjectLabel = null;
    private Spinner subjectSpinner = null;
    private ImageView subjectArrow = null;
    private LinearLayout photoSectionRow = null;
    private LinearLayout photoSectionLabelColumn = null;
    private TextView photoSectionLabel = null;
    private LinearLayout photoRow = null;
    private TextView photoLabel = null;
    private LinearLayout mainPhotoContainer = null;
    private LinearLayout mainPhotoLabelColumn = null;
    private ImageView mainPhotoImage = null;
    private ImageView btnRemoveImage = null;
    private LinearLayout bodyRow = null;
    private LinearLayout bodyLabelColumn = null;
    private TextView bodyLabel = null;
    private EditText bodyInput = null;
    private LinearLayout cleanTagsRow = null;
    private LinearLayout cleanTagsLabelColumn = null;
    private CheckBox cbCleanTags = null;
    private LinearLayout sourceUrlRow = null;
    private LinearLayout sourceUrlLabelColumn = null;
    private TextView sourceUrlLabel = null;
    private EditText sourceUrlInput = null;
    private LinearLayout sourceNameRow = null;
    private LinearLayout sourceNameLabelColumn = null;
    private TextView sourceNameLabel = null;
    private EditText sourceNameInput = null;
    private LinearLayout commentsRow = null;
    private LinearLayout commentsLabelColumn = null;
    private CheckBox cbCommentsClosed = null;
    private LinearLayout dateRow = null;
    private LinearLayout dateLabelColumn = null;
    private TextView dateLabel = null;
    private LinearLayout dateValueRow = null;
    private TextView dateView = null;
    private TextView timeView = null;
    private ImageView clearDate = null;
    private LinearLayout hintRow = null;
    private LinearLayout hintLabelColumn = null;
    private TextView hintLabel = null;
    private LinearLayout attachmentsRow = null;
    private LinearLayout attachmentsLabelColumn = null;
    private TextView attachmentsLabel = null;
    private LinearLayout addFileRow = null;
    private TextView addFileLabel = null;
    private LinearLayout attachmentsContainer = null;
    private LinearLayout submitButton = null;
    private TextView submitLabel = null;

    /**
     * Stores the form views and then runs resetForm, which styles them, starts the subject load
     * and wires the clicks. A null label or input just skips its styling, but the row and column
     * layouts listed in resetForm are used by setRowWidths and setRowPaddings without a null
     * check.
     */
    public void bindViews(ScrollView scrollView,
                          LinearLayout rootLayout,
                          LinearLayout typeRow,
                          LinearLayout typeLabelColumn,
                          TextView typeLabel,
                          RadioGroup typeGroup,
                          RadioButton rbNews,
                          RadioButton rbPress,
                          RadioButton rbArticle,
                          LinearLayout titleRow,
                          LinearLayout titleLabelColumn,
                          TextView titleLabel,
                          LinearLayout titleInputColumn,
                          EditText titleInput,
                          LinearLayout topRow,
                          LinearLayout topLabelColumn,
                          LinearLayout topInputColumn,
                          LinearLayout topCheckRow,
                          CheckBox cbTop,
                          TextView topHint,
                          LinearLayout privateCheckRow,
                          CheckBox cbPrivate,
                          LinearLayout subjectRow,
                          LinearLayout subjectLabelColumn,
                          TextView subjectLabel,
                          LinearLayout subjectInputColumn,
                          LinearLayout subjectSpinnerRow,
                          Spinner subjectSpinner,
                          ImageView subjectArrow,
                          LinearLayout photoSectionRow,
                          LinearLayout photoSectionLabelColumn,
                          TextView photoSectionLabel,
                          LinearLayout photoInputColumn,
                          LinearLayout photoRow,
                          TextView photoLabel,
                          LinearLayout mainPhotoContainer,
                          LinearLayout mainPhotoLabelColumn,
                          LinearLayout mainPhotoInputColumn,
                          ImageView mainPhotoImage,
                          ImageView btnRemoveImage,
                          LinearLayout bodyRow,
                          LinearLayout bodyLabelColumn,
                          TextView bodyLabel,
                          LinearLayout bodyInputColumn,
                          EditText bodyInput,
                          LinearLayout cleanTagsRow,
                          LinearLayout cleanTagsLabelColumn,
                          LinearLayout cleanTagsInputColumn,
                          CheckBox cbCleanTags,
                          LinearLayout sourceUrlRow,
                          LinearLayout sourceUrlLabelColumn,
                          TextView sourceUrlLabel,
                          LinearLayout sourceUrlInputColumn,
                          EditText sourceUrlInput,
                          LinearLayout sourceNameRow,
                          LinearLayout sourceNameLabelColumn,
                          TextView sourceNameLabel,
                          LinearLayout sourceNameInputColumn,
                          EditText sourceNameInput,
                          LinearLayout commentsRow,
                          LinearLayout commentsLabelColumn,
                          LinearLayout commentsInputColumn,
                          CheckBox cbCommentsClosed,
                          LinearLayout dateRow,
                          LinearLayout dateLabelColumn,
                          TextView dateLabel,
                          LinearLayout dateValueRow,
                          LinearLayout dateInputColumn,
                          TextView dateView,
                          TextView timeView,
                          ImageView clearDate,
                          LinearLayout hintRow,
                          LinearLayout hintLabelColumn,
                          LinearLayout hintInputColumn,
                          TextView hintLabel,
                          LinearLayout attachmentsRow,
                          LinearLayout attachmentsLabelColumn,
                          TextView attachmentsLabel,
                          LinearLayout attachmentsInputColumn,
                          LinearLayout addFileRow,
                          TextView addFileLabel,
                          LinearLayout attachmentsContainer,
                          LinearLayout submitRow,
                          LinearLayout submitButton,
                          TextView submitLabel) {
        this.scrollView = scrollView;
        this.typeRow = typeRow;
        this.typeLabelColumn = typeLabelColumn;
        this.typeLabel = typeLabel;
        this.rbNews = rbNews;
        this.rbPress = rbPress;
        this.rbArticle = rbArticle;
        this.titleRow = titleRow;
        this.titleLabelColumn = titleLabelColumn;
        this.titleLabel = titleLabel;
        this.titleInput = titleInput;
        this.topRow = topRow;
        this.topLabelColumn = topLabelColumn;
        this.topCheckRow = topCheckRow;
        this.cbTop = cbTop;
        this.topHint = topHint;
        this.cbPrivate = cbPrivate;
        this.subjectRow = subjectRow;
        this.subjectLabelColumn = subjectLabelColumn;
        this.subjectLabel = subjectLabel;
        this.subjectSpinner = subjectSpinner;
        this.subjectArrow = subjectArrow;
        this.photoSectionRow = photoSectionRow;
        this.photoSectionLabelColumn = photoSectionLabelColumn;
        this.photoSectionLabel = photoSectionLabel;
        this.photoRow = photoRow;
        this.photoLabel = photoLabel;
        this.mainPhotoContainer = mainPhotoContainer;
        this.mainPhotoLabelColumn = mainPhotoLabelColumn;
        this.mainPhotoImage = mainPhotoImage;
        this.btnRemoveImage = btnRemoveImage;
        this.bodyRow = bodyRow;
        this.bodyLabelColumn = bodyLabelColumn;
        this.bodyLabel = bodyLabel;
        this.bodyInput = bodyInput;
        this.cleanTagsRow = cleanTagsRow;
        this.cleanTagsLabelColumn = cleanTagsLabelColumn;
        this.cbCleanTags = cbCleanTags;
        this.sourceUrlRow = sourceUrlRow;
        this.sourceUrlLabelColumn = sourceUrlLabelColumn;
        this.sourceUrlLabel = sourceUrlLabel;
        this.sourceUrlInput = sourceUrlInput;
        this.sourceNameRow = sourceNameRow;
        this.sourceNameLabelColumn = sourceNameLabelColumn;
        this.sourceNameLabel = sourceNameLabel;
        this.sourceNameInput = sourceNameInput;
        this.commentsRow = commentsRow;
        this.commentsLabelColumn = commentsLabelColumn;
        this.cbCommentsClosed = cbCommentsClosed;
        this.dateRow = dateRow;
        this.dateLabelColumn = dateLabelColumn;
        this.dateLabel = dateLabel;
        this.dateValueRow = dateValueRow;
        this.dateView = dateView;
        this.timeView = timeView;
        this.clearDate = clearDate;
        this.hintRow = hintRow;
        this.hintLabelColumn = hintLabelColumn;
        this.hintLabel = hintLabel;
        this.attachmentsRow = attachmentsRow;
        this.attachmentsLabelColumn = attachmentsLabelColumn;
        this.attachmentsLabel = attachmentsLabel;
        this.addFileRow = addFileRow;
        this.addFileLabel = addFileLabel;
        this.attachmentsContainer = attachmentsContainer;
        this.submitButton = submitButton;
        this.submitLabel = submitLabel;

        resetForm();
    }

    /**
     * Refreshes the element and redraws the header only after setRefreshOnChange(true);
     * handleMessage routes change notifications here.
     */
    public void onElementChanged() {
        if (!refreshOnChange)
            return;
        SessionManager.refreshElement(element);
        setPhotoPreview();
    }

    private boolean refreshOnChange = false;
    public void setRefreshOnChange(boolean b)
    {
        refreshOnChange = b;
    }
    /**
     * Shows the element avatar in the small preview and clears the large one. It then sizes both
     * to the larger of their measured widths and heights, and sizes addMaterialRow to that width.
     * It returns early if any header view it needs, or the element, is null.
     */
    public void setPhotoPreview() {
        if ((photoPreviewSmall == null) || (photoPreviewLarge == null))
            return;

        if ((photoPlaceholderIcon == null) || (addPhotoIcon == null))
            return;

        if ((addMaterialLabel == null) || (channelLabel == null))
            return;

        if (element == null)
            return;

        Drawable drawable = Element.getAvatarDrawable(element);
        photoPreviewSmall.setImageDrawable(drawable);

        photoPreviewSmall.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int viewHeight = photoPreviewSmall.getMeasuredHeight();
        int viewWidth = photoPreviewSmall.getMeasuredWidth();
        addPhotoIcon.setVisibility(View.GONE);
        photoPreviewLarge.setImageDrawable(null);
        photoPreviewLarge.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int viewHeight2 = photoPreviewLarge.getMeasuredHeight();
        int viewWidth2 = photoPreviewLarge.getMeasuredWidth();
        if (viewHeight2 > viewHeight)
            viewHeight = viewHeight2;
        if (viewWidth2 > viewWidth)
            viewWidth = viewWidth2;

        // A zero measured width or height leaves both view sizes as they are.
        if ((viewHeight * viewWidth) != 0) {
            DrawableUtils.setViewSize(photoPreviewSmall, viewWidth, viewHeight);
            DrawableUtils.setViewSize(photoPreviewLarge, viewWidth, viewHeight);
        }

        addMaterialLabel.setText("Добавить материал");
        channelLabel.setText("в канал " + element.getTitle());
        if (addMaterialRow != null) {
            // The row gets fresh RelativeLayout params, so its parent must be a RelativeLayout.
            // Its height fills the parent and its width is the preview width.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.width = viewWidth;
            addMaterialRow.setLayoutParams(lp);
        }
    }

    /**
     * Fills URL placeholders with live identity values and a signed user token. If building the
     * token throws, the source is returned with no placeholder replaced. __INNER_MINITEL__ is
     * replaced only in the two organisation modes checked below; otherwise it stays in the URL.
     */
    public String substituteUserTokens(String source) {
        if ((source == null) || (source.length() == 0))
            return source;

        int userId = NClient.getRvsId();
        int time = (int) (System.currentTimeMillis() / 1000);
        int sessionId = NClient.getInstance().getWebSessionId();
        String userToken = null;

        try {
            // token = hash of session, user, session, time; then time and user id
            String message = String.format("%d%d%d%d", sessionId, userId, sessionId, time);
            String result = "";
            result = StringUtils.Hashing.hash(SessionManager.md5Bytes(message));
            result = result.toLowerCase();
            // Example: session 7, user 42 and time 1000 hash the text 74271000, and the token is
            // the lower-cased hash result followed by -1000-42.
            message = String.format("%s-%s-%s", result, String.valueOf(time), String.valueOf(userId));
            userToken = message;
        } catch (Exception ex) {
            AppLogger.logException(ex);
            AppLogger.logErrorWithThrowable("ABMRC", "get userToken exception", ex);
        }
        if (userToken == null)
            return source;

        String authToken = SessionManager.getAuthToken();
        source = source.replace("__USER_ID__", String.valueOf(userId));
        source = source.replace("__USER_TIME__", String.valueOf(time));
        source = source.replace("__SESSION_ID__", String.valueOf(sessionId));
        source = source.replace("__USER_TOKEN__", userToken);
        source = source.replace("__AUTH_TOKEN__", authToken);
        source = source.replace("__APP_NAME__", GroupSeeder.getSanitizedHost());
        if (GroupSeeder.isRvsOneOrg() || GroupSeeder.isRvsTwoOrg()) {
            source = source.replace("__INNER_MINITEL__", NClient.getGroupMinitel());
        }
        return source;
    }

    /**
     * Like substituteUserTokens but without a token: the time, session and token placeholders
     * become 0. onlyInner sets __CHILD_GROUPS__ and onlyChild sets __EVENTS__, each to 1 or 0.
     */
    public String substituteTemplate(String templateUrl, boolean onlyInner, boolean onlyChild) {
        if ((templateUrl == null) || (templateUrl.length() == 0))
            return templateUrl;

        int userId = NClient.getRvsId();
        long time = System.currentTimeMillis() / 1000;
        NClient.getInstance().getWebSessionId();
        String authToken = SessionManager.getAuthToken();
        templateUrl = templateUrl.replace("__USER_ID__", String.valueOf(userId));
        templateUrl = templateUrl.replace("__USER_TIME__", String.valueOf(0));
        templateUrl = templateUrl.replace("__SESSION_ID__", String.valueOf(0));
        templateUrl = templateUrl.replace("__USER_TOKEN__", "0");
        templateUrl = templateUrl.replace("__AUTH_TOKEN__", authToken);
        templateUrl = templateUrl.replace("__APP_NAME__", GroupSeeder.getSanitizedHost());
        String onstr = "0";
        if (onlyInner) {
            onstr = "1";
        }
        templateUrl = templateUrl.replace("__CHILD_GROUPS__", onstr);
        onstr = "0";
        if (onlyChild) {
            onstr = "1";
        }
        templateUrl = templateUrl.replace("__EVENTS__", onstr);
        if (GroupSeeder.isRvsOneOrg() || GroupSeeder.isRvsTwoOrg()) {
            templateUrl = templateUrl.replace("__INNER_MINITEL__", NClient.getGroupMinitel());
        }
        return templateUrl;
    }

    /**
     * Every branch returns false, so the message stays available to other handlers. Code 86
     * refreshes when obj equals this element. Code 3 refreshes when arg1 equals the element type
     * and Element.containsValue finds the element in obj.
     */
    public boolean handleMessage(Message msg)
    {
        if (msg.what == 86) {
            if (element == null)
                return false;

            if (msg.obj == null)
                return false;

            if (msg.obj.equals(element)) {
                onElementChanged();
                return false;
            }
        } else {
            if (msg.what == 3)
            {
                if (element == null)
                    return false;

                if (msg.arg1 != element.getType())
                    return false;

                if ((msg.obj == null) || (!Element.containsValue(msg.obj, element)))
                    return false;

                onElementChanged();
                return false;
            }
        }
        return false;
    }

    /**
     * Re-checks the permission itself instead of reading grantResults. Code 22 ends in openCamera
     * and code 23 in openFileBrowser; a denial shows a toast, and any other code is ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        AppLogger.logInfo("ABMRC", "onRequestPermissionsResult");
        if (requestCode == 22) {
            AppLogger.logInfo("ABMRC", "ownRequestCodeForMainPhoto code");


            if (!SessionManager.isSdkAtLeast(16))
                return;

            if (ContextCompat.checkSelfPermission(DrawableUtils.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                AppLogger.logWarning("ABMRC", "onRequestPermissionsResult ! permission main photo denied !");
                Toast.makeText(activity, "Нет прав для чтения с карты", Toast.LENGTH_LONG).show();
                return;
            }

            openCamera();
            return;
        }

        if (requestCode != 23)
            return;

        AppLogger.logInfo("ABMRC", "ownRequestCodeForAttachments ok");

        if (!SessionManager.isSdkAtLeast(16))
            return;

        if (ContextCompat.checkSelfPermission(DrawableUtils.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AppLogger.logWarning("ABMRC", "onRequestPermissionsResult ! permission attachments denied !");
            Toast.makeText(activity, "Нет прав для чтения с карты", Toast.LENGTH_LONG).show();
            return;
        }

        openFileBrowser();

    }

    /**
     * Routes picker results: source 1 (code 116) sets one main photo and source 2 (code 117) adds
     * attachments. Cancelled results and other codes give a source of -1 and return here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int source = resultToSource(requestCode, resultCode);

        if (source <= 0)
            return;

        boolean singleUri = true;

        if (source == 1) {
            singleUri = true;
        } else     if (source == 2) {
            singleUri = false;
        }

        Uri fileUri = null;

        // Main photo: the single data Uri is used when present. Otherwise, with clip data, the
        // loop leaves the last item's Uri in fileUri.
        if (singleUri) {
            try {
                if ((data == null) || (data.getData() == null)) {
                    ClipData clipData = null;
                    if (SessionManager.isSdkAtLeast(16)) {
                        clipData = data.getClipData();
                    }
                    if (clipData != null) {
                        int index = 0;
                        while (index < clipData.getItemCount()) {
                            ClipData.Item item = clipData.getItemAt(index);
                            Uri uri = item.getUri();
                            fileUri = uri;
                            ++index;
                        }
                    }
                } else {
                    if (data.getData() != null) {
                        fileUri = data.getData();
                    }
                }

            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
            if (fileUri != null) {
                setMainPhoto(fileUri);
            } else {
                AppLogger.logWarning("ABMRC", "no uri for main photo");
            }

        } else {
            // Attachments: every clip item Uri is collected, or else the single data Uri.
            // Exceptions while reading are logged, and whatever was collected is still passed on.
            ArrayList<Uri> uris = new ArrayList<Uri>();
            try {
                if ((data == null) || (data.getData() == null)) {
                    ClipData clipData = null;
                    if (SessionManager.isSdkAtLeast(16)) {
                        clipData = data.getClipData();
                    }
                    if (clipData != null) {
                        int index = 0;
                        while (index < clipData.getItemCount()) {
                            ClipData.Item item = clipData.getItemAt(index);
                            Uri uri = item.getUri();
                            uris.add(uri);
                            ++index;
                        }
                    }
                } else {
                    if (data.getData() != null) {
                        fileUri = data.getData();
                        if (fileUri != null)
                            uris.add(fileUri);
                    }
                }
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
            addAttachments(uris);
        }
    }

    /**
     * Adds new Uris after dropping those already attached; the caller's list is modified in place.
     * Example: with [A, B] attached, a request for [B, C] removes B and attaches only C, while a
     * request for [A, B] removes both and shows the plural already-added toast.
     */
    private void addAttachments(ArrayList<Uri> requestedUris) {
        if ((requestedUris == null) || (requestedUris.size() == 0))
            return;

        int fileCount = 0;
        String message = null;
        String mime = null;
        Uri uri = null;
        if ((attachmentUris != null)) {
            for (int counter = 0; counter < attachmentUris.size(); ++counter) {
                Uri origUri = attachmentUris.get(counter);
                // List.remove drops only the first equal entry, so if B appears twice in one
                // request, one B is removed here and the other is attached.
                boolean removed = requestedUris.remove(origUri);
                if (removed)
                    ++fileCount;
            }
        }
        if (requestedUris.size() == 0) {
            if (fileCount > 0) {
                if (fileCount == 1)
                    message = "Файл уже добавлен";
                else
                    message = "Файлы уже добавлены";
            } else {
                message = null;
            }
            if (message != null)
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        fileCount = 0;
        while (fileCount < requestedUris.size()) {
            uri = requestedUris.get(fileCount);
            // The MIME type falls back to an empty string and is stored at the same index as the
            // Uri.
            mime = CameraUtils.resolveMimeType(uri, resolver, "");

            attachmentUris.add(uri);
            attachmentNames.add(mime);

            addAttachmentRow(uri);

            ++fileCount;
        }
    }

    /**
     * Adds one row with a trash icon and the file name. The icon carries the Uri as its tag, so
     * the click handler knows which entry to remove. Nothing is added when there is no container
     * or the activity is no longer alive.
     */
    private void addAttachmentRow(Uri uri) {
        if (uri == null)
            return;

        if (attachmentsContainer == null)
            return;

        if (!BaseActivity.isActivityAlive(activity))
            return;

        int px5 = TextStyleUtils.dpToPx(5, activity);

        LinearLayout fileRow = new LinearLayout(activity);
        fileRow.setPadding(0, 0, 0, px5 * 2);
        fileRow.setOrientation(LinearLayout.HORIZONTAL);
        fileRow.setGravity(Gravity.CENTER_VERTICAL);

        ImageView clearIcon = new ImageView(activity);
        clearIcon.setTag(uri);
        Drawable clearIconDrawable = DrawableUtils.getDrawable("@drawable;vmg_trash_bin");
        clearIcon.setImageDrawable(clearIconDrawable);

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Uri uri = null;
                if (v == null)
                    return;
                Object obj = v.getTag();
                if ((obj == null) || (!(obj instanceof Uri)))
                    return;
                uri = (Uri) obj;
                final Uri clicked = uri;
                String message = "Убрать файл?";
                final ChoiceSet choiceSet = new ChoiceSet("Добавление материала", message, 2, -1);
                DialogActivity.showDialog(activity, choiceSet, new ChoiceSet.OnChoiceListener() {
                    @Override
                    public void onChoice(ChoiceSet choiceSet, int which) {
                        if (which == 2) {
                            int foundIndex = -1;
                            // indexOf finds the first equal Uri, and that one index removes the
                            // Uri, its MIME type and the container's child row, keeping the three
                            // in step.
                            foundIndex = attachmentUris.indexOf(clicked);
                            if (foundIndex >= 0) {
                                attachmentUris.remove(foundIndex);
                                attachmentNames.remove(foundIndex);
                                if (attachmentsContainer != null){
                                    attachmentsContainer.removeViewAt(foundIndex);
                                    boolean hasAttachments = attachmentUris.size() > 0;

                                    attachmentsContainer.setVisibility(hasAttachments ? View.VISIBLE : View.GONE);
                                }
                            }
                        }

                    }
                }, false);

            }
        });

        TextView fileTitle = new TextView(activity);
        int leftMargin = 0;
        int topMargin = 0;
        int rightMargin = 0;
        int bottomMargin = 0;
        styleTextView(fileTitle, false, false, true, false);

        leftMargin = px5 * 3;

        fileTitle.setPadding(leftMargin, topMargin, rightMargin, bottomMargin);
        fileTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        fileTitle.setSingleLine(true);
        // The shown name is the last segment of the Uri path, the same rule appendFilePart uses
        // for the uploaded file name.
        String fileName = new File(uri.getPath()).getName();
        fileTitle.setText(fileName);
        fileRow.addView(clearIcon);
        fileRow.addView(fileTitle);
        attachmentsContainer.addView(fileRow);

        // The container is visible only while at least one attachment is listed.
        boolean hasAttachments = attachmentUris.size() > 0;

        attachmentsContainer.setVisibility(hasAttachments ? View.VISIBLE : View.GONE);
    }

    /**
     * Debug text of the form e=type:id, for example e=3:15, or a fixed marker when no element is
     * set.
     */
    public String describeElement()
    {
        if (element == null)
        {
            return "(element_is_null)";
        }
        return String.format("e=%d:%d", element.getType(), element.getId());
    }

    /**
     * Only the first argument is compared with the request codes, and only the second with
     * RESULT_OK. 116 gives 1 and 117 gives 2; anything else, or a non-OK result, gives -1.
     */
    public int resultToSource(int resultCode, int resultType)
    {
        int source = -1;
        if (resultType != Activity.RESULT_OK) {
            return source;
        }

        if (resultCode == 116)
            source = 1;

        if (resultCode == 117)
            source = 2;

        return source;
    }

    /**
     * Decodes the image to build a preview and records the Uri and MIME type only after the
     * preview is set. A failure, including an undecodable image for which decodeStream gives null,
     * therefore keeps the previous main photo and is only logged.
     */
    private void setMainPhoto(Uri uri) {
        Bitmap originalBitmap = null;

        if (uri == null)
            return;

        String type = "";
        try {
            ContentResolver resolver = activity.getContentResolver();
            type = CameraUtils.resolveMimeType(uri, resolver, "image/jpeg");
            InputStream stream = resolver.openInputStream(uri);
            try {
                originalBitmap = BitmapFactory.decodeStream(stream);
            } finally {
                if (stream != null)
                    stream.close();
            }
            // The limit is twice the longer screen side. Example: a 1080x1920 screen gives 3840,
            // so a 5000x3000 image is scaled to 3840x2304 keeping its aspect ratio, while a
            // 3000x2000 image stays as it is.
            int maxSize = Math.max(DrawableUtils.getScreenSize().width, DrawableUtils.getScreenSize().height) * 2;
            int bitmapHeight = originalBitmap.getHeight();
            int bitmapWidth = originalBitmap.getWidth();
            int biggestSide = Math.max(bitmapHeight, bitmapWidth);
            if (biggestSide > maxSize) {
                int newHeight = 0;
                int newWidth = 0;
                if (bitmapWidth > bitmapHeight) {
                    newWidth = maxSize;
                    newHeight = bitmapHeight * maxSize / bitmapWidth;
                } else {
                    newHeight = maxSize;
                    newWidth = bitmapWidth * maxSize / bitmapHeight;
                }

                originalBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
            }
            // Only the preview uses this scaled bitmap; the upload opens the Uri again in
            // MaterialSender.
            BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), originalBitmap);

            mainPhotoImage.setImageDrawable(drawable);
            mainPhotoUri = uri;
            mainPhotoType = type;
            mainPhotoContainer.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            AppLogger.logException(ex);
            String errorInfo = String.format("error when adding main photo for uri=%s type=%s", uri.toString(), type);
            AppLogger.logError("ABMRC", errorInfo);
        }
    }

    /**
     * Stores the given moment (0 means now) in defaultDateTime and shows it as dd.MM.yyyy and
     * HH:mm. Both labels go back to WRAP_CONTENT, because setViewWidth turns the MATCH_PARENT
     * passed here into that. Both labels are wired to the picker, and the date is then marked as
     * chosen.
     */
    private void setDateTime(long timeMillis)
    {
        if (timeMillis == 0)
        {
            timeMillis = System.currentTimeMillis();
        }

        Calendar c = Calendar.getInstance();

        c.setTimeInMillis(timeMillis);

        defaultDateTime.year = c.get(Calendar.YEAR);
        defaultDateTime.month = c.get(Calendar.MONTH);
        defaultDateTime.day = c.get(Calendar.DAY_OF_MONTH);
        defaultDateTime.hour = c.get(Calendar.HOUR_OF_DAY );
        defaultDateTime.minute = c.get(Calendar.MINUTE);

        if (dateView != null) {
            final String dateFormat = "dd.MM.yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            setViewWidth(dateView, ViewGroup.LayoutParams.MATCH_PARENT);
            dateView.setText(sdf.format(timeMillis));

            dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDateClick();
                }
            });
        }

        if (timeView != null) {
            final String timeFormat = "HH:mm";
            SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);

            setViewWidth(timeView, ViewGroup.LayoutParams.MATCH_PARENT);

            timeView.setText(sdf.format(timeMillis));

            timeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTimeClick();
                }
            });
        }

        dateChosen = true;
    }

    /**
     * Measures each label while its text is still set and fixes that width before clearing the
     * text, so the empty labels keep their size. Afterwards no date or time is sent.
     */
    private void clearDateTime()
    {
        if (dateView != null)
        {
            int viewWidth = getViewWidth(dateView);
            setViewWidth(dateView, viewWidth);
            dateView.setText("");
        }

        if (timeView != null)
        {
            int viewWidth = getViewWidth(timeView);
            setViewWidth(timeView, viewWidth);
            timeView.setText("");
        }
        dateChosen = false;
    }

    /**
     * Zero or negative widths, including the MATCH_PARENT and WRAP_CONTENT constants, become
     * WRAP_CONTENT. A view without layout params is left unchanged.
     */
    private void setViewWidth(TextView view, int width)
    {
        if (view == null)
            return;

        int newWidth = width;

        if (newWidth <= 0)
        {
            newWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null)
        {
            params.width = newWidth;
            view.setLayoutParams(params);
        }
    }

    private void onDateClick()
    {
        showDateTimePicker();
    }

    private void onTimeClick()
    {
        showDateTimePicker();
    }

    /**
     * Opens the reminder dialog at the stored moment. A result of kind 0 gives seconds, which are
     * converted to milliseconds and applied through setDateTime; other kinds are ignored.
     */
    private void showDateTimePicker()
    {
        ReminderDialogs.ReminderCallback callback = new ReminderDialogs.ReminderCallback()
        {
            @Override
            public void onResult(int kind, int date, String extInfo) {
                if (kind != 0)
                    return;
                // The value is widened to long before multiplying by 1000, because the product
                // would overflow int for any present-day seconds value.
                long timeMillis = date;
                timeMillis = timeMillis * 1000;

                setDateTime(timeMillis);
           }
        };
        String reminderTitle = "Дата/время публикации";

        ReminderDialogs.showReminderDialog(activity, currentTimestamp(), null, callback, false, reminderTitle, false, false);
    }

    /**
     * A blank message shows nothing and does not scroll. Otherwise a long toast is shown and, when
     * a row is given, the scroll view moves to it.
     */
    private void showError(String message, View row)
    {
        if (StringUtils.isBlank(message)) {
            return;
        }

        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

        if (row != null)
        {
            ScrollUtils.scrollToView(scrollView, row);
        }
    }
}
