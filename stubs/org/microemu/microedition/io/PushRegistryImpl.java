/*
 * Stand-in for MicroEmulator's push registry (same name, found first on the class path), whose
 * listConnections lists nothing: the MIDlet's push connections are the JAD's MIDlet-Push-<n>
 * entries; with available set, only the SMS ones, and only while the SMS stand-in holds a
 * received message. Registering at run time is accepted and ignored.
 */
package org.microemu.microedition.io;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;
import org.microemu.microedition.Implementation;

public class PushRegistryImpl implements PushRegistryDelegate, Implementation {

    public String[] listConnections(boolean available) {
        Vector names = new Vector();
        String push;
        for (int i = 1; (push = MIDletBridge.getAppProperty("MIDlet-Push-" + i)) != null; i++) {
            String name = push.substring(0, push.indexOf(',')).trim();
            if (!available || name.startsWith("sms://") && Connection.hasMessage()) {
                names.addElement(name);
            }
        }
        String[] list = new String[names.size()];
        names.copyInto(list);
        return list;
    }

    public void registerConnection(String connection, String midlet, String filter) {
    }

    public boolean unregisterConnection(String connection) {
        return false;
    }

    public String getMIDlet(String connection) {
        return null;
    }

    public String getFilter(String connection) {
        return null;
    }

    public long registerAlarm(String midlet, long time) throws ConnectionNotFoundException {
        throw new ConnectionNotFoundException();
    }
}
