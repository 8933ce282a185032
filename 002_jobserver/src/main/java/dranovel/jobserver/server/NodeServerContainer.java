/*
 * main sets up the resources and the startup log, then start runs in a fixed order. First the
 * agent port is bound. Next the node and its partitions are registered and earlier engine runs
 * cleaned up, all in one commit. After that the system log opens and one NodeWbManager with its
 * NodeQueue starts per registered partition. Only then does the port start serving, and the state
 * is set after that, followed by the heartbeat, the exit hook and the announcement to the
 * JobServer. The RMI registry and the Hessian HTTP server both listen on loopback ports the system
 * picks. Relay threads splice each accepted connection to one of them, and record the caller by
 * the relay socket's local port so the registry sees the real caller's address. Runs the JobServer
 * sends are stored and queued per partition, and each end is reported back with the figures from
 * stats.
 */
package dranovel.jobserver.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import org.nortera.bundle.workflow.WorkflowContainerException;

import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dranovel.common.db.DbConnection;
import dranovel.common.util.Debug;
import dranovel.jobserver.access.AgentServerService;
import dranovel.jobserver.access.AgentServerStateException;
import dranovel.jobserver.access.RemoteAgentServiceProxy;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.RemoteNodeResourceProxy;
import dranovel.jobserver.core.flow.AgentInfo;
import dranovel.jobserver.core.flow.LazyProcessor;
import dranovel.jobserver.core.flow.NodeEngineStatusTable;
import dranovel.jobserver.core.flow.NodeQueue;
import dranovel.jobserver.core.flow.NodeWbManager;
import dranovel.jobserver.core.flow.OpStatusTable;
import dranovel.jobserver.core.flow.PersWbMaster;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.core.flow.WbState;
import dranovel.jobserver.core.flow.WbStateInfo;
import dranovel.jobserver.core.flow.dba.BlobUtil;
import dranovel.jobserver.core.flow.dba.DepRuleModel;
import dranovel.jobserver.core.log.StartupLog;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.core.view.NodeEngineModel;
import dranovel.jobserver.core.view.NodeEngineReader;
import dranovel.jobserver.util.ConfigPropertiesException;
import dranovel.jobserver.util.FileBufferWrapper;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.Schema;
import dranovel.jobserver.util.SeqKeeper;

/**
 * The agent (node) container, a process of type AGENT started by bin/startagent.sh with the
 * JobServer's settings and database, js.serverHostname naming its own host. It registers the host
 * as a node (its js_node row, and a js_node_partition_rel row for each partition js.agentPartitions
 * names), runs the runs the JobServer sends it in one NodeWbManager per partition, and answers on
 * js.agentPort both the agent web service (AgentServerService over Hessian at /simplesoa) and the
 * RMI registry holding JSNODESERVER: a connection whose first bytes are JRMP's "JRMI" goes to the
 * registry, any other to the web service. Its heartbeat (js_node) and engine run (js_nodestatus)
 * are kept in the database; each run's end is reported to the JobServer's relay service.
 */
public class NodeServerContainer implements RemoteNodeResourceProxy.NodeServerInf, AgentServerService
{
    /** statusAndState: idle (js.putNodeIdle=YES), running and enabled, shutting down. */
    public static final int IDLE = 1;
    public static final int RUNNING_ENABLED = 3;
    public static final int SHUTTING_DOWN = 5;

    /**
     * The SeqKeeper sequence that engine run ids are drawn from; each process start takes a new id
     * from it.
     */
    private static final int ENGINE_RUN_SEQ = 4;
    /**
     * One minute between heartbeat writes. The wait comes before the first write, so the first
     * beat lands a minute after start.
     */
    private static final long HEARTBEAT_WAIT = 60000L;
    /**
     * The four ASCII bytes that open a JRMP connection; relay reads exactly this many bytes to
     * choose the target.
     */
    private static final String JRMP_MAGIC = "JRMI";
    /** The caller of each relayed connection, by the local port the relay connects from. */
    private static final Map<Integer, InetAddress> _hmRelayCallers = new ConcurrentHashMap<Integer, InetAddress>();

    /**
     * Set only by main, so it is null in any other JVM.
     */
    private static NodeServerContainer _oSelf = null;

    private String _stHostName = null;
    private long _lNodeId = -1L;
    private long _lEngineRunId = -1L;
    /**
     * volatile because the relay, HTTP, RMI and heartbeat threads read it, while start and the
     * exit hook write it.
     */
    private volatile int _iState = IDLE;
    /**
     * Each stats call increments it, so every report carries a higher number than the last. The
     * first report gets 1.
     */
    private final AtomicLong _oMsgCounter = new AtomicLong();
    /** The partition managers and their queues by partition id, filled before serving. */
    private final Map<Long, NodeWbManager> _hmManagers = new HashMap<Long, NodeWbManager>();
    /**
     * Both maps are filled in start before serve opens the port, and are only read after that.
     */
    private final Map<Long, NodeQueue> _hmQueues = new HashMap<Long, NodeQueue>();
    /** Partition id -> {agent size, frozen (1), AGENT partition (1)}, as registered. */
    private final Map<Long, int[]> _hmPartitions = new HashMap<Long, int[]>();

    public static NodeServerContainer getInstance()
    {
        return _oSelf;
    }

    public static void main(String[] args)
    {
        try
        {
            // The EJS_HOME system property names the install root.
            ResourceFactory.initInstance(System.getProperty("EJS_HOME"), ResourceFactory.RFactoryType.AGENT);
            ResourceFactory oRF = ResourceFactory.getInstance();
            oRF.loadResources(true);
            File oLog = new File(oRF.getRootPath() + ResourceFactory.FILESEP + ResourceFactory.EJS_LOG_DIR_ROOT
                    + ResourceFactory.FILESEP + ResourceFactory.STARTUP_NODE_LOG_DIR + ResourceFactory.FILESEP
                    + oRF.getHostName() + ResourceFactory.FILESEP + ResourceFactory.STARTUP_AGENT_LOG_FILE);
            // The directory is made so the stream can create the file. Append mode keeps earlier
            // startups' lines, and autoflush writes each line out at once.
            oLog.getParentFile().mkdirs();
            StartupLog.initInstance(new PrintStream(new FileOutputStream(oLog, true), true));
            System.out.println("Agent startup log: " + oLog.getPath());
            // _oSelf is set before start runs, so getInstance returns the container even while
            // start is still working.
            _oSelf = new NodeServerContainer();
            _oSelf.start();
            System.out.println("Agent container started on " + oRF.getHostName() + ":" + oRF.getNodeRmiPort());
        }
        catch (Exception e)
        {
            // StartupLog is null if the failure came before it was made. The stack trace always
            // goes to stderr, and the process exits with status 1.
            if (StartupLog.getInstance() != null)
                StartupLog.getInstance().logError("Agent container startup failed", e);
            e.printStackTrace();
            System.exit(1);
        }
    }

    private void start() throws Exception
    {
        ResourceFactory oRF = ResourceFactory.getInstance();
        // Checked before any configuration or database step runs.
        if (!oRF.isAgentPortConfigured())
            throw new ConfigPropertiesException("agentPort property must be set for an agent");
        oRF.serverConfigPart1();
        oRF.serverConfigPart2();
        // the JobServer is reached over RMI at its current scheduler server
        RemoteAppResourceProxy.initInstance(oRF);
        _stHostName = oRF.getHostName();
        // the port is taken first: a second agent of this host is refused before it changes a record
        ServerSocket oFront = new ServerSocket(oRF.getNodeRmiPort(), 50, InetAddress.getByName(_stHostName));
        boolean bIdle = oRF.isPutNodeIdleAtStartup();

        // Registration, the sequence draw and the cleanups share one connection and are committed
        // together below. If any of them throws, the commit is skipped and the connection is
        // closed.
        DbConnection oCon = oRF.getPool().getDbConnection();
        try
        {
            register(oCon);
            // Drawn anew at each start, so every process lifetime is a separate engine run of the
            // same node.
            _lEngineRunId = SeqKeeper.getNextSeq(oCon, ENGINE_RUN_SEQ);
            NodeEngineStatusTable oTbl = new NodeEngineStatusTable();
            // earlier engine runs of this node end here, with the runs they left processing, as the
            // container's own at its start; the heartbeat starts
            oTbl.cleanUpOnStartUp(oCon, _lNodeId);
            // The run and tasklet log cleanups are scoped to this node's id, like the engine
            // cleanup above.
            new StatusTable().cleanUpOnStartUp(oCon, _lNodeId);
            new OpStatusTable().cleanUpOnStartUp(oCon, _lNodeId);
            // bIdle chooses between an idling and a running engine row. It also chooses the state
            // set after serve.
            if (bIdle)
                oTbl.startEngineIdling(_lEngineRunId, oCon, _stHostName, true, _stHostName, _lNodeId);
            else
                oTbl.startEngineRunning(_lEngineRunId, oCon, _stHostName, true, _stHostName, _lNodeId);
            commit(oCon);
        }
        finally
        {
            oCon.close();
        }
        StartupLog.getInstance().logMsg("Agent registered: node id=" + _lNodeId + ", engine run id=" + _lEngineRunId);

        // The path depends on both ids, so the system log can only open after registration. Until
        // here only StartupLog is used.
        File oSysLog = new File(oRF.getAgentSysLogFilePath(_lNodeId, _lEngineRunId));
        oSysLog.getParentFile().mkdirs();
        FileHandler oHandler = new FileHandler(oSysLog.getPath(), true);
        oHandler.setFormatter(new SimpleFormatter());
        SysLog.initInstance(oHandler, null);
        LazyProcessor.getInstance().start();

        for (Map.Entry<Long, int[]> oE : _hmPartitions.entrySet())
        {
            // For example, partition 12 registered as {5, 1, 1} gets a manager named "Agent_12"
            // with size 5, started frozen.
            NodeWbManager oWm = new NodeWbManager("Agent_" + oE.getKey(), oE.getKey(), oE.getValue()[0],
                    oE.getValue()[1] == 1, _lNodeId);
            // The queue wraps the manager and is then handed to the manager's start.
            NodeQueue oQueue = new NodeQueue(oWm);
            oWm.start(oQueue);
            _hmManagers.put(oE.getKey(), oWm);
            _hmQueues.put(oE.getKey(), oQueue);
        }
        // The port serves before the state changes. Until the next line _iState is still IDLE, so
        // relayJobToAgentServer answers -5 to any run that arrives in between.
        serve(oFront);
        _iState = bIdle ? IDLE : RUNNING_ENABLED;

        // A daemon thread, so the heartbeat never keeps the JVM alive.
        Thread oBeat = new Thread(this::heartbeat, "AgentHeartbeat");
        oBeat.setDaemon(true);
        oBeat.start();
        // The hook sets SHUTTING_DOWN, which ends the heartbeat loop after its current wait.
        Runtime.getRuntime().addShutdownHook(new Thread(this::exiting, "AgentExit"));
        // The JobServer is told last, once the port already answers.
        announce();
        SysLog.getInstance().logMsg("Agent container started on " + _stHostName + " (node id=" + _lNodeId
                + ", engine run id=" + _lEngineRunId + ")");
    }

    /**
     * The js_node row of this host (made when there is none) and a js_node_partition_rel row for
     * each partition of js.agentPartitions (comma-separated names), sized as the partition's
     * local share; an existing row keeps its size and freeze state.
     */
    private void register(DbConnection oCon) throws SQLException
    {
        ResourceFactory oRF = ResourceFactory.getInstance();
        // findNode compares host names without case and takes the highest node id when several
        // match.
        NodeEngineModel oNode = NodeEngineReader.findNode(oCon, _stHostName);
        if (oNode != null)
        {
            _lNodeId = oNode.idNode;
        }
        else
        {
            // The new id is the highest id plus one, or 1 for an empty table. For example, ids 3
            // and 7 give 8.
            _lNodeId = queryLong(oCon, "SELECT COALESCE(MAX(idnode),0)+1 FROM " + Schema.NODE);
            // A new node row gets the host name as both its name and host name, bcleaned and
            // bdeleteflag 2, bnodeonly 0 and benabled 1.
            PreparedStatement oPs = oCon.getJdbcConnection().prepareStatement("INSERT INTO " + Schema.NODE
                    + " (idnode, dttime, bcleaned, bdeleteflag, stname, sthostname, bnodeonly, benabled)"
                    + " VALUES (?,?,2,2,?,?,0,1)");
            try
            {
                oPs.setLong(1, _lNodeId);
                oPs.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                oPs.setString(3, _stHostName);
                oPs.setString(4, _stHostName);
                oPs.executeUpdate();
            }
            finally
            {
                oPs.close();
            }
        }
        // Other code that runs in this process reads the node id and name from ResourceFactory.
        oRF.setNodeID(_lNodeId);
        oRF.setNodeName(_stHostName);

        // The default "" splits into one empty part, which is skipped. "alpha, beta,," gives
        // "alpha" and "beta" after trimming.
        String stNames = System.getProperty("js.agentPartitions", "");
        for (String stName : stNames.split(","))
        {
            if (stName.trim().length() == 0)
                continue;
            PreparedStatement oPs = oCon.getJdbcConnection().prepareStatement(
                    "SELECT id, ilocalschedsize, bUseRemoteAgents FROM " + Schema.PARTITION + " WHERE stname=?");
            long lPid;
            int iSize;
            int iAgent;
            try
            {
                oPs.setString(1, stName.trim());
                ResultSet oRs = oPs.executeQuery();
                // An unknown name is logged and skipped, not fatal. The finally still closes the
                // statement when continue leaves the try.
                if (!oRs.next())
                {
                    StartupLog.getInstance().logError("No partition named " + stName.trim() + " (js.agentPartitions)");
                    continue;
                }
                lPid = oRs.getLong(1);
                iSize = oRs.getInt(2);
                iAgent = oRs.getInt(3);
            }
            finally
            {
                oPs.close();
            }
            oPs = oCon.getJdbcConnection().prepareStatement(
                    "SELECT isize, ifreeze FROM " + Schema.NODE_PART_REL + " WHERE idnode=? AND idpartition=?");
            // THAW is used only when this node has no row yet for the partition.
            int iFreeze = PersWbMaster.THAW;
            try
            {
                oPs.setLong(1, _lNodeId);
                oPs.setLong(2, lPid);
                ResultSet oRs = oPs.executeQuery();
                // An existing row's size and freeze state replace the partition's ilocalschedsize
                // and the THAW default.
                if (oRs.next())
                {
                    iSize = oRs.getInt(1);
                    iFreeze = oRs.getInt(2);
                }
                else
                {
                    PreparedStatement oIns = oCon.getJdbcConnection().prepareStatement("INSERT INTO "
                            + Schema.NODE_PART_REL + " (idnode, idpartition, isize, ifreeze) VALUES (?,?,?,?)");
                    try
                    {
                        oIns.setLong(1, _lNodeId);
                        oIns.setLong(2, lPid);
                        oIns.setInt(3, iSize);
                        oIns.setInt(4, iFreeze);
                        oIns.executeUpdate();
                    }
                    finally
                    {
                        oIns.close();
                    }
                }
            }
            finally
            {
                oPs.close();
            }
            // Every freeze value other than THAW counts as frozen. For example, size 4, THAW and
            // bUseRemoteAgents 1 are stored as {4, 0, 1}.
            _hmPartitions.put(Long.valueOf(lPid), new int[] { iSize, iFreeze == PersWbMaster.THAW ? 0 : 1, iAgent });
        }
    }

    /**
     * The registry (JSNODESERVER) and the web service each listen on a loopback port of their own;
     * js.agentPort on this host's address hands each connection to one of them.
     */
    private void serve(final ServerSocket oFront) throws IOException
    {
        final int iPort = oFront.getLocalPort();
        // Both inner servers bind to loopback, so from other hosts they can only be reached
        // through the relay.
        final InetAddress oLoop = InetAddress.getLoopbackAddress();
        // the stub of JSNODESERVER names this host as the others know it
        if (System.getProperty("java.rmi.server.hostname") == null)
            System.setProperty("java.rmi.server.hostname", _stHostName);
        // A one-slot array lets the socket factory lambda hand back the port the system picked; a
        // lambda can only capture effectively final locals.
        final int[] arRmiPort = new int[1];
        // Port 0 lets the system choose the registry's port. The null client socket factory means
        // clients use the default sockets.
        Registry oRegistry = LocateRegistry.createRegistry(0, null, iAnyPort -> {
            ServerSocket oSocket = new ServerSocket(iAnyPort, 50, oLoop)
            {
                // the registry lets only this host's callers change it: it is shown each relayed
                // caller's own address, not the relay's loopback one
                @Override
                public Socket accept() throws IOException
                {
                    // implAccept fills this subclass instance, so the registry's connection is an
                    // object whose getInetAddress is overridden.
                    Socket oIn = new Socket()
                    {
                        @Override
                        public InetAddress getInetAddress()
                        {
                            // getPort is the remote port, which is the relay's local port. For
                            // example, if the relay bound loopback port 51234 and mapped it to the
                            // caller, the registry sees the caller and not 127.0.0.1.
                            InetAddress oCaller = _hmRelayCallers.get(getPort());
                            return oCaller != null ? oCaller : super.getInetAddress();
                        }
                    };
                    implAccept(oIn);
                    return oIn;
                }
            };
            // The port is recorded each time the factory makes a socket; the accept thread reads
            // it at every connection.
            arRmiPort[0] = oSocket.getLocalPort();
            return oSocket;
        });
        // The container is exported on a system-chosen port of its own, so JSNODESERVER's method
        // calls go there directly. Only the registry traffic passes through js.agentPort.
        oRegistry.rebind(ResourceFactory.RMI_NODE_SERVER, UnicastRemoteObject.exportObject(this, 0));

        // The skeleton calls this object's AgentServerService methods.
        final HessianSkeleton oSkeleton = new HessianSkeleton(this, AgentServerService.class);
        // a call is read into the JobServer's own classes and the JDK's (Hessian's allow list) only
        final SerializerFactory oFactory = new SerializerFactory();
        // Whitelist mode refuses classes that are not allowed, and dranovel.* is added to the
        // allowed ones.
        oFactory.getClassFactory().setWhitelist(true);
        oFactory.getClassFactory().allow("dranovel.*");
        HttpServer oHttp = HttpServer.create(new InetSocketAddress(oLoop, 0), 50);
        oHttp.createContext("/simplesoa", oExchange -> answer(oSkeleton, oFactory, oExchange));
        // A cached pool gives each concurrent call a thread, reusing idle ones.
        oHttp.setExecutor(Executors.newCachedThreadPool());
        oHttp.start();
        final int iHttpPort = oHttp.getAddress().getPort();

        // One relay thread per accepted connection; the relay starts a second thread for the
        // return direction.
        Thread oAccept = new Thread(() -> {
            while (true)
            {
                try
                {
                    Socket oIn = oFront.accept();
                    new Thread(() -> relay(oIn, arRmiPort[0], iHttpPort), "AgentPortRelay").start();
                }
                catch (IOException e)
                {
                    // After an accept failure the loop ends and the port stops taking connections,
                    // but the process keeps running.
                    SysLog.getInstance().logError("Agent port " + iPort + " stopped accepting", e);
                    return;
                }
            }
        }, "AgentPort-" + iPort);
        oAccept.setDaemon(true);
        oAccept.start();
    }

    private static void answer(HessianSkeleton oSkeleton, SerializerFactory oFactory, HttpExchange oExchange) throws IOException
    {
        // The reply is buffered first so its exact length can go in the response headers.
        ByteArrayOutputStream oOut = new ByteArrayOutputStream();
        try
        {
            oSkeleton.invoke(oExchange.getRequestBody(), oOut, oFactory);
            oExchange.getResponseHeaders().set("Content-Type", "x-application/hessian");
            oExchange.sendResponseHeaders(200, oOut.size());
            oExchange.getResponseBody().write(oOut.toByteArray());
        }
        catch (Exception e)
        {
            SysLog.getInstance().logError("Agent web service call failed", e);
            // A length of -1 sends the 500 with no body.
            oExchange.sendResponseHeaders(500, -1);
        }
        finally
        {
            // The exchange is closed on success and on failure alike.
            oExchange.close();
        }
    }

    /** Passes the connection's bytes both ways to the registry or the web service. */
    private static void relay(Socket oIn, int iRmiPort, int iHttpPort)
    {
        try (Socket oFrom = oIn)
        {
            // readNBytes blocks until four bytes arrive or the stream ends. A shorter opening does
            // not match and goes to the web service.
            byte[] arHead = oFrom.getInputStream().readNBytes(JRMP_MAGIC.length());
            // ISO_8859_1 maps each byte to one char, so the comparison is byte for byte.
            boolean bRmi = JRMP_MAGIC.equals(new String(arHead, StandardCharsets.ISO_8859_1));
            try (Socket oTo = new Socket())
            {
                // bound first, so that the registry finds the caller by the port the relay comes from
                oTo.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
                // The mapping is added before connect, so it is already there when the registry
                // accepts.
                _hmRelayCallers.put(oTo.getLocalPort(), oFrom.getInetAddress());
                try
                {
                    oTo.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), bRmi ? iRmiPort : iHttpPort));
                    // The bytes already read are sent on first, so the target sees the stream from
                    // its start.
                    oTo.getOutputStream().write(arHead);
                    Thread oBack = new Thread(() -> pipe(oTo, oFrom), "AgentPortRelayBack");
                    oBack.start();
                    // This thread copies caller to target while oBack copies target to caller;
                    // join waits until both directions end.
                    pipe(oFrom, oTo);
                    oBack.join();
                }
                finally
                {
                    // The mapping is removed once both directions have ended, or when the connect
                    // fails.
                    _hmRelayCallers.remove(oTo.getLocalPort());
                }
            }
        }
        catch (IOException | InterruptedException e)
        {
            // A relay error only ends that one connection and is logged at debug level.
            relayEnded(e);
        }
    }

    private static void pipe(Socket oFrom, Socket oTo)
    {
        try
        {
            oFrom.getInputStream().transferTo(oTo.getOutputStream());
            // shutdownOutput passes end-of-stream on to the other side while the opposite
            // direction may still be running.
            oTo.shutdownOutput();
        }
        catch (IOException e)
        {
            relayEnded(e);
        }
    }

    private static void relayEnded(Exception e)
    {
        Debug.print_2("Agent port relay ended: " + e, NodeServerContainer.class);
    }

    /**
     * Tells a running JobServer of this agent in each AGENT partition; it reads them at its engine
     * start too. As there, the standard product takes no agents.
     */
    private void announce()
    {
        // For the standard product, nothing is announced.
        if (ResourceFactory.getInstance().getMuftah().isStandardProduct())
        {
            SysLog.getInstance().logWarn("The standard product runs no remote agents");
            return;
        }
        for (Map.Entry<Long, int[]> oE : _hmPartitions.entrySet())
        {
            // Only partitions whose bUseRemoteAgents was 1 are announced.
            if (oE.getValue()[2] != 1)
                continue;
            try
            {
                // The host name is passed as both the name and the host, with the registered size.
                // The fifth argument is true when the partition is not frozen.
                RemoteAppResourceProxy.getInstance().getEJServerInf().addNodePartitionRel(_stHostName, _stHostName,
                        oE.getValue()[0], true, oE.getValue()[1] == 0, oE.getKey());
            }
            catch (Exception e)
            {
                // A failure only delays the agent until the JobServer's next engine start; startup
                // goes on.
                SysLog.getInstance().logWarn("JobServer not told of this agent (partition " + oE.getKey()
                        + "); it loads the agent at its next engine start: " + e);
            }
        }
    }

    private void heartbeat()
    {
        while (_iState != SHUTTING_DOWN)
        {
            try
            {
                // An interrupt during the wait ends the heartbeat thread.
                Thread.sleep(HEARTBEAT_WAIT);
            }
            catch (InterruptedException e)
            {
                return;
            }
            DbConnection oCon = null;
            try
            {
                oCon = ResourceFactory.getInstance().getPool().getDbConnection();
                new NodeEngineStatusTable().updateAgentHeartbeatRecord(oCon, _lNodeId);
                commit(oCon);
            }
            catch (SQLException e)
            {
                // A failed write is logged and the loop goes on, so the next attempt is one wait
                // later.
                SysLog.getInstance().logWarn("Agent heartbeat not written: " + e);
            }
            finally
            {
                if (oCon != null)
                    oCon.close();
            }
        }
    }

    /** At the process's end: the partitions close, their runs and the engine run's row end. */
    private void exiting()
    {
        // The state is set first: the heartbeat stops after its wait, and new runs are answered
        // with -5.
        _iState = SHUTTING_DOWN;
        // The managers close before the run and engine rows are ended in the database.
        for (NodeWbManager oWm : _hmManagers.values())
            oWm.close();
        DbConnection oCon = null;
        try
        {
            oCon = ResourceFactory.getInstance().getPool().getDbConnection();
            new StatusTable().shutdownAllJobsCleanup(oCon, "Agent " + _stHostName + " shut down", _lNodeId);
            NodeEngineStatusTable.exitingEngine(_lNodeId, _lEngineRunId, NodeEngineStatusTable.SHUTDOWN_GRACE, oCon);
            commit(oCon);
        }
        catch (SQLException e)
        {
            // The failure is written to stderr.
            System.err.println("Agent engine end not written: " + e);
        }
        finally
        {
            if (oCon != null)
                oCon.close();
        }
    }

    /** Reports to the JobServer that a run of the partition left this agent, with fresh figures. */
    public void relayJobCompleted(NodeWbManager oWm, long lRunId)
    {
        try
        {
            RemoteAgentServiceProxy.getInstance().relayNodeJobCompleted(_stHostName, oWm.getResourceGroup(), lRunId,
                    stats(oWm));
        }
        catch (WorkflowContainerException e)
        {
            // An unreported end is only logged; the run is not retried here.
            SysLog.getInstance().logWarn("End of job run " + lRunId + " not reported to the JobServer: " + e.getMessage());
        }
    }

    /** {runs, max, partition active (1) or frozen (2), engine run id, message number, agent active (1) or not (2)}. */
    private long[] stats(NodeWbManager oWm)
    {
        // For example, a thawed manager with 3 runs of at most 5 on a running agent gives {3, 5,
        // 1, engine run id, next message number, 1}. A null manager gives {0, 0, 2, ...}.
        long[] arStats = new long[6];
        if (oWm != null)
        {
            arStats[0] = oWm.getAgentRunSize();
            arStats[1] = oWm.getMaxLocalSizeNonCalc();
        }
        arStats[2] = (oWm == null || oWm.isFrozen()) ? 2 : 1;
        arStats[3] = _lEngineRunId;
        arStats[4] = _oMsgCounter.incrementAndGet();
        arStats[5] = (_iState == RUNNING_ENABLED) ? 1 : 2;
        return arStats;
    }

    private static long queryLong(DbConnection oCon, String stSql) throws SQLException
    {
        PreparedStatement oPs = oCon.getJdbcConnection().prepareStatement(stSql);
        try
        {
            ResultSet oRs = oPs.executeQuery();
            // Only used with aggregate queries, which always return one row.
            oRs.next();
            return oRs.getLong(1);
        }
        finally
        {
            oPs.close();
        }
    }

    private static void commit(DbConnection oCon) throws SQLException
    {
        // With auto-commit on, each statement is already committed, so commit is called only when
        // it is off.
        if (!oCon.getJdbcConnection().getAutoCommit())
            oCon.getJdbcConnection().commit();
    }

    // ------------------------------------------------------------------ NodeServerInf

    public int statusAndState() throws RemoteException
    {
        return _iState;
    }

    // ------------------------------------------------------------------ AgentServerService

    public int relayJobPingAgentWebServer()
    {
        return _iState;
    }

    public int getSimpleAgentServerStatus()
    {
        return _iState;
    }

    public long[] checkAgentPartitionStats(long agentPartitionServerId)
    {
        // An unknown partition id reaches stats as null and reads as zero runs, frozen.
        return stats(_hmManagers.get(Long.valueOf(agentPartitionServerId)));
    }

    /**
     * Takes a run the JobServer sends: {1 taken, -1 full, -2 frozen or not served here, -4 not
     * recorded, -5 agent not running, then the partition's figures as checkAgentPartitionStats}.
     */
    public long[] relayJobToAgentServer(WbState wbState)
    {
        // The run's resource group is used as the partition id to find the manager and queue.
        Long oPid = Long.valueOf(wbState.getResourceGroup());
        NodeWbManager oWm = _hmManagers.get(oPid);
        long lCode;
        // The agent's state is checked before the partition, so a non-running agent answers -5
        // even for a partition it does not serve.
        if (_iState != RUNNING_ENABLED)
            lCode = -5;
        else if (oWm == null)
            lCode = NodeWbManager.AGENT_JOB_FROZEN;
        else
        {
            try
            {
                // the run's state as an external JVM of this agent reads it
                BlobUtil.writeJobRunWbState(wbState);
                // The code from addRemoteNodeJob is passed on as the answer code.
                lCode = _hmQueues.get(oPid).addRemoteNodeJob(wbState);
            }
            catch (IOException e)
            {
                SysLog.getInstance().logError("State of job run " + wbState.getRunId() + " not stored", e);
                lCode = -4;
            }
        }
        // Seven slots: the code at [0], then stats' six figures at [1] to [6].
        long[] arAnswer = new long[7];
        arAnswer[0] = lCode;
        System.arraycopy(stats(oWm), 0, arAnswer, 1, 6);
        return arAnswer;
    }

    public void killRunningJob(long jobStateId, String user) throws AgentServerStateException
    {
        // Refused unless running and enabled, so an idle agent refuses it too.
        if (_iState != RUNNING_ENABLED)
            throw new AgentServerStateException("Agent Server is Idle");
        // Every manager that holds the run id is told to kill it.
        for (NodeWbManager oWm : _hmManagers.values())
            if (oWm.getWbStateMap().containsKey(Long.valueOf(jobStateId)))
                oWm.killRunningJob(jobStateId, user);
    }

    public List<WbStateInfo> getRunningJobForAgentPartitionList(long agentPartitionServerId, long fromId)
    {
        NodeWbManager oWm = _hmManagers.get(Long.valueOf(agentPartitionServerId));
        // A partition this agent does not serve gives an empty list.
        return (oWm == null) ? new ArrayList<WbStateInfo>() : oWm.getWbStateInfoList();
    }

    public List<WbStateInfo> getAllRunningJobFromAgentList()
    {
        List<WbStateInfo> oList = new ArrayList<WbStateInfo>();
        for (NodeWbManager oWm : _hmManagers.values())
            oList.addAll(oWm.getWbStateInfoList());
        return oList;
    }

    /**
     * Each AgentServerService method below throws this exception, since the agent does not serve
     * those operations.
     */
    private static UnsupportedOperationException unsupported()
    {
        return new UnsupportedOperationException("Not served by the agent");
    }

    public int setAgentServerStatus(int status)
    {
        throw unsupported();
    }

    public int getAgentServerStatus()
    {
        throw unsupported();
    }

    public int suspendAgentServerState()
    {
        throw unsupported();
    }

    public int activateAgentServerState()
    {
        throw unsupported();
    }

    public int[] getAgentServerStats()
    {
        throw unsupported();
    }

    public int updateAgentWebServerState(long agentWebServerId, boolean bDelegate, int newStatus, String expectedStateValues)
    {
        throw unsupported();
    }

    public void triggerNodeContainerStartup()
    {
        throw unsupported();
    }

    public int activateAgentPartitionServerState(long agentPartitionServerId)
    {
        throw unsupported();
    }

    public int suspendAgentPartitionServerState(long agentPartitionServerId)
    {
        throw unsupported();
    }

    public int updateAgentPartitionServerSize(long agentPartitionServerId, int updatedPartitionSize)
    {
        throw unsupported();
    }

    public int createAgentPartitionServer(String fromPssIdName, long fromStartId, long fromEndId, String fromDescription,
            int fromPartitionSize, boolean b)
    {
        throw unsupported();
    }

    public int deleteAgentPartitionServer(long agentPartitionServerId)
    {
        throw unsupported();
    }

    public List<AgentInfo> getAgentPartitionInfoListServer()
    {
        throw unsupported();
    }

    public AgentInfo getAgentPartitionInfoServer(long agentPartitionServerId)
    {
        throw unsupported();
    }

    public void relayNodeJobCompleted(String nodeName, long partitionId, long jobState, long[] res)
    {
        throw unsupported();
    }

    public long relayNodeRunJob(String nodeName, long fromWbId, int fromJobNodeId, Map<String, Object> metaData,
            Map<String, FileBufferWrapper> fileMetaData, Calendar fromScheduledCalendar, Calendar scheduledEndTime)
    {
        throw unsupported();
    }

    public void relayNodeOrJVMChangeDependRule(DepRuleModel fromRule)
    {
        throw unsupported();
    }

    public boolean killAgentContainer()
    {
        throw unsupported();
    }
}
