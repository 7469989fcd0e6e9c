import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenGraphics
{
    private static Image images[];
    private static BitmapFont fonts[];
    private static Graphics graphics;
    private static int canvasWidth;
    private static int canvasHeight;
    private static Graphics currentGraphics;
    private static int width;
    private static int height;
    private static int imageIndex[];
    private static short imageRects[];
    private static int clipRect[] = new int[4];

    public static int getWidth2()
    {
        return width;
    }

    public static int getHeight2()
    {
        return height;
    }

    public static void setColor(int i)
    {
        currentGraphics.setColor(i);
    }

    public static void clearCanvas()
    {
        currentGraphics.fillRect(0, 0, width, height);
    }

    public static void fillRect(int i, int j, int k, int l)
    {
        currentGraphics.fillRect(i, j, k, l);
    }

    public static void fillHLine(int i, int j, int k)
    {
        currentGraphics.fillRect(i, j, k, 1);
    }

    public static int getImageWidth(int i)
    {
        // Indexes below 273 that have a packed entry use stored values: offsets at slots 0 and 1,
        // and width and height at slots 2 and 3. Other indexes use the Image itself.
        if (i < 273 && imageIndex[i] > 0)
        {
            return imageRects[imageIndex[i] + 2];
        } else
        {
            return images[i].getWidth();
        }
    }

    public static int getImageHeight(int i)
    {
        if (i < 273 && imageIndex[i] > 0)
        {
            return imageRects[imageIndex[i] + 3];
        } else
        {
            return images[i].getHeight();
        }
    }

    public static void drawImage(int i, int j, int k)
    {
        if (i < 273 && imageIndex[i] > 0)
        {
            j += imageRects[imageIndex[i]];
            k += imageRects[imageIndex[i] + 1];
        }
        Image image = images[i];
        currentGraphics.drawImage(image, j, k, 0);
    }

    public static void releaseImage(int i)
    {
        images[i] = null;
    }

    public static int getFontHeight(int i)
    {
        return fonts[i].getHeight();
    }

    public static int getCharWidth(int i, char c)
    {
        return fonts[i].charWidth(c);
    }

    public static int getStringWidth(int i, String s)
    {
        return fonts[i].stringWidth(s);
    }

    public static void drawChar(int i, char c, int j, int k)
    {
        // The font index argument is ignored. Font 1 is always used.
        BitmapFont font = fonts[1];
        Graphics g = currentGraphics;
        int l1 = k;
        int j1 = j;
        char ac[] = {
            c
        };
        Graphics g1 = g;
        BitmapFont font1 = font;
        // A bitmap font draws one glyph by clipping to its cell and shifting the atlas image. The
        // caller's clip is restored afterward.
        if (font1.image != null)
        {
            int k3 = l1 + font1.ascent;
            int l3 = g1.getClipX();
            int i4 = g1.getClipY();
            int j4 = g1.getClipWidth();
            int k4 = g1.getClipHeight();
            int i5 = font1.glyphIndex(ac[0]);
            int k5 = font1.advances[i5];
            if (ac[0] != ' ')
            {
                int top = font1.topOffsets[i5];
                int right = l3 + j4;
                int bottom = i4 + k4;
                int i2 = Math.max(l3, j1);
                int j3 = Math.max(i4, k3 - top);
                // clip to the glyph cell inside the current clip
                int l4 = Math.max(i2, Math.min(right, j1 + k5)) - i2;
                // The clip height is clamped so a glyph never draws outside the caller's clip. A
                // glyph fully outside gets a clip size of 0.
                int j5 = Math.max(j3, Math.min(bottom, k3 - top + font1.heights[i5])) - j3;
                g1.setClip(i2, j3, l4, j5);
                // xOffsets is masked with 0xff, so it is read as unsigned (0 to 255), while
                // yOffsets is used signed.
                g1.drawImage(font1.image, j1 - (font1.xOffsets[i5] & 0xff), k3 - font1.yOffsets[i5] - top, 20);
            }
            g1.setClip(l3, i4, j4, k4);
            return;
        }
        g1.setFont(font1.font);
        int k2 = g1.getColor();
        // The shadow is drawn in four directions around a position shifted by 1,1, and the text is
        // drawn at that shifted position.
        if (font1.shadow)
        {
            j1++;
            l1++;
            g1.setColor(font1.shadowColor);
            g1.drawChar(ac[0], j1, l1 - 1, 20);
            g1.drawChar(ac[0], j1 - 1, l1, 20);
            g1.drawChar(ac[0], j1 + 1, l1, 20);
            g1.drawChar(ac[0], j1, l1 + 1, 20);
        }
        g1.setColor(font1.color);
        g1.drawChar(ac[0], j1, l1, 20);
        // The caller's colour is restored so this draw leaves no change in graphics state.
        g1.setColor(k2);
    }

    public static void drawString(int i, String s, int j, int k)
    {
        fonts[i].drawText(currentGraphics, s, j, k, 20);
    }

    public static int getClipX()
    {
        return clipRect[0];
    }

    public static int getClipY()
    {
        return clipRect[1];
    }

    public static int getClipWidth()
    {
        return clipRect[2];

    }

    public static int getClipHeight()
    {
        return clipRect[3];
    }

    /**
     * The clip is kept in clipRect so that getters can report it without asking Graphics.
     */
    public static void setClip(int i, int j, int k, int l)
    {
        clipRect[0] = i;
        clipRect[1] = j;
        clipRect[2] = k;
        clipRect[3] = l;
        applyClip();
    }

    private static void applyClip()
    {
        currentGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }

    protected static Image getImage(int i)
    {
        return images[i];
    }

    /**
     * Parses records of 5 ints: an image id, then x offset, y offset, width and height. Slot 0 of
     * imageRects is left unused, so an index of 0 means no entry. Ids must be below 273 and total
     * storage must fit in 1093 shorts.
     */
    public static void initCanvas(int i, int j)
    {
        images = new Image[274];
        width = i;
        height = j;
        int ai[] = ResourceLoader.getInts(0);
        imageIndex = new int[273];
        imageRects = new short[1093];
        int k = 0;
        for (int l = 1; k < ai.length;)
        {
            imageIndex[ai[k++]] = l;
            for (int i1 = 0; i1 < 4; i1++)
            {
                imageRects[l++] = (short) ai[k++];
            }

        }

    }

    public static void setImage(int i, Image image)
    {
        images[i] = image;
    }

    public static void setFonts(BitmapFont abitmapfont[])
    {
        fonts = abitmapfont;
    }

    public static void setGraphics(Graphics g, int i, int j)
    {
        graphics = g;
        int k = j;
        canvasWidth = i;
        canvasHeight = k;
        currentGraphics = graphics;
        width = canvasWidth;
        height = canvasHeight;
        // The clip is reset to the full canvas whenever a new Graphics is bound.
        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = width;
        clipRect[3] = height;
        applyClip();
    }
}
