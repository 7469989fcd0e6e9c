public final class ParticleEffects {
	
	// Scratch arrays reused between calls
	private static int[] bounds = new int[4];
	private static int[] secondBounds = new int[4];
	private static int[] spawnPos = new int[2];
	
	public static void spawnSparks( int[] area ) {

	    int w, h, numParticles;

	    w = ScreenGraphics.getImageWidth( Animator.getLength( 20 ) );
	    h = ScreenGraphics.getImageWidth( Animator.getLength( 20 ) );

	    // Count is the area ratio in fixed point. E.g. a 64x32 area with 16x16 sparks gives a
	    // ratio of 8, so 8 sparks.
	    numParticles = WidgetCore.fixedToInt( ( area[ 2 ] * area[ 3 ] << 15 ) / ( w * h ) );

	    for( int type = 0 ; type < numParticles ; type++ ) {

	        int delay;

	        // Each spark starts at a random delay below 350 so they do not all appear together.
	        delay = GameCore.nextRandom( 350 );

	        GameScene.addSprite( 20 , area[ 0 ] + WidgetCore.fixedToInt( ( area[ 2 ] - w ) * GameCore.nextRandom( 8192 ) ) , area[ 1 ] + WidgetCore.fixedToInt( ( area[ 3 ] - h ) * GameCore.nextRandom( 8192 ) ) , delay );

	    }

	}

	public static void spawnStars( int offsetX, int[] from, int tileWidth, int tileHeight ) {

        int interval , jitter;

        // Waves come every two thirds of data[72], plus or minus a fifth of that. E.g. 300 gives
        // 200 +/- 40.
        jitter = ( interval = 2 * Animator.data[ 72 ] / 3 ) / 5;

        for( int time = 0 ; time < 1500 ; time += interval + RandomUtil.randomSign( ) * jitter ) {

            int width , height , wave , wave2 , idx , index;

            width = ScreenGraphics.getImageWidth( Animator.getLength( 20 ) );
            height = ScreenGraphics.getImageWidth( Animator.getLength( 20 ) );

            // Grid spacing is a quarter of a tile and jitter a sixteenth, assuming fixedToInt
            // drops 15 fractional bits as the spark count scaling implies.
            wave = WidgetCore.fixedToInt( tileWidth << 13  );
            wave2 = WidgetCore.fixedToInt( tileHeight << 13 );

            idx = WidgetCore.fixedToInt( tileWidth << 11  );
            index = WidgetCore.fixedToInt( tileHeight << 11  );

            for( int y = from[ 1 ] ; y + height < from[ 1 ] + from[ 3 ] ; y += wave2 )

                for( int x = from[ 0 ] ; x + width < from[ 0 ] + from[ 2 ] ; x += wave ) {

                    int temp = time;
                    temp += GameCore.nextRandom( 350 );

                    GameScene.addSprite( 18 , ( x ) + RandomUtil.randomSign( ) * idx , ( y ) + RandomUtil.randomSign( ) * index , temp );

                }

            for( int y = from[ 1 ] ; y + height < from[ 1 ] + from[ 3 ] ; y += wave2 )

                for( int x = from[ 0 ] ; x + width < from[ 0 ] + from[ 2 ] ; x += wave ) {

                    int temp = time;
                    temp += GameCore.nextRandom( 350 );

                    GameScene.addSprite( 19 , ( x ) + RandomUtil.randomSign( ) * idx , ( y ) + RandomUtil.randomSign( ) * index , temp );

                }

        }

	}

	private static void spawnSparkBursts( int offsetX , int[] from , int[] to , int tileWidth , int tileHeight ) {

        int interval , jitter;

        jitter = ( interval = 2 * Animator.data[ 72 ] / 3 ) / 5;

        for( int time = 0 ; time < 3000 ; time += interval + RandomUtil.randomSign( ) * jitter ) {

            int idx , index , temp , temp2 , temp3 , width , height , sparkWidth , sparkHeight;

            int position[ ];

            width = ScreenGraphics.getImageWidth( Animator.getLength( 18 ) );
            height = ScreenGraphics.getImageWidth( Animator.getLength( 18 ) );

            sparkWidth = ScreenGraphics.getImageWidth( Animator.getLength( 19 ) );
            sparkHeight = ScreenGraphics.getImageWidth( Animator.getLength( 19 ) );

            int offset;
            int offsetY;
            int vx, vy;
            int[ ] space;

            offset = ( width - sparkWidth ) >> 1;
            offsetY = ( height - sparkHeight ) >> 1;
            vx = ( offset ) >> 1;
            vy = ( offsetY ) >> 1;
            int dx, dy;
            dx = -( ( offset ) >> 1 );
            dy = -( ( offsetY ) >> 1 );

            idx = WidgetCore.fixedToInt( tileWidth << 13  );
            index = WidgetCore.fixedToInt( tileHeight << 13  );

            int jitterX = WidgetCore.fixedToInt( tileWidth << 11  );
            int jitterY = WidgetCore.fixedToInt( tileHeight << 11  );

            // Builds a unit direction from from to to, scaled to a quarter tile per step. The path
            // is shifted by 8, not 13, bits: normalize squares it, which overflows past 512 pixels.
            space = WidgetCore.makePoint( to[ 0 ] - from[ 0 ] << 8 , to[ 1 ] - from[ 1 ] << 8 );
            WidgetCore.normalize( space );

            space = WidgetCore.makePoint( WidgetCore.fixedToInt( space[ 0 ] * idx ) , WidgetCore.fixedToInt( space[ 1 ] * index ));

            position = WidgetCore.copyPoint( from );

            // Walks along that direction while both coordinates stay at or below to, so it only
            // ends for paths going right or down, as spawnSideSparks gives.
            while( position[ 0 ] <= to[ 0 ] && position[ 1 ] <= to[ 1 ] ) {

                temp = time;

                temp += GameCore.nextRandom( 350 );

                temp2 = position[ 0 ] - ( width >> 1 );
                temp3 = position[ 1 ] - ( height >> 1 );

                temp2 += vx;
                temp3 += vy;

                GameScene.addSprite( 18 , temp2 + RandomUtil.randomSign( ) * jitterX , temp3 + RandomUtil.randomSign( ) * jitterY , temp );

                WidgetCore.addPoints( position , space );

            }

            position = WidgetCore.copyPoint( from );

            while( position[ 0 ] <= to[ 0 ] && position[ 1 ] <= to[ 1 ] ) {

                temp = time;

                temp += GameCore.nextRandom( 350 );

                temp2 = position[ 0 ] - ( sparkWidth >> 1 );
                temp3 = position[ 1 ] - ( sparkHeight >> 1 );

                temp2 += dx;
                temp3 += dy;

                GameScene.addSprite( 19 , temp2 + RandomUtil.randomSign( ) * jitterX , temp3 + RandomUtil.randomSign( ) * jitterY , temp );

                WidgetCore.addPoints( position , space );

            }

        }

	}

	public static void spawnFlakes( int palIdx , int col , int row , int spreadX , int spreadY ) {
		
        int interval , timeOffset , timeRange;

        timeRange = ( interval = 2 * Animator.data[ 72 ] / 3 ) / 5;

        int rangeX, rangeY;
        
        rangeX = WidgetCore.fixedToInt( spreadX << 11 );
        rangeY = WidgetCore.fixedToInt( spreadY << 11 );
        
        for( timeOffset = 0 ; timeOffset < 500 ; timeOffset += interval + RandomUtil.randomSign( ) * timeRange ) {
        	
        	WidgetCore.computeBounds( GameScene.grid , bounds, col , row );
        	
        	spawnPos[ 0 ] = bounds[ 0 ] + ( bounds[ 2 ] >> 1 ) + RandomUtil.randomSign( ) * rangeX;
        	spawnPos[ 1 ] = bounds[ 1 ] + ( bounds[ 3 ] >> 1 ) + RandomUtil.randomSign( ) * rangeY;

			int introAnim = 18;
			int highlightAnim = 19;
			

            int offset, wid, offsetY, hg, dx, dy, vx, vy;

            wid = ScreenGraphics.getImageWidth( Animator.getLength( introAnim ) );
            hg = ScreenGraphics.getImageWidth( Animator.getLength( introAnim ) );

            dx = ScreenGraphics.getImageWidth( Animator.getLength( highlightAnim ) );
            dy = ScreenGraphics.getImageWidth( Animator.getLength( highlightAnim ) );

            // Types 18 and 19 are pushed half their size difference apart in opposite directions
            // so the pair overlaps off-centre.
            offset = ( wid - dx ) >> 1;
            offsetY = ( hg - dy ) >> 1;
            vx = ( offset ) >> 1;
            vy = ( offsetY ) >> 1;
            offset = -( ( offset ) >> 1 );
            offsetY = -( ( offsetY ) >> 1 );
        	
            GameScene.addSprite( introAnim , ( spawnPos[ 0 ] - ( wid >> 1 ) ) + ( vx ) , ( spawnPos[ 1 ] - ( hg >> 1 ) ) + ( vy ) , timeOffset );
            GameScene.addSprite( highlightAnim , ( spawnPos[ 0 ] - ( dx >> 1 ) ) + ( offset ) , ( spawnPos[ 1 ] - ( dy >> 1 ) ) + ( offsetY ) , timeOffset );

        }
		

	}

	public static void spawnSideSparks( int effect , int column, int row ) {
		
        // Sends one burst along the full row and one down the full column through the cell. The
        // first argument is not used by spawnSparkBursts.
        WidgetCore.computeBounds( GameScene.grid , bounds, 0 , row );
        WidgetCore.computeBounds( GameScene.grid , secondBounds, GameMap.columns - 1 , row );
		
        spawnSparkBursts( 3000 , new int[] { bounds[ 0 ] , bounds[ 1 ] + ( bounds[ 3 ] >> 1 ) } , new int[] { secondBounds[ 0 ] + secondBounds[ 2 ] , secondBounds[ 1 ] + ( secondBounds[ 3 ] >> 1 ) } , GameScene.cellW, GameScene.cellH );
		
        WidgetCore.computeBounds( GameScene.grid , bounds, column , 0 );
        WidgetCore.computeBounds( GameScene.grid , secondBounds, column , GameMap.rows - 1 );
		
         spawnSparkBursts( 3000 , new int[] { bounds[ 0 ] + ( bounds[ 2 ] >> 1 ) , bounds[ 1 ] } , new int[] { secondBounds[ 0 ] + ( secondBounds[ 2 ] >> 1 ) , secondBounds[ 1 ] + secondBounds[ 3 ] } , GameScene.cellW, GameScene.cellH );


	}



}
