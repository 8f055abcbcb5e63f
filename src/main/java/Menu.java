/*
 * Holds a titled list of items that the loop drives through three calls: onKey changes the
 * selection or a choice value and stores a pending {id, command}, update hands that pair out once
 * and advances the menu's clock, and paintAt draws it. Items keep the order they were added in,
 * and the selection is an index into that order. A choice is an item with options and a value that
 * indexes them. titleHeight and itemHeight measure exactly what paintAt draws, so preferredHeight
 * and the scrolling in paintAt agree.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of items and choices under a title, with two soft-key commands. Items are addressed by
 * their id. Types 4 and 5 are dialogs, drawn as a framed box; other types fill their bounds.
 */
public final class Menu {
    // The four text styles of the game, set by DCDice.
    public static TextStyle[] styles;

    /**
     * One entry. A non-null options array makes it a choice, and its command is reported with its
     * id on activation. animation and font together make the label alternate between the menu
     * style and this font.
     */
    private static final class Item {
        int id;
        int command;
        String label;
        Image[] images;
        Scene scene;
        String[] options;
        int value;
        int[] animation;
        TextStyle font;
    }

    /**
     * Lookups by id scan from the front, so when two items share an id the first one wins.
     */
    private final Vector items = new Vector();
    // setup: the horizontal anchor of the texts (1 centred, 4 left), flag 1 wraps the labels, and
    // the style the items are drawn with.
    private int layout = Graphics.HCENTER;
    private boolean wrap;
    private int style;
    private String title;
    private Scene titleScene;
    private Image titleImage;
    /**
     * Used as the anchor together with TOP: HCENTER draws at the centre, and any other value draws
     * from left + 4.
     */
    private int titleAlign;
    /**
     * Only the right command is kept; a right soft key yields {-1, right} when it is non-zero.
     */
    private int right;
    private int type;
    /**
     * Stays negative until setBounds, and PainterFactory.entered lays the menu out while getX() is
     * negative.
     */
    private int x = -1;
    private int y = -1;
    private int w;
    private int h;
    /**
     * An index into items, not an id.
     */
    private int selected;
    /**
     * Milliseconds summed by update; step reads it for the animations.
     */
    private int time;
    /**
     * The pending activation: onKey sets it, and update or reset clears it.
     */
    private int[] result;

    /**
     * Clears the items and the selection, so items must be added after this call.
     */
    public final void setup(int layout, int flags, int style) {
        items.removeAllElements();
        this.layout = layout;
        wrap = (flags & 1) != 0;
        this.style = style;
        selected = 0;
    }

    private Item add(int id, int command, String label, Image[] images, Scene scene, String[] options) {
        Item it = new Item();
        it.id = id;
        it.command = command;
        // A null label becomes "", so text and wrapText never get null.
        it.label = label == null ? "" : label;
        it.images = images;
        it.scene = scene;
        it.options = options;
        items.addElement(it);
        return it;
    }

    public final void addItem(int id, int command, String label, Image[] images, int flags) {
        add(id, command, label, images, null, null);
    }

    public final void addSceneItem(int id, int command, String label, Scene scene, int flags) {
        add(id, command, label, null, scene, null);
    }

    public final void addChoice(int id, String label, Image[] images, String[] options, Image[] optionImages, int flags) {
        add(id, 0, label, images, null, options);
    }

    public final void addSceneChoice(int id, String label, Scene scene, String[] options, Scene optionScene, int flags) {
        add(id, 0, label, null, scene, options);
    }

    public final void setSceneTitle(String text, Scene scene, int align) {
        title = text;
        titleScene = scene;
        titleAlign = align;
    }

    public final void setImageTitle(String text, Image image, int align) {
        title = text;
        titleImage = image;
        titleAlign = align;
    }

    public final void setCommands(int left, int right) {
        this.right = right;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final int getType() {
        return type;
    }

    public final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    private Item item(int index) {
        return (Item) items.elementAt(index);
    }

    private Item find(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (item(i).id == id) {
                return item(i);
            }
        }
        return null;
    }

    public final void setSelected(int id) {
        Item it = find(id);
        if (it != null) {
            // An unknown id leaves the selection where it was.
            selected = items.indexOf(it);
        }
    }

    public final int getSelected() {
        // The id of the selected item, or -1 for an empty menu.
        return items.isEmpty() ? -1 : item(selected).id;
    }

    // The option index of choice id.
    public final int getValue(int id) {
        Item it = find(id);
        return it == null ? 0 : it.value;
    }

    public final void setValue(int id, int value) {
        Item it = find(id);
        // Only choices store a value; text indexes options with it, so it must lie from 0 to
        // options.length - 1.
        if (it != null && it.options != null) {
            it.value = value;
        }
    }

    // The item is drawn with its font in the even steps of the cycle of durations.
    public final void setAnimation(int id, int[] durations) {
        Item it = find(id);
        if (it != null) {
            it.animation = durations;
        }
    }

    public final void setItemFont(int id, TextStyle font) {
        Item it = find(id);
        if (it != null) {
            it.font = font;
        }
    }

    public final void onKey(int code, int modeType) {
        int c = PainterFactory.getKeyChar(code);
        Item it = items.isEmpty() ? null : item(selected);
        if (it != null && (c == '2' || c == '8')) {
            // Adding size - 1 steps back one with wrap-around: with 3 items and selected 0, '2'
            // gives (0 + 2) % 3 = 2, the last item.
            selected = (selected + (c == '2' ? items.size() - 1 : 1)) % items.size();
        } else if (it != null && it.options != null && (c == '4' || c == '6')) {
            it.value = (it.value + (c == '4' ? it.options.length - 1 : 1)) % it.options.length;
            // A left or right step on a choice is reported at once, so the caller sees the new
            // value.
            result = new int[]{it.id, it.command};
        } else if (it != null && (c == '5' || code == PainterFactory.SOFT_LEFT)) {
            // Fire or the left soft key also advances a choice by one option before reporting it.
            if (it.options != null) {
                it.value = (it.value + 1) % it.options.length;
            }
            result = new int[]{it.id, it.command};
        } else if (code == PainterFactory.SOFT_RIGHT && right != 0) {
            result = new int[]{-1, right};
        }
    }

    // Advances the animation; gives {itemId, command} once after a key activated something.
    public final int[] update(int dt) {
        time += dt;
        // The result is cleared as it is read, so each activation reaches the caller once.
        int[] r = result;
        result = null;
        return r;
    }

    public final void reset() {
        selected = 0;
        time = 0;
        result = null;
        // The carousel's detail view shows the text of the page it was opened from.
        if (this == Carousel.detailMenu && !items.isEmpty()) {
            // currentPage is used as a text id, so it must be set before this reset runs.
            item(0).label = PainterFactory.getText(Carousel.currentPage);
        }
    }

    public final void dispose() {
        items.removeAllElements();
        titleScene = null;
        titleImage = null;
    }

    private String text(Item it) {
        // For label "Sound" with options {"On", "Off"} and value 1 this gives "< Sound: Off >".
        return it.options == null ? it.label : "< " + it.label + ": " + it.options[it.value] + " >";
    }

    private String[] lines(Item it, int width) {
        // Eight pixels are taken off the width, matching the 4-pixel inset that paintAt draws
        // from.
        return wrap ? wrapText(text(it), styles[style], width - 8) : new String[]{text(it)};
    }

    private int titleHeight(int width) {
        // 4 pixels on top, then each title part adds its height plus 4, just as paintAt advances
        // ty.
        int th = 4;
        if (titleScene != null) {
            th += titleScene.getHeight() + 4;
        }
        if (titleImage != null) {
            th += titleImage.getHeight() + 4;
        }
        if (title != null) {
            th += wrapText(title, styles[0], width - 8).length * styles[0].getHeight() + 4;
        }
        return th;
    }

    private int itemHeight(Item it, int width) {
        // 2 pixels above and 2 below the text; only the first image of an item is measured and
        // drawn.
        int ih = lines(it, width).length * styles[style].getHeight() + 4;
        if (it.images != null) {
            ih += it.images[0].getHeight() + 2;
        }
        if (it.scene != null) {
            ih += it.scene.getHeight() + 2;
        }
        return ih;
    }

    public final int preferredWidth(int maxWidth) {
        // Measured on unwrapped text, plus 16 pixels of margin, capped at maxWidth.
        int pw = title == null ? 0 : styles[0].stringWidth(title);
        for (int i = 0; i < items.size(); i++) {
            pw = Math.max(pw, styles[style].stringWidth(text(item(i))));
        }
        return Math.min(maxWidth, pw + 16);
    }

    public final int preferredHeight(int width, int maxHeight) {
        // For a 30-pixel title and two 20-pixel items this gives 30 + 4 + 40 = 74, unless
        // maxHeight is smaller.
        int ph = titleHeight(width) + 4;
        for (int i = 0; i < items.size(); i++) {
            ph += itemHeight(item(i), width);
        }
        return Math.min(maxHeight, ph);
    }

    public final void paint(Graphics g) {
        paintAt(g, 0, 0);
    }

    public final void paintAt(Graphics g, int dx, int dy) {
        int left = x + dx;
        int top = y + dy;
        int cx = left + w / 2;
        // Dialog types get a white box with a frame; the other types draw straight over what lies
        // below.
        if (type == 4 || type == 5) {
            fillArea(g, left, top, w, h, 0xFFFFFF);
            g.setColor(0x404040);
            g.drawRect(left, top, w - 1, h - 1);
        }
        int ty = top + 4;
        if (titleScene != null) {
            titleScene.paint(g, cx, ty + titleScene.getHeight() / 2);
            ty += titleScene.getHeight() + 4;
        }
        if (titleImage != null) {
            g.drawImage(titleImage, cx, ty, Graphics.HCENTER | Graphics.TOP);
            ty += titleImage.getHeight() + 4;
        }
        if (title != null) {
            String[] t = wrapText(title, styles[0], w - 8);
            for (int i = 0; i < t.length; i++) {
                styles[0].drawString(g, t[i], titleAlign == Graphics.HCENTER ? cx : left + 4, ty, titleAlign | Graphics.TOP);
                ty += styles[0].getHeight();
            }
            ty += 4;
        }
        // The items scroll so that the selected one stays above the soft-key bar.
        int bottom = Math.min(top + h, PainterFactory.getHeight() - PainterFactory.getBarHeight());
        int iy = ty;
        // Sums heights up to and including the selected item, so iy becomes that item's bottom
        // edge.
        for (int i = 0; i <= selected && i < items.size(); i++) {
            iy += itemHeight(item(i), w);
        }
        // Shifts the list up by the overflow: with ty 40, 30-pixel items, the fifth selected
        // (bottom edge 190) and bottom 160, the first item starts at 10.
        iy = ty - Math.max(0, iy - bottom);
        // The clip keeps items that scroll up from drawing over the title.
        g.setClip(left, ty, w, bottom - ty);
        int tx = layout == Graphics.HCENTER ? cx : left + 4;
        for (int i = 0; i < items.size(); i++) {
            Item it = item(i);
            int ih = itemHeight(it, w);
            // The highlight is drawn only when there is more than one item to choose from.
            if (i == selected && items.size() > 1) {
                fillArea(g, left + 2, iy, w - 4, ih, 0xB8CCE8);
            }
            int ly = iy + 2;
            if (it.images != null) {
                g.drawImage(it.images[0], cx, ly, Graphics.HCENTER | Graphics.TOP);
                ly += it.images[0].getHeight() + 2;
            }
            if (it.scene != null) {
                it.scene.paint(g, cx, ly + it.scene.getHeight() / 2);
                ly += it.scene.getHeight() + 2;
            }
            TextStyle font = styles[style];
            if (it.animation != null && it.font != null && step(it.animation) % 2 == 0) {
                font = it.font;
            }
            String[] l = lines(it, w);
            for (int j = 0; j < l.length; j++) {
                font.drawString(g, l[j], tx, ly, layout | Graphics.TOP);
                // Lines advance by the menu style's height even when the alternate font is drawn,
                // so the layout matches itemHeight.
                ly += styles[style].getHeight();
            }
            iy += ih;
        }
        g.setClip(0, 0, PainterFactory.getWidth(), PainterFactory.getHeight());
    }

    // The step of the animation cycle that the menu's time falls in.
    private int step(int[] durations) {
        // With durations {300, 200} and time 420, t is 420, the loop subtracts 300 and leaves 120
        // < 200, so the step is 1.
        int total = 0;
        for (int i = 0; i < durations.length; i++) {
            total += durations[i];
        }
        int t = time % total;
        int i = 0;
        while (t >= durations[i]) {
            t -= durations[i++];
        }
        return i;
    }

    public static void fillArea(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    // Word wrap to a pixel width; a line break in the text starts a new line.
    public static String[] wrapText(String text, TextStyle style, int width) {
        // Greedy wrap: each line grows a character at a time until it is too wide, then breaks at
        // its last space, or at the current character when it has no space. For "ab cd" where "ab
        // c" is too wide, the line is "ab" and the next starts at "cd".
        Vector lines = new Vector();
        int start = 0;
        int n = text.length();
        while (start < n) {
            int end = start;
            int space = -1;
            while (end < n && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    space = end;
                }
                // end > start lets a line keep its first character even when that character alone
                // is too wide, so the loop always moves on.
                if (end > start && style.stringWidth(text.substring(start, end + 1)) > width) {
                    end = space > start ? space : end;
                    break;
                }
                end++;
            }
            lines.addElement(text.substring(start, end));
            // The one space or line break the line ended at is skipped; a character that did not
            // fit begins the next line.
            start = end < n && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }
}
