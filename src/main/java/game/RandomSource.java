package game;

import java.util.Random;

/** The one source of chance. */
final class RandomSource {

    private static final Random random = new Random();

    // a number from 0 to 2^31 - 1
    static int next() {
        return random.nextInt() >>> 1;
    }
}
