/*
 * Output context for one running task, through which a tasklet reports its output bean, a custom
 * exit status and message, alerts, and cookies scoped to the run or to the job. Status and message
 * are held in fields, and each change is sent, together with the other value, to the ThreadCounter
 * keyed by run id, WbState id and task id. Cookie changes update the map held by OpData, and the
 * whole map is then written through BlobUtil. The starting status and message come from the OpData
 * retry status model when one is present.
 */
package dranovel.jobserver.core.flow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.nortera.bundle.workflow.Tasklet;
import org.nortera.bundle.workflow.TaskletFailureException;
import org.nortera.bundle.workflow.TaskletOutputContext;

import dranovel.jobserver.core.flow.dba.BlobUtil;
import dranovel.jobserver.util.MailAlertHelper;

/**
 * Tasklet output context for a task: holds the output bean and the
 * custom exit status and message, and gives access to run and job cookies.
 */
public final class TaskResponseImp
implements TaskletOutputContext, Serializable
{
   private ThreadCounter _oThreadCounter;
   private        WbState _oWbState=null;
   private long _lTaskID=-1;
   private Object _oOutputBean=null;
   /**
    * Null means no custom status has been set. An Integer is used so that this case differs from a
    * code of 0.
    */
   private Integer _oUserExitStatus=null;
   private String _stUserExitMsg="";
   private OpData _oOpData=null;
   
   private TaskResponseImp(){}
   
   /**
    * oData must be non-null because it is dereferenced immediately. A null message in the retry
    * model becomes "", so _stUserExitMsg is never null.
    */
   TaskResponseImp(final WbState oWbState, final ThreadCounter oThreadCounter, final long lTaskId, final OpData oData)
   {
      this._oWbState=oWbState;
      this._oThreadCounter= oThreadCounter;
      this._lTaskID=lTaskId;
      this._oOpData=oData;
      if (_oOpData.getRetryOpStatusModel()!=null)
      {
          this._oUserExitStatus= _oOpData.getRetryOpStatusModel().iUserExitStatus;
          if (_oOpData.getRetryOpStatusModel().stUserExitMsg!=null)
             this._stUserExitMsg=_oOpData.getRetryOpStatusModel().stUserExitMsg;
          else
             this._stUserExitMsg="";
      }
      else
      {
        this._oUserExitStatus=null;
        this._stUserExitMsg ="";
      }
   }
   public Object getOutputBean() 
   {
      return _oOutputBean;
   }
   /**
    * Package-private, so only code in this package sets the bean that saveOutputBeanCheckpoint
    * persists.
    */
   void setOutputBean(Object oBean) 
   {
      this._oOutputBean=oBean;
   }
   /**
    * Same as setCustomStatusCode (int)
    * @param iVal 
    */
   public void setUserExitStatus(int iVal)
   {
       setCustomStatusCode(iVal);
   }
   /**
    * The field is assigned before the push, so if ThreadCounter throws, the cached code already
    * holds the new value while the caller receives TaskletFailureException. The current message is
    * sent along unchanged.
    */
   public void setCustomStatusCode(int iVal)
   {
       _oUserExitStatus=iVal;
       try
       {
          _oThreadCounter.updateTaskCustomExitValueMsg(_oWbState.getRunId(), _oWbState.getId(), 
                            _lTaskID, _oUserExitStatus, _stUserExitMsg);
       }
       catch (Exception e)
       {
          throw new TaskletFailureException("Error updating tasklet custom status code",e);
       }
   }
   public Integer getUserExitStatus()
   {
      return _oUserExitStatus;
   }     
   
   /**
    * Same as setCustomStatusMessage (String)
    * @param stVal 
    */
   public void setUserExitMsg(String stVal)
   {
      setCustomStatusMessage(stVal);
   }
   public void setCustomStatusMessage(String stVal)
   {
       // A null message becomes "". The push sends the current status, which is still null if no
       // code has been set.
       if( stVal==null)
           stVal="";
      _stUserExitMsg=stVal;
      try
        {
           _oThreadCounter.updateTaskCustomExitValueMsg(_oWbState.getRunId(), _oWbState.getId(), 
                             _lTaskID, _oUserExitStatus, _stUserExitMsg);
        }
        catch (Exception e)
        {
           throw new TaskletFailureException("Error updating tasklet custom status message",e);
        }        
   }    
   /**
    * Sets both values and then pushes once. For example, setCustomStatus(3, null) caches 3 and ""
    * and sends that pair.
    */
   public void setCustomStatus(int iStatusCode, String stUserMsg)
   {
       if( stUserMsg==null)
            stUserMsg="";
       
      _stUserExitMsg=stUserMsg;
      _oUserExitStatus=iStatusCode;
      try
        {
           _oThreadCounter.updateTaskCustomExitValueMsg(_oWbState.getRunId(), _oWbState.getId(), 
                             _lTaskID, _oUserExitStatus, _stUserExitMsg);
        }
        catch (Exception e)
        {
           throw new TaskletFailureException("Error updating tasklet custom status message",e);
        }           
   }   
   public String getUserExitMsg()
   {
      return _stUserExitMsg;
   }   
    public void sendAlert(String mailNotifyMsg){
        // Passing null for the Throwable sends the alert with only the message.
        MailAlertHelper.sendJobEmailAlert(_oWbState, mailNotifyMsg, null);
    }
    public void sendAlert(String mailNotifyMsg, Throwable oThrow){
        MailAlertHelper.sendJobEmailAlert(_oWbState, mailNotifyMsg, oThrow);
    }    
   /**
    * Synchronized like setCookie, so the two share this instance's lock. Returns without writing
    * when there is no bean or when the task's IO save mode is 1 or 3.
    */
   public synchronized void saveOutputBeanCheckpoint()
   throws TaskletFailureException
   {
      Object oVal= _oOutputBean;
      if (oVal==null)
         return;
      
      //IO save modes 1 and 3 are not persisted here
      if (_oOpData.getTaskModelRO().getIOSave()==1
          || _oOpData.getTaskModelRO().getIOSave()==3)
      {
         return;
      }
      try
      {         
         // The bean is stored under the WbState id, run id and task id, and any failure is
         // rethrown as TaskletFailureException.
         BlobUtil.createOutputJavaBean(oVal,_oWbState.getId(),
                                       _oWbState.getRunId(),_lTaskID);  
      }
      catch (Exception e)
      {
         throw new TaskletFailureException("Internal error persisting output JavaBean",e);
      }
      
   }
   public synchronized void setCookie (String stKey, String stValue, Tasklet.Scope enumCookieType) throws TaskletFailureException
    {
       // A null key is ignored. A null value means remove the key. Any scope other than RUN_SCOPE
       // is handled as a job cookie.
       if (stKey==null)
          return;
       
       //time to set run cookie
       Map oMap=null;
       if (enumCookieType==Tasklet.Scope.RUN_SCOPE)
       {
          try
          {
              oMap = _oOpData.getRunCookieMap();
              // The run map is created only when there is a value to store, so removing a key when
              // no map exists does nothing.
              if (oMap==null)
              {
                 //no cookie is set!                 
                 if (stValue==null)
                    return;
                 else//create map and set
                 {
                     oMap=new HashMap();
                     _oOpData.setRunCookieMap(oMap);
                 }
              }
              if (stValue==null)
              {
                  //if nothing was removed, there is nothing to persist
                  Object oRemovedValue = oMap.remove(stKey);
                  // If the key was absent, nothing changed, so the write is skipped.
                  if (oRemovedValue==null)
                      return;
              }
              else
              {
                  // After a put or a successful remove, the whole map is written under the WbState
                  // id, task id and run id, not just the changed entry.
                  oMap.put(stKey, stValue);
              }
              //update everything!
              BlobUtil.writeTaskletRunCookie(_oWbState.getId() , _lTaskID , _oWbState.getRunId(), oMap); 
          }
          catch(Exception ge)
          {
               throw new TaskletFailureException("Not able to access run cookie",ge);            
          }
       }
       else//job cookie - persisting is retried once on failure
       {
          // Set just before the write, so it is true only when the in-memory map already holds the
          // change. A failing write is then tried once more, while a failure before that point is
          // rethrown at once.
          boolean bMapSerialized=false;
          try
          {
            oMap=_oOpData.getJobCookieMap();
            // With no job map yet, OpData creates one holding the first entry and returns it. With
            // a null value, nothing is created or written.
            if (oMap==null)
            {
               //no cookie is set!
               if (stValue==null)
                  return;
               else
                  oMap =_oOpData.setJobCookieMap(stKey, stValue);
            }
            else if (stValue==null)
            {
                   Object oRemoveValue=oMap.remove(stKey);
                   if (oRemoveValue==null)
                      return;
            }
            else
            {
               oMap.put(stKey, stValue);
            }
            bMapSerialized=true;
            BlobUtil.writeTaskletJobCookie(_oWbState.getId() , _lTaskID , oMap);
          }
          catch(Exception ge)
          {
             // The retry writes the same map once more. If it fails again, that second exception
             // is wrapped and thrown.
             if (bMapSerialized)
             {
                 try
                   {
                      //persisting to the database failed, so try again!
                      BlobUtil.writeTaskletJobCookie(_oWbState.getId() , _lTaskID , oMap); 
                   }
                   catch(Exception eee)
                   {
                       throw new TaskletFailureException("Not able to access job cookie",eee);            
                   }
             }
             else
             {
                 throw new TaskletFailureException("Not able to access job cookie",ge);            
             }
          }
       }
    }   
}
