import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start creates the four text styles, the game screen and the canvas and
 * starts the loop; pauseApp and a later startApp pause and resume it.
 */
public final class DCDice extends MIDlet {
    // Set on entering state 30; the loop then ends the MIDlet.
    public boolean pending;
    private boolean started;

    protected final void startApp() {
        if (started) {
            PainterFactory.show();
            return;
        }
        started = true;
        Session.app = this;
        try {
            Menu.styles = new TextStyle[]{
                new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0x202020, -1),
                new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x202020, -1),
                new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xFFFFFF, 0x000000),
                new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0x202020, -1)};
        } catch (IOException ex) {
        }
        TextStyle[] f = Menu.styles;
        PainterFactory.start(new GameScreen(this, f[0], f[1], f[2], f[3]));
    }

    protected final void pauseApp() {
        PainterFactory.hide();
    }

    protected final void destroyApp(boolean unconditional) {
    }

    // Sets the loop going again after a pause.
    public final void resume() {
        PainterFactory.paused = false;
    }
}
