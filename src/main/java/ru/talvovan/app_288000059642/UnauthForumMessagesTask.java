/*
 * Loads forum messages for a forum key over plain GET requests and hands the result to the forum
 * screen. run fills working fields from the constructor arguments and fetches the first page into
 * newerMessages. When secondPage is not negative, it fetches the second page into olderMessages.
 * parseMessages turns each JSON reply into ForumMsgItem objects and sets errorText on any bad
 * reply. Only an error-free run calls mergeMessages, which sorts both lists and splices them
 * around the messages passed in, and MessageHandlerRunnable then delivers the batch on the UI
 * thread.
 */
package ru.talvovan.app_288000059642;

import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.adapters.ForumMsgItem;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.ForumMessageHelper;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;

/**
 * Fetches up to two pages of forum messages without login, merges them into the messages already
 * shown and posts the batch to the fragment as event 186. On an error nothing is merged and the
 * batch carries the error text instead.
 */
class UnauthForumMessagesTask implements Runnable {
    /**
     * Constructor arguments are kept apart from the working fields below; run copies them over
     * when it starts.
     */
    final boolean largePageArg;
    final ArrayList initialMessages;
    final String forumKeyArg;
    final ForumFragment screenArg;
    final int firstPageArg;
    final int secondPageArg;
    final ForumFragment fragment;
    private String forumKey;
    private int firstPage;
    private int secondPage;
    /**
     * Items parsed from the first page; mergeMessages places those that pass its filter before the
     * first shown message.
     */
    private ArrayList<ForumMsgItem> newerMessages;
    /**
     * Items parsed from the second page; those that pass the filter are appended after the last
     * shown message.
     */
    private ArrayList<ForumMsgItem> olderMessages;
    /**
     * Starts as a copy of initialMessages and ends as the list sent in the batch, so a run with an
     * error still delivers the messages passed in, unchanged.
     */
    private ArrayList<ForumMsgItem> messages;
    /**
     * Taken from the first page's is_end flag only, and reset to false on an exception.
     */
    private boolean reachedEnd;
    private String errorText;
    private boolean largePageSize;
    ForumFragment screen;

    UnauthForumMessagesTask(ForumFragment forumFragment, String forumKeyArg, ForumFragment screenArg, ArrayList initialMessages, int firstPageArg, int secondPageArg, boolean largePageArg) {
        this.fragment = forumFragment;
        this.forumKeyArg = forumKeyArg;
        this.screenArg = screenArg;
        this.initialMessages = initialMessages;
        this.firstPageArg = firstPageArg;
        this.secondPageArg = secondPageArg;
        this.largePageArg = largePageArg;
        this.forumKey = null;
        this.firstPage = -1;
        this.secondPage = -1;
        this.newerMessages = new ArrayList<>();
        this.olderMessages = new ArrayList<>();
        this.messages = new ArrayList<>();
        this.reachedEnd = false;
        this.errorText = null;
        this.largePageSize = false;
    }

    /**
     * Sorts both fetched lists and joins them with messages. When messages is empty and one
     * fetched list is empty too, the lists are simply concatenated. Otherwise each item of
     * newerMessages goes to the front unless its postTime and id are both at or above the first
     * message's. Each item of olderMessages goes to the end unless both are at or below the last
     * message's.
     */
    private void mergeMessages() {
        // Orders by postTime ascending. Items with a negative postTime go after all others and are
        // ordered among themselves by id, and null items go last.
        Comparator<ForumMsgItem> comparator = new Comparator<ForumMsgItem>() {
            @Override // java.util.Comparator
            public int compare(ForumMsgItem forumMsgDto1, ForumMsgItem forumMsgDto2) {
                if (forumMsgDto1 == null && forumMsgDto2 == null) {
                    return 0;
                }
                if (forumMsgDto1 == null) {
                    return 1;
                }
                if (forumMsgDto2 == null) {
                    return -1;
                }
                if (forumMsgDto1.postTime < 0 && forumMsgDto2.postTime < 0) {
                    return forumMsgDto1.id - forumMsgDto2.id;
                }
                if (forumMsgDto1.postTime < 0) {
                    return 1;
                }
                if (forumMsgDto2.postTime < 0) {
                    return -1;
                }
                return forumMsgDto1.postTime - forumMsgDto2.postTime;
            }
        };
        Collections.sort(this.newerMessages, comparator);
        Collections.sort(this.olderMessages, comparator);
        // filled stays true while the splice below still has to run; canAppendNewer and
        // canAppendOlder turn off for a list already copied in whole.
        boolean filled = true;
        boolean canAppendNewer = true;
        boolean canAppendOlder = true;
        if (this.messages.size() == 0) {
            // The product is non-zero only when both lists have items. In that case the first page
            // seeds messages and the second page is filtered against its last item below.
            if (this.newerMessages.size() * this.olderMessages.size() != 0) {
                if (this.newerMessages.size() > 0) {
                    this.messages.addAll(this.newerMessages);
                    canAppendNewer = false;
                } else {
                    this.messages.addAll(this.olderMessages);
                    canAppendOlder = false;
                }
            } else {
                // With at most one non-empty list there is nothing to filter against, so both
                // lists are copied in order and the splice is skipped.
                this.messages.addAll(0, this.newerMessages);
                this.messages.addAll(this.olderMessages);
                filled = false;
            }
        }
        if (filled) {
            if (canAppendNewer) {
                ForumMsgItem firstOld = this.messages.get(0);
                // Walking from the end and inserting at index 0 keeps the ascending order.
                // Example: if the first shown message has postTime 100 and id 5, an item with
                // postTime 90 and id 3 is inserted, while one with postTime 150 and id 7 is
                // skipped.
                for (int i = this.newerMessages.size() - 1; i >= 0; i--) {
                    ForumMsgItem dto = this.newerMessages.get(i);
                    if (dto != null && !(dto.postTime >= firstOld.postTime && dto.id >= firstOld.id)) {
                        this.messages.add(0, dto);
                    }
                }
            }
            if (canAppendOlder) {
                ArrayList<ForumMsgItem> arrayList = this.messages;
                ForumMsgItem lastOld = arrayList.get(arrayList.size() - 1);
                for (int i = 0; i < this.olderMessages.size(); i++) {
                    ForumMsgItem dto = this.olderMessages.get(i);
                    // Example: if the last shown message has postTime 200 and id 9, an item with
                    // postTime 250 and id 12 is appended, while one with postTime 180 and id 8 is
                    // skipped.
                    if (dto != null && !(dto.postTime <= lastOld.postTime && dto.id <= lastOld.id)) {
                        this.messages.add(dto);
                    }
                }
            }
        }
    }

    /**
     * Parses one reply into messagesFromServer. A false status, a missing items object, or any
     * item that is not an object ForumMessageHelper can parse sets errorText and stops parsing.
     * Items added before that stay in the list but are never merged, because run skips
     * mergeMessages when errorText is set. readEnd is true only for the first page.
     */
    private void parseMessages(String jsonStr, ArrayList<ForumMsgItem> messagesFromServer, boolean readEnd) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            boolean ok = JsonUtils.optBoolean(json, "status", false);
            if (!ok) {
                this.errorText = "Ошибка запроса на сервер";
                AppLogger.logWarning("OFF", "GetUnauthForumMessagesAsyncTask error parsing json > " + JsonUtils.optString(json, "error_text", "(empty_value)"));
                return;
            }
            if (readEnd) {
                this.reachedEnd = JsonUtils.optBoolean(json, "is_end", false);
            }
            JSONObject items = JsonUtils.optJsonObject(json, "items", null);
            if (items == null) {
                this.errorText = "Сервер не вернул ни одного сообщения";
                return;
            }
            // Items are taken in key iteration order, and mergeMessages sorts them afterwards, so
            // that order does not matter.
            Iterator<String> keys = items.keys();
            if (keys != null) {
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key != null) {
                        Object val = items.get(key);
                        if (val != null) {
                            if (val instanceof JSONObject) {
                                JSONObject jsonVal = (JSONObject) val;
                                ForumMsgItem messageDto = ForumMessageHelper.parseMessage(jsonVal, this.forumKeyArg);
                                if (messageDto != null) {
                                    messagesFromServer.add(messageDto);
                                    continue;
                                }
                            }
                            this.errorText = "Неправильный формат данных";
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logWarning("OFF", "GetUnauthForumMessagesAsyncTask exception parsing json > " + StringUtils.valueOrDefault(jsonStr, "(empty)"));
            this.errorText = "Неправильный формат данных";
        }
    }

    @Override // java.lang.Runnable
    public void run() {
        HttpURLConnection urlCon = null;
        ForumFragment forumFragment = this.screenArg;
        this.screen = forumFragment;
        this.forumKey = this.forumKeyArg;
        ArrayList arrayList = this.initialMessages;
        // A null initialMessages leaves messages empty, so mergeMessages takes one of its
        // empty-list paths.
        if (arrayList != null) {
            this.messages.addAll(arrayList);
        }
        this.firstPage = this.firstPageArg;
        this.secondPage = this.secondPageArg;
        this.largePageSize = this.largePageArg;
        this.newerMessages.clear();
        this.olderMessages.clear();
        this.reachedEnd = false;
        this.errorText = null;
        try {
            // The first page requests 20 items when largePageSize is set, otherwise 10, and passes
            // true as the third argument. The second page below always uses 10 and false.
            String url = ForumMessageHelper.buildMessagesUrl(this.forumKey, this.firstPage, true, this.largePageSize ? 20 : 10);
            URL requestUrl = new URL(url);
            urlCon = (HttpURLConnection) requestUrl.openConnection();
            UserAgentHelper.setUserAgent(urlCon);
            urlCon.setRequestMethod("GET");
            urlCon.setRequestProperty("charset", "utf-8");
            urlCon.setUseCaches(false);
            int status = urlCon.getResponseCode();
            if (status != 200) {
                AppLogger.logError("OFF", String.format("GetUnauthForumMessagesTaskResult>responseCode not ok=%d url=%s", Integer.valueOf(status), url));
                this.errorText = "Ошибка выполнения запроса на сервер";
                AppLogger.logResponseHeaders(urlCon);
            } else {
                String firstResponse = StringUtils.readStream(urlCon.getInputStream());
                if (firstResponse == null || firstResponse.length() == 0) {
                    AppLogger.logError("OFF", String.format("GetUnauthForumMessagesTaskResult>no response, url=%s", url));
                    this.errorText = "Ошибка выполнения запроса на сервер";
                    AppLogger.logResponseHeaders(urlCon);
                } else {
                    parseMessages(firstResponse, this.newerMessages, true);
                }
            }
            // The second page is fetched only when the first one succeeded and secondPage is not
            // negative, so a negative secondPageArg skips it.
            if (this.errorText == null && this.secondPage >= 0) {
                String secondUrl = ForumMessageHelper.buildMessagesUrl(this.forumKey, this.secondPage, false, 10);
                URL secondRequestUrl = new URL(secondUrl);
                // The first connection is closed before its variable is reused, because finally
                // only disconnects the connection held last.
                urlCon.disconnect();
                urlCon = (HttpURLConnection) secondRequestUrl.openConnection();
                UserAgentHelper.setUserAgent(urlCon);
                urlCon.setRequestMethod("GET");
                urlCon.setRequestProperty("charset", "utf-8");
                urlCon.setUseCaches(false);
                int responseCode = urlCon.getResponseCode();
                if (responseCode != 200) {
                    AppLogger.logError("OFF", String.format("GetUnauthForumMessagesTaskResult>responseCode not ok=%d url=%s", Integer.valueOf(responseCode), secondUrl));
                    this.errorText = "Ошибка выполнения запроса на сервер";
                    AppLogger.logResponseHeaders(urlCon);
                } else {
                    String secondResponse = StringUtils.readStream(urlCon.getInputStream());
                    if (secondResponse == null || secondResponse.length() == 0) {
                        AppLogger.logError("OFF", String.format("GetUnauthForumMessagesTaskResult>no response, url=%s", secondUrl));
                        this.errorText = "Ошибка выполнения запроса на сервер";
                        AppLogger.logResponseHeaders(urlCon);
                    } else {
                        parseMessages(secondResponse, this.olderMessages, false);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception drops both fetched lists and the end flag, so the batch carries only
            // the messages passed in and the error.
            this.newerMessages.clear();
            this.olderMessages.clear();
            this.reachedEnd = false;
            AppLogger.logError("OFF", String.format("GetUnauthForumMessagesAsyncTask except %s > %s", StringUtils.valueOrDefault(this.forumKey, "(empty)"), e.getMessage()));
            this.errorText = "Ошибка выполнения запроса на сервер";
        } finally {
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }
        // A failed fetch merges nothing; its batch carries the error text for the fragment to show.
        if (this.errorText == null) {
            mergeMessages();
        }
        ForumFragment.MessageBatch msg = new ForumFragment.MessageBatch(this.forumKey, this.messages, this.reachedEnd, this.errorText);
        // The forum key is split into two ints, which become the message's integer arguments
        // alongside the batch object.
        SessionManager.IntPair elementId = Element.parseTalvovanId(this.forumKey);
        // When the screen or its activity is gone, the owning fragment is told that task 186
        // finished and nothing is posted.
        if (this.screen == null || !BaseActivity.isActivityAlive(this.screen.getMainActivity())) {
            this.fragment.finishTask(186);
            return;
        }
        Message message = new Message();
        EventBus.fillMessage(message, 186, elementId.x, elementId.y, msg);
        BaseActivity.postToUi(this.screen.getMainActivity(), new MessageHandlerRunnable(this, message));
    }

}
