package dranovel.jobserver.muleutil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.melmevio.helloworld2.workflow.HelloWorldInput;
import org.mule.api.MuleMessage;
import org.nortera.bundle.workflow.Tasklet;
import org.nortera.bundle.workflow.TaskletInputContext;
import org.nortera.bundle.workflow.TaskletOutputContext;

/**
 * A tasklet that sends its input's person name to the HelloWorld component through the job
 * context's Mule client and logs the reply.
 */
public class MuleHelloTasklet implements Tasklet
{
    public void onExecute(TaskletInputContext inputContext, TaskletOutputContext outputContext)
    {
        HelloWorldInput oInput = (HelloWorldInput) inputContext.getInputBean();
        try
        {
            MuleMessage oReply = inputContext.getJobContext().getMuleClient().send("vm://helloworld", oInput.getPersonName(), null);
            Logger.getLogger("myLogger").log(Level.INFO, "Mule replied: " + oReply.getPayloadAsString());
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
