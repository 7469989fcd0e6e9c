/**
 * Shows queued text messages as characters that fly in from off-screen left, bob in place, then
 * leave one after another toward the right edge. enqueueMessage stores each text with an anchor
 * and a clamped stay time; update, called once a frame, advances a shared clock by 20, steps each
 * active message's characters through their stages, and moves the next pending message to the
 * active list only when none is active. buildGlyphs turns a message into one flat int array: the
 * stay's end time, the character count, then eight ints per character. Each character passes
 * WAIT_ARRIVE, BOUNCE, SHOW, WAIT_CLEAR and WAIT_NONE in order, and render draws every character
 * from its fixed-point position, shifted by 13.
 */
public final class MessageBanner {
	// 字符的显示阶段
	private final static int WAIT_ARRIVE = 0, BOUNCE = 1, SHOW = 2, WAIT_CLEAR = 3, WAIT_NONE = 4;

	/**
	 * pendingMessages holds pairs of text and {x, y, duration}; activeMessages holds the int
	 * arrays built by buildGlyphs.
	 */
	private static Object[] pendingMessages, activeMessages = null;
	private static int[] anchor;
	/**
	 * Shared clock; every time stored in a character array is compared against it.
	 */
	private static int elapsed;

	static {
		pendingMessages = WidgetCore.createList();
		activeMessages = WidgetCore.createList();

		anchor = new int[2];
	}

	public final static void init() {
		elapsed = 0;
	}

	public final static boolean hasActive() {
		return WidgetCore.getSize(activeMessages) > 0;
	}

	/**
	 * The stay is timePerChar times the trimmed length, clamped to 1500..3000: 40 per character
	 * over 50 characters gives 2000, over 10 gives 400 raised to 1500.
	 */
	public final static void enqueueMessage(String text, int timePerChar) {
		// 初始化显示中心坐标
		anchor[0] = GameScene.screenWidth >> 1;
		anchor[1] = GameScene.screenHeight >> 2;

		// 信息显示持续时间
		final int duration = WidgetCore.max(1500, WidgetCore.min(3000, timePerChar * text.trim().length()));

		// 加入消息队列
		WidgetCore.addElement(pendingMessages, new Object[] { text, new int[] { anchor[0], anchor[1], duration } });
	}

	public final static void update() {
		// The clock advances a fixed 20 per call, so every timing counts calls, not real time.
		elapsed += 20;

		// 只有没有显示中的信息时才取出下一条信息
		boolean allCleared = false;

		if (WidgetCore.getSize(activeMessages) > 0) {
			for (int mi = 0; mi < WidgetCore.getSize(activeMessages); mi++) {
				// 没有字符的信息直接移除
				final int data[] = (int[]) WidgetCore.getElement(activeMessages, mi);
				// data[0] is when the stay ends and data[1] the character count; character k
				// occupies data[2 + 8k] to data[9 + 8k].
				final int DISPLAY_TIME = data[0], ITEMS_COUNT = data[1];
				if (ITEMS_COUNT <= 0) {
					// Removing and breaking ends the pass, so at most one message leaves the list
					// per update.
					WidgetCore.removeElement(activeMessages, mi);

					break;
				}

				// 检查是否所有字符都已结束
				boolean finished = true;
				for (int k = 0; k < ITEMS_COUNT; k++) {
					// A message counts as finished only when every character has reached
					// WAIT_NONE.
					if (data[2 + (k << 3)] != WAIT_NONE) {
						finished = false;

						break;
					}
				}

				// 所有字符都已经完成最终显示则移除该信息
				if (finished) {
					WidgetCore.removeElement(activeMessages, mi);

					break;
				}

				// 更新所有字符数据
				for (int k = 0; k < ITEMS_COUNT; k++) {
					final int stage = data[2 + (k << 3)];

					// 依据不同的显示阶段改变字符的状态与目标坐标
					switch (stage) {
					case WAIT_ARRIVE:
						// Arrival needs both fixed-point coordinates to equal the target exactly;
						// slot 7 then records when bouncing began.
						if (isAtTarget(data, k)) {
							data[2 + (k << 3)] = BOUNCE;

							data[2 + (k << 3) + 7] = elapsed;
						}

						break;

					case BOUNCE:
						// Bouncing lasts until the stay ends, then each character gets a departure
						// time staggered by 50 per index: character 0 leaves at once, character 3
						// leaves 150 later.
						if (elapsed < DISPLAY_TIME) {
							bounce(data, k);
						} else {
							// 记录飞出的开始时间（每个字符间隔50依次飞出）
							data[2 + (k << 3)] = SHOW;

							data[2 + (k << 3) + 6] = elapsed + (50 * k);

							data[2 + (k << 3) + 7] = elapsed;
						}

						break;

					case SHOW:
						// A character keeps bouncing until its own departure time comes.
						if (elapsed < data[2 + (k << 3) + 6]) {
							bounce(data, k);
						} else {
							// 命令该字符“飞起来”
							data[2 + (k << 3)] = WAIT_CLEAR;

							// 目标位置设为屏幕右侧之外
							int targetX = GameScene.screenWidth + (ScreenGraphics.getCharWidth(1, 'A') << 1);

							// data[7] is character 0's target Y, so every character of the message
							// flies toward the same exit height, a third of the screen height
							// below it.
							int targetY = (data[7] >> 13) + (GameScene.screenHeight / 3);

							// 缓存目标值
							data[2 + (k << 3) + 4] = targetX << 13;

							data[2 + (k << 3) + 5] = targetY << 13;

							// 设置开始飞行时间
							data[2 + (k << 3) + 7] = elapsed;
						}

						break;

					case WAIT_CLEAR:
						// 判断字符是否已到达目标处（此时该字符结束）
						if (isAtTarget(data, k)) {
							data[2 + (k << 3)] = WAIT_NONE;
						}

						break;
					}

					// 到了开始时间且处于移动阶段则向目标移动
					switch (data[2 + (k << 3)]) {
					case WAIT_ARRIVE:
					case WAIT_CLEAR:
						// Only characters in WAIT_ARRIVE or WAIT_CLEAR move, and only once the
						// clock reaches slot 6: the staggered start from buildGlyphs, or the
						// departure time set in SHOW.
						if (elapsed >= data[2 + (k << 3) + 6]) {
							// 向目标X坐标逼近
							data[2 + (k << 3) + 2] = WidgetCore.lerp(data[2 + (k << 3) + 2], data[2 + (k << 3) + 4], 1024, 1024);

							// 向目标Y坐标逼近
							data[2 + (k << 3) + 3] = WidgetCore.lerp(data[2 + (k << 3) + 3], data[2 + (k << 3) + 5], 1024, 1024);
						}

						break;
					}
				}
			}
		} else {
			// Set only when nothing is active, which keeps messages showing one at a time.
			allCleared = true;
		}

		// 没有显示中的信息时取出下一条信息
		if (allCleared && WidgetCore.getSize(pendingMessages) > 0) {
			final Object[] item = (Object[]) WidgetCore.getElement(pendingMessages, 0);
			final String text = (String) item[0];
			final int[] coord = (int[]) item[1];
			anchor[0] = coord[0];
			anchor[1] = coord[1];

			final int duration = coord[2];

			// 把文本中的“\n”转义替换为换行符
			final StringBuffer buffer = new StringBuffer(text.trim());
			// Turns the two-character sequence backslash-n into a real line break before wrapping.
			WidgetCore.replaceAll(buffer, "\\n", "\n");

			// 按宽度拆分成多行
			final String[] lines = WidgetCore.wrapLines(buffer.toString(), 1, GameScene.screenWidth - (GameScene.margin << 1));

			// 容错处理
			if (anchor == null) {
				anchor = new int[2];
				anchor[0] = GameScene.screenWidth >> 1;
				anchor[1] = GameScene.screenHeight >> 2;
			}

			// 开始（字符“A”的宽度单位）
			final int START_X = -(ScreenGraphics.getCharWidth(1, 'A') << 1);

			// 开始（距离垂直坐标下方1/3处）
			final int START_Y = anchor[1] + (GameScene.screenHeight / 3) - ((lines.length * ScreenGraphics.getFontHeight(1)) >> 1);

			// 显示字符总高度
			final int HEIGHT = lines.length * ScreenGraphics.getFontHeight(1);

			// 保证不会超出屏幕顶
			if (anchor[1] - (HEIGHT >> 1) < GameScene.margin) {
				// The anchor is lowered so the block's top sits exactly at the margin: margin 4,
				// height 60 and anchor y 20 give a new y of 34.
				anchor[1] = GameScene.margin + (HEIGHT >> 1);
			}

			final int[] start = new int[] { START_X, START_Y };

			final int[] data = buildGlyphs(lines, anchor, duration);

			WidgetCore.addElement(activeMessages, data);

			// The pending entry is removed only after its characters are built and queued as
			// active.
			WidgetCore.removeElement(pendingMessages, 0);
		}
	}

	public final static void render() {
		for (int mi = 0; mi < WidgetCore.getSize(activeMessages); mi++) {
			final int data[] = (int[]) WidgetCore.getElement(activeMessages, mi);
			final int ITEMS_COUNT = data[1];
			for (int k = 0; k < ITEMS_COUNT; k++) {
				// Positions are kept shifted left by 13, so shifting right by 13 gives pixels.
				ScreenGraphics.drawChar(1, (char) data[2 + (k << 3) + 1], data[2 + (k << 3) + 2] >> 13, data[2 + (k << 3) + 3] >> 13);
			}
		}
	}

	public final static void clear() {
		// Only active messages are dropped; pending ones stay queued.
		WidgetCore.resetCount(activeMessages);
	}

	/**
	 * Lays out the lines centred on the anchor, each character starting off-screen left and a
	 * third of the screen height below its target, using the current clock as its start time.
	 */
	private final static int[] buildGlyphs(String[] lines, int[] anchor, int duration) {
		// 开始（字符“A”的宽度单位）
		final int START_X = -(ScreenGraphics.getCharWidth(1, 'A') << 1);

		// 目标Y坐标（所有行以锚点垂直居中）
		int targetY = anchor[1] - ((lines.length * ScreenGraphics.getFontHeight(1)) >> 1);

		// 起始Y坐标（目标下方屏幕高度1/3处）
		int targetX, startY = targetY + (GameScene.screenHeight / 3);

		final int startTime = elapsed;

		final int fontHeight = ScreenGraphics.getFontHeight(1);

		int ITEMS_COUNT = 0;

		// 生成所有字符数据，每个字符8个单位（坐标均左移13位定点存储）：
		// (状态、字符、X坐标、Y坐标、目标X、目标Y、开始移动的时间、状态开始的时间)
		final int[][] data = WidgetCore.createGrid();

		for (int line = 0; line < lines.length; line++) {
			// 计算起始X坐标以使每行居中显示
			targetX = anchor[0] - (ScreenGraphics.getStringWidth(1, lines[line]) >> 1);

			// 每个字符相隔50开始移动
			int absTime = 0;
			for (int k = 0; k < lines[line].length(); k++) {
				final char c = lines[line].charAt(k);

				// 字符的控制状态
				WidgetCore.appendValue(data, WAIT_ARRIVE);

				// 字符本身
				WidgetCore.appendValue(data, c);

				// 设置字符显示的起步位置为不可视区域
				WidgetCore.appendValue(data, START_X << 13);
				WidgetCore.appendValue(data, startY << 13);

				// 字符的目标位置
				WidgetCore.appendValue(data, targetX << 13);
				WidgetCore.appendValue(data, targetY << 13);

				// 字符的动作时间设置
				WidgetCore.appendValue(data, startTime + absTime);
				WidgetCore.appendValue(data, startTime);

				// 设置目标X坐标偏移量到下一个位置
				targetX += ScreenGraphics.getCharWidth(1, c);

				// 下一个字符延后50开始移动
				absTime += 50;
			}

			// Start and target rows both step down by the font height for each new line.
			startY += fontHeight;
			targetY += fontHeight;

			ITEMS_COUNT += lines[line].length();
		}

		// 每个字符占8个单位，另加2个头部单位
		final int[] items = new int[2 + (ITEMS_COUNT << 3)];

		// 字符总数
		items[1] = ITEMS_COUNT;

		// 停留结束时间
		items[0] = elapsed + duration;

		// 复制所有字符数据
		GameCore.arraycopy(WidgetCore.toArray(data), 0, items, 2, ITEMS_COUNT << 3);

		return items;
	}

	private final static void bounce(int[] data, int k) {
		final int period = 1500;

		// 本阶段已经过的时间
		final int stageTime = elapsed - data[2 + (k << 3) + 7];

		// 波动距离
		final int amplitude = GameScene.boardClip[3] / 20;

		// 只在偶数周期的前半段波动
		boolean evenPeriod = (stageTime / period) % 2 == 0;

		// Motion happens only in the first half of even periods: stage times 0 to 749 move, 750 to
		// 2999 hold, and 3000 to 3749 move again.
		boolean firstHalf = stageTime % period < (period >> 1);

		if (evenPeriod && firstHalf) {
			// 上下振动（目标Y坐标作为波动的基准位置）
			final int angle = stageTime * 51470 / period;

			// At stage time 750, the end of a moving half, the angle reaches 25735.
			final int sine = WidgetCore.sinFixed(angle);

			// The offset is taken from the target Y, so when bouncing stops the character holds
			// its last offset position.
			data[2 + (k << 3) + 3] = data[2 + (k << 3) + 5] + (amplitude * sine);
		}
	}

	private final static boolean isAtTarget(int[] data, int k) {
		return data[2 + (k << 3) + 2] == data[2 + (k << 3) + 4] && data[2 + (k << 3) + 3] == data[2 + (k << 3) + 5];
	}
};
