/*
 * Tests two GameMidlet rules: high scores inserted in descending order, capped at five rows, and
 * the level order with its end point. Each addHighScore call returns the slot the new score took,
 * or -1 if it was not kept. The level test steps through the level order with nextLevel and
 * compares positions with isAhead.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressRulesTest {

    @Test
    public void highScoresStayInOrderAndStopAtFiveRows() {
        // Starts from an empty row list, which the test reads back through index [0][0].
        GameMidlet.highScores = new Object[1][1][0][];
        assertEquals(0, GameMidlet.addHighScore("A", 50, 0, 0));
        assertEquals(1, GameMidlet.addHighScore("B", 30, 0, 0));
        assertEquals(1, GameMidlet.addHighScore("C", 40, 0, 0));
        // D ties C at 40 and lands at 2, below C, so an equal score goes after the earlier entry.
        assertEquals(2, GameMidlet.addHighScore("D", 40, 0, 0));
        assertEquals(4, GameMidlet.addHighScore("E", 10, 0, 0));
        // The rows are now A, C, D, B, E, which is five, and 5 is lower than all of them, so it is
        // not kept.
        assertEquals(-1, GameMidlet.addHighScore("F", 5, 0, 0));
        // G takes the top slot and E, the lowest, drops off, leaving five rows.
        assertEquals(0, GameMidlet.addHighScore("G", 60, 0, 0));

        Object[][] rows = GameMidlet.highScores[0][0];
        assertEquals(5, rows.length);
        String names = "";
        for (int i = 0; i < rows.length; i++) {
            names += rows[i][0];
        }
        assertEquals("GACDB", names);
    }

    @Test
    public void theLevelOrderEndsAfterTheLastLevel() {
        int[] next = new int[2];
        assertTrue(GameMidlet.nextLevel(new int[]{0, 1}, next));
        assertArrayEquals(new int[]{0, 2}, next);
        assertFalse(GameMidlet.isPastEnd(0, 2));

        // {0,2} has no following level, so the call returns false and leaves next holding a
        // position that isPastEnd reports as past the end.
        assertFalse(GameMidlet.nextLevel(new int[]{0, 2}, next));
        assertTrue(GameMidlet.isPastEnd(next[0], next[1]));

        // The first element decides the order, and the second is compared only when the first
        // elements are equal.
        assertTrue(GameMidlet.isAhead(new int[]{0, 2}, new int[]{0, 1}));
        assertTrue(GameMidlet.isAhead(new int[]{1, 0}, new int[]{0, 2}));
        assertFalse(GameMidlet.isAhead(new int[]{0, 1}, new int[]{0, 1}));
        assertFalse(GameMidlet.isAhead(new int[]{0, 2}, new int[]{1, 0}));
    }
}
