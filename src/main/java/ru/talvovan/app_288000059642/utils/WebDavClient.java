/*
 * Runs WebDAV requests (PROPFIND, MKCOL, PUT, GET, DELETE, MOVE, COPY) through one OkHttp client
 * that answers authentication challenges with NTLM credentials. Each request method first resets
 * the shared fields action, url, statusCode and errorMessage, then records its own. After a call,
 * hasAuthFailure and getErrorMessage describe only the most recent request, so they must be read
 * before the next one starts. PROPFIND replies are parsed into a DirectoryListing of ResourceInfo
 * entries. The listing keeps the entry parsed first at the top and sorts the rest with directories
 * ahead of files.
 */
package ru.talvovan.app_288000059642.utils;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_MULT_CHOICE;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;

// Класс для выполнения методов WebDAV
public class WebDavClient {
    /**
     * Label and target of the last request; they are read only by the log lines in
     * getErrorMessage.
     */
    private String action;
    private String url;

    private OkHttpClient httpClient;

    /**
     * Holds 0 until a response arrives, so it stays 0 when the request throws before any reply.
     */
    private int statusCode;
    /**
     * Set only on exceptions and on a 404 from getResourceInfo; a plain non-2xx reply leaves it
     * null.
     */
    private String errorMessage;

    /**
     * Base path for every DirectoryListing built here; entry hrefs are made relative to it.
     */
    private String rootUrl;

    private String authUser;
    private String authPassword;

    private String authDomain;
    private String authRealm;

    // Конструктор
    public WebDavClient(String rootUrl, String login, String password) {
        // Uses empty domain and realm for the NTLM credentials.
        this(rootUrl, login, password, "", "");
    }

    // Конструктор
    public WebDavClient(String rootUrl, String user, String password, String domain, String realm) {
        this.rootUrl = rootUrl;
        this.authUser = user;
        this.authPassword = password;
        this.authDomain = domain;
        this.authRealm = realm;

        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // OkHttp calls the authenticator when a server replies with an authentication
            // challenge, and the authenticator resends the request with these credentials.
            builder.authenticator(new NtlmAuthenticator(authUser, authPassword, authDomain, authRealm));

            // Limits the client to HTTP/1.1, because NTLM's handshake is tied to a single
            // connection and does not fit HTTP/2 multiplexing.
            builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
            httpClient = builder.build();
        }
        catch (Exception ignored) {
            // With no client, every request method throws inside its try block and takes its
            // failure path.
            httpClient = null;
        }
    }

    // Удаление папки
    public boolean deleteDirectory(String folderUrl) {
        // Each request method starts by clearing the previous result, so stale errors or codes are
        // never reported for the new call.
        errorMessage = null;
        statusCode = 0;
        action = "deleteDir";
        url = folderUrl;

        try {
            Request.Builder requestBuilder = new Request.Builder().url(folderUrl);
            // DELETE carries no body; the server is expected to remove a collection together with
            // its contents.
            requestBuilder.method("DELETE", null);
            Request request = requestBuilder.build();
            Response response = httpClient.newCall(request).execute();
            statusCode = response.code();
            response.close();

            // Success is any 2xx code, for example 204 No Content.
            return isSuccessCode(statusCode);
        }
        catch (Exception ex) {
            AppLogger.logException(ex);
            errorMessage = String.format("Ошибка запроса удаления ресурса \"%s\"", StringUtils.nullSafe(folderUrl));
            AppLogger.logError("WEBDAVCL", errorMessage);
        }

        return false;
    }

    // Перемещение (переименование) ресурса
    public boolean moveResource(String url, String dest) {
        errorMessage = null;
        statusCode = 0;
        action = "moveResource";
        this.url = url;

        try {
            Request.Builder requestBuilder = new Request.Builder().url(url);
            requestBuilder.method("MOVE", null);
            // Destination names the target URL, and Overwrite "T" lets an existing resource at
            // that target be replaced instead of failing.
            requestBuilder.header("Destination", dest);
            requestBuilder.header("Overwrite", "T");
            Request request = requestBuilder.build();
            Response response = httpClient.newCall(request).execute();
            statusCode = response.code();
            response.close();

            return isSuccessCode(statusCode);
        }
        catch (Exception ex) {
            AppLogger.logException(ex);
            errorMessage = String.format("Ошибка запроса перемещения ресурса \"%s\"", StringUtils.nullSafe(url));
            AppLogger.logError("WEBDAVCL", errorMessage);
        }

        return false;
    }

    // Переименование файла внутри сервиса
    public boolean renameResource(String oldPath, String newPath) {
        errorMessage = null;
        statusCode = 0;
        action = "renameResource";
        url = oldPath;

        try {
            // Sends the same MOVE request as moveResource; only the action label and the error
            // text differ.
            Request.Builder requestBuilder = new Request.Builder().url(oldPath);
            requestBuilder.method("MOVE", null);
            requestBuilder.header("Destination", newPath);
            requestBuilder.header("Overwrite", "T");
            Request request = requestBuilder.build();
            Response response = httpClient.newCall(request).execute();
            statusCode = response.code();
            response.close();

            return isSuccessCode(statusCode);
        }
        catch (Exception ex) {
            AppLogger.logException(ex);
            errorMessage = String.format("Ошибка запроса переименования ресурса \"%s\"", StringUtils.nullSafe(oldPath));
            AppLogger.logError("WEBDAVCL", errorMessage);
        }

        return false;
    }

    // Скачивание файла
    public InputStream getFileInputStream(String fileUrl) {
        errorMessage = null;
        statusCode = 0;
        action = "getFileInputStream";
        url = fileUrl;

        try {
            Request.Builder requestBuilder = new Request.Builder().url(fileUrl);
            Request request = requestBuilder.build();
            // The response is not closed on success, because its body stream is handed to the
            // caller, who must close that stream to release the connection.
            Response response = httpClient.newCall(request).execute();
            statusCode = response.code();

            if (isSuccessCode(statusCode)) {
                return response.body().byteStream();
            } else {
                // No errorMessage is set here, so a later getErrorMessage call takes its fallback
                // branch: it logs the state and returns the fixed text for an unexpected code.
                AppLogger.logError("WEBDAVCL", String.format("Ошибка запроса скачивания файла \"%s\" code=%d", fileUrl, statusCode));
                response.close();
                return null;
            }
        }
        catch (Exception ex) {
            AppLogger.logException(ex);
            errorMessage = String.format("Ошибка запроса скачивания файла \"%s\"", fileUrl);
            AppLogger.logError("WEBDAVCL", errorMessage);
            return null;
        }
    }

    // Получение списка ресурсов папки
    public DirectoryListing listDirectory(String folderUrl) {
        errorMessage = null;
        statusCode = 0;
        action = "makeDirListRequest";
        url = folderUrl;

        try {
            Request.Builder requestBuilder = new Request.Builder().url(folderUrl);
            requestBuilder.method("PROPFIND", null);
            // Depth 1 asks for the folder itself plus its direct children, but not deeper levels.
            requestBuilder.header("DEPTH", "1");
            Request request = requestBuilder.build();
            Response response = httpClient.newCall(request).execute();
            statusCode = response.code();
            // The body is read and parsed whatever the status code, so an error reply still yields
            // a listing, usually an empty one.
            String responseStr = response.body().string();
            DirectoryListing result = new DirectoryListing(rootUrl);
            result.parseResponse(folderUrl, responseStr);

            return result;
        }
        catch (Exception ex) {
            AppLogger.logException(ex);
            errorMessage = String.format("Ошибка выполнения запроса содержимого папки \"%s\"", folderUrl);
            AppLogger.logError("WEBDAVCL", errorMessage);

            return null;
        }
    }

    // Простая загрузка файла
    public boolean uploadFile(String fileUrl, String mimeType, byte[] fileData) {
        // The whole file is sent from memory; the listener does nothing, and a null MIME type
        // sends the body without a Content-Type.
        errorMessage = null;
        statusCode = 0;
        action = "loadFile";
        url = fileUrl;

        try {
            ProgressRequestBody body = new ProgressRequestBody(
                    RequestBody.create(mimeType != null ? MediaType.parse(mimeType) : null, fileData),
                    new ProgressRequestBody.ProgressListener() {
                        @Override
                        public void onProgress(long bytesWritten, long totalBytes) {
                            // NOP
                        }
                    }
            );

            Request.Builder requestBuilder = new Request.Builder().url(fileUrl);
            // PUT creates the file or replaces it at fileUrl.
            requestBuilder.put(body);
            Request request = requestBuilder.build();
            Response response = httpClient.newCall(request).execute();
            statusCode = response.code();
            response.close();

            return isSuccessCode(statusCode);
        }
        catch (Exception ex) {
            AppLogger.logException(ex);
            errorMessage = String.format("Ошибка запроса загрузки файла \"%s\"", fileUrl);
            AppLogger.logError("WEBDAVCL", errorMessage);
        }

        return false;
    }

    // Создание папки
    public boolean createDirectory(String folderUrl) {
        errorMessage = null;
        statusCode = 0;
        action = "createDirectory";
        url = folderUrl;

        try {
            Request.Builder requestBuilder = new Request.Builder().url(folderUrl);
            // MKCOL creates one collection; a reply such as 405 when the folder already exists
            // counts as failure.
            requestBuilder.method("MKCOL", null);
            Request request = requestBuilder.build();
            Response response = httpClient.newCall(request).execute();
            statusCode = response.code();
            response.close();

            return isSuccessCode(statusCode);
        }
        catch (Exception ex) {
            AppLogger.logException(ex);
            errorMessage = String.format("Ошибка выполнения запроса создания папки \"%s\"", folderUrl);
            AppLogger.logError("WEBDAVCL", errorMessage);
        }

        return false;
    }

    // Получение информации о ресурсе на сервисе
    public DirectoryListing getResourceInfo(String resUrl) {
        errorMessage = null;
        statusCode = 0;
        action = "makeSingleResInfoRequest";
        url = resUrl;

        try {
            Request.Builder requestBuilder = new Request.Builder().url(resUrl);
            requestBuilder.method("PROPFIND", null);
            // Depth 0 limits the reply to the resource itself.
            requestBuilder.header("DEPTH", "0");
            Request request = requestBuilder.build();
            Response response = httpClient.newCall(request).execute();
            statusCode = response.code();

            // A 404 is reported as a missing folder or a missing file, judged by the URL's shape.
            // For example, "/a/" and "/a/readme" count as folders, as does "/a/x." with its
            // trailing dot. "/a/x.txt" has a dot before its last character, so it counts as a
            // file.
            if (statusCode == HTTP_NOT_FOUND) {
                if (resUrl.endsWith("\\") || resUrl.endsWith("/")) {
                    errorMessage = "Папка не найдена";
                }
                else {
                    int lastDot = resUrl.lastIndexOf(".");
                    if ((lastDot < 0) || (lastDot >= resUrl.length() - 1))
                        errorMessage = "Папка не найдена";
                    else
                        errorMessage = "Файл не найден";
                }
            }

            // Even after a 404 the listing is still built and returned, so callers must check
            // getErrorMessage rather than test for null.
            String responseStr = response.body().string();
            DirectoryListing result = new DirectoryListing(rootUrl);
            result.parseResponse(resUrl, responseStr);

            return result;
        }
        catch (Exception ex) {
            AppLogger.logException(ex);
            errorMessage = String.format("Ошибка выполнения запроса проверки ресурса \"%s\"", StringUtils.nullSafe(resUrl));
            AppLogger.logError("WEBDAVCL", errorMessage);

            // On an exception the detailed request error goes only to the log; the stored message
            // is then replaced by the folder-or-file text, judged the same way as for a 404.
            if (resUrl.endsWith("\\") || resUrl.endsWith("/"))
                errorMessage = "Папка не найдена";
            else {
                int lastDot = resUrl.lastIndexOf(".");
                if ((lastDot < 0) || (lastDot >= resUrl.length() - 1))
                    errorMessage = "Папка не найдена";
                else
                    errorMessage = "Файл не найден";
            }
            return null;
        }
    }

    // Копирование ресурса
    public boolean copyResource(String url, String destUrl) {
        errorMessage = null;
        statusCode = 0;
        action = "copyResource";
        this.url = url;

        try {
            Request.Builder requestBuilder = new Request.Builder().url(url);
            requestBuilder.method("COPY", null);
            requestBuilder.header("Destination", destUrl);
            // Overwrite "T" lets the copy replace an existing resource at destUrl.
            requestBuilder.header("Overwrite", "T");
            Request request = requestBuilder.build();
            Response response = httpClient.newCall(request).execute();
            statusCode = response.code();
            response.close();

            return isSuccessCode(statusCode);
        }
        catch (Exception ex) {
            AppLogger.logException(ex);
            errorMessage = String.format("Ошибка запроса копирования ресурса \"%s\"", StringUtils.nullSafe(url));
            AppLogger.logError("WEBDAVCL", errorMessage);
        }

        return false;
    }

    // Показываем, что код HTTP соответствует ошибке аутентификации
    public boolean isAuthStatus(int code) {
        // Both 401 and 403 count as authentication failures.
        return ((code == HTTP_UNAUTHORIZED) || (code == HTTP_FORBIDDEN));
    }

    // Возвращает истину, если текущий статус соответствует ошибке аутентификации
    public boolean hasAuthFailure() {
        // Reflects only the most recent request; it is 0, and so false, when that request threw.
        return (isAuthStatus(statusCode));
    }

    // Проверяет код HTTP на соответствие успешному ответу
    public boolean isSuccessCode(int code) {
        // Accepts 200 through 299, for example 207 Multi-Status from PROPFIND; 300 and above are
        // rejected.
        return ((code >= HTTP_OK) && (code < HTTP_MULT_CHOICE));
    }

    // Текст ошибки последнего запроса; при наличии ошибки пишет состояние запроса в лог
    public String getErrorMessage() {
        // There are three outcomes. After a 2xx reply with no error it returns null and logs
        // nothing. With an errorMessage set it logs the state and returns that message. Otherwise,
        // for a non-2xx code or code 0 with no message, it logs and returns the fixed text.
        if (((errorMessage != null) || isSuccessCode(statusCode))) {
            boolean res = (errorMessage != null);

            if (res) {
                AppLogger.logError("WEBDAVCL", String.format("action=\"%s\" url=\"%s\" error=\"%s\" code=%d",
                        StringUtils.orDefault(action, "(null)"),
                        StringUtils.orDefault(url, "(null)"),
                        StringUtils.orDefault(errorMessage, "(null)"), statusCode));
            }

            return errorMessage;
        }

        AppLogger.logError("WEBDAVCL", String.format("action=\"%s\" url=\"%s\" error=\"%s\" code=%d",
                StringUtils.orDefault(action, "(null)"),
                StringUtils.orDefault(url, "(null)"),
                StringUtils.orDefault(errorMessage, "(null)"), statusCode));

        return "Неправильный код ответа";
    }

    public String getRootUrl() {
        return rootUrl;
    }

    // Класс, описывающий один ресурс
    public static class ResourceInfo {
        private boolean directory = false;
        public String name;
        DirectoryListing listing;
        String contentType;
        String contentLength;
        String creationDate;
        String lastModified;
        PathUtils.FilePath path;

        public ResourceInfo(DirectoryListing info) {
            listing = info;
            path = new PathUtils.FilePath();
        }

        // Получение надлежащим образом закодированного пути
        private String getEncodedPath() {
            // Derived from the name segment of the parsed href; it supplies the public name and
            // the sort key.
            return StringUtils.decodeUrlSegment(path.getName());
        }

        // Определение типа ресурса
        private boolean detectDirectory() {
            // A resource counts as a directory when its content type is "httpd/unix-directory" or
            // when its href ends with "/".
            return (contentType.equals("httpd/unix-directory") || path.fullPath.endsWith("/"));
        }

        // Получение длины содержимого
        public int getSize() {
            // A missing or empty content length is passed to intOrDefault with 0 as the default.
            return StringUtils.intOrDefault(contentLength, 0);
        }

        // Получение даты создания
        public String getCreationDate() {
            return StringUtils.orDefault(creationDate, "");
        }

        // Получение запроса для открытия текущего ресурса
        public String getHref() {
            // The href is expressed relative to the listing's base path.
            return path.getRelativePath(listing.basePath);
        }

        // Получение даты модификации
        public String getLastModified() {
            return StringUtils.orDefault(lastModified, "");
        }

        // Получение запроса для открытия родительской папки
        public String getParentHref() {
            // Returns "" for a resource that is not under the base path.
            if (!path.isDescendantOf(listing.basePath))
                return "";

            PathUtils.FilePath parentPath = new PathUtils.FilePath();
            parentPath.setPath(path.joinWith(listing.basePath));

            return StringUtils.decodeUrlSegment(parentPath.getName());
        }

        // Получение запроса для открытия ресурса
        public String getResourceHref() {
            String result = path.getRelativePath(listing.basePath);

            // The entry for the requested folder itself gets a path joined with the base, or null
            // when it lies outside the base; every other entry gets its relative path.
            if (isDirectory() && path.equals(listing.requestPath)) {
                if (path.isDescendantOf(listing.basePath))
                    result = path.joinWith(listing.basePath);
                else
                    result = null;
            }

            return result;
        }

        // true, если текущий ресурс - папка
        public boolean isDirectory() {
            return directory;
        }

        // Парсинг ответа на запрос PROPFIND
        public void parseProperties(String nameSpace, String content) {
            try {
                // The prefix comes from the multistatus tag, so with nameSpace "D" this looks for
                // "D:href", "D:getcontenttype" and so on.
                String normLink = TagParser.getTagValue(content, String.format("%s:href", nameSpace), "");

                path.setPath(normLink);
                contentType = TagParser.getTagValue(content, String.format("%s:getcontenttype", nameSpace), "");
                creationDate = TagParser.getTagValue(content, String.format("%s:creationdate", nameSpace), "");
                lastModified = TagParser.getTagValue(content, String.format("%s:getlastmodified", nameSpace), "");
                contentLength = TagParser.getTagValue(content, String.format("%s:getcontentlength", nameSpace), "");
                TagParser.getTagValue(content, String.format("%s:status", nameSpace), "");

                // Runs only after every property is read; if a TagParser call throws first,
                // directory stays false and name stays null.
                directory = detectDirectory();
                name = getEncodedPath();
            }
            catch (Exception ignored) {
                // NOP
            }
        }
    }

    // Класс, описывающий список объектов в запрошенной папке
    public static class DirectoryListing {
        /**
         * basePath is fixed from rootUrl; requestPath starts equal to it and is replaced by each
         * parseResponse call.
         */
        PathUtils.FilePath basePath;
        PathUtils.FilePath requestPath;
        ArrayList<ResourceInfo> entries;

        public DirectoryListing(String base) {
            basePath = new PathUtils.FilePath();
            basePath.setPath(base);
            requestPath = new PathUtils.FilePath();
            requestPath.setPath(base);
            String prefix = basePath.prefix;
            entries = new ArrayList<>();
        }

        // Парсинг полученного из запроса PROPFIND ответа
        public void parseResponse(String folderUrl, String content) {
            // Clearing first means a repeated parse replaces the entries instead of adding to
            // them.
            entries.clear();
            requestPath.setPath(folderUrl);

            try {
                TagParser parser = new TagParser(content);

                while (parser.hasNextTag()) {
                    String responseType = parser.nextTag();

                    if (!StringUtils.isBlank(responseType)) {
                        // Only a prefixed tag is accepted, since pos must exceed 0.
                        // "D:multistatus" gives prefix "D" and looks for "D:response" elements. An
                        // unprefixed "multistatus" yields no entries.
                        int pos = responseType.indexOf(":multistatus");

                        if (pos > 0) {
                            String prefix = responseType.substring(0, pos);
                            String responseEl = String.format("%s:response", prefix);
                            TagParser innerParser = new TagParser(parser.getInnerContent());

                            while (innerParser.hasNextTag()) {
                                String elementType = innerParser.nextTag();
                                if (StringUtils.isBlank(elementType)) {
                                    continue;
                                }

                                // Every other element at this level is skipped; each matching
                                // response becomes one entry, in reply order.
                                if (elementType.equals(responseEl)) {
                                    String elementProperties = innerParser.getInnerContent();

                                    ResourceInfo entry = new ResourceInfo(this);
                                    entry.parseProperties(prefix, elementProperties);
                                    entries.add(entry);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ignored) {
                // NOP
            }

            // Sorting runs even after a parse exception, over whatever entries were collected
            // before it.
            sortEntries();
        }

        // Сортировка списка ресурсов
        public void sortEntries() {
            // With fewer than three entries, the pinned first entry leaves at most one other, so
            // sorting could not change the order.
            if ((entries == null) || (entries.size() < 3)) {
                return;
            }

            // The entry parsed first is held aside and put back at index 0 after sorting. For
            // example, [self, b.txt, docs/] becomes [self, docs/, b.txt]. In a Depth 1 reply that
            // first entry is normally the requested folder.
            ResourceInfo first = entries.get(0);
            Collections.sort(entries, new ResourceComparator());
            entries.remove(first);
            entries.add(0, first);
        }

        // Компаратор списка ресурсов
        public static final class ResourceComparator implements Comparator<ResourceInfo> {
            @Override
            public int compare(ResourceInfo res1, ResourceInfo res2) {
                // Null entries sort after non-null ones.
                if ((res1 == null) && (res2 == null)) {
                    return 0;
                }

                if (res2 == null) {
                    return -1;
                }

                if (res1 == null) {
                    return 1;
                }

                // A directory always sorts before a file, whatever their names.
                if (res1.isDirectory() != res2.isDirectory()) {
                    if (res1.isDirectory()) {
                        return -1;
                    }

                    return 1;
                }

                // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                return res1.getEncodedPath().compareTo(res2.getEncodedPath());
            }
        }
    }

    // Хелпер для запроса в целях предоставления индикации хода закачивания файла
    public static class ProgressRequestBody extends RequestBody {
        public interface ProgressListener {
            void onProgress(long bytesWritten, long contentLength);
        }

        private final RequestBody delegate;
        private final ProgressListener listener;
        private long bytesWritten = 0;

        public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The total is read once per write, and each progress callback gets the same value.
            final long contentLength = contentLength();
            // Reset per write, so a body that is sent again, such as after an authentication
            // challenge, counts from zero.
            bytesWritten = 0;
            BufferedSink wrappedSink = Okio.buffer(new ForwardingSink(sink) {
                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    // Bytes are counted as they pass from the wrapping buffer to the real sink, so
                    // progress grows in buffered chunks rather than byte by byte.
                    bytesWritten += byteCount;
                    if (listener != null) {
                        listener.onProgress(bytesWritten, contentLength);
                    }
                    super.write(source, byteCount);
                }
            });

            delegate.writeTo(wrappedSink);
            // Without this flush, the last bytes held in the wrapping buffer would never reach the
            // request sink.
            wrappedSink.flush();
        }
    }
}
