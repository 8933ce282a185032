/*
 * Shows a form for entering the id of a job to run, pre-filled from a TriggerInput config bean,
 * and writes the validated id back into that bean on save. buildUI casts the config to
 * TriggerInput, keeps it in a field and fills the text box. onSaveInputBean reads the same box and
 * stores the parsed id in that bean, so buildUI must run first. Each save outcome is reported
 * through the callback.
 */
package org.melmevio.triggerjob.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import org.nortera.bundle.client.rpc.SuccessFailCallback;
import org.nortera.bundle.client.ui.SimplePOJOWeblet;

public class TriggerWeblet extends SimplePOJOWeblet implements ChangeHandler {

    /**
     * Set only by buildUI; a save before that would hit null and end in the Throwable handler's
     * failure.
     */
    private TriggerInput _oMyInputBean = null;
    private TextBox _oJobTextBox = new TextBox();

    protected void buildUI(IsSerializable oConfigInfo) {
        _oMyInputBean = (TriggerInput) oConfigInfo;
        Grid oGrid = new Grid(2, 1);

        oGrid.setCellSpacing(20);

        getMainPanel().add(oGrid);
        oGrid.setWidget(0, 0, new Label("Example of triggering a job to run from within a Tasklet using WorkflowContainer API."));

        VerticalPanel oVp = new VerticalPanel();
        oGrid.setWidget(1, 0, oVp);

        oVp.add(new Label("Job ID to Run:"));
        oVp.add(_oJobTextBox);

        // Ids of zero or below show as an empty box, so 0 appears blank while 42 appears as "42".
        long lJobId = _oMyInputBean.getJobid();
        if (lJobId <= 0) {
            _oJobTextBox.setValue("");
        } else {
            _oJobTextBox.setValue(String.valueOf(lJobId));
        }
    }

    public void onClick(ClickEvent event) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void onChange(ChangeEvent event) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void onSaveInputBean(SuccessFailCallback oCallback) {
        try {
            long lJobId = 0;
            // Blank or whitespace-only text fails here, before any parsing.
            if ((_oJobTextBox.getText() == null) || (_oJobTextBox.getText().trim().equals(""))) {
                Window.alert("Error: No job id specified");
                oCallback.returnFailure();
                return;
            }
            try {
                // The text is trimmed, so " 7 " parses to 7; non-numeric text or a value outside
                // the long range throws NumberFormatException.
                lJobId = Long.parseLong(_oJobTextBox.getText().trim());
            } catch (NumberFormatException nfe) {
                Window.alert("Error: job id is not a valid number");
                oCallback.returnFailure();
                return;
            }
            // Zero and negatives get the same message as unparseable text, so only ids of 1 or
            // more reach the bean.
            if (lJobId < 1) {
                Window.alert("Error: job id is not a valid number");
                oCallback.returnFailure();
                return;
            }
            _oMyInputBean.setJobid(lJobId);
            oCallback.returnSuccess();
        } catch (Throwable procValidError) {
            oCallback.returnFailure(procValidError.getMessage());
        }
    }
}
