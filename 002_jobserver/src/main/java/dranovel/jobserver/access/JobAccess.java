package dranovel.jobserver.access;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.flow.dba.JobCreator;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.JobModelW;
import dranovel.jobserver.core.flow.dba.ServerJobFactory;
import dranovel.jobserver.server.EJServerInf;
import dranovel.jobserver.util.Schema;
import dranovel.jobserver.util.SeqKeeper;
import dranovel.jobserver.wsi.JobExportInfo;
import dranovel.jobserver.util.FileBufferWrapper;
import dranovel.jobserver.util.ResourceFactory;

/**
 * The web tier's access to jobs on the running server. A RemoteException flags the server
 * interface for reset before it is wrapped in ServerTxException.
 */
public class JobAccess
{
	/**
	 * Runs the job once now, by hand. The end of the effective range comes before its start, as the
	 * run screen passes them; a priority of -1 keeps the job's own.
	 * @return the run id, or -2 when the server does not know the job, -3 while a one-at-a-time
	 * job still runs
	 */
	public long runJobTX(long lJobId, Date dtEffEnd, Date dtEffStart, String stUser, String stEmail,
			int iPriority, Map<String, Object> oProps, Map<String, FileBufferWrapper> oFiles)
			throws ServerTxException, ServerStateException
	{
		try
		{
			EJServerInf oServer = RemoteAppResourceProxy.getInstance().getEJServerInf();
			return oServer.runJob(lJobId, dtEffStart, dtEffEnd, stUser, stEmail, iPriority, oProps, oFiles);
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
	 * Writes a tracker report (tab-separated text) to a new file under
	 * EJS-DATA/ej-run/tmp-data/report and returns the file's full path, for the web tier to offer
	 * as a download.
	 */
	public String createReportDownloadFile(StringBuffer oReport) throws ServerTxException
	{
		String stFs = ResourceFactory.FILESEP;
		File oDir = new File(ResourceFactory.getInstance().getRootPath() + stFs + ResourceFactory.EJS_LOG_DIR_ROOT
				+ stFs + ResourceFactory.EJ_DATA_DIR + stFs + ResourceFactory.TMP_DIR + stFs + "report");
		Writer oOut = null;
		try
		{
			if (!oDir.isDirectory() && !oDir.mkdirs())
				throw new IOException("Not able to create " + oDir);
			File oFile = File.createTempFile("job-report-", ".txt", oDir);
			oOut = new OutputStreamWriter(new FileOutputStream(oFile), "UTF-8");
			oOut.write(oReport.toString());
			return oFile.getAbsolutePath();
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

	/**
	 * Stores the recorded columns of the job and has the running server take them: iWebFormFlag 1
	 * for settings that leave the schedule alone, 2 schedule settings, 3 schedule settings and
	 * dates (EJServerInf.updateJob).
	 * @throws InternalAppWarningException when the change is stored but the server is not running
	 * normally (it takes the stored job when it starts)
	 */
	public void updateJobTX(JobModelW oModel, int iWebFormFlag) throws ServerTxException, InternalAppWarningException
	{
		JobModelRaw oRaw = writeJobRow(oModel);
		try
		{
			int iRet = RemoteAppResourceProxy.getInstance().getEJServerInf().updateJob(oRaw, iWebFormFlag);
			if (iRet == -1)
				throw new InternalAppWarningException("Job saved, but the JobServer is not running: it takes the change when it starts");
			if (iRet != 0)
				throw new ServerTxException("Job saved, but the JobServer did not take the change to job id=" + oModel.getJobId());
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

	/** Stores the recorded columns of an app (the scheduler does not run apps). */
	public void updateAppTX(JobModelW oModel) throws ServerTxException
	{
		writeJobRow(oModel);
	}

	/** Stops the job and retires it: the scheduler drops it. */
	public void retireJobTX(long lJobId) throws ServerTxException
	{
		try
		{
			if (RemoteAppResourceProxy.getInstance().getEJServerInf().stopAndRetireJob(lJobId) != 0)
				throw new ServerTxException("Not able to retire job id=" + lJobId);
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

	/** A retired job comes back, pending. */
	public void unretireJobTX(long lJobId) throws ServerTxException
	{
		try
		{
			if (RemoteAppResourceProxy.getInstance().getEJServerInf().unretireJob(lJobId) != 0)
				throw new ServerTxException("Not able to unretire job id=" + lJobId);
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
	 * Deletes the job: the scheduler drops it, then its definition rows (job, dates, tasklets,
	 * their links and input beans) go. Its run history stays.
	 */
	public void deleteJobTX(long lJobId) throws ServerTxException
	{
		try
		{
			RemoteAppResourceProxy.getInstance().getEJServerInf().deleteJob(lJobId);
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
		DbConnection oDbCon = null;
		try
		{
			oDbCon = RemoteAppResourceProxy.getInstance().getDbConnection();
			Connection oCon = oDbCon.getJdbcConnection();
			oCon.setAutoCommit(false);
			try
			{
				for (int i = exportTables().length - 1; i >= 0; i--)
				{
					PreparedStatement oStmt = oCon.prepareStatement("DELETE FROM " + exportTables()[i] + " WHERE idjob=?");
					try
					{
						oStmt.setLong(1, lJobId);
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
	}

	/**
	 * Adds a new job (or, with bApp, an app) of the model's settings and returns its id; a job is
	 * handed to the scheduler.
	 */
	public long createJobTX(JobModelRaw oRaw, boolean bApp) throws ServerTxException
	{
		DbConnection oDbCon = null;
		try
		{
			oDbCon = RemoteAppResourceProxy.getInstance().getDbConnection();
			new JobCreator(oDbCon, oRaw).execute();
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
		if (!bApp)
		{
			try
			{
				if (!RemoteAppResourceProxy.getInstance().getEJServerInf().createJob(oRaw))
					throw new ServerTxException("Job saved, but the JobServer is not running to take it");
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
		return oRaw.lJobId;
	}

	/**
	 * Writes the job's export document to &lt;job name&gt;.jobx in a new folder under
	 * EJS-DATA/ej-run/tmp-data/export and returns the file's full path, for the web tier to offer
	 * as a download; null when there is no such job.
	 */
	public String createExportDownloadFile(long lJobId, boolean bApp) throws ServerTxException
	{
		JobExportInfo oInfo = exportJobTX(lJobId, bApp);
		if (oInfo == null)
			return null;
		String stFs = ResourceFactory.FILESEP;
		File oDir = new File(ResourceFactory.getInstance().getRootPath() + stFs + ResourceFactory.EJS_LOG_DIR_ROOT
				+ stFs + ResourceFactory.EJ_DATA_DIR + stFs + ResourceFactory.TMP_DIR + stFs + "export");
		Writer oOut = null;
		try
		{
			if (!oDir.isDirectory() && !oDir.mkdirs())
				throw new IOException("Not able to create " + oDir);
			File oFile = new File(java.nio.file.Files.createTempDirectory(oDir.toPath(), "job-").toFile(),
					oInfo.getJobName().replaceAll("[^A-Za-z0-9._-]", "_") + ".jobx");
			oOut = new OutputStreamWriter(new FileOutputStream(oFile), "ISO-8859-1");
			oOut.write(oInfo.getExportDocument());
			return oFile.getAbsolutePath();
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

	/**
	 * The job's export document (the content of a .jobx file): a properties text with the kind
	 * ("job" or "app") and every stored row that defines the job (js_job, its dates, tasklets,
	 * tasklet links and input bean versions), column by column. importJobTx/importAppTx read it.
	 * @return the export, or null when there is no such job
	 */
	public JobExportInfo exportJobTX(long lJobId, boolean bApp) throws ServerTxException
	{
		DbConnection oDbCon = null;
		try
		{
			oDbCon = RemoteAppResourceProxy.getInstance().getDbConnection();
			Connection oCon = oDbCon.getJdbcConnection();
			Properties oDoc = new Properties();
			oDoc.setProperty(KIND_KEY, bApp ? "app" : "job");
			for (int i = 0; i < exportTables().length; i++)
				exportRows(oCon, exportTables()[i], "t" + i, lJobId, oDoc);
			if (!"1".equals(oDoc.getProperty("t0.count")))
				return null;
			ByteArrayOutputStream oOut = new ByteArrayOutputStream();
			oDoc.store(oOut, "JobServer job export");
			JobExportInfo oInfo = new JobExportInfo();
			oInfo.setJobId(lJobId);
			oInfo.setJobName(oDoc.getProperty("t0.0.STNAME"));
			oInfo.setExportDocument(oOut.toString("ISO-8859-1"));
			return oInfo;
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		catch (IOException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (oDbCon != null)
				oDbCon.close();
		}
	}

	/**
	 * Imports a job export document as a new job (new id, same tasklets and input beans) and hands
	 * it to the scheduler. stRunStatus "stop", "pause" or "active" sets its status; null keeps
	 * the exported one.
	 */
	public JobImportResult importJobTx(Reader oIn, String stRunStatus) throws ServerTxException, JobImportException
	{
		return importTx(oIn, stRunStatus, false);
	}

	/** Imports an app export document as a new app. */
	public JobImportResult importAppTx(Reader oIn, String stRunStatus) throws ServerTxException, JobImportException
	{
		return importTx(oIn, stRunStatus, true);
	}

	private JobImportResult importTx(Reader oIn, String stRunStatus, boolean bApp) throws ServerTxException,
			JobImportException
	{
		Properties oDoc = new Properties();
		try
		{
			oDoc.load(oIn);
		}
		catch (IOException e)
		{
			throw new JobImportException("Not able to read the file", e);
		}
		catch (IllegalArgumentException e)
		{
			throw new JobImportException("Not a job export file", e);
		}
		String stKind = oDoc.getProperty(KIND_KEY);
		if (!"1".equals(oDoc.getProperty("t0.count")) || !("job".equals(stKind) || "app".equals(stKind)))
			throw new JobImportException("Not a job export file");
		if (bApp != "app".equals(stKind))
			throw new JobImportException("The file holds " + (bApp ? "a job, not an app" : "an app, not a job"));
		if (stRunStatus != null)
		{
			if (stRunStatus.equals("active"))
				oDoc.setProperty("t0.0.TSTATUS", String.valueOf(JobModelRaw.STATUS_ACTIVE));
			else if (stRunStatus.equals("stop"))
				oDoc.setProperty("t0.0.TSTATUS", String.valueOf(JobModelRaw.STATUS_PENDING));
			else if (stRunStatus.equals("pause"))
				oDoc.setProperty("t0.0.TSTATUS", String.valueOf(JobModelRaw.STATUS_PAUSED));
			else
				throw new JobImportException("Unknown run status " + stRunStatus);
		}
		oDoc.remove("t0.0.DTNEXT");

		long lJobId;
		JobModelRaw oRaw;
		DbConnection oDbCon = null;
		try
		{
			oDbCon = RemoteAppResourceProxy.getInstance().getDbConnection();
			Connection oCon = oDbCon.getJdbcConnection();
			lJobId = SeqKeeper.getNextSeq(oDbCon, JobCreator.JOB_SEQ_TYPE);
			oCon.setAutoCommit(false);
			try
			{
				for (int i = 0; i < exportTables().length; i++)
					importRows(oCon, exportTables()[i], "t" + i, lJobId, oDoc);
				oCon.commit();
			}
			catch (SQLException | NumberFormatException e)
			{
				oCon.rollback();
				throw e;
			}
			finally
			{
				oCon.setAutoCommit(true);
			}
			oRaw = new ServerJobFactory().readJobModelRaw(oDbCon, lJobId);
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		catch (NumberFormatException e)
		{
			throw new JobImportException("Not a job export file", e);
		}
		finally
		{
			if (oDbCon != null)
				oDbCon.close();
		}

		if (!bApp)
		{
			try
			{
				RemoteAppResourceProxy.getInstance().getEJServerInf().createJob(oRaw);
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
		return new JobImportResult(lJobId, oRaw.stName, !bApp);
	}

	private static final String KIND_KEY = "jobx.kind";

	/** The tables that define a job, js_job first; each has an idjob column. */
	private static String[] exportTables()
	{
		return new String[] { Schema.JOB, Schema.JOBDATE, Schema.TASKBEAN, Schema.TASKBEAN_REL, Schema.TB_PROP_REL };
	}

	/** Writes the job's rows of the table as prefix.count and prefix.row.COLUMN (no idjob, no nulls). */
	private static void exportRows(Connection oCon, String stTable, String stPrefix, long lJobId, Properties oDoc)
			throws SQLException
	{
		PreparedStatement oStmt = oCon.prepareStatement("SELECT * FROM " + stTable + " WHERE idjob=?");
		try
		{
			oStmt.setLong(1, lJobId);
			ResultSet oRs = oStmt.executeQuery();
			ResultSetMetaData oMeta = oRs.getMetaData();
			int iRow = 0;
			while (oRs.next())
			{
				for (int c = 1; c <= oMeta.getColumnCount(); c++)
				{
					String stCol = oMeta.getColumnName(c).toUpperCase();
					if (stCol.equals("IDJOB"))
						continue;
					String stValue;
					if (oMeta.getColumnType(c) == Types.TIMESTAMP)
					{
						Timestamp oTs = oRs.getTimestamp(c);
						stValue = (oTs == null) ? null : String.valueOf(oTs.getTime());
					}
					else
						stValue = oRs.getString(c);
					if (stValue != null)
						oDoc.setProperty(stPrefix + "." + iRow + "." + stCol, stValue);
				}
				iRow++;
			}
			oDoc.setProperty(stPrefix + ".count", String.valueOf(iRow));
		}
		finally
		{
			oStmt.close();
		}
	}

	/** Inserts the rows prefix.row.COLUMN of the document into the table, under the new job id. */
	private static void importRows(Connection oCon, String stTable, String stPrefix, long lJobId, Properties oDoc)
			throws SQLException
	{
		int iCount = Integer.parseInt(oDoc.getProperty(stPrefix + ".count", "0"));
		List<String> arCols = new ArrayList<String>();
		List<Integer> arTypes = new ArrayList<Integer>();
		PreparedStatement oStmt = oCon.prepareStatement("SELECT * FROM " + stTable + " WHERE 1=0");
		try
		{
			ResultSetMetaData oMeta = oStmt.executeQuery().getMetaData();
			for (int c = 1; c <= oMeta.getColumnCount(); c++)
			{
				arCols.add(oMeta.getColumnName(c).toUpperCase());
				arTypes.add(oMeta.getColumnType(c));
			}
		}
		finally
		{
			oStmt.close();
		}
		for (int iRow = 0; iRow < iCount; iRow++)
		{
			StringBuilder oCols = new StringBuilder("idjob");
			StringBuilder oMarks = new StringBuilder("?");
			List<Object> arValues = new ArrayList<Object>();
			for (int c = 0; c < arCols.size(); c++)
			{
				String stValue = oDoc.getProperty(stPrefix + "." + iRow + "." + arCols.get(c));
				if (stValue == null || arCols.get(c).equals("IDJOB"))
					continue;
				oCols.append(", ").append(arCols.get(c));
				oMarks.append(", ?");
				int iType = arTypes.get(c);
				if (iType == Types.TIMESTAMP)
					arValues.add(new Timestamp(Long.parseLong(stValue)));
				else if (iType == Types.BIGINT)
					arValues.add(Long.valueOf(stValue));
				else if (iType == Types.INTEGER || iType == Types.SMALLINT || iType == Types.TINYINT)
					arValues.add(Integer.valueOf(stValue));
				else
					arValues.add(stValue);
			}
			oStmt = oCon.prepareStatement("INSERT INTO " + stTable + " (" + oCols + ") VALUES (" + oMarks + ")");
			try
			{
				oStmt.setLong(1, lJobId);
				for (int i = 0; i < arValues.size(); i++)
					oStmt.setObject(i + 2, arValues.get(i));
				oStmt.executeUpdate();
			}
			finally
			{
				oStmt.close();
			}
		}
	}

	/**
	 * Writes the recorded columns to the job's js_job row and reads the stored job back.
	 */
	private static JobModelRaw writeJobRow(JobModelW oModel) throws ServerTxException
	{
		DbConnection oDbCon = null;
		try
		{
			oDbCon = RemoteAppResourceProxy.getInstance().getDbConnection();
			Map<String, Object> oValues = oModel.getColumnValues();
			if (!oValues.isEmpty())
			{
				StringBuilder oSql = new StringBuilder("UPDATE " + Schema.JOB + " SET ");
				for (String stColumn : oValues.keySet())
					oSql.append(stColumn).append("=?,");
				oSql.setLength(oSql.length() - 1);
				oSql.append(" WHERE idjob=?");
				PreparedStatement oStmt = oDbCon.getJdbcConnection().prepareStatement(oSql.toString());
				try
				{
					int i = 1;
					for (Object oValue : oValues.values())
						oStmt.setObject(i++, oValue);
					oStmt.setLong(i, oModel.getJobId());
					if (oStmt.executeUpdate() == 0)
						throw new ServerTxException("No job with id=" + oModel.getJobId());
				}
				finally
				{
					oStmt.close();
				}
			}
			JobModelRaw oRaw = new ServerJobFactory().readJobModelRaw(oDbCon, oModel.getJobId());
			if (oRaw == null)
				throw new ServerTxException("No job with id=" + oModel.getJobId());
			return oRaw;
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
	}
}
