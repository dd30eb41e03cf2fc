package game;

import java.io.InputStream;

/**
 * One scene: the city with the player's car (entries 0 to 2, one a car mode) or one of the three
 * screen games (entries 3 to 5, gameMode 0 to 2). Holds the actors, the keys, the map, the view
 * and the score, and the fixed-point helpers every actor uses. Positions are longs with x in the
 * high and y in the low 32 bits, 4096 fine units to a pixel, 49152 to a map cell.
 */
final class Level {

    static final int TICK_MS = 50;
    static final int WIDTH = 240;
    static final int HEIGHT = 320;
    static final int MAP_W = 110;
    static final int MAP_H = 80;
    static final int CELL = 49152;

    /** The current level, under the three names its callers use. */
    static Level instance;
    static Level world;
    static Level state;

    /** Table 8, the car types: one row a type, the columns as Ship.launch reads them. */
    private static final int[][] CARS = {
        // width length accel mass steer recoil maxSpeed sharpTurn brake reverse boost
        { 28672, 53248, 14, 10, 900, 400, 36864, 9216, 420, 260, 1 },
        { 28672, 57344, 14, 12, 800, 400, 32768, 9216, 380, 240, 0 },
        { 36864, 65536, 12, 20, 700, 500, 25600, 6144, 340, 200, 0 },
        { 28672, 53248, 20, 10, 1200, 800, 16384, 4096, 300, 180, 0 },
    };
    /** Table 12, the street objects 1 to 11: clearance, drawn size, colour, mass, restitution. */
    private static final int[][] OBJECTS = {
        { 8192, 4, 0x40a040, 3, 4096 }, { 8192, 5, 0xc0c0c0, 4, 4096 }, { 12288, 6, 0x905020, 15, 2048 },
        { 8192, 4, 0xe0e020, 2, 4096 }, { 8192, 4, 0x2080e0, 3, 4096 }, { 12288, 7, 0x806040, 30, 1024 },
        { 8192, 3, 0xe04040, 2, 4096 }, { 8192, 5, 0x20c0c0, 5, 3584 }, { 12288, 6, 0x606060, 40, 1024 },
        { 8192, 4, 0xff8000, 3, 4096 }, { 12288, 6, 0x8040c0, 10, 2048 },
    };
    /** Table 14, points: catch, deflect, cross; charge, expire; pick-up, delivery, hit carrying, hit empty. */
    private static final int[][] POINTS = { { 10, 5, 3 }, { 20, 15 }, { 5, 20, 15, 10 } };

    private static final int[] SIN = new int[91];

    static {
        for (int i = 0; i <= 90; i++) {
            SIN[i] = (int) (Math.sin(Math.toRadians(i)) * 4096 + 0.5);
        }
    }

    /** Hull offsets of each car type for each of its 16 frames, in Ship's order. */
    final long[][][] hullPoints = new long[CARS.length][16][8];

    final boolean city;
    final int gameMode;
    int tick;
    int score;
    int ammo = 9;
    boolean cruiseControl;
    Ship player;

    // the map
    private final byte[] ground = new byte[MAP_W * MAP_H];
    private final byte[] overlay = new byte[MAP_W * MAP_H];
    int viewX;
    int viewY;
    private int leadX;
    private int leadY;
    private boolean playerMoved;
    private final java.util.Vector reserved = new java.util.Vector();
    /** Skid lines kept until clearMarks: from, to and colour of each. */
    final long[] marks = new long[512];
    final int[] markColors = new int[256];
    int markCount;

    // the screen games
    int originX;
    int originY;
    int scrollOffset;
    long boundaryLow;
    long boundaryHigh;
    int gridLeft;
    int gridTop;
    int cellWidth;
    int cellHeight;
    int linkCount;
    Actor2 selectedLink;
    int blinkCounter;
    int bonusLevel;
    int dropsLanded;
    int projectilesLost;
    private long cursorPos;
    private boolean cursorTop;

    // points shown where they were won or lost
    final long[] popPos = new long[16];
    final int[] popPoints = new int[16];
    final int[] popTick = new int[16];
    private int popNext;

    // keys: bits 1 up, 2 right, 4 down, 8 left, 16 fire
    private int keysDown;
    private int keysFresh;
    private int keysPressed;
    private long codesDown;
    private long codesTapped;

    private Actor first;
    private Actor last;

    Level(int entry) {
        instance = this;
        world = this;
        state = this;
        Effects.count = 0;
        Spinner.count = 0;
        city = entry < 3;
        gameMode = city ? -1 : entry - 3;
        for (int t = 0; t < CARS.length; t++) {
            for (int f = 0; f < 16; f++) {
                int a = f * 90 / 4;
                long front = rotate(a, CARS[t][1] / 2);
                long back = negate(front);
                long left = rotate(a + 90, CARS[t][0] / 2);
                long right = negate(left);
                // The nose and the tail centres: Ship tests [6] going forward, [7] reversing.
                long[] p = { add(front, left), add(back, left), add(back, right), add(front, right), right, left, front, back };
                hullPoints[t][f] = p;
            }
        }
        if (city) {
            startCity(entry);
        } else {
            startScreenGame();
        }
    }

    // ---- fixed point and positions ----

    static int toFixed(int n) {
        return n << 12;
    }

    static int fromFixed(int v) {
        return v >> 12;
    }

    static int cellOf(int v) {
        return v / CELL;
    }

    // centre of a cell
    static int toPixel(int c) {
        return c * CELL + CELL / 2;
    }

    static long toCoord(int x, int y) {
        return ((long) x << 32) | (y & 0xffffffffL);
    }

    static long packPos(int x, int y) {
        return toCoord(x, y);
    }

    static int xOf(long p) {
        return (int) (p >> 32);
    }

    static int yOf(long p) {
        return (int) p;
    }

    static int getX(long p) {
        return xOf(p);
    }

    // Actor2 reads an int through getX too: it is its own value
    static int getX(int v) {
        return v;
    }

    static int getY(long p) {
        return yOf(p);
    }

    static long add(long a, long b) {
        return toCoord(xOf(a) + xOf(b), yOf(a) + yOf(b));
    }

    static long addPos(long a, long b) {
        return add(a, b);
    }

    static long subtract(long a, long b) {
        return toCoord(xOf(a) - xOf(b), yOf(a) - yOf(b));
    }

    static long subPos(long a, long b) {
        return subtract(a, b);
    }

    static long negate(long v) {
        return toCoord(-xOf(v), -yOf(v));
    }

    static long mulPos(long v, int n) {
        return toCoord(xOf(v) * n, yOf(v) * n);
    }

    static long scale(long v, int n) {
        return mulPos(v, n);
    }

    static long divPos(long v, int n) {
        return toCoord(xOf(v) / n, yOf(v) / n);
    }

    static int mul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    static int divide(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    final int fraction(int a, int b) {
        return divide(a, b);
    }

    final long scaleVec(long v, int f) {
        return toCoord(mul(xOf(v), f), mul(yOf(v), f));
    }

    final long divVec(long v, int f) {
        return toCoord(divide(xOf(v), f), divide(yOf(v), f));
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    static boolean isNear(int x1, int y1, int x2, int y2, int r) {
        long dx = x1 - x2;
        long dy = y1 - y2;
        return dx * dx + dy * dy <= (long) r * r;
    }

    // ---- angles, in whole degrees ----

    static int angleOfSide(int a) {
        a %= 360;
        return a < 0 ? a + 360 : a;
    }

    static int addAngles(int a, int b) {
        return angleOfSide(a + b);
    }

    // signed difference in -180..179
    static int angleDiff(int a, int b) {
        int d = angleOfSide(a - b);
        return d >= 180 ? d - 360 : d;
    }

    private static int sin(int a) {
        a = angleOfSide(a);
        if (a <= 90) {
            return SIN[a];
        }
        if (a <= 180) {
            return SIN[180 - a];
        }
        return a <= 270 ? -SIN[a - 180] : -SIN[360 - a];
    }

    final int polarX(int a, int r) {
        return mul(r, sin(a + 90));
    }

    final int polarY(int a, int r) {
        return mul(r, sin(a));
    }

    // (len cos a, -len sin a): y grows down the screen
    final long rotate(int a, int len) {
        return toCoord(polarX(a, len), -polarY(a, len));
    }

    // turns a vector by a degrees the way angleOf counts them: a positive a raises angleOf(v)
    final long rotateBy(long v, int a) {
        int c = sin(a + 90);
        int s = sin(a);
        int vx = xOf(v);
        int vy = yOf(v);
        return toCoord(mul(vx, c) - mul(vy, s), mul(vy, c) + mul(vx, s));
    }

    // angle of (vx, vy) in 0..359, y down
    final int angleOf(long v) {
        long ax = Math.abs((long) xOf(v));
        long ay = Math.abs((long) yOf(v));
        int lo = 0;
        int hi = 90;
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            if (ay * SIN[90 - mid] - ax * SIN[mid] > 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        if (lo > 0 && ay * SIN[91 - lo] - ax * SIN[lo - 1] < ax * SIN[lo] - ay * SIN[90 - lo]) {
            lo--;
        }
        if (xOf(v) < 0) {
            lo = 180 - lo;
        }
        return yOf(v) < 0 ? angleOfSide(360 - lo) : lo;
    }

    // the speed whose grip turns the whole velocity: its length
    final int steerFactor(int speed) {
        return (int) Math.sqrt(speed * 4096.0);
    }

    // ---- directions: 1 up, 2 right, 4 down, 8 left ----

    static int dirX(int keys) {
        return (keys & 2) != 0 ? 1 : (keys & 8) != 0 ? -1 : 0;
    }

    static int dirY(int keys) {
        return (keys & 4) != 0 ? 1 : (keys & 1) != 0 ? -1 : 0;
    }

    static int deltaX(int direction) {
        return dirX(direction);
    }

    static int deltaY(int direction) {
        return dirY(direction);
    }

    static int turnRight(int direction) {
        return direction == 8 ? 1 : direction << 1;
    }

    static int turnLeft(int direction) {
        return direction == 1 ? 8 : direction >> 1;
    }

    static int reverse(int direction) {
        return turnRight(turnRight(direction));
    }

    // an even lane marker turns left, an odd one right
    final int turn(int direction, boolean even) {
        return even ? turnLeft(direction) : turnRight(direction);
    }

    // ---- tables and chance ----

    final int readByte(int table, int row, int column) {
        int[][] t = table == 8 ? CARS : table == 12 ? OBJECTS : POINTS;
        return t[row][column];
    }

    final int getCatchPoints() {
        return POINTS[0][0];
    }

    final int getDeflectPoints() {
        return POINTS[0][1];
    }

    final int getCrossPoints() {
        return POINTS[0][2];
    }

    final int getChargePoints() {
        return POINTS[1][0] + bonusLevel;
    }

    final int getExpirePoints() {
        return POINTS[1][1];
    }

    final int random(int n) {
        return RandomSource.next() % n;
    }

    final int randomBits(int bits) {
        return RandomSource.next() & ((1 << bits) - 1);
    }

    static int tickCount() {
        return instance.tick;
    }

    // ---- keys, forwarded by the canvas as key code and game action ----

    private static int keyBit(int action) {
        switch (action) {
            case 1: return 1;
            case 5: return 2;
            case 6: return 4;
            case 2: return 8;
            case 8: return 16;
        }
        return 0;
    }

    final void keyPressed(int code, int action) {
        int bit = keyBit(action);
        keysDown |= bit;
        keysFresh |= bit;
        keysPressed |= bit;
        if (code >= 32 && code < 96) {
            codesDown |= 1L << (code - 32);
            codesTapped |= 1L << (code - 32);
        }
        if (code == '#') {
            cruiseControl = !cruiseControl;
        }
    }

    final void keyReleased(int code, int action) {
        keysDown &= ~keyBit(action);
        keysFresh &= ~keyBit(action);
        // a release under another code than its press (MicroEmulator's '*' comes back as '8')
        // lets go of every key code
        if (code >= 32 && code < 96) {
            long bit = 1L << (code - 32);
            codesDown = (codesDown & bit) != 0 ? codesDown & ~bit : 0;
        }
    }

    // the direction keys down now (live) or not yet used by resetKeys
    final int getHeldKeys(boolean live) {
        return (live ? keysDown : keysFresh) & 15;
    }

    // the direction keys pressed since the last tick
    final int getPressedKeys() {
        return keysPressed & 15;
    }

    final void resetKeys() {
        keysFresh = 0;
    }

    final void resetPresses() {
        keysPressed = 0;
    }

    // a game action down or pressed since the last tick
    final boolean held(int action) {
        return ((keysDown | keysPressed) & keyBit(action)) != 0;
    }

    // a key code down or pressed since the last tick
    final boolean pressed(int code) {
        return ((codesDown | codesTapped) & (1L << (code - 32))) != 0;
    }

    static boolean isActionPressed() {
        return instance.held(8);
    }

    // ---- actors ----

    final Actor firstActor() {
        return first;
    }

    final void addActor(Actor a) {
        a.next = null;
        if (last == null) {
            first = a;
        } else {
            last.next = a;
        }
        last = a;
    }

    // unlinks the actor; its own next stays, so a walk over the list can go on past it
    final void removeActor(Actor a) {
        Actor prev = null;
        for (Actor c = first; c != null; prev = c, c = c.next) {
            if (c == a) {
                if (prev == null) {
                    first = a.next;
                } else {
                    prev.next = a.next;
                }
                if (last == a) {
                    last = prev;
                }
                return;
            }
        }
    }

    // whether a fine point lies in the view widened by margin pixels
    final boolean inView(int x, int y, int margin) {
        int m = toFixed(margin);
        return x >= viewX - m && y >= viewY - m && x < viewX + toFixed(WIDTH) + m && y < viewY + toFixed(HEIGHT) + m;
    }

    final void addScore(long pos, int points) {
        score += points;
        popPos[popNext] = pos;
        popPoints[popNext] = points;
        popTick[popNext] = tick;
        popNext = (popNext + 1) % popPos.length;
    }

    /** One game tick. */
    final void update() {
        tick++;
        blinkCounter = tick >> 2;
        if (city) {
            updateCity();
        } else {
            updateScreenGame();
        }
        Spinner.step();
        keysPressed = 0;
        codesTapped = 0;
    }

    /** Leaving the scene: every car stops acting. */
    final void stop() {
        for (Actor a = first; a != null; a = a.next) {
            if (a instanceof Ship) {
                ((Ship) a).stopActing();
            }
        }
    }

    // ---- the city ----

    final int typeAt(int x, int y) {
        return x < 0 || y < 0 || x >= MAP_W || y >= MAP_H ? 0 : ground[y * MAP_W + x];
    }

    final byte tileAt(int x, int y) {
        return x < 0 || y < 0 || x >= MAP_W || y >= MAP_H ? 0 : overlay[y * MAP_W + x];
    }

    final void setTile(int x, int y, int value) {
        overlay[y * MAP_W + x] = (byte) value;
    }

    final long cellCenter(int x, int y) {
        return toCoord(toPixel(x), toPixel(y));
    }

    // buildings (0..36), water (48) and barriers (overlay 63..70) stop cars and pedestrians
    static boolean isSolidType(int type, int overlay) {
        return type <= 36 || type == 48 || overlay >= 63 && overlay <= 70;
    }

    // road (37..45); a lane to change into (37..44) when lane is set
    static boolean isRoad(int type, boolean lane) {
        return type >= 37 && type <= (lane ? 44 : 45);
    }

    // a cell a pedestrian may walk into
    final boolean isOpen(int x, int y) {
        int t = typeAt(x, y);
        return t > 45 && !isSolidType(t, tileAt(x, y));
    }

    final boolean isWalkableAt(long pos) {
        int x = xOf(pos);
        int y = yOf(pos);
        return x >= 0 && y >= 0 && x < MAP_W * CELL && y < MAP_H * CELL && !isSolidType(typeAt(cellOf(x), cellOf(y)), tileAt(cellOf(x), cellOf(y)));
    }

    // false when a car (cars) or a pedestrian on the road (walkers) other than self is within r of (x, y)
    final boolean isClear(int x, int y, int r, Ship self, boolean cars, boolean walkers) {
        for (Actor a = first; a != null; a = a.next) {
            if (a != self && (a instanceof Ship ? cars : walkers && isRoad(typeAt(a.cellX, a.cellY), false)) && isNear(a.x, a.y, x, y, r)) {
                return false;
            }
        }
        return true;
    }

    final void markPlayerMoving() {
        playerMoved = true;
    }

    // the view's lead ahead of the car starts again from nothing
    final void resetLane() {
        leadX = 0;
        leadY = 0;
    }

    final void clearMarks() {
        markCount = 0;
    }

    final void addMark(int color, long from, long to) {
        int i = markCount % markColors.length;
        marks[i * 2] = from;
        marks[i * 2 + 1] = to;
        markColors[i] = color;
        markCount++;
    }

    // the mode-2 power-up: a cone (71..78) that holds the traffic behind the car
    final void deployAt(long pos, int cellX, int cellY) {
        if (tileAt(cellX, cellY) == 0) {
            setTile(cellX, cellY, 71 + random(8));
        }
        Effects.impact(pos);
    }

    // a street object pushed hard enough flies off the map
    final void spawn(int tile, int cellX, int cellY, long vel, boolean byPlayer, boolean debris) {
        setTile(cellX, cellY, 0);
        for (int i = 0; debris && i < 4; i++) {
            Effects.emit(50, i, add(vel, rotate(i * 90 + 45, 6000)), cellCenter(cellX, cellY), tick, OBJECTS[tile - 1][2]);
        }
        if (byPlayer) {
            Effects.impact(cellCenter(cellX, cellY));
        }
    }

    // a pedestrian standing where it may not is held until the level brings it back
    final boolean reserve(Actor a, boolean hold) {
        if (hold && !reserved.contains(a)) {
            reserved.addElement(a);
        }
        return reserved.contains(a);
    }

    // a traffic car out of the area is put on a lane again, out of view; so, every 64 ticks, is
    // one that stands still out of view, so that no jam there lasts
    final boolean attach(Ship s, boolean force) {
        return (force || !s.active || tick % 64 == 0 && s.velocity == 0L && !s.onScreen) && placeCar(s, 3, true);
    }

    // a loose car is taken away, or put down again out of view when again is set: while there
    // is no room it stays where it is and tries again
    final void detach(Ship s, boolean again) {
        if (!again) {
            s.removeFromLevel();
        } else {
            placeCar(s, 4, true);
        }
    }

    private void startCity(int mode) {
        InputStream in = getClass().getResourceAsStream("/city.txt");
        try {
            for (int i = 0, c; i < ground.length && (c = in.read()) >= 0;) {
                if (c >= ' ') {
                    decodeCell(i++, c);
                }
            }
            in.close();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e.toString());
        }
        player = new Ship(this);
        int c = findCell(MAP_W / 2, MAP_H / 2);
        player.launch(mode, mode, c % MAP_W, c / MAP_W, 0, Ship.turnLimit(laneAt(c % MAP_W, c / MAP_W)), 0, 0);
        follow();
        for (int i = 0; i < 14; i++) {
            placeCar(new Ship(this), 3, false);
        }
        // the car parks around the start have room for every loose car, however many tries it takes
        for (int i = 0; i < 4; i++) {
            Ship loose = new Ship(this);
            while (!placeCar(loose, 4, false)) {
            }
        }
        for (int i = 0; i < 16; i++) {
            placePedestrian(new Ghost(this), false);
        }
    }

    /**
     * The map legend, one character a cell: # building, . pavement, , grass, : dirt, ~ water,
     * + road, _ parking, = median, ^ > v < lanes going up, right, down and left; on road A to X
     * are the lane markers 38 to 61 and 1 to 8 the cones 71 to 78; on pavement a to k are the
     * street objects 1 to 11 and l to s the barriers 63 to 70.
     */
    private void decodeCell(int i, int c) {
        int g = "#.,:~+^>v<_=".indexOf(c);
        ground[i] = (byte) (g >= 0 ? new int[] { 1, 47, 49, 46, 48, 37, 38, 39, 40, 41, 42, 45 }[g] : c < 'a' ? 37 : 47);
        if (c >= 'A' && c <= 'X') {
            overlay[i] = (byte) (c - 'A' + 38);
        } else if (c >= '1' && c <= '8') {
            overlay[i] = (byte) (c - '1' + 71);
        } else if (c >= 'a' && c <= 'k') {
            overlay[i] = (byte) (c - 'a' + 1);
        } else if (c >= 'l' && c <= 's') {
            overlay[i] = (byte) (c - 'l' + 63);
        }
    }

    // the lane direction of a lane cell, 0 elsewhere
    final int laneAt(int x, int y) {
        int t = typeAt(x, y);
        return t >= 38 && t <= 41 && tileAt(x, y) == 0 ? 1 << (t - 38) : 0;
    }

    // the free lane cell nearest to (x, y), as y * MAP_W + x
    private int findCell(int x, int y) {
        for (int r = 0; r < MAP_W; r++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    if (laneAt(x + dx, y + dy) != 0) {
                        return (y + dy) * MAP_W + x + dx;
                    }
                }
            }
        }
        return 0;
    }

    // a random cell of the area around the view, out of view when hidden is set
    private int areaCell(boolean hidden) {
        int span = Actor.AREA_MARGIN / 12;
        int x = cellOf(viewX) - span + random(WIDTH / 12 + 2 * span);
        int y = cellOf(viewY) - span + random(HEIGHT / 12 + 2 * span);
        if (x < 0 || y < 0 || x >= MAP_W || y >= MAP_H || hidden && inView(toPixel(x), toPixel(y), Actor.SCREEN_MARGIN)) {
            return -1;
        }
        return y * MAP_W + x;
    }

    /**
     * Puts a car down in the area around the view: traffic (mode 3) on a free lane, a loose car
     * (mode 4) on a free parking cell. False when no place was found.
     */
    private boolean placeCar(Ship s, int mode, boolean hidden) {
        for (int tries = 0; tries < 100; tries++) {
            int c = areaCell(hidden);
            if (c < 0) {
                continue;
            }
            int x = c % MAP_W;
            int y = c / MAP_W;
            long at = cellCenter(x, y);
            // the cell's own kind first: the walk over every actor only for a lane or a free bay
            if ((mode == 3 ? laneAt(x, y) == 0 : typeAt(x, y) != 42 || tileAt(x, y) != 0)
                    || !isClear(xOf(at), yOf(at), 3 * CELL, s, true, false)
                    || !hidden && player != null && isNear(xOf(at), yOf(at), player.x, player.y, 5 * CELL)) {
                continue;
            }
            if (mode == 3) {
                s.configure(3, 0, x, y, 0, laneAt(x, y), true, 0, 0, random(4));
            } else {
                s.launch(4, 3, x, y, 0, Ship.turnLimit(1 << random(4)), 0, 0);
            }
            return true;
        }
        return false;
    }

    // brings a pedestrian in on a free pavement cell of the area
    private void placePedestrian(Ghost g, boolean hidden) {
        for (int tries = 0; tries < 100; tries++) {
            int c = areaCell(hidden);
            if (c >= 0 && isOpen(c % MAP_W, c / MAP_W) && tileAt(c % MAP_W, c / MAP_W) == 0) {
                g.respawn(cellCenter(c % MAP_W, c / MAP_W), 1 << random(4), 0);
                return;
            }
        }
    }

    // the view follows the player's car, leading it along its velocity
    final void follow() {
        leadX += (xOf(player.velocity) * 12 - leadX) >> 3;
        leadY += (yOf(player.velocity) * 12 - leadY) >> 3;
        viewX = clamp(player.x + leadX - toFixed(WIDTH / 2), 0, MAP_W * CELL - toFixed(WIDTH));
        viewY = clamp(player.y + leadY - toFixed(HEIGHT / 2), 0, MAP_H * CELL - toFixed(HEIGHT));
    }

    private void updateCity() {
        for (Actor a = first; a != null; a = a.next) {
            if (a instanceof Ship) {
                Ship s = (Ship) a;
                s.updateAi();
                if (s.placed) {
                    s.stepMovement();
                    if (!s.bumped) {
                        s.commitHeading();
                    }
                }
            } else {
                a.update();
            }
        }
        for (Actor a = first; a != null; a = a.next) {
            for (Actor b = a.next; b != null && a instanceof Ship; b = b.next) {
                if (b instanceof Ship && abs(a.x - b.x) < 2 * CELL && abs(a.y - b.y) < 2 * CELL && !((Ship) a).collideWith((Ship) b)) {
                    ((Ship) b).collideWith((Ship) a);
                }
            }
        }
        if (playerMoved) {
            playerMoved = false;
            follow();
            for (Actor a = first; a != null; a = a.next) {
                if (a instanceof Ghost) {
                    ((Ghost) a).reposition();
                }
            }
        }
        for (Actor a = first; a != null; a = a.next) {
            if (a instanceof Ghost && (reserve(a, false) || !a.active)) {
                reserved.removeElement(a);
                placePedestrian((Ghost) a, true);
            }
        }
    }

    // ---- the screen games ----

    final void moveCursor(long pos, boolean top) {
        cursorPos = pos;
        cursorTop = top;
    }

    // the top row catches what falls, the bottom row what rises
    final boolean tryCatch(long pos, boolean facingDown) {
        return facingDown == cursorTop && abs(xOf(pos) - xOf(cursorPos)) < toFixed(22);
    }

    final void onDropLanded(Actor2 drop) {
        drop.removeFromLevel();
        dropsLanded++;
    }

    final void onProjectileLost(Actor2 projectile) {
        projectile.removeFromLevel();
        projectilesLost++;
    }

    final void onMarkerTaken() {
        bonusLevel++;
    }

    final void spawnSparkle(long pos) {
        Effects.emit(52, 0, toCoord(0, -4096), pos, tick, 0xffff80);
    }

    private void startScreenGame() {
        Actor2.slotStates = 0;
        Actor2.usedLanes = 0;
        Actor2.spinnerCount = 0;
        Actor2.badgeMask = 0;
        if (gameMode == 0) {
            boundaryLow = toCoord(40, 80);
            boundaryHigh = toCoord(200, 230);
            Actor2.createCursor(this);
        } else if (gameMode == 1) {
            boundaryLow = toCoord(40, 30);
            boundaryHigh = toCoord(190, 290);
            Actor2.badgeMask = 7;
            Actor2.createPanel(this);
            for (int i = 0; i < 3; i++) {
                Actor2.createBadge(this, i);
            }
        } else {
            gridLeft = toFixed(20);
            gridTop = toFixed(130);
            cellWidth = toFixed(40);
            cellHeight = toFixed(40);
            Actor2.createSelector(this);
        }
    }

    // a drop from the top or the bottom, in the column of x
    private void dropAt(int x, boolean down, int speed) {
        Actor2.spawnDrop(this, toCoord(x, toFixed(down ? 0 : HEIGHT)), toCoord(0, toFixed(down ? speed : -speed)), 0);
    }

    private void updateScreenGame() {
        selectedLink = null;
        for (Actor a = first; a != null; a = a.next) {
            a.update();
        }
        if (gameMode == 0) {
            if (tick % 45 == 0) {
                Actor2.spawnProjectile(this, 13 + random(3));
            }
            if (tick % 35 == 0) {
                // half the drops come down the cursor's own column
                int x = random(2) == 0 ? xOf(Actor2.getCurrentCoord()) : xOf(Actor2.getStartCoord(random(4)));
                dropAt(x, random(2) == 0, 3);
            }
            if (tick % 160 == 0) {
                Actor2.spawnMarker(this, Actor2.getStartCoord(random(8)));
            }
        } else if (gameMode == 1) {
            if (tick % 40 == 0) {
                Actor2.createSpinner(this);
            }
            if (tick % 90 == 0) {
                Actor2.createBeam(this, 80 + random(140), 0, 3);
            }
            // drops fall at x 80 to 185, clear of the panel's start at 211 (a drop is 45 wide)
            if (tick % 55 == 0) {
                dropAt(toFixed(80 + random(106)), true, 4);
            }
            if (tick % 200 == 0) {
                Actor2.spawnMarker(this, toCoord(toFixed(90 + random(120)), toFixed(40 + random(240))));
            }
            // a badge opens or closes now and then; one always stays open
            if (tick % 150 == 0) {
                Actor2.badgeMask ^= 1 << random(3);
                if (Actor2.badgeMask == 0) {
                    Actor2.badgeMask = (byte) (1 << random(3));
                }
            }
        } else {
            if (linkCount < 5 && tick % 25 == 0 && Actor2.spawnLink(this, toCoord(toFixed(-8), toFixed(260)), false, 40 + random(60)) != null) {
                linkCount++;
            }
            if (tick % 180 == 0) {
                Actor2.spawnMarker(this, toCoord(toFixed(-8), toFixed(260)));
            }
        }
    }
}
