/*
 * Saves settings, a match and a replay through the scene's storage object, then reruns the boot
 * load by hand with reload. After each save the test changes the in-memory fields, so the later
 * assertions pass only if the values came back from the record stores. The settings test then
 * flips one bit in the newest option.bin0 record and expects the next reload to reject it, giving
 * cursor 8 and an empty name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
    private static Object scene() throws Exception {
        return Emulator.read("GameState", "root.scene");
    }

    /** Runs the boot step that probes, rebuilds and reads the three stores, and waits for its end. */
    private static void reload() throws Exception {
        final Object root = scene();
        Emulator.locked(new Emulator.Probe() {
            public Object get() throws Exception {
                // Setting countdown to 1 and calling enable happen together inside
                // Emulator.locked. The wait below then polls until countdown reaches 4, which is
                // taken as the end of the boot step.
                Emulator.set(root, "countdown", 1);
                return Emulator.call(root, "enable");
            }
        });
        Emulator.waitFor(new Emulator.Probe() {
            public Object get() throws Exception {
                return (Integer) Emulator.field(root, "countdown") == 4;
            }
        });
    }

    @Test
    public void settingsComeBackAndABadChecksumRebuildsTheStore() throws Exception {
        Emulator.mainMenu();
        Object settings = Emulator.field(scene(), "settings");
        Object storage = Emulator.field(scene(), "storage");
        Emulator.run(Emulator.field(settings, "name"), "assign",
                Emulator.call(Emulator.type("GameState"), "toBytes", "ANN"));
        Emulator.set(settings, "cursor", 3);
        Emulator.set(settings, "rank", 4);
        Emulator.set(settings, "pending", false);
        Emulator.run(storage, "saveOptions");
        Emulator.set(settings, "cursor", 0);
        Emulator.set(settings, "rank", 0);
        Emulator.set(settings, "pending", true);
        reload();
        assertEquals(3, Emulator.field(settings, "cursor"));
        assertEquals(4, Emulator.field(settings, "rank"));
        assertEquals(false, Emulator.field(settings, "pending"));
        assertEquals("ANN", Emulator.call(Emulator.type("GameState"), "toJavaString", Emulator.field(settings, "name")));

        RecordStore store = RecordStore.openRecordStore("option.bin0", false);
        // The next record ID minus one is the highest ID issued so far, which here is the record
        // written by saveOptions.
        int id = store.getNextRecordID() - 1;
        byte[] record = store.getRecord(id);
        // XOR with 1 flips the low bit of byte 6. This changes the contents but keeps the record
        // length, so only the checksum test can catch it.
        record[6] ^= 1;
        store.setRecord(id, record, 0, record.length);
        store.closeRecordStore();
        reload();
        assertEquals(8, Emulator.field(settings, "cursor"));
        assertEquals("", Emulator.call(Emulator.type("GameState"), "toJavaString", Emulator.field(settings, "name")));
    }

    @Test
    public void aSavedMatchContinuesAndASavedReplayComesBack() throws Exception {
        Emulator.mainMenu();
        Object model = Emulator.field(scene(), "model");
        Object storage = Emulator.field(scene(), "storage");
        Object replays = Emulator.field(scene(), "replays");
        Emulator.run(model, "startGame");
        Emulator.set(model, "amount", 0x155);
        Emulator.set(replays, "category", (byte) 1);
        Emulator.run(replays, "findFreeSlot");
        // findFreeSlot leaves the chosen slot in count. It is read before saving so that the same
        // slot's flag can be checked after the reload.
        int slot = (Integer) Emulator.field(replays, "count");
        Emulator.run(storage, "saveReplay");
        Emulator.run(storage, "saveMatch");
        reload();
        assertTrue((Boolean) Emulator.call(Emulator.type("GameState"), "canContinue"));
        // replays and model are fetched again after reload instead of reusing the references taken
        // before it.
        replays = Emulator.field(scene(), "replays");
        assertEquals(true, ((boolean[]) Emulator.field(replays, "flags"))[slot]);
        Emulator.set(replays, "value", slot);
        model = Emulator.field(scene(), "model");
        // value picks the slot to load. The replay must then give count 0x155, the amount set
        // before saving, and phase 16.
        Emulator.run(storage, "loadReplay", true);
        assertEquals(0x155, Emulator.field(model, "count"));
        assertEquals(16, Emulator.field(model, "phase"));
    }
}
