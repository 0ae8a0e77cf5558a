/*
 * Checks how message markup is turned into styled text, plain previews and parsed message JSON.
 * renderAsChat renders the text as the chat list does, and the tests read the result's bold and
 * link spans and their ranges. JsonUtils.MessageData is parsed from JSON, from plain text and from
 * malformed input, and is reused between parses.
 */
package ru.talvovan.app_288000059642.bbcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;

import ru.talvovan.app_288000059642.utils.JsonUtils;

@RunWith(RobolectricTestRunner.class)
public class BbcodeParserTest {

    /** The chat list renders each message body this way (MessageListAdapter). */
    private static Spanned renderAsChat(String text) {
        // The paint's text size matches the 30 passed to parseBbcode.
        TextPaint paint = new TextPaint();
        paint.setTextSize(30);
        return (Spanned) StringUtils.parseBbcode(text, 30, new HashSet<String>(), 100, 100,
                new ArrayList<String>(), null, -1, paint, true);
    }

    @Test
    public void chatMessageMarkupBecomesStyledTextAndLinks() {
        // A stored message is JSON with the text under "message" (JsonUtils.MessageData).
        JsonUtils.MessageData data = new JsonUtils.MessageData();
        // Only the "message" field is rendered; the two leading zeros are left as the app passes
        // them.
        data.parse(0, 0, "{\"message\":\"[b]Hi[/b] see [url=https://example.org/a]site[/url] now\"}");
        Spanned s = renderAsChat(data.getMessage());
        String text = s.toString();
        // Tags are removed and a link keeps only its label as the visible text.
        assertEquals("Hi see site now", text);
        StyleSpan[] bold = s.getSpans(0, s.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals("Hi", text.substring(s.getSpanStart(bold[0]), s.getSpanEnd(bold[0])));
        URLSpan[] links = s.getSpans(0, s.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://example.org/a", links[0].getURL());
        assertEquals("site", text.substring(s.getSpanStart(links[0]), s.getSpanEnd(links[0])));
    }

    @Test
    public void aLinkWithoutTextShowsItsAddressAndLaterMarkupStaysInPlace() {
        Spanned s = renderAsChat("[url=https://e.org/x][/url] and [b]bold[/b]");
        String text = s.toString();
        // An empty link is shown as its address, so the bold span after it is shifted by the
        // address's length.
        assertEquals("https://e.org/x and bold", text);
        StyleSpan[] bold = s.getSpans(0, s.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals("bold", text.substring(s.getSpanStart(bold[0]), s.getSpanEnd(bold[0])));
    }

    @Test
    public void previewsDropTheMarkupAndShortenLongText() {
        // Tags are dropped, keeping their inner text, including a link's label.
        assertEquals("Hi red x", BbcodeParser.toPlainText("[b]Hi[/b] [color=#ff0000]red[/color] [url=https://e.org]x[/url]"));
        // A message of only a picture has no preview text: the notification shows the placeholder.
        assertEquals("*Новое сообщение*", BbcodeParser.toPostPreview("[img]https://e.org/p.png[/img]"));
        // Thirty words of five characters give 150 characters, long enough that the preview must
        // be cut.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 30; i++)
            longText.append("word ");
        String preview = BbcodeParser.toPostPreview("[i]" + longText + "[/i]");
        // A cut preview starts with the original words and ends with the marker that shows more
        // text exists.
        assertTrue(preview, preview.endsWith("<ещё>") && preview.startsWith("word word"));
        assertTrue(preview, preview.length() < longText.length());
    }

    @Test
    public void messageJsonCarriesRepostAndIds() {
        JsonUtils.MessageData data = new JsonUtils.MessageData();
        data.parse(0, 0, "{\"message\":\"look\",\"talvovan_material_id\":\"77\","
                + "\"repost_info\":{\"reposter_name\":\"Ann\",\"original_title\":\"T\",\"original_date\":\"100\"}}");
        assertEquals("look", data.getMessage());
        assertEquals("77", data.materialId);
        JsonUtils.RepostInfo repost = new JsonUtils.RepostInfo(data.repostFields);
        assertEquals("Ann", repost.reposterName);
        assertEquals("T", repost.title);
        // original_date arrives as the string "100" and is read as a number.
        assertEquals(100, repost.originalDate);
        // The same instance read again must not keep the repost of the earlier message; plain
        // text and broken JSON are shown as they are.
        data.parse(0, 0, "plain [b]text[/b]");
        assertEquals("plain [b]text[/b]", data.getMessage());
        // A second parse must clear repostFields left by the earlier JSON.
        assertEquals(null, data.repostFields);
        data.parse(0, 0, "{broken");
        assertEquals("{broken", data.getMessage());
    }
}
