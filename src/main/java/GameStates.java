/**
 * Static entry points keyed by a state id: 0, 1 and 3 do real work and every other id falls
 * through.
 */
public final class GameStates
{
    public static void changeState(int i, boolean flag, boolean flag1)
    {
        // prepareState runs before the switch so that each new state starts from its cleanup step,
        // for example music stopped before state 1 picks a track.
        prepareState(i);
        switch (i)
        {
        case 0:
            if (!flag)
            {
                GameScene.allocate(i);
                GameScene.layoutBoard(i);
                ScreenStack.pushScreen(1);
            }
            break;

        case 1:
            if (Animator.data == null)
            {
                // The table is loaded only on first entry and then stays cached for later visits
                // to state 1.
                Animator.data = ResourceLoader.getInts(1);
            }
            InputSequence.reset();
            GameScene.allocate(i);
            GameScene.layoutBoard(i);
            if (flag && !GameMap.visible)
            {
                TitleScreen.enter(1, flag);
            } else
            {
                TitleScreen.enter(0, flag);
            }
            // prepareState(1) runs a second time here, so TitleScreen.stop() is called right after
            // enter.
            prepareState(i);
            break;
        case 3:
            // Four fresh 1024-byte snapshot buffers are allocated on each entry, and any earlier
            // snapshots are dropped.
            ScreenStack.snapshots = new byte[4][1024];
            ScreenStack.snapshotCount = 0;
            InputSequence.reset();
            if (flag1)
            {
                GameScene.layoutBoard(i);
            } else
            {
                if (GameMap.visible)
                {
                    // The visible-map path always uses an 8x8 board. Its format comes from the
                    // variant that is already set, not from level data.
                    GameMap.columns = 8;
                    GameMap.rows = 8;
                    GameMap.format = GameTables.counts[GameMap.variant];
                } else
                {
                    int j = GameMap.stage;
                    GameMap.columns = LevelData.levelData[j][4];
                    GameMap.rows = LevelData.levelData[j][5];
                    GameMap.variant = LevelData.levelData[j][0];
                    GameMap.format = LevelData.levelData[j][7];
                }
                // Order matters: the map dimensions must be set before GameMap.init and
                // PuzzleBoard.init size their arrays, and layout must finish before startLevel
                // fills tiles.
                GameMap.init();
                PuzzleBoard.init();
                GameScene.allocate(i);
                GameScene.layoutBoard(i);
                PuzzleBoard.startLevel();
                GameScene.startLevel(GameMap.variant);
            }
            break;

        case 2:
        default:
            break;
        }
    }

    public static void prepareState(int i)
    {
        switch (i)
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
            GameCore.setMode(1);
            break;
        }
    }

    /**
     * Returns false when state 3 has no running map, and always for state 4. Callers read false as
     * nothing written to aobj.
     */
    public static boolean queryState(int i, Object aobj[])
    {
        boolean flag = true;
        switch (i)
        {
        case 1:
            GameMap.saveHeader(aobj);
            InputSequence.saveFlags(aobj);
            break;

        case 3:
            if (GameMap.isRunning())
            {
                // Scheduled work is cleared first so that the saved board does not include pending
                // effects.
                PuzzleBoard.clearScheduled();
                GameMap.saveMap(aobj);
                PuzzleBoard.save(aobj);
                GameScene.saveState(aobj);
                flag = true;
                ScreenStack.topLocked = false;
            } else
            {
                flag = false;
            }
            break;

        case 4:
            flag = false;
            break;

        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        default:
            break;
        }
        return flag;
    }

    public static void dispatchEvent(int i, Object aobj[])
    {
        switch (i)
        {
        case 3:
            if (ScreenStack.topLocked)
            {
                // The load order must mirror the save order in queryState (map, board, view),
                // because each reader consumes its fields from aobj in sequence.
                GameMap.loadMap(aobj);
                PuzzleBoard.load(aobj);
                GameScene.loadState(aobj);
                PuzzleBoard.onUpdate();
            }
            break;
        case 1:
            GameMap.loadHeader(aobj);
            InputSequence.restoreFlags(aobj);
            break;

        case 0:
            break;
        }
    }
}
