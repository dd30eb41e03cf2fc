/*
 * Tests mode 5, where links and markers sit in five slots and a selector, moved with the panel's
 * LEFT and RIGHT, picks one of them. slotOf() turns an actor's x into a slot, link() flies a link
 * in until it is in mode 2, and select() presses keys until the selector reaches a slot.
 * Actor2.selectedSlot and getSlotState are read through the class, so they are shared by every
 * level.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SlotsTest {

    static int slotOf(Level level, Actor a) {
        // Integer division by the cell width: an x two and a half cells right of gridLeft gives
        // slot 2.
        return (a.x - level.gridLeft) / level.cellWidth;
    }

    // a link flown in to its slot, the level sending no others
    static Actor2 link(Level level, int len) {
        Actor2 link = Actor2.spawnLink(level, Level.toCoord(Level.toFixed(-8), Level.toFixed(260)), false, len);
        level.linkCount = 5;
        // Waits up to 120 ticks for the link to reach mode 2; the assertion then fails early if it
        // never arrives.
        for (int i = 0; i < 120 && link.mode < 2; i++) {
            level.update();
        }
        assertEquals(2, link.mode);
        return link;
    }

    static void select(Level level, int slot) {
        // The difference is computed once and stepped toward zero, so each press must move the
        // selector exactly one slot: from 1 to 3 this is RIGHT, then RIGHT.
        for (int d = slot - Actor2.selectedSlot; d != 0; d -= Level.sign(d)) {
            PanelTest.press(level, d > 0 ? PanelTest.RIGHT : PanelTest.LEFT);
        }
    }

    @Test
    public void aLinkChargedTo150IsReleasedWithChargePoints() {
        Level level = new Level(5);
        Actor2 link = link(level, 60);
        select(level, slotOf(level, link));
        // Action 8 is held and never released; within 40 ticks the link must reach mode 4 with
        // charge 150.
        level.keyPressed(-5, 8);
        for (int i = 0; i < 40 && link.mode != 4; i++) {
            level.update();
        }
        assertEquals(4, link.mode);
        assertEquals(150, link.charge);
        assertEquals(level.getChargePoints(), level.score);
        assertEquals(1, Actor2.getSlotState(slotOf(level, link)));
    }

    @Test
    public void aLinkLeftAloneExpiresWithExpirePoints() {
        Level level = new Level(5);
        Actor2 link = link(level, 10);
        // Two slots away with wrap-around, slot 4 gives 1, so the selector never covers the link
        // while it runs out.
        select(level, (slotOf(level, link) + 2) % 5);
        ShipTest.tick(level, 20);
        assertEquals(5, link.mode);
        assertEquals(-level.getExpirePoints(), level.score);
    }

    @Test
    public void theSelectorTakesAMarkerAndAMarkerLeftAloneFreesItsSlot() {
        Level level = new Level(5);
        level.linkCount = 5;
        Actor2.spawnMarker(level, Level.toCoord(0, 0));
        level.update();
        Actor2 marker = CatchTest.newest(level, 16);
        int slot = slotOf(level, marker);
        assertEquals(1, Actor2.getSlotState(slot));
        // While placed the marker holds its slot at state 1; up to 250 ticks without selection
        // remove it and free the slot to 0.
        for (int i = 0; i < 250 && marker.placed; i++) {
            level.update();
        }
        assertTrue(!marker.placed);
        assertEquals(0, Actor2.getSlotState(slot));
        Actor2.spawnMarker(level, Level.toCoord(0, 0));
        level.update();
        marker = CatchTest.newest(level, 16);
        int bonus = level.bonusLevel;
        // Moving the selector onto a second marker and one update later takes it and raises
        // bonusLevel.
        select(level, slotOf(level, marker));
        level.update();
        assertTrue(!marker.placed);
        assertTrue(level.bonusLevel > bonus);
    }
}
