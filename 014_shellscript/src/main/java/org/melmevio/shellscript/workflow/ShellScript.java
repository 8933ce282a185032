/*
 * Runs a user-supplied shell or batch script as a workflow tasklet and stores what it produced.
 * onExecute first writes the script body to a new file under the job's runtime path. It then
 * builds the arguments and environment and starts the process. Two IOProcessHandler threads drain
 * stdout and stderr while the process runs, and are joined after it exits. Only then are the exit
 * status and output written to the output bean, the tasklet context and the job context. Last, the
 * failure flags are checked.
 */
package org.melmevio.shellscript.workflow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.melmevio.shellscript.client.ShellScriptInput;
import org.melmevio.shellscript.client.ShellScriptInputTaskletProxy;
import org.melmevio.shellscript.client.ShellScriptOutput;
import org.nortera.bundle.workflow.FileUploadWrapper;
import org.nortera.bundle.workflow.JobContext;
import org.nortera.bundle.workflow.Tasklet;
import org.nortera.bundle.workflow.TaskletFailureException;
import org.nortera.bundle.workflow.TaskletInputContext;
import org.nortera.bundle.workflow.TaskletOutputContext;

public class ShellScript implements Tasklet {
	/**
	 * Shared by all instances and changed only through the synchronized getSerialCounter. The
	 * first number handed out is 1.
	 */
	private static int serialCounter = 0;
	/**
	 * Drains one process stream into outBuffer on its own thread. Both handlers are started before
	 * waitFor so the child process does not block on a full pipe. getBuffer and getExcepThrown are
	 * read only after join.
	 */
	public class IOProcessHandler extends Thread {
		private InputStream inStream;
		private StringBuffer outBuffer = new StringBuffer();
		private Throwable thrownException = null;
		private Logger logger;
		// null: raw read without logging; otherwise line-wise read logged as severe (true) or info (false)
		private Boolean isErrorStream = null;
		/**
		 * Raw mode, with no logger; the stream's text is kept exactly as read.
		 */
		public IOProcessHandler(InputStream inStream) {
			this.inStream = inStream;
		}
		/**
		 * Line mode; each line is logged at INFO.
		 */
		public IOProcessHandler(InputStream inStream, Logger logger) {
			this.inStream = inStream;
			this.logger = logger;
			isErrorStream = false;
		}
		/**
		 * Line mode; isErrorStream chooses SEVERE (true) or INFO (false) logging per line.
		 */
		public IOProcessHandler(InputStream inStream, Logger logger,
				boolean isErrorStream) {
			this.inStream = inStream;
			this.logger = logger;
			this.isErrorStream = isErrorStream;
		}

		public StringBuffer getBuffer() {
			return outBuffer;
		}
		public Throwable getExcepThrown() {
			return thrownException;
		}
		/**
		 * In raw mode the stream is read in 256-char chunks and appended as is. In line mode
		 * readLine drops the original terminators and "\n" is appended after each line, so
		 * "a\r\nb" becomes "a\nb\n".
		 */
		public void run() {
			int readCnt = 0;
			char[] cbuf = null;
			InputStreamReader inReader;
			BufferedReader bufReader;
			if  (isErrorStream == null) {
				cbuf = new char[256];
			}
			inReader = null;
			bufReader = null;
			try {
				inReader = new InputStreamReader(inStream);
				bufReader = new BufferedReader(inReader);
				while (true) {
					String strLine;
					if  (isErrorStream == null) {
						readCnt = bufReader.read(cbuf, 0, 256);
						if (readCnt == -1) break;

						outBuffer.append(cbuf,0,readCnt);
					}else {
						strLine = bufReader.readLine();
						if (strLine == null) {
							break;
						}
						if (isErrorStream) {
							logger.severe(strLine);
						}else {
							logger.info(strLine);
						}
						outBuffer.append(strLine+"\n");
					}
				}
			}catch (IOException exIO) {

				// A read error is printed and recorded for getExcepThrown; the buffer keeps what
				// was read.
				exIO.printStackTrace();
				thrownException = exIO;

			}finally {
				if (bufReader != null) {
						try {
							bufReader.close();
						} catch (IOException e) {
							thrownException = e;
						}
				}
				if (inReader != null) {
					try {
						inReader.close();
					} catch (IOException e) {
						thrownException = e;
					}
				}

			}
		}

	}

	/**
	 * Script-file creation or write failures, a missing working directory, process I/O or
	 * interruption, and reader errors each end in TaskletFailureException. A null or empty script
	 * body on a "/"-separator system returns after the file is created, without starting a process
	 * or setting an exit status.
	 */
	public void onExecute(TaskletInputContext input, TaskletOutputContext output) {

		ShellScriptInput inputBean = (ShellScriptInput)input.getInputBean();
		ShellScriptOutput outputBean = (ShellScriptOutput)output.getOutputBean();
		Process jobProcess;
		ProcessBuilder builder;
		IOProcessHandler inputReader = null;
		IOProcessHandler errorReader = null;
		String scriptPath;
		int  exitValue = -99;
		JobContext jobContext = input.getJobContext();



		Logger logger = Logger.getLogger( "myLogger");
		logger.log( Level.INFO, "Preparing script");
		// For an input ID of 7, this gives "run-7.sh" where the file separator is "/"; otherwise
		// it gives "run-7.bat", and the output-directory variable is joined with backslashes.
		String scriptNm = "run-"+ input.getID();
		String fPathSeparator = "/";
		if (System.getProperty( "file.separator" ).equals( "/" )) {
			scriptNm = scriptNm + ".sh";
		}else {
			scriptNm = scriptNm + ".bat";
			fPathSeparator = "\\";
		}

		scriptPath = jobContext.getRuntimePath() + System.getProperty( "file.separator" )+scriptNm;
		File scriptFile = new File(scriptPath);
		try {
			// createNewFile returns false if the file already exists, so a second run with the
			// same ID in the same runtime path fails here.
			boolean fileCreated = scriptFile.createNewFile();
			if (fileCreated == false) {
				throw new TaskletFailureException( "Not able to create scipt file");
			}
		} catch (IOException e) {
			throw new TaskletFailureException( "Not able to create scipt file", e);
		}

		jobProcess = null;
		if (System.getProperty( "file.separator" ).equals( "/" )) {
			scriptFile.setExecutable( true);

			if ((inputBean.getScriptBody() == null) || (inputBean.getScriptBody().length() == 0)) {
				Logger.getLogger( "myLogger").log(Level.WARNING, "Script is empty");
				return;
			}
		}
		FileOutputStream fileOutputStream = null;
		OutputStreamWriter scriptWriter = null;
		try {
			fileOutputStream = new FileOutputStream(scriptFile);
			scriptWriter = new OutputStreamWriter(fileOutputStream);
			String scriptBody = inputBean.getScriptBody();
			// CRLF line ends are turned into LF so the shell does not see stray carriage returns.
			if (System.getProperty( "file.separator" ).equals( "/" )) {
				scriptBody = scriptBody.replaceAll( "\r\n", "\n");
			}
			scriptWriter.write( scriptBody, 0, scriptBody.length());
			scriptWriter.flush();
		}catch ( IOException e) {
			throw new TaskletFailureException("Problem setting up script", e);
		}finally {
			// The writer is closed before the underlying stream; a failure on either close also
			// fails the tasklet.
			if (scriptWriter != null) {
				try {
					scriptWriter.close();
				} catch (IOException e) {
					throw new TaskletFailureException("IO Problem", e);
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					throw new TaskletFailureException("IO Problem", e);
				}
			}
		}

		InputStream in = null;
		InputStream err = null;
		exitValue = -99;
		ShellScriptInputTaskletProxy inpTaskBean = new ShellScriptInputTaskletProxy( inputBean );
		try {
			// The command is the script path followed by the evaluated arguments; for arguments
			// ["a","b"] it is [scriptPath, "a", "b"].
			String inArgs[] = evaluateInputArgs( inputBean);
			String cmd[] = new String[inArgs.length+1];
			cmd[0] = scriptPath;
			int ptr = 0;
			for (String strArg: inArgs) {
				cmd[ptr+1] = strArg;
				ptr++;
			}

			List<String> parms = new ArrayList<String>();
			for (String elm: cmd) {
				parms.add(elm);
			}
			List<String> avArr = new ArrayList<String>();
			Map<String,String> mapofEnv = new HashMap<String,String>();
			// For a persistent path "/p", run ID 5 and input ID 7, the output directory becomes
			// "/p/5/7/tasklet_output".
			mapofEnv.put("JOBSERVER_TASKLET_RESOURCES_DIR", input.getResourcesPath());
			mapofEnv.put("JOBSERVER_TASKLET_OUTPUT_DIR", jobContext.getPersistentPath()+
					fPathSeparator+jobContext.getRunID()+
					fPathSeparator+input.getID()+fPathSeparator+ "tasklet_output");
			Object objValue = null;

			// Each listed name is looked up as a job-context attribute, and names with no value
			// are skipped. An upload is copied into the runtime path as "<serial>_<basename>":
			// serial 3 and "dir/data.csv" give "3_data.csv". An empty buffer still leaves an empty
			// file. The variable receives the copy's absolute path, while the recorded pair keeps
			// the upload's original name. Other values are trimmed, and blank ones are skipped.
			if ((inpTaskBean.getInputEnvironmentNames() != null) && (inpTaskBean.getInputEnvironmentNames().length > 0)) {
				FileUploadWrapper fileUploadWrapper = null;
				for (String strEnv: inpTaskBean.getInputEnvironmentNames()  ) {
					objValue = jobContext.getAttribute( strEnv );
					if (objValue != null) {
						if ( objValue instanceof FileUploadWrapper) {
							fileUploadWrapper = (FileUploadWrapper)objValue;
							int  uniqueArgNo =  getSerialCounter();
							String uploadBaseName = new File( String.valueOf( fileUploadWrapper.getFileName() ) ).getName();
							File fileName = new File( jobContext.getRuntimePath(), uniqueArgNo+"_"+uploadBaseName);
							fileName.createNewFile();
							if ( fileUploadWrapper.getBuffer() != null && fileUploadWrapper.getBuffer().length > 0 ) {
								FileOutputStream outStream = new FileOutputStream( fileName );
								try {
									outStream.write( fileUploadWrapper.getBuffer() );
								} finally {
									outStream.close();
								}
							}
							avArr.add( strEnv+"="+fileUploadWrapper.getFileName() );
							mapofEnv.put(strEnv, fileName.getAbsolutePath());
						}else {
							if (objValue.toString().trim().length() > 0) {
								avArr.add(strEnv+"="+objValue.toString().trim());
								mapofEnv.put(strEnv, objValue.toString().trim());
							}
						}
					}
				}
			}
			// The name=value pairs and the argument list are saved on the output bean before the
			// process starts.
			String[] envArr2 = new String[avArr.size()];
			avArr.toArray(envArr2);
			outputBean.setInputEnvNameValues( envArr2 );
			outputBean.setInputParamValues( inArgs );


			builder = new ProcessBuilder();

			builder.command(parms);
			builder.environment().putAll(mapofEnv);

			// A null working directory leaves ProcessBuilder with its default, the JVM's current
			// directory. A path that does not exist fails the tasklet before any process starts.
			if (inpTaskBean.getWorkingDirectory() != null) {
				File workDir = new File(inpTaskBean.getWorkingDirectory());
				if (workDir.exists() == false) {
					throw new TaskletFailureException("Working directory does not exist: "+inpTaskBean.getWorkingDirectory());
				}
				builder.directory(workDir);
			}
			jobProcess = builder.start();

			in = jobProcess.getInputStream();
			err = jobProcess.getErrorStream();

			// Line mode with logging is used when streaming is requested; otherwise both streams
			// are read raw and unlogged.
			if (inpTaskBean.isStreamStdOutError()) {
				inputReader = new IOProcessHandler(in, Logger.getLogger("myLoggerOut"));
				errorReader = new IOProcessHandler(err, Logger.getLogger("myLoggerError"), true);
			}else {
				inputReader = new IOProcessHandler(in);
				errorReader = new IOProcessHandler(err);
			}
			inputReader.start();
			errorReader.start();
			logger.log( Level.INFO,"Started script");
			// A placeholder stdout is checkpointed so a viewer has output to show while the script
			// runs.
			outputBean.setStdout("Processing.....");
			output.saveOutputBeanCheckpoint();
			// The reader threads are joined after the process exits, so both buffers hold the
			// complete output before they are read.
			jobProcess.waitFor();
			exitValue = jobProcess.exitValue();

			inputReader.join();
			errorReader.join();

			// Reader errors are checked only after the process has finished and both threads have
			// stopped.
			if (inputReader.getExcepThrown() != null) {
				throw new TaskletFailureException("IO/Thread Problem", inputReader.getExcepThrown());
			}
			if (errorReader.getExcepThrown() != null) {
				throw new TaskletFailureException("IO/Thread Problem", errorReader.getExcepThrown());
			}


		}catch (InterruptedException e) {
			throw new TaskletFailureException("Script thread interrupted", e);
		}catch (IOException e) {
			throw new TaskletFailureException("Not able to execute script", e);

		} finally {
			// Runs on success and on failure. It closes both streams and destroys the process if
			// one was started.
			processCleanup(jobProcess, err, in);
		}

		logger.log( Level.INFO,"Exit value=" + exitValue);


		// A blank stdout leaves the "Processing....." placeholder in the output bean.
		String stdout = inputReader.getBuffer().toString();
		outputBean.setExitStatus( exitValue );
		if (stdout != null && stdout.trim().length() > 0) {
			outputBean.setStdout(stdout);
			if (inpTaskBean.isSaveStatusMsgToTaskletContext()) {
				output.setCustomStatusMessage(stdout);
			}
			if (inpTaskBean.isSaveStatusMsgToJobContext()) {
				input.getJobContext().setCustomStatusMessage(stdout);
			}
		}

		// Stderr is handled after stdout, so when both are non-blank and a save flag is set, the
		// custom status message ends up holding stderr.
		String stderr = errorReader.getBuffer().toString();
		if (stderr != null && stderr.trim().length() > 0) {
			outputBean.setStderr(stderr);
			if (inpTaskBean.isSaveStatusMsgToTaskletContext()) {
				output.setCustomStatusMessage(stderr);
			}
			if (inpTaskBean.isSaveStatusMsgToJobContext()) {
				input.getJobContext().setCustomStatusMessage(stderr);
			}
		}
		output.setCustomStatusCode(exitValue);
		input.getJobContext().setCustomStatusCode(exitValue);

		// Unless it was already streamed to the logger, stderr is logged here. Text over 100
		// characters is cut to its first 50 characters plus a notice; at 100 characters or fewer
		// it is logged in full.
		if ((stderr != null && stderr.trim().length() > 0)) {
			if (inpTaskBean.isStreamStdOutError() == false) {

				String inVal = stderr;
				if (stderr.length() > 100) {
					inVal = stderr.substring(0, 50)+"..........Check RuntimeViewer for full error details.";
				}
				logger.log( Level.SEVERE, "STD ERROR: "+inVal);
			}

			// The stderr condition is checked before the exit value, so when both apply, the
			// stderr failure is the one thrown.
			if (inpTaskBean.isFailureOnStdError()) {
				throw new TaskletFailureException("Failure on Std Error Condition");
			}
		}

		if (inpTaskBean.isFailureOnNonZeroExit() && exitValue != 0) {
			throw new TaskletFailureException("Failure on non-zero exit value");
		}


	}

	private void processCleanup(Process jobProcess, InputStream err,
			InputStream in) {
		// Does nothing if the process never started. Otherwise it closes the error stream, then
		// the output stream, then destroys the process.
		if (jobProcess != null) {
			try {
				if (err != null) {
					err.close();
				}
				if (in != null) {
					in.close();
				}
				jobProcess.destroy();
			}catch (IOException exIO) {
				throw new TaskletFailureException("IO Problem", exIO);
			}

		}
	}


	/**
	 * param1 to param9 are taken in order, trimmed, with blank ones skipped. Non-blank
	 * getParameters entries are then appended without trimming. With param1 " a ", param2 "" and
	 * parameters [" b", null], the result is ["a", " b"].
	 */
	private String[] evaluateInputArgs( ShellScriptInput input) {
		List<String> inpParms = new ArrayList<String>();
		if ((input.getParam1() != null) && (input.getParam1().trim().length() > 0)) {
			inpParms.add(input.getParam1().trim());
		}
		if ((input.getParam2() != null) && (input.getParam2().trim().length() > 0)) {
			inpParms.add(input.getParam2().trim());
		}
		if ((input.getParam3() != null) && (input.getParam3().trim().length() > 0)) {
			inpParms.add(input.getParam3().trim());
		}
		if ((input.getParam4() != null) && (input.getParam4().trim().length() > 0)) {
			inpParms.add(input.getParam4().trim());
		}
		if ((input.getParam5() != null) && (input.getParam5().trim().length() > 0)) {
			inpParms.add(input.getParam5().trim());
		}
		if ((input.getParam6() != null) && (input.getParam6().trim().length() > 0)) {
			inpParms.add(input.getParam6().trim());
		}
		if ((input.getParam7() != null) && (input.getParam7().trim().length() > 0)) {
			inpParms.add(input.getParam7().trim());
		}
		if ((input.getParam8() != null) && (input.getParam8().trim().length() > 0)) {
			inpParms.add(input.getParam8().trim());
		}
		if ((input.getParam9() != null) && (input.getParam9().trim().length() > 0)) {
			inpParms.add(input.getParam9().trim());
		}

		String[] inpParmArr = input.getParameters();
		if ((inpParmArr != null) && (inpParmArr.length > 0)) {
			for (int cnt = 0; cnt < inpParmArr.length; cnt++) {
				String elm = inpParmArr[cnt];
				if (elm != null && elm.trim().length() > 0) {
					inpParms.add(elm);
				}
			}
		}
		String[] args = new String[inpParms.size()];

		int ptrIdx = 0;
		for ( String strStr: inpParms ) {
			args[ptrIdx] = strStr;
			ptrIdx++;
		}
		return args;
	}



	/**
	 * The pre-increment runs under the class lock, so concurrent runs get distinct numbers.
	 */
	private static synchronized int getSerialCounter() {
		return ++serialCounter;
	}

}
