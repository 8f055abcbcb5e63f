import javax.microedition.lcdui.Graphics;

/**
 * The dice game: a 6 x 6 board of PuzzlePieces and a cursor piece. Positions are thousandths of
 * the board; the pieces turn them into 16.16 fractions and draw them with getScaleX/Y and
 * getOffsetX/Y. Cells are numbered row * 6 + column, row 0 at the top.
 */
public final class GameEngine {
    static final PuzzlePiece[] board = new PuzzlePiece[36];
    private static PuzzlePiece cursor;
    // The score line's style
    private static TextStyle font;
    private static boolean running;
    private static boolean unrestricted;
    // Set by a soft key; the next update returns 10 (pause menu)
    private static boolean pauseRequested;
    // The die at the cursor is held (turned by the keys) while set
    private static boolean holding;
    // Cursor cell
    private static int cur;
    private static int score;
    private static int cleared;
    // Game time and its end, in ms
    private static int time;
    private static int limit;
    private static int shakeEnd;
    // Board position and size in pixels, set by paint
    private static int boardX;
    private static int boardY;
    private static int size;

    public static void init(TextStyle f1, TextStyle f2, TextStyle f3, TextStyle f4) {
        font = f3;
    }

    public static void loadResources() {
        if (cursor == null) {
            for (int i = 0; i < 36; i++) {
                board[i] = new PuzzlePiece();
            }
            cursor = new PuzzlePiece();
        }
    }

    // Centre of cell c (0 to 5, -1 is just above the board) in thousandths
    private static int centre(int c) {
        return 1000 * (2 * c + 1) / 12;
    }

    // A new piece of the given mode with its current cells as reference; only dice are playable.
    private static void spawn(PuzzlePiece p, int mode) {
        p.initialize(mode, true, 4 + Touch.mode, true, null);
        p.markTarget(mode == 0, true);
    }

    public static void startGame() {
        for (int i = 0; i < 36; i++) {
            spawn(board[i], 0);
            board[i].updatePosition(true, centre(i % 6), centre(i / 6), true, true);
        }
        cur = 14;
        cursor.initialize(0, true, 4, true, null);
        cursor.updatePosition(true, centre(cur % 6), centre(cur / 6), true, true);
        cursor.select(0);
        score = 0;
        cleared = 0;
        time = 0;
        limit = 120000;
        shakeEnd = 0;
        holding = false;
        pauseRequested = false;
        running = true;
    }

    public static boolean isRunning() {
        return running;
    }

    // Quitting from the pause menu ends the game without a result.
    public static void handleMenuAction(int param) {
        if (param == 1) {
            running = false;
        }
    }

    public static void unlockAll() {
        unrestricted = true;
    }

    public static boolean isUnrestricted() {
        return unrestricted;
    }

    public static int getTime() {
        return time;
    }

    public static int getScaleX() {
        return size;
    }

    public static int getScaleY() {
        return size;
    }

    public static int getOffsetX() {
        return boardX + shake(0);
    }

    public static int getOffsetY() {
        return boardY + shake(1);
    }

    // A few pixels of jitter while the effect lasts
    private static int shake(int phase) {
        return time < shakeEnd ? ((time / 25 + phase) % 3 - 1) * 2 : 0;
    }

    public static void startEffect(int ms, boolean shake) {
        if (shake) {
            shakeEnd = time + ms;
        }
    }

    // A fading die scores.
    private static void fade(PuzzlePiece p, int delay) {
        p.startFade(false, delay);
        if (p.getMode() == 0) {
            score += 10;
            cleared++;
        }
    }

    /**
     * Called when a mode-2 piece starts its fade-out: every piece in rows min to max fades, blanks
     * included. A bomb caught in it blasts its own rows.
     */
    public static void applyLimits(int min, int max) {
        for (int r = Math.max(0, min); r <= Math.min(5, max); r++) {
            for (int c = 0; c < 6; c++) {
                PuzzlePiece p = board[r * 6 + c];
                if (!p.isFading()) {
                    if (p.isBomb()) {
                        p.setLimits(true, r - 1, r + 1);
                    }
                    fade(p, 60 * c);
                }
            }
        }
    }

    // Nothing on the board moves, turns, fades or waits for a delayed move.
    private static boolean quiet() {
        for (int i = 0; i < 36; i++) {
            PuzzlePiece p = board[i];
            if (p.isMoving() || p.isTurning() || p.isFading() || p.hasDelayedMove()) {
                return false;
            }
        }
        return true;
    }

    // Cell k (0 to 5) of line: lines 0 to 5 are rows, 6 to 11 columns.
    private static int at(int line, int k) {
        return line < 6 ? line * 6 + k : k * 6 + line - 6;
    }

    private static boolean same(int a, int b) {
        return board[a].getMode() == 0 && board[b].getMode() == 0 && board[a].getFirstCell() == board[b].getFirstCell();
    }

    // Runs of three or more dice with the same top cell fade one after another.
    private static void match() {
        for (int line = 0; line < 12; line++) {
            int start = 0;
            for (int k = 1; k <= 6; k++) {
                if (k == 6 || !same(at(line, k), at(line, start))) {
                    for (int i = start; k - start >= 3 && i < k; i++) {
                        if (!board[at(line, i)].isFading()) {
                            fade(board[at(line, i)], 60 * (i - start));
                        }
                    }
                    start = k;
                }
            }
        }
    }

    /**
     * Empties cell i: the pieces above fall one cell and the faded piece comes back as a new one
     * rolling in from above the column, behind any piece still on its way in.
     */
    private static void drop(int i) {
        PuzzlePiece p = board[i];
        int c = i % 6;
        for (int j = i; j >= 6; j -= 6) {
            board[j] = board[j - 6];
            board[j].updatePosition(false, centre(c), centre(j / 6), true, false);
            board[j].setNeedsSettle(true);
        }
        board[c] = p;
        int y = Math.min(centre(-1), (board[c + 6].getPosY() * 1000 >> 16) - 167);
        int r = RandomSource.nextInt(12);
        // One in twelve is special; in mode 2 one in twelve is a blank.
        spawn(p, r == 0 ? 2 + RandomSource.nextInt(3) : r == 1 && Touch.mode == 2 ? 1 : 0);
        p.updatePosition(true, centre(c), y, false, true);
        p.updatePosition(false, centre(c), centre(0), true, false);
    }

    public static int update(int dt) {
        if (!running) {
            return -1;
        }
        if (pauseRequested) {
            pauseRequested = false;
            return 10;
        }
        time += dt;
        for (int i = 0; i <= 36; i++) {
            PuzzlePiece p = i < 36 ? board[i] : cursor;
            p.tick(dt, true, false);
            if (p.isPlaySound()) {
                Sound.play(65536, 1);
                p.clearPlaySound();
            }
        }
        for (int i = 0; i < 36; i++) {
            if (board[i].isFadeFinished()) {
                drop(i);
            }
        }
        // Runs are looked for on a still board, and not while a die is held (it is committed first).
        if (!holding && quiet()) {
            match();
        }
        cursor.select(board[cur].getMode());
        if (time >= limit) {
            running = false;
            Stats.addResult(Touch.mode, score, cleared);
            return 13;
        }
        return -1;
    }

    public static void onKey(int code, int modeType) {
        if (code == PainterFactory.SOFT_LEFT || code == PainterFactory.SOFT_RIGHT) {
            pauseRequested = true;
            return;
        }
        int ch = PainterFactory.getKeyChar(code);
        PuzzlePiece p = board[cur];
        if (holding) {
            // The same directions as the rolls in PuzzlePiece.tick
            if (ch == '2') {
                p.rollUp(false);
            } else if (ch == '8') {
                p.rollDown(false);
            } else if (ch == '4') {
                p.rollLeft(false);
            } else if (ch == '6') {
                p.rollRight(false);
            } else if (ch == '5') {
                holding = false;
                p.setActiveSide(false, false, false);
                if (p.isDisturbed()) {
                    p.markTarget(true, false);
                }
            }
        } else if (ch == '5') {
            int m = p.getMode();
            // Holding and firing wait for a still board, so no fall moves the piece meanwhile.
            if (!quiet()) {
                return;
            }
            if (p.isPlayable()) {
                holding = true;
                p.setActiveSide(true, false, false);
            } else if (m > 1) {
                if (m == 2) {
                    p.setLimits(true, cur / 6 - 1, cur / 6 + 1);
                }
                p.startFade(false, 0);
                if (m == 4) {
                    limit += 10000;
                }
                for (int i = 0; m == 3 && i < 36; i++) {
                    if (board[i].getMode() == 0) {
                        board[i].startDelayedMove(200 + RandomSource.nextInt(600));
                    }
                }
            }
        } else {
            int row = cur / 6 + (ch == '8' ? 1 : 0) - (ch == '2' ? 1 : 0);
            int col = cur % 6 + (ch == '6' ? 1 : 0) - (ch == '4' ? 1 : 0);
            if (row >= 0 && row < 6 && col >= 0 && col < 6) {
                cur = row * 6 + col;
                cursor.updatePosition(false, centre(col), centre(row), true, false);
            }
        }
    }

    public static void paint(Graphics g) {
        int w = PainterFactory.getWidth();
        int h = PainterFactory.getHeight();
        int lh = font.getHeight();
        // The board is the largest square above two line heights kept for the score line.
        size = Math.min(w, h - 2 * lh) - 8;
        boardX = (w - size) / 2;
        boardY = (h - 2 * lh - size) / 2;
        g.setColor(0x102040);
        g.fillRect(0, 0, w, h);
        int x = getOffsetX();
        int y = getOffsetY();
        g.setColor(0x2a4a80);
        g.fillRect(x, y, size, size);
        g.setColor(0x6080b0);
        for (int i = 0; i <= 6; i++) {
            g.drawLine(x + size * i / 6, y, x + size * i / 6, y + size);
            g.drawLine(x, y + size * i / 6, x + size, y + size * i / 6);
        }
        // Clipped to the board, so new pieces appear at its top edge.
        g.setClip(x, y, size, size);
        for (int i = 0; i <= 36; i++) {
            (i < 36 ? board[i] : cursor).paint(g, 0, 0);
        }
        g.setClip(0, 0, w, h);
        int ty = h - lh - lh / 2;
        font.drawString(g, PainterFactory.format(PainterFactory.getText(300), new String[] {"" + score}), 4, ty, Graphics.TOP | Graphics.LEFT);
        font.drawString(g, PainterFactory.format(PainterFactory.getText(301), new String[] {"" + (limit - time + 999) / 1000}), w - 4, ty, Graphics.TOP | Graphics.RIGHT);
    }
}
