/*
 * Wraps one SparkAppInput and exposes its settings as read-only getters, each of which forwards
 * straight to the wrapped bean at call time. The values therefore reflect whatever that bean holds
 * when asked, not a snapshot taken at construction. The class is GWT-serializable, and its private
 * no-argument constructor exists for that serialization; a proxy built through it has no bean
 * until one is deserialized into the field. Getters without a modifier are package-private,
 * callable only from org.melmevio.sparkapp.client.
 */
package org.melmevio.sparkapp.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class SparkAppInputTaskletProxy implements IsSerializable {
	
	/**
	 * Single source for every getter; while it is null, any getter call throws
	 * NullPointerException.
	 */
	private SparkAppInput inputJavaBean = null;
	
	/**
	 * Keeps the reference, not a copy, so later changes made through the caller's bean show up
	 * here.
	 */
	public SparkAppInputTaskletProxy(SparkAppInput javaBean) {
		inputJavaBean = javaBean;
	}
	
	/**
	 * The warning is suppressed because nothing in the class calls this constructor; GWT RPC needs
	 * a no-argument constructor to rebuild the object.
	 */
	@SuppressWarnings("unused")
	private SparkAppInputTaskletProxy() {
		
	}
	
	public String[] getInputEnvironmentNames() {
		return inputJavaBean.getInputEnvironmentNames();
	}

	public boolean isFailureOnNonZeroExit
	() {
		return inputJavaBean.isFailureOnNonZeroExit();
	}

	public boolean isFailureOnStdError() {
		return inputJavaBean.isFailureOnStdError();
	}

	public boolean isHideArgValues() {
		return inputJavaBean.isHideArgValues();
	}

	public boolean isSaveStatusMsgToJobContext() {
		return inputJavaBean.isSaveStatusMsgToJobContext();
	}

	public boolean isSaveStatusMsgToTaskletContext() {
		return inputJavaBean.isSaveStatusMsgToTaskletContext();
	}

	public String getWorkingDirectory() {
		return inputJavaBean.getWorkingDirectory();
	}

	public String getSparkHome() {
		return inputJavaBean.getSparkHome();
	}

	/**
	 * The boxed Boolean is passed through as is; a caller that unboxes it into a boolean gets a
	 * NullPointerException if the value is null.
	 */
	public Boolean isStreamStdOutError() {
		return inputJavaBean.isStreamStdOutError();
	}

	/**
	 * From here down to the total-executor-cores getter the methods are package-private, so only
	 * same-package client code can read these values.
	 */
	int getAppType() {
		return inputJavaBean.getAppType();
	}

	String getSparkScriptPath() {
		return inputJavaBean.getSparkScriptPath();
	}

	String getSparkAppJarPath() {
		return inputJavaBean.getSparkAppJarPath();
	}

	String getDd_master() {
		return inputJavaBean.getDd_master();
	}

	String getDd_deploy_mode() {
		return inputJavaBean.getDd_deploy_mode();
	}

	String getDd_class() {
		return inputJavaBean.getDd_class();
	}

	String getDd_name() {
		return inputJavaBean.getDd_name();
	}

	String getDd_jars() {
		return inputJavaBean.getDd_jars();
	}

	String getDd_packages() {
		return inputJavaBean.getDd_packages();
	}

	String getDd_exclude_packages() {
		return inputJavaBean.getDd_exclude_packages();
	}

	String getDd_repositories() {
		return inputJavaBean.getDd_repositories();
	}

	String getDd_files() {
		return inputJavaBean.getDd_files();
	}

	String getDd_conf() {
		return inputJavaBean.getDd_conf();
	}

	String getDd_properties() {
		return inputJavaBean.getDd_properties();
	}

	String getDd_driver_memory() {
		return inputJavaBean.getDd_driver_memory();
	}

	String getDd_driver_java_options() {
		return inputJavaBean.getDd_driver_java_options();
	}

	String getDd_driver_class_path() {
		return inputJavaBean.getDd_driver_class_path();
	}

	String getDd_executor_memory() {
		return inputJavaBean.getDd_executor_memory();
	}

	String getDd_proxy_user() {
		return inputJavaBean.getDd_proxy_user();
	}

	Integer getDd_total_executor_cores() {
		return inputJavaBean.getDd_total_executor_cores();
	}

	/**
	 * Public again from here on, unlike the package-private getters just above.
	 */
	public Integer getDd_executor_cores() {
		return inputJavaBean.getDd_executor_cores();
	}

	public String getEnv_hadoop_conf_dir() {
		return inputJavaBean.getEnv_hadoop_conf_dir();
	}

	public String getDd_queue() {
		return inputJavaBean.getDd_queue();
	}

	public Integer getDd_num_executors() {
		return inputJavaBean.getDd_num_executors();
	}

	public String getDd_archives() {
		return inputJavaBean.getDd_archives();
	}

	public String getDd_principal() {
		return inputJavaBean.getDd_principal();
	}

	public String getDd_keytab() {
		return inputJavaBean.getDd_keytab();
	}

	public Integer getMasterWebUIPort() {
		return inputJavaBean.getMasterWebUIPort();
	}

	public String getCodeRepoHome() {
		return inputJavaBean.getCodeRepoHome();
	}

	public String getDd_py_files() {
		return inputJavaBean.getDd_py_files();
	}
	
}
