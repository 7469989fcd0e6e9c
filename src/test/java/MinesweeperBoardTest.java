import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game 2 ("Loops") through ScreenStack and PuzzleBoard: key 5 takes the group at the cursor, and
 * the tiles it closes in give pearls and moves.
 */
public class MinesweeperBoardTest {
    /**
     * Held across tests so each test can swap GameCore's static Random and clear() can put it
     * back.
     */
    private static Field random;
    private Object savedRandom;

    @BeforeClass
    public static void game() throws Exception {
        TestDevice.startGame();
        random = GameCore.class.getDeclaredField("random");
        random.setAccessible(true);
    }

    /** The quick game Loops from the mode menu, with its first-time text closed. */
    @Before
    public void quickGame() throws Exception {
        // Saved before every test because aSingleTileBringsNoNine replaces it, and a stubbed
        // Random must not reach later tests.
        savedRandom = random.get(null);
        TestDevice.quickGame(2);
        assertTrue(GameMap.running && GameMap.quickGame);
        assertEquals(2, GameMap.variant);
        settle(); // the intro banner, then state 1
    }

    @After
    public void clear() throws Exception {
        random.set(null, savedRandom);
        GameCore.resetGame();
    }

    private static void settle() {
        // State 14 also ends the wait, because the last move leaves play state 1 for good. The
        // 3000-frame cap turns a board that never settles into a failed assert instead of a hang.
        for (int i = 0; i < 3000 && (GameMap.getState() != 1 && GameMap.getState() != 14
                || PuzzleBoard.isBusy() || GameScene.isSelectionMoving()); ++i) {
            ScreenStack.tick();
        }
    }

    /** Kinds 2..4 in diagonals with no 1 anywhere; the cursor stays at (4, 4). */
    private static void board() {
        for (int x = 0; x < 8; ++x) {
            for (int y = 0; y < 8; ++y) {
                // Neighbours along a row or column differ by one mod 3, so no two adjacent tiles
                // match and every group is a single tile. For example, (0,0)=2, (1,0)=3, (2,0)=4,
                // (3,0)=2.
                GameMap.tiles[x][y] = 2 + (x + y) % 3;
            }
        }
    }

    @Test
    public void aLoopClosesInAPearl() {
        board();
        for (int x = 2; x <= 4; ++x) {
            for (int y = 2; y <= 4; ++y) {
                GameMap.tiles[x][y] = (x == 3 && y == 3) ? 2 : 1; // a ring of 1 around (3, 3)
            }
        }
        PuzzleBoard.placeCursor(4, 4);
        assertTrue(MinesweeperBoard.isEnclosedCell(3, 3));
        assertEquals(1, MinesweeperBoard.computeMoveBonus());

        // 53 is the character code of '5'.
        ScreenStack.dispatchKey(0, 53);
        // 8 tiles: 100 * stepTable[7]; 1 closed in: 200 * rampTable[0]
        assertEquals(1500 + 200, GameMap.levelScore);
        assertEquals(11, GameMap.movesLeft);
        assertEquals(1, MinesweeperBoard.getPearlsLooped());
        assertEquals(1, MinesweeperBoard.getCursor()[2]); // the marked tile appears
        settle();
        assertEquals(1, GameMap.getState());
        assertEquals(0, PuzzleBoard.countEmpty());
    }

    @Test
    public void theLastMoveEndsTheGame() throws Exception {
        board();
        GameMap.tiles[4][4] = 1; // a group of one tile that closes in nothing
        PuzzleBoard.placeCursor(4, 4);
        // One move left, so this take spends the last one.
        GameMap.movesLeft = 1;
        ScreenStack.dispatchKey(0, 53);
        assertEquals(100, GameMap.levelScore);
        settle();
        assertEquals(14, GameMap.getState());
        assertFalse(GameMap.running);
        Field sequence = InputSequence.class.getDeclaredField("sequence");
        sequence.setAccessible(true);
        assertArrayEquals(new int[] {49, 55}, (int[]) sequence.get(null)); // no pearls; play again?
    }

    /** A 9 falls in only after a group of two or more; a group of one may bring only an 8. */
    @Test
    public void aSingleTileBringsNoNine() throws Exception {
        // Only nextInt() is overridden; the other Random methods still draw real values. clear()
        // restores the saved generator.
        random.set(null, new Random() {
            public int nextInt() {
                return 0; // every chance hits, every index is the first empty cell
            }
        });
        board();
        GameMap.tiles[4][4] = 1;
        PuzzleBoard.placeCursor(4, 4);
        ScreenStack.dispatchKey(0, 53);
        settle();
        // With every chance hitting, this cell would take a 9 if a group of one could bring one.
        assertEquals(8, GameMap.tiles[4][0]);
    }
}
