import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The statistics: results of finished games, kept in the record store "stats", and the two
 * screens that show them (35 summary, 37 details).
 */
public final class Stats {
    // Set when a result is added; save() clears it.
    public static boolean changed;

    // Per mode (0 Easy, 1 Normal, 2 Hard).
    private static final int[] played = new int[3];
    private static final int[] best = new int[3];
    private static int cleared;
    private static int lastScore;

    // Key notes from onKey, each consumed once by update / updateDetails.
    private static boolean fire;
    private static boolean back;

    /** Reads the record; false when there is none or it is broken. */
    public static boolean isLoaded() {
        byte[] data = PainterFactory.loadRecord("stats");
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < 3; i++) {
                played[i] = in.readInt();
                best[i] = in.readInt();
            }
            cleared = in.readInt();
            lastScore = in.readInt();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Zeros everything in memory. */
    public static void reset() {
        for (int i = 0; i < 3; i++) {
            played[i] = 0;
            best[i] = 0;
        }
        cleared = 0;
        lastScore = 0;
    }

    /** Writes the record: per mode games played and best score, then dice cleared, last score. */
    public static void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < 3; i++) {
                out.writeInt(played[i]);
                out.writeInt(best[i]);
            }
            out.writeInt(cleared);
            out.writeInt(lastScore);
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail.
        }
        Session.dirty = true;
        PainterFactory.saveRecord("stats", bytes.toByteArray(), 1);
        changed = false;
    }

    /** A finished game (time over): counts it, keeps a higher best score, then saves. */
    public static void addResult(int mode, int score, int diceCleared) {
        played[mode]++;
        if (score > best[mode]) {
            best[mode] = score;
        }
        cleared += diceCleared;
        lastScore = score;
        changed = true;
        save();
    }

    /** Prepares the screens: no key is pending. */
    public static void open() {
        fire = false;
        back = false;
    }

    public static void onKey(int code, int modeType) {
        if (PainterFactory.getKeyChar(code) == '5') {
            fire = true;
        } else if (code == PainterFactory.SOFT_RIGHT) {
            back = true;
        }
    }

    /** Summary screen: fire opens the details (37), the soft key goes back. */
    public static int update(int dt) {
        if (fire) {
            fire = false;
            return 37;
        }
        if (back) {
            back = false;
            return -3;
        }
        return -1;
    }

    /** Details screen: the soft key goes back; fire does nothing here. */
    public static int updateDetails(int dt) {
        // Drop a fire noted here, or the summary would reopen the details at once.
        fire = false;
        if (back) {
            back = false;
            return -3;
        }
        return -1;
    }

    public static void paint(Graphics g) {
        GameScreen.paintBackground(g);
        int games = 0;
        int top = 0;
        for (int i = 0; i < 3; i++) {
            games += played[i];
            top = Math.max(top, best[i]);
        }
        int y = line(g, 2, 400, -1, 4) + 4;
        y = line(g, 3, 401, games, y);
        y = line(g, 3, 402, cleared, y);
        y = line(g, 3, 403, lastScore, y);
        line(g, 3, 404, top, y);
        Menu.styles[1].drawString(g, PainterFactory.getText(405), PainterFactory.getWidth() >> 1,
                PainterFactory.getHeight() - PainterFactory.getBarHeight() - 2,
                Graphics.BOTTOM | Graphics.HCENTER);
    }

    public static void paintDetails(Graphics g) {
        GameScreen.paintBackground(g);
        int y = line(g, 2, 406, -1, 4) + 4;
        for (int i = 0; i < 3; i++) {
            y = line(g, 0, 407 + i, -1, y);
            y = line(g, 3, 401, played[i], y);
            y = line(g, 3, 404, best[i], y) + 4;
        }
    }

    // Draws text id centred at y in the style, with value as %0 unless it is -1; returns the next y.
    private static int line(Graphics g, int style, int id, int value, int y) {
        String s = PainterFactory.getText(id);
        if (value != -1) {
            s = PainterFactory.format(s, new String[] {String.valueOf(value)});
        }
        TextStyle t = Menu.styles[style];
        t.drawString(g, s, PainterFactory.getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
        return y + t.getHeight() + 2;
    }
}
