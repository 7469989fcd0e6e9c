/**
 * Spawns timed sprite effects on GameScene: random sparks over a rectangle, grids of stars, bursts
 * walked along a line and flakes around one cell. Most methods run a wave loop whose time advances
 * by two thirds of Animator.data[72], adjusted by randomSign() times a fifth of that interval.
 * Each sprite's start delay is its wave time, in most cases plus nextRandom(350). Positions are
 * worked out in pixels from image sizes, the GameScene grid and tile sizes, using static scratch
 * arrays shared by all calls.
 */
public final class ParticleEffects {
	
	// Scratch arrays reused between calls
	private static int[] bounds = new int[4];
	private static int[] secondBounds = new int[4];
	private static int[] spawnPos = new int[2];
	
	public static void spawnSparks( int[] area ) {

	    int w, h, numParticles;

	    w = ScreenGraphics.getImageWidth( Animator.getFirstImage( 20 ) );
	    h = ScreenGraphics.getImageWidth( Animator.getFirstImage( 20 ) );

	    // The sprite count scales with the area divided by the sprite image's area, converted
	    // through fixedToInt.
	    numParticles = WidgetCore.fixedToInt( ( area[ 2 ] * area[ 3 ] << 15 ) / ( w * h ) );

	    for( int i = 0 ; i < numParticles ; i++ ) {

	        int delay;

	        delay = GameCore.nextRandom( 350 );

	        // The sprite size is subtracted before scaling by a random factor, so each position
	        // stays within the area shrunk by the sprite.
	        GameScene.addSprite( 20 , area[ 0 ] + WidgetCore.fixedToInt( ( area[ 2 ] - w ) * GameCore.nextRandom( 8192 ) ) , area[ 1 ] + WidgetCore.fixedToInt( ( area[ 3 ] - h ) * GameCore.nextRandom( 8192 ) ) , delay );

	    }

	}

	public static void spawnStars( int duration, int[] area, int tileWidth, int tileHeight ) {

        int interval , jitter;

        // E.g. data[72] = 30 gives interval 20 and jitter 4.
        jitter = ( interval = 2 * Animator.data[ 72 ] / 3 ) / 5;

        for( int time = 0 ; time < 1500 ; time += interval + RandomUtil.randomSign( ) * jitter ) {

            int width , height , stepX , stepY , jitterX , jitterY;

            width = ScreenGraphics.getImageWidth( Animator.getFirstImage( 20 ) );
            height = ScreenGraphics.getImageWidth( Animator.getFirstImage( 20 ) );

            // The jitter shifts are two bits smaller than the step shifts, so before fixedToInt
            // the jitter is a quarter of the grid step.
            stepX = WidgetCore.fixedToInt( tileWidth << 13  );
            stepY = WidgetCore.fixedToInt( tileHeight << 13 );

            jitterX = WidgetCore.fixedToInt( tileWidth << 11  );
            jitterY = WidgetCore.fixedToInt( tileHeight << 11  );

            // A sprite is placed only where it fits fully inside the area; the same grid is then
            // laid again with sprite 19.
            for( int y = area[ 1 ] ; y + height < area[ 1 ] + area[ 3 ] ; y += stepY )

                for( int x = area[ 0 ] ; x + width < area[ 0 ] + area[ 2 ] ; x += stepX ) {

                    int delay = time;
                    delay += GameCore.nextRandom( 350 );

                    GameScene.addSprite( 18 , ( x ) + RandomUtil.randomSign( ) * jitterX , ( y ) + RandomUtil.randomSign( ) * jitterY , delay );

                }

            for( int y = area[ 1 ] ; y + height < area[ 1 ] + area[ 3 ] ; y += stepY )

                for( int x = area[ 0 ] ; x + width < area[ 0 ] + area[ 2 ] ; x += stepX ) {

                    int delay = time;
                    delay += GameCore.nextRandom( 350 );

                    GameScene.addSprite( 19 , ( x ) + RandomUtil.randomSign( ) * jitterX , ( y ) + RandomUtil.randomSign( ) * jitterY , delay );

                }

        }

	}

	private static void spawnSparkBursts( int duration , int[] from , int[] to , int tileWidth , int tileHeight ) {

        int interval , jitter;

        jitter = ( interval = 2 * Animator.data[ 72 ] / 3 ) / 5;

        for( int time = 0 ; time < 3000 ; time += interval + RandomUtil.randomSign( ) * jitter ) {

            int stepX , stepY , delay , x , y , width , height , sparkWidth , sparkHeight;

            int position[ ];

            width = ScreenGraphics.getImageWidth( Animator.getFirstImage( 18 ) );
            height = ScreenGraphics.getImageWidth( Animator.getFirstImage( 18 ) );

            sparkWidth = ScreenGraphics.getImageWidth( Animator.getFirstImage( 19 ) );
            sparkHeight = ScreenGraphics.getImageWidth( Animator.getFirstImage( 19 ) );

            int offsetX;
            int offsetY;
            int shiftX, shiftY;
            int[ ] step;

            // Both sprites are moved by a quarter of the size difference in opposite directions,
            // so their left and top edges meet. E.g. width 16 and sparkWidth 8 give offset 4 and
            // shift 2, which put sprite 18 at position - 8 + 2 and sprite 19 at position - 4 - 2,
            // both at position - 6.
            offsetX = ( width - sparkWidth ) >> 1;
            offsetY = ( height - sparkHeight ) >> 1;
            shiftX = ( offsetX ) >> 1;
            shiftY = ( offsetY ) >> 1;
            int sparkShiftX, sparkShiftY;
            sparkShiftX = -( ( offsetX ) >> 1 );
            sparkShiftY = -( ( offsetY ) >> 1 );

            stepX = WidgetCore.fixedToInt( tileWidth << 13  );
            stepY = WidgetCore.fixedToInt( tileHeight << 13  );

            int jitterX = WidgetCore.fixedToInt( tileWidth << 11  );
            int jitterY = WidgetCore.fixedToInt( tileHeight << 11  );

            // Builds a unit direction from from to to, scaled to a quarter tile per step. The path
            // is shifted by 8, not 13, bits: normalize squares it, which overflows past 512 pixels.
            step = WidgetCore.makePoint( to[ 0 ] - from[ 0 ] << 8 , to[ 1 ] - from[ 1 ] << 8 );
            WidgetCore.normalize( step );

            // The unit direction is scaled by stepX and stepY, so the step along each axis follows
            // the tile size.
            step = WidgetCore.makePoint( WidgetCore.fixedToInt( step[ 0 ] * stepX ) , WidgetCore.fixedToInt( step[ 1 ] * stepY ));

            position = WidgetCore.copyPoint( from );

            // The walk runs while position has not passed to on either axis. If to lies left of or
            // above from, no sprite is placed, and equal coordinates on one axis keep that axis in
            // range.
            while( position[ 0 ] <= to[ 0 ] && position[ 1 ] <= to[ 1 ] ) {

                delay = time;

                delay += GameCore.nextRandom( 350 );

                x = position[ 0 ] - ( width >> 1 );
                y = position[ 1 ] - ( height >> 1 );

                x += shiftX;
                y += shiftY;

                GameScene.addSprite( 18 , x + RandomUtil.randomSign( ) * jitterX , y + RandomUtil.randomSign( ) * jitterY , delay );

                WidgetCore.addPoints( position , step );

            }

            // A second walk from the same start lays sprite 19 on the same points.
            position = WidgetCore.copyPoint( from );

            while( position[ 0 ] <= to[ 0 ] && position[ 1 ] <= to[ 1 ] ) {

                delay = time;

                delay += GameCore.nextRandom( 350 );

                x = position[ 0 ] - ( sparkWidth >> 1 );
                y = position[ 1 ] - ( sparkHeight >> 1 );

                x += sparkShiftX;
                y += sparkShiftY;

                GameScene.addSprite( 19 , x + RandomUtil.randomSign( ) * jitterX , y + RandomUtil.randomSign( ) * jitterY , delay );

                WidgetCore.addPoints( position , step );

            }

        }

	}

	public static void spawnFlakes( int duration , int col , int row , int spreadX , int spreadY ) {
		
        int interval , time , jitter;

        jitter = ( interval = 2 * Animator.data[ 72 ] / 3 ) / 5;

        int rangeX, rangeY;
        
        rangeX = WidgetCore.fixedToInt( spreadX << 11 );
        rangeY = WidgetCore.fixedToInt( spreadY << 11 );
        
        // Each wave places a single pair around the cell centre, with a delay of exactly the wave
        // time.
        for( time = 0 ; time < 500 ; time += interval + RandomUtil.randomSign( ) * jitter ) {
        	
        	WidgetCore.computeBounds( GameScene.grid , bounds, col , row );
        	
        	// The centre is moved by randomSign() times the range on each axis.
        	spawnPos[ 0 ] = bounds[ 0 ] + ( bounds[ 2 ] >> 1 ) + RandomUtil.randomSign( ) * rangeX;
        	spawnPos[ 1 ] = bounds[ 1 ] + ( bounds[ 3 ] >> 1 ) + RandomUtil.randomSign( ) * rangeY;

			int introAnim = 18;
			int highlightAnim = 19;
			

            int offsetX, width, offsetY, height, sparkWidth, sparkHeight, shiftX, shiftY;

            width = ScreenGraphics.getImageWidth( Animator.getFirstImage( introAnim ) );
            height = ScreenGraphics.getImageWidth( Animator.getFirstImage( introAnim ) );

            sparkWidth = ScreenGraphics.getImageWidth( Animator.getFirstImage( highlightAnim ) );
            sparkHeight = ScreenGraphics.getImageWidth( Animator.getFirstImage( highlightAnim ) );

            offsetX = ( width - sparkWidth ) >> 1;
            offsetY = ( height - sparkHeight ) >> 1;
            shiftX = ( offsetX ) >> 1;
            shiftY = ( offsetY ) >> 1;
            // Offsets are reused for sprite 19 with the same quarter-difference placement as
            // spawnSparkBursts.
            offsetX = -( ( offsetX ) >> 1 );
            offsetY = -( ( offsetY ) >> 1 );
        	
            GameScene.addSprite( introAnim , ( spawnPos[ 0 ] - ( width >> 1 ) ) + ( shiftX ) , ( spawnPos[ 1 ] - ( height >> 1 ) ) + ( shiftY ) , time );
            GameScene.addSprite( highlightAnim , ( spawnPos[ 0 ] - ( sparkWidth >> 1 ) ) + ( offsetX ) , ( spawnPos[ 1 ] - ( sparkHeight >> 1 ) ) + ( offsetY ) , time );

        }
		

	}

	public static void spawnSideSparks( int duration , int column, int row ) {
		
        // The row's first and last cells give a horizontal path at mid-height from the board's
        // left edge to its right edge.
        WidgetCore.computeBounds( GameScene.grid , bounds, 0 , row );
        WidgetCore.computeBounds( GameScene.grid , secondBounds, GameMap.columns - 1 , row );
		
        // The values are copied into new arrays here, before bounds and secondBounds are
        // overwritten for the column.
        spawnSparkBursts( 3000 , new int[] { bounds[ 0 ] , bounds[ 1 ] + ( bounds[ 3 ] >> 1 ) } , new int[] { secondBounds[ 0 ] + secondBounds[ 2 ] , secondBounds[ 1 ] + ( secondBounds[ 3 ] >> 1 ) } , GameScene.cellW, GameScene.cellH );
		
        // The column path runs at the column's centre, from the top of row 0 to the bottom of the
        // last row.
        WidgetCore.computeBounds( GameScene.grid , bounds, column , 0 );
        WidgetCore.computeBounds( GameScene.grid , secondBounds, column , GameMap.rows - 1 );
		
         spawnSparkBursts( 3000 , new int[] { bounds[ 0 ] + ( bounds[ 2 ] >> 1 ) , bounds[ 1 ] } , new int[] { secondBounds[ 0 ] + ( secondBounds[ 2 ] >> 1 ) , secondBounds[ 1 ] + secondBounds[ 3 ] } , GameScene.cellW, GameScene.cellH );


	}



}
