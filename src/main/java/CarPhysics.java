/**
 * The lane world (type 8) and its bodies (type 0: the ball and the ten pins). Positions are 16.16
 * metres: x across the lane, y up, z down the lane towards the pins (negative).
 */
public class CarPhysics {
    public byte type;
    public CarPhysics ball;
    public CarPhysics[] pins;
    public Point3 position = new Point3();
    public GameState bounds;
    public GameState path;
    public boolean inGutter;
    public boolean sideHit;
    public boolean busy;
    public boolean playing;
    public short knocked;

    public CarPhysics(int type) {
        this.type = (byte) type;
        if (type == 8) {
            bounds = new GameState(3);
            ball = new CarPhysics(0);
            ball.bounds = bounds;
            pins = new CarPhysics[10];
            for (int i = 0; i < 10; i++) {
                pins[i] = new CarPhysics(0);
                pins[i].bounds = bounds;
            }
        }
    }

    /** Puts the ball at its start and stands the pins, parking those in downMask. */
    public final void setAim(int start, short downMask) {
        knocked = downMask;
    }

    public final void launch(int start, int power, int target, int spin) {
        busy = true;
        playing = true;
    }

    public final void nudge(int ms) {
    }

    /** The mask of pins down so far, bit i for pin i + 1. */
    public final short knockedPins() {
        return knocked;
    }

    /** Sets point to this body's position and transform to its orientation. */
    public final void sample(Point3 point, Registry transform) {
        point.set(position);
    }
}
