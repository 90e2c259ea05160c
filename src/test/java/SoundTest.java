/*
 * Drives the first effects unit, called the voice, from outside to check sound playback. With
 * sound enabled, the menu tune (group 3, item 0) must become the voice's current sound with a
 * started Player. The key sequence that follows sets the setting to 0, after which nothing plays,
 * even after the menu is shown again. A second test gives the voice a clip made of non-tune bytes
 * and checks that both lock counts return to zero and the dialog still reacts to keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    private static Object voice() throws Exception {
        // The voice is element 0 of the units array. voiceSound returns what it currently holds,
        // or null.
        return ((Object[]) Emulator.read("GameState", "root.scene.effects.units"))[0];
    }

    private static Object voiceSound() throws Exception {
        return Emulator.field(voice(), "currentSound");
    }

    @Test
    public void theMenuTunePlaysWithSoundOnAndNothingStartsWithSoundOff() throws Exception {
        Emulator.mainMenu();
        Object settings = Emulator.read("GameState", "root.scene.settings");
        Emulator.run(settings, "setSoundEnabled", true);
        Emulator.mainMenu();
        final Object tune = Emulator.call(Emulator.call(Emulator.read("GameState", "root.scene.registry"), "open", 3,
                true), "lookup", 0);
        Emulator.waitFor(new Emulator.Probe() {
            public Object get() throws Exception {
                Player player = (Player) Emulator.field(tune, "player");
                // The tune is matched by identity, and its player may still be null or not yet
                // started, so the condition is polled rather than asserted once.
                return voiceSound() == tune && player != null && player.getState() == Player.STARTED;
            }
        });

        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.gameKey(Canvas.DOWN));
        }
        Emulator.press(Emulator.gameKey(Canvas.FIRE));
        Emulator.waitForDialog(22);
        Emulator.press(Emulator.gameKey(Canvas.FIRE));
        assertEquals((short) 0, Emulator.field(settings, "setting"));
        assertNull(voiceSound());
        Emulator.mainMenu();
        assertNull(voiceSound());
    }

    @Test
    public void aClipThatCannotPlayLeavesTheLockFree() throws Exception {
        Emulator.mainMenu();
        Object voice = voice();
        Object clip = Emulator.type("GameState").getConstructor(int.class).newInstance(51);
        Emulator.set(clip, "data", "not a tune".getBytes("ISO-8859-1"));
        Emulator.run(voice, "setUnit", clip);
        // The failed clip is replaced by null, and only after both calls return are the lock
        // counts compared with [0, 0].
        Emulator.run(voice, "setUnit", (Object) null);
        assertEquals("[0, 0]", java.util.Arrays.toString((int[]) Emulator.read("GameState", "lockCounts")));
        Object menu = Emulator.read("GameState", "root.scene.dialog");
        Object focused = Emulator.field(menu, "focused");
        Emulator.press(Emulator.gameKey(Canvas.DOWN));
        // A changed focused value shows that the DOWN press was handled after the failed clip.
        assertNotEquals(focused, Emulator.field(menu, "focused"));
    }
}
