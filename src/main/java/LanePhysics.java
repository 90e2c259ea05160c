/**
 * The lane world (type 8) and its bodies (type 0: the ball and the ten pins). Positions are 16.16
 * metres: x across the lane (0 the left edge, lane.laneWidth the right), y up, z down the lane
 * towards the pins (negative). The world moves on the lane plane only: the ball and the pins are
 * discs that push each other; a pin pushed hard enough, or far enough, falls. Everything is integer
 * 16.16 arithmetic in fixed frames, so the same setUpThrow and launch always give the same throw.
 */
public class LanePhysics {
    public byte type;
    public LanePhysics ball;
    public LanePhysics[] pins;
    public Point3 position = new Point3();
    public GameState lane;
    public GameState path;
    public boolean inGutter;
    public boolean gutterBall;
    public boolean busy;
    public boolean playing;
    public short knocked;

    /**
     * Body states: the ball rolls, runs in a gutter, drops into the pit and rests there; a pin stands,
     * is down, lies in a gutter or is parked (hidden at z -100).
     */
    private static final byte ROLLING = 0, STANDING = 0, DOWN = 1, GUTTER = 2, PARKED = 3, PIT = 4, REST = 5;
    private static final int ONE = 65536;
    private static final int BALL_RADIUS = 7078;
    private static final int PIN_RADIUS = 3932;
    /** A pin lying down reaches further than a standing one. */
    private static final int FALLEN_RADIUS = 5243;
    private static final int GUTTER_WIDTH = 14811;
    /** Head pin spot, and the pin spacing across (6 in) and along (12 in · cos 30°) the lane. */
    private static final int HEAD_Z = -1198522;
    private static final int SPOT_X = 9988;
    private static final int SPOT_Z = 17299;
    /**
     * Pairs of (row, column) for pins 1 to 10. The row counts back from the head pin, and the
     * column counts 6-inch steps from the lane centre.
     */
    private static final byte[] SPOTS = { 0, 0, 1, -1, 1, 1, 2, -2, 2, 0, 2, 2, 3, -3, 3, -1, 3, 1, 3, 3 };
    /** 1/7 kg and 1/1.5 kg. */
    private static final int BALL_INVERSE_MASS = 9362;
    private static final int PIN_INVERSE_MASS = 43691;
    private static final int BALL_BOUNCE = 39322;
    private static final int PIN_BOUNCE = 32768;
    /** Lateral acceleration of full spin past the oil, m/s². */
    private static final int HOOK = 98304;
    /** Sliding friction of a lying and of a standing pin, m/s². */
    private static final int SLIDE_FRICTION = 196608;
    private static final int STAND_FRICTION = 524288;
    /** A pin falls when one hit changes its speed by this much (m/s), or when it slides this far (m). */
    private static final int KNOCK_SPEED = 26214;
    private static final int KNOCK_SLIDE = 3277;
    /** Fall progress (1 = flat) starts at this rate per second and speeds up by this per second². */
    private static final int FALL_RATE = 131072;
    private static final int FALL_ACCEL = 786432;
    private static final int GUTTER_DROP = 3277;
    private static final int PIT_FLOOR = -19661;
    private static final int PARKED_Z = -6553600;
    /** The back of the pit, 19.9 m from the foul line, where the ball comes to rest. */
    private static final int PIT_BACK = -1304166;

    private byte state;
    private int vx;
    private int vy;
    private int vz;
    private int spotX;
    private int spotZ;
    private int fallX;
    private int fallZ;
    private int fall;
    private int fallRate;
    private int spin;
    private int elapsed;
    private boolean touched;

    public LanePhysics(int type) {
        this.type = (byte) type;
        // Only the world (type 8) owns the ball, the pins, the lane and the recorder; its bodies
        // share the world's lane.
        if (type == 8) {
            lane = new GameState(3);
            ball = new LanePhysics(0);
            ball.lane = lane;
            pins = new LanePhysics[10];
            for (int i = 0; i < 10; i++) {
                LanePhysics pin = new LanePhysics(0);
                pin.lane = lane;
                // Pin 2 (i 1) has row 1 and column -1: spotX is laneWidth / 2 - 9988, spotZ is
                // HEAD_Z - 17299.
                pin.spotX = (lane.laneWidth >> 1) + SPOTS[i * 2 + 1] * SPOT_X;
                pin.spotZ = HEAD_Z - SPOTS[i * 2] * SPOT_Z;
                pins[i] = pin;
            }
            path = new GameState(40, this, 19);
        }
    }

    /**
     * Puts the ball at its start (0..65536 across the lane), stands the pins, parks those in downMask
     * and rewinds the recorder, which records frame 0.
     */
    public final void setUpThrow(int start, short downMask) {
        // Pins parked from earlier throws already count in knocked, so knockedPins reports them
        // too.
        knocked = downMask;
        inGutter = false;
        gutterBall = false;
        playing = false;
        touched = false;
        elapsed = 0;
        ball.stop(ROLLING);
        ball.position.x = startX(start);
        ball.position.y = BALL_RADIUS;
        ball.position.z = 0;
        for (int i = 0; i < 10; i++) {
            LanePhysics pin = pins[i];
            // Bit i of downMask parks pin i.
            pin.stop((downMask >> i & 1) != 0 ? PARKED : STANDING);
            pin.position.x = pin.spotX;
            pin.position.y = 0;
            // Parked pins never move or collide, and the views hide them by this z.
            pin.position.z = pin.state == PARKED ? PARKED_Z : pin.spotZ;
        }
        path.clearState();
    }

    /**
     * Rolls the ball from start towards target (both 0..65536 across the lane; target is where the
     * straight line meets the head pin's row) at 5 + 5 · power m/s. Spin, -65536..65536, hooks the
     * ball once it is past the oil: positive to the left (smaller x), negative to the right.
     */
    public final void launch(int start, int power, int target, int spin) {
        int x = startX(start);
        // The aim point is target scaled to the lane width, on the head pin's row. The velocity
        // points from the start along that line.
        int dx = mul(target, lane.laneWidth) - x;
        // sqrt takes the 32.32 sum of squares and returns a 16.16 length. That length is never 0,
        // because HEAD_Z is not 0.
        int length = sqrt((long) dx * dx + (long) HEAD_Z * HEAD_Z);
        // Power 65536 gives 655360, that is 10 m/s.
        int speed = 5 * ONE + 5 * power;
        ball.position.x = x;
        ball.vx = div(mul(speed, dx), length);
        ball.vz = div(mul(speed, HEAD_Z), length);
        this.spin = spin;
        busy = false;
        playing = true;
    }

    /**
     * Advances the throw by ms. The world moves in whole recorder frames (path.scale ms, in
     * lane.steps steps each), so how the time is split does not change the throw. The throw ends
     * when the ball and the pins are at rest, or when the recorder is full.
     */
    public final void advance(int ms) {
        if (!playing) {
            return;
        }
        elapsed += ms;
        // Leftover milliseconds stay in elapsed for the next call, so the world only ever moves in
        // whole frames.
        while (playing && elapsed >= path.scale) {
            elapsed -= path.scale;
            int steps = lane.steps;
            for (int i = 0; i < steps; i++) {
                // Each step gets an equal share of the frame; integer division drops any
                // remainder.
                step(path.count / steps);
            }
            path.advanceFrame();
            // The throw stops once the recorder level reaches 159, even if bodies are still
            // moving.
            if (path.level >= 159 || atRest()) {
                playing = false;
            }
        }
    }

    /** The mask of pins down so far, bit i for pin i + 1. */
    public final short knockedPins() {
        return knocked;
    }

    /**
     * Sets point to this body's position as the lane views read it: y across the lane, and the
     * distance down the lane in x, which the lane's projection reads, and in z, which the ball's
     * size and the hiding of parked pins read. transform's axis becomes the body's up axis: a
     * falling pin leans towards where it was pushed.
     */
    public final void sample(Point3 point, Registry transform) {
        point.x = position.z;
        point.y = position.x;
        point.z = position.z;
        // fall 0 gives an upright axis (0, 1, 0). fall 65536 lays the axis flat along (fallX,
        // fallZ).
        int lean = quarterSine(fall);
        int upright = quarterSine(ONE - fall);
        transform.axis.x = mul(fallX, lean);
        transform.axis.y = upright;
        transform.axis.z = mul(fallZ, lean);
    }

    private int startX(int start) {
        // Keeps the ball's centre a radius from each edge: start 0 gives BALL_RADIUS, and 65536
        // gives laneWidth - BALL_RADIUS.
        return BALL_RADIUS + mul(start, lane.laneWidth - 2 * BALL_RADIUS);
    }

    private void stop(byte newState) {
        state = newState;
        vx = 0;
        vy = 0;
        vz = 0;
        fall = 0;
        fallRate = 0;
        fallX = 0;
        // With no push to follow, a pin knocked while still falls down the lane (towards negative
        // z).
        fallZ = -ONE;
    }

    private boolean atRest() {
        if (ball.state != REST) {
            return false;
        }
        for (int i = 0; i < 10; i++) {
            LanePhysics pin = pins[i];
            // A pin is settled when it has no speed and is either standing or fully down; parked
            // pins are ignored.
            if (pin.state != PARKED && (pin.vx != 0 || pin.vz != 0 || pin.state != STANDING && pin.fall < ONE)) {
                return false;
            }
        }
        return true;
    }

    private void step(int dt) {
        int width = lane.laneWidth;
        int pit = lane.level;
        if (ball.state != REST) {
            // z grows more negative down the lane, so the hook only acts past lane.rank and only
            // while the ball rolls on the lane.
            if (ball.state == ROLLING && ball.position.z < lane.rank) {
                // Full spin (65536) gives 1.5 m/s² of sideways acceleration; positive spin lowers
                // vx, so the ball bends left.
                ball.vx -= mul(mul(spin, HOOK), dt);
            }
            ball.position.x += mul(ball.vx, dt);
            ball.position.z += mul(ball.vz, dt);
            if (ball.state == ROLLING && (ball.position.x < 0 || ball.position.x > width)) {
                inGutter = true;
                // It is a gutter ball only if no pin was touched before the ball left the lane.
                gutterBall = !touched;
                ball.state = GUTTER;
                ball.vx = 0;
                // The ball is centred in the gutter, half a gutter width outside the edge and
                // lower by GUTTER_DROP. With vx 0 it then runs straight.
                ball.position.x = ball.position.x < 0 ? -GUTTER_WIDTH / 2 : width + GUTTER_WIDTH / 2;
                ball.position.y = BALL_RADIUS - GUTTER_DROP;
            }
            if (ball.position.z < PIT_BACK) {
                ball.position.z = PIT_BACK;
                ball.vz = 0;
            }
            // Past lane.level the ball drops, with lane.position.y as its vertical acceleration,
            // until it rests on the pit floor.
            if (ball.position.z < pit) {
                ball.state = PIT;
                ball.vy += mul(lane.position.y, dt);
                ball.position.y += mul(ball.vy, dt);
                if (ball.position.y < PIT_FLOOR) {
                    ball.stop(REST);
                    ball.position.y = PIT_FLOOR;
                }
            }
        }
        for (int i = 0; i < 10; i++) {
            LanePhysics pin = pins[i];
            if (pin.state == PARKED) {
                continue;
            }
            pin.position.x += mul(pin.vx, dt);
            pin.position.z += mul(pin.vz, dt);
            int speed = sqrt((long) pin.vx * pin.vx + (long) pin.vz * pin.vz);
            int slow = mul(pin.state == STANDING ? STAND_FRICTION : SLIDE_FRICTION, dt);
            // When friction would take off more than the speed, the pin stops instead of turning
            // back.
            if (speed <= slow) {
                pin.vx = 0;
                pin.vz = 0;
            } else {
                // Both parts shrink by slow / speed, so the pin keeps its direction.
                pin.vx -= (int) ((long) pin.vx * slow / speed);
                pin.vz -= (int) ((long) pin.vz * slow / speed);
            }
            // A pin falls at 2/s at first, gaining 12/s every second, so it lies flat after about
            // 0.27 s.
            if (pin.state != STANDING && pin.fall < ONE) {
                pin.fallRate += mul(FALL_ACCEL, dt);
                pin.fall = Math.min(ONE, pin.fall + mul(pin.fallRate, dt));
            }
            int dx = pin.position.x - pin.spotX;
            int dz = pin.position.z - pin.spotZ;
            // A standing pin pushed more than 0.05 m off its spot falls. Squared distances are
            // compared in long, so no root is needed.
            if (pin.state == STANDING && (long) dx * dx + (long) dz * dz > (long) KNOCK_SLIDE * KNOCK_SLIDE) {
                knock(pin, i);
            }
            if (pin.position.z < pit) {
                knock(pin, i);
                pin.stop(PARKED);
                pin.position.z = PARKED_Z;
            } else if (pin.state != GUTTER && (pin.position.x < 0 || pin.position.x > width)) {
                knock(pin, i);
                pin.state = GUTTER;
                pin.vx = 0;
                pin.fall = ONE;
                pin.position.x = pin.position.x < 0 ? -GUTTER_WIDTH / 2 : width + GUTTER_WIDTH / 2;
                pin.position.y = -GUTTER_DROP;
            }
        }
        // The ball meets each pin, then each pair of pins meets once (j > i). Positions are
        // corrected in place, so this fixed order is part of what makes a throw repeat exactly.
        for (int i = 0; i < 10; i++) {
            if (ball.state == ROLLING) {
                collide(ball, pins[i], -1, i);
            }
            for (int j = i + 1; j < 10; j++) {
                collide(pins[i], pins[j], i, j);
            }
        }
    }

    /** Pushes two overlapping discs apart and exchanges the impulse of their approach. */
    private void collide(LanePhysics a, LanePhysics b, int ia, int ib) {
        // Bodies in the gutter, parked, in the pit or at rest (states 2 and up) take no part in
        // collisions.
        if (a.state >= GUTTER || b.state >= GUTTER) {
            return;
        }
        // ia is -1 only when a is the ball.
        int reach = (ia < 0 ? BALL_RADIUS : a.radius()) + b.radius();
        int dx = b.position.x - a.position.x;
        int dz = b.position.z - a.position.z;
        long distance2 = (long) dx * dx + (long) dz * dz;
        if (distance2 >= (long) reach * reach) {
            return;
        }
        int distance = sqrt(distance2);
        int nx = 0;
        int nz = -ONE;
        // When the centres coincide, the normal is taken as straight down the lane, which also
        // avoids dividing by 0.
        if (distance > 0) {
            nx = div(dx, distance);
            nz = div(dz, distance);
        }
        int inverseA = ia < 0 ? BALL_INVERSE_MASS : PIN_INVERSE_MASS;
        int inverseB = PIN_INVERSE_MASS;
        int inverseSum = inverseA + inverseB;
        int overlap = reach - distance;
        // The overlap is split by inverse mass, so the lighter body moves more. Ball against pin:
        // the ball moves 9362 / 53053, about 18 %, and the pin the rest.
        int moveA = (int) ((long) overlap * inverseA / inverseSum);
        a.position.x -= mul(nx, moveA);
        a.position.z -= mul(nz, moveA);
        b.position.x += mul(nx, overlap - moveA);
        b.position.z += mul(nz, overlap - moveA);
        int closing = mul(a.vx - b.vx, nx) + mul(a.vz - b.vz, nz);
        // Bodies already moving apart are only separated; they get no impulse.
        if (closing <= 0) {
            return;
        }
        int bounce = ia < 0 ? BALL_BOUNCE : PIN_BOUNCE;
        // impulse = (1 + bounce) · closing / (1/ma + 1/mb); the ball's bounce of 39322 is 0.6.
        int impulse = div(mul(ONE + bounce, closing), inverseSum);
        int changeA = mul(impulse, inverseA);
        int changeB = mul(impulse, inverseB);
        a.vx -= mul(nx, changeA);
        a.vz -= mul(nz, changeA);
        b.vx += mul(nx, changeB);
        b.vz += mul(nz, changeB);
        path.bonus += closing;
        if (ia < 0) {
            touched = true;
        } else if (changeA > KNOCK_SPEED) {
            knock(a, ia);
        }
        if (changeB > KNOCK_SPEED) {
            knock(b, ib);
        }
    }

    /** Lays a standing pin down in the direction it is moving. */
    private void knock(LanePhysics pin, int index) {
        // The bit is set even for a pin already down, so repeated knocks change nothing else.
        knocked |= 1 << index;
        if (pin.state == STANDING) {
            pin.state = DOWN;
            pin.fallRate = FALL_RATE;
            int speed = sqrt((long) pin.vx * pin.vx + (long) pin.vz * pin.vz);
            // A pin with no speed keeps its last fall direction.
            if (speed > 0) {
                pin.fallX = div(pin.vx, speed);
                pin.fallZ = div(pin.vz, speed);
            }
        }
    }

    private int radius() {
        return state == STANDING ? PIN_RADIUS : FALLEN_RADIUS;
    }

    /** sin(f · 90°) for f in 0..1, within 3 %. */
    private static int quarterSine(int f) {
        // f(3 - f²)/2: f 0 gives 0, f 0.5 gives 0.6875 (sin 45° is 0.707), f 1 gives 1.
        return mul(f, 3 * ONE - mul(f, f)) >> 1;
    }

    private static int mul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    private static int div(int a, int b) {
        // A zero b throws ArithmeticException; callers check their divisor first.
        return (int) (((long) a << 16) / b);
    }

    /** The square root of a 32.32 value, in 16.16. */
    private static int sqrt(long value) {
        // A bit-by-bit integer square root. Because the input is 32.32, the root comes out in
        // 16.16: 1 << 32 (1.0 squared) gives 65536.
        long root = 0;
        for (long bit = 1L << 62; bit != 0; bit >>>= 2) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return (int) root;
    }
}
