/*
 * Stand-in for the phone's Wireless Messaging API (JSR-120): a text SMS.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String text);
}
