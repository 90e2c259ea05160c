import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas. It paints the view tree from the root scene, and queues key presses and
 * releases for the game thread, which hands them to the root scene's pressOption.
 */
public class MainCanvas extends Canvas {
    public short[] screenArea;
    /**
     * The event thread fills this queue and the game thread empties it, both under its lock. Key
     * events beyond 32 within one frame are dropped.
     */
    private final int[] keys = new int[32];
    private int queued;

    public MainCanvas() {
        setFullScreenMode(true);
        // The screen size is read once, when the canvas is built.
        screenArea = GameState.newShorts4((short) 0, (short) 0, (short) getWidth(), (short) getHeight());
    }

    protected void paint(Graphics g) {
        GameState.acquireLock();
        try {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            // Painting holds the game lock, so the view tree cannot change while it is drawn.
            GameState.root.scene.paint(new Animation(g, getWidth(), getHeight()));
        } finally {
            GameState.releaseLock();
        }
    }

    protected void keyPressed(int keyCode) {
        queue(keyCode, 0);
    }

    protected void keyReleased(int keyCode) {
        queue(keyCode, 1);
    }

    protected void showNotify() {
        GameState.acquireLock();
        GameState.root.scene.setActive(true);
        GameState.releaseLock();
    }

    protected void hideNotify() {
        GameState.acquireLock();
        GameState.root.scene.setActive(false);
        GameState.releaseLock();
    }

    /** Digits, '*' and '#' keep their code, the soft keys become -9996 and -9997, others their game action. */
    private void queue(int keyCode, int release) {
        int key;
        if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
            key = keyCode;
        } else if (keyCode == -6) {
            key = -9996;
        } else if (keyCode == -7) {
            key = -9997;
        } else {
            try {
                // A code with no game action becomes 0.
                key = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                key = 0;
            }
        }
        int option = GameState.keyToOption(key);
        synchronized (keys) {
            if (option != 0 && queued < keys.length) {
                // Option and release share one int: option 5 released is stored as 11. deliverKeys
                // splits it again.
                keys[queued++] = option << 1 | release;
            }
        }
    }

    /** Hands the queued keys to the root scene; called on the game thread. */
    public final void deliverKeys() {
        int[] pending;
        int count;
        // The queue is copied under its lock and handled outside it, so the event thread is never
        // held up by the scene. Key order is kept.
        synchronized (keys) {
            count = queued;
            pending = new int[count];
            System.arraycopy(keys, 0, pending, 0, count);
            queued = 0;
        }
        for (int i = 0; i < count; i++) {
            GameState.root.scene.pressOption(pending[i] >> 1, (pending[i] & 1) != 0);
        }
    }
}
