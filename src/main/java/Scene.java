import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation read from a resource: its duration in ms as an int, then a PNG image.
 */
public final class Scene {
    private Image image;
    private final int duration;
    private int time;

    public Scene(int id) {
        byte[] data = PainterFactory.loadResource(id);
        duration = (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
        image = Image.createImage(data, 4, data.length - 4);
    }

    public final void update(int dt) {
        time += dt;
    }

    public final boolean isFinished() {
        return time >= duration;
    }

    public final int getHeight() {
        return image == null ? 0 : image.getHeight();
    }

    // Drawn centred on x, y.
    public final void paint(Graphics g, int x, int y) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void dispose() {
        image = null;
    }
}
