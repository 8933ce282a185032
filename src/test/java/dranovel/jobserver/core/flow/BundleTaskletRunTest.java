package dranovel.jobserver.core.flow;

import static dranovel.jobserver.core.flow.JobRunTest.createJob;
import static dranovel.jobserver.core.flow.JobRunTest.run;
import static dranovel.jobserver.core.flow.JobRunTest.tasklet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.melmevio.sparkapp.client.SparkAppInput;
import org.melmevio.sparkapp.client.SparkAppOutput;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.core.flow.dba.BlobUtil;

/**
 * Runs of the sample bundles' tasklets (ejs-home/nortera) in a container started as the start
 * script does.
 */
public class BundleTaskletRunTest
{
    private static Process _oContainer;

    @BeforeClass
    public static void startContainer() throws Exception
    {
        _oContainer = TestContainer.launch("-Djs.containerStartupMode=nstart");
        TestContainer.awaitReady(_oContainer, true);
    }

    @AfterClass
    public static void endContainer() throws Exception
    {
        TestContainer.kill(_oContainer);
    }

    private static Object outputBean(long lRunId) throws Exception
    {
        Connection oCon = TestContainer.db();
        try
        {
            ResultSet oRs = oCon.createStatement().executeQuery("SELECT cloutputbean FROM js_runwbdata WHERE idrun=" + lRunId);
            oRs.next();
            return BlobUtil.decodeJavaBean(oRs.getString(1).toCharArray(), BundleTaskletRunTest.class.getClassLoader());
        }
        finally
        {
            oCon.close();
        }
    }

    @Test
    public void sparkAppRunsItsScriptWithItsParametersAndForwardsItsInfoLog() throws Exception
    {
        SparkAppInput oInput = new SparkAppInput();
        oInput.setScriptBody("echo \"$1 $2\"\necho driver started >> \"$(dirname \"$0\")/info.log\"\n");
        oInput.setParam1("alpha");
        oInput.setParam2("beta");
        oInput.setFailureOnNonZeroExit(true);
        long lJobId = createJob("spark", 0, tasklet("sparkapp", oInput));
        long lRunId = run(lJobId);
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRunId));
        SparkAppOutput oOut = (SparkAppOutput) outputBean(lRunId);
        assertEquals("alpha beta\n", oOut.getStdout());
        assertEquals(0, oOut.getExitStatus());
        assertTrue(TestContainer.taskletLog(lJobId, lRunId, 1).contains("driver started"));

        oInput.setScriptBody("exit 4");
        lJobId = createJob("spark-fails", 0, tasklet("sparkapp", oInput));
        assertEquals(StatusTable.FAILURE, TestContainer.awaitRunEnd(run(lJobId)));
    }
}
