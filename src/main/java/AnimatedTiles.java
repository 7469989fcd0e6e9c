import javax.microedition.lcdui.Image;

/**
 * Reads a packed tile and animation record: ids, counts, flags, offsets, then side rows and edge
 * pairs.
 */
public final class AnimatedTiles
{
	GameScreen owner;

	byte[] data;

	private short[] tileIds;

	short[] refs;

	byte[] flags;

	// 当前图块索引与最后设置的图块值
	int currentTile = -1, lastTile = -1;

	Animation frame;

	// 命令编号：无操作、执行第一个子命令、出栈
	private final static short INFIX = -1, PREFIX = -2, ISOLATE = -3;

	// 树依赖 直接子分枝
	short[] children, extras;

	Animation[] nodes;

	short[][] tileRows, sideRows, edgeRows;

	int tileCount, baseCount, sideCount, totalBase;

	boolean inTile, recording;

	short[] stack;

	int stackDepth;

	boolean hasTimer;

	int duration, progress, remaining, spare, basePercent;

	boolean linear;

	short[] rowLengths;

	byte[] kinds;

	boolean paused;

	public AnimatedTiles(int resInfo, GameScreen box)
	{
		loadFrom(resInfo, box);
	}

	private void loadFrom(final int resInfo, final GameScreen owner)
	{
		this.owner = owner;

		final byte[] data = Resources.readBytes(resInfo);

		this.data = data;

		// 图块编号个数
		final int length = data[0] & 0xFF;

		// 数据读取位置
		int pos = 2;

		tileIds = new short[length];

		for (int j = 0; j < length; j++)
		{
			// Ids are big-endian 16-bit values that start at byte 2; byte 1 is skipped.
			tileIds[j] = (short) (((0xFF & data[pos++]) << 8) | (0xFF & data[pos++]));
		}

		pos++;

		tileCount = data[pos++] & 0xFF;

		baseCount = tileCount;

		sideCount = data[pos++] & 0xFF;

		totalBase = baseCount + sideCount;

		final int edgeCount = data[pos++] & 0xFF;

		final int totalCount = tileCount + sideCount + edgeCount;

		flags = new byte[totalCount];

		for (int i = 0; i < totalCount; i++)
		{
			flags[i] = data[pos++];
		}

		refs = new short[totalCount];

		for (int i = 0; i < totalCount; i++)
		{
			refs[i] = (short) (((0xFF & data[pos++]) << 8) | (0xFF & data[pos++]));
		}

		// Reads the trailing byte without advancing past it.
		lastTile = 0xFF & data[pos];

		nodes = new Animation[tileCount];

		tileRows = new short[tileCount][];

		sideRows = new short[sideCount][];

		edgeRows = new short[edgeCount][];

		kinds = new byte[tileCount];

		// 边行与边数据的编号紧接在图块之后连续编排
		int k = tileCount;

		for (int n = 0; n < sideCount; n++, k++)
		{
			readSideRow(k);
		}

		for (int n = 0; n < edgeCount; n++, k++)
		{
			readEdge(k);
		}

		// 图块栈
		stack = new short[tileCount + edgeCount + sideCount];
		stackDepth = 0;

		recording = false;
	}

	/**
	 * Reads `shift` entries, each a 4-byte big-endian id plus a method byte, and returns the
	 * position after them; if any method is 2 or 3 everything goes into holder, otherwise into
	 * outNormal.
	 */
	static int readImages(byte[] raw, int j, int shift, Image[][] outNormal, ImageSet[] holder)
	{
		outNormal[0] = null;

		holder[0] = null;

		int[] pixels = new int[shift];

		byte[] methods = new byte[shift];

		int i = 0, isDisplayable = 0, a = j;

		// 读取每张图像的编号与类型
		for (int k = 0; k < shift; k++)
		{
			pixels[k] = ((0xFF & raw[a++]) << 24) | ((0xFF & raw[a++]) << 16) | ((0xFF & raw[a++]) << 8) | (0xFF & raw[a++]);

			// An id of -1 marks an empty entry; when every entry is empty, both outputs stay null.
			isDisplayable |= pixels[k] == -1 ? 0 : 1;

			methods[k] = raw[a++];

			i |= (methods[k] == 2) || (methods[k] == 3) ? 1 : 0;
		}

		if (isDisplayable != 0)
		{
			if (i != 0)
			{
				holder[0] = new ImageSet(ImageUtil.fromPixels(pixels, false), true);
			}
			else
			{
				outNormal[0] = new Image[shift];

				for (int k = 0; k < shift; k++)
				{
					Image now = null;

					if (methods[k] == 0)
					{
						now = Resources.getImage(pixels[k]);
					}
					else if (methods[k] == 1)
					{
						now = ImageUtil.fromId(pixels[k], 0, 65536);
					}

					outNormal[0][k] = now;
				}
			}
		}

		return a;
	}

	final void readSideRow(final int n)
	{
		final byte[] raw = data;

		int pos = refs[tileCount + (n - baseCount)];

		final short[] row = new short[0xFF & raw[pos++]];

		for (int i = 0, j = row.length; i < j; i++)
		{
			row[i] = (short) (0xFF & raw[pos++]);

			// The byte 0xFF marks an absent entry and is stored as -1.
			if (row[i] == 0xff)
			{
				row[i] = -1;
			}
		}

		sideRows[n - baseCount] = row;
	}

	final void readEdge(final int n)
	{
		byte[] raw = data;

		int pos = refs[tileCount + sideCount + (n - totalBase)];

		short[] tree = new short[2];

		tree[0] = (short) (0xFF & raw[pos++]);

		tree[1] = (short) (0x00FF & raw[pos]);

		if (tree[0] == 0xff)
		{
			tree[0] = -1;
		}

		if (tree[1] == 0xff)
		{
			tree[1] = -1;
		}

		edgeRows[n - totalBase] = tree;
	}

	/**
	 * 执行一条图块命令：非负数切换到对应图块，PREFIX执行第一个子命令，ISOLATE出栈
	 */
	final void applyCommand(int num)
	{
		short or = -1;
		if (stackDepth > 0)
		{
			or = stack[stackDepth - 1];
		}

		if (num != INFIX)
		{
			if (num == PREFIX)
			{
				if (children != null && children.length > 0)
				{
					// Only the first child is followed, recursively; with no children PREFIX does
					// nothing.
					applyCommand(children[0]);
					return;
				}
			}
			else if (num == ISOLATE)
			{
				inTile = false;

				lastTile = or;

				// The caller has to make sure the stack is not empty, or the depth goes negative.
				stackDepth--;
			}
			else if (num >= 0)
			{
				final short value = tileIds[num];
				if (value != -1)
				{
					inTile = true;

					lastTile = value;

					// 记录当前图块的动画类型
					if (isStaticTile(currentTile))
					{
						kinds[currentTile] = (byte) frame.kind;
					}

					// Selecting the tile already on top of the stack pops it instead of pushing it
					// again.
					if (or == value)
					{
						inTile = false;

						stackDepth--;
					}
					else if (recording)
					{
						// 当前图块入栈
						stack[stackDepth++] = (short) currentTile;
					}
				}

				// The owner is notified for every non-negative command, including ids that map to
				// -1.
				owner.handleCommand(num);
			}
		}
	}

	final void releaseCell(int index)
	{
		if (nodes[index] != null)
		{
			nodes[index].dispose();

			nodes[index] = null;
		}
	}

	final boolean isStaticTile(int id)
	{
		if (id < tileCount)
		{
			return true;
		}

		return false;
	}

	// 返回加载进度百分比，未计时则为-1
	public final int getProgressPercent()
	{
		int val = -1;
		if (hasTimer)
		{
			int rem = 100 - basePercent;
			if (linear)
			{
				// Linear mode starts from 100 - basePercent and rises to 100 as progress reaches
				// duration; duration must be non-zero.
				val = rem + (progress * basePercent / duration);
			}
			else
			{
				val = progress * (rem) / duration;

				// Non-linear mode reports exactly 100 only when no image loads are still pending.
				if (progress == duration && ImageUtil.pendingLoads() == 0)
				{
					val = 100;
				}
			}
		}

		return val;
	}
}
