package dranovel.jobserver.webapp.sys;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import dranovel.jobserver.util.ResourceFactory;
import dranovel.wgf.base.WebLog;

/**
 * The web server's queue of GWT compilations (singleton): compile requests wait in order and are
 * run by at most GWTCompilerQueueThreadSize compilations at a time, so that generating GWT RPC
 * services never takes more of the web server than configured.
 */
public class GWTCompilerQueueThread extends Thread {

    private static GWTCompilerQueueThread _oSelf = null;

    private final LinkedBlockingQueue<Runnable> _oQueue = new LinkedBlockingQueue<Runnable>();
    private final ExecutorService _oCompilers;

    private GWTCompilerQueueThread() {
        super("GWTCompilerQueueThread");
        _oCompilers = Executors.newFixedThreadPool(ResourceFactory.getInstance().getGWTCompilerQueueThreadSize());
        setDaemon(true);
    }

    public static synchronized void initInstance() {
        _oSelf = new GWTCompilerQueueThread();
    }

    public static GWTCompilerQueueThread getInstance() {
        return _oSelf;
    }

    /**
     * Queues one compilation; it runs when a compiler slot is free.
     */
    public void add(Runnable oCompile) {
        _oQueue.add(oCompile);
    }

    public void run() {
        while (true) {
            final Runnable oCompile;
            try {
                oCompile = _oQueue.take();
            } catch (InterruptedException e) {
                _oCompilers.shutdown();
                return;
            }
            _oCompilers.execute(new Runnable() {
                public void run() {
                    try {
                        oCompile.run();
                    } catch (Throwable t) {
                        WebLog.getInstance().logError("GWT compilation failed", t);
                    }
                }
            });
        }
    }
}
