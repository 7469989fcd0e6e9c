import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The form and dialog widget (skeleton).
 */
public final class Animation {
    int kind, formType, scrollMode, selectedIndex, itemCount;
    int[] itemValues, alignments, optionValues, itemWidths, itemRects;
    int[] softKeys = new int[2];
    ImageSet[] itemImageSets, choiceImageSets;
    ImageSet titleImage;
    boolean customTitle, titleHidden, bordered;
    int titleWidth, titlePadding, totalWidth, columnWidth, contentHeight, visibleHeight, totalHeight, lineHeight, rowHeight;

    void setup(int kind, int itemCount, int style) {}
    void setItem(int index, int style, String text, Image[] icons, int flag) {}
    void setChoice(int index, String label, Image[] icons, String[] choices, Image[] choiceIcons, int flag) {}
    void setSlider(int index, String label, Image[] icons, int steps, int width, int highlight) {}
    void setTitle(String text, Image icon, int align) {}
    void setLayout(int mode) {}
    void setFonts(BitmapFont title, BitmapFont item, BitmapFont value) {}
    void layout(int w, int h, boolean measureOnly) {}
    void setBounds(int x, int y, int w, int h) {}
    void paint(Graphics g) {}
    void paintAt(Graphics g, int dx, int dy) {}
    void show() {}
    int[] handleKey(int elapsed) { return null; }
    void onKey(int key, int phase) {}
    void dispose() {}
}
