package dranovel.jobserver.core.flow.dba;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import dranovel.jobserver.util.EpochWrapper;

/**
 * Read-only definition of one tasklet of a job (a js_jobbean row), with the tasklets it takes
 * its results from (js_op_bean_link) and the versions of its input bean (js_op_prop_link, XML as
 * written by BlobUtil.encodeJavaBean, keyed by the time each becomes effective).
 * Codes: enabled 1 on, 2 off; errorDep 1 stop the job when it fails, 2 continue; ioSave 1 none,
 * 2 output only, 3 input only, 4 input and output; threadJoin 0 server default, 1 wait, 2 no.
 */
public class TaskModelRO implements Serializable {

    private long _lJobId = -1L;
    private long _lId = -1L;
    private long _lSequence = 0L;
    private String _stName = null;
    private String _stDescription = null;
    private String _stType = null;
    private int _iEnabled = 1;
    private int _iErrorDep = 1;
    private int _iIOSave = 1;
    private int _iThreadJoin = 0;
    private String _stMuleEndpoints = null;
    private String _stHtmlInject = null;
    private final ArrayList<Long> _arSourceTasklets = new ArrayList<Long>();
    private final TreeMap<Long, String> _oInputBeans = new TreeMap<Long, String>();
    private transient Object _oInputBean = null;

    TaskModelRO(long lJobId, long lId, long lSequence, String stName, String stDescription,
                String stType, int iEnabled, int iErrorDep, int iIOSave, int iThreadJoin,
                String stMuleEndpoints, String stHtmlInject) {
        _lJobId = lJobId;
        _lId = lId;
        _lSequence = lSequence;
        _stName = stName;
        _stDescription = stDescription;
        _stType = stType;
        _iEnabled = iEnabled;
        _iErrorDep = iErrorDep;
        _iIOSave = iIOSave;
        _iThreadJoin = iThreadJoin;
        _stMuleEndpoints = stMuleEndpoints;
        _stHtmlInject = stHtmlInject;
    }

    void addSourceTasklet(long lTaskId) {
        _arSourceTasklets.add(lTaskId);
    }

    void addInputBean(Date dtEffective, String stXml) {
        _oInputBeans.put(dtEffective.getTime(), stXml);
    }

    public long getJobId() { return _lJobId; }
    public long getId() { return _lId; }
    /** Position of the tasklet in the job's chain. */
    public long getSequence() { return _lSequence; }
    public String getName() { return _stName; }
    public String getDescription() { return _stDescription; }
    /** The tasklet bundle directory name. */
    public String getType() { return _stType; }
    public int getEnabled() { return _iEnabled; }
    public int getErrorDep() { return _iErrorDep; }
    public int getIOSave() { return _iIOSave; }
    public int getThreadJoin() { return _iThreadJoin; }
    /** Space separated Mule endpoints. */
    public String getMuleEndpoints() { return _stMuleEndpoints; }
    public String getHtmlInject() { return _stHtmlInject; }

    /** Ids of the tasklets of the same job whose results this tasklet takes. */
    public ArrayList<Long> getSourceTasklets() {
        return new ArrayList<Long>(_arSourceTasklets);
    }

    /**
     * The input bean XML in effect at the given time (the latest version effective at or before
     * it), or null when no version is in effect then.
     */
    public String getInputBeanXml(Date dtWhen) {
        Map.Entry<Long, String> oEntry = _oInputBeans.floorEntry(dtWhen.getTime());
        if (oEntry == null) return null;
        return oEntry.getValue();
    }

    /** All versions of the input bean, oldest first. */
    public EpochWrapper getBeanEpochWrapper() {
        EpochWrapper oWrapper = new EpochWrapper();
        SimpleDateFormat oFormat = new SimpleDateFormat(EpochWrapper.EPOCH_PATTERN);
        for (Long lEff : _oInputBeans.keySet())
            oWrapper.calEffList.add(oFormat.format(new Date(lEff)));
        return oWrapper;
    }

    /** When the input bean version in effect now became effective; null when none is. */
    public Calendar getEffBeanEpoch() {
        Long lEff = _oInputBeans.floorKey(System.currentTimeMillis());
        if (lEff == null) return null;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lEff);
        return cal;
    }

    /**
     * The input bean in effect now, as TaskBeanAccess.getTaskModel decoded it with the bundle's
     * class loader; null when none is in effect or it was not decoded.
     */
    public Object getInputBean() { return _oInputBean; }

    public void setInputBean(Object oBean) { _oInputBean = oBean; }
}
