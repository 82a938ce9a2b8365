// A stand-in for an SMS service, written for this project: MicroEmulator's Connector opens
// "sms://..." by loading org.microemu.cldc.sms.Connection. The game buys itself by SMS, a billing
// service that is not here, so this stand-in answers unpaid: send throws IOException. Only a
// test's own call to setAccepting(true) makes it accept; nothing else switches it.
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    private static boolean accepting;
    /** Messages accepted since the start; the last one's address and text. For tests. */
    public static int sent;
    public static String lastAddress, lastText;

    /** Test-only: whether send succeeds (a paid purchase) or throws (the default). */
    public static void setAccepting(boolean accept) {
        accepting = accept;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return new Connection();
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (!accepting) {
            throw new IOException("SMS refused: no billing service here");
        }
        Text t = (Text) msg;
        sent++;
        lastAddress = t.address;
        lastText = t.text;
    }

    public void close() {
    }

    static class Text implements TextMessage {
        String address, text;

        public void setAddress(String addr) {
            address = addr;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
