/**
 * Big-endian reads and writes built on single bytes. GameState overrides all of them for its record
 * buffers and resource streams; this base has no storage of its own, so its byte reads give 0 and
 * its byte writes are dropped.
 */
public class DataStream {
    public byte readByte() {
        return 0;
    }

    public void writeByte(byte b) {
    }

    public short readShort() {
        // The low byte is masked so its sign does not spread. 0x12 0x34 gives 0x1234; 0xFF 0xFE
        // gives -2.
        return (short) (readByte() << 8 | readByte() & 0xff);
    }

    public int readInt() {
        // Shifting by 16 drops the high half's sign extension; the low half is masked.
        return readShort() << 16 | readShort() & 0xffff;
    }

    public Text readText() {
        short length = readShort();
        // The array is one byte longer than the length; the last byte stays 0.
        byte[] bytes = new byte[length + 1];
        for (int i = 0; i < length; i++) {
            bytes[i] = readByte();
        }
        return new Text(bytes);
    }

    public void writeShort(short s) {
        writeByte((byte) (s >> 8));
        writeByte((byte) s);
    }

    public void writeInt(int i) {
        writeShort((short) (i >> 16));
        writeShort((short) i);
    }

    public void writeText(Text text) {
        // The inverse of readText: a short length, then the bytes.
        writeShort((short) text.length);
        for (int i = 0; i < text.length; i++) {
            writeByte(text.chars[i]);
        }
    }
}
