/*
 * Drives a game shell's screens through callbacks keyed by numeric state and form ids. Each tick
 * the host calls handleKey to advance the current state and paintScreen to draw it, and
 * handleInput feeds keys to the same state. The states are spread across GameCore (24),
 * HighScoreScreen (18, 25, 28), TrialManager (21–23, 26, 27) and the static fields of MenuScreen
 * (19, 20). Form callbacks (onFormShown, handleCommand, appendItems, the add methods, layoutForm)
 * build and react to Animation forms, and onAction and releaseResources run staged loading. Shared
 * state includes the last shown form, languageIndex, a timed overlay and a settings record holding
 * language and volume.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    private static DCThreesome midlet;
    private Image splashImage;
    /**
     * Countdown in milliseconds for states 16 and 17. It starts at 3000 and is reset to 5000 when
     * form 17 is shown. Once it drops below zero, handleKey returns -2.
     */
    private int idleTimer;
    private Image backgroundImage;
    /**
     * The Animation from the most recent onFormShown. handleInput and handleCommand read its
     * selectedIndex and optionValues, so they act on whichever form was shown last.
     */
    private Animation form;
    /**
     * Set by setResumePending and consumed by the next handleKey that is not swallowed by
     * ignoreNextKey.
     */
    private boolean resumePending;
    /**
     * Set when a menu close came from opening a link. It makes exactly one onFormShown skip its
     * music change.
     */
    private boolean linkOpened;
    /**
     * Index of the chosen language entry, or -1 while none is chosen. It is stored as a single
     * signed byte by saveSettings.
     */
    private int languageIndex;
    /**
     * Ring buffer of recent key chars, sized to cheatSequence and allocated on first use.
     */
    private int[] inputHistory;
    private int inputIndex;
    /**
     * Popup form shown over other forms after the key sequence matches. paintForm draws it, and
     * handleKey disposes it once overlayTimer runs out.
     */
    private Animation overlayForm;
    private int overlayTimer;
    private boolean moreGamesAvailable;
    public static boolean hardMode;
    private static HighScoreScreen highScores;
    private TrialManager trialManager;
    /**
     * Result of onAction(3) phase 0, which decides whether phase 1 builds the trial screens.
     * queryFlag(30) reports it.
     */
    private boolean slotAUsed;
    /**
     * Result of onAction(3) phase 2, which decides whether phase 3 builds the high score screens.
     * queryFlag(32) reports it.
     */
    private boolean highScoresUsed;
    /**
     * When set, the next handleKey returns 0 at once and skips all state work, including the
     * overlay countdown.
     */
    private boolean ignoreNextKey;
    private BitmapFont smallFont;
    /**
     * While true, getActionSteps(0) reports zero steps. releaseResources(0) clears it.
     */
    private boolean paused;

    public GameScreen(DCThreesome midlet) {
        this.idleTimer = 3000;
        this.languageIndex = -1;
        this.hardMode = false;
        GameScreen.midlet = midlet;
        // Property 5 being present is the only thing that lets isItemAllowed accept item 4 of form
        // 0.
        this.moreGamesAvailable = Resources.getProperty(5) != null;
        this.highScores = Resources.getHighScoreScreen();
        this.trialManager = Resources.getTrialManager();
        // The expression reduces to hardMode = trialManager.hasLink. handleKey later sets it again
        // from trial events.
        this.hardMode = (this.trialManager.hasLink ? 4 : 2) == 4;
        try {
            // If the font constructor throws, smallFont stays null, and applyItemState then passes
            // null fonts to forms 7 and 8.
            this.smallFont = new BitmapFont(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException ignored) {
        }
        byte[] settings;
        // Starting language priority: saved settings override property 7's default index. Property 7
        // in turn overrides the single-entry case. languageIndex stays -1 when none applies, and
        // queryFlag(29) and isStateAllowed test for that.
        if (Resources.getProperty(7) != null) {
            this.languageIndex = Resources.getLanguageIndex();
        } else if (Resources.getLanguages().length == 1) {
            this.languageIndex = 0;
        }
        // Runs after the defaults above, so a saved record always wins. Because the byte is
        // signed, a stored -1 reads back as -1.
        if ((settings = Resources.loadRecord("settings")) != null) {
            // The record layout matches saveSettings: byte 0 is the language and byte 1 is the
            // setting.
            this.languageIndex = settings[0];
            this.midlet.setLanguage(this.languageIndex);
            Resources.setVolume(settings[1]);
        }
        // GameCore is initialised before the high score screen is registered as its listener.
        GameCore.init();
        GameCore.setListener(this.highScores);
    }

    public final void setResumePending() {
        this.resumePending = true;
    }

    /**
     * Advances the given state by elapsed milliseconds. It returns -1 while the state keeps
     * running, and another code when the state finishes or the key tick is swallowed.
     */
    public final int handleKey(int state, int elapsed) {
        // skipFrame is set on every call while GameCore.hasPauseCommand() is false, no matter which
        // state runs.
        if (!GameCore.hasPauseCommand()) {
            GameMidlet.skipFrame = true;
        }
        if (this.ignoreNextKey) {
            this.ignoreNextKey = false;
            return 0;
        }
        // A pending resume is consumed once. For state 24 with hasPauseCommand true it returns 3
        // immediately and skips restartMusic.
        if (this.resumePending) {
            this.resumePending = false;
            if (state == 24 && GameCore.hasPauseCommand()) {
                return 3;
            }
            GameCore.restartMusic();
        }
        switch (state) {
            case 16:
            case 17:
                // Example: from 3000 with 50 ms ticks, the 61st tick leaves -50, which is below
                // zero, so that tick returns -2. A value of exactly 0 does not finish the state
                // yet.
                this.idleTimer -= elapsed;
                if (this.idleTimer < 0) {
                    return -2;
                }
                break;

            case 18:
                // Any nonzero update result ends state 18 with -3. States 25 and 28 below use the
                // same test but return -2.
                if (highScores.update(elapsed) != 0) {
                    return -3;
                }
                break;

            case 19:
            case 20:
                GameMidlet.skipFrame = true;
                int closeReason = 0;
                Animation focusedPanel = null;
                // blinkClock grows without bound. paintScreen turns it into a five-step icon
                // offset.
                MenuScreen.blinkClock = MenuScreen.blinkClock + elapsed;
                // With no links loaded, the screen closes at once without touching the panels.
                if (MenuScreen.links.length == 0) {
                    closeReason = 2;
                } else {
                    if (MenuScreen.selectedIndex >= 0) {
                        focusedPanel = MenuScreen.panels[MenuScreen.selectedIndex];
                    } else if (MenuScreen.selectedIndex == -1) {
                        focusedPanel = MenuScreen.failedPanel;
                    } else if (MenuScreen.selectedIndex == -2) {
                        focusedPanel = MenuScreen.noLinkPanel;
                    }
                    // A panel change, or the first tick after a reset, only activates the new
                    // panel and records which index it belongs to in shownIndex. Ticking starts on
                    // the next call.
                    if (MenuScreen.shownPanel == null || MenuScreen.shownPanel != focusedPanel) {
                        MenuScreen.shownIndex = MenuScreen.selectedIndex;
                        MenuScreen.shownPanel = focusedPanel;
                        focusedPanel.show();
                    } else {
                        int[] result = MenuScreen.shownPanel.handleKey(elapsed);
                        if (result != null) {
                            // shownIndex keeps the index whose panel is running. -2 returns to the
                            // pending link index and -1 closes the screen. Any other finish closes
                            // the screen unless the finish value equals linkCommand.
                            if (MenuScreen.shownIndex < 0) {
                                if (MenuScreen.shownIndex == -2) {
                                    MenuScreen.selectedIndex = MenuScreen.pendingIndex;
                                } else {
                                    closeReason = 2;
                                }
                            } else if (result[1] == MenuScreen.linkCommand) {
                                MenuScreen.url = MenuScreen.links[MenuScreen.shownIndex];
                                if (MenuScreen.url.equals("nolink")) {
                                    MenuScreen.pendingIndex = MenuScreen.shownIndex;
                                    MenuScreen.selectedIndex = -2;
                                } else if (GameMidlet.openLink(MenuScreen.url)) {
                                    closeReason = 1;
                                } else {
                                    MenuScreen.selectedIndex = -1;
                                }
                            } else {
                                closeReason = 2;
                            }
                        }
                    }
                    // Any close drops every panel and icon and clears the resource cache, so the
                    // next visit rebuilds them from onLoadTick.
                    if (closeReason != 0) {
                        MenuScreen.shownIndex = 0;
                        MenuScreen.selectedIndex = 0;
                        Resources.clearCache();
                        MenuScreen.shownPanel = null;
                        MenuScreen.panels = null;
                        MenuScreen.failedPanel = null;
                        MenuScreen.noLinkPanel = null;
                        MenuScreen.leftIcon = null;
                        MenuScreen.rightIcon = null;
                    }
                }
                if (closeReason != 0) {
                    // A close caused by opening a link sets linkOpened. The next onFormShown
                    // then consumes it and skips its GameCore.setMusic call.
                    this.linkOpened = closeReason == 1;
                    return -3;
                }
                break;

            case 21:
            case 22:
            case 23:
            case 26:
            case 27:
                // A nonzero trial event ends these states. The value 4 turns hardMode on and any
                // other nonzero value turns it off. State 23 returns -3, and the rest return -2.
                int trialIcon = this.trialManager.handleEvent(elapsed);
                if (trialIcon != 0) {
                    this.hardMode = trialIcon == 4;
                    if (state == 23) {
                        return -3;
                    }
                    return -2;
                }
                break;

            case 24:
                // A GameCore result of 1 maps to 3 and a result of 2 maps to -3. Any other result
                // keeps the game running.
                int gameResult = GameCore.update(elapsed);
                if (gameResult == 1) {
                    return 3;
                }
                if (gameResult == 2) {
                    return -3;
                }
                break;

            case 25:
            case 28:
                if (highScores.update(elapsed) != 0) {
                    return -2;
                }
                break;

        }
        // The countdown runs only on ticks that reach this point, after every state-specific early
        // return. Example: 2000 ms at 40 ms ticks disposes the overlay on the 50th such tick.
        if (this.overlayTimer > 0) {
            this.overlayTimer -= elapsed;
            if (this.overlayTimer <= 0) {
                if (this.overlayForm != null) {
                    this.overlayForm.dispose();
                    this.overlayForm = null;
                }
            }
        }
        return -1;
    }

    /**
     * Draws the frame for a state. States that have nothing of their own to show fall through
     * without drawing.
     */
    public final void paintScreen(int state, Graphics canvas) {
        switch (state) {
            case 16:
                canvas.setColor(16777215);
                canvas.fillRect(0, 0, Resources.getWidth(), Resources.getHeight());
                // Halving width and height with >> 1 centres the splash on a white background.
                canvas.drawImage(this.splashImage, Resources.getWidth() >> 1, Resources.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
                break;

            case 17:
                drawGradient(canvas, 0, 0, Resources.getWidth(), Resources.getHeight(), 3463923, 6269158);
                canvas.drawImage(this.backgroundImage, Resources.getWidth() >> 1, Resources.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
                break;

            case 18:
            case 25:
            case 28:
                drawBackground(canvas);
                if (highScores.currentScreen != null) {
                    highScores.currentScreen.paintAt(canvas, 0, 0);
                }
                break;

            case 19:
            case 20:
                drawBackground(canvas);
                int panelX = 0;
                if (MenuScreen.shownIndex < 0) {
                    if (MenuScreen.shownIndex == -1) {
                        MenuScreen.failedPanel.paintAt(canvas, 0, 0);
                    }
                    if (MenuScreen.shownIndex == -2) {
                        MenuScreen.noLinkPanel.paintAt(canvas, 0, 0);
                    }
                } else if (MenuScreen.shownPanel != null) {
                    // With more than one link, the panel is shifted right by the arrow icon width
                    // plus 5 so it clears the left icon.
                    if (MenuScreen.linkCount > 1) {
                        panelX = MenuScreen.rightIcon.getWidth() + 5;
                    }
                    MenuScreen.shownPanel.paintAt(canvas, panelX, 0);
                    if (MenuScreen.shownIndex > -1 && MenuScreen.linkCount > 1) {
                        // The frame cycles 0..4 and advances every 120 ms. Example: blinkClock 480
                        // gives frame 4, so the left icon is drawn at x 1 and the right icon at
                        // width - 1, and both move outward.
                        int blinkFrame = MenuScreen.blinkClock / 120 % 5;
                        canvas.drawImage(MenuScreen.leftIcon, 5 - blinkFrame, Resources.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                        canvas.drawImage(MenuScreen.rightIcon, Resources.getWidth() - 5 + blinkFrame, Resources.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
                        break;
                    }
                }
                break;

            case 21:
            case 22:
            case 23:
            case 26:
            case 27:
                drawBackground(canvas);
                TrialManager currentTrialManager = this.trialManager;
                // The trial screen is drawn only while a link exists, the trial has not expired
                // and a current screen is set. Otherwise only the gradient shows.
                if (currentTrialManager.hasLink && !currentTrialManager.expired && currentTrialManager.current != null) {
                    currentTrialManager.current.paintAt(canvas, 0, 0);
                }
                break;

            case 24:
                GameCore.paint(canvas);
                break;

        }
    }

    /**
     * Called when a form becomes visible. It first runs per-form setup, then picks the music, then
     * records the form for later input and commands.
     */
    public final void onFormShown(int previousState, int formId, Animation formAnim) {
        switch (formId) {
            case 0:
                // Settings are written when form 0 is shown coming from state 4.
                if (previousState == 4) {
                    this.saveSettings();
                    break;
                }
                break;

            case 17:
                // Re-entering form 17 gives the idle countdown 5000 ms rather than the 3000 set in
                // the constructor.
                this.idleTimer = 5000;
                break;

            case 24:
                GameCore.clearState();
                break;

        }
        // Consuming linkOpened here means only the first form shown after a link opens keeps the
        // current music.
        if (this.linkOpened) {
            this.linkOpened = false;
        } else {
            int mode = 0;
            // Mode 9 is set for the listed form ids. Form 24 keeps whatever music is playing, and
            // every other id sets mode 0.
            switch (formId) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 13:
                case 15:
                case 17:
                case 18:
                    mode = 9;
                    GameCore.setMusic(mode);
                    break;
                case 24:
                    break;
                default:
                    mode = 0;
                    GameCore.setMusic(mode);
                    break;
            }
        }
        // Stored after the switch, so handlers run above still see the previous form in this.form.
        this.form = formAnim;
    }

    public final void handleInput(int key, int state, int phase) {
        int keyChar = Resources.toKeyChar(key);
        // Confirm is either a phase-0 key whose char is 53 or a phase-3 key whose command kind is
        // 0.
        boolean confirmPressed = phase == 0 && keyChar == 53 || phase == 3 && Resources.getCommandKind(key) == 0;
        switch (state) {
            case 0:
                // Key sequence tracking on state 0 is active only when property 16 is set, and it
                // watches only phase-0 keys.
                if (phase == 0 && Resources.getProperty(16) != null) {
                    if (this.inputHistory == null) {
                        this.inputHistory = new int[cheatSequence.length];
                    }
                    // Each key overwrites the oldest slot. The check then reads from inputIndex +
                    // 1 onward, which is oldest to newest. Example: with inputIndex 9 the key goes
                    // to slot 9 and the comparison reads slots 0 through 9. Because every entry of
                    // cheatSequence is nonzero, the zero-filled buffer cannot match before ten
                    // keys have been typed.
                    this.inputHistory[this.inputIndex % cheatSequence.length] = keyChar;
                    int mismatch = 0;
                    for (int i = 0; i < cheatSequence.length && mismatch == 0; ++i) {
                        if (this.inputHistory[(this.inputIndex + i + 1) % cheatSequence.length] != cheatSequence[i]) {
                            mismatch = 1;
                        }
                    }
                    // the last keys typed match the whole sequence
                    if (mismatch == 0) {
                        GameCore.markReady();
                        // The dialog takes three quarters of the width and of the height minus the
                        // soft key bar, and is centred. Example: a width of 240 gives dialogWidth
                        // 180, and (240 - 180) >> 1 gives x 30.
                        int dialogWidth = Resources.getWidth() - (Resources.getWidth() >> 2);
                        int dialogHeight = Resources.getHeight() - (Resources.getHeight() >> 2) - Resources.getSoftKeyHeight();
                        int dialogX = Resources.getWidth() - dialogWidth >> 1;
                        int dialogY = Resources.getHeight() - dialogHeight >> 1;
                        // The overlay lasts 2000 ms of handleKey time and is drawn only by
                        // paintForm event 0.
                        this.overlayTimer = 2000;
                        this.overlayForm = new Animation();
                        this.overlayForm.setup(1, 1, 3);
                        this.overlayForm.setItem(0, 1, Resources.getText(19), null, -1);
                        this.overlayForm.itemValues[0] = 1;
                        this.overlayForm.setLayout(4);
                        this.overlayForm.setBounds(dialogX, dialogY, dialogWidth, dialogHeight);
                    }
                    ++this.inputIndex;
                }
                break;

            case 8:
                // On the language list, a phase-0 key with char 50 or 56 applies the entry at the
                // form's selectedIndex straight away, using column 1 of that entry.
                if (phase == 0 && (keyChar == 50 || keyChar == 56)) {
                    int selectedEntryIndex = this.form.selectedIndex;
                    Resources.applyLanguage(Resources.getLanguages()[selectedEntryIndex][1]);
                }
                break;

            case 16:
            case 17:
                if (confirmPressed) {
                    // Zeroing the timer makes the next handleKey tick with positive elapsed go
                    // negative, which returns -2.
                    this.idleTimer = 0;
                }
                break;

            case 18:
            case 25:
            case 28:
                if (highScores.currentScreen != null) {
                    highScores.currentScreen.onKey(key, phase);
                }
                break;

            case 19:
            case 20:
                if (MenuScreen.shownPanel != null) {
                    if (MenuScreen.panels != null) {
                        int scrollDirection = 0;
                        if (phase == 0) {
                            // A scroll is taken only from phase-0 keys. Other phases leave the
                            // direction at 0, so selectedIndex is not changed.
                            scrollDirection = Resources.toKeyChar(key);
                        }
                        if (MenuScreen.shownIndex >= 0) {
                            // Scrolling wraps at both ends of panels, and the new index is picked
                            // up by the next handleKey tick. Scrolling is ignored while shownIndex is
                            // negative.
                            if (scrollDirection == 52) {
                                --MenuScreen.selectedIndex;
                                if (MenuScreen.selectedIndex < 0) {
                                    MenuScreen.selectedIndex = MenuScreen.panels.length - 1;
                                }
                            } else if (scrollDirection == 54) {
                                ++MenuScreen.selectedIndex;
                                if (MenuScreen.selectedIndex > MenuScreen.panels.length - 1) {
                                    MenuScreen.selectedIndex = 0;
                                }
                            }
                        }
                    }
                    // The shown panel receives every key, whether or not the key also scrolled.
                    MenuScreen.shownPanel.onKey(key, phase);
                }
                break;

            case 21:
            case 22:
            case 23:
            case 26:
            case 27:
                TrialManager controller = this.trialManager;
                if (controller.hasLink && !controller.expired) {
                    if (controller.current != null) {
                        controller.current.onKey(key, phase);
                    }
                }
                break;

            case 24:
                GameCore.queueKey(key, phase);
                break;

        }
    }

    /**
     * Answers condition ids. Ids 30 and 32 report flags set during onAction(3). Ids 33 and 34 ask
     * trialManager, and any unlisted id gives false.
     */
    public final boolean queryFlag(int id) {
        boolean matched = false;
        switch (id) {
            case 29:
                matched = this.languageIndex == -1;
                break;

            case 30:
                matched = this.slotAUsed;
                break;

            case 31:
                // Id 31 is unconditionally true.
                matched = true;
                break;

            case 32:
                matched = this.highScoresUsed;
                break;

            case 33:
                matched = this.trialManager.onCommand(3);
                break;

            case 34:
                matched = this.trialManager.onCommand(5);
                break;

        }
        return matched;
    }

    /**
     * Paints a loading screen with a centred bar over the gradient. progress is a percentage of
     * the bar's inner width.
     */
    public final void drawProgressBar(Graphics g, int progress) {
        int screenWidth = Resources.getWidth();
        int screenHeight = Resources.getHeight();
        drawGradient(g, 0, 0, Resources.getWidth(), Resources.getHeight(), 3463923, 6269158);
        int barWidth = screenWidth >> 1;
        int barHeight = Math.max(screenHeight >> 6, 5);
        int barX = screenWidth - barWidth >> 1;
        int barY = screenHeight - barHeight >> 1;
        // Example: on a 240x320 screen with progress 50, barWidth is 120 and barHeight is max(5,
        // 5) = 5. The bar sits at 60,157 and the fill is 116 * 50 / 100 = 58 px.
        int fillWidth = (barWidth - 4) * progress / 100;
        g.setColor(0);
        // The outline uses width - 1 and height - 1, so it covers exactly barWidth by barHeight
        // pixels. The fill is inset 2 px on each side.
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        g.setColor(13395456);
        g.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
    }

    public final void paintForm(int paintEvent, Graphics g, Animation formAnim) {
        // Full-screen form types get a plain white backdrop, and every other form sits on the
        // gradient.
        if (isFullScreenForm(formAnim)) {
            g.setColor(16777215);
            g.fillRect(0, 0, Resources.getWidth(), Resources.getHeight());
        } else {
            drawBackground(g);
        }
        formAnim.paint(g);
        // The overlay is painted last, so it covers the form, and only for paint event 0.
        if (paintEvent == 0 && this.overlayForm != null) {
            this.overlayForm.paint(g);
        }
    }

    /**
     * Fills the area row by row with a vertical blend, in fixed point out of 256. The x and y
     * arguments do not move the drawing: rows start at 0.
     */
    private static void drawGradient(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor) {
        for (int row = 0; row < height; ++row) {
            // Example: with height 320, row 160 gives ratio 128 and inverse 128, an even mix. Row
            // 0 gives the top colour exactly.
            int ratio = (row << 8) / height;
            int inverse = 256 - ratio;
            // Red and blue are masked together and green separately, so each channel is scaled by
            // 256 without spilling into its neighbour. Shifting right by 8 then drops the scale.
            // The red product can reach the sign bit, but Graphics.setColor ignores the high byte.
            int blended = ((topColor & 16711935) * inverse + (bottomColor & 16711935) * ratio & -16711936)
                    | ((topColor & 65280) * inverse + (bottomColor & 65280) * ratio & 16711680);
            g.setColor(blended >> 8);
            g.drawLine(0, row, width, row);
        }
    }

    private static void drawBackground(Graphics g) {
        drawGradient(g, 0, 0, Resources.getWidth(), Resources.getHeight(), 3463923, 6269158);
    }

    /**
     * Dispatches form commands. Several commands only forward a mode to GameCore. The others
     * change language, sound or scores, using values read from the last shown form.
     */
    public final void handleCommand(int command) {
        int slot = 0;
        switch (command) {
            case 1:
            case 8:
            case 13:
                GameCore.enterMode(3);
                break;

            case 2:
                GameMidlet.instance.destroyed = true;
                break;

            case 5:
                GameCore.enterMode(10);
                break;

            case 10:
                GameCore.enterMode(12);
                break;

            case 14:
                this.languageIndex = form.selectedIndex;
                // Command 14 applies and saves only when the chosen index differs from the active
                // language. Command 18 below always applies and saves.
                if (this.languageIndex != Resources.getLanguageIndex()) {
                    this.midlet.setLanguage(this.languageIndex);
                    this.saveSettings();
                }
                break;

            case 18:
                this.languageIndex = form.selectedIndex;
                this.midlet.setLanguage(this.languageIndex);
                this.saveSettings();
                break;

            case 16:
                setSound(true);
                break;

            case 17:
                setSound(false);
                break;

            case 15:
                GameCore.resetGame();
                // Every score in every section, across 5 slots and every type, is set to 0 before
                // saveScores writes the table.
                for (int section = 0; section < HighScoreScreen.sizes[0]; ++section) {
                    for (slot = 0; slot < 5; ++slot) {
                        int type = 0;
                        while (type < HighScoreScreen.sizes[1]) {
                            HighScoreScreen.scores[section][slot][type] = 0;
                            ++type;
                        }
                    }
                }
                HighScoreScreen.saveScores();
                break;

            case 6:
            case 7:
            case 11:
            case 12:
                // Command 12 reads option slot 1 and commands 6, 7 and 11 read slot 2. These are
                // the same slots applyItemState fills for forms 4 and 10.
                slot = command == 12 ? 1 : 2;
                int volume = this.form.optionValues[slot];
                Resources.setVolume(volume);
                Resources.play(3407872, 1);
                break;

        }
    }

    /**
     * Chooses an item's label. A few items of forms 0 and 3 are overridden, and all others use
     * stringId through Resources.getText.
     */
    public final String getLabel(int formId, int stringId, int itemId) {
        if (formId == 3) {
            if (itemId == 0 && hardMode) {
                stringId = 18;
            }
        } else if (formId == 0) {
            if (itemId == 0) {
                // Form 0 item 0 takes its text from trialManager, and item 8 has no label.
                return this.trialManager.getCommandLabel();
            }
            if (itemId == 8) {
                return null;
            }
            if (itemId == 2) {
                return Resources.getText(38);
            }
        }
        return Resources.getText(stringId);
    }

    /**
     * Adjusts a form for a given state id. State 1 sets the small font on forms 7 and 8, and state
     * 2 loads the current volume into the slider slot that handleCommand reads back.
     */
    public final void applyItemState(int formId, Animation formAnim, int stateId) {
        switch (stateId) {
            case 0:
                break;

            case 1:
                switch (formId) {
                    case 7:
                        formAnim.setFonts(null, this.smallFont, this.smallFont);
                        break;

                    case 8:
                        formAnim.setFonts(null, this.smallFont, this.smallFont);
                        break;

                }
                break;

            case 2:
                int volume = Resources.getVolume();
                switch (formId) {
                    case 4:
                        formAnim.optionValues[1] = volume;
                        break;

                    case 10:
                        formAnim.optionValues[2] = volume;
                        break;

                }
                break;

        }
    }

    public final boolean isStateAllowed(int state) {
        if (state == 8 || state == 9) {
            // State 8 is refused once a language has been chosen. States 8 and 9 are both refused when
            // only one entry exists, since there is nothing to pick.
            if (state == 8 && this.languageIndex != -1) {
                return false;
            }
            if (Resources.getLanguages().length == 1) {
                return false;
            }
        }
        return true;
    }

    public static boolean contains(int itemId, int optionId) {
        // True only for option 1 combined with item 0 or item 2.
        if (optionId == 1) {
            if (itemId == 0 || itemId == 2) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Reports how many steps the loader runs for an action. Action 0 takes one step unless paused,
     * and unlisted actions take none.
     */
    public final int getActionSteps(int actionId) {
        int value = 0;
        switch (actionId) {
            case 0:
                value = this.paused ? 0 : 1;
                break;

            case 2:
                value = ResourceLoader.countFrames();
                break;

            case 3:
                value = 4;
                break;

            case 4:
                value = 20;
                break;

        }
        return value;
    }

    /**
     * Performs one loading step of an action. Action 3 must run phases 0 to 3 in order, because
     * phases 1 and 3 test the flags set in phases 0 and 2.
     */
    public final void onAction(int actionId, int phase) {
        switch (actionId) {
            case 0:
                if (!this.paused) {
                    this.paused = true;
                }
                break;

            case 2:
                ResourceLoader.loadResources();
                break;

            case 3:
                if (phase == 0) {
                    this.slotAUsed = this.trialManager.onCommand(2);
                } else if (phase == 1) {
                    if (this.slotAUsed) {
                        this.trialManager.buildScreens();
                    }
                } else if (phase == 2) {
                    this.highScoresUsed = this.highScores.selectMode(2);
                } else if (phase == 3) {
                    if (this.highScoresUsed) {
                        this.highScores.initScreens();
                    }
                }
                break;

            case 4:
                if (phase == 0) {
                    this.splashImage = Resources.getImage(196608);
                } else if (phase == 1) {
                    // The background is loaded only when it is null, so it stays loaded until
                    // releaseResources(4) clears it.
                    if (this.backgroundImage == null) {
                        this.backgroundImage = Resources.getImage(131072);
                    }
                }
                break;

        }
    }

    /**
     * Undoes onAction state. Action 0 clears paused so getActionSteps(0) returns 1 again, and
     * action 4 drops both images.
     */
    public final void releaseResources(int actionId) {
        switch (actionId) {
            case 0:
                this.paused = false;
                break;
            case 4:
                this.splashImage = null;
                this.backgroundImage = null;
                break;
        }
    }

    /**
     * Gives 100 for screens 18, 19, 20 and 23, and 0 for every other id.
     */
    public static int getLoadDelay(int screenId) {
        switch (screenId) {
            case 18:
            case 19:
            case 20:
            case 23:
                return 100;
            case 24:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * With toMenu set it only switches music to mode 0. Otherwise it calls destroyApp(false) on
     * the running midlet.
     */
    public static void finish(boolean toMenu) {
        if (toMenu) {
            GameCore.setMusic(0);
            return;
        }
        GameMidlet.instance.destroyApp(false);
    }

    /**
     * Runs screen setup work during loading, and only on call number 1. Later calls for the same
     * state do nothing.
     */
    public final void onLoadTick(int state, int callNumber) {
        switch (state) {
            case 19:
            case 20:
                if (callNumber == 1) {
                    int i;
                    // The resource holds a count byte n followed by n groups of four ints. Group i
                    // fills column i of rowIds, so rowIds[j] collects field j of every group. If a
                    // read fails, the array keeps zeros for the unread entries.
                    byte[] paletteBytes = Resources.readBytes(3538950);
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(paletteBytes);
                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    try {
                        int n = dataInputStream.readByte();
                        MenuScreen.rowIds = new int[4][n];
                        for (i = 0; i < n; ++i) {
                            for (int j = 0; j < 4; ++j) {
                                MenuScreen.rowIds[j][i] = dataInputStream.readInt();
                            }
                        }
                        dataInputStream.close();
                        byteArrayInputStream.close();
                    }
                    catch (IOException ie) {
                    }
                    // Command 34 is defined before buildMenu, which is given 34 as its link
                    // command.
                    Resources.defineCommand(34, 196629, null, 0);
                    String[] linkTexts = MenuScreen.loadLinks();
                    // The four rows are passed in the order 1, 3, 0, 2.
                    MenuScreen.buildMenu(MenuScreen.rowIds[1], MenuScreen.rowIds[3], MenuScreen.rowIds[0], MenuScreen.rowIds[2], linkTexts, 34, 5);
                }
                break;

            case 18:
                if (callNumber == 1) {
                    this.highScores.selectMode(0);
                    this.highScores.initScreens();
                }
                break;

            case 23:
                if (callNumber == 1) {
                    this.trialManager.onCommand(4);
                    this.trialManager.buildScreens();
                }
                break;

        }
    }

    /**
     * Turning sound on keeps a nonzero level or restores 3 from 0, and turning it off stores 0.
     * Example: level 2 stays at 2, and level 0 becomes 3.
     */
    private static void setSound(boolean enabled) {
        int volume = Resources.getVolume();
        volume = enabled ? (volume == 0 ? 3 : volume) : 0;
        Resources.setVolume(volume);
    }

    /**
     * The language and setting are each cast to a byte, so values outside -128..127 wrap, while -1
     * survives. The third byte is always written as zero.
     */
    private void saveSettings() {
        byte[] settings = new byte[3];
        settings[0] = (byte)this.languageIndex;
        settings[1] = (byte)Resources.getVolume();
        Resources.saveRecord("settings", settings, 1);
    }

    public final void setIgnoreKey() {
        this.ignoreNextKey = true;
    }

    /**
     * Only form types 4 and 5 count as full screen. They are laid out centred, and the others fill
     * the screen.
     */
    private static boolean isFullScreenForm(Animation animation) {
        if (animation.formType != 4 && animation.formType != 5) {
            return false;
        }
        return true;
    }

    /**
     * Tells whether an item may be added to a form. Pairs not listed default to true, and so do
     * unlisted form ids.
     */
    private boolean isItemAllowed(int formId, int index) {
        boolean allowed = true;
        switch (formId) {
            // Form 0 drops items 5 and 8. It keeps item 4 only with the more-games property and
            // item 0 only when trialManager has a command label.
            case 0:
                if (index == 5) {
                    return false;
                }
                if (index == 4) {
                    return this.moreGamesAvailable;
                }
                if (index == 2) {
                    return true;
                }
                if (index == 0) {
                    if (this.trialManager.getCommandLabel() != null) {
                        return true;
                    }
                    return false;
                }
                if (index == 8) {
                    return false;
                }
                break;

            // Form 4 keeps item 1, and keeps item 3 only when there is more than one language.
            case 4:
                if (index == 0) {
                    return false;
                }
                if (index == 1) {
                    return true;
                }
                if (index == 2) {
                    return false;
                }
                if (index == 3) {
                    if (Resources.getLanguages().length > 1) {
                        return true;
                    }
                    return false;
                }
                break;

            case 10:
                if (index == 1) {
                    return false;
                }
                if (index == 2) {
                    return true;
                }
                if (index == 3) {
                    return false;
                }
                if (index == 6) {
                    return false;
                }
                break;

            default:
                allowed = true;
                break;

        }
        return allowed;
    }

    public final void appendItems(int formId, Animation animation, int kind, int itemCount, int style) {
        // Language lists 8 and 9 get one item per entry, labelled with the entry's first column.
        // Other ids get itemCount empty items.
        if (formId == 8 || formId == 9) {
            String[][] entries = Resources.getLanguages();
            animation.setup(kind, entries.length, style);
            // Language form 8 issues command 18, which always saves. Form 9 issues command 14,
            // which saves only on a change.
            int command = formId == 8 ? 18 : 14;
            for (int i = 0; i < entries.length; ++i) {
                animation.setItem(i, 0, entries[i][0], null, command);
            }
        } else {
            animation.setup(kind, itemCount, style);
        }
    }

    /**
     * When an image set is given, the text title is suppressed and the image is stored in
     * titleImage instead. customTitle is only ever OR-ed on here, never cleared.
     */
    public final void addItem(Animation formAnim, String title, ImageSet image, int align) {
        String label = image == null ? title : null;
        formAnim.setTitle(label, null, align);
        formAnim.customTitle |= image != null;
        formAnim.titleImage = image;
    }

    /**
     * Like addItem, but it hands a plain Image to setTitle and leaves customTitle alone.
     */
    public static void addImageItem(Animation formAnim, String title, Image image, int align) {
        String label = image == null ? title : null;
        formAnim.setTitle(label, image, align);
    }

    public final void setItemValue(Animation formAnim, int value, int itemIndex) {
        formAnim.itemValues[itemIndex] = value;
    }

    /**
     * Items refused by isItemAllowed are not set at all, so their slots stay as setup left them.
     */
    public final void addOption(int formId, Animation formAnim, int index, int style, String text, ImageSet imageSet, Image[] imageArr, int itemFlag) {
        if (this.isItemAllowed(formId, index)) {
            if (imageSet != null) {
                formAnim.setItem(index, style, text, null, itemFlag);
                formAnim.itemImageSets[index] = imageSet;
            } else {
                formAnim.setItem(index, style, text, imageArr, itemFlag);
            }
        }
    }

    public final void addChoice(int formId, Animation formAnim, int index, String text, ImageSet imageSet, Image[] images, String[] strArr, ImageSet choiceImageSet, Image[] choiceImages, int itemFlag) {
        if (this.isItemAllowed(formId, index)) {
            // With an image set, the text-only choice is set first. The item width is then widened
            // to the choice image set's width.
            if (imageSet != null || choiceImageSet != null) {
                formAnim.setChoice(index, text, null, strArr, null, itemFlag);
                formAnim.itemWidths[index] = Math.max(formAnim.itemWidths[index], choiceImageSet != null ? choiceImageSet.getWidth() : 0);
                formAnim.itemImageSets[index] = imageSet;
                formAnim.choiceImageSets[index] = choiceImageSet;
            } else {
                formAnim.setChoice(index, text, images, strArr, choiceImages, itemFlag);
            }
        }
    }

    /**
     * Same filtering as addOption. An image set replaces the image array and is stored in
     * itemImageSets.
     */
    public final void addSlider(int formId, Animation formAnim, int index, String text, ImageSet imageSet, Image[] images, int steps, int itemWidth, int itemFlag) {
        if (this.isItemAllowed(formId, index)) {
            if (imageSet != null) {
                formAnim.setSlider(index, text, null, steps, itemWidth, itemFlag);
                formAnim.itemImageSets[index] = imageSet;
            } else {
                formAnim.setSlider(index, text, images, steps, itemWidth, itemFlag);
            }
        }
    }

    public static void setLayoutMode(Animation formAnim, int layoutMode) {
        formAnim.setLayout(layoutMode);
    }

    /**
     * Forms that are not full screen get the whole screen at 0,0. Full-screen forms are measured,
     * shrunk to fit their content and centred above the soft key bar.
     */
    public final void layoutForm(Animation formAnim) {
        int formWidth = Resources.getWidth();
        int formHeight = Resources.getHeight();
        int formX = 0;
        int formY = 0;
        if (isFullScreenForm(formAnim)) {
            int availWidth = Resources.getWidth();
            int availHeight = Resources.getHeight() - Resources.getSoftKeyHeight();
            // The first pass uses unbounded height only to measure widths.
            formAnim.layout(availWidth, Integer.MAX_VALUE, true);
            int contentWidth = 0;
            if (!formAnim.titleHidden) {
                contentWidth = Math.max(0, formAnim.titleWidth + formAnim.titlePadding);
            }
            int elementRight = 0;
            for (int i = 0; i < formAnim.itemCount; ++i) {
                elementRight = Math.max(elementRight, formAnim.itemRects[(i << 2) + 2]);
            }
            // Unused space to the right of the widest item is cut from the total width. The result
            // is kept at least as wide as the title, and 8 px is added when the form has a border.
            formWidth = formAnim.totalWidth - (formAnim.columnWidth - elementRight);
            contentWidth = Math.max(contentWidth, formWidth);
            formWidth = contentWidth + (formAnim.bordered ? 8 : 0);
            formAnim.layout(formWidth, availHeight, true);
            formHeight = Math.min(formAnim.contentHeight, formAnim.visibleHeight);
            if (formAnim.scrollMode == 1) {
                int stepSize = formAnim.lineHeight + 8;
                // The visible height is rounded down to whole scroll steps. Example: in mode 0
                // with rowHeight 24, a height of 100 becomes 96.
                formHeight = formHeight / stepSize * stepSize;
            } else if (formAnim.scrollMode == 0) {
                formHeight = formHeight / formAnim.rowHeight * formAnim.rowHeight;
            }
            // The space outside the content area is added back, then 8 px for a border.
            formHeight = formAnim.totalHeight - (formAnim.contentHeight - formHeight);
            formHeight += formAnim.bordered ? 8 : 0;
            formX = availWidth - formWidth >> 1;
            formY = availHeight - formHeight >> 1;
        }
        formAnim.setBounds(formX, formY, formWidth, formHeight);
    }

    /**
     * Returns false for key events 7, 8, 16 and 17, and true for every other value.
     */
    public static boolean isReservedKey(int keyEvent)
    {
        switch (keyEvent) {
            case 7:
            case 8:
            case 16:
            case 17:
                return false;
            default:
                return true;
        }
    }

    /**
     * Compared oldest to newest against inputHistory in handleInput. No entry is zero.
     */
    private static final int[] cheatSequence = new int[]{55, 56, 54, 51, 50, 50, 52, 51, 50, 56};

}
