package org.nortera.bundle.workflow;

import java.util.Date;

/**
 * Result of one tasklet of the current job run, as JobContext.getTaskletOutputSummaryList() reports
 * it to the tasklets that run after it (for example a report summary in an e-mail alert).
 */
public interface TaskletOutputSummary {

    public long getID();
    public String getName();
    public Date getStartTime();
    public Date getFinishTime();
    public boolean isFailure();
    public boolean isError();
    public boolean isWarning();
    public Integer getCustomStatusCode();
    public String getCustomStatusMessage();
}
