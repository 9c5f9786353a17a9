import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator's headless host, as the phone would, and reaches the game's
 * classes through the emulator's MIDlet class loader. Keys are handed to the canvas on the
 * emulator's event thread, between paints, as the emulator hands a real key press.
 */
final class Emulator {

    static MIDlet midlet;

    static void start() throws Exception {
        Headless.main(new String[] {"--quiet", "--appclasspath", "target/classes", "GameMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        set("GameMIDlet", "frameDelay", 20);
    }

    static Class<?> game(String name) throws Exception {
        return Class.forName(name, false, midlet.getClass().getClassLoader());
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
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

    /** A static field of a game class. */
    static Object get(String type, String name) throws Exception {
        return field(game(type), name).get(null);
    }

    static void set(String type, String name, Object value) throws Exception {
        field(game(type), name).set(null, value);
    }

    /** A field of a game object. */
    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static int num(String type, String name) throws Exception {
        return ((Number) get(type, name)).intValue();
    }

    static int scene() throws Exception {
        return num("GameCanvas", "scene");
    }

    static Object canvas() throws Exception {
        return get("GameCanvas", "instance");
    }

    static Object combat() throws Exception {
        return get(canvas(), "gameData");
    }

    static Object player() throws Exception {
        return get(combat(), "player");
    }

    /** Runs code on the emulator's event thread, between two paints, and returns its result. */
    static <T> T onEventThread(Callable<T> code) throws Exception {
        FutureTask<T> task = new FutureTask<>(code);
        Display.getDisplay(midlet).callSerially(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Calls a public method of a game object on the event thread. */
    static Object call(Object target, String method, Object... args) throws Exception {
        return onEventThread(() -> {
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    return m.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(method);
        });
    }

    static void press(int key) throws Exception {
        call(canvas(), "keyPressed", key);
    }

    static void release(int key) throws Exception {
        call(canvas(), "keyReleased", key);
    }

    static void tap(int key) throws Exception {
        press(key);
        release(key);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to 30 seconds for the condition; fails the test when it never holds. */
    static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (scene " + scene() + ")");
            }
            Thread.sleep(5);
        }
    }

    static void awaitScene(int scene) throws Exception {
        await("scene " + scene, () -> scene() == scene);
    }
}
