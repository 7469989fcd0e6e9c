/**
 * Utilities for dealing with random numbers
*/
public final class RandomUtil
{
    /*

        Members

    */

    /** Shared integer buffer */
    public static int[] sineTable;

    /*

        Implementation

    */

    /**
     * Clears the first indexes of an array
     *
     * @param dst Array to write to
     * @param off Unused
     * @param len Amount of indexes to write
    */
    public static final void clearFlags(final boolean[] dst, final int off,
        int len)
    {
        for( int i = 0; i < len; ++i )
        {
            dst[i] = false;
        }
    }

    /**
     * Fetches a random sign, positive or negative
     *
     * @return Either one or negative one randomly
     */
    public static int randomSign()
    {
        // About even odds: values below 50 out of 100 give +1
        return( ( GameCore.nextRandom( 100 ) < 50 ) ? 1 : -1 );
    }

}
