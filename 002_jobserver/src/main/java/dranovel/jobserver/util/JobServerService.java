package dranovel.jobserver.util;

import dranovel.jobserver.wsi.JobServerOpenService;

/**
 * The web server's own Hessian service at /jobserver/simplesoa: everything the open service offers
 * (container status, heartbeat, trigger, scheduling rules...) plus the calls only the JobServer's
 * own processes make.
 */
public interface JobServerService extends JobServerOpenService {

	/**
	 * Tells the web server that it is about to be stopped, so it stops taking new work first.
	 */
	public void preStopWebServer();
}
