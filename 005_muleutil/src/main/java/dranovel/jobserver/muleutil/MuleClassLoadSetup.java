/*
 * Starts an embedded Mule instance from Spring XML configuration files found in two directories
 * under ResourceFactory's root path: sys/mule-conf first, then mule/my-mule-conf. The constructor
 * collects each file whose name ends in ".xml", builds a Mule context from all of them, starts it,
 * and then stores it in ResourceFactory, where MuleClientInitializeSetup looks for it. When
 * neither directory holds such a file, no context is created and only a warning is logged.
 */
package dranovel.jobserver.muleutil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mule.api.MuleContext;
import org.mule.config.DefaultMuleConfiguration;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.context.DefaultMuleContextBuilder;
import org.mule.context.DefaultMuleContextFactory;

import dranovel.jobserver.core.log.StartupLog;
import dranovel.jobserver.util.ResourceFactory;

public class MuleClassLoadSetup {
	
	public MuleClassLoadSetup() throws Exception{
		String muleConfDir = ResourceFactory.getInstance().getRootPath() + ResourceFactory.FILESEP + "sys" + ResourceFactory.FILESEP + 
					"mule-conf" + ResourceFactory.FILESEP;
		String myMuleConfDir = ResourceFactory.getInstance().getRootPath() + ResourceFactory.FILESEP + "mule" + ResourceFactory.FILESEP + 
				"my-mule-conf" + ResourceFactory.FILESEP;
		// listFiles returns null for a missing or unreadable directory; the null check in the loop
		// condition turns that into zero iterations, so an absent directory adds nothing.
		File[] flist = new File(muleConfDir).listFiles();
		List configL = new ArrayList();
		for(int ii=0; flist != null && ii < flist.length; ii++){
			if(flist[ii].getName().endsWith(".xml")){
				configL.add(muleConfDir + flist[ii].getName());
			}
		}
		// Files from the user directory are appended after the sys ones, so sys configs come first
		// in the array; order within one directory is whatever listFiles returns.
		flist = new File(myMuleConfDir).listFiles();
		for(int ii=0; flist != null && ii < flist.length; ii++){
			if(flist[ii].getName().endsWith(".xml")){
				configL.add(myMuleConfDir + flist[ii].getName());
			}
		}
		String[] configFiles = new String[configL.size()];
		for(int ii=0; ii < configL.size(); ii++){
			configFiles[ii] = (String)configL.get(ii);
		}
		
		// With an empty array the builder is never created, so an install without configs starts
		// no Mule and leaves ResourceFactory's context unset.
		if(configFiles.length > 0){
			DefaultMuleContextFactory contextFactory = new DefaultMuleContextFactory();

			SpringXmlConfigurationBuilder builder = new SpringXmlConfigurationBuilder(configFiles);
			
			DefaultMuleContextBuilder contextBuilder = new DefaultMuleContextBuilder();
			DefaultMuleConfiguration muleConfig = new DefaultMuleConfiguration();
	        // An unset mule.working.dir property keeps Mule's default working directory.
	        muleConfig.setWorkingDirectory(System.getProperty("mule.working.dir", muleConfig.getWorkingDirectory()));
	        contextBuilder.setMuleConfiguration(muleConfig);
			
			MuleContext muleContext = contextFactory.createMuleContext(builder, contextBuilder);
			DefaultMuleConfiguration muleMConfig = (DefaultMuleConfiguration)muleContext.getConfiguration();
			// The context is started before it is stored, so a context published by this
			// constructor is already running.
			muleContext.start();
			ResourceFactory.getInstance().setMuleContext(muleContext);
		}//end if
		else
			StartupLog.getInstance().logWarn("No config files found to start Mule with?");
	}
}
