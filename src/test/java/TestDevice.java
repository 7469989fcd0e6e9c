import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's default device without a window, with the record store in memory, so
 * that tests can run the game's code on the real MIDP classes.
 */
final class TestDevice {
    private static Common emulator;

    /**
     * Built once and shared by every test class in the JVM; synchronized so two callers cannot
     * each build one.
     */
    static synchronized Common start() {
        if (emulator == null) {
            // Set before the J2SE display and font classes are created, so no window is needed.
            System.setProperty("java.awt.headless", "true");
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name) { return TestDevice.class.getResourceAsStream(name); }
                // Links open nothing on this device.
                public boolean platformRequest(String url) { return false; }
            };
            emulator = new Common(context);
            // An in-memory record store survives between tests in one JVM, which is why tests
            // delete their records and saves.
            emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        return emulator;
    }

    /**
     * Starts the game as the MIDlet's first frame does, then loads the resources that the main
     * menu's play marks, so that screens 1 and 3 can run.
     */
    static synchronized void startGame() {
        start();
        DCThreesome midlet = new DCThreesome();
        Resources.initialize();
        midlet.onStateChange(2);
        GameCore.enterMode(3);
        // The frame count is read once, and exactly that many loading frames run.
        for (int frames = ResourceLoader.countFrames(); frames > 0; --frames) {
            ResourceLoader.loadResources();
        }
    }

    /** The main menu's play without a save: screen 0 starts screen 1 on the mode menu. */
    static void play() {
        // Clearing the save first makes play land on the mode menu instead of resuming a level.
        GameCore.resetGame();
        ScreenStack.handleCommand(3);
        GameCore.update(0);
    }

    /** The quick game of that variant, chosen on the mode menu, past its first-time text. */
    static void quickGame(int variant) {
        play();
        // Variant + 1 presses of key 8 (code 56); for example, variant 2 takes three presses.
        for (int i = 0; i <= variant; ++i) {
            ScreenStack.dispatchKey(0, 56);
        }
        ScreenStack.dispatchKey(0, 53);
        // The second 5 closes the first-time text, which appears only when it is shown.
        if (InputSequence.isActive()) {
            ScreenStack.dispatchKey(0, 53);
        }
    }

    /** Runs frames until the board is back in play state 1 with nothing moving. */
    static void settle() {
        // The 2000-frame cap turns a board that never settles into a failed assert instead of a
        // hang.
        for (int frame = 0; frame < 2000 && (GameMap.getState() != 1 || PuzzleBoard.isBusy() || GameScene.hasAnimations()); ++frame) {
            ScreenStack.tick();
        }
    }
}
