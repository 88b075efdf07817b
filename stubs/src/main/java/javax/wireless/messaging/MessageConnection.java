/*
 * Stand-in for the JSR-120 (Wireless Messaging API) type, which no registry serves.
 * Only the members that BaoNet calls are declared.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
