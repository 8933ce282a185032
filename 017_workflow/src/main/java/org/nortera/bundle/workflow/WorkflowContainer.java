package org.nortera.bundle.workflow;

import java.util.Calendar;
import java.util.Map;

import javax.mail.Session;

/**
 * Services of the running container that a tasklet reaches through JobContext.getWorkflowContainer().
 */
public interface WorkflowContainer {

    /**
     * Runs a job now. iMode is the priority override of the new run (1..20), -1 keeps the job's
     * own priority. The parameters become attributes of the new run's JobContext.
     * @return the run id of the new run
     */
    public long runJob(long lJobId, int iMode, Map<String, Object> oParams)
        throws NoRightsToActionException, WorkflowContainerException;

    /**
     * Same as runJob(long, int, Map), with the effective date range of the new run; either
     * calendar may be null.
     */
    public long runJob(long lJobId, int iMode, Map<String, Object> oParams, Calendar oStartCal, Calendar oEndCal)
        throws NoRightsToActionException, WorkflowContainerException;

    /** The container's mail session, set up from the system mail settings. */
    public Session getEmailSession();

    /** Sends a job alert e-mail to the job's alert recipients. */
    public void sendEmailJobAlert(String stMsg);
}
