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

	public static boolean isInRange(int i)
	{
		if (unbounded || i < limit)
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
	public static void loadHeader(Object[] os)
	{
		running = WidgetCore.readByte(os) != 0;

		variant = WidgetCore.readByte(os);

		visible = WidgetCore.readByte(os) != 0;

		limit = WidgetCore.readByte(os);

		unbounded = WidgetCore.readByte(os) != 0;

		bonus = WidgetCore.readByte(os);

		lives = WidgetCore.readByte(os);

		score = WidgetCore.readByte(os);
	}

	public static void saveHeader(Object[] os)
	{
		WidgetCore.writeByte(os, running ? 1 : 0);

		WidgetCore.writeByte(os, variant);

		WidgetCore.writeByte(os, visible ? 1 : 0);

		WidgetCore.writeByte(os, limit);

		WidgetCore.writeByte(os, unbounded ? 1 : 0);

		WidgetCore.writeByte(os, bonus);

		WidgetCore.writeByte(os, lives);

		WidgetCore.writeByte(os, score);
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

	public static void loadMap(Object[] os)
	{
		columns = WidgetCore.readByte(os);
		rows = WidgetCore.readByte(os);

		format = WidgetCore.readByte(os);

		init();

		// This replaces the array that init() just created.
		tiles = new int[columns][rows];

		for (int r = 0; r < columns; r++)
		{
			for (int c = 0; c < rows; c++)
			{
				tiles[r][c] = WidgetCore.readByte(os);
			}
		}

		// Steps, ticks, elapsed and the target coordinates are written with writeInt and read back
		// with readPixel; the two must stay matched.
		steps = WidgetCore.readPixel(os);

		complete = WidgetCore.readByte(os) != 0;

		stage = WidgetCore.readByte(os);

		// Target coordinates exist in the stream only for ANIMATE maps, so variant has to be
		// loaded from the header before this point.
		if (variant == ANIMATE)
		{
			targetX = WidgetCore.readPixel(os);

			targetY = WidgetCore.readPixel(os);
		}

		ticks = WidgetCore.readPixel(os);

		elapsed = WidgetCore.readPixel(os);

		// 地图中心坐标
		center[0] = GameMap.columns >> 1;
		center[1] = GameMap.rows >> 1;
	}

	public static void saveMap(Object[] os)
	{
		WidgetCore.writeByte(os, columns);
		WidgetCore.writeByte(os, rows);

		WidgetCore.writeByte(os, format);

		for (int r = 0; r < columns; r++)
		{
			for (int c = 0; c < rows; c++)
			{
				WidgetCore.writeByte(os, tiles[r][c]);
			}
		}

		WidgetCore.writeInt(os, steps);

		WidgetCore.writeByte(os, complete ? 1 : 0);

		WidgetCore.writeByte(os, stage);

		if (variant == ANIMATE)
		{
			WidgetCore.writeInt(os, targetX);

			WidgetCore.writeInt(os, targetY);
		}

		WidgetCore.writeInt(os, ticks);

		WidgetCore.writeInt(os, elapsed);
	}

	/**
	 * Uses the current columns and rows and the center computed by loadMap, so loadMap must run
	 * first; the stage is not part of this record.
	 */
	public static void restoreProgress(Object[] os)
	{
		tiles = new int[columns][rows];

		for (int r = 0; r < columns; r++)
		{
			for (int c = 0; c < rows; c++)
			{
				tiles[r][c] = WidgetCore.readByte(os);
			}
		}

		steps = WidgetCore.readPixel(os);

		complete = WidgetCore.readByte(os) != 0;

		ticks = WidgetCore.readPixel(os);

		// Puts the cursor at the centre and enters state 1 after restoring.
		PuzzleBoard.placeCursor(center[0], center[1]);

		setState(1);
	}

	public static void saveProgress(Object[] os)
	{
		for (int r = 0; r < columns; r++)
		{
			for (int c = 0; c < rows; c++)
			{
				WidgetCore.writeByte(os, tiles[r][c]);
			}
		}

		WidgetCore.writeInt(os, steps);

		WidgetCore.writeByte(os, complete ? 1 : 0);

		WidgetCore.writeInt(os, ticks);
	}
};
