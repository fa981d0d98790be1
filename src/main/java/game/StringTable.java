package game;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Holds the global array of text strings.
 * Loads strings from a stream and turns literal "\n" sequences into line breaks.
 * Format: an int with the string count, followed by that many UTF-encoded strings.
 */
public final class StringTable {

    public static String[] strings;

    /**
     * Loads strings into memory from the provided input stream.
     *
     * @return true if all strings were read, false on any error
     */
    public static boolean loadStrings(final InputStream is) {
        boolean result = false;
        try {
            DataInputStream dataIn = new DataInputStream(is);

            // A negative count throws and is reported as false; on any failure, strings may be
            // left partly filled.
            strings = new String[dataIn.readInt()];

            for (int i = 0; i < strings.length; i++) {
                strings[i] = dataIn.readUTF();
                // Searches for the two characters backslash and n, not for a newline; y = x + 2
                // skips both.
                int x = strings[i].indexOf("\\n");

                if (x != -1) {
                    String s = "";
                    int y = 0;

                    do {
                        s = s + strings[i].substring(y, x) + "\n";
                        y = x + 2;
                    } while ((x = strings[i].indexOf("\\n", y)) != -1);

                    // Keeps the text after the last marker, so "a\nb" becomes "a", a line break,
                    // then "b".
                    s = s + strings[i].substring(y);
                    strings[i] = s;
                }
            }

            result = true;
        } catch (Exception er) {
            result = false;
        }

        return result;
    }
}
