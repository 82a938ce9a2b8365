// A stand-in for JSR-120's javax.wireless.messaging.MessageConnection, written for this
// project: only the members the game calls (close comes from javax.microedition.io.Connection).
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
