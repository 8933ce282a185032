/*
 * Plain class with two greeting methods, each of which logs a success line and returns a string.
 * The second also logs its argument and appends it to the reply.
 */
package dranovel.muletest;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiplierPOJO {
     public String hello(){
    Logger logger = Logger.getLogger("myLogger");
    logger.log(Level.INFO, "Mule call success!");    
    return "Hello There from POJO no args";  
  }
  
  public String helloAgain(String payload){
    Logger logger = Logger.getLogger("myLogger");

    
    if (payload != null) {
        logger.log(Level.INFO, payload.toString());
    
    }

    logger.log(Level.INFO, "Mule call success!");
    
    // A null argument is not logged but is appended as the text "null".
    return "Hello There from POJO with args= " + payload;  
  }
}
