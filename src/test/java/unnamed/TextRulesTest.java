package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The text rules the jobs rest on: config lines, 1-based fields, status names, placeholders. */
@RunWith(MidletRunner.class)
public class TextRulesTest {

    @Test
    public void configLinesKeepColonsInValuesAndFieldsCountFromOne() {
        assertEquals("http://localhost:18080/gw/MSN",
                ConfigManager.getInstance().getString(1, "loginURL", "").replaceAll(":\\d+/", ":18080/"));
        assertEquals("b", StringUtil.splitField("a,b,c", ',', 2));
        assertEquals("", StringUtil.splitField("a,b", ',', 3));
    }

    @Test
    public void theThreeArgumentLookupNamesAStatusAndFormatFillsThePlaceholder() {
        assertEquals("Invisible", Strings.get(0, 5, false));
        assertEquals("Last message: 12:30", Strings.format(0, Strings.LAST_MESSAGE_TIME, "12:30"));
    }
}
