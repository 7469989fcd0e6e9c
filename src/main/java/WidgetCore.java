/*
 * Provides static helpers for a MIDP application. Records are plain Object[] and int[] arrays
 * rather than classes. The main record is a framed, scrollable text box that is laid out, wrapped
 * and painted through a shared clip stack. A second is a mover whose fixed-point position chases a
 * target while its animation list is non-empty. Smaller containers include bit sets, a
 * single-cursor byte buffer, growable lists and row-and-column grids. Layout fills grid records
 * whose running offsets become cell rectangles, wrapping measures lines against the resulting
 * viewport, and a scroll table turns content and view sizes into a clamped offset range that
 * painting and key scrolling both read. The static arrays clipBounds and scratchBounds are scratch
 * space shared by layout, wrapping and painting, so each such call overwrites what the previous
 * one left there. Most arithmetic uses 13-bit fixed point, where 8192 is 1.0.
 */
import javax.microedition.lcdui.Canvas;

public final class WidgetCore {

    /**
     * Shared scratch rect {x, y, w, h}: layoutWidget stores the inset frame in it, and paintWidget
     * reuses it for the text draw position and then the top hint cell, so its contents hold only
     * until the next of those calls.
     */
    private static int[] scratchBounds = new int[4];

    /**
     * True when the wrapped text height kept in metrics[3] is greater than the view height in
     * table[3][3]; equal heights do not count as overflowing.
     */
    private static boolean exceedsLimit(Object[] widget) {
        Object[] textState = (Object[]) (widget[0]);
        int table[][] = (int[][]) (widget[3]);
        boolean exceeds = getTextHeight(textState) > table[3][3];
        return exceeds;
    }

    /**
     * Lays out the 3x3 frame in widget[2] from the outer bounds in widget[1], derives the content
     * area in clipBounds, sizes the 1x3 inner grid in widget[4], and finally writes the inner
     * grid's middle cell into table[3] as the scroll view.
     */
    public static void layoutWidget(Object[] widget) {
        int bounds[] = (int[]) (widget[1]);
        int grid[][] = (int[][]) (widget[2]);

        // fixed-size corners of the 3x3 frame, the middle row and column take the rest
        setCell(grid, 0, 0, 0x22);
        setCell(grid, 0, 2, 0x22);
        setCell(grid, 1, 0, 0x22);
        setCell(grid, 1, 2, 0x22);
        // Example: bounds 200 wide and 100 high give columns 34, 132, 34 and rows 34, 32, 34. A
        // width under 68 gives a negative middle column, and paintWidget then skips the cells of
        // that column as having no area.
        setCell(grid, 0, 1, bounds[2] - 2 * 0x22);
        setCell(grid, 1, 1, bounds[3] - 2 * 0x22);

        setOrigin(grid, bounds[0], bounds[1]);

        // computeBounds reads the offset arrays rather than summing sizes, so offsets must be
        // recomputed after the sizes change.
        computeOffsets(grid);

        // Insets the outer bounds: x by 4, y by 6, width by 16 and height by 20, so a 200x100 box
        // yields a 184x80 area before the horizontal margins.
        int inset[] = scratchBounds;
        inset[0] = bounds[0] + 4;
        inset[1] = bounds[1] + 6;
        inset[2] = bounds[2] - 16;
        inset[3] = bounds[3] - 20;

        int margin = GameScene.halfMargin;
        int unit = GameScene.margin;
        // clipBounds becomes the content area: halfMargin is removed from each side horizontally,
        // while y and height are kept.
        clipBounds[0] = inset[0] + margin;
        clipBounds[1] = inset[1];
        clipBounds[2] = inset[2] - (margin << 1);
        clipBounds[3] = inset[3];

        // exceedsLimit reads table[3][3], which this method rewrites only at its end, so the check
        // compares the last wrapped height with the view height from the previous layout; a layout
        // run after wrapText is what makes the hint rows reflect the new text.
        boolean scrolls = exceedsLimit(widget);

        grid = (int[][]) (widget[4]);

        setCell(grid, 0, 0, clipBounds[2]);
        // Top and bottom rows hold the scroll hints and grow by 20 when the text overflows; the
        // middle row starts at 0 so distributeSpace can hand it all remaining height.
        setCell(grid, 1, 0, scrolls ? unit + 20 : unit);
        setCell(grid, 1, 1, 0);
        setCell(grid, 1, 2, scrolls ? unit + 20 : unit);
        // Example with clipBounds height 80 and margin 10: rows 10, 0, 10 leave 60 for the middle
        // row, or rows 30, 0, 30 leave 20 when scrolling. If the fixed rows already fill the
        // height, distributeSpace returns early and the middle row stays 0.
        distributeSpace(grid, 1, new int[]{0, 1, 0}, clipBounds[3]);

        setOrigin(grid, clipBounds[0], clipBounds[1]);
        computeOffsets(grid);

        // The middle cell becomes the view rect in table[3]; setContentSize, centerOn and
        // getCurrentBounds measure against it, and paintWidget clips the text to it.
        computeBounds(grid, ((int[][]) (widget[3]))[3], 0, 1);
    }

    /**
     * Rewraps the buffered text to the width of the inner grid's middle cell, stores lines, line
     * count, widest width and total height in the text state, then rebuilds the scroll range,
     * which also returns the scroll position to the range start. It leaves that middle cell in
     * clipBounds.
     */
    private static void wrapText(Object[] widget) {
        int[][] grid = (int[][]) (widget[4]);
        Object[] textState = (Object[]) (widget[0]);
        int table[][] = (int[][]) (widget[3]);
        int contentRect[] = clipBounds;
        computeBounds(grid, contentRect, 0, 1);
        int maxWidth = contentRect[2];

        int metrics[] = (int[]) (textState[0]);
        StringBuffer stringBuffer = (StringBuffer) (textState[1]);
        int fontId = metrics[0];
        String lines[] = wrapLines(stringBuffer.toString(), fontId, maxWidth);
        textState[2] = lines;
        metrics[1] = lines.length;
        // Height is line count times font height; empty text gives 0 lines and height 0.
        metrics[3] = max(0, lines.length * ScreenGraphics.getFontHeight(fontId));

        // The widest measured line becomes the content width; it can be less than maxWidth, or
        // more when a single character wider than maxWidth stands alone on a line.
        int widest = 0;
        int i;
        for (i = 0; i < lines.length; i++) {
            int stringWidth = ScreenGraphics.getStringWidth(fontId, lines[i]);
            if (widest < stringWidth)
                widest = stringWidth;
        }

        metrics[2] = widest;

        setContentSize(table, ((int[]) (textState[0]))[2], getTextHeight(textState));
    }

    /**
     * Copies the bounds first because layoutWidget reads widget[1], and wrapText needs the
     * viewport that the layout just computed.
     */
    public static void updateBounds(Object[] widget, int[] bounds) {
        GameCore.arraycopy(bounds, 0, widget[1], 0, 4);
        layoutWidget(widget);
        wrapText(widget);
    }

    /**
     * Fills all five widget slots: the text state {metrics, text buffer, lines}, outer bounds, the
     * 3x3 frame grid, the scroll table and the 1x3 inner grid. Metrics hold font id, line count,
     * widest line width and text height.
     */
    public static void initWithText(Object[] widget, String text, int[] bounds) {
        Object[] textState = new Object[]{new int[4], new StringBuffer(), null};
        widget[0] = textState;
        widget[1] = new int[4];
        widget[2] = createLayout(3, 3);
        widget[3] = createTable();
        widget[4] = createLayout(1, 3);

        // This first pass lays out and wraps the still empty buffer, so table[3] and the inner
        // grid have sizes before the real text is measured.
        updateBounds(widget, bounds);
        int metrics[] = (int[]) (textState[0]);
        // Font id 3 is also the font paintWidget passes to drawLines and the line height
        // scrollByKey steps by.
        metrics[0] = 3;
        StringBuffer strBuf = (StringBuffer) (textState[1]);
        strBuf.delete(0, strBuf.length());
        strBuf.append(text);
        // Wrap first so metrics[3] holds the new height, then lay out again so exceedsLimit sees
        // it and the hint rows and view rect match the text.
        wrapText(widget);
        layoutWidget(widget);
    }

    /**
     * Builds a widget with empty text and zero bounds; updateBounds gives it a size.
     */
    public static Object[] createWidget() {
        Object[] widget = new Object[5];
        String text = "";
        int bounds[] = {0, 0, 0, 0};
        initWithText(widget, text, bounds);
        return widget;
    }

    /**
     * Only event types 0 and 2 scroll; others are ignored. A press moves the target offset
     * table[1] by one line height of font 3 and clamps it into the range in table[2]; the drawn
     * offset table[0] catches up only through stepTowardTarget.
     */
    public static void scrollByKey(Object[] widget, int eventType, int key) {
        if (eventType == 0 || eventType == 2) {
            int table[][] = (int[][]) (widget[3]);
            int dy = keyToDirection(key) * ScreenGraphics.getFontHeight(3);
            int dx = 0;
            table[1][0] += toFixed(dx);
            // Example: with a 12-pixel font one press adds 12 << 13 = 98304 to the vertical
            // target.
            table[1][1] += toFixed(dy);
            clampToRange(table[1], table[2]);
        }
    }

    /**
     * Paints the frame, then the text, then the scroll hints when the text overflows. Each clip
     * change goes through pushClip and popClip, so the caller's clip is back in place after each
     * cell and after the text.
     */
    public static void paintWidget(Object[] widget) {
        int col;
        int row;
        int grid[][] = (int[][]) (widget[2]);
        int color = 0xfff8b0;
        int contentRect[] = clipBounds;

        int cols = grid[0][0];
        int rows = grid[0][1];
        int border = 0;

        // Cells are visited row by row, so the eight border cells take consecutive image numbers
        // in reading order: the top row left to right, the two side cells, then the bottom row.
        for (row = 0; row < rows; row++) {
            for (col = 0; col < cols; col++) {
                computeBounds(grid, contentRect, col, row);
                if (col == 0 || col == cols - 1 || row == 0 || row == rows - 1) {
                    boolean skipPaint = (contentRect[2] * contentRect[3]) <= 0;
                    if (!skipPaint) {
                        // border cells are tiled with consecutive images starting at 69
                        int imageIndex = border + 0x45;
                        int tileWidth = ScreenGraphics.getImageWidth(imageIndex);
                        int tileHeight = ScreenGraphics.getImageHeight(imageIndex);

                        int startX = contentRect[0];
                        int startY = contentRect[1];
                        int endX = startX + contentRect[2];
                        int endY = startY + contentRect[3];

                        // intersect the current clip with the cell
                        int[] saved = pushClip();
                        // The slot above the one pushClip just filled is borrowed as scratch for
                        // the intersected rect, so one free slot must remain above the top of the
                        // stack.
                        int clip[] = clipStack[clipDepth];
                        GameCore.arraycopy(saved, 0, clip, 0, 4);
                        boolean nonEmpty = true;
                        for (int i = 0; i < 2; i++) {
                            int start = i == 0 ? startX : startY;
                            int size = i == 0 ? endX - startX : endY - startY;
                            // Example: clip x 0, width 240 and a cell at x 10, width 34 give over
                            // = 240 - 44 = 196, so width becomes 44, then under = 10 moves x to 10
                            // with width 34.
                            int over = clip[i] + clip[i + 2] - (start + size);
                            if (over > 0)
                                clip[i + 2] -= over;
                            int under = start - clip[i];
                            if (under > 0) {
                                clip[i] += under;
                                clip[i + 2] -= under;
                            }

                            // An empty intersection undoes the push by lowering clipDepth; the
                            // device clip was never changed, so nothing needs restoring.
                            if (clip[i + 2] <= 0) {
                                clipDepth--;
                                nonEmpty = false;
                                break;
                            }
                        }
                        if (nonEmpty) {
                            applyClip(clip);
                            // Tiles start at the cell corner; the last tile in each row or column
                            // may run past the cell and is cut off by the clip.
                            for (int y = startY; y < endY; y += tileHeight) {
                                for (int x = startX; x < endX; x += tileWidth) {
                                    ScreenGraphics.drawImage(imageIndex, x, y);
                                }
                            }
                            popClip();
                        }
                    }
                    // border advances even when a cell is skipped, so each border position keeps
                    // the same image.
                    border++;
                } else {
                    boolean skipPaint = (contentRect[2] * contentRect[3]) <= 0;
                    if (!skipPaint) {
                        ScreenGraphics.setColor(color);
                        ScreenGraphics.fillRect(contentRect[0], contentRect[1], contentRect[2], contentRect[3]);
                    }
                }
            }
        }

        Object[] textState = (Object[]) (widget[0]);
        int bounds[] = scratchBounds;

        pushClip();
        int table[][] = (int[][]) (widget[3]);
        // The text is clipped to the view rect itself, replacing the current clip rather than
        // intersecting with it; popClip restores the saved clip afterwards.
        applyClip(table[3]);
        // The scrolled draw rect is written into scratchBounds, the same array passed to
        // drawLines.
        getCurrentBounds(table, bounds);

        GameScene.drawLines(3, textState, scratchBounds, 0x1000, 0xffffff);

        popClip();
        boolean scrolls = exceedsLimit(widget);
        if (scrolls) {
            int inner[][] = (int[][]) (widget[4]);

            // bits 0/1: can scroll back/forward horizontally, bits 2/3: vertically
            int arrowMask = 0;
            for (int dir = 0; dir < 2; dir++) {
                // The arrows follow the target offset table[1], not the drawn offset, so they
                // change as soon as a key press moves the target.
                if (table[1][dir] > table[2][dir])
                    arrowMask |= (1 << (dir << 1));
                if (table[1][dir] < table[2][dir] + table[2][dir + 2])
                    arrowMask |= (2 << (dir << 1));
            }

            // clipBounds is reused for the middle cell and scratchBounds for the top cell; gap
            // centres a 20-pixel hint in the top row, so a 30-pixel row gives (30 - 20) >> 1 = 5.
            computeBounds(inner, clipBounds, 0, 1);
            computeBounds(inner, scratchBounds, 0, 0);
            int gap = max(0, (scratchBounds[3] - 20) >> 1);

            GameScene.drawVerticalHints(clipBounds, arrowMask, gap);
        }
    }

    /**
     * Moves the drawn offset table[0] one step toward the target table[1]; 512 is 1/16 of the
     * remaining distance, to which moveTowards adds about one whole unit.
     */
    public static void stepTowardTarget(Object[] widget) {
        int table[][] = (int[][]) (widget[3]);
        updateTowards(table, 512);
    }

    /**
     * Builds a widget that already holds the given text and bounds.
     */
    public static Object[] createWithText(String text, int[] bounds) {
        Object[] widget = new Object[5];

        initWithText(widget, text, bounds);
        return widget;
    }

    /**
     * Slot 0 of a mover is its animation list; the last element is the item animate steps.
     */
    public static Object[] getAnimations(Object[] mover) {
        Object[] items = (Object[]) (mover[0]);
        return items;
    }

    /**
     * Empties the list by zeroing its count; a mover with no item is not moved by animate.
     */
    public static void clearAnimations(Object[] mover) {
        Object[] items = (Object[]) (mover[0]);
        resetCount(items);
    }

    /**
     * animState[1] is the flag isVisible reads.
     */
    public static final void setVisibleFlag(Object[] mover, boolean visible) {
        int[] animState = (int[]) (mover[4]);
        animState[1] = visible ? 1 : 0;
    }

    /**
     * Creates an item starting at phase and puts it on top of the list, so it is the next item
     * animate steps, and marks the mover visible.
     */
    public static final void pushAnimation(Object[] mover, int phase, int unused, int animation) {
        int item[] = Animator.create(phase, 0, animation);
        Object items[] = (Object[]) (mover[0]);
        addElement(items, item);
        setVisibleFlag(mover, true);
    }

    /**
     * Position is fixed point; fixedToInt truncates toward zero.
     */
    public static final int getPixelX(Object[] mover) {
        int fixedPixel = ((int[]) mover[1])[0];
        return fixedToInt(fixedPixel);
    }

    public static final int getPixelY(Object[] mover) {
        int fixedPixel = ((int[]) mover[1])[1];
        return fixedToInt(fixedPixel);
    }

    /**
     * Moving means either velocity component in slot 3 is non-zero; animate zeroes a component
     * once that axis reaches its target.
     */
    public static boolean isMoving(Object[] mover) {
        boolean stopped = false;
        boolean still = false;
        still = ((int[]) mover[3])[0] == 0;
        stopped = still;
        if (still)
            still = ((int[]) mover[3])[1] == 0;
        stopped = still;
        return !stopped;
    }

    /**
     * The current item is the last one added; null when the list is empty.
     */
    public static int[] getCurrentItem(Object[] mover) {
        Object[] items = (Object[]) (mover[0]);
        if (getCount(items) > 0)
            return (int[]) getElement(items, -1);
        return null;
    }

    /**
     * Removes and returns the last item added.
     */
    public static int[] popItem(Object[] mover) {
        Object[] items = (Object[]) (mover[0]);
        return (int[]) removeElement(items, -1);
    }

    /**
     * Returns the position array {x, y} in fixed point itself, so writes to it move the mover
     * directly.
     */
    public static final int[] getFixedPosition(Object[] mover) {
        int[] position = (int[]) (mover[1]);
        return position;
    }

    /**
     * Records the phase from which animate measures the next elapsed time.
     */
    private static void setPhase(Object[] mover, int phase) {
        int animState[] = (int[]) (mover[4]);
        animState[0] = phase;
    }

    /**
     * The target is stored in whole pixels while position and speed are fixed point; newSpeed is
     * the fixed-point distance moved per phase unit.
     */
    public static void setTargetPosition(Object[] mover, int phase, int newX, int newY, int newSpeed) {
        int[] target = (int[]) (mover[2]);

        target[0] = newX;
        target[1] = newY;
        // The velocity is set only on an axis whose position differs from the target. Otherwise
        // the old velocity remains, and animate snaps onto the target and stops.
        if (toFixed(newX) != ((int[]) mover[1])[0]) {
            ((int[]) mover[3])[0] = toFixed(newX) > ((int[]) mover[1])[0] ? newSpeed : -newSpeed;
        }
        if (toFixed(newY) != ((int[]) mover[1])[1]) {
            ((int[]) mover[3])[1] = toFixed(newY) > ((int[]) mover[1])[1] ? newSpeed : -newSpeed;
        }
        // Resetting the phase here means the next animate moves only by the time elapsed since
        // this call.
        setPhase(mover, phase);
    }

    /**
     * Takes whole pixels and stores them shifted to fixed point; velocity and target are left
     * unchanged.
     */
    public static final void setFixedPosition(Object[] mover, int newX, int newY) {
        int[] position = (int[]) (mover[1]);
        position[0] = newX << 13;
        position[1] = newY << 13;
    }

    /**
     * Steps the current animation item and moves the position by velocity times the phase elapsed
     * since the last recorded phase. Nothing moves when the list is empty or the pause flag
     * animState[2] is set, yet the phase is recorded in every case, so idle time is not applied
     * later as one jump.
     */
    public static void animate(Object[] mover, int phase) {
        int[] item = getCurrentItem(mover);
        if (item != null) {
            boolean paused = (((int[]) mover[4])[2]) != 0;
            if (!paused) {
                boolean done = Animator.step(phase, item);
                if (done)
                    popItem(mover);
                int elapsed = phase - ((int[]) mover[4])[0];
                // Example: position 0, target 10 (81920 fixed), velocity 4096, elapsed 16: delta
                // 65536 moves to 65536; on the next equal step only 16384 is left, which is less
                // than 65536, so it snaps to 81920 and the velocity is cleared.
                if (((int[]) mover[3])[0] != 0) {
                    int delta = ((int[]) mover[3])[0] * elapsed;
                    if (abs(8192 * ((int[]) mover[2])[0] - ((int[]) mover[1])[0]) > abs(delta)) {
                        ((int[]) mover[1])[0] += delta;
                    } else {
                        ((int[]) mover[1])[0] = 8192 * ((int[]) mover[2])[0];
                        ((int[]) mover[3])[0] = 0;
                    }
                }
                if (((int[]) mover[3])[1] != 0) {
                    int delta = ((int[]) mover[3])[1] * elapsed;
                    if (abs(8192 * ((int[]) mover[2])[1] - ((int[]) mover[1])[1]) > abs(delta)) {
                        ((int[]) mover[1])[1] += delta;
                    } else {
                        ((int[]) mover[1])[1] = 8192 * ((int[]) mover[2])[1];
                        ((int[]) mover[3])[1] = 0;
                    }
                }
            }
        }

        setPhase(mover, phase);
    }

    public static int getTargetX(Object[] mover) {
        int target[] = (int[]) (mover[2]);
        return target[0];
    }

    public static int getTargetY(Object[] mover) {
        int target[] = (int[]) (mover[2]);
        return target[1];
    }

    public static boolean isVisible(Object[] mover) {
        int animState[] = (int[]) (mover[4]);
        boolean visible = (animState[1]) != 0;
        return visible;
    }

    /**
     * Mover layout: 0 animation list, 1 position {x, y} in fixed point, 2 target {x, y} in whole
     * pixels, 3 velocity {x, y} in fixed point per phase unit, 4 animState {last phase, visible
     * flag, pause flag}. All start at zero, so a new mover is hidden, still and unpaused.
     */
    public static Object[] createMover() {
        Object[] mover = new Object[5];
        mover[0] = createList();
        mover[1] = new int[2];
        mover[2] = new int[2];
        mover[3] = new int[]{0, 0};
        mover[4] = new int[3];
        int[] animState = (int[]) (mover[4]);
        animState[0] = 0;
        animState[1] = 0;
        animState[2] = 0;

        return mover;
    }

    public static void seekItem(Object[] mover, int phase, int frame) {
        Animator.seek(getCurrentItem(mover), phase, frame);
    }

    /**
     * Indexes the current item directly, so the list must hold at least one item.
     */
    public static int getItemFrame(Object[] mover) {
        return getCurrentItem(mover)[2];
    }

    /**
     * Passes the position in whole pixels to Animator.play.
     */
    public static void refreshItem(Object[] mover) {
        Animator.play(getCurrentItem(mover), getPixelX(mover), getPixelY(mover));
    }

    /**
     * Counts set bits one at a time over the words that hold size bits; the unsigned shift lets a
     * word with bit 31 set reach zero.
     */
    public static int countBits(int[] bitSet) {
        int size = bitSet[0];
        // words rounds size up to whole 32-bit words: size 32 gives 1, 33 gives 2, and 0 gives 0.
        int words = (size - 1 >> 5) + 1;

        int count = 0;

        for (int i = 1; i <= words; i++) {
            int word = bitSet[i];
            while (word != 0) {
                count += word & 1;
                word >>>= 1;
            }
        }
        return count;
    }

    /**
     * Returns 0 or 1; idx >> 5 picks the word after the header and idx & 31 the bit within it, so
     * idx 37 reads bit 5 of bitSet[2].
     */
    public static int testBit(int[] bitSet, int idx) {
        return bitSet[(idx >> 5) + 1] >> (idx & 0x1f) & 1;
    }

    public static int[] createBitSet(int size) {
        // element 0 holds the bit count, the words follow
        int bitSet[] = new int[(size - 1 >> 5) + 1 + 1];
        bitSet[0] = size;
        return bitSet;
    }

    /**
     * Returns the lowest set bit in the whole set, or -1 when every word is 0. There is no start
     * position, so repeated calls return the same bit until it is cleared.
     */
    public static int nextSetBit(int[] bitSet) {
        int size = bitSet[0];
        int words = (size - 1 >> 5) + 1;

        int i;
        for (i = 0; i < words; i++) {
            if (bitSet[i + 1] != 0) {
                int offset = i << 5;
                int word = bitSet[i + 1];
                int bit = 0;
                while (word != 0) {
                    if ((word & 1) != 0) {
                        // offset | bit equals offset + bit, since offset is a multiple of 32 and
                        // bit is below 32.
                        return offset | bit;
                    }
                    word >>>= 1;
                    bit++;
                }
                return offset | -1;
            }
        }
        return -1;
    }

    public static void clearBit(int[] bitSet, int idx) {
        bitSet[(idx >> 5) + 1] &= ~(1 << (idx & 0x1f));
    }

    /**
     * Sets bits start through start + len - 1; a len of 0 or less changes nothing.
     */
    public static void setBitRange(int[] bitSet, int start, int len) {
        for (int i = 0; i < len; i++) {
            int bit = start + i;
            int wordIndex = bit >> 5;

            bitSet[wordIndex + 1] |= (1 << (bit & 0x1f));

        }
    }

    public static void clearAll(int[] bitSet) {
        int words = (bitSet[0] - 1 >> 5) + 1;

        for (int i = 1; i <= words; i++)
            bitSet[i] = 0;
    }

    /**
     * Buffer layout: slot 0 {cursor, limit}, slot 1 the data. This buffer has 1024 bytes with the
     * limit at the end.
     */
    public static Object[] createByteBuffer(int size) {
        int indices[] = new int[]{0, 1024};
        byte data[] = new byte[1024];
        Object[] buffer = new Object[]{indices, data};
        return buffer;
    }

    private static void setReadIndex(Object[] buffer, int index) {
        int indices[] = (int[]) (buffer[0]);
        indices[0] = index;
    }

    private static void setLimit(Object[] buffer, int limit) {
        int indices[] = (int[]) (buffer[0]);
        indices[1] = limit;
    }

    /**
     * Makes the whole data array available again from position 0.
     */
    public static void resetBuffer(Object[] buffer) {
        setReadIndex(buffer, 0);
        setLimit(buffer, ((byte[]) buffer[1]).length);
    }

    public static int getReadIndex(Object[] buffer) {
        int indices[] = (int[]) (buffer[0]);
        return indices[0];
    }

    /**
     * Writes at the read index. This buffer keeps one cursor, and the limit is indices[1];
     * flipBuffer switches from writing to reading.
     */
    public static void writeBytes(Object[] buffer, byte[] source, int len) {
        byte data[] = (byte[]) (buffer[1]);
        GameCore.arraycopy(source, 0, data, getReadIndex(buffer), len);
        setReadIndex(buffer, getReadIndex(buffer) + len);
    }

    /**
     * Example: after writing 10 bytes the cursor is 10; flipping sets limit 10 and cursor 0, so
     * remaining returns 10.
     */
    public static void flipBuffer(Object[] buffer) {
        setLimit(buffer, getReadIndex(buffer));
        setReadIndex(buffer, 0);
    }

    public static int remaining(Object[] buffer) {
        int indices[] = (int[]) (buffer[0]);
        return indices[1] - getReadIndex(buffer);
    }

    /**
     * Returns the cursor, then advances it; readByte and writeByte both go through here, so reads
     * and writes move the same position, and neither checks the limit.
     */
    private static int nextReadIndex(Object[] buffer) {
        int indices[] = (int[]) (buffer[0]);
        return indices[0]++;
    }

    /**
     * Returns a signed byte; mask with 0xff for 0..255.
     */
    public static byte readByte(Object[] buffer) {
        byte data[] = (byte[]) (buffer[1]);
        return data[nextReadIndex(buffer)];
    }

    /**
     * Stores the low 8 bits of value at the cursor and advances it.
     */
    public static void writeByte(Object[] buffer, int value) {
        byte data[] = (byte[]) (buffer[1]);
        data[nextReadIndex(buffer)] = (byte) value;
    }

    /**
     * Writes at an absolute index without moving the cursor or checking the limit.
     */
    public static void putByteAt(Object[] buffer, int index, int value) {
        byte data[] = (byte[]) (buffer[1]);
        data[index] = (byte) value;
    }

    /**
     * pos is not used; bytes are always copied into target starting at 0.
     */
    public static void readBytes(Object[] buffer, byte[] target, int pos, int len) {
        byte data[] = (byte[]) (buffer[1]);
        GameCore.arraycopy(data, getReadIndex(buffer), target, 0, len);
        setReadIndex(buffer, getReadIndex(buffer) + len);
    }

    /**
     * Uses the given array itself as storage, so writes through the buffer change it; cursor 0,
     * limit its length.
     */
    public static Object[] wrapBytes(byte[] bytes) {
        int indices[] = new int[]{0, bytes.length};
        Object[] buffer = new Object[]{indices, bytes};
        return buffer;
    }

    /**
     * Java evaluates the operands left to right, so the four readByte calls consume consecutive
     * bytes in order; the second to fourth are masked to 0..255 and placed in bits 23..0.
     */
    public static int readInt(Object[] buffer) {
        return readByte(buffer) & ~0xffffff
                | (readByte(buffer) & 0xff) << 16
                | (readByte(buffer) & 0xff) << 8
                | readByte(buffer) & 0xff;
    }

    /**
     * Writes big-endian, the most significant byte first; writeByte keeps only the low 8 bits of
     * each shifted value, so 0x12345678 writes 0x12, 0x34, 0x56, 0x78.
     */
    public static void writeInt(Object[] buffer, int value) {
        writeByte(buffer, value >> 24);
        writeByte(buffer, value >> 16);
        writeByte(buffer, value >> 8);
        writeByte(buffer, value);
    }

    /**
     * A cell rect is the grid origin plus the column and row offsets, with that column's width and
     * that row's height; the offsets must be current.
     */
    public static void computeBounds(int[][] grid, int[] contentRect, int col, int row) {
        contentRect[0] = grid[1][0] + grid[4][col];
        contentRect[1] = grid[1][1] + grid[5][row];
        contentRect[2] = grid[2][col];
        contentRect[3] = grid[3][row];
    }

    /**
     * Grid layout: 0 {cols, rows}, 1 {origin x, origin y, total width, total height}, 2 column
     * widths, 3 row heights, 4 column offsets, 5 row offsets.
     */
    public static int[][] createLayout(int cols, int rows) {
        int layout[][] = new int[6][];
        int slot[] = new int[]{cols, rows};
        layout[0] = slot;
        slot = new int[4];
        layout[1] = slot;
        slot = new int[cols];
        layout[2] = slot;
        slot = new int[rows];
        layout[3] = slot;
        slot = new int[cols];
        layout[4] = slot;
        slot = new int[rows];
        layout[5] = slot;
        return layout;
    }

    /**
     * Axis 0 sets a column width and axis 1 a row height; offsets stay stale until computeOffsets
     * runs.
     */
    public static void setCell(int[][] grid, int axis, int index, int value) {
        grid[axis + 2][index] = value;
    }

    public static void setOrigin(int[][] grid, int x, int y) {
        grid[1][0] = x;
        grid[1][1] = y;
    }

    /**
     * Offsets are running sums of the sizes before each cell, and the last offset plus the last
     * size is stored as the total in grid[1][2] or grid[1][3]. Widths 34, 132, 34 give offsets 0,
     * 34, 166 and total 200. Each axis needs at least one cell, since the total reads index count
     * - 1.
     */
    public static void computeOffsets(int[][] grid) {
        for (int axis = 0; axis < 2; axis++) {
            int count = grid[0][axis];
            grid[axis + 4][0] = 0;
            int i = 1;
            for (; i < count;) {
                grid[axis + 4][i] = grid[axis + 4][i - 1] + grid[axis + 2][i - 1];

                i++;
            }

            grid[1][axis + 2] = grid[axis + 4][count - 1] + grid[axis + 2][count - 1];
        }
    }

    /**
     * Works on the row count and row heights only. Free space is total minus the current sum of
     * heights; when there is none, neither sizes nor offsets change.
     */
    public static void distributeSpace(int[][] grid, int axis, int[] weights, int total) {
        int required = 0;
        int rowCount = grid[0][1];
        int weightSum = 0;

        for (int i = 0; i < rowCount; i++) {
            weightSum += weights[i];
            required += grid[3][i];
        }

        int remaining = total - required;
        if (remaining <= 0)
            return;

        // positive weights share the free space, negative ones are fixed sizes
        for (int i = 0; i < rowCount; i++) {
            int allotted = 0;
            if (weights[i] > 0) {
                // weightSum shrinks along with each share, so rounding leftovers go to later rows:
                // 10 free with weights 1, 1, 1 gives 3, 3 and 4.
                allotted = (remaining * weights[i]) / weightSum;

                weightSum -= weights[i];
            } else {
                allotted = -weights[i];
            }

            grid[3][i] += allotted;
            remaining -= allotted;
        }

        computeOffsets(grid);
    }

    public static int getColumnCount(int[][] grid) {
        return grid[0][0];
    }

    public static int getRowCount(int[][] grid) {
        return grid[0][1];
    }

    public static void fillSizes(int[][] grid, int axis, int value) {
        int count = grid[0][axis];

        for (int i = 0; i < count; i++) {

            grid[axis + 2][i] = value;
        }
    }

    /**
     * Growable int list: slot 0 {count}, slot 1 a buffer with capacity 4.
     */
    public static int[][] createGrid() {
        int grid[][] = new int[][]{
                new int[1],
                new int[4]
        };
        return grid;
    }

    /**
     * The count is raised first and the buffer doubles until it fits, so a fifth value grows
     * capacity 4 to 8.
     */
    public static void appendValue(int[][] list, int value) {
        list[0][0]++;
        int count = list[0][0];
        if (count > list[1].length) {
            int capacity = list[1].length;
            while (capacity < count)
                capacity <<= 1;

            int newBuf[] = new int[capacity];
            GameCore.arraycopy(list[1], 0, newBuf, 0, list[1].length);
            list[1] = newBuf;
        }
        count = list[0][0];
        list[1][count - 1] = value;
    }

    /**
     * Returns a new array of exactly count values.
     */
    public static int[] toArray(int[][] list) {
        int arr[] = new int[list[0][0]];
        GameCore.arraycopy(list[1], 0, arr, 0, list[0][0]);
        return arr;
    }

    /**
     * Empties a list by zeroing its count; stored references stay until overwritten.
     */
    public static void resetCount(Object[] list) {
        int[] metaInfo = (int[]) (list[0]);
        metaInfo[0] = 0;
    }

    private static int getCount(Object[] list) {
        int metaInfo[] = (int[]) (list[0]);
        return metaInfo[0];
    }

    /**
     * Adds newCount to the stored count and returns the result.
     */
    private static int addToCount(Object[] list, int newCount) {
        int metaInfo[] = (int[]) (list[0]);
        metaInfo[0] += newCount;
        return metaInfo[0];
    }

    /**
     * Appends and returns the new element's index; a full table is replaced by one twice as large
     * with the old elements copied over.
     */
    public static int addElement(Object[] list, Object element) {
        int count = 0;

        Object[] tableInfo = (Object[]) (list[1]);
        count = getCount(list);
        int tableSize = tableInfo.length;
        if (count == tableSize) {
            int newSize = count << 1;
            Object grown[] = new Object[newSize];
            GameCore.arraycopy(list[1], 0, grown, 0, getCount(list));
            list[1] = grown;
        }
        int index = getCount(list);
        tableInfo = (Object[]) (list[1]);
        tableInfo[index] = element;
        addToCount(list, 1);
        return index;
    }

    public static int getSize(Object[] list) {
        return getCount(list);
    }

    public static Object getElement(Object[] list, int index) {
        // negative indices count from the end
        if (index < 0) {
            index = getCount(list) + index;
        }
        Object tableInfo[] = (Object[]) (list[1]);
        return tableInfo[index];
    }

    /**
     * Shifts later elements left by one, lowers the count and nulls the freed last slot. Example:
     * with count 3, removing index 0 moves slots 1 and 2 to 0 and 1 and nulls slot 2.
     */
    public static Object removeElement(Object[] list, int index) {
        Object tableInfo[] = (Object[]) (list[1]);
        if (index < 0) {
            index = getCount(list) + index;
        }
        Object removed = tableInfo[index];
        int count = getCount(list);
        GameCore.arraycopy(tableInfo, index + 1, tableInfo, index,
                count - index - 1);
        count = addToCount(list, -1);
        tableInfo[count] = null;
        return removed;
    }

    public static void removeRange(Object[] list, int fromIndex, int toIndex) {
        Object[] tableInfo = (Object[]) (list[1]);

        int count = getCount(list);
        GameCore.arraycopy(tableInfo, toIndex + 1, tableInfo, 1,
                count - toIndex);
        addToCount(list, -toIndex);
        count = getCount(list);
        // Every slot from the new count to the end of the table is set to null.
        for (int i = count; i < tableInfo.length; i++) {
            tableInfo[i] = null;
        }

    }

    /**
     * Object list: slot 0 {count}, slot 1 the element table, starting with 8 slots.
     */
    public static Object[] createList() {

        int metaInfo[] = new int[1];

        Object tableInfo[] = new Object[8];
        Object[] list = new Object[]{metaInfo, tableInfo};

        return list;
    }

    /**
     * Creates the string table with one entry per slot flag in state[1]; addString writes into it,
     * so this must run before the first addString.
     */
    public static Object[] allocateStrings(Object[] state) {
        String[] values = new String[((int[]) (state[1])).length];
        state[2] = values;
        return state;
    }

    /**
     * Sets state[0][1], the font id the measuring methods read, and state[0][2] to 1.
     */
    public static Object[] resetScale(Object[] state, int scale) {
        ((int[]) (state[0]))[1] = 1;
        ((int[]) (state[0]))[2] = 1;

        return state;
    }

    /**
     * String-list state: 0 meta ints, where [0] is the count, [1] the font id and [3] the selected
     * index; 1 thirty slot flags, non-zero when a slot is used; 2 the strings; 4 and 5 optional
     * int arrays that clearStrings zeroes when present.
     */
    public static Object[] createGridState(int bufferSize) {

        Object[] gridState = new Object[]{new int[6], new int[30], null, null, null, null};
        return gridState;
    }

    public static int getSelectedIndex(Object[] state) {
        return ((int[]) (state[0]))[3];
    }

    /**
     * Moves the selection by dir only if the result stays within 0..count-1; with count 3 and
     * index 2, dir +1 is refused and returns false.
     */
    public static boolean moveSelection(Object[] state, int dir) {
        boolean moved = false;
        if (dir != 0) {
            int newIndex = ((int[]) (state[0]))[3] + dir;
            if (newIndex >= 0 && newIndex < ((int[]) (state[0]))[0]) {
                ((int[]) (state[0]))[3] = newIndex;

                moved = true;
            }
        }

        return moved;
    }

    /**
     * Widest of the first count strings, measured in the meta font.
     */
    public static int maxLineWidth(Object[] state) {
        int maxW = 0;
        for (int i = 0; i < ((int[]) (state[0]))[0]; i++) {
            int w = ScreenGraphics.getStringWidth(((int[]) (state[0]))[1], ((String[]) (state[2]))[i]);
            if (w > maxW)
                maxW = w;

        }

        return maxW;
    }

    /**
     * Rect of the selected line relative to the list top: y is the selected index times the font
     * height, and width is the widest line.
     */
    public static void computeMetrics(Object[] state, int rect[]) {
        int fontH = ScreenGraphics.getFontHeight(((int[]) (state[0]))[1]);
        rect[0] = 0;
        rect[1] = ((int[]) (state[0]))[3] * fontH;
        rect[2] = maxLineWidth(state);
        rect[3] = fontH;
    }

    /**
     * Clears slots from the highest index down, zeroing the flag, the string and any optional
     * values of each.
     */
    public static void clearStrings(Object[] state) {
        while (((int[]) (state[0]))[0]-- > 0) {
            int i = ((int[]) (state[0]))[0];
            ((int[]) (state[1]))[i] = 0;
            if (state[2] != null) {
                ((String[]) (state[2]))[i] = null;
            }
            if (state[4] != null) {
                ((int[]) (state[4]))[i] = 0;
            }
            if (state[5] != null) {
                ((int[]) (state[5]))[i] = 0;
            }
        }
    }

    /**
     * Takes the first slot whose flag is 0, marks it 2 and raises count to cover it; the search
     * has no bound, so a free slot must exist in the flag array. Flags {2, 0, 2} with count 3
     * return 1 and leave count 3.
     */
    public static int addString(Object[] state, String text, int newPosX, int newPosY) {
        int i = 0;
        for (i = 0; ((int[]) (state[1]))[i] != 0; ) {
            i++;
        }

        ((int[]) (state[1]))[i] = 2;
        if (((int[]) (state[0]))[0] < i + 1) {
            ((int[]) (state[0]))[0] = i + 1;
        }

        ((String[]) (state[2]))[i] = text;

        return i;
    }

    public static void setSelectedIndex(Object[] state, int index) {
        ((int[]) (state[0]))[3] = index;

    }

    /**
     * 0x4 when there are lines above the selection and 0x8 when there are lines below; these match
     * the vertical bits of paintWidget's arrow mask. Count 3 with selection 1 gives 0xC.
     */
    public static int getScrollFlags(Object[] state) {
        int select = ((int[]) (state[0]))[3];

        int flags = 0;
        if (select > 0) {
            flags = 0x4;
        }
        if (select < ((int[]) (state[0]))[0] - 1)
            flags |= 0x8;

        return flags;
    }

    public static int getCapacity(Object[] state) {
        return ((int[]) (state[0]))[0];
    }

    /**
     * Rect of line number line inside bounds: one font height tall and as wide as bounds.
     */
    public static void computeRect(Object[] state, int rect[], int bounds[], int line) {
        int fontH = ScreenGraphics.getFontHeight(((int[]) (state[0]))[1]);
        rect[0] = bounds[0];
        rect[1] = bounds[1] + line * fontH;
        rect[2] = bounds[2];
        rect[3] = fontH;
    }

    public static String getString(Object[] state, int index) {
        String strings[] = (String[]) (state[2]);
        return strings[index];
    }

    /**
     * Height of all count lines in the meta font.
     */
    public static int totalHeight(Object[] state) {
        int fontH = ScreenGraphics.getFontHeight(((int[]) (state[0]))[1]);
        int count = ((int[]) (state[0]))[0];
        int total = fontH * count;
        return total;
    }

    /**
     * Scroll table slots: 0 current offset, 1 target offset (both fixed point), 2 range origin and
     * extent (fixed), 3 view origin and size, 4 content size.
     */
    public static int[][] createTable() {
        int table[][] = new int[5][];

        int offset[] = new int[2];
        table[0] = offset;
        int targetOffset[] = new int[2];
        table[1] = targetOffset;
        int range[] = new int[4];
        table[2] = range;
        int viewBounds[] = new int[4];
        table[3] = viewBounds;
        int contentSize[] = new int[2];
        table[4] = contentSize;
        return table;
    }

    /**
     * Returns the view rect slot {x, y, width, height} of a scroll table itself, so writes through
     * it change the table.
     */
    public static int[] getRowSizes(int[][] table) {
        return table[3];
    }

    /**
     * Stores the content size and rebuilds the scroll range from it and the view size in
     * table[3][2..3]. Content smaller than the view gives a range of (diff/2, 0), which centres
     * it. Larger content gives a range of (0, diff). Both are stored shifted to fixed point, and
     * position and target reset to the range start.
     */
    public static void setContentSize(int[][] table, int contentWidth, int contentHeight) {
        table[4][0] = contentWidth;
        table[4][1] = contentHeight;

        for (int axis = 0; axis < 2; axis++) {
            // Example: view height 60 with content 100 gives the range (0, 40); content 20 gives
            // origin -20 and extent 0, so the content is drawn 20 pixels down, centred.
            int diff = table[4][axis] - table[3][axis + 2];
            if (diff < 0) {
                table[2][axis] = diff >> 1;
                table[2][axis + 2] = 0;
            } else {
                table[2][axis] = 0;
                table[2][axis + 2] = diff;
            }

            table[2][axis] <<= 13;
            table[2][axis + 2] <<= 13;

            table[1][axis] = table[2][axis];

        }
        table[0][0] = table[1][0];
        table[0][1] = table[1][1];
    }

    /**
     * The draw position is the view origin minus the scroll offset, so a positive offset
     * scrolls the content up or left. The size is the content size.
     */
    public static int[] getCurrentBounds(int[][] table, int[] output) {
        output[0] = table[3][0] - fixedToInt(table[0][0]);
        output[1] = table[3][1] - fixedToInt(table[0][1]);
        output[2] = table[4][0];
        output[3] = table[4][1];
        return output;
    }

    /**
     * Returns false without moving when the offset already equals the target, and true after
     * taking one step.
     */
    public static boolean updateTowards(int[][] table, int step) {
        boolean done = table[0][0] == table[1][0] &&
                table[0][1] == table[1][1];
        if (done) {
            return false;
        }

        moveTowards(table[0], table[1], step, 8192);

        return true;
    }

    /**
     * Sets the target so the view centre lands on the rect centre, in fixed point, and then
     * clamps it to the scroll range. It does not move the current position.
     */
    public static void centerOn(int[][] table, int[] contentRect) {
        int cx = contentRect[0] + (contentRect[2] >> 1);
        int cy = contentRect[1] + (contentRect[3] >> 1);

        // table[3][2..3] is the view size here, the same slots setContentSize
        // measures against.
        table[1][0] = cx - (table[3][2] >> 1);
        table[1][1] = cy - (table[3][3] >> 1);

        table[1][0] <<= 13;
        table[1][1] <<= 13;

        clampToRange(table[1], table[2]);
    }

    /**
     * Same bounded step as moveSelection, applied to a bare {count, index} pair.
     */
    public static boolean moveIndex(int[] state, int dir) {
        boolean moved = false;
        if (dir != 0) {
            int newIndex = state[1] + dir;
            if (newIndex >= 0 && newIndex < state[0]) {
                state[1] = newIndex;

                moved = true;
            }
        }

        return moved;
    }

    /**
     * Fading value: 0 the maximum, 1 the target in whole units, 2 the current value in fixed
     * point.
     */
    public static int[] createWithValue(int value) {

        int fixed[] = new int[4];
        fixed[0] = value;
        return fixed;
    }

    /**
     * Sets target and current together, so the value jumps without fading.
     */
    public static void setFixedValue(int[] fixed, int value) {
        fixed[1] = value;
        fixed[2] = value << 13;
    }

    /**
     * Returns the current value in fixed point, not in whole units.
     */
    public static int getValue(int[] fixed) {

        return fixed[2];
    }

    public static int getMax(int[] fixed) {

        return fixed[0];
    }

    /**
     * One fade step: lerp covers 1/16 of the remaining distance plus 512, and returns the target
     * exactly once a step would reach or pass it.
     */
    public static void updateFade(int[] fixed) {

        int current = fixed[2];
        int target = toFixed(fixed[1]);
        int blend = lerp(current, target, 512, 512);
        fixed[2] = blend;
    }

    /**
     * Greedy wrap. A line breaks at a newline, or when the next character would exceed maxWidth, in
     * which case it breaks at the last space if one exists. An over-wide character with no earlier
     * space ends the line before it and begins the next line; at the start of a line it stands
     * alone on it, so the loop always advances. Empty text gives an empty array.
     */
    public static String[] wrapLines(String text, int font, int maxWidth) {
        Object[] lines = createList();

        int len = text.length();
        int index = 0;
        while (index < len) {
            int lineWidth = 0;
            int bestBreak = 0;
            int i = index;
            for (; i < len;) {
                char ch = text.charAt(i);
                if (ch == '\n')
                    break;
                // bestBreak holds the last space seen on this line; it is reset to 0 for every
                // line, and 0 means none.
                if (ch == ' ')
                    bestBreak = i;

                lineWidth += ScreenGraphics.getCharWidth(font, ch);
                if (lineWidth > maxWidth) {
                    // Example with 6-pixel characters and maxWidth 30: in "ab cd ef" the space at
                    // index 5 brings the width to 36, so the line breaks there as "ab cd" and the
                    // next line starts at "ef".
                    if (bestBreak > 0)
                        i = bestBreak;
                    else if (i == index)
                        i++;

                    break;
                }
                i++;
            }

            String line = text.substring(index, i);
            addElement(lines, line);
            index = i;
            // skip the separators before the next line
            for (; index < len;) {
                char ch = text.charAt(index);
                // Runs of spaces and newlines are consumed together, so blank lines are not kept
                // as empty strings.
                if (ch != ' ' && ch != '\n')
                    break;

                index++;
            }

        }
        // The list is copied into a String array of exactly the line count.
        int count = getCount(lines);
        String result[] = new String[count];
        for (int i = 0; i < count; i++) {
            String line = (String) getElement(lines, i);

            result[i] = line;
        }
        return result;
    }

    /**
     * Saves the device clip into the slot at clipDepth and moves the depth up; each push must be
     * matched by popClip, which reapplies that slot.
     */
    public static int[] pushClip() {
        int saved[] = clipStack[clipDepth++];

        saved[0] = ScreenGraphics.getClipX();
        saved[1] = ScreenGraphics.getClipY();
        saved[2] = ScreenGraphics.getClipWidth();
        saved[3] = ScreenGraphics.getClipHeight();
        return saved;
    }

    public static void applyClip(int[] rect) {
        ScreenGraphics.setClip(rect[0], rect[1],
                rect[2], rect[3]);

    }

    public static void popClip() {
        applyClip(clipStack[--clipDepth]);
    }

    /**
     * f is the weight of c2 out of 256: 0 gives c1 and 256 gives c2. Red and blue are blended in
     * one multiply under mask 0xFF00FF and green separately, since each product stays inside its
     * own 16-bit lane. Black and white at 128 give 0x7F7F7F.
     */
    public static int blendColor(int c1, int c2, int f) {
        int inverse = 256 - f;
        return
                ((((c1 & 0xFF00FF) * inverse + (c2 & 0xFF00FF) * f) & 0xFF00FF00)
                        | (((c1 & 0x00FF00) * inverse + (c2 & 0x00FF00) * f) & 0x00FF0000)) >> 8;
    }

    /**
     * Spreads the colours evenly over 0..max; pos is the position in segments with 8 fractional
     * bits. With three colours and max 100, t 25 gives pos 128, halfway between colours 0 and 1,
     * and t 50 gives exactly colours[1].
     */
    public static int interpolateGradient(int[] colors, int t, int max) {
        if (t >= max)
            return colors[colors.length - 1];

        int pos = 0;
        pos = (t * (colors.length - 1) << 8) / max;
        int idx = pos >> 8;
        return blendColor(colors[idx], colors[idx + 1], pos & 0xFF);
    }

    /**
     * Draws text in font 2 inside textClip, centred vertically. Text that fits is centred
     * horizontally; wider text is clipped horizontally and slid across according to time.
     */
    public static void drawTextScrolling(int font, String text, int textClip[],
                                         int x, int y, int textWidth, int textHeight, int time) {
        int clipWidth = textClip[2];
        int clipHeight = textClip[3];
        int left = textClip[0];
        int top = textClip[1] + verticalOffset(2, clipHeight, 4096);

        int stringWidth = ScreenGraphics.getStringWidth(2, text);

        if (stringWidth > clipWidth) {
            // restrict the horizontal clip to the text area
            int[] saved = pushClip();
            int[] clip = clipStack[clipDepth];
            GameCore.arraycopy(saved, 0, clip, 0, 4);
            int over = clip[0] + clip[2] - (left + clipWidth);
            if (over > 0)
                clip[2] -= over;
            int under = left - clip[0];
            if (under > 0) {
                clip[0] += under;
                clip[2] -= under;
            }
            if (clip[2] <= 0) {
                clipDepth--;
            } else {
                applyClip(clip);

                // text scrolls back and forth, pausing 1000 at each end
                int cycle = 1000 + (3000 * (stringWidth - clipWidth)) / (ScreenGraphics.getWidth());
                int offset = time % (cycle << 1);
                if (offset > cycle) {
                    // Past one cycle the offset is mirrored; the added 1000 makes the far end hold
                    // before the text slides back.
                    offset = (cycle << 1) + 1000 - offset;
                }
                if (offset > 1000) {
                    if (offset > cycle)
                        offset = cycle;

                    left -= ((stringWidth - clipWidth) * (offset - 1000)) / (cycle - 1000);
                }

                ScreenGraphics.drawString(2, text, left, top);
                popClip();
            }
        } else {
            // (x << 12) >> 13 halves the spare width, which centres the text.
            ScreenGraphics.drawString(2, text, left + ((clipWidth - stringWidth) << 12 >> 13), top);
        }
    }

    /**
     * scale is a fixed-point fraction of the spare height; 4096, which is 0.5, centres.
     */
    private static int verticalOffset(int font, int height, int scale) {
        return (height - ScreenGraphics.getFontHeight(font)) * scale >> 13;
    }

    /**
     * Same as verticalOffset, applied to the spare width left by the string.
     */
    public static int horizontalOffset(String text, int font, int width, int scale) {
        return (width - ScreenGraphics.getStringWidth(font, text)) * scale >> 13;
    }

    /**
     * With a null clip, x and y are kept and the whole screen is the area; otherwise the clip's
     * corner and size replace them. The text is centred in that area in font 1.
     */
    public static void drawText(int font, String text, int textClip[],
                                int x, int y, int textWidth, int textHeight) {
        int clipWidth;
        int clipHeight;
        if (textClip == null) {
            clipWidth = ScreenGraphics.getWidth();
            clipHeight = ScreenGraphics.getHeight();
        } else {
            x = textClip[0];
            y = textClip[1];
            clipWidth = textClip[2];
            clipHeight = textClip[3];
        }

        ScreenGraphics.drawString(1, text, x + horizontalOffset(text, 1, clipWidth, 4096),
                y + verticalOffset(1, clipHeight, 4096));
    }

    public static int keyToDirection(int keyCode) {
        // keypad '2' moves up, '8' moves down
        int dir = 0;
        if (keyCode == Canvas.KEY_NUM2)
            return -1;
        if (keyCode == Canvas.KEY_NUM8)
            return 1;

        return dir;
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    public static final int abs(int x) {
        return x < 0 ? -x : x;
    }

    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * Each round searches from the start for the first match, replaces it, and repeats until none
     * is found.
     */
    public static void replaceAll(StringBuffer sb, String find, String replace) {
        while (true) {
            int findLen = find.length();
            int last = sb.length() - findLen + 1;
            int pos = -1;
            search:
            for (int i = 0; i < last; i++) {
                for (int j = 0; j < findLen; j++) {
                    if (sb.charAt(i + j) != find.charAt(j))
                        continue search;
                }
                pos = i;
                break;
            }
            if (pos < 0)
                return;
            sb.delete(pos, pos + find.length());

            sb.insert(pos, replace);
        }
    }

    public static void replaceWithInt(StringBuffer sb, String find, int value) {
        replaceAll(sb, find, Integer.toString(value));
    }

    public static int[] makePoint(int newX, int newY) {
        int v[] = new int[]{newX, newY};

        return v;
    }

    /**
     * Scales the fixed-point vector to length 1.0; a zero vector stays zero because fixedDivide
     * returns 0 for a zero numerator.
     */
    public static void normalize(int[] vector) {
        int length = sqrtFixed(fixedMultiply(vector[0], vector[0]) + fixedMultiply(vector[1], vector[1]));

        vector[0] = fixedDivide(vector[0], length);

        vector[1] = fixedDivide(vector[1], length);
    }

    public static int[] copyPoint(int[] point) {
        int v[] = new int[]{point[0], point[1]};

        return v;
    }

    public static void addPoints(int[] dst, int[] src) {
        dst[0] = dst[0] + src[0];
        dst[1] = dst[1] + src[1];
    }

    public static int[] createPoint(int newX, int newY) {
        int v[] = new int[]{newX, newY};

        return v;
    }

    public static int[] subtractPoints(int[] a, int[] b) {
        int v[] = new int[]{a[0] - b[0], a[1] - b[1]};

        return v;
    }

    /**
     * Euclidean length in fixed point, from fixed-point squares.
     */
    public static int vectorLength(int[] a) {
        return sqrtFixed(fixedMultiply(a[0], a[0]) +
                fixedMultiply(a[1], a[1]));
    }

    public static void normalizeVector(int[] vector) {
        int length = vectorLength(vector);

        vector[0] = fixedDivide(vector[0], length);

        vector[1] = fixedDivide(vector[1], length);
    }

    /**
     * scale is fixed point, so 4096 halves the vector.
     */
    public static void scaleVector(int[] vector, int scale) {
        vector[0] = fixedMultiply(vector[0], scale);
        vector[1] = fixedMultiply(vector[1], scale);
    }

    public static void addVector(int[] base, int[] delta) {
        base[0] = base[0] + delta[0];
        base[1] = base[1] + delta[1];
    }

    /**
     * The range holds {origin x, origin y, extent x, extent y}; each coordinate is clamped into
     * origin..origin + extent.
     */
    private static void clampToRange(int[] position, int[] table) {
        int bound = 0;
        for (int i = 0; i < 2; ++i) {
            bound = table[i];
            if (position[i] < bound) {
                position[i] = bound;
            } else {
                bound = table[i] + table[i + 2];
                if (position[i] > bound) {
                    position[i] = bound;
                }
            }
        }
    }

    /**
     * Moves each component by the same fraction of its distance, so all arrive together. The
     * fraction is threshold plus 8192 / largest, which adds about one whole unit along the longest
     * axis; once it reaches 1.0 the target is copied exactly.
     */
    public static final void moveTowards(int[] current, int[] target, int threshold, int linearMult) {
        int length = current.length;
        int largest = 0;
        int i = 0;
        while (i < length) {
            int diff = abs(target[i] - current[i]);
            if (diff > largest) {
                largest = diff;
            }
            ++i;
        }
        // fraction of the remaining distance to cover this step
        int step = threshold + fixedDivide(8192, largest);
        // Example: largest 81920 (10 units) and threshold 512 give fixedDivide 819 and step 1331,
        // so that axis moves 81920 * 1331 >> 13 = 13310. With largest 8192 the step is 8704, so
        // the target is copied.
        if (step >= 8192) {
            i = 0;
            while (i < length) {
                current[i] = target[i];
                ++i;
            }
        } else {
            i = 0;
            while (i < length) {
                current[i] += fixedMultiply(step, target[i] - current[i]);
                ++i;
            }
        }
    }

    /**
     * Moves current toward target by perc times the remaining distance plus the constant
     * accelMult, and never overshoots. With perc 512 and accelMult 512, going from 0 to 81920
     * gives a first step of 5120 + 512 = 5632.
     */
    public static final int lerp(int current, int target, int perc, int accelMult) {
        int distance = target - current;
        int sign = distance == 0 ? 0 : distance < 0 ? -1 : 1;
        distance = sign * distance;
        int step = fixedMultiply(perc, distance);
        step += accelMult;
        if (step >= distance) {
            return target;
        }
        return current + sign * step;
    }


    private static int getTextHeight(Object[] textState) {
        int metrics[] = (int[]) (textState[0]);
        return metrics[3];
    }

    public static int getLineHeight(Object[] textState) {
        int metrics[] = (int[]) (textState[0]);
        int fontId = metrics[0];
        return ScreenGraphics.getFontHeight(fontId);
    }

    public static String getStringAt(Object[] textState, int index) {
        String lines[] = (String[]) (textState[2]);
        String ret = null;
        if (index >= lines.length)
            ret = null;
        else
            ret = lines[index];
        return ret;
    }

    // fixed-point helpers: 13 fractional bits, 8192 == 1.0
    public static final int fixedToInt(int n) {
        return n < 0 ? -(-n >> 13) : n >> 13;
    }

    public static final int toFixed(int n) {
        return n < 0 ? -(-n << 13) : n << 13;
    }

    /**
     * Returns n / d in fixed point. A zero divisor saturates to plus or minus Integer.MAX_VALUE by
     * the sign of n. Signs are stripped first and restored at the end, so the shifts act on
     * magnitudes.
     */
    public static final int fixedDivide(int n, int d) {
        if (n == 0) {
            return 0;
        }
        if (d == 0) {
            if (n < 0) {
                return -Integer.MAX_VALUE;
            }
            return Integer.MAX_VALUE;
        }
        boolean negNumerator = false;
        boolean negDivisor = false;
        if (n < 0) {
            negNumerator = true;
            n = -n;
        }
        if (d < 0) {
            negDivisor = true;
            d = -d;
        }
        int lead = 0;
        int trail = 0;
        // lead counts the shifts that bring the numerator's top bit to bit 30, keeping as many
        // quotient bits as possible through the integer divide.
        while ((n & 0x40000000 >> lead) == 0) {
            lead++;
        }
        // Strips trailing zero bits from the divisor; the shift count netShift then restores the
        // 13 fractional bits. Example: 8192/16384 gives lead=17, trail=14, n=1073741824/1,
        // netShift=-18, so n>>18 = 4096, which is 0.5.
        while ((d & 0x00000001 << trail) == 0) {
            trail++;
        }
        n <<= lead;
        d >>= trail;
        int netShift = 13 - (lead + trail);
        n /= d;
        if (netShift > 0) {
            n <<= netShift;
        } else {
            n >>= -netShift;
        }
        if (negNumerator ^ negDivisor) {
            n = -n;
        }
        return n;
    }

    /**
     * The product is formed in 64 bits so the intermediate cannot overflow; the shift rounds
     * toward negative infinity before the cast back to int.
     */
    public static final int fixedMultiply(int n, int m) {
        return (int) ((long) n * (long) m >> 13);
    }

    public static final int sinFixed(int angle) {
        // % keeps the sign of angle, so a negative remainder is brought into range by adding the
        // modulus.
        angle %= 0xc90e;
        if (angle < 0) {
            angle += 0xc90e;
        }
        int signum = 1;
        // Folds the angle into the first quadrant and records the sign in signum, because the
        // polynomial below only holds near zero.
        if (angle > 0x3243 && angle <= 0x6487) {
            angle = 0x6487 - angle;
        } else if (angle > 0x6487 && angle <= 0x6487 + 0x3243) {
            angle -= 0x6487;
            signum = -1;
        } else if (angle > 0x6487 + 0x3243) {
            angle = 0xc90e - angle;
            signum = -1;
        }
        int squared = fixedMultiply(angle, angle);
        // Odd polynomial in angle evaluated Horner-style with the fixed coefficients. Its accuracy
        // has only been shown for the folded range.
        return signum * fixedMultiply(fixedMultiply(fixedMultiply(62, squared) - 1360, squared) + 8192, angle);
    }

    public static final int sqrtFixed(int x) {
        // Newton iteration with the starting guess (x+1)/2 and a fixed 8 rounds. Very large or
        // very small inputs may not converge in 8 rounds. x of 0 yields a small positive value,
        // not exactly 0, because fixedDivide(0, guess) is 0 and each step halves guess.
        int guess = x + 8192 >> 1;
        for (int j = 0; j < 8; j++) {
            guess = guess + fixedDivide(x, guess) >> 1;
        }
        return guess;
    }

    public static final int cosFixed(int angle) {
        return sinFixed(0x3243 - angle);
    }

    /**
     * Coefficients of the even polynomial in expFixed; the last is 0, so its term adds nothing.
     */
    private static final int EXP_COEFFS[] = new int[]{1365, -23, 0};

    public static final int expFixed(int n) {
        if (n == 0) {
            return 8192;
        }
        boolean negative = n < 0;
        // Rounds n divided by the constant to the nearest whole fixed number: adding 4096 is +0.5
        // and the mask clears the fraction. This whole number exponent then becomes the
        // power-of-two shift below.
        int exponent = fixedMultiply(negative ? -n : n, 11818) + 4096;
        // Example n = 8192: 8192 * 11818 >> 13 = 11818, plus 4096 is 15914, masked to 8192, so the
        // shift is 1 and power is 16384.
        exponent &= 0xffffe000;
        if (negative) {
            exponent = -exponent;
        }
        // r is the remainder left after the whole part; the rational approximation in expR handles
        // only this small remainder.
        int r = n - fixedMultiply(exponent, 0x162e);
        int rSquared = fixedMultiply(r, r);
        int poly = 16384 + fixedMultiply(rSquared, EXP_COEFFS[0] + fixedMultiply(rSquared, EXP_COEFFS[1] + fixedMultiply(rSquared, EXP_COEFFS[2])));
        int expR = 8192 + fixedDivide(fixedMultiply(16384, r), poly - r);
        int power;
        if (exponent < 0) {
            // A negative exponent shifts right, so power reaches 0 once the shift is 14 or more.
            power = 8192 >> (-exponent >> 13);
        } else {
            power = 8192 << (exponent >> 13);
        }
        return fixedMultiply(power, expR);
    }

    /**
     * Saved clip rects for pushClip and popClip, 20 deep; paintWidget and drawTextScrolling also
     * write the slot just above the top as scratch.
     */
    private static int clipStack[][] = new int[20][4];
    /**
     * Index of the next free slot in clipStack.
     */
    private static int clipDepth = 0;

    /**
     * Scratch rect shared by every widget: layoutWidget leaves the content area in it, and
     * wrapText and paintWidget overwrite it with inner-grid cells.
     */
    private static int clipBounds[] = new int[4];
}
