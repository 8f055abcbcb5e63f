/*
 * Pairs an LCDUI font with a fill colour and an optional outline colour; drawString makes the
 * outline by drawing the text four times, one pixel left, right, up and down, before the fill pass
 * on top.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font with its colour and an outline colour; -1 means no outline.
 */
public final class TextStyle {
    final Font font;
    private final int colour;
    private final int outline;

    public TextStyle(Font font, int colour, int outline) throws IOException {
        this.font = font;
        this.colour = colour;
        this.outline = outline;
    }

    public final int getHeight() {
        return font.getHeight();
    }

    public final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        // The font and colour are set on every call, so the Graphics is left with this style's
        // font and fill colour.
        g.setFont(font);
        // The same anchor is used for all five passes, so the one-pixel ring stays aligned for any
        // anchor.
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }
}
