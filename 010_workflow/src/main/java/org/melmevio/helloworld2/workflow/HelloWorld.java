/*
 * Workflow step that takes the name from its input bean and logs a greeting with it at INFO level;
 * nothing is written to the output context.
 */
package org.melmevio.helloworld2.workflow;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.nortera.bundle.workflow.Tasklet;
import org.nortera.bundle.workflow.TaskletInputContext;
import org.nortera.bundle.workflow.TaskletOutputContext;

public class HelloWorld implements Tasklet {
    
    public HelloWorld() {
        super();
    }

    public void onExecute(TaskletInputContext context, TaskletOutputContext outputContext) {
        // The cast expects the input bean to be a HelloWorldInput; any other type throws
        // ClassCastException.
        HelloWorldInput inputBean = (HelloWorldInput)context.getInputBean();
        Logger.getLogger("myLogger").log(Level.INFO,"Hello " + inputBean.getPersonName());
    }
}
