import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it builds the canvas and the root scene, then runs the game loop on gameThread. Each
 * frame updates what is enabled, under the game lock, and repaints.
 */
public class GameMidlet extends MIDlet implements Runnable {
    public Thread gameThread;
    public long startTime;
    /** 0 while running, 1 when the host destroys the MIDlet, 2 when the game asks to exit. */
    public int exiting;

    protected void startApp() {
        // startApp runs again after every pause, so the canvas, root scene and game thread are
        // built only the first time; later calls just show the canvas again.
        if (GameState.midlet == null) {
            GameState.midlet = this;
            startTime = System.currentTimeMillis();
            GameState.component = new MainCanvas();
            GameState.root = new GameState(12);
            new GameScene(10);
            gameThread = new Thread(this);
            gameThread.start();
        }
        Display.getDisplay(this).setCurrent(GameState.component);
    }

    protected void pauseApp() {
        sendSave();
    }

    protected void destroyApp(boolean unconditional) {
        // Keeps 2 once exit() has run, so an exit the game asked for stays one; any nonzero value
        // ends the run loop.
        if (exiting == 0) {
            exiting = 1;
        }
        sendSave();
    }

    /** Leaves the game: saves, then tells the host that the MIDlet is done. */
    public final void exit() {
        exiting = 2;
        sendSave();
    }

    private void sendSave() {
        // The event goes out under the game lock, so it never lands while a frame is updating.
        GameState.acquireLock();
        GameScene root = GameState.root.scene;
        root.fireEvent(root, -111, 0);
        GameState.releaseLock();
    }

    /** Called once the root scene has saved: completes an exit, or a pause. */
    public final void onReady() {
        if (exiting == 2) {
            notifyDestroyed();
        }
    }

    /** Milliseconds since the start. */
    public final int uptime() {
        // The int cast wraps after about 24.8 days, but now - last stays right across the wrap
        // because int subtraction wraps the same way.
        return (int) (System.currentTimeMillis() - startTime);
    }

    public void run() {
        int last = uptime();
        while (exiting == 0) {
            int now = uptime();
            GameState.acquireLock();
            try {
                GameState.component.deliverKeys();
                // The delta is the real time since the last frame, so the update and paint time
                // count too, not only the 40 ms sleep.
                GameState.root.scene.masterList.update(now, now - last);
            } finally {
                GameState.releaseLock();
            }
            last = now;
            // paint takes the game lock itself, so the repaint is asked for only after the lock is
            // released.
            GameState.component.repaint();
            GameState.component.serviceRepaints();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }
}
