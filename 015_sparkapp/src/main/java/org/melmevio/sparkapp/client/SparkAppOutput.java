/*
 * Carries the outcome of one run as a GWT-serializable bean: exit status, captured stdout and
 * stderr, log texts, an app id and a driver UI string. It offers plain getters and setters plus
 * one combined view of the two streams.
 */
package org.melmevio.sparkapp.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class SparkAppOutput implements IsSerializable {
	/**
	 * Stays -1 until a setter stores a real status, so a fresh object reads as unset rather than
	 * as a zero exit.
	 */
	private int			exitStatus 				= -1;
	private String		stdout					= "";
	private String		stderr					= "";
	/**
	 * The two arrays start null while the strings start empty, so readers must null-check these
	 * two.
	 */
	private String[] 	inputEnvNameValues		= null;
	private String[]	inputParamValues		= null;
	private String		infoLog					= "";
	private String		warnLog					= "";
	private String		errorLog				= "";
	private String		sparkAppId				= "";
	private String		driverWebUI				= "";
	
	public SparkAppOutput() { }
	
	public int getExitStatus() { return exitStatus; }
	public void setExitStatus(int exitStatus) { this.exitStatus = exitStatus; }
	public String getStdout() { return stdout; }
	public void setStdout(String stdout) { this.stdout = stdout; }
	public String getStderr() { return stderr; }
	public void setStderr(String stderr) { this.stderr = stderr; }
	/**
	 * Returns empty whenever stderr is null or blank, even if stdout has text. Otherwise stderr
	 * "bad" with stdout "ok" gives "STDERR:\nbad\nSTDOUT:\nok", and a blank or null stdout leaves
	 * only the STDERR part.
	 */
	public String getStderrStdout() {
		if (stderr == null || stderr.trim().length() <= 0)
			return "";
		
		String stderrstdout = "STDERR:\n" + stderr;
		if (stdout != null && stdout.trim().length() > 0)
			stderrstdout += "\nSTDOUT:\n" + stdout;
		
		return stderrstdout;
	}
	String[] getInputEnvNameValues() { return inputEnvNameValues; }
	public void setInputEnvNameValues(String[] inputEnvNameValues) { this.inputEnvNameValues = inputEnvNameValues; }
	String[] getInputParamValues() { return inputParamValues; }
	public void setInputParamValues(String[] inputParamValues) { this.inputParamValues = inputParamValues; }
	public String getInfoLog() { return infoLog; }
	public void setInfoLog(String infoLog) { this.infoLog = infoLog; }
	public String getWarnLog() { return warnLog; }
	public void setWarnLog(String warnLog) { this.warnLog = warnLog; }
	public String getErrorLog() { return errorLog; }
	public void setErrorLog(String errorLog) { this.errorLog = errorLog; }
	public String getSparkAppId() { return sparkAppId; }
	public void setSparkAppId(String sparkAppId) { this.sparkAppId = sparkAppId; }
	String getDriverWebUI() { return driverWebUI; }
	public void setDriverWebUI(String driverWebUI) { this.driverWebUI = driverWebUI; }

}
