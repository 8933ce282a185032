package dranovel.jobserver.core.view;

import java.io.Serializable;

/**
 * One row of the node table: an agent host and the settings its processes take from it.
 */
public class NodeEngineModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long idNode = -1;
	public String stName = null;
	public String stHostName = null;
	/**
	 * True when the host runs only the agent (stored as 1).
	 */
	public boolean bNodeOnly = false;
	/**
	 * Maximum JVM memory in MB for external JVMs started on the node; -1 when unset.
	 */
	public int iMaxJvmMem = -1;
	public String stOtherJvmOptions = null;

	public NodeEngineModel()
	{
	}
}
