package org.nortera.bundle.client.ui;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

import org.nortera.bundle.client.rpc.SuccessFailCallback;
import org.nortera.bundle.client.rpc.TaskletBeanRPC;
import org.nortera.bundle.client.rpc.TaskletBeanRPCAsync;

/**
 * A customizer of a tasklet's input bean (a plain IsSerializable JavaBean). buildUI() fetches the
 * bean the tasklet has stored (or a new one) and hands it to buildUI(bean), which builds the form
 * on it. A save - the job editor's Save button calls window.jsCustomizerSave(callback) of this
 * page - asks onSaveInputBean to copy the form into the same bean; when it answers returnSuccess
 * the bean is stored with the tasklet. The callback (optional) then gets (true, null), or (false,
 * message) when the form did not validate or the bean could not be stored.
 */
public abstract class SimplePOJOWeblet extends Weblet {

	private IsSerializable _oInputBean = null;
	private TaskletBeanRPCAsync _oService = null;

	/** Builds the form on the tasklet's input bean; the subclass keeps it and changes it on save. */
	protected abstract void buildUI(IsSerializable inputBean);

	/** Copies the form into the input bean given to buildUI and answers through the callback. */
	public abstract void onSaveInputBean(SuccessFailCallback cb);

	protected final void buildUI() {
		exportSave(this);
		getService().loadInputBean(getContext().getTaskType(), getContext().getJobId(), getContext().getTaskId(),
				getContext().getEffDate(), new AsyncCallback<IsSerializable>() {
					public void onFailure(Throwable caught) {
						showMessage("Not able to load the input bean: " + caught.getMessage());
					}

					public void onSuccess(IsSerializable oBean) {
						_oInputBean = oBean;
						buildUI(oBean);
					}
				});
	}

	static TaskletBeanRPCAsync createService() {
		TaskletBeanRPCAsync oService = GWT.create(TaskletBeanRPC.class);
		((ServiceDefTarget) oService).setServiceEntryPoint(GWT.getHostPageBaseURL() + TaskletBeanRPC.PATH);
		return oService;
	}

	private TaskletBeanRPCAsync getService() {
		if (_oService == null)
			_oService = createService();
		return _oService;
	}

	/** Saves the form: onSaveInputBean, then the bean is stored; oDone (may be null) hears the outcome. */
	void save(final JavaScriptObject oDone) {
		if (_oInputBean == null) {
			done(oDone, false, "No input bean loaded");
			return;
		}
		onSaveInputBean(new SuccessFailCallback() {
			public void returnSuccess() {
				getService().saveInputBean(getContext().getTaskType(), getContext().getJobId(), getContext().getTaskId(),
						getContext().getEffDate(), getContext().getAppJobType() == 2, _oInputBean,
						new AsyncCallback<Void>() {
							public void onFailure(Throwable caught) {
								returnFailure("Not able to save the input bean: " + caught.getMessage());
							}

							public void onSuccess(Void result) {
								done(oDone, true, null);
							}
						});
			}

			public void returnFailure() {
				done(oDone, false, null);
			}

			public void returnFailure(String stMsg) {
				if (stMsg != null)
					showMessage(stMsg);
				done(oDone, false, stMsg);
			}
		});
	}

	private static native void exportSave(SimplePOJOWeblet oWeblet) /*-{
		$wnd.jsCustomizerSave = $entry(function(oDone) {
			oWeblet.@org.nortera.bundle.client.ui.SimplePOJOWeblet::save(Lcom/google/gwt/core/client/JavaScriptObject;)(oDone);
		});
	}-*/;

	private static native void done(JavaScriptObject oDone, boolean bOk, String stMsg) /*-{
		if (oDone) oDone(bOk, stMsg);
	}-*/;
}
