import java.util.Random;

/**
 * The one random generator of the game.
 */
public final class RandomSource {
    private static Random random = new Random();

    public static void init() {
        random = new Random(System.currentTimeMillis());
    }

    // A value in 0 to n - 1.
    public static int nextInt(int n) {
        return random.nextInt(n);
    }
}
