/*
 * Stand-in SMS device for MicroEmulator, which opens "sms://" through this class name.
 * It sends nothing over a network: each message (number, text) is printed on stdout and,
 * when the system property "baonet.sms.log" names a file, appended to it as one line
 * "number<TAB>text". OPEN counts the connections opened and not yet closed, which a phone
 * allows only a few of.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    public static final AtomicInteger OPEN = new AtomicInteger();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        OPEN.incrementAndGet();
        return connection;
    }

    public Message newMessage(String type) {
        if (!"text".equals(type)) {
            throw new IllegalArgumentException("unsupported message type: " + type);
        }
        SmsMessage message = new SmsMessage();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        if (address == null) {
            throw new IOException("connection closed");
        }
        SmsMessage sms = (SmsMessage) message;
        String number = sms.address.startsWith("sms://") ? sms.address.substring(6) : sms.address;
        System.out.println("SMS to " + number + ": " + sms.text);
        String log = System.getProperty("baonet.sms.log");
        if (log != null) {
            Writer out = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
            try {
                out.write(number + "\t" + sms.text + "\n");
            } finally {
                out.close();
            }
        }
    }

    public void close() {
        if (address != null) {
            OPEN.decrementAndGet();
        }
        address = null;
    }

    private static final class SmsMessage implements TextMessage {
        String address;
        String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
