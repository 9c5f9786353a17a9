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
        set("GameMIDlet", "frameDelay", 10);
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

    static Object set(String type, String name, Object value) throws Exception {
        field(game(type), name).set(null, value);
        return value;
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

    /** Calls a public method of a game object. */
    static Object invoke(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Calls a public method of a game object on the event thread. */
    static Object call(Object target, String method, Object... args) throws Exception {
        return onEventThread(() -> invoke(target, method, args));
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

    /** Starts the game and goes through the music prompt, the title and loading. */
    static void toSelectScreen(int promptKey) throws Exception {
        start();
        awaitScene(24);
        tap(promptKey);
        awaitScene(0);
        tap(49);
        awaitScene(2);
        await("the select screen's items", () -> num("GameCanvas", "animPhase") == 2);
    }

    /** Moves the select screen's cursor down to the item and confirms it. */
    static void choose(int item) throws Exception {
        while (num("GameCanvas", "selectedIndex") != item) {
            tap(-2);
            await("the cursor", () -> num("GameCanvas", "animPhase") == 2);
        }
        tap(-5);
    }

    /** Presses fire through the open dialog until the game takes over again. */
    static void finishDialog() throws Exception {
        await("a dialog", () -> scene() == 10);
        while (scene() == 10) {
            tap(-5);
            Thread.sleep(20);
        }
    }

    /** A new game, through the intro and the car chase's stage intro, countdown and dialog. */
    static void toCarChase() throws Exception {
        toSelectScreen(-7);
        choose(0);
        awaitScene(1);
        finishDialog();
        awaitScene(7);
    }
}
