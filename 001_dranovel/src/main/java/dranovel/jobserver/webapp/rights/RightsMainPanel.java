/*
 * Lists all users in a drop-down and shows an edit area whose widgets depend on the selection.
 * Index 0 hides the area, index 1 shows a blank create form, and any other index edits that user.
 * In own-profile mode the drop-down is never shown, and the logged-in user is always the one
 * edited. One synchronized listener dispatches every button, checkbox and selection event to a
 * helper that reads the input fields and calls UserAccess. Each event first hides the error and
 * status labels. It then either shows the status label or logs the failure into the error label.
 */
package dranovel.jobserver.webapp.rights;

import echopoint.ConfirmButton;
import echopoint.PushButton;

import java.util.ArrayList;

import nextapp.echo.CheckBox;
import nextapp.echo.Color;
import nextapp.echo.Component;
import nextapp.echo.Container;
import nextapp.echo.DefaultSelectFieldModel;
import nextapp.echo.Filler;
import nextapp.echo.Grid;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.PasswordField;
import nextapp.echo.SelectField;
import nextapp.echo.TextField;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.access.UserAccess;
import dranovel.jobserver.core.acl.UserModel;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.webapp.common.AppErrorException;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.AppStatusLabel;
import dranovel.wgf.base.HelpPanel;

/**
 * This is the main screen for User Rights and Capabilities
 *
 */
public class RightsMainPanel extends Panel implements ActionListener {
    /**
     * Supplies the profile-mode flag, the logged-in user and the card-view switching used by the
     * rights buttons.
     */
    private RightsInstance _oAppInstance = null;

    private PushButton _oSaveBtn = new PushButton("Save");
    private PushButton _oUpdateBtn = new PushButton("Update User Info");
    private ConfirmButton _oDeleteBtn = new ConfirmButton("Delete User");
    private PushButton _oJobRightsBtn = new PushButton("Job Rights");
    private PushButton _oAppRightsBtn = new PushButton("Application Rights");
    private PushButton _oCancelBtn = new PushButton("Cancel");
    private PushButton _oRefreshBtn = new PushButton("Refresh");
    private PushButton _oChangePasswordBtn = new PushButton("Change Password");

    private SelectField _oUserSelectField = null;
    /**
     * Holds the placeholder entries plus the server's user list. It stays null in own-profile mode
     * because generateUserListModel returns before building it.
     */
    private DefaultSelectFieldModel _oUserSelectModel = null;

    private AppErrorLabel _oMsgError = new AppErrorLabel();
    private AppStatusLabel _oMsgStatus = new AppStatusLabel();

    private TextField _oUsernameField = new TextField();
    private TextField _oPasswordField = new PasswordField();
    private TextField _oPasswordField2 = new PasswordField();
    private TextField _oLastNameField = new TextField();
    private TextField _oFirstNameField = new TextField();
    private TextField _oEmailField = new TextField();
    private TextField _oPhoneField = new TextField();
    private CheckBox _oDisableCheckBox = new CheckBox("Disable login");
    private Label _oUsernameLabel = new Label("Username");
    /**
     * Holds every edit widget and button. Its visibility separates the bare selection page from
     * the edit or create form.
     */
    private Container _oContainer = new Container();

    private boolean _bNewUser = false;

    /**
     * Private so that every panel is built with an owning instance, whose mode and user the
     * constructor reads at once.
     */
    @SuppressWarnings("unused")
	private RightsMainPanel() {
        super();
        // Not allowed
    }

    public RightsMainPanel(RightsInstance appInstance) {
        _oAppInstance = appInstance;
        setHorizontalAlignment(2);

        HelpPanel helpPanel = null;
        if (_oAppInstance.isEditUserProfile()) {
            helpPanel = new HelpPanel("help-docs/editProfile-help.html", 580, 570);
        } else {
            helpPanel = new HelpPanel("help-docs/aclMain-help.html", 580, 570);
        }
        add(helpPanel);
        add(Filler.createVerticalStrut(5));

        _oUserSelectField = new SelectField();
        _oUserSelectField.addActionListener(this);
        // The listener is registered in both modes, but only the full rights screen adds the
        // drop-down. In profile mode configWidgets never reads its index.
        if (!_oAppInstance.isEditUserProfile()) {
            Label chooseUserLabel = new Label("  (Choose Username)");
            add(chooseUserLabel);
            add(Filler.createVerticalStrut(1));
            add(_oUserSelectField);
        }

        _oContainer.setVisible(true);
        add(_oContainer);

        _oContainer.add(Filler.createVerticalStrut(15));

        // Create grid
        Grid mainGrid = null;

        mainGrid = new Grid();
        mainGrid.setCellMargin(3);

        int col = 0;
        int row = 0;

        // Create a folder type menu grid
        row = 0;
        // Container space here
        _oContainer.add(Filler.createVerticalStrut(15));

        _oContainer.add(mainGrid);

        // Containers inside containers???
        Grid editFieldsGrid = new Grid();
        editFieldsGrid.setCellMargin(1);
        // Grid positions are given column first. Labels go in column 0 and inputs in column 1 of
        // the inner grid, so the order of add calls within a row does not matter.
        mainGrid.add(0, 0, editFieldsGrid);

        // Username input spaces
        editFieldsGrid.add(1, row, _oUsernameField).setVerticalAlignment(4);
        editFieldsGrid.add(0, row, _oUsernameLabel).setVerticalAlignment(4);
        row++;

        // Password input (no show)
        editFieldsGrid.add(1, row, _oPasswordField).setVerticalAlignment(4);
        editFieldsGrid.add(0, row, new Label("Password")).setVerticalAlignment(4);

        // Disabled checkbox
        _oDisableCheckBox.addActionListener(this);
        Grid.Cell disableCheckBoxCell = new Grid.Cell();
        disableCheckBoxCell.add(Filler.createHorizontalStrut(35));
        disableCheckBoxCell.add(_oDisableCheckBox);
        // The disable checkbox and, further down, the rights buttons sit in the outer grid at
        // (1,1) and (2,2), beside the inner field grid at (0,0).
        mainGrid.add(1, 1, disableCheckBoxCell);

        row++;
        // Password conform input (no show)
        editFieldsGrid.add(1, row, _oPasswordField2).setVerticalAlignment(4);

        Grid.Cell nameCell = editFieldsGrid.add(0, row, new Label("Confirm Password"));
        nameCell.add(Filler.createHorizontalStrut(5));
        nameCell.setVerticalAlignment(4);
        row++;
        editFieldsGrid.add(0, row, Filler.createVerticalStrut(10));
        row++;
        editFieldsGrid.add(0, row, _oChangePasswordBtn).setVerticalAlignment(4);
        row++;
        editFieldsGrid.add(0, row, Filler.createVerticalStrut(35));

        // Rights buttons
        _oJobRightsBtn.addActionListener(this);
        _oAppRightsBtn.addActionListener(this);

        Grid.Cell rightsBtnCell = new Grid.Cell();
        rightsBtnCell.add(_oJobRightsBtn);
        rightsBtnCell.add(Filler.createVerticalStrut(10));
        rightsBtnCell.add(_oAppRightsBtn);

        mainGrid.add(2, 2, rightsBtnCell);

        // Name and contact fields
        row++;
        editFieldsGrid.add(1, row, _oFirstNameField).setVerticalAlignment(4);
        editFieldsGrid.add(0, row, new Label("First Name")).setVerticalAlignment(4);

        row++;
        editFieldsGrid.add(1, row, _oLastNameField).setVerticalAlignment(4);
        editFieldsGrid.add(0, row, new Label("Last Name")).setVerticalAlignment(4);

        row++;
        editFieldsGrid.add(1, row, _oEmailField).setVerticalAlignment(4);
        editFieldsGrid.add(0, row, new Label("Email Address")).setVerticalAlignment(4);

        row++;
        editFieldsGrid.add(1, row, _oPhoneField).setVerticalAlignment(4);
        editFieldsGrid.add(0, row, new Label("Phone")).setVerticalAlignment(4);

        // Add action listeners
        _oSaveBtn.addActionListener(this);
        _oCancelBtn.addActionListener(this);
        _oUpdateBtn.addActionListener(this);
        _oChangePasswordBtn.addActionListener(this);
        _oDeleteBtn.addActionListener(this);
        _oDeleteBtn.setMessage("Are you sure?");
        _oRefreshBtn.addActionListener(this);

        _oContainer.add(Filler.createVerticalStrut(5));
        _oContainer.add(_oUpdateBtn);
        _oContainer.add(Filler.createHorizontalStrut(5));
        _oContainer.add(_oSaveBtn);
        _oContainer.add(Filler.createHorizontalStrut(5));
        _oContainer.add(_oDeleteBtn);
        _oContainer.add(Filler.createHorizontalStrut(5));
        _oContainer.add(_oCancelBtn);
        _oContainer.add(Filler.createHorizontalStrut(5));
        _oContainer.add(_oRefreshBtn);

        _oContainer.add(Filler.createVerticalStrut(5));
        _oContainer.add(_oMsgError);
        _oContainer.add(_oMsgStatus);

        // LDAP check and admin assumes LDAP Admin Group name
        if (!_oAppInstance.getUser().getName().equals("admin")) {
            if (ResourceFactory.getInstance().isLdapAuth()) {
                _oPasswordField.setEditable(false);
                _oPasswordField.setEnabled(false);
                _oPasswordField.setForeground(Color.LIGHTGRAY);
                _oPasswordField2.setEditable(false);
                _oPasswordField2.setEnabled(false);
                _oPasswordField2.setForeground(Color.LIGHTGRAY);
                _oChangePasswordBtn.setEnabled(false);
                _oChangePasswordBtn.setForeground(Color.LIGHTGRAY);
            }
        }

        // The list model must exist before configWidgets reads the selected index from it. In
        // profile mode the list step returns early, and configWidgets goes straight to loading the
        // logged-in user's data.
        try {
            // Generate the user list model, since is should exist here
            generateUserListModel();

            configWidgets();

        } catch (ServerTxException ste) {
            // A server failure still leaves the panel fully built; only the error label reports
            // it.
            AppLog.logMsg(_oMsgError, ste);
        }
    }

    @Override
    public synchronized void actionPerformed(ActionEvent e) {
        // Hiding both labels first ensures that only the outcome of the current action is visible
        // afterwards.
        _oMsgError.hide();
        _oMsgStatus.hide();

        // Save rebuilds the list so that the new name exists in the model. Next, changeSelection
        // selects it, and this must happen before configWidgets, whose clearFields empties the
        // username field that changeSelection reads. With the new user selected, configWidgets
        // switches the form to edit mode.
        if (e.getSource() == _oSaveBtn) {
            try {
                createNewUser();
                generateUserListModel();

                // Scanner hack (choose new user after created)
                changeSelection();

                configWidgets();

                populateUserModel();

                // Passwords are blanked after each successful write so that the typed values do
                // not remain in the form.
                _oPasswordField.setText("");
                _oPasswordField2.setText("");

                _oMsgStatus.show();

            } catch (AppErrorException ae) {
                AppLog.logMsg(_oMsgError, ae);
            } catch (ServerTxException ste) {
                AppLog.logMsg(_oMsgError, ste);
            }

        } else if (e.getSource() == _oUserSelectField) {
            try {
                configWidgets();
            } catch (ServerTxException ste) {
                AppLog.logMsg(_oMsgError, ste);
            }

        } else if (e.getSource() == _oDisableCheckBox) {
            try {
                // Check if admin existing acl
                checkIfAdminChangeByNonAdmin();
                disableEnableUser();
                _oMsgStatus.show();
            } catch (ServerTxException ste) {
                AppLog.logMsg(_oMsgError, ste);
            } catch (AppErrorException ae) {
                AppLog.logMsg(_oMsgError, ae);
            }

        } else if (e.getSource() == _oUpdateBtn) {

            try {

                checkIfAdminChangeByNonAdmin();

                updateUserInfo();

                _oPasswordField.setText("");
                _oPasswordField2.setText("");

                _oMsgStatus.show();

            } catch (ServerTxException ste) {
                AppLog.logMsg(_oMsgError, ste);
            } catch (AppErrorException ae) {
                AppLog.logMsg(_oMsgError, ae);
            }

        } else if (e.getSource() == _oDeleteBtn) {
            // Both guards throw before deleteUser, so a refused delete leaves the user and the
            // list untouched. Only after a successful delete is the entry removed locally and the
            // form reset to the "-- Select User --" page.
            try {
                // Check to delete self
                checkDeleteSelf();

                // Check if admin existing acl
                checkIfAdminChangeByNonAdmin();

                deleteUser();

                // Scanner hack
                _oUserSelectModel.remove(_oUserSelectField.getSelectedItem());

                // Reset back to selection page
                _oUserSelectField.setSelectedIndex(0);
                _oContainer.setVisible(false);

            } catch (ServerTxException ste) {
                AppLog.logMsg(_oMsgError, ste);
            } catch (AppErrorException e1) {
                AppLog.logMsg(_oMsgError, e1);
            }

        } else if (e.getSource() == _oJobRightsBtn) {
            // A null result from selectView is taken to mean that no view of that name exists yet.
            // In that case the panel is built, added and selected once, and later clicks only
            // select the existing view.
            Component jobrightsComponent = _oAppInstance.selectView("job rights");
            if (jobrightsComponent == null) {
                _oAppInstance.addView(new JobRightsPanel(_oAppInstance), "job rights");
                _oAppInstance.selectView("job rights");
            }

        } else if (e.getSource() == _oAppRightsBtn) {
            Component appRightsComponent = _oAppInstance.selectView("app rights");
            if (appRightsComponent == null) {
                _oAppInstance.addView(new AppRightsPanel(_oAppInstance), "app rights");
                _oAppInstance.selectView("app rights");
            }

        } else if (e.getSource() == _oCancelBtn) {
            // Returns to placeholder index 0 and hides the form without saving anything.
            _oUserSelectField.setSelectedIndex(0);
            _oContainer.setVisible(false);

        } else if (e.getSource() == _oRefreshBtn) {
            try {
                // Reloads the stored values from the server, discarding unsaved edits in the name
                // and contact fields.
                populateUserModel();
                _oPasswordField.setText("");
                _oPasswordField2.setText("");
            } catch (ServerTxException ste) {
                AppLog.logMsg(_oMsgError, ste);
            }

        } else if (e.getSource() == _oChangePasswordBtn) {
            try {
                // Check if admin existing acl
                checkIfAdminChangeByNonAdmin();
                updateUserPasswordInfo();
                _oPasswordField.setText("");
                _oPasswordField2.setText("");

                _oMsgStatus.show();

            } catch (ServerTxException ste) {
                AppLog.logMsg(_oMsgError, ste);
            } catch (AppErrorException e1) {
                AppLog.logMsg(_oMsgError, e1);
            }
        }
    }

    public String getSelectedUser() {
        // Returns whatever the drop-down shows, so at index 0 or 1 this is the placeholder text,
        // not a user name.
        return _oUserSelectField.getSelectedItem().toString();
    }

    /**
     * Generate the user list model
     *
     * @throws ServerTxException
     */
    private void generateUserListModel() throws ServerTxException {
        if (_oAppInstance.isEditUserProfile()) {
            return;
        }

        ArrayList serverList = null;

        UserAccess userAccess = new UserAccess();
        // The server list holds only real users. The two placeholders are inserted ahead of them
        // below.
        serverList = userAccess.getAllUsers();

        // Create the new user item
        serverList.add(0, "-- Create New User --");
        serverList.add(0, "-- Select User --");

        Object[] objList = serverList.toArray();
        _oUserSelectModel = new DefaultSelectFieldModel(objList);
        _oUserSelectField.setModel(_oUserSelectModel);
    }

    private void configWidgets() throws ServerTxException {
        // Clearing first means that no values from the previous user survive into a create form or
        // into the fields of a user whose load fails.
        clearFields();

        // 99 is simply a value other than 0 and 1. It sends profile mode into the edit branch,
        // which then loads the logged-in user.
        int selectIndex = 99;
        if (!_oAppInstance.isEditUserProfile()) {
            selectIndex = _oUserSelectField.getSelectedIndex();
        }

        if (selectIndex == 0) {
            // Main selection
            if (_oContainer.isVisible()) {
                _oContainer.setVisible(false);
            }

        } else if (selectIndex == 1) {
            // Create New User
            clearFields();

            if (!_oContainer.isVisible()) {
                _oContainer.setVisible(true);
            }

            // Each widget group is flipped only when one member of the group shows the wrong
            // state. For example, if Save is already visible, the create-mode group is left alone.
            if (!_oSaveBtn.isVisible()) {
                _oSaveBtn.setVisible(true);
                _oCancelBtn.setVisible(true);

                _oUsernameLabel.setVisible(true);
                _oUsernameField.setVisible(true);
            }

            // Hide useless buttons when new user created
            if (_oUpdateBtn.isVisible()) {
                _oUpdateBtn.setVisible(false);
                _oDeleteBtn.setVisible(false);
                _oJobRightsBtn.setVisible(false);
                _oAppRightsBtn.setVisible(false);
                _oRefreshBtn.setVisible(false);
                _oChangePasswordBtn.setVisible(false);
                _oDisableCheckBox.setVisible(false);
            }

        } else {
            // Choice was made, populate widgets with value

            if (!_oContainer.isVisible()) {
                _oContainer.setVisible(true);
            }

            if (_oSaveBtn.isVisible()) {
                _oSaveBtn.setVisible(false);
                _oCancelBtn.setVisible(false);

                _oUsernameLabel.setVisible(false);
                _oUsernameField.setVisible(false);
            }

            // Show widgets
            if (!_oUpdateBtn.isVisible()) {
                _oUpdateBtn.setVisible(true);
                _oDeleteBtn.setVisible(true);
                _oRefreshBtn.setVisible(true);
                _oChangePasswordBtn.setVisible(true);
                _oDisableCheckBox.setVisible(true);
                _oJobRightsBtn.setVisible(true);
                _oAppRightsBtn.setVisible(true);
            }

            // Disable checkbox for admin
            String username = null;
            if (_oAppInstance.isEditUserProfile()) {
                username = _oAppInstance.getUser().getName();

            } else {
                username = _oUserSelectField.getSelectedItem().toString();
            }

            // The "admin" account cannot be disabled and gets no rights buttons. When any other
            // user is selected, these controls are restored.
            if (username.equals("admin")) {
                if (_oDisableCheckBox.isVisible()) {
                    _oDisableCheckBox.setVisible(false);
                    _oJobRightsBtn.setVisible(false);
                    _oAppRightsBtn.setVisible(false);
                }
            } else {
                if (!_oDisableCheckBox.isVisible()) {
                    _oDisableCheckBox.setVisible(true);
                    _oJobRightsBtn.setVisible(true);
                    _oAppRightsBtn.setVisible(true);
                }
            }

            // Hide stuff for editing own profile
            if (_oAppInstance.isEditUserProfile()) {
                _oDisableCheckBox.setVisible(false);
                _oJobRightsBtn.setVisible(false);
                _oAppRightsBtn.setVisible(false);
                _oDeleteBtn.setVisible(false);
            }

            // Only the edit branch loads data from the server. Index 0 and index 1 leave the
            // fields empty.
            populateUserModel();
        }
    }

    private void populateUserModel() throws ServerTxException {
        UserAccess userAccess = new UserAccess();
        UserModel acl = null;

        if (_oAppInstance.isEditUserProfile()) {
            acl = userAccess.getUser(_oAppInstance.getUser().getName());
        } else {
            acl = userAccess.getUser(_oUserSelectField.getSelectedItem().toString());
        }

        // A missing user becomes a ServerTxException, so callers report it the same way they
        // report a server error.
        if (acl == null) {
            throw new ServerTxException("Problem fetching username");
        }

        // populate edit fields
        if (acl.stLastname != null) {
            _oLastNameField.setText(acl.stLastname);
        } else {
            _oLastNameField.setText("");
        }

        if (acl.stFirstname != null) {
            _oFirstNameField.setText(acl.stFirstname);
        } else {
            _oFirstNameField.setText("");
        }

        if (acl.stPhone != null) {
            _oPhoneField.setText(acl.stPhone);
        } else {
            _oPhoneField.setText("");
        }

        if (acl.stEmail != null) {
            _oEmailField.setText(acl.stEmail);
        } else {
            _oEmailField.setText("");
        }

        // The checkbox means "disabled", so it is ticked for any value other than UserModel.ON.
        if (acl.iEnabled.equals(UserModel.ON)) {
            _oDisableCheckBox.setSelected(false);
        } else {
            _oDisableCheckBox.setSelected(true);
        }
    }

    /**
     * Create a new user from the values in the edit fields
     */
    private void createNewUser() throws ServerTxException, AppErrorException {
        UserModel acl = null;
        int newAclID = -1;

        acl = new UserModel();

        // Some simple validation
        String err = null;

        // Each later check overwrites err, so only the last failing rule is reported. For example,
        // "abc" with mismatched passwords reports only the too-short username.
        if (_oUsernameField.getText() == null) {
            err = "Username not set";
        } else {
            // Lengths are checked on the raw text. "abcd" with a password of "12345" in both
            // fields passes, while "abc" or "1234" fails.
            if (_oUsernameField.getText().length() < 4) {
                err = "Username too short (must be at least 4 characters)";
            } else if (_oPasswordField.getText() == null || _oPasswordField2.getText() == null) {
                err = "Password not set";
            } else if (!_oPasswordField.getText().equals(_oPasswordField2.getText())) {
                err = "Passwords do not match";
            } else if (_oPasswordField.getText().length() < 5) {
                err = "Password to short (must be at least 5 characters)";
            }
        }

        // This runs after the other checks, so a name containing a space reports this message
        // whatever else failed.
        if (_oUsernameField.getText().contains(" ")) {
            err = "Username must not contain any space characters";
        }

        if (err != null) {
            throw new AppErrorException(err);
        }

        // Build the new user model
        String stUsername = _oUsernameField.getText().trim().toLowerCase();
        _oUsernameField.setText(stUsername); // clean up user view of user name
        acl.stUsername = stUsername;
        acl.stPassword = _oPasswordField.getText();
        acl.stLastname = _oLastNameField.getText();
        acl.stFirstname = _oFirstNameField.getText();
        acl.stEmail = _oEmailField.getText();
        acl.stPhone = _oPhoneField.getText();

        UserAccess userAccess = new UserAccess();
        newAclID = userAccess.createUser(acl);

        // A return value of 0 counts as success. Any other value is reported as a failed creation.
        if (newAclID != 0) {
            throw new AppErrorException("Not able to create user");
        }
    }

    /**
     * Scanner hack
     */
    private void changeSelection() {
        // Looks up the cleaned username from the create form in the rebuilt model and selects that
        // entry.
        _oUserSelectField.setSelectedIndex(_oUserSelectModel.indexOf(_oUsernameField.getText()));
    }

    private void clearFields() {
        _oUsernameField.setText("");
        _oLastNameField.setText("");
        _oFirstNameField.setText("");
        _oEmailField.setText("");
        _oPhoneField.setText("");
        _oPasswordField.setText("");
        _oPasswordField2.setText("");

        // Unticking the box makes a new or freshly loaded form start as an enabled login.
        _oDisableCheckBox.setSelected(false);
    }

    private void updateUserInfo() throws ServerTxException {
        // Only the username and the name and contact fields are set. The password and enabled
        // fields are left as a new UserModel holds them, so this write is separate from password
        // and disable changes.
        UserModel acl = new UserModel();

        String username = null;
        if (_oAppInstance.isEditUserProfile()) {
            username = _oAppInstance.getUser().getName();
        } else {
            username = _oUserSelectField.getSelectedItem().toString();
        }
        acl.stUsername = username;
        acl.stLastname = _oLastNameField.getText();
        acl.stFirstname = _oFirstNameField.getText();
        acl.stEmail = _oEmailField.getText();
        acl.stPhone = _oPhoneField.getText();

        UserAccess userAccess = new UserAccess();
        userAccess.updateUser(acl);
    }

    private void updateUserPasswordInfo() throws ServerTxException, AppErrorException {
        UserModel acl = new UserModel();
        String err = null;

        // If using LDAP check for admin only
        if (ResourceFactory.getInstance().isLdapAuth()) {
            if (_oAppInstance.isEditUserProfile()) {
                if (!_oAppInstance.getUser().getName().equals("admin")) {
                    throw new AppErrorException("Password update is disabled when LDAP is configured");
                }
            } else if (!_oUserSelectField.getSelectedItem().toString().equals("admin")) {
                throw new AppErrorException("Password update is disabled when LDAP is configured");
            }
        }

        // Validation
        if (_oPasswordField.getText() == null || _oPasswordField.getText().trim().length() == 0) {
            err = "Password not specified";
        }

        // An empty confirmation replaces any earlier message with "Must Confirm Password". The
        // match and length rules are checked only when a confirmation was typed.
        if (_oPasswordField2.getText() != null && _oPasswordField2.getText().trim().length() != 0) {
            if (!_oPasswordField.getText().equals(_oPasswordField2.getText())) {
                err = "Passwords do not match";
            } else if (_oPasswordField.getText().length() < 5) {
                err = "Password to short (must be at least 5 characters)";
            }
        } else {
            err = "Must Confirm Password";
        }

        if (_oPasswordField.getText().contains(" ")) {
            err = "Password must not contain any space characters";
        }

        if (err != null) {
            throw new AppErrorException(err);
        }

        String username = null;
        if (_oAppInstance.isEditUserProfile()) {
            username = _oAppInstance.getUser().getName();
        } else {
            username = _oUserSelectField.getSelectedItem().toString();
        }
        acl.stUsername = username;
        acl.stPassword = _oPasswordField.getText();

        UserAccess userAccess = new UserAccess();
        userAccess.updateUser(acl);
    }

    private void deleteUser() throws ServerTxException {
        String username = null;
        // Always uses the drop-down selection; the delete button is hidden in own-profile mode.
        username = _oUserSelectField.getSelectedItem().toString();

        UserAccess userAccess = new UserAccess();
        userAccess.deleteUser(username);
    }

    private void disableEnableUser() throws ServerTxException {
        UserModel acl = new UserModel();
        // Writes only the username and the enabled flag. A ticked box sends UserModel.OFF, and an
        // unticked box sends UserModel.ON.
        acl.stUsername = _oUserSelectField.getSelectedItem().toString();

        if (_oDisableCheckBox.isSelected()) {
            acl.iEnabled = UserModel.OFF;
        } else {
            acl.iEnabled = UserModel.ON;
        }

        UserAccess userAccess = new UserAccess();
        userAccess.updateUser(acl);
    }

    /**
     * Enforces admin logdin to change the admin acl
     *
     * @throws AppErrorException
     */
    private void checkIfAdminChangeByNonAdmin() throws AppErrorException {
        // Profile mode always edits the logged-in user's own account, so the check applies only on
        // the full rights screen. There, the "admin" account can be changed only while logged in
        // as "admin".
        if (!_oAppInstance.isEditUserProfile()) {
            String selectedACL = _oUserSelectField.getSelectedItem().toString();
            String loginACL = _oAppInstance.getUser().getName();

            if (selectedACL.equals("admin")) {
                if (!loginACL.equals("admin")) {
                    throw new AppErrorException("Only the admin user can edit the admin profile");
                }
            }
        }
    }

    /**
     * Check to see if the logged in user tries to delete own account
     *
     * @throws AppErrorException
     */
    private void checkDeleteSelf() throws AppErrorException {
        String selectedACL = _oUserSelectField.getSelectedItem().toString();
        String sessionACL = _oAppInstance.getUser().getName();

        // The names are compared exactly, so the selected entry must equal the session's user name
        // character for character.
        if (selectedACL.equals(sessionACL)) {
            throw new AppErrorException("Can't delete your own account");
        }
    }

}
