package dranovel.jobserver.core.acl;

import java.io.Serializable;

/**
 * One job group (a js_jobgroup row): its id and name, a description, the comma separated e-mail
 * addresses alerted for its jobs, and the comma separated partitions its jobs may use.
 */
public class JobGroupModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long lId = -1;
	public String stName = null;
	public String stDescr = null;
	public String stAlertAddresses = null;
	public String stPartitions = null;

	public JobGroupModel()
	{
	}
}
