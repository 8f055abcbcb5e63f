import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu: the cheat and its help overlay, the extras panel, More, and Exit.
 */
public class MainMenuTest {
    private static int centre() {
        int[] rgb = new int[1];
        Emulator.shot().getRGB(rgb, 0, 1, PainterFactory.getWidth() / 2, PainterFactory.getHeight() / 2, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void mainMenuItemsWork() {
        Emulator.toMainMenu();
        // The cheat lifts the restriction and shows the help overlay for 3000 ms.
        assertFalse(GameEngine.isUnrestricted());
        int before = centre();
        assertTrue(before != 0xFFFFFF);
        Emulator.type("7627424328");
        assertTrue(GameEngine.isUnrestricted());
        assertEquals(0xFFFFFF, centre());
        Emulator.pause(3300);
        assertEquals(before, centre());

        Emulator.choose(0);
        Emulator.waitFor(21);
        Emulator.press(-5);
        Emulator.waitFor(0);

        Emulator.choose(9);
        Emulator.waitFor(65537);
        Emulator.press(-7);
        Emulator.waitFor(0);

        Emulator.choose(13);
        Emulator.waitFor(30);
        Emulator.pause(300);
        assertTrue(Session.app.pending);
        assertNotSame(Session.app, MIDletBridge.getCurrentMIDlet());
    }
}
