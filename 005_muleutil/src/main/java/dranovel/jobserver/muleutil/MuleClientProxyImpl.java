/*
 * Sends or dispatches a payload to a Mule endpoint, creating a fresh MuleClient for each call and
 * disposing it afterwards. callSendMuleClient waits for the reply and returns its payload, while
 * callDispatchMuleClient returns nothing. A MuleException from either call is logged and rethrown
 * as JSMuleClientException.
 */
package dranovel.jobserver.muleutil;

import java.util.Map;

import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.module.client.MuleClient;
import org.nortera.services.client.rpc.UniversalClientRemoteException;

import dranovel.jobserver.gwt.rpc.JSMuleClientException;
import dranovel.wgf.base.WebLog;

public class MuleClientProxyImpl{
	
	public Object callSendMuleClient(String endpoint, Object payload, Map properties) throws JSMuleClientException, UniversalClientRemoteException{
		Object returnObj = null;
		MuleClient mc = null;
		MuleMessage result = null;
		try{
			mc = new MuleClient(false);
			result = mc.send(endpoint, payload, properties);
			// a remote failure comes back as an exception payload rather than a thrown exception
			if(result.getExceptionPayload() != null){
				WebLog.getInstance().logError("callSendMuleClient:", result.getExceptionPayload().getException());
				// This exception is not a MuleException, so the catch below does not rewrap it; it
				// carries only the message, and the full cause goes only to the log.
				throw new UniversalClientRemoteException(result.getExceptionPayload().getMessage());
			}
		}catch(MuleException mue){
			WebLog.getInstance().logError("callSendMuleClient:", mue);	
			throw new JSMuleClientException(mue.getMessage(), mue);
		}finally{
			// The finally block runs on success and on both throw paths, and it disposes only a
			// client whose context reports started.
			if(mc != null && mc.getMuleContext().isStarted())
				mc.dispose();
		}
		// The payload is read after disposal; result is non-null here because every path that
		// skipped the send or failed has already thrown.
		returnObj = result.getPayload();
		return returnObj;	
	}
	
	public void callDispatchMuleClient(String endpoint, Object payload, Map properties) throws JSMuleClientException{
		MuleClient mc = null;
		try{
			mc = new MuleClient(false);
			mc.dispatch(endpoint, payload, properties);
		}catch(MuleException mue){
			WebLog.getInstance().logError("callDispatchMuleClient:", mue);	
			throw new JSMuleClientException(mue.getMessage(), mue);
		}finally{
			if(mc != null && mc.getMuleContext().isStarted())
				mc.dispose();
		}
	}	
}
