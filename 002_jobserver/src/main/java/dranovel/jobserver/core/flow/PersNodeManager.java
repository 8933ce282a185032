package dranovel.jobserver.core.flow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

/**
 * Reads the agents (nodes) of partitions from the node tables: NODE holds the agent (host, enabled
 * flag, heartbeat), NODE_PART_REL one row per agent and partition with the agent's maximum run
 * size there and its freeze flag (PersWbMaster.THAW / FROZEN). Nodes flagged for deletion
 * (bdeleteflag other than 2) are left out.
 */
public class PersNodeManager
{
	/**
	 * Agent enabled, in NODE.benabled; any other value is disabled.
	 */
	public static final int AGENT_ENABLED = 1;

	/**
	 * An agent whose heartbeat is older than this counts as not responding (the same 30 minutes
	 * as NodeEngineStatusTable.countAgentRunningJobs).
	 */
	private static final long HEARTBEAT_TIMEOUT_MS = 30 * 60 * 1000L;

	public PersNodeManager()
	{
	}

	/**
	 * The agents of one partition, by node id. The running size is the count of the partition's
	 * runs processing on the agent; an agent responds when its heartbeat is recent and it has been
	 * cleaned since its start (bcleaned=2).
	 */
	public List<AgentInfo> getAgentInfoListByPartition(DbConnection con, long grpId) throws SQLException
	{
		String s = "SELECT n.idnode, n.sthostname, n.benabled, n.dttime, n.bcleaned, r.isize, r.ifreeze, p.stname," +
				   " (SELECT COUNT(jl.idrun) FROM " + Schema.JOB_LOG + " jl" +
				   " WHERE jl.idnode=n.idnode AND jl.iresgrp=r.idpartition AND jl.iexitstatus=?)" +
				   " FROM " + Schema.NODE + " n, " + Schema.NODE_PART_REL + " r, " + Schema.PARTITION + " p" +
				   " WHERE r.idnode=n.idnode AND p.id=r.idpartition AND r.idpartition=?" +
				   " AND COALESCE(n.bdeleteflag,2)=2 ORDER BY n.idnode";
		List<AgentInfo> list = new ArrayList<AgentInfo>();
		long lHeartbeatLimit = System.currentTimeMillis() - HEARTBEAT_TIMEOUT_MS;
		PreparedStatement stmt = null;
		try
		{
			stmt = con.getJdbcConnection().prepareStatement(s);
			stmt.setInt(1, StatusTable.PROCESSING);
			stmt.setLong(2, grpId);
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
			{
				AgentInfo info = new AgentInfo(rs.getLong(1), grpId, rs.getInt(6), rs.getInt(9),
											   rs.getInt(7) != PersWbMaster.THAW);
				info.setHostname(rs.getString(2));
				info.setActiveAgent(rs.getInt(3) == AGENT_ENABLED);
				Timestamp tsHeartbeat = rs.getTimestamp(4);
				info.setResponding(tsHeartbeat != null && tsHeartbeat.getTime() > lHeartbeatLimit &&
								   rs.getInt(5) == 2);
				info.setPartitionName(rs.getString(8));
				list.add(info);
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
		return list;
	}

	/**
	 * For each partition of the list that uses remote agents, raises its effective maximum size
	 * by the run sizes of its enabled, thawed agents, capped by the partition's maximum possible
	 * size. Other partitions are left as they are.
	 */
	public void getAgentPartitionMaxRunSize(DbConnection con, List<WbMgrInfo> list) throws SQLException
	{
		String s = "SELECT r.idpartition, SUM(r.isize) FROM " + Schema.NODE_PART_REL + " r, " + Schema.NODE + " n" +
				   " WHERE r.idnode=n.idnode AND r.ifreeze=? AND n.benabled=? AND COALESCE(n.bdeleteflag,2)=2" +
				   " GROUP BY r.idpartition";
		Map<Long, Integer> sizes = new HashMap<Long, Integer>();
		PreparedStatement stmt = null;
		try
		{
			stmt = con.getJdbcConnection().prepareStatement(s);
			stmt.setInt(1, PersWbMaster.THAW);
			stmt.setInt(2, AGENT_ENABLED);
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
			{
				sizes.put(Long.valueOf(rs.getLong(1)), Integer.valueOf(rs.getInt(2)));
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}

		for (WbMgrInfo info : list)
		{
			Integer agentSize = sizes.get(Long.valueOf(info.getGrpId()));
			if (!info.isUseRemoteAgents() || agentSize == null)
				continue;
			int iEff = info.getMaxEffSize() + agentSize.intValue();
			if (iEff > info.getMaxPossibleSize())
				iEff = info.getMaxPossibleSize();
			info.setMaxEffSize(iEff);
		}
	}
}
