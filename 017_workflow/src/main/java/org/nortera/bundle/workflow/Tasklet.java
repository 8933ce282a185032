package org.nortera.bundle.workflow;

/**
 * The contract a tasklet class implements. The engine loads the class by name from its bundle,
 * creates it with the public no-arg constructor and calls onExecute once per run of the tasklet.
 */
public interface Tasklet {

    /** Where a cookie lives: for this run only, or for the job across its runs. */
    public enum Scope { RUN_SCOPE, JOB_SCOPE }

    public void onExecute(TaskletInputContext inputContext, TaskletOutputContext outputContext);

}
