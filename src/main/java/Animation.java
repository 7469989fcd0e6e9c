import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The form and dialog widget: a title (text and icon, or an ImageSet when customTitle) over a
 * column of items. An item is a plain entry (style 0 selectable, 1 static text), a choice (a
 * label and values, changed with left and right) or a slider (steps 0 to steps - 1). Text wraps
 * to the width, and the two characters backslash and n break a line. Content taller than the
 * form scrolls.
 *
 * Keys come in through onKey and their results are answered by the next handleKey: {0, command}
 * for a soft key, {1, flag} for an activated item (fire, or left and right on a choice or a
 * slider). A soft key of 0 on the left is OK: it activates the focused item, and show() offers
 * it only when the form has one; any other soft key of 0 is none. The device shows the soft keys
 * as commands, registered by show().
 */
public final class Animation {
    /** kind: setup's first argument, 0 a list, 1 a text page; scrollMode is the same value */
    int kind, formType, scrollMode, selectedIndex, itemCount;
    /** itemValues and alignments are one array of item flags; 1 centres the item */
    int[] itemValues, alignments, optionValues, itemWidths, itemRects;
    int[] softKeys = new int[2];
    ImageSet[] itemImageSets, choiceImageSets;
    ImageSet titleImage;
    boolean customTitle, titleHidden, bordered;
    int titleWidth, titlePadding, totalWidth, columnWidth, contentHeight, visibleHeight, totalHeight, lineHeight, rowHeight;

    private static final BitmapFont TITLE_FONT = systemFont(Font.STYLE_BOLD);
    private static final BitmapFont ITEM_FONT = systemFont(Font.STYLE_PLAIN);

    private BitmapFont titleFont = TITLE_FONT, itemFont = ITEM_FONT, valueFont = ITEM_FONT;
    private String titleText;
    private Image titleIcon;
    private int titleAlign, titleHeight;
    private String[] titleLines;
    /** Per item: -1 empty, 0 selectable entry, 1 static text, 2 choice, 3 slider */
    private int[] styles;
    private int[] flags, steps;
    private String[] texts;
    private String[][] lines, choices;
    private Image[][] icons, choiceIcons;
    private int x, y, width, height, scrollY;
    private int[] pending;

    private static BitmapFont systemFont(int style) {
        try {
            return new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_MEDIUM), 0xFFFFFF, 0x1E3C78);
        } catch (IOException e) {
            return null;
        }
    }

    /** Makes itemCount empty items; style is not used (a popup's border comes from setLayout) */
    void setup(int kind, int itemCount, int style) {
        // A list scrolls by focus and a text page by lines, and scrollMode always equals kind.
        this.kind = scrollMode = kind;
        this.itemCount = itemCount;
        // Nothing is focused until show() picks the first selectable item.
        selectedIndex = -1;
        styles = new int[itemCount];
        flags = new int[itemCount];
        steps = new int[itemCount];
        // Both names point at one array, so setting bit 1 through either of them centres the item
        // in layout.
        itemValues = alignments = new int[itemCount];
        optionValues = new int[itemCount];
        itemWidths = new int[itemCount];
        // Four ints per item, at i * 4 to i * 4 + 3: x, y, width and height.
        itemRects = new int[itemCount << 2];
        texts = new String[itemCount];
        lines = new String[itemCount][];
        choices = new String[itemCount][];
        icons = new Image[itemCount][];
        choiceIcons = new Image[itemCount][];
        itemImageSets = new ImageSet[itemCount];
        choiceImageSets = new ImageSet[itemCount];
        // Unset items stay -1: they get a zero-sized rect, are never painted and are never
        // focused.
        for (int i = 0; i < itemCount; i++) {
            styles[i] = -1;
        }
    }

    /**
     * Styles 0 and 1 come through here; setChoice and setSlider pass 2 and 3. The index must be
     * below the itemCount of setup.
     */
    void setItem(int index, int style, String text, Image[] icons, int flag) {
        styles[index] = style;
        texts[index] = text;
        this.icons[index] = icons;
        flags[index] = flag;
    }

    /**
     * choices must hold at least one value, because painting reads
     * choices[index][optionValues[index]] and that value starts at 0.
     */
    void setChoice(int index, String label, Image[] icons, String[] choices, Image[] choiceIcons, int flag) {
        setItem(index, 2, label, icons, flag);
        this.choices[index] = choices;
        this.choiceIcons[index] = choiceIcons;
    }

    /** width is the bar's width; flag is answered when the value changes, as for a choice */
    void setSlider(int index, String label, Image[] icons, int steps, int width, int flag) {
        // A slider with steps below 2 keeps its knob at the left end and its value at 0.
        setItem(index, 3, label, icons, flag);
        this.steps[index] = steps;
        itemWidths[index] = width;
    }

    void setTitle(String text, Image icon, int align) {
        titleText = text;
        titleIcon = icon;
        titleAlign = align;
    }

    /** 4 and 5 are popups (shrunk to their content on a box), 4 with a 4-pixel border */
    void setLayout(int mode) {
        formType = mode;
        // Only mode 4 gets the border; mode 5 is a popup with none.
        bordered = mode == 4;
    }

    void setFonts(BitmapFont title, BitmapFont item, BitmapFont value) {
        if (title != null) {
            titleFont = title;
        }
        if (item != null) {
            itemFont = item;
        }
        if (value != null) {
            valueFont = value;
        }
    }

    /**
     * Measures for a w by h form. Items sit in a column of columnWidth with a 4-pixel margin
     * (titlePadding counts both sides); itemRects holds x, y, width and height of each item in
     * the column, y from the top of the content. Each row is its content plus 8 pixels.
     */
    void layout(int w, int h, boolean measureOnly) {
        int border = bordered ? 4 : 0;
        titlePadding = 8;
        // Example: w 176 with a border gives totalWidth 168 and columnWidth 160.
        totalWidth = w - (border << 1);
        columnWidth = totalWidth - titlePadding;
        titleWidth = 0;
        titleHeight = 0;
        if (customTitle && titleImage != null) {
            titleWidth = titleImage.getWidth();
            titleHeight = titleImage.getHeight();
        } else {
            if (titleIcon != null) {
                titleWidth = titleIcon.getWidth();
                titleHeight = titleIcon.getHeight();
            }
            titleLines = wrap(titleText, titleFont, columnWidth);
            // The title is as wide as its widest line, or its icon if that is wider.
            titleWidth = Math.max(titleWidth, widest(titleLines, titleFont));
            titleHeight += titleLines.length * titleFont.getHeight();
        }
        // The title is hidden when there is no icon and no text, since wrap(null) gives no lines.
        // A customTitle image of height 0 also hides it.
        titleHidden = titleHeight == 0;
        if (!titleHidden) {
            // The 8-pixel gap under the title is added only when there is a title.
            titleHeight += 8;
        }
        lineHeight = itemFont.getHeight();
        rowHeight = lineHeight + 8;
        int top = 0;
        for (int i = 0; i < itemCount; i++) {
            int itemWidth = 0;
            int itemHeight = 0;
            if (styles[i] >= 0) {
                int lead = 0;
                int value = 0;
                // Only the first image of an item's icons is used.
                Image icon = icons[i] != null ? icons[i][0] : null;
                if (itemImageSets[i] != null) {
                    lead = itemImageSets[i].getWidth();
                    itemHeight = itemImageSets[i].getHeight();
                } else if (icon != null) {
                    lead = icon.getWidth();
                    itemHeight = icon.getHeight();
                }
                // A choice or a slider is at least one line tall, even with no label.
                if (styles[i] >= 2) {
                    itemHeight = Math.max(itemHeight, lineHeight);
                    if (styles[i] == 2) {
                        // Math.max keeps the width from earlier layouts, so a choice's value area
                        // never shrinks. For a slider, itemWidths is the bar width given to
                        // setSlider.
                        itemWidths[i] = Math.max(itemWidths[i], widest(choices[i], valueFont));
                        for (int j = 0; choiceIcons[i] != null && j < choiceIcons[i].length; j++) {
                            if (choiceIcons[i][j] != null) {
                                itemWidths[i] = Math.max(itemWidths[i], choiceIcons[i][j].getWidth());
                                itemHeight = Math.max(itemHeight, choiceIcons[i][j].getHeight());
                            }
                        }
                        if (choiceImageSets[i] != null) {
                            itemHeight = Math.max(itemHeight, choiceImageSets[i].getHeight());
                        }
                    }
                    // 8 pixels from the label, and for a choice 8 more on each side for its arrows
                    value = itemWidths[i] + (styles[i] == 2 ? 24 : 8);
                }
                // The 4-pixel gap after the icon is added only when a label follows it.
                if (lead > 0 && texts[i] != null) {
                    lead += 4;
                }
                // Example: column 160, a 16-pixel icon (20 with its gap) and a choice value of 64
                // leave 76 pixels for the label.
                lines[i] = wrap(texts[i], itemFont, columnWidth - lead - value);
                itemWidth = lead + widest(lines[i], itemFont) + value;
                itemHeight = Math.max(itemHeight, lines[i].length * lineHeight) + 8;
            }
            // The shift binds after the minus, so the x is (columnWidth - itemWidth) / 2. Example:
            // 160 and 100 give 30.
            itemRects[(i << 2) + 0] = (itemValues[i] & 1) != 0 ? columnWidth - itemWidth >> 1 : 0;
            itemRects[(i << 2) + 1] = top;
            itemRects[(i << 2) + 2] = itemWidth;
            itemRects[(i << 2) + 3] = itemHeight;
            top += itemHeight;
        }
        contentHeight = top;
        // The extra 8 is the 4-pixel margin above and below.
        totalHeight = titleHeight + contentHeight + 8;
        // This is the content band: the height less the border on both sides, the title and the
        // margins.
        visibleHeight = h - (border << 1) - titleHeight - 8;
        // A measure-only pass leaves position, size and scroll alone, so a form can be measured
        // before it is placed.
        if (!measureOnly) {
            x = 0;
            y = 0;
            width = w;
            height = h;
            // This keeps scrollY between 0 and contentHeight - visibleHeight. It becomes 0 when
            // everything fits, because max is applied last.
            scrollY = Math.max(0, Math.min(scrollY, contentHeight - visibleHeight));
        }
    }

    void setBounds(int x, int y, int w, int h) {
        // layout resets x and y to 0, so the position is set after it.
        layout(w, h, false);
        this.x = x;
        this.y = y;
    }

    void paint(Graphics g) {
        paintAt(g, 0, 0);
    }

    void paintAt(Graphics g, int dx, int dy) {
        int left = x + dx;
        int top = y + dy;
        int border = bordered ? 4 : 0;
        if (formType == 4 || formType == 5) {
            g.setColor(0x34D9F3);
            g.fillRect(left, top, width, height);
            g.setColor(0x1E3C78);
            // With the 4-pixel border, the inner fill is inset 2 pixels per side and leaves a
            // 2-pixel ring. In mode 5 the inner fill covers the whole box.
            g.fillRect(left + (border >> 1), top + (border >> 1), width - border, height - border);
        }
        // Content starts inside the border plus the 4-pixel margin.
        left += border + 4;
        top += border + 4;
        if (customTitle && titleImage != null) {
            titleImage.paint(g, align(left, titleAlign, titleImage.getWidth()), top);
        } else if (!titleHidden) {
            int lineY = top;
            if (titleIcon != null) {
                g.drawImage(titleIcon, align(left, titleAlign, titleIcon.getWidth()), lineY, Graphics.TOP | Graphics.LEFT);
                lineY += titleIcon.getHeight();
            }
            for (int i = 0; i < titleLines.length; i++) {
                titleFont.drawText(g, titleLines[i], align(left, titleAlign, titleFont.stringWidth(titleLines[i])), lineY, 20);
                lineY += titleFont.getHeight();
            }
        }
        top += titleHeight;
        // The caller's clip is saved here and restored once the items are drawn.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip is 4 pixels wider than the column on each side, so the focus highlight, which
        // reaches 2 past the column, is not cut.
        g.clipRect(left - 4, top, columnWidth + 8, visibleHeight);
        for (int i = 0; i < itemCount; i++) {
            if (styles[i] >= 0) {
                paintItem(g, i, left, top + itemRects[(i << 2) + 1] - scrollY);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // The bar is drawn only when the content overflows, just right of the column. Example:
        // visible 100, content 400, scrollY 150 put the thumb at 37 with length 25.
        if (contentHeight > visibleHeight) {
            g.setColor(0x1E3C78);
            g.fillRect(left + columnWidth + 1, top, 2, visibleHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(left + columnWidth + 1, top + scrollY * visibleHeight / contentHeight, 2, visibleHeight * visibleHeight / contentHeight);
        }
    }

    private int align(int left, int flags, int w) {
        // As in layout, this is (columnWidth - w) / 2 from left when bit 1 is set.
        return (flags & 1) != 0 ? left + (columnWidth - w >> 1) : left;
    }

    private void paintItem(Graphics g, int i, int left, int top) {
        int h = itemRects[(i << 2) + 3];
        int middle = top + (h >> 1);
        if (i == selectedIndex) {
            g.setColor(0xFFD23C);
            // The highlight spans the whole column, whatever the item's own width.
            g.fillRoundRect(left - 2, top + 1, columnWidth + 4, h - 2, 8, 8);
            g.setColor(0x1E3C78);
            g.drawRoundRect(left - 2, top + 1, columnWidth + 3, h - 3, 8, 8);
        }
        int itemX = left + itemRects[i << 2];
        Image icon = icons[i] != null ? icons[i][0] : null;
        if (itemImageSets[i] != null) {
            itemImageSets[i].paint(g, itemX, middle - (itemImageSets[i].getHeight() >> 1));
            itemX += itemImageSets[i].getWidth() + 4;
        } else if (icon != null) {
            g.drawImage(icon, itemX, middle, Graphics.VCENTER | Graphics.LEFT);
            itemX += icon.getWidth() + 4;
        }
        // The label lines are centred vertically in the row.
        int lineY = middle - (lines[i].length * lineHeight >> 1);
        for (int j = 0; j < lines[i].length; j++) {
            itemFont.drawText(g, lines[i][j], itemX, lineY, 20);
            lineY += lineHeight;
        }
        if (styles[i] < 2) {
            return;
        }
        int valueWidth = itemWidths[i];
        // The value is right-aligned to the column. A choice shifts 8 more to the left to make
        // room for its right arrow.
        int valueX = left + columnWidth - valueWidth;
        g.setColor(0xE06000);
        if (styles[i] == 3) {
            // The track, with the knob at the value's share of it
            g.fillRect(valueX, middle - 1, valueWidth, 3);
            // Example: a bar 60 wide with 5 steps at value 2 puts the knob at 54 * 2 / 4 = 27.
            // Math.max avoids dividing by zero when steps is 0 or 1.
            g.fillRect(valueX + (valueWidth - 6) * optionValues[i] / Math.max(1, steps[i] - 1), middle - 5, 6, 11);
            return;
        }
        valueX -= 8;
        // The arrows sit 3 to 8 pixels outside each side of the value area.
        g.fillTriangle(valueX - 8, middle, valueX - 3, middle - 5, valueX - 3, middle + 5);
        g.fillTriangle(valueX + valueWidth + 8, middle, valueX + valueWidth + 3, middle - 5, valueX + valueWidth + 3, middle + 5);
        int value = optionValues[i];
        if (choiceImageSets[i] != null) {
            choiceImageSets[i].paint(g, valueX + (valueWidth - choiceImageSets[i].getWidth() >> 1), middle - (choiceImageSets[i].getHeight() >> 1));
        }
        // The ImageSet is drawn behind. A value's own icon replaces its text.
        if (choiceIcons[i] != null && choiceIcons[i][value] != null) {
            g.drawImage(choiceIcons[i][value], valueX + (valueWidth >> 1), middle, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            valueFont.drawText(g, choices[i][value], valueX + (valueWidth - valueFont.stringWidth(choices[i][value]) >> 1), middle - (valueFont.getHeight() >> 1), 20);
        }
    }

    /** Focuses the first selectable item, scrolls to the top, drops a pending key and offers the soft keys */
    void show() {
        selectedIndex = -1;
        // The loop walks backwards, so the last assignment is the lowest focusable index. Styles
        // 0, 2 and 3 can take focus.
        for (int i = itemCount - 1; i >= 0; i--) {
            if (styles[i] == 0 || styles[i] >= 2) {
                selectedIndex = i;
            }
        }
        scrollY = 0;
        pending = null;
        Resources.clearCommands();
        for (int k = 0; k < 2; k++) {
            // The left key is offered as 0 (OK) only when an item has focus. A right key of 0 is
            // never offered.
            if (softKeys[k] != 0 || k == 0 && selectedIndex >= 0) {
                Resources.addCommand(softKeys[k], 0);
            }
        }
    }

    /** Answers the result of the keys since the last call: null, {0, command} or {1, flag} */
    int[] handleKey(int elapsed) {
        // At most one result comes back per call, and it is then cleared. elapsed is not used.
        int[] result = pending;
        pending = null;
        return result;
    }

    /** phase 0 press, 1 release, 2 repeat, 3 command (key is then a command id) */
    void onKey(int key, int phase) {
        int i = selectedIndex;
        if (phase == 3) {
            if (key == softKeys[0] || key == softKeys[1]) {
                // A key of 0 reaches here only if a slot holds 0. It activates the focused item,
                // or gives nothing when there is no focus.
                pending = key != 0 ? new int[] {0, key} : i >= 0 ? new int[] {1, flags[i]} : null;
            }
            return;
        }
        // Releases are ignored. Repeats move the focus and change values like presses do, but fire
        // acts only on a press.
        if (phase == 1) {
            return;
        }
        int c = Resources.toKeyChar(key);
        if (c == '2' || c == '8') {
            int step = c == '2' ? -1 : 1;
            if (i < 0) {
                // With nothing focused, up and down scroll by one line, clamped as in layout.
                scrollY = Math.max(0, Math.min(contentHeight - visibleHeight, scrollY + step * lineHeight));
                return;
            }
            // The focus wraps around the ends. The current item is focusable, so the loop always
            // stops, at worst back on it.
            do {
                i = (i + step + itemCount) % itemCount;
            } while (styles[i] != 0 && styles[i] < 2);
            selectedIndex = i;
            int itemTop = itemRects[(i << 2) + 1];
            int itemBottom = itemTop + itemRects[(i << 2) + 3];
            // The scroll moves just enough to show the item, aligning its top when above the view
            // and its bottom when below.
            if (itemTop < scrollY) {
                scrollY = itemTop;
            } else if (itemBottom > scrollY + visibleHeight) {
                scrollY = itemBottom - visibleHeight;
            }
        } else if (i >= 0 && styles[i] >= 2 && (c == '4' || c == '6')) {
            int count = styles[i] == 2 ? choices[i].length : steps[i];
            // Values are clamped, not wrapped. The flag is still answered when the value is
            // already at an end.
            optionValues[i] = Math.max(0, Math.min(count - 1, optionValues[i] + (c == '4' ? -1 : 1)));
            pending = new int[] {1, flags[i]};
        } else if (i >= 0 && c == '5' && phase == 0) {
            pending = new int[] {1, flags[i]};
        }
    }

    /** Lets go of the texts and images */
    void dispose() {
        titleText = null;
        titleIcon = null;
        titleImage = null;
        titleLines = null;
        texts = null;
        lines = null;
        choices = null;
        icons = null;
        choiceIcons = null;
        itemImageSets = null;
        choiceImageSets = null;
    }

    private static int widest(String[] strings, BitmapFont font) {
        int w = 0;
        // A null array measures 0.
        for (int i = 0; strings != null && i < strings.length; i++) {
            w = Math.max(w, font.stringWidth(strings[i]));
        }
        return w;
    }

    /**
     * Breaks text into lines no wider than width: at each backslash-n, then at the last space
     * that fits, or inside a word too long for a line. null gives no lines.
     */
    private static String[] wrap(String text, BitmapFont font, int width) {
        Vector found = new Vector();
        int start = 0;
        while (text != null) {
            // The marker is the two characters backslash and n, not a newline.
            int stop = text.indexOf("\\n", start);
            if (stop < 0) {
                stop = text.length();
            }
            int end = stop;
            // end never drops below start + 1, so a character wider than the line still makes a
            // line and the loop always advances.
            while (end > start + 1 && font.stringWidth(text.substring(start, end)) > width) {
                int space = text.lastIndexOf(' ', end - 1);
                // The break falls at the last space after start, else one character earlier.
                end = space > start ? space : end - 1;
            }
            found.addElement(text.substring(start, end));
            if (end < stop) {
                // The space broken at is dropped. A break inside a word keeps the next character
                // for the following line.
                start = text.charAt(end) == ' ' ? end + 1 : end;
            } else if (stop < text.length()) {
                // The two-character marker is skipped. A marker at the very end yields a final
                // empty line, and "" yields one empty line.
                start = stop + 2;
            } else {
                break;
            }
        }
        String[] result = new String[found.size()];
        found.copyInto(result);
        return result;
    }
}
