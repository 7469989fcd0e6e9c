import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game 0 (groups) as the quick game "Groups" runs it: keys through ScreenStack to PuzzleBoard and
 * BoardLogic, frames through ScreenStack.tick.
 */
public class BoardLogicTest {
    @BeforeClass
    public static void game() {
        TestDevice.startGame();
    }

    /** Main menu play, mode menu, quick game 0, past its first-time text, into play state 1. */
    @Before
    public void quickGame() {
        TestDevice.quickGame(0);
        TestDevice.settle();
        assertEquals(0, GameMap.variant);
        assertEquals(1, GameMap.getState());
    }

    private static void key(int code) {
        ScreenStack.dispatchKey(0, code);
        TestDevice.settle();
    }

    /** A board where no two neighbours match, with a 2x2 block of kind 6 at the bottom left. */
    private static int[][] blockBoard() {
        int[][] tiles = new int[8][8];
        for (int x = 0; x < 8; ++x) {
            for (int y = 0; y < 8; ++y) {
                // Kinds 1 to 5. Neighbours differ by 1 across and 2 down (mod 5), so the kind-6
                // block is the only group.
                tiles[x][y] = 1 + (x + 2 * y) % 5;
            }
        }
        tiles[0][6] = tiles[1][6] = tiles[0][7] = tiles[1][7] = 6;
        return tiles;
    }

    private static void setBoard(int[][] tiles) {
        for (int x = 0; x < 8; ++x) {
            GameMap.tiles[x] = (int[]) tiles[x].clone();
        }
        ScreenStack.clearSnapshots(); // as PuzzleBoard.startLevel: one snapshot of the new board
        ScreenStack.saveSnapshot();
    }

    @Test
    public void aGroupClearsFallsAndUndoes() {
        int[][] before = blockBoard();
        setBoard(before);
        for (int i = 0; i < 4; ++i) key(52); // left to column 0
        for (int i = 0; i < 2; ++i) key(56); // down to row 6
        // The cursor's group is the whole 2x2 block.
        assertEquals(4, GameMap.groupSize);
        assertTrue(PuzzleBoard.isValidMove(1, 7));

        key(53);
        assertEquals(600, PuzzleBoard.getScore()); // 4 tiles: 100 * levelSteps[3]
        for (int x = 0; x < 2; ++x) {
            assertEquals(0, GameMap.tiles[x][0]);
            assertEquals(0, GameMap.tiles[x][1]);
            // Columns 0 and 1 fall by the block's two rows, leaving rows 0 and 1 empty.
            for (int y = 0; y < 6; ++y) assertEquals(before[x][y], GameMap.tiles[x][y + 2]);
        }
        assertArrayEquals(before[2], GameMap.tiles[2]);

        key(48); // key 0: take the move back
        assertEquals(0, PuzzleBoard.getScore());
        for (int x = 0; x < 8; ++x) assertArrayEquals(before[x], GameMap.tiles[x]);
    }

    /** The fill once counted a cell for each time it was pushed: a 2x2 block gave 5, a full board 113. */
    @Test
    public void aGroupCountsEachCellOnce() {
        int[][] tiles = new int[8][8];
        // With one kind everywhere, the group is the whole board: 8 x 8 = 64.
        for (int x = 0; x < 8; ++x) for (int y = 0; y < 8; ++y) tiles[x][y] = 3;
        setBoard(tiles);
        PuzzleBoard.placeCursor(4, 4);
        assertEquals(64, GameMap.groupSize);
    }

    /** Tutorial texts and banners wrap; a character wider than the line stands on its own. */
    @Test(timeout = 10000)
    public void aCharacterWiderThanTheLineStandsAlone() {
        // Width 3 is narrower than one W, so each W gets its own line. The timeout catches a wrap
        // that never advances.
        assertArrayEquals(new String[] {"W", "W"}, WidgetCore.wrapLines("WW", 3, 1));
    }

    /** The last group goes with the middle row empty: the level ends won, one tile left (45), then play again (55). */
    @Test
    public void theLastGroupEndsTheLevel() throws Exception {
        int[][] tiles = new int[8][8];
        // Only a kind-1 pair in column 7 and a lone kind 2 beside it. Clearing the pair is worth
        // 200, and the lone tile is left.
        tiles[7][7] = tiles[7][6] = 1;
        tiles[6][7] = 2;
        setBoard(tiles);
        for (int i = 0; i < 3; ++i) key(54); // right to column 7
        for (int i = 0; i < 3; ++i) key(56); // down to row 7
        int score = GameMap.score;
        key(53);

        assertFalse(GameMap.running);
        assertEquals(14, GameMap.getState());
        assertEquals(2, GameMap.tiles[7][7]); // the column closed up to the right
        assertEquals(score + 200, GameMap.score);
        assertTrue(InputSequence.isActive());
        Field sequence = InputSequence.class.getDeclaredField("sequence");
        sequence.setAccessible(true);
        assertArrayEquals(new int[] {45, 55}, (int[]) sequence.get(null));
    }
}
