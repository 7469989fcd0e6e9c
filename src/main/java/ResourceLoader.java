import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads tables of resources a few per frame; each table index has a bitset marking what should be
 * resident.
 */
public final class ResourceLoader
{
	// 每帧加载的资源个数
	private static final int[] ITEMS_PER_FRAME = { 1, 100, 10, 10, 1 };

	// 各表大小
	private static final int[] QUEUE_SIZES = new int[] { 3, 78, 273, 12, 0, 2 };

	// 各表数据所在的资源编号
	private static final int[] OFFSETS = new int[] { 3866634, 3866633, 3866635, 3866636, 0, 3866637 };

	// 每个槽位各表的加载范围（起始值、结束值）
	private static int[] indexTable;

	/**
	 * One bitset per table marking the entries that are still to be loaded.
	 */
	private static int[][] tables = new int[QUEUE_SIZES.length][];

	// 各表的资源编号
	private static int[][] records = new int[QUEUE_SIZES.length][];

	// 已加载的字符串
	private static String[] names;

	// 是否需要释放未标记的资源
	private static boolean dirty;

	public static void invalidate()
	{
		for (int i = 0; i < QUEUE_SIZES.length; i++)
		{
			WidgetCore.clearAll(tables[i]);
		}

		dirty = true;
	}

	/**
	 * 按槽位标记需要加载的资源范围
	 */
	public static void restoreSlot(int t)
	{
		for (int i = 0, j, k; i < QUEUE_SIZES.length; i++)
		{
			// 只处理字符串表与图像表
			if (!isResourceTable(i))
			{
				continue;
			}

			// Row t holds the start indices and row t+1 holds the end indices, so the range set is
			// [start, end).
			j = indexTable[(t * QUEUE_SIZES.length) + i];
			k = indexTable[(t * QUEUE_SIZES.length) + i + QUEUE_SIZES.length];

			WidgetCore.setBitRange(tables[i], j, k - j);
		}
	}

	// 获取单个字符串
	public static String getName(int index)
	{
		String text = names[index];

		// If an entry has not been loaded yet it is read straight away without being cached; an id
		// of -1 returns null.
		if (text == null)
		{
			final int RID = records[1][index];

			if (RID != -1)
			{
				text = Resources.getText(RID);
			}
		}

		return text;
	}

	public static int[] getInts(int index)
	{
		final byte[] data = Resources.readBytes(records[5][index]);

		// Reads big-endian 32-bit values; any trailing bytes beyond a multiple of 4 are ignored.
		final int[] data_ = new int[data.length >> 2];

		for (int i = 0, pointer = 0; i < data_.length; i++)
		{
			data_[i] = (data[pointer++] & 0xff) << 24 | (data[pointer++] & 0xff) << 16 | (data[pointer++] & 0xff) << 8 | data[pointer++] & 0xff;
		}

		return data_;
	}

	private static void ensureLoaded(final int index)
	{
		if (records[index] == null)
		{
			records[index] = new int[QUEUE_SIZES[index]];

			readInts(records[index], OFFSETS[index]);
		}
	}

	public static void init()
	{
		// Space for 8 rows of table ranges, enough for slots 0..6 because each slot also reads the
		// following row.
		indexTable = new int[QUEUE_SIZES.length * 8];

		readInts(indexTable, 3538945);

		// 设置各表的标记位集合
		for (int i = 0; i < QUEUE_SIZES.length; i++)
		{
			tables[i] = WidgetCore.createBitSet(QUEUE_SIZES[i]);
		}

		names = new String[QUEUE_SIZES[1]];

		ensureLoaded(0);
		ensureLoaded(1);
		ensureLoaded(2);
		ensureLoaded(3);
		ensureLoaded(5);
	}

	/**
	 * 加载所有已标记资源所需的帧数
	 */
	public static int countItems()
	{
		int length, flags = 0;

		for (int i = 0; i < QUEUE_SIZES.length; i++)
		{
			length = WidgetCore.countBits(tables[i]);

			if (length > 0)
			{
				// Rounds up per table; for example 273 marked images at 10 per frame takes 28
				// frames.
				flags += ((length - 1) / ITEMS_PER_FRAME[i]) + 1;
			}
		}

		return flags;
	}

	/**
	 * 执行每帧资源加载（每帧只处理第一个有标记的表）
	 */
	public static void loadResources()
	{
		for (int i = 0, count, end, index; i < QUEUE_SIZES.length; i++)
		{
			count = WidgetCore.countBits(tables[i]);

			if (count > 0)
			{
				end = ITEMS_PER_FRAME[i];

				// Handles at most the per-frame quota from the first table that has marks, then
				// returns, so tables are filled in index order.
				while (end-- > 0)
				{
					index = WidgetCore.nextSetBit(tables[i]);

					if (index < 0)
					{
						return;
					}

					WidgetCore.clearBit(tables[i], index);

					objects: switch (i)
					{
					default:
					case 0:
					case 5:
						break objects;

					case 1:
						names[index] = Resources.getText(records[1][index]);

						break objects;

					case 2:
						ScreenGraphics.setImage(index, Resources.getImage(records[2][index]));

						break objects;

					case 3:
						break objects;

					case 4:
						break objects;
					}
				}

				return;
			}
		}
	}

	private static boolean isResourceTable(int t)
	{
		if ((t == 2) || (t == 1))
		{
			return true;
		}

		return false;
	}

	/*
	 * Get int format resources by specify the index.
	 */
	public static int getValue(final int index)
	{
		return records[3][index];
	}

	private static void readInts(final int[] is, final int offset)
	{
		try
		{
			DataInputStream dis = Resources.openStream(offset);
			final int length = is.length;
			for (int i = 0; i < length; i++)
			{
				is[i] = dis.readInt();
			}

			dis.close();
		}
		catch (IOException ioe)
		{
			// On a read failure the remaining values stay zero and the game is paused.
			GameCore.markPaused();
		}
	}

	/**
	 * Frees loaded strings and images whose marks are gone; for this to work, invalidate() and
	 * restoreSlot() have to run before refresh, while the marks are still set.
	 */
	public static void refresh()
	{
		boolean flags;

		if (dirty)
		{
			for (int i = 0, j; i < QUEUE_SIZES.length; i++)
			{
				if (isResourceTable(i))
				{
					for (j = 0; j < QUEUE_SIZES[i]; j++)
					{
						objects: switch (i)
						{
						case 1:
							flags = names[j] != null;

							break objects;

						case 2:
							flags = ScreenGraphics.getImage(j) != null;

							break objects;

						default:
						case 0:
							flags = false;
						}

						// 已加载但未在表中标记的资源予以释放
						if (flags && (WidgetCore.testBit(tables[i], j) == 0))
						{
							objects: switch (i)
							{
							case 0:
							case 5:
								break objects;

							case 1:
								names[j] = null;

								break objects;

							case 2:
								ScreenGraphics.releaseImage(j);

								break objects;

							default:
								continue;
							}
						}
					}
				}
			}
		}

		dirty = false;
	}
}
