/*
 * Stand-in for the phone's Wireless Messaging API (JSR-120), which no registry serves: only the
 * members this application calls. The phone's SMS is org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {

    String getAddress();

    void setAddress(String address);
}
