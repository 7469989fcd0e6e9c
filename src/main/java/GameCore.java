/*
 * Keeps the game's global loop state in static fields. queueKey stores key presses as four-int
 * records in eventQueue. update, called with the elapsed milliseconds, drains those records to
 * ScreenStack.dispatchKey, re-queues held keys, runs ScreenStack.tick in fixed 20 ms steps, and
 * returns the pause request left by pause, forcePause or markPaused. The class also wraps
 * Resources for music, save records and soft-key commands, keeping the commands in commandStack so
 * clearState can add them again. insertScore places a new score into HighScoreScreen's ranked
 * tables.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameCore {
    /**
     * Key and action of the last phase-0 press; update re-queues them as phase 2 while repeatTimer
     * runs.
     */
    private static int repeatKey;
    private static int repeatAction;
    /**
     * Milliseconds until the next repeat; 0 means no key is being repeated.
     */
    private static long repeatTimer;
    /**
     * Flat records of four ints; queueEvent stops adding once 16 ints are used, so at most four
     * events wait at a time.
     */
    private static int[] eventQueue = new int[64];
    /**
     * Number of ints in use, always a multiple of four after queueEvent, read and written under
     * the eventQueue lock.
     */
    private static int eventCount;
    private static Random random = new Random();
    private static int pendingId;
    private static int elapsed;
    /**
     * Milliseconds the tick loop owes; update subtracts each frame's delta and adds 20 back for
     * every tick it runs.
     */
    private static int countdown;
    /**
     * 0 means no request, 1 comes from pause and 2 from forcePause or markPaused; update returns
     * the value once and then clears it.
     */
    private static int pauseState;
    private static boolean ready;
    /**
     * Commands pushed since the last clearCommands, kept so clearState can re-add them; three
     * slots.
     */
    private static int[] commandStack = new int[3];
    private static int commandCount;
    private static int musicTrack;
    private static HighScoreScreen listener;

    public static void forcePause() {
        pauseState = 2;
    }

    public static void pause() {
        // pause never lowers a pending 2 back to 1.
        if (pauseState < 1) {
            pauseState = 1;
        }
    }

    public static void arraycopy(Object source, int srcPos, Object dest, int destPos, int length) {
        System.arraycopy(source, srcPos, dest, destPos, length);
    }

    public static void fill(int[] values, int from, int count, int value) {
        for (int idx = 0; idx < count; idx++) {
            values[idx] = value;
        }
    }

    public static void clearBuffer(byte[] buffer, int offset) {
        // Zeroes 1024 bytes, the snapshot size ScreenStack copies.
        for (int index = 0; index < 1024; index++) {
            buffer[index] = 0;
        }
    }

    public static int nextRandom(int bound) {
        // Masking the sign bit makes the value non-negative before the remainder, so the result
        // lies in 0 to bound-1; bound must be positive.
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    public static void setMusic(int track) {
        // Only a change of track restarts playback, so repeated calls with the current track leave
        // the music running.
        if (track != musicTrack) {
            musicTrack = track;
            restartMusic();
        }
    }

    protected static void restartMusic() {
        // Track 0 means silence; any other track maps through ResourceLoader.getSoundId and plays
        // with loop count -1.
        if (musicTrack == 0) {
            Resources.stopMusic();
        } else {
            Resources.playMusic(ResourceLoader.getSoundId(musicTrack), -1);
        }
    }

    public static byte[] loadData() {
        return Resources.loadRecord("gamedata" + "0");
    }

    private static void saveData(byte[] data) {
        Resources.saveRecord("gamedata" + "0", data, 0);
    }

    public static void saveIfReady() {
        // The stack is saved only while ready is false; after markReady this call does nothing.
        if (!ready) {
            saveData(ScreenStack.saveStack());
        }
    }

    public static void resetGame() {
        saveData(null);
        ScreenStack.initScreen(1);
    }

    public static void clearCommands() {
        Resources.clearCommands();
        commandCount = 0;
    }

    public static void pushCommand(int command) {
        commandStack[commandCount++] = command;
        Resources.addCommand(command, 0);
    }

    public static int getSoftKeyInset() {
        return Resources.getSoftKeyHeight() - 2;
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * Shifts lower entries of the five-place table down and stores the new score as a one-element
     * row, then records the variant in sizes[2] and the one-based rank, or -1, in sizes[4]. The
     * table must have a sixth row, because index 5 is written.
     */
    public static void insertScore(int variant, int score) {
        int[] scoreArray = new int[]{ score };
        HighScoreScreen.sizes[2] = variant;
        int rank = 6;
        int[] entry = new int[1];
        for (int k = 0; k < scoreArray.length; k++) {
            entry[k] = scoreArray[k];
        }

        int rankResult;
        // Example: with scores 50, 40, 30, 20, 10 and a new 35, rows 4, 3 and 2 shift down and
        // rank falls from 6 to 3. At i = 1, 40 is not beaten, so 35 goes to row 2 and the rank is
        // 3. A score not above row 4 stores -1 and leaves the table unsaved.
        if (entry[0] > HighScoreScreen.scores[variant][4][0]) {
            for (int i = 4; i >= 0; i--) {
                if (entry[0] > HighScoreScreen.scores[variant][i][0]) {
                    HighScoreScreen.scores[variant][i + 1] = HighScoreScreen.scores[variant][i];
                    rank--;
                    if (i == 0) {
                        HighScoreScreen.scores[variant][i] = entry;
                        break;
                    }
                }
                if (entry[0] <= HighScoreScreen.scores[variant][i][0]) {
                    HighScoreScreen.scores[variant][i + 1] = entry;
                    break;
                }
            }
            HighScoreScreen.saveScores();
            rankResult = rank;
        } else {
            rankResult = -1;
        }

        HighScoreScreen.sizes[4] = rankResult;
    }

    public static int update(int delta) {
        // Each queued event is four ints: kind, phase, key, action
        synchronized (eventQueue) {
            while (eventCount > 0) {
                // Records are popped from the end, so the newest event is handled first. The key
                // int is skipped, and only records whose kind is 0 reach dispatchKey, with phase
                // and action.
                int action = eventQueue[--eventCount];
                eventCount--;
                int phase = eventQueue[--eventCount];
                if (eventQueue[--eventCount] == 0) {
                    ScreenStack.dispatchKey(phase, action);
                }
            }
        }
        // A nonzero timer means a phase-0 state change is held; after the first 200 ms it re-queues
        // phase 2 with the stored values every 70 ms.
        if (repeatTimer > 0L) {
            repeatTimer -= delta;
            // Looping lets a long frame that spans several 70 ms periods queue one repeat for
            // each.
            while (repeatTimer <= 0L) {
                queueEvent(0, 2, repeatKey, repeatAction);
                repeatTimer += 70L;
            }
        }
        countdown -= delta;
        // guard caps catch-up at ten 20 ms ticks per call. For example, with countdown 0 and delta
        // 500, ten ticks bring it to -300, and that backlog is dropped by setting it to 0.
        int guard = 0;
        while (countdown < 0) {
            if (guard++ == 10) {
                countdown = 0;
                break;
            }
            ScreenStack.tick();
            countdown += 20;
            elapsed += 20;
        }
        int request = pauseState;
        pauseState = 0;
        return request;
    }

    public static void paint(Graphics graphics) {
        ScreenGraphics.setGraphics(graphics, Resources.getWidth(), Resources.getHeight());
        ScreenStack.paint();
    }

    public static void queueKey(int key, int phase) {
        int action;
        // Phase 3 already carries an action code in key; other phases translate the raw key with
        // Resources.toKeyChar.
        if (phase == 3) {
            action = key;
        } else {
            action = Resources.toKeyChar(key);
        }
        if (phase == 2) {
            return;
        }
        // Phase 2 returned above without queueing; phase 0 arms the repeat timer and any other phase
        // cancels it.
        if (phase == 0) {
            repeatTimer = 200L;
            repeatKey = key;
            repeatAction = action;
        } else {
            repeatTimer = 0L;
        }

        queueEvent(0, phase, key, action);
    }

    private static void queueEvent(int kind, int phase, int key, int action) {
        synchronized (eventQueue) {
            // Once four events are waiting, a new one is dropped.
            if (eventCount < 16) {
                eventQueue[eventCount++] = 0;
                eventQueue[eventCount++] = phase;
                eventQueue[eventCount++] = key;
                eventQueue[eventCount++] = action;
            }
        }
    }

    public static void markPaused() {
        pauseState = 2;
    }

    public static void init() {
        ResourceLoader.init();
        ScreenGraphics.initCanvas(Resources.getWidth(), Resources.getHeight());
    }

    public static void markReady() {
        ready = true;
    }

    public static void enterMode(int mode) {
        ScreenStack.initScreen(mode);
        // pendingId is passed to ScreenStack.handleCommand once, by the next clearState.
        pendingId = mode;
        ResourceLoader.refresh();
    }

    /**
     * Replays the pending command, rebuilds the command list from commandStack, then resets timing so
     * the next frame does not see the load time as elapsed.
     */
    public static void clearState() {
        if (pendingId != 0) {
            ScreenStack.handleCommand(pendingId);
            pendingId = 0;
        }
        Resources.clearCommands();
        for (int i = 0; i < commandCount; i++) {
            Resources.addCommand(commandStack[i], 0);
        }
        countdown = 0;
        elapsed = 0;
        pauseState = 0;
        GameMidlet.instance.resetTiming();
    }

    public static boolean hasPauseCommand() {
        boolean result = false;
        for (int i = 0; i < commandCount; i++) {
            // Command 9 is the same action code that dispatchKey treats as a pause request.
            if (commandStack[i] == 9) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static void setListener(HighScoreScreen listener) {
        GameCore.listener = listener;
    }
}
