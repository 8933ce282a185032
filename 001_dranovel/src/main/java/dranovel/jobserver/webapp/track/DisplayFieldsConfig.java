package dranovel.jobserver.webapp.track;

/**
 * Which optional columns the Job Tracker's result table shows (the "Edit Columns" popup sets them).
 * Run Mode, Status Code and Status Message show from the start; the others are off until chosen.
 */
public class DisplayFieldsConfig
{
    public boolean bJobID = false;
    public boolean bUserName = false;
    public boolean bSchedDate = false;
    public boolean bEnterQueueDate = false;
    public boolean bBeginExecutionDate = false;
    public boolean bStartMode = false;
    public boolean bDomainRunIn = false;
    public boolean bAgentRunIn = false;
    public boolean bExternalJVM = true;
    public boolean bUserExitStatus = true;
    public boolean bUserExitMsg = true;
    public boolean bKillMsg = false;
}
