/*
 * Plugs the script editor into the SimplePOJOWeblet framework. buildUI keeps the input bean and
 * wraps it in a ScriptInputContainer. onSaveInputBean later copies the container's widget values
 * back into that same bean, so buildUI must run first. Environment-variable names are not copied
 * here, because the popup writes them directly into the shared bean.
 */
package org.melmevio.shellscript.client;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.nortera.bundle.client.rpc.SuccessFailCallback;
import org.nortera.bundle.client.ui.SimplePOJOWeblet;

public class ShellScriptCustomizer extends SimplePOJOWeblet {

	private ScriptInputContainer _oMainContent = null;
	private ShellScriptInput _oMyInputBean = null;
	
    @Override
	protected void buildUI( IsSerializable p_abstractInputBean ) {
    	 _oMyInputBean = (ShellScriptInput)p_abstractInputBean;
		_oMainContent = new ScriptInputContainer( p_abstractInputBean );
		this.getMainPanel().add( _oMainContent );
		this.getMainPanel().setWidth("100%");
		this.getMainPanel().setHeight("100%");
	}
	@Override
	public void onSaveInputBean(SuccessFailCallback successfailCallback) {
		try {
			_oMyInputBean.setScriptBody(_oMainContent.getScriptText() );
			if ( _oMainContent.isFailureOnNonZeroChecked() ) {
				_oMyInputBean.setFailureOnNonZeroExit(true);
			} else {
				_oMyInputBean.setFailureOnNonZeroExit(false);
			}
			if ( _oMainContent.isDisplayJobTrackerJobStatusReportBoxChecked() ) {
				_oMyInputBean.setSaveStatusMsgToJobContext(true);
			} else {
				_oMyInputBean.setSaveStatusMsgToJobContext(false);
			}
			if ( _oMainContent.isDisplayJobTrackerTaskletStatusReportBoxChecked() ) {
				_oMyInputBean.setSaveStatusMsgToTaskletContext(true);
			} else {
				_oMyInputBean.setSaveStatusMsgToTaskletContext(false);
			}
			if ( _oMainContent.isStdErrorChecked() ) {
				_oMyInputBean.setFailureOnStdError(true);
			} else {
				_oMyInputBean.setFailureOnStdError(false);
			}
			if ( _oMainContent.isHideArgsBoxChecked() ) {
				_oMyInputBean.setHideArgValues(true);
			} else {
				_oMyInputBean.setHideArgValues(false);
			}
			// getWorkDirPath returns null for blank input, so clearing the box resets the bean to
			// the server's default working directory.
			_oMyInputBean.setWorkingDirectory(_oMainContent.getWorkDirPath());
			_oMyInputBean.setStreamStdOutError(_oMainContent.isStreamStdOutError());
			successfailCallback.returnSuccess();
		
		} catch (Throwable p_e) {
			successfailCallback.returnFailure();
		}
	}
}
