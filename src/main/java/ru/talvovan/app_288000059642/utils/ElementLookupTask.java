package ru.talvovan.app_288000059642.utils;

import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;

/**
 * Resolves postfix to a catalog element through the talvovan_id the server returns. The background
 * step only records errorMessage or foundElement; the UI thread acts on them in onPostExecute.
 */
public class ElementLookupTask extends BaseAsyncTask
{
    private String postfix; // Параметры запроса
    private BaseActivity activity; // Активити для показа результата
    private String errorMessage = ""; // Сообщение об ошибке
    private String talvovanId = ""; // talvovan_id в ответе
    private Element foundElement; // Найденный элемент

    public ElementLookupTask(BaseActivity activity, String postfix)
    {
        this.activity = activity;
        this.postfix = postfix;
    }

    @Override
    public boolean isReady() {
        // The activity may be gone by the time the task finishes, so every UI action checks this
        // first.
        return BaseActivity.isActivityValid(activity);
    } // isReady()

    // Запросить по postfix talvovan_id и найти по нему элемент
    @Override
    protected Void doInBackground(Void... params)
    {
        String baseUrl = TalvovanUrls.getIdentifierResolveUrl(); // Базовый адрес
        // With no base URL no request is made, and the error is shown in onPostExecute.
        if (baseUrl.length() == 0) {
            errorMessage = "no base url in DB";
            return null;
        }

        baseUrl = SessionManager.replaceTemplateTokens(baseUrl);
        String url = baseUrl + postfix; // Полный запрос
        try {
            URL urlObj = new URL(url); // объект URL
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection(); // соединение с URL
            UserAgentHelper.setUserAgent(conn);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            int responseCode = conn.getResponseCode(); // Код ответа
            if (responseCode != HttpURLConnection.HTTP_OK) {
                errorMessage = "Неправильный код ответа = " + String.valueOf(responseCode);
                AppLogger.logError("BIRT", String.format("responseCode error=%s url=%s for %s", errorMessage, url, postfix));
                AppLogger.logResponseHeaders(conn);
                return null;
            }

            // Cleared before parsing, so an empty talvovanId afterwards means this response carried
            // none.
            talvovanId = "";
            InputStream is = conn.getInputStream(); // поток ввода
            // Из потока ответа составляем строку
            String str = StringUtils.readStream(is);
            // Преобразуем строку str в разобранный ответ
            errorMessage = parseResponse(str);
            // parseResponse returns an empty string only on success; any other text is the error.
            if (errorMessage.length() > 0) {
                AppLogger.logError("BIRT", String.format("error_from_server=%s url=%s for %s", errorMessage, url, postfix));
                return null;
            }
            // talvovan_id не найден в ответе
            if (talvovanId.length() == 0) {
                // The assignment inside the format call also sets errorMessage, so onPostExecute
                // reports this case as an error.
                AppLogger.logError("BIRT", String.format("error url=%s for %s error_text=%s ", url, postfix, errorMessage="no talvovan_id in response " + str));
                return null;
            }
            // Переводим talvovan_id в Z, Y
            SessionManager.IntPair zy = Element.parseTalvovanId(talvovanId);
            // A negative component means parseTalvovanId could not read the id.
            if (zy.x < 0 || zy.y < 0) {
                errorMessage = "wrong minitel " + talvovanId;
                AppLogger.logError("BIRT", String.format("error=%s url=%s for %s", errorMessage, url, postfix));
                return null;
            }
            // Ищем элемент по Z, Y
            foundElement = Catalog.getElement(zy.y, zy.x);
        } catch (Exception e) {
            AppLogger.logException(e); // при ошибке пишем в лог
            AppLogger.logErrorWithThrowable("BIRT", String.format("exception url=%s for %s", url, postfix), e);
            // Every failure in the request or the parsing ends here, including a malformed URL.
            errorMessage = "Ошибка отправки" + NClient.getStatusOrDefault(" - не удалось сделать запрос на сервер");
        }
        return null;
    } // doInBackground()

    // Разбор ответа с сервера как jsonObject
    public String parseResponse(String str)
    {
        try {
            JSONObject json = new JSONObject(str);
            String status = JsonUtils.optString(json,"status", "");
            String error_ = JsonUtils.optString(json,"error", "");
            // Если есть error_ - ошибка
            if (error_.length() > 0)
                return error_;
            // Если есть status="FALSE" или status=false - ошибка
            if (status.length() > 0 && status.toLowerCase().equals("false"))
                return error_.length() > 0 ? error_ : "unknown error";
            String result = JsonUtils.optString(json,"result", "");
            String postianUpdateStatus = JsonUtils.optString(json,"name", "");
            String talvovan_id = JsonUtils.optString(json,"talvovan_id", "");
            String talvovan_uniqname = JsonUtils.optString(json,"talvovan_uniqname", "");
            talvovanId = talvovan_id;
            // Нет ошибки
            return "";
        } catch (Exception e) {
            AppLogger.logException(e); // при ошибке пишем в лог
            AppLogger.logErrorWithThrowable("BIRT", "error parseResponse()=" + str, e);
        }
        // Reached only when the JSON fails to parse or reading a field throws.
        return "Неправильный формат ответа";
    } // parseResponse()

    @Override
    protected void onPostExecute(Void result)
    {
        // Errors are handled first. Each branch checks the activity before touching it, and only
        // logs when the activity is gone.
        if (errorMessage.length() > 0) {
            AppLogger.logError("BIRT", String.format("error %s postfix=%s", errorMessage, postfix));
            if (!isReady())
                return;
            Toast.makeText(activity, "Не удалось определить элемент", Toast.LENGTH_LONG).show();
        } else if (isReady() && foundElement != null) {
            BaseActivity.openElement(activity, foundElement.getId(), foundElement.getType());
        } else if (!isReady()) {
            AppLogger.logError("BIRT", "!!! no activity postfix=" + postfix);
        } else {
            AppLogger.logError("BIRT", "!!! no element postfix=" + postfix);
            if (!isReady())
                return;
            Toast.makeText(activity, "Элемент не найден", Toast.LENGTH_LONG).show();
        }
    } // onPostExecute()

    @Override
    protected void onPreExecute()
    {
        // Clears results before the background run, so onPostExecute sees only this run's outcome.
        errorMessage = "";
        talvovanId = "";
        foundElement = null;
    } // onPreExecute()

} // class ElementLookupTask
