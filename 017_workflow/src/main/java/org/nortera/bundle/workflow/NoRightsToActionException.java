package org.nortera.bundle.workflow;

/**
 * The tasklet's job has no right to the action it asked the workflow container for.
 */
public class NoRightsToActionException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoRightsToActionException(String stMsg) {
        super(stMsg);
    }
}
