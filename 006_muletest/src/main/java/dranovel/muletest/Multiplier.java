/*
 * Mule component that logs the incoming payload's text and then a success line. It always replies
 * with the same fixed string, whatever the input.
 */
package dranovel.muletest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;

public class Multiplier implements Callable {
 public Object onCall(MuleEventContext eventContext) {
    Logger logger = Logger.getLogger("myLogger");

    Object payload = eventContext.getMessage().getPayload();
    // A null payload is skipped, so only the success line is logged.
    if (payload != null) {
        logger.log(Level.INFO, payload.toString());
    
    }

    logger.log(Level.INFO, "Mule call success!");
    
    return "Hello There from Multiplier";
  }
}
