package org.melmevio.shellscript.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ShellScriptOutput implements IsSerializable {
	/**
	 * exitStatus stays null until set, while stdout and stderr start as "" rather than null.
	 */
	private Integer exitStatus = null;
	private String stdout = "";
	private String[] inputEnvNameValues = null;
	private String[] inputParamValues = null;
	private String stderr = "";
	/**
	 * Access method for the exitStatus property.
	 * 
	 * @return   the current value of the exitStatus property
	 */
	public Integer getExitStatus() {
		return exitStatus;
	}
	
	/**
	 * Sets the value of the exitStatus property.
	 * 
	 * @param aExitStatus the new value of the exitStatus property
	 */
	public void setExitStatus(Integer aExitStatus) {
		exitStatus = aExitStatus;
	}

	/**
	 * Access method for the stdout property.
	 * 
	 * @return   the current value of the stdout property
	 */
	public String getStdout() {
		return stdout;
	}

	/**
	 * Sets the value of the stdout property.
	 * 
	 * @param aStdout the new value of the stdout property
	 */
	public void setStdout(String aStdout) {
		stdout = aStdout;
	}
	/**
	 * Access method for the stderr property.
	 * 
	 * @return   the current value of the stderr property
	 */
	public String getStderr() {
		return stderr;
	}

	/**
	 * Sets the value of the stderr property.
	 * 
	 * @param aStderr the new value of the stderr property
	 */
	public void setStderr(String aStderr) {
		stderr = aStderr;
	}
	/**
	 * Returns "" whenever stderr is null or blank, even if stdout has text; stdout is added only
	 * after non-blank stderr. Example: stderr "x" and stdout "y" give "STDERR:\nx\nSTDOUT:\ny".
	 */
	public String getStderrStdout() {
		String strRet = "";
		if ((stderr != null) && (stderr.trim().length() > 0)) {
			strRet = "STDERR:\n" + stderr;
		}else {
			return "";
		}
		if ((stdout != null) && (stdout.trim().length() > 0)) {
			strRet = strRet + "\nSTDOUT:\n" + stdout;
		}
		return strRet;
	}
	

	/**
	 * Package-private getters, so only this package reads these arrays; the setters are public.
	 */
	String[] getInputEnvNameValues() {
		return inputEnvNameValues;
	}

	public void setInputEnvNameValues(String[] inputEnvNameValues) {
		this.inputEnvNameValues = inputEnvNameValues;
	}

	String[] getInputParamValues() {
		return inputParamValues;
	}

	public void setInputParamValues(String[] inputParamValues) {
		this.inputParamValues = inputParamValues;
	}

}
