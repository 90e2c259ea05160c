import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes src/main/resources/1.0, group 1: the computer's throws and how much they are spread. Each
 * throw is found by rolling the real LanePhysics: for every leave the search tries a few spins and
 * every aim, and keeps the aim in the middle of the widest run of aims that knock down the most pins.
 * A throw is the four bytes [position, power, aim, spin]; spin above 128 hooks left (right-handed),
 * below 128 hooks right. Run from the project directory:
 *
 * <pre>
 * EMU=$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
 * javac -cp target/classes:$EMU -d /tmp/tables tools/ThrowTables.java
 * java -cp target/classes:/tmp/tables:$EMU ThrowTables
 * </pre>
 */
public class ThrowTables {
    /**
     * One LanePhysics serves every roll; roll sets up each throw on it before launching.
     */
    private static final LanePhysics WORLD = new LanePhysics(8);
    /**
     * Power of every spare throw; only the base throws search over power.
     */
    private static final int POWER = 170;
    /** Spread of two throw bytes by the human's skill band: about 25 %, 40 % and 55 % strikes. */
    private static final int[] SPREAD = { 24, 14, 7 };

    public static void main(String[] args) throws IOException {
        // Slot 4 stays null: write fills that slot from the int table instead.
        byte[][] items = new byte[7][];
        items[0] = baseThrows();
        ByteArrayOutputStream symmetric = new ByteArrayOutputStream();
        ByteArrayOutputStream other = new ByteArrayOutputStream();
        int found = 0;
        // A mask holds the pins already down; 1023, all ten down, is left out.
        for (int mask = 0; mask < 1023; mask++) {
            int down = Integer.bitCount(mask);
            // Keep leaves with at least four pins down; with exactly four, only those with bit 0
            // set.
            if (down < 4 || down == 4 && (mask & 1) == 0) {
                continue;
            }
            // A symmetric leave needs only the right-handed pair, 10 bytes per entry; the others
            // also carry the left-handed pair, 18 bytes.
            ByteArrayOutputStream out = symmetric(mask) ? symmetric : other;
            // Two bytes, high first; write keeps only the low 8 bits, so mask >> 8 holds the top
            // two.
            out.write(mask >> 8);
            out.write(mask);
            out.write(spare(mask, false));
            if (out == other) {
                out.write(spare(mask, true));
            }
            if (++found % 50 == 0) {
                System.out.println(found + " leaves");
            }
        }
        items[1] = symmetric.toByteArray();
        items[2] = other.toByteArray();
        // Per skill band of the human (0 weakest): the spread of two throw bytes at the start of a
        // standard game, and the percent it grows by with each strike of the computer in a row.
        items[3] = new byte[] { (byte) SPREAD[0], 15, (byte) SPREAD[1], 15, (byte) SPREAD[2], 20 };
        items[5] = new byte[117];
        for (int stage = 0; stage < 13; stage++) {
            for (int attempt = 0; attempt < 3; attempt++) {
                for (int skill = 0; skill < 3; skill++) {
                    // Example: stage 0, attempt 2, weakest band gives 24 + 4 = 28; stage 12,
                    // attempt 0, strongest gives 7 - 6 = 1, raised to 4.
                    int spread = SPREAD[skill] - stage / 2 + attempt * 2;
                    // Index stage * 9 + attempt * 3 + skill fills 13 * 3 * 3 = 117 bytes.
                    items[5][stage * 9 + attempt * 3 + skill] = (byte) Math.max(4, spread);
                }
            }
        }
        // Per round step and skill band: base spread, percent growth per strike, last round of the step.
        items[6] = new byte[27];
        for (int step = 0; step < 3; step++) {
            for (int skill = 0; skill < 3; skill++) {
                int at = (step * 3 + skill) * 3;
                // The spread narrows by 2 per step: the strongest band goes 7, 5, 3.
                items[6][at] = (byte) (SPREAD[skill] - 2 * step);
                items[6][at + 1] = 10;
                // 127 is the largest byte, so the last step runs to the end.
                items[6][at + 2] = (byte) (step == 0 ? 3 : step == 1 ? 6 : 127);
            }
        }
        write(items, new int[] { 0, 120, 180, 0, 100, 250, 0, 60, 150 }, "src/main/resources/1.0");
    }

    /** [slot][variant]: strike throws at a full rack, slot 0 with a strong hook, slot 1 nearly straight. */
    private static byte[] baseThrows() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[][] spins = { { 192, 176 }, { 144, 160 } };
        for (int slot = 0; slot < 2; slot++) {
            for (int variant = 0; variant < 2; variant++) {
                int[] best = null;
                // A grid of positions 96, 128, 160 by powers 130, 165, 200; on ties the earlier
                // throw stays.
                for (int position = 96; position <= 160; position += 32) {
                    for (int power = 130; power <= 200; power += 35) {
                        int[] run = widest(0, position, power, spins[slot][variant]);
                        if (best == null || better(run, best)) {
                            best = run;
                        }
                    }
                }
                out.write(toBytes(best), 0, 4);
                report("base " + slot + "/" + variant, best);
            }
        }
        return out.toByteArray();
    }

    /** Two throws, [v0 v1], for the leave, right-handed or left-handed. */
    private static byte[] spare(int mask, boolean left) {
        // Left-handed spins and position mirror the right-handed ones, each pair summing to 255:
        // 128/127, 160/95, 192/63.
        int[] spins = left ? new int[] { 127, 95, 63 } : new int[] { 128, 160, 192 };
        int position = left ? 127 : 128;
        int[][] runs = new int[3][];
        int first = 0;
        for (int i = 0; i < 3; i++) {
            runs[i] = widest(mask, position, POWER, spins[i]);
            if (better(runs[i], runs[first])) {
                first = i;
            }
        }
        // Second starts at a run other than first, then takes the best remaining one; ties keep
        // the lower index.
        int second = first == 0 ? 1 : 0;
        for (int i = 0; i < 3; i++) {
            if (i != first && better(runs[i], runs[second])) {
                second = i;
            }
        }
        byte[] out = new byte[8];
        System.arraycopy(toBytes(runs[first]), 0, out, 0, 4);
        System.arraycopy(toBytes(runs[second]), 0, out, 4, 4);
        return out;
    }

    /**
     * Rolls every aim with the other bytes fixed; returns {most pins, width, -, position, power,
     * aim, spin} for the middle of the widest run of aims that knock down the most pins.
     */
    private static int[] widest(int mask, int position, int power, int spin) {
        int[] pins = new int[256];
        int most = 0;
        for (int aim = 0; aim < 256; aim++) {
            pins[aim] = roll(mask, position, power, aim, spin);
            most = Math.max(most, pins[aim]);
        }
        int width = 0;
        int middle = 0;
        // The strict > keeps the first of equally wide runs at the top count.
        for (int aim = 0; aim < 256;) {
            int end = aim;
            while (end < 256 && pins[end] == most) {
                end++;
            }
            if (end - aim > width) {
                width = end - aim;
                // Example: a run over aims 100 to 109 has end 110, width 10 and middle 104.
                middle = (aim + end - 1) / 2;
            }
            // Skip end itself: it is either past 255 or an aim below the top count.
            aim = end + 1;
        }
        return new int[] { most, width, 0, position, power, middle, spin };
    }

    private static boolean better(int[] a, int[] b) {
        return a[0] > b[0] || a[0] == b[0] && a[1] > b[1];
    }

    private static byte[] toBytes(int[] run) {
        return new byte[] { (byte) run[3], (byte) run[4], (byte) run[5], (byte) run[6] };
    }

    /** The number of standing pins the throw knocks down. */
    static int roll(int mask, int position, int power, int aim, int spin) {
        // Scale 0..255 to 0..65536: 255 maps to 65536, 128 to 32896.
        WORLD.setUpThrow(position * 65536 / 255, (short) mask);
        WORLD.launch(position * 65536 / 255, power * 65536 / 255, aim * 65536 / 255, GameState.toSignedUnit(spin));
        while (WORLD.playing) {
            WORLD.advance(40);
        }
        // Pins already down in the mask are not counted again.
        return Integer.bitCount(WORLD.knockedPins() & ~mask);
    }

    private static boolean symmetric(int mask) {
        // Bits 0 and 4 mirror onto themselves; the other bits pair up as 1-2, 3-5, 7-8 and 6-9.
        return bit(mask, 1) == bit(mask, 2) && bit(mask, 3) == bit(mask, 5) && bit(mask, 7) == bit(mask, 8)
                && bit(mask, 6) == bit(mask, 9);
    }

    private static int bit(int mask, int i) {
        return mask >> i & 1;
    }

    private static void report(String name, int[] run) {
        System.out.println(name + ": " + run[0] + " pins over " + run[1] + " aims at [" + run[3] + ", " + run[4] + ", "
                + run[5] + ", " + run[6] + "]");
    }

    /** The group container: partSize 0, total, item count, offsets, then byte[] slots and the int table. */
    private static void write(byte[][] items, int[] marks, String file) throws IOException {
        ByteArrayOutputStream slots = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(slots);
        // Header: two ints, a short count and one int offset per item, 38 bytes for seven items.
        int head = 4 + 4 + 2 + 4 * items.length;
        int[] offsets = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            // Offsets count from the start of the file, header included.
            offsets[i] = head + out.size();
            if (i == 4) {
                // Slot 4 comes from marks: tag 5, a 9, the count and nine ints, 42 bytes in all.
                out.writeByte(5);
                out.writeByte(9);
                out.writeInt(marks.length);
                for (int j = 0; j < marks.length; j++) {
                    out.writeInt(marks[j]);
                }
            } else {
                // A byte[] slot is tag 3, its length and its bytes: 5 + length in all.
                out.writeByte(3);
                out.writeInt(items[i].length);
                out.write(items[i]);
            }
        }
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        DataOutputStream fileData = new DataOutputStream(whole);
        fileData.writeInt(0);
        // The total length includes the header.
        fileData.writeInt(head + out.size());
        fileData.writeShort(items.length);
        for (int i = 0; i < items.length; i++) {
            fileData.writeInt(offsets[i]);
        }
        fileData.write(slots.toByteArray());
        FileOutputStream fileOut = new FileOutputStream(file);
        fileOut.write(whole.toByteArray());
        fileOut.close();
    }
}
