/*
 * Holds the product name and version constants that Muftah checks license keys against. Only the
 * part of BIDAA_V before its first dot is compared.
 */
package dranovel.jobserver.util;

public class Policy {    
    public static final String BIDAA_N = "JobServer-Standard";
    public static final String BIDAA_V = "3.12.6";
    public static final String BUILD_NAME = "build 2016-11-11"; 
	public static final String SERVICE_PACK = "@service_pack_name@";
    
    private Policy() {
        
    }
}
