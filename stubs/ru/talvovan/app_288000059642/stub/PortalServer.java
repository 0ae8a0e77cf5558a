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
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN, not the real service: a small HTTP server on 127.0.0.1 (port chosen at start) that
 * answers the sign-in request of NClient.authenticate (module=user_login of the registry) the way
 * the app parses it: an &lt;edit&gt; block whose status is OK with rvsid, gr_id, group_minitel and
 * spwd for a known login whose passwd is the MD5 of its trimmed, lower-cased password, and
 * status ERROR otherwise; and the content shown without sign-in (get-default-content, read by
 * UnauthorizedContent.UnauthorizedContentTask): for a root key given public services, a JSON result
 * with those services and the unauthorized view enabled, for any other key a result with nothing to
 * show. The sign-in URL is fixed in the app (TalvovanUrls.loginUrl, https), so
 * route(host) sends the app's https requests for that host to this server through the JDK's URL
 * handler hook; other hosts keep the JDK's own https handler. Any other request (a registry module
 * other than user_login, or another path) gets the body given to answer(), or 404, and is kept in
 * requests.
 */
public class PortalServer {

    private static final String ROUTE = "portal.stub.route.";

    private static class Account {
        final String password;
        final int rvsId;
        final int groupId;
        final String groupMinitel;
        final String spwd;

        Account(String password, int rvsId, int groupId, String groupMinitel, String spwd) {
            this.password = password;
            this.rvsId = rvsId;
            this.groupId = groupId;
            this.groupMinitel = groupMinitel;
            this.spwd = spwd;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> services = new ConcurrentHashMap<>();
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /** The other requests, in order: path and query, a blank line, then the body sent. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** A login the server accepts, with what it returns on success (spwd is the session password). */
    public void addAccount(String login, String password, int rvsId, int groupId, String groupMinitel, String spwd) {
        accounts.put(login.trim().toLowerCase(Locale.ROOT), new Account(password, rvsId, groupId, groupMinitel, spwd));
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

    /** A channel shown without sign-in for the build whose root key is rootKey. */
    public void addPublicChannel(String rootKey, String channelKey, String title) {
        addPublicService(rootKey, "channel:" + channelKey, title);
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/registry/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
                if (!"user_login".equals(q.get("module"))) {
                    answered(exchange, q.containsKey("module") ? q.get("module") : exchange.getRequestURI().getPath());
                    return;
                }
                reply(exchange, 200, login(q.get("handle"), q.get("passwd")));
            }
        });
        server.createContext("/apps/get-default-content", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 200, publicContent(query(exchange.getRequestURI().getRawQuery()).get("minitel")));
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answered(exchange, exchange.getRequestURI().getPath());
            }
        });
        server.start();
        return getPort();
    }

    /** Requests for this registry module (or, without one, this path) get body as the answer. */
    public void answer(String moduleOrPath, String body) {
        answers.put(moduleOrPath, body);
    }

    private void answered(HttpExchange exchange, String key) throws IOException {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                sent.write(buf, 0, n);
            }
        }
        requests.add(exchange.getRequestURI() + "\n\n" + new String(sent.toByteArray(), StandardCharsets.UTF_8));
        String body = answers.get(key);
        reply(exchange, body == null ? 404 : 200, body == null ? "" : body);
    }

    public int getPort() {
        return server.getAddress().getPort();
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
                + "<group_minitel>%s</group_minitel><spwd>%s</spwd></edit>",
                account.rvsId, account.groupId, account.groupMinitel, account.spwd);
    }

    private String publicContent(String rootKey) {
        Map<String, String> list = rootKey == null ? null : services.get(rootKey);
        if (list == null) {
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
        return "{\"status\":true,\"result\":{\"auk\":\"" + rootKey + "\",\"user_services\":{" + sb
                + "},\"user_channels\":{" + ch + "},\"pwa\":{\"enable_unauthorized_view\":true}}}";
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
