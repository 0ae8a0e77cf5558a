/*
 * Parses path strings (Windows drive paths, \\server shares, http/https URLs or plain relative
 * paths) into a FilePath. A FilePath holds a prefix, a list of non-empty segments, a separator and
 * a trailing-separator flag, and can be compared or rebuilt. setPath must run before any other
 * FilePath method, since it fills every field through parsePrefix. Comparisons in equals,
 * startsWithPath and getExtraSegments match segments case-insensitively and also accept a match
 * after URL-encoding either side; only getExtraSegments also requires equal prefixes. The builders
 * join the prefix and segments back with the stored separator, optionally encoding or decoding
 * each segment.
 */
package ru.talvovan.app_288000059642.utils;

import java.util.ArrayList;

import okhttp3.Request;

import ru.talvovan.app_288000059642.bbcode.StringUtils;

public class PathUtils {

    /**
     * Accepts either slash kind, whatever the path's own style; null gives false.
     */
    public static boolean endsWithSeparator(String path)
    {
        if(path == null)
            return false;

        return (path.endsWith("/") || path.endsWith("\\"));
    }

    // true if insideToPath starts with all segments of path (equal paths included)
    public static boolean isInside(String path, String insideToPath)
    {
        // Empty inputs give false rather than matching everything.
        if(StringUtils.isEmpty(path) || StringUtils.isEmpty(insideToPath))
            return false;

        FilePath fp1 = new FilePath();
        fp1.setPath(path);

        FilePath fp2 = new FilePath();
        fp2.setPath(insideToPath);

        // Only segments are compared, so differing prefixes do not prevent a match.
        return fp2.startsWithPath(fp1, true);
    }

    public static class FilePath
    {
        /**
         * Drive, share or scheme-plus-host part found by parsePrefix; empty when no prefix form is
         * recognized.
         */
        String prefix;
        String fullPath;
        ArrayList<String> segments;
        /**
         * Backslash if the path contained any backslash, otherwise '/'; the builders use it when
         * rebuilding.
         */
        char separator;
        /**
         * Taken from the raw string; of the builders, only getRelativePath puts the trailing
         * separator back.
         */
        boolean hasTrailingSeparator;


        /**
         * Skips empty segments, the same way parsePrefix drops empty tokens, and creates the list
         * on first use.
         */
        public void addSegment(String segment)
        {
            if(StringUtils.isEmpty(segment))
                return;

            if(segments == null)
                segments = new ArrayList<String>();

            segments.add(segment);
        }

        /**
         * Parses the prefix of a path string and collects its segments.
         * Can be a full path (with drive letter), shared folder path or url like path.
         */
        public String parsePrefix(String path, ArrayList<String> segments)
        {
            StringUtils.Tokenizer t = new StringUtils.Tokenizer(path);

            String resultPrefix = null;
            String lc = path.toLowerCase();

            // UNC form: the prefix is the two backslashes plus the first token, the server name.
            if(path.startsWith("\\\\"))
            {
                // \\server\segments
                t.skip(2);
                resultPrefix = String.format("%s%s", "\\\\", t.nextToken());
            }
            else if(lc.startsWith("https://"))
            {
                // https://server/segments
                t.skip("https://".length());
                resultPrefix = String.format("%s%s", "https://", t.nextToken());
            }
            else if(lc.startsWith("http://"))
            {
                // http://server/segments
                t.skip("http://".length());
                resultPrefix = String.format("%s%s", "http://", t.nextToken());
            }
            else if(path.length() >= 2 && StringUtils.isDriveLetter(path.charAt(0), false) && path.charAt(1) == ':')
            {
                // c:\path | c:/path
                char nextSeparator  = (path.length() > 2) ? path.charAt(2) : '\0';

                if(nextSeparator == '\\' || nextSeparator == '/' || nextSeparator == '\0')
                {
                    int prefixLength = Math.min(3, path.length());
                    t.skip(prefixLength);

                    resultPrefix = path.substring(0, prefixLength);
                }
            }

            // parse segments
            while (!t.atEnd())
            {
                String name = t.nextToken();

                // Empty tokens are dropped, so doubled separators create no empty segments. The
                // segments argument may be null, in which case only the prefix is computed.
                if(!name.equals(""))
                {
                    if(segments != null)
                        segments.add(name);
                }
            }

            if(resultPrefix == null)
                resultPrefix = "";

            return  resultPrefix;
        }

        public String getName()
        {
            return getLastSegment(false);
        }

        /**
         * Returns the last segment, or an empty string when there are none; encode applies URL
         * segment encoding.
         */
        public String getLastSegment(boolean encode)
        {
            if (segments != null && segments.size() > 0)
            {
                String seg = segments.get(segments.size()-1);
                if(encode)
                    return StringUtils.encodeUrlSegment(seg);
                else
                    return seg;
            }
            else
            {
                return "";
            }
        }

        public String getPath()
        {
            return buildPath(false);
        }

        /**
         * Compares segments only; prefix, separator and trailing flag are ignored. Segments match
         * by the same case-insensitive, encode-either-side rule as startsWithPath.
         */
        @Override
        public boolean equals(Object e) {

            if (this == e) {
                return true;
            }
            if (e == null || FilePath.class != e.getClass()) {
                return false;
            }

            FilePath eTyped = (FilePath)e;

            if(segmentCount() != eTyped.segmentCount())
                return false;

            for(int i=0; i<segmentCount(); i++)
            {
                boolean ok = false;
                String my = segments.get(i);
                String comp = eTyped.segments.get(i);

                // very lazy compartion with url decoding may be wrong
                ok = my.equalsIgnoreCase(comp);
                if(!ok)    ok = StringUtils.encodeUrlSegment(my).equalsIgnoreCase(comp);
                if(!ok)    ok = StringUtils.encodeUrlSegment(comp).equalsIgnoreCase(my);

                if(!ok)
                    return false;
            }

            return true;
        }

        /**
         * The prefix comes first: one not already ending in a separator is URL-encoded and
         * followed by the separator. Segments are then joined by the separator with none at the
         * end, each decoded when decodeSegment is true and encoded otherwise; hasTrailingSeparator
         * is not applied.
         */
        public String buildPath(boolean decodeSegment)
        {
            String p = prefix;

            if(!endsWithSeparator(p))
                p = String.format("%s%s", StringUtils.encodeUrlSegment(p), separator);

            int segs = this.segmentCount();

            for(int i=0; i<segs; i++)
            {
                if(decodeSegment)
                    p = String.format("%s%s", p, StringUtils.decodeUrlSegment(segments.get(i)));
                else
                    p = String.format("%s%s", p, StringUtils.encodeUrlSegment(segments.get(i)));

                if(i != segs-1)
                    p = String.format("%s%s", p, separator);
            }

            return p;
        }

        /**
         * Uses the same prefix handling as buildPath, then every segment but the last, always
         * encoded and each followed by the separator, so the result ends in a separator. With one
         * segment or none, only the prefix part remains.
         */
        public String getParentPath()
        {
            String parentPath = prefix;

            if(!endsWithSeparator(parentPath))
                parentPath = String.format("%s%s", StringUtils.encodeUrlSegment(parentPath), separator);

            int segs = segmentCount();

            for(int i = 0; i < segs - 1; i++)
                parentPath = String.format("%s%s", String.format("%s%s", parentPath, StringUtils.encodeUrlSegment(segments.get(i))), separator);

            return parentPath;
        }

        /**
         * Builds the encoded path and lets OkHttp's Request.Builder parse it. url(String) throws
         * IllegalArgumentException when the text is not a valid http or https URL, so only
         * URL-style paths should call this. Returns OkHttp's normalized form of the URL.
         */
        public String toUrl()
        {
            Request.Builder b = new Request.Builder();
            String path = buildPath(false);
            String result;

            b.url(path);
            result = b.build().url().toString();

            return result;
        }

        // parent segments of this path joined onto the prefix and separator of fp2
        public String joinWith(FilePath fp2)
        {
            String p = fp2.prefix;

            if(!endsWithSeparator(p))
                p = String.format("%s%s", p, fp2.separator);

            int segs = this.segmentCount();
            int iLast = segs-1;

            // Segments are copied as stored, not encoded; segments a, b, c with fp2 prefix c:\ and
            // a backslash separator give c:\a\b\. With zero or one segment, only the prefix and
            // separator remain.
            for(int i=0; i<iLast; i++)
                p = String.format("%s%s%s", p, segments.get(i), fp2.separator);

            return p;
        }

        public int segmentCount()
        {
            if(segments == null || segments.size() == 0)
                return 0;

            return segments.size();
        }

        /**
         * Returns this path's segments beyond fp2's when fp2 is a leading part of this path: a/b/c
         * against a gives b, c, and an equal path gives an empty list. Returns null when fp2 is
         * null, the prefixes differ (an exact, case-sensitive check), this path is shorter, or a
         * leading segment differs.
         */
        public ArrayList<String> getExtraSegments(FilePath fp2)
        {
            if(fp2 == null)
                return null;

            if(!prefix.equals(fp2.prefix))
                return null;

            int count1 = segmentCount();
            int count2 = fp2.segmentCount();

            // compare count
            if(count1 < count2)
                return null;

            // compare first few segs
            for(int i=0; i<count2; i++)
            {
                boolean ok = false;
                String s1 = segments.get(i);
                String s2 = fp2.segments.get(i);

                // very lazy compartion with url decoding may send correct
                ok = s1.equalsIgnoreCase(s2);
                if(!ok)    ok = StringUtils.encodeUrlSegment(s1).equalsIgnoreCase(s2);
                if(!ok)    ok = StringUtils.encodeUrlSegment(s2).equalsIgnoreCase(s1);

                if(!ok)
                    return null;
            }

            // add extra segemnts
            ArrayList<String> extraSegments = new ArrayList<String>();

            for(int i=count2; i<count1; i++)
                extraSegments.add(segments.get(i));

            return extraSegments;
        }

        public String getRelativePath(FilePath fp2)
        {
            String parent = joinWith(fp2);
            int segsCount = segmentCount();

            String relPath = parent;

            if(segsCount > 0)
                relPath = String.format("%s%s", relPath, segments.get(segsCount-1));

            if(hasTrailingSeparator)
                relPath = String.format("%s%s", relPath, fp2.separator);

            return relPath;
        }

        public boolean isDescendantOf(FilePath fp2)
        {
            return startsWithPath(fp2, false);
        }

        /**
         * With allowEqual false, a path with the same number of segments is rejected before any
         * comparison, so a path is never its own descendant.
         */
        public boolean startsWithPath(FilePath fp2, boolean allowEqual)
        {
            int count2 = fp2.segmentCount();

            if(allowEqual)
            {
                if(segmentCount() < count2)
                    return false;
            }
            else
            {
                if(segmentCount() <= count2)
                    return false;
            }

            for(int i=0; i<count2; i++)
            {
                boolean ok = false;
                String s1 = segments.get(i);
                String s2 = fp2.segments.get(i);

                // very lazy compartion with url decoding may send correct
                ok = s1.equalsIgnoreCase(s2);
                if(!ok)    ok = StringUtils.encodeUrlSegment(s1).equalsIgnoreCase(s2);
                if(!ok)    ok = StringUtils.encodeUrlSegment(s2).equalsIgnoreCase(s1);

                if(!ok)
                    return false;
            }

            return true;
        }

        public void setPath(String path)
        {
            this.fullPath = path;

            separator = '\0';
            this.hasTrailingSeparator = PathUtils.endsWithSeparator(path);

            if(segments != null)
                segments.clear();
            else
                segments = new ArrayList<String>();

            this.prefix = parsePrefix(path, segments);
            this.separator = (path.indexOf("\\") > -1) ? '\\' : '/';
        }

    }

}
