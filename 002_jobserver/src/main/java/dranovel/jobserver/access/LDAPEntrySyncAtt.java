/*
 * Carries up to three LDAP attribute names (email, first name, last name) into an LDAP lookup and
 * brings the values found for them back out. The names are fixed at construction, and the values
 * are filled in later through the setters.
 */
package dranovel.jobserver.access;

import java.util.ArrayList;
import java.util.List;

public class LDAPEntrySyncAtt {
    /**
     * Holds the non-null names only, in email, first, last order, and stays null when all three
     * are null. For example, ("mail", null, "sn") gives ["mail", "sn"].
     */
    private String[] arAttNames = null;
    private String stEmailAttName = null;
    private String stEmailVal = null;
    private String stFirstAttName = null;
    private String stFirstAttVal = null;
    private String stLastAttName = null;
    private String stLastAttVal = null;

    private LDAPEntrySyncAtt() {
    }

    public LDAPEntrySyncAtt(String emailAtt, String firstAtt, String lastAtt) {
        List<String> attList = new ArrayList();

        stEmailAttName = emailAtt;
        if (stEmailAttName != null) {
            attList.add(stEmailAttName);
        }

        stFirstAttName = firstAtt;
        if (stFirstAttName != null) {
            attList.add(stFirstAttName);
        }

        stLastAttName = lastAtt;
        if (stLastAttName != null) {
            attList.add(stLastAttName);
        }

        if (attList.size() > 0) {
            arAttNames = attList.toArray(new String[attList.size()]);
        }
    }

    /**
     * Returns the internal array itself, so a caller that changes it also changes what later calls
     * see.
     */
    public String[] getAttNames() {
        return arAttNames;
    }

    public String getEmailAttName() {
        return stEmailAttName;
    }

    public String getEmailAttVal() {
        return stEmailVal;
    }

    public void setEmailAttVal(String s) {
        stEmailVal = s;
    }

    public String getFirstAttName() {
        return stFirstAttName;
    }

    public String getFirstAttVal() {
        return stFirstAttVal;
    }

    public void setFirstAttVal(String s) {
        stFirstAttVal = s;
    }

    public String getLastAttName() {
        return stLastAttName;
    }

    public String getLastAttVal() {
        return stLastAttVal;
    }

    public void setLastAttVal(String s) {
        stLastAttVal = s;
    }
}
