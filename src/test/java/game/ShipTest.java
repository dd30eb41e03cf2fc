/*
 * Tests the player's car and traffic cars in city levels. city() builds a level, removes every
 * actor but the player, launches the player at a cell and heading, then calls follow(). tick() and
 * fire() drive the level from outside, and the other tests compare velocities, cells and tiles
 * before and after. Ship.lastFireTime and Ship.cruiseSpeed are read through the class, so every
 * level a test builds sees the same values.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShipTest {

    static final int UP = 1;
    static final int DOWN = 6;

    // the city with only the player's car, put at a cell with a heading
    static Level city(int mode, int cellX, int cellY, int heading) {
        Level level = new Level(mode);
        for (Actor a = level.firstActor(); a != null; a = a.next) {
            if (a != level.player) {
                a.removeFromLevel();
            }
        }
        level.player.launch(mode, mode, cellX, cellY, 0, heading, 0, 0);
        level.follow();
        return level;
    }

    static void tick(Level level, int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.update();
        }
    }

    // '*' as MicroEmulator gives it: its release comes back as '8'
    static void fire(Level level) {
        level.keyPressed('*', 0);
        level.update();
        level.keyReleased('8', 0);
    }

    @Test
    public void drivingForwardMovesTheCarAlongItsHeading() {
        Level level = city(0, 4, 60, 360);
        int x = level.player.x;
        int y = level.player.y;
        level.keyPressed(-1, UP);
        tick(level, 20);
        // Heading 360 drives toward smaller y: after 20 ticks the car has risen more than 10 fixed
        // units while x drifts by less than 4096.
        assertTrue(y - level.player.y > Level.toFixed(10));
        assertEquals(x, level.player.x, 4096);
    }

    @Test
    public void aWallStopsTheCar() {
        // a building starts two cells below
        Level level = city(0, 8, 4, 1080);
        level.keyPressed(-1, UP);
        boolean bumped = false;
        for (int i = 0; i < 60; i++) {
            level.update();
            bumped |= level.player.bumped;
            // On every tick the car must sit on a cell of type above 36, so it never enters the
            // building.
            assertTrue(level.typeAt(level.player.cellX, level.player.cellY) > 36);
        }
        assertTrue(bumped);
        assertTrue(Ship.speedOf(level.player.velocity) < 1000);
    }

    @Test
    public void thePowerUpSpendsOneAmmoAndEndsAfterItsReload() {
        Level level = city(0, 4, 60, 360);
        fire(level);
        // One fire leaves 8, and a second fire while the first runs changes nothing.
        assertEquals(8, level.ammo);
        assertTrue(Ship.lastFireTime != -1);
        fire(level);
        assertEquals("no second start while one runs", 8, level.ammo);
        // Eighty ticks are enough for the reload to end and lastFireTime to return to -1.
        tick(level, 80);
        assertEquals(-1, Ship.lastFireTime);
        tick(level, 2);
        assertEquals("no new start once '*' is up", 8, level.ammo);
        // With no ammo, fire() never sets lastFireTime.
        level.ammo = 0;
        fire(level);
        assertEquals("nothing without ammo", -1, Ship.lastFireTime);
    }

    // the speed after Down for 12 ticks, then 20 ticks more of Down or of cruise toward a far
    // reverse target
    static int reverseSpeed(boolean cruise) {
        Level level = city(0, 4, 40, 360);
        level.keyPressed(-2, DOWN);
        tick(level, 12);
        if (cruise) {
            // '#' is tapped and Down released, then cruiseSpeed is set to a far reverse target, so
            // the last 20 ticks run under cruise instead of Down.
            level.keyPressed('#', 0);
            level.keyReleased('#', 0);
            level.keyReleased(-2, DOWN);
            Ship.cruiseSpeed = -100000;
        }
        tick(level, 20);
        return Ship.speedOf(level.player.velocity);
    }

    @Test
    public void cruiseInReverseThrustsLessThanHoldingDown() {
        assertTrue(reverseSpeed(true) < reverseSpeed(false));
    }

    @Test
    public void carOneHoldsTheTraffic() {
        Level level = city(0, 4, 60, 360);
        Ship traffic = new Ship(level);
        traffic.configure(3, 0, 16, 60, 0, 1, true, 0, 0, 0);
        tick(level, 5);
        assertTrue(traffic.velocity != 0L);
        fire(level);
        tick(level, 40);
        // Forty ticks after car 0 fires, the traffic car has stopped, and 60 ticks later it moves
        // again.
        assertEquals(0L, traffic.velocity);
        tick(level, 60);
        assertTrue("moves again once the power-up ends", traffic.velocity != 0L);
    }

    @Test
    public void carTwoBoostsItsAcceleration() {
        Level plain = city(1, 4, 60, 360);
        Level boosted = city(1, 4, 60, 360);
        // fire() runs one update of its own, so the boosted level gets 1 + 8 = 9 updates, the same
        // as the plain one.
        fire(boosted);
        plain.keyPressed(-1, UP);
        boosted.keyPressed(-1, UP);
        tick(plain, 9);
        tick(boosted, 8);
        assertTrue(Ship.speedOf(boosted.player.velocity) > 2 * Ship.speedOf(plain.player.velocity));
    }

    @Test
    public void carThreeDropsAConeThatHoldsTheTrafficBehind() {
        Level level = city(2, 4, 55, 360);
        fire(level);
        int cone = level.tileAt(4, 55);
        // The cone lands on the player's own cell (4, 55) as a tile from 71 to 78.
        assertTrue(cone >= 71 && cone <= 78);
        // The player moves ten cells up, so only the cone stands in front of the traffic car
        // coming up from row 61.
        level.player.launch(2, 2, 4, 45, 0, 360, 0, 0);
        level.follow();
        Ship traffic = new Ship(level);
        traffic.configure(3, 0, 4, 61, 0, 1, true, 0, 0, 0);
        tick(level, 100);
        assertTrue(traffic.cellY > 55);
        assertEquals(0L, traffic.velocity);
    }

    @Test
    public void streetObjectsBlockASlowCarAndFlyOffFromAFastOne() {
        // object 2 at (24, 42), below the avenue
        Level level = city(0, 24, 40, 1080);
        // From row 40 the car reaches the object too slowly to move it; from row 37 it has three
        // more cells to speed up, so the tile becomes 0 and the car passes row 42.
        level.keyPressed(-1, UP);
        tick(level, 30);
        assertEquals(2, level.tileAt(24, 42));
        assertTrue(level.player.cellY < 42);
        level = city(0, 24, 37, 1080);
        level.keyPressed(-1, UP);
        tick(level, 40);
        assertEquals(0, level.tileAt(24, 42));
        assertTrue(level.player.cellY >= 42);
    }
}
