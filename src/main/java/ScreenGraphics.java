/*
 * Wraps a single MIDP Graphics, a table of image slots and an array of bitmap fonts behind static
 * calls. initCanvas must run before any image is drawn or measured, because it unpacks resource 0
 * into per-image records of draw offset, width and height. setGraphics then sets the target and
 * resets the clip to the full screen. clipRect mirrors the last clip set through this class, and
 * the getters return it rather than asking Graphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenGraphics
{
    /**
     * 274 slots filled by setImage and nulled by releaseImage.
     */
    private static Image images[];
    private static BitmapFont fonts[];
    private static Graphics graphics;
    private static int canvasWidth;
    private static int canvasHeight;
    private static Graphics currentGraphics;
    private static int width;
    private static int height;
    /**
     * For each image id below 273, the start of its record in imageRects. 0 means there is no
     * record, because slot numbering starts at 1.
     */
    private static int imageIndex[];
    /**
     * Four shorts per record: x offset, y offset, width, height.
     */
    private static short imageRects[];
    private static int clipRect[] = new int[4];

    public static int getWidth()
    {
        return width;
    }

    public static int getHeight()
    {
        return height;
    }

    public static void setColor(int color)
    {
        currentGraphics.setColor(color);
    }

    public static void clearCanvas()
    {
        currentGraphics.fillRect(0, 0, width, height);
    }

    public static void fillRect(int x, int y, int w, int h)
    {
        currentGraphics.fillRect(x, y, w, h);
    }

    public static void fillHLine(int x, int y, int w)
    {
        currentGraphics.fillRect(x, y, w, 1);
    }

    public static int getImageWidth(int imageId)
    {
        // Ids of 273 and above, or ids without a record, fall back to the Image's own size.
        if (imageId < 273 && imageIndex[imageId] > 0)
        {
            return imageRects[imageIndex[imageId] + 2];
        } else
        {
            return images[imageId].getWidth();
        }
    }

    public static int getImageHeight(int imageId)
    {
        if (imageId < 273 && imageIndex[imageId] > 0)
        {
            return imageRects[imageIndex[imageId] + 3];
        } else
        {
            return images[imageId].getHeight();
        }
    }

    public static void drawImage(int imageId, int x, int y)
    {
        if (imageId < 273 && imageIndex[imageId] > 0)
        {
            // A record's offsets shift the draw position. Anchor 0 is treated as top-left by MIDP.
            x += imageRects[imageIndex[imageId]];
            y += imageRects[imageIndex[imageId] + 1];
        }
        Image image = images[imageId];
        currentGraphics.drawImage(image, x, y, 0);
    }

    public static void releaseImage(int imageId)
    {
        images[imageId] = null;
    }

    public static int getFontHeight(int fontId)
    {
        return fonts[fontId].getHeight();
    }

    public static int getCharWidth(int fontId, char c)
    {
        return fonts[fontId].charWidth(c);
    }

    public static int getStringWidth(int fontId, String text)
    {
        return fonts[fontId].stringWidth(text);
    }

    public static void drawChar(int fontId, char c, int x, int y)
    {
        BitmapFont font = fonts[1];
        Graphics g = currentGraphics;
        if (font.image != null)
        {
            // For a bitmap font, the clip is narrowed to the glyph's box inside the current clip,
            // and the whole font image is drawn shifted so that only this glyph shows.
            int baseline = y + font.ascent;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int index = font.glyphIndex(c);
            int advance = font.advances[index];
            if (c != ' ')
            {
                int topOffset = font.topOffsets[index];
                int right = clipX + clipWidth;
                int bottom = clipY + clipHeight;
                int newClipX = Math.max(clipX, x);
                int newClipY = Math.max(clipY, baseline - topOffset);
                // clip to the glyph cell inside the current clip
                int newClipWidth = Math.max(newClipX, Math.min(right, x + advance)) - newClipX;
                int newClipHeight = Math.max(newClipY, Math.min(bottom, baseline - topOffset + font.heights[index])) - newClipY;
                g.setClip(newClipX, newClipY, newClipWidth, newClipHeight);
                // Masking keeps the x offset in 0 to 255. Anchor 20 is TOP | LEFT.
                g.drawImage(font.image, x - (font.xOffsets[index] & 0xff), baseline - font.yOffsets[index] - topOffset, 20);
            }
            // A space draws nothing, and the caller's clip is put back either way.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        g.setFont(font.font);
        int currentColor = g.getColor();
        if (font.shadow)
        {
            // The shadow is four copies one pixel above, left, right and below a point moved by
            // (1, 1). The character is then drawn on that moved point in font.color, and the prior
            // colour is restored.
            x++;
            y++;
            g.setColor(font.shadowColor);
            g.drawChar(c, x, y - 1, 20);
            g.drawChar(c, x - 1, y, 20);
            g.drawChar(c, x + 1, y, 20);
            g.drawChar(c, x, y + 1, 20);
        }
        g.setColor(font.color);
        g.drawChar(c, x, y, 20);
        g.setColor(currentColor);
    }

    public static void drawString(int fontId, String text, int x, int y)
    {
        fonts[fontId].drawText(currentGraphics, text, x, y, 20);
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

    public static void setClip(int x, int y, int w, int h)
    {
        // The clip is stored before it is applied, so the getters report it even though drawChar
        // changes the Graphics clip for a moment.
        clipRect[0] = x;
        clipRect[1] = y;
        clipRect[2] = w;
        clipRect[3] = h;
        applyClip();
    }

    private static void applyClip()
    {
        currentGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }

    protected static Image getImage(int imageId)
    {
        return images[imageId];
    }

    public static void initCanvas(int screenWidth, int screenHeight)
    {
        // One slot more than the 273 ids that can have a record, so id 273 is always measured from
        // its Image.
        images = new Image[274];
        width = screenWidth;
        height = screenHeight;
        int packed[] = ResourceLoader.getInts(0);
        imageIndex = new int[273];
        imageRects = new short[1093];
        int pos = 0;
        // packed holds five ints per image: its id and then its four values. slot advances by 4
        // each time, so the first record fills slots 1 to 4 and the next fills 5 to 8. 1093 is 1 +
        // 4 * 273, enough for one record per id.
        for (int slot = 1; pos < packed.length;)
        {
            imageIndex[packed[pos++]] = slot;
            for (int j = 0; j < 4; j++)
            {
                imageRects[slot++] = (short) packed[pos++];
            }

        }

    }

    public static void setImage(int imageId, Image image)
    {
        images[imageId] = image;
    }

    public static void setFonts(BitmapFont newFonts[])
    {
        fonts = newFonts;
    }

    public static void setGraphics(Graphics g, int screenWidth, int screenHeight)
    {
        graphics = g;
        canvasWidth = screenWidth;
        canvasHeight = screenHeight;
        currentGraphics = graphics;
        width = canvasWidth;
        height = canvasHeight;
        // A new Graphics starts with the clip covering the whole screen, applied at once.
        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = width;
        clipRect[3] = height;
        applyClip();
    }
}
