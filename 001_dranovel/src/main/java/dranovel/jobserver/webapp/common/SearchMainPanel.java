package dranovel.jobserver.webapp.common;

import echopoint.HorizontalPanel;
import echopoint.PushButton;

import java.util.ArrayList;
import java.util.List;

import nextapp.echo.DefaultSelectFieldModel;
import nextapp.echo.Filler;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.SelectField;
import nextapp.echo.TextField;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import dranovel.jobserver.access.SchedulerAccess;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.core.flow.dba.JobModelRO;
import dranovel.jobserver.core.flow.dba.JobModelW;
import dranovel.wgf.base.AuthInstance;

/**
 * Finds the jobs (or apps) whose name or id matches a pattern, among those the user may see, and
 * lists them ("name (id)") for the user to pick one. Screens that change a job keep the list in
 * step (updateSelectedJob, addJob, removeJob).
 */
public class SearchMainPanel extends Panel implements ActionListener {

    private AuthInstance _oAppInstance = null;
    private TextField _oSearchField = new TextField("*", 30);
    private PushButton _oSearchBtn = new PushButton("Search");
    private SelectField _oJobChooser = new SelectField();
    private AppErrorLabel _oErrorLabel = new AppErrorLabel();
    // the listed jobs, in the order of the chooser
    private List<Long> _arJobIds = new ArrayList<Long>();
    private List<String> _arJobNames = new ArrayList<String>();

    public SearchMainPanel(AuthInstance oAppInstance, String stKind) {
        _oAppInstance = oAppInstance;
        setHorizontalAlignment(2);
        HorizontalPanel oHPanel = new HorizontalPanel();
        oHPanel.setCellSpacing(10);
        oHPanel.add(new Label(stKind + " Name or ID:"));
        oHPanel.add(_oSearchField);
        oHPanel.add(_oSearchBtn);
        add(oHPanel);
        add(Filler.createVerticalStrut(10));
        add(_oJobChooser);
        add(_oErrorLabel);
        _oSearchBtn.addActionListener(this);
        _oSearchField.addActionListener(this);
        showList(-1);
    }

    public void actionPerformed(ActionEvent e) {
        _oErrorLabel.hide();
        try {
            search();
        } catch (ServerTxException oEx) {
            AppLog.logMsg(_oErrorLabel, oEx);
        }
    }

    /** Lists the matching jobs the user may see (at most 101). */
    public void search() throws ServerTxException {
        List<JobModelRO> oJobs = new SchedulerAccess().searchJobModelListRO(_oSearchField.getText().trim(),
                _oAppInstance.getUser().getName(), -1, -1, 101);
        _arJobIds.clear();
        _arJobNames.clear();
        for (JobModelRO oJob : oJobs) {
            _arJobIds.add(oJob.getJobId());
            _arJobNames.add(oJob.getName());
        }
        showList(_arJobIds.isEmpty() ? -1 : 0);
        if (_arJobIds.isEmpty())
            _oErrorLabel.showText("No jobs found");
    }

    private void showList(int iSelected) {
        String[] arItems = new String[_arJobIds.size()];
        for (int i = 0; i < arItems.length; i++)
            arItems[i] = _arJobNames.get(i) + " (" + _arJobIds.get(i) + ")";
        _oJobChooser.setModel(new DefaultSelectFieldModel(arItems));
        _oJobChooser.setSelectedIndex(iSelected);
    }

    /** The id of the job picked in the list; -1 when none is. */
    public long getSelectedJob() {
        int i = _oJobChooser.getSelectedIndex();
        return (i < 0 || i >= _arJobIds.size()) ? -1 : _arJobIds.get(i);
    }

    public String getSelectedJobName() {
        int i = _oJobChooser.getSelectedIndex();
        return (i < 0 || i >= _arJobNames.size()) ? null : _arJobNames.get(i);
    }

    /** The job was saved under this name: its entry shows it. */
    public void updateSelectedJob(String stName, long lJobId, JobModelW oModel) {
        int i = _arJobIds.indexOf(lJobId);
        if (i >= 0) {
            _arJobNames.set(i, stName);
            showList(_oJobChooser.getSelectedIndex());
        }
    }

    /** A new job joins the list, picked. */
    public void addJob(long lJobId, String stName) {
        _arJobIds.add(lJobId);
        _arJobNames.add(stName);
        showList(_arJobIds.size() - 1);
    }

    /** A deleted job leaves the list. */
    public void removeJob(long lJobId) {
        int i = _arJobIds.indexOf(lJobId);
        if (i >= 0) {
            _arJobIds.remove(i);
            _arJobNames.remove(i);
            showList(_arJobIds.isEmpty() ? -1 : 0);
        }
    }
}
