/*
 * Serializable snapshot of a Mesos server connection. It holds the server URL and the URL stored
 * in the database, a login user and password, whether offers are accepted, the connection status
 * with any disconnect message, and the latest offer and pending-request statistics. The public
 * constructor sets every value once, and the class has no setters, so the values are only read
 * afterwards.
 */
package dranovel.jobserver.core.flow;

import java.io.Serializable;

import dranovel.jobserver.mesos.MesosOffersStats;
import dranovel.jobserver.mesos.MesosPendingRequestsStats;

public class MesosServerInfo implements Serializable {
	
	/**
	 * The three disconnected values separate a general disconnect from a missing URL and a missing
	 * native library.
	 */
	public static enum MesosServerStatus {
		CONNECTED,
		DISCONNECTED,
		DISCONNECTED_NO_URL,
		DISCONNECTED_NO_NATIVE_LIB
	}
	
	private String _stMesosURL = null;
	private String _stDbMesosURL = null;
	private boolean _bAcceptOffers = false;
	/**
	 * Defaults to DISCONNECTED, but the public constructor always overwrites it with its argument,
	 * which may be null.
	 */
	private MesosServerStatus _tMesosServerStatus = MesosServerStatus.DISCONNECTED;
	private String _stDisconnectErrorMsg = null;
	private MesosOffersStats _oLastestOfferStats = null;
	private MesosPendingRequestsStats _oMesosPendingRequestsStats = null;
	
	private String _stMesosUser = null;
	private String _stMesosPass = null;
	
	/**
	 * With the no-argument constructor private, callers must use the full constructor.
	 */
	private MesosServerInfo(){}

	public MesosServerInfo(final String stMesosURL,final String stDBMesosURL, final String stMesosUser, final String stMesosPass, final boolean bAcceptOffers,
			final MesosOffersStats oLatestOfferStats, final MesosPendingRequestsStats  oMesosPendingRequestsStats, final MesosServerStatus tMesosServerStatus, 
			final String stDisconnectErrorMsg){
		_stMesosURL = stMesosURL;
		_stDbMesosURL = stDBMesosURL;
		_stMesosUser = stMesosUser;
		_stMesosPass = stMesosPass;
		_bAcceptOffers = bAcceptOffers;
		_tMesosServerStatus = tMesosServerStatus;
		_oLastestOfferStats = oLatestOfferStats;
		_oMesosPendingRequestsStats = oMesosPendingRequestsStats;
		_stDisconnectErrorMsg = stDisconnectErrorMsg;
	}
	public String getDbMesosURL() {
		return _stDbMesosURL;
	}
	public String getMesosURL() {
		return _stMesosURL;
	}

	public String getMesosUser() {
		return _stMesosUser;
	}
	
	public String getMesosPass() {
		return _stMesosPass;
	}
	
	public boolean isAcceptOffers() {
		return _bAcceptOffers;
	}
	public MesosServerStatus getMesosServerStatus() {
		return _tMesosServerStatus;
	}

	public String getDisconnectErrorMsg() {
		return _stDisconnectErrorMsg;
	}

	public MesosOffersStats getMesosOffersStats(){
		return _oLastestOfferStats;
	}
	
	public MesosPendingRequestsStats getMesosPendingRequestsStats(){
		return _oMesosPendingRequestsStats;
	}
}
