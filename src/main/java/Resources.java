import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The device layer: display, keys, soft-key commands, records, properties, resources, languages
 * and sound.
 */
public final class Resources {
    /**
     * JAD keys of the application properties, by the index that getProperty takes.
     */
    private static final String[] KEYS = {
        null, null, "DC-Carrier", null, null, "DC-More-Games", null, "DC-Default-Language", null, null,
        "DC-Buy-Link", "DC-Trial-Seconds", "DC-Launch-Limit", null, null, null, "DC-Key-Sequence"
    };

    private static GameMidlet midlet;
    private static final View canvas = new View();
    /**
     * The canvas paints nothing until setState(2) marks the first finished frame.
     */
    private static boolean framed;

    // Per command id: the text id of its label (0x30040 + id unless defined) and its kind
    // (0 confirm, 1 back), which getCommandKind answers.
    private static final int[] commandTexts = new int[40];
    /**
     * Command ids run from 0 to 39; larger ids overrun these tables.
     */
    private static final int[] commandKinds = new int[40];
    // The commands on the left (confirm) and right (back) soft keys, -1 for none. A full-screen
    // canvas gets the soft keys as raw key codes, so the canvas labels and dispatches them itself.
    private static final int[] softKeys = {-1, -1};

    private static final Hashtable images = new Hashtable();
    /**
     * applyLanguage swaps in a whole new table, so a lookup sees either the old texts or the new
     * ones.
     */
    private static Hashtable texts = new Hashtable();
    private static String[][] entries;
    /** The code of the language applied last; null before the first. */
    private static String language;

    // Volume 0 (off) to 5; MMAPI levels are volume * 20.
    private static int volume = 3;
    private static Player music;
    private static int musicId = -1;
    private static int musicLoops;
    private static Player sound;
    private static boolean suspended;

    private static TrialManager trialManager;
    private static HighScoreScreen highScoreScreen;

    static {
        for (int i = 0; i < 40; i++) {
            commandTexts[i] = 0x30040 + i;
        }
        // Commands 5, 6, 7 and 9 go back; every other command confirms unless defineCommand
        // changes it.
        commandKinds[5] = commandKinds[6] = commandKinds[7] = commandKinds[9] = 1;
    }

    /**
     * The full-screen canvas: paints the game's frame and the soft-key labels, and passes keys and
     * soft-key commands to the game.
     */
    private static final class View extends Canvas {
        View() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            if (framed) {
                // The game frame is drawn first and the labels on top of it, each with a shadow 1
                // pixel down and right.
                GameMidlet.instance.render(g);
                g.setFont(Font.getDefaultFont());
                for (int i = 0; i < 2; i++) {
                    if (softKeys[i] >= 0) {
                        String label = getText(commandTexts[softKeys[i]]);
                        int x = i == 0 ? 2 : getWidth() - 2;
                        int anchor = Graphics.BOTTOM | (i == 0 ? Graphics.LEFT : Graphics.RIGHT);
                        g.setColor(0);
                        g.drawString(label, x + 1, getHeight() - 1, anchor);
                        g.setColor(0xFFFFFF);
                        g.drawString(label, x, getHeight() - 2, anchor);
                    }
                }
            }
        }

        protected void keyPressed(int keyCode) {
            // An assigned soft key reaches the game only as a phase 3 command; its release and
            // repeats are dropped. A soft key with no command passes as an ordinary key.
            int command = softKey(keyCode);
            if (command >= 0) {
                GameMidlet.instance.onEvent(3, command);
            } else {
                GameMidlet.instance.onEvent(0, keyCode);
            }
        }

        protected void keyReleased(int keyCode) {
            if (softKey(keyCode) < 0) {
                GameMidlet.instance.onEvent(1, keyCode);
            }
        }

        protected void keyRepeated(int keyCode) {
            if (softKey(keyCode) < 0) {
                GameMidlet.instance.onEvent(2, keyCode);
            }
        }

        /**
         * The command on the soft key with this key code (-6 left, -7 right), else -1.
         */
        private static int softKey(int keyCode) {
            return keyCode == -6 ? softKeys[0] : keyCode == -7 ? softKeys[1] : -1;
        }
    }

    static void setMidlet(GameMidlet m) {
        midlet = m;
    }

    /**
     * Loads the texts of the default language before the first frame.
     */
    static void initialize() {
        if (getLanguages().length > 0) {
            // getLanguages() must run first, because it fills entries lazily.
            applyLanguage(entries[getLanguageIndex()][1]);
        }
    }

    static void setVisible(boolean visible) {
        Display.getDisplay(midlet).setCurrent(visible ? canvas : null);
    }

    /**
     * 0 paused, 1 resumed (the canvas is shown again), 2 a frame is done (painting starts).
     */
    static void setState(int state) {
        if (state == 1) {
            setVisible(true);
        } else if (state == 2) {
            framed = true;
        }
    }

    static void refresh() {
        canvas.repaint();
        // The frame is painted before this returns.
        canvas.serviceRepaints();
    }

    /**
     * Silences the music while the trial dialogs are up; resume plays it again.
     */
    static void suspend() {
        suspended = true;
        suspendMedia();
    }

    static void resume() {
        suspended = false;
        // suspendMedia keeps musicId, so the track plays again here from its start.
        if (musicId >= 0) {
            playMusic(musicId, musicLoops);
        }
    }

    static int getWidth() {
        return canvas.getWidth();
    }

    static int getHeight() {
        return canvas.getHeight();
    }

    static int getSoftKeyHeight() {
        // This is the soft-key label height plus 4.
        return Font.getDefaultFont().getHeight() + 4;
    }

    /**
     * Digits stay as they are; the arrows and fire become '2', '4', '6', '8' and '5'.
     */
    static int toKeyChar(int keyCode) {
        // Game actions are checked first, so a key mapped to an action gives its character. Any
        // other key is returned as its raw code.
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                return '2';
            case Canvas.LEFT:
                return '4';
            case Canvas.FIRE:
                return '5';
            case Canvas.RIGHT:
                return '6';
            case Canvas.DOWN:
                return '8';
        }
        return keyCode;
    }

    /**
     * The kind of a command: 0 confirms, 1 goes back.
     */
    static int getCommandKind(int command) {
        return commandKinds[command];
    }

    static void clearCommands() {
        softKeys[0] = softKeys[1] = -1;
    }

    /**
     * Shows the command on the soft key of its kind: confirm on the left, back on the right. The
     * slot is not used.
     */
    static void addCommand(int command, int slot) {
        // A command replaces any earlier one of the same kind; at most one command is shown per
        // side.
        softKeys[commandKinds[command]] = command;
    }

    /**
     * Sets a command's label text and kind (kind: 0 confirm, 1 back). The label shows no image.
     */
    static void defineCommand(int command, int textId, Image image, int kind) {
        // Only the label and the kind are kept; image is dropped.
        commandTexts[command] = textId;
        commandKinds[command] = kind;
    }

    static String getText(int id) {
        String text = (String) texts.get(new Integer(id));
        // A missing id gives "" rather than null.
        return text == null ? "" : text;
    }

    /**
     * Replaces {0}, {1}, ... in the template with the values.
     */
    static String format(String template, String[] values) {
        StringBuffer out = new StringBuffer();
        int from = 0;
        int at;
        // Every '{' starts a placeholder of exactly three characters, so indexes run from 0 to 9
        // only. Example: "Score {0}" with {"12"} gives "Score 12".
        while ((at = template.indexOf('{', from)) >= 0) {
            out.append(template.substring(from, at)).append(values[template.charAt(at + 1) - '0']);
            from = at + 3;
        }
        return out.append(template.substring(from)).toString();
    }

    static byte[] readBytes(int id) {
        return read(name(id, ".bin"));
    }

    static DataInputStream openStream(int id) {
        InputStream in = Resources.class.getResourceAsStream(name(id, ".bin"));
        return in == null ? null : new DataInputStream(in);
    }

    static Image getImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        byte[] data;
        // Loaded images are cached by id. A missing image is not cached and is looked up again on
        // each call.
        if (image == null && (data = read(name(id, ".png"))) != null) {
            image = Image.createImage(data, 0, data.length);
            images.put(key, image);
        }
        return image;
    }

    static void clearCache() {
        // The next getImage of any id reads it again.
        images.clear();
    }

    static String getProperty(int index) {
        return midlet.getAppProperty(KEYS[index]);
    }

    /**
     * The languages as {display name, code}, in the order of /lang/languages.txt.
     */
    static String[][] getLanguages() {
        if (entries == null) {
            Vector lines = readLines("/lang/languages.txt");
            entries = new String[lines.size()][];
            for (int i = 0; i < entries.length; i++) {
                String line = (String) lines.elementAt(i);
                int eq = line.indexOf('=');
                // Example: "en=English" becomes {"English", "en"}.
                entries[i] = new String[] {line.substring(eq + 1), line.substring(0, eq)};
            }
        }
        return entries;
    }

    /**
     * The index of the language in use (before the first, the one whose code property 7 names),
     * else 0.
     */
    static int getLanguageIndex() {
        // Property 7 is read only while no language has been applied.
        String code = language != null ? language : getProperty(7);
        for (int i = 0; i < getLanguages().length; i++) {
            if (entries[i][1].equals(code)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Makes the language with this code current: its texts come from /lang/CODE.txt.
     */
    static void applyLanguage(String code) {
        language = code;
        Vector lines = readLines("/lang/" + code + ".txt");
        texts = new Hashtable();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int eq = line.indexOf('=');
            // Keys are hex and the text is everything after the first '=', so a text may itself
            // contain '='. Example: "1F=Quit" stores "Quit" under 31.
            texts.put(Integer.valueOf(line.substring(0, eq), 16), line.substring(eq + 1));
        }
    }

    static int getVolume() {
        return volume;
    }

    /**
     * Sets the volume; the current music restarts at the new level (or stays off at 0).
     */
    static void setVolume(int value) {
        volume = value;
        // The track restarts from its beginning.
        if (musicId >= 0) {
            playMusic(musicId, musicLoops);
        }
    }

    static void play(int id, int loops) {
        // Only one sound plays at a time. The previous one stops even at volume 0.
        stopSounds();
        if (volume > 0) {
            sound = start(id, loops);
        }
    }

    static void playMusic(int id, int loops) {
        // The track is remembered even when it stays silent, so resume and setVolume can start it
        // later.
        suspendMedia();
        musicId = id;
        musicLoops = loops;
        if (volume > 0 && !suspended) {
            music = start(id, loops);
        }
    }

    static void stopMusic() {
        suspendMedia();
        musicId = -1;
    }

    static void stopSounds() {
        if (sound != null) {
            sound.close();
            sound = null;
        }
    }

    /**
     * Stops the music but keeps the track, which playMusic or resume start again.
     */
    static void suspendMedia() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    /**
     * A player for /r/GGEEEE.wav, started; loops -1 repeats for ever. MicroEmulator's players have
     * no VolumeControl, so there the volume is only on or off.
     */
    private static Player start(int id, int loops) {
        Player player = null;
        try {
            // A missing resource fails here, and the catch below keeps it silent.
            player = Manager.createPlayer(new ByteArrayInputStream(read(name(id, ".wav"))), "audio/x-wav");
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 20);
            }
            // A player plays once by default, so only other counts are set.
            if (loops != 1) {
                player.setLoopCount(loops);
            }
            player.start();
        } catch (Exception e) {
            // a missing or unplayable sound stays silent
        }
        return player;
    }

    /**
     * The record is the only record of the record store of that name; null when there is none.
     */
    static byte[] loadRecord(String name) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() > 0) {
                // RMS record ids start at 1, so the first record is number 1.
                data = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // no such record
        }
        return data;
    }

    /**
     * Writes the record; null data deletes it. The mode is not used.
     */
    static void saveRecord(String name, byte[] data, int mode) {
        try {
            if (data == null) {
                // Deleting removes the whole store.
                RecordStore.deleteRecordStore(name);
                return;
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first save adds record 1, and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // nothing to delete, or the store is full
        }
    }

    static void saveRecord(String name, byte[] data) {
        saveRecord(name, data, 0);
    }

    static TrialManager getTrialManager() {
        // The manager is made on first use and shared after that.
        if (trialManager == null) {
            trialManager = new TrialManager();
        }
        return trialManager;
    }

    static HighScoreScreen getHighScoreScreen() {
        if (highScoreScreen == null) {
            highScoreScreen = new HighScoreScreen();
        }
        return highScoreScreen;
    }

    /**
     * /r/ plus the id as six lower-case hex digits plus the extension.
     */
    private static String name(int id, String ext) {
        String hex = Integer.toHexString(id);
        // Example: id 0x1A3 gives "/r/0001a3" plus the extension.
        return "/r/000000".substring(0, 9 - hex.length()) + hex + ext;
    }

    private static byte[] read(String name) {
        InputStream in = Resources.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The loop ends when read returns -1 at end of stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The non-empty lines of a UTF-8 text resource that do not start with #.
     */
    private static Vector readLines(String name) {
        Vector lines = new Vector();
        byte[] data = read(name);
        if (data != null) {
            try {
                String text = new String(data, "UTF-8");
                int from = 0;
                while (from < text.length()) {
                    int end = text.indexOf('\n', from);
                    if (end < 0) {
                        end = text.length();
                    }
                    // trim also drops the carriage return of CRLF line ends.
                    String line = text.substring(from, end).trim();
                    if (line.length() > 0 && line.charAt(0) != '#') {
                        lines.addElement(line);
                    }
                    from = end + 1;
                }
            } catch (IOException e) {
                // not UTF-8: no lines
            }
        }
        return lines;
    }
}
