/*
 * Stand-in for the phone's file system (JSR-75 FileConnection): MicroEmulator's own one
 * (microemu-jsr-75, file:/// roots c/ and e/ under ~/.microemulator/filesystem), registered the
 * same way (--impl org.microemu.cldc.file.PhoneFileSystem), with one thing put right: for a file
 * not created yet MicroEmulator's availableSize() answers 0 (the free space of that very path),
 * where a phone answers the free space of the file system; this one answers that of its folder.
 */
package org.microemu.cldc.file;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public class PhoneFileSystem extends FileSystem {

    public void registerImplementation(Map parameters) {
        super.registerImplementation(parameters);
        final ConnectorDelegate files = ImplFactory.getCGFImplementation("file:///");
        // Putting this connector in MicroEmulator's place unloads that one, which drops the API
        // version property and the roots registry: both are put back below.
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(final String name, int mode, boolean timeouts) throws IOException {
                final FileConnection file = (FileConnection) files.open(name, mode, timeouts);
                return (Connection) Proxy.newProxyInstance(FileConnection.class.getClassLoader(),
                        new Class[] {FileConnection.class}, new InvocationHandler() {
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                if (method.getName().equals("availableSize") && !file.exists()) {
                                    FileConnection folder = (FileConnection) files.open(
                                            name.substring(0, name.lastIndexOf('/') + 1), Connector.READ, false);
                                    try {
                                        return new Long(folder.availableSize());
                                    } finally {
                                        folder.close();
                                    }
                                }
                                try {
                                    return method.invoke(file, args);
                                } catch (InvocationTargetException e) {
                                    throw e.getCause();
                                }
                            }
                        });
            }
        });
        ImplFactory.register(FileSystemRegistryDelegate.class, new FileSystemRegistryImpl(
                (String) parameters.get(fsRootConfigProperty), (String) parameters.get(fsSingleConfigProperty)));
        MIDletSystemProperties.setProperty(detectionProperty, "1.0");
    }
}
