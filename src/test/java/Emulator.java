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

    /** Saves a record through the game's own save, then continues it from the select screen. */
    static void continueStage(int promptKey, int state, int score) throws Exception {
        toSelectScreen(promptKey);
        Object combat = combat();
        onEventThread(() -> {
            set(combat, "state", (byte) state);
            set("CombatScreen", "score", score);
            set("GameCanvas", "continueFlag", (byte) 1);
            return invoke(combat, "saveGame");
        });
        choose(1);
        awaitScene(1);
        awaitPlay();
    }

    /** An int field of the player. */
    static int player(String field) throws Exception {
        return num(player(), field);
    }

    /** Holds left or right until the player's x passes the given one, or play stops, then lets go. */
    static void walkTo(int x) throws Exception {
        int key = player("posX") < x ? -4 : -3;
        press(key);
        await("x " + x, () -> (key == -4 ? player("posX") >= x : player("posX") <= x) || scene() != 7);
        release(key);
    }

    /** Presses up until the player starts the action, or the scene changes. */
    static void upInto(int action) throws Exception {
        await("action " + action, () -> {
            if (scene() == 7 && player("action") != action && player("requestedState") != action) {
                tap(-1);
            }
            Thread.sleep(30);
            return player("action") == action || scene() != 7;
        });
    }

    /** Waits for play, pressing fire through any dialog on the way. */
    static void awaitPlay() throws Exception {
        await("play", () -> {
            if (scene() == 10) {
                tap(-5);
            }
            return scene() == 7;
        });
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
