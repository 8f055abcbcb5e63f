import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Play, pause and resume through the menus: mode, start, the game, the pause menu with its
 * options and help, hiding the MIDlet, quit and play again.
 */
public class GameTest {
    @Test
    public void playPauseResumeAndQuit() throws Exception {
        Emulator.toMainMenu();
        Emulator.choose(2);
        Emulator.waitFor(12);
        Emulator.choose(3);
        Emulator.waitFor(1);
        assertEquals(2, Touch.mode);
        Emulator.press(-5);
        Emulator.waitFor(22);
        assertTrue(GameEngine.isRunning());
        int time = GameEngine.getTime();
        Emulator.pause(300);
        assertTrue(GameEngine.getTime() > time);

        // A soft key opens the pause menu; its options lead to the help carousel and back.
        Emulator.press(-6);
        Emulator.waitFor(10);
        Emulator.choose(1);
        Emulator.waitFor(7);
        Emulator.choose(0);
        Emulator.waitFor(17);
        Emulator.press(-7);
        Emulator.waitFor(7);
        Emulator.press(-7);
        Emulator.waitFor(10);
        Emulator.choose(0);
        Emulator.waitFor(22);

        // Hiding the MIDlet stops the loop; showing it again opens the pause menu.
        MIDletBridge.getMIDletAccess().pauseApp();
        Emulator.pause(200);
        time = GameEngine.getTime();
        Emulator.pause(300);
        assertEquals(time, GameEngine.getTime());
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.waitFor(10);

        Emulator.choose(2);
        Emulator.waitFor(9);
        assertFalse(GameEngine.isRunning());
        Emulator.choose(0);
        Emulator.waitFor(22);
        assertTrue(GameEngine.isRunning());
    }
}
