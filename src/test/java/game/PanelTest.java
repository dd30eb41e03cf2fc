/*
 * Tests the panel actor in level mode 4: carrying a spinner for two score awards, and a drop that
 * costs points and sends the panel back to its start. The expected scores are read from the level
 * with readByte rather than written as constants.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PanelTest {

    static final int LEFT = 2;
    static final int RIGHT = 5;

    /**
     * Holds the action for exactly one update, so each call gives one tick of input.
     */
    static void press(Level level, int action) {
        level.keyPressed(-1, action);
        level.update();
        level.keyReleased(-1, action);
    }

    @Test
    public void pickingUpThenDeliveringGivesBothScores() {
        Level level = new Level(4);
        Actor2 panel = CatchTest.newest(level, 17);
        ShipTest.tick(level, 24);
        Actor2 spinner = Actor2.createSpinner(level);
        // Waits up to 20 ticks for the spinner to stop, so the panel can be placed beside a fixed
        // position.
        for (int i = 0; i < 20 && spinner.velocity != 0L; i++) {
            level.update();
        }
        // Ten fixed units left of the spinner, one RIGHT press plus two ticks takes it: the score
        // becomes the first award and the spinner is no longer placed.
        panel.setStart(Level.add(spinner.position, Level.toCoord(Level.toFixed(-10), 0)));
        press(level, RIGHT);
        ShipTest.tick(level, 2);
        assertEquals(level.readByte(14, 2, 0), level.score);
        assertTrue(panel.isActive());
        assertTrue(!spinner.placed);
        panel.setStart(Level.toCoord(Level.toFixed(80), Level.toFixed(160)));
        press(level, LEFT);
        ShipTest.tick(level, 8);
        // The second award is added to the first, so both must be paid exactly once.
        assertEquals(level.readByte(14, 2, 0) + level.readByte(14, 2, 1), level.score);
        assertTrue(!panel.isActive());
    }

    @Test
    public void aDropOnThePanelCostsPointsAndSendsItBackFreeToMove() {
        Level level = new Level(4);
        Actor2 panel = CatchTest.newest(level, 17);
        long start = panel.position;
        ShipTest.tick(level, 20);
        press(level, LEFT);
        ShipTest.tick(level, 10);
        assertTrue(panel.x < Level.xOf(start));
        // Zeroing the velocity keeps the panel still under the drop falling from 40 units above
        // it.
        panel.velocity = 0L;
        CatchTest.drop(level, panel.x, Level.fromFixed(panel.y) - 40, 4);
        ShipTest.tick(level, 10);
        assertEquals(-level.readByte(14, 2, 3), level.score);
        ShipTest.tick(level, 16);
        // Sixteen more ticks after the penalty bring it back to its exact start position.
        assertEquals(start, panel.position);
        // the game's own drops, falling for a while, leave the panel free to move from its start
        ShipTest.tick(level, 2000);
        press(level, LEFT);
        ShipTest.tick(level, 2);
        assertTrue(panel.x < Level.xOf(start));
    }
}
