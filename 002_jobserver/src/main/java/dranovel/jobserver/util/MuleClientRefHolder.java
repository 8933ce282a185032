package dranovel.jobserver.util;

import org.mule.module.client.MuleClient;

/**
 * Carries one Mule client handed out by MuleClientInitializeSetup.getAnotherMuleClient(), so that
 * callers outside the Mule class loader hold it through a JobServer type.
 */
public class MuleClientRefHolder {

	private MuleClient _oMuleClient = null;

	public MuleClient getMuleClient() {
		return _oMuleClient;
	}

	public void setMuleClient(MuleClient oMuleClient) {
		_oMuleClient = oMuleClient;
	}
}
