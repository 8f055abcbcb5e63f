import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Music per state: the menu track plays in the main menu, stops in the options, stays silent at
 * volume 0, and stops while the MIDlet is hidden, until the next state starts it again.
 */
public class MusicTest {
    @Test
    public void musicFollowsTheStateAndTheVolume() throws Exception {
        Emulator.toMainMenu();
        assertTrue(PainterFactory.isMusicPlaying());
        Emulator.choose(6);
        Emulator.waitFor(2);
        assertFalse(PainterFactory.isMusicPlaying());
        Emulator.press('4');
        Emulator.pause(500);
        Emulator.press(-7);
        Emulator.waitFor(0);
        assertFalse(PainterFactory.isMusicPlaying());

        Emulator.choose(6);
        Emulator.waitFor(2);
        Emulator.press('6');
        Emulator.press(-7);
        Emulator.waitFor(0);
        assertTrue(PainterFactory.isMusicPlaying());
        MIDletBridge.getMIDletAccess().pauseApp();
        assertFalse(PainterFactory.isMusicPlaying());
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.choose(8);
        Emulator.waitFor(35);
        assertTrue(PainterFactory.isMusicPlaying());
    }
}
