import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Screen 1 through ScreenStack: the mode menu, the level map and the quick games. Runs in name
 * order because the unlock key sequence (GameCore.markReady) cannot be undone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreenTest {
    @BeforeClass
    public static void device() {
        TestDevice.startGame();
    }

    /** Leaves no save and no unlock key sequence behind for the other tests in this JVM. */
    @AfterClass
    public static void clear() throws Exception {
        // markReady has no undo, so the flag is reset through reflection.
        Field ready = GameCore.class.getDeclaredField("ready");
        ready.setAccessible(true);
        ready.setBoolean(null, false);
        // Drops the level that c_runningLevel left saved.
        GameCore.resetGame();
    }

    @Before
    public void play() {
        TestDevice.play();
    }

    private static void key(int kind, int action) {
        ScreenStack.dispatchKey(kind, action);
    }

    @Test
    public void a_mapAndBack() {
        assertEquals(0, TitleScreen.mode);
        key(3, 0); // adventure
        assertEquals(1, TitleScreen.mode);
        key(3, 1); // the map's intro text
        assertFalse(InputSequence.isActive());
        key(3, 5);
        assertEquals(0, TitleScreen.mode);
        // 0 while screen 1 still runs.
        assertEquals(0, GameCore.update(0));
        key(3, 5); // the emptied stack hands control back to the menus
        // 2 once the stack is empty and the menus take over.
        assertEquals(2, GameCore.update(0));
    }

    @Test
    public void b_quickGames() {
        for (int variant = 0; variant < 3; ++variant) {
            play();
            for (int i = 0; i <= variant; ++i) {
                key(0, 56);
            }
            key(0, 53);
            assertTrue(GameMap.running && GameMap.quickGame); // screen 3 started the board
            assertEquals(variant, GameMap.variant);
            assertEquals(8, GameMap.columns);
            assertEquals(8, GameMap.rows);
        }
    }

    @Test
    public void c_runningLevel() {
        key(0, 56);
        key(0, 53); // quick game 0
        key(3, 9); // pause saves it
        ScreenStack.handleCommand(3); // play again: the level is dropped from the stack, still running
        assertEquals(0, TitleScreen.mode);
        assertFalse(GameCore.hasPauseCommand());
        key(0, 56);
        key(0, 56);
        key(0, 56);
        key(0, 53); // quick game 1 would overwrite it: code 77 asks
        assertTrue(InputSequence.isActive());
        key(3, 7);
        assertFalse(InputSequence.isActive());
        assertFalse(GameCore.hasPauseCommand());
        for (int i = 0; i < 4; ++i) {
            // Four presses of key 2 (code 50) move the selection back up to continue.
            key(0, 50);
        }
        key(0, 53); // continue
        assertTrue(GameCore.hasPauseCommand());
        assertEquals(0, GameMap.variant);
    }

    @Test
    public void d_levelChoice() {
        key(3, 0); // adventure
        key(3, 1); // intro text
        ScreenStack.tick(); // the cursor heads for level 0
        key(0, 53); // and is there: the player picks
        key(0, 56); // level 1 is locked
        key(0, 53);
        assertTrue(InputSequence.isActive()); // code 19
        key(3, 1);
        // '*' is code 42. Without the unlock key sequence it leaves level 1 locked.
        key(0, '*'); // no effect without the key sequence
        key(0, 53);
        assertTrue(InputSequence.isActive());
        key(3, 1);
        assertFalse(GameMap.running);
        // From here on, the unlock holds for the rest of the JVM, which is why this test runs last
        // and clear() resets the flag.
        GameCore.markReady();
        key(0, '*');
        key(0, 53);
        assertTrue(GameMap.running && !GameMap.quickGame);
        assertEquals(1, GameMap.level);
    }
}
