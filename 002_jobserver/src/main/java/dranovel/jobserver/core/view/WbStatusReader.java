/*
 * Builds and runs one SQL query over the job run log. The query joins the job table and, through a
 * left outer join, the mesos run table, and narrows rows by time window, partition, job group,
 * user rights, node, status flags and a job name or id pattern. Callers fix every filter in the
 * constructor and then call execute() once. After that they either step through rows with next()
 * and read each one with getModel(), or, for a reader built with run id -2, call getRecordCount()
 * to read the single COUNT row. The statement and result set live in fields shared by these
 * methods, so execute() must run before any of them, and close() releases the statement.
 */
package dranovel.jobserver.core.view;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import dranovel.common.db.AndClause;
import dranovel.common.db.DbConnection;
import dranovel.common.db.InClause;
import dranovel.common.db.OrClause;
import dranovel.common.db.SqlBuilder;
import dranovel.common.util.Debug;
import dranovel.jobserver.core.flow.WbState;
import dranovel.jobserver.util.DateUtil;
import dranovel.jobserver.util.Schema;

public class WbStatusReader 
{
	private DbConnection 		_oCon			= null;
	private ResultSet 			_oResultSet 	= null;
	private PreparedStatement	_oStmt			= null;
	private Date 				_dtStart 		= null;
	private Date 				_dtEnd			= null;
	private long 				_lWbId			= -1; // -1 for all jobs
	private long				_lAgentId		= -1; // -1 for all nodes
	private String				_stPattern		= null;
	private long 				_lPartitionId	= -1; // -1 for don't care
	private long 				_lGroupId		= -1; // -1 for don't care
	private String				_stUsername		= null; // The user in whose context the command is run
															//null for don't care
	private boolean				_bError			= false;
	private boolean				_bWarn			= false;
	private boolean				_bIncomp		= false;
	private boolean				_bNormal		= false;
	private boolean				_bExpired		= false;
	/**
	 * Defaults to true; the constructor only keeps a caller's false for a specific non-mesos node
	 * or the local node codes -2, -3 and -4.
	 */
	private boolean				_bIsServerRunning = true;
	private boolean				_bShowRunningJobsOnly = false;
	private boolean				_bShowQueuedJobsOnly = false;
	private boolean				_bFinishedJobsOnly = false;
	/**
	 * -1 means no run filter, -2 turns the query into a row count, and any other value keeps only
	 * runs with a smaller id.
	 */
	private long				_lRunId			= -1;
	private int					_iMaxRecordsToRead = -1; // set to -1 for infinite
	/**
	 * -1 means the count has not been read yet; getRecordCount caches its first result here.
	 */
	private int					_iRecordCount	= -1;

	/**
	 * The column order is fixed because getModel reads these by position 1 to 35, so adding or
	 * moving a column means renumbering every getter there.
	 */
	public static final String stSelectFields =
						"j.stname,jl.idrun,jl.idjob,jl.stuser,jl.dtrun,jl.dtsched,jl.dtenterq,"
						+"jl.dtenterwp,jl.dtexitwp,jl.istatus,"
						+"jl.iresgrp,jl.iexitstatus,jl.iexitreason,"
						+"jl.ierror,jl.iwarn,jl.stfailmsg,jl.tjvmmode,"
						+"jl.stkilluser,jl.dtkillrequest,"
						+"jl.iuserExitValue,jl.stuserexitmsg,jl.idnode,"
						+"jl.tRetryConfig,jl.idRunOrig," //23-24
						+ "m.iCpuRequest,m.iMemRequest,m.iCpuUtil,m.iMemUtil," //25->28
						+ "m.stServerName,m.stServerID,m.stExecutorID,m.stTaskID,m.dtHeartbeat,m.tExecutorType," //29->34
						+ "m.stCmdScript"; //35

	public WbStatusReader(DbConnection oCon, String aStUsername, long lWbId,
			long lAgentId, String aStPattern, long lPartitionId,
			long lGroupId, Date dtStart, Date dtEnd, boolean bNormal,
			boolean bError, boolean bWarn, boolean bIncomp, boolean bExpired,
			boolean bIsServerRunning, boolean bShowRunningJobsOnly,
			boolean bShowQueuedJobsOnly, boolean bFinishedJobsOnly) {
		// Delegates with run id -2, which makes execute build the COUNT query, and -1 for no row
		// limit.
		this(oCon, aStUsername, lWbId, lAgentId, aStPattern, lPartitionId,
				lGroupId, dtStart, dtEnd, bNormal, bError, bWarn, bIncomp,
				bExpired, bIsServerRunning, bShowRunningJobsOnly,
				bShowQueuedJobsOnly, bFinishedJobsOnly, -2, -1);
	}

	public WbStatusReader(
			DbConnection oCon, String aStUsername, long lWbId,
			long lAgentId, String aStPattern,
			long lPartitionId, long lGroupId,
			Date dtStart, Date dtEnd,
			boolean bNormal, boolean bError, boolean bWarn,
			boolean bIncomp, boolean bExpired,
			boolean bIsServerRunning,
			boolean bShowRunningJobsOnly,
			boolean bShowQueuedJobsOnly,
			boolean bFinishedJobsOnly,
			long lRunId,
			int iMaxRecs)
	{
		this._oCon			= oCon;
		this._lWbId			= lWbId;
		this._lAgentId		= lAgentId;
		// The pattern is trimmed here, so a null pattern throws NullPointerException even when a
		// job id is given.
		this._stPattern		= aStPattern.trim();
		this._lPartitionId	= lPartitionId;
		this._lGroupId		= lGroupId;
		this._dtStart		= dtStart;
		this._dtEnd			= dtEnd;
		this._bNormal		= bNormal;
		this._bError		= bError;
		this._bWarn			= bWarn;
		this._bIncomp		= bIncomp;
		this._bExpired		= bExpired;
		this._iMaxRecordsToRead = iMaxRecs;
		this._stUsername = aStUsername;
		// Only a specific non-mesos node or the local node selections use the given server state
		if ((lAgentId > 0 && lAgentId != WbState.MESOS_NODE_ID) || lAgentId == -2 || lAgentId == -3 || lAgentId == -4)
			this._bIsServerRunning = bIsServerRunning;
		else
			this._bIsServerRunning = true;
		
		this._bShowQueuedJobsOnly = bShowQueuedJobsOnly;
		this._bShowRunningJobsOnly = bShowRunningJobsOnly;
		this._bFinishedJobsOnly = bFinishedJobsOnly;
		this._lRunId			= lRunId;
	}


	private WbStatusReader(){
	}

	// Doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSql(String st)
	{
		return st.replace("'", "''");
	}

	public void execute() throws SQLException
	{
		// The two placeholders are bound to the start and end times in milliseconds, which selects
		// runs in the half-open range from start up to but not including end.
		String 	stWhereClause = "jl.dtrun >= ? AND jl.dtrun < ? ";
		Object 	oCon = null;
		StringBuilder stFrom = new StringBuilder();
		SqlBuilder sqlBuilder = new SqlBuilder();

		// Run id -2 asks only for a row count, which getRecordCount reads back under the alias
		// RECCOUNT.
		if (_lRunId == -2)
			sqlBuilder.addSelect("COUNT(jl.idrun) AS RECCOUNT");
		else
			sqlBuilder.addSelect(stSelectFields);
		
		
		if (_lPartitionId != -1)
		{
			sqlBuilder.addWhere("jl.iresgrp=" + _lPartitionId);
		}
		
		
		stFrom.append(Schema.JOB_LOG +" jl");
		stFrom.append(" JOIN "+Schema.JOB+" j ON (j.idjob=" +"jl.idjob)");
		// Left Outer join -> Has to work even for non-mesos and null fields need to be
		// expected
		stFrom.append(" LEFT OUTER JOIN " + Schema.MESOS_JOBRUN + " m ON (jl.idrun=m.idrun)");
		
		if (_lGroupId != -1)
			sqlBuilder.addWhere("j.idjobgroup=" + _lGroupId);
		
		// User rights are applied only when partition or group is left open; when both are fixed,
		// no user check is added.
		if (_lPartitionId == -1 || _lGroupId == -1)
		{
			// If there is no filtering, user filtering has to be done by joins
			if (_stUsername != null)
			{
				// The user named admin gets no rights filter; any other name is looked up for its
				// all-partition and all-job-group flags.
				if (!_stUsername.equals("admin"))
				{
					PreparedStatement stmt = _oCon.getJdbcConnection().prepareStatement("SELECT bAllPartition, bAllJobGroup "
						+ "FROM " + Schema.JUSER + " WHERE stUserName=?");
					int iAllJobGrp = 0, iAllPart = 0;
					try
					{
						stmt.setString(1, _stUsername);
						ResultSet rs = stmt.executeQuery();
		
						if (rs.next())
						{
							if (rs.getInt("BALLPARTITION") == 1)
								iAllPart = 1;
		
							if (rs.getInt("BALLJOBGROUP") == 1)
								iAllJobGrp = 1;
						}
						else
						{
							// A user name missing from the user table aborts execute with an
							// SQLException before the main query is prepared; the finally block
							// still closes the lookup statement.
							throw new SQLException("User " + _stUsername + " not found in db");
						}
					}
					finally
					{
						stmt.close();
					}
					
					// Without all-group rights, the join to the user-group table keeps only jobs
					// whose group is linked to this user; a fixed group id skips this join.
					if (_lGroupId == -1 && iAllJobGrp == 0)
					{
						stFrom.append(" JOIN " + Schema.USER_GROUP + " ON ("
							+ Schema.USER_GROUP + ".idJobGroup=" + "j.idJobGroup)");
		
						sqlBuilder.addWhere(Schema.USER_GROUP + ".stUsername=" + "'"
								+ escapeSql(_stUsername) + "'");
					}
					
					// Without all-partition rights, the join to the user-partition table likewise
					// keeps only runs in partitions linked to this user.
					if (_lPartitionId == -1 && iAllPart == 0)
					{
						stFrom.append(" JOIN " + Schema.USER_PARTITION + " ON ("
							+ Schema.USER_PARTITION + ".idPartition=" + "iresgrp)");
	
						sqlBuilder.addWhere(Schema.USER_PARTITION + ".stUsername=" + "'"
							+ escapeSql(_stUsername) + "'");
					}
				}
			}
		}
		
		sqlBuilder.addFrom(stFrom.toString());
		sqlBuilder.addWhere(stWhereClause);
		
		// Any other run id keeps only runs with smaller ids, so 500 returns run 499 and below,
		// newest first.
		if (_lRunId != -1 && _lRunId != -2)
			sqlBuilder.addWhere("jl.idrun < " + _lRunId);
		
		// Negative agent codes pick node sets: -2 matches node values -1 and -2, -3 only -1, -4
		// only -2, and -5 every node id of 0 or above. Other negative codes add no node filter.
		if (_lAgentId != -1 )
		{
			if (_lAgentId == -2) // all local
				sqlBuilder.addWhere("(jl.idnode=-2 OR jl.idnode=-1)");
			else if (_lAgentId == -3) // Normal
				sqlBuilder.addWhere("jl.idnode=-1");
			else if (_lAgentId == -4) // local 
				sqlBuilder.addWhere("jl.idnode=-2");
			else if (_lAgentId == -5)
				sqlBuilder.addWhere("jl.idnode >=0");
			else if (_lAgentId >= 0)
				sqlBuilder.addWhere("jl.idnode=" + _lAgentId);
		}
		// Queued-only wins over running-only, which wins over finished-only. With the server down,
		// running-only matches exit status -8 instead of 1 or 8.
		if (_bShowQueuedJobsOnly)
			sqlBuilder.addWhere("jl.iexitstatus=0");
		else if (_bShowRunningJobsOnly && !_bIsServerRunning)
			sqlBuilder.addWhere("jl.iexitstatus=-8");
		else
		{
			if (_bShowRunningJobsOnly && _bIsServerRunning)
			{
				sqlBuilder.addWhere("(jl.iexitstatus=1 OR jl.iexitstatus=8)");
			}
			else if (_bFinishedJobsOnly )
			{
				// With the server up, a finished run is one with an exit time; with it down, any
				// non-zero exit status counts as finished.
				if (_bIsServerRunning)
					sqlBuilder.addWhere("jl.dtexitwp IS NOT NULL");
				else
					sqlBuilder.addWhere("jl.iexitstatus!=0");
			}

			// No status filter is needed when every status is selected
			if (!_bNormal || !_bError || !_bWarn || !_bIncomp || !_bExpired)
			{
				// Each chosen flag adds alternatives to one OR, so a row is kept if it fits any
				// chosen category; for example, error plus warn gives iexitstatus=3 OR ierror=1 OR
				// iwarn=1.
				OrClause orClause = new OrClause();
				
				if (_bError) {
					orClause.addOr("jl.iexitstatus=3");
					orClause.addOr("jl.ierror=1");
				}
				if (_bExpired)
					orClause.addOr("jl.istatus=4");
				if (_bIncomp) {
					orClause.addOr("(jl.iexitstatus=4 OR jl.iexitstatus=6 OR jl.iexitstatus=7)");		
					// Jobs still marked running while the server is down count as incomplete
					if (!_bIsServerRunning)
						orClause.addOr("(jl.iexitstatus=1 OR jl.iexitstatus=8)");
				}
				
				if (_bWarn) {
					orClause.addOr("jl.iwarn=1");
				}
				
				if (_bNormal)
				{
					AndClause normCond = new AndClause();
					normCond.addAnd("jl.iwarn=0");
					normCond.addAnd("jl.ierror=0");
					// Running and queued statuses (1, 8, 0) count as normal only while the server
					// is up; otherwise only 0 and 2 do.
					if (_bIsServerRunning)
						normCond.addAnd("(jl.iexitstatus =1 OR jl.iexitstatus =8 OR jl.iexitstatus =0 OR jl.iexitstatus =2)");
					else
						normCond.addAnd("(jl.iexitstatus =2 OR jl.iexitstatus =0)");
					orClause.addOr(normCond.toString());
				}
				sqlBuilder.addWhere(orClause.toString());
			}
		}

		// Allow all of the following to match against the job name
		// Specific Job W.B, match job name with fixed text
		// All WB's, match for '*'
		// Prefix match, all WB's matching abc*
		// Suffix match, all WB's matching *abc
		//
		
		//Job Id takes priority over Job Name
		if (_lWbId != -1)
			sqlBuilder.addWhere("j.idjob=" + _lWbId + " AND jl.idjob=" + _lWbId);
		else
		{
			// Stars count as wildcards only at the ends. "*abc*" becomes like '%abc%', "*abc"
			// becomes like '%abc', and "abc*" becomes like 'abc%'. A lone "*" adds no name filter.
			boolean bPrefixStar = false, bSuffixStar = false;
			if (_stPattern.startsWith("*"))
				bPrefixStar = true;
			
			if (_stPattern.endsWith("*"))
				bSuffixStar = true;
			
			if (! _stPattern.equals("*"))
			{
				if (bPrefixStar && bSuffixStar)
				{
					_stPattern = _stPattern.substring(1, _stPattern.length() - 1);
					sqlBuilder.addWhere("j.stName like '%" + escapeSql(_stPattern) + "%'");
				}
				else if (bPrefixStar)
				{
					_stPattern = _stPattern.substring(1, _stPattern.length());
					sqlBuilder.addWhere("j.stName like '%" + escapeSql(_stPattern) + "'");
				}
				else if (bSuffixStar)
				{
					_stPattern = _stPattern.substring(0, _stPattern.length() - 1);
					sqlBuilder.addWhere("j.stName like '" + escapeSql(_stPattern) + "%'");
				}
				else if (_stPattern.matches("[0-9]+"))
				{
					// A pattern made only of digits, such as "42", is treated as a job id rather
					// than a name.
					sqlBuilder.addWhere("j.idjob=" + _stPattern + " AND jl.idjob=" + _stPattern);
				}
				else if (_stPattern.indexOf(",") != -1)
				{
					// A comma list of digits such as "12,15" becomes an IN list on j.idjob. If any
					// piece is not all digits, as in "12,abc", the whole text is matched as a name
					// instead.
					String stWbIds[] = _stPattern.split(",");
					boolean bIdListPresent = true;
					InClause inClause = new InClause("j.idjob", false);
					
					for (int i=0; i<stWbIds.length; i++)
					{
						if (stWbIds[i].matches("[0-9]*"))
							inClause.addIn(stWbIds[i]);
						else
						{
							bIdListPresent = false;
							break;
						}
					}
					
					if(bIdListPresent == false)
						sqlBuilder.addWhere("j.stName like '" + escapeSql(_stPattern) + "'");
					else 
						sqlBuilder.addWhere(inClause.toString());
				}
				else
				{
					sqlBuilder.addWhere("j.stName like '" + escapeSql(_stPattern) + "'");
				}
			}
		}
		
		// The count query gets no ORDER BY, while row queries return the newest runs first.
		if (_lRunId != -2)
			sqlBuilder.addOrderBy("jl.idrun desc");
		
		this._oStmt = _oCon.getJdbcConnection().prepareStatement(sqlBuilder.toString());

		// setMaxRows caps how many rows the driver returns; -1 leaves the result unlimited.
		if (_iMaxRecordsToRead != -1)
			_oStmt.setMaxRows(_iMaxRecordsToRead);

		// Only the two time bounds are bound parameters; every other value has already been
		// written into the SQL text.
		_oStmt.setLong(1,_dtStart.getTime());
		_oStmt.setLong(2,_dtEnd.getTime());
		
		Debug.print_3(sqlBuilder.toString(), this);
		_oResultSet = _oStmt.executeQuery();
	}

	public boolean next() throws SQLException
	{
		// getModel reads the row this lands on, so call next first and use getModel only after it
		// returns true.
		return _oResultSet.next();
	}
	
	public void close()
	{
		// Under JDBC, closing the statement also closes its result set. Errors are ignored, and
		// the field is nulled so a second close does nothing.
		if (_oStmt != null)
		{
			try
			{
				_oStmt.close();
			}
			catch(SQLException oEx1)
			{
			}
			_oStmt = null;
		}
	}
	
	public WbStatusModel getModel() throws SQLException
	{ 
		boolean bCritErrExists = false;
		boolean bWarningExists = false;
		boolean bIsExtJVM = false;
		Integer iUserExitRetStatus;

		
		// Columns 14, 15 and 17 are ierror, iwarn and tjvmmode; any non-zero ierror or iwarn marks
		// the run, while only a tjvmmode of 1 means an external JVM.
		if(_oResultSet.getInt(14) != 0)
			bCritErrExists = true;
		
		if(_oResultSet.getInt(15) != 0)
			bWarningExists = true;
				
		if (_oResultSet.getInt(17) == 1)
			bIsExtJVM = true;
		
		// getObject can tell SQL NULL apart, which getInt would return as 0.
		if(_oResultSet.getObject(20) == null)
			iUserExitRetStatus = null;
		else 
			iUserExitRetStatus = new Integer(_oResultSet.getInt(20));
			
		// Columns 25 to 35 come from the left-joined mesos table and are null for non-mesos runs,
		// so getInt gives 0 and getString gives null for them.
		return new WbStatusModel(_oResultSet.getString(1),  //name
				_oResultSet.getLong(2), //run id
				_oResultSet.getLong(3), // jobid
				_oResultSet.getString(4), // user
				DateUtil.getTimestamp(_oResultSet.getLong(5)), // dtrun
				DateUtil.getTimestamp(_oResultSet.getLong(6)), // dtsched
				DateUtil.getTimestamp(_oResultSet.getLong(7)), // dtenterq,
				DateUtil.getTimestamp(_oResultSet.getLong(8)), //dtenterwp
				DateUtil.getTimestamp(_oResultSet.getLong(9)), //dtexitwp
				_oResultSet.getInt(10), //istatus
				_oResultSet.getLong(11), // partition id
				_oResultSet.getInt(12),//int iExitStatus
				_oResultSet.getInt(13),//int iExitReason
				bCritErrExists, //critical errors
				bWarningExists, //warning
				_oResultSet.getString(16),//String aStFailMsg
				bIsExtJVM,//boolean aBIsExtJVM
				_oResultSet.getString(18),//String aStkillUser
				DateUtil.getTimestamp(_oResultSet.getLong(19)),//Date aDtKillRequest
				iUserExitRetStatus,//Integer aIUserExitStatus, null if not available
				_oResultSet.getString(21),//String aStUserExitMsg
				_oResultSet.getLong(22),//long aLAgentId
				_oResultSet.getInt(23),//int aTRetryConfig
				_oResultSet.getLong(24),//long aLRunOrig,
				_oResultSet.getInt(25), //iCpuRequest
				_oResultSet.getInt(26), //iMemRequest
				_oResultSet.getInt(27), // iCpuUtil
				_oResultSet.getInt(28), //iMemUtil
				_oResultSet.getString(29), //stServerName,
				_oResultSet.getString(30), //stServerID
				_oResultSet.getString(31), //stExecutorID,
				_oResultSet.getString(32), //stTaskID,
				_oResultSet.getTimestamp(33), //dtHeartBeat,
				_oResultSet.getInt(34), //tExecutorType,
				_oResultSet.getString(35)
		);
	}

	/* Reads the count of a reader created with run id -2 (count query),
	 * to be called after execute()
	 */
	public int getRecordCount() throws SQLException
	{
		// The count row is read only once and later calls return the cached value; an empty result
		// gives 0.
		if (_iRecordCount == -1)
		{
			if (_oResultSet.next())
			{
				_iRecordCount = _oResultSet.getInt("RECCOUNT");
			}
			else
				_iRecordCount = 0;

		}
		return _iRecordCount;
	}
}
