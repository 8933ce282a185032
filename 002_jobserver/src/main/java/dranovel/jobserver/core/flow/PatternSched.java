/*
 * Computes a job's next run time for a pattern rule whose pattern step is supplied by subclasses,
 * and then records that time on the job. updateNextRun loads the job's previous next and last runs
 * into the shared TimeKeeper. It also loads them into two reused calendars: the candidate
 * _oNextCal and the search lower bound _oPrevNextCal. A loop then runs the subclass's specialRule,
 * pulls the candidate back to an include date, applies the one-time skip fallback and pushes the
 * candidate past exclude ranges. updateState then validates the result, moves counters and status,
 * and writes dtLast and dtNext.
 */
package dranovel.jobserver.core.flow;

import java.util.Calendar;
import java.util.Date;

import dranovel.jobserver.core.flow.dba.DateRangeModel;
import dranovel.jobserver.core.flow.dba.DateSchedModel;
import dranovel.jobserver.core.flow.dba.JobModelRaw;


public abstract class PatternSched extends SchedRule
{
    /**
     * Reset to 0 on every updateNextRun call and counted once per search pass; after 100 passes
     * the search throws.
     */
    protected int _iInfiniteLoopCounter=0;
    /**
     * Candidate next run, reused across calls until setCacheDirty clears it.
     */
    protected Calendar _oNextCal=null;
    /**
     * Lower bound of the search window; include dates must fall strictly after it.
     */
    protected Calendar _oPrevNextCal=null;
    protected Calendar _oStartCal=null;
    protected boolean _bFirstTime=true;
    /**
     * When true for a scheduled job, leaving an exclude range sets the lower bound to the range
     * end itself instead of one second before it.
     */
    protected boolean _bRelative=false;
    /**
     * Holds the include time examined most recently by dailyIncludeTimes.
     */
    private DateRangeModel _oIncludeTimeModel=null;
    long _lDiff=0;
    // -- Relative Interval;
    int _iYears=0;
    int _iWeeks=0;
    int _iDays=0;
    int _iHours=0;
    int _iMin=0;
    int _iSec=0;
    int _iMultiple=0;
    int _iDST=0;
    
    

    private PatternSched() {
        super();
    }
    public PatternSched(TimeKeeper oKeeper) {
        super(oKeeper);
    }
    
    /**
     * Uses bForce false, so the computed time is written to the job through updateState.
     */
    public void updateNextRun(Calendar oCurrentTime) throws SchedNextDateCalcException {
        updateNextRun(oCurrentTime, false);
    }
    /**
     * With bForce true the search still runs, but the job is left unchanged and the result stays
     * only in _oNextCal, readable through getTestNextNextDate.
     */
    public void updateNextRun(Calendar oCurrentTime, boolean bForce) throws SchedNextDateCalcException {
        _iInfiniteLoopCounter=0;
        _bFirstTime=true;

        // The subclass caches its rule before the first pass, and only while _bRuleCached is
        // false.
        if (!_bRuleCached) cache();

        boolean bStartOverPeriodic=false;
        // Built once from dtStart and kept until setCacheDirty, so a later change to dtStart is
        // not seen before then.
        if (_oStartCal==null) {
            _oStartCal=Calendar.getInstance();
            _oStartCal.setTimeInMillis(_oJob.dtStart.getTime());
            _oStartCal.set(Calendar.MILLISECOND,0); // use ms or s granularity for dates 
            
        }
        
        // a single run starts from the start date when no dates are set yet
        if (!_oJob.bScheduler) {
            if (_oJob.dtNext == null) _oJob.dtNext=(Date)_oJob.dtStart.clone();
            if (_oJob.dtLast == null) _oJob.dtLast=(Date)_oJob.dtStart.clone();
        }
        
        if (_oKeeper._calPreviousNextRun == null) _oKeeper._calPreviousNextRun=Calendar.getInstance();
        // For a scheduled job dtNext must already be set, since it is read here without a null
        // check.
        _oKeeper._calPreviousNextRun.setTimeInMillis(_oJob.dtNext.getTime());
        
        if (_oNextCal==null) _oNextCal=Calendar.getInstance();
        // Candidate and lower bound both start at the old next run, with milliseconds zeroed.
        _oNextCal.setTimeInMillis(_oKeeper._calPreviousNextRun.getTimeInMillis());
        _oNextCal.set(Calendar.MILLISECOND,0); // use ms or s granularity for dates 
        
        if (_oPrevNextCal==null) _oPrevNextCal=Calendar.getInstance();
        _oPrevNextCal.setTimeInMillis(_oKeeper._calPreviousNextRun.getTimeInMillis());
        _oPrevNextCal.set(Calendar.MILLISECOND,0); // use ms or s granularity for dates 
        
        if (_oKeeper._calPreviousLastRun == null) _oKeeper._calPreviousLastRun=Calendar.getInstance();
        
        // Can only be null for a scheduled job, because an unscheduled job got dtLast from dtStart
        // above.
        if (_oJob.dtLast == null)
            _oKeeper._calPreviousLastRun=null;
        else _oKeeper._calPreviousLastRun.setTimeInMillis(_oJob.dtLast.getTime());

        if (!_oJob.bScheduler) {  // not scheduled yet: search from the current time, or from the start if that is later
            _oPrevNextCal.setTimeInMillis(oCurrentTime.getTimeInMillis());
            _oPrevNextCal.set(Calendar.MILLISECOND,0);
            // Example: current time 10:00 and start 12:00 give a lower bound of 12:00, so no
            // include date before the start can be chosen.
            if (_oJob.dtStart.getTime() > _oPrevNextCal.getTimeInMillis() ) {
                _oPrevNextCal.setTimeInMillis(_oJob.dtStart.getTime());
                _oPrevNextCal.set(Calendar.MILLISECOND,0); // use ms or s granularity for dates 
            }
        }
        
	    while (true) {
            _iInfiniteLoopCounter++;
            // An exception is thrown instead of looping forever, for example when a rule keeps
            // landing inside exclude ranges.
            if (_iInfiniteLoopCounter > 100) { 
                logInfiniteLoopError();
            }
	        specialRule(oCurrentTime);  // special rule for best fit or relative
            //check for include dates; the first one between the previous and the next run wins
            if ((_oJob.oSupSchedContainer!=null) && (_oJob.oSupSchedContainer.getIncludeDates() != null )) {
                java.util.Iterator iterate=_oJob.oSupSchedContainer.getIncludeDates().iterator();
                DateSchedModel oDateModel=null;
                while (iterate.hasNext()) {
                    oDateModel=(DateSchedModel)iterate.next();
                    
                    // Both bounds are strict, so an include date equal to either one is skipped.
                    // The first match in list order wins, not the earliest date.
                    if ((oDateModel.getScheduleDate().getTime() > _oPrevNextCal.getTimeInMillis()) &&
                            (oDateModel.getScheduleDate().getTime() < _oNextCal.getTimeInMillis()) ) {
                        _oNextCal.setTimeInMillis(oDateModel.getScheduleDate().getTime());                                                
                        break;
                    }
                }
            }

            // The flag allows the skip check only once per call, so the fallback to the current
            // time cannot repeat.
            if ((!bStartOverPeriodic) && (_oJob.bScheduler)) {
                bStartOverPeriodic=true;
                if (_oJob.tSkip == 2) { // skip is specified
                    // Example: a candidate of 08:00 at current time 09:15 becomes 09:15 and also
                    // the new lower bound, and the pass is rerun from specialRule.
                    if (!_oNextCal.after(oCurrentTime)) { // see if skipped in the past if so fall back to the current time
                        _oNextCal.setTimeInMillis(oCurrentTime.getTimeInMillis());
                        _oNextCal.set(Calendar.MILLISECOND,0);
                        _oPrevNextCal.setTimeInMillis(_oNextCal.getTimeInMillis());                    
                        continue;
                    }
                }
            }

                    
           //check for exclude times
	        if ((_oJob.oSupSchedContainer!=null) && ( _oJob.oSupSchedContainer.getExDateRange() != null) ) {
	            java.util.Iterator oExDateIt=((java.util.ArrayList)_oJob.oSupSchedContainer.getExDateRange()).iterator();
	            DateRangeModel oDateRange=null;
	            boolean bExDateFlag=false;
	            while (oExDateIt.hasNext()) {
	                oDateRange=(DateRangeModel)oExDateIt.next();
	                
	                // Each range is half-open: its start is excluded and its end is allowed.
	                // Example: candidate 09:30 in range 09:00–10:00 moves to 10:00, and another
	                // pass follows.
	                if ((oDateRange.getStartDate().getTime() <= _oNextCal.getTimeInMillis() ) && 
	                        (oDateRange.getEndDate().getTime() > _oNextCal.getTimeInMillis() ) ) {
	                    bExDateFlag=true;
	                    _oNextCal.setTimeInMillis(oDateRange.getEndDate().getTime());
	                    if (_bRelative && _oJob.bScheduler) _oPrevNextCal.setTimeInMillis(oDateRange.getEndDate().getTime());    
                        else _oPrevNextCal.setTimeInMillis(oDateRange.getEndDate().getTime() - 1000);    // one second before the range end so the end itself can still match
	                    break; 
	                }
	            }
	            if (bExDateFlag) continue;
	        }//exclude time
            
	        // Reached only on a pass that hit no exclude range and no skip fallback.
	        break;
	    }
	    if (!bForce) 
           updateState(_oNextCal,_oKeeper._calPreviousNextRun);
	    
        
                    
        
    }//update

    /**
     * Throws for a scheduled job unless next is strictly after previous. Otherwise it may set
     * tStatus to 2, then writes the new times.
     */
    private void updateState(Calendar oNext,Calendar oPrevious) throws SchedBadNextDateException {

          if ((_oJob.bScheduler) && (oNext.getTimeInMillis() <= oPrevious.getTimeInMillis() )) 
              throw new SchedBadNextDateException("Next|Previous: " +oNext.toString() + "|" + oPrevious.toString() ); 
              
              
          if (_oJob.lSchedMax >= 0) { // check last run or periodic run danglers
              if (_oJob.bScheduler) {
                  // Compares counter+1 because the counter is incremented further down. Example:
                  // lSchedMax 3 and counter 2 give 3 <= 3, so status is set and the counter
                  // becomes 3.
                  if (_oJob.lSchedMax <= _oJob.lSchedCounter  + 1) 
                      _oJob.tStatus=2;
              }
              else {
                  if (_oJob.lSchedMax <= _oJob.lSchedCounter ) 
                      _oJob.tStatus=2;
              }
          }
          else { // ended by specific immediate case
              // at field specifies a date
              // end by date determined by at
              if ((_oJob.lSchedMax == -2) && (_oJob.dtEndBy!=null) 
                  && (oNext.getTimeInMillis() > _oJob.dtEndBy.getTime()) )
                          _oJob.tStatus=2;
          }

          // Only scheduled jobs get dtLast moved to the previous next run and their counters
          // advanced.
          if (_oJob.bScheduler) {
              if (_oJob.dtLast == null) _oJob.dtLast=new Date();
              _oJob.dtLast.setTime(oPrevious.getTimeInMillis());
              ++_oJob.lSchedTotal; 
              ++_oJob.lSchedCounter; 
          }  // forced update of dtlast for override etc
          // dtNext is updated in place, so it must be non-null here.
          _oJob.dtNext.setTime(oNext.getTimeInMillis());
          
    }//updateState
    /**
     * Skips the search and takes the next time straight from the facade, using the current dtNext
     * as previous; the same updateState checks apply.
     */
    public void updateNextRunFast(WbFacade oJobModel) {
        Calendar oNextNext=Calendar.getInstance();
        oNextNext.setTime(oJobModel.getNextNextDate());
        Calendar oPrevNext=Calendar.getInstance();
        oPrevNext.setTime(_oJob.dtNext);
        updateState(oNextNext,oPrevNext);
    }//fastupdate
    
    
    /**
     * lExpireInterval is in seconds, and -1 means never. Example: dtNext 10:00 with 300 expires
     * only after 10:05, not at exactly 10:05.
     */
    public boolean isExpired(Calendar oCurrentTime) {
        // expired
        if (_oJob.lExpireInterval==-1) return false;
        if ((_oJob.dtNext.getTime() + (_oJob.lExpireInterval*1000) ) < oCurrentTime.getTimeInMillis() ) return true;
        return false;
    }
    

    
    public java.util.Date getStartDateRange() {
        // A -1 offset is normalised to 0 and written back to the job, so this getter changes job
        // state.
        if (_oJob.lPriorEffOffset==-1) _oJob.lPriorEffOffset=0; 
        if (_oJob.dtLast == null) return null;
        // Offset is in days: dtLast plus lPriorEffOffset times 86400000 ms.
        java.util.Date dtDate= new java.util.Date(_oJob.dtLast.getTime() + (_oJob.lPriorEffOffset * 86400000));
        return dtDate;
        
    }//StartDate
    public java.util.Date getEndDateRange() {
        // Same -1 to 0 normalisation as the start range, here for lEffOffset, written back to the
        // job.
        if (_oJob.lEffOffset==-1) _oJob.lEffOffset=0; 
        if (_oJob.dtNext == null) return null;
        // Returns null when dtNext is null; otherwise dtNext shifted by lEffOffset days.
        java.util.Date dtDate= new java.util.Date(_oJob.dtNext.getTime() + (_oJob.lEffOffset * 86400000) );
        return dtDate;
        
    }//enddate

    /**
     * Clearing the calendars makes the next updateNextRun rebuild them and recompute the start
     * from dtStart.
     */
    public void setCacheDirty(JobModelRaw oRaw) {
        _oNextCal=null;
        _oPrevNextCal=null;
        _oStartCal=null;
        super.setCacheDirty(oRaw);
    }

    protected abstract void cache();
    /**
     * Called at the start of every search pass, before include dates, skip and exclude ranges are
     * applied to _oNextCal.
     */
    protected abstract void specialRule(Calendar oCurrentTime) throws SchedNextDateCalcException;
    /**
     * Throws NullPointerException if no calculation has run since construction or setCacheDirty.
     */
    public java.util.Date getTestNextNextDate() {
        return _oNextCal.getTime();
    }
    /**
     * Always throws, and it ends updateNextRun when the pass limit is exceeded.
     */
    protected void logInfiniteLoopError() throws SchedNextDateCalcException {
        throw new SchedNextDateCalcException("Invalid scheduling rule: Try adjusting the scheduling rules to find a valid schedule for job id=" + _oJob.lJobId);
        
    }
  
                
    /**
     * Traced per day: 1 matches all days, 2 Monday–Friday, 3 Monday–Saturday, 4 Saturday and
     * Sunday, and 5–10 each match one day from Monday to Saturday. 11 matches Sunday. Any other
     * value matches no day.
     */
    protected boolean isDaysOfWeekExcludeTimeMatch(Calendar oUserCal,int iDayWeekType) {
        switch (oUserCal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY: 
                    if ((iDayWeekType == 1) || (iDayWeekType == 4) || (iDayWeekType == 11) ) return true;
                    break;
            case Calendar.MONDAY: 
                    if ((iDayWeekType == 1) || (iDayWeekType == 2) || (iDayWeekType == 3) ||
                        (iDayWeekType == 5)) return true;
                    break;                
            case Calendar.TUESDAY: 
                    if ((iDayWeekType == 1) || (iDayWeekType == 2) || (iDayWeekType == 3) ||
                        (iDayWeekType == 6)) return true;
                    break;                
            case Calendar.WEDNESDAY: 
                    if ((iDayWeekType == 1) || (iDayWeekType == 2) || (iDayWeekType == 3) ||
                        (iDayWeekType == 7)) return true;
                    break;                
            case Calendar.THURSDAY: 
                    if ((iDayWeekType == 1) || (iDayWeekType == 2) || (iDayWeekType == 3) ||
                        (iDayWeekType == 8)) return true;
                    break;                
            case Calendar.FRIDAY:
                    if ((iDayWeekType == 1) || (iDayWeekType == 2) || (iDayWeekType == 3) ||
                        (iDayWeekType == 9)) return true;
                    break;                
            case Calendar.SATURDAY: 
                    if ((iDayWeekType == 1) || (iDayWeekType == 3) || (iDayWeekType == 4) ||
                        (iDayWeekType == 10)) return true;
        }//switch
        
        
        return false;
    }
    
    
    // default millis
    protected Calendar dailyIncludeTimes(Calendar oReference,Calendar oSearch) {
        // Without truncation the include time must be strictly after the reference.
        return dailyIncludeTimes(oReference,oSearch,false);
    }
    /**
     * find the first daily include time after the reference, first on the reference day, then on the search day
     * @param oReference
     * @param oSearch
     * @param bTruncateMillis
     * @return the matching time, or null if none matches
     */
    protected Calendar dailyIncludeTimes(Calendar oReference,Calendar oSearch,boolean bTruncateMillis) {
        // The first pass puts the include times on the reference's date, the second on the search
        // date. Each pass matches the day of week against its own date, and the first match in
        // list order is returned.
        Calendar oTime=Calendar.getInstance();
        Calendar oCal=(Calendar)oSearch.clone();
        int iRange=0;
        if (bTruncateMillis) iRange=1000;
        
        java.util.Iterator oIt2=null;
        // The first pass places each include time on the reference's own date, matching the day of
        // week against the reference.
        Calendar oEmulate=(Calendar) oReference.clone();
        oIt2=_oJob.oSupSchedContainer.getIncludeTimes().iterator();
        while (oIt2.hasNext()) {
            _oIncludeTimeModel=(DateRangeModel)oIt2.next();
            if (isDaysOfWeekExcludeTimeMatch(oReference,_oIncludeTimeModel.getDayWeekType())) {
                
                oTime.setTimeInMillis(_oIncludeTimeModel.getStartDate().getTime() );
                oEmulate.set(Calendar.HOUR_OF_DAY,oTime.get(Calendar.HOUR_OF_DAY));
                oEmulate.set(Calendar.MINUTE,oTime.get(Calendar.MINUTE));
                oEmulate.set(Calendar.SECOND,oTime.get(Calendar.SECOND));
                oEmulate.set(Calendar.MILLISECOND,0);
                // With truncation a one-second slack applies. Example: reference 08:00:00.500 and
                // include 08:00:00 give 08:00:00.000, which beats 07:59:59.500 and matches;
                // without truncation it does not.
                if (oEmulate.getTimeInMillis() > (oReference.getTimeInMillis()-iRange)) {
                    return oEmulate;
                }
            }
        }
        oCal=(Calendar) oSearch.clone();
        oIt2=_oJob.oSupSchedContainer.getIncludeTimes().iterator();
        while (oIt2.hasNext()) {
            _oIncludeTimeModel=(DateRangeModel)oIt2.next();
            // The second pass uses the search date's day of week and date but still compares
            // against the reference time.
            if (isDaysOfWeekExcludeTimeMatch(oSearch,_oIncludeTimeModel.getDayWeekType())) {
                oTime.setTimeInMillis(_oIncludeTimeModel.getStartDate().getTime() );
                oCal.set(Calendar.HOUR_OF_DAY,oTime.get(Calendar.HOUR_OF_DAY));
                oCal.set(Calendar.MINUTE,oTime.get(Calendar.MINUTE));
                oCal.set(Calendar.SECOND,oTime.get(Calendar.SECOND));
                oCal.set(Calendar.MILLISECOND,0);

                if (oCal.getTimeInMillis() > (oReference.getTimeInMillis()-iRange)) {
                    return oCal;
                }
            }
        }

        
        // Returned when no include time matches on either date; the include-times list must be
        // non-null, since it is iterated without a check.
        return null;
        
        
    }
        
	
}//class
