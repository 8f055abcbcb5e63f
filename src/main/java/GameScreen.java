/*
 * Ticks, paints and routes keys for a numeric screen state that is driven from outside, handing
 * each state to Scene, Carousel (static fields), Panel, GameEngine or Stats. It also builds menus
 * item by item through the add and apply helpers, and it picks the music track whenever the state
 * changes. The constructor reads the saved "gamedata" and "settings" records. initScreen and
 * releaseScreen set up and tear down resource groups in numbered steps. State shared between calls
 * includes flags that handleKey consumes (skipNext, skipScene, startupPending), musicId, the help
 * overlay and its timer, and the static savedSelection, which carries a menu selection from one
 * screen to the next.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Scene ticked in states 14, 31 and 32 and painted in state 14. initScreen(4, 0) creates it
     * and releaseScreen(4) disposes it, so it must be built before those states run.
     */
    private Scene scene;
    /**
     * Text 53 wrapped to the screen width, painted in state 15. It is built by initScreen(4, 1)
     * and cleared by releaseScreen(4).
     */
    private String[] introLines;
    /**
     * Milliseconds left on the state 15 text before handleKey returns -2.
     */
    private int introTime = 5000;
    /**
     * Set by a fire press in states 14 and 15. handleKey clears it when it consumes it in states
     * 14, 31 and 32, while state 15 returns -2 and leaves it set.
     */
    private boolean skipScene;
    /**
     * Menu passed to the latest onStateChange. onCommand reads option values and the selected item
     * from it.
     */
    private Menu activeMenu;
    /**
     * Set by resetInput so that only the next handleKey checks for state 22.
     */
    private boolean startupPending;
    /**
     * Track id chosen the last time onStateChange ran its music handling, or -1 for none.
     */
    private int musicId = -1;
    /**
     * Records whether the carousel case of handleKey ended with result 1. While it is set,
     * onStateChange leaves the music alone on changes into or out of state 18.
     */
    private boolean pendingTransition;
    /**
     * Loaded from byte 3 of the settings record, set by action 2 and written back by saveSettings.
     * It decides which of items 1 and 11 menu 0 shows.
     */
    private boolean helpSeen;
    private int previousState;

    // Key characters that, typed in this order on the main screen, trigger the hidden help command.
    private static final int[] cheatSequence = {55, 54, 50, 55, 52, 50, 52, 51, 50, 56};
    /**
     * Ring buffer of the last ten key characters typed in state 0, allocated on first use.
     * sequenceIndex counts the keys and picks the slot to write.
     */
    private int[] sequenceBuffer;
    private int sequenceIndex;

    /**
     * Dialog built by buildHelp. paintWith draws it over state 0, and handleKey disposes it once
     * helpTimeout runs out.
     */
    private Menu helpOverlay;
    private int helpTimeout;
    /**
     * True when property 23 exists. It shows item 9 of menu 0 and turns on formatting of text 50
     * in getLabel.
     */
    private boolean extraFeatureEnabled;
    /**
     * True when property 5 exists. Without it, isItemVisible hides both item 1 and item 11 of menu
     * 0.
     */
    private boolean helpEnabled;

    /**
     * Starts true when the panel reports state 4, and is reset each time a panel state ends with a
     * nonzero result, to true only for result 4. It swaps the label of menu 1 item 0 and moves the
     * highlight in menu 0.
     */
    private boolean isSpecialLevel = false;
    private Panel currentPanel;
    /**
     * Set on entering state 22 and cleared on entering 0, 2, 7 or 32. handleKey reads it to decide
     * whether a call counts as key activity.
     */
    private boolean inGame;
    /**
     * Panel option 2. It gates currentPanel.start in initScreen(3, 0) and answers feature 39.
     */
    private boolean hintEnabled;
    /**
     * Set by requestSkip. The next handleKey clears it and returns 0.
     */
    private boolean skipNext;
    private TextStyle menuFont;
    /**
     * Bold small monospace style used for highlighted menu 0 entries. It is null until
     * initScreen(0, 0) runs and again after releaseScreen(0).
     */
    private TextStyle highlightFont;
    private TextStyle defaultFont;
    /**
     * Set by the last step of group 0 in initScreen. mapAction and later initScreen(0, …) calls
     * read it.
     */
    private boolean resourcesLoaded;
    /**
     * Menu selection saved by actions 4, 5 and 8 and restored on entering state 12. -1 means
     * nothing is saved. Being static, it outlives any one GameScreen.
     */
    private static int savedSelection = -1;

    // The state of the last handleKey call
    public static int lastState;

    /**
     * Initialises the engine with the four styles, reads the property and panel flags, and then
     * loads saved data. If reading the gamedata record throws, clearSaves wipes the stats and
     * empties that record. The settings record must hold at least four bytes, because byte 3 is
     * indexed directly; saveSettings always writes four. Stats are reset and saved when not yet
     * loaded, and RandomSource.init runs last.
     */
    public GameScreen(DCDice midlet, TextStyle f1,
            TextStyle f2, TextStyle f3, TextStyle f4) {
        GameEngine.init(f1, f2, f3, f4);
        defaultFont = f4;
        menuFont = f1;
        helpEnabled = PainterFactory.getProperty(5) != null;
        extraFeatureEnabled = PainterFactory.getProperty(23) != null;
        currentPanel = PainterFactory.getPanel();
        isSpecialLevel = currentPanel.getState() == 4;
        hintEnabled = currentPanel.isEnabled(2);
        try {
            Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            new TextStyle(font, 0, -1);
        } catch (IOException ex) {
        }
        Session.dirty = true;
        byte[] data = PainterFactory.loadRecord("gamedata");
        if (data != null) {
            try {
                ByteArrayInputStream bin = new ByteArrayInputStream(data);
                DataInputStream din = new DataInputStream(bin);
                // Reading the first byte is the only access to gamedata here. Any exception on it
                // leads to clearSaves.
                din.read();
            } catch (Exception ex1) {
                clearSaves();
            }
        }
        musicId = -1;
        Session.dirty = true;
        data = PainterFactory.loadRecord("settings");
        if (data != null) {
            // The help-seen flag lives at index 3 of the 4-byte record written by saveSettings. The
            // two must agree on this layout.
            helpSeen = data[3] == 1;
        }
        if (!Stats.isLoaded()) {
            Stats.reset();
            Stats.save();
        }
        RandomSource.init();
    }

    /**
     * Builds a one-item dialog showing text -2 and arms a 3000 ms timeout for it. The size is the
     * screen less one sixteenth on each axis, with the bar height also taken off the height, and
     * the dialog is centred on the full screen. For 240 by 320 with a 20-pixel bar: w = 240 − 15 =
     * 225, h = 320 − 20 − 20 = 280, x = 15 >> 1 = 7, y = 40 >> 1 = 20.
     */
    private void buildHelp() {
        int w = PainterFactory.getWidth() - (PainterFactory.getWidth() >> 4);
        int h = PainterFactory.getHeight() - (PainterFactory.getHeight() >> 4) - PainterFactory.getBarHeight();
        int x = (PainterFactory.getWidth() - w) >> 1;
        int y = (PainterFactory.getHeight() - h) >> 1;
        helpTimeout = 3000;
        helpOverlay = new Menu();
        helpOverlay.setup(1, 1, 3);
        helpOverlay.addItem(0, 1, PainterFactory.getText(-2), null, -1);
        helpOverlay.setCommands(1, 0);
        helpOverlay.setType(4);
        helpOverlay.setBounds(x, y, w, h);
    }

    // === Lifecycle ===
    public final void resetInput() {
        // Clearing musicId makes the next onStateChange call playMusic even when the chosen track
        // is unchanged.
        startupPending = true;
        musicId = -1;
    }

    // === Keys ===
    public final int handleKey(int state, int dt) {
        // Advances the given state by dt milliseconds and returns a code to the caller. -1 means
        // nothing finished. Other values are results chosen per state: -2 or -3 when a scene,
        // text, carousel or panel ends, or a value passed up from GameEngine or Stats.
        lastState = state;
        // While inGame is set, which happens when state 22 is entered, state 22 does not count
        // as activity. Every other state does.
        if (inGame && state == 22) {
            // ignore
        } else {
            Session.keyActivity = true;
        }
        // skipNext swallows exactly one call. The check runs before startupPending, so a skipped
        // call leaves the startup check armed for the following call.
        if (skipNext) {
            skipNext = false;
            return 0;
        }

        // Only the first call after resetInput is checked. If its state is 22, it returns 10 at
        // once without running the engine.
        if (startupPending) {
            startupPending = false;
            if (state == 22) {
                return 10;
            }
        }

        int res = -1;
        switch (state) {
            case 14:
            case 31:
            case 32:
                // scene must exist here, so initScreen(4, 0) has to run before these states are
                // ticked.
                if (skipScene
                        || scene.isFinished()) {
                    skipScene = false;
                    return -2;
                }
                scene.update(dt);
                break;

            case 15:
                if (skipScene) {
                    return -2;
                } else {
                    // introTime starts at 5000 and drops by dt each call. With dt 50 it reaches 0
                    // after 100 calls, and the 101st call returns -2 because the test is strictly
                    // below 0.
                    introTime -= dt;
                    if (introTime < 0) {
                        return -2;
                    }
                }
                break;

            case 16:
            case 17:
            case 18:
            case 23:
            case 26: {
                Session.keyActivity = true;
                int closeResult = 0;
                // The total elapsed time drives the arrow bounce in paintState.
                Carousel.time += dt;
                // With no pages the case ends at once with result 2. That returns -3 without
                // running the cleanup below.
                if (Carousel.pages.length == 0) {
                    res = 2;
                } else {
                    // pick the menu for the current index and advance it
                    Menu target = null;
                    // selected picks the menu to show: 0 or more is a page menu, -1 is the intro
                    // menu and -2 is the detail menu.
                    if (Carousel.selected >= 0) {
                        target = Carousel.menus[Carousel.selected];
                    } else if (Carousel.selected == -1) {
                        target = Carousel.introMenu;
                    } else if (Carousel.selected == -2) {
                        target = Carousel.detailMenu;
                    }
                    // A menu is updated only once it is already active. When selected changes, the
                    // first call swaps in the new target and resets it, and updates resume on the
                    // following call.
                    if (Carousel.activeMenu != null && Carousel.activeMenu == target) {
                        int[] command = Carousel.activeMenu.update(dt);
                        if (command != null) {
                            // shownIndex is the slot the active menu came from. Any command from
                            // the detail menu (-2) goes back to the last page, and any command
                            // from the intro menu (-1) closes the carousel.
                            if (Carousel.shownIndex < 0) {
                                if (Carousel.shownIndex == -2) {
                                    Carousel.selected = Carousel.lastIndex;
                                } else {
                                    closeResult = 2;
                                }
                            } else if (command[1] == Carousel.selectCommand) {
                                Carousel.currentPage = Carousel.pages[Carousel.shownIndex];
                                Carousel.lastIndex = Carousel.shownIndex;
                                Carousel.selected = -2;
                            } else {
                                closeResult = 2;
                            }
                        }
                    } else {
                        Carousel.shownIndex = Carousel.selected;
                        Carousel.activeMenu = target;
                        target.reset();
                    }
                    // Closing resets both indices to 0, releases resources and drops every menu
                    // and arrow, so the next open has to rebuild them.
                    if (closeResult != 0) {
                        Carousel.shownIndex = 0;
                        Carousel.selected = 0;
                        PainterFactory.releaseResources();
                        Carousel.activeMenu = null;
                        Carousel.menus = null;
                        Carousel.introMenu = null;
                        Carousel.detailMenu = null;
                        Carousel.leftArrow = null;
                        Carousel.rightArrow = null;
                    }
                    res = closeResult;
                }
                // Any nonzero result leaves through -3 and stores whether it was 1. onStateChange
                // reads that flag on changes involving state 18.
                if (res != 0) {
                    pendingTransition = res == 1;
                    return -3;
                }
                break;
            }

            case 19:
            case 20:
            case 21:
            case 24:
            case 25:
                // A nonzero panel result ends the state: state 21 returns -3 and the others return
                // -2. Result 4 also marks the level as special.
                res = currentPanel.update(dt);
                if (res != 0) {
                    isSpecialLevel = res == 4;
                    if (state == 21) {
                        return -3;
                    } else {
                        return -2;
                    }
                }
                break;

            case 22:
                // Engine results 10, 12, 13, 14 and 15 are passed straight up, and 13 opens Stats
                // first. Any other value falls through to the help timer and ends in -1.
                res = GameEngine.update(dt);
                if (res == 10) {
                    return 10;
                } else if (res == 12) {
                    return 12;
                } else if (res == 14) {
                    return res;
                } else if (res == 15) {
                    return res;
                } else if (res == 13) {
                    Stats.open();
                    return 13;
                }
                break;
            case 33:
                if (!GameEngine.isRunning()) {
                    return 9;
                }
                break;
            case 34:
            case 35:
                // Stats states return Stats' own result, so they skip the help timer below.
                return Stats.update(dt);
            case 37:
                return Stats.updateDetails(dt);
        }
        // The help timer runs only on calls that reach this point. Early returns leave it
        // unchanged. For example, with dt 50 the 3000 ms overlay is disposed after 60 such calls.
        if (helpTimeout > 0) {
            helpTimeout -= dt;
            if (helpTimeout <= 0 && helpOverlay != null) {
                helpOverlay.dispose();
                helpOverlay = null;
            }
        }
        return -1;
    }

    // === Rendering ===
    public final void paintState(int state, Graphics g) {
        // Paints one frame for the given state. States with no case draw nothing.
        switch (state) {
            case 14:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, PainterFactory.getWidth(), PainterFactory.getHeight());
                // The scene is drawn centred on the screen over a white fill.
                scene.paint(g, PainterFactory.getWidth() >> 1, PainterFactory.getHeight() >> 1);
                break;

            case 15:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, PainterFactory.getWidth(), PainterFactory.getHeight());
                int itemHeight = menuFont.getHeight();
                for (int i = 0; i < introLines.length; i++) {
                    // Lines start so the block is centred vertically, then step by itemHeight + 1.
                    // With height 320, four lines and itemHeight 20, the first line is at (320 −
                    // 80) >> 1 = 120 and the rest at 141, 162 and 183.
                    menuFont.drawString(g, introLines[i], PainterFactory.getWidth() >> 1, (PainterFactory.getHeight() - (introLines.length * itemHeight) >> 1) + (i * (itemHeight + 1)), Graphics.HCENTER | Graphics.TOP);
                }
                break;

            case 16:
            case 17:
            case 18:
            case 23:
            case 26:
                paintBackground(g);
                // A negative shownIndex draws the intro (-1) or detail (-2) menu at the origin
                // with no arrows. Any other negative value leaves only the background.
                if (Carousel.shownIndex < 0) {
                    if (Carousel.shownIndex == -1) {
                        Carousel.introMenu.paintAt(g, 0, 0);
                    }
                    if (Carousel.shownIndex == -2) {
                        Carousel.detailMenu.paintAt(g, 0, 0);
                    }
                    break;
                }
                if (Carousel.activeMenu != null) {
                    int menuX = 0;
                    // With more than one page, the menu shifts right by the arrow width plus 5
                    // pixels to leave room for the left arrow. rightArrow's width is used for
                    // this.
                    if (Carousel.pageCount > 1) {
                        menuX = Carousel.rightArrow.getWidth() + 5;
                    }
                    Carousel.activeMenu.paintAt(g, menuX, 0);
                    if (Carousel.shownIndex > -1 && Carousel.pageCount > 1) {
                        // arrows bounce with the elapsed time
                        int offset = Carousel.time / 120 % 5;
                        // The arrows hang off opposite screen edges.
                        g.drawImage(Carousel.leftArrow, 5 - offset, PainterFactory.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                        g.drawImage(Carousel.rightArrow, PainterFactory.getWidth() - 5 + offset, PainterFactory.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
                    }
                }
                break;

            case 19:
            case 20:
            case 21:
            case 24:
            case 25:
            case 31:
            case 32:
                paintBackground(g);
                // Panel states draw the panel's menu only while the panel is visible and has a
                // menu.
                if (currentPanel.visible && currentPanel.menu != null) {
                    currentPanel.menu.paintAt(g, 0, 0);
                }
                break;
            case 22:
                GameEngine.paint(g);
                break;
            case 34:
                break;
            case 35:
                Stats.paint(g);
                break;
            case 36:
                break;
            case 37:
                Stats.paintDetails(g);
                break;
            case 27:
            case 28:
            case 29:
            case 30:
                // States 27 to 30 paint a plain black screen.
                g.setColor(0x000000);
                g.fillRect(0, 0, PainterFactory.getWidth(), PainterFactory.getHeight());
                break;
        }
    }

    /**
     * Reacts to a change from prev to state, where m is the menu for the new state. It updates
     * inGame, restores or drops savedSelection, sizes some menus to the full screen and saves
     * settings when leaving state 2. It then chooses the music, and it keeps m as activeMenu for
     * onCommand.
     */
    public final void onStateChange(int prev, int state, Menu m) {
        switch (state) {
            case 0:
            case 32:
                inGame = false;
                // Returning from state 18 selects item 11. Otherwise any pending saved selection
                // is discarded.
                if (prev == 18) {
                    m.setSelected(11);
                } else if (savedSelection != -1) {
                    savedSelection = -1;
                }
                break;
            case 1:
            case 3:
            case 8:
            case 9:
            case 65536:
            case 65538:
            case 65539:
            case 65540:
                // Menus already placed at non-negative x and y keep their bounds. Only a menu with
                // a negative x or y gets the full screen.
                if (m.getX() >= 0 && m.getY() >= 0) {
                    break;
                }
                m.setBounds(0, 0, PainterFactory.getWidth(), PainterFactory.getHeight());
                break;
            case 2:
            case 7:
                inGame = false;
                break;
            case 12:
                // The selection saved by actions 4, 5 or 8 is applied once and then cleared.
                if (savedSelection != -1) {
                    m.setSelected(savedSelection);
                    savedSelection = -1;
                }
                break;
            case 22:
                inGame = true;
                break;
            case 30:
                Session.app.pending = true;
                break;
        }
        if (prev == 2) {
            saveSettings();
        }
        previousState = prev;
        // Music handling is skipped while pendingTransition is set and either the previous or the
        // new state is 18. previousState already equals prev here, so both tests check the same
        // value.
        if (!pendingTransition || prev != 18) {
            if (!pendingTransition || state != 18 && previousState != 18) {
                if (PainterFactory.isMusicPlaying()) {
                    // musicId holds the id of the track last requested. -1 means none, so music
                    // still running from elsewhere is stopped.
                    if (musicId == -1) {
                        PainterFactory.stopMusic();
                    }
                }
                // Menu-like states use track 65537, states 22 and 34 pick a track from Touch.mode,
                // and state 15 uses 65537. Any other state stops the music. Moving between two
                // states that map to the same track, such as 0 to 1, does not restart it, because
                // playMusic runs only when the id differs from musicId.
                int newMusicId = -1;
                switch (state) {
                    case 0:
                    case 1:
                    case 12:
                    case 13:
                    case 35:
                    case 36:
                    case 37:
                    case 65536:
                    case 65537:
                    case 65538:
                    case 65539:
                    case 65540:
                    case 65541:
                        newMusicId = 65537;
                        break;
                    case 34:
                    case 22:
                        // Touch.mode 0 chooses one game track, and modes 1 and 2 share the other.
                        newMusicId = Touch.mode == 0 ? 131072 : 196608;
                        break;
                    case 15:
                        newMusicId = 65537;
                        break;
                }
                if (newMusicId == -1) {
                    PainterFactory.stopMusic();
                } else if (newMusicId != musicId) {
                    PainterFactory.playMusic(newMusicId, 255);
                }
                // musicId becomes -1 when the music was stopped, so the next state with a track
                // always starts it.
                musicId = newMusicId;
            }
        }
        activeMenu = m;
    }

    // === Input ===
    public final void onKeyEvent(int state, int code, int modeType) {
        // Passes a key to whatever owns input in the given state. firePressed is true for key
        // character 53 in mode 0 or for game action 0 in mode 3. States with no case ignore the
        // key.
        int keyChar = PainterFactory.getKeyChar(code);
        boolean firePressed = (modeType == 0 && keyChar == 53)
                || (modeType == 3 && PainterFactory.getGameAction(code) == 0);
        switch (state) {
            case 0:
                // The hidden sequence is only watched for in mode 0 and when property 16 exists.
                if (modeType == 0 && PainterFactory.getProperty(16) != null) {
                    if (sequenceBuffer == null) {
                        sequenceBuffer = new int[cheatSequence.length];
                    }
                    // Each key goes into slot sequenceIndex mod 10, and the comparison reads from
                    // the next slot round, oldest first. After the 12th key (index 11) the write
                    // lands in slot 1, and the read runs from slot 2 round to slot 1, so exactly
                    // the last ten keys are compared. Slots not yet written hold 0, which matches
                    // no entry of cheatSequence.
                    sequenceBuffer[sequenceIndex % cheatSequence.length] = keyChar;
                    boolean match = true;
                    for (int i = 0; i < cheatSequence.length && match; ++i) {
                        if (sequenceBuffer[(sequenceIndex + i + 1) % cheatSequence.length] != cheatSequence[i]) {
                            match = false;
                        }
                    }
                    // A match unlocks everything in the engine and opens the help overlay. The
                    // buffer is left as it is.
                    if (match) {
                        GameEngine.unlockAll();
                        buildHelp();
                    }
                    ++sequenceIndex;
                }
                break;

            case 5:
            case 19:
            case 20:
            case 21:
            case 24:
            case 25:
                // The panel menu gets keys only while the panel is visible and not busy. Otherwise
                // the key is dropped.
                if (currentPanel.visible && !currentPanel.busy) {
                    if (currentPanel.menu != null) {
                        currentPanel.menu.onKey(code, modeType);
                    }
                    return;
                }
                return;

            case 14:
            case 15:
                // Setting skipScene here is consumed by the next handleKey for state 14, 15, 31 or
                // 32, which then returns -2.
                if (firePressed) {
                    skipScene = true;
                    return;
                }
                break;

            case 16:
            case 17:
            case 18:
            case 23:
            case 26:
                // In mode 0, while a page menu shows, key character 52 steps selected back and 54
                // steps it forward, wrapping at both ends. With three menus and selected 0,
                // pressing 52 gives -1, which wraps to 2. The new selection takes effect on the
                // next handleKey, and the key still goes to the current menu.
                if (Carousel.activeMenu != null) {
                    if (Carousel.menus != null) {
                        int pressed = 0;
                        if (modeType == 0) {
                            pressed = PainterFactory.getKeyChar(code);
                        }
                        if (Carousel.shownIndex >= 0) {
                            if (pressed == 52) {
                                if (--Carousel.selected < 0) {
                                    Carousel.selected = Carousel.menus.length - 1;
                                }
                            } else if (pressed == 54 && ++Carousel.selected > Carousel.menus.length - 1) {
                                Carousel.selected = 0;
                            }
                        }
                    }
                    Carousel.activeMenu.onKey(code, modeType);
                }
                return;

            case 22:
            case 27:
            case 28:
            case 29:
                GameEngine.onKey(code, modeType);
                return;

            // States 34 and 36 ignore keys.
            case 34:
                return;

            case 35:
            case 37:
                Stats.onKey(code, modeType);
                return;

            case 36:
                return;

            default:
                break;
        }
    }

    // === UI feature queries ===
    public final boolean hasFeature(int feature) {
        // Fixed answers: features 40 and 46 are on, 42 and 43 follow panel options 3 and 5, and 39
        // follows hintEnabled. Everything else is off.
        switch (feature) {
            case 46:
                return true;
            case 42:
                return currentPanel.isEnabled(3);
            case 43:
                return currentPanel.isEnabled(5);
            case 39:
                return hintEnabled;
            case 38:
            case 41:
            case 44:
                return false;
            case 40:
                return true;
            case 45:
                return false;
            case 47:
            case 48:
            case 49:
                return false;
        }
        return false;
    }

    public final void paintWith(int state, Graphics g, Menu menu) {
        // The help overlay is drawn last, so it sits on top of the state 0 menu.
        paintBackground(g);
        menu.paint(g);
        if (state == 0 && helpOverlay != null) {
            helpOverlay.paint(g);
        }
    }

    public static void paintBackground(Graphics g) {
        // Fills the whole screen with one light grey.
        Menu.fillArea(g, 0, 0, PainterFactory.getWidth(), PainterFactory.getHeight(), 0xE9E9E9);
    }

    public static void paintOverlay(Graphics g, int dt) {
        Renderer.paint(g, dt);
    }

    // === Menu actions ===
    public final void onCommand(int action) {
        // Carries out a menu command by id. Ids not listed do nothing.
        switch (action) {
            case 18:
            case 20:
            case 21:
            case 29:
            case 31:
            case 32:
            case 34:
                // These actions reset and save the stats and empty the gamedata record.
                clearSaves();
                break;
            case 19:
            case 30:
                saveSettings();
                break;
            case 2:
                // This changes helpSeen only in memory. It reaches the settings record on the next
                // saveSettings.
                helpSeen = true;
                break;
            case 17:
            case 28:
                // Action 28 reads option 0 and action 17 reads option 1 of the active menu.
                // Sound is on for any nonzero option.
                int optIdx = (action == 28) ? 0 : 1;
                setSoundOn(activeMenu.getValue(optIdx) != 0);
                // The volume is set before track 65536 plays, and the settings are saved after it.
                PainterFactory.playMusic(65536, 1);
                saveSettings();
                break;
            case 3:
                GameEngine.unlockAll();
                buildHelp();
                break;
            case 5:
                // Actions 5, 4 and 8 set Touch.mode to 0, 1 and 2. Each first saves the current
                // selection so that entering state 12 can restore it. Touch.mode also chooses the
                // game track in onStateChange.
                savedSelection = activeMenu.getSelected();
                Touch.mode = 0;
                break;
            case 4:
                savedSelection = activeMenu.getSelected();
                Touch.mode = 1;
                break;
            case 8:
                savedSelection = activeMenu.getSelected();
                Touch.mode = 2;
                break;
            case 23:
            case 16:
                GameEngine.startGame();
                break;
            case 7:
                Stats.open();
                break;
            case -257:
                // Sets mode 2 like action 8, but drops any saved selection instead of saving one.
                savedSelection = -1;
                Touch.mode = 2;
                break;
            case 6:
                break;
            case 33:
            case 35:
            case 37:
                setSoundOn(true);
                break;
            case 36:
                setSoundOn(false);
                break;
        }
    }

    // === Labels ===
    public final String getLabel(int menu, int textId, int itemId) {
        // Returns the text for a menu item, with substitutions. Menu 1 item 0 uses text 20 on a
        // special level, and menu 0 item 0 shows the panel title, which may be null. In menus
        // other than 0 and 1, text 50 is formatted with one argument when extraFeatureEnabled is
        // set.
        String label;
        if (menu == 1) {
            if (itemId == 0 && isSpecialLevel) {
                textId = 20;
            }
        } else if (menu == 0) {
            if (itemId == 0) {
                return currentPanel.getTitle();
            }
        } else if (!((textId == -2) && ((menu == 2 && itemId == 4) || (menu == 7 && itemId == 5)))) {
            if (textId == 50 && extraFeatureEnabled) {
                return PainterFactory.format(PainterFactory.getText(textId), new String[]{PainterFactory.getFormatArgument()});
            }
        }
        label = PainterFactory.getText(textId);
        // Empty text becomes null, and a null from getText passes through unchanged.
        if (label != null && label.length() == 0) {
            return null;
        }
        return label;
    }

    public final void updateSelection(int id, Menu menu, int subId) {
        // Only subId 2 does anything. It shows the sound state, 0 when the volume is 0 and 1
        // otherwise, in option 0 for id 2 or option 1 for id 7. onCommand actions 28 and 17 read
        // those same option indexes back.
        switch (subId) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                boolean muted = PainterFactory.getVolume() == 0;
                switch (id) {
                    case 2:
                        menu.setValue(0, muted ? 0 : 1);
                        break;
                    case 7:
                        menu.setValue(1, muted ? 0 : 1);
                        break;
                }
                break;
        }
    }

    // === Key mapping ===
    public static boolean isKeyEnabled(int key) {
        // Only key 6 is disabled.
        switch (key) {
            case 6:
                return false;
        }
        return true;
    }

    public static boolean isConfirmKey(int key, int input) {
        // True when either the key or the input equals 1.
        return input == 1 || key == 1;
    }

    public static boolean isMovementKey(int key) {
        // Keys 4, 5, 14 and 15 are not movement keys. All others are.
        switch (key) {
            case 4:
            case 5:
            case 14:
            case 15:
                return false;
        }
        return true;
    }

    public final int mapAction(int input) {
        // Input 3 gives 3, input 4 gives 20, and inputs 2 and 5 and any unlisted input give 0.
        switch (input) {
            case 0:
                if (resourcesLoaded) {
                    return 0;
                }
                // Input 0 maps to 3 until group 0 has finished loading, and to 0 afterwards.
                return 3;
            case 2:
                return 0;
            case 3:
                return 3;
            case 4:
                return 20;
            case 5:
                return 0;
        }
        return 0;
    }

    // === Screen init ===
    public final void initScreen(int group, int param) {
        // Runs one setup step of a screen group, chosen by param. Groups and params without a case
        // only mark the session dirty.
        Session.dirty = true;
        switch (group) {
            case 0:
                // Group 0 is set up in three steps, one for each of params 0, 1 and 2. Once
                // resourcesLoaded is set, later calls return at once until releaseScreen(0)
                // clears it.
                if (resourcesLoaded) {
                    return;
                }
                if (param == 0) {
                    // highlightFont falls back to defaultFont if the bold small monospace font
                    // cannot be built.
                    highlightFont = defaultFont;
                    try {
                        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                        highlightFont = new TextStyle(font, 0xFF0000, 0);
                    } catch (IOException e) {
                    }
                } else if (param == 1) {
                    // The sound steps run in order: load at step 1, then init and prefetch at step
                    // 2. resourcesLoaded is set only after the engine resources load, so mapAction
                    // keeps returning 3 for input 0 until then.
                    Sound.load();
                } else if (param == 2) {
                    Sound.init();
                    Sound.prefetch();
                    GameEngine.loadResources();
                    resourcesLoaded = true;
                }
                break;

            case 3:
                // Group 3 step 0 starts the panel only when hint support is on.
                if (param == 0 && hintEnabled) {
                    currentPanel.start();
                } else if (param == 1) {
                    return;
                } else if (param == 2) {
                    return;
                }
                break;
            case 4:
                if (param == 0) {
                    // Steps 0 and 1 of group 4 must both run before states 14 and 15 are ticked or
                    // painted. Step 1 wraps text 53 with menuFont to the screen width minus 2
                    // pixels.
                    scene = new Scene(262148);
                } else if (param == 1) {
                    introLines = Menu.wrapText(PainterFactory.getText(53), menuFont, PainterFactory.getWidth() - 2);
                } else if (param == 2) {
                    return;
                } else if (param == 3) {
                    return;
                }
                break;
        }
    }

    public final void releaseScreen(int group) {
        // Releasing group 0 clears the flag so the three setup steps can run again. Group 4
        // requires an existing scene, since it is disposed without a check.
        switch (group) {
            case 0:
                highlightFont = null;
                resourcesLoaded = false;
                break;
            case 4:
                scene.dispose();
                scene = null;
                introLines = null;
                break;
        }
    }

    public final void requestSkip() {
        // The next handleKey returns 0 at once, before the startup check and any state work.
        skipNext = true;
    }

    // === Helpers ===
    public static int getDelay(int state) {
        // 100 for states 16, 17, 18, 21 and 29, 25 for state 33, and 0 for every other state.
        switch (state) {
            case 16:
            case 18:
            case 29:
            case 21:
            case 17:
                return 100;
            case 33:
                return 25;
        }
        return 0;
    }

    public final void setPaused(boolean paused) {
        // Pausing stops the music. Resuming hands control back to the app.
        if (paused) {
            PainterFactory.stopMusic();
            // Resetting musicId makes the next onStateChange call playMusic again, even for the
            // same track id, because the stop above ended it.
            musicId = -1;
        } else {
            Session.app.resume();
        }
    }

    public final void onMenuAction(int state, int param) {
        // Runs a menu step for the given state, chosen by param. Params with no branch only mark
        // the session dirty.
        Session.dirty = true;
        switch (state) {
            case 16:
            case 21:
                if (param == 1) {
                    // Panel option 4 is queried before the panel is started again.
                    currentPanel.isEnabled(4);
                    currentPanel.start();
                }
                break;
            case 18:
            case 17:
                if (param == 1) {
                    // The resource holds a count byte, then four ints per item, stored so that
                    // itemData[j][i] is field j of item i. A count of 2 reads eight ints: item 0's
                    // fields 0 to 3, then item 1's.
                    byte[] data = PainterFactory.loadResource(262147);
                    ByteArrayInputStream bin = new ByteArrayInputStream(data);
                    DataInputStream din = new DataInputStream(bin);
                    try {
                        byte len = din.readByte();
                        Carousel.itemData = new int[4][len];
                        for (int i = 0; i < len; ++i) {
                            for (int j = 0; j < 4; ++j) {
                                Carousel.itemData[j][i] = din.readInt();
                            }
                        }
                        din.close();
                        bin.close();
                    } catch (IOException ex) {
                        // Ignore
                    }
                    // The SELECT and BACK commands are set before the carousel opens. The carousel
                    // is given rows 1, 3, 0 and 2 of itemData in that order, plus the titles.
                    PainterFactory.setState(PainterFactory.SELECT, PainterFactory.BACK, null, 0);
                    String[] entries = Carousel.loadTitles();
                    Carousel.open(Carousel.itemData[1], Carousel.itemData[3], Carousel.itemData[0],
                            Carousel.itemData[2], entries, PainterFactory.SELECT, 5);
                } else if (param == 2) {
                    saveSettings();
                }
                break;
            case 29:
            case 33:
                // States 29 and 33 pass the param to the engine unchanged.
                GameEngine.handleMenuAction(param);
                break;
        }
    }

    /**
     * Called by onCommand. updateSelection treats only a volume of 0 as muted, so any other volume
     * shows as on.
     */
    private static void setSoundOn(boolean on) {
        // A volume of 3 means on, and 0 means off.
        PainterFactory.setVolume(on ? 3 : 0);
    }

    private void saveSettings() {
        // Stats.changed is cleared before the record is written.
        Session.dirty = true;
        // Bytes 0 to 2 are always written as zero. Only index 3 carries the help-seen flag that the
        // constructor reads back.
        byte[] settings = new byte[4];
        settings[3] = helpSeen ? (byte) 1 : (byte) 0;
        Stats.changed = false;
        PainterFactory.saveRecord("settings", settings, 1);
    }

    /**
     * Static so the constructor's error path and onCommand can share it. The gamedata record is
     * written as null after the stats are reset and saved.
     */
    private static void clearSaves() {
        Stats.reset();
        Stats.save();
        PainterFactory.saveRecord("gamedata", null, 1);
    }

    /**
     * Decides visibility per menu and item, and anything not listed is visible. Menu 0 hides items
     * 3, 4, 5, 7 and 12, shows item 0 only with a panel title and item 9 only with
     * extraFeatureEnabled. Menu 2 shows item 0 of 0 to 5, menu 7 hides 2 to 5, and menu 12 hides
     * 2, 4 and 5.
     */
    private boolean isItemVisible(int menu, int itemId) {
        switch (menu) {
            case 0:
                switch (itemId) {
                    case 7:
                        return false;
                    case 3:
                        return false;
                    case 1:
                        // When help is enabled, items 1 and 11 are mutually exclusive, and
                        // helpSeen decides which one shows. Without it neither shows.
                        if (helpEnabled && !helpSeen) {
                            return true;
                        }
                        return false;
                    case 11:
                        if (helpEnabled && helpSeen) {
                            return true;
                        }
                        return false;
                    case 4:
                        return false;
                    case 0:
                        return currentPanel.getTitle() != null;
                    case 12:
                        return false;
                    case 5:
                        return false;
                    case 9:
                        return extraFeatureEnabled;
                }
                break;
            case 2:
                switch (itemId) {
                    case 0:
                        return true;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    case 4:
                        return false;
                    case 5:
                        return false;
                }
                break;
            case 7:
                switch (itemId) {
                    case 1:
                        return true;
                    case 2:
                        return false;
                    case 3:
                        return false;
                    case 4:
                        return false;
                    case 5:
                        return false;
                }
                break;
            case 12:
                switch (itemId) {
                    case 4:
                        return false;
                    case 5:
                        return false;
                    case 2:
                        return false;
                }
                break;
        }
        return true;
    }

    public static void configure(Menu menu, int layout, int flags, int style) {
        menu.setup(layout, flags, style);
    }

    public static void applySceneTitle(Menu menu, String text, Scene titleScene, int align) {
        // When a title scene is given, the text is passed as null and the scene is used in its
        // place.
        menu.setSceneTitle(titleScene == null ? text : null, titleScene, align);
    }

    public static void applyImageTitle(Menu menu, String text, Image image, int align) {
        // When an image is given, the text is passed as null and the image is used in its place.
        menu.setImageTitle(image == null ? text : null, image, align);
    }

    public static void applyCommands(Menu menu, int left, int right) {
        menu.setCommands(left, right);
    }

    public final void addMenuItem(int menuId, Menu menu, int itemId, int command, String label, Scene itemScene,
            Image[] images, int flags) {
        // Hidden items are skipped entirely. A scene item is added when itemScene is set, and an
        // image item otherwise.
        if (isItemVisible(menuId, itemId)) {
            if (itemScene != null) {
                menu.addSceneItem(itemId, command, label, itemScene, flags);
            } else {
                menu.addItem(itemId, command, label, images, flags);
            }
            if (menuId == 0) {
                // highlight the entry the player most likely wants
                boolean highlight = false;
                // Item 1 is only added when it is visible, so this test reduces to
                // !isSpecialLevel. On a normal level item 1 is highlighted, and on a special level
                // item 0 is.
                if (itemId == 1) {
                    if (!isItemVisible(0, 1) || !isSpecialLevel) {
                        highlight = true;
                    }
                } else if (itemId == 0 && isSpecialLevel) {
                    highlight = true;
                }
                if (highlight) {
                    // Five steps of 300 ms with a 1000 ms pause at the fifth, 2500 ms per cycle.
                    // The font comes from highlightFont, which initScreen(0, 0) sets and
                    // releaseScreen(0) clears.
                    menu.setAnimation(itemId, new int[]{300, 300, 300, 300, 1000, 300});
                    menu.setItemFont(itemId, highlightFont);
                }
            }
        }
    }

    public final void addMenuChoice(int menuId, Menu menu, int itemId, String label, Scene itemScene, Image[] images,
            String[] options, Scene optionScene, Image[] optionImages, int flags) {
        // The scene variant is used when either scene is given, and in that case the image arrays
        // are not passed on.
        if (isItemVisible(menuId, itemId)) {
            if (itemScene != null || optionScene != null) {
                menu.addSceneChoice(itemId, label, itemScene, options, optionScene, flags);
                return;
            }
            menu.addChoice(itemId, label, images, options, optionImages, flags);
        }
    }

    public static void activate(Menu menu, int type) {
        menu.setType(type);
    }

    /**
     * Menus of type 4 or 5 get their preferred size within the screen minus the bar and are
     * centred in that area. Other menus fill the screen from 0,0. With width 240, usable height
     * 300 and a preferred size of 200 by 100, the menu goes at x 20, y 100.
     */
    public final void layoutMenu(Menu menu) {
        int screenW = PainterFactory.getWidth();
        int screenH = PainterFactory.getHeight();
        boolean useCenter = menu.getType() == 4 || menu.getType() == 5;
        int menuX = 0, menuY = 0;
        if (useCenter) {
            int usableW = PainterFactory.getWidth();
            int usableH = PainterFactory.getHeight() - PainterFactory.getBarHeight();
            screenW = menu.preferredWidth(usableW);
            screenH = menu.preferredHeight(screenW, usableH);
            menuX = (usableW - screenW) >> 1;
            menuY = (usableH - screenH) >> 1;
        }
        menu.setBounds(menuX, menuY, screenW, screenH);
    }
}
