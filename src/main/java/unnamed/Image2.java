package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Wraps one lcdui Image. A mutable image also hands out one TranslatedGraphics that draws into it.
 */
public final class Image2 {
    private final Image image;
    /**
     * Made on first use and then reused.
     */
    private TranslatedGraphics graphics;

    private Image2(Image image) {
        this.image = image;
    }

    /**
     * Only native lcdui images exist here, so the setting changes nothing.
     */
    public static void setUseNative(boolean useNative) {
    }

    public static Image2 load(String path) {
        return load(path, 0);
    }

    // The flag marks a one-shot image; it is loaded the same way.
    public static Image2 load(String path, boolean once) {
        return load(path, 0);
    }

    public static Image2 loadImage(String path) {
        return load(path, 0);
    }

    public static Image2 loadVariant(String path, int variant) {
        return load(path, variant);
    }

    /**
     * Variant 1 is a grey copy with the alpha kept, the disabled look; any other variant is the
     * image as stored. A failed load is reported through logError and returns null.
     */
    public static Image2 load(String path, int variant) {
        try {
            Image img = Image.createImage(path);
            // Any variant but 1 returns the stored image itself, with no copy.
            if (variant != 1) {
                return new Image2(img);
            }
            int w = img.getWidth();
            int h = img.getHeight();
            int[] px = new int[w * h];
            img.getRGB(px, 0, w, 0, 0, w, h);
            for (int i = 0; i < px.length; i++) {
                int c = px[i];
                // Luma weights out of 256, so white stays white.
                int grey = (((c >> 16) & 0xFF) * 77 + ((c >> 8) & 0xFF) * 151 + (c & 0xFF) * 28) >> 8;
                // The top byte is the alpha of the source pixel.
                px[i] = (c & 0xFF000000) | (grey << 16) | (grey << 8) | grey;
            }
            return fromPixels(px, w, h, true);
        } catch (Throwable t) {
            GameUtils.logError("Image2.load() error. path = " + path, t);
            return null;
        }
    }

    /**
     * A mutable image, or null when it cannot be made.
     */
    public static Image2 create(int width, int height) {
        try {
            return new Image2(Image.createImage(width, height));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * An image filled with color at alphaPercent opacity, e.g. (30, 30, 0, 50) is half-black.
     */
    public static Image2 create(int width, int height, int color, int alphaPercent) {
        int[] px = new int[width * height];
        // Arguments are the pixels, the opacity in percent, then the colour.
        GameUtils.fillAlpha(px, alphaPercent, color);
        return fromPixels(px, width, height, true);
    }

    public static Image2 fromPixels(int[] argb, int width, int height, boolean alpha) {
        // createRGBImage makes an immutable image, so getGraphics on it throws
        // IllegalStateException.
        return new Image2(Image.createRGBImage(argb, width, height, alpha));
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /**
     * Only for images from create(int, int); the same TranslatedGraphics is returned each time.
     */
    public TranslatedGraphics getGraphics() {
        if (graphics == null) {
            graphics = new TranslatedGraphics(image.getGraphics());
        }
        return graphics;
    }

    public Image getImage() {
        return image;
    }
}
