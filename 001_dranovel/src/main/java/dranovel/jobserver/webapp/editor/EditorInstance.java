package dranovel.jobserver.webapp.editor;

import nextapp.echo.Component;
import nextapp.echo.ContentPane;
import nextapp.echo.Panel;
import nextapp.echo.Window;

import dranovel.jobserver.core.acl.RegionView;
import dranovel.jobserver.webapp.common.EJobTitlePane;
import dranovel.wgf.base.AuthEchoServer;
import dranovel.wgf.base.AuthInstance;
import dranovel.wgf.base.CardLayoutContainer;

/**
 * The Job editor (or, in app mode, the App editor) of one user: named views in a card layout,
 * starting with "main" (EditorMainPanel, search and import/export); the others are added as the
 * user goes: "edit job" (EditJobPanel), "config taskbean" (ConfigTaskBeanChainPanel), "edit
 * taskbean" (EditTaskBeanPanel), "upload resources" and "import".
 */
public class EditorInstance extends AuthInstance {
	private boolean _bAppMode = false;
	private CardLayoutContainer _oCardLayout = new CardLayoutContainer();
	private EditorMainPanel _oMainPanel = null;
	private long _lCurrentEditTaskId = -1;

	public EditorInstance(AuthEchoServer server, boolean bAppMode) {
		super(server);
		_bAppMode = bAppMode;
	}

	@Override
	public Window init() {
		String stTitle = _bAppMode ? "App Editor" : "Job Editor";
		Window oRefused = EJobTitlePane.noRightsWindow(this, stTitle, "editor2",
				_bAppMode ? RegionView.REGION_APP_EDIT : RegionView.REGION_JOB_EDITOR);
		if (oRefused != null) {
			return oRefused;
		}
		ContentPane oAppPane = new ContentPane();
		oAppPane.add(_oCardLayout);
		_oMainPanel = new EditorMainPanel(this);
		addView(_oMainPanel, "main");
		selectView("main");
		return EJobTitlePane.moduleWindow(this, stTitle, "editor2", oAppPane);
	}

	/** True for the App editor, false for the Job editor. */
	public boolean isAppMode() {
		return _bAppMode;
	}

	/** Shows the named view; null (and nothing changes) when no view has that name yet. */
	public Component selectView(String stViewId) {
		return _oCardLayout.selectView(stViewId);
	}

	public void addView(Panel oView, String stViewId) {
		_oCardLayout.addView(oView, stViewId);
	}

	/** The search and import/export view. */
	public EditorMainPanel getMainPanel() {
		return _oMainPanel;
	}

	@Override
	public long getSelectedJob() {
		return _oMainPanel.getSearchPanel().getSelectedJob();
	}

	@Override
	public String getSelectedJobName() {
		return _oMainPanel.getSearchPanel().getSelectedJobName();
	}

	/** The tasklet picked in the workflow view for editing; -1 before one is. */
	public long getCurrentEditTaskId() {
		return _lCurrentEditTaskId;
	}

	public void setCurrentEditTaskId(long lTaskId) {
		_lCurrentEditTaskId = lTaskId;
	}
}
