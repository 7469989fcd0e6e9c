/**
 * The screen-1 controller: mode 0 the mode menu, mode 1 the level map (MapScreen).
 */
public final class TitleScreen {
    /** 1 while the level map runs, 0 on the mode menu */
    static int mode;
    /**
     * Text ids of the mode menu entries: 0 continue, 1 adventure, 2 to 4 the quick games of
     * variants 0 to 2. Continue is offered only while a level is running.
     */
    private static final int[] TEXTS = { 0x30025, 0x30026, 0x30022, 0x30023, 0x30024 };
    /**
     * Index into TEXTS. handleKey keeps it from 0 (a level is running) or 1 (none) up to
     * TEXTS.length - 1.
     */
    private static int selected;
    private static int[] rect = new int[4];

    static void prepare() {}

    /**
     * The map screen refreshes its HUD. The mode menu replaces the command list with commands 0
     * and 5.
     */
    static void enter() {
        if (mode == 1) {
            MapScreen.updateHud();
        } else {
            GameCore.clearCommands();
            GameCore.pushCommand(0);
            GameCore.pushCommand(5);
        }
    }

    static void enter(int newMode, boolean returning) {
        mode = newMode;
        if (mode == 1) {
            MapScreen.reset(returning);
        } else {
            // Continue (entry 0) is shown only with a running level, so focus starts on it then,
            // and on adventure otherwise.
            selected = GameMap.running ? 0 : 1;
        }
        enter();
    }

    static void handleKey(int kind, int action) {
        if (kind == 3 && action == 5) {
            if (mode == 1) {
                enter(0, false);
            } else {
                // Screen 0 under this one only starts screen 1, so Back leaves both; the emptied
                // stack hands control back to the menus.
                ScreenStack.popScreen();
                ScreenStack.popScreen();
            }
        } else if (mode == 1) {
            MapScreen.handleKey(kind, action);
        } else if (kind == 0 && (action == 50 || action == 56)) {
            // Up and down clamp rather than wrap. The floor is the first entry painted, so
            // continue can't be focused without a running level.
            selected = WidgetCore.max(GameMap.running ? 0 : 1, WidgetCore.min(TEXTS.length - 1, selected + WidgetCore.keyToDirection(action)));
        } else if (kind == 0 && action == 53 || kind == 3 && action == 0) {
            if (selected == 0) {
                ScreenStack.resumeGame();
                return;
            }
            // Variant is written only for entries 2 to 4: entry 3 gives variant 1. Adventure
            // leaves the last variant as it was.
            GameMap.quickGame = selected > 1;
            if (GameMap.quickGame) {
                GameMap.variant = selected - 2;
            }
            // A running level would be overwritten: code 77 asks first and starts the choice.
            if (GameMap.running) {
                InputSequence.push(77);
            } else if (GameMap.quickGame) {
                ScreenStack.pushScreen(3);
            } else {
                enter(1, false);
            }
        }
    }

    static void tick() {
        if (mode == 1) {
            MapScreen.tick();
        }
    }

    static void paint() {
        if (mode == 1) {
            MapScreen.paint();
            return;
        }
        GameScene.drawGradient(0, GameScene.screenWidth, GameScene.screenHeight, 3463923, 6269158);
        int first = GameMap.running ? 0 : 1;
        int step = ScreenGraphics.getFontHeight(1) << 1;
        // This centres the list vertically. With five entries, a font 10 high (step 20) and a
        // screen 320 high, the top is (320 - 100) / 2 = 110.
        rect[1] = (GameScene.screenHeight - (TEXTS.length - first) * step) >> 1;
        rect[3] = step;
        for (int i = first; i < TEXTS.length; ++i) {
            String text = Resources.getText(TEXTS[i]);
            rect[2] = ScreenGraphics.getStringWidth(1, text);
            rect[0] = (GameScene.screenWidth - rect[2]) >> 1;
            GameScene.drawText(text, rect, 16777215);
            if (i == selected) {
                GameScene.drawEdgeHints(rect, 1 | 2, GameScene.halfMargin);
            }
            rect[1] += step;
        }
    }

    static void stop() {
        // Screen 1 has no music of its own: leaving game mode 1 stops the level's track.
        GameCore.setMusic(0);
    }
}
