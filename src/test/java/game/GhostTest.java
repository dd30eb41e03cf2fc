/*
 * Checks pedestrians (Ghost) in city levels built by ShipTest.city. A pedestrian facing a wall
 * must turn onto open cells, a car must shove it aside and charge a penalty only once, and one
 * placed on a blocking cell must be moved to an open one.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GhostTest {

    static Ghost pedestrian(Level level, long pos, int direction) {
        Ghost g = new Ghost(level);
        g.respawn(pos, direction, 0);
        return g;
    }

    @Test
    public void aPedestrianFacingAWallTurns() {
        // (5, 8) is pavement with a building to its right
        Level level = ShipTest.city(0, 4, 12, 360);
        // Heading 2 faces the building; after 40 ticks it has stayed in column 5 but left row 8.
        Ghost g = pedestrian(level, level.cellCenter(5, 8), 2);
        ShipTest.tick(level, 40);
        assertEquals(5, g.cellX);
        assertTrue(g.cellY != 8);
        assertTrue(level.isOpen(g.cellX, g.cellY));
    }

    @Test
    public void aCarPushesAPedestrianInFrontOfItAndCostsPointsOnce() {
        Level level = ShipTest.city(0, 30, 41, 0);
        ShipTest.tick(level, 20);
        Ship car = level.player;
        // The car moves 8000 fine units a tick in x, and the pedestrian sits 5 px ahead and 3 px
        // below. One update carries it over 6000 units forward and down for -10 points; five more
        // ticks cost nothing further.
        car.velocity = Level.toCoord(8000, 0);
        // 3 px below the car's path: pushed on and down, out of its way
        Ghost g = pedestrian(level, Level.add(car.position, Level.toCoord(Level.toFixed(5), Level.toFixed(3))), 1);
        int x = g.x;
        int y = g.y;
        level.update();
        assertTrue(g.x - x > 6000);
        assertTrue(g.y > y);
        assertEquals(-10, level.score);
        ShipTest.tick(level, 5);
        assertEquals(-10, level.score);
    }

    @Test
    public void aPedestrianOnABlockingCellIsBroughtBackElsewhere() {
        Level level = ShipTest.city(0, 20, 45, 0);
        // Cell (8, 45) is taken here as blocking; one update moves the pedestrian to an open cell
        // and leaves it active.
        Ghost g = pedestrian(level, level.cellCenter(8, 45), 1);
        level.update();
        assertTrue(g.cellX != 8 || g.cellY != 45);
        assertTrue(level.isOpen(g.cellX, g.cellY));
        assertTrue(g.active);
    }
}
