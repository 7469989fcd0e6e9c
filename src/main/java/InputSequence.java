/**
 * Shows a queue of text codes one at a time in a scrolling widget and decides, for each code, what
 * a key press does. load either starts the first code or appends to a running queue. startCommand
 * fetches and formats the text, lays out the grid, sizes the widget and sets the soft commands.
 * onKey scrolls the widget and then advances, ends or leaves the queue. Two flag arrays record
 * which codes in 25..35 and 13..18 have been shown, and they are saved and restored as seventeen
 * bytes.
 */
public final class InputSequence
{
    private static int[] sequence;
    private static int index;
    private static int[] bounds = new int[4];
    private static int[][] grid = WidgetCore.createLayout(1, 4);
    private static boolean active;
    private static boolean[] flagsHigh = new boolean[11]; // codes 25..35 already shown
    private static boolean[] flagsLow = new boolean[6]; // codes 13..18 already shown
    private static Object[] widget = WidgetCore.createWidget();
    private static boolean barVisible;

    public static void reset()
    {
        sequence = null;
        index = 0;
        active = false;
    }

    public static void push(int code)
    {
        load(new int[] { code });
    }

    public static void load(int[] codes)
    {
        // Codes are taken up to the first 0, so {25, 13, 0, 40} queues two; an empty array or a
        // leading 0 changes nothing.
        if (codes.length > 0 && codes[0] != 0)
        {
            int count = 0;
            while (count < codes.length && codes[count] != 0)
            {
                count++;
            }

            // Appending leaves the shown code and the index untouched; only an idle queue is
            // replaced and started at once.
            if (active)
            {
                int[] grown = new int[sequence.length + count];
                GameCore.arraycopy(sequence, 0, grown, 0, sequence.length);
                GameCore.arraycopy(codes, 0, grown, sequence.length, count);
                sequence = grown;
            }
            else
            {
                sequence = new int[count];
                GameCore.arraycopy(codes, 0, sequence, 0, count);
                index = 0;
                startCommand(sequence[0]);
            }
            active = true;
        }
    }

    private static void startCommand(int code)
    {
        String text = ResourceLoader.getText(code);
        String formatted = PuzzleBoard.formatText(text);
        // updateLayout reads sequence[index], so the sequence and index must be set before
        // startCommand runs; the layout and bounds are computed again after the text is set and
        // are passed on with updateBounds.
        updateLayout();
        WidgetCore.computeBounds(grid, bounds, 0, 1);
        WidgetCore.initWithText(widget, formatted, bounds);
        if (code >= 25 && code < 36)
        {
            flagsHigh[code - 25] = true;
        }

        if (code >= 13 && code < 19)
        {
            flagsLow[code - 13] = true;
        }

        updateLayout();
        WidgetCore.computeBounds(grid, bounds, 0, 1);
        WidgetCore.updateBounds(widget, bounds);
        applyCode(code);
    }

    public static void applyCurrent()
    {
        // sequence is null after reset, so this needs a loaded queue.
        applyCode(sequence[index]);
    }

    private static void applyCode(int code)
    {
        GameCore.clearCommands();
        // Codes 54, 55 and 77 get commands 2 and 7, which onKey handles for them; every other code
        // gets command 1.
        switch (code)
        {
            case 54:
            case 55:
            case 77:
                GameCore.pushCommand(2);
                GameCore.pushCommand(7);
                break;
            default:
                GameCore.pushCommand(1);
                break;
        }
    }

    public static boolean isActive()
    {
        return active;
    }

    private static void advance()
    {
        // Running past the last code leaves index equal to the length and marks the queue idle; a
        // later load then starts afresh.
        if (++index < sequence.length)
        {
            startCommand(sequence[index]);
        }
        else
        {
            active = false;
            ScreenStack.refreshTop();
        }
    }

    private static void updateLayout()
    {
        int width = GameScene.screenWidth - (GameScene.halfMargin << 1);
        int height;
        // Height excludes the larger of the two bottom insets; e.g. a 480 screen with a 40 inset
        // leaves 440, which is at least 372, so the bar shows unless code 77 is current.
        barVisible =
            (height = GameScene.screenHeight - WidgetCore.max(GameCore.getSoftKeyInset(), GameScene.bottomInset)) >= 372
            && sequence[index] != 77;
        WidgetCore.setCell(grid, 0, 0, width);
        if (barVisible)
        {
            WidgetCore.setCell(grid, 1, 0, 0);
            WidgetCore.setCell(grid, 1, 1, 0);
            WidgetCore.setCell(grid, 1, 2, 186);
            WidgetCore.setCell(grid, 1, 3, 0);
            WidgetCore.distributeSpace(grid, 1, new int[] { 1, 9, 0, 1 }, height);
        }
        else
        {
            WidgetCore.setCell(grid, 1, 0, 0);
            WidgetCore.setCell(grid, 1, 1, 0);
            WidgetCore.setCell(grid, 1, 2, 0);
            WidgetCore.setCell(grid, 1, 3, 0);
            WidgetCore.distributeSpace(grid, 1, new int[] { 3, 9, 3, 0 }, height);
        }
        // Shift binds after the minus, so this centres the width: a 240 screen with a half margin
        // of 10 gives width 220 and x 10.
        WidgetCore.setOrigin(grid, GameScene.screenWidth - width >> 1, 0);
        WidgetCore.computeOffsets(grid);
    }

    public static void onKey(int type, int key)
    {
        if (active)
        {
            // Accepted means type 0 with key 53, or type 3 with key 1, 2, 0 or 19; isBack is used
            // only by code 77.
            boolean isSelectKey = type == 0 && key == 53;
            boolean isSelectCommand =
                type == 3 && (key == 1 || key == 2 || key == 0 || key == 19);
            boolean isBack = type == 3 && key == 7;
            boolean accepted = isSelectKey || isSelectCommand;
            WidgetCore.scrollByKey(widget, type, key);
            switch (sequence[index])
            {
                // Accepting code 18 drops any remaining codes and enters the title screen.
                case 18:
                    if (accepted)
                    {
                        active = false;
                        ScreenStack.refreshTop();
                        TitleScreen.enter(0, true);
                    }
                    break;
                case 44:
                case 45:
                case 46:
                case 50:
                case 52:
                case 53:
                    if (accepted)
                    {
                        advance();
                        // For these codes, finishing the queue also pops the current screen and
                        // returns.
                        if (!active)
                        {
                            ScreenStack.popScreen();
                            return;
                        }
                    }
                    break;
                case 54:
                case 55:
                    // Every type 3 input goes through this branch, so type 3 keys other than 2 and
                    // 7 do nothing here, and only type 0 with key 53 reaches the accepted check.
                    if (type == 3)
                    {
                        if (key == 2)
                        {
                            endSequence(true);
                        }
                        else if (key == 7)
                        {
                            endSequence(false);
                        }
                    }
                    else if (accepted)
                    {
                        endSequence(true);
                    }
                    break;
                case 77:
                    if (accepted)
                    {
                        active = false;
                        ScreenStack.refreshTop();
                        // In a quick game another screen is pushed; otherwise the map stops
                        // running, saveIfReady is called and the title screen is entered.
                        if (GameMap.quickGame)
                        {
                            ScreenStack.pushScreen(3);
                        }
                        else
                        {
                            GameMap.running = false;
                            GameCore.saveIfReady();
                            TitleScreen.enter(1, false);
                        }
                    }
                    else if (isBack)
                    {
                        active = false;
                        ScreenStack.refreshTop();
                    }
                    break;
                default:
                    if (accepted)
                    {
                        advance();
                    }
                    break;
            }
        }
    }

    /**
     * Marks the queue idle and refreshes the top screen, then either initialises screen 12 or pops
     * back.
     */
    private static void endSequence(boolean toStart)
    {
        active = false;
        ScreenStack.refreshTop();
        if (toStart)
        {
            ScreenStack.initScreen(12);
        }
        else
        {
            ScreenStack.popScreen();
        }
    }

    public static void tick()
    {
        WidgetCore.stepTowardTarget(widget);
    }

    public static void render()
    {
        if (active)
        {
            WidgetCore.paintWidget(widget);
            if (barVisible)
            {
                WidgetCore.computeBounds(grid, bounds, 0, 2);
                ScreenGraphics.drawImage(68, bounds[0] + bounds[2] - 120, bounds[1]);
            }
        }
    }

    public static boolean isHighFlag(int code)
    {
        // Valid only for codes 25..35; other codes index outside the array.
        return flagsHigh[code - 25];
    }

    public static boolean isLowFlag(int code)
    {
        return flagsLow[code - 13];
    }

    public static void resetFlags()
    {
        RandomUtil.clearFlags(flagsHigh, 0, flagsHigh.length);
        RandomUtil.clearFlags(flagsLow, 0, flagsLow.length);
    }

    public static void restoreFlags(Object[] data)
    {
        // Reads eleven bytes and then six, the order saveFlags writes, so both methods must change
        // together.
        int i;
        for (i = 0; i < flagsHigh.length; i++)
        {
            flagsHigh[i] = WidgetCore.readByte(data) != 0;
        }

        for (i = 0; i < flagsLow.length; i++)
        {
            flagsLow[i] = WidgetCore.readByte(data) != 0;
        }
    }

    public static void saveFlags(Object[] data)
    {
        int i;
        for (i = 0; i < flagsHigh.length; i++)
        {
            WidgetCore.writeByte(data, flagsHigh[i] ? 1 : 0);
        }

        for (i = 0; i < flagsLow.length; i++)
        {
            WidgetCore.writeByte(data, flagsLow[i] ? 1 : 0);
        }
    }
}
