/*
 * Calls operations on a remote jobserverService through an Axis SOAP endpoint built from the given
 * host and ResourceFactory's SSL flag and SOAP port. Each call uses and disposes its own
 * MuleClient, discards the reply, and returns 0 on success or -1 when a MuleException occurs.
 */
package dranovel.jobserver.muleutil;

import java.util.Map;

import org.mule.api.MuleException;
import org.mule.module.client.MuleClient;

import dranovel.jobserver.util.ResourceFactory;

public class MuleWebServerMuleClientProxy{
	
	public int invokeStartupScript(String host){
		MuleClient mc = null;
		try{
			ResourceFactory rf = ResourceFactory.getInstance();
			String axis = "axis:http://";
			if(rf.isSSLEnabled())
				axis="axis:https://";
			String endpoint = axis + host + ":" + rf.getSoapPort() + "/services/jobserverService?method=remoteLaunchStartupScript";
			// An empty argument array, so the remote method is called with no arguments.
			Object[] payload = new Object[]{};
			Map properties = null;
			try{
				mc = new MuleClient(false);
				mc.send(endpoint, payload, properties);
			}finally{
				if(mc != null && mc.getMuleContext().isStarted())
					mc.dispose();
			}
			return 0;
		}catch(MuleException mue){
			return -1;
		}
	}
	
	/**
	 * Same flow as invokeStartupScript but targets webserverHeartBeat, so 0 means the host
	 * answered the send.
	 */
	public int invokePing(String host){
		MuleClient mc = null;
		try{
			ResourceFactory rf = ResourceFactory.getInstance();
			String axis = "axis:http://";
			if(rf.isSSLEnabled())
				axis="axis:https://";
			String endpoint = axis + host + ":" + rf.getSoapPort() + "/services/jobserverService?method=webserverHeartBeat";
			Object[] payload = new Object[]{};
			Map properties = null;
			try{
				mc = new MuleClient(false);
				mc.send(endpoint, payload, properties);
			}finally{
				if(mc != null && mc.getMuleContext().isStarted())
					mc.dispose();
			}
			return 0;
		}catch(MuleException mue){
			return -1;
		}
	}
	
}
