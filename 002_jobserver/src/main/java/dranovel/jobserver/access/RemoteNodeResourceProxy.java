package dranovel.jobserver.access;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import dranovel.jobserver.util.ResourceFactory;

/**
 * Reaches the agent (node) container of this host: its RMI object, bound as JSNODESERVER in the
 * registry on the agent port (js.agentPort).
 */
public class RemoteNodeResourceProxy {

    /**
     * What the web tier asks of the agent container over RMI.
     */
    public interface NodeServerInf extends Remote {

        /**
         * 1 idle, 2 starting up, 3 running and enabled, 4 running and disabled, 5 shutting down
         * gracefully, 6 shutting down immediately.
         */
        public int statusAndState() throws RemoteException;
    }

    private static RemoteNodeResourceProxy _oSelf = null;

    private RemoteNodeResourceProxy() {
    }

    public static synchronized RemoteNodeResourceProxy getInstance() {
        if (_oSelf == null) {
            _oSelf = new RemoteNodeResourceProxy();
        }
        return _oSelf;
    }

    /**
     * A fresh lookup of the agent container on this host.
     */
    public NodeServerInf getNodeServerInfSimple() throws ContainerException {
        ResourceFactory oRF = ResourceFactory.getInstance();
        String stUrl = "//" + oRF.getHostName() + ":" + oRF.getNodeRmiPort() + "/"
                + ResourceFactory.RMI_NODE_SERVER;
        try {
            return (NodeServerInf) Naming.lookup(stUrl);
        } catch (NotBoundException e) {
            throw new ContainerException("Agent container not bound at " + stUrl, e);
        } catch (RemoteException e) {
            throw new ContainerException("Agent container not reachable at " + stUrl, e);
        } catch (MalformedURLException e) {
            throw new ContainerException("Bad agent container address " + stUrl, e);
        }
    }
}
