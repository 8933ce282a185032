package dranovel.jobserver.core.flow.dba;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A job as the scheduler works on it: one js_job row in public fields (named after the columns),
 * its custom dates and its supplementary schedule. The schedule rules change dtNext, dtLast,
 * lSchedCounter, lSchedTotal and tStatus in place.
 * Codes: tStatus 1 active, 2 pending (not scheduled: new clone, schedule ended or stopped),
 * 3 paused; the t* yes/no flags (tSkip, tOneAtTime, tExpireLogging, tRetired,
 * tExtJvmUseContListener, tExtJvmUseMuleLoader) are 1 no, 2 yes; tExtJvmMode 1 in the container,
 * 2 in its own JVM.
 */
public class JobModelRaw implements Serializable, Cloneable {

    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_PENDING = 2;
    public static final int STATUS_PAUSED = 3;

    public long lJobId = -1L;
    public String stName = null;
    public String stDescr = null;
    public long lResourceGrp = 1L;
    public long lJobGroup = -1L;

    /**
     * Pattern kind: 1 interval (RelativeSched), 2 daily times (BestFitSched), other none; a job
     * with custom dates is scheduled on them whatever this says.
     */
    public int tSched = 0;
    public int tStatus = STATUS_ACTIVE;
    public Date dtStart = null;
    public Date dtNext = null;
    public Date dtLast = null;
    public Date dtEndBy = null;
    /** Seconds after dtNext a run expires; -1 never, -2 the custom date's own expire date. */
    public long lExpireInterval = -1L;
    public int iChoose = 0;
    public long lField0 = 0L;
    public long lField1 = 0L;
    public long lField2 = 0L;
    public long lField3 = 0L;
    /** Days added to dtNext for the end of the effective range; Integer.MAX_VALUE = custom date's. */
    public long lEffOffset = 0L;
    /** Days added to dtLast for the start of the effective range; Integer.MAX_VALUE = custom date's. */
    public long lPriorEffOffset = 0L;
    /** Maximum runs (>= 0), -1 no end, -2 end by dtEndBy. */
    public long lSchedMax = -1L;
    /** Runs counted toward lSchedMax. */
    public long lSchedCounter = 0L;
    /** All runs the scheduler made of this job. */
    public long lSchedTotal = 0L;
    public int tRelative = 0;
    public int tSkip = 1;

    public String stDepend1 = null;
    public String stDepend2 = null;
    public String stDepend3 = null;
    public String stAlertAddresses = null;
    public int iPriority = 10;
    public int iWorkType = 0;
    public int iJobSchedEnabled = 1;
    public int iJobRunMode = 0;
    /** 1 offline, 2 authenticated users, 3 open to all. */
    public int iAppLaunchEnabled = 1;
    public int tOneAtTime = 1;
    public int tExpireLogging = 1;
    public int tExtJvmMode = 1;
    /** MB, -1 unset. */
    public int iExtJvmMaxMem = -1;
    public int tExtJvmUseContListener = 1;
    public int tExtJvmUseMuleLoader = 1;
    public int tRetired = 1;
    /** 0 none, 1 from the last incomplete tasklet, 2 from the start. */
    public int tRetryConfig = 0;
    public int iRetryLimit = -1;
    public String stUnixUser = null;
    /** Tenths of a CPU, -1 unset. */
    public int iMesosCpu = -1;
    /** MB, -1 unset. */
    public int iMesosMem = -1;
    public String stCmdScript = null;
    public int tExecutorType = 0;

    /** True while the live scheduler holds the job (the rules then count runs). */
    public boolean bScheduler = false;
    /** The custom dates (CustomDateModel) in schedule date order. */
    public ArrayList arCustomDates = null;
    /** Include dates, exclude ranges and include times; null when the job has none. */
    public SupSchedContainer oSupSchedContainer = null;

    public JobModelRaw() {
    }

    /**
     * A copy whose dates and custom date list can be changed without touching this model. The
     * date models themselves are not changed by anyone, so they are shared.
     */
    public JobModelRaw copy() {
        JobModelRaw oCopy;
        try {
            oCopy = (JobModelRaw) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        oCopy.dtStart = copyDate(dtStart);
        oCopy.dtNext = copyDate(dtNext);
        oCopy.dtLast = copyDate(dtLast);
        oCopy.dtEndBy = copyDate(dtEndBy);
        if (arCustomDates != null) oCopy.arCustomDates = new ArrayList(arCustomDates);
        return oCopy;
    }

    private static Date copyDate(Date dt) {
        if (dt == null) return null;
        return new Date(dt.getTime());
    }
}
