package dranovel.jobserver.util;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import dranovel.jobserver.core.log.ExternalJVMJobServerLogHandler;

/**
 * Routes the log4j logging of the libraries a container runs (Mule, Spring and others, configured
 * by conf/log4j.properties) into the container's own log handlers: an appender on the log4j root
 * logger hands each warning and error to the log handler, and each error also to the e-mail
 * handler when there is one.
 */
public final class ContainerLogger
{
    public static final String APPENDER_NAME = "JobServerContainerLogger";

    private ContainerLogger()
    {
    }

    /**
     * For the web server: log4j warnings and errors go to oLogHandler, errors also to
     * oEmailHandler. A second call replaces the first.
     */
    public static synchronized void initialize(Handler oLogHandler, EmailHandler oEmailHandler)
    {
        install(oLogHandler, oEmailHandler);
    }

    /**
     * For an external job JVM: log4j warnings and errors are relayed to the JobServer through
     * oHandler; no alerts are raised from here.
     */
    public static synchronized void initializeForExternalJVM(ExternalJVMJobServerLogHandler oHandler)
    {
        install(oHandler, null);
    }

    private static void install(Handler oLogHandler, EmailHandler oEmailHandler)
    {
        Logger oRoot = Logger.getRootLogger();
        Appender oOld = oRoot.getAppender(APPENDER_NAME);
        if (oOld != null)
        {
            oRoot.removeAppender(oOld);
            oOld.close();
        }
        HandlerAppender oAppender = new HandlerAppender(oLogHandler, oEmailHandler);
        oAppender.setName(APPENDER_NAME);
        oAppender.setThreshold(org.apache.log4j.Level.WARN);
        oRoot.addAppender(oAppender);
    }

    /**
     * A log4j appender that turns each event into a java.util.logging record for the handlers.
     */
    private static class HandlerAppender extends AppenderSkeleton
    {
        private final Handler _oLogHandler;
        private final EmailHandler _oEmailHandler;

        HandlerAppender(Handler oLogHandler, EmailHandler oEmailHandler)
        {
            _oLogHandler = oLogHandler;
            _oEmailHandler = oEmailHandler;
        }

        @Override
        protected void append(LoggingEvent oEvent)
        {
            Level oLevel = toLevel(oEvent.getLevel());
            Throwable oThrown = oEvent.getThrowableInformation() == null ? null : oEvent.getThrowableInformation().getThrowable();
            String stMsg = "[" + oEvent.getLoggerName() + "] " + oEvent.getRenderedMessage();

            LogRecord oRecord = new LogRecord(oLevel, stMsg);
            oRecord.setLoggerName(oEvent.getLoggerName());
            oRecord.setMillis(oEvent.timeStamp);
            oRecord.setThrown(oThrown);

            if (_oLogHandler != null && _oLogHandler.isLoggable(oRecord))
                _oLogHandler.publish(oRecord);
            if (_oEmailHandler != null && oLevel == Level.SEVERE && _oEmailHandler.isLoggable(oRecord))
                _oEmailHandler.publish(oLevel, stMsg, oThrown);
        }

        private static Level toLevel(org.apache.log4j.Level oLevel)
        {
            if (oLevel.isGreaterOrEqual(org.apache.log4j.Level.ERROR))
                return Level.SEVERE;
            if (oLevel.isGreaterOrEqual(org.apache.log4j.Level.WARN))
                return Level.WARNING;
            if (oLevel.isGreaterOrEqual(org.apache.log4j.Level.INFO))
                return Level.INFO;
            return Level.FINE;
        }

        @Override
        public boolean requiresLayout()
        {
            return false;
        }

        /**
         * The appender takes no more events once closed (log4j checks the flag before append).
         */
        @Override
        public void close()
        {
            closed = true;
        }
    }
}
