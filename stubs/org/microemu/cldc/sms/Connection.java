// Stand-in for the phone's SMS service: MicroEmulator's protocol class for "sms://NUMBER" (Connector.open looks up
// org.microemu.cldc.<scheme>.Connection). Each message sent is recorded (number and text) in SENT, appended to the
// file named by system property standin.sms.log (default target/sms-outbox.txt) and printed.
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

	/** Messages sent so far, each {number, text}. */
	public static final List<String[]> SENT = new CopyOnWriteArrayList<>();

	private String address;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		Connection c = new Connection();
		c.address = name;
		return c;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("Unsupported message type: " + type);
		}
		String to = address;
		return new TextMessage() {
			private String text;

			public String getAddress() {
				return to;
			}

			public void setPayloadText(String t) {
				text = t;
			}

			public String getPayloadText() {
				return text;
			}
		};
	}

	public void send(Message message) throws IOException {
		String number = message.getAddress().substring("sms://".length());
		String text = ((TextMessage) message).getPayloadText();
		SENT.add(new String[] { number, text });
		String line = "SMS to " + number + ": " + text;
		System.out.println(line);
		java.io.File log = new java.io.File(System.getProperty("standin.sms.log", "target/sms-outbox.txt"));
		if (log.getParentFile() != null) {
			log.getParentFile().mkdirs();
		}
		try (Writer w = new FileWriter(log, java.nio.charset.StandardCharsets.UTF_8, true)) {
			w.write(line + System.lineSeparator());
		}
	}

	public void close() {
	}
}
