/*
 * Turns a file's direct URL into an info URL by appending a marker suffix, and later recognizes
 * such URLs, strips the marker and asks the server for the file's details. fetchFileInfo is the
 * entry point: it decodes the info URL, adds the auth token and session template values, and
 * starts FileInfoFetchTask. The task fetches JSON on a background thread and records either
 * directUrl or errorMessage. In onPostExecute it posts event 183 with a success flag and whichever
 * of the two applies.
 */
package ru.talvovan.app_288000059642.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.SessionManager;

public class InfoUrlHelper
{
    /**
     * Marker that buildInfoUrl appends and parseInfoUrl looks for; changing it stops recognition
     * of URLs built with the old value.
     */
    private static final String patternTail = "|infourl";

    /**
     * Null or empty input yields "" rather than null; otherwise, for example, "abc" becomes
     * "abc|infourl".
     */
    public static String buildInfoUrl(String fileDirectUrl) {
        String infoUrl = "";
        if (StringUtils.isNullOrEmpty(fileDirectUrl))
            return infoUrl;
        infoUrl = String.format("%s%s", fileDirectUrl, patternTail);
        return infoUrl;
    }

    public static String parseInfoUrl(String filePageUrl) {
        if (StringUtils.isNullOrEmpty(filePageUrl))
            return null;
        // Only URLs ending with the marker qualify, but replace then removes every occurrence of
        // it, not just the trailing one, so "a|infourlb|infourl" becomes "ab" before decoding.
        String infoUrl = filePageUrl.endsWith(patternTail)
                ? filePageUrl.replace(patternTail, "")
                : null;
        if (null != infoUrl)
            infoUrl = StringUtils.decodeUrl(infoUrl);
        return infoUrl;
    }

    /**
     * Returns false without starting a request when the URL lacks the marker or is empty after
     * stripping; true only means the task was started, and the outcome arrives later as an event.
     */
    public static boolean fetchFileInfo(String infoUrl) {
        boolean result = false;
        String href = parseInfoUrl(infoUrl);
        if (null == href || 0 == href.length())
            return result;
        // The auth token is added to the decoded URL first, then session template tokens in it are
        // replaced.
        href = TalvovanUrls.addAuthToken(href);
        href = SessionManager.replaceTemplateTokens(href);
        new FileInfoFetchTask(href).execute();
        return true;
    }
    public static class FileInfoFetchTask extends BaseAsyncTask {
        public String url = null;
        public String errorMessage = null;
        public String directUrl = null;

        public FileInfoFetchTask(String url) {
            this.url = url;
        }

        /**
         * Checks run in order: a missing is_deleted (read as -1) marks an unexpected response, any
         * non-zero value means the file is deleted, and only then is direct_url required. Each
         * failure sets errorMessage and leaves directUrl null, and a JSON error sets the format
         * message.
         */
        private void parseResponse(String response) {
            try {
                JSONObject json = new JSONObject(response);
                int isDeleted = JsonUtils.optInt(json, "is_deleted", -1);
                if (isDeleted < 0)	{
                    errorMessage = "Файл недоступен";
                    AppLogger.logError("UFUI", "strange response()=" + response);
                    return;
                }
                if (isDeleted != 0 ) {
                    errorMessage = "Файл удален";
                    return;
                }
                directUrl = JsonUtils.optString(json, "direct_url", null);
                if (null == directUrl)	{
                    errorMessage = "Нет ссылки на скачивание файла";
                    return;
                }
            }
            catch (Exception e)
            {
                AppLogger.logException(e);
                AppLogger.logErrorWithThrowable("UFUI", "error parseResponse()=" + response, e);
                errorMessage = "Неправильный формат ответа";
            }
        }


        @Override
        protected void onPreExecute() {
            JobWorker.startJob("Запрос файла");
            // errorMessage is reset before the request so onPostExecute judges only this run.
            errorMessage = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL datas = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) datas.openConnection();
                UserAgentHelper.setUserAgent(urlConnection);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setUseCaches(false);

                // A non-200 status sets errorMessage and falls through to log the response
                // headers; a non-empty body is parsed and returns at once, so headers are logged
                // only for failed or empty responses.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Неправильный ответ от сервера";
                    AppLogger.logError("UFUI", String.format("GetUploadFileTask>responseCode not ok=%d url=%s", responseCode, url));
                }
                else	{	InputStream instream = urlConnection.getInputStream();
                    String response = StringUtils.readStreamToString(instream);
                    if (null == response || 0 == response.length())	{
                        AppLogger.logError("UFUI", String.format("GetUploadFileTask>no response, url=%s", url));
                        errorMessage = "Нет ответа от сервера";
                    }	else {
                        parseResponse(response);
                        return null;
                    }
                }
                AppLogger.logResponseHeaders(urlConnection);
            }
            catch (Exception e)
            {	AppLogger.logException(e);
                AppLogger.logError("UFUI", String.format("GetUploadFileTask doInBg except %s > %s", url, e.getMessage()));
                errorMessage = "Ошибка выполнения запроса файла";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            JobWorker.endJob();
            // Covers the case where no step set an error yet no link was found, so success implies
            // a non-null directUrl and the event payload is never null.
            if ( null == directUrl && null == errorMessage)
                errorMessage = "Не удалось получить информацию о файле";
            boolean success = (null == errorMessage);
            // Event 183 carries 1 with the direct URL on success, or 0 with the error text.
            EventBus.post(183, 0,
                    success ? 1 : 0,
                    success ? directUrl : errorMessage);
        }
    }
}
