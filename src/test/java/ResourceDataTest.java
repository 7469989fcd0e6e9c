/*
 * Checks that every text, image, table, animation and sound the game code asks for resolves to
 * usable data. The class setup applies English, initialises ResourceLoader, sets up a 240x320
 * canvas and fills Animator.data, which all the tests share. The resource tables are read as
 * four-byte ints, and the tests check their lengths against the counts their readers take. The
 * slot test loads screen 3's resources frame by frame before checking sizes, and the language test
 * switches to the second language and back to English at its end.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data the code asks for resolves through ResourceLoader and Resources' look-ups.
 */
public class ResourceDataTest {
    /** Game texts the code shows through ResourceLoader.getText. */
    static final int[] NAMES = {13, 14, 15, 17, 18, 19, 20, 25, 26, 27, 28, 29, 33, 36, 37, 38, 39, 40, 41, 42,
        43, 44, 45, 46, 48, 49, 50, 51, 52, 53, 54, 55, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 77};
    /** Shell texts the code shows through Resources.getText. */
    static final int[] TEXTS = {18, 19, 38, 40, 41, 0x30015, 0x30016, 0x30017, 0x30018, 0x30019, 0x3001A,
        0x3001B, 0x3001C, 0x3001D, 0x3001E, 0x3001F, 0x30020, 0x30021};
    /** ScreenGraphics images drawn by a fixed index, with the size the layout expects (0 = free). */
    static final int[][] IMAGES = {{49, 0, 0}, {68, 120, 186}, {69, 34, 34}, {70, 34, 34}, {71, 34, 34},
        {72, 34, 34}, {73, 34, 34}, {74, 34, 34}, {75, 34, 34}, {76, 34, 34}, {77, 50, 54}, {78, 40, 40},
        {197, 0, 24}, {198, 0, 0}, {224, 22, 20}, {225, 22, 20}, {229, 0, 0}, {230, 0, 0}, {231, 0, 0},
        {233, 278, 58}, {237, 296, 54}, {241, 328, 0}, {242, 12, 20}, {243, 12, 20}, {244, 22, 20},
        {245, 22, 20}, {251, 32, 0}, {252, 52, 82}, {253, 124, 154}, {254, 124, 132}, {255, 124, 118},
        {256, 168, 94}, {257, 168, 96}, {258, 168, 100}, {259, 76, 0}, {260, 132, 92}, {261, 54, 58},
        {262, 54, 58}, {263, 54, 58}, {271, 22, 32}, {272, 22, 32}};
    /** Animations the code plays. */
    static final int[] ANIMS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 16, 17, 18, 19, 20, 23, 24, 25, 26,
        27, 28};

    @BeforeClass
    public static void load() {
        TestDevice.start();
        Resources.applyLanguage("en");
        ResourceLoader.init();
        ScreenGraphics.initCanvas(240, 320);
        // Animator.data holds four ints per animation: the tests read index 4*a as its time and
        // 4*a+1 as its frame count.
        Animator.data = ResourceLoader.getInts(1);
    }

    @Test
    public void tablesHaveTheLengthsTheReadersTake() {
        int[][] idAndLength = {{0x360001, 48}, {0x3B000A, 3}, {0x3B0009, 78}, {0x3B000B, 273}, {0x3B000C, 12},
            {0x3B000D, 2}};
        for (int i = 0; i < idAndLength.length; i++) {
            // Each pair is a resource id and the number of ints its reader takes, so the byte
            // length is four times that, e.g. 48 ints give 192 bytes.
            assertEquals(idAndLength[i][1] * 4, Resources.readBytes(idAndLength[i][0]).length);
        }
        // 29 records of four ints, one for each animation index 0..28 that ANIMS draws from.
        assertEquals(29 * 4, Animator.data.length);
        assertEquals(0, ResourceLoader.getInts(0).length);
    }

    @Test
    public void theSlotsLoadEveryTextAndImageTheCodeUses() {
        // Before loading, a text is read straight through; an unused code has no text.
        assertTrue(ResourceLoader.getText(13).length() > 0);
        assertNull(ResourceLoader.getText(0));
        ScreenStack.initScreen(3);
        assertTrue(ResourceLoader.countFrames() > 0);
        // loadResources is called once per frame until countFrames reaches zero; the guard fails
        // the test after 100 calls instead of looping forever.
        for (int guard = 0; ResourceLoader.countFrames() > 0; guard++) {
            assertTrue(guard < 100);
            ResourceLoader.loadResources();
        }
        for (int i = 0; i < NAMES.length; i++) {
            assertTrue("name " + NAMES[i], ResourceLoader.getText(NAMES[i]).length() > 0);
        }
        for (int i = 0; i < IMAGES.length; i++) {
            int[] e = IMAGES[i];
            assertNotNull("image " + e[0], ScreenGraphics.getImage(e[0]));
            // A zero in IMAGES skips that dimension, e.g. {197, 0, 24} checks only the height.
            assertTrue("image " + e[0], e[1] == 0 || ScreenGraphics.getImageWidth(e[0]) == e[1]);
            assertTrue("image " + e[0], e[2] == 0 || ScreenGraphics.getImageHeight(e[0]) == e[2]);
        }
        for (int k = 0; k < 10; k++) {
            // a tile kind: unselected 50x54 at 96+5k, selected 50x70 at 146+5k, clearing frames +2..+4
            assertEquals(54, ScreenGraphics.getImageHeight(96 + 5 * k));
            assertEquals(70, ScreenGraphics.getImageHeight(146 + 5 * k));
            for (int f = 2; f < 5; f++) {
                assertEquals(50, ScreenGraphics.getImageWidth(146 + 5 * k + f));
            }
        }
        for (int i = 0; i < ANIMS.length; i++) {
            int a = ANIMS[i];
            // Frames of an animation are consecutive images starting at getFirstImage, so each of
            // its frame-count images must load.
            for (int f = 0; f < Animator.data[4 * a + 1]; f++) {
                assertNotNull("anim " + a, ScreenGraphics.getImage(Animator.getFirstImage(a) + f));
            }
        }
        // The middle-row line is drawn with 4 frames whatever its record says.
        assertNotNull(ScreenGraphics.getImage(Animator.getFirstImage(26) + 3));
    }

    @Test
    public void spritesEndAndActorsLoop() {
        // Sprites are removed when their animation ends; the cursor and the actors must not end.
        int[] sprite = Animator.create(0, 0, 16);
        // step returns true once the sprite's animation has ended: not at time 0, but at the time
        // held in its record at 4*16.
        assertFalse(Animator.step(0, sprite));
        assertTrue(Animator.step(Animator.data[4 * 16], sprite));
        int[] cursor = Animator.create(0, 0, 11);
        // The cursor animation, stepped every 20 ms for five seconds, never reports an end.
        for (int t = 0; t < 5000; t += 20) {
            assertFalse(Animator.step(t, cursor));
        }
        // The flake waves step by two thirds of animation 18's time.
        assertTrue(2 * Animator.data[72] / 3 > 0);
    }

    @Test
    public void everyTextIsInBothLanguages() throws Exception {
        String[][] entries = Resources.getLanguages();
        assertEquals(2, entries.length);
        Vector ids = new Vector();
        InputStream in = ResourceDataTest.class.getResourceAsStream("/lang/en.txt");
        String[] lines = new String(readAll(in), "UTF-8").split("\n");
        for (int i = 0; i < lines.length; i++) {
            // Empty lines and lines starting with '#' are skipped; the id is the hex text before
            // '='.
            if (lines[i].length() > 0 && lines[i].charAt(0) != '#') {
                ids.addElement(Integer.valueOf(lines[i].substring(0, lines[i].indexOf('=')), 16));
            }
        }
        for (int i = 0; i < TEXTS.length; i++) {
            assertTrue("text " + Integer.toHexString(TEXTS[i]), ids.contains(Integer.valueOf(TEXTS[i])));
        }
        String[] en = new String[ids.size()];
        for (int i = 0; i < en.length; i++) {
            en[i] = Resources.getText(((Integer) ids.elementAt(i)).intValue());
        }
        // entries[1][1] is the second language's code, and text 0x30016 must read back as that
        // code.
        Resources.applyLanguage(entries[1][1]);
        for (int i = 0; i < en.length; i++) {
            String de = Resources.getText(((Integer) ids.elementAt(i)).intValue());
            assertTrue("de " + ids.elementAt(i), de.length() > 0);
            assertEquals("placeholders of " + ids.elementAt(i), marks(en[i]), marks(de));
        }
        assertEquals(entries[1][1], Resources.getText(0x30016));
        // English is restored because the language is static and the other tests expect English
        // texts.
        Resources.applyLanguage("en");
    }

    @Test
    public void moreGamesTableSplashAndSoundsResolve() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Resources.readBytes(0x360006)));
        // The table starts with a one-byte entry count, then four ints per entry: one skipped, a
        // text id, an image id that gives no image, and an image id that must load.
        int n = in.readByte();
        assertTrue(n > 0);
        for (int i = 0; i < n; i++) {
            in.readInt();
            assertTrue(Resources.getText(in.readInt()).length() > 0);
            assertNull(Resources.getImage(in.readInt()));
            assertNotNull(Resources.getImage(in.readInt()));
        }
        assertEquals(12, Resources.getImage(0x360004).getWidth());
        assertEquals(12, Resources.getImage(0x360005).getWidth());
        Image splash = Resources.getImage(0x30000);
        assertTrue(splash.getWidth() <= 176 && Resources.getImage(0x20000).getHeight() <= 220);
        int[] sounds = {0x340000, ResourceLoader.getSoundId(1), ResourceLoader.getSoundId(9)};
        for (int i = 0; i < sounds.length; i++) {
            // A sound id maps to a hex file name, e.g. 0x340000 gives /r/340000.wav, whose first
            // four bytes must be the RIFF header.
            String name = "/r/" + Integer.toHexString(sounds[i]) + ".wav";
            byte[] wav = readAll(ResourceDataTest.class.getResourceAsStream(name));
            assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        }
    }

    /** The #NAME# and {n} placeholders of a text, in order. */
    private static String marks(String text) {
        StringBuffer out = new StringBuffer();
        // Text between pairs of '#' lands at odd indexes, e.g. "Hi #NAME#!" gives NAME; only {0}
        // is then recorded, as true or false, so "Hi #NAME#!" yields "NAME false".
        String[] parts = text.split("#");
        for (int i = 1; i < parts.length; i += 2) {
            out.append(parts[i]).append(' ');
        }
        return out.append(text.indexOf("{0}") >= 0).toString();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // The loop ends when read returns -1 at the end of the stream, or 0.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
