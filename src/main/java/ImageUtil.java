import javax.microedition.lcdui.Image;

/**
 * Image loading helpers (skeleton).
 */
public final class ImageUtil {
    static Object fromPixels(int[] ids, boolean flag) { return null; }
    static Image fromId(int id, int transform, int scale) { return null; }
    static int pendingLoads() { return 0; }
}
