// Stand-in for the WMA API (JSR-120) javax.wireless.messaging.Message: only what SmsSender and the SMS stand-in use.
package javax.wireless.messaging;

public interface Message {
	String getAddress();
}
