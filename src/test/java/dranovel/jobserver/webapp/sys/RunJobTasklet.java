package dranovel.jobserver.webapp.sys;

import org.nortera.bundle.workflow.Tasklet;
import org.nortera.bundle.workflow.TaskletInputContext;
import org.nortera.bundle.workflow.TaskletOutputContext;
import org.nortera.bundle.workflow.WorkflowContainerException;

/**
 * A tasklet that runs the job whose id is the tasklet's name, through the job context's
 * container as a bundle's tasklet would.
 */
public class RunJobTasklet implements Tasklet
{
    public void onExecute(TaskletInputContext inputContext, TaskletOutputContext outputContext)
    {
        try
        {
            inputContext.getJobContext().getWorkflowContainer().runJob(Long.parseLong(inputContext.getName()), -1, null);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
