import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu flow: reads the flow record (ids, counts, flags, offsets, then the forms, side rows and
 * edge pairs) and runs its states: forms 0 to formCount-1, then custom states, then conditions.
 * A state's flags byte: bits 0-4 are the GameScreen actions run (loaded) while it is entered, bit 7
 * pushes it on the back stack when a command leaves it. A form's definition: kind, item count,
 * style, layout mode; title text id (0xFFFF none, else an image count and images as readImages
 * reads them); two soft keys, each an id and a command; then per item a type (0 entry, 1 text,
 * 2 choice, 3 slider, 0xFF no item), text id, image count and images, command, value, and for a
 * choice a count, text ids, image count and images, for a slider steps and width (its command
 * is answered as the value changes).
 */
public final class AnimatedTiles
{
	GameScreen owner;

	byte[] data;

	private short[] commandTargets;

	short[] offsets;

	byte[] flags;

	// 当前图块索引与最后设置的图块值
	int currentState = -1, nextState = -1;

	Animation currentForm;

	// 命令编号：无操作、执行第一个子命令、出栈
	private final static short NO_OP = -1, FIRST_CHILD = -2, BACK = -3;

	// 树依赖 直接子分枝
	short[] children, softKeyCommands;

	Animation[] forms;

	short[][] tileRows, sideRows, conditionBranches;

	int formCount, baseCount, sideCount, totalBase;

	boolean inTile, pushOnLeave;

	short[] stack;

	int stackDepth;

	boolean loading;

	int duration, progress, loadCalls, loadDelay, basePercent;

	boolean linear;

	short[] rowLengths;

	byte[] kinds;

	boolean paused;

	// Steps of each action of the loading under way.
	private int[] steps = new int[5];

	public AnimatedTiles(int resInfo, GameScreen owner)
	{
		loadFrom(resInfo, owner);
	}

	private void loadFrom(final int resInfo, final GameScreen owner)
	{
		this.owner = owner;

		final byte[] data = Resources.readBytes(resInfo);

		this.data = data;

		// 图块编号个数
		final int commandCount = data[0] & 0xFF;

		// 数据读取位置
		int pos = 2;

		commandTargets = new short[commandCount];

		for (int j = 0; j < commandCount; j++)
		{
			// Ids are big-endian 16-bit values that start at byte 2; byte 1 is skipped.
			commandTargets[j] = (short) (((0xFF & data[pos++]) << 8) | (0xFF & data[pos++]));
		}

		pos++;

		formCount = data[pos++] & 0xFF;

		baseCount = formCount;

		sideCount = data[pos++] & 0xFF;

		totalBase = baseCount + sideCount;

		final int edgeCount = data[pos++] & 0xFF;

		final int totalCount = formCount + sideCount + edgeCount;

		flags = new byte[totalCount];

		for (int i = 0; i < totalCount; i++)
		{
			flags[i] = data[pos++];
		}

		offsets = new short[totalCount];

		for (int i = 0; i < totalCount; i++)
		{
			offsets[i] = (short) (((0xFF & data[pos++]) << 8) | (0xFF & data[pos++]));
		}

		// Reads the trailing byte without advancing past it.
		nextState = 0xFF & data[pos];

		forms = new Animation[formCount];

		tileRows = new short[formCount][];

		sideRows = new short[sideCount][];

		conditionBranches = new short[edgeCount][];

		kinds = new byte[formCount];

		// 边行与边数据的编号紧接在图块之后连续编排
		int state = formCount;

		for (int n = 0; n < sideCount; n++, state++)
		{
			readSideRow(state);
		}

		for (int n = 0; n < edgeCount; n++, state++)
		{
			readEdge(state);
		}

		// 图块栈
		stack = new short[formCount + edgeCount + sideCount];
		stackDepth = 0;

		pushOnLeave = false;
	}

	/**
	 * Reads `count` entries, each a 4-byte big-endian id plus a method byte, and returns the
	 * position after them; if any method is 2 or 3 everything goes into outSet, otherwise into
	 * outImages.
	 */
	static int readImages(byte[] raw, int start, int count, Image[][] outImages, ImageSet[] outSet)
	{
		outImages[0] = null;

		outSet[0] = null;

		int[] ids = new int[count];

		byte[] methods = new byte[count];

		int useSet = 0, anyImage = 0, pos = start;

		// 读取每张图像的编号与类型
		for (int k = 0; k < count; k++)
		{
			ids[k] = ((0xFF & raw[pos++]) << 24) | ((0xFF & raw[pos++]) << 16) | ((0xFF & raw[pos++]) << 8) | (0xFF & raw[pos++]);

			// An id of -1 marks an empty entry; when every entry is empty, both outputs stay null.
			anyImage |= ids[k] == -1 ? 0 : 1;

			methods[k] = raw[pos++];

			useSet |= (methods[k] == 2) || (methods[k] == 3) ? 1 : 0;
		}

		if (anyImage != 0)
		{
			if (useSet != 0)
			{
				outSet[0] = new ImageSet(ImageUtil.loadImages(ids, false), true);
			}
			else
			{
				outImages[0] = new Image[count];

				for (int k = 0; k < count; k++)
				{
					Image image = null;

					if (methods[k] == 0)
					{
						image = Resources.getImage(ids[k]);
					}
					else if (methods[k] == 1)
					{
						image = ImageUtil.fromId(ids[k], 0, 65536);
					}

					outImages[0][k] = image;
				}
			}
		}

		return pos;
	}

	final void readSideRow(final int state)
	{
		final byte[] raw = data;

		int pos = offsets[formCount + (state - baseCount)];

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

		sideRows[state - baseCount] = row;
	}

	final void readEdge(final int state)
	{
		byte[] raw = data;

		int pos = offsets[formCount + sideCount + (state - totalBase)];

		short[] branches = new short[2];

		branches[0] = (short) (0xFF & raw[pos++]);

		branches[1] = (short) (0x00FF & raw[pos]);

		if (branches[0] == 0xff)
		{
			branches[0] = -1;
		}

		if (branches[1] == 0xff)
		{
			branches[1] = -1;
		}

		conditionBranches[state - totalBase] = branches;
	}

	/**
	 * 执行一条图块命令：非负数切换到对应图块，FIRST_CHILD执行第一个子命令，BACK出栈
	 */
	final void applyCommand(int command)
	{
		short top = -1;
		if (stackDepth > 0)
		{
			top = stack[stackDepth - 1];
		}

		if (command != NO_OP)
		{
			if (command == FIRST_CHILD)
			{
				if (children != null && children.length > 0)
				{
					// Only the first child is followed, recursively; with no children FIRST_CHILD does
					// nothing.
					applyCommand(children[0]);
					return;
				}
			}
			else if (command == BACK)
			{
				inTile = false;

				nextState = top;

				// The caller has to make sure the stack is not empty, or the depth goes negative.
				stackDepth--;
			}
			else if (command >= 0)
			{
				final short target = commandTargets[command];
				if (target != -1)
				{
					inTile = true;

					nextState = target;

					// 记录当前图块的动画类型
					if (isForm(currentState))
					{
						kinds[currentState] = (byte) currentForm.kind;
					}

					// Selecting the tile already on top of the stack pops it instead of pushing it
					// again.
					if (top == target)
					{
						inTile = false;

						stackDepth--;
					}
					else if (pushOnLeave)
					{
						// 当前图块入栈
						stack[stackDepth++] = (short) currentState;
					}
				}

				// The owner is notified for every non-negative command, including ids that map to
				// -1.
				owner.handleCommand(command);
			}
		}
	}

	final void releaseForm(int index)
	{
		if (forms[index] != null)
		{
			forms[index].dispose();

			forms[index] = null;
		}
	}

	final boolean isForm(int id)
	{
		if (id >= 0 && id < formCount)
		{
			return true;
		}

		return false;
	}

	// 返回加载进度百分比，未计时则为-1
	public final int getProgressPercent()
	{
		int percent = -1;
		if (loading)
		{
			int stepShare = 100 - basePercent;
			if (linear)
			{
				// Linear mode starts from 100 - basePercent and rises to 100 as progress reaches
				// duration; duration must be non-zero.
				percent = stepShare + (progress * basePercent / duration);
			}
			else
			{
				percent = progress * stepShare / duration;

				// Non-linear mode reports exactly 100 only when no image loads are still pending.
				if (progress == duration && ImageUtil.pendingLoads() == 0)
				{
					percent = 100;
				}
			}
		}

		return percent;
	}

	/**
	 * One frame: a pending move first (conditions pass straight on to their branch, then the new
	 * state loads and is entered), otherwise the current form or custom state runs.
	 */
	public final void update(int elapsed)
	{
		if (loading)
		{
			load(elapsed);

			return;
		}

		// The state that led to a condition is already on the stack, so a branch pushes nothing.
		boolean keep = pushOnLeave;

		while (nextState >= totalBase)
		{
			int condition = nextState;

			nextState = -1;

			pushOnLeave = false;

			run(conditionBranches[condition - totalBase][owner.queryFlag(condition) ? 0 : 1]);
		}

		pushOnLeave = keep;

		if (nextState >= 0)
		{
			startLoading();
		}
		else if (currentForm != null)
		{
			// GameScreen's per-frame work (the overlay's countdown, the trial clock, a resume) runs
			// in forms too; a form's answers come from the form itself.
			owner.handleKey(currentState, elapsed);

			int[] answer = currentForm.handleKey(elapsed);

			if (answer != null)
			{
				if (answer[0] == 1)
				{
					run(answer[1]);
				}
				else if (answer[1] == currentForm.softKeys[0])
				{
					run(softKeyCommands[0]);
				}
				else if (answer[1] == currentForm.softKeys[1])
				{
					run(softKeyCommands[1]);
				}

				// A command that stays in the form may have changed the values it shows.
				if (nextState < 0)
				{
					owner.applyItemState(currentState, currentForm, 2);
				}
			}
		}
		else if (currentState >= formCount)
		{
			run(owner.handleKey(currentState, elapsed));
		}
	}

	public final void paint(Graphics g)
	{
		if (loading)
		{
			owner.drawProgressBar(g, getProgressPercent());
		}
		else if (currentForm != null)
		{
			owner.paintForm(0, g, currentForm);
		}
		else if (currentState >= formCount)
		{
			owner.paintScreen(currentState, g);
		}
	}

	/**
	 * A key (phase 0 press, 1 release, 2 repeat) or a command (phase 3) for the current state.
	 */
	public final void onKey(int key, int phase)
	{
		if (!loading && nextState < 0 && currentState >= 0)
		{
			// The form moves first, so that GameScreen sees its new selection.
			if (currentForm != null)
			{
				currentForm.onKey(key, phase);
			}

			owner.handleInput(key, currentState, phase);
		}
	}

	// Back with an empty stack and a move into a state that GameScreen refuses do nothing.
	private void run(int command)
	{
		if (command == BACK ? stackDepth > 0 : command < 0 || commandTargets[command] < 0 || owner.isStateAllowed(commandTargets[command]))
		{
			applyCommand(command);
		}
	}

	/**
	 * Starts the loading of nextState: first one step a frame of the actions that the current
	 * state does not already hold, then GameScreen's load delay (kept in loadDelay), during which
	 * onLoadTick is called once a frame from call 1 on (loadCalls counts the calls).
	 */
	private void startLoading()
	{
		final int mask = flags[nextState] & ~(currentState < 0 ? 0 : flags[currentState]);

		progress = 0;

		duration = 0;

		loadCalls = 0;

		for (int action = 0; action < 5; action++)
		{
			steps[action] = (mask >> action & 1) == 0 ? 0 : owner.getActionSteps(action);

			duration += steps[action];
		}

		loadDelay = GameScreen.getLoadDelay(nextState);

		linear = duration == 0;

		// The bar fills with the action steps, or with the delay when there are none.
		basePercent = linear ? 100 : 0;

		if (linear)
		{
			duration = loadDelay;
		}

		loading = duration > 0;

		if (!loading)
		{
			enter();
		}
	}

	private void load(int elapsed)
	{
		if (!linear)
		{
			if (progress < duration)
			{
				int step = progress++;

				int action = 0;

				while (step >= steps[action])
				{
					step -= steps[action++];
				}

				owner.onAction(action, step);

				return;
			}

			// Waits for the images that still load.
			if (getProgressPercent() < 100)
			{
				return;
			}

			linear = true;

			progress = 0;

			duration = loadDelay;
		}

		if (progress < duration)
		{
			progress = Math.min(duration, progress + elapsed);

			owner.onLoadTick(nextState, ++loadCalls);
		}
		else
		{
			loading = false;

			enter();
		}
	}

	/**
	 * Leaves the current state for nextState: releases the actions that the new state does not
	 * hold and the old form, builds the new form, then tells GameScreen.
	 */
	private void enter()
	{
		final int from = currentState, to = nextState;

		nextState = -1;

		if (from >= 0)
		{
			for (int action = 0; action < 5; action++)
			{
				if ((flags[from] & ~flags[to] & 1 << action) != 0)
				{
					owner.releaseResources(action);
				}
			}

			if (isForm(from))
			{
				releaseForm(from);
			}
		}

		currentState = to;

		pushOnLeave = (flags[to] & 0x80) != 0;

		currentForm = null;

		children = null;

		if (isForm(to))
		{
			buildForm(to);

			currentForm.show();
		}
		else
		{
			children = sideRows[to - formCount];
		}

		owner.onFormShown(from, to, currentForm);
	}

	private void buildForm(final int state)
	{
		final byte[] raw = data;

		int pos = offsets[state];

		final Animation form = new Animation();

		forms[state] = form;

		currentForm = form;

		final int kind = raw[pos++], count = raw[pos++] & 0xFF, style = raw[pos++];

		owner.appendItems(state, form, kind, count, style);

		GameScreen.setLayoutMode(form, raw[pos++]);

		final Image[][] images = new Image[1][], choiceImages = new Image[1][];

		final ImageSet[] set = new ImageSet[1], choiceSet = new ImageSet[1];

		int id = ((0xFF & raw[pos++]) << 8) | (0xFF & raw[pos++]);

		if (id != 0xFFFF)
		{
			pos = readImages(raw, pos + 1, 0xFF & raw[pos], images, set);

			String title = owner.getLabel(state, id, -1);

			if (set[0] != null)
			{
				owner.addItem(form, title, set[0], 1);
			}
			else
			{
				GameScreen.addImageItem(form, title, images[0] == null ? null : images[0][0], 1);
			}
		}

		// Each soft key: its id, then the command it gives.
		softKeyCommands = new short[2];

		for (int i = 0; i < 2; i++)
		{
			form.softKeys[i] = raw[pos++];

			softKeyCommands[i] = raw[pos++];
		}

		for (int i = 0; i < count; i++)
		{
			final int type = raw[pos++];

			if (type < 0)
			{
				continue;
			}

			id = ((0xFF & raw[pos++]) << 8) | (0xFF & raw[pos++]);

			pos = readImages(raw, pos + 1, 0xFF & raw[pos], images, set);

			final int command = raw[pos++], value = raw[pos++];

			// A null label hides the item.
			final String label = owner.getLabel(state, id, i);

			if (type == 2)
			{
				final String[] values = new String[raw[pos++]];

				for (int j = 0; j < values.length; j++)
				{
					values[j] = Resources.getText(((0xFF & raw[pos++]) << 8) | (0xFF & raw[pos++]));
				}

				pos = readImages(raw, pos + 1, 0xFF & raw[pos], choiceImages, choiceSet);

				if (label != null)
				{
					owner.addChoice(state, form, i, label, set[0], images[0], values, choiceSet[0], choiceImages[0], command);
				}
			}
			else if (type == 3)
			{
				if (label != null)
				{
					owner.addSlider(state, form, i, label, set[0], images[0], raw[pos], raw[pos + 1], command);
				}

				pos += 2;
			}
			else if (label != null)
			{
				owner.addOption(state, form, i, type, label, set[0], images[0], command);
			}

			owner.setItemValue(form, value, i);
		}

		owner.applyItemState(state, form, 1);

		owner.applyItemState(state, form, 2);

		owner.layoutForm(form);
	}
}
