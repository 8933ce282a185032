package dranovel.jobserver.webapp.sched;

/**
 * A row of a manual run's input properties that cannot be taken into the run's property map.
 */
public class ProperyMapException extends Exception {

	public ProperyMapException(String sMessage) {
		super(sMessage);
	}
}
