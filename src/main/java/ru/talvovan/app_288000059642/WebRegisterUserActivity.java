/*
 * Runs the registration flow in the shared web view activity and reads the outcome from a string
 * it intercepts. The interceptor parses that string as a JSON object and needs a non-negative
 * error_code, an empty error_text, a data object and a non-empty email. When all four hold, it
 * stores the email, and the password when there is one, as credentials and finishes with
 * RESULT_OK. Any other input is logged and reported as unhandled.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.WebViewController;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.JsonUtils;

public class WebRegisterUserActivity extends WebAppUrlActivity {

    /**
     * Returning true means the string was consumed and the activity is finishing; false leaves it
     * to the caller.
     */
    @Override
    public WebViewController.UrlInterceptor createTitleProvider() {
        return new WebViewController.UrlInterceptor() {
            @Override
            public boolean handleUrl(String url) {
                try {
                    // A string that is not a JSON object throws here; the catch below logs it and
                    // returns false.
                    JSONObject webRegObj = new JSONObject(url);
                    // A missing error_code reads as -1, so only responses that carry a value of 0
                    // or more go on.
                    int errorCode = JsonUtils.optInt(webRegObj, "error_code", -1);
                    if (errorCode < 0) {
                        AppLogger.logError("WRUA", String.format("no error_code webReg.response = \"%s\"", StringUtils.defaultIfNull(url, "(null)")));
                        return false;
                    }
                    String errorMessage = JsonUtils.optString(webRegObj, "error_text", "");
                    if (errorMessage.length() > 0) {
                        AppLogger.logError("WRUA", String.format("no error_text webReg.response = \"%s\"", StringUtils.defaultIfNull(url, "(null)")));
                        return false;
                    }
                    // Example: {"error_code":0,"error_text":"","data":{"email":"e"}} passes every
                    // check before the email check and takes the email-only branch below.
                    JSONObject webRegDataObj = JsonUtils.optJsonObject(webRegObj, "data", null);
                    if (webRegDataObj == null) {
                        AppLogger.logError("WRUA", String.format("no data webReg.response = \"%s\"", StringUtils.defaultIfNull(url, "(null)")));
                        return false;
                    }
                    String userEmail = JsonUtils.optString(webRegDataObj, "email", "");
                    String userPwd = JsonUtils.optString(webRegDataObj, "pwd", "");
                    if (userEmail.length() == 0) {
                        AppLogger.logError("WRUA", String.format("no email webReg.response = \"%s\"", StringUtils.defaultIfNull(url, "(null)")));
                        return false;
                    } else {
                        // With an empty pwd, only the email is stored, with an empty password;
                        // either branch sets RESULT_OK and finishes.
                        if (userPwd.length() == 0) {
                            BaseActivity.logAction("webReg.storeEmailAndExit");
                            String outputEmail = StringUtils.prepareValue(userEmail);
                            BaseActivity.storeCredentials(true, outputEmail, "", 0, "", "");
                            AppLogger.logWarning("WRUA", String.format("webReg.email_store registration completed! email=%s pwd_length=0", outputEmail));
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                            return true;
                        } else {
                            BaseActivity.logAction("webReg.storeLoginPasswordAndExit");
                            String outputEmail = StringUtils.prepareValue(userEmail);
                            String pwdBase64 = StringUtils.prepareValue(userPwd);
                            BaseActivity.storeCredentials(true, outputEmail, pwdBase64, 0, "", "");
                            // The log records only the password's length, never its value.
                            AppLogger.logWarning("WRUA", String.format("webReg.login/pwd_store registration completed! email=%s pwd_length=%d", outputEmail, pwdBase64.length()));
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                            return true;
                        }
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                    AppLogger.logErrorWithThrowable("WRUA", String.format("!!! except webReg.register_user = \"%s\"", StringUtils.defaultIfNull(url, "(null)")), e);
                    return false;
                }
            }
        };
    }

    @Override
    public boolean isRegisterMode() {
        return true;
    }

    @Override
    public String describe() {
        // The parent's description is added after this class's name.
        return String.format("WebRegisterUserActivity>%s", super.describe());
    }
}
