/**
 * Describes metadata for each level
*/
public final class LevelData
{
    /*

        Constants

    */

    /** Level metadata, field 6 bit 0 marks a level with a bonus */
    public static final int[][] levelData = new int[][]
    {
        {
            0,
            0,
            0,
            0,
            6,
            6,
            0,
            4
        },
        {
            0,
            0,
            0,
            0,
            6,
            6,
            0,
            4
        },
        {
            1,
            0,
            1,
            0,
            6,
            6,
            1,
            4
        },
        {
            1,
            0,
            1,
            0,
            7,
            7,
            0,
            4
        },
        {
            2,
            0,
            2,
            3,
            8,
            8,
            0,
            4
        },
        {
            2,
            0,
            2,
            5,
            8,
            8,
            3,
            4
        },
        {
            1,
            1,
            1,
            0,
            7,
            7,
            0,
            4
        },
        {
            1,
            1,
            1,
            0,
            7,
            7,
            0,
            4
        },
        {
            0,
            1,
            0,
            0,
            6,
            7,
            1,
            5
        },
        {
            0,
            1,
            0,
            0,
            6,
            7,
            0,
            5
        },
        {
            2,
            1,
            2,
            8,
            8,
            8,
            0,
            5
        },
        {
            2,
            1,
            2,
            12,
            8,
            8,
            1,
            5
        },
        {
            0,
            2,
            0,
            0,
            8,
            8,
            0,
            5
        },
        {
            0,
            2,
            0,
            0,
            8,
            8,
            0,
            5
        },
        {
            1,
            2,
            1,
            0,
            8,
            8,
            1,
            6
        },
        {
            1,
            2,
            1,
            0,
            8,
            8,
            2,
            6
        },
        {
            2,
            2,
            2,
            15,
            8,
            8,
            0,
            5
        },
        {
            2,
            2,
            3,
            0,
            8,
            8,
            1,
            5
        },
        {
            0,
            3,
            0,
            0,
            8,
            8,
            0,
            5
        },
        {
            1,
            3,
            1,
            0,
            8,
            8,
            0,
            7
        },
        {
            2,
            2,
            4,
            0,
            8,
            8,
            1,
            5
        }
    };

    /** Number of levels */
    public static final int levelCount = levelData.length;

    /** Number of levels with a bonus */
    public static final int bonusCount;

    // Count the number of levels which are meant to have bonus items
    static
    {
        // These static blocks run in textual order, after levelData and levelCount are set, so the
        // loop sees the full table; count only goes up, so bonusCount is 0 if no row has the bit.
        int count = 0;

        for( int i = 0; i < levelCount; ++i )
        {
            // Only bit 0 of field 6 is tested, so a value of 3 counts as a bonus and a value of 2
            // does not. With this table, rows 2, 5, 8, 11, 14, 17 and 20 count and row 15 does
            // not, so the total is 7.
            if(( levelData[i][6] & ( 1 << 0 ) ) != 0 )
            {
                ++count;
            }
        }

        // The final field is assigned once, after the loop, because a static final must get
        // exactly one assignment in the initializer.
        bonusCount = count;
    }

    /** Index of the first level with a bonus */
    public static final int firstBonusIndex;

    // Find first level with bonus
    static
    {
        // If no row has the bit, index stays 0 and firstBonusIndex is 0.
        int index = 0;

        for( int i = 0; i < levelCount; ++i )
        {
            // This is the same bit-0 test as the counting loop, so both fields agree on which
            // levels have a bonus.
            if(( levelData[i][6] & ( 1 << 0 ) ) != 0 )
            {
                index = i;
                // The break keeps the lowest matching row; without it the last match would win.
                // With this table the loop stops at row 2.
                break;
            }
        }

        firstBonusIndex = index;
    }

    /** Image id of each level's map node */
    public static final int[] nodeTypes = new int[] {
        257,
        253,
        254,
        253,
        256,
        254,
        254,
        255,
        256,
        253,
        254,
        255,
        253,
        253,
        256,
        253,
        254,
        255,
        253,
        253,
        258
    };

    /** Primary level marker animation index for each node */
    public static final int[] primaryIcons = new int[] {
        0,
        -1,
        -1,
        -1,
        2,
        2,
        -1,
        -1,
        1,
        1,
        -1,
        1,
        2,
        0,
        -1,
        0,
        2,
        0,
        2,
        0,
        0
    };

    /** Secondary level marker animation index for each node */
    public static final int[] secondaryIcons = new int[] {
        0,
        -1,
        -1,
        2,
        -1,
        -1,
        -1,
        2,
        -1,
        1,
        -1,
        -1,
        1,
        2,
        0,
        0,
        -1,
        2,
        0,
        0,
        -1
    };

}
