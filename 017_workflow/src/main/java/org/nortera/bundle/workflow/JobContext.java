package org.nortera.bundle.workflow;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.mule.api.MuleException;
import org.mule.module.client.MuleClient;

public interface JobContext {

    public Object getAttribute(String name);
    public Set<String> getAttributeNames();
    public void setAttribute(String name, Object val);

    /**
     * The deprecated user exit status and message pair parallels the custom status code and
     * message below.
     */
    @Deprecated
    public void setUserExitStatus(int userExitStatus);

    @Deprecated
    public Integer getUserExitStatus();

    @Deprecated
    public void setUserExitMsg(String userExitMesg);

    @Deprecated
    public String getUserExitMsg();

    public void setCustomStatusCode(int customStatusCode);
    /**
     * Returns Integer while the setter takes int, so callers must check for null before unboxing
     * into an int.
     */
    public Integer getCustomStatusCode();

    /**
     * Set the message that can be used for logging errors and other small bites of data
     * reported by custom status code.
     *
     * @param customStatusMessage client code defined custom status message
     */
    public void setCustomStatusMessage(String customStatusMessage);

    /**
     * Convenience method to set both status and status message
     *
     * @param customStatusCode code
     * @param customStatusMessage message value
     */
    public void setCustomStatus(int customStatusCode, String customStatusMessage);

    /**
     * Get the status message
     * 
     * @return status message
     */
    public String getCustomStatusMessage();

    public long getID();
    public long getRunID();
    public String getName();
    public String getDescription();
    public Date getRunDate();
    public Date getSchedDate();
    public Date getStartDateRange();
    public Date getEndDateRange();
    public String getUserName();
    public String getUserEmail();
    public String getRuntimePath();
    public String getPersistentPath();
    public boolean isError();
    public boolean isWarning();
    /**
     * Use this instead of the deprecated getMuleClient(), whose documentation points here.
     */
    public WorkflowContainer getWorkflowContainer();

    /**
     * Allows the job user to checkpoint the job so it can be retried from a
     * particular step.  If a checkpoint call fails (to save previous data)
     * it will throw an exception and cause the job to fail.
     */
    public void checkpoint();
    /**
     * Lets job code tell a retried run, which checkpoint() makes resumable from a particular step,
     * from a first run.
     */
    public boolean isRetry();

    public List<TaskletOutputSummary> getTaskletOutputSummaryList();
    /**
     * Looks up a single summary by tasklet ID rather than scanning getTaskletOutputSummaryList().
     */
    public TaskletOutputSummary getTaskletOutputSummary(long taskletId);

    /**
     * This method will lookup a job dependency rule based on the name given.
     * The rule can be retried (or schedule/evaluated manually if necessary)
     * by client code at the discretion of client code.
     *
     * @param name the name of the dependency rule
     * @throws IllegalArgumentException if name is null
     * @return the found rule or null if not found
     */
    public JobDependencyRule getDependencyRule(String name);

    /**
     * @deprecated Use getWorkflowContainer()
     */
    @Deprecated public MuleClient getMuleClient() throws MuleException;
}
