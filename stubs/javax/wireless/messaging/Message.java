// A stand-in for JSR-120's javax.wireless.messaging.Message, written for this project (the
// messaging jars are not served by any registry): only the member the game calls.
package javax.wireless.messaging;

public interface Message {

    void setAddress(String addr);
}
