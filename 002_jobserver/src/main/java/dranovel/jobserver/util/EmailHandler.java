package dranovel.jobserver.util;

import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Base of the log handlers that turn log records into alert e-mails (the JobServer's and the web
 * server's). A subclass sends the alert in publish(Level, String, Throwable); the system log calls
 * that method directly, and java.util.logging calls publish(LogRecord). The alert is handed on at
 * once, so nothing is held here between calls.
 */
public abstract class EmailHandler extends Handler
{
    private boolean _bClosed = false;

    /**
     * Sends the alert for one message of the given level.
     */
    public abstract void publish(Level oLevel, String stMesg, Throwable t);

    /**
     * Passes a record that this handler's level and filter let through to
     * publish(Level, String, Throwable). Nothing is published once the handler is closed.
     */
    @Override
    public void publish(LogRecord record)
    {
        if (_bClosed || !isLoggable(record))
            return;
        publish(record.getLevel(), record.getMessage(), record.getThrown());
    }

    /**
     * Records are handed on as they are published, so there is nothing left to push out; this
     * only reports a flush on a closed handler to the error manager.
     */
    @Override
    public void flush()
    {
        if (_bClosed)
            reportError("E-mail handler already closed", null, ErrorManager.FLUSH_FAILURE);
    }

    /**
     * Stops the handler: its level becomes OFF, so isLoggable lets no record through any more.
     */
    @Override
    public void close()
    {
        _bClosed = true;
        setLevel(Level.OFF);
    }
}
