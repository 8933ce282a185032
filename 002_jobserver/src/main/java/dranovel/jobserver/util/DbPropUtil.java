/*
 * Holds column length limits and cuts strings down to a given limit before they are stored. The
 * one non-final limit, MESOS_CMD_SCRIPT_BIGDB_COL_MAX, is overwritten from ResourceFactory the
 * first time trimField runs. Any read of it before that call sees 1024.
 */
package dranovel.jobserver.util;

/**
 * Exposes the database table/column size limits, and truncates values so they fit them.
 */
public class DbPropUtil {
	public static final int USERNAME_COL_MAX = 32;

	public static final int ACTION_KEY_COL_MAX = 128;
	public static final int ACTION_DETAILS_COL_MAX = 128;
	public static final int DEPEND_NAME_COL_MAX = 64;
	public static final int DEPEND_DESC_COL_MAX = 255;
	public static final int JOBLOG_FAILMSG_COL_MAX = 255;
	public static final int JOBLOG_USEREXITMSG_COL_MAX = 255;
	public static final int PARTITION_JVMOPTIONS_COL_MAX = 128;
	public static final int TASKLOG_FAILMSG_COL_MAX = 255;
	public static final int TASKLOG_USEREXITMSG_COL_MAX = 255;
	public static final int NODE_JVMOPTIONS_COL_MAX = 128;

	public static final int JOB_NAME_COL_MAX = 128;
	public static final int JOB_DESC_COL_MAX = 255;
	public static final int JOB_ADDRESSES_COL_MAX = 255;
	public static final int JOB_UNIX_USER_COL_MAX = 16;

	public static final int TASK_NAME_COL_MAX = 128;
	public static final int TASK_DESC_COL_MAX = 255;
	public static final int TASK_MULEPOINTS_COL_MAX = 255;
	public static final int TASK_HTMLINJECT_COL_MAX = 255;

	public static final int MESOS_SLAVE_HOSTNAME_COL_MAX = 64;

	public static final int MESOS_CMD_SCRIPT_HSQl_COL_MAX = 255;   // limit used for HSQL
	public static       int MESOS_CMD_SCRIPT_BIGDB_COL_MAX = 1024; // other dbs; replaced by the configured size on first use

	/**
	 * Becomes true once init has loaded the configured script limit, so later trimField calls skip
	 * the lookup.
	 */
	private static boolean bIsInit =  false;

	private static void init() {
		MESOS_CMD_SCRIPT_BIGDB_COL_MAX = ResourceFactory.getInstance().getMesosScriptMaxDBSize();

		bIsInit = true;
	}

	/**
	 * Returns the first size characters when the string is longer than size, and otherwise the
	 * argument unchanged; null passes through. Example: "abcdef" with size 4 gives "abcd".
	 */
	public static String trimField(String sumAlrt, int size) {
		// The configured script limit is loaded on the first call whichever limit is passed as
		// size.
		if ( !bIsInit ) init();

		if ( (sumAlrt !=  null) && (sumAlrt.length() > size) )
			sumAlrt = sumAlrt.substring(0, size);
		return sumAlrt;
	}
}
