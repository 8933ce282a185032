package org.nortera.bundle.workflow;

/**
 * What a tasklet hands back to the engine while it runs: its output bean, a custom status code and
 * message, alerts and cookies.
 */
public interface TaskletOutputContext {

    public Object getOutputBean();
    /** Persists the output bean now, so viewers can show progress while the tasklet runs. */
    public void saveOutputBeanCheckpoint() throws TaskletFailureException;

    public void setCustomStatusCode(int iVal);
    public void setCustomStatusMessage(String stVal);
    public void setCustomStatus(int iStatusCode, String stUserMsg);

    /** Same as setCustomStatusCode(int). */
    @Deprecated
    public void setUserExitStatus(int iVal);
    public Integer getUserExitStatus();
    /** Same as setCustomStatusMessage(String). */
    public void setUserExitMsg(String stVal);
    public String getUserExitMsg();

    public void sendAlert(String mailNotifyMsg);
    public void sendAlert(String mailNotifyMsg, Throwable oThrow);

    /** A null value removes the key. */
    public void setCookie(String stKey, String stValue, Tasklet.Scope scope) throws TaskletFailureException;

}
