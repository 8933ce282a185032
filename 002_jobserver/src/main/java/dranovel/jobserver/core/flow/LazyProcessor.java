/*
 * Runs a single background thread that takes queued items in arrival order and sends the alert
 * emails among them, so callers of add() never wait on mail delivery. getInstance() holds the
 * shared instance and replaces it when a started, unclosed thread has died; the first instance
 * must be started by the caller. run() sleeps in waitForMore() until add() or a close call
 * notifies it. close() stops the worker at once, gracefulClose() lets the queue drain first, and
 * shutdown() then joins the thread.
 */
package dranovel.jobserver.core.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.MessagingException;

import dranovel.common.util.Debug;
import dranovel.jobserver.core.log.SysLog;

public class LazyProcessor extends Thread
{
  /**
   * With a limit of 0 the counter is reset after every failure: it goes from 0 to logged, then to
   * 1, and since 1 >= 0 back to 0, so each failed send is logged.
   */
  private static final int MAX_ERROR_COUNT = 0;
  private static LazyProcessor _oSelf = null;
  /**
   * Pending items; only EmailPack items do any work, and other items are removed and dropped.
   */
  private List _arList = Collections.synchronizedList(new ArrayList());
  private boolean _bClose = false;
  private boolean _bGracefulClose = false;
  /**
   * Static so getInstance() can tell a thread that ran from one never started; run() sets it and
   * either close call clears it.
   */
  private static boolean _bLazyLoaderStarted = false;
  /**
   * Item currently being handled; only the worker thread writes it.
   */
  private Object _oObject = null;
  private int _iErrorCounter = 0;

  public static synchronized LazyProcessor getInstance()
  {
    // The first instance is created but not started, so the caller must call start() before queued
    // items are handled.
    if(_oSelf == null)
    {
      _oSelf = new LazyProcessor("LazyProcessor");
    }
    else
    {
      // A started, not closed, but dead thread is replaced with a new, started instance. The
      // replacement has a fresh, empty queue.
      if((_bLazyLoaderStarted == true) && (_oSelf.isClosed() == false) && (_oSelf.isAlive() == false))
      {
        SysLog.getInstance().logWarnRaw("Restarting LazyProcessor - thread must have died");
        _oSelf = new LazyProcessor();
        _oSelf.start();
      }
    }
    return _oSelf;
  }

  private LazyProcessor()
  {
  }

  protected LazyProcessor(String stName)
  {
    super(stName);
  }

  public void start()
  {
    super.start();
  }

  /**
   * Synchronized on the instance because notifyAll() needs that monitor to wake the worker waiting
   * in waitForMore().
   */
  public synchronized void add(Object oNode)
  {
    _arList.add(oNode);
    notifyAll();
  }

  private synchronized void waitForMore()
  {
    // The loop sends spurious wakeups and logged interrupts back to sleep until there is an item
    // or a close request.
    while((_arList.size() == 0) && (_bClose == false) && (_bGracefulClose == false))
    {
      try
      {
        wait();
      }
      catch(InterruptedException ex)
      {
        SysLog.getInstance().logMsg(
            "WARNING: LazyProcessor Thread interrupted");
      }
    }
  }

  /**
   * Peeks without removing; on an empty queue, get(0) throws IndexOutOfBoundsException.
   */
  public synchronized Object getNext()
  {
    return (_arList.get(0));
  }

  public synchronized Object rmvNext()
  {
    return (_arList.remove(0));
  }

  public void run()
  {
    _bLazyLoaderStarted = true;
    while(true)
    {
      try
      {
        waitForMore();
        // A graceful close keeps handling items until the queue is empty, while an immediate close
        // returns even with items still queued.
        if (_bGracefulClose == true && _arList.size() == 0)
        {
          return;
        }
        else if (_bClose == true)
        {
          return;
        }
        _oObject = rmvNext();
        if(_oObject != null)
        {
          if(_oObject instanceof EmailPack)
          {
            emailNotifyTask(_oObject);
          }
        }
        else
        {
          continue;
        }
      }
      catch(Throwable t)
      {
        // A failing task is logged and the loop moves on to the next item, so one bad email does
        // not stop the worker.
        SysLog.getInstance().logErrorRaw("Problem with LazyProcessor task", t);
      }
    }
  }

  public synchronized void close()
  {
    _bLazyLoaderStarted = false;
    _bClose = true;
    notifyAll();
    SysLog.getInstance().logMsg("LazyProcessor closing");
  }
  
  public synchronized void gracefulClose()
  {
    _bLazyLoaderStarted = false;
    _bGracefulClose = true;
    notifyAll();
  }

  public boolean isClosed()
  {
    return _bClose;
  }

  public void shutdown()
  {
    try
    {
      // Blocks until run() returns, so it belongs after close() or gracefulClose(); otherwise it
      // waits for as long as the worker keeps running.
      join();
    }
    catch(InterruptedException ex)
    {
      SysLog.getInstance().logErrorRaw("Problem shutting down LazyProcessor",
                                       ex);
    }
  }

  //----------------------------------------------------------------------------
  //------------ Delegation Only Methods (called from lazy expensive tasks)---
  //----------------------------------------------------------------------------

  /**
   * Sends the alert emails of an EmailPack
   * 
   * @param oNode
   * @throws Throwable
   */
  private void emailNotifyTask(Object oNode) throws Throwable
  {
    // Without a configured mail server name, every email item is discarded.
    if((SystemEmailCache.getInstance().getEmailServerName() == null)
        || SystemEmailCache.getInstance().getEmailServerName().equals(""))
    {
      return;
    }
    EmailPack oEmailPack = (EmailPack)oNode;
    String stAddress = null;
    // buildEmail() runs before recipients are gathered, and the subject and body are read from the
    // pack afterwards.
    oEmailPack.buildEmail();

    // collect recipients from the caches and the pack itself
    if(oEmailPack.getType() == EmailPack.JOB_ERROR_EMAIL)
    {
      Debug.print_3("emailNotifyTask: Got a Job Error Email", this);

      Iterator oEys = null;
      // The set merges the system job-error, group, partition and pack recipients, so an address
      // on several lists gets one mail. Example: [a, b] from the system list and [b] from the
      // group list send to a and b once each, in no fixed order.
      Set oEmailKeySet = new HashSet();
      List oEmailAddresses = null;
      oEmailAddresses = SystemEmailCache.getInstance().getJobErrorEmail();
      oEmailKeySet.addAll(oEmailAddresses);
      Debug.print_3("emailNotifyTask: Group ID=" + oEmailPack.getGroupId(), this);
      oEmailAddresses = GroupPartitionEmailCache.getInstance().getGroupEmail(oEmailPack.getGroupId());
      if(oEmailAddresses != null)
      {
        if(oEmailAddresses.size() > 0)
        {
          Debug.print_3("emailNotifyTask: Group Alert", this);
        }
        oEmailKeySet.addAll(oEmailAddresses);
      }
      oEmailAddresses = GroupPartitionEmailCache.getInstance().getPartitionEmail(oEmailPack.getPartitionId());
      if(oEmailAddresses != null)
      {
        if(oEmailAddresses.size() > 0)
        {
          Debug.print_3("emailNotifyTask: Partition Alert", this);
        }
        oEmailKeySet.addAll(oEmailAddresses);
      }
      oEmailAddresses = oEmailPack.getToAddressList();
      if((oEmailAddresses != null) && (oEmailAddresses.size() > 0))
      {
        if(oEmailAddresses.size() > 0)
        {
          Debug.print_3("emailNotifyTask: Job Alert", this);
        }
        oEmailKeySet.addAll(oEmailAddresses);
      }
      if(oEmailKeySet.isEmpty())
      {
        return;
      }

      oEys = oEmailKeySet.iterator();
      while(oEys.hasNext())
      {
        try
        {
          // Each address is tried on its own. A MessagingException skips only that address, while
          // any other exception ends the task and leaves the remaining addresses unsent.
          stAddress = (String)oEys.next();
          Debug.print_3("emailNotifyTask: sending email to: " + stAddress, this);
          SystemEmailCache.getInstance().sendMail(stAddress, SystemEmailCache.getInstance().getReplyAddress(), oEmailPack.getSubject(),
                                                    oEmailPack.getBody());
          _iErrorCounter = 0;
        }
        catch(MessagingException ex)
        {
          if(_iErrorCounter == 0)
          {
            SysLog.getInstance().logWarnRaw("Failed to send alert email to: " + stAddress + " : " + ex.getMessage());
          }
          _iErrorCounter++;
          if(_iErrorCounter >= MAX_ERROR_COUNT)
          {
            _iErrorCounter = 0;
          }
        }
      }
    }
    else
    {
      List oEmailAddresses = null;
      String stNotifyAddress = null;
      // Manual-run-complete notices go only to the pack's own list, and every other non-error type
      // goes to the system error list. Neither list is de-duplicated.
      if(oEmailPack.getType() == EmailPack.JOB_ALERT_EMAIL_MANUAL_RUN_COMPLETE)
      {
        oEmailAddresses = oEmailPack.getToAddressList();
      }
      else
      {
        oEmailAddresses = SystemEmailCache.getInstance().getSystemErrorEmail();
      }
      if((oEmailAddresses == null) || (oEmailAddresses.isEmpty()))
      {
        return;
      }

      Iterator oEys = oEmailAddresses.iterator();
      while(oEys.hasNext())
      {
        try
        {
          stAddress = (String)oEys.next();
          SystemEmailCache.getInstance()
                            .sendMail(stAddress, SystemEmailCache.getInstance().getReplyAddress(), oEmailPack.getSubject(), oEmailPack.getBody());
          _iErrorCounter = 0;
        }
        catch(MessagingException ex)
        {
          if(_iErrorCounter == 0)
          {
            SysLog.getInstance().logWarnRaw("Failed to send alert email to: " + stAddress + " : " + ex.getMessage());
          }
          _iErrorCounter++;
          if(_iErrorCounter >= MAX_ERROR_COUNT)
          {
            _iErrorCounter = 0;
          }
        }
      }
    }
  }
}
