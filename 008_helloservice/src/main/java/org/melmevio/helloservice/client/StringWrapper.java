/*
 * Holds one string in a GWT-serializable object so it can be passed over RPC, as hello6 does.
 */
package org.melmevio.helloservice.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class StringWrapper implements IsSerializable
{
	private String store;

	private StringWrapper()
	{

	}

	public StringWrapper(String val)
	{
		this.store = val;
	}

	public String getVal()
	{
		return this.store;
	}

}
