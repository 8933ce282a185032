/*
 * Holds the mail and scheduler settings from one row of JS_PROPS. A caller constructs it, calls
 * loadFromDb with an open connection, then reads the values through the getters. Before loading,
 * or when the table has no row, the getters return the field defaults. The two alert lists come
 * from comma-separated columns split by splitAddresses. Each list getter returns the held list
 * itself, not a copy.
 */
package dranovel.jobserver.core.flow;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

/**
 * A snapshot of the system settings row (JS_PROPS), read fresh by each caller; the uncached
 * counterpart of SystemEmailCache, read the same way.
 */
public class SystemDetails
{
   private String _stEmailServerName=null, _stReplyAddress=null;
   private String _stEmailServerUser=null, _stEmailServerPass=null;
   private int _iMailPort=-1, _iMailSecurityType=1;
   /**
    * The lists start empty rather than null, and splitAddresses never returns null, so the list
    * getters never return null.
    */
   private List<String> _oSysErrorEmailList=new ArrayList<String>(), _oJobErrorEmailList=new ArrayList<String>();
   private boolean _bSchedulerPerPartition=false, _bSchedulerSharedDB=false;
   private int _iDefaultThreadSize=2;

   public SystemDetails()
   {
   }

   /**
    * Reads the first row of JS_PROPS. With no row, the defaults above stay.
    */
   public void loadFromDb(DbConnection oDbCon) throws SQLException
   {
      Statement oStmt=null;
      // WHERE 1=1 matches every row, and only the first one returned is read; the column order
      // here must match the indexes 1 to 11 used below.
      String stSql= "SELECT stMailServer, stReplyToAlertAddress, stSysAlertAddresses, stJobAlertAddresses, " +
              "bSchedPerPartition, bSchedSharedDB, iSchedDefaultThreadSize, stMailServerUser, stMailServerPass, " +
              "iMailPort, tMailSecurity FROM " + Schema.JS_PROPS + " WHERE 1=1";
      try
      {
         oStmt=oDbCon.getJdbcConnection().createStatement();
         ResultSet oRes=oStmt.executeQuery(stSql);
         if (oRes.next())
         {
            _stEmailServerName=oRes.getString(1);
            _stReplyAddress=oRes.getString(2);
            _oSysErrorEmailList=splitAddresses(oRes.getString(3));
            _oJobErrorEmailList=splitAddresses(oRes.getString(4));
            // as in SystemEmailCache, only exactly 1 counts as true
            _bSchedulerPerPartition=(oRes.getInt(5)==1);
            _bSchedulerSharedDB=(oRes.getInt(6)==1);
            // getInt returns 0 for SQL NULL, so a NULL column yields 0 (thread size 0, port 0,
            // security 0), not the field default.
            _iDefaultThreadSize=oRes.getInt(7);
            _stEmailServerUser=oRes.getString(8);
            _stEmailServerPass=oRes.getString(9);
            _iMailPort=oRes.getInt(10);
            _iMailSecurityType=oRes.getInt(11);
         }
      }
      finally
      {
         // Closing the Statement also closes its ResultSet. If a getter throws, the fields already
         // assigned keep their new values and the SQLException still reaches the caller.
         if (oStmt!=null)oStmt.close();
      }
   }

   public boolean isSchedulerPerPartition()
   {
      return _bSchedulerPerPartition;
   }

   public boolean isSchedulerSharedDB()
   {
      return _bSchedulerSharedDB;
   }

   public int getDefaultThreadSize()
   {
      return _iDefaultThreadSize;
   }

   public String getEmailServerName()
   {
      return _stEmailServerName;
   }

   public String getReplyAddress()
   {
      return _stReplyAddress;
   }

   public String getEmailServerUser()
   {
      return _stEmailServerUser;
   }

   /**
    * The password as stored (shuffled), as SystemEmailCache keeps it.
    */
   public String getEmailServerPass()
   {
      return _stEmailServerPass;
   }

   /**
    * -1 means the default port.
    */
   public int getMailPort()
   {
      return _iMailPort;
   }

   public int getMailSecurityType()
   {
      return _iMailSecurityType;
   }

   public List<String> getSystemErrorEmail()
   {
      return _oSysErrorEmailList;
   }

   public List<String> getJobErrorEmail()
   {
      return _oJobErrorEmailList;
   }

   /**
    * Splits a comma list as SystemEmailCache does: empty tokens dropped, tokens not trimmed.
    */
   private static List<String> splitAddresses(String stList)
   {
      List<String> oList=new ArrayList<String>();
      // A null or blank string gives an empty list. For example, "a,,b" gives [a, b], while "a, b"
      // gives [a, " b"], with the space kept.
      if (stList!=null && stList.trim().length()>0)
      {
         StringTokenizer oToken=new StringTokenizer(stList, ",");
         while (oToken.hasMoreTokens())
         {
            oList.add(oToken.nextToken());
         }
      }
      return oList;
   }
}
