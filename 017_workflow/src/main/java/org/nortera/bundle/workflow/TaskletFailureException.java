package org.nortera.bundle.workflow;

/**
 * Thrown by a tasklet, or by the engine on its behalf, to end the tasklet as failed.
 */
public class TaskletFailureException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TaskletFailureException(String stMsg) {
        super(stMsg);
    }

    public TaskletFailureException(String stMsg, Throwable oCause) {
        super(stMsg, oCause);
    }
}
