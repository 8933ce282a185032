package org.nortera.bundle.workflow;

/**
 * Thrown by the engine when it cannot give a tasklet what it asked for (for example its log file).
 * It is an Error, so tasklet code that catches Exception does not swallow an engine fault.
 */
public class TaskletProcessingError extends Error {

    private static final long serialVersionUID = 1L;

    public TaskletProcessingError(String stMsg, Throwable oCause) {
        super(stMsg, oCause);
    }
}
