/*
 * Checks that StringTable.loadStrings turns written backslash-n pairs into line breaks and returns
 * false when the stream holds fewer strings than its count says.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class StringTableTest {

    /**
     * Writes the count as an int, then each string with writeUTF, and the count may differ from
     * the number of strings.
     */
    private static ByteArrayInputStream table(int count, String[] strings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(count);
        for (int i = 0; i < strings.length; i++) {
            out.writeUTF(strings[i]);
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void literalBackslashNBecomesALineBreak() throws IOException {
        assertTrue(StringTable.loadStrings(table(2, new String[]{"a\\nb\\nc", "plain"})));
        assertArrayEquals(new String[]{"a\nb\nc", "plain"}, StringTable.strings);
    }

    @Test
    public void aShortStreamIsReported() throws IOException {
        // The count says three but only one string follows, so reading runs out early.
        assertFalse(StringTable.loadStrings(table(3, new String[]{"one"})));
    }
}
