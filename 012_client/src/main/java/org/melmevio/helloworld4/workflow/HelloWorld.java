package org.melmevio.helloworld4.workflow;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.melmevio.helloworld4.client.HelloWorldInput;
import org.melmevio.helloworld4.client.HelloWorldOutput;
import org.nortera.bundle.workflow.Tasklet;
import org.nortera.bundle.workflow.TaskletFailureException;
import org.nortera.bundle.workflow.TaskletInputContext;
import org.nortera.bundle.workflow.TaskletOutputContext;

/**
 * Logs a hello world sentence for the input's name, sleeps the given seconds, saves the sentence
 * to its output bean, then performs the input's action (actionType: 0 nothing, 1 throw a
 * TaskletFailureException, 2 JobExitException, 3 log an error, 4 log a warning).
 */
public class HelloWorld implements Tasklet {

	public void onExecute(TaskletInputContext context, TaskletOutputContext outputContext) {
		HelloWorldInput inputBean = (HelloWorldInput) context.getInputBean();
		if (inputBean == null) {
			throw new TaskletFailureException("No name to say hello to: the tasklet's input was never saved");
		}
		String stMessage = "Hello " + inputBean.getPersonName();
		Logger.getLogger("myLogger").log(Level.INFO, stMessage);

		if (inputBean.getSleep() > 0) {
			try {
				Thread.sleep(inputBean.getSleep() * 1000L);
			} catch (InterruptedException e) {
				throw new TaskletFailureException("Sleep interrupted", e);
			}
		}
		((HelloWorldOutput) outputContext.getOutputBean()).setMessage(stMessage);

		if (inputBean.getActionType() == 1) {
			throw new TaskletFailureException("TaskletFailureException thrown as the input asks");
		} else if (inputBean.getActionType() == 2) {
			// this JobServer has no JobExitException: the exit request ends the tasklet as failed
			throw new TaskletFailureException("JobExitException asked for, which this JobServer does not have: the tasklet fails");
		} else if (inputBean.getActionType() == 3) {
			Logger.getLogger("myLogger").log(Level.SEVERE, "Error logged as the input asks: " + stMessage);
		} else if (inputBean.getActionType() == 4) {
			Logger.getLogger("myLogger").log(Level.WARNING, "Warning logged as the input asks: " + stMessage);
		}
	}
}
