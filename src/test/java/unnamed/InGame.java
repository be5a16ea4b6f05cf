package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs each test method inside the game as MicroEmulator hosts it: the MIDlet is started once per JVM in the
 * emulator's headless mode, and the test class is loaded again by the MIDlet's own class loader, so the test
 * shares the running game's classes, resources, record stores and JAD settings.
 */
public class InGame extends BlockJUnit4ClassRunner {
    /**
     * Set once per JVM. Every test class then runs in this one game, so state carries over between
     * tests and classes.
     */
    private static ClassLoader gameLoader;

    /** The JAD's CID setting the game starts with, where a test class needs a sales channel. */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Cid {
        String value();
    }

    public InGame(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    static synchronized ClassLoader boot(Class<?> testClass) throws Exception {
        // Only the first class to boot chooses the JAD. A Cid on a later class has no effect once
        // the game runs.
        if (gameLoader == null) {
            String target = new File("target").getAbsolutePath() + File.separator;
            String jad = target + "game.jad";
            Cid cid = testClass.getAnnotation(Cid.class);
            if (cid != null) {
                jad = target + "game-" + cid.value() + ".jad";
                FileWriter out = new FileWriter(jad);
                out.write("MIDlet-1: Game, , com.jalsatix.game.XMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Jalsatix\n"
                        + "MIDlet-Version: 1.0\nCID: " + cid.value() + "\n");
                out.close();
            }
            // classes and test-classes both go on the MIDlet's classpath, so its loader can load
            // the test class too.
            org.microemu.app.Headless.main(new String[] {"--appclasspath",
                    target + "classes" + File.pathSeparator + target + "test-classes",
                    "--propertiesjad", jad, "com.jalsatix.game.XMIDlet"});
            // Waits up to 200 × 50 ms = 10 s for the emulator to start the MIDlet.
            for (int i = 0; i < 200 && org.microemu.MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            gameLoader = org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        return gameLoader;
    }

    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                // The instance JUnit made is ignored. The class is loaded again through the game's
                // loader, so World, Hero and the rest are the running game's classes and statics.
                Class<?> c = boot(getTestClass().getJavaClass()).loadClass(getTestClass().getName());
                Method m = c.getMethod(method.getName());
                try {
                    m.invoke(c.newInstance());
                } catch (InvocationTargetException e) {
                    // Unwrapped so that an AssertionError is reported as the test's own failure.
                    throw e.getCause();
                }
            }
        };
    }
}
