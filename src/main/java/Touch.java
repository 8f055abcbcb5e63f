/**
 * The game mode chosen in menu 12: 0, 1 or 2.
 */
public final class Touch {
    public static int mode;
}
