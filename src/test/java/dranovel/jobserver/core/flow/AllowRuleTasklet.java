package dranovel.jobserver.core.flow;

import org.nortera.bundle.workflow.JobDependencyRule;
import org.nortera.bundle.workflow.Tasklet;
import org.nortera.bundle.workflow.TaskletInputContext;
import org.nortera.bundle.workflow.TaskletOutputContext;

/**
 * A tasklet that allows the dependency rule named like the tasklet, through the job context as a
 * bundle's tasklet would; it fails unless the handle reads back each state it sets (allowed,
 * suspended, allowed again).
 */
public class AllowRuleTasklet implements Tasklet
{
    public void onExecute(TaskletInputContext inputContext, TaskletOutputContext outputContext)
    {
        JobDependencyRule oRule = inputContext.getJobContext().getDependencyRule(inputContext.getName());
        oRule.setAllowed();
        boolean bAllowed = oRule.isAllowed();
        oRule.setSuspended();
        boolean bSuspended = !oRule.isAllowed();
        oRule.setAllowed();
        if (!bAllowed || !bSuspended || !oRule.isAllowed())
            throw new IllegalStateException("Rule " + oRule.getName() + " does not read back its new state");
    }
}
