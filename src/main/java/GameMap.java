/**
 * Keeps one puzzle board's game state in static fields and moves it to and from a save buffer
 * through WidgetCore's byte and int readers and writers. It uses three record pairs: a header of
 * eight byte-sized values (loadHeader and saveHeader), a full map (loadMap and saveMap: size, tile
 * kinds, one byte per cell, then the level figures), and a shorter progress record
 * (restoreProgress and saveProgress: cells, levelScore, complete, jokers). Each loader must read
 * fields in the same order and width as its saver writes them. The map record depends on variant
 * from the header, and progress depends on the size and cursor set by loadMap. setState stores the
 * state and passes it on to PuzzleBoard.dispatchEvent.
 */
public final class GameMap
{
	// 当前地图的运行状态
	public static boolean running;

	private static final int ANIMATE = 2;

	// 地图类型
	public static int variant;

	public static boolean quickGame;

	// 范围上限
	public static int unlockedLevel;

	public static boolean allCleared;

	public static int bonusesFound;

	public static int jokersEarned;

	public static int score;

	// 游戏状态
	private static int state;

	// 地图列数、行数
	public static int columns, rows;

	// 格子数据
	public static int[][] tiles = null;

	// 地图中心坐标
	public static int[] cursor = new int[2];

	public static boolean[] groupCells = null;

	public static int groupSize;

	public static int tileKinds;

	public static int levelScore;

	public static int level;

	public static boolean complete;

	public static int movesLeft, minGroupSize, moveCount;

	public static int jokers;

	public static boolean isInRange(int level)
	{
		// True for any level below unlockedLevel, or for every level once allCleared is set; with
		// unlockedLevel 3, levels 0 to 2 pass and 3 fails.
		if (allCleared || level < unlockedLevel)
		{
			return true;
		}

		return false;
	}

	public static boolean isRunning()
	{
		return running;
	}

	protected static void setState(int state)
	{
		// Because the field is stored first, getState already returns the new value while
		// dispatchEvent runs.
		GameMap.state = state;

		PuzzleBoard.dispatchEvent(state);
	}

	protected static int getState()
	{
		return state;
	}

	public static void init()
	{
		// The grid is indexed tiles[column][row], so columns and rows must be set before this
		// call; groupCells is one flat flag per cell, all cleared.
		tiles = new int[columns][rows];

		groupCells = new boolean[columns * rows];

		RandomUtil.clearFlags(groupCells, 0, groupCells.length);
	}

	public static void loadHeader(Object[] buffer)
	{
		// Booleans are stored as one byte, where any nonzero value reads back as true; the order
		// here matches saveHeader exactly.
		running = WidgetCore.readByte(buffer) != 0;

		variant = WidgetCore.readByte(buffer);

		quickGame = WidgetCore.readByte(buffer) != 0;

		unlockedLevel = WidgetCore.readByte(buffer);

		allCleared = WidgetCore.readByte(buffer) != 0;

		bonusesFound = WidgetCore.readByte(buffer);

		jokersEarned = WidgetCore.readByte(buffer);

		score = WidgetCore.readByte(buffer);
	}

	public static void saveHeader(Object[] buffer)
	{
		WidgetCore.writeByte(buffer, running ? 1 : 0);

		WidgetCore.writeByte(buffer, variant);

		WidgetCore.writeByte(buffer, quickGame ? 1 : 0);

		WidgetCore.writeByte(buffer, unlockedLevel);

		WidgetCore.writeByte(buffer, allCleared ? 1 : 0);

		WidgetCore.writeByte(buffer, bonusesFound);

		WidgetCore.writeByte(buffer, jokersEarned);

		WidgetCore.writeByte(buffer, score);
	}

	public static void reset()
	{
		running = false;

		variant = 0;

		// After a reset, quickGame is the only flag that starts true.
		quickGame = true;

		unlockedLevel = 0;

		allCleared = false;

		bonusesFound = 0;

		jokersEarned = 0;

		score = 0;
	}

	public static void loadMap(Object[] buffer)
	{
		// The size is read first because init and the cell loops depend on it; init's grid is then
		// replaced by a fresh one of the same size.
		columns = WidgetCore.readByte(buffer);
		rows = WidgetCore.readByte(buffer);

		tileKinds = WidgetCore.readByte(buffer);

		init();

		tiles = new int[columns][rows];

		for (int column = 0; column < columns; column++)
		{
			for (int row = 0; row < rows; row++)
			{
				tiles[column][row] = WidgetCore.readByte(buffer);
			}
		}

		// levelScore, jokers, minGroupSize, movesLeft and moveCount are written with writeInt and
		// read back with readInt; the two must stay matched.
		levelScore = WidgetCore.readInt(buffer);

		complete = WidgetCore.readByte(buffer) != 0;

		level = WidgetCore.readByte(buffer);

		// movesLeft and moveCount are in the record only when variant is 2, so variant must
		// already be loaded; saveMap writes them under the same test.
		if (variant == ANIMATE)
		{
			movesLeft = WidgetCore.readInt(buffer);

			moveCount = WidgetCore.readInt(buffer);
		}

		jokers = WidgetCore.readInt(buffer);

		minGroupSize = WidgetCore.readInt(buffer);

		// 地图中心坐标
		cursor[0] = GameMap.columns >> 1;
		// The cursor starts at the middle cell by integer halving; a 7 by 8 board gives column 3,
		// row 4.
		cursor[1] = GameMap.rows >> 1;
	}

	public static void saveMap(Object[] buffer)
	{
		// Field order and widths here must mirror loadMap; any change needs the same change there.
		WidgetCore.writeByte(buffer, columns);
		WidgetCore.writeByte(buffer, rows);

		WidgetCore.writeByte(buffer, tileKinds);

		for (int column = 0; column < columns; column++)
		{
			for (int row = 0; row < rows; row++)
			{
				WidgetCore.writeByte(buffer, tiles[column][row]);
			}
		}

		WidgetCore.writeInt(buffer, levelScore);

		WidgetCore.writeByte(buffer, complete ? 1 : 0);

		WidgetCore.writeByte(buffer, level);

		if (variant == ANIMATE)
		{
			WidgetCore.writeInt(buffer, movesLeft);

			WidgetCore.writeInt(buffer, moveCount);
		}

		WidgetCore.writeInt(buffer, jokers);

		WidgetCore.writeInt(buffer, minGroupSize);
	}

	/**
	 * Uses the current columns and rows and the cursor computed by loadMap, so loadMap must run
	 * first; the stage is not part of this record.
	 */
	public static void restoreProgress(Object[] buffer)
	{
		// No size is read here, so columns and rows from loadMap decide how many cell bytes are
		// consumed.
		tiles = new int[columns][rows];

		for (int column = 0; column < columns; column++)
		{
			for (int row = 0; row < rows; row++)
			{
				tiles[column][row] = WidgetCore.readByte(buffer);
			}
		}

		levelScore = WidgetCore.readInt(buffer);

		complete = WidgetCore.readByte(buffer) != 0;

		jokers = WidgetCore.readInt(buffer);

		// The cursor is placed at the centre computed by loadMap, then state 1 is dispatched.
		PuzzleBoard.placeCursor(cursor[0], cursor[1]);

		setState(1);
	}

	public static void saveProgress(Object[] buffer)
	{
		// Only the cells and three figures are written, so this record can only be read back into
		// a board of the same size.
		for (int column = 0; column < columns; column++)
		{
			for (int row = 0; row < rows; row++)
			{
				WidgetCore.writeByte(buffer, tiles[column][row]);
			}
		}

		WidgetCore.writeInt(buffer, levelScore);

		WidgetCore.writeByte(buffer, complete ? 1 : 0);

		WidgetCore.writeInt(buffer, jokers);
	}
};
