/*
 * Keeps the user's contact list as one text in the local database and rewrites it on request. The
 * list is a run of group headers such as "[ID=7;]Friends", each followed by rows such as "42=Shown
 * name". Each editing method reads the stored text with loadContactsData, rebuilds it item by item
 * in a StringBuilder, and sends the whole rewritten list through sendContactsRequest; none of them
 * writes to the database itself. Incoming lists go through handleContactsResult, which stores the
 * text and schedules parseContactsTask; that task calls parseContacts to write group elements and
 * contact rows, then increments syncCounter and schedules MainSubscr.
 */
package ru.talvovan.app_288000059642.catalog;

import android.database.Cursor;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collection;

import ru.talvovan.app_288000059642.appinfo.BufferReceiver;
import ru.talvovan.app_288000059642.appinfo.CatalogStore;
import ru.talvovan.app_288000059642.appinfo.MainSubscr;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.bbcode.StringUtils.Tokenizer;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.UserCatalogUtils;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

public class ContactsEditor {
    /**
     * Volatile because parseContacts increments it on the worker thread that runs
     * parseContactsTask, while other threads may read it at any time.
     */
    public static volatile int syncCounter = 0;

    /**
     * Reads the SO_SERCNT column of the stored-object row keyed by the contacts category and the
     * current resender id; DbHelper.getOneString returns "" when there is no row, and the
     * tokenizers in the editors then see an empty list.
     */
    public static String loadContactsData() {
        int category = getContactsCategory();
        int resenderId = NClient.getRvsId();
        String sql = SqlQueries.SerObj.buildSelectByType("SO_SERCNT", category, resenderId);
        return DbHelper.getOneString(sql, "");
    }

    /**
     * parseContactsTask and handleContactsResult compute the same encode(3, codeBase) value
     * inline, so all three must stay in step or stored and loaded lists end up under different
     * keys.
     */
    public static int getContactsCategory() {
        return NetworkCodes.encode(3, NetworkCodes.codeBase);
    }

    /**
     * Derives a new group id from the current time in seconds, shifted down by a fixed offset once
     * the clock is past it, then steps upward until catalog -1 has no element with that id. The
     * loop is what keeps two groups created within the same second from sharing an id.
     */
    private static int nextGroupId() {
        long now = SessionManager.currentTimeSeconds();
        if (now > 1257022800) {
            now -= 1257022800;
        }

        // The narrowing cast is taken after the subtraction, so the value normally fits in an int.
        int result = (int) now;
        ElementRegistry cat = Catalog.getCatalog(-1);
        while (cat.get(result) != null) {
            ++result;
        }
        return result;
    }

    /**
     * Accumulates one parsed group: its header fields, its member ids and its priority. saveGroup
     * turns these into a single element row under parent -1.
     */
    static private class ContactGroup {
        /**
         * 2 is the id used when the header has no ID field, and parseGroupData falls back to it
         * when the ID value cannot be parsed.
         */
        int id = 2;
        String name;
        StringBuilder childIds = new StringBuilder();
        int priority;
        StringBuilder attributes = new StringBuilder();

        /**
         * Builds a comma-separated id list, for example 5, 9, 12 gives "5,9,12"; no comma comes
         * before the first id.
         */
        public void appendChildId(int id) {
            if (childIds.length() > 0) {
                childIds.append(',');
            }
            childIds.append(id);
        }

        /**
         * Appends priority and childs to attributes on every call, so call it once, after all
         * children have been added. The element row is upserted with parent -1, using the time
         * passed in and the CatalogStore sequence.
         */
        public void saveGroup(int time) {
            TagParser.appendInt(attributes, "priority", priority);
            TagParser.appendString(attributes, "childs", childIds.toString());
            final String sql = SqlQueries.Elements.buildUpsert(id, -1, name,
                attributes.toString(), time, 0, BufferReceiver.sequenceOf(CatalogStore.instance));
            DbHelper.execSql(sql);
        }

        /**
         * Splits "key=value;" pairs. For example "ID=12;BINDELEM=3:40;" sets id to 12 and stores
         * BINDELEM=3:40 as an attribute, so binding information travels with the saved element.
         */
        public void parseGroupData(String fields) {
            Tokenizer tk = new Tokenizer(fields);
            while (!tk.isEnd()) {
                String f = tk.nextToken('=');
                String v = tk.nextToken(';');
                if ("ID".equals(f)) {
                    id = StringUtils.parseIntOr(v, 2);
                } else {
                    TagParser.appendString(attributes, f, v);
                }
            }
        }

        /**
         * Debug text only: id, name, the child list and Object's default identity string.
         */
        @Override
        public String toString() {
            final String s = String.format("id=%d,n=%s,ch=%s|%s",
                id, name, childIds.toString(), super.toString());
            return s;
        }
    }

    /**
     * Loads the stored contacts row and parses it. It is queued by handleContactsResult through
     * WakeLockJobQueue, so it runs off the caller's thread.
     */
    public static Runnable parseContactsTask = new Runnable() {
        // Sequence of the last list parsed by this task instance. A smaller stored value is
        // treated as an older list and ignored. An equal value is parsed again.
        int lastSequence = 0;

        @Override
        public void run() {
            final int category = NetworkCodes.encode(3, NetworkCodes.codeBase);
            final int resenderId = NClient.getRvsId();
            final String sql = SqlQueries.SerObj.buildSelectByType("*", category, resenderId);
            Cursor crs = null;
            try {
                crs = DbHelper.queryRaw(sql);
                // A missing or empty cursor is only logged; nothing is parsed and syncCounter
                // stays unchanged.
                if (crs != null && crs.getCount() > 0 && crs.moveToFirst()) {
                    // Column 3 is read as the sequence and column 5 as the list text, so these
                    // offsets depend on the column order of the stored-object table selected with
                    // "*".
                    int ofsTime = 3;
                    int ofsData = 5;
                    int flags = crs.getInt(ofsTime);
                    if (flags < lastSequence) {
                        AppLogger.logWarning("CONTACTS",
                            String.format("parseContectsRunnable error (%d<%d) ", flags, lastSequence));
                        return;
                    }
                    lastSequence = flags;
                    String data = crs.getString(ofsData);
                    AppLogger.logInfo("CONTACTS", "parseContectsRunnable before parse2");
                    parseContacts(flags, data);
                } else {
                    AppLogger.logError("CONTACTS", "!!! parseContectsRunnable no content for " + sql);
                }
            }
            finally {
                // Closed in finally so the early return for a stale sequence also releases the
                // cursor.
                if (crs != null) {
                    crs.close();
                }
            }
        }
    };

    /**
     * Writes the parsed list to the database. It takes a fresh CatalogStore sequence (1 when there
     * is no store), marks the catalog -1 elements and the contacts with the list's sequence, then
     * walks each group header. Every row in a group updates its contact, and the group itself is
     * upserted as an element.
     */
    public static void parseContacts(int sequence, String data)
    {
        int newSequence = 1;
        BufferReceiver br = CatalogStore.instance;
        if (br != null) {
            newSequence = br.nextSequence();
        }
        int groupCount = 0;
        int childCount = 0;
        DbHelper.execSql(SqlQueries.Contacts.selectByFlag(1));

        // Both catalog -1 elements and contact rows are stamped with this sequence before parsing,
        // and each group and contact written below carries it again. Rows from this list can
        // therefore be told apart from older ones.
        String sql = SqlQueries.Elements.updateState(-1, sequence, newSequence);
        DbHelper.execSql(sql);
        DbHelper.execSql(SqlQueries.Contacts.buildUpdateFlagDate(1, sequence));
        Tokenizer tkc = new Tokenizer(data);
        // Skip everything before the first group
        tkc.nextToken('[');
        // The first group gets 99, the next 98, and so on, so list order becomes a descending
        // priority.
        int priority = 100;
        while (tkc.pos >= 0) {
            final String info = tkc.nextToken(']');
            // Bracketed text without "ID=" is not treated as a group; its rows are not read here,
            // and the next nextToken(']') call moves on past them.
            if (info != null && info.length() > 0 && info.contains("ID=")) {
                // parse to the next '['
                ContactGroup grp = new ContactGroup();
                --priority;
                grp.parseGroupData(info);
                // The group with id 1 always gets priority -1, whatever its position, while the
                // running counter still drops for it.
                if (grp.id == 1) {
                    grp.priority = -1;
                } else {
                    grp.priority = priority;
                }
                ++groupCount;
                // The text right after ']' is the group's shown name.
                grp.name = tkc.readValue();
                while (!tkc.isEnd()) {
                    // A '[' starts the next group header. It is consumed here because the outer
                    // loop's nextToken(']') expects to be just inside the bracket.
                    if (tkc.peek() == '[') {
                        tkc.skip(1);
                        break;
                    }
                    // Reads the number before '=' as the user id; only a non-negative id is
                    // recorded as a child and written as a contact row.
                    int userId = tkc.indexOfChar('=', -1);
                    if (userId >= 0) {
                        grp.appendChildId(userId);
                        ++childCount;
                        String shownName = tkc.readValue();
                        sql = SqlQueries.Contacts.buildUpdate(userId, grp.id, 0,
                                shownName, sequence);
                        DbHelper.execSql(sql);
                    }
                }
                // Saved only after its rows have been read, so the childs attribute lists all of
                // them.
                grp.saveGroup(sequence);
            }
        }
        AppLogger.logWarning("CONTACTS",
            String.format("parseContacts2 groups=%d usersTotal=%d time=%d", groupCount, childCount, sequence));
        // counted once the rows are written: a dispatch running meanwhile on another thread would take it and reload too early
        ++syncCounter;
        MainSubscr.getInstance().schedule(50);
    }

    /**
     * Returns null when offline, or when the client refuses the job; otherwise it returns the
     * queued job. The whole rewritten list is sent as one string packet, not a change set.
     */
    private static RequestJob sendContactsRequest(StringBuilder sb, Handler h, Runnable onCloseListener) {
        RequestJob rj = null;
        if (NClient.isOnline()) {
            rj = new RequestJob();
            rj.writeStringPacketSafe(NClient.getRvsId(), getContactsCategory(), sb.toString());
            rj.wlrEnabled = false;
            rj.description = "sendinngContactList";
            rj.setHandler(h);
            rj.setCloseListener(onCloseListener);
            // Online state is checked again just before queuing, because it may have changed while
            // the job was being built.
            if (!NClient.isOnline() || !NClient.getInstance().addJob(rj)) {
                rj = null;
            }
        }
        return rj;
    }

    /**
     * A non-zero si.extra leaves the stored list unchanged. Otherwise the text is upserted with
     * si.flags as its sequence, and parsing is deferred by 100 ms through the job queue.
     */
    public static void handleContactsResult(SessionManager.StatusInfo si, String data) {
        if (si.extra == 0) {
            final int category = NetworkCodes.encode(3, NetworkCodes.codeBase);
            final int resenderId = NClient.getRvsId();
            final String sqlUpsert = SqlQueries.SerObj.buildUpsert(resenderId, category,
                0, si.flags, 0, data, "");
            DbHelper.execSql(sqlUpsert);
            WakeLockJobQueue.addDelayedJob(parseContactsTask, 100);
        } else {
            AppLogger.logWarning("CONTACTS", "!!! ttlOrStatus<>0");
        }
    }

    /**
     * Adds a set of users to one group, which is found by its binding when bindElem.x is not -1
     * and by its name otherwise. If no such group exists, it creates one with a fresh id and any
     * binding in the header. Nothing is sent when every user was already in the group.
     */
    public static RequestJob addGroupOfUsersToContacts(final String groupName, final SessionManager.IntPair bindElem,
                                                       Collection<Integer> users, Handler h, Runnable onCloseListener) {
        RequestJob rj = null;
        if (groupName == null || bindElem == null || users == null || users.size() == 0) {
            AppLogger.logWarning("CONTACTS", "uiAddGroupOfUsersToContacts wrong params");
            return rj;
        }
        // Duplicate and null ids are dropped, and each id becomes a prefix such as "42=". The '='
        // keeps 4 from matching a row for 45.
        ArrayList<String> contactsToAdd = new ArrayList<String>();
        for (Integer n : users) {
            if (n != null) {
                String s = n.intValue() + "=";
                if (contactsToAdd.indexOf(s) < 0) {
                    contactsToAdd.add(s);
                }
            }
        }
        if (contactsToAdd.size() == 0) {
            AppLogger.logWarning("CONTACTS", "uiAddGroupOfUsersToContacts no users");
            return rj;
        }
        String contactsData = loadContactsData();
        Tokenizer tk = new Tokenizer(contactsData);
        StringBuilder sbCleared = new StringBuilder();
        String bindElemString = null;
        // The binding is searched as ";BINDELEM=x:y;" inside headers. The surrounding semicolons
        // stop 3:4 from matching 3:40.
        if (bindElem != null && bindElem.x != -1) {
            bindElemString = String.format(";%s=%d:%d;", "BINDELEM", bindElem.x, bindElem.y);
        }

        boolean grpCurrent = false;
        boolean grpExists = false;
        boolean skip = false;
        int addedUsers = 0;
        while (!tk.isEnd()) {
            String s = tk.readValue();
            // Rows before the first header keep grpCurrent false and are copied unchanged.
            if (StringUtils.firstChar(s) == '[') {
                StringUtils.appendItem(sbCleared, s);
                if (bindElemString != null) {
                    grpCurrent = s.contains(bindElemString);
                } else {
                    grpCurrent = s.endsWith("]" + groupName);
                }
                if (grpCurrent) {
                    grpExists = true;
                    // The users are written as bare rows straight after each matching header. Any
                    // older rows for them in that group are dropped below, so their shown names
                    // are not kept.
                    for (int i = 0; i < contactsToAdd.size(); ++i) {
                        StringUtils.appendItem(sbCleared, contactsToAdd.get(i));
                        ++addedUsers;
                    }
                }
                continue;
            } else {
                skip = false;
                // addedUsers nets out users already present. Adding 4 and 5 to a group that holds
                // 4 gives +2 -1 = 1, so the list is sent; if both were present the total is 0 and
                // only a warning is logged.
                if (grpCurrent) {
                    for (int i = 0; i < contactsToAdd.size(); ++i) {
                        if (s.startsWith(contactsToAdd.get(i))) {
                            skip = true;
                            --addedUsers;
                            break;
                        }
                    }
                }
            }
            if (!skip) {
                StringUtils.appendItem(sbCleared, s);
            }
        }

        // When no header matched, the new group goes at the end of the list. Its header carries
        // the binding string right after the id, as in "[ID=n;BINDELEM=x:y;]name".
        if (!grpExists) {
            final int sn = nextGroupId();
            StringUtils.appendItem(sbCleared, String.format("[ID=%d%s]%s",
                    sn, StringUtils.orDefault(bindElemString, ""), groupName));
            for (int i = 0; i < contactsToAdd.size(); ++i) {
                StringUtils.appendItem(sbCleared, contactsToAdd.get(i));
                ++addedUsers;
            }
        }
        if (addedUsers > 0) {
            // Отсылка контактов на сервер
            rj = sendContactsRequest(sbCleared, h, onCloseListener);
        } else {
            AppLogger.logWarning("CONTACTS", String.format(
                "!!! uiAddGroupOfUsersToContacts group=%d:%d no changes",
                bindElem.x, bindElem.y));
        }

        return rj;
    }

    /**
     * Same rewrite as addGroupOfUsersToContacts, but it takes the binding from the group's type
     * and id and the name from its title; users come as elements and are identified by getId.
     */
    public static RequestJob addGroupOfUsersToContactsByGroup(Element group, Collection<Element> users,
                                                              Handler h, Runnable onCloseListener) {
        RequestJob rj = null;
        if (group == null || users == null || users.size() == 0) {
            AppLogger.logWarning("CONTACTS", "uiAddGroupOfUsersToContacts wrong params");
            return rj;
        }
        ArrayList<String> contactsToAdd = new ArrayList<String>();
        for (Element user : users) {
            if (user != null) {
                String s = user.getId() + "=";
                if (contactsToAdd.indexOf(s) < 0) {
                    contactsToAdd.add(s);
                }
            }
        }
        if (contactsToAdd.size() == 0) {
            AppLogger.logWarning("CONTACTS", "uiAddGroupOfUsersToContacts no users");
            return rj;
        }
        String contactsData = loadContactsData();
        Tokenizer tk = new Tokenizer(contactsData);
        StringBuilder sbCleared = new StringBuilder();
        String bindElemString = null;
        // A group of type -1 has no binding, so it is matched by the end of its header text, "]"
        // plus its title.
        if (group != null && group.getType() != -1) {
            bindElemString = String.format(";%s=%d:%d;", "BINDELEM", group.getType(), group.getId());
        }

        boolean grpCurrent = false;
        boolean grpExists = false;
        boolean skip = false;
        int addedUsers = 0;
        while (!tk.isEnd()) {
            String s = tk.readValue();
            if (StringUtils.firstChar(s) == '[') {
                StringUtils.appendItem(sbCleared, s);
                if (bindElemString != null) {
                    grpCurrent = s.contains(bindElemString);
                } else {
                    grpCurrent = s.endsWith("]" + group.getTitle());
                }
                if (grpCurrent) {
                    grpExists = true;
                    for (int i = 0; i < contactsToAdd.size(); ++i) {
                        StringUtils.appendItem(sbCleared, contactsToAdd.get(i));
                        ++addedUsers;
                    }
                }
                continue;
            } else {
                skip = false;
                if (grpCurrent) {
                    for (int i = 0; i < contactsToAdd.size(); ++i) {
                        if (s.startsWith(contactsToAdd.get(i))) {
                            skip = true;
                            --addedUsers;
                            break;
                        }
                    }
                }
            }
            if (!skip) {
                StringUtils.appendItem(sbCleared, s);
            }
        }

        if (!grpExists) {
            final int sn = nextGroupId();
            StringUtils.appendItem(sbCleared, String.format("[ID=%d%s]%s",
                sn, StringUtils.orDefault(bindElemString, ""), group.getTitle()));
            for (int i = 0; i < contactsToAdd.size(); ++i) {
                StringUtils.appendItem(sbCleared, contactsToAdd.get(i));
                ++addedUsers;
            }
        }
        if (addedUsers > 0) {
            // Отсылка контактов на сервер
            rj = sendContactsRequest(sbCleared, h, onCloseListener);
        } else {
            AppLogger.logWarning("CONTACTS", String.format(
                "!!! uiAddGroupOfUsersToContacts group=%d:%d no changes",
                group.getType(), group.getId()));
        }

        return rj;
    }

    /**
     * Puts one user into an existing group identified by its id. The user is rejected if the group
     * already reports that child. The list is sent even when the header is not in the stored text;
     * in that case a header with the group's id and title is appended.
     */
    public static RequestJob addUserToGroup(int userId, final Element.ContainerElement group,
                                            Handler h, Runnable onCloseListener) {
        RequestJob rj = null;
        if (userId <= 0 || group == null || group.hasChildOfId(userId)) {
            AppLogger.logWarning("CONTACTS", "uiAddUser wrong params");
            return rj;
        }

        // The trailing ';' keeps group 1 from matching a header that starts "[ID=12;".
        String grpId = String.format("ID=%d;", group.getId());
        String contact = String.valueOf(userId) + "=";
        String contactsData = loadContactsData();
        Tokenizer tk = new Tokenizer(contactsData);
        StringBuilder sbCleared = new StringBuilder();
        boolean grpCurrent = false;
        int addedUsers = 0;
        while (!tk.isEnd()) {
            String s = tk.readValue();
            if (StringUtils.firstChar(s) == '[') {
                StringUtils.appendItem(sbCleared, s);
                // Only a header that starts with this group's id counts; the user is written as a
                // bare row right after it.
                grpCurrent = s.startsWith("[" + grpId);
                if (grpCurrent) {
                    StringUtils.appendItem(sbCleared, contact);
                    ++addedUsers;
                }
                continue;
            }
            // Rows for the same user in other groups are kept; only a duplicate inside this group
            // is dropped.
            if (!(grpCurrent && s.startsWith(contact))) {
                StringUtils.appendItem(sbCleared, s);
            }
        }

        if (addedUsers == 0) {
            StringUtils.appendItem(sbCleared, String.format("[%s]%s",
                grpId, group.getTitle()));
            StringUtils.appendItem(sbCleared, contact);
        }
        AppLogger.logInfo("CONTACTS", String.format("uiAddUser user %d added to group %d group_existed=%s",
            userId, group.getId(), addedUsers > 0));
        // Отсылка контактов на сервер
        rj = sendContactsRequest(sbCleared, h, onCloseListener);

        return rj;
    }

    /**
     * Null check only; validation and the rewrite happen in addUserToGroup.
     */
    public static RequestJob addUserObjectToGroup(Element user, final Element.ContainerElement group, Handler h, Runnable onCloseListener) {
        RequestJob rj = null;
        if (user == null) {
            AppLogger.logWarning("CONTACTS", "uiAddUser wrong params");
            return rj;
        }

        rj = addUserToGroup(user.getId(), group, h, onCloseListener);
        return rj;
    }

    /**
     * Adds a user to the group whose header ends with this name, or creates such a group with a
     * fresh id at the end of the list. Any earlier row of the user in that group is replaced by a
     * bare row.
     */
    public static RequestJob addUserToNewGroup(int userId, final String groupName,
                                            Handler h, Runnable onCloseListener) {
        RequestJob rj = null;
        if (userId <= 0 || StringUtils.isEmpty(groupName)) {
            AppLogger.logWarning("CONTACTS", "uiAddUserToNewGroup wrong params");
            return rj;
        }

        String contact = String.valueOf(userId) + "=";
        String contactsData = loadContactsData();
        Tokenizer tk = new Tokenizer(contactsData);
        StringBuilder sbCleared = new StringBuilder();
        boolean grpCurrent = false;
        boolean grpExists = false;
        while (!tk.isEnd()) {
            String s = tk.readValue();
            if (StringUtils.firstChar(s) == '[') {
                StringUtils.appendItem(sbCleared, s);
                // Every header whose text ends with the name matches, so each of several groups
                // with the same name receives the row.
                grpCurrent = s.endsWith("]" + groupName);
                if (grpCurrent) {
                    StringUtils.appendItem(sbCleared, contact);
                    grpExists = true;
                }
                continue;
            }
            if (!(grpCurrent && s.startsWith(contact))) {
                StringUtils.appendItem(sbCleared, s);
            }
        }

        if (!grpExists) {
            final int sn = nextGroupId();
            StringUtils.appendItem(sbCleared, String.format("[ID=%d;]%s", sn, groupName));
            StringUtils.appendItem(sbCleared, contact);
        }
        AppLogger.logInfo("CONTACTS", String.format("uiAddUserToNewGroup user %d added to group %s group_existed=%s",
            userId, groupName, grpExists));
        // Отсылка контактов на сервер
        rj = sendContactsRequest(sbCleared, h, onCloseListener);

        return rj;
    }

    /**
     * Sends the list with an empty group of this name appended under a fresh id.
     */
    public static RequestJob addNewGroup(final String groupName, Handler h, Runnable onCloseListener) {
        // Blank names are rejected before the stored list is read.
        if (StringUtils.isBlank(groupName)) {
            AppLogger.logWarning("CONTACTS", "uiAddNewGroup wrong params");
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Tokenizer tk = new Tokenizer(loadContactsData());
        // Existing items are copied unchanged, so the new empty group always ends up last.
        while (!tk.isEnd()) {
            StringUtils.appendItem(sb, tk.readValue());
        }
        StringUtils.appendItem(sb, String.format("[ID=%d;]%s", nextGroupId(), groupName));
        // Отсылка контактов на сервер
        return sendContactsRequest(sb, h, onCloseListener);
    }

    /**
     * Null check only; validation and the rewrite happen in addUserToNewGroup.
     */
    public static RequestJob addUserObjectToNewGroup(Element user, final String groupName,
                                                     Handler h, Runnable onCloseListener) {
        RequestJob rj = null;
        if (user == null) {
            AppLogger.logWarning("CONTACTS", "uiAddUserToNewGroup wrong params");
            return rj;
        }

        rj = addUserToNewGroup(user.getId(), groupName, h, onCloseListener);
        return rj;
    }

    /**
     * Removes the user's rows from every group, keeping all headers. A user listed in two groups
     * gives deleted = 2 and is sent once; with no rows found, nothing is sent.
     */
    public static RequestJob removeUserFromContacts(int userId, Handler h, Runnable onCloseListener) {
        RequestJob rj = null;
        if (userId <= 0) {
            AppLogger.logWarning("CONTACTS", "uiDelUserFromContacts wrong params");
            return rj;
        }

        String contact = String.valueOf(userId) + "=";
        String contactsData = loadContactsData();
        Tokenizer tk = new Tokenizer(contactsData);
        StringBuilder sbCleared = new StringBuilder();
        int deleted = 0;
        while (!tk.isEnd()) {
            String s = tk.readValue();
            // Headers are always kept, even one that happens to start with the user prefix.
            if (StringUtils.firstChar(s) == '['
                || !s.startsWith(contact)) {
                StringUtils.appendItem(sbCleared, s);
                continue;
            }
            ++deleted;
        }

        if (deleted > 0) {
            AppLogger.logInfo("CONTACTS", String.format(
                    "uiDelUserFromContacts user %d deleted from contacts count=%d",
                    userId, deleted));
            // Отсылка контактов на сервер
            rj = sendContactsRequest(sbCleared, h, onCloseListener);
        } else {
            AppLogger.logWarning("CONTACTS", String.format(
                    "!!! uiDelUserFromContacts user %d not found in contacts",
                    userId));
        }
        return rj;
    }

    /**
     * Null check only; validation and the rewrite happen in removeUserFromContacts.
     */
    public static RequestJob removeUserObjectFromContacts(Element user,
                                    Handler h, Runnable onCloseListener) {
        RequestJob rj = null;
        if (user == null) {
            AppLogger.logWarning("CONTACTS", "uiDelUserFromContacts wrong params");
            return rj;
        }

        rj = removeUserFromContacts(user.getId(), h, onCloseListener);
        return rj;
    }

    /**
     * Removes the user's rows only under the header of the given group, and requires that the
     * group element already contains the user. Nothing is sent when no row was removed.
     */
    public static RequestJob removeUserFromGroup(Element user, Element group,
                                    Handler h, Runnable onCloseListener) {
        RequestJob rj = null;
        if (user == null || group == null || !group.containsChild(user)) {
            AppLogger.logWarning("CONTACTS", "uiDelUserFromGroup wrong params");
            return rj;
        }

        String grpId = String.format("ID=%d;", group.getId());
        String contact = String.valueOf(user.getId()) + "=";
        String contactsData = loadContactsData();
        Tokenizer tk = new Tokenizer(contactsData);
        StringBuilder sbCleared = new StringBuilder();
        boolean grpCurrent = false;
        int deleted = 0;
        while (!tk.isEnd()) {
            String s = tk.readValue();
            if (StringUtils.firstChar(s) == '[') {
                StringUtils.appendItem(sbCleared, s);
                grpCurrent = s.startsWith("[" + grpId);
                continue;
            }
            // grpCurrent switches at every header, so rows for the same user in later groups are
            // kept.
            if (grpCurrent && s.startsWith(contact)) {
                ++deleted;
            } else {
                StringUtils.appendItem(sbCleared, s);
            }
        }

        if (deleted > 0) {
            AppLogger.logInfo("CONTACTS", String.format(
                    "uiDelUserFromGroup user %d deleted from group %d count=%d",
                    user.getId(), group.getId(), deleted));
            // Отсылка контактов на сервер
            rj = sendContactsRequest(sbCleared, h, onCloseListener);
        } else {
            AppLogger.logWarning("CONTACTS", String.format(
                    "!!! uiDelUserFromGroup user %d not found in group %d",
                    user.getId(), group.getId()));
        }
        return rj;
    }

    /**
     * Moves a group's header and rows as one block. With insertBefore it goes in front of the
     * group just above it, or to the very top when toBottom is set. Without insertBefore it goes
     * after the group just below it, or to the end when toBottom is set. Items are split into the
     * moving block and the rest, and the block is then inserted into the rest.
     */
    public static RequestJob moveContactsGroupInList(Element group, boolean insertBefore, boolean toBottom,
                                    Handler h, Runnable onCloseListener) {
        RequestJob rj = null;
        if (group == null) {
            AppLogger.logWarning("CONTACTS", "uiMoveContactsGroupInList wrong params");
            return rj;
        }

        String contactsData = loadContactsData();
        Tokenizer tk = new Tokenizer(contactsData);
        StringBuilder sbCleared = new StringBuilder();
        // Built as "[ID=n;" so headers are compared by prefix, with the same id boundary as the
        // other editors.
        String grpId = String.format("[%s", String.format("ID=%d;", group.getId()));
        ArrayList movingList = new ArrayList();
        ArrayList resultList = new ArrayList();
        int insertIndex = -1;
        int insertElemsCount = 0;
        boolean grpCurrent = false;
        boolean insertTo = false;
        // whether items of the current group are counted towards insertElemsCount
        boolean counting = false;
        while (!tk.isEnd()) {
            String s = tk.readValue();
            if (StringUtils.firstChar(s) == '[') {
                grpCurrent = s.startsWith(grpId);
                // Moving up: each header before the target resets insertIndex to its own position,
                // so after the loop it points at the group directly above the target. Headers
                // after the target no longer change it.
                if (insertBefore) {
                    if (grpCurrent) {
                        insertTo = true;
                        counting = false;
                    } else if (insertTo) {
                        counting = false;
                    } else {
                        insertIndex = resultList.size();
                        insertElemsCount = 0;
                        counting = true;
                    }
                } else {
                    // Moving down: the first header after the target sets insertIndex. Counting
                    // that header and its rows gives the slot after that group. The check comes
                    // before the header is added to movingList, so the target's own header does
                    // not trigger it.
                    if (movingList.size() > 0 && !insertTo) {
                        insertIndex = resultList.size();
                        insertTo = true;
                        counting = true;
                    } else {
                        counting = false;
                    }
                }
            }
            // grpCurrent holds for the header and all rows up to the next header, so the whole
            // group block goes into movingList.
            if (grpCurrent) {
                movingList.add(s);
            } else {
                resultList.add(s);
                if (insertIndex >= 0 && counting) {
                    ++insertElemsCount;
                }
            }
        }
        if (movingList.size() == 0) {
            AppLogger.logWarning("CONTACTS", String.format(
                    "uiMoveContactsGroupInList group %d not found", group.getId()));
            return rj;
        }
        // No place is found when moving down from the last group, up from the first, or when the
        // moved group is the only one. Nothing is sent then.
        if (insertIndex < 0) {
            AppLogger.logWarning("CONTACTS", String.format(
                    "uiMoveContactsGroupInList new place for group %d not found", group.getId()));
            return rj;
        }
        // For example, with groups A(5), B(7), C(9), each with one row, moving 7 down gives
        // insertIndex 2 and insertElemsCount 2 (C's header and row). 2+2 equals the size of 4, so
        // B is appended, giving A, C, B. Moving 7 up gives insertIndex 0, giving B, A, C.
        if (!insertBefore) {
            if (toBottom) {
                resultList.addAll(movingList);
            } else {
                insertIndex += insertElemsCount;
                // addAll at index == size would also append. The branch keeps the end case
                // explicit.
                if (insertIndex != resultList.size()) {
                    resultList.addAll(insertIndex, movingList);
                } else {
                    resultList.addAll(movingList);
                }
            }
        } else {
            // The insertBefore case with toBottom places the block at index 0, which is the top of
            // the list.
            if (toBottom) {
                resultList.addAll(0, movingList);
            } else {
                resultList.addAll(insertIndex, movingList);
            }
        }

        for (int i = 0; i < resultList.size(); ++i) {
            String s = (String) resultList.get(i);
            StringUtils.appendItem(sbCleared, s);
        }

        // Отсылка контактов на сервер
        rj = sendContactsRequest(sbCleared, h, onCloseListener);
        return rj;
    }

    /**
     * Moves a user from a group found by id to a group found by name. Rows for the user are
     * dropped from both, and one bare row is written after the target header. A new group with a
     * fresh id is appended when no name matches.
     */
    public static RequestJob moveUserBetweenGroups(Element user, Element group, final String newGroupName,
                                                            Handler h, Runnable onCloseListener) {
        RequestJob rj = null;
        if (user == null || group == null || !group.containsChild(user)
            || StringUtils.isEmpty(newGroupName)) {
            AppLogger.logWarning("CONTACTS", "uiMoveUser wrong params");
            return rj;
        }

        String grpId = String.format("ID=%d;", group.getId());
        String contact = String.valueOf(user.getId()) + "=";
        String contactsData = loadContactsData();
        Tokenizer tk = new Tokenizer(contactsData);
        StringBuilder sbCleared = new StringBuilder();
        boolean grpCurrent = false;
        boolean grpCurrent2 = false;
        boolean grpExists = false;
        while (!tk.isEnd()) {
            String s = tk.readValue();
            if (StringUtils.firstChar(s) == '[') {
                StringUtils.appendItem(sbCleared, s);
                grpCurrent = s.startsWith("[" + grpId);
                // The target is matched by the end of the header text, not by id, so any group
                // with that name takes the row.
                grpCurrent2 = s.endsWith("]" + newGroupName);
                if (grpCurrent2) {
                    StringUtils.appendItem(sbCleared, contact);
                    grpExists = true;
                }
                continue;
            }
            // Rows of the user in groups other than the source and target stay as they are.
            if (!(grpCurrent || grpCurrent2) || !s.startsWith(contact)) {
                StringUtils.appendItem(sbCleared, s);
            }
        }

        if (!grpExists) {
            final int sn = nextGroupId();
            StringUtils.appendItem(sbCleared, String.format("[ID=%d;]%s", sn, newGroupName));
            StringUtils.appendItem(sbCleared, contact);
        }
        AppLogger.logInfo("CONTACTS", String.format(
                "uiMoveUser user %d moved from group %d to group %s group_found=%s",
                user.getId(), group.getId(), newGroupName, grpExists));
        // Отсылка контактов на сервер
        rj = sendContactsRequest(sbCleared, h, onCloseListener);

        return rj;
    }

    /**
     * Moves a user between two groups given as elements, both matched by id. It requires that the
     * source holds the user and the target does not. Unlike moveUserBetweenGroups it keeps the
     * user's shown name.
     */
    public static RequestJob moveUserToOtherGroup(Element user, Element group, Element newGroup,
                                                  Handler h, Runnable onCloseListener) {
        RequestJob rj = null;
        if (user == null || group == null || !group.containsChild(user)
            || newGroup == null || newGroup.containsChild(user)) {
            AppLogger.logWarning("CONTACTS", "uiMoveUser wrong params");
            return rj;
        }

        String grpId = String.format("ID=%d;", group.getId());
        String grpId2 = String.format("ID=%d;", newGroup.getId());
        String contact = String.valueOf(user.getId()) + "=";
        String contactsData = loadContactsData();
        // The moved row keeps the shown name it has in the source group.
        String row = contact;
        boolean inGroup = false;
        // This first pass keeps the last row for the user found under the source header; if none
        // is found, row stays the bare "id=" prefix.
        for (Tokenizer t = new Tokenizer(contactsData); !t.isEnd(); ) {
            String s = t.readValue();
            if (StringUtils.firstChar(s) == '[') inGroup = s.startsWith("[" + grpId);
            else if (inGroup && s.startsWith(contact)) row = s;
        }
        // A second pass over the same text does the rewrite, dropping the user's rows in both
        // groups and writing the kept row after the target header.
        Tokenizer tk = new Tokenizer(contactsData);
        StringBuilder sbCleared = new StringBuilder();
        boolean grpCurrent = false;
        boolean grpCurrent2 = false;
        boolean grpExists = false;
        while (!tk.isEnd()) {
            String s = tk.readValue();
            if (StringUtils.firstChar(s) == '[') {
                StringUtils.appendItem(sbCleared, s);
                grpCurrent = s.startsWith("[" + grpId);
                grpCurrent2 = s.startsWith("[" + grpId2);
                if (grpCurrent2) {
                    StringUtils.appendItem(sbCleared, row);
                    grpExists = true;
                }
                continue;
            }
            if (!(grpCurrent || grpCurrent2) || !s.startsWith(contact)) {
                StringUtils.appendItem(sbCleared, s);
            }
        }

        // If the target header is absent from the stored text, it is appended with the target's
        // own id and title, not a fresh id.
        if (!grpExists) {
            StringUtils.appendItem(sbCleared, String.format("[%s]%s", grpId2, newGroup.getTitle()));
            StringUtils.appendItem(sbCleared, row);
        }
        AppLogger.logInfo("CONTACTS", String.format(
                "uiMoveUser user %d moved from group %d to group %d group_found=%s",
                user.getId(), group.getId(), newGroup.getId(), grpExists));
        // Отсылка контактов на сервер
        rj = sendContactsRequest(sbCleared, h, onCloseListener);

        return rj;
    }

    /**
     * Deletes a whole group block, meaning its header and all rows up to the next header. Only
     * groups of type -1, the unbound ones, are accepted.
     */
    public static RequestJob removeGroupFromContacts(Element group, Handler h, Runnable onCloseListener) {
        RequestJob rj = null;
        if (group == null || group.getType() != -1) {
            AppLogger.logWarning("CONTACTS", "uiRemoveGroupFromContacts wrong params");
            return rj;
        }

        String contactsData = loadContactsData();
        Tokenizer tk = new Tokenizer(contactsData);
        StringBuilder sbCleared = new StringBuilder();
        String grpId = String.format("[ID=%d;", group.getId());
        int skipped = 0;
        boolean skip = false;
        while (!tk.isEnd()) {
            String s = tk.readValue();
            if (StringUtils.firstChar(s) == '[') {
                // skip stays set until the next header, so every row of the group is dropped too.
                // Rows before the first header are kept because skip starts false.
                skip = s.startsWith(grpId);
                if (!skip) {
                    StringUtils.appendItem(sbCleared, s);
                    continue;
                }
            } else if (!skip) {
                StringUtils.appendItem(sbCleared, s);
                continue;
            }
            // Counts the header and its rows, so a group with two members gives 3; an empty group
            // still gives 1 and the list is sent.
            ++skipped;
        }

        if (skipped > 0) {
            AppLogger.logInfo("CONTACTS", String.format(
                    "uiRemoveGroupFromContacts group %d:%d deleted from contacts count=%d",
                    group.getType(), group.getId(), skipped));
            // Отсылка контактов на сервер
            rj = sendContactsRequest(sbCleared, h, onCloseListener);
        } else {
            AppLogger.logWarning("CONTACTS", String.format(
                    "!!! uiRemoveGroupFromContacts group %d:%d not found",
                    group.getType(), group.getId()));
        }
        return rj;
    }

    /**
     * Removes only the listed users from the group chosen by binding or by name. The header and
     * the other rows stay, so the group itself is not deleted. The warning about a missing group
     * is logged whenever nothing was removed, including when the group exists but holds none of
     * the users.
     */
    public static RequestJob removeGroupWithUsersFromContacts(final String groupName, final SessionManager.IntPair bindElem,
                                                       Collection<Integer> users, Handler h, Runnable onCloseListener) {
        RequestJob rj = null;
        if (groupName== null || bindElem== null || users == null || users.size() == 0) {
            AppLogger.logWarning("CONTACTS", "uiRemoveGroupWithUsersFromContacts wrong params");
            return rj;
        }
        // Ids are turned into "id=" prefixes with duplicates and nulls dropped, as in the add
        // methods.
        ArrayList<String> contactsToDelete = new ArrayList<String>();
        for (Integer n : users) {
            if (n != null) {
                String s = n.intValue() + "=";
                if (contactsToDelete.indexOf(s) < 0) {
                    contactsToDelete.add(s);
                }
            }
        }
        if (users.size() == 0) {
            AppLogger.logWarning("CONTACTS", "uiRemoveGroupWithUsersFromContacts no users");
            return rj;
        }
        String contactsData = loadContactsData();
        Tokenizer tk = new Tokenizer(contactsData);
        StringBuilder sbCleared = new StringBuilder();
        String bindElemString = null;
        if (bindElem!= null && bindElem.x != -1) {
            bindElemString = String.format(";%s=%d:%d;", "BINDELEM", bindElem.x, bindElem.y);
        }

        boolean grpCurrent = false;
        boolean skip = false;
        int deleted = 0;
        while (!tk.isEnd()) {
            String s = tk.readValue();
            if (StringUtils.firstChar(s) == '[') {
                // Every header matching the binding, or ending with the name when there is no
                // binding, has the users removed from it.
                if (bindElemString != null) {
                    grpCurrent = s.contains(bindElemString);
                } else {
                    grpCurrent = s.endsWith("]" + groupName);
                }
            } else {
                skip = false;
                if (grpCurrent) {
                    for (int i = 0; i < contactsToDelete.size(); ++i) {
                        if (s.startsWith(contactsToDelete.get(i))) {
                            skip = true;
                            ++deleted;
                            break;
                        }
                    }
                }
                // Matched rows are left out. Every other item, headers included, falls through to
                // the append below.
                if (skip) {
                    continue;
                }
            }
            StringUtils.appendItem(sbCleared, s);
        }

        if (deleted > 0) {
            rj = sendContactsRequest(sbCleared, h, onCloseListener);
        } else {
            AppLogger.logWarning("CONTACTS", String.format(
                "!!! uiRemoveGroupWithUsersFromContacts group %d:%d not found",
                 bindElem.x, bindElem.y));
        }

        return rj;
    }

    /**
     * Same removal as removeGroupWithUsersFromContacts, with the binding taken from the group's
     * type and id and the name from its title.
     */
    public static RequestJob removeGroupWithUsersByGroup(Element group, Collection<Element> users,
                                                              Handler h, Runnable onCloseListener) {
        RequestJob rj = null;
        if (group == null || users == null || users.size() == 0) {
            AppLogger.logWarning("CONTACTS", "uiRemoveGroupWithUsersFromContacts wrong params");
            return rj;
        }
        ArrayList<String> contactsToDelete = new ArrayList<String>();
        for (Element user : users) {
            if (user != null) {
                String s = user.getId() + "=";
                if (contactsToDelete.indexOf(s) < 0) {
                    contactsToDelete.add(s);
                }
            }
        }
        if (users.size() == 0) {
            AppLogger.logWarning("CONTACTS", "uiRemoveGroupWithUsersFromContacts no users");
            return rj;
        }
        String contactsData = loadContactsData();
        Tokenizer tk = new Tokenizer(contactsData);
        StringBuilder sbCleared = new StringBuilder();
        String bindElemString = null;
        // A group of type -1 has no binding and is matched by "]" plus its title.
        if (group != null && group.getType() != -1) {
            bindElemString = String.format(";%s=%d:%d;", "BINDELEM", group.getType(), group.getId());
        }

        boolean grpCurrent = false;
        boolean skip = false;
        int deleted = 0;
        while (!tk.isEnd()) {
            String s = tk.readValue();
            if (StringUtils.firstChar(s) == '[') {
                if (bindElemString != null) {
                    grpCurrent = s.contains(bindElemString);
                } else {
                    grpCurrent = s.endsWith("]" + group.getTitle());
                }
            } else {
                skip = false;
                if (grpCurrent) {
                    for (int i = 0; i < contactsToDelete.size(); ++i) {
                        if (s.startsWith(contactsToDelete.get(i))) {
                            skip = true;
                            ++deleted;
                            break;
                        }
                    }
                }
                if (skip) {
                    continue;
                }
            }
            StringUtils.appendItem(sbCleared, s);
        }

        if (deleted > 0) {
            rj = sendContactsRequest(sbCleared, h, onCloseListener);
        } else {
            AppLogger.logWarning("CONTACTS", String.format(
                "!!! uiRemoveGroupWithUsersFromContacts group %d:%d not found",
                         group.getType(), group.getId()));
        }

        return rj;
    }

    /**
     * Same removal again, with the binding taken from the node's type and subtype and the name
     * from its name field. Users come as id strings, and each becomes a "text=" prefix as given.
     */
    public static RequestJob removeGroupWithUsersByInfo(UserCatalogUtils.CatalogNode cn, Collection<String> users,
                                                              Handler h, Runnable onCloseListener) {
        RequestJob rj = null;
        if (cn == null || users == null || users.size() == 0) {
            AppLogger.logWarning("CONTACTS", "uiRemoveGroupWithUsersFromContacts wrong params");
            return rj;
        }
        ArrayList<String> contactsToDelete = new ArrayList<String>();
        for (String user : users) {
            if (user != null) {
                String s = user + "=";
                if (contactsToDelete.indexOf(s) < 0) {
                    contactsToDelete.add(s);
                }
            }
        }
        if (users.size() == 0) {
            AppLogger.logWarning("CONTACTS", "uiRemoveGroupWithUsersFromContacts no users");
            return rj;
        }
        String contactsData = loadContactsData();
        Tokenizer tk = new Tokenizer(contactsData);
        StringBuilder sbCleared = new StringBuilder();
        String bindElemString = null;
        // A node type of -1 means matching by name, as for elements.
        if (cn != null && cn.getType() != -1) {
            bindElemString = String.format(";%s=%d:%d;", "BINDELEM", cn.getType(), cn.getSubtype());
        }

        boolean grpCurrent = false;
        boolean skip = false;
        int deleted = 0;
        while (!tk.isEnd()) {
            String s = tk.readValue();
            if (StringUtils.firstChar(s) == '[') {
                if (bindElemString != null) {
                    grpCurrent = s.contains(bindElemString);
                } else {
                    grpCurrent = s.endsWith("]" + cn.name);
                }
            } else {
                skip = false;
                if (grpCurrent) {
                    for (int i = 0; i < contactsToDelete.size(); ++i) {
                        if (s.startsWith(contactsToDelete.get(i))) {
                            skip = true;
                            ++deleted;
                            break;
                        }
                    }
                }
                if (skip) {
                    continue;
                }
            }
            StringUtils.appendItem(sbCleared, s);
        }

        if (deleted > 0) {
            rj = sendContactsRequest(sbCleared, h, onCloseListener);
        } else {
            AppLogger.logWarning("CONTACTS", String.format(
                "!!! uiRemoveGroupWithUsersFromContacts group %d:%d not found",
                         cn.getType(), cn.getSubtype()));
        }

        return rj;
    }

    /**
     * Replaces the shown name in the header of the group with this id. The bracketed part, with
     * its ID and any BINDELEM, is kept. Nothing is sent if the name is unchanged, the group is not
     * in the list, or its header has no ']'.
     */
    public static RequestJob renameContactsGroup(Element group, String newName,
                                                      Handler h, Runnable onCloseListener) {
        RequestJob rj = null;
        if (group == null || newName == null || StringUtils.isBlank(newName)) {
            AppLogger.logWarning("CONTACTS", "uiRenameContactsGroup wrong params");
            return rj;
        }
        // Compared with the element's current title before reading the list, so a no-op rename
        // never loads the stored data.
        if (group.getTitle().equals(newName)) {
            AppLogger.logWarning("CONTACTS", "uiRenameContactsGroup name is the same");
            return rj;
        }
        String contactsData = loadContactsData();
        Tokenizer tk = new Tokenizer(contactsData);
        StringBuilder sbCleared = new StringBuilder();
        String grpId = String.format("[%s", String.format("ID=%d;", group.getId()));
        boolean grpCurrent = false;
        boolean grpFound = false;
        boolean grpChanged = false;
        while (!tk.isEnd()) {
            String s = tk.readValue();
            if (StringUtils.firstChar(s) == '[') {
                grpCurrent = s.startsWith(grpId);
                if (grpCurrent) {
                    grpFound = true;
                    // Only text after the first ']' is replaced. For example "[ID=7;]Old" becomes
                    // "[ID=7;]New".
                    int pos = s.indexOf("]");
                    if (pos > 0) {
                        s = String.format("%s%s", s.substring(0, pos + 1), newName);
                        grpChanged = true;
                    }
                }
            }
            StringUtils.appendItem(sbCleared, s);
        }

        // A found header without ']' leaves grpChanged false and ends in the last branch, which
        // logs and sends nothing.
        if (!grpFound) {
            AppLogger.logWarning("CONTACTS", String.format(
                "uiRenameContactsGroup group %d not found", group.getId()));
        } else if (grpChanged) {
            rj = sendContactsRequest(sbCleared, h, onCloseListener);
        } else {
            AppLogger.logWarning("CONTACTS", String.format(
                "uiRenameContactsGroup group %d name not changed", group.getId()));

        }
        return rj;
    }
}
