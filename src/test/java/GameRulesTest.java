/*
 * Tests matching, refilling, special dice, the clock and die turning directly on GameEngine and
 * PuzzlePiece, advancing time by calling update in 50 ms steps. The emulator is started once for
 * the class, and each test rebuilds the board with quietGame before planting the cells it checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the game, on the engine and its pieces while the MIDlet waits in the main menu.
 */
public class GameRulesTest {
    @BeforeClass
    public static void start() {
        Emulator.toMainMenu();
    }

    // A new game on a board without runs: top cell (r + 2c) % 4 for row r and column c.
    private static void quietGame() {
        GameEngine.startGame();
        // Cell i is in row i / 6 and column i % 6; cell 8 (row 1, column 2) gets (1 + 4) % 4 = 1.
        // The value alternates along a row and steps by one down a column, so no three neighbours
        // match.
        for (int i = 0; i < 36; i++) {
            set(i, (i / 6 + 2 * (i % 6)) % 4);
        }
        // Two 50 ms updates run after the rebuild, before a test changes any cell.
        run(100);
    }

    private static void set(int cell, int top) {
        PuzzlePiece p = GameEngine.board[cell];
        // Only the top face varies; the other five faces are 4.
        p.initialize(0, false, 6, false, new int[]{top, 4, 4, 4, 4, 4});
        p.markTarget(true, true);
    }

    private static void run(int ms) {
        for (int t = 0; t < ms; t += 50) {
            GameEngine.update(50);
        }
    }

    @Test
    public void aRunOfThreeClearsAndTheColumnsRefill() {
        quietGame();
        // Cells 30 to 32 start the bottom row; top 5 appears nowhere in the quiet board, so only
        // they form a run and cell 33 is left alone.
        for (int c = 0; c < 3; c++) {
            set(30 + c, 5);
        }
        PuzzlePiece above = GameEngine.board[24];
        PuzzlePiece cleared = GameEngine.board[30];
        GameEngine.update(50);
        assertTrue(cleared.isFading());
        assertFalse(GameEngine.board[33].isFading());
        run(1000);
        // The piece from cell 24 has dropped into cell 30, and the cleared piece is reused at the
        // top of its column, in cell 0, at the same target height as cell 1.
        assertSame(above, GameEngine.board[30]);
        assertSame(cleared, GameEngine.board[0]);
        assertFalse(cleared.isFading());
        assertEquals(GameEngine.board[1].getTargetY(), cleared.getTargetY());
    }

    @Test
    public void specialsAndTheClock() {
        quietGame();
        // Type 2 on cell 14 (row 2) clears rows 1 to 3 when fired.
        GameEngine.board[14].initialize(2, false, 6, false, null);
        GameEngine.onKey(-5, 0);
        for (int i = 0; i < 36; i++) {
            assertEquals(i / 6 >= 1 && i / 6 <= 3, GameEngine.board[i].isFading());
        }

        quietGame();
        GameEngine.board[14].initialize(4, false, 6, false, null);
        GameEngine.onKey(-5, 0);
        // After type 4 fires, the clock has not run out at 120000 ms, but update returns 13 within
        // the next 10000 ms and the engine stops.
        assertEquals(-1, GameEngine.update(120000));
        assertEquals(13, GameEngine.update(10000));
        assertFalse(GameEngine.isRunning());

        quietGame();
        // Soft key -7 makes the next update return 10 once; the following update returns -1 again.
        GameEngine.onKey(-7, 0);
        assertEquals(10, GameEngine.update(50));
        assertEquals(-1, GameEngine.update(50));
    }

    @Test
    public void aDisturbedDieTurnsOnlyBackUntilUnlocked() {
        quietGame();
        PuzzlePiece p = GameEngine.board[14];
        p.initialize(0, false, 6, false, new int[]{4, 1, 2, 3, 0, 5});
        p.markTarget(true, true);
        run(100);
        // Firing on cell 14 and pressing '2' turns the die to 3; a second '2' leaves it there
        // until unlockAll, after which it reaches 5, and '5' clears the disturbed flag.
        GameEngine.onKey(-5, 0);
        GameEngine.onKey('2', 0);
        run(300);
        assertEquals(3, p.getFirstCell());
        GameEngine.onKey('2', 0);
        run(300);
        assertEquals(3, p.getFirstCell());
        GameEngine.unlockAll();
        GameEngine.onKey('2', 0);
        run(300);
        assertEquals(5, p.getFirstCell());
        GameEngine.onKey('5', 0);
        assertFalse(p.isDisturbed());
    }
}
