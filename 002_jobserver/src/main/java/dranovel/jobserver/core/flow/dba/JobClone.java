/*
 * Duplicates one job's database records under a new job id. cloneIt reads the source job row into
 * a JobModelW, appends CLONE to the name, fixes the status at 2 and stores the model through
 * JobCreator, after which the new id is read back from the model. That id then drives an
 * INSERT..SELECT copy of the source job's custom date rows and a TaskGrpClone of its task records.
 * Every query runs on one Statement opened from the caller's DbConnection and closed in the
 * finally block. If no job row matches the id, nothing is written and getClonedJobId keeps
 * returning -1.
 */
package dranovel.jobserver.core.flow.dba;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

// Create a new job that duplicates the job db settings of
// the specified one. The cloned job is always placed in
// pending status.

public class JobClone implements DbAction {

   /**
    * The table names come from Schema and are concatenated directly into each SQL string below.
    */
   private final String _stJobTableName = Schema.JOB;
   private final String _stTaskTableName = Schema.TASKBEAN;
   private final String _stCustDateTableName = Schema.JOBDATE;
   
   private DbConnection _oDbCon = null;   
   private long _lJobId = -1;
   /**
    * Stays -1 until a source row is found and JobCreator has run; callers read it through
    * getClonedJobId after execute.
    */
   private long _lNewJobId = -1;
   
   public JobClone (DbConnection poDbCon,long plJobId) {
      _oDbCon = poDbCon;
      _lJobId = plJobId;
   }
   
   /**
    * Returns -1 if execute has not been called or if the source id matched no job row.
    */
   public long getClonedJobId() { return _lNewJobId; }

   @Override
   public void execute() throws SQLException {
      cloneIt();
   }

   private void cloneIt() throws SQLException {

      Statement loState = null;      
      ResultSet loRs = null;      
      JobModelW loModel = null;      
      JobCreator loJobCreator = null;
      ArrayList loNewCustomDates = null;
      TaskGrpClone laTaskClone = null;
      
      // The id is turned into text once and spliced into the job query, the custom date query and
      // the INSERT..SELECT; being a long, it can hold only digits and a leading minus sign.
      String lstId = String.valueOf (_lJobId);      
      
      try {
         
         loState = _oDbCon.getJdbcConnection().createStatement();
         loRs = loState.executeQuery ("SELECT * FROM " + _stJobTableName + " WHERE idJob = " + lstId);
         
         // Only the first matching row is used; with no row the method goes straight to the
         // finally block.
         if (loRs.next()) {

            loModel = new JobModelW();
            // append 'CLONE' to job name so there's no clash
            loModel.setName (loRs.getString ("stname".toUpperCase()) + "CLONE");
            loModel.setDescr (loRs.getString ("stDescr".toUpperCase()));
            loModel.setSched (loRs.getInt ("tSched".toUpperCase()));
            
            // pending status
            loModel.setStatus (2);
            
            loModel.setStart (loRs.getTimestamp ("dtStart".toUpperCase()));
            
            // dtNext, dtLast and dtEndBy are set only when non-null, so a NULL in the source
            // leaves the model's own value in place.
            if (loRs.getTimestamp ("dtNext".toUpperCase()) != null) {
               loModel.setNext (loRs.getTimestamp ("dtNext".toUpperCase()));
            }
            if (loRs.getTimestamp ("dtLast".toUpperCase()) != null) {
               loModel.setLast (loRs.getTimestamp ("dtLast".toUpperCase()));
            }
            // JDBC getLong and getInt return 0 for SQL NULL, so these numeric columns always copy
            // a value, even when the source column is NULL.
            loModel.setResourceGrp (loRs.getLong ("iresourcegrp".toUpperCase()));
            loModel.setJobGroup (loRs.getLong ("idjobgroup".toUpperCase()));
            loModel.setExpireInterval (loRs.getLong ("iExpireval".toUpperCase()));
            loModel.setChoose (loRs.getInt ("iChoose".toUpperCase()));
            loModel.setField0 (loRs.getLong ("iField0".toUpperCase()));
            loModel.setField1 (loRs.getLong ("iField1".toUpperCase()));
            loModel.setField2 (loRs.getLong ("iField2".toUpperCase()));
            loModel.setField3 (loRs.getLong ("iField3".toUpperCase()));
            if (loRs.getTimestamp ("dtEndBy".toUpperCase()) != null) {
               loModel.setEndBy (loRs.getTimestamp ("dtEndBy".toUpperCase()));
            }
            loModel.setEffOffset (loRs.getLong ("iEffOffset".toUpperCase()));
            loModel.setPriorEffOffset (loRs.getLong ("iPriorEffOffset".toUpperCase()));
            loModel.setSchedMax (loRs.getLong ("iSchedMax".toUpperCase()));
            loModel.setSchedCounter (loRs.getLong ("iSchedCounter".toUpperCase()));
            loModel.setRelative (loRs.getInt ("tRelative".toUpperCase()));
            loModel.setSkip (loRs.getInt ("tSkip".toUpperCase()));
            if (loRs.getString ("stDepend1".toUpperCase()) != null) {
               loModel.setDepend1 (loRs.getString ("stDepend1".toUpperCase()));
            }
            if (loRs.getString ("stDepend2".toUpperCase()) != null) {
               loModel.setDepend2 (loRs.getString ("stDepend2".toUpperCase()));
            }
            if (loRs.getString ("stDepend3".toUpperCase()) != null) {
               loModel.setDepend3 (loRs.getString ("stDepend3".toUpperCase()));
            }
            if (loRs.getString ("stAlertAddresses".toUpperCase()) != null) {
               loModel.setAlertAddresses (loRs.getString ("stAlertAddresses".toUpperCase()));
            }
            loModel.setPriority (loRs.getInt ("ipriority".toUpperCase()));
            loModel.setWorkType (loRs.getInt ("iworktype".toUpperCase()));
            loModel.setJobSchedEnabled (loRs.getInt ("ijobschedenabled".toUpperCase()));
            loModel.setJobRunMode (loRs.getInt ("ijobrunmode".toUpperCase()));
            loModel.setAppLaunchEnabled (loRs.getInt ("iapplaunchenabled".toUpperCase()));
            loModel.setOneAtTime (loRs.getInt ("toneattime".toUpperCase()));
            loModel.setExpireLogging (loRs.getInt ("texpirelogging".toUpperCase()));
            loModel.setExternalJVM (loRs.getInt ("tExtJvmMode".toUpperCase()));
            loModel.setExtJvmMaxMem (loRs.getInt ("iExtJvmMaxMem".toUpperCase()));
            
            loModel.setExtJvmUseContainerStartupListener (loRs.getInt ("tExtJvmUseContListener".toUpperCase()));
            loModel.setExtJvmUseMule (loRs.getInt ("tExtJvmUseMuleLoader".toUpperCase()));
            loModel.setRetired (loRs.getInt ("tRetired".toUpperCase()));
            loModel.setRetryConfig (loRs.getInt ("tRetryConfig".toUpperCase()));
            loModel.setRetryLimit (loRs.getInt ("iRetryLimit".toUpperCase()));
            
            if (loRs.getString ("stUnixUser".toUpperCase()) != null) {
               loModel.setUnixUser (loRs.getString ("stUnixUser".toUpperCase()));
            }
            
            // The Mesos requests, command script and executor type are copied as they stand, and
            // the script string is passed even when it is NULL.
            loModel.setMesosCpuSizeRequest (loRs.getInt ("iMesosCPU".toUpperCase()));
            loModel.setMesosMemSizeRequest (loRs.getInt ("iMesosMem".toUpperCase()));
            loModel.setMesosCmdScript (loRs.getString ("stCmdScript".toUpperCase()));
            loModel.setMesosExecutorType	(loRs.getInt ("tExecutorType".toUpperCase()));
            
            // JobCreator inserts the model as a new job row on the same connection; it must run
            // before the dates and tasks are copied, because both need the new id.
            loJobCreator = new JobCreator (_oDbCon,loModel);
            loJobCreator.execute();
            
            // For example, cloning job 42 named Nightly yields a job named NightlyCLONE with
            // status 2, and the id read here, say 57, is used for every row copied below.
            _lNewJobId = loModel.getJobId();
            
            loRs.close();

            // --- copy any existing custom dates, if defined
            
            loNewCustomDates = new ArrayList();
            // The same Statement is reused, which is why the job row's ResultSet is closed first.
            loRs = loState.executeQuery ("SELECT * FROM " + _stCustDateTableName + " WHERE idJob = " + lstId);
            while (loRs.next()) {
               // Each custom date row becomes a CustomDateModel keyed by the new id that carries
               // only its dtsched value.
               loNewCustomDates.add (new CustomDateModel(_lNewJobId,loRs.getTimestamp ("dtsched".toUpperCase())));
            }
            
            loRs.close();
            // only attach the custom dates to the model if any were found
            if (loNewCustomDates.isEmpty() == false) {
               loModel.setCustomDateModel (loNewCustomDates);
            }
                                
            // --- run an insert..select action on the table that stores the date/time exceptions
            
            StringBuffer loBuf = new StringBuffer();
            // Copies every custom date row of the source job in one statement, replacing only
            // idJob and keeping idRec and the other columns. If job 42 has three rows and the new
            // id is 57, three rows with idJob 57 are added; if 42 has none, none are added.
            loBuf.append ("INSERT INTO " + _stCustDateTableName);
            loBuf.append (" (idJob,idRec,dtSched,dtExpire,dtEffPrior,dtEff,tRecType,tDaysWeek)");
            loBuf.append (" SELECT " + _lNewJobId + ",idRec,dtSched,dtExpire,dtEffPrior,dtEff,tRecType,tDaysWeek");
            loBuf.append (" FROM " + _stCustDateTableName);
            loBuf.append (" WHERE idJob=" + lstId);
            loState.execute (loBuf.toString());
            
            loState.close();            
            
            // --- now attempt to clone any task records
            
            laTaskClone = new TaskGrpClone (_oDbCon,_lNewJobId,_lJobId);
            // Task records are cloned last, with the new id passed first and the source id second.
            laTaskClone.execute();
            
         }
         
      } finally {
         // Runs on success, on an exception and when no row matched; closing the Statement also
         // closes any ResultSet still open on it, for example when an exception interrupts a read.
         if (loState != null) {
            loState.close();
         }
      }
            
   }  
   
}
