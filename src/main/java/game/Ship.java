/*
 * Simulates one vehicle on a tile map with integer physics. It serves player ships (modes 0 to 2),
 * lane-following computer ships (mode 3) and coasting computer ships (mode 4). launch or configure
 * loads handling stats from type table 8, places the ship and rebuilds its hull points. Each tick,
 * updateAi turns keys or lane markers into throttle, slideOffset and steerInput through
 * adjustThrottle and adjustSteer, and stepMovement turns those into velocity and a tentative
 * position and heading, then tests hull points against tiles and pushable objects. handleBlocked
 * undoes a blocked move from worldPos and savedHeading, commitHeading makes the tentative pose
 * permanent through setStart, and collideWith trades momentum between two ships through applyPush.
 * The static skid, power-up, held-traffic, shove and cruise fields are shared by every Ship and
 * are reset only when a player ship launches.
 */
package game;

public final class Ship extends Actor {

    /**
     * Speed along a corridor forced in bounceOffCell.
     */
    private static final int CORRIDOR_SPEED   = 10240;
    /**
     * Restitution factor that collideWith passes to applyPush for ship-to-ship hits; applyPush
     * scales the relative velocity by it through scaleVec before splitting the impulse by mass.
     */
    private static final int SHIP_RESTITUTION = 5120;

    /**
     * Power-up lengths in ticks, chosen at firing by mode: 0 long, 1 mid, 2 short. updateAi ends
     * the power-up once Level.instance.tick reaches fireStartTick plus the chosen value.
     */
    private static final int LONG_RELOAD    = 80;
    private static final int MID_RELOAD     = 48;
    private static final int SHORT_RELOAD   = 16;

    /**
     * Distance from a cell's centre beyond which bounceOffCell treats a hit on an overlay cell as
     * an edge or corner hit, which then counts only if the neighbouring cell on that side is open.
     */
    private static final int CLEARANCE_RADIUS = 13824;

    /**
     * Committed heading, copied from heading by commitHeading. Headings use 1440 units per turn;
     * shifting right by 2 or dividing by 4 gives the 0 to 360 value the angle helpers take.
     */
    int savedHeading;
    private int typeId;
    /**
     * Tentative heading changed by stepMovement; handleBlocked restores it from savedHeading when
     * the move is blocked.
     */
    private int heading;
    /**
     * Tentative centre for the current tick; worldPos holds the committed one, and setStart in
     * commitHeading copies this into it.
     */
    long position;
    /**
     * Per-tick steering rate set by adjustSteer; stepMovement adds it to turnMomentum every step,
     * so holding a steer input builds up the turn.
     */
    private int steerInput;
    /**
     * heading rounded to the nearest multiple of 90 units, used by stepMovement to straighten the
     * ship toward its travel line.
     */
    private int snappedHeading;
    int turnMomentum;
    /**
     * Extra heading change applied in each step; bounceOffCell sets it, applyPush adds to it, and
     * commitHeading clears it.
     */
    private int slipAngle;
    private boolean reversing;
    /**
     * Thrust size for this tick. In stepMovement a value equal to 100 plus slideOffset skips both
     * thrust and drag, so a ship at throttle 100 with no braking holds its speed.
     */
    private int throttle;
    /**
     * Braking term. stepMovement applies drag of 100 plus this value against the velocity, and
     * adds 100 more while the nose points over 90 degrees off the travel direction.
     */
    private int slideOffset;
    /**
     * Set by handleBlocked and cleared by a step without a hit; consecutive blocked steps of a
     * player ship are counted in stallCount.
     */
    boolean bumped;
    /**
     * Handling stats read by launch from table 8 for typeId. brakeLimit is derived, and
     * brakeForce, reverseForce, hasBoost and steerLimit can change later through a power-up,
     * resetFireState or handleBlocked.
     */
    private int maxSpeed;
    private int brakeLimit;
    private int steerLimit;
    private boolean hasBoost;
    private int accelRate;
    private int brakeForce;
    private int reverseForce;
    private int sharpTurnSpeed;
    private int recoilAmount;
    /**
     * Used as the ship's weight in applyPush, both as a reciprocal through Level.divide(4096,
     * mass) and as a share of the combined mass.
     */
    private int mass;
    private int size;

    /**
     * Hull points in world coordinates, rebuilt by updateHullPoints from the tentative position
     * and heading. The four corners form the polygon that isInsideHull tests, and all eight points
     * are probed against tiles through bounceOffCell.
     */
    private long frontLeft;
    private long frontRight;
    private long rearLeft;
    private long rearRight;
    private long midLeft;
    private long midRight;
    private long tailCenter;
    long tailEdge;

    /**
     * Player-only skid state shared across ships. stepMovement stores the skid start points before
     * moving, and render draws from them to the moved rear points while skidding is set.
     */
    private static boolean skidding;
    private static long skidStartLeft;
    private static long skidStartRight;

    /**
     * Actor.now() at the moment a player ship first reads as stopped, and 0 while moving.
     * adjustThrottle flips direction only once enough time has passed since it, unless slideOffset
     * is already 0.
     */
    private int flipTimer;

    /**
     * Lane-following state for mode-3 ships. laneDir is a direction flag (1, 2, 4 or 8) and
     * laneAngle its heading from turnLimit. laneOffset is the lane line's x for directions 1 and
     * 4, or its y for 2 and 8. lastCell is the packed key of the last marker cell acted on.
     */
    private int laneAngle;
    private int lastCell;
    private int laneDir;
    private int laneOffset;

    /**
     * Passed to drawEnemyShip when computer ships render.
     */
    private int renderDelay;

    /**
     * Power-up state shared by all ships. fireStartTick is the tick the power-up began, or -1 when
     * none runs; lastFireTime is the Actor.now() value at firing, and fireReload the length in
     * ticks.
     */
    static int lastFireTime;
    private static int fireStartTick;
    private static int fireReload;

    /**
     * trafficHeld makes every mode-3 ship coast while a mode-0 power-up runs. lastShoveTick
     * rate-limits computeDrive's score penalty for all ships together.
     */
    private static boolean trafficHeld;
    private static int lastShoveTick;

    /**
     * Tick of this ship's last wall or ship hit; isHitEffectReady needs more than 3 ticks since
     * it.
     */
    private int lastHitTick;

    /**
     * throttledThisTick is set when a player throttle input acts in updateAi. stepMovement then
     * records the speed into cruiseSpeed, the signed target that cruise control holds.
     */
    private static boolean throttledThisTick;
    static int cruiseSpeed;

    /**
     * Number of consecutive bumped steps of the player ship; the third one cancels cruise control.
     */
    private static int stallCount;

    Ship(Level level) {
        // The ship gets its position, grid cell and stats only in launch, which configure also
        // calls.
        super(level, -1, -1, 0L);
    }

    // clears all motion state
    public final void resetState() {
        // Leaves heading, savedHeading, position and stats untouched, so a reset ship stops where
        // it stands. launch calls it after placing the ship, and updateIdle calls it once the
        // squared speed drops below 1000.
        throttle = 0;
        slideOffset = 0;
        velocity = 0L;
        slipAngle = 0;
        reversing = false;
        steerInput = 0;
        snappedHeading = 0;
        turnMomentum = 0;
        bumped = false;
        // Player modes also reset the level's lane state, so a player launch reaches resetLane
        // twice: once here and once directly in launch.
        if (mode >= 0 && mode <= 2) {
            Level.instance.resetLane();
        }
    }

    // heading (0 up to 1440) for a lane direction flag
    static final int turnLimit(int direction) {
        // Any value other than 1, 2 and 4 falls through to 720, the same result as 8. Shifted
        // right by 2, the flags give 90, 0, 270 and 180 degrees.
        if (direction == 1) return 360;
        if (direction == 2) return 0;
        if (direction == 4) return 1080;
        return 720;
    }

    /**
     * For directions 1 and 4 the lane line is an x coordinate, otherwise a y coordinate. For
     * example, direction 4 in a cell whose centre x is X gives X + 12288.
     */
    private static final int offsetForDirection(int direction, int cellX, int cellY) {
        if (direction == 1 || direction == 4) {
            return Level.xOf(Level.instance.cellCenter(cellX, cellY)) + sideOffset(true, direction);
        } else {
            return Level.yOf(Level.instance.cellCenter(cellX, cellY)) + sideOffset(false, direction);
        }
    }

    /**
     * Only the axis that matches the direction gets an offset, so configure can add both axes and
     * still move the ship along one. sideOffset(true, 2) and sideOffset(false, 1) are both 0.
     */
    private static final int sideOffset(boolean xAxis, int direction) {
        if (xAxis && direction == 1) return -12288;
        if (!xAxis && direction == 2) return -12288;
        if (xAxis && direction == 4) return 12288;
        if (!xAxis && direction == 8) return 12288;
        return 0;
    }

    // places the ship on a lane cell, facing the lane direction
    public final void configure(int newMode, int y, int cellX, int cellY, int dir, int laneDir, boolean shifted, int dx, int dy, int delay) {
        // Launches type 3 in state 0 at cell (cellX, cellY), with dx and dy as the bias from the
        // cell centre. The lane fields must be set after launch, because launch runs resetState,
        // which zeroes velocity.
        renderDelay = delay;
        int angle = turnLimit(laneDir);
        // With shifted set, the ship starts on the side lane line, offset by the same 12288 that
        // offsetForDirection puts into laneOffset.
        if (shifted) {
            dx += sideOffset(true, laneDir);
            dy += sideOffset(false, laneDir);
        }
        launch(newMode, 3, cellX, cellY, 0, angle, dx, dy);
        this.laneDir = laneDir;
        laneAngle = angle;
        // 0 means no marker cell has been seen yet; the first marker's distance is then measured
        // from cell (0, 0).
        lastCell = 0;
        // Only mode 3 gets a lane line and a starting velocity of 10000 along the lane: direction
        // 1 moves toward smaller y, 2 toward larger x, 4 toward larger y and 8 toward smaller x.
        // Other modes start at rest.
        if (mode == 3) {
            laneOffset = offsetForDirection(laneDir, cellX, cellY);
            if (laneDir == 1) {
                velocity = Level.packPos(0, -10000);
            } else if (laneDir == 2) {
                velocity = Level.packPos(10000, 0);
            } else if (laneDir == 4) {
                velocity = Level.packPos(0, 10000);
            } else if (laneDir == 8) {
                velocity = Level.packPos(-10000, 0);
            }
        }
    }

    // draws a skid line or dust, depending on the ground at the end point
    private static void drawSkid(long from, long to) {
        // Ground types 37 to 45 and 47 draw a line from the skid start to its end. Type 46 emits
        // one effect at the end point instead, and other types leave no mark.
        int ground = Level.instance.typeAt(Level.cellOf(Level.xOf(to)), Level.cellOf(Level.yOf(to)));
        if (ground >= 37 && ground <= 45 || ground == 47) {
            Renderer.instance.drawLine(3681838, from, to);
        } else if (ground == 46) {
            Effects.emit(49, 0, 0L, to, Level.tickCount(), 5539617);
        }
    }

    // configures ship fields from type data, sets position and resets shared state
    public final void launch(int mode, int typeId, int x, int y, int initialState, int initialHeading, int lateralBias, int forwardBias) {
        // Stats come from table 8, row typeId, one byte per column: 6 maxSpeed, 4 steerLimit, 10
        // boost flag, 2 accelRate, 8 brakeForce, 9 reverseForce, 7 sharpTurnSpeed, 5 recoilAmount,
        // 3 mass, 0 width and 1 length.
        this.typeId = typeId;
        this.mode = mode;
        state = initialState;
        savedHeading = initialHeading;
        heading = initialHeading;
        lastHitTick = 0;
        maxSpeed      = Level.instance.readByte(8,  typeId, 6);
        // brakeLimit is 1.5 times maxSpeed in integer maths, so 40 gives 60; updateAi brakes
        // whenever speed exceeds it. Both values are compared with speedOf results.
        brakeLimit    = maxSpeed * 3 / 2;
        steerLimit    = Level.instance.readByte(8,  typeId, 4);
        hasBoost      = Level.instance.readByte(8,  typeId, 10) == 1;
        accelRate     = Level.instance.readByte(8,  typeId, 2);
        brakeForce    = Level.instance.readByte(8,  typeId, 8);
        reverseForce  = Level.instance.readByte(8,  typeId, 9);
        sharpTurnSpeed = Level.instance.readByte(8, typeId, 7);
        recoilAmount  = Level.instance.readByte(8,  typeId, 5);
        mass          = Level.instance.readByte(8,  typeId, 3);

        int width = Level.instance.readByte(8, typeId, 0);
        int length = Level.instance.readByte(8, typeId, 1);
        // size combines half length and half width through Level.mul, the same way speedOf
        // combines velocity parts, and getSize returns it.
        size = Level.mul(length / 2, length / 2) + Level.mul(width / 2, width / 2);
        // The start point is the centre of cell (x, y) moved by the two biases.
        long start = Level.addPos(Level.instance.cellCenter(x, y), Level.packPos(lateralBias, forwardBias));
        // placed comes from Actor. A ship not yet placed goes through notifyCollision, while a
        // placed one is moved with setStart.
        if (!placed) {
            notifyCollision(start);
        } else {
            setStart(start);
        }
        // The tentative position must equal worldPos before updateHullPoints, or the hull would be
        // built around a stale point.
        position = worldPos;
        updateHullPoints();
        resetState();
        // Only a player launch clears the shared static state, so skid, power-up, held-traffic,
        // shove-timer and cruise values survive computer ship launches.
        if (isPlayer()) {
            skidding = false;
            skidStartLeft = 0L;
            skidStartRight = 0L;
            Level.instance.resetLane();
            Level.instance.clearMarks();
            fireStartTick = -1;
            lastFireTime = -1;
            trafficHeld = false;
            lastShoveTick = 0;
            throttledThisTick = false;
            cruiseSpeed = 0;
            stallCount = 0;
        }
        // cellX and cellY are Actor fields, not the x and y arguments.
        setGridPosition(cellX, cellY);
    }

    // coasts the ship to a stop
    private void updateIdle() {
        // Coasting clears thrust and braking, and keeps steering only for a moving computer ship.
        // A squared speed below 1000 ends all motion through resetState. Above that,
        // adjustThrottle with forward equal to reversing always asks for the direction opposite
        // the current one, so it lands in the braking branch and sets slideOffset to recoilAmount.
        if (velocity != 0L) {
            int speed = speedOf(velocity);
            if (isPlayer() || speed == 0) {
                steerInput = 0;
            }
            throttle = 0;
            slideOffset = 0;
            if (speed < 1000) {
                resetState();
                return;
            }
            adjustThrottle(reversing, speed, false, 1);
        } else if (!isPlayer()) {
            steerInput = 0;
        }
    }

    // true for the modes 0 to 2
    private boolean isPlayer() {
        if (mode >= 0 && mode <= 2) {
            return true;
        }
        return false;
    }

    // wraps angle to range 0 up to 1440
    private static int wrapAngle1440(int a) {
        // Each loop pass removes one full turn, so any int lands in range, with the pass count
        // growing with the size of the input.
        while (a < 0) {
            a += 1440;
        }
        while (a >= 1440) {
            a -= 1440;
        }
        return a;
    }

    // wraps angle to range 0 up to 360
    private static int wrapAngle360(int a) {
        while (a < 0) {
            a += 360;
        }
        while (a >= 360) {
            a -= 360;
        }
        return a;
    }

    // computes sum of squared velocity components
    static final int speedOf(long velocity) {
        // The result is never square-rooted, so every threshold compared with it in this class,
        // such as 10, 1000, 3000 and maxSpeed, sits on this squared scale.
        int x = Level.xOf(velocity);
        int y = Level.yOf(velocity);
        return Level.mul(x, x) + Level.mul(y, y);
    }

    // shortest signed difference between two angles in 0 up to 360
    private static int angleDelta(int from, int to) {
        // The result lies in -180 to 180. From 350 to 10 takes the first branch and gives 360 -
        // 350 + 10 = 20; from 10 to 350 takes the second and gives -20; from 30 to 90, plain
        // subtraction gives 60.
        int delta;
        if (from > 180 && to < from - 180) {
            delta = 360 - from + to;
        } else if (to > 180 && from < to - 180) {
            delta = -(360 - to + from);
        } else {
            delta = to - from;
        }
        return delta;
    }

    // shortest signed difference between two angles in 0 up to 1440
    private static int angleDelta1440(int from, int to) {
        // The same rule on the 1440 scale: from 1400 to 40 gives 1440 - 1400 + 40 = 80, and from
        // 40 to 1400 gives -80.
        int delta;
        if (from > 720 && to < from - 720) {
            delta = 1440 - from + to;
        } else if (to > 720 && from < to - 720) {
            delta = -(1440 - to + from);
        } else {
            delta = to - from;
        }
        return delta;
    }

    // translates eight hull points and adds them to current position
    private final void updateHullPoints() {
        // Table entries run front-left, rear-left, rear-right, front-right, mid-right, mid-left,
        // tail-centre, tail-edge; each is an offset for one of 16 frames, added to the tentative
        // position. Callers change position or heading first, then call this.
        int frame = angleToFrame(wrapAngle1440(heading));
        frontLeft = Level.addPos(position, Level.instance.hullPoints[typeId][frame][0]);
        rearLeft = Level.addPos(position, Level.instance.hullPoints[typeId][frame][1]);
        rearRight = Level.addPos(position, Level.instance.hullPoints[typeId][frame][2]);
        frontRight = Level.addPos(position, Level.instance.hullPoints[typeId][frame][3]);
        midRight = Level.addPos(position, Level.instance.hullPoints[typeId][frame][4]);
        midLeft = Level.addPos(position, Level.instance.hullPoints[typeId][frame][5]);
        tailCenter = Level.addPos(position, Level.instance.hullPoints[typeId][frame][6]);
        tailEdge = Level.addPos(position, Level.instance.hullPoints[typeId][frame][7]);
    }

    // ends the active power-up and restores the changed values
    final void resetFireState() {
        // The shared power-up fields are cleared first, so updateAi can fire again. Mode 2 has no
        // effect to undo.
        fireStartTick = -1;
        lastFireTime = -1;
        if (mode == 0) {
            trafficHeld = false;
        } else if (mode == 1) {
            // Reloading from the table undoes the multiplication applied at firing. With cruise
            // control on, the cruise target becomes maxSpeed, which is positive, so cruise drives
            // forward.
            brakeForce = Level.instance.readByte(8, typeId, 8);
            reverseForce = Level.instance.readByte(8, typeId, 9);
            if (Level.instance.cruiseControl) {
                cruiseSpeed = maxSpeed;
            }
        }
    }

    // applies the tentative position and heading
    final void commitHeading() {
        // setStart makes the tentative position the committed one. slipAngle is cleared here, so a
        // spin from a bounce keeps acting only until the pose is committed.
        setStart(position);
        savedHeading = heading;
        slipAngle = 0;
    }

    final void stopActing() {
        // Mode 3 calls attach with true and mode 4 calls detach with false; player ships just
        // stop.
        if (mode == 3) {
            Level.instance.attach(this, true);
        } else if (mode == 4) {
            Level.instance.detach(this, false);
        } else {
            velocity = 0L;
        }
    }

    // maps a heading in 0 up to 1440 to one of 16 frames
    private static int angleToFrame(int i) {
        // Each frame covers 90 units centred on a multiple of 90. Headings 0 and 44 give frame 0,
        // 45 gives (90 × 16) / 1440 = 1, and 1395 wraps to 0 and gives frame 0. Callers wrap the
        // heading first, since a negative input would give a negative frame.
        int wrapped = (i + 45) % 1440;
        return (wrapped << 4) / 1440;
    }

    // whether the ship moves against its heading
    private final boolean isFacingAway() {
        // With no velocity, the intended direction decides. Otherwise the travel angle is compared
        // with the side angle of savedHeading, the difference is folded into 0 to 180, and more
        // than 90 degrees counts as facing away.
        if (velocity == 0L) {
            return reversing;
        }
        int diff = Level.abs(angleDelta(-Level.instance.angleOf(velocity), Level.angleOfSide(savedHeading / 4)));
        if (diff >= 360) {
            diff -= 360;
        }
        if (diff >= 180) {
            diff = 360 - diff;
        }
        if (diff > 90) {
            return true;
        }
        return false;
    }

    // moves the ship by one tick and resolves collisions
    public final void stepMovement() {
        if (isPlayer()) {
            // Skid starts sit three quarters of the way from the centre to each rear corner. They
            // come from the hull points of the previous update, before this step moves them.
            skidStartLeft = Level.divPos(Level.addPos(Level.mulPos(rearLeft, 3), worldPos), 4);
            skidStartRight = Level.divPos(Level.addPos(Level.mulPos(rearRight, 3), worldPos), 4);
        }
        // Ground types 46 and 49 lower traction to 3. Throttle and slideOffset shrink to three
        // quarters (throttle 40 becomes 120 >> 2 = 30), and steerInput grows by 1 away from zero.
        int ground = Level.instance.typeAt(cellX, cellY);
        int traction = 4;
        if (ground == 46 || ground == 49) {
            traction = 3;
        }
        if (traction != 4) {
            throttle *= 3;
            throttle >>= 2;
            slideOffset *= 3;
            slideOffset >>= 2;
            steerInput += Level.sign(steerInput);
        }
        setGridPosition(cellX, cellY);
        // A computer ship with no velocity, slip, steering or throttle skips the whole update; a
        // player ship is always processed.
        if (isPlayer() || velocity != 0L || slipAngle != 0 || steerInput != 0 || throttle != 0) {
            int moveAngle;
            // The thrust direction, in degrees, leads the nose by a quarter of the steering input.
            if (steerInput != 0) {
                moveAngle = Level.addAngles(heading >> 2, steerInput >> 2);
            } else {
                moveAngle = heading >> 2;
            }
            // Steering integrates into turnMomentum, and turnMomentum into heading, so heading
            // keeps turning after steering stops until the decay further down brings turnMomentum
            // to 0.
            turnMomentum += steerInput;
            heading += turnMomentum;
            heading += slipAngle;
            int wrapped = wrapAngle1440(heading);
            // Rounds to the nearest multiple of 90 units: 130 gives 175 / 90 × 90 = 90, and 1400
            // gives 1440, which wrapAngle1440 turns into 0 below.
            snappedHeading = (wrapped + 45) / 90 * 90;
            int currentSpeed = speedOf(velocity);
            // Above a squared speed of 10, the velocity's direction is used; when slower, the
            // committed heading in degrees is used.
            int travelAngle = currentSpeed > 10 ? Level.addAngles(0, -Level.instance.angleOf(velocity)) : wrapAngle1440(savedHeading) >> 2;
            int headingError = angleDelta1440(wrapAngle1440(snappedHeading), travelAngle << 2);
            boolean facingAway = isFacingAway();
            // While facing away, an error past 360 units (90 degrees) is shifted by half a turn,
            // so a reversing ship lines up its tail with its path; past 680 units this happens
            // regardless. Then heading moves 4 units opposite the error's sign, or 1 unit when the
            // error is 1 to 4.
            if (facingAway && headingError > 360 || headingError > 680) {
                headingError -= 720;
            } else if (facingAway && headingError < -360 || headingError < -680) {
                headingError += 720;
            }
            if (headingError > 4) {
                heading -= 4;
            } else if (headingError > 0) {
                heading--;
            } else if (headingError < -4) {
                heading += 4;
            } else if (headingError < 0) {
                heading++;
            }
            int drift;
            // Moving more than 90 degrees off the nose adds 100 to slideOffset, which raises drag.
            if ((drift = angleDelta(wrapAngle1440(heading) >> 2, travelAngle)) > 90 || drift < -90) {
                slideOffset += 100;
            }
            // Thrust points along moveAngle, or half a turn from it while reversing. Like the drag
            // step, it is skipped when throttle equals 100 + slideOffset. For example, throttle 50
            // with slideOffset 0 adds 50 of thrust and 100 of drag.
            if (throttle != 0 && throttle != 100 + slideOffset) {
                velocity = Level.addPos(velocity, Level.instance.rotate(reversing ? Level.addAngles(180, moveAngle) : moveAngle, throttle));
            }
            if (throttle != 100 + slideOffset) {
                // Drag has size 100 + slideOffset and points against the velocity, because rotate
                // gets a negative length along the velocity's angle.
                int dragAngle = -Level.instance.angleOf(velocity);
                long drag = Level.instance.rotate(dragAngle, -(100 + slideOffset));
                int vx = Level.xOf(velocity);
                int vy = Level.yOf(velocity);
                int newX = vx + Level.xOf(drag);
                int newY = vy + Level.yOf(drag);
                // drag never reverses a component
                if (newX * vx <= 0) {
                    newX = 0;
                }
                if (newY * vy <= 0) {
                    newY = 0;
                }
                velocity = Level.packPos(newX, newY);
            }
            // Perpendicular to the thrust direction; the grip correction pushes along its reverse.
            int sideAngle = moveAngle + 90;
            int speed = speedOf(velocity);
            // speed keeps its value from before the snap, so later checks can see a speed of 1 to
            // 9 while velocity is 0.
            if (speed < 10) {
                velocity = 0L;
            }
            // While a throttle key acted this tick, cruiseSpeed records the current speed as the
            // cruise target, negative when reversing. A running mode-1 power-up leaves it alone.
            if (isPlayer() && throttledThisTick && (mode != 1 || fireStartTick == -1)) {
                cruiseSpeed = speed;
                if (reversing) {
                    cruiseSpeed = -cruiseSpeed;
                }
            }
            int slip = 0;
            // slip is the absolute angle between travel and thrust in 0 to 360. Values above 180
            // become negative, so 300 turns into -60, while 90 stays 90.
            if (velocity != 0L) {
                slip = Level.abs(Level.addAngles(-Level.instance.angleOf(velocity), -moveAngle));
            }
            if (slip != 0) {
                int grip = Level.instance.steerFactor(speed);
                if (Level.abs(slip) > 180) {
                    slip -= 360;
                }
                // Grip pushes the velocity toward the thrust direction by polarY(slip, grip),
                // capped at plus or minus the limit. Boost raises the limit with speed relative to
                // maxSpeed, and low traction scales it by 3/4, so 40 becomes 30.
                int limit = steerLimit;
                if (hasBoost) {
                    limit = Level.mul(limit, 4096 + Level.mul(Level.divide(speed, maxSpeed), Level.instance.fraction(50, 100)));
                }
                if (traction != 4) {
                    limit = limit * traction >> 2;
                }
                int correction = Level.clamp(Level.instance.polarY(slip, grip), -limit, limit);
                long push = Level.instance.rotate(sideAngle + 180, correction);
                velocity = Level.addPos(velocity, push);
            }
            // For example accelRate 8, throttle 20 and brakeForce 10 give 6, so thrust slows the decay
            // of turnMomentum.
            int decay = accelRate - throttle / brakeForce;
            // turnMomentum shrinks toward 0 by decay each step and is zeroed instead of crossing
            // 0.
            if (Level.abs(turnMomentum) < decay) {
                turnMomentum = 0;
            } else if (turnMomentum < 0) {
                turnMomentum += decay;
            } else {
                turnMomentum -= decay;
            }
            // Only the tentative position moves here. worldPos stays until commitHeading, or
            // position is restored from it by handleBlocked.
            if (speed >= 1) {
                position = Level.addPos(worldPos, velocity);
            } else {
                position = worldPos;
            }
            updateHullPoints();
            boolean hit;
            if (velocity != 0L) {
                // A position that is not walkable stops the ship outright and counts as a hit,
                // without running the tile and object tests.
                if (!Level.instance.isWalkableAt(position)) {
                    velocity = 0L;
                    hit = true;
                } else {
                    if (isPlayer()) {
                        Level.instance.markPlayerMoving();
                    }
                    boolean checkFrontLeft = true;
                    boolean checkFrontRight = true;
                    boolean checkRearLeft = true;
                    boolean checkRearRight = true;
                    boolean checkMidRight = true;
                    boolean checkMidLeft = true;
                    boolean checkTailCenter = true;
                    boolean checkTailEdge = true;
                    // at low speed only the points on the moving side are tested
                    if (isPlayer() && speedOf(velocity) <= 2000) {
                        int relative;
                        // Moving within 90 degrees of the nose skips the rear, mid and tail-edge
                        // points; moving beyond 90 skips the front, mid and tail-centre points.
                        // Exactly 90 or -90 keeps all eight.
                        if ((relative = Level.angleDiff(wrapAngle1440(-Level.instance.angleOf(velocity) << 2) >> 2, wrapAngle1440(heading) >> 2)) < 90 && relative > -90) {
                            checkRearLeft = false;
                            checkRearRight = false;
                            checkMidLeft = false;
                            checkMidRight = false;
                            checkTailEdge = false;
                        } else if (relative > 90 || relative < -90) {
                            checkFrontLeft = false;
                            checkFrontRight = false;
                            checkMidLeft = false;
                            checkMidRight = false;
                            checkTailCenter = false;
                        }
                    }
                    // Cell coordinates come from integer division by Level.CELL.
                    int flX = Level.xOf(frontLeft) / Level.CELL;
                    int flY = Level.yOf(frontLeft) / Level.CELL;
                    int frX = Level.xOf(frontRight) / Level.CELL;
                    int frY = Level.yOf(frontRight) / Level.CELL;
                    int rlX = Level.xOf(rearLeft) / Level.CELL;
                    int rlY = Level.yOf(rearLeft) / Level.CELL;
                    int rrX = Level.xOf(rearRight) / Level.CELL;
                    int rrY = Level.yOf(rearRight) / Level.CELL;
                    int mrX = Level.xOf(midRight) / Level.CELL;
                    int mrY = Level.yOf(midRight) / Level.CELL;
                    int mlX = Level.xOf(midLeft) / Level.CELL;
                    int mlY = Level.yOf(midLeft) / Level.CELL;
                    int tcX = Level.xOf(tailCenter) / Level.CELL;
                    int tcY = Level.yOf(tailCenter) / Level.CELL;
                    int teX = Level.xOf(tailEdge) / Level.CELL;
                    int teY = Level.yOf(tailEdge) / Level.CELL;
                    // Only the four corners bound the cell scan, clamped to columns 0 to 109 and
                    // rows 0 to 79.
                    int minX = Level.clamp(Level.min(Level.min(flX, frX), Level.min(rlX, rrX)), 0, 109);
                    int minY = Level.clamp(Level.min(Level.min(flY, frY), Level.min(rlY, rrY)), 0, 79);
                    int maxX = Level.clamp(Level.max(Level.max(flX, frX), Level.max(rlX, rrX)), 0, 109);
                    int maxY = Level.clamp(Level.max(Level.max(flY, frY), Level.max(rlY, rrY)), 0, 79);
                    boolean pushedObject = false;
                    for (int cx = minX; cx <= maxX; cx++) {
                        for (int cy = minY; cy <= maxY; cy++) {
                            boolean pushed = false;
                            byte tile = Level.instance.tileAt(cx, cy);
                            if (active && tile >= 71 && tile <= 78) {
                                Level.instance.setTile(cx, cy, tile & 0x7f);
                            }
                            // A pushable object is a tile 1 to 11 without bit 0x80 whose cell
                            // centre lies inside this hull, tested with the clearance from column
                            // 0 of table 12, row tile - 1. Columns 3 and 4 give its mass and
                            // restitution, and it spawns only when applyPush reports the object's
                            // share of the impulse above 10000.
                            if (((tile = Level.instance.tileAt(cx, cy)) & 0x80) == 0 && tile >= 1 && tile <= 11 && isInsideHull(this, Level.instance.cellCenter(cx, cy), Level.instance.readByte(12, tile - 1, 0))) {
                                int index = tile - 1;
                                if (applyPush(Level.instance.readByte(12, index, 3), 0L, true, 10000, Level.instance.readByte(12, index, 4), null)) {
                                    Level.instance.spawn(tile, cx, cy, 0L, isPlayer(), true);
                                }
                                // Touching such an object counts as a hit even when it does not
                                // spawn, so the move is undone.
                                pushed = true;
                            }
                            if (pushed) {
                                pushedObject = true;
                            }
                        }
                    }
                    // The operator is the non-short-circuit |, so every enabled hull point runs
                    // bounceOffCell even after an earlier one has hit. Each call can rewrite
                    // velocity, slipAngle and lastHitTick, so with || the later points would go
                    // untested.
                    hit = ((checkFrontLeft && bounceOffCell(flX, flY, frontLeft)) | (checkFrontRight && bounceOffCell(frX, frY, frontRight)) | (checkRearLeft && bounceOffCell(rlX, rlY, rearLeft)) | (checkRearRight && bounceOffCell(rrX, rrY, rearRight)) | (checkMidRight && bounceOffCell(mrX, mrY, midRight)) | (checkMidLeft && bounceOffCell(mlX, mlY, midLeft)) | (checkTailCenter && bounceOffCell(tcX, tcY, tailCenter)) | (checkTailEdge && bounceOffCell(teX, teY, tailEdge)) | pushedObject);
                }
            } else {
                hit = false;
            }
            // handleBlocked returns the ship to its committed pose, and skidding stops.
            if (hit) {
                handleBlocked();
                if (isPlayer()) {
                    skidding = false;
                }
            } else {
                // Skidding needs one of four conditions: going forward with slip between 36 and
                // 124 degrees; squared speed under a third of maxSpeed while throttle is at least
                // brakeForce × traction / 4; going forward with slip under 125 while braking; or
                // reversing with slideOffset over 100.
                bumped = false;
                if (isPlayer()) {
                    int absSlip = Level.abs(slip);
                    skidding = (!reversing && absSlip > 35 && absSlip < 125 || speed < maxSpeed / 3 && throttle >= brakeForce * traction / 4 || !reversing && absSlip < 125 && slideOffset > 0 || reversing && slideOffset > 100);
                }
            }
            if (isPlayer()) {
                // Three bumped steps in a row cancel cruise control, since the count is raised
                // before the compare. Any step without a hit resets the count.
                if (bumped) {
                    if (++stallCount >= 3) {
                        cruiseSpeed = 0;
                    }
                } else {
                    stallCount = 0;
                }
            }
        }
    }

    // reads input for player ships and follows the lanes for computer ships
    public final void updateAi() {
        switch(mode) {
            case 3:
                // When attach returns true, the lane logic is skipped for this tick.
                if (Level.instance.attach(this, false)) {
                    break;
                }
                int aiState = state;
                // trafficHeld is static and set by a mode-0 power-up, so while it lasts every mode-3
                // ship is treated as state 2 and only coasts.
                if (trafficHeld) {
                    aiState = 2;
                }
                switch(aiState) {
                    case 0: {
                        // The lane driver runs only while the centre cell or a corner cell passes
                        // Level.isRoad(type, false). Otherwise the ship is switched to state 2
                        // below and coasts from then on.
                        if (Level.isRoad(Level.instance.typeAt(cellX, cellY), false) || Level.isRoad(Level.instance.typeAt(Level.cellOf(Level.xOf(frontLeft)), Level.cellOf(Level.yOf(frontLeft))), false) || Level.isRoad(Level.instance.typeAt(Level.cellOf(Level.xOf(frontRight)), Level.cellOf(Level.yOf(frontRight))), false) || Level.isRoad(Level.instance.typeAt(Level.cellOf(Level.xOf(rearLeft)), Level.cellOf(Level.yOf(rearLeft))), false) || Level.isRoad(Level.instance.typeAt(Level.cellOf(Level.xOf(rearRight)), Level.cellOf(Level.yOf(rearRight))), false)) {
                            // Base throttle is 100 when moving, halved to 50 above a squared speed
                            // of 1000; a stopped ship keeps its previous throttle. At 100 with no
                            // braking, stepMovement skips thrust and drag, so the ship holds its
                            // speed. At 50, drag of 100 works against 50 of thrust. adjustThrottle
                            // below then adds to this value.
                            int speed = speedOf(velocity);
                            if (velocity != 0L) {
                                throttle = 100;
                                if (speed > 1000) {
                                    throttle /= 2;
                                }
                            }
                            // The next cell is the one ahead in the lane: 1 looks at y - 1, 8 at x
                            // - 1, 2 at x + 1, and any other flag at y + 1.
                            int nextX = cellX;
                            int nextY = cellY;
                            if (laneDir == 1) {
                                nextY--;
                            } else if (laneDir == 8) {
                                nextX--;
                            } else if (laneDir == 2) {
                                nextX++;
                            } else {
                                nextY++;
                            }
                            // lane markers ahead may turn the ship or move it to another lane
                            if (nextX >= 0 && nextX < Level.MAP_W && nextY >= 0 && nextY < Level.MAP_H) {
                                byte marker = Level.instance.tileAt(nextX, nextY);
                                // The row sits in the high 16 bits and the column in the low 16. A
                                // marker is acted on only when its key differs from lastCell, so
                                // one marker is not applied twice in a row.
                                int cellKey = nextY << 16 | nextX;
                                if (marker != 0 && lastCell != cellKey && (laneDir == 1 && marker >= 56 && marker <= 61 || laneDir == 4 && marker >= 50 && marker <= 55 || laneDir == 8 && marker >= 44 && marker <= 49 || laneDir == 2 && marker >= 38 && marker <= 43)) {
                                    // Manhattan distance from the previous marker cell, unpacked
                                    // from lastCell. lastCell is updated before the marker is
                                    // taken or skipped, so a skipped optional marker still resets
                                    // the distance.
                                    int distance = Level.abs((lastCell & 0xffff) - nextX) + Level.abs((lastCell >> 16) - nextY);
                                    lastCell = cellKey;
                                    // The four six-code ranges start at 38, 44, 50 and 56, so
                                    // variant is the position within the range: marker 58 gives
                                    // (58 - 38) % 6 = 2. Variants 0 and 1 always turn, 2 and 3 are
                                    // optional turns, and 4 and 5 are optional lane changes; even
                                    // picks the side.
                                    int variant = (marker - 38) % 6;
                                    boolean optional = variant >= 2;
                                    // Optional markers are taken only at least 3 cells (Manhattan
                                    // distance) from the previous marker cell and when bit 0x40 of
                                    // random(128) is clear.
                                    if (!optional || (distance >= 3 && (Level.instance.random(128) & 0x40) == 0)) {
                                        boolean laneChange = variant >= 4;
                                        boolean even = variant % 2 == 0;
                                        if (laneChange) {
                                            int shiftX = 0;
                                            int shiftY = 0;
                                            if (laneDir == 1) {
                                                shiftX = even ? -1 : 1;
                                            } else if (laneDir == 8) {
                                                shiftY = even ? 1 : -1;
                                            } else if (laneDir == 2) {
                                                shiftY = even ? -1 : 1;
                                            } else {
                                                shiftX = even ? 1 : -1;
                                            }
                                            int target = Level.instance.typeAt(nextX + shiftX, nextY + shiftY);
                                            // The lane change moves one cell sideways, or two when
                                            // the cell beside the marker fails
                                            // Level.isRoad(type, true). Direction 1 with an
                                            // even variant shifts x by -1 or -2, lowering
                                            // laneOffset by 49152 or 98304.
                                            if (!Level.isRoad(target, true)) {
                                                shiftX <<= 1;
                                                shiftY <<= 1;
                                            }
                                            laneOffset += shiftX * Level.CELL + shiftY * Level.CELL;
                                        } else {
                                            // A turn takes the new flag from Level.instance.turn
                                            // and moves the lane line onto the marker cell for the
                                            // new direction.
                                            laneDir = Level.instance.turn(laneDir, even);
                                            laneAngle = turnLimit(laneDir);
                                            laneOffset = offsetForDirection(laneDir, nextX, nextY);
                                        }
                                    }
                                }
                            }
                            // angleError is the committed heading's distance from the lane angle
                            // in 1440 units. laneError is the sideways distance from the lane
                            // line, measured in x for directions 1 and 4 and in y otherwise.
                            int angleError = angleDelta1440(wrapAngle1440(savedHeading), laneAngle);
                            int absError = Level.abs(angleError);
                            int laneError;
                            if (laneDir == 1 || laneDir == 4) {
                                laneError = Level.xOf(worldPos) - laneOffset;
                            } else {
                                laneError = Level.yOf(worldPos) - laneOffset;
                            }
                            int absLaneError = Level.abs(laneError);
                            // The steering direction follows the sign of laneError and the lane
                            // direction; for example, laneError below 0 on direction 1 or 2 steers
                            // right.
                            boolean steerRight = ((laneError < 0 && (laneDir == 1 || laneDir == 2)) || (laneError > 0 && (laneDir == 4 || laneDir == 8)));
                            boolean obstructed = false;
                            // When under 80 units (20 degrees) off the lane angle, the ship looks
                            // two cells ahead along savedHeading. Tiles 1 to 11, tiles 63 to 78,
                            // or a cell off the map make it coast this tick.
                            if (absError < 80) {
                                int aheadX = Level.cellOf(x + Level.instance.polarX(savedHeading >> 2, Level.CELL << 1));
                                int aheadY = Level.cellOf(y - Level.instance.polarY(savedHeading >> 2, Level.CELL << 1));
                                boolean blockedAhead;
                                if (aheadX >= 0 && aheadX < Level.MAP_W && aheadY >= 0 && aheadY < Level.MAP_H) {
                                    byte ahead = Level.instance.tileAt(aheadX, aheadY);
                                    blockedAhead = (ahead >= 1 && ahead <= 11) || (ahead >= 71 && ahead <= 78) || (ahead >= 63 && ahead <= 70);
                                } else {
                                    blockedAhead = true;
                                }
                                if (blockedAhead) {
                                    obstructed = true;
                                    updateIdle();
                                }
                            }
                            if (!obstructed) {
                                // More than 180 units (45 degrees) off counts as turning back.
                                // Turning back with steerRight false skips the probes, so mustStop
                                // stays false.
                                boolean turningBack = absError > 180;
                                boolean mustStop;
                                if (!turningBack || steerRight) {
                                    // Each probe runs only while the earlier ones were clear: 2.06
                                    // cells at heading minus 14 degrees with radius 1.1 cells; 1
                                    // cell at the same angle with radius 1.2; 3.2 cells at heading
                                    // minus 51 with radius 1.1; and, when turning back to the
                                    // right, 2.06 cells at heading plus 14 with radius 2 cells.
                                    // Any blocked probe makes the ship coast.
                                    long probe = Level.addPos(Level.instance.rotate(savedHeading / 4 - 14, Level.divide(Level.mul(Level.toFixed(206), Level.CELL), Level.toFixed(100))), worldPos);
                                    boolean clear = Level.instance.isClear(Level.xOf(probe), Level.yOf(probe), Level.CELL * 11 / 10, this, true, true);
                                    if (clear) {
                                        probe = Level.addPos(Level.instance.rotate(savedHeading / 4 - 14, Level.divide(Level.mul(Level.toFixed(100), Level.CELL), Level.toFixed(100))), worldPos);
                                        clear = Level.instance.isClear(Level.xOf(probe), Level.yOf(probe), Level.CELL * 12 / 10, this, true, true);
                                    }
                                    if (clear) {
                                        probe = Level.addPos(Level.instance.rotate(savedHeading / 4 - 51, Level.divide(Level.mul(Level.toFixed(320), Level.CELL), Level.toFixed(100))), worldPos);
                                        clear = Level.instance.isClear(Level.xOf(probe), Level.yOf(probe), Level.CELL * 11 / 10, this, true, true);
                                    }
                                    if (clear && turningBack && steerRight) {
                                        probe = Level.addPos(Level.instance.rotate(savedHeading / 4 + 14, Level.divide(Level.mul(Level.toFixed(206), Level.CELL), Level.toFixed(100))), worldPos);
                                        clear = Level.instance.isClear(Level.xOf(probe), Level.yOf(probe), Level.CELL << 1, this, true, true);
                                    }
                                    mustStop = !clear;
                                } else {
                                    mustStop = false;
                                }
                                if (mustStop) {
                                    obstructed = true;
                                    updateIdle();
                                }
                            }
                            // Three regimes follow, chosen by alignment. When over 45 units off
                            // with more than a cell of lane error, the ship asks for forward below
                            // a quarter of maxSpeed and for reverse, a brake while going forward,
                            // above a half.
                            if (absError > 45 && absLaneError > Level.CELL) {
                                if (!obstructed) {
                                    if (speed < maxSpeed / 4) {
                                        adjustThrottle(true, speed, speed <= 0, 1);
                                    }
                                    if (speed > maxSpeed / 2) {
                                        adjustThrottle(false, speed, speed <= 0, 1);
                                    }
                                }
                            } else if (absError <= 25 && (absLaneError >= 12288 || absError <= 60)) {
                                if (absLaneError > 6144) {
                                    int steps = Level.clamp(Level.abs(laneError) / 6144, 1, 8);
                                    if (speed != 0) {
                                        adjustSteer(steerRight, speed, 9 - steps, speed != 0);
                                    }
                                } else {
                                    steerInput = 0;
                                }
                                if (!obstructed) {
                                    adjustThrottle(true, speed, speed <= 0, 1);
                                }
                            } else {
                                if (speed != 0) {
                                    adjustSteer(angleError < 0, speed, 1, speed != 0);
                                }
                                if (!obstructed) {
                                    if (speed < maxSpeed / 8) {
                                        adjustThrottle(true, speed, speed <= 0, 1);
                                    }
                                    if (speed > maxSpeed / 4) {
                                        adjustThrottle(false, speed, speed <= 0, 1);
                                    }
                                }
                            }
                            // The ship brakes whenever squared speed passes brakeLimit, whichever
                            // regime ran.
                            if (speed > brakeLimit) {
                                adjustThrottle(false, speed, false, 1);
                            }
                            break;
                        }
                        state = 2;
                        break;
                    }
                    // States 1 and 2 only coast; handleBlocked puts a blocked computer ship into
                    // state 1.
                    case 2:
                    case 1:
                        updateIdle();
                        break;
                }
                break;
            case 4:
                // An inactive mode-4 ship is detached, while an active one only coasts.
                if (!active) {
                    Level.instance.detach(this, true);
                    break;
                }
                updateIdle();
                break;
            case 0:
            case 1:
            case 2:
                switch(state) {
                    case 0: {
                        // The power-up ends once fireReload ticks have passed since it started;
                        // for example, a mode-1 start at tick 100 ends at tick 148.
                        if (fireStartTick != -1 && Level.instance.tick >= fireStartTick + fireReload) {
                            resetFireState();
                        }
                        int speed = speedOf(velocity);
                        if (velocity != 0L) {
                            throttle = 100;
                            if (speed > 1000) {
                                throttle /= 2;
                            }
                        }
                        boolean stopped = false;
                        // flipTimer holds the time the ship first stopped, so adjustThrottle can
                        // time a direction flip; moving clears it.
                        if (speed <= 0) {
                            stopped = true;
                            if (flipTimer == 0) {
                                flipTimer = Actor.now();
                            }
                        } else {
                            flipTimer = 0;
                        }
                        // Held and newly pressed keys merge into one bit set. Bit 0x4 asks for
                        // reverse and bit 0x1, like held(8) or pressed(53), for forward; 0x2
                        // steers with right true and 0x8 with right false.
                        int keys = Level.instance.getHeldKeys(true);
                        keys |= Level.instance.getPressedKeys();
                        // Firing spends one ammo and starts only when no power-up is running. Mode
                        // 0 sets trafficHeld, idling mode-3 ships. Mode 1 multiplies brakeForce and
                        // reverseForce by Level.toFixed(5) until resetFireState reloads them from
                        // the type table. Mode 2 calls deployAt at the current position.
                        if (Level.instance.pressed(42) && fireStartTick == -1 && Level.instance.ammo != 0) {
                            Level.instance.ammo--;
                            fireStartTick = Level.instance.tick;
                            lastFireTime = Actor.now();
                            if (mode == 0) {
                                trafficHeld = true;
                                fireReload = LONG_RELOAD;
                            } else if (mode == 1) {
                                brakeForce = Level.mul(brakeForce, Level.toFixed(5));
                                reverseForce = Level.mul(reverseForce, Level.toFixed(5));
                                fireReload = MID_RELOAD;
                            } else {
                                Level.instance.deployAt(worldPos, cellX, cellY);
                                fireReload = SHORT_RELOAD;
                            }
                        }
                        // Cleared here each tick and set by any throttle input, so stepMovement
                        // records cruiseSpeed only on ticks with input.
                        throttledThisTick = false;
                        if ((keys & 0x4) != 0) {
                            adjustThrottle(false, speed, stopped, 1);
                            throttledThisTick = true;
                        }
                        // With no forward input, cruise control may act. The first part fails only
                        // during a mode-1 power-up without bit 0x4, and then the else branch
                        // drives forward with no key held.
                        if ((fireStartTick == -1 || mode != 1 || (keys & 0x4) != 0) && (keys & 0x1) == 0 && !Level.instance.held(8) && !Level.instance.pressed(53)) {
                            // Cruise control moves speed toward cruiseSpeed, whose sign gives the
                            // direction: below it the ship thrusts with divisor 2, above it the
                            // ship brakes.
                            if (!throttledThisTick && Level.instance.cruiseControl) {
                                // For example, cruiseSpeed -500 at squared speed 300 passes
                                // forward false at divisor 2, which is thrust while reversing. At
                                // speed 700 it passes forward true at divisor 1, a brake while
                                // reversing.
                                if (cruiseSpeed > 0 && cruiseSpeed > speed || (cruiseSpeed < 0 && Level.abs(cruiseSpeed) > speed)) {
                                    adjustThrottle(cruiseSpeed > 0, speed, stopped, 2);
                                } else if (cruiseSpeed > 0 && cruiseSpeed < speed || cruiseSpeed < 0 && Level.abs(cruiseSpeed) < speed) {
                                    adjustThrottle(cruiseSpeed < 0, speed, stopped, 1);
                                }
                            }
                        } else {
                            adjustThrottle(true, speed, stopped, 1);
                            throttledThisTick = true;
                        }
                        // Without throttle input, braking stops and the flip timer restarts.
                        if (!throttledThisTick) {
                            slideOffset = 0;
                            flipTimer = 0;
                        }
                        boolean steering = false;
                        if ((keys & 0x2) != 0) {
                            adjustSteer(true, speed, 1, true);
                            steering = true;
                        }
                        if ((keys & 0x8) != 0) {
                            adjustSteer(false, speed, 1, true);
                            steering = true;
                        }
                        // With neither steer bit set, steering ends. With both set, the 0x8 call
                        // runs last and wins, because adjustSteer assigns steerInput.
                        if (!steering) {
                            steerInput = 0;
                        }
                        // Above brakeLimit, the player ship brakes at half strength.
                        if (speed > brakeLimit) {
                            adjustThrottle(false, speed, false, 2);
                        }
                        break;
                    }
                    case 2:
                        updateIdle();
                        break;
                }
                break;
        }
    }

    // accelerates in the requested direction, or brakes and flips the direction once stopped
    private void adjustThrottle(boolean forward, int currentSpeed, boolean stopped, int divisor) {
        // True asks for forward, false for reverse. Asking for the way the ship already goes (true
        // while not reversing, false while reversing) adds thrust. Asking for the other way brakes
        // through slideOffset. With stopped set, and slideOffset at 0 or the delay since
        // flipTimer past 125 (reversing) or 250 (forward), the direction flips instead.
        if (!forward || reversing) {
            if (forward || !reversing) {
                if (stopped && (slideOffset == 0 || Actor.now() - flipTimer > (reversing ? 125 : 250))) {
                    reversing = !forward;
                    slideOffset = 0;
                    flipTimer = 0;
                } else {
                    // Braking sets slideOffset to recoilAmount / divisor rather than adding to it,
                    // so repeated calls do not stack.
                    slideOffset = recoilAmount / divisor;
                }
            } else {
                slideOffset = 0;
                // Thrust is added only below maxSpeed, or below maxSpeed >> 1 while reversing. At
                // or below sharpTurnSpeed the step is brakeForce, above it reverseForce; reversing
                // uses three quarters, and divisor divides the result. brakeForce 12 while
                // reversing at divisor 2 adds (36 >> 2) / 2 = 4.
                if (currentSpeed < (reversing ? maxSpeed >> 1 : maxSpeed)) {
                    if (currentSpeed <= sharpTurnSpeed) {
                        throttle += (reversing ? (brakeForce * 3 >> 2) / divisor : brakeForce / divisor);
                    } else {
                        throttle += (reversing ? (reverseForce * 3 >> 2) / divisor : reverseForce / divisor);
                    }
                }
            }
        } else {
            // The same thrust rule as the branch above, for a ship asked to keep going forward.
            slideOffset = 0;
            if (currentSpeed < (reversing ? maxSpeed >> 1 : maxSpeed)) {
                if (currentSpeed <= sharpTurnSpeed) {
                    throttle += (reversing ? (brakeForce * 3 >> 2) / divisor : brakeForce / divisor);
                } else {
                    throttle += (reversing ? (reverseForce * 3 >> 2) / divisor : reverseForce / divisor);
                }
            }
        }
    }

    private void adjustSteer(boolean right, int currentSpeed, int divisor, boolean nudge) {
        // Right gives a negative rate and left a positive one, of size accelRate / divisor, scaled
        // to three quarters below a squared speed of 3000. accelRate 8 steering right at divisor 1
        // gives -8, or -6 when slow.
        int i = -accelRate;
        if (!right) {
            i = accelRate;
        }
        i /= divisor;
        steerInput = i;
        if (currentSpeed < 3000) {
            steerInput = i * 3 / 4;
        } else {
            steerInput = i;
        }
        // With nudge set, a ship below squared speed 1000 that is stopped or not facing away is
        // switched to forward and gets 200 more throttle, so steering from a standstill also
        // starts it moving.
        if (nudge && currentSpeed < 1000 && (currentSpeed == 0 || !isFacingAway())) {
            reversing = false;
            throttle += 200;
        }
    }

    private final void scoreCollision(Ship that) {
        // Adds a -10 score entry at this ship's position when a player ship meets a mode-3 or
        // mode-4 ship not in state 1, in either order.
        if ((isPlayer() && (that.mode == 3 || that.mode == 4) && that.state != 1) || (that.isPlayer() && (mode == 3 || mode == 4) && state != 1)) {
            Level.instance.addScore(worldPos, -10);
        }
    }

    // collides this ship with another one when a front or rear corner is inside its hull
    final boolean collideWith(Ship other) {
        // Saved before the first applyPush, which changes both velocities, so the other ship's
        // call receives this ship's velocity from before the hit, while its own velocity in that
        // call is already changed. Only the first corner found inside the other hull is used, in
        // the order front-left, front-right, rear-left, rear-right.
        long ownVelocity = velocity;
        boolean hit = false;
        if (isInsideHull(other, frontLeft, 0)) {
            applyPush(other.mass, other.velocity, false, 0, SHIP_RESTITUTION, other);
            other.applyPush(mass, ownVelocity, false, 0, SHIP_RESTITUTION, this);
            if (isHitEffectReady() && other.isHitEffectReady()) {
                Effects.impact(frontLeft);
            }
            scoreCollision(other);
            hit = true;
        } else if (isInsideHull(other, frontRight, 0)) {
            applyPush(other.mass, other.velocity, false, 0, SHIP_RESTITUTION, other);
            other.applyPush(mass, ownVelocity, false, 0, SHIP_RESTITUTION, this);
            if (isHitEffectReady() && other.isHitEffectReady()) {
                Effects.impact(frontRight);
            }
            scoreCollision(other);
            hit = true;
        } else if (isInsideHull(other, rearLeft, 0)) {
            applyPush(other.mass, other.velocity, false, 0, SHIP_RESTITUTION, other);
            other.applyPush(mass, ownVelocity, false, 0, SHIP_RESTITUTION, this);
            if (isHitEffectReady() && other.isHitEffectReady()) {
                Effects.impact(rearLeft);
            }
            scoreCollision(other);
            hit = true;
        } else if (isInsideHull(other, rearRight, 0)) {
            applyPush(other.mass, other.velocity, false, 0, SHIP_RESTITUTION, other);
            other.applyPush(mass, ownVelocity, false, 0, SHIP_RESTITUTION, this);
            if (isHitEffectReady() && other.isHitEffectReady()) {
                Effects.impact(rearRight);
            }
            scoreCollision(other);
            hit = true;
        }
        // Only this ship's lastHitTick is set; the other ship's hit timer is not touched here.
        if (hit) {
            lastHitTick = Level.instance.tick;
        }
        return hit;
    }

    // true when the point lies inside the other ship's hull
    private boolean isInsideHull(Ship that, long point, int clearance) {
        // Each edge is one corner minus the next, tested from the second corner. The point is
        // inside only if isOnSide rejects it for all four edges; mid and tail points are not part
        // of the polygon.
        long v1 = Level.subPos(that.frontLeft, that.frontRight);
        if (isOnSide(v1, that.frontRight, point, clearance)) {
            return false;
        }
        long v2 = Level.subPos(that.frontRight, that.rearRight);
        if (isOnSide(v2, that.rearRight, point, clearance)) {
            return false;
        }
        long v3 = Level.subPos(that.rearLeft, that.frontLeft);
        if (isOnSide(v3, that.frontLeft, point, clearance)) {
            return false;
        }
        long v4 = Level.subPos(that.rearRight, that.rearLeft);
        if (isOnSide(v4, that.rearLeft, point, clearance)) {
            return false;
        }
        return true;
    }

    // whether the point lies outside the edge given by a direction and an origin
    private static boolean isOnSide(long segment, long origin, long point, int clearance) {
        // The point is taken relative to the edge's origin and shifted by clearance on both axes,
        // with the shift direction set by the signs of the edge vector. cross here is this shifted
        // x offset, not a cross product.
        int dx = Level.xOf(point) - Level.xOf(origin);
        int dy = Level.yOf(point) - Level.yOf(origin);
        int cross;
        if (Level.xOf(segment) < 0) {
            dy += clearance;
            cross = (Level.yOf(segment) < 0) ? (dx - clearance) : (dx + clearance);
        } else {
            dy -= clearance;
            cross = (Level.yOf(segment) < 0) ? (dx - clearance) : (dx + clearance);
        }
        if (cross == 0) { // avoid divide by 0.
            // With no x offset, the answer follows dy: a positive dy returns true for an edge
            // running toward positive x, a negative dy for one running toward negative x, and an
            // edge with no x extent returns false.
            if (Level.xOf(segment) > 0) {
                if (dy > 0) {
                    return true;
                }
                return false;
            }
            if (Level.xOf(segment) < 0) {
                if (dy < 0) {
                    return true;
                }
                return false;
            }
            return false;
        }
        int pointSlope = Level.divide(dy, cross);
        // An edge with no x extent is decided by the sign of the shifted x offset alone, with the
        // sign flipped for an edge pointing toward negative y.
        if (Level.xOf(segment) == 0) {
            if (Level.yOf(segment) < 0) {
                if (cross > 0) {
                    return true;
                }
                return false;
            }
            if (cross < 0) {
                return true;
            }
            return false;
        }
        int edgeSlope = Level.divide(Level.yOf(segment), Level.xOf(segment));
        // Other edges compare the point's slope dy / cross with the edge's slope. When the offset
        // and the edge run the same way along x, a greater slope returns true; otherwise a smaller
        // one does.
        if ((cross > 0 && Level.xOf(segment) > 0) || (cross < 0 && Level.xOf(segment) < 0)) {
            if (pointSlope > edgeSlope) {
                return true;
            }
            return false;
        }
        if (pointSlope < edgeSlope) {
            return true;
        }
        return false;
    }

    // exchanges momentum with another ship, or with a fixed object when the flag is set
    private boolean applyPush(int otherMass, long otherVelocity, boolean fixed, int minimumSpeed, int restitution, Ship that) {
        // The impulse is the relative velocity scaled by restitution, divided by the sum of both
        // inverse masses (each taken as Level.divide(4096, mass)), then negated.
        long relVel = Level.subPos(velocity, otherVelocity);
        long bounced = Level.instance.scaleVec(relVel, restitution);
        int inverseMass = Level.divide(4096, mass);
        long impulse = Level.negate(Level.instance.divVec(bounced, inverseMass + Level.divide(4096, otherMass)));
        // Against a fixed object, this ship keeps only the share Level.divide(mass, mass +
        // otherMass) of its velocity. The impulse only decides the return value: true when the
        // object's part, impulse / otherMass, exceeds minimumSpeed on speedOf's scale.
        if (fixed) {
            long otherDelta = Level.instance.divVec(impulse, otherMass);
            velocity = Level.instance.scaleVec(velocity, Level.divide(mass, mass + otherMass));
            if (speedOf(otherDelta) > minimumSpeed) {
                return true;
            }
            return false;
        }
        // Between ships, the impulse is turned halfway from its own angle toward the line between
        // the two centres. Each ship's change is then the impulse over its own mass, with opposite
        // signs.
        long diff = Level.subPos(worldPos, that.worldPos);
        int angleDiff = angleDelta(wrapAngle360(-Level.instance.angleOf(diff)), wrapAngle360(-Level.instance.angleOf(impulse)));
        long rotated = Level.instance.rotateBy(impulse, angleDiff / 2);
        long ownDelta = Level.instance.divVec(rotated, mass);
        long otherDelta = Level.instance.divVec(Level.negate(rotated), that.mass);
        // A change whose squared size is below 3000 squared is stretched to 3000 in the same
        // direction, so every ship contact pushes at least that hard.
        if (speedOf(ownDelta) < Level.mul(3000, 3000)) {
            ownDelta = Level.instance.rotate(-Level.instance.angleOf(ownDelta), 3000);
        }
        if (speedOf(otherDelta) < Level.mul(3000, 3000)) {
            otherDelta = Level.instance.rotate(-Level.instance.angleOf(otherDelta), 3000);
        }
        // Spin from the hit is ten times the other ship's share of the combined mass in integer
        // steps, times the squared change over 10000. With this ship at mass 10 and the other at
        // 30, the first factor is 10 × 30 / 40 = 7.
        slipAngle += 10 * that.mass / (that.mass + mass) * speedOf(ownDelta) / 10000;
        that.slipAngle += 10 * mass / (that.mass + mass) * speedOf(otherDelta) / 10000;
        velocity = Level.addPos(velocity, ownDelta);
        that.velocity = Level.addPos(that.velocity, otherDelta);
        // Ship contacts always return false.
        return false;
    }

    // limits how often hit effects play
    private final boolean isHitEffectReady() {
        // Effects play only after more than 3 ticks since the last hit, so a hit at tick 50 allows
        // the next at tick 54. Computer ships in state 1 never play them.
        if (Level.instance.tick - lastHitTick > 3 && (isPlayer() || state != 1)) {
            return true;
        }
        return false;
    }

    // bounces the ship off a solid tile touched by the given hull point
    private final boolean bounceOffCell(int cx, int cy, long hitAt) {
        int ground = Level.instance.typeAt(cx, cy);
        // The overlay byte is read only on non-zero ground; otherwise isSolidType gets 0.
        byte overlay = (ground == 0) ? 0 : Level.instance.tileAt(cx, cy);
        if (Level.isSolidType(ground, overlay)) {
            // On a cell with an overlay, a hit point at least CLEARANCE_RADIUS left or right of
            // the centre counts only within the middle y band and when the neighbour on that side
            // is open. Corner zones are ignored. A point beyond the radius above or below counts
            // only if that neighbour is open, and points inside the inner square always count.
            if (overlay != 0) {
                int hx = Level.xOf(hitAt);
                int hy = Level.yOf(hitAt);
                int centerX = Level.toPixel(cx);
                int centerY = Level.toPixel(cy);
                if (hx <= centerX - CLEARANCE_RADIUS) {
                    if (hy < centerY - CLEARANCE_RADIUS || hy > centerY + CLEARANCE_RADIUS) return false;
                    if (!Level.instance.isOpen(cx - 1, cy)) return false;
                } else if (hx >= centerX + CLEARANCE_RADIUS) {
                    if (hy < centerY - CLEARANCE_RADIUS || hy > centerY + CLEARANCE_RADIUS) return false;
                    if (!Level.instance.isOpen(cx + 1, cy)) return false;
                } else if (hy <= centerY - CLEARANCE_RADIUS) {
                    if (!Level.instance.isOpen(cx, cy - 1)) return false;
                } else if (hy >= centerY + CLEARANCE_RADIUS) {
                    if (!Level.instance.isOpen(cx, cy + 1)) return false;
                }
            }
            int speedAngle = 0;
            int vx = Level.xOf(velocity);
            int vy = Level.yOf(velocity);
            int absX = Level.abs(vx);
            int absY = Level.abs(vy);
            // Set when |vx| < |vy|. Below, the mirrored glancing velocity flips x when this is set
            // and flips y otherwise.
            boolean wallIsVertical = absX < absY;
            int vectorAngle = Level.instance.angleOf(velocity);
            // Axis-aligned travel at angle 0, 90, 180 or 270 gives no spin. Otherwise vectorAngle
            // is re-based by quadrant and axis choice, and speedAngle takes it with a sign picked
            // by the quadrant.
            if (vectorAngle == 90 || vectorAngle == 0 || vectorAngle == 180 || vectorAngle == 270) {
                speedAngle = 0;
                vectorAngle = speedAngle;
            } else {
                if (wallIsVertical) {
                    if (vy < 0 && vx > 0) {
                        vectorAngle -= 270;
                    } else if (vy < 0 && vx < 0) {
                        vectorAngle = 270 - vectorAngle;
                    } else if (vy > 0 && vx < 0) {
                        vectorAngle -= 90;
                    } else if (vy > 0 && vx > 0) {
                        vectorAngle = 90 - vectorAngle;
                    }
                } else if (vy < 0 && vx > 0) {
                    vectorAngle = 360 - vectorAngle;
                } else if (vy < 0 && vx < 0) {
                    vectorAngle -= 180;
                } else if (vy > 0 && vx < 0) {
                    vectorAngle = 180 - vectorAngle;
                }
                if (wallIsVertical) {
                    speedAngle = (vy < 0 && vx > 0) || (vy > 0 && vx < 0) ? vectorAngle : -vectorAngle;
                } else {
                    speedAngle = (vy < 0 && vx < 0) || (vy > 0 && vx > 0) ? vectorAngle : -vectorAngle;
                }
            }
            long glanceVel;
            boolean facingAway = isFacingAway();
            // A hit on the trailing corners (the rear ones when facing the travel direction, the
            // front ones when facing away) keeps the velocity unchanged for the look-ahead; any
            // other point mirrors it.
            boolean trailingHit = (!facingAway && (hitAt == rearLeft || hitAt == rearRight)) || (facingAway && (hitAt == frontLeft || hitAt == frontRight));
            if (trailingHit) {
                glanceVel = velocity;
            } else {
                glanceVel = Level.packPos(vx * (wallIsVertical ? -1 : 1), vy * (wallIsVertical ? 1 : -1));
            }
            // The look-ahead moves the hit point by one step of glanceVel and checks the cell it
            // lands in.
            long nextPos = Level.addPos(Level.addPos(position, glanceVel), Level.subPos(hitAt, position));
            int nextX = Level.xOf(nextPos) / Level.CELL;
            int nextY = Level.yOf(nextPos) / Level.CELL;
            int nextGround = Level.instance.typeAt(nextX, nextY);
            byte nextOverlay = (nextGround == 0) ? 0 : Level.instance.tileAt(nextX, nextY);
            long newVel;
            // If that cell is solid too, the opposite mirror is used at half speed. Otherwise the
            // glancing velocity keeps (90 - vectorAngle / 2) percent, so a vectorAngle of 30 keeps
            // 75 percent.
            if (Level.isSolidType(nextGround, nextOverlay)) {
                long awayVel = Level.packPos(vx * (wallIsVertical ? 1 : -1), vy * (wallIsVertical ? -1 : 1));
                newVel = Level.instance.scaleVec(awayVel, Level.instance.fraction(5, 10));
            } else {
                newVel = Level.instance.scaleVec(glanceVel, Level.instance.fraction(90 - (vectorAngle >> 1), 100));
            }
            if (isPlayer()) {
                // facing is the hit angle within its quarter turn. The corridor rule needs
                // steering input and an angle of 1 to 19 or 71 to 89.
                int facing = vectorAngle % 90;
                // a nearly axis-aligned hit in a corridor keeps a fixed speed along it
                if (steerInput != 0 && facing != 0 && (facing > 70 || facing < 20)) {
                    int leftTile = Level.instance.typeAt(nextX - 1, nextY);
                    byte leftB = (leftTile == 0) ? 0 : Level.instance.tileAt(nextX - 1, nextY);
                    boolean leftWall = Level.isSolidType(leftTile, leftB);
                    int rightTile = Level.instance.typeAt(nextX + 1, nextY);
                    byte rightB = (rightTile == 0) ? 0 : Level.instance.tileAt(nextX + 1, nextY);
                    boolean rightWall = Level.isSolidType(rightTile, rightB);
                    int upTile = Level.instance.typeAt(nextX, nextY - 1);
                    byte upB = (upTile == 0) ? 0 : Level.instance.tileAt(nextX, nextY - 1);
                    boolean upWall = Level.isSolidType(upTile, upB);
                    int downTile = Level.instance.typeAt(nextX, nextY + 1);
                    byte downB = (downTile == 0) ? 0 : Level.instance.tileAt(nextX, nextY + 1);
                    boolean downWall = Level.isSolidType(downTile, downB);
                    // The component along the corridor is raised to CORRIDOR_SPEED with its sign
                    // kept, when walls lie on one axis and not on both sides of the other.
                    if (wallIsVertical && (upWall || downWall) && (!rightWall || !leftWall) && absX < CORRIDOR_SPEED) {
                        newVel = Level.packPos(Level.sign(Level.xOf(newVel)) * CORRIDOR_SPEED, Level.yOf(newVel));
                        speedAngle = 0;
                    } else if (!wallIsVertical && (leftWall || rightWall) && (!upWall || !downWall) && absY < CORRIDOR_SPEED) {
                        newVel = Level.packPos(Level.xOf(newVel), Level.sign(Level.yOf(newVel)) * CORRIDOR_SPEED);
                        speedAngle = 0;
                    }
                }
            }
            velocity = newVel;
            // Spin for the next step is speedAngle × 32 / 10, so -30 gives -96 heading units.
            slipAngle = (speedAngle << 5) / 10;
            if (isHitEffectReady()) {
                // Overlay 70 in the look-ahead cell emits sixteen effects, four at each corner
                // offset of ±24576 from the cell centre. Other hits show one impact at the hit
                // point.
                if (nextOverlay == 70) {
                    long cellBase = Level.instance.cellCenter(nextX, nextY);
                    int i = 0;
                    while (i < 4) {
                        Effects.emit(0x32, 0, 0L, Level.addPos(cellBase, Level.packPos(24576, 24576)), Level.tickCount(), 5539617);
                        Effects.emit(0x32, 0, 0L, Level.addPos(cellBase, Level.packPos(24576, -24576)), Level.tickCount(), 5539617);
                        Effects.emit(0x32, 0, 0L, Level.addPos(cellBase, Level.packPos(-24576, 24576)), Level.tickCount(), 5539617);
                        Effects.emit(0x32, 0, 0L, Level.addPos(cellBase, Level.packPos(-24576, -24576)), Level.tickCount(), 5539617);
                        i++;
                    }
                } else {
                    Effects.impact(hitAt);
                }
            }
            // The hit tick is stored even when no effect played, so hits on every tick keep
            // effects from playing.
            lastHitTick = Level.instance.tick;
            return true;
        }
        return false;
    }

    // undoes the move after a collision; computer ships lose boost and steering
    final void handleBlocked() {
        // position and heading come back from worldPos and savedHeading, and the hull follows. A
        // blocked computer ship also loses boost, halves steerLimit (again on each block, until
        // launch reloads it) and enters state 1, which only coasts.
        bumped = true;
        position = worldPos;
        heading = savedHeading;
        updateHullPoints();
        if (mode == 3 || mode == 4) {
            hasBoost = false;
            steerLimit /= 2;
            state = 1;
        }
    }

    // draws skid marks and the ship
    public final void render() {
        switch(mode) {
            case 3:
            case 4:
                // Computer ships draw the frame of their committed heading, delayed by
                // renderDelay.
                Renderer.instance.drawEnemyShip(this, angleToFrame(wrapAngle1440(savedHeading)), renderDelay);
                break;
            case 0:
            case 1:
            case 2:
                // Skid lines run from the rear points stored at the start of stepMovement to where
                // they are now, drawn only while skidding.
                if (skidding) {
                    // Skid ends are recomputed from the current rear points, three quarters of the
                    // way out from the centre, matching how the starts were taken.
                    drawSkid(skidStartLeft, Level.divPos(Level.addPos(Level.mulPos(rearLeft, 3), worldPos), 4));
                    drawSkid(skidStartRight, Level.divPos(Level.addPos(Level.mulPos(rearRight, 3), worldPos), 4));
                }
                // Player ships also pass whether a power-up runs and the time since it fired.
                Renderer.instance.drawPlayerShip(this, angleToFrame(wrapAngle1440(savedHeading)), fireStartTick != -1, Actor.now() - lastFireTime);
                break;
        }
    }

    public final boolean isCollidable() {
        return true;
    }

    public final int getLayer() {
        // Mode 2 draws on layer 3, every other mode on layer 2.
        if (mode == 2) {
            return 3;
        }
        return 2;
    }

    public final int getSize() {
        // The value computed in launch from the type's width and length.
        return size;
    }

    // turns the velocity by 20 degrees toward the given direction
    public final long computeDrive(Actor target, long desired) {
        // lastShoveTick is static, so across all ships at most one marker per 16 ticks.
        if (isPlayer() && Level.instance.tick - lastShoveTick > 16 && velocity != 0L) {
            lastShoveTick = Level.instance.tick;
            Level.instance.addScore(target.worldPos, -10);
        }
        // Rotates by 20 toward the desired direction's side: a positive difference turns by 20,
        // and a zero or negative one by -20.
        int diff = angleDelta(Level.instance.angleOf(velocity), Level.instance.angleOf(desired));
        return Level.instance.rotateBy(velocity, diff > 0 ? 20 : -20);
    }
}
