/*
 * Reads and updates partition rows in Schema.PARTITION and the user-to-partition links in
 * Schema.USER_PARTITION. It turns their coded integer columns into WbMgrDetail or WbMgrInfo
 * objects and writes the same codes back. Every method runs one statement on the caller's
 * DbConnection and closes that statement in a finally block. It never closes the connection and
 * never commits, so transaction handling stays with the caller. The readers and writers share
 * several codes: ifreeze and ifreezelocal hold THAW or FROZEN, ischedenabled holds 1 or 2, and
 * bUseRemoteAgents uses 1 and 3 as meaningful values.
 */
package dranovel.jobserver.core.flow;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.DbPropUtil;
import dranovel.jobserver.util.Schema;
import dranovel.jobserver.util.SeqKeeper;

/**
 * Has no instance fields, so one instance can serve any number of callers; all state lives in the
 * database and in the connection each call receives.
 */
public class PersWbMaster
{

	/**
	 * Freeze codes stored in ifreeze and ifreezelocal. The readers map only THAW to "not frozen",
	 * so a stored 0 (also what getInt returns for SQL NULL) reads back as frozen.
	 */
	public static final int THAW = 1;
	public static final int FROZEN = 2;

	/**
	 * Collects the partition ids linked to one user as boxed Longs in a raw list, in the order the
	 * database returns them. The list is empty when the user has no links, and a repeated link row
	 * yields a repeated id.
	 */
	public ArrayList getPartitionUserList(DbConnection con, String stUsername) throws SQLException
	{
		PreparedStatement stmt = null;
		long idPartition = 0;
		ArrayList pList = new ArrayList();
		String s = "SELECT idpartition from " + Schema.USER_PARTITION + "  WHERE stusername=?";
		try
		{
			stmt = con.getJdbcConnection().prepareStatement(s);
			stmt.setString(1, stUsername);
			java.sql.ResultSet rs = stmt.executeQuery();
			while (rs.next())
			{
				idPartition = rs.getLong(1);
				pList.add(new Long(idPartition));
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
		return pList;

	}

	public ArrayList<WbMgrDetail> getWbMgrDetailList(DbConnection con) throws SQLException
	{
		return getWbMgrDetailList(con, null);
	}

	/**
	 * Builds one WbMgrDetail per partition row. Local scheduler size and local freeze are not
	 * selected here, unlike getWbMgrDetail, so those fields keep whatever the constructor gives
	 * them.
	 */
	public ArrayList<WbMgrDetail> getWbMgrDetailList(DbConnection con, String stUsername) throws SQLException
	{
		PreparedStatement stmt = null;
		long idGrp = 0;
		int iSize = 0;
		int iSchedSize = 1;
		int iSchedEnabled = 1;
		int iFrozen = FROZEN;
		int iUseSchedulerGrpTp = 0;
		int iGrpTp = 0;
		String stGrpAlert = null;
		int mesosQType = 0;
		boolean remote = false;
		boolean local = false;
		int mesosCpu = 1;
		int ExtJvmMaxMem = 0;
		String stName = null;
		String s = null;


		ArrayList<WbMgrDetail> jpList = new ArrayList<WbMgrDetail>();
		// A null username or "admin" selects every partition, ordered by id. Any other name joins
		// through the user links and returns only that user's partitions, with no ORDER BY, so
		// their order is up to the database.
		if (stUsername == null || stUsername.equals("admin"))
		{
			s = "SELECT stname, id, isize, ischedsize, ischedenabled, ifreeze, stjobalertaddresses, tExtJvmMode, iExtJvmMaxMem, stOtherJvmOptions, bUseRemoteAgents, iMesosCpu, tMesosQType FROM " + Schema.PARTITION + " ORDER BY id";
		}
		else
		{
			s = "SELECT stname, id, isize, ischedsize, ischedenabled, ifreeze, stjobalertaddresses, tExtJvmMode, iExtJvmMaxMem, stOtherJvmOptions, bUseRemoteAgents, iMesosCpu, tMesosQType FROM " + Schema.PARTITION + " p, " +
						Schema.USER_PARTITION + " up";
			s += " WHERE up.idPartition=p.id ";
			s += "AND up.stUsername=?";
		}

		try
		{
			stmt = con.getJdbcConnection().prepareStatement(s);
			// Repeats the test above so that the username is bound only when the query has a
			// placeholder. If the two conditions drift apart, the statement fails to execute.
			if (stUsername != null && !stUsername.equals("admin"))
				stmt.setString(1, stUsername);
			java.sql.ResultSet rs = stmt.executeQuery();
			while (rs.next())
			{
				stName = rs.getString(1);
				idGrp = rs.getLong(2);
				iSize = rs.getInt(3);
				iSchedSize = rs.getInt(4);
				iSchedEnabled = rs.getInt(5);
				// ischedenabled uses 2 for disabled; every other value means enabled. Example: 2
				// gives iSchedEnabled 0 and false in the object; 1, 0 or NULL gives true.
				if (iSchedEnabled == 2)
				{
					iSchedEnabled = 0;
				}
				else
				{
					iSchedEnabled = 1;
				}
				iFrozen = rs.getInt(6);
				// Example: ifreeze 1 (THAW) gives iFrozen 0 and "not frozen"; 2, 0 or NULL gives 1
				// and "frozen".
				if (iFrozen == THAW)
				{
					iFrozen = 0;
				}
				else
				{
					iFrozen = 1;
				}
				stGrpAlert = rs.getString(7);
				iUseSchedulerGrpTp = rs.getInt(8);
				ExtJvmMaxMem = rs.getInt(9);
				String otherOpts = rs.getString(10);
				int isRemote = rs.getInt(11);
				// bUseRemoteAgents code 1 means remote, 3 means local, and anything else means
				// neither. Both flags are assigned on every branch, so one row's value cannot
				// carry over into the next row.
				if (isRemote == 1)
				{
					remote = true;
					local = false;
				}
				else
				{
					if (isRemote == 3)
					{
						local = true;
						remote = false;
					}
					else
					{
						local = false;
						remote = false;
					}
				}
				mesosCpu = rs.getInt(12);
				mesosQType = rs.getInt(13);
				// Argument order here differs from WbMgrInfo's constructor. remote comes before
				// the alert address, local follows otherOpts, and mesosQType precedes mesosCpu, so
				// a swap of same-typed ints would compile silently.
				WbMgrDetail wbMgrDetail = new WbMgrDetail(stName, 
                                              idGrp, 
                                              iSize, 
                                              iSchedSize, 
                                              iSchedEnabled != 0, 
                                              iFrozen != 0, 
                                              remote, 
                                              stGrpAlert, 
                                              iUseSchedulerGrpTp, 
                                              ExtJvmMaxMem, 
                                              otherOpts, 
                                              local, 
                                              mesosQType, 
                                              mesosCpu);
				jpList.add(wbMgrDetail);
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
		return jpList;
	}

	/**
	 * Passing a null username makes the overload below return every partition, ordered by id.
	 */
	public ArrayList<WbMgrInfo> getWbMgrInfoList(DbConnection con) throws SQLException
	{
		return getWbMgrInfoList(con, null);
	}

	/**
	 * Builds one WbMgrInfo per partition row, using the same username filter as
	 * getWbMgrDetailList. It also reads the local scheduler size and the local freeze flag.
	 */
	public ArrayList<WbMgrInfo> getWbMgrInfoList(DbConnection con, String stUsername) throws SQLException
	{
		PreparedStatement stmt = null;
		long idGrp = 0;
		int iSize = 0;
		int iLocalSchedSize = 0;
		int iSchedSize = 1;
		int iSchedEnabled = 1;
		int iFrozen = FROZEN;
		String stGrpAlert = null;
		String stName = null;
		String s;
		int maxSize = 0; // local size
		boolean isRemote = false;
		boolean local = false;
		int localFrozen = 0;
		WbMgrInfo jInfo = null;

		int mesosCpu = 1;
		int ExtJvmMaxMem = 0;

		int mesosQType = 0;

		ArrayList<WbMgrInfo> jpList = new ArrayList<WbMgrInfo>();
		if (stUsername == null || stUsername.equals("admin"))
		{
			s = "SELECT stname, id, isize, ischedsize, ischedenabled, ifreeze, ilocalschedsize, buseremoteagents, ifreezelocal, iMesosCpu, tMesosQType, iExtJvmMaxMem FROM " +
					Schema.PARTITION + " ORDER BY id";
		}
		else
		{
			s = "SELECT stname, id, isize, ischedsize, ischedenabled, ifreeze, ilocalschedsize, buseremoteagents, ifreezelocal, iMesosCpu, tMesosQType, iExtJvmMaxMem FROM " +
					Schema.PARTITION + " p, " +
					Schema.USER_PARTITION + " up";
			s += " WHERE up.idPartition=p.id ";
			s += "AND up.stUsername=?";
		}

		try
		{
			// Declared outside the loop and overwritten from column 8 on each row.
			int isRemoteInt = 0;
			stmt = con.getJdbcConnection().prepareStatement(s);
			if (stUsername != null && !stUsername.equals("admin"))
				stmt.setString(1, stUsername);
			java.sql.ResultSet rs = stmt.executeQuery();
			while (rs.next())
			{
				stName = rs.getString(1);
				idGrp = rs.getLong(2);
				iSize = rs.getInt(3);
				iSchedSize = rs.getInt(4);
				iSchedEnabled = rs.getInt(5);
				if (iSchedEnabled == 2)
				{
					iSchedEnabled = 0;
				}
				else
				{
					iSchedEnabled = 1;
				}
				iFrozen = rs.getInt(6);
				if (iFrozen == THAW)
				{
					iFrozen = 0;
				}
				else
				{
					iFrozen = 1;
				}
				// Column 7 is ilocalschedsize; it goes to the constructor as its fourth argument,
				// ahead of the scheduler size.
				iLocalSchedSize = rs.getInt(7);
				isRemoteInt = rs.getInt(8);
				if (isRemoteInt == 1)
				{
					isRemote = true;
					local = false;
				}
				else
				{
					if (isRemoteInt == 3)
					{
						local = true;
						isRemote = false;
					}
					else
					{
						local = false;
						isRemote = false;
					}
				}
				// ifreezelocal follows the same rule as ifreeze: only THAW counts as not frozen.
				localFrozen = rs.getInt(9);
				if (localFrozen == THAW)
				{
					localFrozen = 0;
				}
				else
				{
					localFrozen = 1;
				}
				mesosCpu = rs.getInt(10);
				mesosQType = rs.getInt(11);
				ExtJvmMaxMem = rs.getInt(12);
				jInfo = new WbMgrInfo(stName, 
                      idGrp, 
                      iSize,
                      iLocalSchedSize,
                      iSchedSize, 
                      iSchedEnabled != 0, 
                      iFrozen != 0, 
                      isRemote, 
                      localFrozen != 0, 
                      local, 
                      mesosCpu, 
                      mesosQType, 
                      ExtJvmMaxMem);
				// For a locally frozen partition the effective maximum size is forced to 0 after
				// construction. Only this list method does that; getWbMgrInfo by id does not.
				if (localFrozen != 0)
					jInfo.setMaxEffSize(0);

				jpList.add(jInfo);
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
		return jpList;
	}


	/**
	 * Reads one partition by id and returns null when no row matches. The id is concatenated into
	 * the SQL as a long, and the column order differs from the list query: id comes first and
	 * stname third.
	 */
	public WbMgrInfo getWbMgrInfo(DbConnection con, long idgrpId) throws SQLException
	{
		Statement stmt = null;
		long idGrp = 0;
		int iSize = 0;
		int iSchedSize = 1;
		int iSchedEnabled = 1;
		int iFrozen = FROZEN;
		String stName = null;
		String s;

		boolean local = false;
		boolean localMode = false;
		int localSchedSize = 1;
		int iLocalMaxSize = 0;
		int localFrz = 0;

		int mesosCpu = 1;
		int ExtJvmMaxMem = 0;

		int mesosQType = 0;
		WbMgrInfo jpInfo = null;

		s = "SELECT id, isize, stname, ischedsize, ischedenabled, ifreeze, ilocalschedSize, buseremoteagents, ifreezelocal, iMesosCpu, tMesosQType, iExtJvmMaxMem FROM " +
				Schema.PARTITION + " where id=" + idgrpId;
		try
		{

			stmt = con.getJdbcConnection().createStatement();
			java.sql.ResultSet rs = stmt.executeQuery(s);
			if (rs.next())
			{
				idGrp = rs.getLong(1);
				iSize = rs.getInt(2);
				stName = rs.getString(3);
				iSchedSize = rs.getInt(4);
				iSchedEnabled = rs.getInt(5);
				if (iSchedEnabled == 2)
				{
					iSchedEnabled = 0;
				}
				else
				{
					iSchedEnabled = 1;
				}
				iFrozen = rs.getInt(6);
				if (iFrozen == THAW)
				{
					iFrozen = 0;
				}
				else
				{
					iFrozen = 1;
				}

				localSchedSize = rs.getInt(7);
				// Code 1 sets localMode, which fills the constructor's eighth argument, the slot
				// the list method fills with isRemote. Code 3 sets local. Any other code leaves
				// both at their initial false, because this method handles one row only.
				localMode = false;

				int isRemoteInt = rs.getInt(8);

				if (isRemoteInt == 1)
				{
					localMode = true;
					local = false;
				}
				else
				{
					if (isRemoteInt == 3)
					{
						local = true;
						localMode = false;
					}
				}

				// localFrz maps ifreezelocal like the other freeze columns: THAW becomes 0,
				// anything else becomes 1.
				localFrz = rs.getInt(9);
				if (localFrz == THAW)
				{
					localFrz = 0;
				}
				else
				{
					localFrz = 1;
				}
				mesosCpu = rs.getInt(10);
				mesosQType = rs.getInt(11);
				ExtJvmMaxMem = rs.getInt(12);
				jpInfo = new WbMgrInfo(stName, 
                    idGrp, 
                    iSize, 
                    localSchedSize, 
                    iSchedSize, 
                    iSchedEnabled != 0, 
                    iFrozen != 0, 
                    localMode, 
                    localFrz != 0, 
                    local, 
                    mesosCpu, 
                    mesosQType, 
                    ExtJvmMaxMem);

			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
		return jpInfo;
	}

	/**
	 * Looks up a partition by name and returns null when none matches. If several rows share the
	 * name, only the first returned one is used.
	 */
	public WbMgrDetail getWbMgrDetail(DbConnection con, String name) throws SQLException
	{
		PreparedStatement stmt = null;
		long idGrp = 0;
		int iSize = 0;
		int iSchedSize = 1;
		int iSchedEnabled = 1;
		int iFrozen = FROZEN;
		String stName = null;
		String s = null;
		int mesosCpu = 1;
		int ExtJvmMaxMem = 0;
		String stGrpAlert = null;
		String otherOpts = null;
		int iUseSchedulerGrpTp = 0;
		int maxSize = 0; // local size
		boolean isRemote = false;
		boolean local = false;
		boolean localFrozen = true;
		WbMgrDetail jpDetail = null;
		int mesosQType = 0;

		s = "SELECT id, isize, stname, ischedsize, ischedenabled, ifreeze, stjobalertaddresses, tExtJvmMode, iExtJvmMaxMem, stOtherJvmOptions, bUseRemoteAgents, ilocalschedsize, ifreezelocal, iMesosCpu, tMesosQType FROM " +
				Schema.PARTITION + " where stname=?";
		try
		{

			stmt = con.getJdbcConnection().prepareStatement(s);
			stmt.setString(1, name);
			java.sql.ResultSet rs = stmt.executeQuery();
			// Besides the constructor fields, this row also carries ilocalschedsize and
			// ifreezelocal; they are applied through setters after construction.
			if (rs.next())
			{
				idGrp = rs.getLong(1);
				iSize = rs.getInt(2);
				stName = rs.getString(3);
				iSchedSize = rs.getInt(4);
				iSchedEnabled = rs.getInt(5);
				if (iSchedEnabled == 2)
				{
					iSchedEnabled = 0;
				}
				else
				{
					iSchedEnabled = 1;
				}
				iFrozen = rs.getInt(6);
				if (iFrozen == THAW)
				{
					iFrozen = 0;
				}
				else
				{
					iFrozen = 1;
				}

				stGrpAlert = rs.getString(7);
				iUseSchedulerGrpTp = rs.getInt(8);
				ExtJvmMaxMem = rs.getInt(9);
				otherOpts = rs.getString(10);

				int isRemoteInt = rs.getInt(11);
				// Only codes 1 and 3 change the flags; any other code keeps both false from their
				// declarations.
				if (isRemoteInt == 1)
				{
					isRemote = true;
					local = false;
				}
				else
				{
					if (isRemoteInt == 3)
					{
						local = true;
						isRemote = false;
					}
				}

				maxSize = rs.getInt(12);
				// Computed directly as a boolean: any stored value other than THAW, including 0
				// from NULL, means locally frozen.
				localFrozen = (rs.getInt(13) != THAW);
				mesosCpu = rs.getInt(14);
				mesosQType = rs.getInt(15);
				jpDetail = new WbMgrDetail(stName, 
                                    idGrp, 
                                    iSize, 
                                    iSchedSize, 
                                    iSchedEnabled != 0, 
                                    iFrozen != 0, 
                                    isRemote, 
                                    stGrpAlert, 
                                    iUseSchedulerGrpTp, 
                                    ExtJvmMaxMem, 
                                    otherOpts, 
                                    local, 
                                    mesosQType, 
                                    mesosCpu);
				jpDetail.setLocalMaxSize(maxSize);
				jpDetail.setLocalFrozen(localFrozen);
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
		return jpDetail;
	}

	/**
	 * Same mapping as the by-name lookup, but it matches on the numeric id, which is concatenated
	 * into the SQL text.
	 */
	public WbMgrDetail getWbMgrDetail(DbConnection con, long idgrpId) throws SQLException
	{
		Statement stmt = null;
		long idGrp = 0;
		int iSize = 0;
		int iSchedSize = 1;
		int iSchedEnabled = 1;
		int iFrozen = FROZEN;
		String stName = null;
		String s = null;

		int mesosCpu = 1;
		int ExtJvmMaxMem = 0;

		String stGrpAlert = null;
		String otherOpts = null;
		int iUseSchedulerGrpTp = 0;
		int maxSize = 0; // local size
		boolean isRemote = false;
		boolean local = false;
		boolean localFrozen = true;
		WbMgrDetail jpDetail = null;
		int mesosQType = 0;

		s = "SELECT id, isize, stname, ischedsize, ischedenabled, ifreeze, stjobalertaddresses, tExtJvmMode, iExtJvmMaxMem, stOtherJvmOptions, bUseRemoteAgents, ilocalschedsize, ifreezelocal, iMesosCpu, tMesosQType FROM " +
				Schema.PARTITION + " where id=" + idgrpId;
		try
		{

			stmt = con.getJdbcConnection().createStatement();
			java.sql.ResultSet rs = stmt.executeQuery(s);
			if (rs.next())
			{
				// 2 - 1 is column 1, the id column, as in the by-name lookup.
				idGrp = rs.getLong(2 - 1);
				iSize = rs.getInt(2);
				stName = rs.getString(3);
				iSchedSize = rs.getInt(4);
				iSchedEnabled = rs.getInt(5);
				if (iSchedEnabled == 2)
				{
					iSchedEnabled = 0;
				}
				else
				{
					iSchedEnabled = 1;
				}
				iFrozen = rs.getInt(6);
				if (iFrozen == THAW)
				{
					iFrozen = 0;
				}
				else
				{
					iFrozen = 1;
				}

				stGrpAlert = rs.getString(7);
				iUseSchedulerGrpTp = rs.getInt(8);
				ExtJvmMaxMem = rs.getInt(9);
				otherOpts = rs.getString(10);

				int isRemoteInt = rs.getInt(11);
				if (isRemoteInt == 1)
				{
					isRemote = true;
					local = false;
				}
				else
				{
					if (isRemoteInt == 3)
					{
						local = true;
						isRemote = false;
					}
				}

				maxSize = rs.getInt(12);
				localFrozen = (rs.getInt(13) != THAW);
				mesosCpu = rs.getInt(14);
				mesosQType = rs.getInt(15);
				jpDetail = new WbMgrDetail(stName, 
                                    idGrp, 
                                    iSize, 
                                    iSchedSize, 
                                    iSchedEnabled != 0, 
                                    iFrozen != 0, 
                                    isRemote, 
                                    stGrpAlert, 
                                    iUseSchedulerGrpTp, 
                                    ExtJvmMaxMem, 
                                    otherOpts, 
                                    local, 
                                    mesosQType, 
                                    mesosCpu);
				jpDetail.setLocalMaxSize(maxSize);
				jpDetail.setLocalFrozen(localFrozen);
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
		return jpDetail;
	}

	/**
	 * Writes the agent-mode code and the external JVM memory together. Readers treat code 1 as
	 * remote, 3 as local and any other value as neither.
	 */
	public void setClusterType(DbConnection con, long idGrp, int remoteJvm, int ExtJvmMaxMem) throws SQLException
	{

		Statement stmt = null;
		String s = "UPDATE " + Schema.PARTITION +
					" SET bUseRemoteAgents=" + remoteJvm + ", iExtJvmMaxMem=" + ExtJvmMaxMem + " where id=" + idGrp;
		try
		{
			stmt = con.getJdbcConnection().createStatement();
			stmt.execute(s);
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Overwrites only ischedsize for the given id; if no row has that id, nothing changes and no
	 * error is raised.
	 */
	public void setSchedulerSize(DbConnection con, long idGrp, int iSchedSize) throws SQLException
	{

		Statement stmt = null;
		String s = "UPDATE " + Schema.PARTITION +
					" SET ischedsize=" + iSchedSize + " where id=" + idGrp;
		try
		{
			stmt = con.getJdbcConnection().createStatement();
			stmt.execute(s);
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}

	}

	/**
	 * Writes 1 for enabled and 2 for disabled, the same codes the readers decode. Example: false
	 * gives ischedenabled=2, which reads back as disabled.
	 */
	public void setSchedulerState(DbConnection con, long idGrp, boolean isEnabled) throws SQLException
	{

		Statement stmt = null;
		int schedFlag = 1;
		if (!isEnabled)
			schedFlag = 2;


		String s = "UPDATE " + Schema.PARTITION +
					" SET ischedenabled=" + schedFlag + " where id=" + idGrp;
		try
		{
			stmt = con.getJdbcConnection().createStatement();
			stmt.execute(s);
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}

	}


	/**
	 * The address text is bound as a parameter, so any characters it contains stay data; only the
	 * numeric id is concatenated.
	 */
	public void setAlertAddresses(DbConnection con, long grpId, String alert) throws SQLException
	{

		PreparedStatement stmt = null;

		String s = "UPDATE " + Schema.PARTITION +
					" SET stjobalertaddresses=? where id=" + grpId;
		try
		{
			stmt = con.getJdbcConnection().prepareStatement(s);
			stmt.setString(1, alert);
			stmt.execute();
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}

	}

	/**
	 * Builds an UPDATE that sets only the columns whose isSet flag is true. delim is empty before
	 * the first assignment and a comma after it. Example: alert addresses plus ExtJvmMaxMem 512
	 * for group 7 gives "SET stjobalertaddresses=?, iExtJvmMaxMem=512 WHERE id=7". Numeric values
	 * are concatenated, while text values become placeholders bound later.
	 */
	public void setAttributes(DbConnection con, WbMgrDetail grpDetail) throws SQLException
	{
		PreparedStatement stmt = null;
		String s = "UPDATE " + Schema.PARTITION +
					" SET";
		String delim = "";
		String ss = null;
		if (grpDetail.isSetAlertAddresses())
		{
			s += " stjobalertaddresses=?";
			delim = ",";
		}

		if (grpDetail.isSetExtJvmMode())
		{
			s += delim + " tExtJvmMode=" + grpDetail.getExtJvmMode();
			delim = ",";
		}

		if (grpDetail.isSetExtJvmMaxMem())
		{
			s += delim + " iExtJvmMaxMem=" + grpDetail.getExtJvmMaxMem();
			delim = ",";
		}

		// The Mesos memory size is stored in the same iExtJvmMaxMem column as the external JVM
		// maximum memory (the same field of the detail), so it is written once.
		if (grpDetail.isSetMesosMemSize() && !grpDetail.isSetExtJvmMaxMem())
		{
			s += delim + " iExtJvmMaxMem=" + grpDetail.getMesosMemSize();
			delim = ",";
		}
		if (grpDetail.isSetMesosQueueType())
		{
			s += delim + " tMesosQType=" + grpDetail.getMesosQueueType();
			delim = ",";
		}

		if (grpDetail.isSetMesosCpuSize())
		{
			s += delim + " iMesosCpu=" + grpDetail.getMesosCpuSize();
			delim = ",";
		}


		if (grpDetail.isSetOtherJvmOptions())
		{
			// The options text is cut to 128 characters by DbPropUtil before binding. delim needs
			// no update because this is the last column appended.
			ss = DbPropUtil.trimField(grpDetail.getOtherJvmOptions(), 128);
			s += delim + " stOtherJvmOptions=?";
		}


		s += " WHERE id=" + grpDetail.getGrpId();

		try
		{
			stmt = con.getJdbcConnection().prepareStatement(s);
			// bind the text columns in the order they appear in the statement
			int idx = 1;
			// The placeholders always appear with alert addresses first, so idx tracks them. With
			// both set, the alert binds at 1 and the options at 2; with only options set, the
			// options bind at 1.
			if (grpDetail.isSetAlertAddresses())
				stmt.setString(idx++, grpDetail.getAlertAddresses());
			if (grpDetail.isSetOtherJvmOptions())
				stmt.setString(idx++, ss);
			stmt.execute();
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}

	}

	/**
	 * Marks the partition frozen by writing FROZEN to ifreeze; thaw writes THAW, the only value
	 * the readers treat as unfrozen.
	 */
	public void freeze(DbConnection con, long grpId) throws SQLException
	{

		Statement stmt = null;
		String s = "UPDATE " + Schema.PARTITION + " SET ifreeze=" + FROZEN + " where id=" + grpId;
		try
		{
			stmt = con.getJdbcConnection().createStatement();
			stmt.execute(s);
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}

	}

	public void thaw(DbConnection con, long grpId) throws SQLException
	{
		Statement stmt = null;

		String s = "UPDATE " + Schema.PARTITION + " SET ifreeze=" + THAW + " where id=" + grpId;
		try
		{
			stmt = con.getJdbcConnection().createStatement();
			stmt.execute(s);
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}

	}

	/**
	 * Same as freeze, but for ifreezelocal. getWbMgrInfoList reports a partition frozen here with
	 * an effective maximum size of 0.
	 */
	public void freezeLocal(DbConnection con, long grpId) throws SQLException
	{

		Statement stmt = null;
		String s = "UPDATE " + Schema.PARTITION + " SET ifreezelocal=" + FROZEN +
					" where id=" + grpId;
		try
		{
			stmt = con.getJdbcConnection().createStatement();
			stmt.execute(s);
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}

	}

	public void thawLocal(DbConnection con, long grpId) throws SQLException
	{
		Statement stmt = null;

		String s = "UPDATE " + Schema.PARTITION + " SET ifreezelocal=" + THAW + " where id=" + grpId;
		try
		{
			stmt = con.getJdbcConnection().createStatement();
			stmt.execute(s);
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}

	}


	/**
	 * Sets the pool size and the local scheduler size in one statement, so both change together or
	 * not at all.
	 */
	public void setMaxPoolSize(DbConnection con, long grpId, int size, int localSize) throws SQLException
	{
		Statement stmt = null;
		String s = "UPDATE " + Schema.PARTITION +
					" SET ilocalschedsize=" + localSize + ", isize=" + size + " where id=" + grpId;
		try
		{
			stmt = con.getJdbcConnection().createStatement();
			stmt.execute(s);
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}

	}


	/**
	 * Inserts a new partition row and returns its id. Columns not named in the INSERT, such as
	 * ischedenabled and bUseRemoteAgents, get their table defaults.
	 */
	public long createJP(DbConnection con, String stJobProfileName, int iPoolSize, int localPoolSize, int iSchedSize, boolean
							 isSchedEnabEnabled) throws SQLException
	{
		PreparedStatement stmt = null;
		long grpId = -1;
		// The row starts with ifreeze THAW (1), or FROZEN (2) when the boolean argument is true.
		int iFrozen = 1;
		if (isSchedEnabEnabled)
			iFrozen = 2;
		// The id is taken from SeqKeeper before the INSERT runs. If the INSERT throws, the
		// exception propagates and the id is not returned.
		grpId = SeqKeeper.getNextSeq(con, 6);
		// Only the name is bound as a parameter; the id and the sizes are concatenated as numbers.
		String s = "INSERT INTO " + Schema.PARTITION +
					" (id,stname,isize, ilocalschedsize, iSchedSize,ifreeze) VALUES (" + grpId + ",?," + iPoolSize +
					"," + localPoolSize + "," + iSchedSize + "," + iFrozen + ")";
		try
		{
			stmt = con.getJdbcConnection().prepareStatement(s);
			stmt.setString(1, stJobProfileName);
			stmt.execute();
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
		return grpId;
	}


	/**
	 * Removes only the partition row. Links in Schema.USER_PARTITION and jobs pointing at the id
	 * are not touched here; isJpDeletable reports whether any job still references the id.
	 */
	public void deleteJP(DbConnection con, long grpId) throws SQLException
	{
		Statement stmt = null;
		String s = "DELETE FROM " + Schema.PARTITION + " WHERE id=" + grpId;
		try
		{
			stmt = con.getJdbcConnection().createStatement();
			stmt.execute(s);
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Returns true only when no row in Schema.JOB has iresourcegrp equal to grpId. Finding the
	 * first matching row is enough to answer false.
	 */
	public boolean isJpDeletable(DbConnection con, long grpId) throws SQLException
	{
		Statement stmt = null;
		long idJob = 0;
		int iActive = 0;
		int iFailed = 1;
		int iEnabled = 1;
		String s = null;
		boolean rv;
		s = "SELECT idjob FROM " + Schema.JOB + " WHERE iresourcegrp=" + grpId;




		try
		{
			stmt = con.getJdbcConnection().createStatement();
			java.sql.ResultSet rs = stmt.executeQuery(s);
			if (rs.next())
			{
				rv = false;
			}
			else
			{
				rv = true;
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
		return rv;
	}

}
