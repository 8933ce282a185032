/*
 * Creates the shared MuleClient and records it, together with its context, in ResourceFactory.
 * Only the first instance does this setup, and later instances return at once.
 * getAnotherMuleClient builds a new client on each call, wrapped in a MuleClientRefHolder.
 */
package dranovel.jobserver.muleutil;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.module.client.MuleClient;

import dranovel.jobserver.util.MuleClientRefHolder;
import dranovel.jobserver.util.ResourceFactory;

public class MuleClientInitializeSetup {
	/**
	 * Set by the first constructor call; any later constructor sees it non-null and skips setup.
	 */
	private static MuleClientInitializeSetup _oSelf = null;
	
	public MuleClientInitializeSetup() throws Exception{
		if(_oSelf != null)
			return;
		_oSelf = this;
		MuleContext muleContext = ResourceFactory.getInstance().getMuleContext();
		MuleClient mc = null;
		if(muleContext != null){
			mc = new MuleClient(muleContext);
		}
		else{
			// No context was published yet, for example when MuleClassLoadSetup found no config
			// files, so the client's own context is stored for reuse.
			mc = new MuleClient(false);
			muleContext = mc.getMuleContext();
			ResourceFactory.getInstance().setMuleContext(muleContext);
		}
		ResourceFactory.getInstance().setMuleClient(mc);
		ResourceFactory.getInstance().setMuleClientInitializeSetup(this);
	}
	
	public MuleClientRefHolder getAnotherMuleClient() throws MuleException{
		MuleContext muleContext = ResourceFactory.getInstance().getMuleContext();
		MuleClient mc = null;
		if(muleContext != null){
			mc = new MuleClient(muleContext);
		}
		else
			mc = new MuleClient(false);
		MuleClientRefHolder mcrh = new MuleClientRefHolder();
		mcrh.setMuleClient(mc);
		return mcrh;
	}
}
