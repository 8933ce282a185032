package dranovel.jobserver.webapp.common;

import java.io.File;

import nextapp.echo.Label;

/**
 * The output viewer shown when the tasklet has neither an output bean nor an output viewer.
 */
public class NoViewerOrOutputBeanViewer extends TaskBeanOutputViewer {

    public NoViewerOrOutputBeanViewer(Object oOutputBean, File oViewerParamFile, int nHelpTopicId) {
        super(oOutputBean, oViewerParamFile, nHelpTopicId);
        add(new Label("The Tasklet has neither an output bean nor an output viewer."));
    }
}
