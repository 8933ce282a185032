package org.nortera.services.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Abstract class that can be used to handle the return from Universal Client calls 
 * and where its expected the call will return a POJO 
 * 
 */
public abstract class UniversalClientPOJOCallback implements AsyncCallback
{
    public abstract void onUniversalClientSuccess(Object oPayload);

    /**
     * A null result yields a null payload. A wrapper holding only JSON or per-index lists also
     * yields null.
     */
    public final void onSuccess(Object oResult)
    {
        Object oRes = GenericDataUtil.getPayload((GenericDataWrapper)oResult);
        onUniversalClientSuccess(oRes);
    }

}
