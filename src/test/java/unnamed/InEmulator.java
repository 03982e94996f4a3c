package unnamed;

import java.lang.reflect.InvocationTargetException;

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

    public InEmulator(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    protected Object createTest() throws Exception {
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        if (previous != null) {
            // the game of the test before stops: its timers and threads end
            MIDletContext context = MIDletBridge.getMIDletContext(previous);
            MIDletTimer.contextDestroyed(context);
            MIDletThread.contextDestroyed(context);
        }
        Headless.main(new String[] {"com.bradetro.j2me.pluto.PlutoMidlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        String name = getTestClass().getName();
        loader.addClassURL(name);
        return loader.loadClass(name).newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
