import javax.microedition.lcdui.Canvas;

/**
 * Board logic: key handling, state updates, flood fill and scoring.
 */
public final class BoardLogic extends PuzzleBoard {

    /**
     * Allocates the flood-fill buffers at one entry per board cell, so it must run after the board
     * size is known and again if it changes.
     */
    public static final void init() {
        fillStack = new int[ GameMap.columns * GameMap.rows ][ 2 ];
        visited = new boolean[ GameMap.columns * GameMap.rows ];
    }

    public static final void startLevel() {
        fillBoard( GameMap.tileKinds, GameTables.seqA );
        minesEnabled = colourBombsEnabled = jokersEnabled = false;
        // A chain must reach this many cells before it can be fired; onKey and isValidMove both
        // compare groupSize against it.
        GameMap.minGroupSize = 2;
        if( !InputSequence.isHighFlag( 25 ) ) InputSequence.push( 25 );
    }

    /**
     * Event 14 advances the turn; the missing break just falls through to the default return.
     */
    protected static void dispatchEvent( int event ) {
        switch( event ) {
        case 1:
            return;
        case 14:
            advanceTurn();
        default:
            return;
        }
    }

    public static void onKey(int eventType, int keyCode) {
        boolean isPressed  = (eventType == 0);
        boolean isRepeated = (eventType == 2);
        // Only a press of 5 fires; repeats of 5 are ignored, while direction keys react to both
        // press (0) and repeat (2).
        boolean isFire     = isPressed && keyCode == Canvas.KEY_NUM5;
        boolean isDirKey   = (isPressed || isRepeated) &&
                (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6 ||
                        keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8);

        if(isFire){
            if(isPlaying() && GameMap.groupSize >= GameMap.minGroupSize){
                // Scoring and rating both read groupSize, which is the size of the group last
                // computed by placeCursor under the cursor.
                resolveChain( GameMap.groupCells );
                if( GameMap.complete ) GameMap.levelScore += scoreFor( GameMap.groupSize, true  );
                else                     GameMap.levelScore += scoreFor( GameMap.groupSize, false );
                int chainSize = GameMap.groupSize;
                int rating = -1;
                // Thresholds are tested from highest to lowest so only the best rating is shown; a
                // chain under thresholds[0] shows no message.
                if( chainSize >= GameTables.tierA[ 2 ] ) rating = 2;
                else if( chainSize >= GameTables.tierA[ 1 ] ) rating = 1;
                else if( chainSize >= GameTables.tierA[ 0 ] ) rating = 0;
                if( rating >= 0 ) showMessage( rating );
                // State 2 starts the collapse sequence in tick: drop tiles, then close columns,
                // then look for moves.
                GameMap.setState( 2 );
            }
        } else if(isDirKey){
            // computeMoveDelta writes the step into lastPos; zero means the key produced no
            // movement.
            computeMoveDelta( lastPos, eventType, keyCode );
            GameMap.cursor[0] += lastPos[0];
            GameMap.cursor[1] += lastPos[1];
            if( lastPos[0] != 0 || lastPos[1] != 0 ) {
                // Outside play the highlighted group is cleared instead of recomputed, so no stale
                // selection stays visible.
                if( !isPlaying() ) RandomUtil.clearFlags( GameMap.groupCells , 0, GameMap.groupCells.length );
                else placeCursor( GameMap.cursor[0] , GameMap.cursor[1] );
                GameScene.moveSelection( GameMap.cursor[0] , GameMap.cursor[1] );
            }
        } else if(isPressed && keyCode == Canvas.KEY_NUM0){
            undoMove();
        }

    }

    public static void undoMove() {
        // Only acts during play state 1 and while layer zero is not active.
        if( GameScene.isCursorMoving() || GameMap.getState() != 1 ) return;
        if( ScreenStack.canGoBack() ) {
            ScreenStack.goBack();
            MessageBanner.enqueueMessage( ResourceLoader.getText( 64 ) , 160 );
        } else if( !MessageBanner.hasActive() ) MessageBanner.enqueueMessage( ResourceLoader.getText( 65 ) , 160 );
    }

    /**
     * State machine run each frame: 2 drops tiles into gaps, 3 slides columns right, 4 checks for
     * remaining moves and returns to 1. Each step waits for the animations of the previous one.
     */
    public static void tick() {
        switch( GameMap.getState() ) {
        case 1:
            return;
        case 2:
            if(!isBusy()){
                for( int column = 0 ; column < GameMap.columns ; column++ ) {
                    int shift = 0;
                    for( int row = GameMap.rows - 1 ; row >= 0 ; row-- ) {
                        // Scanning bottom up, each empty cell pulls the nearest tile above it
                        // down. shift counts the gaps met so far and staggers each animation start
                        // by 70 per gap.
                        if( GameMap.tiles[ column ][ row ] == 0 ) {
                            for( int srcRow = row - 1; srcRow >= 0; srcRow-- ) {
                                if( GameMap.tiles[ column ][ srcRow ] != 0 ) {
                                    GameScene.slideTile( GameMap.tiles[ column ][ srcRow ] , column , srcRow , column , row , shift * 70);
                                    GameMap.tiles[ column ][ row ] = GameMap.tiles[ column ][ srcRow ];
                                    GameMap.tiles[ column ][ srcRow ] = 0;
                                    break;
                                }
                            }
                            shift++;
                        }
                    }
                }
                GameMap.setState( 3 );
            }
            return;
        // Columns are packed toward the right; a column counts as empty when its bottom cell is
        // empty, which holds once tiles have dropped in state 2.
        case 3: // shift columns together
            if (GameScene.hasAnimations()) {
                return; // still animating
            }

            int shift = 0;

            // Iterate from the right edge inward
            for (int column = GameMap.columns - 1; column > 0; column--) {

                // If the bottom tile in this column is empty...
                if (GameMap.tiles[column][GameMap.rows - 1] == 0) {

                    // Look for a column to the left with a non-empty bottom tile
                    for (int srcColumn = column - 1; srcColumn >= 0; srcColumn--) {

                        if (GameMap.tiles[srcColumn][GameMap.rows - 1] != 0) {

                            int delay = shift * 70;

                            // Move that column's tiles from the bottom upward
                            for (int row = GameMap.rows - 1; row >= 0; row--) {

                                // Stop climbing once we hit an empty square
                                if (GameMap.tiles[srcColumn][row] == 0) {
                                    // After dropping, tiles in a column are contiguous from the
                                    // bottom, so the first empty cell ends the column.
                                    break;
                                }

                                // Animate the tile sliding into the empty column
                                GameScene.slideTile(
                                        GameMap.tiles[srcColumn][row],
                                        srcColumn,
                                        row,
                                        column,
                                        row,
                                        delay
                                );

                                GameMap.tiles[column][row] = GameMap.tiles[srcColumn][row];
                                GameMap.tiles[srcColumn][row] = 0;
                            }

                            break; // Stop after finding the first valid column
                        }
                    }

                    shift++;
                }
            }

            // Next: check the board for remaining moves
            GameMap.setState( 4 );
            return;
        case 4: // check for remaining moves
            if (GameScene.hasAnimations()) {
                return; // Queue still processing
            }

            // The cursor group is recomputed on the settled board before scanning, so groupSize
            // matches the new layout.
            GameMap.setState( 1 );
            placeCursor( GameMap.cursor[0], GameMap.cursor[1] );

            boolean matchesAvailable = false;
            boolean shouldEndSession = false;

            // Reuse shared buffers: one marks scanned cells, the other holds the current region
            boolean[] processed = animatedCells;
            boolean[] currentRegion = pendingCells;

            RandomUtil.clearFlags(processed, 0, processed.length);

            // Scan the board for at least one viable cluster
            scan:
            for (int column = 0; column < GameMap.columns; column++) {
                for (int row = 0; row < GameMap.rows; row++) {
                    // Cells are indexed row * columns + column, the same layout floodFill writes.
                    if (processed[row * GameMap.columns + column]) {
                        continue;
                    }

                    // floodFill clears and rewrites currentRegion on each call, so the region must
                    // be merged into processed before the next call.
                    if (floodFill(currentRegion, column, row) >= 2) {
                        matchesAvailable = true;
                        break scan;
                    }

                    // Mark the entire region as checked
                    for (int scanColumn = 0; scanColumn < GameMap.columns; scanColumn++) {
                        for (int scanRow = 0; scanRow < GameMap.rows; scanRow++) {
                            processed[scanRow * GameMap.columns + scanColumn] |=
                                    currentRegion[scanRow * GameMap.columns + scanColumn];
                        }
                    }
                }
            }

            // No cluster of two or more tiles is left
            if (!matchesAvailable) {
                // With a joker and at least two tiles left, play continues after the end
                // message; otherwise state 14 ends the session.
                if (hasJoker() && countFilled() >= 2) {
                    showEndMessage();
                    shouldEndSession = false;
                } else {
                    GameMap.setState( 14 );
                    shouldEndSession = true;
                }
            }

            // Bonus when the middle row of the board is empty
            if (isCenterRowEmpty() && !shouldEndSession) {

                // The level is marked complete only once; push(26) fires the first time the flag
                // is not yet set, otherwise help is shown.
                if (!GameMap.complete) {
                    if (!InputSequence.isHighFlag( 26 )) {
                        InputSequence.push( 26 );
                    } else {
                        showHelp();
                    }
                }

                GameMap.complete = true;
            }

            ScreenStack.saveSnapshot();
            return;

        default:
            return;
        }
    }

    public static void onUpdate() {
        GameMap.setState( 2 );
    }

    public static boolean isLevelWon(){
        return isCenterRowEmpty();
    }

    /**
     * Picks a multiplier from levelSteps by chain size above the minimum, capped at the last
     * entry. E.g. minGroupSize 2, chain 4 gives index 3, so 100 * levelSteps[3], or 200 * levelSteps[3]
     * once the level is complete.
     */
    private static final int scoreFor(int chainSize , boolean complete) {
        int score = 0;
        if( chainSize < GameMap.minGroupSize || complete ) score = 200 * GameTables.levelSteps[ WidgetCore.min( GameTables.levelSteps.length - 1 , (chainSize - GameMap.minGroupSize) + 1 ) ];
        else score = 100 * GameTables.levelSteps[ WidgetCore.min( GameTables.levelSteps.length - 1 , (chainSize - GameMap.minGroupSize) + 1 ) ];
        return score;
    }

    private static boolean isCenterRowEmpty(){
        // Checks the single row (rows - 1) - rows / 2; with 10 rows that is row 4, which differs
        // from getCenterRow's 5.
        int row = ( GameMap.rows - 1 ) - GameMap.rows / 2;
        for( int column = 0 ; column < GameMap.columns ; column++ )
            if( GameMap.tiles[ column ][ row ] != 0 ) return false;
        return true;
    }
    public static final int getCenterRow(){
        return GameMap.rows / 2;
    }

    private static boolean isPlaying(){
        if( GameScene.isCursorMoving() ) return false;
        if( GameMap.getState() != 1 ) return false;
        return true;
    }

    protected static void placeCursor(int x , int y){
        // Stores the size of the group under (x, y) in groupSize and marks its cells in
        // GameMap.groupCells; an empty cell gives 0.
        GameMap.groupSize = floodFill( GameMap.groupCells , x, y );
    }

    // Explicit stack of (x, y) cells for the flood fill
    private static int[][] fillStack = null;
    // Cells already visited during the current flood fill
    private static boolean[] visited = null;

    /**
     * Iterative 4-way fill from (startX, startY) over tiles of the start colour, also passing
     * through tiles isBlocker accepts. Returns the cell count, 0 for an empty start cell, and
     * leaves the flags in result.
     */
    private static int floodFill( boolean[] result , int startX, int startY) {
        int filledCount = 0;
        RandomUtil.clearFlags( result , 0 , result.length );
        RandomUtil.clearFlags( visited , 0 , visited.length );

        if ( GameMap.tiles[ startX][startY] == 0) return 0;
        int targetColor = GameMap.tiles[ startX][startY];

        int stackPointer = 0;

        // Push the starting coordinates onto the stack
        fillStack[stackPointer][0] = startX;
        fillStack[stackPointer][1] = startY;
        stackPointer++;

        // Pop and process
        while ( stackPointer > 0) {
            stackPointer--;
            int currentX = fillStack[ stackPointer ][0];
            int currentY = fillStack[ stackPointer ][1];
            // A cell may be pushed twice before it is popped; only its first pop counts.
            if( visited[ currentY * GameMap.columns + currentX ] ) continue;

            // Mark current coordinate as filled and visited
            result[ currentY * GameMap.columns + currentX ] = true;
            filledCount++;
            visited[ currentY * GameMap.columns + currentX ] = true;

            // Check left neighbor
            if (currentX > 0 && (GameMap.tiles[ currentX - 1][currentY] == targetColor || isBlocker( GameMap.tiles[ currentX - 1][currentY])) && !visited[ currentY * GameMap.columns + currentX - 1]) {
                fillStack[stackPointer][0] = currentX - 1;
                fillStack[stackPointer][1] = currentY;
                stackPointer++;
            }
            // Check right neighbor
            if (currentX < GameMap.columns - 1 && (GameMap.tiles[ currentX + 1][currentY] == targetColor || isBlocker( GameMap.tiles[ currentX + 1][currentY])) && !visited[ currentY * GameMap.columns + currentX + 1]) {
                fillStack[stackPointer][0] = currentX + 1;
                fillStack[stackPointer][1] = currentY;
                stackPointer++;
            }
            // Check top neighbor
            if (currentY > 0 && (GameMap.tiles[ currentX][currentY - 1] == targetColor || isBlocker( GameMap.tiles[ currentX][currentY - 1])) && !visited[ (currentY - 1) * GameMap.columns + currentX]) {
                fillStack[stackPointer][0] = currentX;
                fillStack[stackPointer][1] = currentY - 1;
                stackPointer++;
            }
            // Check bottom neighbor
            if (currentY < GameMap.rows - 1 && (GameMap.tiles[ currentX][currentY + 1] == targetColor || isBlocker( GameMap.tiles[ currentX][currentY + 1])) && !visited[ (currentY + 1) * GameMap.columns + currentX]) {
                fillStack[stackPointer][0] = currentX;
                fillStack[stackPointer][1] = currentY + 1;
                stackPointer++;
            }
        }

        return filledCount;
    }

    public static boolean isValidMove(int x, int y) {
        if (GameMap.getState() != 1
                || GameMap.groupSize < GameMap.minGroupSize) {
            return false;
        }
        // True only when (x, y) lies in the group last computed and that group is large enough to
        // fire.
        return GameMap.groupCells[y * GameMap.columns + x];
    }

}
