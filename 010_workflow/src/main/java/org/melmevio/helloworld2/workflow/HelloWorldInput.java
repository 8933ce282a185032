/*
 * Serializable bean holding the person name that HelloWorld reads and greets.
 */
package org.melmevio.helloworld2.workflow;

import java.io.Serializable;

public class HelloWorldInput implements Serializable {
    
    /**
     * Starts as an empty string rather than null, though the setter still accepts null.
     */
    private String personName = "";
    
    public HelloWorldInput() {
        super();
    }
    
    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonName() {
        return personName;
    }
}
