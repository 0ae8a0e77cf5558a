// Stand-in for the WebDAV file server of the portal, which can't be had: a small server on
// 127.0.0.1 (port chosen at run time) that serves one local folder under /dav/. It answers only
// what WebDavClient sends: PROPFIND (Depth 0 or 1, D:multistatus), GET, PUT, MKCOL, DELETE,
// MOVE and COPY (Destination, Overwrite). Given a login, it challenges with Basic and checks the
// Authorization header the client then sends.
package ru.talvovan.app_288000059642.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WebDavServer {

    public static final String BASE = "/dav/";

    private final File root;
    private final String login;
    private final String password;
    private HttpServer server;

    /** A null login serves without authentication. */
    public WebDavServer(File root, String login, String password) {
        this.root = root;
        this.login = login;
        this.password = password;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    public void stop() {
        if (server != null)
            server.stop(0);
    }

    /** http://127.0.0.1:port/dav/ */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    private File toFile(String rawPath) {
        String rel = URLDecoder.decode(rawPath.substring(BASE.length()).replace("+", "%2B"), StandardCharsets.UTF_8);
        return new File(root, rel);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (login != null) {
                String expected = "Basic " + Base64.getEncoder().encodeToString(
                        (login + ":" + password).getBytes(StandardCharsets.UTF_8));
                if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"dav\"");
                    send(ex, 401, null);
                    return;
                }
            }
            String path = ex.getRequestURI().getRawPath();
            File f = toFile(path);
            InputStream in = ex.getRequestBody();
            byte[] body = in.readAllBytes();
            switch (ex.getRequestMethod()) {
                case "PROPFIND":
                    propfind(ex, path, f);
                    break;
                case "GET":
                    if (f.isFile())
                        send(ex, 200, Files.readAllBytes(f.toPath()));
                    else
                        send(ex, 404, null);
                    break;
                case "PUT":
                    if (!f.getParentFile().isDirectory()) {
                        send(ex, 409, null);
                        break;
                    }
                    boolean existed = f.exists();
                    Files.write(f.toPath(), body);
                    send(ex, existed ? 204 : 201, null);
                    break;
                case "MKCOL":
                    send(ex, f.exists() ? 405 : (f.mkdir() ? 201 : 409), null);
                    break;
                case "DELETE":
                    send(ex, f.exists() && delete(f) ? 204 : 404, null);
                    break;
                case "MOVE":
                case "COPY":
                    copyOrMove(ex, f, "MOVE".equals(ex.getRequestMethod()));
                    break;
                default:
                    send(ex, 405, null);
            }
        } finally {
            ex.close();
        }
    }

    private void copyOrMove(HttpExchange ex, File f, boolean move) throws IOException {
        String dest = ex.getRequestHeaders().getFirst("Destination");
        if (!f.exists() || dest == null) {
            send(ex, f.exists() ? 400 : 404, null);
            return;
        }
        File to = toFile(URI.create(dest).getRawPath());
        boolean existed = to.exists();
        // A missing Overwrite header counts as F here, so an existing destination always gives
        // 412; WebDAV treats a missing Overwrite header as T and overwrites.
        if (existed && !"T".equals(ex.getRequestHeaders().getFirst("Overwrite"))) {
            send(ex, 412, null);
            return;
        }
        if (!to.getParentFile().isDirectory()) {
            send(ex, 409, null);
            return;
        }
        if (existed)
            delete(to);
        if (move)
            Files.move(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        else
            copy(f, to);
        send(ex, existed ? 204 : 201, null);
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdir();
            for (File c : from.listFiles())
                copy(c, new File(to, c.getName()));
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static boolean delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        return f.delete();
    }

    private void propfind(HttpExchange ex, String path, File f) throws IOException {
        if (!f.exists()) {
            send(ex, 404, null);
            return;
        }
        List<File> files = new ArrayList<>();
        files.add(f);
        // Any Depth other than 0 lists only the direct children in this stub, including infinity
        // and a missing header; WebDAV takes a PROPFIND without Depth as infinity.
        if (f.isDirectory() && !"0".equals(ex.getRequestHeaders().getFirst("Depth")))
            for (File c : f.listFiles())
                files.add(c);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
        String dir = f.isDirectory() && !path.endsWith("/") ? path + "/" : path;
        for (File c : files) {
            String href = c == f ? dir : dir + URLEncoder.encode(c.getName(), StandardCharsets.UTF_8).replace("+", "%20")
                    + (c.isDirectory() ? "/" : "");
            sb.append("<D:response><D:href>").append(href).append("</D:href><D:propstat><D:prop>")
                    .append("<D:creationdate>").append(format("yyyy-MM-dd'T'HH:mm:ss'Z'", c)).append("</D:creationdate>")
                    .append("<D:getlastmodified>").append(format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", c)).append("</D:getlastmodified>");
            if (c.isDirectory())
                sb.append("<D:resourcetype><D:collection/></D:resourcetype>");
            else
                sb.append("<D:resourcetype/><D:getcontentlength>").append(c.length()).append("</D:getcontentlength>")
                        .append("<D:getcontenttype>application/octet-stream</D:getcontenttype>");
            sb.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
        }
        sb.append("</D:multistatus>\n");
        ex.getResponseHeaders().add("Content-Type", "application/xml; charset=utf-8");
        send(ex, 207, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String format(String pattern, File f) {
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(new Date(f.lastModified()));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
    }
}
