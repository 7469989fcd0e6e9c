/**
 * Shows stored score tables as menu screens: a list of sections, built only when more than one
 * section exists, and a detail page of five entries for the chosen section. selectMode picks the
 * starting page. update is then called each frame to build the screens lazily, switch between them
 * and return 1 when the user backs out. Scores live in a static table sized by the section count
 * from loadStrings, loaded from and saved to the "hs" record.
 */
public final class HighScoreScreen {

    /**
     * Indexed as [section][position][value]; positions 0 to 4 are shown and stored.
     */
    static int[][][] scores;

    /**
     * Slot 0 is the section count, 1 the values per entry, 2 the selected section and 3 the
     * current page (0 list, 1 detail, -7 closed).
     */
    static int[] sizes;
    private static String[][] labels;

    private boolean focused;

    private Animation[] screens;
    private int[] backTargets;
    Animation currentScreen;

    public HighScoreScreen() {

        sizes = new int[ 5 ];

        String[][] strings = GameMidlet.instance.loadStrings();

        sizes[ 0 ] = strings.length;
        sizes[ 1 ] = 1;

        scores = new int[ sizes[ 0 ] ][ 6 ][ sizes[ 1 ] ];

        loadScores();

    }

    public final boolean selectMode( int mode ) {

        focused = mode == 1;

        // Starts on the list only when there are several sections and the mode is not 1.
        if( sizes[ 0 ] != 1 && !focused ) sizes[ 3 ] = 0;
        else sizes[ 3 ] = 1;

        // Returns false for modes 1 and 2.
        return !( mode == 2 || mode == 1 );

    }

    public final int update( int elapsed ) {
        
        GameMidlet.skipFrame = true;

        if( screens == null ) initScreens();

        // A page change rebuilds and shows the new page; otherwise keys go to the current page.
        if( currentScreen != screens[ sizes[ 3 ] ] ) {

            currentScreen = screens[ sizes[ 3 ] ];

            if( sizes[ 3 ] == 1 ) {

                // backTargets holds the Back target of each screen; -7 means close. The detail
                // page goes back to the list only when the list exists.
                if( !focused && sizes[ 0 ] > 1 ) backTargets[ 1 ] = 0;
                else backTargets[ 1 ] = -7;

                currentScreen.setTitle( labels[ sizes[ 2 ] ][ 0 ], null, 1 );

                String text = "";
                for( int i = 1; i <= 5; i++ ) {

                    text += formatEntry( sizes[ 2 ] , i );
                    if( i < 5 ) text += "\\n";

                }

                currentScreen.setItem( 0, 1, text, null, -1 );

                currentScreen.layout( Resources.getWidth() , Resources.getHeight() , false );

            }

            currentScreen.show();

        } else {

            int[] result = null;
            if( ( result = currentScreen.handleKey( elapsed ) ) != null ) {

                if( result[ 0 ] == 0 ) {

                    if( result[ 1 ] == 5 ) {

                        // Back follows backTargets. A result of -7 drops the screens so the next
                        // update rebuilds them, but it leaves the page index at -7, so selectMode
                        // must run before update is called again.
                        if( ( sizes[ 3 ] = backTargets[ sizes[ 3 ] ] ) == -7 ) {

                            currentScreen = null;
                            screens = null;

                            return 1;

                        }

                    }

                } else if( result[ 0 ] == 1 && sizes[ 3 ] == 0 ) {

                    // A list item returns its own index, set in initScreens, which becomes the
                    // selected section.
                    sizes[ 2 ] = result[ 1 ];
                    sizes[ 3 ] = 1;

                }

            }

        }

        return 0;

    }

    private static String formatEntry( int section , int row ) {

        // E.g. row 3 gives "3. " followed by the looked-up string and a space.
        String text = row + ". ";

        for( int column = 0 ; column < 1 ; column++ ) {

            // Append the string looked up by the stored score value
            text += GameMidlet.instance.getString( scores[ sizes[ 2 ] ][ row - 1 ][ column ] );
            if( row != 0 ) text += " ";

        }

        return text;

    }

    static void saveScores() {

        try {

            // Serialize the scores
            java.io.ByteArrayOutputStream byteStream = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream dataStream = new java.io.DataOutputStream( byteStream );

            // Writes section by section, five positions each, with sizes[1] ints per position;
            // loadScores reads in the same order, so the two must change together.
            for( int section = 0 ; section < sizes[ 0 ] ; section++ )
                for( int position = 0 ; position < 5 ; position++ )
                    for( int type = 0 ; type < sizes[ 1 ] ; type++ ) dataStream.writeInt( scores[ section ][ position ][ type ] );

            // Store them in the "hs" record
            byte[] data = byteStream.toByteArray();
            Resources.saveRecord( "hs" , data );

            dataStream.close();
            byteStream.close();

        } catch( Exception exception ) {

        }

    }

    private static void loadScores() {
        
    	byte[] data;


        try {
        	
        	// Without a record the table keeps its zeros. A record that is too short throws inside
        	// the try, which keeps the values read so far.
        	if( ( data = Resources.loadRecord("hs") ) != null ) {
	        	
	            java.io.ByteArrayInputStream byteStream = new java.io.ByteArrayInputStream( data );
	            java.io.DataInputStream dataStream = new java.io.DataInputStream( byteStream );
	
	            for( int section = 0 ; section < sizes[ 0 ] ; section++ )
	                for( int position = 0 ; position < 5 ; position++ )
	                    for( int type = 0 ; type < sizes[ 1 ] ; type++ ) scores[ section ][ position ][ type ] = dataStream.readInt();
	
	            dataStream.close();
	            byteStream.close();
	            
        	}

        } catch( Exception exception ) {

        }
        
    	  
        
    }

    public final void initScreens() {
        
        labels = GameMidlet.instance.loadStrings();

        screens = new Animation[ 2 ];
        backTargets = new int[ 2 ];

        // With a single section no list is built, and selectMode then always opens the detail
        // page.
        if( sizes[ 0 ] != 1 ) {

            screens[ 0 ] = new Animation();

            backTargets[ 0 ] = -7;

            screens[ 0 ].setup( 0 , sizes[ 0 ] , 0 );
            screens[ 0 ].setTitle( Resources.getText( 38 ) , null , 1 );

            for( int i = 0 ; i < sizes[ 0 ] ; i++ ) screens[ 0 ].setItem( i , 0 , labels[ i ][ 0 ] , null , i );

            screens[ 0 ].softKeys[ 0 ] = 0;
            // Soft key 1 carries code 5, which update treats as Back.
            screens[ 0 ].softKeys[ 1 ] = 5;

            screens[ 0 ].layout( Resources.getWidth() , Resources.getHeight() , false );

        }

        screens[ 1 ] = new Animation();

        screens[ 1 ].setup( 1 , 1 , 0 );
        screens[ 1 ].softKeys[ 1 ] = 5;

    }

}
