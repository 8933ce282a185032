package dranovel.jobserver.webapp.track;

import echopoint.PushButton;

import nextapp.echo.event.ActionListener;

/**
 * A button of the tasklet summary that opens one view of a tasklet: its log (type 3), its output
 * viewer (5), its input viewer (6) or its runtime viewer (7). It carries the tasklet's id, its job,
 * its type (the bundle it comes from) and its name.
 */
public class ViewButton extends PushButton
{
    private long _lId = -1;
    private long _lJobId = -1;
    private int _iPopWindowType = -1;
    private String _stBeanName = null;
    private String _stTaskletName = null;

    public ViewButton(long lOpId, long lJobId, int iPopType, ActionListener oListener)
    {
        this(null, lOpId, lJobId, iPopType, oListener);
    }

    public ViewButton(String stVersion, long lOpId, long lJobId, int iPopType, ActionListener oListener)
    {
        super(iPopType == 3 ? "Logs" : "View");
        _stBeanName = stVersion;
        _lId = lOpId;
        _lJobId = lJobId;
        _iPopWindowType = iPopType;
        addActionListener(oListener);
    }

    public int getPopWindowType()
    {
        return _iPopWindowType;
    }

    /** The tasklet id. */
    public long getId()
    {
        return _lId;
    }

    /** The tasklet type; null for a log button. */
    public String getBeanName()
    {
        return _stBeanName;
    }

    public String getTaskletName()
    {
        return _stTaskletName;
    }

    public void setTaskletName(String stTaskletName)
    {
        _stTaskletName = stTaskletName;
    }
}
