package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;

/**
 * Runs each test the way MicroEmulator runs the game: PlutoMidlet is started
 * in a new headless MicroEmulator, and the test class is loaded by the
 * MIDlet's class loader, beside the game's classes, so both see the same
 * classes, resources and record stores.
 */
public class InEmulator extends BlockJUnit4ClassRunner {

    private static final String GAME = "com.bradetro.j2me.pluto.PlutoMidlet";

    public InEmulator(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    static {
        // Runs once per JVM. It is a daemon so it never keeps the tests' JVM alive.
        Thread waker = new Thread() {
            public void run() {
                wakeTimers();
            }
        };
        waker.setDaemon(true);
        waker.start();
    }

    /**
     * MicroEmulator's MIDletTimer looks for its next task and waits for one
     * in two steps, so a task scheduled in between can be missed and the
     * timer then waits for good. On a busy machine that happens to a new
     * game's timers now and then: this wakes every timer ten times a second.
     */
    private static void wakeTimers() {
        try {
            Field midlets = MIDletTimer.class.getDeclaredField("midlets");
            Field tasks = MIDletTimer.class.getDeclaredField("tasks");
            midlets.setAccessible(true);
            tasks.setAccessible(true);
            while (true) {
                Thread.sleep(100);
                try {
                    Iterator contexts = ((Map) midlets.get(null)).values().iterator();
                    while (contexts.hasNext()) {
                        Iterator timers = ((Map) contexts.next()).keySet().iterator();
                        while (timers.hasNext()) {
                            Object list = tasks.get(timers.next());
                            // notifyAll needs the list's monitor, or it throws
                            // IllegalMonitorStateException.
                            synchronized (list) {
                                list.notifyAll();
                            }
                        }
                    }
                } catch (ConcurrentModificationException changed) {
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected Object createTest() throws Exception {
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        if (previous != null && previous.getClass().getName().equals(GAME)) {
            // the game of the test before closes as on the phone, and its timers and threads end
            MIDletBridge.getMIDletAccess(previous).destroyApp(true);
        }
        // Gives the closing game's threads time to end before its context is torn down.
        Thread.sleep(200);
        if (previous != null) {
            MIDletContext context = MIDletBridge.getMIDletContext(previous);
            // Done for any earlier MIDlet, so no timer or thread of it carries over into this
            // test.
            MIDletTimer.contextDestroyed(context);
            MIDletThread.contextDestroyed(context);
        }
        Headless.main(new String[] {GAME});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        String name = getTestClass().getName();
        // The MIDlet's loader then defines the test class itself, so test and game share classes
        // and static fields.
        loader.addClassURL(name);
        return loader.loadClass(name).newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    // Looked up by name on the instance, because FrameworkMethod holds the method
                    // of the class JUnit loaded, not the MIDlet loader's copy. The cause is
                    // rethrown so assertion failures show as such.
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
