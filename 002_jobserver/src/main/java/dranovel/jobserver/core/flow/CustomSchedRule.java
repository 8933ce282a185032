package dranovel.jobserver.core.flow;

import java.util.Calendar;
import java.util.Date;

import dranovel.jobserver.core.flow.dba.CustomDateModel;

/**
 * Custom Certain Dates Schedule Processor
 * 
 */
public class CustomSchedRule extends SchedRule {

	/**
	 * Index reached by the latest search; copied to _iCustomIndex only once updateState accepts
	 * the result.
	 */
	private int _iTmpCustomIndex = -1;
	/**
	 * Index of the custom date matching dtNext; -1 means not looked up yet, see setCurrentIndex.
	 */
	private int _iCustomIndex = -1;

	//calendar objects for this rule to be working with.
	//They are class members for reuse between method calls.
	protected Calendar _oNextCal = null;
	protected Calendar _oPrevNextCal = null;
	
	private CustomDateModel _oModel = null;
	
	/* default constructor */
	private CustomSchedRule() {}
	
	/**
	* Constructor
	*/
	public CustomSchedRule(TimeKeeper keeper) {
		super(keeper);
	}	

	@Override
	public void updateNextRun(Calendar now) {
		updateNextRun(now, false);
	}

	@Override
	public void updateNextRun(Calendar now, boolean bSkipState) {
		
		boolean bFirstIteration = true;
		_iTmpCustomIndex = -1;
		
		//outside the scheduler the job dates start out at now when not set yet
		if (!_oJob.bScheduler) {
			if (_oJob.dtNext == null) { _oJob.dtNext = now.getTime(); }
			if (_oJob.dtLast == null)  { _oJob.dtLast = now.getTime(); }
		}
		
		if (_oKeeper._calPreviousNextRun == null) {
			_oKeeper._calPreviousNextRun = Calendar.getInstance();
		}
		// In scheduler mode dtNext is not filled in above, so it must already be set when this
		// runs.
		_oKeeper._calPreviousNextRun.setTimeInMillis(_oJob.dtNext.getTime());
		
		if (_oNextCal == null) {_oNextCal = Calendar.getInstance(); }
		_oNextCal.setTimeInMillis(_oKeeper._calPreviousNextRun.getTimeInMillis());
		
		if (_oPrevNextCal == null) { _oPrevNextCal = Calendar.getInstance(); }
		_oPrevNextCal.setTimeInMillis(_oKeeper._calPreviousNextRun.getTimeInMillis());
		
		if (_oKeeper._calPreviousLastRun == null) {
			_oKeeper._calPreviousLastRun = Calendar.getInstance();
		}
		if (_oJob.dtLast == null) { 
			_oKeeper._calPreviousLastRun = null; 
		} else { 
			_oKeeper._calPreviousLastRun.setTimeInMillis(_oJob.dtLast.getTime()); 
		}
		
		// Outside the scheduler the search starts from now with milliseconds cleared, so only
		// dates strictly after now qualify.
		if (!_oJob.bScheduler) {_oPrevNextCal.setTimeInMillis(now.getTimeInMillis()); _oPrevNextCal.set(Calendar.MILLISECOND, 0); }

		//reference index into custom dates so logic works like other
		//schedule types when you have arCustomDates that have been
		//skipped vis-a-vis the arCustomDates^0 ...
		while (true) {
			
			// After a skip-mode-2 restart this also steps past the date just found, which is not
			// after the new reference anyway.
			_iTmpCustomIndex++;
			
			//make sure theres schedules to process ...
			if ((_oJob.arCustomDates == null) || 
				(_oJob.arCustomDates.size() == 0) ||
				(_oJob.arCustomDates.size() <= _iTmpCustomIndex)
				) { break; }
			
			boolean bHasScheduleAfterPrev = false;
			// The first entry in list order later than the reference wins; it is the earliest such
			// date only when arCustomDates is sorted ascending.
			while ( (!bHasScheduleAfterPrev) && (_oJob.arCustomDates.size() > _iTmpCustomIndex)) {
				_oModel = (CustomDateModel) _oJob.arCustomDates.get(_iTmpCustomIndex);
				if (_oModel.getScheduleDate().getTime() > _oPrevNextCal.getTimeInMillis()) {
					bHasScheduleAfterPrev = true;		
					_oNextCal.setTimeInMillis(_oModel.getScheduleDate().getTime());
				} else {
					_iTmpCustomIndex++;
				}
			}
			
			//no custom date after the previous next run
			if (!bHasScheduleAfterPrev) { break; }

			// The skip-mode check runs at most once per call, and only for scheduler runs.
			if ( (bFirstIteration) && (_oJob.bScheduler) ) {
				bFirstIteration = false;
				//skip mode 2: when the next run is not after now it is set
				//to now and the search goes on from there ...
				if ( (_oJob.tSkip == 2) && (!_oNextCal.after(now)) ) {
					_oNextCal.setTimeInMillis(now.getTimeInMillis());
					_oNextCal.set(Calendar.MILLISECOND, 0);
					_oPrevNextCal.setTimeInMillis(_oNextCal.getTimeInMillis());
					continue;
				}
			}
			
			break; //this is the succes - exit case
			
		} //eof while - loop - auto -iteration
		
		//only update class state if clients request
		if (!bSkipState) {
			updateState(_oNextCal, _oKeeper._calPreviousNextRun);
		}
		
	} //eof method

	
	/**
	 * Update job state after a successful next date calculation.
	 * @throws SchedBadNextDateException
	 */
	private void updateState(Calendar oNextCal, Calendar oPrevCal) throws
		SchedBadNextDateException {
		// The new run must be strictly later than the previous one; an equal time is rejected as
		// well.
		if (oNextCal.getTimeInMillis() <= oPrevCal.getTimeInMillis()) {
			throw new SchedBadNextDateException("Next|Previous: " + oNextCal.toString() + "|" + oPrevCal.toString());
		}
		_iCustomIndex = _iTmpCustomIndex;
		//there is no more relevant customdates after this next run date that needs running
		if ((_oJob.arCustomDates == null) || (_oJob.arCustomDates.size() == 0) || (_oJob.arCustomDates.size() <= _iCustomIndex)){
			_oJob.tStatus = 2;
		}
		// dtNext is changed in place, so every holder of that Date object sees the new time.
		_oJob.dtNext.setTime(oNextCal.getTimeInMillis());
		if (_oJob.bScheduler) {
			if (_oJob.dtLast == null) { _oJob.dtLast = new java.util.Date();}
			// In scheduler mode the last run becomes the previous next run, not the current time.
			_oJob.dtLast.setTime(oPrevCal.getTimeInMillis());
		}
	}
	
	
	@Override
	public void updateNextRunFast(WbFacade facadeObj) {

		// Uses the date the facade computed without searching arCustomDates; _iTmpCustomIndex
		// keeps whatever the last search left, and that is what gets committed.
		Calendar oNext = Calendar.getInstance();
		oNext.setTime(facadeObj.getNextNextDate());
		
		Calendar oPrevNext = Calendar.getInstance();
		oPrevNext.setTime(_oJob.dtNext);

		updateState(oNext, oPrevNext);
	}
	

	//IF ENDDATE IS SET IN ARCUSTOMDATES; CHECK THAT
	//ENDDATE ELSE CHECK EXPINTERVAL
	
	@Override
	public boolean isExpired(Calendar oCal) {
		setCurrentIndex();
		//-1: never expires
		if (_oJob.lExpireInterval == -1L) {return false;}
		
		long lTestEnd = 0L; long lTestNow = 0L;
		//-2: expire date taken from the custom date
		if (_oJob.lExpireInterval == -2L) {
			// Needs a custom date whose schedule date equals dtNext; otherwise _iCustomIndex
			// equals the list size and get throws IndexOutOfBoundsException.
			java.util.Date dt = ((CustomDateModel) _oJob.arCustomDates.get(_iCustomIndex)).getExpireDate();
			if (dt == null) {return false;} //not expired when no expire date is set
			lTestEnd = dt.getTime();
			lTestNow = oCal.getTimeInMillis();
			//customdates expires if the time now > then the expiration time
			if (lTestEnd < lTestNow) {
				return true;
			} else {
				return false;
			}
		} else {
			// The interval is in seconds: 3600 expires the job one hour after dtNext, and at
			// exactly that moment it is not yet expired.
			lTestEnd = _oJob.dtNext.getTime() + (_oJob.lExpireInterval * 1000);
			lTestNow = oCal.getTimeInMillis();
			if (lTestEnd < lTestNow) {
				return true;
			} else {
				return false;
			}
		}

	}
	


	@Override
	public java.util.Date getStartDateRange() {
		setCurrentIndex();
		//lPriorEffOffset == MAX_INT
		if (_oJob.lPriorEffOffset == Integer.MAX_VALUE) {
			if (((CustomDateModel) _oJob.arCustomDates.get(_iCustomIndex)).getEffPrior() != null) {
				return ((CustomDateModel) _oJob.arCustomDates.get(_iCustomIndex)).getEffPrior();
			} else {
				//no custom prior set: fall back to the last run
				if (_oJob.dtLast == null) {
					return null;
				} else {
					return new java.util.Date(_oJob.dtLast.getTime());
				}
			}
		} else {
			if (_oJob.dtLast == null) {
				return null;
			} else {
				// The offset is in days: -1 gives dtLast minus 86,400,000 ms.
				return new java.util.Date(_oJob.dtLast.getTime() + (_oJob.lPriorEffOffset * 86400000L));
			}			
		}
	}

	@Override
	public java.util.Date getEndDateRange() {
		setCurrentIndex();
		//lEffOffset == MAX_INT
		if (_oJob.lEffOffset == Integer.MAX_VALUE) {
			if (((CustomDateModel) _oJob.arCustomDates.get(_iCustomIndex)).getEff() != null) {
				return ((CustomDateModel) _oJob.arCustomDates.get(_iCustomIndex)).getEff();
			} else {
				//no custom eff set: fall back to the next run
				return new java.util.Date(_oJob.dtNext.getTime());
			}
		} else {
			return new java.util.Date(_oJob.dtNext.getTime() + (_oJob.lEffOffset * 86400000L));
		}
	}
	
	public void setCacheDirty(dranovel.jobserver.core.flow.dba.JobModelRaw oRaw) {
		super.setCacheDirty(oRaw);
		// With the calendars nulled, updateNextRun creates new ones; the index is looked up again
		// on next use.
		_oNextCal = null;
		_oPrevNextCal = null;
		_iCustomIndex = -1;
	}
	
	//FINDS THE INDEX OF THE CUSTOM DATE MATCHING JOB.DTNEXT; USED FOR EFF & PRIORS.
	//THE INDEX IS KEPT UNTIL SETCACHEDIRTY IS CALLED
	private void setCurrentIndex() {
		
		// The index is cached, so a changed dtNext or list is picked up only after setCacheDirty.
		if (_iCustomIndex != -1) { return; }
		
		//find the current custom index for the current execute date
		_iCustomIndex++;
		while ( (_oJob.arCustomDates != null) &&  
			(_oJob.arCustomDates.size() != 0) &&
			(_oJob.arCustomDates.size() > _iCustomIndex)) {

				_oModel = (CustomDateModel) _oJob.arCustomDates.get(_iCustomIndex);
				// A match needs the exact millisecond.
				if (_oModel.getScheduleDate().getTime() == _oJob.dtNext.getTime()) {
					break; 
				} else {
					_iCustomIndex++;
				}
		}
		
	}

	@Override
	public java.util.Date getTestNextNextDate() {
		// _oNextCal is null until updateNextRun has run, and again after setCacheDirty.
		return _oNextCal.getTime();
	}
	
}
