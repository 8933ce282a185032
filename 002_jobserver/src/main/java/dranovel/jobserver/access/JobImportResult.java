package dranovel.jobserver.access;

import java.io.Serializable;

/**
 * The job or app an import made: its new id, its name and its kind.
 */
public class JobImportResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long _lJobId = -1;
	private String _stJobName = null;
	private boolean _bJob = true;

	public JobImportResult(long lJobId, String stJobName, boolean bJob)
	{
		_lJobId = lJobId;
		_stJobName = stJobName;
		_bJob = bJob;
	}

	public long getJobID()
	{
		return _lJobId;
	}

	public String getJobName()
	{
		return _stJobName;
	}

	/** True for a job, false for an app. */
	public boolean isJob()
	{
		return _bJob;
	}
}
