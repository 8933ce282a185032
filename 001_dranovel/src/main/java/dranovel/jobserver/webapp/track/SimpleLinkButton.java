package dranovel.jobserver.webapp.track;

import nextapp.echo.Button;
import nextapp.echo.Color;
import nextapp.echo.Component;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import dranovel.wgf.base.AuthInstance;

/**
 * The RunID link of a Job Tracker result row: clicking it opens the run's details, through the
 * WindowActionAdapter of the tracker tab that shows the row (outside a tab, in a window of its
 * own). A retry run (one with an original run)
 * is marked with "*" and names its original run in the tooltip.
 */
public class SimpleLinkButton extends Button implements ActionListener
{
    private AuthInstance _oAppInstance = null;
    private long _lRunId = -1;
    private long _lJobId = -1;
    private String _stJobName = null;
    private boolean _bNodeRunning = false;

    public SimpleLinkButton(AuthInstance oAppInstance, long lRunId, long lJobId, String stJobName,
                            boolean bNodeRunning, long lRunOrig)
    {
        super(lRunOrig > 0 ? lRunId + "*" : String.valueOf(lRunId));
        _oAppInstance = oAppInstance;
        _lRunId = lRunId;
        _lJobId = lJobId;
        _stJobName = stJobName;
        _bNodeRunning = bNodeRunning;
        if (lRunOrig > 0)
            setToolTipText("Retry of run " + lRunOrig);
        setForeground(Color.BLUE);
        addActionListener(this);
    }

    public long getRunId()
    {
        return _lRunId;
    }

    public long getJobId()
    {
        return _lJobId;
    }

    public String getJobName()
    {
        return _stJobName;
    }

    public boolean isNodeRunning()
    {
        return _bNodeRunning;
    }

    public void actionPerformed(ActionEvent e)
    {
        Component oParent = getParent();
        while (oParent != null && !(oParent instanceof JobLogPanelTab))
            oParent = oParent.getParent();
        if (oParent != null)
            ((JobLogPanelTab) oParent).getActionAdapter().openRunDetails(this);
        else
            new ReportingAdapter(_oAppInstance, _lRunId, _lJobId, _stJobName, _bNodeRunning);
    }
}
