package dranovel.jobserver.core.view;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import dranovel.common.db.DbConnection;
import dranovel.common.db.SqlBuilder;
import dranovel.common.util.Debug;
import dranovel.jobserver.util.DateUtil;
import dranovel.jobserver.util.Schema;

/**
 * Reads the status rows of one run and of every run whose original run it is, newest first,
 * limited to what the given user may see.
 */
public class WbStatusRunIDReader
{
	private DbConnection _oCon = null;
	private ResultSet _oResultSet = null;
	private Statement _oStmt = null;
	/**
	 * A value of -1 in the ids below means no filter on that column.
	 */
	private long _lRunId = -1;
	private long _lPartitionId = -1;
	private long _lGroupId = -1;
	private String _stUsername = null;
	
	public WbStatusRunIDReader(DbConnection oCon, long lRunId, String stUsername, long lPartitionId, long lGroupId)
	{
		_oCon = oCon;
		_lRunId = lRunId;
		_lPartitionId = lPartitionId;
		_lGroupId = lGroupId;
		_stUsername = stUsername;
	}
	
	@SuppressWarnings("unused")
	private WbStatusRunIDReader()
	{
		// prevent this
	}
	
	/**
	* Close all resources
	*/
	public void close()
	{
		// Closing errors are swallowed so that close can run from the finally block without hiding
		// the query's own exception.
		if(_oStmt != null)
		{
			try
			{
				_oStmt.close();
			}
			catch(SQLException e)
			{
			}
			_oStmt = null;
		}
		return;
	}	
	
	public List<WbStatusModel> execute() throws SQLException
	{
		//sql for reading the user record
		String stRawSQL = null;

		SqlBuilder oSqlBuilder = new SqlBuilder();
		//assemble
		oSqlBuilder.addSelect("j.stname,jl.idrun,jl.idjob,jl.stuser,jl.dtrun,jl.dtsched,jl.dtenterq,jl.dtenterwp," +
							  "jl.dtexitwp,jl.istatus,jl.iresgrp,jl.iexitstatus,jl.iexitreason,jl.ierror,jl.iwarn," +
							  "jl.stfailmsg,jl.tjvmmode,jl.stkilluser,jl.dtkillrequest,jl.iuserExitValue," +
							  "jl.stuserexitmsg,jl.idnode,jl.tRetryConfig,jl.idRunOrig," +
							  "m.iCpuRequest,m.iMemRequest,m.iCpuUtil,m.iMemUtil," +
							  "m.stServerName,m.stServerID,m.stExecutorID,m.stTaskID,m.dtHeartbeat," +
							  "m.tExecutorType,m.stCmdScript");
		//add our base table
		String oFrom = Schema.JOB_LOG + " jl";
		// A partition of -1 means every partition; the membership join further down then narrows
		// it unless the user may see all partitions.
		if(_lPartitionId != -1)
			oSqlBuilder.addWhere("jl.iresgrp=" + _lPartitionId);
		//join on jobs
		oFrom = oFrom + " JOIN " + Schema.JOB + " j ON (" + "j.idjob=" + 
			 "jl.idjob)";
		// join the optional mesos table
		oFrom = oFrom + " LEFT OUTER JOIN " + Schema.MESOS_JOBRUN + " m ON (jl.idrun=m.idrun)";
		// handle the groupID where
		if(_lGroupId != -1)
			oSqlBuilder.addWhere("j.idjobgroup=" + _lGroupId);
		//now maybe join usergroup and userpartition and set appropriate where clauses
		//read the user record and decide if we filter on username or not
		if(((_lPartitionId == -1) || (_lGroupId == -1)) && ((_stUsername != null) && (!_stUsername.equals("admin"))))
		{
			//assume we filter on both
			boolean bUserGroupWhere = true;
			// The user record is only read when a partition or group is left open and the user is
			// neither null nor "admin"; both membership filters apply unless the record lifts
			// them.
			boolean bUserPartitionWhere = true;
			PreparedStatement oStmt = null;
			ResultSet oResultSet = null;
			//setup the SQL
			stRawSQL = "SELECT bAllPartition, bAllJobGroup FROM " + Schema.JUSER + " WHERE stUserName=?";
			//get a Statement from our connection
			oStmt = _oCon.getJdbcConnection().prepareStatement(stRawSQL);
			try
			{
				oStmt.setString(1, _stUsername);
				//execute our SQL, get ourresults
				oResultSet = oStmt.executeQuery();
				// An unknown user fails the whole read rather than returning an unfiltered list.
				if(! oResultSet.next())
				{
					//throw our messase
					throw new SQLException("User " + _stUsername + " not found in db");
				}
				//check what val will be
				if(oResultSet.getInt("BALLPARTITION") == 1)
					bUserPartitionWhere = false;
				// A value of 1 lifts the group membership join for this user; any other value keeps
				// it.
				if(oResultSet.getInt("BALLJOBGROUP") == 1)
					bUserGroupWhere = false;
			}
			finally
			{
				oStmt.close();
			}
			//quote the username for the literal where clauses
			String stQuotedUsername = "'" + _stUsername.replace("'", "''") + "'";
			//now if we need to do any of this add our where clauses for groups and partition
			if( (_lGroupId == -1) && (bUserGroupWhere == true))
			{
				// The join goes into the FROM text and its condition into the builder; both must
				// be added together, or the where names a table missing from FROM.
				oFrom =  oFrom  + " JOIN " + Schema.USER_GROUP + " ON (" + Schema.USER_GROUP + ".idJobGroup=" + "j.idJobGroup)";
				oSqlBuilder.addWhere(Schema.USER_GROUP + ".stUsername=" + stQuotedUsername );
			}
			if( (_lPartitionId == -1) && (bUserPartitionWhere == true))
			{
				// Partitions are matched against the run's resource group, the same column the
				// explicit partition filter uses.
				oFrom =  oFrom  + " JOIN " + Schema.USER_PARTITION + " ON (" + Schema.USER_PARTITION + ".idPartition=" + "iresgrp)";
				oSqlBuilder.addWhere(Schema.USER_PARTITION + ".stUsername=" + stQuotedUsername );
			}
		}
		//add our complete from
		oSqlBuilder.addFrom(oFrom);
		//filter on the run itself or its original run
		oSqlBuilder.addWhere("(jl.idrun=" + _lRunId + " OR jl.idrunorig=" + _lRunId + ")");
		//order by
		oSqlBuilder.addOrderBy("jl.dtrun DESC");
		Debug.print_3(oSqlBuilder.toString(), this);
		//the final model
		List<WbStatusModel> oList = null;
		// These per-row values are reassigned on every row, so nothing carries over from one row
		// to the next.
		boolean bError = false;
		boolean bWarn = false;
		boolean bEvalViews = false;
		// Boxed so that a missing user exit value stays null instead of reading as 0.
		Integer oExitVal = null;
		oList = new ArrayList<WbStatusModel>();
		try
		{
			// Kept in a field so that close() in the finally block releases it even when reading
			// fails.
			_oStmt = _oCon.getJdbcConnection().createStatement();
			// Runs without a mesos record still appear because of the outer join; their m. columns
			// read as 0 or null.
			_oResultSet = _oStmt.executeQuery(oSqlBuilder.toString());
			// Column indexes follow the select list order, e.g. 14 ierror, 15 iwarn, 17 tjvmmode,
			// 20 iuserExitValue; changing the select list means renumbering here.
			while(_oResultSet.next() )
			{
				//determine error status
				if(_oResultSet.getInt(14) == 0)
					bError = false;
				else
					bError = true;
				//and warn
				if(_oResultSet.getInt(15) == 0)
					bWarn = false;
				else
					bWarn = true;
				//the "are we external JVM" evaluation
				if(_oResultSet.getInt(17) == 1)
					bEvalViews = true;
				else
					bEvalViews = false;
				//if we have a user exit get it 
				if(_oResultSet.getObject(20) != null)
					oExitVal = new Integer(_oResultSet.getInt(20));
				else
					oExitVal = null;
				//add our model
				oList.add(new
					 WbStatusModel
						(_oResultSet.getString(1),
						_oResultSet.getLong(2),
						_oResultSet.getLong(3),
						_oResultSet.getString(4),
						DateUtil.getTimestamp(_oResultSet.getLong(5)),
						DateUtil.getTimestamp(_oResultSet.getLong(6)),
						DateUtil.getTimestamp(_oResultSet.getLong(7)),
						DateUtil.getTimestamp(_oResultSet.getLong(8)),
						DateUtil.getTimestamp(_oResultSet.getLong(9)),
						_oResultSet.getInt(10),
						_oResultSet.getLong(11),
						_oResultSet.getInt(12),
						_oResultSet.getInt(13),
						bError,
						bWarn,
						_oResultSet.getString(16),
						bEvalViews,
						_oResultSet.getString(18),
						DateUtil.getTimestamp(_oResultSet.getLong(19)),
						oExitVal,
						_oResultSet.getString(21),
						_oResultSet.getLong(22),
						_oResultSet.getInt(23),
						_oResultSet.getLong(24),
						_oResultSet.getInt(25),
						_oResultSet.getInt(26),
						_oResultSet.getInt(27),
						_oResultSet.getInt(28),
						_oResultSet.getString(29),
						_oResultSet.getString(30),
						_oResultSet.getString(31),
						_oResultSet.getString(32),
						_oResultSet.getTimestamp(33),
						_oResultSet.getInt(34),
						_oResultSet.getString(35)));
			}//end last loop
		}//end try
		finally
		{
			close();
		}
		// An empty list means no run matched or the user may not see it.
		return oList;
	}//end execute method
}
