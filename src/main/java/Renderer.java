/*
 * Paints over the bottom strip of the screen with a flat grey fill and the labels of the two
 * soft-key commands in text style 1, and draws nothing in frames without key activity; dt is not
 * used.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Draws the soft-key bar at the bottom of the screen in frames with key activity.
 */
public final class Renderer {
    public static void paint(Graphics g, int dt) {
        if (!Session.keyActivity) {
            return;
        }
        int h = PainterFactory.getBarHeight();
        // The bar's top: on a 320-pixel-high screen with a 20-pixel bar, y is 300.
        int y = PainterFactory.getHeight() - h;
        Menu.fillArea(g, 0, y, PainterFactory.getWidth(), h, 0xC0C0C0);
        TextStyle font = Menu.styles[1];
        // A command of 0 leaves that side without a label; both labels sit 3 pixels in from the
        // edges, the right one anchored by its right end.
        if (PainterFactory.leftCommand != 0) {
            font.drawString(g, PainterFactory.getText(PainterFactory.leftCommand), 3, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (PainterFactory.rightCommand != 0) {
            font.drawString(g, PainterFactory.getText(PainterFactory.rightCommand), PainterFactory.getWidth() - 3, y + 2,
                    Graphics.TOP | Graphics.RIGHT);
        }
    }
}
