/**
 * Keeps a stack of up to eight screen ids and routes the game loop to the screen on top.
 * dispatchKey, tick and paint switch on that id to call TitleScreen, PuzzleBoard, GameScene and
 * InputSequence, and on screens 1 and 3 an active InputSequence takes the keys. pushScreen and
 * popScreen change the stack under lockDepth and then refresh the top screen. saveStack and
 * handleCommand(3) write and read the stack, together with each screen's state, through one shared
 * 1024-byte buffer. A separate list of up to four GameMap progress snapshots backs goBack.
 */
public final class ScreenStack {
    /**
     * Screen ids, bottom first; depth counts the slots in use.
     */
    private static int[] stack = new int[8];
    private static int depth;
    /**
     * Milliseconds since the last push, pop or clear, grown by 20 on every tick.
     */
    private static int idleTicks;
    private static Object[] buffer = WidgetCore.createByteBuffer(1024);
    /**
     * Nonzero while a push or pop is running; dispatchKey, tick and paint return early meanwhile.
     */
    private static int lockDepth;
    /**
     * Lets handleCommand(3) keep a saved screen 3 on top; resumeGame sets it and nothing in this
     * class clears it.
     */
    protected static boolean resumeRequested;
    /**
     * Up to four 1024-byte progress snapshots, oldest first, counted by snapshotCount.
     */
    protected static byte[][] snapshots;
    protected static int snapshotCount;

    public static final void initScreen(int screen) {
        // Mode 1 resets the map and input flags, 3 and 11 reload the resource slots, 12 starts a
        // level for GameMap.variant, and 13 prepares the title; 2 and any other value do nothing.
        switch (screen) {
            case 1: {
                GameMap.reset();
                InputSequence.resetFlags();
                break;
            }
            case 2: {
                break;
            }
            case 3:
            case 11: {
                ResourceLoader.invalidate();
                ResourceLoader.restoreSlot(0);
                ResourceLoader.restoreSlot(5);
                ResourceLoader.restoreSlot(6);
                ResourceLoader.restoreSlot(1);
                ResourceLoader.restoreSlot(3);
                ResourceLoader.restoreSlot(2);
                ResourceLoader.restoreSlot(4);
                break;
            }
            case 12: {
                PuzzleBoard.updateSpeed();
                PuzzleBoard.startLevel();
                GameScene.startLevel(GameMap.variant);
                break;
            }
            case 13: {
                TitleScreen.prepare();
            }
        }
    }

    public static void handleCommand(int command) {
        byte[] data;
        switch (command) {
            case 3: {
                clearStack();
                boolean ok = true;
                // Save layout: magic 13 (int), depth and eight stack slots (a byte each), then
                // per-screen state; missing or mismatched data falls back to screen 0.
                if ((data = GameCore.loadData()) == null) {
                    ok = false;
                } else {
                    WidgetCore.resetBuffer(buffer);
                    WidgetCore.writeBytes(buffer, data, data.length);
                    WidgetCore.flipBuffer(buffer);
                    if (WidgetCore.remaining(buffer) == 0 || WidgetCore.readInt(buffer) != 13) {
                        ok = false;
                    } else {
                        depth = WidgetCore.readByte(buffer);
                        for (int idx = 0; idx < 8; ++idx) {
                            stack[idx] = WidgetCore.readByte(buffer);
                        }
                        // Only depth states are read, matching saveStack, which writes one state
                        // per stored screen.
                        for (int idx = 0; idx < depth; ++idx) {
                            GameStates.loadState(stack[idx], buffer);
                        }
                        // A saved top of screen 3 is dropped unless resumeRequested is set.
                        if (stack[depth - 1] == 3 && !resumeRequested) {
                            --depth;
                        }
                        // The restored top is entered without the back flag, and resumeRequested
                        // is passed along.
                        GameStates.changeState(stack[depth - 1], false, resumeRequested);
                        refreshTop();
                    }
                }
                if (!ok) {
                    clearStack();
                    pushScreen(0);
                    return;
                }
                break;
            }
            // Commands 10 and 12 let the top screen prepare its state; other commands are ignored.
            case 10:
            case 12: {
                GameStates.prepareState(stack[depth - 1]);
            }
        }
    }

    private static void clearStack() {
        depth = 0;
        idleTicks = 0;
    }

    public static void refreshTop() {
        if (depth > 0) {
            int screen = stack[depth - 1];
            // Commands are cleared before the top screen sets up again, and an active
            // InputSequence takes precedence over the screen's own setup; an empty stack clears
            // nothing.
            GameCore.clearCommands();
            switch (screen) {
                case 0: {
                    break;
                }
                case 1: {
                    if (InputSequence.isActive()) {
                        InputSequence.applyCurrent();
                        break;
                    }
                    TitleScreen.enter();
                    break;
                }
                case 3: {
                    if (InputSequence.isActive()) {
                        InputSequence.applyCurrent();
                        break;
                    }
                    PuzzleBoard.refreshStatus();
                    break;
                }
            }
        }
    }

    public static final void dispatchKey(int kind, int action) {
        if (depth <= 0 || lockDepth != 0) {
            return;
        }
        int screen = stack[depth - 1];
        // Here kind is the queued phase. Phase 3 actions are command codes: 9 requests a pause and
        // saves the stack, and 5 pops the screen except on screen 1.
        if (kind == 3) {
            if (action == 9) {
                GameCore.pause();
                GameCore.saveIfReady();
                return;
            }
            if (action == 5 && screen != 1) {
                popScreen();
                return;
            }
        }
        switch (screen) {
            case 0: {
                break;
            }
            case 1: {
                if (InputSequence.isActive()) {
                    InputSequence.onKey(kind, action);
                    break;
                }
                TitleScreen.handleKey(kind, action);
                break;
            }
            case 3: {
                if (InputSequence.isActive()) {
                    InputSequence.onKey(kind, action);
                    break;
                }
                PuzzleBoard.onKey(kind, action);
                break;
            }
        }
    }

    public static final void tick() {
        // idleTicks grows even while the stack is empty or locked, so it measures time since the
        // last stack change.
        idleTicks += 20;
        if (depth <= 0 || lockDepth != 0) {
            return;
        }
        int screen = stack[depth - 1];
        switch (screen) {
            case 0: {
                break;
            }
            case 1: {
                TitleScreen.tick();
                GameScene.updateFrame(screen);
                if (InputSequence.isActive()) {
                    InputSequence.tick();
                    break;
                }
                break;
            }
            case 3: {
                PuzzleBoard.tick();
                GameScene.updateFrame(screen);
                if (InputSequence.isActive()) {
                    InputSequence.tick();
                    break;
                }
                break;
            }
        }
    }

    public static final void paint() {
        if (depth <= 0 || lockDepth != 0) {
            return;
        }
        int screen = stack[depth - 1];
        switch (screen) {
            case 0: {
                // Screen 0 only clears the canvas with color 0.
                ScreenGraphics.setColor(0);
                ScreenGraphics.clearCanvas();
                break;
            }
            case 1: {
                TitleScreen.paint();
                GameScene.paint(screen);
                if (InputSequence.isActive()) {
                    InputSequence.render();
                    break;
                }
                break;
            }
            case 3: {
                GameScene.paint(screen);
                if (InputSequence.isActive()) {
                    InputSequence.render();
                    break;
                }
                break;
            }
        }
    }

    public static byte[] saveStack() {
        byte[] data;
        int headerPos;
        WidgetCore.resetBuffer(buffer);
        WidgetCore.writeInt(buffer, 13);
        // Header slots, one byte each, are reserved with zeros and patched after the states are written, since the
        // count is known only then.
        headerPos = WidgetCore.getReadIndex(buffer);
        WidgetCore.writeByte(buffer, 0);
        for (int idx = 0; idx < 8; ++idx) {
            WidgetCore.writeByte(buffer, 0);
        }
        int count = 0;
        // Saving stops at the first screen whose state cannot be saved. For example, with depth 3
        // and the third screen failing, count is 2 and only the bottom two screens are stored.
        while (count < depth && GameStates.saveState(stack[count], buffer)) {
            ++count;
        }
        // Null means not even the bottom screen could be saved.
        if (count == 0) {
            return null;
        }
        WidgetCore.putByteAt(buffer, headerPos, count);
        for (int idx = 0; idx < count; ++idx) {
            WidgetCore.putByteAt(buffer, headerPos + 1 + idx, stack[idx]);
        }
        // Flipping makes the written bytes readable, and they are copied into a new array sized to
        // fit.
        WidgetCore.flipBuffer(buffer);
        data = new byte[WidgetCore.remaining(buffer)];
        WidgetCore.readBytes(buffer, data, 0, data.length);
        return data;
    }

    public static void pushScreen(int screen) {
        // With lockDepth raised, dispatchKey, tick and paint ignore the stack until the new screen
        // has been entered and refreshed.
        ++lockDepth;
        stack[depth++] = screen;
        idleTicks = 0;
        GameStates.changeState(screen, false, false);
        refreshTop();
        --lockDepth;
    }

    public static void popScreen() {
        ++lockDepth;
        --depth;
        idleTicks = 0;
        // Popping the last screen forces a pause in GameCore instead of entering a screen;
        // otherwise the new top is entered with the back flag true.
        if (depth == 0) {
            GameCore.forcePause();
        } else {
            GameStates.changeState(stack[depth - 1], true, false);
            refreshTop();
        }
        --lockDepth;
    }

    public static final void resumeGame() {
        resumeRequested = true;
        handleCommand(3);
    }

    public static boolean canGoBack() {
        return snapshotCount > 1;
    }

    public static void goBack() {
        // The newest snapshot is the current state, so the one below it is restored. With three
        // snapshots, index 1 is loaded and the count drops to 2.
        if (snapshotCount > 1) {
            GameMap.restoreProgress(WidgetCore.wrapBytes(snapshots[snapshotCount - 2]));
            --snapshotCount;
        }
    }

    public static void saveSnapshot() {
        if (GameMap.isRunning()) {
            int idx;
            // When all four slots are full, the oldest is dropped by copying slots 1 to 3 down one
            // place, so the new snapshot always goes at the end.
            if (snapshotCount == 4) {
                for (idx = 1; idx < snapshotCount; ++idx) {
                    GameCore.arraycopy(snapshots[idx], 0, snapshots[idx - 1], 0, 1024);
                }
                --snapshotCount;
            }
            // The slot is zeroed before GameMap writes into it, so bytes beyond what it writes are
            // zero.
            GameCore.clearBuffer(snapshots[snapshotCount], 0);
            Object[] snapshotBuffer = WidgetCore.wrapBytes(snapshots[snapshotCount]);
            ++snapshotCount;
            GameMap.saveProgress(snapshotBuffer);
        }
    }

    public static void clearSnapshots() {
        snapshotCount = 0;
    }
}
