import javax.microedition.lcdui.Image;

/**
 * Builds the link menu panels and opens the selected link
*/
public final class MenuScreen implements Runnable
{
    /*

        Members

    */

    /** Selected row, set to -1 when the link could not be opened */
    static int selectedIndex;

    /**
     * Row whose link is waiting to be handed to run(); set outside this class
     */
    static int pendingIndex;

    static Animation panel;

    /** Panel of each link row */
    static Animation[] panels;

    /** Number of active rows */
    static int linkCount;

    /** Command of the link panels' soft key that opens the shown link */
    static int itemHeight;

    /**
     * Only written from outside this class
     */
    public static int mode;

    /** Panel shown while a link is being opened */
    static Animation headerPanel;

    /** Panel shown when a link could not be opened */
    static Animation menuPanel;

    /** Collection of URLs for each row */
    static String[] links;

    /** Left side arrow icon */
    static Image leftIcon;

    /** Right side arrow icon */
    static Image rightIcon;

    static int[][] cells;

    static int counter;

    /*

        Implementation

    */

    /**
     * Starts the URL request
    */
    public final void run()
    {
        if( !GameMidlet.openLink( url ) )
        {
            // -1 tells the caller that the open failed, so it can show menuPanel
            selectedIndex = -1;
        }
    }
    static String url;

    /**
     * Reads the stored links and appends the default query parameters
     *
     * @return One entry per link, null for "none" and "nolink" for empty entries
     */
    public static String[] loadLinks()
    {
        String links;
        if( ( links = Resources.getProperty( 5 ) ) == null )
        {
            return new String[] { "none" };
        }

        // Counts the entries first so the array size is known. An empty record gives zero entries,
        // and a trailing separator adds no extra entry.
        int numLinks = 0;
        String seperator = "!.!";
        int index = 0;
        while( index < links.length() )
        {
            ++numLinks;

            if( ( index = links.indexOf( seperator, index ) ) == -1 )
            {
                break;
            }

            index += seperator.length();
        }

        String[] link = new String[ numLinks ];
        int startIndex = 0;
        int endIndex;
        // Looked up once, outside the loop, and appended to every link that lacks a language
        // parameter
        String lng = Resources.getText( 196630 );

        for( int i = 0; i < link.length; ++i )
        {
            // The last entry has no closing separator, so it runs to the end of the string
            if( ( endIndex = links.indexOf( seperator, startIndex ) ) == -1 )
            {
                endIndex = links.length();
            }

            if( startIndex < endIndex )
            {
                String url = links.substring( startIndex, endIndex );
                if( "none".equals( url ) )
                {
                    link[i] = null;
                }
                else if( "nolink".equals( url ) )
                {
                    link[i] = url;
                }
                else
                {
                    // Each default parameter is added only when the URL does not already hold it,
                    // so values already in the record are kept
                    if( url.indexOf( "aid=" ) == -1 )
                    {
                        url += "&aid=1101";
                    }
                    if( url.indexOf( "clk=" ) == -1 )
                    {
                        url += "&clk=0";
                    }
                    if( url.indexOf( "car=" ) == -1 )
                    {
                        url += "&" + "car=" + Resources.getProperty( 2 );
                    }
                    if( url.indexOf( "lng" ) == -1 )
                    {
                        url += "&" + "lng=" + lng;
                    }

                    link[i] = url;
                }
            }
            else
            {
                link[i] = "nolink";
            }

            // Skips past the separator so the next search starts at the following entry
            startIndex = endIndex + seperator.length();
        }

        return link;
    }

    /**
     * Builds the panels for each link row and the two status panels
     *
     * @param name Text id of each row title
     * @param imageId Image id of each row icon
     * @param counter Text id of each row counter
     * @param counterImage Image id of each row counter icon
     * @param methods Link of each row, null rows are skipped
     * @param centerWidth Command of the soft key that opens a panel's link
     * @param centerHeight Command of the soft key that goes back
     */
    public static void buildMenu( final int[] name, final int[] imageId, final int[]
        counter, final int[] counterImage, final String[] methods, final int centerWidth,
        final int centerHeight )
    {
        String[] title = new String[ name.length ];
        Image[] img = new Image[ title.length ];
        String[] c = new String[ title.length ];
        Image[] cImg = new Image[ title.length ];

        for( int i = 0; i < name.length; ++i )
        {
            title[i] = Resources.getText( name[i] );
            img[i] = Resources.getImage(imageId[i]);
            c[i] = Resources.getText( counter[i] );
            cImg[i] = Resources.getImage(counterImage[i]);
        }

        links = methods;
        linkCount = 0;

        // Only non-null links get a row, so linkCount sizes the compacted arrays below
        for( int i = 0; i < links.length; ++i )
        {
            if( links[i] != null )
            {
                ++linkCount;
            }
        }

        itemHeight = centerWidth;
        int centerWidth2 = 0;

        // Arrows are only needed when there is more than one row to page through. Room is kept for
        // both arrows plus 10 px, e.g. two 12 px arrows give 34.
        if( linkCount > 1 )
        {
            leftIcon = Resources.getImage(3538948);
            rightIcon = Resources.getImage(3538949);
            centerWidth2 = ( ( leftIcon.getWidth() + rightIcon.getWidth() ) + 10 );
        }

        links = new String[ linkCount ];
        panels = new Animation[ linkCount ];

        // index advances only for non-null links, so panels[k] and links[k] match each other, not
        // methods[k]
        for( int i = 0, index = 0; i < methods.length; ++i )
        {
            if( methods[i] == null )
            {
                continue;
            }

            links[index] = methods[i];
            Image menuIcon = null;
            Image selectIcon = null;
            String cntText = null;
            String selectText = null;

            int hasCounter = 0;
            if( img[i] != null )
            {
                menuIcon = img[i];
            }
            if( title[i] != null )
            {
                selectText = title[i];
            }
            if( cImg[i] != null )
            {
                selectIcon = cImg[i];
                // Tells configure to reserve the extra counter-icon row
                hasCounter = 1;
            }
            if( c[i] != null )
            {
                cntText = c[i];
                // The stored value is appended to the counter text
                cntText += Resources.getProperty( 2 );
            }

            Animation panel = new Animation();
            panel.setup( 1, 2, hasCounter );
            panel.setTitle(selectText, menuIcon, 1);

            if( selectIcon != null )
            {
                panel.setItem(0, 1, null, new Image[] { selectIcon }, 0);
                panel.setItem(1, 1, cntText, null, 0);
            }
            else
            {
                panel.setItem(0, 1, cntText, null, 0);
            }

            panel.alignments[0] = ( 2 + 32 );
            panel.alignments[1] = ( 1 + 4 );
            panel.softKeys[0] = centerWidth;
            panel.softKeys[1] = centerHeight;

            // Narrowed by the arrow room so the arrows fit beside each row panel
            int itemW = ( Resources.getWidth() - centerWidth2 );
            int itemH = Resources.getHeight();
            panel.layout(itemW, itemH, false);

            panels[index] = panel;
            ++index;
        }

        // Both status panels share the same title and differ only in their single row of text
        String menuText = Resources.getText( 41 );
        headerPanel = new Animation();
        headerPanel.setup( 1, 1, 0 );
        headerPanel.setTitle(menuText, null, 1);
        headerPanel.setItem(0, 1, Resources.getText(196631), null, 0);
        headerPanel.alignments[0] = ( 1 );
        headerPanel.softKeys[1] = centerHeight;
        int itemW = Resources.getWidth();
        int itemH = Resources.getHeight();
        headerPanel.layout(itemW, itemH, false);

        menuPanel = new Animation();
        menuPanel.setup( 1, 1, 0 );
        menuPanel.setTitle(menuText, null, 1);
        menuPanel.setItem(0, 1, Resources.getText(196632), null, 0);
        menuPanel.alignments[0] = ( 1 );
        menuPanel.softKeys[1] = centerHeight;
        itemW = Resources.getWidth();
        itemH = Resources.getHeight();
        menuPanel.layout(itemW, itemH, false);
    }
}
