/**
 * The screen-1 controller (skeleton): mode 0 the mode menu, mode 1 the level map.
 */
public final class TitleScreen {
    static int mode;
    static void prepare() {}
    static void enter() {}
    static void enter(int newMode, boolean returning) {}
    static void handleKey(int kind, int action) {}
    static void tick() {}
    static void paint() {}
    static void stop() {}
}
