package org.melmevio.sparkapp.workflow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.melmevio.sparkapp.client.SparkAppInput;
import org.melmevio.sparkapp.client.SparkAppInputTaskletProxy;
import org.melmevio.sparkapp.client.SparkAppOutput;
import org.nortera.bundle.workflow.FileUploadWrapper;
import org.nortera.bundle.workflow.JobContext;
import org.nortera.bundle.workflow.Tasklet;
import org.nortera.bundle.workflow.TaskletFailureException;
import org.nortera.bundle.workflow.TaskletInputContext;
import org.nortera.bundle.workflow.TaskletOutputContext;

/** 
 *  
 * 	This is a Jobserver Spark Application Driver.
 *  This tasklet runs the spark application driver script and forwards its log4j output to the tasklet loggers.
 *    
 *  
 *  This runs the shell script in a subshell.
 *
 */
public class SparkAppDriver implements Tasklet {

	/**
	 * Runs the request as a shell script: writes the body to <runtime path>/run-<tasklet id>.sh
	 * and runs it. Spark's info, warn and error log files are forwarded to loggers while it runs.
	 * Records stdout, stderr and the exit code, then fails if the input flags ask for it.
	 */
	@Override
	public void onExecute(TaskletInputContext context, TaskletOutputContext outputContext) {

		SparkAppInput inputBean = (SparkAppInput) context.getInputBean();
		SparkAppOutput outputBean = (SparkAppOutput) outputContext.getOutputBean();

		JobContext jobContext = context.getJobContext();
		
		// script file name, derived from the tasklet id
		String scriptFileBase = "run-" + context.getID();
		String cntxtDelimiter = "/";
		File scriptFile = null;
		String scriptPathName = null;


		// Get the os type. We don't really distinguish between the various vendors.
		// On windows we don't support script based run just yet :(

		if (System.getProperty("file.separator").equals("/")) {
			// linux, solaris, etc.. run the .sh script
				
			String scriptFileName = scriptFileBase + ".sh";	
			String spark_home = System.getenv("SPARK_HOME");
			
			String inSparkDriverCodeFile = jobContext.getRuntimePath() + System.getProperty("file.separator") + "sparkdrivercode-" + context.getID() + ".repl";
			String inLog4jConfigFile = jobContext.getRuntimePath() + System.getProperty("file.separator") + "sparklog4j-" + context.getID() + ".properties";
			
			scriptPathName = jobContext.getRuntimePath()
									+ System.getProperty("file.separator")
									+ scriptFileName;    // ie. <runtime path>/run-<tasklet id>.sh
			
			scriptFile = new File(scriptPathName);		
			
			// now create the script file
			try {
				// createNewFile returns false when the file already exists, so a second run with
				// the same tasklet id in the same runtime path fails here.
				boolean fileCreateSuccess = scriptFile.createNewFile();
				if (!fileCreateSuccess) {
					throw new TaskletFailureException("Not able to create scipt file");
				}
			} catch (IOException e) {
				throw new TaskletFailureException("Not able to create scipt file", e);
			}			
								
		}
		else {
			// Micrsoft Windows OS
			throw new TaskletFailureException("Sorry a Spark Driver can't be run on Micrsoft Windows at the moment :(");
		}
		
		Process process = null;
		if (System.getProperty("file.separator").equals("/")) {
			
			scriptFile.setExecutable(true);
			
			if (inputBean.getScriptBody() == null || inputBean.getScriptBody().length() == 0) {
				Logger.getLogger("myLogger").log(Level.WARNING, "Script is empty");
				// An empty body returns before anything runs. The empty script file stays behind,
				// and no exit code or output is recorded.
				return;
			}
		}
		
		// now write out script body to file
		FileOutputStream scriptOutput = null;
		OutputStreamWriter scriptWriter = null;
		try {
			scriptOutput = new FileOutputStream(scriptFile);
			scriptWriter = new OutputStreamWriter(scriptOutput);
			String scriptBody = inputBean.getScriptBody();
			
			// handle carriage returns
			if (System.getProperty("file.separator").equals("/")) {
				// replace windows \r\n with just \n for linux :(
				scriptBody = scriptBody.replaceAll("\r\n", "\n");
			}
			// OutputStreamWriter uses the platform default charset here.
			scriptWriter.write(scriptBody, 0, scriptBody.length());
			scriptWriter.flush();			
		} catch (IOException e1) {
			throw new TaskletFailureException("Problem setting up script", e1);
		}
		finally {
			if (scriptWriter != null) {
				try {
					scriptWriter.close();
				} catch (IOException e) {
					throw new TaskletFailureException("IO Problem", e);
				}
			}
			
			if (scriptOutput != null) {
				try {
					scriptOutput.close();
				} catch (IOException e) {
					throw new TaskletFailureException("IO Problem", e);
				}
			}
		}
		
		// now execute command
		InputStream stdoutStream = null;			
		InputStream stderrStream = null;
		SparkLog4jFileReader sparkLog4jInfoFileReader=null;
		SparkLog4jFileReader sparkLog4jWarnFileReader=null;
		SparkLog4jFileReader sparkLog4jErrorFileReader=null;		
		int exitValue = -99; // internal use only. Not set by server as in known failure.
		 
		SparkAppInputTaskletProxy proxy = new SparkAppInputTaskletProxy(inputBean);
		
		IOProcessHandler stdoutProcessHandler;
		IOProcessHandler stderrProcessHandler ;

		try {
			// build up arg array. S = script name to execute, rest are in arrays
			String[] args = this.evaluateInputArgs(inputBean);
			
			// command[0] is the script itself, and the arguments follow in evaluateInputArgs
			// order.
			String[] command = new String[args.length + 1];;
			int i=0;
			command[i] = scriptPathName;
			for (String arg : args) {
				command[++i] = arg;
			}
			
			List<String> cmdarray = new ArrayList<String>();
			for (String arg : command) {
				cmdarray.add(arg);	// create list
			}
			
			List<String> inputEnvNameValues = new ArrayList<String>();
			
			// prepare tasklet env variables.
			Map<String, String> env = new HashMap<String, String>();

			// tasklet resources and output directories
			env.put("JOBSERVER_TASKLET_RESOURCES_DIR", context.getResourcesPath());
			// Always uses "/", since only the Unix branch reaches here. For example, "/data", run
			// 7 and tasklet "t1" give "/data/7/t1/tasklet_output". The directory is not created
			// here.
			env.put("JOBSERVER_TASKLET_OUTPUT_DIR", jobContext.getPersistentPath() + cntxtDelimiter + jobContext.getRunID() + cntxtDelimiter + context.getID() + cntxtDelimiter + "tasklet_output");
			
			// set the environment variables
			
			if (proxy.getInputEnvironmentNames() != null && proxy.getInputEnvironmentNames().length > 0) {
			
				// get env. variables from previous tasklets, 
				// look in jobcontext
				
				Object attribVal = null;
				
				for (String envVarName : proxy.getInputEnvironmentNames()) {
					attribVal = jobContext.getAttribute(envVarName);
					if (attribVal == null) {
						// nothing to do. value not found
					} else {
						// if file upload need to create file from data
						if (attribVal instanceof FileUploadWrapper) {
							// we need to create the file 
							FileUploadWrapper fileUpload = (FileUploadWrapper) attribVal;
							// The process-wide counter prefix keeps two uploads with the same name
							// apart. For example, counter 3 and "in/a.csv" give "3_a.csv" in the
							// runtime path.
							int fileNameSeq = getSerialCounter();
							String uploadFileName = new File(fileUpload.getFileName()).getName();
							File sparkUploadFile = new File(jobContext.getRuntimePath(), fileNameSeq + "_" + uploadFileName);
							sparkUploadFile.createNewFile();
							
							// An empty or missing buffer still leaves an empty file, and its path
							// is still passed on.
							if (fileUpload.getBuffer() != null && fileUpload.getBuffer().length > 0) {
								FileOutputStream sparkUploadOS = new FileOutputStream(sparkUploadFile);
							    try {
							    	sparkUploadOS.write(fileUpload.getBuffer());
							    } finally {
							    	sparkUploadOS.close();
							    }
							}
							
							// record the uploaded file name for the output bean
							inputEnvNameValues.add(envVarName + "=" + fileUpload.getFileName());
							
							// pass the created file path as env var
							env.put(envVarName, sparkUploadFile.getAbsolutePath());

						} else {
							// primitive value
							if (attribVal.toString().trim().length() > 0) {
								
								inputEnvNameValues.add(envVarName + "=" + attribVal.toString().trim());
																
								// pass as env var
								env.put(envVarName, attribVal.toString().trim());
							}
						}					
	
					}
				}
				
			}

			String[] envArr = new String[inputEnvNameValues.size()];
			inputEnvNameValues.toArray(envArr);
			
			outputBean.setInputEnvNameValues(envArr);
			outputBean.setInputParamValues(args);
				
			// do the go command
			
			ProcessBuilder builder = new ProcessBuilder();			
			builder.command(cmdarray);
			// builder.environment() starts as a copy of the server's environment, so these entries
			// override inherited values of the same name.
			builder.environment().putAll(env);
			
			if (proxy.getWorkingDirectory() != null) {
				File workingDir = new File(proxy.getWorkingDirectory());
				if (!workingDir.exists()) {
					throw new TaskletFailureException("Working directory does not exist: " + proxy.getWorkingDirectory());
				}
				// With no working directory given, the child runs in the server's current
				// directory.
				builder.directory(workingDir);
			}
			
			// log4j output files of the Spark driver, beside the script in the run's runtime path
			String baseLoggingDir = jobContext.getRuntimePath();
			File infoFile = null;
			File warnFile = null;
			File errorFile = null;
			File logPathFile = new File(baseLoggingDir);

			// The files must exist before the readers open them read-only. Existing files are
			// kept, and readers start at offset 0, so content already in them is forwarded as
			// well.
			infoFile = new File(logPathFile, "info.log");
			boolean fileInfoCreated = infoFile.createNewFile();

			warnFile = new File(logPathFile, "warn.log");
			boolean fileWarnCreated = warnFile.createNewFile();
			
			errorFile = new File(logPathFile, "error.log");
			boolean fileErrorCreated = errorFile.createNewFile();

			
			process = builder.start();
			stdoutStream = process.getInputStream();
			stderrStream = process.getErrorStream();		 
			
			// do we enable real time log display ?

			if (proxy.isStreamStdOutError()) {
				stdoutProcessHandler = new IOProcessHandler(stdoutStream);
				stderrProcessHandler = new IOProcessHandler(stderrStream);
			    sparkLog4jInfoFileReader = new SparkLog4jFileReader(infoFile, Logger.getLogger("sparkInfo"), SparkLog4jFileReader.SparkLogType.INFO, true);	// real-time enabled
			    sparkLog4jWarnFileReader = new SparkLog4jFileReader(warnFile, Logger.getLogger("sparkWarn"), SparkLog4jFileReader.SparkLogType.WARN, true);	// real-time enabled
			    sparkLog4jErrorFileReader = new SparkLog4jFileReader(errorFile, Logger.getLogger("sparkError"), SparkLog4jFileReader.SparkLogType.ERROR, true);	// real-time enabled
			}
			else {
				// No real-time display
				stdoutProcessHandler = new IOProcessHandler(stdoutStream);	// assign a handler to send stdout/stderr to buffer
				stderrProcessHandler = new IOProcessHandler(stderrStream);	
				sparkLog4jInfoFileReader = new SparkLog4jFileReader(infoFile, Logger.getLogger("sparkInfo"), SparkLog4jFileReader.SparkLogType.INFO, false);	// real-time disabled
			    sparkLog4jWarnFileReader = new SparkLog4jFileReader(warnFile, Logger.getLogger("sparkWarn"), SparkLog4jFileReader.SparkLogType.WARN, false);	// real-time disabled
			    sparkLog4jErrorFileReader = new SparkLog4jFileReader(errorFile, Logger.getLogger("sparkError"), SparkLog4jFileReader.SparkLogType.ERROR, false);	// real-time disabled
			}

			// start the process handler threads
			stdoutProcessHandler.start();
			stderrProcessHandler.start();
			sparkLog4jInfoFileReader.start();
			sparkLog4jWarnFileReader.start();
			sparkLog4jErrorFileReader.start();
			// This placeholder is checkpointed so the UI shows the run in progress. It is replaced
			// only if the script prints to stdout.
			outputBean.setStdout("Spark Driver is currently Running.....\nCheck the \"Logs\" UI for current driver output detailts.\nThe final driver output results will be showin here once the Spark Application has finished running.");
			outputContext.saveOutputBeanCheckpoint();
			// Order matters. The readers are halted only after the process ends, so lines written
			// up to exit still reach the loggers. All threads are joined before their buffers and
			// exceptions are read.
			process.waitFor();
			sparkLog4jInfoFileReader.halt();
			sparkLog4jWarnFileReader.halt();
			sparkLog4jErrorFileReader.halt();
			exitValue = process.exitValue();
			stdoutProcessHandler.join();
			stderrProcessHandler.join();
			sparkLog4jInfoFileReader.join();
			sparkLog4jWarnFileReader.join();
			sparkLog4jErrorFileReader.join();
			// Checked in this order, so the first handler with a stored exception decides the
			// failure cause.
			if (stdoutProcessHandler.getExcepThrown() != null) {
				throw new TaskletFailureException("IO/Thread Problem", stdoutProcessHandler.getExcepThrown());	// thread has exited
			}
			if (stderrProcessHandler.getExcepThrown() != null) {
				throw new TaskletFailureException("IO/Thread Problem", stderrProcessHandler.getExcepThrown());	// thread has exited						
			}
			if (sparkLog4jInfoFileReader.getExcepThrown() != null) {
				throw new TaskletFailureException("IO/Thread Problem", sparkLog4jInfoFileReader.getExcepThrown());
			}
			if (sparkLog4jWarnFileReader.getExcepThrown() != null) {
				throw new TaskletFailureException("IO/Thread Problem", sparkLog4jWarnFileReader.getExcepThrown());
			}
			if (sparkLog4jErrorFileReader.getExcepThrown() != null) {
				throw new TaskletFailureException("IO/Thread Problem", sparkLog4jErrorFileReader.getExcepThrown());
			}
		} catch (InterruptedException e) {
			throw new TaskletFailureException("Script thread interrupted", e);
		} catch (IOException e) {
			throw new TaskletFailureException("Not able to execute script", e);
		}
		finally {
			// clean up 
			this.processCleanup(process, stderrStream, stdoutStream);
			stdoutStream = stderrStream = null;
			if (sparkLog4jInfoFileReader != null) { sparkLog4jInfoFileReader.halt(); }
			if (sparkLog4jWarnFileReader != null) { sparkLog4jWarnFileReader.halt(); }
			if (sparkLog4jErrorFileReader != null) { sparkLog4jErrorFileReader.halt(); }			
		}
		
		Logger.getLogger("myLogger").log(Level.INFO, "Exit value=" + exitValue);
		
		// log std output messages if available
		
		String stdoutBuf =  stdoutProcessHandler.getBuffer().toString();
		
		outputBean.setExitStatus(exitValue);	// set exit status
		
		if (stdoutBuf != null && stdoutBuf.trim().length() > 0) {
			outputBean.setStdout(stdoutBuf);
			if (proxy.isSaveStatusMsgToTaskletContext()) {
				// save val in tasklet context
				outputContext.setCustomStatusMessage(stdoutBuf);
			}
			
			if (proxy.isSaveStatusMsgToJobContext()) {
				// save val in job context
				context.getJobContext().setCustomStatusMessage(stdoutBuf);
			}				
		}
		
		String stderrBuf =  stderrProcessHandler.getBuffer().toString();
		
		if (stderrBuf != null && stderrBuf.trim().length() > 0) {
			outputBean.setStderr(stderrBuf);
			
			// When both stdout and stderr have text, the stderr text overwrites the stdout status
			// message set above.
			if (proxy.isSaveStatusMsgToTaskletContext()) {
				// save val in tasklet context
				outputContext.setCustomStatusMessage(stderrBuf);
			}
			
			if (proxy.isSaveStatusMsgToJobContext()) {
				// save val in job context
				context.getJobContext().setCustomStatusMessage(stderrBuf);
			}						
		}
		
		// now do setting up exit codes
		
		outputContext.setCustomStatusCode(exitValue);
		context.getJobContext().setCustomStatusCode(exitValue);
		
		// let's deal with std error now
		if (stderrBuf != null && stderrBuf.trim().length() > 0) {	// error occurred			
			
			if (!proxy.isStreamStdOutError()) {	
				// log only if real-time logging disabled
				// messages longer than 100 chars are cut to the first 50
				
				String quotedLogMsg = stderrBuf;
				
				// For example, 120 characters of stderr log as the first 50 followed by the
				// pointer to the RuntimeViewer.
				if (stderrBuf.length() > 100) {
					quotedLogMsg = stderrBuf.substring(0, 50) + "..........Check RuntimeViewer for full error details.";
				}
				
				Logger.getLogger("myLogger").log(Level.SEVERE, "STD ERROR: " + quotedLogMsg);						
			}
							
			// throw exception ?
			if (proxy.isFailureOnStdError()) {
				throw new TaskletFailureException("Failure on Std Error Condition");
			}
		}
		
		// Lastly, deal with exit code
		if (proxy.isFailureOnNonZeroExit() && exitValue != 0) {
			// non zero exit code - need to fail this tasklet
			throw new TaskletFailureException("Failure on non-zero exit value");
		}
	}
	
	/**
	 * A failed close throws before destroy, leaving the process to the caller.
	 */
	private void processCleanup(Process process, InputStream stderrStream, InputStream stdoutStream) {
		if (process != null) {
			// cleanup
			try {
				if (stderrStream != null) {
					stderrStream.close();
				}
				if (stdoutStream != null) {
					stdoutStream.close();
				}
				process.destroy();	
			} catch (IOException e) {
				throw new TaskletFailureException("IO Problem", e);
			}						
			
		}
	}
	
	/**
	 * Fixed params are trimmed, and blank ones are dropped, so positions shift. For example, "a",
	 * blank, "c" give ["a","c"]. Entries from getParameters are appended untrimmed, and blank ones
	 * are skipped.
	 */
	private String[] evaluateInputArgs(SparkAppInput inputBean) {
		String[] paramArray = null;
		List<String> plist = new ArrayList<String>();
		if (inputBean.getParam1() != null && inputBean.getParam1().trim().length() > 0) {
			plist.add(inputBean.getParam1().trim());
		}
		if (inputBean.getParam2() != null && inputBean.getParam2().trim().length() > 0) {
			plist.add(inputBean.getParam2().trim());
		}
		if (inputBean.getParam3() != null && inputBean.getParam3().trim().length() > 0) {
			plist.add(inputBean.getParam3().trim());
		}
		if (inputBean.getParam4() != null && inputBean.getParam4().trim().length() > 0) {
			plist.add(inputBean.getParam4().trim());
		}
		if (inputBean.getParam5() != null && inputBean.getParam5().trim().length() > 0) {
			plist.add(inputBean.getParam5().trim());
		}
		if (inputBean.getParam6() != null && inputBean.getParam6().trim().length() > 0) {
			plist.add(inputBean.getParam6().trim());
		}
		if (inputBean.getParam7() != null && inputBean.getParam7().trim().length() > 0) {
			plist.add(inputBean.getParam7().trim());
		}	
		if (inputBean.getParam8() != null && inputBean.getParam8().trim().length() > 0) {
			plist.add(inputBean.getParam8().trim());
		}	
		if (inputBean.getParam9() != null && inputBean.getParam9().trim().length() > 0) {
			plist.add(inputBean.getParam9().trim());
		}	
		
		// in any case now add all items from parameter array
		String[] parameters = inputBean.getParameters();
		if (parameters != null && parameters.length > 0) {
			
			for (int i=0; i < parameters.length; i++) {
				if (parameters[i] != null && parameters[i].trim().length() > 0) {
					plist.add(parameters[i]);
				}
			}		
		}
		
		paramArray = new String[plist.size()];
		plist.toArray(paramArray);
		
		return paramArray;
	}
	
	/**
	 * Static, so it is shared by every instance in this JVM and restarts at 1 with the JVM.
	 */
	private static int serialCounter = 0;
	
	/**
	 * Synchronized so concurrent tasklets never get the same number.
	 */
	private static synchronized int getSerialCounter() {
		serialCounter++;
		return serialCounter;
	}	
}
