/*
 * Runs a MIDlet game loop in which each frame is one call of run, scheduled again through
 * Display.callSerially. startApp starts or resumes the loop. pauseApp and destroyApp set flags
 * that stop run from scheduling the next frame, and callPending, guarded by the object lock, keeps
 * startApp from scheduling a run while one is pending. Frame durations are smoothed over the last
 * eight frames and passed to the subclass's tick, while onStateChange reports lifecycle states to
 * the subclass.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
    private long lastTime;
    private int frameIndex;
    /**
     * Ring of the last eight frame durations in milliseconds; accumulated holds their sum with
     * each capped at 500.
     */
    private int[] frameTimes;
    private int accumulated;
    private boolean started;
    private boolean initialized;
    protected boolean destroyed;
    private boolean destroyRequested;
    private boolean paused;
    private boolean resumePending;
    private boolean callPending;
    /**
     * Set by the constructor so static code such as GameCore.clearState and openLink can reach the
     * running MIDlet.
     */
    static GameMidlet instance;
    /**
     * When set, the next frame skips the trial timeout update; run clears it every frame.
     */
    static boolean skipFrame;

    protected GameMidlet() {
        instance = this;
        Resources.setMidlet(this);
    }

    public void run() {
        try {
            if (!initialized) {
                // frameTimes must exist before resetTiming, which fills it.
                frameTimes = new int[8];
                resetTiming();
                Resources.initialize();
                onStateChange(2);
                initialized = true;
            }
            // Set by startApp; finishing the resume here runs onStateChange(1) on the serial event
            // thread between frames.
            if (resumePending) {
                onStateChange(1);
                Resources.setState(1);
                paused = false;
                resumePending = false;
                Resources.refresh();
            }
            if (!paused && !destroyed) {
                GameMidlet midlet = this;
                long now;
                int elapsed = (int) ((now = System.currentTimeMillis()) - midlet.lastTime);
                midlet.lastTime = now;
                // The oldest sample is removed and the new one added, each capped at 500 ms. ticks
                // is their mean: after resetTiming the sum 320 gives 40, and a single 1000 ms
                // stall makes it 320 - 40 + 500 = 780, so ticks is only 97.
                midlet.accumulated -= Math.min(midlet.frameTimes[midlet.frameIndex], 500);
                midlet.accumulated += Math.min(elapsed, 500);
                midlet.frameTimes[midlet.frameIndex] = elapsed;
                midlet.frameIndex = midlet.frameIndex + 1 & 7;
                int ticks = midlet.accumulated >> 3;
                if (!skipFrame) {
                    TrialManager trial = Resources.getTrialManager();
                    GameMidlet midlet1 = this;
                    int prev;
                    // frameIndex has already advanced, so the previous slot holds the frame just
                    // measured; slot 0 wraps back to 7.
                    if ((prev = frameIndex - 1) < 0) prev = 7;
                    int prevFrame = midlet1.frameTimes[prev];

                    TrialManager trial1 = trial;
                    // While a trial exit is pending, frame time adds up in pageCount. Once it
                    // passes timeoutMs, the exit flag is cleared, screenIndex is set to 1 and
                    // state 5 is reported.
                    if (trial.exitPending) {
                        if (trial1.timeoutMs != 0) {
                            trial1.pageCount += prevFrame;
                            if (trial1.pageCount > trial1.timeoutMs) {
                                trial1.screenIndex = 1;
                                trial1.exitPending = false;
                                instance.onStateChange(5);
                            }
                        }
                    }
                }
                skipFrame = false;
                tick(ticks);
                Resources.setState(2);
                Resources.refresh();
            }
            Thread.sleep(10L);
        } catch (Exception e) {
            // a failed frame is skipped; the loop is rescheduled below
        } finally {
            // The next frame is scheduled even after an exception, so one failing frame does not
            // stop the loop. A paused or destroyed MIDlet leaves it unscheduled.
            if (!destroyed && !paused) {
                Display.getDisplay(this).callSerially(this);
            } else {
                synchronized (this) {
                    // A resume that came while this frame ran found the loop still pending.
                    if (!destroyed && resumePending) {
                        Display.getDisplay(this).callSerially(this);
                    } else {
                        callPending = false;
                    }
                }
            }
        }
        // destroyed without destroyRequested comes from destroyApp(false), for example through
        // openLink; the state-3 report and notifyDestroyed then happen here at the end of a frame.
        if (destroyed && !destroyRequested) {
            Resources.stopSounds();
            Resources.stopMusic();
            onStateChange(3);
            notifyDestroyed();
        }
    }

    protected void destroyApp(boolean force) {
        Resources.stopSounds();
        Resources.stopMusic();
        destroyRequested = force;
        destroyed = true;
        // Only a forced destroy reports state 3 at once; otherwise run reports it.
        if (force) {
            onStateChange(3);
        }
    }

    protected void pauseApp() {
        if (!paused) {
            Resources.suspendMedia();
            Resources.stopSounds();
            onStateChange(0);
            Resources.setState(0);
            paused = true;
        }
    }

    protected void startApp() {
        if (started && paused) {
            // Resetting lastTime keeps the length of the pause out of the first resumed frame's
            // duration.
            lastTime = System.currentTimeMillis();
            resumePending = true;
            synchronized (this) {
                if (paused && !callPending) {
                    callPending = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
        } else if (!started) {
            Resources.setVisible(true);
            synchronized (this) {
                if (!callPending) {
                    callPending = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    public abstract void render(Graphics graphics);

    public abstract void tick(int delta);

    public abstract void onEvent(int kind, int code);

    public abstract void onStateChange(int state);

    public abstract String[][] loadStrings();

    public abstract String getString(int id);

    protected final void resetTiming() {
        lastTime = System.currentTimeMillis();
        frameIndex = 0;
        // Eight 40 ms samples summing to 320 make the first smoothed delta 40.
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 40;
        }
        accumulated = 320;
    }

    public static boolean openLink(String url) {
        boolean ok = true;
        try {
            // After the platform request the MIDlet asks to close itself; an exception from either
            // call makes the result false.
            instance.platformRequest(url);
            instance.destroyApp(false);
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }
}
