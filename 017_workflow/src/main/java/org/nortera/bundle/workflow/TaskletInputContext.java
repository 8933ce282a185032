/*
 * Gives a tasklet read access to its input: the enclosing job context, an input bean, its identity
 * and order, flags for associated tasklets' outcomes, their IDs, cookie lookup by scope, and a
 * retry flag.
 */
package org.nortera.bundle.workflow;

public interface TaskletInputContext {

    public JobContext getJobContext();
    public Object getInputBean();
    public String getResourcesPath();
    public long getID();
    public long getOrder();
    public String getName();
    public String getDescription();

    public boolean isAssociationFailure();
    public boolean isAssociationError();
    public boolean isAssociationWarning();

    public long[] getAssociatedTasklets();

    /** Method used to lookup an outputcontext cookie from the given scope */
    public String getCookie(String name, Tasklet.Scope scope);

    public boolean isRetry();

}
