import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The device layer (skeleton): display, keys, soft-key commands, records, properties, resources,
 * languages and sound.
 */
public final class Resources {
    static void setMidlet(GameMidlet midlet) {}
    static void initialize() {}
    static void setVisible(boolean visible) {}
    static void setState(int state) {}
    static void refresh() {}
    static void suspend() {}
    static void resume() {}
    static int getWidth() { return 240; }
    static int getHeight() { return 320; }
    static int getSoftKeyHeight() { return 20; }
    static int toKeyChar(int keyCode) { return 0; }
    static int getGameAction(int key) { return -1; }
    static void clearCommands() {}
    static void addCommand(int command, int slot) {}
    static void defineCommand(int command, int textId, Image image, int flags) {}
    static String getText(int id) { return ""; }
    static String format(String template, String[] values) { return template; }
    static byte[] readBytes(int id) { return null; }
    static DataInputStream openStream(int id) { return null; }
    static Image getImage(int id) { return null; }
    static void clearCache() {}
    static String getProperty(int index) { return null; }
    static String[][] getEntries() { return new String[][] {{"English", "en"}}; }
    static int getDefaultIndex() { return 0; }
    static void applyEntry(String code) {}
    static int getSetting() { return 0; }
    static void setSetting(int volume) {}
    static void play(int id, int loops) {}
    static void playMusic(int id, int loops) {}
    static void stopMusic() {}
    static void stopSounds() {}
    static void suspendMedia() {}
    static byte[] loadRecord(String name) { return null; }
    static void saveRecord(String name, byte[] data, int mode) {}
    static void saveRecord(String name, byte[] data) {}
    static TrialManager getTrialManager() { return null; }
    static HighScoreScreen getHighScoreScreen() { return null; }
}
