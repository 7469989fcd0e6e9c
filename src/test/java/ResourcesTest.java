import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

public class ResourcesTest {
    private JadProperties jad;

    /**
     * MicroEmulator answers getAppProperty from the JAD its Common holds; the shipped JAD is read
     * into it (the field has no setter).
     */
    @Before
    public void loadShippedJad() throws Exception {
        Field field = Common.class.getDeclaredField("jad");
        field.setAccessible(true);
        // start() returns the one Common shared by the JVM, so attributes read here stay until
        // clear() empties them.
        jad = (JadProperties) field.get(TestDevice.start());
        FileInputStream in = new FileInputStream("src/main/jad/dcthreesome.jad");
        jad.read(in);
        in.close();
        new DCThreesome();
    }

    @After
    public void clear() {
        jad.clear();
        // Deleting the launch-count record lets each test start without a count; initialize() then
        // runs again on the cleared JAD.
        Resources.saveRecord("pc", null);
        Resources.initialize();
    }

    /**
     * Saving null deletes the record, so the launch count starts again at one.
     */
    @Test
    public void aDeletedLaunchCountStartsAgain() {
        Resources.saveRecord("pc", new byte[] {9}, 1);
        Resources.saveRecord("pc", null, 1);
        assertNull(Resources.loadRecord("pc"));
        // With no record, this start writes a count of 1 and shows screen 0.
        assertEquals(0, new TrialManager().screenIndex);
        assertArrayEquals(new byte[] {1}, Resources.loadRecord("pc"));
    }

    @Test
    public void shippedJadPutsTheTrialInForce() {
        int limit = Integer.parseInt(Resources.getProperty(12));
        // Stored one below the limit: the next start reaches the limit and still shows screen 0,
        // and the one after passes it and shows screen 1.
        Resources.saveRecord("pc", new byte[] {(byte) (limit - 1)});
        TrialManager last = new TrialManager();
        assertTrue(last.hasLink);
        assertTrue(last.timeoutMs > 0);
        assertEquals(0, last.screenIndex);
        TrialManager over = new TrialManager();
        assertEquals(1, over.screenIndex);
        assertArrayEquals(new byte[] {(byte) (limit + 1)}, Resources.loadRecord("pc"));
    }

    /** A start past the limit stays past it: the one-byte count must not wrap back under it. */
    @Test
    public void aCountPastTheLimitStaysPastIt() {
        jad.getMainAttributes().putValue("DC-Launch-Limit", "2");
        // 127 is the largest signed byte. Adding one as a byte would give -128, which is under the
        // limit of 2, so two starts are checked.
        Resources.saveRecord("pc", new byte[] {127});
        assertEquals(1, new TrialManager().screenIndex);
        assertEquals(1, new TrialManager().screenIndex);
    }

    /** A "nolink" entry of the more-games links stays one (it opens nothing); a link gets its parameters. */
    @Test
    public void moreGamesLinksKeepNolink() {
        // Entries are separated by "!.!".
        jad.getMainAttributes().putValue("DC-More-Games", "http://localhost/?id=1!.!nolink");
        String[] links = MenuScreen.loadLinks();
        // 196630 is 0x30016, the applied language's code.
        assertEquals("http://localhost/?id=1&aid=1101&clk=0&car=demo&lng=" + Resources.getText(196630), links[0]);
        assertEquals("nolink", links[1]);
    }

    @Test
    public void textsComeFromTheAppliedLanguage() {
        // With the unknown code "zz", these texts still come back as shown.
        Resources.applyLanguage("zz");
        assertEquals("Buy the full game", new TrialManager().getCommandLabel());
        assertEquals("3 starts left", Resources.format(Resources.getText(0x3001A), new String[] {"3"}));
        assertEquals("", Resources.getText(0x3001B));
    }
}
