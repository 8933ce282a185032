package dranovel.jobserver.webapp.common;

/**
 * A tasklet's input customizer or output viewer could not be loaded.
 */
public class TaskBeanLoadException extends Exception {

    private static final long serialVersionUID = 1L;

    public TaskBeanLoadException(String stMsg) {
        super(stMsg);
    }

    public TaskBeanLoadException(String stMsg, Throwable oCause) {
        super(stMsg, oCause);
    }
}
