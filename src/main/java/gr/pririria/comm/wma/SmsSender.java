package gr.pririria.comm.wma;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends text messages through the Wireless Messaging API (JSR-120).
 */
public final class SmsSender {

	private MessageConnection connection;

	/**
	 * Opens a message connection to an address such as "sms://+306900000000".
	 */
	public void open(String url) throws IOException {
		connection = (MessageConnection) Connector.open(url);
	}

	/**
	 * Sends the text to the opened address, then closes the connection.
	 */
	public void send(String text) throws IOException {
		try {
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
		} finally {
			connection.close();
		}
	}
}
