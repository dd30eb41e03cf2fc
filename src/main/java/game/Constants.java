package game;

/** Speeds and timings of the screen games, in fine units (4096 to a pixel) and ticks. */
final class Constants {

    /** Projectiles drift left one pixel a tick. */
    static final long driftVelocity = Level.toCoord(-Level.toFixed(1), 0);
    /** A released link falls four pixels a tick. */
    static final long fallVelocity = Level.toCoord(0, Level.toFixed(4));
    /** A link flies to its slot at three pixels a tick. */
    static final int linkSpeed = Level.toFixed(3);
    /** Links come in from the left at three pixels a tick. */
    static final long linkVelocity = Level.toCoord(Level.toFixed(3), 0);
    /** The ticks a marker lasts. */
    static final int markerDuration = 100;
    static final int panelSpeed = Level.toFixed(3);
    /** Where the selector waits below a slot without a docked link. */
    static final long slotOffset = Level.toCoord(0, Level.toFixed(30));
}
