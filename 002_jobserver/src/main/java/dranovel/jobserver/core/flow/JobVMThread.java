/*
 * Runs one job in a separate JVM by starting a platform-specific launch script, optionally under
 * sudo as a configured Unix user, and then turns the script's exit value into pool-size and
 * run-status updates on the ThreadCounter. go() drives the whole run: execProcess() builds the
 * command line and starts the process while holding _oSyncObject, two IOProcessHandler threads
 * drain its standard output and error, and the calling thread blocks until the process exits and
 * both readers are joined. Kill and shutdown requests come from other threads. They reach the
 * child as one line written to its standard input, or, while a sudo password prompt is still
 * pending, by destroying the process. The flags those requests set decide which branch go() takes
 * afterwards.
 */
package dranovel.jobserver.core.flow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import dranovel.common.util.Debug;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.util.ResourceFactory;

public class JobVMThread implements JobJumpStarter
{
  private static final String JVM_JOB_START_SCRIPT_UNIX = "runjobproc.sh";
  private static final String JVM_JOB_START_SCRIPT_WIN = "runjobproc.bat";
  
  /**
   * Sentinel left in _iExitValue when the process never started or its exit value could not be
   * read. It is neither 0 nor above 7, so go() handles such a run through the shutdown, kill or
   * plain-failure branches, never the success or retry ones.
   */
  private static final int DEFAULT_NO_RETURN_VAL = -99999;

  /**
   * Drains one child-process stream on its own thread into an in-memory buffer. The owner reads
   * getBuffer() and getExcepThrown() only after join() has returned.
   */
  public class IOProcessHandler extends Thread
  {
    private BufferedReader __oBufferedReader = null;
    private InputStreamReader __oInputReader = null;
    private InputStream __inStream;
    /**
     * Collects everything read after any sudo prompt phase; text read during that phase is not
     * appended.
     */
    private StringBuffer __outBuf = new StringBuffer();
    /**
     * Holds the last IOException from reading or closing; it stays null when the stream ended
     * normally.
     */
    private Throwable __ex = null;
    /**
     * Non-null only in sudo mode, and that alone switches on the prompt-reading phase in run().
     */
    private Process __oProcess = null;
    private boolean __bIsSudoUsed = false;

    @SuppressWarnings("unused")
    private IOProcessHandler()
    {
    }

    /**
     * 
     * For use when sudo user is NOT used
     * 
     * @param stream
     */
    public IOProcessHandler(InputStream stream)
    {
      __inStream = stream;
    }

    /**
     * 
     * For use when sudo user IS used
     * 
     * @param stream
     * @param oProcess
     */
    public IOProcessHandler(InputStream stream, Process oProcess, boolean bIsSudoUsed)
    {
      __inStream = stream;
      if (bIsSudoUsed)
      {
        __oProcess = oProcess;
      }
      __bIsSudoUsed = bIsSudoUsed;
    }

    public StringBuffer getBuffer()
    {
      return __outBuf;
    }

    public Throwable getExcepThrown()
    {
      return __ex;
    }

    public void run()
    {
      Debug.print_1("run: Enter", this);
      __oInputReader = new InputStreamReader(__inStream);
      __oBufferedReader = new BufferedReader(__oInputReader);
      char buf[] = new char[256];
      int lenBytes = 0;

      /*
       * the possibility is that we have a sudo user password prompt to resolve: the code needs to be smart enough to
       * know if we're still waiting for that input (if needed) or if so, it's being waited on for the EXTJVMRDY str
       */
      boolean breadyBool = true;
      // Nine characters: in the prompt phase each read asks for at most this many, so the marker
      // can be matched exactly.
      long iRdyLen = "EXTJVMRDY".length();
      try
      {
        while (true)
        {
          /*
           * On first iteration we're reading the optional (sudo user used) prompt for password (that won't enter)
           */
          if (__oProcess != null && breadyBool)
          {
            lenBytes = __oBufferedReader.read(buf, 0, (int) iRdyLen);
            // Any return from this read, whether data or end of stream, clears the outer stuck
            // flag. That flag tells rmiKill() and rmiShutdown() that sudo is no longer waiting for
            // a password.
            _bSudoPasswordStuck = false;
            // End of stream during the prompt phase ends the thread with an empty buffer.
            if (lenBytes == -1)
            {
              break;
            }
            else if (lenBytes < iRdyLen)
            {
              // past the stuck phase
              breadyBool = false;
            }
            else
            {
              // read the prompt for password and swallow number of bytes
              String prmptStr = new String(buf, 0, lenBytes);
              // Example: a read of the nine characters EXTJVMRDY ends the phase; nine characters
              // of anything else are swallowed and the next nine are read; a read that returns 4
              // characters also ends the phase, and those 4 are dropped rather than buffered.
              if (prmptStr.equals("EXTJVMRDY"))
              {
                breadyBool = false;
              }
            }
          }
          else
          {
            // Normal phase: appends chunks of up to 256 characters until end of stream.
            lenBytes = __oBufferedReader.read(buf, 0, 256);
            if (lenBytes == -1)
            {
              break;
            }
            __outBuf.append(buf, 0, lenBytes);
          }
        }
      }
      catch (IOException ex)
      {
        // The read loop stops on the first IOException, and the error is kept for the owner to
        // log.
        __ex = ex;
      }
      finally
      {
        // closeStreams() may run again from the owner's cleanup; closing an already closed reader
        // has no effect.
        closeStreams();
      }
      Debug.print_1("run: Exit", this);
    }

    /**
     * Also called from the owning object's cleanup, after run() has been joined.
     */
    public void closeStreams()
    {
      Debug.print_1("closeStreams: Enter", this);
      if (__oBufferedReader != null)
      {
        try
        {
          __oBufferedReader.close();
        }
        catch (IOException ex)
        {
          // A close failure overwrites any read exception stored earlier.
          __ex = ex;
        }
      }
      if (__oInputReader != null)
      {
        try
        {
          __oInputReader.close();
        }
        catch (IOException ex)
        {
          __ex = ex;
        }
      }

      Debug.print_1("closeStreams: Exit", this);
    }
  }

  /**
   * Guards process start against setKill(). A kill either lands before start, so execProcess()
   * returns false, or after _oShellProcess is set, so the kill command is sent.
   */
  private final Object _oSyncObject = new Object();
  private Process _oShellProcess = null;
  private InputStream _oStdErrorStream = null;
  private InputStream _StdOutStream = null;

  /**
   * Despite its name, this handler reads the child's standard output; it is the one given the
   * process and the sudo flag.
   */
  private IOProcessHandler _oStdinStreamHandler = null;
  private IOProcessHandler _oStderrStreamHandler = null;

  /**
   * Created by the first rmiKill() or rmiShutdown() call that writes a command; once it is set,
   * later kill or shutdown calls write nothing more.
   */
  private PrintWriter _oStdoutWriter = null;

  private int _iExitValue = DEFAULT_NO_RETURN_VAL;
  private WbState _oWbState = null;
  private RawRunThread _oRawThread = null;
  private ThreadCounter _oCountMonitor = null;
  private WbManager _oWbMgr = null;

  /**
   * Set once processCleanup() has destroyed the process and closed its streams. setKill() then
   * returns at once, and the rmi methods skip destroying the process.
   */
  private boolean _oShellProcessCleaned = false;
  /**
   * Set when a kill or shutdown hit a pending sudo prompt. It blocks the retry path in go(), adds
   * the sudo text to the failure message and suppresses standard-error logging.
   */
  private boolean _bSudoPasswordFailure = false;
  private boolean _bSudoUserMode = false;
  /**
   * Starts true and is cleared by the stdout reader on its first prompt-phase read. It is volatile
   * because that reader thread writes it while kill or shutdown callers read it.
   */
  private volatile boolean _bSudoPasswordStuck = true;

  private boolean _bIsMarkedForShutdownQuick = false;
  private boolean _bIsMarkedForShutdownGraceful = false;
  private boolean _bIsMarkedForDeath = false;
  private Date _bDateMarkedForDeath = null;
  private String _stUserMarkedForDeath = null;

  @SuppressWarnings("unused")
  private JobVMThread()
  {
  }

  public JobVMThread(WbManager oWbMgr, ThreadCounter counter)
  {
    _oCountMonitor = counter;
    _oWbMgr = oWbMgr;
  }

  /**
   * Registers the workbook when a manager is set, runs the process to completion, then settles
   * pool size and run status from the exit value and the flags set by shutdown or kill calls. The
   * two shutdown branches and the retry branch return before oneAtTimeJobFinishCheck(); every
   * other path, including the caught exceptions, reaches it.
   */
  public void go()
  {
    try
    {
      if (_oWbMgr != null)
      {
        _oWbMgr.addWb(_oWbState); // register workbook
      }
      execProcess();
      // Exit value 0 wins over any shutdown or kill flag, so a process that exited cleanly is
      // counted as a normal finish.
      if (_iExitValue == 0)
      {
        _oCountMonitor.decPoolSizeNoDatabaseLogging(this);
      }
      else if (_bIsMarkedForShutdownQuick == true)
      {
        return;
      }
      else if (_bIsMarkedForShutdownGraceful == true)
      {
        return;
      }
      else if (_bIsMarkedForDeath == true)
      {
        // A kill requested before the process started also lands here: execProcess() returns
        // without starting it, and the exit value stays at the sentinel.
        _oCountMonitor.exitKillTaskBlind(_oWbState.getRunId(), _oWbState.getId(), _stUserMarkedForDeath, _bDateMarkedForDeath);
        _oCountMonitor.decPoolSize(this, _oWbState, 4, 5, null);
      }
      else
      {
        // Retry needs the job's retry setting, the global retry switch, an exit value above 7 and
        // no sudo password failure. Example: exit 8 with two configured retries on a non-node
        // server is rescheduled, while exit 7 or the -99999 sentinel falls through to failure.
        if (_oWbState.isRetryConfig() && (ResourceFactory.getInstance()).isRetryJVMFailedJob() && _iExitValue > 7 && _bSudoPasswordFailure == false)
        {
          WbFacade wbFacade = SuperScheduler.getInstance().getJob(_oWbState.getId());
          int iNumRetries = 0;
          // A job the scheduler no longer returns counts as zero retries, which disables the
          // retry.
          if (wbFacade != null)
          {
            iNumRetries = wbFacade.getRetryConfig();
          }

          // retries are only scheduled from a non-node server
          if (ResourceFactory.getInstance().isNodeServer() == false && _oWbState.isRetryConfig() == true && iNumRetries != 0)
          {
            SysLog.getInstance().logWarn("Internal problem (will attempt retry) when running JVM job id: " + _oWbState.getId() + ", job run id: " + _oWbState.getRunId() + ", exit val: "
                + _iExitValue);
            _oCountMonitor.decPoolSizeRetry(this, _oWbState, 7, 4, "Error during external JVM job processing");
            _oCountMonitor.exitFailureTaskBlind(_oWbState.getRunId(), _oWbState.getId());
            return;
          }
        }

        String errMsg = "";
        if (_bSudoPasswordFailure)
        {
          errMsg = ": sudo password is required";
        }

        SysLog.getInstance().logError("Internal error when running JVM job id: " + _oWbState.getId() + ", job run id: " + _oWbState.getRunId() + ", exit val: " + _iExitValue);
        _oCountMonitor.decPoolSize(this, _oWbState, 3, 4, "Error during external JVM job processing" + errMsg);
        _oCountMonitor.exitFailureTaskBlind(_oWbState.getRunId(), _oWbState.getId());
      }
    }
    catch (InternalJobFailureException ex)
    {
      // intentionally ignored
    }
    catch (Throwable ex)
    {
      // Any unexpected throwable is reported as a failure carrying its message; if that
      // bookkeeping itself fails, the error is only logged.
      try
      {
        _oCountMonitor.decPoolSize(this, _oWbState, 3, 4, ex.getMessage());
        _oCountMonitor.exitFailureTaskBlind(_oWbState.getRunId(), _oWbState.getId());
      }
      catch (InternalOpFailureException ex1)
      {
        SysLog.getInstance().logError("Internal Error running JVM job run id: " + _oWbState.getRunId(), ex1);
      }
      catch (InternalJobFailureException ex1)
      {
        SysLog.getInstance().logError("Internal Error running JVM job run id: " + _oWbState.getRunId(), ex1);
      }
    }

    if (_oWbState.isExternalJVM())
    {
      _oWbState.oneAtTimeJobFinishCheck();
    }
  }

  /**
   * 
   * Send shutdown signal to the external JVM (only once)
   * 
   */
  public void setShutdownQuick()
  {
    // Only the first of the quick and graceful requests takes effect, and any later one of either
    // kind is ignored. go() then returns early, with no pool accounting, unless the process exited
    // with 0.
    if (_bIsMarkedForShutdownQuick == false && _bIsMarkedForShutdownGraceful == false)
    {
      _bIsMarkedForShutdownQuick = true;

      rmiShutdown();
    }
  }

  /**
   * 
   * Send shutdown signal to the external JVM (only once)
   * 
   */
  public void setShutdownGraceful()
  {
    if (_bIsMarkedForShutdownQuick == false && _bIsMarkedForShutdownGraceful == false)
    {
      _bIsMarkedForShutdownGraceful = true;

      rmiShutdown();
    }
  }

  /**
   * Under the start lock, marks the run for death once and records who asked and when. The process
   * is signalled only if it has already started; otherwise execProcess() sees the flag and never
   * starts it. A second kill, or a kill after cleanup, is ignored.
   */
  public void setKill(String unixUsername)
  {
    synchronized (_oSyncObject)
    {
      if (_oShellProcessCleaned)
      {
        return;
      }
      else if (_bIsMarkedForDeath)
      {
        return;
      }
      else
      {
        _bIsMarkedForDeath = true;
        _bDateMarkedForDeath = new Date();
        _stUserMarkedForDeath = unixUsername;

        if (_oShellProcess != null)
        {
          rmiKill();
        }
      }
    }
  }

  public WbState getWbState()
  {
    return _oWbState;
  }

  public void setWbState(WbState oWbState)
  {
    _oWbState = oWbState;
  }

  public RawRunThread getRawRunThread()
  {
    return _oRawThread;
  }

  public void setRawRunThread(RawRunThread oRawRunThread)
  {
    _oRawThread = oRawRunThread;
  }

  public ThreadGroup getThreadGroup()
  {
    // The RawRunThread must have been set before this and markThreadForDestruction() are called.
    return (_oRawThread.getThreadGroup());
  }

  public void markThreadForDestruction()
  {
    _oRawThread.destroyThread();
  }

  public boolean isMarkedForDeath()
  {
    return _bIsMarkedForDeath;
  }

  public String getKillUsername()
  {
    return _stUserMarkedForDeath;
  }

  public Date getKillTime()
  {
    return _bDateMarkedForDeath;
  }

  @Override
  public boolean isExternalJVMImpl()
  {
    return true;
  }

  public ThreadCounter getThreadCounter()
  {
    return _oCountMonitor;
  }

  /**
   * Starts the external JVM script and waits for it to finish.
   * 
   * @return true if the process was started
   */
  private boolean execProcess()
  {
    _oStdinStreamHandler = null;
    _oStderrStreamHandler = null;

    ProcessBuilder pb = null;
    boolean steppedIntoProcess = false;
    synchronized (_oSyncObject)
    {
      // A kill that arrived before start skips the process entirely, leaving the exit value at the
      // sentinel.
      if (_bIsMarkedForDeath == true)
      {
        return false;
      }

      // The script sits under the root path in bin/toolbin, with one file for Unix and one for
      // other platforms.
      String stScriptPath = ResourceFactory.getInstance().getRootPath() + (ResourceFactory.FILESEP) + "bin" + (ResourceFactory.FILESEP) + "toolbin"
          + (ResourceFactory.FILESEP);
      if (ResourceFactory.isUnix())
      {
        stScriptPath += JVM_JOB_START_SCRIPT_UNIX;
      }
      else
      {
        stScriptPath += JVM_JOB_START_SCRIPT_WIN;
      }
      String stListener;
      if (_oWbState.isExtJvmUseContainerStartupListener() == false)
      {
        stListener = "false";
      }
      else
      {
        stListener = "true";
      }
      // "nill" is passed when there is no memory limit (-1) or no extra options, so every position
      // after the script path is always filled.
      String stMaxMem = "nill";
      if (_oWbState.getExtMaxMemSize() != -1)
      {
        stMaxMem = String.valueOf(_oWbState.getExtMaxMemSize());
      }
      String stOtherJvmOpts = null;
      if (_oWbState.getExtOtherJvmOptions() == null || _oWbState.getExtOtherJvmOptions().trim().length() == 0)
      {
        stOtherJvmOpts = "nill";
      }
      else
      {
        stOtherJvmOpts = _oWbState.getExtOtherJvmOptions();
      }

      // run under the configured Unix account via sudo
      int iCntParams = 5;
      // Sudo is used only for an external-JVM job with a non-empty Unix user on Unix. The full
      // list is sudo -S -E -u user script runId resourceGroup maxMem opts, ten entries; otherwise
      // only the last five are passed. -S makes sudo read any password from standard input, which
      // is why a prompt can hold the run.
      if (_oWbState.isExternalJVM() == true && _oWbState.getUnixUser() != null && _oWbState.getUnixUser().length() > 0 && ResourceFactory.isUnix())
      {
        iCntParams = 10;
        _bSudoUserMode = true;
      }
      String[]   vParams = new String[iCntParams];

      // The index is raised before each write, so it ends at 9 in sudo mode and at 4 otherwise,
      // matching the array size.
      int iIndex = -1;
      if (iCntParams == 10)
      {
        iIndex++;
        vParams[iIndex] = "sudo";
        iIndex++;
        vParams[iIndex] = "-S";
        iIndex++;
        vParams[iIndex] = "-E";
        iIndex++;
        vParams[iIndex] = "-u";
        iIndex++;
        vParams[iIndex] = _oWbState.getUnixUser(); 
      }
      
      iIndex++;
      vParams[iIndex] = stScriptPath;

      iIndex++; 
      vParams[iIndex] = String.valueOf(_oWbState.getRunId());
      
      iIndex++;
      vParams[iIndex] = String.valueOf(_oWbState.getResourceGroup());
      
      iIndex++;
      vParams[iIndex] = stMaxMem;

      // On Microsoft hosts every space in the options becomes ggggg; for example, "-Xms1m -Dx=1"
      // is passed as "-Xms1mggggg-Dx=1".
      if (stOtherJvmOpts.contains(" ") && ResourceFactory.getInstance().isMicrosoft())
      {
        stOtherJvmOpts = stOtherJvmOpts.replaceAll(" ", "ggggg"); // encode spaces as ggggg
      }
      
      iIndex++;
      vParams[iIndex] = stOtherJvmOpts;

      try
      {
        List<String> params = new ArrayList<String>();
        for (String s : vParams) {
            params.add(s);
        }
        pb = new ProcessBuilder(params);
        _oShellProcess = pb.start();
        steppedIntoProcess = true;
        Debug.print_1("Ext JVM CMD executed", this);
        _StdOutStream = _oShellProcess.getInputStream();
        _oStdErrorStream = _oShellProcess.getErrorStream();

        // Standard output gets the prompt-aware handler, and standard error is read plainly. Both
        // are drained while the process runs, since a child can block when its output pipe fills.
        _oStdinStreamHandler = new IOProcessHandler(_StdOutStream, _oShellProcess, _bSudoUserMode);
        _oStderrStreamHandler = new IOProcessHandler(_oStdErrorStream);

        _oStdinStreamHandler.start();
        _oStderrStreamHandler.start();
        Debug.print_1("Ext JVM All Stream readers started", this);
      }
      catch (IOException ex)
      {
        SysLog.getInstance().logError("Error running JVM job run id: " + _oWbState.getRunId(), ex);
      }
      finally
      {
        // Returning from finally ends the call with false when start failed; the IOException has
        // already been logged by then.
        if (steppedIntoProcess == false)
        {
          return false;
        }
      }
    }

    // Wait for child process to complete
    // or interruption
    try
    {
      try
      {
        // no timeout for external JVM
        _oShellProcess.waitFor();
        _iExitValue = _oShellProcess.exitValue();
      }
      catch (Throwable ex)
      {
        // A failed or interrupted wait leaves the sentinel exit value and is only logged; the
        // readers are still joined below.
        SysLog.getInstance().logWarn("JobVMThread run id: " + _oWbState.getRunId(), ex);
      }

      // infinite wait - for completion
      if (_oStdinStreamHandler != null)
      {
        _oStdinStreamHandler.join();
      }
      if (_oStderrStreamHandler != null)
      {
        _oStderrStreamHandler.join();
      }
      // Cleanup runs after the reader threads are joined, so their output is complete.
      processCleanup();

      // log any error messages and standard output
      if (_oStdinStreamHandler != null && (_oStdinStreamHandler.getExcepThrown() != null || _oStdinStreamHandler.getBuffer().length() > 0) && _iExitValue >= 5)
      {
        // Standard output is logged only for exit values of 5 or more, and only when something was
        // read or reading failed.
        SysLog.getInstance().logWarn("Std Out from JVM job run id: " + _oWbState.getRunId() + ": " + _oStdinStreamHandler.getBuffer().toString());
      }
      if (_oStderrStreamHandler != null && (_oStderrStreamHandler.getExcepThrown() != null || _oStderrStreamHandler.getBuffer().length() > 0) && _bSudoPasswordFailure == false)
      {
        // Standard error is logged whenever it has content or a read error, except after a sudo
        // password failure.
        String stErrMsg = "";
        if (_oStderrStreamHandler.getBuffer() != null)
        {
          stErrMsg = _oStderrStreamHandler.getBuffer().toString();
        }
        SysLog.getInstance().logError("Std Error from JVM job run id: " + _oWbState.getRunId() + ": " + stErrMsg, _oStderrStreamHandler.getExcepThrown());
      }

    }
    catch (InterruptedException ex)
    {
      // An InterruptedException here comes from joining the readers, in which case
      // processCleanup() has not run.
      SysLog.getInstance().logError("Error running JVM job run id: " + _oWbState.getRunId(), ex);
    }
    return steppedIntoProcess;
  }

  /**
   * Closes the handlers' readers first, then the raw process streams and the command writer. The
   * raw streams are set to null so a second call skips them.
   */
  private void closeStreams() throws IOException
  {
    Debug.print_1("closeStreams: Enter", this);
    if (_oStderrStreamHandler != null)
    {
      _oStderrStreamHandler.closeStreams();
    }
    if (_oStdinStreamHandler != null)
    {
      _oStdinStreamHandler.closeStreams();
    }
    if (_oStdErrorStream != null)
    {
      _oStdErrorStream.close();
      _oStdErrorStream = null;
    }
    if (_StdOutStream != null)
    {
      _StdOutStream.close();
      _StdOutStream = null;
    }
    if (_oStdoutWriter != null)
    {
      _oStdoutWriter.close();
    }
  }

  /**
   * Succeeds at most once: it destroys the process, which has normally already exited, and closes
   * its streams. If closing throws, the flag stays false and a later call repeats both steps.
   */
  private synchronized void processCleanup()
  {
    if (_oShellProcessCleaned == false)
    {
      try
      {
        _oShellProcess.destroy();
        closeStreams();

        _oShellProcessCleaned = true;
      }
      catch (IOException ex)
      {
        SysLog.getInstance().logError("Error running JVM job run id: " + _oWbState.getRunId(), ex);
      }
    }
  }

  private void rmiKill()
  {
    /*
     * while sudo is still waiting for a password the process can't read commands, so it is destroyed instead
     */
    if (_bSudoUserMode  && _bSudoPasswordStuck == true)
    {
      _bSudoPasswordFailure = true;
      if (_oShellProcessCleaned == false)
      {
        _oShellProcess.destroy();
      }
    }
    else if (_oStdoutWriter == null)
    {
      _oStdoutWriter = new PrintWriter(_oShellProcess.getOutputStream());
      // Writes a single kill line to the child's standard input; the writer stays set, so no
      // second command is ever sent.
      _oStdoutWriter.println("kill");
      _oStdoutWriter.flush();
    }
  }

  private void rmiShutdown()
  {
    /*
     * while sudo is still waiting for a password the process can't read commands, so it is destroyed instead
     */
    if (_bSudoUserMode && _bSudoPasswordStuck == true)
    {
      _bSudoPasswordFailure = true;
      if (_oShellProcessCleaned == false)
      {
        _oShellProcess.destroy();
      }
    }
    else if (_oStdoutWriter == null)
    {
      _oStdoutWriter = new PrintWriter(_oShellProcess.getOutputStream());
      _oStdoutWriter.println("shutdown");
      _oStdoutWriter.flush();
    }
  }



}
