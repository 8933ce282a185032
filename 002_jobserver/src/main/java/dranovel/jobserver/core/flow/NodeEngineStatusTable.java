/*
 * Records each node engine's lifecycle and heartbeat in the database through JDBC. It uses
 * Schema.NODE_STATUS for run rows and Schema.NODE for one heartbeat row per node. A run row is
 * inserted as IDLING or RUNNING, may be switched to RUNNING, and is then either closed with an
 * exit time and status by exitingEngine or marked CLEANUP by cleanUpOnStartUp. The heartbeat is a
 * dttime plus bcleaned=2, and findDownAgents treats a running node whose dttime is older than a
 * timeout as down. findDownAgentsJobsAndCleanup then closes the records of those nodes.
 */
package dranovel.jobserver.core.flow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

public class NodeEngineStatusTable
{
	/**
	 * Values stored in the iexitstatus column; RUNNING and IDLING mark a run row that is still
	 * open, and cleanUpOnStartUp rewrites such open rows to CLEANUP.
	 */
	public static final int IDLING = 99;
	public static final int RUNNING = 0;
	public static final int SHUTDOWN_GRACE = 1;
	public static final int SHUTDOWN_ABRUPT = 2;
	public static final int CLEANUP = 3;
	public static final int SHUTDOWN_HOOK_CALLED = 4;
	
	/**
	 * Inserts a new run row stamped with the current time and exit status IDLING; manStart is
	 * stored as 1 or 0 in imanualstart.
	 */
	public void startEngineIdling(long vsnRunId, DbConnection conn, String hostName, boolean manStart, String nodeName, long nodeId)
											throws Exception
	{
		
		String s = "INSERT INTO " + Schema.NODE_STATUS +
		           " (idrun,dtstart,sthostname,iexitstatus," +
		           "imanualstart,stname,idnode) values (?,?,?,?,?,?,?)";
		
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		PreparedStatement pst = null;
		try
		{
			pst = conn.getJdbcConnection().prepareStatement(s);
			
			pst.setLong(1,vsnRunId);
			pst.setTimestamp(2,ts);
			pst.setString(3, hostName);
			
			pst.setInt(4,IDLING);
			if(manStart)
				pst.setInt(5,1);
			else
				pst.setInt(5,0);
			
			pst.setString(6,nodeName);
			pst.setLong(7, nodeId);
			pst.execute();
		}
		finally
		{
			if(pst != null)
				pst.close();
		}
	}
	
	/**
	 * Same insert as startEngineIdling except that the exit status column gets RUNNING.
	 */
	public void startEngineRunning(long vsnRunId, DbConnection conn, String hostName, boolean manStart, String nodeName, long nodeId)
											throws Exception
	{
		
		String s = "INSERT INTO " + Schema.NODE_STATUS +
		           " (idrun,dtstart,sthostname,iexitstatus," +
		           "imanualstart,stname,idnode) values (?,?,?,?,?,?,?)";
		
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		PreparedStatement pst = null;
		try
		{
			pst = conn.getJdbcConnection().prepareStatement(s);
			
			pst.setLong(1,vsnRunId);
			pst.setTimestamp(2,ts);
			pst.setString(3, hostName);
			
			pst.setInt(4,RUNNING);
			if(manStart)
				pst.setInt(5,1);
			else
				pst.setInt(5,0);
			
			pst.setString(6,nodeName);
			pst.setLong(7, nodeId);
			pst.execute();
		}
		finally
		{
			if(pst != null)
				pst.close();
		}
	}
	
	/**
	 * Switches an existing run row to RUNNING and resets dtstart to now, so the start time
	 * reflects when running began rather than when the idle row was inserted.
	 */
	public void updateEngineToRunning(long vsnRunId, DbConnection conn)
											throws Exception
	{
		
		// The run id is concatenated into the SQL text while status and time are bound, and there
		// is no node filter, so every row with this idrun is updated.
		String s = "UPDATE " + Schema.NODE_STATUS + " SET iexitstatus=?,dtstart=?" +
		           " WHERE idrun=" + vsnRunId;
		
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		PreparedStatement pst = null;
		try
		{
			pst = conn.getJdbcConnection().prepareStatement(s);
			
			pst.setInt(1,RUNNING);
			pst.setTimestamp(2,ts);
			
			pst.execute();
		}
		finally
		{
			if(pst != null)
				pst.close();
		}
	}
	
	/**
	 * Closes the run row by setting dtexit to now and iexitstatus to exitVal, then clears the
	 * node's heartbeat time; the node update runs only if the first update did not throw.
	 */
	public static void exitingEngine(long nodeId, long vsnRunId,
									int exitVal, DbConnection conn)
									throws SQLException
	{
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		StringBuffer s1 = new StringBuffer();
		s1.append("UPDATE " + Schema.NODE_STATUS + " SET dtexit=?");
		s1.append(" ,iexitstatus=?");
		s1.append(" WHERE idrun=?");
		
		StringBuffer s2 = new StringBuffer();
		// A NULL dttime fails every dttime comparison in this class, so after exit the node is not
		// reported as down and its jobs drop out of findOneAtTimeJobsOnAgents and
		// countAgentRunningJobs.
		s2.append("UPDATE " + Schema.NODE + " SET dttime=NULL");
		s2.append(" WHERE idNode=" + nodeId);
		
		
		PreparedStatement pst = null;
		Statement st2 = null;
		try
		{
			pst = conn.getJdbcConnection().prepareStatement(s1.toString());
		
			pst.setTimestamp(1,ts);
			pst.setInt(2,exitVal);
			pst.setLong(3, vsnRunId);
			pst.execute();
		
			st2 = conn.getJdbcConnection().createStatement();
			st2.executeUpdate(s2.toString());
		}
		finally
		{
			if(pst != null)
				pst.close();
			if(st2 != null)
				st2.close();
		}
		
	}


	/**
	 * Startup form: boolNodeTable true also refreshes the node heartbeat row, and timeOutVal -1
	 * leaves the dtstart filter out and unbound, so every open row of the node is closed.
	 */
	public void cleanUpOnStartUp(DbConnection conn, long nodeId)
			throws SQLException
	{
		cleanUpOnStartUp(conn, nodeId, true, -1);
	}
	
	public void cleanUpOnStartUp(DbConnection conn, long nodeId, boolean boolNodeTable, long timeOutVal)
									throws SQLException
	{
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		// Cutoff is timeOutVal seconds before now, e.g. timeOutVal 3600 gives one hour ago; it is
		// bound only when timeOutVal is positive.
		Timestamp tsTest = new Timestamp(System.currentTimeMillis() - (timeOutVal * 1000));
		StringBuffer s1 = new StringBuffer();
		s1.append("UPDATE " + Schema.NODE_STATUS ); 
		s1.append(" SET dtexit=?, iexitstatus=" + CLEANUP);
		// Only rows still open (RUNNING or IDLING with no dtexit) for this node are touched; rows
		// that already exited keep their status.
		s1.append(" WHERE (iexitstatus=" + RUNNING + " OR iexitstatus=" + IDLING+")");
		s1.append(" AND idnode=" + nodeId);
		s1.append (" AND dtexit IS NULL");
		
		// The dtstart placeholder exists only when boolNodeTable is false but is bound only when
		// timeOutVal > 0, so the two arguments must agree for the parameter count to match.
		if(!boolNodeTable) 
			s1.append (" AND dtstart<?");
		
		
		StringBuffer s2 = null;
		if(boolNodeTable)
		{
			s2 = new StringBuffer();
			// Writes the same heartbeat values as updateAgentHeartbeatRecord, so a node cleaned at
			// startup is not reported as down until its timeout elapses again.
			s2.append("UPDATE " + Schema.NODE + " SET dttime=?, bcleaned=2");
			s2.append(" WHERE idnode=" + nodeId);
		}
		PreparedStatement pst = null;
		try
		{
			pst = conn.getJdbcConnection().prepareStatement(s1.toString());
			pst.setTimestamp(1,ts);
			if(timeOutVal > 0)
				pst.setTimestamp(2,tsTest);
			pst.execute();
			// Closed and cleared before the optional second statement reuses the variable, so the
			// finally block closes only whichever statement is still open.
			pst.close();
			pst = null;
			
			if(boolNodeTable)
			{
				pst = conn.getJdbcConnection().prepareStatement(s2.toString());
				pst.setTimestamp(1,ts);
				pst.execute();
			}
		}
		finally
		{
			if(pst != null)
				pst.close();
		}
	}
	
	/**
	 * Returns 1 when the node row's bcleaned is 1, 0 for any other bcleaned value, and 2 when no
	 * row exists for the node id.
	 */
	public int readAgentEngineHeartbeat(DbConnection conn, long nodeId)
			throws SQLException
	{
// see the SQL here:  we don't care here if bdelete is set to 1,2 or 3
		StringBuffer s1 = new StringBuffer();
		s1.append("SELECT bcleaned FROM " + Schema.NODE);
		s1.append(" WHERE idnode=" + nodeId );
		Statement st = null;
		try
		{
			st = conn.getJdbcConnection().createStatement();
			ResultSet rs = st.executeQuery(s1.toString());
			
			if(rs.next())
			{
				if(rs.getInt(1) == 1) 
					return 1;
				else
					return 0;
			}
			else
				return 2;
			
		}finally
		{
			if(st != null)
				st.close();
		}
	}
	
	/**
	 * After this update bcleaned is 2, so readAgentEngineHeartbeat returns 0 for the node until
	 * the column changes again.
	 */
	public void updateAgentHeartbeatRecord(DbConnection conn, long nodeId)
			throws SQLException
	{
		// update time in node table record
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		StringBuffer s1 = new StringBuffer();
		s1.append("UPDATE " + Schema.NODE + " SET dttime=?, bcleaned=2");
		s1.append(" WHERE idnode=" + nodeId);
		PreparedStatement pst = null;
		try
		{
			pst = conn.getJdbcConnection().prepareStatement(s1.toString());
			pst.setTimestamp(1,ts);
			pst.execute();
		}
		finally
		{
			if(pst != null)
				pst.close();
		}
	}
	
	/**
	 * Returns node id mapped to stname for nodes with an open RUNNING row whose heartbeat is older
	 * than the cutoff; if a node has several such rows, the last one read wins.
	 */
	public Map<Long, String> findDownAgents(DbConnection conn,
								long timeOutVal)
				throws SQLException
	{
		Map<Long, String> agentMap = new HashMap<Long, String>();
		StringBuffer s1 = new StringBuffer();
		s1.append("SELECT ns.stname, ns.idnode FROM " + Schema.NODE + " nh," + Schema.NODE_STATUS + " ns ");
		s1.append( "WHERE ns.idnode=nh.idnode" );
		
// we don't care about nodes that are slated for deletion during consideration
// for job cleanup
			s1.append( " AND ns.iexitstatus="  + RUNNING );
			s1.append( " AND nh.bdeleteflag=2" );
			
			s1.append ( " AND ns.dtexit IS NULL");
			s1.append(" AND nh.bcleaned=2");
			s1.append(" AND nh.dttime < ?");

		PreparedStatement pst = null;
		// timeOutVal is in seconds, e.g. 600 selects heartbeats more than ten minutes old; the
		// multiplication is done in long because timeOutVal is a long.
		Timestamp tsTest = new Timestamp(System.currentTimeMillis() - (timeOutVal * 1000));
		try
		{
			pst = conn.getJdbcConnection().prepareStatement(s1.toString());
			pst.setTimestamp(1,tsTest);
			ResultSet rs = pst.executeQuery();
			while(rs.next())
			{
				agentMap.put(Long.valueOf(rs.getLong(2)), rs.getString(1));
			}
			return agentMap;
		}finally
		{
			if(pst != null)
				pst.close();
		}
	}
	
	/**
	 * Filters the caller's agentMap in place down to agents that findDownAgents reports. For each
	 * remaining agent it closes open status rows started before the cutoff, leaves the heartbeat
	 * row alone, and runs StatusTable and OpStatusTable cleanup.
	 */
	public void findDownAgentsJobsAndCleanup(DbConnection conn, Map<Long, String> agentMap, int hoursTimeoutForJobCleanup)
				throws SQLException
	{
		// hoursTimeoutForJobCleanup is used as seconds here, since findDownAgents multiplies it by
		// 1000; down agents not already in agentMap are ignored.
		Map<Long, String> downAgnts = findDownAgents(conn, hoursTimeoutForJobCleanup);
// keep only the agents that are down
		Set<Long> keys = new HashSet<Long>(agentMap.keySet());
		Long key = null;
		for(Long agentid : keys)
		{
			if(!downAgnts.containsKey(agentid))
				agentMap.remove(agentid);
		}
		
		
// now, clean up the records of the down agents
		for(Long agentidLong : agentMap.keySet())
		{
			// update node status
			cleanUpOnStartUp(conn, agentidLong, false, hoursTimeoutForJobCleanup);
// clean-up status table/op status table
			StatusTable sTab = new StatusTable();
			sTab.cleanUpOnStartUp(conn, Long.valueOf(agentidLong));
			OpStatusTable oTab = new OpStatusTable();
			oTab.cleanUpOnStartUp(conn, Long.valueOf(agentidLong));
		}
		

	}
	
	/**
	 * Returns ids of jobs with tOneAtTime=2 that have a job-log row in status 1 on a node id above
	 * -1 whose heartbeat is newer than the cutoff and bcleaned is 2. The set drops duplicates when
	 * a job has several such rows.
	 */
	public Set<Long> findOneAtTimeJobsOnAgents(DbConnection conn, int hoursTimeoutForJobCleanup)
			throws SQLException
	{
		Set<Long> jobids = new HashSet<Long>();
		StringBuffer s1 = new StringBuffer();
		s1.append("SELECT j.idjob FROM " + Schema.JOB + " j," + Schema.JOB_LOG + " jl," + 
				  Schema.NODE + " nh ");
		s1.append( "WHERE j.idjob=jl.idjob AND jl.iexitstatus=1 AND " );
		// and the job is a one-at-a-time job
		s1.append( "j.tOneAtTime=2 AND jl.idnode > -1 AND " );
		// and the node heartbeat hasn't expired
		s1.append( "nh.idnode=jl.idnode AND nh.dtTime > ? AND nh.bcleaned=2");
		
		
		PreparedStatement pst = null;
		// The cutoff is hoursTimeoutForJobCleanup seconds before now; multiplying by 1000L widens
		// to long so a large int value cannot overflow.
		Timestamp tsTest = new Timestamp(System.currentTimeMillis() - (hoursTimeoutForJobCleanup * 1000L));
		try
		{
			pst = conn.getJdbcConnection().prepareStatement(s1.toString());
			pst.setTimestamp(1,tsTest);
			ResultSet rs = pst.executeQuery();
			while(rs.next())
			{
				jobids.add(Long.valueOf(rs.getLong(1)));
			}
			
			return jobids;
			
		}finally
		{
			if(pst != null)
				pst.close();
		}
	}

	/**
	 * Counts job-log rows with status 1 per iresgrp on nodes with a positive id other than
	 * WbState.MESOS_NODE_ID whose heartbeat is under 30 minutes old; groups with no such rows are
	 * absent rather than mapped to 0.
	 */
	public Map<Long, Integer> countAgentRunningJobs(DbConnection conn)
			throws SQLException
	{
		StringBuffer s1 = new StringBuffer();
		PreparedStatement pst = null;
		Map<Long, Integer> mapp = new HashMap<Long, Integer>();
		// 30 * 60 * 1000 = 1,800,000 milliseconds, which fits in int before widening to long.
		long tm = 30 * 60 * 1000;//30 minutes for establishing if the agent is running
		Timestamp tsTest = new Timestamp(System.currentTimeMillis() - (tm));
		s1.append("SELECT COUNT(j.idrun), j.iresgrp FROM " + Schema.JOB_LOG + " j");
		s1.append(", " + Schema.NODE + " n");
		s1.append(" WHERE j.iexitstatus=1");
		s1.append(" AND j.idnode!=" + WbState.MESOS_NODE_ID);  //eliminate MESOS node id
		s1.append(" AND j.idnode > 0");
		s1.append(" AND n.dttime>?");
		s1.append(" AND j.idnode=n.idnode");
		s1.append(" GROUP BY j.iresgrp");
		try
		{
			pst = conn.getJdbcConnection().prepareStatement(s1.toString());
			pst.setTimestamp(1,tsTest);
			ResultSet rs = pst.executeQuery();
			while(rs.next())
			{
				mapp.put(Long.valueOf(rs.getLong(2)), Integer.valueOf(rs.getInt(1)));
			}
		}
		finally
		{
			if(pst != null)
				pst.close();
		}
		return mapp;
	}
}
