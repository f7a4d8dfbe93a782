// Stand-in for the WMA API (JSR-120) javax.wireless.messaging.TextMessage: only what SmsSender and the SMS stand-in use.
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String text);

	String getPayloadText();
}
