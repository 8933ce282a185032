package dranovel.jobserver.webapp.track;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the run-details popups a Job Tracker tab opened: one per run. Clicking the RunID of a run
 * whose details are open brings that window to the front instead of opening another.
 */
public class WindowActionAdapter
{
    private JobLogPanelTab _oTab = null;
    private Map<Long, ReportingAdapter> _oOpenRuns = new HashMap<Long, ReportingAdapter>();

    public WindowActionAdapter(JobLogPanelTab oTab)
    {
        _oTab = oTab;
    }

    /** Opens the details of the button's run, or brings them to the front when they are open. */
    public synchronized ReportingAdapter openRunDetails(SimpleLinkButton oButton)
    {
        Iterator<ReportingAdapter> it = _oOpenRuns.values().iterator();
        while (it.hasNext())
        {
            if (it.next().isWindowClosed())
                it.remove();
        }
        ReportingAdapter oAdapter = _oOpenRuns.get(oButton.getRunId());
        if (oAdapter != null)
        {
            oAdapter.toFront();
            return oAdapter;
        }
        oAdapter = new ReportingAdapter(_oTab.getAppInstance(), oButton.getRunId(), oButton.getJobId(),
                oButton.getJobName(), oButton.isNodeRunning());
        _oOpenRuns.put(oButton.getRunId(), oAdapter);
        return oAdapter;
    }
}
