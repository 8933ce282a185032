package dranovel.jobserver.core.acl;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

/**
 * The job group rights of users: the right to all job groups (the bAllJobGroup flag of js_juser) and
 * the rights to single job groups (js_user_jobgroup rows).
 */
public class UserJobGroupAction extends UserRightsAction
{
	public UserJobGroupAction(DbConnection con)
	{
		super(con, Schema.USER_GROUP, "idJobGroup", "bAllJobGroup");
	}
}
