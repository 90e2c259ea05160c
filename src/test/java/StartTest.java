/*
 * Follows the boot from the MIDlet to the first dialog. It waits for dialog 7 and for the splash
 * (group 0, item 0) to lose its parent. It then checks that DOWN moves the focus between rows 0
 * and 1 and that FIRE leads to dialog 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void theBootRunsToTheFirstDialogWhoseRowsTheKeysMoveAndSelect() throws Exception {
        Object midlet = Emulator.midlet();
        assertSame(midlet, Emulator.read("GameState", "midlet"));
        assertTrue(((Thread) Emulator.field(midlet, "gameThread")).isAlive());
        Object box = Emulator.waitForDialog(7);
        final Object splash = Emulator.call(Emulator.call(Emulator.read("GameState", "root.scene.registry"), "open",
                0, true), "lookup", 0);
        Emulator.waitFor(new Emulator.Probe() {
            public Object get() throws Exception {
                // A null parent means the splash has been detached, so the dialog's rows are
                // checked only after it is gone.
                return Emulator.field(splash, "parent") == null;
            }
        });
        assertTrue(((Vector) Emulator.field(box, "children")).size() > 3);
        int focused = (Integer) Emulator.field(box, "focused");
        Emulator.press(Emulator.gameKey(Canvas.DOWN));
        // 1 - focused assumes the focus starts on row 0 or 1. From 0, DOWN must reach 1; from 1,
        // it must reach 0.
        assertEquals(1 - focused, Emulator.field(box, "focused"));
        Emulator.press(Emulator.gameKey(Canvas.FIRE));
        assertNotNull(Emulator.waitForDialog(0));
    }
}
