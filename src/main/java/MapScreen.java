/**
 * Handles the level selection screen
 */
public final class MapScreen
{
    /*

        Constants

    */

    /** Intro sequence is playing */
    private static final int STATE_INTRO = 0;

    /** Cursor is moving to the selected level */
    private static final int STATE_FOCUS = 1;

    /** Player picks a level */
    private static final int STATE_SELECT = 2;

    /** A newly unlocked level is revealed */
    private static final int STATE_REVEAL = 3;

    /** Items of the cleared stage are awarded */
    private static final int STATE_CLEARED_STAGE = 4;

    /** Cursor advances to the next level */
    private static final int STATE_ADVANCE = 5;

    /*

		Members

	*/

    private static int state;



    /** Node height of each node type */
    private static int[] nodeHeights = new int[ 6 ];

    /** Node width of each node type */
    private static int[] nodeWidths = new int[ 6 ];

    // Initialise node sizes
    static
    {
        // Indexed by spriteIndex, which maps node images 253 to 258 onto 0 to 5
        nodeWidths[0] = 124;
        nodeHeights[0] = 154;
        nodeWidths[1] = 124;
        nodeHeights[1] = 132;
        nodeWidths[2] = 124;
        nodeHeights[2] = 118;
        nodeWidths[3] = 168;
        nodeHeights[3] = 94;
        nodeWidths[4] = 168;
        nodeHeights[4] = 96;
        nodeWidths[5] = 168;
        nodeHeights[5] = 100;
    }

    /** Level the view is centered on */
    private static int cursorLevel;

    /** Current cursor position in fixed point */
    private static int[] curPos = new int[2];

    /** Target cursor position in fixed point */
    private static int[] targetPos = new int[2];

    /** Current cursor position in pixels */
    private static int[] curPixel = new int[2];

    /** Cursor speed outside of the input state */
    private static int fastSpeed = 1024;

    /** Cursor speed in the input state */
    private static int slowSpeed = 32;

    /** Animator tick counter */
    private static int animTime;

    /** Currently selected level */
    private static int selectedLevel;

    /** Next level waits to be selected */
    private static boolean pendingAdvance;

    /** Bonus marker margin */
    private static final int markerOffsetX = ( GameScene.margin > 32 ) ? 32 : GameScene.margin;
    private static final int markerOffsetY = markerOffsetX;

    /** Dialog behind the bonus markers */
    private static Object[] dialog;

    /** Last unlocked level shown on the map */
    private static int unlockedLevel;

    /** Animations that can be displayed next to node markers */
    private static int[][] anims = new int[3][11];

    /** Node marker assignments, returns index of anim or -1 if unused */
    private static int[] primaryAnim = new int[ LevelData.levelCount ];

    /** Node marker assignments, returns index of anim or -1 if unused */
    private static int[] secondaryAnim = new int[ LevelData.levelCount ];

    /** Bounds of the bonus dialog */
    private static int[] dialogRect = new int[4];

    /** Temporary draw region */
    private static int[] tmpRect = new int[4];

	/*

		Implementation

	*/

    /**
     * Resets the map screen
     *
     * @param returning True when returning from a stage
     */
    public static void reset( final boolean returning )
    {
        if( returning )
        {
            selectedLevel = ( GameMap.level );
        }
        else
        {
            selectedLevel = GameMap.unlockedLevel;
        }

        animTime = 0;

        dialogRect[0] = 0;
        dialogRect[1] = 0;
        // Each bonus marker is 22 px wide, with a 1 px gap between markers, plus the margin on
        // both sides. Seven bonuses with a margin of 32 give 154 + 64 + 6 = 224.
        dialogRect[2] = ( ( LevelData.bonusCount * 22 ) + ( markerOffsetX << 1 ) + ( LevelData.bonusCount - 1 ) );
        dialogRect[3] = ( 32 + ( markerOffsetY << 1 ) );
        dialog = WidgetCore.createWithText( "", dialogRect );

        // Initialize markers
        for( int i = 0; i < 3; ++i )
        {
            int anim = ( 23 + i );
            int frameCount = Animator.data[ 1 + ( ( anim ) << 2 ) ];
            // Runs once per marker type, so each of the three anims slots is filled from animation
            // 23 + i, starting at frame 0
            for( int j = 0; j < 1; ++j )
            {
                anims[i + j] = Animator.create( animTime, 0, anim );
                Animator.seek(anims[i + j], animTime, ( j * frameCount ));
            }
        }

        // Give animation to level markers
        for( int i = 0; i < LevelData.levelCount; ++i )
        {
            if( LevelData.primaryIcons[i] != -1 )
            {
                primaryAnim[i] = LevelData.primaryIcons[i] + GameCore.nextRandom( 1 );
            }
            else
            {
                primaryAnim[i] = -1;
            }

            if( LevelData.secondaryIcons[i] != -1 )
            {
                secondaryAnim[i] = LevelData.secondaryIcons[i] + GameCore.nextRandom( 1 );
            }
            else
            {
                secondaryAnim[i] = -1;
            }
        }

        // Reset sequences
        InputSequence.reset();
        // The intro plays only on a first visit with nothing unlocked and sequence 13 not yet
        // flagged
        boolean playIntro = ( !returning && GameMap.unlockedLevel == 0 && !InputSequence.isLowFlag( 13 ) );
        boolean updateUnlocked = true;
        // The view is refreshed before snapping, so dialog layout and positions come from the
        // previous cursor level
        refreshView();

        // The cursor is snapped before changeState, so STATE_FOCUS slides from this level towards
        // selectedLevel
        if( returning )
        {
            snapCursor(selectedLevel);
        }
        else
        {
            snapCursor(LevelData.levelCount - 1);
        }

        // Force into intro mode
        if( playIntro )
        {
            changeState( STATE_INTRO );
        }

        // Returning from a stage
        else if( returning )
        {
            // Reveal a newly unlocked level
            if( GameMap.unlockedLevel > unlockedLevel )
            {
                changeState( STATE_REVEAL );
                // unlockedLevel keeps its old value here, so the new level stays drawn as locked
                // until the reveal in tick ends
                updateUnlocked = false;
            }

            else if( GameMap.allCleared )
            {
                changeState( STATE_CLEARED_STAGE );
            }
        }

        // Focus on cursor
        else
        {
            changeState( STATE_FOCUS );
        }

        // Update unlocked level
        if( updateUnlocked )
        {
            unlockedLevel = GameMap.unlockedLevel;
        }
    }

    /**
     * Centers the view on the cursor level
     */
    public static void refreshView()
    {
        // cursorLevel is unchanged, so this only recomputes the centre target; curPos is then set
        // equal to it so nothing scrolls
        moveCursor( cursorLevel );
        GameCore.arraycopy(targetPos, 0, curPos, 0, 2);

        curPixel[0] = ( targetPos[0] >> 13 );
        curPixel[1] = ( targetPos[1] >> 13 );

        WidgetCore.layoutWidget( dialog );
    }

    /**
     * Updates the soft key items for the current state
     */
    public static void updateHud()
    {
        // Soft keys are left untouched while a sequence owns the screen
        if( !InputSequence.isActive() )
        {
            GameCore.clearCommands();

            switch( state )
            {
                case STATE_FOCUS:
                    {
                        GameCore.pushCommand( 14 );
                    }
                    break;

                case STATE_SELECT:
                case STATE_REVEAL:
                case STATE_ADVANCE:
                    {
                        GameCore.pushCommand( 0 );
                    }
                    break;
            }

            GameCore.pushCommand( 5 );
        }

	}

	/**
	 * Transitions to a new state
	 *
	 * @param newState New state
	 */
	private static void changeState( final int newState )
	{
		state = newState;

		switch( state )
		{
			// Play the intro sequence
			case STATE_INTRO:
				{
					if( GameMap.unlockedLevel == 0 && !InputSequence.isLowFlag( 13 ) )
					{
						InputSequence.push( 13 );
					}
					break;
				}

			case STATE_FOCUS:
				{
					// Move cursor to selected level
					moveCursor( selectedLevel );
					break;
				}

			// Show stars on the last unlocked level
			case STATE_REVEAL:
				{
					int level = GameMap.unlockedLevel;
					// Places the stars on the node of the newly unlocked level where paint draws
					// it: the path runs from the centred cursor level's anchor to this level's,
					// so this level's own anchor offsets are taken off
					layoutNode(
                        tmpRect,
                        level,
                        ( curPixel[0] - ( GameTables.nodeAnchorX[ spriteIndex( level ) ] ) + levelOffsetX( level ) ) + pathDistanceX( cursorLevel, level ),
                        ( curPixel[1] - GameTables.nodeAnchorY[ spriteIndex( level ) ] ) + pathDistanceY( cursorLevel, level ));
					ParticleEffects.spawnStars(1500, tmpRect, ( tmpRect[2] >> 2 ), ( tmpRect[2] >> 2 ));

					break;
				}

			case STATE_CLEARED_STAGE:
				{
					// pendingAdvance is set only when items were awarded, so STATE_ADVANCE moves
					// on just after a real award
					if( PuzzleBoard.isLevelWon() )
					{
						pendingAdvance = true;
						PuzzleBoard.awardItems( GameMap.level );
					}

					break;
				}

			case STATE_ADVANCE:
				{
					// Never advances past the last level
					if( selectedLevel < LevelData.levelCount - 1 && ( !GameMap.allCleared || PuzzleBoard.isLevelWon() ) )
					{
						// Select the next level
						if( pendingAdvance )
						{
							pendingAdvance = false;

							selectLevel( selectedLevel + 1 );
						}
					}

					break;
				}
		}

		// Update hud based on current state
		updateHud();
	}

	/**
	 * Handles input
	 *
	 * @param event Type of input event received
	 * @param action Input action associated with the given event type
	 */
	public static void handleKey( final int event, final int action )
	{
		final boolean pressed = ( event == 0 );
		// Event 3 with one of these actions counts as a select, just like pressing key 5
		final boolean aliased = ( event == 3 && ( action == 1 || action == 0 || action == 19 || action == 15 || action == 38 || action == 14 ) );

		boolean pressSelect = ( ( pressed && ( action == 53 ) ) || aliased );
		// Key codes 52, 54, 50 and 56 are the 4, 6, 2 and 8 number keys
		boolean directionPress = ( pressed && ( action == 52 || action == 54 || action == 50 || action == 56 ) );

		switch( state )
		{
			case STATE_FOCUS:
				{
					if( pressSelect )
					{
						// Snap cursor
						curPos[0] = targetPos[0];
						curPos[1] = targetPos[1];
						changeState( STATE_SELECT );
					}

					break;
				}

			// Selected level
			case STATE_SELECT:
				{
					if( pressSelect )
					{
						// Only levels up to GameMap.unlockedLevel can be entered; a higher one plays
						// sequence 19 instead
						if( selectedLevel <= GameMap.unlockedLevel )
						{
							GameMap.quickGame = false;
							GameMap.level = selectedLevel;
							ScreenStack.pushScreen(3);
						}

						// Level is still locked
						else
						{
							InputSequence.push(19);
						}
					}
					else if( directionPress )
					{
						// Check that theres a level in the direction
						int next = ( ( WidgetCore.max( 0, WidgetCore.min(
                            ( LevelData.levelCount - 1 ),
							( selectedLevel + WidgetCore.keyToDirection(action) )
						) ) ) );

						// Move cursor again?
						if( next != selectedLevel )
						{
							selectLevel( next );
						}
					}

					// Unlock next level
					else if( pressed && action == '*' )
					{
						// Raises the unlock limit by one, up to the last level, and keeps
						// unlockedLevel in step so no reveal is triggered
						if( GameCore.isReady() )
						{
							unlockedLevel = GameMap.unlockedLevel = WidgetCore.min(
                                ( LevelData.levelCount - 1 ),
                                ( GameMap.unlockedLevel + 1 ));
						}
					}

					break;
				}

			default:
				{
					break;
				}
		}
	}

	/**
	 * Updates the map
	 */
	public static void tick()
	{
		// Marker animations advance 20 time units per tick
		animTime += 20;
		if( state != STATE_INTRO )
		{
			// The slow speed is used in STATE_FOCUS so the player sees the scroll towards the
			// chosen level
			int speed = ( state == STATE_FOCUS ) ? slowSpeed : fastSpeed;

			WidgetCore.moveTowards(curPos, targetPos, speed, 8192);

			curPixel[0] = ( curPos[0] >> 13 );
			curPixel[1] = ( curPos[1] >> 13 );
		}

		// Update markers
		for( int i = 0; i < anims.length; ++i )
		{
			Animator.step(animTime, anims[i]);
		}

		switch( state )
		{
			// Wait for intro sequence
			case STATE_INTRO:
				{
					if( !InputSequence.isActive() )
					{
						changeState( STATE_FOCUS );
					}
					break;
				}

			// Wait for the reveal effect to end
			case STATE_REVEAL:
				{
					if( !GameScene.hasPendingSprites() )
					{
						unlockedLevel = GameMap.unlockedLevel;
						changeState( STATE_CLEARED_STAGE );
					}
					break;
				}

			case STATE_CLEARED_STAGE:
				{
					if( !InputSequence.isActive() )
					{
						changeState( STATE_ADVANCE );
					}
					break;
				}

			// Waiting for cursor to show the selected level
			case STATE_FOCUS:
				{
					// Leaves STATE_FOCUS only once the slide has fully arrived, because
					// moveTowards stops exactly on the target
					if( targetPos[0] == curPos[0] && targetPos[1] == curPos[1] )
					{
						changeState( STATE_SELECT );
					}

					break;
				}

			// Wait for cursor to reach the selected level
			case STATE_ADVANCE:
				{
					if( curPos[0] == targetPos[0] && curPos[1] == targetPos[1] )
					{
						changeState( STATE_SELECT );
					}

					break;
				}
		}
	}

	/**
	 * Moves the cursor to another level
	 *
	 * @param level Level to move to
	 */
	private static void moveCursor( final int level )
	{
		targetPos[0] = WidgetCore.toFixed( GameScene.screenWidth >> 1 );
		targetPos[1] = WidgetCore.toFixed( GameScene.screenHeight >> 1 );

		// The cursor is placed back by the path distance from the old level so the map scrolls to
		// the new one; for the same level, only the target is recentred
		if( level != cursorLevel )
		{
			int dx = pathDistanceX( cursorLevel, level );
			int dy = pathDistanceY( cursorLevel, level );

			curPos[0] = ( targetPos[0] + WidgetCore.toFixed( dx ) );
			curPos[1] = ( targetPos[1] + WidgetCore.toFixed( dy ) );

			cursorLevel = level;
		}
	}

	/**
	 * Snaps the cursor
	 *
	 * @param level New cursor level
	 */
	private static void snapCursor( final int level )
	{
		targetPos[0] = WidgetCore.toFixed( GameScene.screenWidth >> 1 );
		targetPos[1] = WidgetCore.toFixed( GameScene.screenHeight >> 1 );
		curPos[0] = targetPos[0];
		curPos[1] = targetPos[1];
		cursorLevel = level;
	}

	/**
	 * Changes the selected level
	 *
	 * @param newLevel New selected level
	 */
	private static void selectLevel( final int newLevel )
	{
		selectedLevel = newLevel;
		moveCursor( newLevel );
	}

	/**
	 * Calculates the horizontal distance between levels
	 *
	 * @param start Starting level index
	 * @param end Ending level index
	 * @return Horizontal distance between the two specified levels
	 */
	private static int pathDistanceX( final int start, final int end )
	{
		int distance = 0;
		for( int i = start, next = ( ( start < end ) ? start + 1 : start - 1 ); i != end; i += ( ( start < end ) ? 1 : -1 ), next += ( ( start < end ) ? 1 : -1 ) )
		{
			distance += ( GameTables.nodeAnchorX[ spriteIndex( next ) ] - GameTables.nodeAnchorX[ spriteIndex( i ) ] );
		}

		return distance;
	}

	/**
	 * Calculates the vertical distance between levels
	 *
	 * @param start Starting level index
	 * @param end Ending level index
	 * @return Vertical distance between the two specified levels
	 */
	private static int pathDistanceY( final int start, final int end )
	{
		int distance = 0;
		// Forward: the rest of the start node below its anchor, then every node in between, then
		// the anchor offset in the end node. Going back, the same sum is taken from the end node
		// and negated.
		if( start < end )
		{
			// Move from origin of starting level
			distance = ( nodeHeights[ spriteIndex( start ) ] - GameTables.nodeAnchorY[ spriteIndex( start ) ] + GameTables.nodeAnchorY[ spriteIndex( end ) ] );
			for( int i = start + 1; i < end; ++i )
			{
				distance += nodeHeights[ spriteIndex( i ) ];
			}
		}

		// Insert negative distance
		else if( start > end )
		{
			// Move from origin of ending level
			distance = ( nodeHeights[ spriteIndex( end ) ] - GameTables.nodeAnchorY[ spriteIndex( end ) ] + GameTables.nodeAnchorY[ spriteIndex( start ) ] );
			for( int i = start - 1; i > end; --i )
			{
				distance += nodeHeights[ spriteIndex( i ) ];
			}
			distance = -distance;
		}

		return distance;
	}

	/**
	 * Converts a level index to an index within a table
	 *
	 * @param level Level index
	 * @return Index associated with the given level
	 */
	private static int spriteIndex( final int level )
	{
		// Node images 253 to 258 map onto table indexes 0 to 5
		return( LevelData.nodeTypes[level] - 253 );
	}

	/**
	 * Paints the map
	 */
	public static void paint()
	{
		// Push clipping region
		WidgetCore.pushClip();
		ScreenGraphics.setClip( 0, 0, GameScene.screenWidth, GameScene.screenHeight );

		// Fill top of screen
		int y = 0;
		ScreenGraphics.setColor( 9688688 );
		// The 416 px map band is centred, and the space above and below it is filled. On a 480 px
		// screen each fill is 32 px high.
		ScreenGraphics.fillRect( 0, y, GameScene.screenWidth, ( GameScene.screenHeight - 416 ) >> 1 );

		// Draw trim
		y += ( ( GameScene.screenHeight - 416 ) >> 1 );
		for( int x = 0; x < GameScene.screenWidth; x += 32 )
		{
			ScreenGraphics.drawImage( 251, x, y );
		}

		// Fill bottom of screen
		y += 416;
		ScreenGraphics.setColor( 7186459 );
		ScreenGraphics.fillRect( 0, y, GameScene.screenWidth, ( ( GameScene.screenHeight - 416 ) >> 1 ) );

		// Six passes draw one layer each over all visible nodes, so markers, labels and locks
		// always overlay every node image
		for( int i = 0; i < 6; ++i )
		{
			// Draw position
			int sprite = ( LevelData.nodeTypes[cursorLevel] - 253 );
			int px = ( curPixel[0] - ( GameTables.nodeAnchorX[sprite] ) + levelOffsetX( cursorLevel ) );
			int py = ( curPixel[1] - GameTables.nodeAnchorY[sprite] );
			int cursorBaseX = px - levelOffsetX( cursorLevel );

			switch( i )
			{
				// Draw sprites
				case 0:
					{
						ScreenGraphics.drawImage(LevelData.nodeTypes[cursorLevel], px, py);
						break;
					}

				// Draw animated markers
				case 1:
					{
						drawMarkers(cursorLevel, px, py);
						break;
					}

				// Draw labels
				case 2:
					{
						// Labels are drawn only from unlockedLevel onwards
						if( cursorLevel >= unlockedLevel )
						{
							drawLabel(cursorLevel, px, py);
						}
						break;
					}

				// Draw selection markers
				case 3:
					{
						drawNode(cursorLevel, px, py);
						break;
					}

				// Draw lock markers
				case 4:
					{
						if( !GameMap.isInRange( cursorLevel ) && ( LevelData.levelData[cursorLevel][6] & ( 1 << 0 ) ) != 0 )
						{
							drawLock(cursorLevel, px, py);
						}
						break;
					}

				// Draw cursor, hints and bonus dialog
				case 5:
					{
						int[] rect = layoutNode( tmpRect, cursorLevel, px, py );
						// The cursor image is 52 x 82 and is centred on the node, raised by a
						// third of the node height
						int arrowDt = ( ( rect[3] ) / 3 );
						int ax = ( rect[0] + ( ( rect[2] - 52 ) >> 1 ) );
						int ay = ( rect[1] + ( rect[3] - 82 ) - arrowDt );

						ScreenGraphics.drawImage(252, ax, ay);
						final int margin = ( GameScene.quarterMargin );
						tmpRect[0] = ax;
						tmpRect[1] = ay;
						tmpRect[2] = 52;
						tmpRect[3] = 82;
						// Hint arrows are shown only where a previous or next level exists
						GameScene.drawVerticalHints(tmpRect,
							( ( cursorLevel > 0 ) ? ( 1 << 2 ) : 0 ) |
							( ( cursorLevel < ( LevelData.levelCount - 1 ) ) ? ( 1 << 3 ) : 0 ), margin
						);

						if( STATE_FOCUS != state && STATE_INTRO != state )
						{
							dialogRect[0] = ( GameScene.screenWidth - dialogRect[2] ) >> 1;
							dialogRect[1] = GameScene.quarterMargin;
							WidgetCore.updateBounds(dialog, dialogRect);

							WidgetCore.paintWidget( dialog );

							int mx = ( dialogRect[0] + markerOffsetX );
							int my = ( dialogRect[1] + markerOffsetY );
							for( int j = 0; j < LevelData.bonusCount; ++j )
							{
								int img;
								// The first GameMap.bonusesFound markers use the earned image and the
								// rest use the empty one; the 23 px step is 22 px of marker plus
								// the 1 px gap counted in dialogRect
								if( j < GameMap.bonusesFound )
								{
									img = 271;
								}
								else
								{
									img = 272;
								}

								ScreenGraphics.drawImage( img, mx, my );
								mx += 23;
							}

							String text = ( Integer.toString(  ( selectedLevel + 1 ) ) + "/" + LevelData.levelCount );
							int width = ( ScreenGraphics.getStringWidth( 2, text ) );

							ScreenGraphics.drawString(2, text, ( GameScene.screenWidth - width - ( GameScene.quarterMargin ) ), ( GameScene.quarterMargin ));
						}

						break;
					}

				default:
					{
						break;
					}
			}

			// Render from cursor up
			for( int nodeY = py, baseX = cursorBaseX, level = ( cursorLevel - 1 ); level >= 0 && nodeY > 0; --level )
			{
				sprite = ( LevelData.nodeTypes[level] - 253 );
				int nodeX = ( baseX + levelOffsetX( level ) );
				nodeY -= nodeHeights[sprite];

				switch( i )
				{
					// Draw map
					case 0:
						{
							ScreenGraphics.drawImage(LevelData.nodeTypes[level], nodeX, nodeY);
							break;
						}

					// Draw animated markers
					case 1:
						{
							drawMarkers(level, nodeX, nodeY);
							break;
						}

					// Draw labels
					case 2:
						{
							if( level >= unlockedLevel )
							{
								drawLabel(level, nodeX, nodeY);
							}
							break;
						}

					// Draw selection markers
					case 3:
						{
							drawNode(level, nodeX, nodeY);
							break;
						}

					// Draw lock markers
					case 4:
						{
							if( !GameMap.isInRange( level ) && ( LevelData.levelData[level][6] & ( 1 << 0 ) ) != 0 )
							{
								drawLock(level, nodeX, nodeY);
							}
							break;
						}

					default:
						{
							break;
						}
				}
			}

			// Render from cursor down
			sprite = ( LevelData.nodeTypes[cursorLevel] - 253 );
			int nodeHeight = ( nodeHeights[sprite] );
			// Starts below the cursor node and stops at the bottom edge or after the last level
			for( int nodeY = py + nodeHeight, baseX = cursorBaseX, level = ( cursorLevel + 1 ); level < LevelData.levelCount && nodeY < GameScene.screenHeight; ++level )
			{
				sprite = ( LevelData.nodeTypes[level] - 253 );
				int nodeX = ( baseX + levelOffsetX( level ) );

				switch( i )
				{
					// Draw map
					case 0:
						{
							ScreenGraphics.drawImage(LevelData.nodeTypes[level], nodeX, nodeY);
							break;
						}

					// Draw animated markers
					case 1:
						{
							drawMarkers(level, nodeX, nodeY);
							break;
						}

					// Draw labels
					case 2:
						{
							if( level >= unlockedLevel )
							{
								drawLabel(level, nodeX, nodeY);
							}
							break;
						}

					// Draw selection markers
					case 3:
						{
							drawNode(level, nodeX, nodeY);
							break;
						}

					// Draw lock markers
					case 4:
						{
							if( !GameMap.isInRange( level ) && ( LevelData.levelData[level][6] & ( 1 << 0 ) ) != 0 )
							{
								drawLock(level, nodeX, nodeY);
							}
							break;
						}

					default:
						{
							break;
						}
				}

				nodeHeight = ( nodeHeights[sprite] );
				nodeY += nodeHeight;
			}
		}

		// Pop clipping region
		WidgetCore.popClip();
	}

	/**
	 * Draws the node of a level
	 *
	 * @param level Level to draw
	 * @param x X position to draw the level
	 * @param y Y position to draw the level
	 */
	private static void drawNode( final int level, final int x, final int y )
	{
		int img;

		// Node is an unlocked level
		if( level <= unlockedLevel )
		{
			if( level == selectedLevel )
            {
                img = 262;
            }
			else
            {
                img = 261;
            }
		}

		// Node is a locked level
		else
        {
            img = 263;
        }

		layoutNode( tmpRect, level, x, y );
        ScreenGraphics.drawImage(img, tmpRect[0], tmpRect[1]);
	}

	/**
	 * Calculates the bounds of a level node
	 *
	 * @param out Array receiving x, y, width and height
	 * @param level Level index
	 * @param x X position of the level
	 * @param y Y position of the level
	 * @return The given output array
	 */
	private static int[] layoutNode( final int[] out, final int level, final int x, final int y )
	{
		int sprite = ( LevelData.nodeTypes[level] - 253 );
		// The node box is a fixed 54 x 58, centred on the anchor offset of the node type
		final int width = ( 54 );
		final int height = ( 58 );
		out[2] = width;
		out[3] = height;
		out[0] = ( x + GameTables.nodeAnchorX[sprite] - ( width >> 1 ) );
		out[1] = ( y + GameTables.nodeAnchorY[sprite] - ( height >> 1 ) );

		return out;
	}

	/**
	 * Draws the label of a level depending on its type
	 *
	 * @param level Level to draw near
	 * @param x X position of the level
	 * @param y Y position of the level
	 */
	private static void drawLabel( final int level, final int x, final int y )
	{
        int sprite = ( LevelData.nodeTypes[level] - 253 );
		int[] rect = layoutNode( tmpRect, level, x, y );

        // Field 0 of the level data picks the label image
        switch( LevelData.levelData[level][0] )
        {
            case 0:
                {
                    ScreenGraphics.drawImage(
                        259,
                        x + GameTables.labelX[sprite] - 38,
                        rect[1] + rect[3]
                    );
                } break;

            case 1:
                {
                    ScreenGraphics.drawImage(
                        260,
                        rect[0] + ( ( rect[2] - 132 ) >> 1 ),
                        rect[1] + ( ( rect[3] - 92 ) >> 1 )
                    );
                } break;

            case 2:
                {
                    ScreenGraphics.drawImage(
                        49,
                        x + GameTables.iconX[sprite] - ( ScreenGraphics.getImageWidth(49) >> 1 ),
                        rect[1] + ( ( rect[3] - ScreenGraphics.getImageHeight( 49 ) ) >> 1 )
                    );
                } break;
        }
	}

	/**
	 * Draws the animated markers of a level
	 *
	 * @param level Level to draw near
	 * @param x X position to draw animation
	 * @param y Y position to draw animation
	 */
	private static void drawMarkers( final int level, final int x, final int y )
	{
		int[] rect = layoutNode( tmpRect, level, x, y );

		// Draw first marker
		if( primaryAnim[level] != -1 )
		{
			// The primary marker is drawn 120 px left of the node and 20 px up; the secondary
			// marker is 120 px right and 20 px down
			int vx = ( rect[0] - 120 );
			int vy = ( rect[1] - 20 );
			Animator.play(anims[primaryAnim[level]], vx, vy);
		}

		// Draw second marker
		if( secondaryAnim[level] != -1 )
		{
			int vx = ( rect[0] + 120 );
			int vy = ( rect[1] + 20 );
			Animator.play(anims[secondaryAnim[level]], vx, vy);
		}
	}

	/**
	 * Draws the lock marker of a level
	 *
	 * @param level Level to draw near
	 * @param x X position of the level
	 * @param y Y position of the level
	 */
	private static void drawLock( final int level, final int x, final int y )
	{
		layoutNode( tmpRect, level, x, y );
		// The 22 x 32 lock image is centred in the node box
		ScreenGraphics.drawImage(
            271,
            tmpRect[0] + ( ( tmpRect[2] - 22 ) >> 1 ),
            tmpRect[1] + ( ( tmpRect[3] - 32 ) >> 1 )
        );
	}

	/**
	 * Determines the horizontal offset of a level depending on its node type
	 *
	 * @param level Level to calculate offset for
	 * @return -16 for node types 256 to 258, otherwise 0
	 */
	private static int levelOffsetX( final int level )
	{
		int nodeImage;
		int offset = ( ( ( nodeImage = LevelData.nodeTypes[level] ) == 256 || nodeImage == 257
            || nodeImage == 258 ) ? -16 : 0 );

		return offset;
	}

}
