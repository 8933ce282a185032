package dranovel.jobserver.gwt.container;

import com.google.gwt.core.client.EntryPoint;

/**
 * GWT calls onModuleLoad when the module loads; here it adds nothing.
 */
public class TaskBeanEntryPoint implements EntryPoint {

	@Override
	public void onModuleLoad() {
		// nothing to do on module load
	}
}
