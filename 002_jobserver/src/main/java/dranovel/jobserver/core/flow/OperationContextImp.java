/*
 * Gives a tasklet its view of one operation in a run: task-model fields read through OpData, flags
 * about upstream associated tasklets, a lazily created per-task log file handler, and cookie
 * lookups at run or job scope. initialize must run before most methods, since they read _oData or
 * _oRunSession. logMsgToDb reports at most one error and one warning per operation to the
 * database, queueing the work on the run's ThreadCountUpdateManager.
 */
package dranovel.jobserver.core.flow;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.nortera.bundle.workflow.JobContext;
import org.nortera.bundle.workflow.Tasklet;
import org.nortera.bundle.workflow.TaskletFailureException;
import org.nortera.bundle.workflow.TaskletInputContext;
import org.nortera.bundle.workflow.TaskletProcessingError;

import dranovel.jobserver.core.log.CompressLogHandler;
import dranovel.jobserver.util.ResourceFactory;

public final class OperationContextImp implements TaskletInputContext, Serializable
{
	private WbState _oWbState = null;
	private boolean _bDisabled = false;
	/**
	 * Set from upstream associated tasklets through the setSource methods; once true they are
	 * never reset here, and tasklets read them through the isAssociation methods.
	 */
	private boolean _bSourceFailure = false;
	private boolean _bSourceError = false;
	private boolean _bSourceWarning = false;
	private boolean _bFailure = false;
// these indicate we already have written to the db, so we don't need to keep logging them
	private boolean _bError = false;
	private boolean _bWarn = false;
	
	private Object _oOutputBean = null;
	private Object _oInputBean = null;
	private Date _oOpStartTime = null;
	private Date _oOpFinishTime = null;
	/**
	 * Built once from _oSourceTaskletList on the first getAssociatedTasklets call and then reused,
	 * so setSourceTasklets must come before that call and later list changes are not reflected.
	 */
	private long [] _lSourceTaskletAr = null;
	private ArrayList<Long> _oSourceTaskletList = null;
	private boolean _bErrorWarnFailure = false;
	private int _iMsgCount = 0;
	private Handler _oFileHandler = null;
	private Throwable _oSubException = null;
	private RunContextImp _oRunSession = null;
	private OpData       _oData = null;
        
	
        OperationContextImp()
	{}

	void initialize(WbState oWbState, OpData oData, RunContextImp oRs)
	{
		this._oRunSession = oRs;
		this._oData = oData;
		this._oWbState = oWbState;
		// Any enabled value other than 1 disables the operation, e.g. 0 or 2.
		if(_oData.getTaskModelRO().getEnabled() != 1)
			_bDisabled = true;
	}
	
	public String getResourcesPath()
	{
		ResourceFactory rf = ResourceFactory.getInstance();
		// Yields root/EJS-DATA/<JOBBEAN_BLOB_DIR>/<job id>/<task id>/tasklet_resources, joined
		// with ResourceFactory.FILESEP.
		return (rf.getRootPath() + ResourceFactory.FILESEP +
				"EJS-DATA" + ResourceFactory.FILESEP +
				ResourceFactory.JOBBEAN_BLOB_DIR + ResourceFactory.FILESEP +
				_oData.getTaskModelRO().getJobId() + ResourceFactory.FILESEP +
				_oData.getTaskModelRO().getId() + ResourceFactory.FILESEP +
				"tasklet_resources");
	}

	Date getStartTime()
	{
		return _oOpStartTime;
	}

	void setStartTime(Date dt)
	{
		_oOpStartTime = dt;
	}

	Date getFinishTime()
	{
		return _oOpFinishTime;
	}

	void setFinishTime(Date dt)
	{
		_oOpFinishTime = dt;
	}

	public long getID()
	{
		return _oData.getTaskModelRO().getId();
	}
	
	public long getOrder()
	{
		return _oData.getTaskModelRO().getSequence();
	}
	
	public String getName()
	{
		return _oData.getTaskModelRO().getName();
	}
	
	public String getDescription()
	{
		return _oData.getTaskModelRO().getDescription();
	}
	
	boolean isDisabled()
	{
		return _bDisabled;
	}
        
        void setDisabled(boolean bDis)
	{
		_bDisabled = bDis;
	}
	
	void setErrorWarnFailure()
	{
		_bErrorWarnFailure = true;
	}
	
	boolean isErrorWarnFailure()
	{
		return _bErrorWarnFailure;
	}
	
	boolean isError()
	{
		return _bError;
	}
	
	boolean isWarn()
	{
		return _bWarn;
	}
	
	void setFailure(boolean bFail)
	{
		this._bFailure = bFail;
	}
	
	boolean isFailure()
	{
		return _bFailure;
	}
	
	Object getOutputBean()
	{
		return _oOutputBean;
	}

	void setOutputBean(Object o)
	{
		_oOutputBean = o;
	}
	
	public Object getInputBean()
	{
		return _oInputBean;
	}
	
	void setInputBean(Object o)
	{
		_oInputBean = o;
	}

	@Override
	public boolean isAssociationFailure()
	{
		return _bSourceFailure;
	}

	void setSourceFailure()
	{
		_bSourceFailure = true;
	}
	
	@Override
	public boolean isAssociationError()
	{
		return _bSourceError;
	}

	void setSourceError()
	{
		_bSourceError = true;
	}
	
	@Override
	public boolean isAssociationWarning()
	{
		return _bSourceWarning;
	}
	
	void setSourceWarning()
	{
		_bSourceWarning = true;
	}

	@Override
	public long[] getAssociatedTasklets()
	{
		if(this._lSourceTaskletAr == null)
		{
			_lSourceTaskletAr = new long[this._oSourceTaskletList.size()];
			int iCnt = 0;
			for(Long l : _oSourceTaskletList)
			{
				_lSourceTaskletAr[iCnt++] = l;
			}
		}
		return _lSourceTaskletAr;
	}
	
	void setSourceTasklets(ArrayList<Long> oList)
	{
		this._oSourceTaskletList = oList;
	}
	
	public int getNextLogMsgSeq()
	{
		// Pre-increment makes the first call return 1, then 2, and so on; the counter is not
		// synchronized.
		return (++_iMsgCount);
	}

	public Handler getFileHandler()
	{
		// The unsynchronized null check skips the lock once the handler exists; setupLogging
		// re-checks under the lock so concurrent first calls create only one handler.
		if(this._oFileHandler == null)
			setupLogging();
		return _oFileHandler;
	}

	private synchronized void setupLogging()
	{
		if (this._oFileHandler != null)
			return;

		// The run session is initialized before its id and run id are used to build the log file
		// path.
		_oRunSession.init();

		try
		{
			this._oFileHandler = new CompressLogHandler(ResourceFactory.getInstance().
				getTaskLogFilePath(_oRunSession.getID(),_oRunSession.getRunID(), getID()));
		} catch (IOException ex)
		{
			// The IOException is wrapped in the unchecked TaskletProcessingError so callers of
			// getFileHandler need not handle a checked exception.
			throw new TaskletProcessingError("", ex);
		}
	} 
	
	/**
	 * Only the first SEVERE and the first WARNING record reach the database; repeats return early
	 * and other levels such as INFO are ignored. For a first SEVERE while the run has no error
	 * yet, iLevel is 1 and bForAdd is true, and a second SEVERE returns before any work.
	 */
	public void logMsgToDb(LogRecord oRec)
	{		
		Level oRecLev = oRec.getLevel();
		boolean bForAdd = false;
		// 1 for an error, 0 for a warning
		int iLevel = 0;
		boolean bDBLog = false;
		
		if((oRecLev.equals(Level.SEVERE) && _bError) ||
		   (oRecLev.equals(Level.WARNING) && _bWarn))
			return;
		
		if (!_bError && oRecLev.equals(Level.SEVERE))
		{
			bDBLog = true;
			iLevel = 1;
			
			_bError = true;
			
			if(!_oRunSession.isError())
				bForAdd = true;
		} else if (!_bWarn && oRecLev.equals(Level.WARNING))
		{
			bDBLog = true;
			
			_bWarn = true;
			if(!_oRunSession.isWarning())
				bForAdd = true;
			
		}
		
		if(bDBLog)
		{
			ThreadCountUpdateManager threadCountManager = _oRunSession.getThreadCounter();
			
			// store the task of logging on the queue
			threadCountManager.logTaskErrorWarning(this, _oRunSession,
								iLevel, bForAdd);
		}
	}
	
	public void closeHandler()
	{
		// Does nothing when getFileHandler was never called.
		if(this._oFileHandler != null)
			_oFileHandler.close();
	}

	public void deathCheckpoint()
	{
		_oRunSession.checkpoint();
	}
	
	public void setSubException(Throwable t)
	{
		_oSubException = t;
	}
	
	public Throwable getSubException()
	{
		return _oSubException;
	}
	
	public JobContext getJobContext()
	{	
		return _oRunSession;
	}
	
	public String getCookie(String stKey, Tasklet.Scope dq)
							throws TaskletFailureException
	{
		Map<String, String> mp = null;
		String stRetVal = null;
		// RUN_SCOPE reads the run cookie map and any other scope reads the job cookie map; a
		// missing map or key yields null.
		if(dq == Tasklet.Scope.RUN_SCOPE)
		{
			mp = this._oData.getRunCookieMap();
			if(mp == null)
				return null;
// the cookie map may be shared, so reads from it are synchronized
			synchronized(mp)
			{
				stRetVal = mp.get(stKey);
			}
		}else
		{

			// Only a failure to obtain the job cookie map is wrapped in TaskletFailureException;
			// the run-scope branch has no such wrapping.
			try{
		
			mp = this._oData.getJobCookieMap();
			}catch(Exception ex)
			{
				throw new TaskletFailureException("Not able to access job cookie", ex);
			}
			if(mp == null)
				return null;
// the cookie map may be shared, so reads from it are synchronized
			synchronized(mp)
			{
				stRetVal = mp.get(stKey);
			}
		}
		
		return stRetVal;
	}
	
	public boolean isRetry()
	{
		return(this._oData.isRetryTaskletRun());
	}
	
}
