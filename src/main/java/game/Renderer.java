/*
 * Draws one frame of a Level with plain Graphics shapes, lines and text. paint stores the Graphics
 * and Level in fields, fills the background, draws the city or a screen game, then effects,
 * spinners, floating score pops and the top status bar. While being drawn, actors call back into
 * the public draw methods, which read those same fields, so those methods work only during a paint
 * call. The constructor publishes the new object in both static fields, and Screen makes one for
 * each scene.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * Placeholder art: the game's pictures are missing, so every thing is drawn as plain shapes at
 * its real place and size. One Renderer, reached as Renderer.instance and Renderer.sprites.
 */
final class Renderer {

    /**
     * Both fields point to the most recently built Renderer, so starting a new scene replaces
     * them.
     */
    static Renderer instance;
    static Renderer sprites;

    /**
     * Entries 0 to 2 colour the player's car by its mode in drawPlayerShip; entries 3 to 6 colour
     * other cars by delay % 4 in drawEnemyShip.
     */
    private static final int[] CAR_COLORS = { 0xd02020, 0x2060e0, 0xe0a000, 0x30a050, 0x909090, 0x8040a0, 0x20a0a0 };

    /**
     * Set at the start of each paint and read by every draw method; before the first paint they
     * are null, so the draw methods must only run inside paint.
     */
    private Graphics g;
    private Level level;
    /**
     * Scratch corner arrays reused by drawHull on every call instead of allocating new ones.
     */
    private final int[] hullX = new int[4];
    private final int[] hullY = new int[4];

    Renderer() {
        instance = this;
        sprites = this;
    }

    // screen pixel of a fine coordinate
    private int sx(int x) {
        return Level.fromFixed(x - level.viewX);
    }

    private int sy(int y) {
        return Level.fromFixed(y - level.viewY);
    }

    /**
     * Centres a w by h rectangle on cx, cy. The outline passes w - 1 and h - 1 because drawRect
     * covers one pixel more than its size, so both forms cover the same pixels. For example, w = 8
     * at cx = 10 spans x 6 to 13 either way.
     */
    private void box(int rgb, int cx, int cy, int w, int h, boolean fill) {
        g.setColor(rgb);
        if (fill) {
            g.fillRect(cx - w / 2, cy - h / 2, w, h);
        } else {
            g.drawRect(cx - w / 2, cy - h / 2, w - 1, h - 1);
        }
    }

    /**
     * Takes a packed position, unpacks its x and y with Level.xOf and yOf, then maps them to
     * screen pixels.
     */
    private void box(int rgb, long pos, int w, int h, boolean fill) {
        box(rgb, sx(Level.xOf(pos)), sy(Level.yOf(pos)), w, h, fill);
    }

    /**
     * A filled circle of diameter d centred on cx, cy.
     */
    private void dot(int rgb, int cx, int cy, int d) {
        g.setColor(rgb);
        g.fillArc(cx - d / 2, cy - d / 2, d, d, 0, 360);
    }

    final void paint(Graphics g, Level level) {
        this.g = g;
        this.level = level;
        // drawTrail switches to a dotted stroke and only endTrail restores it, so each frame
        // starts by resetting the stroke to solid.
        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(0x102030);
        g.fillRect(0, 0, Level.WIDTH, Level.HEIGHT);
        if (level.city) {
            drawCity();
        } else {
            drawScreenGame();
        }
        // A position of 0L is skipped as nothing to show. Kind 51 shrinks as it ages: its diameter
        // is 10 minus half its age, so at 6 ticks old it is 7 px. Every other kind is 3 px.
        for (int i = 0; i < Effects.MAX; i++) {
            long p = Effects.at(i, level.tick);
            if (p != 0L) {
                int d = Effects.kind[i] == 51 ? 10 - (level.tick - Effects.born[i]) / 2 : 3;
                dot(Effects.color[i], sx(Level.xOf(p)), sy(Level.yOf(p)), d);
            }
        }
        // Only pieces with life left are drawn, as 3 px gold squares.
        for (int i = 0; i < Spinner.MAX; i++) {
            if (Spinner.life[i] > 0) {
                box(0xffd040, Spinner.position[i], 3, 3, true);
            }
        }
        g.setColor(0xffffff);
        // Each pop with nonzero points shows for 20 ticks after its popTick, rising one pixel per
        // tick. Positive values get a plus sign, so 15 points at age 5 read "+15", 5 px above the
        // spot.
        for (int i = 0; i < level.popPos.length; i++) {
            int age = level.tick - level.popTick[i];
            if (level.popPoints[i] != 0 && age < 20) {
                String s = (level.popPoints[i] > 0 ? "+" : "") + level.popPoints[i];
                g.drawString(s, sx(Level.xOf(level.popPos[i])), sy(Level.yOf(level.popPos[i])) - age, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        // The status text depends on the scene. Its black 16 px strip is painted last, so it
        // covers anything drawn under the top of the screen.
        String hud = "Score " + level.score;
        if (level.city) {
            hud += "  Ammo " + level.ammo + (level.cruiseControl ? "  Cruise" : "");
        } else if (level.gameMode == 0) {
            hud += "  Landed " + level.dropsLanded + "  Lost " + level.projectilesLost;
        } else {
            hud += "  Bonus " + level.bonusLevel;
        }
        g.setColor(0);
        g.fillRect(0, 0, Level.WIDTH, 16);
        g.setColor(0xffffff);
        g.drawString(hud, 2, 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Types 37 to 45 share one grey, and 46 to 49 each have their own colour. Anything else,
     * including the types of 36 and below that drawCity also outlines, falls back to brown.
     */
    private int groundColor(int t) {
        if (t >= 37 && t <= 45) {
            return 0x404048;
        }
        switch (t) {
            case 46: return 0xa08050;
            case 47: return 0xb0b0a8;
            case 48: return 0x3060c0;
            case 49: return 0x50a040;
        }
        return 0x705848;
    }

    private void drawCity() {
        // The cells under the view origin are the first drawn. Each loop runs one cell past the
        // screen size divided by 12, so partly visible cells at the right and bottom edges are
        // still filled. The drawing assumes 12 px cells.
        int c0 = Level.cellOf(level.viewX);
        int r0 = Level.cellOf(level.viewY);
        for (int r = r0; r <= r0 + Level.HEIGHT / 12 + 1; r++) {
            for (int c = c0; c <= c0 + Level.WIDTH / 12 + 1; c++) {
                int px = sx(c * Level.CELL);
                int py = sy(r * Level.CELL);
                int t = level.typeAt(c, r);
                g.setColor(groundColor(t));
                g.fillRect(px, py, 12, 12);
                if (t <= 36) {
                    g.setColor(0x5a4638);
                    g.drawRect(px, py, 11, 11);
                }
                // Tile codes 1 to 11 become dots whose colour and radius come from readByte(12, o
                // - 1, 2) and readByte(12, o - 1, 1); the diameter is twice the radius byte. Codes
                // 63 to 70 draw an outlined white box, 71 to 78 an orange triangle, and other
                // codes draw nothing.
                int o = level.tileAt(c, r);
                if (o >= 1 && o <= 11) {
                    dot(level.readByte(12, o - 1, 2), px + 6, py + 6, 2 * level.readByte(12, o - 1, 1));
                } else if (o >= 63 && o <= 70) {
                    box(0xe0e0e0, px + 6, py + 6, 8, 8, true);
                    box(0xd02020, px + 6, py + 6, 8, 8, false);
                } else if (o >= 71 && o <= 78) {
                    g.setColor(0xff8000);
                    g.fillTriangle(px + 6, py + 2, px + 2, py + 10, px + 10, py + 10);
                }
            }
        }
        // Marks hold two positions per line: entry 2i is the start and 2i + 1 the end. The count
        // is capped by markColors.length, so marks beyond the stored colours are not drawn.
        for (int i = 0; i < Level.min(level.markCount, level.markColors.length); i++) {
            g.setColor(level.markColors[i]);
            g.drawLine(sx(Level.xOf(level.marks[2 * i])), sy(Level.yOf(level.marks[2 * i])), sx(Level.xOf(level.marks[2 * i + 1])), sy(Level.yOf(level.marks[2 * i + 1])));
        }
        // Three passes draw layer 1 under layer 2 under layer 3. Only actors flagged onScreen are
        // drawn, and an actor on any other layer never is.
        for (int layer = 1; layer <= 3; layer++) {
            for (Actor a = level.firstActor(); a != null; a = a.next) {
                if (a.getLayer() == layer && a.onScreen) {
                    a.render();
                }
            }
        }
    }

    private void drawScreenGame() {
        // Mode 0 draws a lower band and a vertical line at the x of boundaryLow, starting below
        // the status bar. Mode 1 shades everything left of boundaryLow. Any other mode outlines
        // five slots, each 4 px smaller than a cell.
        if (level.gameMode == 0) {
            g.setColor(0x304050);
            g.fillRect(0, 152, Level.WIDTH, 48);
            g.setColor(0x80ff80);
            int bx = Level.getX(level.boundaryLow);
            g.drawLine(bx, 16, bx, Level.HEIGHT);
        } else if (level.gameMode == 1) {
            g.setColor(0x203040);
            g.fillRect(0, 0, Level.getX(level.boundaryLow), Level.HEIGHT);
        } else {
            for (int s = 0; s < 5; s++) {
                box(0x405060, Actor2.getSlotCoord(s), Level.fromFixed(level.cellWidth) - 4, Level.fromFixed(level.cellHeight) - 4, false);
            }
        }
        // screen-game actors draw from the back (lowest depth) forward
        int drawn = Integer.MIN_VALUE;
        while (true) {
            int next = Integer.MAX_VALUE;
            for (Actor a = level.firstActor(); a != null; a = a.next) {
                int d = a.getDepth();
                if (d == drawn) {
                    a.render();
                } else if (d > drawn && d < next) {
                    next = d;
                }
            }
            if (next == Integer.MAX_VALUE) {
                break;
            }
            drawn = next;
        }
        // Effects are drawn after every actor, so they lie above all depths.
        for (Actor a = level.firstActor(); a != null; a = a.next) {
            a.renderEffect();
        }
        // The selected link gets a 20 px yellow outline on top of everything else in the scene.
        if (level.selectedLink != null) {
            box(0xffff00, level.selectedLink.position, 20, 20, false);
        }
    }

    // ---- the city ----

    private void drawHull(Ship s, int frame, int rgb) {
        // Modes above 2 share point row 3, and frame picks the set of points within a row. Points
        // 0 to 3 are offsets from the ship, filled as triangles 0-1-2 and 0-2-3; point 6 marks a
        // light.
        long[] p = level.hullPoints[s.mode <= 2 ? s.mode : 3][frame];
        for (int i = 0; i < 4; i++) {
            hullX[i] = sx(s.x + Level.xOf(p[i]));
            hullY[i] = sy(s.y + Level.yOf(p[i]));
        }
        g.setColor(rgb);
        g.fillTriangle(hullX[0], hullY[0], hullX[1], hullY[1], hullX[2], hullY[2]);
        g.fillTriangle(hullX[0], hullY[0], hullX[2], hullY[2], hullX[3], hullY[3]);
        dot(0xffffc0, sx(s.x + Level.xOf(p[6])), sy(s.y + Level.yOf(p[6])), 3);
    }

    final void drawPlayerShip(Ship s, int frame, boolean firing, int sinceFire) {
        // While firing, the car flashes yellow in alternate runs of 100 units of sinceFire. For
        // example, 50 is yellow and 150 shows the car's own colour.
        drawHull(s, frame, firing && sinceFire / 100 % 2 == 0 ? 0xffff00 : CAR_COLORS[s.mode]);
    }

    final void drawEnemyShip(Ship s, int frame, int delay) {
        drawHull(s, frame, CAR_COLORS[3 + delay % 4]);
    }

    // a skid line: kept by the level until clearMarks
    final void drawLine(int rgb, long from, long to) {
        // Draws nothing itself: it stores the line in the level, and drawCity then redraws it
        // every frame.
        level.addMark(rgb, from, to);
    }

    // a pedestrian: frame / 4 is its heading, frame % 4 its step
    final void drawFrame(Actor a, int frame) {
        int cx = sx(a.x);
        int cy = sy(a.y);
        // frame % 4 of 1 shifts the body +1 px sideways, 3 shifts it -1 px, and 0 or 2 leave it
        // centred. The heading is passed as bit 1 << frame / 4. The body is offset across the
        // heading by (dy, dx), and the head sits 2 deltas ahead. For example, frame 5 uses heading
        // bit 2 with step +1.
        int step = frame % 4 == 1 ? 1 : frame % 4 == 3 ? -1 : 0;
        int dx = Level.deltaX(1 << frame / 4);
        int dy = Level.deltaY(1 << frame / 4);
        dot(0x2030a0, cx + step * dy, cy + step * dx, 7);
        dot(0xf0c090, cx + 2 * dx, cy + 2 * dy, 4);
    }

    // ---- screen game 0 ----

    final void drawCursor(long pos, boolean top, int mode) {
        // In mode 2 the cursor blinks, shown for two ticks and hidden for the next two.
        if (mode != 2 || level.tick / 2 % 2 == 0) {
            box(top ? 0x80ff80 : 0x80c0ff, pos, 24, 10, false);
            box(0xffffff, pos, 4, 4, true);
        }
    }

    final void drawDrop(long pos, boolean down, int charge) {
        // A 45 by 25 half ellipse: the lower half when down, the upper half otherwise. Each charge
        // step adds 0x10 to the red component, so charge 3 gives 0x70a0ff.
        g.setColor(0x40a0ff + charge * 0x100000);
        g.fillArc(sx(Level.xOf(pos)) - 22, sy(Level.yOf(pos)) - 12, 45, 25, down ? 180 : 0, 180);
    }

    final void drawDropOverlay(long pos) {
        g.setColor(0xc0e0ff);
        g.drawArc(sx(Level.xOf(pos)) - 22, sy(Level.yOf(pos)) - 12, 44, 24, 0, 360);
    }

    final void drawSmallProjectile(long pos, int stateTick) {
        // The colour alternates in 5-tick halves of a 10-tick cycle counted from stateTick.
        box((level.tick - stateTick) % 10 < 5 ? 0xff6060 : 0xff9090, pos, 3, 3, true);
    }

    final void drawMediumProjectile(long pos, int stateTick, boolean moving, boolean unhit, boolean right) {
        // Filled while moving and outlined when still. A white pixel 2 px to the right or left
        // shows the facing side.
        box(unhit ? 0xff8040 : 0x806040, pos, 4, 4, moving);
        box(0xffffff, Level.add(pos, Level.toCoord(Level.toFixed(right ? 2 : -2), 0)), 1, 1, true);
    }

    final void drawLargeProjectile(long pos, boolean still) {
        box(still ? 0xc04040 : 0xff4040, pos, 6, 6, true);
    }

    private void ring(long pos, int d) {
        g.setColor(0xffffff);
        g.drawArc(sx(Level.xOf(pos)) - d / 2, sy(Level.yOf(pos)) - d / 2, d, d, 0, 360);
    }

    final void drawSmallOverlay(long pos) {
        ring(pos, 5);
    }

    /**
     * The ring appears only while the projectile is both moving and unhit.
     */
    final void drawMediumOverlay(long pos, int stateTick, boolean moving, boolean unhit) {
        if (moving && unhit) {
            ring(pos, 7);
        }
    }

    final void drawLargeOverlay(long pos) {
        ring(pos, 9);
    }

    /**
     * Two triangles form a diamond 12 px across, centred at pixel coordinates rather than fine
     * ones.
     */
    final void drawMarker(int px, int py) {
        g.setColor(0xff40ff);
        g.fillTriangle(px, py - 6, px - 6, py, px + 6, py);
        g.fillTriangle(px, py + 6, px - 6, py, px + 6, py);
    }

    // ---- screen game 1 ----

    final void drawPanel(int x, int y, int frame, boolean carrying) {
        int cx = sx(x);
        int cy = sy(y);
        box(carrying ? 0xffd040 : 0x60ff60, cx, cy, 6, 6, true);
        g.setColor(0xffffff);
        // A 5 px line from the centre along dirX and dirY of frame.
        g.drawLine(cx, cy, cx + 5 * Level.dirX(frame), cy + 5 * Level.dirY(frame));
    }

    final void drawBadge(int x, int y, int phase) {
        // Phase 0 is a filled lighter box; any other phase is a darker outline.
        box(phase == 0 ? 0x4080c0 : 0x305070, sx(x), sy(y), 63, 43, phase == 0);
    }

    final void drawSpinner(int px, int py, boolean moving) {
        g.setColor(0xffd040);
        // While moving, the half-width alternates between 6 and 4 every two ticks.
        int r = moving && level.tick % 4 < 2 ? 6 : 4;
        g.fillTriangle(px - r, py, px + r, py, px, py - 6);
        g.fillTriangle(px - r, py, px + r, py, px, py + 6);
    }

    final void drawBeam(int px, int py) {
        box(0xa0e0ff, px, py, 4, 12, true);
    }

    final void drawBeamMoving(int px, int py, long vel, boolean lit) {
        box(lit ? 0xffffff : 0xa0e0ff, px, py, 4, 4, true);
        // The tail points opposite the velocity, three times its per-tick pixel length.
        g.drawLine(px, py, px - Level.fromFixed(Level.getX(vel)) * 3, py - Level.fromFixed(Level.getY(vel)) * 3);
    }

    final void drawBeamOverlay(int px, int py) {
        box(0xffffff, px, py, 6, 14, false);
    }

    // ---- screen game 2 ----

    final void drawSelector(long pos, boolean blink, boolean docked) {
        // Blink takes priority over docked, which takes priority over idle; only the blinking
        // state is filled.
        box(blink ? 0xffff00 : docked ? 0x80ff80 : 0xc0c0c0, pos, 30, 10, blink);
    }

    final void drawLink(int px, int py, long vel) {
        box(0x40c0ff, px, py, 10, 10, true);
        g.drawLine(px, py, px - Level.fromFixed(Level.getX(vel)) * 4, py - Level.fromFixed(Level.getY(vel)) * 4);
    }

    final void drawLinkDocked(int px, int py) {
        box(0x40c0ff, px, py, 10, 10, true);
    }

    final void drawSocket(int px, int py, boolean lit) {
        box(lit ? 0x80ffff : 0x6080a0, px, py, 24, 24, false);
    }

    final void drawGlow(int px, int py, boolean bright) {
        box(bright ? 0xffffff : 0x2080c0, px, py, 14, 14, false);
    }

    final void drawCharge(Actor2 link, int px, int py) {
        box(0x203040, px, py + 16, 30, 4, true);
        // The background spans x from px - 15 for 30 px at y py + 14. The bar starts at the same
        // corner and is charge / 5 px wide, green above 40 and red otherwise. For example, charge
        // 100 gives a 20 px green bar.
        g.setColor(link.charge > 40 ? 0x40ff40 : 0xff4040);
        g.fillRect(px - 15, py + 14, link.charge / 5, 4);
    }

    final void drawRelease(int px, int py, int stateTick) {
        // The outline grows by 1 px per tick since stateTick.
        box(0xffffff, px, py, 10 + (level.tick - stateTick), 10 + (level.tick - stateTick), false);
    }

    // a bursting link; true once the burst is over
    final boolean drawBurst(int px, int py, int elapsed, boolean first) {
        // The ring's radius is twice elapsed. True is first returned at elapsed 9, when the ring
        // is 36 px across.
        g.setColor(first ? 0xff4040 : 0x803030);
        g.drawArc(px - elapsed * 2, py - elapsed * 2, elapsed * 4, elapsed * 4, 0, 360);
        return elapsed > 8;
    }

    final void drawTrail(int px, int py, int stateTick) {
        // The dotted stroke stays set until endTrail is called; the caller must follow with it or
        // later shapes stay dotted until the next paint.
        g.setStrokeStyle(Graphics.DOTTED);
        g.setColor(0x803030);
        g.drawLine(px, py, px, py + (level.tick - stateTick));
    }

    final void endTrail() {
        g.setStrokeStyle(Graphics.SOLID);
    }

    final void drawFalling(int px, int py) {
        box(0x40c0ff, px, py, 8, 8, false);
    }
}
