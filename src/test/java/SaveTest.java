import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The saved game: GameCore.saveIfReady writes ScreenStack.saveStack into the record store, and
 * ScreenStack.handleCommand(3) reads it back through GameCore.loadData.
 */
public class SaveTest {
    @BeforeClass
    public static void game() {
        TestDevice.startGame();
    }

    @Test
    public void aRunningLevelLoadsBack() {
        TestDevice.quickGame(0);
        assertTrue(GameMap.running);
        GameMap.score = 42;
        // Each column is cloned, because GameMap.tiles is replaced below and a shallow copy would
        // not keep the values to compare.
        int[][] tiles = new int[GameMap.columns][];
        for (int x = 0; x < tiles.length; ++x) {
            tiles[x] = (int[]) GameMap.tiles[x].clone();
        }
        GameCore.saveIfReady();

        GameMap.reset();
        // A 1x1 board, so the compare passes only if loading rebuilds the tiles.
        GameMap.tiles = new int[1][1];
        ScreenStack.resumeGame(); // continue: handleCommand(3) with the level kept on top

        assertTrue(GameMap.running && GameMap.quickGame);
        assertEquals(0, GameMap.variant);
        assertEquals(42, GameMap.score);
        for (int x = 0; x < tiles.length; ++x) {
            assertArrayEquals(tiles[x], GameMap.tiles[x]);
        }
        assertTrue(GameCore.hasPauseCommand()); // screen 3 is on top again, with its pause command
    }

    @Test
    public void noSaveFallsBackToTheMenu() {
        GameCore.resetGame();
        // resetGame leaves no save, so there is nothing to load.
        assertNull(GameCore.loadData());
        ScreenStack.handleCommand(3);
        assertEquals(0, TitleScreen.mode);
        assertTrue(!GameMap.running);
    }
}
