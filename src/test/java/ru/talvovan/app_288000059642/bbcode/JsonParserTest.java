package ru.talvovan.app_288000059642.bbcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    @Test
    public void storedRecordsReadBackTheirValues() {
        // ObjectStore writes its values with appendEntry and reads them with hasNext/nextKey/nextValue.
        StringBuilder sb = new StringBuilder();
        JsonParser.appendEntry(sb, "name", "A <b> & \"c\"");
        JsonParser.appendEntry(sb, "inner", "<x>1</x>");
        JsonParser.appendInt(sb, "count", 42);
        JsonParser p = new JsonParser(sb.toString());
        HashMap<String, String> read = new HashMap<>();
        while (p.hasNext())
            read.put(p.nextKey(), p.nextValue());
        assertEquals("A <b> & \"c\"", read.get("name"));
        assertEquals("<x>1</x>", read.get("inner"));
        assertEquals(3, read.size());
        assertEquals(42, JsonParser.getInt(sb.toString(), "count", -1));
        assertEquals("def", JsonParser.getString(sb.toString(), "missing", "def"));
    }

    @Test
    public void nestedAndSimilarTagsKeepToTheirLevel() {
        String content = "<a><a>in</a><b>x</b></a><ab>2</ab><b>top</b><c/>";
        HashMap<String, String> map = JsonParser.parseMap(content);
        assertEquals("<a>in</a><b>x</b>", map.get("a"));
        assertEquals("2", map.get("ab"));
        assertEquals("top", map.get("b"));
        assertEquals("", map.get("c"));
        // extractValue picks the first entry of exactly that name, whatever its level.
        assertEquals("x", JsonParser.extractValue(content, "b", null));
        assertEquals("2", JsonParser.extractValue("<abc>1</abc><ab>2</ab>", "ab", null));
        assertNull(JsonParser.extractValue(content, "zz", null));
    }

    @Test
    public void optionListsGiveValuesAttributesAndText() {
        // The registration screens read their country and company-type lists this way.
        JsonParser p = new JsonParser("<option value=\"\">Choose</option>\n"
                + " <option data-code=\"+7\" selected=\"\" value=\"2\">Ru</option>\n"
                + " <option value='3' selected>Kz &amp; Co</option><br/>");
        List<String> seen = new ArrayList<>();
        while (p.next())
            seen.add(p.getAttribute("value", "-") + "|" + p.getAttribute("data-code", "-") + "|"
                    + p.getAttribute("selected", null) + "|" + p.getText());
        assertEquals("[|-|null|Choose, 2|+7||Ru, 3|-||Kz & Co, -|-|null|]", seen.toString());
    }
}
