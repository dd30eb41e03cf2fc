package game;

/**
 * Short-lived particles of the city: skid dust (49), debris (50), impacts (51) and sparkles
 * (52). Each moves from where it was emitted by its velocity every tick until it is too old.
 */
final class Effects {

    static final int LIFE = 12;
    static final int MAX = 64;
    static final int[] kind = new int[MAX];
    static final long[] position = new long[MAX];
    static final long[] velocity = new long[MAX];
    static final int[] born = new int[MAX];
    static final int[] color = new int[MAX];
    static int count;

    // a particle that shows delay ticks after tick
    static void emit(int type, int delay, long vel, long pos, int tick, int rgb) {
        int i = count++ % MAX;
        kind[i] = type;
        velocity[i] = vel;
        position[i] = pos;
        born[i] = tick + delay;
        color[i] = rgb;
    }

    static void impact(long pos) {
        emit(51, 0, 0L, pos, Level.tickCount(), 0xffe040);
    }

    // where particle i is at tick, or 0 when it is not showing
    static long at(int i, int tick) {
        int age = tick - born[i];
        if (i >= count || age < 0 || age > LIFE) {
            return 0L;
        }
        return Level.add(position[i], Level.mulPos(velocity[i], age));
    }
}
