/*
 * Starts a web-side Mule instance from the ".xml" files in sys/webapp-mule-conf and then
 * mule/my-webmule-conf under ResourceFactory's root path, in that order. It builds the context the
 * same way as MuleClassLoadSetup but logs through WebLog and does not store the started context in
 * ResourceFactory, so it is reachable only through Mule itself. With no matching files, only a
 * warning is logged.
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

import dranovel.jobserver.util.ResourceFactory;
import dranovel.wgf.base.WebLog;

public class MuleWebServerClassLoadSetup {
	
	public MuleWebServerClassLoadSetup() throws Exception{

		String muleConfDir = ResourceFactory.getInstance().getRootPath() + ResourceFactory.FILESEP + "sys" + ResourceFactory.FILESEP + 
					"webapp-mule-conf" + ResourceFactory.FILESEP;
		String myMuleConfDir = ResourceFactory.getInstance().getRootPath() + ResourceFactory.FILESEP + "mule" + ResourceFactory.FILESEP + 
				"my-webmule-conf" + ResourceFactory.FILESEP;
		// listFiles returns null for a missing directory; the loop guard treats that as an empty
		// listing.
		File[] flist = new File(muleConfDir).listFiles();
		List configL = new ArrayList();
		for(int ii=0; flist != null && ii < flist.length; ii++){
			if(flist[ii].getName().endsWith(".xml")){
				configL.add(muleConfDir + flist[ii].getName());
			}
		}
		// The user directory's files are appended after the sys ones, so they come later in the
		// configuration array.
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
		
		// An empty file list skips context creation entirely, so nothing is started and the
		// warning below is the only effect.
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
			muleContext.start();
			WebLog.getInstance().logMsg("Mule Started");
		}//end if
		else
			WebLog.getInstance().logWarn("No config files found to start Mule with?");
	}
	
}
