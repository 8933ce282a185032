/*
 * Static helpers that read and write the Mesos columns of JS_PROPS directly, with no caching, and
 * the private constructor prevents instances. The UPDATE statements have no real row filter, so
 * they change every row, while the reads use only the first row returned. Nothing here refreshes
 * the Mesos values cached by SystemEmailCache; those change only on its next loadFromDb.
 */
package dranovel.jobserver.core.flow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

/**
 * Reads and updates the Mesos configuration in the JS_PROPS table.
 * 
 *
 */
public class SystemPropsTable
{
    private SystemPropsTable()
    {
    }

    /**
     * Update all mesos configuration db paramaters
     * @param oDbCon
     * @param stMesosMaster
     * @param stMesosUser
     * @param stMesosPassRaw  Password, stored as given; not updated when null
     * @throws SQLException 
     */
    public static void updateMesosConfig(DbConnection oDbCon, String stMesosMaster,
            String stMesosUser, String stMesosPassRaw) throws SQLException
    {
        // URL and user are always written. The password column is included only when
        // stMesosPassRaw is non-null, and then it binds to parameter 3.
        PreparedStatement oPreStmt = null;
         
        String stSql="UPDATE " + Schema.JS_PROPS + " SET ";
        stSql+="stMesosMasterURL=?";  
        stSql+=",stMesosUser=?";  
        if (stMesosPassRaw!=null)
        stSql+=",stMesosPass=?";  
        
        stSql += " WHERE 1=1";
        try
        {
           oPreStmt = oDbCon.getJdbcConnection().prepareStatement(stSql);
           oPreStmt.setString(1,stMesosMaster);
           oPreStmt.setString(2,stMesosUser);
           if (stMesosPassRaw!=null)
           oPreStmt.setString(3,stMesosPassRaw);
           oPreStmt.executeUpdate();
           
        }
        finally
        {
           if (oPreStmt != null)
              oPreStmt.close();
        }
    }      
    /**
     * Get the mesos master URL and the accept offers flag
     * @param oDbCon
     * @return the info, or null if there is no row
     */
    public static MesosDbInfo getMesosInfo(DbConnection oDbCon) throws SQLException
    {
       Statement oStmt = null;
        MesosDbInfo oResult=null;
        // There is no WHERE clause, so the values come from whichever row the database returns
        // first.
        String stSql2 =  "SELECT stMesosMasterURL, bAcceptOffers FROM " + Schema.JS_PROPS;

        try
        {
           oStmt = oDbCon.getJdbcConnection().createStatement();

           ResultSet oRes = oStmt.executeQuery(stSql2);                     
           if (oRes.next())
           {
              String stUrl=oRes.getString (1);
              int iAcceptDecline = oRes.getInt(2);
              
              boolean bAcceptDecline=false;
              // Only exactly 1 counts as accepting. 0, 2, or SQL NULL (which getInt reads as 0)
              // all give false.
              if (iAcceptDecline==1)
                  bAcceptDecline=true;
              oResult= new MesosDbInfo(stUrl,bAcceptDecline);
           }
        }
        finally
        {
           if (oStmt != null)
              oStmt.close();
        }    
        // Null when the table has no rows, so callers must check before use.
        return oResult;
    }      
    public static void updateMesosAcceptDecline(DbConnection oDbCon, boolean bAcceptDecline) throws SQLException
    {
        PreparedStatement oPreStmt = null;
         
        String stSql="UPDATE " + Schema.JS_PROPS + " SET ";
        stSql+="bAcceptOffers=?";  
       
        stSql += " WHERE 1=1";
        try
        {
           oPreStmt = oDbCon.getJdbcConnection().prepareStatement(stSql);
           // Stores the flag as 1 or 0, the values both readers compare against 1.
           if (bAcceptDecline)
           oPreStmt.setInt(1, 1);
           else
           oPreStmt.setInt(1, 0);
           oPreStmt.executeUpdate();
           
        }
        finally
        {
           if (oPreStmt != null)
              oPreStmt.close();
        }
    }          
    /**
     * Check whether mesos offers are accepted, as stored in the database.
     * @param oDbCon
     * @return true if bAcceptOffers is 1
     */
    
    public static boolean getMesosAcceptDecline(DbConnection oDbCon) throws SQLException
    {
        // Stays false when the table is empty, because iResp keeps its starting value of 0.
        boolean bResponse=false;
       Statement oStmt = null;
       int iResp=0;
        String stSql2 =  "SELECT bAcceptOffers FROM " + Schema.JS_PROPS;

        try
        {
           oStmt = oDbCon.getJdbcConnection().createStatement();

           ResultSet oRes = oStmt.executeQuery(stSql2);                     
           if (oRes.next())
           {
              iResp = oRes.getInt(1);
           }
        }
        finally
        {
           if (oStmt != null)
              oStmt.close();
        }    
        if (iResp==1)
            bResponse=true;
        return bResponse;
    }    
}
