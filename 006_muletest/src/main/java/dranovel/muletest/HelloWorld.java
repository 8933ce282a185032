/*
 * Mule component that answers the message payload with a greeting, or asks for a name when the
 * payload is missing.
 */
package dranovel.muletest;

import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;

public class HelloWorld implements Callable {
    public Object onCall(MuleEventContext eventContext) {
        Object payload = eventContext.getMessage().getPayload();
        // A null payload, or one whose text is empty, gets the prompt instead.
        if(payload == null || payload.toString().length() < 1) {
            return "What is your name?";
        } else {
            return "Hello there " + payload.toString()+"!";
        }
    }
}
