package dranovel.jobserver.webapp.common;

import java.io.File;

import nextapp.echo.Label;

/**
 * The output viewer shown when the tasklet has an output viewer but no output bean for it.
 */
public class NoOutputBeanForViewer extends TaskBeanOutputViewer {

    public NoOutputBeanForViewer(Object oOutputBean, File oViewerParamFile, int nHelpTopicId) {
        super(oOutputBean, oViewerParamFile, nHelpTopicId);
        add(new Label("The Tasklet has an output viewer but no output bean for it."));
    }
}
