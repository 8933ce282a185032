/*
 * STAND-IN for the Mesos native scheduler driver (a JNI class in the mesos jar, which needs
 * libmesos) together with the Mesos master it talks to. It replaces the jar's class of the same
 * name (target/classes comes first on the class path); Protos, Scheduler and SchedulerDriver stay
 * those of the real jar. The master it plays has one slave: this machine. It serves a master URL
 * on this host only (localhost, 127.0.0.1 or any loopback name, in the forms host:port,
 * master@host:port or zk://host:port/path); any other host is refused through Scheduler.error and
 * run() ends DRIVER_ABORTED. A credential is taken as given: the stand-in keeps no secrets.
 *
 * As the master does, it registers the framework, then about once a second offers the machine's
 * unused cpus and memory (one offer at a time, none while an offer is outstanding, while offers
 * are suppressed or while a decline/launch filter lasts; reviveOffers clears filters). A launched
 * task's command runs as a local process (sh -c, in a sandbox folder under java.io.tmpdir with
 * stdout and stderr files) and its resources are held until it ends; its states come back
 * through Scheduler.statusUpdate: TASK_RUNNING, then TASK_FINISHED (exit 0), TASK_FAILED (other
 * exit), TASK_KILLED (killTask) or TASK_LOST (launch on an offer no longer valid or larger than
 * the offer). All callbacks are made one at a time on one driver thread, as the native driver
 * does. Nothing is sent over a network.
 */
package org.apache.mesos;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class MesosSchedulerDriver implements SchedulerDriver
{
    private static final long OFFER_INTERVAL = 1000L;
    private static final double DEFAULT_REFUSE_SECONDS = 5.0;

    private final Scheduler _oScheduler;
    private final Protos.FrameworkInfo _oFramework;
    private final String _stMaster;

    private Protos.Status _oStatus = Protos.Status.DRIVER_NOT_STARTED;
    private final LinkedBlockingQueue<Runnable> _oCallbacks = new LinkedBlockingQueue<Runnable>();
    private Thread _oCallbackThread = null;
    private Thread _oMasterThread = null;

    private Protos.FrameworkID _oFrameworkId = null;
    private Protos.SlaveID _oSlaveId = null;
    private String _stHostname = null;
    private double _dCpuTotal = 0;
    private double _dMemTotal = 0;
    private double _dCpuUsed = 0;
    private double _dMemUsed = 0;
    private Protos.Offer _oOutstanding = null;
    private long _lRefuseUntil = 0;
    private boolean _bSuppressed = false;
    private int _iOfferCount = 0;
    private final Map<String, RunningTask> _hmTasks = new HashMap<String, RunningTask>();
    private final Map<String, Protos.TaskStatus> _hmLastStatus = new HashMap<String, Protos.TaskStatus>();

    public MesosSchedulerDriver(Scheduler oScheduler, Protos.FrameworkInfo oFramework, String stMaster)
    {
        _oScheduler = oScheduler;
        _oFramework = oFramework;
        _stMaster = stMaster;
    }

    public MesosSchedulerDriver(Scheduler oScheduler, Protos.FrameworkInfo oFramework, String stMaster,
                                Protos.Credential oCredential)
    {
        this(oScheduler, oFramework, stMaster);
    }

    // ------------------------------------------------------------------ life cycle

    public synchronized Protos.Status start()
    {
        if (_oStatus != Protos.Status.DRIVER_NOT_STARTED)
            return _oStatus;
        _oStatus = Protos.Status.DRIVER_RUNNING;
        _oCallbackThread = new Thread("mesos-standin-callbacks")
        {
            public void run()
            {
                runCallbacks();
            }
        };
        _oCallbackThread.setDaemon(true);
        _oCallbackThread.start();

        final String stHost = masterHost(_stMaster);
        if (!isLocalHost(stHost))
        {
            callback(new Runnable()
            {
                public void run()
                {
                    _oScheduler.error(MesosSchedulerDriver.this, "Master " + _stMaster
                        + " is not served: the stand-in master runs on this host only (localhost)");
                }
            });
            abort();
            return _oStatus;
        }
        _oMasterThread = new Thread("mesos-standin-master")
        {
            public void run()
            {
                runMaster(stHost);
            }
        };
        _oMasterThread.setDaemon(true);
        _oMasterThread.start();
        return _oStatus;
    }

    public Protos.Status stop()
    {
        return stop(false);
    }

    /** Without failover the framework is torn down and its tasks are killed; with it they keep running. */
    public Protos.Status stop(boolean bFailover)
    {
        List<RunningTask> oKill = new ArrayList<RunningTask>();
        synchronized (this)
        {
            if (_oStatus != Protos.Status.DRIVER_RUNNING)
                return _oStatus;
            _oStatus = Protos.Status.DRIVER_STOPPED;
            if (!bFailover)
                oKill.addAll(_hmTasks.values());
            notifyAll();
        }
        for (RunningTask oTask : oKill)
            oTask.kill();
        return Protos.Status.DRIVER_STOPPED;
    }

    public synchronized Protos.Status abort()
    {
        if (_oStatus != Protos.Status.DRIVER_RUNNING)
            return _oStatus;
        _oStatus = Protos.Status.DRIVER_ABORTED;
        notifyAll();
        return _oStatus;
    }

    public synchronized Protos.Status join()
    {
        while (_oStatus == Protos.Status.DRIVER_RUNNING)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                return _oStatus;
            }
        }
        return _oStatus;
    }

    public Protos.Status run()
    {
        Protos.Status oStatus = start();
        return oStatus != Protos.Status.DRIVER_RUNNING ? oStatus : join();
    }

    // ------------------------------------------------------------------ the master's part

    private void runMaster(String stHost)
    {
        final Protos.MasterInfo oMaster;
        synchronized (this)
        {
            _stHostname = localHostname();
            String stId = UUID.randomUUID().toString();
            _oFrameworkId = _oFramework.hasId() ? _oFramework.getId()
                : Protos.FrameworkID.newBuilder().setValue(stId + "-0000").build();
            _oSlaveId = Protos.SlaveID.newBuilder().setValue(stId + "-S0").build();
            _dCpuTotal = Runtime.getRuntime().availableProcessors();
            long lMemMb = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                .getTotalMemorySize() / (1024 * 1024);
            // as a Mesos slave does, keep 1 GB (at most half the memory) for the machine itself
            _dMemTotal = lMemMb - Math.min(1024, lMemMb / 2);
            oMaster = Protos.MasterInfo.newBuilder().setId(stId).setIp(0x0100007F).setPort(masterPort(_stMaster))
                .setHostname(stHost).build();
        }
        callback(new Runnable()
        {
            public void run()
            {
                _oScheduler.registered(MesosSchedulerDriver.this, _oFrameworkId, oMaster);
            }
        });
        while (true)
        {
            final Protos.Offer oOffer;
            synchronized (this)
            {
                if (_oStatus != Protos.Status.DRIVER_RUNNING)
                    return;
                oOffer = nextOffer();
                if (oOffer == null)
                {
                    try
                    {
                        wait(OFFER_INTERVAL);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    continue;
                }
            }
            callback(new Runnable()
            {
                public void run()
                {
                    _oScheduler.resourceOffers(MesosSchedulerDriver.this, Collections.singletonList(oOffer));
                }
            });
        }
    }

    /** The next offer of the unused resources, or null when none is due now. */
    private Protos.Offer nextOffer()
    {
        double dCpu = _dCpuTotal - _dCpuUsed;
        double dMem = _dMemTotal - _dMemUsed;
        if (_oOutstanding != null || _bSuppressed || System.currentTimeMillis() < _lRefuseUntil || dCpu <= 0
            || dMem <= 0)
            return null;
        _oOutstanding = Protos.Offer.newBuilder()
            .setId(Protos.OfferID.newBuilder().setValue(_oFrameworkId.getValue() + "-O" + (_iOfferCount++)))
            .setFrameworkId(_oFrameworkId).setSlaveId(_oSlaveId).setHostname(_stHostname)
            .addResources(scalar("cpus", dCpu)).addResources(scalar("mem", dMem)).build();
        return _oOutstanding;
    }

    private static Protos.Resource scalar(String stName, double dValue)
    {
        return Protos.Resource.newBuilder().setName(stName).setType(Protos.Value.Type.SCALAR)
            .setScalar(Protos.Value.Scalar.newBuilder().setValue(dValue)).build();
    }

    /** Takes the outstanding offer back if it is this one; false when it is not valid (any more). */
    private boolean useOffer(Protos.OfferID oOfferId, Protos.Filters oFilters)
    {
        if (_oOutstanding == null || !_oOutstanding.getId().equals(oOfferId))
            return false;
        _oOutstanding = null;
        double dRefuse = (oFilters != null && oFilters.hasRefuseSeconds()) ? oFilters.getRefuseSeconds()
            : DEFAULT_REFUSE_SECONDS;
        _lRefuseUntil = System.currentTimeMillis() + (long) (dRefuse * 1000);
        notifyAll();
        return true;
    }

    // ------------------------------------------------------------------ offers

    public synchronized Protos.Status declineOffer(Protos.OfferID oOfferId, Protos.Filters oFilters)
    {
        if (_oStatus == Protos.Status.DRIVER_RUNNING)
            useOffer(oOfferId, oFilters);
        return _oStatus;
    }

    public Protos.Status declineOffer(Protos.OfferID oOfferId)
    {
        return declineOffer(oOfferId, null);
    }

    public synchronized Protos.Status reviveOffers()
    {
        _lRefuseUntil = 0;
        _bSuppressed = false;
        notifyAll();
        return _oStatus;
    }

    public synchronized Protos.Status suppressOffers()
    {
        _bSuppressed = true;
        return _oStatus;
    }

    /** A request is a hint to the allocator; this one answers it by offering again at once. */
    public Protos.Status requestResources(Collection<Protos.Request> oRequests)
    {
        return reviveOffers();
    }

    // ------------------------------------------------------------------ tasks

    public Protos.Status launchTasks(Protos.OfferID oOfferId, Collection<Protos.TaskInfo> oTasks,
                                     Protos.Filters oFilters)
    {
        return launchTasks(Collections.singletonList(oOfferId), oTasks, oFilters);
    }

    public Protos.Status launchTasks(Protos.OfferID oOfferId, Collection<Protos.TaskInfo> oTasks)
    {
        return launchTasks(Collections.singletonList(oOfferId), oTasks, null);
    }

    public Protos.Status launchTasks(Collection<Protos.OfferID> oOfferIds, Collection<Protos.TaskInfo> oTasks)
    {
        return launchTasks(oOfferIds, oTasks, null);
    }

    public synchronized Protos.Status launchTasks(Collection<Protos.OfferID> oOfferIds,
                                                  Collection<Protos.TaskInfo> oTasks, Protos.Filters oFilters)
    {
        if (_oStatus != Protos.Status.DRIVER_RUNNING)
            return _oStatus;
        Protos.Offer oOffer = _oOutstanding;
        boolean bValid = oOfferIds.size() == 1 && useOffer(oOfferIds.iterator().next(), oFilters);
        String stLost = bValid ? null : "Offer " + oOfferIds + " is no longer valid";
        double dCpu = 0;
        double dMem = 0;
        for (Protos.TaskInfo oTask : oTasks)
        {
            dCpu += amount(oTask.getResourcesList(), "cpus");
            dMem += amount(oTask.getResourcesList(), "mem");
        }
        if (bValid && (dCpu > amount(oOffer.getResourcesList(), "cpus")
            || dMem > amount(oOffer.getResourcesList(), "mem")))
            stLost = "Tasks use more resources than offered";
        for (Protos.TaskInfo oTask : oTasks)
        {
            if (stLost != null)
                update(oTask.getTaskId(), Protos.TaskState.TASK_LOST, stLost);
            else
                startTask(oTask);
        }
        return _oStatus;
    }

    /** LAUNCH operations start their tasks; the other operations are not modelled and only use the offers. */
    public synchronized Protos.Status acceptOffers(Collection<Protos.OfferID> oOfferIds,
                                                   Collection<Protos.Offer.Operation> oOperations,
                                                   Protos.Filters oFilters)
    {
        List<Protos.TaskInfo> oTasks = new ArrayList<Protos.TaskInfo>();
        for (Protos.Offer.Operation oOp : oOperations)
            if (oOp.getType() == Protos.Offer.Operation.Type.LAUNCH)
                oTasks.addAll(oOp.getLaunch().getTaskInfosList());
        return launchTasks(oOfferIds, oTasks, oFilters);
    }

    private static double amount(List<Protos.Resource> oResources, String stName)
    {
        double d = 0;
        for (Protos.Resource oRes : oResources)
            if (oRes.getName().equals(stName) && oRes.getType() == Protos.Value.Type.SCALAR)
                d += oRes.getScalar().getValue();
        return d;
    }

    private void startTask(Protos.TaskInfo oTask)
    {
        String stId = oTask.getTaskId().getValue();
        File oSandbox = new File(System.getProperty("java.io.tmpdir"), "mesos-standin/" + _oFrameworkId.getValue()
            + "/" + stId + "-" + System.currentTimeMillis());
        oSandbox.mkdirs();
        Protos.CommandInfo oCmd = oTask.getCommand();
        List<String> oArgs = new ArrayList<String>();
        if (oCmd.getShell())
        {
            oArgs.add("/bin/sh");
            oArgs.add("-c");
            oArgs.add(oCmd.getValue());
        }
        else
            oArgs.addAll(oCmd.getArgumentsList());
        Process oProcess;
        try
        {
            ProcessBuilder oPb = new ProcessBuilder(oArgs).directory(oSandbox)
                .redirectOutput(new File(oSandbox, "stdout")).redirectError(new File(oSandbox, "stderr"));
            oPb.environment().put("MESOS_SANDBOX", oSandbox.getAbsolutePath());
            oPb.environment().put("MESOS_TASK_ID", stId);
            oProcess = oPb.start();
        }
        catch (Exception e)
        {
            update(oTask.getTaskId(), Protos.TaskState.TASK_FAILED, "Not able to start the command: " + e);
            return;
        }
        final RunningTask oRun = new RunningTask(oTask, oProcess, amount(oTask.getResourcesList(), "cpus"),
            amount(oTask.getResourcesList(), "mem"));
        _hmTasks.put(stId, oRun);
        _dCpuUsed += oRun._dCpu;
        _dMemUsed += oRun._dMem;
        update(oTask.getTaskId(), Protos.TaskState.TASK_RUNNING, null);
        Thread oWatch = new Thread("mesos-standin-task-" + stId)
        {
            public void run()
            {
                oRun.await();
            }
        };
        oWatch.setDaemon(true);
        oWatch.start();
    }

    public Protos.Status killTask(Protos.TaskID oTaskId)
    {
        RunningTask oTask;
        synchronized (this)
        {
            if (_oStatus != Protos.Status.DRIVER_RUNNING)
                return _oStatus;
            oTask = _hmTasks.get(oTaskId.getValue());
            if (oTask == null)
            {
                update(oTaskId, Protos.TaskState.TASK_LOST, "Task is not known to the master");
                return _oStatus;
            }
        }
        oTask.kill();
        return Protos.Status.DRIVER_RUNNING;
    }

    /** The master answers with the latest state of each task it knows of (all of them for an empty list). */
    public synchronized Protos.Status reconcileTasks(Collection<Protos.TaskStatus> oStatuses)
    {
        if (oStatuses.isEmpty())
        {
            for (final Protos.TaskStatus oLast : _hmLastStatus.values())
                resend(oLast);
            return _oStatus;
        }
        for (Protos.TaskStatus oAsk : oStatuses)
        {
            Protos.TaskStatus oLast = _hmLastStatus.get(oAsk.getTaskId().getValue());
            if (oLast != null)
                resend(oLast);
            else
                update(oAsk.getTaskId(), Protos.TaskState.TASK_LOST, "Reconciliation: task is unknown");
        }
        return _oStatus;
    }

    /** Updates of the stand-in need no acknowledgement: it never resends them by itself. */
    public synchronized Protos.Status acknowledgeStatusUpdate(Protos.TaskStatus oStatus)
    {
        return _oStatus;
    }

    /** The stand-in runs commands, not executors, so a message has no one to go to and is dropped, as Mesos drops it. */
    public synchronized Protos.Status sendFrameworkMessage(Protos.ExecutorID oExecutorId, Protos.SlaveID oSlaveId,
                                                           byte[] arData)
    {
        return _oStatus;
    }

    // ------------------------------------------------------------------ callbacks

    private void update(Protos.TaskID oTaskId, Protos.TaskState oState, String stMessage)
    {
        Protos.TaskStatus.Builder oB = Protos.TaskStatus.newBuilder().setTaskId(oTaskId).setState(oState)
            .setSource(Protos.TaskStatus.Source.SOURCE_MASTER).setTimestamp(System.currentTimeMillis() / 1000.0);
        if (_oSlaveId != null)
            oB.setSlaveId(_oSlaveId);
        if (stMessage != null)
            oB.setMessage(stMessage);
        Protos.TaskStatus oStatus = oB.build();
        _hmLastStatus.put(oTaskId.getValue(), oStatus);
        resend(oStatus);
    }

    private void resend(final Protos.TaskStatus oStatus)
    {
        callback(new Runnable()
        {
            public void run()
            {
                _oScheduler.statusUpdate(MesosSchedulerDriver.this, oStatus);
            }
        });
    }

    private void callback(Runnable oCall)
    {
        _oCallbacks.add(oCall);
    }

    private void runCallbacks()
    {
        while (true)
        {
            Runnable oCall;
            try
            {
                oCall = _oCallbacks.take();
            }
            catch (InterruptedException e)
            {
                return;
            }
            synchronized (this)
            {
                // as the native driver, no callback once the driver stopped or aborted
                if (_oStatus != Protos.Status.DRIVER_RUNNING)
                    return;
            }
            try
            {
                oCall.run();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    // ------------------------------------------------------------------ master URL

    /** The host of host:port, master@host:port or zk://host:port[,..]/path. */
    static String masterHost(String stMaster)
    {
        String st = stMaster.trim();
        if (st.startsWith("zk://"))
            st = st.substring(5);
        int i = st.indexOf('/');
        if (i >= 0)
            st = st.substring(0, i);
        i = st.indexOf(',');
        if (i >= 0)
            st = st.substring(0, i);
        i = st.lastIndexOf('@');
        if (i >= 0)
            st = st.substring(i + 1);
        i = st.lastIndexOf(':');
        return i >= 0 ? st.substring(0, i) : st;
    }

    private static int masterPort(String stMaster)
    {
        String st = stMaster.trim();
        if (st.startsWith("zk://"))
            return 5050;
        int i = st.lastIndexOf(':');
        try
        {
            return i >= 0 ? Integer.parseInt(st.substring(i + 1)) : 5050;
        }
        catch (NumberFormatException e)
        {
            return 5050;
        }
    }

    private static boolean isLocalHost(String stHost)
    {
        try
        {
            return InetAddress.getByName(stHost).isLoopbackAddress();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static String localHostname()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            return "localhost";
        }
    }

    /** A launched task: its process, and its resources while it runs. */
    private class RunningTask
    {
        private final Protos.TaskInfo _oTask;
        private final Process _oProcess;
        private final double _dCpu;
        private final double _dMem;
        private boolean _bKilled = false;

        RunningTask(Protos.TaskInfo oTask, Process oProcess, double dCpu, double dMem)
        {
            _oTask = oTask;
            _oProcess = oProcess;
            _dCpu = dCpu;
            _dMem = dMem;
        }

        void kill()
        {
            synchronized (MesosSchedulerDriver.this)
            {
                _bKilled = true;
            }
            _oProcess.descendants().forEach(ProcessHandle::destroyForcibly);
            _oProcess.destroyForcibly();
        }

        /** Waits for the process and reports how it ended; its resources go back to the offers. */
        void await()
        {
            int iExit;
            try
            {
                iExit = _oProcess.waitFor();
            }
            catch (InterruptedException e)
            {
                return;
            }
            synchronized (MesosSchedulerDriver.this)
            {
                _hmTasks.remove(_oTask.getTaskId().getValue());
                _dCpuUsed -= _dCpu;
                _dMemUsed -= _dMem;
                if (_oStatus != Protos.Status.DRIVER_RUNNING)
                    return;
                if (_bKilled)
                    update(_oTask.getTaskId(), Protos.TaskState.TASK_KILLED, "Task killed");
                else if (iExit == 0)
                    update(_oTask.getTaskId(), Protos.TaskState.TASK_FINISHED, "Command exited with status 0");
                else
                    update(_oTask.getTaskId(), Protos.TaskState.TASK_FAILED, "Command exited with status " + iExit);
                MesosSchedulerDriver.this.notifyAll();
            }
        }
    }
}
