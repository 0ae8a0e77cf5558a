/*
 * Covers two paths of WebDavClient. One feeds a hand-written multistatus XML to
 * DirectoryListing.parseResponse and checks the order, kind, href, size and date of each entry.
 * The other starts the stub WebDavServer over an empty temporary folder and checks the error
 * message the client keeps after each request for a missing resource.
 */
package ru.talvovan.app_288000059642.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.stub.WebDavServer;

@RunWith(RobolectricTestRunner.class)
public class WebDavClientTest {

    /**
     * Gives each test a fresh empty directory, so nothing the client asks the server for exists.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * There are four responses: the listed folder itself, marked a collection by its resourcetype;
     * a file whose name has an encoded space; a file with only a length; and "zeta", which is a
     * directory only by its content type httpd/unix-directory.
     */
    private static final String MULTISTATUS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<d:multistatus xmlns:d=\"DAV:\">"
            + "<d:response><d:href>/dav/docs/</d:href><d:propstat><d:prop><d:resourcetype><d:collection/></d:resourcetype>"
            + "</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>"
            + "<d:response><d:href>/dav/docs/b%20c.txt</d:href><d:propstat><d:prop>"
            + "<d:getcontentlength>12</d:getcontentlength><d:getlastmodified>Tue, 15 Dec 2026 10:00:00 GMT</d:getlastmodified>"
            + "<d:getcontenttype>text/plain</d:getcontenttype></d:prop></d:propstat></d:response>"
            + "<d:response><d:href>/dav/docs/a.txt</d:href><d:propstat><d:prop><d:getcontentlength>3</d:getcontentlength>"
            + "</d:prop></d:propstat></d:response>"
            + "<d:response><d:href>/dav/docs/zeta</d:href><d:propstat><d:prop>"
            + "<d:getcontenttype>httpd/unix-directory</d:getcontenttype></d:prop></d:propstat></d:response>"
            + "</d:multistatus>";

    @Test
    public void parsesMultistatusIntoResources() {
        WebDavClient.DirectoryListing listing = new WebDavClient.DirectoryListing("http://h:1/dav/");
        listing.parseResponse("http://h:1/dav/docs/", MULTISTATUS);
        ArrayList<WebDavClient.ResourceInfo> e = listing.entries;

        assertEquals(4, e.size());
        // the folder asked for stays first; folders come before files, then names in order
        String[] names = {"docs", "zeta", "a.txt", "b c.txt"};
        // zeta is expected to be a directory even though it has no collection resourcetype.
        boolean[] dirs = {true, true, false, false};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], e.get(i).name);
            assertEquals(dirs[i], e.get(i).isDirectory());
        }
        // the listed folder's own entry leads up to its parent
        assertEquals("http://h:1/dav/", e.get(0).getResourceHref());
        // Each href becomes absolute, using the scheme and host of the URL the listing was built
        // with, and keeps its encoding.
        assertEquals("http://h:1/dav/docs/zeta", e.get(1).getResourceHref());
        assertEquals("http://h:1/dav/docs/b%20c.txt", e.get(3).getResourceHref());
        // The size comes from getcontentlength, here 12.
        assertEquals(12, e.get(3).getSize());
        assertEquals("Tue, 15 Dec 2026 10:00:00 GMT", e.get(3).getLastModified());
        // A missing getlastmodified reads as an empty string, not null.
        assertEquals("", e.get(2).getLastModified());
    }

    @Test
    public void namesWhatIsMissing() throws Exception {
        WebDavServer server = new WebDavServer(tmp.getRoot(), null, null);
        server.start();
        // The finally block stops the server even when an assertion fails.
        try {
            String root = server.getRootUrl();
            WebDavClient client = new WebDavClient(root, "", "");
            client.getResourceInfo(root + "gone.txt");
            assertEquals("Файл не найден", client.getErrorMessage());
            client.getResourceInfo(root + "gone/");
            assertEquals("Папка не найдена", client.getErrorMessage());
            // Opening a missing file gives null, and the message speaks of a wrong response code
            // instead of a missing file.
            assertNull(client.getFileInputStream(root + "gone.txt"));
            assertEquals("Неправильный код ответа", client.getErrorMessage());
            assertFalse(client.copyResource(root + "gone.txt", root + "other.txt"));
            // None of the failures above sets the authentication-failure flag.
            assertFalse(client.hasAuthFailure());
        } finally {
            server.stop();
        }
    }
}
