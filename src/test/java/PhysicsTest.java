/*
 * Rolls throws straight through LanePhysics, without the emulator, to check which pins fall. roll
 * parks the pins given as already down, launches the ball and advances the simulation in fixed
 * slices until it stops, then gives the mask of pins down, where 1023 sets all ten bits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Throws given as the game's four bytes [position, power, aim, spin] at a full rack unless noted. */
public class PhysicsTest {
    private final LanePhysics world = new LanePhysics(8);

    private short roll(int position, int power, int aim, int spin, int down, int ms) {
        // Each byte is scaled to 0..65536, so 128 gives 32896 and 255 gives 65536.
        world.setUpThrow(position * 65536 / 255, (short) down);
        world.launch(position * 65536 / 255, power * 65536 / 255, aim * 65536 / 255, GameState.toSignedUnit(spin));
        while (world.playing) {
            world.advance(ms);
        }
        return world.knockedPins();
    }

    @Test
    public void aStraightBallInThePocketStrikes() {
        assertEquals(1023, roll(128, 150, 143, 128, 0, 40));
        assertFalse(world.gutterBall);
    }

    @Test
    public void aHookIntoThePocketStrikes() {
        assertEquals(1023, roll(160, 165, 157, 144, 0, 40));
    }

    @Test
    public void aBallHookingOffTheLaneIsAGutterBall() {
        assertEquals(0, roll(0, 150, 0, 255, 0, 40));
        assertTrue(world.gutterBall);
        assertTrue(world.inGutter);
    }

    @Test
    public void aHeadOnHitLeavesTheFourSixSplit() {
        short down = roll(128, 150, 129, 128, 0, 40);
        assertEquals(1023 & ~(1 << 3 | 1 << 5), down);
        assertTrue(GameState.isSplit(down));
    }

    @Test
    public void pinsAlreadyDownStayParkedAndCount() {
        short down = roll(128, 150, 250, 128, 1 << 9, 25);
        assertEquals(1 << 9, down & 1 << 9);
        // Parked pins sit at z = -100 << 16.
        assertEquals(-100 << 16, world.pins[9].position.z);
    }

    @Test
    public void theSameThrowReplaysTheSameWayInAnySlices() {
        short whole = roll(128, 120, 135, 170, 0, 40);
        int frames = world.path.level;
        // Seven-millisecond slices must give the same pins and the same path length as
        // forty-millisecond ones.
        assertEquals(whole, roll(128, 120, 135, 170, 0, 7));
        assertEquals(frames, world.path.level);
    }
}
