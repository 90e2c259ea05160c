import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The glyphs of a font, drawn with the phone's own font; metrics holds 8 shorts per glyph, [6] the
 * advance and [7] the character code.
 */
public class FontData {
    public short[] metrics;
    public Font face;
    public int color;

    public final int count() {
        // Eight shorts per glyph, so 24 shorts give 3 glyphs.
        return metrics.length >> 3;
    }

    public final void drawGlyph(int glyph, Animation target, short x, short y, short advance, short code,
            boolean flipX, boolean flipY) {
        Graphics g = target.graphics;
        g.setFont(face);
        g.setColor(color);
        // Only the low byte of code is drawn, so 0x141 draws as 0x41.
        g.drawChar((char) (code & 0xff), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** A face, style and size byte for Font.getFont, then the text colour. */
    public final void load(Registry reader) {
        // Arguments evaluate left to right, which fixes the read order: face, style, then size.
        face = Font.getFont(reader.readByte(), reader.readByte(), reader.readByte());
        color = reader.readInt();
    }
}
