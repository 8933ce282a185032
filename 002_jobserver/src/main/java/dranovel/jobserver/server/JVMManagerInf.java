package dranovel.jobserver.server;

import java.rmi.Remote;

/**
 * The RMI type of the object an external job JVM (JVMStarterClient) can export, the twin of
 * EJServerInf for that process. The external JVM takes its commands ("kill", "shutdown") from its
 * stdin pipe (StdInProcessReaderThread), so the type declares no remote methods of its own; it
 * marks the object as remote so that it can be exported and unexported.
 */
public interface JVMManagerInf extends Remote {
}
