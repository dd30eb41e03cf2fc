package game;

/** The little spinning pieces a beam throws when it lands: they fly out and fall. */
final class Spinner {

    static final int MAX = 48;
    static final long[] position = new long[MAX];
    static final long[] velocity = new long[MAX];
    static final int[] life = new int[MAX];
    static int count;

    static void spawn(long pos, int angle) {
        int i = count++ % MAX;
        position[i] = pos;
        velocity[i] = Level.toCoord(Level.state.polarX(angle, Level.toFixed(3)), Level.state.polarY(angle, Level.toFixed(3)));
        life[i] = 30;
    }

    // moves every live piece one tick, pulled down by gravity
    static void step() {
        for (int i = 0; i < MAX && i < count; i++) {
            if (life[i] > 0) {
                life[i]--;
                position[i] = Level.add(position[i], velocity[i]);
                velocity[i] = Level.add(velocity[i], Level.toCoord(0, 1024));
            }
        }
    }
}
