package dranovel.jobserver.beans.jsutil.services;

import org.nortera.services.annotation.ServiceEndpoint;

import dranovel.jobserver.util.ResourceFactory;

/**
 * Universal Client service of the JobServer cleanup tasklet's customizer.
 */
public class UtilService
{
	/** Whether the JobServer's database is HSQL (only then can the cleanup back it up). */
	@ServiceEndpoint(name="isHSQL")
	public Boolean isHSQL()
	{
		return Boolean.valueOf(ResourceFactory.HSQL.equals(ResourceFactory.getInstance().getDatabaseType()));
	}
}
