package dranovel.jobserver.webapp.track;

import echopoint.PushButton;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;

import nextapp.echo.Color;
import nextapp.echo.Container;
import nextapp.echo.ContentPane;
import nextapp.echo.Filler;
import nextapp.echo.Grid;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.TextArea;
import nextapp.echo.Window;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;
import nextapp.echo.event.WindowEvent;
import nextapp.echo.event.WindowListener;

import org.nortera.bundle.client.rpc.impl.MapWebletViewerEnums;
import org.nortera.bundle.client.ui.BaseIOViewer;

import dranovel.jobserver.access.LogAccess;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.core.log.CompressLogHandler;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.TBCLCache;
import dranovel.jobserver.util.TBClassloadException;
import dranovel.jobserver.util.TBClassloadHandler;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.LookFeel;
import dranovel.wgf.acl.UserThreadLocal;
import dranovel.wgf.base.AuthInstance;
import dranovel.wgf.base.CardLayoutContainer;
import dranovel.wgf.base.ServerSideGWTCustomizer;

/**
 * The run-details popup of the Job Tracker for one run: the summary of its tasklets
 * (TaskBeanSummaryPanel), and, for the tasklet chosen there, its log, its input bean, its output
 * bean, or both (runtime view). Closing the window, or Close in the summary, ends it.
 */
public class ReportingAdapter implements ActionListener, WindowListener
{
    private AuthInstance _oAppInstance = null;
    private long _lRunId = -1;
    private long _lJobId = -1;
    private String _stJobName = null;
    private boolean _bServerRunning = false;

    private long _lTaskId = -1;
    private String _stBeanName = null;
    private String _stTaskletName = null;

    private Window _oWindow = null;
    private CardLayoutContainer _oCards = new CardLayoutContainer();
    private Label _oTitle = new Label();
    private Label _oErrorMsg = new Label();
    private TextArea _oLogArea = new TextArea(90, 30);
    private Grid _oBeanGrid = new Grid();
    private Container _oViewerFrame = new Container();
    private int _iBeanRow = 0;
    private PushButton _oBackBtn = new PushButton("<-- Back");

    public ReportingAdapter(AuthInstance oAppInstance, long lRunId, long lJobId, String stJobName,
                            boolean bServerRunning)
    {
        _oAppInstance = oAppInstance;
        _lRunId = lRunId;
        _lJobId = lJobId;
        _stJobName = stJobName;
        _bServerRunning = bServerRunning;

        _oWindow = new Window("Run Details: " + stJobName + " [" + lRunId + "]");
        _oWindow.setDefaultCloseOperation(3);
        _oWindow.addWindowListener(this);
        _oWindow.setWidth(900);
        _oWindow.setHeight(600);
        ContentPane oPane = new ContentPane();
        oPane.setBackground(LookFeel.APP_BG_COLOR);
        _oWindow.setContent(oPane);
        oPane.add(_oCards);

        _oCards.addView(new TaskBeanSummaryPanel(this, oAppInstance), "summary");

        Panel oDetail = new Panel();
        _oBackBtn.addActionListener(this);
        oDetail.add(_oBackBtn);
        oDetail.add(Filler.createVerticalStrut(5));
        oDetail.add(_oTitle);
        oDetail.add(Filler.createVerticalStrut(5));
        _oLogArea.setEditable(false);
        oDetail.add(_oLogArea);
        _oBeanGrid.setBorderSize(1);
        _oBeanGrid.setCellMargin(4);
        oDetail.add(_oBeanGrid);
        oDetail.add(_oViewerFrame);
        _oErrorMsg.setForeground(Color.RED);
        _oErrorMsg.setVisible(false);
        oDetail.add(_oErrorMsg);
        _oCards.addView(oDetail, "detail");

        _oCards.selectView("summary");
        _oWindow.setVisible(true);
        oAppInstance.addWindow(_oWindow);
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

    /** Whether the node the run belongs to was running when the details were opened. */
    public boolean isServerRunning()
    {
        return _bServerRunning;
    }

    public void setTaskId(long lTaskId)
    {
        _lTaskId = lTaskId;
    }

    public void setBeanName(String stBeanName)
    {
        _stBeanName = stBeanName;
    }

    public void setTaskletName(String stTaskletName)
    {
        _stTaskletName = stTaskletName;
    }

    /** Shows the log of the chosen tasklet in this run. */
    public void selectViewTaskBeanLog()
    {
        showDetail("Log of Tasklet: " + _stTaskletName);
        _oLogArea.setVisible(true);
        try
        {
            _oLogArea.setText(CompressLogHandler.read(ResourceFactory.getInstance().getTaskLogFilePath(_lJobId, _lRunId, _lTaskId)));
        }
        catch (IOException e)
        {
            _oLogArea.setText("");
            AppLog.logMsg("Not able to read the Tasklet log", _oErrorMsg, e);
        }
    }

    /**
     * Shows the input bean the chosen tasklet ran with: in the bundle's GWT input viewer (a frame)
     * when it names one, else as a property list.
     */
    public void selectViewInputViewer()
    {
        showDetail("Input of Tasklet: " + _stTaskletName);
        if (!showViewerFrame(true))
            showBean("Input", false);
    }

    /** Shows the output bean the chosen tasklet stored. */
    public void selectViewOutputViewer()
    {
        showDetail("Output of Tasklet: " + _stTaskletName);
        showBean("Output", true);
    }

    /**
     * Shows the input and the output bean of the chosen tasklet as they stand now: in the bundle's
     * GWT runtime viewer (a frame) when it names one, else as property lists.
     */
    public void selectViewRuntimeViewer()
    {
        showDetail("Runtime State of Tasklet: " + _stTaskletName);
        if (!showViewerFrame(false) && showBean("Input", false))
            showBean("Output", true);
    }

    /**
     * Adds the frame of the bundle's GWT input viewer (bInput) or runtime viewer when the bundle
     * names one; false when it names none, so the beans are shown as property lists.
     */
    private boolean showViewerFrame(boolean bInput)
    {
        try
        {
            TBClassloadHandler oHandler = TBCLCache.getInstance().getHandler(_stBeanName);
            String stModule = bInput ? oHandler.getInputViewerClass() : oHandler.getRuntimeViewerClass();
            if (stModule == null)
                return false;
            _oViewerFrame.add(newViewerFrame(oHandler, stModule, bInput ? "inputviewer" : "runtimeviewer"));
        }
        catch (TBClassloadException e)
        {
            AppLog.logMsg("Not able to read the Tasklet's bundle", _oErrorMsg, e);
        }
        return true;
    }

    /**
     * The frame of a GWT viewer module of the bundle for the chosen tasklet of this run, its
     * address built as OutputJavaBeanViewerPanel builds it (js_uitype stUiType).
     */
    private ServerSideGWTCustomizer newViewerFrame(TBClassloadHandler oHandler, String stModule, String stUiType)
    {
        String stDir = oHandler.isStaticGwtAppletCompile() ? "www" : "www-dynamic";
        String stSuperArg = "js_appjobtype=1&js_uitype=" + stUiType + "&js_username=" + UserThreadLocal.getUsername()
            + "&js_jobid=" + _lJobId + "&js_runid=" + _lRunId + "&js_taskid=" + _lTaskId
            + "&js_mode=" + MapWebletViewerEnums.getViewerInt(BaseIOViewer.Mode.RUNTIME) + "&js_effdate=-1&js_tasktype="
            + _stBeanName + "&js_webletdir=www-gwt/" + _stBeanName + "/" + stDir + "/" + stModule + "/" + stModule + ".nocache.js";
        ServerSideGWTCustomizer oFrame = new ServerSideGWTCustomizer();
        oFrame.setScrolling("auto");
        oFrame.setFrameSrc("appRedirect?anyid=" + _lJobId + "&js_superarg="
            + stSuperArg.replaceAll("&", "%26").replaceAll("=", "%3D"));
        oFrame.setWidth("100%");
        oFrame.setHeight("100%");
        return oFrame;
    }

    public boolean isWindowClosed()
    {
        return _oWindow == null;
    }

    public void toFront()
    {
        _oWindow.toFront();
    }

    public void closeWindow()
    {
        if (_oWindow != null)
            _oWindow.userClose();
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == _oBackBtn)
            _oCards.selectView("summary");
    }

    public void windowClosing(WindowEvent e)
    {
        _oWindow = null;
    }

    public void windowClosed(WindowEvent e)
    {
    }

    public void windowOpened(WindowEvent e)
    {
    }

    private void showDetail(String stTitle)
    {
        _oTitle.setText(stTitle);
        _oErrorMsg.setVisible(false);
        _oLogArea.setVisible(false);
        _oBeanGrid.removeAll();
        _oViewerFrame.removeAll();
        _iBeanRow = 0;
        _oCards.selectView("detail");
    }

    /**
     * Adds the stored bean's readable properties, name and value a row, under a title row; false
     * when the bean could not be read (the error is shown).
     */
    private boolean showBean(String stTitle, boolean bOutput)
    {
        Grid.Cell oCell = _oBeanGrid.add(0, _iBeanRow++, new Label(stTitle + " Bean"));
        oCell.setColumnSpan(2);
        oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
        oCell.setFont(LookFeel.TABLE_HEADER_FONT);
        try
        {
            Object oBean = new LogAccess().getTaskBeanData(_lRunId, _lTaskId, _stBeanName, bOutput);
            if (oBean == null)
            {
                _oBeanGrid.add(0, _iBeanRow++, new Label("(None Stored)")).setColumnSpan(2);
                return true;
            }
            BeanInfo oInfo = Introspector.getBeanInfo(oBean.getClass(), Object.class);
            for (PropertyDescriptor oProp : oInfo.getPropertyDescriptors())
            {
                if (oProp.getReadMethod() == null)
                    continue;
                Object oValue = oProp.getReadMethod().invoke(oBean);
                _oBeanGrid.add(0, _iBeanRow, new Label(oProp.getName()));
                _oBeanGrid.add(1, _iBeanRow++, new Label(oValue == null ? "" : String.valueOf(oValue))).setLineWrap(false);
            }
            return true;
        }
        catch (ServerTxException e)
        {
            AppLog.logMsg("Not able to read the Tasklet " + stTitle.toLowerCase() + " bean", _oErrorMsg, e);
        }
        catch (Exception e)
        {
            AppLog.logMsg("Not able to show the Tasklet " + stTitle.toLowerCase() + " bean", _oErrorMsg, e);
        }
        return false;
    }
}
