import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless mode, from target/classes through its MIDlet
 * class loader, and reaches the game's objects by reflection.
 */
final class Emulator {
    /**
     * Stays null until the game's MIDlet is found; while it is null, waitFor runs probes directly
     * instead of under the game lock.
     */
    private static Object midlet;
    /** The display's event thread, once a locked step has run on it. */
    private static volatile Thread eventThread;

    private Emulator() {
    }

    /**
     * Starts the emulator on the first call only, so every test in the run shares one running game
     * and its state. It is synchronized so two callers can't start it twice.
     */
    static synchronized Object midlet() throws Exception {
        if (midlet == null) {
            // Record stores are kept in memory, so nothing saved outlasts the run.
            Headless.main(new String[] {"--quiet", "--rms", "memory", "--appclasspath", "target/classes", "GameMidlet"});
            midlet = waitFor(new Probe() {
                public Object get() {
                    Object current = MIDletBridge.getCurrentMIDlet();
                    // Matched by class name, because the game class comes from the MIDlet loader
                    // and is not the test classpath's class of that name.
                    return current != null && current.getClass().getName().equals("GameMidlet") ? current : null;
                }
            });
        }
        return midlet;
    }

    interface Probe {
        Object get() throws Exception;
    }

    /**
     * Polls probe until it gives something other than null or false, for up to 20 seconds. Once
     * the game runs, probe runs through locked, so it sees the game between two frames.
     */
    static Object waitFor(Probe probe) throws Exception {
        // 400 polls 50 ms apart give the 20-second limit.
        for (int i = 0; i < 400; i++) {
            // Before the MIDlet is known there is no display to queue on, so the probe runs on the
            // test thread.
            Object value = midlet == null ? probe.get() : locked(probe);
            // Boolean.FALSE counts as not yet, so probes may return a comparison. Any other value,
            // including a zero Integer, ends the wait.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Runs step on the display's event thread while holding the game lock, as the canvas does, and
     * gives its result. The lock has one slot for every thread but the game's, so the tests take it
     * only on that thread, in turn with its paints.
     */
    static Object locked(final Probe step) throws Exception {
        // Before GameState.midlet is set there is no game loop to wait for. A nested call from a
        // step already holds the lock on the event thread, and queueing again would wait on itself
        // until the timeout.
        if (read("GameState", "midlet") == null || Thread.currentThread() == eventThread) {
            return step.get();
        }
        // Slot 0 holds the step's result. Slot 1 holds TRUE or the Throwable, and stays null until
        // the step ends.
        final Object[] outcome = new Object[2];
        Display.getDisplay((MIDlet) midlet()).callSerially(new Runnable() {
            public void run() {
                eventThread = Thread.currentThread();
                // Filled apart and copied under the monitor, so the waiter never sees a status
                // without its result.
                Object[] ended = new Object[2];
                try {
                    call(type("GameState"), "acquireLock");
                    try {
                        ended[0] = step.get();
                    } finally {
                        // Released in finally so a failing step can't leave the lock held against
                        // the canvas's frames.
                        call(type("GameState"), "releaseLock");
                    }
                    ended[1] = Boolean.TRUE;
                } catch (Throwable e) {
                    ended[1] = e;
                }
                synchronized (outcome) {
                    outcome[0] = ended[0];
                    outcome[1] = ended[1];
                    outcome.notifyAll();
                }
            }
        });
        synchronized (outcome) {
            // The same 20-second limit as waitFor. The 50 ms waits let the deadline be checked
            // again.
            long end = System.currentTimeMillis() + 20000;
            while (outcome[1] == null && System.currentTimeMillis() < end) {
                outcome.wait(50);
            }
        }
        if (outcome[1] == null) {
            throw new AssertionError("timed out");
        }
        if (outcome[1] instanceof Error) {
            throw (Error) outcome[1];
        }
        if (outcome[1] instanceof Exception) {
            throw (Exception) outcome[1];
        }
        return outcome[0];
    }

    static Class<?> type(String name) throws Exception {
        // PhysicsTest uses the test classpath's copies of the game classes directly; these from
        // the MIDlet loader are separate classes with their own statics.
        return Class.forName(name, true, midlet().getClass().getClassLoader());
    }

    /** Follows a path of field names from a class's static field, e.g. "root.scene.dialog". */
    static Object read(String className, String path) throws Exception {
        // The first name is a static field, read with a null target; each later name is a field of
        // the previous value's runtime class.
        Object at = null;
        Class<?> owner = type(className);
        for (String name : path.split("\\.")) {
            // A null partway along the path gives null instead of failing, so waitFor can poll
            // paths that aren't built yet.
            if (owner == null) {
                return null;
            }
            Field field = field(owner, name);
            at = field.get(at);
            owner = at == null ? null : at.getClass();
        }
        return at;
    }

    static Object field(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        // getDeclaredField sees one class's own fields only, so the search walks up the
        // superclasses. The match nearest the runtime class wins.
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Presses and releases a key on the game's canvas, and returns once the game thread's frame
     * has taken the key and acted on it under the game lock.
     */
    static void press(int keyCode) throws Exception {
        final Object canvas = read("GameState", "component");
        call(canvas, "keyPressed", keyCode);
        call(canvas, "keyReleased", keyCode);
        waitFor(new Probe() {
            public Object get() throws Exception {
                // Runs under the game lock through waitFor, so 0 is seen only between frames,
                // after the frame that took both events.
                return (Integer) field(canvas, "queued") == 0;
            }
        });
    }

    /** The key code of a game action (javax.microedition.lcdui.Canvas.UP, DOWN, FIRE...). */
    static int gameKey(int action) throws Exception {
        // keyPressed expects a device key code, so the game action is mapped first.
        return (Integer) call(read("GameState", "component"), "getKeyCode", action);
    }

    /** Calls a method of the game on the display's event thread, holding the game lock; gives its result. */
    static Object run(final Object target, final String name, final Object... args) throws Exception {
        return locked(new Probe() {
            public Object get() throws Exception {
                return call(target, name, args);
            }
        });
    }

    /** Shows the main menu, through the first-start sound box if it is up, and gives it. */
    static Object mainMenu() throws Exception {
        waitFor(new Probe() {
            public Object get() throws Exception {
                return read("GameState", "root.scene.dialog");
            }
        });
        final Object old = read("GameState", "root.scene.dialog");
        // Kind 7 is answered with select; any other dialog is left through the scene's command.
        if ((Byte) field(old, "kind") == 7) {
            press(gameKey(javax.microedition.lcdui.Canvas.FIRE));
        } else {
            run(read("GameState", "root.scene"), "runCommand", 73);
        }
        return waitFor(new Probe() {
            public Object get() throws Exception {
                Object dialog = read("GameState", "root.scene.dialog");
                // The menu must be a dialog object other than the one shown before, so an old
                // kind-0 dialog still in place isn't taken for the new one.
                return dialog != old && dialog != null && (Byte) field(dialog, "kind") == 0 ? dialog : null;
            }
        });
    }

    /** Waits until the shown dialog is of the given kind, and gives it. */
    static Object waitForDialog(final int kind) throws Exception {
        return waitFor(new Probe() {
            public Object get() throws Exception {
                Object dialog = read("GameState", "root.scene.dialog");
                return dialog != null && ((Byte) field(dialog, "kind")) == kind ? dialog : null;
            }
        });
    }

    /** Calls a method of target, or a static method when target is a Class. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // For a Class target, invoke ignores the target, which suits static methods.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null;
                c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Methods are matched by name and argument count only, so overloads with the same
                // count aren't told apart.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
