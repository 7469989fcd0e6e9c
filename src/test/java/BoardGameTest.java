import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game 1 (swaps) as the quick game "Swaps" runs it: keys through ScreenStack to PuzzleBoard and
 * BoardGame, frames through ScreenStack.tick.
 */
public class BoardGameTest {
    @BeforeClass
    public static void game() {
        TestDevice.startGame();
    }

    /** Main menu play, mode menu, quick game 1, past its first-time text, into play state 1. */
    @Before
    public void quickGame() {
        TestDevice.quickGame(1);
        TestDevice.settle();
        assertEquals(1, GameMap.variant);
        assertEquals(1, GameMap.getState());
    }

    /**
     * No two neighbours match, except kind 7 at (0,0) and (1,0): the one move is to swap (2,1),
     * also kind 7, up into row 0.
     */
    private static int[][] board() {
        int[][] tiles = new int[8][8];
        for (int x = 0; x < 8; ++x) {
            for (int y = 0; y < 8; ++y) {
                // Kinds 3 to 7. A right neighbour differs by 1 and a lower one by 2 (mod 5), so no
                // two neighbours match. (2,1) is 3 + 4 = 7.
                tiles[x][y] = 3 + (x + 2 * y) % 5;
            }
        }
        tiles[0][0] = tiles[1][0] = 7;
        for (int x = 0; x < 8; ++x) {
            // The game gets copies, so the returned array keeps the board as it was before the
            // swap.
            GameMap.tiles[x] = (int[]) tiles[x].clone();
        }
        return tiles;
    }

    /** Select (x,y) with key 5, then swap it with a direction key. */
    private static void swap(int x, int y, int direction) {
        GameMap.cursor[0] = x;
        GameMap.cursor[1] = y;
        ScreenStack.dispatchKey(0, 53);
        assertEquals(5, GameMap.getState());
        ScreenStack.dispatchKey(0, direction);
    }

    private static int[] sequence() throws Exception {
        Field sequence = InputSequence.class.getDeclaredField("sequence");
        sequence.setAccessible(true);
        return (int[]) sequence.get(null);
    }

    @Test
    public void aLineClearsScoresAndFills() {
        int[][] before = board();
        swap(2, 1, 50);
        // The 500-frame cap makes a stalled animation fail the test rather than hang it.
        for (int frame = 0; frame < 500 && GameMap.getState() != 9; ++frame) {
            ScreenStack.tick();
        }
        for (int x = 0; x < 3; ++x) {
            assertEquals(0, GameMap.tiles[x][0]);
            assertTrue(BoardGame.isMatched(x, 0));
        }
        assertFalse(BoardGame.isMatched(3, 0));
        assertEquals(400, PuzzleBoard.getScore()); // 3 new cells: 100 * powerTable[2]
        for (int frame = 0; frame < 500 && GameMap.getState() != 11; ++frame) {
            ScreenStack.tick();
        }
        for (int y = 0; y < 7; ++y) assertEquals(before[0][y + 1], GameMap.tiles[0][y]); // toward row 0
        assertEquals(0, PuzzleBoard.countEmpty()); // new tiles below
    }

    @Test
    public void aSwapWithoutALineGoesBack() throws Exception {
        int[][] before = board();
        // (5,5) is kind 3 and (6,5) is kind 4. Swapping them lines up nothing.
        swap(5, 5, 54);
        TestDevice.settle();
        for (int x = 0; x < 8; ++x) assertArrayEquals(before[x], GameMap.tiles[x]);
        assertEquals(0, PuzzleBoard.getScore());
        assertArrayEquals(new int[] {29}, sequence()); // "A swap must make a line of 3 or more."
    }

    /** The last unmatched cells: won (28); no move is left, so the level ends (44, 55). */
    @Test
    public void matchingEveryCellWinsThenNoMoveEnds() throws Exception {
        board();
        for (int x = 0; x < 8; ++x) {
            for (int y = 0; y < 8; ++y) {
                // Every cell is marked except the first three of row 0, which the swap's line
                // marks.
                if (y != 0 || x > 2) BoardGame.markMatched(x, y);
            }
        }
        int score = GameMap.score;
        swap(2, 1, 50);
        TestDevice.settle();
        assertTrue(GameMap.complete);
        assertEquals(3, PuzzleBoard.countEmpty()); // a won board is not filled again
        assertEquals(14, GameMap.getState());
        assertFalse(GameMap.running);
        assertEquals(score + 400, GameMap.score);
        assertArrayEquals(new int[] {28, 44, 55}, sequence());
    }

    /**
     * Six in a line sweep their row behind an icon: the first cell waits while the icon crosses its
     * own width. A cell marked again while its first mark runs counts once, so play goes on.
     */
    @Test
    public void theSweepWaitsForItsIconAndMarksEnd() {
        // With a zero crossing time the sweep would have nothing to wait for.
        assertTrue(GameScene.iconCrossTime(true) > 0);
        GameScene.markCell(3, 0, 0, 0);
        // The second mark lands while the first one is still running.
        GameScene.markCell(3, 0, 0, 0);
        TestDevice.settle();
        assertFalse(GameScene.hasMarkedCells());
    }

    /** A mover sent back into the whole pixel it is leaving turns and stops on its target. */
    @Test
    public void aMoverTurnedWithinAPixelStopsOnItsTarget() {
        Object[] mover = WidgetCore.createMover();
        SpriteMover.start(mover, 0, 0);
        WidgetCore.setFixedPosition(mover, 0, 0);
        SpriteMover.moveTo(mover, 0, 20, 0, 2048, 0);
        SpriteMover.advance(mover, 2); // half a pixel to the right
        // Sent back toward x = 0 at time 2, while still inside the pixel it left.
        SpriteMover.moveTo(mover, 2, 0, 10, 2048, 0);
        for (int t = 3; t < 100; ++t) {
            SpriteMover.advance(mover, t);
        }
        assertFalse(WidgetCore.isMoving(mover));
        assertEquals(0, WidgetCore.getFixedPosition(mover)[0]);
        // toFixed(10) is the target y from the second moveTo.
        assertEquals(WidgetCore.toFixed(10), WidgetCore.getFixedPosition(mover)[1]);
    }

    /**
     * A line with a tile 10 takes every tile of its kind and sends sparks down the board's column.
     * On a board 513 to 640 pixels tall (8 rows of 72, or 7 rows of 81 as level 3 has on 480x800) the
     * spark path's length overflowed, and its loop ran on until memory ran out.
     */
    @Test(timeout = 20000)
    public void aTenLineOnATallBoardTakesItsKind() {
        int[][] before = board();
        // The 10 takes the place of the 7 that completes the row-0 line. Every other 7 on the
        // board must then count as matched too.
        GameMap.tiles[2][1] = 10;
        // 8 rows of 72 px make the board 576 px tall, inside the 513 to 640 range.
        WidgetCore.fillSizes(GameScene.grid, 1, 72);
        WidgetCore.computeOffsets(GameScene.grid);
        swap(2, 1, 50);
        TestDevice.settle();
        for (int x = 0; x < 8; ++x) {
            for (int y = 0; y < 8; ++y) {
                if (before[x][y] == 7 && (x != 2 || y != 1) || y == 0 && x < 3) assertTrue(BoardGame.isMatched(x, y));
            }
        }
    }
}
