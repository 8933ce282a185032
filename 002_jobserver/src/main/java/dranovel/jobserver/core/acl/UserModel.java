package dranovel.jobserver.core.acl;

import java.io.Serializable;

/**
 * One user of the JobServer (a js_juser row). A field left null is "not given": UserAction.updateUser
 * changes only the fields that are set, so a screen can send just the names, just the password or
 * just the enabled flag. The flags hold ON or OFF.
 */
public class UserModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final Integer ON = Integer.valueOf(1);
	public static final Integer OFF = Integer.valueOf(0);

	public String stUsername = null;
	/** The clear password on the way in; never filled when a user is read. */
	public String stPassword = null;
	public String stFirstname = null;
	public String stLastname = null;
	public String stEmail = null;
	public String stPhone = null;

	public Integer iEnabled = null;
	public Integer iAllPartitions = null;
	public Integer iAllJobGroups = null;

	public UserModel()
	{
	}
}
