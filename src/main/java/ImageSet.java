/**
 * One picture made of several resource images (skeleton).
 */
public final class ImageSet {
    ImageSet(Object frames, boolean composite) {}
    int getWidth() { return 0; }
}
