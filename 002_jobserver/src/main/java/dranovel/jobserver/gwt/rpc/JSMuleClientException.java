package dranovel.jobserver.gwt.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A Mule client call made for a GWT client (send or dispatch to a Mule end point) failed in Mule
 * itself. It is checked, and GWT RPC can carry it back to the browser.
 */
public class JSMuleClientException extends Exception implements IsSerializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The no-arg form is needed for GWT to deserialize it.
     */
    public JSMuleClientException()
    {
        super();
    }

    public JSMuleClientException(String stMsg, Throwable oCause)
    {
        super(stMsg, oCause);
    }
}
