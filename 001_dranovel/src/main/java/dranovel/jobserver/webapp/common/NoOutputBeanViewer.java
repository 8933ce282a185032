package dranovel.jobserver.webapp.common;

import java.io.File;

import nextapp.echo.Label;

/**
 * The output viewer shown when the tasklet has no output viewer for its output bean.
 */
public class NoOutputBeanViewer extends TaskBeanOutputViewer {

    public NoOutputBeanViewer(Object oOutputBean, File oViewerParamFile, int nHelpTopicId) {
        super(oOutputBean, oViewerParamFile, nHelpTopicId);
        add(new Label("The Tasklet has no output viewer for its output bean."));
    }
}
