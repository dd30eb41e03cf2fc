/*
 * Builds the scene of every list entry and checks that at least one existing actor changes
 * position in a single update, after 100 warm-up ticks.
 */
package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {

    // each entry of the list builds its scene, and ticking it moves its actors
    @Test
    public void everySceneMovesItsActors() {
        for (int entry = 0; entry < 6; entry++) {
            Level level = new Level(entry);
            // Holding key -1 with action 1 gives scenes that wait for input something to act on.
            level.keyPressed(-1, 1);
            for (int i = 0; i < 100; i++) {
                level.update();
            }
            java.util.Hashtable before = new java.util.Hashtable();
            for (Actor a = level.firstActor(); a != null; a = a.next) {
                before.put(a, new Long(a.position));
            }
            level.update();
            int moved = 0;
            for (Actor a = level.firstActor(); a != null; a = a.next) {
                Long was = (Long) before.get(a);
                // Actors created during the checked tick have no entry and are not counted.
                if (was != null && was.longValue() != a.position) {
                    moved++;
                }
            }
            assertTrue("entry " + entry + " moved " + moved, moved > 0);
        }
    }
}
