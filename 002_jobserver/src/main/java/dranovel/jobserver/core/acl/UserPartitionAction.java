package dranovel.jobserver.core.acl;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

/**
 * The partition rights of users: the right to all partitions (the bAllPartition flag of js_juser) and
 * the rights to single partitions (js_user_partition rows).
 */
public class UserPartitionAction extends UserRightsAction
{
	public UserPartitionAction(DbConnection con)
	{
		super(con, Schema.USER_PARTITION, "idpartition", "bAllPartition");
	}
}
