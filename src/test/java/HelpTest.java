import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The help carousel from the main menu: pages turn and wrap, Select shows the detail, Back returns
 * to the page and then to the main menu, where the help is marked as seen.
 */
public class HelpTest {
    @Test
    public void pagesTurnAndDetailsOpenAndClose() {
        Emulator.toMainMenu();
        Emulator.choose(1);
        Emulator.waitFor(18);
        assertEquals(5, Carousel.pageCount);
        assertEquals(0, Carousel.shownIndex);
        Emulator.press('6');
        assertEquals(1, Carousel.shownIndex);
        Emulator.press('4');
        Emulator.press('4');
        assertEquals(4, Carousel.shownIndex);
        Emulator.press(-5);
        assertEquals(-2, Carousel.shownIndex);
        assertEquals(Carousel.pages[4], Carousel.currentPage);
        Emulator.press(-7);
        assertEquals(4, Carousel.shownIndex);
        Emulator.press(-7);
        Emulator.waitFor(0);
        assertEquals(11, PainterFactory.menu.getSelected());
        assertEquals(1, PainterFactory.loadRecord("settings")[3]);
    }
}
