/*
 * Reads a job id from the tasklet's input bean and asks the workflow container, reached through
 * the job context, to run that job now. Each way this can go wrong becomes a
 * TaskletFailureException that ends the tasklet as failed. A successful run is logged with its run
 * id.
 */
package org.melmevio.triggerjob.workflow;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.melmevio.triggerjob.client.TriggerInput;
import org.nortera.bundle.workflow.NoRightsToActionException;
import org.nortera.bundle.workflow.Tasklet;
import org.nortera.bundle.workflow.TaskletFailureException;
import org.nortera.bundle.workflow.TaskletInputContext;
import org.nortera.bundle.workflow.TaskletOutputContext;
import org.nortera.bundle.workflow.WorkflowContainerException;

/**
 * Triggers the job whose id the input gives to run now, through the WorkflowContainer API.
 */
public class TriggerJob implements Tasklet {

	public void onExecute(TaskletInputContext context, TaskletOutputContext outputContext) {
		TriggerInput inputBean = (TriggerInput) context.getInputBean();
		// A missing bean and an id of 0 or less fail here before the container is called. For
		// example, an input whose jobid was never set keeps its default 0 and stops at this check.
		if (inputBean == null || inputBean.getJobid() <= 0) {
			throw new TaskletFailureException("No job id to run");
		}
		long lRunId;
		try {
			// -1 keeps the job's own priority
			lRunId = context.getJobContext().getWorkflowContainer().runJob(inputBean.getJobid(), -1, null);
		} catch (WorkflowContainerException | NoRightsToActionException e) {
			// Both checked exceptions from runJob are wrapped with the job id and keep the
			// original as the cause.
			throw new TaskletFailureException("Job id=" + inputBean.getJobid() + " not run: " + e.getMessage(), e);
		}
		// the codes of a job that did not run (TriggerJobUtil)
		if (lRunId == -2) {
			throw new TaskletFailureException("Job id=" + inputBean.getJobid() + " not run: no such job in the scheduler");
		}
		if (lRunId == -3) {
			throw new TaskletFailureException("Job id=" + inputBean.getJobid() + " not run: it runs one at a time and a run is still queued or running");
		}
		// Reached only when neither refusal code was returned, so any other value, including other
		// negatives, is logged as the run id.
		Logger.getLogger("myLogger").log(Level.INFO, "Job id=" + inputBean.getJobid() + " triggered, run id=" + lRunId);
	}
}
