package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrafficTest {

    static Ship traffic(Level level, int cellX, int cellY, int laneDir) {
        Ship s = new Ship(level);
        s.configure(3, 0, cellX, cellY, 0, laneDir, true, 0, 0, 0);
        return s;
    }

    @Test
    public void aTrafficCarKeepsToItsLane() {
        Level level = ShipTest.city(0, 4, 45, 360);
        Ship car = traffic(level, 4, 60, 1);
        int laneX = car.x;
        ShipTest.tick(level, 20);
        assertTrue(car.cellY < 58);
        assertEquals(laneX, car.x, 2 * 4096);
        assertTrue(Level.yOf(car.velocity) < 0);
    }

    @Test
    public void aTurnMarkerAheadTurnsIt() {
        // going up the left edge road, the corner marker at (4, 4) turns it right
        Level level = ShipTest.city(0, 4, 15, 360);
        Ship car = traffic(level, 4, 10, 1);
        ShipTest.tick(level, 90);
        assertEquals(4, car.cellY);
        assertTrue(car.cellX > 6);
        assertTrue(Level.xOf(car.velocity) > 0);
    }

    // a loose car standing still on the up lane of the left edge road
    static Ship parked(Level level, int cellY) {
        Ship s = new Ship(level);
        s.launch(4, 3, 4, cellY, 0, 360, -12288, 0);
        return s;
    }

    @Test
    public void aCarHeldUpByAnotherWaitsBehindIt() {
        // on screen, where the level leaves a waiting car be
        Level level = ShipTest.city(0, 10, 45, 0);
        Ship ahead = parked(level, 54);
        Ship behind = traffic(level, 4, 60, 1);
        ShipTest.tick(level, 60);
        assertEquals(0L, behind.velocity);
        assertEquals(0L, ahead.velocity);
        assertTrue(behind.y - ahead.y > 53248);
    }

    @Test
    public void overlappingCarsPushApartAndOnlyThePlayerPays() {
        Level level = ShipTest.city(0, 20, 45, 0);
        Ship ahead = parked(level, 55);
        Ship car = traffic(level, 4, 55, 1);
        car.setStart(Level.add(ahead.position, Level.toCoord(0, Level.toFixed(8))));
        car.velocity = Level.toCoord(0, -8000);
        level.update();
        assertTrue(Level.yOf(ahead.velocity) < 0);
        assertTrue(Level.yOf(car.velocity) > -8000);
        assertEquals(0, level.score);
        level.player.launch(0, 0, 4, 57, 0, 360, 0, 0);
        level.player.setStart(Level.add(car.position, Level.toCoord(0, Level.toFixed(12))));
        level.player.velocity = Level.toCoord(0, -8000);
        car.velocity = 0L;
        level.update();
        assertEquals(-10, level.score);
    }

    @Test
    public void carsThatLeaveTheAreaComeBackOutOfView() {
        Level level = ShipTest.city(0, 4, 35, 360);
        Ship car = traffic(level, 90, 10, 4);
        Ship loose = new Ship(level);
        loose.launch(4, 3, 94, 12, 0, 0, 0, 0);
        level.update();
        assertTrue(car.placed && car.active && !car.onScreen);
        assertTrue(level.laneAt(car.cellX, car.cellY) != 0);
        // the loose car stays in the level until the one car park of this area out of view takes it
        for (int i = 0; i < 400 && !loose.active; i++) {
            level.update();
        }
        assertTrue(loose.placed && loose.active && !loose.onScreen && level.typeAt(loose.cellX, loose.cellY) == 42);
    }

    // the city as Main builds it: every loose car in a car park, and with the player's car parked
    // on the free one nearest its start, most of the traffic still moves thousands of ticks later
    @Test
    public void trafficKeepsMovingWhileThePlayerStandsParked() {
        Level level = new Level(0);
        int loose = 0;
        int park = -1;
        for (Actor a = level.firstActor(); a != null; a = a.next) {
            if (a instanceof Ship && a.mode == 4 && level.typeAt(a.cellX, a.cellY) == 42) {
                loose++;
            }
        }
        assertEquals(4, loose);
        for (int c = 0; c < Level.MAP_W * Level.MAP_H; c++) {
            int x = c % Level.MAP_W;
            int y = c / Level.MAP_W;
            long at = level.cellCenter(x, y);
            if (level.typeAt(x, y) == 42 && level.isClear(Level.xOf(at), Level.yOf(at), 3 * Level.CELL, level.player, true, false)
                    && (park < 0 || Math.abs(x - 55) + Math.abs(y - 40) < Math.abs(park % Level.MAP_W - 55) + Math.abs(park / Level.MAP_W - 40))) {
                park = c;
            }
        }
        level.player.setStart(level.cellCenter(park % Level.MAP_W, park / Level.MAP_W));
        level.player.position = level.player.worldPos;
        level.follow();
        int moving = 0;
        int all = 0;
        for (int t = 1; t <= 3000; t++) {
            level.update();
            for (Actor a = level.firstActor(); t > 2000 && t % 100 == 0 && a != null; a = a.next) {
                if (a instanceof Ship && a.mode == 3) {
                    all++;
                    moving += a.velocity != 0L ? 1 : 0;
                }
            }
        }
        assertTrue(moving + " of " + all, moving * 2 > all);
    }
}
