package dranovel.jobserver.core.flow;

import org.nortera.bundle.workflow.Tasklet;
import org.nortera.bundle.workflow.TaskletInputContext;
import org.nortera.bundle.workflow.TaskletOutputContext;

/**
 * A tasklet that allows the dependency rule named like the tasklet, through the job context as a
 * bundle's tasklet would.
 */
public class AllowRuleTasklet implements Tasklet
{
    public void onExecute(TaskletInputContext inputContext, TaskletOutputContext outputContext)
    {
        inputContext.getJobContext().getDependencyRule(inputContext.getName()).setAllowed();
    }
}
