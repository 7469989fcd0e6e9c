/*
 * Keeps six numbered tables of resource ids and loads their entries over several frames. init
 * reads the slot range table and the id tables and creates one bit set of marks per table.
 * restoreSlot marks a slot's range in the text table (1) and the image table (2). loadResources,
 * called once a frame, loads and unmarks up to that table's per-frame quota from the first table
 * that still has marks, and countFrames predicts how many calls that takes. invalidate clears all
 * marks and sets dirty, after which refresh releases loaded texts and images that are no longer
 * marked.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceLoader
{
	// 每帧加载的资源个数
	private static final int[] ITEMS_PER_FRAME = { 1, 100, 10, 10, 1 };

	// 各表大小
	private static final int[] QUEUE_SIZES = new int[] { 3, 78, 273, 12, 0, 2 };

	// 各表数据所在的资源编号
	private static final int[] TABLE_RESOURCE_IDS = new int[] { 3866634, 3866633, 3866635, 3866636, 0, 3866637 };

	// 每个槽位各表的加载范围（起始值、结束值）
	private static int[] slotRanges;

	/**
	 * One bit set per table; a set bit marks an entry still to be loaded, and refresh keeps loaded
	 * entries whose bit is set.
	 */
	private static int[][] marks = new int[QUEUE_SIZES.length][];

	// 各表的资源编号
	private static int[][] resourceIds = new int[QUEUE_SIZES.length][];

	// 已加载的字符串
	private static String[] texts;

	// 是否需要释放未标记的资源
	private static boolean dirty;

	public static void invalidate()
	{
		for (int i = 0; i < QUEUE_SIZES.length; i++)
		{
			WidgetCore.clearAll(marks[i]);
		}

		dirty = true;
	}

	/**
	 * 按槽位标记需要加载的资源范围
	 */
	public static void restoreSlot(int slot)
	{
		for (int i = 0, start, end; i < QUEUE_SIZES.length; i++)
		{
			// 只处理字符串表与图像表
			if (!isResourceTable(i))
			{
				continue;
			}

			// Row slot holds the start indices and row slot+1 holds the end indices, so the range set is
			// [start, end).
			start = slotRanges[(slot * QUEUE_SIZES.length) + i];
			// slotRanges is read as rows of six ints: for slot 2 and table 1, the start is at
			// index 13 and the end at 19; a start of 5 and an end of 12 mark entries 5 to 11.
			end = slotRanges[(slot * QUEUE_SIZES.length) + i + QUEUE_SIZES.length];

			WidgetCore.setBitRange(marks[i], start, end - start);
		}
	}

	// 获取单个字符串
	public static String getText(int index)
	{
		String text = texts[index];

		if (text == null)
		{
			// A text that is not cached is fetched directly without being stored; an id of -1
			// gives null.
			final int RID = resourceIds[1][index];

			if (RID != -1)
			{
				text = Resources.getText(RID);
			}
		}

		return text;
	}

	public static int[] getInts(int index)
	{
		final byte[] data = Resources.readBytes(resourceIds[5][index]);

		// Each value is four big-endian bytes; leftover bytes are ignored, so 10 bytes give 2
		// values.
		final int[] values = new int[data.length >> 2];

		for (int i = 0, pointer = 0; i < values.length; i++)
		{
			values[i] = (data[pointer++] & 0xff) << 24 | (data[pointer++] & 0xff) << 16 | (data[pointer++] & 0xff) << 8 | data[pointer++] & 0xff;
		}

		return values;
	}

	private static void ensureLoaded(final int table)
	{
		if (resourceIds[table] == null)
		{
			resourceIds[table] = new int[QUEUE_SIZES[table]];

			readInts(resourceIds[table], TABLE_RESOURCE_IDS[table]);
		}
	}

	public static void init()
	{
		// Eight rows of six ints; since restoreSlot reads rows s and s+1, slots 0 to 6 fit.
		slotRanges = new int[QUEUE_SIZES.length * 8];

		readInts(slotRanges, 3538945);

		// 设置各表的标记位集合
		for (int i = 0; i < QUEUE_SIZES.length; i++)
		{
			marks[i] = WidgetCore.createBitSet(QUEUE_SIZES[i]);
		}

		texts = new String[QUEUE_SIZES[1]];

		// Table 4 has size 0 and no id resource, so it is the only table left unloaded.
		ensureLoaded(0);
		ensureLoaded(1);
		ensureLoaded(2);
		ensureLoaded(3);
		ensureLoaded(5);
	}

	/**
	 * 加载所有已标记资源所需的帧数
	 */
	public static int countFrames()
	{
		int marked, frames = 0;

		for (int i = 0; i < QUEUE_SIZES.length; i++)
		{
			marked = WidgetCore.countBits(marks[i]);

			if (marked > 0)
			{
				// The frame count is the ceiling of marked divided by the quota: 273 images at 10
				// a frame need 28 frames, and 78 texts at 100 need 1.
				frames += ((marked - 1) / ITEMS_PER_FRAME[i]) + 1;
			}
		}

		return frames;
	}

	/**
	 * 执行每帧资源加载（每帧只处理第一个有标记的表）
	 */
	public static void loadResources()
	{
		for (int i = 0, count, quota, index; i < QUEUE_SIZES.length; i++)
		{
			count = WidgetCore.countBits(marks[i]);

			if (count > 0)
			{
				quota = ITEMS_PER_FRAME[i];

				while (quota-- > 0)
				{
					index = WidgetCore.nextSetBit(marks[i]);

					if (index < 0)
					{
						// A table that runs out of marks mid-quota ends this frame's work.
						return;
					}

					WidgetCore.clearBit(marks[i], index);

					byTable: switch (i)
					{
					default:
					case 0:
					case 5:
						break byTable;

					case 1:
						texts[index] = Resources.getText(resourceIds[1][index]);

						break byTable;

					case 2:
						ScreenGraphics.setImage(index, Resources.getImage(resourceIds[2][index]));

						break byTable;

					case 3:
						break byTable;

					case 4:
						break byTable;
					}
				}

				// Only the first table with marks is served each call, so tables drain in index
				// order.
				return;
			}
		}
	}

	private static boolean isResourceTable(int table)
	{
		if ((table == 2) || (table == 1))
		{
			return true;
		}

		return false;
	}

	/*
	 * The sound resource id at the index.
	 */
	public static int getSoundId(final int index)
	{
		return resourceIds[3][index];
	}

	private static void readInts(final int[] values, final int resourceId)
	{
		try
		{
			DataInputStream dis = Resources.openStream(resourceId);
			final int length = values.length;
			for (int i = 0; i < length; i++)
			{
				values[i] = dis.readInt();
			}

			dis.close();
		}
		catch (IOException ioe)
		{
			// On failure the game is paused, and entries not yet read keep their earlier values.
			GameCore.markPaused();
		}
	}

	public static void refresh()
	{
		boolean loaded;

		if (dirty)
		{
			for (int i = 0, j; i < QUEUE_SIZES.length; i++)
			{
				// Only texts and images can be released; the other tables hold ids only.
				if (isResourceTable(i))
				{
					for (j = 0; j < QUEUE_SIZES[i]; j++)
					{
						byTable: switch (i)
						{
						case 1:
							loaded = texts[j] != null;

							break byTable;

						case 2:
							loaded = ScreenGraphics.getImage(j) != null;

							break byTable;

						default:
						case 0:
							loaded = false;
						}

						// 已加载但未在表中标记的资源予以释放
						if (loaded && (WidgetCore.testBit(marks[i], j) == 0))
						{
							byTable: switch (i)
							{
							case 0:
							case 5:
								break byTable;

							case 1:
								texts[j] = null;

								break byTable;

							case 2:
								ScreenGraphics.releaseImage(j);

								break byTable;

							default:
								continue;
							}
						}
					}
				}
			}
		}

		// dirty is cleared on every call, so a later refresh does nothing until invalidate runs
		// again.
		dirty = false;
	}
}
