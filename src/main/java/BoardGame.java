/*
 * Runs the match-three board. startLevel fills GameMap.tiles so that no run of three exists at the
 * start. onKey selects a cell and swaps it with a neighbour, and tick then steps through numbered
 * states: it checks the swap, resolves matches, drops and refills tiles, chains cascades and rates
 * the chain. Runs are found by row and column scans in which blocker tiles act as wildcards, and
 * checkForMoves runs the same scans on shadowBoard to see whether any swap still makes a run.
 * selectedCell, targetCell and the counters are shared across ticks, so the states must follow the
 * order that tick sets.
 */
import javax.microedition.lcdui.Canvas;

public final class BoardGame extends PuzzleBoard
{
    /**
     * Column and row of the tile picked with the select key in state 1. When a swap makes no run,
     * tick swaps it back with targetCell.
     */
    private static int selectedCell[] = new int[2];
    /**
     * Column and row the selected tile was swapped into. spawnTile places tile 10 or 9 here, or
     * sweeps this row.
     */
    private static int targetCell[] = new int[2];
    /**
     * One flag per cell, indexed row * columns + column, and set only by markMatched or load.
     * matchedCount tracks how many are set.
     */
    private static boolean matchedFlags[];
    private static int matchedCount = 0;
    /**
     * Cells newly flagged by markMatched since tick last zeroed this on resolving a match.
     * addIdleScore scores from it.
     */
    private static int comboCount;
    /**
     * Cells matched by the current move, summed over its cascades and raised by each cell a row
     * sweep schedules. State 11 compares it with tierB.
     */
    private static int lastMatchCount;
    /**
     * Scratch copy of GameMap.tiles that checkForMoves swaps in place, so trial swaps never touch
     * the live board.
     */
    private static int shadowBoard[][];
    /**
     * False while resolving the player's own swap and true for cascades found in state 11. Only
     * the former may create a special tile.
     */
    private static boolean cascadeFlag;
    /**
     * Set when tile 9 or 10 was already on the board as a match resolved, in which case state 8
     * skips spawnTile.
     */
    private static boolean hasSpecialTile;

    /**
     * Allocates the per-cell arrays for the dimensions current at the call, so it must follow any
     * change to GameMap.columns or rows. Every index below assumes those sizes.
     */
    public static final void init()
    {
        RandomUtil.clearFlags(matchedFlags = new boolean[GameMap.columns * GameMap.rows], 0, matchedFlags.length);
        matchedCount = 0;
        shadowBoard = new int[GameMap.columns][GameMap.rows];
    }

    /**
     * Clears flags and count in place, keeping the arrays sized for the current board.
     */
    public static final void reset()
    {
        RandomUtil.clearFlags(matchedFlags, 0, matchedFlags.length);
        matchedCount = 0;
    }

    /**
     * Fills the board column by column and rerolls each new tile until it is non-zero and differs
     * from any colour that already has two in a row to its left or above. For example, if
     * tiles[0][r] and tiles[1][r] are both 4, then tiles[2][r] can't be 4.
     */
    public static void startLevel()
    {
        int range = GameMap.tileKinds;
        int values[] = GameTables.seqB;
        int blockedLeft = 0;
        int blockedAbove = 0;
        for (int column = 0; column < GameMap.columns; column++)
        {
            for (int row = 0; row < GameMap.rows; row++)
            {
                int tile;
                if (column >= 2)
                {
                    // Only the two nearest cells on each axis matter, because earlier cells are
                    // already filled and checked. Both bans are cleared after each cell, so a ban
                    // never carries over to the next cell.
                    if (GameMap.tiles[column - 1][row] == GameMap.tiles[column - 2][row])
                    {
                        blockedLeft = GameMap.tiles[column - 1][row];
                    }
                } else
                {
                    blockedLeft = 0;
                }
                if (row >= 2)
                {
                    if (GameMap.tiles[column][row - 1] == GameMap.tiles[column][row - 2])
                    {
                        blockedAbove = GameMap.tiles[column][row - 1];
                    }
                } else
                {
                    blockedAbove = 0;
                }
                // Each draw takes GameTables.seqB at nextRandom(range), and the empty loop repeats
                // until the tile passes all three tests.
                for (tile = 0; tile == 0 || tile == blockedLeft || tile == blockedAbove; tile = values[GameCore.nextRandom(range)]) { }
                GameMap.tiles[column][row] = tile;
                blockedLeft = 0;
                blockedAbove = 0;
            }
        }
        minesEnabled = true;
        jokersEnabled = false;
        colourBombsEnabled = true;
        GameMap.minGroupSize = 3;
        matchedCount = 0;
        comboCount = 0;
        RandomUtil.clearFlags(matchedFlags, 0, matchedFlags.length);
        lastMatchCount = 0;
        // Pushes sequence entry 27 at most once, guarded by isHighFlag(27).
        if (!InputSequence.isHighFlag(27))
        {
            InputSequence.push(27);
        }
    }

    /**
     * Event 1 scans for a possible move and event 14 advances the turn. Other events are ignored.
     */
    protected static void dispatchEvent(int event)
    {
        switch (event)
        {
        case 1:
            checkForMoves();
            break;

        case 14:
            advanceTurn();
            break;
        }
    }

    public static void tick()
    {
        switch (GameMap.getState())
        {
        case 1:
            break;

        // State 6 follows a swap. Once the slides end, a run of 3 or more is resolved and leads to
        // state 8. Otherwise the tiles swap back, and state 7 waits for that slide before input
        // resumes in state 1.
        case 6:
            if (!GameScene.hasAnimations())
            {
                countMatches();
                if (GameMap.groupSize >= 3)
                {
                    hasSpecialTile = hasSpecialTile();
                    comboCount = 0;
                    // resolveChain is called only when groupSize is at least 3, and GameMap.groupCells
                    // was filled by the countMatches call just above.
                    resolveChain(GameMap.groupCells);
                    if (GameMap.complete)
                    {
                        // Once the level is complete, every resolved group adds the completion
                        // score from scoreFor, with cleared passed as 0.
                        GameMap.levelScore += scoreFor(0, GameMap.groupSize, true);
                    }
                    lastMatchCount = GameMap.groupSize;
                    cascadeFlag = false;
                    GameMap.setState(8);
                } else
                {
                    // Reversing the arguments puts both tiles back where they were, and both
                    // slides start at once.
                    swapCells(targetCell, selectedCell);
                    GameMap.setState(7);
                    if (!InputSequence.isHighFlag(29))
                    {
                        InputSequence.push(29);
                    }
                }
                // The cursor highlight is released in either branch, once the outcome of the swap
                // is known.
                GameScene.releaseCursor();
            }
            break;

        case 7:
            if (!GameScene.hasAnimations())
            {
                GameMap.setState(1);
            }
            break;

        // State 8 waits for isBusy to clear. A special tile is created only for the first
        // resolution of a player swap, and only when none was on the board. The second branch also
        // marks the level complete, pushing entry 28 unless isHighFlag(28) is set and showing help
        // otherwise.
        case 8:
            if (!isBusy())
            {
                if (!GameMap.complete && !isAllMatched())
                {
                    if (!cascadeFlag)
                    {
                        if (!hasSpecialTile)
                        {
                            spawnTile(GameMap.groupSize, targetCell[0], targetCell[1]);
                        }
                    }
                    GameMap.setState(9);
                } else
                {
                    if (!GameMap.complete)
                    {
                        if (!InputSequence.isHighFlag(28))
                        {
                            InputSequence.push(28);
                        } else
                        {
                            PuzzleBoard.showHelp();
                        }
                    }
                    GameMap.complete = true;
                    if (!cascadeFlag)
                    {
                        if (!hasSpecialTile)
                        {
                            spawnTile(GameMap.groupSize, targetCell[0], targetCell[1]);
                        }
                    }
                    GameMap.setState(9);
                }
            }
            break;

        // State 9 waits until nothing is scheduled, then drops tiles into gaps, with new tiles
        // only while the level is not complete.
        case 9:
            if (!hasScheduled())
            {
                if (!GameMap.complete && !isAllMatched())
                {
                    fillEmpty(true);
                } else
                {
                    if (!GameMap.complete)
                    {
                        if (!InputSequence.isHighFlag(28))
                        {
                            InputSequence.push(28);
                        } else
                        {
                            PuzzleBoard.showHelp();
                        }
                    }
                    GameMap.complete = true;
                    fillEmpty(false);
                }
                GameMap.setState(10);
            }
            break;

        // On a finished level, state 10 fills each empty column by sliding in the nearest
        // non-empty column with a lower index.
        case 10:
            if (!GameScene.hasAnimations())
            {
                if (GameMap.complete)
                {
                    int step = 0;
                    for (int column = GameMap.columns - 1; column > 0; column--)
                    {
                        // Gravity packs tiles toward row 0, so an empty row 0 means the whole
                        // column is empty.
                        if (GameMap.tiles[column][0] == 0)
                        {
                            for (int srcColumn = column - 1; srcColumn >= 0; srcColumn--)
                            {
                                if (GameMap.tiles[srcColumn][0] != 0)
                                {
                                    // step grows for every column visited, moved or not. With 8
                                    // columns, column 7 slides at delay 0 and column 6 at delay
                                    // 70.
                                    int delay = step * 70;
                                    for (int row = 0; row < GameMap.rows; row++)
                                    {
                                        // Copying stops at the source column's first gap, since
                                        // gravity leaves nothing beyond it.
                                        if (GameMap.tiles[srcColumn][row] == 0)
                                        {
                                            break;
                                        }
                                        GameScene.slideTile(GameMap.tiles[srcColumn][row], srcColumn, row, column, row, delay);
                                        GameMap.tiles[column][row] = GameMap.tiles[srcColumn][row];
                                        GameMap.tiles[srcColumn][row] = 0;
                                    }

                                    break;
                                }
                            }

                        }
                        step++;
                    }

                }
                GameMap.setState(11);
            }
            break;

        // State 11 recounts after the fall. New runs become a cascade back through state 8, and
        // otherwise the chain is rated.
        case 11:
            if (!GameScene.hasAnimations())
            {
                countMatches();
                if (GameMap.groupSize >= 3)
                {
                    hasSpecialTile = hasSpecialTile();
                    comboCount = 0;
                    resolveChain(GameMap.groupCells);
                    if (GameMap.complete)
                    {
                        GameMap.levelScore += scoreFor(0, GameMap.groupSize, true);
                    }
                    // Cascade groups add to the move's total instead of replacing it.
                    lastMatchCount += GameMap.groupSize;
                    cascadeFlag = true;
                    GameMap.setState(8);
                } else
                {
                    int chainSize = lastMatchCount;
                    int rating = -1;
                    // The tiers are tested from index 2 down, so the highest index whose threshold
                    // lastMatchCount reaches wins. Below tierB[0], no message is shown.
                    if (chainSize >= GameTables.tierB[2])
                    {
                        rating = 2;
                    } else
                    if (chainSize >= GameTables.tierB[1])
                    {
                        rating = 1;
                    } else
                    if (chainSize >= GameTables.tierB[0])
                    {
                        rating = 0;
                    }
                    if (rating >= 0)
                    {
                        showMessage(rating);
                    }
                    GameMap.setState(1);
                }
            }
            break;
        }
    }

    /**
     * Tries every swap of each cell with each of its neighbours on shadowBoard and checks the cell
     * the tile moved into. A swap of A with B is checked at B on A's turn and at A on B's turn, so
     * both moved tiles are covered. shadowBoard is recopied from tiles on every call.
     */
    public static void checkForMoves()
    {
        for (int column = 0; column < GameMap.columns; column++)
        {
            for (int row = 0; row < GameMap.rows; row++)
            {
                shadowBoard[column][row] = GameMap.tiles[column][row];
            }

        }

        boolean found = false;
        search:
        for (int column = 0; column < GameMap.columns; column++)
        {
            for (int row = 0; row < GameMap.rows; row++)
            {
                int tile = shadowBoard[column][row];
                if (row > 0)
                {
                    shadowBoard[column][row] = shadowBoard[column][row - 1];
                    shadowBoard[column][row - 1] = tile;
                    if (wouldMatch(column, row - 1))
                    {
                        found = true;
                        break search;
                    }
                    // Undoing the trial swap before the next direction keeps each test against the
                    // real layout.
                    shadowBoard[column][row - 1] = shadowBoard[column][row];
                    shadowBoard[column][row] = tile;
                }
                if (row < GameMap.rows - 1)
                {
                    shadowBoard[column][row] = shadowBoard[column][row + 1];
                    shadowBoard[column][row + 1] = tile;
                    if (wouldMatch(column, row + 1))
                    {
                        found = true;
                        break search;
                    }
                    shadowBoard[column][row + 1] = shadowBoard[column][row];
                    shadowBoard[column][row] = tile;
                }
                if (column > 0)
                {
                    shadowBoard[column][row] = shadowBoard[column - 1][row];
                    shadowBoard[column - 1][row] = tile;
                    if (wouldMatch(column - 1, row))
                    {
                        found = true;
                        break search;
                    }
                    shadowBoard[column - 1][row] = shadowBoard[column][row];
                    shadowBoard[column][row] = tile;
                }
                if (column < GameMap.columns - 1)
                {
                    shadowBoard[column][row] = shadowBoard[column + 1][row];
                    shadowBoard[column + 1][row] = tile;
                    if (wouldMatch(column + 1, row))
                    {
                        found = true;
                        break search;
                    }
                    shadowBoard[column + 1][row] = shadowBoard[column][row];
                    shadowBoard[column][row] = tile;
                }
            }

        }

        if (!found)
        {
            if (hasJoker() && countFilled() >= 3)
            {
                showEndMessage();
            } else
            {
                // If the board has no move, it ends with a message when a joker is left and at
                // least 3 cells are filled, and otherwise moves to state 14.
                GameMap.setState(14);
            }
        }
    }

    /**
     * Jumps straight to state 8, so the next tick waits for isBusy and then carries on through the
     * fall and refill states.
     */
    public static void onUpdate()
    {
        GameMap.setState(8);
    }

    /**
     * fire and moveKey come from different key codes, so one event never both selects and moves.
     * State 1 falls through to share the cursor moves of states 7 to 11.
     */
    public static void onKey(int type, int code)
    {
        int repeated = 0;
        int pressed = 0;
        if (type == 0)
        {
            pressed = 1;
        }
        if (type == 2)
        {
            repeated = 1;
        }
        int fire = 0;
        // Key 53 selects, and keys 52, 54, 50 and 56 move. They act only when type is 0 or 2, with
        // select only when type is 0.
        if (pressed != 0 && code == Canvas.KEY_NUM5)
        {
            fire = 1;
        }
        boolean moveKey = false;
        if (pressed != 0 || repeated != 0)
        {
            if (code == Canvas.KEY_NUM4 || code == Canvas.KEY_NUM6 || code == Canvas.KEY_NUM2 || code == Canvas.KEY_NUM8)
            {
                moveKey = true;
            }
        }
        switch (GameMap.getState())
        {
        case 1:
            if (fire != 0)
            {
                boolean playing = false;
                if (!GameScene.isCursorMoving() && GameMap.getState() == 1)
                {
                    playing = true;
                }
                if (playing && GameMap.tiles[GameMap.cursor[0]][GameMap.cursor[1]] != 0)
                {
                    selectedCell[0] = GameMap.cursor[0];
                    selectedCell[1] = GameMap.cursor[1];
                    GameMap.setState(5);
                    GameScene.pulseCursor();
                }
            }
        // fall through

        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
            if (moveKey)
            {
                // computeMoveDelta writes the step into lastPos, and the step is then added to the
                // cursor.
                computeMoveDelta(lastPos, type, code);
                GameMap.cursor[0] += lastPos[0];
                GameMap.cursor[1] += lastPos[1];
                if (lastPos[0] != 0 || lastPos[1] != 0)
                {
                    GameScene.moveSelection(GameMap.cursor[0], GameMap.cursor[1]);
                }
            }
            break;

        // State 5 holds a selection. A move key swaps toward that direction and enters state 6 if
        // the selected tile is non-empty, and pressing select again cancels.
        case 5:
            if (moveKey)
            {
                computeMoveDelta(lastPos, type, code);
                if (lastPos[0] != 0 || lastPos[1] != 0)
                {
                    // Keys don't move the cursor in state 5, so the target is the selected cell
                    // plus the step.
                    targetCell[0] = lastPos[0] + GameMap.cursor[0];
                    targetCell[1] = lastPos[1] + GameMap.cursor[1];
                    if (swapCells(selectedCell, targetCell))
                    {
                        GameMap.setState(6);
                    }
                }
            }
            if (fire != 0)
            {
                GameMap.setState(1);
                GameScene.releaseCursor();
            }
            break;

        case 2:
        case 3:
        case 4:
        default:
            break;
        }
    }

    /**
     * When not complete, the score is 100 times powerTable[cleared - 1], with the index capped at
     * the last entry. A zero cleared or matched gives 0, and cleared 1 gives 100 * powerTable[0].
     */
    private static int scoreFor(int cleared, int matched, boolean complete)
    {
        int score = 0;
        if (complete)
        {
            if (matched > 0)
            {
                // A completion score of 200 times powerTable[matched-1], with the index capped at the
                // last entry. For example, if powerTable[2] is 4 and matched is 3, the result is 800.
                score = 200 * GameTables.powerTable[WidgetCore.min(GameTables.powerTable.length - 1, matched - 1)];
            }
        } else
        if (cleared > 0)
        {
            score = 100 * GameTables.powerTable[WidgetCore.min(GameTables.powerTable.length - 1, cleared - 1)];
        }
        return score;
    }

    /**
     * Checks a window of up to 2 cells on each side of (x,y), clamped to the board, for a run of 3
     * or more through that cell.
     */
    private static final boolean wouldMatch(int x, int y)
    {
        boolean found = false;
        // For example, x = 1 on an 8-wide board scans columns 0 to 3, four cells. The flags
        // argument is null, so nothing is marked.
        int firstColumn = WidgetCore.max(0, WidgetCore.min(GameMap.columns - 1, x - 2));
        int lastColumn = WidgetCore.max(0, WidgetCore.min(GameMap.columns - 1, x + 2));
        int firstRow = WidgetCore.max(0, WidgetCore.min(GameMap.rows - 1, y - 2));
        int lastRow = WidgetCore.max(0, WidgetCore.min(GameMap.rows - 1, y + 2));
        int rowRun = countMatchesInRow(shadowBoard, y, firstColumn, (lastColumn - firstColumn) + 1, null);
        int columnRun = countMatchesInColumn(shadowBoard, x, firstRow, (lastRow - firstRow) + 1, null);
        if (WidgetCore.max(rowRun, columnRun) >= 3)
        {
            found = true;
        }
        return found;
    }

    public static boolean isLevelWon()
    {
        return isAllMatched();
    }

    /**
     * Swaps only when the source cell holds a tile. An empty target is allowed, so a tile can move
     * into a gap. The board changes at once, and the two slides with delay 0 only show the change.
     */
    private static final boolean swapCells(int from[], int to[])
    {
        int fromTile = GameMap.tiles[from[0]][from[1]];
        int toTile = GameMap.tiles[to[0]][to[1]];
        boolean swapped = false;
        if (fromTile != 0)
        {
            GameScene.slideTile(toTile, to[0], to[1], from[0], from[1], 0);
            GameScene.slideTile(fromTile, from[0], from[1], to[0], to[1], 0);
            GameMap.tiles[from[0]][from[1]] = toTile;
            GameMap.tiles[to[0]][to[1]] = fromTile;
            swapped = true;
        }
        return swapped;
    }

    /**
     * Gravity works toward row 0. Each gap takes the next tile further along the column, and the
     * delay for each step grows by 70. When refill is true, the remaining gaps are refilled with new
     * tiles.
     */
    private static final void fillEmpty(boolean refill)
    {
        int emptyCount = countEmpty();
        if (emptyCount == 0)
        {
            return;
        }
        // For example, column [0, 0, 5, 7] gives this trace: row 0 takes 5 at delay 0 and row 1
        // takes 7 at 70, while rows 2 and 3 stay empty. shift ends at 4, so the refill spawns
        // those two rows at delays 280 and 350.
        for (int column = 0; column < GameMap.columns; column++)
        {
            // shift counts every empty cell met in this column, whether filled or not, and orders
            // both the slides and the spawns.
            int shift = 0;
            for (int row = 0; row < GameMap.rows; row++)
            {
                if (GameMap.tiles[column][row] == 0)
                {
                    for (int srcRow = row + 1; srcRow < GameMap.rows; srcRow++)
                    {
                        if (GameMap.tiles[column][srcRow] != 0)
                        {
                            int delay = shift * 70;
                            GameScene.slideTile(GameMap.tiles[column][srcRow], column, srcRow, column, row, delay);
                            GameMap.tiles[column][row] = GameMap.tiles[column][srcRow];
                            GameMap.tiles[column][srcRow] = 0;
                            break;
                        }
                    }

                    shift++;
                }
            }

            if (refill)
            {
                int spawned = 0;
                for (int row = 0; row < GameMap.rows; row++)
                {
                    if (GameMap.tiles[column][row] == 0)
                    {
                        int tile = boardValueAt(GameMap.tileKinds, GameTables.seqB);
                        int order = shift + spawned;
                        int delay = order * 70;
                        boolean blocker = isBlocker(tile);
                        // Centres a 50-wide sprite. Subtraction binds tighter than the shift, so
                        // this is (cellW - 50) / 2 rounded down, and the height comes from
                        // pickSize.
                        int offsetX = GameScene.cellW - 50 >> 1;
                        int offsetY = GameScene.cellH - GameScene.pickSize(false, blocker) >> 1;
                        WidgetCore.computeBounds(GameScene.grid, cellBounds, column, row);
                        // new tiles start stacked below the board and slide into place
                        lastPos[0] = cellBounds[0] + offsetX;
                        // Each spawn in a column starts one cell height lower than the one before,
                        // so the tiles arrive in order.
                        lastPos[1] = GameScene.boardClip[1] + GameScene.boardClip[3] + offsetY + spawned * GameScene.cellH;
                        linkTo[0] = cellBounds[0] + offsetX;
                        linkTo[1] = cellBounds[1] + offsetY;
                        linkCell[0] = column;
                        linkCell[1] = row;
                        GameScene.spawnLink(tile, lastPos, linkTo, linkCell, delay);
                        // The board takes the new tile at once, and spawnLink only animates it.
                        GameMap.tiles[column][row] = tile;
                        spawned++;
                    }
                }

            }
        }

    }

    /**
     * Recounts the whole live board into groupSize and groupCells. A cell in both a row run and a
     * column run is flagged once but counted twice. An L of two 3-runs sharing a corner gives
     * groupSize 6 over 5 cells, and spawnTile and lastMatchCount use this sum.
     */
    protected static void countMatches()
    {
        GameMap.groupSize = 0;
        RandomUtil.clearFlags(GameMap.groupCells, 0, GameMap.groupCells.length);
        for (int row = 0; row < GameMap.rows; row++)
        {
            GameMap.groupSize += countMatchesInRow(GameMap.tiles, row, 0, GameMap.columns, GameMap.groupCells);
        }

        for (int column = 0; column < GameMap.columns; column++)
        {
            GameMap.groupSize += countMatchesInColumn(GameMap.tiles, column, 0, GameMap.rows, GameMap.groupCells);
        }

    }

    /**
     * Counts runs of 3 or more along the first index, for row y within [pos, pos+length). Blocker tiles
     * act as wildcards and take the colour of the first normal tile after them. Counted cells are
     * marked in flags when it is not null.
     */
    private static int countMatchesInRow(int board[][], int y, int pos, int length, boolean flags[])
    {
        int end = pos + length;
        int total = 0;
        while (pos < end) 
        {
            if (board[pos][y] != 0)
            {
                // For example, writing B for a blocker, [B, B, 3, 3, 0] gives wildcards 2, colour
                // 3 and runLength 4, and scanning resumes at index 4.
                int wildcards = 0;
                int colour = board[pos][y];
                // If the scan hits an empty cell or the end before a normal tile, colour keeps the
                // blocker's own value, so three blockers alone still form a run.
                if (isBlocker(board[pos][y]))
                {
                    int probe = 0;
                    do
                    {
                        if (pos + probe >= end || board[pos + probe][y] == 0)
                        {
                            break;
                        }
                        if (!isBlocker(board[pos + probe][y]))
                        {
                            colour = board[pos + probe][y];
                            break;
                        }
                        probe++;
                        wildcards++;
                    } while (true);
                }
                int runLength;
                // Scanning starts after any leading wildcards, since they were already counted in
                // wildcards.
                for (int offset = runLength = WidgetCore.max(wildcards, 1); pos + offset < end && (board[pos + offset][y] == colour || isBlocker(board[pos + offset][y])); offset++)
                {
                    runLength++;
                }

                // A run of 3 or more keeps its trailing blockers, so they can't also start the
                // next run on this line.
                if (runLength >= 3)
                {
                    total += runLength;
                    if (flags != null)
                    {
                        for (int i = 0; i < runLength; i++)
                        {
                            // flags use the same row * columns + column index as matchedFlags.
                            flags[y * GameMap.columns + (pos + i)] = true;
                        }

                    }
                } else
                {
                    // A short run gives back its trailing blockers so they can start the next run.
                    // For example, [3, B, 4, 4] counts 3 and B as 2 and trims to 1, and the next
                    // pass finds B, 4, 4 as a run of 3.
                    for (; runLength > 1 && isBlocker(board[(pos + runLength) - 1][y]); runLength--) { }
                }
                // Skips the cells already consumed. The extra pos++ below makes the step equal to
                // runLength.
                pos += WidgetCore.max(runLength - 1, 0);
            }
            pos++;
        }
        return total;
    }

    /**
     * The same wildcard run logic as countMatchesInRow, but along the second index for column x.
     */
    private static int countMatchesInColumn(int board[][], int x, int pos, int length, boolean flags[])
    {
        int end = pos + length;
        int total = 0;
        while (pos < end)
        {
            if (board[x][pos] != 0)
            {
                int wildcards = 0;
                int colour = board[x][pos];
                if (isBlocker(board[x][pos]))
                {
                    int probe = 0;
                    do
                    {
                        if (pos + probe >= end || board[x][pos + probe] == 0)
                        {
                            break;
                        }
                        if (!isBlocker(board[x][pos + probe]))
                        {
                            colour = board[x][pos + probe];
                            break;
                        }
                        probe++;
                        wildcards++;
                    } while (true);
                }
                int runLength;
                for (int offset = runLength = WidgetCore.max(wildcards, 1); pos + offset < end && (board[x][pos + offset] == colour || isBlocker(board[x][pos + offset])); offset++)
                {
                    runLength++;
                }

                if (runLength >= 3)
                {
                    total += runLength;
                    if (flags != null)
                    {
                        for (int i = 0; i < runLength; i++)
                        {
                            // Here pos is the row, so (pos + i) * columns + x matches the layout
                            // used by the row scan.
                            flags[(pos + i) * GameMap.columns + x] = true;
                        }

                    }
                } else
                {
                    // As in the row scan, a short run returns its trailing blockers to the next
                    // run.
                    for (; runLength > 1 && isBlocker(board[x][(pos + runLength) - 1]); runLength--) { }
                }
                pos += WidgetCore.max(runLength - 1, 0);
            }
            pos++;
        }

        return total;
    }

    public static boolean isMatched(int x, int y)
    {
        return matchedFlags[y * GameMap.columns + x];
    }

    /**
     * Marking is idempotent. Only the first mark of a cell raises matchedCount and comboCount, so
     * matchedCount stays equal to the number of set flags.
     */
    public static void markMatched(int x, int y)
    {
        boolean newlyMatched = false;
        if (!matchedFlags[y * GameMap.columns + x])
        {
            matchedFlags[y * GameMap.columns + x] = true;
            matchedCount++;
            newlyMatched = true;
        }
        if (newlyMatched)
        {
            comboCount++;
        }
    }

    /**
     * Adds 100 * powerTable[comboCount - 1], with the index capped, or 0 when no cell was newly
     * marked. Nothing is added once the level is complete.
     */
    public static void addIdleScore()
    {
        if (!GameMap.complete)
        {
            GameMap.levelScore += scoreFor(comboCount, 0, false);
        }
    }


    /**
     * Each cell adds to matchedCount once, so reaching columns * rows means every flag was set by
     * markMatched, unless load restored a different count.
     */
    private static boolean isAllMatched()
    {
        if (matchedCount == GameMap.columns * GameMap.rows)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Accepts only the cell under the cursor.
     */
    public static boolean isValidMove(int x, int y)
    {
        if (x == GameMap.cursor[0] && y == GameMap.cursor[1])
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Six or more matched cells clear the whole row of (x,y), with effects spreading from the
     * nearer edge. Five in hard mode makes tile 10, and four with the timer on makes tile 9. The
     * nextRandom(100)<100 tests always pass.
     */
    private static void spawnTile(int matched, int x, int y)
    {
        if (matched >= 6)
        {
            if (GameCore.nextRandom(100) < 100)
            {
                // For example, with 8 columns, x = 3 sweeps from column 0 and x = 4 from column 7.
                // step is 1500 / 8 = 187, and index counts empty columns too. Each non-empty cell
                // is scheduled at time + index * 187 + iconTime and adds one to lastMatchCount.
                boolean fromLeft = x < GameMap.columns >> 1;
                GameScene.showIcon(y, fromLeft);
                int step = 1500 / GameMap.columns;
                int iconTime = GameScene.iconCrossTime(fromLeft);
                int column = fromLeft ? 0 : GameMap.columns - 1;
                int end = fromLeft ? GameMap.columns : -1;
                int index = 0;
                do
                {
                    if (column == end)
                    {
                        break;
                    }
                    if (GameMap.tiles[column][y] != 0)
                    {
                        scheduleCell(column, y, (time + index * step) + iconTime);
                        lastMatchCount++;
                    }
                    index++;
                    // column < end holds only when sweeping right, because end is columns then and
                    // -1 when sweeping left.
                    if (column < end)
                    {
                        column++;
                    } else
                    {
                        column--;
                    }
                } while (true);
            }
        } else
        if (colourBombsEnabled && matched >= 5)
        {
            if (GameCore.nextRandom(100) < 100)
            {
                GameMap.tiles[x][y] = 10;
                WidgetCore.computeBounds(GameScene.grid, cellBounds, x, y);
                // The spark area is the cell bounds with half a cell width or height subtracted
                // from the first two fields and added to the last two.
                cellBounds[0] -= GameScene.cellW >> 1;
                cellBounds[1] -= GameScene.cellH >> 1;
                cellBounds[2] += GameScene.cellW >> 1;
                cellBounds[3] += GameScene.cellH >> 1;
                ParticleEffects.spawnSparks(cellBounds);
            }
        } else
        if (minesEnabled && matched >= 4 && GameCore.nextRandom(100) < 100)
        {
            GameMap.tiles[x][y] = 9;
            WidgetCore.computeBounds(GameScene.grid, cellBounds, x, y);
            cellBounds[0] -= GameScene.cellW >> 1;
            cellBounds[1] -= GameScene.cellH >> 1;
            cellBounds[2] += GameScene.cellW >> 1;
            cellBounds[3] += GameScene.cellH >> 1;
            ParticleEffects.spawnSparks(cellBounds);
        }
    }

    private static final boolean hasSpecialTile()
    {
        boolean found = false;
        // The break leaves only the row loop, but found stays true, so the result is the same.
        for (int i = 0; i < GameMap.columns; i++)
        {
            for (int j = 0; j < GameMap.rows; j++)
            {
                if (GameMap.tiles[i][j] == 9 || GameMap.tiles[i][j] == 10)
                {
                    found = true;
                    break;
                }
            }

        }

        return found;
    }

    /**
     * Reads one byte per cell and then the count, in the order save writes them. matchedFlags must
     * already be sized like the saved board, because its length sets how many bytes are read.
     */
    public static void load(Object data[])
    {
        for (int i = 0; i < matchedFlags.length; i++)
        {
            matchedFlags[i] = WidgetCore.readByte(data) != 0;
        }

        matchedCount = WidgetCore.readInt(data);
    }

    /**
     * Writes each flag as one byte, 1 or 0, followed by matchedCount.
     */
    public static void save(Object data[])
    {
        for (int i = 0; i < matchedFlags.length; i++)
        {
            WidgetCore.writeByte(data, matchedFlags[i] ? 1 : 0);
        }

        WidgetCore.writeInt(data, matchedCount);
    }
}
