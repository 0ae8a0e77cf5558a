/*
 * Lets the user choose a new unique name for the community given by the launching intent, sends it
 * to the server and hands the accepted name back to the caller. onCreate reads community_id and
 * community_initial_name and prefills the input. The change button and the keyboard's Done action
 * both call startNameChange, which builds the request URL from the current input and runs
 * ChangeNameTask. The task posts in the background, parses the JSON reply, and on the UI thread
 * either shows a translated server error on the button, shows a toast, or stores the accepted name
 * in newName. On close or back, finishWithResult returns newName if it differs from the initial
 * name.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class ChangeTalvovanCommunityNameActivity extends BaseActivity implements View.OnClickListener {

    private EditText nameInput;
    /**
     * Name passed in by the caller; finishWithResult compares newName against it so an unchanged
     * name adds no extra to the result.
     */
    private String initialName = null;
    /**
     * Stays -1 when the intent lacks community_id, which makes onCreate log an error and close the
     * screen.
     */
    private int communityId = -1;

    /**
     * Set only by a successful ChangeNameTask, so it stays null until the server accepts a name.
     */
    public String newName = null;

    private Button changeButton;

    /**
     * Text size taken from FontSettingsController in onCreate and reused for every styled view.
     */
    private float fontScale = 0;

    /**
     * Returns the request URL, or null after a toast when there is no template URL or no usable
     * name. Session tokens are filled first, then the id and the encoded name, so for id 42 and
     * input " my club " the trimmed text becomes "my+club" in place of __NAME__ and "42" replaces
     * __COMMUNITY_ID__.
     */
    public String buildChangeNameUrl(){
        String urlString = CreateTalvovanCommunityActivity.getApiUrl(1);
        if (urlString == null || urlString.length() == 0){
            Toast.makeText(this, "Нет ссылки для изменения имени", Toast.LENGTH_LONG).show();
            return null;
        }
        String nameValue = null;
        if (nameInput != null){
            Editable editable = nameInput.getEditableText();
            if (editable != null){
                String nameValueString = editable.toString().trim();
                if (nameValueString.length() != 0){
                    try {
                        // Encoding lets spaces and non-Latin letters travel inside the URL, since
                        // no request body is sent.
                        nameValue = URLEncoder.encode(nameValueString, "utf-8");
                    }catch (Exception exc){
                        // an unencodable name is treated as missing
                    }
                }
            }
        }
        String result = null;

        if (nameValue == null){
            Toast.makeText(this, "Введите корректное имя", Toast.LENGTH_LONG).show();
        }
        else {
            result = SessionManager.replaceTemplateTokens(urlString);
            result = result.replace("__COMMUNITY_ID__", String.valueOf(communityId));
            result = result.replace("__NAME__", nameValue);

        }
        return result;
    }

    /**
     * Sends one name change and keeps its outcome in fields that onPostExecute reads on the UI
     * thread. serverError is set only when the server sent its own error text. errorMessage holds
     * that text or any local failure message. uniqueName is filled on success.
     */
    public static class ChangeNameTask extends BaseAsyncTask{
        private ChangeTalvovanCommunityNameActivity activity;
        private String url;
        private String title = "";
        private String errorMessage = "";
        /**
         * Despite its name this holds only a label, such as "community=42", that is inserted into
         * log messages.
         */
        private String parseResponse = "";
        private String serverError = "";
        private String uniqueName = "";

        public ChangeNameTask(ChangeTalvovanCommunityNameActivity activity, String url, String title, String parseResponse){
            this.activity = activity;
            this.url = url;
            this.title = title;
            this.parseResponse = parseResponse;
        }

        /**
         * Copies status, unique_name and error into a map, using "" for each absent key. Malformed
         * JSON is logged and gives an empty map, so the caller sees a null status and reports an
         * unknown format.
         */
        public static HashMap<String, String> parseResponse(String text){
            HashMap<String, String> params = new HashMap<>();
            try {
                JSONObject o = new JSONObject(text);

                params.put("status", JsonUtils.optString(o, "status", ""));
                params.put("unique_name", JsonUtils.optString(o, "unique_name", ""));
                params.put("error", JsonUtils.optString(o, "error", ""));

            }catch (Exception exc){
                AppLogger.logException(exc);
                AppLogger.logErrorWithThrowable("CBCNA", "error parseResponse()=" + text, exc);
            }
            return params;
        }

        @Override
        public boolean isReady() {
            // The task can outlive its activity, so results are applied only while the activity is
            // still valid.
            return BaseActivity.isActivityValid(activity);
        }

        @Override
        protected void onPreExecute() {
            // onPostExecute decides purely from these fields, so they start empty before each
            // request.
            this.errorMessage = "";
            this.serverError = "";
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if(title != null && title.length() > 0){
                JobWorker.startJob(title);
            }
            HttpURLConnection conn = null;
            try {

                URL connectUrl = new URL(this.url);
                conn = (HttpURLConnection)connectUrl.openConnection();
                UserAgentHelper.setUserAgent(conn);
                // A POST with no body: every parameter is already in the URL built by
                // buildChangeNameUrl.
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);

                // getResponseCode sends the request; any code but 200 ends the task with a
                // connection error and a log of the response headers.
                int responseCode = conn.getResponseCode();
                if (responseCode != 200){
                    this.errorMessage = "Ошибка соединения с сервером";
                    String errorText = String.format("error changing name %s code=%d url=%s", this.parseResponse, responseCode, this.url);
                    AppLogger.logError("CBCNA", errorText);

                    AppLogger.logResponseHeaders(conn);

                    return null;
                }

                String text = StringUtils.readStream(conn.getInputStream());
                int length = text.length();
                if (length == 0){
                    this.errorMessage = "Не удалось получить ответ";
                    String message = String.format("error changing name %s - response is empty, url=%s", this.parseResponse, this.url);

                    AppLogger.logError("CBCNA", message);
                    AppLogger.logResponseHeaders(conn);

                    return null;
                }

                // Status "true" with a unique_name is success, and "true" without one is a local
                // error. Any other status takes the server's error text, or a fallback when that
                // text is empty. A missing status means an unknown reply format.
                HashMap<String, String> params = parseResponse(text);
                String status = params.get("status");
                if (status != null && status.length() > 0){
                    if (status.equals("true")){
                        uniqueName = params.get("unique_name");
                        if (uniqueName.length() == 0){
                            this.errorMessage = "Не задано уникальное имя";
                            String errorText = String.format("error changing name %s no unique_name url=%s text=%s", this.parseResponse, this.url, text);
                            AppLogger.logError("CBCNA", errorText);

                        }

                    }
                    else{
                        this.errorMessage = params.get("error");
                        if (this.errorMessage.length() == 0){
                            this.errorMessage = "Не задан текст ошибки";
                            String errorText = String.format("error changing name %s no error url=%s text=%s", this.parseResponse, this.url, text);
                            AppLogger.logError("CBCNA", errorText);

                        }
                        else {
                            // Only here does serverError become non-empty, which routes the
                            // message onto the button instead of a toast.
                            this.serverError = this.errorMessage;
                            String errorText = String.format("error changing name %s error=%s url=%s", this.parseResponse, this.serverError, this.url);
                            AppLogger.logError("CBCNA", errorText);

                        }
                    }
                }
                else {
                    this.errorMessage = "Неизвестный формат ответа";
                    String message = String.format("error changing name %s unknown format url=%s text=%s", this.parseResponse, this.url, text);
                    AppLogger.logError("CBCNA", message);
                }

            }
            catch (IOException exc){
                AppLogger.logException(exc);
                String errorText = String.format("exception changing name %s url=%s", this.parseResponse, StringUtils.getOrDefault(this.url, "null"));
                AppLogger.logErrorWithThrowable("CBCNA", errorText, exc);

                this.errorMessage = "Ошибка отправки";

                this.errorMessage += NClient.getStatusOrDefault(" - не удалось сделать запрос на сервер");
            }
            finally {
                if (conn != null){
                    conn.disconnect();
                }
                // Runs on every path, including the early returns, so the job started above is
                // always ended.
                JobWorker.endJob();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Nothing is touched if the activity has gone, since the button and toast need it.
            if (!isReady()){
                return;
            }

            // errors reported by the server are shown on the button, other errors as a toast
            if (serverError.length() > 0){
                this.activity.styleActionButton("#933E00", ChangeTalvovanCommunityNameActivity.getLocalizedError(serverError));

            }
            else if (errorMessage.length() > 0){
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();

            }
            else if (uniqueName.length() > 0){
                // Success restores the button's normal colour and text and records the name for
                // finishWithResult.
                activity.newName = uniqueName;
                activity.styleActionButton("#00B300", "Изменить уникальное имя");
                Toast.makeText(activity, "Имя сообщества успешно изменено!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Does nothing when buildChangeNameUrl has already shown a toast and returned null.
     */
    public void startNameChange(){
        String changeUrl = buildChangeNameUrl();
        if (changeUrl == null){
            return;
        }

        ChangeNameTask task = new ChangeNameTask(this, changeUrl, "Изменение имени сообщества", "community=" + String.valueOf(communityId));
        task.execute();
    }

    /**
     * Maps known English server errors to Russian messages using case-insensitive substring
     * checks. For example, "The unique name is TOO SHORT" lowercases to a match and returns the
     * too-short message. Null or empty input returns the generic unknown-error text without
     * logging; unmatched text returns it and is logged.
     */
    public static String getLocalizedError(String error){
        String normalized = "Неизвестная ошибка";
        if (error != null && error.length() != 0){
            String lowercase = error.toLowerCase();
            if (lowercase.contains("the unique name is too short")){
                normalized = "Уникальное имя слишком короткое";
            }
            else if(lowercase.contains("the unique name is too long")){
                normalized = "Уникальное имя слишком длинное";
            }
            else if(lowercase.contains("invalid unique name")){
                normalized = "Недопустимые символы в уникальном имени";
            }
            else if(lowercase.contains("the unique name is not available")){
                normalized = "Уникальное имя недоступно";
            }
            else if(lowercase.contains("the unique name is already in use")){
                normalized = "Уникальное имя уже занято";
            }
            else {
                String message = String.format("getErrorFromServerText > %s", lowercase);
                AppLogger.logError("CBCNA", message);
            }
        }
        return normalized;
    }

    /**
     * Restyles the change button with a colour and caption and returns early if the button or
     * either argument is null. The drawable is copied through its constant state and mutated, so
     * setColor changes only this button's background and not other users of the same resource. The
     * cast assumes the resource is a GradientDrawable.
     */
    public void styleActionButton(String color, String text){
        if (changeButton == null || color == null || text == null){
            return;
        }

        changeButton.setAllCaps(false);

        Drawable drawable = DrawableUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if (drawable != null){
            WebCompat.setBackgroundCompat(changeButton, drawable);
            Drawable background = changeButton.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) background).setColor(Color.parseColor(color));
            WebCompat.setBackgroundCompat(changeButton, background);
        }

        changeButton.setGravity(Gravity.CENTER);
        changeButton.setText(text);
        changeButton.setTextColor(Color.parseColor("#FFFFFF"));
        changeButton.setIncludeFontPadding(false);
    }

    /**
     * Applies the shared font size and then forces black text, overriding any colour
     * TextStyleUtils set.
     */
    public void applyTextStyle(TextView view){
        if (view == null){
            return;
        }
        TextStyleUtils.applyTextStyle(view, this, fontScale);
        view.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Always reports RESULT_OK. The new_community_name extra is added only when a successful
     * change produced a name different from the initial one, and it is added to the same Intent
     * object already passed to setResult.
     */
    public void finishWithResult(){
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        if (newName != null && !newName.equals(initialName)){
            BundleUtils.putString(intent, "new_community_name", newName);
        }
    }

    /**
     * Close and back both go through finishWithResult, so the caller gets a result either way.
     */
    @Override
    public void onCloseRequested() {
        finishWithResult();
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.talvovanChangeCommunityNameBtnChange) {
                startNameChange();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_talvovan_community_name);

        fontScale = FontSettingsController.getMessagesTextSize() * 1.0f;

        this.initialName = null;
        this.communityId = -1;
        this.newName = null;

        Intent intent = getIntent();
        if (intent != null){
            // A missing name defaults to "", so only a missing or negative id makes the check
            // below close the screen.
            communityId = BundleUtils.getInt(intent, "community_id", -1);
            initialName = BundleUtils.getString(intent, "community_initial_name", "");
        }

        // finish() does not end onCreate, so the view setup below still runs before the activity
        // closes.
        if (communityId < 0 || initialName == null){
            AppLogger.logError("CBCNA", "ChangeTalvovanCommunityNameActivity !!! no valid params on start - closing activity");
            finish();
        }

{
            TextView rulesTextview = (TextView) findViewById(R.id.talvovanChangeCommunityNameRulesText);
            applyTextStyle(rulesTextview);
            rulesTextview.setText("Вы можете выбрать уникальное имя для простого и запоминающегося доступа к вашей странице. Не менее 8 латинских букв, цифр и дефиса \"-\"");

            TextView editCaptionTextview = (TextView) findViewById(R.id.talvovanChangeCommunityNameEditCaptionText);
            applyTextStyle(editCaptionTextview);
            editCaptionTextview.setText("Адрес страницы:");

            TextView urlStartTextview = (TextView) findViewById(R.id.talvovanChangeCommunityNameUrlStartText);
            applyTextStyle(urlStartTextview);
            urlStartTextview.setTextColor(Color.parseColor("#9D9D9D"));
            urlStartTextview.setText("https://pages.example/");

            nameInput = (EditText) findViewById(R.id.talvovanChangeCommunityNameEditText);
            TextStyleUtils.applyTextStyle(nameInput, this, fontScale);
            WebCompat.setBackgroundCompat(nameInput, null);

            nameInput.setText(initialName);
            // Places the cursor after the prefilled name so typing appends to it.
            nameInput.setSelection(initialName.length());

            nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's Done key submits like the button; other actions are left to
                    // default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        startNameChange();
                        return true;
                    }
                    return false;
                }
            });
            nameInput.requestFocus();
            nameInput.setFocusable(true);
            nameInput.setClickable(true);
            nameInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showKeyboard(ChangeTalvovanCommunityNameActivity.this, nameInput);
                }
            });
            nameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Any edit resets the button to its normal colour and caption, clearing a
                    // server error shown on it.
                    styleActionButton("#00B300", "Изменить уникальное имя");
                }
            });

            changeButton = (Button) findViewById(R.id.talvovanChangeCommunityNameBtnChange);
            changeButton.setOnClickListener(this);
            TextStyleUtils.applyTextStyle(changeButton, this, fontScale);

            // Gives the button its normal look before any request has run.
            styleActionButton("#00B300", "Изменить уникальное имя");
        }
    }

    @Override
    public String getLogTag() {
        // Includes the community id and initial name, or "(null)", so log lines can be traced to
        // one screen.
        return String.format("ChangeTalvovanCommunityNameActivity>communityId=%d;initialCommunityName=%s", this.communityId, StringUtils.getOrDefault(this.initialName, "(null)"));
    }

    @Override
    public void setupActionBar() {
        super.setupActionBar();
        this.setActionBarTitle("Изменить уникальное имя");
        this.showBackButton();
    }
}
