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
    iExtJvmMaxMem INTEGER,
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
    tExecutorType INTEGER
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
    idrun BIGINT NOT NULL
);

-- Task-run log.
CREATE TABLE js_opstatus (
    idrun BIGINT NOT NULL,
    iexitstatus INTEGER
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
    bAllJobGroup INTEGER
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
    bdeleteflag INTEGER
);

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

COMMIT;
