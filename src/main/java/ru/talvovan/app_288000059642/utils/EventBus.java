/*
 * Process-wide static message bus. post first offers a message to SessionManager.handleEvent, then
 * to each registered Handler.Callback until one returns true, and finally sends a separate Message
 * to every registered Handler. Nothing is delivered until init has created the singleton. A list
 * of pending (what, Runnable) pairs guarded by lock lets code park work under a message code, and
 * clearRunnablesAndPost queues the matching runnables on WakeLockJobQueue and can post that code
 * as well. messageName, formatArg1 and formatArg2 turn codes into readable text for logs.
 */
package ru.talvovan.app_288000059642.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;

public class EventBus {
    /**
     * Serves as the initialized flag: while it is null, postInternal drops every message.
     */
    private static EventBus instance = null;
    /**
     * Bumped under the handlers monitor on every addHandler and removeHandler call.
     */
    private static int revision = 0;
    /**
     * Each Handler appears once, and re-adding it replaces its tag. postInternal reads only the
     * keys, and HashMap leaves their delivery order undefined.
     */
    private static HashMap<Handler, Object> handlers = new HashMap<>();
    /**
     * A HashSet ignores duplicates and has no fixed iteration order, so which callback sees a
     * message first is not fixed.
     */
    private static HashSet<Handler.Callback> callbacks = new HashSet<>();
    /**
     * Stays null until the first addPending. Both readers check for null.
     */
    private static ArrayList<Pair<Integer, Runnable>> pendingRunnables = null;
    /**
     * Guards only pendingRunnables. handlers and callbacks are synchronized on themselves.
     */
    private static Object lock = new Object();

    private EventBus() {
    }


    public static StringBuilder appendMessageInfo(StringBuilder r, int what, int arg1, int arg2, Object obj) {
        // For NET_STATUS the two status args are written as "arg2 -> arg1", for example
        // "NET_STATUS, <statusName(arg2)> -> <statusName(arg1)> ,obj". Other codes are written
        // comma-separated as name, arg1, arg2, obj.
        if (what == 44) {
            r.append(messageName(what));
            r.append(", ");
            r.append(formatArg2(what, arg2));
            r.append(" -> ");
            r.append(formatArg1(what, arg1));
            r.append(" ,");
        }
        else {
            r.append(messageName(what));
            r.append(',');
            r.append(formatArg1(what, arg1));
            r.append(',');
            r.append(formatArg2(what, arg2));
            r.append(',');
        }
        // A null obj is appended as the text "null".
        r.append(obj);
        return r;
    }

    public static void clearRunnables(int postWhat) {
        clearRunnablesAndPost(postWhat, false);
    }

    /**
     * Matches by Integer.equals on the boxed postWhat and skips null runnables. Each match is
     * queued on WakeLockJobQueue rather than run here. The optional post runs after the queuing,
     * still inside lock.
     */
    public static void clearRunnablesAndPost(int postWhat, boolean postToo) {
        synchronized (lock) {
            if (pendingRunnables != null) {
                for (Pair<Integer,Runnable> item : pendingRunnables) {
                    if (item.first.equals(postWhat)) {
                        if (item.second != null) {
                            WakeLockJobQueue.addJob(item.second);
                        }
                    }
                }
            }
            if (postToo) {
                post(postWhat);
            }
        }
    }

    /**
     * Reverse lookup of message codes for log text. Unlisted codes give "UNKNOWN <n>", for example
     * 7 gives "UNKNOWN 7".
     */
    public static String messageName(int what) {
        switch (what) {
            case 3: return "CATALOG_CHANGED";
            case 1: return "CATALOGS_LOADED";
            case 11: return "RM_USER_CHANGED";
            case 200: return "RM_USER";
            case 12: return "RM_USER_AUTHORIZED";
            case 10: return "RM_CURRENT_USER_ONLINE_STATUS_CHANGED";
            case 8: return "RM_CURRENT_USER_EXPECTED_STATUS_CHANGED";
            case 9: return "USER_STATUS_CHANGED";
            case 92: return "RM_ONE_SUBSCRIBER_NOW_ONLINE";
            case 93: return "RM_ALL_SUBSCRIBERS_NOW_ONLINE";
            case 164: return "RM_GEOLOCATION_ACQUIRED";
            case 151: return "RM_NEED_TO_RELOAD_ELEMENT_INFO";
            case 153: return "RM_USER_BLACKLIST_CHANGED";
            case 152: return "RM_USER_COMMUNICATION_STATUSES_UPDATE";
            case 15: return "NJOB_DONE";
            case 16: return "NJOB_BUFFER";
            case 50: return "RM_NET_IDLE";
            case 51: return "RM_CONNECTIVITY_CHANGED";
            case 18: return "RM_HARD_JOB_STATE";
            case 20: return "RM_HARD_FRAGMENT_MODAL_JOB_STATE";
            case 19: return "RM_HARD_MODAL_JOB_STATE";
            case 21: return "RM_HARD_ACTIVITY_INDICATOR_JOB_STATE";
            case 42: return "NET_ONLINE";
            case 46: return "NET_OFFLINE";
            case 44: return "NET_STATUS";
            case 56: return "RM_MESSAGES_CHANGED";
            case 60: return "RM_NOTIFICATIONS_CHANGED";

            case 165: return "RM_MSGSUBSCR_ONLINE";
            case 171: return "RM_CATALOG_SUBSCR_ONLINE";
            case 76: return "RM_FORUM_READ_INFO";
            case 78: return "RM_UCB_MSG_CHANGED";
            case 79: return "RM_UCB_ONE_MSG_STATUS_CHANGED";
            case 80: return "RM_UCB_NOTIFICATIONS_RELOADED";
            case 97: return "RM_FAVORITE_MESSAGES_IN_FORUM_CHANGED";
            case 98: return "RM_PINNED_MESSAGES_IN_FORUM_CHANGED";
            case 99: return "RM_FORUM_MESSAGES_CHANGED";
            case 114: return "RM_PINNED_MESSAGES_CHANGED";
            case 96: return "RM_PINNED_FORUMS_CHANGED";
            case 111: return "RM_ONLINE_TABLE_OBJECT_CHANGE";
            case 154: return "RM_FORUM_ENTITY_ENTRY_ACTUALIZED";
            case 155: return "RM_FORUM_ENTITY_ENTRY_ACTION_COMPLETED";
            case 156: return "RM_FORUM_MESSAGE_AVAILABLE_ACTIONS_COMPLETED";
            case 157: return "RM_WEBDAV_OPERATION_COMPLETED";
            case 158: return "RM_FOLDERS_FLAGS_CHANGED";
            case 159: return "RM_FOLDERS_REMINDERS_CHANGED";
            case 160: return "RM_FORUM_MESSAGE_POST_RESULT";
            case 161: return "RM_FORUM_MESSAGE_DELETE_RESULT";
            case 150: return "RM_NEED_TO_INVALIDATE_TOP_BOTTOM_UNREAD_COUNT";
            case 120: return "RM_TOKEN_AUTH_REGISTER_RESULT";
            case 94: return "RM_REGISTERED_OPTION_CHANGED";
            case 162: return "RM_MESSAGE_REPAINT";
            case 163: return "RM_FORUM_READING_SCHEME_CHANGED";
            case 95: return "RM_NOTES_RELOAD_COMPLETE";
            case 67: return "RM_FLAGS_CHANGED";
            case 63: return "RM_CONTACTLIST_CHANGED";
            case 65: return "RM_REMINDERS_CHANGED";
            case 70: return "RM_REMINDERS_RELOADED";
            case 66: return "RM_ONLINE_OBJECT_CHANGED";
            case 68: return "RM_NOTE_REMINDERS_CHANGED";
            case 179: return "RM_WEBDAV_LOADS_CHANGED";
            case 64: return "RM_MARKS_CHANGED";
            case 90: return "RM_APP_USER_CHANGED";
            case 187: return "RM_CATALOG_STRUCTURE_CHANGED";
            case 188: return "RM_CATALOG_INFOS_CHANGED";
            case 166: return "RM_PLAYMARKET_CHECK_COMPLETE";

            case 167: return "RM_EDIT_LINKS_GET_INFO_COMPLETE";

            case 101: return "RM_SENDING_MESSAGES_CHANGED";
            case 102: return "RM_NEED_TO_SCROLL_HISTORY";
            case 103: return "RM_UPDATE_ANIMATIONS";
            case 104: return "RM_NEED_TO_LAUNCH_FRAGMENT";
            case 105: return "RM_USER_MESSAGE_SEND_DONE";
            case 106: return "RM_FORUM_MESSAGE_SEND_MODIFY_DONE";

            case 130: return "RM_WEB_AJAX_START";
            case 131: return "RM_WEB_AJAX_COMPLETE";
            case 132: return "RM_WEB_OPEN_URL";
            case 133: return "RM_WEB_AJAX_RESPONSE";
            case 134: return "RM_BACK_BTN_AJAX_RESPONSE";

            case 140: return "RM_FIREBASE_CONFIG_FETCH_COMPLETE";
            case 141: return "RM_ACTUALIZED_PERMITTED_FORUMS";
            case 142: return "RM_NEED_TO_INVALIDATE_SCROLL";

            case 86:  return "RM_DOWNLOAD_COMPLETE";
            case 168: return "RM_FORUM_UPLOAD_TASK_COMPLETE";
            case 169: return "RM_USER_UPLOAD_TASK_COMPLETE";
            case 170: return "RM_REQUEST_FORUM_HISTORY_TASK_COMPLETE";
            case 172: return "RM_GET_ELEMENT_INFO_TASK_COMPLETED";
            case 173: return "RM_GLOBAL_SEARCH_TASK_COMPLETED";
            case 174: return "RM_LOAD_MSG_FOR_CHANNEL_TASK_COMPLETED";
            case 175: return "RM_RELOAD_NEW_MSG_FOR_CHANNEL_TASK_COMPLETED";
            case 176: return "RM_UPLOAD_MSG_FOR_CHANNEL_TASK_COMPLETED";
            case 177: return "RM_UPLOAD_MSG_TILL_TOP_FOR_CHANNEL_TASK_COMPLETED";
            case 178: return "RM_CREATE_MENU_IN_FORUM_TASK_COMPLETED";

            case 180: return "RM_WEB_GET_INFO_RESULT";
            case 181: return "RM_GET_CAN_ADD_GROUP_TO_MAIN_ELEMENT_RESULT";
            case 182: return "RM_SEND_MESSAGE_TO_USER_RESULT";
            case 183: return "RM_CHECK_OWN_FILE_URL_RESULT";

            case 184: return "RM_URL_POPUP_DISMISSED";

            case 185: return "RM_UNAUTH_RESULT_RECEIVED";
            case 186: return "RM_UNAUTH_GET_MESSAGE_TASK_COMPLETE";
            case 189: return "RM_VERSION_INFO_RESULT_RECEIVED";

            default: return String.format("UNKNOWN %s", what);
        }
    }

    /**
     * For NET_ONLINE, NET_STATUS and NET_OFFLINE (42, 44, 46) the argument is a status code,
     * rendered with NClient.statusName. Any other code prints the plain number.
     */
    public static String formatArg1(int what, int arg1) {
        String result = String.valueOf(arg1);
        switch (what) {
            case 42: case 44: case 46: {
                return NClient.statusName(arg1);
            }
        }
        return result;
    }

    public static String formatArg2(int what, int arg2) {
        String result = String.valueOf(arg2);
        switch (what) {
            case 42: case 44: case 46: {
                return NClient.statusName(arg2);
            }
        }
        return result;
    }

    /**
     * Repeated calls are harmless. It must run before the first post, or posts are dropped.
     */
    public static void init() {
        if (instance == null) {
            instance = new EventBus();
        }
    }

    public static void fillMessage(Message message, int toWhat, int arg1, int arg2, Object obj) {
        message.what = toWhat;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.arg2 = arg2;
        message.obj = obj;
    }

    /**
     * Posts with arg1 and arg2 set to 0 and a null obj. Both public post overloads append to the
     * back of each handler's queue.
     */
    public static void post(int toWhat) {
        postInternal(toWhat, 0, 0, null, false);
    }

    public static void post(int toWhat, int arg1, int arg2, Object obj) {
        postInternal(toWhat, arg1, arg2, obj, false);
    }

    public static void postInternal(int toWhat, int arg1, int arg2, Object obj, boolean atFront) {

        if (instance == null) {
            return;
        }
        if (toWhat == 9) {
            StringBuilder log = new StringBuilder();
            log.append("post(");
            appendMessageInfo(log, toWhat, arg1, arg2, obj);
            log.append(')');
        }

        // If SessionManager.handleEvent returns true, the event is consumed: no callback or
        // handler sees it.
        if (SessionManager.handleEvent(toWhat, arg1, arg2, obj)) {
            return;
        }

        // a callback that handles the message stops delivery to handlers
        synchronized (callbacks) {
            for (Handler.Callback h : callbacks) {
                // Each callback gets a fresh Message, so changes one callback makes do not reach
                // the next. Callbacks run synchronously on the posting thread while the callbacks
                // monitor is held.
                Message m = new Message();
                fillMessage(m, toWhat, arg1, arg2, obj);
                if (h.handleMessage(m)) {
                    return;
                }
            }
        }

        Message m;
        synchronized (handlers) {
            for (Map.Entry<Handler, Object> entry : handlers.entrySet()) {
                // A new Message per handler is needed because one Message instance can be queued
                // only once. Handlers then process it asynchronously on their own Looper threads.
                m = new Message();
                fillMessage(m, toWhat, arg1, arg2, obj);

                if (atFront) {
                    entry.getKey().sendMessageAtFrontOfQueue(m);
                } else {
                    entry.getKey().sendMessage(m);
                }
            }
        }
    }

    public static void addCallback(Handler.Callback h) {
        synchronized (callbacks) {
            callbacks.add(h);
        }
    }

    /**
     * Duplicates are kept: the same code and Runnable can be queued several times, and each copy
     * is queued again by clearRunnablesAndPost.
     */
    public static void addPending(int what, Runnable runnable) {
        synchronized (lock) {
            if (pendingRunnables == null) {
                pendingRunnables = new ArrayList<>();
            }
            pendingRunnables.add(new Pair<>(what, runnable));
        }
    }

    public static void addHandler(Handler h, Object tag) {
        synchronized (handlers) {
            handlers.put(h, tag);
            revision++;
        }
    }

    /**
     * Removing an unregistered handler changes nothing but still bumps revision.
     */
    public static void removeHandler(Handler h) {
        synchronized (handlers) {
            handlers.remove(h);
            ++revision;
        }
    }

    public static void removePending(int what, Runnable runnable) {


        synchronized (lock) {
            Iterator<Pair<Integer, Runnable>> iterator;
            if (pendingRunnables != null && (iterator = pendingRunnables.iterator()) != null) {
                while (iterator.hasNext()) {
                    final Pair<Integer, Runnable> next = iterator.next();
                    // Matches the code and the same Runnable instance (==), and removes only the
                    // first such pair. Any duplicates stay.
                    if (next.first.intValue() == what && next.second == runnable) {
                        iterator.remove();
                        break;
                    }
                }

            }
        }
    }

}
