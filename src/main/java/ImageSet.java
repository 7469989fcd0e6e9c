import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One picture made of several resource images, drawn side by side from the left; missing images
 * take no room.
 */
public final class ImageSet {
    private Image[] images;
    private int width, height;

    /** frames is the Image[] of ImageUtil.loadImages; every caller builds a composite */
    ImageSet(Object frames, boolean composite) {
        // frames must be an Image[]; composite is not read.
        images = (Image[]) frames;
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                // Example: images 10 by 8 and 20 by 12 make a set 30 wide and 12 high.
                width += images[i].getWidth();
                height = Math.max(height, images[i].getHeight());
            }
        }
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    void paint(Graphics g, int x, int y) {
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                g.drawImage(images[i], x, y, Graphics.TOP | Graphics.LEFT);
                // Only images that are present advance x, matching the width.
                x += images[i].getWidth();
            }
        }
    }
}
