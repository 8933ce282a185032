package dranovel.jobserver.access;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.flow.dba.BlobUtil;
import dranovel.jobserver.core.flow.dba.TaskModelW;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.Schema;

/**
 * The web tier's access to the tasklets of a job. Every database connection is opened by the
 * method that uses it and closed in its finally block.
 */
public class TaskBeanAccess
{
	/** Saves the tasklet and has the running server reload it, so the next run uses it. */
	public void updateTaskBeanTX(TaskModelW oModel) throws ServerTxException
	{
		updateTaskBeanTX(oModel, true);
	}

	/**
	 * Writes the recorded columns of the tasklet (adding its row when the job has no such
	 * tasklet yet) and its new input bean version (replacing the version of the same effective
	 * date), in one transaction. With bReloadServer the
	 * running server then reloads the tasklet; apps, which the scheduler does not run, pass false.
	 */
	public void updateTaskBeanTX(TaskModelW oModel, boolean bReloadServer) throws ServerTxException
	{
		DbConnection oDbCon = null;
		try
		{
			oDbCon = RemoteAppResourceProxy.getInstance().getDbConnection();
			Connection oCon = oDbCon.getJdbcConnection();
			oCon.setAutoCommit(false);
			try
			{
				writeTaskRow(oCon, oModel);
				if (oModel.getInputBean() != null)
				{
					// a version saved again at its own effective date replaces that version
					PreparedStatement oDel = oCon.prepareStatement("DELETE FROM " + Schema.TB_PROP_REL
							+ " WHERE idjob=? AND idtask=? AND dteff=?");
					try
					{
						oDel.setLong(1, oModel.getJobId());
						oDel.setLong(2, oModel.getTaskId());
						oDel.setTimestamp(3, new Timestamp(oModel.getInputBeanEffective().getTimeInMillis()));
						oDel.executeUpdate();
					}
					finally
					{
						oDel.close();
					}
					PreparedStatement oStmt = oCon.prepareStatement("INSERT INTO " + Schema.TB_PROP_REL
							+ " (idjob, idtask, dteff, clbean) VALUES (?, ?, ?, ?)");
					try
					{
						oStmt.setLong(1, oModel.getJobId());
						oStmt.setLong(2, oModel.getTaskId());
						oStmt.setTimestamp(3, new Timestamp(oModel.getInputBeanEffective().getTimeInMillis()));
						oStmt.setString(4, BlobUtil.encodeJavaBean(oModel.getInputBean()));
						oStmt.executeUpdate();
					}
					finally
					{
						oStmt.close();
					}
				}
				oCon.commit();
			}
			catch (SQLException e)
			{
				oCon.rollback();
				throw e;
			}
			finally
			{
				oCon.setAutoCommit(true);
			}
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (oDbCon != null)
				oDbCon.close();
		}

		if (bReloadServer)
		{
			try
			{
				RemoteAppResourceProxy.getInstance().getEJServerInf().reloadTask(oModel.getJobId(), oModel.getTaskId());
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
	}

	private static void writeTaskRow(Connection oCon, TaskModelW oModel) throws SQLException
	{
		Map<String, Object> oValues = oModel.getColumnValues();
		List<Object> oArgs = new ArrayList<Object>(oValues.values());
		StringBuilder oSql = new StringBuilder("UPDATE " + Schema.TASKBEAN + " SET ");
		for (String stColumn : oValues.keySet())
			oSql.append(stColumn).append("=?,");
		oSql.setLength(oSql.length() - 1);
		oSql.append(" WHERE idjob=? AND idtask=?");
		if (oValues.isEmpty() || execute(oCon, oSql.toString(), oArgs, oModel) == 0)
		{
			StringBuilder oCols = new StringBuilder("idjob, idtask");
			StringBuilder oMarks = new StringBuilder("?, ?");
			for (String stColumn : oValues.keySet())
			{
				oCols.append(", ").append(stColumn);
				oMarks.append(", ?");
			}
			PreparedStatement oStmt = oCon.prepareStatement("INSERT INTO " + Schema.TASKBEAN + " (" + oCols
					+ ") VALUES (" + oMarks + ")");
			try
			{
				oStmt.setLong(1, oModel.getJobId());
				oStmt.setLong(2, oModel.getTaskId());
				for (int i = 0; i < oArgs.size(); i++)
					oStmt.setObject(i + 3, oArgs.get(i));
				oStmt.executeUpdate();
			}
			finally
			{
				oStmt.close();
			}
		}
	}

	private static int execute(Connection oCon, String stSql, List<Object> oArgs, TaskModelW oModel) throws SQLException
	{
		PreparedStatement oStmt = oCon.prepareStatement(stSql);
		try
		{
			for (int i = 0; i < oArgs.size(); i++)
				oStmt.setObject(i + 1, oArgs.get(i));
			oStmt.setLong(oArgs.size() + 1, oModel.getJobId());
			oStmt.setLong(oArgs.size() + 2, oModel.getTaskId());
			return oStmt.executeUpdate();
		}
		finally
		{
			oStmt.close();
		}
	}

	/**
	 * The names of the files in the tasklet's resource directory (the directory a running tasklet
	 * gets as its resources path), sorted; empty when it has none.
	 */
	public List<String> getFilesInTaskletResourceDir(long lJobId, long lTaskId)
	{
		List<String> arNames = new ArrayList<String>();
		File[] arFiles = getTaskletResourceDir(lJobId, lTaskId).listFiles();
		if (arFiles != null)
		{
			for (File oFile : arFiles)
			{
				if (oFile.isFile())
					arNames.add(oFile.getName());
			}
		}
		Collections.sort(arNames);
		return arNames;
	}

	/** Deletes the named files of the tasklet's resource directory. */
	public void deleteFileInTaskeltResourceDir(long lJobId, long lTaskId, List<String> arNames) throws ServerTxException
	{
		File oDir = getTaskletResourceDir(lJobId, lTaskId);
		for (String stName : arNames)
		{
			File oFile = new File(oDir, new File(stName).getName());
			if (oFile.exists() && !oFile.delete())
				throw new ServerTxException("Not able to delete " + oFile);
		}
	}

	/** Stores the stream as the named file of the tasklet's resource directory (replacing it). */
	public void uploadFileInTaskeltResourceDir(long lJobId, long lTaskId, String stName, InputStream oIn)
			throws ServerTxException
	{
		File oDir = getTaskletResourceDir(lJobId, lTaskId);
		OutputStream oOut = null;
		try
		{
			if (!oDir.isDirectory() && !oDir.mkdirs())
				throw new IOException("Not able to create " + oDir);
			oOut = new FileOutputStream(new File(oDir, new File(stName).getName()));
			byte[] arBuf = new byte[8192];
			int iRead;
			while ((iRead = oIn.read(arBuf)) != -1)
				oOut.write(arBuf, 0, iRead);
		}
		catch (IOException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			try
			{
				if (oOut != null)
					oOut.close();
			}
			catch (IOException e)
			{
				throw new ServerTxException(e);
			}
		}
	}

	/** root/EJS-DATA/&lt;tasklet blob dir&gt;/jobId/taskId/tasklet_resources, as OperationContextImp names it. */
	private static File getTaskletResourceDir(long lJobId, long lTaskId)
	{
		String stFs = ResourceFactory.FILESEP;
		return new File(ResourceFactory.getInstance().getRootPath() + stFs + "EJS-DATA" + stFs
				+ ResourceFactory.JOBBEAN_BLOB_DIR + stFs + lJobId + stFs + lTaskId + stFs + "tasklet_resources");
	}
}
