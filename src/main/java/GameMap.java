/**
 * Static state for the current map; the load and save pairs must read and write fields in exactly
 * the same order.
 */
public final class GameMap
{
	// 当前地图的运行状态
	public static boolean running;

	private static final int ANIMATE = 2;

	// 地图类型
	public static int variant;

	public static boolean visible;

	// 范围上限
	public static int limit;

	public static boolean unbounded;

	public static int bonus;

	public static int lives;

	public static int score;

	// 游戏状态
	private static int state;

	// 地图列数、行数
	public static int columns, rows;

	// 格子数据
	public static int[][] tiles = null;

	// 地图中心坐标
	public static int[] center = new int[2];

	public static boolean[] visited = null;

	public static int reserved;

	public static int format;

	public static int steps;

	public static int stage;

	public static boolean complete;

	public static int targetX, elapsed, targetY;

	public static int ticks;

	public static boolean isInRange(int level)
	{
		if (unbounded || level < limit)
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
		GameMap.state = state;

		// Every state change is forwarded to PuzzleBoard, so it must be set through this method.
		PuzzleBoard.dispatchEvent(state);
	}

	protected static int getState()
	{
		return state;
	}

	public static void init()
	{
		// Both arrays are sized from columns and rows, which must be set first.
		tiles = new int[columns][rows];

		visited = new boolean[columns * rows];

		RandomUtil.clearFlags(visited, 0, visited.length);
	}

	/**
	 * The header fields are single bytes, so values outside byte range do not survive a save and
	 * load.
	 */
	public static void loadHeader(Object[] buffer)
	{
		running = WidgetCore.readByte(buffer) != 0;

		variant = WidgetCore.readByte(buffer);

		visible = WidgetCore.readByte(buffer) != 0;

		limit = WidgetCore.readByte(buffer);

		unbounded = WidgetCore.readByte(buffer) != 0;

		bonus = WidgetCore.readByte(buffer);

		lives = WidgetCore.readByte(buffer);

		score = WidgetCore.readByte(buffer);
	}

	public static void saveHeader(Object[] buffer)
	{
		WidgetCore.writeByte(buffer, running ? 1 : 0);

		WidgetCore.writeByte(buffer, variant);

		WidgetCore.writeByte(buffer, visible ? 1 : 0);

		WidgetCore.writeByte(buffer, limit);

		WidgetCore.writeByte(buffer, unbounded ? 1 : 0);

		WidgetCore.writeByte(buffer, bonus);

		WidgetCore.writeByte(buffer, lives);

		WidgetCore.writeByte(buffer, score);
	}

	public static void reset()
	{
		running = false;

		variant = 0;

		visible = true;

		limit = 0;

		unbounded = false;

		bonus = 0;

		lives = 0;

		score = 0;
	}

	public static void loadMap(Object[] buffer)
	{
		columns = WidgetCore.readByte(buffer);
		rows = WidgetCore.readByte(buffer);

		format = WidgetCore.readByte(buffer);

		init();

		// This replaces the array that init() just created.
		tiles = new int[columns][rows];

		for (int column = 0; column < columns; column++)
		{
			for (int row = 0; row < rows; row++)
			{
				tiles[column][row] = WidgetCore.readByte(buffer);
			}
		}

		// Steps, ticks, elapsed and the target coordinates are written with writeInt and read back
		// with readPixel; the two must stay matched.
		steps = WidgetCore.readPixel(buffer);

		complete = WidgetCore.readByte(buffer) != 0;

		stage = WidgetCore.readByte(buffer);

		// Target coordinates exist in the stream only for ANIMATE maps, so variant has to be
		// loaded from the header before this point.
		if (variant == ANIMATE)
		{
			targetX = WidgetCore.readPixel(buffer);

			targetY = WidgetCore.readPixel(buffer);
		}

		ticks = WidgetCore.readPixel(buffer);

		elapsed = WidgetCore.readPixel(buffer);

		// 地图中心坐标
		center[0] = GameMap.columns >> 1;
		center[1] = GameMap.rows >> 1;
	}

	public static void saveMap(Object[] buffer)
	{
		WidgetCore.writeByte(buffer, columns);
		WidgetCore.writeByte(buffer, rows);

		WidgetCore.writeByte(buffer, format);

		for (int column = 0; column < columns; column++)
		{
			for (int row = 0; row < rows; row++)
			{
				WidgetCore.writeByte(buffer, tiles[column][row]);
			}
		}

		WidgetCore.writeInt(buffer, steps);

		WidgetCore.writeByte(buffer, complete ? 1 : 0);

		WidgetCore.writeByte(buffer, stage);

		if (variant == ANIMATE)
		{
			WidgetCore.writeInt(buffer, targetX);

			WidgetCore.writeInt(buffer, targetY);
		}

		WidgetCore.writeInt(buffer, ticks);

		WidgetCore.writeInt(buffer, elapsed);
	}

	/**
	 * Uses the current columns and rows and the center computed by loadMap, so loadMap must run
	 * first; the stage is not part of this record.
	 */
	public static void restoreProgress(Object[] buffer)
	{
		tiles = new int[columns][rows];

		for (int column = 0; column < columns; column++)
		{
			for (int row = 0; row < rows; row++)
			{
				tiles[column][row] = WidgetCore.readByte(buffer);
			}
		}

		steps = WidgetCore.readPixel(buffer);

		complete = WidgetCore.readByte(buffer) != 0;

		ticks = WidgetCore.readPixel(buffer);

		// Puts the cursor at the centre and enters state 1 after restoring.
		PuzzleBoard.placeCursor(center[0], center[1]);

		setState(1);
	}

	public static void saveProgress(Object[] buffer)
	{
		for (int column = 0; column < columns; column++)
		{
			for (int row = 0; row < rows; row++)
			{
				WidgetCore.writeByte(buffer, tiles[column][row]);
			}
		}

		WidgetCore.writeInt(buffer, steps);

		WidgetCore.writeByte(buffer, complete ? 1 : 0);

		WidgetCore.writeInt(buffer, ticks);
	}
};
