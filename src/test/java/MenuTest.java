/*
 * Drives the main menu with real key presses on the canvas and checks by reflection which dialog
 * kind is shown and what the settings hold. choose steps down a number of rows and then selects,
 * and each press returns only once the game has taken it. Both tests begin with Emulator.mainMenu
 * on the one shared emulated game, so neither relies on the screen the other leaves.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
    /**
     * Passed straight to press as a raw key code, not through gameKey.
     */
    private static final int BACK = -7;

    private static void choose(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            Emulator.press(Emulator.gameKey(Canvas.DOWN));
        }
        Emulator.press(Emulator.gameKey(Canvas.FIRE));
    }

    @Test
    public void newGameLeadsToTheSetupWhoseValuesTheSideKeysChangeAndBackReturns() throws Exception {
        Object menu = Emulator.mainMenu();
        choose(1);
        Emulator.waitForDialog(10);
        choose(1);
        Emulator.waitForDialog(1);
        Object settings = Emulator.read("GameState", "root.scene.settings");
        assertEquals(1, Emulator.field(settings, "phase"));
        int bowler = (Integer) Emulator.field(settings, "cursor");
        Emulator.press(Emulator.gameKey(Canvas.RIGHT));
        // The cursor wraps over eight values, so 7 becomes 0.
        assertEquals((bowler + 1) % 8, Emulator.field(settings, "cursor"));
        Emulator.press(BACK);
        Emulator.waitForDialog(10);
        Emulator.press(BACK);
        // Back twice returns to the very menu object that mainMenu gave.
        assertEquals(menu, Emulator.waitForDialog(0));
    }

    @Test
    public void theOptionsToggleTipsAndTheLanguageListSwitchesTheTexts() throws Exception {
        Emulator.mainMenu();
        choose(4);
        Emulator.waitForDialog(22);
        Object settings = Emulator.read("GameState", "root.scene.settings");
        boolean tips = (Boolean) Emulator.field(settings, "pending");
        choose(1);
        assertEquals(!tips, Emulator.field(settings, "pending"));
        choose(3);
        Object list = Emulator.waitForDialog(27);
        final Object english = Emulator.field(list, "texts");
        choose(2);
        Emulator.waitFor(() -> {
            Object menu = Emulator.read("GameState", "root.scene.dialog");
            return menu != null && (Byte) Emulator.field(menu, "kind") == 0 && Emulator.field(menu, "texts") != english;
        });
        assertEquals(2, Emulator.field(Emulator.read("GameState", "root.scene.registry"), "languageIndex"));
    }
}
