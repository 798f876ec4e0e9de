package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.Writer;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.file.Files;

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
 * With -Dgateway.port=N the gateway takes another port, and a copy of the JAD points the program
 * at it.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

    /** The gateway stand-in of this run (tests see it: MidletRunner and Gateway are shared). */
    public static Gateway gateway;

    public MidletRunner(Class<?> klass) throws Exception {
        super(load(klass));
    }

    private static synchronized Class<?> load(Class<?> klass) throws Exception {
        if (gateway == null) {
            String port = System.getProperty("gateway.port", "18080");
            Jad extra = klass.getAnnotation(Jad.class);
            gateway = new Gateway(extra != null && extra.cir() ? Integer.parseInt(port) + 10000 : 0);
            gateway.start(Integer.parseInt(port));
            File jad = new File("src/main/jad/im.jad");
            if (!port.equals("18080") || extra != null) {
                jad = pointAt(jad, port, extra == null ? new String[0] : extra.value());
            }
            try {
                klass.getMethod("beforeStart").invoke(null);
            } catch (NoSuchMethodException e) {
                // the test class has nothing to set up before the program starts
            }
            Headless.main(new String[] {"--impl", "org.microemu.cldc.file.PhoneFileSystem", "ui.Main", "--propertiesjad",
                    jad.getAbsolutePath()});
        }
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        String[] shared = {"org.junit.Test", "org.junit.Before", "org.junit.After", "org.junit.Ignore",
                "org.junit.BeforeClass", "org.junit.AfterClass", "org.junit.runner.RunWith",
                "org.microemu.cldc.sms.Connection", "unnamed.MidletRunner", "gateway.Gateway"};
        for (int i = 0; i < shared.length; i++) {
            loader.disableClassPreporcessing(shared[i]);
        }
        return loader.loadClass(klass.getName());
    }

    /**
     * On a test class: JAD lines ("key: value"; localhost:18080 is moved to the gateway's port)
     * added for its run of the program (later lines win), and with cir the gateway's TCP CIR on
     * its port + 10000. A public static beforeStart() of the test class runs before the program
     * starts (e.g. to place a received SMS).
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Jad {
        String[] value();
        boolean cir() default false;
    }

    /** A copy of the JAD whose properties override every config URL on port 18080, plus extra lines. */
    private static File pointAt(File jad, String port, String[] extra) throws IOException {
        File copy = File.createTempFile("app", ".jad");
        copy.deleteOnExit();
        Writer out = new FileWriter(copy);
        out.write(new String(Files.readAllBytes(jad.toPath()), "UTF-8"));
        String[] folders = {"GENERAL", "OC", "MSN", "YAHOO", "ICQ", "AIM"};
        for (int i = 0; i < folders.length; i++) {
            String file = "/" + folders[i] + (i == 0 ? "/appConfig.txt" : "/config.txt");
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    MidletRunner.class.getResourceAsStream(file), "UTF-8"));
            for (String line; (line = in.readLine()) != null;) {
                int colon = line.indexOf(':');
                if (!line.startsWith("#") && line.indexOf("localhost:18080") > 0) {
                    String key = line.substring(0, colon);
                    out.write((i == 0 ? key : "community_" + key + "_" + folders[i]) + ": "
                            + line.substring(colon + 1).trim().replace("localhost:18080", "localhost:" + port) + "\n");
                }
            }
            in.close();
        }
        for (int i = 0; i < extra.length; i++) {
            out.write(extra[i].replace("localhost:18080", "localhost:" + port) + "\n");
        }
        out.close();
        return copy;
    }
}
