/*
 * Implements a workflow tasklet that logs one fixed INFO greeting on each execution and writes
 * nothing to its output context.
 */
package org.melmevio.helloworld1.workflow;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.nortera.bundle.workflow.Tasklet;
import org.nortera.bundle.workflow.TaskletInputContext;
import org.nortera.bundle.workflow.TaskletOutputContext;

public class HelloWorld implements Tasklet {

	public void onExecute(TaskletInputContext inputContext,	TaskletOutputContext outputContext) {
		
		// Both contexts go unused, and the logger named myLogger is fetched by name on every call.
		Logger.getLogger("myLogger").log(Level.INFO, "Hello out there");
		
	}

}
