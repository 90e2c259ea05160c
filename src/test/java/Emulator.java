import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless mode, from target/classes through its MIDlet
 * class loader, and reaches the game's objects by reflection.
 */
final class Emulator {
    private static Object midlet;

    private Emulator() {
    }

    static synchronized Object midlet() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--quiet", "--appclasspath", "target/classes", "GameMidlet"});
            midlet = waitFor(new Probe() {
                public Object get() {
                    Object current = MIDletBridge.getCurrentMIDlet();
                    return current != null && current.getClass().getName().equals("GameMidlet") ? current : null;
                }
            });
        }
        return midlet;
    }

    interface Probe {
        Object get() throws Exception;
    }

    /** Polls probe until it gives something other than null or false, for up to 20 seconds. */
    static Object waitFor(Probe probe) throws Exception {
        for (int i = 0; i < 400; i++) {
            Object value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet().getClass().getClassLoader());
    }

    /** Follows a path of field names from a class's static field, e.g. "root.scene.dialog". */
    static Object read(String className, String path) throws Exception {
        Object at = null;
        Class<?> owner = type(className);
        for (String name : path.split("\\.")) {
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

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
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

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
