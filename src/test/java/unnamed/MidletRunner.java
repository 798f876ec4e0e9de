package unnamed;

import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

import gateway.Gateway;

/**
 * Runs a test class inside the running program: starts the gateway stand-in on the port the
 * shipped config names, starts ui.Main in MicroEmulator (Headless) with the shipped JAD, then loads
 * the test class through the MIDlet's class loader, so the test sees the program's own objects.
 * Surefire gives every test class a JVM of its own, so each class starts the program afresh.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

    static Gateway gateway;

    public MidletRunner(Class<?> klass) throws Exception {
        super(load(klass));
    }

    private static synchronized Class<?> load(Class<?> klass) throws Exception {
        if (gateway == null) {
            gateway = new Gateway(0);
            gateway.start(18080);
            Headless.main(new String[] {"ui.Main", "--propertiesjad",
                    new File("src/main/jad/im.jad").getAbsolutePath()});
        }
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        String[] shared = {"org.junit.Test", "org.junit.Before", "org.junit.After", "org.junit.Ignore",
                "org.junit.BeforeClass", "org.junit.AfterClass", "org.junit.runner.RunWith"};
        for (int i = 0; i < shared.length; i++) {
            loader.disableClassPreporcessing(shared[i]);
        }
        return loader.loadClass(klass.getName());
    }
}
