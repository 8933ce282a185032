package org.nortera.bundle.workflow;

/**
 * The workflow container could not carry out a request of a tasklet (server state, internal error).
 */
public class WorkflowContainerException extends Exception {

    private static final long serialVersionUID = 1L;

    public WorkflowContainerException(String stMsg) {
        super(stMsg);
    }
}
