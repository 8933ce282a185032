package org.melmevio.helloworld3.workflow;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.melmevio.helloworld3.client.HelloWorldInput;
import org.nortera.bundle.workflow.Tasklet;
import org.nortera.bundle.workflow.TaskletFailureException;
import org.nortera.bundle.workflow.TaskletInputContext;
import org.nortera.bundle.workflow.TaskletOutputContext;

/**
 * Constructs a simple hello world message for the input's name and logs it using Java Logging API.
 */
public class HelloWorld implements Tasklet {

	public void onExecute(TaskletInputContext context, TaskletOutputContext outputContext) {
		HelloWorldInput inputBean = (HelloWorldInput) context.getInputBean();
		if (inputBean == null) {
			throw new TaskletFailureException("No name to say hello to: the tasklet's input was never saved");
		}
		Logger.getLogger("myLogger").log(Level.INFO, "Hello " + inputBean.getPersonName());
	}
}
