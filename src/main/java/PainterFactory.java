/*
 * Runs the game on a full-screen canvas whose thread calls frame about every 50 ms plus a
 * per-state delay. Each frame either takes one of four loading steps for the current resource
 * group, or passes the queued keys to the GameScreen and the current menu and then picks the next
 * state. It gets the next state from GameScreen.handleKey or, failing that, from the menu's
 * command, looked up in the state table. enter leaves the old state, loads a new group if one is
 * needed and then calls entered, which builds the state's menu from its table row. The rest are
 * services: screen size, texts, app properties, record stores, cached resources, key mapping and
 * music.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The framework: a full-screen canvas that runs the loop and the state machine, and the services
 * the game asks for: screen, texts, properties, records, resources, keys and music.
 */
public final class PainterFactory {
    /**
     * Raw key codes, compared directly; getKeyChar keeps them out of the game-action mapping.
     */
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    // The commands of the table's menus: their labels are texts 34 and 78.
    public static final int SELECT = 34;
    public static final int BACK = 78;

    // The state table. A screen: state, next (-2), back (-3), left and right command of the bar.
    // A menu: state, -1, back (-1: none), title text (0: the logo scene), type, then five numbers
    // an item: id, text, command, target (-1: none) and 0, or the text of its first option (the
    // second is the next text).
    private static final int[][] table = {
        {14, 15, -1, 0, 0}, {15, 0, -1, 0, 0}, {22, -1, -1, 0, 0}, {17, -1, 7, 0, 0},
        {18, -1, 0, 0, 0}, {33, -1, -1, 0, 0}, {35, -1, 0, 0, BACK}, {37, -1, 35, 0, BACK},
        {21, -1, 0, 1, 0}, {30, -1, -1, 0, 0},
        {3, -1, -1, 100, 0, 0, 102, 33, 14, 0, 1, 101, 36, 14, 0},
        {0, -1, -1, 0, 0, 0, 0, 0, 21, 0, 1, 103, 2, 18, 0, 11, 103, 0, 18, 0, 2, 104, 0, 12, 0,
            6, 105, 0, 2, 0, 8, 106, 7, 35, 0, 9, 107, 0, 65537, 0, 13, 108, 0, 30, 0},
        {65537, -1, 0, 107, 4, 0, 50, 0, -1, 0},
        {12, -1, 0, 109, 0, 0, 110, 5, 1, 0, 1, 111, 4, 1, 0, 3, 112, 8, 1, 0},
        {1, -1, 12, 113, 0, 0, 114, 16, 22, 0},
        {10, -1, 22, 115, 4, 0, 116, 0, 22, 0, 1, 105, 0, 7, 0, 2, 117, 0, 33, 0},
        {7, -1, 10, 105, 0, 0, 103, 0, 17, 0, 1, 118, 17, -1, 101},
        {9, -1, 0, 120, 4, 0, 121, 23, 22, 0, 1, 122, 0, 0, 0},
        {13, -1, 0, 123, 4, 0, 124, 0, 35, 0, 1, 121, 23, 22, 0, 2, 122, 0, 0, 0},
        {2, -1, 0, 105, 0, 0, 118, 28, -1, 101, 6, 125, 0, 8, 0},
        {8, -1, 2, 126, 4, 0, 127, 18, 2, 0, 1, 128, 0, 2, 0},
    };

    /**
     * The one canvas; its lock is shared by the loop's frames and by painting.
     */
    private static final View view = new View();
    private static final OffsetPainter painter = new OffsetPainter();
    /**
     * Resource bytes keyed by Integer id, kept until releaseResources.
     */
    private static final Hashtable resources = new Hashtable();
    /**
     * Filled from the UI thread by keyPressed and keyRepeated and drained in order by frame on the
     * loop thread.
     */
    private static final Vector keys = new Vector();
    private static GameScreen screen;
    private static Hashtable texts;
    private static Panel panel;
    /**
     * -1 until the first state is entered once group 0 has loaded.
     */
    public static int state = -1;
    /**
     * The menu built from the current row, or null for screen states and while loading.
     */
    static Menu menu;
    static int leftCommand;
    static int rightCommand;
    // Set while hidden; DCDice.resume clears it.
    static boolean paused;
    /**
     * The state that was left, passed to onStateChange.
     */
    private static int previous;
    /**
     * The resource group now loaded; group 0 is never released.
     */
    private static int group;
    /**
     * -1 when idle; otherwise the loading step, 0 to 3, that the next frame runs.
     */
    private static int loading = -1;
    private static int first;
    /**
     * Milliseconds of the last frame, or 0 after a pause or when Session.dirty was set.
     */
    private static int lastDt;
    private static int volume;
    /**
     * The id last given to playMusic, used by stopMusic and isMusicPlaying.
     */
    private static int music = -1;

    // The canvas: it hands keys to the loop and draws the current state.
    private static final class View extends Canvas implements Runnable {
        // The loop's frame and the painting take turns on the canvas's lock.
        protected final synchronized void paint(Graphics g) {
            if (loading >= 0) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xFFFFFF);
                g.drawRect(8, getHeight() / 2 - 4, getWidth() - 17, 8);
                // The bar fills a quarter per step: with a width of 176 and loading 2, the fill is
                // 160 * 2 / 4 = 80 pixels.
                g.fillRect(8, getHeight() / 2 - 4, (getWidth() - 16) * loading / 4, 8);
            } else if (menu != null) {
                // Menu states are drawn through paintWith so the screen can draw around the menu.
                screen.paintWith(state, g, menu);
            } else {
                screen.paintState(state, g);
            }
            GameScreen.paintOverlay(g, lastDt);
        }

        protected final void keyPressed(int code) {
            keys.addElement(new Integer(code));
        }

        protected final void keyRepeated(int code) {
            keys.addElement(new Integer(code));
        }

        protected final void hideNotify() {
            hide();
        }

        protected final void showNotify() {
            show();
        }

        /**
         * A new size lays the current menu out again.
         */
        protected final void sizeChanged(int w, int h) {
            if (menu != null && screen != null) {
                screen.layoutMenu(menu);
            }
        }

        public final void run() {
            long last = System.currentTimeMillis();
            // Runs until DCDice sets pending, then stops the music and ends the MIDlet.
            while (!Session.app.pending) {
                long now = System.currentTimeMillis();
                lastDt = (int) (now - last);
                last = now;
                // A zero step keeps game time from jumping by the length of a pause.
                if (Session.dirty || paused) {
                    lastDt = 0;
                    Session.dirty = false;
                }
                if (!paused) {
                    synchronized (this) {
                        // Holding the view's lock means paint, a synchronized method on the same
                        // object, never runs in the middle of a frame.
                        frame(lastDt);
                    }
                    repaint();
                    // Waits for the paint, so each frame is drawn before the thread sleeps.
                    serviceRepaints();
                    Session.keyActivity = false;
                }
                try {
                    // The loop keeps sleeping while paused, so it never exits because of a pause.
                    Thread.sleep(50 + GameScreen.getDelay(state));
                } catch (InterruptedException ex) {
                }
            }
            stopMusic();
            Session.app.notifyDestroyed();
        }
    }

    // Shows the canvas and starts the loop: group 0 first, then the state mapAction(0) gives.
    static void start(GameScreen s) {
        screen = s;
        // The first state is fixed here but entered only after group 0 has loaded.
        first = screen.mapAction(0);
        view.setFullScreenMode(true);
        Display.getDisplay(Session.app).setCurrent(view);
        // Loading step 0 with group 0 makes the first four frames load group 0.
        loading = 0;
        new Thread(view).start();
    }

    static void hide() {
        // Acts only once per pause and only after start has set the screen.
        if (!paused && screen != null) {
            paused = true;
            screen.setPaused(true);
        }
    }

    static void show() {
        // Resets input and asks for a skip before unpausing the screen; paused itself stays set
        // here.
        if (paused) {
            screen.resetInput();
            screen.requestSkip();
            screen.setPaused(false);
        }
    }

    /**
     * A linear search that gives null for an unknown id; frame and entered index the result
     * directly, so every state entered needs a row.
     */
    private static int[] row(int id) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == id) {
                return table[i];
            }
        }
        return null;
    }

    private static void frame(int dt) {
        if (loading >= 0) {
            // One step a frame; the progress bar shows how far.
            screen.initScreen(group, loading);
            if (++loading == 4) {
                loading = -1;
                // State -1 means this was the first load; otherwise the state whose enter started
                // the load is now set up.
                if (state == -1) {
                    enter(first);
                } else {
                    entered();
                }
            }
            return;
        }
        while (!keys.isEmpty()) {
            int code = ((Integer) keys.elementAt(0)).intValue();
            keys.removeElementAt(0);
            // Each key goes to the screen first and then to the menu.
            screen.onKeyEvent(state, code, 0);
            if (menu != null) {
                menu.onKey(code, 0);
            }
        }
        int[] row = row(state);
        int r = screen.handleKey(state, dt);
        // -2 takes the row's next, -3 its back, and a positive value is a state; 0 and -1 keep the
        // current state.
        int next = r == -2 ? row[1] : r == -3 ? row[2] : r > 0 ? r : -1;
        // The menu's command counts only when handleKey asked for no change.
        if (r == -1 && menu != null) {
            int[] command = menu.update(dt);
            if (command != null && command[1] == BACK) {
                // BACK from a menu goes to the row's back state, which may be -1, meaning stay.
                next = row[2];
            } else if (command != null) {
                // Finds the item by id: in state 12, item 1 runs onCommand(4) and goes to state 1,
                // while a target of -1 stays put.
                for (int i = 5; i < row.length; i += 5) {
                    if (row[i] == command[0]) {
                        screen.onCommand(row[i + 2]);
                        next = row[i + 3];
                    }
                }
            }
        }
        if (next >= 0) {
            enter(next);
        }
    }

    private static void enter(int next) {
        // The old state hears action 2 before the switch; the new one hears action 1 at the end of
        // entered.
        screen.onMenuAction(state, 2);
        previous = state;
        state = next;
        // Clearing the menu makes paint use paintState until entered builds the new one.
        menu = null;
        // State 3 uses group 3, states 14 and 15 group 4, all others group 0, which stays loaded.
        int g = next == 3 ? 3 : next == 14 || next == 15 ? 4 : 0;
        // A different group releases the old one unless it is 0, then loads over the next four
        // frames before entered runs.
        if (g != group) {
            if (group != 0) {
                screen.releaseScreen(group);
            }
            group = g;
            loading = 0;
        } else {
            entered();
        }
    }

    private static void entered() {
        int[] row = row(state);
        // Rows longer than five are menus; screen rows give the two soft-key commands directly.
        if (row.length > 5) {
            menu = build(row);
            leftCommand = SELECT;
            // A negative back state shows no BACK command.
            rightCommand = row[2] < 0 ? 0 : BACK;
        } else {
            leftCommand = row[3];
            rightCommand = row[4];
        }
        screen.onStateChange(previous, state, menu);
        // A menu the screen has not placed still has x of -1 and is laid out here.
        if (menu != null && menu.getX() < 0) {
            screen.layoutMenu(menu);
        }
        screen.onMenuAction(state, 1);
    }

    private static Menu build(int[] row) {
        int id = row[0];
        Menu m = new Menu();
        GameScreen.configure(m, 1, 1, 0);
        // Title text 0 stands for the logo scene, resource 262148.
        if (row[3] == 0) {
            GameScreen.applySceneTitle(m, null, new Scene(262148), 1);
        } else {
            GameScreen.applyImageTitle(m, getText(row[3]), null, 1);
        }
        for (int i = 5; i < row.length; i += 5) {
            String label = screen.getLabel(id, row[i + 1], row[i]);
            if (row[i + 4] != 0) {
                // A choice's two options are its option text and the text with the next id.
                String[] options = {getText(row[i + 4]), getText(row[i + 4] + 1)};
                screen.addMenuChoice(id, m, row[i], label, null, null, options, null, null, 0);
            } else {
                screen.addMenuItem(id, m, row[i], row[i + 2], label, null, null, 0);
            }
        }
        GameScreen.applyCommands(m, SELECT, row[2] < 0 ? 0 : BACK);
        // The row's type is applied, which makes types 4 and 5 dialogs.
        GameScreen.activate(m, row[4]);
        screen.updateSelection(id, m, 2);
        return m;
    }

    // Sets the commands shown on the soft-key bar.
    public static void setState(int left, int right, Menu m, int x) {
        leftCommand = left;
        rightCommand = right;
    }

    public static int getWidth() {
        return view.getWidth();
    }

    public static int getHeight() {
        return view.getHeight();
    }

    public static int getBarHeight() {
        // The bar is one line of the small style plus 4 pixels.
        return Menu.styles[1].getHeight() + 4;
    }

    public static OffsetPainter getPainter() {
        return painter;
    }

    public static Panel getPanel() {
        if (panel == null) {
            // Created on first use and then shared.
            panel = new Panel();
        }
        return panel;
    }

    public static String getProperty(int n) {
        // Reads the attribute "DCDice-" followed by n; getAppProperty gives null when it is
        // absent.
        return Session.app.getAppProperty("DCDice-" + n);
    }

    public static String getFormatArgument() {
        return getProperty(23);
    }

    // The text table: lines "id=text" in texts.txt; a missing text is empty.
    public static String getText(int id) {
        // Parsed once, on the first lookup.
        if (texts == null) {
            texts = new Hashtable();
            try {
                String all = new String(read("/texts.txt"), "UTF-8");
                int start = 0;
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    end = end < 0 ? all.length() : end;
                    int eq = all.indexOf('=', start);
                    // A line counts only when its first '=' lies after its start and before its
                    // end: "300=Score %0" maps 300 to "Score %0".
                    if (eq > start && eq < end) {
                        texts.put(Integer.valueOf(all.substring(start, eq)), all.substring(eq + 1, end));
                    }
                    start = end + 1;
                }
            } catch (Exception ex) {
            }
        }
        String s = (String) texts.get(new Integer(id));
        // Unknown ids give "", never null.
        return s == null ? "" : s;
    }

    // Replaces %0, %1 ... with the arguments.
    public static String format(String pattern, String[] args) {
        // Only the first occurrence of each marker is replaced: "Time %0" with {"42"} gives "Time
        // 42".
        for (int i = 0; i < args.length; i++) {
            String key = "%" + i;
            int at = pattern.indexOf(key);
            if (at >= 0) {
                pattern = pattern.substring(0, at) + args[i] + pattern.substring(at + key.length());
            }
        }
        return pattern;
    }

    // Record 1 of store name, or null.
    public static byte[] loadRecord(String name) {
        try {
            // Opens without creating the store, so a missing store, like any other failure, gives
            // null.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    // Writes record id of store name; null data deletes the store.
    public static void saveRecord(String name, byte[] data, int id) {
        try {
            if (data == null) {
                RecordStore.deleteRecordStore(name);
                return;
            }
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // Adds when the store has fewer records than id, for example the first save of id 1;
            // otherwise overwrites record id.
            if (rs.getNumRecords() < id) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(id, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private static byte[] read(String name) throws Exception {
        InputStream in = PainterFactory.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // Reads until read reports no more bytes.
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // The bytes of resource id, kept in a cache until releaseResources.
    public static byte[] loadResource(int id) {
        Integer key = new Integer(id);
        byte[] data = (byte[]) resources.get(key);
        if (data == null) {
            try {
                // The path is "/" followed by the id; a failed read is not cached, so the next
                // call tries again.
                data = read("/" + id);
                resources.put(key, data);
            } catch (Exception ex) {
            }
        }
        return data;
    }

    public static void releaseResources() {
        resources.clear();
    }

    public static void playMusic(int id, int loops) {
        music = id;
        Sound.play(id, loops);
    }

    public static void stopMusic() {
        Sound.stop(music);
    }

    public static boolean isMusicPlaying() {
        return Sound.isPlaying(music);
    }

    // The sound level: 3 on, 0 off.
    public static void setVolume(int level) {
        volume = level;
    }

    public static int getVolume() {
        return volume;
    }

    // The digit of a key; the joystick gives '2' '8' '4' '6' and fire '5'; other keys 0.
    public static int getKeyChar(int code) {
        // Digit keys give their own code, which equals the digit character.
        if (code >= '0' && code <= '9') {
            return code;
        }
        // The soft keys bypass getGameAction, so they always give 0.
        switch (code == SOFT_LEFT || code == SOFT_RIGHT ? 0 : getGameAction(code)) {
            case Canvas.UP:
                return '2';
            case Canvas.DOWN:
                return '8';
            case Canvas.LEFT:
                return '4';
            case Canvas.RIGHT:
                return '6';
            case Canvas.FIRE:
                return '5';
        }
        return 0;
    }

    public static int getGameAction(int code) {
        try {
            return view.getGameAction(code);
        } catch (IllegalArgumentException ex) {
            return 0;
        }
    }
}
