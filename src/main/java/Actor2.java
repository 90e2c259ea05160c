/**
 * A leaf view: a frame of an image strip, or a text label in a font with its lines and alignment.
 */
public class Actor2 extends BaseScreen {
    public Text text;
    public GameState font;
    public Animation image;
    public byte align;
    public boolean multiline;
    public short lineCount;
    /**
     * Start index of each line, then one entry past the last line. Line i has length lineStarts[i
     * + 1] - 1 - lineStarts[i]; the -1 drops the newline or space the line broke on.
     */
    public short[] lineStarts = new short[2];
    public short[] textSize = new short[2];
    public int frame;
    public short anchorIndex;

    public Actor2(int type) {
        super(type);
    }

    public final void setText(Text label) {
        text = label;
        // Refits with multiline as the wrap flag, so width must be set before this is called.
        fitText(multiline);
    }

    /** Shows frame index of the image strip. */
    public final void setValue(int index) {
        frame = index;
    }

    /**
     * Splits the text into lines at newlines and, when wrap is set, where a word would pass the
     * width; textSize becomes the widest line and the total height.
     */
    public final void fitText(boolean wrap) {
        if (text == null || font == null) {
            return;
        }
        // Each line but the last ends on a consumed character, so there are at most length + 1
        // lines, plus the end entry.
        short[] starts = new short[text.length + 2];
        int lines = 0;
        int widest = 0;
        int start = 0;
        while (true) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length && text.chars[end] != 10) {
                if (text.chars[end] == 32) {
                    lastSpace = end;
                }
                // A line is only broken at a space after its first character. A word with no
                // earlier space stays on one line and may pass the width.
                if (wrap && lastSpace > start && font.sumChars(text, start, end + 1 - start, true) > width) {
                    // Breaks on the last space; start = end + 1 below skips that space.
                    end = lastSpace;
                    break;
                }
                end++;
            }
            starts[lines++] = (short) start;
            widest = Math.max(widest, font.sumChars(text, start, end - start, true));
            if (end >= text.length) {
                break;
            }
            start = end + 1;
        }
        // The end entry is length + 1, so the last line's length works out like the others. For
        // "ab\ncd" (length 5): starts {0, 3, 6}, and both lines have length 2.
        starts[lines] = (short) (text.length + 1);
        lineStarts = starts;
        lineCount = (short) lines;
        textSize[0] = (short) widest;
        // Non-null text always gives at least one line, even when empty.
        textSize[1] = (short) (lines * font.lineHeight());
    }

    public void paint(Animation screen) {
        super.paint(screen);
        if (image != null) {
            image.drawFrame(frame, screen, (short) 0, (short) 0);
        }
        if (text != null && font != null) {
            for (int i = 0; i < lineCount; i++) {
                // Relies on lineStarts holding lineCount + 1 entries, as fitText leaves it.
                int length = lineStarts[i + 1] - 1 - lineStarts[i];
                short lineWidth = (short) font.sumChars(text, lineStarts[i], length, true);
                short x = GameState.halfDiff(align, width, lineWidth);
                font.drawText(screen, text, x, (short) (i * font.lineHeight()), lineStarts[i], length);
            }
        }
    }

    /**
     * After the view fields: the text, the font and the image (each an item or null), then align,
     * multiline, the frame and the anchor index.
     */
    public void load(Registry reader) {
        super.load(reader);
        text = (Text) reader.loadObject((short) 2, true, false);
        font = (GameState) reader.loadObject((short) 1, true, false);
        image = (Animation) reader.loadObject((short) 9, true, false);
        align = reader.readByte();
        multiline = reader.readBoolean();
        frame = reader.readShort();
        anchorIndex = reader.readShort();
        // Refits the loaded text to the loaded width. With no text, lineCount stays 0 and nothing
        // is drawn.
        if (text != null) {
            setText(text);
        }
    }
}
