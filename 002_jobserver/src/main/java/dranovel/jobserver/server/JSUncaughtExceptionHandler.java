/*
 * Sends exceptions that escape a thread to the SysLog error log, or prints the stack trace to
 * standard error while SysLog has no instance.
 */
package dranovel.jobserver.server;

import dranovel.jobserver.core.log.SysLog;

class JSUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    
    public JSUncaughtExceptionHandler() {
    }
    
    public void uncaughtException(Thread t, Throwable e) {
        if (SysLog.getInstance() == null) {
            e.printStackTrace();
            return;
        }
        
        SysLog.getInstance().logError(e.getMessage(), e);
    }
}
