import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image strip of equal frames stacked top to bottom, and a drawing surface: the screen's Graphics
 * or a mutable image's. Art that the resources leave out is a generated image of one colour.
 */
public class Animation {
    public Image image;
    public Graphics graphics;
    public int frameWidth;
    public int frameHeight;
    public int frames = 1;
    public int argb;

    public Animation() {
    }

    /** A surface over the screen's Graphics. */
    public Animation(Graphics target, int w, int h) {
        graphics = target;
        frameWidth = w;
        frameHeight = h;
    }

    /** Draws frame index of this strip at (x, y) on target. */
    public final void drawFrame(int index, Animation target, short x, short y) {
        if (image == null) {
            return;
        }
        // An out-of-range index draws frame 0 rather than failing.
        int frame = index < 0 || index >= frames ? 0 : index;
        // Frames are stacked down the strip. Frame 2 with frameHeight 16 starts at y = 32.
        target.graphics.drawRegion(image, 0, frame * frameHeight, frameWidth, frameHeight, 0, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the whole of source on this surface. */
    public final void drawImage(Animation source, short x, int y) {
        if (source.image != null && graphics != null) {
            graphics.drawImage(source.image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void resetClip() {
        // setClip takes translated coordinates; the negated translation puts the clip on the
        // surface's own origin, covering the whole strip.
        graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), frameWidth, frameHeight * frames);
    }

    /** Takes the first colour of an RGB palette for the generated image. */
    public final void setPalette(byte[] palette) {
        if (palette != null && palette.length >= 3) {
            // Keeps argb's alpha byte and takes red, green, blue from the first three bytes. They
            // are masked because Java bytes are signed.
            argb = argb & 0xff000000 | (palette[0] & 0xff) << 16 | (palette[1] & 0xff) << 8 | palette[2] & 0xff;
            fill();
        }
    }

    private void fill() {
        int[] pixels = new int[frameWidth * frameHeight * frames];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        // processAlpha is true, so argb's alpha byte applies to every pixel.
        image = Image.createRGBImage(pixels, frameWidth, frameHeight * frames, true);
    }

    /** Frame width, height and count as shorts, a colour, then a PNG's length and bytes (0 for none). */
    public final void load(Registry reader) {
        frameWidth = reader.readShort();
        frameHeight = reader.readShort();
        frames = reader.readShort();
        argb = reader.readInt();
        byte[] png = reader.readBytes(reader.readInt());
        // A length of 0 reads no bytes and means no PNG.
        if (png.length > 0) {
            image = Image.createImage(png, 0, png.length);
        } else if (frameWidth > 0 && frameHeight > 0) {
            fill();
        }
    }
}
