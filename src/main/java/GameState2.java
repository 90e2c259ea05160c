import java.util.Vector;

/**
 * A timeline node. Type 0 is a view (see BaseScreen), type 1 a keyframe track that moves the view it is
 * attached to, type 2 a list that updates its items every frame. {@code playhead} is the playhead in
 * milliseconds; it advances only while started and not paused, at {@code rate} (16.16, negative runs
 * backwards).
 */
public class GameState2 {
    public byte type;
    public int playhead;
    public int duration;
    public int rate = 65536;
    public boolean running;
    public boolean paused;
    public short[] keyframes;
    public int defaultChannel;
    public BaseScreen target;
    public int channel;
    public Vector items = new Vector();

    public GameState2() {
    }

    public GameState2(int type) {
        this.type = (byte) type;
    }

    public void start() {
        running = true;
        for (int i = items.size() - 1; i >= 0; i--) {
            ((GameState2) items.elementAt(i)).start();
        }
    }

    /** Stops and rewinds to 0. */
    public void stop() {
        running = false;
        playhead = 0;
        for (int i = items.size() - 1; i >= 0; i--) {
            ((GameState2) items.elementAt(i)).stop();
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /** Sets the rate, 65536 forward and -65536 backward. */
    public void setRate(int rate) {
        this.rate = rate;
    }

    public final int direction() {
        return rate;
    }

    public void update(int time, int delta) {
        if (running && !paused) {
            // 16.16 rate: a 40 ms delta at 32768 moves the playhead 20 ms, and at -65536 moves it
            // back 40 ms. The long product keeps large deltas from overflowing.
            playhead += (int) ((long) delta * rate >> 16);
        }
        if (keyframes != null && target != null) {
            applyPose();
        }
        // An item's update may add or remove items, so the pass runs over a copy. Items removed
        // earlier in the pass are skipped, and items added join from the next frame.
        Vector copy = new Vector();
        for (int i = 0; i < items.size(); i++) {
            copy.addElement(items.elementAt(i));
        }
        for (int i = 0; i < copy.size(); i++) {
            GameState2 item = (GameState2) copy.elementAt(i);
            if (items.contains(item)) {
                item.update(time, delta);
            }
        }
    }

    /** Samples the keyframes at the playhead, between the key before and the key after. */
    private void applyPose() {
        // keyframes[0] is the key count, keyframes[1] the values per key, and key i's time is at
        // keyframes[7 + i]. Before the first key the index is negative and the span starts at time
        // 0.
        int index = GameState.findIndex(playhead, keyframes);
        int components = keyframes[1];
        int[] values = new int[components * 2];
        GameState.readEntries(index, values, 0, keyframes);
        // The last key has no successor, so it is paired with itself and the pose holds.
        int next = index + 1 < keyframes[0] ? index + 1 : index;
        GameState.readEntries(next, values, components, keyframes);
        int from = index < 0 ? 0 : keyframes[7 + index];
        int span = keyframes[7 + next] - from;
        // The fraction between the two keys, in 16.16 and clamped to 0..1. Keys at 100 and 300
        // with the playhead at 150 give 16384. A zero span gives 0, the earlier key.
        int t = span <= 0 ? 0 : Math.max(0, Math.min(65536, (int) (((long) (playhead - from) << 16) / span)));
        for (int i = 0; i < components; i++) {
            values[i] += (int) ((long) (values[i + components] - values[i]) * t >> 16);
        }
        if (channel == 1) {
            ((Actor2) target).setValue(values[0]);
        } else {
            // With one value per key only x moves, and y keeps target.top.
            target.setPosition((short) values[0], (short) (components > 1 ? values[1] : target.top));
        }
    }

    /** Starts updating this node every frame, through the root scene's master list. */
    public final void enable() {
        GameState.root.scene.masterList.add(this);
    }

    public final void disable() {
        GameState.root.scene.masterList.remove(this);
    }

    public final void add(GameState2 item) {
        // Duplicates are ignored, so an item is never updated twice in one pass.
        if (!items.contains(item)) {
            items.addElement(item);
        }
    }

    public final void remove(GameState2 item) {
        items.removeElement(item);
    }

    /** Makes this track move view on the given channel: 0 position, 1 frame. */
    public final void attach(BaseScreen view, int channel) {
        target = view;
        this.channel = channel;
    }
}
