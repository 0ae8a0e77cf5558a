/*
 * Shows a form for registering an organization and posts it, with an optional logo, to the server
 * as multipart data. The country and company-type spinners are filled from option lists built into
 * the code. The lower levels are loaded from the server as each level is picked: a country loads
 * regions, a region loads region parts (for country id 2) or cities, and a region part loads
 * cities. Each download runs in a GeoItemsTask, whose callback hands the lists to showRegions,
 * showProvinces or showCities; these can start the next level by setting the spinner selection. On
 * OK, collectFormValues reads only visible spinners and the edits, and CompanyRegistrationTask
 * sends them. Its JSON reply either becomes a toast or goes to showServerErrors, which puts each
 * message under the error view registered for that tag in onCreate.
 */
package ru.talvovan.app_288000059642;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.CameraUtils;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.ImagePickResult;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.MultipartWriter;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.ScreenUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;
import ru.talvovan.app_288000059642.utils.WebCompat;

/**
 * The activity is its own click listener for the logo-load, logo-delete, OK and Cancel views;
 * onClick tells them apart by view id. All spinner lists live in fields of the activity and are
 * edited in place, because the adapters hold those same list objects.
 */
public class RegisterCompanyActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Request code for the capture intent. The same constant is also passed to CameraUtils when
     * the target file is created and to ImagePickResult when the result is read, so changing it
     * changes all three uses together.
     */
    private static final int REQUEST_CAMERA = 5566;
    private static final int REQUEST_GALLERY_PHOTO = 160;
    /**
     * Request code for the storage-read permission. onRequestPermissionsResult handles only this
     * code itself and passes every other code to the superclass.
     */
    private static final int REQUEST_GET_GALLERY_PERMISSION = 159;
    private static final String LOG_TAG = "RCA";

    /**
     * Sends the registration form in the background and reports the outcome on the UI thread. The
     * result travels through three fields, which doInBackground and parseResponse write and
     * onPostExecute reads: errorText for a general failure, isCompany for success, and errors for
     * per-field messages. The task is static and is given its activity explicitly, which it uses
     * for the content resolver, the liveness check and the toast.
     */
    public static class CompanyRegistrationTask extends BaseAsyncTask
    {
        /**
         * An empty errorText means no general error. onPostExecute shows any non-empty value as a
         * long toast. titleText starts a JobWorker job only when it is non-empty, and logName only
         * labels log lines.
         */
        private String url, errorText = "", titleText = "";
        private Uri uri = null;
        private String path = null;
        private RegisterCompanyActivity activity = null;
        private boolean isCompany = false; // true - компания создана
        /**
         * params holds the form field name/value pairs built by collectFormValues. A null or empty
         * map stops the send before any part is written. errors maps server tags such as "inn" to
         * translated messages and is filled only by parseResponse.
         */
        private HashMap<String, String> params = null, errors = new HashMap<> ();
        private String logName = "";

        public CompanyRegistrationTask (RegisterCompanyActivity activity, String url, Uri uri, String path,
                                        HashMap<String, String> params, String titleText, String logName)
        {
            this.activity = activity;
            this.url = url;
            this.uri = uri;
            this.path = path;
            this.params = params;
            this.titleText = titleText;
            this.logName = logName;
        }

        /**
         * Runs on the UI thread before doInBackground. It resets the three result fields so that a
         * stale error or success flag cannot reach onPostExecute.
         */
        @Override
        protected void onPreExecute ()
        {
            errorText = "";
            errors.clear();
            isCompany = false;
        }

        /**
         * Delegates to BaseActivity.isActivityAlive for the activity given in the constructor.
         * doInBackground checks it before doing any network work, and onPostExecute checks it
         * before touching the activity.
         */
        @Override
        public boolean isReady ()
        {
            return BaseActivity.isActivityAlive(activity);
        }

        @Override
        protected Void doInBackground (Void... ignored)
        {
            if (!isReady())
                return null;
            // The job title is registered only when one was given, yet JobWorker.endJob runs in
            // finally on every path after this point. The URL is also copied for logging with the
            // session value masked: a URL ending in "?session_id=abc&x=1" is logged as
            // "?session_id=***&x=1".
            if ((titleText != null) && (titleText.length() > 0))
                JobWorker.startJob(titleText);
            // session_id из ссылки в лог не пишем
            String logUrl = (this.url != null) ? this.url.replaceAll("session_id=[^&]*", "session_id=***") : null;
            HttpURLConnection con = null;
            DataOutputStream request = null;
            try
            {
                URL url = new URL(this.url);
                con = (HttpURLConnection) url.openConnection();
                UserAgentHelper.setUserAgent(con);
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("charset", "utf-8");
                con.setUseCaches(false);

                // The boundary includes the current time in milliseconds, so each request gets a
                // different separator. MultipartWriter uses this one string for every part and for
                // the closing line.
                String boundary = String.format("----bimv%sregorg%d", "1.0.304.0", System.currentTimeMillis());
                con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                request = new DataOutputStream(con.getOutputStream());

                // This check runs after the output stream is already open. The early return still
                // passes through finally, which closes the stream and disconnects.
                if ((params == null) || (params.size() <= 0))
                {
                    errorText = "Не задано ни одно из информационных полей";
                    return null;
                }

                MultipartWriter.writeBoundary(request, boundary);
                //текстовые параметры
                int added = 0;
                // Writes one form-data part per pair and skips any pair whose key or value is
                // null. added counts the written parts, and each write is told whether an earlier
                // part exists. HashMap iteration order decides the order of the parts.
                for (Map.Entry<String, String> item : params.entrySet())
                {
                    String k = item.getKey(), v = item.getValue();
                    if ((k != null) & (v != null))
                    {
                        // Each value is passed through StringUtils.encodeValue and then turned
                        // into UTF-8 bytes before it is written as a byte field.
                        MultipartWriter.writeByteField(request, boundary, k, StringUtils.toUtf8Bytes(StringUtils.encodeValue(v)), (added > 0));
                        added++;
                    }
                }

                // Reached when every pair had a null key or value. For example, params {"title":
                // null} leaves added at 0, so nothing is sent and the message appears as a toast.
                if (added == 0)
                {
                    errorText = "Пустые значения в информационных полях - отмена отправки";
                    return null;
                }
                //параметры файлов
                if ((uri != null) && (path != null))
                {
                    // The photo part is added only when both a content uri and a path are set.
                    // That happens after a successful pick in onActivityResult and is undone by
                    // the delete button. Any failure while reading or scaling is logged here, and
                    // the request still goes out without a photo.
                    try
                    {
                        ContentResolver resolver = activity.getContentResolver();
                        if (resolver != null)
                        {
                            InputStream stream = resolver.openInputStream(uri);
                            String imageExt = "png";
                            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                            // The path decides the encoding and the file extension, compared
                            // without case. "IMG_1.PNG" gives PNG with extension png, while
                            // "photo.jpeg" or a path with no extension gives JPEG with extension
                            // jpg.
                            if (path.toLowerCase().contains("png"))
                                format = Bitmap.CompressFormat.PNG;
                            else
                                imageExt = "jpg";

                            // The picked image is re-read from its uri and passed to ScreenUtils
                            // with 1600 as the size bound. The preview bitmap made in
                            // onActivityResult is not used here. A null stream means no photo part
                            // is written.
                            stream = ScreenUtils.scaleBitmapToStream(stream, 1600, format);
                            if (stream != null)
                            {
                                String imageName = String.format("avatar.%s", imageExt);
                                // The part is always named "photo" and its filename is always
                                // avatar.png or avatar.jpg, whatever the picked file was called.
                                String f = String.format("Content-Disposition: form-data; name=\"photo\"; filename=\"%s\"", imageName);
                                MultipartWriter.writeFile(request, boundary, f, path, stream, added > 0);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        AppLogger.logException(ex);
                        AppLogger.logError ("RCA", String.format ("!!! error when adding logo to post request -> %s", ex.getMessage ()));
                    }
                }
                // The closing boundary is written on every path that reached writeBoundary, with or
                // without a photo part.
                MultipartWriter.writeCloseBoundary(request, boundary);
                //получаем ответ
                int code = con.getResponseCode();
                // Any status other than 200 ends the send with a general connection error. The
                // masked URL and the response headers are logged with it.
                if (code != HttpURLConnection.HTTP_OK)
                {
                    errorText = "Ошибка соединения с сервером";
                    AppLogger.logError(LOG_TAG, String.format("error for %s, code=%d url=%s", logName, code, logUrl));
                    AppLogger.logResponseHeaders(con);
                    return null;
                }
                // читаем пришедший ответ
                String response = StringUtils.readStream(con.getInputStream());
                // A null or empty body is treated as a failure before any JSON parsing is tried.
                if ((response == null) || (response.length() == 0))
                {
                    errorText = "Не удалось получить ответ";
                    AppLogger.logError(LOG_TAG, String.format("error %s, empty response, url=%s", logName, logUrl));
                    AppLogger.logResponseHeaders(con);
                    return null;
                }

                // parseResponse returns false only when it throws, for example on a body that is
                // not JSON. Replies with a server error or with field errors still count as well
                // formed; they set errorText or errors instead.
                if (!parseResponse(response))
                {
                    errorText = "Неправильный формат ответа";
                    AppLogger.logError(LOG_TAG, String.format("error %s, url=%s, params=%s, wrong format answer=%s", logName, logUrl,
                                                              this.params.toString(), response));
                    AppLogger.logResponseHeaders(con);
                    return null;
                }
            }
            catch (IOException ex)
            {
                // Only IOException is caught here. The toast text is "Ошибка отправки" followed by
                // NClient's status text, or by the fallback suffix passed in when there is none.
                AppLogger.logException(ex);
                AppLogger.logErrorWithThrowable(LOG_TAG, String.format("ioexception for %s, url=%s", logName, logUrl), ex);
                String status = NClient.getStatusOrDefault(" - не удалось сделать запрос на сервер");
                errorText = "Ошибка отправки" + status;
            }
            finally
            {
                // Runs on every exit from the try block, including the early returns. It closes
                // the request stream, ignoring errors from close, then disconnects and ends the
                // JobWorker job.
                if (request != null)
                {
                    try
                    {
                        request.close();
                    }
                    catch (IOException ignoredClose) {}
                }
                if (con != null)
                    con.disconnect();
                JobWorker.endJob();
            }
            return null;
        }

        @Override
        protected void onPostExecute (Void result)
        {
            // Outcomes: a non-empty errorText becomes a toast. If errorText is empty and the
            // company was not created, any field errors are passed to showServerErrors. On success
            // nothing further is done here.
            if (!isReady())
                return;
            if (errorText.length() == 0)
            {
                if (!isCompany)
                {
                    if (errors.size() > 0)
                        activity.showServerErrors(errors);
                    return;
                }
                return;
            }
            Toast t = Toast.makeText(activity, errorText, Toast.LENGTH_LONG);
            t.show();
        }

        /**
         * Reads the "company" value first. Any value other than "false", compared without case,
         * marks success. Otherwise a non-empty "error" becomes errorText, and otherwise each entry
         * of the "errors" object is stored translated. Example:
         * {"company":"false","errors":{"inn":"inn is empty"}} leaves errorText empty and errors
         * {inn: "Не указан ИНН"}.
         */
        private boolean parseResponse (String src)
        {
            isCompany = false;
            errors.clear();
            try
            {
                JSONObject obj = new JSONObject(src);
                src = JsonUtils.optString(obj, "company", "");
                // это если компания успешно создана
                boolean ok = src.toLowerCase().equals("false") == false;
                if (ok)
                {
                    isCompany = true;
                    return true;
                }
                // A top-level error is not tied to a form field. Storing it in errorText makes
                // onPostExecute show it as a toast instead of under a field.
                src = JsonUtils.optString(obj, "error", "");
                if (src.length() > 0)
                {
                    // здесь ошибка не связанная с полем формы
                    errorText = translateError(src);
                    return true;
                }
                // здесь ошибки связанные с полями формы
                JSONObject _errors = JsonUtils.optJsonObject(obj, "errors", null);
                if (_errors != null)
                {
                    // Each tag is a server field name. showServerErrors later matches it against
                    // the keys registered in onCreate and logs tags it cannot place.
                    Iterator<String> keys = _errors.keys();
                    while (keys.hasNext())
                    {
                        String tag = keys.next();
                        if (tag != null)
                        {
                            String caption = JsonUtils.optString(_errors, tag, null);
                            if (caption != null)
                                errors.put(tag, translateError(caption));
                        }
                    }
                }
                return true;
            }
            catch (Exception ex)
            {
                AppLogger.logException(ex);
            }
            return false;
        }

        // используется для локализации сообщений об ошибках на русский язык
        private String translateError (String src)
        {
            // Matching is done on the lower-cased, trimmed text, so " Invalid INN " maps to
            // "Неправильный ИНН". Unknown messages are returned unchanged, untrimmed and in their
            // original case. Null and empty input is returned as given.
            if ((src == null) || (src.length() <= 0))
                return src;
            String tag = src.toLowerCase().trim();
            switch (tag)
            {
                case "invalid unique name":
                    return "Неправильный формат уникального имени";
                case "invalid region part":
                    return "Район указан неправильно";
                case "invalid inn":
                    return "Неправильный ИНН";
                case "invalid kpp":
                    return "Неправильный КПП";
                case "company country is empty":
                    return "Не указана страна";
                case "the unique name is not available":
                    return "Недопустимое значение уникального имени";
                case "invalid country":
                    return "Страна указана неправильно";
                case "invalid company type":
                    return "Неправильная организационно-правовая форма";
                case "invalid region":
                    return "Регион указан неправильно";
                case "empty title":
                    return "Не указано название организации";
                case "invalid city":
                    return "Населенный пункт указан неправильно";
                case "invalid user":
                    return "Ошибка авторизации";
                case "inn is empty":
                    return "Не указан ИНН";
                case "invalid website format":
                    return "Неправильная ссылка на сайт";
                case "creation failed":
                    return "Ошибка при создании организации";
                case "the unique name is too short":
                    return "Уникальное имя должно быть длиннее";
                case "the unique name is already in use":
                    return "Уникальное имя уже занято";
                case "the unique name is too long":
                    return "Уникальное имя должно быть короче";
                case "company type is empty":
                    return "Не указана организационно-правовая форма";
                default:
                    return src;
            }
        }
    }

    /**
     * Receives the option texts in page order, a map from each text to its numeric id, and the
     * position to preselect, which is -1 when none was marked.
     */
    public interface GeoItemsCallback
    {
        void onItemsLoaded (ArrayList<String> names, HashMap<String, Integer> ids, int selected);
    }

    /**
     * Downloads a page with GET and reads the option elements inside its first select element into
     * names, ids and selected. It reports them through the callback on the UI thread. Each cascade
     * step in the activity creates a new instance with its own URL and callback.
     */
    public class GeoItemsTask extends BaseAsyncTask
    {
        private String url = null;
        /**
         * onPreExecute sets failed to true, and only finding a select body clears it. While it
         * stays true, onPostExecute skips the callback, so a failed download leaves the current
         * lists and layouts untouched.
         */
        private boolean failed = false;
        private ArrayList<String> names = new ArrayList<> ();
        private HashMap<String, Integer> ids = new HashMap<> ();
        private int selected = -1;
        private GeoItemsCallback callback = null;

        public GeoItemsTask (String url, GeoItemsCallback callback)
        {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground (Void... ignored)
        {
            // isReady comes from BaseAsyncTask; when it is false, failed stays true and the
            // callback is never run.
            if (!isReady())
                return null;
            try
            {
                URL url = new URL(this.url);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                UserAgentHelper.setUserAgent(con);
                // Redirects are not followed, so a redirect status is not 200. It is logged like
                // any other bad status, and the callback is skipped.
                con.setInstanceFollowRedirects(false);
                con.setRequestMethod("GET");
                con.setRequestProperty("charset", "utf-8");
                con.setUseCaches(false);

                int code = con.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                {
                    AppLogger.logError(LOG_TAG, String.format("getGeographicItemsTask responseCode error=%s, url=%s",
                                                              "Неправильный код ответа = " + String.valueOf(code), this.url));
                    AppLogger.logResponseHeaders(con);
                    return null;
                }
                String response = StringUtils.readStream(con.getInputStream());
                if (response.length() == 0)
                    return null;
                // Only the markup inside the select tag is parsed. If that is empty, failed stays
                // true and no callback happens.
                String src = TagParser.extractValue(response, "select", "");
                if (src.length() == 0)
                    return null;
                // From this point the callback runs even if no option parses. The show methods
                // treat empty lists by hiding their layout and clearing their data.
                failed = false;
                TagParser parser = new TagParser(src);
                int pos = 0;
                while (parser.next())
                {
                    try
                    {
                        String id = parser.getAttribute("value", null);
                        boolean selected = parser.getAttribute("selected", null) != null;
                        String name = parser.getText();
                        // элементы без значения не учитываются в позиции
                        if (id != null)
                        {
                            // The empty-value placeholder becomes id 0 and takes the preselection
                            // if nothing earlier did. For example, <option
                            // value="">Выберите</option> followed by <option value="5"
                            // selected>X</option> gives names [Выберите, X], ids {Выберите:0, X:5}
                            // and selected 1.
                            if (id.length() == 0)
                            {
                                id = "0";
                                if (this.selected < 0)
                                    this.selected = pos;
                            }
                            // An id that does not parse as an integer leaves the option out of
                            // names and ids. Because ids is keyed by display text, two options
                            // with the same text keep only the later id.
                            Integer k = null;
                            try
                            {
                                k = Integer.parseInt(id);
                            }
                            catch (Exception ignoredParse) {}
                            if (k != null)
                            {
                                names.add(name);
                                ids.put(name, k);
                                if (selected)
                                    this.selected = pos;
                            }
                            pos++;
                        }
                    }
                    catch (Exception ex2)
                    {
                        AppLogger.logException(ex2);
                        AppLogger.logErrorWithThrowable(LOG_TAG, String.format("exception getGeographicItemsTask, url=%s", this.url), ex2);
                        // An exception on one option stops the loop. The options gathered so far
                        // are still delivered, because failed is already false.
                        break;
                    }
                }
            }
            catch (Exception ex)
            {
                AppLogger.logException(ex);
                AppLogger.logErrorWithThrowable(LOG_TAG, String.format("exception getGeographicItemsTask, url=%s", this.url), ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute (Void result)
        {
            // Runs on the UI thread, so the callback may update spinners and layouts directly.
            if ((!failed) && (callback != null))
                callback.onItemsLoaded(names, ids, selected);
        }

        @Override
        protected void onPreExecute ()
        {
            // Resets the shared result fields before each run and marks the task as failed until a
            // select body is found.
            failed = true;
            names.clear();
            ids.clear();
            selected = -1;
        }
    }

    private EditText streetEdit, nameEdit, innEdit, kppEdit, descriptionEdit, phoneEdit, faxEdit, emailEdit, siteEdit,
            postAddressEdit, legalAddressEdit, phoneOperatorCodeEdit, phoneNumberEdit, phoneAddNumberEdit, phoneCountryCodeEdit;
    private TextView countryLabel, regionLabel, provinceLabel, cityLabel, streetLabel, typeLabel, nameLabel, innLabel, kppLabel,
            descriptionLabel, phoneLabel, faxLabel, emailLabel, siteLabel, postAddressLabel, legalAddressLabel, logoLabel,
            logoLoadText, logoDeleteText, okText, cancelText, phoneCountryCodeLabel, phoneOperatorCodeLabel, phoneNumberLabel,
            phoneAddNumberLabel;
    private LinearLayout logoPreviewLayout, countryLayout, regionLayout, provinceLayout, cityLayout, typeLayout;
    private ImageView logoPreviewImage;
    private Spinner countrySpinner, regionSpinner, provinceSpinner, citySpinner, typeSpinner;
    private ScrollView scrollView;
    /**
     * Text size applied to labels, edits and spinner rows. It is set in onCreate before any
     * styling call reads it.
     */
    private float textScale = 0f;
    /**
     * Holds the form's caption labels in the order they are added in onCreate. Both the color rule
     * in onCreate and the width calculation walk this list by index.
     */
    private ArrayList<TextView> labelViews = new ArrayList<> ();
    /**
     * Set together in onActivityResult after a successful decode, and cleared together by the
     * delete button. The OK click hands both to CompanyRegistrationTask, which adds a photo only
     * when both are non-null.
     */
    private String logoPath = null;
    private Uri logoUri = null;
    private ArrayAdapter<String> countryAdapter = null, regionAdapter = null, provinceAdapter = null, cityAdapter = null, typeAdapter = null;
    /**
     * Each adapter wraps one of these lists, so they must be cleared and refilled in place and
     * never reassigned. A names list gives the spinner rows in order, and the matching ids map
     * turns a selected caption back into its numeric id.
     */
    private ArrayList<String> countryNames = new ArrayList<> (), regionNames = new ArrayList<> (), provinceNames = new ArrayList<> (),
            cityNames = new ArrayList<> (), typeNames = new ArrayList<> ();
    private HashMap<String, Integer> countryIds = new HashMap<> (), regionIds = new HashMap<> (), provinceIds = new HashMap<> (),
            cityIds = new HashMap<> (), typeIds = new HashMap<> ();
    /**
     * Country caption to dialing code as written in the embedded list, for example "+380".
     * onCountrySelected strips the plus before showing it.
     */
    private HashMap<String, String> countryCodes = new HashMap<>();
    /**
     * Error tags in registration order, which follows the form from top to bottom.
     * showServerErrors scrolls to the message whose tag has the lowest index here.
     */
    private ArrayList<String> errorKeys = new ArrayList<> ();
    /**
     * Tag to error view. One view can serve several tags: unique_name, full_name and title share
     * the name error view.
     */
    private Map<String, View> errorViews = new HashMap<> ();

    /**
     * The scroll is posted to the ScrollView so that it runs after pending layout and view tops
     * are current. Example: a view at top 40 inside a row at top 300, inside the scroll content at
     * top 0, scrolls to 340. A non-empty error is also shown as a toast.
     */
    public void scrollToView (View view, String error)
    {
        if (scrollView == null)
            return;
        if (view == null)
            return;
        scrollView.post(new Runnable () {
            @Override
            public void run ()
            {
                if (scrollView == null)
                    return;
                int top = accumulateTopOffset(scrollView, view.getParent(), view, 0);
                scrollView.scrollTo(0, top);
                if ((error != null) && (error.length() > 0))
                {
                    Toast toast = Toast.makeText(RegisterCompanyActivity.this, error, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
    }

    /**
     * Adds each view's top to the offset and climbs through the parents until it reaches the
     * scroll view. The target must be a descendant of the scroll view, because every parent on the
     * way is cast to ViewGroup.
     */
    private int accumulateTopOffset (ViewGroup originalTarget, ViewParent viewParent, View targetView, int offset)
    {
        ViewGroup parent = (ViewGroup) viewParent;
        int _y = offset + targetView.getTop();
        if ((parent != null) && (!parent.equals(originalTarget)))
            return accumulateTopOffset(originalTarget, parent.getParent(), parent, _y);
        return _y;
    }

    /**
     * Scrolls to the LinearLayout that holds the error view, because setErrorText shows and hides
     * that layout rather than the view itself. A position outside errorKeys, such as -1 when no
     * error matched, does nothing.
     */
    public void scrollToError (int pos)
    {
        if (scrollView == null)
            return;
        if ((pos >= 0) & (pos < errorKeys.size()))
        {
            String k = errorKeys.get(pos);
            View v = errorViews.get(k);
            if (v != null)
            {
                ViewParent parent = v.getParent();
                if (parent instanceof LinearLayout)
                {
                    LinearLayout layout = (LinearLayout) parent;
                    scrollToView(layout, null);
                }
            }
        }
    }

    /**
     * Empties every registered error view and hides its parent LinearLayout. A view shared by
     * several tags is simply visited once for each tag. Returns at once when nothing is
     * registered.
     */
    public void clearErrors ()
    {
        if (errorViews.size() == 0)
            return;
        for (View v : errorViews.values())
        {
            if (v != null)
            {
                if (v instanceof TextView)
                {
                    TextView tv = (TextView) v;
                    tv.setText("");
                }
                ViewParent parent = v.getParent();
                if (parent != null)
                {
                    if (parent instanceof LinearLayout)
                    {
                        LinearLayout layout = (LinearLayout) parent;
                        layout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * A non-empty error is appended on a new line to any text already there. So if title and
     * unique_name both fail, the shared view shows both messages, one per line. An empty or null
     * error clears the text and hides the parent layout. Views that are not TextViews are ignored.
     */
    public void setErrorText (View v, String error)
    {
        if (v == null)
            return;
        if ((v instanceof TextView) == false)
            return;
        TextView tv = (TextView) v;
        ViewParent parent = v.getParent();
        boolean visible = true;
        if ((error != null) && (error.length() > 0))
        {
            String s = tv.getText().toString();
            if (s.length() > 0)
                s += "\r\n" + error;
            else
                s = error;
            tv.setText(s);
        }
        else
        {
            tv.setText("");
            visible = false;
        }
        if (parent instanceof LinearLayout)
        {
            LinearLayout layout = (LinearLayout) parent;
            layout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Styles the view as red, centered text and records the tag, then clears the view and hides
     * it. Each call appends the tag to errorKeys, while the map keeps only the latest view for a
     * tag. Null or empty tags and null views are ignored.
     */
    public void registerErrorView (String k, View v)
    {
        if ((k == null) || (k.length() <= 0) || (v == null))
            return;
        if (v instanceof TextView)
        {
            TextView tv = (TextView) v;
            styleTextView(tv, textScale, true);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.parseColor("#ff0000"));
        }
        errorKeys.add(k);
        errorViews.put(k, v);
        setErrorText(v, "");
    }

    /**
     * Replaces the edit's background with the form's edit drawable. The padding keeps only a 5 dp
     * left inset, so the top, right and bottom padding from the layout are dropped.
     */
    public void styleEditText (EditText edit)
    {
        if (edit == null)
            return;
        TextStyleUtils.applyTypeface(edit, this);
        TextStyleUtils.setViewTextSize(edit, textScale);
        edit.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        int p = TextStyleUtils.dpToPx(5f, this);
        edit.setPadding(p, 0, 0, 0);
    }

    /**
     * The text size is taken as given, so callers can pass a scaled value. Unless keepTextColor is
     * set, the color is forced to black after styling.
     */
    public void styleTextView (TextView tv, float textSize, boolean keepTextColor)
    {
        if (tv == null)
            return;
        TextStyleUtils.applyTextStyle(tv, this, textSize);
        if (!keepTextColor)
            tv.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Changes only the width of the existing layout params. A view without layout params is left
     * as it is.
     */
    public void setViewWidth (TextView v, int width)
    {
        if (v == null)
            return;
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params != null)
        {
            params.width = width;
            v.setLayoutParams(params);
        }
    }

    /**
     * Sizes a phone edit to fit digitsCount nines at the edit's current text size, so it must run
     * after the edit is styled. Example: 4 gives the width of "9999". Unless stretchToEnd is set,
     * the edit gets a 5 dp right margin and its label gets the same width plus 5 dp, so the
     * caption lines up with its column.
     */
    public void layoutPhoneField (EditText edit, TextView label, int digitsCount, boolean stretchToEnd)
    {
        // установим ширину поля редактирования телефона
        if ((edit == null) || (label == null) || (digitsCount < 0))
            return;
        TextPaint tp = new TextPaint();
        tp.setTextSize(edit.getTextSize());
        StringBuilder sb = new StringBuilder(digitsCount);
        for (int i = 0; i < digitsCount; i++)
            sb.append("9");
        float width = tp.measureText(sb.toString(), 0, sb.length());
        int labelWidth = (int) width;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(labelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        int w = TextStyleUtils.dpToPx(5f, this);
        if (!stretchToEnd)
        {
            params.rightMargin = w;
            labelWidth += w;
        }
        edit.setLayoutParams(params);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(labelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // For the last column, the label wraps its text and its parent LinearLayout gets weight 1,
        // so that column takes the rest of the row. The parent is cast to LinearLayout.
        if (stretchToEnd)
        {
            labelParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (label.getParent() != null)
            {
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                p.weight = 1.0f;
                LinearLayout parent = (LinearLayout) label.getParent();
                parent.setLayoutParams(p);
            }
        }
        label.setLayoutParams(labelParams);
    }

    /**
     * Measures the label at its natural size and returns the measured width. A null view counts as
     * width 0.
     */
    public int measureViewWidth (TextView v)
    {
        if (v == null)
            return 0;
        v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return v.getMeasuredWidth();
    }

    /**
     * Returns the widest label, capped at defaultWidth, and falls back to defaultWidth when every
     * label measures 0. Example: widths 250 and 300 against a limit of 372 give 300. Widths 250
     * and 400 give 372, and the loop stops as soon as the limit is reached.
     */
    public int computeLabelWidth (int defaultWidth)
    {
        int result = 0;
        for (int i = 0; i < labelViews.size(); i++)
        {
            TextView v = labelViews.get(i);
            int w = measureViewWidth(v);
            if (w > result)
                result = w;
            if (result >= defaultWidth)
                return defaultWidth;
        }
        return result > 0 ? result : defaultWidth;
    }

    /**
     * The limit is 40% of getScreenSize().x minus 20 dp. At 1080 px with 10 dp equal to 30 px,
     * that is 432 − 60 = 372. Every caption is then set to the same width so the edits line up. It
     * is called again on configuration changes because the screen width changes.
     */
    public void updateLabelWidths ()
    {
        int w = computeLabelWidth((int) (getScreenSize().x * 0.4f) - TextStyleUtils.dpToPx(10f, this) * 2);
        for (int i = 0; i < labelViews.size(); i++)
        {
            TextView v = labelViews.get(i);
            setViewWidth(v, w);
        }
    }

    /**
     * Gives the view the rounded button drawable tinted with the given color, white centered text,
     * and vertical padding. Both buttons get weight 1, so they split the leftover row space. A
     * null view or color does nothing.
     */
    public void styleButton (TextView view, String color)
    {
        if ((view == null) || (color == null))
            return;
        styleTextView(view, textScale, false);
        Drawable d = DrawableUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if (d != null)
        {
            WebCompat.setBackgroundCompat(view, d);
            // The background is copied and mutated before it is tinted. Without this, setColor
            // would change the drawable state shared with other users of the same resource. The
            // cast needs the resource to be a shape drawable.
            GradientDrawable grad = (GradientDrawable) view.getBackground().getConstantState().newDrawable();
            grad.mutate();
            grad.setColor(Color.parseColor(color));
            WebCompat.setBackgroundCompat(view, grad);
        }
        view.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                         ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        int p = TextStyleUtils.dpToPx(10f, this);
        view.setPadding(0, p, 0, p);
        view.setLayoutParams(params);
        view.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Creates the image file first and then its uri. The capture intent is started only if both
     * exist, and each failure gets its own toast and log line. The captured photo comes back
     * through onActivityResult under REQUEST_CAMERA.
     */
    private void openCamera ()
    {
        AppLogger.logInfo ("RCA", "before openCamera");
        File photo = CameraUtils.createRequestImageFile(REQUEST_CAMERA);
        if (photo == null)
        {
            AppLogger.logInfo ("RCA", "! openCamera failed - no file!");
            Toast.makeText(this, "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
            return;
        }

        Uri photoUri = CameraUtils.getFileUri(photo);
        if (photoUri != null)
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            boolean ready = true;
            // From API 30, package visibility rules can make resolveActivity return null even when
            // a camera app is installed, so the check runs only on older versions.
            if (SessionManager.isSdkAtLeast(30) == false)
                ready = intent.resolveActivity(this.getPackageManager()) != null;
            if (ready)
            {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResultSafely(this, intent, REQUEST_CAMERA, "rca:openCamera");
            }
            else
            {
                AppLogger.logError ("RCA", "! openCamera failed !");
                Toast.makeText(this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show ();
            }
        }
        else
        {
            AppLogger.logError ("RCA", "! openCamera failed - no uri for file!");
            Toast.makeText(this, "Не удалось создать получить ссылку для изображения", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a chooser built on ACTION_GET_CONTENT for images, with ACTION_PICK on the media store
     * added as an extra choice. Either result arrives under REQUEST_GALLERY_PHOTO.
     */
    private void openGallery ()
    {
        AppLogger.logInfo ("RCA", "before openGallery");
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent chooserIntent = Intent.createChooser(getIntent, "Выбрать изображение");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
        startActivityForResultSafely(this, chooserIntent, REQUEST_GALLERY_PHOTO, "rca:openGallery");
    }

    /**
     * Maps a completed request to the source code expected here: 1 for the gallery, 2 for the
     * camera, and -1 for a cancel or any other request code.
     */
    public int resultCodeToSource (int requestCode, int resultCode)
    {
        if (resultCode != RESULT_OK)
            return -1;
        if (requestCode == REQUEST_GALLERY_PHOTO)
            return 1;
        if (requestCode == REQUEST_CAMERA)
            return 2;
        return -1;
    }

    /**
     * Only the first uri/path pair collected by ImagePickResult is used. The image is decoded in
     * full for the preview and shrunk when its longer side is larger than the longer screen side.
     * On success the uri and path are saved for the upload, and the preview replaces the load
     * button.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        int source = resultCodeToSource(requestCode, resultCode);
        // Cancelled picks and results for other request codes stop here, so neither the logo
        // fields nor the preview change.
        if (source <= 0)
            return;
        HashMap<Object, String> filesByUri = new HashMap<>();
        if (ImagePickResult.collectImageUris(this, filesByUri, data, source == 2, REQUEST_CAMERA) < 0)
        {
            Toast.makeText(this, "Не удалось получить изображение", Toast.LENGTH_LONG).show();
            return;
        }
        Uri uri = (Uri) filesByUri.keySet().iterator().next();
        String file = filesByUri.get(uri);
        if ((uri == null) || (file == null))
            return;
        try
        {
            InputStream stream = getContentResolver().openInputStream(uri);
            Bitmap bmp;
            try
            {
                bmp = BitmapFactory.decodeStream(stream);
            }
            finally
            {
                if (stream != null)
                    stream.close();
            }
            // Scaling keeps the proportions using integer math. Example: on a 1080×2340 screen a
            // 4000×3000 photo becomes 2340×1755, because 3000 × 2340 / 4000 = 1755. A 1000×800
            // photo is left unscaled.
            int maxItemSize = Math.max(DrawableUtils.getScreenSize().width, DrawableUtils.getScreenSize().height);
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            int innerMax = Math.max(width, height);
            int _width = width;
            int _height = height;
            if (innerMax > maxItemSize)
            {
                // уменьшаем с сохранением пропорций
                if (width > height)
                {
                    _width = maxItemSize;
                    _height = height * maxItemSize / width;
                }
                else
                {
                    _height = maxItemSize;
                    _width = width * maxItemSize / height;
                }
                bmp = Bitmap.createScaledBitmap(bmp, _width, _height, true);
            }
            if (bmp != null)
            {
                BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), bmp);
                // Stored only after a bitmap exists. Any exception before this point leaves the
                // previous logo, and its preview, in place.
                logoPath = file;
                logoUri = uri;
                if (logoLoadText != null)
                    logoLoadText.setVisibility(View.GONE);
                //вместо кнопки показываем картинку
                if (logoPreviewLayout != null)
                {
                    if (logoPreviewImage != null)
                        logoPreviewImage.setImageDrawable(bmpDrawable);
                    logoPreviewLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * When the activity handles a configuration change itself, the caption widths are recomputed
     * from the new screen width.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // скорректируем ширину тэгов
        updateLabelWidths();
    }

    /**
     * The order of steps matters. textScale is set before any styling, phone edits are styled
     * before they are measured, the country and type lists are filled before their adapters are
     * built, and label widths are computed last, after the final text sizes are set.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_registration_layout);

        // FontSettingsController's size for organization names is turned into the medium text size
        // that all later styling calls use.
        textScale = TextStyleUtils.getMediumTextSizeOr((int) FontSettingsController.getContactsOrgNameSize());

        // общий скролл-вью
        scrollView = findViewById(R.id.talvovanRegisterCompanyScrollView);

        countryLabel = findViewById(R.id.talvovanRegisterCompanyCountryTextView);
        regionLabel = findViewById(R.id.talvovanRegisterCompanyRegionTextView);
        provinceLabel = findViewById(R.id.talvovanRegisterCompanyProvinceTextView);
        cityLabel = findViewById(R.id.talvovanRegisterCompanyCityTextView);
        streetLabel = findViewById(R.id.talvovanRegisterCompanyStreetAddressTextView);
        typeLabel = findViewById(R.id.talvovanRegisterCompanyTypeTextView);
        nameLabel = findViewById(R.id.talvovanRegisterCompanyNameTextView);
        innLabel = findViewById(R.id.talvovanRegisterCompanyInnTextView);
        kppLabel = findViewById(R.id.talvovanRegisterCompanyKppTextView);
        descriptionLabel = findViewById(R.id.talvovanRegisterCompanyDescriptionTextView);
        phoneLabel = findViewById(R.id.talvovanRegisterCompanyPhoneTextView);
        faxLabel = findViewById(R.id.talvovanRegisterCompanyFaxTextView);
        emailLabel = findViewById(R.id.talvovanRegisterCompanyEmailTextView);
        siteLabel = findViewById(R.id.talvovanRegisterCompanySiteTextView);
        postAddressLabel = findViewById(R.id.talvovanRegisterCompanyPostAddressTextView);
        legalAddressLabel = findViewById(R.id.talvovanRegisterCompanyLegalAddressTextView);
        logoLabel = findViewById(R.id.talvovanRegisterCompanyLogoTextView);
        labelViews.add(countryLabel);
        labelViews.add(regionLabel);
        labelViews.add(provinceLabel);
        labelViews.add(cityLabel);
        labelViews.add(streetLabel);
        labelViews.add(typeLabel);
        labelViews.add(nameLabel);
        labelViews.add(innLabel);
        labelViews.add(kppLabel);
        labelViews.add(descriptionLabel);
        labelViews.add(phoneLabel);
        labelViews.add(faxLabel);
        labelViews.add(emailLabel);
        labelViews.add(siteLabel);
        labelViews.add(postAddressLabel);
        labelViews.add(legalAddressLabel);
        labelViews.add(logoLabel);
        // Indices follow the order labels were added above. Country, region, region part and city
        // (0–3), type, name and INN (5–7), and description (9) keep their layout color. The
        // street, KPP, contact, address and logo captions are forced to black.
        for (int i = 0; i < labelViews.size(); i++)
        {
            // у части подписей цвет текста из разметки сохраняется
            boolean keepTextColor = false;
            if (i < 4)
                keepTextColor = true;
            else if ((i >= 5) && (i <= 7))
                keepTextColor = true;
            else if (i == 9)
                keepTextColor = true;
            styleTextView(labelViews.get(i), textScale, keepTextColor);
        }
        TextView suffix = findViewById(R.id.talvovanRegisterCompanyPhonePlusText);
        styleTextView(suffix, textScale, false);
        suffix = findViewById(R.id.talvovanRegisterCompanyPhonePlusCaptionText);
        styleTextView(suffix, textScale, false);
        streetEdit = findViewById(R.id.talvovanRegisterCompanyStreetAddressEditText);
        nameEdit = findViewById(R.id.talvovanRegisterCompanyNameEditText);
        innEdit = findViewById(R.id.talvovanRegisterCompanyInnEditText);
        kppEdit = findViewById(R.id.talvovanRegisterCompanyKppEditText);
        descriptionEdit = findViewById(R.id.talvovanRegisterCompanyDescriptionEditText);
        phoneEdit = findViewById(R.id.talvovanRegisterCompanyPhoneEditText);
        faxEdit = findViewById(R.id.talvovanRegisterCompanyFaxEditText);
        emailEdit = findViewById(R.id.talvovanRegisterCompanyEmailEditText);
        siteEdit = findViewById(R.id.talvovanRegisterCompanySiteEditText);
        postAddressEdit = findViewById(R.id.talvovanRegisterCompanyPostAddressEditText);
        legalAddressEdit = findViewById(R.id.talvovanRegisterCompanyLegalAddressEditText);
        TextStyleUtils.applyTextStyle(streetEdit, RegisterCompanyActivity.this, textScale);
        TextStyleUtils.applyTextStyle(nameEdit, RegisterCompanyActivity.this, textScale);
        TextStyleUtils.applyTextStyle(innEdit, RegisterCompanyActivity.this, textScale);
        TextStyleUtils.applyTextStyle(kppEdit, RegisterCompanyActivity.this, textScale);
        TextStyleUtils.applyTextStyle(descriptionEdit, RegisterCompanyActivity.this, textScale);
        TextStyleUtils.applyTextStyle(phoneEdit, RegisterCompanyActivity.this, textScale);
        TextStyleUtils.applyTextStyle(faxEdit, RegisterCompanyActivity.this, textScale);
        TextStyleUtils.applyTextStyle(emailEdit, RegisterCompanyActivity.this, textScale);
        TextStyleUtils.applyTextStyle(siteEdit, RegisterCompanyActivity.this, textScale);
        TextStyleUtils.applyTextStyle(postAddressEdit, RegisterCompanyActivity.this, textScale);
        TextStyleUtils.applyTextStyle(legalAddressEdit, RegisterCompanyActivity.this, textScale);

        // поля телефона
        phoneCountryCodeLabel = findViewById(R.id.talvovanRegisterCompanyPhoneCountryCodeText);
        phoneOperatorCodeLabel = findViewById(R.id.talvovanRegisterCompanyPhoneOperatorCodeText);
        phoneNumberLabel = findViewById(R.id.talvovanRegisterCompanyPhoneNumberText);
        phoneAddNumberLabel = findViewById(R.id.talvovanRegisterCompanyPhoneAddNumberText);
        // The small captions over the phone parts use 70% of the normal text size.
        styleTextView(phoneCountryCodeLabel, textScale * 0.7f, false);
        styleTextView(phoneOperatorCodeLabel, textScale * 0.7f, false);
        styleTextView(phoneNumberLabel, textScale * 0.7f, false);
        styleTextView(phoneAddNumberLabel, textScale * 0.7f, false);
        phoneCountryCodeEdit = findViewById(R.id.talvovanRegisterCompanyPhoneCountryCodeEdit);
        phoneOperatorCodeEdit = findViewById(R.id.talvovanRegisterCompanyPhoneOperatorCodeEdit);
        phoneNumberEdit = findViewById(R.id.talvovanRegisterCompanyPhoneNumberEdit);
        phoneAddNumberEdit = findViewById(R.id.talvovanRegisterCompanyPhoneAddNumberEdit);
        styleEditText(phoneCountryCodeEdit);
        styleEditText(phoneOperatorCodeEdit);
        styleEditText(phoneNumberEdit);
        styleEditText(phoneAddNumberEdit);
        // Column widths fit 4, 4, 10 and 4 digits. The last column stretches to fill the rest of
        // the row.
        layoutPhoneField(phoneCountryCodeEdit, phoneCountryCodeLabel, 4, false);
        layoutPhoneField(phoneOperatorCodeEdit, phoneOperatorCodeLabel, 4, false);
        layoutPhoneField(phoneNumberEdit, phoneNumberLabel, 10, false);
        layoutPhoneField(phoneAddNumberEdit, phoneAddNumberLabel, 4, true);

        logoLoadText = findViewById(R.id.talvovanRegisterCompanyLogoLoadText);
        logoLoadText.setOnClickListener(this);
        styleTextView(logoLoadText, textScale, false);
        // The text is set to white after styleTextView has made it black, for the colored button
        // background.
        logoLoadText.setTextColor(Color.parseColor("#FFFFFF"));

        okText = findViewById(R.id.talvovanRegisterCompanyOkText);
        cancelText = findViewById(R.id.talvovanRegisterCompanyCancelText);
        styleButton(okText, "#00B300");
        styleButton(cancelText, "#BFBFBF");
        okText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        logoPreviewLayout = findViewById(R.id.talvovanRegisterCompanyLogoPreviewLayout);
        logoPreviewImage = findViewById(R.id.talvovanRegisterCompanyLogoPreviewImg);
        logoDeleteText = findViewById(R.id.talvovanRegisterCompanyLogoPreviewDeleteText);

        // The preview stays hidden until onActivityResult loads a logo.
        logoPreviewLayout.setVisibility(View.GONE);
        logoDeleteText.setOnClickListener(this);
        styleTextView(logoDeleteText, textScale, false);


        countryLayout = findViewById(R.id.talvovanRegisterCompanyCountryLayout);
        regionLayout = findViewById(R.id.talvovanRegisterCompanyRegionLayout);
        provinceLayout = findViewById(R.id.talvovanRegisterCompanyProvinceLayout);
        cityLayout = findViewById(R.id.talvovanRegisterCompanyCityLayout);
        typeLayout = findViewById(R.id.talvovanRegisterCompanyTypeLayout);

        // Returns the position of the option marked selected. hideRegionLayouts keeps the lower
        // levels hidden and the phone country code empty until a country is actually selected.
        int defCountryIndex = loadCountryOptions();
        hideRegionLayouts();

        //адаптер выбора страны
        countryAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, countryNames)
        {
            // Every row is selectable, including the "Выберите ..." placeholder. Selecting the
            // placeholder is handled by its id: 0 or less never starts a download and is sent as
            // an empty value.
            @Override
            public boolean isEnabled (int position)
            {
                return true;
            }

            // Drop-down rows are allowed to wrap onto several lines and get 5 dp of vertical
            // padding, so long names stay readable. The cast relies on simple_spinner_item being a
            // TextView.
            @Override
            public View getDropDownView (int position, View convertView, ViewGroup parent)
            {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null)
                    return convertView;

                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);
                int p = TextStyleUtils.dpToPx(5f, RegisterCompanyActivity.this);
                TextStyleUtils.applyTypeface(tv, RegisterCompanyActivity.this);
                tv.setPadding(0, p, tv.getPaddingRight(), p);
                TextStyleUtils.setViewTextSize(tv, textScale);
                return v;
            }

            // The closed spinner shows the selected text without ellipsizing, using the same font
            // and size as the drop-down rows.
            @Override
            public View getView (int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if (v == null)
                    return convertView;

                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                TextStyleUtils.applyTypeface(tv, RegisterCompanyActivity.this);
                TextStyleUtils.setViewTextSize(tv, textScale);
                return tv;
            }
        };
        countrySpinner = findViewById(R.id.talvovanRegisterCompanyCountrySpinner);
        countrySpinner.setAdapter(countryAdapter);
        // Each country pick resets the lower levels and requests that country's regions.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
            {
                if (position >= 0)
                    onCountrySelected(position);
            }

            @Override
            public void onNothingSelected (AdapterView<?> parent) {}
        });
        // выбирается Россия
        countrySpinner.setSelection(defCountryIndex);

        //адаптер выбора региона
        regionAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, regionNames)
        {
            @Override
            public boolean isEnabled (int position)
            {
                return true;
            }

            @Override
            public View getDropDownView (int position, View convertView, ViewGroup parent)
            {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null)
                    return convertView;

                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);
                int p = TextStyleUtils.dpToPx(5f, RegisterCompanyActivity.this);
                TextStyleUtils.applyTypeface(tv, RegisterCompanyActivity.this);
                tv.setPadding(0, p, tv.getPaddingRight(), p);
                TextStyleUtils.setViewTextSize(tv, textScale);
                return v;
            }

            @Override
            public View getView (int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if (v == null)
                    return convertView;

                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                TextStyleUtils.applyTypeface(tv, RegisterCompanyActivity.this);
                TextStyleUtils.setViewTextSize(tv, textScale);
                return tv;
            }
        };
        regionSpinner = findViewById(R.id.talvovanRegisterCompanyRegionSpinner);
        regionSpinner.setAdapter(regionAdapter);
        // A region pick calls onProvinceSelected, which loads the level below the region: region
        // parts for country id 2, cities for any other country.
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
            {
                if (position >= 0)
                    onProvinceSelected(position);
            }

            @Override
            public void onNothingSelected (AdapterView<?> parent) {}
        });

        //адаптер выбора района
        provinceAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, provinceNames)
        {
            @Override
            public boolean isEnabled (int position)
            {
                return true;
            }

            @Override
            public View getDropDownView (int position, View convertView, ViewGroup parent)
            {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null)
                    return convertView;

                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);
                int p = TextStyleUtils.dpToPx(5f, RegisterCompanyActivity.this);
                TextStyleUtils.applyTypeface(tv, RegisterCompanyActivity.this);
                tv.setPadding(0, p, tv.getPaddingRight(), p);
                TextStyleUtils.setViewTextSize(tv, textScale);
                return v;
            }

            @Override
            public View getView (int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if (v == null)
                    return convertView;

                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                TextStyleUtils.applyTypeface(tv, RegisterCompanyActivity.this);
                TextStyleUtils.setViewTextSize(tv, textScale);
                return tv;
            }
        };
        provinceSpinner = findViewById(R.id.talvovanRegisterCompanyProvinceSpinner);
        provinceSpinner.setAdapter(provinceAdapter);
        // A region-part pick calls onRegionSelected, which loads the cities for that region and
        // region part.
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
            {
                if (position >= 0)
                    onRegionSelected(position);
            }

            @Override
            public void onNothingSelected (AdapterView<?> parent) {}
        });

        //адаптер выбора города
        cityAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, cityNames)
        {
            @Override
            public boolean isEnabled (int position)
            {
                return true;
            }

            @Override
            public View getDropDownView (int position, View convertView, ViewGroup parent)
            {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null)
                    return convertView;

                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);
                int p = TextStyleUtils.dpToPx(5f, RegisterCompanyActivity.this);
                TextStyleUtils.applyTypeface(tv, RegisterCompanyActivity.this);
                tv.setPadding(0, p, tv.getPaddingRight(), p);
                TextStyleUtils.setViewTextSize(tv, textScale);
                return v;
            }

            @Override
            public View getView (int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if (v == null)
                    return convertView;

                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                TextStyleUtils.applyTypeface(tv, RegisterCompanyActivity.this);
                TextStyleUtils.setViewTextSize(tv, textScale);
                return tv;
            }
        };
        // The city spinner has no listener. Its selection is only read when the form is submitted.
        citySpinner = findViewById(R.id.talvovanRegisterCompanyCitySpinner);
        citySpinner.setAdapter(cityAdapter);

        // адаптер выбора типа
        loadCompanyTypeOptions();
        typeAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, typeNames)
        {
            @Override
            public boolean isEnabled (int position)
            {
                return true;
            }

            @Override
            public View getDropDownView (int position, View convertView, ViewGroup parent)
            {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null)
                    return convertView;

                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);
                int p = TextStyleUtils.dpToPx(5f, RegisterCompanyActivity.this);
                TextStyleUtils.applyTypeface(tv, RegisterCompanyActivity.this);
                tv.setPadding(0, p, tv.getPaddingRight(), p);
                TextStyleUtils.setViewTextSize(tv, textScale);
                return v;
            }

            @Override
            public View getView (int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if (v == null)
                    return convertView;

                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                TextStyleUtils.applyTypeface(tv, RegisterCompanyActivity.this);
                TextStyleUtils.setViewTextSize(tv, textScale);
                return tv;
            }
        };
        typeSpinner = findViewById(R.id.talvovanRegisterCompanyTypeSpinner);
        typeSpinner.setAdapter(typeAdapter);

        // задаём тэги и views для вывода ошибок
        TextView error = findViewById(R.id.talvovanRegisterCompanyWrongCountryText);
        registerErrorView("country_id", error);
        error = findViewById(R.id.talvovanRegisterCompanyWrongRegionText);
        registerErrorView("region_id", error);
        error = findViewById(R.id.talvovanRegisterCompanyWrongProvinceText);
        registerErrorView("region_part_id", error);
        error = findViewById(R.id.talvovanRegisterCompanyWrongCityText);
        registerErrorView("city_id", error);
        error = findViewById(R.id.talvovanRegisterCompanyWrongStreetAddressText);
        registerErrorView("actual_address", error);
        error = findViewById(R.id.talvovanRegisterCompanyWrongTypeText);
        registerErrorView("company_type", error);
        error = findViewById(R.id.talvovanRegisterCompanyWrongNameText);
        registerErrorView("unique_name", error);
        registerErrorView("full_name", error);
        registerErrorView("title", error);
        error = findViewById(R.id.talvovanRegisterCompanyWrongInnText);
        registerErrorView("inn", error);
        error = findViewById(R.id.talvovanRegisterCompanyWrongKppText);
        registerErrorView("kpp", error);
        error = findViewById(R.id.talvovanRegisterCompanyWrongDescriptionText);
        registerErrorView("description", error);
        error = findViewById(R.id.talvovanRegisterCompanyWrongPhoneText);
        registerErrorView("phones", error);
        error = findViewById(R.id.talvovanRegisterCompanyWrongFaxText);
        registerErrorView("fax", error);
        error = findViewById(R.id.talvovanRegisterCompanyWrongEmailText);
        registerErrorView("emails", error);
        error = findViewById(R.id.talvovanRegisterCompanyWrongSiteText);
        registerErrorView("website", error);
        error = findViewById(R.id.talvovanRegisterCompanyWrongPostAddressText);
        registerErrorView("post_address", error);
        error = findViewById(R.id.talvovanRegisterCompanyWrongLegalAddressText);
        registerErrorView("legal_address", error);
        error = findViewById(R.id.talvovanRegisterCompanyWrongLogoText);
        registerErrorView("logo", error);

        // registerErrorView already hides each view as it registers it. This pass clears them all
        // once more before the form is shown.
        clearErrors();

        updateLabelWidths();
    }

    /**
     * The permission is checked again instead of reading grantResults. If it is held, the gallery
     * opens directly; otherwise a toast explains the refusal.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        if ((requestCode != REQUEST_GET_GALLERY_PERMISSION) || !SessionManager.isSdkAtLeast(16))
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            openGallery();
        else
            Toast.makeText(this, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
    }

    /**
     * Dispatches by view id. The logo-load view opens a camera/gallery menu, delete removes the
     * chosen logo, OK sends the form and Cancel closes the screen.
     */
    @Override
    public void onClick (View v)
    {
        if (v == null)
            return;
        switch (v.getId())
        {
            // Undoing a pick also clears logoPath and logoUri, so the next send has no photo part.
            case R.id.talvovanRegisterCompanyLogoPreviewDeleteText:
                if (logoPreviewLayout != null)
                {
                    logoPreviewLayout.setVisibility(View.GONE);
                    if (logoPreviewImage != null)
                        logoPreviewImage.setImageDrawable(null);
                }
                if (logoLoadText != null)
                    logoLoadText.setVisibility(View.VISIBLE);
                logoPath = null;
                logoUri = null;
                break;
            case R.id.talvovanRegisterCompanyLogoLoadText:
                PopupMenu cameraMenu = new PopupMenu(this, v, Gravity.TOP);
                //добавим возможность показа иконок
                try
                {
                    // Looks up PopupMenu's private mPopup helper and calls its
                    // setForceShowIcon(true) so the menu items show their icons. If that lookup
                    // fails, the exception is logged and the menu is shown without icons.
                    Field[] fields = cameraMenu.getClass().getDeclaredFields();
                    for (Field field : fields)
                    {
                        if ("mPopup".equals(field.getName()))
                        {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(cameraMenu);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = classPopupHelper
                                    .getMethod("setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                }
                catch (Exception ex)
                {
                    AppLogger.logException(ex);
                }
                cameraMenu.getMenuInflater().inflate(R.menu.attach_file_messages_menu, cameraMenu.getMenu());
                // Menu item text is sized to match the rest of the form.
                TextStyleUtils.setMenuTextSize(cameraMenu.getMenu(), this);
                cameraMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick (MenuItem item)
                    {
                        if (item != null)
                        {
                            if (item.getItemId() == R.id.action_camera_attach)
                            {
                                openCamera();
                            }
                            else if (item.getItemId() == R.id.action_gallery_attach)
                            {
                                // On API 16 and later, the gallery needs READ_EXTERNAL_STORAGE.
                                // Without it, a permission request is made and
                                // onRequestPermissionsResult opens the gallery once it is granted.
                                if (SessionManager.isSdkAtLeast(16))
                                {
                                    String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                                    boolean pOk = ContextCompat.checkSelfPermission(RegisterCompanyActivity.this,
                                                                                    permission) == PackageManager.PERMISSION_GRANTED;
                                    if (!pOk)
                                    {
                                        AppLogger.logInfo(LOG_TAG, "need get permissions");
                                        ActivityCompat.requestPermissions(RegisterCompanyActivity.this, new String[]{permission},
                                                                          REQUEST_GET_GALLERY_PERMISSION);
                                    }
                                    else
                                    {
                                        openGallery();
                                    }
                                }
                            }
                        }
                        return true;
                    }
                });
                cameraMenu.show();
                break;
            case R.id.talvovanRegisterCompanyOkText:
                // The setting holds several links. The registration link is its
                // talvovan_create_community value. An empty result shows a toast and nothing is sent.
                String registerUrl = Catalog.getContent("RVS_SETTINGS_TYPE", "REALTY_URLS",
                                                             "<talvovan_create_community>https://portal.example/org/add?user_id=__USER_ID__&session_id=__SESSION_ID__</talvovan_create_community>");
                registerUrl = TagParser.extractValue(registerUrl, "talvovan_create_community", "");
                if ((registerUrl == null) || (registerUrl.length() <= 0))
                {
                    Toast.makeText(this, "Нет ссылки для регистрации организации",
                                   Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The template tokens in the link are replaced by SessionManager. The form is
                    // read at the moment of the tap, and each tap creates and runs a new
                    // registration task.
                    registerUrl = SessionManager.replaceTemplateTokens(registerUrl);
                    HashMap<String, String> formValues = collectFormValues();
                    CompanyRegistrationTask task = new CompanyRegistrationTask(this, registerUrl, logoUri, logoPath, formValues,
                                                                               "Регистрация организации", "register company");
                    task.execute();
                }
                break;
            case R.id.talvovanRegisterCompanyCancelText:
                finish();
                break;
        }
    }

    /**
     * Rebuilds the country lists from the embedded options. The placeholder with an empty value
     * comes first, and the entry with the selected attribute is Россия with id 2 at position 1, so
     * 1 is returned. Empty values go through parseInt with -1 as the fallback.
     */
    public int loadCountryOptions ()
    {
        countryIds.clear();
        countryNames.clear();
        countryCodes.clear();
        int defCountryIndex = 0;
        int pos = 0;
        TagParser parser = new TagParser("    \t\t\t<option value=\"\">Выберите страну</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+7\" selected=\"\" value=\"2\">Россия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+380\" value=\"1\">Украина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+375\" value=\"23\">Беларусь</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+7\" value=\"3\">Казахстан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+61\" value=\"5\">Австралия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+43\" value=\"6\">Австрия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+994\" value=\"7\">Азербайджан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+355\" value=\"8\">Албания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+213\" value=\"9\">Алжир</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"10\">Американское Самоа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1264\" value=\"11\">Ангилья</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+244\" value=\"12\">Ангола</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+376\" value=\"13\">Андорра</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1268\" value=\"14\">Антигуа и Барбуда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+54\" value=\"15\">Аргентина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+374\" value=\"16\">Армения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+297\" value=\"17\">Аруба</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+93\" value=\"18\">Афганистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1242\" value=\"19\">Багамы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+880\" value=\"20\">Бангладеш</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1246\" value=\"21\">Барбадос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+973\" value=\"22\">Бахрейн</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+501\" value=\"24\">Белиз</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+32\" value=\"25\">Бельгия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+229\" value=\"26\">Бенин</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1441\" value=\"27\">Бермудские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+359\" value=\"28\">Болгария</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+591\" value=\"29\">Боливия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+387\" value=\"30\">Босния и Герцеговина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+267\" value=\"31\">Ботсвана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+55\" value=\"32\">Бразилия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1284\" value=\"40\">Британские Виргинские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+673\" value=\"33\">Бруней-Даруссалам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+226\" value=\"34\">Буркина-Фасо</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+257\" value=\"35\">Бурунди</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+975\" value=\"36\">Бутан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+678\" value=\"37\">Вануату</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"146\">Ватикан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+44\" value=\"174\">Великобритания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+36\" value=\"38\">Венгрия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+58\" value=\"39\">Венесуэла</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1340\" value=\"41\">Виргинские острова США</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+84\" value=\"42\">Вьетнам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+241\" value=\"43\">Габон</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+509\" value=\"44\">Гаити</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+592\" value=\"45\">Гайана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+220\" value=\"46\">Гамбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+233\" value=\"47\">Гана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+590\" value=\"48\">Гваделупа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+502\" value=\"49\">Гватемала</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+224\" value=\"50\">Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+245\" value=\"51\">Гвинея-Бисау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+49\" value=\"52\">Германия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+350\" value=\"53\">Гибралтар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+504\" value=\"54\">Гондурас</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+852\" value=\"55\">Гонконг</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1473\" value=\"56\">Гренада</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+299\" value=\"57\">Гренландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+30\" value=\"58\">Греция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+995\" value=\"59\">Грузия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1671\" value=\"60\">Гуам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+45\" value=\"61\">Дания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+243\" value=\"91\">Демократическая Республика Конго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+253\" value=\"62\">Джибути</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1767\" value=\"63\">Доминика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1829\" value=\"64\">Доминиканская Республика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+20\" value=\"65\">Египет</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+260\" value=\"66\">Замбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+263\" value=\"67\">Зимбабве</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"900\" value=\"224\">Зурумбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+972\" value=\"68\">Израиль</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+91\" value=\"69\">Индия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+62\" value=\"70\">Индонезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+962\" value=\"71\">Иордания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+964\" value=\"72\">Ирак</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+98\" value=\"73\">Иран</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+353\" value=\"74\">Ирландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+354\" value=\"75\">Исландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+34\" value=\"76\">Испания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"77\">Италия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+967\" value=\"78\">Йемен</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1345\" value=\"140\">Каймановы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+855\" value=\"79\">Камбоджа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+237\" value=\"80\">Камерун</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"81\">Канада</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+974\" value=\"82\">Катар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+254\" value=\"83\">Кения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+357\" value=\"84\">Кипр</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+996\" value=\"85\">Киргизия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+686\" value=\"86\">Кирибати</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+86\" value=\"87\">Китай (КНР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+57\" value=\"88\">Колумбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+269\" value=\"89\">Коморы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+242\" value=\"90\">Конго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"92\">Косово</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+506\" value=\"93\">Коста-Рика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+225\" value=\"94\">Кот д’Ивуар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+53\" value=\"95\">Куба</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+965\" value=\"96\">Кувейт</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+856\" value=\"97\">Лаос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+371\" value=\"98\">Латвия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+266\" value=\"99\">Лесото</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+231\" value=\"102\">Либерия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+961\" value=\"100\">Ливан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+218\" value=\"101\">Ливия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+370\" value=\"104\">Литва</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+423\" value=\"103\">Лихтенштейн</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+352\" value=\"105\">Люксембург</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+230\" value=\"106\">Маврикий</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+222\" value=\"107\">Мавритания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+261\" value=\"108\">Мадагаскар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+853\" value=\"109\">Макао</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+265\" value=\"110\">Малави</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+60\" value=\"111\">Малайзия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+223\" value=\"112\">Мали</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+960\" value=\"113\">Мальдивы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+356\" value=\"114\">Мальта</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+212\" value=\"115\">Марокко</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+596\" value=\"116\">Мартиника</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+692\" value=\"117\">Маршалловы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+52\" value=\"118\">Мексика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+691\" value=\"119\">Микронезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+258\" value=\"120\">Мозамбик</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+373\" value=\"121\">Молдова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+377\" value=\"122\">Монако</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+976\" value=\"123\">Монголия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1664\" value=\"124\">Монтсеррат</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+95\" value=\"125\">Мьянма</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+264\" value=\"126\">Намибия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+674\" value=\"127\">Науру</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+977\" value=\"128\">Непал</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+227\" value=\"129\">Нигер</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+234\" value=\"130\">Нигерия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+31\" value=\"131\">Нидерланды</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+505\" value=\"132\">Никарагуа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+683\" value=\"133\">Ниуэ</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+64\" value=\"134\">Новая Зеландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+687\" value=\"135\">Новая Каледония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+47\" value=\"136\">Норвегия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+971\" value=\"137\">Объединенные Арабские Эмираты (ОАЭ)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+968\" value=\"138\">Оман</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+672\" value=\"139\">Остров Норфолк</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+682\" value=\"141\">Острова Кука</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1649\" value=\"142\">Острова Тёркс и Кайкос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+92\" value=\"143\">Пакистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+680\" value=\"144\">Палау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+507\" value=\"145\">Панама</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+675\" value=\"147\">Папуа-Новая Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+595\" value=\"148\">Парагвай</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+51\" value=\"149\">Перу</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+48\" value=\"150\">Польша</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+351\" value=\"151\">Португалия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1787\" value=\"152\">Пуэрто-Рико</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+389\" value=\"153\">Республика Македония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+262\" value=\"154\">Реюньон</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+250\" value=\"155\">Руанда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+40\" value=\"156\">Румыния</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"157\">Самоа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+378\" value=\"158\">Сан-Марино</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+239\" value=\"159\">Сан-Томе и Принсипи</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+966\" value=\"160\">Саудовская Аравия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+268\" value=\"161\">Свазиленд</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+850\" value=\"162\">Северная Корея (КНДР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1670\" value=\"163\">Северные Марианские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+248\" value=\"169\">Сейшелы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+221\" value=\"164\">Сенегал</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1784\" value=\"165\">Сент-Винсент и Гренадины</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1869\" value=\"167\">Сент-Китс и Невис</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1758\" value=\"166\">Сент-Люсия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"168\">Сербия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+65\" value=\"170\">Сингапур</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+963\" value=\"171\">Сирия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+421\" value=\"172\">Словакия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+386\" value=\"173\">Словения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+677\" value=\"175\">Соломоновы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+252\" value=\"176\">Сомали</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+249\" value=\"177\">Судан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+597\" value=\"178\">Суринам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"4\">США</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+232\" value=\"179\">Сьерра-Леоне</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+992\" value=\"180\">Таджикистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+66\" value=\"181\">Таиланд</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+886\" value=\"183\">Тайвань (Китай)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+255\" value=\"182\">Танзания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+670\" value=\"184\">Тимор-Лесте</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+228\" value=\"185\">Того</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+690\" value=\"186\">Токелау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+676\" value=\"187\">Тонга</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1868\" value=\"188\">Тринидад и Тобаго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+688\" value=\"189\">Тувалу</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+216\" value=\"190\">Тунис</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+993\" value=\"191\">Туркмения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+90\" value=\"192\">Турция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+256\" value=\"193\">Уганда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+998\" value=\"194\">Узбекистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+598\" value=\"195\">Уругвай</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+298\" value=\"196\">Фарерские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+679\" value=\"197\">Фиджи</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+63\" value=\"198\">Филиппины</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+358\" value=\"199\">Финляндия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+500\" value=\"200\">Фолклендские (Мальвинские) острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+33\" value=\"201\">Франция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+594\" value=\"202\">Французская Гвиана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+689\" value=\"203\">Французская Полинезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+385\" value=\"204\">Хорватия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+236\" value=\"205\">Центральноафриканская Республика (ЦАР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+235\" value=\"206\">Чад</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+382\" value=\"207\">Черногория</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+420\" value=\"208\">Чешская Республика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+56\" value=\"209\">Чили</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+41\" value=\"210\">Швейцария</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+46\" value=\"211\">Швеция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+94\" value=\"212\">Шри-Ланка</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+593\" value=\"213\">Эквадор</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+240\" value=\"214\">Экваториальная Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+503\" value=\"215\">Эль-Сальвадор</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+291\" value=\"216\">Эритрея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+372\" value=\"217\">Эстония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+251\" value=\"218\">Эфиопия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+27\" value=\"219\">Южная Африка (ЮАР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+82\" value=\"220\">Южная Корея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1876\" value=\"221\">Ямайка</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+81\" value=\"222\">Япония</option>");
        // Each step reads one option: its dialing code, id, selected flag and caption. pos counts
        // every option, so it matches the spinner row index.
        while (parser.next())
        {
            String c = parser.getAttribute("data-code", "");
            String s = parser.getAttribute("value", "");
            boolean selected = parser.getAttribute("selected", null) != null;
            String name = parser.getText();
            if (selected)
                defCountryIndex = pos;
            addCountryOption(name, StringUtils.parseInt(s, -1), c);
            pos++;
        }
        return defCountryIndex;
    }

    /**
     * Fills the company-type lists. The placeholder has value 0, which collectFieldValue sends as
     * an empty string, and the other ids are sent as they are.
     */
    public void loadCompanyTypeOptions ()
    {
        typeIds.clear();
        typeNames.clear();
        TagParser parser = new TagParser("\n" +
                "    <option value=\"0\" label=\"Выберите тип предприятия\">Выберите тип предприятия</option>\n" +
                "    <option value=\"1\" label=\"ИП (Индивидуальный предприниматель)\">ИП (Индивидуальный предприниматель)</option>\n" +
                "    <option value=\"15\" label=\"Адвокат\">Адвокат</option>\n" +
                "    <option value=\"16\" label=\"Нотариус\">Нотариус</option>\n" +
                "    <option value=\"2\" label=\"ООО (Общество с ограниченной ответственностью)\">ООО (Общество с ограниченной ответственностью)</option>\n" +
                "    <option value=\"3\" label=\"АО (Акционерное общество)\">АО (Акционерное общество)</option>\n" +
                "    <option value=\"5\" label=\"ПАО (Публичное акционерное общество)\">ПАО (Публичное акционерное общество)</option>\n" +
                "    <option value=\"6\" label=\"ГУП (Государственное унитарное предприятие)\">ГУП (Государственное унитарное предприятие)</option>\n" +
                "    <option value=\"7\" label=\"ФГУП (Федеральное государственное унитарное предприятие)\">ФГУП (Федеральное государственное унитарное предприятие)</option>\n" +
                "    <option value=\"8\" label=\"ГОУ (Государственное образовательное учреждение)\">ГОУ (Государственное образовательное учреждение)</option>\n" +
                "    <option value=\"12\" label=\"ГКФХ (Глава крестьянского фермерского хозяйства)\">ГКФХ (Глава крестьянского фермерского хозяйства)</option>\n" +
                "    <option value=\"13\" label=\"КФХ (Крестьянское фермерское хозяйство)\">КФХ (Крестьянское фермерское хозяйство)</option>\n" +
                "    <option value=\"9\" label=\"Филиал\">Филиал</option>\n" +
                "    <option value=\"10\" label=\"Представительство\">Представительство</option>\n" +
                "    <option value=\"11\" label=\"Другая организационно-правовая форма\">Другая организационно-правовая форма</option>\n" +
                "    <option value=\"14\" label=\"ОАО (форма выведена в 2014г.)\">ОАО (форма выведена в 2014г.)</option>\n" +
                "    <option value=\"4\" label=\"ЗАО (форма выведена в 2014г.)\">ЗАО (форма выведена в 2014г.)</option>\n");
        while (parser.next())
        {
            String s = parser.getAttribute("value", "");
            String name = parser.getText();
            addCompanyTypeOption(name, StringUtils.parseInt(s, -1));
        }
    }

    @Override
    public String getScreenName ()
    {
        return "RegisterCompanyActivity";
    }

    @Override
    public void setupActionBar ()
    {
        super.setupActionBar();
        setActionBarTitle("Новая организация");
        applyActionBarStyle();
    }

    /**
     * Returns -1 when the layout is hidden, the lists are empty, or nothing is selected. Otherwise
     * it returns the id mapped from the selected caption. Example: a visible region spinner on a
     * placeholder that GeoItemsTask mapped to 0 returns 0. The same spinner inside a GONE layout
     * returns -1.
     */
    public int getSpinnerSelection (LinearLayout layout, Spinner spinner, ArrayList<String> keys, HashMap<String, Integer> values)
    {
        int res = -1;
        if ((layout != null) && (layout.getVisibility() != View.GONE))
        {
            if (spinner == null)
                return res;
            if ((keys.size() == 0) || (values.size() == 0))
                return res;
            Object o = spinner.getSelectedItem();
            if (o == null)
                return res;
            String caption = o.toString();
            Integer index = values.get(caption);
            if (index != null)
                res = index;
        }
        return res;
    }

    public int getCountryIndex ()
    {
        return getSpinnerSelection(countryLayout, countrySpinner, countryNames, countryIds);
    }

    public int getRegionIndex ()
    {
        return getSpinnerSelection(regionLayout, regionSpinner, regionNames, regionIds);
    }

    public int getProvinceIndex ()
    {
        return getSpinnerSelection(provinceLayout, provinceSpinner, provinceNames, provinceIds);
    }

    public int getCityIndex ()
    {
        return getSpinnerSelection(cityLayout, citySpinner, cityNames, cityIds);
    }

    public int getCompanyTypeIndex ()
    {
        return getSpinnerSelection(typeLayout, typeSpinner, typeNames, typeIds);
    }

    /**
     * An EditText always produces an entry, with null text sent as "". A spinner produces no entry
     * at -1 (hidden or nothing selected), "" at 0, and the id as text otherwise. A spinner under
     * any other key gives -1 and is left out.
     */
    public void collectFieldValue (View v, String k, HashMap<String, String> args)
    {
        if ((v == null) || (k == null) || (args == null))
            return;
        String strValue = null;
        if (v instanceof EditText)
        {
            strValue = StringUtils.valueOrDefault(readText((EditText) v), "");
            args.put(k, strValue);
        }
        else
        {
            if (v instanceof Spinner)
            {
                int index = -1;
                switch (k)
                {
                    case "country_id":
                        index = getCountryIndex();
                        break;
                    case "region_id":
                        index = getRegionIndex();
                        break;
                    case "region_part_id":
                        index = getProvinceIndex();
                        break;
                    case "city_id":
                        index = getCityIndex();
                        break;
                    case "company_type":
                        index = getCompanyTypeIndex();
                        break;
                }
                // 0 - значение не выбрано, передаём пустую строку
                if (index >= 0)
                    strValue = index == 0 ? "" : String.valueOf(index);
                if (strValue != null)
                    args.put(k, strValue);
            }
        }
    }

    /**
     * Returns null for a null edit or a missing Editable; callers replace null with "".
     */
    public String readText (EditText edit)
    {
        if (edit == null)
            return null;
        Editable editable = edit.getText();
        if (editable == null)
            return null;
        return editable.toString();
    }

    /**
     * Skips the put when the map, key or value is null, so a null value never overwrites an
     * existing entry.
     */
    public void putIfNotNull (HashMap<String, String> args, String k, String v)
    {
        if (args == null)
            return;
        if ((k == null) || (v == null))
            return;
        args.put(k, v);
    }

    /**
     * Builds the field map for CompanyRegistrationTask, always with is_company 1, is_department 0
     * and an empty parent_id. Spinner fields whose layout is hidden are left out. For example,
     * with no region list shown, region_id, region_part_id and city_id are absent.
     */
    public HashMap<String, String> collectFormValues ()
    {
        HashMap<String, String> res = new HashMap<> ();
        putIfNotNull(res, "is_company", "1");
        putIfNotNull(res, "is_department", "0");
        putIfNotNull(res, "parent_id", "");
        collectFieldValue(countrySpinner, "country_id", res);
        collectFieldValue(regionSpinner, "region_id", res);
        collectFieldValue(provinceSpinner, "region_part_id", res);
        collectFieldValue(citySpinner, "city_id", res);
        collectFieldValue(typeSpinner, "company_type", res);
        collectFieldValue(descriptionEdit, "description", res);
        // телефоны
        collectFieldValue(phoneEdit, "phones", res);
        collectFieldValue(emailEdit, "emails", res);
        collectFieldValue(siteEdit, "website", res);
        collectFieldValue(postAddressEdit, "post_address", res);
        collectFieldValue(legalAddressEdit, "legal_address", res);
        collectFieldValue(streetEdit, "actual_address", res);
        collectFieldValue(innEdit, "inn", res);
        collectFieldValue(kppEdit, "kpp", res);
        collectFieldValue(nameEdit, "title", res);
        return res;
    }

    /**
     * Hides the lower levels and clears the phone code, then loads regions only for a positive
     * country id. The placeholder therefore leaves everything below it hidden. The code "+380"
     * goes into the phone field as "380".
     */
    public void onCountrySelected (int index)
    {
        try
        {
            hideRegionLayouts();
            String name = countryNames.get(index);
            if ((name == null) || (name.length() <= 0))
                return;
            Integer id = countryIds.get(name);
            String code = countryCodes.get(name);
            if (code != null)
                code = code.replace("+","");
            if ((id != null) && (id > 0))
            {
                setPhoneCountryCode(code);
                String url = "https://reg.portal.example/local/region?country=__COUNTRY_ID__";
                url = url.replace("__COUNTRY_ID__", String.valueOf(id));
                GeoItemsTask task = new GeoItemsTask(url, new GeoItemsCallback() {
                    @Override
                    public void onItemsLoaded (ArrayList<String> names, HashMap<String, Integer> ids, int selected)
                    {
                        showRegions(names, ids, selected);
                    }
                });
                task.execute();
            }
        }
        catch (Exception ignored){}
    }

    /**
     * Runs for the region-part spinner. Cities are requested only when a region is selected and
     * the country id is 2, and the request uses both the region id and the region-part id.
     */
    public void onRegionSelected (int index)
    {
        try
        {
            hideCityLayout();
            int regionId = getRegionIndex();
            if (regionId <= 0)
                return;
            int countryId = getCountryIndex();
            // Region parts are only loaded for country id 2 (Россия in the embedded list). For any
            // other country, cities come straight from onProvinceSelected.
            if (countryId != 2)
                return;
            String name = provinceNames.get(index);
            if ((name == null) || (name.length() <= 0))
                return;
            Integer id = provinceIds.get(name);
            if ((id != null) && (id > 0))
            {
                String url = "https://reg.portal.example/local/sity?region=__REGION_ID__&region_part=__REGION_PART_ID__";
                url = url.replace("__REGION_ID__", String.valueOf(regionId));
                url = url.replace("__REGION_PART_ID__", String.valueOf(id));
                GeoItemsTask task = new GeoItemsTask(url, new GeoItemsCallback() {
                    @Override
                    public void onItemsLoaded (ArrayList<String> names, HashMap<String, Integer> ids, int selected)
                    {
                        showCities(names, ids, selected);
                    }
                });
                task.execute();
            }
        }
        catch (Exception ignored){}
    }

    /**
     * Runs for the region spinner. It clears the region-part and city levels, then asks for region
     * parts (country id 2) or for cities directly (other countries). The isRussia flag is captured
     * so that the callback fills the list that was requested.
     */
    public void onProvinceSelected (int index)
    {
        try
        {
            hideProvinceAndCityLayouts();
            String name = regionNames.get(index);
            if ((name == null) || (name.length() <= 0))
                return;
            int contryId = getCountryIndex();
            Integer id = regionIds.get(name);
            if ((id != null) && (id > 0))
            {
                String url;
                boolean isRussia = contryId == 2;
                if (isRussia)
                    url = "https://reg.portal.example/local/region_part?region=__REGION_ID__";
                else
                    url = "https://reg.portal.example/local/sity?region=__REGION_ID__&old=0";
                url = url.replace("__REGION_ID__", String.valueOf(id));
                GeoItemsTask task = new GeoItemsTask(url, new GeoItemsCallback() {
                    @Override
                    public void onItemsLoaded (ArrayList<String> names, HashMap<String, Integer> ids, int selected)
                    {
                        if (isRussia)
                            showProvinces(names, ids, selected);
                        else
                            showCities(names, ids, selected);
                    }
                });
                task.execute();
            }
        }
        catch (Exception ignored){}
    }

    /**
     * Hides all three lower levels and empties the phone country code. onCountrySelected calls it
     * first so that a new country never shows another country's lists.
     */
    public void hideRegionLayouts ()
    {
        if (regionLayout != null)
            regionLayout.setVisibility(View.GONE);
        if (provinceLayout != null)
            provinceLayout.setVisibility(View.GONE);
        if (cityLayout != null)
            cityLayout.setVisibility(View.GONE);
        setPhoneCountryCode("");
    }

    /**
     * Hides the region-part and city levels but leaves the region list visible.
     */
    public void hideProvinceAndCityLayouts ()
    {
        if (provinceLayout != null)
            provinceLayout.setVisibility(View.GONE);
        if (cityLayout != null)
            cityLayout.setVisibility(View.GONE);
    }

    public void hideCityLayout ()
    {
        if (cityLayout != null)
            cityLayout.setVisibility(View.GONE);
    }

    /**
     * Appends the caption to the spinner list and maps it to its id and dialing code. A repeated
     * caption would add a second row, but both rows would share the later id and code.
     */
    public void addCountryOption (String name, int index, String code)
    {
        countryNames.add(name);
        countryIds.put(name, index);
        countryCodes.put(name, code);
    }

    public void addCompanyTypeOption (String name, int index)
    {
        typeNames.add(name);
        typeIds.put(name, index);
    }

    /**
     * Empty results hide every lower level and clear the region data. Otherwise the lists are
     * replaced in place, the adapter is notified, the level is shown, and the preselected position
     * is applied, which cascades into loading the next level.
     */
    public void showRegions (ArrayList<String> names, HashMap<String, Integer> ids, int selected)
    {
        if ((names == null) || (names.size() == 0) || (ids == null) || (ids.size() == 0))
        {
            hideRegionLayouts();
            regionNames.clear();
            regionIds.clear();
            return;
        }
        // Without an adapter the data is only cleared, so the lists never hold entries the spinner
        // does not show.
        if (regionAdapter == null)
        {
            regionNames.clear();
            regionIds.clear();
            return;
        }
        regionNames.clear();
        regionNames.addAll(names);
        regionIds.clear();
        regionIds.putAll(ids);
        regionAdapter.notifyDataSetChanged();
        if (regionLayout != null)
            regionLayout.setVisibility(View.VISIBLE);
        if (selected >= 0)
        {
            if (regionSpinner != null)
            {
                int prevSelected = regionSpinner.getSelectedItemPosition();
                regionSpinner.setSelection(selected);
                // при той же позиции слушатель не сработает, вызываем обработку сами
                if (prevSelected == selected)
                    onProvinceSelected(selected);
            }
        }
    }

    /**
     * Same pattern as showRegions one level down. Empty results hide the region-part and city
     * levels and clear the region-part data.
     */
    public void showProvinces (ArrayList<String> names, HashMap<String, Integer> ids, int selected)
    {
        if ((names == null) || (names.size() == 0) || (ids == null) || (ids.size() == 0))
        {
            hideProvinceAndCityLayouts();
            provinceNames.clear();
            provinceIds.clear();
            return;
        }
        if (provinceAdapter == null)
        {
            provinceNames.clear();
            provinceIds.clear();
            return;
        }
        provinceNames.clear();
        provinceNames.addAll(names);
        provinceIds.clear();
        provinceIds.putAll(ids);
        provinceAdapter.notifyDataSetChanged();
        if (provinceLayout != null)
            provinceLayout.setVisibility(View.VISIBLE);
        if (selected >= 0)
        {
            if (provinceSpinner != null)
            {
                int prevSelected = provinceSpinner.getSelectedItemPosition();
                provinceSpinner.setSelection(selected);
                // As with regions, the listener would not fire for an unchanged position, so the
                // city download is started here instead.
                if (prevSelected == selected)
                    onRegionSelected(selected);
            }
        }
    }

    /**
     * Same pattern for the last level. Because the city spinner has no listener, setting the
     * selection does not cascade and needs no same-position handling.
     */
    public void showCities (ArrayList<String> names, HashMap<String, Integer> ids, int selected)
    {
        if ((names == null) || (names.size() == 0) || (ids == null) || (ids.size() == 0))
        {
            hideCityLayout();
            cityNames.clear();
            cityIds.clear();
            return;
        }
        if (cityAdapter == null)
        {
            cityNames.clear();
            cityIds.clear();
            return;
        }
        cityNames.clear();
        cityNames.addAll(names);
        cityIds.clear();
        cityIds.putAll(ids);
        cityAdapter.notifyDataSetChanged();
        if (cityLayout != null)
            cityLayout.setVisibility(View.VISIBLE);
        if (selected >= 0)
        {
            if (citySpinner != null)
                citySpinner.setSelection(selected);
        }
    }

    /**
     * null becomes an empty field. The edit may still be null if this is called before it is found
     * in onCreate.
     */
    public void setPhoneCountryCode (String code)
    {
        String _code = StringUtils.valueOrDefault(code,"");
        if (phoneCountryCodeEdit != null)
            phoneCountryCodeEdit.setText(_code);
    }

    /**
     * Clears all errors, places each message under its registered view, and scrolls to the error
     * whose tag was registered earliest. Example: errors for "inn" (index 7) and "title" (index 8)
     * scroll to the INN row. Tags with no registered view are only logged, and if none match, no
     * scroll happens.
     */
    public void showServerErrors (HashMap<String, String> errors)
    {
        clearErrors();
        if ((errors == null) || (errors.size() == 0))
            return;
        int destPos = -1;
        for (Map.Entry<String, String> item : errors.entrySet())
        {
            if (item == null)
                continue;
            String k = item.getKey();
            String v = item.getValue();
            if ((k != null) & (v != null))
            {
                int pos = errorKeys.indexOf(k);
                if (pos >= 0)
                {
                    if ((destPos < 0) || (pos < destPos))
                        destPos = pos; // находим первую позицию
                    setErrorText(errorViews.get(k), v);
                }
                else
                {
                    AppLogger.logError("RUA", String.format("!!!not found view for tag=\"%s\" caption=\"%s\"", k, v));
                }
            }
        }
        scrollToError(destPos);
    }
}
