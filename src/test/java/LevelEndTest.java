import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The end of a level: each game ends it with state 14 (PuzzleBoard.advanceTurn); the texts of
 * InputSequence then lead back to the map, to a retry or to the mode menu.
 */
public class LevelEndTest {
    @BeforeClass
    public static void device() {
        TestDevice.startGame();
    }

    @Before
    public void play() {
        TestDevice.play();
    }

    private static void key(int kind, int action) {
        ScreenStack.dispatchKey(kind, action);
    }

    /** Adventure, the map's intro text, then the level the cursor is on. */
    private static void firstLevel() {
        key(3, 0);
        key(3, 1);
        ScreenStack.tick();
        key(0, 53);
        key(0, 53);
        key(3, 1); // the game's first-time text
        assertTrue(GameMap.running && !GameMap.quickGame);
    }

    private static void clearMiddleRow() {
        for (int x = 0; x < GameMap.columns; ++x) {
            // With 8 rows this empties row 8 - 1 - 4 = 3.
            GameMap.tiles[x][GameMap.rows - 1 - GameMap.rows / 2] = 0;
        }
    }

    @Test
    public void aWonLevelUnlocksTheNext() throws Exception {
        firstLevel();
        clearMiddleRow(); // level 0 (groups) is won with its middle row empty
        // Setting state 14 ends the level at once, without any play.
        GameMap.setState(14);
        assertEquals(1, GameMap.unlockedLevel);
        assertFalse(GameMap.running);
        key(3, 1); // "Level over!": back to the map
        assertEquals(1, TitleScreen.mode);
        // The sprite lists are private, so the test reads them through reflection.
        Field field = GameScene.class.getDeclaredField("sprites");
        field.setAccessible(true);
        Object[] sprites = (Object[]) field.get(null);
        field = GameScene.class.getDeclaredField("spritePositions");
        field.setAccessible(true);
        Object[] positions = (Object[]) field.get(null);
        // The reveal's stars play on level 1's node, which the map draws 124 px wide from 102 px
        // left of the centred cursor on level 0, and from 44 to 198 px below it (level 0's node is
        // 96 px high and its anchor 102 px in and 52 px down).
        int stars = 0;
        for (int i = 0; i < WidgetCore.getSize(sprites); ++i) {
            // The stars are the sprites whose first value is 18.
            if (((int[]) WidgetCore.getElement(sprites, i))[0] == 18) {
                // Positions are taken relative to the screen centre, where the cursor sits.
                int x = ((int[]) WidgetCore.getElement(positions, i))[0] - (GameScene.screenWidth >> 1);
                int y = ((int[]) WidgetCore.getElement(positions, i))[1] - (GameScene.screenHeight >> 1);
                // x runs from -102 to 22 (-102 + 124 px wide), and y from 44 to 198.
                assertTrue("star at " + x + "," + y, x > -102 && x < 22 && y > 44 && y < 198);
                ++stars;
            }
        }
        assertTrue(stars > 0);
        for (int i = 0; i < 500; ++i) {
            ScreenStack.tick(); // the reveal, then the cursor moves on to level 1
        }
        key(0, 53);
        assertTrue(GameMap.running);
        assertEquals(1, GameMap.level);
    }

    @Test
    public void aLostLevelIsTriedAgain() {
        firstLevel();
        // A score set before the retry shows that starting again resets it to 0.
        GameMap.levelScore = 300;
        GameMap.setState(14); // the middle row is still full: lost
        assertEquals(0, GameMap.unlockedLevel);
        key(3, 1); // "Level failed", then "Try the level again?"
        assertTrue(InputSequence.isActive());
        key(3, 2); // yes
        assertTrue(GameMap.running);
        assertEquals(0, GameMap.levelScore);
        assertTrue(GameCore.hasPauseCommand());
        GameMap.setState(14);
        key(3, 1);
        key(3, 7); // no: back to the map
        assertEquals(1, TitleScreen.mode);
        assertFalse(GameMap.running);
    }

    @Test
    public void aQuickGameScoreIsAHighScore() throws Exception {
        // With no running level the menu starts on entry 1. Two downs reach entry 3: quick game
        // variant 1.
        key(0, 56);
        key(0, 56);
        key(0, 53); // quick game 1 (swaps)
        key(3, 1);
        GameMap.levelScore = 987654;
        GameMap.setState(14);
        key(3, 1); // "Level over!", then "Play again?"
        key(3, 7); // no: the mode menu
        assertEquals(0, TitleScreen.mode);

        HighScoreScreen screen = Resources.getHighScoreScreen();
        screen.selectMode(1); // the detail page of the game last scored
        screen.update(0);
        screen.selectMode(0);
        Field texts = Animation.class.getDeclaredField("texts");
        texts.setAccessible(true);
        assertTrue(((String[]) texts.get(screen.currentScreen))[0].startsWith("1. 987654"));
        // A fresh instance loads the scores from the record, so this checks that the score was
        // saved.
        new HighScoreScreen(); // reads the "hs" record back
        assertEquals(987654, HighScoreScreen.scores[1][0][0]);
    }
}
