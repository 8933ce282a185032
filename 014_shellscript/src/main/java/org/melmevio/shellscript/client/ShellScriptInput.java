/*
 * Holds the settings of one ShellScript run as a GWT-serializable bean. Every field is private
 * with a plain getter and setter, and none of them checks, converts or copies what it stores.
 * Strings and arrays start null and booleans start false, so a bean built with the no-argument
 * constructor has no script, no arguments and every flag off until setters fill it. No method
 * depends on another, so fields can be set in any order.
 */
package org.melmevio.shellscript.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Input of the ShellScript tasklet: the script body, its arguments (param1-9, then parameters) and the names of
 * the environment variables it gets, with the flags that decide failure and where the status message goes.
 */
public class ShellScriptInput implements IsSerializable {
	private String scriptBody = null;
	private String param1 = null;
	private String param2 = null;
	private String param3 = null;
	private String param4 = null;
	private String param5 = null;
	private String param6 = null;
	private String param7 = null;
	private String param8 = null;
	private String param9 = null;
	/**
	 * Unlike the nine single slots, this array has no fixed size. It may stay null, and nothing
	 * here rejects an empty array or null elements.
	 */
	private String[] parameters = null;
	private String[] inputEnvironmentNames = null;
	/**
	 * Both failure flags default to false, so a bean whose setters were never called asks for
	 * neither failure rule.
	 */
	private boolean failureOnNonZeroExit = false;
	private boolean failureOnStdError = false;
	private boolean hideArgValues = false;
	/**
	 * The two save flags are separate booleans. Setting one does not clear the other, so both can
	 * be true together.
	 */
	private boolean saveStatusMsgToTaskletContext = false;
	private boolean saveStatusMsgToJobContext = false;
	private String workingDirectory = null;
	private boolean streamStdOutError = false;

	/**
	 * Leaves each field at the default given in its declaration; the setters are the only way to
	 * change them.
	 */
	public ShellScriptInput() {
	}

	public String getScriptBody() {
		return scriptBody;
	}

	public void setScriptBody(String aScriptBody) {
		scriptBody = aScriptBody;
	}

	public String getParam1() {
		return param1;
	}

	public void setParam1(String aParam1) {
		param1 = aParam1;
	}

	public String getParam2() {
		return param2;
	}

	public void setParam2(String aParam2) {
		param2 = aParam2;
	}

	public String getParam3() {
		return param3;
	}

	public void setParam3(String aParam3) {
		param3 = aParam3;
	}

	public String getParam4() {
		return param4;
	}

	public void setParam4(String aParam4) {
		param4 = aParam4;
	}

	public String getParam5() {
		return param5;
	}

	public void setParam5(String aParam5) {
		param5 = aParam5;
	}

	public String getParam6() {
		return param6;
	}

	public void setParam6(String aParam6) {
		param6 = aParam6;
	}

	public String getParam7() {
		return param7;
	}

	public void setParam7(String aParam7) {
		param7 = aParam7;
	}

	public String getParam8() {
		return param8;
	}

	public void setParam8(String aParam8) {
		param8 = aParam8;
	}

	public String getParam9() {
		return param9;
	}

	public void setParam9(String aParam9) {
		param9 = aParam9;
	}

	public String[] getParameters() {
		return parameters;
	}

	/**
	 * Stores the array reference itself, not a copy, so later writes into the caller's array show
	 * through getParameters. setInputEnvironmentNames below keeps its array the same way.
	 */
	public void setParameters(String[] aParameters) {
		parameters = aParameters;
	}

	public String[] getInputEnvironmentNames() {
		return inputEnvironmentNames;
	}

	public void setInputEnvironmentNames(String[] aInputEnvironmentNames) {
		inputEnvironmentNames = aInputEnvironmentNames;
	}

	public boolean isFailureOnNonZeroExit() {
		return failureOnNonZeroExit;
	}

	public void setFailureOnNonZeroExit(boolean aFailureOnNonZeroExit) {
		failureOnNonZeroExit = aFailureOnNonZeroExit;
	}

	public boolean isFailureOnStdError() {
		return failureOnStdError;
	}

	public void setFailureOnStdError(boolean aFailureOnStdError) {
		failureOnStdError = aFailureOnStdError;
	}

	public boolean isHideArgValues() {
		return hideArgValues;
	}

	public void setHideArgValues(boolean aHideArgValues) {
		hideArgValues = aHideArgValues;
	}

	public boolean isSaveStatusMsgToTaskletContext() {
		return saveStatusMsgToTaskletContext;
	}

	public void setSaveStatusMsgToTaskletContext(boolean aSaveStatusMsgToTaskletContext) {
		saveStatusMsgToTaskletContext = aSaveStatusMsgToTaskletContext;
	}

	public boolean isSaveStatusMsgToJobContext() {
		return saveStatusMsgToJobContext;
	}

	public void setSaveStatusMsgToJobContext(boolean aSaveStatusMsgToJobContext) {
		saveStatusMsgToJobContext = aSaveStatusMsgToJobContext;
	}

	public String getWorkingDirectory() {
		return workingDirectory;
	}

	public void setWorkingDirectory(String aWorkingDirectory) {
		workingDirectory = aWorkingDirectory;
	}

	public boolean isStreamStdOutError() {
		return streamStdOutError;
	}

	public void setStreamStdOutError(boolean aStreamStdOutError) {
		streamStdOutError = aStreamStdOutError;
	}

}
