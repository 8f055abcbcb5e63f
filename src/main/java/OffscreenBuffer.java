import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A mutable image with its graphics, drawn once and copied to the screen many times.
 */
public final class OffscreenBuffer {
    public final Image image;
    public final Graphics graphics;

    public OffscreenBuffer(int w, int h) {
        image = Image.createImage(w, h);
        graphics = image.getGraphics();
    }
}
