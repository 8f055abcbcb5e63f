import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Options: the sound choice sets the volume and the settings are written on leaving; Reset data
 * asks first and then clears the statistics.
 */
public class OptionsTest {
    @Test
    public void soundChoiceAndResetData() {
        Emulator.toMainMenu();
        Stats.addResult(0, 40, 3);
        Emulator.choose(6);
        Emulator.waitFor(2);
        assertEquals(1, PainterFactory.menu.getValue(0));
        Emulator.press('4');
        assertEquals(0, PainterFactory.getVolume());
        Emulator.press('6');
        assertEquals(3, PainterFactory.getVolume());

        Emulator.choose(6);
        Emulator.waitFor(8);
        Emulator.choose(1);
        Emulator.waitFor(2);
        assertEquals(1, PainterFactory.loadRecord("stats")[3]);
        Emulator.choose(6);
        Emulator.waitFor(8);
        Emulator.choose(0);
        Emulator.waitFor(2);
        assertEquals(0, PainterFactory.loadRecord("stats")[3]);

        PainterFactory.saveRecord("settings", null, 1);
        Emulator.press(-7);
        Emulator.waitFor(0);
        assertNotNull(PainterFactory.loadRecord("settings"));
    }
}
