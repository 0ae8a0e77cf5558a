// Stand-in for the portal and sign-in servers, which can't be had (see the class comment).
package ru.talvovan.app_288000059642.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN, not the real service: a small HTTP server on 127.0.0.1 (port chosen at start) that plays
 * the registry, registration and portal servers for the app. It keeps its own state in memory
 * (accounts, people, regions, services, channels, organisations and what the app changes) and
 * works out every answer from it, in the formats the app's parsers read:
 * registry modules user_login (an &lt;edit&gt; block, OK for a known login whose passwd is the MD5 of
 * its trimmed, lower-cased password, with the home page saved for the account), checkuser, solrsearch
 * (accounts, organisations, channels and services by word, mode, types, limit and offset), complain, token / token_one_org, and
 * user_logs.php; /local/region, /local/region_part, /local/sity and /local/reg (registration, with field errors); /org/add,
 * /org/set-unique-name, /org/invite; /feed/joinAction, /feed/getJoinActions, /user/can_view-ctl,
 * /user/can_manage-ctl, /util/get.faces, /news-create-tpl and /&lt;minitel&gt;/news/create (a material's page); /mitigate (the user's answers to notifications); the follow and add-service paths of
 * /webchat/common_api; /&lt;minitel&gt;/catalog-info, /&lt;minitel&gt;/catalog-structure and basic-info (the directory, its structure
 * and profiles); /&lt;minitel&gt;/get-feed (a channel's posts);
 * /com/application (the home page); uploads
 * (/upload, /api/uploadfile, module=mobile_uploadFile) and the files under /files/ (with their info, ?info=1); the version check
 * (/api/check-app-version); /msgsearch; and get-default-content (the public content). A request
 * nothing here serves gets 404. Users are told apart by user_id / user_guid or the id at the end
 * of the auth token. The sign-in URL is fixed in the app (https), so route(host) sends the app's
 * https requests for that host to this server through the JDK's URL handler hook; other hosts keep
 * the JDK's own https handler.
 */
public class PortalServer {

    private static final String ROUTE = "portal.stub.route.";

    private static class Account {
        final String password;
        final int rvsId;
        final int groupId;
        final String groupMinitel;
        final String spwd;
        final Map<String, String> fields = new ConcurrentHashMap<>();

        Account(String password, int rvsId, int groupId, String groupMinitel, String spwd) {
            this.password = password;
            this.rvsId = rvsId;
            this.groupId = groupId;
            this.groupMinitel = groupMinitel;
            this.spwd = spwd;
        }
    }

    private static class Channel {
        final String minitel;
        final String title;
        final String ownerId;
        final Set<String> members = ConcurrentHashMap.newKeySet();
        final Set<String> subscribers = ConcurrentHashMap.newKeySet();
        final Set<String> requests = ConcurrentHashMap.newKeySet();
        /** An organisation's departments (groups, catalog 4) by id, each with its title and its people as members. */
        final Map<Integer, Channel> departments = new LinkedHashMap<>();
        boolean org;
        boolean closed;

        Channel(String minitel, String title, String ownerId) {
            this.minitel = minitel;
            this.title = title;
            this.ownerId = ownerId;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final List<String[]> regions = new CopyOnWriteArrayList<>();
    private final List<String[]> regionParts = new CopyOnWriteArrayList<>();
    private final List<String[]> cities = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, String>> servicesById = new LinkedHashMap<>();
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> organisations = new LinkedHashMap<>();
    private final Map<String, List<String>> invitations = new ConcurrentHashMap<>();
    private final List<Object[]> messages = new CopyOnWriteArrayList<>();
    private final Map<String, Set<String>> followsByUser = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> servicesByUser = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> homepages = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<Map<String, String>> complaints = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final List<String> userLogs = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> materials = new CopyOnWriteArrayList<>();
    private final Map<String, List<Map<String, String>>> posts = new ConcurrentHashMap<>();
    /** The messaging server's post of each material (by its id) that it was given. */
    private final Map<Integer, MessagingServer.Message> materialPosts = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(100);
    private volatile String appVersion;
    private volatile String appUpdateType = "normal";
    private final Map<String, Map<String, String>> services = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> publicHomepages = new ConcurrentHashMap<>();
    /** The messaging server of the same server side (join), or null. */
    private MessagingServer messaging;
    private final Map<String, Map<String, Integer>> notificationAnswers = new ConcurrentHashMap<>();
    private HttpServer server;

    /** A login the server accepts, with what it returns on success (spwd is the session password). */
    public synchronized void addAccount(String login, String password, int rvsId, int groupId, String groupMinitel, String spwd) {
        Account account = new Account(password, rvsId, groupId, groupMinitel, spwd);
        account.fields.put("email", login.trim().toLowerCase(Locale.ROOT));
        account.fields.put("id", String.valueOf(rvsId));
        accounts.put(login.trim().toLowerCase(Locale.ROOT), account);
        if (!users.containsKey(String.valueOf(rvsId))) {
            addUser(String.valueOf(rvsId), login.trim(), login);
        }
    }

    /** A service shown without sign-in for the build whose root key is rootKey. */
    public void addPublicService(String rootKey, String serviceKey, String title) {
        Map<String, String> list = services.get(rootKey);
        if (list == null) {
            list = new ConcurrentHashMap<>();
            services.put(rootKey, list);
        }
        list.put(serviceKey, title);
    }

    /** The home page shown without sign-in for the build whose root key is rootKey: links given as name and href pairs. */
    public void addPublicHomepage(String rootKey, String... namesAndHrefs) {
        List<String[]> links = new ArrayList<>();
        for (int i = 0; i + 1 < namesAndHrefs.length; i += 2) {
            links.add(new String[] {namesAndHrefs[i], namesAndHrefs[i + 1]});
        }
        publicHomepages.put(rootKey, links);
    }

    /** The messaging server of the same server side: it checks the session passwords of these accounts, serves their
     *  names as their elements, and its subscriptions objects are the accounts' follows. */
    public void join(MessagingServer messaging) {
        this.messaging = messaging;
        messaging.portal = this;
    }

    /** The session password of the account with this rvs id, or null. */
    synchronized String sessionPassword(int rvsId) {
        for (Account account : accounts.values()) {
            if (account.rvsId == rvsId) {
                return account.spwd;
            }
        }
        return null;
    }

    /** The organisation group (gr_id) of the account with this rvs id, or 0. */
    synchronized int groupOf(int rvsId) {
        for (Account account : accounts.values()) {
            if (account.rvsId == rvsId) {
                return account.groupId;
            }
        }
        return 0;
    }

    /** The organisation with this id (catalog 1) as its element names it: its title (its channel's, where only a channel
     *  stands for it) and the fields the app names it by, the short name and the form (company_type) given at its
     *  registration; null for one the portal does not hold. */
    synchronized String[] organisationElement(int id) {
        Map<String, String> org = organisations.get(String.valueOf(id));
        Channel channel = channels.get(talvovanId(1, String.valueOf(id)));
        String title = org != null ? org.get("title") : channel != null ? channel.title : null;
        String type = org != null && org.containsKey("company_type") ? "<company_type>" + org.get("company_type") + "</company_type>" : "";
        return title == null ? null : new String[] {title, "<company_name_short>" + title + "</company_name_short>" + type};
    }

    /** The portal's settings element (REALTY_URLS) that the joined messaging server gives: its organisation registration. */
    String settings() {
        return "<RVS_SETTINGS_TYPE>REALTY_URLS</RVS_SETTINGS_TYPE><talvovan_create_community>http://127.0.0.1:" + getPort()
                + "/org/add?user_id=__USER_ID__&amp;session_id=__SESSION_ID__</talvovan_create_community>";
    }

    /** The name of a user the registry knows, or null. */
    synchronized String userName(int userId) {
        Map<String, String> user = users.get(String.valueOf(userId));
        return user == null ? null : user.get("name");
    }

    /** A channel shown without sign-in for the build whose root key is rootKey. */
    public void addPublicChannel(String rootKey, String channelKey, String title) {
        addPublicService(rootKey, "channel:" + channelKey, title);
    }

    // ---- state the tests give the server ----

    /** Someone the registry knows (found by checkuser, search, invite, the directory); no password. */
    public synchronized void addUser(String userId, String name, String email) {
        Map<String, String> user = new ConcurrentHashMap<>();
        user.put("id", userId);
        user.put("name", name);
        if (email != null) {
            user.put("email", email.trim().toLowerCase(Locale.ROOT));
        }
        users.put(userId, user);
    }

    /** A region offered at registration (/local/region?country=N). */
    public synchronized void addRegion(int country, int regionId, String name) {
        regions.add(new String[] {String.valueOf(country), String.valueOf(regionId), name});
    }

    /** A district of a region (/local/region_part?region=N). */
    public synchronized void addRegionPart(int regionId, int partId, String name) {
        regionParts.add(new String[] {String.valueOf(regionId), String.valueOf(partId), name});
    }

    /** A city of a region, in one of its districts (partId 0 where the region has none): /local/sity?region=N[&region_part=M]. */
    public synchronized void addCity(int regionId, int partId, int cityId, String name) {
        cities.add(new String[] {String.valueOf(regionId), String.valueOf(partId), String.valueOf(cityId), name});
    }

    /** A service (application) that search finds and a user can add; parentName is its group. */
    public synchronized void addService(String serviceId, String name, String parentName) {
        Map<String, String> service = new ConcurrentHashMap<>();
        service.put("id", serviceId);
        service.put("name", name);
        service.put("parent_name", parentName == null ? "" : parentName);
        servicesById.put(serviceId, service);
    }

    /** A channel under the app's 12-character id (e.g. Element.buildTalvovanId(4, 42)): ownerId may manage it;
     *  ownerId and memberIds may view it and post materials to it. User ids are the app's rvs ids as text. */
    public synchronized void addChannel(String minitel, String title, String ownerId, String... memberIds) {
        Channel channel = new Channel(minitel, title, ownerId);
        for (String member : memberIds) {
            channel.members.add(member);
        }
        if (ownerId != null) {
            channel.members.add(ownerId);
        }
        channels.put(minitel, channel);
    }

    /** An organisation (company) or community owned by ownerId, with its own member channel (id 287...); answers its id. */
    public synchronized String addOrganisation(String title, boolean company, String ownerId) {
        return newOrganisation(title, company, ownerId, null).get("id");
    }

    /** A department (a group, catalog 4, under this id) of the organisation whose channel is minitel, with these people of it,
     *  who become the organisation's members too. */
    public synchronized void addDepartment(String minitel, int departmentId, String title, String... memberIds) {
        Channel department = new Channel(talvovanId(4, String.valueOf(departmentId)), title, null);
        department.members.addAll(Arrays.asList(memberIds));
        channel(minitel).members.addAll(department.members);
        channel(minitel).departments.put(departmentId, department);
    }

    /** A post the channel (its 12-character id) holds, oldest first: its feed shows it, without sign-in too
     *  when the channel is public (addPublicChannel). Answers the post's id. */
    public synchronized int addPost(String minitel, String authorId, String title, String text) {
        Map<String, String> post = new ConcurrentHashMap<>();
        post.put("talvovan_material_id", String.valueOf(nextId.incrementAndGet()));
        post.put("author", authorId);
        post.put("title", title);
        post.put("body", text);
        post.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        postsOf(minitel).add(post);
        return Integer.parseInt(post.get("talvovan_material_id"));
    }

    /** A home page kept for userId as the home page change keeps it (home_type, home, urls as a JSON list, ...). */
    public void addHomepage(String userId, Map<String, String> page) {
        homepages.put(userId, new HashMap<>(page));
    }

    /** A message that /msgsearch finds (serverid, msgno and timerecv as the app reads them). */
    public void addMessage(int serverId, long msgNo, long timeRecv, String text) {
        messages.add(new Object[] {serverId, msgNo, timeRecv, text});
    }

    /** The version the app's version check gets as the current one (null: no answer about updates). */
    public void setAppVersion(String version) {
        setAppVersion(version, "normal");
    }

    /** As setAppVersion(version), with the kind of update the app is told (e.g. "normal", "important"). */
    public void setAppVersion(String version, String updateType) {
        appVersion = version;
        appUpdateType = updateType;
    }

    // ---- what the app changed ----

    /** The account registered or added for this login (e-mail): its fields, or null. */
    public Map<String, String> account(String login) {
        Account account = login == null ? null : accounts.get(login.trim().toLowerCase(Locale.ROOT));
        return account == null ? null : account.fields;
    }

    /** The organisation or community with this id, unique name or title: its fields (id, title, minitel,
     *  unique_name, is_company, inn, owner, photo_id), or null. */
    public synchronized Map<String, String> organisation(String idNameOrTitle) {
        for (Map<String, String> org : organisations.values()) {
            if (idNameOrTitle.equals(org.get("id")) || idNameOrTitle.equals(talvovanId(1, org.get("id"))) || idNameOrTitle.equals(org.get("unique_name"))
                    || idNameOrTitle.equals(org.get("title")) || idNameOrTitle.equals(org.get("minitel"))) {
                return org;
            }
        }
        return null;
    }

    /** Who was invited to the organisation with this id (user ids and e-mails), in order. */
    public List<String> invited(String orgId) {
        List<String> list = invitations.get(orgId);
        return list == null ? new ArrayList<String>() : list;
    }

    /** The members of the channel (its owner included), or an empty set for an unknown channel. */
    public synchronized Set<String> members(String minitel) {
        Channel channel = channel(minitel);
        return channel == null ? new HashSet<String>() : channel.members;
    }

    /** Who subscribed to the channel (through joinAction with subscribe=1) and did not unsubscribe. */
    public synchronized Set<String> subscribers(String minitel) {
        Channel channel = channel(minitel);
        return channel == null ? new HashSet<String>() : channel.subscribers;
    }

    /** Who asked to join the closed channel or community and waits. */
    public synchronized Set<String> joinRequests(String minitel) {
        Channel channel = channel(minitel);
        return channel == null ? new HashSet<String>() : channel.requests;
    }

    /** What userId follows through /webchat/common_api/follow: "type:id" as the app sent them (e.g. "user:4242", "group:42");
     *  with a joined messaging server the follows are its subscriptions objects instead. */
    public Set<String> follows(String userId) {
        return setOf(followsByUser, userId);
    }

    /** The services that userId has added (subject ids). */
    public Set<String> services(String userId) {
        return setOf(servicesByUser, userId);
    }

    /** The home page stored for userId (the parameters the app sent), or null. */
    public Map<String, String> homepage(String userId) {
        return homepages.get(userId);
    }

    /** The push token registered for userId, or null. */
    public String token(String userId) {
        return tokens.get(userId);
    }

    /** The complaints, in order: the parameters the app sent with each. */
    public List<Map<String, String>> complaints() {
        return complaints;
    }

    /** The uploaded files, by the name they were sent under: their contents. */
    public Map<String, byte[]> uploads() {
        return uploads;
    }

    /** The log reports sent to user_logs.php, in order: the body of each. */
    public List<String> userLogs() {
        return userLogs;
    }

    /** The user's answers to portal notifications (through the change-notification-state path): status by notification sid. */
    public Map<String, Integer> notificationAnswers(String userId) {
        Map<String, Integer> answers = notificationAnswers.get(String.valueOf(userId));
        return answers == null ? new HashMap<String, Integer>() : answers;
    }

    /** The materials posted through news-create-tpl, in order: the parameters of each, with the id given. */
    public List<Map<String, String>> materials() {
        return materials;
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = readAll(exchange.getRequestBody());
                String answer;
                synchronized (PortalServer.this) {
                    answer = answer(exchange, body);
                }
                if (answer == null) {
                    reply(exchange, 404, "");
                } else if (answer.startsWith(FILE)) {
                    byte[] bytes = uploads.get(answer.substring(FILE.length()));
                    exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                } else {
                    reply(exchange, 200, answer);
                }
            }
        });
        server.start();
        return getPort();
    }

    private static final String FILE = "\u0000file:";

    /** The answer to one request, worked out from the state; null for a request nothing here serves (404). */
    private String answer(HttpExchange exchange, byte[] body) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String user = q.containsKey("user_id") ? q.get("user_id") : q.containsKey("user_guid") ? q.get("user_guid") : tokenUser(q.get("auth_token"));
        String module = q.get("module");
        if (path.startsWith("/registry/")) {
            if (path.endsWith("user_logs.php")) {
                userLogs.add(new String(body, StandardCharsets.UTF_8));
                return "OK";
            }
            if ("user_login".equals(module)) {
                return login(q.get("handle"), q.get("passwd"));
            }
            if ("checkuser".equals(module)) {
                return checkUser(q.get("email"));
            }
            if ("solrsearch".equals(module) || "solrsearchone_org".equals(module)) {
                return search(q);
            }
            if ("complain".equals(module)) {
                Map<String, String> complaint = new HashMap<>(multipart(exchange, body));
                complaint.put("from", String.valueOf(user));
                complaints.add(complaint);
                return "OK";
            }
            if ("token".equals(module) || "token_one_org".equals(module)) {
                return token(user, new String(body, StandardCharsets.UTF_8));
            }
            if ("mobile_uploadFile".equals(module)) {
                return upload(exchange, body);
            }
            return null;
        }
        if ("mobile_uploadFile".equals(module) || path.equals("/upload") || path.startsWith("/api/uploadfile")) {
            return upload(exchange, body);
        }
        if (path.startsWith("/files/") && uploads.containsKey(URLDecoder.decode(path.substring(7), "UTF-8"))) {
            // the info link of a kept file: not deleted, and where it is downloaded
            if ("1".equals(q.get("info"))) {
                return "{\"is_deleted\":0,\"direct_url\":" + json(base(exchange) + exchange.getRequestURI().getRawPath()) + "}";
            }
            return FILE + URLDecoder.decode(path.substring(7), "UTF-8");
        }
        if (path.equals("/local/region")) {
            return options("Выберите регион", regions, q.get("country"));
        }
        if (path.equals("/local/region_part")) {
            return options("Выберите район", regionParts, q.get("region"));
        }
        if (path.equals("/local/sity")) {
            // without region_part (a region that has no districts) every city of the region
            List<String[]> inRegion = new ArrayList<>();
            for (String[] city : cities) {
                if (!q.containsKey("region_part") || city[1].equals(q.get("region_part"))) {
                    inRegion.add(new String[] {city[0], city[2], city[3]});
                }
            }
            return options("Выберите город", inRegion, q.get("region"));
        }
        if (path.equals("/local/reg")) {
            return register(form(new String(body, StandardCharsets.UTF_8)));
        }
        if (path.startsWith("/org/add")) {
            return addOrganisation(user, multipart(exchange, body));
        }
        if (path.startsWith("/org/set-unique-name")) {
            return uniqueName(user, q.get("for"), q.get("name"));
        }
        if (path.startsWith("/org/invite")) {
            return invite(multipart(exchange, body));
        }
        if (path.startsWith("/feed/joinAction/")) {
            return join(user, path.substring("/feed/joinAction/".length()), "1".equals(q.get("join")), "1".equals(q.get("subscribe")));
        }
        if (path.startsWith("/feed/getJoinActions/")) {
            Channel channel = channel(path.substring("/feed/getJoinActions/".length()));
            if (channel == null) {
                return "{\"actions\":{}}";
            }
            return channel.members.contains(user) ? "{\"actions\":{\"leave\":\"Покинуть\"}}" : "{\"actions\":{\"join\":\"Вступить\"}}";
        }
        if (path.startsWith("/user/can_view-ctl")) {
            Channel channel = channel(q.get("channel"));
            // an element without a channel id (e.g. a forum) has nothing to restrict
            boolean can = "".equals(q.get("channel")) || channel != null && channel.members.contains(user);
            // a user's own feed (his id) is open to the users the registry knows
            if (channel == null && users.containsKey(user))
                for (String id : users.keySet())
                    can |= talvovanId(2, id).equals(q.get("channel"));
            return "{\"can_view\":" + can + "}";
        }
        if (path.startsWith("/user/can_manage-ctl")) {
            String item = q.get("item_id");
            boolean can = "user".equals(q.get("item_type")) ? String.valueOf(item).equals(user) : owns(user, item);
            return can ? "{\"result\":\"true\",\"settings_href\":\"" + base(exchange) + "/settings/" + q.get("item_type") + "/" + item + "\"}"
                    : "{\"result\":\"false\"}";
        }
        if (path.startsWith("/util/get.faces")) {
            return faces(user);
        }
        if (path.startsWith("/mitigate")) {
            return answerNotifications(user, multipart(exchange, body).get("notifications"));
        }
        if (path.startsWith("/news-create-tpl")) {
            return postMaterial(user, multipart(exchange, body), 0);
        }
        if (path.matches("/\\d{12}/news/create")) {
            return materialPage(user, path.substring(1, 13), parse(q.get("material_id")), exchange.getRequestMethod(), body);
        }
        if (path.contains("/follow/subject_id/")) {
            String[] parts = path.substring(path.indexOf("/follow/subject_id/") + 19).split("/");
            String type = parts.length >= 3 ? parts[2] : "group";
            if (messaging != null) {
                // the account's subscriptions object holds what it follows: users (2), companies (1), channels (4) and
                // forums (9), both of which the app names a group: a forum where the account follows it and not such a channel
                String followed = "\n" + messaging.object(parse(user), MessagingServer.SUBSCRIPTIONS);
                int catalog = type.equals("user") ? 2 : type.equals("company") ? 1
                        : followed.contains("\n9:" + parts[0] + "=") && !followed.contains("\n4:" + parts[0] + "=") ? 9 : 4;
                return answerToggle(messaging.follow(parse(user), catalog, parse(parts[0]), "1".equals(q.get("follow"))), "1".equals(q.get("follow")));
            }
            return toggle(setOf(followsByUser, user), type + ":" + parts[0], "1".equals(q.get("follow")));
        }
        if (path.contains("/app/subject_id/")) {
            String id = path.substring(path.indexOf("/app/subject_id/") + 16).split("/")[0];
            return toggle(setOf(servicesByUser, user), id, "1".equals(q.get("follow")));
        }
        if (path.endsWith("/catalog-info")) {
            return catalogInfo(path.substring(1, path.length() - "/catalog-info".length()), q);
        }
        if (path.endsWith("/catalog-structure")) {
            return catalogStructure(channel(path.substring(1, path.length() - "/catalog-structure".length())));
        }
        if (path.endsWith("/basic-info")) {
            return basicInfo(String.valueOf(q.get("minitels")).split(","));
        }
        if (path.startsWith("/com/application")) {
            Map<String, String> page = new HashMap<>(multipart(exchange, body));
            String owner = page.containsKey("user_id") ? page.get("user_id") : user;
            homepages.put(owner, page);
            return "{\"status\":\"true\"}";
        }
        if (path.startsWith("/api/check-app-version")) {
            if (appVersion == null) {
                return "{\"status\":false,\"error\":\"no version for this app\"}";
            }
            return "{\"status\":true,\"type\":\"" + appUpdateType + "\",\"version\":\"" + appVersion + "\",\"file_url\":\""
                    + base(exchange) + "/files/app.apk\",\"file_name\":\"app.apk\",\"file_size\":0}";
        }
        if (path.startsWith("/msgsearch")) {
            String word = q.get("word");
            StringBuilder sb = new StringBuilder();
            for (Object[] message : messages) {
                if (word == null || ((String) message[3]).toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT))) {
                    sb.append(sb.length() == 0 ? "" : ",").append(String.format(Locale.ROOT,
                            "{\"serverid\":%d,\"msgno\":%d,\"timerecv\":%d}", message[0], message[1], message[2]));
                }
            }
            return "{\"data\":[" + sb + "]}";
        }
        if (path.endsWith("/get-feed")) {
            return feed(path.substring(1, path.length() - "/get-feed".length()), q, user);
        }
        if (path.startsWith("/apps/get-default-content")) {
            return publicContent(q.get("minitel"));
        }
        return null;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** A list of places as the registration forms read it: the prompt, then those (parent, id, name) under the parent. */
    private static String options(String prompt, List<String[]> places, String parent) {
        StringBuilder sb = new StringBuilder("<select><option value=\"\">").append(prompt).append("</option>");
        for (String[] place : places) {
            if (place[0].equals(parent)) {
                sb.append("<option value=\"").append(place[1]).append("\">").append(place[2]).append("</option>");
            }
        }
        return sb.append("</select>").toString();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** https requests for host go to this server until unroute. */
    public void route(String host) throws IOException {
        installRouter();
        System.setProperty(ROUTE + host, "127.0.0.1:" + getPort());
    }

    public static void unroute(String host) {
        System.clearProperty(ROUTE + host);
    }

    private String login(String handle, String passwd) {
        Account account = handle == null ? null : accounts.get(handle);
        if (account == null || passwd == null || !passwd.equalsIgnoreCase(md5(account.password.trim().toLowerCase(Locale.ROOT)))) {
            return "<edit><status>ERROR</status></edit>";
        }
        return String.format(Locale.ROOT, "<edit><status>OK</status><rvsid>%d</rvsid><gr_id>%d</gr_id>"
                + "<group_minitel>%s</group_minitel><spwd>%s</spwd>%s</edit>",
                account.rvsId, account.groupId, account.groupMinitel, account.spwd, homepageFields(String.valueOf(account.rvsId)));
    }

    /** The user's home page as the sign-in answer tells it, from the page saved through the home page change:
     *  a service (home_type app) is homepage_type 0 with its minitel, link rows are homepage_type 2 with urls. */
    private String homepageFields(String userId) {
        Map<String, String> page = homepages.get(userId);
        if (page == null) {
            return "";
        }
        String home = page.containsKey("home") ? page.get("home").trim() : "";
        String urls = page.containsKey("urls") ? page.get("urls").trim() : "";
        if ("app".equals(String.valueOf(page.get("home_type")).trim()) && !home.isEmpty()) {
            return "<homepage_type>0</homepage_type><minitel>" + xml(home) + "</minitel>";
        }
        if (urls.startsWith("[{")) {
            return "<homepage_type>2</homepage_type><urls>" + xml(urls) + "</urls>";
        }
        return "";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String publicContent(String rootKey) {
        Map<String, String> list = rootKey == null || !services.containsKey(rootKey) ? new HashMap<String, String>() : services.get(rootKey);
        List<String[]> links = rootKey == null ? null : publicHomepages.get(rootKey);
        if (list.isEmpty() && links == null) {
            return "{\"status\":true,\"result\":{\"pwa\":{\"enable_unauthorized_view\":false}}}";
        }
        StringBuilder sb = new StringBuilder();
        StringBuilder ch = new StringBuilder();
        int n = 0;
        for (Map.Entry<String, String> service : list.entrySet()) {
            boolean channel = service.getKey().startsWith("channel:");
            StringBuilder to = channel ? ch : sb;
            to.append(to.length() == 0 ? "" : ",").append(String.format(Locale.ROOT, "\"%d\":{\"minitel\":\"%s\",\"title\":\"%s\"}",
                    ++n, channel ? service.getKey().substring(8) : service.getKey(), service.getValue()));
        }
        StringBuilder home = new StringBuilder();
        for (int i = 0; links != null && i < links.size(); i++) {
            home.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT, "\"%d\":{\"name\":%s,\"href\":%s,\"open_in_app\":1}",
                    i + 1, json(links.get(i)[0]), json(links.get(i)[1])));
        }
        String homepage = links == null ? "" : ",\"use_homepage\":true,\"homepage_type\":\"links\",\"homepage_links\":{" + home + "}";
        return "{\"status\":true,\"result\":{\"auk\":\"" + rootKey + "\",\"user_services\":{" + sb
                + "},\"user_channels\":{" + ch + "},\"pwa\":{\"enable_unauthorized_view\":true" + homepage + "}}}";
    }

    /** The channel's posts, a page at a time: the newest without last_item_id, else direction=0 the page before
     *  last_item_id, direction=1 the one after it. A public channel is read by anyone, another one by its members only. */
    private String feed(String minitel, Map<String, String> q, String user) {
        boolean open = false;
        for (Map<String, String> list : services.values()) {
            open |= list.containsKey("channel:" + minitel);
        }
        Channel channel = channel(minitel);
        if (!open && (channel == null || user == null || !channel.members.contains(user))) {
            return "{\"status\":false,\"error_text\":\"access denied\"}";
        }
        int last = parse(q.get("last_item_id"));
        int page = q.containsKey("items_on_page") ? Math.max(1, parse(q.get("items_on_page"))) : 10;
        boolean older = !"1".equals(q.get("direction"));    // 0: the page before last_item_id, 1: the one after it
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> post : postsOf(minitel)) {
            int id = parse(post.get("talvovan_material_id"));
            if (last <= 0 || (older ? id < last : id > last)) {
                found.add(post);
            }
        }
        int from = older || last <= 0 ? Math.max(0, found.size() - page) : 0;
        int to = Math.min(found.size(), from + page);
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> post : found.subList(from, to)) {
            Map<String, String> author = users.get(post.get("author"));
            sb.append(sb.length() == 0 ? "" : ",").append(json(post.get("talvovan_material_id"))).append(":{\"id\":")
                    .append(post.get("talvovan_material_id")).append(",\"type\":\"post\",\"unix_time\":").append(post.get("time"))
                    .append(",\"poster_minitel\":").append(json(talvovanId(2, post.get("author"))))
                    .append(",\"poster_name\":").append(json(author == null ? "" : author.get("name")))
                    .append(",\"title\":").append(json(post.get("title"))).append(",\"bb_body\":").append(json(post.get("body"))).append('}');
        }
        boolean end = older || last <= 0 ? from == 0 : true;
        return "{\"status\":true,\"is_end\":" + end + ",\"items\":{" + sb + "}}";
    }

    private List<Map<String, String>> postsOf(String minitel) {
        List<Map<String, String>> list = posts.get(minitel);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            posts.put(minitel, list);
        }
        return list;
    }

    private String checkUser(String email) {
        if (email == null || email.trim().isEmpty()) {
            return "{\"error\":\"Empty email\"}";
        }
        String login = email.trim().toLowerCase(Locale.ROOT);
        Account account = accounts.get(login);
        String id = account != null ? String.valueOf(account.rvsId) : null;
        for (Map<String, String> user : users.values()) {
            if (id == null && login.equals(user.get("email"))) {
                id = user.get("id");
            }
        }
        return id == null ? "{}" : "{\"user\":{\"id\":" + json(id) + "},\"site_online\":\"mobile\"}";
    }

    private String register(Map<String, String> form) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : form.entrySet()) {
            String key = e.getKey();
            fields.put(key.startsWith("reg[") && key.endsWith("]") ? key.substring(4, key.length() - 1) : key, e.getValue().trim());
        }
        String email = fields.containsKey("email") ? fields.get("email").toLowerCase(Locale.ROOT) : "";
        Map<String, String> errors = new LinkedHashMap<>();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("email", "Неверный e-mail");
        } else if (!"{}".equals(checkUser(email))) {
            errors.put("email", "Этот e-mail уже зарегистрирован");
        }
        if (!fields.containsKey("password") || fields.get("password").length() < 6) {
            errors.put("password", "Пароль должен быть не короче 6 символов");
        }
        if (!fields.containsKey("name") || fields.get("name").isEmpty()) {
            errors.put("name", "Укажите имя");
        }
        if (!errors.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : errors.entrySet()) {
                sb.append(sb.length() == 0 ? "" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return "{\"result\":\"false\",\"errors\":{" + sb + "}}";
        }
        int id = nextId.incrementAndGet();
        addAccount(email, fields.get("password"), id, 0, "", md5(email + id).substring(0, 12));
        accounts.get(email).fields.putAll(fields);
        accounts.get(email).fields.put("id", String.valueOf(id));
        String name = (fields.get("name") + " " + (fields.containsKey("familia") ? fields.get("familia") : "")).trim();
        addUser(String.valueOf(id), name, email);
        return "{\"result\":\"true\"}";
    }

    private String addOrganisation(String user, Map<String, String> fields) {
        boolean company = "1".equals(fields.get("is_company"));
        String title = fields.containsKey("title") ? fields.get("title").trim() : "";
        String inn = fields.containsKey("inn") ? fields.get("inn").trim() : "";
        if (user == null || !user.matches("\\d+")) {
            return company ? "{\"company\":\"false\",\"error\":\"Invalid user\"}" : "{\"error\":\"Invalid user\"}";
        }
        if (!company && title.isEmpty()) {
            return "{\"errors\":[\"Empty title\"]}";
        }
        if (company) {
            Map<String, String> errors = new LinkedHashMap<>();
            if (title.isEmpty()) {
                errors.put("title", "Empty title");
            }
            if (inn.isEmpty()) {
                errors.put("inn", "Inn is empty");
            } else if (!innValid(inn)) {
                errors.put("inn", "Invalid INN");
            }
            if (!errors.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : errors.entrySet()) {
                    sb.append(sb.length() == 0 ? "" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
                }
                return "{\"company\":\"false\",\"errors\":{" + sb + "}}";
            }
        }
        Map<String, String> org = newOrganisation(title, company, user, company ? inn : null);
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (!org.containsKey(e.getKey())) {
                org.put(e.getKey(), e.getValue());
            }
        }
        channels.get(talvovanId(1, org.get("id"))).closed = "1".equals(fields.get("closed_community"));
        if (fields.containsKey(PHOTO)) {
            org.put("photo_id", String.valueOf(nextId.incrementAndGet()));
        }
        org.remove(PHOTO);
        return "{\"company\":{\"id\":" + json(org.get("id")) + ",\"minitel\":" + json(org.get("minitel"))
                + ",\"photo_id\":" + json(org.get("photo_id")) + "}}";
    }

    /** The check digits of a 10- or 12-digit taxpayer number. */
    private static boolean innValid(String inn) {
        if (!inn.matches("\\d{10}|\\d{12}")) {
            return false;
        }
        int[] w10 = {2, 4, 10, 3, 5, 9, 4, 6, 8};
        int[] w11 = {7, 2, 4, 10, 3, 5, 9, 4, 6, 8};
        int[] w12 = {3, 7, 2, 4, 10, 3, 5, 9, 4, 6, 8};
        if (inn.length() == 10) {
            return check(inn, w10) == inn.charAt(9) - '0';
        }
        return check(inn, w11) == inn.charAt(10) - '0' && check(inn, w12) == inn.charAt(11) - '0';
    }

    private static int check(String digits, int[] weights) {
        int sum = 0;
        for (int i = 0; i < weights.length; i++) {
            sum += weights[i] * (digits.charAt(i) - '0');
        }
        return sum % 11 % 10;
    }

    private String uniqueName(String user, String orgId, String name) {
        Map<String, String> org = orgId == null ? null : organisations.get(orgId);
        if (org == null) {
            return "{\"status\":\"false\",\"error\":\"Invalid community\"}";
        }
        if (org.containsKey("owner") && !org.get("owner").equals(user)) {
            return "{\"status\":\"false\",\"error\":\"Invalid user\"}";
        }
        name = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        String error = null;
        if (name.length() < 3) {
            error = "The unique name is too short";
        } else if (name.length() > 32) {
            error = "The unique name is too long";
        } else if (!name.matches("[a-z0-9][a-z0-9_-]*")) {
            error = "Invalid unique name";
        } else {
            for (Map<String, String> other : organisations.values()) {
                if (other != org && (name.equals(other.get("minitel")) || name.equals(other.get("unique_name")))) {
                    error = "The unique name is already in use";
                }
            }
        }
        if (error != null) {
            return "{\"status\":\"false\",\"error\":" + json(error) + "}";
        }
        org.put("unique_name", name);
        org.put("minitel", name);
        return "{\"status\":true,\"unique_name\":" + json(name) + "}";
    }

    private String invite(Map<String, String> fields) {
        String orgId = fields.get("to");
        if (orgId == null || !organisations.containsKey(orgId)) {
            return "{\"error\":\"Invalid community\"}";
        }
        StringBuilder sb = new StringBuilder();
        for (String one : String.valueOf(fields.get("users")).split(",")) {
            one = one.trim();
            if (one.isEmpty()) {
                continue;
            }
            boolean known = users.containsKey(one) || one.contains("@") && one.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
            if (known) {
                List<String> list = invitations.get(orgId);
                if (list == null) {
                    list = new CopyOnWriteArrayList<>();
                    invitations.put(orgId, list);
                }
                list.add(one);
            }
            sb.append(sb.length() == 0 ? "" : ",").append(json(one)).append(":{\"result\":")
                    .append(known ? "\"true\"" : "\"no such user\"").append('}');
        }
        return "{\"users\":{" + sb + "}}";
    }

    private Channel channel(String key) {
        if (key == null) {
            return null;
        }
        Channel channel = channels.get(key.startsWith("1:") ? talvovanId(1, key.substring(2)) : key);
        if (channel == null) {
            Map<String, String> org = organisation(key);
            channel = org == null ? null : channels.get(talvovanId(1, org.get("id")));
        }
        return channel;
    }

    private String join(String user, String key, boolean join, boolean subscribe) {
        Channel channel = channel(key);
        if (channel == null) {
            return "{\"result\":false,\"notice\":\"channel not found\"}";
        }
        if (user == null) {
            return "{\"result\":false,\"notice\":\"user not found\"}";
        }
        if (join) {
            if (channel.members.contains(user)) {
                return "{\"result\":false,\"notice\":\"already member\"}";
            }
            if (channel.closed) {
                return channel.requests.add(user) ? "{\"result\":true,\"notice\":\"request sent\"}"
                        : "{\"result\":false,\"notice\":\"request already sent\"}";
            }
            channel.members.add(user);
            if (subscribe) {
                channel.subscribers.add(user);
            }
            return "{\"result\":true,\"notice\":\"joined successfully\"}";
        }
        // leaving keeps (or adds) the subscription with subscribe=1 and drops it with subscribe=0; the owner stays
        boolean left = !user.equals(channel.ownerId) && channel.members.remove(user);
        boolean changed = subscribe ? channel.subscribers.add(user) : channel.subscribers.remove(user);
        if (left) {
            return "{\"result\":true,\"notice\":\"left successfully\"}";
        }
        if (changed) {
            return subscribe ? "{\"result\":true,\"notice\":\"subscribed successfully\"}"
                    : "{\"result\":true,\"notice\":\"unsubscribed successfully\"}";
        }
        return "{\"result\":false,\"notice\":\"access denied\"}";
    }

    private boolean owns(String user, String itemId) {
        if (user == null || itemId == null) {
            return false;
        }
        Map<String, String> org = organisations.get(itemId);
        if (org != null) {
            return user.equals(org.get("owner"));
        }
        for (Channel channel : channels.values()) {
            if (channel.minitel.equals(itemId) || channel.minitel.endsWith(itemId) && channel.minitel.length() == 12
                    && Integer.parseInt(channel.minitel.substring(3)) == parse(itemId)) {
                return user.equals(channel.ownerId);
            }
        }
        return false;
    }

    private String faces(String user) {
        StringBuilder company = new StringBuilder();
        StringBuilder community = new StringBuilder();
        for (Map<String, String> org : organisations.values()) {
            Channel channel = channels.get(talvovanId(1, org.get("id")));
            if (channel != null && channel.members.contains(user)) {
                StringBuilder to = "1".equals(org.get("is_company")) ? company : community;
                to.append(to.length() == 0 ? "" : ",").append("{\"minitel\":").append(json(channel.minitel))
                        .append(",\"full_title\":").append(json(org.get("title"))).append('}');
            }
        }
        return "{\"user\":{\"minitel\":" + json(talvovanId(2, user)) + "},\"company\":[" + company + "],\"community\":[" + community + "]}";
    }

    /** The page that adds (material id 0) or changes a material of the channel: its form, then (POST) the answer it hands the app. */
    private String materialPage(String user, String minitel, int materialId, String method, byte[] body) throws IOException {
        Map<String, String> material = material(minitel, materialId);
        if ("POST".equals(method)) {
            Map<String, String> fields = form(new String(body, StandardCharsets.UTF_8));
            fields.put("object", minitel);
            String result = postMaterial(user, fields, material == null ? 0 : materialId);
            return "<html><body><script>mobileAjax.response(" + json(result) + ");</script></body></html>";
        }
        return "<html><body><form method=\"post\"><input name=\"title\" value=\"" + html(material == null ? "" : material.get("title"))
                + "\"><br><textarea name=\"body\">" + html(material == null ? "" : material.get("body"))
                + "</textarea><br><input type=\"submit\" value=\"Сохранить\"></form></body></html>";
    }

    /** The material the channel holds under this id, or null. */
    private Map<String, String> material(String minitel, int id) {
        for (Map<String, String> kept : postsOf(minitel)) {
            if (parse(kept.get("talvovan_material_id")) == id) {
                return kept;
            }
        }
        return null;
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** A new material (materialId 0) or a change of the one kept under materialId: the messaging server of the same side gets it as a post of the channel's forum or a change of that post. */
    private String postMaterial(String user, Map<String, String> fields, int materialId) throws IOException {
        Channel channel = channel(fields.get("object"));
        if (channel == null) {
            return "{\"error_code\":3,\"error_text\":\"Канал не найден\"}";
        }
        if (user == null || !channel.members.contains(user)) {
            return "{\"error_code\":7,\"error_text\":\"Нет прав на публикацию\"}";
        }
        String title = fields.containsKey("title") ? fields.get("title").trim() : "";
        String text = fields.containsKey("body") ? fields.get("body").trim() : "";
        if (title.isEmpty() && text.isEmpty()) {
            return "{\"error_code\":4,\"error_text\":\"Пустой материал\"}";
        }
        int id = materialId > 0 ? materialId : nextId.incrementAndGet();
        Map<String, String> material = material(channel.minitel, materialId);
        if (material != null) {
            material.putAll(fields);
        } else {
            material = new ConcurrentHashMap<>(fields);
            material.put("talvovan_material_id", String.valueOf(id));
            material.put("author", user);
            material.put("time", String.valueOf(System.currentTimeMillis() / 1000));
            materials.add(material);
            postsOf(channel.minitel).add(material);
        }
        Map<String, String> author = users.get(material.get("author"));
        String info = "{\"original_title\":" + json(title) + ",\"original_text\":" + json(text) + ",\"original_creator_id\":" + json(talvovanId(2, material.get("author")))
                + ",\"original_creator_name\":" + json(author == null ? "" : author.get("name"))
                + ",\"original_creation_date\":" + material.get("time") + "}";
        if (messaging != null) {
            // the channel's forum (its catalog by the id's prefix) holds it as the app keeps it: the material id, text, author and news_info
            String content = "{\"talvovan_material_id\":" + id + ",\"message\":" + json(text) + ",\"id\":" + json(talvovanId(2, material.get("author")))
                    + ",\"name\":" + json(author == null ? "" : author.get("name")) + ",\"news_info\":" + info + "}";
            MessagingServer.Message post = materialPosts.get(id);
            int catalog = channel.minitel.startsWith("288") ? 4 : channel.minitel.startsWith("281") ? 2 : 1;
            if (post == null) {
                materialPosts.put(id, messaging.post(catalog, parse(channel.minitel.substring(3)), parse(material.get("author")), content));
            } else {
                messaging.change(post, content);
            }
        }
        return "{\"error_code\":0,\"talvovan_material_id\":" + id + ",\"news_info\":" + json(info) + "}";
    }

    private static String toggle(Set<String> set, String item, boolean on) {
        return answerToggle(on ? set.add(item) : set.remove(item), on);
    }

    private static String answerToggle(boolean changed, boolean on) {
        if (!changed) {
            return "{\"status\":\"false\",\"error\":\"" + (on ? "You already following this subject" : "You are not following this subject") + "\"}";
        }
        return "{\"status\":\"true\"}";
    }

    private String catalogInfo(String key, Map<String, String> q) {
        Map<String, String> org = organisation(key);
        Channel channel = channel(key);
        if (channel == null) {
            return "{\"error\":\"group not found\"}";
        }
        String name = org != null ? org.get("title") : channel.title;
        StringBuilder sb = new StringBuilder("{\"info\":{\"minitel\":").append(json(key)).append(",\"name\":").append(json(name)).append('}');
        if (q.containsKey("subgroups_only")) {
            return sb.append(",\"subgroups\":{\"departments\":[],\"branches\":[],\"groups\":[]},\"subgroups_last_page\":true}").toString();
        }
        List<String> members = new ArrayList<>(channel.members);
        Collections.sort(members);
        int offset = Math.max(0, parse(q.get("offset")));
        // the whole tree pages its root members by members_on_page, a members page by items_on_page
        String pageKey = q.containsKey("members_only") || !q.containsKey("members_on_page") ? "items_on_page" : "members_on_page";
        int page = q.containsKey(pageKey) ? Math.max(1, parse(q.get(pageKey))) : 50;
        sb.append(",\"offset\":").append(offset).append(",\"members\":[");
        for (int i = offset; i < Math.min(members.size(), offset + page); i++) {
            Map<String, String> user = users.get(members.get(i));
            String full = user == null ? members.get(i) : user.get("name");
            String[] parts = full.split(" ", 2);
            sb.append(i == offset ? "" : ",").append("{\"minitel\":").append(json(talvovanId(2, members.get(i))))
                    .append(",\"name\":").append(json(full)).append(",\"name_1\":").append(json(parts[0]))
                    .append(",\"name_2\":").append(json(parts.length > 1 ? parts[1] : "")).append('}');
        }
        sb.append("],\"members_last_page\":").append(offset + page >= members.size());
        if (!q.containsKey("members_only")) {
            // the stand-in lists no departments, branches or groups here (its departments are in catalog-structure)
            sb.append(",\"subgroups\":{\"departments\":[],\"branches\":[],\"groups\":[]},\"subgroups_last_page\":true");
        }
        return sb.append('}').toString();
    }

    /** The directory's structure of an organisation (its channel): its people at the root and its departments with theirs,
     *  by the app's element keys (catalog:id). */
    private String catalogStructure(Channel channel) {
        if (channel == null) {
            return "{\"result\":\"error\",\"error\":\"group not found\"}";
        }
        StringBuilder departments = new StringBuilder();
        for (Map.Entry<Integer, Channel> department : channel.departments.entrySet()) {
            departments.append(departments.length() == 0 ? "" : ",").append(json("4:" + department.getKey())).append(':')
                    .append(keys(department.getValue().members));
        }
        return "{\"result\":\"ok\",\"root\":" + keys(channel.members) + ",\"fired\":[],\"departments\":{" + departments
                + "},\"branches\":{},\"groups\":{}}";
    }

    /** The element keys (catalog:id) of these people. */
    private static String keys(Set<String> userIds) {
        StringBuilder sb = new StringBuilder();
        for (String id : userIds) {
            sb.append(sb.length() == 0 ? "" : ",").append(json("2:" + id));
        }
        return "[" + sb + "]";
    }

    /** The profiles of the directory's keys it holds: a person's names, with a gender (which marks a person; the stand-in holds none),
     *  an organisation's and a department's title. */
    private String basicInfo(String[] keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            String id = key.substring(key.indexOf(':') + 1), profile = null;
            String[] org = key.startsWith("1:") ? organisationElement(parse(id)) : null;
            if (org != null) {
                profile = "{\"name\":" + json(org[0]) + ",\"name_1\":" + json(org[0]) + "}";
            }
            if (key.startsWith("2:") && users.containsKey(id)) {
                String full = users.get(id).get("name");
                String[] parts = full.split(" ", 2);
                profile = "{\"name\":" + json(full) + ",\"name_1\":" + json(parts[0]) + ",\"name_2\":" + json(parts.length > 1 ? parts[1] : "")
                        + ",\"gender\":\"unknown\"}";
            }
            for (Channel channel : channels.values()) {
                Channel department = key.startsWith("4:") ? channel.departments.get(parse(id)) : null;
                if (department != null) {
                    profile = "{\"name\":" + json(department.title) + ",\"name_1\":" + json(department.title) + "}";
                }
            }
            if (profile != null) {
                sb.append(sb.length() == 0 ? "" : ",").append(json(key)).append(':').append(profile);
            }
        }
        return "{\"result\":\"ok\",\"infos\":{" + sb + "}}";
    }

    private String search(Map<String, String> q) {
        String word = q.get("word") == null ? "" : q.get("word").trim().toLowerCase(Locale.ROOT);
        String mode = q.containsKey("mode") ? q.get("mode") : "subjects";
        if (word.isEmpty()) {
            return "{\"error\":\"Пустой запрос\"}";
        }
        List<String> rows = new ArrayList<>();
        if (mode.equals("subjects")) {
            String types = q.containsKey("types") ? "," + q.get("types") + "," : ",user,company,group,";
            if (types.contains(",user,")) {
                for (Map<String, String> user : users.values()) {
                    if (user.get("name").toLowerCase(Locale.ROOT).contains(word)) {
                        rows.add("{\"name\":" + json(user.get("name")) + ",\"subname\":\"\",\"id\":" + json(talvovanId(2, user.get("id"))) + "}");
                    }
                }
            }
            for (Map<String, String> org : organisations.values()) {
                boolean company = "1".equals(org.get("is_company"));
                if (types.contains(company ? ",company," : ",group,") && (org.get("title").toLowerCase(Locale.ROOT).contains(word)
                        || org.get("minitel").contains(word))) {
                    rows.add("{\"name\":" + json(org.get("title")) + ",\"subname\":" + json(org.get("minitel"))
                            + ",\"id\":" + json(talvovanId(1, org.get("id"))) + "}");
                }
            }
            if (types.contains(",group,")) {
                for (Channel channel : channels.values()) {
                    if (!channel.org && channel.title.toLowerCase(Locale.ROOT).contains(word)) {
                        rows.add("{\"name\":" + json(channel.title) + ",\"subname\":\"\",\"id\":" + json(channel.minitel) + "}");
                    }
                }
            }
            if (types.contains(",application,")) {
                for (Map<String, String> service : servicesById.values()) {
                    if (service.get("name").toLowerCase(Locale.ROOT).contains(word)) {
                        rows.add("{\"name\":" + json(service.get("name")) + ",\"subname\":\"\",\"id\":" + json(service.get("id"))
                                + ",\"parent_name\":" + json(service.get("parent_name")) + "}");
                    }
                }
            }
        } else if (mode.equals("messages")) {
            for (Object[] message : messages) {
                if (((String) message[3]).toLowerCase(Locale.ROOT).contains(word)) {
                    rows.add("{\"name\":" + json((String) message[3]) + ",\"subname\":\"\",\"id\":" + json(talvovanId(2, String.valueOf(message[0]))) + "}");
                }
            }
        } else if (mode.equals("walls")) {
            for (Map<String, String> material : materials) {
                String text = (material.get("title") + " " + material.get("body")).toLowerCase(Locale.ROOT);
                if (text.contains(word)) {
                    rows.add("{\"name\":" + json(material.get("title")) + ",\"subname\":\"\",\"id\":" + json(material.get("object")) + "}");
                }
            }
        } else {
            return "{\"error\":\"Неизвестный режим поиска\"}";
        }
        int offset = Math.max(0, parse(q.get("offset")));
        int limit = q.containsKey("limit") ? Math.max(1, parse(q.get("limit"))) : 30;
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < Math.min(rows.size(), offset + limit); i++) {
            sb.append(i == offset ? "" : ",").append(rows.get(i));
        }
        return "{\"numfound\":" + rows.size() + ",\"data\":[" + sb + "]}";
    }

    private String token(String user, String body) {
        Matcher token = Pattern.compile("\"token\":\\s*\"([^\"]*)\"").matcher(body);
        Matcher expires = Pattern.compile("\"expires\":\\s*\"([^\"]*)\"").matcher(body);
        if (user == null || !token.find()) {
            return "{\"status\":\"error\"}";
        }
        if (expires.find() && "0".equals(expires.group(1))) {
            if (token.group(1).equals(tokens.get(user))) {
                tokens.remove(user);
            }
        } else {
            tokens.put(user, token.group(1));
        }
        return "{\"status\":\"ok\"}";
    }

    private String upload(HttpExchange exchange, byte[] body) {
        List<Object[]> parts = parts(exchange, body);
        for (Object[] part : parts) {
            if (part[1] == null) {
                continue;
            }
            String name = (String) part[1];
            byte[] bytes = (byte[]) part[2];
            uploads.put(name, bytes);
            String direct;
            try {
                direct = base(exchange) + "/files/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            if (!"file".equals(part[0])) {
                return "{\"status\":0,\"files\":[{\"full\":" + json(direct) + "}]}";
            }
            return "{\"status\":\"success\",\"name\":" + json(name) + ",\"size\":" + bytes.length + ",\"info_url\":" + json(direct + "?info=1")
                    + ",\"direct_url\":" + json(direct) + ",\"delete_url\":" + json(direct + "?delete=1") + "}";
        }
        return "{\"status\":\"error\",\"error\":\"no file\",\"errorText\":\"Файл не передан\"}";
    }

    /** Keeps the user's answers, a JSON object of notification sid to status ({"sid":2,...}); status true when kept. */
    private String answerNotifications(String user, String json) {
        Matcher answer = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(-?\\d+)").matcher(json == null ? "" : json);
        if (user == null || !answer.find()) {
            return "{\"status\":false,\"errors\":{\"notifications\":\"no user or no answers\"}}";
        }
        Map<String, Integer> answers = notificationAnswers.get(user);
        if (answers == null) {
            notificationAnswers.put(user, answers = new ConcurrentHashMap<>());
        }
        do {
            answers.put(answer.group(1), Integer.valueOf(answer.group(2)));
        } while (answer.find());
        return "{\"status\":true}";
    }

    private static final String PHOTO = "\u0000photo";

    /** The text fields of a multipart/form-data body; a file part shows as PHOTO. */
    private static Map<String, String> multipart(HttpExchange exchange, byte[] body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (Object[] part : parts(exchange, body)) {
            if (part[1] != null) {
                fields.put(PHOTO, (String) part[1]);
            } else {
                String value = new String((byte[]) part[2], StandardCharsets.UTF_8);
                fields.put((String) part[0], value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }
        return fields;
    }

    /** The parts of a multipart body: field name, file name (null for a plain field), content. */
    private static List<Object[]> parts(HttpExchange exchange, byte[] body) {
        List<Object[]> parts = new ArrayList<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] delimiter = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, end));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                String fileName = null;
                if (file.find()) {
                    try {
                        fileName = URLDecoder.decode(file.group(1), "UTF-8");
                    } catch (Exception e) {
                        fileName = file.group(1);
                    }
                }
                parts.add(new Object[] {name.group(1), fileName, content});
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    /** The user named by an auth token (s&lt;hash&gt;-&lt;time&gt;-&lt;user id&gt;). */
    private static String tokenUser(String authToken) {
        if (authToken == null || authToken.lastIndexOf('-') < 0) {
            return null;
        }
        return authToken.substring(authToken.lastIndexOf('-') + 1);
    }

    private static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    /** The app's 12-character id: category prefix (1: 287, 2: 281, 4: 288), zero-padded id. */
    private static String talvovanId(int category, String id) {
        String prefix = category == 1 ? "287" : category == 2 ? "281" : "288";
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = prefix.length() + String.valueOf(id).length(); i < 12; i++) {
            sb.append('0');
        }
        return sb.append(id).toString();
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : String.valueOf(s).toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                sent.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return sent.toByteArray();
    }

    private Map<String, String> newOrganisation(String title, boolean company, String ownerId, String inn) {
        Map<String, String> org = new ConcurrentHashMap<>();
        String id = String.valueOf(nextId.incrementAndGet());
        org.put("id", id);
        org.put("title", title);
        org.put("minitel", (company ? "org-" : "com-") + id);
        org.put("photo_id", "0");
        org.put("is_company", company ? "1" : "0");
        if (ownerId != null) {
            org.put("owner", ownerId);
        }
        if (inn != null) {
            org.put("inn", inn);
        }
        organisations.put(id, org);
        addChannel(talvovanId(1, id), title, ownerId);
        channels.get(talvovanId(1, id)).org = true;
        return org;
    }

    private static Set<String> setOf(Map<String, Set<String>> map, String key) {
        Set<String> set = map.get(key);
        if (set == null) {
            set = ConcurrentHashMap.newKeySet();
            Set<String> had = map.putIfAbsent(key, set);
            set = had == null ? set : had;
        }
        return set;
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The JDK allows one URL handler factory per JVM; a system property marks it installed. */
    private static synchronized void installRouter() throws IOException {
        if (System.getProperty(ROUTE + "installed") != null) {
            return;
        }
        final URL jdkHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            @Override
            public URLStreamHandler createURLStreamHandler(String protocol) {
                if (!"https".equals(protocol)) {
                    return null;
                }
                return new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        String target = System.getProperty(ROUTE + u.getHost());
                        if (target != null) {
                            return new URL("http://" + target + u.getFile()).openConnection();
                        }
                        return new URL(jdkHttps, u.toExternalForm()).openConnection();
                    }
                };
            }
        });
        System.setProperty(ROUTE + "installed", "true");
    }
}
