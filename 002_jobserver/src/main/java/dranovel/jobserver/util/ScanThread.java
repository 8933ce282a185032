package dranovel.jobserver.util;

/**
 * A web server thread that does one round of its work every scan interval, the first one interval
 * after it starts, until shutdownThread.
 */
public abstract class ScanThread extends Thread
{
    private final long _lScanMillis;
    private volatile boolean _bShutdown = false;

    protected ScanThread(String stName, long lScanMillis)
    {
        super(stName);
        _lScanMillis = lScanMillis;
        setDaemon(true);
    }

    /** One round of the thread's work; it handles its own failures. */
    protected abstract void scanOnce();

    public void run()
    {
        while (!_bShutdown)
        {
            try
            {
                Thread.sleep(_lScanMillis);
            }
            catch (InterruptedException e)
            {
                continue;
            }
            scanOnce();
        }
    }

    public void shutdownThread()
    {
        _bShutdown = true;
        interrupt();
    }
}
