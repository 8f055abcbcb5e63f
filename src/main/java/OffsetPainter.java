/*
 * Wraps a MIDP Graphics target and shifts every coordinate passed to it by offsetX and offsetY
 * before drawing. Callers assign graphics directly and may call setOffset, then issue draw calls;
 * PuzzlePiece gets an instance from PainterFactory and sets graphics before each use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffsetPainter {
    /**
     * Drawing target. It must be assigned before any draw call, because each call dereferences it.
     */
    Graphics graphics;
    /**
     * Added to every x coordinate passed in. Only setOffset changes it.
     */
    int offsetX;
    int offsetY;

    /**
     * Draws the buffer's image with its top-left corner at the adjusted point. In align, bit 1
     * centers horizontally and bit 8 right-aligns; bit 2 centers vertically and bit 32
     * bottom-aligns. Example: align 3 with a 10x10 image at (50, 40) and a zero offset draws at
     * (45, 35).
     */
    public final void drawBuffer(OffscreenBuffer buffer, int x, int y, int anchor, int align) {
        int width = 0;
        int height = 0;
        Image image = buffer.image;
        if ((align & 1) != 0) {
            x -= buffer.image.getWidth() >> 1;
        } else if ((align & 8) != 0) {
            x -= buffer.image.getWidth();
        }
        if ((align & 2) != 0) {
            y -= buffer.image.getHeight() >> 1;
        } else if ((align & 32) != 0) {
            y -= buffer.image.getHeight();
        }
        int dx = x + this.offsetX;
        int dy = y + this.offsetY;
        int clip = 0;
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        if (clip != 0) {
            clipX = this.graphics.getClipX();
            clipY = this.graphics.getClipY();
            clipWidth = this.graphics.getClipWidth();
            clipHeight = this.graphics.getClipHeight();
            if (dx <= clipX || dy <= clipY || dx >= clipX + clipWidth || dy >= clipY + clipHeight) {
                return;
            }
            this.graphics.clipRect(dx, dy, width, height);
        }
        this.graphics.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
        if (clip != 0) {
            this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    public final void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * Only the corner is shifted by the offset; width and height pass through unchanged.
     */
    public final void fillRect(int x, int y, int width, int height) {
        int drawX = x + this.offsetX;
        int drawY = y + this.offsetY;
        this.graphics.fillRect(drawX, drawY, width, height);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        int drawX1 = x1 + this.offsetX;
        int drawX2 = x2 + this.offsetX;
        int drawY1 = y1 + this.offsetY;
        int drawY2 = y2 + this.offsetY;
        this.graphics.drawLine(drawX1, drawY1, drawX2, drawY2);
    }

    /**
     * Fills the ellipse inside the box at (x, y) plus the offset as a full 360-degree arc, with
     * the given width and height.
     */
    public final void fillCircle(int x, int y, int diameterX, int diameterY) {
        int drawX = x + this.offsetX;
        int drawY = y + this.offsetY;
        this.graphics.fillArc(drawX, drawY, diameterX, diameterY, 0, 360);
    }
}
