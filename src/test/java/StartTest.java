import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Start: loading, the sound question, the splash and the intro lead to the main menu.
 */
public class StartTest {
    @Test
    public void startLeadsThroughSplashAndIntroToTheMainMenu() {
        Emulator.toMainMenu();
        assertEquals(3, PainterFactory.getVolume());
        assertTrue(PainterFactory.menu != null);
    }
}
