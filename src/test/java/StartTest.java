import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletBuildsTheRootSceneAndRunsTheGameLoop() throws Exception {
        Object midlet = Emulator.midlet();
        assertSame(midlet, Emulator.read("GameState", "midlet"));
        Object scene = Emulator.read("GameState", "root.scene");
        assertNotNull(scene);
        assertEquals((byte) 10, Emulator.field(scene, "sceneType"));
        assertNotNull(Emulator.read("GameState", "component.screenArea"));
        Thread loop = (Thread) Emulator.field(midlet, "gameThread");
        assertEquals(true, loop.isAlive());
    }
}
