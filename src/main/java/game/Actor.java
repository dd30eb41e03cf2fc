package game;

/**
 * Something that lives in a Level: a car, a pedestrian or a screen-game piece. position and
 * worldPos are the committed place (always equal), x and y its two halves, cellX and cellY its
 * cell. Actors form one linked list per Level, in the order they were placed.
 */
abstract class Actor {

    /** How far past the screen edge an actor still counts as on screen, in pixels. */
    static final int SCREEN_MARGIN = 24;
    /** How far past the screen edge the area around the player reaches, in pixels. */
    static final int AREA_MARGIN = 120;

    final Level owner;
    int type;
    int mode;
    int state;
    long velocity;
    long position;
    long worldPos;
    int x;
    int y;
    int cellX;
    int cellY;
    /** True from notifyCollision until the actor is taken out of its level. */
    boolean placed;
    /** True while inside the area around the view. */
    boolean active;
    boolean onScreen;
    /** A shift the actor takes at the end of its update, in fine units. */
    int offsetX;
    int offsetY;
    Actor next;

    Actor(Level owner, int type, int mode, long velocity) {
        this.owner = owner;
        this.type = type;
        this.mode = mode;
        this.velocity = velocity;
    }

    // milliseconds of game time
    static int now() {
        return Level.tickCount() * Level.TICK_MS;
    }

    // first placement: adds the actor to its level
    final void notifyCollision(long pos) {
        owner.addActor(this);
        placed = true;
        setStart(pos);
    }

    // moves the actor
    final void setStart(long pos) {
        position = pos;
        worldPos = pos;
        x = Level.xOf(pos);
        y = Level.yOf(pos);
        setGridPosition(Level.cellOf(x), Level.cellOf(y));
    }

    // cell and view bookkeeping
    final void setGridPosition(int cellX, int cellY) {
        this.cellX = cellX;
        this.cellY = cellY;
        onScreen = owner.inView(x, y, SCREEN_MARGIN);
        active = owner.inView(x, y, AREA_MARGIN);
    }

    final void applyOffset(int dx, int dy) {
        if (placed && (dx != 0 || dy != 0)) {
            offsetX = 0;
            offsetY = 0;
            setStart(Level.add(position, Level.toCoord(dx, dy)));
        }
    }

    // takes the actor out of its level
    final void removeFromLevel() {
        if (placed) {
            placed = false;
            owner.removeActor(this);
            onRemoved();
        }
    }

    final Actor nextActor() {
        return next;
    }

    /**
     * True when this actor at pos would touch another one that stops it. Each touched collidable
     * actor is passed to onCollision, whose answers are or-ed. Two blocking actors touch within
     * the sum of their ranges, any other pair when their boxes overlap.
     */
    final boolean collidesAt(long pos) {
        boolean blocked = false;
        int px = Level.xOf(pos);
        int py = Level.yOf(pos);
        for (Actor other = owner.firstActor(); other != null; other = other.next) {
            if (other != this && other.isCollidable() && (isBlocking() && other.isBlocking()
                    ? Level.isNear(px, py, other.x, other.y, getRange() + other.getRange())
                    : Level.abs(other.x - px) * 2 < getWidth() + other.getWidth()
                    && Level.abs(other.y - py) * 2 < getHeight() + other.getHeight())) {
                blocked |= onCollision(other);
            }
        }
        return blocked;
    }

    void update() {
    }

    void render() {
    }

    // the overlay pass, after every actor has been rendered
    void renderEffect() {
    }

    boolean isCollidable() {
        return false;
    }

    boolean onCollision(Actor other) {
        return false;
    }

    void onRemoved() {
    }

    boolean isBlocking() {
        return false;
    }

    int getWidth() {
        return 0;
    }

    int getHeight() {
        return 0;
    }

    int getSize() {
        return 0;
    }

    // squared reach in the units of Ship.speedOf
    int getRange() {
        return getSize();
    }

    int getLayer() {
        return 1;
    }

    int getDepth() {
        return y;
    }

    // the push this actor gives a pedestrian at the given offset from it
    long computeDrive(Actor target, long offset) {
        return 0L;
    }
}
