/*
 * setUp makes sure two job groups exist and builds two RightsServlet instances, the second with
 * iseditprofile=true. Each login through EchoDriver is its own session. addUser drives the admin's
 * rights window through creating a user, granting one application right and granting job groups.
 * The tests then check the outcome through UserAccess, the logged-in session's user and the text
 * of error labels. Each test creates users under its own names, ops1 to ops5, so no two tests
 * create the same user.
 */
package dranovel.jobserver.webapp.rights;

import static dranovel.jobserver.webapp.rights.EchoDriver.click;
import static dranovel.jobserver.webapp.rights.EchoDriver.error;
import static dranovel.jobserver.webapp.rights.EchoDriver.find;
import static dranovel.jobserver.webapp.rights.EchoDriver.inRow;
import static dranovel.jobserver.webapp.rights.EchoDriver.select;
import static dranovel.jobserver.webapp.rights.EchoDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nextapp.echo.AbstractButton;
import nextapp.echo.Component;

import org.junit.BeforeClass;
import org.junit.Test;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.access.UserAccess;
import dranovel.jobserver.core.acl.JobGroupModel;
import dranovel.jobserver.core.acl.RegionView;
import dranovel.jobserver.webapp.editor.EditorServlet;
import dranovel.jobserver.webapp.sched.SchedServlet;
import dranovel.jobserver.webapp.sysadmin.SysAdminServlet;
import dranovel.jobserver.webapp.track.TrackServlet;
import dranovel.wgf.base.AuthEchoServer;
import dranovel.wgf.base.AuthInstance;

/**
 * Users and their rights as an administrator manages them in the rights screen (RightsServlet),
 * and what the rights then let a user see and do.
 */
public class UserRightsTest
{
    /**
     * Each EchoDriver brings its own session map, so several users can log in through this one
     * servlet at once.
     */
    private static RightsServlet _oRights;
    /**
     * Logins through this instance show the "Edit User Profile" screen instead of the
     * administration window.
     */
    private static RightsServlet _oProfile;

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestContainer.access();
        UserAccess oUsers = new UserAccess();
        // A group is created only when admin has no rights to it yet.
        for (String stGroup : new String[] {"ops-group", "other-group"})
            if (!oUsers.haveRightsToGroup("admin", stGroup))
                oUsers.createJobGroup(stGroup, stGroup);
        _oRights = EchoDriver.servlet(new RightsServlet());
        _oProfile = EchoDriver.servlet(new RightsServlet(), "iseditprofile", "true");
    }

    private static EchoDriver login(AuthEchoServer oServlet, String stUser, String stPassword) throws Exception
    {
        // Each call starts a new session, and the login must answer 200.
        EchoDriver oDriver = new EchoDriver(oServlet);
        assertEquals("200", oDriver.request(stUser, stPassword));
        return oDriver;
    }

    /** Admin adds a user with a password, e-mail, an application right and job groups. */
    private static Component addUser(EchoDriver oAdmin, String stUser, String stRight, String... stGroups)
    {
        Component oWin = oAdmin.window();
        select(oWin, "-- Create New User --");
        type(oWin, "Username", stUser);
        type(oWin, "Password", stUser + "pass");
        type(oWin, "Confirm Password", stUser + "pass");
        type(oWin, "Email Address", stUser + "@old.test");
        // Save is looked up inside RightsMainPanel, so the search starts from this panel's button.
        click(find(oWin, RightsMainPanel.class), "Save");
        assertNull(error(oWin));

        click(oWin, "Application Rights");
        // The right is toggled by the control in column 1 of its row; job groups are toggled in
        // column 0 of theirs.
        AppRightsPanel oApp = find(oWin, AppRightsPanel.class);
        ((AbstractButton) inRow(oApp, stRight, 1)).doAction();
        click(oApp, "Save");
        assertNull(error(oApp));
        click(oApp, "<--Back");

        click(oWin, "Job Rights");
        JobRightsPanel oJob = find(oWin, JobRightsPanel.class);
        // With no group names given, no group is ticked.
        for (String stGroup : stGroups)
            ((AbstractButton) inRow(oJob, stGroup, 0)).doAction();
        click(oJob, "Save");
        assertNull(error(oJob));
        click(oJob, "<--Back");
        return oWin;
    }

    private static List<String> groupsShown(String stUser) throws Exception
    {
        // Names of the job groups UserAccess offers this user, in the order returned.
        List<String> oNames = new ArrayList<String>();
        for (Object o : new UserAccess().getAvailableJobGroups(stUser))
            oNames.add(((JobGroupModel) o).stName);
        return oNames;
    }

    @Test
    public void adminAddsAJobEditorWhoSeesOnlyTheirGroupEditsTheirProfileAndIsDeleted() throws Exception
    {
        EchoDriver oAdmin = login(_oRights, "admin", "admin");
        Component oAdminWin = addUser(oAdmin, "ops1", "Job Designer", "ops-group");

        // ops1 logs in with the job-editor right and sees only the group granted
        EchoDriver oOps = login(_oRights, "ops1", "ops1pass");
        AuthInstance oSession = (AuthInstance) oOps.instance();
        // The right labelled "Job Designer" shows up in the session user as REGION_JOB_EDITOR.
        assertTrue(oSession.getUser().getAppsWithRights().contains(RegionView.REGION_JOB_EDITOR));
        assertFalse(oSession.getUser().isRightsAllGroups());
        assertEquals("[ops-group]", groupsShown("ops1").toString());
        UserAccess oUsers = new UserAccess();
        // Only ops-group was ticked. The editor right alone grants neither job deletion nor any
        // group under the tracker region.
        assertFalse(oUsers.haveRightsToGroup("ops1", "other-group"));
        assertFalse(oUsers.haveRightsToRegion("ops1", RegionView.REGION_JOB_EDITOR_DELETE));
        assertEquals("[]", oUsers.getAvailableJobGroups("ops1", RegionView.REGION_JOB_TRACKER).toString());

        // without the User Rights right the rights screen shows only its refusal
        assertEquals("You do not have rights to User Rights", error(oOps.window()));
        // The refusal replaces the main panel: the error label shows and no RightsMainPanel
        // exists.
        assertNull(find(oOps.window(), RightsMainPanel.class));

        // ops1 edits their own profile
        EchoDriver oProfile = login(_oProfile, "ops1", "ops1pass");
        Component oProfileWin = oProfile.window();
        assertTrue(oProfile.body(), oProfile.body().contains("\"Edit User Profile\""));
        // The profile screen starts from the e-mail addUser set.
        assertEquals("ops1@old.test", ((nextapp.echo.TextField) inRow(oProfileWin, "Email Address", 1)).getText());
        type(oProfileWin, "Email Address", "ops1@new.test");
        click(oProfileWin, "Update User Info");
        assertNull(error(oProfileWin));
        // The update reaches the stored user, as read back through UserAccess.
        assertEquals("ops1@new.test", oUsers.getUser("ops1").stEmail);

        // admin deletes ops1, whose next login is refused
        select(oAdminWin, "ops1");
        click(oAdminWin, "Delete User");
        assertNull(error(oAdminWin));
        // A deleted user's next login gets the same 401 refusal message as a bad login.
        assertEquals("401 " + AuthInstance.LOGIN_REFUSED_MSG, new EchoDriver(_oRights).request("ops1", "ops1pass"));
        assertFalse(oUsers.getAllUsers().contains("ops1"));
    }

    @Test
    public void badNewUsersSelfDeleteAndDisabledLoginsAreRefused() throws Exception
    {
        EchoDriver oAdmin = login(_oRights, "admin", "admin");
        Component oWin = oAdmin.window();
        select(oWin, "-- Create New User --");
        type(oWin, "Username", "ab");
        click(find(oWin, RightsMainPanel.class), "Save");
        // "ab" has two characters, under the four the message names.
        assertEquals("Username too short (must be at least 4 characters)", error(oWin));
        type(oWin, "Username", "ops2");
        type(oWin, "Password", "ops2pass");
        // The confirmation differs in its last letter only; the save is refused and ops2 is never
        // created.
        type(oWin, "Confirm Password", "ops2pasz");
        click(find(oWin, RightsMainPanel.class), "Save");
        assertEquals("Passwords do not match", error(oWin));
        assertFalse(new UserAccess().getAllUsers().contains("ops2"));

        select(oWin, "admin");
        click(oWin, "Delete User");
        // The administrator can't delete the account they are logged in with.
        assertEquals("Can't delete your own account", error(oWin));

        addUser(oAdmin, "ops3", "Job Tracker");
        select(oWin, "ops3");
        click(oWin, "Disable login");
        assertNull(error(oWin));
        assertEquals("401 " + AuthInstance.LOGIN_REFUSED_MSG, new EchoDriver(_oRights).request("ops3", "ops3pass"));
    }

    @Test
    public void allJobGroupsRightShowsEveryGroup() throws Exception
    {
        EchoDriver oAdmin = login(_oRights, "admin", "admin");
        Component oWin = addUser(oAdmin, "ops4", "Job Designer");
        // No group was ticked at creation, so ops4 sees none until All Job Groups is saved.
        assertEquals("[]", groupsShown("ops4").toString());
        click(oWin, "Job Rights");
        JobRightsPanel oJob = find(oWin, JobRightsPanel.class);
        click(oJob, "All Job Groups");
        click(oJob, "Save");
        // Every group offered to admin is now offered to ops4, and a fresh login carries the
        // all-groups flag.
        assertTrue(groupsShown("ops4").containsAll(groupsShown("admin")));
        assertTrue(((AuthInstance) login(_oRights, "ops4", "ops4pass").instance()).getUser().isRightsAllGroups());
    }

    /** (admin opens each module in that module's own test) */
    @Test
    public void eachModuleOpensOnlyWithItsApplicationRight() throws Exception
    {
        // ops5 holds only the Job Tracker right.
        addUser(login(_oRights, "admin", "admin"), "ops5", "Job Tracker");
        // A LinkedHashMap keeps the modules in insertion order, so they are always tried in the
        // same order.
        Map<String, AuthEchoServer> oModules = new LinkedHashMap<String, AuthEchoServer>();
        oModules.put("Job Tracker", EchoDriver.servlet(new TrackServlet()));
        oModules.put("User Rights", _oRights);
        oModules.put("Job Editor", EchoDriver.servlet(new EditorServlet()));
        oModules.put("App Editor", EchoDriver.servlet(new EditorServlet(), "isappeditor", "true"));
        oModules.put("Job Scheduler", EchoDriver.servlet(new SchedServlet()));
        oModules.put("System Administration", EchoDriver.servlet(new SysAdminServlet()));
        for (Map.Entry<String, AuthEchoServer> oE : oModules.entrySet())
        {
            String stRefusal = "You do not have rights to " + oE.getKey();
            String stBody = login(oE.getValue(), "ops5", "ops5pass").body();
            // Every login answers 200 whatever the right. The refusal naming the module's key
            // appears in every body but Job Tracker's.
            assertEquals(stBody, !oE.getKey().equals("Job Tracker"), stBody.contains(stRefusal));
        }
        // the profile screen stays open, on the user's own profile
        EchoDriver oProfile = login(_oProfile, "ops5", "ops5pass");
        assertTrue(oProfile.body(), oProfile.body().contains("\"Edit User Profile\""));
        assertEquals("ops5@old.test", ((nextapp.echo.TextField) inRow(oProfile.window(), "Email Address", 1)).getText());
    }
}
