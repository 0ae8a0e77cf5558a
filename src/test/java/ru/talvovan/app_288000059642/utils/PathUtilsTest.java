/*
 * Checks how PathUtils.FilePath splits a path string into a prefix and segments and rebuilds it as
 * a full path, URL, parent and name. It also checks how server hrefs are placed under a root URL
 * and how the static isInside compares two paths. Every case feeds its input through setPath and
 * then asserts on the results.
 */
package ru.talvovan.app_288000059642.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PathUtilsTest {

    /**
     * setPath is the only way these tests feed input, so every case parses through the same code.
     */
    private static PathUtils.FilePath path(String s) {
        PathUtils.FilePath p = new PathUtils.FilePath();
        p.setPath(s);
        return p;
    }

    @Test
    public void rebuildsUrlsKeepingHostAndEncodedSegments() {
        // The input mixes an already encoded segment with a raw space: the encoded one is kept as
        // it is, the raw space is rebuilt as %20, and getName still returns it decoded.
        PathUtils.FilePath p = path("http://127.0.0.1:8080/dav/my%20docs/a b.txt");
        assertEquals("http://127.0.0.1:8080", p.prefix);
        assertEquals(Arrays.asList("dav", "my%20docs", "a b.txt"), p.segments);
        assertEquals("http://127.0.0.1:8080/dav/my%20docs/a%20b.txt", p.getPath());
        assertEquals("http://127.0.0.1:8080/dav/my%20docs/a%20b.txt", p.toUrl());
        // The parent keeps its trailing separator.
        assertEquals("http://127.0.0.1:8080/dav/my%20docs/", p.getParentPath());
        assertEquals("a b.txt", p.getName());
        assertEquals("a%20b.txt", p.getLastSegment(true));
    }

    @Test
    public void keepsTheSeparatorOfSharedFolderPaths() {
        // As a Java literal this is \\file.server\docs\report.txt; the rebuilt path and parent
        // keep backslashes rather than turning them into slashes.
        PathUtils.FilePath p = path("\\\\file.server\\docs\\report.txt");
        assertEquals("\\\\file.server", p.prefix);
        assertEquals("\\\\file.server\\docs\\report.txt", p.getPath());
        assertEquals("\\\\file.server\\docs\\", p.getParentPath());
    }

    @Test
    public void placesServerHrefsUnderTheRootUrl() {
        PathUtils.FilePath root = path("http://h:1/dav/");
        assertEquals("http://h:1/dav/docs/", path("/dav/docs/").getRelativePath(root));
        assertEquals("http://h:1/dav/docs/a.txt", path("/dav/docs/a.txt").getRelativePath(root));
        assertTrue(path("/dav/docs/a.txt").isDescendantOf(root));
        assertFalse(path("/dav/").isDescendantOf(root));
    }

    @Test
    public void insideComparesSegmentsIgnoringCaseAndEncoding() {
        // "My Docs" matches "my%20docs", so segments are compared after decoding and ignoring
        // case.
        assertTrue(PathUtils.isInside("http://h/dav/My Docs", "http://h/dav/my%20docs/a.txt"));
        assertTrue(PathUtils.isInside("http://h/dav/", "http://h/dav/"));
        assertFalse(PathUtils.isInside("http://h/dav/docs", "http://h/dav/"));
        // "docs" against "docs2" fails, so the match is by whole segment and not by string prefix.
        assertFalse(PathUtils.isInside("http://h/dav/docs", "http://h/dav/docs2/a.txt"));
        assertEquals(Arrays.asList("docs", "a.txt"), path("http://h/DAV/docs/a.txt").getExtraSegments(path("http://h/dav")));
        // A different scheme gives null rather than an empty list.
        assertEquals(null, path("https://h/dav/docs").getExtraSegments(path("http://h/dav")));
    }
}
