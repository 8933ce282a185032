package dranovel.jobserver.access;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Map;

import dranovel.jobserver.server.EJServerInf;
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
}
