/*
 * Parses an "&"-separated license key into its text fields and validates it against the running
 * host and configuration. Construct it with the key string, call parseMuftah with the target
 * machine name, then read isMuftahValid and muftahParseMsg. parseMuftah stops at the first failed
 * check, so the message names that failure and the valid flag stays false. isValidMuftahQuick is a
 * static variant that checks only the field count, the Ruksaw string and expiration, and it
 * returns its message instead of storing it.
 */
package dranovel.jobserver.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * License key: an "&"-delimited string whose fields are checked against its signature, the target host
 * (exact or wild card, skipped for DEMO licenses), the database type, product name and version,
 * job count and cpu limits, and the expiration date.
 */
public class Muftah {
    /**
     * Raw key from the constructor; if it is null, parseMuftah fails with "no key found".
     */
    private String key = null;
    
    /**
     * Parsed job count limit; stays -1 unless parseMuftah reaches the job count step.
     */
    private int iHajim = -1;
    
    /**
     * Cpu count limit; 0 means no limit.
     */
    private int iCpuSize = -1;
    
    /**
     * Set true only on the last line of parseMuftah, after every check has passed.
     */
    private boolean isMuftahValid = false;
    /**
     * Empty until a check fails or the two-argument constructor supplies a message.
     */
    private String stMuftahParseMsg = "";
    
    private String stShirika = "n/a";
    private String stRukamComp = "n/a"; // the DNS
    /**
     * Third key field; parseMuftah reads it, but it is not passed to Ruksaw.
     */
    private String stHash = null;
    private String stBithaIsim = "n/a";   // name of product
    private String stBithaMudal = "n/a";   // product version
    
    private String stHajim = "n/a";   // job count limit
    private String stCpuSize = "n/a"; // cpu size limit
    private String stTarikk = "n/a";  // expiration
    private String stDbSupport = "n/a";  // what databases it can work with
    private String stLicenseType = "n/a";   // product type

    /**
     * Host name given to parseMuftah and matched against stRukamComp.
     */
    private String stTargetMachine = null;    
    
    private Muftah() {}
    public Muftah(String key) { this.key = key; }
    /**
     * The preset message stays until parseMuftah meets a failing check and replaces it.
     */
    public Muftah(String key, String err) {
        this.key = key; 
        this.stMuftahParseMsg = err;
    }
    
    public String getTargetMachine() { return stTargetMachine; }
    
    /**
     * The host is the second "&" field.
     */
    public static String getHostMachineName(String aMuftah) {
        return getElementFromMuftah(aMuftah, 2);
    }
    
    /**
     * @param idx 1-based
     * @return the element at idx, or null if there are fewer elements
     */
    public static String getElementFromMuftah(String aMuftah, int idx)
    {
        // StringTokenizer skips empty tokens, so "a&&b" counts as two fields. Example: ("a&b&c",
        // 2) returns "b", while idx 0 or 4 returns null.
        StringTokenizer st = new StringTokenizer(aMuftah, "&");
        int count = 1;
        String element = null;
        while (st.hasMoreTokens()) {
            element = st.nextToken();
            if ( count == idx ) return element;
            count++;
        }
        return null;
    } 
    
    /**
     * True when the host field contains ".*" or "*.", the two wild card forms that parseMuftah
     * matches by prefix or suffix.
     */
    static boolean isMuftahContainsWildCardHost(String aMuftah) {
        String hostMachineName = getHostMachineName(aMuftah);
        if ( hostMachineName != null ) {
            if ( (hostMachineName.lastIndexOf(".*") != -1)  ||
                    (hostMachineName.indexOf("*.") != -1) )  return true;
            else return false;
        }
        return false;
    }
    
	public static String isValidMuftahQuick(String aMuftah) {
		/*
		 * Unlike parseMuftah, sets no fields; only checks format, signature and expiration.
		 * Returns the error message, or null when the key is valid.
		 */
		StringTokenizer st = new StringTokenizer(aMuftah, "&");
	    String stShirika = null;
	    String stRukamComp  = null; // the DNS
	    String stBithaIsim = null;   // name of product
	    String stBithaMudal = null;   // product version
	    
	    String stHajim = null;   // job count limit
	    String stCpuSize = null; // cpu size limit
	    String stTarikk = null;  // expiration
	    String stDbSupport = null;  // database support
	    String stLicenseType = null;   // product type
	    
	    try {
	        stShirika = st.nextToken();
	        stRukamComp = st.nextToken();
	        // The third field is skipped because, as in parseMuftah, it is not part of the Ruksaw
	        // input.
	        st.nextToken(); 
	        stBithaIsim = st.nextToken();// product name
	        stBithaMudal = st.nextToken(); // version     
	        stHajim = st.nextToken(); // job count limit
	        stCpuSize = st.nextToken(); // cpu size limit
	        stTarikk = st.nextToken();
	        stDbSupport = st.nextToken(); // supported databases
	        stLicenseType = st.nextToken();
	    } catch (NoSuchElementException nse) {
	        stShirika = "n/a";
	        stRukamComp = "n/a";
	        stBithaIsim = "n/a";
	        stBithaMudal = "n/a";
	        stHajim = "n/a";
	        stCpuSize = "n/a";
	        stTarikk = "n/a";
	        stDbSupport = "n/a";
	        stLicenseType = "n/a";
	        return "Key not formatted properly";
	    }
		
        // The whole key must equal the string that Ruksaw.ihsib builds from the nine other fields.
        Ruksaw ruksaw = new Ruksaw(stShirika, stRukamComp, stBithaIsim, stBithaMudal, stHajim, stCpuSize, stTarikk, stDbSupport, stLicenseType);
        if ( !(ruksaw.ihsib().equals(aMuftah)) )  return "Key is not valid";

		// check for expiration
		if ( !stTarikk.equals("0") )
		{
			// A value of "0" skips this block and means no expiration. Otherwise the date parses
			// to midnight at the start of that day and is compared with the current time, so a key
			// is already rejected later on its own expiry day.
			Date renewalDate = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date expireDate = null;
			try {
				expireDate = sdf.parse(stTarikk);
			} catch (ParseException e1) {
				return "Key not valid due to product expire date not parsable=" + stTarikk;
			}
			// SimpleDateFormat is lenient by default, so out-of-range month or day values roll
			// over instead of throwing ParseException.
			if ( expireDate == null || expireDate.getTime() < renewalDate.getTime() ) {
				return "Key not valid due to product expiration=" + stTarikk;
			}
		}
		return null;
	}
      
	/**
	 * Runs the checks in this order: field count, Ruksaw string, host (skipped for DEMO and
	 * DEMO-TRIAL), database type, product name, major version, job count, cpu count, expiration.
	 * The first failure sets stMuftahParseMsg and returns, and fields parsed before it keep their
	 * values.
	 */
	public void parseMuftah(String aTargetMachine) {
        this.stTargetMachine = aTargetMachine;
        if (key == null) {
            stMuftahParseMsg = "no key found";
            return;
        }
        StringTokenizer st = new StringTokenizer(key, "&");
        try {
            stShirika = st.nextToken();
            stRukamComp = st.nextToken();
            stHash = st.nextToken(); 
            stBithaIsim = st.nextToken();// must always be "JobServer-Standard"
            stBithaMudal = st.nextToken(); // version     
            stHajim = st.nextToken(); // job count limit
            stCpuSize = st.nextToken(); // cpu size limit
            stTarikk = st.nextToken();
            stDbSupport = st.nextToken(); // supported databases
            stLicenseType = st.nextToken();
        } catch (NoSuchElementException nse) {
            // With too few fields, the text fields are reset to "n/a" so the info getters show no
            // partial key.
            stMuftahParseMsg = "Key not formatted properly";
            stShirika = "n/a";
            stRukamComp = "n/a";
            stBithaIsim = "n/a";
            stBithaMudal = "n/a";
            stHajim = "n/a";
            stCpuSize = "n/a";
            stTarikk = "n/a";
            stDbSupport = "n/a";
            stLicenseType = "n/a";
            return;
        }
        
        Ruksaw ruksaw = new Ruksaw(stShirika, stRukamComp, stBithaIsim, stBithaMudal, stHajim, stCpuSize, stTarikk, stDbSupport, stLicenseType);
        if ( !(ruksaw.ihsib().equals(key)) )  {
            stMuftahParseMsg = "Key is not valid";
            return;
        }
        
        if ( !(stLicenseType.equals("DEMO") || stLicenseType.equals("DEMO-TRIAL")) ) {
            String isc = "";

            /*
             * Determine whether domain/ip is matched
             */
            boolean hostMatched = false;
            String isDomainSpecific = "";

            // A ".*" gives a prefix match that keeps the dot: for "h1.*" the prefix is "h1.", so
            // "h1.node" matches.
            int iWildCardLast = stRukamComp.lastIndexOf(".*");
            String stWildCardStarting = null;
            if (iWildCardLast != -1) stWildCardStarting = stRukamComp.substring(0, iWildCardLast+1);
            
            // A "*." gives a suffix match that keeps the dot: for "*.a.b" the suffix is ".a.b", so
            // "x.a.b" matches.
            int iWildCardFirst = stRukamComp.indexOf("*.");
            String stWildCardEnding = null;
            if (iWildCardFirst != -1) stWildCardEnding = stRukamComp.substring(iWildCardFirst+1, stRukamComp.length());

            // A null host never matches, so a non-DEMO key fails when no target machine was given.
            String ho = stTargetMachine;
            String hostInfo = isDomainSpecific + ho + "|";

            if ( ho != null &&
                    (  ((iWildCardLast != -1) && (ho.startsWith(stWildCardStarting)) ) ||
                            ((iWildCardFirst != -1) && (ho.endsWith(stWildCardEnding))) 
                            )
                    ) {
                hostMatched = true;
            } else {
                // Without a wild card match, the host must equal the key's host field exactly,
                // with case significant.
                boolean bLocalhost = ho != null && ho.equals(stRukamComp);
                if ( bLocalhost ) 
                    hostMatched = true;
            }
            if ( !hostMatched ) {
                stMuftahParseMsg = "Key not valid - Can't match domain/ip="+hostInfo+ " to " +stRukamComp;
                stMuftahParseMsg += "  exception error="+ isc;
                return;
            }
        }
        
        // BIDAA_N is the constant "JobServer-Standard", so this branch always runs and any
        // database type other than HSQL fails here.
        if ( Policy.BIDAA_N.equals("JobServer-Standard") ) 
        {
            // if standard product and it is not hsql, fail
        	 if ( !ResourceFactory.getInstance().getDatabaseType().equals("HSQL") ) {
                 stMuftahParseMsg = "Key not valid - License database support mismatch: JobServer-Standard can only use HSQL";
                 return;
        	 }
        }
        
        /*
         *  Determine if key ok given database configuration
         */
        if ( !stDbSupport.equals("ANY") ) {
        	// With HSQL configured, the key's database field is not checked; otherwise the field
        	// must be "ANY" or name the configured type exactly.
        	if ( !ResourceFactory.getInstance().getDatabaseType().equals("HSQL") ) {
        		if (!stDbSupport.equals(ResourceFactory.getInstance().getDatabaseType())) {
        			stMuftahParseMsg = "Key not valid - License database support mismatch with configuration which is set for " +
        			         ResourceFactory.getInstance().getDatabaseType() + " database type";
        			return;
        		} 
        	}
        }
        
        // The product field must be exactly "JobServer-Standard", so isStandardProduct is true for
        // every key that passes.
        String bAlds = "JobServer-Standard";
        if ( !(bAlds.equals(stBithaIsim)) )  {
            stMuftahParseMsg = "Key not valid due to product name mismatch product name="+bAlds+" / "+stBithaIsim;
            return;
        }
        
        
        // Only the part before the first dot is compared. BIDAA_V "3.12.6" trims to "3", so a key
        // version "3.0" matches and "4.1" does not. A key version with no dot leaves the trimmed
        // value null and fails.
        String bithaMudal = Policy.BIDAA_V; 
        String bithaMudal_trimmed = null;
        int iDotIdx = bithaMudal.indexOf('.');
        if (iDotIdx != -1) bithaMudal_trimmed = bithaMudal.substring(0, iDotIdx);
        
        String bithaMudal2_trimmed = null;
        iDotIdx = stBithaMudal.indexOf('.');
        if (iDotIdx != -1) bithaMudal2_trimmed = stBithaMudal.substring(0, iDotIdx);
        
        if ( !(bithaMudal_trimmed.equals(bithaMudal2_trimmed)) )  {
            stMuftahParseMsg = "Key not valid due to product version mismatch product version="+bithaMudal_trimmed+" / "+bithaMudal2_trimmed;
            return;
        }
        try {
            // The job count is only parsed here and compared with nothing in this class; it is
            // exposed through getHajim.
            iHajim = Integer.parseInt(stHajim);
        } catch (NumberFormatException e) {
            stMuftahParseMsg = "Key not valid due to job count size not parsable="+stHajim;
            return;
        }
        try {
            iCpuSize = Integer.parseInt(stCpuSize);
            // 0 means no cpu limit. Otherwise the limit must be at least the JVM's available
            // processors: a limit of 4 on an 8-processor host fails, and a limit of 8 passes.
            if ( iCpuSize != 0 && (iCpuSize < Runtime.getRuntime().availableProcessors()) ) {
                stMuftahParseMsg = "Key not valid due to cpu size exceeds license allowance="+stCpuSize+"/"+Runtime.getRuntime().availableProcessors();
                return; 
            }
        } catch (NumberFormatException e) {
            stMuftahParseMsg = "Key not valid due to max cpu size not parsable="+stCpuSize;
            return;
        }
        
        // check for expiration
        if ( !stTarikk.equals("0") )
        { 
        	// Same expiration rule as in isValidMuftahQuick: the key fails once the current time
        	// passes midnight at the start of the expiry day.
        	Date renewalDate = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date expireDate = null;
			try {
				expireDate = sdf.parse(stTarikk);
			} catch (ParseException e) {
				stMuftahParseMsg = "Key not valid due to product expire date not parsable="+stTarikk;
				e.printStackTrace();
				return;
			}
            if ( expireDate == null || expireDate.getTime() < renewalDate.getTime() ) {
            	stMuftahParseMsg = "Key not valid due to product expiration="+stTarikk;
            	return;
            }
        }
        isMuftahValid = true;
    }
    
    /**
     * -1 until parseMuftah reaches the job count step, and -1 if that step fails.
     */
    public int getHajim() { return iHajim; }
    public int getMaxCpuSize() { return iCpuSize; }
    /**
     * False before parsing, because the product field starts as "n/a".
     */
    public boolean isStandardProduct() { if ( stBithaIsim.equals("JobServer-Standard") ) return true; else return false; }
    public boolean isMuftahValid() { return isMuftahValid; }
    public String muftahParseMsg() { return stMuftahParseMsg; }
    public String getMuftahString() { return key;  }
    public String getShirikaInfo() { return stShirika; }
    public String getRuksamCompInfo() {  return stRukamComp; }
    public String getBithaIsimInfo() { return stBithaIsim; }
    public String getBithaMudalInfo() { return stBithaMudal; }        
    public String getHajimInfo() { return stHajim; }
    public String getCpuHajimInfo() { return stCpuSize; }    
    public String getTarikkInfo() { return stTarikk; }
    public String getDbSupportInfo() { return stDbSupport; }
    public String getLicenseTypeInfo() { return stLicenseType; }
}
