package dranovel.jobserver.wsi;

import java.io.Serializable;

/**
 * One exported job, as the open web service's export calls hand it out (exportJob, and one per job
 * for exportJobGroup and exportJobPartition): the job's identity and its export document, the text
 * that an import reads back. Hessian carries it field by field.
 */
public class JobExportInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _stJobGroup = null;
	private String _stJobName = null;
	private long _lJobId = -1;
	private String _stPartition = null;
	private String _stExportDocument = null;

	public JobExportInfo() {
	}

	public String getJobGroup() {
		return _stJobGroup;
	}

	public void setJobGroup(String stJobGroup) {
		_stJobGroup = stJobGroup;
	}

	public String getJobName() {
		return _stJobName;
	}

	public void setJobName(String stJobName) {
		_stJobName = stJobName;
	}

	public long getJobId() {
		return _lJobId;
	}

	public void setJobId(long lJobId) {
		_lJobId = lJobId;
	}

	/** Name of the partition the job runs in. */
	public String getPartition() {
		return _stPartition;
	}

	public void setPartition(String stPartition) {
		_stPartition = stPartition;
	}

	/** The export document of the job, as an import reads it. */
	public String getExportDocument() {
		return _stExportDocument;
	}

	public void setExportDocument(String stExportDocument) {
		_stExportDocument = stExportDocument;
	}
}
