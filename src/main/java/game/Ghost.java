/*
 * Moves a ghost through a grid of cells along one of four headings (1, 2, 4, 8), turning when the
 * cell ahead is closed. Each update dispatches on state: 0 wanders at 3000 along the heading, 3
 * pauses, and 2 stands still. In every state, steer then adjusts velocity with pushes from nearby
 * collidable actors, from blocking neighbour cells, and from flagged tiles, and setStart moves the
 * ghost by that velocity. The ghost is itself a collidable peer, and computeDrive supplies the
 * push it gives other actors.
 */
package game;

public final class Ghost extends Actor
{
    private int direction;
    /**
     * Distances from a cell edge, in the units of x and y. Within nearLimit a blocking neighbour
     * pushes at 3000, and within farLimit at 1000; steer only checks a side whose offset is under
     * farLimit.
     */
    private static final int nearLimit = 6144;
    private static final int farLimit = 16384;
    /**
     * The push radius returned by getRange; steer on another actor compares Ship.speedOf of the
     * position offset against it before taking this ghost's drive.
     */
    private static final int maxRange = Ship.speedOf(Level.toCoord(24576, 24576));

    Ghost(final Level world) {
        super(world, 5, 0, 0L);
    }

    final void respawn(final long position, final int direction, final int state) {
        this.velocity = 0L;
        this.direction = direction;
        // State always restarts at 0 (wandering); placed chooses setStart over notifyCollision, and
        // the grid cell is re-synced afterwards.
        this.state = 0;
        if (this.placed) {
            this.setStart(position);
        }
        else {
            this.notifyCollision(position);
        }
        this.setGridPosition(this.cellX, this.cellY);
    }

    public final void update() {
        // When reserve returns true, the whole update is skipped, including the position step at
        // the end.
        if (Level.world.reserve(this, false)) {
            return;
        }
        switch (this.state) {
            case 0: {
                final int cellX = this.cellX;
                final int cellY = this.cellY;
                final int tile = Level.world.typeAt(cellX, cellY);
                final int flags = Level.world.tileAt(cellX, cellY);
                // Standing on a solid tile makes a second reserve call with true, but movement
                // still goes ahead this update.
                if (Level.isSolidType(tile, flags)) {
                    Level.world.reserve(this, true);
                }
                final int offsetY = this.y % Level.CELL;
                final int offsetX = this.x % Level.CELL;
                boolean nearCenter = false;
                // nearCenter compares the in-cell offset on the heading's axis with 12288: from
                // the low side for headings 4 and 2, and from the high side for 1 and any other. A
                // closed cell ahead is only acted on once nearCenter is true.
                if (this.direction == 1) {
                    nearCenter = (offsetY < Level.CELL - 12288);
                }
                else if (this.direction == 4) {
                    nearCenter = (offsetY > 12288);
                }
                else if (this.direction == 2) {
                    nearCenter = (offsetX > 12288);
                }
                else {
                    nearCenter = (offsetX < Level.CELL - 12288);
                }
                if (nearCenter && !this.canMoveTo(cellX, cellY, this.direction)) {
                    boolean redirected = false;
                    // The turn order is a coin flip, either right then left or left then right.
                    // Reverse is tried only if both sides are closed, and if reverse is closed too
                    // the heading is kept.
                    final boolean preferRight = 0 == Level.world.random(2);
                    final int right = Level.turnRight(this.direction);
                    final int left = Level.turnLeft(this.direction);
                    if (preferRight && this.canMoveTo(cellX, cellY, right)) {
                        this.direction = right;
                        redirected = true;
                    }
                    else if (this.canMoveTo(cellX, cellY, left)) {
                        this.direction = left;
                        redirected = true;
                    }
                    else if (!preferRight && this.canMoveTo(cellX, cellY, right)) {
                        this.direction = right;
                        redirected = true;
                    }
                    if (!redirected) {
                        final int reverse = Level.reverse(this.direction);
                        if (this.canMoveTo(cellX, cellY, reverse)) {
                            this.direction = reverse;
                        }
                    }
                }
                // The cruising velocity is 3000 on the heading's axis, before steer adds wall and
                // tile pushes or replaces it with a peer's drive.
                this.velocity = Level.toCoord(Level.deltaX(this.direction) * 3000, Level.deltaY(this.direction) * 3000);
                this.steer();
                // About 1 update in 1024 switches to state 3, and that pause ends with chance 20
                // in 1024 per update, about 51 updates on average.
                if (Level.world.random(1024) < 1) {
                    this.state = 3;
                    break;
                }
                break;
            }
            case 2: {
                // update never moves a ghost into or out of state 2; it holds still apart from
                // steer's pushes.
                this.velocity = 0L;
                this.steer();
                break;
            }
            case 3: {
                this.velocity = 0L;
                this.steer();
                if (Level.world.random(1024) < 20) {
                    this.state = 0;
                    break;
                }
                break;
            }
        }
        // The position step runs in every state and adds whatever velocity steer left.
        this.setStart(Level.add(this.position, this.velocity));
    }

    /**
     * Checks only that the neighbouring cell one step in direction is open; the current cell is
     * not tested.
     */
    private static boolean canMoveTo(final int cellX, final int cellY, final int direction) {
        return Level.world.isOpen(cellX + Level.deltaX(direction), cellY + Level.deltaY(direction));
    }

    private void steer() {
        // Let nearby collidable actors push this ghost.
        for (Actor peer = Level.world.firstActor(); peer != null; peer = peer.nextActor()) {
            if (peer != this) {
                if (peer.isCollidable()) {
                    final int dx = Level.abs(this.cellX - peer.cellX);
                    final int dy = Level.abs(this.cellY - peer.cellY);
                    final int radius = peer.getSize();
                    // A peer counts only if it is closer than its getSize in both cell axes and
                    // within its getRange; a ghost peer has size 1, so that means the same cell.
                    // Each match replaces velocity instead of adding to it, so the last matching
                    // peer in list order wins.
                    if (dx >= radius || dy >= radius) {
                        continue;
                    }
                    final long offset = Level.subtract(this.position, peer.position);
                    if (Ship.speedOf(offset) > peer.getRange()) {
                        continue;
                    }
                    this.velocity = peer.computeDrive(this, offset);
                }
            }
        }
        final int cellX = this.cellX;
        final int cellY = this.cellY;
        final int tile = Level.world.typeAt(cellX, cellY);
        // On a tile from 37 to 45, neighbouring tiles in that range stop counting as blocking.
        final boolean onRoad = tile >= 37 && tile <= 45;
        final int offsetX = this.x % Level.CELL;
        final int offsetY = this.y % Level.CELL;
        // Push away from neighbouring cells that block movement.
        if (offsetY < farLimit && this.blocksWalking(Level.world.typeAt(cellX, cellY - 1), Level.world.tileAt(cellX, cellY - 1), onRoad)) {
            this.velocity = Level.add(this.velocity, Level.toCoord(0, speedForZone(offsetY)));
        }
        else if (Level.CELL - offsetY < farLimit && this.blocksWalking(Level.world.typeAt(cellX, cellY + 1), Level.world.tileAt(cellX, cellY + 1), onRoad)) {
            this.velocity = Level.add(this.velocity, Level.toCoord(0, -speedForZone(Level.CELL - offsetY)));
        }
        // The horizontal axis works the same way, with the left neighbour (cellX - 1) checked
        // first.
        if (offsetX < farLimit && this.blocksWalking(Level.world.typeAt(cellX - 1, cellY), Level.world.tileAt(cellX - 1, cellY), onRoad)) {
            this.velocity = Level.add(this.velocity, Level.toCoord(speedForZone(offsetX), 0));
        }
        else if (Level.CELL - offsetX < farLimit && this.blocksWalking(Level.world.typeAt(cellX + 1, cellY), Level.world.tileAt(cellX + 1, cellY), onRoad)) {
            this.velocity = Level.add(this.velocity, Level.toCoord(-speedForZone(Level.CELL - offsetX), 0));
        }
        final int flags = Level.world.tileAt(cellX, cellY);
        // On cells flagged 1 to 11, a sideways correction is added at 90 degrees to the heading
        // once fromEdge exceeds 3072. x and y are signed offsets from the cell centre.
        if (flags >= 1 && flags <= 11) {
            final int x = 24576 - offsetX;
            final int y = 24576 - offsetY;
            final boolean leftSideOfTile = (this.direction == 1 && x > 0) || (this.direction == 4 && x < 0) || (this.direction == 2 && y > 0) || (this.direction == 8 && y < 0);
            final int centerAngle = Ship.turnLimit(this.direction) / 4;
            // fromCenter uses the x offset for headings 1 and 4 (the bits of 0x5) and the y offset
            // otherwise. For example, offsetX 30000 gives x -5424, fromEdge 19152 and correction
            // min(3000, 16080) = 3000, while offsetX 47000 gives fromEdge 2152 and no correction.
            final int fromCenter = ((this.direction & 0x5) != 0x0) ? Level.abs(x) : Level.abs(y);
            final int fromEdge = 24576 - fromCenter;
            if (fromEdge > 3072) {
                final int correction = Level.min(3000, Level.abs(fromEdge) - 3072);
                this.velocity = Level.add(this.velocity, Level.world.rotate(centerAngle + (leftSideOfTile ? 90 : -90), correction));
            }
        }
    }

    private static int speedForZone(final int offset) {
        // Offsets under 6144 give 3000, under 16384 give 1000, and anything else gives 0. Callers
        // only pass offsets below farLimit, so they always get 3000 or 1000.
        if (offset < nearLimit) {
            return 3000;
        }
        if (offset < farLimit) {
            return 1000;
        }
        return 0;
    }

    private static boolean blocksWalking(final int tile, final int flags, final boolean onRoad) {
        // Tiles 0 to 36 and 48 block, as do flags 63 to 70, and tiles 37 to 45 block unless the
        // ghost stands on one of them.
        return (!onRoad && tile >= 37 && tile <= 45) || tile == 48 || (tile >= 0 && tile <= 36) || (flags >= 63 && flags <= 70);
    }

    public final void reposition() {
        this.setGridPosition(this.cellX, this.cellY);
    }

    public final void render() {
        int row = 0;
        if (this.direction == 2) {
            row = 4;
        }
        else if (this.direction == 4) {
            row = 8;
        }
        else if (this.direction == 8) {
            row = 12;
        }
        // Rows 0, 4, 8 and 12 serve headings 1 (or any other), 2, 4 and 8. While wandering, the
        // frame steps through four every 150 time units: now() 1000 gives 1000 / 150 = 6, and 6 %
        // 4 = 2, so row + 2. In any other state the ghost shows the row's first frame.
        final int frame = (this.state == 0) ? (row + Actor.now() / 150 % 4) : row;
        Renderer.sprites.drawFrame(this, frame);
    }

    public final boolean isCollidable() {
        return true;
    }

    public final int getSize() {
        return 1;
    }

    public final int getRange() {
        return Ghost.maxRange;
    }

    public final long computeDrive(final Actor actor, final long offset) {
        // A ghost in state 2 or 3 pushes nothing.
        if (this.state == 3 || this.state == 2) {
            return 0L;
        }
        final int dx = actor.x - this.x;
        final int dy = actor.y - this.y;
        // The push is 3000 at the heading's angle bent 75 degrees one way or the other, chosen by
        // which side of this ghost the other actor is on.
        final boolean leftSideOfTile = (this.direction == 1 && dx < 0) || (this.direction == 4 && dx > 0) || (this.direction == 2 && dy < 0) || (this.direction == 8 && dy > 0);
        return Level.world.rotate(Ship.turnLimit(this.direction) / 4 + (leftSideOfTile ? 75 : -75), 3000);
    }
}
