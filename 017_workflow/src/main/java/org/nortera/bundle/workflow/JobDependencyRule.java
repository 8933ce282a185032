package org.nortera.bundle.workflow;

import java.util.Calendar;

/**
 * A named dependency rule that jobs wait on: while it is suspended, the scheduler holds the
 * scheduled runs of the jobs that name it; allowing it lets them run (at once, or within a time
 * window).
 */
public interface JobDependencyRule {

    public String getName();

    /** True when the rule lets its jobs run at this moment. */
    public boolean isAllowed();

    /** Lets the jobs of this rule run from now on. */
    public void setAllowed();

    /** Lets the jobs of this rule run between the two times; a null end leaves it open. */
    public void setAllowed(Calendar oFrom, Calendar oTo);

    /** Holds the jobs of this rule until it is allowed again. */
    public void setSuspended();
}
