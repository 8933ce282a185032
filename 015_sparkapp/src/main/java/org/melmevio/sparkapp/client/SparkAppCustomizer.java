/*
 * Lets a user edit the settings of a script-running tasklet and copies that user's choices back
 * onto the SparkAppInput bean. buildUI keeps the bean and wraps it in a SparkAppInputContainer
 * placed in the main panel. onSaveInputBean later reads the container's widgets back into that
 * same bean, so buildUI must run first.
 */
package org.melmevio.sparkapp.client;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.nortera.bundle.client.rpc.SuccessFailCallback;
import org.nortera.bundle.client.ui.SimplePOJOWeblet;

public class SparkAppCustomizer extends SimplePOJOWeblet {

	private SparkAppInputContainer _oMainContent = null;
	private SparkAppInput _oMyInputBean = null;

	/**
	 * The cast assumes the bean is a SparkAppInput; the container gets the uncast bean and no
	 * output bean, so it shows "--No Output Bean Available--" in its argument list.
	 */
	protected void buildUI(IsSerializable inputBean) {
		_oMyInputBean = (SparkAppInput) inputBean;
		_oMainContent = new SparkAppInputContainer(inputBean);
		getMainPanel().add(_oMainContent);
		getMainPanel().setWidth("100%");
		getMainPanel().setHeight("100%");
	}

	/**
	 * Each checkbox is copied as an explicit true or false, so the bean always ends up matching
	 * the form. Any Throwable, including a null field when buildUI never ran, ends in
	 * returnFailure instead of propagating.
	 */
	public void onSaveInputBean(SuccessFailCallback callback) {
		try {
			_oMyInputBean.setScriptBody(_oMainContent.getScriptText());
			if (_oMainContent.isFailureOnNonZeroChecked()) {
				_oMyInputBean.setFailureOnNonZeroExit(true);
			} else {
				_oMyInputBean.setFailureOnNonZeroExit(false);
			}
			if (_oMainContent.isDisplayJobTrackerJobStatusReportBoxChecked()) {
				_oMyInputBean.setSaveStatusMsgToJobContext(true);
			} else {
				_oMyInputBean.setSaveStatusMsgToJobContext(false);
			}
			if (_oMainContent.isDisplayJobTrackerTaskletStatusReportBoxChecked()) {
				_oMyInputBean.setSaveStatusMsgToTaskletContext(true);
			} else {
				_oMyInputBean.setSaveStatusMsgToTaskletContext(false);
			}
			if (_oMainContent.isStdErrorChecked()) {
				_oMyInputBean.setFailureOnStdError(true);
			} else {
				_oMyInputBean.setFailureOnStdError(false);
			}
			if (_oMainContent.isHideArgsBoxChecked()) {
				_oMyInputBean.setHideArgValues(true);
			} else {
				_oMyInputBean.setHideArgValues(false);
			}
			
			// A blank or whitespace-only directory is stored as null.
			_oMyInputBean.setWorkingDirectory(_oMainContent.getWorkDirPath());
			callback.returnSuccess();
		} catch (Throwable e) {
			callback.returnFailure();

		}
	}

}
