import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * Statistics: the summary and details screens, and the record of finished games.
 */
public class StatsTest {
    // The record: games played and best score per mode, dice cleared, last score.
    private static int[] record() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(PainterFactory.loadRecord("stats")));
        int[] values = new int[8];
        for (int i = 0; i < 8; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    @Test
    public void summaryAndDetailsScreens() {
        Emulator.toMainMenu();
        Emulator.choose(8);
        Emulator.waitFor(35);
        Emulator.press(-5);
        Emulator.waitFor(37);
        Emulator.press(-7);
        Emulator.waitFor(35);
        Emulator.press(-7);
        Emulator.waitFor(0);
    }

    @Test
    public void resultsAreKeptWithTheBestScorePerMode() throws Exception {
        Emulator.toMainMenu();
        Stats.addResult(1, 50, 7);
        Stats.addResult(1, 30, 2);
        Stats.reset();
        Stats.isLoaded();
        Stats.addResult(2, 10, 1);
        assertEquals("[0, 0, 2, 50, 1, 10, 10, 10]", java.util.Arrays.toString(record()));
    }
}
