/**
 * Sets up numbered screen states and stores their data. changeState calls prepareState first, then
 * allocates and lays out the view. For state 3 it either lays out a restored game or sizes a new
 * board from the quick-game settings or LevelData and starts a level. saveState and loadState
 * write and read each state's fields in a shared Object[] buffer, and state 1 and state 3 each
 * read their fields back in the order they were written.
 */
public final class GameStates
{
    public static void changeState(int state, boolean returning, boolean restored)
    {
        prepareState(state);
        switch (state)
        {
        case 0:
            if (!returning)
            {
                GameScene.allocate(state);
                GameScene.layoutBoard(state);
                ScreenStack.pushScreen(1);
            }
            break;

        case 1:
            // Animator.data is loaded from resource 1 only the first time state 1 is entered.
            if (Animator.data == null)
            {
                Animator.data = ResourceLoader.getInts(1);
            }
            InputSequence.reset();
            GameScene.allocate(state);
            GameScene.layoutBoard(state);
            if (returning && !GameMap.quickGame)
            {
                TitleScreen.enter(1, returning);
            } else
            {
                TitleScreen.enter(0, returning);
            }
            // prepareState(1) runs a second time here, so TitleScreen.stop() is called right after
            // enter.
            prepareState(state);
            break;
        case 3:
            // Each entry to state 3 drops earlier snapshots and starts four fresh 1024-byte
            // buffers.
            ScreenStack.snapshots = new byte[4][1024];
            ScreenStack.snapshotCount = 0;
            InputSequence.reset();
            if (restored)
            {
                // A restored game only lays out its view here. Its map and board are read by
                // loadState when resumeRequested is set.
                GameScene.layoutBoard(state);
            } else
            {
                if (GameMap.quickGame)
                {
                    // The quick-game path always uses an 8x8 board. Its tileKinds comes from the
                    // variant that is already set, not from level data.
                    GameMap.columns = 8;
                    GameMap.rows = 8;
                    GameMap.tileKinds = GameTables.counts[GameMap.variant];
                } else
                {
                    int stage = GameMap.level;
                    // Level rows hold columns at index 4, rows at 5, variant at 0 and tileKinds at
                    // 7.
                    GameMap.columns = LevelData.levelData[stage][4];
                    GameMap.rows = LevelData.levelData[stage][5];
                    GameMap.variant = LevelData.levelData[stage][0];
                    GameMap.tileKinds = LevelData.levelData[stage][7];
                }
                // Dimensions and tileKinds are set first, ahead of the init and allocate calls.
                GameMap.init();
                PuzzleBoard.init();
                GameScene.allocate(state);
                GameScene.layoutBoard(state);
                PuzzleBoard.startLevel();
                GameScene.startLevel(GameMap.variant);
            }
            break;

        case 2:
        default:
            break;
        }
    }

    public static void prepareState(int state)
    {
        switch (state)
        {
        case 0:
            break;

        case 1:
            TitleScreen.stop();
            break;

        case 2:
        case 4:
        case 5:
        default:
            break;

        case 3:
            GameCore.setMusic(1);
            break;
        }
    }

    /**
     * Returns false when state 3 has no running map, and always for state 4. Callers read false as
     * nothing written to buffer.
     */
    public static boolean saveState(int state, Object buffer[])
    {
        // States other than 1, 3 and 4 write nothing, yet they return true.
        boolean saved = true;
        switch (state)
        {
        case 1:
            GameMap.saveHeader(buffer);
            InputSequence.saveFlags(buffer);
            break;

        case 3:
            if (GameMap.isRunning())
            {
                PuzzleBoard.clearScheduled();
                GameMap.saveMap(buffer);
                PuzzleBoard.save(buffer);
                GameScene.saveState(buffer);
                saved = true;
                // With resumeRequested cleared, a later loadState for state 3 reads nothing until
                // the flag is set again.
                ScreenStack.resumeRequested = false;
            } else
            {
                saved = false;
            }
            break;

        case 4:
            saved = false;
            break;

        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        default:
            break;
        }
        return saved;
    }

    public static void loadState(int state, Object buffer[])
    {
        switch (state)
        {
        case 3:
            if (ScreenStack.resumeRequested)
            {
                // The load order must mirror the save order in saveState (map, board, view),
                // because each reader consumes its fields from buffer in sequence.
                GameMap.loadMap(buffer);
                PuzzleBoard.load(buffer);
                GameScene.loadState(buffer);
                PuzzleBoard.onUpdate();
            }
            break;
        case 1:
            // State 1 reads the header and then the flags, the same order in which saveState
            // writes them.
            GameMap.loadHeader(buffer);
            InputSequence.restoreFlags(buffer);
            break;

        case 0:
            break;
        }
    }
}
