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

    static Animation shownPanel;

    /** Panel of each link row */
    static Animation[] panels;

    /** Number of active rows */
    static int linkCount;

    /** Command of the link panels' soft key that opens the shown link */
    static int linkCommand;

    /**
     * Only written from outside this class
     */
    public static int blinkClock;

    /** Panel shown for an entry that has no link ("nolink") */
    static Animation noLinkPanel;

    /** Panel shown when a link could not be opened */
    static Animation failedPanel;

    /** Collection of URLs for each row */
    static String[] links;

    /** Left side arrow icon */
    static Image leftIcon;

    /** Right side arrow icon */
    static Image rightIcon;

    static int[][] rowIds;

    static int shownIndex;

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
            // -1 tells the caller that the open failed, so it can show failedPanel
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
        String record;
        if( ( record = Resources.getProperty( 5 ) ) == null )
        {
            return new String[] { "none" };
        }

        // Counts the entries first so the array size is known. An empty record gives zero entries,
        // and a trailing separator adds no extra entry.
        int numLinks = 0;
        String separator = "!.!";
        int index = 0;
        while( index < record.length() )
        {
            ++numLinks;

            if( ( index = record.indexOf( separator, index ) ) == -1 )
            {
                break;
            }

            index += separator.length();
        }

        String[] entries = new String[ numLinks ];
        int startIndex = 0;
        int endIndex;
        // Looked up once, outside the loop, and appended to every link that lacks a language
        // parameter
        String language = Resources.getText( 196630 );

        for( int i = 0; i < entries.length; ++i )
        {
            // The last entry has no closing separator, so it runs to the end of the string
            if( ( endIndex = record.indexOf( separator, startIndex ) ) == -1 )
            {
                endIndex = record.length();
            }

            if( startIndex < endIndex )
            {
                String link = record.substring( startIndex, endIndex );
                if( "none".equals( link ) )
                {
                    entries[i] = null;
                }
                else if( "nolink".equals( link ) )
                {
                    entries[i] = link;
                }
                else
                {
                    // Each default parameter is added only when the URL does not already hold it,
                    // so values already in the record are kept
                    if( link.indexOf( "aid=" ) == -1 )
                    {
                        link += "&aid=1101";
                    }
                    if( link.indexOf( "clk=" ) == -1 )
                    {
                        link += "&clk=0";
                    }
                    if( link.indexOf( "car=" ) == -1 )
                    {
                        link += "&" + "car=" + Resources.getProperty( 2 );
                    }
                    if( link.indexOf( "lng" ) == -1 )
                    {
                        link += "&" + "lng=" + language;
                    }

                    entries[i] = link;
                }
            }
            else
            {
                entries[i] = "nolink";
            }

            // Skips past the separator so the next search starts at the following entry
            startIndex = endIndex + separator.length();
        }

        return entries;
    }

    /**
     * Builds the panels for each link row and the two status panels
     *
     * @param titleIds Text id of each row title
     * @param iconIds Image id of each row icon
     * @param counterIds Text id of each row counter
     * @param counterIconIds Image id of each row counter icon
     * @param rowLinks Link of each row, null rows are skipped
     * @param openCommand Command of the soft key that opens a panel's link
     * @param backCommand Command of the soft key that goes back
     */
    public static void buildMenu( final int[] titleIds, final int[] iconIds, final int[]
        counterIds, final int[] counterIconIds, final String[] rowLinks, final int openCommand,
        final int backCommand )
    {
        String[] titles = new String[ titleIds.length ];
        Image[] icons = new Image[ titles.length ];
        String[] counterTexts = new String[ titles.length ];
        Image[] counterIcons = new Image[ titles.length ];

        for( int i = 0; i < titleIds.length; ++i )
        {
            titles[i] = Resources.getText( titleIds[i] );
            icons[i] = Resources.getImage(iconIds[i]);
            counterTexts[i] = Resources.getText( counterIds[i] );
            counterIcons[i] = Resources.getImage(counterIconIds[i]);
        }

        links = rowLinks;
        linkCount = 0;

        // Only non-null links get a row, so linkCount sizes the compacted arrays below
        for( int i = 0; i < links.length; ++i )
        {
            if( links[i] != null )
            {
                ++linkCount;
            }
        }

        linkCommand = openCommand;
        int arrowRoom = 0;

        // Arrows are only needed when there is more than one row to page through. Room is kept for
        // both arrows plus 10 px, e.g. two 12 px arrows give 34.
        if( linkCount > 1 )
        {
            leftIcon = Resources.getImage(3538948);
            rightIcon = Resources.getImage(3538949);
            arrowRoom = ( ( leftIcon.getWidth() + rightIcon.getWidth() ) + 10 );
        }

        links = new String[ linkCount ];
        panels = new Animation[ linkCount ];

        // index advances only for non-null links, so panels[k] and links[k] match each other, not
        // rowLinks[k]
        for( int i = 0, index = 0; i < rowLinks.length; ++i )
        {
            if( rowLinks[i] == null )
            {
                continue;
            }

            links[index] = rowLinks[i];
            Image icon = null;
            Image counterIcon = null;
            String counterText = null;
            String titleText = null;

            int hasCounter = 0;
            if( icons[i] != null )
            {
                icon = icons[i];
            }
            if( titles[i] != null )
            {
                titleText = titles[i];
            }
            if( counterIcons[i] != null )
            {
                counterIcon = counterIcons[i];
                // Tells configure to reserve the extra counter-icon row
                hasCounter = 1;
            }
            if( counterTexts[i] != null )
            {
                counterText = counterTexts[i];
                // The stored value is appended to the counter text
                counterText += Resources.getProperty( 2 );
            }

            Animation rowPanel = new Animation();
            rowPanel.setup( 1, 2, hasCounter );
            rowPanel.setTitle(titleText, icon, 1);

            if( counterIcon != null )
            {
                rowPanel.setItem(0, 1, null, new Image[] { counterIcon }, 0);
                rowPanel.setItem(1, 1, counterText, null, 0);
            }
            else
            {
                rowPanel.setItem(0, 1, counterText, null, 0);
            }

            rowPanel.alignments[0] = ( 2 + 32 );
            rowPanel.alignments[1] = ( 1 + 4 );
            rowPanel.softKeys[0] = openCommand;
            rowPanel.softKeys[1] = backCommand;

            // Narrowed by the arrow room so the arrows fit beside each row panel
            int itemW = ( Resources.getWidth() - arrowRoom );
            int itemH = Resources.getHeight();
            rowPanel.layout(itemW, itemH, false);

            panels[index] = rowPanel;
            ++index;
        }

        // Both status panels share the same title and differ only in their single row of text
        String statusTitle = Resources.getText( 41 );
        noLinkPanel = new Animation();
        noLinkPanel.setup( 1, 1, 0 );
        noLinkPanel.setTitle(statusTitle, null, 1);
        noLinkPanel.setItem(0, 1, Resources.getText(196631), null, 0);
        noLinkPanel.alignments[0] = ( 1 );
        noLinkPanel.softKeys[1] = backCommand;
        int itemW = Resources.getWidth();
        int itemH = Resources.getHeight();
        noLinkPanel.layout(itemW, itemH, false);

        failedPanel = new Animation();
        failedPanel.setup( 1, 1, 0 );
        failedPanel.setTitle(statusTitle, null, 1);
        failedPanel.setItem(0, 1, Resources.getText(196632), null, 0);
        failedPanel.alignments[0] = ( 1 );
        failedPanel.softKeys[1] = backCommand;
        itemW = Resources.getWidth();
        itemH = Resources.getHeight();
        failedPanel.layout(itemW, itemH, false);
    }
}
