/*
 * Models one playing piece holding six cell values, each an index into colors. The roll methods
 * rotate four-cell cycles of the state and, unless forced, start a timed turn; a roll asked for
 * during a turn is queued and replayed by finishTurn. tick drives each frame: fades, the delayed
 * random move, the side-change delay and the turn timer, then moves posX and posY toward targetX
 * and targetY, rolling in the direction of travel, and at rest rolls until target's cells 0 and 5
 * are back. paint draws a selection outline, a shape for modes 2 to 4, or the cell pattern.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzlePiece {

    /**
     * Indexed by cell values. initialize fills cells with 0 to 5 when it scrambles the identity
     * order, and with 10, 7, 8 or 9 in modes 1 to 4.
     */
    public static int[] colors = {0xff0000, 0x00ff00, 0x3a5fcd, 0xba55d3, 0xffff00, 0x00ffff, 0xffffff, 0x000000, 0x808080, 0x8b5a2b, 0xd3d3d3};
    /**
     * Only entry 0 is read, as the dark ring color of the circular selection outline.
     */
    private static int[] shadowColors = {-5091762, -9658802, -11645262, -7057742, -5071282, -11627342, -11627342, -11627342, -11627342, -7644629, -7644629};
    /**
     * Six cell values. paintPattern draws cell 0 as the square face and cells 2 and 3 as its right
     * and bottom edges.
     */
    private int[] state;
    /**
     * Copy of state that startTurn takes before the roll permutes it. It is painted while a turn
     * runs and copied back when a reversed turn runs out.
     */
    private int[] savedState;
    /**
     * Modes 0 to 4 are set by initialize and mode 5 by select. paint, the fades and the is-methods
     * branch on it.
     */
    private int mode;
    /**
     * -1 means no selection. paint only outlines a piece that is in mode 5 and whose selection is
     * not -1.
     */
    private int selection = -1;
    /**
     * Either 0 or 1, set by setActiveSide. paint uses a 10-pixel pattern for 0 and a 16-pixel
     * pattern for 1.
     */
    private int side;
    private boolean delayActive;
    private int delayTimer;
    private int delayLimit;
    /**
     * When true, a running turn pauses while the side-change delay runs, and the delay keeps
     * counting during the turn.
     */
    private boolean keepDelay;
    private int idleTime;
    private boolean turning;
    /**
     * Elapsed turn time. It counts up to turnDuration, or down below zero when turnReverse is set.
     */
    private int turnTime;
    private int turnDuration;
    /**
     * Code of the roll now animating, or 0 when none is: 19 is up, 69 down, 44 right and 94 left.
     */
    private int pendingMove = 0;
    private boolean turnReverse;
    /**
     * Roll code to replay when the current turn ends, or 0 when nothing is queued.
     */
    private int queuedMove = 0;
    private boolean settled;
    /**
     * Snapshot of state taken by initialize or markTarget. isDisturbed compares against it, and
     * settling in tick steers back to its cells 0 and 5.
     */
    private int[] target;
    private boolean needsSettle;
    private boolean fading;
    private boolean fadeOut;
    private int fadeElapsed;
    private int fadeDuration;
    private boolean fadeIn;
    private int fadeInElapsed;
    private int fadeInDuration;
    private byte[] stateBytes;
    private boolean playSound;
    private int idleCounter;
    private int preDelay;
    private boolean delayedMove;
    private int delayedElapsed;
    private int delayedDuration;
    private int limitMin;
    private int limitMax;
    /**
     * Added to posX or posY per unit of delta, in 16.16 fixed point; initialize sets it to 32.
     */
    private int speed;
    /**
     * Current position in 16.16 fixed point. paint multiplies it by GameEngine.getScaleX and drops
     * the 16 fraction bits.
     */
    private int posX;
    private int posY;
    private int targetX;
    private int targetY;
    private boolean limited;
    private static boolean initialized;
    private int[] scratch;
    private int[] copyBuffer;
    private OffscreenBuffer buffer;
    /**
     * Forces the cached 10-pixel pattern in buffer to be repainted on the next paint.
     */
    private boolean redraw;

    /**
     * False in mode 1 and until settled is set. initialize clears settled for modes 1 to 4, and
     * markTarget sets it from its argument.
     */
    public final boolean isPlayable() {
        return settled && mode != 1;
    }

    public final void setNeedsSettle(boolean value) {
        needsSettle = value;
    }

    /**
     * Makes the current state the new target, so isDisturbed turns false. With clearQueue, the
     * running turn and any queued roll are dropped without restoring savedState, so state keeps
     * the permutation already applied.
     */
    public final void markTarget(boolean playable, boolean clearQueue) {
        settled = playable;
        for (int i = 0; i < 6; i++) {
            target[i] = state[i];
        }
        if (clearQueue) {
            turnTime = 0;
            turning = false;
            pendingMove = 0;
            queuedMove = 0;
        }
    }

    /**
     * True once any cell differs from target. In restricted play the roll methods then only allow
     * a roll that brings target[0] back into cell 0.
     */
    public final boolean isDisturbed() {
        for (int i = 0; i < 6; i++) {
            if (target[i] != state[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets up the cells from the first source that applies: a preset of length 6, a uniform value
     * for modes 1 to 4, random values for mode 0 with randomize, or else the identity order
     * scrambled by random rolls. savedState and target then match state, and timers, selection and
     * side are reset.
     */
    public final void initialize(int mode, boolean randomize, int distinctCount, boolean allowDuplicates, int[] preset) {
        // Cleared first, so the finishTurn below ends any turn without replaying a queued roll.
        // The scramble further down relies on turning being false, since a roll made during a turn
        // is only queued.
        queuedMove = 0;
        finishTurn();
        if (!initialized) {
            initialized = true;
        }
        if (scratch == null) {
            scratch = new int[16];
        }
        if (copyBuffer == null) {
            copyBuffer = new int[6];
        }
        redraw = true;
        if (state == null) {
            state = new int[6];
        }
        if (preset != null && state.length == preset.length) {
            for (int i = 0; i < preset.length; i++) {
                state[i] = preset[i];
            }
        } else if (mode == 1) {
            for (int i = 0; i < 6; i++) {
                state[i] = 10;
            }
        } else if (mode == 2) {
            for (int i = 0; i < 6; i++) {
                state[i] = 7;
            }
        } else if (mode == 3) {
            for (int i = 0; i < 6; i++) {
                state[i] = 8;
            }
        } else if (mode == 4) {
            for (int i = 0; i < 6; i++) {
                state[i] = 9;
            }
        } else if (mode == 0 && randomize) {
            // Values outside 0 to 6 are clamped. Example: distinctCount 3 with duplicates allowed
            // draws from RandomSource.nextInt(3).
            int limit = Math.max(0, Math.min(6, distinctCount));
            if (!allowDuplicates) {
                // Without duplicates, limit is always 6, which gives the re-roll loop below enough
                // choices for six distinct values.
                limit = Math.max(6, Math.min(6, limit));
            }
            for (int i = 0; i < 6; i++) {
                state[i] = RandomSource.nextInt(limit);
                if (!allowDuplicates) {
                    // Re-roll and restart the scan until the value is unique
                    for (int j = 0; j < i; j++) {
                        if (state[i] == state[j]) {
                            state[i] = RandomSource.nextInt(limit);
                            j = -1;
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < 6; i++) {
                state[i] = i;
            }
            // Scrambles the identity order in 3 plus nextInt(3) rounds. The loop bound, and each
            // inner loop's nextInt(4) bound, is drawn again on every loop test. Forced rolls
            // permute state directly and start no turn.
            for (int count = 0; count < 3 + RandomSource.nextInt(3); count++) {
                int move = RandomSource.nextInt(4);
                if (move == 0) {
                    for (int i = 0; i < RandomSource.nextInt(4); i++) {
                        rollUp(true);
                    }
                } else if (move == 1) {
                    for (int i = 0; i < RandomSource.nextInt(4); i++) {
                        rollDown(true);
                    }
                } else if (move == 2) {
                    for (int i = 0; i < RandomSource.nextInt(4); i++) {
                        rollLeft(true);
                    }
                } else if (move == 3) {
                    for (int i = 0; i < RandomSource.nextInt(4); i++) {
                        rollRight(true);
                    }
                }
            }
        }
        if (stateBytes == null) {
            stateBytes = new byte[12];
        }
        if (savedState == null) {
            savedState = new int[6];
        }
        if (target == null) {
            target = new int[6];
        }
        // Because the three arrays are equal, isDisturbed is false right after setup and a
        // reversed turn has nothing different to restore.
        for (int i = 0; i < 6; i++) {
            savedState[i] = state[i];
            target[i] = state[i];
        }
        // Modes 1 to 4 clear settled, which makes isPlayable false. Mode 0 and any other value
        // leave settled as it was.
        if (mode == 1) {
            settled = false;
        } else if (mode == 2) {
            settled = false;
        } else if (mode == 3) {
            settled = false;
        } else if (mode == 4) {
            settled = false;
        }
        this.mode = mode;
        side = 0;
        delayActive = false;
        // Settling starts out pending. Because target equals state, the first check in tick finds
        // cells 0 and 5 in place and clears it.
        needsSettle = true;
        fading = false;
        playSound = false;
        speed = 32;
        selection = -1;
    }

    /**
     * A non-negative index switches the piece to mode 5. A negative index is only stored, and the
     * mode stays as it was.
     */
    public final void select(int index) {
        selection = index;
        if (index >= 0) {
            mode = 5;
        }
    }

    /**
     * Draws the piece centered on the screen point derived from posX and posY. Example: posX
     * 131072 (2.0 in 16.16) with scale 20 and offset 0 gives x = originX + 40.
     */
    public final void paint(Graphics g, int originX, int originY) {
        int x = originX + (GameEngine.getOffsetX() + (posX * GameEngine.getScaleX()) / 65536);
        int y = originY + (GameEngine.getOffsetY() + (posY * GameEngine.getScaleY()) / 65536);
        // A selected piece draws only four nested outlines, 12 to 18 pixels wide, alternating
        // white with a dark color and starting 6 pixels up and left of the point. Selections 2 to
        // 4 use circles; all others use squares.
        if (mode == 5) {
            if (selection != -1) {
                x -= 6;
                y -= 6;
                if (selection == 2 || selection == 3 || selection == 4) {
                    g.setColor(shadowColors[0]);
                    g.drawArc(x, y, 12, 12, 0, 360);
                    g.setColor(0xffffff);
                    g.drawArc(x - 1, y - 1, 14, 14, 0, 360);
                    g.setColor(shadowColors[0]);
                    g.drawArc(x - 2, y - 2, 16, 16, 0, 360);
                    g.setColor(0xffffff);
                    g.drawArc(x - 3, y - 3, 18, 18, 0, 360);
                } else {
                    g.setColor(0);
                    g.drawRect(x, y, 12, 12);
                    g.setColor(0xffffff);
                    g.drawRect(x - 1, y - 1, 14, 14);
                    g.setColor(0);
                    g.drawRect(x - 2, y - 2, 16, 16);
                    g.setColor(0xffffff);
                    g.drawRect(x - 3, y - 3, 18, 18);
                }
            }
            return;
        }
        // Nothing is drawn during or after a fade-out; only the fade-in phase still shows the
        // piece.
        if (fading && !fadeIn) {
            return;
        }
        // Created lazily at 10 by 10 pixels, matching the 10-pixel pattern cached below.
        if (buffer == null) {
            buffer = new OffscreenBuffer(10, 10);
            redraw = true;
        }
        if (usesSprite()) {
            paintShape(g, x, y, 12, mode);
            return;
        }
        int cellSize = side == 0 ? 10 : 16;
        if (cellSize == 10) {
            // Modes 0 and 1 at size 10 reuse the cached image, which is repainted on a sky-blue
            // background only when redraw is set. drawBuffer with align 3 centers it on (x, y).
            // While a turn runs, the pre-roll savedState is what gets shown.
            boolean useBuffer = isBlank() || mode == 0;
            if (useBuffer) {
                if (redraw) {
                    buffer.graphics.setColor(0x62d0ff);
                    buffer.graphics.fillRect(0, 0, buffer.image.getWidth(), buffer.image.getHeight());
                    paintPattern(buffer.graphics, buffer.image.getWidth() / 2, buffer.image.getHeight() / 2, 10, turning ? savedState : state, 0);
                    redraw = false;
                }
                OffsetPainter painter = PainterFactory.getPainter();
                painter.graphics = g;
                painter.drawBuffer(buffer, x, y, 0, 3);
                return;
            }
        }
        // All other cases paint straight to g on every frame, at 16 pixels when side is 1.
        paintPattern(g, x, y, cellSize, turning ? savedState : state, 0);
    }

    /**
     * Rolls the cells one way; while a turn runs, the roll is only queued. Unforced in restricted
     * play, a disturbed piece may roll only if state[3], the cell moving into 0, equals target[0];
     * startTurn then saves the pre-roll state and starts the timer before the cells move. A forced
     * roll skips the checks and the timer and just permutes.
     */
    public final void rollUp(boolean force) {
        if (turning) {
            queueMove(19);
        } else {
            if (!force) {
                if (!GameEngine.isUnrestricted()) {
                    if (isDisturbed()) {
                        if (state[3] != target[0]) {
                            return;
                        }
                    }
                }
                startTurn(19);
            }
            // Cells move 3 to 0, 5 to 3, 1 to 5 and 0 to 1; cells 2 and 4 stay. rollDown is the
            // inverse.
            int temp = state[0];
            state[0] = state[3];
            state[3] = state[5];
            state[5] = state[1];
            state[1] = temp;
        }
    }

    /**
     * Same rules as rollUp, with code 69. The cell checked is the one this cycle moves into
     * cell 0.
     */
    public final void rollDown(boolean force) {
        if (turning) {
            queueMove(69);
        } else {
            if (!force) {
                if (!GameEngine.isUnrestricted()) {
                    if (isDisturbed()) {
                        if (state[1] != target[0]) {
                            return;
                        }
                    }
                }
                startTurn(69);
            }
            int temp = state[0];
            state[0] = state[1];
            state[1] = state[5];
            state[5] = state[3];
            state[3] = temp;
        }
    }

    /**
     * Same rules as rollUp, with code 44.
     */
    public final void rollRight(boolean force) {
        if (turning) {
            queueMove(44);
        } else {
            if (!force) {
                if (!GameEngine.isUnrestricted()) {
                    if (isDisturbed()) {
                        if (state[4] != target[0]) {
                            return;
                        }
                    }
                }
                startTurn(44);
            }
            // Cells move 4 to 0, 5 to 4, 2 to 5 and 0 to 2; cells 1 and 3 stay. rollLeft is the
            // inverse.
            int temp = state[0];
            state[0] = state[4];
            state[4] = state[5];
            state[5] = state[2];
            state[2] = temp;
        }
    }

    /**
     * Same rules as rollUp, with code 94.
     */
    public final void rollLeft(boolean force) {
        if (turning) {
            queueMove(94);
        } else {
            if (!force) {
                if (!GameEngine.isUnrestricted()) {
                    if (isDisturbed()) {
                        if (state[2] != target[0]) {
                            return;
                        }
                    }
                }
                startTurn(94);
            }
            int temp = state[0];
            state[0] = state[2];
            state[2] = state[5];
            state[5] = state[4];
            state[4] = temp;
        }
    }

    /**
     * Saves state before the roll permutes it and sets the duration: 200 for codes 15 to 18,
     * otherwise 125. Each of the four roll codes used in this class therefore gets 125.
     */
    private void startTurn(int move) {
        turning = true;
        turnReverse = false;
        for (int i = 0; i < 6; i++) {
            savedState[i] = state[i];
        }
        turnTime = 0;
        pendingMove = move;
        if (turning) {
            if (pendingMove == 17 || pendingMove == 15 || pendingMove == 18 || pendingMove == 16) {
                turnDuration = 200;
            } else {
                turnDuration = 125;
            }
        } else {
            turnDuration = 125;
        }
        pendingMove = move;
    }

    /**
     * Ends the turn and replays any queued roll unforced. Since turning is now false, that roll
     * goes through its checks and can start a fresh turn. queuedMove is cleared after the replay,
     * so the new turn begins with an empty queue.
     */
    public final void finishTurn() {
        turning = false;
        turnReverse = false;
        turnTime = 0;
        pendingMove = 0;
        if (queuedMove != 0) {
            int move = queuedMove;
            if (move == 69) {
                rollDown(false);
            }
            if (move == 19) {
                rollUp(false);
            }
            if (move == 94) {
                rollLeft(false);
            }
            if (move == 44) {
                rollRight(false);
            }
            queuedMove = 0;
        }
    }

    /**
     * The argument is ignored; any queued roll is simply dropped.
     */
    public final void clearQueuedMove(int move) {
        queuedMove = 0;
    }

    /**
     * Handles a roll requested mid-turn. Unrestricted play keeps only the latest request.
     * Repeating the roll that is animating cancels any reversal and any queue, so the turn
     * finishes. Otherwise the request is queued, and if the piece is disturbed the turn runs
     * backward: tick lowers turnTime, e.g. from 50 by a delta of 60 to -10, then restores
     * savedState before the queued roll replays.
     */
    private void queueMove(int move) {
        if (!turning) {
            return;
        }

        if (GameEngine.isUnrestricted()) {
            queuedMove = move;
            return;
        }

        if (move == pendingMove) {
            turnReverse = false;
            queuedMove = 0;
            return;
        }

        if (isDisturbed()) {
            turnReverse = true;
            queuedMove = move;
        } else {
            turnReverse = false;
            queuedMove = move;
        }
    }

    /**
     * Switching side starts a 320-unit delay unless immediate is set, and hold becomes keepDelay.
     * A call that keeps the same side changes nothing.
     */
    public final void setActiveSide(boolean active, boolean immediate, boolean hold) {
        int newSide = active ? 1 : 0;
        if (newSide != side) {
            keepDelay = hold;
            side = newSide;
            if (!immediate) {
                delayActive = true;
                delayTimer = 0;
                delayLimit = 320;
            }
        }
    }

    public final boolean isTurning() {
        return turning;
    }

    private boolean usesSprite() {
        return mode == 2 || mode == 4 || mode == 3;
    }

    public final boolean isBlank() {
        return mode == 1;
    }

    public final boolean isBomb() {
        return mode == 2;
    }

    public final boolean isShaker() {
        return mode == 3;
    }

    public final boolean isClock() {
        return mode == 4;
    }

    public final int getFirstCell() {
        return state[0];
    }

    public final int getCell(int x) {
        return state[x];
    }

    public final int getMode() {
        return mode;
    }

    public final void setPosX(int value) {
        posX = value;
    }

    public final int getPosX() {
        return posX;
    }

    public final void setPosY(int value) {
        posY = value;
    }

    public final int getPosY() {
        return posY;
    }

    public final int getTargetX() {
        return targetX;
    }

    public final int getTargetY() {
        return targetY;
    }

    /**
     * Converts thousandths into 16.16 fixed point and stores them as the target, the current
     * position or both. Example: 500 becomes (500 << 16) / 1000 = 32768, that is 0.5. When only
     * the targets are updated, tick then moves the piece there and rolls along the way.
     */
    public final void updatePosition(boolean immediate, int x, int y, boolean updateTargets, boolean updateCurrent) {
        // Thousandths to 16.16 fixed point
        int scaledX = (x << 16) / 1000;
        int scaledY = (y << 16) / 1000;
        if (updateTargets) {
            targetY = scaledY;
            targetX = scaledX;
        }
        if (updateCurrent) {
            posY = scaledY;
            posX = scaledX;
        }
    }

    public final void setLimits(boolean enabled, int min, int max) {
        limited = enabled;
        limitMin = min;
        limitMax = max;
    }

    public final boolean isLimited() {
        return limited;
    }

    public final boolean isSelected() {
        return mode == 5;
    }

    /**
     * Advances all timers by delta. While fading, nothing else runs. A finished fade-out leaves
     * fading set with both phases off, which isFadeFinished reports.
     */
    public final void tick(int delta, boolean animateMovement, boolean immediate) {
        if (fading) {
            if (fadeIn) {
                fadeInElapsed += delta;
                // A finished fade-in leads straight into the fade-out.
                if (fadeInElapsed >= fadeInDuration) {
                    fadeIn = false;
                    startFadeOut();
                }
            } else if (fadeOut) {
                fadeElapsed += delta;
                if (fadeElapsed >= fadeDuration) {
                    fadeOut = false;
                }
            }
            return;
        }
        if (isCountingDown()) {
            if (isCountingDown()) {
                preDelay += delta;
            } else {
                idleCounter += delta;
            }
        }
        // When the delayed move is due, markTarget snapshots the state and drops the turn, so the
        // random roll that follows passes the disturbance check and starts a turn.
        if (delayedMove) {
            delayedElapsed += delta;
            if (delayedElapsed >= delayedDuration) {
                markTarget(true, true);
                int move = RandomSource.nextInt(4);
                if (move == 0) {
                    rollUp(false);
                } else if (move == 1) {
                    rollDown(false);
                } else if (move == 2) {
                    rollLeft(false);
                } else if (move == 3) {
                    rollRight(false);
                }
                delayedMove = false;
            }
        }
        if (turning && delayActive && !isMoving() && !usesSprite()) {
            idleTime = 0;
        } else {
            idleTime += delta;
        }
        // The delay runs only while no turn runs, unless keepDelay is set. When it ends, the
        // cached pattern is repainted.
        if (delayActive && (!turning || keepDelay)) {
            delayTimer += delta;
            if (delayTimer >= delayLimit) {
                delayActive = false;
                delayTimer = 0;
                redraw = true;
            }
        }
        // A turn advances except while an active delay with keepDelay holds it.
        if (turning && (!delayActive || !keepDelay)) {
            if (turnReverse) {
                turnTime -= delta;
                if (turnTime < 0) {
                    for (int i = 0; i < 6; i++) {
                        state[i] = savedState[i];
                    }
                    finishTurn();
                    redraw = true;
                }
            } else {
                turnTime += delta;
                if (turnTime >= turnDuration) {
                    finishTurn();
                    redraw = true;
                }
            }
        }
        // Each axis moves by speed * delta, clamped at the target; e.g. speed 32 and delta 100
        // move 3200, about 0.05 units. While the piece is still short of the target and no turn
        // runs, a roll in the direction of travel starts. The x roll needs the x gap to be at
        // least the y gap, and once it starts a turn the y roll below is skipped for that tick.
        if (posX < targetX) {
            posX = Math.min(targetX, posX + speed * delta);
            if (posX < targetX) {
                if (!turning && Math.abs(posX - targetX) >= Math.abs(posY - targetY)) {
                    rollRight(false);
                }
            }
        } else if (posX > targetX) {
            posX = Math.max(targetX, posX - speed * delta);
            if (posX > targetX) {
                if (!turning && Math.abs(posX - targetX) >= Math.abs(posY - targetY)) {
                    rollLeft(false);
                }
            }
        }
        // Increasing y rolls with rollDown, decreasing y with rollUp.
        if (posY < targetY) {
            posY = Math.min(targetY, posY + speed * delta);
            if (posY < targetY) {
                if (!turning) {
                    rollDown(false);
                }
            }
        } else if (posY > targetY) {
            posY = Math.max(targetY, posY - speed * delta);
            if (posY > targetY) {
                if (!turning) {
                    rollUp(false);
                }
            }
        }
        // Once at rest, turns continue until target[0] and target[5] are back in cells 0 and 5. A
        // match in cell 5 takes rollDown twice: 5 goes to 1, then 1 goes to 0.
        if (!turning && !isMoving() && needsSettle) {
            if (state[0] == target[0] && state[5] == target[5]) {
                needsSettle = false;
            } else if (state[1] == target[0] || state[5] == target[0]) {
                rollDown(false);
            } else if (state[3] == target[0]) {
                rollUp(false);
            } else if (state[4] == target[0]) {
                rollRight(false);
            } else if (state[2] == target[0]) {
                rollLeft(false);
            }
        }
    }

    /**
     * Mode 5 never counts as moving, so the settling step in tick can run whatever the position.
     */
    public final boolean isMoving() {
        if (mode == 5) {
            return false;
        }
        return posX != targetX || posY != targetY;
    }

    private boolean isCountingDown() {
        return preDelay < 0;
    }

    public final boolean hasDelayedMove() {
        return delayedMove;
    }

    public final void startDelayedMove(int duration) {
        delayedMove = true;
        delayedElapsed = 0;
        delayedDuration = duration;
    }

    /**
     * Becomes zero or negative once the delay has run out.
     */
    public final int getDelayRemaining() {
        return delayedDuration - delayedElapsed;
    }

    /**
     * Mode 0 fades in for 300 + fadeTime and then fades out; other modes fade out at once. With
     * skipFade only fadeOut is cleared, so no phase runs unless a fade-in flag is still set.
     */
    public final void startFade(boolean skipFade, int fadeTime) {
        fading = true;
        if (skipFade) {
            fadeOut = false;
        } else if (mode == 0) {
            fadeIn = true;
            fadeInElapsed = 0;
            fadeInDuration = 300 + fadeTime;
        } else {
            startFadeOut();
        }
    }

    public final boolean isFading() {
        return fading;
    }

    /**
     * True once both phases are over while fading stays set. fading is only cleared again by
     * initialize.
     */
    public final boolean isFadeFinished() {
        return fading && !fadeOut && !fadeIn;
    }

    public final int getFadeProgress() {
        return fadeIn ? fadeInElapsed : 0;
    }

    /**
     * Picks the fade-out length by mode: 150 + nextInt(150) in mode 0; 1300 in mode 2, which also
     * passes limitMin and limitMax to GameEngine.applyLimits; 440 in modes 3 and 4. Any other mode
     * keeps the previous duration and sound flag.
     */
    private void startFadeOut() {
        fadeOut = true;
        fadeElapsed = 0;
        if (mode == 0) {
            playSound = true;
            fadeDuration = 150 + RandomSource.nextInt(150);
        } else if (mode == 2) {
            playSound = true;
            fadeDuration = 1300;
            GameEngine.applyLimits(limitMin, limitMax);
        } else if (mode == 3) {
            playSound = false;
            fadeDuration = 440;
        } else if (mode == 4) {
            playSound = false;
            fadeDuration = 440;
        }
        GameEngine.startEffect(200, true);
    }

    public final boolean isFadingIn() {
        return fadeIn;
    }

    public final boolean isPlaySound() {
        return playSound;
    }

    public final void clearPlaySound() {
        playSound = false;
    }

    public final int[] getState() {
        return state;
    }

    /**
     * Draws a square face in cell 0's color that covers three quarters of size. It then draws
     * borderSize lines per edge, each shifted one pixel down and right, so cell 2 forms a slanted
     * right edge and cell 3 a bottom edge. Example: size 10 gives innerSize 7 and borderSize 3. An
     * edge color of 0xd3d3d3 is drawn as 0x808080.
     */
    private static void paintPattern(Graphics g, int centerX, int centerY, int size, int[] cells, int shadow) {
        OffsetPainter painter = PainterFactory.getPainter();
        painter.graphics = g;
        int left = centerX - size / 2;
        int top = centerY - size / 2;
        int innerSize = size * 3 / 4;
        int borderSize = size - innerSize;
        painter.setColor(colors[cells[0]]);
        painter.fillRect(left, top, innerSize, innerSize);
        for (int i = 0; i < borderSize; i++) {
            painter.setColor(colors[cells[2]] != 0xd3d3d3 ? colors[cells[2]] : 0x808080);
            painter.drawLine(left + innerSize + i, top + i, left + innerSize + i, top + innerSize + i);
            painter.setColor(colors[cells[3]] != 0xd3d3d3 ? colors[cells[3]] : 0x808080);
            painter.drawLine(left + i, top + innerSize + i, left + innerSize + i, top + innerSize + i);
        }
    }

    /**
     * Draws the shapes for modes 2 to 4 in pulsing colors from shade. Modes 2 and 4 stack a
     * size-wide outer circle, a grey circle and an outer-color ring; mode 2 adds a grey dot and
     * mode 4 a red cross. At size 12 the circles are 12, 10 and 9 wide, both offsets are 0, and
     * the cross arms are 7 by 2. Mode 3 draws a grey circle, white cross and diamond lines, and a
     * dark center dot.
     */
    public static final void paintShape(Graphics g, int cx, int cy, int size, int mode) {
        OffsetPainter painter = PainterFactory.getPainter();
        painter.graphics = g;
        int left;
        int top;
        if (mode == 2 || mode == 4) {
            left = cx - size / 2;
            top = cy - size / 2;
            int innerColor = shade(0x808080);
            int outerColor = mode == 2 ? shade(0) : shade(0xffffff);
            int innerSize = 9 * size / 10;
            int ringSize = 8 * size / 10;
            int dotSize = 3 * size / 10;
            int innerOffset = size / 20;
            int ringOffset = size / 17;
            int dotOffset = size / 4;
            painter.setColor(outerColor);
            painter.fillCircle(left, top, size, size);
            painter.setColor(innerColor);
            painter.fillCircle(left + innerOffset, top + innerOffset, innerSize, innerSize);
            painter.setColor(outerColor);
            painter.fillCircle(left + ringOffset, top + ringOffset, ringSize, ringSize);
            if (mode == 2) {
                painter.setColor(innerColor);
                painter.fillCircle(left + dotOffset, top + dotOffset, dotSize, dotSize);
            } else {
                int blockColor = shade(0xff0000);
                int blockX = left + size / 2;
                int blockY = top + size / 2;
                int blockLength = 6 * size / 10;
                int blockThickness = 2 * size / 10;
                painter.setColor(blockColor);
                painter.fillRect(blockX - blockLength / 2 - ringOffset, blockY - blockThickness / 2 - ringOffset, blockLength, blockThickness);
                painter.fillRect(blockX - blockThickness / 2 - ringOffset, blockY - blockLength / 2 - ringOffset, blockThickness, blockLength);
            }
        } else if (mode == 3) {
            int outerHalf = size / 2;
            int innerHalf = size / 4;
            painter.setColor(shade(0x808080));
            left = cx - outerHalf;
            top = cy - outerHalf;
            painter.fillCircle(left, top, size, size);
            painter.setColor(0xffffff);
            painter.drawLine(cx, cy - outerHalf, cx, cy + outerHalf);
            painter.drawLine(cx - outerHalf, cy, cx + outerHalf, cy);
            painter.drawLine(cx, cy - outerHalf, cx + outerHalf, cy);
            painter.drawLine(cx + outerHalf, cy, cx, cy + outerHalf);
            painter.drawLine(cx, cy + outerHalf, cx - outerHalf, cy);
            painter.drawLine(cx - outerHalf, cy, cx, cy - outerHalf);
            painter.setColor(shade(0));
            painter.fillCircle(cx - innerHalf / 2, cy - innerHalf / 2, innerHalf, innerHalf);
        }
    }

    // Adds a brightness that pulses up and down over a cycle of 1100 time units
    private static final int shade(int color) {
        int time = GameEngine.getTime() % 1100;
        if (time >= 550) {
            time = 1100 - time;
        }
        // Example: time 275 gives 64 - 32 = 32, so 0x202020 is ORed in; time 0 adds 0x404040 and
        // time 550 adds nothing. ORing leaves bits already set in color unchanged, so white never
        // changes.
        int intensity = 64 - time * 64 / 550;
        return intensity << 16 | (intensity << 8 | intensity) | color;
    }
}
