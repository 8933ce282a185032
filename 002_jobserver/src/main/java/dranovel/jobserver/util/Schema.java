/*
 * Holds the table names used in SQL as mutable static strings, each set to its bare name when the
 * class loads. setSchemaName rewrites every name into "schema.table" form, so it has to run before
 * any name is read for a query. It must also run only once: a second call with "s" would turn
 * "s.js_job" into "s.s.js_job".
 */
package dranovel.jobserver.util;

public class Schema {
    
    public static String SERIAL;
    public static String JS_PROPS;
    public static String JOBDATE;
    public static String PARTITION;
    public static String JDBC_URL;
    public static String JOB;
    public static String TASKBEAN;
    public static String TASKBEAN_REL;
    public static String TB_PROP_REL;
    public static String QUEUE;
    public static String TB_LOG;
    public static String JOB_LOG;
    public static String JS_LOG;
    public static String JOBRUN_STATE;
    public static String JOBRUN_DATA;
    public static String JUSER;
    public static String JOBGROUP;
    public static String USER_REGION;
    public static String USER_GROUP;
    public static String USER_PARTITION;
    public static String DEPEND;
    public static String ATRAIL;
    public static String LOCK_TBL;
    public static String SYSCHECK; 
    public static String NODE_STATUS; 
    public static String NODE;
    public static String NODE_PART_REL;
    public static String JS_SYSTEMINFO;
    public static String MESOS_JOBRUN;
    
    /**
     * Stays "" unless setSchemaName is called. That method stores whatever is passed, null or
     * blank included, although only a non-blank value changes the table names.
     */
    public static String SCHEMA_NAME = "";
    
    
    static {
        // Bare names; queries use these when setSchemaName is never called or is given a blank
        // name.
        SERIAL = "js_serial_tbl";
        JS_PROPS = "js_systemprops";
        JOBDATE = "js_jobdate";
        PARTITION = "js_res_grp";
        JDBC_URL = "js_db_res";
        JOB = "js_job";
        TASKBEAN = "js_jobbean";
        TASKBEAN_REL = "js_op_bean_link";
        TB_PROP_REL = "js_op_prop_link";
        QUEUE = "js_persqueue";
        TB_LOG = "js_opstatus";
        JOB_LOG = "js_wbstatus";
        JS_LOG = "js_engstatus";
        JOBRUN_STATE = "js_runwbstate";
        JOBRUN_DATA = "js_runwbdata";
        JUSER = "js_juser";
        JOBGROUP = "js_jobgroup";
        USER_REGION = "js_user_region";
        USER_GROUP = "js_user_jobgroup";
        USER_PARTITION = "js_user_partition";
        DEPEND = "js_depend";
        ATRAIL = "js_taudit";
        LOCK_TBL = "js_lock_tbl";
        SYSCHECK = "js_syscheck";
        NODE_STATUS = "js_nodestatus";
        NODE = "js_node";
        NODE_PART_REL = "js_node_partition_rel";
        JS_SYSTEMINFO = "js_systeminfo";
        MESOS_JOBRUN = "js_mesosrun";
    }
    
    /**
     * Prepend the table names in Schema with the schema name prefix. Only run once at init
     * @param schemaName schema prefix; null or blank leaves the names unchanged
     */
    public static void setSchemaName(String schemaName) {
        // Stored before the check, so a null or blank argument still replaces the previous
        // SCHEMA_NAME.
        SCHEMA_NAME = schemaName;
        // Blank means whitespace only: "  " leaves the names as they are, while " x" is kept with
        // its space and gives " x.js_job".
        if ( schemaName != null && schemaName.trim().length() != 0 ) {
            // Each name is prefixed from its current value: "app" turns JOB from "js_job" into
            // "app.js_job". A new table field needs a line both here and in the static block, or
            // it stays unprefixed.
            SERIAL = schemaName +"."+SERIAL;
            JS_PROPS =  schemaName +"."+JS_PROPS;
            JOBDATE =  schemaName +"."+JOBDATE;
            PARTITION =  schemaName +"."+PARTITION;
            JDBC_URL =  schemaName +"."+JDBC_URL;
            JOB =  schemaName +"."+JOB;
            TASKBEAN =  schemaName +"."+TASKBEAN;
            TASKBEAN_REL =  schemaName +"."+TASKBEAN_REL;
            TB_PROP_REL =  schemaName +"."+TB_PROP_REL;
            QUEUE =  schemaName +"."+QUEUE;
            TB_LOG =  schemaName +"."+TB_LOG;
            JOB_LOG =  schemaName +"."+JOB_LOG;
            JS_LOG =  schemaName +"."+JS_LOG;
            JOBRUN_STATE =  schemaName +"."+JOBRUN_STATE;
            JOBRUN_DATA =  schemaName +"."+JOBRUN_DATA;
            JUSER =  schemaName +"."+JUSER;
            JOBGROUP =  schemaName +"."+JOBGROUP;
            USER_REGION =  schemaName +"."+USER_REGION;
            USER_GROUP =  schemaName +"."+USER_GROUP;
            USER_PARTITION =  schemaName +"."+USER_PARTITION;
            DEPEND =  schemaName +"."+DEPEND;
            ATRAIL =  schemaName +"."+ATRAIL;
            LOCK_TBL =  schemaName +"."+LOCK_TBL;
            SYSCHECK =  schemaName +"."+SYSCHECK;
            NODE_STATUS =  schemaName +"."+NODE_STATUS;
            NODE =  schemaName +"."+NODE;
            NODE_PART_REL =  schemaName +"."+NODE_PART_REL;
            JS_SYSTEMINFO =  schemaName +"."+JS_SYSTEMINFO;
            MESOS_JOBRUN =  schemaName +"."+MESOS_JOBRUN;
        }
    }
    
    /**
     * Private constructor: the class is used only through its static fields and method.
     */
    private Schema() {
        
    }
}
