package unnamed;

import java.lang.reflect.Field;

/**
 * Plays the game from a test the way a person does: keys and taps go in through MicroEmulator's display, as its
 * window sends them, and the test waits for the game's own state to follow.
 */
public abstract class Player {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** A condition the game reaches by itself. */
    public interface Check {
        boolean done() throws Exception;
    }

    /** The emulator's own classes, as the host loaded them (the game's loader holds copies of its own). */
    static Object host(String name, Object target, Class[] types, Object[] args) {
        try {
            // Loaded through the system loader so the static access reached is the one the running
            // emulator uses; the same name loaded by the game's loader is a separate class with
            // its own statics.
            Class bridge = Class.forName("org.microemu.MIDletBridge", true, ClassLoader.getSystemClassLoader());
            Object access = bridge.getMethod("getMIDletAccess").invoke(null);
            // A null target picks the MIDlet access and anything else picks its display access;
            // the target's value is not used further.
            Object on = target == null ? access : access.getClass().getMethod("getDisplayAccess").invoke(access);
            // The method is looked up on the interface from the bridge's own loader, so it belongs
            // to the same class as the object it is invoked on.
            Class c = target == null ? Class.forName("org.microemu.MIDletAccess", true, bridge.getClassLoader())
                    : Class.forName("org.microemu.DisplayAccess", true, bridge.getClassLoader());
            return c.getMethod(name, types).invoke(on, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void display(String name, int a) {
        host(name, "", new Class[] {int.class}, new Object[] {new Integer(a)});
    }

    /** Presses and releases a key, held for two frames. */
    public static void press(int keyCode) {
        display("keyPressed", keyCode);
        sleep(200);
        display("keyReleased", keyCode);
        sleep(120);
    }

    public static void hold(int keyCode, int ms) {
        display("keyPressed", keyCode);
        sleep(ms);
        display("keyReleased", keyCode);
        sleep(120);
    }

    public static void tap(int x, int y) {
        host("pointerPressed", "", new Class[] {int.class, int.class}, new Object[] {new Integer(x), new Integer(y)});
        sleep(200);
        host("pointerReleased", "", new Class[] {int.class, int.class}, new Object[] {new Integer(x), new Integer(y)});
        sleep(120);
    }

    /** What MicroEmulator does when its window is minimised. */
    public static void minimise() {
        host("pauseApp", null, new Class[0], new Object[0]);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void waitFor(String what, Check check) throws Exception {
        waitFor(what, 20000, check);
    }

    public static void waitFor(String what, long ms, Check check) throws Exception {
        // The check runs before the clock is read, so one that is already true returns at once;
        // otherwise it is polled every 40 ms until the deadline.
        for (long end = System.currentTimeMillis() + ms; !check.done(); sleep(40)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    /** Answers the start-up music question; the title menu follows. */
    public static void answerMusic(boolean on) throws Exception {
        Screen.waitFor("是否开启音乐？");
        press(on ? LEFT_SOFT : RIGHT_SOFT);
        Screen.waitFor("新游戏");
    }

    /** Whether a script page is running. */
    public static boolean scripting() throws Exception {
        return ((Boolean) field(ScriptEngine.class, "running")).booleanValue();
    }

    /**
     * 新游戏 from the title, fire through the prologue battle and the opening page, until the hero stands in the
     * first scene under the player's control.
     */
    public static void newGame() throws Exception {
        answerMusic(false);
        press(FIRE);
        waitFor("the hero in the first scene", 240000, new Check() {
            public boolean done() throws Exception {
                // Variable 10 at 1 with no page running marks the opening page as over. Each miss
                // fires once more, so one poll takes about 320 ms.
                if (World.getScene() != null && ScriptEngine.variables[10] == 1 && !scripting()) {
                    return true;
                }
                press(FIRE);
                return false;
            }
        });
    }

    /** A private static field of a game class, read as the game holds it. */
    public static Object field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
