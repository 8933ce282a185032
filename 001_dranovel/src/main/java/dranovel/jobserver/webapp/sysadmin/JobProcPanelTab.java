package dranovel.jobserver.webapp.sysadmin;

import echopoint.ConfirmButton;
import echopoint.PushButton;

import nextapp.echo.Component;
import nextapp.echo.Filler;
import nextapp.echo.Panel;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import dranovel.jobserver.access.ServerAccess;
import dranovel.jobserver.access.ServerStateException;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.wgf.base.AuthInstance;
import dranovel.wgf.base.CardLayoutContainer;

/**
 * The partitions tab: the dashboard ("View Partitions"), in the full view the advanced partition
 * options ("Advanced Options") and the adding and deleting of partitions ("Add/Rmv Partitions"),
 * in edit mode one partition's settings ("Edit Partitions"), one at a time; with engine control,
 * Start/Stop Engine buttons above them.
 */
public class JobProcPanelTab extends Panel implements ActionListener
{
    private CardLayoutContainer  _oCardContainer   = new CardLayoutContainer();
    private JobProcViewPanel     _oViewPanel       = null;
    private long                 _lSelectedJP      = -1;

    private PushButton           _oStartBtn        = new PushButton("Start Engine");
    private ConfirmButton        _oStopBtn         = new ConfirmButton("Stop Engine");
    private AppErrorLabel        _oErrorMsg        = new AppErrorLabel();

    /**
     * @param bFullUIView     adds the Add/Remove and Advanced buttons and their views
     * @param bEditMode       partition names become links to the edit view and running jobs can be killed
     * @param bEngineControl  adds the Start/Stop Engine buttons
     */
    public JobProcPanelTab(AuthInstance oAppInstance, boolean bFullUIView, boolean bEditMode, boolean bEngineControl)
    {
        setHorizontalAlignment(2);

        if (bEngineControl)
        {
            _oStopBtn.setMessage("Confirm stopping the JobServer engine? Running jobs finish first; no new jobs start.");
            _oStartBtn.addActionListener(this);
            _oStopBtn.addActionListener(this);
            add(_oStartBtn);
            add(Filler.createHorizontalStrut(5));
            add(_oStopBtn);
            _oErrorMsg.hide();
            add(_oErrorMsg);
        }
        add(_oCardContainer);

        _oViewPanel = new JobProcViewPanel(oAppInstance, this, bFullUIView, bEditMode);
        _oCardContainer.addView(_oViewPanel, "View Partitions");
        if (bFullUIView)
        {
            _oCardContainer.addView(new JobProcAdvancedPanel(oAppInstance, this), "Advanced Options");
            _oCardContainer.addView(new JobProcAddRmvPanel(this), "Add/Rmv Partitions");
        }
        if (bEditMode)
            _oCardContainer.addView(new JobProcEditPanel(this), "Edit Partitions");
        selectView("View Partitions");
    }

    /**
     * Shows the named view; null (and no change) when there is no such view.
     */
    public Component selectView(String stViewId)
    {
        return _oCardContainer.selectView(stViewId);
    }

    /**
     * The partition chosen for editing on the dashboard.
     */
    public void setSelectedJP(long lPartitionId)
    {
        _lSelectedJP = lPartitionId;
    }

    public long getSelectedJP()
    {
        return _lSelectedJP;
    }

    /**
     * The dashboard redraws when it is next shown.
     */
    public void setJobProvViewDirty()
    {
        _oViewPanel.setDirty();
    }

    public synchronized void actionPerformed(ActionEvent event)
    {
        _oErrorMsg.hide();
        try
        {
            if (event.getSource() == _oStartBtn)
            {
                if (new ServerAccess().start(ServerAccess.NORMAL) != 1)
                    _oErrorMsg.showText("JobServer engine did not start; see the system log");
            }
            else if (event.getSource() == _oStopBtn)
                new ServerAccess().shutdownGracefully();
        }
        catch (ServerTxException e)
        {
            AppLog.logMsg(_oErrorMsg, e);
        }
        catch (ServerStateException e)
        {
            AppLog.logMsg(_oErrorMsg, e);
        }
        _oViewPanel.updateUI();
    }
}
