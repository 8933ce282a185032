package dranovel.jobserver.webapp.rights;

import java.nio.file.Files;

import dranovel.jobserver.util.ResourceFactory;
import dranovel.wgf.base.WebLog;

/**
 * A web tier process, set up as its start-up servlet does (WebLog, then ResourceFactory for
 * WEBSERVER with the js.* settings as -D options), that logs in to the rights screen once per
 * pair of arguments (name, password) and prints "LOGIN <name> <status>" for each.
 */
public class WebTierLogin
{
    public static void main(String[] stArgs) throws Exception
    {
        RightsServlet oServlet = EchoDriver.servlet(new RightsServlet());
        WebLog.initInstance(oServlet);
        ResourceFactory.initInstance(System.getProperty("EJS_HOME"), ResourceFactory.RFactoryType.WEBSERVER);
        ResourceFactory.getInstance().webServletConfig(Files.createTempDirectory("webapp").toString());
        for (int i = 0; i + 1 < stArgs.length; i += 2)
            System.out.println("LOGIN " + stArgs[i] + " " + new EchoDriver(oServlet).request(stArgs[i], stArgs[i + 1]));
        System.exit(0);
    }
}
