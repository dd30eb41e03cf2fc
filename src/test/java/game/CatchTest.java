/*
 * Exercises the game of entry 3 by spawning drops and projectiles directly, advancing it with
 * ShipTest.tick and checking score, counters and positions. The helpers look actors up by type
 * code: 11 for drops, 12 for the cursor, 15 for large projectiles and 16 for markers.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatchTest {

    /**
     * The fine x of pixel 190, which is 40 + 21 + 3 × 43, taken by the tests as the cursor's
     * column.
     */
    static final int CURSOR_X = Level.toFixed(40 + 21 + 3 * 43);

    // the actor of that type placed last
    static Actor2 newest(Level level, int type) {
        // Keeps overwriting, so the last match in list order wins; null if there is none.
        Actor2 found = null;
        for (Actor a = level.firstActor(); a != null; a = a.next) {
            if (a.type == type) {
                found = (Actor2) a;
            }
        }
        return found;
    }

    /**
     * x is already fine; y and vy are given in pixels and converted.
     */
    static Actor2 drop(Level level, int x, int y, int vy) {
        Actor2.spawnDrop(level, Level.toCoord(x, Level.toFixed(y)), Level.toCoord(0, Level.toFixed(vy)), 0);
        return newest(level, 11);
    }

    // a large projectile moved to x pixels
    static Actor2 projectile(Level level, int x) {
        Actor2.spawnProjectile(level, 15);
        Actor2 p = newest(level, 15);
        // Keeps the spawned y and replaces only x.
        p.setStart(Level.toCoord(Level.toFixed(x), p.y));
        return p;
    }

    @Test
    public void aCaughtDropGivesCatchPointsAndFliesBack() {
        Level level = new Level(3);
        // Falling 3 px a tick from y 60, the drop is caught within 15 ticks and sent back up.
        // After 15 more it has landed and left the level.
        Actor2 d = drop(level, CURSOR_X, 60, 3);
        ShipTest.tick(level, 15);
        assertEquals(level.getCatchPoints(), level.score);
        assertTrue(Level.yOf(d.velocity) < 0);
        ShipTest.tick(level, 15);
        assertEquals(1, level.dropsLanded);
        assertTrue(!d.placed);
    }

    @Test
    public void aDropReachingTheOtherRowKnocksTheCursorAwayAndBack() {
        Level level = new Level(3);
        Actor2 cursor = newest(level, 12);
        // Rising from y 160, the drop knocks the cursor above y 100 without scoring. The cursor
        // returns to start coordinate 3 within 40 more ticks.
        drop(level, CURSOR_X, 160, -3);
        ShipTest.tick(level, 20);
        assertEquals(0, level.score);
        assertTrue(cursor.y < Level.toFixed(100));
        ShipTest.tick(level, 40);
        assertEquals(Actor2.getStartCoord(3), cursor.position);
    }

    @Test
    public void aCrossingProjectileGivesCrossPoints() {
        Level level = new Level(3);
        projectile(level, 43);
        ShipTest.tick(level, 5);
        assertEquals(level.getCrossPoints(), level.score);
    }

    @Test
    public void aDropHittingAProjectileCostsDeflectPointsAndKnocksIt() {
        Level level = new Level(3);
        Actor2 p = projectile(level, 100);
        // Stopped, with a drop 30 px above falling 3 px a tick, the projectile is hit within 10
        // ticks. It costs the deflect points and is pushed downward.
        p.velocity = 0L;
        drop(level, Level.toFixed(100), Level.fromFixed(p.y) - 30, 3);
        ShipTest.tick(level, 10);
        assertEquals(-level.getDeflectPoints(), level.score);
        assertTrue(Level.yOf(p.velocity) > 0);
    }

    @Test
    public void theCursorMovesWithTheKeysAndTakesAMarker() {
        Level level = new Level(3);
        Actor2 cursor = newest(level, 12);
        Actor2.spawnMarker(level, Actor2.getStartCoord(2));
        // One update moves the cursor straight to start coordinate 2 and takes the marker there,
        // leaving no type-16 actor. The key is released before the next press.
        level.keyPressed(-3, 2);
        level.update();
        assertEquals(Actor2.getStartCoord(2), cursor.position);
        assertEquals(1, level.bonusLevel);
        assertTrue(newest(level, 16) == null);
        level.keyReleased(-3, 2);
        level.keyPressed(-2, 6);
        level.update();
        assertEquals(Actor2.getStartCoord(6), cursor.position);
    }

    @Test
    public void dropsComeInEachOfTheirFourCharges() {
        Level level = new Level(3);
        int charges = 0;
        // The bits 1 << charge of 100 drops must OR to 15, so charges 0 to 3 each appear. Each
        // drop is removed so the level does not fill.
        for (int i = 0; i < 100; i++) {
            Actor2 d = drop(level, Level.toFixed(100), 20, 3);
            charges |= 1 << d.charge;
            d.removeFromLevel();
        }
        assertEquals(15, charges);
    }
}
