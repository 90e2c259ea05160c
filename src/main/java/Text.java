/**
 * A zero-terminated Latin-1 byte string. {@code length} is the count of bytes before the terminator.
 */
public class Text {
    public byte[] chars;
    public int length;

    public Text() {
        // An empty Text is just its terminator.
        chars = new byte[1];
    }

    /** The decimal digits of n, e.g. 42 gives "42". */
    public Text(int n) {
        this(GameState.toBytes(Integer.toString(n)));
    }

    /** Wraps bytes that end with a zero. */
    public Text(byte[] bytes) {
        chars = bytes;
        length = GameState.cStrLength(bytes);
    }

    public Text(Text source) {
        this(source, 0, source.length);
    }

    public Text(Text source, int start, int count) {
        set(source.chars, start, count);
    }

    public final void set(byte[] bytes, int offset, int count) {
        // The copy has a spare zero byte at the end, so it stays terminated and shares nothing
        // with bytes.
        byte[] copy = new byte[count + 1];
        System.arraycopy(bytes, offset, copy, 0, count);
        chars = copy;
        length = count;
    }

    public final void assign(Text source) {
        set(source.chars, 0, source.length);
    }

    public final void append(Text tail) {
        byte[] joined = new byte[length + tail.length + 1];
        System.arraycopy(chars, 0, joined, 0, length);
        System.arraycopy(tail.chars, 0, joined, length, tail.length);
        chars = joined;
        length += tail.length;
    }

    /** A new Text of this one followed by tail; this one is left as it was. */
    public final Text concat(Text tail) {
        Text result = new Text(this);
        result.append(tail);
        return result;
    }

    /** The bytes from start up to end; an end of -1 means up to the terminator. */
    public final Text substring(int start, int end) {
        // Only end is clamped; start is used as given.
        if (end < 0 || end > length) {
            end = length;
        }
        return new Text(this, start, end - start);
    }

    public final void insert(int index, byte ch) {
        // Two bytes longer: one for the new byte, one for the terminator.
        byte[] grown = new byte[length + 2];
        System.arraycopy(chars, 0, grown, 0, index);
        grown[index] = ch;
        System.arraycopy(chars, index, grown, index + 1, length - index);
        chars = grown;
        length++;
    }

    public final void deleteAt(int index) {
        // Moves everything after index down one, terminator included; the array keeps its size.
        System.arraycopy(chars, index + 1, chars, index, length - index);
        length--;
    }

    /**
     * Compares only up to length, not what lies past the terminator.
     */
    public final boolean sameAs(Text other) {
        if (other.length != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (chars[i] != other.chars[i]) {
                return false;
            }
        }
        return true;
    }

    /** Writes the length as a short, then the bytes, as GameState.readText reads them. */
    public final void writeTo(GameState out) {
        // The length goes out as a short, so only up to 32767 bytes round-trip; the terminator is
        // not written.
        out.writeShort((short) length);
        out.writeBlock(chars, length);
    }
}
