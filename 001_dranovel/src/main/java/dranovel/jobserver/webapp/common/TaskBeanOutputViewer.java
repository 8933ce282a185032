package dranovel.jobserver.webapp.common;

import java.io.File;

import nextapp.echo.Panel;

/**
 * A web-tier (Echo) viewer of a tasklet's output bean. OutputJavaBeanViewerPanel makes one through
 * the (Object outputBean, File viewerParamFile, int helpTopicId) constructor that every subclass
 * declares.
 */
public abstract class TaskBeanOutputViewer extends Panel {

    private final Object _oOutputBean;

    protected TaskBeanOutputViewer(Object oOutputBean, File oViewerParamFile, int nHelpTopicId) {
        _oOutputBean = oOutputBean;
    }

    /** The output bean shown; null when there is none. */
    public Object getOutputBean() {
        return _oOutputBean;
    }
}
