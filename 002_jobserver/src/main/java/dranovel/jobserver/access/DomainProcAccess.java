/*
 * Manages partitions by relaying changes and queries between the remote job server interface and
 * the database. Most update methods ending in TX first ask the remote server. A result of 0 logs
 * the action and returns, and -2 raises an error. Any other result falls through to a direct
 * database update inside its own transaction. Methods ending in RO read either from the server or
 * from the database; some fall back to the database when the server throws ServerStateException.
 * Database access in each method shown gets a connection from RemoteAppResourceProxy and closes it
 * in a finally block, and a RemoteException flags the server interface for reset before being
 * wrapped in ServerTxException.
 */
package dranovel.jobserver.access;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.flow.AgentInfo;
import dranovel.jobserver.core.flow.GroupPartitionEmailCache;
import dranovel.jobserver.core.flow.NodeEngineStatusTable;
import dranovel.jobserver.core.flow.PersNodeManager;
import dranovel.jobserver.core.flow.PersWbMaster;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.core.flow.SystemDetails;
import dranovel.jobserver.core.flow.SystemEmailCache;
import dranovel.jobserver.core.flow.WbMgrDetail;
import dranovel.jobserver.core.flow.WbMgrInfo;
import dranovel.jobserver.core.flow.WbStateInfo;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.core.view.AdvPartitionModel;
import dranovel.jobserver.mesos.MesosJobRunInfo;
import dranovel.jobserver.mesos.MesosSlaveRunInfo;
import dranovel.jobserver.server.EJServerInf;
import dranovel.jobserver.util.ResourceFactory;

public class DomainProcAccess 
{
	/**
	 * Value for the `from` argument of getDpInfoListRO(int) and getDpInfoRO. Those methods test
	 * only for SERVER_READ, so DB_READ and any other value read from the database.
	 */
	public static final int DB_READ = 1;
	public static final int SERVER_READ = 2;

	/**
	 * Cluster modes passed to updateClusterTypeTX, which turns them into the numeric codes it
	 * stores.
	 */
	public enum ClusterType {LOCAL, AGENT, MESOS};
	
		
	/**
	 * Sets the pool size npi and the value fpi for partition id. The server is tried first, and
	 * the database is written only when the server returns neither 0 nor -2.
	 */
	public void updateSizeTX(long id, int npi, int fpi) throws ServerTxException
	{
		EJServerInf server = null;
		DbConnection dbConn;

		try
		{			
			server = RemoteAppResourceProxy.getInstance().getEJServerInf();

			// Caps fpi at npi before either path uses it, so the server and the database see the
			// same pair: npi=5, fpi=8 becomes 5 and 5, while npi=5, fpi=3 stays unchanged.
			if(fpi > npi)
			{// new pool size is greater than pool increment
				fpi = npi;
			}
			// Result 0 ends the method after logging, -2 throws, and anything else continues to
			// the database block below.
			int res = server.setMaxPoolSize(id, npi, fpi);
			if(res == 0)
			{// Success
				// Every update method here logs with action code 18; createTX uses 17 and deleteTX
				// uses 19.
				RemoteAppResourceProxy.getInstance().logAction(18, String.valueOf(id),  null);
				return;
			}
			else if(res == -2)
			{
				throw new ServerTxException("Server Container Internal failure trying to set size of DP id=" + id);
			}
			// any other result falls through to the database update
		}
		catch (RemoteException e)
		{
			// Flags the remote interface for reset so that a broken connection is not reused
			// silently; the error is still passed to the caller.
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		}
		catch (ContainerException e)
		{
			throw new ServerTxException(e);
		}
		
		
		
		
		dbConn = null;
		PersWbMaster pDP = new PersWbMaster();

		try
		{
			// Get a connection
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			// Auto-commit is turned off so the pool-size write is committed explicitly, and on
			// SQLException the catch below can roll it back.
			dbConn.getJdbcConnection().setAutoCommit(false);
			
			pDP.setMaxPoolSize(dbConn, id, npi, fpi);
			dbConn.getJdbcConnection().commit();
			// Logged only after the commit succeeds, so a failed database write leaves no action
			// log entry.
			RemoteAppResourceProxy.getInstance().logAction(18, String.valueOf(id),  null);
		}
		catch (SQLException e)
		{
			try
			{
				dbConn.getJdbcConnection().rollback();
			}
			catch (SQLException e1)
			{
				SysLog.getInstance().logError(e1);
			}
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}
	}
	
	
	/**
	 * Changes the cluster mode and grid flag of partition id. It uses the same server-first,
	 * database-fallback pattern as updateSizeTX, driven by the result of updateClusterTypeJp.
	 */
	public void updateClusterTypeTX(long id, DomainProcAccess.ClusterType clustType, int isGrid) throws ServerTxException
	{
		int res;
		
		try
		{			
			res = RemoteAppResourceProxy.getInstance().getEJServerInf().updateClusterTypeJp(id, clustType, isGrid);
			if(res == 0)
			{// Success
				RemoteAppResourceProxy.getInstance().logAction(18, String.valueOf(id),  null);
				return;
			}
			else if(res == -2)
			{
				throw new ServerTxException("Server Container Internal failure trying to change DP state id=" + id);
			}
			// any other result falls through to the database update
		}
		catch (RemoteException e)
		{
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		}
		catch (ContainerException e)
		{
			throw new ServerTxException(e);
		}
		
		
		
		
		DbConnection dbConn = null;
		PersWbMaster pDP = new PersWbMaster();

		try
		{
			// Get a connection
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			// stored codes: 1 = agent, 2 = local, 3 = mesos
			int clusterType = 2;
			
			// LOCAL keeps the default code 2. AGENT becomes 1 and MESOS becomes 3, so a null
			// clustType is also stored as 2.
			if (clustType == DomainProcAccess.ClusterType.AGENT)
			{//AGENT
				clusterType = 1;				
			}
			else if(clustType == DomainProcAccess.ClusterType.MESOS) {
				clusterType = 3;
			}
			
			pDP.setClusterType(dbConn, id, clusterType, isGrid);
			RemoteAppResourceProxy.getInstance().logAction(18, String.valueOf(id),  null);
		}
		catch (SQLException e)
		{
			try
			{
				dbConn.getJdbcConnection().rollback();
			}
			catch (SQLException e1)
			{
				SysLog.getInstance().logError(e1);
			}
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}
	}

	
	/**
	 * Thaws or freezes partition id through the server, or in the database when the server result
	 * is neither 0 nor -2.
	 */
	public void updateStateTX(long id, int state) throws ServerTxException
	{
		EJServerInf server = null;
		DbConnection dbConn;
		int res = 0;
		
		try
		{			
			server = RemoteAppResourceProxy.getInstance().getEJServerInf();	
			// Only state 1 thaws; every other value, for example 0 or 2, freezes.
			if(state == 1)
			{// thaw 
				res = server.thawJp(id);
			}
			else
			{// freeze
				res = server.freezeJp(id);
			}
			if(res == 0)
			{// Success
				RemoteAppResourceProxy.getInstance().logAction(18, String.valueOf(id),  null);
				return;
			}
			else if(res == -2)
			{
				throw new ServerTxException("Server Container Internal failure trying to change DP state id=" + id);
			}
			// any other result falls through to the database update
		}
		catch (RemoteException e)
		{
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		}
		catch (ContainerException e)
		{
			throw new ServerTxException(e);
		}

		dbConn = null;
		PersWbMaster pDP = new PersWbMaster();
		
		try
		{
			// Get a connection
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			dbConn.getJdbcConnection().setAutoCommit(false);
			// Repeats the state test of the server branch, so the database path makes the same
			// thaw/freeze choice.
			if(state == 1)
			{// thaw 
				pDP.thaw(dbConn, id);
			}
			else
			{// freeze
				pDP.freeze(dbConn, id);
			}
			dbConn.getJdbcConnection().commit();
			RemoteAppResourceProxy.getInstance().logAction(18, String.valueOf(id),  null);
		}
		catch (SQLException e)
		{
			try
			{
				dbConn.getJdbcConnection().rollback();
			}
			catch (SQLException e1)
			{
				SysLog.getInstance().logError(e1);
			}
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}
	}
	
	/**
	 * Same flow as updateStateTX but calls the local variants thawLocalJp/freezeLocalJp on the
	 * server and thawLocal/freezeLocal in the database.
	 */
	public void updateLocalStateTX(long id, int state) throws ServerTxException
	{
		EJServerInf server = null;
		DbConnection dbConn;
		int res = 0;
		
		try
		{			
			server = RemoteAppResourceProxy.getInstance().getEJServerInf();	
			if(state == 1)
			{// thaw 
				res = server.thawLocalJp(id);
			}
			else
			{// freeze
				res = server.freezeLocalJp(id);
			}
			if(res == 0)
			{// Success
				RemoteAppResourceProxy.getInstance().logAction(18, String.valueOf(id),  null);
				return;
			}
			else if(res == -2)
			{
				throw new ServerTxException("Server Container Internal failure trying to change DP state id=" + id);
			}
			// any other result falls through to the database update
		}
		catch (RemoteException e)
		{
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		}
		catch (ContainerException e)
		{
			throw new ServerTxException(e);
		}

		dbConn = null;
		PersWbMaster pDP = new PersWbMaster();
		
		try
		{
			// Get a connection
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			dbConn.getJdbcConnection().setAutoCommit(false);
			if(state == 1)
			{// thaw 
				pDP.thawLocal(dbConn, id);
			}
			else
			{// freeze
				pDP.freezeLocal(dbConn, id);
			}
			dbConn.getJdbcConnection().commit();
			RemoteAppResourceProxy.getInstance().logAction(18, String.valueOf(id),  null);
		}
		catch (SQLException e)
		{
			try
			{
				dbConn.getJdbcConnection().rollback();
			}
			catch (SQLException e1)
			{
				SysLog.getInstance().logError(e1);
			}
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}
	}

	/**
	 * Writes the partition attributes in det to the database, then pushes them to a running
	 * server, and commits only after the server calls return.
	 */
	public void updateAttributesTX(long id, WbMgrDetail det) throws ServerTxException
	{
		EJServerInf server = null;
		DbConnection dbConn = null;
		PersWbMaster pDP = null;

		try
		{			
			server = RemoteAppResourceProxy.getInstance().getEJServerInf();	
			// Get a connection
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			// Because the commit comes after the server calls, a RemoteException thrown by them
			// reaches the catch below, which rolls the uncommitted attribute write back.
			dbConn.getJdbcConnection().setAutoCommit(false);
			pDP = new PersWbMaster();
			pDP.setAttributes(dbConn, det);
			
			// A status other than 0 skips the cache and server updates, leaving only the database
			// write to be committed.
			if(server.getServerStatusAndWait() == 0)
			{// Server exists 
				if(det.isSetAlertAddresses())
				{// Update cached object group e-mail addresses
					ArrayList<String> grpAddrList = new ArrayList<String>();
					// Splits the comma-separated alert addresses into the list for the group
					// e-mail cache. StringTokenizer drops empty tokens and keeps surrounding
					// spaces, so "a,,b" gives [a, b] and "a, b" gives [a, " b"].
					StringTokenizer strTok =  new StringTokenizer(det.getAlertAddresses(), ",");
					while(strTok.hasMoreTokens())
					{
						grpAddrList.add(strTok.nextToken()); 
					}
					GroupPartitionEmailCache.getInstance().updatePartition(id, grpAddrList);
				}				
				// Update running partition
				server.updatePartitionAttributes(det);
			} 
			dbConn.getJdbcConnection().commit();

			RemoteAppResourceProxy.getInstance().logAction(18, String.valueOf(id),  "Attributes");
		}
		catch (SQLException e)
		{
			try
			{
				dbConn.getJdbcConnection().rollback();
			}
			catch (SQLException e1)
			{
				throw new ServerTxException(e);
			}
			throw new ServerTxException(e);
		}
		catch (RemoteException e)
		{
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			try
			{
				if (dbConn != null)
					dbConn.getJdbcConnection().rollback();
			}
			catch (SQLException e1)
			{
				SysLog.getInstance().logError(e1);
			}
			throw new ServerTxException(e);
		}
		catch (ContainerException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}
		
	}
	
	/**
	 * Creates a partition named name with size npi and returns its new id, or throws
	 * ServerTxException. The database row is inserted first; if the server is running, it also
	 * registers the partition, and the row is committed only after that.
	 */
	public long createTX(String name, int npi, boolean isCluster) throws ServerTxException
	{
		long id = -1;
		// Reads the default thread size through getSystemDetailsRO, which opens and closes its own
		// connection before this transaction starts.
		int tpi = getSystemDetailsRO().getDefaultThreadSize();
		EJServerInf ejServer = null;
		DbConnection dbConn = null;
		PersWbMaster pDP = null;

		try
		{
			ejServer = RemoteAppResourceProxy.getInstance().getEJServerInf();
			// Get a connection
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			dbConn.getJdbcConnection().setAutoCommit(false);
			pDP = new PersWbMaster();

			// npi is passed for both size arguments, so a new partition starts with its increment
			// equal to its size, for example 4 and 4.
			id = pDP.createJP(dbConn, name, npi, npi, tpi, isCluster);
			
			if(ejServer.getServerStatusAndWait() == 0)
			{// Server exists - start DP
				// Registers the new partition with the running server under the id just generated,
				// again passing npi twice.
				ejServer.addWbResourceGrp(id, name, npi, npi, isCluster);
				// Builds an attribute record that carries only the new id plus fixed initial field
				// values, so the server holds an attribute entry for the partition from the start.
				WbMgrDetail cachedDet = new WbMgrDetail(id, "", 0, -1, "");
				ejServer.createPartitionAttributes(cachedDet);
			}
			dbConn.getJdbcConnection().commit();
			RemoteAppResourceProxy.getInstance().logAction(17, String.valueOf(id),  null);
		}
		catch (SQLException e)
		{
			try
			{
				dbConn.getJdbcConnection().rollback();
			}
			catch (SQLException e1)
			{
				SysLog.getInstance().logError(e1);
			}
			throw new ServerTxException(e);
		}
		catch (RemoteException e)
		{
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			try
			{
				if (dbConn != null)
					dbConn.getJdbcConnection().rollback();
			}
			catch (SQLException e1)
			{
				SysLog.getInstance().logError(e1);
			}
			throw new ServerTxException(e);
		}
		catch (ContainerException e)
		{
			try
			{
				if (dbConn != null)
					dbConn.getJdbcConnection().rollback();
			}
			catch (SQLException e1)
			{
				SysLog.getInstance().logError(e1);
			}
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}

		return id;
	}
	
	/**
	 * Deletes partition id and returns a status: -2 when ping is not 2, -1 when isJpDeletable
	 * refuses, and otherwise the ping value 2, which means the row was deleted.
	 */
	public int deleteTX(long id) throws ServerTxException
	{
		int res;

		EJServerInf ejServer = null;

		DbConnection dbConn = null;
		PersWbMaster pDP = null;

		try
		{
			// Test that server is available.
			ejServer = RemoteAppResourceProxy.getInstance().getEJServerInf();
			// ping must return 2 to proceed; no database work is done for any other value.
			res = ejServer.ping();
		
			if(res != 2)
			{// Server state prevents operation
				res = -2;
			}
			else
			{// Get a connection
				dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
				pDP = new PersWbMaster();
				
				// The deletable check runs before auto-commit is turned off. The commit that
				// follows covers only the deleteJP writes.
				if(pDP.isJpDeletable(dbConn, id))
				{// DB - No runing jobs
					
					dbConn.getJdbcConnection().setAutoCommit(false);
					
					pDP.deleteJP(dbConn, id);
					dbConn.getJdbcConnection().commit();
					// On success res still holds 2 from ping, so callers see 2 rather than 0 as
					// the success value.
					RemoteAppResourceProxy.getInstance().logAction(19, String.valueOf(id),  null);
				}
				else
				{// Running job exists prevents delete
					res  = -1;
				}
			}
		}
		catch (SQLException e)
		{
			try
			{
				dbConn.getJdbcConnection().rollback();
			}
			catch (SQLException e1)
			{
				SysLog.getInstance().logError(e1);
			}
			throw new ServerTxException(e);
		}
		catch (RemoteException e)
		{
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			try
			{
				if (dbConn != null)
					dbConn.getJdbcConnection().rollback();
			}
			catch (SQLException e1)
			{
				SysLog.getInstance().logError(e1);
			}
			throw new ServerTxException(e);
		}
		catch (ContainerException e)
		{
			try
			{
				if (dbConn != null)
					dbConn.getJdbcConnection().rollback();
			}
			catch (SQLException e1)
			{
				SysLog.getInstance().logError(e1);
			}
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}

		return res;
	}


	/**
	 * Returns the raw list that PersWbMaster builds for the partition named name, read from the
	 * database only.
	 */
	public ArrayList getPartitionUserList(String name) throws ServerTxException
	{
		DbConnection dbConn = null;
		PersWbMaster pDP = new PersWbMaster();

		try
		{
			// Get a connection
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			
			ArrayList list = pDP.getPartitionUserList(dbConn, name);

			return list;
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}
	}

	
	/**
	 * Returns partition info from the server when from is SERVER_READ, otherwise from the
	 * database. The server branch returns null instead of throwing when the server reports a
	 * ServerStateException, so callers must handle null.
	 */
	public ArrayList<WbMgrInfo> getDpInfoListRO(int from) throws ServerTxException
	{
		EJServerInf ejServer = null;
		DbConnection dbConn = null;
		PersWbMaster pDP = null;
		
		if(from == SERVER_READ)
		{// READ DATA FROM SERVER
			try
			{
				ejServer = RemoteAppResourceProxy.getInstance().getEJServerInf();
				ArrayList<WbMgrInfo> list = ejServer.getWbMgrInfo();		
				return list;	
			}
			catch (RemoteException e)
			{
				RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
				throw new ServerTxException(e);
			}
			catch (ServerStateException e)
			{
				// Server not working, return null
				return null;
			}
			catch (ContainerException e)
			{
				throw new ServerTxException(e);
			}
		}
		else
		{// READ DATA FROM DATABASE
			dbConn = null;
			pDP = new PersWbMaster();

			try
			{
				// Get a connection
				dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
				
				ArrayList hand = pDP.getWbMgrInfoList(dbConn);

				return hand;
			}
			catch (SQLException e)
			{
				throw new ServerTxException(e);
			}
			finally
			{
				if (dbConn != null)
				{
					dbConn.close();
				}
			}
		}
	}

	/**
	 * Returns partition info sorted with WbMgrInfoComparator. It reads from the server when
	 * possible; on ServerStateException it rebuilds the list from the database instead.
	 */
	public List<WbMgrInfo> getDpInfoListWithAgentsRO() throws ServerTxException 
	{
		EJServerInf ejServer = null;
		List<WbMgrInfo> list = new ArrayList<WbMgrInfo>();
		DbConnection dbConn = null;
		PersWbMaster pDP = new PersWbMaster();
		// pNDP is used only in the database fallback below, to fill per-agent maximum run sizes.
		PersNodeManager pNDP = new PersNodeManager();
		
		try
		{
			ejServer = RemoteAppResourceProxy.getInstance().getEJServerInf();
			list = ejServer.getWbMgrInfo();	
			Collections.sort(list, new WbMgrInfoComparator());
			return list;
		}
		catch (RemoteException e)
		{
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		}
		catch (ServerStateException e)
		{
			try
			{
				// Get a connection
				dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
				
				list = pDP.getWbMgrInfoList(dbConn);
				// The maximum run size is added only on this database path, and only when
				// getMuftah reports a non-standard product; the server path returns whatever
				// getWbMgrInfo supplies.
				if(!ResourceFactory.getInstance().getMuftah().isStandardProduct())
				{// Only add max run size for non-standard products 
					pNDP.getAgentPartitionMaxRunSize(dbConn, list);
				}
				// Sorting both paths with the same comparator gives callers the same order
				// whichever source answered.
				Collections.sort(list, new WbMgrInfoComparator());
				return list;
			}
			catch (SQLException e1)
			{
				throw new ServerTxException(e1);
			}
			finally
			{
				if (dbConn != null)
				{
					dbConn.close();
				}
			}
		}
		catch (ContainerException e)
		{
			throw new ServerTxException(e);
		} 
	}

	
	/**
	 * Same server-first, sorted, database-fallback read as getDpInfoListWithAgentsRO, but without
	 * the agent run-size step.
	 */
	public ArrayList<WbMgrInfo> getDpInfoListRO() throws ServerTxException
	{
		EJServerInf ejServer = null;
		ArrayList<WbMgrInfo> list = new ArrayList<WbMgrInfo>();
		DbConnection dbConn = null;
		PersWbMaster pDP = new PersWbMaster();
		
		try
		{
			ejServer = RemoteAppResourceProxy.getInstance().getEJServerInf();
			list = ejServer.getWbMgrInfo();	
			Collections.sort(list, new WbMgrInfoComparator());
			return list;
		}
		catch (RemoteException e)
		{
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		}
		catch (ServerStateException e)
		{
			try
			{
				// Get a connection
				dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
				
				list = pDP.getWbMgrInfoList(dbConn);
				Collections.sort(list, new WbMgrInfoComparator());
				return list;
			}
			catch (SQLException e1)
			{
				throw new ServerTxException(e1);
			}
			finally
			{
				if (dbConn != null)
				{
					dbConn.close();
				}
			}
		}
		catch (ContainerException e)
		{
			throw new ServerTxException(e);
		}
	}
	
	/**
	 * Reads from the database only, returning the list getWbMgrInfoList selects for attr.
	 */
	public ArrayList getDpInfoListRO(String attr) throws ServerTxException
	{
		ArrayList list = new ArrayList();
		DbConnection dbConn = null;
		PersWbMaster pDP = new PersWbMaster();

		try
		{
			// Get a connection
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			
			list = pDP.getWbMgrInfoList(dbConn, attr);

			return list;
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}
	}

	/**
	 * Returns one partition's info from the server when from is SERVER_READ, otherwise from the
	 * database. Unlike the list variant, it has no catch that turns ServerStateException into
	 * null.
	 */
	public WbMgrInfo getDpInfoRO(long id, int from) throws ServerTxException
	{		
		EJServerInf ejServer = null;
		DbConnection dbConn = null;
		PersWbMaster pDP = null;

		if(from == SERVER_READ)
		{// READ DATA FROM SERVER
			try
			{
				ejServer = RemoteAppResourceProxy.getInstance().getEJServerInf();
				
				WbMgrInfo info = ejServer.getWbMgrInfo(id);
				
				return info;
			}
			catch (RemoteException e)
			{
				RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
				throw new ServerTxException(e);
			}
			catch (ContainerException e)
			{
				throw new ServerTxException(e);
			}
		}
		else
		{// READ DATA FROM DATABASE
			dbConn = null;
			pDP = new PersWbMaster();

			try
			{
				// Get a connection
				dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
				return pDP.getWbMgrInfo(dbConn, id);
			}
			catch (SQLException e)
			{
				throw new ServerTxException(e);
			}
			finally
			{
				if (dbConn != null)
				{
					dbConn.close();
				}
			}
		}
	}

	
	/**
	 * Reads the full attribute detail of partition id from the database only.
	 */
	public WbMgrDetail getDpDetailRO(long id) throws ServerTxException
	{
		DbConnection dbConn = null;
		PersWbMaster pDP = new PersWbMaster();

		try
		{
			// Get a connection
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			
			WbMgrDetail detail = pDP.getWbMgrDetail(dbConn, id);

			return detail;
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}
	}

	
	/**
	 * Same as getDpDetailRO(long) but selects the detail by attr.
	 */
	public WbMgrDetail getDpDetailRO(String attr) throws ServerTxException
	{
		DbConnection dbConn = null;
		PersWbMaster pDP = new PersWbMaster();

		try
		{
			// Get a connection
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			
			WbMgrDetail detail = pDP.getWbMgrDetail(dbConn, attr);

			return detail;
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}
	}

	
	public ArrayList getRuningJobListRO() throws ServerTxException
	{// Return active job list from all partitions 
		EJServerInf ejServer = null;
		
		try
		{
			ejServer = RemoteAppResourceProxy.getInstance().getEJServerInf();

			ArrayList list = ejServer.getWbStateInfoList();
			
			// A null answer from the server is replaced by an empty list, so this method never
			// returns null.
			if(list == null)
			{
				list = new ArrayList();
			}

			return list;
		}
		catch (RemoteException e)
		{
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		}
		catch (ContainerException e)
		{
			throw new ServerTxException(e);
		}
	}

	/**
	 * Collects running jobs for partition id: first the ones the server reports locally, then the
	 * ones from each agent that the database assigns to the partition. The results are appended to
	 * the list getLocalRunningJobListRO returns.
	 */
	public List<WbStateInfo> getAllRunningJobListRO(long id) throws ServerTxException 
	{
		List<WbStateInfo> list = getLocalRunningJobListRO(id);
		AgentAccess helper = new AgentAccess();
		List<AgentInfo> agents = helper.getAgentInfoForPartitionDB(id);
		List<WbStateInfo> tmpList;
		// An agent that raises any of the three agent exceptions is skipped, so the result can be
		// partial without any error reaching the caller.
		for(AgentInfo agent: agents) {
			// agents that cannot be queried are skipped
			try {
				tmpList = getRunningListFromAgentPartitionRO(id, agent.getHostname(), agent.getNodeID());				
				list.addAll(tmpList);
			} catch(WSStateException ws) {
			} catch(AgentContainerException ac) {
			} catch(AgentServerStateException ase) {
			}
		}
		
		return list;
	}

	
	/**
	 * Like getRuningJobListRO but limited to partition id; a null from the server again becomes an
	 * empty list.
	 */
	public List<WbStateInfo> getLocalRunningJobListRO(long id) throws ServerTxException
	{// Return active job list from selected partition only
		EJServerInf ejServer = null;
		
		try
		{
			ejServer = RemoteAppResourceProxy.getInstance().getEJServerInf();

			List<WbStateInfo> list = ejServer.getWbStateInfoList(id);
			
			if(list == null)
			{
				list = new ArrayList<WbStateInfo>();
			}

			return list;
		}
		catch (RemoteException e)
		{
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		}
		catch (ContainerException e)
		{
			throw new ServerTxException(e);
		}
	}

	/**
	 * Asks the agent on agentHost, identified by nodeID, for its running jobs in partition id.
	 * Agent exceptions pass straight to the caller, which lets getAllRunningJobListRO skip the
	 * failing agent.
	 */
	public List<WbStateInfo> getRunningListFromAgentPartitionRO(long id, String agentHost,
			long nodeID) throws WSStateException, AgentContainerException, AgentServerStateException 
	{
			RemoteAgentServiceProxy rAgent = null;		
			rAgent = RemoteAgentServiceProxy.getInstance();
			List<WbStateInfo> list = rAgent.getRunningJobForAgentPartitionList(agentHost, id, nodeID);
			return list;
	}

	/**
	 * Asks one agent for its running jobs in all partitions, with no null check on the result.
	 */
	public List<WbStateInfo> getRunningListFromAgentRO(String agentHost) throws WSStateException, AgentContainerException, AgentServerStateException 
	{
		List<WbStateInfo> list;
		RemoteAgentServiceProxy rAgent = null;		
		rAgent = RemoteAgentServiceProxy.getInstance();
		list = rAgent.getAllRunningJobFromAgentList(agentHost);
		return list;
	}

	/**
	 * Kills a running job only when the server status is 0; any other status makes the call do
	 * nothing. The kill request is first written to the status table with the current time, then
	 * the server kills the process, and the commit comes last, so a RemoteException from the kill
	 * rolls the request back.
	 */
	public void killRunningJob(long id, long jobHistId, String jobHistRunId) throws ServerTxException
	{
		EJServerInf ejServer = null;
		
		DbConnection dbConn = null;
		StatusTable statTable = null;
		
		try
		{
			ejServer = RemoteAppResourceProxy.getInstance().getEJServerInf();
			
			if(ejServer.getServerStatusAndWait() == 0)
			{// Server exists 				
				// Get a connection
				dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
				dbConn.getJdbcConnection().setAutoCommit(false);
				statTable = new StatusTable();
				statTable.killJobRequest(dbConn, jobHistId, jobHistRunId, new Date());
		
				// Log DB and Kill server process
				ejServer.killRunningJob(id, jobHistId, jobHistRunId);
				dbConn.getJdbcConnection().commit();
			}
		}
		catch (SQLException e)
		{
			try
			{
				dbConn.getJdbcConnection().rollback();
			}
			catch (SQLException e1)
			{
				throw new ServerTxException(e);
			}
			throw new ServerTxException(e);
		}
		catch (RemoteException e)
		{
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			try
			{
				if (dbConn != null)
					dbConn.getJdbcConnection().rollback();
			}
			catch (SQLException e1)
			{
				SysLog.getInstance().logError(e1);
			}
			throw new ServerTxException(e);
		}
		catch (ContainerException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}		
	}
	
	/**
	 * Mesos counterpart of killRunningJob, gated on the Mesos server status. It returns the
	 * server's answer, and returns false when the Mesos server status is not 0, because the
	 * database and server steps are then skipped.
	 */
	public boolean killMesosRunningJob(long id, long jobHistId, String jobHistRunId, String taskId) throws ServerTxException {
		EJServerInf ejServer = null;
		
		DbConnection dbConn = null;
		StatusTable statTable = null;
		boolean killed = false;
		
		try {
			ejServer = RemoteAppResourceProxy.getInstance().getEJServerInf();
			
			if(ejServer.getMesosServerStatusAndWait() == 0) { // Mesos Server exists 				
				// Get a connection
				dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
				dbConn.getJdbcConnection().setAutoCommit(false);
				statTable = new StatusTable();
				statTable.killJobRequest(dbConn, jobHistId, jobHistRunId, new Date());
		
				// Log DB and Kill server process
				killed = ejServer.killMesosRunningJob(id, jobHistId, jobHistRunId, taskId);
				dbConn.getJdbcConnection().commit();
			}
		} catch (SQLException e) {
			try {
				dbConn.getJdbcConnection().rollback();
			} catch (SQLException e1) {
				throw new ServerTxException(e);
			}
			throw new ServerTxException(e);
		} catch (RemoteException e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			try {
				if (dbConn != null)
					dbConn.getJdbcConnection().rollback();
			} catch (SQLException e1) {
				SysLog.getInstance().logError(e1);
			}
			throw new ServerTxException(e);
		} catch (ContainerException e) {
			throw new ServerTxException(e);
		} finally {
			if (dbConn != null) {
				dbConn.close();
			}
		}
		
		return killed;		
	}
	
	/**
	 * Loads system details from the database and keeps only the per-partition e-mail flag and the
	 * shared-database flag in the returned model.
	 */
	public AdvPartitionModel getPartitionAdvancedOptionsRO() throws ServerTxException 
	{
		DbConnection dbConn = null;
		SystemDetails sysDetails = null;
		
		try
		{
			 dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			 sysDetails = new SystemDetails();
			 sysDetails.loadFromDb(dbConn);
			 boolean perPartEmail = sysDetails.isSchedulerPerPartition();
			 boolean bSharedDB = sysDetails.isSchedulerSharedDB();
			 
			 AdvPartitionModel advPartModel = new AdvPartitionModel(perPartEmail, bSharedDB);
			 
			 return advPartModel;
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}		
	}
	
	/**
	 * Loads the full system details from the database; createTX calls it to get the default thread
	 * size.
	 */
	public SystemDetails getSystemDetailsRO() throws ServerTxException 
	{
		DbConnection dbConn = null;
		SystemDetails sysDetails = null;
		
		try
		{
			 dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			 sysDetails = new SystemDetails();
			 sysDetails.loadFromDb(dbConn);
			 
			 return sysDetails;
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}		
	}

	
	/**
	 * Applies advanced partition options through SystemEmailCache. It returns false without
	 * touching the database when ping does not return 2, and true once updatePartitionConfig
	 * completes.
	 */
	public boolean updatePartitionAdvancedOptionsTX(AdvPartitionModel advPartModel) throws ServerTxException 
	{
		DbConnection dbConn = null;		
		int res;
		EJServerInf ejServer = null;

		try
		{		
			// Test if server is available.
			ejServer = RemoteAppResourceProxy.getInstance().getEJServerInf();
			res = ejServer.ping();
			if(res != 2)
			{// Server state prevents operation
				return false;
			}
			else
			{
				dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
				SystemEmailCache.getInstance().updatePartitionConfig(dbConn, advPartModel);
			}
			 
			return true;
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		catch (RemoteException e)
		{
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		}
		catch (ContainerException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}
	}

	
	/**
	 * Returns the Long-to-count map that NodeEngineStatusTable computes for agent-run jobs, read
	 * from the database only.
	 */
	public Map<Long, Integer> getDpAgentRunningJobsRO() throws ServerTxException {
		
		DbConnection dbConn = null;
		Map<Long, Integer> map;
		NodeEngineStatusTable neStatTb = new NodeEngineStatusTable();
		
		try {
			// Get a connection
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			
			map = neStatTb.countAgentRunningJobs(dbConn);
			
			return map;
		} catch (SQLException e) {
			throw new ServerTxException(e);
		} finally {
			if (dbConn != null) {
				dbConn.close();
			}
		}
	}
	
	/**
	 * Database counterpart of getDpAgentRunningJobsRO for Mesos jobs, built by StatusTable.
	 */
	public Map<Long, Integer> getDpMesosRunningJobsRO() throws ServerTxException {
		
		DbConnection dbConn = null;
		Map<Long, Integer> map;
		StatusTable statTb = new StatusTable();
		
		try {
			// Get a connection
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			
			map = statTb.countMesosRunningJobs(dbConn);
			
			return map;
		} catch (SQLException e) {
			throw new ServerTxException(e);
		} finally {
			if (dbConn != null) {
				dbConn.close();
			}
		}
	}
	
	/**
	 * Lists the Mesos jobs that StatusTable records for workbenchMasterId, read from the database
	 * only.
	 */
	public List<WbStateInfo> getMesosJobsFromDB(long workbenchMasterId) throws ServerTxException {
		
		DbConnection dbConn = null;
		StatusTable statTb =null;
		List<WbStateInfo> list = null;
				
		try {
			// Get a connection
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			
			statTb = new StatusTable();
			
			list = statTb.getMesosRunningJobs(dbConn, workbenchMasterId);
			 
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}	
		
		return list;
	}
	
	/**
	 * Same as getMesosJobsFromDB but narrowed to one slave, slaveId, within partition dpId.
	 */
	public List<WbStateInfo> getMesosJobsBySlaveFromDB(long dpId, String slaveId) throws ServerTxException {

		DbConnection dbConn = null;
		StatusTable statTb =null;
		List<WbStateInfo> list = null;
				
		try {
			// Get a connection
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			
			statTb = new StatusTable();
			
			list = statTb.getMesosRunningJobs(dbConn, dpId, slaveId);
			 
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}	
		
		return list;
	}
	
	/**
	 * Overload without a slave id; it returns per-slave run information for partition dpId rather
	 * than job rows.
	 */
	public List<MesosSlaveRunInfo> getMesosJobsBySlaveFromDB(long dpId) throws ServerTxException {

		DbConnection dbConn = null;
		StatusTable statTb =null;
		List<MesosSlaveRunInfo> list = null;
				
		try {
			// Get a connection
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			
			statTb = new StatusTable();
			
			list = statTb.getMesosSlaveCountRunningJobs(dbConn, dpId);
			 
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}	
		
		return list;
	}

	/**
	 * Reads the Mesos run details that StatusTable holds for id; the result is whatever
	 * getMesosJobRunInfo returns, including null.
	 */
	public MesosJobRunInfo getMesosJobRunInfo(long id) throws ServerTxException {

		DbConnection dbConn = null;
		StatusTable statTb =null;
		MesosJobRunInfo info = null;
				
		try {
			// Get a connection
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			
			statTb = new StatusTable();
			
			info = statTb.getMesosJobRunInfo(dbConn, id);
			 
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (dbConn != null)
			{
				dbConn.close();
			}
		}	
		
		return info;
	}
	
}
