/*
 * Builds an Echo panel for a scheduled job's advanced run rules and moves those rules between the
 * panel and the job model. The constructor lays out all widgets once through myInit.
 * populateFromDb fills them from a JobModelRO, and save writes them back into a JobModelW,
 * throwing AppErrorException on a bad date or run count. actionPerformed keeps each rule's radio
 * buttons exclusive and enables only the matching value fields. The stored schedule maximum
 * encodes the end rule: -2 means an end date, 0 or more means a run count, and any other value
 * means no end. _lEndAfterDaysCurrentVal carries the loaded run counter from populateFromDb to
 * save, so the counter is written only when the user changes it.
 */
package dranovel.jobserver.webapp.sched;

import echopoint.GroupBox;
import echopoint.HorizontalPanel;
import echopoint.Separator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import nextapp.echo.CheckBox;
import nextapp.echo.Container;
import nextapp.echo.Filler;
import nextapp.echo.Grid;
import nextapp.echo.Insets;
import nextapp.echo.Label;
import nextapp.echo.RadioButton;
import nextapp.echo.TextField;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import dranovel.jobserver.access.SchedulerAccess;
import dranovel.jobserver.access.ServerStateException;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.core.flow.dba.JobModelRO;
import dranovel.jobserver.core.flow.dba.JobModelW;
import dranovel.jobserver.webapp.common.AppErrorException;
import dranovel.jobserver.webapp.common.JScriptDateTimeSecField;
import dranovel.jobserver.webapp.common.NameValueLabel;
import dranovel.wgf.base.AuthInstance;
import dranovel.wgf.base.HelpPanel;

public class AdvancedPatternContainer extends Container implements ActionListener {


    /**
     * Used both to format dates for display and to parse them back on save, so text produced by
     * populateFromDb parses cleanly again.
     */
    private SimpleDateFormat _oDateParse = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a");
    /**
     * Identifies the job that the no-argument populateFromDb loads. It stays -1 until the
     * constructor sets it.
     */
    private long _lCurrentJobId = -1;
    private AuthInstance _oAppInstance = null;

    //CheckBoxes for job run options
    private CheckBox _oSkipCheckBox = new CheckBox("Skip-Ahead Rule");
    private CheckBox _oExpireLoggingCBox = new CheckBox("Expire Rule Logging");
    private CheckBox _oOneAtTimeCBox = new CheckBox("One-at-a-Time");
    private NameValueLabel _oTotalRunLabel = new NameValueLabel("Total Scheduled Runs Completed: ");


    //End By Box
    private RadioButton _oNoEndRadio = new RadioButton("No End Date");
    /**
     * These radios carry no text because myInit places a separate Label beside each one in a
     * HorizontalPanel.
     */
    private RadioButton _oEndAfterRadio = new RadioButton();
    private RadioButton _oEndDateRadio = new RadioButton();
    private RadioButton _oExpireNoneRadio = new RadioButton("No Expire");
    private RadioButton _oExpireIntervalRadio = new RadioButton();


    /**
     * Holds the expire interval as dd:hh:mm, for example "02:10:00", which save turns into
     * seconds.
     */
    private TextField _oExpireIntervalVal = new TextField("");
    private TextField _oPriorEffOffsetVal = new TextField();
    private TextField _oEffOffsetVal = new TextField();
    private TextField _oEndAfterDaysVal = new TextField("0");
    /**
     * Holds the editable current run counter, which save compares against
     * _lEndAfterDaysCurrentVal.
     */
    private TextField _oEndAfterDaysCurrentVal = new TextField("0");
    /**
     * Holds the counter value last loaded or saved. If it was loaded as 7 and the user types 0,
     * save calls setSchedCounter(0) and then stores 0 here.
     */
    private long _lEndAfterDaysCurrentVal = 0;
    private JScriptDateTimeSecField _oEndDateVal = new JScriptDateTimeSecField("");

    /**
     * This field is optional, and save leaves the stored last-run time unchanged when it is blank.
     */
    private JScriptDateTimeSecField _oSeedLastRunField = new JScriptDateTimeSecField("");

    public AdvancedPatternContainer(AuthInstance oInst, long ljobid) {
        super();

        _lCurrentJobId = ljobid;
        _oAppInstance = oInst;
        myInit();

    }

    /**
     * Lays out the panel in order: help, total runs, the three flag boxes, then a 2x2 grid of
     * group boxes. The starting state selects No End and No Expire with their value fields
     * disabled, the same state actionPerformed produces for those radios.
     */
    protected void myInit() {



        add(new Separator());
        add(new HelpPanel("help-docs/jobSchedAdvancedSched-help.html", 580, 570));
        add(Filler.createVerticalStrut( 5));

        Grid oGrid = null;


        oGrid = new Grid();
        oGrid.add(0, 0 , Filler.createHorizontalStrut(5));
        oGrid.add(1, 0 , _oTotalRunLabel);
        _oTotalRunLabel.setText(" ");
        add(oGrid);

        add(Filler.createVerticalStrut( 12));




        oGrid = new Grid();
        oGrid.add(0, 0 , Filler.createHorizontalStrut(5));
        oGrid.add(1, 0 , _oSkipCheckBox);
        oGrid.add(2, 0 , Filler.createHorizontalStrut(25));
        oGrid.add(3, 0 , _oExpireLoggingCBox);
        oGrid.add(4, 0 , Filler.createHorizontalStrut(25));
        oGrid.add(5, 0 , _oOneAtTimeCBox);
        add(oGrid);


        Label oLabel = null;

        GroupBox oEndByBox = new GroupBox();
        oEndByBox.setTitle("End By Rule");



        oGrid = new Grid();
        oGrid.setCellMargin(5);


        //No End Panel
        _oNoEndRadio.addActionListener(this);
        // No End is the initial choice. populateFromDb replaces it when a job is loaded.
        _oNoEndRadio.setSelected(true);
        // This cell spans both columns because the No End row has no value field next to it.
        oGrid.add(0, 0, _oNoEndRadio).setColumnSpan(2);

        //End After Days Panel
        Grid.Cell oEndAfterCell = new Grid.Cell();
        oEndAfterCell.setVerticalAlignment(4);
        oEndAfterCell.add(_oEndAfterDaysVal);
        _oEndAfterDaysVal.setEnabled(false);
        oEndAfterCell.add(new Label(" runs," ));
        oEndAfterCell.add(Filler.createHorizontalStrut( 10));
        oEndAfterCell.add(new Label("currently at "));
        oEndAfterCell.add(_oEndAfterDaysCurrentVal);
        oEndAfterCell.add(new Label(" runs"));
        // Both run-count fields start disabled. Only the End After radio, or a loaded schedule
        // maximum of 0 or more, enables them.
        _oEndAfterDaysCurrentVal.setEnabled(false);


        oEndAfterCell.setLineWrap(false);
        _oEndAfterDaysVal.setColumns( 4);
        _oEndAfterDaysVal.setMaximumLength(4);
        _oEndAfterDaysCurrentVal.setColumns(5);
        _oEndAfterDaysCurrentVal.setMaximumLength(5);
        _oEndAfterRadio.addActionListener(this);
        HorizontalPanel oHP = new HorizontalPanel();
        oHP.add(_oEndAfterRadio);
        oHP.add(new Label("End After"));
        Grid.Cell oCell = oGrid.add(0, 1, oHP);
        oCell.setVerticalAlignment(4);
        oCell.setLineWrap(false);
        oGrid.add( 1, 1, oEndAfterCell);


        //On Date Panel
        _oEndDateRadio.addActionListener(this);
        _oEndDateVal.setEnabled(false);
        // An empty end date is allowed, and save then stores a null end date while keeping the End
        // Date rule.
        _oEndDateVal.setAllowEmpty(true);
        oHP = new HorizontalPanel();
        oHP.add(_oEndDateRadio);
        oHP.add(new Label("End Date"));

        oCell = oGrid.add(0, 2, oHP);
        oCell.setVerticalAlignment(4);
        oCell.setLineWrap(false);

        oCell = oGrid.add(1, 2, _oEndDateVal);

        oCell.setLineWrap(false);
        oEndByBox.add(oGrid);


        //Grid holding the rule boxes
        Grid oStartExpireGrid = new Grid();
        oStartExpireGrid.setCellMargin(7);
        // Grid positions are (column, row): End By at (0,0), Expire at (1,0), Offsets at (0,1) and
        // Seed at (1,1).
        oCell = oStartExpireGrid.add( 0, 0, oEndByBox);
        oCell.setLineWrap(false);

        //Expire Nested Box
        GroupBox oExpireBox = new GroupBox();
        oExpireBox.setTitle("Expire Rule");

        //Expire Box
        _oExpireNoneRadio.setSelected(true);
        Grid oExpireGrid = new Grid();
        oExpireGrid.setCellMargin(5);
        oExpireBox.add(oExpireGrid);


        _oExpireIntervalVal.setColumns(8);
        _oExpireIntervalVal.setMaximumLength(8);

        _oExpireIntervalRadio.addActionListener(this);
        _oExpireNoneRadio.addActionListener(this);

        _oExpireIntervalVal.setEnabled(false);
        oCell = oExpireGrid.add(0, 0, _oExpireNoneRadio);
        oCell.setColumnSpan(2);

        oCell.setLineWrap(false);

        oHP = new HorizontalPanel();
        oHP.add(_oExpireIntervalRadio);
        oHP.add(new Label("Expire In"));


        oCell = oExpireGrid.add(0, 1, oHP);

        oCell.setVerticalAlignment(4);

        oCell.setLineWrap(false);

        oCell = oExpireGrid.add(1, 1, _oExpireIntervalVal);


        oCell = oExpireGrid.add(2, 1, new Label("dd:hh:mm (e.g. 02:10:00)"));
        oCell.setLineWrap(false);
        oCell.setVerticalAlignment(4);

        oCell = oStartExpireGrid.add(1, 0, oExpireBox);




        GroupBox oOffsetBox = new GroupBox();
        oOffsetBox.setTitle("Start/End Date Offsets");


        oGrid = new Grid();
        oGrid.setCellMargin(5);

        oOffsetBox.add(oGrid);

        _oEffOffsetVal.setColumns(5);
        _oEffOffsetVal.setMaximumLength(5);


        oCell = oGrid.add(0, 0, new Label("Start Offset"));
        oCell.setVerticalAlignment(4);
        oCell.setLineWrap(false);
        oGrid.add(1, 0, _oEffOffsetVal);
        oGrid.add(2, 0, new Label("days")).setVerticalAlignment(4);


        oCell = oGrid.add(0, 1, new Label( "End Offset"));
        oCell.setVerticalAlignment(4);
        oCell.setLineWrap(false);
        oGrid.add(1, 1, _oPriorEffOffsetVal);

        _oPriorEffOffsetVal.setColumns(5);
        _oPriorEffOffsetVal.setMaximumLength(5);
        oGrid.add(2, 1, new Label("days")).setVerticalAlignment(4);

        oCell = oStartExpireGrid.add(0, 1, oOffsetBox);


        _oSeedLastRunField.setAllowEmpty(true);
        GroupBox oSeedBox = new GroupBox();
        oSeedBox.setInsets(new Insets(5, 5));
        oSeedBox.setTitle("Seed/Reset Last Run Time");


        oSeedBox.add(_oSeedLastRunField);
        oStartExpireGrid.add(1, 1, oSeedBox);

        add(Filler.createVerticalStrut( 5));
        add(oStartExpireGrid);
        add(Filler.createVerticalStrut( 10));
        add(new Separator());
        add(Filler.createVerticalStrut( 25));



    }









    /**
     * Resets only the expire rule to No Expire. Every other widget keeps its current value.
     */
    public void populateDefaults() {
        _oExpireIntervalVal.setText("");
        _oExpireNoneRadio.setSelected(true);
        _oExpireIntervalRadio.setSelected(false);
        _oExpireIntervalVal.setEnabled(false);

    }
    /**
     * Fetches the read-only model for _lCurrentJobId through a new SchedulerAccess and hands it to
     * the overload, which fills every widget.
     */
    public void populateFromDb() throws ServerTxException {

        SchedulerAccess oSchedAccess = new SchedulerAccess();
        JobModelRO oRO = null;


        try {
            oRO
                = oSchedAccess.getJobModelRO(_lCurrentJobId, 1);
        }
        catch(ServerStateException e) {
        }
        //Populate
        populateFromDb(oRO);

    }

    /**
     * Fills every widget from the model. The schedule maximum picks the end rule: 0 or more
     * selects End After with that count, -2 selects End Date, and anything else selects No End.
     * The current counter is always shown and remembered for save.
     */
    public void populateFromDb(JobModelRO oRO) {


        _oTotalRunLabel.setText(String.valueOf(oRO.getSchedTotal()));
        _oEndAfterDaysCurrentVal.setText(String.valueOf(oRO.getSchedCounter()));
        _lEndAfterDaysCurrentVal = oRO.getSchedCounter();

        _oEndAfterDaysVal.setText("0");

        if (oRO.getSchedMax() >= 0) {
            _oNoEndRadio.setSelected(false);
            _oEndDateRadio.setSelected(false);
            _oEndAfterRadio.setSelected(true);

            _oEndDateVal.setEnabled(false);
            _oEndAfterDaysCurrentVal.setEnabled(true);
            _oEndAfterDaysVal.setEnabled(true);
            _oEndAfterDaysVal.setText(String.valueOf(oRO.getSchedMax()));
            _oEndDateVal.setText("");
        }
        else if (oRO.getSchedMax() == -2) {
            _oNoEndRadio.setSelected(false);
            _oEndDateRadio.setSelected(true);
            _oEndAfterRadio.setSelected(false);
            _oEndAfterDaysCurrentVal.setEnabled(false);
            _oEndAfterDaysVal.setEnabled(false);
            _oEndDateVal.setEnabled(true);
            Date dt = oRO.getEndBy();

            // An End Date rule with no stored date shows the current time, so the field always
            // holds parsable text.
            if (dt == null) {
                dt = Calendar.getInstance().getTime();
            }
            String dtStr = _oDateParse.format(dt);
            _oEndDateVal.setText(dtStr);
            _oEndAfterDaysVal.setText("");
        }
        else {
            _oNoEndRadio.setSelected(true);
            _oEndAfterRadio.setSelected(false);
            _oEndDateRadio.setSelected(false);
            _oEndDateVal.setEnabled(false);
            _oEndAfterDaysCurrentVal.setEnabled(false);
            _oEndAfterDaysVal.setEnabled(false);
            _oEndAfterDaysVal.setText("");
            _oEndDateVal.setText("");
        }


        // Converts the interval in seconds to dd:hh:mm, padding each part to at least two digits
        // and dropping leftover seconds. For example, 210600 gives 2 days with 37800 left, then 10
        // hours with 1800 left, then 30 minutes, which displays as "02:10:30".
        if (oRO.getExpireInterval() != -1) {
            String strhrs = "", strmins = "";
            long lExpireint = oRO.getExpireInterval();
            long lDays = lExpireint / 86400L;
            String strDays = "" + lDays;

            if (lDays < 10) {
                strDays = "0" + lDays;
            }
            strDays += ":";
            lExpireint %= 86400L;
            long lHours;

            // A zero or negative remainder yields 0 hours rather than dividing it.
            if (lExpireint > 0) {

                lHours = lExpireint / 3600L;
            }
            else {
                lHours = 0;
            }
            strhrs = "" + lHours;

            if (lHours < 10) {
                strhrs = "0" + lHours;
            }
            strDays += strhrs + ":";
            lExpireint %= 3600L;
            long lMins;

            if (lExpireint > 0) {

                lMins = lExpireint / 60L;
            }
            else {
                lMins = 0;
            }
            strmins = "" + lMins;

            if (lMins < 10) {
                strmins = "0" + lMins;
            }
            strDays += strmins;

            _oExpireIntervalVal.setText(strDays);
            _oExpireNoneRadio.setSelected(false);
            _oExpireIntervalRadio.setSelected(true);
            if (!_oExpireIntervalVal.isEnabled()) {
                _oExpireIntervalVal.setEnabled(true);
            }
        }
        else {
            _oExpireIntervalVal.setText("");
            _oExpireNoneRadio.setSelected(true);
            _oExpireIntervalRadio.setSelected(false);
            _oExpireIntervalVal.setEnabled(false);
        }

        _oEffOffsetVal.setText(String.valueOf(oRO.getEffOffset()));
        _oPriorEffOffsetVal.setText(String.valueOf(oRO.getPriorEffOffset()));


        // A stored value of 1 clears the box and any other value ticks it. save writes 1 or 2 to
        // match, and the same mapping holds for the next two flags.
        if (oRO.getSkip() == 1) {
            _oSkipCheckBox.setSelected(false);
        }
        else {
            _oSkipCheckBox.setSelected(true);
        }
        if (oRO.getExpireLogging() == 1) {
            _oExpireLoggingCBox.setSelected(false);
        }
        else {
            _oExpireLoggingCBox.setSelected(true);
        }

        if (oRO.getOneAtTime() == 1) {
            _oOneAtTimeCBox.setSelected(false);
        }
        else {
            _oOneAtTimeCBox.setSelected(true);
        }
        // With no last run the field stays empty, so a later save does not write a last-run time.
        if (oRO.getLast() == null) {
            _oSeedLastRunField.setText("");
        }
        else {
            _oSeedLastRunField.setText(_oDateParse.format(oRO.getLast()));
        }


    }

    /**
     * Copies the form into oMod rule by rule. An invalid date or run count throws
     * AppErrorException after the earlier rules have already been set on oMod. Expire interval and
     * offset text never throws: unreadable parts become 0.
     */
    public void save(JobModelW oMod)
        throws AppErrorException {

        //Continuos Running
        if (_oNoEndRadio.isSelected()) {
            oMod.setEndBy(null);
            // -1 falls in the range that populateFromDb reads back as No End.
            oMod.setSchedMax(-1L);
        }
        else if (_oEndDateRadio.isSelected()) {
            oMod.setSchedMax(-2L);


            // A blank date stores a null end-by alongside -2, so a reload shows the current time
            // in its place.
            if (_oEndDateVal.getText() == null || _oEndDateVal.getText().trim().equals("")) {
                oMod.setEndBy(null);
            } else {
                try {
                    oMod.setEndBy(_oDateParse.parse(_oEndDateVal.getText()));
                } catch (ParseException pe) {
                    throw new AppErrorException("End Date not in proper format");
                }
            }
        }
        else {
            // End After is the fallback when neither other radio is selected, and the end date is
            // cleared because the run count decides the end.
            oMod.setEndBy(null);
            try {
                long lEndAfterValue = 0;

                // Empty or non-numeric text in either run-count field throws
                // NumberFormatException, which becomes the "not a number" error.
                lEndAfterValue = Long.parseLong(_oEndAfterDaysVal.getText());
                if (lEndAfterValue < 0) {
                    throw new AppErrorException("End After value must be 0 or greater");
                }

                long lEndAfterCurrentValue = Long.parseLong(_oEndAfterDaysCurrentVal.getText());
                if (lEndAfterCurrentValue < 0) {
                    throw new AppErrorException("End After Current value must be 0 or greater");
                }

                oMod.setSchedMax(lEndAfterValue);
                //Update counter if not same to restart count
                if (lEndAfterCurrentValue != _lEndAfterDaysCurrentVal) {
                    oMod.setSchedCounter(lEndAfterCurrentValue);
                    _lEndAfterDaysCurrentVal = lEndAfterCurrentValue;
                }
            }

            catch (NumberFormatException nfe) {

                throw new AppErrorException("End After value not a number");
            }


        }


        if (_oExpireNoneRadio.isSelected()) {
            oMod.setExpireInterval(-1L);
        }

        //Expire after the dd:hh:mm interval
        else {


            //Break it into tokens
            StringTokenizer oTkn = new StringTokenizer(_oExpireIntervalVal.getText(), ":");

            // Any part parsed before a failure keeps its value. For example, "01:xx:05" saves 1
            // day, with hours and minutes at 0, for 86400 seconds.
            long lDays = 0, lHrs = 0, lMins = 0;
            try {
                lDays = Long.parseLong(oTkn.nextToken());
                lHrs = Long.parseLong(oTkn.nextToken());
                lMins = Long.parseLong(oTkn.nextToken());
            } catch (RuntimeException e) {
                //Missing or invalid parts leave the remaining values at 0
            }

            // For example, "02:10:30" gives 172800 + 36000 + 1800 = 210600, which populateFromDb
            // shows again as "02:10:30". No part is range-checked, so "00:90:00" saves 324000 and
            // reloads as "03:18:00".
            oMod.setExpireInterval(lDays * 86400L
                                   + lHrs * 3600L
                                   + lMins * 60L);
        }
        long lEffOffset = 0;
        // A blank offset saves as 0. Non-numeric text also saves as 0.
        if (_oEffOffsetVal.getText() == null || _oEffOffsetVal.getText().trim().length() == 0) {
            oMod.setEffOffset(0L);
        }
        else {
            try {
                lEffOffset = Long.parseLong(_oEffOffsetVal.getText().trim());
            }
            catch (NumberFormatException nfe) {
                lEffOffset = 0;
            }
            oMod.setEffOffset(lEffOffset);
        }


        // The end offset follows the same blank-or-invalid-means-0 rule as the start offset and
        // reuses lEffOffset.
        if (_oPriorEffOffsetVal.getText() == null || _oPriorEffOffsetVal.getText().trim().length() == 0) {
            oMod.setPriorEffOffset(0L);
        }
        else {
            try {
                lEffOffset = Long.parseLong(_oPriorEffOffsetVal.getText().trim());
            }
            catch (NumberFormatException nfe) {
                lEffOffset = 0;
            }
            oMod.setPriorEffOffset(lEffOffset);
        }


        // A ticked box saves 2 and an unticked one saves 1, the inverse of the reading in
        // populateFromDb.
        if (_oSkipCheckBox.isSelected()) {
            oMod.setSkip(2);
        }
        else {
            oMod.setSkip(1);
        }

        if (_oExpireLoggingCBox.isSelected()) {
            oMod.setExpireLogging(2);
        }
        else {
            oMod.setExpireLogging(1);
        }

        if (_oOneAtTimeCBox.isSelected()) {
            oMod.setOneAtTime(2);
        }
        else {
            oMod.setOneAtTime(1);
        }


        //Only set the last run time if one was entered
        if (_oSeedLastRunField.getText() != null && _oSeedLastRunField.getText().trim().length() != 0) {
            try {
                // Text that does not start with the "MMM d, yyyy hh:mm:ss a" pattern throws
                // ParseException and is reported as a format error.
                oMod.setLast(_oDateParse.parse(_oSeedLastRunField.getText()));

            } catch (ParseException pe) {
                throw new AppErrorException("Last run date not in proper format");

            }
        }


    }




    /**
     * No button group joins these radios, so each branch itself clears the other radios of the
     * same rule and enables or disables that rule's value fields. Field text is left as it was,
     * because save reads only the fields of the selected rule.
     */
    public void actionPerformed(ActionEvent ae) {


        if (ae.getSource() == _oNoEndRadio) {
            _oEndAfterRadio.setSelected(false);
            _oEndDateRadio.setSelected(false);
            _oEndDateVal.setEnabled(false);
            _oEndAfterDaysCurrentVal.setEnabled(false);
            _oEndAfterDaysVal.setEnabled(false);
        }

        else if (ae.getSource() == _oEndAfterRadio) {
            _oNoEndRadio.setSelected(false);
            _oEndDateRadio.setSelected(false);
            _oEndDateVal.setEnabled(false);
            _oEndAfterDaysCurrentVal.setEnabled(true);
            _oEndAfterDaysVal.setEnabled(true);
        }
            //After is disabled and end date is enabled
        else if (ae.getSource() == _oEndDateRadio) {
            _oNoEndRadio.setSelected(false);
            _oEndAfterRadio.setSelected(false);
            _oEndAfterDaysCurrentVal.setEnabled(false);
            _oEndAfterDaysVal.setEnabled(false);
            _oEndDateVal.setEnabled(true);

            //If the date is empty, then default to the current time
           if (_oEndDateVal.getText() == null || _oEndDateVal.getText().trim().equals("")) {
                Date dt = Calendar.getInstance().getTime();
                String dtStr = _oDateParse.format(dt);
                _oEndDateVal.setText(dtStr);
            }

        }

        else if (ae.getSource() == _oExpireNoneRadio) {

            _oExpireIntervalRadio.setSelected(false);
            _oExpireIntervalVal.setEnabled(false);
        }
        else if (ae.getSource() == _oExpireIntervalRadio) {

            _oExpireNoneRadio.setSelected(false);
            _oExpireIntervalVal.setEnabled(true);
            // Choosing Expire In always replaces the text with "00:00:60", which save turns into
            // 3600 seconds and a reload shows as "00:01:00".
            _oExpireIntervalVal.setText("00:00:60");

        }


    }




}
