-- JobServer database schema for HSQLDB 2.7.4. One statement per ';' at a line end.
-- Dates held as epoch milliseconds are BIGINT; b*/t*/i* flags and codes are INTEGER.

-- Sequence counters (SeqKeeper): one row per type.
CREATE TABLE js_serial_tbl (
    itype INTEGER NOT NULL PRIMARY KEY,
    lnextval BIGINT NOT NULL
);

-- System settings: a single row, updated with WHERE 1=1.
CREATE TABLE js_systemprops (
    stMailServer VARCHAR(255),
    stReplyToAlertAddress VARCHAR(255),
    stSysAlertAddresses VARCHAR(1024),
    stJobAlertAddresses VARCHAR(1024),
    stTimeZone VARCHAR(64),
    bMuleServerEnabled INTEGER,
    bSchedPerPartition INTEGER,
    bSchedSharedDB INTEGER,
    iSchedDefaultThreadSize INTEGER,
    stMailServerUser VARCHAR(255),
    stMailServerPass VARCHAR(255),
    iMailPort INTEGER,
    tMailSecurity INTEGER,
    stMesosMasterURL VARCHAR(255),
    bAcceptOffers INTEGER,
    stMesosUser VARCHAR(255),
    stMesosPass VARCHAR(255),
    stCurrentSchedServer VARCHAR(255)
);

-- Partitions (resource groups). New rows from createJP leave ifreezelocal unset; 1 = thawed.
CREATE TABLE js_res_grp (
    id BIGINT NOT NULL PRIMARY KEY,
    stname VARCHAR(128),
    isize INTEGER,
    ilocalschedsize INTEGER,
    ischedsize INTEGER,
    ischedenabled INTEGER,
    ifreeze INTEGER,
    ifreezelocal INTEGER DEFAULT 1,
    stjobalertaddresses VARCHAR(1024),
    tExtJvmMode INTEGER,
    iExtJvmMaxMem INTEGER DEFAULT -1,
    stOtherJvmOptions VARCHAR(128),
    bUseRemoteAgents INTEGER,
    iMesosCpu INTEGER,
    tMesosQType INTEGER
);

-- Jobs.
CREATE TABLE js_job (
    idjob BIGINT NOT NULL PRIMARY KEY,
    stname VARCHAR(128),
    stDescr VARCHAR(255),
    iresourcegrp BIGINT,
    idjobgroup BIGINT,
    tSched INTEGER,
    dtStart TIMESTAMP,
    dtNext TIMESTAMP,
    dtLast TIMESTAMP,
    dtEndBy TIMESTAMP,
    iExpireval BIGINT,
    iChoose INTEGER,
    iField0 BIGINT,
    iField1 BIGINT,
    iField2 BIGINT,
    iField3 BIGINT,
    iEffOffset BIGINT,
    iPriorEffOffset BIGINT,
    iSchedMax BIGINT,
    iSchedCounter BIGINT,
    tRelative INTEGER,
    tSkip INTEGER,
    stDepend1 VARCHAR(255),
    stDepend2 VARCHAR(255),
    stDepend3 VARCHAR(255),
    stAlertAddresses VARCHAR(255),
    ipriority INTEGER,
    iworktype INTEGER,
    ijobschedenabled INTEGER,
    ijobrunmode INTEGER,
    iapplaunchenabled INTEGER,
    tOneAtTime INTEGER,
    texpirelogging INTEGER,
    tExtJvmMode INTEGER,
    iExtJvmMaxMem INTEGER,
    tExtJvmUseContListener INTEGER,
    tExtJvmUseMuleLoader INTEGER,
    tRetired INTEGER,
    tRetryConfig INTEGER,
    iRetryLimit INTEGER,
    stUnixUser VARCHAR(16),
    iMesosCPU INTEGER,
    iMesosMem INTEGER,
    stCmdScript VARCHAR(255),
    tExecutorType INTEGER,
    tStatus INTEGER DEFAULT 1,
    iSchedTotal BIGINT DEFAULT 0
);

-- Custom dates and date/time exceptions of a job.
CREATE TABLE js_jobdate (
    idJob BIGINT NOT NULL,
    idRec BIGINT,
    dtSched TIMESTAMP,
    dtExpire TIMESTAMP,
    dtEffPrior TIMESTAMP,
    dtEff TIMESTAMP,
    tRecType INTEGER,
    tDaysWeek INTEGER
);

-- Persistent run queue.
CREATE TABLE js_persqueue (
    idrun BIGINT NOT NULL,
    iresgrp BIGINT,
    ipriority INTEGER,
    iorder BIGINT
);

-- Task-run log.
CREATE TABLE js_opstatus (
    idrun BIGINT NOT NULL,
    iexitstatus INTEGER,
    idop BIGINT,
    idjob BIGINT,
    stversion VARCHAR(255),
    sttaskname VARCHAR(128),
    dtenter BIGINT,
    dtexit BIGINT,
    iexitreason INTEGER DEFAULT 0,
    stfailmsg VARCHAR(255),
    ierror INTEGER DEFAULT 0,
    iwarn INTEGER DEFAULT 0,
    iiosave INTEGER,
    iuserexitvalue INTEGER,
    stuserexitmsg VARCHAR(255),
    tretrystate INTEGER DEFAULT 0
);

-- Job-run log, one row per run. The inserts never set ierror/iwarn; readers test them for 0.
CREATE TABLE js_wbstatus (
    idrun BIGINT NOT NULL PRIMARY KEY,
    idjob BIGINT,
    iresgrp BIGINT,
    istatus INTEGER,
    iexitstatus INTEGER,
    iexitreason INTEGER,
    dtenterq BIGINT,
    dtsched BIGINT,
    dtrun BIGINT,
    dtenterwp BIGINT,
    dtexitwp BIGINT,
    stuser VARCHAR(32),
    idnode BIGINT,
    stnodename VARCHAR(255),
    tretryconfig INTEGER,
    tjvmmode INTEGER,
    idrunorig BIGINT,
    stfailmsg VARCHAR(255),
    iuserexitvalue INTEGER,
    stuserexitmsg VARCHAR(255),
    ierror INTEGER DEFAULT 0,
    iwarn INTEGER DEFAULT 0,
    dtkillrequest BIGINT,
    stkilluser VARCHAR(32)
);

-- Mesos runs.
CREATE TABLE js_mesosrun (
    idrun BIGINT NOT NULL,
    idjob BIGINT,
    idresgrp BIGINT,
    icpurequest INTEGER,
    imemrequest INTEGER,
    icpuutil INTEGER,
    imemutil INTEGER,
    stservername VARCHAR(64),
    stserverid VARCHAR(255),
    stexecutorid VARCHAR(255),
    sttaskid VARCHAR(255),
    dtheartbeat TIMESTAMP,
    texecutortype INTEGER,
    stcmdscript VARCHAR(255)
);

-- Users.
CREATE TABLE js_juser (
    stUserName VARCHAR(32) NOT NULL PRIMARY KEY,
    bAllPartition INTEGER,
    bAllJobGroup INTEGER,
    stPassword VARCHAR(64),
    stFirstName VARCHAR(128),
    stLastName VARCHAR(128),
    stEmail VARCHAR(255),
    stPhone VARCHAR(64),
    bEnabled INTEGER DEFAULT 1
);

-- User to job group rights.
CREATE TABLE js_user_jobgroup (
    idJobGroup BIGINT NOT NULL,
    stUsername VARCHAR(32) NOT NULL
);

-- User to partition rights.
CREATE TABLE js_user_partition (
    idpartition BIGINT NOT NULL,
    stusername VARCHAR(32) NOT NULL
);

-- Database mutex rows.
CREATE TABLE js_lock_tbl (
    type INTEGER NOT NULL PRIMARY KEY,
    val INTEGER
);

-- Agent run records, one per engine run.
CREATE TABLE js_nodestatus (
    idrun BIGINT NOT NULL,
    dtstart TIMESTAMP,
    dtexit TIMESTAMP,
    sthostname VARCHAR(255),
    iexitstatus INTEGER,
    imanualstart INTEGER,
    stname VARCHAR(128),
    idnode BIGINT
);

-- Agents (nodes).
CREATE TABLE js_node (
    idnode BIGINT NOT NULL PRIMARY KEY,
    dttime TIMESTAMP,
    bcleaned INTEGER,
    bdeleteflag INTEGER,
    stname VARCHAR(128),
    sthostname VARCHAR(255),
    bnodeonly INTEGER DEFAULT 0,
    imaxjvmmem INTEGER,
    stotherjvmoptions VARCHAR(128),
    benabled INTEGER DEFAULT 1
);


-- Container runs (Schema.JS_LOG), one row per JobServer container run; idrun from SeqKeeper
-- type 4. iexitstatus: 99 idling, 0 running, 1 graceful shutdown, 2 abrupt shutdown,
-- 3 cleaned up at a later startup, 4 shutdown hook. ijprocstate / ijschedstate: 1 enabled,
-- 0 disabled. imanualstart: 1 manual launch, 0 automatic.
CREATE TABLE js_engstatus (
    idrun BIGINT NOT NULL PRIMARY KEY,
    dtstart TIMESTAMP,
    dtexit TIMESTAMP,
    sthostname VARCHAR(255),
    imanualstart INTEGER,
    ijprocstate INTEGER,
    ijschedstate INTEGER,
    iexitstatus INTEGER
);

-- Install information and the sync tag shared with EJS-DATA/version/sync-system-info.
-- A single row, updated with WHERE 1=1.
CREATE TABLE js_systeminfo (
    stinstancename VARCHAR(128),
    stsynctag VARCHAR(255),
    dtsynctagcreate TIMESTAMP,
    dtsynctagupdate TIMESTAMP
);

-- Agent to partition: the agent's maximum run size in the partition and its freeze flag there
-- (1 thawed, 2 frozen, as js_res_grp.ifreeze).
CREATE TABLE js_node_partition_rel (
    idnode BIGINT NOT NULL,
    idpartition BIGINT NOT NULL,
    isize INTEGER,
    ifreeze INTEGER DEFAULT 1,
    PRIMARY KEY (idnode, idpartition)
);

-- Tasklets of a job (Schema.TASKBEAN). idtask is unique within its job; iseq orders the chain.
-- ienabled 1 on / 2 off; ierrordep 1 stop the job on failure / 2 continue;
-- iiosave 1 none, 2 output, 3 input, 4 input and output; ithreadjoin 0 default, 1 wait, 2 no.
CREATE TABLE js_jobbean (
    idjob BIGINT NOT NULL,
    idtask BIGINT NOT NULL,
    iseq BIGINT DEFAULT 0,
    stname VARCHAR(128),
    stdescr VARCHAR(255),
    sttype VARCHAR(255),
    ienabled INTEGER DEFAULT 1,
    ierrordep INTEGER DEFAULT 1,
    iiosave INTEGER DEFAULT 1,
    ithreadjoin INTEGER DEFAULT 0,
    stmuleendpoints VARCHAR(255),
    sthtmlinject VARCHAR(255),
    PRIMARY KEY (idjob, idtask)
);

-- Tasklet links within a job (Schema.TASKBEAN_REL): idtask takes the results of idsourcetask.
CREATE TABLE js_op_bean_link (
    idjob BIGINT NOT NULL,
    idtask BIGINT NOT NULL,
    idsourcetask BIGINT NOT NULL,
    PRIMARY KEY (idjob, idtask, idsourcetask)
);

-- Input bean versions of a tasklet (Schema.TB_PROP_REL): bean XML in effect from dteff on.
CREATE TABLE js_op_prop_link (
    idjob BIGINT NOT NULL,
    idtask BIGINT NOT NULL,
    dteff TIMESTAMP NOT NULL,
    clbean CLOB,
    PRIMARY KEY (idjob, idtask, dteff)
);

-- Job-scope cookies of a tasklet, kept between runs (Schema.JOBRUN_STATE).
CREATE TABLE js_runwbstate (
    idjob BIGINT NOT NULL,
    idtask BIGINT NOT NULL,
    cljobcookie CLOB,
    dtupdate TIMESTAMP,
    PRIMARY KEY (idjob, idtask)
);

-- Data of one tasklet in one run (Schema.JOBRUN_DATA): input and output bean XML, run-scope cookies.
CREATE TABLE js_runwbdata (
    idrun BIGINT NOT NULL,
    idtask BIGINT NOT NULL,
    idjob BIGINT,
    clinputbean CLOB,
    cloutputbean CLOB,
    clruncookie CLOB,
    dtupdate TIMESTAMP,
    PRIMARY KEY (idrun, idtask)
);

-- Dependency rules (Schema.DEPEND), named by js_job.stDepend1..3.
-- tstate 1 allowed, 2 suspended; an allowed rule with a window lets jobs run only between
-- dtallowfrom and dtallowto (a null end leaves the window open).
CREATE TABLE js_depend (
    stname VARCHAR(64) NOT NULL PRIMARY KEY,
    stdescr VARCHAR(255),
    tstate INTEGER DEFAULT 2,
    dtallowfrom TIMESTAMP,
    dtallowto TIMESTAMP
);

-- Job groups (Schema.JOBGROUP); ids from SeqKeeper type 11. Alert addresses and partitions are
-- comma separated lists. js_job.idjobgroup and js_user_jobgroup.idJobGroup point here.
CREATE TABLE js_jobgroup (
    idJobGroup BIGINT NOT NULL PRIMARY KEY,
    stName VARCHAR(128) NOT NULL,
    stDescr VARCHAR(255),
    stAlertAddresses VARCHAR(1024),
    stPartitions VARCHAR(1024)
);

-- Region rights of users (Schema.USER_REGION): one row per user and region (RegionView.REGION_*).
CREATE TABLE js_user_region (
    stUsername VARCHAR(32) NOT NULL,
    stRegion VARCHAR(64) NOT NULL,
    PRIMARY KEY (stUsername, stRegion)
);

-- Audit trail (Schema.ATRAIL), written by RemoteAppResourceProxy.logAction. iAction: 17/18/19
-- partition created/updated/deleted, 20/21/22 job group created/updated/deleted, 23 start,
-- 24 shutdown, 27 user created, 28 user deleted, 29/30 user updated, 31 job group rights,
-- 32 partition rights, 33 region rights, 37 start with scheduling and processing suspended,
-- 63 Mesos settings.
CREATE TABLE js_taudit (
    dtAction TIMESTAMP NOT NULL,
    stUsername VARCHAR(32),
    iAction INTEGER NOT NULL,
    stActionKey VARCHAR(128),
    stActionDetails VARCHAR(128)
);

CREATE INDEX ix_persqueue_grp ON js_persqueue (iresgrp, ipriority, iorder);

-- Sequence rows: 4 = engine run id, 6 = partition id (partition 1 is shipped below).
INSERT INTO js_serial_tbl (itype, lnextval) VALUES (4, 0);

INSERT INTO js_serial_tbl (itype, lnextval) VALUES (6, 1);

-- The single settings row; values match SystemEmailCache's in-memory defaults.
INSERT INTO js_systemprops (bMuleServerEnabled, bSchedPerPartition, bSchedSharedDB, iSchedDefaultThreadSize, iMailPort, tMailSecurity, bAcceptOffers) VALUES (0, 0, 0, 2, -1, 1, 0);

-- Partition 1 (ROOT_GROUP), which WbMaster.start requires as the first row.
INSERT INTO js_res_grp (id, stname, isize, ilocalschedsize, ischedsize, ischedenabled, ifreeze, ifreezelocal, bUseRemoteAgents, iMesosCpu, tMesosQType) VALUES (1, 'default', 4, 4, 2, 1, 1, 1, 2, 1, 1);

-- Lock rows for ServerAccess.DB_LOCK_NORTERA_SFB_EXPAND (1) and DB_LOCK_JS_MUTEX (2).
INSERT INTO js_lock_tbl (type, val) VALUES (1, 0);

INSERT INTO js_lock_tbl (type, val) VALUES (2, 0);

INSERT INTO js_systeminfo (stinstancename, stsynctag) VALUES (NULL, NULL);

-- Sequence row of the job run ids (js_wbstatus.idrun), SeqKeeper type 3 (SuperScheduler.RUN_SEQ_TYPE).
-- Seeded so that concurrent scan threads never race to create it; the first run id is 1.
INSERT INTO js_serial_tbl (itype, lnextval) VALUES (3, 0);

-- The administrator, who logs in locally and holds every right; initial password "admin".
INSERT INTO js_juser (stUserName, stPassword, bEnabled, bAllPartition, bAllJobGroup) VALUES ('admin', '21232f297a57a5a743894a0e4a801fc3', 1, 1, 1);

-- Job group 1, the group new jobs are put in first; the job group counter (type 11) counts it.
INSERT INTO js_jobgroup (idJobGroup, stName, stDescr) VALUES (1, 'default', 'Default job group');

INSERT INTO js_serial_tbl (itype, lnextval) VALUES (11, 1);

COMMIT;
