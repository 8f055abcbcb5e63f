/**
 * Flags shared by the loop and the game screen.
 */
public final class Session {
    // Set next to every slow step (loading, record writes); the loop drops the elapsed time from
    // the next dt and clears it.
    public static boolean dirty;
    // Set by GameScreen.handleKey in every state but the game; the soft-key bar is drawn only in
    // frames where it is set, and the loop clears it.
    public static boolean keyActivity;
    public static DCDice app;
}
