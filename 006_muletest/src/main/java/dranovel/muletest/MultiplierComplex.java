/*
 * Mule component that expects a POJOInputBean payload and logs it. It then answers with a new
 * POJOOutputBean whose address is always the same fixed text.
 */
package dranovel.muletest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;

public class MultiplierComplex implements Callable {
 public Object onCall(MuleEventContext eventContext) {
    Logger logger = Logger.getLogger("myLogger");

    // Any other payload type makes this cast throw ClassCastException; a null payload passes the
    // cast and is not logged.
    POJOInputBean payload = (POJOInputBean) eventContext.getMessage().getPayload();
    if (payload != null) {
        logger.log(Level.INFO, payload.toString());
    
    }

    logger.log(Level.INFO, "Mule call success!");
    
    POJOOutputBean output = new POJOOutputBean();
    output.setAddress("My Address");
    return output;
  }
}
