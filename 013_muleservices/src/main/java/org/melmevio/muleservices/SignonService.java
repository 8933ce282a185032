/*
 * Mule callable that checks a sign-on payload and returns a result holding either a fresh random
 * security token or "-1" with a failure message.
 */
package org.melmevio.muleservices;

import java.util.UUID;

import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;

public class SignonService implements Callable {
    
    @Override
    public Object onCall(MuleEventContext context) {
        // A null payload passes this cast and is handled below.
        SignonInputData input = (SignonInputData)context.getMessage().getPayload();
        SignonResultData result = new SignonResultData();
        
        if (input == null) {
            result.setSecurityToken("-1");
            result.setMessage("Missing username/password");
            return(result);
        }
        
        String username = input.getUsername();
        String password = input.getPassword();
        
        // Only username and password both equal to "guest" succeed; a null or any other value
        // yields "-1".
        if (password != null && password.equals("guest")) {
            if (username != null && username.equals("guest")) {
                // A new random UUID is issued on each successful call.
                result.setSecurityToken(UUID.randomUUID().toString());
                result.setMessage("Successful Sign On");
            } else {
                result.setSecurityToken("-1");
                result.setMessage("Invalid username/password");
            }
        } else {
            result.setSecurityToken("-1");
            result.setMessage("Invalid username/password");
        }

        return(result);
    }
}
