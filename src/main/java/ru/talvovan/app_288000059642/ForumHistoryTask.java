/*
 * Background job that checks whether a forum's feed may be viewed and, if so, queues a request for
 * its history. run rejects group chats first, then sends a GET to the view-rights URL and lets
 * parseResponse turn a bad reply or a missing or false can_view into errorText. Only a null
 * errorText leads to RequestQueue.requestChannelHistory. The outcome is posted to the UI thread as
 * event 170 carrying the element and errorText, or, when the activity is gone, reported through
 * finishTask(170) on the owning fragment.
 */
package ru.talvovan.app_288000059642;

import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.RequestQueue;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;

class ForumHistoryTask implements Runnable {
    /**
     * Fragment whose activity receives the result; run copies it into forum when it starts.
     */
    final ForumFragment forumArg;
    final Element initialElement;
    ForumFragment forum;
    private Element element;
    /**
     * Null means the check passed. Any text set by run or parseResponse stops the history request
     * and travels to the UI together with the element.
     */
    private String errorText;
    /**
     * Owning fragment, told through finishTask when the result cannot be delivered.
     */
    final ForumFragment fragment;

    ForumHistoryTask(ForumFragment forumFragment, ForumFragment forumArg, Element element) {
        this.fragment = forumFragment;
        this.forumArg = forumArg;
        this.initialElement = element;
    }

    /**
     * Sets errorText when the body is not a JSON object or when can_view is absent or false. A
     * parsing exception is logged and treated the same way. Leaving errorText null means viewing
     * is allowed.
     */
    private void parseResponse(String response) {
        try {
            HashSet partners = new HashSet();
            JSONObject json = JsonUtils.parseJsonObject(response);
            if (json == null) {
                this.errorText = "Ошибка выполнения запроса";
                return;
            }
            if (!JsonUtils.optBoolean(json, "can_view", false)) {
                this.errorText = "Просмотр недоступен";
                AppLogger.logWarning("OFF", String.format("RequestForumHistoryAsyncTask parseResponse can_view=false %s", response));
            }
        } catch (Exception e) {
            AppLogger.logError("OFF", String.format("RequestForumHistoryAsyncTask parseResponse except %s > %s", response, e.getMessage()));
            this.errorText = "Ошибка выполнения запроса";
        }
    }

    @Override // java.lang.Runnable
    public void run() {
        HttpURLConnection urlCon = null;
        ForumFragment forumFragment = this.forumArg;
        this.forum = forumFragment;
        Element element = this.initialElement;
        this.element = element;
        this.errorText = null;
        // With no element there is nothing to check, so run ends here without posting a message or
        // calling finishTask.
        if (element == null) {
            return;
        }
        // Starts empty so the failure logs below have a value even when the exception comes before
        // the URL is built.
        String logUrl = "";
        this.errorText = null;
        try {
            // Group chats are rejected locally with their type and id in the message, and no
            // network request is made for them.
            if (ForumFragment.isGroupChat(element)) {
                this.errorText = String.format("Старые форумы не поддерживаются, %d:%d", Integer.valueOf(this.element.getType()), Integer.valueOf(this.element.getId()));
            } else {
                logUrl = TalvovanUrls.checkViewRightsForFeedUrl();
                // The channel placeholder is filled with the element's talvovan id before the session
                // tokens are substituted.
                logUrl = logUrl.replace("__CHANNEL_MINITEL__", this.element.getTalvovanId());
                logUrl = SessionManager.replaceTemplateTokens(logUrl);
                URL connection = new URL(logUrl);
                urlCon = (HttpURLConnection) connection.openConnection();
                UserAgentHelper.setUserAgent(urlCon);
                urlCon.setRequestMethod("GET");
                urlCon.setRequestProperty("charset", "utf-8");
                urlCon.setUseCaches(false);
                // Only status 200 with a non-empty body reaches parseResponse. Any other status,
                // or an empty body, is logged with the response headers and becomes a generic
                // error.
                int status = urlCon.getResponseCode();
                if (status != 200) {
                    AppLogger.logError("OFF", String.format("RequestForumHistoryAsyncTask>responseCode not ok=%d url=%s", Integer.valueOf(status), logUrl));
                    AppLogger.logResponseHeaders(urlCon);
                    this.errorText = "Ошибка выполнения запроса";
                } else {
                    String serverResponse = StringUtils.readStream(urlCon.getInputStream());
                    if (serverResponse == null || serverResponse.length() == 0) {
                        AppLogger.logError("OFF", String.format("RequestForumHistoryAsyncTask>no response, url=%s", logUrl));
                        AppLogger.logResponseHeaders(urlCon);
                        this.errorText = "Ошибка выполнения запроса";
                    } else {
                        parseResponse(serverResponse);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logError("OFF", String.format("RequestForumHistoryAsyncTask doInBg except %s > %s", logUrl, e.getMessage()));
            this.errorText = "Ошибка выполнения запроса";
        } finally {
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }
        // The rights request only decides whether to go on. The history itself is requested
        // through RequestQueue, starting from the last time ForumModule holds for this element.
        if (this.errorText == null) {
            RequestQueue.requestChannelHistory(this.element.getId(), this.element.getType(), ForumModule.getForumLastTime(this.element));
        } else {
            AppLogger.logWarning("OFF", String.format("RequestForumHistoryAsyncTask doInBg no request error=\"%s\" url=%s", this.errorText, logUrl));
        }
        ForumFragment forum2 = this.forum;
        // A missing fragment or a dead activity leaves no one to handle the message, so the owning
        // fragment is told that task 170 finished instead.
        if (forum2 == null || !BaseActivity.isActivityAlive(forum2.getMainActivity())) {
            this.fragment.finishTask(170);
            return;
        }
        Message msg = new Message();
        // The message's two integer arguments are 0 here; the element and errorText travel
        // together in a ChannelHolder.
        EventBus.fillMessage(msg, 170, 0, 0, new ForumFragment.ChannelHolder(this.element, this.errorText));
        BaseActivity.postToUi(this.forum.getMainActivity(), new ForumHistoryDispatchTask(this, msg));
    }

}
