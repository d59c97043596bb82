import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet suite JAR in MicroEmulator before each test, as a phone user opens it, and
 * presses keys on the running game. The game's classes come from the emulator's MIDlet class
 * loader, so their fields are reached by reflection.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    Object game;
    Thread loop;

    @Before
    public void startMidlet() {
        Headless.main(new String[] {"--device", System.getProperty("device"), System.getProperty("suite.jar")});
        game = get(MIDletBridge.getCurrentMIDlet(), "canvas");
        waitFor(() -> (loop = findLoop()) != null);
    }

    @After
    public void stopMidlet() {
        set(game, "running", false);
        waitFor(() -> !loop.isAlive());
        Object music = get(game, "music");
        if (music != null) ((Player) music).close();
    }

    private static Thread findLoop() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().equals("GameScreen") && e.getMethodName().equals("run")) return t;
        return null;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for the game");
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void hold(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        atRest();
    }

    /** Holds the key until the game shows its effect, then lets it go and waits for the frame to end. */
    void press(int key, BooleanSupplier effect) {
        hold(key);
        try {
            waitFor(effect);
        } finally {
            release(key);
        }
    }

    /** Waits until the loop thread sleeps between frames, so the game can be read or changed. */
    void atRest() {
        waitFor(() -> loop.getState() == Thread.State.TIMED_WAITING);
    }

    /** Lets the given number of play frames pass and waits for the loop to rest. */
    void frames(int count) {
        atRest();
        int end = num(game, "frameCount") + count;
        waitFor(() -> num(game, "frameCount") >= end);
        atRest();
    }

    int state() {
        return num(game, "state");
    }

    /** Answers the sound prompt with the right soft key and waits for the main menu. */
    void toMainMenu() {
        press(RIGHT_SOFT, () -> state() == 3);
    }

    /** A class of the game, whose static fields get and set reach when it stands for the object. */
    Class<?> gameClass(String name) throws ClassNotFoundException {
        return game.getClass().getClassLoader().loadClass(name);
    }

    static Field field(Object o, String name) {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int num(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) {
        try {
            Field f = field(o, name);
            if (f.getType() == byte.class) value = ((Number) value).byteValue();
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
