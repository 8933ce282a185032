/*
 * Carries every setting of one Spark application run as a GWT-serializable bean, with the
 * ShellScript run settings and the spark-submit settings side by side in one flat class. Each
 * field is private and reached through its own getter and setter. None of the methods checks,
 * converts or copies what it stores, and no method depends on another, so fields can be set in any
 * order. Fields start null, false or 0. The three core or executor counts and the web UI port are
 * boxed, so they can also stay null.
 */
package org.melmevio.sparkapp.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Input of the Spark application tasklet: the ShellScript inputs (script body, arguments, environment names,
 * flags), and the spark-submit settings: the dd_ fields are its double-dash options, env_hadoop_conf_dir is
 * HADOOP_CONF_DIR.
 */
public class SparkAppInput implements IsSerializable {
	/**
	 * These fields repeat ShellScriptInput's fields with the same names, types and defaults. This
	 * class does not extend ShellScriptInput, so an instance cannot be passed where that type is
	 * expected, and converting between the two means copying each field.
	 */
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
	 * parameters and inputEnvironmentNames are kept by reference: their setters take the caller's
	 * array, not a copy.
	 */
	private String[] parameters = null;
	private String[] inputEnvironmentNames = null;
	private boolean failureOnNonZeroExit = false;
	private boolean failureOnStdError = false;
	private boolean hideArgValues = false;
	private boolean saveStatusMsgToTaskletContext = false;
	private boolean saveStatusMsgToJobContext = false;
	private String workingDirectory = null;
	private boolean streamStdOutError = false;
	/**
	 * sparkHome and the two path fields are plain strings stored unchanged. Nothing here checks
	 * that they name existing files or directories.
	 */
	private String sparkHome = null;
	/**
	 * appType is a primitive int, so it can never be null and reads 0 until set. This class gives
	 * no meaning to its values and accepts any int.
	 */
	private int appType = 0;
	private String sparkScriptPath = null;
	private String sparkAppJarPath = null;
	/**
	 * Each dd_ string starts null. The setters accept any text, including empty strings, with no
	 * parsing or format check.
	 */
	private String dd_master = null;
	private String dd_deploy_mode = null;
	private String dd_class = null;
	private String dd_name = null;
	private String dd_jars = null;
	private String dd_packages = null;
	private String dd_exclude_packages = null;
	private String dd_repositories = null;
	private String dd_files = null;
	private String dd_conf = null;
	private String dd_properties = null;
	private String dd_driver_memory = null;
	private String dd_driver_java_options = null;
	private String dd_driver_class_path = null;
	private String dd_executor_memory = null;
	private String dd_proxy_user = null;
	private String dd_queue = null;
	private String dd_archives = null;
	private String dd_principal = null;
	private String dd_keytab = null;
	private String dd_py_files = null;
	/**
	 * These three counts are boxed Integers, unlike appType, so null stays distinct from 0 and a
	 * reader can tell an unset count from an explicit zero. Auto-unboxing a null one into an int
	 * throws NullPointerException.
	 */
	private Integer dd_total_executor_cores = null;
	private Integer dd_executor_cores = null;
	private Integer dd_num_executors = null;
	/**
	 * Kept as a string with the other settings. This class only stores it and does not apply it to
	 * the running JVM's environment.
	 */
	private String env_hadoop_conf_dir = null;
	/**
	 * Also a boxed Integer, so null means no port was given. No range check applies, so 0,
	 * negatives or values above 65535 are stored as given.
	 */
	private Integer masterWebUIPort = null;
	private String codeRepoHome = null;

	/**
	 * Does nothing beyond the field initialisers. It leaves the 19 ShellScript-style fields and
	 * the 31 Spark fields at their defaults.
	 */
	public SparkAppInput() {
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

	public String getSparkHome() {
		return sparkHome;
	}

	public void setSparkHome(String aSparkHome) {
		sparkHome = aSparkHome;
	}

	public int getAppType() {
		return appType;
	}

	/**
	 * Stores any int, including negatives. For example, setAppType(7) followed by getAppType()
	 * returns 7 with no error.
	 */
	public void setAppType(int aAppType) {
		appType = aAppType;
	}

	public String getSparkScriptPath() {
		return sparkScriptPath;
	}

	public void setSparkScriptPath(String aSparkScriptPath) {
		sparkScriptPath = aSparkScriptPath;
	}

	public String getSparkAppJarPath() {
		return sparkAppJarPath;
	}

	public void setSparkAppJarPath(String aSparkAppJarPath) {
		sparkAppJarPath = aSparkAppJarPath;
	}

	public String getDd_master() {
		return dd_master;
	}

	/**
	 * Passing null returns the field to its starting state; no setter in this class refuses null.
	 */
	public void setDd_master(String aDd_master) {
		dd_master = aDd_master;
	}

	public String getDd_deploy_mode() {
		return dd_deploy_mode;
	}

	public void setDd_deploy_mode(String aDd_deploy_mode) {
		dd_deploy_mode = aDd_deploy_mode;
	}

	public String getDd_class() {
		return dd_class;
	}

	public void setDd_class(String aDd_class) {
		dd_class = aDd_class;
	}

	public String getDd_name() {
		return dd_name;
	}

	public void setDd_name(String aDd_name) {
		dd_name = aDd_name;
	}

	public String getDd_jars() {
		return dd_jars;
	}

	public void setDd_jars(String aDd_jars) {
		dd_jars = aDd_jars;
	}

	public String getDd_packages() {
		return dd_packages;
	}

	public void setDd_packages(String aDd_packages) {
		dd_packages = aDd_packages;
	}

	public String getDd_exclude_packages() {
		return dd_exclude_packages;
	}

	public void setDd_exclude_packages(String aDd_exclude_packages) {
		dd_exclude_packages = aDd_exclude_packages;
	}

	public String getDd_repositories() {
		return dd_repositories;
	}

	public void setDd_repositories(String aDd_repositories) {
		dd_repositories = aDd_repositories;
	}

	public String getDd_files() {
		return dd_files;
	}

	public void setDd_files(String aDd_files) {
		dd_files = aDd_files;
	}

	public String getDd_conf() {
		return dd_conf;
	}

	public void setDd_conf(String aDd_conf) {
		dd_conf = aDd_conf;
	}

	public String getDd_properties() {
		return dd_properties;
	}

	public void setDd_properties(String aDd_properties) {
		dd_properties = aDd_properties;
	}

	public String getDd_driver_memory() {
		return dd_driver_memory;
	}

	public void setDd_driver_memory(String aDd_driver_memory) {
		dd_driver_memory = aDd_driver_memory;
	}

	public String getDd_driver_java_options() {
		return dd_driver_java_options;
	}

	public void setDd_driver_java_options(String aDd_driver_java_options) {
		dd_driver_java_options = aDd_driver_java_options;
	}

	public String getDd_driver_class_path() {
		return dd_driver_class_path;
	}

	public void setDd_driver_class_path(String aDd_driver_class_path) {
		dd_driver_class_path = aDd_driver_class_path;
	}

	public String getDd_executor_memory() {
		return dd_executor_memory;
	}

	public void setDd_executor_memory(String aDd_executor_memory) {
		dd_executor_memory = aDd_executor_memory;
	}

	public String getDd_proxy_user() {
		return dd_proxy_user;
	}

	public void setDd_proxy_user(String aDd_proxy_user) {
		dd_proxy_user = aDd_proxy_user;
	}

	public String getDd_queue() {
		return dd_queue;
	}

	public void setDd_queue(String aDd_queue) {
		dd_queue = aDd_queue;
	}

	public String getDd_archives() {
		return dd_archives;
	}

	public void setDd_archives(String aDd_archives) {
		dd_archives = aDd_archives;
	}

	public String getDd_principal() {
		return dd_principal;
	}

	public void setDd_principal(String aDd_principal) {
		dd_principal = aDd_principal;
	}

	public String getDd_keytab() {
		return dd_keytab;
	}

	public void setDd_keytab(String aDd_keytab) {
		dd_keytab = aDd_keytab;
	}

	public String getDd_py_files() {
		return dd_py_files;
	}

	public void setDd_py_files(String aDd_py_files) {
		dd_py_files = aDd_py_files;
	}

	/**
	 * Returns the boxed value, which may be null. A caller unboxing it into an int must check for
	 * null first, and the same holds for the other two counts.
	 */
	public Integer getDd_total_executor_cores() {
		return dd_total_executor_cores;
	}

	public void setDd_total_executor_cores(Integer aDd_total_executor_cores) {
		dd_total_executor_cores = aDd_total_executor_cores;
	}

	public Integer getDd_executor_cores() {
		return dd_executor_cores;
	}

	public void setDd_executor_cores(Integer aDd_executor_cores) {
		dd_executor_cores = aDd_executor_cores;
	}

	public Integer getDd_num_executors() {
		return dd_num_executors;
	}

	public void setDd_num_executors(Integer aDd_num_executors) {
		dd_num_executors = aDd_num_executors;
	}

	public String getEnv_hadoop_conf_dir() {
		return env_hadoop_conf_dir;
	}

	public void setEnv_hadoop_conf_dir(String aEnv_hadoop_conf_dir) {
		env_hadoop_conf_dir = aEnv_hadoop_conf_dir;
	}

	/**
	 * May return null; the default is null, not a port number.
	 */
	public Integer getMasterWebUIPort() {
		return masterWebUIPort;
	}

	public void setMasterWebUIPort(Integer aMasterWebUIPort) {
		masterWebUIPort = aMasterWebUIPort;
	}

	public String getCodeRepoHome() {
		return codeRepoHome;
	}

	public void setCodeRepoHome(String aCodeRepoHome) {
		codeRepoHome = aCodeRepoHome;
	}

}
