import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

/**
 * A merged class whose role is picked by its type. Type 4 is the resource manager: it opens each
 * group file "/g.0" once and hands back the same group every time. Type 1 is a group, and the reader
 * of its items: each item is read the first time it is asked for and kept. Type 0 is a transform
 * (the up axis of a body) and a pooled interval. Type 5 has no role left.
 */
public class Registry {
    public byte type;
    /** Type 4: the open groups by id; the text section; the language; the selected entry. */
    public Registry[] groups;
    public int key;
    public int languageIndex;
    public int selected;
    /** Type 1: 6 once the group is loaded, the items, the next index for lookup(-1). */
    public int state;
    public Object[] items;
    public int cursor;
    public GameState stream;
    public GameState owner;
    public short index;
    /** Type 0: an interval around position with half-size extent, and an up axis in 16.16. */
    public int extent;
    public int offset;
    public int position;
    public Point3 axis = new Point3(0, 65536, 0);

    public Registry(int type) {
        this.type = (byte) type;
        if (type == 4) {
            // Group ids run 0 to 64.
            groups = new Registry[65];
            key = 50;
        }
    }

    /**
     * Of center, only y is used.
     */
    public Registry(int half, int offset, int kind, Point3 center) {
        this(0);
        extent = half;
        this.offset = offset;
        key = kind;
        position = center.y;
    }

    /**
     * The group with id g, read from its file the first time. A group whose file is missing stays
     * empty and never reports state 6.
     */
    public final Registry open(int g, boolean now) {
        // Each group is read once and then served from the cache; unload clears the slot, so the
        // next open reads it again.
        if (groups[g] == null) {
            Registry group = new Registry(1);
            group.index = (short) g;
            Text name = new Text(g);
            // The stream is opened only to see whether "/g.0" exists (group 7 is "/7.0"), and is
            // closed straight away.
            InputStream probe = getClass().getResourceAsStream("/" + g + ".0");
            if (probe != null) {
                try {
                    probe.close();
                } catch (IOException e) {
                }
                group.owner = new GameState(name, 25);
                group.stream = group.owner.source;
                group.items = new Object[group.owner.values.length];
                group.state = 6;
            } else {
                group.items = new Object[0];
            }
            groups[g] = group;
        }
        return groups[g];
    }

    public final void unload(int g) {
        groups[g] = null;
    }

    /** Item i of this group, or the item at cursor for -1; null when the group has no such item. */
    public final Object lookup(int i) {
        if (i == -1) {
            // The cursor moves on even when the item at it is absent.
            i = cursor++;
        }
        // An offset of 0 marks an absent item, and valid indices run 0 to items.length - 2. For a
        // group with no file, items is empty, so owner is never reached.
        if (i < 0 || i >= items.length - 1 || owner.values[i] == 0) {
            return null;
        }
        if (items[i] == null) {
            // The read position is saved and then restored, so a lookup made while another item
            // loads leaves that read where it was.
            int back = stream.level * stream.amount + stream.cursor;
            stream.seek(owner.values[i]);
            items[i] = loadObject((short) i, true, false);
            stream.seek(back);
        }
        return items[i];
    }

    /**
     * Reads one item: a tag byte, then its body. Views, fonts and tables are made by their class and
     * read by their own load method.
     */
    public final Object loadObject(short kind, boolean shared, boolean unused) {
        int tag = readByte();
        switch (tag) {
        case 1:
            // A reference to another item of this group, shared through the cache.
            return lookup(readShort());
        case 2: {
            // One byte longer than the data, so the Text keeps its zero terminator.
            byte[] bytes = new byte[readShort() + 1];
            stream.readBytes(bytes, 0, bytes.length - 1);
            return new Text(bytes);
        }
        case 3:
            return readBytes(readInt());
        case 4: {
            short[] shorts = new short[readShort()];
            for (int i = 0; i < shorts.length; i++) {
                shorts[i] = readShort();
            }
            return shorts;
        }
        case 5: {
            GameState table = new GameState(readByte());
            table.load(this);
            return table;
        }
        case 6:
        case 7:
        case 8:
        case 12: {
            byte type = readByte();
            BaseScreen view = tag == 6 ? new Actor(type) : tag == 7 ? new Actor2(type)
                    : tag == 8 ? new BaseScreen(type) : new GameScene(type);
            view.load(this);
            return view;
        }
        case 9: {
            Animation strip = new Animation();
            strip.load(this);
            return strip;
        }
        case 10:
            return readTimeline();
        case 11: {
            FontData glyphs = new FontData();
            glyphs.load(this);
            return glyphs;
        }
        case 13:
            return readFontTable();
        default:
            return null;
        }
    }

    /** A type byte, the duration, the channel id, then the tracks: each a view, a channel and keys. */
    private GameState2 readTimeline() {
        GameState2 timeline = new GameState2(readByte());
        timeline.duration = readInt();
        timeline.defaultChannel = readShort();
        int tracks = readByte();
        for (int i = 0; i < tracks; i++) {
            GameState2 track = new GameState2(1);
            BaseScreen view = (BaseScreen) loadObject((short) 0, true, false);
            track.attach(view, readByte());
            track.keyframes = (short[]) loadObject((short) 4, true, false);
            timeline.add(track);
        }
        return timeline;
    }

    /**
     * A face, style and size for the phone's font, then the first and last character code. The
     * table's glyph map is left for the font's own load to build.
     */
    private GameState readFontTable() {
        Font face = Font.getFont(readByte(), readByte(), readByte());
        // Masked, so the codes 128 to 255 read as unsigned.
        int first = readByte() & 0xff;
        int last = readByte() & 0xff;
        GameState table = new GameState(42);
        table.shortTable = new short[3 + last - first + 1];
        table.shortTable[0] = (short) face.getHeight();
        // Eight shorts per character: the width at 2 and 6, the code at 7. With first 32, 'A'
        // starts at (65 - 32) · 8 = 264.
        table.symmetricKeys = new short[(last - first + 1) << 3];
        for (int code = first; code <= last; code++) {
            // Shift binds more loosely than minus, so this is (code - first) << 3.
            int base = code - first << 3;
            short w = (short) face.charWidth((char) code);
            table.symmetricKeys[base + 2] = w;
            table.symmetricKeys[base + 6] = w;
            table.symmetricKeys[base + 7] = (short) code;
        }
        return table;
    }

    public final int readInt() {
        return stream.readInt();
    }

    public final short readShort() {
        return stream.readShort();
    }

    public final byte readByte() {
        return stream.readByte();
    }

    public final boolean readBoolean() {
        return stream.readByte() != 0;
    }

    public final byte[] readBytes(int count) {
        byte[] bytes = new byte[count];
        // A count of 0 gives an empty array without reading.
        if (count > 0) {
            GameState.readInto(this, count, bytes, 0);
        }
        return bytes;
    }

    public final int[] readInts(int count) {
        int[] ints = new int[count];
        for (int i = 0; i < count; i++) {
            ints[i] = readInt();
        }
        return ints;
    }

    /** Sets p to this transform's up axis, scaled to 1 << shift. */
    public final void copyAxis(Point3 p, int shift) {
        // 16 - shift is taken first: an upright axis.y of 65536 with shift 8 gives 256.
        p.x = axis.x >> 16 - shift;
        p.y = axis.y >> 16 - shift;
        p.z = axis.z >> 16 - shift;
    }
}
