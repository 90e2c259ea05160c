/*
 * Checks, by reflective Emulator calls on the running game, that each listed resource group opens
 * from the main menu with state 6 and that chosen items have the expected sizes, counts and types.
 * The helpers follow the GameState path to the registry, open a group with the flag true, look up
 * one item and read nested fields. Two lookups of the same item must return one instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourceTest {
    /**
     * Opens the group again on every call and returns the raw lookup result, which callers cast to
     * byte[], read fields from, or compare by identity.
     */
    private static Object item(int group, int id) throws Exception {
        Object registry = Emulator.read("GameState", "root.scene.registry");
        return Emulator.call(Emulator.call(registry, "open", group, true), "lookup", id);
    }

    private static int frames(int group, int id) throws Exception {
        return (Integer) Emulator.field(Emulator.field(item(group, id), "image"), "frames");
    }

    @Test
    public void everyGroupTheGameOpensLoadsWithTheItemsItsCallersCast() throws Exception {
        Emulator.mainMenu();
        Object registry = Emulator.read("GameState", "root.scene.registry");
        int[] groups = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 17, 18, 19, 20, 21, 22, 23, 24, 25, 50, 60, 61,
            62, 63, 64};
        for (int g : groups) {
            assertEquals("group " + g, 6, Emulator.field(Emulator.call(registry, "open", g, true), "state"));
        }
        assertSame(item(50, 140), item(50, 140));
        assertEquals(410, ((byte[]) item(1, 1)).length);
        assertEquals(12240, ((byte[]) item(1, 2)).length);
        assertEquals(39, Emulator.field(item(25, 29), "count"));
        // Items 140 and 142 are checked only against a lower bound, while item 143 must have
        // exactly 37 frames.
        assertTrue(frames(50, 140) >= 15);
        assertEquals(37, frames(50, 143));
        assertTrue(frames(50, 142) >= 92);
        assertEquals("Text", item(50, 306).getClass().getName());
    }
}
