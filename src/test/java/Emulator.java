import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless device, once per JVM (each test class has
 * its own), with the shipped JAD and records in memory, and drives it as a player would.
 */
final class Emulator {
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "DCDice.jad", "DCDice"});
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        pause(350);
    }

    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    static void waitFor(int state) {
        for (int i = 0; i < 200 && PainterFactory.state != state; i++) {
            pause(50);
        }
        pause(150);
        Assert.assertEquals(state, PainterFactory.state);
    }

    // Starts the MIDlet and answers the sound question, skips the splash and the intro.
    static void toMainMenu() {
        if (started) {
            return;
        }
        start();
        waitFor(3);
        press(-5);
        waitFor(14);
        press(-5);
        waitFor(15);
        press(-5);
        waitFor(0);
    }

    // Moves the selection of the current menu to item id and activates it.
    static void choose(int id) {
        for (int i = 0; i < 12 && PainterFactory.menu.getSelected() != id; i++) {
            press(-2);
        }
        Assert.assertEquals(id, PainterFactory.menu.getSelected());
        press(-5);
    }

    // The current frame as the canvas draws it.
    static Image shot() {
        Image image = Image.createImage(PainterFactory.getWidth(), PainterFactory.getHeight());
        display().paint(image.getGraphics());
        return image;
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }
}
