/*
 * Keeps one in-memory copy of the JS_PROPS settings for mail, alert recipients, time zone,
 * scheduler and Mesos, and writes changes back to that table. loadFromDb fills the cached fields
 * from the first row returned. Most update* instance methods run an UPDATE and change the matching
 * field only after the statement returns without exception. The static updateDatabase and the
 * instance method updateCurrentSchedServer write to the table without touching any cached field,
 * so those values reach the cache only through a later loadFromDb or the setters. Mail goes
 * through a Session built on each call from the cached server, port and security type, plus an
 * authenticator when both user and password are set.
 */
package dranovel.jobserver.core.flow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.MessagingException;
import javax.mail.Session;

import dranovel.common.db.DbConnection;
import dranovel.common.util.MailTool;
import dranovel.jobserver.core.view.AdvPartitionModel;
import dranovel.jobserver.util.PWShuffleException;
import dranovel.jobserver.util.PWShufflerUtil;
import dranovel.jobserver.util.Schema;

/**
 *
 * A singleton caching the system email, mail server and scheduler settings
 * stored in the JS_PROPS table, used to reduce db hits.
 *
 */
public class SystemEmailCache
{
   
   /**
    * Created lazily by getInstance and null until its first call.
    */
   private static SystemEmailCache _oSelf=null;
   
   private String _stEmailServerName=null, _stReplyAddress=null;
   /**
    * One address per element; loadFromDb and the update*Email methods replace these lists
    * wholesale rather than changing them in place.
    */
   private List _oSysErrorEmailList=new ArrayList(), _oJobErrorEmailList=new ArrayList();
   private String _stTimeZone="";
   private boolean _bMuleEnabled=true;
   private boolean _bSchedulerPerPartition=false, _bSchedulerSharedDB=false;
   /**
    * The value 2 holds only until loadFromDb reads iSchedDefaultThreadSize.
    */
   private int _iDefaultThreadSize=2;
   
   //Mesos props read from the database. Properties can be accessed
   //through getter methods.
   private String _stMesosMasterURL="", _stMesosMasterUser="", _stMesosMasterPass="";
   private boolean _bMesosAcceptOffersDB=false;
   
   private javax.mail.Session _oMailServerSession=null;  

   private javax.mail.Authenticator _oSmtpAuthenticator=new SMTPAuthenticator();
   private String _stEmailServerUser = null, _stEmailServerPass = null,
           _stEmailServerPassClearCache = null;
   /**
    * These starting values hold until loadFromDb or the setters run, and they are passed unchanged
    * to MailTool.createSession.
    */
   private int _iMailPort = -1,  _iMailSecurityType=1;

   private SystemEmailCache()
   {
   }

   /**
    * Synchronized, so two threads making the first call at the same moment cannot create two
    * instances.
    */
   public static synchronized SystemEmailCache getInstance()
   {
      if (_oSelf==null)
         _oSelf= new SystemEmailCache();
      return _oSelf;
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
   public boolean isMuleEnabled()
   {
     return _bMuleEnabled;
   }
   
   public String getTimeZone()
   {
     return _stTimeZone;
   }
   
    /**
     * getEmailServerUser- returns the user for SMTP authentication.
     * @return java.lang.String representing user.
     */
    public String getEmailServerUser()
    {
        return _stEmailServerUser;
    }    
    /**
     * getEmailServerPass- returns the password for SMTP authentication.
     * @return java.lang.String representing password.
     */
    public String getEmailServerPass()
    {
        return _stEmailServerPass;
    }    
    
    /**
     * setEmailServerUser- sets the smtp user attribute in SMTP authentication.
     * @param user java.lang.String representing user.
     */
    public void setEmailServerUser(String user)
    {
        _stEmailServerUser = user;
    }

    /**
     * setEmailServerPass- sets the smtp password attribute in SMTP authentication.
     * @param pass java.lang.String representing password.
     */
    public void setEmailServerPass(String pass)
    {
        _stEmailServerPass = pass;
    }

    /**
     * getMailPort- returns the smtp port number
     * @return returns the int smtp port.
     */
    public int getMailPort()
    {
        return _iMailPort;
    }

    /**
     * setMailPort- sets the smtp port.
     * @param port int representing the smtp port.
     */
    public void setMailPort(int port)
    {
        _iMailPort = port;
    }
    
    /**
     * getMailSecurityType- returns the smtp security type.
     * @return returns the int smtp security type.
     */
    public int getMailSecurityType()
    {
        return _iMailSecurityType;
    }

    /**
     * setMailSecurityType- sets the smtp security type.
     * @param securityType int smtp security type.
     */
    public void setMailSecurityType(int securityType)
    {
        _iMailSecurityType = securityType;
    }

    /**
     * setReplyAddress- sets email servers mail address atribute required for alerts.
     * @param s String email address.
     */
    public void setReplyAddress( String s)
    {
        _stReplyAddress = s;
    }    
        
    /**
     * getReplyAddress - returns the reply address used for email
     * @return java.lang.String representing valid reply address.
     */
    public String getReplyAddress()
    {
        return _stReplyAddress;
    }    

    /**
     * setEmailServerName - sets the smtp server name used for email
     * @param s java.lang.String representing email server. 
     */
    public void setEmailServerName( String s)
    {
        _stEmailServerName = s;
    }    
        
    /**
     * getEmailServerName - returns the smtp server name used for email
     * @return java.lang.String representing email server. 
     */
    public String getEmailServerName()
    {
        return _stEmailServerName;
    }    
	/**
	 * Stores the caller's list object itself, so later changes the caller makes to that list show
	 * through getSystemErrorEmail.
	 */
	public void updateSysErrorEmail(List oEmail)
    {
      _oSysErrorEmailList= oEmail;
    }
    public void updateJobErrorEmail(List oEmail)
    {
      _oJobErrorEmailList= oEmail;
    }
    public List getSystemErrorEmail()
    {
        return _oSysErrorEmailList;
    }
    public List getJobErrorEmail()
    {
        return _oJobErrorEmailList;
    }
    public String getMesosMasterURL()
    {
        return _stMesosMasterURL;
    }
    public String getMesosMasterUser()
    {
        return _stMesosMasterUser;
    }
    public String getMesosMasterPass()
    {
        return _stMesosMasterPass;
    }
    
    public boolean isMesosAcceptOffersDB()
    {
        return _bMesosAcceptOffersDB;
    }
   /**
    * Load system email to cache
    * Table: JS_PROPS
    * @param oDbCon
    * @throws SQLException 
    */
    public void loadFromDb(DbConnection oDbCon) throws SQLException
    {
       // The select lists 17 columns, and the getString/getInt indexes below depend on that order.
       Statement oStmt=null;
       
       
       String stSysEmail=null, stJobEmail=null;        
       
        
       
       // WHERE 1=1 filters nothing, and only the first row returned is read, so the table is
       // treated as one row of settings.
       String stSql= "SELECT stMailServer, stReplyToAlertAddress, stSysAlertAddresses, stJobAlertAddresses, stTimeZone, bMuleServerEnabled, " + 
               "bSchedPerPartition, bSchedSharedDB, iSchedDefaultThreadSize, stMailServerUser, stMailServerPass, iMailPort, tMailSecurity, stMesosMasterURL, " +
               "bAcceptOffers, stMesosUser, stMesosPass  FROM " + Schema.JS_PROPS + " WHERE 1=1";
       try
       {            
          oStmt=oDbCon.getJdbcConnection().createStatement ();
          
          ResultSet oRes=oStmt.executeQuery(stSql);            
          // When the query returns no row, every scalar field keeps its current value, but both
          // email lists are still reset to empty lists below.
          if (oRes.next())
          {
              setEmailServerName(oRes.getString (1) );              
            _stReplyAddress=oRes.getString (2);
            stSysEmail= oRes.getString (3);
            stJobEmail = oRes.getString (4);
            this._stTimeZone = oRes.getString (5);
            // bMuleServerEnabled counts any non-zero value as enabled, while the scheduler and
            // accept-offers flags below need exactly 1. A stored 2 therefore gives mule enabled
            // but per-partition scheduling off.
            if (oRes.getInt(6)==0)
                this._bMuleEnabled=false;
            else
                this._bMuleEnabled=true;
            
            if (oRes.getInt(7)==1)
                this._bSchedulerPerPartition=true;
            else
                this._bSchedulerPerPartition=false;
            
            if (oRes.getInt(8)==1)
                this._bSchedulerSharedDB=true;
            else
                this._bSchedulerSharedDB=false;
            
            // getInt returns 0 for SQL NULL, so a NULL column caches 0 instead of keeping the
            // starting value of 2.
            _iDefaultThreadSize = oRes.getInt(9);
            this.setEmailServerUser( oRes.getString (10) );              
            // The password is cached exactly as stored. It is converted only when
            // SMTPAuthenticator hands it to the mail session.
            this.setEmailServerPass( oRes.getString (11) );     
            this.setMailPort (oRes.getInt ( 12 ));
            this.setMailSecurityType(oRes.getInt ( 13));
            
            this._stMesosMasterURL = oRes.getString(14);
            
            if (oRes.getInt(15)==1)
                this._bMesosAcceptOffersDB=true;
            else
                this._bMesosAcceptOffersDB=false;
            this._stMesosMasterUser = oRes.getString (16);              
            this._stMesosMasterPass = oRes.getString (17);   
          }
               
          // The new lists are built separately and assigned once they are complete, so the
          // previous list objects are replaced rather than modified.
          List oSysErrorEmailList= new ArrayList();
          if (stSysEmail!=null)
          if (stSysEmail.trim().length()>0)
          { 
            // Splitting uses only the comma, so tokens are not trimmed and empty tokens are
            // skipped. For example, "a@x,, b@y" yields "a@x" and " b@y".
            StringTokenizer oToken= new StringTokenizer(stSysEmail, ",");
            while (oToken.hasMoreTokens())
            {
              oSysErrorEmailList.add( oToken.nextToken() ); 
            }            
          }
          
          this._oSysErrorEmailList =oSysErrorEmailList;

          
          List oJobErrorEmailList= new ArrayList();
          if (stJobEmail!=null)
          if (stJobEmail.trim().length()>0)
          {
            StringTokenizer oToken= new StringTokenizer(stJobEmail, ",");
            while (oToken.hasMoreTokens())
            {
              oJobErrorEmailList.add( oToken.nextToken() ); 
            }
            
          }
          this._oJobErrorEmailList=oJobErrorEmailList;
       }       
       finally
       {
          // Closing the statement also closes the ResultSet opened from it, which is why the
          // ResultSet is never closed on its own.
          if (oStmt!=null)oStmt.close();
       }           
    }    

    /**
     * 
     * @param oDbCon
     * @param stSmtpServerName
     * @param stReplyAddress
     * @throws SQLException 
     */
   public static void updateDatabase(DbConnection oDbCon, String stSmtpServerName, String stReplyAddress, String user, String password, 
                                     int port, int securityType, 
                                     String stSysEmail, boolean bNotifyUpdateSys, 
                                     String stJobEmail, boolean bNotifyUpdateJob) throws SQLException
   {
       // Static and writes only the table. The cached fields pick up these values only through a
       // later loadFromDb or the setters.
       PreparedStatement oPreStmt=null;
       
       String stSql="UPDATE " + Schema.JS_PROPS + " SET ";
       stSql+= "stMailServer=?, stReplyToAlertAddress=?";
       stSql += ", stMailServerUser=?";
       stSql+= ", stMailServerPass=?";
       // Port and security type are ints appended directly into the SQL text, so only the string
       // values use placeholders.
       stSql+=", iMailPort=" + port;
       stSql+= ", tMailSecurity=" + securityType;
       
       //only update if notified
       if (bNotifyUpdateSys)
          stSql+= ", stSysAlertAddresses=?";
       
       if (bNotifyUpdateJob)
          stSql+= ", stJobAlertAddresses=?";
       
       stSql+= " WHERE 1=1";                          
       
       try
       {
          oPreStmt= oDbCon.getJdbcConnection().prepareStatement(stSql);
          
          // The placeholder index follows the optional columns in the order they were appended.
          // With only bNotifyUpdateJob set, stJobEmail binds to parameter 5; with both flags set,
          // 6 parameters are bound.
          int iParam=1;
          oPreStmt.setString(iParam++, stSmtpServerName);
          oPreStmt.setString(iParam++, stReplyAddress);
          oPreStmt.setString(iParam++, user);
          oPreStmt.setString(iParam++, password);
          if (bNotifyUpdateSys)
             oPreStmt.setString(iParam++, stSysEmail);
          if (bNotifyUpdateJob)
             oPreStmt.setString(iParam++, stJobEmail);

          oPreStmt.executeUpdate ();
       
       }       
       finally
       {
          if (oPreStmt!=null)oPreStmt.close();
       }                  
   }
   /**
    * 
    * @param stServer
    * @throws SQLException 
    */
   public void updateCurrentSchedServer(DbConnection oDbCon, String stServer)  throws SQLException
   {
       // Updates every row of JS_PROPS. No cached field or getter here covers
       // stCurrentSchedServer.
       PreparedStatement oStmt=null;
       String stSql="UPDATE " + Schema.JS_PROPS + " SET ";
       stSql+= "stCurrentSchedServer=?";
       stSql+= " WHERE 1=1";                          
       try
       {
          oStmt=oDbCon.getJdbcConnection().prepareStatement(stSql);
          oStmt.setString(1, stServer);

          oStmt.execute();
       }
       finally
       {
          if (oStmt!=null)oStmt.close();
       }                      
   }   
   /**
    * 
    * @param stTimeZone
    * @throws SQLException 
    */
   public void updateTimeZone(DbConnection oDbCon, String stTimeZone)  throws SQLException
   {
       PreparedStatement oStmt=null;
       String stSql="UPDATE " + Schema.JS_PROPS + " SET ";
       stSql+= "stTimeZone=?";
       stSql+= " WHERE 1=1";                          
       try
       {
          oStmt=oDbCon.getJdbcConnection().prepareStatement(stSql);
          oStmt.setString(1, stTimeZone);

          oStmt.execute();
          // Assigned only after execute returns, so a failed update leaves the cached time zone
          // unchanged.
          this._stTimeZone=stTimeZone;
       }
       finally
       {
          if (oStmt!=null)oStmt.close();
       }                
    
   }
   /**
    * 
    * @param bMule
    * @throws SQLException 
    */   
   public void updateMuleEnabled(DbConnection oDbCon, boolean bMule)  throws SQLException
   {
       Statement oStmt=null;
       // Writes 1 or 0, which loadFromDb reads back as enabled for any non-zero value.
       int iMule=0;
       if (bMule)
           iMule=1;
       
       String stSql="UPDATE " + Schema.JS_PROPS + " SET ";
       stSql+= "bMuleServerEnabled=" + iMule + "";
       stSql+= " WHERE 1=1";                          
       try
       {
          oStmt=oDbCon.getJdbcConnection().createStatement();

          oStmt.execute(stSql);
          this._bMuleEnabled=bMule;
       }
       finally
       {
          if (oStmt!=null)oStmt.close();
       }                
    
   }
   
 
   /**
 * Updates the database wrt partition scheduling 
    * @param oDbCon
    * @param oModel
    * @throws SQLException 
    */
    public void updatePartitionConfig(DbConnection oDbCon, AdvPartitionModel oModel)  throws SQLException
   {
       Statement oStmt=null;
       int iPerPartition=0, iSharedDB=0;
       if (oModel.isSchedulerPerPartition())
           iPerPartition=1;
       if (oModel.isSchedulerSharedDBCon())
           iSharedDB=1;
       
       
       String stSql="UPDATE " + Schema.JS_PROPS + " SET ";
       stSql+= "bSchedPerPartition=" + iPerPartition + "";
       stSql+= ", bSchedSharedDB=" + iSharedDB+ "";
       stSql+= " WHERE 1=1";                          
       try
       {
          oStmt=oDbCon.getJdbcConnection().createStatement();

          oStmt.execute(stSql);
          // The cache is updated from the same model getters used to build the SQL, and only once
          // the statement has succeeded.
          this._bSchedulerPerPartition=oModel.isSchedulerPerPartition();
          this._bSchedulerSharedDB=oModel.isSchedulerSharedDBCon();
       }
       finally
       {
          if (oStmt!=null)oStmt.close();
       }                
    
   }    
    public void updateSchedDefaultThreadSize(DbConnection oDbCon, int iThread)  throws SQLException
   {
       Statement oStmt=null;
       String stSql="UPDATE " + Schema.JS_PROPS + " SET ";
       stSql+= "iSchedDefaultThreadSize=" + iThread + "";
       stSql+= " WHERE 1=1";                          
       try
       {
          oStmt=oDbCon.getJdbcConnection().createStatement();

          oStmt.execute(stSql);
          // The same ordering applies: the cached size changes only after the UPDATE runs without
          // throwing.
          this._iDefaultThreadSize=iThread;
       }
       finally
       {
          if (oStmt!=null)oStmt.close();
       }                
    
   } 

    /**
     * Returns null when either the user or the password is null or only whitespace, so
     * createSession then receives no authenticator.
     */
    private javax.mail.Authenticator getSmtpAuthenticator()
    {
        if (_stEmailServerUser == null ||
                _stEmailServerUser.trim().length() == 0)
        {
            return null;
        }
        if (_stEmailServerPass == null ||
                _stEmailServerPass.trim().length() == 0)
        {
            return null;
        }
        return new SMTPAuthenticator();
    }      
    /**
     * Reads the outer user and password fields each time credentials are requested, not when the
     * object is created, so values set later through the setters are used.
     */
    private class SMTPAuthenticator extends javax.mail.Authenticator
    {
        public javax.mail.PasswordAuthentication getPasswordAuthentication()
        {
            String stUn = SystemEmailCache.this._stEmailServerUser;
            String stPw = SystemEmailCache.this._stEmailServerPass;
            String stPwUnshuffled="";
            try
            {
               // The cached password is passed through PWShufflerUtil.unwackUsingDes before use,
               // so _stEmailServerPass must hold the form that call accepts.
               stPwUnshuffled = PWShufflerUtil.unwackUsingDes(stPw);
            }
            catch (PWShuffleException se)
            {
            }
            
            // create the PasswordAuthentication
            return new javax.mail.PasswordAuthentication(stUn, stPwUnshuffled);

        }
    }    
  public void sendMail(String toEmailAddress,String fromEmailAddress, String subject, String msgTxt)
          throws MessagingException
  {
          // Every message gets a freshly built Session from getSession.
          MailTool.sendEmailRaw2(this.getSession(), toEmailAddress, fromEmailAddress, subject, msgTxt);
  }
   
  public Session getSession() 
  {            
        // The Session is rebuilt on each call from the current fields, so changes made by the
        // setters or loadFromDb apply to the next mail sent.
        return MailTool.createSession(_stEmailServerName, getSmtpAuthenticator(), _iMailPort, _iMailSecurityType);
  }
}
