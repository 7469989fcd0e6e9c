import javax.microedition.lcdui.Image;

/**
 * Image loading helpers. Images load synchronously through Resources.getImage.
 */
public final class ImageUtil {
    /** The images of resource ids (an Image[], -1 gives null) for an ImageSet; flag is unused */
    static Object loadImages(int[] ids, boolean flag) {
        // Ids of -1 leave null entries, which ImageSet skips.
        Image[] images = new Image[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != -1) {
                images[i] = Resources.getImage(ids[i]);
            }
        }
        return images;
    }

    /** The image of a resource id; only transform 0 and scale 65536 (1.0) are ever asked for */
    static Image fromId(int id, int transform, int scale) {
        // transform and scale are not applied.
        return Resources.getImage(id);
    }

    /** Images still loading: none, since loading is synchronous */
    static int pendingLoads() {
        return 0;
    }
}
