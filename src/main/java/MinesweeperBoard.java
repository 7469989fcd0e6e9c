/*
 * Runs a board variant where the player moves a cursor, sees the 8-connected region of matching
 * tiles around it, and submits that region for points. recomputeBoard does the core work: it
 * flood-fills from the cursor, records which opposite edges the region spans, then finds interior
 * cells cut off from the border. onKey scores those results, turns them into extra moves and tests
 * them against a roaming bonus cursor. After a submission, tick steps through states 12, 13 and 1,
 * dropping tiles, spawning new ones (sometimes a 9 or 8) and checking for the end of the level.
 * All state is static and shared, so init must size the arrays before startLevel, load or any
 * recompute runs, and save and load must keep the same field order.
 */
import javax.microedition.lcdui.Canvas;

public final class MinesweeperBoard extends PuzzleBoard {
    /**
     * The bonus cursor as {x, y, active}, where active is 1 while a bonus target is on the board
     * and 0 otherwise.
     */
    private static int[] cursor = new int[3];
    /**
     * Running sum of computeMoveBonus results for this level; type-2 levels are won once it
     * reaches levelData[level][3].
     */
    private static int totalBonus;
    /**
     * Number of moves that enclosed the bonus cursor; type-3 levels need one and type-4 levels
     * need two.
     */
    private static int captureCount;
    private static boolean messageShown;
    /**
     * Last hint queued by dispatchEvent, kept so the same hint is not queued twice in a row.
     */
    private static String lastMessage;
    /**
     * Copy of GameMap.tiles indexed [y][x], whereas tiles itself is indexed [x][y].
     */
    private static int[][] cellValues;
    /**
     * Per cell: 0 untouched, 1 in the selected group (a region cell, or a 9 the fill reaches or
     * encloses), 2 enclosed non-9 cell, 3 region cell marking an edge-to-edge span.
     */
    private static int[][] cellStates;
    /**
     * Breadth-first queue of (x, y) pairs for the flood fill.
     */
    private static int[][] floodQueue;
    /**
     * Cells counted by the flood fill: non-9 cells it reaches, plus the start cell when that is a
     * 9.
     */
    private static int regionSize;
    /**
     * Interior cells the border cannot reach; enclosedMines counts the 9s among them.
     */
    private static int enclosedCount;
    private static int enclosedMines;
    /**
     * Border reachability: 0 not reached, 1 reached and waiting to spread, 2 finished or a group
     * cell acting as a wall.
     */
    private static int[][] reachGrid;

    /**
     * Set by recomputeBoard when the region's non-9 cells touch both opposite edges.
     */
    private static boolean touchesTopBottom;
    private static boolean touchesLeftRight;
    /**
     * True when the active bonus cursor's cell ended the last recompute in state 2 or 4.
     */
    private static boolean cursorCaptured;

    /**
     * Allocates the grids only when none exist or the board size changed, so same-size levels
     * reuse them; floodQueue gets one slot per cell.
     */
    public static final void init() {
        if (cellValues == null ||
                cellValues.length != GameMap.rows || cellValues[0].length != GameMap.columns) {
            cellValues = new int[GameMap.rows][GameMap.columns];
            cellStates = new int[GameMap.rows][GameMap.columns];
            floodQueue = new int[GameMap.columns * GameMap.rows][2];
            reachGrid = new int[GameMap.rows][GameMap.columns];
        }
    }

    /**
     * Resets board state, counters and the bonus cursor for a new level.
     */
    public static void startLevel() {
        fillBoard(GameMap.tileKinds, GameTables.seqC);
        minesEnabled = true;
        jokersEnabled = true;
        colourBombsEnabled = false;
        GameMap.minGroupSize = 1;
        GameMap.movesLeft = 10;
        GameMap.moveCount = 0;
        // Leaves the bonus cursor inactive at (0,0), so the first move that encloses anything
        // places it.
        cursor = new int[]{0, 0, 0};
        if (!InputSequence.isHighFlag(33)) {
            InputSequence.push(33);
        }
        totalBonus = 0;
        captureCount = 0;
        messageShown = false;
        lastMessage = "";
    }

    /**
     * Action 14 advances the turn. Action 1 queues at most one banner per call, and the movesLeft
     * warning takes priority over hints. Other ids are ignored.
     */
    protected static void dispatchEvent(int actionId) {
        switch (actionId) {
            case 14:
                advanceTurn();
                break;

            case 1:
                // The banner for movesLeft == 2 is shown once per level. messageShown is reset in
                // startLevel.
                if (GameMap.movesLeft == 2 && !messageShown) {
                    String msg = MinesweeperBoard.formatText(ResourceLoader.getText(69));
                    MessageBanner.enqueueMessage(msg, 110);
                    messageShown = true;
                    return;
                }

                if (GameMap.quickGame) {
                    break;
                }

                String hint = null;
                if (GameMap.moveCount > 0) {
                    int pearlsLeft = 0;
                    // Hints depend on the level type in column 2. Type 2 reports the remaining
                    // target once some bonus has been earned: with goal 20, a totalBonus of 19
                    // leaves 1 and picks text 71, while 18 picks text 70. Type 3 gives no hint,
                    // and type 4 gives text 72 after exactly one capture.
                    switch (LevelData.levelData[GameMap.level][2]) {
                        case 2:
                            if (totalBonus > 0) {
                                if ((pearlsLeft = LevelData.levelData[GameMap.level][3] - totalBonus) > 0) {
                                    hint = MinesweeperBoard.formatText(ResourceLoader.getText((pearlsLeft == 1) ? 71 : 70));
                                }
                            }
                            break;
                        case 3:
                            hint = null;
                            break;
                        case 4:
                            if (captureCount == 1) {
                                hint = ResourceLoader.getText(72);
                            }
                            break;
                    }

                }

                // A hint equal to the last one queued is dropped, so the same text is not shown on
                // consecutive events.
                if ((hint != null) && (!hint.equals(lastMessage))) {
                    MessageBanner.enqueueMessage(hint, 110);
                    lastMessage = hint;
                    return;
                }
                break;
        }
    }

    /**
     * Type 0 is a press and type 2 a repeat. Keypad 5 submits only on a press. Keypads 2, 4, 6 and
     * 8 move the player cursor on a press or repeat, and only while GameScene.isTargetNear()
     * holds.
     */
    public static void onKey(int type, int keyCode) {
        boolean isPress = (type == 0);
        boolean isRepeat = (type == 2);

        boolean isSelect = (isPress && (keyCode == Canvas.KEY_NUM5));
        boolean isDirectional = ((isPress || isRepeat) && ((keyCode == Canvas.KEY_NUM4) || (keyCode == Canvas.KEY_NUM6) || (keyCode == Canvas.KEY_NUM2) || (keyCode == Canvas.KEY_NUM8)));

        if (isSelect) {
            // A selection is ignored unless the board is idle in state 1 and groupSize is at least
            // minGroupSize. minGroupSize starts at 1, so an empty region cannot be submitted.
            if (GameScene.isCursorMoving() || GameScene.isSelectionMoving() ||
                    (GameMap.getState() != 1) ||
                    (GameMap.groupSize < GameMap.minGroupSize)) {
                return;
            }

            resolveChain(GameMap.groupCells);

            GameMap.moveCount++;
            // tileKinds steps up only at move counts 10 and 48, capped by the variant's size.
            if ((GameMap.moveCount == 10) || (GameMap.moveCount == 48)) {
                if (GameMap.tileKinds < GameTables.sizes[GameMap.variant]) {
                    GameMap.tileKinds++;
                }
            }

            // Bonus cursor upkeep reads cellStates and cursorCaptured from the last
            // recomputeBoard. An inactive cursor appears once a move encloses anything, a captured
            // one is cleared and deselected, and one inside the submitted group (state 1) moves
            // elsewhere.
            if ((cursor[2] == 0) && (enclosedCount > 0)) {
                placeCursorRandomly();
            } else if (cursor[2] == 1) {

                if (cursorCaptured) {
                    cursor[0] = 0;
                    cursor[1] = 0;
                    cursor[2] = 0;
                    GameScene.selectCell(0, 0, false);
                } else if (cellStates[cursor[1]][cursor[0]] == 1) {
                    placeCursorRandomly();
                }
            }

            int before = GameMap.levelScore;

            // Index clamping makes any region larger than stepTable score as its last entry.
            // Example: regionSize 5, one enclosed 9 and no capture adds 100*stepTable[4] + 1000.
            GameMap.levelScore = before +
                    (100 * GameTables.stepTable[WidgetCore.min(GameTables.stepTable.length - 1, (regionSize - 1))]) +
                    (enclosedMines * 1000) + (cursorCaptured ? 5000 : 0);

            if (enclosedCount > 0) {
                // Same clamping as above, so enclosedCount 3 reads rampTable[2].
                GameMap.levelScore += 200 * GameTables.rampTable[WidgetCore.min(GameTables.rampTable.length - 1, (enclosedCount - 1))];
            }

            // Each span adds 300, so a region touching all four edges gains 600.
            GameMap.levelScore += (touchesLeftRight ? 300 : 0);
            GameMap.levelScore += (touchesTopBottom ? 300 : 0);

            // A move that gains nothing and does not span the board costs one of movesLeft. movesLeft
            // reaching 0 ends the level in tick.
            int gained = computeMoveBonus();
            if (gained > 0) {
                GameMap.movesLeft += gained;
            } else if (!touchesLeftRight && !touchesTopBottom) {
                GameMap.movesLeft--;
            }

            totalBonus += gained;
            if (cursorCaptured) {
                captureCount++;
            }

            // Picks the highest tierC threshold that enclosedCount reaches; a capture always gives
            // tier 2, and below tierC[0] no message is shown.
            int tier = -1;
            if ((enclosedCount >= GameTables.tierC[2]) || (cursorCaptured)) {
                tier = 2;
            } else if (enclosedCount >= GameTables.tierC[1]) {
                tier = 1;
            } else if (enclosedCount >= GameTables.tierC[0]) {
                tier = 0;
            }
            if (tier >= 0) {
                PuzzleBoard.showMessage(tier);
            }

            // State 12 hands control to tick, which refills the board before input is accepted
            // again.
            GameMap.setState(12);
        } else if (isDirectional && GameScene.isTargetNear()) {
            // computeMoveDelta leaves the step in lastPos as dx, dy, which is added to the player
            // cursor.
            computeMoveDelta(lastPos, type, keyCode);
            GameMap.cursor[0] += lastPos[0];
            GameMap.cursor[1] += lastPos[1];
            if ((lastPos[0] != 0) || (lastPos[1] != 0)) {

                // In state 1 the highlight follows the cursor. In other states the group flags and
                // cellStates are wiped, so nothing shows until tick returns to state 1 and
                // recomputes.
                if (GameMap.getState() == 1) {
                    recomputeBoard(GameMap.cursor[0], GameMap.cursor[1]);
                } else {
                    RandomUtil.clearFlags(GameMap.groupCells, 0, GameMap.groupCells.length);

                    for (int y = 0; y < GameMap.rows; y++) {
                        for (int x = 0; x < GameMap.columns; x++) {
                            cellStates[y][x] = 0;
                        }
                    }
                }

                GameScene.moveSelection(GameMap.cursor[0], GameMap.cursor[1]);
            }
        }
    }

    /**
     * State 1 waits for input, 12 refills once isBusy clears, and 13 waits for animations before
     * returning to state 1 or ending the level with state 14.
     */
    public static void tick() {
        switch (GameMap.getState()) {
            case 1:
                return;

            case 12:
                if (!isBusy()) {
                    int emptyCount;
                    if ((emptyCount = countEmpty()) != 0) {
                        int posY = GameScene.boardClip[1] - GameScene.cellH;
                        // The 9 chance grows with moveCount, from 15% at move 0 to 20% at move 10,
                        // and needs regionSize above 1; the 8 chance is 30% plus one point per 100
                        // moves.
                        boolean spawnMine = (minesEnabled && (regionSize > 1) && (GameCore.nextRandom(100) < (15 + (GameMap.moveCount / 2))));
                        boolean spawnJoker = (jokersEnabled && (GameCore.nextRandom(100) < (30 + (GameMap.moveCount / 100))));

                        int mineIndex = -1;
                        int jokerIndex = -1;
                        if (spawnMine || spawnJoker) {
                            // Each special tile picks one slot out of emptyCount. spawnIndex
                            // numbers new tiles column by column, bottom to top, so the picked
                            // slot receives the 9 or 8; if both picks coincide, the 9 wins because
                            // it is tested first.
                            mineIndex = spawnMine ? GameCore.nextRandom(emptyCount) : -1;
                            jokerIndex = spawnJoker ? GameCore.nextRandom(emptyCount) : -1;
                        }

                        int spawnIndex = 0;
                        // Scanning each column from the bottom, every gap takes the nearest tile
                        // above it, so tiles keep their order; fallCount staggers the slides 70
                        // apart.
                        for (int x = 0; x < GameMap.columns; x++) {
                            int fallCount = 0;
                            for (int y = GameMap.rows - 1; y >= 0; y--) {
                                if (GameMap.tiles[x][y] == 0) {
                                    for (int yy = (y - 1); yy >= 0; yy--) {
                                        if (GameMap.tiles[x][yy] != 0) {
                                            GameScene.slideTile(GameMap.tiles[x][yy], x, yy, x, y, fallCount * 70);
                                            GameMap.tiles[x][y] = GameMap.tiles[x][yy];
                                            GameMap.tiles[x][yy] = 0;
                                            fallCount++;
                                            break;
                                        }
                                    }
                                }
                            }

                            // The gaps left are now at the top of the column and are filled bottom
                            // up. The first new tile starts one cell above the board clip and each
                            // next one a cell higher, so they fall in as a stack.
                            int spawnOffset = 0;
                            for (int y = GameMap.rows - 1; y >= 0; y--) {
                                if (GameMap.tiles[x][y] == 0) {
                                    int tileValue;
                                    boolean blocker = false;
                                    if (spawnIndex == mineIndex) {
                                        tileValue = 9;
                                        blocker = true;
                                    } else if (spawnIndex == jokerIndex) {
                                        tileValue = 8;
                                        blocker = true;
                                    } else {
                                        tileValue = boardValueAt(GameMap.tileKinds, GameTables.seqC);
                                    }

                                    int delay = fallCount * 70;
                                    // Centres the sprite in its cell; for example, cellW 60 gives
                                    // insetX (60 - 50) >> 1 = 5.
                                    int insetX = (GameScene.cellW - 50) >> 1;
                                    int insetY = (GameScene.cellH - GameScene.pickSize(false, blocker)) >> 1;

                                    // The cell's pixel origin is then read from cellBounds[0] and
                                    // cellBounds[1] as the landing target.
                                    WidgetCore.computeBounds(GameScene.grid, cellBounds, x, y);

                                    lastPos[0] = cellBounds[0] + insetX;
                                    lastPos[1] = posY + insetY - (spawnOffset * GameScene.cellH);
                                    linkTo[0] = cellBounds[0] + insetX;
                                    linkTo[1] = cellBounds[1] + insetY;
                                    linkCell[0] = x;
                                    linkCell[1] = y;
                                    GameScene.spawnLink(tileValue, lastPos, linkTo, linkCell, delay);

                                    // The tile grid is updated at once, so later logic sees a full
                                    // board while the animation still runs.
                                    GameMap.tiles[x][y] = tileValue;
                                    spawnOffset++;
                                    fallCount++;
                                    spawnIndex++;
                                }
                            }
                        }
                    }
                    // Reached even when no cell was empty, so the board always moves on to state
                    // 13.
                    GameMap.setState(13);
                    return;
                }
                break;

            case 13:
                if (!GameScene.hasAnimations()) {
                    GameMap.setState(1);
                    recomputeBoard(GameMap.cursor[0], GameMap.cursor[1]);

                    // Running out of moves ends the level before the win test, and quick games
                    // never end by winning.
                    if (GameMap.movesLeft <= 0) {
                        GameMap.setState(14);
                        return;
                    }

                    if (!GameMap.quickGame && isLevelWon()) {
                        GameMap.setState(14);
                    }
                }
                break;
        }
    }

    public static void onUpdate() {
        GameMap.setState(12);
    }

    /**
     * Uses the level type in column 2: type 2 wins when totalBonus reaches the goal in column 3,
     * type 3 after one capture and type 4 after two. Any other type never wins here.
     */
    public static boolean isLevelWon() {
        boolean ok = false;
        switch (LevelData.levelData[GameMap.level][2]) {
            case 2:
                int goal = LevelData.levelData[GameMap.level][3];
                if (totalBonus >= goal) {
                    ok = true;
                }
                break;

            case 3:
                if (captureCount >= 1) {
                    ok = true;
                }
                break;

            case 4:
                if (captureCount >= 2) {
                    ok = true;
                }
                break;

        }
        return ok;
    }

    /**
     * Only in state 1, reads the row-major group flags at y * columns + x; with 8 columns, cell
     * (3,2) is index 19.
     */
    public static boolean isValidMove(int x, int y) {
        if (GameMap.getState() == 1) {
            return GameMap.groupCells[(y * GameMap.columns) + x];
        }
        return false;
    }

    /**
     * Recomputes the highlight for (x, y) without moving GameMap.cursor.
     */
    protected static void placeCursor(int x, int y) {
        recomputeBoard(x, y);
    }

    /**
     * Flood-fill from the player selection, marking enclosed safe zones and mines.
     */
    private static void recomputeBoard(final int startX, final int startY) {

        int touchesLeft, touchesRight, touchesTop, touchesBottom;

        int tile, x, nx, y, ny;

        for (y = 0; y < GameMap.rows; y++) {
            for (x = 0; x < GameMap.columns; x++) {
                cellValues[y][x] = GameMap.tiles[x][y];
            }
        }

        // Clearing states lets the flood fill treat every cell as unvisited.
        for (y = 0; y < GameMap.rows; y++) {
            for (x = 0; x < GameMap.columns; x++) {
                cellStates[y][x] = 0;
            }
        }

        x = startX;
        regionSize = 0;
        int head = 0;
        int tail = 0;
        touchesLeft = touchesRight = touchesTop = touchesBottom = 0;
        touchesLeftRight = false;
        touchesTopBottom = false;

        // The region follows the start cell's value. 8 tiles join any region, while 9 tiles are
        // marked but never queued, so they stop the fill.
        tile = cellValues[startY][x];

        floodQueue[0][0] = x;
        floodQueue[0][1] = startY;
        tail++;

        // A 9 start cell is marked and counted here. Any other start cell stays at state 0, so the
        // first pass, whose 3x3 block includes the cell itself, marks and counts it.
        if (cellValues[startY][x] == 9) {
            cellStates[startY][x] = 1;
            regionSize++;
        }

        while (head != tail) {
            int baseX = floodQueue[head][0];
            int baseY = floodQueue[head][1];

            for (ny = baseY - 1; ny <= baseY + 1; ny++) {
                for (nx = baseX - 1; nx <= baseX + 1; nx++) {
                    if ((ny >= 0) && (ny < GameMap.rows) && (nx >= 0) && (nx < GameMap.columns) && (cellStates[ny][nx] == 0)) {
                        if ((cellValues[ny][nx] == tile) || (cellValues[ny][nx] == 8) || (cellValues[ny][nx] == 9)) {
                            // Only non-9 cells set edge flags, so a 9 on an edge cannot create a
                            // span.
                            if (cellValues[ny][nx] != 9) {
                                if (ny == 0) {
                                    touchesTop = 1;
                                }
                                if (ny == (GameMap.rows - 1)) {
                                    touchesBottom = 1;
                                }
                                if (nx == 0) {
                                    touchesLeft = 1;
                                }
                                if (nx == (GameMap.columns - 1)) {
                                    touchesRight = 1;
                                }
                            }

                            if (cellValues[ny][nx] == 9) {
                                cellStates[ny][nx] = 1;
                            } else {
                                cellStates[ny][nx] = 1;
                                regionSize++;
                                floodQueue[tail][0] = nx;
                                floodQueue[tail][1] = ny;
                                tail++;
                            }
                        }
                    }
                }
            }
            head++;
        }

        // A left-right span promotes the topmost group cell of column 0 and of the last column to
        // state 3; the step of columns - 1 visits only those two columns. Top-bottom does the same
        // with the leftmost cell of the first and last rows.
        if ((touchesLeft != 0) && (touchesRight != 0)) {
            touchesLeftRight = true;

            for (x = 0; x < GameMap.columns; x += (GameMap.columns - 1)) {
                for (y = 0; y < GameMap.rows; y++) {
                    if (cellStates[y][x] == 1) {
                        cellStates[y][x] = 3;
                        break;
                    }
                }
            }
        }

        if ((touchesTop != 0) && (touchesBottom != 0)) {
            for (y = 0; y < GameMap.rows; y += (GameMap.rows - 1)) {
                for (x = 0; x < GameMap.columns; x++) {
                    if (cellStates[y][x] == 1) {
                        cellStates[y][x] = 3;
                        break;
                    }
                }
            }
            touchesTopBottom = true;
        }

        for (x = 0; x < GameMap.columns; x++) {
            for (y = 0; y < GameMap.rows; y++) {
                reachGrid[y][x] = 0;
            }
        }

        // Fixed-point pass: border cells and marked cells spread to their four neighbours unless
        // those are group cells. Group cells are set to 2 and never spread, so they act as walls.
        // Passes repeat until nothing changes, and cells still at 0 are cut off from the border.
        boolean changed;
        do {
            changed = false;
            for (x = 0; x < GameMap.columns; x++) {
                for (y = 0; y < GameMap.rows; y++) {
                    if ((cellStates[y][x] == 1) || (cellStates[y][x] == 3)) {
                        reachGrid[y][x] = 2;
                    } else if ((reachGrid[y][x] == 1) || (y == 0) || (y == GameMap.rows - 1) || (x == 0) || (x == GameMap.columns - 1)) {
                        reachGrid[y][x] = 2;
                        changed = markReachable(x - 1, y, changed);
                        changed = markReachable(x + 1, y, changed);
                        changed = markReachable(x, y - 1, changed);
                        changed = markReachable(x, y + 1, changed);
                    }
                }
            }
        } while (changed);

        // Only interior cells are scanned, since border cells are always reached. Enclosed 9s join
        // the group as state 1 and other cells become state 2; both count in enclosedCount. For
        // example, a ring of group cells around one other cell leaves that cell at 0, giving
        // enclosedCount 1.
        enclosedCount = 0;
        enclosedMines = 0;
        for (x = 1; x < GameMap.columns - 1; x++) {
            for (y = 1; y < GameMap.rows - 1; y++) {
                if (reachGrid[y][x] == 0) {
                    if (cellValues[y][x] == 9) {
                        cellStates[y][x] = 1;
                        enclosedMines++;
                    } else {
                        cellStates[y][x] = 2;
                    }
                    enclosedCount++;
                }
            }
        }

        // groupSize ends up as the number of cells in state 1 or 3, which is the same set of cells
        // flagged in groupCells. onKey compares it with minGroupSize.
        GameMap.groupSize = 0;
        for (y = 0; y < GameMap.rows; y++) {
            for (x = 0; x < GameMap.columns; x++) {
                tile = cellStates[y][x];
                if ((tile == 1) || (tile == 3)) {
                    GameMap.groupCells[(y * GameMap.columns) + x] = true;
                    GameMap.groupSize++;
                } else {
                    GameMap.groupCells[(y * GameMap.columns) + x] = false;
                }
            }
        }

        // Uses the final states, so enclosed cells found above can capture the bonus cursor.
        cursorCaptured = false;
        if ((cursor[2] == 1) && ((cellStates[cursor[1]][cursor[0]] == 2) || (cellStates[cursor[1]][cursor[0]] == 4))) {
            cursorCaptured = true;
        }

        GameScene.toggleSelection(cursorCaptured);
    }

    /**
     * True only for state 2, so enclosed 9s, which are in state 1, are excluded.
     */
    public static final boolean isEnclosedCell(int x, int y) {
        return cellStates[y][x] == 2;
    }

    public static boolean getTouchesLeftRight() {
        return touchesLeftRight;
    }

    public static boolean getTouchesTopBottom() {
        return touchesTopBottom;
    }

    public static int[] getCursor() {
        return cursor;
    }

    public static int getPearlsLooped() {
        return totalBonus;
    }

    /**
     * Reads the counts from the last recompute: 7 for a capture, a rangeTable entry for the
     * enclosed count clamped to the table length, and 4 per enclosed 9. Example: a capture,
     * enclosedCount 3 and one 9 give 7 + rangeTable[2] + 4.
     */
    public static int computeMoveBonus() {
        int extra = 0;
        if (cursorCaptured) {
            extra += 7;
        }
        if (enclosedCount > 0) {
            extra += GameTables.rangeTable[WidgetCore.min(enclosedCount, GameTables.rangeTable.length) - 1];
        }
        if (enclosedMines > 0) {
            extra += (enclosedMines << 2);
        }
        return extra;
    }

    /**
     * Moves the bonus cursor to a random interior cell and activates it, testing GameMap.tiles as
     * they are at the time of the call rather than cellValues.
     */
    private static void placeCursorRandomly() {
        do {
            // The cursor is kept off the border and may not land on a 9 tile or on the current
            // cursor. This loops until it finds such a cell, so it needs columns and rows greater
            // than 2.
            cursor[0] = 1 + GameCore.nextRandom(GameMap.columns - 2);
            cursor[1] = 1 + GameCore.nextRandom(GameMap.rows - 2);
            cursor[2] = 1;
        } while ((GameMap.tiles[cursor[0]][cursor[1]] == 9) || ((cursor[0] == GameMap.cursor[0]) && (cursor[1] == GameMap.cursor[1])));

        GameScene.selectCell(cursor[0], cursor[1], cursor[2] == 1);
    }

    /**
     * Marks an in-bounds, unvisited, non-group neighbour as 1 and reports a change; the returned
     * flag only goes from false to true, so the caller's earlier changes are kept.
     */
    private static boolean markReachable(int x, int y, boolean changed) {
        if ((y >= 0) && (y < GameMap.rows) && (x >= 0) && (x < GameMap.columns) &&
                (cellStates[y][x] != 1) && (reachGrid[y][x] == 0)) {
            reachGrid[y][x] = 1;
            changed = true;
        }
        return changed;
    }

    /**
     * Reads fields in exactly the order save writes them, so any change in one needs the same
     * change in the other. The grids must already be sized by init for the current rows and
     * columns.
     */
    public static void load(Object[] data) {
        totalBonus = WidgetCore.readInt(data);
        captureCount = WidgetCore.readInt(data);

        for (int y = 0; y < GameMap.rows; y++) {
            for (int x = 0; x < GameMap.columns; x++) {
                cellValues[y][x] = WidgetCore.readByte(data);
            }
        }

        for (int y = 0; y < GameMap.rows; y++) {
            for (int x = 0; x < GameMap.columns; x++) {
                cellStates[y][x] = WidgetCore.readByte(data);
            }
        }

        for (int i = 0; i < GameMap.columns * GameMap.rows; i++) {
            floodQueue[i][0] = WidgetCore.readInt(data);
            floodQueue[i][1] = WidgetCore.readInt(data);
        }

        regionSize = WidgetCore.readInt(data);
        enclosedCount = WidgetCore.readInt(data);
        enclosedMines = WidgetCore.readInt(data);

        for (int y = 0; y < GameMap.rows; y++) {
            for (int x = 0; x < GameMap.columns; x++) {
                reachGrid[y][x] = WidgetCore.readByte(data);
            }
        }

        touchesTopBottom = WidgetCore.readByte(data) != 0;
        touchesLeftRight = WidgetCore.readByte(data) != 0;
        cursorCaptured = WidgetCore.readByte(data) != 0;

        for (int i = 0; i < cursor.length; i++) {
            cursor[i] = WidgetCore.readInt(data);
        }

        messageShown = WidgetCore.readByte(data) != 0;

        // Rebuilds cellValues, cellStates, reachGrid, the counts and the flags from GameMap.tiles
        // and the player cursor, so those loaded values are replaced; totals, the bonus cursor and
        // messageShown are kept.
        recomputeBoard(GameMap.cursor[0], GameMap.cursor[1]);
    }

    /**
     * Writes grids and flags as bytes and counters and the bonus cursor as ints, in the order load
     * reads them.
     */
    public static void save(Object[] data) {
        WidgetCore.writeInt(data, totalBonus);
        WidgetCore.writeInt(data, captureCount);

        for (int y = 0; y < GameMap.rows; y++) {
            for (int x = 0; x < GameMap.columns; x++) {
                WidgetCore.writeByte(data, cellValues[y][x]);
            }
        }

        for (int y = 0; y < GameMap.rows; y++) {
            for (int x = 0; x < GameMap.columns; x++) {
                WidgetCore.writeByte(data, cellStates[y][x]);
            }
        }

        for (int i = 0; i < GameMap.columns * GameMap.rows; i++) {
            WidgetCore.writeInt(data, floodQueue[i][0]);
            WidgetCore.writeInt(data, floodQueue[i][1]);
        }

        WidgetCore.writeInt(data, regionSize);
        WidgetCore.writeInt(data, enclosedCount);
        WidgetCore.writeInt(data, enclosedMines);

        for (int y = 0; y < GameMap.rows; y++) {
            for (int x = 0; x < GameMap.columns; x++) {
                WidgetCore.writeByte(data, reachGrid[y][x]);
            }
        }

        WidgetCore.writeByte(data, touchesTopBottom ? 1 : 0);
        WidgetCore.writeByte(data, touchesLeftRight ? 1 : 0);
        WidgetCore.writeByte(data, cursorCaptured ? 1 : 0);

        for (int i = 0; i < cursor.length; i++) {
            WidgetCore.writeInt(data, cursor[i]);
        }

        WidgetCore.writeByte(data, messageShown ? 1 : 0);
    }
}
